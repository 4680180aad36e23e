package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Top of the account tree; it owns the transaction, reminder, currency and online-info sets and
 * listens to all of them so any change marks the file as needing a save.
 */
public class RootAccount extends Account implements AccountListener, 
  TransactionListener, CurrencyListener, ReminderListener, OnlineInfoListener
{

  public final static String STORE_PINS_PARAM = "store_passwords";

  // used to prevent multiple simultaneous balance recalculations.
  private Object balanceRecalcLock = new Object();

  // the data file in which to store the data from this object
  private File dataFile = null;

  // format of the data file
  private int fileFormat = 0;

  private byte[] encryptionKey = null;

  private StreamTable publicMetaInfo = new StreamTable();
  private Hashtable<Integer,Account> accountRegistry = new Hashtable<Integer,Account>();
  private final Vector<MDFileListener> fileListeners = new Vector<MDFileListener>();

  // records whether the data in this RootAccount needs to be saved
  private boolean needsToBeSaved = false;

  private OnlineInfo onlineInfo;

  // the currency information for this account
  private CurrencyTable currencyTable;

  // this is the set that contains all of the real transactions in the book
  private TransactionSet transactionSet; 

  private ReminderSet reminderSet;
  private TxnTagSet txnTagSet = null;
  private BudgetList budgets = null; 

  private AddressBook addressBook;

  // true if balance and alert recalculations can be done, false
  // if balances are frozen
  private boolean doRecalcs = true;

  // true if balance recalculation needs to be done, but there was a
  // temporary freeze on recalculations
  private boolean pendingBalanceRecalc = true;

  private MemorizedItemManager _memorizedItemManager;
  private final RootBudgetListener _budgetListener;

  /** Creates a new instance of RootAccount.
    * @param currencyType The default currency to use for accounts and
    * transactions.
    */
  public RootAccount(CurrencyType currencyType, CurrencyTable currencyTable)
  {
    this(currencyType, currencyTable, new Hashtable());
  }

  /** Creates a new instance of RootAccount.
    * @param currency The default currency to use for accounts and
    * transactions.
    * @param inSettings The account settings
    */
  public RootAccount(CurrencyType currency, CurrencyTable curTable, 
    Hashtable inSettings) 
  {
    this("Root Account", currency, curTable, inSettings);
  }

  public RootAccount(String name, CurrencyType currencyType,
    CurrencyTable currencyTable, Hashtable inSettings)
  {
    // The root uses account number 0 and has no parent.
    super(name, 0, 0, currencyType, 
          inSettings, null, null, 0);

    // The sets are created before the listeners are registered, so nothing they do during their
    // own construction reaches this object as an event.
    reminderSet = new ReminderSet(this);
    addressBook = new AddressBook(this);
    transactionSet = new TransactionSet(this);

    this.currencyTable = currencyTable;
    // The currency table is tied back to this root; cleanUp clears the link again.
    this.currencyTable.setRootAccount(this);

    this.currencyTable.addCurrencyListener(this);
    onlineInfo = new OnlineInfo(this);
    
    reminderSet.addReminderListener(this);
    transactionSet.addTransactionListener(this);
    onlineInfo.addListener(this);

    // A bad cached-authentication value is only logged, so a damaged cache cannot stop the book
    // from loading.
    try {
        // find the cached authentication data
        String passwdCacheStr = getParameter("gen.passwd_cache", null);
        if (passwdCacheStr!=null) {
          StreamTable passwdCache = new StreamTable();
          passwdCache.readFrom(passwdCacheStr);
          onlineInfo.restoreAuthentication(passwdCache);
        }
    } catch (Exception e) {
        System.err.println("Error reading password cache: "+e);
    }

    _memorizedItemManager = new MemorizedItemManager(this);
    _budgetListener = new RootBudgetListener();

  }

  /**
   * Unhooks this object from every set and account it listens to, so the book's parts stop sending
   * it events after cleanup. Most getters return null afterwards.
   */
  public void cleanUp() {
    if (reminderSet != null) {
        reminderSet.removeReminderListener(this);
        reminderSet=null;
    }
    addressBook = null;
    if (transactionSet != null) {
        transactionSet.removeTransactionListener(this);
        transactionSet = null;
    }
    if (currencyTable != null) {
        currencyTable.removeCurrencyListener(this);
        currencyTable.setRootAccount(null);
        currencyTable = null;
    }
    if (onlineInfo != null) {
        onlineInfo.removeListener(this);
        onlineInfo = null;
    }
    if (budgets != null) {
    	budgets.removeListener(_budgetListener);
        budgets=null;
    }
    for (Account a  :  accountRegistry.values()) {
    	a.removeAccountListener(this);
    }
    this.fileListeners.clear();
    this.txnTagSet=null;
    this._memorizedItemManager=null;
  }

  public MemorizedItemManager getMemorizedItemManager() {
    return _memorizedItemManager;
  }

  public AddressBook getAddressBook() {
    return addressBook;
  }

  public void setPublicMetaData(StreamTable newMetaInfo) {
    // The meta data is copied both when stored and when returned, so callers cannot change the
    // held table through a reference they keep.
    publicMetaInfo = (StreamTable)newMetaInfo.deepClone();
  }

  public StreamTable getPublicMetaData() {
    return (StreamTable)publicMetaInfo.deepClone();
  }

  public void onlineInfoModified(OnlineInfo info) {
    stateChanged();
  }

  /** Sets an encryption hint for this account.
    * @param hint the new hint, or null to remove the hint
    */
  public void setEncryptionHint(String hint) {
    if (hint==null) publicMetaInfo.remove("hint");
    else publicMetaInfo.put("hint", hint);
  }

  /** Returns the encryption hint for this account.
    * @return the encryption hint
    */
  public String getEncryptionHint() {
    return (String)publicMetaInfo.get("hint");
  }

  /** Returns the encryption key used for this RootAccount.
    * @return the encryption key or null, if no key has been set.
    */
  public byte[] getEncryptionKey() {
    return encryptionKey;
  }

  public String getEncryptionLevel() {
    return this.getParameter("md.crypto_level", "des");
  }

  public void setEncryptionLevel(String newLevel) {
    setParameter("md.crypto_level", newLevel);
  }
 
  /** Sets the encryption key for this RootAccount. 
    * @param newKey the new key to use, or null to clear a currently set key
    */
  public synchronized void setEncryptionKey(byte[] newKey) { 
    if (newKey==null) {
      if (encryptionKey!=null) {
        encryptionKey = null;
        // The state only changes when a key was actually present; clearing an unset key is a
        // no-op.
        if (!isDirty()) stateChanged(); 
      }
    } else {
      // copy the array
      byte[] tmp = new byte[newKey.length];
      System.arraycopy(newKey, 0, tmp, 0, tmp.length);
      // set the encryption key
      encryptionKey = tmp;
      if (!isDirty()) stateChanged(); 
    }
  }

  public String getBudgetName(int num, String defaultName) {
    return getParameter("bdgt_name_"+num, defaultName);
  }

  public void setBudgetName(int num, String newName) {
    setParameter("bdgt_name_"+num, newName);
  }

  /** Sets the data file associated with this RootAccount.  This is strictly
    * for convenience and is not used for any functional purposes within
    * this object.
    * @param newFile the new data file or null for no data file
    */
  public void setDataFile(File newFile) {
    dataFile = newFile;
  }

  /** Returns the data file associated with this RootAccount.  This is strictly
    * for convenience and is not used for any functional purposes within
    * this object.  
    * @return the data file or null for no data file
    */
  public File getDataFile() {
    return dataFile;
  }
  
  /** Sets the format of the data file associated with this RootAccount.
    * This is strictly for convenience and is not used for any functional
    * purposes within this object.
    * @param newFormat the new format of the data file
    */
  public void setDataFileFormat(int newFormat) {
    fileFormat = newFormat;
  }

  /** Returns the format of the data file associated with this RootAccount.
    * This is strictly for convenience and is not used for any functional
    * purposes within this object.  
    * @return the format of the data file
    */
  public int getDataFileFormat() {
    return fileFormat;
  }

  public boolean fileNeedsToBeSaved() {
    return needsToBeSaved;
  }
  
  public void autoCommitReminders() {
    reminderSet.autoCommitReminders();
  }

  /** Returns the news token for this RootAccount.
    * @return the news token
    */
  public String getNewsToken() {
    return getParameter("md_news_token");
  }

  /** Sets the news token for this RootAccount.
    * @param newsToken the news token
    */
  public void setNewsToken(String newsToken) {
    setParameter("md_news_token", newsToken);
  }

  /** Returns the currency table for this root account. */
  public CurrencyTable getCurrencyTable() {
    return currencyTable;
  }

  /** Returns true if this account hasn't been saved yet, false if not. */
  public boolean isUnsavedData() { 
    // Fails with a NullPointerException after cleanUp, because the sets are null then.
    return needsToBeSaved || super.isDirty() || 
      currencyTable.isDirty() || onlineInfo.isDirty() ||
      transactionSet.isDirty() || reminderSet.isDirty();
  }
  
  public void saveSecondaryInfo() {
    addressBook.save();
    // store cached authentication if the password or
    // authentication should be stored
    if ((getEncryptionKey()==null) && 
        !getBooleanParameter(STORE_PINS_PARAM, false)) {
      setParameter("gen.passwd_cache", null);
    } else {
      StreamTable passwdCache = new StreamTable();
      onlineInfo.storeAuthentication(passwdCache);
      setParameter("gen.passwd_cache", passwdCache.writeToString());
    }
    if (budgets!=null) budgets.save();
  }

  public TransactionSet getTransactionSet() {
    return transactionSet;
  }
  
  public ReminderSet getReminderSet() {
    return reminderSet;
  }
  
  /** Returns the TxnTagSet for this RootAccount */
  public synchronized TxnTagSet getTxnTagSet() {
    if (txnTagSet == null) txnTagSet = new TxnTagSet(this);
    return txnTagSet;
  }

  public synchronized BudgetList getBudgetList() {
    if (budgets == null) {
        budgets = new BudgetList(this);
        budgets.addListener(_budgetListener);
    }
    return budgets;
  }

  public String getFullAccountName() {
    return "";
  }

  public OnlineInfo getOnlineInfo() {
    return this.onlineInfo;
  }

  /** Keeps track of an account in a registry. */
  synchronized void registerAccount(Account acct) {
    // Hashtable.contains looks at values, so an account object already registered under any number
    // is not added again or given a second listener.
    if (!accountRegistry.contains(acct)){
      accountRegistry.put(acct.getAccountNum(), acct);
      acct.addAccountListener(this);
    }
  }

  /** Removes an account from the registry. */
  synchronized void deregisterAccount(Account acct) {
    accountRegistry.remove(acct.getAccountNum());
    acct.removeAccountListener(this);
  }

  /** Returns the Account that has that id, or null if no such account exists. */
  public Account getAccountById(int accountId) {
    return accountRegistry.get(accountId);
  }

  /** This is what should be called whenever the data in the Account needs to be saved. */
  private final void stateChanged() {
    // Listeners hear only the change from saved to unsaved, not every later edit.
    if (!needsToBeSaved) {
      needsToBeSaved = true;
      notifyStateChanged();
    }
  }
  
  void addressBookChanged() {
    stateChanged();
  }

  /** This is called after all of the data has been loaded. */
  public void doneLoading() {
    transactionSet.doneLoading();
  }

  /** Used to reset the state of all of the dirty flags in all descendant objects. */
  public synchronized void resetDirtyFlags() {
    // reset it for the subobjects
    super.resetDirtyFlags();
    reminderSet.resetDirtyFlags();
    transactionSet.resetDirtyFlags();
    currencyTable.resetDirtyFlags();
    onlineInfo.resetDirtyFlags();
    needsToBeSaved = false;
    // Listeners are notified even when the flags were already clear.
    notifyStateChanged();
  }

  public void currencyTableModified(CurrencyTable table) {
    refreshAccountBalances();
    stateChanged();
  }
  
  public void accountModified(Account account) {
    stateChanged();
    // prevent looping in case the account change is caused by balance updates
    if (account==this) return;
    notifyAccountModified(account);
    refreshAccountBalances();
  }
  
  public void accountBalanceChanged(Account account) {
    stateChanged();
    notifyBalanceChanged(account);
  }

  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    notifyAccountDeleted(parentAccount, deletedAccount);
  }

  public void accountAdded(Account parentAccount, Account newAccount) {
    notifyAccountAdded(parentAccount, newAccount);
  }

  public void setRecalcBalances(boolean doRecalcs) {
    // Only switching from frozen to enabled runs a recalculation, and only if one was requested
    // while frozen.
    if (doRecalcs && (this.doRecalcs != doRecalcs)) {
      this.doRecalcs = doRecalcs;
      if (pendingBalanceRecalc) refreshAccountBalances();
    } else this.doRecalcs = doRecalcs;
  }

  public boolean getRecalcBalances() {
    return doRecalcs;
  }
  
  public void addFileListener(MDFileListener listener) {
    if (!fileListeners.contains(listener)) fileListeners.addElement(listener);
  }
  
  public void removeFileListener(MDFileListener listener) {
    if (fileListeners.contains(listener)) fileListeners.removeElement(listener);
  }
  
  private void notifyStateChanged() {
    Enumeration<MDFileListener> en = fileListeners.elements();
    MDFileListener l;
    while (en.hasMoreElements()) {
      l = en.nextElement();
     l.dirtyStateChanged(this);
    }
  }

  /**
   * While recalculations are frozen the request is only recorded, and it runs when
   * setRecalcBalances(true) is called.
   */
  public void refreshAccountBalances() {
    // prevent multiple threads doing multiple balance recalcs
    synchronized (balanceRecalcLock) {
      // if recalculations are not frozen
      if (doRecalcs) {
        zeroAllBalances();
        transactionSet.calculateAcctBalances();
        checkBalanceListeners();
        pendingBalanceRecalc = false;
      } else pendingBalanceRecalc = true;
    }
  }
  
  public void reminderRemoved(Reminder r) { stateChanged(); }
  public void reminderAdded(Reminder r) { stateChanged(); }
  public void reminderModified(Reminder r) { stateChanged(); }

  public void transactionRemoved(AbstractTxn t) {
    stateChanged();
    refreshAccountBalances();
  }

  public void transactionAdded(AbstractTxn t) {
    stateChanged();
    refreshAccountBalances();
  }
  
  public void transactionModified(AbstractTxn t) { 
    stateChanged(); 
    refreshAccountBalances(); 
  }

  public Account getInvstCommissionAcct() {
    String commissionAcctStr = getParameter("commission_acct", null);
    if (commissionAcctStr == null) return null;
    
    return getAccountByName(commissionAcctStr);
  }

  /**
   * Disassociate the account from its parents and disassociate any 
   * transactions that belong to it.
   * This method will recurse through any subaccounts, causing them
   * to get deleted as well.
   */
  public void deleteAccountAndAllReferences(final Account acct) {
    stateChanged();
    // turn off account update.  This will remove most calls to refreshAccountBalances
    final boolean recalcB = getRecalcBalances();
    try {
      setRecalcBalances(false);

      // recurse through any subaccounts, and delete them....first
      while( acct.getSubAccountCount() > 0 ) {
        final Account subAcct = acct.getSubAccount(0);
        deleteAccountAndAllReferences(subAcct);
      }

      // remove any transactions that belong to this account
      final TxnSet acctTxns = transactionSet.getTransactionsForAccount(acct);
      // Walks backwards because each removal can shrink the set being read.
      for( int i=acctTxns.getSize()-1; i>=0; i-- ) {
        final AbstractTxn atxn = acctTxns.getTxnAt(i);
        transactionSet.removeTxn(atxn.getParentTxn());
      }

      // remove any associated recurring transactions
      final Vector reminderVect = reminderSet.getAllRemindersVect();
      for( int i=reminderVect.size()-1; i>=0; i-- ) {
        final Reminder r = (Reminder)reminderVect.elementAt(i);
        if( r instanceof TransactionReminder ) {
        	final TransactionReminder tr = (TransactionReminder)r;
          	final ParentTxn ptxn = tr.getTransaction();
           // remove reminders associated directly with this account, or any associated with the transaction
          if( ptxn.getAccount() == acct )
      		reminderSet.removeReminder(r);
          else {
              for (int s=0; s<ptxn.getSplitCount(); s++) {
                if (ptxn.getSplit(s).getAccount()==acct) {
                    reminderSet.removeReminder(r);
                    s = ptxn.getSplitCount(); // force loop stop
                }
              }
          }
          
        }
      }
      // Assumes the account has a parent, so the root itself cannot be passed in.
      acct.getParentAccount().removeSubAccount(acct,true);

    } finally {
      setRecalcBalances(recalcB);
      System.gc();
    }

  } // end deleteAccountAndAllReferences()

  private class RootBudgetListener implements BudgetListener {
  	public void budgetListModified(BudgetList budgetList) {
  		stateChanged();
  	}

  	public void budgetAdded(Budget budget) {
  		stateChanged();
  	}

  	public void budgetRemoved(Budget budget) {
  		stateChanged();
  	}

  	public void budgetModified(Budget budget) {
  		stateChanged();
  	}
  }

}
