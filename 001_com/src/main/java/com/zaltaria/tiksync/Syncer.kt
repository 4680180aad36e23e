/*
 * Keeps one document's items in step with a remote folder by exchanging streams of SyncRecord
 * transactions. Local edits are appended to a temporary log in the outgoing folder, finalized,
 * concatenated into an upload buffer, uploaded under the v3 prefix and then kept in the incoming
 * folder. Remote files are downloaded into the incoming folder and replayed through applyTxn,
 * which keeps the newest timestamp per item; the trunk file is rewritten when a pull reports
 * changes. processedTxnFiles records which file names were already applied and is saved with each
 * trunk, so files are not replayed twice. A main thread and an attachments thread loop until
 * keepSyncing turns false, with pushLock guarding the outgoing log and file moves and docLock
 * guarding document changes.
 */
package com.zaltaria.tiksync

import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import com.zaltaria.util.logTimeFormat

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.crypto.BadPaddingException

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

/**
 * Synchronizes one SyncableDoc with a remote sync folder: local changes are
 * written to transaction (txn) files and uploaded, and txn files found in the
 * sync folder are downloaded and applied to the document.
 */
class Syncer(val syncedDocument: SyncableDoc) {
    /**
     * Read once from the document when the Syncer is built; methods that fetch localStorage again
     * get it from the same document.
     */
    private val storage = syncedDocument.localStorage
    /**
     * When set, transactions passed to addTxns are applied directly without
     * being written to an outgoing txn log.
     */
    internal var isFakeFile = false

    /**
     * Any assignment, null included, sets keepSyncing back to true. It does not start threads;
     * runInBackground does. While the folder is null, each task loop reports NOT_CONFIGURED and
     * waits up to 30 seconds before checking again.
     */
    var syncFolder: SyncFolder? = null
        set(syncFolder) {
            field = syncFolder
            keepSyncing = true
        }

    /**
     * Told about every status change before the listeners are. MainSyncTask also asks it whether
     * to keep txn files and hands it the post-sync processing step.
     */
    private var syncCallback: SyncDelegate? = null


    /**
     * Always pass in a fully constructed object, for incrementally changing
     * values is tough and annoying.
     */
    var status: SyncStatus = SyncStatus()
        /**
         * Only this class sets the status. A new value that equals the current one under
         * SyncStatus equality notifies nobody. Notification runs on whichever thread sets the
         * status, which is usually a sync thread.
         */
        private set (newStatus: SyncStatus) {
            if (newStatus == field) return

            field = newStatus
            notifySyncStatusUpdate(newStatus)
        }



    /**
     * A list of SyncListeners that will get updated when the SyncStatus
     * structure changes.
     */
    private val syncListeners = ArrayList<SyncListener>()

    /**
     * Held by applyTxn for the whole of each item change, so transactions from addTxns and from
     * the sync thread never touch the document at the same time.
     */
    private val docLock = ReentrantLock()
    private val docCondition = docLock.newCondition()
    /**
     * Guards the outgoing log fields, the upload, trunk saving, archiving and history deletion. It
     * is reentrant, so addTxns can call getOutgoingTxnFile and saveNewTrunkFile can call
     * syncTxnLogToStorage while already holding it. pushCondition is signalled after addTxns
     * writes new records.
     */
    private val pushLock = ReentrantLock()
    private val pushCondition = pushLock.newCondition()
    /**
     * Guards isPausing. pauseCondition also wakes a task loop that is waiting for a sync folder to
     * be set.
     */
    private val pauseLock = ReentrantLock()
    private val pauseCondition = pauseLock.newCondition()

    /**
     * Checked between steps by the task loops, syncAttachments, walkStorage and the waiting
     * methods. stopSyncing and goneAway set it to false; runInBackground and the syncFolder setter
     * set it back to true.
     */
    private var keepSyncing = true
    /**
     * Either both outgoing fields are null or both are set. getOutgoingTxnFile sets them together,
     * and syncTxnLogToStorage clears them together after closing the sink. While set, the path
     * ends in the temporary extension.
     */
    private var outgoingTxnFile: BufferedSink? = null
    private var outgoingTxnFilePath: String? = null
    /**
     * Maps an item id to the timestamp of its deletion, so applyTxn can reject older updates for
     * an item that no longer exists. It is kept in memory only and is never written into the
     * trunk.
     */
    private val deletedItems = HashMap<String, Long>()
    /**
     * Maps a bare file name, without its folder, to the time in milliseconds at which it was
     * applied or skipped. It is loaded in init and written out by saveNewTrunkFile. Because keys
     * have no folder, a name in the outgoing folder and the same name in the incoming folder share
     * one entry.
     */
    private val processedTxnFiles = StreamTable()

    // The ids to watch out for delving into special debugging
    private val loggableIDs = HashSet<String>()

    val ALL = AppDebug.ALL

    val DLOG = AppDebug.SYNC

    /**
     * The logger id is read from the companion when each Syncer is built, so changing
     * DEBUG_LOGGER_OBSOLETE_ID later only affects Syncers created after the change.
     */
    val OBSOLETE = AppDebug.logger(DEBUG_LOGGER_OBSOLETE_ID).friendlyName("Out of Date Changes to Items When Syncing")

    val DATA = AppDebug.SYNC_DATA

    /**
     * runInBackground adds a MainSyncTask or an AttachmentsSyncTask only when none is present, so
     * each type appears at most once. stopSyncing empties the list.
     */
    private var syncTasks = ArrayList<SyncTask>()

    /**
     * Changed under pauseLock. A task only checks it before starting a round, so a round that is
     * already running finishes before the task parks.
     */
    var isPausing = false
        private set

    /**
     * Names new outgoing logs with a 14-digit timestamp, an underscore and milliseconds. The zone
     * is set to GMT in init, so names sort the same way on every device.
     */
    private val logFileDateFormat = SimpleDateFormat("yyyyMMddHHmmss_SSS")
    /**
     * No zone is set, so the default time zone applies. Minute precision gives the fixed-width
     * digits that pullIncomingTxns relies on when it sorts trunk names as strings.
     */
    private val trunkFileSuffixDateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmm")

    /**
     * Non-null only during pullIncomingTxns, from the moment the remote files are counted until
     * the pull finishes. Downloads report progress through it.
     */
    private var progressCounter: ProgressCounter? = null

    /**
     * Selects which local outgoing names loadAllSyncedItems replays. The stricter filter below
     * decides which remote names count as txn files for pulling, trunk detection and deletion
     * during a remote reset.
     */
    private val txnFilenameFilter: FilenameFilter = SyncerTxnFilenameFilterClosure()

    private val strictTxnFileFilter: FilenameFilter = SyncerStrictTxnFileFilterClosure()

    /**
     * An error while reading the processed table is logged, not thrown, so the Syncer can still be
     * built. Any file missing from the table is then applied again on the next load, and
     * applyTxn's timestamp checks make older repeats obsolete.
     */
    init {
        logFileDateFormat.timeZone = TimeZone.getTimeZone("GMT")

        var processedIn: BufferedSource? = null
        try {
            val storage = syncedDocument.localStorage
            if (storage.exists(PROCESSED_TXN_FILES_FILENAME)) {
                processedIn = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME)
            }
            if (processedIn != null) {
                processedTxnFiles.readFrom(processedIn)
            }
        } catch (e: Exception) {
            ALL.log("Error reading processed transaction file state", e)
        } finally {
            if (processedIn != null) {
                try {
                    processedIn.close()
                } catch (ioe: IOException) {
                    // ignore
                }
            }
        }
    }

    /**
     * True while the local flag file exists that asks for the remote sync
     * folder to be reset from the local data.
     */
    @get:Throws(Exception::class)
    val needsForcePush: Boolean
        get() = storage.exists(FORCE_PUSH_RESYNC_FILE)

    /**
     * The flag is an empty file whose presence is all that matters. Any failure, including one
     * from deleting a file that is missing, is logged, and the flag keeps its previous state.
     */
    private fun setNeedsForcePush(value: Boolean) {
        try {
            if (value) {
                storage.writeToFileAtomically(ByteArray(0),
                    FORCE_PUSH_RESYNC_FILE)
            } else {
                storage.delete(FORCE_PUSH_RESYNC_FILE)
            }
        } catch (t: Throwable) {
            ALL.log("Error updating " + FORCE_PUSH_RESYNC_FILE +
                " presence to " + value, t)
        }
    }

    /**
     * True while the local flag file exists that asks for the local data to
     * be replaced with the data from the remote sync folder.
     */
    val needsForcePull: Boolean
        get() = storage.exists(FORCE_PULL_RESYNC_FILE)

    /**
     * Set by initializeAsNewSecondary. MainSyncTask clears it only after a whole forced-pull round
     * has succeeded, so a failed round retries the pull.
     */
    private fun setNeedsForcePull(value: Boolean) {
        try {
            if (value) {
                storage.writeToFileAtomically(ByteArray(0),
                    FORCE_PULL_RESYNC_FILE)
            } else {
                storage.delete(FORCE_PULL_RESYNC_FILE)
            }
        } catch (t: Throwable) {
            ALL.log("Error updating " + FORCE_PULL_RESYNC_FILE +
                " presence to " + value, t)
        }
    }

    /**
     * True while either task thread is still alive. Threads that have ended stay in syncTasks
     * until runInBackground or stopSyncing removes them.
     */
    fun isRunningInBackground(): Boolean =
        syncTasks.filter { t -> t.isAlive }.isNotEmpty()


    /**
     * Only a primary node checks the remote folder for a missing v3 path or trunk file and resets
     * it. Only a node that is not primary resets its local data when a new remote trunk appears.
     */
    fun isPrimaryNode(): Boolean =
        syncedDocument.isSyncMaster

    val debugPrefix: String
        get() = syncedDocument.toString() + "[" + syncTasks.size +  " tasks] "

    /**
     * True while any task is inside performSyncTask. It is false while a task waits between rounds
     * or is paused.
     */
    fun isSyncing(): Boolean {
        for (task in syncTasks) {
            if (task.isSyncing) {
                return true
            }
        }
        return false
    }

    fun setCallback(callback: SyncDelegate?) {
        syncCallback = callback
    }

    /**
     * Loads the synced data from local storage unless a forced pull is
     * pending, and saves a new trunk file if the load asked for it.
     */
    @Throws(Exception::class)
    fun doInitialLoad() {
        // Nothing is loaded while a forced pull is pending, because the next main round deletes
        // the local trunk and txn folders and rebuilds everything from the remote files. When the
        // load reports changes, they are folded into a fresh trunk.
        if (!storage.exists(FORCE_PULL_RESYNC_FILE)) {
            if (loadAllSyncedItems()) {
                saveNewTrunkFile(false)
            }
        }
    }

    /**
     * Loads the trunk file and then every txn file in the outgoing and
     * incoming folders that hasn't been processed yet.
     * @return true if applying any of the transactions returned true.
     */
    @Throws(Exception::class)
    internal fun loadAllSyncedItems(): Boolean {
        // Set to false during loading so applyTxn does not log removals to DLOG. The finally block
        // sets it back to true even when loading throws.
        syncedDocument.isFinishedInitialLoad = false
        var needsCleanup = false

        try {
            val storage = syncedDocument.localStorage

            /* Read in the trunk data file */

            val startTime = System.currentTimeMillis()
            if (storage.exists(TRUNK_FILE_NAME)) {
                ALL.log("reading trunk data " + TRUNK_FILE_NAME)
                // The trunk is read with allNewTxns set, so applyTxn skips looking up existing
                // items by id or netsync.guid. Each trunk record therefore goes down the new-item
                // or delete path.
                needsCleanup = applyTxnsFromStream(TRUNK_FILE_NAME, true)
            }

            ALL.log("trunk data loaded (" +
                (System.currentTimeMillis() - startTime) / 1000f +
                " seconds), checking for incremental updates")
            ALL.log("loading un-synced txn files...")

            /*
             * Read in the txn files that are still in our outgoing directory
             * because they haven't been uploaded yet.
             */

            for (filename in storage.listFiles(OUTGOING_PATH)) {
                // Finished and pending outgoing logs have not been uploaded, so their changes are
                // replayed on top of the trunk. A file is recorded only after it applied without
                // error, so a file that failed for another reason is tried again on the next load.
                if (txnFilenameFilter.accepts(filename) &&
                    !processedTxnFiles.containsKey(filename)) {
                    try {
                        ALL.log(" reading txn file " + filename)
                        if (applyTxnsFromStream(OUTGOING_PATH + "/" + filename, false)) {
                            needsCleanup = true
                        }
                        processedTxnFiles.put(filename,
                            System.currentTimeMillis())
                    } catch (t: Exception) {
                        // check for bad padding exceptions, both wrapped and not, and ignore them if we find them
                        if (isBadPaddingError(t)) {
                            processedTxnFiles.put(filename,
                                System.currentTimeMillis())
                            ALL.log(SyncerLoadAllSyncedItemsClosure(filename), t)
                        } else {
                            ALL.log(SyncerLoadAllSyncedItemsOutgoingErrorLogClosure(filename, t), t)
                        }
                    } catch (ioe: IOException) {
                        val cause = ioe.cause
                        if (cause is BadPaddingException) {
                            // a corrupted txn log file is skipped quietly
                            processedTxnFiles.put(filename, System.currentTimeMillis())
                        } else {
                            throw ioe
                        }
                    } catch (e: Exception) {
                        ALL.log(SyncerLoadAllSyncedItemsOutgoingFallbackErrorLogClosure(filename, e), e)
                    }

                }
            }

            /* Read in the txn files in our incoming directory */

            ALL.log("loading synced txn files...")
            // A name already in processedTxnFiles is passed over, so each downloaded file is
            // applied once across loads.
            for (filename in storage.listFiles(INCOMING_PATH)) {
                if (!filename.equals("txns.out") &&
                    !filename.endsWith(".txns") && !filename.endsWith(".txn") &&
                    !filename.endsWith(".mdtxn") &&
                    !filename.startsWith("._") ||
                    processedTxnFiles.containsKey(filename)) {
                    continue
                }

                try {
                    ALL.log(" reading txn file " + filename)
                    if (applyTxnsFromStream(INCOMING_PATH + "/" + filename,
                            false)) {
                        needsCleanup = true
                    }
                    processedTxnFiles.put(filename, System.currentTimeMillis())
                } catch (e: Exception) {
                    // Same rule as for outgoing files: corruption is recorded as processed, and
                    // other errors are only logged, leaving the file for the next load.
                    if (isBadPaddingError(e)) {
                        // a corrupted txn log file is skipped quietly
                        processedTxnFiles.put(filename, System.currentTimeMillis())
                        ALL.log(SyncerLoadAllSyncedItemsIncomingCorruptLogClosure(filename), e)
                    } else {
                        ALL.log(SyncerLoadAllSyncedItemsIncomingErrorLogClosure(filename, e), e)
                    }
                }

            }
        } finally {
            ALL.log("finished loading / updating trunk data file")
            // the loaded data stands, with or without a sync folder to pull from later
            syncedDocument.isFinishedInitialLoad = true
        }

        return needsCleanup
    }

    /**
     * A match is either the class itself or any class whose name ends in BadPaddingException, so
     * variants from other packages also count. For example, an IOException whose cause is a
     * BadPaddingException returns true on the second pass through the loop.
     */
    private fun isBadPaddingError(t: Throwable): Boolean {
        var t:Throwable? = t
        // looks for a bad padding exception anywhere in the cause chain
        while (t != null) {
            if (t is BadPaddingException) {
                return true
            }
            val name = t.javaClass.name
            if (name.endsWith("BadPaddingException")) {
                return true
            }
            t = t.cause
        }
        return false
    }

    /**
     * Resets the local data of the document and reloads it from the trunk
     * file and the local txn files.
     */
    @Throws(Exception::class)
    fun replaceLocalDataWithSynced() {
        // Unlike doInitialLoad, the result is ignored, so no new trunk is saved after this reload.
        syncedDocument.resetLocalData()

        loadAllSyncedItems()
    }

    /**
     * Writes all items of the document to a new local trunk file.  When
     * resetSyncState is set, the .mdtxn files in the outgoing and incoming
     * folders are deleted as well.
     */
    @Throws(Exception::class)
    fun saveNewTrunkFile(resetSyncState: Boolean) {
        // Held in an AtomicReference so the logging closures can read it. It is reset after the
        // write, so the second log line measures only the rename and cleanup.
        val startTime = AtomicReference<Long?>(System.currentTimeMillis())
        val storage = syncedDocument.localStorage

        // The processed table is serialized into memory before pushLock is taken and written to
        // disk only after the trunk is in place. Entries added while the trunk is being written
        // are therefore not part of this save.
        val bout = ByteArrayOutputStream()
        processedTxnFiles.writeTo(bout)

        pushLock.lock()
        try {
            // Both listings are taken before the open log is finalized. The deletion below only
            // matches names ending in .mdtxn, so finalized .txn logs in the outgoing folder stay
            // for upload.
            val txnOutFiles = storage.listFiles(OUTGOING_PATH)
            val txnInFiles = storage.listFiles(INCOMING_PATH)

            // Closes and renames any open log first. The new trunk is built from the in-memory
            // items, so those changes are already in it, and the finalized log stays behind to be
            // pushed.
            syncTxnLogToStorage()
            val wout = storage.openFileForWriting(TRUNK_SAVE_FILE_NAME)
            try {
                // One record is reused for every item: it is cleared, filled by the item itself
                // and labelled mod.<type>. The trunk is therefore a stream of mod records, one per
                // item. Deleted items leave no record, since deletedItems is not written.
                val info = SyncRecord()
                for (item: SyncableItem in syncedDocument.allItems()) {
                    info.clear()
                    item.itemWillSync(info)
                    val itemType = item.syncItemType
                    info.label = "mod." + itemType

                    info.writeSet(wout)
                }
            } finally {
                // The stream is closed even when an item throws. The exception then skips the move
                // below, so the previous trunk stays in place.
                wout.flush()
                wout.close()
            }

            DLOG.log(SyncerSaveNewTrunkFileWriteTimeLogClosure(startTime))
            startTime.set(System.currentTimeMillis())

            // Writing to trunk_sv and then moving it means a reader never finds a half-written
            // trunk under TRUNK_FILE_NAME.
            syncedDocument.localStorage
                .moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME)

            // With resetSyncState, every .mdtxn file in both folders is dropped, because its
            // content is now part of the trunk. A failed delete is logged and the loop moves on.
            if (resetSyncState) {
                for (outFilePath in txnOutFiles) {
                    if (outFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete(OUTGOING_PATH + "/" + outFilePath)
                        } catch (e: Exception) {
                            ALL.log(SyncerSaveNewTrunkFileOutgoingDeleteErrorLogClosure(e))
                        }

                    }
                }
                for (inFilePath in txnInFiles) {
                    if (inFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete(INCOMING_PATH + "/" + inFilePath)
                        } catch (e: Exception) {
                            ALL.log(SyncerSaveNewTrunkFileIncomingDeleteErrorLogClosure(inFilePath, e))
                        }

                    }
                }
            }
        } finally {
            pushLock.unlock()
        }

        DLOG.log(SyncerSaveNewTrunkFileRenameTimeLogClosure(startTime))

        // The table is written atomically. A failure here is only logged, and the next successful
        // trunk save writes it again.
        try {
            val localStorage = syncedDocument.localStorage
            localStorage.writeToFileAtomically(bout.toByteArray(),
                PROCESSED_TXN_FILES_FILENAME)
        } catch (e: Exception) {
            ALL.log("Error saving processed transaction log state", e)
        }

    }

    /**
     * Converts the timestamp to a date integer and drops its last two decimal digits. Files whose
     * date integers differ only in those digits get the same period name and therefore the same
     * archive.
     */
    private fun periodNameForDate(fileTimestamp: Long): String {
        var date = DateUtil.convertLongDateToInt(fileTimestamp)
        date /= 100
        return date.toString()
    }


    /**
     * The marker stops MainSyncTask from pushing sync info unless the remote info or key test file
     * is missing. The pull flag makes the next round replace local data with the remote data.
     */
    @Throws(Exception::class)
    fun initializeAsNewSecondary() {
        storage.writeToFileAtomically(ByteArray(0),
            DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
        setNeedsForcePull(true)
    }

    /**
     * Moves processed txn files older than the previous two months into
     * per-month zip archives.
     */
    fun compressLocalStorage() {
        // Starts from the first day of the current month and steps back with the two incrementDate
        // calls. A file is archived only when its processed date is on or before the resulting
        // date.
        val filesToArchiveByPeriod = HashMap<String, MutableList<String>>()
        val stats = CompressionStats()
        var archiveDate: Int

        run {
            archiveDate = DateUtil.firstDayInMonth(DateUtil.strippedDateInt)

            // compress all but last two months
            archiveDate = DateUtil.incrementDate(archiveDate, 0, -1, 0)
            archiveDate = DateUtil.incrementDate(archiveDate, 0, 0, -1)
        }

        pushLock.lock()
        try {
            // Categorize all of the incoming files that are suitable for
            // archiving:
            ALL.log("Compacting old transaction logs")
            categorizeTxnsForArchiving(INCOMING_PATH,
                filesToArchiveByPeriod, archiveDate)

            // Outgoing files are archived only when no sync folder is set. With syncing on, they
            // still have to be uploaded by pushOutgoingTxns.
            val syncingEnabled = syncFolder != null
            if (!syncingEnabled) {
                categorizeTxnsForArchiving(OUTGOING_PATH,
                    filesToArchiveByPeriod, archiveDate)
            }

            // Each period goes into its own archive, and all of them are written while pushLock is
            // held.
            if (filesToArchiveByPeriod.size > 0) {
                ALL.log(SyncerCompressLocalStorageArchivingLogClosure(filesToArchiveByPeriod))
                for (periodName in filesToArchiveByPeriod.keys) {
                    compressTxnFilesToArchive(periodName,
                        filesToArchiveByPeriod[periodName])
                }
            }
        } finally {
            pushLock.unlock()
        }
    }

    // Assumes pushLock is already held.
    private fun compressTxnFilesToArchive(periodName: String?,
            txnFiles: List<String>?) {
        // Either argument being null logs a message and archives nothing.
        if (periodName == null || txnFiles == null) {
            ALL.log("compressTxnFilesToArchive: missing period name and/or txn file list")
            return
        }
        var periodNameIdx = 0
        var archiveFile = "<uninitialized>"
        try {
            // Takes the first free name: period.mdtxnarchive, then period-1.mdtxnarchive, period-2
            // and so on. For example, when the first two already exist, the new archive is
            // period-2.mdtxnarchive. A failed existence check aborts archiving for this period.
            while (true) {
                val periodSuffix =
                    if (periodNameIdx == 0) "" else "-" + periodNameIdx
                archiveFile = "archive/" + periodName + periodSuffix +
                    ".mdtxnarchive"
                periodNameIdx++
                if (!storage.exists(archiveFile)) {
                    break
                }
            }
        } catch (e: Exception) {
            ALL.log("Error determining existence of archive file '" + archiveFile + "'", e)
            return
        }

        val startTime = System.currentTimeMillis()
        ALL.log("Compressing " + txnFiles.size + " txn file(s) to '" +
            archiveFile + "'")
        try {
            // Each zip entry is named by the file's full local path, as gathered by
            // categorizeTxnsForArchiving, and carries the file's storage modification time when
            // there is one.
            val bout = storage.openFileForWriting(archiveFile)
            val zout = ZipOutputStream(bout.outputStream())
            for (txnFile in txnFiles) {
                ALL.log("archiving " + txnFile)
                val zipEntry = ZipEntry(txnFile)
                val modDate = storage.getModified(txnFile)
                if (modDate != null) {
                    zipEntry.time = modDate.time
                }

                zout.putNextEntry(zipEntry)
                val txnIn = storage.openFileForReading(txnFile).inputStream()
                IOUtils.copyStream(txnIn, zout)
                txnIn.close()
                zout.closeEntry()
            }

            zout.close()
        } catch (t: Throwable) {
            // On any failure the partial archive is deleted and every original file is kept, so a
            // later run can try again.
            ALL.log("Error archiving transaction log files: " + t, t)
            try {
                storage.delete(archiveFile)
            } catch (e: Exception) {
                ALL.log("Unable to clean up incomplete archive file '" + archiveFile + "': " + e)
            }
            return
        }

        // The archive has been written, so the archived files can go.
        for (txnFile in txnFiles) {
            try {
                ALL.log("removing archived txn file: '$txnFile'")
                storage.delete(txnFile)
            } catch (e: Exception) {
                ALL.log("warning: unable to removed archived txn file '" +
                    txnFile + "': " + e)
            }

        }

        ALL.log("archived and removed " + txnFiles.size + " file(s) in " +
            (System.currentTimeMillis() - startTime) + " ms")
    }

    /**
     * A name missing from processedTxnFiles reads as timestamp 0 and is never archived, so only
     * files that were already applied are archived. Entries are added as folder/name so the
     * archiver can open them directly.
     */
    private fun categorizeTxnsForArchiving(storagePath: String,
            filesToArchiveByPeriod: MutableMap<String, MutableList<String>>,
            archiveDate: Int) {
        val txnFiles = storage.listFiles(storagePath)

        for (txnFilename in txnFiles) {
            val txnFileTimestamp = processedTxnFiles.getLong(txnFilename, 0L)
            val txnFileDate = if (txnFileTimestamp == 0L)
                0
            else
                DateUtil.convertLongDateToInt(txnFileTimestamp)

            if (txnFileDate != 0 && txnFileDate <= archiveDate) {
                val periodName = periodNameForDate(txnFileTimestamp)
                var files: MutableList<String>? = filesToArchiveByPeriod[periodName]
                if (files == null) {
                    files = ArrayList()
                    filesToArchiveByPeriod[periodName] = files
                }

                files.add(storagePath + "/" + txnFilename)
            }
        }
    }

    /**
     * Downloads the old online trunk file and stores it as the local trunk
     * file.
     */
    @Synchronized
    @Throws(Exception::class)
    fun downloadTrunkFile(): String {
        // Throws when no sync folder is set. The download lands in trunk_dl and is then moved over
        // the trunk, so an interrupted download leaves the old trunk in place. The document is not
        // reloaded here.
        val syncFolder = this.syncFolder!!

        val input = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME)
        try {
            syncedDocument.localStorage
                .writeFile(TRUNK_DOWNLOAD_FILE_NAME, input)
            syncedDocument.localStorage.moveFile(TRUNK_DOWNLOAD_FILE_NAME,
                TRUNK_FILE_NAME)
        } finally {
            input.close()
        }
        return TRUNK_FILE_NAME
    }

    /**
     * Dead threads are dropped first, so a task that has ended can be replaced. Each thread is
     * started before it is added to syncTasks.
     */
    @Synchronized
    fun runInBackground() {
        AppDebug.ALL.log("Starting syncing using folder " +
            syncFolder?.underlyingPathOrURL)
        keepSyncing = true

        syncTasks.removeAll { t -> !t.isAlive }
        if (mainSyncTask == null) {
            val task = MainSyncTask()
            task.start()
            syncTasks.add(task)
        }
        if (attachmentsSyncTask == null) {
            val task = AttachmentsSyncTask()
            task.start()
            syncTasks.add(task)
        }
    }

    private val mainSyncTask: MainSyncTask?
        get() {
            for (syncTask in syncTasks) {
                if (syncTask is MainSyncTask) {
                    return syncTask
                }
            }
            return null
        }

    private val attachmentsSyncTask: AttachmentsSyncTask?
        get() {
            for (syncTask in syncTasks) {
                if (syncTask is AttachmentsSyncTask) {
                    return syncTask
                }
            }
            return null
        }

    @Synchronized
    fun stopSyncing() {
        // The steps run in order: the document is told, the open log is finalized, keepSyncing is
        // cleared, and then each task is joined through waitForCompletion. The main task's last
        // push runs on the calling thread during that wait.
        syncedDocument.syncingStopping()

        ALL.log("Stopping syncing: writing queued changes to txn log")
        try {
            syncTxnLogToStorage()
        } catch (e: IOException) {
            ALL.log("Error syncing transaction log to storage: " + e, e)
        }

        keepSyncing = false
        ALL.log("$debugPrefix Stopping syncing: waiting for ${syncTasks.size} to finish...")

        val startWaitTime = System.currentTimeMillis()
        while (syncTasks.size > 0) {
            val t = syncTasks[0]
            t.waitForCompletion()
            syncTasks.remove(t)
        }
        val secondsElapsed = (System.currentTimeMillis() - startWaitTime) / 1000.0
        ALL.log("Stopping syncing: finished waiting after $secondsElapsed seconds")
    }

    /**
     * Sets the flag only. A running round finishes first, and the task parks before its next
     * round.
     */
    fun pauseThread() {
        pauseLock.lock()
        try {
            isPausing = true
        } finally {
            pauseLock.unlock()
        }
    }

    /**
     * signal wakes only one waiting task. The other task notices the cleared flag when its own
     * 30-second wait runs out.
     */
    fun resumeThread() {
        pauseLock.lock()
        try {
            isPausing = false
            pauseCondition.signal()
        } finally {
            pauseLock.unlock()
        }
    }

    fun addSyncListener(syncListener: SyncListener) {
        syncListeners.add(syncListener)
    }

    fun removeSyncListener(syncListener: SyncListener) {
        syncListeners.remove(syncListener)
    }


    /**
     * The callback is read into a local first, so a concurrent setCallback(null) between the check
     * and the call does no harm.
     */
    private fun notifySyncStatusUpdate(status: SyncStatus) {
        val syncCallback = this.syncCallback
        syncCallback?.syncStatusChanged(status)

        for (listener in syncListeners) {
            listener.syncStatusUpdated(status)
        }
    }

    /**
     * Saves a new trunk file from the local data and flags the remote sync
     * folder to be reset from it on the next sync.
     */
    @Throws(Exception::class)
    fun forceResyncFromLocal() {
        // The trunk is saved with resetSyncState, which drops the .mdtxn files. The push flag then
        // makes the next main round upload this trunk and delete the older remote txn files.
        this.saveNewTrunkFile(true)
        storage.writeToFileAtomically(ByteArray(0), FORCE_PUSH_RESYNC_FILE)
    }

    /**
     * Starts syncing and waits until a pending forced pull has finished or
     * syncing stops.
     *
     * @return true if no forced pull is pending anymore.
     */
    fun waitForRemoteData(): Boolean {
        // Polls every 500 ms until the pull flag is gone or syncing stops. Any exception, an
        // interrupt included, ends the wait early. The result is then read from the flag file
        // itself.
        runInBackground()
        try {
            while (true) {
                if (!storage.exists(FORCE_PULL_RESYNC_FILE) || !keepSyncing) {
                    break
                }
                Thread.sleep(500)
            }
        } catch (e:Exception) {
            ALL.log("Error waiting on initial sync: " + e, e)
        }

        try {
            return !storage.exists(FORCE_PULL_RESYNC_FILE)
        } catch (e: Exception) {
            ALL.log("Unable to determine if we've restored from initial sync " +
                "(ie cannot determine if " + FORCE_PULL_RESYNC_FILE +
                " exists): " + e)
            return false
        }

    }

    /**
     * Flags the local data to be replaced from the remote sync folder, starts
     * syncing and waits until that has happened or syncing stops.
     *
     * @return true if the forced pull is still pending.
     */
    @Throws(Exception::class)
    fun resetSyncingAndWaitForRemoteData(): Boolean {
        // Unlike waitForRemoteData, exceptions, interrupts included, are thrown to the caller.
        // Returns true when syncing stopped before the pull finished.
        storage.writeToFileAtomically(ByteArray(0), FORCE_PULL_RESYNC_FILE)
        runInBackground()
        while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing)
            Thread.sleep(500)
        return storage.exists(FORCE_PULL_RESYNC_FILE)

    }

    /**
     * Deletes the incoming txn files that have already been processed.
     */
    @Throws(Exception::class)
    fun deleteLocalHistory() {
        // Only files already in processedTxnFiles are removed, and their entries stay in the
        // table. A later pull therefore skips them rather than downloading them again.
        val stats = CompressionStats()
        pushLock.lock()
        try {
            ALL.log("Gathering a list of deleteable txn files")
            val txnFiles = storage.listFiles(INCOMING_PATH)
            for (txnFilename in txnFiles) {
                // only files that have already been applied may be removed
                if (!processedTxnFiles.containsKey(txnFilename)) {
                    continue
                }

                try {
                    ALL.log("removing ingested txn file: '$txnFilename'")
                    storage.delete(INCOMING_PATH + "/" + txnFilename)
                } catch (e: Exception) {
                    ALL.log("warning: unable to removed ingested txn file '" +
                        txnFilename + "': " + e)
                }

            }
        } finally {
            pushLock.unlock()
        }
    }

    /**
     * Ends each task's wait between rounds early. It does not reach a task that is paused or still
     * waiting for a folder, and it does not stop a running round.
     */
    fun wakeUp() {
        for (task in syncTasks) {
            task.interruptSyncThread()
        }
    }

    /**
     * Replaced by currentSyncStats at the end of each main round, so it describes the most recent
     * round that has finished.
     */
    var lastSyncStats: SyncStatsMain? = null
        private set

    /**
     * A new object is made at the start of each main round. Push and pull add TxnFileInfo entries
     * to it as the round runs.
     */
    var currentSyncStats = SyncStatsMain()
        private set

    var lastAttachmentsSyncStats: SyncStatsMain? = null
        private set

    var currentAttachmentsSyncStats = SyncStatsMain()
        private set


    /**
     * Downloads and applies the txn files in the remote folder that haven't
     * been processed yet.
     */
    private fun pullIncomingTxns(): Boolean = runBlocking {
        // The status is set before the folder check, so even a call with no folder reports
        // PULLING_CHANGES; that case returns false.
        status = SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, 0, 0)

        val syncFolder = syncFolder ?: return@runBlocking false

        val txnFiles: MutableList<TxnFileInfo> = ArrayList()
        var processingFilenames = "none"

        try {
            val needsCleanup = AtomicReference<Boolean?>(false)
            // The remote v3 folder is created if it is missing. Every name that passes the strict
            // filter is listed, whether or not it was already applied.
            val v3Folder = syncFolder.folderForPath(SYNC_FILE_TXN_PATH_PREFIX)
            v3Folder.createParents()
            for (filenameIn in v3Folder.listFiles("")) {
                if (!strictTxnFileFilter.accepts(filenameIn)) {
                    continue
                }
                val info = TxnFileInfo(filenameIn)
                txnFiles.add(info)
                currentSyncStats.scannedTxnFiles.add(info)
            }

            // A trunk counts as new only when its name starts with trunk- and is not yet in
            // processedTxnFiles.
            val newTrunkFiles = ArrayList<TxnFileInfo>()
            for (txnFile in txnFiles) {
                if (txnFile.isTrunkFile && !processedTxnFiles.containsKey(txnFile.filename)) {
                    newTrunkFiles.add(txnFile)
                }
            }

            if (newTrunkFiles.size > 0) {
                // Get a full list of known trunk file names, in ascending
                // order, to find the most recent one.
                val allKnownTrunkFiles = ArrayList<String>()
                for (txnFileInfo in newTrunkFiles) {
                    allKnownTrunkFiles.add(txnFileInfo.filename)
                }
                for (processedFilename in processedTxnFiles.keyArray) {
                    if (processedFilename.startsWith("trunk-")) {
                        allKnownTrunkFiles.add(processedFilename)
                    }
                }
                allKnownTrunkFiles.sort()
                val mostRecentTrunkFileName = allKnownTrunkFiles[allKnownTrunkFiles.size - 1]

                ALL.log(SyncerPullIncomingTxnsNewTrunkLogClosure(mostRecentTrunkFileName, newTrunkFiles))

                // Walk backwards, removing and marking processed any new
                // trunk files that are not the latest one.
                for (i in newTrunkFiles.indices.reversed()) {
                    val txnFileInfo = newTrunkFiles[i]
                    if (txnFileInfo.filename != mostRecentTrunkFileName) {
                        ALL.log(SyncerPullIncomingTxnsObsoleteTrunkLogClosure(txnFileInfo,
                            mostRecentTrunkFileName))
                        processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis())

                        txnFiles.remove(txnFileInfo)
                        newTrunkFiles.removeAt(i)
                    }
                }

            }

            // The total counts every listed file, including those already processed. The processed
            // count grows only for files that are downloaded now, so it can finish below the
            // total.
            progressCounter = ProgressCounter(txnFiles.size)

            // Only a node that is not primary resets on a new trunk. The trunk is moved to the
            // front, every other file is forgotten in processedTxnFiles so it is applied again on
            // top, and the document is emptied. A primary node applies a new trunk like any other
            // file.
            val resetDataFromNewTrunk = !isPrimaryNode() && newTrunkFiles.size > 0
            if (resetDataFromNewTrunk) {
                // Apply the new trunk file first and reapply all other txn
                // files on top of it.
                needsCleanup.set(true)
                val trunkFile = newTrunkFiles[0]
                txnFiles.remove(trunkFile)
                txnFiles.add(0, trunkFile)

                for (txnFileInfo in txnFiles) {
                    if (!txnFileInfo.isTrunkFile) {
                        processedTxnFiles.remove(txnFileInfo.filename)
                    }
                }

                syncedDocument.resetLocalData()
            }

            val startTime = System.currentTimeMillis()
            val filesProcessed = AtomicReference<Int?>(0)
            var filesChecked = 0
            val jobs = ArrayList<Job>()
            // Files already in the table are skipped. Every other file becomes a child job of this
            // runBlocking scope, and processingFilenames keeps the description of the last file
            // launched for the error log.
            for (txnFileInfo in txnFiles) {
                filesChecked++
                if (processedTxnFiles.containsKey(txnFileInfo.filename)) {
                    continue
                }

                processingFilenames = txnFileInfo.toString()
                jobs.add(launch(block = SyncerPullIncomingTxnsApplyFileJobClosure(txnFileInfo, syncFolder,
                    needsCleanup, filesProcessed)))

            }

            // Wait for all downloads to finish.
            jobs.joinAll()

            // The count is logged only when at least one file was applied.
            if ((filesProcessed.get() ?: 0) > 0) {
                DLOG.log(SyncerPullIncomingTxnsAppliedCountLogClosure(filesProcessed, txnFiles,
                    startTime))
            }

            progressCounter = null

            // OK is reported only when the pull succeeds. The result is true after a trunk reset
            // or when the jobs set needsCleanup.
            status = SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0)
            // This is the value of the try block and becomes the result of runBlocking. A failed
            // pull is passed on, so the run is reported as failed.
            needsCleanup.get() == true
        } catch (e: Exception) {
            // The exception is thrown on; MainSyncTask catches it and reports a failed sync to the
            // document.
            ALL.log("error retrieving txn files: " + e + " while processing "
                + processingFilenames, e)
            throw e
        } finally {
            try {
                // Runs on every exit after the folder check, success or failure. A failure here is
                // logged so it cannot hide the pull's own result.
                syncedDocument.didApplyUpdates()
            } catch (t: Throwable) {
                ALL.log("error doing post-update processing: $t", t)
            }
        }

    }

    /**
     * Ties a bare remote name to its two paths, INCOMING_PATH/name locally and v3/name remotely.
     * As an inner class it uses the Syncer's storage, processed table and progress counter.
     * wasTransferred and exception feed the round's stats.
     */
    inner class TxnFileInfo(val filename: String) {
        val localPath: String
        val remotePath: String
        var wasTransferred = false
            internal set
        var exception: Exception? = null
            internal set

        val isTrunkFile: Boolean
            get() = filename.startsWith("trunk-")

        init {
            this.localPath = INCOMING_PATH + "/" + this.filename
            this.remotePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + this.filename
        }

        override fun toString(): String {
            return "$remotePath -> $localPath"
        }

        /**
         * The remote file is first copied to the local incoming folder and then applied from that
         * copy. Corruption during the copy marks the name processed, counts progress and returns
         * false. Any other copy error returns false without recording the name, so the next pull
         * retries it. An apply error is stored, the name stays unrecorded, and the method still
         * returns true.
         */
        fun downloadAndApply(remoteFolder: SyncFolder): Boolean {
            DLOG.log(SyncerTxnFileInfoDownloadAndApplyClosure(this))

            /*
			 * Copy the remote file to a local version, and then update our
			 * in-memory data
			 */
            try {
                remoteFolder.readFile(remotePath).use { input ->
                    storage.writeFile(localPath, input)
                }
            } catch (e: BadPaddingException) {
                exception = e
                // a corrupted txn file is skipped
                processedTxnFiles.put(filename, System.currentTimeMillis())
                ALL.log("warning: incoming txn file '" + filename +
                    "' may have been corrupted. Skipping the remainder, " +
                    "but it may be best to delete it.", e)

                progressCounter?.updateProgress(SyncStatus.StatusCode.PULLING_CHANGES,
                    1)
                wasTransferred = true
                return false
            } catch (e: Exception) {
                exception = e
                ALL.log("warning: error retrieving txn file '" + filename + "'",
                    e)
                return false
            }


            // With the DATA logger on, the downloaded file is written to standard error before it
            // is applied.
            if (DATA.isEnabled) {
                DATA.log(SyncerTxnFileInfoDownloadAndApplyPullingLogClosure(this))
                IOUtils.copyStream(storage.openFileForReading(localPath).inputStream(), System.err)
                DATA.log(SyncerTxnFileInfoDownloadAndApplyFinishedLogClosure(this))
            }

            try {
                applyTxnsFromStream(localPath, false)
                processedTxnFiles.put(filename, System.currentTimeMillis())

                progressCounter?.updateProgress(SyncStatus.StatusCode.PULLING_CHANGES, 1)
            } catch (e: Exception) {
                exception = e
            }

            currentSyncStats.scannedTxnFiles.add(this)

            return true
        }
    }

    /**
     * Returns the open outgoing txn log, creating a new temporary one if none
     * is open.
     */
    @Throws(Exception::class)
    private fun getOutgoingTxnFile(): BufferedSink {
        // An open log is reused until syncTxnLogToStorage closes it. A new one is named after the
        // GMT time with a counter suffix: stamp.txn-tmp first, then stamp-1.txn-tmp, stamp-2 and
        // so on, until the name is free.
        pushLock.lock()
        try {
            if (outgoingTxnFile != null)
                return outgoingTxnFile!!

            var newFilePath: String
            var counter = 0

            val dateTimeStr = logFileDateFormat.format(Date())

            while (true) {
                val counterStr = if (counter > 0) "-$counter" else ""

                newFilePath = OUTGOING_PATH + "/" + dateTimeStr + counterStr +
                    "." + TEMPORARY_TXN_FILE_EXTENSION
                counter++

                if (!storage.exists(newFilePath))
                    break
            }

            val it = storage.openFileForWriting(newFilePath)
            outgoingTxnFile = it
            outgoingTxnFilePath = newFilePath
            return it
        } finally {
            pushLock.unlock()
        }
    }

    /**
     * Applies every transaction read from the given local file.
     *
     * @return true if applying any of the transactions returned true.
     */
    @Throws(Exception::class)
    fun applyTxnsFromStream(filename: String,
            allNewTxns: Boolean): Boolean {
        // Calls willApplyUpdates first; callers such as pullIncomingTxns are the ones that call
        // didApplyUpdates. Records are read until readSet returns false. A record that fails to
        // apply is logged and skipped, while a read error ends the file and is thrown to the
        // caller, which checks it for bad padding. With DLOG on, each record is tagged with its
        // source file name.
        DATA.log(">>>reading txns from $filename")

        val startTime = System.currentTimeMillis()
        var hasDeletion = false
        var txn = SyncRecord()

        syncedDocument.willApplyUpdates()

        val txns = AtomicReference<Int?>(0)
        try {
            storage.openFileForReading(filename).use { input ->
                while (txn.readSet(input)) {

                    if (DLOG.isEnabled) {
                        txn.put(SYNCER_ORIG_FILE_KEY, filename)
                    }

                    try {
                        if (applyTxn(txn, allNewTxns, startTime)) {
                            hasDeletion = true
                        }
                    } catch (e: Exception) {
                        ALL.log("warning: encountered error applying transaction: $txn", e)
                    }

                    txns.set((txns.get() ?: 0) + 1)
                    // A new record is made for each read, so the record just handed to the
                    // document is not overwritten by the next read.
                    txn = SyncRecord()
                }
            }
        } finally {
            DATA.log(SyncerApplyTxnsFromStreamReadTimeLogClosure(txns, startTime))
        }

        // Despite its name, this is true when any applyTxn call returned true: for an obsolete
        // record, a deletion or an update.
        return hasDeletion
    }

    /**
     * Closes the open outgoing txn log and renames it from its temporary
     * extension to the final one.
     *
     * @return true if a log was open.
     */
    @Throws(IOException::class)
    fun syncTxnLogToStorage(): Boolean {
        // Closes the sink and then renames it: for example, tiksync/out/stamp.txn-tmp becomes
        // tiksync/out/stamp.txn. pushOutgoingTxns only collects names ending in .txn, so a log is
        // uploaded only after it has passed through here. Returns false when no log was open.
        pushLock.lock()
        try {
            if (outgoingTxnFile == null || outgoingTxnFilePath == null) return false

            outgoingTxnFile!!.close()
            if (outgoingTxnFilePath != null &&
                outgoingTxnFilePath!!.endsWith(TEMPORARY_TXN_FILE_EXTENSION)) {
                val finalTxnFilePath =
                    outgoingTxnFilePath!!.substring(0,
                        outgoingTxnFilePath!!.length -
                            TEMPORARY_TXN_FILE_EXTENSION.length) +
                        TXN_FILE_EXTENSION
                if (finalTxnFilePath != outgoingTxnFilePath) {
                    storage.moveFile(outgoingTxnFilePath!!, finalTxnFilePath)
                }
            }

            outgoingTxnFile = null
            outgoingTxnFilePath = null
        } finally {
            pushLock.unlock()
        }

        return true
    }

    /**
     * Uploads the public sync info and an encrypted key test file, then
     * writes the local marker file.
     */
    @Throws(Exception::class)
    private fun pushUpdatedInfo() {
        // Does nothing without a folder. The public info is written unencrypted. The key test
        // record gets a random label cut to 12 characters and a fixed key and value, and goes
        // through writeFile. The local marker written last stops the next round from pushing again
        // unless a remote file is missing.
        val syncFolder = this.syncFolder ?: return

        syncFolder.writeUnencryptedFile(SYNC_INFO_FILE,
            syncedDocument.publicSyncInfo.buffer)

        val encryptionTestInfo = SyncRecord()
        encryptionTestInfo.label = StringUtils.shortenStringIfLongerThan(UUID.randomUUID().toString(), 12, "")
        encryptionTestInfo.put(SYNC_KEY_TEST_KEY, SYNC_KEY_TEST_VALUE)
        syncFolder.writeFile(SYNC_KEY_TEST_FILE,
            encryptionTestInfo.buffer)

        storage.writeToFileAtomically(ByteArray(0),
            DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
    }

    /**
     * Copies attachment files that exist on only one side between the local
     * storage and the remote sync folder.  Remote files are only downloaded
     * if the document asks for all attachments.
     */
    private fun syncAttachments(remoteStorage: SyncFolder,
            localStorage: SyncStorage) {
        // Attachments are matched by relative path only. A file that changed but kept its path is
        // not copied in either direction. Each scan that fails is logged and ends the round
        // without any copying.
        val localAttachments = ArrayList<String>()
        val remoteAttachments = ArrayList<String>()

        if (!keepSyncing) {
            return
        }

        try {
            if (localStorage.exists(ATTACHMENTS_FOLDER)) {
                walkStorage(localStorage as SyncFolder, ATTACHMENTS_FOLDER, "",
                    true, false, localAttachments)
            }
        } catch (e: Exception) {
            ALL.log("Syncing: error scanning local attachments: $e")
            DLOG.log(e)
            return
        }

        if (!keepSyncing) {
            return
        }

        try {
            if (remoteStorage.exists(SYNC_FILE_TXN_PATH_PREFIX + "/" +
                    ATTACHMENTS_FOLDER)) {
                walkStorage(remoteStorage,
                    SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER, "",
                    true, false, remoteAttachments)
            }
        } catch (e: Exception) {
            ALL.log("Syncing: error scanning remote attachments: $e")
            DLOG.log(e)
            return
        }

        if (syncedDocument.shouldDownloadAllAttachments) {
            for (remotePath in remoteAttachments) {
                if (localAttachments.contains(remotePath)) {
                    continue
                }
                if (!keepSyncing) {
                    break
                }

                // The check is case-insensitive because the path is lower-cased first, so names
                // ending in .DS_Store are never downloaded.
                val s = remotePath.lowercase(Locale.ROOT)
                if (s.endsWith(".ds_store")) {
                    continue
                }
                try {
                    remoteStorage.readFile(SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER + "/" + remotePath).use { input ->
                        localStorage.writeFile(ATTACHMENTS_FOLDER + "/" + remotePath, input)
                    }
                } catch (e: Exception) {
                    ALL.log("Warning: error trying to retrieve attachment file: $ATTACHMENTS_FOLDER/$remotePath: $e")
                }

            }
        }

        // Local-only files are always uploaded, whatever shouldDownloadAllAttachments says. A
        // failure is logged per file, and the next round tries again.
        for (localPath in localAttachments) {
            if (remoteAttachments.contains(localPath)) {
                continue
            }
            if (!keepSyncing) {
                break
            }

            try {
                localStorage.readFile(StringUtils.concatenatePaths(
                    ATTACHMENTS_FOLDER, localPath)).use { input ->
                    remoteStorage.writeFile(
                        StringUtils.concatenatePaths(StringUtils.concatenatePaths(
                            SYNC_FILE_TXN_PATH_PREFIX, ATTACHMENTS_FOLDER), localPath),
                        input)
                }
            } catch (e: Exception) {
                ALL.log("Warning: error trying to push attachment file: $ATTACHMENTS_FOLDER/$localPath: $e")
            }

        }
    }

    /**
     * Walks the storage to find paths within it.
     *
     * @param storage     The storage to walk
     * @param basePath    The root path prefix to walk (optional)
     * @param subfolder   The subfolder to walk, relative to the prefix (optional)
     * @param includeFiles Controls if files should be included in allPaths
     * @param includeFolders Controls if folders should be included in allPaths
     * @param allPaths    Output list, where list entries will go
     */
    private fun walkStorage(storage: SyncFolder, basePath: String,
            subfolder: String, includeFiles: Boolean, includeFolders: Boolean,
            allPaths: MutableList<String>) {
        // Paths are recorded relative to basePath as subfolder/file. At the top level, where
        // subfolder is empty, they start with a slash, for example /a.png. Local and remote are
        // walked the same way, so their lists can be compared directly.
        if (!keepSyncing) {
            return
        }

        var basePath = basePath

        // The slash is added only when both parts are non-empty and the base does not already end
        // in one. For example, attach plus x gives attach/x, while attach plus an empty subfolder
        // gives attach.
        if (basePath.length > 0 && !basePath.endsWith("/") &&
            subfolder.length > 0) {
            basePath += "/"
        }
        val folderToWalk = basePath + subfolder

        /*
		  Include all the files in the subfolder to be synced.
		 */
        if (includeFiles) {
            try {
                if (storage.exists(folderToWalk)) {
                    for (file in storage.listFiles(folderToWalk)) {
                        allPaths.add(subfolder + "/" + file)
                    }
                }
            } catch (e: Exception) {
                ALL.log("Error when scanning for attachment files under " +
                    "folder '" + folderToWalk + "': " + e)
            }

        }

        if (!keepSyncing) {
            return
        }

        /*
		  Include all the sub-folders to be synced.
		 */
        try {
            // Walks depth-first and stops as soon as keepSyncing turns false. An error while
            // listing subfolders is logged, and the paths gathered so far stay in allPaths.
            for (dir in storage.listSubfolders(basePath + subfolder)) {
                val dirpath = subfolder + (if (subfolder.length > 0) "/" else "") + dir
                if (includeFolders) {
                    allPaths.add(dirpath)
                }
                walkStorage(storage, basePath, dirpath, includeFiles,
                    includeFolders, allPaths)
                if (!keepSyncing) {
                    return
                }
            }
        } catch (e: Exception) {
            ALL.log("Error when scanning for attachment subfolders: $e")
        }

    }

    /**
     * Collects the finished outgoing txn files into one upload buffer,
     * uploads it to the sync folder and then moves it into the incoming
     * folder.
     */
    @Throws(Exception::class)
    private fun pushOutgoingTxns() {
        // The whole push holds pushLock, so addTxns blocks until the upload ends. The upload gets
        // a fresh random .mdtxn name, and fileInfo gives it both the remote v3 path and the local
        // incoming path.
        pushLock.lock()
        try {
            val syncFolder = syncFolder ?: return

            val uniqueFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) +
                "." + OUTGOING_TXN_FILE_EXTENSION
            val fileInfo = TxnFileInfo(uniqueFileName)

            var hasOutgoingBuffer = false

            val totalBytesToUpload = AtomicReference<Long?>(0L)

            val filesToUpload = ArrayList<String>()
            // The open log is finalized first so that the latest local changes are part of this
            // upload.
            syncTxnLogToStorage()

            for (outFilePath in storage.listFiles(OUTGOING_PATH)) {
                if (outFilePath.endsWith(".txn")) {
                    filesToUpload.add(OUTGOING_PATH + "/" + outFilePath)
                }
            }

            status = SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES,
                null, 0, 0)

            // The buffer is rebuilt from scratch. A newline follows each file's contents, so
            // records from neighbouring files do not run together. A corrupted file contributes
            // what was read before the error, and any other error aborts the push.
            if (filesToUpload.size > 0) {
                hasOutgoingBuffer = true

                storage.delete(UPLOAD_BUFFER_FILE_NAME)

                storage.openFileForWriting(
                    UPLOAD_BUFFER_FILE_NAME).use { out ->
                    for (txnFileName in filesToUpload) {
                        ALL.log { debugPrefix + "adding local txn file to upload buffer: " + txnFileName }

                        var inStream: BufferedSource? = null
                        try {
                            inStream = storage.openFileForReading(txnFileName)
                            val bytesWritten = out.writeAll(inStream)
                            totalBytesToUpload.set((totalBytesToUpload.get() ?: 0L) + bytesWritten)
                            out.flush()

                            ALL.log {
                                debugPrefix + "...added " + txnFileName + " (" +
                                        bytesWritten + " bytes)"
                            }
                        } catch (t: Throwable) {
                            if (isBadPaddingError(t)) {
                                ALL.log("warning: txn file '" + txnFileName + "' may have been " +
                                        "corrupted. Skipping the remainder, but it may be best to delete it.", t)
                                // end the partial content with a newline
                                out.write("\n".encodeUtf8())
                                continue
                            }
                            throw t
                        } finally {
                            out.writeByte('\n'.code)
                            out.flush()

                            inStream?.close()
                        }
                    }
                }
                if (DATA.isEnabled) {
                    DATA.log("pushing transactions: >>>>>")
                    IOUtils.copyStream(storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).inputStream(), System.err)
                    DATA.log("<<<< pushing transactions")
                }

            }

            // With no finished logs, nothing is uploaded and the method returns.
            if (!hasOutgoingBuffer) {
                return
            }

            DLOG.log(SyncerPushOutgoingTxnsBufferSizeLogClosure(totalBytesToUpload))

            try {
                ALL.log {
                    debugPrefix + "uploading buffer file to " + fileInfo.remotePath +
                            " (size: " + totalBytesToUpload.get() + " bytes)"
                }

                // The file is listed in the stats before the upload, so a failed upload shows up
                // there through fileInfo.exception.
                currentSyncStats.uploadedTxnFiles.add(fileInfo)
                status = SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 1)

                storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).use { input ->
                    syncFolder.writeFile(fileInfo.remotePath, input)
                }


                // The uploaded buffer becomes an incoming file, and its name is marked processed,
                // so the next pull does not download and apply this node's own upload again.
                try {
                    storage.moveFile(UPLOAD_BUFFER_FILE_NAME, fileInfo.localPath)
                    processedTxnFiles.put(fileInfo.filename, System.currentTimeMillis())
                } catch (cleanupException: Exception) {
                    ALL.log("Error moving upload buffer into inbox after upload of "
                        + totalBytesToUpload.get() + " bytes", cleanupException)
                }

                // Reached only after a successful upload. If the upload throws, the .txn files
                // stay and the next round sends them again under a new name.
                for (txnFileToDelete in filesToUpload) {
                    try {
                        storage.delete(txnFileToDelete)
                    } catch (deleteException: Exception) {
                        ALL.log("Error removing uploaded txn file: " +
                            txnFileToDelete, deleteException)
                    }

                }

                status = SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 1,
                    1)
            } catch (e: Exception) {
                ALL.log("Error uploading outgoing transactions", e)

                fileInfo.exception = e
            }

        } finally {
            pushLock.unlock()
        }

    }

    @Synchronized
    fun goneAway() {
        // Unlike stopSyncing, this only clears the flag and wakes the tasks. It neither finalizes
        // the log nor waits for the threads.
        if (!keepSyncing)
            return

        keepSyncing = false

        for (syncTask in syncTasks) {
            syncTask.interruptSyncThread()
        }
    }

    @Throws(Exception::class)
    fun addTxn(txn: SyncRecord) {
        addTxns(listOf(txn))
    }

    @Throws(Exception::class)
    fun addTxns(txns: List<SyncRecord>) {
        // now is taken once and passed to applyTxn as the default timestamp for every record in
        // the batch. In fake-file mode records are applied directly, with no log entry and no
        // timestamp rewrite.
        val now = System.currentTimeMillis()

        if (isFakeFile) {
            for (txn in txns) {
                applyTxn(txn, false, now)
            }
            return
        }

        pushLock.lock()
        try {
            val out = getOutgoingTxnFile()

            for (txn in txns) {
                /*
		         * Make sure every single transaction gets its own timestamp:
		         */

                val lastModTime = txn.getLong("ts", 0L)

                // Each record gets the current time, unless its own ts is already later, in which
                // case it gets ts plus 1. For example, ts 1000 with the clock at 900 becomes 1001,
                // and ts 500 with the clock at 900 becomes 900.
                var txnTimestamp = System.currentTimeMillis()
                if (lastModTime > txnTimestamp) {
                    txnTimestamp = lastModTime + 1
                }

                txn.put("ts", txnTimestamp)
                // Each record is written and flushed to the log before it changes the document, so
                // the log never lags behind memory.
                txn.writeSet(out)
                out.flush()
                applyTxn(txn, false, now)
            }

            pushCondition.signalAll()
        } finally {
            pushLock.unlock()
        }
    }

    /**
     * Applies one transaction to the document while holding docLock.
     *
     * @return true if the transaction was obsolete, deleted an item or
     * updated an existing item.
     */
    internal fun applyTxn(txnDict: SyncRecord, allNewTxn: Boolean, defaultTimestamp: Long): Boolean {
        // The whole change runs under docLock. A record without a string id is ignored and returns
        // false.
        docLock.lock()
        try {
            val itemID = txnDict["id"] as? String ?: return false
            val isSpecial = loggableIDs.contains(itemID)

            // If we know, while we're loading the trunk file,
            // that the file contains all new txns, then no sense hitting it for previous values.
            var item = if (allNewTxn) null else syncedDocument.itemForID(itemID)
            if (isSpecial) {
                ALL.log("handling special txn: " + txnDict.toMultilineHumanReadableString())
                ALL.log("existing value: $item")
            }

            if (!allNewTxn && item == null) {
                // Falls back to the record's netsync.guid when no item has the id.
                item = syncedDocument.itemForID(txnDict["netsync.guid"] as? String)
            }

            val txnType = txnDict.label

            val deletedTime = deletedItems[itemID]
            // The time to beat is the later of the item's own timestamp and its recorded deletion.
            // For example, an item stamped 100 that was deleted at 150 rejects any record stamped
            // before 150.
            var existingTimestamp = Math.max(item?.syncTimestamp ?: 0L, deletedTime ?: 0L)

            var newTimestamp = txnDict.getLong("ts", defaultTimestamp)
            val now = System.currentTimeMillis()

            // An existing timestamp that lies in the future is replaced by the default, so a wrong
            // clock elsewhere cannot block every later change.
            if (existingTimestamp > now) {
                existingTimestamp = defaultTimestamp
            }

            // A future timestamp is always compared as the default. Only when it is more than a
            // day ahead is the record's ts rewritten too. For example, a record two hours ahead
            // keeps its ts, while one 25 hours ahead gets the default written into it.
            if (newTimestamp > now) {
                // timestamps more than a day in the future are replaced in
                // the transaction itself
                val futureThresholdDate = now + 24 * 60 * 60 * 1000
                if (newTimestamp > futureThresholdDate) {
                    ALL.log("warning: item timestamp (" + Date(newTimestamp) +
                        ") is in the future (now=" + Date(now) +
                        ") sync file date=" + Date(defaultTimestamp))
                    txnDict.put("ts", defaultTimestamp)
                }
                newTimestamp = defaultTimestamp
            }

            // Only strictly older records are rejected; an equal timestamp is applied. Being
            // obsolete still returns true.
            if (newTimestamp < existingTimestamp) {
                OBSOLETE.log { debugPrefix + "NOT updating (obsoleted): $txnType (id=$itemID) from ${Date(newTimestamp)} because it's older than ${Date(existingTimestamp)}" }
                return true
            }

            if (isSpecial) {
                ALL.log("SPECIAL: applying " + txnType + " with date: " + Date(newTimestamp) + " (previous update: " + Date(existingTimestamp) + ")")
            }

            // The label matches del in any case, or starts with del. in the given case.
            if (txnType.equals(TXN_TYPE_DEL,
                    ignoreCase = true) || txnType.startsWith(
                        TXN_TYPE_DEL_PREFIX)) {

                if (DLOG.isEnabled && syncedDocument.isFinishedInitialLoad) {
                    DLOG.log(SyncerApplyTxnRemovingLogClosure(itemID))
                }

                // The handler runs first, then the deletion time is stored for later timestamp
                // checks, and finally the item is dropped from the map.
                syncedDocument.handleItemRemoved(itemID)
                deletedItems[itemID] = newTimestamp
                syncedDocument.allSyncableItems.remove(itemID)

                return true
            }

            if (item != null) {
                syncedDocument.handleItemUpdated(item, txnDict)
                syncedDocument.allSyncableItems[itemID] = item // it may have changed PKs
                return true
            }

            // A new item is stored under the record's id, but the method still returns false. When
            // handleNewItem returns null, nothing is stored.
            item = syncedDocument.handleNewItem(txnDict)
            if (item != null) {
                syncedDocument.allSyncableItems[itemID] = item
            }

        } finally {
            docLock.unlock()
        }

        return false
    }


    /**
     * Each round checks the stop flag, waits while no folder is set or while paused, runs
     * performSyncTask, and then sleeps up to 30 seconds or until interruptSyncThread signals it.
     * interruptSyncThread signals a condition; it does not interrupt the thread.
     */
    abstract inner class SyncTask(name: String) : Thread(name) {

        protected val syncThreadLock = ReentrantLock()
        protected val syncThreadCondition = syncThreadLock.newCondition()

        var isSyncing = false

        override fun run() {
            while (true) {
                if (!keepSyncing) {
                    break
                }

                val syncFolder = syncFolder
                if (syncFolder == null) {
                    // Waiting on pauseCondition lets resumeThread end this wait early as well.
                    status = SyncStatus(SyncStatus.StatusCode.NOT_CONFIGURED, null, 0, 0)

                    pauseLock.lock()
                    try {
                        pauseCondition.await(30, TimeUnit.SECONDS)
                    } finally {
                        pauseLock.unlock()
                    }
                    continue
                }

                pauseLock.lock()
                try {
                    // Waiting in a loop re-checks the flag after each timeout or wakeup and sets
                    // PAUSED again every 30 seconds.
                    while (isPausing) {
                        status = SyncStatus(SyncStatus.StatusCode.PAUSED, null, 0, 0)
                        try {
                            pauseCondition.await(30, TimeUnit.SECONDS)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                } finally {
                    pauseLock.unlock()
                }

                if (!keepSyncing) {
                    return
                }

                try {

                    isSyncing = true
                    performSyncTask(syncFolder)
                } finally {
                    isSyncing = false
                }

                if (!keepSyncing) {
                    return
                }

                try {
                    syncThreadLock.lock()
                    try {
                        // An InterruptedException only ends the wait early; the loop then checks
                        // keepSyncing and starts the next round.
                        syncThreadCondition.await(30, TimeUnit.SECONDS)
                    } finally {
                        syncThreadLock.unlock()
                    }
                } catch (e: InterruptedException) {
                    if (!keepSyncing) {
                        DLOG.log(SyncerSyncTaskRunInterruptedLogClosure(this@Syncer), e)
                    }
                }
            }
        }

        abstract fun performSyncTask(syncFolder: SyncFolder)

        open fun performLastTask() {
            // noop
        }

        /**
         * Runs on the caller's thread: the last task first, then a wakeup, then a join of at most
         * 120000 ms. It returns after that time even when the thread is still alive.
         */
        fun waitForCompletion() {
            performLastTask()

            interruptSyncThread()
            try {
                this@SyncTask.join(60 * 2 * 1000L)
            } catch (e: Exception) {
                ALL.log("Error waiting for sync task " + this.name + " to finish.  Will interrupt it", e)
                interruptSyncThread()
            }

        }

        fun interruptSyncThread() {
            DLOG.log(SyncerSyncTaskInterruptSyncThreadClosure(this@Syncer, this))
            syncThreadLock.lock()
            try {
                syncThreadCondition.signalAll()
            } finally {
                syncThreadLock.unlock()
            }
        }
    }

    interface FilenameFilter {
        fun accepts(filename: String?): Boolean
    }

    private inner class MainSyncTask : SyncTask("TIKSync async thread") {

        /**
         * A round goes through these steps in order: decide on pushing sync info; decide on remote
         * and local resets; force pull or force push; push; pull; save a trunk if needed; trim
         * history; push info; report. The inner returns taken when keepSyncing turns false skip
         * the post-sync step, but both finally blocks still run.
         */
        override fun performSyncTask(syncFolder: SyncFolder) {
            currentSyncStats = SyncStatsMain()
            currentSyncStats.state = SyncStatsState.running

            try {

                status = SyncStatus(SyncStatus.StatusCode.SYNCING, null, 0, 0)
                var shouldPushInfo = false
                try {
                    // Info is pushed when the local marker is missing. When the marker exists, the
                    // check below still pushes it if either remote file is gone.
                    shouldPushInfo = !storage.exists(DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
                } catch (e: Exception) {
                    ALL.log("warning: unable to check for existence of " +
                        DELETE_TO_PUSH_NEW_SYNC_INFO_FILE + " in local" +
                        " storage; not a good sign", e)
                }

                if (!shouldPushInfo) {
                    try {
                        // push the info if either of these files is missing
                        shouldPushInfo = !syncFolder.exists(SYNC_KEY_TEST_FILE) ||
                            !syncFolder.exists(SYNC_INFO_FILE)
                    } catch (e: Exception) {
                        ALL.log("info: unable to check for existence of " +
                            SYNC_INFO_FILE + " or possibly " +
                            SYNC_KEY_TEST_FILE + " in remote storage. Message: " + e, e)
                        DLOG.log(e)
                    }

                }

                val storage = syncedDocument.localStorage

                var trunkDataReset = false
                try {
                    syncedDocument.syncingBegan()

                    if (!syncFolder.exists("")) {
                        syncFolder.createParents()
                    }

                    var needToResetRemote = false
                    val needsForcePush = needsForcePush
                    if (needsForcePush) {
                        ALL.log("Need to reset the remote sync folder, because the local file " + FORCE_PUSH_RESYNC_FILE + " exists.")
                        needToResetRemote = true
                    }

                    var needToResetLocal = false
                    val needsForcePull = needsForcePull
                    if (needsForcePull) {
                        ALL.log("Need to reset the local data folder from remote data, because the local file " + FORCE_PULL_RESYNC_FILE + " exists.")
                        needToResetLocal = true
                    }

                    var haveLocalChanges = false

                    // Only a primary node resets the remote folder on its own: when v3 is missing,
                    // or when it has no name that passes the strict filter and starts with trunk-.
                    if (isPrimaryNode() && !needToResetRemote) {
                        try {
                            needToResetRemote = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)
                            if (needToResetRemote) {
                                ALL.log("Need to resync, because the remote path " + SYNC_FILE_TXN_PATH_PREFIX + " doesn't exist")
                            }
                        } catch (e: Exception) {
                            ALL.log("Unable to check existence of " + SYNC_FILE_TXN_PATH_PREFIX + " sync folder: " + e + "; perhaps we're offline?")
                        }

                        if (!needToResetRemote) {
                            status = SyncStatus(SyncStatus.StatusCode.CHECKING_SYNC_STATE, null, 0, 0)
                            // The remote txn folder must contain at least one
                            // trunk file, otherwise it gets reset.
                            val incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)
                            var haveTrunkFile = false
                            for (filename in incomingTxnFiles) {
                                if (!strictTxnFileFilter.accepts(filename)) {
                                    continue
                                }
                                val txnFileInfo = TxnFileInfo(filename)
                                if (txnFileInfo.isTrunkFile) {
                                    haveTrunkFile = true
                                    break
                                }
                            }
                            if (!haveTrunkFile) {
                                needToResetRemote = true
                                ALL.log("Need to resync, because there was no trunk file in the remote folder")
                            }
                        }
                    }

                    if (!keepSyncing) {
                        return
                    }

                    /*
					 * If asked to perform a full data replacement, then
					 * perform our data download first, and then push / upload
					 * out any new batches of changes.
					 */
                    if (needToResetLocal) {
                        // The forced pull finalizes the open log, then deletes the trunk and both
                        // txn folders and empties the document and the processed table. The pull
                        // later in this round then rebuilds everything from the remote files, and
                        // this round skips the push.
                        currentSyncStats.neededForcePull = true

                        status = SyncStatus(SyncStatus.StatusCode.RESETTING_LOCAL_FOLDER, null, 0, 0)

                        // first, sync up any changes that we may be about
                        // to delete
                        syncTxnLogToStorage()
                        if (storage.exists(TRUNK_FILE_NAME)) {
                            storage.delete(TRUNK_FILE_NAME)
                        }
                        if (storage.exists(INCOMING_PATH)) {
                            storage.delete(INCOMING_PATH)
                        }
                        if (storage.exists(OUTGOING_PATH)) {
                            storage.delete(OUTGOING_PATH)
                        }

                        syncedDocument.resetLocalData()
                        processedTxnFiles.clear()

                        syncedDocument.notifyDataReplaced()

                        // A pending local reset wins over a remote reset in the same round.
                        needToResetRemote = false
                    } else if (needToResetRemote) {
                        // The remote reset saves a fresh trunk, lists the old remote files before
                        // uploading, uploads the trunk as trunk-<minute stamp>.mdtxn and marks it
                        // processed, so this node's own pull skips it.
                        currentSyncStats.neededForcePush = true
                        shouldPushInfo = true

                        status = SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, 0, 0)

                        saveNewTrunkFile(true)

                        val oldSyncLogs = if (syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)) syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX) else ArrayList<String>()

                        // Upload the new local trunk file, then delete the
                        // old txn files from the remote folder.
                        val txnFileName = "trunk-" + trunkFileSuffixDateFormat.format(Date()) + ".mdtxn"
                        val remoteTrunkFilePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName
                        ALL.log("uploading new trunk file " + remoteTrunkFilePath + " to syncFolder")

                        val input = storage.openFileForReading(TRUNK_FILE_NAME)
                        processedTxnFiles.put(txnFileName, System.currentTimeMillis())
                        haveLocalChanges = true
                        // Counts the old files plus the new trunk. For example, three old files
                        // give a total of 4: one is counted after the upload and one more for each
                        // old file.
                        val filesToReset = oldSyncLogs.size + 1
                        var filesReset = 0
                        try {
                            status = SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, filesReset, filesToReset)
                            syncFolder.writeFile(remoteTrunkFilePath, input)
                        } finally {
                            input.close()
                            filesReset++
                        }

                        for (oldFile in oldSyncLogs) {
                            status = SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, "Deleting obsolete sync file " + SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile, filesReset, filesToReset)
                            // Only names that pass the strict filter are deleted; everything else
                            // in the listing still counts toward progress.
                            if (strictTxnFileFilter.accepts(oldFile)) {
                                DLOG.log(SyncerMainSyncTaskPerformSyncTaskClosure(oldFile))
                                syncFolder.delete(SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile)
                            }
                            filesReset++
                        }

                        if (oldSyncLogs.size > 0) {
                            ALL.log("finished deleting " + oldSyncLogs.size +
                                " stale sync log files")
                        }

                        // The push flag is removed only after the reset has finished. An exception
                        // earlier leaves it in place for the next round.
                        storage.delete(FORCE_PUSH_RESYNC_FILE)
                    }

                    if (!keepSyncing) {
                        return
                    }

                    if (!needToResetLocal) {
                        pushOutgoingTxns()
                    }

                    if (!keepSyncing) {
                        return
                    }

                    // The pull result replaces the value set by the remote reset, and a trunk is
                    // saved only when the pull reports changes.
                    haveLocalChanges = pullIncomingTxns()

                    if (haveLocalChanges) {
                        saveNewTrunkFile(false)
                    }

                    // History is trimmed only when a callback exists and returns false. Without a
                    // callback, the files are kept.
                    if (syncCallback?.shouldKeepTxnFiles() == false) {
                        status = SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0)

                        this@Syncer.deleteLocalHistory()
                    }

                    if (shouldPushInfo) {
                        pushUpdatedInfo()
                    }

                    syncedDocument.syncingFinished(true, null)

                    // The pull flag is cleared only after the whole round has succeeded. An
                    // exception leaves it set, so the next round resets again.
                    if (needToResetLocal) {
                        setNeedsForcePull(false)
                    }

                    // The old v2 prefix is removed from the remote folder whenever it is still
                    // there.
                    if (syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {
                        syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX)
                    }

                } catch (e: Exception) {
                    ALL.log(debugPrefix + "Syncing error; full sync likely not performed: " + e)
                    DLOG.log(e)

                    // Any failure in the round ends up here, the document is told with the
                    // exception's message, and the thread goes on to its next round.
                    syncedDocument.syncingFinished(false, e.localizedMessage)
                } finally {
                    syncedDocument.notifyDataUpdated()
                }

                // Let the delegate do its own processing after the main sync.
                try {
                    // Runs after successful and failed rounds alike. An error is only logged, so
                    // the round still ends with STOPPED.
                    syncCallback?.performPostSyncProcessing(this@Syncer, storage, syncFolder)
                } catch (e: Throwable) {
                    ALL.log(debugPrefix + "Error syncing legacy mobile data: " + e)
                    DLOG.log(e)
                }

                status = SyncStatus(SyncStatus.StatusCode.STOPPED, null, 0, 0)

            } finally {
                // Always runs, so a round that failed or returned early still has its stats closed
                // and ends with the document marked as loaded.
                currentSyncStats.finished = System.currentTimeMillis()
                currentSyncStats.state = SyncStatsState.finished

                syncedDocument.isFinishedInitialLoad = true

                AppDebug.DEBUG.log(SyncerMainSyncTaskPerformSyncTaskFinishedLogClosure(this@Syncer))

                // keep the stats of the finished sync for debug viewing
                lastSyncStats = currentSyncStats
            }
        }

        /**
         * Called by waitForCompletion on the stopping thread, so changes queued since the last
         * round are uploaded before shutdown. Errors are only logged.
         */
        override fun performLastTask() {
            try {
                // push any outgoing changes
                pushOutgoingTxns()
            } catch (e: Exception) {
                ALL.log("Error pushing changes when stopping syncing: " + e, e)
            }

        }
    }

    /**
     * Each update adds to the running count and sets a complete new status with the count and the
     * total.
     */
    inner class ProgressCounter(val totalItems: Int) {
        var processedItems = 0

        fun updateProgress(statusCode: SyncStatus.StatusCode = SyncStatus.StatusCode.PULLING_CHANGES,
                newItemsProcessed: Int = 0) {
            processedItems += newItemsProcessed

            status = SyncStatus(statusCode, null, processedItems, totalItems)
        }
    }

    private inner class CompressionStats {
        internal var filesArchived: Long = 0
        internal var bytesArchived: Long = 0
        internal var bytesInArchives: Long = 0

        override fun toString(): String {
            // Saved bytes is the difference of the two totals. For example, 1000 bytes archived
            // into 400 bytes of archives reports 600 saved.
            return "$filesArchived files archived $bytesArchived -> $bytesInArchives bytes (" + (bytesArchived - bytesInArchives) + " saved)"
        }
    }

    /**
     * Every round rescans all attachments on both sides from scratch.
     */
    private inner class AttachmentsSyncTask : SyncTask("TIKSync async attachments thread") {

        override fun performSyncTask(syncFolder: SyncFolder) {
            syncAttachments(syncFolder, syncedDocument.localStorage)
        }
    }

    class SyncStatsAttachments {

        val started = System.currentTimeMillis()
        var finished: Long? = null
            private set
        var state = SyncStatsState.pending
            private set
    }

    enum class SyncStatsState {
        pending, running, finished
    }

    /**
     * One object per main round. started is the construction time, and finished stays null until
     * the round's finally block sets it.
     */
    class SyncStatsMain {
        var neededForcePush = false
        var neededForcePull = false

        val started = System.currentTimeMillis()
        var finished: Long? = null
            internal set
        var state = SyncStatsState.pending
            internal set

        val scannedTxnFiles: MutableList<TxnFileInfo> = ArrayList()
        val uploadedTxnFiles: MutableList<TxnFileInfo> = ArrayList()

        /**
         * These lists are rebuilt from scannedTxnFiles or uploadedTxnFiles on every read, so they
         * always reflect the latest entries.
         */
        val scannedWithErrors: List<TxnFileInfo>
            get() {
                return scannedTxnFiles.filter { item -> item.exception != null }
            }

        val pushedWithErrors: List<TxnFileInfo>
            get() {
                return uploadedTxnFiles.filter { item -> item.exception != null }
            }

        val downloadedTxnFiles: List<TxnFileInfo>
            get() {
                return scannedTxnFiles.filter { item -> item.wasTransferred }
            }


        /**
         * While the round is still running, the current time is used as the end.
         */
        val elapsedTimeInSeconds: Double
            get() {
                val endTime = finished ?: System.currentTimeMillis()
                val elapsedSeconds = (endTime - started) / 1000.0
                return elapsedSeconds
            }

        /**
         * Lists at most five detail lines for each kind of error.
         */
        val debugString: String
            get() {
                val numDetailItemsToShow = 5
                val sb = StringBuilder()

                sb.append(" started: " + logTimeFormat.format(Date(started)) + "\n")
                if (finished != null) {
                    val it = finished!!
                    val elapsedSeconds = (it - started) / 1000.0
                    sb.append(" finished: " + logTimeFormat.format(Date(it)) + " (" + elapsedSeconds + " seconds)\n")
                }
                sb.append(" state: " + state + "\n")
                sb.append(" neededForcePush: " + neededForcePush + "\n")
                sb.append(" neededForcePull: " + neededForcePull + "\n")

                val scanErrorFiles = scannedWithErrors
                val pushErrorFiles = pushedWithErrors
                val scanTransferredFiles = downloadedTxnFiles
                sb.append(" scanned " + scannedTxnFiles.size + " file(s), " +
                    "downloaded " + scanTransferredFiles.size + ", " +
                    "with " + scanErrorFiles.size + " exceptions\n")
                for (i in 0 until Math.min(scanErrorFiles.size,
                    numDetailItemsToShow)) {
                    val errorFile = scanErrorFiles[i]
                    sb.append("   error scanning: " + errorFile.localPath + " <- " + errorFile.remotePath + " " + errorFile.exception + "\n")
                }

                for (i in 0 until Math.min(scanErrorFiles.size, numDetailItemsToShow)) {
                    val errorFile = scanErrorFiles[i]
                    sb.append("   error scanning: " + errorFile.localPath + " <- " + errorFile.remotePath + " " + errorFile.exception + "\n")
                }

                sb.append(" pushed " + uploadedTxnFiles.size + " file(s) with " + pushErrorFiles.size + " exceptions\n")
                for (i in 0 until Math.min(pushErrorFiles.size, numDetailItemsToShow)) {
                    val errorFile = pushErrorFiles[i]
                    sb.append("   error pushing: " + errorFile.localPath + " -> " + errorFile.remotePath + " " + errorFile.exception + "\n")
                }

                return sb.toString()
            }

        override fun toString(): String {
            val sb = StringBuilder()

            sb.append("started: ").append(Date(started))
            if (finished != null) {
                val it = finished!!
                sb.append(" finished: ").append(Date(it))
            }

            sb.append(" state=$state")
            sb.append(" neededForcePush=$neededForcePush")
            sb.append(" neededForcePull=$neededForcePull")

            val numPullErrors = scannedTxnFiles.count { item -> item.exception != null }
            sb.append(" scanned " + scannedTxnFiles.size + " file(s) with " + numPullErrors + " exceptions;")

            val numPushErrors = uploadedTxnFiles.count { item -> item.exception != null }
            sb.append(" pushed " + uploadedTxnFiles.size + " file(s) with " + numPushErrors + " exceptions;")

            return sb.toString()
        }
    }

    companion object {

        /**
         * Read whenever a Syncer is built, to name its OBSOLETE logger.
         */
        @JvmStatic
        var DEBUG_LOGGER_OBSOLETE_ID = "OBSOLETE"

        /**
         * A record whose label is del in any case, or starts with del., deletes its item in
         * applyTxn.
         */
        val TXN_TYPE_DEL = "del"
        val TXN_TYPE_DEL_PREFIX = "del."

        val UPLOAD_FILE_NAME = "txns.upload"

        val HISTORY_PATH = "tiksync/archive"
        /**
         * Local paths are relative to the document's local storage.
         */
        private val PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct"

        val UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf"

        val OUTGOING_PATH = "tiksync/out"
        /**
         * An open log ends in txn-tmp and a finalized one in txn. Uploaded buffers and remote
         * trunk files use mdtxn.
         */
        val TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp"
        val TXN_FILE_EXTENSION = "txn"

        val INCOMING_PATH = "tiksync/in"

        val TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv"
        val TRUNK_FILE_NAME = "tiksync/trunk"
        val TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl"

        val DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info"
        @JvmField
        val FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync"
        val FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync"

        /**
         * Remote txn files and attachments live under this prefix. The old v2 prefix is deleted at
         * the end of each successful main round.
         */
        internal val SYNC_FILE_TXN_PATH_PREFIX = "v3"
        private val OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2"

        /**
         * The remote trunk file fetched by downloadTrunkFile.
         */
        private val ONLINE_OLD_TRUNK_FILENAME = "mdata-v1"

        // key under which the source txn file name is recorded in a transaction
        private const val SYNCER_ORIG_FILE_KEY = "_txnfile"

        val OUTGOING_TXN_FILE_EXTENSION = "mdtxn"

        /**
         * Lives at the root of the sync folder, not under v3, and is written unencrypted by
         * pushUpdatedInfo.
         */
        @JvmField
        val SYNC_INFO_FILE = "tiksync_info.txt"

        @JvmField
        val SYNC_KEY_TEST_FILE = "key_test"
        /**
         * Stored under SYNC_KEY_TEST_KEY in the key test record that pushUpdatedInfo uploads.
         */
        @JvmField
        val SYNC_KEY_TEST_VALUE = "Hello, how are you?"
        @JvmField
        val SYNC_KEY_TEST_KEY = "test"


        /**
         * Used as the attachment folder locally and under v3 in the remote folder.
         */
        @JvmField
        val ATTACHMENTS_FOLDER = "attach"
    }
}
