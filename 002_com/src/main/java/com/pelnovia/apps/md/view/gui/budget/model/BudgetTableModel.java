/*
 * Swing table model showing, for each account row, the account plus a budget status for three
 * adjacent budget periods: previous, current and next. The three periods form a sliding window
 * that the constructor, setPeriodType, setCurrentBudgetPeriod, advancePeriod and recedePeriod
 * rebuild around the current period. Statuses live in three per-row lists that reloadStatuses
 * resets to nulls. getValueAt fills each cell lazily from the budget item list and caches it,
 * while setValueAt writes the budgeted amount back and stores the edited status. Each period
 * change is followed by a reload, directly or through refresh, so cached statuses are not served
 * for an earlier period.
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
 * A TableModel for a {@link BudgetItemList} object.
 * <p>
 * This TableModel models a table with a fixed number of columns: 4.
 *
 * @see com.zaltaria.pelnovia.model.BudgetItemList
 * @see com.zaltaria.pelnovia.model.BudgetItem
 */
public class BudgetTableModel extends AbstractTableModel implements PeriodTypeListener {

    /**
     * Column classes by index; getColumnCount uses this array's length, so the four index
     * constants below must stay in step with it.
     */
    protected static Class[] cTypes = {String.class, BudgetStatus.class, BudgetStatus.class, BudgetStatus.class};
    public static final int    CATEGORY_NAME_IDX = 0;
    public static final int  BUDGET_STATUS_PREVIOUS_IDX = 1;
    public static final int  BUDGET_STATUS_CURRENT_IDX = 2;
    public static final int BUDGET_STATUS_NEXT_IDX    = 3;

    private BudgetPeriod currentBudgetPeriod;
    private BudgetPeriod previousBudgetPeriod;
    private BudgetPeriod nextBudgetPeriod;

    private final CurrencyType baseCurrency;

    private final BudgetItemList budget;
    private List<Account> accounts;

    private Set<PeriodTypeListener> periodTypeListeners;

    /**
     * Per-row caches parallel to accounts, one per period column; a null entry means the status is
     * not computed yet, and getValueAt fills it on first read.
     */
    private List<BudgetStatus> priorStatuses;
    private List<BudgetStatus> presentStatuses;
    private List<BudgetStatus> nextStatuses;

    private JTable budgetTable;

    /**
     * The given date is moved to the first day of its period before the window is built, so any
     * date inside a period yields the same three periods; the caches are then reset so the first
     * reads compute fresh values.
     */
    public BudgetTableModel(List<Account> accounts, BudgetItemList budget, Date date, CurrencyType baseCurrency) {
        this.baseCurrency = baseCurrency;
        this.budget = budget;

        this.accounts = accounts;

        PeriodType periodType = budget.getBudget().getPeriodType();
        // This is for compatibility, in case the Budget object PeriodType was never set.  Default to monthly.
        if (periodType == null) {
            periodType = PeriodType.MONTH;
        }

        Date startDate = DateUtils.getFirstDayInPeriod(date, periodType);
        currentBudgetPeriod  = new BudgetPeriod(startDate, periodType);
        previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
        nextBudgetPeriod     = currentBudgetPeriod.getNextBudgetPeriod();

        periodTypeListeners = new HashSet<PeriodTypeListener>(4);

        reloadStatuses();
    }

    /**
     * Discards every cached status by rebuilding the three lists with one null per account,
     * keeping their size equal to getRowCount so both getValueAt and setValueAt can index them by
     * row. Listeners are then told all data changed, so the cells are re-read and recomputed.
     */
    public void reloadStatuses() {

        priorStatuses = new ArrayList<BudgetStatus>();
        presentStatuses = new ArrayList<BudgetStatus>();
        nextStatuses = new ArrayList<BudgetStatus>();

        for (int i=0; i < accounts.size(); i++) {
            final Account account = accounts.get(i);

            priorStatuses.add(null);
            presentStatuses.add(null);
            nextStatuses.add(null);

        }

        fireTableDataChanged();
    }

    public CurrencyType getBaseCurrency() {
        return baseCurrency;
    }

    /**
     * Changes the type on the existing current period object and derives its neighbours again from
     * it; the caches are reset because their values were computed for the old periods.
     */
    public void setPeriodType(PeriodType newPeriodType) {
        currentBudgetPeriod.setPeriodType(newPeriodType);
        previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
        nextBudgetPeriod     = currentBudgetPeriod.getNextBudgetPeriod();

        reloadStatuses();
    }

    /**
     * Runs reloadStatuses when a refresh is enqueued; advancePeriod and recedePeriod go through
     * this rather than reloading directly.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
        public void run() {
            reloadStatuses();
        }
    });

    public void refresh() {
        refresher.enqueueRefresh();
    }

    public PeriodType getPeriodType() {
        return currentBudgetPeriod.getPeriodType();
    }

    public int getCurrentDate() {
        return currentBudgetPeriod.getStartDate();
    }

    public int getNextPeriodDate() {
        return nextBudgetPeriod.getStartDate();
    }
    
    public BudgetPeriod getPreviousBudgetPeriod() {
        return previousBudgetPeriod;
    }

    /**
     * Unlike advancePeriod and recedePeriod, this reloads at once instead of enqueuing a refresh.
     */
    public void setCurrentBudgetPeriod(BudgetPeriod period) {
        currentBudgetPeriod = period;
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
     * Maps a status column to its period; column 0 or any other index throws
     * IllegalArgumentException.
     */
    public BudgetPeriod getBudgetPeriodForColumn(int column) {
        if (column == BUDGET_STATUS_CURRENT_IDX) {
            return getCurrentBudgetPeriod();
        } else if (column == BUDGET_STATUS_NEXT_IDX) {
            return getNextBudgetPeriod();
        } else if (column == BUDGET_STATUS_PREVIOUS_IDX) {
            return getPreviousBudgetPeriod();
        }

        throw new IllegalArgumentException("Column not valid: " + column);
    }

    /**
     * Shifts the window back by one: the old current becomes next, the old previous becomes
     * current, and only the new previous is derived. With March, April, May as previous, current,
     * next, the result is February, March, April.
     */
    public void recedePeriod() {
        nextBudgetPeriod     = currentBudgetPeriod;
        currentBudgetPeriod  = previousBudgetPeriod;
        previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
        refresh();
    }

    /**
     * Mirror of recedePeriod: March, April, May becomes April, May, June, and only the new next
     * period is derived.
     */
    public void advancePeriod() {
        previousBudgetPeriod = currentBudgetPeriod;
        currentBudgetPeriod  = nextBudgetPeriod;
        nextBudgetPeriod     = currentBudgetPeriod.getNextBudgetPeriod();
        refresh();
    }

    public Account getAccount(int rowIndex) {
        return accounts.get(rowIndex);
    }
    
    public Budget getBudget() {
        return budget.getBudget();
    }

    public BudgetItemList getBudgetItems() {
        return budget;
    }

    /**
     * Reaches the root through the first budget item's transfer account; returns null when the
     * item list is absent or empty.
     */
    public Account getRootAccount() {
        if ((budget != null) && (budget.getItemCount() > 0)) {
            return budget.getItem(0).getTransferAccount().getRootAccount();
        }

        return null;
    }

    /**
     * Only the three status columns are editable, not the category column.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return (columnIndex == BUDGET_STATUS_CURRENT_IDX || columnIndex == BUDGET_STATUS_NEXT_IDX || columnIndex == BUDGET_STATUS_PREVIOUS_IDX);
    }

    public int getColumnCount() {
        return cTypes.length;
    }

    public Class getColumnClass(final int column) {
        return cTypes[column];
    }

    public int getRowCount() {
        return accounts.size();
    }

    /**
     * Picks the period and cache for the column and writes the edited budgeted amount into the
     * budget item list for that account and period. It then stores the whole status object in the
     * cache, so the next read returns it without recomputing.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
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
        final BudgetStatus status = (BudgetStatus) aValue;

        budget.setBudgetedAmount(account, status.getBudgetedAmount(), budgetPeriod);

        if (statuses != null) {
            statuses.set(rowIndex, status);
        }

        fireTableCellUpdated(rowIndex, columnIndex);
        // The header displays summary info for each column.  Repaint it so that the info is in sync.
        if (budgetTable != null) {
            budgetTable.getTableHeader().repaint();
        }
    }

    /**
     * Column 0 returns the Account object itself. Other columns read the row's cached status and
     * compute it only on a miss, so repaints don't query the budget again until reloadStatuses
     * clears the caches.
     */
    public Object getValueAt(final int rowIndex, final int columnIndex) {

        final Account account = accounts.get(rowIndex);

        List<BudgetStatus> statusRows = null;
        BudgetPeriod budgetPeriod = null;

        switch (columnIndex) {
            case CATEGORY_NAME_IDX:
                return account;

            case BUDGET_STATUS_PREVIOUS_IDX:
                budgetPeriod = previousBudgetPeriod;
                statusRows = priorStatuses;
                break;
            case BUDGET_STATUS_CURRENT_IDX:
                budgetPeriod = currentBudgetPeriod;
                statusRows = presentStatuses;
                break;

            case BUDGET_STATUS_NEXT_IDX:
                budgetPeriod = nextBudgetPeriod;
                statusRows = nextStatuses;
                break;
            default:
                throw new IllegalArgumentException("Wrong column number: " + columnIndex);
        }

        BudgetStatus status = statusRows.get(rowIndex);
        if (status == null) {
            status = getBudgetStatusForAccount(account, budgetPeriod);
            statusRows.set(rowIndex, status);
        }

        return status;
    }

    /**
     * Combines the budgeted and actual amounts for the account and period into a new status; the
     * caller does the caching.
     */
    private BudgetStatus getBudgetStatusForAccount(final Account account, final BudgetPeriod bp) {
        final long budgetedAmount = budget.getBudgetedAmount(account, bp);

        final long remainingBalance = budget.getActualAmount(account, bp);

        return new BudgetStatus(account, remainingBalance, budgetedAmount);
    }

    /**
     * Keeps the view as a JTable so setValueAt can repaint its header after each edit; until this
     * is called, edits repaint no header.
     */
    public void setTableView(BudgetTableView budgetView) {
        this.budgetTable = (JTable) (Object) budgetView;
    }




}
