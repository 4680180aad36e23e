package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.controller.Util;

/**
 * A TxnListModel used for viewing transactions for a single Account, likely
 * in an Account Register.
 */
public final class AccountRegTxnListModel extends TxnListModel implements AccountListener {

  // call recalcBalances() to update these fields
  private long balance = 0;
  private long clearedBalance = 0;
  private long reconcilingBalance = 0;
  private long currentBalance = 0;

  private TxnSearch defaultSearch;
  private TxnSearch search;
  private Account account;
  private boolean showReconciled = true;
  private boolean showDebits = true;
  private boolean showCredits = true;
  private boolean includeDescendants = false;
  private boolean showFutureTxns = true;
  
  // used to tell if a balance change was due to a change in the opening balance
  // set to -1 to indicate this ui has not been shown
  private long oldStartBalance = -1;
  // current date (will be recalculated by recalcBalances())
  private int today = Util.getStrippedDateInt();

  /**
   * Creates a new registry for an account using the given sort order
   */
  public AccountRegTxnListModel(Account acct, TxnSortOrder sortOrder, boolean showFutureTxns) {
    this(acct, true, true, true, false, sortOrder, showFutureTxns);
  }

  /**
   * Creates a new registry for an account
   */
  public AccountRegTxnListModel(Account acct, TxnSortOrder sortOrder) {
    this(acct, sortOrder, true);
  }

  /**
   * Creates a new registry for an account
   */
  public AccountRegTxnListModel(Account acct) {
    this(acct, true, true, true, true /* show future transactions */);
  }

  /**
   * Creates a new registry for an account
   * @param acct the Account for this registry
   * @param showReconciled show transactions that have been reconciled
   * @param showCredits show credits in the register
   * @param showDebits show debits in the register
   */
  public AccountRegTxnListModel(
      Account acct,
      boolean showReconciled,
      boolean showCredits,
      boolean showDebits,
      boolean showFutureTxns) {
    this(
        acct, 
        showReconciled, 
        showCredits, 
        showDebits, 
        false, // show from this account only
        TxnSortOrder.defaultDateOrder(),
        showFutureTxns);

  }
    
  /**
   * Creates a new registry for an account
   * @param acct the Account for this registry
   * @param showReconciled show transactions that have been reconciled
   * @param showCredits show credits in the register
   * @param showDebits show debits in the register
   * @param includeDescendants if true, transactions should be included from
   *                           descendant Accounts of this account; otherwise
   *                           only transactions that originate from this 
   *                           account should be included
   */
  public AccountRegTxnListModel(
      Account acct,
      boolean showReconciled,
      boolean showCredits,
      boolean showDebits,
      boolean includeDescendants,
      TxnSortOrder sortOrder,
      boolean showFutureTxns) {
    
    super(acct.getBook(), sortOrder);
    this.includeDescendants = includeDescendants;
    this.account = acct;
    this.showDebits = showDebits;
    this.showCredits = showCredits;
    this.showReconciled = showReconciled;
    this.showFutureTxns = showFutureTxns;

    // The fallback search matches every transaction, so setSearch can always replace a null or
    // match-all search with this one object.
    defaultSearch = new TxnSearch() {
      @Override
      public final boolean matchesAll() { return true; }
      public final boolean matches(Txn t) { return true; }
    };
    search = defaultSearch;

    // refresh() runs before the listener is registered, so the list is filled before any account
    // change can reach accountModified.
    refresh();
    book.addAccountListener(this);
  }

  public void setIncludeDescendants(boolean val) {
    this.includeDescendants = val;
    refresh();
  }

  /** Gets the account in this register. */
  public Account getAccount() {
    return account;
  }
  
  /** remove listeners */
  public void disconnect() {
    book.removeAccountListener(this);
  }
  
  /** determines if a transaction should be excluded from this list */ 
  final boolean isTxnFiltered(AbstractTxn t) { 
    return false; 
  }
  
  /**
   * does the given transaction match the criteria used by this model?
   */
  public boolean doesTxnMatch(Txn t) {
    if(includeDescendants) {
      // With descendants included, a transaction from this account passes only if isDescendantOf
      // counts an account as its own descendant.
      if(!t.getAccount().isDescendantOf(account)) return false;
    } else {
      if(t.getAccount()!=account) return false;  
    }
    
    // today is refreshed only by recalcBalances(), so a model kept open past midnight filters
    // against the date of the last recalculation.
    if(!showFutureTxns && (t.getDateInt()>today)) {
      return false;
    }

    if(!showCredits && t.getValue()>0) return false;
    // A value of exactly zero counts as a debit, so hiding debits also hides zero-value
    // transactions.
    if(!showDebits && t.getValue()<=0) return false;
    if(!showReconciled &&
      (t.getStatus()==AbstractTxn.STATUS_CLEARED)) {
        return false;
    }
    if(search!=null && !search.matches(t)) return false;

    return true;
  }

  /**
   * set the search used by this register.
   */
  public void setSearch( TxnSearch ts ) {
    TxnSearch old = search;
    // A search that matches everything is swapped for defaultSearch, so equal filtering keeps the
    // same object and the equals check below can skip a refresh.
    if(ts!=null && !ts.matchesAll()) {
      search = ts;
    } else {
      search = defaultSearch;
    }

    // The list is rebuilt only when the effective search object changes; passing null twice in a
    // row does nothing.
    if(old==null || !old.equals(search)) {
      refresh();
    }
  }

  /**
   * get the balance including all transactions in this register
   */
  public long getBalance() {
    return balance;
  }
  
  /**
   * get the cleared balance in this register
   */
  public long getClearedBalance() {
    return clearedBalance;
  }
  
  /**
   * get the balance as of today, excluding future-dated transactions
   */
  public long getCurrentBalance() {
    return currentBalance;
  }
  
  /**
   * get the cleared and reconciling balance in this register
   */
  public long getReconcilingBalance() {
    return reconcilingBalance;
  }

  /**
   * currently does nothing
   */
  public void setStartBalance(long val, boolean neg) {
  }

  /**
   * recalculate all the balances
   */
  public synchronized void recalcBalances() {
    // The return value is unused.
    book.getCurrencies();
    CurrencyType thisAcctCurr = account.getCurrencyType();
    
    long newBal = account.getUserStartBalance();
    // setStartBalance is an empty method, so this call has no effect on the balances.
    setStartBalance( newBal, account.balanceIsNegated() );
    super.recalcBalances();
    long newRecBal = newBal;
    long newClearedBalance = newBal;
    long newCurBal = newBal;
    // today is updated before the loop so both the current balance and later doesTxnMatch calls
    // use the same date.
    today = Util.getStrippedDateInt();
    // recalculate remaining balances
    AbstractTxn t = null;
    int dt = 0;
    long amount = 0;
    int num = txnSet.getSize();
    // Every balance starts from the user start balance and sums only the transactions in this
    // list, so hidden transactions leave the balances unchanged.
    for(int i=0; i<num; i++) {
      t = getTxnAt(i);
      dt = t.getDateInt();
      CurrencyType txnCurr = t.getAccount().getCurrencyType();

      // the amount must be converted to the currency of this txn list
      // the amount of this txn as part of a balance calculation should always
      // be adjusted for splits
      amount = CurrencyUtil.
          convertValue(txnCurr.adjustValueForSplitsInt(dt, t.getValue()),
                       txnCurr,
                       thisAcctCurr);

      // Status 20 adds to both the cleared and the reconciling balance, status 30 only to the
      // reconciling balance, and any other status to neither. For example, a start of 100 with
      // amounts 50 at status 20 and 30 at status 30 gives cleared 150 and reconciling 180.
      switch(t.getStatus()) {
        case 20:
          newRecBal += amount;
          newClearedBalance += amount;
          break;
        case 30:
          newRecBal += amount;
          break;
        default:
          break;
      }
      
      // A transaction dated today counts toward the current balance; only later dates are left
      // out.
      if(dt<=today) newCurBal += amount;
      newBal += amount;
    }
    balance = newBal;
    clearedBalance = newClearedBalance;
    reconcilingBalance = newRecBal;
    currentBalance = newCurBal;
  }

  // ============================================================
  // AccountListener implementation
  // ============================================================
  
  /** implements AccountListener */
  public void accountModified(Account modAcct) {
    if(modAcct != account) {
      return;
    }
    
    // recalculate on the first notification or when the start balance
    // has changed, and fire an update
    if(oldStartBalance==-1 || 
        (account.getStartBalance()!=oldStartBalance)) {
      recalcBalances();
      // With an empty list the end index is -1.
      fireContentsChanged(this, 0, txnSet.getSize()-1);
    }
    oldStartBalance=account.getStartBalance();
  }
  
  /** implements AccountListener */
  public void accountBalanceChanged(Account acct) {
    return;
  }

  public void accountDeleted(Account parentAcct, Account delAcct) {
  }

  public void accountAdded(Account parentAcct, Account theNewAcct) {
  }
  

}
