package com.pelnovia.apps.md.controller;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/** Utility routines available to core classes */
public class                                       Util
{
  /**
   * Locales count as equal when both are null, or when country and language both match. Variant
   * and script are not compared.
   */
  public static final boolean isSameLocale(Locale loc1, Locale loc2)
  {
    if ((loc1 == null) && (loc2 != null)) { return false; }
    if ((loc1 != null) && (loc2 == null)) { return false; }
    if ((loc1 == null) && (loc2 == null)) { return true;  }

    // Reached only when both locales are non-null.
    return loc1.getCountry () .equals(loc2.getCountry ()) &&
           loc1.getLanguage() .equals(loc2.getLanguage());
  }

  public static void copyFile(java.io.File fromFile, java.io.File toFile) throws IOException
  {
    IOUtils.copyFile(fromFile,toFile);
  }

  /**
   * Zero becomes 1.0E-5, so dividing by the result gives a large finite number instead of infinity
   * or NaN. Every other value, including negatives, passes through unchanged.
   */
  public static double safeRate(double rate) {
    // this is to avoid divide by zero errors
    return ((rate == 0) ? (1.0E-5) : rate );
  }

  /**
   * Command-line check of getAdjustedRate. argv[0] is value2 and argv[1] is the rate. value1 is
   * derived by dividing and rounding, and the last line shows what value1 times the rate rounds
   * to. It throws if fewer than two arguments are given or either one does not parse.
   */
  public static void main(String[] argv) throws Exception {
    long value2 = Long.parseLong(argv[0]);
    double rate = Double.parseDouble(argv[1]);
    long value1 = Math.round(value2 / rate);

    double adjustedRate = getAdjustedRate(value1, value2, rate);

    AppDebug.ALL.log(" adjusted rate: "+adjustedRate);
    AppDebug.ALL.log("          rate: "+rate);
    AppDebug.ALL.log("        value1: "+value1);
    AppDebug.ALL.log("        value2: "+value2);
    AppDebug.ALL.log("        result: "+Math.round(value1 * rate));
  }

  /**
   * The starting rate is value2 / value1. If value1 is zero this division yields infinity, but the
   * callee returns 1.0 before that rate is used.
   */
  public static final double getAdjustedRate(long value1, long value2) {
    return getAdjustedRate(value1, value2, ((double) value2 / (double) value1));
  }

  /**
   * Tweaks the rate so that value1 multiplied by the rate rounds to value2,
   * giving up after a fixed number of iterations.
   */
  public static final double getAdjustedRate(long value1, long value2, double startRate) {
    // A zero on either side gives 1.0 without any iteration.
    if (value2 == 0 || value1 == 0)
      return 1.0;

    // tmpValue2 is a moving target that is nudged one unit per step past value2, in the direction
    // of the error.
    long tmpValue2 = value2;
    double rate = startRate;
    long deducedValue2 = Math.round((double)value1 * rate);

    // adjust the rate until value2 and deducedValue2 match or the iteration limit
    // is reached.
    int iterations = 0;
    // Example: value1=3, value2=10, startRate=3.0. The product rounds to 9, which is below 10, so
    // tmpValue2 becomes 11 and newRate is 3.667. The rate moves to 3.333, 3 * 3.333 rounds to 10,
    // and the loop ends.
    while (deducedValue2 != value2) {
      // After 100 steps the latest rate is returned, even if value1 times it still does not round
      // to value2.
      if (iterations >= 100)
        return rate;

      if (deducedValue2 < value2)
        tmpValue2++;
      else
        tmpValue2--;

      // move the rate halfway toward the rate implied by tmpValue2
      double prevRate = rate;
      double newRate = (double) tmpValue2 / (double) value1;
      // Moving only halfway toward newRate damps overshoot, so the rate converges instead of
      // jumping past the target.
      rate += (newRate - prevRate) / 2.0;
      deducedValue2 = Math.round((double)value1 * rate);

      iterations++;
    }

    return rate;
  }

  /**
   * This is Util's own type, not java.util.Comparator. Objects are ordered by their String.valueOf
   * text, so a null sorts as the string "null".
   */
  static public class Comparator {
    int compare(Object o1, Object o2) {
      return (String.valueOf(o1).compareTo(String.valueOf(o2)));
    }
  }

  /**
   * Sorts a Vector and its elements using a quicksort algorithm, which is
   * much faster than a bubble sort.
   */
  static public final void sortVector(Vector v, Comparator comp) {
    // Sorts in place. An empty vector gives last = -1, so nothing is done.
    quicksortVector(v, 0, v.size() - 1, comp);
  }

  /**
   * The left part runs up to piv_index - 1 and the right part starts at piv_index. This matches
   * the index partitionVector returns once its scans cross.
   */
  static private final void quicksortVector(Vector v, int first, int last, Comparator comp) {
    if (first < last) {
      int piv_index = partitionVector(v, first, last, comp);
      quicksortVector(v, first, piv_index - 1, comp);
      quicksortVector(v, piv_index, last, comp);
    }
  }

  /**
   * Returns the first index of the right part. Elements equal to the pivot may end up on either
   * side.
   */
  static private final int partitionVector(Vector v, int first, int last, Comparator comp) {
    //Select pivot value in middle of Vector
    Object pivot = v.elementAt((first + last) / 2);
    //Search Vector for values out of order with pivot value
    while (first <= last) {
      //Search for an element that is >= pivot
      while (comp.compare(v.elementAt(first), pivot) < 0)
        first++;
      //Search for an element that is <= pivot
      while (comp.compare(v.elementAt(last), pivot) > 0)
        last--;
      //Swap the two elements if last hasn't crossed first index
      if (first <= last) {
        // Swapping and then moving both indices keeps the scans from stopping again on the same
        // pair.
        Object temp = v.elementAt(first);
        v.setElementAt(v.elementAt(last), first++);
        v.setElementAt(temp, last--);
      }
    }

    return first;
  }

  /**
   * Clamps value into [min, max]. If min > max, a value below min gives min and any other value
   * gives max.
   */
  static public final int minmax(
    int   min,
    int   value,
    int   max) {
    if (value < min)
      return min;
    else if (value > max)
      return max;
    else
      return value;
  }

  /**
   * This and every method below forward their arguments unchanged to DateUtil and add no behaviour
   * of their own.
   */
  @Deprecated
  /** @deprecated use com.zaltaria.util.DateUtil instead */
  public static boolean dateIsAfterCurrentMonth(Date date)
  {
    return DateUtil.dateIsAfterCurrentMonth(date);
  }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final void setCalendarDate(Calendar c, int date)
   {
     DateUtil.setCalendarDate(c,date);
   }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int convertDateToInt(Date longDt)
   {
     return DateUtil.convertDateToInt(longDt);
   }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int convertLongDateToInt(long longDt)
   {
     return DateUtil.convertLongDateToInt(longDt);
   }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int convertCalToInt(Calendar c)
   {
     return DateUtil.convertCalToInt(c);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date convertIntDateToLong( int intDt)
   {
     return DateUtil.convertIntDateToLong(intDt);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final long getStrippedDate()
   {
     return DateUtil.getStrippedDate();
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int getStrippedDateInt()
   {
     return DateUtil.getStrippedDateInt();
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date getStrippedDateObj()
   {
     return DateUtil.getStrippedDateObj();
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int getDate(int year, int month, int day)
   {
     return DateUtil.getDate(year,month,day);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final long stripTimeFromDate(long date)
   {
     return DateUtil.stripTimeFromDate(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date stripTimeFromDate( Date date)
   {
     return DateUtil.stripTimeFromDate(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final void stripTimeFromCal(Calendar c)
   {
     DateUtil.stripTimeFromCal(c);
  }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final void setToBeginningOfMonth( Calendar c)
   {
     DateUtil.setToBeginningOfMonth(c);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final void setToEndOfMonth(Calendar c)
   {
     DateUtil.setToEndOfMonth(c);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date lastMinuteInDay( Date date)
   {
     return DateUtil.lastMinuteInDay(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final long lastMinuteInDay(long date)
   {
     return DateUtil.lastMinuteInDay(date);
  }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date firstMinuteInDay(Date date)
   {
     return DateUtil.firstMinuteInDay(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final long firstMinuteInDay(long date)
   {
     return DateUtil.firstMinuteInDay(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date incrementDate( Date date)
   {
     return DateUtil.incrementDate(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int incrementDate( int date)
   {
     return DateUtil.incrementDate(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int incrementDate(int date,
    int numYears,
    int numMonths,
    int numDays)
   {
     return DateUtil.incrementDate(date,numYears,numMonths,numDays);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final long incrementDate(long date)
   {
     return DateUtil.incrementDate(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int calculateDaysBetween(int beginDate,
    int endDate)
   {
     return DateUtil.calculateDaysBetween(beginDate,endDate);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int calculateDaysInMonth(int date)
   {
    return DateUtil.calculateDaysInMonth(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int calculateDaysInYear(int date)
   {
     return DateUtil.calculateDaysInYear(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final float monthsInPeriod(int start, int end)
   {
     return DateUtil.monthsInPeriod(start,end);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final float yearsInPeriod(int start, int end)
   {
     return DateUtil.yearsInPeriod(start,end);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date decrementDate( Date date)
   {
     return DateUtil.decrementDate(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final long decrementDate(long date)
   {
     return DateUtil.decrementDate(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static Date decrementMonth( Date date)
   {
     return DateUtil.decrementMonth(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static Date incrementMonth( Date date)
   {
     return DateUtil.incrementMonth(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date incrementYear(Date dt)
   {
     return DateUtil.incrementYear(dt);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int incrementYear( int date)
   {
     return DateUtil.incrementYear(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date decrementYear(Date dt)
   {
     return DateUtil.decrementYear(dt);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int decrementYear(int date)
   {
     return DateUtil.decrementYear(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date firstDayInQuarter(Date date)
   {
    return DateUtil.firstDayInQuarter(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int firstDayInQuarter(int date)
   {
     return DateUtil.firstDayInQuarter(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date lastDayInQuarter(Date date)
   {
     return DateUtil.lastDayInQuarter(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int lastDayInQuarter(int date)
   {
     return DateUtil.lastDayInQuarter(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date firstDayInMonth( Date date)
   {
     return DateUtil.firstDayInMonth(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int firstDayInMonth(int date)
   {
    return DateUtil.firstDayInMonth(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date lastDayInMonth(Date date)
   {
     return DateUtil.lastDayInMonth(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int lastDayInMonth( int date)
   {
     return DateUtil.lastDayInMonth(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date firstDayInYear(Date date)
   {
     return DateUtil.firstDayInYear(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int firstDayInYear( int date)
   {
     return DateUtil.firstDayInYear(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int firstDayInFiscalYear(int date)
   {
     return DateUtil.firstDayInFiscalYear(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final Date lastDayInYear(Date date)
   {
     return DateUtil.lastDayInYear(date);
   }
   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int lastDayInYear( int date)
   {
     return DateUtil.lastDayInYear(date);
   }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static final int firstDayInWeek(int date)
   {
     return DateUtil.firstDayInWeek(date);
   }

   /** @deprecated use com.zaltaria.util.DateUtil instead */
   @Deprecated
   public static int lastDayInWeek(int date)
   {
     return DateUtil.lastDayInWeek(date);
   }
}
