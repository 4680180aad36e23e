/*
 * A singleton message supplier that returns a fixed dashed separator line.
 */
package com.zaltaria.pelnovia.model

internal object CostCalculationUpdateCostBasisForLotsClosure : () -> String {
    override fun invoke(): String {
        return "--------------------------"
    }
}
