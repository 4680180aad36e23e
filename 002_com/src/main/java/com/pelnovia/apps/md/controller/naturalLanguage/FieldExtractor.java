package com.pelnovia.apps.md.controller.naturalLanguage;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Splits one free-text entry into a yyyymmdd date, an amount and a description. Each parse call
 * replaces all earlier results, so one instance can be reused.
 */
public class FieldExtractor {
	// this class extracts the important transaction fields from an input string
	// for example, given: "today starbucks coffee 2.50" 
	// it should return: today's date as yyyymmdd, 2.50, "starbucks coffee"
	
	private String originalInput;
	
	// return values
	private int date;
	private double value;
	private String description;
	
	// values extracted from the original 
	private String valueString;
	private String dateString;
	
	/**
	 * The order is fixed. The amount is found and cut out first, so the date parser never sees the
	 * amount token. Then the matched date text is cut out, and whatever is left becomes the
	 * description.
	 */
	public void parse(String input) {

		reset(); // reset all the temp and return values
		
		originalInput = input;
		
		String commaFreeInput = removeCommasFromEndOfTokens(originalInput);

		// extract the value first
		value = ExtractValue(commaFreeInput);
				
		// remove the value string from the original input
		String inputMinusValue = removeSubStringFromString(valueString, commaFreeInput);
				
		// extract the date
		date = ExtractDateFrom(inputMinusValue);
		
		// remove the date string from the input again
		String remainder = removeSubStringFromString(dateString, inputMinusValue);
				
		// cleanup the remaining input and it is the description.
		description = cleanUpDescription(remainder);
	}

	/**
	 * Clears the previous call's results. Without this, a parse that finds no amount or no date
	 * would cut the old strings out of the new input.
	 */
	private void reset() {
		date = 0;
		value = 0;
		description = "";
		valueString = "";
		dateString = "";
	}
	
	private String removePrefix(String s, String prefix) {
		if (s.startsWith(prefix)) {
			return s.substring(prefix.length());
		}
		return s;
	}
	
	private String removeSuffix(String s, String suffix) {
		if (s.endsWith(suffix)) {
			return s.substring(0, s.length() - suffix.length());
		}
		return s;
	}
	
	/**
	 * Strips one trailing comma per token and rejoins with single spaces, so "10, stuff," becomes
	 * "10 stuff" and "2," can parse as an amount.
	 */
	private String removeCommasFromEndOfTokens(String input) {
		// first split into tokens
		ArrayList<String> tokens = getTokensFrom(input);
		for (int i=0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			token = removeSuffix(token, ",");
			tokens.set(i,  token);
		}
		return stringFromTokens(tokens);
	}
	
	/**
	 * Splits on the space character only: tabs stay inside tokens, runs of spaces yield no empty
	 * tokens, and blank input gives an empty list.
	 */
	private ArrayList<String> getTokensFrom(String input) {
		ArrayList<String> result = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(input, " ");
        while(st.hasMoreTokens()) {
            result.add(st.nextToken());
        }
		return result;
	}

	/**
	 * Only the first group and its first date are used. When natty finds nothing, the leading
	 * tokens are tried instead, and today is the last resort, so the result is never 0.
	 */
	private int ExtractDateFrom(String input) {
		int result;
		// use nlp to extract the date

		Parser parser = new Parser();
		List<DateGroup> groups = parser.parse(input);
		if (groups.size() == 0) {
			// no date found - try extracting it out of the first few tokens
			return nattyDateFirstWorkAround(input);
		}
		DateGroup group = groups.get(0);
		List dates = group.getDates();
		if (dates.size() == 0) {
			// no date found - try extracting it out of the first few tokens
			return nattyDateFirstWorkAround(input);
		}
		
		// all good, let's get the date as a string first
		dateString = group.getText();
		
		Date date = (Date) dates.get(0);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		// then extract the date into a number
		result = getDateIntFrom(c);
		return result;
	}
	
	/**
	 * Tries the first one, two and three tokens as dates and keeps the longest one natty accepts.
	 * A date later in the text is not found here. If none match, returns today and leaves
	 * dateString empty, so nothing is cut from the description.
	 */
	private int nattyDateFirstWorkAround(String input) {
		// first just try parsing the first part of the input
		// put the first, then the first + second and finally the first + second + third words
		// into natty and see if any of them return a date
		String first = "";
		String firstSecond = "";
		String firstSecondThird = "";
		
		ArrayList<String> tokens = getTokensFrom(input);
		if (tokens.size() > 0) {
			first = tokens.get(0);
		}
		if (tokens.size() > 1) {
			firstSecond = first + " " + tokens.get(1);
		}
		if (tokens.size() > 2) {
			firstSecondThird = firstSecond + " " + tokens.get(2);
		}
		
		Parser parser1 = null;
		Parser parser2 = null;
		Parser parser3 = null;
		
		List<DateGroup> groups1 = null;
		List<DateGroup> groups2 = null;
		List<DateGroup> groups3 = null;

		boolean firstIsDate = false;
		boolean firstSecondIsDate = false;
		boolean firstSecondThirdIsDate = false;
		
		if (first != "") {
			parser1 = new Parser();
			groups1 = parser1.parse(first); 
			if (groups1.size() != 0) {
				DateGroup group = groups1.get(0);
				List dates = group.getDates();
				if (dates.size() != 0) {
					firstIsDate = true;
				}
			}
		}

		if (firstSecond != "") {
			parser2 = new Parser();
			groups2 = parser2.parse(firstSecond); 
			if (groups2.size() != 0) {
				DateGroup group = groups2.get(0);
				List dates = group.getDates();
				if (dates.size() != 0) {
					firstSecondIsDate = true;
				}
			}
		}

		if (firstSecondThird != "") {
			parser3 = new Parser();
			groups3 = parser3.parse(firstSecondThird); 
			if (groups3.size() != 0) {
				DateGroup group = groups3.get(0);
				List dates = group.getDates();
				if (dates.size() != 0) {
					firstSecondThirdIsDate = true;
				}
			}
		}
		
		// returned result, use the longest date one
		if (firstSecondThirdIsDate) {
			DateGroup group = groups3.get(0);
			List dates = group.getDates();
			// then extract the date string and save for later use.
			dateString = group.getText();
			// and extract the date as a number
			Date date = (Date) dates.get(0);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			return getDateIntFrom(c);
		}
		
		if (firstSecondIsDate) {
			DateGroup group = groups2.get(0);
			List dates = group.getDates();
			// then extract the date string and save for later use.
			dateString = group.getText();
			// and extract the date as a number
			Date date = (Date) dates.get(0);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			return getDateIntFrom(c);
		}
		
		if (firstIsDate) {
			DateGroup group = groups1.get(0);
			List dates = group.getDates();
			// then extract the date string and save for later use.
			dateString = group.getText();
			// and extract the date as a number
			Date date = (Date) dates.get(0);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			return getDateIntFrom(c);
		}
		
		// not found, just return today
		return getToday();
	}
	
	private int getToday() {
		return getDateIntFrom(Calendar.getInstance());
	}
	
	/**
	 * Packs the date as yyyymmdd: 1 September 2011 gives 20110000 + 9*100 + 1 = 20110901.
	 * Calendar.MONTH counts from 0, hence the +1.
	 */
	private int getDateIntFrom(Calendar c) {
		int result = 0;
		result += c.get(Calendar.DAY_OF_MONTH);
		result += (c.get(Calendar.MONTH) + 1) * 100; // The first month of the year in the Gregorian and Julian calendars is JANUARY which is 0
		result += (((c.get(Calendar.YEAR))) * 10000);
		return result;
	}
	
	/**
	 * Every token that ValueParser accepts is a candidate. With none, returns 0 and leaves
	 * valueString empty, so no amount and an amount of 0 look the same to callers.
	 */
	private double ExtractValue(String input) {
		// collect every token that parses as a value
		
		ArrayList<String> tokens = getTokensFrom(input);
		ArrayList<ValueParser> possibleValues = new ArrayList<ValueParser>(); 
		for (String token: tokens) {
			ValueParser vp = new ValueParser(token);
			if (vp.isValue()) {
				possibleValues.add(vp);
			}
		}
		
		// Now I have some possible values, which one to pick?
		if (possibleValues.size() > 0) {
			// fairly arbitrary approach, but I will pick the first one I find that has a currency symbol, else the first in the list
			ValueParser bestValue = getBestValueFrom(possibleValues);
			valueString = bestValue.string;
			return bestValue.getValue();
		}
		return 0;
	}
	
	/**
	 * The caller guarantees a non-empty list. A currency-prefixed token wins over plain numbers
	 * wherever it sits, so in "2 $5" the amount is 5 and "2" stays in the text.
	 */
	private ValueParser getBestValueFrom(ArrayList<ValueParser> possibleValues) {
		for (ValueParser vp : possibleValues) {
			if (vp.hasCurrencyPrefix()) {
				return vp;
			}
		}
		return possibleValues.get(0);
	}

	private String cleanUpDescription(String description) {
		// for now, just remove additional whitespace...
		String result = "";
		ArrayList<String> tokens = getTokensFrom(description);
		result = stringFromTokens(tokens);
		return result;
	}
	
	/**
	 * Removes only the first occurrence, by plain character match, so it can cut from inside a
	 * word: removing "ab" from "xabyab" gives "xyab". Leftover spaces are collapsed later by
	 * cleanUpDescription.
	 */
	private String removeSubStringFromString(String subString, String superString) {
		// might have multiple occurences, but for now, just find the first and remove it
		String result = new String(superString);
		if (subString == null) {
			return result;
		}
		if (!superString.contains(subString)) {
			return result;
		}
		int index = superString.indexOf(subString);
		String front = superString.substring(0, index);
		String back = superString.substring(index + subString.length(), superString.length());
		result = front + back;
		return result;
	}
	
	/**
	 * Joins with single spaces; an empty list gives "".
	 */
	private String stringFromTokens(ArrayList<String> tokens) {
		String result = "";
		for(String token : tokens) {
			if (result.equals("")) {
				result += token;
			} else {
				result += " " + token;
			}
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
		return "Input: \"" + originalInput + "\" -> " + date + ", " + value + ", \"" + description + "\"";
	}
	
	public static void main(String[] args) {
		Test test = new Test();
		test.run();
	}
	
	private static class Test {

		private int testCount = 0;
		private int passes = 0;
		private int fails = 0;

		private int today;
		private int yesterday;
		private int tomorrow;
		private int twoDaysAgo;
		
		public Test() {
			FieldExtractor test = new FieldExtractor();
			today = test.getToday();
			yesterday = today - 1;
			tomorrow = today + 1;
			twoDaysAgo = today - 2;
		}
		
		public void run() {
			Test("today starbucks 2.50", today, 2.5, "starbucks");
			Test("2011/09/01 starbucks 2.50", 20110901, 2.5, "starbucks");
			Test("2011/09/01 starbucks $2.50", 20110901, 2.5, "starbucks");
			Test("today starbucks $2.50", today, 2.5, "starbucks");
			Test("yesterday starbucks $2.50", yesterday, 2.5, "starbucks");
			Test("tomorrow starbucks $2.50", tomorrow, 2.5, "starbucks");
			Test("thai food $10.99 september 1st", 20110901, 10.99, "thai food");
			Test("$2.40 coffee 5 sept 2011", 20110905, 2.4, "coffee");
			Test("$3 the day before yesterday newspaper", twoDaysAgo, 3, "newspaper");
			Test("meditation trip and bus fare 1500 september 7th", 20110907, 1500, "meditation trip and bus fare");
			Test("gift from mum -100.01 september 7th", 20110907, -100.01, "gift from mum");
			
			// test description not making it out of the value
			Test("test $24 september 7th", 20110907, 24, "test");
			Test("test $24", today, 24, "test");
			Test("$24 september 7th", 20110907, 24, "");
			Test("$24", today, 24, "");
			Test("september 7th,", 20110907, 0, "");
			Test("2, september 17th", 20110917, 2, "");
			
			// test parsing who knows when
			Test("10, stuff, september 7th 2000 ", 20000907, 10, "stuff");
			Test("stuff, september 7th 2000, USD10 ", 20000907, 10, "stuff");
			Test("june 24th thai food $10", 20110624, 10, "thai food");
			Test("june 24th something", 20110624, 0, "something");
			
			Test("june 24th 2000 something $10", 20000624, 10, "something");
			
			printResults();
		}
		
		private void printResults() {
			String result = "";
			if (fails > 0) {
				result = "FAIL";
			} else {
				result = "PASS";
			}
			System.out.println("\nRESULT: " + result);
			System.out.println("Cases tested: " + testCount);
			System.out.println("Cases passed: " + passes);
			System.out.println("Cases failed: " + fails);
		}
		
		private void Test(String input, int expectedDate, double expectedValue, String expectedDescription) {
			testCount++;
			FieldExtractor fe = new FieldExtractor();
			fe.parse(input);
			System.out.println(fe.toString());
			
			if (fe.getDateInt() == expectedDate && fe.getValue() == expectedValue && fe.getDescription().equals(expectedDescription)) {
				passes++;
				System.out.println("PASS");
			} else {
				fails++;
				System.out.println("FAIL");
			}
		}
	}
}
