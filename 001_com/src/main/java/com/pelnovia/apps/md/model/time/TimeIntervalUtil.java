/*
 * Steps through calendar dates in day, week, month, quarter or year increments to build point
 * lists, labels, interval counts and period boundaries, and maps a date to a column of
 * GraphInterval ranges. The instance methods share one Calendar: each first loads it with
 * Util.setCalendarDate and reads results back with Util.convertCalToInt. They are synchronized so
 * calls on one instance cannot interleave their changes to it. The two static methods do not use
 * that calendar.
 */
package com.pelnovia.apps.md.model.time;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.util.CustomDateFormat;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Helper methods for dealing with {@link TimeInterval}s.
 */
public class TimeIntervalUtil {
  /**
   * Scratch calendar that each instance method resets before use, so no state carries from one
   * call to the next.
   */
  private Calendar _calendar = Calendar.getInstance();
  /**
   * The lowest and highest DAY_OF_WEEK values of this calendar, which the week boundary searches
   * walk toward.
   */
  private int _minDayOfWeek = _calendar.getMinimum(Calendar.DAY_OF_WEEK);
  private int _maxDayOfWeek = _calendar.getMaximum(Calendar.DAY_OF_WEEK);

  /**
   * @param numIntervals  the number of intervals
   * @param startInterval the starting interval
   * @param interval      the time interval
   * @return an array of intervals
   */
  public synchronized int[] getIntervalPoints(int numIntervals, int startInterval,
                                              TimeInterval interval) {
    // For zero intervals the empty array comes back; otherwise the first point is the start date
    // and each later point adds one step to the previous one.
    int[] intervals = new int[numIntervals];
    if (numIntervals <= 0)
      return intervals;

    intervals[0] = startInterval;
    Util.setCalendarDate(_calendar, startInterval);
    for (int i=1; i<numIntervals; i++) {
      switch (interval) {
        case WEEK:
          _calendar.add(Calendar.DAY_OF_MONTH, 7);
          break;

        case MONTH:
          // Steps build on each other, so MONTH from January 31 gives January 31, then the last
          // day of February, and later months keep that clamped day of month.
          _calendar.add(Calendar.MONTH, 1);
          break;

        case QUARTER:
          _calendar.add(Calendar.MONTH, 3);
          break;

        case YEAR:
          _calendar.add(Calendar.YEAR, 1);
          break;

        case NONE:
        case DAY:
        default:
          // default is one day interval; this is a safe default
          _calendar.add(Calendar.DAY_OF_MONTH, 1);
          break;
      }
      intervals[i] = Util.convertCalToInt(_calendar);
    }

    return intervals;
  }

  /**
   * @param fmt           the date format
   * @param numIntervals  the number of intervals
   * @param startInterval the starting interval
   * @param interval      the time interval
   * @return an array of interval labels
   */
  public synchronized String[] getIntervalLabels(CustomDateFormat fmt, int numIntervals,
                                                 int startInterval,
                                                 TimeInterval interval) {
    // Month and quarter labels use month/year text and year labels just the year; only week and
    // day labels use the caller's format.
    final CustomDateFormat fmtM = new CustomDateFormat("MM/yyyy");
    final CustomDateFormat fmtY = new CustomDateFormat("yyyy");
    String[] labels = new String[numIntervals];
    if (numIntervals <= 0)
      return labels;
    // Each label is taken before its step, so label i names the same date as point i from
    // getIntervalPoints with the same arguments.
    Util.setCalendarDate(_calendar, startInterval);
    for (int i=0; i<numIntervals; i++) {
      switch (interval) {
        case WEEK:
          labels[i] = fmt.format(Util.convertCalToInt(_calendar));
          _calendar.add(Calendar.DAY_OF_MONTH, 7);
          break;

        case MONTH:
          labels[i] = fmtM.format(Util.convertCalToInt(_calendar));
          _calendar.add(Calendar.MONTH, 1);
          break;

        case QUARTER:
          labels[i] = fmtM.format(Util.convertCalToInt(_calendar));
          _calendar.add(Calendar.MONTH, 3);
          break;

        case YEAR:
          labels[i] = fmtY.format(Util.convertCalToInt(_calendar));
          _calendar.add(Calendar.YEAR, 1);
          break;

        case NONE:
        case DAY:
        default:
          // default is one day interval; this is a safe default
          labels[i] = fmt.format(Util.convertCalToInt(_calendar));
          _calendar.add(Calendar.DAY_OF_MONTH, 1);
          break;
      }
    }

    return labels;
  }

  /**
   * NOTE: This value calculated is an estimate due to issues of changes in
   * the number of days for the month and year.
   *
   * @param startInterval the starting interval
   * @param lastInterval  the ending interval
   * @param interval      the time interval
   * @return the number of intervals
   */
  public synchronized int getNumIntervals(int startInterval, int lastInterval,
                                          TimeInterval interval) {
    int numDays = Util.calculateDaysBetween(startInterval, lastInterval);

    // The sign is dropped, so the two dates may come in either order.
    if (numDays < 0)
      numDays = -numDays;

    // Periods longer than a day use fixed day counts and rounding: 45 days as MONTH gives
    // round(1.5) = 2, plus 1, so 3; DAY and NONE give the inclusive count, 46.
    switch (interval) {
      case DAY:
        return numDays + 1;

      case WEEK:
        return (int)Math.round(numDays/7.0)+1;

      case QUARTER:
        return (int)Math.round(numDays/91.0)+1;

      case YEAR:
        return (int)Math.round(numDays/365.0)+1;

      case MONTH:
        return (int)Math.round(numDays/30.0)+1;

      case NONE:
      default:
        return numDays + 1;
    }
  }

  /**
   * Moves the date back to the first day of its week, month, quarter or year; DAY and NONE return
   * the date unchanged.
   */
  public synchronized int getIntervalStart(int date, TimeInterval interval) {
    Util.setCalendarDate(_calendar, date);
    switch (interval) {
      case WEEK:
        // Goes back a day at a time to the lowest DAY_OF_WEEK value (Sunday for a Gregorian
        // calendar), not the locale's first day of week.
        while (_calendar.get(Calendar.DAY_OF_WEEK)!=_minDayOfWeek) {
          _calendar.add(Calendar.DATE, -1);
        }
        return Util.convertCalToInt(_calendar);

      case MONTH:
        _calendar.set(Calendar.DATE, _calendar.getActualMinimum(Calendar.DATE));
        return Util.convertCalToInt(_calendar);

      case QUARTER: {
        // get the month ...
        int month = _calendar.get(Calendar.MONTH);
        // Months are 0-based, so 0 to 2 is January to March; May (4) starts its quarter in April
        // (3).
        if (month>=0 && month<=2) {
          month = 0;
        } else
        if (month>=3 && month<=5) {
          month = 3;
        } else
        if (month>=6 && month<=8) {
          month = 6;
        } else
        if (month>=9 && month<=11) {
          month = 9;
        }

        _calendar.set(Calendar.MONTH, month);
        _calendar.set(Calendar.DAY_OF_MONTH, _calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        
        return Util.convertCalToInt(_calendar);
      }
      case YEAR:
        _calendar.set(Calendar.DAY_OF_YEAR, _calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
        return Util.convertCalToInt(_calendar);

      case NONE:
      case DAY:
      default:
        return Util.convertCalToInt(_calendar);
    }
  }

  /**
   * Moves the date forward to the last day of its week, month, quarter or year; DAY and NONE
   * return it unchanged.
   */
  public synchronized int getIntervalEnd(int date, TimeInterval interval) {
    Util.setCalendarDate(_calendar, date);
    switch (interval) {
      case WEEK:
        // Goes forward a day at a time to the highest DAY_OF_WEEK value (Saturday for a Gregorian
        // calendar).
        while (_calendar.get(Calendar.DAY_OF_WEEK)!=_maxDayOfWeek) {
          _calendar.add(Calendar.DATE, 1);
        }
        return Util.convertCalToInt(_calendar);

      case MONTH:
        _calendar.set(Calendar.DATE, _calendar.getActualMaximum(Calendar.DATE));
        return Util.convertCalToInt(_calendar);

      case QUARTER: {
        // get the month ...
        int month = _calendar.get(Calendar.MONTH);
        if (month>=0 && month<=2) {
          // August (7) ends its quarter in September (8).
          month = 2;
        } else
        if (month>=3 && month<=5) {
          month = 5;
        } else
        if (month>=6 && month<=8) {
          month = 8;
        } else
        if (month>=9 && month<=11) {
          month = 11;
        }

        _calendar.set(Calendar.DAY_OF_MONTH, 1);
        _calendar.set(Calendar.MONTH, month);
        // The day is moved to the first beforehand so a 31st cannot roll over into the next month.
        _calendar.set(Calendar.DAY_OF_MONTH, _calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        return Util.convertCalToInt(_calendar);
      }
      case YEAR:
        // getActualMaximum gives 366 in a leap year, so the result is December 31 in leap and
        // common years alike.
        _calendar.set(Calendar.DAY_OF_YEAR, _calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
        return Util.convertCalToInt(_calendar);

      case NONE:
      case DAY:
      default:
        return Util.convertCalToInt(_calendar);
    }
  }

  public static GraphInterval[] getDateIntervalList(CustomDateFormat dateFormat,
                                                    DateRange dateRange,
                                                    TimeInterval interval) {
    // NONE yields a single range spanning the whole date range; other intervals are split by
    // GraphInterval.getIntervalList.
    if (TimeInterval.NONE.equals(interval)) {
      final GraphInterval[] dateRanges = new GraphInterval[1];
      dateRanges[0] = new GraphInterval(dateFormat, false, dateRange.getStartDateInt(),
            dateRange.getEndDateInt());
      return dateRanges;
    } else {
      final ArrayList<GraphInterval> intervalList = GraphInterval.getIntervalList(dateRange, interval, dateFormat, false);
      return intervalList.toArray(new GraphInterval[intervalList.size()]);
    }
  }

  /**
   * Returns the first range whose contains accepts the date, -1 if none does, and 0 for a null
   * array.
   */
  public static int getColumnIndex(GraphInterval[] dateRanges, int dateInt) {
    if (dateRanges == null)
      return 0;

    for (int index=0; index<dateRanges.length; index++) {
      if (dateRanges[index].contains(dateInt))
        return index;
    }

    return -1;
  }
}
