package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;

/**
 * This class contains a number of static methods for converting currency values
 * between currencies and for parsing currency expressions.
 */
public abstract class CurrencyUtil {
  public static final Comparator<CurrencyType> CURRENCY_NAME_COMPARATOR = new Comparator<CurrencyType>() {
    @Override
    public int compare(CurrencyType currencyType, CurrencyType currencyType2) {
      // Names are compared case-sensitively with String.compareTo.
      return currencyType.getName().compareTo(currencyType2.getName());
    }
  };
  /**
   * The leading slash makes this an absolute resource path, looked up through the class of the
   * currency table.
   */
  private static String defaultExchangeRateFileName = "/com/pelnovia/apps/md/model/exchange_rates";

  /**
   * Returns the conversion rate to go from the source currency to the toCurr currency
   * taking exchange rate and decimal places into consideration for the date specified
   */
  public static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency, int effectiveDate) {
    // The check compares references, so the same currency always gives exactly 1.0 without any
    // rate lookup.
    if (fromCurrency == toCurrency)
      return 1.0;
    // Both rates come from the same date, so the quotient is the raw rate: a from rate of 2.0 and
    // a to rate of 3.0 give 1.5.
    return (toCurrency.getRawRateByDateInt(effectiveDate) / fromCurrency.getRawRateByDateInt(effectiveDate));
  }

  /**
   * Returns the user conversion rate to go from the source currency to the toCurr currency
   * for the date specified
   */
  public static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, int effectiveDate) {
    if (fromCurrency == toCurrency)
      return 1.0;
    return (toCurrency.getUserRateByDateInt(effectiveDate) / fromCurrency.getUserRateByDateInt(effectiveDate));
  }

  /**
   * Returns the conversion rate to go from the source currency to the toCurr currency
   * taking exchange rate and decimal places into consideration for the current date
   */
  public static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
    if (fromCurrency == toCurrency)
      return 1.0;
    return toCurrency.getRawRate() / fromCurrency.getRawRate();

  }

  /**
   * Converts the priceFromCurr to the base currency, which is
   * curr.getUserRateByDateInt(date) * priceFromCurr.
   */
  public static double convertToBasePrice(double priceFromCurr, CurrencyType curr, int date) {
    return curr.getUserRateByDateInt(date) * priceFromCurr;
  }

  /**
   * Returns the raw conversion rate to go from the source currency to the toCurr currency
   * considering the fixed userRate
   */
  public static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency, double userRate) {
    // Scales by from places minus to places: 2 from places, 0 to places and a user rate of 1.5
    // give 150.
    return userRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }

  /**
   * Returns the user conversion rate
   */
  public static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, double rawRate) {
    return rawRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }

  /**
   * Returns the user conversion rate
   */
  public static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
    return getUserRate(fromCurrency, toCurrency, getRawRate(fromCurrency, toCurrency));
  }

  /**
   * Converts a value in units of fromCurrency to a value in units of toCurrency.
   */
  public static long convertValue(long value, CurrencyType fromCurrency, CurrencyType toCurrency) {
    if (fromCurrency == toCurrency)
      return value;
    // The raw rate already includes the decimal-place shift, so only rounding to the nearest long
    // is left.
    return Math.round(value * getRawRate(fromCurrency, toCurrency));
  }

  /**
   * Converts a value in units of fromCurrency to a value in units of toCurrency.
   * In this version the rate is specified
   */
  public static long convertValue(long value, CurrencyType fromCurrency, CurrencyType toCurrency, double userRate) {
    int fromDec = fromCurrency.getDecimalPlaces();
    int toDec = toCurrency.getDecimalPlaces();
    // Unlike the raw-rate path, this scales by to places minus from places: 12345 in a 2-place
    // currency at 0.5 into a 0-place currency is 61.725, rounded to 62.
    return Math.round(value * userRate * Math.pow(10.0, toDec - fromDec));
  }

  /**
   * Converts a value in units of fromCurrency to a value in units of toCurrency.
   * In this case, it takes the exchange rate for the date specified
   */
  public static long convertValue(long value, CurrencyType fromCurrency, CurrencyType toCurrency, int effectiveDate) {
    if (fromCurrency == toCurrency)
      return value;
    return Math.round(value * getRawRate(fromCurrency, toCurrency, effectiveDate));
  }

  /**
   * Gets a price such that curr1_price * basis = curr2_price.
   * This version uses the user rate instead of raw rate
   */
  public static double getSplitAdjustedRelativeUserPrice(CurrencyType curr1, CurrencyType curr2, int date) {
    double priceFromBase = curr1.adjustRateForSplitsInt(date, curr1.getUserRateByDateInt(date));
    if (priceFromBase == 0.0) {
      return 10000.0; // special case: avoid dividing by a zero price
    }
    else if (curr2 == curr1.getTable().getBaseType()) {
      // When curr2 is the base, its own rate is not looked up and the result is the reciprocal:
      // 0.25 gives 4.0.
      return 1.0 / priceFromBase;
    }
    else {
      return curr2.adjustRateForSplitsInt(date, curr2.getUserRateByDateInt(date)) / priceFromBase;
    }
  }

  // **************** Methods for parsing currency text *****************

  public final static long parseCurrencyExpression(String expression, char decimalSeparator, CurrencyType toCurr, CurrencyTable currTable) throws Exception {
    return parseCurrencyExpression(expression, decimalSeparator, toCurr, currTable, false);
  }

  public final static long parseCurrencyExpression(String expression, char decimalSeparator, CurrencyType toCurr, CurrencyTable currTable, boolean insertDecimal) throws Exception {
    // trim the expression so we can look for a trailing currency identifier
    CurrencyType fromCurr = null;
    // A null expression becomes the text "null" here, so it reaches the parser instead of throwing
    // at trim.
    expression = String.valueOf(expression).trim();

    // now, look for a currency id at the end followed by a space
    int lastSpcIdx = expression.lastIndexOf(' ');
    // Only the token after the last space is tried as a currency ID, as in "12.50 EUR". If no
    // currency matches it, the expression is left whole.
    if (currTable != null && lastSpcIdx > 0) {
      String currId = expression.substring(lastSpcIdx + 1);
      fromCurr = currTable.getCurrencyByIDString(currId);
      if (fromCurr != null) {
        // remove the currency indicator and trim again
        expression = expression.substring(0, lastSpcIdx).trim();
      }
    }
    // A formula is evaluated as a double and then scaled to whole units: 12.5 with 2 decimal
    // places becomes 1250.
    if (StringUtils.looksLikeFormula(expression)) {
      double value = StringUtils.parseFormula(expression, decimalSeparator);
      if (fromCurr != null) {
        // Scaled in the source currency's places before converting, so its rounding happens first.
        long fv = Math.round(value * Math.pow(10.0, fromCurr.getDecimalPlaces()));
        return CurrencyTable.convertValue(fv, fromCurr, toCurr);
      }
      return Math.round(value * Math.pow(10.0, toCurr.getDecimalPlaces()));
    }
    if (fromCurr != null) {
      long fv = fromCurr.parse(expression, decimalSeparator, insertDecimal);
      return CurrencyTable.convertValue(fv, fromCurr, toCurr);
    }
    return toCurr.parse(expression, decimalSeparator, insertDecimal);
  }

  /**
   * Test main program.  Fetches the current exchange rate for each default currency
   * relative to USD and writes the resulting currency table to standard output.
   * Progress information is written to standard error.
   */
  public static void main(String[] argv) throws Exception {
    String baseURL = "http://finance.yahoo.com/d/quotes.csv?s=";
    String urlSuffix = "=X&f=sl1d1t1c1ohgv&e=.csv";
    CurrencyTable ctable = createDefaultTable(AccountBook.fakeAccountBook(), "USD");

    // output the contents of the currency table
    List<CurrencyType> currs = ctable.getAllCurrencies();
    String baseID = ctable.getBaseType().getIDString();
    Writer out = new OutputStreamWriter(System.out, "UTF8");
    for (CurrencyType curr : currs) {
      // fetch the latest exchange rate for this currency
      URL url = new URL(baseURL + URLEncoder.encode(baseID + curr.getIDString()) + urlSuffix);
      BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "ASCII"));
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() <= 0)
          continue;
        // The second comma-separated field holds the rate. A rate that parses as zero leaves the
        // current user rate unchanged.
        String rateStr = StringUtils.fieldIndex(line, ',', 1).trim();
        if (rateStr.length() > 0) {
          double rate = StringUtils.parseRate(rateStr, '.');
          System.err.println(curr.getIDString() + ": " + rateStr + " -> " + rate);
          if (rate != 0.0)
            curr.setUserRate(rate);
        }
      }

      // write the contents of this currency to the output
      out.write(curr.getName() + ',' +
              curr.getIDString() + ',' +
              ',' +
              curr.getUserRate() + ',' +
              curr.getDecimalPlaces() + ',' +
              curr.getPrefix() + ',' +
              curr.getSuffix() + ',' +
              (curr.getHideInUI() ? "hidden" : "") + "\n");
      // Flushing after each currency makes output appear while later rates are still being
      // fetched.
      out.flush();
    }
    out.close();
  }

  // **** Initialize currency tables from text data files ****

  /**
   * Fills the book's currency table with the default exchange rates read from a
   * local resource and returns that table.  If there was an error reading the
   * resource, the table is returned as far as it was filled.
   */
  public static CurrencyTable createDefaultTable(AccountBook book, String primaryCurrency) {
    CurrencyTable currencyTable = book.getCurrencies();
    // read in the contents of the exchange rate file
    try {
      InputStream inStream = currencyTable.getClass().getResourceAsStream(defaultExchangeRateFileName);
      BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
      CurrencyType baseType = null;
      while (true) {
        String line = in.readLine();
        if (line == null)
          break; // break on end of exchange rate file read
        // This check runs before trimming, so a '#' after leading spaces does not mark a comment.
        if (line.startsWith("#"))
          continue; // skip lines beginning with '#'
        line = line.trim();
        // Lines under three characters after trimming are skipped.
        if (line.length() < 3)
          continue; // skip blank or too short lines
        // Each line has its own try, so a malformed line drops only that currency and the rest
        // still load.
        try {
          // the first field is the currency name
          String nameStr = StringUtils.fieldIndex(line, ',', 0);

          // the second field is the currency ID
          String currencyCode = StringUtils.fieldIndex(line, ',', 1);

          // the third field is the cached rate (not used)

          // the fourth field is the exchange rate
          double rate = Double.valueOf(StringUtils.fieldIndex(line, ',', 3));
          // the fifth field is the number of decimal places
          int numDecPlaces = Integer.parseInt(StringUtils.fieldIndex(line, ',', 4));
          // the sixth field is the prefix to the symbol
          String prefix = StringUtils.fieldIndex(line, ',', 5);
          // the seventh field is the suffix to the symbol
          String suffix = StringUtils.fieldIndex(line, ',', 6);
          // the 8th field is the flag for hiding the currency
          String hideInUI = StringUtils.fieldIndex(line, ',', 7);
          // process rate information
          CurrencyType ct = new CurrencyType(currencyTable);
          ct.setIDString(currencyCode);
          ct.setName(nameStr);
          // The file's rate is set as both the raw rate and, further down, the user rate.
          ct.setRawRate(rate, false);
          ct.setDecimalPlaces(numDecPlaces);
          ct.setPrefix(prefix);
          ct.setSuffix(suffix);
          ct.setHideInUI(hideInUI.equals("hidden"));
          // The first line that parses becomes the base. A matching primary currency replaces it
          // afterwards.
          if (baseType == null) {
            // this is the first currency in the table so
            // it is considered the base currency
            currencyTable.setBaseType(ct);
            baseType = ct;
          }
          ct.setUserRate(rate);

          // add the currency
          currencyTable.addCurrencyType(ct);
        } catch (Exception e) {
          System.err.println("Could not find default exchange rate file");
        }
      }

      if (primaryCurrency != null) {
        // if a primary currency is defined, then make it the base currency
        CurrencyType primaryType = currencyTable.getCurrencyByIDString(primaryCurrency);
        if (primaryType != null) {
          currencyTable.setBaseType(primaryType);
          // The primary currency is always shown, even if the file marks it hidden.
          primaryType.setHideInUI(false);
        }
      }
      // Sorting comes after the base is chosen, so entry order plays no part in base selection.
      currencyTable.sortEntries();
      return currencyTable;
    } catch (Exception e) {
      System.err.println("Error reading default currency table: " + e);
      // On a read failure, the currencies added so far are kept and returned.
      return currencyTable;
    }

  }
}
