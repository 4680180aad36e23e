package com.zaltaria.tiksync

/**
 * A listener for receiving updates about the syncing process.
 */

interface SyncListener {

    /**
     * This is called before incoming updates are applied.
     */
    fun willProcessIncomingUpdates()

    /**
     * This is called whenever the sync status changes.
     */
    fun syncStatusUpdated(status: SyncStatus)

    /**
     * This is called after incoming updates are applied.
     */
    fun didProcessIncomingUpdates();
}
