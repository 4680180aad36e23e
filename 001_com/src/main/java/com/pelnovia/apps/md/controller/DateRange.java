package com.pelnovia.apps.md.controller;

import com.pelnovia.util.CustomDateFormat;

import java.util.Date;

/**
 * A range of dates, from and to.
 */
public class DateRange {
  private boolean allDates = false;
  private int numDays;

  private int start;
  private int end;

  /**
   * Constructor -- no dates specified (all dates)
   */
  public DateRange() {
    // These bounds only feed numDays. Because allDates is set, contains and containsInt accept any
    // date, and format prints a single blank.
    this.start = 19700101;
    this.end = 21000101;
    this.allDates = true;
    calcNumDays();
  }

  /**
   * Constructor
   * @param start start date of range, inclusive
   * @param end end date of range, inclusive
   */
  public DateRange(Date start, Date end)
  {
    this.start = Util.convertDateToInt(start);
    this.end = Util.convertDateToInt(end);
    calcNumDays();
  }

  /**
   * Constructor
   * @param start start date of range in YYYYMMDD format, inclusive
   * @param end end date of range in YYYYMMDD format, inclusive
   */
  public DateRange(int start, int end)
  {
    this.start = start;
    this.end = end;
    calcNumDays();
  }

  /**
   * Constructor
   * @param start start date of range in milliseconds, inclusive
   * @param end end date of range in milliseconds, inclusive
   */
  public DateRange(long start, long end) {
    this(new Date(start), new Date(end));
  }

  private void calcNumDays() {
    // Both ends are inclusive, so start == end gives 1 day, and 6 days between the ends gives 7.
    this.numDays = Util.calculateDaysBetween(start, end) + 1;
  }

  /**
   * Get the number of days in this range, counting both the start and end dates
   * @return the number of days
   */
  public int getNumDays()
  {
    return numDays;
  }

  /**
   * Get the number of months, where 1 month = month from today to
   * same date next month.
   * @return the number of months
   */
  public final synchronized float getNumMonths() {
    // make sure we iterate over whole month intervals
    int currentDate = start;
    float numMonths = 0f;
    // Steps whole months from start until past the day after end, then backs off one step and adds
    // what is left as a fraction of that month's length.
    long lastPlusOne = Util.incrementDate(end, 0, 0, 1);
    // do-while, so at least one step is always taken and then undone below, even when end is
    // before start.
    do {
      currentDate = Util.incrementDate(currentDate, 0, 1, 0);
      numMonths++;
    } while (currentDate <= lastPlusOne);
    // we almost certainly went too far last time, catch the fraction of a month
    // between the second-to-last iteration and the actual end date.
    currentDate = Util.incrementDate(currentDate, 0, -1, 0);
    numMonths--;
    int days = Util.calculateDaysBetween(currentDate, end) + 1;
    int daysInMonth = Util.calculateDaysInMonth(currentDate);
    numMonths += ((float) days / daysInMonth);
    return numMonths;
  }

  /**
   * Get the number of weeks as a floating point number.
   * @return the number of weeks
   */
  public final float getNumWeeks() {
    // Derived from the day count, so 10 days gives 1.4286 weeks.
    return getNumDays() / 7f;
  }

  /**
   * Get the number of quarters as a floating point number.
   * @return the number of quarters
   */
  public final float getNumQuarters() {
    // Derived from the month count rather than the days, so quarters follow calendar month
    // lengths.
    return getNumMonths() / 3f;
  }

  /**
   * Get the number of years, where 1 year = year from today to
   * same date next year.
   * @return the number of years
   */
  public final float getNumYears() {
    // make sure we iterate over whole year intervals
    int currentDate = start;
    float numYears = 0f;
    long lastPlusOne = Util.incrementDate(end, 0, 0, 1);
    do {
      currentDate = Util.incrementDate(currentDate, 1, 0, 0);
      numYears++;
    } while (currentDate <= lastPlusOne);
    // we almost certainly went too far last time, catch the fraction of a year
    // between the second-to-last iteration and the actual end date.  this time,
    // though, we have to recompute the number of days in the last year, because
    // it might contain the infamous leap-year...
    currentDate = Util.incrementDate(currentDate, -1, 0, 0);
    numYears--;
    int days = Util.calculateDaysBetween(currentDate, end) + 1;
    // compute length of this year...
    int daysInYear = Util.calculateDaysBetween(currentDate, Util.incrementDate(currentDate, 1, 0, 0));
    numYears += ((float) days / daysInYear);
    return numYears;
  }

  /**
   * Does the date range contain the specified date?
   * @param date   the date to check
   * @return <code>true</code> if the date is within range, else
   *         <code>false</code>
   */
  public final boolean contains(long date)
  {
    return allDates || (start <= date && end >= date);
  }
    
  /**
   * Does the date range contain the specified date?
   * @param date   the date to check
   * @return <code>true</code> if the date is within range, else
   *         <code>false</code>
   */
  public final boolean containsInt(int date)
  {
    return allDates || (start <= date && end >= date);
  }
    
  /**
   * Does the date range intersect the specified date range?
   * @param dateRange   the date range to check
   * @return a new <code>DateRange</code> that will return the intersection
   *         of the two date ranges, inclusive.  If the ranges do not
   *         intersect, the range will be empty.
   */
  public final DateRange intersect(DateRange dateRange)
  {
    // When the ranges do not overlap, start ends up after end and the day count is zero or
    // negative. The result never has allDates set, even if both inputs did.
    return new DateRange(Math.max(dateRange.getStartDateInt(), start),
                         Math.min(dateRange.getEndDateInt(), end));
  }

  /**
   * Get the ending boundary date for this range
   * @return the date as an <code>int</code> in YYYYMMDD format
   */
  public final int getEndDateInt()
  {
    return end;
  }
    
  /**
   * Get the starting boundary date for this range
   * @return the date as an <code>int</code> in YYYYMMDD format
   */
  public final int getStartDateInt()
  {
    return start;
  }

  public final String format(CustomDateFormat dateFormat)
  {
    if (allDates)
      return " ";
    // A single-day range prints one date rather than "d - d".
    if (start == end)
      return dateFormat.format(start);
    return dateFormat.format(start) + " - " + dateFormat.format(end);
  }

  public String toString()
  {
    return allDates ? "<all dates>" : String.valueOf(start) + " - " + end;
  }

  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof DateRange))
      return false;
    DateRange other = (DateRange) obj;
    // Only start and end are compared, matching hashCode, so the no-argument range equals
    // DateRange(19700101, 21000101).
    return !(start != other.start
             || end != other.end);
  }

  public int hashCode()
  {
          int result = 23;
          result = 37 * result + start;
          result = 37 * result + end;
          return result;
  }

  /**
   * Main method for testing
   */
  public static void main(String[] argv)
          throws Exception
  {
    // Expects two YYYYMMDD arguments, for example 20240101 20241231.
    int startDate = Integer.parseInt(argv[0]);
    int endDate = Integer.parseInt(argv[1]);
    DateRange range = new DateRange(startDate, endDate);
    System.err.println(" days: " + range.getNumDays());
    System.err.println(" weeks: " + range.getNumWeeks());
    System.err.println(" months: " + range.getNumMonths());
    System.err.println(" quarters: " + range.getNumQuarters());
    System.err.println(" years: " + range.getNumYears());
  }
}
