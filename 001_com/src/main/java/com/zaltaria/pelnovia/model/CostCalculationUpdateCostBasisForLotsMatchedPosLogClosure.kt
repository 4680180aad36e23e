/*
 * A deferred log message naming a matched buy position, with the text formatted only on invoke.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationUpdateCostBasisForLotsMatchedPosLogClosure(private val buyMatchedPos: CostCalculation.Position) : () -> String {
    override fun invoke(): String {
        return "...... buyMatchedPos: $buyMatchedPos"
    }
}
