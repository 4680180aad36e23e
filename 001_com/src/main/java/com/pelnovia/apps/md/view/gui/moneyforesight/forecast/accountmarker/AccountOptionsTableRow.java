/*
 * Adapts one Account for the options table. The name and type are read from the account, and the
 * colour is read and written through AccountHelper rather than kept here. Rows sort by full
 * account name using String.compareTo, which is case-sensitive.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;

import java.awt.Color;

public class AccountOptionsTableRow implements Comparable<AccountOptionsTableRow> {
    private final Account account;

    public AccountOptionsTableRow(Account account) {
        this.account = account;
    }

    public String getName() {
        return account.getFullAccountName();
    }

    public String getType() {
        // Shows AccountHelper's display name for the account type rather than the raw type.
        return AccountHelper.getDisplayNameFor(account.getAccountType());
    }

    @Override
    public int compareTo(AccountOptionsTableRow other) {
        return this.getName().compareTo(other.getName());
    }

    public String getAccountUUID() {
        return account.getUUID();
    }

    public Color getColor() {
        return AccountHelper.getColorFor(account);
    }

    public void setColor(Color color) {
        AccountHelper.setAccountColor(account, color);
    }

    public Account getAccount() {
        return account;
    }
}
