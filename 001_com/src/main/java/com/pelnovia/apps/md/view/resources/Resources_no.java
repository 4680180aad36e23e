/*
 * Spells a money amount, given in minor units, as Norwegian words with the fraction in digits. The
 * fraction is split off using the currency's decimal places. wholeNumberToText breaks the whole
 * part into groups of 0 to 999, one per power of a thousand, and smallNumberToText spells a group
 * and appends its magnitude word. Inside a group, any part after the hundreds is prefixed with "og
 * ".
 */
package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.StringUtils;

/**
 * A subclass of Resources specialized for Norwegian, containing Norwegian strings, as well as text
 * for a Norwegian representation of numeric values.
 */
public class Resources_no extends Resources {

  public Resources_no() {
        super("/localized/strings/no_NO.dict");
    }

		/**
		 * Strings and suffixes for converting number values into text representations.
		 */

		private String[] digitText = {
				" ",
				"en ",
				"to ",
				"tre ",
				"fire ",
				"fem ",
				"seks ",
				"sju ",
				"\u00e5tte ",
				"ni ",
				"ti ",
				"elleve ",
				"tolv ",
				"tretten ",
				"fjorten ",
				"femten ",
				"seksten ",
				"sytten ",
				"atten ",
				"nitten "
		};

		/**
		 * The tens words carry no trailing space because the unit word from digitText is appended
		 * directly; "tjue" plus "fem " gives "tjuefem ".
		 */
		private String[] tensDigitText = {
				"zero ",
				"ten ",
				"tjue",
				"tretti",
				"f\u00f8rti",
				"femti",
				"seksti",
				"sytti",
				"\u00e5tti",
				"nitti"
		};

		private String[] hundredsDigitText = {
				"zero hundred ",
				"ett hundre ",
				"to hundre ",
				"tre hundre ",
				"fire hundre ",
				"fem hundre ",
				"seks hundre ",
				"sju hundre ",
				"\u00e5tte hundre ",
				"ni hundre ",
		};

		/**
		 * Placed between the whole part and a non-euro fraction such as 05/100.
		 */
		private String AND_TEXT = " ";

		private String[] magnitudes = {
				" ", "tusen ", "millioner ", "milliard ", "trilliard "
		};

		/**
		 * Returned whole when a group is exactly 1 before a magnitude, so 1000 gives "ett tusen ";
		 * no magnitudes entry is added after it.
		 */
		private String[] onesMagnitudes = {
				"one ", "ett tusen ", "en million ", "ett milliard ", "ett trilliard "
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
		 * @return Text representation of parameter number.
		 */
	  @Override
	  public String convertNumberToText(final long number, CurrencyType currency) {
      int decimalPlaces = currency.getDecimalPlaces();
      boolean isEuro = "EUR".equals(currency.getIDString());
      // get the dollars and cents
      long cents = number % Math.round(Math.pow(10, decimalPlaces));
      long dollars = (number - cents) / Math.round(Math.pow(10, decimalPlaces));
			// A whole part of 10^15 or more gives an empty string, which keeps the top group below
			// 1000.
			if(dollars >= 1000000000000000L) {
				return "";
			}
      String centStr = "";
      if(isEuro) {
        // numeric amount for Euros
        centStr = " / " + StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0');
      } else if(decimalPlaces>0) {
        centStr = AND_TEXT + StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0')
        + "/" + Math.round(Math.pow(10, decimalPlaces));
      }
      // Trimming removes the spaces that the magnitudes and digitText entries leave at the ends.
      String strVal = (wholeNumberToText(dollars, true) + centStr).trim();
			// make sure the first is uppercase
			if(strVal.length() > 0) {
				return strVal.substring(0, 1).toUpperCase() + strVal.substring(1);
			}
			return strVal;
	  }

		private String wholeNumberToText(final long number, final boolean topLevel) {
			if(number >= 1000000000000L) {
				return smallNumberToText(true, number / 1000000000000L, TRILLION) + wholeNumberToText(number % 1000000000000L, false);
			} else if(number >= 1000000000L) {
				return smallNumberToText(true, number / 1000000000L, BILLION) + wholeNumberToText(number % 1000000000L, false);
			} else if(number >= 1000000L) {
				return smallNumberToText(true, number / 1000000L, MILLION) + wholeNumberToText(number % 1000000L, false);
			} else if(number >= 1000L) {
				return smallNumberToText(true, number / 1000L, THOUSAND) + wholeNumberToText(number % 1000L, false);
			} else if(number == 0) {
				// "null" is used only when the entire whole part is zero; zero remainders add
				// nothing.
				return topLevel ? "null" : "";
			} else {
				return smallNumberToText(true, number, NONE);
			}
		}

		private String smallNumberToText(final boolean entireGroup, final long number, final byte magnitude) {
			String text = "";
			if(number == 0) {
				return "";
			} else if(number >= 1000L) {
				text = "Way Too Much";
			} else if(number >= 100L) {
				text = hundredsDigitText[(int)(number / 100L)] + smallNumberToText(false, number % 100L, NONE);
			} else if(number >= 20L) {
				// entireGroup is false only for the part after the hundreds, so 125 gives "ett
				// hundre " plus "og tjuefem ". Because digitText[0] is a single space, an exact
				// ten such as 30 gets only a space after "tretti".
				text = (entireGroup ? "" : "og ") + tensDigitText[(int)(number/10L)] + digitText[(int)number%10];
			} else {
				if(entireGroup && number==1 && magnitude!=NONE) {
					return onesMagnitudes[magnitude];
				}
				text = (entireGroup ? "" : "og ") + digitText[(int)number];
			}
			return entireGroup ? (text + magnitudes[magnitude]) : text;
		}

}
