/*
 * A deferred log message showing a cost basis price times the allocated shares, built only on
 * invoke.
 */
package com.zaltaria.pelnovia.model

internal class CostCalculationUpdateCostBasisForLotsPriceTimesSharesLogClosure(
    private val buyCostBasisPrice: Double,
    private val costCalc: CostCalculation,
    private val buyAllocation: CostCalculation.Allocation,
) : () -> String {
    override fun invoke(): String {
        // The shares value goes through secCurr.getDoubleValue before printing.
        return "...... $buyCostBasisPrice * ${costCalc.secCurr.getDoubleValue(buyAllocation.sharesAllocated)}"
    }
}
