package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;

import java.util.ArrayList;

public class InvestFields {
  // various flags for what fields are applicable
  public boolean hasPrice = false;
  public boolean hasSecurity = false;
  public boolean hasShares = false;
  public boolean hasFee = false;
  public boolean hasCategory = false;
  public boolean hasXfrAcct = false;
  public boolean hasAmount = false;
  public boolean hasMemo = false;

  public boolean negateSecurity = false;
  public boolean negateCategory = false;

  // now the actual values
  public CurrencyType curr;
  public CurrencyType secCurr;
  public int date = 0;
  public int taxDate = 0;
  public int txnType = 0;
  public String checkNum = "";
  public String payee = "";
  public String memo = "";
  public byte status = 40;
  public long amount = 0;
  public long shares = 0;
  public double price = 0;
  public Account security = null;
  public Account category = null;
  public Account xfrAcct = null;
  public Account feeAcct = null;
  public long fee = 0;

  public boolean debug = false;


  /** set all values to defaults; presumably to be reset when this object is used */
  private synchronized void resetFields() {
    // set all values to defaults
    curr = null;
    secCurr = null;
    date = 0;
    taxDate = 0;
    txnType = 0;
    checkNum = "";
    payee = "";
    memo = "";
    status = 40;
    amount = 0;
    shares = 0;
    price = 0;
    security = null;
    category = null;
    xfrAcct = null;
    feeAcct = null;
    fee = 0;
  }


  public void setFieldStatus (AbstractTxn txn) {
    setFieldStatus(TxnUtil.getInvstTxnType(txn.getParentTxn()), txn);
  }


  /**
   * Fill in values from the Txn.
   * @param txnType The investment transaction type being viewed or edited
   * @param txn The Txn containing information
   */
  public synchronized void setFieldStatus (int txnType, AbstractTxn txn) {
    // clear all field values
    resetFields();

    boolean isSplit = (txn instanceof SplitTxn);
    if(isSplit) {
      // a single split is always shown as a plain transfer
      txnType = 4;
    }
    this.txnType = txnType;

    // clear all field flags
    hasPrice = false;
    hasSecurity = false;
    hasShares = false;
    hasFee = false;
    hasCategory = false;
    hasXfrAcct = false;
    hasAmount = false;
    hasMemo = (txn instanceof ParentTxn);
    negateSecurity = false;
    negateCategory = false;
  
    // go set the field flags for this transaction type
    switch (txnType) {
      case 0:
        hasSecurity = true;
        hasPrice = true;
        hasFee = true;
        hasShares = true;
        hasAmount = true;
        break;
  
      case 1:
        hasSecurity = true;
        hasPrice = true;
        hasFee = true;
        hasShares = true;
        hasAmount = true;
        negateSecurity = true;
        break;
  
      case 2:
        hasSecurity = true;
        hasPrice = true;
        hasFee = true;
        hasXfrAcct = true;
        hasAmount = true;
        hasShares = true;
        break;
  
      case 3:
        hasSecurity = true;
        hasPrice = true;
        hasFee = true;
        hasXfrAcct = true;
        hasAmount = true;
        hasShares = true;
        negateSecurity = true;
        break;
  
      case 4:
        hasXfrAcct = true;
        hasAmount = true;
        // only parent-level txns have fees; transfer-only splits never do
        hasFee = !isSplit;
        break;
  
      case 5:
        hasSecurity = true;
        hasAmount = true;
        hasCategory = true;
        hasFee = true;
        break;
  
      case 6:
        hasAmount = true;
        hasPrice = true;
        hasSecurity = true;
        hasFee = true;
        hasShares = true;
        negateSecurity = true;
        break;
  
      case 7:
        hasAmount = true;
        hasPrice = true;
        hasSecurity = true;
        hasFee = true;
        hasShares = true;
        break;
  
      case 8:
        hasAmount = true;
        hasSecurity = true;
        hasXfrAcct = true;
        hasCategory = true;
        hasFee = true;
        break;
  
      case 10:
        negateCategory = true;
        // falls through
  
      case 9:
        hasAmount = true;
        hasSecurity = true;
        hasCategory = true;
        hasFee = true;
        break;

      case 11:
        hasSecurity = true;
        hasShares = true;
        hasPrice = true;
        hasCategory = true;
        hasAmount = true;
        hasFee = true;
        break;
    }
  
    /*
     * Now get field values from the txn
     */

    // account-related stuff
    Account acct = txn.getAccount();
    curr = acct.getCurrencyType();

    // transaction-related stuff
    ParentTxn ptxn = txn.getParentTxn();
    date = txn.getDateInt();
    taxDate = txn.getTaxDateInt();
    checkNum = txn.getCheckNumber();
    payee = txn.getDescription();
    memo = ptxn.getMemo();
    status = txn.getStatus();
    amount = txn.getValue();
    
    SplitTxn secSplit = null;
    SplitTxn feeSplit = null;
    SplitTxn expSplit = null;
    SplitTxn incSplit = null;
    SplitTxn xfrSplit = null;
    // the split being shown on its own, if this is for a single split
    SplitTxn xfrtxn = null;

    /*
     * Parse out splits
     * note that if this is for a split within a txn, we don't care about other splits, since
     * we're only showing fields for the split
     */
    if(isSplit) {
      xfrtxn = (SplitTxn)txn;
    }
    else {
      ArrayList unmatchedSplits = new ArrayList();
      for(int i=ptxn.getSplitCount()-1; i>=0; --i) {
        SplitTxn split = ptxn.getSplit(i);
        String splitFor = split.getTag("invest.splittype", "");
        if(splitFor.equals("sec")) {
          if(secSplit != null) System.err.println("Warning:  got two security splits: "+secSplit+"\n and "+split);
          secSplit = split;
        }
        else if(splitFor.equals("exp")) {
          if(expSplit != null) System.err.println("Warning:  got two expense splits: "+expSplit+"\n and "+split);
          expSplit = split;
        }
        else if(splitFor.equals("fee")) {
          if(feeSplit != null) System.err.println("Warning:  got two fee splits: "+feeSplit+"\n and "+split);
          feeSplit = split;
        }
        else if(splitFor.equals("inc")) {
          if(incSplit != null) System.err.println("Warning:  got two income splits: "+incSplit+"\n and "+split);
          incSplit = split;
        }
        else if(splitFor.equals("xfr")) {
          if(xfrSplit != null) System.err.println("Warning:  got two transfer splits: "+xfrSplit+"\n and "+split);
          xfrSplit = split;
        }
        else {
          // no known split type tag; guess its role from the account type below
          unmatchedSplits.add(split);
        }
      }
      // account types: 4000 = security, 6000 = expense, 7000 = income
      for(int i=0; i >= 0 && i < unmatchedSplits.size(); ++i) {
        SplitTxn split = (SplitTxn)unmatchedSplits.get(i);
        int acctType = split.getAccount().getAccountType();
        // A split claimed as the security split is not offered to the branches below on this pass.
        if(acctType == 4000 && secSplit == null) {
          secSplit = split;
          unmatchedSplits.remove(split);
          --i;
        }
        // Any account that is not security, expense or income is taken as the transfer side before
        // the category roles are filled.
        else if(xfrSplit == null && !(acctType == 4000 || acctType == 6000 || acctType == 7000)) {
          xfrSplit = split;
          unmatchedSplits.remove(split);
          --i;
        }
        else if(xfrSplit == null && hasXfrAcct) {
          // not a plain transfer account type, but this txn type has a transfer account, so use it as that
          xfrSplit = split;
          unmatchedSplits.remove(split);
          --i;
        }
        else if(incSplit == null && acctType == 7000) {
          incSplit = split;      
          unmatchedSplits.remove(split);
          --i;
        }
        else if(expSplit == null && acctType == 6000 && hasCategory) {
          expSplit = split;
          unmatchedSplits.remove(split);
          --i;
        }
        else if(feeSplit == null && acctType == 6000) {
          feeSplit = split;
          unmatchedSplits.remove(split);
          --i;
        }
        else {
          System.err.println("WARNING:  unused split in investment txn: "+split);
        }
      }
    }
    
    if(debug) {
      System.err.println("txn: "+ptxn);
      System.err.println("secSplit: "+secSplit);
      System.err.println("feeSplit: "+feeSplit);
      System.err.println("expSplit: "+expSplit);
      System.err.println("incSplit: "+incSplit);
      System.err.println("xfrSplit: "+xfrSplit);
      System.err.println("xfrTxn: "+xfrtxn);
    }

    // grab the fee amount
    if(feeSplit != null) {
      // The fee split holds the fee as a negative parent amount, so it is negated into a positive
      // fee; for example -995 gives 995.
      fee = -feeSplit.getParentAmount();
      feeAcct = feeSplit.getAccount();
    }

    // amount (in acct currency) excluding fee
    amount = 0;
    switch(txnType) {
      case 0:
      case 2:
      case 7:
      case 11:
        // Buy-style types hold a negative security parent amount; negating it yields the positive
        // cash figure before the fee is added below.
        amount = secSplit==null ? 0 : -secSplit.getParentAmount();
        break;

      case 1:
      case 3:
      case 6:
        amount = secSplit==null ? 0 : secSplit.getParentAmount();
        break;

      case 4:
        amount = txn.getValue();
        break;

      case 5:
      case 8:
        // Absolute value, so the displayed income is positive whatever sign the split carries.
        amount = incSplit==null ? 0 : Math.abs(incSplit.getParentAmount());
        break;

      case 9:
        amount = incSplit==null ? 0 : Math.abs(incSplit.getParentAmount());
        break;

      case 10:
        amount = expSplit==null ? 0 : Math.abs(expSplit.getParentAmount());
        break;
    }

    // security-related stuff
    price = 0;
    shares = 0;
    security = null;
    secCurr = null;
    if(secSplit != null) {
      security = secSplit.getAccount();
      secCurr = security.getCurrencyType();
      price = secSplit.getRate();
      shares = Math.abs(secSplit.getValue());
    }

    // now adjust amount so it reflects the total transaction effect, including fees
    switch(txnType) {
      case 0:
      case 2:
      case 7:
      case 11:
        amount += fee;
        break;

      case 1:
      case 3:
      case 6:
        amount -= fee;
        break;
    }

    // category account, if any
    if(incSplit != null) category = incSplit.getAccount();
    // When both income and expense splits exist, the expense account wins the category field.
    if(expSplit != null && expSplit != incSplit) category = expSplit.getAccount();

    // transfer account, if any
    if(isSplit && txn.getOtherTxnCount() > 0) {
      xfrAcct = txn.getOtherTxn(0).getAccount();
    }
    else if(xfrSplit != null) {
      xfrAcct = xfrSplit.getAccount();
    }
    else if(xfrAcct == null) {
      // no xfr split, so fall back to the account's default category
      xfrAcct = AccountUtil.getDefaultCategoryForAcct(acct);
    }
  }


  /** Store the field values into the given ParentTxn, adding, updating or removing its splits as needed. */
  public synchronized void storeFields (ParentTxn txn) {
    // transaction-related stuff
    txn.setDateInt(date);
    txn.setTaxDateInt(taxDate);
    txn.setCheckNumber(checkNum);
    txn.setDescription(payee);
    txn.setMemo(memo);
    txn.setStatus(status);
    // curr is taken from the target transaction's account, not from the value read earlier, and it
    // is used in every currency conversion below.
    TxnUtil.setInvstTxnType(txn, txnType);

    // account-related stuff
    curr = txn.getAccount().getCurrencyType();

    SplitTxn secSplit = TxnUtil.getSecurityPart(txn);
    double secPrice;
    SplitTxn feeSplit;
    // check to see if there's a security split already present
    if(security != null && (hasPrice || hasSecurity || hasShares)) {
      secCurr = security.getCurrencyType();
      if(secSplit == null) {
        // A fresh split starts with zero amounts and status 40, and all of its values are
        // overwritten below.
        secSplit = new SplitTxn(txn, 0, 0, 1.0, security, "", -1, (byte)40);
        txn.addSplit(secSplit);
      }
      // The amount becomes the security's value only for types that carry shares; otherwise the
      // security split gets 0.
      long secAmt = hasShares ? amount : 0;
      // HACK ALERT.  should fix this up to factor in the currency rate between
      // security and [curr] so we get the right *_price and security amount
      secPrice = (price==0 ? 0 : 1/price);
      long secShares = shares;
  
      // account for negative effect of fees
      switch(txnType) {
        case 0:
        case 2:
        case 7:
        case 11:
          // Strips off the fee that setFieldStatus added, so the security split holds the net
          // amount and the fee lives only in its own split; for example 10995 - 995 = 10000.
          secAmt -= fee;
          break;

        case 1:
        case 3:
        case 6:
          secAmt += fee;
          break;
      }
      if(negateSecurity) {
        secShares = -secShares;
        secAmt = -secAmt;
      }
      secSplit.setAccount(security);
      secSplit.setAmount(secShares, secPrice, secAmt);
      secSplit.setStatus(status);
      secSplit.setDescription(payee);
      TxnUtil.setSecurityPart(secSplit);
    }
    else {
      // no security/price/shares defined...if there was previously a security part, remove it
      if(secSplit != null) txn.removeSplit(secSplit);
      secSplit = null;
    }
  
    // check if there's a fee
    feeSplit = TxnUtil.getCommissionPart(txn);
    // A zero fee removes any existing fee split instead of storing a zero amount.
    if(hasFee && fee != 0) {
      boolean newFee = feeSplit == null;
      if(newFee) {
        feeSplit = new SplitTxn(txn, 0, 0, 1.0, feeAcct, "", -1, (byte)40);
        txn.addSplit(feeSplit);
      }
      CurrencyType oldFeeCurr = feeSplit.getAccount().getCurrencyType();
      CurrencyType newFeeCurr = feeAcct.getCurrencyType();
      long feeAmt = fee;
      // An existing split whose currency matches the account is stored at rate 1; a changed
      // currency is reconverted at the transaction date.
      if(newFee || newFeeCurr != curr) {
        if (!newFee && newFeeCurr == oldFeeCurr) {
          // The old split rate is reused when the currency is unchanged; safeRate keeps a zero
          // rate from wiping out the foreign-currency amount.
          feeSplit.setAmount(Math.round(feeAmt*safeRate(feeSplit.getRate())), 1.0, feeAmt);
        }
        else {
          // currency change.  adjust the value
          feeSplit.setAmount(CurrencyUtil.convertValue(feeAmt, curr, newFeeCurr, txn.getDateInt()), 1.0, feeAmt);
        }
      }
      else {
        // currency unchanged from the account/parent txn.  no special rate rules needed
        feeSplit.setAmount(feeAmt, 1.0, feeAmt);
      }
      feeSplit.setAccount(feeAcct);
      feeSplit.setDescription(payee);
      TxnUtil.setCommissionPart(feeSplit);
    }
    else {
      // no fee...if there was previously a fee part, remove it
      if(feeSplit != null) txn.removeSplit(feeSplit);
      feeSplit = null;
    }

    // check if there's a category
    SplitTxn incExpSplit = TxnUtil.getExpensePart(txn);
    // Only one category split is kept: the expense part is preferred, and the income part is used
    // only when no expense part exists.
    if(incExpSplit == null) incExpSplit = TxnUtil.getIncomePart(txn);
    if(hasCategory) {
      boolean newIncExp = incExpSplit == null;
      if(newIncExp) {
        incExpSplit = new SplitTxn(txn, 0, 0, 1.0, category, "", -1, (byte)40);
        txn.addSplit(incExpSplit);
      }
      long incExpAmount = 0;
      // Income types store a negative amount and expense type 10 a positive one; other types with
      // a category leave it 0.
      switch(txnType) {
        case 5:
        case 8:
        case 11:
          incExpAmount = -Math.abs(amount);
          TxnUtil.setIncomePart(incExpSplit);
          break;

        case 9:
          incExpAmount = -Math.abs(amount);
          TxnUtil.setIncomePart(incExpSplit);
          break;

        case 10:
          incExpAmount = Math.abs(amount);
          TxnUtil.setExpensePart(incExpSplit);
          break;
      }
      CurrencyType oldCurr = incExpSplit.getAccount().getCurrencyType();
      CurrencyType newCurr = category.getCurrencyType();
      if(newIncExp || newCurr != curr) {
        if (!newIncExp && newCurr == oldCurr) {
          // Unlike the fee path this uses the raw rate, so a zero stored rate gives a zero
          // converted amount.
          incExpSplit.setAmount(Math.round(incExpAmount*incExpSplit.getRate()), 1.0, incExpAmount);
        }
        else {
          // currency change.  adjust the value
          incExpSplit.setAmount(CurrencyUtil.convertValue(incExpAmount, curr, newCurr, txn.getDateInt()), 1.0, incExpAmount);
        }
      }
      else {
        // currency unchanged from the account/parent txn.  no special rate rules needed
        incExpSplit.setAmount(incExpAmount, 1.0, incExpAmount);
      }
      incExpSplit.setAccount(category);
      incExpSplit.setDescription(payee);
    }
    else {
      // no category...if there was previously a category part, remove it
      if(incExpSplit != null) txn.removeSplit(incExpSplit);
      incExpSplit = null;
    }

    // check if there's an xfracct
    SplitTxn xfrSplit = TxnUtil.getXfrPart(txn);
    if(hasXfrAcct && xfrAcct != null) {
      boolean newXfr = xfrSplit == null;
      if(newXfr) {
        xfrSplit = new SplitTxn(txn, 0, 0, 1.0, xfrAcct, "", -1, (byte)40);
        txn.addSplit(xfrSplit);
      }
      // existingXfr and xfrToSameInvestment are computed but never read after this point.
      boolean existingXfr = !newXfr && xfrAcct==xfrSplit.getAccount();
      // account type 3000 = investment
      boolean xfrToSameInvestment = existingXfr && xfrAcct.getAccountType()==3000;
      // the transfer moves money opposite to the security, unless the security side is already negated
      if(!negateSecurity) amount = -amount;
  
      switch(txnType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 6:
        case 7:
          // the fee is already included in the amount
          break;

        // Falls through on purpose: type 8 negates the amount and then also subtracts the fee like
        // the default case.
        case 8:
          // in this case, we want the *_xfr part to negate div+fee
          amount = -amount;
        // Types that do not already include the fee in the amount have it taken off here, so the
        // transfer carries the net figure.
        default:
          amount -= fee;
          break;
      }

      CurrencyType oldCurr = xfrSplit.getAccount().getCurrencyType();
      CurrencyType newCurr = xfrAcct.getCurrencyType();
      if(newXfr || newCurr != curr) {
        if (!newXfr && newCurr == oldCurr) {
          xfrSplit.setAmount(Math.round(amount*xfrSplit.getRate()), 1.0, amount);
        }
        else {
          // currency change.  adjust the value
          xfrSplit.setAmount(CurrencyUtil.convertValue(amount, curr, newCurr, txn.getDateInt()), 1.0, amount);
        }
      }
      else {
        // currency unchanged from the account/parent txn.  no special rate rules needed
        xfrSplit.setAmount(amount, 1.0, amount);
      }
      xfrSplit.setAccount(xfrAcct);

      xfrSplit.setDescription(payee);
      TxnUtil.setXfrPart(xfrSplit);
    }
    else {
      // not a valid xfr account
      if(xfrSplit != null) txn.removeSplit(xfrSplit);
      xfrSplit = null;
    }
  }


  /** If the specified rate is zero, then return a small non-zero number, otherwise return the rate value as is. */
  public static final double safeRate (double rate) {
    if (rate == 0) {
      return 0.00001;
    }
    else {
      return rate;
    }
  }


  public String toString () {
    StringBuffer buf = new StringBuffer("InvestFields[");
    buf.append("txntype=").append(txnType);
    buf.append(" dt=").append(date);
    buf.append(" taxdt=").append(taxDate);
    buf.append(" chknum=").append(checkNum);
    buf.append(" payee=").append(payee);
    buf.append(" memo=").append(memo);
    buf.append(" status=").append(status);
    buf.append(" amt=").append(amount);
    buf.append(" shares=").append(shares);
    buf.append(" price=").append(price);
    buf.append(" sec=").append(security);
    buf.append(" cat=").append(category);
    buf.append(" xfr=").append(xfrAcct);
    buf.append(" feecat=").append(feeAcct);
    buf.append(" fee=").append(fee);
    return buf.toString();
  }
}
