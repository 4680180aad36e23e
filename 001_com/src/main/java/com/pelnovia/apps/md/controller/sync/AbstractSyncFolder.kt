/*
 * Base class for sync folders that supply their own file listing, reading, writing, deletion and
 * timestamps. The unencrypted read and write calls route to the same readFile and writeFile, and
 * encryptBytes returns its input array. Subfolders come from cloning the concrete folder and
 * setting the clone's subpath.
 */
package com.pelnovia.apps.md.controller.sync

import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.util.StringUtils
import java.io.File
import okio.BufferedSource

abstract class AbstractSyncFolder: SyncFolder {
    open var subpath: String? = null
    @Throws(Exception::class)
    abstract fun listTxnFiles(): Array<String>
    @Throws(Exception::class)
    abstract override fun readFile(fileToRead: String): BufferedSource
    @Throws(Exception::class)
    abstract override fun writeFile(path: String, streamToWrite: BufferedSource)
    @Throws(Exception::class)
    abstract fun writeFile(filename: String, sourceFile: File )
    @Throws(Exception::class)
    abstract fun getFileTimestamp(filename: String?): Long?
    @Throws(Exception::class)
    abstract override fun delete(filename: String)

    @Throws(Exception::class)
    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray {
        return bytesToEncrypt
    }

    @Throws(Exception::class)
    override fun readUnencrypted(fileToRead: String): BufferedSource {
        return readFile(fileToRead)
    }

    @Throws(Exception::class)
    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource) {
        writeFile(fileToWrite, streamToWrite)
    }

    @Throws(Exception::class)
    abstract override fun listSubfolders(dirPath: String?): List<String>
    protected abstract fun createClonedFolder(): AbstractSyncFolder
    /**
     * The clone's subpath is this folder's subpath joined with the requested one, so nested calls
     * build on the current subpath rather than the folder root.
     */
    override fun folderForPath(subfolderPath: String): SyncFolder {
        return createClonedFolder().also { it.subpath = StringUtils.concatenatePaths(subpath, subfolderPath) }
    }
    /**
     * A fresh copy pointing at the same subpath as this folder.
     */
    fun cloneSyncFolder() =
        createClonedFolder().also{it.subpath = subpath}
}
