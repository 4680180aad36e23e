/*
 * Reuses the expenses graph for income categories by overriding its hooks: only INCOME accounts
 * are chosen, income-specific name, label and title keys are supplied, and shouldNegate returns
 * true.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;

import java.awt.event.ActionListener;

public class IncomeGraph extends ExpensesGraph implements ActionListener {

	private static final Account.AccountType INCOME_ACCOUNT_TYPES[] = new Account.AccountType[] { Account.AccountType.INCOME };

	// adapts the expenses graph to income categories
	public String getName() {
		return strings.graph_top_incomes;
	}

	protected Account.AccountType[] getCategoryAccountTypes() {
		return INCOME_ACCOUNT_TYPES;
	}

	protected String getTopCategoriesLabelKey() {
		return "graph_top_incomes...";
	}

	protected String getSelectCategoriesLabelKey() {
		return "graph_sel_incomes";
	}

	protected String getGraphTitleKey() {
		return "graph_income";
	}

	protected boolean shouldNegate() {
		return true;
	}
}
