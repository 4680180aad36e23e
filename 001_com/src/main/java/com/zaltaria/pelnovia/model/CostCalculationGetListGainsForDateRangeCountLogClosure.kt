/*
 * Lazily builds a log message that counts the capital gain results a date-range query returns.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationGetListGainsForDateRangeCountLogClosure(private val listGains: List<CapitalGainResult>) : Function0<String> {
    override fun invoke(): String {
        return ">>>> returning a list of ${listGains.size} CapitalGainResult(s)"
    }
}
