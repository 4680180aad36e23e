/*
 * A deferred log message showing a buy allocation, whose text is built only when invoked.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationUpdateCostBasisForLotsBuyAllocationLogClosure(private val buyAllocation: CostCalculation.Allocation) : () -> String {
    override fun invoke(): String {
        return "...... buyAllocation: $buyAllocation"
    }
}
