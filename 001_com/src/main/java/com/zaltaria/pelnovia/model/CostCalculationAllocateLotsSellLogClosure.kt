/*
 * Lazily formats a sell position and its date as a log line for lot allocation.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationAllocateLotsSellLogClosure(private val sellPosition: CostCalculation.Position) : Function0<String> {
    override fun invoke(): String = 
        ">> SELL: date: ${sellPosition.date} sellPos: $sellPosition"

}
