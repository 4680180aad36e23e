/*
 * Spells a money amount, given in minor units, as German words followed by the fraction in digits.
 * convertNumberToText uses the currency's decimal places to split off the fraction.
 * wholeNumberToText then breaks the whole part into groups of 0 to 999, one per power of a
 * thousand, largest first, and smallNumberToText spells each group and appends its magnitude word.
 * For example, 123456 with two places and a non-euro currency gives
 * "Eintausendzweihundertvierunddreißig und 56/100".
 */
package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.StringUtils;

/**
 * Specialization of the base strings file for a German locale.
 */
public class Resources_de extends Resources {

  public Resources_de() {
    super("/localized/strings/de_DE.dict");
  }

  /**
   * Strings and suffixes for converting number values into text representations.
   */
  private String[] number0To99 = {
      "null",
      "eins", "zwei", "drei", "vier",
      "f\u00fcnf", "sechs", "sieben",
      "acht", "neun", "zehn", "elf", "zw\u00f6lf",
      "dreizehn", "vierzehn", "f\u00fcnfzehn",
      "sechzehn", "siebzehn", "achtzehn", "neunzehn",
      "zwanzig",
      "einundzwanzig", "zweiundzwanzig",
      "dreiundzwanzig", "vierundzwanzig",
      "f\u00fcnfundzwanzig",
      "sechsundzwanzig", "siebenundzwanzig",
      "achtundzwanzig", "neunundzwanzig", "drei\u00dfig",
      "einunddrei\u00dfig",
      "zweiunddrei\u00dfig",
      "dreiunddrei\u00dfig",
      "vierunddrei\u00dfig",
      "f\u00fcnfunddrei\u00dfig",
      "sechsunddrei\u00dfig",
      "siebenunddrei\u00dfig",
      "achtunddrei\u00dfig",
      "neununddrei\u00dfig",
      "vierzig", "einundvierzig",
      "zweiundvierzig", "dreiundvierzig",
      "vierundvierzig", "f\u00fcnfundvierzig",
      "sechsundvierzig",
      "siebenundvierzig", "achtundvierzig", "neunundvierzig",
      "f\u00fcnfzig",
      "einundf\u00fcnfzig",
      "zweiundf\u00fcnfzig",
      "dreiundf\u00fcnfzig",
      "vierundf\u00fcnfzig",
      "f\u00fcnfundf\u00fcnfzig",
      "sechsundf\u00fcnfzig",
      "siebenundf\u00fcnfzig",
      "achtundf\u00fcnfzig",
      "neunundf\u00fcnfzig",
      "sechzig",
      "einundsechzig", "zweiundsechzig", "dreiundsechzig",
      "vierundsechzig", "f\u00fcnfundsechzig",
      "sechsundsechzig",
      "siebenundsechzig", "achtundsechzig", "neunundsechzig",
      "siebzig",
      "einundsiebzig", "zweiundsiebzig", "dreiundsiebzig",
      "vierundsiebzig", "f\u00fcnfundsiebzig",
      "sechsundsiebzig",
      "siebenundsiebzig", "achtundsiebzig", "neunundsiebzig",
      "achtzig",
      "einundachtzig", "zweiundachtzig", "dreiundachtzig",
      "vierundachtzig", "f\u00fcnfundachtzig",
      "sechsundachtzig",
      "siebenundachtzig", "achtundachtzig", "neunundachtzig",
      "neunzig",
      "einundneunzig", "zweiundneunzig", "dreiundneunzig",
      "vierundneunzig", "f\u00fcnfundneunzig",
      "sechsundneunzig",
      "siebenundneunzig", "achtundneunzig", "neunundneunzig"
  };

  /**
   * Indexed by the hundreds digit; entry 0 is never read, because only groups of 100 or more look
   * here.
   */
  private String[] hundredsDigitText = {
      "",
      "hundert", "zweihundert", "dreihundert",
      "vierhundert", "f\u00fcnfhundert",
      "sechshundert",
      "siebenhundert", "achthundert", "neunhundert"
  };

  private String AND_TEXT = " und ";

  /**
   * Indexed by the NONE to TRILLION constants below. "tausend" carries no spaces, so it joins the
   * words around it, while the larger magnitudes stand as separate words.
   */
  private String[] magnitudes = {
      "", "tausend", " Million ", " Milliarde ", " Billion "
  };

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
   * @param currency Currency of this value.
   * 
   * @return Text representation of parameter number.
   */
  @Override
  public String convertNumberToText(final long number, CurrencyType currency) {
    int decimalPlaces = currency.getDecimalPlaces();
    boolean isEuro = "EUR".equals(currency.getIDString());
    // get the dollars and cents
    long cents = number % Math.round(Math.pow(10, decimalPlaces));
    // Subtracting the fraction first makes the division exact, so 123456 with two places gives
    // cents 56 and dollars 1234.
    long dollars = (number - cents) / Math.round(Math.pow(10, decimalPlaces));
    // A whole part of 10^15 or more yields an empty string, which keeps the largest group passed
    // on below 1000.
    if(dollars >= 1000000000000000L) {
      return "";
    }
    String centStr = "";
    if(isEuro) {
      // Euro amounts show only the zero-padded fraction, so 5 cents becomes " / 05"; other
      // currencies with decimals get " und 05/100".
      centStr = " / " + StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0');
    } else if(decimalPlaces > 0) {
      centStr = this.AND_TEXT + StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0')
        + "/" + Math.round(Math.pow(10, decimalPlaces));
    }
    // The whole part comes first; zero becomes the word "null" at the top level only.
    String strVal = (wholeNumberToText(dollars, true) + centStr).trim();
    // make sure the first is uppercase
    if(strVal.length() > 0) {
      // Only the first character is upper-cased, so "eintausend…" becomes "Eintausend…".
      return strVal.substring(0, 1).toUpperCase() + strVal.substring(1);
    }
    return strVal;
  }

  /**
   * topLevel is true only on the first call. A zero remainder therefore adds nothing (1000 gives
   * "eintausend"), and "null" appears only when the whole part is zero.
   */
  private String wholeNumberToText(final long number, final boolean topLevel) {
    if(number >= 1000000000000L) {
      return smallNumberToText(true, number / 1000000000000L, TRILLION)
          + wholeNumberToText(number % 1000000000000L, false);
    } else if(number >= 1000000000L) {
      return smallNumberToText(true, number / 1000000000L, BILLION)
          + wholeNumberToText(number % 1000000000L, false);
    } else if(number >= 1000000L) {
      return smallNumberToText(true, number / 1000000L, MILLION)
          + wholeNumberToText(number % 1000000L, false);
    } else if(number >= 1000L) {
      return smallNumberToText(true, number / 1000L, THOUSAND)
          + wholeNumberToText(number % 1000L, false);
    } else if(number == 0) {
      return topLevel ? number0To99[0] : "";
    } else {
      return smallNumberToText(true, number, NONE);
    }
  }

  private String smallNumberToText(final boolean entireGroup, final long number,
                                   final byte magnitude) {
    String text = "";
    if (number == 0) {
      return "";
    } else if (number >= 1000L) {
      text = "Way Too Much";
    } else if (number >= 100L) {
      // The remainder is spelled with entireGroup false, so it gets no magnitude word and no
      // singular form; 234 gives "zweihundert" plus "vierunddreißig".
      text = hundredsDigitText[(int) (number / 100L)] +
          smallNumberToText(false, number % 100, NONE);
    } else {
      text = number0To99[(int) number];
    }
    // A lone one before a magnitude takes the short form: 1000 gives "eintausend" and 1000000
    // gives "eine Million ". A bare 1 with no magnitude stays "eins".
    if (entireGroup && number == 1 && magnitude != NONE) {
      text = (magnitude == THOUSAND) ? "ein" : "eine";
    }
    return entireGroup ? (text + magnitudes[magnitude]) : text;
  }

}
