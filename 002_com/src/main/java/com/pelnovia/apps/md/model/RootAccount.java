/*
 * Acts as the top of an account tree and as the hub for one data file. It owns the transaction
 * set, reminders, currency table, online info and address book, builds the tag and budget lists on
 * first use, and listens to most of them, turning their change events into one needs-to-be-saved
 * flag that is reported to file listeners. Transaction and currency events also trigger a full
 * balance recalculation, which setRecalcBalances(false) can defer and which runs once when recalcs
 * are switched back on. Accounts join the registry through registerAccount, which also subscribes
 * the root to their events, and a new file's starter tree can be read from a bundled resource
 * table.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.MemorizedItemManager;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RootAccount extends Account implements AccountListener, TransactionListener, CurrencyListener, ReminderListener, BudgetListener, OnlineInfoListener {

	/**
	 * Boolean parameter that, when true, keeps saved online passwords in the file even without an
	 * encryption key; see saveSecondaryInfo.
	 */
	public static final String STORE_PINS_PARAM = "store_passwords";

	/**
	 * Separate locks let balance recalculation, key replacement and the two lazy initialisations
	 * proceed without blocking one another.
	 */
	private Object balanceRecalcLock = new Object();
	private Object encryptionKeyLock = new Object();

	private Object txnTagLock = new Object();
	private Object budgetsLock = new Object();

	/** the account book holding this account */
	private AccountBook accountBook;

	/**
	 * File format for this object, based on version of software from which we
	 * loaded
	 */
	private int fileFormat;

	/** MD encryption key for the file's contents */
	private byte[] encryptionKey;

	/** data that we keep unencrypted, for use in password dialog */
	private StreamTable publicMetaInfo;

	// register of all accounts associated with this file
	private Hashtable<Integer, Account> accountRegistry;
	// listeners for changes to the object
	private final Vector<MDFileListener> fileListeners;
	// indicates whether this book has been messed with since the last save
	private boolean needsToBeSaved;
	// Online banking info
	private OnlineInfo onlineInfo;
	// currency info

	private CurrencyTable currencyTable;
	// transaction info
	private TransactionSet transactionSet;
	// reminder info
	private ReminderSet reminderSet;
	// transaction tag info
	private TxnTagSet txnTagSet;

	/**
	 * Null until getBudgetList first builds it; saveSecondaryInfo skips the budget save while it
	 * is still null.
	 */
	private BudgetList budgets; // complete list of budgets
	// All the people we know
	private AddressBook addressBook;
	// Do we do recalcs now, or later?
	private boolean doRecalcs;
	// a balance recalc was skipped while recalcs were off
	private boolean pendingBalanceRecalc;

	/**
	 * Built as the last step of the main constructor and set to null by cleanUp, so
	 * getMemorizedItemManager returns null after cleanup.
	 */
	private MemorizedItemManager _memorizedItemManager;

	public RootAccount(AccountBook book, CurrencyType baseCurrency, CurrencyTable currencyTable) {
		// Starts with an empty settings table.
		this(book, baseCurrency, currencyTable, new Hashtable());
	}

	public RootAccount(AccountBook book, CurrencyType baseCurrency, CurrencyTable currencyTable, Hashtable settings) {
		// Uses the fixed name "Root Account" until a caller renames it.
		this(book, "Root Account", baseCurrency, currencyTable, settings);
	}

	/**
	 * Builds a root plus a starter account tree read from the resource named by accountsFile,
	 * loaded relative to the Resources class. Any failure is only printed, so the root is still
	 * returned, holding whatever accounts were added before the error.
	 */
	public RootAccount(AccountBook book, CurrencyTable currencyTable, String accountsFile) {
		this(book, currencyTable.getBaseType(), currencyTable);

		// create input stream to accountsFile
		StreamTable accountsTable = new StreamTable();
		// read accounts data from the specified File
		UserPreferences preferences = UserPreferences.getInstance();
		Resources resources = preferences.getResources();
		try {
			InputStream in = resources.getClass().getResourceAsStream(accountsFile);
			accountsTable.readFrom(in);
			// The table must hold a "root" entry whose "sub_accounts" list describes the tree; its
			// optional "acct_name" replaces the default name, falling back to "My Finances".
			StreamTable rootTable = (StreamTable) accountsTable.get("root");

			// and read the account tree
			readAccountsFromTable(resources, currencyTable, this, (StreamVector) rootTable.get("sub_accounts"),
							currencyTable.getBaseType());
			// set the account name to the descriptive full name
			setAccountName(String.valueOf(rootTable.getStr("acct_name", "My Finances")));
			sortAccounts();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Main constructor, which the others end in. It passes 0 as the account id and null for the
	 * sub-account list and the parent, so this account is the top of its tree.
	 */
	public RootAccount(AccountBook book, String acctName, CurrencyType baseCurrency, CurrencyTable currencyTable,
					Hashtable settings) {
		super(acctName, 0, 0, baseCurrency, settings, null, null, 0);
		accountBook = book;
		fileFormat = 0;
		encryptionKey = null;
		publicMetaInfo = new StreamTable();
		accountRegistry = new Hashtable<Integer, Account>();
		fileListeners = new Vector<MDFileListener>();
		needsToBeSaved = false;
		doRecalcs = true;
		// Starts true, so the first time recalcs are switched back on after being turned off,
		// balances are computed even if no change event arrived in between.
		pendingBalanceRecalc = true;
		txnTagSet = null;
		budgets = null;

		// The child sets are built before listeners are attached, and the currency table is
		// pointed back at this root before the root subscribes to it.
		reminderSet = new ReminderSet(this);
		addressBook = new AddressBook(this);
		transactionSet = new TransactionSet(this);
		this.currencyTable = currencyTable;
		this.currencyTable.setRootAccount(this);
		this.currencyTable.addCurrencyListener(this);
		onlineInfo = new OnlineInfo(this);
		reminderSet.addReminderListener(this);
		transactionSet.addTransactionListener(this);
		onlineInfo.addListener(this);

		// Restores online credentials from the "gen.passwd_cache" parameter written by
		// saveSecondaryInfo; a parse error is only logged, leaving online info without the cached
		// credentials.
		try {
			String passwdCacheStr = getParameter("gen.passwd_cache", null);
			if (passwdCacheStr != null) {
				StreamTable passwdCache = new StreamTable();
				passwdCache.readFrom(passwdCacheStr);
				onlineInfo.restoreAuthentication(passwdCache);
			}
		} catch (Exception e) {
			System.err.println("Error reading password cache: " + e);
		}

		_memorizedItemManager = new MemorizedItemManager(this);
	}
	
	/**
	 * Package-private, so only classes in the model package can move the root to another book;
	 * getDataFile follows the new book.
	 */
	void setAccountBook(AccountBook newBook) {
		accountBook = newBook;
	}

	public AccountBook getAccountBook() {
		return accountBook;
	}

	/**
	 * Unsubscribes the root from every child object and swaps in fresh empty transaction,
	 * reminder, currency and online sets, while addressBook and the memorized item manager become
	 * null. Budgets and tags end up null and would be rebuilt on next access. File listeners are
	 * cleared, and as the last step the book is asked to remove deleted attachments.
	 */
	public void cleanUp() {
		if (reminderSet != null) {
			reminderSet.removeReminderListener(this);
			reminderSet = new ReminderSet(this);
		}
		addressBook = null;

		if (transactionSet != null) {
			transactionSet.removeTransactionListener(this);
			transactionSet = new TransactionSet(this);
		}
		if (currencyTable != null) {
			currencyTable.removeCurrencyListener(this);
			currencyTable.setRootAccount(null);
			currencyTable = new CurrencyTable();
		}
		if (onlineInfo != null) {
			onlineInfo.removeListener(this);
			onlineInfo = new OnlineInfo(this);
		}
		if (budgets != null) {
			budgets = null;
			onlineInfo = new OnlineInfo(this);
		}

		// Accounts stay in the registry; only the root's subscription to each one is removed.
		for (Account account : accountRegistry.values()) {
			account.removeAccountListener(this);
		}
		fileListeners.clear();
		txnTagSet = null;

		_memorizedItemManager = null;
		// remove the deleted attachments
		accountBook.cleanupDeletedAttachments();

	}

	public MemorizedItemManager getMemorizedItemManager() {
		return _memorizedItemManager;
	}

	public AddressBook getAddressBook() {
		return addressBook;
	}

	public void setPublicMetaData(StreamTable newMetaInfo) {
		publicMetaInfo = (StreamTable) newMetaInfo.deepClone();
	}

	public StreamTable getPublicMetaData() {
		return (StreamTable) publicMetaInfo.deepClone();
	}

	// OnlineInfoListener method
	public void onlineInfoModified(OnlineInfo info) {
		stateChanged();
	}

	/**
	 * A null hint removes the entry rather than storing null, so getEncryptionHint then returns
	 * null.
	 */
	public void setEncryptionHint(String hint) {
		if (hint == null) {
			publicMetaInfo.remove("hint");
		} else {
			publicMetaInfo.put("hint", hint);
		}
	}

	public String getEncryptionHint() {
		return (String) publicMetaInfo.get("hint");
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	/**
	 * Defaults to "des" when the parameter is unset.
	 */
	public String getEncryptionLevel() {
		return getParameter("md.crypto_level", "des");
	}

	public void setEncryptionLevel(String newLevel) {
		setParameter("md.crypto_level", newLevel);
	}

	/**
	 * Keeps its own copy of the given bytes, so later edits to the caller's array do not alter the
	 * key. Clearing a key that is already null changes nothing, while setting any key, even an
	 * identical one, counts as a change. The dirty notice is raised outside the lock, and only
	 * when the inherited isDirty check is false.
	 */
	public void setEncryptionKey(byte[] encryptionKey) {
		boolean markFileAsChanged = false;
		synchronized (encryptionKeyLock) {
			if (encryptionKey == null) {
				if (this.encryptionKey != null) {
					this.encryptionKey = null;
					markFileAsChanged = true;
				}
			} else {
				byte[] newKey = new byte[encryptionKey.length];
				System.arraycopy(encryptionKey, 0, newKey, 0, newKey.length);
				this.encryptionKey = newKey;
				markFileAsChanged = true;
			}
		}

		if (markFileAsChanged && !isDirty()) {
			stateChanged();
		}
	}

	/**
	 * Budget names are stored as parameters keyed by number; for example, budget 3 is read from
	 * "bdgt_name_3".
	 */
	public String getBudgetName(int budgetNum, String defaultName) {
		return getParameter("bdgt_name_" + budgetNum, defaultName);
	}

	public void setBudgetName(int budgetNum, String budgetName) {
		setParameter("bdgt_name_" + budgetNum, budgetName);
	}

	public File getDataFile() {
		return accountBook.getRootAccountFile();
	}

	public void setDataFileFormat(int newFormat) {
		fileFormat = newFormat;
	}

	public int getDataFileFormat() {
		return fileFormat;
	}

	/**
	 * Reflects only this root's own flag; isUnsavedData also checks the child sets.
	 */
	public boolean fileNeedsToBeSaved() {
		return needsToBeSaved;
	}

	public void autoCommitReminders() {
		reminderSet.autoCommitReminders();
	}

	public String getNewsToken() {
		return getParameter("md_news_token");
	}

	public void setNewsToken(String newsToken) {
		setParameter("md_news_token", newsToken);
	}

	public CurrencyTable getCurrencyTable() {
		return currencyTable;
	}

	/**
	 * True if the root's flag or the dirty flag of the account itself, the currency table, online
	 * info, transactions or reminders is set; address book, budgets and tags are not consulted.
	 */
	public boolean isUnsavedData() {
		return needsToBeSaved || super.isDirty() || currencyTable.isDirty() || onlineInfo.isDirty()
						|| transactionSet.isDirty() || reminderSet.isDirty();
	}

	/**
	 * Writes the address book, the password cache and the budgets, if built, into their stores.
	 * The cache is kept only when the file has an encryption key or store_passwords is true; for
	 * example, with no key and the setting false the parameter is set to null, while with a key
	 * the cache is written whatever the setting.
	 */
	public void saveSecondaryInfo() {
		addressBook.save();

		if (getEncryptionKey() == null && !getBooleanParameter(STORE_PINS_PARAM, false)) {
			setParameter("gen.passwd_cache", null);
		} else {
			StreamTable passwdCache = new StreamTable();
			onlineInfo.storeAuthentication(passwdCache);
			setParameter("gen.passwd_cache", passwdCache.writeToString());
		}

		if (budgets != null) {
			budgets.save();
		}

	}

	public TransactionSet getTransactionSet() {
		return transactionSet;
	}

	public ReminderSet getReminderSet() {
		return reminderSet;
	}

	/**
	 * Built on the first call; the second null check inside the lock keeps two racing callers from
	 * each creating a set.
	 */
	public TxnTagSet getTxnTagSet() {
		if (txnTagSet != null) {
			return txnTagSet;
		}
		synchronized (txnTagLock) {
			if (txnTagSet != null) {
				return txnTagSet;
			}
			return txnTagSet = new TxnTagSet(this);
		}
	}

	/**
	 * Same lazy pattern as getTxnTagSet, guarded by its own lock.
	 */
	public BudgetList getBudgetList() {
		if (budgets != null) {
			return budgets;
		}
		synchronized (budgetsLock) {
			if (budgets != null) {
				return budgets;
			}
			return budgets = new BudgetList(this);
		}
	}

	/**
	 * The root reports an empty full name rather than its account name.
	 */
	public String getFullAccountName() {
		return "";
	}
	// *****************************************************************************************///
	// ********** ACCOUNT REGISTRATION *********************////
	// *****************************************************************************************///

	public OnlineInfo getOnlineInfo() {
		return onlineInfo;
	}

	/**
	 * Hashtable.contains tests values, so registering the same account object twice is skipped and
	 * it is not subscribed twice; a different account with the same number replaces the earlier
	 * entry and is subscribed as well.
	 */
	void registerAccount(Account acct) {
		synchronized (accountRegistry) {
			if (!accountRegistry.contains(acct)) {
				accountRegistry.put(acct.getAccountNum(), acct);
				acct.addAccountListener(this);
			}
		}
	}

	/**
	 * Removes the map entry by number, whichever account currently holds it, while the listener is
	 * removed from the account passed in.
	 */
	void deregisterAccount(Account acct) {
		synchronized (accountRegistry) {
			accountRegistry.remove(acct.getAccountNum());
			acct.removeAccountListener(this);
		}
	}

	/**
	 * Returns null for an id that was never registered or has been deregistered.
	 */
	public Account getAccountById(int id) {
		return (Account) accountRegistry.get(id);
	}

	// *****************************************************************************************///
	// *****************************************************************************************///
	// **** END ACCOUNT REGISTRATION *****************************************************///
	// *****************************************************************************************///
	// *****************************************************************************************///

	private final void stateChanged() {
		// Only the first change since the last reset notifies file listeners; later changes leave
		// the flag set without repeating the notice.
		if (!needsToBeSaved) {
			needsToBeSaved = true;
			notifyStateChanged();
		}
	}
	// *****************************************************************************************///
	// *****************************************************************************************///
	// ********** ADDRESS INFO METHODS ****************************************************///
	// *****************************************************************************************///
	// *****************************************************************************************///

	void addressBookChanged() {
		stateChanged();
	}

	// *****************************************************************************************///
	// *****************************************************************************************///
	// ********** END ADDRESS INFO METHODS *****************************************************///
	// *****************************************************************************************///
	// *****************************************************************************************///

	public void doneLoading() {
		// Forwards the end-of-load signal to the transaction set only.
		transactionSet.doneLoading();
	}

	// *****************************************************************************************///
	// *****************************************************************************************///
	// ********** DIRTY STATE METHODS *******************************************////
	// *****************************************************************************************///
	// *****************************************************************************************///
	public void resetDirtyFlags() {
		// Clears every dirty flag that isUnsavedData checks and always notifies listeners, even
		// when nothing was dirty.
		super.resetDirtyFlags();
		reminderSet.resetDirtyFlags();
		transactionSet.resetDirtyFlags();
		currencyTable.resetDirtyFlags();
		onlineInfo.resetDirtyFlags();
		needsToBeSaved = false;
		notifyStateChanged();
	}

	// *****************************************************************************************///
	// *****************************************************************************************///
	// ********** END DIRTY STATE METHODS *******************************************////
	// *****************************************************************************************///
	// *****************************************************************************************///

	@Override
	public void currencyTableModified(CurrencyTable table) {
		// Balances are refreshed before the save flag is raised.
		refreshAccountBalances();
		stateChanged();
	}

	/**
	 * Events about the root itself only mark the file; events from any other registered account
	 * are passed on to the root's own account listeners and then trigger a full balance refresh.
	 */
	@Override
	public void accountModified(Account account) {
		stateChanged();

		if (account == this) {
			return;
		}

		notifyAccountModified(account);
		refreshAccountBalances();
	}

	@Override
	public void accountBalanceChanged(Account account) {
		// Marks the file and forwards the event without starting a balance refresh.
		stateChanged();
		notifyBalanceChanged(account);
	}

	@Override
	public void accountDeleted(Account parentAccount, Account deletedAccount) {
		notifyAccountDeleted(parentAccount, deletedAccount);
	}

	@Override
	public void accountAdded(Account parentAccount, Account newAccount) {
		notifyAccountAdded(parentAccount, newAccount);
	}

	// *****************************************************************************************///
	// ********** dealing with the doRecalcs feature *******************////
	// *****************************************************************************************///
	public void setRecalcBalances(boolean doRecalcs) {
		// Only a switch from off to on can start work: if a refresh was skipped while recalcs were
		// off, it runs now. Every other call just stores the value; for example, passing true
		// while already on does nothing, and passing false leaves any pending refresh for later.
		if (doRecalcs && this.doRecalcs != doRecalcs) {
			this.doRecalcs = doRecalcs;
			if (pendingBalanceRecalc) {
				refreshAccountBalances();
			}
		} else {
			this.doRecalcs = doRecalcs;
		}
	}

	public boolean getRecalcBalances() {
		return doRecalcs;
	}

	/**
	 * Duplicate registrations are ignored, so each listener is told of each change once.
	 */
	public void addFileListener(MDFileListener listener) {
		if (!fileListeners.contains(listener)) {
			fileListeners.addElement(listener);
		}
	}

	public void removeFileListener(MDFileListener listener) {
		if (fileListeners.contains(listener)) {
			fileListeners.removeElement(listener);
		}
	}

	private void notifyStateChanged() {
		// Listeners are called in the order they were added, on the caller's thread.
		Enumeration<MDFileListener> en = fileListeners.elements();
		while (en.hasMoreElements()) {
			en.nextElement().dirtyStateChanged(this);
		}
	}

	/**
	 * With recalcs on, every balance is zeroed, rebuilt from the full transaction set and then
	 * balance listeners are checked, all under one lock so two refreshes cannot interleave. With
	 * recalcs off, only pendingBalanceRecalc is set, so setRecalcBalances(true) can catch up with
	 * a single refresh.
	 */
	public void refreshAccountBalances() {
		synchronized (balanceRecalcLock) {
			if (doRecalcs) {
				zeroAllBalances();
				transactionSet.calculateAcctBalances();
				checkBalanceListeners();
				pendingBalanceRecalc = false;
			} else {
				pendingBalanceRecalc = true;
			}
		}
	}
	// *****************************************************************************************///
	// ********** END dealing with the doRecalcs feature *******************////
	// *****************************************************************************************///


	
	// *****************************************************************************************///
	// ********** listen for reminder set events *******************************////
	// *****************************************************************************************///
	@Override
	public void reminderRemoved(Reminder r) {
		// Reminder changes mark the file but do not touch balances.
		stateChanged();
	}

	@Override
	public void reminderAdded(Reminder r) {
		stateChanged();
	}

	@Override
	public void reminderModified(Reminder r) {
		stateChanged();
	}

	// *****************************************************************************************///
	// ********** END listen for reminder set events *******************************////
	// *****************************************************************************************///

	// *****************************************************************************************///
	// ********** listen for transaction set events *******************************////
	// *****************************************************************************************///
	@Override
	public void transactionRemoved(AbstractTxn t) {
		// Each transaction change marks the file and recomputes all balances, which is why bulk
		// deletion turns recalcs off first.
		stateChanged();
		refreshAccountBalances();
	}

	@Override
	public void transactionAdded(AbstractTxn t) {
		stateChanged();
		refreshAccountBalances();
	}

	@Override
	public void transactionModified(AbstractTxn t) {
		stateChanged();
		refreshAccountBalances();
	}
	// *****************************************************************************************///
	// ********** END listen for transaction set events *******************************////
	// *****************************************************************************************///

	public Account getInvstCommissionAcct() {
		// Looks up the account by the stored name; returns null when no commission account
		// parameter is set.
		String commissionAcctStr = getParameter("commission_acct", null);
		if (commissionAcctStr == null) {
			return null;
		}
		return getAccountByName(commissionAcctStr);
	}

	/**
	 * deleteAccountAndAllReferences(Account acct)
	 * Deletes this and all sub-accounts, plus
	 * their transactions and the reminders
	 * that refer to them.
	 */
	public void deleteAccountAndAllReferences(Account acct) {
		stateChanged();
		// The caller's recalc setting is saved and recalcs are switched off, so each removed
		// transaction only marks a pending refresh; the finally block restores the setting, which
		// runs one refresh if recalcs were on before.
		boolean recalcB = getRecalcBalances();
		try {
			setRecalcBalances(false);
			// remove sub accounts
			while (acct.getSubAccountCount() > 0) {
				// Always deletes the first child: each recursive call ends by removing that child
				// from this account, so the count drops until the loop ends.
				deleteAccountAndAllReferences(acct.getSubAccount(0));
			}
			// remove the transactions
			TxnSet acctTxns = transactionSet.getTransactionsForAccount(acct);
			// Walks from the end and removes each entry's parent transaction, so a split that
			// touches this account takes its whole transaction with it.
			for (int i = acctTxns.getSize() - 1; i >= 0; i--) {
				AbstractTxn atxn = acctTxns.getTxnAt(i);
				transactionSet.removeTxn(atxn.getParentTxn());
			}
			// remove reminders
			Vector reminderVect = reminderSet.getAllRemindersVect();
			// Only transaction reminders are checked; one is removed when its main account or any
			// split's account is the deleted account. The backward walk keeps the remaining
			// indexes valid if removal shrinks the vector.
			for (int i = reminderVect.size() - 1; i >= 0; i--) {
				Reminder r = (Reminder) reminderVect.elementAt(i);
				if (r instanceof TransactionReminder) {
					TransactionReminder tr = (TransactionReminder) r;
					ParentTxn ptxn = tr.getTransaction();
					if (ptxn.getAccount() == acct) {
						reminderSet.removeReminder(r);
					} else {
						for (int s = 0; s < ptxn.getSplitCount(); s++) {
							if (ptxn.getSplit(s).getAccount() == acct) {
								reminderSet.removeReminder(r);
								// Setting s to the split count ends the loop, so the reminder is
								// removed only once.
								s = ptxn.getSplitCount(); // break loop
							}
						}
					}
				}
			}
			// finally, remove the actual account
			acct.getParentAccount().removeSubAccount(acct, true);
		} finally {
			setRecalcBalances(recalcB);
			// Requests garbage collection after a deletion that may have dropped many objects.
			System.gc();
		}
	}

	// used only by the constructors
	private void readAccountsFromTable(Resources resources, CurrencyTable currencyTable, Account parent,
					StreamVector children, CurrencyType baseCurr) throws Exception {
		// Recursively adds one account per table in children under parent, depth first; a null
		// list ends that branch. Each entry needs "acct_name" and "currency_type", where
		// "*DEFAULT*" means baseCurr and anything else is looked up by id string, and "acct_type"
		// must be BANK, INCOME or EXPENSE. A missing or unknown value throws an exception with a
		// localized message, stopping the read with earlier accounts already attached.
		if (children == null) {
			return;
		}
		Enumeration en = children.elements();
		while (en.hasMoreElements()) {
			StreamTable acctTable = (StreamTable) en.nextElement();
			String acctName = (String) acctTable.get("acct_name");
			String acctType = (String) acctTable.get("acct_type");
			String currType = (String) acctTable.get("currency_type");
			String acctTaxC = (String) acctTable.get("tax_cat", null);

			if (Main.DEBUG) {
				System.err.println("reading account: ");
				System.err.println("  name:" + acctName);
				System.err.println("  type:" + acctType);
				System.err.println("  curr:" + currType);
				System.err.println("  taxc:" + acctTaxC);
			}

			if (currType == null) {
				throw new Exception(resources.getString("new_file_inv_curr_type") + ": " + currType);
			} else {
				CurrencyType curr = null;
				if (acctName == null) {
					throw new Exception(resources.getString("new_file_inv_acct_name") + ": " + acctName);
				}
				if (currType.equals("*DEFAULT*")) {
					curr = baseCurr;
				} else {
					curr = currencyTable.getCurrencyByIDString(currType);
				}
				if (curr != null) {

					Account theAccount = null;

					if ((acctType != null) && (acctType.equals("BANK"))) {
						theAccount = new BankAccount(acctName, -1, curr, null, null, this, 0);
					} else if ((acctType != null) && (acctType.equals("INCOME"))) {
						theAccount = new IncomeAccount(acctName, -1, curr, null, null, this);
					} else if ((acctType != null) && (acctType.equals("EXPENSE"))) {
						theAccount = new ExpenseAccount(acctName, -1, curr, null, null, this);
					} else {
						throw new Exception(resources.getString("new_file_inv_acct_type") + ": " + acctType);
					}

					if (acctTaxC != null) {
						theAccount.setTaxCategory(acctTaxC);
					}

					// The child is attached before its own sub-accounts are read, so they are
					// added beneath an account that is already in the tree.
					parent.addSubAccount(theAccount);
					readAccountsFromTable(resources, currencyTable, theAccount,
									(StreamVector) acctTable.get("sub_accounts"), baseCurr);
				} else {
					throw new Exception(resources.getString("new_file_inv_curr_type") + ": " + currType);
				}
			}
		}
	}

	// *****************************************************************************************///
	// ********** BUDGET EVENTS *******************************************////
	// *****************************************************************************************///
	@Override
	public void budgetListModified(BudgetList budgetList) {
		// Budget events only mark the file; the budgets themselves are written in
		// saveSecondaryInfo.
		stateChanged();
	}

	@Override
	public void budgetAdded(Budget budget) {
		stateChanged();
	}

	@Override
	public void budgetRemoved(Budget budget) {
		stateChanged();
	}

	@Override
	public void budgetModified(Budget budget) {
		stateChanged();
	}

	// *****************************************************************************************///
	// ********** END BUDGET EVENTS *******************************************////
	// *****************************************************************************************///
}
