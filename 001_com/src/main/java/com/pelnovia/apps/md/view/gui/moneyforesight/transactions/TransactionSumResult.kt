/*
 * Holds a finished snapshot of transaction sums and formats its totals for display in a chosen
 * currency. The per-account map is copied when the object is built and again on every read of
 * sumByAccountId, so callers cannot change the stored map. The positive and negative totals are
 * kept signed; the formatting methods use absolute values, and differenceLong compares the two
 * magnitudes.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.transactions

import com.zaltaria.pelnovia.model.CurrencyType
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter

import java.util.HashMap

class TransactionSumResult(
    sumByAccountId: Map<String, AmountAndCount>,
    val positiveAmountTotal: Long,
    val negativeAmountTotal: Long
) {
    /**
     * The getter returns a new HashMap on each call, so each lookup through it copies the whole
     * map.
     */
    val sumByAccountId: Map<String, AmountAndCount> = HashMap(sumByAccountId)
        get() = HashMap<String, AmountAndCount>(field)

    override fun toString(): String {
        return "TransactionSumResult{" +
                "negativeAmountTotal=" + negativeAmountTotal +
                ", positiveAmountTotal=" + positiveAmountTotal +
                ", sumByAccountId=" + sumByAccountId +
                '}'
    }

    fun getAbsolutePositiveAmountFormatted(displayCurrency: CurrencyType): String {
        val outgoingAmountLongTotal = Math.abs(positiveAmountTotal.toDouble()).toLong()

        return getFormattedAmount(
            outgoingAmountLongTotal,
            displayCurrency
        )
    }

    fun getAbsoluteNegativeAmountFormatted(displayCurrency: CurrencyType): String {
        val outgoingAmountLongTotal = Math.abs(negativeAmountTotal.toDouble()).toLong()

        return getFormattedAmount(
            outgoingAmountLongTotal,
            displayCurrency
        )
    }

    fun getDifferenceAmountFormatted(displayCurrency: CurrencyType): String {
        val differenceLong = differenceLong

        return getFormattedAmount(
            differenceLong,
            displayCurrency
        )
    }

    private fun getFormattedAmount(
        longAmount: Long,
        displayCurrency: CurrencyType,
    ): String {
        // Converts the long amount to a double with the display currency's getDoubleValue before
        // formatting.
        val doubleAmount = displayCurrency.getDoubleValue(longAmount)
        return AmountFormatter.getFormattedAmount(doubleAmount, displayCurrency)
    }

    val differenceLong: Long
        get() {
            val outgoingAmountLongTotal = Math.abs(positiveAmountTotal.toDouble()).toLong()
            val incomingAmountLongTotal = Math.abs(negativeAmountTotal.toDouble()).toLong()
            // Negative magnitude minus positive magnitude: totals of +500 and -800 give 800 - 500
            // = 300.
            val differenceLong = incomingAmountLongTotal - outgoingAmountLongTotal
            return differenceLong
        }

    fun getAmountAndCountBy(accountUUID: String): AmountAndCount {
        // An unknown UUID gives AmountAndCount.ZERO instead of null.
        return sumByAccountId.get(accountUUID) ?: AmountAndCount.ZERO
    }
}
