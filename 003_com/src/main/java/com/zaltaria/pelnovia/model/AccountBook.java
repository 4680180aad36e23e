package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncDelegate;
import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStorage;
import com.zaltaria.tiksync.SyncableDoc;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountBook {
	
	public static final String DROPBOX_SYNC_UUID = "netsync.dropbox.fileid";
	
	    private static final String ACCOUNT_BOOK_EXTENSION = ".pelnovia";
	    private static final String ARCHIVE_FILE_EXTENSION = ".moneydancearchive";
	    
	    private static final String ROOT_ACCOUNT_EXTENSION = ".mdinternal";
	    private static final String ROOT_ACCOUNT_FILE = "root" + ROOT_ACCOUNT_EXTENSION;
	    private static final String ACCOUNT_BOOK_CHECKPOINT_SUBDIR = "checkpt";
	    private CopyOnWriteArrayList<AccountBookListener> listeners = new CopyOnWriteArrayList<AccountBookListener>();
	    /** Listeners for changes to accounts in the AccountBook - uses CopyOnWriteArrayList for thread safety. */
	    private CopyOnWriteArrayList<AccountListener> accountListeners = new CopyOnWriteArrayList<AccountListener>();
	    private ReminderSet reminders; // Reminders in this AccountBook
	    /**
	     * Null until initialize. Only accounts with positive numbers are stored.
	     */
	    private HashMap<Integer /* account number */, Account /* Account */> accountsByNum = null; // Used for translating int pointers to accounts

	    private UndoManagerInterface undoManager = null; // Provides undo capability

	    /**
	     * Type, then UUID, then item. A type's map is created under this object's lock.
	     */
	    private HashMap<String, HashMap<String, SyncableItem>> objectsByTypeAndID = new HashMap<String, HashMap<String, SyncableItem>>();    
	    private String name = null; // the name of the book
	    private File rootDir; // the root directory underwhich the account book resides
	    private ArrayList<String> attachmentFilesToDelete = new ArrayList<String>();
	    private TransactionSet txnSet = null; // transactions in this AccountBook
	    private BudgetList budgets = null; // budgets in this AccountBook
	    private AddressBook addressBook = null; // datastore for the address book
	    private OnlineInfo onlineBankInfo = null; // datastore for online services
	    private ReportSpecManager reportScreenConfig = null; // report and graph settings
	    private Account rootAcct = null;
	    private CurrencyTable currencyTable = null;
	    private SyncableAccounts syncableAccounts = null;
	    private Syncer syncer = null;    
	    private Object bigSyncLock = new Object();
	    private boolean initialised = false;
	    private boolean doRecalcs = true;
	    /**
	     * Starts true so the first allowed refresh runs.
	     */
	    private boolean pendingBalanceRecalc = true;
	    private Object balanceRecalcLock = new Object();
	    private StreamTable publicMetaInfo = new StreamTable();
	    private LocalStorage localStorage = null;
	    /**
	     * Tasks run when syncing stops.
	     */
	    private final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
	    private boolean isMasterSyncer = false;
	    
	    AccountBook(File folder) {
	        // copy the root directory path and strip the extension for the name
	        name = StringUtils.stripExtension(folder.getName());
	        rootDir = folder;
	    }
	    
	    /**
	     * Runs once unless initialised is cleared. It creates fresh collections and clears the
	     * root.
	     */
	    private synchronized void initialize() {
	        if (initialised) {
	            return;
	        }
	        accountsByNum = new HashMap<Integer, Account>();
	        currencyTable = new CurrencyTable(this);
	        rootAcct = null;
	        txnSet = new TransactionSet(this);
	        budgets = new BudgetList(this);
	        addressBook = new AddressBook(this);
	        reminders = new ReminderSet(this);
	        onlineBankInfo = new OnlineInfo(this);
	        reportScreenConfig = new ReportSpecManager(this);
	        this.initialised = true;
	    }

        public LocalStorage getLocalStorage() {
            return this.localStorage;
        }
        
        public synchronized void setLocalStorage(LocalStorage newStorage) {
        	// The storage gets its back-reference to this book before it is stored.
        	newStorage.book = this;
            this.localStorage = newStorage;
        }		
        
        /** returns the UUID for linking with Dropbox */
        public final synchronized String getFileUUID() {
            // A missing or blank key gets a random UUID, which is saved at once so later calls
            // return the same value. Local storage must already be set.
            String key = getLocalStorage().getString(DROPBOX_SYNC_UUID, null);
            if (StringUtils.isBlank(key)) {
                key = java.util.UUID.randomUUID().toString();
                getLocalStorage().put(DROPBOX_SYNC_UUID, key);
                ((LocalStorage)getLocalStorage()).save();
            }
            return key;
        }
	    
	    /** performs the initial sync with storage */
	    public void doInitialLoad(boolean isSyncMaster) throws Exception {
	        // Only the first call creates the syncer, so isSyncMaster counts only then. Recalcs
	        // stay off during the load, and turning them back on runs the pending refresh once.
	        initialize();
	        
	        if (syncer == null) {
	            setRecalcBalances(false);
	            isMasterSyncer = isSyncMaster;
	            syncableAccounts = new SyncableAccounts();
	            syncer = new Syncer(syncableAccounts);
	            syncer.doInitialLoad();
	            setRecalcBalances(true);
	        }
	    }
	    
	    public synchronized void saveTrunkFile() throws Exception {
	        syncer.saveNewTrunkFile(false);
	    }

	    public boolean hasCompletedInitialSync() {
	        // The fields are copied to locals, so a concurrent reset can't null them between the
	        // checks. Returns true only with at least one currency and a root that has at least
	        // one subaccount.
	        CurrencyTable currencies = this.currencyTable;
	        Account root = this.rootAcct;
	        return (currencies != null && currencies.getCurrencyCount() > 0
	                && root != null && root.getSubAccountCount() > 0);
	    }
	    
	    
	    /** lets the syncable document start syncing data */
	    public void startSyncing(SyncFolder syncFolder, SyncDelegate callback, boolean isMasterSyncer) throws Exception {
	        // The callback and folder are replaced on every call. If the syncer is already
	        // running, the call returns before the master flag is changed. runInBackground is
	        // called after the book's monitor is released.
	        synchronized (this) {
	            syncer.setCallback(callback);
	            System.err.println("starting syncing via "+syncFolder);
	            syncer.setSyncFolder(syncFolder);
	            if (syncer.isRunningInBackground()) {
	                return;
	            }
	            this.isMasterSyncer = isMasterSyncer;
	        }
	        syncer.runInBackground();
	    }

	    /** tells the syncable document to stop all syncing activities */
	    public synchronized void stopSyncing() {
	        if (this.syncer == null) {
	            return;
	        }
	        this.syncer.stopSyncing();
	    }
	    
	    /** tells the syncable document to pause all syncing activities */
	    public synchronized void pauseSyncing() {
	        if (this.syncer == null) {
	            return;
	        }
	        this.syncer.pauseThread();
	    }
	    
	    /** tells the syncable document to resume syncing */
	    public synchronized void resumeSyncing() {
	        if (this.syncer == null) {
	            return;
	        }
	        if (this.syncer.isPausing()) {
	            this.syncer.resumeThread();
	        }
	    }

	    // fetches a currency type for the given uuid/id
	    public final CurrencyType getCurrencyByUUID(String currencyID) {
	        // Returns null for a null id, an unknown id, or an item of another type.
	        if (currencyID == null) {
	            return null;
	        }
	        SyncableItem item = getItemForID(currencyID);
	        return (item instanceof CurrencyType) ? (CurrencyType)item : null;
	    }

	    public final Account getAccountByUUID(String acctID) {
	        if (acctID == null) {
	            return null;
	        }
	        SyncableItem item = getItemForID(acctID);
	        return (item instanceof Account) ? (Account)item : null;
	    }
	    
	    // this should only be used by the internal code to resolve a transaction int
	    public final Account getAccountByNum(int acctNum) {
	        // Only positive numbers are ever stored, so 0 also yields null. initialize must have
	        // run first.
	        if (acctNum < 0) {
	            return null;
	        }
	        return accountsByNum.get(acctNum);
	    }
	    
	    // finds the account passed in, and handles the case where string might be a legacy account number
	    public final Account getAccountByUUIDOrLegacyNumber(String acctID) {
	        // A digits-only string is tried as an account number first, then as a UUID. For
	        // example, "12" looks up account number 12 and, if that isn't found, the UUID "12".
	        // Integer.parseInt throws NumberFormatException for digit strings beyond the int
	        // range.
	        if (StringUtils.isAllNumber(acctID)) {
	            Account acct = getAccountByNum(Integer.parseInt(acctID));
	            if (acct != null) {
	                return acct;
	            }
	        }
	        return getAccountByUUID(acctID);
	    }
	    
	    public Syncer getSyncer() {
	        return this.syncer;
	    }
	    
	    /** initialises the first accounts for a data set */
	    public void initializeNewEmptyAccounts(String defaultCurrencyID) throws Exception {
	        // Order: the initial load as sync master creates the syncer. Then the default currency
	        // table replaces the empty one and the folder is created. Finally a parentless ROOT
	        // account is set as root, which requests a balance refresh.
	        doInitialLoad(true);
	        this.currencyTable = CurrencyUtil.createDefaultTable(this, defaultCurrencyID);
	        // Create Account Book structure
	        this.createAccountBookStructure();
	        setRootAccount(Account.makeAccount(this, Account.AccountType.ROOT , /* parent */ null));
	    }
	    	    
	    public void initializeAccounts(Account rootAccount) {
	        initialize();
	    	// No syncer is created here. The result of the folder creation is not checked.
	    	this.createAccountBookStructure();
	        setRootAccount(rootAccount);
	    }    
	    
		 /**
	     * Returns the name of this Account Book without any file prefix or extension.
	     * 
	     * @return the name of this Account Book without any file prefix or extension
	     */
	    public String getName() {
	        return name;
	    }

	    /** Returns the name of the file that contains the root account. */
	    public String getRootAccountFile() {
	    	return ROOT_ACCOUNT_FILE;
	    }

	    /** Returns the name of the directory that contains all Attachments for this AccountBook. */
	    public String getAttachmentsFolder() {
	    	return "attach";
	    }

	    /**
	     * Returns the directory in which AccountBook checkpoints are stored.
	     * 
	     * @return the directory in which checkpoint AccountBook files are stored
	     */
	    public File getCheckpointsFolder() {
	    	return new File(getRootFolder(), ACCOUNT_BOOK_CHECKPOINT_SUBDIR);
	    }

	    /**
	     * Returns the last-modified date associated with this AccountBook (which should
	     * be the most recent last modified date of any of its files).
	     * 
	     * @return the last-modified date associated with this AccountBook
	     */
		public long getLastModified() {
	    	// Each time is in milliseconds since the epoch. The result is the newest of the root
	    	// folder, local storage's ".", the root file and both sync folders. Missing files
	    	// count as 0, and a storage error is logged and skipped.
	    	long lastModified = getRootFolder().lastModified();
	    	LocalStorage storage = this.getLocalStorage();
            if (storage != null) {
                try {
                    lastModified = Math.max(lastModified, storage.getModified(".").getTime());
                }
                catch (Exception e) {
                    System.err.println("Unable to get modified date of base folder: "+e);
                }
            }	        
	        File rootFile = new File(getRootFolder(), getRootAccountFile());
	        File syncFolder = new File(getRootFolder(), "safe/tiksync");
            File syncOutFolder = new File(getRootFolder(), "safe/tiksync/out");
	        lastModified = Math.max(lastModified, rootFile.exists()?rootFile.lastModified():0);
            lastModified = Math.max(lastModified, syncFolder.exists()?syncFolder.lastModified():0);
            lastModified = Math.max(lastModified, syncOutFolder.exists()?syncOutFolder.lastModified():0);
	        return lastModified;
	    }
	    
	    /**
	     * Returns the set of checkpoint files associated with this AccountBook.
	     * 
	     * @return the set of checkpoint files associated with this AccountBook
	     */
	    public List<File> getCheckpointFiles() {
	    	// The filter accepts every entry of the checkpoint folder, subfolders included.
	    	FileFilter checkpointFileFilter = new FileFilter() {
	    		 
	            @Override
	            public boolean accept(File file) {
	               return true;
	            }
	        };
	        List<File> files = new ArrayList<File>();
	        File[] checkpointFiles = getCheckpointsFolder().listFiles(checkpointFileFilter);
	        if (checkpointFiles == null) {
	            return files;
	        }
	        for (File f : checkpointFiles) {
	        	files.add(f);
	        }
	        return files;
	    }

	    public File getRootFolder() {
	        return rootDir;
	    }
	    
	    public File getTemporaryFolder() {
	    	return new File(rootDir, "tmp");
	    }
	    
	    public File getEncryptedTemporaryFolder() {
	    	// This is the same "safe/tiksync" folder that getLastModified checks.
	    	return new File(getRootFolder(), "safe/tiksync");
	    }
	    
	    public UndoManagerInterface getUndoManager() {
	        return undoManager;
	    }
	    
	    public void setUndoManager(UndoManagerInterface undoManager) {
	        this.undoManager = undoManager;
	    
	    }
	    
	    /**
	     * The root swap and the refresh happen under the sync lock, so they don't interleave with
	     * sync updates. refreshAccountBalances then takes balanceRecalcLock inside it, so
	     * bigSyncLock is always taken first.
	     */
	    void setRootAccount(Account newRootAccount) {
	        synchronized (this.bigSyncLock) {
	            this.rootAcct = newRootAccount;
	            refreshAccountBalances();
	        }
	    }

	    void replaceRootAccount(Account newRootAccount) {
	        // Moving to the same root is a no-op. The old root's subaccounts are moved under the
	        // new root by iterating a copy, because setParentAccount changes the old root's list
	        // while the loop runs. Balances are not recalculated here.
	        if (this.rootAcct == newRootAccount) {
	            return;
	        }
	        
	        System.err.println("replacing root: "+this.rootAcct+" ("+(this.rootAcct == null? "" : this.rootAcct.getUUID())+") "+
	                           "with new root: "+newRootAccount+" ("+(newRootAccount == null? "" : newRootAccount.getUUID()));
	        
	        Account oldRoot = this.rootAcct;
	        // to avoid issues, let's move the subaccounts to this new root account from the old
	        if (oldRoot != null) {
	            for (Account subacct : new CopyOnWriteArrayList<Account>(oldRoot.getSubAccounts())) {
	                subacct.setParentAccount(newRootAccount);
	            }
	        }
	        this.rootAcct = newRootAccount;
	    }
	    
	    public Account getRootAccount() {
	        return rootAcct;
	    }

	    public TransactionSet getTransactionSet() {
	        return txnSet;
	    }
	    
	    public CurrencyTable getCurrencies() {
	        return currencyTable;
	    }

	    public ReminderSet getReminders() {
	        return reminders;
	    }
	    
	    public BudgetList getBudgets() {
	        return budgets;
	    }
	    
	    public AddressBook getAddresses() {
	        return addressBook;
	    }
	    
	    public OnlineInfo getOnlineInfo() {
	        return onlineBankInfo;
	    }
	    
	    public ReportSpecManager getMemorizedItems() {
	        return reportScreenConfig;
	    }
	    
	    //-------------------------------------------
	    
        public boolean equals(Object obj) {
            // Two books are equal when their root folders are equal.
            if ((obj != null) && obj instanceof AccountBook) {
                return ((AccountBook)obj).getRootFolder().equals(this.getRootFolder());
            } else {
                return false;
            }
        }

	    
	    /**
	     * Creates a new folder for this AccountBook to store its data in.
	     * 
	     * @return <code>false</code> if the folder cannot be created, or <code>true</code> if it already exists or could
	     *         be successfully created
	     */
	    protected boolean createAccountBookStructure() {

	        // Any existing path counts as success. Returns false only when mkdirs fails.
	        File rootFolder = getRootFolder();
	        if (!rootFolder.exists()) {
		        if (!rootFolder.mkdirs()) {
		        	return false;
		        }
	        }
	        return true;
	    }

	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public String toString() {
	        return getName();
	    }

	    /**
	     * Whether this AccountBook is valid - checks if the root folder is an existing directory with the correct
	     * extension for an AccountBook folder.
	     * 
	     * @return whether this AccountBook is valid
	     */
	    public boolean isValid() {
	        return sanityCheck();
	    }
	    
	    public static boolean isValid(AccountBook book) {
	    	return book.isValid();
	    }

	    public static AccountBook accountBookForFolder(File folder) {
	    	return new AccountBook(folder);
	    }
	    
	    
	    public static boolean isValidBookName(File baseFolder, String bookName) {
	    	File f = getBookFileForName(baseFolder, bookName);
	    	return f.exists() && f.isDirectory() && f.canRead();
	    }
	    
	    
	    public static boolean isValidBookFile(String filename) {
	    	// The extension check is case-sensitive (String.endsWith).
	    	return filename.endsWith(ACCOUNT_BOOK_EXTENSION) && new File(filename).isDirectory() && new File(filename).canRead();
	    }
	    
	    /**
	     * Checks that the AccountBook folder exists, is a directory and has the specified extension.
	     * 
	     * @return whether the AccountBook folder exists, is a directory and has the specified extension
	     */
	    private boolean sanityCheck() {
	        File book = getRootFolder();
	        return book.exists() && book.isDirectory() && book.getName().endsWith(ACCOUNT_BOOK_EXTENSION);
	    }

	    /** sets the public meta-data information */
	    public void setPublicMetaData(StreamTable newMetaInfo) {
	        // Both directions deep-clone, so changing a table after setting it, or one returned by
	        // the getter, doesn't alter the stored copy. Change the returned copy and set it back.
	        this.publicMetaInfo = newMetaInfo.deepClone();
	    }
	    
	    /** returns any public meta data; will return an empty table if never set */
	    public StreamTable getPublicMetaData() {
	        return publicMetaInfo.deepClone();
	    }
	    
	    /**
	     * Order: listeners are cleared first, the syncer is stopped before local storage is
	     * compressed, and registered attachments are deleted last.
	     */
	    public void cleanUp() {
	        if (reminders != null) { 
	        	reminders.clearListeners(); 
	        } // Clear entries
	        if (txnSet != null) {
	        	txnSet.clearListeners();
	        }
	        if (currencyTable != null) {
	        	currencyTable.clearListeners();
	        }
	        if (budgets != null) {
	        	budgets.clearListeners();
	        }
            this.accountListeners.clear();
            Syncer syncer = getSyncer();
            if (syncer != null) {
                syncer.stopSyncing();
                syncer.compressLocalStorage();
            }
            
            this.cleanupDeletedAttachments();
	    }

	    // adds the specified file to the list of items to delete on cleanup
	    public void registerAttachmentForDeletion(String attachmentPath) {
	    	// The same path may be registered more than once. unregisterAttachmentForDeletion
	    	// removes all copies.
	    	this.attachmentFilesToDelete.add(attachmentPath);
	    }
	    
	    // removes the specified attachment path from the list of files to delete
        public void unregisterAttachmentForDeletion(String attachmentPath) {
            // remove all instances of this path
            while (attachmentFilesToDelete.remove(attachmentPath)) {
            }
        }
        
	    // deletes any attachments that were registered for deletion from local storage
	    public void cleanupDeletedAttachments() {
	        // A failure is logged and the loop goes on. The list is not cleared, so a later call
	        // tries the same paths again.
	        for (String attachmentToDelete : this.attachmentFilesToDelete) {
	            try {
	                getLocalStorage().delete(attachmentToDelete);
	            } catch (Exception e) {
	                System.err.println("Error deleting attachment: "+attachmentToDelete+": "+e);
	            }
	        }
	    }
	    
// Listening //////////////////////////////	    
	    public void addListener(AccountBookListener listener) {
	        listeners.add(listener);
	    }

	    public void removeListener(AccountBookListener listener) {
	    	listeners.remove(listener);
	    }

        private ArrayList<MDFileListener> fileListeners = new ArrayList<MDFileListener>();
        public void addFileListener(MDFileListener listener) {
            // Duplicates are ignored.
            if (!fileListeners.contains(listener)) {
                fileListeners.add(listener);
            }
        }
        public void removeFileListener(MDFileListener listener) {
            if (fileListeners.contains(listener)) {
                fileListeners.remove(listener);
            }
        }
	    
	    public final void addAccountListener(AccountListener listener) {
	        accountListeners.add(listener);
	    }
	    
	    public final void removeAccountListener(AccountListener listener) {
	    	accountListeners.remove(listener);
	    }
	    
	    void clearListeners() {
	        accountListeners.clear();
	    }
	    
	    /**
	     * Events are held back only while a sync document exists and hasn't finished its initial
	     * load. Before doInitialLoad they are still sent. A listener's exception is swallowed, so
	     * the remaining listeners are still called.
	     */
	    void notifyAccountDeleted(Account parent, Account deletedAcct) {
	        // don't bother if we're not ready to send out updates
	        if (this.syncableAccounts == null || this.syncableAccounts.getIsFinishedInitialLoad()) {
	            for (AccountListener listener : accountListeners) {
	                try{
	                    listener.accountDeleted(parent, deletedAcct);
	                } catch (Exception e) {

	                }
	            }
	        }
	    }

	    void notifyAccountAdded(Account parent, Account newAccount) {
            // don't bother if we're not ready to send out updates
	        if (this.syncableAccounts == null || this.syncableAccounts.getIsFinishedInitialLoad()) {
	            for (AccountListener listener : accountListeners) {
	                try{
	                    listener.accountAdded(parent, newAccount);
	                } catch (Exception e) {

	                }
	            }
	        }
	    }
	    
	    public void notifyAccountModified(Account acct) {
            // don't bother if we're not ready to send out updates
	        if (this.syncableAccounts == null || this.syncableAccounts.getIsFinishedInitialLoad()) {
	            for (AccountListener listener : accountListeners) {
	                try{
	                    listener.accountModified(acct);
	                } catch (Exception e) {

	                }
	            }
	        }
	    }

        void notifyBalanceChanged(Account acct) {
            // don't bother if we're not ready to send out updates
            if (this.syncableAccounts == null || this.syncableAccounts.getIsFinishedInitialLoad()) {
                for (AccountListener listener : accountListeners) {
                    try{
                        listener.accountBalanceChanged(acct);
                    } catch (Exception e) {

                    }
                }
            }
        }
	    
        /**
         * Recalculates every balance from scratch, or only marks it pending while recalcs are off
         * or the initial load hasn't finished. Returns true only when a recalculation ran and some
         * balance listener reported a change.
         */
        public boolean refreshAccountBalances() {
            Account root = null;
            boolean wereChanges = false;
	        synchronized (this.balanceRecalcLock) {
	            // avoid recalcs if we're loading or syncing
	            if (!doRecalcs || this.syncableAccounts == null || !this.syncableAccounts.getIsFinishedInitialLoad()) {
	                pendingBalanceRecalc = true;
	            } else {
	                root = getRootAccount();
	                if (null != root) {
	                    // zero out the balances
	                    root.zeroAllBalances();
	                    // Balances are zeroed and then rebuilt from the whole transaction set.
	                    // Zeroing comes first, so every total comes only from the transactions.
	                    getTransactionSet().calculateAcctBalances();
                        wereChanges = root.checkBalanceListeners();
	                }
	                pendingBalanceRecalc = false;
	            }
	        }
	        // Listeners are called after balanceRecalcLock is released, so a listener that
	        // triggers another refresh doesn't run inside the lock.
	        if (wereChanges) {
	            // notify model listeners, if there were changes
                for(AccountBookListener listener : this.listeners) {
                    if (listener != null) {
                        listener.balancesHaveChanged(this);
                    }
                }
                notifyBalanceChanged(root);
	        }
	        return wereChanges;
	    }
        
        public void refreshAccountBalancesAsync() {
        }
        
        private Runnable AccountBalanceRefresher = new Runnable() {

            @Override
            public void run() {
                refreshAccountBalances();
            }
          
        };

        // default time to wait to begin processing the queue, in milliseconds
        private final static long QUEUE_PURGE_DELAY = 2000L;
        // the default interval to check the queue for any new items, in ms
        private final static long QUEUE_PURGE_INTERVAL = 2000L;
        
        /**
         * Turning recalcs on when they were off runs any pending refresh right away. Turning them
         * off, or setting the current value again, only stores the flag. For example, false during
         * a load marks changes pending, and the later true performs one refresh.
         */
        public void setRecalcBalances(boolean doRecalcs) {
            if (doRecalcs && this.doRecalcs != doRecalcs) {
                this.doRecalcs = doRecalcs;
                if (pendingBalanceRecalc) {
                    this.refreshAccountBalances();
                }
            } else {
                this.doRecalcs = doRecalcs;
            }
	    }
	    
	    public boolean getRecalcBalances() {
	        return doRecalcs;
	    }
	    
		public boolean logRemovedItems(List<PelnoviaSyncableItem> itemsToRemove) {
            // Pending modifications are flushed before the deletions are logged, so no queued
            // change to an item reaches the log after that item's deletion. If the flush fails,
            // nothing is logged and false is returned.
            if (!processQueuedItems()) {
                return false; // this could be bad
            }
		    ArrayList<SyncRecord> logEntries = new ArrayList<SyncRecord>();
		    // Each removal becomes one record labelled "del." plus the item type, carrying the
		    // UUID. For example, a "txn" with id "abc" gives label "del.txn" and id "abc". All
		    // records go to the syncer in a single addTxns call.
		    for (PelnoviaSyncableItem removedItem : itemsToRemove) {
		        SyncRecord logEntry = new SyncRecord();
		        String itemID = removedItem.getUUID();
		        logEntry.setLabel("del." + removedItem.getSyncItemType());
		        logEntry.put("id", itemID);
		        logEntries.add(logEntry);
		    }
		    try {
                getSyncer().addTxns(logEntries);
            } catch (Exception e) {
                System.err.println("Unable to log local deletion(s): "+e);
                e.printStackTrace(System.err);
                return false;
            }
		    loggedChange();
		    return true;
		}
		
		public boolean logRemovedItem(PelnoviaSyncableItem removedItem) {
		    return logRemovedItems(Arrays.asList(removedItem));
		}
		
		// registers the item without logging it for syncing
		public void registerNewItemWithoutSyncing(SyncableItem newItem) {
		    // Does nothing before doInitialLoad has created the sync document.
		    if (syncableAccounts != null) {
		        syncableAccounts.registerNewItem(newItem);
		    }
		}
	    
	    /**
	     * Adds the item without the duplicate check done by queueModifiedItem, and flushes the
	     * queue at once. The lock is reentrant, so processQueuedItems can take it again.
	     */
	    public boolean logModifiedItem(PelnoviaSyncableItem modifiedItem) {
            synchronized (queuedItems) {
                queuedItems.add(modifiedItem);
                return processQueuedItems();
            }
	    }
	    
	    public boolean logModifiedItems(List<PelnoviaSyncableItem> modifiedItems) {
            synchronized (queuedItems) {
                queuedItems.addAll(modifiedItems);
                return processQueuedItems();
            }    
	    }

	    private final ArrayList<PelnoviaSyncableItem> queuedItems = new ArrayList<PelnoviaSyncableItem>();
        private long nextPurgeTime = 0L;
        
        /** Queues the item so it will be written to the sync log later on */
        void queueModifiedItem(PelnoviaSyncableItem item) {
            // Duplicates (by equals) are skipped. The purge time is set to 2000 ms from now unless
            // an earlier purge is already due. The shared task is added to runnables only once,
            // and threads waiting on runnables are woken.
            synchronized (queuedItems) {
                // avoid duplicates
                if (!queuedItems.contains(item)) {
                    queuedItems.add(item);
                }
            }
            
            // schedule a purge 
            long nextTime = System.currentTimeMillis() + QUEUE_PURGE_DELAY;
            // nextPurgeTime of 0 means no purge is scheduled. Otherwise it only moves earlier,
            // never later.
            if (this.nextPurgeTime <= 0 || this.nextPurgeTime > nextTime) {
                nextPurgeTime = nextTime;
            }
            synchronized (runnables) {
                boolean added = runnables.contains(saveQueuedItemsTask);
                if (!added) {
                    runnables.add(saveQueuedItemsTask);
                }
                synchronized (runnables) {
                    runnables.notify();
                }
            }
        }

        /** called to save the transaction log immediately */
        public boolean save() {
            // The queue must flush before the log is synced. If there is no syncer, the flush
            // returns false, so syncTxnLogToStorage is never reached without one.
            if (!processQueuedItems()) {
                return false;
            }

            try {
                syncer.syncTxnLogToStorage();
                return true;
            } catch (Exception e) {
                System.err.println("Error syncing transaction log: "+e);
                return false;
            }
        }

	    /**
	     * Writes every queued item to the sync log as a "mod.<type>" record. Returns false when
	     * there is no syncer yet, and true when the queue is empty. It iterates a copy, so
	     * removing written items mid-loop is allowed. An item leaves the queue only after addTxn
	     * succeeds. On the first failure it returns false, and that item plus all later ones stay
	     * queued for the next purge.
	     */
	    boolean processQueuedItems() {
	        Syncer syncer = getSyncer();
	        if (syncer == null) {
	            return false;
	        }
            synchronized (queuedItems) {
                try {
                    if (queuedItems.size() <= 0) {
                        return true;
                    }
                    boolean changed = false;
                    for (SyncableItem modifiedItem : new ArrayList<PelnoviaSyncableItem>(queuedItems)) {
                        SyncRecord logEntry = new SyncRecord();
                        // a quick sanity check to see that we're not logging something whose UUID doesn't exist in our system
                        String itemID = modifiedItem.getUUID();
                        // An item whose UUID the sync document doesn't know yet is registered
                        // first, so the logged change refers to a known ID.
                        if (getItemForID(itemID) == null) {
                            registerNewItemWithoutSyncing(modifiedItem);
                        }
                        logEntry.setLabel("mod." + modifiedItem.getSyncItemType());            
                        modifiedItem.itemWillSync(logEntry);
                        changed = true;
                        try {
                            syncer.addTxn(logEntry);
                            // remove after we write it successfully
                            queuedItems.remove(modifiedItem);
                        } catch (Exception e) {
                            System.err.println("Unable to log local change: "+e);
                            e.printStackTrace(System.err);
                            return false;
                        }
                    }
                    if (changed) {
                        loggedChange();
                        // getLastModified also looks at the sync folders, so the root folder's own
                        // timestamp is raised to the newest of them. Failures here are ignored,
                        // because the log entries are already written.
                        try {
                            // let's update the last modified date of the root folder!
                            if (getLastModified() > getRootFolder().lastModified()) {
                                getRootFolder().setLastModified(getLastModified());
                            }
                        } catch (Throwable th) {
                            if (Syncer.DEBUG) {
                                System.err.println("Error updating last modified date on root folder: "+th);
                            }
                        }
                    }
                } catch (java.util.ConcurrentModificationException e) {
                    e.printStackTrace(System.err);
                }
            }
            return true;
	    }
	    
	    
	    /** Ensures that the loaded data is consistent, that accounts are sorted and that totals are
	     * properly calculated.  */
	    public void performPostLoadVerification() {
	        // Sanity check that there is a base currency type
            CurrencyTable currencies = getCurrencies();
            
            // Order matters below. Currencies are verified first. Then snapshots and splits are
            // wired to their currencies, and only then sorted. Next accounts are indexed and the
            // root resolved, then orphans are attached, then budgets and transactions are
            // repaired. The balances are recalculated last.
            CurrencyType baseCurr = currencies.getBaseType();
	        if(baseCurr == null) {
	            System.err.println("Error: no base currency has been set");
	        }
            List<SyncableItem> items = getItemsWithType("curr");
            for (SyncableItem curr : items) {
                if (!(curr instanceof CurrencyType)) {
                    continue;
                }
                ((CurrencyType)curr).performPostLoadVerification();
            }
            // any snapshots which don't get wired into the currencies correctly should be deleted
            long orphanSnaps = 0L, totalSnaps = 0L;
            // A snapshot counts as an orphan when registerWithCurrency fails. The log reports both
            // counts, for example "3 of 120", and all orphans are logged as removed in one batch.
            CurrencySnapshot snap;
            List<PelnoviaSyncableItem> orphans = new ArrayList<PelnoviaSyncableItem>();
            for (SyncableItem snapObj : getItemsWithType("csnap")) {
                if (!(snapObj instanceof CurrencySnapshot)) {
                    continue;
                }
                snap = (CurrencySnapshot)snapObj;
                if (!snap.registerWithCurrency()) {
                    orphanSnaps ++;
                    orphans.add(snap);
                }
                totalSnaps ++;
            }
            if (orphanSnaps > 0) {
                // let's delete it!
                System.err.println("info: "+orphanSnaps+" of "+totalSnaps+" currency or security snapshots were orphans. Pruning!");
                logRemovedItems(orphans);
            }
            // historical snapshots of the base currency are useless, so we delete them
            orphans.clear();
            // The orphans list is reused for the base currency's snapshots and cleared again after
            // logging.
            if (baseCurr != null) {
                orphans.addAll(baseCurr.getSnapshots());
            }
            if (orphans.size() > 0) {
                System.err.println("info: base currency ("+baseCurr.getName()+") had "+orphans.size()+" useless historical snapshots. Pruning!");
                logRemovedItems(orphans);
                orphans.clear();
            }
             
            for (SyncableItem snapObj : getItemsWithType("csnap")) {
                if (!(snapObj instanceof CurrencySnapshot)) {
                    continue;
                }
                ((CurrencySnapshot)snapObj).performPostLoadVerification();
            }
            
            // any stock splits must be added to the currency?
            
            List<SyncableItem> splits = getItemsWithType("csplit"); 
            for (SyncableItem split : splits) {
                if (!(split instanceof CurrencySplit)) {
                    continue;
                }
                ((CurrencySplit)split).registerWithCurrency();
            }
            
            // Sorting runs only after every snapshot and split has been registered, so the sorted
            // lists include them.
            List<SyncableItem> currencies2 = getItemsWithType("curr"); 

            for (SyncableItem curr : currencies2) {
                if (!(curr instanceof CurrencyType)) {
                    continue;
                }
                ((CurrencyType)curr).sortSnapshots();
                ((CurrencyType)curr).sortStockSplits();
            }
            
            List<SyncableItem> accounts = getItemsWithType("acct");

	        for (SyncableItem acct : accounts) {
	        	Account account = (Account)acct;
                // Only positive legacy account numbers are indexed. Throughout this class, zero
                // and negative numbers are never stored in accountsByNum.
                int oldBrokenAccountNum = account.acctNum;
                if (oldBrokenAccountNum > 0) {
                    accountsByNum.put(oldBrokenAccountNum, account);
                }
	            account.ensureAccountStructure();
	        }
	        Account root = getRootAccount();
	        if(root == null) {
	            System.err.println("Warning: no root account was found!  Re-adding.");
	            // With no root, every ROOT-type account is scanned and the last one found becomes
	            // the root. Accounts with no parent are collected to hang under it. If none is
	            // ROOT, a new root is created with the base currency and the book's name, and
	            // synced.
	            List<Account> topLevelAccounts = new ArrayList<Account>();
	            Account newRoot = null;
	            // scan for a new root account
	            for (SyncableItem acct : getItemsWithType("acct")) {
	            	Account account = (Account)acct;
	                if (account.getAccountType() == Account.AccountType.ROOT) {
	                    newRoot = account;
	                } else {
	                    if (account.getParentAccount() == null)
	                        topLevelAccounts.add(account);
	                }
	            }
	            if (newRoot == null) {
	            	newRoot = new Account(this);
 	                newRoot.setEditingMode();
	                newRoot.setAccountType(Account.AccountType.ROOT);
	                newRoot.setCurrencyType(getCurrencies().getBaseType());
	                newRoot.setAccountName(getName());
	                newRoot.syncItem();
	            } 
	            // set any top-level accounts to be a child of this new root
	            for (Account topLevelAccount : topLevelAccounts) {
	                topLevelAccount.setParentAccount(newRoot);
	            }
	            setRootAccount(newRoot);
	            root = newRoot;
	        } else {
	            // check to see if there are multiple root accounts
	            List<Account> extraRoots = root.getSubAccounts(new AcctFilter() {
	                public boolean matches(Account acct) {
	                    return acct.getAccountType() == Account.AccountType.ROOT;
	                }
	
	                public String format(Account acct) {
	                    return null;
	                }    
	            });
	            // The repair runs only when more than one ROOT-type account sits under the current
	            // root.
	            if (extraRoots.size() > 1) {
	                fixDuplicateRoots();
	            }
	        }
            // ensure that there aren't any orphan accounts
	        List<Account> orphanAccounts = new ArrayList<Account>();
	        for(SyncableItem item : getItemsWithType("acct")) {
                if (!(item instanceof Account)) {
                    continue;
                }
            	Account acct = (Account)item;
	            acct.ensureAccountStructure();
	            if (acct.equals(root)) {
	                continue;
	            }
	            if(acct.getParentAccount() == null) {
	                orphanAccounts.add(acct);
	            }
	        }
				
	        for(Account acct : orphanAccounts) {
	            acct.setParentAccount(root);
	            acct.syncItem();
	        }
            if (getRootAccount().getParameter("budget_info") != null) {
                //this is pre v1.0 budget archive
                Legacy.updateLegacyBudgets(this);
            }  
            // if there are any budget items without a budget, then we need to create a new budget
            // object and move that budget item into the new one.
            for (SyncableItem item : getItemsWithType("bdgtitem")) {
                BudgetItem budgetItem = (BudgetItem)item;
                if (budgetItem.getBudget() != null) {
                    continue;
                }
                System.err.println("found budget item without a budget container: "+budgetItem.getSyncInfo());
                String budgetID = budgetItem.getParameter("bdgtid", null);
                SyncRecord budgetInfo = new SyncRecord();
                budgetInfo.put("id", budgetID);
                Budget newBudget = new Budget(this);
                newBudget.itemWasUpdated(budgetInfo);
                newBudget.setName("Restored Budget ("+DateUtil.getStrippedDateInt()+")");
                newBudget.setPeriodType(PeriodType.MONTH);
                newBudget.syncItem();
                System.err.println("  restored a budget to prevent the item from being orphaned: "+newBudget.getSyncInfo());
                budgetItem.setBudget(newBudget);
            }
            
            // make sure that each transaction points to a valid account
            for (SyncableItem item : getItemsWithType("txn")) {
                AbstractTxn txn = (AbstractTxn)item;
                if (!(txn instanceof ParentTxn)) {
                    continue;
                }
                boolean needsSync = ensureAccountForTxn(txn);
                
                for (int i = 0; i < txn.getOtherTxnCount(); i++) {
                    AbstractTxn splitTxn = txn.getOtherTxn(i);
                    if (ensureAccountForTxn(splitTxn)) {
                        needsSync = true;
                    }
                }
                
                if (needsSync) {
                    txn.syncItem();
                }
            }
	        root.sortAccounts(false);
			refreshAccountBalances();
	    }

	    /** The dataset has multiple root accounts - this is bad. However let's find them, and try to
	     * convert one of them into a bank account.*/
	    void fixDuplicateRoots() {
            // The candidates are the ROOT-type subaccounts of the current root. The caller only
            // gets here with more than one, so get(0) exists. Candidates are compared pairwise,
            // starting from the first.
            List<Account> extraRoots = getRootAccount().getSubAccounts(new AcctFilter() {
                public boolean matches(Account acct) {
                    return acct.getAccountType() == Account.AccountType.ROOT;
                }
                public String format(Account acct) {
                    return null;
                }    
            });
            System.err.println("warning: there were multiple root accounts.  Converting some to bank accounts!");
            Account rootToKeep = extraRoots.get(0);
            for (Account extraRoot : extraRoots) {
                System.err.println("---------------------");
                System.err.println("root account: "+extraRoot+" (subaccounts: "+extraRoot.getSubAccountCount()+"; id: "+extraRoot.getUUID()+") ");
                for (Account subacct : extraRoot.getSubAccounts()) {
                    System.err.println("  subacct: "+subacct+" (subaccounts: "+subacct.getSubAccountCount()+"; id: "+subacct.getUUID()+") ");
                }
                System.err.println("  info: "+extraRoot.getSyncInfo().toMultilineHumanReadableString());
                if (extraRoot == rootToKeep) {
                    continue;
                }
                // choose between the former and latter
                rootToKeep = chooseCorrectRoot(rootToKeep, extraRoot);
            }
            // convert all other root accounts to banks (but move their subaccounts to the one we're keeping!)
            List<Account> rootsToConvert = new ArrayList<Account>(extraRoots);
            // Every other candidate hands its subaccounts to the kept root and becomes a BANK
            // account. The kept candidate then becomes the book's root, and full verification runs
            // again. That second pass repeats this repair only if more than one ROOT-type account
            // remains under the new root.
            rootsToConvert.remove(rootToKeep);
            for (Account rootToConvert : rootsToConvert) {
                for (Account subacct : new ArrayList<Account>(rootToConvert.getSubAccounts())) {
                    subacct.setParentAccount(rootToKeep);
                    subacct.syncItem();
                }
                rootToConvert.setAccountType(Account.AccountType.BANK);
                rootToConvert.syncItem();
            }
            this.rootAcct = rootToKeep;
            System.err.println("kept root: "+this.rootAcct.getAccountName());
            System.err.println("-========");
            
            // reverify all the data
            performPostLoadVerification();
	    }
	    
	    /** Using basic heuristics, we try to pick the "real" root account out of two */ 
	    private Account chooseCorrectRoot(Account firstRoot, Account secondRoot) {
            // check 1 - prefer the account whose account number is zero
            if (firstRoot.getAccountNum() == 0) {
                // The first root wins if its account number is 0, then the second. Otherwise the
                // one whose sync info has more keys wins, and a tie keeps the first. For example,
                // 12 keys against 15 picks the second.
                return firstRoot;
            } 
            if (secondRoot.getAccountNum() == 0) {
                return secondRoot;
            }
            // check 2 - find the one with the most data
            Account rootToKeep = firstRoot;
            if (firstRoot.getSyncInfo().keySet().size() < secondRoot.getSyncInfo().keySet().size()) {
                rootToKeep = secondRoot;
            }
            return rootToKeep;
	    }
	    
        /**
         * Ensures that the specified txn has a valid account associated with it, otherwise
         * creates a restored account for it.
         * 
         * @param txn the transaction to check
         * @return <code>true</code> if the specified txn had to be attached to a different account, <code>false</code> otherwise
         */
	    private boolean ensureAccountForTxn(AbstractTxn txn) {
	        // is there an account?
            Account acct = txn.getAccount();
            // Returns true only when the txn was moved to a new account. A txn with no other txns
            // is deleted if it is a parent and returns false. An account that isn't ROOT is
            // accepted as is. A ROOT account is also accepted when the stored "acctid" equals its
            // UUID, but a warning is printed.
            int acctNum;
            if (txn.getOtherTxnCount() <= 0) {
                System.err.println("Found invalid txn: "+txn + " - will delete");
                if (txn instanceof ParentTxn) {
                    txn.deleteItem();
                }
                return false;
            }
            if (acct != null) {
                if (acct.getAccountType() != Account.AccountType.ROOT) {
                    return false;
                }
                
                
                String acctID = txn.getParameter("acctid", null);
                if (acctID != null && acct.getUUID().equals(acctID)) {
                    System.err.println("warning: transaction is assigned to root account: "+txn);
                    return false;
                }
            }

    	    // fix the transaction somehow - get the account numeric value (if stored)
    	    acctNum = txn.getIntParameter("acct", 0);

    	    // get the account id (if stored)
    	    String acctID = txn.getParameter("acctid", null);
    	    
    	

            // we don't have an account at all - make a dummy one
            String nameSuffix = (acctNum > 0) ? (" num="+acctNum) : "";
            // The "Restored" name records whatever the txn still knows. For example, acct=7 and
            // acctid "a1" give "Restored num=7 id=a1 " followed by the date stamp. Splits get an
            // EXPENSE account and parents get a BANK account, both under the root.
            nameSuffix += (StringUtils.isBlank(acctID) ? "" : (" id="+acctID));
            nameSuffix += (" "+DateUtil.getStrippedDateInt());
            Account.AccountType acctType = txn instanceof SplitTxn ? Account.AccountType.EXPENSE : Account.AccountType.BANK;
            Account newAccount = Legacy.makeAccount(this, "Restored"+nameSuffix, acctNum, acctType, 
                    getCurrencies().getBaseType(), null, null, rootAcct, 0L);
            // The new account takes the txn's stored acctid as its own id.
            if (acctID != null) {
                newAccount.info.put("id", acctID);
            }
            newAccount.resetDirtyFlags();
            
            // only re-assign the account if there was no stored account number
            if (acctNum <= 0) {
                txn.setAccount(newAccount);
                return true;
            }
            return false;
	    }
	    
	    public void setFinishedInitialLoad(boolean b) {
	        if (this.syncableAccounts != null) {
	            this.syncableAccounts.setFinishedInitialLoad(b);
	        }
	    }
	    
	    boolean isFinishedInitialLoad() {
	        return this.syncableAccounts != null && this.syncableAccounts.getIsFinishedInitialLoad();
	    }
	    
	    /**
	     * Name and folder change only after the rename succeeds. Otherwise an IOException names
	     * both paths.
	     */
	    public void moveToFolder(File newFolder) throws IOException {
	        File oldFolder = getRootFolder();
	        if(!oldFolder.renameTo(newFolder)) {
	            throw new IOException("Unable to rename folder from \""+oldFolder.getAbsolutePath()+"\" to \""+newFolder.getAbsolutePath()+"\"");
	        }
	        name = StringUtils.stripExtension(newFolder.getName());
	        rootDir = newFolder;
	    }

	    /**
	     * One shared instance, so the contains check in queueModifiedItem can recognise it.
	     */
	    private Runnable saveQueuedItemsTask = new AutoSaveTask();
	    
	    private class AutoSaveTask implements Runnable {
	        
	        /**
	         * Rescheduling is in finally, so the next purge 2000 ms later is booked even if
	         * processing throws.
	         */
	        public void run() {
	            try {
	                processQueuedItems();
	            } finally {
	                scheduleQueuePurgeInMillisecondsFromNow(QUEUE_PURGE_INTERVAL);
	            }
	        }
	    }
	    
	    /**
	     * Schedules processing of the queued items this many milliseconds from now; a non-positive
	     * value clears the scheduled time.
	     * 
	     * @param inXMilliseconds the delay in milliseconds
	     */
	    public void scheduleQueuePurgeInMillisecondsFromNow(long inXMilliseconds) {
	        // When the time moves earlier, the task is added to runnables once and threads waiting
	        // on runnables are woken.
	        if (inXMilliseconds <= 0) {
	            nextPurgeTime = 0;
	        }
	        else {
	            long nextTime = System.currentTimeMillis() + inXMilliseconds;
	            if (nextPurgeTime <= 0 || nextPurgeTime > nextTime) {
	                nextPurgeTime = nextTime;
	                synchronized (runnables) {
	                    if (!runnables.contains(saveQueuedItemsTask)) {
	                        runnables.add(saveQueuedItemsTask);
	                    }
	                    runnables.notify();
	                }
	            }
	        }
	    }
	    
	    /** Tracks whether there have been any changes logged in this model while it was open */
	    private boolean hasLoggedChanges = false;

	    public boolean hasLoggedChanges() {
	        return this.hasLoggedChanges;
	    }
	    
	    public final synchronized void resetLoggedChanges() {
	        this.hasLoggedChanges = false;
	    }
	    
	    private final void loggedChange() {
	        // Listeners hear only the change from clean to dirty. resetLoggedChanges re-arms the
	        // notification.
	        if (!this.hasLoggedChanges) {
	            this.hasLoggedChanges = true;
	            // let file listeners know the dirty state has changed, passing in the root account
	            // so that the listener can tell which file it applies to
	            for (final MDFileListener listener : fileListeners) {
	                listener.dirtyStateChanged(getRootAccount());
	            }
	        }
	    }
	    
        /** 
         * Finds any item in the sync tree having the given UUID
         */
        public final PelnoviaSyncableItem getItemForID(String itemID) {
            // Returns null before doInitialLoad.
            return syncableAccounts == null ? null : (PelnoviaSyncableItem)syncableAccounts.itemForID(itemID);
        }
        
        /**
         * Returns a copy, so callers may iterate while items change. An unknown type gives an
         * immutable empty list.
         */
        public List<SyncableItem> getItemsWithType(String type) {
            synchronized (this.objectsByTypeAndID) {
                HashMap<String, SyncableItem> map = this.objectsByTypeAndID.get(type);
                if (map == null) {
                    return Collections.emptyList();
                }
                return new ArrayList<SyncableItem>(map.values());
            }
        }

        /**
         * The ".pelnovia" suffix makes isValid pass. deleteOnExit removes the folder only if it
         * is empty at exit. No syncer is created.
         */
        public static AccountBook fakeAccountBook() {
            File tmpFolder = new File("/tmp/fake-"+System.currentTimeMillis() + ".pelnovia");
            tmpFolder.mkdirs();
            tmpFolder.deleteOnExit();
            AccountBook fakeBook = AccountBook.accountBookForFolder(tmpFolder);
            fakeBook.initialize();
            
            return fakeBook;
        }
        

        /**
         * Bridges the Syncer to this book. It indexes every synced item by type and UUID, and
         * sends load, update and removal events to the book's collections and listeners. It locks
         * on bigSyncLock, the same lock setRootAccount holds.
         */
        private class SyncableAccounts extends SyncableDoc {
            
            @Override
            protected Object getSyncLockObject() {
                return bigSyncLock;
            }

            @Override
            public boolean isSyncMaster() {
                return isMasterSyncer;
            }            
            
            @Override
            public SyncStorage getLocalStorage() {
                return AccountBook.this.getLocalStorage();
            }
            
            
            /** This is called while reading in the trunk file, and lets us fix the balances. */
            @Override
            public void trunkDataLoaded() {
                // Each transaction's value is added to its account's start balance. The refresh is
                // in finally, so it is attempted even if that loop throws. While recalcs are off
                // it only marks the refresh pending.
                try {
                    TransactionSet txns = getTransactionSet();
                    synchronized(txns) {
                        for (AbstractTxn txn : txns.iterableTxns()) {
                            // set the balance
                            txn.getAccount().adjustStartBalance(txn.getValue());
                        }
                    }                    
                } finally {
                    refreshAccountBalances();
                }
            }
            
            @Override
            protected void willPerformInitialLoad() {
                setRecalcBalances(false);
            }
            
            @Override
            protected void didFinishInitialLoad() {
                // Recalcs are turned back on only when a root exists. The explicit refresh runs
                // even when nothing was pending.
                Account root = getRootAccount();
                if (null != root) {
                    // sort, set balances
                    root.sortAccounts(false);
                    setRecalcBalances(true);
                    refreshAccountBalances();
                }

            }
            
            @Override
            public void syncingBegan() {
                // let's notify all the registered listeners that we're syncing data
                for (AccountBookListener l : listeners) {
                    if (l != null) {
                        l.syncingBegan(AccountBook.this);
                    }
                }
            }
            
            @Override
	        public void syncingStopping() {
	            // execute any pending runnables
	            synchronized(runnables) {
	                // Every pending task runs under the list's lock. The tasks are not removed
	                // from the list.
	                for (Runnable task : runnables) {
	                    task.run();
	                }
	            }
            }
            
            @Override
	        public void syncingFinished(boolean success, String errorMessageIfAny) {
	            // let's notify all the registered listeners that we're done syncing data
	            for (AccountBookListener l : listeners) {
	                if (l != null) {
	                    l.syncingFinished(AccountBook.this, success, errorMessageIfAny);
	                }
	            }
	        }

            /**
             * The map is read without the lock and checked again under it, so two threads can't
             * each create and install a separate map for the same type.
             */
            private HashMap<String, SyncableItem> makeOrGetMapForSyncablesOfType(String type) {
                HashMap<String, SyncableItem> map = objectsByTypeAndID.get(type);
                if (map != null) {
                    return map;
                }
                synchronized(objectsByTypeAndID) {
                    map = objectsByTypeAndID.get(type);
                    if (map != null) {
                        return map;
                    }
                    map = new HashMap<String, SyncableItem>();
                    objectsByTypeAndID.put(type, map);
                    return map;
                }
            }
            
            
            @Override
            public SyncRecord getPublicSyncInfo() {
                SyncRecord syncInfo = new SyncRecord();
                Date timestamp = new Date();
                syncInfo.put("dataset_name", AccountBook.this.getName());
                syncInfo.put("dataset_path", AccountBook.this.getRootFolder().getAbsolutePath());
                syncInfo.put("timestamp", timestamp.getTime());
                return syncInfo;
            }

            
            @Override
            public List<SyncableItem> allItems() {
                // Currencies, snapshots, splits, accounts and transactions come first, in that
                // order. Snapshots and splits refer to a currency and transactions to accounts, so
                // each item is listed after the items it refers to.
                List<String> objectTypeOrder = new ArrayList<String>();
                objectTypeOrder.add("curr");
                objectTypeOrder.add("csnap");
                objectTypeOrder.add("csplit");
                objectTypeOrder.add("acct");
                objectTypeOrder.add("txn");
                
                // any other types follow in no particular order
                for (String objectType : objectsByTypeAndID.keySet()) {
                    if (!objectTypeOrder.contains(objectType)) {
                        objectTypeOrder.add(objectType);
                    }
                }
                
                ArrayList<SyncableItem> allItems = new ArrayList<SyncableItem>();
                for (String objectType : objectTypeOrder) {
                    HashMap<String, SyncableItem> items = objectsByTypeAndID.get(objectType);
                    if (items == null) {
                        continue;
                    }
                    allItems.addAll(items.values());
                }
                
                return allItems;
            }
            
            @Override
            protected SyncableItem handleNewItem(SyncRecord txnDict) {
                // The item type comes from "obj_type" or, failing that, from the label after the
                // first dot. For example, "mod.acct" gives "acct". The type is written back into
                // the record, so a later re-read from storage gives the same type.
                String label = txnDict.getLabel();
                int dotIdx = label.indexOf('.');
                String itemType = txnDict.getString("obj_type", null);
                if (itemType == null && dotIdx >= 0) {
                    // if we're using the more verbose key names, then assume the obj_type is in the label
                    itemType = label.substring(dotIdx + 1);
                    // set the obj_type in the sync record so when we re-read it from storage later it matches
                    txnDict.put("obj_type", itemType);
                }
                
                // The item is indexed by type and UUID and registered before the type-specific
                // hooks run. Budget events are sent only after the initial load.
                PelnoviaSyncableItem item = PelnoviaSyncableItem.makeSyncableItem(AccountBook.this, txnDict);
                synchronized (objectsByTypeAndID) {
                    makeOrGetMapForSyncablesOfType( item.getSyncItemType() ).put( item.getUUID(), (SyncableItem)item );
                }
                registerNewItem(item);

                if (item instanceof ParentTxn) {
                    txnSet.txnWasUpdated((ParentTxn)item, true);
                } else if (item instanceof Reminder) {
                    reminders.notifyReminderAdded((Reminder)item);
                } else if (item instanceof BudgetItem) {
                    BudgetItem budgetItem = (BudgetItem)item;
                    if (getIsFinishedInitialLoad()) {
                    	Budget budget = budgetItem.getBudget();
                    	if (budget != null) {
                    		budget.fireBudgetModified();
                    	} else {
                    		System.err.println("Warning: got budget item with no budget: "+item);
                    	}
                    }
                } else if (item instanceof Budget) {
                	if (getIsFinishedInitialLoad()) {
                		((Budget)item).fireBudgetModified();
                	}
                } else if (item instanceof Account) {
                    Account acct = (Account)item;
                    int acctNum = acct.getAccountNum();
                    if (acctNum > 0) {
                        accountsByNum.put(acct.getAccountNum(), acct);
                    }
                } else if (item instanceof CurrencyType) {
                    // any new currencies go into the base currency table
                    getCurrencies().currencyWasAdded((CurrencyType)item);
                }
                
                return item;
            }
            
            @Override
            protected void handleItemRemoved(String itemID) {
                // An unknown ID is ignored. For a removed transaction, its parent is dropped from
                // the transaction set and the balances are recalculated. A removed account is
                // detached from its parent without firing account events.
                SyncableItem itemToRemove = itemForID(itemID);
                boolean special = false;
                if (itemToRemove == null) {
                    if (special) {
                        System.err.println("was asked to remove item "+itemID+" but we don't seem to have it.  already deleted?");
                    }
                    return;
                }
                SyncableItem oldItem;
                synchronized (objectsByTypeAndID) {
                    oldItem = makeOrGetMapForSyncablesOfType( itemToRemove.getSyncItemType() ).remove(itemID);
                }
                if (itemToRemove instanceof AbstractTxn) {
                    getTransactionSet().txnWasRemoved(((AbstractTxn)itemToRemove).getParentTxn());
                    refreshAccountBalances();
                } else if(itemToRemove instanceof CurrencyType) {
                    getCurrencies().currencyWasDeleted((CurrencyType)itemToRemove);
                } else if(itemToRemove instanceof Budget) {
                    budgets.notifyBudgetRemoved((Budget)itemToRemove);
                }else if (itemToRemove instanceof Account) {
                    Account acct = (Account)itemToRemove;
                    Account parent = acct.getParentAccount();
                    if (parent != null) {
                    // don't fire an event to the account listeners
                       parent.removeSubAccount(acct, false);
                    }
                    int acctNum = acct.getAccountNum();
                    if (acctNum > 0) {
                        accountsByNum.remove(acctNum);
                    }
                } else if (itemToRemove instanceof Reminder) {
                	reminders.notifyReminderRemoved((Reminder)itemToRemove);
                } else if (itemToRemove instanceof CurrencySnapshot) {
                    CurrencySnapshot snap = (CurrencySnapshot)itemToRemove;
                    CurrencyType curr = snap.currency;
                    if(curr != null) {
                        curr._removeSnapshot(snap);
                    }
                } else if (itemToRemove instanceof CurrencySplit) {
                    CurrencySplit split = (CurrencySplit)itemToRemove;
                    CurrencyType curr = split.currency;
                    if(curr != null) {
                        curr._removeSplit(split);
                    }
                } 
                if (special) {
                    System.err.println("SPECIAL: removed item: "+oldItem);
                }
            }
            
            @Override
            protected void handleItemUpdated(SyncableItem item, SyncRecord newInfo) {
                // The super call runs first. The item is then re-indexed, which replaces any
                // earlier entry for the UUID, and its editing mode is cleared. Account events and
                // balance refreshes are sent only after the initial load.
                super.handleItemUpdated(item, newInfo);
                
                // we need to put this item into our map too
                synchronized (objectsByTypeAndID) {
                    makeOrGetMapForSyncablesOfType( item.getSyncItemType() ).put( item.getUUID(), item );
                }
                
                if (item instanceof PelnoviaSyncableItem) {
                    ((PelnoviaSyncableItem)item).clearEditingMode();
                }
                
                if (item instanceof ParentTxn) {
                    txnSet.txnWasUpdated((ParentTxn)item, false);
                } else if (item instanceof Account) {
                    Account acct = (Account)item;
                    int acctNum = acct.getAccountNum();
                    if (acctNum > 0) {
                        accountsByNum.put(acctNum, acct);
                    }
                    
                    if (getIsFinishedInitialLoad()) {
                        // make sure account structure is still in place
                        acct.ensureAccountStructure();
                        notifyAccountModified(acct);
                        // The flag is cleared after the refresh, so the next update of this
                        // account doesn't trigger another full refresh.
                        if (acct.balanceHasChanged) {
                            // changes in balance force a refresh of all the balances
                            refreshAccountBalances();
                            acct.balanceHasChanged = false;
                        }
                    }
                } else if (item instanceof CurrencyType) {
                    getCurrencies().currencyWasUpdated((CurrencyType)item);
                } else if (getIsFinishedInitialLoad()) {
                    if (item instanceof CurrencySnapshot) {
                        ((CurrencySnapshot)item).registerWithCurrency(true);
                    } else if (item instanceof CurrencySplit) {
                        ((CurrencySplit)item).registerWithCurrency();
                    } else if (item instanceof Budget) {
                    	budgets.notifyBudgetModified((Budget)item);
                    } else if (item instanceof ReportSpec) {
                        reportScreenConfig.notifyItemModified((ReportSpec)item);
                    } else if (item instanceof Reminder) {
                        reminders.notifyReminderModified((Reminder)item, false);
                    } else if (item instanceof OnlineService) {
                        ((OnlineService)item).notifyModified();
                        onlineBankInfo.notifyServiceModified((OnlineService)item);
                    } else if (item instanceof BudgetItem) {
                        BudgetItem budgetItem = (BudgetItem)item;
                    	Budget budget = budgetItem.getBudget();
                    	if (budget != null) {
                    		budget.fireBudgetModified();
                    	} else {
                    		System.err.println("Warning: got budget item with no budget: "+item);
                    	}
                    }
                }
            }
            
            @Override
            public boolean getShouldDownloadAllAttachments() {
                return AccountBook.this.getLocalStorage().getBoolean("netsync.download_attachments", true);
            }
            
            /**
             * Recalcs are off while a batch of updates is applied. didApplyUpdates verifies the
             * data first and then re-enables them, which performs any pending refresh once.
             */
            @Override
            public void willApplyUpdates() {
                // just make the balance stuff go faster
                AccountBook.this.setRecalcBalances(false);
            }
            
            @Override
            public void didApplyUpdates() {
                AccountBook.this.performPostLoadVerification();
                AccountBook.this.setRecalcBalances(true);
            }
            
	        @Override
	        protected void localDataWasReset() {
	            // The flag is cleared so initialize rebuilds every collection. The type index and
	            // the account-number index are then emptied.
	            initialised = false;
	            initialize();
	            objectsByTypeAndID.clear();
	            accountsByNum.clear();
	        }
            
            @Override
            public void notifyDataReplaced() {
                // notify all the listeners that we've wiped the data
                for (AccountBookListener l : listeners) {
                    if (l != null) {
                        l.accountBookDataReplaced(AccountBook.this);
                    }
                }
            }
            
            @Override
            public void notifyDataUpdated() {
                for (AccountBookListener l : listeners) {
                    if (l != null) {
                        l.accountBookDataUpdated(AccountBook.this);
                    }
                }
            }
            
            public void registerNewItem(SyncableItem newItem) {
                // Indexes the item only when the sync document accepts its ID. An existing entry
                // for that UUID is kept, unlike in handleItemUpdated. A UUID shorter than 3
                // characters is logged.
                if (super.registerItemWithID(newItem)) {
                    String uuid = newItem.getUUID();
                    if (uuid.length() < 3) {
                        System.err.println("Gotcha! registering ID "+uuid+" with object: "+newItem);
                    }
                    
                    synchronized (objectsByTypeAndID) {
                        HashMap<String, SyncableItem> typeMap = makeOrGetMapForSyncablesOfType( newItem.getSyncItemType() );
                        if (!typeMap.containsKey(uuid)) {
                            typeMap.put(uuid, newItem);
                        }
                    }
                }
            }

        }
	    
    /**
     * Returns the first default name whose book folder doesn't exist yet. If all are taken, the
     * first name gets a number, as in "Personal Finances 2".
     */
    public static File getUnusedFriendlyFileInBase(File baseFolder) {
        String[] defaultBookNames = {
            "Personal Finances","Business Finances","My Finances","My Money","Moolah",
            "Personal Accounts", "Pirate Treasure", "Business Accounts", "All My Money",
            "My Bank Stuff", "My Wealth", "Personal Wealth", "The Green Stuff", "Cash Hoards",
            "Offshore Books", "Jason Bourne's Safety Deposit Details"
        };
        if (defaultBookNames == null || defaultBookNames.length < 1) {
            defaultBookNames = new String[] { "Personal Finances" };
        }
        File possibleFile = null;
        String defaultName = null;
        for (String possibleName : defaultBookNames) {
            possibleFile = getBookFileForName( baseFolder, possibleName );
            if (!possibleFile.exists()) {
                return possibleFile;
            }
        }
        // we don't have any good default names to use, so let's just slap a number on one and move on
        return getUnusedFileNameWithBase( baseFolder, defaultBookNames[0] );
    }
    
    /**
     * Generates a file name with the specified base, adding an increasing number to the end until a name is
     * found that doesn't appear to be in use.
     * 
     * @param containerFolder the folder in which the account book folder would be created
     * @param baseName the base name to use for the new file name - "Personal Finances", "Business Finances", etc.
     * @return a non-existent file name, or one ending with the current timestamp if no numbered name was free
     */
    public static File getUnusedFileNameWithBase(File containerFolder, String baseName) {
        // For example, if "Home" is taken, "Home 2" through "Home 400" are tried, then "Home-"
        // followed by the current milliseconds. An empty base becomes "Finances".
        if (StringUtils.isEmpty(baseName)) {
            baseName = "Finances";
        }
        
        // Default case - no number needed
        File possibleFile = getBookFileForName(containerFolder, baseName);
        if (!possibleFile.exists()) {
            return possibleFile;
        }
        for (int i = 2; i <= 400; i++) {
            String possibleName = baseName + " " + i;
            possibleFile = getBookFileForName(containerFolder, possibleName);
            if (!possibleFile.exists()) {
                return possibleFile;
            }
        }
        // okay, we'll just put the timestamp on it...
        System.err.println("Warning: we seem to have run out of file names starting with "+baseName+" in "+containerFolder.getAbsolutePath());
        return getBookFileForName(containerFolder, baseName + "-" + System.currentTimeMillis());

    }
    
	    /**
	     * Returns the file for the account book with the specified name.
	     * 
	     * @param containerFolder the folder in which to expect the account book folder to be found in
	     * @param bookName the name of the account book to return
	     * @return the file corresponding to the account book with the specified name
	     */
	    public static File getBookFileForName(File containerFolder, String bookName) {
	    	// The name is sanitised before the extension is added. For example, "My: Money"
	    	// becomes "My_ Money.pelnovia".
	    	bookName = stripNonFilenameSafeCharacters(bookName);
	        String accountBookFolder = bookName + ACCOUNT_BOOK_EXTENSION;
	        return new File(containerFolder, accountBookFolder);
	    }

	    // filenames that contain these characters cause problems in some cases, so we avoid
	    private static final String[] UNSAFE_CHARS = "* . \" / \\ [ ] : ; | = ,".split(" ");
	    
	    /**
	     * UNSAFE_CHARS is split on spaces, so each entry is one character, the dot included. Every
	     * occurrence becomes "_" and the length is unchanged; for example, "v1.2" becomes "v1_2".
	     */
	    public static String stripNonFilenameSafeCharacters(String filename) {
	        StringBuilder bldr = new StringBuilder(filename);
	        for (String unsafe : UNSAFE_CHARS) {
	            if (filename.contains(unsafe)) {
	                filename = filename.replace(unsafe, "_");
	            }
	        }
	        return filename;
	    }

}
