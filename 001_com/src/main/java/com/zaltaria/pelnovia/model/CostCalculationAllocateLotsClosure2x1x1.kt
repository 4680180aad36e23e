package com.zaltaria.pelnovia.model

/**
 * Lazy SELL log line naming the sell position and its date.
 */
internal class CostCalculationAllocateLotsClosure2x1x1(private val sellPosition: CostCalculation.Position) : Function0<String> {
    override fun invoke(): String = 
        ">> SELL: date: ${sellPosition.date} sellPos: $sellPosition"

}
