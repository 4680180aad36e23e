package com.zaltaria.pelnovia.model;

import java.util.ArrayList;

/** A data object that wraps the fields from a transaction that is used to pay off a loan.
 * This is used by the loan panel to allow the user to change the fields of the transaction
 * and edit them in a natural fashion, without having to worry about doing the reverse operations
 * to the transaction's splits. After they are done editing data, they call the saveToTransaction
 * method to get the changes written back to the splits in the transaction.
 * <p>
 * When saveToTransaction() is called, missing escrow and interest accounts are filled in from
 * the loan account's preferences or the account's default category.
 */
public class LoanFields {
  
  public Account account = null;
  public Account loanAccount = null;
  public Account interestCategory = null;
  public Account escrowAccount = null;
  /**
   * Splits past index 2 are collected here on load. saveToTransaction never reads or changes them.
   */
  public ArrayList<SplitTxn> unusedSplits = new ArrayList<SplitTxn>();
  public int date = 0;
  public int taxDate = 0;
  public String checkNum = "";
  public String description = "";
  public String memo = "";
  /**
   * 40 is shown as a blank status mark by toString.
   */
  public byte status = 40;
  public long principalAmount=0;
  public long interestAmount=0;
  public long escrowAmount=0;
  public boolean debug = false;

  /** Creates a new empty LoanFields instance */
  public LoanFields() {
  }
  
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
  
  /** Loads the fields of the transaction and all of its splits into this data
   * object.
   */
  public synchronized void loadFromTransaction(ParentTxn ptxn) {
    // Reset first, so a transaction with fewer splits does not keep values from an earlier load.
    resetFields();
    date = ptxn.getDateInt();
    taxDate = ptxn.getTaxDateInt();
    checkNum = ptxn.getCheckNumber();
    description = ptxn.getDescription();
    memo = ptxn.getMemo();
    status = ptxn.getStatus();
    
    // break up the splits into named categories for convenience
    account = ptxn.getAccount();
    int numSplits = ptxn.getSplitCount();
    // Split positions carry meaning: index 0 is principal, 1 is interest and 2 is escrow.
    SplitTxn principalSplit = (numSplits>0?ptxn.getSplit(0):null);
    SplitTxn interestSplit = (numSplits>1?ptxn.getSplit(1):null);
    SplitTxn escrowSplit = (numSplits>2?ptxn.getSplit(2):null);
    
    // any other splits we append to the unused splits list.
    for(int i=3; i<numSplits; i++) {
      unusedSplits.add(ptxn.getSplit(i));
    }
    
    if(principalSplit!=null) {
      loanAccount = principalSplit.getAccount();
      principalAmount = principalSplit.getParentAmount();
    }
    if(interestSplit!=null) {
      interestCategory = interestSplit.getAccount();
      interestAmount = interestSplit.getParentAmount();
    }
    if(escrowSplit!=null) {
      escrowAccount = escrowSplit.getAccount();
      escrowAmount = escrowSplit.getParentAmount();
    }
  }
  
  /** Saves the fields of the transaction and all of its splits from this data
   * object in accordance with this account's loan preferences.
   */
  public synchronized void saveToTransaction(ParentTxn txn) {
    if(account==null) account = txn.getAccount(); 
    // If several splits are in LOAN accounts, the last one wins.
    if(loanAccount == null) {
      // do a little bit of magic to see if the loan account can be determined from the txn
      for(int i=0; i<txn.getSplitCount(); i++) {
        Account acct = txn.getSplit(i).getAccount();
        if(acct.getAccountType().equals(Account.AccountType.LOAN)) {
          loanAccount = acct;
        }
      }
    }
    if(loanAccount == null) {
      throw new RuntimeException("Attempted to save loan payment without specifying a loan!");
    }
    // Falls back to the loan account's setting, then to the paying account's default category.
    // Interest follows the same chain.
    if(escrowAccount == null) escrowAccount = loanAccount.getEscrowAccount();
    if(escrowAccount == null) escrowAccount = AccountUtil.getDefaultCategoryForAcct(account);
    if(interestCategory == null) interestCategory = loanAccount.getInterestAccount();
    if(interestCategory == null) interestCategory = AccountUtil.getDefaultCategoryForAcct(account);
    // setup the parent transaction
    txn.setDateInt(date);
    txn.setTaxDateInt(taxDate);
    if(description!=null) txn.setDescription(description);
    if(memo!=null) txn.setMemo(memo);
    if(account!=null) txn.setAccount(account);
    if(checkNum!=null) txn.setCheckNumber(checkNum);
    txn.setStatus(status);

    int numSplits = txn.getSplitCount();
    SplitTxn principalSplit = (numSplits>0?txn.getSplit(0):null);
    SplitTxn interestSplit = (numSplits>1?txn.getSplit(1):null);
    SplitTxn escrowSplit = (numSplits>2?txn.getSplit(2):null);
    // do the principal, interest, and escrow amounts
    if(principalSplit == null) {
      // Missing splits are appended in order, so on a transaction with no splits they land at
      // indexes 0, 1 and 2, matching the positions that loadFromTransaction reads.
      principalSplit = SplitTxn.makeSplitTxn(txn, 0, 0, 1, loanAccount,"",-1,(byte)40);
      txn.addSplit(principalSplit);
    }
    principalSplit.setAccount(loanAccount);
    principalSplit.setDescription(description);
    // Field amounts are in the split account's currency. The parent amount is converted into the
    // paying account's currency at the payment date.
    principalSplit.setAmount(principalAmount, CurrencyUtil.convertValue(principalAmount, loanAccount.getCurrencyType(), 
        account.getCurrencyType(), date));
    if(interestSplit == null) {
      interestSplit = SplitTxn.makeSplitTxn(txn, 0, 0, 1, interestCategory, description,-1,(byte)40);
      txn.addSplit(interestSplit);
    }
    interestSplit.setAccount(interestCategory);
    interestSplit.setDescription(description);
    interestSplit.setAmount(interestAmount, CurrencyUtil.convertValue(interestAmount, interestCategory.getCurrencyType(), 
        account.getCurrencyType(), date));
    // This is false only when both escrow fallbacks returned null, and then an existing third
    // split is removed.
    boolean hasEscrow = escrowAccount!=null;
    if(hasEscrow) {
      if(escrowSplit == null) {
        escrowSplit = SplitTxn.makeSplitTxn(txn, 0, 0, 1, escrowAccount, description,-1,(byte)40);
        txn.addSplit(escrowSplit);
      }
      escrowSplit.setAccount(escrowAccount);
      escrowSplit.setDescription(description);
      escrowSplit.setAmount(escrowAmount, CurrencyUtil.convertValue(escrowAmount, escrowAccount.getCurrencyType(), 
          account.getCurrencyType(), date));
    }
    else {
      if(escrowSplit!=null) {
        txn.removeSplit(escrowSplit);
      }
    }
  }
  
  /** String suitable for debugging containing all of the fields in this object */
  public String toString() {
    StringBuffer sb = new StringBuffer("LoanFields[");
    sb.append("acct="+account);
    sb.append(" loanAccount="+loanAccount);
    sb.append(" principalAmt="+principalAmount);
    sb.append(" interestAcct="+interestCategory);
    sb.append(" interestAmt="+interestAmount);
    sb.append(" escrowAcct="+escrowAccount);
    sb.append(" escrowAmt="+escrowAmount);
    sb.append(" date="+date);
    sb.append(" taxDate="+taxDate);
    sb.append(" checknum="+checkNum);
    sb.append(" description="+description);
    sb.append(" memo="+memo);
    char statusChar = '?';
    switch(status) {
    case 20: statusChar = 'X'; break;
    case 40: statusChar = ' '; break;
    case 30: statusChar = 'x'; break;
    }
    sb.append(" status="+statusChar);
    sb.append(" unusedsplits="+unusedSplits);
    sb.append("]");
    return sb.toString(); 
  }     
}
