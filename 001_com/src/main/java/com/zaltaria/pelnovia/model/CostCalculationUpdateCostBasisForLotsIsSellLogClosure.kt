/*
 * A singleton message supplier that returns fixed marker text for a sell.
 */
package com.zaltaria.pelnovia.model

internal object CostCalculationUpdateCostBasisForLotsIsSellLogClosure : () -> String {
    override fun invoke(): String {
        return "...... isSell!"
    }
}
