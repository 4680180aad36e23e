package com.pelnovia.apps.md.controller.naturalLanguage;

/**
 * A token is an amount if Double.parseDouble accepts it after at most one leading symbol from
 * currencySymbols, so "USD10" gives 10. string keeps the whole token, symbol included, so the
 * caller can cut it out.
 */
public class ValueParser {
	
	// Tries to extract the value from a string
	private static String[] currencySymbols = {"$", "€", "¥", "£", "USD"};
	
	public String string = ""; // this is the string that was used to parse the value from
	
	private String s;
	public double value = 0;
	private boolean isValue = false;
	private boolean hasCurrencyPrefix = false;
	
	public ValueParser(String s) {
		string = s;
		s = removeCurrencySymbolFrom(s);
		
		try {
			value = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			isValue = false;
			return;
		}
		isValue = true;
	}
	
	public boolean isValue() {
		return isValue;
	}
	
	public boolean hasCurrencyPrefix() {
		return hasCurrencyPrefix;
	}
	
	public double getValue() {
		return value;
	}
	
	private String removeCurrencySymbolFrom(String string) {
		// see if the string starts with any of the currency symbols
		for (String symbol : currencySymbols) {
			if (string.startsWith(symbol)) {
				hasCurrencyPrefix = true;
				return string.substring(symbol.length());
			}
		}
		return string;
	}

}
