package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.DateRange;

/**
 * Implementation of an ITransactionFilter for Date Ranges.
 *
 */
public class DateRangeTxnFilter
    extends
      TransactionFilterBase
    implements
      ITransactionFilter {

  private final DateTxnFilter _filter;

  // Builds the underlying date filter from the given integer date bounds
  public DateRangeTxnFilter(final int minimum, final int maximum, final boolean required) {
    super(required);
    // The bounds are integer dates handed to DateRange; the required flag is kept by the base
    // class for callers to query.
    _filter = new DateTxnFilter(new DateRange(minimum, maximum));
  }

  /**
   * Checks whether the given transaction is in this filter.
   *
   * @param txn  return true if the transaction is in the filter
   */
  @Override
  public boolean containsTxn(final AbstractTxn txn) {
      // A null transaction is never in the range instead of being passed to the inner filter.
      if (txn != null)
         {return _filter.containsTxn(txn);}
      return false;
    }
};
