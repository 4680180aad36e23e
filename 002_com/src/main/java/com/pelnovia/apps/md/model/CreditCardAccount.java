/*
 * Stores credit card details in the account's string parameters. Monetary fields go through the
 * account's currency type with '.' as the decimal separator, and the APR is stored as rate text.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class CreditCardAccount extends Account {

	public CreditCardAccount(String accountName, int accountNum, CurrencyType currencyType, 
			Hashtable info, Vector subAccounts, Account parent, long startBal) {
		// 2000 is the credit card account type
		super(accountName, accountNum, 2000, currencyType,
				info, subAccounts, parent, startBal);
	}
	
	public String getBankName() {
		return getParameter("bank_name", "");
	}
	
	/**
	 * String.valueOf turns a null argument into the text "null" before it is stored.
	 */
	public void setBankName(String bankName) {
		setParameter("bank_name", String.valueOf(bankName));
	}
	
	/**
	 * The OFX account number and the card number share the "bank_account_number" parameter.
	 */
	public String getOFXAccountNumber() {
		return getCardNumber();
	}
	
	public void setOFXAccountNumber(String accountNumber) {
		setCardNumber(accountNumber);
	}
	
	public String getCardNumber() {
		return getParameter("bank_account_number", "");
	}
	
	public void setCardNumber(String cardNumber) {
		setParameter("bank_account_number", String.valueOf(cardNumber));
	}
	
	/**
	 * Defaults to 1 when the parameter is missing.
	 */
	public int getCardExpirationMonth() {
		return getIntParameter("exp_month", 1);
	}
	
	public void setCardExpirationMonth(int expMonth) {
		setParameter("exp_month", expMonth);
	}

	public int getCardExpirationYear() {
		return getIntParameter("exp_year", 2000);
	}
	
	public void setCardExpirationYear(int expYear) {
		setParameter("exp_year", expYear);
	}
	
	public double getAPRPercent() {
		return StringUtils.parseRate(getParameter("apr", "0.0"), '.');
	}
    
	public void setAPRPercent(double apr) {
		setParameter("apr", StringUtils.formatRate(apr, '.'));
	}
	
	public long getAnnualFee() {
		// The stored text is parsed back into the currency's long amount, with "0" used when the
		// parameter is absent.
		return getCurrencyType().parse(getParameter("ann_fee", "0"), '.');
	}
    
	public void setAnnualFee(long annualFee) {
		setParameter("ann_fee", getCurrencyType().format(annualFee, '.'));
	}

	public long getCreditLimit() {
		return getCurrencyType().parse(getParameter("credit_limit", "0"), '.');
	}
    
	public void setCreditLimit(long limit) {
		setParameter("credit_limit", getCurrencyType().format(limit, '.'));
	}
}
