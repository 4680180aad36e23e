package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.TxnFilter;

/**
 * The Filter interface used for filtering which txns to use.
 *
 */
public interface ITransactionFilter
    extends
      TxnFilter {

  /**
   * Tells callers whether this filter must match, as fixed when the filter was built.
   */
  boolean isRequired();
}
