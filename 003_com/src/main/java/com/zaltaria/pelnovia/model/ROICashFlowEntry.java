package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

/**
 * A cash flow entry, used for internal rate of return calculations.
 */
public class ROICashFlowEntry implements Comparable<ROICashFlowEntry> {

    private final double _amount;
    private final int _date; // the date of this cash flow, represented as an int
    private double _annumsToStart; // the number of years between this date and the start of an R.O.I. calculation

    public ROICashFlowEntry(final SplitTxn splitTxn, final InvestTxnType txnType, final CurrencyType investCurr, final int startDateInt) {
        this(splitTxn.getDateInt(), getCashFlowAmount(splitTxn, txnType, investCurr), investCurr, startDateInt);
    }

    public ROICashFlowEntry(final int dateInt, final long value, final CurrencyType investCurr, final int startDateInt) {
        _date = dateInt;
        _amount = investCurr.getDoubleValue(value);
        setStartDate(startDateInt);
    }

    public final void setStartDate(final int startDateInt) {
        // Days are divided by 365, so 730 days gives 2.0. The value is made absolute so dates
        // before and after the start both count as positive years.
        _annumsToStart = Math.abs((DateUtil.calculateDaysBetween(_date, startDateInt) / 365.0));
    }

    public static long getCashFlowAmount(final SplitTxn splitTxn, final InvestTxnType txnType, final CurrencyType investCurr) {
        // Normal txn's just grab the cash flow value from the transaction itself.  However for special
        // investment transactions, it's necessary to look at the other splits that are part of the txn
        // to determine the cash flow amount.

        long fee = 0;
        // Any commission on the parent transaction is added to the flow for every transaction
        // type. It is adjusted for security splits as of the transaction date.
        SplitTxn commission = TxnUtil.getCommissionPart(splitTxn.getParentTxn());
        if (commission != null) {
            fee = investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -commission.getParentAmount());
        }
        switch (txnType) {
            case DIVIDEND:
            case DIVIDENDXFR:
            case MISCINC: {
                // income case: take the income split of the transaction and negate its amount
                SplitTxn incomePart = TxnUtil.getIncomePart(splitTxn.getParentTxn());
                // Without an income split the entry contributes nothing, not even the fee.
                if (incomePart == null) {
                    return 0;
                }
                return -incomePart.getParentAmount() + fee;
            }
            case MISCEXP: {
                // same logic as above, for income case, except using expense account
                SplitTxn expensePart = TxnUtil.getExpensePart(splitTxn.getParentTxn());
                if (expensePart == null) {
                    return 0;
                }
                return -expensePart.getParentAmount() + fee;
            }
            default: {
                // Other types use this split's own amount, negated and adjusted for splits as of
                // its date.
                return investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -splitTxn.getParentAmount()) + fee;
            }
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

    // NOTE: this compareTo orders by date only and is not consistent with equals()
    @Override
    public int compareTo(final ROICashFlowEntry other) {
        if (_date > other._date) {
            return 1;
        } else if (_date < other._date) {
            return -1;
        }
        return 0;
    }
}
