package com.zaltaria.tiksync

import java.io.IOException
import java.util.Date

import okio.BufferedSink
import okio.BufferedSource

/**
 *
 * The SyncStorage interface is used to hide some of the details around reading/writing
 * to a local folder.  In circumstances where you want to read content from a remote location,
 * there is the [SyncFolder] interface.
 *
 * This folder can be on your computer, a cloud folder, or even just a zip file too.
 */
interface SyncStorage : SyncFolder {

    /**
     * The caller owns the returned sink and must close it, or the written data may not be flushed.
     */
    @Throws(Exception::class)
    fun openFileForWriting(filename: String): BufferedSink

    /**
     * The caller owns the returned source and must close it once reading is done.
     */
    @Throws(Exception::class)
    fun openFileForReading(filename: String): BufferedSource

    /**
     * This method stores the contents of `streamToWrite` into a file specified by `path`.
     * Don't use this method unless you know what you're doing, it's primarily an API method
     * designed for use in moving bytes from the application layer down into the file layer.  Generally
     * you should use this method immediately after calling [.openFileForWriting],
     * or if you know where you're doing. Note: this method is also synchronous, so it will block the current thread
     * @param path
     * @param streamToWrite
     */
    @Throws(Exception::class)
    override fun writeFile(path: String, streamToWrite: BufferedSource)

    /**
     * This method writes the contents of a file into the location `sinkStream`.
     * Don't use this method unless you know what you're doing, it's primarily an API method
     * designed for use in getting content directly out of the doc layer.  Generally
     * you should use this method immediately after calling [.openFileForReading],
     * or if you know what you're doing.
     * @param filename
     * @param sinkStream an open stream that the file will be written to
     * @return the total number of bytes read
     */
    @Throws(Exception::class)
    fun readFile(filename: String, sinkStream: BufferedSink): Long

    /**
     * Writes a set of bytes directly to the specified file.
     *
     * @param bytesToWrite
     * @param destinationFilename
     */
    @Throws(Exception::class)
    fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String)

    /**
     *
     * Moves the file specified into the destination directory.
     * This call assumes
     * that the destination is a folder where the file should be moved to, it does
     * not assume that the destination is actually desired to be the filename to
     * use when writing into the destination directory.
     * @param fromFile
     * @param toFileOrFolder
     * @throws IOException
     */
    @Throws(IOException::class)
    fun moveFile(fromFile: String, toFileOrFolder: String)

    /**
     * Returns a list of files and folders in the specified folder. The returned list will not include the list or hidden system files (i.e. files beginning with '.')
     */
    @Throws(Exception::class)
    override fun listFiles(dirPath: String?): List<String>

    /**
     * This is redeclared so the local storage gives the same listing contract as the remote
     * folder.
     */
    @Throws(Exception::class)
    override fun listSubfolders(dirPath: String?): List<String>

    /**
     * Returns `true` if the given path refers to a folder.
     */
    @Throws(Exception::class)
    fun isFolder(filename: String): Boolean


    /**
     * This removes a file or a directory at the given path in local storage.
     */
    @Throws(Exception::class)
    override fun delete(filename: String)


    /**
     *
     * Returns `true if the path/dir/filename passed results in an existing file`, and `false` otherwise
     * @param filename
     */
    @Throws(Exception::class)
    override fun exists(filename: String?): Boolean


    /**
     *
     * Checks the "modified date" for the file
     * @param path
     */
    @Throws(Exception::class)
    override fun getModified(path: String?): Date?
}
