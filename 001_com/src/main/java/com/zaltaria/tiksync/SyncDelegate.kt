package com.zaltaria.tiksync

/**
 * A delegate for receiving updates related to a Syncer object.
 *
 *
 * For example, this delegate can be used to update the user about the sync status (e.g. "syncing",
 * "complete", "failed", etc.)
 *
 *
 * Change notifications for the actual contents of the document will NOT be sent to this object, they are sent
 * to the document delegate instead (see the [SyncableDoc] class for more details.
 *
 *
 * Methods on this delegate will typically be called on a background thread.  If you plan to update the UI in
 * response to the delegate being called then you must dispatch back over to the main thread to do so.
 */

interface SyncDelegate {

    /**
     * Sent when the state of the syncer changed, e.g. "now her is syncing" or "failed, internet error".
     *
     * @param status    the sync status
     */
    fun syncStatusChanged(status: SyncStatus)

    /**
     * This allows the delegate to do stuff before the download/upload happen. Generally this
     * method should only be implemented if there is special processing needed by the delegate.
     * In most cases, it is fine to leave this method as a no-op.
     *
     * @param syncer  the syncer object that is performing the sync
     * @param syncStorage    the local storage being synced
     * @param syncFolder    the folder being synced with
     */
    fun performPreSyncProcessing(syncer: Syncer, syncStorage: SyncStorage, syncFolder: SyncFolder)

    /**
     * This allows the delegate to do stuff after the download/upload has finished. Generally
     * this method should only be implemented if there is special processing needed by the
     * delegate. In most cases, it is fine to leave this method as a no-op.
     *
     * @param syncer  the syncer object that is performing the sync
     * @param syncStorage    the local storage being synced
     * @param syncFolder    the folder being synced with
     */
    fun performPostSyncProcessing(syncer: Syncer, syncStorage: SyncStorage, syncFolder: SyncFolder)

    /**
     * Determines whether this particular sync operation should actually sync the attachments.
     * If `false`, then only the transport data will be synced and the attachments
     * will be ignored.
     * @return `true` if the attachments should be synced, `false` otherwise
     */
    fun shouldSyncAttachments():Boolean

    /**
     * Determines whether this particular sync operation should download the master Transactions
     * files locally.
     *
     * If `false`, then the local directory will only retain the most recent `[sync remote id].json`
     * file, all master txns files will be cleaned up.
     */
     fun shouldKeepTxnFiles(): Boolean

}
