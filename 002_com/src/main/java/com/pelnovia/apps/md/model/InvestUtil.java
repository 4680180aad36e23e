/*
 * Computes cost basis, capital-gain splits and money-weighted return for security accounts, and
 * builds synthetic sale transactions for unrealized gains. Each security account uses either
 * average cost or lot-based cost, chosen by getUsesAverageCost, and the public entry points
 * getCostBasisCapGain, getCostBasis and getRemainingLots branch on that flag. The average-cost
 * path walks a buy list from buildBuyTransactionList whose CapitalGainBuy entries are changed by
 * allot and setRemainingBasis, so one list carries allocation state from one sale to the next. The
 * lot-based path reads each sale's cost-basis tag, which maps buy transaction ids to share counts.
 * Amounts and share counts are raw long values in each currency's units, passed through
 * adjustValueForSplitsInt before they are combined.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Static-only helper; being abstract with a private constructor, it cannot be instantiated.
 */
public abstract class InvestUtil {
  
  /**
   * Passed into the ParentTxn constructor and set as the payee of every synthetic sale built by
   * generateUnrealizedSaleTxn.
   */
  public static final String UNREALIZED_MARKER = "|^Unreal^|";
  
  private static final boolean DEBUG_COST = false;
  
  private InvestUtil() {}
  
  /**
   * Total average-cost basis in the parent account's currency. The share count is the sale's
   * count, negated because sales carry non-positive values, or the whole balance when there is no
   * sale or its value is positive; it is valued at the average cost per share up to that sale.
   */
  private static long getAverageCostBasis(SecurityAccount sec, SplitTxn sellTxn) {
    long shares = sellTxn != null && sellTxn.getValue()<=0 ? -sellTxn.getValue() : sec.getBalance();
    return CurrencyUtil.convertValue(shares, 
        sec.getCurrencyType(),
        sec.getParentAccount().getCurrencyType(),
        getAverageCost(sec, sellTxn));
  }
  
  /**
   * Replays the account's transactions up to, not including, asOfTxn, keeping a running total cost
   * and share count. Buys and zero-share entries add their amount, while a share decrease removes
   * shares at the current average, so a sale leaves the average unchanged. Example: buying 10 for
   * 100 and 10 for 200 gives 300/20 = 15; selling 5 adds round(-5 × 15) = -75, leaving 225 over 15
   * shares, still 15 each.
   */
  private static double getAverageCost(SecurityAccount sec, SplitTxn asOfTxn) {
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TxnSet txnSet = sec.getRootAccount().getTransactionSet().getTransactionsForAccount(sec);
    // The running average depends on order: a sale seen before any buy is valued at an average of
    // 0.
    AccountUtil.sortTransactions(txnSet, 0);
    long totalCost = 0;
    long totalShares = 0;
    
    for (int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      // Stopping before asOfTxn keeps the sale being valued out of the totals it is measured
      // against; with a null asOfTxn every transaction is read.
      if (txn == asOfTxn) {
        break;
      }
      if (txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        long sharesPurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
        // Negated because cash paid out of the parent is negative, which makes a buy's cost
        // positive.
        long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
          // we might want to handle this differently, like adjusting the cost basis for a loss of shares
        if (sharesPurchased > 0) {
          totalCost += shareValue;
        } else if (sharesPurchased < 0) {
          // With no shares held yet the average is 0, so the removal adds nothing instead of
          // dividing by zero.
          double avgCost = totalShares==0 ? 0 : ((float) totalCost) / ((float) totalShares);
          totalCost += Math.round(sharesPurchased * avgCost);
        } else {
          totalCost += shareValue;
        }
        totalShares += sharesPurchased;
        long fee = 0;
        // Commissions are added only for buys and zero-share entries; earlier sales' commissions
        // never enter the total.
        if (sharesPurchased>=0) {
          SplitTxn commission = TxnUtil.getCommissionPart(split.getParentTxn());
          if (commission != null) {
            fee = investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
            totalCost += fee;
          }
        }
      }
    }

    // The commission of the sale being valued is added before averaging, which raises the
    // per-share cost applied to the sold shares.
    if (asOfTxn != null) {
      SplitTxn commission = TxnUtil.getCommissionPart(asOfTxn.getParentTxn());
      if (commission != null) {
        long fee = investCurr.adjustValueForSplitsInt(asOfTxn.getDateInt(), -commission.getParentAmount());
        totalCost += fee;
      }
    }

    double avgCost = getCostPerShareValue(sec, totalShares, totalCost);
    return avgCost;
  }
  
  /**
   * Splits an average-cost sale into short-term and long-term parts. It walks buyTxns in list
   * order, lets each CapitalGainBuy allot shares toward the sale, and pools the cost and shares of
   * every buy it visits into a single average: remaining basis for allocated buys, full cost for
   * fresh ones. Buys dated after the sale are used only while shares are still needed, which marks
   * a short sale that closes on the date of the buy that covers it.
   */
  private static CapitalGainResult getAverageCostCapGain(SecurityAccount sec, List<CapitalGainBuy> buyTxns, SplitTxn sellTxn) {
    // Only sales, whose share value is zero or negative, are valid; anything else returns a result
    // carrying only the sell_invalid key.
    if (sellTxn == null || sellTxn.getValue() > 0) {
      System.err.println("Encountered non-sale txn computing average cost: "+sellTxn);
      return new CapitalGainResult("sell_invalid");
    }
    
    long shares = -sellTxn.getValue();
    int saleDate = sellTxn.getDateInt();
    // A buy is long-term only when it is dated strictly before this date, one year before the
    // sale, so a buy exactly one year earlier is short-term.
    int oneYearPriorToSaleDate = Util.incrementDate(saleDate, -1, 0, 0);
    long longTermShares = 0;
    long shortTermShares = 0;
    long longTermAvailShares = 0;
    long shortTermAvailShares = 0;
    long totalCost = 0;
    long totalShares = 0;
    long remainingBasis = 0;
    long sharesNeeded = shares;
    boolean shortSale = false;
    int dateOfClose = saleDate;
    
    for (int i=0; i<buyTxns.size(); i++) {
      CapitalGainBuy buy = (CapitalGainBuy) buyTxns.get(i);
      // At the first buy after the sale date, the walk ends if the sale is already covered;
      // otherwise it switches to short-sale mode and keeps using later buys.
      if (!shortSale && buy.getDateInt() > saleDate) {
        if (sharesNeeded > 0) {
          shortSale = true;
        } else {
          break;
        }
      }
      // allot returns how many shares this buy gives and records that on the buy, so later sales
      // see the reduced lot.
      long sharesUsed = buy.allot(sharesNeeded, saleDate);
      sharesNeeded -= sharesUsed;
      if (buy.getDateInt() < oneYearPriorToSaleDate) {
        longTermShares += sharesUsed;
        // Available shares are adjusted from the buy date to the sale date, while sharesUsed is
        // summed exactly as allot returned it.
        longTermAvailShares += sec.getCurrencyType().adjustValueForSplitsInt(buy.getDateInt(), buy.getSharesPurchased(), saleDate);
      } else {
        shortTermShares += sharesUsed;
        shortTermAvailShares += sec.getCurrencyType().adjustValueForSplitsInt(buy.getDateInt(), buy.getSharesPurchased(), saleDate);
      }
      // An allocated buy contributes only its remaining basis, and its remaining shares plus the
      // shares it gives now, so shares from earlier sales are not counted twice in the average.
      if (buy.isAllocated()) { 
        remainingBasis += buy.getRemainingBasis();
        totalShares += buy.getRemainingShares(saleDate) + sharesUsed;
      } else {
        totalCost += buy.getTotalAmount();
        totalShares += buy.getSharesPurchased();
      }
      // A short sale closes at the buy that fills the remaining need; dateOfClose then limits
      // which buys get their remaining basis set.
      if (shortSale && sharesNeeded <= 0L) {
        dateOfClose = buy.getDateInt();
        break;
      }
    }
    
    String messageKey = null;
    if (shortSale) {
      messageKey = "sell_short";
    }
    
    // Example: with buys of 10 shares for 1000 and 10 for 2000, both counted at full cost, the
    // pool is 3000 over 20 shares after getDoubleValue, so every sold share is valued at 150
    // whatever lot it came from.
    double averageCost = getCostPerShareValue(sec, totalShares, totalCost+remainingBasis);
    
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();

    long salesFee = 0;
    SplitTxn commission = TxnUtil.getCommissionPart(sellTxn.getParentTxn());
    if (commission != null) {
      // Negated because the commission is a cash outflow in the parent; adding it to basis lowers
      // the gain.
      salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commission.getParentAmount());
    }
    long basis = CurrencyUtil.convertValue(shares, sec.getCurrencyType(), investCurr, averageCost);
    basis += salesFee;
    
    // now set the remaining basis for each buy up to the date the position was closed
    setRemainingBasis(buyTxns, averageCost, dateOfClose);
    
    long longTermBasis = CurrencyUtil.convertValue(longTermShares, sec.getCurrencyType(), investCurr, averageCost);
    long shortTermBasis = CurrencyUtil.convertValue(shortTermShares, sec.getCurrencyType(), investCurr, averageCost);
    // The whole sales fee goes to the short-term part when any short-term shares were sold, and to
    // the long-term part otherwise.
    if (shortTermShares != 0) {
      shortTermBasis += salesFee;
    } else {
      longTermBasis += salesFee;
    }
    
    return new CapitalGainResult(basis, 
        shortTermBasis, longTermBasis,
        shortTermShares, longTermShares, 
        shortTermAvailShares, longTermAvailShares, 
        messageKey);  
  }

  
  /**
   * Sets each buy's remaining basis from the pooled average in list order and returns at the first
   * buy dated after saleDate, so buys after that point in the list keep their earlier basis.
   */
  private static void setRemainingBasis(List<CapitalGainBuy> buyTxns, double averageCost, int saleDate) {
    Iterator<CapitalGainBuy> it = buyTxns.iterator();
    while (it.hasNext()) {
      CapitalGainBuy buy = it.next();
      if (buy.getDateInt() > saleDate) {
        return;
      }
      buy.setRemainingBasis(averageCost, saleDate);
    }
  }
  
  /**
   * Entry point for one sale's capital gain. buyTxns is used only under average cost; the
   * lot-based path reads the sale's cost-basis tag through parseCostBasisTag instead.
   */
  public static CapitalGainResult getCostBasisCapGain(SecurityAccount sec, List<CapitalGainBuy> buyTxns, SplitTxn sellTxn) {
    if (sec.getUsesAverageCost()) {
      return getAverageCostCapGain(sec, buyTxns, sellTxn);
    }
    return getLotBasedCostCapGain(sec, sellTxn);
  }
  
  private static long getCostBasis(SecurityAccount sec, SplitTxn sellTxn) {
    return sec.getUsesAverageCost() ? getAverageCostBasis(sec, sellTxn) : getLotBasedCostBasis(sec, sellTxn);         
  }  
  
  /**
   * Returns the parent transaction's value when it is a buy/sell or buy/sell-transfer whose
   * security part has a positive parent amount, which marks a sale; every other case gives 0.
   */
  public static long getPerShareSalesNet(AbstractTxn atxn) {
    String type = atxn.getParentTxn().getTransferType();
    if ("xfrtp_buysell".equals(type) || "xfrtp_buysellxfr".equals(type)) {
      SplitTxn split = TxnUtil.getSecurityPart(atxn.getParentTxn());
      if (split != null && split.getParentAmount() > 0) {                 // a sale
        return atxn.getParentTxn().getValue();
      } 
    }
    return 0;
  }
  
  /**
   * Basis of the whole current balance, since a null sale makes both helpers value
   * sec.getBalance() shares over all transactions.
   */
  public static long getCostBasis(SecurityAccount sec) {
    return getCostBasis(sec, null);
  }
  
  /**
   * Collects one CapitalGainBuy per buy or zero-share split, read in sort order 7 and then sorted
   * by CapitalGainBuy's own ordering; this is the list getAverageCostCapGain walks and updates.
   */
  public static List<CapitalGainBuy> buildBuyTransactionList(SecurityAccount sec) {
    List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TxnSet txnSet = sec.getRootAccount().getTransactionSet().getTransactionsForAccount(sec);
    AccountUtil.sortTransactions(txnSet, 7);
    for (int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      if (txn instanceof SplitTxn) {
        CapitalGainBuy buy = getBuyTracker(sec, secCurr, investCurr, (SplitTxn) txn);
        if (buy != null) {
          buyTxns.add(buy);
        }
      }
    }
    Collections.sort(buyTxns);

    return buyTxns;
  }
  
  /**
   * The tracker's cost is the adjusted purchase amount plus the adjusted commission. A split that
   * lowers the share count returns null, so sales never enter the buy list, while a zero-share
   * split enters with whatever cash amount it carries.
   */
  public static CapitalGainBuy getBuyTracker(SecurityAccount sec, CurrencyType secCurr, CurrencyType investCurr, SplitTxn split) {
    long totalCost = 0;
    long sharesPurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
    long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
    if (sharesPurchased >= 0) {
      totalCost += shareValue;
    } else {
      return null;
    }
    
    // add commission
    long fee = 0;
    SplitTxn commission = TxnUtil.getCommissionPart(split.getParentTxn());
    if (commission != null) {
      fee = investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
      totalCost += fee;
    }
    return new CapitalGainBuy(sec, split.getDateInt(), totalCost, sharesPurchased);
  }
  
  /**
   * When one day before the first entry's date is later than currentBeginDate, that day becomes
   * the start date of every entry and is returned. With fewer than two entries, or no later
   * candidate, currentBeginDate is returned and the entries are untouched. The first entry is
   * taken to be the earliest.
   */
  public static int recomputeStartDate(List<ROICashFlowEntry> timeSeries, int currentBeginDate) {
    if (timeSeries != null && timeSeries.size() >= 2) {
      int beginDateSeries = timeSeries.get(0).getDateInt();
      int newStartDate = Math.max(currentBeginDate, Util.incrementDate(beginDateSeries, 0, 0, -1));
      if (newStartDate == currentBeginDate) {
        return currentBeginDate;
      }
        
      // set the consolidate start date 1 day earlier than we first needed
      Iterator<ROICashFlowEntry> it = timeSeries.iterator();
      while (it.hasNext()) {
        ROICashFlowEntry entry = (ROICashFlowEntry) ((ROICashFlowEntry)it.next());
        entry.setStartDate(newStartDate);
      }
      return newStartDate;
    }
    return currentBeginDate;
  }
  
  /**
   * Finds the annual rate at which the series' net present value is zero, using the secant method
   * seeded at seedPercent and seedPercent/2. Returns NaN for fewer than two entries or when all
   * flows share a sign, and 0 when every value is near zero. Otherwise it returns the last
   * estimate once |NPV| ≤ 1e-5 or after 100 steps, converged or not.
   */
  public static double computeROI(List<ROICashFlowEntry> timeSeries, double seedPercent) {
    if (timeSeries == null || timeSeries.size() < 2) {
      return Double.NaN;
    }
   
    final double epsilon = 1e-5; // epsilon for convergence...
    
    boolean allZeroes = true;
    boolean allPositive = true;
    boolean allNegative = true;
    // check if all values are >=0 or <=0 (or ==0)
    Iterator<ROICashFlowEntry> it = timeSeries.iterator();
    while (it.hasNext()) {
      ROICashFlowEntry e = (ROICashFlowEntry) it.next();
      double value = e.getValue();
      // Values within ±epsilon count as zero and clear no flag, so a series of zeros and positives
      // still counts as all positive.
      if (value < -epsilon) {
        allPositive = false;
        allZeroes = false;
      } else if (value > epsilon) {
        allNegative = false;
        allZeroes = false;
      }
      if (!allZeroes && !allPositive && !allNegative) {
        break;
      }
    }
    if (allZeroes) {
      return 0;
    }
    // When no flow opposes another, NPV keeps one sign at every rate, so there is no root to find.
    if (allPositive || allNegative) {
      return Double.NaN;    // NaN if all positive or all negative
    }
    
    // Solving for r cannot be done analytically. The NPV calculations are a function
    // of r and using the actual number of days between a user's cash flows requires fractional periods. 
    // The Secant method seems to work well for estimating r.
    final int MAX_ITERATIONS = 100; // max iterations
    
    double rMinusOne = seedPercent;
    double npvMinusOne = computeNPV(timeSeries, rMinusOne);
    
    double r = seedPercent / 2.0;
    double fofr = computeNPV(timeSeries, r);
    
    int itr = MAX_ITERATIONS;
    while (itr > 0 && Math.abs(fofr) > epsilon) {
      double m = (r - rMinusOne);
      double n = (fofr - npvMinusOne);      
      // Secant step: takes the zero of the line through the last two (rate, NPV) points. Example:
      // NPV 5 at 0.10 and 2 at 0.05 gives m/n = -0.05/-3, so rNew = 0.05 - 2 × 0.01667 ≈ 0.0167.
      double rNew = r - fofr * (m / n);
      
      npvMinusOne = fofr;
      rMinusOne = r;
            
      r = rNew;
      fofr = computeNPV(timeSeries, r);
      itr--;
    }
    return r;
  }

  /**
   * Discounts each flow by (1 + rate) raised to its annumsInPeriod and sums the results. Example:
   * 110 at one annum and a rate of 0.10 contributes 110/1.1 = 100.
   */
  private static double computeNPV(List<ROICashFlowEntry> computeSeries, double rate) {
    double result = 0;
    Iterator<ROICashFlowEntry> it = computeSeries.iterator();
    while (it.hasNext()) {
      ROICashFlowEntry cash = (ROICashFlowEntry) it.next();
      result += cash.getValue() / Math.pow(1+rate, cash.annumsInPeriod());
    }   
    return result;
  }
  
  /**
   * Lot-based counterpart of getAverageCostBasis: same share count rule, valued at the lot-based
   * cost per share.
   */
  private static long getLotBasedCostBasis(SecurityAccount sec, SplitTxn sellTxn) {
    long shares = sellTxn != null && sellTxn.getValue()<=0 ? -sellTxn.getValue() : sec.getBalance();
    return CurrencyUtil.convertValue(shares, 
        sec.getCurrencyType(),
        sec.getParentAccount().getCurrencyType(),
        getLotBasedCost(sec, sellTxn));
  }   
  

  /**
   * For each lot named in the sale's tag, the cost per share is the lot's total (purchase plus
   * commission) over its share count adjusted to the sale date. The sold count times that cost is
   * filed as long-term or short-term by the lot's date. Example: a lot costing 1000 with 100
   * available shares, 30 of them sold, adds round(10 × 30) = 300. Available-share totals are not
   * tracked here and are returned as -1.
   */
  private static CapitalGainResult getLotBasedCostCapGain(SecurityAccount sec, SplitTxn sellTxn)  {
    long shares = sellTxn != null && sellTxn.getValue() <= 0 ? -sellTxn.getValue() : sec.getBalance();
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    TransactionSet tSet = sec.getRootAccount().getTransactionSet();
    // With no sale, holding periods are measured up to today's date from Util.getStrippedDateInt.
    int saleDate = sellTxn == null ? Util.getStrippedDateInt() : sellTxn.getDateInt();
    long totalLongTermCost = 0;
    long totalLongTermShares = 0;
    long totalShortTermCost = 0;
    long totalShortTermShares = 0;
    int oneYearPriorToSaleDate = Util.incrementDate(saleDate, -1, 0, 0);
    
    Hashtable buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    if (buyTable != null) {
      Enumeration txnIdList = buyTable.keys();
      while (txnIdList.hasMoreElements()) {
        String txnID = (String) txnIdList.nextElement();
        // Tag keys are transaction ids held as strings; ids that do not resolve to a split are
        // skipped, and their shares drop out of every total.
        AbstractTxn buy = tSet.getTxnByID(Long.parseLong(txnID));
        if (buy == null || !(buy instanceof SplitTxn)) {
          continue;
        }
        // The security part of the lot's parent supplies both the cost and the share count used
        // below.
        SplitTxn buySplit = TxnUtil.getSecurityPart(((SplitTxn)buy).getParentTxn());
        long buyTotal = -buySplit.getParentAmount();
        SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
        if (buyFeeSplit != null) {
          // Subtracting the commission's negative parent amount adds the fee to the lot's cost.
          buyTotal -= buyFeeSplit.getParentAmount();
        }

        long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), saleDate);
        // Tag values are share counts held as decimal strings; a non-numeric one throws
        // NumberFormatException.
        long boughtShares = Long.parseLong((String)buyTable.get(txnID));
        double perShareBought = ((double) buyTotal)/((double) availableShares);
        long allocCost = Math.round(perShareBought * boughtShares);
        if (buy.getDateInt() < oneYearPriorToSaleDate) {
          totalLongTermCost += allocCost;
          totalLongTermShares += boughtShares;
        } else {
          totalShortTermCost += allocCost;
          totalShortTermShares += boughtShares;
        }
      }
    }
    long salesFee = 0;
    SplitTxn commission = TxnUtil.getCommissionPart(sellTxn.getParentTxn());
    if (commission != null) {
      salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commission.getParentAmount());
    }
    // Total basis is the sale's own share count times the pooled per-share cost of all named lots,
    // not the sum of the two parts.
    long basis = CurrencyUtil.convertValue(shares, 
        sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(), 
        getCostPerShareValue(sec, totalLongTermShares+totalShortTermShares, totalLongTermCost+totalShortTermCost));
    basis += salesFee;
    long longTermBasis = CurrencyUtil.convertValue(totalLongTermShares, 
        sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(), 
        getCostPerShareValue(sec, totalLongTermShares, totalLongTermCost));
    long shortTermBasis = CurrencyUtil.convertValue(totalShortTermShares, 
        sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(), 
        getCostPerShareValue(sec, totalShortTermShares, totalShortTermCost));
    if (totalShortTermShares != 0) {
      shortTermBasis += salesFee;
    } else {
      longTermBasis += salesFee;
    }
    return new CapitalGainResult(basis, 
        shortTermBasis, longTermBasis, 
        totalShortTermShares, totalLongTermShares,
        -1,-1, null);   
  }  
      
  /**
   * Converts both raw values to doubles in their own currencies and divides, returning 0 for zero
   * shares instead of infinity or NaN. Example: 1500.0 cost over 10.0 shares gives 150.0. Signs
   * cancel, so two negative totals give a positive cost.
   */
  public static double getCostPerShareValue(SecurityAccount sec, long shares, long cost) {
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    double totalSharesD = secCurr.getDoubleValue(shares);
    double totalCostD = investCurr.getDoubleValue(cost);
    if (totalSharesD == 0) {
      return 0;
    } else {
      return totalCostD/totalSharesD;
    }
  }
  
  /**
   * Lot-based cost per share: 0 when the tags fail isCostBasisValid, the cost of the sold lots
   * when a sale is given, and otherwise the cost of the shares still held.
   */
  private static double getLotBasedCost(SecurityAccount sec, SplitTxn sellTxn) {
    if (!isCostBasisValid(sec)) {
      return 0.0;
    }
    if (sellTxn != null) {
      return getCostOfLotBasedSale(sec, sellTxn);                   // used for capital gains
    }
    
    // used for overview and such...calculating cost basis for remaining shares
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TransactionSet tSet = sec.getRootAccount().getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);
    // Walks transactions in sort order 0 with running cost and share totals: buys add to them, and
    // each sale takes back the part of every named lot's cost that it sold.
    AccountUtil.sortTransactions(txnSet, 0);
    long totalCost = 0;
    long totalShares = 0;
    
    for (int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      if (txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        long sharesPurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
        if (sharesPurchased >= 0) {                 // buy or dividend
          long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
          totalShares += sharesPurchased;
          totalCost += shareValue;
          SplitTxn commission = TxnUtil.getCommissionPart(split.getParentTxn());
          if (commission != null) {               
            totalCost += investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
          }
        } else {            // a sale, figure the lot-based cost basis for it
          Hashtable buyTable = TxnUtil.parseCostBasisTag(split);
          if (buyTable != null) {
            Enumeration e = buyTable.keys();
            while (e.hasMoreElements()) {
              String txnID = (String) e.nextElement();
              AbstractTxn buy = tSet.getTxnByID(Long.parseLong(txnID));
              if (buy == null || !(buy instanceof SplitTxn)) {
                continue;
              }
              SplitTxn buySplit = (SplitTxn)buy;
              long buyTotal = -investCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getParentAmount(), split.getDateInt());
              long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), split.getDateInt());
              long boughtShares = Long.parseLong((String)buyTable.get(txnID));
              // perShareBought holds the fraction of the lot sold, boughtShares over
              // availableShares. Example: selling 25 of a 100-share lot that cost 1000 removes
              // round(0.25 × 1000) = 250, plus a quarter of that lot's fee.
              double perShareBought = ((double) boughtShares)/((double) availableShares);
              long allocCost =  Math.round(perShareBought * investCurr.adjustValueForSplitsInt(split.getDateInt(), buyTotal));
              totalCost -= allocCost;
              totalShares -= secCurr.adjustValueForSplitsInt(split.getDateInt(), boughtShares);
              // remove the fee from the cost basis
              SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
              long fee = 0;
              if (buyFeeSplit != null) {
                fee = Math.round(perShareBought * investCurr.adjustValueForSplitsInt(buyFeeSplit.getDateInt(), -buyFeeSplit.getParentAmount()));
              }
              totalCost -= fee;
            }
          }         
        }
      }
    }
    return getCostPerShareValue(sec, totalShares, totalCost);
  }  
  
  /**
   * Each named lot's adjusted cost and fee are taken in proportion to the shares sold from it. The
   * totals are built by subtraction and end up negative, and getCostPerShareValue's division turns
   * them back into a positive per-share figure.
   */
  private static double getCostOfLotBasedSale(SecurityAccount sec, SplitTxn sellTxn) { 
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    TransactionSet tSet = sec.getRootAccount().getTransactionSet();
    long totalCost = 0;
    long totalShares = 0;
    
    Hashtable<String, String> buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    if (buyTable != null) {
      Enumeration<String> e = buyTable.keys();
      while (e.hasMoreElements()) {
        String txnID = e.nextElement();
        AbstractTxn buy = tSet.getTxnByID(Long.parseLong(txnID));
        if (buy == null || !(buy instanceof SplitTxn)) {
          continue;
        }
        SplitTxn buySplit = (SplitTxn)buy;
        long buyTotal = -investCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getParentAmount(), sellTxn.getDateInt());
        long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), sellTxn.getDateInt());
        long boughtShares = Long.parseLong(buyTable.get(txnID));
        boughtShares = secCurr.adjustValueForSplitsInt(sellTxn.getDateInt(), boughtShares);
        double perShareBought = ((double) boughtShares)/((double) availableShares);
        long allocCost =  Math.round(perShareBought * investCurr.adjustValueForSplitsInt(sellTxn.getDateInt(), buyTotal));
        totalCost -= allocCost;
        totalShares -= boughtShares;
        
        // remove the fee from the cost basis
        SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
        long fee = 0;
        if (buyFeeSplit != null) {
          fee = Math.round(perShareBought * investCurr.adjustValueForSplitsInt(buyFeeSplit.getDateInt(), -buyFeeSplit.getParentAmount()));
        }
        totalCost -= fee;
      }
    }
    return getCostPerShareValue(sec, totalShares, totalCost);
  }   

  
  /**
   * Checks that every sale's tag agrees with the buys it names. Each sale's share count must equal
   * TxnUtil.getNumShares, its tag must parse, every named lot must be a buy in this account, and
   * no lot may be sold, summed over all sales, beyond its adjusted share count. Any failure
   * returns false, and average-cost accounts always return true.
   */
  public static boolean isCostBasisValid(SecurityAccount sec) {
    // compute all the security buy and sales in the accounts
    if (sec.getUsesAverageCost()) {    // not applicable to average cost, this method is only applicable to lot based cost basis
      return true;
    }
    
    CurrencyType curr = sec.getCurrencyType();
    TxnSet buySet = new TxnSet();
    TxnSet sellSet = new TxnSet();
    Hashtable buyTable = null;
    Hashtable buyList = new Hashtable();
    TransactionSet tSet = sec.getRootAccount().getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);      
    AbstractTxn absTxn = null;
    String type        = null;
    SplitTxn split     = null;
    
    // gather all the buys
    for ( int i = 0; i < txnSet.getSize(); i ++ ){
      absTxn = txnSet.getTxn( i );
      type = absTxn.getParentTxn().getTransferType();
      // Only buy/sell, buy/sell-transfer and dividend transactions are sorted: a negative parent
      // amount makes a buy, a positive one makes a sale. Dividends are never sales, and zero
      // amounts fall in neither set.
      if (type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr")) {
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if (split.getParentAmount()<0) {
          buySet.addTxn(split);
        } else if (split.getParentAmount() > 0) {
          sellSet.addTxn(split);
        } 
      }else if (type.equals("xfrtp_dividend")) {
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if (split.getParentAmount() < 0) {
          buySet.addTxn(split);
        }
      }
    }
    
    // go through each sale and verify that the number of shares 
    // certificates being sold match the number of shares available for sale
    SplitTxn stxn = null;
    long shares = 0;
    for ( int j = 0; j < sellSet.getSize(); j ++ ){
      stxn = (SplitTxn)sellSet.getTxn( j );
      shares = Math.abs( stxn.getValue() );
      
      if( shares != TxnUtil.getNumShares( stxn ) ){
        return false;
      }
      else{
        buyTable = TxnUtil.parseCostBasisTag( stxn );
        if ( buyTable == null ){
          return false;
        }
        String txnID = null;
        String oldValue = null;
        String plusValue = null;
        long adjustedShares = 0;
        long newValue = 0;
        Enumeration e = buyTable.keys();
        while (e.hasMoreElements()) {
          txnID = (String)e.nextElement();
          // buyList keeps, per lot id, the running total of shares sold from that lot across all
          // sales, stored as decimal strings.
          if (buyList.containsKey( txnID )){ //existing entry
            oldValue = (String)buyList.get( txnID );
            plusValue = (String)buyTable.get( txnID );
            //a 3-1 split on a PREVIOUS BUY will increase the
            //number of 'available' shares to sell
            adjustedShares = 
              curr.adjustValueForSplitsInt(stxn.getDateInt(), Long.parseLong(plusValue));
            newValue = Long.parseLong(oldValue) + adjustedShares;
            buyList.put(txnID, String.valueOf(newValue));
          } else { //new entry
            buyList.put(txnID, String.valueOf(
                    curr.adjustValueForSplitsInt(stxn.getDateInt(), 
                                Long.parseLong((String) buyTable.get( txnID ))))
                        );
          }
        }
      }
    }
    // check that sufficient shares exist
    String txnID = null;
    String numShares = null;
    Enumeration e = buyList.keys();
    while (e.hasMoreElements()) {
      txnID = (String)e.nextElement();
      // A sale that names a lot that is not a buy in this account makes the whole basis invalid.
      if( buySet.getTxnByID( Long.parseLong(txnID) ) == null ){
        return false;
      }
      numShares = (String)buyList.get(txnID);
      // Fails when the lot's adjusted share count is less than the total sold from it.
      if (curr.adjustValueForSplitsInt(buySet.getTxnByID( Long.parseLong( txnID ) ).getDateInt(), 
    			 buySet.getTxnByID( Long.parseLong( txnID ) ).getValue()) < 
          Long.parseLong(numShares)) {
        return false;
      }
    }
    return true;
  }    
  
  /**
   * Builds "[ shares @ price ]", with the security's price in baseCurrency on asofDate, passing
   * decimal to both formatFancy calls.
   */
  public static String getSecurityBalanceInfo(SecurityAccount secAccount, long shares, int asofDate, CurrencyType baseCurrency, char decimal) {
    StringBuilder builder = new StringBuilder("[ ");
    builder.append(secAccount.getCurrencyType().formatFancy(shares, decimal));
    builder.append(" @ ");
    // getUserRate returns a double rate, and getLongValue turns it back into baseCurrency's raw
    // units for formatting.
    double stockPrice = CurrencyUtil.getUserRate(secAccount.getCurrencyType(), baseCurrency, asofDate);
    builder.append(baseCurrency.formatFancy(baseCurrency.getLongValue(stockPrice), decimal));
    builder.append(" ]");
    return builder.toString();
  }
  
  /**
   * Synthetic sale of a plain share count, with no lot tag.
   */
  public static SplitTxn generateUnrealizedSaleTxn(SecurityAccount secAcct, long shares, int asofDate) {
    return generateUnrealizedSaleTxn(secAcct, shares, null, asofDate);
  }

  /**
   * Sells the sum of every remaining lot's available shares and tags the sale with those lots.
   */
  public static SplitTxn generateUnrealizedSaleTxn(SecurityAccount secAcct, Hashtable<Long,AvailableSharesTracker> lotsRemaining, int asofDate) {
    long shares = 0;
    Enumeration<AvailableSharesTracker> e = lotsRemaining.elements();
    while (e.hasMoreElements()) {
      shares += ((AvailableSharesTracker) e.nextElement()).getAvailableShares();
    }
    return generateUnrealizedSaleTxn(secAcct, shares, lotsRemaining, asofDate);
  }

  /**
   * Builds a SELL parent transaction on asofDate for the given shares, marked with
   * UNREALIZED_MARKER, valued at the as-of rate with no fee, and returns its security part. When
   * lots are given, that part gets a cost_basis tag holding one id:shares; entry per lot, in
   * Hashtable key order.
   */
  private static SplitTxn generateUnrealizedSaleTxn(SecurityAccount secAcct, long shares, Hashtable<Long,AvailableSharesTracker> lotsRemaining, int asofDate) {
    Account account = secAcct.getParentAccount();
    ParentTxn ptxn = new ParentTxn(asofDate, asofDate, System.currentTimeMillis(),
        "", account, UNREALIZED_MARKER, "", -1, (byte) 40);
    InvestTxnType txnType = InvestTxnType.SELL;
    // Amount and price both come from rates on asofDate, so the synthetic sale is valued at that
    // date's price.
    long amount = CurrencyTable.convertValue(shares, 
                                             secAcct.getCurrencyType(), 
                                             account.getCurrencyType(), 
                                             asofDate);
    double price = CurrencyUtil.getRawRate(secAcct.getCurrencyType(), account.getCurrencyType(), asofDate);
    InvestFields fields = new InvestFields();
    // The fields are filled between setFieldStatus and storeFields, which writes them into ptxn;
    // the security part is read only after that.
    fields.setFieldStatus(txnType, ptxn);
    fields.date = asofDate; 
    fields.taxDate = asofDate; 
    fields.security = secAcct;
    fields.status = 40;
    fields.payee = UNREALIZED_MARKER;
    fields.shares = shares;
    fields.price = price;
    fields.fee = 0;
    fields.amount = amount;
    fields.feeAcct = null;
    fields.category = null;
    fields.xfrAcct = null;
    fields.storeFields(ptxn);
    SplitTxn result = TxnUtil.getSecurityPart(ptxn);
    if (lotsRemaining != null) {
      StringBuilder sb = new StringBuilder();
      Enumeration<Long> e = lotsRemaining.keys();
      while (e.hasMoreElements()) {
        Long txnId = (Long) e.nextElement();
        sb.append(txnId.toString());
        sb.append(":");
        sb.append(lotsRemaining.get(txnId).getAvailableShares());
        sb.append(";");
      }
      result.setTag("cost_basis", sb.toString());
    }
    return result;
  }  
  
  /**
   * Replays the account's splits in sort order 7 through processLotBasedTxn, then moves each lot
   * tracker to unrealizedAsOfDate. Returns null for average-cost accounts and an empty table when
   * the account has no transactions.
   */
  public static Hashtable<Long, AvailableSharesTracker> getRemainingLots(RootAccount rootAccount, SecurityAccount secAcct, int unrealizedAsOfDate) {
    if (secAcct.getUsesAverageCost()) {
      return null;
    }
    
    Hashtable<Long, AvailableSharesTracker> result = new Hashtable<Long, AvailableSharesTracker>();
    TxnSet acctTxns = rootAccount.getTransactionSet().getTransactionsForAccount(secAcct);
    if (acctTxns.getSize() == 0) {
      return result;
    }
    
    AccountUtil.sortTransactions(acctTxns, 7);
    CurrencyType secCurr = secAcct.getCurrencyType();
    for (int index=0; index<acctTxns.getSize(); index++) {
      AbstractTxn txn = acctTxns.getTxnAt(index);
      
      // The replay ends at the first transaction dated after the as-of date, so it relies on the
      // order 7 sort.
      if (txn.getDateInt() > unrealizedAsOfDate) {
        break;
      }
      
      if (txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        processLotBasedTxn( acctTxns, split, secCurr, unrealizedAsOfDate, result );
      }
    }
    // Once the replay is done, updateDate brings each lot tracker to the as-of date.
    for (Iterator<AvailableSharesTracker> it = result.values().iterator(); it.hasNext(); ) {
      AvailableSharesTracker lot = (AvailableSharesTracker) it.next();
      lot.updateDate(secCurr, unrealizedAsOfDate);
    }
    return result;
  }

  /**
   * Applies one split to the lot table, which is keyed by transaction id; share values here are
   * raw, not adjusted. A non-negative split starts a tracker under its own id, or calls allot with
   * the negated count on an existing one. A sale with a parsable tag updates each named lot to the
   * sale date and then allots the sold count from it; a sale without a tag changes nothing.
   */
  public static void processLotBasedTxn(TxnSet acctTxns, SplitTxn split, CurrencyType secCurr, int unrealizedAsOfDate, Hashtable<Long, AvailableSharesTracker> result) {
    long sharesPurchased = split.getValue();
    if (sharesPurchased >= 0) {
      // add to list of unsold shares
      Long key = split.getTxnId();
      AvailableSharesTracker shares = (AvailableSharesTracker)result.get(key);
      if (shares == null) {
        shares = new AvailableSharesTracker(split.getDateInt(), sharesPurchased);
      } else {
        shares.allot(-sharesPurchased);
      }
      // For an existing tracker this put stores the same object again.
      result.put(key, shares);
    } else {
      Hashtable<String, String> buyTable = TxnUtil.parseCostBasisTag(split);
      if (buyTable == null) {
        return;
      }
      Enumeration<String> e = buyTable.keys();

      // remove the sale from available shares
      while (e.hasMoreElements()) {
        String txnID = (String) e.nextElement();
        long boughtShares = Long.parseLong((String)buyTable.get(txnID));
        Long key = Long.valueOf(txnID);
        AvailableSharesTracker shares = (AvailableSharesTracker)result.get(key);
        // A sale naming a lot not seen yet starts a tracker with the sold count as a deduction.
        if (shares == null) {
          shares = new AvailableSharesTracker(split.getDateInt(), -boughtShares);
        } else {
          shares.updateDate(secCurr, split.getDateInt());
          shares.allot(boughtShares);
        }
        result.put(key, shares);
      }
    }
  }
  
  public static boolean isUserCashFlow(InvestTxnType txnType) {
    // everything except reinvested dividends and bank transactions counts as a user cash flow in ROI calcs
    return !InvestTxnType.DIVIDEND_REINVEST.equals(txnType) &&
           !InvestTxnType.BANK.equals(txnType);
  }
  
  public static boolean isInvestmentIncome(InvestTxnType txnType) {
    // dividends and miscellaneous income/expense count as investment income
    return InvestTxnType.DIVIDEND.equals(txnType) ||
           InvestTxnType.DIVIDEND_REINVEST.equals(txnType) ||
           InvestTxnType.DIVIDENDXFR.equals(txnType) ||
           InvestTxnType.MISCINC.equals(txnType) ||
           InvestTxnType.MISCEXP.equals(txnType);           
  }  
  
  /**
   * SHORT counts as a sale alongside the two sell types.
   */
  public static boolean isSaleTransaction(InvestTxnType txnType) {
    return InvestTxnType.SELL.equals(txnType) ||
           InvestTxnType.SELL_XFER.equals(txnType) ||
           InvestTxnType.SHORT.equals(txnType);
  }    
}
