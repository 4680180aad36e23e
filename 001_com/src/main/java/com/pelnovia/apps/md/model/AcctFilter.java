package com.pelnovia.apps.md.model;

/**
 * The filter for accounts, used to determine the display for selectable
 * accounts.
 */
public interface AcctFilter {
    /**
     * The filter which shows just the accounts which are not categories
     * (account types 6000 and 7000)
     */
    AcctFilter NON_CATEGORY_FILTER = new AcctFilter() {
        @Override
        public String format(Account acct) {
            return acct.getFullAccountName();
        }

        @Override
        public boolean matches(Account acct) {
            // Only account types 6000 and 7000 are treated as categories; every other type passes
            // this filter.
            switch (acct.getAccountType()) {
                case 6000:
                case 7000:
                    return false;

                default:
                    return true;
            }
        }
    };

    /**
     * The filter which should be to show a set of categories, just showing
     * accounts that are categories
     */
    AcctFilter CATEGORY_FILTER = new AcctFilter() {
        @Override
        public String format(Account acct) {
            return acct.getFullAccountName();
        }

        @Override
        public boolean matches(Account acct) {
            // The exact opposite of the filter above.
            switch (acct.getAccountType()) {
                case 6000:
                case 7000:
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * The filter which matches every account.
     */
    AcctFilter ALL_ACCOUNTS_FILTER = new AcctFilter() {
        @Override
        public String format(Account acct) {
            return acct.getFullAccountName();
        }

        @Override
        public boolean matches(Account acct) {
            return true;
        }
    };

    /**
     * The filter which should be used when choosing a category or account,
     * excluding null accounts and accounts of types 0 and 4000.
     */
    AcctFilter CATEGORY_CHOICE_FILTER = new AcctFilter() {
        @Override
        public String format(Account acct) {
            return acct.getFullAccountName();
        }

        @Override
        public boolean matches(Account acct) {
            
            // Unlike the other filters this one accepts null and rejects it rather than failing.
            if (acct == null) {
                return false;
            }
            
            switch (acct.getAccountType()) {
                case 0:
                case 4000:
                    return false;
                
                default:
                    return true;
            }
        }
    };

    /**
     * Formats an individual account displayed by this filter, this method can
     * be overwritten to modify the display of each filtered account if needed.
     * 
     * @param acct -
     *            the account being filtered
     * @return the modified account details
     */
    String format(Account acct);

    /**
     * Determines if the filter should return the passed in account based on its
     * look up criteria. This should be implemented in subclasses.
     */
    boolean matches(Account acct);
}
