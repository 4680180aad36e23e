/*
 * Lazily builds the log message naming a position being added.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationAddTxnClosure(private val newPos: CostCalculation.Position) : Function0<String> {
    override fun invoke(): String = "adding position: $newPos"
}
