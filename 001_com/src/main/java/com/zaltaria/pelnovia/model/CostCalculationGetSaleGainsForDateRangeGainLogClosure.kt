/*
 * Lazily builds a debug log line that embeds the capital gain result's string form.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationGetSaleGainsForDateRangeGainLogClosure(
    private val gainInfo: CapitalGainResult,
) : () -> String {
    override fun invoke(): String {
        return "... GAIN INFO: $gainInfo"
    }
}
