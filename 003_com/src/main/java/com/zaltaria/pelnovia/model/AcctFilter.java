package com.zaltaria.pelnovia.model;

/**
 * Filter interface to filter lists of accounts.
 */
public interface AcctFilter {
	/**
	 * Returns true if a specified account should be included, or false if it shouldn't be.
	 */
	public boolean matches(Account theAcct);

	/**
	 * Returns a string that represents an <code>Account</code> acct, in the way that it should be presented in the place where this
	 * filter is to be used.  In a huge number of cases, this will return acct.getFullAccountName(),
	 * but is included here for completeness.
	 */
	public String format(Account theAcct);

	/**
	 * Whether the filter includes the account on the other side of the transaction (for a
	 * transaction with several splits, the account of any of them).
	 */
	public static boolean matchesOtherSide(Txn txn, AcctFilter filter) {
		for (int i = 0; i < txn.getOtherTxnCount(); i++) {
			AbstractTxn other = txn.getOtherTxn(i);
			if (other != null && filter.matches(other.getAccount())) return true;
		}
		return false;
	}

	/**
	 * Returns all the accounts that are not of type <code>ACCOUNT_TYPE_INCOME</code>
	 * or <code>ACCOUNT_TYPE_EXPENSE</code>.
	 */
	public static final AcctFilter NON_CATEGORY_FILTER = new AcctFilter() {
		public boolean matches(Account theAcct) {
			// Only INCOME and EXPENSE are rejected; every other account type, including ROOT and
			// SECURITY, falls through the switch and is accepted.
			switch (theAcct.getAccountType()) {
			case INCOME:
			case EXPENSE:
				return false;
			}
			return true;
		}
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}
	};
	/**
	 * Returns all the accounts that are active, and not hidden with a zero balance
	 */
	public static final AcctFilter ACTIVE_ACCOUNTS_FILTER = new AcctFilter() {
		public boolean matches(Account theAcct) {
			// An account is excluded when it or any parent is inactive, so marking a parent
			// inactive removes its whole subtree.
			if (theAcct.getAccountOrParentIsInactive())
				return false;
			// Hiding alone does not exclude an account: a hidden account stays visible while its
			// balance is nonzero.
			if (theAcct.getHideOnHomePage() && theAcct.getBalance() == 0) {
				return false;
			}
			return true;
		}

		@Override
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}

	};
	/**
	 * Returns all the accounts that are inactive, or hidden with a zero balance
	 */
	public static final AcctFilter INACTIVE_ACCOUNTS_FILTER = new AcctFilter() {
		public boolean matches(Account theAcct) {
			// This is the exact negation of ACTIVE_ACCOUNTS_FILTER, so every account matches
			// exactly one of the two filters.
			if (theAcct.getAccountOrParentIsInactive())
				return true;
			if (theAcct.getHideOnHomePage() && theAcct.getBalance() == 0) {
				return true;
			}
			return false;
		}

		@Override
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}

	};
	/**
	 * Returns all the accounts that are viewable.  These are the active bank, credit card,
	 * investment, asset and liability accounts that are not hidden with a zero balance.
	 */
	public static final AcctFilter VIEWABLE_ACCOUNTS_FILTER = new AcctFilter() {
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}
		public boolean matches(Account theAcct) {
			switch (theAcct.getAccountType()) {
			case BANK:
			case CREDIT_CARD:
			case INVESTMENT:
			case ASSET:
			case LIABILITY:
				// The activity and zero-balance checks apply only to the five listed types; any
				// other type is rejected before they run.
				if (theAcct.getAccountOrParentIsInactive())
					return false;
				if (theAcct.getHideOnHomePage() && theAcct.getBalance() == 0) {
					return false;
				}
				return true;
			}
			return false;
		}
	};
	/**
	 * Returns all the accounts that can be edited manually
	 */
	public static final AcctFilter EDITABLE_ACCOUNTS_FILTER = new AcctFilter() { 
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}
		public boolean matches(Account theAcct) {
			switch (theAcct.getAccountType()) {
			case INVESTMENT:
				return false;
			}
			// Delegates so that editable accounts are always a subset of viewable ones, minus
			// investment accounts.
			return VIEWABLE_ACCOUNTS_FILTER.matches(theAcct);
		}
	};
	/**
	 * Returns all the accounts that are categories, that is income and expense
	 * accounts.
	 */
	public static final AcctFilter CATEGORY_FILTER = new AcctFilter() {
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}
		public boolean matches(Account theAcct) {
			switch (theAcct.getAccountType()) {
			case INCOME:
			case EXPENSE:
				return true;
			}
			return false;
		}
	};
	/**
	 * Returns all the accounts in a list.
	 */
	public static final AcctFilter ALL_ACCOUNTS_FILTER = new AcctFilter() {
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}
		public boolean matches(Account theAcct) {
			return true;
		}
	};
	/**
	 * Returns all accounts that are suitable for showing in a category choice list.
	 */
	public static final AcctFilter CATEGORY_CHOICE_FILTER = new AcctFilter() {
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}
		public boolean matches(Account acct) {
			// Unlike the other filters, this one tolerates a null account and rejects it instead
			// of throwing.
			if (acct == null)
				return false;
			switch (acct.getAccountType()) {
			case ROOT:
			case SECURITY:
				return false;
			}
			return true;
		}
	};
	/**
	 * Returns all active accounts that are suitable for showing in a category choice list.
	 */
	public static final AcctFilter ACTIVE_CATEGORY_CHOICE_FILTER = new AcctFilter() {
		public String format(Account theAcct) {
			return theAcct.getFullAccountName();
		}
		public boolean matches(Account acct) {
			if (acct == null)
				return false;
			// Inactivity is checked before the type so that inactive parents hide their categories
			// as well.
			if (acct.getAccountOrParentIsInactive())
				return false;
			switch (acct.getAccountType()) {
			case ROOT:
			case SECURITY:
				return false;
			}
			return true;
		}
	};

	/**
	 * A filter that matches the accounts that all of the given filters match, and formats an
	 * account as the first filter does.
	 */
	public static AcctFilter compoundFilter(final AcctFilter... filters) {
		return new AcctFilter() {
			public boolean matches(Account acct) {
				for (AcctFilter filter : filters) {
					if (filter != null && !filter.matches(acct)) return false;
				}
				return true;
			}
			public String format(Account acct) {
				return filters[0].format(acct);
			}
		};
	}
}
