package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.controller.Util;

/**
 * <p>The <code>AccountRegTxnListModel</code> is a list model of the
 * transactions of an account.  The transactions get filtered according
 * to the parameters given to this object, and running balances are
 * computed over them.</p>
 */
public final class AccountRegTxnListModel extends TxnListModel
implements AccountListener {

  private Account      account;
  private TxnSearch    defaultSearch;
  private TxnSearch    search;
  private long         balance = 0;
  private long         clearedBalance = 0;
  private long         reconcilingBalance = 0;
  private long         currentBalance = 0;
  private boolean      showReconciled = true;
  private boolean      showDebits = true;
  private boolean      showCredits = true;
  private boolean      includeDescendants = false;
  private boolean      showFutureTxns    = true;
  private long         oldStartBalance = -1;
  /**
   * Dates are compared as stripped integer dates; this is refreshed on each balance recalculation,
   * so the future-transaction filter uses the date of the last recalculation.
   */
  private int          today            = Util.getStrippedDateInt();


  /**
   * Creates a new AccountRegTxnListModel with the given account and allows
   * possibility of hiding future transactions. It will show debits, credits
   * and reconciled items.
   * @param account  The account whose transactions are displayed.
   * @param sortedBy Indicates which column is to be used for sorting this
   *                 TxnListModel.
   * @param ascending Whether to sort in ascending or descending order.
   * @param showFutureTxns Whether or not the register should show txns whose
   *                       date is greater than the current computer date.
   */
  public AccountRegTxnListModel (Account account,
                                 int sortedBy,
                                 boolean ascending,
                                 boolean showFutureTxns) {
    this (account, true, true, true, false, sortedBy, ascending, showFutureTxns);
  }


  /**
   * Creates a new AccountRegTxnListModel with the given account and
   * sorting.  All transactions get displayed for the given account.
   *
   * @param account  The account whose transactions are displayed.
   * @param sortedBy Indicates which column is to be used for sorting this
   *                 TxnListModel.
   * @param ascending Whether to sort in ascending or descending order.
   */
  public AccountRegTxnListModel (Account account,
                                 int sortedBy, boolean ascending) {
    this (account, sortedBy, ascending, true);
  }


  /**
   * Creates a new AccountRegTxnListModel with the given account and the
   * following defaults:
   * <ul>
   *   <li><b>SortType:</b> <code>0</code></li>
   *   <li><b>SortOrder:</b> <code>true</code>&nbsp;(ascending)</li>
   *   <li><b>showDebits:</b> <code>true</code></li>
   *   <li><b>showCredits:</b> <code>true</code></li>
   *   <li><b>showReconciled:</b> <code>true</code></li>
   *   <li><b>includeDescendants:</b> <code>false</code></li>
   *   <li><b>showFutureTxns:</b> <code>true</code></li>
   * </ul>
   *
   * @param account The account whose transactions are displayed.
   * @see #AccountRegTxnListModel(Account, boolean, boolean, boolean,
   *                  boolean, int, boolean, boolean)
   */
  public AccountRegTxnListModel (Account account) {
    this (account, true, true, true, true);
  }


  /**
   * Creates a new AccountRegTxnListModel with the given options and the
   * following defaults:
   * <ul>
   *   <li><b>SortType:</b> <code>0</code></li>
   *   <li><b>SortOrder:</b> <code>true</code>&nbsp;(ascending)</li>
   *   <li><b>includeDescendants:</b> <code>false</code></li>
   * </ul>
   *
   * @param account  The account whose transactions are displayed.
   * @param showReconciled True -> reconciled transactions are displayed,
   *                       False -> reconciled transactions are hidden.
   * @param showCredits True -> transactions with a positive value are
   *                    displayed, False -> they are hidden.
   * @param showDebits True -> transactions with a zero or negative value
   *                   are displayed, False -> they are hidden.
   * @param showFutureTxns Whether or not we include transactions whose date
   *                       is greater than the current computer date.
   * @see #AccountRegTxnListModel(Account, boolean, boolean, boolean,
   *                  boolean, int, boolean, boolean)
   */
  public AccountRegTxnListModel (Account account,
                                 boolean showReconciled,
                                 boolean showCredits,
                                 boolean showDebits,
                                 boolean showFutureTxns) {
    this (account, showReconciled, showCredits, showDebits,
          false, 0, true, showFutureTxns);
  }


  /**
   * Creates a new AccountRegTxnListModel with your choice of options to
   * display and a custom sorting order.
   *
   * @param account  The account whose transactions are displayed.
   * @param showReconciled True -> reconciled transactions are displayed,
   *                       False -> reconciled transactions are hidden.
   * @param showCredits True -> transactions with a positive value are
   *                    displayed, False -> they are hidden.
   * @param showDebits True -> transactions with a zero or negative value
   *                   are displayed, False -> they are hidden.
   * @param includeDescendants <CODE>true</CODE> to include all transactions
   *                           on subaccounts of this account in the view.
   * @param sortedBy Indicates which column is to be used for sorting this
   *                 TxnListModel.
   * @param ascending Whether to sort in ascending or descending order.
   * @param showFutureTxns Whether or not we include transactions whose date
   *                       is greater than the current computer date.
   */
  public AccountRegTxnListModel (Account account,
                                 boolean showReconciled,
                                 boolean showCredits,
                                 boolean showDebits,
                                 boolean includeDescendants,
                                 int sortedBy, boolean ascending,
                                 boolean showFutureTxns) {
    super(account.getBook (), sortedBy, ascending);
    this.includeDescendants = includeDescendants;
    this.account = account;
    this.showDebits = showDebits;
    this.showCredits = showCredits;
    this.showReconciled = showReconciled;
    this.showFutureTxns    = showFutureTxns;

    // A match-everything search stands in for null so that doesTxnMatch and setSearch always hold
    // a search object.
    defaultSearch =  // search for everything ...
      new TxnSearch () {
        @Override
        public final boolean matches (Txn txn) {
          return true;
        }
        @Override
        public final boolean matchesAll () {
          return true;
        }
      };
    search = defaultSearch;
    
    refresh ();

    book.addAccountListener (this);
  }


  public void setIncludeDescendants (boolean includeDescendants) {
    this.includeDescendants = includeDescendants;
    refresh ();
  }

  public Account getAccount () {
    return account;
  }


  public void disconnect () {
    book.removeAccountListener (this);
  }


  boolean isTxnFiltered (AbstractTxn txn) {
    return false;
  }


  // TxnSet should only contain transactions where:
  // (1) includeDescendants -> the account is this account or a descendant
  //     else: getAccount() == this account
  // (2) showFutureTxns -> all transactions
  //     else: only transactions whose date is less than or equal to
  //           the current computer date
  // (3) showCredits -> all transactions
  //     else: only transactions with a zero or negative value
  // (4) showDebits -> all transactions
  //     else: only transactions with a positive value
  // (5) showReconciled -> all transactions
  //     else: only transactions whose status is not 20
  // (6) search.match( txn )
  public boolean doesTxnMatch (Txn txn) {
    if (includeDescendants) {
      // A descendant-only test; whether the account itself passes depends on isDescendantOf.
      if (!txn.getAccount().isDescendantOf (account)) return false;
    } else
      if (txn.getAccount () != account) return false;
    if (!showFutureTxns &&
        txn.getDateInt () > today) return false;
    // With both showCredits and showDebits false no transaction can match, since every value is
    // either positive or not.
    if (!showCredits &&
        txn.getValue () > 0) return false;
    if (!showDebits &&
        txn.getValue () <= 0) return false;
    if (!showReconciled &&
        txn.getStatus () == 20) return false;
    if (search != null &&
        !search.matches (txn)) return false;
    return true;
  }

  public void setSearch (TxnSearch search) {
    TxnSearch oldSearch = this.search;
    // Any search that matches everything is collapsed to the default, so replacing one with
    // another does not trigger a refresh.
    if (search == null || search.matchesAll ())
      this.search = defaultSearch;
    else
      this.search = search;
    // Refresh only happens when the effective search changes by equals; a changed search that
    // compares equal leaves the list stale.
    if (oldSearch == null || !oldSearch.equals (this.search))
      refresh ();
  }

  public long getBalance () { return balance; }

  public long getClearedBalance() {
    return clearedBalance;
  }

  public long getCurrentBalance() {
    return currentBalance;
  }

  public long getReconcilingBalance() {
    return reconcilingBalance;
  }

  public void setStartBalance (long startBal, boolean negate) {
  }

  /**
   * Synchronized so the four balance fields are written from one consistent pass over txnSet.
   */
  public synchronized void recalcBalances() {

    // bal represents the running balance.
    long bal = 0;
    // cleared and reconciling are cumulative balances of various sorts
    long cleared = 0;
    long reconciling = 0;
    // the current balance includes only transactions up to today
    long current = 0;

    // The return value is not used.
    book.getCurrencies();
    CurrencyType thisAcctCurr = account.getCurrencyType();

    // Start balance
    long startBal = account.getUserStartBalance();
    // setStartBalance does nothing here, so negation is not applied to startBal in the sums below.
    setStartBalance (startBal, account.balanceIsNegated ());
    // The superclass pass runs first; every total here starts from the user start balance and is
    // overwritten after the loop.
    super.recalcBalances();

    bal = startBal;
    cleared = bal;
    reconciling = bal;
    current = bal;

    // Refreshing today here means the current balance and later doesTxnMatch calls use the same
    // cutoff.
    today = Util.getStrippedDateInt();
    final int numTxns = txnSet.getSize();
    // going forward we add up all the balances
    {
      AbstractTxn t = null;
      int date = 0;
      long amount = 0;
      for (int i = 0; i < numTxns; i++) {
        t = getTxnAt(i);
        date = t.getDateInt ();

        CurrencyType txnCurr = t.getAccount().getCurrencyType ();
        // The value is adjusted for splits as of the transaction date and then converted from the
        // transaction account's currency into this account's currency, which matters when
        // descendants use another currency.
        amount = CurrencyUtil.convertValue (txnCurr.adjustValueForSplitsInt(date, t.getValue ()), txnCurr, thisAcctCurr);
        switch( t.getStatus() ) {
          // Status 20 adds to both cleared and reconciling; 30 to reconciling only; others to
          // neither. For example start 100 with amounts 20 (status 20), 30 (status 30), 5 (other)
          // gives cleared 120, reconciling 150, balance 155.
          case 20:
            // counts toward both the reconciling and the cleared balance
            reconciling += amount;
            cleared += amount;
            break;
          case 30:
            // counts toward the reconciling balance only
            reconciling += amount;
            break;
          default:
            break;
        }
        // Future-dated transactions count toward balance but not current, so the two differ only
        // when such transactions are in the set.
        if (date <= today) {
          current += amount;
        }
        bal += amount;
      }
    }

    this.balance = bal;
    this.clearedBalance = cleared;
    this.reconcilingBalance = reconciling;
    this.currentBalance = current;
  }


  // From AccountListener ...
  public void accountAdded (Account parent, Account acct) {
  }

  // From AccountListener ...
  public void accountDeleted (Account parent, Account acct) {
  }

  // From AccountListener ...
  public void accountBalanceChanged (Account acct) {
  }


  // From AccountListener ...
  public void accountModified (Account acct) {
    if (acct != account)
      return;
    // -1 marks that no start balance has been seen yet, so the first modification always
    // recalculates; a real start balance of -1 would look the same.
    if ((oldStartBalance == -1) ||
        (account.getStartBalance () != oldStartBalance)) {
      recalcBalances();
      // With no transactions the interval is 0..-1.
      fireContentsChanged(this, 0, txnSet.getSize()-1);
    }
    oldStartBalance = account.getStartBalance ();
  }



}
