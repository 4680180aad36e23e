package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** responsible for taking a security account and
 * determining the security transactions that take place
 * in it and their cost basis.
 */
class CostCalculation {
	
	public static boolean DEBUG_COST = false;

	/** cost basis account. */
	private Account secAccount;

	/** currency for investment transactions. */
	private CurrencyType investCurr;

	/** currency of the security account. */
	private CurrencyType secCurr;

	/** list of positions, in the order in which they were added.
	 * a position is a point in time at which a security is bought or sold.
	 * the position contains the cumulative cost basis of the security (based on total
	 * amount of security bought and associated cost basis).
	 */
	private List<Position> positions = new ArrayList<Position>();

	/** one year before today; used as the long-term cutoff for a position without a date. */
	private int longTermCutoffDate;

	/** the date as of which share quantities are adjusted for splits. */
	private int asOfDate;

	CostCalculation(Account secAccount) {
		this(secAccount, DateUtil.getStrippedDateInt());
	}

	CostCalculation(Account secAccount, int asOfDate) {
		// Computed from today even when asOfDate is given, so undated positions are judged against
		// the current date.
		this.longTermCutoffDate = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), -1, 0, 0);
		this.asOfDate = asOfDate;
		Account investAccount = secAccount.getParentAccount();
		investCurr = investAccount.getCurrencyType();
		this.secAccount = secAccount;
    secCurr = secAccount.getCurrencyType();
		// The zero position lets the first real transaction use a previous position with no shares
		// or cost.
		positions.add(new Position()); // initial zero position.

		TxnSet txns = secAccount.getBook().getTransactionSet().getTransactionsForAccount(secAccount);
		// Sorted newest first; TxnSet iterates from last to first, so transactions are added
		// oldest first and each position's running totals build on the older ones before it.
		txns.sortWithComparator(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR.reversed()); // this way newer first

		for (AbstractTxn secTxn : txns) {
			addTxn(secTxn);
		}

		if (secAccount.getUsesAverageCost()) {
			allocateAverageCostSales();
		}
		else {
			allocateLots();
		}
	}

	/** returns the current position (as opposed to a historical position). in other words,
	 * returns the last position. */
	private Position getCurrentPosition() {
		return positions.get(positions.size() - 1);
	}

	private Map<String, Position> positionsByID = new HashMap<String, Position>();

	/** adds a transaction to the end of the list of positions. */
	private void addTxn(AbstractTxn txn) {
		Position pos = getCurrentPosition();
		Position newPos = new Position(txn, pos); // use the current position to determine the new position
		if (DEBUG_COST) System.err.println("adding position: " + pos);//DEBUG
		positions.add(newPos);
		txn.getParentTxn();
		// Keyed by the parent transaction's id, which is how cost basis tags refer to buys in
		// allocateLots.
		positionsByID.put(txn.getParentTxn().getUUID(), newPos);
	}

  private void allocateAverageCostSales() {
    int buyIdx = 0, sellIdx = 0;
    int numPositions = positions.size();
    // Walks sales and buys in list order with two cursors; a buy once used up is never revisited.
    while ((sellIdx < numPositions) && (buyIdx < numPositions)) {
      if (buyIdx > sellIdx) {
        System.err.println("Info: buy transactions overran sells; going short");
      }
      Position sell = positions.get(sellIdx);
      if (sell.sharesAdded >= 0) {
        // not a sale
        sellIdx++;
        continue;
      }
      if (sell.unallottedSharesAdded >= 0) {
        // all shares of this sale are already allocated
        sellIdx++;
        continue;
      }
      // we've now got a sell transaction with some unallocated shares, now let's pick them off.
      while ((buyIdx < numPositions) && (sell.unallottedSharesAdded < 0)) {
        Position buy = positions.get(buyIdx);
        if (buy.sharesAdded < 0) {
          buyIdx++;
          continue;
        }
        // we've now got a buy transaction with unallotted shares, so we can allocate to the sale.
        long unallottedSellShares = secCurr.unadjustValueForSplitsInt(sell.date, -sell.unallottedSharesAdded, buy.date);
        long sharesFromBuy = Math.min(unallottedSellShares, buy.unallottedSharesAdded);
				long sharesFromBuyAdjusted = secCurr.adjustValueForSplitsInt(buy.date, sharesFromBuy, sell.date);
				// prevent rounding down to zero of non-zero quantity
				if (sharesFromBuyAdjusted==0 && sharesFromBuy!=0) {
					// Keeps the loop moving: without this a tiny allotment would leave the sale's
					// unallotted count unchanged and the allotment would be lost.
					sharesFromBuyAdjusted = (sharesFromBuy < 0 ? -1 : 1);
				}
        if (sharesFromBuy != 0) {
          sell.unallottedSharesAdded += sharesFromBuyAdjusted;
          buy.unallottedSharesAdded -= sharesFromBuy;
          sell.buys.add(new Allocation(sharesFromBuyAdjusted, buy));
          buy.sells.add(new Allocation(sharesFromBuy, sell));
        }
        // Only a fully used buy advances the cursor; a partly used one stays for the next sale.
        if (buy.unallottedSharesAdded == 0) {
          buyIdx++;
        }
      }
    }
    if (DEBUG_COST) {
      System.err.println("-------------------------\npositions and allotments for " + secAccount + ":");
      for (Position pos: positions) {
        System.err.println("  " + pos);
      }
      System.err.println("-------------------------");
    }
  }

  /** for each position with a negative number of shares (a sale),
   * reads the sale's cost basis tag and allots the listed shares of
   * each referenced buy position to the sale.
   */
  private void allocateLots() {
    positions.size();
    InvestFields fields = new InvestFields();
    positions.stream()
      .filter(position -> position.sharesAdded < 0)
      .forEach(sellPosition -> {
        fields.setFieldStatus(sellPosition.txn.getParentTxn());
        // Tag amounts are in the buy's share units; they are split-adjusted to the sale date when
        // recorded on the sale.
        Map<String, Long> buyTable = TxnUtil.parseCostBasisTag((SplitTxn)sellPosition.txn);
        buyTable.keySet().stream().forEach(buyID -> {
          Position boughtPos = positionsByID.get(buyID);
          // tag entries whose buy transaction can't be found are skipped
          if (boughtPos != null) {
            long boughtShares = buyTable.get(buyID);
            long boughtSharesAdjusted = secCurr.adjustValueForSplitsInt(boughtPos.date, boughtShares, sellPosition.date);
            sellPosition.buys.add(new Allocation(boughtSharesAdjusted, boughtPos));
            sellPosition.unallottedSharesAdded += boughtSharesAdjusted;
            boughtPos.sells.add(new Allocation(boughtShares, sellPosition));
            boughtPos.unallottedSharesAdded -= boughtShares;
          }
        });
      });
    if (DEBUG_COST) {
      System.err.println("-------------------------\npositions and allotments for " + secAccount + ":");
      for (Position pos: positions) {
        System.err.println("  " + pos);
      }
      System.err.println("-------------------------");
    }
  }

  /** gets the cost basis of the security at a given transaction.
   * @param asOfTxn the transaction as of which to calculate the basis.
   * @return cost basis as of the transaction given.
   */
	public double getBasisPrice(AbstractTxn asOfTxn) {
		if (asOfTxn != null) {
			for (Position pos : positions) {
				if (pos.txn == null) continue;
				if (pos.txn == asOfTxn)
					return pos.getBasisPrice();
			}
			System.err.println("unable to find position for txn " + asOfTxn + "; returning cost basis as of last position");
		}
		return getCurrentPosition().getBasisPrice();
	}
	
  /** gets the gain information of the security at a given transaction.
   * @param saleTxn the sale transaction as of which to calculate gain or loss.
   * @return a gain result as of the given transaction.
   */
	public CapitalGainResult getGainInfo(AbstractTxn saleTxn) {
		if (saleTxn != null) {
			for (Position pos : positions) {
				if (pos.txn == null) continue;
				if (pos.txn == saleTxn)
					return calculateGains(pos);
			}
			System.err.println("unable to find position for txn " + saleTxn + "; returning gain at last position");
		}
		return calculateGains(getCurrentPosition());
	}

	/**
	 * given the Position object representing the sale the fields of which
	 * have been updated to reflect all allocations, determines the gain
	 * realized.
	 * @param pos the position to calculate the gain on.
	 * @return gain result for the sale.
	 */
	private CapitalGainResult calculateGains(Position pos) {
	  // a sale of at least as many shares as were owned is flagged as a short sale
	  String messageKey = null;
	  // sharesAdded is negative here, so this holds when the sale leaves zero or fewer shares
	  // owned.
	  if ((pos.sharesAdded < 0) && (pos.sharesOwned <= pos.sharesAdded)) {
	    messageKey = "sell_short";
	  }

    // A buy dated on or after one year before the sale counts as short term.
    long ltDate = (pos.date <= 0 ? longTermCutoffDate : DateUtil.incrementDate(pos.date, -1, 0, 0));
		long longTermSharesSold = -pos.sharesAdded;
		long shortTermSalesSold = 0;
    for (Allocation buy : pos.buys) {
      if (buy.allocatedPosition.date >= ltDate) {
        shortTermSalesSold += buy.sharesAllocated;
        longTermSharesSold -= buy.sharesAllocated;
      }
    }
    double longProportion =
    		pos.sharesAdded == 0 ? 0 : ((double) longTermSharesSold / (longTermSharesSold + shortTermSalesSold));
    int posIdx = positions.indexOf(pos);
    Position previousPosition = posIdx > 0 ? positions.get(posIdx - 1) : positions.get(0);
    // Basis is the shares sold times the average cost per share of the previous position, plus
    // this sale's fee.
    long costBasis = investCurr.getLongValue(secCurr.getDoubleValue(-(pos.sharesAdded))
    		* previousPosition.getBasisPrice()) + pos.fee;
    // Rounding is applied to the long part only and short takes the rest, so both always add up to
    // costBasis.
    long longCostBasis = Math.round(costBasis * longProportion);
    long shortCostBasis = costBasis - longCostBasis;
    long longTermAvailShares = Math.round(previousPosition.sharesOwned * longProportion);
    long shortTermAvailShares = previousPosition.sharesOwned - longTermAvailShares;
    CapitalGainResult result = new CapitalGainResult(costBasis,
    		shortCostBasis, longCostBasis, shortTermSalesSold, longTermSharesSold,
    		shortTermAvailShares, longTermAvailShares,	messageKey);

    if (DEBUG_COST) { // DEBUG
      System.err.println("calculated gain from position " + pos + "\nprevious position:"
          + previousPosition + "\n-->" + result);
    }

    return result;
	}

	/** the allotment record shows which buys were allotted
	 *  to which sales. */
	private class Allocation {
		long sharesAllocated;
		Position allocatedPosition;

		/**
		 * create an allotment of the given number of shares
		 * to or from the given position.
		 */
		public Allocation(long sharesAllocated, Position position) {
			this.sharesAllocated = sharesAllocated;
			this.allocatedPosition = position;
		}

		/** returns something like
		 * 20170101 75.05 shrs x 65.78 = 4936.79 <br>
		 * where 65.78 is the price of the allocated position including fees.
		 */
		@Override
		public String toString() {
			return allocatedPosition.date + " " + secCurr.format(sharesAllocated, '.') + " shrs x "
					+ allocatedPosition.price(true) + " = " + secCurr.getDoubleValue(sharesAllocated)
					* allocatedPosition.price(true);
		}
	}

	/** each position represent a change in the state of the investment holdings,
	 * so this represents when shares are bought or sold.  for each position change, we
	 * calculate the new holdings and the new cost basis.
	 */
	private class Position {
		/** total number of shares as of this position (cumulative share holdings). */
		final long sharesOwned;
		/** number of shares added (positive or negative). positive means buy, negative means sell.
		 * (reinvest is considered like a buy).
		 */
		final long sharesAdded;
		/** running total of cost as of this position. */
		final long runningCost;
		/** cost basis for the added shares. */
		final long costBasis;
		/** transaction fee. */
		final long fee;
		final int date;
		final AbstractTxn txn;

		/** positive or negative shares added yet to be allotted (unallotted yet). */
		long unallottedSharesAdded;

		/** list of buys which were allotted to sell this position.  */
		List<Allocation> buys = new ArrayList<Allocation>();

		/** list of sales to which this position was allotted. */
		List<Allocation> sells = new ArrayList<Allocation>();

		/** create the zero position. */
		Position() {
			this(null, null);
		}

		Position(AbstractTxn txn, Position previousPosition) {
			this.txn = txn;
			this.date = txn == null ? 0 : txn.getDateInt();
			InvestFields fields = new InvestFields();
			if (txn != null) {
				fields.setFieldStatus(txn.getParentTxn());
			}
			else {
				// the zero position is treated as a bank transaction
				fields.txnType = InvestTxnType.BANK;
			}

			long txnCostBasis = 0;
			long txnShares = 0;
			long txnFee = 0;
			long txnRunningCost = (previousPosition == null ? 0 : previousPosition.runningCost);
			switch (fields.txnType) {
			case BUY:
			case BUY_XFER:
			case COVER: // a cover is treated like a buy
			case DIVIDEND_REINVEST: {
				txnShares = fields.shares;
				// When the price gives a zero cost the recorded amount is used, which already
				// includes the fee.
				long buyCost = Math.round(txnShares / fields.price);
				// buyCost doesn't include the fee, so it is added here
				txnCostBasis = (buyCost == 0 ? fields.amount : (buyCost + fields.fee));
				txnFee = fields.fee;
			}break;
			case SELL:
			case SELL_XFER:
			case SHORT: {
				txnShares = -fields.shares;
				double runningAvgPrice = fields.price;
				if (previousPosition != null && previousPosition.sharesOwned != 0) {
					// Average cost per share held before the sale; falls back to the transaction
					// price when nothing was held.
					runningAvgPrice = 1.0 * txnRunningCost / previousPosition.sharesOwned;
				}
				long sellCost = Math.round(txnShares * runningAvgPrice); // negative value
				// A zero average cost falls back to the negated amount and fee, keeping the sell
				// cost negative.
				txnCostBasis = (sellCost == 0 ? -fields.amount - fields.fee : sellCost);
				txnFee = fields.fee;
			}break;
			case MISCINC: {
				txnFee = fields.fee;
				txnCostBasis = fields.fee;
			}break;
			case MISCEXP: {
				txnFee = fields.fee;
				txnCostBasis = fields.fee;
			}break;
			default:
				break;
			}

			// Converts the share change to units as of asOfDate so share totals from before and
			// after splits can be summed.
			txnShares = secCurr.adjustValueForSplitsInt(date, txnShares, asOfDate); // this applies split adjustments
			// to the shares added/sold, as of asOfDate
			this.fee = txnFee;
			this.sharesAdded = txnShares;
			this.costBasis = txnCostBasis;
			this.runningCost = txnRunningCost + txnCostBasis;
			this.unallottedSharesAdded = sharesAdded;
			this.sharesOwned = sharesAdded
					+ (previousPosition == null ? 0 : previousPosition.sharesOwned);
		}

		/**	returns something like: <br>
		 * 20160601	buy:500.00	fee:10.00	costBasis:6,510.00	totcost:6,510.00	price:13.02	totshrs:500.00 <br>
		 * followed by the allotments of buys/sales when they occur.
		 */
		@Override
		public String toString() {
			boolean isBuy = sharesAdded > 0;
			StringBuilder sb = new StringBuilder();
			sb.append(date)
				.append("\t" + (isBuy ? "buy:" : "sell:") +
					secCurr.formatSemiFancy(Math.abs(sharesAdded), '.'))
				.append("\tfee:" + investCurr.formatSemiFancy(fee, '.'))
				.append("\tcostBasis:" + investCurr.formatSemiFancy(costBasis, '.'))
				.append("\ttotcost:" + investCurr.formatSemiFancy(runningCost, '.'));
      if (sharesAdded != 0) {
				sb.append("\tprice:" + (investCurr.getDoubleValue(costBasis) / secCurr.getDoubleValue(sharesAdded)));
      }
			sb.append("\ttotshrs:" + secCurr.formatSemiFancy(sharesOwned, '.'));
			if (buys.size() > 0) {
				sb.append("\n  buys:\n");
				for (Allocation all : buys) {
					sb.append("    ").append(all).append('\n');
				}
			}
			if (sells.size() > 0) {
				sb.append("\n  sells:\n");
				for (Allocation all : sells) {
					sb.append("    ").append(all).append('\n');
				}
			}
			return sb.toString();
		}

		/** @param net whether to return net price i.e. factoring in
		 * the transaction fee. return price is how much was paid for one added share.
		 */
		public double price(boolean net) {
			double shrsAdded = secCurr.getDoubleValue(Math.abs(sharesAdded));
			long txnFee = (net ? fee : 0);
			return shrsAdded == 0 ? 0 : investCurr.getDoubleValue(Math.abs(costBasis + txnFee)) / shrsAdded;
		}

		/** returns the running cost per owned share as of this position,
		 * or zero if no shares are owned.
		 */
		public double getBasisPrice() {
			long shares = sharesOwned;
			// Returns zero for no shares to avoid dividing by zero.
			return shares == 0 ? 0 : investCurr.getDoubleValue(runningCost)
					/ secCurr.getDoubleValue(shares);
		}

	}

}
