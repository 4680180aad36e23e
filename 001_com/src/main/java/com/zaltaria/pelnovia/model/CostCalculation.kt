package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.DateUtil
import java.util.Hashtable
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.min

@Suppress("MemberVisibilityCanBePrivate")
class CostCalculation @JvmOverloads constructor(
	val secAccount: Account,
	asOfDate: Int? = null,
	preparedTxns: TxnSet? = null,
	obtainCurrentBalanceToo: Boolean = false,
	unRealizedSaleTxn: SplitTxn? = null
) {
	var asOfDate: Int? = asOfDate
	var currentBalanceCostCalculation: CostCalculation? = null;
	internal val investCurr: CurrencyType
	internal val secCurr: CurrencyType
	val usesAverageCost: Boolean
	/** if true, this position is generated as a "As Of" for today */
	val isAsOfToday: Boolean

	/** should only be used for testing/troubleshooting */
	var isCostBasisInvalid = false
		private set

	private val longTermCutoffDate: Int

	var txns: TxnSet
	val positions: MutableList<Position> = ArrayList()
	val positionsByBuyID: MutableMap<String, Position> = HashMap()

	init {
		val todayInt = DateUtil.strippedDateInt
		var asOfDate = asOfDate

		// Any date before 1900-01-01 in yyyymmdd form is treated as "no as-of date", so zero or
		// other small values mean run to today.
		if ((asOfDate != null) && (asOfDate < 19000000)) {
			asOfDate = null	// indicates we're running to today
		}
		this.asOfDate = asOfDate

		// set-up our long-temr cutoff date
		longTermCutoffDate = DateUtil.incrementDate(DateUtil.strippedDateInt, -1, 0, 0)
		investCurr = secAccount.parentAccount!!.currencyType
		secCurr = secAccount.currencyType
		usesAverageCost = secAccount.usesAverageCost
		isCostBasisInvalid = false
		if (LOG.isEnabled) {
			LOG.log("CostCalculation() initialising..... running asof: "+ this.asOfDate+", for account: '"+secAccount+ "' (uses average cost:"+usesAverageCost+")")
			if (unRealizedSaleTxn != null) LOG.log("... unrealized (sale txn) gain calculation requested for: $unRealizedSaleTxn")
		}
		// Prepared transactions are used as given and are not re-sorted, so callers must supply
		// them in the same order the sorted branch produces.
		if (preparedTxns != null) {
			this.txns = preparedTxns
		} else if (isCostBasisValid(secAccount, LOG.isEnabled)) {
			this.txns = secAccount.book.transactionSet.getTransactionsForAccount(secAccount)
			if (unRealizedSaleTxn != null) this.txns.addTxn(unRealizedSaleTxn)
			// The reversed comparator puts the newest transactions first; deriveRealBalanceDateInt
			// relies on this to stop at the first one dated today or earlier.
			val comparator = TxnUtil.DATE_THEN_AMOUNT_COMPARATOR.reversed()
			this.txns.sortWithComparator(comparator)
		} else {
			this.isCostBasisInvalid = true
			this.txns = TxnSet()
			AppDebug.ALL.log("WARNING: Cost Basis for account: '${secAccount.fullAccountName}' is invalid! (Probably lot controlled security account with sells not fully lot matched to buys. Will return zero)")
		}

		// This must run after txns is set and before any Position is built, because every Position
		// and addTxn dereference asOfDate as non-null.
		this.asOfDate = deriveRealBalanceDateInt()
		this.isAsOfToday = (this.asOfDate != null) && (this.asOfDate == todayInt)
		// A zero-share, zero-cost position with no transaction always sits first, so previousPos
		// is non-null for every real position and mostRecentPosition never fails on an empty list.
		this.positions.add(Position())
		// Positions are appended in txns order; only transactions dated on or before asOfDate are
		// added.
		this.txns.forEach {
			this.addTxn(it)
		}
		if (usesAverageCost) {
			this.allocateAverageCostSales()
		} else {
			this.allocateLots()
			this.updateCostBasisForLots()
		}
		currentBalanceCostCalculation = if (obtainCurrentBalanceToo) {
			// A second calculation to today is built only when the as-of date lies in the future;
			// otherwise this instance already reflects today's balance.
			if ((this.asOfDate!! > todayInt)) CostCalculation(secAccount, todayInt, this.txns, false, null) else this
		} else {
			null
		}
	}

	@Deprecated("Please use mostRecentPosition", ReplaceWith("mostRecentPosition"))
	val currentPosition: Position
		get() = mostRecentPosition

	/**
	 * Retrieves the most recent position. Depending on if the CostCalculationEngine was 'asOf' a
	 * particular date, this may not be today's position.
	 */
	val mostRecentPosition: Position
		get() = this.positions[(this.positions.size - 1)]

	@Suppress("unused")
	val costBasisAsOfAsOf: Long
		get() = this.mostRecentPosition.runningCost

	@Suppress("unused")
	val positionForAsOf: Position
		get() {
			// Falls back to the initial empty position when every position is dated after
			// asOfDate.
			var rtnPos: Position = this.positions[0]
			for (oneAsPos in this.positions.reversed()) {
				if (oneAsPos.date > this.asOfDate!!) {
					continue
				}
				rtnPos = oneAsPos
				if (oneAsPos.date <= this.asOfDate!!) {
					break
				}
			}
			return rtnPos
		}

	fun getSharesAndCostBasisForAsOf(): SharesOwnedAsOf? {
		if (this.asOfDate == null) {
			// if no asof date then for robustness let's not go any further
			return null;
		}
		val asOfPos = this.positionForAsOf
		return SharesOwnedAsOf(this.secAccount, this.asOfDate!!, asOfPos.sharesOwnedAsOfAsOf, asOfPos.runningCost)
	}

	private fun deriveRealBalanceDateInt(): Int {
		// if an asof date was given, return that
		val requestedDateInt = this.asOfDate
		if (requestedDateInt != null) {
			return requestedDateInt
		}
		val todayDateInt = DateUtil.strippedDateInt
		val fields = InvestFields()
		var mostRecentDateInt = todayDateInt

		// Scans the newest-first list until it reaches today; only a future-dated transaction that
		// changes shares or cost moves the as-of date forward to that transaction's date,
		// otherwise the date stays today.
		for (i in 0 until this.txns.size) {
			val parentTxn = this.txns.getTxnAt(i)
			val txnDateInt = parentTxn.dateInt
			if (txnDateInt <= todayDateInt) {
				// the transactions are now in the passed (ie. today or prior)
				break
			}
			// we have a date past today, check the type of txn
			fields.setFieldStatus(parentTxn.parentTxn as Txn)

			when(fields.txnType) {
				InvestTxnType.BUY,
				InvestTxnType.BUY_XFER,
				InvestTxnType.COVER,
				InvestTxnType.DIVIDEND_REINVEST,
				InvestTxnType.SELL,
				InvestTxnType.SELL_XFER,
				InvestTxnType.SHORT,
				InvestTxnType.MISCINC,
				InvestTxnType.MISCEXP -> {
					// found firm share impact transactions that have a date in the future; record this for use in this Cost calculation
					mostRecentDateInt = txnDateInt
					break
				}
				else -> {
				}
			}
		}
		// return what we have found
		LOG.log{ "deriveRealBalanceDateInt.. sec: '$secAccount' requested asof: $asOfDate, derived asof: $mostRecentDateInt"}
		return mostRecentDateInt
	}

	private fun addTxn(txn: AbstractTxn) {
		if (txn is SplitTxn) {
			val splitDate = txn.dateInt
			// Split transactions dated after the as-of date are left out, so they contribute
			// neither shares nor cost.
			if (splitDate <= this.asOfDate!!) {
				val prevPos = this.mostRecentPosition
				val newPosition = Position(txn, prevPos)

				LOG.log(CostCalculationAddTxnClosure(newPosition))
				this.positions.add(newPosition)
				// Keyed by the split's uuid so lot matching can find a buy position from the ids
				// stored in a sell's cost basis tag.
				this.positionsByBuyID[txn.uuid] = newPosition
			}
		}
	}

	/**
	 * Allocates sales to the underlying buy or buys that makeup the sold position. This
	 * allocation is vital to the tracking of cost basis.
	 */
	private fun allocateAverageCostSales() {
		var buyIdx = 0
		var sellIdx = 0
		val numPositions = this.positions.size

		// Sells and buys are paired by two forward cursors over the date-ascending positions, so
		// each sell consumes the oldest buys that still have unallotted shares; cursors only
		// advance, so a buy is never revisited once fully consumed.
		while (sellIdx < numPositions && buyIdx < numPositions) {
			if (buyIdx > sellIdx) {
				/* this indicates that we sold more stock than held in the portfolio. Not an invalid condition to
				 * hold (short sale, margin account for ex.) */
				AppDebug.ALL.log("Info: buy transactions overran sells; going short")
			}

			// find a position that is a user sale of stock (this is the position we want to allocate to one or more buys)
			val sellPosition = this.positions[sellIdx]
			// Buys, zero-share positions and already fully allotted sells are skipped; only sells
			// with unallotted shares go on to be matched.
			if (sellPosition.sharesAdded >= 0) {
				sellIdx++
				continue
			}

			// go through positions looking for buys that have not been allocated. As we find ones, allocated them to the sell, until we have allocated all shares on the sell.
			if (sellPosition.unallottedSharesAdded >= 0) {
				sellIdx++
				continue
			}

			// allocate the unallotted shares of successive buys to this sale
			while (buyIdx < numPositions && sellPosition.unallottedSharesAdded < 0) {
				val buyPosition = this.positions[buyIdx]
				if (buyPosition.sharesAdded < 0) {
					buyIdx++
					continue
				}

				// prepare the number of shrs for borrowing, retain these as the unadjusted (original) value of borrowed shares
				// which mitigates losses due to rounding when the share ratios are unusual
				val unadjSharesToBorrow = this.secCurr.unadjustValueForSplitsInt(buyPosition.date, -sellPosition.unallottedSharesAdded, sellPosition.date)
				// Shares are taken from the buy in its own (unadjusted) units; when the sell needs
				// more than the buy has left, only the buy's remainder is borrowed and the loop
				// moves on to the next buy.
				val unadjSharesBorrowed = min(unadjSharesToBorrow, buyPosition.unallottedSharesAdded)
				val allSalesSharesInThisBuy = (unadjSharesToBorrow <= buyPosition.unallottedSharesAdded)

				// prepare the sales shares to allocate to this buy
				var adjSharesToAlloc = if (allSalesSharesInThisBuy) -sellPosition.unallottedSharesAdded else this.secCurr.adjustValueForSplitsInt(buyPosition.date, unadjSharesBorrowed, sellPosition.date)

				if (LOG.isEnabled) {
					if (allSalesSharesInThisBuy) {
						// we have consumed all the sales shares in this buy; log whether the split-adjusted calculation would have matched
						val checkUnadjSharesSalesMatch = this.secCurr.adjustValueForSplitsInt(buyPosition.date, unadjSharesBorrowed, sellPosition.date)
						val logMsg = if (adjSharesToAlloc == checkUnadjSharesSalesMatch) {
							"<consumed values match ok>"
						} else {
							val s = String.format("(would have been: %s)", checkUnadjSharesSalesMatch)
							s
						}

						LOG.log(String.format("** All this sell's shares consumed on this buy. Consumed: %s... reflecting sell: %s %s - (buyIdx: %s, sellIdx: %s)", unadjSharesBorrowed, adjSharesToAlloc, logMsg, buyIdx, sellIdx))
					} else {
						/* not enough buy shares for this sell, move onto next buy */
						val logMsg = String.format("** Not enough buy shares for this sell... Consumed on buy: %s... reflecting sell: %s (buyIdx: %s, sellIdx: %s)", unadjSharesBorrowed, adjSharesToAlloc, buyIdx, sellIdx)
						LOG.log(logMsg)
					}
				}

				// protect ourselves in case this sale allocation was so small that adjSharesToAlloc would calculate to zero, yet unadjSharesBorrowed already holds non-0 shares
				if (adjSharesToAlloc == 0L) {
					if (unadjSharesBorrowed != 0L) {
						adjSharesToAlloc = if (unadjSharesBorrowed < 0L) -1L else 1L
					}
				}
				if (unadjSharesBorrowed != 0L) {
					// The cost taken from the buy is proportional to the unadjusted shares
					// borrowed, e.g. borrowing 40 of a 100-share buy costing 5000 allots 2000.
					val adjCostBasisBorrowedFromBuy = Math.round(buyPosition.costBasis * (unadjSharesBorrowed.toDouble() / buyPosition.sharesAdded))
					sellPosition.unallottedSharesAdded += adjSharesToAlloc
					buyPosition.unallottedSharesAdded -= unadjSharesBorrowed
					// add the "allocation" to both the buy position and the sell position
					sellPosition.buyAllocations.add(
						Allocation(adjSharesToAlloc, unadjSharesBorrowed, adjCostBasisBorrowedFromBuy, buyPosition))
					buyPosition.sellAllocations.add(
						Allocation(unadjSharesBorrowed, adjSharesToAlloc, adjCostBasisBorrowedFromBuy, sellPosition))
				}

				if (buyPosition.unallottedSharesAdded == 0L) {
					buyIdx++
					continue
				}
				// Reaching here means the buy still has shares yet the sell is not satisfied,
				// which the allocation above should not allow; both cursors are pushed past the
				// end to stop all allocation.
				if (sellPosition.unallottedSharesAdded < 0) {
					buyIdx = numPositions + 1
					sellIdx = numPositions + 1
					// end of while loop, but sell.getUnallottedSharesAdded() < 0... breaking out of loop... cost basis will be wrong!
					assert(sellPosition.unallottedSharesAdded >= 0) {
						(("LOGIC ERROR: end of while loop, but sell.unallottedSharesAdded ("
								+ sellPosition.unallottedSharesAdded)
								+ ") < 0L - breaking out of loop... Cost Basis will be wrong!")
					}
					// continue with the cost basis info we have at this time
				}
				// otherwise, we have more buys!
			}
		}

		if (LOG.isEnabled) { // we've finished allocating, now log the sale allocations
			LOG.log {
				"-------------------------\npositions and allotments for '$secAccount' " +
						"(Avg Cost Basis: $usesAverageCost):"
			}
			this.positions.forEach {
				LOG.log(CostCalculationAllocateAverageCostSalesPositionLogClosure(it))
			}
			LOG.log(CostCalculationAllocateAverageCostSalesSeparatorLogClosure)
		}
	}

	@Suppress("unused")
	private fun allocateLots() {
		val sellFilter: (Position) -> Boolean = CostCalculationAllocateLotsClosure
		this.positions.stream().filter(sellFilter).forEach { sellPosition: Position ->
			sellPosition.txn?.let { sellTxn: SplitTxn ->
				LOG.log(CostCalculationAllocateLotsSellLogClosure(sellPosition))
				TxnUtil.parseCostBasisTag(sellTxn)?.let { lotMatchedBuyTable: Hashtable<String, Long> ->
					LOG.log(CostCalculationAllocateLotsSellLotMatchLogClosure(sellPosition, lotMatchedBuyTable))
					val allocateBuy: (String) -> Unit = CostCalculationAllocateLotsMatchedBuyClosure(this@CostCalculation, lotMatchedBuyTable, sellPosition)
					lotMatchedBuyTable.keys.stream().forEach(allocateBuy)
				}
			}
		}

		if (LOG.isEnabled) { // we've finished allocating, now log the sale allocations
			LOG.log { "-------------------------\npositions and allotments for ${this.secAccount}:" }
			this.positions.forEach {
				LOG.log(CostCalculationAllocateLotsPositionLogClosure(it))
			}
			LOG.log(CostCalculationAllocateLotsSeparatorLogClosure)
		}
	}

	private fun updateCostBasisForLots() {
		var adjSharesOwnedAsOf = 0L
		var runningCostBasis = 0L

		this.positions.forEach {
			LOG.log(CostCalculationUpdateCostBasisForLotsClosure)
			LOG.log(CostCalculationUpdateCostBasisForLotsPositionLogClosure(it))
			// Each position's shares are restated at the as-of date so the running total can be
			// checked against sharesOwnedAsOfAsOf.
			adjSharesOwnedAsOf += this.secCurr.adjustValueForSplitsInt(it.date, it.sharesAdded, this.asOfDate!!)
			assert(adjSharesOwnedAsOf == it.sharesOwnedAsOfAsOf)

			// Under lot control a sell's cost basis is rebuilt from the buys it was matched to,
			// rather than the average-cost price set when the position was created.
			if (it.isSellTxn) { // IMPORTANT - notice the asymmetry with Average Cost accounting here
				LOG.log(CostCalculationUpdateCostBasisForLotsIsSellLogClosure)
				// total up the cost basis of the buys matched to this sale; that total becomes the sale's cost basis
				var totMatchedBuyCostBasis: Long = 0

				it.buyAllocations.forEach { buyAllocation: Allocation ->
					LOG.log(CostCalculationUpdateCostBasisForLotsBuyAllocationLogClosure(buyAllocation))
					val buyMatchedPos = buyAllocation.allocatedPosition
					LOG.log(CostCalculationUpdateCostBasisForLotsMatchedPosLogClosure(buyMatchedPos))

					// retrieve the underlying cost basis price (not the cost basis figure!) from the buy position...
					val buyCostBasis = buyMatchedPos.costBasis /* get the cost basis (incl. commission on buy) from the buy position */
					val buyShares = buyMatchedPos.sharesAdded /* get the shares purchased in the buy position */
					/* get the effective price (adjusted for commission, see Position init method */
					val buyCostBasisPrice =
						if (buyShares != 0L) this.investCurr.getDoubleValue(buyCostBasis) / this.secCurr.getDoubleValue(buyShares)
						else 0.0
					LOG.log(CostCalculationUpdateCostBasisForLotsPriceTimesSharesLogClosure(buyCostBasisPrice, this, buyAllocation))
					// calculate how much of this buy position's cost basis was allocated to this sale by
					// multiplying the cost basis price by the number of shares allocated from this buy
					val buyMatchedCostBasis = this.investCurr.getLongValue(
							buyCostBasisPrice
									* this.secCurr.getDoubleValue(buyAllocation.sharesAllocated)
					)
					LOG.log { "......... matched buy CB: ${this.investCurr.getDoubleValue(buyMatchedCostBasis)}"  }
					totMatchedBuyCostBasis += buyMatchedCostBasis
				}
				// finally, for the sale, update its cost basis to be the matched buys. The buys total a positive number,
				// whilst the sale itself is a negative number
				it.costBasis = -totMatchedBuyCostBasis
				LOG.log{"...... setting sellPos CostBasis to: " + this.investCurr.getDoubleValue(it.costBasis) }
			}
			// Misc income and expense carry their amount as cost basis but leave the running cost
			// untouched.
			if (!it.isMiscIncExpTxn) { // misc income/expense does not change the running cost
				runningCostBasis += it.costBasis
			}
			it.runningCost = runningCostBasis
			LOG.log { "... setting Pos runningCost to: " + this.investCurr.getDoubleValue(it.runningCost) }
		}
	}

	@Suppress("unused")
	fun getBasisPrice(asOfTxn: AbstractTxn?): Double {
		if (asOfTxn != null) {
			for (onePos in this.positions) { // got to find the position that matches this txn
				if (onePos.txn != null && (onePos.txn === asOfTxn)) {
					return onePos.basisPrice
				}
			}
			AppDebug.ALL.log("unable to find position for txn $asOfTxn; returning cost basis as of last position")
		}

		return mostRecentPosition.basisPrice
	}

	/**
	 * Retrieves the gains information for sales that have occurred between the dates/date range supplied
	 *
	 * @return a "summary"  CapitalGainResult object, with single key values for all sales from the supplied
	 * date to the effective "as of" date. IE: totalx = tot Short + tot Long, gainsx = gainsShort + gainsLong
	 */
	fun getSaleGainsForDateRange(dateRange: DateRange): CapitalGainResult {
		LOG.log { ">> Calculating gains for '$secAccount', DR: '$dateRange'" }

		var totalShares: Long = 0
		var totalSharesShort: Long = 0
		var totalSharesLong: Long = 0
		var totalValue: Long = 0
		var totalValueShort: Long = 0
		var totalValueLong: Long = 0
		var totalBasis: Long = 0
		var totalBasisShort: Long = 0
		var totalBasisLong: Long = 0
		var totalGains: Long = 0
		var totalGainsShort: Long = 0
		var totalGainsLong: Long = 0
		for (posCounter in this.positions.indices) {
			val onePos = this.positions[posCounter]
			// Positions are in date order, so the first one past the as-of date or the range end
			// ends the scan.
			if (onePos.date > asOfDate!!) {
				break
			}
			if (onePos.date > dateRange.endDateInt) { // break-here, as we have run over the upper bound on the daterange supplied
				break
			}
			if (onePos.date < dateRange.startDateInt) {
				continue
			}
			if (onePos.txn == null) {
				continue
			}
			if (!onePos.isSellTxn) {
				continue
			}

			val oneGain = this.calculateGainsForPos(onePos)
			// Sales whose gain could not be worked out are left out of every total rather than
			// counted as zero.
			if (!oneGain.isValid) {
				continue
			}

			val thisSaleSharesShort = oneGain.totSaleSharesShort
			val thisSaleSharesLong = oneGain.totSaleSharesLong
			val thisSaleShares = thisSaleSharesShort + thisSaleSharesLong
			val oneGainTxnAmount = onePos.txn.parentAmount
			val thisSalePrice = this.investCurr.getDoubleValue(oneGainTxnAmount) / this.secCurr.getDoubleValue(thisSaleShares)
			val thisSaleBasis = oneGain.totSaleBasis
			val thisSaleGains = oneGainTxnAmount - thisSaleBasis
			val thisSaleBasisShort = oneGain.totSaleBasisShort
			val thisSaleBasisLong = oneGain.totSaleBasisLong
			var thisSaleValueLong: Long = 0

			// Value is split at the sale's per-share price; e.g. 100 shares sold for 5000 with 30
			// long term gives long value 1500 and short value 3500. The short side takes the
			// remainder so the two always sum to the sale amount.
			if (thisSaleBasisLong != 0L) {
				thisSaleValueLong = CurrencyUtil.convertValue(oneGain.totSaleSharesLong, this.secCurr, this.investCurr, thisSalePrice)
			}

			/* do remaining calculations */
			val thisSaleValueShort = oneGainTxnAmount - thisSaleValueLong
			val thisSaleGainsShort = thisSaleValueShort - thisSaleBasisShort
			val thisSaleGainsLong = thisSaleValueLong - thisSaleBasisLong

			LOG.log { "... saleShares: ${this.secCurr.getDoubleValue(thisSaleShares)} (short: ${this.secCurr.getDoubleValue(thisSaleSharesShort)}, long: ${this.secCurr.getDoubleValue(thisSaleSharesLong)}), saleValueGross: ${this.investCurr.getDoubleValue(oneGainTxnAmount)} (short: ${this.investCurr.getDoubleValue(thisSaleValueShort)}, long: ${this.investCurr.getDoubleValue(thisSaleValueLong)}), saleBasis: ${this.investCurr.getDoubleValue(thisSaleBasis)} (short: ${this.investCurr.getDoubleValue(thisSaleBasisShort)}, long: ${this.investCurr.getDoubleValue(thisSaleBasisLong)}), saleGains: ${this.investCurr.getDoubleValue(thisSaleGains)} (short: ${this.investCurr.getDoubleValue(thisSaleGainsShort)}, long: ${this.investCurr.getDoubleValue(thisSaleGainsLong)})" }
			LOG.log(CostCalculationGetSaleGainsForDateRangeGainLogClosure(oneGain))

			totalShares += thisSaleShares
			totalSharesShort += thisSaleSharesShort
			totalSharesLong += thisSaleSharesLong
			totalValue += oneGainTxnAmount
			totalValueShort += thisSaleValueShort
			totalValueLong += thisSaleValueLong
			totalBasis += thisSaleBasis
			totalBasisShort += thisSaleBasisShort
			totalBasisLong += thisSaleBasisLong
			totalGains += thisSaleGains
			totalGainsShort += thisSaleGainsShort
			totalGainsLong += thisSaleGainsLong
		}

		val rtnGain = CapitalGainResult(this.secAccount, this.asOfDate!!, dateRange,
			/* pass in the number of shares calculated as part of this date range */
			totalShares, totalSharesShort, totalSharesLong,
			0L, 0L, 0L, totalValue, totalValueShort, totalValueLong, totalBasis, totalBasisShort, totalBasisLong,
			totalGains, totalGainsShort, totalGainsLong,
			null
		)
		LOG.log { ">>>> Calculated gains for '$secAccount', DR: '$dateRange' Result: $rtnGain" }
		return rtnGain
	}

	/**
	 * Retrieves the gains information for sales that have occurred between the dates/date range supplied
	 *
	 * @return a list of "summary"  CapitalGainResult object with each representing an individual sale within the date range
	 */
	@Suppress("unused")
	fun getListGainsForDateRange(dateRange: DateRange): List<CapitalGainResult> {
		LOG.log { ">> Calculating list of gains for '$secAccount', DR: '$dateRange'" }
		val rtnGains = ArrayList<CapitalGainResult>()
		for (posCounter in this.positions.indices) {
			val onePos = this.positions[posCounter]
			if (onePos.date > asOfDate!!) {
				break
			}
			if (onePos.date > dateRange.endDateInt) { // break-here, as we have run over the upper bound on the daterange supplied
				break
			}
			if (onePos.date < dateRange.startDateInt) {
				continue
			}
			if (onePos.txn == null) {
				continue
			}
			if (!onePos.isSellTxn) {
				continue
			}

			val oneGain = this.calculateGainsForPos(onePos)
			rtnGains.add(oneGain)
		}
		LOG.log(CostCalculationGetListGainsForDateRangeCountLogClosure(rtnGains))
		// trying to keep return list safe from changes: return a new list
		return rtnGains.toList()
	}

	/**
	 *
	 * @param saleTxn the sale transaction to calculate the gain for
	 * @return a populated CapitalGainResult; may contain 'invalid' values and may populate any of its result
	 * fields with zero, depending on what reason it is invalid
	 */
	fun getGainInfo(saleTxn: SplitTxn?): CapitalGainResult {
		if (saleTxn == null) {
			AppDebug.ALL.log("you must supply a sale txn; returning Invalid/Zeros")
			return CapitalGainResult("sale_txn_not_specified")
		}

		for (onePos in this.positions) { // got to find the position that matches this sale
			if ((onePos.txn != null) && (onePos.txn === saleTxn)) { // got the position; now calculate the gain
				return this.calculateGainsForPos(onePos)
			}
		}

		AppDebug.ALL.log("unable to find position for txn $saleTxn; returning Invalid/Zeros")
		return CapitalGainResult(saleTxn, "sale_txn_posn_not_found")
	}

	private fun calculateGainsForPos(pos: Position): CapitalGainResult {
		// Callers filter to sells first; a non-sell position here would yield a meaningless
		// result.
		assert(pos.isSellTxn) /* sanity check - must be a sale */
		var messageKey: String? = null

		if (pos.sharesAdded == 0L) {
			return CapitalGainResult(pos.txn, "sell_zero_shares_assume_no_gain")
		}

		// A sell that leaves the holding negative is reported with the "sell_short" key but is
		// otherwise calculated the same way.
		if ((pos.sharesAddedAsOfAsOf < 0) && (pos.sharesOwnedAsOfAsOf < 0)) {
			/* sell adds/substracts shares in excess of the shares held; it is recorded as a sell short */
			messageKey = "sell_short"


			LOG.log{
				(".... sell_short (sharesAdded: ${this.secCurr.getDoubleValue(pos.sharesAdded)}, "
						+ "sharesAddedAsOfAsOf: ${this.secCurr.getDoubleValue(pos.sharesAddedAsOfAsOf)}, "
						+ "sharesOwnedAsOfAsOf: ${this.secCurr.getDoubleValue(pos.sharesOwnedAsOfAsOf)}")
			}
		}
		/* calculate how much is being sold and from what time frame... (can come from a sum of mixed sales, each may be long or short term) */
		val ltDateObject = if ((pos.date <= 0)) this.longTermCutoffDate else DateUtil.incrementDate(pos.date, -1, 0, 0)
		var longTermSharesSold = -pos.sharesAdded
		var shortTermSalesSold: Long = 0
		var longTermCostBasis: Long = 0
		for (alloc in pos.buyAllocations) {
			if (alloc.allocatedPosition.date >= ltDateObject) { /* within the last year */
				shortTermSalesSold += alloc.sharesAllocated
				longTermSharesSold -= alloc.sharesAllocated
				continue
			}
			longTermCostBasis += alloc.costBasisAllocated
		}

		// Share of the sale that is long term; e.g. 60 long and 40 short gives 0.6. A fully
		// unallocated sale still counts all its shares as long term.
		val longTermProportion = longTermSharesSold / (longTermSharesSold + shortTermSalesSold).toDouble()
		// The sale fee is apportioned between long and short term in the same ratio as the shares.
		val saleFeeLongTermProportion = Math.round(pos.fee * longTermProportion)

		LOG.log {
			("...>>>> pos.getSharesAdded(): ${this.secCurr.getDoubleValue(pos.sharesAdded)}, longTermSharesSold: "
					+ "${this.secCurr.getDoubleValue(longTermSharesSold)}, shortTermSalesSold: "
					+ "${this.secCurr.getDoubleValue(shortTermSalesSold)} = longProportion: "
					+ "$longTermProportion,  pos.getFee(): ${this.investCurr.getDoubleValue(pos.fee)}, saleFeeLongTermProportion: "
					+ "${this.investCurr.getDoubleValue(saleFeeLongTermProportion)}")
		}
		// calculate cost basis; remember, the sale itself costs the fee we pay, but that fee itself is subtractible from the gains... So:
		var costBasis = -pos.costBasis + pos.fee

		// we need to re-do the long term cost basis; in FIFO, that will just be the sum of the buy allocations that match up to the last year; but this is inadequate for average cost basis
		if (this.usesAverageCost) {
			/* on an average cost basis, take the long term proportion of the sale's cost basis */
			longTermCostBasis = Math.round(-pos.costBasis * longTermProportion)
			LOG.log { "....... longTermCostBasis (excl. sale fee) recalculated to: ${this.investCurr.getDoubleValue(longTermCostBasis)}" }
		}

		// The long-term share of the fee is added to the long-term basis; the short-term basis
		// takes the remainder.
		val longTermFinalCostBasis = longTermCostBasis + saleFeeLongTermProportion
		val shortTermFinalCostBasis = costBasis - longTermFinalCostBasis

		// calculate st/lt pools 'available' for this sale *prior* to that sale hitting them: for ex: on the purchase date of the sale
		// bound to be non-null, since we're trying to match a sale... we installed a dummy 0-share 0-value position as the first position in the list
		val shsOwnedAsOfAsOfPriorToThisSaleAdjAsOfThisSale: Long = this.secCurr.adjustValueForSplitsInt(pos.previousPos!!.date, pos.previousPos.sharesOwnedAsOfThisTxn, pos.date)
		// apply the same proportion used on the buy allocation ST/LT classification
		val avsSharesLongTerm = if (this.usesAverageCost) Math.round(shsOwnedAsOfAsOfPriorToThisSaleAdjAsOfThisSale * longTermProportion) else -1L
		val avsSharesShortTerm = if (this.usesAverageCost) shsOwnedAsOfAsOfPriorToThisSaleAdjAsOfThisSale - avsSharesLongTerm else -1L
		if (LOG.isEnabled && this.usesAverageCost) {
			LOG.log {
				("...... (US IRS 'double-category' st/lt pools prior to this sale (as at the date of this sale): shortTermAvailShares: ${this.secCurr.getDoubleValue(avsSharesShortTerm)}"
						+ ", longTermAvailShares: ${this.secCurr.getDoubleValue(avsSharesLongTerm)} = shares owned: "
						+ "${this.secCurr.getDoubleValue(pos.previousPos.sharesOwnedAsOfThisTxn)})")
			}
		}

		// complete the record set
		val capitalGainResult = CapitalGainResult(pos.txn, costBasis, shortTermFinalCostBasis, longTermFinalCostBasis,
			shortTermSalesSold, longTermSharesSold, avsSharesShortTerm, avsSharesLongTerm, messageKey
		)
		LOG.log { "... calculated gain for '$secAccount' from position $pos\nprevious position: ${pos.previousPos}\n--> $capitalGainResult" }
		return capitalGainResult
	}

	inner class Allocation(
		var sharesAllocated: Long,
		var sharesAllocatedAdjusted: Long,
		var costBasisAllocated: Long,
		var allocatedPosition: Position
	) {
		override fun toString(): String {
			return allocatedPosition.date.toString() +
					" " +
					this@CostCalculation.secCurr.format(sharesAllocated, '.') +
					" shrs x " +
					allocatedPosition.price(false) +
					" = " +
					(this@CostCalculation.secCurr.getDoubleValue(sharesAllocated) * allocatedPosition.price(true)) +
					" (shrs adjusted: " +
					this@CostCalculation.secCurr.format(this.sharesAllocatedAdjusted, '.') +
					")"
		}
	}

	inner class Position @JvmOverloads constructor(
		/** will be null for the first position  */
		val txn: SplitTxn? = null,
		/** the position before this one; null for the first position  */
		val previousPos: Position? = null
	) {
		/**
		 * Retrieves the unallocated shares present on this position; zero for a buy where all shares have been allocated
		 * for sale, or zero for a sell where all shares have been allocated from one or more buys
		 */
		var unallottedSharesAdded: Long = 0
			internal set
		val sharesOwnedAsOfThisTxn: Long
		/** 'shares owned' are calculated start to finish, so this includes all prior positions */
		val sharesOwnedAsOfAsOf: Long
		/** number of shares added by this txn, not adjusted for splits (negative for sells) */
		val sharesAdded: Long
		/** [sharesAdded][.getSharesAdded] adjusted for the master accounts "as of" date supplied during CostCalculationEngine initialisation, after any splits are applied */
		val sharesAddedAsOfAsOf: Long

		var runningCost: Long = 0
			internal set
		/** the cost basis contributed by this position */
		var costBasis: Long = 0
			internal set
		val fee: Long
		val date: Int

		var isSellTxn: Boolean = false
			private set
		var isBuyTxn: Boolean = false
			private set
		var isMiscIncExpTxn: Boolean = false
			private set

		/** list will be non-empty for sell transactions that have found >= 1 buy transaction matches  */
		var buyAllocations: MutableList<Allocation> = ArrayList()
			private set
		/** list will be non-empty for buy transactions that have been allocated to >= 1 sell Position  */
		var sellAllocations: MutableList<Allocation> = ArrayList()
			private set

		init {
			/* date -> stripped */
			this.date = this.txn?.dateInt ?: 0

			val fields = InvestFields()
			// shares and cost basis contributed by this txn (shared with the logging closures)
			val txnCostBasis = AtomicReference<Long?>(0L)
			val txnShares = AtomicReference<Long?>(0L)
			var txnFee: Long = 0
			/** running cost of prior positions */
			val totalFromPast = this.previousPos?.runningCost ?: 0L
			if (this.txn != null) { // conditionally skip if txn is a dummy into commencing instance of this object
				fields.setFieldStatus(this.txn.parentTxn as Txn)
			} else { // create dummy bank object to trigger empty fields
				fields.txnType = InvestTxnType.BANK
			}

			when(fields.txnType) {
				InvestTxnType.BUY,
				InvestTxnType.BUY_XFER,
				InvestTxnType.COVER,
				InvestTxnType.DIVIDEND_REINVEST -> {
					txnShares.set(fields.shares)
					// Cost without the fee; with a zero-share buy the cost basis is just the
					// amount, and a zero amount gives zero cost even if shares were added.
					val costAlone = Math.round(txnShares.get()!! / fields.price)
					txnCostBasis.set(if ((txnShares.get()!! == 0L)) fields.amount else (if (fields.amount == 0L) 0L else (costAlone + fields.fee)))
					txnFee = fields.fee
					this.isBuyTxn = true
					LOG.log(CostCalculationPositionClosure(this, this@CostCalculation, totalFromPast, txnShares, fields, costAlone, txnCostBasis))
				}
				InvestTxnType.SELL,
				InvestTxnType.SELL_XFER,
				InvestTxnType.SHORT -> {
					txnShares.set(-fields.shares)
					val avgCostBasisPrice = AtomicReference<Double?>(
						if (fields.amount == 0L) 0.0
						else fields.price
					)

					/* if the previous position holds shares, price this sale at the running average cost */
					if (previousPos != null && previousPos.sharesOwnedAsOfAsOf != 0L) {
						val priorSharesOwnedAdj =
							this@CostCalculation.secCurr.unadjustValueForSplitsInt(previousPos.date, previousPos.sharesOwnedAsOfAsOf, this@CostCalculation.asOfDate!!)
						avgCostBasisPrice.set(totalFromPast.toDouble() / priorSharesOwnedAdj)
						LOG.log(CostCalculationPositionSellLogClosure(this, this@CostCalculation, totalFromPast, priorSharesOwnedAdj, avgCostBasisPrice))
					}

					var sellCost = Math.round(txnShares.get()!! * avgCostBasisPrice.get()!!)
					// bring the cost back from the previous position's date to the date of this sale
					sellCost = this@CostCalculation.secCurr.unadjustValueForSplitsInt(previousPos!!.date, sellCost, this.date)
					// A zero-share sell takes its cost basis as minus its amount and fee.
					txnCostBasis.set(if (txnShares.get()!! == 0L) -fields.amount - fields.fee else sellCost)
					txnFee = fields.fee
					this.isSellTxn = true
				}
				InvestTxnType.MISCINC,
				InvestTxnType.MISCEXP -> {
					txnFee = fields.fee
					// the amount is held in the fee; it is registered as this position's cost basis
					txnCostBasis.set(fields.fee)
					this.isMiscIncExpTxn = true
				}
				else -> {
				}
			}

			val sharesUnAdj = txnShares.get()!!
			// adjust shares as at the asof date
			val sharesAdj = this@CostCalculation.secCurr.adjustValueForSplitsInt(this.date, sharesUnAdj, this@CostCalculation.asOfDate!!)
			this.fee = txnFee
			this.sharesAdded = sharesUnAdj
			this.sharesAddedAsOfAsOf = sharesAdj
			this.unallottedSharesAdded = this.sharesAdded
			this.costBasis = txnCostBasis.get()!!
			this.runningCost = totalFromPast + txnCostBasis.get()!!
			// rolls the total shares forward from the previous position
			this.sharesOwnedAsOfAsOf = sharesAdj + (this.previousPos?.sharesOwnedAsOfAsOf ?: 0L)

			// When the holding returns to exactly zero, the running cost resets, so cost left over
			// from rounding cannot carry into later buys.
			if (this.sharesOwnedAsOfAsOf == 0L) {
				// no shares remain, so there is no running cost to carry forward
				this.runningCost = 0
			}

			if (previousPos == null) {
				this.sharesOwnedAsOfThisTxn = sharesUnAdj
			} else {
				// Shares held at this transaction's date, so earlier positions are restated across
				// any splits between them and this one.
				val prevPosSharesOwnedThenAdjAsOfThisSale: Long = this@CostCalculation.secCurr.adjustValueForSplitsInt(previousPos.date, previousPos.sharesOwnedAsOfThisTxn, this.date)
				this.sharesOwnedAsOfThisTxn = prevPosSharesOwnedThenAdjAsOfThisSale + sharesUnAdj
			}
			LOG.log(CostCalculationPositionAddedLogClosure(this))
		}

		override fun toString(): String {
			val rtnSB = StringBuilder()
			rtnSB.append(this.date)
			rtnSB.append("\t").append(if (isBuyTxn) "buy:" else "sell:").append(this@CostCalculation.secCurr.formatSemiFancy(abs(this.sharesAdded), '.'))
			rtnSB.append("\tfee:").append(this@CostCalculation.investCurr.formatSemiFancy(this.fee, '.'))
			rtnSB.append("\tcostBasis:").append(this@CostCalculation.investCurr.formatSemiFancy(this.costBasis, '.'))
			rtnSB.append("\ttotcost:").append(this@CostCalculation.investCurr.formatSemiFancy(this.runningCost, '.'))
			if (sharesAdded != 0L) {
				rtnSB.append("\tprice:")
					.append(this@CostCalculation.investCurr.getDoubleValue(this.costBasis) / this@CostCalculation.secCurr.getDoubleValue(sharesAdded))
			}
			rtnSB.append("\ttotshrs:").append(this@CostCalculation.secCurr.formatSemiFancy(this.sharesOwnedAsOfAsOf, '.'))
			if (this.buyAllocations.size > 0) {
				rtnSB.append("\n  buys:\n")
				for (aBuy in this.buyAllocations) {
					rtnSB.append("    ").append(aBuy).append('\n')
				}
			}
			if (this.sellAllocations.size > 0) {
				rtnSB.append("\n  sells:\n")
				for (aSell in this.sellAllocations) {
					rtnSB.append("    ").append(aSell).append('\n')
				}
			}
			return rtnSB.toString()
		}

		fun price(excludeFee: Boolean): Double {
			val shrsAdded = this@CostCalculation.secCurr.getDoubleValue(abs(this.sharesAdded))
			// A true argument subtracts the fee from the cost before dividing, giving the price
			// without commission.
			val txnFee = if (excludeFee) this.fee else 0L
			return if (shrsAdded == 0.0) 0.0
			else this@CostCalculation.investCurr.getDoubleValue(abs(this.costBasis - txnFee)) / shrsAdded
		}

		val basisPrice: Double
			get() {
				val shares = this.sharesOwnedAsOfAsOf
				return if (shares == 0L) {
					0.0
				} else {
					// we need the running cost, which has incorporated all prior values and is now
					// a cumulative cost
					this@CostCalculation.investCurr.getDoubleValue(this.runningCost) / this@CostCalculation.secCurr.getDoubleValue(shares)
				}
			}
	}

	data class SharesOwnedAsOf(
		/** security account  */
		val secAccount: Account,
		/** as of date  */
		val asOfDate: Int,
		/** shares owned as of this "as of" date  */
		val sharesOwnedAsOf: Long,
		/** the cost basis as of this "as of" date  */
		val costBasisAsOf: Long,
	)

	companion object {
		const val DEBUG_LOGGER_ID = "CostCalculation"

		@JvmStatic
		var LOG: AppLogger =
			AppDebug.logger(DEBUG_LOGGER_ID).setEnabled(false, false).apply {
					showTimestamps = false
					friendlyName = "Cost Calculation Engine"
			}

		@JvmStatic
		@JvmOverloads
		fun isCostBasisValid(sec: Account, debug: Boolean = false): Boolean {
			if (debug) {
				AppDebug.ALL.log("debugging CostCalculation::isCostBasisValid for '" + sec + "' method: '" + (if ((sec.usesAverageCost)) "average cost" else "lot control") + "' >> validating.....")
			}
			var isValid = true
			/* for lot controlled accounts, every sell must have its shares fully matched to buys, every matched buy
			 * must exist, and no buy may have more shares matched to it than it holds */

			if (!sec.usesAverageCost) { // lot account
				val curr = sec.currencyType
				val buyTxnSet = TxnSet()
				val sellTxnSet = TxnSet()
				var sellTxnBuyTable: Hashtable<String, Long>? = null

				val allValidBuysList = Hashtable<String, Long>()
				val tSet = sec.book.transactionSet
				val txnSet = tSet.getTransactionsForAccount(sec)
				// Buys, sells and share-adding dividends are sorted by the sign of their security
				// split amount; zero-share entries are logged and ignored.
				for (i in 0..<txnSet.size) {
					val absTxn = txnSet.getTxn(i)
					val type = absTxn.parentTxn.investTxnType
					when (type) {
						InvestTxnType.BUY,
						InvestTxnType.SELL,
						InvestTxnType.BUY_XFER,
						InvestTxnType.SELL_XFER -> {
							val securityPart = TxnUtil.getSecurityPart(absTxn.parentTxn)
							if (securityPart != null) {
								if (securityPart.splitAmount > 0) {
									buyTxnSet.addTxn(securityPart)
								} else if (securityPart.splitAmount < 0) {
									sellTxnSet.addTxn(securityPart)
								} else {
									AppDebug.ALL.log(
										"... ignoring "
												+ type + " for zero shares.. date: "
												+ securityPart.dateInt + " parentAmount: "
												+ securityPart.parentAmount
									)
								}
							}
						}

						InvestTxnType.DIVIDEND,
						InvestTxnType.DIVIDEND_REINVEST -> {
							val secSplit = TxnUtil.getSecurityPart(absTxn.parentTxn)
							if (secSplit != null) {
								// a dividend that adds shares counts as a buy
								if (secSplit.splitAmount > 0) {
									buyTxnSet.addTxn(secSplit)
								}
							}
						}
						else ->{
						}
					} // end of switch block
				}

				for (i in 0..<sellTxnSet.size) {
					val stxn = sellTxnSet.getTxn(i) as SplitTxn
					// stxn will be non-null, this is ensured by the above logic when adding to the transactions to sellTxnSet

					// first, consume on the sale all the shares; we can quite easily validate from this
					val txnShares = abs(stxn.value)
					val checkNumShares = TxnUtil.getNumShares(stxn)
					if (debug) {
						AppDebug.ALL.log(
							"... stxn.dateInt: " + stxn.dateInt + " txn shares: " + txnShares + " validated saved matched shares: " + checkNumShares
						)
					}
					if (txnShares != checkNumShares) {
						isValid = false
						if (debug) {
							AppDebug.ALL.log("... result: $isValid")
						}
						return isValid
					}

					// using this sales security transaction, parse out the cost basis information contained within the tag
					sellTxnBuyTable = TxnUtil.parseCostBasisTag(stxn)
					if (sellTxnBuyTable == null) {
						isValid = false
						if (debug) {
							AppDebug.ALL.log("... sellTxnBuyTable is null...  result: $isValid")
						}
						return isValid
					}

					/* for the shares in the sale, accumulate the split-adjusted sale quantities applied to each buy transaction */
					var adjSharesFromTxn = 0L
					var cumulativeSharesSold = 0L
					// Matched shares are totalled per buy id across all sells, restated at each
					// sell's date, so one buy drawn on by several sells is checked against the
					// sum.
					for ((txnID, unadjSharesFromTxnToAdd) in sellTxnBuyTable) {
						// the date we have to take is the date for which we are reflecting. That is the date of the sale
						val abuy = allValidBuysList[txnID]
						if (abuy != null) {
							// abuy is the running total syphoned off this buy transaction by previous sales
							adjSharesFromTxn = curr.adjustValueForSplitsInt(stxn.dateInt, unadjSharesFromTxnToAdd!!)
							cumulativeSharesSold = abuy + adjSharesFromTxn
							allValidBuysList[txnID] = cumulativeSharesSold
						} else {
							// start a new running total for this buy
							allValidBuysList[txnID] = curr.adjustValueForSplitsInt(stxn.dateInt, sellTxnBuyTable[txnID]!!)
						}
					}
				}

				// Each matched buy must exist among the account's buys and hold at least as many
				// split-adjusted shares as were matched to it; the first failure ends the check.
				for ((txnID, numShares) in allValidBuysList) {
					val mstxn = TxnUtil.getTxnByID(buyTxnSet, txnID)
					if (mstxn == null) {
						isValid = false
						if (debug) {
							AppDebug.ALL.log("... txnID: '$txnID' from allValidBuysList not found in buyTxnSet...  result: $isValid")
						}
						return isValid
					}

					// the buy's split-adjusted shares must be able to cover all the shares matched to it
					val mstxnValueAdjustedForSplits = curr.adjustValueForSplitsInt(mstxn.dateInt, mstxn.value)
					if (mstxnValueAdjustedForSplits < numShares) {
						isValid = false
					}
					if (debug) {
						AppDebug.ALL.log(
							"... txn.date: " + mstxn.dateInt + " txn.value: " + mstxn.value +
									" adjustValueForSplitsInt: " + mstxnValueAdjustedForSplits + " numShares: " + numShares +
									" result: " + isValid
						)
					}
					if (!isValid) {
						break
					}
				}
			}
			if (debug) {
				AppDebug.ALL.log("... result: $isValid")
			}
			return isValid
		}
	}
}
