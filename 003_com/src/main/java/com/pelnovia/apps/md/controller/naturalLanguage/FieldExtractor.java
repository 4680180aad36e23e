package com.pelnovia.apps.md.controller.naturalLanguage;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class FieldExtractor {
	
	private String originalInput;
	private int date;
	private double value;
	private String description;
	private String valueString;
	private String dateString;
	
	// --------------------------
	// Public interface
	// --------------------------
	
	public FieldExtractor() {
		
	}
	
	/**
	 * Order matters. The value is found and cut out first, so amounts like "2.50" are not offered
	 * to the date parser. The date text is then cut out, and only the remainder becomes the
	 * description.
	 */
	public void parse(String input) {
		
		// Clearing state first keeps a reused extractor from carrying the previous input's value
		// or date text into this parse.
		reset();
		
		originalInput = input;
		
		// remove commas from the end of tokens
		String commaFreeInput = removeCommasFromEndOfTokens(originalInput);
		
		// extract value
		value = ExtractValue(commaFreeInput);
		
		// Only the first occurrence of the value text is removed. When no value was found,
		// valueString is still "" from reset, and the input passes through unchanged.
		String inputMinusValue = removeSubStringFromString(valueString, commaFreeInput);
		
		// extract date
		date = ExtractDateFrom(inputMinusValue);
		
		// If the date came from today's fallback, dateString stays "" from reset and nothing is
		// removed.
		String remainder = removeSubStringFromString(dateString, inputMinusValue);
		
		// clean up description
		description = cleanUpDescription(remainder);
	}
	
	// --------------------------
	// Implementation
	// --------------------------
	
	private void reset() {
		date=0;
		value=0.0;
		description="";
		valueString="";
		dateString="";
	}
	
	/**
	 * If any tokens end in a ",", remove it
	 */
	private String removeCommasFromEndOfTokens(String input) {
		ArrayList<String> tokens = getTokensFrom(input);
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			// Only one trailing comma per token is stripped. For example, "7th,," becomes "7th,".
			token = removeSuffix(token, ",");
			tokens.set(i, token);
		}
		return stringFromTokens(tokens);
	}
	
	private String removePrefix(String s, String prefix) {
		if (s.startsWith(prefix)) s = s.substring(prefix.length());
		return s;
	}
	
	private String removeSuffix(String s, String suffix) {
		if (s.endsWith(suffix)) s = s.substring(0, s.length() - suffix.length());
		return s;
	}
	
	/**
	 * Tokenizes string into tokens based on spaces
	 */
	private ArrayList<String> getTokensFrom(String input) {
		ArrayList<String> result = new ArrayList<String>();
		
		// Tokens are split on spaces only. Runs of spaces produce no empty tokens, but tabs stay
		// inside tokens.
		StringTokenizer st = new StringTokenizer(input, " ");
		while(st.hasMoreTokens())
			result.add(st.nextToken());
		
		return result;
	}
	
	private int ExtractDateFrom(String input) {
		/*
		 * 1. Natty parse
		 * 2. Convert to int
		 */
		
		//Natty parse
		com.joestelmach.natty.Parser parser = new com.joestelmach.natty.Parser();
		List<DateGroup> groups = parser.parse(input);
		
		// Check for error
		if (groups.size() == 0) {
			// When Natty finds no date in the whole string, the leading tokens are tried
			// separately, and the result falls back to today.
			return nattyDateFirstWorkAround(input);
		}
		
		// 0'th grouping asumed to be the best
		DateGroup group = groups.get(0);
		List dates = group.getDates();
		
		// Check for error
		if (dates.size() == 0) {
			return nattyDateFirstWorkAround(input);
		}
		
		//store out the input string that was parsed as
		//the date - this is so we can remove it from the
		//input string later
		dateString = group.getText();
		
		//Convert to int
		Date date = (Date)dates.get(0);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		return getDateIntFrom(c);		
	}
	
	/**
	 * Fallback used when Natty finds no date in the whole input:
	 * tries the leading tokens on their own.
	 */
	private int nattyDateFirstWorkAround(String input) {
		
		/**
		 * This function works by parsing each of these substrings and taking the
		 * longest one that contains a date:
		 * the first token, the first two tokens, the first three tokens.
		 * For example if the input was "Blah Blah Blah"
		 * parse("Blah")
		 * parse("Blah Blah")
		 * parse("Blah Blah Blah")
		 * If none contains a date, today is used.
		 */
		//************
		//Set up substrings
		//************
		String first = "";
		String firstSecond = "";
		String firstSecondThird = "";
		
		// At most the first three tokens are considered. A date that starts at the fourth token or
		// later is not found here.
		ArrayList<String> tokens = getTokensFrom(input);
		
		//"Blah"
		if (tokens.size() > 0) first = tokens.get(0);
		
		//"Blah Blah"
		if (tokens.size() > 1) firstSecond = first + " " + tokens.get(1);
		
		//"Blah Blah Blah"
		if (tokens.size() > 2) firstSecondThird = firstSecond + " " + tokens.get(2);
		
		//************
		//Initialize
		//************
		
		//"Blah"
		Parser parser1 = null;
		List<DateGroup> groups1 = null;
		
		//"Blah Blah"
		Parser parser2 = null;
		List<DateGroup> groups2 = null;
		
		//"Blah Blah Blah"
		Parser parser3 = null;
		List<DateGroup> groups3 = null;
		
		boolean firstIsDate = false;
		boolean firstSecondIsDate = false;
		boolean firstSecondThirdIsDate = false;
		
		//************
		//Parse
		//************
		
		//"Blah"
		if (first != "") {
			parser1 = new com.joestelmach.natty.Parser();
			groups1 = parser1.parse(first);
			
			if (groups1.size() != 0) {
				DateGroup group = groups1.get(0);
				List dates = group.getDates();
				
				if (dates.size() != 0) firstIsDate = true;
			}
		}
		
		//"Blah Blah"
		if (firstSecond != "") {
			parser2 = new com.joestelmach.natty.Parser();
			groups2 = parser2.parse(firstSecond);
			
			if (groups2.size() != 0) {
				DateGroup group = groups2.get(0);
				List dates = group.getDates();
				
				if (dates.size() != 0) firstSecondIsDate = true;
			}
		}
		
		//"Blah Blah Blah"
		if (firstSecondThird != "") {
			parser3 = new com.joestelmach.natty.Parser();
			groups3 = parser3.parse(firstSecondThird);
			
			if (groups3.size() != 0) {
				DateGroup group = groups3.get(0);
				List dates = group.getDates();
				
				if (dates.size() != 0) firstSecondThirdIsDate = true;
			}
		}
		
		//if the first three tokens are a date
		if (firstSecondThirdIsDate) {
			DateGroup group = groups3.get(0);
			List dates = group.getDates();
			
			//store out the input string that was parsed as
			//the date - this is so we can remove it from the
			//input string later
			dateString = group.getText();
			
			//Convert to int
			Date date = (Date)dates.get(0);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			
			return getDateIntFrom(c);
		}
		else if(firstSecondIsDate) {
			DateGroup group = groups2.get(0);
			List dates = group.getDates();
			
			//store out the input string that was parsed as
			//the date - this is so we can remove it from the
			//input string later
			dateString = group.getText();
			
			//Convert to int
			Date date = (Date)dates.get(0);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			
			return getDateIntFrom(c);
		}
		else if (firstIsDate) {
			DateGroup group = groups1.get(0);
			List dates = group.getDates();
			
			//store out the input string that was parsed as
			//the date - this is so we can remove it from the
			//input string later
			dateString = group.getText();
			
			//Convert to int
			Date date = (Date)dates.get(0);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			
			return getDateIntFrom(c);
		}
		
		//If we get here, we have run out of options
		//Simply return today
		return getToday();
	}
	
	/**
	 * Uses the default time zone and locale calendar for the current moment.
	 */
	private int getToday() {
		return getDateIntFrom(Calendar.getInstance());
	}
	
	/**
	 * The date is packed as yyyymmdd. For 7 September 2011: 7 + (8 + 1) * 100 + 2011 * 10000 =
	 * 20110907. Calendar months are zero-based, hence the + 1.
	 */
	private int getDateIntFrom(Calendar c) {
		int result = 0;
		// add days
		result += c.get(Calendar.DAY_OF_MONTH);
		// add month
		result += (c.get(Calendar.MONTH) + 1) * 100;
		// add year
		result += (c.get(Calendar.YEAR)) * 10000;
		
		return result;
	}
	
	/**
	 * Picks the token that best represents a numeric value and
	 * remembers its text in valueString. Returns 0 if none is found.
	 */
	private double ExtractValue(String input) {
		//Get tokens from input
		ArrayList<String> tokens = getTokensFrom(input);
		
		//Test to see if any of the tokens represent a numeric value
		ArrayList<ValueParser> possibleValues = new ArrayList<ValueParser>();
		
		// Every token is tested on its own, so a value can only be a single token; "10 .99" is not
		// read as one amount.
		for (String token: tokens) {
			ValueParser vp = new ValueParser(token);
			if (vp.isValue()) possibleValues.add(vp);
		}
		
		if (possibleValues.size() > 0) {
			ValueParser bestValue = getBestValueFrom(possibleValues);
						
			// valueString is set only when a value is found. Otherwise it stays "" and the method
			// returns 0.
			valueString = bestValue.string;
			
			return bestValue.getValue();
		}
		else return 0;
	}	
		
	
	/**
	 * A token with a currency prefix wins over plain numbers. In "10, stuff, ... USD10", USD10 is
	 * chosen over 10. Without a prefixed token, the earliest numeric token is taken.
	 */
	private ValueParser getBestValueFrom(ArrayList<ValueParser> possibleValues) {
		//If currency code prefix exists, then take this - otherwise,
		//just take the first one
		for (ValueParser vp: possibleValues) if (vp.hasCurrencyPrefix()) return vp;
		return possibleValues.get(0);
	}
	
	/**
	 * a simple function that joins tokens using a space
	 */
	private String cleanUpDescription(String description) {
		// tokenize, join with space
		String result = "";
		ArrayList<String> tokens = getTokensFrom(description);
		result = stringFromTokens(tokens);
		
		return result;
	}	
	/**
	 * Returns a copy of superString unchanged when subString is null or absent; otherwise removes
	 * only the first match.
	 */
	private String removeSubStringFromString(String subString, String superString) {
		String result = new String(superString);
		//If nothing to remove then just return
		if (subString == null) return result;
		if (superString.contains(subString) == false) return result;
		
		//otherwise
		//remove first instance of substring
		int index = superString.indexOf(subString);
		
		String front = superString.substring(0, index);
		String back = superString.substring(index + subString.length(), superString.length());
		result = front + back;
		return result;
	}
	
	/**
	 * Tokens are joined by single spaces; an empty list gives "".
	 */
	private String stringFromTokens(ArrayList<String> tokens) {
		String result = "";
		
		for (String token: tokens) {
			//nothing written yet, so omit the space before
			if (result.equals("")) result += token;
			//otherwise include space
			else result += " " + token;
		}
		
		return result;
	}
	
	public int getDateInt() {
		return date;
	}
	
	public double getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		return "Input: \"" + this.originalInput + "\" -> " + date + ", " + value + ", \"" + description + "\"";
	}
	
	public static void main(String[] args) {
		//Test
		Test test = new Test();
		test.run();
	}
	
	//**************************************************
	//Test class for internal testing
	//**************************************************
	private static class Test {
		private int testCount = 0;
		private int passes = 0;
		private int fails = 0;
		
		private int today;
		private int yesterday;
		private int tomorrow;
		private int twoDaysAgo;
		
		public Test() {
			//set up dates
			FieldExtractor test = new FieldExtractor();
			today = test.getToday();
			yesterday = today - 1;
			tomorrow = today + 1;
			twoDaysAgo = today - 2;
		}
		/**
		 * Expected dates such as 20110901 depend on the current year when the input gives no year.
		 * Inputs like "june 24th" resolve relative to when the test runs.
		 */
		public void run () {
			Test("today starbucks 2.50", today, 2.5, "starbucks");
			Test("2011/09/01 starbucks 2.50", 20110901, 2.5, "starbucks");
			Test("2011/09/01 starbucks $2.50", 20110901, 2.5, "starbucks");
			Test("today starbucks $2.50", today, 2.5, "starbucks");
			Test("yesterday starbucks $2.50", yesterday, 2.5, "starbucks");
			Test("tomorrow starbucks $2.50", tomorrow, 2.5, "starbucks");
			Test("thai food $10.99 september 1st", 20110901, 10.99, "thai food");
			
			Test("$2.40 coffee 5 sept 2011", 20110905, 2.40, "coffee");
			Test("$3 the day before yesterday newspaper", twoDaysAgo, 3.0, "newspaper");
			
			Test("meditation trip and bus fare 1500 september 7th", 20110907, 1500, "meditation trip and bus fare");
			Test("gift from mum -100.01 september 7th", 20110907, -100.01, "gift from mum");
			Test("test $24 september 7th", 20110907, 24.00, "test");
			Test("test $24", today, 24.00, "test");
			Test("$24 september 7th", 20110907, 24.00, "");
			Test("$24", today, 24.00, "");
			Test("september 7th,", 20110907, 0, "");
			Test("2, september 17th", 20110917, 2, "");
			Test("10, stuff, september 7th 2000 ", 20000907, 10.00, "stuff");
			Test("stuff, september 7th 2000, USD10 ", 20000907, 10.00, "stuff");
			Test("june 24th thai food $10", 20110624, 10.00, "thai food");
			Test("june 24th something", 20110624, 0, "something");
			Test("june 24th 2000 something $10", 20000624, 10, "something");
			
			
			printResults();
		}
		private void printResults() {
			String result = "";
			if (fails > 0) result = "FAIL";
			else result = "PASS";
			
			System.out.println("\nRESULT: " + result);
			System.out.println("Cases tested: " + testCount);
			System.out.println("Cases passed: " + passes);
			System.out.println("Cases failed: " + fails);
		}
		
		/**
		 * Values are compared with exact double equality, so each expected value must match the
		 * parsed double exactly.
		 */
		private void Test(String input, int expectedDate, double expectedValue, String expectedDescription) {
			testCount++;
			
			FieldExtractor fe = new FieldExtractor();
			fe.parse(input);
			
			System.out.println(fe.toString());
			
			if (fe.getDateInt() == expectedDate &&
				fe.getValue() == expectedValue &&
				fe.getDescription().equals(expectedDescription)) {
				passes++;
				System.out.println("PASS");
			}
			else {
				fails++;
				System.out.println("FAIL");
			}
		}
	}
}
