package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetPeriodSummaryView;

/**
 * Populates the {@link com.pelnovia.apps.md.view.gui.budget.view.BudgetPeriodSummaryView}
 * with data.
 */
public class BudgetPeriodSummaryModel {
    /** The currency we're working with */
    private final CurrencyType currencyType;
    /** The budget period that contains the timeframe */
    private BudgetPeriod budgetPeriod;

    /** The list of budgeted items */
    private final BudgetItemList budgetItems;

    private BudgetPeriodSummaryView view;
    /** Purely to ease the tally */
    private long actualAmount = -1;
    /** Purely to ease the tally */
    private long budgetedAmount = -1;

    /**
     * Constructor
     *
     * @param budgetItemList The list of budgeted items
     * @param currencyType The currency we're working with
     * @param budgetPeriod The budget period that contains the timeframe
     */
    public BudgetPeriodSummaryModel(final BudgetItemList budgetItemList,
                                    final CurrencyType currencyType, final BudgetPeriod budgetPeriod) {
        this.budgetItems = budgetItemList;
        this.currencyType = currencyType;
        this.budgetPeriod = budgetPeriod;
    }

    /**
     * Reloads the budgeted items and notifies the view to refresh the display.
     */
    public void refresh() {
        actualAmount = -1;
        budgetedAmount = -1;
        // The item list is reloaded before the view redraws, so the view reads fresh amounts.
        budgetItems.reload();
        // This throws NullPointerException unless register has been called first.
        view.refresh();
    }

    /**
     * Connects the view to the model.
     *
     * @param view The view
     */
    public void register(final BudgetPeriodSummaryView view) {
        this.view = view;
    }

    /**
     * @return The period type of the currently selected budget period
     */
    public PeriodType getPeriodType() {
        return budgetPeriod.getPeriodType();
    }

    /**
     * Sets the budget period to work with and refreshes the display.
     *
     * @param budgetPeriod The budget period to work with
     */
    public void setBudgetPeriod( final BudgetPeriod budgetPeriod ) {
        // Changing the period always triggers a reload and redraw, so register must come first.
        this.budgetPeriod = budgetPeriod;
        refresh();
    }

    /**
     * @return The currency we're working with
     */
    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    /**
     * Returns the actual amount for the income/expense account type provided.
     *
     * @param accountType The income/expense account type we want the actual amount for
     *
     * @return The actual amount for the income/expense account type provided
     */
    public long getActualAmount(final Account.AccountType accountType) {
        // The value is computed fresh on every call rather than read from the cached field, so
        // repeated calls reflect current data.
        actualAmount = budgetItems.getActualAmountForAllCategoriesInPeriod(budgetPeriod, currencyType, accountType);
        return actualAmount;
    }

    /**
     * Returns the budgeted amount for the income/expense account type provided.
     *
     * @param accountType The income/expense account type we want the budgeted amount for
     *
     * @return The budgeted amount for the income/expense account type provided
     */
    public long getBudgetedAmount(final Account.AccountType accountType) {
        // Unlike the actual amount, the budgeted amount is queried without a currency.
        budgetedAmount = budgetItems.getBudgetedAmountForAllCategoriesInPeriod(budgetPeriod, accountType);
        return budgetedAmount;
    }

    /**
     * @return The budget period we're working with
     */
    public BudgetPeriod getBudgetPeriod() {
        return budgetPeriod;
    }
}
