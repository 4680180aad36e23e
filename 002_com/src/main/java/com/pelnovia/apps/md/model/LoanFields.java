package com.pelnovia.apps.md.model;

import java.util.ArrayList;

/**
 * Fields related to a transaction, which collects these fields so they can be
 * edited directly in the register.
 */
public class LoanFields
{
  public Account account = null;     // used account
  public LoanAccount loanAccount = null;
  public Account interestCategory = null;
  public Account escrowAccount = null;
  public ArrayList<SplitTxn> unusedSplits = new ArrayList<SplitTxn>();
  public int date = 0;           // Date when transaction occurred - INT_DATE format
  public int taxDate = 0;        // Date of tax year for transaction - INT_DATE format
  public String checkNum = "";    // Check number, ACH, etc.
  public String description = ""; // Who the transaction is with
  public String memo = "";        // Generic memo field
  /**
   * toString shows 40 as a blank status.
   */
  public byte status = 40;             // Transaction status (*, x, etc)
  public long principalAmount = 0;
  public long interestAmount = 0;
  public long escrowAmount = 0;

  public boolean debug = false;

  /**
   * Clears every field, including unusedSplits, so a load never carries values over from an
   * earlier transaction.
   */
  private synchronized void resetFields() {
    account = null;
    date = 0;
    taxDate = 0;
    checkNum = "";
    description = "";
    memo = "";
    status = 40;
    principalAmount = 0;
    interestAmount = 0;
    escrowAmount = 0;

    loanAccount = null;
    interestCategory = null;
    escrowAccount = null;
    unusedSplits.clear();
  }

  /**
   * Loads this txn from a source.
   * @param ptxn the parent transaction to use as a source
   */
  public synchronized void loadFromTransaction(ParentTxn ptxn)
  {
    resetFields();
    date = ptxn.getDateInt();
    taxDate = ptxn.getTaxDateInt();
    checkNum = ptxn.getCheckNumber();
    description = ptxn.getDescription();
    memo = ptxn.getMemo();
    status = ptxn.getStatus();
    account = ptxn.getAccount();

    // split up the splits; their values can be negative
    int numSplits = ptxn.getSplitCount();
    // Splits are positional: 0 is principal, 1 is interest and 2 is escrow. Any further splits go
    // to unusedSplits untouched.
    SplitTxn principalSplit = numSplits>0 ? ptxn.getSplit(0) : null;
    SplitTxn interestSplit = numSplits>1 ? ptxn.getSplit(1) : null;
    SplitTxn escrowSplit = numSplits>2 ? ptxn.getSplit(2) : null;
    for(int i=3; i<numSplits; i++) {
      unusedSplits.add(ptxn.getSplit(i));
    }

    if (principalSplit!=null) {
      // Split 0 must be in a LoanAccount, or this cast throws ClassCastException.
      loanAccount = (LoanAccount) principalSplit.getAccount();
      principalAmount = principalSplit.getParentAmount();
    }
    if (interestSplit!=null) {
      interestCategory = interestSplit.getAccount();
      interestAmount = interestSplit.getParentAmount();
    }
    if (escrowSplit!=null) {
      escrowAccount = escrowSplit.getAccount();
      escrowAmount = escrowSplit.getParentAmount();
    }
  }

  /**
   * Stores loan fields back to the specified transaction
   *
   * @param txn the transaction to update
   */
  public synchronized void saveToTransaction(ParentTxn txn) {
    // sanity checks and defaults
    if (account==null) {
      account = txn.getAccount();
    }
    if (loanAccount==null) {
      // detect the loan account by looking through the splits of the txn
      for(int splitIdx=0; splitIdx<txn.getSplitCount(); splitIdx++) {
        // There is no break, so if several splits are in loan accounts, the last one wins.
        Account splitAcct = txn.getSplit(splitIdx).getAccount();
        if (splitAcct instanceof LoanAccount) {
          loanAccount = (LoanAccount) splitAcct;
        }
      }
    }
    if (loanAccount==null) {
      throw new RuntimeException("Attempted to save loan payment without specifying a loan!");
    }
    // The escrow and interest fallbacks run in the same order: the value already set here, then
    // the loan account's setting, then the default category for the paying account.
    if (escrowAccount==null) {
      escrowAccount = loanAccount.getEscrowAccount();
    }
    if (escrowAccount==null) {
      escrowAccount = AccountUtil.getDefaultCategoryForAcct(account);
    }
    if (interestCategory==null) {
      interestCategory = loanAccount.getInterestAccount();
    }
    if (interestCategory==null) {
      interestCategory = AccountUtil.getDefaultCategoryForAcct(account);
    }

    // write out the main txn fields
    txn.setDateInt(date);
    txn.setTaxDateInt(taxDate);
    if (description!=null) {
      txn.setDescription(description);
    }
    if (memo!=null) {
      txn.setMemo(memo);
    }
    if (account!=null) {
      txn.setAccount(account);
    }
    if (checkNum!=null) {
      txn.setCheckNumber(checkNum);
    }
    txn.setStatus(status);

    // add/edit/remove the splits
    int numSplits = txn.getSplitCount();
    SplitTxn principalSplit = numSplits>0 ? txn.getSplit(0) : null;
    SplitTxn interestSplit = numSplits>1 ? txn.getSplit(1) : null;
    SplitTxn escrowSplit = numSplits>2 ? txn.getSplit(2) : null;
    if (principalSplit==null) {
      // New splits start with zero amounts, rate 1.0 and status 40, and setAmount fills in the
      // real values.
      principalSplit = new SplitTxn(txn, 0L, 0L, 1.0, loanAccount, "", -1L, (byte) 40);
      txn.addSplit(principalSplit);
    }
    // account must be non-null by this point, because its currency is the target of every
    // conversion below. The first amount is in the split account's currency and the second in the
    // paying account's.
    principalSplit.setAccount(loanAccount);
    principalSplit.setDescription(description);
    // the following uses the date for conversion, so it cannot be used until
    // the proper date has been set on the txn (meaning it will be out of sync
    // on the first call, if the txn has been loaded with a different date).
    // next time around when this saveToTxn is called, the split will be in sync.
    principalSplit.setAmount(principalAmount,
        CurrencyUtil.convertValue(principalAmount,
            loanAccount.getCurrencyType(), account.getCurrencyType(), date));

    if (interestSplit==null) {
      interestSplit = new SplitTxn(txn, 0L, 0L, 1.0, interestCategory, description, -1L, (byte) 40);
      txn.addSplit(interestSplit);
    }
    interestSplit.setAccount(interestCategory);
    interestSplit.setDescription(description);
    interestSplit.setAmount(interestAmount,
        CurrencyUtil.convertValue(interestAmount,
            interestCategory.getCurrencyType(), account.getCurrencyType(), date));

    // The escrow split is removed only if every fallback above left the escrow account null.
    boolean hasEscrow = escrowAccount!=null;
    if (hasEscrow) {
      if (escrowSplit==null) {
        escrowSplit = new SplitTxn(txn, 0L, 0L, 1.0, escrowAccount, description, -1L, (byte) 40);
        txn.addSplit(escrowSplit);
      }
      escrowSplit.setAccount(escrowAccount);
      escrowSplit.setDescription(description);
      escrowSplit.setAmount(escrowAmount,
          CurrencyUtil.convertValue(escrowAmount,
              escrowAccount.getCurrencyType(), account.getCurrencyType(), date));
    } else if (escrowSplit!=null) {
      txn.removeSplit(escrowSplit);
    }
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("LoanFields[");
    sb.append("acct=").append(account);
    sb.append(" loanAccount=").append(loanAccount);
    sb.append(" principalAmt=").append(principalAmount);
    sb.append(" interestAcct=").append(interestCategory);
    sb.append(" interestAmt=").append(interestAmount);
    sb.append(" escrowAcct=").append(escrowAccount);
    sb.append(" escrowAmt=").append(escrowAmount);
    sb.append(" date=").append(date);
    sb.append(" taxDate=").append(taxDate);
    sb.append(" checknum=").append(checkNum);
    sb.append(" description=").append(description);
    sb.append(" memo=").append(memo);
    char statusChar = '?';
    // Any other status value shows as '?'.
    switch (status) {
    case 20: statusChar = 'X'; break;
    case 40: statusChar = ' '; break; // space
    case 30: statusChar = 'x'; break;
    }
    sb.append(" status=").append(statusChar);
    sb.append(" unusedsplits=" + unusedSplits);
    sb.append("]");
    return sb.toString();
  }
}
