package com.zaltaria.internal

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.LocalStorage
import com.zaltaria.tiksync.SyncRecord
import java.io.InputStream
import java.io.OutputStream
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

/**
 * The local settings of a book (a [SyncRecord] kept in the "settings" file of the safe folder)
 * and its file access, which goes to the book's [AccountBookFileStorage].
 */
open class AccountBookStorage(book: AccountBook, val fileStorage: AccountBookFileStorage) :
    LocalStorage(book, fileStorage) {

    /** Cached authentication is written to the settings file only when this returns true. */
    open fun shouldStoreAuthenticationInFile(): Boolean = false

    /** Called after the settings change; saves them. */
    open fun storageNeedsSaving() {
        save()
    }

    /** Reads the settings file, if there is one, and the authentication cache within it. */
    @Throws(Exception::class)
    open fun reload() {
        // A missing settings file is not an error; the values already held stay as they are.
        if (fileStorage.exists(SETTINGS_FILENAME)) {
            // use closes the source even if readSet throws, and the exception still reaches the
            // caller.
            openFileForReading(SETTINGS_FILENAME).use { readSet(it.inputStream()) }
        }
        // Runs even when no file was read, so the cache then comes from the entries already held.
        authenticationCache = getSubset("_authentication")
    }

    @Synchronized
    override fun save(): Boolean {
        // Works on a copy so the authentication entries can be added or dropped without changing
        // the live settings.
        val settingsCopy = SyncRecord()
        settingsCopy.putAll(this)
        if (shouldStoreAuthenticationInFile() && authenticationCache != null) {
            settingsCopy.put("_authentication", authenticationCache)
        } else {
            settingsCopy.removeSubset("_authentication")
        }
        // A failed write is reported by returning false, not by throwing, so callers must check
        // the result.
        return try {
            writeToFileAtomically(settingsCopy.writeToString().toByteArray(Charsets.UTF_8), SETTINGS_FILENAME)
            true
        } catch (e: Exception) {
            System.err.println("Unable to write local storage info: $e")
            false
        }
    }

    override fun exists(filename: String?): Boolean = fileStorage.exists(filename)

    override fun isFolder(filename: String): Boolean = fileStorage.isFolder(filename)

    override fun listFiles(dirPath: String?): List<String> = fileStorage.listFiles(dirPath)

    override fun listSubfolders(dirPath: String?): List<String> = fileStorage.listSubfolders(dirPath)

    override fun openFileForReading(filename: String): BufferedSource = fileStorage.openFileForReading(filename)

    override fun openFileForWriting(filename: String): BufferedSink = fileStorage.openFileForWriting(filename)

    override fun writeFile(path: String, streamToWrite: BufferedSource) = fileStorage.writeFile(path, streamToWrite)

    override fun writeFile(filename: String, dataToWrite: InputStream?) {
        // A null stream throws NullPointerException. Closing the buffered source after the write
        // also closes the caller's stream.
        dataToWrite!!.source().buffer().use { fileStorage.writeFile(filename, it) }
    }

    override fun readFile(filename: String?, sinkStream: OutputStream?): Long {
        val sink = sinkStream!!.sink().buffer()
        return fileStorage.readFile(filename!!, sink)
    }

    override fun delete(filename: String) = fileStorage.delete(filename)

    override fun moveFile(fromFile: String, toFileOrFolder: String) = fileStorage.moveFile(fromFile, toFileOrFolder)

    override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String) =
        fileStorage.writeToFileAtomically(bytesToWrite, destinationFilename)

    /** Empties the book's temporary folders. */
    fun cleanTemporaryFiles() = fileStorage.cleanTemporaryFiles()

    companion object {
        const val SETTINGS_FILENAME = "settings"
    }
}
