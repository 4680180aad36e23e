package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.pelnovia.apps.md.view.gui.budget.BudgetFilters;

import java.util.List;

/**
 * Encapsulates a budgeting strategy implementation.
 */
public abstract class BudgetStrategy {

    /**
     * Copies the previous period's budgeted amounts.
     */
    public static final BudgetStrategy COPY = new CopyBudgetStrategy();

    /**
     * Copies the previous period's budgeted amounts plus any rollover.
     */
    public static final BudgetStrategy COPY_ROLLOVER = new CopyRolloverBudgetStrategy();

    /**
     * Uses the previous period's actual amounts.
     */
    public static final BudgetStrategy USE_ACTUAL_AMOUNT = new UseActualAmountBudgetStrategy();

    /**
     * Copies the budget of the previous budget period to the budget period provided.
     */
    public static final class CopyBudgetStrategy extends BudgetStrategy {
        /**
         * {@inheritDoc}
         */
        @Override
        public void apply(final Budget budget, final BudgetPeriod budgetPeriod) {
            // obtain the previous budget period
            final BudgetPeriod previousBudgetPeriod = budgetPeriod.getPreviousBudgetPeriod();

            // obtain the budget item list
            final BudgetItemList items = budget.getItemList();
            // obtain the root account to work with
            final Account rootAccount = budget.getBook().getRootAccount();
            // retrieve all root income and expense accounts
            final List<Account> accounts = new BudgetFilters.IncomeOrExpenseAccountFilter(rootAccount).filter();
            // foreach account
            for (final Account account : accounts) {
                // obtain the budgeted amount for the previous budget period
                final long amount = items.getBudgetedAmount(account, previousBudgetPeriod);
                // set the budgeted amount for the current budget period
                items.setBudgetedAmount(account, amount, budgetPeriod);
            }
        }
    }

    /**
     * Copies the budget of the previous budget period as well as any rollover to the budget period provided.
     */
    public static final class CopyRolloverBudgetStrategy extends BudgetStrategy {
        /**
         * {@inheritDoc}
         */
        @Override
        public void apply(final Budget budget, final BudgetPeriod budgetPeriod) {
            // obtain the previous budget period
            final BudgetPeriod previousBudgetPeriod = budgetPeriod.getPreviousBudgetPeriod();

            // obtain the budget item list
            final BudgetItemList items = budget.getItemList();
            // obtain the root account to work with
            final Account rootAccount = budget.getBook().getRootAccount();
            // retrieve all root income and expense accounts
            final List<Account> accounts = new BudgetFilters.IncomeOrExpenseAccountFilter(rootAccount).filter();
            // foreach account
            for (final Account account : accounts) {
                // obtain the actual amount for the previous budget period
                final long actualAmount = items.getActualAmount(account, previousBudgetPeriod);
                // obtain the budgeted amount for the previous budget period
                final long budgetedAmount = items.getBudgetedAmount(account, previousBudgetPeriod);

                // calculate the rollover based on the previous budget period's budget item's budgeted amount
                // and the previous budget period's actual amount
                // ensure the calculation did not derive a negative value
                final long amount = Math.max(0l, budgetedAmount + (budgetedAmount - actualAmount));

                // set the calculated amount as the budget item's amount for the current budget period
                items.setBudgetedAmount(account, amount, budgetPeriod);
            }
        }
    }

    /**
     * Takes the actual amount of the previous budget period and applies it as a budget item's amount
     * for the budget period provided.
     */
    public static final class UseActualAmountBudgetStrategy extends BudgetStrategy {
        /**
         * {@inheritDoc}
         */
        @Override
        public void apply(final Budget budget, final BudgetPeriod budgetPeriod) {
            // obtain the previous budget period
            final BudgetPeriod previousBudgetPeriod = budgetPeriod.getPreviousBudgetPeriod();

            // obtain the budget item list
            final BudgetItemList items = budget.getItemList();
            // obtain the root account to work with
            final Account rootAccount = budget.getBook().getRootAccount();
            // retrieve all root income and expense accounts
            final List<Account> accounts = new BudgetFilters.IncomeOrExpenseAccountFilter(rootAccount).filter();
            // foreach account
            for (final Account account : accounts) {
                // obtain the actual amount for the previous budget period
                final long amount = items.getActualAmount(account, previousBudgetPeriod);
                // set the actual amount as the budgeted amount for the current budget period
                items.setBudgetedAmount(account, amount, budgetPeriod);
            }
        }
    }

    /**
     * Applies the strategy to the budget period provided.
     *
     * @param budget The budget that contains the budget items and budget period
     * @param budgetPeriod The budget period to apply the strategy to
     */
    public abstract void apply(Budget budget, BudgetPeriod budgetPeriod);
}
