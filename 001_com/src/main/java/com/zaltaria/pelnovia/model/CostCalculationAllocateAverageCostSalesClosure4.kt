package com.zaltaria.pelnovia.model

/**
 * Fixed separator line; it captures no state, so a single object is reused.
 */
internal object CostCalculationAllocateAverageCostSalesClosure4 : Function0<String> {
    override fun invoke(): String = "-------------------------"
}
