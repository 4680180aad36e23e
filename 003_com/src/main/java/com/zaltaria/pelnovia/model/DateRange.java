/*
 * Holds an inclusive period between two int dates, or an all-dates flag, and derives its length in
 * days, weeks, months, quarters and years. Each constructor sets start and end and then calls
 * calcNumDays, so numDays is fixed once built, while the month and year counts are recomputed on
 * every call by stepping a date forward with DateUtil. Containment, intersection and overlap
 * compare the int dates directly, and static helpers build the range spanned by a group of
 * transactions.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;

import java.util.Date;

// an immutable time period, that optionally can be the entire range

public class DateRange {

  /**
   * When true, every contains check succeeds whatever start and end hold, and format and toString
   * print no dates.
   */
  private boolean allDates = false;
  private int numDays;
  private int start;
  private int end;

  /** Constructs a DateRange representing all dates */
  public DateRange() {
    start = 19700101; // just establish wide ranges
    end   = 21000101;
    allDates = true;
    calcNumDays();
  }

  public DateRange( Date start, Date end ) {
    this.start = DateUtil.convertDateToInt( start );
    this.end   = DateUtil.convertDateToInt( end );
    
    calcNumDays();
  }

  public DateRange( int start, int end ) {
    this.start = start;
    this.end = end;
    
    calcNumDays();
  }

  public DateRange( long start, long end ) {
    this(new Date(start), new Date(end));
  }

  private void calcNumDays() {
    // Adding one counts both end days, so the result is the day difference plus one.
    numDays = DateUtil.calculateDaysBetween(start, end) + 1;
  }

  public int getNumDays() {
    return numDays;
  }

  public final synchronized float getNumMonths() {
    int curDate=start;
    float maxCount = 0.0f;
    // The loop runs until curDate passes end plus one day, so it always ends one month too far.
    // For 20240101 to 20240131 the limit is 20240201: the first pass reaches 20240201 with count 1
    // and still loops, and the second reaches 20240301 with count 2. The step back and the minus
    // one then return to 20240201 and a count of 1.
    long increment=DateUtil.incrementDate(end,0,0,1);
    int incMonth;
    do {
      incMonth = 1;                                        
      // perform increment      
      curDate=DateUtil.incrementDate(curDate,0,incMonth,0);
      // count increment
      maxCount = maxCount + incMonth;
    } while (curDate <= increment);
    // top off the fractional increment
    curDate=DateUtil.incrementDate(curDate,0,-1,0);
    maxCount = maxCount - 1;
    // get exact number of days
    int diffDays = DateUtil.calculateDaysBetween(curDate,end)+1;
    // The fraction divides the days from curDate through end by the length of curDate's month.
    int monthDays = DateUtil.calculateDaysInMonth(curDate);
    maxCount = maxCount+(((float)diffDays)/((float)monthDays));
    return maxCount;
  }

  public final float getNumWeeks() {
    // Weeks are plain days over seven, so a 10-day range gives about 1.43.
    return getNumDays()/7.0f;
  }

  public final float getNumQuarters() {
    return getNumMonths()/3.0f;
  }

  public final float getNumYears() {
    int curDate=start;
    float maxCount = 0.0f;
    // Uses the same overshoot-and-step-back scheme as getNumMonths, stepping by whole years
    // instead.
    long increment=DateUtil.incrementDate(end,0,0,1);
    int incYear;
    do {
      incYear = 1;                                        
      // perform increment      
      curDate=DateUtil.incrementDate(curDate,incYear,0,0);
      // count increment
      maxCount = maxCount + incYear;
    } while (curDate <= increment);
    // top off the fractional increment
    curDate=DateUtil.incrementDate(curDate,-1,0,0);
    maxCount = maxCount - 1;
    // get exact number of days
    int diffDays = DateUtil.calculateDaysBetween(curDate,end)+1;
    // The fraction's divisor is the number of days from curDate to the same date one year on.
    int yearDays = DateUtil.calculateDaysBetween(curDate,
                                                 DateUtil.incrementDate(curDate,1,0,0));
    maxCount = maxCount+(((float)diffDays)/((float)yearDays));
    return maxCount;
  }

  public final boolean contains(Date date) {
    return contains(DateUtil.convertDateToInt(date));
  }

  public final boolean contains(DateRange r) {
    // A range is contained when both of its ends are, which always holds when this range has
    // allDates set.
    return(contains(r.getStartDateInt()) &&
           contains(r.getEndDateInt()));
  }

  public final boolean contains(long date) {
    // The comparison is numeric, which follows calendar order for yyyymmdd-shaped ints such as
    // those in the default constructor.
    return (allDates || (start <= date && end >= date));
  }

  public final boolean containsInt(int date) {
    return (allDates || (start <= date && end >= date));
  }

  public final DateRange intersect(DateRange r1) {
    // Takes the later of the two starts and the earlier of the two ends. For disjoint ranges the
    // start comes out after the end.
    DateRange intersection = new DateRange(Math.max(r1.getStartDateInt(), start),
                                           Math.min(r1.getEndDateInt(), end));
    return intersection;
  }

  public final int getEndDateInt() {
    return end;
  }

  public final int getStartDateInt() {
    return start;
  }

  public final String format(CustomDateFormat dateFormat) {
    // An all-dates range prints a single space, and a one-day range prints its date once.
    if (allDates)
      return " ";
    if (start == end)
      return dateFormat.format(start);
    return dateFormat.format(start) + " - " + dateFormat.format(end);
  }

  public String toString() {
    return allDates ? "<all dates>" : String.valueOf(start) +" - "+end;
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof DateRange)) {
      return false;
    }
    DateRange other = (DateRange) obj;
    // Only start and end are compared, which matches the fields hashCode uses.
    return start == other.start && end == other.end;
  }

  public int hashCode() {
    int result = 23;
    result = 37*result + start;
    result = 37*result + end;
    return result;
  }

  public static DateRange rangeOfTxns( TransactionSet txnIter ) {
    // Holds the set's lock for the whole scan so that code synchronized on the same set cannot
    // interleave with the iteration.
    synchronized(txnIter) {
      return rangeOfTxns(txnIter.iterableTxns());
    }
  }

  public static DateRange rangeOfTxns( Iterable<AbstractTxn> txnIter ) {
    boolean foundTxns = false;
    // With no transactions the loop never runs, and both ends stay at
    // DateUtil.getStrippedDateInt(), giving a one-day range.
    int min = DateUtil.getStrippedDateInt();
    int max = min;
    for (AbstractTxn txn : txnIter) {
      if (!foundTxns) {
        // The first transaction seeds both min and max, so the initial value never affects a
        // non-empty result.
        min = txn.getDateInt();
        max = txn.getDateInt();
        foundTxns = true;
      } else {
        int tmp = txn.getDateInt();
        if (tmp>max)
          max = tmp;
        if (tmp<min)
          min = tmp;
      }
    }
    return new DateRange( min, max );
  }


  public static void main(String[] argv) throws Exception {
    // Expects two int dates as the first two arguments and prints each derived length to standard
    // error.
    int startDate = Integer.parseInt(argv[0]);
    int endDate = Integer.parseInt(argv[1]);
    DateRange range = new DateRange(startDate, endDate);
    System.err.println(" days: "+range.getNumDays());
    System.err.println(" weeks: "+range.getNumWeeks());
    System.err.println(" months: "+range.getNumMonths());
    System.err.println(" quarters: "+range.getNumQuarters());
    System.err.println(" years: "+range.getNumYears());
  }

  public boolean overlap (DateRange r1){
    // Testing each range's ends against the other catches partial overlaps as well as one range
    // lying wholly inside the other.
    return containsInt(r1.getStartDateInt()) ||
      containsInt(r1.getEndDateInt()) ||
      r1.containsInt(getStartDateInt()) ||
      r1.containsInt(getEndDateInt());
      
  }
}
