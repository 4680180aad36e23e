/*
 * Lazily builds a BUY trace line from a position's previous position, the calculation's as-of
 * date, the running cost, the buy cost and two atomic references. The references are read only
 * when invoke runs, so the message shows their values at logging time, not at construction.
 */
package com.zaltaria.pelnovia.model

import java.util.concurrent.atomic.AtomicReference

internal class CostCalculationPositionClosure(
    private val position: CostCalculation.Position,
    private val costCalculation: CostCalculation,
    private val txnRunningCost: Long,
    private val txnShares: AtomicReference<Long?>,
    private val fields: InvestFields,
    private val buyCost: Long,
    private val txnCostBasis: AtomicReference<Long?>) : Function0<String> {
    override fun invoke(): String {
        // The !! throws if the position has no previous position, so invoke needs one.
        return ">> BUY: prev date: ${position.previousPos!!.date} prev shrs asofasof: ${position.previousPos.sharesOwnedAsOfAsOf} " +
                "asof date: ${costCalculation.asOfDate} prev running cost: $txnRunningCost txnShares: ${txnShares.get()} " +
                "fields.amount: ${fields.amount} buyCost: $buyCost txnCostBasis: ${txnCostBasis.get()}"
    }
}
