/*
 * Holds one budget line: an amount budgeted to a category (the transfer account), optionally tied
 * to one account, repeating on one of the interval codes between an inclusive start and end date
 * held as ints. loadFromInfo reads the fields from a StreamTable and saveToInfo writes them back,
 * so setters change only memory until saveToInfo runs. getBudgetImpact decides how much of a
 * transaction counts against the item. getIntervalStart, getIntervalEnd and getIntervalProration
 * locate the current period and measure how many periods, or what fraction of one, fall in a date
 * range. All three share one Calendar per item and lock on it before moving it.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.budget.model.PeriodType;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriod;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.DateUtils;
import com.pelnovia.util.StreamTable;

import java.util.Calendar;
import java.util.Date;

public final class BudgetItem implements Comparable {
	// Constants
/* Interval types. The INTERVAL_ONCE_* types count single occurrences
 * within a date range instead of prorating over days, months or years.
**/

	public static final int INTERVAL_NO_REPEAT = 0;
  public static final int INTERVAL_DAILY = 1;
  public static final int INTERVAL_WEEKLY = 2;
  public static final int INTERVAL_BI_WEEKLY = 3;
  public static final int INTERVAL_TRI_WEEKLY = 4;
  public static final int INTERVAL_SEMI_MONTHLY = 5;
  public static final int INTERVAL_MONTHLY = 6;
  public static final int INTERVAL_BI_MONTHLY = 7;
  public static final int INTERVAL_TRI_MONTHLY = 8;
  public static final int INTERVAL_SEMI_ANNUALLY = 9;
  public static final int INTERVAL_ANNUALLY = 10;
  /**
   * The ONCE_* codes use the same period boundaries as the matching repeating code in
   * getIntervalStart and getIntervalEnd, and differ only in getIntervalProration and toString.
   */
  public static final int INTERVAL_ONCE_WEEKLY = 52;
  public static final int INTERVAL_ONCE_BI_WEEKLY = 53;
  public static final int INTERVAL_ONCE_TRI_WEEKLY = 54;
  public static final int INTERVAL_ONCE_SEMI_MONTHLY = 55;
  public static final int INTERVAL_ONCE_MONTHLY = 56;
  public static final int INTERVAL_ONCE_BI_MONTHLY = 57;
  public static final int INTERVAL_ONCE_TRI_MONTHLY = 58;
  public static final int INTERVAL_ONCE_SEMI_ANNUALLY = 59;
  public static final int INTERVAL_ONCE_ANNUALLY = 60;
  /**
   * Sentinel for an open-ended item. It is the default end when none is stored, and
   * setIntervalEndDate substitutes it for zero or negative input. toString omits any end at or
   * above it, and a non-repeating item with this end is prorated as a single day.
   */
  public static final int INDEFINITE_END_DATE = 30000000;

  // ******************
  // Static Variables
  // ******************
  private static int today = Util.getStrippedDateInt();

  // *****************
  // instance variables
  // *****************

  private Budget budget;
  private String itemKey;
  /**
   * Optional account side; while null, getBudgetImpact does not filter by account and toString
   * prints no second account.
   */
  private Account acct;
  /**
   * Category the amount is budgeted to; getBudgetImpact returns 0 while it is null, and
   * setTransferAccount refuses null, so only loadFromInfo can leave it null.
   */
  private Account category;
  /**
   * Budgeted amount, whose sign decides isIncome, the to/from wording in toString and, outside
   * types 6000 and 7000, which transaction signs count.
   */
  private long amount;
  private boolean includeSubCategories;
  /**
   * One of the INTERVAL_* codes; setInterval rejects any other value, but loadFromInfo stores
   * whatever int the table holds.
   */
  private int interval;
  /**
   * Inclusive start of the item's active range; defaults to the static today, fixed once when the
   * class was loaded, when the table has no start.
   */
  private int intervalStart;
  /**
   * Inclusive end of the range; INDEFINITE_END_DATE marks an item without an end.
   */
  private int intervalEnd;
  /**
   * Backing table that loadFromInfo reads and saveToInfo overwrites under the keys acct, cat, amt,
   * incsub, interval, intstart and intend.
   */
  private StreamTable info;
  /**
   * Per-item scratch calendar reused by the interval methods; they lock on it because each call
   * resets and moves it, and two overlapping calls would corrupt each other's walk.
   */
  private Calendar cal = Calendar.getInstance();

  // ********************
  // Constructors
  // ********************

  BudgetItem(String itemKey, Budget budget, RootAccount root, StreamTable info) {
    // These defaults are set before loadFromInfo, which then replaces each of these fields with
    // the stored value or its own identical default, so the final state comes from the table.
    includeSubCategories = true;
    interval = INTERVAL_MONTHLY;
    this.itemKey = itemKey;
    this.budget = budget;
    this.info = info;
    loadFromInfo(root);
  }

  final String getInfoKey() {
    return itemKey;
  }

  // *********************
  // Private methods
  // *********************

  private final void loadFromInfo(RootAccount root) {
    // The account and the subcategory flag are read back as saveToInfo writes them.
    acct = root.getAccountById(info.getInt("acct", -1));
    // Whatever getAccountById returns for a missing or -1 id becomes the field, so a null category
    // here is what makes getBudgetImpact return 0.
    category = root.getAccountById(info.getInt("cat", -1));
    amount = info.getLong("amt", 0L);
    includeSubCategories = info.getBoolean("incsub", true);
    interval = info.getInt("interval", INTERVAL_MONTHLY);
    // The start default is the class-level today, not the date of this call, so items loaded later
    // in a long session still default to the load day.
    intervalStart = info.getInt("intstart", today);
    intervalEnd = info.getInt("intend", INDEFINITE_END_DATE);
  }

  /**
   * Writes every field back under the keys loadFromInfo reads, storing -1 for a null account or
   * category; it must be called after setters, since none of them write to the table.
   */
  final void saveToInfo() {
    info.put("acct", acct == null ? -1 : acct.getAccountNum());
    info.put("cat", category == null ? -1 : category.getAccountNum());
    info.put("amt", amount);
    info.put("incsub", includeSubCategories);
    info.put("interval", interval);
    info.put("intstart", intervalStart);
    info.put("intend", intervalEnd);
  }

  /**
   * Prefers the category's currency, falls back to the account's, and returns null only when both
   * are unset.
   */
  public CurrencyType getCurrency() {
    Account ac = category;
    if (ac != null) return ac.getCurrencyType();

    ac = acct;
    if(ac != null) return ac.getCurrencyType();

    return null;
  }

  public Account getAccount() {
    return acct;
  }
  public void setAccount(Account acct) {
    this.acct = acct;
  }

  /**
   * Returns the part of a transaction that counts against this item, converted from the
   * transaction account's currency to the category's on the transaction date, or 0 when any check
   * rejects it. Checks run in order: null input, date inside the inclusive start-end range, a link
   * to the item's account on the other side, the transaction account being the category or an
   * allowed descendant, the type-3000 rule, then the sign rule.
   */
  public long getBudgetImpact(AbstractTxn txn) {
    if(txn == null || category == null) {
      return 0L;
    }

    int txnDate = txn.getDateInt();
    if (txnDate < intervalStart || txnDate > intervalEnd) return 0L;

    if (acct != null) {
      boolean matchesAcct = false;
      int txnAcctType = acct.getAccountType();
      // Whether descendants of acct also match depends on acct's own type, through
      // shouldMatchSubAccounts.
      boolean matchSubAccts = shouldMatchSubAccounts(txnAcctType);

      // Any one counterpart account that matches is enough for the transaction to pass this check.
      for(int i = 0; i < txn.getOtherTxnCount(); i++) {
        Account oAcct = txn.getOtherTxn(i).getAccount();

        if(oAcct == acct || (matchSubAccts && oAcct.isDescendantOf(acct))) {
          matchesAcct = true;
        }
      }
 
      if(!matchesAcct) return 0L;
    }

    Account cat = txn.getAccount();
    if(cat == null) return 0L;

    int catType = cat.getAccountType();
    // Here descendants are allowed by the category's type, not the transaction account's; with
    // includeSubCategories off, only the category itself matches.
    if(cat != category && (!shouldMatchSubAccounts(category.getAccountType()) || !cat.isDescendantOf(category))) {
      return 0L;
    }

    // for 3000-type categories, skip parent txns and splits whose parent is already under the category
    if (category.getAccountType() == 3000 && ((txn instanceof SplitTxn && txn.getParentTxn().getAccount().isDescendantOf(category)) || txn instanceof ParentTxn)) {
      return 0L;
    }

    // outside of the 6000 and 7000 account types, only count values whose
    // sign matches the budgeted amount
    boolean limitDir = (catType != 7000 && catType != 6000);
    // catType is the transaction account's type, not the category's. A zero budget counts as
    // non-negative, so with a budget of -500 a value of +20 is rejected, while with a budget of 0
    // only zero or positive values pass.
    long val = txn.getValue();
    if (limitDir) {
      boolean negVal = val < 0L;
      boolean negBudgeted = this.getAmount() < 0L;
      if (negVal != negBudgeted) {
        return 0L;
      }
    }

    return CurrencyUtil.convertValue(val, cat.getCurrencyType(), category.getCurrencyType(), txnDate);

  } // getBudgetImpact()

  /**
   * Sub-accounts are followed only when includeSubCategories is set and the type is 6000 or 7000;
   * every other type needs the exact account.
   */
  private boolean shouldMatchSubAccounts(int accountType) {
    return includeSubCategories && (accountType == 7000 || accountType == 6000);
  } // shouldMatchSubAccounts()

  /**
   * Returns the first day of the period that contains asOfDate, or 0 when asOfDate is outside the
   * item's range or the range is empty. Each repeating case walks from intervalStart one period at
   * a time, so periods stay anchored on the start date rather than on calendar weeks or months.
   */
  public int getIntervalStart(int asOfDate) {
    if (!containsDate(asOfDate)) {
      return 0;
    }

    synchronized(cal) {
      switch (interval) {
        case INTERVAL_NO_REPEAT: {
          // A non-repeating item is one period spanning its whole range.
          return intervalStart;
        } // case NoRepeating

        case INTERVAL_DAILY: {
          // Each day is its own period.
          return asOfDate;
        }

        case INTERVAL_WEEKLY:
        case INTERVAL_ONCE_WEEKLY:
        {
          Util.setCalendarDate(cal,intervalStart);
          // The loop steps past asOfDate and then steps back once. So the result is
          // the last interval start on or before asOfDate, and it can equal asOfDate.
          do {
            cal.add(Calendar.DATE,7);
          }
          while (Util.convertCalToInt(cal)<=asOfDate);
          cal.add(Calendar.DATE,-7);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_BI_WEEKLY:
        case INTERVAL_ONCE_BI_WEEKLY:
          {
          // Same step-past-then-back walk as the weekly case with 14 days: start January 1 and
          // asOfDate January 20 steps to the 15th and 29th, then back to the 15th.
          Util.setCalendarDate(cal,intervalStart);
          do {
            cal.add(Calendar.DATE,14);
          }
          while (Util.convertCalToInt(cal)<=asOfDate);
          cal.add(Calendar.DATE,-14);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_TRI_WEEKLY:
        case INTERVAL_ONCE_TRI_WEEKLY:
          {
          // Same walk in 21-day steps.
          Util.setCalendarDate(cal,intervalStart);
          do {
            cal.add(Calendar.DATE,21);
          }
          while (Util.convertCalToInt(cal)<=asOfDate);
          cal.add(Calendar.DATE,-21);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_SEMI_MONTHLY:
        case INTERVAL_ONCE_SEMI_MONTHLY: {
          // Finds the monthly period holding asOfDate, then splits it 15 days in. For a period
          // starting March 5, asOfDate March 22 is 17 days in and gives March 20, while asOfDate
          // March 18 is 13 days in and gives March 5.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,1);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.MONTH,-1);
          int monthStart = Util.convertCalToInt(cal);
          Util.calculateDaysBetween(monthStart,nextIntervalStart);
          int daysBetween=Util.calculateDaysBetween(monthStart,asOfDate);
          if (daysBetween<15) return monthStart;
          cal.add(Calendar.DATE,15);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_MONTHLY:
        case INTERVAL_ONCE_MONTHLY:
          {
          // Month adds clamp to the month's last day and each step builds on the previous result,
          // so a start on the 31st moves to an earlier day after a short month and keeps it. For
          // start January 15 and asOfDate February 20, the walk reaches February 15 and March 15,
          // then steps back to February 15.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,1);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.MONTH,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_BI_MONTHLY:
        case INTERVAL_ONCE_BI_MONTHLY:
          {
          // Same walk in two-month steps, with the same day clamping.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,2);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.MONTH,-2);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_TRI_MONTHLY:
        case INTERVAL_ONCE_TRI_MONTHLY:
          {
          // Same walk in three-month steps.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,3);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.MONTH,-3);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_SEMI_ANNUALLY:
        case INTERVAL_ONCE_SEMI_ANNUALLY:
          {
          // Same walk in six-month steps.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,6);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.MONTH,-6);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_ANNUALLY:
        case INTERVAL_ONCE_ANNUALLY:
          {
          // Yearly steps; a February 29 start becomes February 28 in the next year and stays there
          // for later years.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.YEAR,1);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.YEAR,-1);
          return Util.convertCalToInt(cal);
        }
      } // switch

      // Reached only for an interval code with no case above.
      return 0;

    } // sync

  } // method getIntervalStart(int)

  // ***************************
  // Predicates
  // ***************************

  public int compareTo(Object itemObj) {
    // Orders items by account, then category, start date, amount and interval; a null or
    // non-BudgetItem argument gives -1, so this item sorts before it.
    if (itemObj == null) {
      return -1;
    }
    if (!(itemObj instanceof BudgetItem)) {
      return -1;
    }
    BudgetItem item = (BudgetItem) itemObj;
    int tmp;
    long ltmp;

    // compare account
    Account acct1 = getAccount();
    Account acct2 = item.getAccount();
    // A missing account sorts first; the same Account object skips the type and name checks and
    // moves on to the category.
    if (acct1 == null && acct2 != null) {
      return -1;
    } else if (acct1 != null && acct2 == null) {
      return 1;
    } else if (acct1 != null && acct2 != null && acct1 != acct2) {
      // Account types are compared as numbers before full names, so type 6000 sorts before 7000
      // whatever the names are.
      tmp = acct1.getAccountType() - acct2.getAccountType();
      if (tmp != 0) {
        return tmp;
      }
      tmp = acct1.getFullAccountName().compareTo(acct2.getFullAccountName());
      if (tmp != 0) {
        return tmp;
      }
    }

    // compare transfer account
    Account cat1 = getTransferAccount();
    // The category side follows the same null-first, type, then full-name order.
    Account cat2 = item.getTransferAccount();
    if (cat1 == null && cat2 != null) {
      return -1;
    } else if (cat1 != null && cat2 == null) {
      return 1;
    } else if (cat1 != null && cat2 != null && cat1 != cat2) {
      tmp = cat1.getAccountType() - cat2.getAccountType();
      if (tmp != 0) {
        return tmp;
      }
      tmp = cat1.getFullAccountName().compareTo(cat2.getFullAccountName());
      if (tmp != 0) {
        return tmp;
      }
    }

    // compare start dates
    tmp = getIntervalStartDate() - item.getIntervalStartDate();
    if (tmp != 0) {
      return tmp;
    }

    // compare amounts
    ltmp = getAmount() - item.getAmount();
    // The long difference is reduced to its sign because it cannot be returned as an int directly.
    if (ltmp < 0) {
      return -1;
    } else if (ltmp > 0) {
      return 1;
    }

    // compare intervals
    tmp = getInterval() - item.getInterval();
    if (tmp != 0) {
      return tmp;
    }

    return 0;
  }

  /**
   * True when asOfDate lies in the inclusive range. A start on or after the end makes the item
   * contain no date, which getIntervalStart and getIntervalEnd report as 0.
   */
  public boolean containsDate(int asOfDate) {
    if (asOfDate>intervalEnd) return false;
    if (asOfDate<intervalStart) return false;
    if (intervalStart>=intervalEnd) return false;
    return true;
  } // method containsDate(int)


  /**
   * Returns the last day of the period that contains asOfDate, or 0 outside the range. The
   * repeating cases run the same walk as getIntervalStart, stop on the first period start after
   * asOfDate, and then step back one day instead of one period.
   */
  public int getIntervalEnd(int asOfDate) {
    if (!containsDate(asOfDate)) {
      return 0;
    }

    synchronized(cal) {
      switch (interval) {
        case INTERVAL_NO_REPEAT: {
          return intervalEnd;
        } // case NoRepeating

        case INTERVAL_DAILY: {
          return asOfDate;
        }

        case INTERVAL_WEEKLY:
        case INTERVAL_ONCE_WEEKLY:

        {
          // With start January 1 and asOfDate January 10, the walk stops on January 15 and the
          // result is January 14.
          Util.setCalendarDate(cal,intervalStart);
          do {
            cal.add(Calendar.DATE,7);
          }
          while (Util.convertCalToInt(cal)<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_BI_WEEKLY:
        case INTERVAL_ONCE_BI_WEEKLY:
          {
          // Same as weekly with 14-day steps: the day before the next two-week start.
          Util.setCalendarDate(cal,intervalStart);
          do {
            cal.add(Calendar.DATE,14);
          }
          while (Util.convertCalToInt(cal)<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_TRI_WEEKLY:
        case INTERVAL_ONCE_TRI_WEEKLY:
          {
          // Same as weekly with 21-day steps.
          Util.setCalendarDate(cal,intervalStart);
          do {
            cal.add(Calendar.DATE,21);
          }
          while (Util.convertCalToInt(cal)<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_SEMI_MONTHLY:
        case INTERVAL_ONCE_SEMI_MONTHLY: {
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,1);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.MONTH,-1);
          int monthStart = Util.convertCalToInt(cal);
          Util.calculateDaysBetween(monthStart,nextIntervalStart);
          // For a period starting March 5, asOfDate March 10 gives March 19 and asOfDate March 25
          // gives April 4.
          int daysBetween=Util.calculateDaysBetween(monthStart,asOfDate);
          // First half ends 14 days after monthStart. Otherwise the interval ends on the day
          // before the same date in the next month.
          if (daysBetween<15) return Util.incrementDate(monthStart,0,0,14);
          return Util.incrementDate(monthStart,0,1,-1);
        }

        case INTERVAL_MONTHLY:
        case INTERVAL_ONCE_MONTHLY:

          {
          // Here the day is taken off the next period start: start January 15 and asOfDate
          // February 20 stop on March 15 and give March 14.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,1);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_BI_MONTHLY:
        case INTERVAL_ONCE_BI_MONTHLY:

          {
          // Day before the next two-month start.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,2);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_TRI_MONTHLY:
        case INTERVAL_ONCE_TRI_MONTHLY:

          {
          // Day before the next three-month start.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,3);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_SEMI_ANNUALLY:
        case INTERVAL_ONCE_SEMI_ANNUALLY:
          {
          // Day before the next six-month start.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.MONTH,6);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }

        case INTERVAL_ANNUALLY:
        case INTERVAL_ONCE_ANNUALLY:

          {
          // Day before the next yearly start.
          Util.setCalendarDate(cal,intervalStart);
          int nextIntervalStart;
          do {
            cal.add(Calendar.YEAR,1);
            nextIntervalStart=Util.convertCalToInt(cal);
          }
          while (nextIntervalStart<=asOfDate);
          cal.add(Calendar.DATE,-1);
          return Util.convertCalToInt(cal);
        }
      } // switch

      return 0;

    } // sync

  } // method getIntervalEnd(int)

  /**
   * Measures how many periods of this item fall in the overlap of startDate to endDate with the
   * item's range. Repeating codes give a count that can be fractional, ONCE_* codes count actual
   * occurrence dates, and a non-repeating item gives the share of its own days. Returns 0 when the
   * overlap is empty.
   */
  public float getIntervalProration(int startDate, int endDate) {
    int intervalStart = this.intervalStart;
    int intervalEnd = this.intervalEnd;
    // An open-ended non-repeating item is treated as lasting only its start day, so the overlap
    // can only be that day, which gets the full share.
    if (interval==INTERVAL_NO_REPEAT && intervalEnd>=INDEFINITE_END_DATE) {
      intervalEnd = this.intervalStart;
    }

    int intersectStart = Math.max(startDate,intervalStart);
    int intersectEnd = Math.min(endDate,intervalEnd);
    if (intersectStart>intersectEnd) return 0;

    float proration = 0;

    // Day after the overlap's last day, used as an exclusive end so that counting days from
    // intersectStart includes both ends.
    int lastPlusOne = Util.incrementDate(intersectEnd,0,0,1);

    synchronized(cal) {
      int nextIntervalStart;
      int monthStart;
      int daysInInterval;

      switch (interval) {
        case INTERVAL_NO_REPEAT: {
          // Gives the share of the item's days, from its start to its end, that overlap the range.
          // The +1 on both sides counts both end days.
          return ((float) (Util.calculateDaysBetween(intersectStart,intersectEnd)+1))
                  / ((Util.calculateDaysBetween(intervalStart,intervalEnd)+1));
        } // case NoRepeating

        case INTERVAL_DAILY: {
          // The whole number of days in the overlap, one period per day.
          return Util.calculateDaysBetween(intersectStart,lastPlusOne);
        }

        case INTERVAL_WEEKLY:
        {
          // Days in the overlap divided by the period length: an overlap of January 1 to January
          // 14 is 14 days, so 2.0.
          return ((float) Util.calculateDaysBetween(intersectStart,lastPlusOne))/7f;
        }

        case INTERVAL_BI_WEEKLY:
        {
          return ((float) Util.calculateDaysBetween(intersectStart,lastPlusOne))/14f;
        }

        case INTERVAL_TRI_WEEKLY:
        {
          return ((float) Util.calculateDaysBetween(intersectStart,lastPlusOne))/21f;
        }

        case INTERVAL_SEMI_MONTHLY: {
          // Months from Util.monthsInPeriod, doubled since each month holds two periods.
          return Util.monthsInPeriod(intersectStart,lastPlusOne)*2f;
        }

        case INTERVAL_MONTHLY: {
          return Util.monthsInPeriod(intersectStart,lastPlusOne);
        }

        case INTERVAL_BI_MONTHLY: {
          // Counts whole two-month steps from intersectStart, then adds the part of the last step
          // that lies before lastPlusOne. For January 1 to March 31, lastPlusOne is April 1. The
          // walk passes March 1 and May 1 and keeps 1 full period, then adds 31 of the 61 days
          // from March 1 to May 1, about 1.51.
          Util.setCalendarDate(cal,intersectStart);
          do {
            cal.add(Calendar.MONTH,2);
            nextIntervalStart=Util.convertCalToInt(cal);
            proration++;
          }
          while (nextIntervalStart<=lastPlusOne);
          cal.add(Calendar.MONTH,-2);
          proration--;
          monthStart = Util.convertCalToInt(cal);
          daysInInterval = Util.calculateDaysBetween(monthStart,nextIntervalStart);
          return proration+((float) Util.calculateDaysBetween(monthStart,lastPlusOne))/daysInInterval;
        }

        case INTERVAL_TRI_MONTHLY: {
          // Same counting in three-month steps; proration-- and the step back are independent, so
          // their order here does not change the result.
          Util.setCalendarDate(cal,intersectStart);
          do {
            cal.add(Calendar.MONTH,3);
            nextIntervalStart=Util.convertCalToInt(cal);
            proration++;
          }
          while (nextIntervalStart<=lastPlusOne);
          proration--;
          cal.add(Calendar.MONTH,-3);
          monthStart = Util.convertCalToInt(cal);
          daysInInterval = Util.calculateDaysBetween(monthStart,nextIntervalStart);
          return proration+((float) Util.calculateDaysBetween(monthStart,lastPlusOne))/daysInInterval;
        }

        case INTERVAL_SEMI_ANNUALLY: {
          // Years from Util.yearsInPeriod, doubled since each year holds two periods.
          return Util.yearsInPeriod(intersectStart,lastPlusOne)*2f;
        }

        case INTERVAL_ANNUALLY: {
          return Util.yearsInPeriod(intersectStart,lastPlusOne);
        }

        case INTERVAL_ONCE_WEEKLY:
        {
          // Occurrences fall on the weekday of intervalStart rather than on seven-day steps from
          // it. The calendar moves forward from intersectStart to that weekday, and each week up
          // to intersectEnd adds one. A Monday start with an overlap from one Wednesday to the
          // Wednesday two weeks later counts 2.
          Util.setCalendarDate(cal,intervalStart);
          int weekStart = cal.get(Calendar.DAY_OF_WEEK);
          Util.setCalendarDate(cal,intersectStart);
          while (cal.get(Calendar.DAY_OF_WEEK)!=weekStart) {
            cal.add(Calendar.DATE,1);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.DATE,7);
          }
          return proration;
        }

        case INTERVAL_ONCE_BI_WEEKLY:
        {
          // Jumps from intervalStart in 14-day steps to the first occurrence on or after
          // intersectStart, keeping the start date's phase, then counts occurrences up to
          // intersectEnd.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            cal.add(Calendar.DATE,14);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.DATE,14);
          }
          return proration;
        }

        case INTERVAL_ONCE_TRI_WEEKLY:
        {
          // Same phase-keeping count with 21-day steps.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            cal.add(Calendar.DATE,21);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.DATE,21);
          }
          return proration;
        }

        case INTERVAL_ONCE_SEMI_MONTHLY:
        {
          // Occurrences alternate between a day below 15 and 14 days later. A day under 15 gains
          // 14 days; otherwise the date goes back 14 days and forward a month. The day is the date
          // int modulo 100. A start on the 1st yields the 1st and 15th of each month, and a start
          // on the 20th yields the 20th, then the 6th and 20th of later months.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            int day = Util.convertCalToInt(cal) % 100;
            if (day<15)
              cal.add(Calendar.DATE,14);
            else {
              cal.add(Calendar.DATE,-14);
              cal.add(Calendar.MONTH,1);
            }
          }

          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;

            int day = Util.convertCalToInt(cal) % 100;
            if (day<15)
              cal.add(Calendar.DATE,14);
            else {
              cal.add(Calendar.DATE,-14);
              cal.add(Calendar.MONTH,1);
            }

          }
          return proration;
        }

        case INTERVAL_ONCE_MONTHLY:
        {
          // Monthly jumps from intervalStart to the first occurrence on or after intersectStart;
          // each add builds on the last, so a day clamped by a short month stays clamped.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            cal.add(Calendar.MONTH,1);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.MONTH,1);
          }
          return proration;
        }

        case INTERVAL_ONCE_BI_MONTHLY:
        {
          // Same count with two-month jumps.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            cal.add(Calendar.MONTH,2);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.MONTH,2);
          }
          return proration;
        }

        case INTERVAL_ONCE_TRI_MONTHLY:
        {
          // Same count with three-month jumps.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            cal.add(Calendar.MONTH,3);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.MONTH,3);
          }
          return proration;
        }

        case INTERVAL_ONCE_SEMI_ANNUALLY:
        {
          // Same count with six-month jumps.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            cal.add(Calendar.MONTH,6);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.MONTH,6);
          }
          return proration;
        }

        case INTERVAL_ONCE_ANNUALLY:
        {
          // Same count with yearly jumps.
          Util.setCalendarDate(cal,intervalStart);
          while (Util.convertCalToInt(cal)<intersectStart) {
            cal.add(Calendar.YEAR,1);
          }
          while (Util.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.YEAR,1);
          }
          return proration;
        }

      }
      return 0;
    }
  } // method getIntervalProration(int,int)

  /**
   * Share of the current period that has passed by asOfDate, counting asOfDate itself, found by
   * prorating from getIntervalStart(asOfDate) to asOfDate. For weekly with the period starting
   * Monday and asOfDate Wednesday, this gives 3/7; for ONCE_* codes it counts occurrences in that
   * stretch instead. Returns 0 outside the range and 1 when the start is on or after the end.
   */
  public float getIntervalProration(int asOfDate) {
    if (asOfDate>intervalEnd) return 0;
    if (asOfDate<intervalStart) return 0;
    if (intervalStart>=intervalEnd) return 1;
    return getIntervalProration(getIntervalStart(asOfDate),asOfDate);
  } // method getIntervalProration(int)

  // ***************************
  // accessor methods
  // ***************************

  // transfer account for income or expense category
  public Account getTransferAccount() {
    return category;
  }

  public boolean isIncome() {
    // For a type-7000 category, zero or positive amounts count as income; for any other category,
    // or none, only negative amounts do.
    if ((category!=null) && (category.getAccountType()==7000)) {
      return amount>=0;
    }
    else {
      return amount<0;
    }
  }

  public void setTransferAccount(Account category) {
    if(category==null) throw new NullPointerException();
    this.category = category;
  }

  /**
   * Get the budgeted amount relative to a period type
   */
  public  long getAmountRelativeToPeriod (BudgetPeriod budgetPeriod) {
    long relativeAmount = 0;
    PeriodType periodType = budgetPeriod.getPeriodType();

    // When the period type matches the item's own interval the amount is returned unscaled; BIWEEK
    // has no such shortcut and always takes the per-day path.
    if(periodType.equals(PeriodType.MONTH) && interval == INTERVAL_MONTHLY) {
      return amount;
    }

    if(periodType.equals(PeriodType.WEEK) && interval == INTERVAL_WEEKLY) {
      return amount;
    }

    if(periodType.equals(PeriodType.YEAR) && interval == INTERVAL_ANNUALLY) {
      return amount;
    }

    // Otherwise the amount is spread per day over the item's start-to-end span and multiplied by
    // the shorter of that span and the period's day count: 3000 over a span counted as 30 days is
    // 100 a day, so a 7-day period gets 700.
    Date dateStart = Util.convertIntDateToLong(this.intervalStart);
    Date dateEnd = Util.convertIntDateToLong(this.intervalEnd);
    int budgetItemDays = DateUtils.daysBetween(dateEnd, dateStart);
    float amountPerDay = (float) Math.ceil(this.amount/budgetItemDays );
    int budgetPeriodDays = 0;

    budgetPeriodDays = DateUtils.daysInPeriodType(budgetPeriod.getStartDate(), budgetPeriod.getPeriodType());

    int validDays = Math.min(budgetItemDays, budgetPeriodDays);
    relativeAmount = (long) (amountPerDay * validDays);

    return relativeAmount;
  }

  public long getAmount() {
    return amount;
  }

  public void setAmount(long amount) {
    this.amount = amount;
    // Unlike the other setters here, this one also marks the owning budget modified.
    budget.setModified();
  }

  public void setBudgetPeriod(BudgetPeriod budgetPeriod) {
    // Maps MONTH, WEEK, YEAR and BIWEEK to their interval codes; any other period type leaves -1,
    // so setInterval throws before either date changes.
    int interval = -1;
    PeriodType periodType = budgetPeriod.getPeriodType();
    switch (periodType) {
      case MONTH: {
        interval = BudgetItem.INTERVAL_MONTHLY;
        break;
      }

      case WEEK: {
        interval = BudgetItem.INTERVAL_WEEKLY;
        break;
      }

      case YEAR: {
        interval = BudgetItem.INTERVAL_ANNUALLY;
        break;
      }
      
      case BIWEEK: {
        interval = BudgetItem.INTERVAL_BI_WEEKLY;
        break;
      }
            
    }

    setInterval(interval);
    // An end that converts to zero or less becomes INDEFINITE_END_DATE through setIntervalEndDate.
    setIntervalStartDate(Util.convertDateToInt(budgetPeriod.getStartDate()));
    setIntervalEndDate(Util.convertDateToInt(budgetPeriod.getEndDate()));
  }
  
  public int getInterval() {
    return interval;
  }

  public void setInterval(int interval) {
    // Accepts only the listed codes and throws IllegalArgumentException for any other, leaving the
    // field unchanged.
    switch (interval) {
      case INTERVAL_NO_REPEAT:
      case INTERVAL_DAILY:
      case INTERVAL_WEEKLY:
      case INTERVAL_BI_WEEKLY:
      case INTERVAL_TRI_WEEKLY:
      case INTERVAL_SEMI_MONTHLY:
      case INTERVAL_MONTHLY:
      case INTERVAL_BI_MONTHLY:
      case INTERVAL_TRI_MONTHLY:
      case INTERVAL_SEMI_ANNUALLY:
      case INTERVAL_ANNUALLY:
      case INTERVAL_ONCE_WEEKLY:
      case INTERVAL_ONCE_BI_WEEKLY:
      case INTERVAL_ONCE_TRI_WEEKLY:
      case INTERVAL_ONCE_SEMI_MONTHLY:
      case INTERVAL_ONCE_MONTHLY:
      case INTERVAL_ONCE_BI_MONTHLY:
      case INTERVAL_ONCE_TRI_MONTHLY:
      case INTERVAL_ONCE_SEMI_ANNUALLY:
      case INTERVAL_ONCE_ANNUALLY:
        this.interval = interval;
        break;
      default:
        throw new IllegalArgumentException("Unknown interval type: " + interval);
    }
  }

  public int getIntervalStartDate() {
    return intervalStart;
  }

  public void setIntervalStartDate(int intervalStart) {
    // Stored without any check against the end, so a start on or after the end makes containsDate
    // false for every date.
    this.intervalStart = intervalStart;
  }

  public int getIntervalEndDate() {
    return intervalEnd;
  }

  public void setIntervalEndDate(int intervalEnd) {
    if (intervalEnd<=0) {
      intervalEnd = INDEFINITE_END_DATE;
    }
    this.intervalEnd = intervalEnd;
  }

  private static final CustomDateFormat defaultDtFmt = new CustomDateFormat("Y/M/D");
  public String toString() {
    return toString(defaultDtFmt);
  }

  public String toString(CustomDateFormat dtFmt) {
    // Builds a sentence of the form amount, to category, from account, starting on the start date,
    // the repeat phrase, and the end date; a negative amount swaps the words to and from.
    if (category==null) return "invalid budget item (no category)";
    boolean negative = amount<0;
    StringBuffer sb = new StringBuffer();
    sb.append(category.getCurrencyType().formatFancy(amount,'.'));
    sb.append(negative?" from ":" to ");
    sb.append(category);
    if (acct!=null) {
      sb.append(negative?" to ":" from ");
      sb.append(acct);
    }
    sb.append(" starting on ");
    sb.append(dtFmt.format(intervalStart));
    // INTERVAL_NO_REPEAT and any unlisted code add no repeat phrase.
    switch (interval) {
      case INTERVAL_DAILY: {
        sb.append(" repeating daily");
        break;
      }
      case INTERVAL_WEEKLY: {
        sb.append(" repeating every week");
        break;
      }
      case INTERVAL_BI_WEEKLY: {
        sb.append(" repeating bi-weekly");
        break;
      }
      case INTERVAL_TRI_WEEKLY: {
        sb.append(" repeating every three weeks");
        break;
      }
      case INTERVAL_SEMI_MONTHLY: {
        sb.append(" repeating twice a month");
        break;
      }
      case INTERVAL_MONTHLY: {
        sb.append(" repeating monthly");
        break;
      }
      case INTERVAL_BI_MONTHLY: {
        sb.append(" repeating bi-monthly");
        break;
      }
      case INTERVAL_TRI_MONTHLY: {
        sb.append(" repeating every three months");
        break;
      }
      case INTERVAL_SEMI_ANNUALLY: {
        sb.append(" repeating twice a year");
        break;
      }
      case INTERVAL_ANNUALLY: {
        sb.append(" repeating yearly");
        break;
      }

      case INTERVAL_ONCE_WEEKLY: {
        sb.append(" once every week");
        break;
      }
      case INTERVAL_ONCE_BI_WEEKLY: {
        sb.append(" once every two weeks");
        break;
      }
      case INTERVAL_ONCE_TRI_WEEKLY: {
        sb.append(" once every three weeks");
        break;
      }
      case INTERVAL_ONCE_SEMI_MONTHLY: {
        sb.append(" twice per month");
        break;
      }
      case INTERVAL_ONCE_MONTHLY: {
        sb.append(" once every month");
        break;
      }
      case INTERVAL_ONCE_BI_MONTHLY: {
        sb.append(" once every two months");
        break;
      }
      case INTERVAL_ONCE_TRI_MONTHLY: {
        sb.append(" once every three months");
        break;
      }
      case INTERVAL_ONCE_SEMI_ANNUALLY: {
        sb.append(" twice every year");
        break;
      }
      case INTERVAL_ONCE_ANNUALLY: {
        sb.append(" once every year");
        break;
      }
    }
    // The end is printed only for a real date, not for zero or the open-ended sentinel.
    if (intervalEnd>0 && intervalEnd<INDEFINITE_END_DATE) {
      sb.append(" ending on ");
      sb.append(dtFmt.format(intervalEnd));
    }

    return sb.toString();
  }

  public DateRange getDateRange () {
    // For an open-ended item the range ends at INDEFINITE_END_DATE.
    return new DateRange(this.getIntervalStartDate(), this.getIntervalEndDate());
  }

}
