/*
 * Static helpers for comparing currencies, deriving exchange rates between two CurrencyType
 * values, converting stored long amounts, parsing typed amounts with an optional trailing currency
 * ID, and building a default currency table from a bundled resource. A cross rate is usually the
 * ratio of the two currencies' own rates, toRate / fromRate. parseCurrencyExpression uses a
 * CurrencyTable to look up a trailing ID and converts through CurrencyTable.convertValue.
 * createDefaultTable fills the book's table, makes USD the base first, then moves the base to the
 * requested primary currency and syncs every currency.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class CurrencyUtil {
  
  /**
   * Orders by name with String.compareTo, so the order is case sensitive;
   * CurrencyTable.sortEntries uses this comparator.
   */
  public static final Comparator<CurrencyType> CURRENCY_NAME_COMPARATOR = new Comparator<CurrencyType>() {
    @Override
    public int compare(CurrencyType currencyType, CurrencyType currencyType2) {
      return currencyType.getName().compareTo(currencyType2.getName());
    }
  };
  
  /**
   * Groups currencies by getCurrencyType() first and breaks ties by name.
   */
  public static final Comparator<CurrencyType> CURRENCY_TYPENAME_COMPARATOR = new Comparator<CurrencyType>() {
    @Override
    public int compare(CurrencyType currencyType, CurrencyType currencyType2) {
      int typeCmp = currencyType.getCurrencyType().compareTo(currencyType2.getCurrencyType());
      if (typeCmp!=0)
        return typeCmp;
      return currencyType.getName().compareTo(currencyType2.getName());
    }
  };

  /**
   * Uses raw rates for the given date; for example toRate 2.0 and fromRate 0.5 give 4.0. The same
   * instance short-circuits to exactly 1.
   */
  public static double getRawRate(CurrencyType fromCurrency,
      CurrencyType toCurrency, int effectiveDate) {
    if(fromCurrency == toCurrency) return 1;
    double toRate = toCurrency.getRawRateByDateInt(effectiveDate);
    double fromRate = fromCurrency.getRawRateByDateInt(effectiveDate);
    return toRate / fromRate;
  }
  
  /**
   * Same ratio as the dated raw rate, but built from getRate(null, date).
   */
  public static double getUserRate(CurrencyType fromCurrency,
      CurrencyType toCurrency, int effectiveDate) {
    if(fromCurrency == toCurrency) return 1;
    double toRate = toCurrency.getRate(null, effectiveDate);
    double fromRate = fromCurrency.getRate(null, effectiveDate);
    return toRate / fromRate;
  }

  /**
   * Uses current raw rates, and a null on either side is treated like the same currency, giving 1.
   */
  public static double getRawRate(CurrencyType fromCurrency,
      CurrencyType toCurrency) {
    if (fromCurrency == toCurrency || fromCurrency == null || toCurrency == null)
      return 1;
    double toRate = toCurrency.getRawRate();
    double fromRate = fromCurrency.getRawRate();
    return toRate / fromRate;
  }

  /**
   * Turns a price quoted in curr into one against the base by multiplying by curr's user rate on
   * that date.
   */
  public static double convertToBasePrice(double priceFromCurr,
      CurrencyType curr, int date) {
    return curr.getUserRateByDateInt(date) * priceFromCurr;
  }

  /**
   * Scales by 10^(fromDecimals − toDecimals); from 2 decimals to 0 decimals a user rate of 0.5
   * becomes 50.
   */
  public static double getRawRate(CurrencyType fromCurrency,
      CurrencyType toCurrency, double userRate) {
    return userRate *
    Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }

  /**
   * Applies the same exponent sign as getRawRate, so feeding one result into the other does not
   * undo it.
   */
  public static double getUserRate(CurrencyType fromCurrency,
      CurrencyType toCurrency, double rawRate) {
    return rawRate *
    Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }

  /**
   * Current rates from getRate(null); a null currency yields 1 rather than throwing.
   */
  public static double getUserRate(CurrencyType fromCurrency,
      CurrencyType toCurrency) {
    if (fromCurrency == toCurrency || fromCurrency == null || toCurrency == null)
      return 1;
    double toRate = toCurrency.getRate(null);
    double fromRate = fromCurrency.getRate(null);
    return toRate / fromRate;
  }

  /**
   * The user rate passed on is the reciprocal of fromCurrency.getRate(toCurrency).
   */
  public static long convertValue(long value, CurrencyType fromCurrency,
      CurrencyType toCurrency) {
    if (fromCurrency == toCurrency)
      return value;
    return convertValue(value, fromCurrency, toCurrency, 1 / fromCurrency.getRate(toCurrency));
  }

  /**
   * Turns the stored long into a double with fromCurrency's scaling, applies the rate, and
   * re-scales with toCurrency's getLongValue.
   */
  public static long convertValue(long value, CurrencyType fromCurrency,
      CurrencyType toCurrency, double userRate) {
    double fromDouble = fromCurrency.getDoubleValue(value);
    double destinationDouble = fromDouble * userRate;
    return toCurrency.getLongValue(destinationDouble);
  }

  /**
   * Unlike the undated version, multiplies by toCurrency.getRate(fromCurrency, date) directly
   * instead of a reciprocal.
   */
  public static long convertValue(long value, CurrencyType fromCurrency,
      CurrencyType toCurrency, int effectiveDate) {
    if (fromCurrency == toCurrency)
      return value;
    double fromDouble = fromCurrency.getDoubleValue(value);
    double destinationDouble = fromDouble
    * toCurrency.getRate(fromCurrency, effectiveDate);
    return toCurrency.getLongValue(destinationDouble);
  }

  /**
   * Both user rates are first split-adjusted for the date. A zero curr1 rate returns the 10000
   * sentinel; if curr2 is the table's base the reciprocal is returned, otherwise the ratio, e.g.
   * adjusted 2.0 over 4.0 gives 0.5.
   */
  public static double getSplitAdjustedRelativeUserPrice(CurrencyType curr1,
      CurrencyType curr2, int date) {
    // compute exchange rate from "other" time to "this" time
    // dividing by priceFromBase gives the value relative to target base rate
    double priceFromBase = curr1.adjustRateForSplitsInt(date, curr1
        .getUserRateByDateInt(date));
    if (priceFromBase == 0)
      return 10000;
    if (curr2 == curr1.getTable().getBaseType())
      return 1 / priceFromBase;
    priceFromBase = curr2.adjustRateForSplitsInt(date, curr2
        .getUserRateByDateInt(date))
        / priceFromBase;
    return priceFromBase;
  }

  
  /**
   * Same as the full overload with insertDecimal set to false.
   */
  public static final long parseCurrencyExpression(String expression, 
    char decimalPoint,
    CurrencyType toCurr, 
    CurrencyTable currTable) throws Exception 
  {
    return parseCurrencyExpression(expression, decimalPoint, toCurr, currTable, false); 
  }

  /**
   * Parses a currency expression with an optional trailing currency ID,
   * i.e.: 50, 50 CAD, 10+5 EUR, etc.
   * 
   * @param expression
   *          The expression to parse.
   * @param decimalSeparator
   *          The decimal point character.
   * @param toCurr
   *          The currency of the resulting value. Must not be null.
   * @param currTable
   *          The currency table used to look up a trailing currency ID.
   *          May be null, in which case no trailing currency is recognized.
   * @param insertDecimal
   *          Whether a decimal point is inserted when parsing a plain number.
   *          
   * @return The expression converted to a value in toCurr.
   *         
   * @throws Exception
   *          if the expression is erroneous.
   */
  public static final long parseCurrencyExpression(String expression, 
                                                  char decimalSeparator,
                                                  CurrencyType toCurr, 
                                                  CurrencyTable currTable,
                                                  boolean insertDecimal)
    throws Exception 
  {
    CurrencyType fromCurr = null;
    // String.valueOf turns a null expression into the text "null", so parsing proceeds on that
    // text instead of throwing here.
    expression = String.valueOf(expression).trim();
    
    // let's see if this has a trailing currency.  If it does,
    // then we need to strip it off and then do a conversion
    // later.
    int lastSpcIdx = expression.lastIndexOf(' ');
    // For "50 CAD" the last space is at index 2 and "CAD" is looked up; the word is removed only
    // when it matches a currency ID, otherwise the whole text is parsed as is.
    if(currTable != null && lastSpcIdx > 0) {
      String currId = expression.substring(lastSpcIdx + 1);
      
      fromCurr = currTable.getCurrencyByIDString(currId);
      
      // only strip off the trailing word if it is a valid currency
      if (fromCurr != null)
        expression = expression.substring(0, lastSpcIdx).trim();
    }
    
    long value;
    // expression may either be a scaled long value, or an arithmetic
    // expression, so check which it is...
    if(StringUtils.looksLikeFormula(expression)) {
      // if we have a trailing currency, then we need to actually use the
      // number of decimals for the trailing currency, 
      double v = StringUtils.parseFormula(expression, decimalSeparator);
      // For "10+5 EUR" with EUR at 2 decimals, v is 15, fv is 1500, and that amount is then
      // converted into toCurr.
      if(fromCurr != null) {
        long fv = Math.round(v * Math.pow(10.0, fromCurr.getDecimalPlaces()));
        value = CurrencyTable.convertValue(fv, fromCurr, toCurr);
      } else {
        // Without a trailing currency the formula result is scaled straight to toCurr's decimal
        // places.
        value = Math.round(v * Math.pow(10.0, toCurr.getDecimalPlaces()));
      }
    } else {
      // Plain numbers go through the currency's own parse, honouring insertDecimal.
      if(fromCurr != null) {
        long fv = fromCurr.parse(expression, decimalSeparator, insertDecimal);
        value = CurrencyTable.convertValue(fv, fromCurr, toCurr);
      } else {
        value = toCurr.parse(expression, decimalSeparator, insertDecimal);
      }
    }
    return value;
  }

  /**
   * Builds the default table on a fake book, requests a quote CSV from the Yahoo Finance URL for
   * each base-plus-currency pair, and takes the second comma field as the rate. Nonzero rates are
   * stored, and each currency is written as one line in the column layout that createDefaultTable
   * reads: name, ID, empty, rate, decimals, prefix, suffix, hidden flag.
   */
  public static void main(String[] args) throws Exception {
    String baseURL = "http://finance.yahoo.com/d/quotes.csv?s=";
    String urlSuffix = "=X&f=sl1d1t1c1ohgv&e=.csv";
    CurrencyTable ctable = createDefaultTable(AccountBook.fakeAccountBook(), "USD"); //$NON-NLS-1$
    String baseID = ctable.getBaseType().getIDString();
    Writer out = new OutputStreamWriter(System.out, "UTF8");
    for (CurrencyType curr : ctable.getAllCurrencies()) {
      URL url = new URL(baseURL+URLEncoder.encode(baseID+curr.getIDString())+urlSuffix);
      BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "ASCII"));
      String line ;
      while ((line=in.readLine())!=null) {
        line = line.trim();
        if (line.length()<=0)
          continue;
        String rateStr = StringUtils.fieldIndex(line, ',', 1).trim();
        if (rateStr.length()>0) {
          double rate = StringUtils.parseRate(rateStr, '.');
          System.err.println(curr.getIDString() + ": " + rateStr + " -> " + rate);
          if (rate!=0)
            curr.setRate(rate, null);
        }
        
      }
      out.write(curr.getName()+","+curr.getIDString()+",,"+curr.getBaseRate()+","+curr.getDecimalPlaces()+","+curr.getPrefix()+","+curr.getSuffix()+","+(curr.getHideInUI()?"hidden":"")+"\n");
      out.flush();
    }
    out.close();
  }

  /**
   * Classpath resource path, read with getResourceAsStream.
   */
  static private String defaultExchangeRateFileName = "/com/pelnovia/apps/md/model/exchange_rates";//$NON-NLS-1$

  /**
   * load the default currency table.  
   */
  public static CurrencyTable createDefaultTable(AccountBook book, String primaryCurrency) {
    String baseCurrID = "USD";
    if (StringUtils.isBlank(primaryCurrency)) primaryCurrency = baseCurrID;
    
    // Currencies are added to the book's existing table, which is also the value returned.
    CurrencyTable currencyTable = book.getCurrencies();

    try {
      InputStream inStream = currencyTable.getClass().getResourceAsStream(defaultExchangeRateFileName); //$NON-NLS-1$
      BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "UTF8")); //$NON-NLS-1$

      class RateInfoLine {
        String name;
        String currencyID;
        String columnTwo;
        double rate=0;
        int decimalPlaces;
        String prefix;
        String suffix;
        boolean hideInUI;

        /**
         * Column 0 is the name, 1 the ID, 3 the rate parsed with '.' as decimal point, 4 the
         * decimal places, 5 prefix, 6 suffix, and 7 equals "hidden" to hide it. A non-numeric
         * column 4 throws NumberFormatException, which the reading loop catches.
         */
        RateInfoLine(String line) throws NumberFormatException {
          name = StringUtils.fieldIndex(line, ',', 0);
          currencyID = StringUtils.fieldIndex(line, ',', 1);
          decimalPlaces = Integer.parseInt(StringUtils.fieldIndex(line, ',', 4));
          prefix = StringUtils.fieldIndex(line, ',', 5);
          suffix = StringUtils.fieldIndex(line, ',', 6);
          hideInUI = StringUtils.fieldIndex(line, ',', 7).equals("hidden"); //$NON-NLS-1$
          rate = StringUtils.parseDouble(StringUtils.fieldIndex(line, ',', 3),
                                         1.0,
                                         '.');
        }

        /**
         * addCurrencyType(ct) is the non-loading form, so each currency marks the table dirty, is
         * synced and fires a table-modified notification.
         */
        CurrencyType makeCurrency(CurrencyTable currencyTable) {
          CurrencyType ct = new CurrencyType(currencyTable);
          ct.setIDString(currencyID);
          ct.setName(name);
          ct.setDecimalPlaces(decimalPlaces);
          ct.setPrefix(prefix);
          ct.setSuffix(suffix);
          ct.setHideInUI(hideInUI);
          ct.setRate(rate, null);
          currencyTable.addCurrencyType(ct);
          return ct;
        }
      }      
      List<RateInfoLine> lines = new ArrayList<RateInfoLine>();
      String line;
      RateInfoLine baseLine = null;
      // Lines beginning with '#' (checked before trimming), trimmed lines shorter than 3
      // characters and rates of zero or less are skipped. A line whose ID matches USD ignoring
      // case becomes the base line; a later match replaces an earlier one.
      while ((line = in.readLine()) != null) {
        if (line.startsWith("#"))
          continue;
        line = line.trim();
        if (line.length()<3)
          continue;
        try {
          RateInfoLine info = new RateInfoLine(line);
          if (info.rate<=0)
            continue;
          if (info.currencyID.equalsIgnoreCase(baseCurrID))
            baseLine = info;
          else
            lines.add(info);
        } catch (Exception e) {
          // A line that fails to parse is reported and skipped, and reading continues.
          System.err.println("Could not find default exchange rate file");
        }
      }

      if (baseLine==null) {
        // Built-in base line used when the resource has no usable USD entry: rate 1.0, 2 decimals,
        // prefix "$".
        baseLine = new RateInfoLine("US Dollar,USD,,1.0,2,$,");
      }
      baseLine.hideInUI = false;		// The primary currency needs to be visible!
      // The base is added and made base before the others exist, so the rates of the currencies
      // added next are stored as read rather than passed through convertToNewBase.
      CurrencyType baseCurrency = baseLine.makeCurrency(currencyTable);
      currencyTable.setBaseType(baseCurrency);
      for (RateInfoLine line1 : lines) {
        line1.makeCurrency(currencyTable);
      }
      currencyTable.sortEntries();
      // Switching to the primary currency makes setBaseType convert every other currency to the
      // new base, set its rate to 1.0 and move the root account to it.
      CurrencyType newBaseCurrency = currencyTable.getCurrencyByIDString(primaryCurrency);
      if(newBaseCurrency != null && newBaseCurrency != baseCurrency) {
        currencyTable.setBaseType(newBaseCurrency);
        newBaseCurrency.syncItem();
      }
      for (CurrencyType curr : currencyTable) {
        curr.syncItem();
      }
    } catch (Exception e) {
      // Any failure, such as a missing resource, is only printed, and the partly filled table is
      // still returned.
      System.err.println("Error reading default currency table: " + e);
    }
    return currencyTable;
  }
  


}
