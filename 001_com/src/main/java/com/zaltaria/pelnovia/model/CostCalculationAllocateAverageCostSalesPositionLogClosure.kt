/*
 * Lazily formats one average-cost sale position as an indented log line.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationAllocateAverageCostSalesPositionLogClosure(private val pos: CostCalculation.Position) : Function0<String> {
    override fun invoke(): String = "  $pos"
}
