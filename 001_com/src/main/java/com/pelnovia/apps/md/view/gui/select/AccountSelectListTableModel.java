package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.pelnovia.model.Account;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Rows of the account selector: column 0 is the check box (whether the entry is selected), column 1
 * the entry's name. The model is also the table's selection model, so a row counts as selected
 * exactly when its entry is checked; the table's own clicks only move the lead and anchor, while
 * the controller checks and unchecks the entries.
 */
class AccountSelectListTableModel extends AbstractTableModel implements ListSelectionModel {
  private final AccountSelectListController _controller;
  private final List<AccountSelectListTableEntry> _entries = new ArrayList<AccountSelectListTableEntry>();
  /** keeps the lead, anchor, adjusting flag and listeners */
  private final DefaultListSelectionModel _leadModel = new DefaultListSelectionModel();

  AccountSelectListTableModel(AccountSelectListController controller) {
    _controller = controller;
    // The inner model holds at most one row, the lead, whatever the table asks for.
    _leadModel.setSelectionMode(SINGLE_SELECTION);
  }

  void reset() {
    _entries.clear();
    // Only the lead and anchor need clearing, because the checked states leave with the entries.
    _leadModel.clearSelection();
  }

  /** Appends an entry (account null for an account-type row); with notify the table hears of it at once. */
  AccountSelectListTableEntry add(Account account, String name, String toolTip, String typeName,
                                  Account.AccountType accountType, boolean notify) {
    AccountSelectListTableEntry entry = new AccountSelectListTableEntry(account, name, toolTip, typeName, accountType);
    _entries.add(entry);
    if (notify) {
      // Rows added without notify are unknown to the table until the caller fires a change.
      fireTableRowsInserted(_entries.size() - 1, _entries.size() - 1);
    }
    return entry;
  }

  /** The entry of the row, or null when there is no such row. */
  AccountSelectListTableEntry getEntry(int row) {
    return row >= 0 && row < _entries.size() ? _entries.get(row) : null;
  }

  /** The row of the account, or -1 when it has none. */
  int getIndexOfAccount(Account account) {
    for (int i = 0; i < _entries.size(); i++) {
      // Matches by identity, not by equals.
      if (_entries.get(i).getAccount() == account) return i;
    }
    return -1;
  }

  // ---------------------------------------------------------------- table model

  @Override
  public int getRowCount() {
    return _entries.size();
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return column == 0 ? Boolean.class : String.class;
  }

  @Override
  public Object getValueAt(int row, int column) {
    AccountSelectListTableEntry entry = getEntry(row);
    if (entry == null) return null;
    // Column 0 and isSelectedIndex both read the entry, so the check box and the row highlight
    // always agree.
    return column == 0 ? Boolean.valueOf(entry.isSelected()) : entry.getName();
  }

  // ---------------------------------------------------------------- selection model

  @Override
  public boolean isSelectedIndex(int index) {
    AccountSelectListTableEntry entry = getEntry(index);
    // Selection is read from the entries, not from the inner model.
    return entry != null && entry.isSelected();
  }

  @Override
  public int getMinSelectionIndex() {
    for (int i = 0; i < _entries.size(); i++) {
      if (_entries.get(i).isSelected()) return i;
    }
    return -1;
  }

  @Override
  public int getMaxSelectionIndex() {
    for (int i = _entries.size() - 1; i >= 0; i--) {
      if (_entries.get(i).isSelected()) return i;
    }
    return -1;
  }

  @Override
  public boolean isSelectionEmpty() {
    // The selection is empty exactly when no entry is checked.
    return getMinSelectionIndex() < 0;
  }

  @Override
  public void setSelectionInterval(int index0, int index1) {
    // This and the next two only move the lead and anchor to the given row. The checked set is
    // never changed here.
    _leadModel.setSelectionInterval(index0, index1);
  }

  @Override
  public void addSelectionInterval(int index0, int index1) {
    _leadModel.setSelectionInterval(index0, index1);
  }

  @Override
  public void removeSelectionInterval(int index0, int index1) {
    _leadModel.setSelectionInterval(index0, index1);
  }

  @Override
  public void clearSelection() {
    _leadModel.clearSelection();
  }

  @Override
  public int getAnchorSelectionIndex() {
    return _leadModel.getAnchorSelectionIndex();
  }

  @Override
  public void setAnchorSelectionIndex(int index) {
    _leadModel.setAnchorSelectionIndex(index);
  }

  @Override
  public int getLeadSelectionIndex() {
    return _leadModel.getLeadSelectionIndex();
  }

  @Override
  public void setLeadSelectionIndex(int index) {
    _leadModel.setLeadSelectionIndex(index);
  }

  @Override
  public void insertIndexInterval(int index, int length, boolean before) {
    _leadModel.insertIndexInterval(index, length, before);
  }

  @Override
  public void removeIndexInterval(int index0, int index1) {
    // Index shifts go to the inner model so the lead follows inserted or removed rows.
    _leadModel.removeIndexInterval(index0, index1);
  }

  @Override
  public void setValueIsAdjusting(boolean valueIsAdjusting) {
    _leadModel.setValueIsAdjusting(valueIsAdjusting);
  }

  @Override
  public boolean getValueIsAdjusting() {
    return _leadModel.getValueIsAdjusting();
  }

  @Override
  public void setSelectionMode(int selectionMode) {
    // the check boxes allow any set of rows; the lead stays a single row
  }

  @Override
  public int getSelectionMode() {
    // Reports multiple so the table accepts any set of checked rows, while the setter above
    // ignores changes.
    return MULTIPLE_INTERVAL_SELECTION;
  }

  @Override
  public void addListSelectionListener(ListSelectionListener listener) {
    // Listeners hear only changes of the lead, anchor and adjusting flag, never checks of entries.
    _leadModel.addListSelectionListener(listener);
  }

  @Override
  public void removeListSelectionListener(ListSelectionListener listener) {
    _leadModel.removeListSelectionListener(listener);
  }
}
