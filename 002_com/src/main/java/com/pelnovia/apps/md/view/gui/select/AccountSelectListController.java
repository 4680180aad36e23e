/*
 * Drives the account-list selector: it fills the table model from the filter, ticks or unticks
 * rows, and keeps the model's filter in step with each tick. Row changes go through
 * internalSelectRow, which flags the entry and, in account or type mode, updates the filter. Bulk
 * changes then fire a table update and a select-all event. Most methods read the table model and
 * filter stored in the model, so both must be set before rows are loaded or selected.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class AccountSelectListController {

    private final AccountSelectListModel _model;
    private final PelnoviaGUI _mdGui;

    AccountSelectListController(AccountSelectListModel model, PelnoviaGUI guiRef) {
        _model = model;
        _mdGui = guiRef;
    }

    MDResourceProvider getResourceProvider() {
        return _mdGui;
    }

    PelnoviaGUI getMDGUI() {
        return _mdGui;
    }

    void selectAll() {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        int count = tableModel.getRowCount();
        // Does nothing on an empty table; otherwise ticks rows 0 to count-1 through
        // selectRowRange.
        if (count == 0) return;
        selectRowRange(0, count - 1, true);
    }

    void selectNone() {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        int count = tableModel.getRowCount();
        if (count == 0) return;
        selectRowRange(0, count - 1, false);
    }

    /**
     * The indexes may come in either order: (7, 3) handles rows 3 to 7. A single table update
     * covers the range, and the null account makes fireSelectionChanged send the select-all event.
     */
    void selectRowRange(int index0, int index1, boolean select) {
        int first = Math.min(index0, index1);
        int last = Math.max(index0, index1);
        AccountSelectListTableModel tableModel = _model.getTableModel();
        for (int modelIndex = first; modelIndex <= last; modelIndex++) {
            internalSelectRow(tableModel, modelIndex, select);
        }
        tableModel.fireTableRowsUpdated(first, last);
        fireSelectionChanged(null, true);
    }

    /**
     * When auto-select is on and a book is open, the child accounts found recursively are given
     * the same state. The table update spans the lowest to the highest touched row and is skipped
     * when notify is false. No selection event is fired here.
     */
    void selectRow(int modelIndex, boolean select, boolean notify) {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
        internalSelectRow(tableModel, modelIndex, select);
        int minIndex = modelIndex;
        int maxIndex = modelIndex;
        Account account = entry.getAccount();
        if ((_model.getAutoSelectChildAccounts()) && (account != null)) {
            AccountBook book = _mdGui.getCurrentBook();
            if (book != null) {
                List<Integer> modelIndices = new ArrayList<Integer>();
                recurseFindChildAccountIndices(account, modelIndices);
                for (Integer childIndex : modelIndices) {
                    internalSelectRow(tableModel, childIndex, select);
                    minIndex = Math.min(minIndex, childIndex);
                    maxIndex = Math.max(maxIndex, childIndex);
                }
            }
        }
        if (notify) {
            tableModel.fireTableRowsUpdated(minIndex, maxIndex);
        }
    }

    /**
     * Changes every row of the given type, then refreshes the whole table and fires the select-all
     * event.
     */
    void selectByType(Account.AccountType accountType, boolean select) {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        for (int modelIndex = 0; modelIndex < tableModel.getRowCount(); modelIndex++) {
            AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
            if (entry.getAccountType() == accountType) {
                internalSelectRow(tableModel, modelIndex, select);
            }
        }
        tableModel.fireTableDataChanged();
        fireSelectionChanged(null, true);
    }

    /**
     * The model's filter is brought up to date first, and a copy of its collapsed ids is returned,
     * so changing the returned list leaves the filter's collection alone.
     */
    List<String> getSelectedAccountIds() {
        _model.updateAccountFilterAll();
        return new ArrayList<String>(_model.getAccountFilter().getAllIncludedCollapsed());
    }

    /**
     * Counts ticked rows, not ids, so the result follows the table as shown.
     */
    int getSelectedAccountCount() {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        int count = 0;
        for (int index = 0; index < tableModel.getRowCount(); index++) {
            AccountSelectListTableEntry entry = tableModel.getEntry(index);
            if (entry.isSelected()) count++;
        }
        return count;
    }

    void setTableModel(AccountSelectListTableModel model) {
        _model.setTableModel(model);
    }

    AccountSelectListTableModel getTableModel() {
        return _model.getTableModel();
    }

    void loadData() {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        AccountFilter filter = _model.getAccountFilter();
        // Returns quietly until both a table model and a filter exist.
        if (tableModel == null || filter == null) return;
        tableModel.reset();
        String accountTypeName;
        boolean notify = false;
        // MODE_ACCOUNT has no case of its own and uses the default branch, so it lists every
        // account just as MODE_ALL_ACCOUNTS does.
        switch(_model.getMode()) {
            case MODE_TYPE:
                Set<Account.AccountType> allowedTypes = filter.getAllowedTypes();
                Collection<String> includedAccounts = filter.getAllIncludedCollapsed();
                for (Account.AccountType accountType : allowedTypes) {
                    accountTypeName = BudgetBarUtil.getAccountTypeName(_mdGui, accountType);
                    StringBuilder b = new StringBuilder(_mdGui.getStr("accountfilter.all"));
                    b.append(" ");
                    b.append(accountTypeName);
                    // Type rows carry no account, only the type and an "all" label built from a
                    // resource and the type's name.
                    AccountSelectListTableEntry entry = tableModel.add(null, b.toString(), b.toString(), accountTypeName, accountType, false);
                    entry.setSelected(filter.filterType(accountType));
                    // a whole type is stored in the filter as its negated type code
                    entry.setSelected(includedAccounts.contains(String.valueOf(accountType.code() * -1)));
                }
                break;
            case MODE_ALL_ACCOUNTS:
            default:
                List<Account> fullAccountList = filter.getFullList().getFullAccountList();
                for (Account account : fullAccountList) {
                    AccountSelectListTableEntry entry = tableModel.add(
                            account,
                            account.getAccountName(),
                            account.getFullAccountName(),
                            BudgetBarUtil.getAccountTypeName(_mdGui, account.getAccountType()),
                            account.getAccountType(),
                            false);
                    // Each account row starts ticked exactly when the filter accepts that account.
                    entry.setSelected(filter.filter(account));
                }
                break;
        }
        // One full-table event is fired after all rows are added.
        tableModel.fireTableDataChanged();
    }

    String getTooltip(int modelIndex) {
        return _model.getTooltip(modelIndex);
    }

    /**
     * A null account stands for a bulk change and becomes the model's select-all event.
     */
    void fireSelectionChanged(Account account, boolean selected) {
        if (account == null) {
            _model.fireSelectAll();
        } else {
            _model.fireSelectionChanged(account, selected);
        }
    }

    int getAllowedTypeCount() {
        return getAllowedTypeList().size();
    }

    Set<Account.AccountType> getAllowedTypeList() {
        return _model.getAccountFilter().getAllowedTypes();
    }

    /**
     * Types are sorted by display name in a TreeMap, so if two types share a name, only the later
     * one appears in the menu. Choosing an item ticks or unticks every row of that type. The menu
     * opens just below the parent.
     */
    void showTypeMenu(JComponent parent, final boolean select) {
        JPopupMenu menu = new JPopupMenu();
        Set<Account.AccountType> allowedTypes = getAllowedTypeList();
        Map<String, Account.AccountType> sortedTypes = new TreeMap<String, Account.AccountType>();
        for (Account.AccountType accountType : allowedTypes) {
            sortedTypes.put(BudgetBarUtil.getAccountTypeName(_mdGui, accountType), accountType);
        }
        for (Map.Entry<String, Account.AccountType> entry : sortedTypes.entrySet()) {
            JMenuItem menuItem = new JMenuItem(entry.getKey());
            final Account.AccountType type = entry.getValue();
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectByType(type, select);
                }
            });
            menu.add(menuItem);
        }
        menu.show(parent, 0, parent.getHeight());
    }

    /**
     * False when no special filter is set or the row has no entry.
     */
    boolean isRowSpecial(int modelIndex) {
        AccountFilter specialDisplayFilter = _model.getSpecialDisplayFilter();
        if (specialDisplayFilter == null) return false;
        AccountSelectListTableModel tableModel = _model.getTableModel();
        AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
        if (entry == null) return false;
        return entry.matchesFilter(specialDisplayFilter);
    }

    void setSelectionMode(AccountSelectListMode mode) {
        _model.setMode(mode);
        loadData();
    }

    AccountSelectListMode getSelectionMode() {
        return _model.getMode();
    }

    boolean isAllSelected() {
        return _model.getAccountFilter().isAllAccounts();
    }

    /**
     * Depth-first walk over every descendant; a child with no row (index below 0) is skipped, but
     * its own children are still searched.
     */
    private void recurseFindChildAccountIndices(Account parent, List<Integer> modelIndices) {
        if (parent == null) return;
        for (int childIndex = 0; childIndex < parent.getSubAccountCount(); childIndex++) {
            Account subAccount = parent.getSubAccount(childIndex);
            int modelIndex = _model.getTableModel().getIndexOfAccount(subAccount);
            if (modelIndex >= 0) modelIndices.add(modelIndex);
            recurseFindChildAccountIndices(subAccount, modelIndices);
        }
    }

    private void internalSelectRow(AccountSelectListTableModel tableModel, int modelIndex, boolean select) {
        AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
        entry.setSelected(select);
        // In MODE_ALL_ACCOUNTS neither case matches, so only the entry's flag changes and the
        // filter is left as it is.
        switch(getSelectionMode()) {
            case MODE_TYPE:
                _model.updateAccountFilter(entry.getAccountType(), select);
                break;
            case MODE_ACCOUNT:
                _model.updateAccountFilter(entry.getAccount(), select);
                break;
        }
    }

}
