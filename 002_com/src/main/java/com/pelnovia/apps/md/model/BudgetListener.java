package com.pelnovia.apps.md.model;

/**
 * A listener for changes to the budget list.
 */
public interface BudgetListener {
	/**
	 * Invoked when the list changes.
	 */
	void budgetListModified(BudgetList list);
	
	/**
	 * Invoked when a budget added.
	 */
	void budgetAdded(Budget budget);
	/**
	 * Invoked when a budget deleted.
	 */
	void budgetRemoved(Budget budget);
	
	/**
	 * Invoked when a budget modified.
	 */
	void budgetModified(Budget budget);
}
