/*
 * Carries the display data for one budget bar: its category account, position, budgeted and actual
 * amounts as ready-made strings with tooltip text, and a percentage. The account is fixed at
 * construction, while updateData replaces the five display values together and setIndex moves the
 * bar, so one instance can be refreshed in place.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.zaltaria.pelnovia.model.Account;

/**
 * Model information for 1 budget bar settings
 */
public class BudgetItemBarModel {
    private final Account _categoryAccount;
    private int _index;
    private String _budgetedAmount;
    private String _budgetedAmountTip;
    private String _actualAmount;
    private String _actualAmountTip;
    /**
     * Stored as given; this class does no range check or computation on it.
     */
    private double _percentage;

    public BudgetItemBarModel(final Account categoryAccount,
                              final int index,
                              final String budgetedAmount,
                              final String budgetedAmountTip,
                              final String actualAmount,
                              final String actualAmountTip,
                              final double percentage) {
        _categoryAccount = categoryAccount;
        _index = index;
        _budgetedAmount = budgetedAmount;
        _budgetedAmountTip = budgetedAmountTip;
        _actualAmount = actualAmount;
        _actualAmountTip = actualAmountTip;
        _percentage = percentage;
    }

    public Account getCategoryAccount() {
        return _categoryAccount;
    }

    public int getIndex() {
        return _index;
    }

    public String getBudgetedAmount() {
        return _budgetedAmount;
    }

    public String getBudgetedAmountTip() {
        return _budgetedAmountTip;
    }

    public String getActualAmount() {
        return _actualAmount;
    }

    public String getActualAmountToolTip() {
        return _actualAmountTip;
    }

    public double getPercentage() {
        return _percentage;
    }

    /**
     * A null account counts as not income, as does every account type other than INCOME.
     */
    public boolean isIncomeCategory() {
        if (_categoryAccount == null) {
            return false;
        }
        return _categoryAccount.getAccountType() == Account.AccountType.INCOME;
    }

    /**
     * Replaces all five display values at once; the account and index stay as they are.
     */
    public void updateData(final String budgetedAmount,
                           final String budgetedAmountTip,
                           final String actualAmount,
                           final String actualAmountTip,
                           final double percentage) {
        _budgetedAmount = budgetedAmount;
        _budgetedAmountTip = budgetedAmountTip;
        _actualAmount = actualAmount;
        _actualAmountTip = actualAmountTip;
        _percentage = percentage;
    }

    public void setIndex(final int index) {
        _index = index;
    }
}
