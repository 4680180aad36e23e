/*
 * Supplies the combo view with its label text and runs the account-picking dialog. It writes the
 * user's choice back into the filter that the model returns, then asks the model to recopy its id
 * list and fire the event that redraws the label.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.util.List;

class AccountSelectComboController {

    private final AccountSelectComboModel _model;
    private final PelnoviaGUI _mdGui;
    private Runnable _preSelectTask = null;

    AccountSelectComboController(AccountSelectComboModel model, PelnoviaGUI mdGui) {
        _model = model;
        _mdGui = mdGui;
    }

    public String getCategoryListDisplay() {
        // the filter's "all" text when nothing is left out, else the chosen accounts' names
        AccountFilter filter = _model.getAccountFilter();
        // With no open book the included accounts can't be resolved, so the "all" text is shown
        // even for a narrowed filter.
        if (filter.isAllAccounts() || _mdGui.getCurrentBook() == null) {
            return _mdGui.getStr(filter.getAllDisplayResourceKey());
        }
        StringBuilder sb = new StringBuilder();
        for (Account acct : filter.buildIncludedAccountList(_mdGui.getCurrentBook())) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(acct.getFullAccountName());
        }
        return sb.toString();
    }

    public void setPreSelectTask(Runnable task) {
        _preSelectTask = task;
    }

    public void selectCategories(Component view) {
        // The optional pre-select task runs before the filter is read and the dialog is built.
        if (_preSelectTask != null) {
            _preSelectTask.run();
        }
        AccountFilter filter = _model.getAccountFilter();
        AddRemoveAccountDialog dialog = new AddRemoveAccountDialog(AwtUtil.getFrame(view), _mdGui, filter, _mdGui.getCurrentAccount());
        dialog.setInfoText(_model.getInfoText());
        dialog.setSpecialDisplayFilter(_model.getSpecialDisplayAccounts(_mdGui.getCurrentBook()), null, 1);
        dialog.setHeadersAreSpecial(false);
        dialog.loadData();
        dialog.pack();
        dialog.setLocationRelativeTo(view);
        dialog.setVisible(true);
        // Only a result of 0 rewrites the filter: it is reset, each account picked in the dialog
        // is included, apply recopies the ids, and accountListUpdated refreshes the label. Any
        // other result leaves the filter as it was.
        if (dialog.getResult() == 0) {
            List<Account> newNodeList = dialog.getSelectedNodes();
            filter.reset();
            for (Account account : newNodeList) {
                filter.include(account);
            }
            _model.apply();
            _model.accountListUpdated();
        }
        // Runs whatever the dialog's result was.
        dialog.cleanUp();
    }

    /**
     * Counts the accounts found by searching from the current account with the filter for the
     * given type code; getSelectedCount passes the negated ids here.
     */
    int getAccountTypeCount(int accountType) {
        return AccountUtil.allMatchesForSearch(
                _mdGui.getCurrentAccount(), AccountUtil.getFilterForType(Account.AccountType.typeForCode(accountType))).size();
    }


}
