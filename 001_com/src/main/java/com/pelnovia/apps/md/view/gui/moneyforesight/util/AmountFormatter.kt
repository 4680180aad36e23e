package com.pelnovia.apps.md.view.gui.moneyforesight.util

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.StringUtils

import java.text.NumberFormat
import java.util.Optional

/**
 *
 *
 * Utility class to format amount values, using the decimal separator
 * of the default locale.
 *
 *
 */
object AmountFormatter {

    // guessed from how the default locale formats a decimal number
    var decimalChar: Char = StringUtils.guessDecimalType(NumberFormat.getInstance().format(1.1))

    /**
     * Provides a formatted string of an Amount.
     *
     * @param amount The amount to be formatted.
     * @param currencyType the CurrencyType to be used for formatting.
     * @return a String containing the formatted Amount or an empty String if amount was not provided.
     */
    @JvmStatic
    fun getFormattedAmount(amount: Optional<Double>, currencyType: CurrencyType): String {
        // An empty Optional yields an empty string, so blank cells need no special case at the
        // call site.
        return amount.map { it -> getFormattedAmount(it, currencyType) }.orElse("")
    }

    /**
     *
     * Provides a formatted string of an Amount.
     *
     * @param amount The amount to be formatted.
     * @param currencyType the CurrencyType to be used for formatting.
     * @return a String containing the formatted Amount.
     */
    @JvmStatic
    fun getFormattedAmount(amount: Double, currencyType: CurrencyType): String {

        // Converts to the currency's long representation first, so rounding follows that
        // currency's decimal places before formatting.
        val longAmount: Long = currencyType.getLongValue(amount)
        // Uses the shared decimalChar, so changing it affects every later call from any thread.
        return currencyType.formatFancy(longAmount, decimalChar)
    }

}
