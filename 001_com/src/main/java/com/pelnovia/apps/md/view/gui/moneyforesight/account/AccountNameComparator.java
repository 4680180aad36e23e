/*
 * Orders accounts by full account name using String.compareTo, so the order is case-sensitive and
 * uppercase letters sort before lowercase.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.account;

import com.zaltaria.pelnovia.model.Account;

import java.util.Comparator;

public class AccountNameComparator
    implements Comparator<Account>
{
    @Override
    public int compare(final Account account1,
                       final Account account2)
    {
        return account1.getFullAccountName().compareTo(account2.getFullAccountName());
    }
}
