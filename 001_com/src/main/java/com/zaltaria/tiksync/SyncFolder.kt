package com.zaltaria.tiksync

import java.util.Date

import okio.BufferedSource

/**
 * Represents a remote file system, generally a remote folder (but can also be something like a zip file, which would present
 * itself like a folder).  This structure maintains an easy way to read/write to the local filesystem
 */
interface SyncFolder {

    /**
     * This returns the unique identifier of the SyncStorage system in
     * a syncer.  This should basically never change for a given [Syncer]
     * object.
     * @return the type ID of the [SyncStorage] being used
     */
    val syncTypeID :String?

    /**
     * Generally a URL or filepath that defines the "root" where the data lives.  This could be as simple
     * as a local folder path or it could be a full on cloud url. If possible it should be the underlying
     * path that can be parsed by the TikSync framework. If the [SyncStorage] were to be serialized to JSON, this
     * is the string that should be used.
     * @return  the URL or path for the pub doc that backs this sync folder
     */
    val underlyingPathOrURL: String?

    /**
     * Encrypts the given bytes for storage in this folder.
     *
     * @param bytesToEncrypt the bytes to encrypt
     * @return the encrypted bytes
     */
    @Throws(Exception::class)
    fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray

    /**
     * Reads a file from the remote directory and returns an open [BufferedSource] that can be used to read the data.
     *
     * Once the caller is done with the stream, it must close it.
     * @param fileToRead
     */
    @Throws(Exception::class)
    fun readFile(fileToRead: String): BufferedSource

    /**
     *
     * Checks the "modified date" for the file
     * @param path
     */
    @Throws(Exception::class)
    fun getModified(path: String?): Date?

    /**
     *
     * Writes a file to the remote directory.
     * If the underlying synced storage is configured to perform file encryption, the data to write will be encrypted
     * before being written to disk.  If you do not want the file to be encrypted, use
     * [.writeUnencryptedFile] instead.
     * @param path
     * @param streamToWrite the file to write
     */
    @Throws(Exception::class)
    fun writeFile(path: String, streamToWrite: BufferedSource)

    /**
     *
     * Reads a file from the remote directory without decrypting it.
     * @param fileToRead
     */
    @Throws(Exception::class)
    fun readUnencrypted(fileToRead: String): BufferedSource

    /**
     *
     * Writes a file to the remote directory
     * If the underlying synced storage is configured to perform file encryption, the data to write will NOT be encrypted
     * before being written to disk.  If you want the file to be encrypted, use
     * [.writeFile] instead.
     * @param fileToWrite
     * @param streamToWrite the file to write
     */
    @Throws(Exception::class)
    fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource)

    /**
     * Deletes the file or directory specified
     * @param filename
     */
    @Throws(Exception::class)
    fun delete(filename: String)

    /**
     * Returns a list of the subfolders in the specified folder.
     */
    @Throws(Exception::class)
    fun listSubfolders(dirPath: String?): List<String>

    /**
     * Returns a list of files and folders in the specified folder. The returned list will not include the list or hidden system files (i.e. files beginning with '.')
     */
    @Throws(Exception::class)
    fun listFiles(dirPath: String?): List<String>

    /**
     * Returns a [SyncFolder] for the given subfolder path, letting developers chain paths together like:
     * <pre class="brush: java; highlight-lines: 0; auto-links: false; gutter: false; toolbar: false">
     * syncFolder.folderForPath("Private").folderForPath("MonkeyComments");
     * </pre>
     * @param subfolderPath
     */
    fun folderForPath(subfolderPath: String): SyncFolder

    /**
     * Creates the "parent" folder that the url represents.  In other words, if the URL is
     * "/path/to/src/MySync", it will actually create the "src" folder so that the SyncCloud
     * can write to "MySync".
     */
    fun createParents()

    /**
     * Returns `true if the path/dir/filename passed results in an existing file`, and `false` otherwise
     * @param filename
     */
    @Throws(Exception::class)
    fun exists(filename: String?): Boolean

}
