package com.zaltaria.pelnovia.model

/**
 * Selects the sell positions, whose lots are matched to buys; it captures no state, so a single
 * object is reused.
 */
internal object CostCalculationAllocateLotsClosure : (CostCalculation.Position) -> Boolean {
    /**
     * Returns true only for sells; every other position is rejected.
     */
    override fun invoke(position: CostCalculation.Position): Boolean = position.isSellTxn
}
