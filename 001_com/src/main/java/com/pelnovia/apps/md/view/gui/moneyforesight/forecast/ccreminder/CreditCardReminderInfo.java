package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder;

/**
 * Settings for one credit card's reminder. A zero day or a null payment account means the value
 * has not been set, and isNotUsable reports it.
 */
public class CreditCardReminderInfo {

	private int statementDay;

	private int paymentDay;

	private String paymentAccountUUID;

	/**
	 * Defaults to true, so a freshly built instance counts as enabled until told otherwise.
	 */
	private boolean enabled = true;

	/**
	 * Getter for the statement day of month.
	 * @return A day of the month, or 0.
	 */
	public int getStatementDay() {
		return statementDay;
	}

	/**
	 * Setter for the statement day.
	 * @param statementDay A day of month, or 0. 
	 */
	public void setStatementDay(int statementDay) {
		this.statementDay = statementDay;
	}

	/**
	 * Getter for the payment day.
	 * @return A day of month, or 0.
	 */
	public int getPaymentDay() {
		return paymentDay;
	}

	/**
	 * Setter for the payment day.
	 * @param paymentDay A day of month, or 0.
	 */
	public void setPaymentDay(int paymentDay) {
		this.paymentDay = paymentDay;
	}

	/**
	 * Getter for the payment account ID.
	 * @return A UUID or null.
	 */
	public String getPaymentAccountUUID() {
		return paymentAccountUUID;
	}

	/**
	 * Setter for the payment account ID.
	 * @param paymentAccountUUID A UUID or null.
	 */
	public void setPaymentAccountUUID(String paymentAccountUUID) {
		this.paymentAccountUUID = paymentAccountUUID;
	}

	/**
	 * Helper method to tell whether these reminder settings appear to be usable.
	 * @return true if not usable; false if appears there's enough information to determine a payment event.
	 */
	public boolean isNotUsable() {
		// A disabled reminder is treated the same as one missing a day or payment account.
		return paymentAccountUUID == null || paymentDay == 0 || statementDay == 0 || !enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
