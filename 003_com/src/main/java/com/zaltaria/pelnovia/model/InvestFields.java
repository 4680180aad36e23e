package com.zaltaria.pelnovia.model;

import java.util.ArrayList;

/**
 * A data structure that can hold the values of all the fields for an
 * investment transaction.
 */
public class InvestFields {

  /**
   * Flags saying which fields apply to the current transaction type; set only by setFieldStatus
   * and read by storeFields to decide which splits to keep, create or remove.
   */
  public boolean hasPrice = false;
  public boolean hasSecurity = false;
  public boolean hasShares = false;
  public boolean hasFee = false;
  public boolean hasCategory = false;
  public boolean hasXfrAcct = false;
  public boolean hasAmount = false;
  public boolean hasMemo = false;
  
  /**
   * Set for SELL, SELL_XFER and SHORT, so storeFields flips the sign of shares and security
   * amount.
   */
  public boolean negateSecurity = false;
  /**
   * Set only for MISCEXP; storeFields does not read it.
   */
  public boolean negateCategory = false;

  public CurrencyType curr;
  public CurrencyType secCurr;
  
  public int date = 0;
  public int taxDate = 0;
  public InvestTxnType txnType = InvestTxnType.BUY;
  public String checkNum = "";
  public String payee = "";
  public String memo = "";
  public AbstractTxn.ClearedStatus status = AbstractTxn.ClearedStatus.UNRECONCILED;
  /**
   * Holds the net amount: for buys the fee is added, for sells the fee is subtracted (see
   * setFieldStatus).
   */
  public long amount = 0L;     // amount of investment txn, in the currency of the investment acct
  public long shares = 0L;      // number of shares

  public double price = 0.0;      // price per share
  public Account security = null;
  public Account category = null;
  public Account xfrAcct = null;
  public Account feeAcct = null;

  public long fee = 0L;           // commission fee for the trade

  public boolean debug = false;
  
  public InvestFields() {
  }

  /**
   * Clears the values but not the has* or negate* flags; setFieldStatus resets those itself
   * straight after.
   */
  private synchronized void resetFields() {
    curr = null;
    secCurr = null;
    date = 0;
    taxDate = 0;
    txnType = InvestTxnType.BUY;
    checkNum = "";
    payee = "";
    memo = "";
    status = AbstractTxn.ClearedStatus.UNRECONCILED;
    amount = 0L;     // amount of investment txn, in the currency of the investment acct
    shares = 0L;      // number of shares

    price = 0.0;      // price per share
    security = null;
    category = null;
    xfrAcct = null;
    feeAcct = null;

    fee = 0L;           // commission fee for the trade
  }

  
  /**
   * Takes the type from the parent transaction; a SplitTxn argument is still treated as BANK by
   * the overload below.
   */
  public void setFieldStatus(Txn txn) {
    InvestTxnType txnType = txn.getParentTxn().getInvestTxnType();
    setFieldStatus(txnType, txn);
  }

  /**
   * Loads this object from an existing transaction. The switch sets which fields apply, then the
   * parent's splits are sorted into roles, and amount, shares, price and accounts are worked out
   * from them.
   */
  public synchronized void setFieldStatus(InvestTxnType txnType, Txn txn) {
    // reset fields before we populate them
    resetFields();

    // determine the investment txn type
    boolean isSplit = (txn instanceof SplitTxn);
    if (isSplit) {
      // if the txn is a split, then we consider it a bank txn
      txnType = InvestTxnType.BANK;
    }
    // Any type without a case in the switch below leaves every has* flag false except hasMemo.
    this.txnType = txnType;

        // Turn all flags off
    hasPrice = false; 
    hasSecurity = false; 
    hasShares = false; 
    hasFee = false; 
    hasCategory = false; 
    hasXfrAcct = false; 
    hasAmount = false; 
    // The memo applies only when the parent transaction itself is passed in, never for a split.
    hasMemo = (txn instanceof ParentTxn);

    negateSecurity = false;
    negateCategory = false;
    // set initial flags based on txn type
    switch(txnType) {
    case BUY:
      hasSecurity = true;
      hasPrice = true;
      hasFee = true;
      hasShares = true;
      hasAmount = true;
      break;
    case SELL:
      hasSecurity = true;
      hasPrice = true;
      hasFee = true;
      hasShares = true;
      hasAmount = true;
      negateSecurity = true;
      break;
    case BUY_XFER:
      hasSecurity = true;
      hasPrice = true;
      hasFee = true;
      hasXfrAcct = true;
      hasAmount = true;
      hasShares = true;
      break;
    case SELL_XFER:
      hasSecurity = true;
      hasPrice = true;
      hasFee = true;
      hasXfrAcct = true;
      hasAmount = true;
      hasShares = true;
      negateSecurity = true;
      break;
    case BANK:
      hasXfrAcct = true;
      hasAmount = true;
      // fees are not allowed when the bank transaction is a split
      hasFee = !isSplit;
      break;
    case DIVIDEND:
      hasSecurity = true;
      hasAmount = true;
      hasCategory = true;
      hasFee = true;
      break;
    case DIVIDEND_REINVEST: // same as DIVIDEND plus shares and price
      hasSecurity = true;
      hasShares = true;
      hasPrice = true;
      hasCategory = true;
      hasAmount = true;
      hasFee = true;
      break;
    case SHORT:
      hasAmount = true;
      hasPrice = true;
      hasSecurity = true;
      hasFee = true;
      hasShares = true;
      negateSecurity = true;
      break;
    case COVER:
      hasAmount = true;
      hasPrice = true;
      hasSecurity = true;
      hasFee = true;
      hasShares = true;
      break;
    case DIVIDENDXFR:
      hasAmount = true;
      hasSecurity = true;
      hasXfrAcct = true;
      hasCategory = true;
      hasFee = true;
      break;
    case MISCEXP:
      // No break here on purpose: MISCEXP falls through to take the same flags as MISCINC.
      negateCategory = true;
    case MISCINC:
      hasAmount = true;
      hasSecurity = true;
      hasCategory = true;
      hasFee = true;
      break;
    default:
      break;
    }        

    // find the txn fields and populate our fields
    Account acct = txn.getAccount();
    this.curr = acct.getCurrencyType();

    ParentTxn ptxn = txn.getParentTxn();
    this.date = txn.getDateInt();
    this.taxDate = txn.getTaxDateInt();
    this.checkNum = txn.getCheckNumber();
    this.payee = txn.getDescription();
    this.memo = ptxn.getMemo();
    this.status = txn.getClearedStatus();		
    // This is a first value only; amount is set to zero and worked out again from the splits
    // below.
    this.amount = txn.getValue();

    // find the security, fee, income, and expense parts based on split parameters
    SplitTxn securitySplit = null;
    SplitTxn feeSplit = null;
    SplitTxn expSplit = null;
    SplitTxn incSplit = null;
    SplitTxn xfrSplit = null;
    SplitTxn xfrTxn = null;

    if (isSplit) {
      // none of the others will be populated
      xfrTxn = (SplitTxn)txn;
    } else {
      // otherwise find out what is what
      ArrayList unusedSplits = new ArrayList();
      // Goes from the last split to the first, so with two splits of the same tagged type the one
      // earlier in the list wins, after a warning.
      for (int i=ptxn.getSplitCount()-1; i>=0; i--) {
        SplitTxn split = ptxn.getSplit(i);
        String splitType = split.getParameter("invest.splittype", "");
        if (splitType.equals("sec")) {
          if (securitySplit != null) {
            System.err.println("Warning:  got two security splits:\n      "+securitySplit+"\n and "+split);
          }
          securitySplit = split;
        }
        else if (splitType.equals("exp")) {
          if (expSplit != null) {
            System.err.println("Warning:  got two expense splits: "+expSplit+"\n and "+split);
          }
          expSplit = split;
        }
        else if (splitType.equals("fee")) {
          if (feeSplit != null) {
            System.err.println("Warning:  got two fee splits: "+feeSplit+"\n and "+split);
          }
          feeSplit = split;
        }
        else if (splitType.equals("inc")) {
          if (incSplit != null) {
            System.err.println("Warning:  got two income splits: "+incSplit+"\n and "+split);
          }
          incSplit = split;
        }
        else if (splitType.equals("xfr")) {
          if (xfrSplit != null) {
            System.err.println("Warning:  got two transfer splits: "+xfrSplit+"\n and "+split);
          }
          xfrSplit = split;
        }
        else {
          // these get processed later
          unusedSplits.add(split);
        }
      }
      
      // classify the remaining splits by the type of their account
      for (int i=0; i>=0 && i<unusedSplits.size(); i++) {
        SplitTxn split = (SplitTxn)unusedSplits.get(i);
        Account.AccountType acctType = split.getAccount().getAccountType();
        // A split claimed as the security split is not offered to the branches below on this pass.
        if (acctType.equals(Account.AccountType.SECURITY) && securitySplit == null) {
          securitySplit = split;
          unusedSplits.remove(split);
          i--;
        }
        else if (xfrSplit == null && 
            !acctType.equals(Account.AccountType.SECURITY) && 
            !acctType.equals(Account.AccountType.EXPENSE) &&
            !acctType.equals(Account.AccountType.INCOME)) 
        {
          xfrSplit = split;
          unusedSplits.remove(split);
          i--;
        }
        else if (xfrSplit == null && hasXfrAcct) {
          xfrSplit = split;
          unusedSplits.remove(split);
          i--;
        }
        else if (incSplit == null && acctType.equals(Account.AccountType.INCOME)) {
          incSplit = split;
          unusedSplits.remove(split);
          i--;
        }
        else if (expSplit == null && acctType.equals(Account.AccountType.EXPENSE) && hasCategory) {
          expSplit = split;
          unusedSplits.remove(split);
          i--;
        }
        else if (feeSplit == null && acctType.equals(Account.AccountType.EXPENSE)) {
          feeSplit = split;
          unusedSplits.remove(split);
          i--;
        }
      }     
    }

    if (debug) System.err.println("txn: "+ptxn);
    if (debug) System.err.println("secSplit: "+securitySplit);
    if (debug) System.err.println("feeSplit: "+feeSplit);
    if (debug) System.err.println("expSplit: "+expSplit);
    if (debug) System.err.println("incSplit: "+incSplit);
    if (debug) System.err.println("xfrSplit: "+xfrSplit);
    if (debug) System.err.println("xfrTxn: "+xfrTxn);

    // if there is a fee then find the fee account and fee amount
    if (feeSplit != null) {
      // Fee splits are stored negative relative to the parent, so this is negated to give a
      // positive fee.
      this.fee = -feeSplit.getParentAmount();
      this.feeAcct = feeSplit.getAccount();
    }

    // get the amount and txn type for the transaction
    // compute amount
    this.amount = 0;
    
    switch (txnType) {
    case BUY:
    case BUY_XFER:
    case DIVIDEND_REINVEST:
    case COVER:
      // Buys carry a negative parent amount on the security split. For example, -1000 gives amount
      // 1000, and with fee 10 the loop at the fee step makes it 1010.
      this.amount = (securitySplit==null) ? 0 : -securitySplit.getParentAmount();
      break;
    case SELL:
    case SELL_XFER:
    case SHORT:
      this.amount = (securitySplit==null) ? 0 : securitySplit.getParentAmount();
      break;
    case BANK:
      this.amount = txn.getValue();
      break;
    case DIVIDEND:
    case DIVIDENDXFR:
      this.amount = (incSplit==null) ? 0 : Math.abs(incSplit.getParentAmount());
      break;
    case MISCEXP:
      this.amount = (expSplit==null) ? 0 : Math.abs(expSplit.getParentAmount());
      break;
    case MISCINC:
      this.amount = (incSplit==null) ? 0 : Math.abs(incSplit.getParentAmount());
      break;
    default:
      break;
    }

    // set price, number of shares and security based on security split
    this.price = 0.0D;
    this.shares = 0L;
    this.security = null;
    this.secCurr = null;
    if (securitySplit != null) {
      this.security = securitySplit.getAccount();
      this.secCurr = this.security.getCurrencyType();

      // This is the split's rate as stored; storeFields writes 1/price back, so this value is not
      // turned back into a price here.
      this.price = securitySplit.getRate();
      
      // number of shares is the absolute value of the security split's
      // amount. 
      this.shares = Math.abs(securitySplit.getValue());
    }

    // adjust the 'amount' by including (or removing) the fee amount
    switch (txnType) {
    case BUY:
    case BUY_XFER:
    case DIVIDEND_REINVEST:  
    case COVER:
      // Buying types put the fee on top of the security cost, and selling types take it off the
      // proceeds. storeFields does the reverse, so a load and then a store keep the same split
      // amounts.
      this.amount += this.fee;
      break;
    case SELL:
    case SELL_XFER:
    case SHORT:
      this.amount -= this.fee;
      break;
    default:
      break;
    }

    // category is whatever the income or expense account is
    if (incSplit != null) {
      this.category = incSplit.getAccount();
    }
    // When both splits exist, the expense account wins as category.
    if (expSplit != null && expSplit != incSplit) {
      this.category = expSplit.getAccount();
    }

    // set the transfer account
    if (isSplit && txn.getOtherTxnCount() > 0) {
      // it's a split, so set the other account to be the account of the
      // first other transaction
      this.xfrAcct = txn.getOtherTxn(0).getAccount();
    }
    else if (xfrSplit != null) {
      // set the transfer account from the transfer split
      this.xfrAcct = xfrSplit.getAccount();
    }
    else {
      // fall back to the account's default category if no transfer
      // account has been set
      if (this.xfrAcct == null) {
        // This is reached when neither branch above has set xfrAcct. It is null here after
        // resetFields, so the default category is always used in that case.
        this.xfrAcct = AccountUtil.getDefaultCategoryForAcct(acct);
      }
    }
  }


  /**
   * Writes the fields back into txn. Each role split is created, updated or removed depending on
   * its has* flag. This is the inverse of setFieldStatus.
   */
  public synchronized void storeFields(ParentTxn txn) {
    // update the txn date
    txn.setDateInt(this.date);
    txn.setTaxDateInt(this.taxDate);

    // set the investment txn type
    TxnUtil.setInvstTxnType(txn, this.txnType);

    // get the currencies for the txn, account, and security
    this.curr = txn.getAccount().getCurrencyType();
    SplitTxn securitySplit = TxnUtil.getSecurityPart(txn);
    
    // update the security
    if (this.security!=null && (hasPrice || hasSecurity || hasShares)) {
      // set the secCurr
      this.secCurr = this.security.getCurrencyType();

      // get the split in the transaction
      if (securitySplit==null) {
        // The return value is not used.
        txn.getAccount().getBook();
        securitySplit = new SplitTxn(txn);
        securitySplit.setAccount(this.security);
        txn.addSplit(securitySplit);
      }
      
      // amount of security split is just the security amount
      long secAmt = hasShares ? this.amount : 0;

      // the split stores the inverse of the price per share
      double secPrice = (this.price==0.0) ? 0.0 : 1.0/this.price;
      
      // number of shares
      long secShares = this.shares;
      
      // adjust the security amount by removing or including the fee amount
      switch (this.txnType) {
      case BUY:
      case BUY_XFER:
      case DIVIDEND_REINVEST:
      case COVER:
        secAmt -= this.fee;
        break;
      case SELL:
      case SELL_XFER:
      case SHORT:
        secAmt += this.fee;
        break;
      default:
        break;
      }

      if (this.negateSecurity) {
        secShares = -secShares;
        secAmt = -secAmt;
      }
      // update the security split
      securitySplit.setAccount(this.security);
      securitySplit.setAmount(secShares, secPrice, -secAmt);
      securitySplit.setClearedStatus(status);
      securitySplit.setDescription(payee);
      TxnUtil.setSecurityPart(securitySplit);
    }
    else {
      // remove the security split existing already in the transaction
      if (securitySplit != null) {
        txn.removeSplit(securitySplit);
      }
      securitySplit = null;
    }

    // handle the fee
    SplitTxn feeSplit = TxnUtil.getCommissionPart(txn);
    // A fee split is kept only when it is nonzero. A zero fee removes any existing one.
    if (this.hasFee && this.fee != 0) {
      boolean newFee = false;
      if (feeSplit == null) {
        newFee = true;
        feeSplit = new SplitTxn(txn);
        feeSplit.setAccount(this.feeAcct);
        txn.addSplit(feeSplit);
      }

      // keep the exchange rate currently in place unless the account for
      // the split has changed, in which case convert using the currency
      // table rates
      CurrencyType oldFeeCurr = feeSplit.getAccount().getCurrencyType();
      CurrencyType newFeeCurr = this.feeAcct.getCurrencyType();
      
      long feeAmt = this.fee;
      // If the account is unchanged and in the transaction currency, no conversion is needed. If
      // only the account is unchanged, the old rate is reused. Otherwise the amount is converted
      // at the currency table rate for the date.
      if (!newFee && newFeeCurr==curr) {
        // same currency as the transaction
        feeSplit.setAmount(feeAmt, 1.0, -feeAmt);
      }
      else if (!newFee && newFeeCurr==oldFeeCurr) {
        // convert from current rate
        feeSplit.setAmount(Math.round(feeAmt*safeRate(feeSplit.getRate())), 1.0, -feeAmt);
      }
      else {
        feeSplit.setAmount(
            CurrencyUtil.convertValue(feeAmt, this.curr, newFeeCurr, txn.getDateInt()),
          1.0D, -feeAmt);
      }
      feeSplit.setAccount(this.feeAcct);
      feeSplit.setDescription(payee);
      TxnUtil.setCommissionPart(feeSplit);
    }
    else {
      // remove existing fee split, if any, from the transaction
      if (feeSplit != null) {
        txn.removeSplit(feeSplit);
      }
      feeSplit = null;
    }

    // handle the income and expense split
    SplitTxn incExpSplit = TxnUtil.getExpensePart(txn);
    if (incExpSplit==null) {
      incExpSplit = TxnUtil.getIncomePart(txn);
    }
    if (this.hasCategory) {
      // create or set the expense or income split
      boolean newIncExp = false;
      if (incExpSplit == null) {
        newIncExp = true;
        incExpSplit = new SplitTxn(txn);
        incExpSplit.setAccount(this.category);
        txn.addSplit(incExpSplit);
      }

      long incExpAmount = 0;
      switch (txnType) {
      case DIVIDEND:
      case DIVIDEND_REINVEST:
      case DIVIDENDXFR:
        // Income is stored negative and expense positive, whatever the sign of amount.
        incExpAmount = -Math.abs(this.amount);
        TxnUtil.setIncomePart(incExpSplit);
        break;
      case MISCEXP:
        incExpAmount = Math.abs(this.amount);
        TxnUtil.setExpensePart(incExpSplit);
        break;
      case MISCINC:
        incExpAmount = -Math.abs(this.amount);
        TxnUtil.setIncomePart(incExpSplit);
        break;
      default:
        break;
      }

      // keep the exchange rate currently in place unless the account for
      // the split has changed, in which case convert using the currency
      // table rates
      CurrencyType oldCurr = incExpSplit.getAccount().getCurrencyType();
      CurrencyType newCurr = this.category.getCurrencyType();
      if (!newIncExp && newCurr==curr) {
        // same currency as the transaction
        incExpSplit.setAmount(incExpAmount, 1.0, -incExpAmount);
      }
      else if (!newIncExp && newCurr==oldCurr) {
        // convert from current rate
        incExpSplit.setAmount(Math.round(incExpAmount*incExpSplit.getRate()), 1.0, -incExpAmount);
      }
      else {
        incExpSplit.setAmount(
            CurrencyUtil.convertValue(incExpAmount, this.curr, newCurr,
                txn.getDateInt()),
          1.0D, -incExpAmount);
      }
      incExpSplit.setAccount(this.category);
      incExpSplit.setDescription(payee);
    }
    else{
      // delete the existing expense / income split, if any
      if (incExpSplit != null) {
        txn.removeSplit(incExpSplit);
      }
      incExpSplit = null;
    }

    // now handle the transfer account
    SplitTxn xfrSplit = TxnUtil.getXfrPart(txn);
    if (this.hasXfrAcct && this.xfrAcct != null) {
      boolean newXfr = false;
      if (xfrSplit==null) {
        newXfr = true;
        xfrSplit = new SplitTxn(txn);
        xfrSplit.setAccount(this.xfrAcct);
        txn.addSplit(xfrSplit);
      }

      boolean existingXfr = (!newXfr && this.xfrAcct == xfrSplit.getAccount());
      boolean xfrToSameInvestment = existingXfr && this.xfrAcct.getAccountType().equals(Account.AccountType.INVESTMENT);
      
      // handle the amount
      if (!this.negateSecurity) {
        amount = -amount;
      }
      switch (txnType) {
      case BUY:
      case SELL:
      case BUY_XFER:
      case SELL_XFER:
      case SHORT:
      case COVER:
        break;
      case DIVIDENDXFR:
        // No break here on purpose: DIVIDENDXFR undoes the flip above and then falls through to
        // subtract the fee, as all non-trade types do.
        amount = -amount;
      default:
        amount -= fee;
        break;
      }
      
      // keep the exchange rate currently in place unless the account for
      // the split has changed, in which case convert using the currency
      // table rates
      CurrencyType oldCurr = xfrSplit.getAccount().getCurrencyType();
      CurrencyType newCurr = this.xfrAcct.getCurrencyType();

      if (!newXfr && newCurr==curr) {
        // same currency as the transaction
        xfrSplit.setAmount(amount, 1.0, -amount);
      }
      else if (!newXfr && newCurr==oldCurr) {
        // convert from current rate
        xfrSplit.setAmount( Math.round(amount*xfrSplit.getRate()), 1.0, -amount);
      }
      else {
        xfrSplit.setAmount(
            CurrencyUtil.convertValue(amount, this.curr, newCurr, txn.getDateInt()),
          1.0D, -amount);
      }
      
      xfrSplit.setAccount(this.xfrAcct);
      xfrSplit.setDescription(payee);
      TxnUtil.setXfrPart(xfrSplit);
    }
    else {
      if (xfrSplit != null) {
        txn.removeSplit(xfrSplit);
      }
      xfrSplit = null;
    }
  }

  /** don't allow a rate to ever be 0.0 */
  public static final double safeRate(double rate) {
    // Returns a small positive value in place of zero, so multiplying by the rate never wipes out
    // an amount.
    return rate==0.0 ? 0.00001 : rate;
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("InvestFields[");
    sb.append("txntype=").append(txnType);
    sb.append(" dt=").append(date);
    sb.append(" taxdt=").append(taxDate);
    sb.append(" chknum=").append(checkNum);
    sb.append(" payee=").append(payee);
    sb.append(" memo=").append(memo);
    sb.append(" status=").append(status);
    sb.append(" amt=").append(amount);
    sb.append(" shares=").append(shares);
    sb.append(" price=").append(price);
    sb.append(" sec=").append(security);
    sb.append(" cat=").append(category);
    sb.append(" xfr=").append(xfrAcct);
    sb.append(" feecat=").append(feeAcct);
    sb.append(" fee=").append(fee);
    return sb.toString();
  }
  
}
