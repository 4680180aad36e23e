/*
 * Holds DecimalFormat pairs for one number of decimal places, one per decimal separator, and
 * callers choose one by separator character. The fixed pair always prints exactly decPlaces
 * fraction digits, rounding half up.
 */
package com.zaltaria.util

import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.pow

// Formatters for a fixed number of decimal places, with '.' or ',' as the decimal separator
internal data class FormatterRange(val decPlaces: Int) {
    /**
     * Each extra decimal place divides the threshold by ten.
     */
    val threshold = 10.0.pow(DEC_PLACES_PAST_THRESHOLD - decPlaces - 1) // subtract places as number functions as number remaining

    val dotFormat = makeFormat(decPlaces, '.'.decimalFormatSymbols)
    val commaFormat = makeFormat(decPlaces, ','.decimalFormatSymbols)
    /**
     * For example, with decPlaces 2, 2.5 prints as "2.50" and 1.234 as "1.23".
     */
    val fixedDotFormat = DecimalFormat("#.#", '.'.decimalFormatSymbols).apply { maximumFractionDigits = decPlaces; minimumFractionDigits = decPlaces; roundingMode = RoundingMode.HALF_UP }
    val fixedCommaFormat = DecimalFormat("#.#", ','.decimalFormatSymbols).apply { maximumFractionDigits = decPlaces; minimumFractionDigits = decPlaces; roundingMode = RoundingMode.HALF_UP }

    /**
     * Any character other than ',' selects the dot variant.
     */
    fun fixedForDecimal(decimalChar : Char) = if (decimalChar == ',') fixedCommaFormat else fixedDotFormat
    fun forDecimal(decimalChar : Char) = if (decimalChar == ',') commaFormat else dotFormat

    override fun toString() = "formatter(decPlaces=$decPlaces, pattern=${dotFormat.toPattern()} threshold=${thresholdFormat.format(threshold)}"
}
