/*
 * Represents a holding of a security such as a stock, bond, CD or option as an Account whose
 * type-specific details live in the inherited parameters. The getters below read a parameter with
 * a default and the setters write it back, so nothing is cached here. Money amounts are stored as
 * text formatted by the account's currency type with '.' as the decimal mark and parsed back the
 * same way, and enum values are stored by ordinal.
 */
package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A SecurityAccount can track stocks, bonds, or CD's.
 */
public class SecurityAccount extends Account {
	
	
	/**
	 * Lower-case exchange code strings kept in a fixed order.
	 */
	public static final String[] EXCHANGE_CODES = 
		new String[] {
			"ase",
			"cbt",
			"cme",
			"nasdaq",
			"nyb",
			"nyx",
			"nym",
			"nyse",
			"otc",
			"pk",
			"ba",
			"vi",
			"ax",
			"sa",
			"to",
			"v",
			"ss",
			"sz",
			"co",
			"pa",
			"be",
			"bm",
			"du",
			"f",
			"hm",
			"ha",
			"mu",
			"sg",
			"de",
			"hk",
			"bo",
			"ns",
			"jk",
			"ta",
			"mi",
			"ks",
			"kq",
			"mx",
			"as",
			"nz",
			"ol",
			"si",
			"bc",
			"bi",
			"mf",
			"mc",
			"ma",
			"st",
			"sw",
			"two",
			"tw",
			"l"
		};
			

	/**
	 * Creates a security account.
	 */
	public SecurityAccount(String accountName, int accountID, CurrencyType stockID, Hashtable accountInfo,
			Vector subAccounts, Account parentAccount) {
		// Forwards the fixed values 4000 and 0 alongside the given arguments; stockID becomes the
		// account's currency type, which the name and money accessors below rely on.
		super(accountName, accountID, 4000, stockID, accountInfo, subAccounts, parentAccount, 0);
	}

	public String getAccountName() {
		// Shows the security's currency name when a currency type is set, and falls back to the
		// stored account name only when it is null.
		CurrencyType curr = getCurrencyType();
		if (curr!=null) {
			return curr.getName();
		} else {
			return super.getAccountName();
		}
	}

	// **********************************************************************************************
	// ********************************* SecurityAccount Methods ***************************************
	// **********************************************************************************************

	public String getBroker() {
		return getParameter("broker", "");
	}

	public void setBroker(String broker) {
		// String.valueOf turns a null broker into the text "null" rather than clearing the
		// parameter.
		setParameter("broker", String.valueOf(broker));
	}

	public String getBrokerPhone() {
		return getParameter("broker_ph", "");
	}

	public void setBrokerPhone(String brokerPhone) {
		setParameter("broker_ph", brokerPhone);
	}

	public SecurityType getSecurityType() {
		// The type is stored as its ordinal, defaulting to the ordinal of SecurityType.DEFAULT;
		// any exception from parsing or from fromInt is logged and DEFAULT is returned instead.
		try {
			String paramValue = getParameter("sec_type", Integer.toString(SecurityType.DEFAULT.ordinal()));
			return SecurityType.fromInt(Integer.parseInt(paramValue));
		} catch (Exception e) {
			System.err.println("Invalid security type: "+getParameter("sec_type", ""));
		}
		return SecurityType.DEFAULT;
	}

	public void setSecurityType(SecurityType newSecType) {
		setParameter("sec_type", String.valueOf(newSecType.ordinal()));
	}

	public String getSecuritySubType() {
		return getParameter("sec_subtype", "");
	}

	public void setSecuritySubType(String subType) {
		setParameter("sec_subtype", subType);
	}

	public String getCurrencyChoice() {
		return getParameter("currency_choice", "");
	}

	public void setCurrencyChoice(String curr) {
		setParameter("currency_choice", curr);
	}

	public long getDividend() {
		// Parsing follows the currency type's own format; an unset value parses the text "0".
		return getCurrencyType().parse(getParameter("sec_dividend", "0"), '.');
	}

	public void setDividend(long dividend) {
		setParameter("sec_dividend", getCurrencyType().format(dividend, '.'));
	}

	public String getExchange() {
		return getParameter("sec_exchange", "");
	}

	public void setExchange(String exchange) {
		setParameter("sec_exchange", exchange);
	}

	public boolean getUsesAverageCost() {
		// Average cost is assumed when the parameter is unset.
		return getBooleanParameter("cost_basis", true);
	}

	public void setUsesAverageCost(boolean method) {
		setParameter("cost_basis", method);
	}

	public double getAPR() {
		return getDoubleParameter("apr", 0);
	}

	public void setAPR(double rate) {
		setParameter("apr", rate);
	}

	// **********************************************************************************************
	// ********************************* CD Methods ***************************************
	// **********************************************************************************************

	public int getNumYears() {
		return getIntParameter("num_years", 0);
	}

	public void setNumYears(int yrs) {
		setParameter("num_years", yrs);
	}

	public CompoundingType getCompounding() {
		// Read back through CompoundingType.fromInt, defaulting to the ordinal of
		// CompoundingType.DEFAULT.
		return CompoundingType.fromInt(getIntParameter("compounding", CompoundingType.DEFAULT.ordinal()));
	}

	public void setCompounding(CompoundingType cmp) {
		setParameter("compounding", String.valueOf(cmp.ordinal()));
	}

	public long getFaceValue() {
		return getCurrencyType().parse(getParameter("face_value", "0"), '.');
	}

	public void setFaceValue(long value) {
		setParameter("face_value", getCurrencyType().format(value, '.'));
	}

	// **********************************************************************************************
	// ********************************* Bond Methods ***************************************
	// **********************************************************************************************

	public long getMaturity() {
		// Returned as the raw stored long, or 0 when unset.
		return getLongParameter("maturity", 0);
	}

	public void setMaturity(long date) {
		setParameter("maturity", date);
	}

	public int getBondType() {
		return getIntParameter("bond_type", 0);
	}

	public void setBondType(int type) {
		setParameter("bond_type", type);
	}

	// **********************************************************************************************
	// ********************************* Option Methods ***************************************
	// **********************************************************************************************

	public boolean getPut() {
		// The flag defaults to true, so an option with no stored value reads as a put.
		return getBooleanParameter("option", true);
	}

	public void setPut(boolean put) {
		setParameter("option", put);
	}

	public double getOptionPrice() {
		// The float literal 0.0f is widened to the double default 0.0.
		return getDoubleParameter("option_price", 0.0f);
	}

	public void setOptionPrice(double price) {
		setParameter("option_price", price);
	}

	public long getStrikePrice() {
		// Unlike the other money getters, this one uses "0.0" as the default text.
		return getCurrencyType().parse(getParameter("strike", "0.0"), '.');
	}

	public void setStrikePrice(long strike) {
		setParameter("strike", getCurrencyType().format(strike, '.'));
	}

	public int getMonth() {
		return getIntParameter("month", 0);
	}

	public void setMonth(int month) {
		setParameter("month", month);
	}
}
