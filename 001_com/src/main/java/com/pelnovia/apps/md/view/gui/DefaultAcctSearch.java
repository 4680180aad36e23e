package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;

import java.util.Vector;

/**
 * An account filter that allows certain account options to be
 * turned on and off.
 */

public class DefaultAcctSearch implements AcctFilter {

	public static final int			FORMAT_FULL_PATH	= 0;
	public static final int			FORMAT_INDENTED		= 1;
	
	/**
	 * Accounts listed here are hidden. The list may hold the same account more than once.
	 */
	private Vector<Account>	dontShowAccounts;
	/**
	 * When null, accounts are not limited to any subtree.
	 */
	private Account				parentAccount			= null;
	private Account				containerAccount		= null;
	
	private boolean				showOnlyOnlineBankingCandidates = false;
	private boolean				showOnlyOnlineBillPayCandidates = false;

	private int					formatMethod			= FORMAT_INDENTED;
	private boolean				hideInactive			= false;
	
	private boolean				showBankAccounts		= false;
	private boolean				showExpenseAccounts		= false;
	private boolean				showIncomeAccounts		= false;
	private boolean				showRootAccounts		= false;
	private boolean				showInvestAccounts		= false;
	private boolean				showCreditCardAccounts	= false;
	private boolean				showLoanAccounts		= false;
	private boolean				showSecurityAccounts	= false;
	private boolean				showAssetAccounts		= false;
	private boolean				showLiabilityAccounts	= false;
	private boolean				showOtherAccounts		= false;
	

	public DefaultAcctSearch() {
		dontShowAccounts = new Vector<Account>();
	}
	
	public void setFormatMethod(int fmtMethod) {
		formatMethod = fmtMethod;
	}
	
	/** Does the account match? */

	public boolean matches(Account acct) {
		// Checks run in a fixed order: inactive accounts are rejected before anything else, and
		// either "only candidates" flag then decides alone, skipping the type, exclusion,
		// descendant and container checks.
		if (acct.getAccountOrParentIsInactive())
			return false;			
		if (showOnlyOnlineBankingCandidates) 
			return acct.isOnlineBankingCandidate();
        if (showOnlyOnlineBillPayCandidates)
            return acct.isOnlineBillpayCandidate();
        if (!accountTypeIsViewable(acct.getAccountType()))
			return false;
		if (dontShowAccounts.contains(acct))
			return false;
		if ((parentAccount != null) && (!acct.isDescendantOf(parentAccount)))
			return false;
		// Hiding needs all three at once: a zero balance, the hide-on-home-page setting, and
		// hideInactive on. A zero-balance account that is not hidden on the home page still
		// matches.
		if ((hideInactive) && (acct.getBalance() == 0) && (acct.getHideOnHomePage()))
			return false;
		// The container itself is never offered, so an account cannot be picked as its own
		// container.
		if ((acct != null) && (containerAccount == acct))
            return false;
		return true;
	}
	
	/**
	 * Any type without a flag of its own falls to showOtherAccounts. All flags start false, so a
	 * new filter matches nothing until some types are turned on.
	 */
	private final boolean accountTypeIsViewable(Account.AccountType acctType) {
	    switch( acctType ) {
		    case BANK:         return showBankAccounts;
		    case EXPENSE:      return showExpenseAccounts;
		    case INCOME:       return showIncomeAccounts;
		    case ROOT:         return showRootAccounts;
		    case INVESTMENT:   return showInvestAccounts;
		    case CREDIT_CARD:  return showCreditCardAccounts;
		    case SECURITY:     return showSecurityAccounts;
		    case LOAN:         return showLoanAccounts;
		    case ASSET:        return showAssetAccounts;
		    case LIABILITY:    return showLiabilityAccounts;
		    default:           return showOtherAccounts;
	    }
	}

	/** Format this account to a string */
	public String format(Account acct) {
		// Any value other than FORMAT_FULL_PATH, including an unknown one, gives the indented
		// name.
		switch (formatMethod) {
			case FORMAT_FULL_PATH :
				return acct.getFullAccountName();
			default :
				return acct.getIndentedName();
		}
	}
	
	public void clearDontShowAccounts() {
		dontShowAccounts.removeAllElements();
	}
	
	/**
	 * Set up to only to show accounts that are descendants of the given account. 
	 */
	public void setShowOnlyDescendantsOf(Account acct) {
	    parentAccount = acct;
	}
	
	/**
	 * this setting turns off the other types of accounts, and restricts us to online banking candidates.
	 */
	public void setShowOnlyOnlineBankingCandidates(boolean val) {
		showOnlyOnlineBankingCandidates = val;
	}
    public void setShowOnlyOnlineBillPayCandidates(boolean val) {
        showOnlyOnlineBillPayCandidates = val;
    }
	
	/** Should an account be shown? */

	public void setShowAccount(Account account, boolean val) {
		if (account == null)
			return;
		if (val) {
			// Each call with false adds one more entry, so every copy is removed here until none
			// is left.
			if (dontShowAccounts.contains(account)) {
				while (dontShowAccounts.removeElement(account));
			}
		} else {
			dontShowAccounts.addElement(account);
		}
	}

	/** Should inactive accounts be hidden? */

	public void setDontShowInactiveAccounts(boolean hideInactive) {
		this.hideInactive = hideInactive;
	}

	/**
	 * Turn on all of the type flags.
	 */	
	public void showAllAccountTypes() {
		showBankAccounts		= true;
		showExpenseAccounts		= true;
		showIncomeAccounts		= true;
		showRootAccounts		= true;
		showInvestAccounts		= true;
		showCreditCardAccounts	= true;
		showLoanAccounts		= true;
		showSecurityAccounts	= true;
		showAssetAccounts		= true;
		showLiabilityAccounts	= true;
		showOtherAccounts		= true;		
	}
	
	/**
	 * Enable or disable display of bank account types.
	 */	
	public void setShowBankAccounts(boolean val) {
		if (val != showBankAccounts)
			showBankAccounts = val;
	}

	/**
	 * Enable or disable display of expense account types.
	 */	
	public void setShowExpenseAccounts(boolean val) {
		if (val != showExpenseAccounts)
			showExpenseAccounts = val;
	}

	/**
	 * Enable or disable display of income account types.
	 */	
	public void setShowIncomeAccounts(boolean val) {
		if (val != showIncomeAccounts)
			showIncomeAccounts = val;
	}

	/**
	 * Enable or disable display of root account types.
	 */	
	public void setShowRootAccounts(boolean val) {
		if (val != showRootAccounts)
			showRootAccounts = val;
	}

	/**
	 * Enable or disable display of investment account types.
	 */	
	public void setShowInvestAccounts(boolean val) {
		if (val != showInvestAccounts)
			showInvestAccounts = val;
	}

	/**
	 * Enable or disable display of credit card account types.
	 */	
	public void setShowCreditCardAccounts(boolean val) {
		if (val != showCreditCardAccounts)
			showCreditCardAccounts = val;
	}

	/**
	 * Enable or disable display of loan account types.
	 */	
	public void setShowLoanAccounts(boolean val) {
		if (val != showLoanAccounts)
			showLoanAccounts = val;
	}

	/**
	 * Enable or disable display of security account types.
	 */	
	public void setShowSecurityAccounts(boolean val) {
		if (val != showSecurityAccounts)
			showSecurityAccounts = val;
	}

	/**
	 * Enable or disable display of asset account types.
	 */	
	public void setShowAssetAccounts(boolean val) {
		if (val != showAssetAccounts)
			showAssetAccounts = val;
	}

	/**
	 * Enable or disable display of liability account types.
	 */	
	public void setShowLiabilityAccounts(boolean val) {
		if (val != showLiabilityAccounts)
			showLiabilityAccounts = val;
	}

	/**
	 * Enable or disable display of other account types.
	 */	
	public void setShowOtherAccounts(boolean val) {
		if (val != showOtherAccounts)
			showOtherAccounts = val;
	}

	
	public void setContainerAccount(Account acct) {
		if (containerAccount != acct)
			containerAccount = acct;
	}

	public Account getContainerAccount() {
		return containerAccount;
	}


}
