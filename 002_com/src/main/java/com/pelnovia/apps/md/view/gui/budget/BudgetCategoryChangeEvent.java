package com.pelnovia.apps.md.view.gui.budget;

import com.zaltaria.pelnovia.model.TxnSet;

/**
 * Used to encapsulate info relative to a change that has occurred within the budget category table
 */
public final class BudgetCategoryChangeEvent {

  /**
   * Stored as given. The constructor does not check for null.
   */
  private final TxnSet transactions;

  public BudgetCategoryChangeEvent(final TxnSet transactions) {
    this.transactions = transactions;
  }

  public TxnSet getTransactions() {
    return transactions;
  }

}
