/*
 * Reuses the ExpensesGraph behaviour for income by overriding its hooks: it limits categories to
 * the income type, supplies income label and title keys, and negates values.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;

import java.awt.event.ActionListener;

public class IncomeGraph extends ExpensesGraph implements ActionListener {
  /**
   * A single shared array is returned from getCategoryAccountTypes.
   */
  private static final Account.AccountType[] INCOME_ACCOUNT_TYPES = {Account.AccountType.INCOME};

  public String getName() {
    return mdGUI.getStr("graph_top_incomes");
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

  // Need to negate the values so we end up with positive ones
  protected boolean shouldNegate() {
    return true;
  }


}
