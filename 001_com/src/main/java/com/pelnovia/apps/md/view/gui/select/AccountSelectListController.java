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

/**
 * Controller supporting the <code>AccountSelectList</code>.
 */
class AccountSelectListController {

    private final AccountSelectListModel _model;
    private final PelnoviaGUI _mdGui;

    /**
     * Create a new instance of the <code>AccountSelectListController</code> for
     * the supplied model.
     *
     * @param   model       The source of select data.
     * @param   mdGui       The <code>PelnoviaGUI</code> instance to provide
     *                      separation of the control from the application.
     */
    AccountSelectListController(final AccountSelectListModel model, final PelnoviaGUI mdGui) {
        _model = model;
        _mdGui = mdGui;
    }

    MDResourceProvider getResourceProvider() {
        return _mdGui;
    }

    PelnoviaGUI getMDGUI() {
        return _mdGui;
    }

    /**
     * Select all attribute rows in the <code>AccountSelectListTableModel</code>.
     */
    void selectAll() {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        int count = tableModel.getRowCount();
        // Without this guard, an empty table would pass 0 and -1, which the order swap turns into
        // rows -1 to 0.
        if (count == 0) {
            return;
        }
        selectRowRange(0, count - 1, true);
    }

    /**
     * Deselect all attribute rows in the <code>AccountSelectListTableModel</code>.
     */
    void selectNone() {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        int count = tableModel.getRowCount();
        if (count == 0) {
            return;
        }
        selectRowRange(0, count - 1, false);
    }

    /**
     * Select all <code>AccountSelectListTableEntry</code> within the row index
     * range, whether the accounts should be selected or not.
     *
     * @param   index0      One end of the row range (reflects the actual index
     *                      within the model, NOT the table view).
     * @param   index1      The other end of the row range (within the model);
     *                      the two index values may be given in either order.
     * @param   select      The selection state of the <code>AccountSelectListTableEntry</code>.
     */
    void selectRowRange(final int index0, final int index1, final boolean select) {
        // The ends may come in either order, so they are put in ascending order before looping.
        int first = (index0 < index1) ? index0 : index1;
        int last  = (index0 > index1) ? index0 : index1;
        AccountSelectListTableModel tableModel = _model.getTableModel();
        for (int row = first; row <= last; row++) {
            internalSelectRow(tableModel, row, select);
        }
        // One update event covers the whole range instead of one event per row.
        tableModel.fireTableRowsUpdated(first, last);
        fireSelectionChanged(null /* signal something may have changed */,
                             true /* we don't expect any account to be selected when using this routine */);
    }

    /**
     * Select the specified <code>AccountSelectListTableEntry</code>,
     * whether the account should be selected or not.
     *
     * @param   modelIndex      The index of the entry that is to be selected
     *                          (reflects the actual index within the model,
     *                          NOT the table view).
     * @param   select          The selection state of the <code>AccountSelectListTableEntry</code>.
     * @param   fireUpdate      If <code>true</code>, fire the selection
     *                          update; otherwise, skip the update.
     */
    void selectRow(final int modelIndex, final boolean select, final boolean fireUpdate) {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        // Type rows are added with a null account, so in type mode the child handling below is
        // skipped.
        AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);

        internalSelectRow(tableModel, modelIndex, select);

        // see if the user wanted sub-accounts as well
        int minIndex = modelIndex;
        // The repaint range starts at the clicked row and widens to span every descendant found,
        // including any rows lying between them.
        int maxIndex = modelIndex;
        Account rootAcct = entry.getAccount();
        if (_model.getAutoSelectChildAccounts() && rootAcct != null) {
            AccountBook book = _mdGui.getCurrentBook();
            if (book != null) {
                // find the child accounts and update their selection
                List<Integer> modelIndices = new ArrayList<>();
                // Collects descendants at every depth. Accounts that have no row in the table are
                // left out.
                recurseFindChildAccountIndices(rootAcct, modelIndices);
                for (Integer tmpIndex : modelIndices) {
                    internalSelectRow(tableModel, tmpIndex, select);
                    // expand the rows to be updated
                    minIndex = Math.min(minIndex, tmpIndex);
                    maxIndex = Math.max(maxIndex, tmpIndex);
                }
            }
        }
        // Passing false lets a caller batch several rows into one event. No selection-change
        // notice is sent here either way.
        if (fireUpdate) {
            tableModel.fireTableRowsUpdated(minIndex, maxIndex);
        }
    }

    /**
     * Select all <code>AccountSelectListTableEntry</code> based on the specified
     * <code>AccountType</code>, whether the accounts should be selected or not.
     *
     * @param   accountType     Type of account to select.
     * @param   select          The selection state of the <code>AccountSelectListTableEntry</code>.
     */
    void selectByType(final Account.AccountType accountType, final boolean select) {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            AccountSelectListTableEntry entry = tableModel.getEntry(row);
            if (entry.getAccountType() == accountType) {
                internalSelectRow(tableModel, row, select);
            }
        }
        // Matching rows can be scattered, so the whole table is refreshed.
        tableModel.fireTableDataChanged();
        fireSelectionChanged(null /* signal something may have changed */,
                             true /* we don't expect any account to be selected when using this routine */);
    }

    /**
     * Return a <code>List&lt;String&gt;</code> containing IDs for the users
     * selection of accounts, which could be accounts or account types.
     */
    List<String> getSelectedAccountIds() {
        _model.updateAccountFilterAll();

        // The IDs are copied into a new list, so the caller may change it without touching the
        // filter.
        return new ArrayList<String>(_model.getAccountFilter().getAllIncludedCollapsed());
    }

    /**
     * Return a <code>int</code> for the users selection of accounts
     */
    int getSelectedAccountCount() {
        // Counts checked rows. In type mode that means type rows, not the accounts they cover.
        AccountSelectListTableModel tableModel = _model.getTableModel();
        int selectCount = 0;
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            AccountSelectListTableEntry entry = tableModel.getEntry(row);

            if (entry.isSelected()) {
                selectCount++;
            }
        }
        return selectCount;
    }

    void setTableModel(AccountSelectListTableModel tableModel) {
        _model.setTableModel(tableModel);
    }

    /**
     * Return the tableModel associated with this list 
     * 
     * @return  the AccountSelectListTableModel
     */
    AccountSelectListTableModel getTableModel() {
        return _model.getTableModel();
    }

    /**
     * Load the account data used by the model's <code>AccountSelectListTableModel</code>.
     */
    void loadData() {
        AccountSelectListTableModel tableModel = _model.getTableModel();
        AccountFilter filter = _model.getAccountFilter();
        // Nothing is loaded until both the table model and the filter are set.
        if (tableModel == null || filter == null) {
            return;
        }

        // Rows from the previous mode are cleared before rebuilding.
        tableModel.reset();
        boolean showTotal = false;
        switch (_model.getMode()) {
            case MODE_TYPE:
                Set<Account.AccountType> allowedTypes = filter.getAllowedTypes();
                // build entries for each of the main types
                Collection<String> includedAccounts = filter.getAllIncludedCollapsed();
                for (Account.AccountType accountType : allowedTypes) {

                    String accountTypeName = BudgetBarUtil.getAccountTypeName(_mdGui, accountType);
                    // Row names take the form "<all> <type name>", using the localized word for
                    // "all".
                    StringBuilder nameBuilder = new StringBuilder(_mdGui.getStr("all"));
                    nameBuilder.append(" ");
                    nameBuilder.append(accountTypeName);
                    AccountSelectListTableEntry entry = tableModel.add(null, nameBuilder.toString(), nameBuilder.toString(),
                            accountTypeName, accountType, false);
                    entry.setSelected(filter.filterType(accountType));
                    // Type rows are listed in the included IDs as the negated type code, so code 3
                    // appears as "-3".
                    entry.setSelected(includedAccounts.contains(String.valueOf(accountType.code() * -1)));
                }
                break;
            default:
                // Every mode other than MODE_TYPE lists one row per account, checked when the
                // filter accepts that account.
                List<Account> fullAccountList = filter.getFullList().getFullAccountList();
                for (Account account : fullAccountList) {
                    AccountSelectListTableEntry entry = tableModel.add(account, account.getAccountName(), account.getFullAccountName(),
                            BudgetBarUtil.getAccountTypeName(_mdGui, account.getAccountType()), account.getAccountType(), false);
                    entry.setSelected(filter.filter(account));
                }
                break;
        }

        tableModel.fireTableDataChanged();
    }

    String getTooltip(int modelIndex) {
        return _model.getTooltip(modelIndex);
    }

    void fireSelectionChanged(Account account, boolean selected) {
        // A null account marks a bulk change, so listeners get a select-all notice instead of a
        // single-account one.
        if (account == null) {
            _model.fireSelectAll();
        } else {
            _model.fireSelectionChanged(account, selected);
        }
    }

    /**
     * Provide information about the quantity of account types that can be
     * selected for the current selection mode.
     *
     * @return  A <code>int</code> value providing the count of unique account
     *          types, used for filter list.
     */
    int getAllowedTypeCount() {
        return getAllowedTypeList().size();
    }

    Set<Account.AccountType> getAllowedTypeList() {
        return _model.getAccountFilter().getAllowedTypes();
    }

    void showTypeMenu(final JComponent parent, final boolean select) {
        JPopupMenu menu = new JPopupMenu();

        Set<Account.AccountType> allowedTypes = getAllowedTypeList();

        // create a list of menu entries, sorted by localized account type name
        Map<String,Account.AccountType> sortedTypes = new TreeMap<String,Account.AccountType>();
        for (Account.AccountType accountType : allowedTypes) {
            sortedTypes.put(BudgetBarUtil.getAccountTypeName(_mdGui, accountType), accountType);
        }

        // for each account type allowed for the current selection mode, create a menu entry
        for (Map.Entry<String,Account.AccountType> entry : sortedTypes.entrySet()) {
            JMenuItem menuItem = new JMenuItem(entry.getKey());
            final Account.AccountType type = entry.getValue();
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent event) {
                    selectByType(type, select);
                }
            });
            menu.add(menuItem);
        }

        // Shows the menu just below the parent, aligned with its left edge.
        menu.show(parent, 0, parent.getHeight());
    }

    boolean isRowSpecial(final int modelIndex) {
        AccountFilter specialDisplayFilter = _model.getSpecialDisplayFilter();
        // With no special filter, or no entry at the index, the row is never special.
        if (specialDisplayFilter == null) {
            return false;
        }
        AccountSelectListTableModel tableModel = _model.getTableModel();
        AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
        if (entry == null) {
            return false;
        }
        return entry.matchesFilter(specialDisplayFilter);
    }

    /**
     * Set the account select mode for the list. Changing the mode will reload
     * the data associated with the select option.
     *
     * @param   mode            The <code>AccountSelectListMode</code> instance.
     */
    void setSelectionMode(final AccountSelectListMode mode) {
        _model.setMode(mode);
        // Rows differ by mode, so the table is rebuilt after every mode change.
        loadData();
    }

    AccountSelectListMode getSelectionMode() {
        return _model.getMode();
    }

    boolean isAllSelected() {
        return  _model.getAccountFilter().isAllAccounts();
    }

    // ************************************************************************
    // ***  Private Methods                                                 ***
    // ************************************************************************

    private void recurseFindChildAccountIndices(Account rootAcct, List<Integer> modelIndices) {
        if (rootAcct == null) {
            return;
        }
        // Searches depth-first, so each child's index is added before the indices of its own
        // descendants.
        for (int i = 0; i < rootAcct.getSubAccountCount(); i++) {
            Account subAcct = rootAcct.getSubAccount(i);
            int modelIndex = _model.getTableModel().getIndexOfAccount(subAcct);
            // A negative index means the account has no row in the table.
            if (modelIndex >= 0) {
                modelIndices.add(modelIndex);
            }
            // recurse to the next level
            recurseFindChildAccountIndices(subAcct, modelIndices);
        }
    }

    private void internalSelectRow(AccountSelectListTableModel tableModel, int modelIndex, boolean select) {
    	AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);

    	entry.setSelected(select);
        // In any other mode only the row's flag changes, and the filter is left as is.
        switch (getSelectionMode()) {
            case MODE_TYPE:
                _model.updateAccountFilter(entry.getAccountType(), select);
                break;
            case MODE_ACCOUNT:
                _model.updateAccountFilter(entry.getAccount(), select);
                break;
        }
    }

}
