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
 * <p/>
 * Top level model for the budget bar settings dialog.  This manages the
 * BudgetBarSettings snapshot instances that exist for editing changes to the
 * settings versus the currently active settings.  It also manages the budget
 * choice list and the account filters for creating budget filters.
 * <p/>
 * For the account filters it's best to just rebuild them when the settings
 * object has changed, otherwise we would have to use a listener method to
 * constantly keep them in sync and update state.  Considering how often they
 * change in the settings screen, it's better to just re-create them and tell
 * the GUI elements we have been changed.
 */
public class SettingsModel extends BasePropertyChangeReporter implements PropertyChangeListener {
    private final AccountBook _data;
    private final Frame _owner;
    private final MDResourceProvider _resources;
    private final BudgetBarSettings _actualSettings;
    private final BudgetBarSettings _editSettings;
    private IAccountSelector _accountSelector;
    private final FullAccountList _fullAccountList;
    private final AccountFilter _originalFilter;
    private final BudgetComboBoxModel _budgetListComboModel;

    public SettingsModel(AccountBook data, Frame owner, AccountFilter filter,
                         BudgetBarSettings settings, MDResourceProvider resources) {
        _data = data;
        _owner = owner;
        _resources = resources;
        _actualSettings = settings;
        // All edits go to a snapshot, so the active settings change only on apply(). Listener
        // events from the snapshot are re-fired by this model.
        _editSettings = new BudgetBarSettings(_actualSettings);
        _editSettings.addPropertyChangeListener(this);
        _fullAccountList = filter.getFullList();
        _originalFilter = new AccountFilter(filter);

        // build initial combo box choice model
        _budgetListComboModel = new BudgetComboBoxModel(_data.getBudgets());

        // set it's selection to match the current budget selection - if any
        if (_actualSettings != null) {
            String currentKey = _actualSettings.getBudgetKey();
            if (currentKey != null && currentKey.length() > 0) {
                _budgetListComboModel.setSelectedKey(currentKey);
            }
        }
    }

    public void apply() {
        // manually copy the budget and category settings to the edit settings
        _editSettings.setBudgetKey(getSelectedBudgetKey());
        // The selector must be set before apply() is called, or this line fails. The budget and
        // categories live only in the selector and the combo box until now, so they are pushed
        // into the snapshot first.
        List<String> accountIds = _accountSelector.getSelectedAccountIds();
        _editSettings.setSelectedCategoryIds(accountIds);

        // copy to real settings object
        _actualSettings.suspendNotifications(true);
        _editSettings.copyTo(_actualSettings);
        _actualSettings.suspendNotifications(false);
    }

    public void refresh() {
        // first adjust selected budget in the combo box
        _budgetListComboModel.setSelectedKey(_actualSettings.getBudgetKey());

        if (_accountSelector != null) {
            // next update the final predefined filter with our latest category list
            AccountFilter displayFilter = _accountSelector.getAccountFilter();

            // the selector may not have a filter yet, so construct a new one if null is encountered
            if (displayFilter == null) {
                displayFilter = createAccountFilter();
            }

            // Resets the filter and then includes only the snapshot's selected ids, so the
            // selector reflects the unapplied edits.
            displayFilter.reset();
            for (String accountID : _editSettings.getSelectedCategoryIds()) {
                displayFilter.includeID(accountID);
            }
            _accountSelector.setAccountFilter(displayFilter);
        }

        notifyAllListeners();
    }

    public AccountFilter createAccountFilter() {
        return new AccountFilter(_originalFilter);
    }

    // getter types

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

    ////////////////////////////////////////////
    // PUBLIC methods

    /**
     * Notify listeners the category list was updated in some way, either by
     * add/remove of categories or by custom ordering them with the up/down
     * buttons.
     */
    public void categoryListUpdated() {
        _eventNotify.firePropertyChange("budgetBarCatList", null, null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // forward the event notifications from the children
        _eventNotify.firePropertyChange(event);
    }

    public String getSelectedBudgetKey() {
        return (String) _budgetListComboModel.getSelectedKey();
    }

    public AccountFilter buildIncludedInBudgetFilter() {
        // Starts from every income and expense category in the full list, then includes each
        // category that the selected budget references. Without a budget list or a matching
        // budget, only the reset base set is returned.
        AccountFilter result = new AccountFilter("all_categories");
        result.addAllowedType(Account.AccountType.INCOME);
        result.addAllowedType(Account.AccountType.EXPENSE);
        result.setFullList(_fullAccountList);
        result.reset(); // do this to get us a base set of categories to work from

        BudgetList budgetList = _data.getBudgets();
        if (budgetList == null) {
            return result;
        }

        Budget budget = budgetList.getBudgetWithKey(getSelectedBudgetKey());
        if (budget == null) {
            return result;
        }

        for (BudgetItem item : budget.getAllItems()) {
            Account accountToInclude = item.getTransferAccount();
            if (accountToInclude == null) {
                continue;
            }
            result.include(accountToInclude);
        }

        return result;
    }

    /**
     * Set the selector component for the available and selected categories.
     * This is used to make adjustments to the current list of selected
     * categories as well as making room for tracking the currently active
     * category filter being viewed in the selection list.
     *
     * @param accountSelector the selector we'll create our filter from.
     */
    public void setAccountSelector(IAccountSelector accountSelector) {
        _accountSelector = accountSelector;
    }

    public void cleanUp() {
        if (_accountSelector != null) {
            _accountSelector.cleanUp();
        }
    }

    //////////////////////////////////////
    // PRIVATE classes

    private class BudgetComboBoxModel extends DefaultComboBoxModel {
        private final List<String> _keys = new ArrayList<String>();

        BudgetComboBoxModel(final BudgetList list) {
            if (list != null) {
                for (Budget b : list.getAllBudgets()) {
                    addElement(b.getName());
                    _keys.add(b.getKey());
                }
            }
        }

        /**
         * An unknown key is selected as a raw item, and getSelectedKey then returns that same
         * object unchanged.
         */
        public void setSelectedKey(Object aKey) {
            String lookupKey = (String) aKey;
            int index = _keys.indexOf(lookupKey);
            if (index >= 0) {
                super.setSelectedItem(getElementAt(index));
            } else {
                super.setSelectedItem(aKey);
            }
        }

        public Object getSelectedKey() {
            Object displayObject = super.getSelectedItem();
            // Display names are matched by the index of their first occurrence. If two budgets
            // share a name, the first one's key is returned.
            int index = getIndexOf(displayObject);
            if (index >= 0) {
                return _keys.get(index);
            }
            return displayObject;
        }
    }
}
