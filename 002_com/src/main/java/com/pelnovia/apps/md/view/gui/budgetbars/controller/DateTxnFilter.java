package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.TxnFilter;

/**
 * Implementation of a DateRange Transaction Filter: accepts transactions whose date
 * falls within the given (non-null) date range.
 */
public final class DateTxnFilter implements TxnFilter {
  private DateRange dateRange = null;

  public DateTxnFilter(final DateRange dateRange) {
    // Failing here on null keeps containsTxn free of a null check on every transaction.
    if (dateRange == null)
      {throw new NullPointerException();}
    this.dateRange = dateRange;
  }

  @Override
  public final boolean containsTxn(final AbstractTxn txn) {
    // Membership is decided only on the transaction's integer date.
    return dateRange.containsInt(txn.getDateInt());
  }
}
