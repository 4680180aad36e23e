/*
 * Holds the state behind the account set window: an observable list of account sets kept sorted,
 * the selected set and the selected savings goal. Selecting a set exposes that set's accounts and
 * savings goals as properties. Each action flag is worked out from whether a set or a goal is
 * selected, so the flags have no fields of their own. Mutators record old values before they
 * change anything and then fire property changes, which is how bound tables, the list and the
 * buttons learn of updates. The set list is re-sorted before each list notification.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.Account;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.common.collect.LinkedListModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class AccountSetViewModel extends Model {

    /**
     * Bound property names; by bean convention each matches a getter here, e.g.
     * editAccountSetActionEnabled to isEditAccountSetActionEnabled.
     */
    public static final String PROPERTYNAME_ACCOUNT_SETS = "accountSets";
    public static final String PROPERTYNAME_SAVINGS_GOALS = "savingsGoals";
    public static final String PROPERTYNAME_SELECTED_ACCOUNT_SET = "selectedAccountSet";
    public static final String PROPERTYNAME_SELECTED_SAVINGS_GOAL = "selectedSavingsGoal";
    public static final String PROPERTYNAME_EDIT_ACCOUNT_SET_ACTION_ENABLED = "editAccountSetActionEnabled";
    public static final String PROPERTYNAME_REMOVE_ACCOUNT_SET_ACTION_ENABLED = "removeAccountSetActionEnabled";
    public static final String PROPERTYNAME_EDIT_ACCOUNTS_ACTION_ENABLED = "editAccountsActionEnabled";
    public static final String PROPERTYNAME_ADD_SAVINGS_GOAL_ACTION_ENABLED = "addSavingsGoalActionEnabled";
    public static final String PROPERTYNAME_EDIT_SAVINGS_GOAL_ACTION_ENABLED = "editSavingsGoalActionEnabled";
    public static final String PROPERTYNAME_REMOVE_SAVINGS_GOAL_ACTION_ENABLED = "removeSavingsGoalActionEnabled";
    public static final String PROPERTYNAME_ACCOUNTS = "accounts";

    /**
     * LinkedListModel is both a List and a Swing ListModel, so getAccountSets hands out this live
     * instance, and the instance notifies its own list listeners.
     */
    private final LinkedListModel<AccountSetModel> accountSets = new LinkedListModel<>();
    /**
     * Null means no set is selected; the enabled flags, getAccounts and getSavingsGoals all test
     * it.
     */
    private AccountSetModel selectedAccountSet;
    private SavingsGoal selectedSavingsGoal;

    /**
     * Rejects null, appends the set, then re-sorts the list and notifies listeners.
     */
    public void addNewAccountSet(final AccountSetModel accountSetModel) {
        NullArgumentException.throwIfNull(accountSetModel,
                                          "accountSetModel");
        accountSets.add(accountSetModel);
        fireAccountSetsChanged();
    }

    public List<AccountSetModel> getAccountSets() {
        return accountSets;
    }

    public AccountSetModel getSelectedAccountSet() {
        return selectedAccountSet;
    }

    public Optional<AccountSetModel> getSelectedAccountSetOptional() {
        return Optional.ofNullable(selectedAccountSet);
    }

    public SavingsGoal getSelectedSavingsGoal() {
        return selectedSavingsGoal;
    }

    public Optional<SavingsGoal> getSelectedSavingsGoalOptional() {
        return Optional.ofNullable(selectedSavingsGoal);
    }

    /**
     * Four flags test the selected set and two test the selected goal; having no fields, they are
     * announced by hand in the setters.
     */
    public boolean isEditAccountSetActionEnabled() {
        return selectedAccountSet != null;
    }

    public boolean isAddSavingsGoalActionEnabled() {
        return selectedAccountSet != null;
    }

    public boolean isEditSavingsGoalActionEnabled() {
        return selectedSavingsGoal != null;
    }

    public boolean isRemoveAccountSetActionEnabled() {
        return selectedAccountSet != null;
    }

    public boolean isRemoveSavingsGoalActionEnabled() {
        return selectedSavingsGoal != null;
    }

    public boolean isEditAccountsActionEnabled() {
        return selectedAccountSet != null;
    }

    public void setSelectedAccountSet(final AccountSetModel selectedAccountSet) {
        final AccountSetModel oldValue = this.selectedAccountSet;
        // The old accounts and goals must be read before the field changes, because both getters
        // look through the current selection.
        final List<Account> accountsOldValue = getAccounts();
        final List<SavingsGoal> savingsGoalsOldValue = getSavingsGoals();
        this.selectedAccountSet = selectedAccountSet;
        firePropertyChange(PROPERTYNAME_SELECTED_ACCOUNT_SET,
                           oldValue,
                           this.selectedAccountSet);
        firePropertyChange(PROPERTYNAME_ACCOUNTS,
                           accountsOldValue,
                           getAccounts());
        firePropertyChange(PROPERTYNAME_SAVINGS_GOALS,
                           savingsGoalsOldValue,
                           getSavingsGoals());
        // Example: going from no set to a set gives false to true, so four actions become enabled;
        // switching between two sets gives true to true, and an unchanged boolean is not reported.
        final boolean enabledOldValue = oldValue != null;
        final boolean enabledNewValue = this.selectedAccountSet != null;
        firePropertyChange(PROPERTYNAME_EDIT_ACCOUNT_SET_ACTION_ENABLED,
                           enabledOldValue,
                           enabledNewValue);
        firePropertyChange(PROPERTYNAME_REMOVE_ACCOUNT_SET_ACTION_ENABLED,
                           enabledOldValue,
                           enabledNewValue);
        firePropertyChange(PROPERTYNAME_EDIT_ACCOUNTS_ACTION_ENABLED,
                           enabledOldValue,
                           enabledNewValue);
        firePropertyChange(PROPERTYNAME_ADD_SAVINGS_GOAL_ACTION_ENABLED,
                           enabledOldValue,
                           enabledNewValue);
    }


    public void setSelectedSavingsGoal(final SavingsGoal selectedSavingsGoal) {
        final SavingsGoal oldValue = this.selectedSavingsGoal;
        final List<SavingsGoal> savingsGoalsOldValue = getSavingsGoals();
        // The edit and remove goal flags share one value, read through the getter before and after
        // the assignment.
        final boolean enabledOldValue = isEditSavingsGoalActionEnabled();
        this.selectedSavingsGoal = selectedSavingsGoal;
        final boolean enabledNewValue = isEditSavingsGoalActionEnabled();
        firePropertyChange(PROPERTYNAME_SELECTED_SAVINGS_GOAL,
                           oldValue,
                           this.selectedSavingsGoal);
        firePropertyChange(PROPERTYNAME_SAVINGS_GOALS,
                           savingsGoalsOldValue,
                           getSavingsGoals());
        firePropertyChange(PROPERTYNAME_EDIT_SAVINGS_GOAL_ACTION_ENABLED,
                           enabledOldValue,
                           enabledNewValue);
        firePropertyChange(PROPERTYNAME_REMOVE_SAVINGS_GOAL_ACTION_ENABLED,
                           enabledOldValue,
                           enabledNewValue);
    }


    /**
     * Finds the set by id, not by selection; an unknown id changes nothing and fires nothing,
     * otherwise the list is re-sorted and announced.
     */
    public void updateAccountSet(final UUID uuid,
                                 final String name,
                                 final Optional<String> description) {
        findById(uuid).ifPresent((accountSetModel) -> {
            accountSetModel.setName(name);
            accountSetModel.setDescription(description);
            fireAccountSetsChanged();
        });
    }

    private void fireAccountSetsChanged() {
        // Sorting needs AccountSetModel to be Comparable. With an empty list the contents range is
        // 0 to -1. The empty old value differs from the list whenever at least one set exists,
        // even though the list instance never changes.
        Collections.sort(accountSets);
        accountSets.fireContentsChanged(0,
                                        accountSets.size() - 1);
        firePropertyChange(PROPERTYNAME_ACCOUNT_SETS,
                           Collections.emptyList(),
                           accountSets);
    }


    private Optional<AccountSetModel> findById(final UUID id) {
        // Linear scan; if ids repeat, the first match wins.
        return accountSets.stream().filter((accountSetModel) -> accountSetModel.getId().equals(id)).findFirst();
    }

    public void removeSelectedAccountSet() {
        if (selectedAccountSet != null) {
            accountSets.remove(selectedAccountSet);
        }
    }

    /**
     * Sorts the caller's own list in place before copying it, and clears first so earlier sets do
     * not remain; fireAccountSetsChanged then sorts again and notifies.
     */
    public void reset(final List<AccountSetModel> accountSetModels) {
        Collections.sort(accountSetModels);
        accountSets.clear();
        accountSets.addAll(accountSetModels);
        fireAccountSetsChanged();
    }

    /**
     * Returns null, not an empty list, when no set is selected, and bound views receive that null.
     */
    public List<Account> getAccounts() {
        if (selectedAccountSet != null) {
            return selectedAccountSet.getAccounts();
        }
        return null;
    }

    public List<SavingsGoal> getSavingsGoals() {
        if (selectedAccountSet != null) {
            return selectedAccountSet.getSavingsGoals();
        }
        return null;
    }

    /**
     * Does nothing without a selected set.
     */
    public void updateAccountsForSelectedAccountSet(final SortedObservableList<Account> selectedAccounts) {
        if (selectedAccountSet != null) {
            final List<Account> oldValue = getAccounts();
            selectedAccountSet.setAccounts(selectedAccounts);
            firePropertyChange(PROPERTYNAME_ACCOUNTS,
                               oldValue,
                               getAccounts());
        }
    }

    public void addSavingsGoalsToSelectedAccountSet(final SavingsGoal savingsGoal) {
        if (selectedAccountSet != null) {
            final List<SavingsGoal> oldValue = getSavingsGoals();
            selectedAccountSet.addSavingsGoal(savingsGoal);
            firePropertyChange(PROPERTYNAME_SAVINGS_GOALS,
                               oldValue,
                               getSavingsGoals());
        }
    }

    /**
     * Changes the selected goal in place, then announces the goal list so its listeners see the
     * new date and amount.
     */
    public void updateSelectedSavingsGoal(final int date,
                                          final CurrencyAmount currencyAmount) {
        if (selectedSavingsGoal != null) {
            final List<SavingsGoal> oldValue = getSavingsGoals();
            selectedSavingsGoal.setDate(date);
            selectedSavingsGoal.setCurrencyAmount(currencyAmount);
            final List<SavingsGoal> newValue = getSavingsGoals();
            boolean forceFire = true;
            firePropertyChange(PROPERTYNAME_SAVINGS_GOALS,
                               oldValue,
                               newValue,
                               forceFire);
        }
    }

    /**
     * Removes the goal from the selected set and announces the goal list before and after the
     * removal.
     */
    public void removeSelectedSavingsGoal() {
        if (selectedSavingsGoal != null) {
            final List<SavingsGoal> oldValue = getSavingsGoals();
            selectedAccountSet.removeSavingsGoal(selectedSavingsGoal);
            final List<SavingsGoal> newValue = getSavingsGoals();
            firePropertyChange(PROPERTYNAME_SAVINGS_GOALS,
                               oldValue,
                               newValue,
                               true);
        }
    }
}
