/*
 * Stores files in a "safe" folder under the book's root, layering optional encryption and GZip
 * compression over plain file streams. Readers and writers resolve names against safeFolder and
 * wrap the raw stream in the cipher first and GZip second, so each undoes the other's layering.
 * The unencrypted variants skip only the cipher layer. Compression applies when the constructor
 * flag is set or the name ends in ".gz". Moves fall back from atomic rename to plain rename to
 * copy-and-delete.
 */
package com.zaltaria.internal

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncStorage
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.FileSystemException
import java.nio.file.StandardCopyOption
import java.util.Date
import java.util.zip.GZIPOutputStream
import okio.BufferedSink
import okio.BufferedSource
import okio.CipherSink
import okio.CipherSource
import okio.GzipSink
import okio.GzipSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source

/**
 * A SyncStorage that keeps its files in the book's "safe" folder, optionally
 * compressed and encrypted.
 */
class AccountBookFileStorage(
        val book: AccountBook,
        var subfolderPath: String,
        val compress: Boolean, // GZip the file if true
        val cipher: AccountBookStorageCipher?
) : AbstractSyncFolder(), SyncStorage {

    override val syncTypeID = "local_storage"

    val safeFolder : File
        get() = File(book.rootFolder, "safe")

    /**
     * Lies inside safeFolder, so listing the safe folder's subfolders also returns "tmp" once it
     * exists.
     */
    protected val safeTempFolder : File
        get() = File(book.rootFolder, "safe/tmp")

    /**
     * A clone keeps the current subpath when one is set, otherwise the constructor's
     * subfolderPath.
     */
    override fun createClonedFolder(): AbstractSyncFolder =
            AccountBookFileStorage(book, subpath ?: subfolderPath, compress, cipher)

    @Throws(Exception::class)
    override fun openFileForReading(filename: String): BufferedSource {
        // A ".gz" suffix forces decompression even when the instance flag is off; for example
        // "a.txn.gz" is read through GzipSource with compress false.
        val compress = filename.endsWith(".gz") || compress
        val f = File(safeFolder, filename)
        val input = f.source().buffer()
        var source : Source = input
        if (cipher != null) {
            // Decryption wraps the raw file, so the GzipSource below sees plaintext; this is the
            // reverse of openFileForWriting's order.
            source = CipherSource(input, cipher.decryptCipher)
        }
        if (compress) {
            source = GzipSource(source)
        }
        return source.buffer()
    }

    @Throws(Exception::class)
    override fun openFileForWriting(filename: String): BufferedSink {
        val compress = filename.endsWith(".gz") || compress
        val f = File(safeFolder, filename)
        f.parentFile.mkdirs()
        val output = f.sink().buffer()
        var sink : Sink = output
        if (cipher != null) {
            // The cipher sits next to the file and GZip above it, so bytes are compressed before
            // they are encrypted.
            sink = CipherSink(output, cipher.encryptCipher)
        }
        if (compress) {
            sink = GzipSink(sink)
        }
        return sink.buffer()
    }

    @Throws(Exception::class)
    override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String) {
        val compress = destinationFilename.endsWith(".gz") || compress
        // The whole encoded payload is built in memory first, so the destination is touched only
        // once, by IOUtils.writeAtomically.
        val bout = ByteArrayOutputStream(bytesToWrite.size)
        var out : OutputStream = bout
        if (cipher != null) {
            out = cipher.getEncryptStream(bout)
        }
        if (compress) {
            out = GZIPOutputStream(out, true)
        }
        out.write(bytesToWrite)
        // This close must come before toByteArray, or the bytes would lack the GZip trailer and
        // the final cipher block.
        out.close() // also responsible for closing underlying cipher setup and GZIP streams

        val f = File(safeFolder, destinationFilename)
        f.parentFile.mkdirs()
        val bs = bout.toByteArray()
        IOUtils.writeAtomically(bs, f)
    }

    override fun folderForPath(subfolderPath: String): SyncFolder {
        return AccountBookFileStorage(
                book, 
                StringUtils.concatenatePaths(subpath, subfolderPath),
                compress,
                cipher
        )
    }

    @Throws(Exception::class)
    override fun readUnencrypted(fileToRead: String): BufferedSource {
        val compress = fileToRead.endsWith(".gz") || compress
        // Only the cipher layer is skipped; a ".gz" name or the compress flag still routes the
        // stream through GzipSource.
        var source : Source = File(safeFolder, fileToRead).source()
        if (compress) {
            source = GzipSource(source)
        }
        return source.buffer()
    }

    @Throws(Exception::class)
    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource) {
        val compress = fileToWrite.endsWith(".gz") || compress
        val f = File(safeFolder, fileToWrite)
        f.parentFile.mkdirs()
        var sink : BufferedSink? = null  // we may not have created this guy and have to flush manually in 'finally'
        try {
            f.sink().use { fout ->
                var out : Sink = fout
                if (compress) {
                    out = GzipSink(out)
                }
                sink = out.buffer()
                // writeAll drains streamToWrite fully, and closing this sink writes the GZip
                // trailer before use closes the file sink.
                sink!!.writeAll(streamToWrite)
                sink!!.close()
            } // closes the file sink
        } finally {
            sink?.close()
            streamToWrite.close() // close the source, because we accepted input now. we can't know for sure what the caller intended for the stream
        }
    }

    @Throws(Exception::class)
    override fun writeFile(path: String, streamToWrite: BufferedSource) {
        // use closes the sink after the flush, which finalises both the GZip and cipher layers;
        // streamToWrite itself stays open.
        openFileForWriting(path).use { sink ->
            sink.writeAll(streamToWrite)
            sink.flush()
        }
    }

    @Throws(Exception::class)
    override fun writeFile(filename: String, sourceFile: File) {
        val fin = sourceFile.source().buffer()
        try {
            writeFile(filename, fin)
        } finally {
            fin.close()
        }
    }

    @Throws(Exception::class)
    override fun readFile(filename: String, sinkStream: BufferedSink): Long {
        // Returns the count of decoded bytes copied after decryption and decompression, not the
        // on-disk size; sinkStream is flushed but left open.
        return openFileForReading(filename).use { source ->
            val amountRead = sinkStream.writeAll(source)
            sinkStream.flush()
            amountRead
        }
    }

    @Throws(Exception::class)
    override fun readFile(fileToRead: String): BufferedSource {
        return openFileForReading(fileToRead)
    }

    @Throws(Exception::class)
    override fun exists(filename: String?): Boolean {
        val path = if (filename == null) safeFolder else File(safeFolder, filename)
        return path.exists()
    }

    @Throws(Exception::class)
    override fun isFolder(filename: String): Boolean {
        val f = File(safeFolder, filename)
        return if (!f.exists()) {
            false
        } else f.isDirectory
    }

    override fun listFiles(dirPath: String?): List<String> {
        val f = if (dirPath == null) safeFolder else File(safeFolder, dirPath)
        if (f.exists() && f.isDirectory) {
            // Keeps only non-directory entries and returns bare names, not paths; a missing or
            // non-directory path yields an empty list.
            val ss = f.list { dir: File, name: String -> !File(dir, name).isDirectory }
            return ss?.asList() ?: ArrayList()
        }
        return emptyList()
    }

    public override fun listSubfolders(dirPath: String?): List<String> {
        val f = if (dirPath == null) safeFolder else File(safeFolder, dirPath)
        if (f.exists() && f.isDirectory) {
            val ss = f.list { path: File, name: String -> File(path, name).isDirectory }
            return ss?.asList() ?: ArrayList()
        }
        return emptyList()
    }

    @Throws(Exception::class)
    override fun delete(filename: String) {
        val f = File(safeFolder, filename)
        if (f.exists()) {
            IOUtils.deleteFile(f)
        }
    }

    override fun listTxnFiles(): Array<String>{
        // Lists names ending in ".txn" inside subfolderPath under the safe folder; subpath is not
        // applied.
        return listFiles(subfolderPath).filter{ it.endsWith(".txn")}.toTypedArray()
    }

    override fun getFileTimestamp(filename: String?): Long {
        val s = filename ?: ""
        // getModified never returns null here, and File.lastModified gives 0 for a missing file,
        // so absence yields 0.
        return getModified(s)?.time ?: 0
    }

    @Deprecated("")
    @Throws(Exception::class)
    fun setModified(filename: String, modifiedTime: Long) {
        val f = File(safeFolder, filename)
        f.setLastModified(modifiedTime)
    }

    override fun createParents() {
        // Only the safe folder itself is created; nested folders are made on demand by the
        // writers.
        val baseDir = safeFolder
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }
    }

    @Throws(IOException::class)
    override fun moveFile(fromFile: String, toFileOrFolder: String) {
        val from: File = File(safeFolder, fromFile)
        val to = File(safeFolder, toFileOrFolder)

        // The destination's parent is created first because none of the three move attempts below
        // creates it.
        val toParent = to.parentFile
        if (!toParent.exists()) {
            toParent.mkdirs()
        }
        try {
            // Replaces any existing target in one atomic step; only a FileSystemException leads to
            // the next fallback, and other IOExceptions propagate.
            java.nio.file.Files.move(from.toPath(), to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE)
            return
        }
        catch (e1 : FileSystemException) {
            /* if the atomic move fails, fall back to a plain move */
            try {
                java.nio.file.Files.move(from.toPath(), to.toPath(),
                        StandardCopyOption.REPLACE_EXISTING)
                return
            } catch (e2: FileSystemException) {
                System.err.println("nio atomic move failed.  Reverting to old-fashioned copy-and-move. Errors were: e1:$e1; e2:$e2")
                /* if the nio move FAILS then copy delete as last resort */
                try {
                    // Last resort copies, then deletes, so a failure after the copy can leave both
                    // files in place; the IOException is rethrown.
                    IOUtils.copyFile(from, to)
                    IOUtils.deleteFile(from)
                }
                catch (e : IOException) {
                    System.err.println("old-fashioned file copy-and-delete failed: $e")
                    e.printStackTrace()
                    throw e
                }
            }
        }
    }

    override fun getModified(path: String?): Date? {
        val f = if (path == null) safeFolder else File(safeFolder, path)
        // Gives Date(0) rather than null for a missing file, since lastModified reports 0 then.
        return Date(f.lastModified())
    }

    /**
     * Instances built by folderForPath carry their whole path in subfolderPath, with subpath left
     * null.
     */
    override val underlyingPathOrURL: String
        get() = StringUtils.concatenatePaths(subpath, subfolderPath)

    /** Deletes and recreates both the book's temporary folder and the temporary folder inside the safe folder. */
    fun cleanTemporaryFiles() {
        val tmpFolder = book.temporaryFolder
        if (tmpFolder.exists()) {
            IOUtils.deleteFolder(tmpFolder)
        }
        // Recreated even when it was absent before, so callers can rely on an empty folder
        // existing afterwards.
        tmpFolder.mkdirs()

        val secTmpFolder = safeTempFolder
        if (secTmpFolder.exists()) {
            IOUtils.deleteFolder(secTmpFolder)
        }
        secTmpFolder.mkdirs()
    }
}
