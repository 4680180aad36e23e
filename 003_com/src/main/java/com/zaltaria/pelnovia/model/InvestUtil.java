package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for cost basis, capital gains, remaining lots and ROI on security accounts. The
 * private constructor keeps it from being instantiated or subclassed from outside.
 */
public abstract class InvestUtil {
  
  private static final boolean DEBUG_COST = false;
  
  /**
   * Payee and description given to generated unrealized-sale transactions, so that callers can
   * tell them apart from real entries.
   */
  public static final String UNREALIZED_MARKER = "|^Unreal^|";
  
  private InvestUtil() {
  }
  /**
   * given a Sale transaction (the SplitTxn), it computes the average cost basis
   * for the transaction.
   */
  private static long getAverageCostBasis(Account sec, SplitTxn sellTxn) {
    long shares;
    // A sale has a zero or negative share value, and only then do the sold shares set the
    // quantity. With a null or non-sale txn the whole current balance is costed.
    if(sellTxn != null && sellTxn.getValue() <= 0) {
      shares = -sellTxn.getValue();
    } else {
      shares = sec.getBalance();
    }
    // Shares are converted into the parent (investment) currency at the average cost per share, so
    // the result is a total basis and not a per-share price.
    return CurrencyUtil.convertValue(shares,
                                     sec.getCurrencyType(),
                                     sec.getParentAccount().getCurrencyType(),
                                     getNewAverageCost(sec, sellTxn));
  }
  
  private static double getNewAverageCost(Account sec, SplitTxn asOfTxn) {
    CostCalculation calc = new CostCalculation(sec);
    return calc.getBasisPrice(asOfTxn);
  }
  
  /**
   * Returns the current cost per share (based on average cost method).  If asOfTxn is not
   * null, it computes the average cost up to, but not including, the specified transaction.
   */
  private static double getAverageCost(Account sec, SplitTxn asOfTxn) {
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    // Transactions must be in date order, because the running average only holds if buys and sells
    // are applied in the order they happened.
    TxnSet txnSet = sec.getBook().getTransactionSet().getTransactionsForAccount(sec);
    AccountUtil.sortTransactions(txnSet, 0);

    long totalCost = 0;
    long totalShares = 0;
    for(int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      // if we've reached asOfTxn, then break out of the loop.  (we're
      // computing the cost basis only BEFORE the target transaction.
      if(txn == asOfTxn)
        break;
      // we also only want to account for SplitTxn objects that map to our
      // account.  If we're in a split, there may be another sub-split that
      // maps to an income/expense category, and we definitely want to ignore
      // those.
      if(txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        // Share counts and values are restated in post-split terms. A 100-share buy before a 2:1
        // split then counts as 200 shares, so older and newer lots share one unit.
        long sharesPurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
        // The parent amount is negative for money paid out, so negating it makes a buy cost come
        // out positive.
        long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
        if(sharesPurchased > 0) {
          totalCost += shareValue;
        } else if(sharesPurchased < 0) {
          // Without this guard a sale with no shares on hand would divide by zero.
          if(totalShares != 0) {
            // A sale takes away cost in proportion to the shares sold. Example: 40 of 100 shares
            // with a total cost of 1000 gives round(-40*1000/100) = -400. The multiply is done in
            // long before the cast, so very large values can overflow.
            long costRemoved = Math.round(((double)(sharesPurchased * totalCost)) / totalShares);
            totalCost += costRemoved;
          }
        } else {
          // transactions that changed the value without changing the number of
          // shares are added to the cost as well.
          totalCost += shareValue;
        }
        totalShares += sharesPurchased;
        
        // Commissions only add to cost on buys and on value-only entries (zero shares). Fees on
        // sales are left out of the holding cost.
        if(sharesPurchased >= 0) {
          // check for commission on buy...
          long fee = 0;
          ParentTxn ptxn = split.getParentTxn();
          SplitTxn commission = TxnUtil.getCommissionPart(ptxn);
          if(commission != null) {
            fee = investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
            totalCost += fee;
          }
        }
      }
    }
    
    // we have to do one more check for the specified split...
    if(asOfTxn != null) {
      ParentTxn ptxn = asOfTxn.getParentTxn();
      SplitTxn commission = TxnUtil.getCommissionPart(ptxn);
      if(commission != null) {
        long fee = investCurr.adjustValueForSplitsInt(asOfTxn.getDateInt(),
            -commission.getParentAmount());
        totalCost += fee;
      }    
    }
    
    // Returns a per-share price, or 0 when no shares remain.
    return getCostPerShareValue(sec, totalShares, totalCost);
  }
  
  private static CapitalGainResult getAverageCostCapGain(Account sec, List<CapitalGainBuy> buyTxns, SplitTxn sellTxn) {
    // Only real sales (zero or negative share value) are costed. Anything else, including null,
    // gives an error result tagged "sell_invalid".
    if(sellTxn != null && sellTxn.getValue() <= 0) {
      CostCalculation calc = new CostCalculation(sec, sellTxn.getDateInt());
      return calc.getGainInfo(sellTxn);
    } else {
      System.err.println("Encountered non-sale txn computing average cost: " + sellTxn);
      // The buyTxns argument is not used on this path. CostCalculation works the gain out from the
      // account itself.
      return new CapitalGainResult("sell_invalid"); //$NON-NLS-1$
    }
  }
  
  private static void setRemainingBasis(List<CapitalGainBuy> buyTxns, double averageCost, int saleDate) {
    // now we set the remaining basis for all buy transactions...
    for(CapitalGainBuy buy : buyTxns) {
      // This assumes buyTxns is sorted by date, so the first buy after the sale date ends the
      // walk.
      if(buy.getDateInt() > saleDate)
        break;
      
      buy.setRemainingBasis(averageCost, saleDate);
    }
  }
  
  /**
   * Picks average-cost or lot-based gain calculation according to the account's costing setting.
   */
  /** Whether the cost-basis debugging output is on. */
  public static boolean getDEBUG_COST() {
    return DEBUG_COST;
  }

  /** The gain of one sale of the security, from its cost calculation (average cost or matched lots). */
  public static CapitalGainResult getCostBasisCapGain(Account sec, SplitTxn sellTxn) {
    return new CostCalculation(sec).getGainInfo(sellTxn);
  }

  public static CapitalGainResult getCostBasisCapGain(Account sec, List<CapitalGainBuy> buyTxns, SplitTxn sellTxn) {
    // check the cost basis assumption, average cost or fifo
    if(sec.getUsesAverageCost()) {
      return getAverageCostCapGain(sec, buyTxns, sellTxn);
    } else {
      return getLotBasedCostCapGain(sec, sellTxn);
    }
  }
  
  /**
   * Gets the total cost basis of all shares of the specified security account.
   */
  private static long getCostBasis(Account sec, SplitTxn sellTxn) {
    // check the cost basis assumption, average cost or fifo
    if(sec.getUsesAverageCost()) {
      return getAverageCostBasis(sec, sellTxn);
    } else {
      return getLotBasedCostBasis(sec, sellTxn);
    }
  }
  
  /**
   * If the specified transaction is a buy or sell whose security part is a sale,
   * this returns the value of its parent transaction.  Otherwise it returns zero.
   */
  public static long getPerShareSalesNet(AbstractTxn atxn) {
    InvestTxnType type = atxn.getParentTxn().getInvestTxnType();
    if(type.isBuy() || type.isSell()) {
      SplitTxn split = TxnUtil.getSecurityPart(atxn.getParentTxn());
      if(split != null) {
        // A positive parent amount on the security part means money came in, which is a sale.
        if(split.getParentAmount() > 0) {
          // if the split is positive, it's a sale...
          return atxn.getParentTxn().getValue();
        }
      }
    }
    return 0;
  }
  
  /**
   * Gets the total cost basis of all shares of the specified security account.
   */
  public static long getCostBasis(Account sec) {
    return getCostBasis(sec, null);
  }

  /**
   * Gets the cost basis of the shares of the specified security account held at the end of the
   * given date (yyyymmdd).
   */
  public static long getCostBasis(Account sec, int asOfDate) {
    return new CostCalculation(sec, asOfDate).getPositionForAsOf().getRunningCost();
  }
  
  /**
   * Creates a list of capital gains objects for the buy transactions of the account.
   * They are sorted into order for FIFO calculation.
   */
  public static List<CapitalGainBuy> buildBuyTransactionList(Account sec) {
    List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TxnSet txnSet = sec.getBook().getTransactionSet().getTransactionsForAccount(sec);
    // A date-then-amount order gives a stable sequence before the tracker list gets its own
    // natural-order sort.
    txnSet.sortWithComparator(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR);

    for(int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      if(txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        // Sales return null from getBuyTracker and are skipped here.
        CapitalGainBuy buy = getBuyTracker(sec, secCurr, investCurr, split);
        if(buy != null) {
          buyTxns.add(buy);
        }
      }
    }
    // Sorting uses CapitalGainBuy's natural ordering, which this list relies on for FIFO.
    Collections.sort(buyTxns);
    return buyTxns;
  }
  
  public static CapitalGainBuy getBuyTracker(Account sec, CurrencyType secCurr, CurrencyType investCurr, SplitTxn split) {
    long totalCost = 0;
    long sharesPurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
    long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
    // Zero-share entries count as buys here too, so value-only adjustments become trackers with
    // zero shares.
    if(sharesPurchased >= 0) {
      totalCost += shareValue;
      
      // check for commission on buy...
      long fee = 0;
      ParentTxn ptxn = split.getParentTxn();
      SplitTxn commission = TxnUtil.getCommissionPart(ptxn);
      if(commission != null) {
        fee = investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
        totalCost += fee;
      }

      // The recorded cost includes any buy commission, so fees become part of the lot's basis.
      return new CapitalGainBuy(sec, split.getDateInt(), totalCost, sharesPurchased);
    } else {
      // this is a sale...
      return null;
    }
  }
  
  /**
   * For a ROI calculation, the beginning date of the calculation is moved to the day
   * before the first cash flow entry, if that is later than the current beginning date.
   */
  public static int recomputeStartDate(List<ROICashFlowEntry> timeSeries, int currentBeginDate) {
    // With fewer than two entries there is no period to adjust, and the start date is kept.
    if(timeSeries == null || timeSeries.size() < 2)
      return currentBeginDate;
    int beginDateSeries = timeSeries.get(0).getDateInt();
    // Moves the start to the day before the first flow, but never earlier than the current start.
    // Example: begin 20230101 with the first flow on 20230315 gives 20230314.
    int newStartDate    = Math.max(currentBeginDate, DateUtil.incrementDate(beginDateSeries, 0, 0, -1));
    if(newStartDate == currentBeginDate)
      return currentBeginDate;
    
    // the period for our initial cash flow entry (the "seed" entry) needs to change
    // also.
    for(ROICashFlowEntry entry : timeSeries) {
      // Every entry gets the new start date so that annumsInPeriod is measured from the same
      // origin.
      entry.setStartDate(newStartDate);
    }
    return newStartDate;
  }
  
  /**
   * Given a list of cash flow entries, this computes the annual rate of return for this stream of events.
   * This is computed by finding the rate that makes the net present value (NPV) equal to zero.
   * 
   * If all cash flow is zero, the result is zero.  If all cash flow is inflow or all outflow,
   * there is no ROI, so the result is NaN.
   */
  public static double computeROI(List<ROICashFlowEntry> timeSeries, double seedPercent) {
    if(timeSeries == null || timeSeries.size() < 2)
      return Double.NaN;

    boolean allZeroes   = true;
    boolean allPositive = true;
    boolean allNegative = true;
    // Values within this tolerance count as zero. It also serves as the NPV convergence target.
    double maxPrecision = 0.00001;
    for(ROICashFlowEntry entry : timeSeries) {
      double value = entry.getValue();
      if(value < -maxPrecision) {
        allPositive = false;
        allZeroes = false;
      } else if(value > maxPrecision) {
        allNegative = false;
        allZeroes = false;
      }
      
      // Once all three flags are false the outcome cannot change, so the scan stops early.
      if(allZeroes == false && allPositive == false && allNegative == false)
        break;
    }

    // check for a bunch of shortcut conditions
    if(allZeroes)
      return 0.0;
    // One-sided flows have no rate at which NPV is zero, so there is no answer.
    if(allPositive || allNegative)
      return Double.NaN;
    
    // Here we kick up delta until NPV at rate "rate+delta" goes to zero.
    // NPV is calculated with the formula,
    //   NPV = SUM ( flow(N) / (1+rate)^periods(N) )
    double rateMinusOne = seedPercent;
    double npvMinusOne  = computeNPV(timeSeries, rateMinusOne);
    // The secant method needs two starting points. Here they are the seed rate and half of it.
    double rateCurrent = seedPercent / 2.0;
    double npvCurrent  = computeNPV(timeSeries, rateCurrent);
    // this is the secant method for finding "f(x)=0".
    int iteration = 100;
    // The loop is capped at 100 steps. If it fails to converge, the last estimate is returned as
    // is, with no signal.
    while(iteration > 0 && Math.abs(npvCurrent) > maxPrecision) {
      // If two NPVs are equal the denominator is zero, and the rate becomes infinite or NaN and
      // carries on as such.
      double rateNew = rateCurrent - npvCurrent * ((rateCurrent - rateMinusOne) / (npvCurrent - npvMinusOne));
      // roll our history, and get ready to go through loop again!
      npvMinusOne  = npvCurrent;
      rateMinusOne = rateCurrent;
      rateCurrent = rateNew;
      npvCurrent = computeNPV(timeSeries, rateCurrent);
      
      iteration--;
    }
    
    return rateCurrent;
  }
  
  /** A rate that went infinite while converging has no answer, like a one-sided flow: NaN. */
  public static double validateROI(double roi) {
    return Double.isInfinite(roi) ? Double.NaN : roi;
  }

  /**
   * computes NPV for the specified cash flow series, based on the input parameter "rate", which
   * should be the annualized rate of return.
   */
  private static double computeNPV(List<ROICashFlowEntry> computeSeries, double rate) {
    double result = 0.0;
    for(ROICashFlowEntry entry : computeSeries) {
      // Each flow is discounted by its length in years, so a rate of 0.1 means 10% a year.
      result += entry.getValue() / Math.pow(1 + rate, entry.annumsInPeriod());
    }
    return result;
  }
  
  private static long getLotBasedCostBasis(Account sec, SplitTxn sellTxn) {
    long shares;
    if(sellTxn != null && sellTxn.getValue() <= 0) {
      shares = -sellTxn.getValue();
    } else {
      shares = sec.getBalance();
    }
    return CurrencyUtil.convertValue(shares,
                                     sec.getCurrencyType(),
                                     sec.getParentAccount().getCurrencyType(),
                                     getLotBasedCost(sec, sellTxn));
  }
  
  private static CapitalGainResult getLotBasedCostCapGain(Account sec, SplitTxn sellTxn) {
    long shares;
    if(sellTxn != null && sellTxn.getValue() <= 0) {
      shares = -sellTxn.getValue();
    } else {
      shares = sec.getBalance();
    }
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    TransactionSet tSet = sec.getBook().getTransactionSet();
    
    // With no sale txn the gain is measured as of today.
    int saleDate = sellTxn == null ? DateUtil.getStrippedDateInt() : sellTxn.getDateInt();
    long totalLongTermCost=0;
    long totalLongTermShares=0;
    long totalShortTermCost=0;
    long totalShortTermShares=0;
    // Lots bought strictly before one year prior to the sale date are long term. A buy exactly one
    // year earlier counts as short term.
    int oneYearPriorToSaleDate = DateUtil.incrementDate(saleDate, -1, 0, 0);
    // The tag maps buy transaction IDs to the number of shares each one gives to this sale. A null
    // result leaves every total at zero.
    Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    if(buyTable == null) {
      // just leave the zeroes be...

    } else {
      Enumeration<String> txnIdList = buyTable.keys();
      while(txnIdList.hasMoreElements()) {
        String txnID = txnIdList.nextElement();
        AbstractTxn buy = TxnUtil.getTxnByID(tSet, txnID);
        if(buy != null && buy instanceof SplitTxn) {
          SplitTxn buySplit = TxnUtil.getSecurityPart(buy.getParentTxn());
          // The lot's cost includes its commission. Both parent amounts are negative for payments,
          // so subtracting them gives a positive total.
          long buyTotal = -buySplit.getParentAmount();
          SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
          if(buyFeeSplit != null)
            buyTotal -= buyFeeSplit.getParentAmount();
          // the shares of the buy transaction, adjusted for splits up to the sale date.
          long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), saleDate);
          // represents the number of shares from this transaction included from this buy event.  shares could have been sold since this buy.
          long boughtShares = buyTable.get(txnID).longValue();
          
          // now we get per share price, and multiply by bought shares for cost basis.
          double perShareBought = (double) buyTotal / availableShares;
          // Cost is split by share count. Example: a buy of 100 shares for 1000 with 30 sold
          // allocates 300.
          long allocCost = Math.round(perShareBought * boughtShares);
          if(buy.getDateInt() < oneYearPriorToSaleDate) {
            totalLongTermCost += allocCost;
            totalLongTermShares += boughtShares;
          } else {
            totalShortTermCost += allocCost;
            totalShortTermShares += boughtShares;
          }
        }
      }
    }
    
    // check for a commission.  this is converted to cost of sale, if there is one...
    long salesFee = 0;
    if(sellTxn != null) {
      ParentTxn ptxn = sellTxn.getParentTxn();
      SplitTxn commission = TxnUtil.getCommissionPart(ptxn);
      if(commission != null) {
        // The sale commission raises the basis, which lowers the reported gain.
        salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commission.getParentAmount());
      }
    }
    long basis, shortTermBasis, longTermBasis;

    // The total basis uses the sale's share count, which may differ from the tagged share total.
    basis = CurrencyUtil.convertValue(shares,
        sec.getCurrencyType(),
        sec.getParentAccount().getCurrencyType(),
        getCostPerShareValue(sec, totalLongTermShares+totalShortTermShares, totalLongTermCost+totalShortTermCost));
    basis += salesFee;
    longTermBasis = CurrencyUtil.convertValue(totalLongTermShares,
                                                sec.getCurrencyType(),
                                                sec.getParentAccount().getCurrencyType(),
                                                getCostPerShareValue(sec, totalLongTermShares, totalLongTermCost));
    shortTermBasis = CurrencyUtil.convertValue(totalShortTermShares,
        sec.getCurrencyType(),
        sec.getParentAccount().getCurrencyType(),
        getCostPerShareValue(sec, totalShortTermShares, totalShortTermCost));
    // the sales fee goes on the short term basis, unless no short term
    // shares were sold, in which case it goes on the long term basis.
    if(totalShortTermShares != 0)
      shortTermBasis += salesFee;
    else
      longTermBasis += salesFee;
    
    return new CapitalGainResult(basis, shortTermBasis, longTermBasis,
        totalShortTermShares, totalLongTermShares,
        -1, -1,
        null);

  }

  public static double getCostPerShareValue(Account sec, long shares, long cost) {
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    double totalSharesD = secCurr.getDoubleValue(shares);
    double totalCostD   = investCurr.getDoubleValue(cost);
    // No shares means no meaningful price, so 0 is returned rather than dividing by zero.
    if(totalSharesD == 0)
      return 0;
    return totalCostD / totalSharesD;
  }
  
  private static double getLotBasedCost(Account sec, SplitTxn sellTxn) {
    // Inconsistent lot data gives a cost of 0 rather than a misleading figure.
    if(!isCostBasisValid(sec))
      return 0;
    // A specific sale is costed only from its own tagged lots, not from the account's history.
    if(sellTxn != null) {
      return getCostOfLotBasedSale(sec, sellTxn);
    }
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TransactionSet tSet = sec.getBook().getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);
    AccountUtil.sortTransactions(txnSet, 0);

    long totalCost = 0;
    long totalShares = 0;
    for(int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      // we also only want to account for SplitTxn objects that map to our
      // account.  If we're in a split, there may be another sub-split that
      // maps to an income/expense category, and we definitely want to ignore
      // those.
      if(txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        long sharesPurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
        // Zero-share entries are treated as buys, so value-only adjustments add cost without
        // adding shares.
        if(sharesPurchased >= 0) {
          long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
          totalShares += sharesPurchased;
          totalCost += shareValue;
          
          // check for commission on buy...
          ParentTxn ptxn = split.getParentTxn();
          SplitTxn commission = TxnUtil.getCommissionPart(ptxn);
          if(commission != null) {
            totalCost += investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
          }
        } else {
          // this is a sale...
          // for a sale, we subtract from cost basis, the cost that we have
          // associated from previous transactions with this one.
          Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(split);
          if(buyTable == null) {
            // just leave the zeroes be...
          } else {
            Enumeration e = buyTable.keys();
            while(e.hasMoreElements()) {
              String txnID = (String) e.nextElement();
              AbstractTxn buy = TxnUtil.getTxnByID(tSet, txnID);
              if(buy != null && buy instanceof SplitTxn) {
                SplitTxn buySplit = (SplitTxn) buy;
                // The buy amount is negated to positive and restated as of the sale date, so it
                // matches availableShares.
                long buyTotal = -investCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getParentAmount(), split.getDateInt());
                // shares are adjusted for splits up to the sale date
                long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), split.getDateInt());
                long boughtShares = buyTable.get(txnID).longValue();
                // now we get the fraction of the buy that was sold, and apply it to the buy's cost.
                double perShareBought = (double) boughtShares / availableShares;
                long allocCost = Math.round(perShareBought * investCurr.adjustValueForSplitsInt(split.getDateInt(), buyTotal));
                totalCost -= allocCost;
                // Sold shares are restated to current terms before being subtracted from the
                // post-split running total.
                totalShares -= secCurr.adjustValueForSplitsInt(split.getDateInt(), boughtShares);
                // chop off the comissions from the original buy transaction
                SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
                long fee = 0;
                if(buyFeeSplit != null) {
                  // compute the fee based on the same percentage of shares.
                  // this gives us the fraction of the original fee * shares.
                  fee = Math.round(perShareBought *
                                   investCurr.adjustValueForSplitsInt(buyFeeSplit.getDateInt(),
                                                                      -buyFeeSplit.getParentAmount()));
                }
                totalCost -= fee;
              }
            }
          }
        }
      }
    }
    return getCostPerShareValue(sec, totalShares, totalCost);
  }
  
  /**
   * If the specified transaction is a sale transaction (the SplitTxn object is in a security account),
   * this identifies the cost of the sale based on the specific cost basis lots identified in the
   * "cost_basis" tag on the transaction.  If no cost basis tag is found, this defaults to zero. 
   */
  private static double getCostOfLotBasedSale(Account sec, SplitTxn sellTxn) {
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    TransactionSet tSet = sec.getBook().getTransactionSet();
    long totalCost = 0;
    long totalShares = 0;

    Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    if(buyTable == null) {
      // just leave the zeroes be...
    } else {
      Enumeration<String> e = buyTable.keys();
      while(e.hasMoreElements()) {
        String txnID = e.nextElement();
        AbstractTxn buy = TxnUtil.getTxnByID(tSet, txnID);
        if(buy != null && buy instanceof SplitTxn) {
          SplitTxn buySplit = (SplitTxn) buy;
          // The cost is negated, so buyTotal is positive. The subtractions below then make
          // totalCost and totalShares negative. Their ratio is still the per-share cost, because
          // the signs cancel.
          long buyTotal = -investCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getParentAmount(), sellTxn.getDateInt());
          // shares are adjusted for splits up to the sale date
          long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), sellTxn.getDateInt());
          long boughtShares = buyTable.get(txnID).longValue();
          // the shares allotted to this sale are adjusted for splits as of the
          // sale date, which may give fractional shares.
          boughtShares = secCurr.adjustValueForSplitsInt(sellTxn.getDateInt(), boughtShares);
          // now we get the fraction of the buy that was sold, and apply it to the buy's cost.
          double perShareBought = (double) boughtShares / availableShares;
          long allocCost = Math.round(perShareBought * investCurr.adjustValueForSplitsInt(sellTxn.getDateInt(), buyTotal));
          totalCost -= allocCost;
          totalShares -= boughtShares;
          // chop off the fees from the original buy transaction
          SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
          long fee = 0;
          if(buyFeeSplit != null) {
            // compute the fee based on the same percentage of shares.
            // this gives us the fraction of the original fee * shares.
            fee = Math.round(perShareBought *
                             investCurr.adjustValueForSplitsInt(buyFeeSplit.getDateInt(), -buyFeeSplit.getParentAmount()));
          }
          totalCost -= fee;
        }
      }
    }
    return getCostPerShareValue(sec, totalShares, totalCost);
  }
  

  /**
   * Given a single investment security account, this verifies that the buy/sell activity
   * within the account is consistent with the FIFO costing algorithm (which we use
   * to cost both FIFO and specific lot cost based sales).  This is done
   * for all security accounts where cost basis tracking has been enabled.
   *    - no selling of yet to be bought shares.
   *    - all cost basis tags must be set; all sale shares are covered.
   */
  public static boolean isCostBasisValid(Account sec) {
    // Average-cost accounts use no lot tags, so there is nothing to check.
    if(sec.getUsesAverageCost())
      return true;
    CurrencyType curr = sec.getCurrencyType();
    TxnSet buySet = new TxnSet();
    TxnSet sellSet = new TxnSet();
    Hashtable<String, Long> buyTable = null;
    Hashtable<String, Long> buyList = new Hashtable<String, Long>();
    TransactionSet tSet = sec.getBook().getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);
    AbstractTxn absTxn = null;
    SplitTxn split = null;
    for(int i=0; i<txnSet.getSize(); i++) {
      absTxn = txnSet.getTxn(i);
      InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
      if(type == InvestTxnType.BUY ||
          type == InvestTxnType.SELL ||
          type == InvestTxnType.BUY_XFER ||
          type == InvestTxnType.SELL_XFER) {
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        // Transfers and buys with a negative parent amount are purchases, and positive ones are
        // sales. Zero amounts are in neither set.
        if(split.getParentAmount() < 0) {
          // a buy txn
          buySet.addTxn(split);
        } else if(split.getParentAmount() > 0) {
          // a sell txn
          sellSet.addTxn(split);
        }
      } else if(type == InvestTxnType.DIVIDEND || 
          type == InvestTxnType.DIVIDEND_REINVEST) {
        // a dividend reinvest txn
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        // Only reinvested dividends that spend money add a lot. Cash dividends leave the lot list
        // unchanged.
        if(split.getParentAmount() < 0)
          // a buy txn
          buySet.addTxn(split);
      }
    }
    
    SplitTxn stxn = null;
    long shares = 0;
    for(int j=0; j<sellSet.getSize(); j++) {
      stxn = (SplitTxn) sellSet.getTxn(j);
      shares = Math.abs(stxn.getValue());
      // The tag must cover exactly the shares sold. Partial or extra allocations make the whole
      // account invalid.
      if(shares != TxnUtil.getNumShares(stxn)) {
        // shares involved in sale and shares allocated to buys must be equal
        return false;
      }
      buyTable = TxnUtil.parseCostBasisTag(stxn);
      if(buyTable == null) {
        return false;
      }
      String txnID = null;
      long oldValue = 0;
      long plusValue = 0;
      long adjustedShares = 0;
      long newValue = 0;    
      Enumeration e = buyTable.keys();
      while (e.hasMoreElements()) {
        txnID = (String) e.nextElement();
        // A lot can be drawn on by several sales. Its total allocation is built up here, restated
        // at each sale's date.
        if(buyList.containsKey(txnID)) {
          oldValue = buyList.get(txnID).longValue();
          plusValue = buyTable.get(txnID).longValue();
          // put the tag's buy value into the date of the sell tran and add
          // it to what we already have...
          adjustedShares = curr.adjustValueForSplitsInt(stxn.getDateInt(), plusValue);
          newValue = oldValue + adjustedShares;
          buyList.put(txnID, newValue);
        } else {
          // adjust the buy value of the tag according to the sell tran, then
          // put it in the buyList...
          buyList.put(txnID, curr.adjustValueForSplitsInt(stxn.getDateInt(), buyTable.get(txnID).longValue()));
        }
      }    
    }

    long numShares = 0;
    Iterator iter = buyList.keySet().iterator();
    while(iter.hasNext()) {
      String txnID = (String) iter.next();
      // Every ID must name a known buy in this account. IDs pointing anywhere else make the check
      // fail.
      AbstractTxn txn = TxnUtil.getTxnByID(buySet, txnID);
      if(txn == null) {
        // no buy with that id!  invalid
        return false;
      }
      numShares = buyList.get(txnID).longValue();
      // Buy shares are restated to current terms before being compared with the total sold from
      // that lot.
      if(curr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue()) < numShares) {
        // the sell has more corresponding buy shares than the buy bought
        return false;
      }
    }

    return true;  
  }
  
  /**
   * gets a string representing the specified cost basis information.
   */
  public static String getSecurityBalanceInfo(Account secAccount, long shares, int asofDate, CurrencyType baseCurrency, char decimal) { 
    StringBuilder builder = new StringBuilder("[ ");
    
      builder.append(secAccount.getCurrencyType().formatFancy(shares, decimal));
      builder.append(" @ ");
      // The price is the user-facing rate of the security in baseCurrency on asofDate.
      double stockPrice = CurrencyUtil.getUserRate(secAccount.getCurrencyType(), baseCurrency, asofDate);
      builder.append(baseCurrency.formatFancy(baseCurrency.getLongValue(stockPrice), decimal));
    
    builder.append(" ]");
    
    return builder.toString();
  }
  
  public static SplitTxn generateUnrealizedSaleTxn(Account secAcct, long shares, int asofDate) {
    return generateUnrealizedSaleTxn(secAcct, shares, null, asofDate);
  }
  
  /**
   * Given an investment account, this generates a pseudo-SplitTxn as if the security were sold
   * on the specified day at that day's price (with no commissions, etc.).  It includes the
   * cost basis tag for keeping track of which lots would be sold to eliminate gains.  This
   * transaction is included in gains calculations, even though it isn't really an entry.  It
   * is never intended to appear in a report, or value any assets.  This can be detected by looking
   * for the payee and checking for the guard value "|^Unreal^|".
   */
  public static SplitTxn generateUnrealizedSaleTxn(Account secAcct, Hashtable<String, AvailableSharesTracker> lotsRemaining, int asofDate) {
    long shares = 0;
    Enumeration<AvailableSharesTracker> e = lotsRemaining.elements();
    while(e.hasMoreElements()) {
      shares += e.nextElement().getAvailableShares();
    }
    return generateUnrealizedSaleTxn(secAcct, shares, lotsRemaining, asofDate);
  }
  
  private static SplitTxn generateUnrealizedSaleTxn(Account secAcct, long shares, Hashtable<String, AvailableSharesTracker> lotsRemaining, int asofDate) {
    Account account = secAcct.getParentAccount();
    
    // The marker goes in as the description and again as the payee below, so either field
    // identifies the pseudo-sale.
    ParentTxn ptxn = ParentTxn.makeParentTxn(secAcct.getBook(), asofDate, asofDate, 
        System.currentTimeMillis(), "", account, UNREALIZED_MARKER, "", -1, (byte) 40);
    
    InvestTxnType txnType = InvestTxnType.SELL;
    // Proceeds are the shares valued at the asofDate rate, with no fee.
    long amount = CurrencyTable.convertValue(shares,
        secAcct.getCurrencyType(),
        account.getCurrencyType(),
        asofDate);
    double price = CurrencyUtil.getRawRate(secAcct.getCurrencyType(), account.getCurrencyType(), asofDate);
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(txnType, ptxn);
    fields.date     = asofDate;
    fields.taxDate  = asofDate;
    fields.security = secAcct;
    fields.status   = AbstractTxn.ClearedStatus.UNRECONCILED;
    fields.payee    = UNREALIZED_MARKER;
    fields.shares   = shares;
    fields.price    = price;
    fields.fee      = 0;
    fields.amount   = amount;
    fields.feeAcct        = null;
    fields.category       = null;
    fields.xfrAcct        = null;
    fields.storeFields(ptxn);
    
    SplitTxn result = TxnUtil.getSecurityPart(ptxn);
    // we need to construct for this split the cost basis tag
    if(lotsRemaining != null) {
      StringBuilder sb = new StringBuilder();
      // The tag is written as "id:shares;" for each lot, in the form read back through the cost
      // basis tag. Hashtable order is not fixed.
      for(String txnID : lotsRemaining.keySet()) {
        sb.append(txnID.toString());
        sb.append(":");
        sb.append(lotsRemaining.get(txnID).getAvailableShares());
        sb.append(";");
      }
      result.setParameter("cost_basis", sb.toString());
    }
    return result;
  }

  /**
   * Returns a list of all transactions for which part of or all of their shares are not accounted
   * for in sales transactions.  The value of each hash on the shares available is the number of
   * shares remaining.
   */
  public static Hashtable<String, AvailableSharesTracker> getRemainingLots(AccountBook book, Account secAcct, int unrealizedAsOfDate) {
    // Lots are not tracked under average cost, so null is returned instead of an empty table.
    if(secAcct.getUsesAverageCost()) {
      return null;
    }
    
    Hashtable<String, AvailableSharesTracker> result = new Hashtable<String, AvailableSharesTracker>();
    TxnSet acctTxns = book.getTransactionSet().getTransactionsForAccount(secAcct);
    if(acctTxns.getSize() == 0)
      return result;
    
    AccountUtil.sortTransactions(acctTxns, 7);
    CurrencyType secCurr = secAcct.getCurrencyType();
    for(int index=0; index<acctTxns.getSize(); index++) {
      AbstractTxn txn = acctTxns.getTxnAt(index);
      // This assumes date order from the sort above. Anything after the as-of date ends
      // processing.
      if(txn.getDateInt() > unrealizedAsOfDate) {
        break;
      }
      if(txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        processLotBasedTxn(acctTxns, split, secCurr, unrealizedAsOfDate, result);
      }
    }
    
    // update all available shares for all lots to match the date we've calculated for
    for(AvailableSharesTracker lot : result.values()) {
      // Trackers are brought up to the as-of date so all remaining share counts share one split
      // basis.
      lot.updateDate(secCurr, unrealizedAsOfDate);
    }
    
    return result;
  }
  
  /**
   * processeses the buys and sells in order to construct a list of buys (specified by transaction UUID)
   * and the shares that are left due to the net effect of sales and transfers intersecting the purchases.
   * This assumption assumes FIFO-style cost basis application of sales. 
   * The result parameter is modified as a by product. 
   */
  public static void processLotBasedTxn(TxnSet acctTxns, SplitTxn split, CurrencyType secCurr, int unrealizedAsOfDate, Hashtable<String, AvailableSharesTracker> result) {
    long sharesPurchased = split.getValue();
    // Non-negative values are buys, keyed by their UUID. A tracker that a sale created earlier has
    // the buy's shares removed by a negative allot.
    if(sharesPurchased >= 0) {
      String key = split.getUUID();
      AvailableSharesTracker shares = result.get(key);
      if(shares == null) {
        shares = new AvailableSharesTracker(split.getDateInt(), sharesPurchased);
      } else {
        shares.allot(-sharesPurchased);
      }
      result.put(key, shares);
    }
    else {
      Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(split);
      if(buyTable == null)
        return;
      
      for(String txnID : buyTable.keySet()) {
        long boughtShares = buyTable.get(txnID).longValue();
        AvailableSharesTracker shares = result.get(txnID);
        // A sale that tags an unseen buy starts a tracker holding the sold share count as a negative.
        if(shares == null) {
          shares = new AvailableSharesTracker(split.getDateInt(), -boughtShares);
        }
        else {
          // The tracker is restated to the sale date before allotting, because the tag's shares
          // are in sale-date terms.
          shares.updateDate(secCurr, split.getDateInt());
          shares.allot(boughtShares);
        }
        result.put(txnID, shares);
      }
    }
  }
  
  public static boolean isUserCashFlow(InvestTxnType txnType) {
    // Reinvested dividends and bank entries move no money in or out of the user's hands, so they
    // are not user cash flow.
    return !InvestTxnType.DIVIDEND_REINVEST.equals(txnType) && !InvestTxnType.BANK.equals(txnType);
  }
  
  public static boolean isInvestmentIncome(InvestTxnType txnType) {
    return InvestTxnType.DIVIDEND.equals(txnType) ||
    InvestTxnType.DIVIDEND_REINVEST.equals(txnType) ||
    InvestTxnType.DIVIDENDXFR.equals(txnType) ||
    InvestTxnType.MISCINC.equals(txnType) ||
    InvestTxnType.MISCEXP.equals(txnType);
  }
  
  public static boolean isSaleTransaction(InvestTxnType txnType) {
    return  InvestTxnType.SELL.equals(txnType) ||
    InvestTxnType.SELL_XFER.equals(txnType) ||
    InvestTxnType.SHORT.equals(txnType);
  }
}
