/*
 * Account filter that accepts an account exactly when the held root account's isAncestorOf returns
 * true for it, and shows each account by its name alone.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;

public class SubAcctSearch implements AcctFilter {
    private Account rootAccount;

    public SubAcctSearch(Account a) {
        rootAccount = a;
    }

    public Account getAccount() {
        return rootAccount;
    }

    public void setAccount(Account a) {
        rootAccount = a;
    }

    public boolean matches(Account a) {
        // A null root account, from the constructor or setAccount, makes this call throw.
        if (rootAccount.isAncestorOf(a))
            return true;
        return false;
    }

    public String format(Account a) {
        return a.getAccountName();
    }
}
