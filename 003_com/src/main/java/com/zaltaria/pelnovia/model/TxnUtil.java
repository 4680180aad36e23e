package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A class with static utility methods for operating over the top of the basic Txn classes.
 */
public class TxnUtil {

  static public boolean DEBUG = false;
  
  static public TxnSearch getSearch(final Account account, DateRange range) {
    // The bounds are read once, so later changes to the range do not affect the search.
    final int startDate = range.getStartDateInt();
    final int endDate = range.getEndDateInt();
    return new TxnSearch() {
      public boolean matchesAll() {
        return false;
      }

      // Accounts are compared by identity, so only txns whose account is this very object match.
      public boolean matches(Txn txn) {
      	if (account != txn.getAccount())
          return false;
        int txnDate = txn.getDateInt();
        // Both ends of the range are inclusive, on the yyyymmdd-style ints returned by the range.
        if (txnDate < startDate) return false;
        if (txnDate > endDate) return false;
        return true;
      }};
  }
  
  static public TxnSearch getSearch(DateRange range) {
    final int startDate = range.getStartDateInt();
    final int endDate = range.getEndDateInt();
    return new TxnSearch() {
      public boolean matchesAll() {
        return false;
      }

      public boolean matches(Txn txn) { 
        int txnDate = txn.getDateInt();
        if (txnDate < startDate) return false;
        if (txnDate > endDate) return false;
        return true;
      }};
  }
  
  /**
   * Compare two transactions by date.
   * If two TXNs have the same date, then we compare by date entered
   */
  static public Comparator<AbstractTxn> DATE_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compDateDateEntered(o1, o2);
    }
    
    @Override
    public String toString() {
      return "date_comparator";
    }
  };
  
  /**
   * Compare two transactions by date entered.
   */
  static public Comparator<AbstractTxn> DATE_ENTERED_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compDateEntered(o1, o2);
    }
    
    @Override
    public String toString() {
      return "date_entered_comparator";
    }
  };
  
  /**
   * Compare two transactions by description and then by date entered.
   */
  static public Comparator<AbstractTxn> DESCRIPTION_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compDescriptionDateEntered(o1, o2);
    }
    
    @Override
    public String toString() {
      return "desc_comparator";
    }
  };
  
  /**
   * Compare two transactions by account and then by date entered.
   */
  static public Comparator<Txn> ACCOUNT_THEN_DATE_COMPARATOR = new Comparator<Txn>() {

    public int compare(Txn o1, Txn o2) {
      return AccountUtil.compAccountDateEntered(o1, o2);
    }
    
    @Override
    public String toString() {
      return "acct/date_comparator";
    }
  };

  /** Compare two transactions by the account on their other side, then by date and date entered. */
  static public Comparator<Txn> OTHER_ACCOUNT_THEN_DATE_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn o1, Txn o2) {
      int acctCmp = AccountUtil.compareAccountsByHierarchy(o1.getOtherSideAccount(), o2.getOtherSideAccount());
      return acctCmp != 0 ? acctCmp : AccountUtil.compDateDateEntered(o1, o2);
    }

    @Override
    public String toString() {
      return "otheracct/date_comparator";
    }
  };

  /** Compare two transactions by description, then by date, then by amount. */
  static public Comparator<Txn> DESCRIPTION_DATE_AMOUNT_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn o1, Txn o2) {
      int cmp = AccountUtil.compDescription(o1, o2);
      if (cmp == 0) cmp = AccountUtil.compDate(o1, o2);
      return cmp != 0 ? cmp : Long.compare(o1.getValue(), o2.getValue());
    }

    @Override
    public String toString() {
      return "desc/date/amount_comparator";
    }
  };

  /**
   * Compare two transactions by category and then by date entered.
   */
  static public Comparator<AbstractTxn> CATEGORY_THEN_DATE_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compCategoryDateEntered(o1, o2);
    }
    
    @Override
    public String toString() {
      return "cat/date_comparator"; 
    }
  };

  
  static public Comparator<AbstractTxn> ACCOUNT_JUST_NAME_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compareAccountNames(o1.getAccount(), o2.getAccount());
    }

    @Override
    public String toString() {
      return "acctname_comparator";
    }
  };

  static public Comparator<AbstractTxn> CATEGORY_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compareAccountNames(AccountUtil.getCategoryFromTxn(o1), AccountUtil.getCategoryFromTxn(o2));
    }

    @Override
    public String toString() {
      return "category_comparator";
    }
  };

  /**
   * Compare transactions by date, and then by amount.
   */
  static public Comparator<AbstractTxn> DATE_THEN_AMOUNT_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      // The long result is cast to int; a difference beyond the int range would wrap around and
      // change the sign.
      return (int)AccountUtil.compDateThenAmount(o1, o2);
    }
    
    @Override
    public String toString() {
      return "date/amt_comparator"; 
    }
  };

  /**
   * Compare transactions by date, and then by amount.
   */
  static public Comparator<Txn> DATE_THEN_AMOUNT_TXN_COMPARATOR = new Comparator<Txn>() {

    public int compare(Txn o1, Txn o2) {
      return (int)AccountUtil.compDateThenAmountTxn(o1, o2);
    }
    
    @Override
    public String toString() {
      return "date/amt_txncomparator"; 
    }
  };

  /**
   * Compare transactions by date, and then by status.
   */
  static public Comparator<AbstractTxn> DATE_THEN_STATUS_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compDateThenStatus(o1, o2);
    }
    
    @Override
    public String toString() {
      return "date/status_comparator"; 
    }
  };

  /**
   * Compare transactions by just amount
   */
  static public Comparator<AbstractTxn> AMOUNT_COMPARATOR = new Comparator<AbstractTxn>() {

    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return (int)AccountUtil.compAmount(o1, o2);
    }
    
    @Override
    public String toString() {
      return "amt_comparator"; 
    }
  };

  /**
   * Compare two transactions by date, and then by check number.
   */
  static public Comparator<Txn> DATE_THEN_CHECKNUM_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn o1, Txn o2) {
      return AccountUtil.compDateCheckNum( o1, o2, false );
    }
    @Override
    public String toString() {
      return "date/chknum_comparator"; 
    }
  };
  
  /**
   * Compare two transactions by tax date, and then by check number.
   */
  static public Comparator<Txn> TAXDATE_THEN_CHECKNUM_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn o1, Txn o2) {
      return AccountUtil.compDateCheckNum( o1, o2, true );
    }
    @Override
    public String toString() {
      return "taxdate/checknum_comparator"; 
    }
  };
  
  /**
   * Compare by just check number.
   */
  static public Comparator<AbstractTxn> CHECKNUM_COMPARATOR = new Comparator<AbstractTxn>() {
    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compCheckNumId(o1, o2);
    }
    @Override
    public String toString() {
      return "checknum_comparator"; 
    }
  };
  
  /**
   * Compare by check number, taking the parent txn's check number into account.
   */
  static public Comparator<Txn> CHECKNUM_PARENT_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn o1, Txn o2) {
      return AccountUtil.compCheckNumParent(o1, o2);
    }
    @Override
    public String toString() {
      return "checknum/parent_comparator"; 
    }
  };
  
  /**
   * Compare by just check number, treated as numeric values.
   */
  static public Comparator<AbstractTxn> CHECKNUM_NUMERIC_COMPARATOR = new Comparator<AbstractTxn>() {
    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compCheckIntId(o1, o2);
    }
    @Override
    public String toString() {
      return "checknum_numeric_comparator"; 
    }
  };

  /**
   * Compare by status and then by check number.
   */
  static public Comparator<AbstractTxn> STATUS_CHECKNUM_COMPARATOR = new Comparator<AbstractTxn>() {
    public int compare(AbstractTxn o1, AbstractTxn o2) {
      return AccountUtil.compStatusChecknum(o1, o2);
    }
    @Override
    public String toString() {
      return "status/checknum_comparator"; 
    }
  };

  /**
   * Compare by status and then by date entered
   */
  static public Comparator<AbstractTxn> STATUS_THEN_DATE_ENTERED_COMPARATOR = new Comparator<AbstractTxn>() {
    public int compare(AbstractTxn o1, AbstractTxn o2) {
      // Despite the name, this just delegates to compStatus.
      return AccountUtil.compStatus(o1, o2);
    }
    @Override
    public String toString() {
      return "status/dateentered_comparator"; 
    }
  };

  /**
   * The default comparator to use for sorting transactions
   **/
  static public Comparator<AbstractTxn> DEFAULT_COMPARATOR = STATUS_THEN_DATE_ENTERED_COMPARATOR;

  /**
   * Return the comparator corresponding to the specified column.
   * If this column isn't valid, then return a reasonable default
   */
  static public Comparator<? super AbstractTxn> comparatorForField(int column) {
    // Column codes are used as keys, so existing numbers must keep their meaning; unknown values
    // fall back to DEFAULT_COMPARATOR.
    switch (column) {
    case 0:
      return DATE_COMPARATOR;
    case 2:
      return DESCRIPTION_COMPARATOR;

    case 9:
      return CHECKNUM_COMPARATOR;
    case 11:
      return CHECKNUM_NUMERIC_COMPARATOR;
    case 12:
      return STATUS_CHECKNUM_COMPARATOR;

    case 3:
      return AMOUNT_COMPARATOR;
    case 1:
      return DATE_ENTERED_COMPARATOR;
    case 6:
      return DATE_THEN_STATUS_COMPARATOR;
    case 7:
      return DATE_THEN_AMOUNT_COMPARATOR;
    case 8:
      return DATE_THEN_CHECKNUM_COMPARATOR;
    case 15:
      return TAXDATE_THEN_CHECKNUM_COMPARATOR;

    case 5:
      return ACCOUNT_THEN_DATE_COMPARATOR;
    case 13:
      return CATEGORY_THEN_DATE_COMPARATOR;

    case 17:
      return ACCOUNT_JUST_NAME_COMPARATOR;
    case 18:
      return CATEGORY_COMPARATOR;

    case 16:
      return CHECKNUM_PARENT_COMPARATOR;
      
    default:
      return DEFAULT_COMPARATOR;
    }
  }

  /**
   * Private constructor so we don't instantiate this class
   */
  private TxnUtil() {}


  // WARNING!!
  // the numbers here are used to encode txn types.  Don't change this
  // without some thought, and never change it on the fly.

  /**
   * Indicates a buy txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_BUY = 0;
  
  /**
   * Indicates a sell txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_SELL = 1;
  
  /**
   * Indicates a xfr-in
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_BUY_XFER = 2;
  
  /**
   * Indicates a xfr-out
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_SELL_XFER = 3;
  
  /**
   * Indicates a bank txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_BANK = 4;
  
  /**
   * Indicates a dividend txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_DIVIDEND = 5;
  
  /**
   * Indicates a short sale txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_SHORT = 6;
  
  /**
   * Indicates a cover txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_COVER = 7;
  
  /**
   * Indicates a Dividend Transfer Txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_DIVIDENDXFR = 8;
  
  /**
   * Indicates MiscIncome Txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_MISCINC = 9;
  
  /**
   * Indicates MiscExpense Txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_MISCEXP = 10;
  
  /**
   * Indicates Dividend Reinvest Txn
   * @deprecated - do not use me
   */
  @Deprecated
  public static final int TXN_TYPE_DIVIDEND_REINVEST = 11;
  
  /**
   * A list of all FIXED txn types.
   */
  public static final int[] ALL_TXN_TYPES = {
    TXN_TYPE_BUY,
    TXN_TYPE_BUY_XFER,
    TXN_TYPE_SELL,
    TXN_TYPE_SELL_XFER,
    TXN_TYPE_DIVIDEND,
    TXN_TYPE_DIVIDEND_REINVEST,
    TXN_TYPE_DIVIDENDXFR,
    TXN_TYPE_SHORT,
    TXN_TYPE_COVER,
    TXN_TYPE_MISCINC,
    TXN_TYPE_MISCEXP,
    TXN_TYPE_BANK
  };

  /**
   * Set the investment txn type.
   * @param ptxn the transaction
   * @param txnType the type
   */
  public static final void setInvstTxnType(ParentTxn ptxn, InvestTxnType txnType) {
    ptxn.setInvestTxnType(txnType);
  }
  
  
  /**
   * Return a list of the keywords as a comma delimited string
   */
  public static String getKeywordsAsString(List<String>keywords) {
  	StringBuilder builder = new StringBuilder();
  	for (String keyword : keywords) {
  		// The separator goes only between entries; an empty list gives an empty string.
  		if(builder.length() > 0) {
  			builder.append(", ");
  		}
  		builder.append(keyword);
  	}
  	return builder.toString();
  }
  



  /**
   * Returns the integer code (the enum ordinal) representing the type of the
   * investment transaction.  Use getInvestTxnType for the InvestTxnType enum.
   */
  public static int getInvstTxnType(ParentTxn ptxn) {
    // This is the enum ordinal, so reordering InvestTxnType constants changes the values returned.
    return ptxn.getInvestTxnType().ordinal();
  }

  /**
   * Returns the fixed enum representing the type of the investment transaction
   */
  public static InvestTxnType getInvestTxnType(ParentTxn ptxn) {
    return ptxn.getInvestTxnType();
  }
  
  
  /** applies VAT/GST to the specified Txn */
  public static final void applyVAT(ParentTxn ptxn) {
    SplitTxn split = null;
    int i = 0;
    // The split count is re-read on each pass because splits are removed and added inside the
    // loop.
    while (i<ptxn.getSplitCount()) {
      split = ptxn.getSplit(i);
      // A split that was calculated earlier but not marked as added in this pass is a stale VAT
      // split; it is dropped and the index is not advanced, so the split that moves into slot i is
      // examined next.
      boolean is_calculated = split.getParameter("split_calc", "N").equals("Y");
      boolean was_added = split.getParameter("split_added", "N").equals("N");
      if (is_calculated && was_added) {
        // previously calculated splits are dropped; the next split moves into index i
        ptxn.removeSplit(i);
        continue;
      }

      Account acct = split.getAccount();
      boolean categoryHasVAT = false;
      {
        String parameter = acct.getParameter("vat_pct", null);
        categoryHasVAT = (parameter != null);
      }
      if (!categoryHasVAT) {
        i++;
        continue;
      }

      // we need to make adjustments
      double vatTaxRate = acct.getDoubleParameter("vat_pct", 0.0);
      Account vatAcct = acct.getAccountParameter("vat_acct", "vat_acct_id", null);
      if (vatAcct != null) {
        SplitTxn nsplit = findVATGSTSplit(ptxn,split); 

        // When a VAT split already exists its amount is added back first, so repeated runs
        // recompute from the same gross total instead of compounding the tax.
        long amount = split.getParentAmount();
        if (nsplit != null) {
          amount += nsplit.getParentAmount();
        }

        // calculate the correct amount
        double onePercentOfValue = amount / (100.0 + vatTaxRate);

        if (nsplit == null) {
          // create a new split
          nsplit= new SplitTxn(split.getParentTxn());

          nsplit.setParentAmount(split.getRate(), 
              Math.round(vatTaxRate * onePercentOfValue));
          nsplit.setAccount(vatAcct);
          nsplit.setDescription(split.getDescription());
          nsplit.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
          ptxn.addSplit(nsplit);  
        } else {
          // modify the existing split
          nsplit.setAccount(vatAcct);
          nsplit.setParentAmount(split.getRate(), 
              Math.round(vatTaxRate * onePercentOfValue));
          nsplit.setDescription(split.getDescription());
        }
        // Marking the new or reused split as added keeps the removal check above from dropping it
        // later in this same pass; a split appended here is also reached by the loop, but it has
        // no vat_pct of its own only if its account lacks one.
        nsplit.setParameter("split_calc", "Y");
        nsplit.setParameter("split_added", "Y");
        split.setParentAmount(
            split.getRate(), Math.round(100.0 * onePercentOfValue));
        // Both halves get the same pair id, which is the index of the taxed split at this moment;
        // findVATGSTSplit matches on that string.
        split.setParameter("split_pair", String.valueOf(i));
        nsplit.setParameter("split_pair", String.valueOf(i));
      } else {
        if (DEBUG)
          System.err.println("Nonexistent VAT expense account, ID:" + vatAcct);
      }
      i++;
    }
    // The added marker only lives for one pass, so it is cleared from every split; the next call
    // then sees all calculated splits as candidates for removal.
    for (i=0; i<ptxn.getSplitCount(); i++) {
      ptxn.getSplit(i).removeParameter("split_added");
    }
  }

  /**
   * Copies metadata between one or more VAT splits if one Txn is being replaced
   * with another.
   **/
  public static final void copyVATInfo(AbstractTxn fromTxn, AbstractTxn toTxn) {
    // we definitely want to preserve how the txn was calculated
    toTxn.setParameter("split_calc", fromTxn.getParameter("split_calc", null));
    toTxn.setParameter("split_pair", fromTxn.getParameter("split_pair", null));
  }

  /**
   * Finds the corresponding VAT/GST component in a ParentTxn, given one half of the
   * component.  This method works as long as only one VAT entry is associated
   * with the passed in Split.
   * @param txn      the parent txn to search
   * @param split    the split that we are finding the pair for
   * @return the relevant split portion, or null if no corresponding one is found.
   */
  public static final SplitTxn findVATGSTSplit(ParentTxn txn, SplitTxn split) {
    // Only a non-calculated split can own a pair, so asking with a VAT split itself gives null; if
    // several calculated splits share the id, the first in order wins.
    String calc = split.getParameter("split_calc","N");
    if (calc.equalsIgnoreCase("Y")) return null;
    String pairID = split.getParameter("split_pair", null);
    if (pairID == null) return null;

    for (int i=0; i<txn.getSplitCount(); i++) {
      SplitTxn testSplit = txn.getSplit(i);
      calc = testSplit.getParameter("split_calc", "N");
      if (calc.equalsIgnoreCase("Y")) {
        String testPairID = testSplit.getParameter("split_pair", null);
        if ((testPairID != null) && (testPairID.equals(pairID))) {
          return testSplit;
        }
      }
    }

    return null;
  }


  /** knocks out any splits in the target transaction, and
   * replaces them with the splits in the source.
   */
  public static final void copyFromSimilarPreviousTxn(ParentTxn target, ParentTxn source, boolean adjust_amount) {
    // Source splits are summed separately into positive and negative parts, with zero counted as
    // negative, so each side can be rescaled on its own.
    long sourceTotal = 0, sourceNeg = 0, sourcePos = 0;

    // calculate the new total
    for (int i=0; i<source.getSplitCount(); i++) {
      SplitTxn sTxn = source.getSplit(i);
      if (sTxn.getAmount() <= 0)
        sourceNeg += (sTxn.getAmount());
      else sourcePos += (sTxn.getAmount());
    }
    sourceTotal = sourcePos + sourceNeg;
    CurrencyType currency = source.getAccount().getCurrencyType();
    double targetTotal = currency.getDoubleValue(target.getValue());
    // The ratio maps the source total onto the target's current value; a zero source total falls
    // back to 1.0 so the splits are copied at their own amounts.
    double target_to_source_ratio = ((sourceTotal != 0) ?
        (targetTotal / currency.getDoubleValue(sourceTotal)) :
          1.0);

    double targetPos = target_to_source_ratio * currency.getDoubleValue(sourcePos);
    // The negative side takes whatever is left after scaling the positive side; for example target
    // 50, source +80 and -20 (total 60) gives ratio 0.8333, positive 66.67, and negative -16.67
    // with a ratio of 0.8333 as well.
    double targetNeg = (targetTotal - targetPos);
    double pos_ratio = target_to_source_ratio;
    // With no negative splits, sourceNeg is zero and this ratio is a non-finite double; it is only
    // applied to splits with a negative value, and there are none in that case.
    double neg_ratio = targetNeg / currency.getDoubleValue(sourceNeg);

    // handle the split as necessary
    // sign must match what we want
    neg_ratio = (((pos_ratio < 0f) && (neg_ratio > 0f)) ?
        (-1f * neg_ratio) :
          neg_ratio);
    neg_ratio = (((pos_ratio > 0f) && (neg_ratio < 0f)) ?
        (-1f * neg_ratio) :
          neg_ratio);

    // clear out the previous splits of the target
    while (target.getSplitCount() > 0)
      target.removeSplit(0);

    for (int i=0; i<source.getSplitCount(); i++) {
      SplitTxn split = source.getSplit(i);
      SplitTxn newSplit = new SplitTxn(target);
      newSplit.setAmount(0, 0);
      newSplit.setAccount(split.getAccount());
      newSplit.setDescription(split.getDescription());
      newSplit.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
      double splitValue = currency.getDoubleValue(split.getAmount());
      // Each split is scaled in the source account's currency and then converted to the split
      // account's own currency; the negation follows the sign convention used for split amounts
      // here.
      long newSplitValue = currency.getLongValue( 
          (splitValue < 0) ?
              (splitValue * neg_ratio) :
                (splitValue * pos_ratio));
      CurrencyType splitCurrency = split.getAccount().getCurrencyType();
      long newSplitAmount = CurrencyUtil.convertValue(newSplitValue, currency, splitCurrency);
      newSplit.setAmount(-newSplitAmount, -newSplitValue);
      // VAT calc and pair markers are carried across so applyVAT still treats the copied splits as
      // belonging together.
      TxnUtil.copyVATInfo(split, newSplit);
      target.addSplit(newSplit);
    }

    if (adjust_amount) {
      // now check the final amount and make sure
      // we're in the ballpark
      if (target.getValue() != currency.getLongValue(targetTotal)) {
        long diff = currency.getLongValue(targetTotal) - target.getValue();
        addAmount(target, diff);
      }
    }
  }

  /**
   * Adds the specified amount to the parent Txn, in such a way
   * that the amount added or subtracted is "sign" as specified.
   */
  private static void addAmount(ParentTxn target, long amount) {
    // Zero counts as positive, so a non-negative correction goes to a split whose amount is zero
    // or more.
    boolean neg = (amount < 0);
    // With one split the correction is applied regardless of sign.
    if (target.getSplitCount() == 1) {
      // check our amount
      SplitTxn split = target.getSplit(0);
      split.setAmount(split.getAmount() + amount);
      return;
    }
    // otherwise, go backwards until we find a match
    for (int i=target.getSplitCount()-1; i>=0; i--) {
      SplitTxn split = target.getSplit(i);
      if (neg && (split.getAmount() < 0)) {
        split.setAmount(split.getAmount() + amount);
        return;
      }
      if ((!neg) && (split.getAmount() >= 0)) {
        split.setAmount(split.getAmount() + amount);
        return;
      }
    }
  }

  /**
   * This finds, and returns, the split portion that represents the
   * security portion of an investment transaction.
   * The implementation will return the one whose split type is "sec",
   * or, if that metadata isnt available, make a guess based on the
   * account type.
   */
  public static final SplitTxn getSecurityPart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i=0; i<sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      // A missing tag reads as empty, so an untagged split in a security account is taken; a split
      // tagged for another part is passed over even if its account matches.
      String split_type = split.getParameter("invest.splittype", "");
      if (split_type.equals("sec"))
        return split;

      // otherwise, we're going to guess on the basis of the account type
      if ((split_type.length() <= 0) && 
          (split.getAccount().getAccountType().equals(
              Account.AccountType.SECURITY)))
        return split;
    }
    return null;
  }

  /**
   * This finds, and returns, the split portion that represents the
   * transfer portion of an investment transaction.
   * The implementation will return the one whose split type is "xfr",
   * or, if that metadata isnt available, make a guess based on the
   * account type.
   */
  public static final SplitTxn getXfrPart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i=0; i<sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      // In this first pass, only splits that carry the parameter are considered; an empty type
      // falls back to the account type, skipping security, income and expense accounts.
      String split_type = split.getParameter("invest.splittype", null);
      if (split_type != null) {
        if (split_type.equals("xfr"))
          return split;

        // otherwise, we're going to guess on the basis of the account type
        if (split_type.length() <= 0) {
          switch (split.getAccount().getAccountType()) {
          case SECURITY:
          case INCOME:
          case EXPENSE:
            break;
          default:
            return split;
          }
        }
      }
    }

    // otherwise, go even deeper and guess again
    for (int i=0; i<sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      switch (split.getAccount().getAccountType()) {
      case SECURITY:
      case INCOME:
      case EXPENSE:
        break;
      default:
        return split;
      }
    }

    return null;
  }

  /**
   * This finds, and returns, the split portion that represents the
   * income portion of an investment transaction.
   * The implementation will return the one whose split type is "inc",
   * or, if that metadata isnt available, make a guess based on the
   * account type.
   */
  public static final SplitTxn getIncomePart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i=0; i<sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      String split_type = split.getParameter("invest.splittype", "");
      if (split_type.equals("inc"))
        return split;

      // otherwise, we're going to guess on the basis of the account type
      if ((split_type.length() <= 0) && 
          (split.getAccount().getAccountType().equals(
              Account.AccountType.INCOME)))
        return split;
    }
    return null;
  }

  /**
   * This finds, and returns, the split portion that represents the
   * expense portion of an investment transaction.
   * The implementation will return the one whose split type is "exp",
   * or, if that metadata isnt available, make a guess based on the
   * account type.
   */
  public static final SplitTxn getExpensePart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i=0; i<sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      String split_type = split.getParameter("invest.splittype", "");
      if (split_type.equals("exp"))
        return split;

      // otherwise, we're going to guess on the basis of the account type
      if ((split_type.length() <= 0) && 
          (split.getAccount().getAccountType().equals(
              Account.AccountType.EXPENSE)))
        return split;
    }
    return null;
  }

  /**
   * This finds, and returns, the split portion that represents the
   * commission portion of an investment transaction.
   * The implementation will return the one whose split type is "fee",
   * or, if that metadata isnt available, make a guess based on the
   * account type.
   */
  public static final SplitTxn getCommissionPart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i=0; i<sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      // With no "fee" tag, this falls back to the first untagged expense split, the same guess
      // getExpensePart makes, so both can return one split.
      String split_type = split.getParameter("invest.splittype", "");
      if (split_type.equals("fee"))
        return split;

      // otherwise, we're going to guess on the basis of the account type
      if ((split_type.length() <= 0) && 
          (split.getAccount().getAccountType().equals(
              Account.AccountType.EXPENSE)))
        return split;
    }
    return null;
  }

  /**
   * Given a split which has a cost-basis tag in it, parses the tag and 
   * returns a Hashtable consisting of the buy
   * transactions and the corresponding number of shares that they
   * represent in the current split.
   * @param split the split with the parameter within the list
   * @return a table of keys (the Buy Txn IDs) and values (the corresponding shares)
   */
  public static final Hashtable<String,Long> parseCostBasisTag(SplitTxn split) {
    // Null is returned when there is no split, no cost_basis tag, or no ':' past the first
    // character; an empty table means entries were found but none named an existing txn.
    Hashtable<String,Long> buyTable = null;
    if (split == null) return buyTable;
    TransactionSet tSet = split.getAccount().getBook().getTransactionSet();
    String list = split.getParameter("cost_basis", null);
    if (list == null) {
      return buyTable;
    }
    
    int follow = 0;
    // The tag is read as "id:shares;id:shares;" pairs; lead points at a separator and follow at
    // the start of the current field.
    int lead = list.indexOf((int) ':');
    if (lead <= 0) {
      return buyTable;
    }

    buyTable = new Hashtable<String,Long>();
    while (lead > 0) {
      // get the transaction ID
      String txnID = list.substring(follow, lead);

      // get the number of shares attached to that
      follow = lead+1;
      // Each pair must end in ';'; without it indexOf gives -1 and substring throws.
      lead = list.indexOf((int)';', lead);
      String shares = list.substring(follow, lead);

      // add this to our table if it is a valid buy txn
      AbstractTxn buyTxn = getTxnByID(tSet, txnID);
      if (buyTxn != null) {
        // The key is the found txn's UUID, not the id text from the tag, so legacy numeric ids
        // come out as UUIDs; a repeated txn keeps only its last share count.
        buyTable.put(buyTxn.getUUID(), Long.parseLong(shares));
      }   

      follow = lead+1;
      lead = list.indexOf((int) ':',lead);
    }

    return buyTable;
  }
  
  /**
   * Given a txn ID in the form of a string, return the transaction
   * for that ID.  An all-numeric ID is looked up as a legacy ID.
   */
  public static AbstractTxn getTxnByID(TxnSet txnSet, String txnID) {
    // A purely numeric id is read as a long legacy id; anything else goes to the normal id lookup.
    if (StringUtils.isAllNumber(txnID)) {
      return txnSet.getTxnByLegacyID(Long.parseLong(txnID));
    } else {
      return txnSet.getTxnByID(txnID);
    }
  }

  /**
   * Given a txn ID in the form of a string, return the transaction
   * for that ID.  An all-numeric ID is looked up as a legacy ID.
   */
  public static AbstractTxn getTxnByID(TransactionSet txnSet, String txnID) {
    if (StringUtils.isAllNumber(txnID)) {
      return txnSet.getTxnByLegacyID(Long.parseLong(txnID));
    } else {
      return txnSet.getTxnByID(txnID);
    }
  }


  /**
   * Given a sell transaction which has a tag attached to it, parses the tag to figure out
   * precisely how many shares are contained within that sell transaction with the corresponding
   * tag.
   * @param split The split to parse
   * @return Number of shares contained within the split
   */
  public static final long getNumShares(SplitTxn split) {
    // The txn set built here is passed through, but the lookup below uses the book's full
    // transaction set instead.
    return getNumShares(split.getBook().getTransactionSet().getTransactionsForAccount(split.getAccount()),split);
  }

  /**
   * Given a sell transaction which has a tag attached to it, parses the tag to figure out
   * precisely how many shares are contained within that sell transaction with the corresponding
   * tag.
   * @param split The split to parse
   * @return Number of shares contained within the split
   */
  public static final long getNumShares(TxnSet txnSet, SplitTxn split) {
    // A null split gives -1, while a split with no usable tag gives 0, so callers can tell the two
    // apart.
    if (split == null) return -1;
    long shares = 0;

    String list = split.getParameter("cost_basis", null);
    if (list == null) {
      return 0;
    }
    
    int follow = 0;
    int lead = list.indexOf((int) ':');
    if (lead <= 0) {
      return 0;
    }

    TransactionSet txns = split.getBook().getTransactionSet();
    while (lead > 0) {
      // get the transaction ID
      String txnID = list.substring(follow, lead);


      AbstractTxn buyTxn = getTxnByID(txns,txnID);
      if (buyTxn != null) {
        follow = lead+1;                     
        lead = list.indexOf((int) ';',lead);
        String shareString = list.substring(follow, lead);
        shares += Long.parseLong(shareString);

        follow = lead+1;  
        lead = list.indexOf((int) ':',lead);
      } else {
        // skip entries whose buy txn no longer exists
        follow = list.indexOf((int) ';', lead) + 1;
        lead = list.indexOf((int) ':',follow);
      }
    }

    return shares;
  }

  /**
   * Sets the specified Split to be represent the transfer category in the Txn
   */
  public static final void setXfrPart (SplitTxn xfrSplit) {
    setInvstTxnPart("xfr", xfrSplit);
  }

  
  /**
   * Sets the specified Split to be represent the commission category in the Txn
   */
  public static final void setCommissionPart (SplitTxn commSplit) {
    setInvstTxnPart("fee", commSplit);
  }

  
  /**
   * Sets the specified Split to be represent the security category in the Txn
   */
  public static final void setSecurityPart (SplitTxn secSplit) {
    setInvstTxnPart("sec", secSplit);
  }
  
  /**
   * Sets the specified Split to be represent the income category in the Txn
   */
  public static final void setIncomePart (SplitTxn secSplit) {
    setInvstTxnPart("inc", secSplit);
  }
  
  /**
   * Sets the specified Split to be represent the expense category in the Txn
   */
  public static final void setExpensePart (SplitTxn secSplit) {
    setInvstTxnPart("exp", secSplit);
  }

  /**
   * Used to set tags within a parent transaction
   */
  private static final void setInvstTxnPart (String tag, SplitTxn split) {
    if (split != null) {
      // first, make sure we're the only ones with this tag
      ParentTxn ptxn = split.getParentTxn();
      // Any other split holding the same tag loses it first, so at most one split per parent has
      // each part tag.
      for (int i=ptxn.getSplitCount()-1; i>=0; i--) {
        SplitTxn split2 = ptxn.getSplit(i);
        // The "xxxx" default only stands in for a missing parameter so the equality check is
        // false.
        if ((split2 != split) && 
            split2.getParameter("invest.splittype", "xxxx").equals(tag))
          split2.removeParameter("invest.splittype");
      }

      // now, make sure this split is the right thing
      split.setParameter("invest.splittype", tag);
    }
  }
  
  /**
   * Convenience method to check to see if a txn has been downloaded at 
   * one point in time.
   */
  public static final boolean wasTxnDownloaded(AbstractTxn txn) {
    Map<String,String> tags = txn.getTags();
    if (tags == null) {
      return false;
    }
    for (String tagKey : tags.keySet()) {
      // Any tag key with the ol_fitid_ prefix counts; a txn with no tag map counts as not
      // downloaded.
      if (tagKey.startsWith("ol_fitid_")) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Convenience method to see if the txn touches any type of investment
   * @param txn a transaction (ParentTxn or SplitTxn)
   * @return true if it does 
   */
  public static final boolean txnTouchesInvestment(AbstractTxn txn) {
    switch (txn.getAccount().getAccountType()) {
    case INVESTMENT:
    case SECURITY:
      return true;
    default:
      break;
    }
    
    // The txn's own account is checked first, then every other side of the txn; one investment or
    // security account is enough.
    for (int i=txn.getOtherTxnCount()-1; i>=0; i--) {
      AbstractTxn otxn = txn.getOtherTxn(i);
      switch (otxn.getAccount().getAccountType()) {
      case INVESTMENT:
      case SECURITY:
        return true;
      default:
        break;
      }
    }
    return false;
  }

  /**
   * Matches the accounts in which the cleared status matters for archiving;
   * security, income, expense and loan accounts are filtered out.
   */
  private static final AcctFilter CLEARED_MATTERS_FOR_ARCHIVING_FILTER = new AcctFilter() {
    public boolean matches(Account acct) {
      switch (acct.getAccountType()) {
      case SECURITY:
      case INCOME:
      case EXPENSE:
      case LOAN:
        return false;
      default:
        return true;
      }
    };

    public String format(Account acct) {
      return acct.getFullAccountName();
    }};
    
  /**
   * Return whether or not the specified txn is cleared.  Every part of the txn
   * that is in an account where the cleared status matters (anything except
   * security, income, expense and loan accounts) must have the cleared status.
   * <p>
   * We do not do any checks to make sure that the txn is not in the future.
   */
  public static final boolean txnIsClearedForArchiving(AbstractTxn txn) {
    // 20 is the cleared status
    if (txn.getStatus() != AbstractTxn.STATUS_CLEARED && CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(txn.getAccount()))
      return false;
    
    for (int i=txn.getOtherTxnCount()-1; i>=0; i--) {
      AbstractTxn otxn = txn.getOtherTxn(i);
      if (otxn.getStatus() != AbstractTxn.STATUS_CLEARED && CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(otxn.getAccount()))
        return false;
    }
    return true;
  }
  
  /**
   * Examines the iterator of transactions, checks to see what transactions
   * are downloaded and have an online posted date less than or equal to the specified
   * date, and sets the given status on those transactions.
   */
  public static final void markOnlineTxnsAsOf(Iterator<AbstractTxn> txns, int asOfDate, byte statusFlag) {
    while (txns.hasNext()) {
      AbstractTxn txn = txns.next();
      // Txns posted online after asOfDate, those that were never downloaded, and those already
      // holding the status are skipped, so only real changes are reported.
      if (txn.getDatePostedOnline() > asOfDate)
        continue;
      if (!wasTxnDownloaded(txn))
        continue;
      if (txn.getStatus() == statusFlag)
        continue;
      txn.setStatus(statusFlag);
      // Each changed txn is reported to its book's transaction set, so listeners see every status
      // change.
      txn.getAccount().getBook().getTransactionSet().txnModified(txn);
    }
  }

  /** Given the "dupTxn", return the part of it that corresponds to the given txn:
   * the duplicate itself for a parent txn, or the split at the same index.
   */
  public static AbstractTxn getCorrespondingDuplicate(ParentTxn dupTxn, AbstractTxn txn) {
    // A parent txn maps to the whole duplicate; a split maps by position, so this relies on the
    // duplicate having its splits in the same order as the original parent.
    if (txn instanceof ParentTxn)
      return dupTxn;
    ParentTxn realParent = txn.getParentTxn();
    int idx = realParent.indexOfSplit((SplitTxn)txn);
    // A split no longer held by its parent gives -1 here, and null is returned instead of indexing
    // the duplicate.
    if (idx < 0)
      return null;
    else return dupTxn.getSplit(idx);
  }
  
  /**
   * Stores the currently applicable exchange rates in the txn by recalculating
   * the split amounts (for a parent txn) or the parent amount (for a split)
   * as of the txn date.
   */
  public static void setRatesInTxn(AbstractTxn txn) {
    // For a parent, the parent amounts are kept and each split amount is reconverted into the
    // split account's currency at the parent's date; the sign flip matches the -amount/-value
    // convention used when splits are built.
    if (txn instanceof ParentTxn) {
      ParentTxn ptxn = (ParentTxn)txn;
      for (int i=0; i<ptxn.getSplitCount(); i++) {
        SplitTxn split = ptxn.getSplit(i);
        split.setAmount(
            CurrencyUtil.convertValue(-split.getParentAmount(), 
                ptxn.getAccount().getCurrencyType(), 
                split.getAccount().getCurrencyType(),
                ptxn.getDateInt()),
                -split.getParentAmount());
      }
    } else {
      // For a split, its own amount is kept and only the value in the parent's currency is
      // recomputed, the reverse direction of the parent branch.
      SplitTxn split = (SplitTxn)txn;
      ParentTxn ptxn = split.getParentTxn();
      split.setAmount(split.getAmount(), 
          CurrencyUtil.convertValue(split.getAmount(),
              split.getAccount().getCurrencyType(),
              ptxn.getAccount().getCurrencyType(),
              ptxn.getDateInt()));
    }
  }

  /**
   * Returns the set of all keywords used in the transaction set
   * as a list
   * @param txns   the list of transactions
   */
  public static final List<String> getListOfAllUsedTransactionTags(TxnSet txns)  {
    HashMap<String,String> keywordCache = new HashMap<String,String>();
    for (PelnoviaSyncableItem item : txns) {
      for (String tag : item.getKeywords()) {
        // The map is used as a set; only its keys matter and the result comes back sorted with
        // duplicates removed.
        keywordCache.put(tag, "hi");
      }
    }

    ArrayList<String> allTags = new ArrayList<String>(keywordCache.keySet());
    Collections.sort(allTags);
    return allTags;
  }
  
  /**
   * Returns a list of all check numbers that are not numeric.
   * Example values that may be returned include "p98765", "rev", "El Paso", "Transfer", etc.
   * Inexact: stops collecting values once it has collected "maximumAmount" responses.
   * @param book    the book
   * @param accountFilter  the account filter (if null, all are assumed)
   * @param maximumAmount   rough limit for the max # of items we wish to return
   * @return the sorted list of non-numeric check numbers
   */
  public static final List<String> getListOfAllNonNumericCheckNumbers(AccountBook book, Account accountFilter, int maximumAmount)  {
    // A non-positive limit returns an immutable empty list.
    if (maximumAmount <= 0)
      return Collections.emptyList();
    
    HashMap<String,String> checknums = new HashMap<String,String>();
    
    TxnSet txns = (accountFilter == null) ?
        book.getTransactionSet().getAllTxns() :
          book.getTransactionSet().getTransactionsForAccount(accountFilter);
        
    for (AbstractTxn txn : txns) {
      String checkNum = txn.getCheckNumber();
      if (StringUtils.isEmpty(checkNum))
        continue;
      // The numeric check runs before trim; values wrapped in <...> or {...} are skipped after
      // trimming.
      if (StringUtils.isNumeric(checkNum))
        continue;
      checkNum = checkNum.trim();
      if (checkNum.startsWith("<") && checkNum.endsWith(">"))
        continue;
      if (checkNum.startsWith("{") && checkNum.endsWith("}"))
        continue;
      
      checknums.put(checkNum, "hi");
      
      // Collection stops once the limit of distinct values is reached, so which values are kept
      // depends on the iteration order.
      if (checknums.size() >= maximumAmount) {
        break;
      }
    }
    ArrayList<String> allTags = new ArrayList<String>(checknums.keySet());
    Collections.sort(allTags);
    return allTags;
  }
  
  public static final List<String> getListOfAllNonNumericCheckNumbers(AccountBook book, Account accountFilter)  {
    // The default limit is 200 distinct values.
    return getListOfAllNonNumericCheckNumbers(book, accountFilter, 200);
  }
  
  /** Returns the MediaType for the given filename.  This is useful
   * if you need to know if a supporting type of file is attached
   * to the txn.
   */
  public static MediaType mediaTypeForFilename(String filename) {
    // A null filename gives UNKNOWN_MEDIATYPE; other names are matched on their extension alone.
    if (filename != null) {
      String extension = StringUtils.getExtensionFromFilename(filename);
      return MediaType.withExtension(extension);
    }
    return MediaType.UNKNOWN_MEDIATYPE;
  }

}
