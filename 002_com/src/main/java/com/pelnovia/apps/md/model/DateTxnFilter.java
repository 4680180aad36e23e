package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.DateRange;

/** Filters a transaction collection to a date range. */

public final class DateTxnFilter implements TxnFilter {

  private DateRange dateRange = null;

  /** create a filter for the given date range, which must not be null. */

  public DateTxnFilter (DateRange dateRange) {
    // Rejected here so containsTxn can use the range without a null check.
    if (dateRange == null)
      throw new NullPointerException();
    this.dateRange = dateRange;
  }

  /** test whether a transaction is contained within the filter. True if
      in. */

  public final boolean containsTxn (AbstractTxn txn) {
    // Membership is tested on the transaction's integer date.
    return dateRange.containsInt( txn.getDateInt() );
  }

}
