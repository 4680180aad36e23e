/*
 * Wraps another sync folder so that file contents pass through an MDSyncCipher, encrypted on write
 * and decrypted on read. Listing, existence checks, timestamps, deletion and folder creation go to
 * the wrapped folder unchanged, so names and paths are stored as given. readUnencrypted and
 * writeUnencryptedFile reach the wrapped folder without applying the cipher.
 */
package com.pelnovia.apps.md.controller.sync

import java.io.File
import java.util.Date
import okio.BufferedSource
import okio.buffer
import okio.source

class EncryptedSyncFolder(val wrappedSyncFolder: AbstractSyncFolder, val cipher: MDSyncCipher) : AbstractSyncFolder() {

    override fun createClonedFolder(): AbstractSyncFolder {
        // The folder and the cipher are both cloned, so the copy and this folder do not share
        // cipher objects.
        val folder = wrappedSyncFolder.cloneSyncFolder()
        val cipher = this.cipher.cloneCipher()
        return EncryptedSyncFolder(folder, cipher)
    }

    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray {
        // The whole array is processed in a single doFinal call on the encrypting cipher.
        return cipher.encryptCipher.doFinal(bytesToEncrypt)
    }

    /**
     * The getter reads from the wrapped folder, so the setter updates both to keep the two values
     * in step.
     */
    override var subpath: String?
        get() = wrappedSyncFolder.subpath
        set(value) {
            super.subpath = value
            wrappedSyncFolder.subpath = value
        }

    override val syncTypeID: String?
        get() = wrappedSyncFolder.syncTypeID

    override val underlyingPathOrURL: String?
        get() = wrappedSyncFolder.underlyingPathOrURL

    override fun listTxnFiles(): Array<String> {
        return wrappedSyncFolder.listTxnFiles()
    }

    /**
     * Bypass the encryption.
     */
    override fun readUnencrypted(fileToRead: String): BufferedSource {
        return wrappedSyncFolder.readFile(fileToRead)
    }


    /**
     * Bypass the encryption.
     */
    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource) {
        wrappedSyncFolder.writeUnencryptedFile(fileToWrite, streamToWrite)
    }

    override fun readFile(fileToRead: String): BufferedSource {
        val encryptedSource = wrappedSyncFolder.readFile(fileToRead)
        // The wrapped folder's raw source is wrapped by the cipher's decrypting stream.
        return cipher.getDecryptStream(encryptedSource)
    }

    override fun getModified(path: String?): Date? {
        return wrappedSyncFolder.getModified(path)
    }

    override fun writeFile(path: String, streamToWrite: BufferedSource) {
        // The wrapped folder only ever receives the encrypted stream. For a Dropbox folder, that
        // stream is staged to a temporary file before upload.
        wrappedSyncFolder.writeFile(path, cipher.getEncryptStream(streamToWrite))
    }

    override fun listFiles(dirPath: String?): List<String> {
        return wrappedSyncFolder.listFiles(dirPath)
    }

    override fun writeFile(filename: String, sourceFile: File) {
        // The file is read as a stream and sent through the stream overload. Passing the File
        // straight to the wrapped folder would store its bytes unencrypted.
        val streamToWrite = sourceFile.source().buffer()
        wrappedSyncFolder.writeFile(filename, cipher.getEncryptStream(streamToWrite))
    }

    override fun getFileTimestamp(filename: String?): Long? {
        return wrappedSyncFolder.getFileTimestamp(filename)
    }

    override fun delete(filename: String) {
        wrappedSyncFolder.delete(filename)
    }

    override fun createParents() {
        wrappedSyncFolder.createParents()
    }

    override fun exists(filename: String?): Boolean {
        return wrappedSyncFolder.exists(filename)
    }

    override fun listSubfolders(dirPath: String?): List<String> {
        return wrappedSyncFolder.listSubfolders(dirPath)
    }

    override fun toString(): String {
        return "encryptedFS($wrappedSyncFolder)"
    }
}
