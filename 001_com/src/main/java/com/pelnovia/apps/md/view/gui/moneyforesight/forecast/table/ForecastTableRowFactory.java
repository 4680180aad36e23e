/*
 * Builds ForecastTableRow objects from an Account, taking its full name and currency and turning
 * stored long amounts into doubles through the account's CurrencyType. The three factory methods
 * differ in which values they convert and whether they mark the row as an overdue reminder.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;

import java.util.Optional;

public class ForecastTableRowFactory {

	public static ForecastTableRow currentBalanceRow(Account account, int date,
			ForecastTableRow.Type type) {

		long startingBalance = account.getCurrentBalance();
		CurrencyType currencyType = account.getCurrencyType();
		double accountStartingBalanceDouble = currencyType.getDoubleValue(startingBalance);
		String accountName = account.getFullAccountName();

		// A balance row has no category, no transaction amount and the fixed description "Current
		// Balance"; its balance column shows the account's current balance.
		return new ForecastTableRow(accountName, null, type, "Current Balance", currencyType,
				Optional.empty(), accountStartingBalanceDouble, date, false);
	}

	public static ForecastTableRow overdueReminderRow(Account account, String categoryName,
			ForecastTableRow.Type type, String txnDescription,
			long txnValue, long runningBalance, int txnDate) {

		String accountName = account.getFullAccountName();
		CurrencyType accountCurrencyType = account.getCurrencyType();
		double txnValueAsDouble = accountCurrencyType.getDoubleValue(txnValue);
		double runningBalanceAsDouble = accountCurrencyType.getDoubleValue(runningBalance);

		// Both the transaction value and the running balance are converted from longs, and the row
		// is flagged as overdue.
		return new ForecastTableRow(accountName, categoryName, type,
				txnDescription, accountCurrencyType, Optional.of(txnValueAsDouble),
				runningBalanceAsDouble, txnDate, true);
	}

	public static ForecastTableRow futureReminderRow(
			Account account,
			String categoryName,
			ForecastTableRow.Type type,
			String txnDescription,
			long txnValueInAccountCurrency,
			double accountBalanceInAccountCurrency,
			int txnDate) {

		String accountName = account.getFullAccountName();
		CurrencyType accountCurrencyType = account.getCurrencyType();
		double txnAmount = accountCurrencyType.getDoubleValue(txnValueInAccountCurrency);

		// Unlike overdueReminderRow, the balance arrives already as a double and is passed on
		// unconverted; only the transaction value is converted, and the row is not flagged.
		return new ForecastTableRow(accountName, categoryName, type,
				txnDescription, accountCurrencyType, Optional.of(txnAmount),
				accountBalanceInAccountCurrency, txnDate, false);
	}

}
