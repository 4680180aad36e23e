/*
 * A deferred log message naming a position, with the text formatted only when invoked.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationUpdateCostBasisForLotsPositionLogClosure(private val pos: CostCalculation.Position) : () -> String {
    override fun invoke(): String {
        return "... on pos: $pos"
    }
}
