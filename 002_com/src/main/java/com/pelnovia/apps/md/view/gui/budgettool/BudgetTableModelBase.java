/*
 * Table model over a budget item list whose column layout is set at run time. Each setter records
 * which column shows one field and adds one to the column count, and getValueAt compares the
 * requested column with those recorded indices. A field whose setter is never called keeps index
 * -1, which no real column matches, so that field is never shown. Each row is one item, in the
 * list's own order.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import javax.swing.table.AbstractTableModel;

/**
 * This represents the model for a set of budget items. 'Base' means that no columns have been added to it.
 */
class BudgetTableModelBase extends AbstractTableModel {
  // Change these values to match the layout at runtime
  private int _categoryColumnIndex = -1;
  private int _directionColumnIndex = -1;
  private int _amountColumnIndex = -1;
  private int _startDateColumnIndex = -1;
  private int _intervalColumnIndex = -1;
  private int _endDateColumnIndex = -1;
  /**
   * Equals the number of setter calls, and getColumnCount returns it. The indices passed to the
   * setters should therefore run from 0 to one less than that count; for example, setting category
   * 0, amount 1 and direction 2 gives 3 columns.
   */
  protected int _columnCount = 0;
  /**
   * When true, no cell is editable; it is protected so that subclasses can set it.
   */
  protected boolean _readOnly = false;

  // Internal, non-changing bindings
  private final BudgetItemList _budget;
  private final PelnoviaGUI _mdGui;
  /**
   * These strings and formats are read once in the constructor, so later preference changes do not
   * reach an existing model.
   */
  private final String _fromStr;
  private final String _toStr;
  private final char _decimal;
  private final CustomDateFormat _dateFormat;
  private final BudgetIntervalDisplayText _intervalDisplay;

  public BudgetTableModelBase(
      BudgetItemList budget, PelnoviaGUI mdGui, BudgetIntervalDisplayText intervalDisplay) {
    _budget = budget;
    _mdGui = mdGui;
    _fromStr = _mdGui.getStr("bdgt_from");
    _toStr = _mdGui.getStr("bdgt_to");
    _decimal = _mdGui.getPreferences().getDecimalChar();
    _dateFormat = _mdGui.getPreferences().getShortDateFormatter();
    _intervalDisplay = intervalDisplay;
  }

  void setCategoryColumnIndex(int index) {
    _categoryColumnIndex = index;
    _columnCount++;
  }

  void setDirectionColumnIndex(int index) {
    _directionColumnIndex = index;
    _columnCount++;
  }

  void setAmountColumnIndex(int index) {
    _amountColumnIndex = index;
    _columnCount++;
  }

  void setStartDateColumnIndex(int index) {
    _startDateColumnIndex = index;
    _columnCount++;
  }

  void setIntervalColumnIndex(int index) {
    _intervalColumnIndex = index;
    _columnCount++;
  }

  void setEndDateColumnIndex(int index) {
    _endDateColumnIndex = index;
    _columnCount++;
  }

  int getCategoryColumnIndex() {
    return _categoryColumnIndex;
  }

  int getDirectionColumnIndex() {
    return _directionColumnIndex;
  }

  int getAmountColumnIndex() {
    return _amountColumnIndex;
  }

  int getStartDateColumnIndex() {
    return _startDateColumnIndex;
  }

  int getIntervalColumnIndex() {
    return _intervalColumnIndex;
  }

  int getEndDateColumnIndex() {
    return _endDateColumnIndex;
  }

  @Override
  public int getRowCount() {
    return _budget.getItemCount();
  }

  @Override
  public int getColumnCount() {
    return _columnCount;
  }

  /**
   * Returns null for any row outside 0 to itemCount-1, instead of passing an invalid index to the
   * item list.
   */
  public BudgetItem getItemAtRow(int row) {
    if(row < 0 || row >= _budget.getItemCount()) {
      return null;
    }
    return _budget.getItem(row);
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    // The read-only flag overrides everything else. Otherwise every column is editable except the
    // direction column.
    if(_readOnly) {
      return false;
    }
    // Don't allow the user to edit the 'direction'
    return col != _directionColumnIndex;
  }

  @Override
  public Object getValueAt(int row, int col) {
    BudgetItem item = _budget.getItem(row);
    // A null transfer account stands for "any category" throughout this method.
    Account category = item.getTransferAccount();

    if (col == _directionColumnIndex) {
      // Pick income/expense from account type
      if (category != null && category.getAccountType() == Account.AccountType.INCOME) {
        return _fromStr;
      } else {
        return _toStr;
      }
    } else if (col == _categoryColumnIndex) {
      // category name
      if (category == null) {
        return _mdGui.getStr("any_category");
      }
      // Returns the Account object itself rather than its name, so callers such as
      // generateBudgetReport can cast it and choose between full and short names.
      return category;
    } else if (col == _amountColumnIndex) {
      long amt = item.getAmount();
      // The amount is blank when there is no category, because formatting needs the category's
      // currency.
      if(category == null) {
        return "";
      }
      return category.getCurrencyType().formatSemiFancy(amt, _decimal);
    } else if (col == _intervalColumnIndex) {
      return _intervalDisplay.stringForInterval(item.getInterval());
    } else if (col == _startDateColumnIndex) {
      return _dateFormat.format(item.getIntervalStartDate());
    } else if (col == _endDateColumnIndex) {
      int endDate = item.getIntervalEndDate();
      // INDEFINITE_END_DATE marks an open-ended interval
      if(endDate == BudgetItem.INDEFINITE_END_DATE) {
        return "";
      }
      return _dateFormat.format(endDate);
    } else {
      // Any column that matches no recorded index shows a question mark.
      return "?";
    }
  }
}
