package com.pelnovia.apps.md.view.gui.budget;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.RowFilter;

import org.jdesktop.swingx.sort.RowFilters;

public class BudgetFilters {

  /**
   * Show only budget categories with a non-zero budgeted amount that are not
   * attached to inactive accounts or categories
   */
  public static final RowFilters.GeneralFilter BUDGETED_CATEGORIES = new BudgetedCategoriesFilter();
  /**
   * Show only active budget categories that have positive actual amounts
   */
  public static final RowFilters.GeneralFilter ACTIVE_CATEGORIES = new ActiveCategoriesFilter();
  /**
   * Show all budget categories not attached to inactive accounts or categories
   */
  public static final RowFilters.GeneralFilter ALL_CATEGORIES = new AllCategoriesFilter();

  /**
   * return true if budget category is budgeted and not attached to inactive account or category
   */
  private static class BudgetedCategoriesFilter extends RowFilters.GeneralFilter {

    /**
     * include reads the model directly, so no column list is passed up.
     */
    private BudgetedCategoriesFilter() {super(new int[0]);}

    @Override
    protected boolean include(RowFilter.Entry<? extends Object, ? extends Object> value, int index) {
      // Assumes the table's model is a BudgetTableModel and that the identifier is the model row
      // index. Any other model throws ClassCastException.
      final BudgetTableModel model = (BudgetTableModel)value.getModel();
      final Integer rowIndex = (Integer)value.getIdentifier();
      final Account acct = model.getAccount(rowIndex);
      // Rows with no account, or under an inactive account or parent, are always hidden.
      if(acct != null && !acct.getAccountOrParentIsInactive()) {
        // Columns 1, 2 and 3 are read as the previous, current and next period statuses.
        final BudgetStatus previous = (BudgetStatus)model.getValueAt(rowIndex, 1);
        final BudgetStatus current = (BudgetStatus)model.getValueAt(rowIndex, 2);
        final BudgetStatus next = (BudgetStatus)model.getValueAt(rowIndex, 3);
        // Any non-zero amount keeps the row, so a negative budget in one period is enough.
        return previous.getBudgetedAmount() != 0 ||
            current.getBudgetedAmount() != 0 ||
            next.getBudgetedAmount() != 0;
      }
      return false;
    }
  }

  /**
   * return true if not attached to inactive account or category and any of the budget category actual amounts is positive
   */
  private static class ActiveCategoriesFilter extends RowFilters.GeneralFilter {

    private ActiveCategoriesFilter() {super(new int[0]);}

    @Override
    protected boolean include(RowFilter.Entry<? extends Object, ? extends Object> value, int index) {
      final BudgetTableModel model = (BudgetTableModel)value.getModel();
      final Integer rowIndex = (Integer)value.getIdentifier();
      final Account acct = model.getAccount(rowIndex);
      if(acct != null && !acct.getAccountOrParentIsInactive()) {
        final BudgetStatus previous = (BudgetStatus)model.getValueAt(rowIndex, 1);
        final BudgetStatus current = (BudgetStatus)model.getValueAt(rowIndex, 2);
        final BudgetStatus next = (BudgetStatus)model.getValueAt(rowIndex, 3);
        // Only strictly positive actuals count. Zero or negative actuals in all three periods hide
        // the row.
        return previous.getActualAmount() > 0 ||
            current.getActualAmount() > 0 ||
            next.getActualAmount() > 0;
      }
      return false;
    }
  }

  /**
   * return true if the row has an account that is not attached to an inactive account or category
   */
  private static class AllCategoriesFilter extends RowFilters.GeneralFilter {

    private AllCategoriesFilter() {super(new int[0]);}

    @Override
    protected boolean include(RowFilter.Entry<? extends Object, ? extends Object> value, int index) {
      final BudgetTableModel model = (BudgetTableModel)value.getModel();
      final Integer rowIndex = (Integer)value.getIdentifier();
      final Account acct = model.getAccount(rowIndex);
      if(acct != null && !acct.getAccountOrParentIsInactive()) {
        return true;
      }
      return false;
    }
  }

  /**
   * Collects the income and expense accounts below the root account.
   */
  public static class IncomeOrExpenseAccountFilter {

    private final Account rootAccount;

    public IncomeOrExpenseAccountFilter(final Account rootAccount) {
      this.rootAccount = rootAccount;
    }

    /**
     * Returns a new list on each call, in iterator order, holding only income and expense
     * accounts. It is empty if there are none.
     */
    public List<Account> filter() {
      final List<Account> accounts = new ArrayList<>();
      final Iterator<Account> iter = AccountUtil.getAccountIterator(rootAccount);
      while(iter.hasNext()) {
        final Account subAccount = iter.next();
        if(subAccount.getAccountType() == Account.AccountType.INCOME ||
            subAccount.getAccountType() == Account.AccountType.EXPENSE) {
          accounts.add(subAccount);
        }
      }
      return accounts;
    }
  }
}
