package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;

// Utility class for passing around information about time interval(s) 
public class TimeIntervalUtil {
	// the calendar we use to compute time intervals
	private final Calendar _calendar = DateUtil.makeCal();
	
	public TimeIntervalUtil() {
		
	}
	
	// Returns the dates of the starting point of each period
	public synchronized int[] getIntervalPoints(int numIntervals, int startInterval, TimeInterval interval) {
		// The array is sized before the guard, so a zero or negative count yields an empty array
		// rather than an exception (a negative size would otherwise throw).
		int[] intervals = new int[numIntervals];
		// make sure we set the first interval
		if (numIntervals<=0) return intervals;
		intervals[0] = startInterval;
		// The shared calendar is reset from startInterval on every call; the method is
		// synchronized because all callers mutate this one instance.
		DateUtil.setCalendarDate(_calendar, startInterval);
		for(int i=1; i<numIntervals; i++) {
			switch(interval) {
				case WEEK : {
					_calendar.add(Calendar.DATE, 7); break;
				}
				case MONTH : {
					// Months are added cumulatively to the same calendar, so a start of Jan 31
					// gives Feb 28/29, then Mar 28/29: the day clamps once and never recovers.
					_calendar.add(Calendar.MONTH, 1); break;
				}
				case QUARTER : {
					_calendar.add(Calendar.MONTH, 3); break;
				}
				case FISCAL_QUARTER : {
					// Fiscal quarters step by three calendar months just like QUARTER; alignment
					// to the fiscal start depends entirely on startInterval.
					_calendar.add(Calendar.MONTH, 3); break;
				}
				case YEAR : {
					_calendar.add(Calendar.YEAR, 1); break;
				}
				case FISCAL_YEAR : {
					_calendar.add(Calendar.YEAR, 1); break;
				}
				case DAY :
				default : {
					_calendar.add(Calendar.DATE, 1); break;
				}
			}
			intervals[i] = DateUtil.convertCalToInt(_calendar);
		}
		
		return intervals;
	}
	
	// returns the preformatted string labels of each interval from start to end
	public synchronized String[] getIntervalLabels(CustomDateFormat fmt, int numIntervals, int startInterval, TimeInterval interval) {
		// Month-based labels ignore fmt and always use month/year; only DAY and WEEK use the
		// caller's format.
		CustomDateFormat fmtM = new CustomDateFormat("MM/yyyy");
		CustomDateFormat fmtY = new CustomDateFormat("yyyy");
		String[] labels = new String[numIntervals];
		if (numIntervals<=0) return labels;
		DateUtil.setCalendarDate(_calendar, startInterval);
		for(int i=0; i<numIntervals; i++) {
			switch(interval) {
				case WEEK : {
					// The label is taken before the calendar advances, so labels[0] always
					// describes startInterval itself.
					labels[i] = fmt.format(DateUtil.convertCalToInt(_calendar));
					_calendar.add(Calendar.DATE, 7); break;
				}
				case MONTH : {
					labels[i] = fmtM.format(DateUtil.convertCalToInt(_calendar));
					_calendar.add(Calendar.MONTH, 1); break;
				}
				case QUARTER : {
					labels[i] = fmtM.format(DateUtil.convertCalToInt(_calendar));
					_calendar.add(Calendar.MONTH, 3); break;
				}
				case FISCAL_QUARTER : {
					labels[i] = fmtM.format(DateUtil.convertCalToInt(_calendar));
					_calendar.add(Calendar.MONTH, 3); break;
				}
				case YEAR : {
					labels[i] = fmtY.format(DateUtil.convertCalToInt(_calendar));
					_calendar.add(Calendar.YEAR, 1); break;
				}
				case FISCAL_YEAR : {
					labels[i] = fmtY.format(DateUtil.convertCalToInt(_calendar));
					_calendar.add(Calendar.YEAR, 1); break;
				}
				case DAY :
				default : {
					labels[i] = fmt.format(DateUtil.convertCalToInt(_calendar));
					_calendar.add(Calendar.DATE, 1); break;
				}
			}
		}
		
		return labels;
	}

	// returns the number of intervals between start and last
	public synchronized int getNumIntervals(int startInterval, int lastInterval, TimeInterval interval) {
		// The day count is made absolute below, so swapping start and last gives the same result.
		int numDays = DateUtil.calculateDaysBetween(startInterval, lastInterval);

		if(numDays<0) {
			numDays = -numDays;
		}
		switch(interval) {
			case WEEK : {
				// Counts are approximations rounded to the nearest interval, plus one for the
				// inclusive start. For example, 45 days by MONTH gives round(1.5)=2, plus 1 = 3,
				// and 14 days by WEEK gives 2+1=3.
				return (int)Math.round(((double)numDays)/7)+1;
			}
			case MONTH : {
				return (int)Math.round(((double)numDays)/30)+1;
			}
			case QUARTER : {
				// A 91-day quarter and 365-day year are averages; leap years and uneven months can
				// shift the rounded count by one near half-interval boundaries.
				return (int)Math.round(((double)numDays)/(double)91)+1;
			}
			case FISCAL_QUARTER : {
				return (int)Math.round(((double)numDays)/(double)91)+1;
			}
			case YEAR : {
				return (int)Math.round(((double)numDays)/(double)365)+1;
			}
			case FISCAL_YEAR : {
				return (int)Math.round(((double)numDays)/(double)365)+1;
			}
			case DAY :
			default : {
				// +1 accounts for inclusivity of selection
				return (numDays+1);
			}
		}
	}
	
	// for the passed in date in the passed in interval returns the first day of
	// the interval. for instance, day returns the exact same day.
	// week steps back to the locale's first day of the week,
	// month returns the first day of the month.
	// quarter will return the first day of the quarter, etc.
	public synchronized int getIntervalStart(int date, TimeInterval interval) {
		DateUtil.setCalendarDate(_calendar, date);
		switch(interval) {
			case WEEK : {
				// This loop walks backward at most six days until it reaches the locale's first
				// weekday, so the result may fall in the previous month or year.
				while(_calendar.get(Calendar.DAY_OF_WEEK)!=DateUtil.getMinDayOfWeek().getJavaCalValue()) {
					_calendar.add(Calendar.DATE, -1);
				}
				return DateUtil.convertCalToInt(_calendar);
			}
			case MONTH : {
				_calendar.set(Calendar.DATE, _calendar.getActualMinimum(Calendar.DATE));
				return DateUtil.convertCalToInt(_calendar);
			}
			case QUARTER : {
				int month = _calendar.get(Calendar.MONTH);
				// Calendar.MONTH is zero-based (0 = January), so these ranges map each month to
				// the first month of its calendar quarter.
				if(month >=0 && month <=2){
					month = 0;
				} else if(month >=3 && month <=5) {
					month = 3;
				} else if(month >=6 && month <=8) {
					month = 6;
				} else if(month >=9 && month <=11) {
					month = 9;
				}
				// The month is set before the day, so the day-of-month minimum is taken for the
				// quarter's first month.
				_calendar.set(Calendar.MONTH, month);
				_calendar.set(Calendar.DATE, _calendar.getActualMinimum(Calendar.DATE));
				return DateUtil.convertCalToInt(_calendar);
			}
			case FISCAL_QUARTER: {
				return DateUtil.firstDayInFiscalQuarter(date);
			}
			case YEAR : {
				return DateUtil.firstDayInYear(date);
			}
			case FISCAL_YEAR : {
				return DateUtil.firstDayInFiscalYear(date);
			}
			case DAY :
			default : {
				return DateUtil.convertCalToInt(_calendar);
			}
		}
	}
	
	// for the passed in date in the passed in interval returns the last day of
	// the interval. for instance, day returns the exact same day.
	// week steps forward to the locale's last day of the week,
	// month returns the last day of the month.
	// quarter will return the last day of the quarter, etc.
	public synchronized int getIntervalEnd(int date, TimeInterval interval) {
		DateUtil.setCalendarDate(_calendar, date);
		switch(interval) {
			case WEEK : {
				// This loop walks forward at most six days to the locale's last weekday, possibly
				// into the next month or year.
				while(_calendar.get(Calendar.DAY_OF_WEEK)!=DateUtil.getMaxDayOfWeek().getJavaCalValue()) {
					_calendar.add(Calendar.DATE, 1);
				}
				return DateUtil.convertCalToInt(_calendar);
			}
			case MONTH : {
				_calendar.set(Calendar.DATE, _calendar.getActualMaximum(Calendar.DATE));
				return DateUtil.convertCalToInt(_calendar);
			}
			case QUARTER : {
				int month = _calendar.get(Calendar.MONTH);
				if(month >=0 && month <=2){
					month = 2;
				} else if(month >=3 && month <=5) {
					month = 5;
				} else if(month >=6 && month <=8) {
					month = 8;
				} else if(month >=9 && month <=11) {
					month = 11;
				}
				// The month is set before taking the actual maximum day, so the result is the real
				// month length (30 or 31). The day is reset to the first before the month changes,
				// so it cannot roll over into the following month.
				_calendar.set(Calendar.DATE, 1);
				_calendar.set(Calendar.MONTH, month);
				_calendar.set(Calendar.DATE, _calendar.getActualMaximum(Calendar.DATE));
				return DateUtil.convertCalToInt(_calendar);
			}
			case FISCAL_QUARTER : {
				return DateUtil.lastDayInFiscalQuarter(date);
			}
			case YEAR : {
				// Using the actual maximum day of the year gives Dec 31 in both common and leap
				// years.
				_calendar.set(Calendar.DAY_OF_YEAR, _calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
				return DateUtil.convertCalToInt(_calendar);
			}
			case FISCAL_YEAR : {
				return DateUtil.lastDayInFiscalYear(date);
			}
			case DAY :
			default : {
				return DateUtil.convertCalToInt(_calendar);
			}
		}
	}
	
	/**
	 * Generate the columns to be output as an array of GraphInterval objects, 
	 * one per column.
	 * 
	 * @param  dateFormat  the format used for the interval labels
	 */
	public static GraphInterval[] getDateIntervalList(CustomDateFormat dateFormat, DateRange dateRange, TimeInterval interval) {
		// without an interval the whole range is a single column
		GraphInterval[] dateRanges;
		// NONE yields exactly one column covering the whole range, labelled with dateFormat.
		if (TimeInterval.NONE.equals(interval)) {
			dateRanges = new GraphInterval[1];
			dateRanges[0] = new GraphInterval(dateFormat, false, dateRange.getStartDateInt(), dateRange.getEndDateInt());
		} else {
			ArrayList<GraphInterval> intervalList = GraphInterval.getIntervalList(dateRange, interval, dateFormat, false);
			dateRanges = intervalList.toArray(new GraphInterval [intervalList.size()]);
		}
		return dateRanges;
	}
	
	public static int getColumnIndex(GraphInterval[] dateRanges, int dateInt) {
		// A null array maps every date to column 0, but a non-null array with no containing
		// interval returns -1, so callers must handle both.
		if (dateRanges==null) return 0;
		for(int i=0; i<dateRanges.length; i++) {
			// The first containing interval wins if intervals overlap.
			if(dateRanges[i].contains(dateInt)) {
				return i;
			}
		}
		return -1;
	}	
}
