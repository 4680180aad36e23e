/*
 * Supplies a Swing table with one row per account and four columns: the account itself, then
 * budget statuses for the previous, current and next budget periods. Statuses are computed lazily
 * from the BudgetItemList on the first read of a cell and cached in three per-column lists.
 * reloadStatuses clears those caches whenever the period window moves or the period type changes.
 * Edits write the budgeted amount back into the item list for the column's period and replace the
 * cached status. Moving the window forward or back hands the reload to a CollapsibleRefresher
 * instead of reloading directly.
 */
package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.pelnovia.apps.md.budget.PeriodTypeListener;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetTableView;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Swing TableModel for the BudgetView.
 *
 */
public class BudgetTableModel
		extends AbstractTableModel
		implements PeriodTypeListener
{
	/** Column types */
	protected static Class<?>[]  cTypes = {
		String.class,
		BudgetStatus.class,
		BudgetStatus.class,
		BudgetStatus.class
	};

	/**
	 * Column positions match the order of cTypes; column 0 has no budget period, and columns 1 to
	 * 3 each pair with one period field and one status cache.
	 */
	public static final int CATEGORY_NAME_IDX       = 0;
	public static final int BUDGET_STATUS_PREVIOUS_IDX = 1;
	public static final int BUDGET_STATUS_CURRENT_IDX = 2;
	public static final int BUDGET_STATUS_NEXT_IDX  = 3;

	/**
	 * Sliding three-period window: neighbours are derived from the current period in the
	 * constructor, setPeriodType and setCurrentBudgetPeriod, while advancePeriod and recedePeriod
	 * shift the existing periods and derive only the new edge.
	 */
	private BudgetPeriod currentBudgetPeriod;
	private BudgetPeriod previousBudgetPeriod;
	private BudgetPeriod nextBudgetPeriod;

	private final CurrencyType baseCurrency;
	private final BudgetItemList budget;

	/** Model collections */
	private List<Account>	accounts;

	// we don't care about these listeners right now
	private Set<PeriodTypeListener>  periodTypeListeners;
	/**
	 * Per-row caches holding one entry per account, where null means not yet computed;
	 * reloadStatuses sizes each one to accounts.size().
	 */
	private List<BudgetStatus> priorStatuses;
	private List<BudgetStatus> presentStatuses;
	private List<BudgetStatus> nextStatuses;

	/**
	 * Used only so setValueAt can repaint the header after an edit; it stays null until
	 * setTableView is called.
	 */
	private JTable budgetTable;

	/**
	 * Set up model
	 *
	 * @param accountList list of accounts to show
	 * @param budget BudgetItemList
	 * @param today the current date
	 * @param baseCurr The base currency of the file.
	 */
	public BudgetTableModel(final List<Account> accountList, final BudgetItemList budget,
			final Date today, final CurrencyType baseCurr)
	{

		baseCurrency = baseCurr;
		this.budget = budget;

		accounts = accountList;
		PeriodType periodType = budget.getBudget().getPeriodType();
		// fall back to monthly periods when the budget has no period type
		if(periodType==null) {
			periodType = PeriodType.MONTH;
		}
		// The current period starts at the DateUtils first day of the period that contains today,
		// rather than at today itself.
		final Date startDate = DateUtils.getFirstDayInPeriod(today, periodType);
		currentBudgetPeriod = new BudgetPeriod(startDate, periodType);
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();

		periodTypeListeners = new HashSet<PeriodTypeListener>(4);
		// Must run after accounts is assigned, because the caches are sized from it.
		reloadStatuses();
	}

	/**
	 * Rebuilds all three caches as null-filled lists so getValueAt recomputes each status on
	 * demand, then fires a full data change so the table queries every cell again.
	 */
	public void reloadStatuses() {
		priorStatuses = new ArrayList<BudgetStatus>();
		presentStatuses = new ArrayList<BudgetStatus>();
		nextStatuses = new ArrayList<BudgetStatus>();
		for (int i=0; i<accounts.size(); i++) {
			priorStatuses.add(null);
			presentStatuses.add(null);
			nextStatuses.add(null);
		}
		this.fireTableDataChanged();
	}

	public CurrencyType getBaseCurrency() {
		return baseCurrency;
	}

	@Override
	public void setPeriodType(final PeriodType newPeriodType) {
		// Changes the current period in place, then derives fresh neighbours from it, so all three
		// columns follow the new type.
		currentBudgetPeriod.setPeriodType(newPeriodType);
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
		reloadStatuses();
	}

	/**
	 * The runnable only calls reloadStatuses; refresh() requests it through the refresher instead
	 * of calling it inline.
	 */
	private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
		@Override
		public void run() {
			reloadStatuses();
		}
	});
	public void refresh() {
		refresher.enqueueRefresh();
	}

	/**
	 * @return the period type we're using
	 */
	@Override
	public PeriodType getPeriodType() {
		return currentBudgetPeriod.getPeriodType();
	}

	/**
	 * @return the current date for the model
	 */
	public int getCurrentDate() {
		return currentBudgetPeriod.getStartDate();
	}

	/**
	 * @return the start date of the next period
	 */
	public int getNextPeriodDate() {
		return nextBudgetPeriod.getStartDate();
	}

	public BudgetPeriod getPreviousBudgetPeriod() {
		return previousBudgetPeriod;
	}

	public void setCurrentBudgetPeriod(final BudgetPeriod bp) {
		currentBudgetPeriod = bp;
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
		reloadStatuses();
	}

	public BudgetPeriod getCurrentBudgetPeriod() {
		return currentBudgetPeriod;
	}

	public BudgetPeriod getNextBudgetPeriod() {
		return nextBudgetPeriod;
	}

	/**
	 * @param columnIdx
	 * @return the BudgetPeriod associated with this column
	 */
	public BudgetPeriod getBudgetPeriodForColumn(final int columnIdx) {
		// Column 0 has no period, so it, and any other index, ends in IllegalArgumentException.
		if (columnIdx == BUDGET_STATUS_CURRENT_IDX) return getCurrentBudgetPeriod();
		if (columnIdx == BUDGET_STATUS_NEXT_IDX) return getNextBudgetPeriod();
		if (columnIdx == BUDGET_STATUS_PREVIOUS_IDX) return getPreviousBudgetPeriod();
		throw new IllegalArgumentException("Column not valid: " + columnIdx);
	}

	/** recede the current period.
	 */
	public void recedePeriod() {
		// Order matters: next must take the old current before current is overwritten. A window of
		// (Jan, Feb, Mar) becomes (Dec, Jan, Feb), and only Dec is newly computed.
		nextBudgetPeriod = currentBudgetPeriod;
		currentBudgetPeriod = previousBudgetPeriod;
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
		refresh();
	}

	/** advance the current period.
	 *
	 */
	public void advancePeriod() {
		// Mirror of recedePeriod: (Jan, Feb, Mar) becomes (Feb, Mar, Apr), and only Apr is
		// computed.
		previousBudgetPeriod = currentBudgetPeriod;
		currentBudgetPeriod = nextBudgetPeriod;
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
		refresh();
	}

	/**
	 * @param row
	 * @return the account at rownumber: row
	 */
	public Account getAccount(final int row) {
		return accounts.get(row);
	}

	public Budget getBudget() {
		return budget.getBudget();
	}

	/** @return the budget items */
	public BudgetItemList getBudgetItems() {
		return budget;
	}

	/** @return the root account for this budget */
	public Account getRootAccount() {
		// The root is reached through the first item's transfer account; it returns null when the
		// item list is null or empty.
		if (budget!=null && budget.getItemCount() > 0) {
			return budget.getItem(0).getTransferAccount().getRootAccount();
		}
		return null;
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		// Every status column is editable; only the category column is read-only.
		return columnIndex == BUDGET_STATUS_CURRENT_IDX || columnIndex == BUDGET_STATUS_NEXT_IDX ||
			columnIndex == BUDGET_STATUS_PREVIOUS_IDX;
	}

	@Override
	public int getColumnCount() {
		return cTypes.length;
	}

	@Override
	public Class<?> getColumnClass(final int column) {
		return cTypes[column];
	}

	@Override
	public int getRowCount() { return accounts.size(); }


	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		// The column index selects both the period to write and the cache to update; for any other
		// column, both stay null.
		BudgetPeriod budgetPeriod = null;
		List<BudgetStatus> statuses = null;
		if (columnIndex == BUDGET_STATUS_CURRENT_IDX) {
			budgetPeriod = currentBudgetPeriod;
			statuses = presentStatuses;
		} else if (columnIndex == BUDGET_STATUS_NEXT_IDX) {
			budgetPeriod = nextBudgetPeriod;
			statuses = nextStatuses;
		} else if (columnIndex == BUDGET_STATUS_PREVIOUS_IDX) {
			budgetPeriod = previousBudgetPeriod;
			statuses = priorStatuses;
		}
		final Account account = accounts.get(rowIndex);
		// The value must be a BudgetStatus. Its budgeted amount is stored in the item list for the
		// account and period, and the same object replaces the cached status.
		final BudgetStatus status = (BudgetStatus)aValue;
		budget.setBudgetedAmount(account, status.getBudgetedAmount(), budgetPeriod);
		if (statuses != null) {
			statuses.set(rowIndex, status);
		}
		fireTableCellUpdated(rowIndex, columnIndex);
		if (budgetTable != null) {
			// The header is repainted as well as the edited cell.
			budgetTable.getTableHeader().repaint();
		}
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final Account account = accounts.get(rowIndex);
		List<BudgetStatus> statusRows = null;
		BudgetPeriod bp = null;
		switch (columnIndex) {
			case CATEGORY_NAME_IDX:
				return account;
			case BUDGET_STATUS_PREVIOUS_IDX:
				bp = previousBudgetPeriod;
				statusRows = priorStatuses;
				break;
			case BUDGET_STATUS_CURRENT_IDX:
				bp = currentBudgetPeriod;
				statusRows = presentStatuses;
				break;
			case BUDGET_STATUS_NEXT_IDX:
				bp = nextBudgetPeriod;
				statusRows = nextStatuses;
				break;
			default:
				throw new IllegalArgumentException("Wrong column number: " + columnIndex);
		}
		// A status is computed once per cell, then served from the cache until the next reload.
		BudgetStatus status = statusRows.get(rowIndex);
		// compute and cache the status on first access
		if (status == null) {
			status = getBudgetStatusForAccount(account, bp);
			statusRows.set(rowIndex, status);
		}
		return status;
	}

	/**
	 * Pairs the budgeted and actual amounts for the account over the given period into a new
	 * status.
	 */
	private BudgetStatus getBudgetStatusForAccount(final Account account, final BudgetPeriod bp) {
		final long budgetAmt = budget.getBudgetedAmount(account, bp);
		final long actualAmt = budget.getActualAmount(account, bp);
		return new BudgetStatus(account, actualAmt, budgetAmt);
	}

	/**
	 * Keeps the view as the table whose header setValueAt repaints.
	 */
	public void setTableView(final BudgetTableView budgetView) {
		budgetTable = budgetView;
	}

}
