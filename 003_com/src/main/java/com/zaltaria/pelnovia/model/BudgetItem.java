package com.zaltaria.pelnovia.model;

import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;

import java.util.Calendar;

/**
 * An item for persisting an individual budget item in the data model
 *
 */
public final class BudgetItem extends PelnoviaSyncableItem implements Comparable {
  /**
   * Type tag that identifies budget items among the other synced records in the book.
   */
  public static final String SYNCABLE_TYPE_VALUE = "bdgtitem";

  /**
   * Repeating interval codes. For these, getIntervalProration returns fractional periods, prorated
   * by days or months.
   */
  public static final int INTERVAL_NO_REPEAT=0;
  public static final int INTERVAL_DAILY=1;
  public static final int INTERVAL_WEEKLY=2;
  public static final int INTERVAL_BI_WEEKLY=3;
  public static final int INTERVAL_TRI_WEEKLY=4;
  public static final int INTERVAL_SEMI_MONTHLY=5;
  public static final int INTERVAL_MONTHLY=6;
  public static final int INTERVAL_BI_MONTHLY=7;
  public static final int INTERVAL_TRI_MONTHLY=8;
  public static final int INTERVAL_SEMI_ANNUALLY=9;
  public static final int INTERVAL_ANNUALLY=10;

  // one-off repeat codes
  public static final int INTERVAL_ONCE_WEEKLY=52;          // every week
  public static final int INTERVAL_ONCE_BI_WEEKLY=53;       // every two weeks
  public static final int INTERVAL_ONCE_TRI_WEEKLY=54;      // every three weeks
  public static final int INTERVAL_ONCE_SEMI_MONTHLY=55;    // twice per month
  public static final int INTERVAL_ONCE_MONTHLY=56;         // every month
  public static final int INTERVAL_ONCE_BI_MONTHLY=57;      // every two months
  public static final int INTERVAL_ONCE_TRI_MONTHLY=58;     // every three months
  public static final int INTERVAL_ONCE_SEMI_ANNUALLY=59;   // twice a year
  public static final int INTERVAL_ONCE_ANNUALLY=60;        // every year

  /**
   * Sentinel end date for items that never end. It works because it compares later than the date
   * ints used here. setIntervalEndDate maps any end date of zero or less to this value.
   */
  public static final int INDEFINITE_END_DATE=(30000000);

  /** The budgeted amount for the item */
  private long amount;


  /** A boolean determining whether we include sub-categories in the budget (for income & expense categories) */
  private boolean includeSubCategories = true;

  /**
   * The repeat interval for this budget item. One of {@link BudgetItem#INTERVAL_DAILY}
   * {@link #INTERVAL_WEEKLY}, {@link #INTERVAL_BI_WEEKLY}, {@link #INTERVAL_TRI_WEEKLY}
   * {@link #INTERVAL_SEMI_MONTHLY}, {@link #INTERVAL_MONTHLY}.  The default is MONTHLY.
   */
  private int interval = INTERVAL_MONTHLY;

  /**
   * The start date for this budget item.  See {@link #INTERVAL_NO_REPEAT}.
   */
  private int intervalStart;

  /**
   * The end date for this budget item (see {@link #INTERVAL_NO_REPEAT}.  If the budget item does
   * not end, the date is {@link #INDEFINITE_END_DATE}.
   */
  private int intervalEnd = INDEFINITE_END_DATE;
  
  /**
   * A private instance for date calculations between budget periods
   */
  private java.util.Calendar cal = null;
  
  /**
   * Today's date, taken when the class is loaded; used as the default start date
   */
  private static int today=DateUtil.getStrippedDateInt();

  /**
   * An internal reference to the Account where transactions take place
   * within the budget item interval.
   */
  private Account _acct=null;

  /**
   * An internal reference to the Category associated with this budget item
   */
  private Account _category=null;

  /**
   * An internal reference to the Budget associated with this budget item
   */
  private Budget _budget=null;

  /**
   * Package-private constructor
   * @param book an AccountBook
   */
  BudgetItem(final AccountBook book) {
      // Fields keep their declared defaults until itemWasUpdated loads the stored parameters.
      super(book);
  }

  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  /**
   * The cached account, category and budget are dropped because the stored ids may now point
   * elsewhere. They are looked up again lazily on next use.
   */
  protected void itemWasUpdated() {
    _acct=null;
    _category=null;
    _budget=null;
    amount = getLongParameter("amt", 0);
    includeSubCategories = getBooleanParameter("incsub", true);    
    interval = getIntParameter("interval", INTERVAL_MONTHLY);
    // If no start date is stored, the class-load "today" is used, so the default does not move
    // while the program runs.
    intervalStart = getIntParameter("intstart", today);
    intervalEnd = getIntParameter("intend", INDEFINITE_END_DATE);
  }

  /**
   * Creates a new {@link BudgetItem} which duplicates the state of the current item, but which is present
   * in a new budget.
   * @param newBudget the budget to tranfer this item to
   */
  public BudgetItem duplicateAsNew(final Budget newBudget) {
    // The new item gets its own uuid before the stored parameters are copied over from this item.
    BudgetItem newItem = new BudgetItem(newBudget.getBook());
    newItem.setBudget(newBudget);
    newItem.getUUID();  // force creation of a uuid for the new item
    newItem.addParameters(info);
    return newItem;
  }

  /**
   * Determines if this budget item is a member of the budget.  If
   * myID is null, returns false
   */
  boolean hasBudget(final String myID) {
    // A null id never matches, even for an item with no stored budget id.
    if (myID==null) { return false; }
    return getParameter("bdgtid", "").equals(myID);
  }

  /**
   * Returns the Budget associated with this budget item, or null
   * if not found.
   */
  public Budget getBudget() {
    Budget b = _budget;
    if(b!=null) return b;
    // A failed lookup is not cached, so every call retries until the budget exists.
    b = book.getBudgets().getBudgetWithID(getParameter("bdgtid", null));
    if(b!=null) {
      _budget=b;
    }
    return b;
  }

  /**
   * Sets the budget for this budgetitem and internally caches it
   */
  public void setBudget(final Budget b) {
    // A null budget is ignored, which leaves the current link unchanged.
    if(b==null) return;
    _budget=b;
    setParameter("bdgtid", b.getUUID());
  }

  /**
   * Returns the currency associated with this budget item
   */
  public CurrencyType getCurrency() {
    // The category's currency wins. The account's currency is used only when there is no category.
    Account ac = getTransferAccount();
    if(ac!=null) return ac.getCurrencyType();
    ac = getAccount();
    if(ac!=null) return ac.getCurrencyType();
    return null;
  }

  /**
   * Returns the account associated with this budget item
   */
  public Account getAccount() {
    if (_acct!=null) return _acct;
    // Only a non-null result is cached. A missing account is looked up again on every call.
    final Account a = getAccountParameter("acct", "acctid", null);
    if(a!=null) { _acct=a; }
    return a;
  }

  /**
   * Sets the account associated with this budget item
   */
  public void setAccount(final Account newAccount) {
	// The parameter is written only when the account changes, so re-setting the same account does
	// not mark the item as modified.
	if(newAccount!=getAccount()) {
      setAccountParameter("acct", "acctid", newAccount);      
	}
    _acct = newAccount;
  }

  /**
   * Gets the budgetary impact a transaction has on this budget item:
   * Returns the value of the transaction.  If the transaction should not be
   * considered within this budget item, returns zero.
   * <p>
   * This value may differ from the raw value of the transaction when it
   * is split or when it involves multiple currencies.
   * <p>
   * A zero impact can be returned for a number of reasons:
   * <ol>
   * <li> the transaction occurs on a date outside this budget item's range
   * <li> the transaction is not credited/debited against this budget item's source account
   * <li> the transaction is not credited/debited against this budget item's category
   * <li> the transaction's account is not an income/expense account and the transaction
   *      and budget item have opposite signs
   * </ol>
   */
  public long getBudgetImpact(final AbstractTxn txn) {
    // Without a category nothing can match, so the impact is zero.
    Account category = getTransferAccount();
    if(txn==null || category==null) return 0;

    // skip dates outside this budget
    final int txnDate = txn.getDateInt();
    // Both bounds are inclusive. A transaction dated exactly on intervalEnd still counts.
    if(txnDate<intervalStart || txnDate>intervalEnd) { return 0; }
    
    // check account independent values
    Account txnAcct = getAccount();
    // Without an account, transactions from any source account match. With one, at least one side
    // of the transaction must touch that account. Descendants also match for income and expense
    // accounts when sub-categories are included.
    if(txnAcct != null) {
      boolean matchesAcct=false;
      // test for sub-accounts
      boolean matchSubAccts = shouldMatchSubAccounts(txnAcct.getAccountType());
      for(int i=0; i<txn.getOtherTxnCount(); i++) {
        Account oAcct = txn.getOtherTxn(i).getAccount();
        if(oAcct==txnAcct || (matchSubAccts && oAcct.isDescendantOf(txnAcct))) {
          matchesAcct=true; 
        }
      }
      if(!matchesAcct) { return 0; }      
    }
    
    // check category
    final Account account = txn.getAccount();
    if(account==null) return 0;
    final Account.AccountType accountType = account.getAccountType();
    
    // The transaction's own account must be the category, or a descendant of it under the
    // sub-category rule.
    boolean matchesCategory = 
      account == category || (shouldMatchSubAccounts(category.getAccountType()) && account.isDescendantOf(category));      
    if (!matchesCategory) { return 0; }
    // For investment categories, only splits that move value across the category boundary count.
    // Parents are skipped, and so are splits whose parent already sits inside the category, so the
    // same value is not counted twice.
    if (category.getAccountType().equals(Account.AccountType.INVESTMENT)) {
      // ignore splits whose parent transaction is already within the category
      if(txn instanceof SplitTxn) { if(txn.getParentTxn().getAccount().isDescendantOf(category)) { return 0; } }
      // parent transactions have no impact on investment budgets
      else if(txn instanceof ParentTxn) { return 0; }      
    }
    
    // amounts in accounts other than expense and income only count
    // when they go in the same direction as the budgeted amount
    boolean limitDir = accountType != Account.AccountType.EXPENSE && accountType != Account.AccountType.INCOME;
    // For asset-like accounts, only movement in the budget's direction counts. For example, with a
    // budgeted amount of -500, a +200 transaction returns 0 and a -200 transaction returns -200. A
    // zero budget is treated as non-negative.
    final long val = txn.getValue();
    if(limitDir) {
      boolean negVal = val < 0;
      boolean negBudgeted = getAmount() < 0;
      if(negVal != negBudgeted) { return 0; }
    }
    
    // all done, get the value in the current currency
    if(category != null && val!=0) {
      // The value is converted at the transaction date into the category's currency. A zero value
      // skips the conversion and returns 0.
      return CurrencyUtil.convertValue(val, account.getCurrencyType(), getTransferAccount().getCurrencyType(), txnDate);
    }
    return val;
  }

  /**
   * Sub-accounts only match for income and expense types, and only when includeSubCategories is
   * set.
   */
  private boolean shouldMatchSubAccounts(Account.AccountType accountType) {
    return includeSubCategories && (accountType.equals(Account.AccountType.INCOME) || accountType.equals(Account.AccountType.EXPENSE));
  }

  /**
   * Gets the date at which the period containing the given date starts for this budget item
   * If date is not within this budgetitem's bounds, returns 0.  If the budgetitem isn't repeating,
   * this will return the intervalStart date.
   */
  public int getIntervalStart(final int asOfDate) {
    // Returns 0, not a date, when asOfDate is outside the item's range or the range is empty.
    if(!containsDate(asOfDate)) return 0;
    if(cal==null) cal=Calendar.getInstance();
    // The shared Calendar is locked so that concurrent callers do not interleave their date
    // arithmetic.
    synchronized(cal) {
      switch(interval) {
        case INTERVAL_NO_REPEAT:
          return intervalStart;
        case INTERVAL_DAILY:
          return asOfDate;
        case INTERVAL_WEEKLY:
        case INTERVAL_ONCE_WEEKLY:
          // Steps forward from intervalStart in 7-day periods until passing asOfDate, then steps
          // back one period. For example, starting 20240101 with asOf 20240110: 0108, then 0115,
          // which is past, so it steps back and returns 20240108.
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.DATE, +7);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -7);
          return DateUtil.convertCalToInt(cal);                    
        case INTERVAL_BI_WEEKLY:
        case INTERVAL_ONCE_BI_WEEKLY:        
          DateUtil.setCalendarDate(cal, intervalStart);
          while(true) {
            cal.add(Calendar.DATE, +14);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -14);
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_TRI_WEEKLY:
        case INTERVAL_ONCE_TRI_WEEKLY:
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.DATE, +21);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -21);
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_SEMI_MONTHLY:
        case INTERVAL_ONCE_SEMI_MONTHLY: {
          // months where the starting date is 1-14
          // -> budget items falling on dates 1-14 use first, budget items falling on 15-31 use second
          // months where the starting date is 15-28
          // -> budget items falling on dates 1-14 are one period behind, budget items falling on 15-31 use first
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +1);
            int nextIntervalStart = DateUtil.convertCalToInt(cal);
            if(nextIntervalStart>asOfDate) {
              cal.add(Calendar.MONTH, -1);
              int monthStart = DateUtil.convertCalToInt(cal);
              int daysInInterval = DateUtil.calculateDaysBetween(monthStart, nextIntervalStart);
              int daysBetween = DateUtil.calculateDaysBetween(monthStart, asOfDate);
              if(daysBetween<15) {
                return monthStart;
              } else {
                cal.add(Calendar.DATE, 15);
                return DateUtil.convertCalToInt(cal);
              }
            }
          }
        }
        case INTERVAL_MONTHLY:
        case INTERVAL_ONCE_MONTHLY:        
          // Steps whole months from intervalStart, so the period boundaries keep the start's day
          // of month. For example, starting 20240115 with asOf 20240220: 0215, then 0315, so the
          // result is 20240215.
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +1);
            int nextIntervalStart = DateUtil.convertCalToInt(cal);
            if(nextIntervalStart>asOfDate) {
              cal.add(Calendar.MONTH, -1);
              return DateUtil.convertCalToInt(cal);
            }
          }
        case INTERVAL_BI_MONTHLY:
        case INTERVAL_ONCE_BI_MONTHLY:        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +2);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.MONTH, -2);
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_TRI_MONTHLY:
        case INTERVAL_ONCE_TRI_MONTHLY:        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +3);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.MONTH, -3);
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_SEMI_ANNUALLY:
        case INTERVAL_ONCE_SEMI_ANNUALLY: // twice every year        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +6);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.MONTH, -6);
          return DateUtil.convertCalToInt(cal);          
        case INTERVAL_ANNUALLY:
        case INTERVAL_ONCE_ANNUALLY:        
          // Calendar year steps keep the start's month and day. For a Feb 29 start, the Calendar
          // moves it to Feb 28 in non-leap years.
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.YEAR, +1);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.YEAR, -1);
          return DateUtil.convertCalToInt(cal);
      }
    }
    // Reached only for an interval code that has no case above.
    return 0;
  }

  /**
   * Sort order: source account (no account first), then category (no category first), each
   * compared by account type and then full name. Ties are broken by start date, then amount, then
   * interval code. Non-BudgetItem or null arguments always sort first.
   */
  public int compareTo(final Object itemObj) {
    if (itemObj==null) { return -1; }
    if (!(itemObj instanceof BudgetItem)) { return -1; }
    BudgetItem item = (BudgetItem)itemObj;
    
    Account acct1 = getAccount();
    Account acct2 = item.getAccount();
    if(acct1==null && acct2!=null) { return -1; }
    if(acct1!=null && acct2==null) { return 1; }
    if(acct1!=null && acct2!=null && acct1!=acct2) {
      int tmp = acct1.getAccountType().compareTo(acct2.getAccountType());
      if(tmp!=0) return tmp;
      
      tmp = acct1.getFullAccountName().compareTo(acct2.getFullAccountName());
      if(tmp!=0) return tmp;
    }
    
    Account cat1 = getTransferAccount();
    Account cat2 = item.getTransferAccount();
    if(cat1==null && cat2!=null) { return -1; }
    if(cat1!=null && cat2==null) { return 1; }
    if(cat1!=null && cat2!=null && cat1!=cat2) {
      int tmp = cat1.getAccountType().compareTo(cat2.getAccountType());
      if(tmp!=0) return tmp;
      
      tmp = cat1.getFullAccountName().compareTo(cat2.getFullAccountName());
      if(tmp!=0) return tmp;
    }
    int tmp = getIntervalStartDate() - item.getIntervalStartDate();
    if(tmp!=0) return tmp;
    long ltmp = getAmount() - item.getAmount();
    // The amount comparison uses signs rather than casting the long difference to int, which could
    // lose the sign.
    if(ltmp<0) return -1; if(ltmp>0) return 1;
    tmp = getInterval() - item.getInterval();
    if(tmp!=0) return tmp;
    return 0;
  }
  
  /**
   * Determines whether the given date falls within this budget item's interval.
   * @param asOfDate the date to check
   * @return false if (asOfDate>intervalEnd), (asOfDate<intervalStart) or (intervalStart>=intervalEnd)
   */
  public boolean containsDate(final int asOfDate) {
    // An item whose start is on or after its end contains no dates at all, not even its start
    // date.
    if(asOfDate>intervalEnd) return false;
    if(asOfDate<intervalStart) return false;
    if(intervalStart>=intervalEnd) return false;
    return true;
  }

  /**
   * Gets the end date of the period containing the given date for this budget item
   * If date is not within this budgetitem's bounds, returns 0.  If the budgetitem isn't repeating,
   * this will return the intervalEnd date.
   * @see #getIntervalStart(int)
   */
  public int getIntervalEnd(final int asOfDate) {
    // Same stepping as getIntervalStart, but it returns the day before the next period starts, so
    // each period is closed at both ends.
    if(!containsDate(asOfDate)) return 0;
    if(cal==null) cal=Calendar.getInstance();
    synchronized(cal) {
      switch(interval) {
        case INTERVAL_NO_REPEAT:
          return intervalEnd;
        case INTERVAL_DAILY:
          return asOfDate;
        case INTERVAL_WEEKLY:
        case INTERVAL_ONCE_WEEKLY:
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.DATE, +7);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          // For example, weekly from 20240101 with asOf 20240110 steps to 20240115 and returns
          // 20240114.
          cal.add(Calendar.DATE, -1);
          return DateUtil.convertCalToInt(cal);           
        case INTERVAL_BI_WEEKLY:
        case INTERVAL_ONCE_BI_WEEKLY:        
          DateUtil.setCalendarDate(cal, intervalStart);
          while(true) {
            cal.add(Calendar.DATE, +14);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -1);
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_TRI_WEEKLY:
        case INTERVAL_ONCE_TRI_WEEKLY:
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.DATE, +21);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -1);
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_SEMI_MONTHLY:
        case INTERVAL_ONCE_SEMI_MONTHLY: {        
          // months where the starting date is 1-14
          // -> budget items falling on dates 1-14 use first, budget items falling on 15-31 use second
          // months where the starting date is 15-28
          // -> budget items falling on dates 1-14 are one period behind, budget items falling on 15-31 use first
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +1);
            int nextIntervalStart = DateUtil.convertCalToInt(cal);
            if(nextIntervalStart>asOfDate) {
              cal.add(Calendar.MONTH, -1);
              int monthStart = DateUtil.convertCalToInt(cal);
              // calculate earlier end date
              int daysInInterval = DateUtil.calculateDaysBetween(monthStart, nextIntervalStart);
              int daysBetween = DateUtil.calculateDaysBetween(monthStart, asOfDate);
              if(daysBetween<15) {
                // The first half runs through monthStart plus 14 days. The second half ends the
                // day before the next month period, for example 20240105 gives 20240204.
                return DateUtil.incrementDate(monthStart, 0, 0, 14);
              } else {
                return DateUtil.incrementDate(monthStart, 0, 1, -1);
              }
            }
          } 
        }

        case INTERVAL_MONTHLY:
        case INTERVAL_ONCE_MONTHLY:        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +1);
            int nextIntervalStart = DateUtil.convertCalToInt(cal);
            if(nextIntervalStart>asOfDate) {
              // The Calendar still holds the next period start, so backing up one day gives the
              // inclusive end. For example, start 20240115 with asOf 20240220 gives 20240314.
              cal.add(Calendar.DATE, -1); // go back a day and get an end date.
              return DateUtil.convertCalToInt(cal);
            }
          }
        case INTERVAL_BI_MONTHLY:
        case INTERVAL_ONCE_BI_MONTHLY:        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +2);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -1); // go back a day and get an end date.
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_TRI_MONTHLY:
        case INTERVAL_ONCE_TRI_MONTHLY:        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +3);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -1); // go back a day and get an end date.
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_SEMI_ANNUALLY:
        case INTERVAL_ONCE_SEMI_ANNUALLY:        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.MONTH, +6);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -1); // go back a day and get an end date.
          return DateUtil.convertCalToInt(cal);
        case INTERVAL_ANNUALLY:
        case INTERVAL_ONCE_ANNUALLY:        
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            cal.add(Calendar.YEAR, +1);
            if(DateUtil.convertCalToInt(cal)>asOfDate) {
              break;
            }
          }
          cal.add(Calendar.DATE, -1); // go back a day and get an end date.
          return DateUtil.convertCalToInt(cal);
      }
    }
    return 0;
  }

  /**
   * Returns a float indicating the proration of the budget item within the
   * given start and end date.  This does NOT take into account the effects of multiple currencies.
   * <p>
   * This is done by calculating the total number of intervals for this budget item
   * within the range startDate to endDate and including the proration for the first and last
   * intervals.
   * @param startDate the start date of the range
   * @param endDate the end date of the range
   */
  public float getIntervalProration(final int startDate, final int endDate) {
    // All date arithmetic below runs on the shared per-item Calendar.
    if(cal==null) { cal=Calendar.getInstance(); }
    float proration=0;

    // use intervalStart as the end date if this is a non-repeating
    // interval with an indefinite end date
    final int intervalStart = this.intervalStart;
    int intervalEnd = this.intervalEnd;
    // A non-repeating item with no end is treated as lasting the single day of its start.
    if(this.interval == BudgetItem.INTERVAL_NO_REPEAT && intervalEnd >= BudgetItem.INDEFINITE_END_DATE) {
      intervalEnd = this.intervalStart;
    }
    
    // adjust to interval start and end
    final int intersectStart = Math.max(startDate, intervalStart);
    final int intersectEnd = Math.min(endDate, intervalEnd);    
    // no overlap
    if(intersectStart>intersectEnd) { return 0; }
    
    // An exclusive end, so day-count helpers include intersectEnd. For example, 20240101..20240110
    // becomes 10 days.
    final int lastPlusOne = DateUtil.incrementDate(intersectEnd, 0, 0, 1);
    int weekStart=Calendar.SUNDAY;
    synchronized(cal) {    
      switch(interval) {
        case INTERVAL_NO_REPEAT:
          // The fraction of the item's inclusive day span that is covered. For example, 3 of 10
          // days gives 0.3.
          return ((float)(DateUtil.calculateDaysBetween(intersectStart, intersectEnd) + 1)) / (1 + DateUtil.calculateDaysBetween(intervalStart, intervalEnd));
        case INTERVAL_DAILY:
          return DateUtil.calculateDaysBetween(intersectStart, lastPlusOne);
        case INTERVAL_WEEKLY:
          // For example, a 10-day overlap gives 10/7, about 1.43 weeks.
          return ((float)DateUtil.calculateDaysBetween(intersectStart, lastPlusOne)) / 7f;
        case INTERVAL_BI_WEEKLY:
          return ((float)DateUtil.calculateDaysBetween(intersectStart, lastPlusOne)) / 14f;
        case INTERVAL_TRI_WEEKLY:
          return ((float)DateUtil.calculateDaysBetween(intersectStart, lastPlusOne)) / 21f;
        case INTERVAL_SEMI_MONTHLY:
          return DateUtil.monthsInPeriod(intersectStart, lastPlusOne) * 2;
        case INTERVAL_MONTHLY:
          return DateUtil.monthsInPeriod(intersectStart, lastPlusOne);
        case INTERVAL_BI_MONTHLY:
          // Counts whole 2-month steps from intersectStart, then adds the covered fraction of the
          // last partial step. For example, 20240101 to lastPlusOne 20240401: one whole step (to
          // 0301), then 31/61 of the next, about 1.51.
          DateUtil.setCalendarDate(cal,intersectStart);
          while(true) {
            cal.add(Calendar.MONTH, +2);
            int nextIntervalStart = DateUtil.convertCalToInt(cal);
            proration++;
            if(nextIntervalStart>lastPlusOne) {
              proration--;
              cal.add(Calendar.MONTH, -2);
              int monthStart = DateUtil.convertCalToInt(cal);
              int daysInInterval = DateUtil.calculateDaysBetween(monthStart, nextIntervalStart);
              proration += ((float)DateUtil.calculateDaysBetween(monthStart, lastPlusOne)) / daysInInterval;
              break;
            }
          }
          return proration;
        case INTERVAL_TRI_MONTHLY:
          DateUtil.setCalendarDate(cal,intersectStart);
          while(true) {
            cal.add(Calendar.MONTH, +3);
            int nextIntervalStart = DateUtil.convertCalToInt(cal);
            proration++;
            if(nextIntervalStart>lastPlusOne) {
              proration--;
              cal.add(Calendar.MONTH, -3);
              int monthStart = DateUtil.convertCalToInt(cal);
              int daysInInterval = DateUtil.calculateDaysBetween(monthStart, nextIntervalStart);
              proration += ((float)DateUtil.calculateDaysBetween(monthStart, lastPlusOne)) / daysInInterval;
              break;
            }
          }
          return proration;
        case INTERVAL_SEMI_ANNUALLY:
          return DateUtil.yearsInPeriod(intersectStart, lastPlusOne) * 2;
        case INTERVAL_ANNUALLY:
          return DateUtil.yearsInPeriod(intersectStart, lastPlusOne);
        case INTERVAL_ONCE_WEEKLY:
          // Finds the first date on or after intersectStart that falls on the start date's
          // weekday, then counts that date and every 7 days after it up to intersectEnd.
          DateUtil.setCalendarDate(cal, intervalStart);
          weekStart = cal.get(Calendar.DAY_OF_WEEK);
          DateUtil.setCalendarDate(cal, intersectStart);
          while(cal.get(Calendar.DAY_OF_WEEK)!=weekStart) {
            cal.add(Calendar.DATE,1);
          }
          // cal now falls on the same day of the week
          while(DateUtil.convertCalToInt(cal)<=intersectEnd) {
            proration++;
            cal.add(Calendar.DATE,7);
          }
          return proration;
        case INTERVAL_ONCE_BI_WEEKLY:
          // Occurrences stay aligned to intervalStart. The loop skips forward to the first one on
          // or after intersectStart, then counts each one up to intersectEnd.
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            cal.add(Calendar.DATE, 14);
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            cal.add(Calendar.DATE, 14);
          }
          return proration;
        case INTERVAL_ONCE_TRI_WEEKLY:
          DateUtil.setCalendarDate(cal,intervalStart);          
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            cal.add(Calendar.DATE, 21);
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            cal.add(Calendar.DATE, 21);
          }
          return proration;
        case INTERVAL_ONCE_SEMI_MONTHLY:
          // The yyyymmdd low two digits give the day of month. Days before 15 move forward 14
          // days; later days move back 14 days and forward one month. For example, 20240105, then
          // 20240119, then 20240205.
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            int monthDay = DateUtil.convertCalToInt(cal) % 100;
            if(monthDay<15) {
              cal.add(Calendar.DATE, 14);
            } else {
              cal.add(Calendar.DATE, -14);
              cal.add(Calendar.MONTH,+1);
            }
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            int monthDay = DateUtil.convertCalToInt(cal) % 100;
            if(monthDay<15) {
              cal.add(Calendar.DATE, 14);
            } else {
              cal.add(Calendar.DATE, -14);
              cal.add(Calendar.MONTH,+1);
            }
          }
          return proration;
        case INTERVAL_ONCE_MONTHLY:
          // Whole-month steps from intervalStart. Each occurrence inside the overlap counts 1, so
          // the result is a whole number.
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            cal.add(Calendar.MONTH,+1);
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            cal.add(Calendar.MONTH,+1);
          }
          return proration;

        case INTERVAL_ONCE_BI_MONTHLY:
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            cal.add(Calendar.MONTH,+2);
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            cal.add(Calendar.MONTH,+2);
          }
          return proration;

        case INTERVAL_ONCE_TRI_MONTHLY:
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            cal.add(Calendar.MONTH,+3);
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            cal.add(Calendar.MONTH,+3);
          }
          return proration;

        case INTERVAL_ONCE_SEMI_ANNUALLY:
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            cal.add(Calendar.MONTH,+6);
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            cal.add(Calendar.MONTH,+6);
          }
          return proration;

        case INTERVAL_ONCE_ANNUALLY:
          DateUtil.setCalendarDate(cal,intervalStart);
          while(true) {
            if(DateUtil.convertCalToInt(cal)>=intersectStart) {
              break;
            }
            cal.add(Calendar.YEAR,+1);
          }
          while(true) {
            if(DateUtil.convertCalToInt(cal)>intersectEnd) {
              break;
            }
            proration++;
            cal.add(Calendar.YEAR,+1);
          }
          return proration;
      }
    }
    // Reached only for an interval code that has no case above.
    return 0;
  }

  /**
   * Returns a float indicating the proration of the budget item from the start
   * of the period containing the given date up to that date.  This does NOT take
   * into account the effects of multiple currencies.
   * @see #getIntervalProration(int, int)
   */
  public float getIntervalProration(final int date) {
    // if outside the range, return zero
    if(date>intervalEnd) return 0;
    // Outside the item's range, nothing is prorated.
    if(date<intervalStart) return 0;

    // if we have IntervalStart>=IntervalEnd, return 1.0
    if(intervalStart>=intervalEnd) {
      // An empty or inverted range counts as one full period.
      return 1f;
    }
    // Measures from the start of the current period up to the given date, inclusive.
    return getIntervalProration(getIntervalStart(date), date);
  }

  /**
   * The category associated with the BudgetItem
   */
  public Account getTransferAccount() {
    Account cat = _category;
    if(cat!=null) return cat;
    // Only a found category is cached. A missing one is looked up again each time.
    cat = getAccountParameter("cat", "catid", null);
    if(cat!=null) _category=cat;
    return cat;
  }
  
  /**
   * Whether this budget item is for income (as opposed to expense)
   */
  public boolean isIncome() {
    Account cat = getTransferAccount();
    Budget b = getBudget();
    // Income means the category type is income. For budgets that are not new style, the sign of
    // the amount also matters: a negative amount on a non-income category counts as income.
    boolean incomeAccount= cat!=null && cat.getAccountType()==Account.AccountType.INCOME;
    if(b.isNewStyle()) {
      // new style: determined by the category type alone
      return incomeAccount;
    } else {
      // old style also depends on the sign of the amount
      return incomeAccount ? amount>=0 : amount<0;      
    }
  }

  /**
   * Sets the category associated with the BudgetItem
   */
  public void setTransferAccount(final Account category) {
    // Null is rejected, so an existing category link can be replaced but not cleared.
    if(category==null) { throw new NullPointerException(); }
    setAccountParameter("cat", "catid", category);
    _category=category;
    return;
  }

  /**
   * Gets the amount for this budget item, relative to the given budget period.
   */
  public long getAmountRelativeToPeriod(final BudgetPeriod budgetPeriod) {
    return getAmountRelativeToPeriod(budgetPeriod, null);
  }

  /**
   * Gets the amount for this budget item, relative to the given budget period
   * and converted to the currency type given in the parameter.
   */
  public long getAmountRelativeToPeriod(final BudgetPeriod budgetPeriod, CurrencyType inCurrency) {
    long relativeAmount = 0;
    // handle special cases first
    PeriodType periodType = budgetPeriod.getPeriodType();
    // When the period type matches the item's own interval, the stored amount is returned unscaled
    // and unconverted, even if a currency was given.
    if (periodType.equals(PeriodType.MONTH) && interval == INTERVAL_MONTHLY) { return amount; }
    if (periodType.equals(PeriodType.WEEK) && interval == INTERVAL_WEEKLY) { return amount; }
    if (periodType.equals(PeriodType.YEAR) && interval == INTERVAL_ANNUALLY) { return amount; }

    // Otherwise the amount is spread per day, rounded up, across the item's range and multiplied
    // by the days in the period. The result is capped at the item's own length. For example, 3000
    // over 30 days gives 100 per day, so 700 for a 7-day period.
    int budgetItemDays = DateUtil.calculateDaysBetween(intervalStart, intervalEnd);
    float amountPerDay = (float) Math.ceil((double) amount / budgetItemDays);
    int budgetPeriodDays = budgetPeriod.getPeriodType().getDaysInPeriodContaining(budgetPeriod.getStartDate());
    int validDays = Math.min(budgetItemDays, budgetPeriodDays);
    relativeAmount = (long) (amountPerDay * validDays);
    // Conversion uses the account's currency if there is one, otherwise the category's. The amount
    // is unchanged if neither exists.
    if (inCurrency!=null) {
      Account acct = getAccount(); 
      if (acct!=null) {
        relativeAmount = CurrencyUtil.convertValue(relativeAmount, acct.getCurrencyType(), inCurrency);        
      } else {
        acct = getTransferAccount();
        if (acct!=null) {
          relativeAmount = CurrencyUtil.convertValue(relativeAmount, acct.getCurrencyType(), inCurrency);                          
        }
      }
    }
    return relativeAmount;
  }
  
  /**
   * The amount budgeted in the currency of the account of this budget item
   */
  public long getAmount() {
    return amount;
  }

  public void setAmount(final long newAmount) {
    amount = newAmount;
    // The field and the stored parameter are kept in step so itemWasUpdated reloads the same
    // value.
    setParameter("amt", newAmount);
  }
  
  public void setBudgetPeriod(final BudgetPeriod budgetPeriod){
    // A period type not listed here leaves -1, which setInterval rejects with
    // IllegalArgumentException before any dates are changed.
    int budgetInterval = -1;
    final PeriodType pt = budgetPeriod.getPeriodType();
    switch(pt) {
      case MONTH:
        budgetInterval=INTERVAL_MONTHLY;
        break;
      case WEEK:
        budgetInterval=INTERVAL_WEEKLY;
        break;
      case YEAR:  
        budgetInterval=INTERVAL_ANNUALLY;
        break;
      case BIWEEK:
        budgetInterval=INTERVAL_BI_WEEKLY;
        break;
    }
    setInterval(budgetInterval);
    setIntervalStartDate(budgetPeriod.getStartDate());
    setIntervalEndDate(budgetPeriod.getEndDate());
  }

  /**
   * Gets the interval type for this BudgetItem, one of the INTERVAL_ constants.
   */
  public int getInterval() {
    return interval;
  }

  /**
   * Sets the interval type for this BudgetItem, which must be one of the
   * INTERVAL_ constants.
   * @throws IllegalArgumentException if the interval type is unknown
   */
  public void setInterval(final int interval) {
    // Only the listed codes are accepted. Anything else throws, and the stored interval is left
    // unchanged.
    switch(interval) {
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
      break;
    default:
      throw new IllegalArgumentException("Unknown interval type: "+interval);
    }
    this.interval = interval;
    setParameter("interval", interval);
  }

  /**
   * The interval starting date for this budget item.
   */
  public int getIntervalStartDate() {
    return intervalStart;
  }

  /**
   * Sets the start date for this budget item.
   */
  public void setIntervalStartDate(final int newDate) {
    intervalStart=newDate;
    setParameter("intstart", intervalStart);
  }
  
  /**
   * The interval ending date for this budget item.
   */
  public int getIntervalEndDate() {
    return intervalEnd;
  }

  /**
   * Sets the end date for this budget item.  A date of zero or less
   * means the item does not end.
   */
  public void setIntervalEndDate(int newDate) {
    // Zero or negative means open-ended, and is stored as the indefinite end sentinel.
    if(newDate<=0) newDate=INDEFINITE_END_DATE;
    intervalEnd=newDate;    
    setParameter("intend", intervalEnd);
  }

  /**
   * Date format with year, month and day, in that order.
   */
  private static final CustomDateFormat defaultDtFmt = new CustomDateFormat("Y/M/D");

  /**
   * Shows raw stored ids rather than resolved objects, so it works without looking up accounts.
   */
  public String toString() {
    StringBuffer sb=new StringBuffer("budgetitem:");
    sb.append("amt:").append(getAmount()).append("; ");
    sb.append("bdgt:").append(getParameter("bdgtid")).append("; ");    
    sb.append("cat:").append(getParameter("cat")).append("; ");
    sb.append("catid:").append(getParameter("catid")).append("; ");    
    return sb.toString();
  }

  public String toString(CustomDateFormat dateFmt) {
    Account cat = getTransferAccount();
    if(cat==null) return "invalid budget item (no category)";
    // Wording follows the sign. A negative amount reads as flowing from the category to the
    // account; a positive amount reads the other way.
    boolean negative = amount<0;
    StringBuffer sb = new StringBuffer();
    sb.append(cat.getCurrencyType().formatFancy(amount, '.'));
    sb.append(negative ? " from " : " to ");
    sb.append(cat);
    Account acct = getAccount();
    if(acct!=null) {
      sb.append(negative ? " to " : " from ");
      sb.append(acct);
    }
    sb.append(" starting on ");
    sb.append(dateFmt.format(intervalStart));
    switch(interval) {
      case INTERVAL_NO_REPEAT:
        break;
      case INTERVAL_DAILY:
        sb.append(" repeating daily");
        break;
      case INTERVAL_WEEKLY:
        sb.append(" repeating every week");
        break;
      case INTERVAL_BI_WEEKLY:
        sb.append(" repeating bi-weekly");
        break;
      case INTERVAL_TRI_WEEKLY:
        sb.append(" repeating every three weeks");
        break;
      case INTERVAL_SEMI_MONTHLY:
        sb.append(" repeating twice a month");
        break;
      case INTERVAL_MONTHLY:
        sb.append(" repeating monthly");
        break;
      case INTERVAL_BI_MONTHLY:
        sb.append(" repeating bi-monthly");
        break;
      case INTERVAL_TRI_MONTHLY:
        sb.append(" repeating every three months");
        break;
      case INTERVAL_SEMI_ANNUALLY:
        sb.append(" repeating twice a year");
        break;
      case INTERVAL_ANNUALLY:
        sb.append(" repeating yearly");
        break;
      case INTERVAL_ONCE_WEEKLY:        
        sb.append(" once every week");
        break;
      case INTERVAL_ONCE_BI_WEEKLY:     
        sb.append(" once every two weeks");
        break;
      case INTERVAL_ONCE_TRI_WEEKLY:     
        sb.append(" once every three weeks");
        break;
      case INTERVAL_ONCE_SEMI_MONTHLY:    
        sb.append(" twice per month");
        break;
      case INTERVAL_ONCE_MONTHLY:        
        sb.append(" once every month");
        break;
      case INTERVAL_ONCE_BI_MONTHLY:
        sb.append(" once every two months");
        break;
      case INTERVAL_ONCE_TRI_MONTHLY:
        sb.append(" once every three months");
        break;
      case INTERVAL_ONCE_SEMI_ANNUALLY:
        sb.append(" twice every year");
        break;
      case INTERVAL_ONCE_ANNUALLY:
        sb.append(" once every year");
        break;
    }
    // The sentinel indefinite end, or any zero or negative end, is not printed.
    if(intervalEnd>0 && intervalEnd<BudgetItem.INDEFINITE_END_DATE) {
      sb.append(" ending on ");
      sb.append(dateFmt.format(intervalEnd));
    }    
    return sb.toString();
  }

  public DateRange getDateRange() {
    // The range is built from the stored start and end, without the adjustments made in
    // getIntervalProration.
    return new DateRange(getIntervalStartDate(), getIntervalEndDate());
  }
  
}
