/*
 * Performs Calendar arithmetic for interval grids. It aligns a date to the start or end of its
 * week, month, quarter or year, estimates how many intervals lie between two dates, and produces
 * successive interval start dates with labels. All instance methods share one Calendar and are
 * synchronized on the instance, because each call sets that calendar's date and then changes it.
 * Static helpers build a GraphInterval array for a range and find which column a date belongs to.
 */
package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeIntervalUtil {
	private Calendar	_calendar;
	/**
	 * With standard day-of-week numbering these are 1 and 7 (Sunday and Saturday), so WEEK
	 * alignment ignores any locale-specific first day of the week.
	 */
	private int			_minDayOfWeek;
	private int			_maxDayOfWeek;

	public TimeIntervalUtil() {
		_calendar     = Calendar.getInstance();
		_minDayOfWeek = _calendar.getMinimum(Calendar.DAY_OF_WEEK);
		_maxDayOfWeek = _calendar.getMaximum(Calendar.DAY_OF_WEEK);
	}
	
	@SuppressWarnings("boxing")
    public synchronized int[] getIntervalPoints(int numIntervals, int startInterval, TimeInterval interval) {
		int[]			intervals = new int[numIntervals];

		if (numIntervals <= 0) {
			return intervals;
		}
		intervals[0] = startInterval;
		Util.setCalendarDate(_calendar, startInterval);

		// Each step adds to the running calendar rather than to the start, so clamped days carry
		// forward. For example, monthly steps from the 31st of January give the 28th or 29th of
		// February and then the 28th or 29th of March.
		for (int i=1; i<numIntervals; i++) {
			switch (interval) {
				case WEEK: {
					_calendar.add(Calendar.DATE, 7);
					break;
				}
				case MONTH: {
					_calendar.add(Calendar.MONTH, 1);
					break;
				}
				case QUARTER: {
					_calendar.add(Calendar.MONTH, 3);
					break;
				}
				case YEAR: {
					_calendar.add(Calendar.YEAR, 1);
					break;
				}
				default: {
					_calendar.add(Calendar.DATE, 1);
					break;
				}
			}
			intervals[i] = Util.convertCalToInt(_calendar);
		}
		return intervals;
	}
	
	/**
	 * Uses the same stepping as getIntervalPoints, so label i belongs to point i for the same
	 * arguments. DAY and WEEK use the caller's format, month and quarter use "MM/yyyy", and year
	 * uses "yyyy".
	 */
	public synchronized String[] getIntervalLabels(CustomDateFormat fmt, int numIntervals, int startInterval, TimeInterval interval) {
		CustomDateFormat fmtM = new CustomDateFormat("MM/yyyy");
		CustomDateFormat fmtY = new CustomDateFormat("yyyy");
		String[]			labels = new String[numIntervals];

		if (numIntervals <= 0) {
			return labels;
		}
		Util.setCalendarDate(_calendar, startInterval);

		for (int i=0; i<numIntervals; i++) {
			switch (interval) {
				case WEEK: {
					labels[i] = fmt.format(Util.convertCalToInt(_calendar));
					_calendar.add(Calendar.DATE, 7);
					break;
				}
				case MONTH: {
					labels[i] = fmtM.format(Util.convertCalToInt(_calendar));
					_calendar.add(Calendar.MONTH, 1);
					break;
				}
				case QUARTER: {
					labels[i] = fmtM.format(Util.convertCalToInt(_calendar));
					_calendar.add(Calendar.MONTH, 3);
					break;
				}
				case YEAR: {
					labels[i] = fmtY.format(Util.convertCalToInt(_calendar));
					_calendar.add(Calendar.YEAR, 1);
					break;
				}
				default: {
					labels[i] = fmt.format(Util.convertCalToInt(_calendar));
					_calendar.add(Calendar.DATE, 1);
					break;
				}
			}
		}
		return labels;
	}

	/**
	 * An estimate, not an exact count: absolute days divided by an average interval length,
	 * rounded, plus one. For example, 90 days by MONTH gives round(3.0)+1 = 4, and 45 days by WEEK
	 * gives round(6.43)+1 = 7.
	 */
	public synchronized int getNumIntervals(int startInterval, int lastInterval, TimeInterval interval) {
		int numDays = Util.calculateDaysBetween(startInterval, lastInterval);
		if (numDays < 0) numDays = -numDays;

		switch (interval) {
			case WEEK: {
				return (int)Math.round(numDays / 7.0) + 1;
			}
			case MONTH: {
				return (int)Math.round(numDays / 30.0) + 1;
			}
			case QUARTER: {
				return (int)Math.round(numDays / 91.0) + 1;
			}
			case YEAR: {
				return (int)Math.round(numDays / 365.0) + 1;
			}
			default: {
				return numDays + 1;
			}
		}
	}

	public synchronized int getIntervalStart(int date, TimeInterval interval) {
		Util.setCalendarDate(_calendar, date);
		switch (interval) {
			case WEEK: {
				// Walks back one day at a time until the calendar's minimum day of week is
				// reached.
				while (_calendar.get(Calendar.DAY_OF_WEEK) != _minDayOfWeek)
					_calendar.add(Calendar.DATE, -1);
				return Util.convertCalToInt(_calendar);
			}
			case MONTH: {
				_calendar.set(Calendar.DATE, _calendar.getActualMinimum(Calendar.DATE));
				return Util.convertCalToInt(_calendar);
			}
			case QUARTER: {
				int month = _calendar.get(Calendar.MONTH);
				// Calendar months are zero-based, so 0 to 2 is the first quarter.
				if (month >= 0 && month <= 2) {
					month = Calendar.JANUARY;
				} else if (month >= 3 && month <= 5) {
					month = Calendar.APRIL;
				} else if (month >= 6 && month <= 8) {
					month = Calendar.JULY;
				} else if (month >= 9 && month <= 11) {
					month = Calendar.OCTOBER;
				}
				_calendar.set(Calendar.MONTH, month);
				_calendar.set(Calendar.DATE, _calendar.getActualMinimum(Calendar.DATE));
				return Util.convertCalToInt(_calendar);
			}
			case YEAR: {
				_calendar.set(Calendar.DAY_OF_YEAR, _calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
				return Util.convertCalToInt(_calendar);
			}
			// DAY, NONE and both fiscal sizes return the date unchanged.
			default: {
				return Util.convertCalToInt(_calendar);
			}
		}
	}

	public synchronized int getIntervalEnd(int date, TimeInterval interval) {
		Util.setCalendarDate(_calendar, date);
		switch (interval) {
			case WEEK: {
				while (_calendar.get(Calendar.DAY_OF_WEEK) != _maxDayOfWeek)
					_calendar.add(Calendar.DATE, 1);
				return Util.convertCalToInt(_calendar);
			}
			case MONTH: {
				_calendar.set(Calendar.DATE, _calendar.getActualMaximum(Calendar.DATE));
				return Util.convertCalToInt(_calendar);
			}
			case QUARTER: {
				int month = _calendar.get(Calendar.MONTH);
				if (month >= 0 && month <= 2) {
					month = Calendar.MARCH;
				} else if (month >= 3 && month <= 5) {
					month = Calendar.JUNE;
				} else if (month >= 6 && month <= 8) {
					month = Calendar.SEPTEMBER;
				} else if (month >= 9 && month <= 11) {
					month = Calendar.DECEMBER;
				}
				// The day is set to 1 before the month changes. Otherwise August 31 moved to
				// September would become September 31, lenient resolution would push it into
				// October, and the result would be October's last day.
				_calendar.set(Calendar.DATE, 1);
				_calendar.set(Calendar.MONTH, month);
				_calendar.set(Calendar.DATE, _calendar.getActualMaximum(Calendar.DATE));
				return Util.convertCalToInt(_calendar);
			}
			case YEAR: {
				_calendar.set(Calendar.DAY_OF_YEAR, _calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
				return Util.convertCalToInt(_calendar);
			}
			default: {
				return Util.convertCalToInt(_calendar);
			}
		}
	}

	/**
	 * NONE yields one interval covering the whole range. The other sizes are split by
	 * getIntervalList using the long label format.
	 */
	public static GraphInterval[] getDateIntervalList(CustomDateFormat dateFormat, DateRange dateRange, TimeInterval interval) {
		GraphInterval[] dateRanges;
		if (TimeInterval.NONE.equals(interval)) {
			dateRanges = new GraphInterval[1];
			dateRanges[0] = new GraphInterval(dateFormat, false, dateRange.getStartDateInt(), dateRange.getEndDateInt());
		} else {
			ArrayList<GraphInterval> intervalList = GraphInterval.getIntervalList(dateRange, interval, dateFormat, false);
			dateRanges = intervalList.toArray(new GraphInterval[intervalList.size()]);
		}
		return dateRanges;
	}

	/**
	 * Returns 0 for a null array and -1 when no interval contains the date. The first matching
	 * index wins.
	 */
	public static int getColumnIndex(GraphInterval[] dateRanges, int dateInt) {
		if (dateRanges == null) {
			return 0;
		}
		for (int index=0; index<dateRanges.length; index++) {
			if (dateRanges[index].contains(dateInt)) {
				return index;
			}
		}
		return -1;
	}
}
