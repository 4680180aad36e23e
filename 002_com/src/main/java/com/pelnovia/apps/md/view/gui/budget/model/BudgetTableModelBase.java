/*
 * Table model listing each item of a budget item list as one row, with each column placed at
 * whatever position the caller chooses. Each column setter records a position and adds one to the
 * column count, so the caller calls one setter for every column it wants shown. getValueAt tests
 * the requested column against each stored position in turn. It formats the item's category,
 * direction, amount, interval or dates for display, using labels and formats fetched from the GUI
 * once in the constructor.
 */
package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.BudgetIntervalDisplayText;

import javax.swing.table.AbstractTableModel;

/**
 * Base table model for the items of a {@link BudgetItemList}, with
 * configurable column positions.
 */

public class BudgetTableModelBase extends AbstractTableModel {

    /**
     * -1 marks a column that isn't shown; table columns start at 0, so no branch in getValueAt
     * matches it.
     */
    private int _categoryColumnIndex = -1;
    private int _directionColumnIndex = -1;
    private int _amountColumnIndex = -1;
    private int _startDateColumnIndex = -1;
    private int _intervalColumnIndex = -1;
    private int _endDateColumnIndex = -1;
    
    /**
     * Grows by one on each setter call; it is never checked against the indices themselves.
     */
    protected int _columnCount = 0;

    protected boolean _readOnly = false;

    private final BudgetItemList budgetItems;
    private final PelnoviaGUI _mdGui;
    private final String _fromStr;
    private final String _toStr;
    private final char _decimal;
    private final CustomDateFormat _dateFormat;

    private final BudgetIntervalDisplayText _intervalDisplay;

    /**
     * The localized direction labels, decimal character and short date format are captured once
     * here and reused for every cell.
     */
    public BudgetTableModelBase(BudgetItemList budget, PelnoviaGUI mdGui, BudgetIntervalDisplayText intervalDisplay) {
        this.budgetItems = budget;
        _mdGui = mdGui;
        _fromStr = mdGui.getStr("bdgt_from");
        _toStr = mdGui.getStr("bdgt_to");

        _decimal = _mdGui.getPreferences().getDecimalChar();
        _dateFormat = _mdGui.getPreferences().getShortDateFormatter();
        _intervalDisplay = intervalDisplay;
    }

    /* *************************************************************************
     * Getters and Setters.
     * ************************************************************************/

    public void setCategoryColumnIndex(int index) {
        _categoryColumnIndex = index;
        ++_columnCount;
    }

    public void setDirectionColumnIndex(int index) {
        _directionColumnIndex = index;
        ++_columnCount;
    }

    public void setAmountColumnIndex(int index) {
        _amountColumnIndex = index;
        ++_columnCount;
    }

    public void setStartDateColumnIndex(int index) {
        _startDateColumnIndex = index;
        ++_columnCount;

    }

    public void setIntervalColumnIndex(int index) {
        _intervalColumnIndex = index;
        ++_columnCount;
    }

    public void setEndDateColumnIndex(int index) {
        _endDateColumnIndex = index;
        ++_columnCount;
    }

    public int getCategoryColumnIndex() {
        return _categoryColumnIndex;
    }

    public int getDirectionColumnIndex() {
        return _directionColumnIndex;
    }

    public int getAmountColumnIndex() {
        return _amountColumnIndex;
    }

    public int getStartDateColumnIndex() {
        return _startDateColumnIndex;
    }

    public int getIntervalColumnIndex() {
        return _intervalColumnIndex;
    }

    public int getEndDateColumnIndex() {
        return _endDateColumnIndex;
    }

    /* *************************************************************************
     * AbstractTableModel methods.
     * ************************************************************************/

    @Override
    public int getRowCount() {
        return budgetItems.getItemCount();
    }

    @Override
    public int getColumnCount() {
        return _columnCount;
    }

    /**
     * Bounds-checked lookup returning null outside 0 to count-1; getValueAt instead calls getItem
     * directly.
     */
    public BudgetItem getItemAtRow(int row) {
        if (row < 0 || row >= budgetItems.getItemCount()) {
            return null;
        } else {
            return budgetItems.getItem(row);
        }
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        if (_readOnly) {
            return false;
        } else {
            // Direction can never be edited.
            return (col != _directionColumnIndex);
        }
    }
    
    /**
     * Branches are tested in order, so if two setters were given the same index the earlier branch
     * here wins, and a column matching none returns "?". Items without a category show the "any
     * category" text and an empty amount. Direction shows the "from" label only for an income
     * category and the "to" label otherwise, including when there is no category.
     */
    @Override
    public Object getValueAt(int row, int col) {
        BudgetItem item = budgetItems.getItem(row);
        Account category = item.getTransferAccount();
        if (col == _directionColumnIndex) {
            if (category != null && category.getAccountType() == Account.AccountType.INCOME) {
                return _fromStr;
            } else {
                return _toStr;
            }
        } else if (col == _categoryColumnIndex) {
            if (category == null) {
                return _mdGui.getStr("any_category");
            } else {
                return category;
            }
        } else if (col == _amountColumnIndex) {
            // Formatted with the category's own currency and the decimal character taken from
            // preferences.
            long amt = item.getAmount();
            if (category == null) {
                return "";
            } else {
                return category.getCurrencyType().formatSemiFancy(amt, _decimal);
            }
        } else if (col == _intervalColumnIndex) {
            return _intervalDisplay.stringForInterval(item.getInterval());
        } else if (col == _startDateColumnIndex) {
            return _dateFormat.format(item.getIntervalStartDate());
        } else if (col == _endDateColumnIndex) {
            int endDate = item.getIntervalEndDate();
            // An end date of INDEFINITE_END_DATE means the item has no end date.
            if (endDate == BudgetItem.INDEFINITE_END_DATE) {
                return "";
            } else {
                return _dateFormat.format(endDate);
            }
        }

        return "?";
        
    }

}
