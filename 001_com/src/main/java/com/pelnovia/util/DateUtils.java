/*
 * Static date arithmetic on java.util.Date values: stepping by days, weeks, months, years or a
 * PeriodType, finding the start of a week, month or year, and counting days. Most methods share
 * one static Calendar and hold its lock for the whole operation, so another thread can't overwrite
 * the calendar's time partway through a computation. Helpers called inside a locked block take the
 * same lock again, which Java allows for the thread that already holds it. getFirstDayInPeriod
 * works on its own fresh Calendar instead.
 */
package com.pelnovia.util;

import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 *	Utility functions for manipulating dates
 * 
 * 
 */
@Deprecated
public class DateUtils {
    /**
     * Shared scratch calendar. Every use must sit inside synchronized(cal), because a setTime
     * followed by a get is not atomic.
     */
    private final static Calendar cal = DateUtil.makeCal();
    private static int currentYear;
    
    /**
     * Negates amt and delegates, e.g. decrement(d, Calendar.MONTH, 2) adds -2 months.
     */
    public static final Date decrement(Date date, int dateField, int amt) {
        return increment(date, dateField, -amt);
    }

    public static final Date increment(Date date, int dateField, int amt) {
        synchronized(cal) {
            cal.setTime(date);
            // Calendar.add carries into larger fields, so adding one day to the last day of a
            // month lands on the first of the next.
            cal.add(dateField, amt);
            return cal.getTime();
        }
    }

    public static Date incrementWeek(Date date) {
        return increment(date, Calendar.DATE, 7);
    }

    public static Date decrementWeek(Date date) {
        return decrement(date, Calendar.DATE, 7);
    }

    public static Date decrementMonth(Date date) {
        return decrement(date, Calendar.MONTH, 1);
    }

    public static Date incrementMonth(Date date) {
        return increment(date, Calendar.MONTH, 1);
    }

    public static Date decrementYear(Date date) {
        return decrement(date, Calendar.YEAR, 1);
    }

    public static Date incrementYear(Date date) {
        return increment(date, Calendar.YEAR, 1);
    }

    private static Date decrementDay(Date date, int amt) {
        return decrement(date, Calendar.DATE, 1);
    }

    public static Date incrementDay(Date date) {
        return increment(date, Calendar.DATE, 1);
    }

    /**
     * Any period type other than WEEK, BIWEEK or MONTH falls through to adding a year, and a null
     * type throws NullPointerException from equals.
     */
    public static Date incrementDateByPeriod(Date startDate, PeriodType queriedPeriodType) {
        Date intervalDate = null;
        // increment to get to the next interval
        if (queriedPeriodType.equals(PeriodType.WEEK)) {
            intervalDate = incrementWeek(startDate);
        } else if (queriedPeriodType.equals(PeriodType.BIWEEK)) {
            // BIWEEK is applied as two separate one-week steps, 14 days in all.
            intervalDate = incrementWeek(startDate);
            intervalDate = incrementWeek(intervalDate);
        } else if (queriedPeriodType.equals(PeriodType.MONTH)) {
            intervalDate = incrementMonth(startDate);
        } else { // queriedPeriodType.equals(PeriodType.YEAR)
            intervalDate = incrementYear(startDate);
        }
        return intervalDate;
    }
    
    public static Date decrementDateByPeriod(Date startDate, PeriodType queriedPeriodType) {
        Date intervalDate = null;
        // decrement to get to the previous interval
        if (queriedPeriodType.equals(PeriodType.WEEK)) {
            intervalDate = decrementWeek(startDate);
        } else if (queriedPeriodType.equals(PeriodType.BIWEEK)) {
            intervalDate = decrementWeek(startDate);
            intervalDate = decrementWeek(intervalDate);
        } else if (queriedPeriodType.equals(PeriodType.MONTH)) {
            intervalDate = decrementMonth(startDate);
        } else { // queriedPeriodType.equals(PeriodType.YEAR)
            intervalDate = decrementYear(startDate);
        }
        return intervalDate;
    }

	public static Date getFirstDayInPeriod(Date startDate, PeriodType queriedPeriodType) {
		Calendar calendar = DateUtil.makeCal();
		calendar.setTime(startDate);
		if (queriedPeriodType.equals(PeriodType.WEEK) || queriedPeriodType.equals(PeriodType.BIWEEK)) {
			// set(DAY_OF_WEEK) picks that weekday within the calendar's current week, following
			// the week rules of the calendar from DateUtil.makeCal.
			calendar.set(Calendar.DAY_OF_WEEK, DateUtil.getMinDayOfWeek().getJavaCalValue());
		} else if (queriedPeriodType.equals(PeriodType.MONTH)) {
			calendar = resetField(calendar, Calendar.DATE);
		} else if (queriedPeriodType.equals(PeriodType.YEAR)) {
			// For a year, DAY_OF_YEAR is set to its minimum, 1, and MONTH to its minimum, 0, which
			// is January.
			calendar = resetField(calendar, Calendar.DAY_OF_YEAR);
			calendar = resetField(calendar, Calendar.MONTH);
		}
    	// The time is cleared for every type, including a type that changes no date field.
    	calendar = resetTimeInCalendar(calendar);
		return calendar.getTime();
	}

    private static Calendar resetField(Calendar cal, int calendarField) {
    	// Uses getMinimum, the smallest value the field can take on any date, e.g. 1 for DATE and
    	// 0 for MONTH.
    	cal.set(calendarField, cal.getMinimum(calendarField));
		return cal;
	}
    
    private static Calendar resetTimeInCalendar(Calendar c) {
    	c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
    	c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
    	c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
    	c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
    	return c;
    }

    public static Date getFirstDayOfFirstWeekInMonth(Date startDate) {
        synchronized(cal) {
            Date date = startDate;
            cal.setTime(date);
            int firstDayOfWeek = DateUtil.getMinDayOfWeek().getJavaCalValue();
            // Walks forward one day at a time, at most six steps, keeping the time of day.
            // incrementDay moves the shared calendar itself, so cal must be set back to date
            // before the next get.
            while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                date = incrementDay(date);
                cal.setTime(date);
            }
            return date;
        }
    }

   /**
     *
     * @param dateEnd - the full date which includes year, month, day, hour, minute, second etc
     * @param dateStart - the full date ...
     * @return an {@link Integer} representing the number of days between the two dates
     */
    public static int daysBetween(final Date dateEnd, final Date dateStart) {
        synchronized(cal) {
            // Counts whole 24-hour blocks in the millisecond difference, truncating toward zero;
            // the round trip through setTimeInMillis returns diffMS unchanged. E.g. an end 36
            // hours after the start gives 1, an end 12 hours before it gives 0, and a 23-hour span
            // gives 0.
            cal.setTime(dateEnd);
            long endMS = cal.getTimeInMillis();
            cal.setTime(dateStart);
            long startMS = cal.getTimeInMillis();
            long diffMS = endMS - startMS;
            cal.setTimeInMillis(diffMS);
            long numberOfMSInADay = 1000L * 60 * 60 * 24;
            long diffDays = cal.getTimeInMillis() / numberOfMSInADay;
            return (int)diffDays;
        }
    }    

    /**
     * WEEK and BIWEEK are fixed at 7 and 14 without looking at the date. MONTH and YEAR use the
     * actual length of the month or year holding startDate, e.g. 29 for a leap-year February and
     * 365 or 366 for a year.
     */
    public static int daysInPeriodType(Date startDate, PeriodType queriedPeriodType) {
        synchronized(cal) {
            cal.setTime(startDate);
            int days;
            switch (queriedPeriodType) {
            case WEEK:
                return 7;
            case BIWEEK:
                return 14;
            case MONTH:
                days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case YEAR:
                days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
                break;
            default:
                throw new IllegalArgumentException("Invalid PeriodType " + queriedPeriodType);
            }
            return days;
        }
    }

    public static Date getBeginningOfWeek(Date startDate) {
        synchronized(cal) {
            cal.setTime(startDate);
            int firstDayOfWeek = DateUtil.getMinDayOfWeek().getJavaCalValue();
            // Steps back one day at a time to the configured first weekday, at most six steps,
            // then clears the time, so the result is midnight on that weekday.
            while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                Date date = cal.getTime();
                cal.setTime(decrementDay(date, 1));
            }
            return resetTimeInCalendar(cal).getTime();
        }
    }
    
    /**
     * Returns a {@link Date} of the <b>idx</b> nth month of the year of currentDate
     * @param idx - index of the month (0 for January .... 11 for December)
     * @param currentDate  - Use the year from this currentDate
     * @return - a Date 
     */
    public static Date monthByIndexFromDate(int idx, Date currentDate) { 
        synchronized(cal){ 
            cal.setTime(currentDate); 
            // Only MONTH changes; the year, day of month and time all come from currentDate.
            cal.set(Calendar.MONTH, idx);
            return cal.getTime();
        }
    }
    
    public static Date getFirstDayOfYear(int year) {
        synchronized(cal){ 
                // The current date is only a starting point: year, month, day and time are all
                // overwritten, giving January 1 of the given year at midnight.
                Date now = new Date();
                cal.setTime(now);
                cal.set(Calendar.YEAR, year);
                resetField(cal, Calendar.MONTH);
                resetField(cal, Calendar.DATE); // day of month.
                resetTimeInCalendar(cal);
                now = cal.getTime();
                return now;
        }
    }
    
    public static int getCurrentYear() {
        synchronized(cal){ 
            cal.setTime(new Date());
            return cal.get(Calendar.YEAR);
        }
    }

    public static int getCurrentMonth() {
        synchronized(cal){ 
            cal.setTime(new Date());
            return cal.get(Calendar.MONTH);
        }
    }
    
    public static int getCurrentWeek() {
        synchronized(cal){ 
            cal.setTime(new Date());
            // The week number follows the shared calendar's week rules, so days in late December
            // may report week 1.
            return cal.get(Calendar.WEEK_OF_YEAR);
        }
    }
    
}
