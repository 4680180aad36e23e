package com.zaltaria.pelnovia.model;

/**
 * Listener for modifications to the budget list. An event will be generated
 * if a budget is appended, inserted, deleted, or changed.
 */
public interface BudgetListener
{
  /** Called when the budget list has been modified */
  public void budgetListModified(BudgetList budgetList);

  /** Called when a budget has been added/appended to the budget list */
  public void budgetAdded(Budget budget);

  /** Called when a budget has been removed from a budget list */
  public void budgetRemoved(Budget budget);
  
  /** Called when a budget has been modified but not added/removed from the list */
  public void budgetModified(Budget budget);
}
