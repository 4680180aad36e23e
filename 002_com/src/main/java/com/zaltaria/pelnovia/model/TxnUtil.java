/*
 * Static helpers for transaction records: date-range search predicates, a table of comparators
 * chosen by a numeric field id, and mapping between investment transaction kinds and a parent
 * transaction's transfer-type string. It also finds or tags the security, transfer, income,
 * expense and fee splits of a parent, recalculates VAT splits, rescales a previous transaction's
 * splits onto a new total, and parses a split's 'cost_basis' parameter into per-lot share counts.
 * Most methods read and write string parameters on ParentTxn and SplitTxn objects, so parameters
 * such as 'invest.splittype', 'split_calc' and 'split_pair' are shared state that separate methods
 * must agree on.
 */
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
 * Static methods for manipulating transactions.
 */
public class TxnUtil {

  /**
   * Read only by applyVAT, which prints a message to standard error when this flag is true and a
   * VAT-bearing category has no VAT account.
   */
  public static boolean DEBUG = false;

  /**
   * Builds a predicate for one account within a date range. The bounds are copied into ints here,
   * so the search keeps the bounds read at creation. Both bounds are inclusive, so a transaction
   * dated exactly on the start or end day matches.
   */
  public static TxnSearch getSearch(final Account account,final DateRange dateRange) {
    final int startDate = dateRange.getStartDateInt();
    final int endDate = dateRange.getEndDateInt();
    return new TxnSearch() {

      public boolean matches(Txn txn) {
        // The account is compared by reference, so only the very same Account object matches, not
        // an equal copy.
        if (account!=txn.getAccount()) {
          return false;
        }
        int txnDate = txn.getDateInt();
        if (txnDate<startDate) {
          return false;
        }
        if (txnDate>endDate) {
          return false;
        }
        return true;
      }

      // Reports that this search filters rather than accepting everything.
      public boolean matchesAll() { return false; }

    };
  }

  /**
   * Same inclusive date test as the account version but with no account check, so transactions
   * from every account in the range match.
   */
  public static TxnSearch getSearch(final DateRange dateRange) {
    final int startDate = dateRange.getStartDateInt();
    final int endDate = dateRange.getEndDateInt();
    return new TxnSearch() {

      public boolean matches(Txn txn) {
        int txnDate = txn.getDateInt();
        if (txnDate<startDate) {
          return false;
        }
        if (txnDate>endDate) {
          return false;
        }
        return true;
      }

      public boolean matchesAll() { return false; }

    };
  }

  //======================================================================

  public static Comparator<AbstractTxn> DATE_COMPARATOR =
    new Comparator<AbstractTxn>() {
  	  // Each comparator below is a stateless wrapper that forwards to one AccountUtil comparison.
  	  // The fields are non-final statics, so reassigning one changes what every later caller,
  	  // including comparatorForField, receives.
  	  public int compare(final AbstractTxn o1,final AbstractTxn o2) {
        return AccountUtil.compDateDateEntered(o1,o2);
      }
    };

  public static Comparator<AbstractTxn> DATE_ENTERED_COMPARATOR =
    new Comparator<AbstractTxn>() {
  	  public int compare(final AbstractTxn o1,final AbstractTxn o2) {
        return AccountUtil.compDateEntered(o1,o2);
      }
    };

  public static Comparator<AbstractTxn> DESCRIPTION_COMPARATOR =
    new Comparator<AbstractTxn>() {
  	  public int compare(final AbstractTxn o1,final AbstractTxn o2) {
        return AccountUtil.compDescriptionDateEntered(o1,o2);
      }
    };

  public static Comparator<AbstractTxn> ACCOUNT_THEN_DATE_COMPARATOR =
    new Comparator<AbstractTxn>() {
  	  public int compare(final AbstractTxn o1,final AbstractTxn o2) {
        return AccountUtil.compAccountDateEntered(o1,o2);
      }
    };

  public static Comparator<AbstractTxn> CATEGORY_THEN_DATE_COMPARATOR =
    new Comparator<AbstractTxn>() {
      public int compare(final AbstractTxn o1,final AbstractTxn o2) {
        return AccountUtil.compCategoryDateEntered(o1,o2);
      }
    };

  public static Comparator<AbstractTxn> ACCOUNT_JUST_NAME_COMPARATOR =
      new Comparator<AbstractTxn>() {
    	  public int compare(final AbstractTxn o1,final AbstractTxn o2) {
          return AccountUtil.compareAccountNames(o1.getAccount(),o2.getAccount());
        }
      };

  public static Comparator<AbstractTxn> CATEGORY_COMPARATOR =
      new Comparator<AbstractTxn>() {
        public int compare(final AbstractTxn o1,final AbstractTxn o2) {
          return AccountUtil.compareAccountNames(AccountUtil.getCategoryFromTxn(o1), AccountUtil.getCategoryFromTxn(o2));
        }
      };

  public static Comparator<AbstractTxn> DATE_THEN_AMOUNT_COMPARATOR =
    new Comparator<AbstractTxn>() {
  	  public int compare(final AbstractTxn o1,final AbstractTxn o2) {
        return (int)AccountUtil.compDateThenAmount(o1,o2);
      }
    };
  public static Comparator<Txn> DATE_THEN_AMOUNT_TXN_COMPARATOR =
      new Comparator<Txn>() {
        public int compare(final Txn o1,final Txn o2) {
          return (int)AccountUtil.compDateThenAmountTxn(o1, o2);
        }
      };


  public static Comparator<AbstractTxn> DATE_THEN_STATUS_COMPARATOR =
    new Comparator<AbstractTxn>() {
  	  public int compare(final AbstractTxn o1,final AbstractTxn o2) {
        return AccountUtil.compDateThenStatus(o1,o2);
      }
    };

    public static Comparator<AbstractTxn> AMOUNT_COMPARATOR =
        new Comparator<AbstractTxn>() {
          public int compare(final AbstractTxn o1,final AbstractTxn o2) {
            return (int)AccountUtil.compAmount(o1,o2);
          }
        };
    public static Comparator<AbstractTxn> DATE_THEN_CHECKNUM_COMPARATOR =
        new Comparator<AbstractTxn>() {
          public int compare(AbstractTxn o1, AbstractTxn o2) {
            return AccountUtil.compDateCheckNum(o1, o2, false);
          }
        };

    public static Comparator<AbstractTxn> TAXDATE_THEN_CHECKNUM_COMPARATOR =
        new Comparator<AbstractTxn>() {
          public int compare(AbstractTxn o1, AbstractTxn o2) {
            return AccountUtil.compDateCheckNum(o1, o2, true);
          }
        };

    public static Comparator<AbstractTxn> CHECKNUM_COMPARATOR =
        new Comparator<AbstractTxn>() {
          public int compare(AbstractTxn o1, AbstractTxn o2) {
            return AccountUtil.compCheckNumId(o1, o2);
          }
        };
  public static Comparator<AbstractTxn> CHECKNUM_PARENT_COMPARATOR =
          new Comparator<AbstractTxn>() {
            public int compare(AbstractTxn o1, AbstractTxn o2) {
              return AccountUtil.compCheckNumParent(o1, o2);
            }
          };
  public static Comparator<AbstractTxn> CHECKNUM_NUMERIC_COMPARATOR =
          new Comparator<AbstractTxn>() {
            public int compare(AbstractTxn o1, AbstractTxn o2) {
              return AccountUtil.compCheckIntId(o1, o2);
            }
          };


    public static Comparator<AbstractTxn> STATUS_CHECKNUM_COMPARATOR =
            new Comparator<AbstractTxn>() {
              public int compare(AbstractTxn o1, AbstractTxn o2) {
                return AccountUtil.compStatusChecknum(o1, o2);
              }
            };
    public static Comparator<AbstractTxn> STATUS_THEN_DATE_ENTERED_COMPARATOR =
        new Comparator<AbstractTxn>() {
          public int compare(AbstractTxn o1, AbstractTxn o2) {
            return AccountUtil.compStatus(o1, o2);
          }
        };
  /**
   * Holds the object that STATUS_THEN_DATE_ENTERED_COMPARATOR held at class initialisation;
   * reassigning either field later does not update the other. It is also the fallback of
   * comparatorForField.
   */
  public static Comparator<AbstractTxn> DEFAULT_COMPARATOR =
      STATUS_THEN_DATE_ENTERED_COMPARATOR;

  /**
   * Integer codes for investment transaction kinds; ALL_TXN_TYPES lists them grouped as buy, sell,
   * dividend, short/cover, misc and bank rather than in numeric order.
   */
  public static final int TXN_TYPE_BUY = 0;
  public static final int TXN_TYPE_SELL = 1;
  public static final int TXN_TYPE_BUY_XFER = 2;
  public static final int TXN_TYPE_SELL_XFER = 3;
  public static final int TXN_TYPE_BANK = 4;
  public static final int TXN_TYPE_DIVIDEND = 5;
  public static final int TXN_TYPE_SHORT = 6;
  public static final int TXN_TYPE_COVER = 7;
  public static final int TXN_TYPE_DIVIDENDXFR = 8;
  public static final int TXN_TYPE_MISCINC = 9;
  public static final int TXN_TYPE_MISCEXP = 10;
  public static final int TXN_TYPE_DIVIDEND_REINVEST = 11;

  /**
   * Maps a numeric sort-field id to a comparator. Ids 0-3, 5-9, 11-13 and 15-18 have explicit
   * cases; any other id, for example 4, 10, 14 or a negative value, falls through to
   * DEFAULT_COMPARATOR. Example: 8 gives DATE_THEN_CHECKNUM_COMPARATOR and 15 the tax-date variant
   * of the same comparison.
   */
  public static Comparator<AbstractTxn> comparatorForField(int fieldId) {
    switch (fieldId)
    {
      case 0 :
        return DATE_COMPARATOR;
      case 1 :
        return DATE_ENTERED_COMPARATOR;
      case 2 :
        return DESCRIPTION_COMPARATOR;
      case 3:
        return AMOUNT_COMPARATOR;
      case 5 :
        return ACCOUNT_THEN_DATE_COMPARATOR;
      case 13:
        return CATEGORY_THEN_DATE_COMPARATOR;
      case 6 :
        return DATE_THEN_STATUS_COMPARATOR;
      case 7:
        return DATE_THEN_AMOUNT_COMPARATOR;
      case 8:
        return DATE_THEN_CHECKNUM_COMPARATOR;
      case 15:
        return TAXDATE_THEN_CHECKNUM_COMPARATOR;
      case 9:
        return CHECKNUM_COMPARATOR;
      case 16:
        return CHECKNUM_PARENT_COMPARATOR;
      case 11:
        return CHECKNUM_NUMERIC_COMPARATOR;
       case 12:
        return STATUS_CHECKNUM_COMPARATOR; 
      case 17 :
      	return ACCOUNT_JUST_NAME_COMPARATOR;
      case 18 :
      	return CATEGORY_COMPARATOR;
    }
    return DEFAULT_COMPARATOR;
  }

  //======================================================================

  /** The hidden disallowed constructor. */
  private TxnUtil() {
  }

  //======================================================================

  public static final int[] ALL_TXN_TYPES = {
    TXN_TYPE_BUY, TXN_TYPE_BUY_XFER, TXN_TYPE_SELL, TXN_TYPE_SELL_XFER,
    TXN_TYPE_DIVIDEND, TXN_TYPE_DIVIDEND_REINVEST, TXN_TYPE_DIVIDENDXFR,
    TXN_TYPE_SHORT, TXN_TYPE_COVER, TXN_TYPE_MISCINC, TXN_TYPE_MISCEXP,
    TXN_TYPE_BANK
  };

  /**
   * Stores an investment kind on the parent as its transfer-type string. Paired kinds share one
   * string, so BUY and SELL, SHORT and COVER, the two transfer kinds and the two misc kinds are
   * told apart later by getInvestTxnType from the sign of amounts. Only the two dividend kinds
   * keep their distinction, through the 'reinvest' parameter.
   */
  public static final void setInvstTxnType(ParentTxn ptxn, InvestTxnType type) {
    switch (type) {
      case DIVIDEND_REINVEST:
      case DIVIDEND:
        // Written for both dividend kinds, so a parent switched from reinvest back to plain
        // dividend no longer carries 'true'.
        ptxn.setParameter("reinvest", (type.equals(InvestTxnType.DIVIDEND_REINVEST) ?
                                        "true" : "false"));
        ptxn.setTransferType("xfrtp_dividend");
        break;
      case COVER:
      case SHORT:
        ptxn.setTransferType("xfrtp_shortcover");
        break;
      case SELL_XFER:
      case BUY_XFER:
        ptxn.setTransferType("xfrtp_buysellxfr");
        break;
      case BUY:
      case SELL:
        ptxn.setTransferType("xfrtp_buysell");
        break;
      case DIVIDENDXFR:
        ptxn.setTransferType("xfrtp_dividendxfr");
        break;
      case MISCEXP:
      case MISCINC:
        ptxn.setTransferType("xfrtp_miscincexp");
        break;
      case BANK:
      // BANK and any other value both store the bank transfer type, which getInvestTxnType also
      // uses as its fallback.
      default:
        //account type is probably a cash account.
        ptxn.setTransferType("xfrtp_bank");
    }
  }

  /** Joins the keywords into a single comma-separated string */
  public static String getKeywordsAsString(List<String> keywords) {
    // An empty list yields an empty string; a separator is added only once the builder already
    // holds text.
    StringBuilder sb = new StringBuilder();
    for (String keyword : keywords) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(keyword);
    }
    return sb.toString();
  }

  /**
   * Returns the enum ordinal of the derived kind, so the number depends on the declaration order
   * of InvestTxnType.
   */
  public static int getInvstTxnType(ParentTxn ptxn) {
    return getInvestTxnType(ptxn).ordinal();
  }

  /**
   * Reverses setInvstTxnType. For each paired transfer type the direction comes from a signed
   * amount: the security split's value when there is one and it is non-zero, otherwise the negated
   * parent value. Example: with no security split and a parent value of 500 the amount is -500,
   * giving SELL; a parent value of -500 gives BUY, and zero also gives BUY.
   */
  public static InvestTxnType getInvestTxnType(ParentTxn ptxn) {
    String xferType = ptxn.getTransferType();
    if (xferType.equals("xfrtp_bank")) {
      //account type is probably a cash account.
      return InvestTxnType.BANK;
    } else if (xferType.equals("xfrtp_buysell")) {
      // use the security split's value, or the inverted parent value if there is none
      SplitTxn stockTxn = getSecurityPart(ptxn);
      long amount;
      // A zero security value is treated like a missing split, so the parent value still decides
      // the direction.
      if (stockTxn!=null && stockTxn.getValue()!=0) {
        amount = stockTxn.getValue();
      } else {
        amount = -ptxn.getValue();
      }
      if (amount<0) {
        return InvestTxnType.SELL;
      }
      return InvestTxnType.BUY;
    } else if (xferType.equals("xfrtp_shortcover")) {
      //transaction is for short selling or covering stock
      SplitTxn stockTxn = getSecurityPart(ptxn);
      long amount;
      if (stockTxn!=null && stockTxn.getValue()!=0) {
        amount = stockTxn.getValue();
      } else {
        amount = -ptxn.getValue();
      }
      // A negative amount means SHORT and any other amount COVER, the same sign rule as buy/sell.
      if (amount<0) {
        return InvestTxnType.SHORT;
      }
      return InvestTxnType.COVER;
    } else if (xferType.equals("xfrtp_buysellxfr")) {
      //transaction is for buying or selling stock via a transfer
      SplitTxn stockTxn = getSecurityPart(ptxn);
      long amount;
      if (stockTxn!=null && stockTxn.getValue()!=0) {
        amount = stockTxn.getValue();
      } else {
        amount = -ptxn.getValue();
      }
      if (amount<0) {
        return InvestTxnType.SELL_XFER;
      }
      return InvestTxnType.BUY_XFER;
    } else if (xferType.equals("xfrtp_dividend")) {
      //transaction is for a dividend, possibly reinvested
      return ptxn.getParameter("reinvest", "false").equals("true") ?
          InvestTxnType.DIVIDEND_REINVEST : InvestTxnType.DIVIDEND;
    } else if (xferType.equals("xfrtp_dividendxfr")) {
      return InvestTxnType.DIVIDENDXFR;
    } else if (xferType.equals("xfrtp_miscincexp")) {
      //transaction is for a simple income/expense
      if (ptxn.getValue()<0) {
        // Reached when the parent value is negative; a zero or positive value falls to MISCINC.
        return InvestTxnType.MISCEXP;
      }
      return InvestTxnType.MISCINC;
    } else {
      //account type is probably a cash account.
      return InvestTxnType.BANK;
    }
  }

  //======================================================================

  public static final void applyVAT(ParentTxn ptxn) {
    // Splits every category split whose account has a 'vat_pct' parameter into a net amount and a
    // VAT amount booked to the account named by 'vat_acct'. Existing calculated splits are either
    // reused through their 'split_pair' link or dropped, and 'split_added' marks the ones touched
    // in this pass until the final loop clears it.
    SplitTxn split = null;
    int i = 0;
    while (i < ptxn.getSplitCount()) {
      split = ptxn.getSplit(i);
      // A calculated split not yet touched in this pass is removed. If its base split was
      // processed earlier, it was already re-marked with split_added=Y, so only calculated splits
      // whose base split was not processed before them reach this removal.
      if (split.getParameter("split_calc","N").equals("Y") &&
          split.getParameter("split_added","N").equals("N")) {
        // drop previously calculated splits; they are regenerated below
        ptxn.removeSplit(i);
        // The index is not advanced because the removal shifts the next split into slot i.
        continue;
      }

      Account acct = split.getAccount();
      // Only the presence of 'vat_pct' decides; its value is read below with 0.0 as fallback.
      boolean categoryHasVAT = (acct.getParameter("vat_pct", null) != null);
      if (!categoryHasVAT) {
        i++;
        continue;
      }

      double vatTaxRate = acct.getDoubleParameter("vat_pct", 0.0D);
      Account vatAcct = acct.getAccountParameter("vat_acct", "vat_acct_id", null);

      if (vatAcct != null) {
        SplitTxn nsplit = findVATGSTSplit(ptxn, split);
        // The gross is the base split plus any existing VAT pair. A rerun on an already split
        // transaction therefore divides the same total again instead of taxing the net amount.
        long amount = split.getParentAmount();
        if (nsplit != null) {
          amount += nsplit.getParentAmount();
        }
        // Worked example: gross 12000 at 20 percent gives 12000 / 120 = 100 per percent, so the
        // VAT split gets 20 * 100 = 2000 and the base split 100 * 100 = 10000. Each is rounded
        // separately, so the two can differ from the gross by a unit.
        double onePercentOfValue = (double) amount / (double) (100 + vatTaxRate);
        if (nsplit == null) {
          // New VAT splits are appended at the end, so the while loop later visits them;
          // split_added=Y set below keeps them from being removed there.
          nsplit = new SplitTxn(split.getParentTxn());
          nsplit.setParentAmount(split.getRate(), (long) Math.round(vatTaxRate * onePercentOfValue));
          nsplit.setAccount(vatAcct);
          nsplit.setDescription(split.getDescription());
          nsplit.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
          ptxn.addSplit(nsplit);
        } else {
          nsplit.setAccount(vatAcct);
          nsplit.setParentAmount(split.getRate(), (long) Math.round(vatTaxRate * onePercentOfValue));
          nsplit.setDescription(split.getDescription());
        }
        nsplit.setParameter("split_calc","Y");
        nsplit.setParameter("split_added","Y");
        split.setParentAmount(split.getRate(), (long) Math.round(100.0D * onePercentOfValue));
        // Both halves record the base split's current index as their shared pair id, which
        // findVATGSTSplit uses to match them on the next run.
        split.setParameter("split_pair", String.valueOf(i));
        nsplit.setParameter("split_pair", String.valueOf(i));
      } else {
        if (DEBUG) {
          System.err.println("Nonexistent VAT expense account, ID:" + vatAcct);
        }
      }
      i++;
    }

    // split_added only guards the pass above and is removed from every split afterward, so the
    // next call again treats untouched calculated splits as removable.
    for (i = 0; i < ptxn.getSplitCount(); i++) {
      ptxn.getSplit(i).removeParameter("split_added");
    }
  }

  /**
   * Copies only the VAT calculation flag and pair id; each value is passed as read, null when the
   * source lacks it.
   */
  public static final void copyVATInfo(AbstractTxn fromTxn, AbstractTxn toTxn) {
    toTxn.setParameter("split_calc",
                       fromTxn.getParameter("split_calc",null));
    toTxn.setParameter("split_pair",
                       fromTxn.getParameter("split_pair",null));
  }

  /**
   * Finds the calculated VAT split paired with a base split. Returns null when the given split is
   * itself calculated (flag compared ignoring case), has no 'split_pair', or no calculated split
   * carries the same pair id; otherwise returns the first match in split order.
   */
  public static final SplitTxn findVATGSTSplit(ParentTxn txn, SplitTxn split) {
    String calc = split.getParameter("split_calc", "N");
    if (calc.equalsIgnoreCase("Y")) {
      // this is already calc, so can't have corresponding split
      return null;
    }

    String pairID = split.getParameter("split_pair", null);
    if (pairID == null) {
      return null;
    }

    for (int i = 0; i < txn.getSplitCount(); i++) {
      SplitTxn testSplit = txn.getSplit(i);
      if (testSplit.getParameter("split_calc", "N").equalsIgnoreCase("Y")) {
        String testPairID = testSplit.getParameter("split_pair", null);
        if (testPairID == null) {
          continue;
        } else if (testPairID.equals(pairID)) {
          return testSplit;
        }
      }
    }

    return null;
  }

  //======================================================================

  public static final void copyFromSimilarPreviousTxn(ParentTxn target, ParentTxn source,
                                                      boolean adjustTotal) {

    // Rebuilds target's splits from source's, scaling source's positive and negative parts so that
    // their total becomes target's current value. Split amounts are first summed into a negative
    // total (zero amounts included) and a positive total.
    long sourceTotal = 0, sourceNeg = 0, sourcePos = 0;
    for (int i = 0; i < source.getSplitCount(); i++) {
      SplitTxn sTxn = source.getSplit(i);
      if (sTxn.getAmount() <= 0) {
        sourceNeg += sTxn.getAmount();
      } else {
        sourcePos += sTxn.getAmount();
      }
    }
    sourceTotal = sourcePos + sourceNeg;

    CurrencyType currency = source.getAccount().getCurrencyType();
    double targetTotal = currency.getDoubleValue(target.getValue());
    // Worked example: source splits 80 and -20 total 60; for a target value of 120 the ratio is 2,
    // targetPos is 160, targetNeg is 120 - 160 = -40 and negRatio is -40 / -20 = 2. A zero source
    // total leaves the ratio at 1.0.
    double totalRatio = (sourceTotal != 0) ? targetTotal / currency.getDoubleValue(sourceTotal) : 1.0;
    double targetPos = totalRatio * currency.getDoubleValue(sourcePos);
    double targetNeg = targetTotal - targetPos;
    double posRatio = totalRatio;
    double negRatio = targetNeg / currency.getDoubleValue(sourceNeg);

    // make the negative ratio's sign agree with the positive ratio
    negRatio = (posRatio < 0.0D && negRatio > 0.0D) ? -1.0D * negRatio : negRatio;
    // and vice versa
    negRatio = (posRatio > 0.0D && negRatio < 0.0D) ? -1.0D * negRatio : negRatio;

    // All existing target splits are discarded before the copies are added, so nothing of the
    // target's previous breakdown survives.
    while (target.getSplitCount() > 0) {
      target.removeSplit(0);
    }

    for (int i = 0; i < source.getSplitCount(); i++) {
      SplitTxn split = source.getSplit(i);
      SplitTxn newSplit = new SplitTxn(target);
      // Each copy starts at zero and gets its account, description and unreconciled status before
      // its scaled amount is set.
      newSplit.setAmount(0L, 0L);
      newSplit.setAccount(split.getAccount());
      newSplit.setDescription(split.getDescription());
      newSplit.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
      double splitValue = currency.getDoubleValue(split.getAmount());
      // Negative source amounts use negRatio and the others use posRatio. The result is computed
      // in the source parent's currency and then converted to the split account's currency for the
      // amount; both amount and value are stored negated.
      long newSplitValue = currency.getLongValue((splitValue < 0.0D) ? splitValue * negRatio : splitValue * posRatio);
      CurrencyType splitCurrency = split.getAccount().getCurrencyType();
      long newSplitAmount = CurrencyUtil.convertValue(newSplitValue, currency, splitCurrency);
      newSplit.setAmount(-newSplitAmount, -newSplitValue);
      // The VAT flag and pair id travel with the copy, so applyVAT can pair the copied splits
      // again.
      copyVATInfo(split, newSplit);

      target.addSplit(newSplit);
    }

    // if requested, put any remaining difference from the original total
    // into one of the splits so the totals match again
    if (adjustTotal) {
      // Rounding each split separately can leave the parent value off the target total; addAmount
      // pushes the difference into one split.
      if (target.getValue() != currency.getLongValue(targetTotal)) {
        long diff = currency.getLongValue(targetTotal) - target.getValue();
        addAmount(target, diff);
      }
    }
  }

  /**
   * With one split the whole difference goes there. Otherwise it goes to the last split whose sign
   * matches the difference: a negative difference to a split below zero, a positive one to a split
   * at or above zero. If no split matches, nothing changes.
   */
  private static void addAmount(ParentTxn target, long amount) {
    boolean neg = (amount < 0L);
    if (target.getSplitCount() == 1) {
      SplitTxn split = target.getSplit(0);
      split.setAmount(split.getAmount() + amount);
    } else {
      for (int i = target.getSplitCount() - 1; i >= 0; i--) {
        SplitTxn split = target.getSplit(i);
        if (neg && split.getAmount() < 0) {
          split.setAmount(split.getAmount() + amount);
          return;
        } else if (!neg && split.getAmount() >= 0L) {
          split.setAmount(split.getAmount() + amount);
          return;
        }
      }
    }
  }


  //======================================================================

  public static final SplitTxn getSecurityPart(ParentTxn ptxn) {
    // Returns the first split that is either tagged 'sec' or untagged and in a SECURITY account. A
    // split carrying any other tag is skipped even if its account is a security.
    int sc = ptxn.getSplitCount();
    for (int i = 0; i < sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      String splitType = split.getParameter("invest.splittype", "");
      if (splitType.equals("sec")) {
        return split;
      }
      if (splitType.length() <= 0) {
        if (split.getAccount().getAccountType().equals(Account.AccountType.SECURITY)) {
          return split;
        }
      }
    }
    return null;
  }

  /**
   * Looks for the cash or transfer side in two passes. The first pass considers only splits that
   * have an 'invest.splittype' parameter: one tagged 'xfr', or one with an empty tag whose account
   * is not SECURITY, INCOME or EXPENSE.
   */
  public static final SplitTxn getXfrPart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    // this is sort of a brute force search for the non-investment part.
    for (int i = 0; i < sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      String splitType = split.getParameter("invest.splittype", null);
      if (splitType != null) {
        if (splitType.equals("xfr")) {
          return split;
        }
        if (splitType.length() <= 0) {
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

    // The fallback pass ignores tags and returns the first split in any account outside SECURITY,
    // INCOME and EXPENSE, so it can return a split tagged for another role.
    for (int i = 0; i < sc; i++) {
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
   * Same rule as getSecurityPart, with tag 'inc' and INCOME accounts.
   */
  public static final SplitTxn getIncomePart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i = 0; i < sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      String splitType = split.getParameter("invest.splittype", "");
      if (splitType.equals("inc")) {
        return split;
      }
      if (splitType.length() <= 0) {
        if (split.getAccount().getAccountType().equals(Account.AccountType.INCOME)) {
          return split;
        }
      }
    }
    return null;
  }

  /**
   * Same rule as getSecurityPart, with tag 'exp' and EXPENSE accounts.
   */
  public static final SplitTxn getExpensePart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i = 0; i < sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      String splitType = split.getParameter("invest.splittype", "");
      if (splitType.equals("exp")) {
        return split;
      }
      if (splitType.length() <= 0) {
        if (split.getAccount().getAccountType().equals(Account.AccountType.EXPENSE)) {
          return split;
        }
      }
    }
    return null;
  }

  /**
   * Tag 'fee' wins, but untagged EXPENSE splits also qualify, so on a transaction without tags
   * this returns the same split as getExpensePart.
   */
  public static final SplitTxn getCommissionPart(ParentTxn ptxn) {
    int sc = ptxn.getSplitCount();
    for (int i = 0; i < sc; i++) {
      SplitTxn split = ptxn.getSplit(i);
      String splitType = split.getParameter("invest.splittype", "");
      if (splitType.equals("fee")) {
        return split;
      }
      if (splitType.length() <= 0) {
        if (split.getAccount().getAccountType().equals(Account.AccountType.EXPENSE)) {
          return split;
        }
      }
    }
    return null;
  }

  //======================================================================

  public static final Hashtable<String, Long> parseCostBasisTag(SplitTxn split) {
    // Parses 'cost_basis', a list of id:shares entries each ending in ';', into a table from the
    // matched buy transaction's UUID to its share count. Returns null for a null split, a missing
    // parameter, or no ':' after the first character. Example: '17:100;ab:50;' looks up 17 as a
    // legacy numeric id and ab by string id, both among the split account's transactions.
    if (split == null) {
      return null;
    }
    TransactionSet tSet = split.getAccount().getBook().getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(split.getAccount());
    Hashtable<String, Long> buyTable = null;
    String list = split.getParameter("cost_basis", null);
    if (list == null) {
      return buyTable;
    }
    int follow = 0;
    int lead = list.indexOf((':'));
    if (lead <= 0) {
      return buyTable;
    }
    buyTable = new Hashtable<String, Long>();
    while (lead > 0) {
      String txnID = list.substring(follow, lead);
      follow = lead + 1;
      // Relies on a ';' after every shares value; without one indexOf gives -1 and substring
      // throws.
      lead = list.indexOf(';', lead);
      String shares = list.substring(follow, lead);
      AbstractTxn buyTxn = getTxnByID(txnSet, txnID);
      // Entries whose id matches no transaction are dropped. When two entries resolve to the same
      // transaction, the later share count replaces the earlier. Non-numeric share text makes
      // parseLong throw.
      if (buyTxn != null) {
        buyTable.put(buyTxn.getUUID(), Long.parseLong(shares));
      }
      follow = lead + 1;
      lead = list.indexOf(':', lead);
    }
    return buyTable;
  }

  public static AbstractTxn getTxnByID(TxnSet txnSet, String txnID) {
    // Ids that StringUtils.isAllNumber accepts are read as legacy numeric ids; anything else is
    // looked up as a string id.
    if (StringUtils.isAllNumber(txnID)) {
      return txnSet.getTxnByLegacyID(Long.parseLong(txnID));
    }
    return txnSet.getTxnByID(txnID);
  }

  /**
   * Same dispatch against the whole transaction set rather than one account's set.
   */
  public static AbstractTxn getTxnByID(TransactionSet txnSet, String txnID) {
    if (StringUtils.isAllNumber(txnID)) {
      return txnSet.getTxnByLegacyID(Long.parseLong(txnID));
    }
    return txnSet.getTxnByID(txnID);
  }

  /**
   * Cost-basis ids are looked up only among transactions of the split's own account.
   */
  public static final long getNumShares(SplitTxn split) {
    return getNumShares(split.getBook().getTransactionSet()
                .getTransactionsForAccount(split.getAccount()), split);
  }

  /**
   * Sums the share counts of 'cost_basis' entries whose id resolves in txnSet. Returns -1 for a
   * null split, and 0 when the parameter is missing or has no ':' after the first character.
   * Example: '17:100;99:40;' where 99 is unknown gives 100.
   */
  public static final long getNumShares(TxnSet txnSet, SplitTxn split) {
    if (split == null) {
      return -1;
    }
    long shares = 0;
    int follow = 0;
    String list = split.getParameter("cost_basis", null);
    if (list == null) {
      return 0;
    }
    int lead = list.indexOf((':'));
    if (lead <= 0) {
      return 0;
    }
    while (lead > 0) {
      String txnID = list.substring(follow, lead);
      if (getTxnByID(txnSet, txnID) != null) {
        follow = lead + 1;
        lead = list.indexOf(';', lead);
        String shareString = list.substring(follow, lead);
        shares = shares + Long.parseLong(shareString);
        follow = lead + 1;
        lead = list.indexOf((':'), lead);
      } else {
        // An unknown id is skipped by jumping past its ';' without reading its shares value.
        follow = list.indexOf(';', lead) + 1;
        lead = list.indexOf((':'), follow);
      }
    }
    return shares;
  }

  public static final void setXfrPart(SplitTxn xfrSplit) {
    setInvstTxnPart("xfr",xfrSplit);
  }
  public static final void setCommissionPart(SplitTxn commSplit) {
    setInvstTxnPart("fee",commSplit);
  }
  public static final void setSecurityPart(SplitTxn secSplit) {
    setInvstTxnPart("sec",secSplit);
  }
  public static final void setIncomePart(SplitTxn secSplit) {
    setInvstTxnPart("inc",secSplit);
  }
  public static final void setExpensePart(SplitTxn secSplit) {
    setInvstTxnPart("exp",secSplit);
  }
  
  /**
   * Moves a role tag onto one split. Any other split of the same parent holding the same tag loses
   * it, so through these setters at most one split per parent carries each tag. A null split does
   * nothing.
   */
  private static final void setInvstTxnPart(String tag, SplitTxn split) {
    if (split!=null) {
      ParentTxn ptxn = split.getParentTxn();
      for (int i=ptxn.getSplitCount()-1; i>=0; i--) {
        SplitTxn otherSplit = ptxn.getSplit(i);
        // The 'xxxx' default only makes an untagged split compare unequal to the tag.
        if(otherSplit!=split && 
           otherSplit.getParameter("invest.splittype", "xxxx").equals(tag)) {
          otherSplit.removeParameter("invest.splittype");
        }
      }
      split.setParameter("invest.splittype", tag);
    }
  }

  //======================================================================

  /** Returns all the tags in use by the provided transactions */
  public static final List<String> getListOfAllUsedTransactionTags(TxnSet txns) {
    // The map acts as a set to drop duplicate tags, and its values are never read. The result is
    // sorted by natural String order, which is case-sensitive.
    HashMap<String, String> keywordCache = new HashMap<String, String>();
    for (PelnoviaSyncableItem item : txns) {
      for (String tag : item.getKeywords()) {
        keywordCache.put(tag, "hi");
      }
    }
    ArrayList<String> allTags = new ArrayList<String>(keywordCache.keySet());
    Collections.sort(allTags);
    return allTags;
  }

  public static final boolean wasTxnDownloaded(AbstractTxn txn) {
    // A transaction counts as downloaded when any tag key begins with 'ol_fitid_'; a null tag map
    // means not downloaded.
    Map<String, String> tags = txn.getTags();
    if (tags==null) {
      return false;
    }
    for (String tagKey : tags.keySet()) {
      if (tagKey.startsWith("ol_fitid_")) {
        return true;
      }
    }
    return false;
  }

  public static final boolean txnTouchesInvestment(AbstractTxn txn) {
    // True when the transaction's own account, or the account of any of its other txns, is
    // SECURITY or INVESTMENT.
    switch (txn.getAccount().getAccountType()) {
      case SECURITY:
      case INVESTMENT:
        return true;
      default:
        for (int i=txn.getOtherTxnCount()-1; i>=0; i--) {
          switch (txn.getOtherTxn(i).getAccount().getAccountType()) {
            case SECURITY:
            case INVESTMENT:
              return true;
            default:
          }
        }
        return false;
    }
  }

  /**
   * Matches accounts whose cleared status matters, meaning any type except the four listed; format
   * only supplies the full account name.
   */
  private static final AcctFilter CLEARED_MATTERS_FOR_ARCHIVING_FILTER = new AcctFilter() {
        public boolean matches(Account acct) {
          switch (acct.getAccountType()) {
          case SECURITY:
          case INCOME:
          case EXPENSE:
          case LOAN:
            return false;
          }
          return true;
        };
        public String format(Account acct) {
          return acct.getFullAccountName();
        }
      };

  /**
   * Returns true if every part of the transaction whose cleared status matters
   * for archiving is cleared.
   * Cleared status does not matter for parts in any of these accounts:
   * <ul>
   *   <li>EXPENSE account</li>
   *   <li>INCOME account</li>
   *   <li>SECURITY account</li>
   *   <li>LOAN account</li>
   * </ul>
   */
  public static final boolean txnIsClearedForArchiving(AbstractTxn txn) {
    // Status 20 is the only value accepted. The transaction itself is checked first, then each
    // other txn, and the first part that fails ends the check.
    if (txn.getStatus() != 20 && CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(txn.getAccount())) {
      return false;
    }

    for (int i = txn.getOtherTxnCount() - 1; i >= 0; i--) {
      AbstractTxn otxn = txn.getOtherTxn(i);
      if (otxn.getStatus() != 20 && CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(otxn.getAccount())) {
        return false;
      }
    }
    return true;
  }

  public static final void markOnlineTxnsAsOf(Iterator<AbstractTxn> txns, int asOfDate,
                                               byte statusFlag) {
    // Consumes the iterator. Each downloaded transaction posted online on or before asOfDate gets
    // statusFlag; only transactions whose status actually changes are set and reported through
    // txnModified.
    while (txns.hasNext()) {
      AbstractTxn txn = txns.next();
      if (txn.getDatePostedOnline() <= asOfDate) {
        if (wasTxnDownloaded(txn)) {
          if (txn.getStatus() != statusFlag) {
            txn.setStatus(statusFlag);
            txn.getAccount().getBook().getTransactionSet().txnModified(txn);
          }
        }
      }
    }
  }

  /**
   * Maps a transaction to its counterpart in a duplicate parent: a parent maps to dupTxn itself,
   * and a split maps to the split at the same index in dupTxn. This relies on dupTxn's splits
   * being in the same order; returns null when the split is not found in its own parent.
   */
  public static AbstractTxn getCorrespondingDuplicate(ParentTxn dupTxn, AbstractTxn txn) {
    if (txn instanceof ParentTxn) {
      return dupTxn;
    }
    SplitTxn split = (SplitTxn)txn;
    ParentTxn realTxn = txn.getParentTxn();
    int idx = realTxn.indexOfSplit(split);
    if (idx >= 0) {
      return dupTxn.getSplit(idx);
    }
    return null;
  }

  /**
   * Recomputes the amounts of the transaction's splits from their parent amounts
   * (or, for a split, the parent value from its amount) using the conversion
   * rates on the parent transaction's date.
   *
   * @param txn the transaction to update
   */
  public static void setRatesInTxn(AbstractTxn txn) {
    // Each split's value becomes the negated parent amount, and its amount becomes that figure
    // converted from the parent's currency into the split account's currency at the parent's date.
    if (txn instanceof ParentTxn) {
      ParentTxn ptxn = (ParentTxn)txn;
      for (int i=0; i<ptxn.getSplitCount(); i++) {
        SplitTxn split = ptxn.getSplit(i);
        split.setAmount(
          CurrencyUtil.convertValue(
            -split.getParentAmount(),
            ptxn.getAccount().getCurrencyType(),
            split.getAccount().getCurrencyType(),
            ptxn.getDateInt()),
          -split.getParentAmount());
      }
    } else {
      // For a single split the amount is kept and only the value is recomputed, converting the
      // other way, from split currency to parent currency.
      SplitTxn split = (SplitTxn)txn;
      ParentTxn ptxn = split.getParentTxn();
      split.setAmount(
        split.getAmount(),
        CurrencyUtil.convertValue(
          split.getAmount(),
          split.getAccount().getCurrencyType(),
          ptxn.getAccount().getCurrencyType(),
          ptxn.getDateInt()));
    }
  }
  
  /**
   * Fetch an appropriate MediaType based on the extension of the given filename
   */
  public static MediaType mediaTypeForFilename(String filename) {
    // A null filename yields UNKNOWN_MEDIATYPE; otherwise the lookup rests on the extension alone.
    if (filename != null) {
      String extension = StringUtils.getExtensionFromFilename(filename);
      return MediaType.withExtension(extension);
    }
    return MediaType.UNKNOWN_MEDIATYPE;
  }
}
