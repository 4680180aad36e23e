/*
 * Keeps two name-sorted account lists, one for accounts still available and one for chosen
 * accounts, and moves accounts between them. reset loads a new set of available accounts and then
 * calls setSelectedAccounts, which pools both lists and splits the pool again by membership in the
 * given collection. Both lists are handed out by reference, so views built over them share the
 * same objects.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountNameComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class EditAccountListViewModel {
    private final SortedObservableList<Account> availableAccounts;
    private final SortedObservableList<Account> selectedAccounts;

    public EditAccountListViewModel() {
        Comparator<Account> accountNameComparator = new AccountNameComparator();
        this.availableAccounts = new SortedObservableList<>(accountNameComparator);
        this.selectedAccounts = new SortedObservableList<>(accountNameComparator);
    }

    public SortedObservableList<Account> getAvailableAccounts() {
        return availableAccounts;
    }

    private void updateAvailableAccounts(List<Account> availableAccounts) {
        this.availableAccounts.replaceAllWith(availableAccounts);
    }

    public SortedObservableList<Account> getSelectedAccounts() {
        return selectedAccounts;
    }

    private void updateSelectedAccounts(List<Account> selectedAccounts) {
        this.selectedAccounts.replaceAllWith(selectedAccounts);
    }

    public void setSelectedAccounts(Collection<Account> accounts) {
        // we have to go through all accounts and move the right ones from the left list to the right list

        // get all the accounts
        List<Account> allItems = new LinkedList<>();
        allItems.addAll(getAvailableAccounts());
        allItems.addAll(getSelectedAccounts());

        // build new contents for both lists
        List<Account> newLeftItems = new LinkedList<>();
        List<Account> newRightItems = new LinkedList<>();

        // Example: available [A, B, C], selected [D] and accounts {B, D, E} give available [A, C]
        // and selected [B, D]; E is dropped because it is in neither list. Membership uses
        // contains, so it follows Account equality.
        for (Account account : allItems) {
            if (accounts.contains(account)) {
                newRightItems.add(account);
            } else {
                newLeftItems.add(account);
            }
        }

        updateAvailableAccounts(newLeftItems);
        updateSelectedAccounts(newRightItems);
    }

    public void reset(List<Account> availableAccounts, List<Account> selectedAccounts) {
        // clear the selection first, then fill the available list and move the selected accounts across
        updateSelectedAccounts(Collections.emptyList());
        updateAvailableAccounts(availableAccounts);
        setSelectedAccounts(selectedAccounts);
    }
}
