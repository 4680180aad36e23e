package com.pelnovia.apps.md.view.gui.moneyforesight.account;

import com.zaltaria.pelnovia.model.Account;

import java.util.Comparator;

/**
 * Compare 2 accounts ordering them by: Expenses, Income, then Full account name.
 */
public class CategoryComparator
        implements Comparator<Account>
{
    @Override
    public int compare(final Account account1,
                       final Account account2)
    {
        // Resulting order: expense categories, then income, then all other types, each group
        // sorted by full name ignoring case.
        final Account.AccountType accountType1 = account1.getAccountType();
        final Account.AccountType accountType2 = account2.getAccountType();

        // Same account type so just compare on name.
        if (accountType1 == accountType2)
        {
            return account1.getFullAccountName().compareToIgnoreCase(account2.getFullAccountName());
        }

        // Account 1 is expense and will come first.
        if (accountType1 == Account.AccountType.EXPENSE) return -1;
        // Account 2 is expense and will come first.
        if (accountType2 == Account.AccountType.EXPENSE) return 1;

        // Account 1 is income and will come first.
        if (accountType1 == Account.AccountType.INCOME) return -1;
        // Account 2 is income and will come first.
        if (accountType2 == Account.AccountType.INCOME) return 1;

        // Neither is expense or income, so compare on name.
        return account1.getFullAccountName().compareToIgnoreCase(account2.getFullAccountName());
    }
}
