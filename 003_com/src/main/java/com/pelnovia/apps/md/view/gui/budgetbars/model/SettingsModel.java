/*
 * Backs the budget bar settings panel with two BudgetBarSettings objects: the live one and a copy
 * that the panel edits. Changes to the copy are re-fired to this model's own listeners. apply
 * writes the chosen budget key and the selector's account IDs into the copy, then copies it onto
 * the live settings. refresh pushes stored state back into the combo box and account selector. A
 * private combo box model shows budget names while selection is read and written by budget key.
 * setAccountSelector must run before apply, which reads the selector without a null check.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetList;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.select.IAccountSelector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.BasePropertyChangeReporter;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * Encapsulates the data for the budget bar settings panel.
 */
public class SettingsModel extends BasePropertyChangeReporter implements PropertyChangeListener {

    private final AccountBook _data;
    private final Frame _owner;
    private final MDResourceProvider _resources;

    private final BudgetBarSettings _actualSettings;
    /**
     * Working copy edited by the panel; the live settings change only when apply copies this onto
     * them.
     */
    private final BudgetBarSettings _editSettings;
    private IAccountSelector _accountSelector;

    private final FullAccountList _fullAccountList;
    private final AccountFilter _originalFilter;

    private final BudgetComboBoxModel _budgetListComboModel;

    public SettingsModel(AccountBook data, Frame owner, AccountFilter filter, BudgetBarSettings settings, MDResourceProvider resources) {
        _data = data;
        _owner = owner;
        _resources = resources;

        _actualSettings = settings;
        _editSettings = new BudgetBarSettings(_actualSettings);
        // Registering here lets propertyChange forward every edit of the copy to this model's
        // listeners.
        _editSettings.addPropertyChangeListener(this);

        _fullAccountList = filter.getFullList();
        // Copied so that createAccountFilter can always start from the filter as it was when the
        // panel opened.
        _originalFilter = new AccountFilter(filter);

        _budgetListComboModel = new BudgetComboBoxModel(_data.getBudgets());

        // Select the budget stored in the current settings
        if (_actualSettings != null) {
            String currentKey = _actualSettings.getBudgetKey();
            if (currentKey != null && currentKey.length() > 0) {
                // An empty or null key leaves the combo box at its default selection instead of
                // selecting a missing budget.
                _budgetListComboModel.setSelectedKey(currentKey);
            }
        }
    }

    /**
     * Apply the changes from the editable save state to the actual save state.
     */
    public void apply() {
        // Get the current budget model selection, and save it
        _editSettings.setBudgetKey(getSelectedBudgetKey());
        // Uses the selector without a null check, so setAccountSelector must have been called
        // first.
        List<String> accountIds = _accountSelector.getSelectedAccountIds();
        _editSettings.setSelectedCategoryIds(accountIds);

        // The copy runs between a suspend and a resume call on the live settings, and the resume
        // runs only if copyTo returns normally.
        _actualSettings.suspendNotifications(true);
        _editSettings.copyTo(_actualSettings);
        _actualSettings.suspendNotifications(false);
    }

    public void refresh() {
        // Select the budget stored in the current settings
        _budgetListComboModel.setSelectedKey(_actualSettings.getBudgetKey());


        // Set the account filter.
        if (_accountSelector != null) {
            AccountFilter displayFilter = _accountSelector.getAccountFilter();

            // A selector without a filter gets a fresh copy of the original filter.
            if (displayFilter == null) {
                displayFilter = createAccountFilter();
            }
            // Reset runs before the includes so that only IDs from the editing copy end up
            // included.
            displayFilter.reset();

            for (String accountID : _editSettings.getSelectedCategoryIds()) {
                displayFilter.includeID(accountID);
            }

            _accountSelector.setAccountFilter(displayFilter);
        }

        // Tells listeners that the whole model may have changed, after both the combo box and the
        // selector are updated.
        notifyAllListeners();
    }


    public AccountFilter createAccountFilter() {
        return new AccountFilter(_originalFilter);
    }

    public BudgetBarSettings getEditingSettings() {
        return _editSettings;
    }

    public BudgetBarSettings getActualSettings() {
        return _actualSettings;
    }

    public ComboBoxModel getBudgetListModel() {
        return _budgetListComboModel;
    }

    public AccountBook getData() {
        return _data;
    }

    public Frame getOwner() {
        return _owner;
    }

    public void categoryListUpdated() {
        // Both values are null, and PropertyChangeSupport does not skip a change when either value
        // is null, so this always reaches listeners.
        _eventNotify.firePropertyChange("budgetBarCatList", null, null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Re-fires events from the editing copy through this model's own change support.
        _eventNotify.firePropertyChange(event);
    }

    public String getSelectedBudgetKey() {
        // Returns the key of the selected budget, or the raw selected item when it is not one of
        // the listed names.
        return (String) _budgetListComboModel.getSelectedKey();
    }

    public AccountFilter buildIncludedInBudgetFilter() {
        AccountFilter result = new AccountFilter(_resources.strings().all_categories);
        result.addAllowedType(Account.AccountType.INCOME);
        result.addAllowedType(Account.AccountType.EXPENSE);
        // Attaching the full account list before reset gives the filter its candidate accounts;
        // the loop below then marks only budgeted categories.
        result.setFullList(_fullAccountList);
        result.reset();

        BudgetList budgetList = _data.getBudgets();
        if (budgetList == null) {
            return result;
        }

        // Use the current list of categories, but rather than including them
        // all, only include those that are also in the currently selected budget.

        Budget budget = budgetList.getBudgetWithKey(_editSettings.getBudgetKey());
        // With no budget list or no budget matching the editing copy's key, the filter is returned
        // just as it stands after reset.
        if (budget == null) {
            return result;
        }

        // Add the categories in the budget to the include list
        for (BudgetItem item : budget.getAllItems()) {
            Account accountToInclude = item.getTransferAccount();
            // Budget items without a transfer account are skipped because there is no category to
            // include.
            if (accountToInclude == null) {
                continue;
            }
            result.include(accountToInclude);
        }

        return result;
    }

    public void setAccountSelector(IAccountSelector accountSelector) {
        _accountSelector = accountSelector;
    }

    /**
     * Handle shutting things down.
     */
    public void cleanUp() {
        if (_accountSelector != null) {
            _accountSelector.cleanUp();
        }
    }

    /**
     * Implementation of a combo box model.
     */
    private class BudgetComboBoxModel extends DefaultComboBoxModel {

        /**
         * Parallel to the combo box elements: both are appended in one loop, so index i holds the
         * key of the budget whose name is element i.
         */
        private final List<String> _keys = new ArrayList<>();

        BudgetComboBoxModel(BudgetList list) {

            if (list != null) {
                for (Budget b : list.getAllBudgets()) {
                    addElement(b.getName());
                    _keys.add(b.getKey());
                }
            }
        }

        /**
         * A known key selects the budget name at the same index; an unknown key is selected as a
         * raw item. With budgets "Home" (key k1) and "Trip" (key k2), setSelectedKey("k2") selects
         * "Trip".
         */
        public void setSelectedKey(Object aKey) {

            String lookupKey = (String) aKey;
            int index = _keys.indexOf(lookupKey);

            if (index >= 0) {
                super.setSelectedItem(getElementAt(index));
            }
            else {
                super.setSelectedItem(aKey);
            }
        }

        /**
         * Reverses setSelectedKey: "Trip" at index 1 gives back "k2". getIndexOf finds the first
         * matching element, so two budgets with the same name both yield the first one's key.
         */
        public Object getSelectedKey() {

            Object displayObject = super.getSelectedItem();
            int index = getIndexOf(displayObject);
            if (index >= 0) {
                return _keys.get(index);
            }
            // An item that is not a listed name, such as an unknown key selected earlier, comes
            // back unchanged, and a null selection returns null.
            return displayObject;
        }
    }

}
