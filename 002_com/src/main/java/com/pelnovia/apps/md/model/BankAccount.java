package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a bank account within Money Dance. It is a subclass of
 * the Account class.
 */
public class BankAccount extends Account {
	/**
	 * Create a new instance.
	 * 
	 * @param name
	 *            name of account
	 * @param accountID
	 *            unique id of the account
	 * @param currency
	 *            currency used by the account
	 * @param accountInfo
	 *            hash table containing the data for this new account
	 */
	public BankAccount(String name, int accountID, CurrencyType currency, Hashtable accountInfo, Vector subAccounts, Account parent,
			long startBalance) {
		// 1000 is the bank account type
		super(name, accountID, 1000, currency, accountInfo, subAccounts, parent, startBalance);
	}

	/**
	 * This method retrieves the name of the bank for this account.
	 * 
	 * @return the bank name
	 */
	public String getBankName() {
		// An account with no stored bank name yields an empty string, never null.
		return (getParameter("bank_name", ""));
	}

	/**
	 * This method sets the name of the bank for this account.
	 * 
	 * @param name
	 *            the name of the bank
	 */
	public void setBankName(String name) {
		// String.valueOf turns a null name into the text "null" and stores that, so clearing needs
		// an empty string instead.
		setParameter("bank_name", String.valueOf(name));
	}

	/**
	 * This method retrieves the bank account number of this account.
	 * 
	 * @return the bank account number
	 */
	public String getBankAccountNumber() {
		// An account with no stored number yields an empty string, never null.
		return (getParameter("bank_account_number", ""));
	}

	/**
	 * This method sets the bank account number of this account.
	 * 
	 * @param number
	 *            the bank account number
	 */
	public void setBankAccountNumber(String number) {
		// As with the bank name, a null number is stored as the text "null".
		setParameter("bank_account_number", String.valueOf(number));
	}
}
