/*
 * Lazily formats a newly added position as a log line.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationPositionAddedLogClosure(private val position: CostCalculation.Position) : Function0<String> {
    override fun invoke() = "@@ Added Position: $position"
}
