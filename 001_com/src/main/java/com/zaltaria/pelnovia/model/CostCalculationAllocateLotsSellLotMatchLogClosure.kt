/*
 * Lazily formats a sell date together with its lot-matching table, which maps buy IDs to share
 * counts, as a debug log line.
 */
package com.zaltaria.pelnovia.model

import java.util.Hashtable

internal class CostCalculationAllocateLotsSellLotMatchLogClosure(private val sellPosition: CostCalculation.Position, private val lotMatchedBuyTable: Hashtable<String, Long>) : Function0<String> {
    override fun invoke(): String {
        return ".. sell date: ${sellPosition.date}, txn's (lot matching) lotMatchedBuyTable: $lotMatchedBuyTable"
    }
}
