/*
 * Keeps one account book as a folder on disk whose data lives as syncable items (currencies,
 * accounts, transactions, budgets and more), all fed through a Syncer by the inner
 * SyncableAccounts document. Loading runs initialize, then doInitialLoad, which builds the syncer
 * with balance recalculation switched off. The sync callbacks add, update and remove items in the
 * type/ID index and in accountsByNum, and syncingFinished runs performPostLoadVerification to
 * repair roots, orphans, budgets and transactions. Local edits flow the other way: queued or
 * logged items become "mod." records and deletions become "del." records handed to the syncer.
 * Balance refreshes are gated by doRecalcs and the initial-load flag, with a pending flag so a
 * skipped refresh runs once recalculation is re-enabled.
 */
package com.zaltaria.pelnovia.model;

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
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Most of the model objects and both indexes are null until initialize runs, so callers must go
 * through initialize, doInitialLoad or one of the initializeAccounts methods before using the
 * getters.
 */
public class AccountBook {
    
    /**
     * The local storage key holding the UUID of this file.
     */
    public static final String DROPBOX_SYNC_UUID = "netsync.dropbox.fileid";
    
	// extensions for files maintained by pelnovia
	private static final String ACCOUNT_BOOK_EXTENSION = ".pelnovia";
	private static final String ARCHIVE_FILE_EXTENSION = ".moneydancearchive";
	private static final String ROOT_ACCOUNT_EXTENSION = ".mdinternal";
	/**
	 * The bare file name "root.mdinternal", returned by getRootAccountFile and checked by the
	 * storage-less branch of getLastModified.
	 */
	private static final String ROOT_ACCOUNT_FILE = "root" + ROOT_ACCOUNT_EXTENSION;
	/**
	 * Resolved against the current root folder each time, so getCheckpointsFolder follows the book
	 * after moveToFolder.
	 */
	private static final String ACCOUNT_BOOK_CHECKPOINT_SUBDIR = "checkpt";
	/**
	 * Returned as a bare relative name by getAttachmentsFolder rather than as a File under the
	 * root folder.
	 */
	private static final String ACCOUNT_BOOK_ATTACHMENTS_SUBDIR = "attach";
    
    // these are the types of object descriptions found in the object logs
    private static final String OBJECT_TYPE_TXN = "txn";
    /**
     * Type key used with getItemsWithType to fetch every account during post-load verification; it
     * matches the "acct" entry in the allItems ordering.
     */
    private static final String OBJECT_TYPE_ACCOUNT = "acct";
    private static final String OBJECT_TYPE_CURRENCY = "curr";
    
    // file format version
    private final int majorVersion = 1;
    private final int minorVersion = 0;

    // list of listeners to be notified as we modify the account book
    private CopyOnWriteArrayList<AccountBookListener> listeners = new CopyOnWriteArrayList<AccountBookListener>();
    /**
     * Copy-on-write lists let a listener add or remove listeners while a notify loop is iterating,
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<AccountListener> accountListeners = new CopyOnWriteArrayList<AccountListener>();
    private ReminderSet reminders;
    /**
     * Legacy account number to account; filled by the add and update sync callbacks and by
     * performPostLoadVerification, and emptied by localDataWasReset. When two accounts share a
     * number, the last one indexed wins.
     */
    private HashMap<Integer, Account> accountsByNum = null;
    
    // whether any change has been logged since the last reset
    private boolean hasLoggedChanges = false;
    /**
     * Plain list; addFileListener keeps out duplicates, and loggedChange notifies these listeners
     * when the book first becomes dirty.
     */
    private ArrayList<MDFileListener> fileListeners = new ArrayList<MDFileListener>();
    
    private HashMap<String, Object> keywordCache = new HashMap<String, Object>();
    
    // syncable items indexed by type and then by ID
    private HashMap<String, HashMap<String, SyncableItem>> objectsByTypeAndID = null; 
    
	// name of this account book, without extension
	private String name = null;
    
	// the directory where the saved content is
	private File rootDir;
	
	// attachments to be deleted on clean up
	private ArrayList<String> attachmentFilesToDelete = new ArrayList<String>();
	
	/**
	 * These sub-objects are each built by initialize with this book as their owner, and
	 * localDataWasReset builds them afresh.
	 */
	private TransactionSet transactionSet = null;
    private BudgetList budgets = null;
	private AddressBook addresses = null;
	private OnlineInfo onlineInfo = null;
	private ReportSpecManager memorizedItems = null;
	
	// the root account
	private Account rootAccount = null;

	/**
	 * initializeNewEmptyAccounts replaces the table that initialize built with a default table for
	 * the chosen currency.
	 */
	private CurrencyTable currencyTable = null;

	/**
	 * Null until doInitialLoad. While it is null, the notify methods and refreshAccountBalances
	 * act as if the initial load were finished.
	 */
	private SyncableAccounts syncableAccounts = null;
	/**
	 * Created once by doInitialLoad; saveTrunkFile, startSyncing and save dereference it directly,
	 * while stop, pause and resume check for null.
	 */
	private Syncer syncer = null;
	/**
	 * Handed to the sync layer through getSyncLockObject and taken by setRootAccount, so swapping
	 * the root is serialised with sync work that uses the same lock.
	 */
	private Object bigSyncLock = new Object();
	/**
	 * Makes initialize run only once; localDataWasReset clears it to force a full rebuild.
	 */
	private boolean initialised = false;
	
	// this helps separate the initial load of accounts from later balance changes
	private boolean doRecalcs = true;
	/**
	 * Set when a refresh was requested but skipped, so that setRecalcBalances(true) can replay it;
	 * starts true so the first enable after a load refreshes.
	 */
	private boolean pendingBalanceRecalc = true;
	/**
	 * Guards only the recalculation itself; listener callbacks run after the lock is released.
	 */
	private Object balanceRecalcLock = new Object();
	
    /**
     * Stored and handed out as deep clones, so neither the caller's table nor the returned one is
     * shared with this field.
     */
    private StreamTable publicMetaInfo = new StreamTable();
    
    /**
     * Must be set through setLocalStorage before getFileUUID or cleanupDeletedAttachments is
     * called, because both dereference it.
     */
    private LocalStorage localStorage = null;

	/**
	 * Receives saveQueuedItemsTask each time a queue purge is scheduled; the same task instance
	 * can be added more than once.
	 */
	private final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
	
	/**
	 * Reported to the sync layer by SyncableAccounts.isSyncMaster and decides in startSyncing
	 * whether syncing starts at once.
	 */
	private boolean isMasterSyncer = false;
	
	/**
	 * Only records the folder and its name without the extension; no disk access or model setup
	 * happens until initialize.
	 */
	AccountBook(final File folder) {
		name = StringUtils.stripExtension(folder.getName());
		rootDir = folder;
	}
	
	/**
	 * Idempotent: after the first call it returns at once until localDataWasReset clears the flag.
	 */
	private synchronized void initialize() {
		if (initialised) {
			return;
		}
		this.objectsByTypeAndID = new HashMap<String, HashMap<String, SyncableItem>>();
		this.accountsByNum = new HashMap<Integer, Account>();

		currencyTable = new CurrencyTable(this);
		// The root is cleared here, so every caller must supply one afterwards through
		// setRootAccount or the sync load.
		rootAccount = null;
		this.transactionSet = new TransactionSet(this);
		this.budgets = new BudgetList(this);
		this.addresses = new AddressBook(this);
        this.reminders = new ReminderSet(this);
		this.onlineInfo = new OnlineInfo(this);
		this.memorizedItems = new ReportSpecManager(this);

		// Set last, so a failure in any constructor above leaves the book uninitialised and the
		// next call retries.
		initialised = true;
	}

    /** Get the local storage used by this book */
    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    /** Set the local storage for this book */
    public synchronized void setLocalStorage(LocalStorage newStorage) {
        // The storage gets its back-reference to this book before it becomes visible through
        // getLocalStorage.
        newStorage.book = this;
        localStorage = newStorage;
        // Calling getFileUUID here also ensures that a freshly attached storage gets a UUID
        // written and saved.
        System.err.println("book:"+this+"; uuid:"+getFileUUID());
    }
    
    /** Get the UUID of this file, creating and saving one if needed */
    public final synchronized String getFileUUID() {
        // A missing or blank value counts as absent, and a new random UUID replaces it.
        String fileUUID = localStorage.getString(DROPBOX_SYNC_UUID, null);
        if (StringUtils.isBlank(fileUUID)) {
            fileUUID = UUID.randomUUID().toString();
            localStorage.put(DROPBOX_SYNC_UUID, fileUUID);
            // Saved at once so that later reads from the same storage return this same ID.
            localStorage.save();
        }
        return fileUUID;
    }

	/**
	 * Only the first call builds the syncer; later calls only make sure initialize has run.
	 * Balances are switched off during the load so they are not recomputed for each loaded item.
	 */
	public void doInitialLoad(final boolean isSyncMaster) throws Exception {
		initialize();

		if (syncer == null) {
			// Any refresh asked for during the load is recorded as pending instead of being run.
			setRecalcBalances(false);
			isMasterSyncer = isSyncMaster;
			syncableAccounts = new SyncableAccounts();
			syncer = new Syncer(syncableAccounts);
			syncer.doInitialLoad();

			// Switching from off to on runs the pending refresh once, now that every item is
			// loaded.
			setRecalcBalances(true);
		}
	}

	/**
	 * Relies on doInitialLoad having created the syncer.
	 */
	public synchronized void saveTrunkFile() throws Exception {
		syncer.saveNewTrunkFile(false);
	}

	/**
	 * Treats the book as populated only when it has at least one currency and the root has at
	 * least one sub-account. The fields are read into locals once so the test works on one
	 * consistent pair of values.
	 */
	public boolean hasCompletedInitialSync() {
		final CurrencyTable currencies = this.currencyTable;
		final Account root = this.rootAccount;
		return (currencies != null && currencies.getCurrencyCount() > 0)
			&& (root != null && root.getSubAccountCount() > 0);
	}

	/**
	 * The sync folder is updated even when the syncer is already running, and in that case the
	 * method returns without restarting it. A master, or a book that already holds data, starts
	 * background syncing; a fresh non-master book waits for remote data instead.
	 */
	public void startSyncing(final SyncFolder syncFolder, final boolean isMasterSyncer) throws Exception {
		synchronized (this) {
			syncer.setSyncFolder(syncFolder);
			if (syncer.isRunningInBackground()) {
				return;
			}
			this.isMasterSyncer = isMasterSyncer;
		}

		// Runs outside the book's monitor, so the background start or wait does not hold this
		// lock.
		if (isMasterSyncer || hasCompletedInitialSync()) {
			syncer.runInBackground();
		} else {
			syncer.resetSyncingAndWaitForRemoteData();
		}
	}

	/**
	 * Stop, pause and resume do nothing before doInitialLoad has created a syncer.
	 */
	public synchronized void stopSyncing() {
		if (syncer == null) {
			return;
		}
		syncer.stopSyncing();
	}

	public synchronized void pauseSyncing() {
		if (syncer == null) {
			return;
		}
		syncer.pauseThread();
	}

	public synchronized void resumeSyncing() {
		if (syncer == null) {
			return;
		}

		// Resumes only a syncer that reports it is pausing.
		if (syncer.isPausing()) {
			syncer.resumeThread();
		}
	}
	
	/**
	 * Looks the ID up in the sync document, so it returns null for a null ID, an unknown ID, an ID
	 * of a non-account item, or any ID before doInitialLoad.
	 */
	public final Account getAccountByUUID(final String acctID) {
		if (acctID == null) {
			return null;
		}
		final SyncableItem item = this.getItemForID(acctID);
		return (item instanceof Account)? (Account) item : null;
	}

	/**
	 * Negative numbers return null without a lookup; other numbers are looked up in the index the
	 * sync callbacks maintain.
	 */
	public final Account getAccountByNum(final int acctNum) {
		if (acctNum < 0) {
			return null;
		}
		return accountsByNum.get(acctNum);
	}
	
	/**
	 * An all-digit string is tried first as a legacy number and then as a UUID; for example "12"
	 * returns account number 12 if it exists, otherwise the item whose UUID is "12".
	 */
	public final Account getAccountByUUIDOrLegacyNumber(final String acctID) {
		if (StringUtils.isAllNumber(acctID)) {
			Account acct = getAccountByNum(Integer.parseInt(acctID));
			if (acct != null) {
				return acct;
			}
		}
		return getAccountByUUID(acctID);
	}
	
    public Syncer getSyncer()
    {
        return this.syncer;
    }
	
	/**
	 * Builds a fresh book: a default currency table for the given ID, the folder on disk, and a
	 * new ROOT account, whose installation triggers a balance refresh.
	 */
	public void initializeNewEmptyAccounts(final String defaultCurrencyID) {
		initialize();
		this.currencyTable = CurrencyUtil.createDefaultTable(this, defaultCurrencyID);
        createAccountBookStructure();
		this.setRootAccount(Account.makeAccount(this, Account.AccountType.ROOT, null));
	}
	
	/**
	 * Same as the empty case but keeps the currency table from initialize and installs the
	 * caller's root.
	 */
	public void initializeAccounts(final Account rootAccount) {
		initialize();

		createAccountBookStructure();
		this.setRootAccount(rootAccount);
	}
	
	public String getName() {
		return name;
	}
	
	/* the file name without a path */
	public String getRootAccountFile() {
		return ROOT_ACCOUNT_FILE;
	}

	public String getAttachmentsFolder() {
		return ACCOUNT_BOOK_ATTACHMENTS_SUBDIR;
	}

	/**
	 * Built from the current root folder, so it moves with the book.
	 */
	public File getCheckpointsFolder() {
		return new File(getRootFolder(), ACCOUNT_BOOK_CHECKPOINT_SUBDIR);
	}

    /**
     * With local storage attached, its timestamp for "." is used as is. Otherwise the result is
     * the latest of the folder, the root file and the two sync folders, with missing files
     * counting as 0; for example folder 1000, root file 3000 and no sync folders gives 3000.
     */
    public long getLastModified() {
        LocalStorage storage = getLocalStorage();
        if (storage != null) {
            return storage.getLastModified(".");
        }
        File rootFile = new File(getRootFolder(), getRootAccountFile());
        File syncFolder = new File(getRootFolder(), "safe/tiksync");
        File syncOutFolder = new File(getRootFolder(), "safe/tiksync/out");
        long lastModified = getRootFolder().lastModified();
        lastModified = Math.max(lastModified, (rootFile.exists()? rootFile.lastModified() : 0));
        lastModified = Math.max(lastModified, (syncFolder.exists()? syncFolder.lastModified() : 0));
        lastModified = Math.max(lastModified, (syncOutFolder.exists()? syncOutFolder.lastModified() : 0));
        return lastModified;
    }
    
	/**
	 * The filter accepts every entry, subfolders included. A missing folder makes listFiles return
	 * null, which yields an empty list.
	 */
	public List<File> getCheckpointFiles() {
		final FileFilter checkpointFileFilter = new FileFilter() {
			public boolean accept(File file) {
				return true;
			}
		};
		ArrayList<File> files = new ArrayList<File>();
		final File[] checkpointFiles = getCheckpointsFolder().listFiles(checkpointFileFilter);
		if (checkpointFiles != null) {
			for (File f : checkpointFiles) {
				files.add(f);
			}
		}
		return files;
	}

	/* find the root folder */
	public File getRootFolder() {
		return rootDir;
	}

	/* folder for temporary files */
	public File getTemporaryFolder() {
		return new File(rootDir, "tmp");
	}

	/**
	 * Swapping under bigSyncLock keeps sync work that holds the same lock from running during the
	 * change; the refresh may be skipped and left pending if recalculation is off.
	 */
	void setRootAccount(final Account newRootAccount) {
		synchronized (bigSyncLock) {
			rootAccount = newRootAccount;
			refreshAccountBalances();
		}
	}

	/* moves the subaccounts of the current root to the new root */
	void replaceRootAccount(final Account newRootAccount) {
		// Unlike setRootAccount, this neither takes bigSyncLock nor refreshes balances; passing
		// the current root does nothing.
		if (rootAccount == newRootAccount) {
			return;
		}

		System.err.println("replacing root: " + rootAccount + " (" + (rootAccount == null? "" : rootAccount.getUUID()) + ") with new root: " + newRootAccount + " (" + (newRootAccount == null? "" : newRootAccount.getUUID()));

		final Account oldRoot = rootAccount;
		if (oldRoot != null) {
			// Loops over a snapshot of the old root's sub-accounts, so changes that re-parenting
			// makes to that list cannot disturb the loop.
			for (Account subacct : new CopyOnWriteArrayList<Account>(oldRoot.getSubAccounts())) {
				subacct.setParentAccount(newRootAccount);
			}
		}

		rootAccount = newRootAccount;
	}

	public Account getRootAccount() {
		return rootAccount;
	}
	
	public TransactionSet getTransactionSet() {
	    return transactionSet;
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
        return addresses;
    }
    
    public OnlineInfo getOnlineInfo() {
        return onlineInfo;
    }
    
    public ReportSpecManager getMemorizedItems() {
        return memorizedItems;
    }

	/**
	 * Two books are equal when their root folders are equal, whatever their loaded state.
	 */
	public boolean equals(final Object obj) {
		if (obj == null || !(obj instanceof AccountBook)) {
			return false;
		} else {
			return ((AccountBook) obj).getRootFolder().equals(this.getRootFolder());
		}
	}
	
	/* create empty folder for account book */
	protected boolean createAccountBookStructure() {
		final File rootFolder = getRootFolder();
		// Succeeds when the path already exists or when mkdirs creates it; any existing path
		// counts, even a plain file.
		if (!rootFolder.exists() && !rootFolder.mkdirs()) {
			return false;
		}

		return true;
	}
	
	/* For debugging */
	public String toString() {
		return this.getName();
	}

	/** get whether this account book seems superficially valid */
	public boolean isValid() {
		return sanityCheck();
	}
	
	/* is the given account book valid? */
	public static boolean isValid(final AccountBook book) {
		// The book must not be null.
		return book.isValid();
	}
	
	/* obtain an AccountBook given a root folder */
	public static AccountBook accountBookForFolder(final File folder) {
        return new AccountBook(folder);
	}

	/* is the given base name in use as an account book in the given folder? */
	public static boolean isValidBookName(final File baseFolder, final String bookName) {
		// The name is sanitised and given the book extension first, so "My/Money" is checked as
		// the folder "My_Money.pelnovia".
		final File f = getBookFileForName(baseFolder, bookName);
		return f.exists() && f.isDirectory() && f.canRead();
	}

	/* is the given path a readable account book folder? */
	public static boolean isValidBookFile(final String filename) {
		// Checks the literal extension on the given string as well as the folder's existence and
		// readability.
		return (filename.endsWith(ACCOUNT_BOOK_EXTENSION) && new File(filename).isDirectory() && new File(filename).canRead());
	}

	/*
	 * here is where I do a few checks on the data to make sure these look like the
	 * right files within here.
	 */
	private boolean sanityCheck() {
		// Checks only that the folder exists and carries the book extension; nothing inside it is
		// read.
		final File book = getRootFolder();
		/* make sure the folder exists */
		if (!book.exists() || !book.isDirectory()) {
			return false;
		}

		/* check name ends with extension */
		if (!book.getName().endsWith(ACCOUNT_BOOK_EXTENSION)) {
			return false;
		}

        return true;
	}

    /**
     * Cloned on the way in and again on the way out by getPublicMetaData.
     */
    public void setPublicMetaData(final StreamTable newMetaInfo) {
        publicMetaInfo = newMetaInfo.deepClone();
    }
    
    public StreamTable getPublicMetaData() {
        return publicMetaInfo.deepClone();
    }

	/**
	 * Clears listeners on the sub-objects and the account listeners, stops the syncer and then
	 * deletes registered attachments. Book listeners and file listeners remain registered.
	 */
	public void cleanUp() {
	    if (reminders != null) {
            reminders.clearListeners();
        }
	    if (transactionSet != null) {
            transactionSet.clearListeners();
        }
	    if (currencyTable != null) {
	        currencyTable.clearListeners();
	    }
	    if (budgets != null) {
	        budgets.clearListeners();
	    }
		accountListeners.clear();
        Syncer syncer = getSyncer();
		if (syncer != null) {
            syncer.stopSyncing();
        }
		cleanupDeletedAttachments();
	}

	/**
	 * The same path may be registered more than once.
	 */
	public void registerAttachmentForDeletion(final String attachmentPath) {
		attachmentFilesToDelete.add(attachmentPath);
	}
	
	/**
	 * ArrayList.remove(Object) removes only the first match, so the loop repeats until every copy
	 * of the path is gone.
	 */
	public void unregisterAttachmentForDeletion(final String attachmentPath) {
		while (attachmentFilesToDelete.remove(attachmentPath));
	}

	/**
	 * Each deletion is tried on its own; a failure is logged and the rest still run. Local storage
	 * must already be set.
	 */
	public void cleanupDeletedAttachments() {
		for (final String attachmentToDelete : attachmentFilesToDelete) {
			try {
				getLocalStorage().delete(attachmentToDelete);
			} catch (final Exception e) {
				System.err.println("Error deleting attachment: " + attachmentToDelete + ": " + e);
			}
		}
	}
	
	public void addListener(final AccountBookListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final AccountBookListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Duplicates are ignored, so each listener gets dirty-state calls once.
	 */
	public void addFileListener(final MDFileListener listener) {
		if (!fileListeners.contains(listener)) {
			fileListeners.add(listener);
        }
	}
    
    public void removeFileListener(final MDFileListener listener) {
    	if (fileListeners.contains(listener)) {
    		fileListeners.remove(listener);
        }
    }
	
	public final void addAccountListener(final AccountListener listener) {
		accountListeners.add(listener);
	}
    
    public final void removeAccountListener(final AccountListener listener) {
    		accountListeners.remove(listener);
    }
    
    void clearListeners() {
    		this.accountListeners.clear();
    }
    
    /**
     * Account notices are suppressed while the initial sync load is in progress. Each listener's
     * exception is swallowed so it cannot stop the remaining listeners or the caller.
     */
    protected void notifyAccountDeleted(final Account parent, final Account deletedAcct) {
        if (syncableAccounts == null || syncableAccounts.getIsFinishedInitialLoad()) {
            for (final AccountListener listener : accountListeners) {
                try {
                    listener.accountDeleted(parent, deletedAcct);
                } catch (final Exception e) {
                    // squelch this
                }
            }
        }
    }

    /**
     * Same rule as deletions: suppressed during the initial load, with failing listeners skipped.
     */
    protected void notifyAccountAdded(final Account parent, final Account newAccount) {
        if (syncableAccounts == null || syncableAccounts.getIsFinishedInitialLoad()) {
            for (final AccountListener listener : accountListeners) {
                try {
                    listener.accountAdded(parent, newAccount);
                } catch (final Exception e) {
                    // squelch this
                }
            }
        }
    }
    
    /**
     * Same load gating and exception handling as the other account notices.
     */
    public void notifyAccountModified(final Account acct) {
        if (syncableAccounts == null || syncableAccounts.getIsFinishedInitialLoad()) {
            for (final AccountListener listener : accountListeners) {
                try {
                    listener.accountModified(acct);
                } catch (final Exception e) {
                    // squelch this
                }
            }
        }

    }
    
    /**
     * Called by refreshAccountBalances with the root account when any balance changed.
     */
    protected void notifyBalanceChanged(final Account acct) {
        if (syncableAccounts == null || syncableAccounts.getIsFinishedInitialLoad()) {
            for (final AccountListener listener : accountListeners) {
                try {
                    listener.accountBalanceChanged(acct);
                } catch (final Exception e) {
                    // ignore
                }
            }
        }
    }
	
	/* recalculate all account balances */
	public boolean refreshAccountBalances() {
		// Zeroes every balance under the root, recomputes them from the transaction set, then asks
		// the tree whether any balance actually changed. When recalculation is off or the initial
		// load is still running, it only marks a refresh as pending and returns false.
		boolean wereChanges = false;
		Account root = null;
		synchronized (balanceRecalcLock) {
			if (doRecalcs && (syncableAccounts == null || syncableAccounts.getIsFinishedInitialLoad())) {
				root = getRootAccount();
				if (root != null) {
					final long startTime = System.currentTimeMillis();
					root.zeroAllBalances();
					getTransactionSet().calculateAcctBalances();
					wereChanges = root.checkBalanceListeners();
					
					final float recalcTimeSeconds = (System.currentTimeMillis() - startTime) / 1000F;
					System.err.println("balances recalculated in " + recalcTimeSeconds + " seconds");
				}
				// Cleared even when there is no root yet, since there is nothing to recompute.
				pendingBalanceRecalc = false;
			} else {
				pendingBalanceRecalc = true;
			}
		}
		
		// Listeners are called after balanceRecalcLock is released, so a listener that triggers
		// another refresh does not block on this one.
		if (wereChanges) {
			for (final AccountBookListener listener : listeners) {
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
		public void run() {
			refreshAccountBalances();
		}
	};
	
	/**
	 * Only an off-to-on change with a pending request runs a refresh; for example, false then a
	 * skipped refresh then true gives exactly one refresh, while true then true gives none.
	 */
	public void setRecalcBalances(final boolean doRecalcs) {
		if (doRecalcs && (this.doRecalcs != doRecalcs)) {
			this.doRecalcs = doRecalcs;
			if (pendingBalanceRecalc) {
				refreshAccountBalances();
			}
		} else {
			this.doRecalcs = doRecalcs;
		}
	}

	public boolean getRecalcBalances() {
		return this.doRecalcs;
	}
	
	/* 
	 * Flushes the queued modifications, then logs a deletion record for each of the given items.
	 */
	public boolean logRemovedItems(final List<PelnoviaSyncableItem> itemsToRemove) {
		// Queued modifications are flushed first, so their "mod." records go to the syncer ahead
		// of these deletions. It returns false if there is no syncer or the flush fails.
		if (!processQueuedItems()) {
			return false;
		}

		final ArrayList<SyncRecord> logEntries = new ArrayList<SyncRecord>();
		for (final PelnoviaSyncableItem removedItem : itemsToRemove) {
			final SyncRecord logEntry = new SyncRecord();
			final String itemID = removedItem.getUUID();
			// One record per item labelled "del." plus its type, such as "del.acct", carrying only
			// the item's ID.
			logEntry.setLabel("del." + removedItem.getSyncItemType());
			logEntry.put("id", itemID);
			logEntries.add(logEntry);
		}

		try {
			// All records go in one call; any exception makes the method return false without
			// marking the book dirty.
			getSyncer().addTxns(logEntries);
		} catch (final Exception e) {
			System.err.println("Unable to log local deletion(s): " + e);
			e.printStackTrace(System.err);
			return false;
		}

		loggedChange();

		return true;
	}

	public boolean logRemovedItem(final PelnoviaSyncableItem removedItem) {
		return logRemovedItems(Arrays.asList(removedItem));
	}

	/**
	 * Registers the item in the sync document's index without writing a log record; before
	 * doInitialLoad it does nothing.
	 */
	public void registerNewItemWithoutSyncing(final SyncableItem newItem) {
		if (syncableAccounts != null) {
			syncableAccounts.registerNewItem(newItem);
		}
	}

	/**
	 * A UUID shorter than five characters is only reported; the item is still queued and logged.
	 */
	public boolean logModifiedItem(final PelnoviaSyncableItem modifiedItem) {
		if (modifiedItem.getUUID().length() < 5) {
			System.err.println("GOTCHA! attempting to record item with an UUID of " + modifiedItem.getUUID() + ": " + modifiedItem);
		}
		// Unlike queueModifiedItem there is no duplicate check here, and the queue is flushed at
		// once while its lock is held.
		synchronized (queuedItems) {
	        queuedItems.add(modifiedItem);
			return processQueuedItems();
		}
	}

	public boolean logModifiedItems(final List<PelnoviaSyncableItem> modifiedItems) {
		synchronized (queuedItems) {
	        queuedItems.addAll(modifiedItems);
			return processQueuedItems();
		}
	}
	
	/**
	 * Pending modifications, guarded by their own monitor; processQueuedItems removes each one
	 * only after the syncer accepts its record.
	 */
	private final ArrayList<PelnoviaSyncableItem> queuedItems = new ArrayList<PelnoviaSyncableItem>();
	/**
	 * Earliest time a queue purge is scheduled for; 0 or less means none is scheduled.
	 */
	private long nextPurgeTime = 0;
	
	/**
	 * Adds the item once only, then moves the purge deadline earlier but never later. For example,
	 * at time 10000 with a 2000 delay the target is 12000; an existing deadline of 11500 is kept,
	 * but one of 13000 becomes 12000.
	 */
	void queueModifiedItem(final PelnoviaSyncableItem item) {
		synchronized (queuedItems) {
			if (!queuedItems.contains(item)) {
				queuedItems.add(item);
			}
		}
		
		final long nextTime = System.currentTimeMillis() + QUEUE_PURGE_DELAY;
		if ((nextPurgeTime <= 0) || (nextPurgeTime > nextTime)) {
			nextPurgeTime = nextTime;
		}

		// Queues the save task and wakes any thread waiting on the runnables list.
		synchronized (runnables) {
			runnables.add(saveQueuedItemsTask);
			synchronized (runnables) {
				runnables.notify();
			}
		}
	}
	
	/**
	 * Flushes the queue and then asks the syncer to write its log to storage; with no syncer the
	 * flush returns false first.
	 */
	public boolean save() {
		if (!processQueuedItems()) {
			return false;
		}
		
		try {
			syncer.syncTxnLogToStorage();
		} catch (final Exception e) {
			System.err.println("Error syncing transaction log: " + e);
			return false;
		}
		
		return true;
	}

	/**
	 * Builds a "mod." plus type record for each queued item in turn and hands it to the syncer. On
	 * the first failure it returns false, leaving that item and any not yet reached in the queue
	 * for a later retry.
	 */
	boolean processQueuedItems() {
		final Syncer syncer = getSyncer();
		if (syncer == null) {
			return false;
		}

		synchronized (queuedItems) {
			try {
				// An empty queue counts as success and does not mark the book dirty.
				if (queuedItems.size() <= 0) {
					return true;
				}
				if (Syncer.DEBUG) {
					System.err.println("SYNC: processing " + queuedItems.size() + " items");
				}
				
				boolean changed = false;
				// Loops over a copy because items are removed from the real queue as their records
				// are accepted.
				for (final SyncableItem modifiedItem : new ArrayList<PelnoviaSyncableItem>(queuedItems)) {
					final SyncRecord logEntry = new SyncRecord();
					final String itemID = modifiedItem.getUUID();
					// Items the sync document does not know yet are registered first, so lookups
					// by their ID resolve.
					if (getItemForID(itemID) == null) {
						this.registerNewItemWithoutSyncing(modifiedItem);
					}
	
					logEntry.setLabel("mod." + modifiedItem.getSyncItemType());
					// The item fills in its own record before the record is handed to the syncer.
					modifiedItem.itemWillSync(logEntry);
					changed = true;
					
					if (Syncer.DEBUG && syncableAccounts != null && syncableAccounts.getIsFinishedInitialLoad()) {
						System.err.println("changed: " + modifiedItem + " --> " + logEntry.writeToString());
					}
					
					try {
						syncer.addTxn(logEntry);
						
						// Removed only after addTxn succeeds, so a failed record stays queued.
						queuedItems.remove(modifiedItem);
					} catch (final Exception e) {
						System.err.println("Unable to log local change: " + e);
						e.printStackTrace(System.err);
						// Returning here skips loggedChange even if earlier items in this pass
						// were logged.
						return false;
					}
				}
				if (changed) {
					loggedChange();
					try {
						// Raises the folder's timestamp to the newer value from getLastModified,
						// never lowers it; any error doing so is ignored.
						if (getLastModified() > (getRootFolder().lastModified())) {
							getRootFolder().setLastModified(getLastModified());
						}
					} catch (final Throwable throwable) {
						if (Syncer.DEBUG) {
							System.err.println("Error updating last modified date on root folder: " + throwable);
						}
					}
				}
			} catch (final ConcurrentModificationException e) {
				e.printStackTrace(System.err);
			}
		}
		return true;
	}
	
    /**
     * Repairs the loaded data in dependency order: currency snapshots and splits are attached and
     * sorted, accounts are indexed, the root is found or rebuilt, orphans are re-parented, budgets
     * and transactions are patched, and balances are finally recomputed. It needs
     * syncableAccounts, so it runs only after doInitialLoad.
     */
    public void performPostLoadVerification() {
		final CurrencyTable currencies = getCurrencies();
		final CurrencyType baseCurr = currencies.getBaseType();
		if (baseCurr == null) {
			System.err.println("Error: no base currency has been set");
		}
		
		// makeOrGetMapForSyncablesOfType creates an empty map for a missing type, so each of these
		// loops simply runs zero times on a new book.
		for (final SyncableItem snap : syncableAccounts.makeOrGetMapForSyncablesOfType("csnap").values()) {
			if (!(snap instanceof CurrencySnapshot)) {
				continue;
			}
			((CurrencySnapshot) snap).registerWithCurrency();
		}
		
		for (final SyncableItem split : syncableAccounts.makeOrGetMapForSyncablesOfType("csplit").values()) {
			if (!(split instanceof CurrencySplit)) {
				continue;
			}
			((CurrencySplit) split).registerWithCurrency();
		}
		for (final SyncableItem curr : syncableAccounts.makeOrGetMapForSyncablesOfType("curr").values()) {
			if (!(curr instanceof CurrencyType)) {
				continue;
			}
			((CurrencyType) curr).sortSnapshots();
			((CurrencyType) curr).sortStockSplits();
		}
		
		// Indexes every account by number and makes sure its structure is in place before the root
		// checks below.
		for (final SyncableItem acct : this.getItemsWithType(OBJECT_TYPE_ACCOUNT)) {
			final Account account = (Account) acct;
			accountsByNum.put(account.getAccountNum(), account);
			account.ensureAccountStructure();
		}
		
		// With no root, the last ROOT-typed account seen is reused, or a new one is built;
		// parentless non-root accounts are then placed under it.
		Account root = getRootAccount();
        if (root == null) {
            System.err.println("Warning: no root account was found!  Re-adding.");
            final ArrayList<Account> topLevelAccounts = new ArrayList<Account>();
            Account newRoot = null;
            for (final SyncableItem acct : this.getItemsWithType(OBJECT_TYPE_ACCOUNT)) {
                final Account account = (Account) acct;
                if (account.getAccountType() == Account.AccountType.ROOT) {
                    newRoot = account;
                } else if (account.getParentAccount() == null) {
                    topLevelAccounts.add(account);
                }
            }
            if (newRoot == null) {
	            // A replacement root takes the base currency and the book's name, and syncItem
	            // records it so it is saved like any other item.
	            newRoot = new Account(this);
	            newRoot.setEditingMode();
	            
	            newRoot.setAccountType(Account.AccountType.ROOT);
	            newRoot.setCurrencyType(getCurrencies().getBaseType());
	            newRoot.setAccountName(getName());
	            
	            newRoot.syncItem();
            }
            for (Account topLevelAccount : topLevelAccounts) {
                topLevelAccount.setParentAccount(newRoot);
            }
            this.setRootAccount(newRoot);
            root = newRoot;
        } else {
            // Only more than one ROOT-typed sub-account under the root triggers the duplicate
            // repair; a single one is left as it is.
            final List<Account> extraRoots = root.getSubAccounts(new AcctFilter() {
                public boolean matches(final Account acct) {
                    return acct.getAccountType() == Account.AccountType.ROOT;
                }
                public String format(final Account acct) {
                    return null;
                }
            });
            if (extraRoots.size() > 1) {
            	fixDuplicateRoots();
            }
        }

        // re-parent any orphaned accounts to the root
		final ArrayList<Account> orphanAccounts = new ArrayList<Account>();
		// Every account other than the root that has no parent is collected here, then re-parented
		// under the root and synced so the change is logged.
		for (final SyncableItem item : this.getItemsWithType(OBJECT_TYPE_ACCOUNT)) {
			if (!(item instanceof Account)) {
				continue;
			}
			final Account acct = (Account) item;
			acct.ensureAccountStructure();
			if (acct.equals(root)) {
				continue;
			}
			if (acct.getParentAccount() == null) {
				orphanAccounts.add(acct);
			}
		}
		for (final Account acct : orphanAccounts) {
			acct.setParentAccount(root);
			acct.syncItem();
		}
		
		// A "budget_info" parameter on the root is the trigger for converting legacy budgets.
		if (getRootAccount().getParameter("budget_info") != null) {
			Legacy.updateLegacyBudgets(this);
		}

		// Each budget item whose container is missing gets a new monthly budget that carries the
		// item's "bdgtid" as its ID, so the item finds that budget again.
		for (final SyncableItem item : syncableAccounts.makeOrGetMapForSyncablesOfType("bdgtitem").values()) {
			final BudgetItem budgetItem = (BudgetItem) item;
			if (budgetItem.getBudget() == null) {
				System.err.println("found budget item without a budget container: " + budgetItem);
				final String budgetID = budgetItem.getParameter("bdgtid", null);
				
				final SyncRecord budgetInfo = new SyncRecord();
				budgetInfo.put("id", budgetID);
				final Budget newBudget = new Budget(this);
				// Seeds the new budget from a record holding only the ID, before its name and
				// period are set and it is synced.
				newBudget.itemWasUpdated(budgetInfo);
				
				newBudget.setName("Restored Budget (" + DateUtil.getStrippedDateInt() + ")");
				newBudget.setPeriodType(PeriodType.MONTH);
				
				newBudget.syncItem();
			}
		}
		
		
		// give transactions that point at the root account a restored account
		for (final SyncableItem item : syncableAccounts.makeOrGetMapForSyncablesOfType("txn").values()) {
			// Only parent transactions are walked; their other sides are checked through
			// getOtherTxn, and the parent is synced once if any side changed.
			final AbstractTxn txn = (AbstractTxn) item;
			if (!(txn instanceof ParentTxn)) {
				continue;
			}
			
			boolean needsSync = ensureAccountForTxn(txn);
			for (int i = 0; i < txn.getOtherTxnCount(); i++) {
				if (ensureAccountForTxn(txn.getOtherTxn(i))) {
					needsSync = true;
				}
			}
			
			if (needsSync) {
				txn.syncItem();
			}
		}
		
		// Turning recalculation on refreshes only when a refresh is pending, so the explicit call
		// makes sure one runs in every case.
		root.sortAccounts(false);
		this.setRecalcBalances(true);
		this.refreshAccountBalances();
    }

	/**
	 * Picks one surviving root among the root's ROOT-typed sub-accounts and logs details of each,
	 * moves the others' sub-accounts to the survivor, turns the others into bank accounts, makes
	 * the survivor the book root and runs verification again.
	 */
	void fixDuplicateRoots() {
        final List<Account> extraRoots = getRootAccount().getSubAccounts(new AcctFilter() {
            public boolean matches(final Account acct) {
                return acct.getAccountType() == Account.AccountType.ROOT;
            }
            public String format(final Account acct) {
                return null;
            }
        });
		System.err.println("warning: there were multiple root accounts.  Converting some to bank accounts!");
		
		// The caller runs this only when there are at least two such roots, so the list is not
		// empty.
		Account rootToKeep = extraRoots.get(0);
		for (final Account extraRoot : extraRoots) {
			System.err.println("---------------------");
			System.err.println("root account: " + extraRoot + " (subaccounts: " + extraRoot.getSubAccountCount() + "; id: " + extraRoot.getUUID() + ") ");
			for (final Account subacct : extraRoot.getSubAccounts()) {
				System.err.println("  subacct: " + subacct + " (subaccounts: " + subacct.getSubAccountCount() + "; id: " + subacct.getUUID() + ") ");
			}
			System.err.println("  info: " + extraRoot.getSyncInfo().toMultilineHumanReadableString());
			
			if (extraRoot == rootToKeep) {
				continue;
			}
			
			// Folds the candidates pairwise. For example, A (number 5, 3 info keys) against B
			// (number 7, 6 keys) keeps B, and then B against C (number 0) keeps C.
			rootToKeep = chooseCorrectRoot(rootToKeep, extraRoot);
		}
		
		final ArrayList<Account> rootsToConvert = new ArrayList<Account>(extraRoots);
		// Only the survivor is left out of the conversion.
		rootsToConvert.remove(rootToKeep);
		for (final Account rootToConvert : rootsToConvert) {
			for (final Account subacct : rootToConvert.getSubAccounts()) {
				subacct.setParentAccount(rootToKeep);
				subacct.syncItem();
			}
			
			rootToConvert.setAccountType(Account.AccountType.BANK);
			rootToConvert.syncItem();
		}
		
		// Set directly without bigSyncLock; the verification that follows recomputes balances.
		this.rootAccount = rootToKeep;
		System.err.println("kept root: " + this.rootAccount.getAccountName());
		System.err.println("-========");
		this.performPostLoadVerification();
	}

	/**
	 * Account number 0 wins outright, the first argument winning if both have it; otherwise the
	 * root with more sync info keys wins, with ties going to the first.
	 */
	private Account chooseCorrectRoot(final Account firstRoot, final Account secondRoot) {
		if (firstRoot.getAccountNum() == 0) {
			return firstRoot;
		}
		if (secondRoot.getAccountNum() == 0) {
			return secondRoot;
		}

		Account rootToKeep = firstRoot;
		if (firstRoot.getSyncInfo().keySet().size() < secondRoot.getSyncInfo().keySet().size()) {
			rootToKeep = secondRoot;
		}
		
		return rootToKeep;
	}

	/**
	 * Acts only on a transaction whose account is ROOT-typed: it builds a restored account named
	 * after the legacy number, ID and date. Only when the transaction carries no positive number
	 * is the transaction moved to it and true returned.
	 */
	private boolean ensureAccountForTxn(final AbstractTxn txn) {
		final Account acct = txn.getAccount();
		if ((acct != null) && (acct.getAccountType() == Account.AccountType.ROOT)) {
			final int acctNum = txn.getIntParameter("acct", 0);
			final String acctID = txn.getParameter("acctid", null);
			
			// For example, number 12 and a blank ID give a name ending in " num=12" followed by
			// the date.
			String nameSuffix = ((acctNum > 0)? " num=" + acctNum : "");
			nameSuffix += (StringUtils.isBlank(acctID)? "" : " id=" + acctID);
			nameSuffix += (" " + DateUtil.getStrippedDateInt());
			
			final Account.AccountType acctType = (txn instanceof SplitTxn)?  Account.AccountType.EXPENSE : Account.AccountType.BANK;
			final Account newAccount = Legacy.makeAccount(this, "Restored" + nameSuffix, acctNum, acctType, getCurrencies().getBaseType(), null, null, rootAccount, 0);
			
			// The transaction's stored account ID is copied into the new account before it is
			// synced, so the account carries that ID.
			if (acctID != null) {
				newAccount.info.put("id", acctID);
			}
			newAccount.syncItem();
			if (acctNum <= 0) {
				txn.setAccount(newAccount);
				return true;
			}
		}
		return false;
	}
	
	private Runnable saveQueuedItemsTask = new AutoSaveTask();
	/**
	 * Two seconds both from queuing an item to the first purge and between repeated purges after
	 * each run of the save task.
	 */
	private static final long QUEUE_PURGE_DELAY = 2000;
	private static final long QUEUE_PURGE_INTERVAL = 2000;

	/**
	 * Does nothing before doInitialLoad has created the sync document.
	 */
	public void setFinishedInitialLoad(final boolean b) {
		if (syncableAccounts != null) {
			syncableAccounts.setFinishedInitialLoad(b);
		}
	}
	
	boolean isFinishedInitialLoad() {
		return (syncableAccounts != null) && syncableAccounts.getIsFinishedInitialLoad();
	}
	
	/**
	 * Renames on disk first and updates the name and root only when that succeeds; on failure the
	 * book still points at the old folder.
	 */
	public void moveToFolder(final File newFolder) throws IOException {
		final File oldFolder = this.getRootFolder();
		if (!oldFolder.renameTo(newFolder)) {
			throw new IOException("Unable to rename folder from \"" + oldFolder.getAbsolutePath() + "\" to \"" + newFolder.getAbsolutePath() + "\"");
		}
		this.name = StringUtils.stripExtension(newFolder.getName());
		this.rootDir = newFolder;
	}
	
	/**
	 * Flushes the queue, then schedules the next purge in a finally block so the cycle continues
	 * even when the flush throws.
	 */
	private class AutoSaveTask implements Runnable {
		public void run() {
			try {
				processQueuedItems();
			} finally {
				scheduleQueuePurgeInMillisecondsFromNow(QUEUE_PURGE_INTERVAL);
			}
		}
	}
	
	/**
	 * Zero or a negative delay clears the deadline; a positive one only moves it earlier and, when
	 * it does, queues the save task and notifies on the book's monitor.
	 */
	public void scheduleQueuePurgeInMillisecondsFromNow(final long inXMilliseconds) {
		if (inXMilliseconds <= 0) {
			nextPurgeTime = 0;
		} else {
			final long nextTime = System.currentTimeMillis() + inXMilliseconds;
			if ((nextPurgeTime <= 0) || (nextPurgeTime > nextTime)) {
				nextPurgeTime = nextTime;
				synchronized (this) {
					runnables.add(saveQueuedItemsTask);
					notify();
				}
			}
		}
	}
	
	public boolean hasLoggedChanges() {
		return hasLoggedChanges;
	}
	
	/**
	 * Clears the dirty flag without telling listeners; the next logged change notifies them again.
	 */
	public final synchronized void resetLoggedChanges() {
		hasLoggedChanges = false;
	}

	/**
	 * Listeners hear only the clean-to-dirty change, not every change, and they receive the root
	 * account.
	 */
	private final synchronized void loggedChange() {
		if (!hasLoggedChanges) {
			hasLoggedChanges = true;
			for (final MDFileListener listener : fileListeners) {
				listener.dirtyStateChanged(this.getRootAccount());
			}
		}
	}
	
	/*
	 * Misc object management.
	 */
    public final PelnoviaSyncableItem getItemForID(final String itemID) {
    		// Returns null before doInitialLoad.
    		return syncableAccounts == null? null : (PelnoviaSyncableItem) syncableAccounts.itemForID(itemID);
    }
    
    /**
     * Returns a copy of the item list, so callers may change the book while iterating; unknown
     * types give an empty list.
     */
    public List<SyncableItem> getItemsWithType(final String type) {
    		final HashMap<String, SyncableItem> map = objectsByTypeAndID.get(type);
    		if (map == null) {
    			return Collections.emptyList();
    		}
    		
    		// make a shallow copy to avoid changes while iterating
    		synchronized (objectsByTypeAndID) {
    			return new ArrayList<SyncableItem>(map.values());
    		}
    }

	/**
	 * Makes a throwaway book under /tmp named after the current time; it is initialised but has no
	 * syncer or local storage.
	 */
	public static AccountBook fakeAccountBook() {
		final File tmpFolder = new File("/tmp/fake-" + System.currentTimeMillis() + ".pelnovia");
		tmpFolder.mkdirs();
		tmpFolder.deleteOnExit();
		
		final AccountBook fakeBook = AccountBook.accountBookForFolder(tmpFolder);
		fakeBook.initialize();
		
		return fakeBook;
	}
	
	/**
	 * Adapts the book to the sync layer: it supplies the lock, storage and master flag, and turns
	 * incoming add, update and remove events into changes in the book's indexes and sub-objects.
	 */
	private class SyncableAccounts extends SyncableDoc {
		
		@Override
		protected Object getSyncLockObject() {
			// Sharing bigSyncLock serialises sync work with setRootAccount.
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
		
		/**
		 * Adds each transaction's value to its account's start balance, then refreshes balances in
		 * a finally block so the refresh runs even if one adjustment fails.
		 */
		@Override
		public void trunkDataLoaded() {
			try {
				final TransactionSet txns = AccountBook.this.getTransactionSet();
				synchronized (txns) {
					for (AbstractTxn txn : txns.iterableTxns()) {
						txn.getAccount().adjustStartBalance(txn.getValue());
					}
				}
			} finally {
				AccountBook.this.refreshAccountBalances();
			}
		}
		
		/**
		 * Recalculation stays off for the whole load so that balances are not recomputed for each
		 * item.
		 */
		@Override
		protected void willPerformInitialLoad() {
			AccountBook.this.setRecalcBalances(false);
		}
		
		/**
		 * With no root the recalculation stays off until performPostLoadVerification or another
		 * caller turns it back on.
		 */
		@Override
		protected void didFinishInitialLoad() {
			final Account root = AccountBook.this.getRootAccount();
			if (root != null) {
				root.sortAccounts(false);
				AccountBook.this.setRecalcBalances(true);
				AccountBook.this.refreshAccountBalances();
			}
		}
		
		@Override
		public void syncingBegan() {
			for (final AccountBookListener l : listeners) {
				if (l != null) {
					l.syncingBegan(AccountBook.this);
				}
			}
		}
		
		/**
		 * Verification runs before listeners hear the result, even when syncing failed.
		 */
		@Override
		public void syncingFinished(final boolean success, final String errorMessageIfAny) {
			AccountBook.this.performPostLoadVerification();
			for (final AccountBookListener l : listeners) {
				if (l != null) {
					l.syncingFinished(AccountBook.this, success, errorMessageIfAny);
				}
			}
		}
		
		/**
		 * Reads without the lock first, then checks again under it, so two threads cannot each
		 * create a map for the same type.
		 */
		private HashMap<String, SyncableItem> makeOrGetMapForSyncablesOfType(final String type) {
			HashMap<String, SyncableItem> map = objectsByTypeAndID.get(type);
			if (map != null) {
				return map;
			}
			
			synchronized (objectsByTypeAndID) {
				map= objectsByTypeAndID.get(type);
				if (map != null) {
					return map;
				}
				
				map = new HashMap<String, SyncableItem>();
				objectsByTypeAndID.put(type, map);
				return map;
			}
		}
		
		public SyncRecord getPublicSyncInfo() {
			final SyncRecord syncInfo = new SyncRecord();

			// add the book name, its path and the current time
			final Date timestamp = new Date();
			syncInfo.put("dataset_name", AccountBook.this.getName());
			syncInfo.put("dataset_path", AccountBook.this.getRootFolder().getAbsolutePath());
			syncInfo.put("timestamp", timestamp.getTime());
			
			return syncInfo;
		}
		
		/**
		 * Lists currencies, their snapshots and splits, then accounts and then transactions,
		 * followed by any other type in map order; types with no map are skipped.
		 */
		public List<SyncableItem> allItems() {
			final List<String> objectTypeOrder = new ArrayList<String>();
			objectTypeOrder.add("curr");
			objectTypeOrder.add("csnap");
			objectTypeOrder.add("csplit");
			objectTypeOrder.add("acct");
			objectTypeOrder.add("txn");
			
			for (final String objectType : AccountBook.this.objectsByTypeAndID.keySet()) {
				if (!objectTypeOrder.contains(objectType)) {
					objectTypeOrder.add(objectType);
				}
			}
			
			final ArrayList<SyncableItem> allItems = new ArrayList<SyncableItem>();
			for (final String objectType : objectTypeOrder) {
				final HashMap<String, SyncableItem> items = objectsByTypeAndID.get(objectType);
				if (items == null) {
					continue;
				}
				
				allItems.addAll(items.values());
			}
			return allItems;
		}

		/**
		 * Takes the type from "obj_type" or from the label after its first dot (for example
		 * "mod.acct" gives "acct") and stores it back, builds and indexes the item, then notifies
		 * the matching owner. Budget and account-structure work waits until the initial load is
		 * finished.
		 */
		protected SyncableItem handleNewItem(final SyncRecord txnDict) {
			final String label = txnDict.getLabel();
			final int dotIdx = label.indexOf('.');
			
			String itemType = txnDict.getString("obj_type", null);
			// With no "obj_type" and no dot in the label, the type stays null when the item is
			// built.
			if ((itemType == null) && (dotIdx >= 0)) {
				itemType = label.substring(dotIdx + 1);
				txnDict.put("obj_type", itemType);
			}
			
			final PelnoviaSyncableItem item = PelnoviaSyncableItem.makeSyncableItem(AccountBook.this, txnDict);
			makeOrGetMapForSyncablesOfType(item.getSyncItemType()).put(item.getUUID(), item);
			registerNewItem(item);

			if (item instanceof ParentTxn) {
				transactionSet.txnWasUpdated((ParentTxn) item, true);
			} else if (item instanceof Reminder) {
				reminders.notifyReminderAdded((Reminder) item);
			} else if (item instanceof BudgetItem) {
				final BudgetItem budgetItem = (BudgetItem) item;
				if (this.getIsFinishedInitialLoad()) {
					final Budget budget = budgetItem.getBudget();
					if (budget != null) {
						budget.fireBudgetModified();
					} else {
						System.err.println("Warning: got budget item with no budget: " + item);
					}
				}
			} else if (item instanceof Budget) {
				if (this.getIsFinishedInitialLoad()) {
					((Budget) item).fireBudgetModified();
				}
			} else if (item instanceof Account) {
				final Account acct = (Account) item;
				accountsByNum.put(acct.getAccountNum(), acct);
				if (this.getIsFinishedInitialLoad()) {
					acct.ensureAccountStructure();
				}
			} else if (item instanceof CurrencyType) {
				AccountBook.this.getCurrencies().currencyWasAdded((CurrencyType) item);
			}
			
			return item;
		}

		/**
		 * Unknown IDs return without doing anything. For a transaction, the parent transaction is
		 * removed and balances are refreshed; for an account, it is detached from its parent and
		 * dropped from the number index.
		 */
		protected void handleItemRemoved(final String itemID) {
			final SyncableItem itemToRemove = itemForID(itemID);
			final boolean special = false;
			if (itemToRemove == null) {
				if (special) {
					System.err.println("was asked to remove item " + itemID + " but we don't seem to have it.  already deleted?");
				}
				return;
			}
			final SyncableItem oldItem = makeOrGetMapForSyncablesOfType(itemToRemove.getSyncItemType()).remove(itemID);
			if (itemToRemove instanceof AbstractTxn) {
				AccountBook.this.getTransactionSet().txnWasRemoved(((AbstractTxn) itemToRemove).getParentTxn());
				AccountBook.this.refreshAccountBalances();
			} else if (itemToRemove instanceof CurrencyType) {
				AccountBook.this.getCurrencies().currencyWasDeleted((CurrencyType) itemToRemove);
			} else if (itemToRemove instanceof Budget) {
				budgets.notifyBudgetRemoved((Budget) itemToRemove);
			} else if (itemToRemove instanceof Account) {
				final Account acct = (Account) itemToRemove;
				final Account parent = acct.getParentAccount();
				if (parent != null) {
					parent.removeSubAccount(acct, false);
				}
				accountsByNum.remove(acct.getAccountNum());
			} else if (itemToRemove instanceof Reminder) {
				reminders.notifyReminderRemoved((Reminder) itemToRemove);
			} else if (itemToRemove instanceof CurrencySnapshot) {
				final CurrencySnapshot snap = (CurrencySnapshot) itemToRemove;
				final CurrencyType curr = snap.currency;
				if (curr != null) {
					curr._removeSnapshot(snap);
				}
			} else if (itemToRemove instanceof CurrencySplit) {
				final CurrencySplit split = (CurrencySplit) itemToRemove;
				final CurrencyType curr = split.currency;
				if (curr != null) {
					curr._removeSplit(split);
				}
			}

			if (special) {
				System.err.println("SPECIAL: removed item: " + oldItem);
			}
		}

		/**
		 * The superclass applies the update first; the item is then re-indexed, leaves editing
		 * mode, and is routed to its owner. Accounts are re-indexed by number even during the
		 * load, but their listeners and balance refresh wait for the load to finish.
		 */
		protected void handleItemUpdated(final SyncableItem item, final SyncRecord newInfo) {
			super.handleItemUpdated(item, newInfo);
			makeOrGetMapForSyncablesOfType(item.getSyncItemType()).put(item.getUUID(), item);
			if (item instanceof PelnoviaSyncableItem) {
				((PelnoviaSyncableItem) item).clearEditingMode();
			}
			if (item instanceof ParentTxn) {
				transactionSet.txnWasUpdated((ParentTxn) item, false);
			} else if (item instanceof Account) {
				final Account acct = (Account) item;
				accountsByNum.put(acct.getAccountNum(), acct);
				if (this.getIsFinishedInitialLoad()) {
					acct.ensureAccountStructure();
					AccountBook.this.notifyAccountModified(acct);
					// The account's flag asks for a full refresh, and it is cleared only after
					// that refresh has run.
					if (acct.balanceHasChanged) {
						AccountBook.this.refreshAccountBalances();
						acct.balanceHasChanged = false;
					}
				}
				System.err.println("account updated:" + item + "; info:" + newInfo);
			} else if (item instanceof CurrencyType) {
				AccountBook.this.getCurrencies().currencyWasUpdated((CurrencyType) item);
			} else if (this.getIsFinishedInitialLoad()) {
				if (item instanceof CurrencySnapshot) {
					((CurrencySnapshot) item).registerWithCurrency();
				} else if (item instanceof CurrencySplit) {
					((CurrencySplit) item).registerWithCurrency();
				} else if (item instanceof Budget) {
					budgets.notifyBudgetModified((Budget) item);
				} else if (item instanceof ReportSpec) {
					memorizedItems.notifyItemModified((ReportSpec) item);
				} else if (item instanceof Reminder) {
					reminders.notifyReminderModified((Reminder) item, false);
				} else if (item instanceof OnlineService) {
					((OnlineService) item).notifyModified();
					onlineInfo.notifyServiceModified((OnlineService) item);
				} else if (item instanceof BudgetItem) {
					final BudgetItem budgetItem = (BudgetItem) item;
					final Budget budget = budgetItem.getBudget();
					if (budget != null) {
						budget.fireBudgetModified();
					} else {
						System.err.println("Warning: got budget item with no budget: " + item);
					}
				}
			}
		}

		/**
		 * Forces initialize to rebuild every sub-object and both indexes, leaving empty maps and
		 * no root until sync data arrives again.
		 */
		protected void localDataWasReset() {
			AccountBook.this.initialised = false;
			AccountBook.this.initialize();
			objectsByTypeAndID.clear();
			accountsByNum.clear();
		}

		public void notifyDataReplaced() {
			for (final AccountBookListener l : listeners) {
				if (l != null) {
					l.accountBookDataReplaced(AccountBook.this);
				}
			}
		}
		
		public void notifyDataUpdated() {
			for (final AccountBookListener l : listeners) {
				if (l != null) {
					l.accountBookDataUpdated(AccountBook.this);
				}
			}
		}

		/**
		 * Adds to the type map only when the superclass accepts the registration, and never
		 * overwrites an entry already held under that UUID.
		 */
		public void registerNewItem(final SyncableItem newItem) {
			if (super.registerItemWithID(newItem)) {
				final String uuid = newItem.getUUID();
				if (uuid.length() < 3) {
					System.err.println("Gotcha! registering ID " + uuid + " with object: " + newItem);
				}
				final HashMap<String, SyncableItem> typeMap = makeOrGetMapForSyncablesOfType(newItem.getSyncItemType());
				if (!typeMap.containsKey(uuid)) {
					typeMap.put(uuid, newItem);
				}
			}
		}
	}
	


	/*
	 * File management: picks an unused, friendly file name for a new account book
	 * in the given folder.
	 */
	public static File getUnusedFriendlyFileInBase(final File baseFolder) {
		// Returns the first preset name whose book folder does not exist yet; when all are taken,
		// it falls back to numbered variants of the first name.
		String[] defaultBookNames = new String[] {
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
			"Jason Bourne's Safety Deposit Details",
		};
		
		if ((defaultBookNames == null) || (defaultBookNames.length < 1)) {
			defaultBookNames = new String[] {"Personal Finances"};
		}
		
		String defaultName = null;
		for (final String possibleName : defaultBookNames) {
			final File possibleFile = getBookFileForName(baseFolder, possibleName);
			if (!possibleFile.exists()) {
				return possibleFile;
			}
		}
		
		// For example, the first free one of "Personal Finances 2" up to "Personal Finances 400".
		return getUnusedFileNameWithBase(baseFolder, defaultBookNames[0]);
	}
	
	/**
	 * An empty base becomes "Finances". It then tries the base, then "base 2" up to "base 400",
	 * and finally the base plus a hyphen and the current time in milliseconds.
	 */
	public static File getUnusedFileNameWithBase(final File containerFolder, String baseName) {
		if (StringUtils.isEmpty(baseName)) {
			baseName = "Finances";
		}
		
		File possibleFile = getBookFileForName(containerFolder, baseName);
		if (!possibleFile.exists()) {
			return possibleFile;
		}
		
		// Numbering starts at 2 because the unnumbered name counts as the first.
		for (int i = 2; i <= 400; ++i) {
			final String possibleName = baseName + " " + i;
			possibleFile = getBookFileForName(containerFolder, possibleName);
			if (!possibleFile.exists()) {
				return possibleFile;
			}
		}
		
		System.err.println("Warning: we seem to have run out of file names starting with " + baseName + " in " + containerFolder.getAbsolutePath());
		return getBookFileForName(containerFolder, baseName + "-" + System.currentTimeMillis());
	}
	
    public static File getBookFileForName(final File containerFolder, String bookName) {
        bookName = stripNonFilenameSafeCharacters(bookName);
        final String accountBookFolder = bookName + ACCOUNT_BOOK_EXTENSION;
        return new File(containerFolder, accountBookFolder);
    }
    
	/**
	 * Splitting on spaces gives twelve single-character tokens that are not allowed in book folder
	 * names.
	 */
	private static final String[] UNSAFE_CHARS = "* . \" / \\ [ ] : ; | = ,".split(" ");
	
	/**
	 * Replaces every occurrence of each token with an underscore; for example "a.b/c" becomes
	 * "a_b_c". Dots are replaced too, so the extension added afterwards is the only dot in the
	 * folder name.
	 */
	public static String stripNonFilenameSafeCharacters(String filename) {
		final StringBuilder str = new StringBuilder(filename);
		for (final String unsafe : UNSAFE_CHARS) {
			if (filename.contains(unsafe)) {
				filename = filename.replace(unsafe, "_");
			}
		}
		return filename;
	}

}
