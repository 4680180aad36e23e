package com.pelnovia.apps.md.view.gui.budget;

/**
 * Implemented by whatever must react to edits in the budget category table.
 */
public interface BudgetCategoryChangeListener {

  /**
   * Something has changed within the budget category table
   * @param budgetEventArgs arguments for the event
   */
  void budgetCategoryChanged(BudgetCategoryChangeEvent budgetEventArgs);
}
