/*
 * Turns one investment split into a dated cash-flow amount, held as a double in the investment
 * currency, together with its distance in years from a chosen start date. Entries sort by date.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

public class ROICashFlowEntry implements Comparable<ROICashFlowEntry> {

  private final double _amount;
  private final int _date;
  /**
   * Not final, because setStartDate can move the start date after construction.
   */
  private double _annumsToStart;

  public ROICashFlowEntry(SplitTxn splitTxn, InvestTxnType txnType, CurrencyType investCurr, int startDateInt) {
    this(splitTxn.getDateInt(), getCashFlowAmount(splitTxn, txnType, investCurr), investCurr, startDateInt);
  }
  
  public ROICashFlowEntry(int dateInt, long value, CurrencyType investCurr, int startDateInt) {
    _date = dateInt;
    _amount = investCurr.getDoubleValue(value);
    setStartDate(startDateInt);
  }

  /**
   * Final because the constructor calls it. Taking min and max makes the distance unsigned, e.g. a
   * count of 730 days between the dates gives 2.0 whichever date comes first.
   */
  final public void setStartDate(int startDateInt) {
    // years between this entry's date and the start date
    _annumsToStart = Util.calculateDaysBetween(Math.min( startDateInt, _date), 
                                               Math.max( startDateInt, _date)) / 365.0;
  }

  /**
   * The fee is the negated commission amount adjusted for splits, and it is added in every case
   * except a missing income or expense part, where 0 is returned.
   */
  public static long getCashFlowAmount(SplitTxn splitTxn, InvestTxnType txnType, CurrencyType investCurr) {
    // deal with commissions
    long fee = 0;
    SplitTxn commission = TxnUtil.getCommissionPart(splitTxn.getParentTxn());
    if (commission!=null) {
	fee = investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -commission.getParentAmount());
    }

    switch(txnType) {
      case DIVIDEND:
      case DIVIDENDXFR:
      case MISCINC:
        SplitTxn incomePart = TxnUtil.getIncomePart(splitTxn.getParentTxn());
        if (incomePart==null) return 0L;
        // we need to do reverse because splitTxn is for the investment account
  	return -incomePart.getParentAmount() + fee;
      case MISCEXP:
        SplitTxn expensePart = TxnUtil.getExpensePart(splitTxn.getParentTxn());
        if (expensePart==null) return 0L;
        return -expensePart.getParentAmount() + fee;
      default:
        // we need to do reverse because splitTxn is for the investment account
        // and adjust for possible splits
        return investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -splitTxn.getParentAmount()) + fee;
    }
  }

  public double getValue() {
    return _amount;
  }

  public double annumsInPeriod() {
    return _annumsToStart;
  }

  public int getDateInt() {
    return _date;
  }

  /**
   * Orders by date alone, so two entries on the same date compare equal whatever their amounts.
   */
  public int compareTo(ROICashFlowEntry other) {
    if (_date > other._date) return 1;
    if (_date < other._date) return -1;
    return 0;
  }


}
