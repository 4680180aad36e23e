/*
 * Lazily builds a SELL trace line from a position's previous position, the as-of date, the running
 * cost, the adjusted prior shares and the running average price. That price is read from its
 * atomic reference only when invoke runs.
 */
package com.zaltaria.pelnovia.model

import java.util.concurrent.atomic.AtomicReference

internal class CostCalculationPositionSellLogClosure(
    private val position: CostCalculation.Position,
    private val costCalculation: CostCalculation,
    private val txnRunningCost: Long,
    private val priorSharesOwnedAdjusted: Long,
    private val runningAvgPrice: AtomicReference<Double?>) : Function0<String> {
    override fun invoke(): String {
        // The !! throws if the position has no previous position.
        return ">> SELL: prev date: ${position.previousPos!!.date} prev shrs asofasof: ${position.previousPos.sharesOwnedAsOfAsOf} " +
                "asof date: ${costCalculation.asOfDate} prev running cost: $txnRunningCost prior shrs owned adjusted: $priorSharesOwnedAdjusted " +
                "new avg running price: ${runningAvgPrice.get()}"
    }
}
