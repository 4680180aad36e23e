package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;

/**
 * <p>An account filter that matches the sub-accounts of a given account.</p>
 *
 */

public class SubAcctSearch implements AcctFilter {

	private Account searchAcct;

	/**
	 * <p>Simple constructor.</p>
	 *
	 * @param acct The account whose sub-accounts are matched.
	 */
	public SubAcctSearch(Account acct) {
		searchAcct=acct;
	}

	/**
	 * <p>Retrieves the account whose sub-accounts are matched.</p>
	 *
	 * @return The account.
	 */
	public Account getAccount() { return searchAcct; }
	/**
	 * <p>Sets the account whose sub-accounts are matched.</p>
	 *
	 * @param acct The account whose sub-accounts are matched.
	 */
	public void setAccount( Account acct ) { searchAcct = acct; }

	/**
	 * <p>Determines whether the given account is a sub-account of the
	 * search account.</p>
	 *
	 * @param acct The account to test.
	 *
	 * @return <B>true</B> if the account matches; <B>false</B> otherwise.
	 */
	public boolean matches(Account acct) {
		// A match means the search account is an ancestor of acct. The search account must be set
		// before matching.
		return searchAcct.isAncestorOf(acct);
	}

	/**
	 * <p>Formats the account name</p>
	 *
	 * @param acct The account to format.
	 *
	 * @return	the account name
	 */
	public String format(Account acct) {
		// Only the account's own name is shown, not a path through its parents.
		return acct.getAccountName();
	}
}
