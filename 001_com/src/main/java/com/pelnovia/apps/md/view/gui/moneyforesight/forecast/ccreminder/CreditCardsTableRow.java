/*
 * Holds one editable table row: a fixed, non-null credit card account plus a statement day,
 * payment day, optional payment account and enabled flag. CreditCardsTableModel changes these
 * fields in place, and the dialog reads them back to build the saved reminder info.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

public class CreditCardsTableRow {

	private final Account creditCardAccount;

	/* The day of the month */
	private int statementDay;
	
	/**
	 * Day of month like statementDay; 0 means unset.
	 */
	private int paymentDay;

	private Account paymentAccount;

	private boolean enabled;

    /**
     * Only the card account is checked. A null payment account and days of 0 are accepted for
     * cards without reminder settings.
     */
    public CreditCardsTableRow(Account creditCardAccount, Account paymentAccount, int statementDay, int paymentDay, boolean enabled) {
    	
		NullArgumentException.throwIfNull(creditCardAccount, "creditCardAccount");

		this.creditCardAccount = creditCardAccount;
		this.statementDay = statementDay;
		this.paymentDay = paymentDay;
		this.paymentAccount = paymentAccount;
		this.enabled = enabled;
		
	}

	public int getStatementDay() {
		return statementDay;
	}

	public int getPaymentDay() {
		return paymentDay;
	}

	public void setPaymentAccount(Account paymentAccount) {
		this.paymentAccount = paymentAccount;
	}
	
	/**
	 * Gives the payment account's UUID for saving, or null when no account is chosen.
	 */
	public String getPaymentAccountId() {
		
		if (paymentAccount == null) {
			return null;
		}
		
		return paymentAccount.getUUID();
		
	}

	public void setStatementDay(int statementDay) {
		this.statementDay = statementDay;
	}

	public void setPaymentDay(int paymentDay) {
		this.paymentDay = paymentDay;
	}

	public Account getCreditCardAccount() {
		return creditCardAccount;
	}

    public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

    public Account getPaymentAccount() {
    	return paymentAccount;
    }

}
