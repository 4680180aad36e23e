/*
 * Holds the required flag that a subclass such as DateRangeTxnFilter passes to its constructor and
 * that isRequired reports unchanged.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.controller;

/**
 * Base Class for all TransactionFilters.
 */
abstract class TransactionFilterBase
    implements
      ITransactionFilter {
  private final boolean _required;

  TransactionFilterBase(final boolean required) {
    _required = required;
  }

  @Override
  public boolean isRequired() {
    return _required;
  }
}
