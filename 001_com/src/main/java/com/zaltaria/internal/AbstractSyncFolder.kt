package com.zaltaria.internal

import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.util.StringUtils
import java.io.File
import okio.BufferedSource

/**
 * Implements those operations which are identical no matter what the type
 * of storage used.
 */
abstract class AbstractSyncFolder : SyncFolder {
    // optional path of the subfolder that this folder refers to
    var subpath : String? = null

    /**
     * Reads a file of this folder as a stream; storage-specific.
     */
    @Throws(Exception::class)
    abstract override fun readFile(fileToRead: String): BufferedSource

    @Throws(Exception::class)
    abstract override fun writeFile(path: String, streamToWrite: BufferedSource)

    @Throws(Exception::class)
    abstract fun writeFile(filename: String, sourceFile: File)

    @Throws(Exception::class)
    abstract override fun delete(filename: String)

    @Throws(Exception::class)
    abstract fun listTxnFiles(): Array<String>

    @Throws(Exception::class)
    abstract fun getFileTimestamp(filename: String?): Long

    /**
     * By default no encryption: the same array is returned.
     */
    @Throws(Exception::class)
    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray = bytesToEncrypt

    // by default, just read the file without decrypting.
    @Throws(Exception::class)
    override fun readUnencrypted(fileToRead: String) = readFile(fileToRead)

    // by default, just write the file without encrypting.
    @Throws(Exception::class)
    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource)
            = writeFile(fileToWrite, streamToWrite)

    @Throws(Exception::class)
    abstract override fun listSubfolders(dirPath: String?): List<String>

    /**
     * The new folder's subpath is this folder's subpath joined with subfolderPath, e.g. "a" and
     * "b" give "a/b".
     */
    override fun folderForPath(subfolderPath: String): SyncFolder {
        val subFolder = createClonedFolder()
        subFolder.subpath = StringUtils.concatenatePaths(subpath, subfolderPath)
        return subFolder
    }

    /**
     * Must return a fresh folder of the same storage; callers set its subpath afterwards.
     */
    protected abstract fun createClonedFolder() : AbstractSyncFolder

    /**
     * Copy pointing at the same subpath as this folder.
     */
    fun cloneSyncFolder() : AbstractSyncFolder {
        val clone = createClonedFolder()
        clone.subpath = subpath
        return clone
    }
}
