/*
 * Accumulates budgeted and actual income and expense totals for each interval, plus a list of
 * detail lines. Budget.calculate sizes it by its number of date ranges and adds amounts through
 * the addTo methods. It then resets, fills and sorts the item list.
 */
package com.pelnovia.apps.md.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Object that contains the results for a budget calculation
 */
public class BudgetCalculationResults {
	/**
	 * Each array holds one running total per interval index; an index outside 0 to intervalCount-1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private final long[] _budgetedExpenses;
	private final long[] _budgetedIncome;
	private final long[] _actualExpenses;
	private final long[] _actualIncome;

	private final List<BudgetItemDetail> _items = new ArrayList<BudgetItemDetail>();

	public BudgetCalculationResults(int intervalCount) {
		_budgetedExpenses = new long[intervalCount];
		_budgetedIncome = new long[intervalCount];
		_actualExpenses = new long[intervalCount];
		_actualIncome = new long[intervalCount];
	}

	public void addToActualIncome(int interval, long actual) {
		_actualIncome[interval] += actual;
	}

	public long getActualIncome(int interval) {
		return _actualIncome[interval];
	}

	/**
	 * Returns the stored array itself, as the other List getters do, so writes by the caller
	 * change the totals.
	 */
	public long[] getActualIncomeList() {
		return _actualIncome;
	}

	public void addToBudgetedIncome(int interval, long budgeted) {
		_budgetedIncome[interval] += budgeted;
	}

	public long getBudgetedIncome(int interval) {
		return _budgetedIncome[interval];
	}

	public long[] getBudgetedIncomeList() {
		return _budgetedIncome;
	}

	public void addToActualExpense(int interval, long actual) {
		_actualExpenses[interval] += actual;
	}

	public long getActualExpenses(int interval) {
		return _actualExpenses[interval];
	}

	public long[] getActualExpensesList() {
		return _actualExpenses;
	}

	public void addToBudgetedExpense(int interval, long budgeted) {
		_budgetedExpenses[interval] += budgeted;
	}

	public long getBudgetedExpenses(int interval) {
		return _budgetedExpenses[interval];
	}

	public long[] getBudgetedExpensesList() {
		return _budgetedExpenses;
	}

	/**
	 * Takes the largest of the four totals; for example, actual income 500, budgeted income 400,
	 * actual expenses 650 and budgeted expenses 600 give 650.
	 */
	public long getMaxValue(int interval) {
		long maxInc = Math.max(_actualIncome[interval], _budgetedIncome[interval]);
		long maxExp = Math.max(_actualExpenses[interval], _budgetedExpenses[interval]);
		return Math.max(maxInc, maxExp);
	}

	public void resetItems() {
		_items.clear();
	}

	public void addItem(BudgetItemDetail item) {
		// An item already present, judged by its equals, is skipped, so adding the same line twice
		// keeps one copy.
		if (_items.contains(item))
			return;
		_items.add(item);
	}

	public void sortItems() {
		Collections.sort(_items);
	}

	public List<BudgetItemDetail> getItemList() {
		return _items;
	}
}
