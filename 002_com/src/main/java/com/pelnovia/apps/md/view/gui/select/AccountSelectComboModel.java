/*
 * Holds the combo's editing filter, a snapshot of that filter's collapsed account ids, the
 * dialog's info text and an optional filter of accounts shown specially. Listeners, chiefly the
 * view, learn of changes through the "acctSelectComboList" event. apply does not fire that event
 * itself, so callers pair apply with accountListUpdated.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.util.BasePropertyChangeReporter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
class AccountSelectComboModel extends BasePropertyChangeReporter {

    private AccountFilter _editingFilter;
    private final List<String> _selectedAccountIds = new ArrayList<String>();
    private String _infoText;
    private AccountFilter _specialFilter;

    public AccountSelectComboModel() {
    }

    void setAccountFilter(AccountFilter filter) {
        // A new filter is built from the caller's, and the dialog's edits go to that new object.
        // apply and the event follow so that the ids and the label match at once.
        _editingFilter = new AccountFilter(filter);
        apply();
        accountListUpdated();
    }

    AccountFilter getAccountFilter() {
        return _editingFilter;
    }

    void apply() {
        // The list is cleared and refilled in place, so any list already handed out by
        // getSelectedAccountIds sees the new ids.
        _selectedAccountIds.clear();
        _selectedAccountIds.addAll(_editingFilter.getAllIncludedCollapsed());
    }

    void setInfoText(String infoText) {
        _infoText = infoText;
    }

    String getInfoText() {
        return _infoText;
    }

    void setSpecialDisplayFilter(AccountFilter filter) {
        _specialFilter = filter;
    }

    List<Account> getSpecialDisplayAccounts(AccountBook book) {
        List<Account> result = new ArrayList<Account>();
        if (_specialFilter != null) {
            for (String accountId : _specialFilter.getAllIncluded()) {
                // Ids the book can't resolve are reported on standard error and skipped; with no
                // special filter the result is empty.
                Account account = book.getAccountByUUIDOrLegacyNumber(accountId);
                if (account != null) {
                    result.add(account);
                } else {
                    System.err.println("Could not locate account building display filter. ID: " + accountId);
                }
            }
        }
        return result;
    }

    List<String> getSelectedAccountIds() {
        return _selectedAccountIds;
    }

    void accountListUpdated() {
        // Both values are null, and property change support only drops an event when the old and
        // new values are equal and non-null, so this always fires.
        _eventNotify.firePropertyChange("acctSelectComboList", null, null);
    }

    void cleanUp() {
        if (_editingFilter != null) {
            _editingFilter.reset();
            _editingFilter.setFullList(null);
        }
        if (_specialFilter != null) {
            _specialFilter.reset();
            _specialFilter.setFullList(null);
        }
    }

}
