package com.zaltaria.pelnovia.model

import com.zaltaria.internal.AccountBookFileStorage
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.tiksync.SyncDelegate
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncStatus
import com.zaltaria.tiksync.SyncableDoc
import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.tiksync.Syncer
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Instances of this class represent an account book that has been loaded into memory.
 *
 * This class also contains references to and manages all of the
 * core objects (Accounts, Transactions, etc) that make up the book.
 */

class AccountBook
{
    var name: String
        private set
    var rootFolder: File
        private set
    val checkpointsFolder: File
        get() = File(rootFolder, ACCOUNT_BOOK_CHECKPOINT_SUBDIR)
    private val attachmentFilesToDelete: MutableList<String> = mutableListOf()

    var syncer: Syncer? = null
        private set      //The syncer for this object

    private val bigSyncLock = ReentrantLock()

    private var initialised = false
    private var doRecalcs = true
    private var pendingBalanceRecalc = true

    /**
     * Storage for other services associated with this file.
     */
    private var publicMetaInfo = StreamTable()


    constructor(folder: File) {
        name = StringUtils.stripExtension(folder.name)
        rootFolder = folder
    }

    private constructor() : this(File("/not-a-real-file")) {
        name = "Currency Snapshot Dummy"
    }

    protected fun createAccountBookStructure(): Boolean {
        val folder = rootFolder
        if (folder.exists()) return true
        return folder.mkdirs()
    }

    override fun toString(): String {
        return name
    }

    val isValid: Boolean
        get() {
            if (!sanityCheck()) return false
            return true
        }

    private fun sanityCheck(): Boolean {
        val book = rootFolder
        return book.exists() && book.isDirectory && book.name.endsWith(ACCOUNT_BOOK_EXTENSION)
    }

    /**
     * Storage for other services to record metadata associated with this file
     */
    var publicMetaData: StreamTable
        /**
         * Retrieve the associated StreamTable, ensuring we return a copy of this object.
         */
        get() {
            val ret = publicMetaInfo.deepClone()
            return ret
        }
        /**
         * Store the supplied StreamTable in this object, ensuring that our values aren't
         * tied to the object that was passed in (performs a deep clone of the newMetaInfo)
         */
        set(newMetaInfo) {
            publicMetaInfo = newMetaInfo.deepClone()
        }


    /**
     * This is called after an account book is closed.
     */
    fun cleanUp() {
        reminders.clearListeners()
        transactionSet.clearListeners()
        currencies.clearListeners()
        budgets.clearListeners()
        
        accountListeners.clear()
        runnables.clear()
        syncer?.apply {
            stopSyncing()
            compressLocalStorage()
        }
        localStorage?.save()

        cleanupDeletedAttachments()
    }

    fun registerAttachmentForDeletion(attachmentPath: String) {
        attachmentFilesToDelete.add(attachmentPath)
    }

    fun unregisterAttachmentForDeletion(attachmentPath: String) {
        while(attachmentFilesToDelete.remove(attachmentPath)) {
            // removes every occurrence of the path
        }
    }

    fun cleanupDeletedAttachments() {
        localStorage?.let { localStorage ->
            attachmentFilesToDelete.forEach { attachmentToDelete ->
                try {
                    localStorage.delete(attachmentToDelete)
                } catch (e: Exception) {
                    AppDebug.ALL.log("Error deleting attachment: $attachmentToDelete: $e")
                }
            }
        }
    }


    fun addListener(listener: AccountBookListener) {
        if(listeners.indexOfFirst { it.get() == listener } < 0) {
            listeners.add(WeakReference(listener))
        }
    }

    fun removeListener(listener: AccountBookListener) {
        listeners.removeAll(AccountBookRemoveListenerClosure(listener))
    }

    fun addFileListener(listener: MDFileListener) {
        if(fileListeners.indexOfFirst { it.get() == listener } < 0) {
            fileListeners.add(WeakReference(listener))
        }
    }

    fun removeFileListener(listener: MDFileListener) {
        fileListeners.removeAll(AccountBookRemoveFileListenerClosure(listener))
    }

    fun addAccountListener(listener: AccountListener) {
        accountListeners.add(WeakReference(listener))
    }

    fun removeAccountListener(listener: AccountListener) {
        accountListeners.removeAll(AccountBookRemoveAccountListenerClosure(listener))
    }

    fun clearListeners() {
        accountListeners.clear()
    }

    fun notifyAccountDeleted(parent: Account?, deletedAcct: Account?) {
        if (syncableAccounts.isFinishedInitialLoad) {
            for (l in accountListeners) {
                try {
                    val listener = l.get()
                    listener?.accountDeleted(parent, deletedAcct)
                } catch (ignored: Exception) {
                    // continue notifying other listeners
                }
            }
        }
    }

    fun notifyAccountAdded(parent: Account?, newAccount: Account?) {
        if (syncableAccounts.isFinishedInitialLoad) {
            for (l in accountListeners) {
                try {
                    val listener = l.get()
                    listener?.accountAdded(parent, newAccount)
                } catch (ignored: Exception) {
                    // continue notifying other listeners
                }
            }
        }
    }

    fun notifyAccountModified(acct: Account?) {
        if (syncableAccounts.isFinishedInitialLoad) {
            for (l in accountListeners) {
                try {
                    val listener = l.get()
                    listener?.accountModified(acct)
                } catch (ignored: Exception) {
                    // continue notifying other listeners
                }
            }
        }
    }

    fun notifyBalanceChanged(acct: Account?) {
        if (syncableAccounts.isFinishedInitialLoad) {
            for (l in accountListeners) {
                try {
                    val listener = l.get()
                    listener?.accountBalanceChanged(acct)
                } catch (ignored: Exception) {
                    // continue notifying other listeners
                }
            }
        }
    }


    fun notifySyncingUpdated(syncStatus: SyncStatus) {
        val accounts = syncableAccounts
        when (syncStatus.statusCode) {
            SyncStatus.StatusCode.SYNCING -> accounts.syncingBegan()
            SyncStatus.StatusCode.STOPPED -> {
                // STOPPED reports a successful finish to the listeners twice.
                accounts.syncingFinished(true, syncStatus.message)
                accounts.syncingFinished(true, syncStatus.message)
            }
            SyncStatus.StatusCode.NOT_CONFIGURED -> accounts.syncingFinished(false, "Syncing not configured")
            SyncStatus.StatusCode.IO_ERROR -> accounts.syncingFinished(false, "Communication error")
            SyncStatus.StatusCode.OFFLINE -> accounts.syncingFinished(false, "Connection offline")
            SyncStatus.StatusCode.NOT_AUTHENTICATED -> accounts.syncingFinished(false, "Authentication needed")
            SyncStatus.StatusCode.OUTDATED_SYNC_DATA -> accounts.syncingFinished(false, "Outdated sync data")
            SyncStatus.StatusCode.PAUSED, SyncStatus.StatusCode.OK -> accounts.syncingFinished(true, syncStatus.message)
            // the steps in between (checking, resetting, pulling, pushing) tell the listeners nothing new
            else -> {}
        }
    }


    /**
     * Performs a recalculation of the balances in all accounts.  This method is called
     * automatically after any change that may have affected the account balances.
     * @return true if any balances have changed
     */
    fun refreshAccountBalances(): Boolean {
        val root = rootAccount ?: return false

        var wereChanges = false
        // When recalcs are disabled or the initial load hasn't finished, the work is deferred by
        // setting pendingBalanceRecalc; setRecalcBalances(true) picks it up later.
        if (doRecalcs) {
            if (syncableAccounts.isFinishedInitialLoad) {
                val balances = HashMap<Account, Balances>()

                // Starting balances are seeded first and the transactions are added on top; each
                // account then compares the total to its cached value, and only changed accounts
                // fire notifications.
                root.recordStartingBalances(balances)

                transactionSet.calculateAcctBalances(balances)

                for ((account, value) in balances) {
                    if (account.saveBalances(value)) {
                        // account balance wasn't null and it was changed
                        notifyBalanceChanged(account)
                        wereChanges = true
                    }
                }
                pendingBalanceRecalc = false
            } else {
                pendingBalanceRecalc = true
            }
        } else {
            pendingBalanceRecalc = true
        }
        // Book listeners hear about changes once per refresh, not once per account, and the root
        // gets a final balance notification after the per-account ones.
        if (wereChanges) {
            for (listener in listeners) {
                listener.get()?.balancesHaveChanged(this)
            }
            notifyBalanceChanged(root)
        }
        return wereChanges
    }

    /**
     * Currently does nothing.
     */
    fun refreshAccountBalancesAsync() {
    }


    /**
     * Sets whether account balance calculations are performed or not.
     * @param newValue set to false during batch updates to inhibit async balance updates
     */
    fun setRecalcBalances(newValue: Boolean) {
        // Only a change from false to true triggers the deferred refresh. Turning it on while it
        // is already on, or turning it off, just stores the flag.
        if (newValue && doRecalcs != newValue) {
            doRecalcs = newValue
            if (pendingBalanceRecalc) {
                refreshAccountBalances()
            }
        } else {
            doRecalcs = newValue
        }
    }

    /** returns true if balance recalculations are enabled  */
    fun getRecalcBalances(): Boolean {
        return doRecalcs
    }

    var recalcBalances: Boolean
        @JvmName("recalcBalancesValue") get() = getRecalcBalances()
        @JvmName("recalcBalancesAssign") set(value) = setRecalcBalances(value)

    /**
     * Adds a set of items to the txn log and recalculates the items' changes
     * @param itemsToRemove
     * [PelnoviaSyncableItem]s to remove from storage & db
     * @return true if the removals were logged
     */
    fun logRemovedItems(itemsToRemove: List<PelnoviaSyncableItem>): Boolean {
        // Without a syncer nothing is logged. Pending modifications are flushed first so they go
        // into the log ahead of the deletions.
        val syncer = syncer ?: return false // can't complete work if we don't have a container
        if (!processQueuedItems()) return false
        val logEntries: MutableList<SyncRecord> = mutableListOf()
        for (removedItem in itemsToRemove) {
            val logEntry = SyncRecord()
            val itemID = removedItem.uuid
            // Labels take the form "del.<type>" with the item id; handleNewItem takes the type
            // back from the text after the first dot.
            logEntry.label = "del." + removedItem.syncItemType
            logEntry.put("id", itemID)
            logEntries.add(logEntry)
        }
        try {
            // All the deletions are added in one call. If it throws, the book is not marked as
            // changed.
            syncer.addTxns(logEntries)
        } catch (e: Exception) {
            AppDebug.ALL.log(
                    "Unable to log local deletion(s): $e",
                    e
            )
            return false
        }
        loggedChange()
        return true
    }

    /**
     * Adds a new item to the transaction log and recalculates the item's changes
     * @param removedItem
     * The item that was removed from the db
     * @return true if the removal was logged
     */
    fun logRemovedItem(removedItem: PelnoviaSyncableItem): Boolean {
        return logRemovedItems(Arrays.asList(removedItem))
    }

    /**
     * This method is called when we need to register a newly added item immediately
     * (for instance when the item ID needs to be pushed to a data structure)
     *
     * @param newItem the new `SyncableItem` to be recorded
     */
    fun registerNewItemWithoutSyncing(newItem: SyncableItem) {
        syncableAccounts.registerNewItem(newItem)
    }

    /**
     * Queues a change in the passed [PelnoviaSyncableItem] and immediately processes the queue.
     *
     * @param modifiedItem the item that was modified in the db
     * @return true if the queued items were successfully logged
     */
    fun logModifiedItem(modifiedItem: PelnoviaSyncableItem): Boolean {
        synchronized(queuedItems) {
            queuedItems.add(modifiedItem)
            return processQueuedItems()
        }
    }

    /**
     * Queues a set of changes and immediately processes the queue.
     *
     * @param modifiedItems a collection of items that were modified in the db
     * @return true if the queued items were successfully logged
     */
    fun logModifiedItems(modifiedItems: List<PelnoviaSyncableItem>?): Boolean {
        synchronized(queuedItems) {
            queuedItems.addAll(modifiedItems!!)
            return processQueuedItems()
        }
    }

    /**
     * Adds a SyncableItem to the queue for purging to disk in (currently) 2 seconds.
     *
     * If an item currently exists in the `queuedItems` list we will not add the item again.
     * If the save task isn't in the list of runnables yet, we add it and signal the `runnable` thread.
     *
     * @param item the `SyncableItem` that moved up in the sync queue
     */
    fun queueModifiedItem(item: PelnoviaSyncableItem) {
        synchronized(queuedItems) {
            if (!queuedItems.contains(item)) queuedItems.add(item)
        }

        // Each purge is scheduled QUEUE_PURGE_DELAY (2000 ms) from now. An earlier pending time is
        // kept, so a burst of edits does not keep pushing the save back.
        val nextTime = System.currentTimeMillis() + QUEUE_PURGE_DELAY
        if (nextPurgeTime <= 0 || nextPurgeTime > nextTime) {
            nextPurgeTime = nextTime
        }

        // The auto-save task is added only once, then the runnable condition is signalled so a
        // waiting worker wakes up.
        synchronized(runnables) {
            if (!runnables.contains(saveQueuedItemsTask)) {
                runnables.add(saveQueuedItemsTask)
            }
            runnableLock.withLock {
                runnableCondition.signal()
            }
        }
    }

    /**
     * Syncs any queued items to the local disk file.
     *
     * @return true if the queued items were logged and the transaction log was written to storage
     */
    fun save(): Boolean {
        val syncer = syncer ?: return false // can't complete work if we don't have a container
        if (!processQueuedItems()) return false
        try {
            syncer.syncTxnLogToStorage()
            return true
        } catch (e: Exception) {
            AppDebug.ALL.log("Error syncing transaction log: $e")
            return false
        }
    }

    /**
     * Adds any queued items to the transaction log.
     *
     * @return true unless there is no syncer or an item could not be logged
     */
    fun processQueuedItems(): Boolean {
        val syncer = syncer ?: return false //can't complete work if we don't have a container
        synchronized(queuedItems) {
            try {
                if (queuedItems.size <= 0) return true
                var changed = false
                for (modifiedItem in ArrayList(queuedItems)) {
                    val logEntry = SyncRecord()
                    val itemID = modifiedItem.uuid
                    // An item that isn't registered yet gets its ID registered before it is
                    // logged, so later lookups by ID find it.
                    if (getItemForID(itemID) == null) {
                        // the item isn't known yet, so register its ID first
                        registerNewItemWithoutSyncing(modifiedItem)
                    }
                    logEntry.label = "mod." + modifiedItem.syncItemType
                    modifiedItem.itemWillSync(logEntry)
                    changed = true
                    try {
                        syncer.addTxn(logEntry)
                        queuedItems.remove(modifiedItem)
                    } catch (e: Exception) {
                        AppDebug.ALL.log("Unable to log local change: $e", e)
                        // Returning on the first failure leaves that item and every later one in
                        // the queue for the next pass. Items logged before it have already been
                        // removed.
                        return false
                    }
                }
                if (changed) {
                    loggedChange()
                    // bring the folder's modification time up to date with its contents
                    try {
                        // The folder's modification time is only ever moved forward, to the newest
                        // time found across the storage and sync files. A failure here is logged
                        // and does not affect the result.
                        val lastBookModified = lastModified
                        if (lastBookModified > rootFolder.lastModified()) rootFolder
                            .setLastModified(lastModified)
                    } catch (t: Throwable) {
                        //this is just a safeguard anyway
                        AppDebug.DEBUG.log(AccountBookProcessQueuedItemsRootModifiedErrorLogClosure(t), t)
                    }
                }
            } catch (e: ConcurrentModificationException) {
                // A ConcurrentModificationException is printed but the method still returns true.
                e.printStackTrace(System.err)
            }
        }
        return true
    }

    /**
     * Checks any older account book versions and/or missing data
     */
    fun performPostLoadVerification() {

        // INSPECT FOR AND HANDLE MULTIPLE ROOT ACCOUNTS
        // for now, we simply "pick" one root account
        val foundRoots = getItemsWithType("acct").mapNotNull { it as? Account }
                .filter { it.accountType == AccountType.ROOT }

        // When debugging this logs every time; otherwise it logs once, and only after the initial
        // load.
        if (AppDebug.DEBUG.isEnabled || !hasLoggedPostLoadVerification && isFinishedInitialLoad) {
            AppDebug.ALL.log(AccountBookPerformPostLoadVerificationClosure(foundRoots, this))
            if (!AppDebug.DEBUG.isEnabled) hasLoggedPostLoadVerification = true
        }

        val baseCurr = currencies.baseType

        for(curr in getItemsWithType("curr")) {
            (curr as? CurrencyType)?.performPostLoadVerification()
        }

        /*
         * Remove orphan currency or securities snapshots (optimization)
         * Remove historical currency snapshots for the base currency (optimization)
         */
        run {
            // count how many invalid snapshots there are
            run {
                var totalSnaps = 0L
                var orphanSnaps = 0L
                val orphans = ArrayList<PelnoviaSyncableItem>()
                // registerWithCurrency returning false marks an orphan snapshot; orphans are
                // removed through the transaction log rather than just dropped from memory.
                getItemsWithType("csnap").forEach { snapObj ->
                    (snapObj as? CurrencySnapshot)?.let { snapshot ->
                        if (!snapshot.registerWithCurrency()) {
                            orphanSnaps++
                            orphans.add(snapshot)
                        }
                        totalSnaps++
                    }
                }

                // if we have any invalid snapshots, delete them
                if (orphanSnaps > 0) {
                    AppDebug.ALL.log("info: $orphanSnaps of $totalSnaps currency or security snapshots were orphans. Pruning!")
                    logRemovedItems(orphans)
                }
            }

            // delete historical currency snapshots for the base currency
            run {
                val orphans = mutableListOf<PelnoviaSyncableItem>()
                // Any snapshot on the base currency counts as useless, since the base currency's
                // rate relative to itself never changes.
                orphans.addAll(baseCurr.getSnapshots())
                if (orphans.isNotEmpty()) {
                    // we have historical currency snapshots for the base currency.  Delete them
                    AppDebug.ALL.log("info: base currency (" + baseCurr.name + ") had " + orphans.size + " useless historical snapshots. Pruning!")
                    logRemovedItems(orphans)
                    orphans.clear()
                }
            }
        }

        // sort and register the snapshots and splits with the currencies
        getItemsWithType("csnap").forEach { snapObj ->
            (snapObj as? CurrencySnapshot)?.performPostLoadVerification()
        }
        getItemsWithType("csplit").forEach { split ->
            (split as? CurrencySplit)?.registerWithCurrency()
        }
        getItemsWithType("curr").forEach { curr ->
            (curr as? CurrencyType)?.let { currType ->
                currType.sortSnapshots()
                currType.sortStockSplits()
            }
        }

        // index the accounts by their account number
        getItemsWithType("acct").mapNotNull { it as? Account }.forEach { account ->
            val oldBrokenAccountNum = account.acctNum
            // Zero or negative numbers are not indexed; getAccountByNum also returns null for
            // negatives.
            if (oldBrokenAccountNum > 0) {
                accountsByNum[oldBrokenAccountNum] = account
            }
        }

        // Try to handle duplicate root accounts.  First, filter our AccountBook so it has only one root.
        if (isFinishedInitialLoad) {
            if (foundRoots.size > 1) {
                // revalidate is false because this method is already the verification pass, and
                // calling it again would recurse.
                fixDuplicateRoots(false)
                rootAccount!!
            } else if (foundRoots.size == 1) {
                setRootAccount(foundRoots.first())
            } else {
                // We have no root!  We must scrape one together.
                // We do this by examining which of the Account IDs we don't have so that we can choose a root id
                // that likely connects the most orphaned accounts as possible.

                val parentless = getItemsWithType("acct").mapNotNull { it as? Account }
                        .filter { it.parentAccount == null && it.accountType != AccountType.ROOT }
                // Top-level accounts whose parent is missing still carry their old parentid. The
                // most common missing ID is picked as the new root's ID so the most orphans
                // reconnect; if there are none, a fresh ID is created.
                val parentIDsOfTopLevelNonRootAccountsWithoutParents = parentless
                        .mapNotNull { it.getParameter("parentid") }

                // Counts are sorted and then reversed, so the ID with the highest count comes
                // first.
                val missingParentIDsSorted = AccountBookPerformPostLoadVerificationInlinedGroupingByClosure(parentIDsOfTopLevelNonRootAccountsWithoutParents)
                        .eachCount()
                        .entries.sortedWith(AccountBookPerformPostLoadVerificationInlinedSortedByClosure()).map { it.key }.reversed()

                val bestRootID = missingParentIDsSorted.firstOrNull() ?: StringUtils.createUniqueID()
                val newRoot = Account(this)
                newRoot.setParameter("id", bestRootID)
                newRoot.setEditingMode()
                newRoot.setAccountType(AccountType.ROOT)
                newRoot.setCurrencyType(currencies.baseType)
                newRoot.setAccountName(name)
                // The new root is registered and installed before syncItem, so the sync record it
                // produces refers to an account the book already knows.
                registerNewItemWithoutSyncing(newRoot)
                setRootAccount(newRoot)
                newRoot.syncItem()
            }
            val root = rootAccount!!
            // tell each account to make sure its parent knows about it
            getItemsWithType("acct").mapNotNull { it as? Account }.forEach {
                // Accounts with no parent are hung off the root, and every parent is told to hold
                // its child, so the tree is connected in both directions.
                if (it !== root) {
                    var parent = it.parentAccount
                    if (parent == null) {
                        it.setParentAccount(root)
                        parent = root
                    }
                    parent.ensureHasSubAccount(it)
                }
            }
            // maybe we have vestigial budget info in our root account?
            if (root.getParameter("budget_info") != null) {
                Legacy.updateLegacyBudgets(this)
            }
            // budget items that are not connected to a budget get a restored budget
            getItemsWithType("bdgtitem").mapNotNull { it as? BudgetItem }.forEach { bItem ->
                // budget items must belong to a budget in order to be displayable
                if (bItem.budget == null) {
                    AppDebug.ALL.log("found budget item without a budget container: " + bItem.syncInfo)
                    // The budget is rebuilt under the item's old bdgtid, so the item and any
                    // others with the same ID link to it again.
                    val budgetID = bItem.getParameter("bdgtid", null)
                    // create a budget to connect this to
                    val budgetInfo = SyncRecord()
                    budgetInfo.put("id", budgetID)

                    val newBudget = Budget(this)
                    newBudget.itemWasUpdated(budgetInfo)
                    newBudget.name = "Restored Budget (${DateUtil.strippedDateInt})"
                    newBudget.periodType = PeriodType.MONTH
                    newBudget.syncItem()

                    AppDebug.ALL.log("  restored a budget to prevent the item from being orphaned: " + newBudget.syncInfo)

                    // ok, now attach this item to the newly restored budget
                    bItem.budget = newBudget
                }
            }
            getItemsWithType("txn").let { txnCollection ->
                for (item in txnCollection) {
                    val txn = item as? ParentTxn
                    if (txn == null) {
                        AppDebug.ALL.log("Encountered record with transaction type but not a transaction object: $item")
                        continue
                    }
                    // The parent transaction is resynced once if it, or any of its splits, was
                    // moved to a restored account.
                    var needsSync = ensureAccountForTxn(txn)
                    for (i in 0 until txn.otherTxnCount) {
                        val other = txn.getOtherTxn(i)
                        if (other != null && ensureAccountForTxn(other)) {
                            needsSync = true
                        }
                    }
                    if (needsSync) {
                        txn.syncItem()
                    }
                }
            }
        }

        // sort the accounts starting from the root
        val root = rootAccount
        root?.sortAccounts(false)

        // one more account refresh - just in case anything above changed the account balances...
        refreshAccountBalances()
    }

    /**
     * Sometimes a datafile will end up with multiple connected sub-trees with different root accounts.
     * This picks one root and turns the other roots into bank accounts.
     */
    fun fixDuplicateRoots(revalidateIfChanged: Boolean = true) {
        // if there are multiple roots, just pick one and reorganize the dud root accounts
        val currentRoot = rootAccount
        // The current root is left out of the filter and added back afterwards, so a current root
        // that isn't typed ROOT still counts.
        val allRoots = getItemsWithType("acct").mapNotNull { it as? Account }
                .filter { it.accountType == AccountType.ROOT && it != currentRoot }
                .toMutableSet()
        currentRoot?.let { allRoots += it }

        // With fewer than two roots there is nothing to merge.
        if (allRoots.size < 2) return

        AppDebug.ALL.log("warning: there were multiple root accounts.  Converting some to bank accounts, to avoid losing the data!")

        var rootToKeep = currentRoot ?: allRoots.first()
        for (rootCandidate in allRoots) {
            AppDebug.ALL.logObject("root candidate", rootCandidate)
            // The candidates are compared in pairs, and each winner is carried forward to the next
            // comparison.
            if (rootCandidate != rootToKeep) rootToKeep = chooseCorrectRoot(rootToKeep, rootCandidate)
        }
        // located the root we will keep, now convert the rest away from being roots
        val rootsToConvert = allRoots.toMutableList()
        rootsToConvert.remove(rootToKeep)
        for (rootToConvert in rootsToConvert) {
            if (rootToConvert != rootToKeep) {
                // Demoted roots become bank accounts and their children move to the root that is
                // kept, so no subtree is lost.
                rootToConvert.setAccountType(AccountType.BANK)
                // re-assign all sub-accounts to the root we keep
                for (subacct in rootToConvert.subAccounts) {
                    subacct.setParentAccount(rootToKeep)
                }
            }
        }
        // keep the real root
        AppDebug.ALL.log("keeping root: ${rootToKeep.accountName} (${rootToKeep.uuid})")
        setRootAccount(rootToKeep)

        // re-verify the book
        if (revalidateIfChanged) {
            performPostLoadVerification()
        }
    }

    /**
     * Choose between two root accounts using some reasonable heuristics
     */
    private fun chooseCorrectRoot(firstRoot: Account, secondRoot: Account): Account {
        // prefer a root whose account number is zero
        if (firstRoot.getAccountNum() != 0 || secondRoot.getAccountNum() != 0) {
            if (firstRoot.getAccountNum() == 0) return firstRoot
            if (secondRoot.getAccountNum() == 0) return secondRoot
        }
        // otherwise prefer the root with more sync info
        if (firstRoot.syncInfo.size < secondRoot.syncInfo.size) return secondRoot
        return firstRoot
    }

    /**
     * Returns true if the supplied transaction was assigned to a root account and needed to be reassigned.
     */
    private fun ensureAccountForTxn(txn: AbstractTxn): Boolean {
        val acct = txn.account

        val otherTxnCount = txn.otherTxnCount
        // A transaction with no other side is deleted. The deletion is not reported as a
        // reassignment, so the caller doesn't resync it.
        if (otherTxnCount <= 0) {
            AppDebug.ALL.log("Found invalid txn: $txn - will delete")
            // a transaction without any other side is deleted
            (txn as? ParentTxn)?.deleteItem()
            return false
        }

        if (acct.accountType == AccountType.ROOT) {
            // is the transaction assigned to a root account?  If so, that's an invalid condition
            // create a new account and assign the transaction to that account and correct the parent
            // we also flag the account as being a "ghost" account - one that the user won't know is
            // a replacement for a missing account

            // try to get the old account num and ID for some clues as to which account was lost
            val acctID = txn.getParameter("acctid")
            // If the stored acctid matches the root's own UUID, the root is the intended account
            // and the transaction is left alone.
            if (acctID != null && acct.uuid == acctID) {
                // the transaction really is assigned to the root account: note it and move on
                AppDebug.ALL.log("warning: transaction is assigned to root account: $txn")
                return false
            }
            val acctNum = txn.getIntParameter("acct", 0)
            val acctID1 = txn.getParameter("acctid", null)
            var idLabel = if (acctNum > 0) " num=$acctNum" else ""
            idLabel += if (StringUtils.isBlank(acctID1)) "" else " id=$acctID1"
            // For example, num=5 and id=abc give the name "Restored num=5 id=abc <date>".
            idLabel += " " + DateUtil.strippedDateInt

            // if the txn is a split, then we will create a category.  Otherwise, a bank acct
            val newAcctType = when(txn) {
                is SplitTxn -> AccountType.EXPENSE
                else -> AccountType.BANK
            }

            val newAccount = Legacy.makeAccount(
                    this,  // account book
                    "Restored$idLabel",  // account name
                    acctNum,  // account num
                    newAcctType,  // account type
                    currencies.baseType,  // currency
                    null,
                    null,
                    rootAccount,   // parent acct
                    0L
            )
            // if we had an acct id we were missing, now we can store it...
            if (acctID1 != null) {
                newAccount.info.put("id", acctID1)
            }

            // record that we have a "ghost" account.  This is an account we had to create to
            // replace a lost account in our database.
            newAccount.markAsGhostAccount()
            // The transaction is moved to the new account, which also carries any legacy number.
            // we need to remap the current lost account to this newly created account
            txn.account = newAccount
            return true
        }

        return false
    }

    /**
     * Indicates whether or not the content of this book has been initially loaded from disk
     * into memory.
     * @return true if any initial load data has been loaded
     */
    val isFinishedInitialLoad: Boolean
        get() = syncableAccounts.isFinishedInitialLoad

    fun setFinishedInitialLoad(b: Boolean) {
        syncableAccounts.isFinishedInitialLoad = b
    }

    @Throws(IOException::class)
    fun moveToFolder(newFolder: File) {
        val folder = rootFolder
        if (!folder.renameTo(newFolder)) {
            throw IOException(
                    "Unable to rename folder from \"" + folder.absolutePath + "\" to \"" + newFolder.absolutePath + "\""
            )
        }
        name = StringUtils.stripExtension(newFolder.name)
        rootFolder = newFolder
    }

    /**
     * Schedules the next purge of the queued items the given number of milliseconds from now.
     * A value of zero or less clears the scheduled time.
     */
    fun scheduleQueuePurgeInMillisecondsFromNow(inXMilliseconds: Long) {
        // Zero or a negative delay clears the schedule. A positive delay only replaces a later or
        // unset time; for example, a purge due in 5 s is moved to 2 s, but not the other way
        // round.
        if (inXMilliseconds <= 0) {
            nextPurgeTime = 0
        } else {
            val nextTime = System.currentTimeMillis() + inXMilliseconds
            if (nextPurgeTime <= 0 || nextPurgeTime > nextTime) {
                nextPurgeTime = nextTime
                // This path appends the task without checking for duplicates and signals
                // thisCondition, whereas queueModifiedItem signals runnableCondition.
                thisLock.withLock {
                    runnables.add(saveQueuedItemsTask)
                    thisCondition.signal()
                }
            }
        }
    }

    /**
     * @return true if changes have been logged since the last reset
     */
    fun hasLoggedChanges(): Boolean {
        return hasLoggedChanges
    }

    @Synchronized
    fun resetLoggedChanges() {
        hasLoggedChanges = false
    }

    private fun loggedChange() {
        if (!hasLoggedChanges) {
            hasLoggedChanges = true
            // notify any listeners that our dirty state has changed
            for (listener in fileListeners) {
                listener.get()?.dirtyStateChanged(getRootAccount())
            }
        }
    }

    fun getItemForID(itemID: String?): PelnoviaSyncableItem? {
        return syncableAccounts.itemForID(itemID) as PelnoviaSyncableItem?
    }

    fun getItemsWithType(type: String): List<SyncableItem> {
        synchronized(objectsByTypeAndID) {
            val map = objectsByTypeAndID[type] ?: return emptyList()
            return ArrayList(map.values)
        }
    }

    internal val accountHierarchyLock = ReentrantLock()
    private val listeners = CopyOnWriteArrayList<WeakReference<AccountBookListener>>()
    private val accountListeners = CopyOnWriteArrayList<WeakReference<AccountListener>>()
    private var hasLoggedChanges = false
    private val fileListeners = CopyOnWriteArrayList<WeakReference<MDFileListener>>()

    /**
     * Returns the [UndoManagerInterface] for the account book
     */
    var undoManager: UndoManagerInterface? = null

    //********************************************** TIKSyncable ***************************************

    /**
     * The objects stored in this account book, by type and ID
     */
    internal val objectsByTypeAndID = HashMap<String?, HashMap<String, SyncableItem>>()

    lateinit var currencies: CurrencyTable
        private set
    internal var rootAccount: Account? = null
    lateinit var transactionSet: TransactionSet
        private set
    lateinit var budgets: BudgetList
        private set
    lateinit var addresses: AddressBook
        private set
    lateinit var onlineInfo: OnlineInfo
        private set
    lateinit var memorizedItems: ReportSpecManager
        private set
    lateinit var reminders: ReminderSet
        private set

    private lateinit var syncableAccounts: SyncableAccounts

    private val runnables = ArrayList<Runnable>()
    private val runnableLock = ReentrantLock()
    private val runnableCondition: Condition = runnableLock.newCondition()
    private val thisLock = ReentrantLock()
    private val thisCondition: Condition = thisLock.newCondition()
    private var isMasterSyncer = false
    internal var orphanDestinationAccount: Account? = null
    internal val orphanAccountLock = Any()
    private val queuedItems = ArrayList<PelnoviaSyncableItem>()
    private var nextPurgeTime: Long = 0
    private var hasLoggedPostLoadVerification = false

    private val saveQueuedItemsTask: Runnable by lazy { AutoSaveTask() }

    // Two books are equal when they have the same root folder. hashCode isn't overridden to match.
    override fun equals(other: Any?): Boolean {
        if(other is AccountBook) {
            return other.rootFolder == rootFolder
        }
        return false
    }

    /**
     * Logs the queued items and then schedules the next purge.
     */
    private inner class AutoSaveTask : Runnable {
        /**
         * The finally block reschedules the purge QUEUE_PURGE_INTERVAL (2000 ms) later, even if
         * logging throws.
         */
        override fun run() {
            try {
                processQueuedItems()
            } finally {
                scheduleQueuePurgeInMillisecondsFromNow(QUEUE_PURGE_INTERVAL)
            }
        }
    }

    /* --- interface Syncable --- */
    private inner class SyncableAccounts(override val localStorage: LocalStorage) : SyncableDoc() {
        override val syncLockObject: ReentrantLock get() = bigSyncLock

        override val isSyncMaster: Boolean get() = isMasterSyncer

        /**
         * Balances are recalculated from the starting balances and the loaded transactions.
         */
        override fun trunkDataLoaded() {
            refreshAccountBalances()
        }

        override fun willPerformInitialLoad() {
            setRecalcBalances(false)
        }

        override fun didFinishInitialLoad() {
            setRecalcBalances(true)
            performPostLoadVerification()
        }

        override fun syncingBegan() {
            for (l in listeners) {
                val listener = l.get()
                listener?.syncingBegan(this@AccountBook)
            }
        }

        /**
         * Pending tasks, including the auto-save, run synchronously before syncing stops, so
         * queued changes are logged.
         */
        override fun syncingStopping() {
            synchronized(runnables) {
                for (task in runnables) {
                    task.run()
                }
            }
        }

        override fun syncingFinished(success: Boolean, errorMessageIfAny: String?) {
            for (l in listeners) {
                val listener = l.get()
                listener?.syncingFinished(this@AccountBook, success, errorMessageIfAny)
            }
        }

        /**
         * Double-checked: the unlocked read is the fast path, and the locked re-check stops two
         * threads from each creating a map for the same type.
         */
        private fun makeOrGetMapForSyncablesOfType(syncititemType: String): HashMap<String, SyncableItem> {
            val ret = objectsByTypeAndID[syncititemType]
            if (ret != null) {
                return ret
            }
            synchronized(objectsByTypeAndID) {
                var m = objectsByTypeAndID[syncititemType]
                if (m == null) {
                    m = HashMap()
                    objectsByTypeAndID[syncititemType] = m
                }
                return m
            }
        }

        override val publicSyncInfo: SyncRecord
            get() {
                val syncInfo = SyncRecord()
                val timestamp = Date()
                syncInfo.put("dataset_name", name)
                syncInfo.put("dataset_path", rootFolder.absolutePath)
                syncInfo.put("timestamp", timestamp.time)
                return syncInfo
            }

        /**
         * Currencies, snapshots, splits, accounts and transactions come first, in that order, so
         * things that are referred to come before things that refer to them. All other types
         * follow in map order.
         */
        override fun allItems(): List<SyncableItem> {
            val objectTypeOrder = ArrayList<String>()
            objectTypeOrder.add("curr")
            objectTypeOrder.add("csnap")
            objectTypeOrder.add("csplit")
            objectTypeOrder.add("acct")
            objectTypeOrder.add("txn")

            //do some more work to gather the order of our items according to the keys in our map
            for (objectType in objectsByTypeAndID.keys) {
                // A null key would throw here.
                if (!objectTypeOrder.contains(objectType)) objectTypeOrder.add(objectType!!)
            }

            //now, for each object type, push them in.
            val allItems = ArrayList<SyncableItem>()
            val map = objectsByTypeAndID[""]
            if (map != null) {
                AppDebug.ALL.log("warning: we have (" + map.size + ") untyped objects!")
            }
            for (objectType in objectTypeOrder) {
                val m = objectsByTypeAndID[objectType] ?: continue
                allItems.addAll(m.values)
            }

            return allItems
        }

        override fun toString(): String {
            return name
        }

        override fun handleNewItem(txnDict: SyncRecord): SyncableItem? {
            val label = txnDict.label
            val dotIdx = label.indexOf('.')
            var itemType = txnDict.getString("obj_type", null)
            // An explicit obj_type wins. Otherwise the text after the first dot of the label is
            // used; for example, "mod.acct" gives "acct", and it is written back into the record.
            if (itemType == null && dotIdx >= 0) {
                itemType = label.substring(dotIdx + 1)
                txnDict.put("obj_type", itemType)
            }
            val item = PelnoviaSyncableItem.makeSyncableItem(this@AccountBook, txnDict)
            // The item goes into its type map before it is registered, and before the
            // type-specific handling below runs.
            synchronized(objectsByTypeAndID) { makeOrGetMapForSyncablesOfType(item.syncItemType)[item.uuid] = item }
            registerNewItem(item)

            if (item is ParentTxn) {
                transactionSet.txnWasUpdated(item, true)
            } else if (item is Reminder) {
                reminders.notifyReminderAdded(item)
            } else if (item is ReportSpec) {
                memorizedItems.notifyItemAdded(item)
            } else if (item is BudgetItem) {
                // Budget notifications are held back during the initial load, because the budget
                // may not have been loaded yet.
                if (isFinishedInitialLoad) {
                    val b = item.budget
                    if (b != null) {
                        b.fireBudgetModified()
                    } else {
                        AppDebug.ALL.log("Warning: got budget item with no budget: $item")
                    }
                }
            } else if (item is Budget) {
                if (isFinishedInitialLoad) item.fireBudgetModified()
            } else if (item is Account) {
                // Only positive account numbers are indexed; zero or a negative number means there
                // is no legacy number.
                val acctNum = item.getAccountNum()
                if (acctNum > 0) {
                    accountsByNum[item.getAccountNum()] = item
                }
            } else if (item is CurrencyType) {
                currencies.currencyWasAdded(item)
            }
            return item
        }

        override fun handleItemRemoved(itemID: String) {
            // A removal for an unknown ID is ignored.
            val itemToRemove = itemForID(itemID) ?: return

            synchronized(objectsByTypeAndID) { makeOrGetMapForSyncablesOfType(itemToRemove.syncItemType).remove(itemID) }

            if (itemToRemove is AbstractTxn) {
                // A removed split or parent transaction always takes the whole parent transaction
                // out of the set, then the balances are refreshed.
                transactionSet.txnWasRemoved(itemToRemove.parentTxn)
                refreshAccountBalances()
            } else if (itemToRemove is CurrencyType) {
                currencies.currencyWasDeleted(itemToRemove)
            } else if (itemToRemove is Budget) {
                budgets.notifyBudgetRemoved(itemToRemove)
            } else if (itemToRemove is Account) {
                val parent = itemToRemove.parentAccount
                parent?.removeSubAccount(itemToRemove, false)
                val acctNum = itemToRemove.getAccountNum()
                if (acctNum > 0) {
                    accountsByNum.remove(acctNum)
                }
                notifyAccountDeleted(parent, itemToRemove)
            } else if (itemToRemove is Reminder) {
                reminders.notifyReminderRemoved(itemToRemove)
            } else if (itemToRemove is ReportSpec) {
                memorizedItems.notifyItemRemoved(itemToRemove)
            } else if (itemToRemove is CurrencySnapshot) {
                val curr = itemToRemove.currency
                curr?._removeSnapshot(itemToRemove)
            } else if (itemToRemove is CurrencySplit) {
                val curr = itemToRemove.currency
                curr?._removeSplit(itemToRemove)
            }
        }

        override fun handleItemUpdated(item: SyncableItem, newInfo: SyncRecord) {
            super.handleItemUpdated(item, newInfo)
            // The item is written back into its type map in case the update arrived for an item
            // that wasn't mapped yet.
            synchronized(objectsByTypeAndID) { makeOrGetMapForSyncablesOfType(item.syncItemType)[item.uuid] = item }

            if (item is PelnoviaSyncableItem) {
                item.clearEditingMode()
            }

            if (item is ParentTxn) {
                transactionSet.txnWasUpdated(item, false)
            } else if (item is Account) {
                val acctNum = item.getAccountNum()
                if (acctNum > 0) {
                    accountsByNum[acctNum] = item
                }
                if (isFinishedInitialLoad) {
                    item.ensureAccountStructure()
                    notifyAccountModified(item)
                    // The balance flag is reset only after the refresh, so a refresh that throws
                    // leaves the flag set.
                    if (item.balanceHasChanged) {
                        refreshAccountBalances()
                        item.balanceHasChanged = false
                    }
                }
            } else if (item is CurrencyType) {
                currencies.currencyWasUpdated(item)
                refreshAccountBalances()
            } else if (isFinishedInitialLoad) {
                if (item is CurrencySnapshot) {
                    item.registerWithCurrency(true)
                    refreshAccountBalances()
                } else if (item is CurrencySplit) {
                    item.registerWithCurrency()
                    refreshAccountBalances()
                } else if (item is Budget) {
                    budgets.notifyBudgetModified(item)
                } else if (item is ReportSpec) {
                    memorizedItems.notifyItemModified(item)
                } else if (item is Reminder) {
                    reminders.notifyReminderModified(item, false)
                } else if (item is OnlineService) {
                    item.notifyModified()
                    onlineInfo.notifyServiceModified(item)
                } else if (item is BudgetItem) {
                    val b = item.budget
                    if (b != null) {
                        b.fireBudgetModified()
                    } else {
                        AppDebug.ALL.log("Warning: got budget item with no budget: $item")
                    }
                }
            }
        }

        override val shouldDownloadAllAttachments: Boolean
            get() = localStorage.getBoolean("netsync.download_attachments", true)

        override fun willApplyUpdates() {
            setRecalcBalances(false)
        }

        /**
         * Verification and the recalc re-enable happen only after the initial load. Before that,
         * recalcs stay off until didFinishInitialLoad.
         */
        override fun didApplyUpdates() {
            if (isFinishedInitialLoad) {
                performPostLoadVerification()
                setRecalcBalances(true)
            }
        }

        /**
         * Order matters here: the containers are rebuilt before the item maps are emptied, so
         * nothing from the old data stays reachable through objectsByTypeAndID or accountsByNum.
         */
        override fun localDataWasReset() {
            initialised = false
            initialize()
            objectsByTypeAndID.clear()
            accountsByNum.clear()
        }

        override fun notifyDataReplaced() {
            for (l in listeners) {
                val listener = l.get()
                listener?.accountBookDataReplaced(this@AccountBook)
            }
        }

        override fun notifyDataUpdated() {
            for (l in listeners) {
                val listener = l.get()
                listener?.accountBookDataUpdated(this@AccountBook)
            }
        }

        /**
         * The type map is filled only if the base class accepts the ID, and an existing entry is
         * never replaced. IDs shorter than 3 characters are logged as suspicious.
         */
        fun registerNewItem(newItem: SyncableItem) {
            if (super.registerItemWithID(newItem)) {
                val uuid = newItem.uuid
                if (uuid.length < 3) AppDebug.ALL.log("Gotcha! registering ID $uuid with object: $newItem")

                synchronized(objectsByTypeAndID) {
                    val typeMap = makeOrGetMapForSyncablesOfType(newItem.syncItemType)
                    if (!typeMap.containsKey(uuid)) {
                        typeMap[uuid] = newItem
                    }
                }
            }
        }
    }

    var localStorage: LocalStorage? = null
        set(newStorage) {
                // Storage can be set only once. Assigning a different non-null storage later fails
                // the assertion when assertions are enabled, and is silently ignored otherwise.
                if (field != null && field != newStorage) {
                    assert(false) { "Attempting to change the storage for an account book after it has already been set" }
                    return
                }
                newStorage?.book = this
                field = newStorage
            }

    val fileUUID: String?
        @Synchronized get() {
            val storage = localStorage ?: return null

            // The file UUID is created lazily and saved at once, so repeat calls return the same
            // value. Without storage the result is null.
            var fileuuid = storage.getString(DROPBOX_SYNC_UUID, null)
            if (StringUtils.isBlank(fileuuid)) {
                fileuuid = StringUtils.createUniqueID()
                (storage as MutableMap<String?, String?>)[DROPBOX_SYNC_UUID] = fileuuid
                storage.save()
            }
            return fileuuid
        }

    // Runs once until localDataWasReset clears the flag; it replaces the currency table,
    // transaction set, budgets, reminders and other containers with fresh empty ones and drops the
    // root account.
    @Synchronized
    private fun initialize() {
        if (initialised) return
        accountsByNum.clear()

        currencies = CurrencyTable(this)
        rootAccount = null

        transactionSet = TransactionSet(this)
        budgets = BudgetList(this)

        addresses = AddressBook(this)
        reminders = ReminderSet(this)
        onlineInfo = OnlineInfo(this)
        memorizedItems = ReportSpecManager(this)

        initialised = true
    }

    /**
     * Loads the account book on the current thread
     * @param isSyncMaster whether the attached storage container allows change recording
     */
    @Throws(Exception::class)
    fun doInitialLoad(isSyncMaster: Boolean) {
        // initialize() must run before the syncer exists, because loading calls handleNewItem,
        // which writes into transactionSet, currencies and the other lateinit containers.
        initialize()
        val storage = localStorage
        if (storage == null) {
            assert(false) { "Attempted to load an AccountBook that has no storage!" }
            return
        }
        // A second call with an existing syncer does nothing, so the initial load happens at most
        // once per book.
        if (syncer == null) {
            // disable calculating balances until the initial load is finished
            setRecalcBalances(false)
            isMasterSyncer = isSyncMaster
            syncableAccounts = SyncableAccounts(storage)
            Syncer(syncableAccounts).also {
                syncer = it
                it.doInitialLoad()
            }
            setRecalcBalances(true)
        }
    }

    @Synchronized
    @Throws(Exception::class)
    fun saveTrunkFile() {
        syncer?.saveNewTrunkFile(false)
    }

    fun hasCompletedInitialSync(): Boolean {
        val root = rootAccount
        return currencies.currencyCount > 0 &&
                root != null && root.getSubAccountCount() > 0
    }

    @Throws(Exception::class)
    fun startSyncing(syncFolder: SyncFolder, callback: SyncDelegate?, isMasterSyncer: Boolean) {
        // If there is no syncer yet, this returns without doing anything. The sync folder and
        // callback are always applied, but the master flag changes only when the syncer isn't
        // already running.
        val syncer = syncer ?: return
        synchronized(this) {
            AppDebug.ALL.log("starting syncing via $syncFolder isPrimary=$isMasterSyncer")
            if (callback != null) {
                syncer.setCallback(callback)
            }
            syncer.syncFolder = syncFolder
            if (syncer.isRunningInBackground()) return
            this.isMasterSyncer = isMasterSyncer
        }
        syncer.runInBackground()
    }

    @Synchronized
    fun stopSyncing() {
        syncer?.stopSyncing()
    }

    @Synchronized
    fun pauseSyncing() {
        syncer?.pauseThread()
    }

    @Synchronized
    fun resumeSyncing() {
        syncer?.let {
            if (it.isPausing) {
                it.resumeThread()
            }
        }
    }

    //********************************************** Syncable Items ***************************************
    /**
     * @return the currency with the matching UUID
     */
    fun getCurrencyByUUID(currencyID: String?): CurrencyType? {
        if (currencyID == null) return null
        val item = getItemForID(currencyID) as? SyncableItem
        return if (item is CurrencyType) {
            item
        } else null
    }

    private val accountsByNum = HashMap<Int, Account>()
    fun getAccountByUUID(acctID: String?): Account? {
        if (acctID == null) return null
        val item = getItemForID(acctID) as? SyncableItem
        return if (item is Account) {
            item
        } else null
    }

    fun getAccountByNum(acctNum: Int): Account? {
        if (acctNum < 0) return null
        return accountsByNum[acctNum]
    }

    fun getAccountByUUIDOrLegacyNumber(acctID: String?): Account? {
        if (acctID == null || StringUtils.isBlank(acctID)) {
            return null
        }
        // An all-digit ID is first tried as a legacy account number, and falls back to a UUID
        // lookup if no account has that number.
        if (StringUtils.isAllNumber(acctID)) {
            val acct = getAccountByNum(acctID.toInt())
            if (acct != null) return acct
        }
        return getAccountByUUID(acctID)
    }

    //********************************************** AccountBook Initialization ***************************************
    /**
     * Initializes a new, empty account book.
     * @param defaultCurrencyID the ID of the default currency
     */
    @Throws(Exception::class)
    fun initializeNewEmptyAccounts(defaultCurrencyID: String) {
        // The load runs as sync master. The default currency table then replaces the empty one
        // that initialize() created.
        doInitialLoad(true)
        currencies = CurrencyUtil.createDefaultTable(this, defaultCurrencyID)
        createAccountBookStructure()
        // the initial load of the empty book has already made and recorded a root (see
        // performPostLoadVerification): keep that one, so that accounts made under getRootAccount()
        // hang under the root the book records
        val recorded = rootAccount
        val root = recorded ?: Account.makeAccount(this, AccountType.ROOT, null)
        root.setCurrencyType(currencies.baseType)
        recorded?.syncItem()
        setRootAccount(root)
    }

    /**
     * Use this method to initialize an empty book with pre-existing currencies & account
     */
    fun initializeAccounts(rootAccount: Account) {
        initialize()
        createAccountBookStructure()
        setRootAccount(rootAccount)
    }

    //********************************************** Files & Folders ***************************************
    val attachmentsFolder: String
        get() = Syncer.ATTACHMENTS_FOLDER

    val lastModified: Long
        get() {
            // The newest time is taken across the folder, the storage root and the known sync
            // files. Missing files count as 0.
            var lastModified = rootFolder.lastModified()
            localStorage?.let { storage ->
                try {
                    storage.getModified(".")?.let {
                        lastModified = Math.max(lastModified, it.time)
                    }
                } catch (e: Exception) {
                    AppDebug.ALL.log("Unable to get modified date of base folder: $e")
                }
            }
            val rootFile = File(rootFolder, rootAccountFile)
            val syncFolder = File(rootFolder, "safe/tiksync")
            val syncOutFolder = File(rootFolder, "safe/tiksync/out")
            val trunkFile = File(rootFolder, "safe/tiksync/trunk")
            lastModified = Math.max(lastModified, if (rootFile.exists()) rootFile.lastModified() else 0L)
            lastModified = Math.max(lastModified, if (syncFolder.exists()) syncFolder.lastModified() else 0L)
            lastModified = Math.max(lastModified, if (syncOutFolder.exists()) syncOutFolder.lastModified() else 0L)
            lastModified = Math.max(lastModified, if (trunkFile.exists()) trunkFile.lastModified() else 0L)
            return lastModified
        }

    val checkpointFiles: List<File>
        get() {
            val checkpointFileFilter = FileFilter { true }
            val files = ArrayList<File>()
            // listFiles returns null if the checkpoint folder is missing, and then the list is
            // empty.
            for (f in checkpointsFolder.listFiles(checkpointFileFilter).orEmpty()) {
                files.add(f)
            }
            return files
        }

    val temporaryFolder: File
        get() = File(rootFolder, "tmp")

    val encryptedTemporaryFolder: File
        get() = File(rootFolder, "safe/tiksync")

    fun setRootAccount(newRootAccount: Account) {
        // This takes the ReentrantLock itself, so it excludes other holders of bigSyncLock.
        bigSyncLock.withLock {
            rootAccount = newRootAccount
            refreshAccountBalances()  // recache the balances
        }
    }

    fun replaceRootAccount(newRootAccount: Account?) {
        if (rootAccount === newRootAccount) return
        AppDebug.ALL.log(
                "replacing root: " + rootAccount + " (" + (rootAccount?.uuid ?: "<null>") + ") "
                        + "with new root: " + newRootAccount + " (" + (newRootAccount?.uuid ?: "<null>")
        )
        // move all the subaccounts to the new root
        val oldRoot = rootAccount
        if (oldRoot != null) {
            // The children are copied first because setParentAccount changes the old root's
            // subaccount list. A null new root with existing children throws.
            for (subacct in CopyOnWriteArrayList(oldRoot.subAccounts)) {
                subacct.setParentAccount(newRootAccount!!)
            }
        }
        rootAccount = newRootAccount
    }

    fun getRootAccount(): Account {
        return rootAccount!!
    }

    fun getRootAccountNullable(): Account? {
        return rootAccount
    }

    companion object {
        /**
         * DropBox specific code:
         */
        const val DROPBOX_SYNC_UUID = "netsync.dropbox.fileid"
        /**
         * The main account book file has one of the following extensions.
         */
        private const val ACCOUNT_BOOK_EXTENSION = ".pelnovia"
        private const val ARCHIVE_FILE_EXTENSION = ".moneydancearchive"
        private const val ROOT_ACCOUNT_EXTENSION = ".mdinternal"

        /**
         * The root account filename.
         */
        const val LEGACY_ROOT_ACCOUNT_FILE = "root$ROOT_ACCOUNT_EXTENSION"
        @JvmStatic
        val rootAccountFile: String = LEGACY_ROOT_ACCOUNT_FILE

        /**
         * The name of the checkpoint subdirectory
         */
        private const val ACCOUNT_BOOK_CHECKPOINT_SUBDIR = "checkpt"

        /**
         * The delays, in milliseconds, for saving the queued items.
         */
        private const val QUEUE_PURGE_DELAY = 2000L
        private const val QUEUE_PURGE_INTERVAL = 2000L


        /******************************************** Object Management ***************************************/
        @JvmStatic
        fun isValid(book: AccountBook): Boolean {
            return book.isValid
        }

        @JvmStatic
        fun accountBookForFolder(folder: File): AccountBook {
            return AccountBook(folder)
        }

        @JvmStatic
        fun isValidBookName(baseFolder: File?, bookName: String): Boolean {
            val f = getBookFileForName(baseFolder, bookName)
            return f.exists() && f.isDirectory && f.canRead()
        }

        @JvmStatic
        fun isValidBookFile(filename: String): Boolean {
            return filename.endsWith(ACCOUNT_BOOK_EXTENSION) && File(filename).isDirectory && File(filename).canRead()
        }

        @JvmStatic
        fun fakeAccountBook(): AccountBook {
            // Create a temp folder for the fake account book.
            val tmpFolder = File.createTempFile("fake-acctbook", ACCOUNT_BOOK_EXTENSION)
            tmpFolder.delete()
            tmpFolder.mkdirs()
            tmpFolder.deleteOnExit()
            val fakeBook = accountBookForFolder(tmpFolder)
            fakeBook.initialize()
            val absolutePath = tmpFolder.absolutePath
            val storage = AccountBookFileStorage(fakeBook, absolutePath, false, null)
            fakeBook.localStorage = AccountBookCompanionFakeAccountBookClosure(fakeBook, storage)
            fakeBook.doInitialLoad(false)
            fakeBook.syncer?.isFakeFile = true

            //make a useless root account
            val rootAccount = Account(fakeBook)
            fakeBook.rootAccount = rootAccount

            fakeBook.currencies = CurrencyUtil.createDefaultTable(fakeBook, "USD")
            return fakeBook
        }

        @JvmStatic
        fun nullAccountBook(): AccountBook {
            return AccountBook()
        }


        /*********************************************** Name Management ***************************************/
        @JvmStatic
        fun getUnusedFriendlyFileInBase(baseFolder: File): File {
            val defaultBookNames = arrayOf(
                    "Personal Finances",
                    "Business Finances",
                    "My Finances",
                    "My Money",
                    "Moolah",
                    "Personal Accounts",
                    "Pirate Treasure",
                    "Business Accounts",
                    "All My Money",
                    "My Bank Stuff",
                    "My Wealth",
                    "Personal Wealth",
                    "The Green Stuff",
                    "Cash Hoards",
                    "Offshore Books",
                    "Jason Bourne's Safety Deposit Details"
            )
            for (possibleName in defaultBookNames) {
                val possibleFile = getBookFileForName(baseFolder, possibleName)
                if (!possibleFile.exists()) {
                    return possibleFile
                }
            }
            return getUnusedFileNameWithBase(baseFolder, defaultBookNames[0])
        }

        // this will get the next unused book name in the given baseFolder using the given baseName
        // for the name - it will count up using numbers
        @JvmStatic
        fun getUnusedFileNameWithBase(containerFolder: File, baseName: String): File {
            var baseName = baseName
            if (StringUtils.isEmpty(baseName)) {
                baseName = "Finances"
            }

            var possibleFile = getBookFileForName(containerFolder, baseName)
            if (!possibleFile.exists()) {
                return possibleFile
            }

            // Tries "Name 2" up to "Name 400", then falls back to a name with a timestamp suffix.
            for (i in 2 until 401) {
                val possibleName = "$baseName $i"
                possibleFile = getBookFileForName(containerFolder, possibleName)
                if (!possibleFile.exists()) {
                    return possibleFile
                }
            }

            AppDebug.ALL.log(
                    "Warning: we seem to have run out of file names starting with $baseName in ${containerFolder.absolutePath}"
            )
            // we're having trouble generating an available file name that is similar to what the user
            // wanted.  So now we pick a silly one...
            return getBookFileForName(containerFolder, "$baseName-${System.currentTimeMillis()}")
        }

        @JvmStatic
        fun getBookFileForName(containerFolder: File?, bookName: String): File {
            val bn = stripNonFilenameSafeCharacters(bookName)
            val accountBookFolder = bn + ACCOUNT_BOOK_EXTENSION

            return File(containerFolder, accountBookFolder)
        }

        /**
         * Characters that are replaced by stripNonFilenameSafeCharacters
         */
        private val UNSAFE_CHARS = "* . \" / \\ [ ] : ; | = ,".split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()

        @JvmStatic
        fun stripNonFilenameSafeCharacters(filename: String): String {
            var filename = filename
            val sb = StringBuilder(filename)
            // Each unsafe character is replaced with "_"; for example, "A/B.c" becomes "A_B_c".
            // The StringBuilder is never used.
            for (unsafe in UNSAFE_CHARS) {
                if (filename.contains(unsafe)) {
                    filename = filename.replace(unsafe, "_")
                }
            }
            return filename
        }
    }

}
