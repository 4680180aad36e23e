package com.zaltaria.tiksync

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * This class is the primary interface for working with items that can be synced in the Tiksync framework.
 * While it is possible to sync other types of documents (e.g. AlienDocuments), they do not give you a rich
 * experience for handling incoming and outgoing changes.  Applications that are designed to support
 * syncing should subclass this class and use the methods here in this class for all incoming and outgoing
 * data updates.
 *
 *
 * Large amounts of data can be broken up into [SyncableItem] objects which provide a convenience API for
 * handling incoming updates to individual elements.
 *
 *
 * Local data can be synced to remote systems, using the this transport in combination with an instance
 * of the [com.zaltaria.tiksync.Syncer] class.
 *
 */
abstract class SyncableDoc {

    /**
     * Number of bytes received while syncing this doc.
     */
    var syncBytesReceived: Long = 0

    /**
     * Returns `true` if this doc is the master source of its data, or `false` if
     * the sync mechanism is the true source of the data.
     */
    abstract val isSyncMaster: Boolean

    /**
     * Returns the [SyncStorage] object backing this SyncableDoc.
     */
    abstract val localStorage: SyncStorage

    /**
     * An object that should be shared among all of the docs within a composite
     * syncing framework. This is used to guarantee all operations within a
     * single sync are synchronized.
     */
    abstract val syncLockObject: ReentrantLock

    /**
     * Maintains references to all of the sync items that this class is managing.
     */
    var allSyncableItems: MutableMap<String, SyncableItem> = HashMap<String, SyncableItem>()

    /**
     * When `true`, this SyncableDoc has completed its initial load of data.  This variable is
     * generally only useful under applications that utilize a single Doc persisted to a sync.  Methods
     * like [trunkDataLoaded] and willPerformInitialLoad/didFinishInitialLoad depend upon
     * this variable.  If you're wanting some initial setup stuff to be run, it is recommended that you
     * just provide a subclass implementation of the various "loaded" methods.
     *
     * @return `true` if the document has finished loading its initial set of data
     */
    var isFinishedInitialLoad : Boolean = false
        set(newValue) {
            // Assigning the value it already holds is a no-op, so the load hooks fire only on a
            // real change and never twice in a row for the same state.
            if (field == newValue) {
                return
            }
            field = newValue
            // Setting true calls didFinishInitialLoad and setting false calls
            // willPerformInitialLoad. The hook runs after the field is stored, so it already reads
            // the new value.
            if (newValue) {
                didFinishInitialLoad()
            } else {
                willPerformInitialLoad()
            }
        }

    /**
     * Returns the [SyncableItem] object with the specified elementID, or `null` if no
     * item can be found.
     * @param elementID    element ID for the item to find
     * @return  the [SyncableItem] with the specified elementID, or `null` if not found
     */
    fun itemForID(elementID: String?): SyncableItem? {
        // A null ID gives null rather than reaching the map lookup, so a missing ID and an unknown
        // ID look the same to the caller.
        return if (elementID == null) null else allSyncableItems[elementID]
    }

    /**
     * Returns `true` when the [SyncableDoc] has finished loading the initial set of data.
     * This call is generally only useful under applications that utilize a single Doc persisted to a sync.
     */
    @Deprecated(message = "Convenience method to retain compatibility with old java API. Please use isFinishedInitialLoad instead")
    fun getIsFinishedInitialLoad() : Boolean{
        return isFinishedInitialLoad
    }

    /**
     * Registers an item with its unique elementID.  This method also verifies that no other item has
     * been registered with the specified ID.  This method is generally invoked immediately after you
     * construct an object.
     *
     * @param item      the item to register
     * @return boolean value indicating if the sync item was properly registered (a false value generally
     * indicates there was a duplicate elementID for the specified item, i.e. the app fucked up somehow)
     */
    protected fun registerItemWithID(item: SyncableItem): Boolean {
        // The first item registered under a UUID wins. A later item with the same UUID is not
        // stored and the caller gets false, unlike setItem, which overwrites.
        val uuid = item.getUUID()
        if (!allSyncableItems.containsKey(uuid)) {
            allSyncableItems[uuid] = item
            return true
        }
        return false
    }

    /**
     * Stores the item under the given ID, replacing any item already stored under it.
     */
    fun setItem(itemID: String, item: SyncableItem) {
        // This replaces any existing entry without a duplicate check, and the key need not match
        // the item's UUID.
        allSyncableItems[itemID] = item
    }

    /**
     * Returns the public information that should be stored in the json tracking file for the sync.  This
     * public info should never be encrypted in any way.
     */
    abstract val publicSyncInfo: SyncRecord

    /**
     * Method that is invoked when the sync items within this document have been replaced by new
     * data, either from mulitple items being deleted/or created or a **RESET**transaction.
     */
    abstract fun notifyDataReplaced()

    /**
     * Method that is invoked when something has changed in the doc.  This method can be used to notify
     * any rendering views to update.
     */
    abstract fun notifyDataUpdated()

    /**
     * This returns a snapshot list, so later registrations or a reset do not change a list already
     * handed out.
     */
    open fun allItems(): List<SyncableItem> {
        return allSyncableItems.values.toList()
    }

    /**
     * Gets or creates a SyncableItem with the specified changeData.
     * @param txnDict   the item to look up
     * @return  the SyncableItem representing the content of the changeData, or null if there is a
     * i/o error creating the object
     */
    abstract fun handleNewItem(txnDict: SyncRecord): SyncableItem?

    /**
     * This method is invoked when a sync item has been updated by a remote location. By default, this method passes
     * the incoming transaction to the item's [SyncableItem.itemWasUpdated] method; however if
     * you wish to provide special handling of the sync item this is a good method to
     * override to provide custom behavior.
     *
     * @param item      the affected SyncableItem
     * @param newInfo   the incoming change info
     */
    open fun handleItemUpdated(item: SyncableItem, newInfo: SyncRecord) {
        // Overrides that skip this call leave the item unaware of the incoming record.
        item.itemWasUpdated(newInfo)
    }

    /**
     * This method is invoked when a sync item has been removed by a remote location.
     * @param itemID  the ID of the item to remove
     */
    abstract fun handleItemRemoved(itemID: String)

    /**
     * This is an empty default, so subclasses override it only when they need it.
     */
    open fun trunkDataLoaded() {}

    abstract fun willApplyUpdates()

    abstract fun didApplyUpdates()

    /**
     * The registry is emptied before the subclass hook runs, so localDataWasReset sees no items.
     */
    internal fun resetLocalData() {
        allSyncableItems.clear()
        localDataWasReset()
    }

    protected abstract fun localDataWasReset()

    /**
     * Method hook that is invoked when [isFinishedInitialLoad] is set to `false`. You can
     * use this method to perform custom initialization of your subclass.
     */
    protected abstract fun willPerformInitialLoad()

    /**
     * Method hook that is invoked when [isFinishedInitialLoad] is set to `true`. You can
     * use this method to perform custom initialization of your subclass.
     */
    protected abstract fun didFinishInitialLoad()

    /**
     * This method is invoked to indicate that all pre-load stuff has happened.
     * If you have some special handling that needs to happen, like updating UI
     * to tell the user sync is happening, then you can do that here
     */
    open fun syncingBegan() {}

    /**
     * This method is invoked to give subclasses a chance to perform any work
     * before syncing is stopped.
     */
    open fun syncingStopping() {}

    /**
     * This method is invoked to indicate that the sync process has completed, whether the
     * process succeeded or failed.
     */
    open fun syncingFinished(success: Boolean, errorMessageIfAny: String?) {}

    /**
     * This method lets you specify if the local sync system should download all attachments included in the publicDoc.
     *
     * @return returns a `true` value to indicate that all supporting files should be downloaded, returns `false` to only
     * download files on a "need to" basis.
     */
    abstract val shouldDownloadAllAttachments: Boolean

}
