/*
 * Spells a money amount, given in minor units, as Spanish words with the fraction in digits.
 * convertNumberToText uses the currency's decimal places to split off the fraction.
 * wholeNumberToText breaks the whole part into groups of 0 to 999, one per power of a thousand,
 * and smallNumberToText spells each group and appends its magnitude word. The word tables carry
 * trailing spaces so that pieces concatenate with a space between them, and the final result is
 * trimmed.
 */
package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.StringUtils;

/**
 * A subclass of Resources specialized for Spanish, containing Spanish strings, as well as text
 * for a Spanish representation of numeric values.
 */
public class Resources_es extends Resources {

  public Resources_es() {
    super("/localized/strings/es_ES.dict");
  }

  /**
   * Strings and suffixes for converting number values into text representations.
   */

  private String[] digitText = {
      "cero ",
      "uno ", "dos ", "tres ", "cuatro ",
      "cinco ", "seis ", "siete ", "ocho ", "nueve ", "diez ",
      "once ", "doce ", "trece ", "catorce ",
      "quince ", "diecis\u00e9is ", "diecisiete ",
      "dieciocho ", "diecinueve "
  };

  private String[] tensDigitText = {
      "cero", "diez ", "veinte ",
      "treinta ", "quarenta ", "cincuenta ", "sesenta ",
      "setenta ", "ochenta ", "noventa "
  };

  private String[] tensOneDigitText = {
      "uno ", "una vez ", "veinte y uno ", "treinta y uno ", "cuarenta y uno ",
      "cincuenta y uno ", "sesenta y uno ", "setenta y uno ", "ochenta y uno ", "noventa y uno "
  };

  /**
   * Indexed by the hundreds digit; entry 0 is never read, because only groups of 100 or more index
   * this table.
   */
  private String[] hundredsDigitText = {
      "cero cien ",
      "cien ", "doscientos ", "trescientos ", "cuatrocientos ",
      "quinientos ", "seiscientos ", "setecientos ",
      "ochocientos ", "novecientos "
  };

  private String[] magnitudes = {
      "", "mil ", "millones ", "mil millones ", "billones "
  };

  /**
   * Used instead of a digit word plus a magnitude when a group is exactly 1 before a magnitude, so
   * 1000 gives "un mil " rather than "uno mil ".
   */
  private String[] onesMagnitudes = {
      "un ", "un mil ", "un millon ", "un mil millones ", "un billon "
  };

  private static final String AND_TEXT = "y ";
  private static final byte NONE = 0;
  private static final byte THOUSAND = 1;
  private static final byte MILLION = 2;
  private static final byte BILLION = 3;
  private static final byte TRILLION = 4;

  /**
   * Convert a long value into text.
   *
   * @param number Number being converted into text
   *
   * @return Text representation of parameter number.
   */
  @Override
  public String convertNumberToText(final long number, CurrencyType currency) {
    int decimalPlaces = currency.getDecimalPlaces();
    boolean isEuro = "EUR".equals(currency.getIDString());
    // get the dollars and cents
    long cents = number % Math.round(Math.pow(10, decimalPlaces));
    long dollars = (number - cents) / Math.round(Math.pow(10, decimalPlaces));
    // A whole part of 10^15 or more gives an empty string, which keeps the top group below 1000.
    if(dollars >= 1000000000000000L) {
      return "";
    }
    // The whole part is trimmed and one space is appended, so a non-euro fraction, which has no
    // leading space, follows after exactly one space, as in "dos y 05/100".
    String dollarStr = wholeNumberToText(dollars, true).trim() + " ";
    String centStr = "";
    if(isEuro) {
      // numeric amount for Euros
      centStr = " / " + StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0');
    } else if(decimalPlaces>0) {
      centStr = "y " + StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0')
          + "/" + Math.round(Math.pow(10, decimalPlaces));
    }
    String strVal = (dollarStr + centStr).trim();
    
    // make sure the first is uppercase
    if(strVal.length() > 0) {
      return strVal.substring(0, 1).toUpperCase() + strVal.substring(1);
    }
    return strVal;
  }

  private String wholeNumberToText(final long number, final boolean topLevel) {
    if(number >= 1000000000000L) {
      String text = smallNumberToText(true, number / 1000000000000L, TRILLION);
      String rest = wholeNumberToText(number % 1000000000000L, false);
      if(rest.length() > 0) {
        // From millions up, a non-empty remainder is set off by a comma, so 2000100 gives "dos
        // millones, cien ". Thousands join their remainder directly.
        return text.trim()+", "+rest;
      } else {
        return text;
      }
    } else if(number >= 1000000000L) {
      String text = smallNumberToText(true, number / 1000000000L, BILLION);
      String rest = wholeNumberToText(number % 1000000000L, false);
      if(rest.length() > 0) {
        return text.trim()+", "+rest;
      } else {
        return text;
      }
    } else if(number >= 1000000L) {
      String text = smallNumberToText(true, number / 1000000L, MILLION);
      String rest = wholeNumberToText(number % 1000000L, false);
      if(rest.length() > 0) {
        return text.trim()+", "+rest;
      } else {
        return text;
      }
    } else if(number >= 1000L) {
      String text = smallNumberToText(true, number / 1000L, THOUSAND);
      String rest = wholeNumberToText(number % 1000L, false);
      return text + rest;
    } else if(number == 0) {
      // "cero " is produced only when the whole part of the amount is zero; zero remainders of
      // larger numbers add nothing.
      return topLevel ? digitText[0] : "";
    } else {
      return smallNumberToText(true, number, NONE);
    }
  }

  private String smallNumberToText(final boolean entireGroup, final long number,
                                   final byte magnitude) {
    if (number == 0) {
      return "";
    } else if (number >= 1000L) {
      return "Way Too Much";
    }
    long origNumber = number;
    String text = "";
    if (number >= 100L) {
      text = hundredsDigitText[(int) (number / 100L)];
      String rest = smallNumberToText(false, number % 100, NONE);
      if(rest.length() > 0) {
        // Hundreds are followed directly by a non-zero remainder, e.g. 105 gives "ciento cinco";
        // tens are joined with "y ", e.g. 35 gives "treinta y cinco".
        text = (number / 100L == 1 ? "ciento " : text) + rest;
      }
    } else if(number >= 20) {
      text = tensDigitText[(int)(number / 10L)];
      String rest = smallNumberToText(false, number % 10, NONE);
      if(rest.length() > 0) {
        // Tens and units are joined with AND_TEXT, so 35 becomes "treinta " + "y " + "cinco ",
        // while an exact ten such as 30 keeps just "treinta ".
        text += AND_TEXT+rest;
      }
    }else {
      // The singular form is returned as it is, with no magnitudes entry appended, because each
      // onesMagnitudes entry already includes the magnitude word.
      if(entireGroup && number == 1 && magnitude!=NONE) {
        return onesMagnitudes[magnitude];
      }
      text = digitText[ ((int) number) ];
    }
    // Inner remainders, where entireGroup is false, never get a magnitude word.
    return entireGroup ? (text + magnitudes[magnitude]) : text;
  }

}
