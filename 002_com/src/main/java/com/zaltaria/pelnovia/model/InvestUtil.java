package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class InvestUtil {

  private static final boolean DEBUG_COST = false;
  
  private InvestUtil() {
  }
  
  private static long getAverageCostBasis(Account sec, SplitTxn sellTxn) {
    long shares;
    // A null or positive-valued split means there is no sale to measure, so the whole current
    // balance is valued instead.
    if(sellTxn == null || sellTxn.getValue() > 0) {
      shares = sec.getBalance();
    } else {
      /**
       * if we have a sell txn we want to use the shares associated with the sell, not
       * the total shares of the security.  This will happen when we generate an imaginary sale
       * to get the unrealized capital gain
       */
      shares = -sellTxn.getValue();
    }
    return CurrencyUtil.convertValue(shares, sec.getCurrencyType(),
                                     sec.getParentAccount().getCurrencyType(),
                                     getAverageCost(sec, sellTxn));
  }

  private static double getAverageCost(Account sec, SplitTxn asOfTxn) {
    ///////////////////////////////////
    // dump all the buys, sells and transfers
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TxnSet txnSet = sec.getBook().getTransactionSet().getTransactionsForAccount(sec);
    AccountUtil.sortTransactions(txnSet, 0);
    SplitTxn split = null;
    long totalCost = 0;
    long sharePurchased = 0;
    long totalShares = 0;
    long shareValue = 0;
    long fee = 0;
    SplitTxn commission = null;
    for(int i = 0; i < txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      // Only transactions before asOfTxn in sorted order count, so the sale itself and everything
      // after it are left out of the average.
      if(txn == asOfTxn)
        break;
      if(!(txn instanceof SplitTxn))
        continue;
      split = (SplitTxn) txn;
      sharePurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
      shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
      if (sharePurchased > 0) { /* buy */
        totalCost += shareValue;
      } else if (sharePurchased < 0) { /* sells or transfers */
        // The per-share average is computed through a float cast, so large totals lose precision
        // before the sale's share of cost is removed.
        double avgCost = (totalShares == 0) ? 0 : (float) totalCost / totalShares;
        // sharePurchased is negative here, so this subtracts the average cost of the shares
        // leaving; e.g. 100 shares costing 1000 and a sale of 40 removes round(-40 * 10) = -400.
        totalCost += Math.round(sharePurchased * avgCost);
      } else { /* sharePurchased == 0 */
        totalCost += shareValue;
      }
      totalShares += sharePurchased;

      // add commission into the total costs
      fee = 0;
      // Commission is added to cost only for buys and zero-share entries; a sale's commission is
      // not folded into the running average here.
      if(sharePurchased >= 0) {
        commission = TxnUtil.getCommissionPart(split.getParentTxn());
        if(commission != null) {
          fee = investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
          totalCost += fee;
        }
      }
    }

    // include the commission of the transaction the cost is computed for
    if(asOfTxn != null) {
      commission = TxnUtil.getCommissionPart(asOfTxn.getParentTxn());
      if (commission != null) {
        fee = investCurr.adjustValueForSplitsInt(asOfTxn.getDateInt(), -commission.getParentAmount());
        totalCost += fee;
      }
    }
    return getCostPerShareValue(sec, totalShares, totalCost);
}

  public static CapitalGainResult getCostBasisCapGain(Account sec, List<CapitalGainBuy> buyTxns, SplitTxn sellTxn) {
    if (sec.getUsesAverageCost()) {
      return getAverageCostCapGain(sec, buyTxns, sellTxn);
    } else {
      return  getLotBasedCostCapGain(sec, sellTxn);
   }
  }

  private static long getCostBasis(Account sec, SplitTxn sellTxn) {
    if (sec.getUsesAverageCost()) {
      return getAverageCostBasis(sec, sellTxn);
    }
    return getLotBasedCostBasis(sec, sellTxn);
  }
  
  private static CapitalGainResult getAverageCostCapGain(Account sec, List<CapitalGainBuy> buyTxns, SplitTxn sellTxn) {
    // A sale split has a zero or negative share value; anything else returns an invalid result
    // with the key "sell_invalid".
    if(sellTxn != null && sellTxn.getValue() <= 0) {
      long shares = -sellTxn.getValue();
      int saleDate = sellTxn.getDateInt();
      // Shares bought before this date, one year before the sale, count as long term; a buy
      // exactly one year back is short term.
      int oneYearPriorToSaleDate = DateUtil.incrementDate(saleDate, -1, 0, 0); // assume sale at end of day
      long longTermShares = 0;
      long shortTermShares = 0;
      long longTermAvailShares = 0;
      long shortTermAvailShares = 0;
      long totalCost = 0;
      long totalShares = 0;
      long remainingBasis = 0;
      long sharesNeeded = shares;
      boolean shortSale = false;
      int dateOfClose = saleDate; // Date of being able to take shortSale profit or loss.
      
      for(int index = 0; index < buyTxns.size(); index++){
        CapitalGainBuy buy = buyTxns.get(index);
        // When to allot shares depends on whether reducing a long position or if it becomes a short sale.
        // Elected to allot shares here so don't have to loop through twice.
        if(!shortSale && buy.getDateInt() > saleDate){
          if(sharesNeeded <= 0)
            break;  // We're done!
          
          shortSale = true;
        }
        // allot takes at most sharesNeeded from this buy and returns how many it took, so
        // sharesNeeded never goes below zero through this step.
        long sharesUsed = buy.allot(sharesNeeded, saleDate);
        sharesNeeded -= sharesUsed;
        
        if(buy.getDateInt() < oneYearPriorToSaleDate){
          longTermShares += sharesUsed;
          longTermAvailShares += sec.getCurrencyType().adjustValueForSplitsInt(buy.getDateInt(), buy.getSharesPurchased(), saleDate);
        } else {
          shortTermShares += sharesUsed;
          shortTermAvailShares += sec.getCurrencyType().adjustValueForSplitsInt(buy.getDateInt(), buy.getSharesPurchased(), saleDate);
        }

        // Every buy reached adds its full cost and shares to the average, not just the part
        // allotted, so the average covers the whole position up to that point.
        totalCost += buy.getTotalAmount();
        totalShares += buy.getSharesPurchased();
        
        // A short sale is closed by the first later buy that covers the remaining shares, and that
        // buy's date becomes the close date.
        if(shortSale && sharesNeeded <= 0) {
          dateOfClose = buy.getDateInt();
          break;  // In a short sale we stop computing after the required shares are secured.
        }
      }
      
      String messageKey = null;
      if(shortSale){
        messageKey = "sell_short";
      }
      
      // remainingBasis is never changed above, so this is just the average of the buys reached.
      double averageCost = getCostPerShareValue(sec, totalShares, totalCost+remainingBasis);
      
      CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
      long salesFee = 0;
      SplitTxn commission = TxnUtil.getCommissionPart(sellTxn.getParentTxn());
      if (commission != null) {
        salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commission.getParentAmount());
      }
      
      long basis = CurrencyUtil.convertValue(shares, sec.getCurrencyType(), investCurr, averageCost);
      // Add the sales fee to the total basis
      basis += salesFee;
      
      // Set the remaining basis for the current current average cost and sale date.  Needs to be done post processing 
      // because the average cost changes with each buy.  Don't need to make this call with getLotBasedCapGain method.
      setRemainingBasis(buyTxns, averageCost, dateOfClose);
      
      long longTermBasis = CurrencyUtil.convertValue(longTermShares, sec.getCurrencyType(), investCurr, averageCost);
      long shortTermBasis = CurrencyUtil.convertValue(shortTermShares, sec.getCurrencyType(), investCurr, averageCost);
      // The sales fee goes to the short term basis if any short term shares were sold, otherwise to the long term basis
      if(shortTermShares != 0){
        shortTermBasis += salesFee;
      } else {
        longTermBasis += salesFee;
      }
      
      return new CapitalGainResult(basis, shortTermBasis, longTermBasis, shortTermShares, longTermShares, shortTermAvailShares, longTermAvailShares, messageKey);
    } else {
      System.err.println("Encountered non-sale txn computing average cost: " + sellTxn);
      return new CapitalGainResult("sell_invalid");
    }
  }
  
  private static void setRemainingBasis(List<CapitalGainBuy> buyTxns, double averageCost, int saleDate){
    for(CapitalGainBuy buy : buyTxns){
      // The list is sorted by buy date, so the first buy after the close date ends the walk.
      if(buy.getDateInt() > saleDate)
        break;  // No need to get any further.
      
      buy.setRemainingBasis(averageCost, saleDate);
    }
  }
 
  
  public static long getPerShareSalesNet(AbstractTxn atxn) {
    String type = atxn.getParentTxn().getTransferType();
    // sell/sell_xfer - use the value of the parent transaction
    if("xfrtp_buysell".equals(type) || "xfrtp_buysellxfr".equals(type)) {
      SplitTxn split = TxnUtil.getSecurityPart(atxn.getParentTxn());
      // A positive parent amount on the security part marks a sale; buys and other types give 0.
      if(split != null && split.getParentAmount() > 0) {
        return atxn.getParentTxn().getValue();
      }
    }
    return 0; // No value if it's not a sale
  }

  public static long getCostBasis(Account sec) {
    return getCostBasis(sec, null);
  }

  /**
   * Creates the list of transactions we use for matching purposes.  Largely this equates to the 
   * purchases that increase the number of tracked shares.
   * The list returned is in the order of purchase date regardless of post date.
   */
  public static List<CapitalGainBuy> buildBuyTransactionList(Account sec){
    List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
    
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    /* Potential optimization area - store capital gains with an account and only
     * update the capital gains that exist on and after the changed transaction.
     */
    TxnSet txnSet = sec.getBook().getTransactionSet().getTransactionsForAccount(sec);

    // Sort the transactions by the day the transaction took place, not by posting date.
    AccountUtil.sortTransactions(txnSet, 7);
    
    for(int index = 0; index < txnSet.getSize(); index++) {
      AbstractTxn txn = txnSet.getTxn(index);
      if(!(txn instanceof SplitTxn))
        continue;

      CapitalGainBuy buy = getBuyTracker(sec, secCurr, investCurr, (SplitTxn)txn);
      if(buy != null)
        buyTxns.add(buy);
    }

    // A second sort puts the trackers in CapitalGainBuy order, which the capital-gain loops rely
    // on when they stop at the first later buy.
    Collections.sort(buyTxns);   // sort by date of transaction (i.e. when the shares were actually purchased)
    
    return buyTxns;
  }
  
  public static CapitalGainBuy getBuyTracker(Account sec, CurrencyType secCurr, CurrencyType investCurr, SplitTxn split){
    long totalCost = 0;
    long sharePurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
    long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
    // Sales get no tracker because their cost can only be assigned once all sales are known.
    if(sharePurchased < 0)
      return null;  // Ignore any sales, there can be multiple sales so can't recognize basis until all are known.  Remaining basis will ultimately be handled elsewhere.
    
    long fee = 0;
    totalCost += shareValue;
    SplitTxn commission = TxnUtil.getCommissionPart(split.getParentTxn());
    if (commission != null) {
      fee = investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
      totalCost += fee;
    }

    return new CapitalGainBuy(sec, split.getDateInt(), totalCost, sharePurchased);
  }

  public static int recomputeStartDate(List<ROICashFlowEntry> timeSeries, int currentBeginDate) {
    if(timeSeries == null || timeSeries.size() < 2)
      return currentBeginDate;
    // compute our actual begin date, as one day before the earliest transaction
    int beginDateSeries = timeSeries.get(0).getDateInt();
    // The new start is one day before the earliest entry, but never earlier than the current begin
    // date; e.g. earliest entry on the 10th with begin on the 5th moves the start to the 9th.
    int newStartDate = Math.max(currentBeginDate, DateUtil.incrementDate(beginDateSeries, 0, 0, -1));
    // Entries are only rewritten when the start date actually moves.
    if(newStartDate == currentBeginDate)
      return currentBeginDate;
    // update the time series as we head back to a new start date
    for(ROICashFlowEntry entry : timeSeries) {
      entry.setStartDate(newStartDate);
    }
    return newStartDate;
  }
  /**
   * This will return Double.NaN when the ROI cannot be computed, i.e. when the time series
   * has fewer than two entries or includes positive only or negative only cash flow entries.
   * <p>
   * This algorithm uses the secant approximation to find the solution for IRR.
   */
  public static double computeROI(List<ROICashFlowEntry> timeSeries, double seedPercent) {
    // make sure we've got enough data to try to compute the ROI
    if(timeSeries == null || timeSeries.size() < 2)
      return Double.NaN;
    
    // there are a couple of conditions that we need to check, and actually don't
    // have to solve for the ROI in any of these cases
    boolean allZeroes = true;
    boolean allPositive = true;
    boolean allNegative = true;
    double maxPrecision = 1e-05;
    for(ROICashFlowEntry entry : timeSeries) {
      double value = entry.getValue();
      // Values within 1e-05 of zero count as zero, so tiny rounding leftovers do not turn a series
      // into a mixed one.
      if(value < -maxPrecision) {
        allPositive = false;
        allZeroes = false;
      } else if(value > maxPrecision) {
        allNegative = false;
        allZeroes = false;
      }
      // Once both signs have been seen nothing more can change the outcome, so the scan stops
      // early.
      if(!allZeroes && !allPositive && !allNegative)
        break;
    }
    // take basic steps in case it's not actually possible to compute the ROI:
    if(allZeroes)
      return 0.0;
    // With cash flowing only one way no rate makes the NPV zero, so no ROI exists.
    if(allPositive || allNegative)
      // ROI could be computed to any number here so it has to be NaN
      return Double.NaN;
    
    // in all other cases, we should go try to solve for the rate correctly
    
    // when using the secant approximation we need to plug in two initial guesses
    // use seedPercent for the first guess, half seedPercent for the second guess.
    double rateMinusOne = seedPercent;
    double npvMinusOne = computeNPV(timeSeries, rateMinusOne);
    // compute the first step from the seed percent
    double rateCurrent = seedPercent / 2; // half the seed percent for our first guess!
    double npvCurrent = computeNPV(timeSeries, rateCurrent);
    // we'll escape the loop below if
    // 1) The value is very close to zero
    // 2) we have exhausted the maximum number of allow loops
    int iteration = 100;
    // The loop stops when NPV is within 1e-05 of zero or after 100 steps; if it never converges,
    // the last estimate is returned anyway.
    while(iteration > 0 && Math.abs(npvCurrent) > maxPrecision) {
      // now perform the secant approximation to get the ROI
      double rateNew = rateCurrent - (npvCurrent * ((rateCurrent - rateMinusOne) / (npvCurrent - npvMinusOne)));
      // prepare for the next round...
      npvMinusOne = npvCurrent;
      rateMinusOne = rateCurrent;
      rateCurrent = rateNew;
      npvCurrent = computeNPV(timeSeries, rateCurrent);
      iteration--;
    }
    return rateCurrent;
  }
  
  private static double computeNPV(List<ROICashFlowEntry> computeSeries, double rate) {
    double result = 0;
    for(ROICashFlowEntry entry : computeSeries) {
      // Each flow is discounted by (1 + rate) raised to its length in years, so a rate of -1 or
      // lower makes the power zero or undefined.
      result += entry.getValue() / Math.pow((1+rate), entry.annumsInPeriod());
    }
    return result;
  }

  /* ============================================================================
   * LOT BASED METHODS: tightly correlated to the taxes package for computing
   * capital gains balances.
   * ============================================================================ */  
  private static long getLotBasedCostBasis(Account sec, SplitTxn sellTxn) {
    long shares;
    if(sellTxn == null || sellTxn.getValue() > 0) {
      shares = sec.getBalance();
    } else {
      /**
       * if we have a sell txn we want to use the shares associated with the sell, not
       * the total shares of the security.  This will happen when we generate an imaginary sale
       * to get the unrealized capital gain
       */
      shares = -sellTxn.getValue();
    }
    return CurrencyUtil.convertValue(shares, sec.getCurrencyType(),
                                     sec.getParentAccount().getCurrencyType(),
                                     getLotBasedCost(sec, sellTxn));
  }

  private static CapitalGainResult getLotBasedCostCapGain(Account sec, SplitTxn sellTxn) {
    long shares;
    if(sellTxn == null || sellTxn.getValue() > 0) {
      shares = sec.getBalance();
    } else {
      /**
       * if we have a sell txn we want to use the shares associated with the sell, not
       * the total shares of the security.  This will happen when we generate an imaginary sale
       * to get the unrealized capital gain
       */
      shares = -sellTxn.getValue();
    }
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    TransactionSet tSet = sec.getBook().getTransactionSet();
    int saleDate;
    if(sellTxn == null) {
      saleDate = DateUtil.getStrippedDateInt();
    } else {
      saleDate = sellTxn.getDateInt();
    }
    long totalLongTermCost = 0L;
    long totalLongTermShares = 0L;
    long totalShortTermCost = 0L;
    long totalShortTermShares = 0L;
    
    int oneYearPriorToSaleDate = DateUtil.incrementDate(saleDate, -1, 0, 0); // assume sale at end of day
    // buyTable maps buy transaction IDs to the number of shares this sale drew from each buy.
    Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    if (buyTable != null) {
      Enumeration<String> e = buyTable.keys();
      while (e.hasMoreElements()) {
        String txnID = e.nextElement();
        AbstractTxn buy = TxnUtil.getTxnByID(tSet, txnID);
        if(buy == null || !(buy instanceof SplitTxn)) {
          continue;
        }
        // this is the buy split into the sec account
        SplitTxn buySplit = TxnUtil.getSecurityPart(buy.getParentTxn());
        // The buy's cost is the negated parent amount plus its commission, since both are negative
        // for a purchase.
        long buyTotal = -buySplit.getParentAmount();
        SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
        if (buyFeeSplit != null) {
          buyTotal -= buyFeeSplit.getParentAmount();
        }
        // we need to convert the number of shares to the same security units as we find in the basis table
        long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), saleDate);
        long boughtShares = buyTable.get(txnID);
        // Each lot's cost is spread over its split-adjusted share count; e.g. 1000 over 100 shares
        // with 40 taken gives an allocated cost of 400.
        double perShareBought = (double)buyTotal / (double)availableShares;
        long allocCost = Math.round(perShareBought * boughtShares);
        
        if(buy.getDateInt() < oneYearPriorToSaleDate){
          totalLongTermCost += allocCost;
          totalLongTermShares += boughtShares;
        } else {
          totalShortTermCost += allocCost;
          totalShortTermShares += boughtShares;
        }
      }
    }


    long salesFee = 0;
    // A null sale has no commission, so no sales fee is added.
    SplitTxn commission = (sellTxn == null) ? null : TxnUtil.getCommissionPart(sellTxn.getParentTxn());
    if (commission != null) {
      salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commission.getParentAmount());
    }
    
    // NOTE: it is incorrect, in theory, to compute the basis as the number of shares multipled by the average
    // cost above.  We should subtract our cost-basis-lot-based buy basis.  However, to guarantee that
    // all our figures match we will take this average approach.
    long basis = CurrencyUtil.convertValue(shares, sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(),
                                           getCostPerShareValue(sec, totalLongTermShares+totalShortTermShares, totalLongTermCost+totalShortTermCost));
    // Add the sales fee to the total basis
    basis += salesFee;

    
    long longTermBasis = CurrencyUtil.convertValue(totalLongTermShares, sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(),
                                           getCostPerShareValue(sec, totalLongTermShares, totalLongTermCost));
    long shortTermBasis = CurrencyUtil.convertValue(totalShortTermShares, sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(),
                                                    getCostPerShareValue(sec, totalShortTermShares, totalShortTermCost));
   
    // The sales fee goes to the short term basis if any short term shares were sold, otherwise to the long term basis
    if(totalShortTermShares != 0){
      shortTermBasis += salesFee;
    } else {
      longTermBasis += salesFee;
    }
    return new CapitalGainResult(basis, shortTermBasis, longTermBasis, totalShortTermShares, totalLongTermShares, -1, -1, null);
  }
  
  public static double getCostPerShareValue(Account sec, long shares, long cost) {
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    double totalSharesD = secCurr.getDoubleValue(shares);
    double totalCostD = investCurr.getDoubleValue(cost);
    // A zero share count yields 0.0 instead of dividing by zero.
    if(totalSharesD == 0) {
      return 0.0;
    }
    return totalCostD/totalSharesD;
  }

  private static double getLotBasedCost(Account sec, SplitTxn sellTxn) {

    // Lot costs are used only when every sale is fully matched to buys; otherwise the cost is 0.0.
    if(!isCostBasisValid(sec)) {
      return 0.0;
    }
    // this call will be used to get the cost basis for an imaginary sale txn
    if(sellTxn != null) {
      return getCostOfLotBasedSale(sec, sellTxn);
    }
    
    long totalCost = 0;
    long totalShares = 0;
    long sharePurchased = 0;
    long shareValue = 0;
    long fee = 0;
    long buyTotal = 0;
    double perShareBought = 0;
    SplitTxn commission = null;
    SplitTxn buySplit = null;
    SplitTxn buyFeeSplit = null;
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TransactionSet tSet = sec.getBook().getTransactionSet();
    long buyShares=0, availableShares;

    /* Potential optimization area - store cost basis with an account and only
     * update the cost basis that exist on and after the changed transaction.
     */

    // this call is used to get the costbasis from a real account, not a pretend one
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);
    AccountUtil.sortTransactions(txnSet, 0);
    
    for(int i = 0; i < txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      if(!(txn instanceof SplitTxn))
        continue;

      SplitTxn split = (SplitTxn) txn;
      sharePurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
      if(sharePurchased >= 0) { /* Purchased */
        shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
        totalShares += sharePurchased;
        totalCost += shareValue;
        commission = TxnUtil.getCommissionPart(split.getParentTxn());
        if (commission != null) {
          totalCost += investCurr.adjustValueForSplitsInt(split.getDateInt(),
                                                          -commission.getParentAmount());
        }
      } else { /* Sale */
        // A sale with no cost-basis tag cannot be matched to lots, so it is skipped and leaves
        // cost and shares unchanged.
        Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(split);
        if (buyTable == null) {
          // the transaction is incomplete and has no cost basis tag
          continue;
        }
        Enumeration e = buyTable.keys();
        while (e.hasMoreElements()) {
          String txnID = (String) e.nextElement();
          AbstractTxn buy = TxnUtil.getTxnByID(tSet, txnID);
          if(buy == null || !(buy instanceof SplitTxn)) {
            continue;
          }
          buySplit = (SplitTxn) buy;
          buyTotal = -investCurr.adjustValueForSplitsInt(buySplit.getDateInt(),
                                                         buySplit.getParentAmount(),
                                                         split.getDateInt());
          availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(),
                                                            buySplit.getValue(),
                                                            split.getDateInt());
          // we need to convert the number of shares to the same security units
          // as we find in the basis table
          buyShares = buyTable.get(txnID);
          // This is the fraction of the buy's shares used by the sale, and that fraction is then
          // applied to the buy's cost and commission.
          perShareBought = (double)buyShares / (double)availableShares;
          long allocCost = Math.round(perShareBought
                                      * investCurr.adjustValueForSplitsInt(split.getDateInt(), buyTotal));
          totalCost -= allocCost;
          // The shares removed are split-adjusted to the sale date so they are in the same units
          // as the running total.
          totalShares -= secCurr.adjustValueForSplitsInt(split.getDateInt(), buyShares);
          // remove any buy commissions part attributable ot the shares
          buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
          fee = 0;
          if (buyFeeSplit != null) {
            fee = Math.round(perShareBought
                * investCurr.adjustValueForSplitsInt(buyFeeSplit.getDateInt(), -buyFeeSplit.getParentAmount()));
          }
          totalCost -= fee;
        }
      }
    }
    return getCostPerShareValue(sec, totalShares, totalCost);
  }

  // This method needs to be updated if the capital gains Sell transactions begin walking through the Txn list.
  private static double getCostOfLotBasedSale(Account sec, SplitTxn sellTxn) {
    
    double perShareBought = 0;
    SplitTxn buySplit = null;
    SplitTxn buyFeeSplit = null;
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    TransactionSet tSet = sec.getBook().getTransactionSet();

    // Both totals start at zero and only go down, so cost and shares come out negative; their
    // ratio is still the positive per-share cost.
    long totalCost = 0;
    long totalShares = 0;
    Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    if (buyTable != null) {
      Enumeration<String> e = buyTable.keys();
      while (e.hasMoreElements()) {
        String txnID = e.nextElement();
        AbstractTxn buy = TxnUtil.getTxnByID(tSet, txnID);
        if(buy == null || !(buy instanceof SplitTxn)) {
          continue;
        }
        // this is the buy split into the sec account
        buySplit = (SplitTxn)buy;
        long buyTotal = -investCurr.adjustValueForSplitsInt(buySplit.getDateInt(),
                                                            buySplit.getParentAmount(),
                                                            sellTxn.getDateInt());
        long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(),
                                                               buySplit.getValue(),
                                                               sellTxn.getDateInt());
        long boughtShares = buyTable.get(txnID);
        // The tagged share count is adjusted to the sale date before its fraction of the lot is
        // taken.
        boughtShares = secCurr.adjustValueForSplitsInt(sellTxn.getDateInt(),
                                                       boughtShares);
        perShareBought = (double)boughtShares / (double)availableShares;
        long allocCost = Math.round(perShareBought
                                    * investCurr.adjustValueForSplitsInt(sellTxn.getDateInt(), buyTotal));
        totalCost -= allocCost;
        totalShares -= boughtShares;
        // remove any buy commissions part attributable ot the shares
        buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
        long fee = 0;
        if (buyFeeSplit != null) {
          fee = Math.round(perShareBought
              * investCurr.adjustValueForSplitsInt(buyFeeSplit.getDateInt(), -buyFeeSplit.getParentAmount()));
        }
        totalCost -= fee;
      }
    }

    return getCostPerShareValue(sec, totalShares, totalCost);

  }
  
  /**
   * a transaction where only lot based sales are made is "complete" if for every sale
   * it satisifies the entire sale with one or more unrealized lots
   */
  public static boolean isCostBasisValid(Account sec) {
    if (sec.getUsesAverageCost()) {
      // if this set up to an average cost basis, we always return true
      return true;
    }
    // we either sell short, or use lot-based purchases (standard)
    // for valid, we need to ensure each sell has be offset with enough purchases
    // to get rid of the entire short transaction
    CurrencyType curr = sec.getCurrencyType();
    TxnSet buySet = new TxnSet();
    TxnSet sellSet = new TxnSet();
    Hashtable<String, Long> buyTable = null;
    Hashtable<String, Long> buyList = new Hashtable<String, Long>();

    TransactionSet tSet = sec.getBook().getTransactionSet();
    // this call is used to get the costbasis from a real account, not a pretend one
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);

    // at this point we have everything - we need to put all the buy and dividend Purchase transactions in one list
    // and all the sales in another:
    AbstractTxn absTxn = null;
    String type = null;
    SplitTxn split = null;
    for (int i=0; i<txnSet.getSize(); i++) {
      absTxn = txnSet.getTxn(i);
      type = absTxn.getParentTxn().getTransferType();
      // Only buy/sell and dividend transfers count; dividends count only when they add shares, as
      // with reinvestment.
      if(type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr")) {
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if (split.getParentAmount() < 0) { // buy
          buySet.addTxn((AbstractTxn)split);
        } else if (split.getParentAmount() > 0) { // sell
          sellSet.addTxn((AbstractTxn)split);
        }
      } // end of buysell
      else if (type.equals("xfrtp_dividend")) {
        // we will only be interested in the splits amounting to a negative value, as those are the ones for
        // which costbasis matters.
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if (split.getParentAmount() < 0) {
          buySet.addTxn((AbstractTxn)split);
        }
      } // end of dividend reinvest
    }

    // now we have all the buy and sell transactions
    // for each sell transaction we need to find out if the buy transactions
    // will account for the number of shares sold

    SplitTxn stxn = null;
    long shares = 0;
    for (int j=0; j<sellSet.getSize(); j++) {
      stxn = (SplitTxn)sellSet.getTxn(j);
      shares = Math.abs(stxn.getValue());
      // A sale whose shares differ from its tagged lot total is only partly matched, so the basis
      // is invalid.
      if (shares != TxnUtil.getNumShares(stxn)) {
        // We have a sell transaction that was only partially realized
        // so we invalidate any unrealized gains computations
        return false;
      }
      buyTable = TxnUtil.parseCostBasisTag(stxn);
      if (buyTable == null) {
        // No tag was found on this actual transaction, we cannot compute unrealized gains
        return false;
      }
      // now we have the buyTable, which identifies which shares were used to execute this sale
      String txnID = null;
      long oldValue = 0;
      long plusValue = 0;
      long adjustedShares = 0;
      long newValue = 0;
      Enumeration e = buyTable.keys();
      while (e.hasMoreElements()) {
        txnID = (String) e.nextElement();
        // A buy used by several sales has all its drawn shares summed, each amount adjusted for
        // splits from its sale date.
        if (buyList.containsKey(txnID)) {
          oldValue = buyList.get(txnID);
          plusValue = buyTable.get(txnID);
          adjustedShares = curr.adjustValueForSplitsInt(stxn.getDateInt(), plusValue);
          newValue = oldValue + adjustedShares;
          buyList.put(txnID, newValue);
        } else {
          buyList.put(txnID, curr.adjustValueForSplitsInt(stxn.getDateInt(), buyTable.get(txnID)));
        }
      } // end of while
    } // end of for loop evaluating the sale transactions

    // At this point we have a buy list containing a list of transactionIDs and the
    // number of adjusted shares that those transactions contributed to the execution
    // of sales in the sales list.
    // So for each of the transactions in the buy list, we need to find that transaction in the
    // buySet, and see if it has enough shares to satisfy the sale
    // Furthermore, all the buy transactions get checked, so we know that all the transactions in the buyList were
    // used in the sales transactions, so when we make sure that the shares from this transaction are
    // equal to or less than the shares in the buy transaction of the same ID.
    long numShares = 0;
    for (final String txnID : buyList.keySet()) {
      // Each buy named by a tag must exist among the collected buys, and it must hold at least as
      // many split-adjusted shares as were drawn from it.
      AbstractTxn txn = TxnUtil.getTxnByID(buySet, txnID);
      if (txn == null) {
        // there was no matching transaction for this txnID
        return false;
      }
      numShares = buyList.get(txnID);
      if (curr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue()) < numShares) {
        // there is not enough shares in the corresponding buy txn to correspond with the
        // shares we are trying to associate with it.
        return false;
      }
    }
    
    //All sales have had sufficient allocated quantities and are related to valid buys.
    return true;

  }

  public static String getSecurityBalanceInfo(Account secAccount, long shares, int asofDate, CurrencyType baseCurrency, char decimal) {
    StringBuilder builder = new StringBuilder("[ ");
    builder.append(secAccount.getCurrencyType().formatFancy(shares, decimal));
    builder.append(" @ ");
    double stockPrice = CurrencyUtil.getUserRate(secAccount.getCurrencyType(), baseCurrency, asofDate);
    builder.append(baseCurrency.formatFancy(baseCurrency.getLongValue(stockPrice), decimal));
    builder.append(" ]");
    return builder.toString();
  }
  
  /**
   * Here is the format of the unrealized sales transaction which has no associated dollar
   * amount.  We use the following format:
   * 
   * Parent Txn
   * ----------------------------------
   * Date: as of date of report
   * Type: SELL
   * Account: account
   * security: account
   * Amount: $USD = Security * CurrentPrice
   * 
   * Split Txn 1 (Security):
   * ----------------------------------
   * Amount: <Number of lots implied by this txn>
   * Category: null
   * 
   * @param secAcct
   * @param shares
   * @param asofDate
   */
  public static SplitTxn generateUnrealizedSaleTxn(Account secAcct, long shares, int asofDate) {
    return generateUnrealizedSaleTxn(secAcct, shares, null, asofDate);
  }
  
  public static SplitTxn generateUnrealizedSaleTxn(Account secAcct,
                                                   Hashtable<String, AvailableSharesTracker> lotsRemaining,
                                                   int asofDate) {
    long shares = 0;
    // first we compute the total number of shares associated with this sale
    for(Enumeration<AvailableSharesTracker> e = lotsRemaining.elements(); e.hasMoreElements(); ) {
      shares += e.nextElement().getAvailableShares();
    }
    return generateUnrealizedSaleTxn(secAcct, shares, lotsRemaining, asofDate);
  }

  private static SplitTxn generateUnrealizedSaleTxn(Account secAcct,
                                                   long shares,
                                                   Hashtable<String, AvailableSharesTracker> lotsRemaining,
                                                   int asofDate) {
    Account account = secAcct.getParentAccount();
    ParentTxn ptxn = ParentTxn.makeParentTxn(secAcct.getBook(), 
                                             asofDate,
                                             asofDate,
                                             System.currentTimeMillis(), "", account, UNREALIZED_MARKER, "", -1L, 
                                             (byte) 40);

    InvestTxnType txnType = InvestTxnType.SELL;
    // The sale amount is the shares valued at the security's rate on the as-of date, with no fee.
    long amount = CurrencyTable.convertValue(shares, secAcct.getCurrencyType(), account.getCurrencyType(), asofDate);
    double price = CurrencyUtil.getRawRate(secAcct.getCurrencyType(), account.getCurrencyType(), asofDate);
  
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(txnType,ptxn);
    fields.date = asofDate;     
    fields.taxDate = asofDate;
    fields.security = secAcct;
    fields.status = AbstractTxn.ClearedStatus.UNRECONCILED;
    // The marker string as payee tags this as a generated sale, not one the user entered.
    fields.payee = UNREALIZED_MARKER;
    fields.shares = shares;
    fields.price = price;
    fields.fee = 0;
    fields.amount = amount;
    fields.feeAcct = null;
    fields.category = null;      // this is never used because there are no fees
    fields.xfrAcct = null;    // no transfer, we'll do it 'by hand'
    fields.storeFields(ptxn);
    // now we need to set the parameter object
    SplitTxn result = TxnUtil.getSecurityPart(ptxn);
    // The lot tag is written as "txnID:shares;" for each remaining lot, the same form the
    // cost-basis tag parser reads.
    if (lotsRemaining != null) {
      StringBuilder sb = new StringBuilder();
      for(final String txnID : lotsRemaining.keySet()) {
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
   * 
   * Figure out which lots are still available for a particular account as of a particular date
   * We convert this to a hashtable in which the keys are transaction IDs and the entries
   * are the number of shares left available for those transaction IDs
   * 
   * @param book
   * @param secAcct
   * @param unrealizedAsOfDate
   * @return Hashtable (txnID, AvailableShares)
   */
  public static Hashtable<String, AvailableSharesTracker> getRemainingLots(AccountBook book, Account secAcct, int unrealizedAsOfDate) {
    // Average-cost accounts have no lots, so null is returned for them, while an account with no
    // transactions gets an empty table.
    if(secAcct.getUsesAverageCost()) {
      // return null for average cost accounts
      return null;
    }
    Hashtable<String, AvailableSharesTracker> result = new Hashtable<String, AvailableSharesTracker>();
    TxnSet acctTxns = book.getTransactionSet().getTransactionsForAccount(secAcct);
    if(acctTxns.getSize() == 0) {
      return result;
    }
    AccountUtil.sortTransactions(acctTxns, 7); // sort by date of transaction (so data of the purchase, not post date)
    CurrencyType secCurr = secAcct.getCurrencyType();
    for(int index = 0; index < acctTxns.getSize(); index++) {
      AbstractTxn txn = acctTxns.getTxnAt(index);
      // The list is in date order, so the first transaction after the as-of date ends the scan.
      if(txn.getDateInt() > unrealizedAsOfDate)
        break;
      if(txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn) txn;
        processLotBasedTxn(acctTxns, split, secCurr, unrealizedAsOfDate, result);
      }
    }
    // After the scan each lot is brought forward to the as-of date so share counts reflect any
    // splits up to then.
    for(AvailableSharesTracker lot : result.values()) {
      lot.updateDate(secCurr, unrealizedAsOfDate);
    }
    return result;
  }
  
  public static void processLotBasedTxn(TxnSet acctTxns, SplitTxn split, CurrencyType secCurr, int unrealizedAsOfDate, 
                                        Hashtable<String, AvailableSharesTracker> result) {
    long sharesPurchased = split.getValue();
    if(sharesPurchased >= 0) {
      // this is a purchase, which we create an entry in the result
      String key = split.getUUID();
      AvailableSharesTracker shares = result.get(key);
      // A purchase seen after a sale already drew from its lot reduces the drawn amount through a
      // negative allot, so the lot ends up holding what is left.
      if(shares == null) {
        shares = new AvailableSharesTracker(split.getDateInt(), sharesPurchased);
      } else {
        shares.allot(-sharesPurchased);
      }
      result.put(key, shares);
    } else {
      // if it's not a purchase we expect a cost basis tag
      Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(split);
      if(buyTable == null) {
        return;
      }
      for(String txnID : buyTable.keySet()) {
        long boughtShares = buyTable.get(txnID);
        // the txnID of the entry points to the buy transaction that created the lot
        AvailableSharesTracker shares = result.get(txnID);
        // A sale naming a buy that has not been seen yet starts that lot with the shares drawn as a
        // negative, and the buy is applied to it later.
        if(shares == null) {
          shares = new AvailableSharesTracker(split.getDateInt(), -boughtShares);
        } else {
          // The lot is moved to the sale date before allotting, so the shares drawn are in the
          // same split-adjusted units.
          shares.updateDate(secCurr, split.getDateInt());
          shares.allot(boughtShares);
        }
        result.put(txnID, shares);
      }
    }
  }

  public static boolean isUserCashFlow(InvestTxnType txnType) {
    // Reinvested dividends and bank entries move no money in or out of the user's pocket, so they
    // are not user cash flows.
    return !InvestTxnType.DIVIDEND_REINVEST.equals(txnType) && 
           !InvestTxnType.BANK.equals(txnType);
  }
  
  public static boolean isInvestmentIncome(InvestTxnType txnType) {
    return  InvestTxnType.DIVIDEND.equals(txnType) || 
            InvestTxnType.DIVIDEND_REINVEST.equals(txnType) || 
            InvestTxnType.DIVIDENDXFR.equals(txnType) || 
            InvestTxnType.MISCINC.equals(txnType)||
            InvestTxnType.MISCEXP.equals(txnType);
  }
  
  public static boolean isSaleTransaction(InvestTxnType txnType){
    return  InvestTxnType.SELL.equals(txnType) ||
            InvestTxnType.SELL_XFER.equals(txnType) ||
            InvestTxnType.SHORT.equals(txnType);
  }

  public static final String UNREALIZED_MARKER = "|^Unreal^|";
}
