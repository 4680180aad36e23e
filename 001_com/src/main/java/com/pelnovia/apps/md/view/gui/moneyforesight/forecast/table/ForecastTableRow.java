/*
 * Holds one immutable line of the forecast transactions table: account, row type, category,
 * description, int date, an optional transaction amount, the account balance, and an
 * overdue-reminder flag. Both amounts are formatted to text in the account's currency once, when
 * the row is built. Table rendering then reads these ready strings, while the raw numbers stay
 * available for choosing colours.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.BlankStringException;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter;

import java.util.Optional;

public class ForecastTableRow {

	/**
	 * Row kinds, shown as they are in the table's Type column.
	 */
	public static enum Type {
		BAL,
		CRED,
		REM,
		TXN;
	}

	private final String accountName;
	private final Type type;
	private final String categoryName;
	private final String txnDescription;
	private final String formattedAmount;
	/**
	 * Empty for rows that carry no transaction amount, such as a current-balance row; the table
	 * treats empty as zero when choosing a colour.
	 */
	private final Optional<Double> txnAmount;
	private final double accountBalanceInAccountCurrency;
	private final String accountBalanceInAccountCurrencyFormatted;
	private final int txnDate;
	private final boolean overdueReminderTxn;

	/**
	 * accountName must be non-blank, and type, txnDescription and accountCurrencyType non-null;
	 * categoryName is not checked and may be null, as it is for current-balance rows.
	 */
	public ForecastTableRow(String accountName, String categoryName, Type type,
			String txnDescription, CurrencyType accountCurrencyType, Optional<Double> txnAmount,
			double accountBalanceInAccountCurrency, int txnDate, boolean overdueReminderTxn) {


		BlankStringException.throwIfNullOrBlank(accountName, "accountName");
		NullArgumentException.throwIfNull(type, "type");
		NullArgumentException.throwIfNull(txnDescription, "txnDescription");
		NullArgumentException.throwIfNull(accountCurrencyType, "accountCurrencyType");
		NullArgumentException.throwIfNull(txnDate, "txnDate");

		this.accountName = accountName;
		this.categoryName = categoryName;
		this.type = type;
		this.txnDescription = txnDescription;
		this.txnDate = txnDate;
		this.overdueReminderTxn = overdueReminderTxn;

		this.txnAmount = txnAmount;
		this.formattedAmount = AmountFormatter.getFormattedAmount(txnAmount, accountCurrencyType);

		this.accountBalanceInAccountCurrency = accountBalanceInAccountCurrency;
		this.accountBalanceInAccountCurrencyFormatted = AmountFormatter.getFormattedAmount(
				accountBalanceInAccountCurrency,
				accountCurrencyType);
	}

	public int getTxnDate() {
		return txnDate;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getFormattedAmount() {
		return formattedAmount;
	}

	public double getAccountBalanceInAccountCurrency() {
		return accountBalanceInAccountCurrency;
	}

	public String getAccountBalanceInAccountCurrencyFormatted() {
		return accountBalanceInAccountCurrencyFormatted;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getTxnDescription() {
		return txnDescription;
	}


	public boolean isOverdueReminderTxn() {
		return overdueReminderTxn;
	}

	public Optional<Double> getTxnAmount() {
		return txnAmount;
	}

	public Type getType() {
		return type;
	}

}
