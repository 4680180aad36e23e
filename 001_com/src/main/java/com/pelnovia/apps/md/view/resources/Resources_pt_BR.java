/*
 * Spells out an amount given in minor currency units as Portuguese words followed by a fraction,
 * as in "Cento e vinte e três 45/100" for 12345 with 2 decimal places. convertNumberToText splits
 * off the cents. wholeNumberToText breaks the whole units into trillion, billion, million and
 * thousand groups, and smallNumberToText words each group of 1 to 999 with its magnitude word.
 * Every table word ends in a space, so the pieces join by plain concatenation and are trimmed at
 * the end.
 */
package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.StringUtils;

public class Resources_pt_BR extends Resources {

	public Resources_pt_BR() {
		super("/localized/strings/pt_BR.dict");
	}

	/**
	 * Indexed by the value itself; a zero group returns before reaching this table, so only
	 * indexes 1 to 19 are read.
	 */
	private String[] digitText = { "zero ", "um ", "dois ", "tr\u00eas ", "quatro ",
	"cinco ", "seis ", "sete ", "oito ", "nove ", "dez ", "onze ", "doze ",
	"treze ", "quatorze ", "quinze ", "dezesseis ", "dezessete ",
	"dezoito ", "dezenove " };
	/**
	 * Indexed by the tens digit; only 2 to 9 are read, because values under 20 go to digitText.
	 */
	private String[] tensDigitText = { "zero", "dez ", "vinte ", "trinta ",
	"quarenta ", "cinq\u00fcenta ", "sessenta ", "setenta ", "oitenta ",
	"noventa " };

	private String[] tensOneDigitText = { "um ", "onze ", "vinte e um ",
	"trinta e um ", "quarenta e um ", "cinq\u00fcenta e um ",
	"sessenta e um ", "setenta e um ", "oitenta e um ", "noventa e um " };
	/**
	 * Indexed by the hundreds digit 1 to 9.
	 */
	private String[] hundredsDigitText = { "zero cem ", "cento ",
	"duzentos ", "trezentos ", "quatrocentos ", "quinhentos ",
	"seiscentos ", "setecentos ", "oitocentos ", "novecentos " };
	/**
	 * Indexed by the magnitude codes NONE to TRILLION; these plural forms follow any group value
	 * other than exactly 1.
	 */
	private String[] magnitudes = { "", "mil ", "milh\u00f5es ", "bilh\u00f5es ", "trilh\u00f5es " };
	/**
	 * Used instead when a whole group above the units is exactly 1, so 1,000,000 reads "um milhão"
	 * rather than "um milhões".
	 */
	private String[] onesMagnitudes = { "um ", "um mil ", "um milh\u00e3o ",
	"um bilh\u00e3o ", "um trilh\u00e3o " };

	private static final String AND_TEXT = "e ";

	/**
	 * These codes double as indexes into magnitudes and onesMagnitudes.
	 */
	private static final byte NONE = 0;
	private static final byte THOUSAND = 1;
	private static final byte MILLION = 2;
	private static final byte BILLION = 3;
	private static final byte TRILLION = 4;

	@Override
	public String convertNumberToText(final long number,
			final CurrencyType currency) // expects an argument like 15234456 for $152,344.56
	{
		final int decimalPlaces = currency.getDecimalPlaces();

		final boolean isEuro = "EUR".equals(currency.getIDString());

		// With 2 decimal places the divisor is 100: 12345 gives cents 45 and whole units (12345 -
		// 45) / 100 = 123. With 0 places the divisor is 1, so cents is always 0.
		final long cents = number % Math.round(Math.pow(10, decimalPlaces));
		final long dollars = (number - cents) / Math.round(Math.pow(10, decimalPlaces));

		// currently only handling amounts less than one quadrillion
		if (dollars >= 1000000000000000L)
			return "";

		// The single trailing space separates the words from the fraction text.
		final String dollarStr = this.wholeNumberToText(dollars, true).trim() + " ";

		String centStr = "";
		// Euro amounts end in " / " plus the zero-padded cents; other currencies with a fraction
		// end in cents over the divisor, so 5 cents with 2 places gives "05/100".
		if (isEuro) {
			centStr = " / " + StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0');
		}else if (decimalPlaces > 0) {
			centStr = StringUtils.fillLeft(String.valueOf(cents), decimalPlaces, '0') +"/"+Math.round(Math.pow(10, decimalPlaces));
		}

		// Trimming drops the trailing space left when there is no fraction text.
		final String strVal = (dollarStr + centStr).trim();

		if (strVal.length() > 0) {
			return strVal.substring(0, 1).toUpperCase()
			+ strVal.substring(1);
		}
		return strVal;

	}

	/**
	 * Peels off the largest group present, words it through smallNumberToText, then recurses on
	 * the remainder with first false so a zero remainder adds nothing. Million and above are
	 * joined to the rest with ", ", so 2,000,005 gives "dois milhões, cinco ".
	 */
	private String wholeNumberToText(long number, boolean first) {
		if (number >= 1000000000000L) {
			String text = smallNumberToText(true,
			number / 1000000000000L, TRILLION);

			final String rest = wholeNumberToText(number % 1000000000000L,
			false);
			if (rest.length() > 0) {
				return text.trim() + ", " + rest;
			}
			return text;
		}
		if (number >= 1000000000L) {
			String text = smallNumberToText(true, number / 1000000000L,
			BILLION);
			final String rest = wholeNumberToText(number % 1000000000L, false);
			if (rest.length() > 0) {
				return text.trim() + ", " + rest;
			}
			return text;
		}
		if (number >= 1000000L) {
			String text = smallNumberToText(true, number / 1000000L, MILLION);
			final String rest = wholeNumberToText(number % 1000000L, false);
			if (rest.length() > 0) {
				return text.trim() + ", " + rest;
			}
			return text;
		}
		if (number >= 1000L) {
			String text = smallNumberToText(true, number / 1000L, THOUSAND);
			final String rest = wholeNumberToText(number % 1000L, false);
			return text + rest;
		}
		// Only a top-level zero is spelled out, giving "zero" for an amount under one whole unit.
		if (number == 0) {
			return first ? "zero" : "";
		}
		return smallNumberToText(true, number, NONE);
	}

	/**
	 * entireGroup is true only for the top call on a group, so the magnitude word and the singular
	 * case apply once per group, not to inner tens or units. For 152 with THOUSAND: "cento " + "e
	 * " + "cinqüenta e dois " + "mil ".
	 */
	private String smallNumberToText(final boolean entireGroup, long number,
			byte magnitude) {
		if (number == 0)
			return "";
		if (number >= 1000)
			return "Way Too Much";

		final long origNumber = number;
		String text = "";
		if (number >= 100) {
			text = hundredsDigitText[(int) (number / 100)];
			final String rest = smallNumberToText(false, number % 100, NONE);
			if (rest.length() > 0) {
				text = text + AND_TEXT + rest;
			}
		} else if (number >= 20) {
			text = tensDigitText[(int) (number / 10)];
			final String rest = smallNumberToText(false, number % 10, NONE);
			if (rest.length() > 0) {
				text = text + AND_TEXT + rest;
			}
		} else {
			// A group of exactly 1 with a magnitude takes the singular phrase, which already holds
			// its magnitude word, so it returns before the append below.
			if (entireGroup && (number == 1) && (magnitude != NONE))
				return onesMagnitudes[magnitude];
			text = digitText[(int) number];
		}
		if (entireGroup) {
			text = text + magnitudes[magnitude];
		}
		return text;
	}

}
