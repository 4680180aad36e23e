/*
 * Maps a sync folder onto a Dropbox account through the v2 client, placing each document path
 * under a fixed hidden base folder plus an optional subpath, built by getPathToDocFile, which the
 * server-facing methods call first. The listing methods page through listFolder results, following
 * the returned cursor until hasMore is false, and filter the entries by suffix or metadata type.
 * Timestamps come from server-modified dates, and a folder's timestamp is the newest file date
 * found in its listing. Stream writes are first staged in a temporary local file, then uploaded in
 * overwrite mode by the File overload.
 */
package com.pelnovia.apps.md.controller.sync

import com.dropbox.core.DbxException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.GetMetadataErrorException
import com.dropbox.core.v2.files.LookupError
import com.dropbox.core.v2.files.WriteMode
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.Main
import java.io.File
import java.io.FileInputStream
import java.util.Date
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

/**
 * sync into a data folder on dropbox, using the version 2 api library
 */

class DropboxAPISyncFolder(var dropbox: DbxClientV2, subpath: String?) : AbstractSyncFolder() {

    override val syncTypeID = "dropbox_api"

    init {
        // The constructor parameter is copied into the inherited subpath property, which
        // getPathToDocFile reads on every call.
        this.subpath = subpath
    }

    override val underlyingPathOrURL: String
        get() = "https://dropbox.com/home${getPathToDocFile(null)}"

    override fun createClonedFolder(): AbstractSyncFolder {
        return DropboxAPISyncFolder(dropbox, subpath)
    }

    override fun toString(): String {
        return "DropboxAPI:${getPathToDocFile(null)}"
    }

    /**
     * A blank subpath or filename adds no segment. For example, subpath "work" and filename
     * "a.txn" give the base folder followed by "/work/a.txn", and a null filename gives the base
     * folder with "/work".
     */
    fun getPathToDocFile(filename: String?): String {
        val subpathSub = if (StringUtils.isBlank(subpath)) {
            ""
        } else {
            "/$subpath"
        }
        val basePath = "/.moneydancesync${subpathSub}"
        return if (StringUtils.isBlank(filename)) {
            basePath
        } else {
            "$basePath/$filename"
        }
    }

    override fun getModified(path: String?): Date? {
        if (path != null && path.endsWith("/")) {
            // a folder's date is the newest server date of the files in it
            var resultsList = dropbox.files().listFolderBuilder(getPathToDocFile(path.removeSuffix("/"))).start()
            // This stays null for an empty folder or one holding only subfolders, and null is
            // returned in that case.
            var folderDate: Date? = null
            while (true) {
                resultsList.entries.forEach {
                    if (it is FileMetadata) {
                        val fileDate = it.serverModified
                        val latest = folderDate
                        // The strict comparison keeps the first of several equal dates, and folder
                        // entries are skipped.
                        if (latest == null || fileDate.time > latest.time) {
                            folderDate = fileDate
                        }
                    }
                }
                if (!resultsList.hasMore) {
                    break
                } else {
                    // Each continue call returns the next page for the cursor, and the loop ends
                    // after the page whose hasMore is false.
                    resultsList = dropbox.files().listFolderContinue(resultsList.cursor)
                }
            }
            return folderDate
        } else {
            val filepath = getPathToDocFile(path)
            // Any failure here, including a path that is not found, is printed and turned into a
            // null result instead of being thrown.
            try {
                val metadata = dropbox.files().getMetadata(filepath)
                if (metadata is FileMetadata) {
                    return metadata.serverModified
                } else if (metadata is FolderMetadata) {
                    // A path that names a folder is retried as its relative path with a trailing slash
                    // so it takes the listing branch.
                    return getModified("${path ?: ""}/")
                }
            } catch (e: Exception) {
                System.err.println("Unable to get metadata for path $filepath: $e")
            }
            return null
        }
    }

    /**
     * A null filename checks the base folder itself.
     */
    override fun exists(filename: String?): Boolean {
        var filePath = filename
        // All trailing slashes are removed, so "a//" is looked up as "a".
        while (filePath != null && filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length - 1)
        }
        try {
            return dropbox.files().getMetadata(getPathToDocFile(filePath)) != null
        } catch (gme: GetMetadataErrorException) {
            // Only NOT_FOUND maps to false. Other lookup errors are printed and rethrown, and
            // other exceptions propagate unchanged.
            if (gme.errorValue.pathValue == LookupError.NOT_FOUND) {
                return false
            } else {
                System.err.println("GetMetadataErrorException $gme")
                throw gme
            }
        }
    }

    /**
     * The result is milliseconds since the epoch, or null whenever getModified returns null.
     */
    override fun getFileTimestamp(filename: String?): Long? {
        return getModified(filename)?.time
    }

    override fun delete(filename: String) {
        dropbox.files().deleteV2(getPathToDocFile(filename))
    }

    override fun createParents() {
        val folder = getPathToDocFile(null)
        // If the existence check fails, the error is printed and creation is still attempted.
        try {
            if (exists(null)) {
                return
            }
        } catch (e: Exception) {
            System.err.println("unable to check the existence of '$folder' to know if we should create it: $e")
        }

        try {
            // The false argument turns off autorename, so the folder is created at exactly the
            // base path. A creation error is only printed and is never thrown to the caller.
            dropbox.files().createFolderV2(folder, false)
        } catch (e: DbxException) {
            System.err.println("error creating base folder '$folder' : $e")
        }
    }

    override fun listTxnFiles(): Array<String> {
        val txnFiles = mutableListOf<String>()
        val folderPath = getPathToDocFile(null)
        var results = dropbox.files().listFolderBuilder(folderPath).start()
        while (true) {
            results.entries.forEach {
                val filename = it.name
                // Only names are collected, not full paths. Any entry whose name ends in ".txn"
                // counts, whatever its metadata type.
                if (filename.endsWith(".txn")) {
                    txnFiles.add(filename)
                }
            }
            if (!results.hasMore) {
                break
            } else {
                results = dropbox.files().listFolderContinue(results.cursor)
            }
        }
        AppDebug.SYNC_DATA.log {"Found ${txnFiles.size} txn files in folder: $folderPath" }
        return txnFiles.toTypedArray()
    }

    override fun listFiles(dirPath: String?): List<String> {
        val txnFiles = mutableListOf<String>()
        val folderPath = getPathToDocFile(dirPath)
        var results = dropbox.files().listFolderBuilder(folderPath).start()
        while (true) {
            results.entries.forEach {
                // Only file entries count here, and subfolders are left to listSubfolders.
                if (it is FileMetadata) {
                    txnFiles.add(it.name)
                }
            }
            if (!results.hasMore) {
                break
            } else {
                results = dropbox.files().listFolderContinue(results.cursor)
            }
        }
        AppDebug.SYNC_DATA.log {"Found ${txnFiles.size} files in folder: $folderPath" }
        return txnFiles
    }


    override fun listSubfolders(dirPath: String?): List<String> {
        val txnFiles = mutableListOf<String>()
        val folderPath = getPathToDocFile(dirPath)
        var results = dropbox.files().listFolderBuilder(folderPath).start()
        while (true) {
            results.entries.forEach {
                if (it is FolderMetadata) {
                    txnFiles.add(it.name)
                }
            }
            if (!results.hasMore) {
                break
            } else {
                results = dropbox.files().listFolderContinue(results.cursor)
            }
        }
        AppDebug.SYNC_DATA.log {"Found ${txnFiles.size} subfolders in folder: $folderPath" }
        return txnFiles
    }

    override fun readFile(fileToRead: String): BufferedSource {
        // The returned source wraps the download stream and is not closed here, so closing it is
        // left to the caller.
        val inputStream = dropbox.files().download(getPathToDocFile(fileToRead)).inputStream
        return inputStream.source().buffer()
    }

    override fun writeFile(path: String, streamToWrite: BufferedSource) {
        // write the stream to a temporary file
        val tmpFileName = File.createTempFile("pelnovia_db_sync", "")
        if (Main.DEBUG) {
            System.err.println("uploading file $path to path ${getPathToDocFile(path)}")
        }
        val sink = tmpFileName.sink()
        // use closes the file sink before the upload reads the file, and both the buffered and raw
        // sinks are flushed first.
        sink.use {
            val bsink = it.buffer()
            bsink.writeAll(streamToWrite)
            bsink.flush()
            it.flush()
        }
        try {
            writeFile(path, tmpFileName)
        } finally {
            try {
                tmpFileName.delete()
            } catch (e: Exception) {
                System.err.println("error deleting tmp file ${tmpFileName.absolutePath} after dropbox upload: $e")
            }
        }

    }

    override fun writeFile(filename: String, sourceFile: File) {
        if (Main.DEBUG) {
            System.err.println("uploading file ${sourceFile.absolutePath} to dropbox path $filename")
        }
        val fileLength = sourceFile.length()
        FileInputStream(sourceFile).use {
            // OVERWRITE replaces any existing file at that path, autorename false prevents a
            // renamed copy, and mute is set to true.
            dropbox.files().uploadBuilder(getPathToDocFile(filename))
                    .withMute(true)
                    .withMode(WriteMode.OVERWRITE)
                    .withAutorename(false).uploadAndFinish(it)
        }
        if (Main.DEBUG) {
            System.err.println(" ...uploaded file to dropbox path $filename with length $fileLength")
        }
    }
}
