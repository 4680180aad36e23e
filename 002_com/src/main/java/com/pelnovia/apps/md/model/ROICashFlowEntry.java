/*
 * Turns a single investment cash flow into a double amount in the investment currency, with its
 * date and its distance in years from a chosen start date, for use in a return calculation.
 * getCashFlowAmount chooses which part of the split's parent transaction supplies the amount
 * according to the transaction type, and entries sort by date alone.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

/** Wrapper class for cash flow entries needed for the ROI calculation */
public class ROICashFlowEntry implements Comparable<ROICashFlowEntry>{
	private final double 	_amount;
	private final int		_date;
	/**
	 * Not final, because setStartDate can recompute it against a new start date after
	 * construction.
	 */
	private double			_annumsToStart;
	
	public ROICashFlowEntry(final SplitTxn splitTxn,
                            final InvestTxnType txnType,
                            final CurrencyType investCurr,
                            final int startDateInt) {
		this(splitTxn.getDateInt(), getCashFlowAmount(splitTxn, txnType, investCurr), investCurr, startDateInt);
	}
	
	public ROICashFlowEntry(final int dateInt,
                            final long value,
                            final CurrencyType investCurr,
                            final int startDateInt) {
		_date = dateInt;
		_amount = investCurr.getDoubleValue(value);
		setStartDate(startDateInt);
	}
	
	public final void setStartDate(final int startDateInt) {
		// The distance is taken without regard to order, so a start date after the entry's date
		// gives the same positive number; for example, 730 days between the two dates gives 2.0.
		_annumsToStart = Util.calculateDaysBetween(Math.min(startDateInt, _date), Math.max(startDateInt, _date))/365.0;
	}
	
	public static long getCashFlowAmount(final SplitTxn splitTxn,
                                         final InvestTxnType txnType,
                                         final CurrencyType investCurr) {
        long fee = 0;
        // Any commission part of the parent transaction becomes a fee that is added to every kind
        // of cash flow, negated and passed through adjustValueForSplitsInt with the split's date.
        final SplitTxn commission = TxnUtil.getCommissionPart(splitTxn.getParentTxn());
        if(commission != null) {
        	fee = investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -commission.getParentAmount());
        }
        
        switch(txnType) {
        case DIVIDEND:
        case DIVIDENDXFR:
        case MISCINC:
            // Income types take their amount from the parent's income part; with no income part
            // the whole flow is 0, so the fee is dropped as well.
            final SplitTxn incomePart = TxnUtil.getIncomePart(splitTxn.getParentTxn());
            if(incomePart == null) { return 0; }
            return -incomePart.getParentAmount() + fee;
            
        case MISCEXP:
            // The expense branch works the same way; neither branch passes the part's amount
            // through adjustValueForSplitsInt, unlike the default path.
            final SplitTxn expensePart = TxnUtil.getExpensePart(splitTxn.getParentTxn());
            if(expensePart == null) { return 0; }
            return -expensePart.getParentAmount() + fee;
        }
        // Every other type uses the split's own parent amount, negated and adjusted for the
        // split's date.
        return investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -splitTxn.getParentAmount()) + fee;
        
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

	@Override
	public int compareTo(final ROICashFlowEntry other) {
		// Only the dates are compared, so two entries on the same day compare as equal whatever
		// their amounts.
		if(_date > other._date) return  1;
		if(_date < other._date) return -1;
		return 0;
	}
}
