/*
 * Maps sync operations onto a local directory tree. Every path a caller passes is resolved against
 * the base folder plus the optional subpath, then read, written, listed or deleted through java.io
 * and okio. The listing, reading and writing methods first check that the base folder exists and
 * is readable and writable, and throw if it is not. Reads hand back an open buffered source.
 * Writes create any missing parent folders before copying a stream into the target file.
 */
package com.pelnovia.apps.md.controller.sync

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

/**
 * [SyncFolder] implementation which handles sync to a local file system folder.
 * The only thing this class works with as a "FileSystem" is a [File].
 */
class GenericFSSyncFolder(override val syncTypeID: String, val syncBaseFolder: File) : AbstractSyncFolder() {

    override fun createClonedFolder(): AbstractSyncFolder {
        return GenericFSSyncFolder(syncTypeID, syncBaseFolder)
    }

    override val underlyingPathOrURL: String?
        get() = syncDocumentFolder.getAbsolutePath()

    /**
     * Recomputed on each access, so a changed subpath takes effect at once. For example, base
     * /data/sync with subpath "docs" gives /data/sync/docs, and a null subpath gives the base
     * itself.
     */
    protected val syncDocumentFolder: File
        get() {
            val f: File = syncBaseFolder
            val subpath: String? = subpath
            if (subpath == null) return f
            return File(f, subpath)
        }

    /**
     * A path that StringUtils treats as blank resolves to the document folder itself.
     * createParents and listTxnFiles rely on this by passing "" or null.
     */
    protected fun getFile(docSpecificPath: String?): File {
        if (StringUtils.isBlank(docSpecificPath)) return syncDocumentFolder
        return File(syncDocumentFolder, docSpecificPath)
    }

    @Throws(Exception::class)
    override fun getFileTimestamp(filename: String?): Long {
        val f = getFile(filename)
        return f.lastModified()
    }

    @Throws(Exception::class)
    override fun getModified(path: String?): Date? {
        val f = getFile(path)
        if (f.exists()) {
            return Date(f.lastModified())
        } else {
            throw FileNotFoundException(f.absolutePath)
        }
    }

    @Throws(Exception::class)
    override fun exists(filename: String?): Boolean {
        val f = getFile(filename)
        return f.exists()
    }

    /**
     * A missing file is silently ignored, and a failed delete is only logged, so callers never see
     * an exception from either case.
     */
    @Throws(Exception::class)
    override fun delete(filename: String) {
        val f = getFile(filename)
        if (!f.exists()) return
        if (!f.delete()) {
            AppDebug.ALL.log { "Unable to delete file " + f.getAbsolutePath() }
        }
    }

    override fun createParents() {
        val baseDir = getFile("")
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }
    }

    /**
     * Only the base folder is checked, not the subpath folder. The listing methods therefore
     * handle a missing document folder separately by returning an empty result.
     */
    val isConnected: Boolean
        get() {
            val docF: File = syncBaseFolder
            return docF.exists() && docF.canRead() && docF.canWrite()
        }

    fun canDisconnect(): Boolean {
        return false
    }

    fun disconnect() {
        // nothing to do here
    }

    @Throws(Exception::class)
    override fun listTxnFiles(): Array<String> {
        if (!this.isConnected) throw Exception("Sync folder not found")
        val docFolder = getFile(null)
        if (!docFolder.exists()) return arrayOf()
        // Filters by the ".txn" suffix alone, so a directory with that suffix is listed too.
        // File.list returns null when the folder cannot be read.
        val ss = docFolder.list({ dir: File?, name: String -> name.endsWith(".txn") })
        if (ss == null) throw FileNotFoundException("Cannot list folder: " + docFolder.getAbsolutePath())
        return ss
    }

    @Throws(Exception::class)
    override fun listFiles(dirPath: String?): List<String> {
        if (!this.isConnected) throw Exception("Sync folder not found")
        val docFolder = getFile(dirPath)
        if (!docFolder.exists()) return emptyList()
        // Returns bare names relative to dirPath, not full paths, and keeps only regular files.
        val ss = docFolder.list { dir, name -> File(dir, name).isFile() }
        if (ss != null) {
            return ss.asList()
        }
        throw FileNotFoundException("Cannot list folder: " + docFolder.absolutePath)
    }

    @Throws(Exception::class)
    override fun listSubfolders(dirPath: String?): List<String> {
        if (!this.isConnected) throw Exception("Sync folder not found")
        val docFolder = getFile(dirPath)
        if (!docFolder.exists()) return emptyList()
        val ss = docFolder.list({ dir: File?, name: String -> File(dir, name).isDirectory() })
        if (ss != null) {
            return ss.asList()
        }
        throw FileNotFoundException("Cannot list folder: " + docFolder.getAbsolutePath())
    }

    @Throws(Exception::class)
    override fun readFile(fileToRead: String): BufferedSource {
        if (!this.isConnected) throw Exception("sync folder (" + this + ": " + fileToRead + ") not found")
        val f = getFile(fileToRead)
        if (!f.exists()) throw Exception(
            "Attempting to read non-existent sync file: '" + fileToRead + "' (" + f.getAbsolutePath() + ")"
        )
        // The caller owns the returned source and must close it to release the file handle.
        return f.source().buffer()
    }

    @Throws(Exception::class)
    override fun writeFile(path: String, streamToWrite: BufferedSource) {
        if (!this.isConnected) throw Exception("sync folder (" + this + ") not found")
        val f = getFile(path)
        val parent = f.getParentFile()
        // Parent folders are created on demand so callers can write into new nested paths without
        // calling createParents.
        if (!parent.exists() && !parent.mkdirs()) {
            throw Exception("Attempting to write to non-existent sync folder:" +
                parent.getAbsolutePath() + " and folder could not be created automatically"
            )
        }
        // The okio sink truncates an existing file, so the target is replaced. use closes the sink
        // even if the copy throws.
        f.sink().buffer().use { sink ->
            sink.writeAll(streamToWrite)
            sink.flush()
        }
    }

    @Throws(Exception::class)
    override fun writeFile(filename: String, sourceFile: File) {
        if (!this.isConnected) throw Exception("sync folder (" + this + ") not found")
        // The source file is opened here and closed by use once the delegated write returns or
        // fails.
        sourceFile.source().buffer().use { fin ->
            this.writeFile(filename, fin)
        }
    }

    fun syncingStopped() {
    }

    /**
     * Appears in the exception messages of readFile and writeFile, so it includes the absolute
     * base path and the subpath.
     */
    override fun toString(): String {
        val sb = StringBuilder("GenericFSSyncFolder:")
        sb.append(this.syncTypeID).append(":")
        sb.append("base=").append(this.syncBaseFolder.getAbsolutePath()).append(":")
        sb.append("subpath=").append(this.subpath ?: "<null>").append(":")
        return sb.toString()
    }
}
