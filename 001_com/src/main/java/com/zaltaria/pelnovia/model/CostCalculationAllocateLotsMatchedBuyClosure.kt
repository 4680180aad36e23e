/*
 * Allocates shares from one lot-matched purchase to a sell position, and is invoked once per buy
 * ID in the sell's lot-matching table. It looks up the purchase in positionsByBuyID and converts
 * the matched share count for splits between the purchase and sell dates. It then prorates the
 * purchase cost basis and records mirrored Allocation entries on both positions, moving each
 * side's unallotted share count. The calls change both positions, so invoking twice for the same
 * ID allocates those shares twice.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug

import java.util.Hashtable

internal class CostCalculationAllocateLotsMatchedBuyClosure(private val costCalculation: CostCalculation, private val lotMatchedBuyTable: Hashtable<String, Long>, private val sellPosition: CostCalculation.Position) : Function1<String, Unit> {
    /**
     * Receives one buy ID, normally a key of lotMatchedBuyTable.
     */
    override fun invoke(lotMatchedBuyID: String) {
        fun log(msg: () -> String) = CostCalculation.LOG.log(msg)
        val lotMatchedBoughtPos = costCalculation.positionsByBuyID[lotMatchedBuyID] //  "lot matched" bought lot
        log { "      txn lotMatchedBuyID: $lotMatchedBuyID, (lot matched) lotMatchedBoughtPos: $lotMatchedBoughtPos" }
        if (lotMatchedBoughtPos != null) {
            // The !! requires the ID to be a key of lotMatchedBuyTable; a missing key throws
            // NullPointerException.
            val lotMatchedBoughtShares = lotMatchedBuyTable[lotMatchedBuyID]!!.toLong()  // # shares from "lot matched" purchase allocated to this sell txn
            // Converts the raw matched count with the purchase date as the first date and the sell
            // date as the second.
            val lotMatchedBoughtSharesAdjusted = costCalculation.secCurr.unadjustValueForSplitsInt(lotMatchedBoughtPos.date, lotMatchedBoughtShares, sellPosition.date)
            log { ".... lotMatchedBoughtPos.getDate(): ${lotMatchedBoughtPos.date}, lotMatchedBoughtShares: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtShares)}, sellPosition.getDate(): ${sellPosition.date}, lotMatchedBoughtSharesAdjusted: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtSharesAdjusted)}" }
            log { ".... (lot matched) lotMatchedBoughtShares: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtShares)}, (lot matched) lotMatchedBoughtSharesAdjusted: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtSharesAdjusted)}" }
            // Prorates the purchase cost basis by the converted share fraction: a cost basis of
            // 1000 with 25 of 100 added shares gives round(1000 * 0.25) = 250.
            val matchedBuyCostBasis = Math.round(lotMatchedBoughtPos.costBasis * (lotMatchedBoughtSharesAdjusted.toDouble() / lotMatchedBoughtPos.sharesAdded))
            sellPosition.buyAllocations.add(costCalculation.Allocation(lotMatchedBoughtSharesAdjusted, lotMatchedBoughtShares, matchedBuyCostBasis, lotMatchedBoughtPos))
            /*
             *   consume "lot matched" purchase shares:
             */
            log { ".... 0. matchedBuyCostBasis: ${costCalculation.investCurr.getDoubleValue(matchedBuyCostBasis)}" }
            log { ".... 1. PRE  - sellPosition.getUnallottedSharesAdded: ${costCalculation.secCurr.getDoubleValue(sellPosition.unallottedSharesAdded)}, lotMatchedBoughtShares: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtShares)}" }
            sellPosition.unallottedSharesAdded += lotMatchedBoughtShares
            log { ".... 2. POST - sellPosition.getUnallottedSharesAdded: ${costCalculation.secCurr.getDoubleValue(sellPosition.unallottedSharesAdded)}" }
            // we now must consume the shares from the purchased position
            // so track it in the "sellAllocations" of the purchase position:
            lotMatchedBoughtPos.sellAllocations.add(costCalculation.Allocation(lotMatchedBoughtShares, lotMatchedBoughtSharesAdjusted, matchedBuyCostBasis, sellPosition))
            log { ".... 3. PRE  - lotMatchedBoughtPos.getUnallottedSharesAdded: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtPos.unallottedSharesAdded)}, lotMatchedBoughtSharesAdjusted: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtSharesAdjusted)}" }
            lotMatchedBoughtPos.unallottedSharesAdded -= lotMatchedBoughtSharesAdjusted // get the adjusted qty now!
            log { ".... 4. POST - lotMatchedBoughtPos.getUnallottedSharesAdded: ${costCalculation.secCurr.getDoubleValue(lotMatchedBoughtPos.unallottedSharesAdded)}" }
        } else {
            // An unknown ID only logs a warning, so no allocation is recorded and neither
            // position's unallotted shares change.
            AppDebug.ALL.log(">> Warning: Could NOT find: lotMatchedBuyID: '$lotMatchedBuyID' in getPositionsByBuyID() for sellPosition: $sellPosition")
        }
    }
}
