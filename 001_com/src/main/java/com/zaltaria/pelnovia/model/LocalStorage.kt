/*
 * Acts as both a SyncStorage and a SyncRecord. Path, encryption and plain read/write calls go
 * straight to the wrapped folderStorage, while existence checks, listing, opening, writing,
 * deleting and moving are left to subclasses. It also keeps a cache of authentication strings
 * keyed by name, which subclasses persist through save(). The cache methods share the instance
 * lock, and the cache must be assigned before any of them runs.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncStorage
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import okio.BufferedSink
import okio.BufferedSource

/**
 * A SyncStorage that delegates file access to a wrapped folder storage and keeps a cache of
 * authentication values.
 */
abstract class LocalStorage(
    var book: AccountBook,
    val folderStorage: SyncStorage
) : SyncRecord(), SyncStorage {
    /**
     * Holds key/value authentication strings. It starts null, so a subclass must assign a
     * map-backed record before the cache methods run, since they dereference it with !!.
     */
    @JvmField
    protected var authenticationCache: SyncRecord? = null

    /**
     * Persists this storage's state; cacheAuthentication calls it after each change and ignores
     * the returned flag.
     */
    abstract fun save(): Boolean

    /**
     * These members forward unchanged to folderStorage, so their results, exceptions and
     * encryption behaviour are those of the wrapped storage.
     */
    override val syncTypeID: String?
        get() = folderStorage.syncTypeID

    override val underlyingPathOrURL: String?
        get() = folderStorage.underlyingPathOrURL

    override fun createParents() {
        folderStorage.createParents()
    }

    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray {
        return folderStorage.encryptBytes(bytesToEncrypt)
    }

    override fun folderForPath(subfolderPath: String): SyncFolder {
        return folderStorage.folderForPath(subfolderPath)
    }

    override fun getModified(path: String?): Date? {
        return folderStorage.getModified(path)
    }

    override fun readFile(fileToRead: String): BufferedSource {
        return folderStorage.readFile(fileToRead)
    }

    override fun readFile(filename: String, sinkStream: BufferedSink): Long {
        return folderStorage.readFile(filename, sinkStream)
    }

    override fun readUnencrypted(fileToRead: String): BufferedSource {
        return folderStorage.readUnencrypted(fileToRead)
    }

    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource) {
        folderStorage.writeUnencryptedFile(fileToWrite, streamToWrite)
    }

    @Throws(Exception::class)
    override abstract fun exists(filename: String?): Boolean

    @Throws(Exception::class)
    override abstract fun isFolder(filename: String): Boolean

    override abstract fun listFiles(dirPath: String?): List<String>

    override abstract fun listSubfolders(dirPath: String?): List<String>

    @Throws(Exception::class)
    override abstract fun openFileForReading(filename: String): BufferedSource

    @Throws(Exception::class)
    override abstract fun openFileForWriting(filename: String): BufferedSink

    @Throws(Exception::class)
    override abstract fun writeFile(path: String, streamToWrite: BufferedSource)

    @Throws(Exception::class)
    abstract fun writeFile(filename: String, dataToWrite: InputStream?)

    @Throws(Exception::class)
    abstract fun readFile(filename: String?, sinkStream: OutputStream?): Long

    @Throws(Exception::class)
    override abstract fun delete(filename: String)

    @Throws(java.io.IOException::class)
    override abstract fun moveFile(fromFile: String, toFileOrFolder: String)

    @Throws(Exception::class)
    override abstract fun writeToFileAtomically(
        bytesToWrite: ByteArray,
        destinationFilename: String
    )

    /**
     * Store an authentication value under the given key, or remove it when the value is null,
     * then save.
     */
    @Synchronized
    fun cacheAuthentication(key: String, authVal: String?) {
        // A null value deletes the key rather than storing null, so cacheAuthentication("tok",
        // null) removes "tok".
        if (authVal == null) {
            (authenticationCache as HashMap<String?, String?>?)!!.remove(key)
        } else {
            (authenticationCache as MutableMap<String?, String?>?)!![key] = authVal
        }
        save()
    }

    /**
     * Retrieve the item saved previously by cacheAuthentication().
     */
    @Synchronized
    fun getCachedAuthentication(key: String?): String? {
        // Returns null when the key is absent; a null key throws from !!.
        return authenticationCache!!.getString(key!!, null)
    }

    @Synchronized
    fun clearAuthenticationCache(prefix: String?) {
        // Keys are gathered first and removed in a second pass, so the key set is not modified
        // while it is being iterated.
        val keysToRemove = ArrayList<String?>()
        for (key in authenticationCache!!.keys) {
            // This is a plain prefix match: with prefix "svc1", the keys "svc1.user" and "svc1x"
            // are removed but "a.svc1" is kept.
            if (key!!.startsWith(prefix!!)) {
                keysToRemove.add(key)
            }
        }
        // Unlike cacheAuthentication, no save() follows here, so the removals stay in memory until
        // save() is next called.
        for (keyToRemove in keysToRemove) {
            (authenticationCache as HashMap<String?, String?>?)!!.remove(keyToRemove)
        }
    }
}
