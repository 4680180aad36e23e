package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Account representing a loan, with calculation of the remaining payment schedule.
 */
public class LoanAccount
extends Account
{

  /**
   * These three fields and the next-payment fields below are caches filled by paymentCalculator,
   * and they stay 0 until it runs.
   */
  private int numPaymentsRemaining = 0;
  private long monthlyPayment = 0;
  private long interestRemaining = 0;

  private long nxtPrincipal = 0;
  private long nxtInterest = 0;
  private boolean escrowCheck = false;

  public LoanAccount(String accountName, int accountID, CurrencyType currency, Hashtable params, Vector subAccounts, Account parentAccount, long startBalance)
  {
    super( accountName, accountID, 5000, currency, params, subAccounts, parentAccount, startBalance);
  }

  public double getPoints()
  {
    return getDoubleParameter("points", 0.0);
  }

  public void setPoints(double pts)
  {
    setParameter("points", pts);
  }

  public long getInitialPrincipal() {
    /*
     *
     * This is the value that needs to be figured in calculating monthly payment. If an
     * initial transfer exists, base the principal on it. If no initial transfer exists, this
     * value is initially based off of the start balance, although this may change if points were
     * paid at origination.
     */
    String init = getParameter("init_principal", null);
    // A stored init_principal always wins over the derived value below, even if the initial
    // transfer or the points change later.
    if (init != null) {
      // if we've calculated or set this value, return it directly
      return getLongParameter("init_principal", 0L);
    }
    AbstractTxn initXfr = getInitialTransfer();
    // retrieve the initial amount that was transferred
    long initXfrAmt = (initXfr == null) ? 0 : initXfr.getValue();
    // start balance is the negative of what was transferred minus initial payment
    long totalAmt = - (initXfrAmt + getStartBalance());
    // calculate the portion of the total amount borrowed that went to points
    double ptsRate = getPoints() / 100.0;
    // With points of exactly -100 the divisor below would be zero, so this nudge keeps it nonzero.
    if (ptsRate == -1.0) {
      ptsRate = -1.000001; // cheating a bit because we are dividing by 1 + pointsRate below
    }
    // Points are taken as a share of the principal, not of the total. A total of 102000 at 2
    // points gives 102000 / 1.02 = 100000, so 2000 counts as points and 100000 is returned.
    long ptsAmt = totalAmt - Math.round(totalAmt / (1.0 + ptsRate));
    return (totalAmt - ptsAmt);
  }

  public void setInitialPrincipal(long principalAmt) {
    setParameter("init_principal", principalAmt);
  }

  public void setInterestRate(double rate)
  {
    setParameter("int_rate", StringUtils.formatRate(rate, '.'));
  }

  public double getInterestRate()
  {
    try {
      // The rate is stored with '.' as the decimal separator. An unparsable value is logged and
      // read as 0.0, which also stops the recalculating getters below.
      return StringUtils.parseDoubleWithException(getParameter("int_rate", "0"), '.');
    } catch (Exception e) {
      System.err.println("Invalid interest rate: "+getParameter("int_rate", ""));
      return 0.0;
    }
  }

  public void setPaymentsPerYear(int inNumPayments)
  {
    setParameter("pmts_per_year", inNumPayments);
  }

  public int getPaymentsPerYear()
  {
    return getIntParameter("pmts_per_year", 12);
  }

  public void setNumPayments(int inNumPayments)
  {
    setParameter("num_payments", inNumPayments);
  }

  /**
   * With neither key set this gives 15 * 12 = 180 payments, whatever getPaymentsPerYear says.
   */
  public int getNumPayments()
  {
    // we used to store this as number of years, not number of payments, so
    // multiply that value by 12 if it exists
    return getIntParameter("num_payments", getIntParameter("num_years", 15)*12);
  }

  public boolean getReminder()
  {
    return getBooleanParameter( "reminder", false);
  }

  public void setReminder( boolean reminder)
  {
    setParameter( "reminder", reminder);
  }

  /**
   * returns whether or not the transfer into this loan fo the original loan
   * has been checked (by the user or by the system)
   * @return true if this transaction has been checked
   */
  public boolean checkedInitialTransfer() {
    return getBooleanParameter("initial_trn", false);
  }

  /**
   * sets that loan has checked the transaction that represents the initial
   * transfer into this loan account.
   */
  public void setCheckedInitialTransfer() {
    setParameter("initial_trn", true);
  }

  /**
   * retrieves the transaction in this account that is tagged as the initial
   * transfer of the loaned money.
   * @return the initial transaction if one has been created, null, if none exists
   */
  public AbstractTxn getInitialTransfer() {
    // Scans every transaction in the file and returns the first one in this account that carries
    // the tag. Only the tag's presence is checked, not its value.
    TransactionSet txnSet = getRootAccount().getTransactionSet();
    for(Enumeration e=txnSet.getAllTransactions(); e.hasMoreElements();) {
      AbstractTxn txn = (AbstractTxn) e.nextElement();
      if(txn.getAccount()==this && txn.getTag("loan.is_initial_xfr", null)!=null) {
        return txn;
      }
    }
    return null;
  }

  /**
   * Sets the transaction that is used to transfer the original loan money into
   * the checking account. This method may  modify the transaction as necessary
   * to ensure it is properly connected to the loan account.
   *
   * @param txn the transaction to set as the initial loan
   */
  public void setInitialTransfer(final AbstractTxn txn) {
    // The existing-transfer check runs before the null check, so passing null while a transfer
    // exists throws instead of clearing it. Passing null when none is set does nothing.
    final AbstractTxn existingTxn = getInitialTransfer();
    if (existingTxn!=null && existingTxn!=txn) {
      throw new RuntimeException("An initial transfer already exists for this account.");
    }
    if (txn==null) {
      return;
    }
    if (txn.getAccount()!=this) {
      throw new RuntimeException("Account for initial transfer transaction is not connected to this account");
    }
    // The tag is set before storing, so the added or re-notified transaction carries it.
    txn.setTag("loan.is_initial_xfr", "y");
    // A negative id marks a transaction not yet in the set, so its parent is added; otherwise the
    // set is told the transaction changed.
    if (txn.getTxnId()<0) {
      getRootAccount().getTransactionSet().addNewTxn( txn.getParentTxn());
    } else {
      getRootAccount().getTransactionSet().txnModified(txn);
    }
  }

  public boolean getEscrow()
  {
    return getBooleanParameter( "escrow_check", false);
  }

  public void setEscrow( boolean bool)
  {
    setParameter( "escrow_check", bool);
    escrowCheck = bool;
  }

  public double getLoanPmtRate()
  {
    if ( getMonthlyPayment() != 0)
      return (double) getNxtPrincipal() / getMonthlyPayment();
    return 0.0;
  }

  public double getIntPmtRate()
  {
    if ( getMonthlyPayment() != 0)
      return (double) getNxtInterest() / getMonthlyPayment();
    return 0.0;
  }

  public double getEscrowPmtRate()
  {
    if ( getMonthlyPayment() != 0)
      return ( (double) getEscrowPayment() / getMonthlyPayment());
    return 0.0;
  }

  /**
   * Override escrow calculation with a fixed value.
   */
  public void setEscrowPayment( long amt)
  {
    escrowCheck = true;
    setParameter( "escrow_payment", getCurrencyType().format( amt, '.'));
  }

  public long getEscrowPayment()
  {
    return getCurrencyType().parse( getParameter( "escrow_payment", "0"), '.');
  }

  public void setCalcPmt( boolean bool)
  {
    setParameter( "calc_pmt", bool);
  }

  public boolean getCalcPmt()
  {
    return getBooleanParameter( "calc_pmt", true);
  }

  public void setMonthlyPayment( long amt)
  {
    setParameter( "monthly_pmt", getCurrencyType().format( amt, '.'));
  }

  public long getMonthlyPayment()
  {
    // With calc_pmt on, every call reruns the whole schedule and refreshes the cached fields as a
    // side effect.
    long mthPmt = getCurrencyType().parse( getParameter( "monthly_pmt", "0"), '.');
    if (!getCalcPmt())
      return mthPmt;
    else {
      paymentCalculator();
      return monthlyPayment;
    }
  }

  public int getNumPmtsRemaining()
  {
    // These getters recalculate only when the interest rate is above zero. Otherwise they return
    // whatever the last run left, or 0 if none has run.
    if ( accountInfoComplete())
      paymentCalculator();
    return numPaymentsRemaining;
  }

  public long getInterestRemaining()
  {
    if ( accountInfoComplete())
      paymentCalculator();
    return interestRemaining;
  }

  public long getNxtPrincipal()
  {
    if ( accountInfoComplete())
      paymentCalculator();
    return nxtPrincipal;
  }

  public long getNxtInterest()
  {
    if ( accountInfoComplete())
      paymentCalculator();
    return nxtInterest;
  }

  public Account getInterestAccount() {
    String setting = getParameter("interest_account");
    if (setting==null) {
      return null;
    }
    // A missing or unparsable setting reads as no account.
    try {
      return getRootAccount().getAccountById(Integer.parseInt(setting));
    } catch (Exception e) {
      return null;
    }
  }

  public void setInterestAccount(Account acct) {
    if (acct!=null) {
      setParameter("interest_account", String.valueOf(acct.getAccountNum()));
    } else {
      // Clearing stores "-1" rather than removing the key, so the getter still goes through the
      // lookup.
      setParameter("interest_account", "-1");
    }
  }

  public Account getEscrowAccount() {
    String setting = getParameter("escrow_account");
    if (setting==null) {
      return null;
    }
    try {
      return getRootAccount().getAccountById(Integer.parseInt(setting));
    } catch (Exception e) {
      return null;
    }
  }

  public void setEscrowAccount(Account acct) {
    if (acct!=null) {
      setParameter("escrow_account", String.valueOf(acct.getAccountNum()));
    } else {
      setParameter("escrow_account", "-1");
    }
  }

  /**
   * See if account info has been entered so we should bother to calculate
   * payments
   */
  private boolean accountInfoComplete()
  {
    double intRate = getInterestRate();
    if (intRate>0.0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Rebuilds the amortization schedule from the current balance and caches its results in the
   * instance fields.
   */
  private void paymentCalculator()
  {
    class Payment
    {
      int pmtNum = 0;
      long date = 0;
      long principalPaid = 0;
      long extraPrincipalPaid = 0;
      long interestPaid = 0;
      long balance = 0;
    }

    // One slot per scheduled payment, so a negative count throws NegativeArraySizeException.
    Payment[] newPayments = new Payment[getNumPayments()];
    long monthPay;
    long cumulativeInterest;
    long balance;
    int i = 0;

    double apr = getInterestRate();
    double points = getPoints();
    int paymentsPerYear = getPaymentsPerYear();
    int numPayments = getNumPayments();

    double adjustedRate = (apr/100);
    double adjustedPoints = points / 100.0;
    // For example, 6% APR with 12 payments a year gives 0.06 / 12 = 0.005 per period.
    double monthlyRate = (adjustedRate/paymentsPerYear);

    long amountBorrowed = 0;
    AbstractTxn initialXfr = getInitialTransfer();
    if (initialXfr==null) {
      // set the amount borrowed to the negative of the start balance
      amountBorrowed = -getStartBalance();
    } else {
      amountBorrowed = -initialXfr.getValue();
    }
    // determine the points paid on the start balance, not the current balance
    long totalAmountBorrowed = amountBorrowed + Math.round(-1*getStartBalance()*adjustedPoints);

    long monthlyPandI = 0;
    if (apr==0) {
      // handle 0-interest loans as a special case
      monthlyPandI = (long)(Math.ceil(totalAmountBorrowed/numPayments));
    } else {
      double monthPandI = 0.0;
      // This is the annuity payment, rounded up. For 10000000 at 0.005 over 360 periods it comes
      // to about 59955.05, so 59956.
      monthPandI = Math.ceil( totalAmountBorrowed * ((monthlyRate * Math.pow( (1.0 + monthlyRate),numPayments)) / ((Math.pow( (1.0 + monthlyRate),numPayments)) - 1.0)));
      monthlyPandI = (long)monthPandI;
    }
    if (this.getCalcPmt() == true) {
      monthlyPayment = monthlyPandI + getEscrowPayment();
      monthPay = monthlyPandI;
    }
    else {
      // With calc_pmt off, getMonthlyPayment returns the stored value without calling back here.
      // The field then holds only principal and interest, while the branch above includes escrow
      // in it.
      monthlyPayment = getMonthlyPayment() - getEscrowPayment();
      monthPay = this.monthlyPayment;
    }

    // Loan balances are negative in the account, so this is the positive amount still owed.
    balance = -1 * getBalance();
    cumulativeInterest = 0;

    // Stops after the scheduled count or once the balance is paid off. The last row takes the
    // whole remaining balance as principal.
    while (i < numPayments  &&  balance>0) {
      newPayments[i] = new Payment();
      newPayments[i].pmtNum = i + 1;
      newPayments[i].interestPaid = (long) Math.round(balance * monthlyRate);
      if (monthPay - newPayments[i].interestPaid < balance) {
        newPayments[i].principalPaid = monthPay - newPayments[i].interestPaid;        // monthly payment != monthly principle and interest if escrow >= 0
      }
      else {
        newPayments[i].principalPaid = balance;
      }
      // If the loop never runs because nothing is owed, the next-payment fields keep their
      // previous values.
      if (i == 0) {
        nxtPrincipal = newPayments[i].principalPaid;
        nxtInterest = newPayments[i].interestPaid;
      }
      cumulativeInterest += newPayments[i].interestPaid;
      balance= balance - newPayments[i].principalPaid;
      newPayments[i].balance = balance;
      i++;
    }
    interestRemaining = cumulativeInterest;
    // This counts only the payments still needed from the current balance, not the original term.
    numPaymentsRemaining = i;
  }

}
