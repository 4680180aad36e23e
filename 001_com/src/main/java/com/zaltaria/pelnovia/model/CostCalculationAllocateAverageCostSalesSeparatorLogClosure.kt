/*
 * Supplies a fixed dashed separator line for average-cost sale logging.
 */
package com.zaltaria.pelnovia.model

internal object CostCalculationAllocateAverageCostSalesSeparatorLogClosure : Function0<String> {
    override fun invoke(): String = "-------------------------"
}
