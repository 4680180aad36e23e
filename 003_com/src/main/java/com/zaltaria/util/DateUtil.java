/*
 * Converts between java.util.Date values, epoch milliseconds and yyyymmdd integers, and moves
 * dates to the bounds of days, weeks, months, quarters, fiscal quarters and years. Most methods
 * share one static Calendar and lock on it, so each sets the calendar, adjusts it and reads the
 * result while holding the lock. Integer dates are loaded through setCalendarDate at noon and read
 * back through convertCalToInt. Period counting, day counting and fiscal methods are built from
 * these calls and take the lock again on the same thread. A separate routine searches for a rate
 * whose product with one value rounds to another.
 */
package com.zaltaria.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
    /**
     * Milliseconds in a 24-hour day, 86,400,000.
     */
    public static final long  MILLIS_PER_DAY          = 24*60*60*1000L;
    /**
     * Fiscal year start as MMDD, so 101 is January 1 and 401 would be April 1. It is a mutable
     * static read by the one-argument fiscal overloads, so assigning it changes their results for
     * every caller.
     */
    public static int fiscalYearStartMMDD = 101; // assume normal fiscal year starts on 01/01

    /**
     * Takes value2 from argv[0] and the rate from argv[1], derives value1 as value2/rate rounded,
     * then prints the adjusted rate and round(value1*rate) to stderr for comparison.
     */
    public static void main(String[] argv) throws Exception
    {
        long  value2 = Long.parseLong(argv[0]);
        double rate   = new Double(argv[1]).doubleValue();
        long  value1 = Math.round(value2/rate);
        double adjustedRate = getAdjustedRate(value1, value2, rate);

        System.err.println(" adjusted rate: " + adjustedRate);
        System.err.println("          rate: " + rate);
        System.err.println("        value1: " + value1);
        System.err.println("        value2: " + value2);
        System.err.println("        result: " + Math.round(value1*rate));

    }

    /**
     * The starting rate is the exact ratio value2/value1.
     */
    public static final double getAdjustedRate(long value1, long value2)
    {
        return getAdjustedRate(value1,value2,((double)value2)/value1);
    }

    /**
     * Searches for a rate such that round(value1*rate) equals value2, giving up after 100 steps
     * and returning the last rate tried. Each step nudges a target one unit toward value2 and
     * moves the rate halfway from the old rate to target/value1. Example: value1=3, value2=10,
     * startRate=3.0 gives 9, so the target becomes 11, 11/3 is about 3.667, and halfway from 3.0
     * is 3.333, whose product rounds to 10.
     */
    public static final double getAdjustedRate(long value1, long value2, double startRate)
    {
        // A zero on either side returns 1.00 before the loop, which also keeps value1 from being
        // used as a divisor.
        if (value2 == 0 || value1 == 0) return 1.00;
        long tmpValue2 = value2;
        double  rate       = startRate;
        double  prevRate   = rate;
        long  deducedValue2 = Math.round(value1*rate);
        int    iterations  = 0;
        while (((deducedValue2 != value2) && (iterations < 100)))
        {
            if (deducedValue2 < value2)
                tmpValue2 = tmpValue2 + 1;
            else
                tmpValue2 = tmpValue2 - 1;

            prevRate  = rate;
            rate      = ((double)tmpValue2) / ((double)value1);
            // move halfway from the previous rate towards the new rate
            rate = prevRate+(rate-prevRate)/2;

            deducedValue2 = Math.round(value1*rate);
            iterations++;
        }

        return rate;
    }

    // compares objects by their string form
    public static class Comparator
    {
        int compare(Object o1, Object o2)
        {
            return String.valueOf(o1).compareTo(String.valueOf(o2));
        }
    }

    /**
     * Clamps val into min..max. The min test comes first, so it wins if min is greater than max.
     */
    public static final int minmax(int min, int val, int max)
    {
        if (val < min)
            return min;
        else if (val > max)
            return max;
        else
            return val;
    }

    /**
     * A shared calendar that every method using it locks before touching. Methods that take a
     * caller's Calendar do not lock.
     */
    private static final Calendar cal = Calendar.getInstance();
    /**
     * For GregorianCalendar these are 1 and 7, Calendar.SUNDAY and Calendar.SATURDAY, so the week
     * methods always use a Sunday-to-Saturday week whatever the locale.
     */
    private static final int minDayOfWeek = cal.getMinimum(Calendar.DAY_OF_WEEK);
    private static final int maxDayOfWeek = cal.getMaximum(Calendar.DAY_OF_WEEK);

    /**
     * Compares yyyymmdd integers. The result is true when date's integer is smaller than that of
     * the first day of the current month.
     */
    public static boolean dateIsAfterCurrentMonth(Date date)
    {
        int intDate = DateUtil.convertDateToInt(date);
        Calendar c = Calendar.getInstance();
        DateUtil.setToBeginningOfMonth(c);
        int calDate = DateUtil.convertCalToInt(c);

        return (intDate < calDate);
    }

    /**
     * Loads a yyyymmdd integer into c at 12:00:00. The month is converted to Calendar's zero-based
     * index, so 20240315 sets year 2024, month 2 and day 15. clear() drops any leftover
     * milliseconds, and noon keeps a daylight-saving shift from moving the day.
     */
    public static final void setCalendarDate(Calendar c, int date)
    {
        c.clear();
        c.set(date / 10000, (date / 100) % 100 - 1, date % 100, 12, 0, 0);
    }

    /**
     * Encodes the date as year*10000 + month*100 + day in the default time zone. March 15 2024
     * becomes 20240315.
     */
    public static final int convertDateToInt(Date longDt)
    {
        int i;
        synchronized (cal)
        {
            cal.setTime(longDt);
            i = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        }
        return i;
    }

    public static final int convertLongDateToInt(long longDt)
    {
        // Values strictly between 19000101 and 30000101 are taken as yyyymmdd already and returned
        // unchanged. Anything else is read as epoch milliseconds, including millisecond values
        // that happen to fall in that range.
        if (longDt > 19000101 && longDt < 30000101)
            return (int)longDt;

        int i;
        synchronized (cal)
        {
            cal.setTime(new Date(longDt));
            i = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        }
        return i;
    }

    /**
     * Reads c without locking, so the caller owns c or already holds the lock on cal.
     */
    public static final int convertCalToInt(Calendar c)
    {
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The returned Date is at noon of the given day, the same as setCalendarDate.
     */
    public static final Date convertIntDateToLong(int intDt)
    {
        Date time;
        synchronized (cal)
        {
            cal.clear();
            cal.set(intDt / 10000, (intDt / 100) % 100 - 1, intDt % 100, 12, 0, 0);
            time = cal.getTime();
        }
        return time;
    }

    /**
     * Time of the last refresh of today. Zero forces a refresh on the first call.
     */
    static long lastTodayCheck = 0;
    static int today = 0;
    public static final long getStrippedDate()
    {
        return stripTimeFromDate(System.currentTimeMillis());
    }

    // get today's date without running convertDateToInt() too frequently
    public static final int getStrippedDateInt()
    {
        // Recomputes today's integer only when more than 30 seconds have passed since the last
        // refresh. Otherwise it returns the cached value, which can lag a day change by up to 30
        // seconds.
        if ((lastTodayCheck+ 30*1000) < System.currentTimeMillis())
        {
            today = DateUtil.convertDateToInt(new Date());
            lastTodayCheck = System.currentTimeMillis();
        }

        return today;
    }

    public static final Date getStrippedDateObj()
    {
        return stripTimeFromDate(new Date(System.currentTimeMillis()));
    }


    /**
     * Returns epoch milliseconds for noon of the same day.
     */
    public static final long stripTimeFromDate(long date)
    {
        return stripTimeFromDate(new Date(date)).getTime();
    }

    public static final Date stripTimeFromDate(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            stripTimeFromCal(cal);
            time = cal.getTime();
        }
        return time;
    }

    /**
     * Sets the time of day to 12:00:00.000 rather than midnight, so a stripped date compares equal
     * to dates built by setCalendarDate.
     */
    public static final void stripTimeFromCal(Calendar c)
    {
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }


    // sets a calendar date to be the beginning of the month
    public static final void setToBeginningOfMonth(Calendar c)
    {
        // getActualMinimum reflects c's current month, which matters more for the end-of-month
        // method below.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
    }

    // sets a calendar date to be the end of the month
    public static final void setToEndOfMonth(Calendar c)
    {
        // Uses the actual last day of c's current month (28 to 31) and leaves the time at
        // 23:59:59.999.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * Sets 23:59:00.000 on the same day.
     */
    public static final Date lastMinuteInDay(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            time = cal.getTime();
        }
        return time;
    }

    public static final long lastMinuteInDay(long date)
    {
        return lastMinuteInDay(new Date(date)).getTime();
    }

    /**
     * Sets 00:01 on the same day and keeps the input's seconds and milliseconds.
     */
    public static final Date firstMinuteInDay(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 1);
            time = cal.getTime();
        }
        return time;
    }

    public static final long firstMinuteInDay(long date)
    {
        return firstMinuteInDay(new Date(date)).getTime();
    }

    public static final Date incrementDate(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.add(Calendar.DATE, 1);
            time = cal.getTime();
        }
        return time;
    }

    /**
     * Adds one day to a yyyymmdd integer, rolling over month and year ends. For example, 20241231
     * becomes 20250101.
     */
    public static final int incrementDate(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.add(Calendar.DATE, 1);
            return convertCalToInt(cal);
        }
    }

    /**
     * Packs the parts without checking they form a real day, keeping only the low digits of each.
     * getDate(2024, 3, 5) is 20240305.
     */
    public static final int getDate(int year, int month, int day)
    {
        return (year%10000) * 10000 + (month%100)*100 + (day%100); 
    }

    /**
     * Applies years, then months, then days, each through Calendar.add, so month overflow clamps
     * the day. 20240131 plus one month gives 20240229, and the day offset is then added to that.
     */
    public static final int incrementDate(int date, int numYears, int numMonths, int numDays)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.add(Calendar.YEAR, numYears);
            cal.add(Calendar.MONTH, numMonths);
            cal.add(Calendar.DATE, numDays);
            return convertCalToInt(cal);
        }
    }

    // number of days between the two dates, rounded to whole days
    public static final int calculateDaysBetween(int beginDate, int endDate)
    {
        // Both dates are placed at noon, so the millisecond gap is an exact number of days, give
        // or take a daylight-saving hour that the rounding removes. 20240201 to 20240301 gives 29,
        // and a reversed order gives a negative count.
        synchronized (cal)
        {
            setCalendarDate(cal, beginDate);
            long startDt = cal.getTime().getTime();
            setCalendarDate(cal, endDate);
            long endDt = cal.getTime().getTime();

            return Math.round((endDt-startDt)/(1000F*60F*60F*24F));
        }
    }


    // counts the numnber of days in a month
    public static final int calculateDaysInMonth(int date)
    {
        // Walks forward a day at a time from the given day until the month changes, then backs off
        // one. Example: from 20240215 the count reaches 30 when the calendar hits March 1, and the
        // final decrement returns 29.
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            int daysInMonth=cal.get(Calendar.DAY_OF_MONTH);
            int thisMonth=cal.get(Calendar.MONTH);
            do
            {
                ++daysInMonth;
                cal.add(Calendar.DATE, 1);
            }
            while (cal.get(Calendar.MONTH) == thisMonth);

            --daysInMonth;
            return daysInMonth;
        }
    }

    // counts the number of days in a year
    public static final int calculateDaysInYear(int date)
    {
        // Counts the days from January 1 of the date's year to January 1 of the next year, giving
        // 365 or 366.
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            int yearStart = convertCalToInt(cal);

            cal.add(Calendar.YEAR, 1);
            int nextYearStart = convertCalToInt(cal); // date now maps to next year

            return calculateDaysBetween(yearStart, nextYearStart);
        }
    }


    // get # months in period, including a fractional part for the remaining days
    public static final float monthsInPeriod(int start, int end)
    {
        // Counts whole months by adding 1, 2, 3... months to the original start until the result
        // passes end. It then adds the leftover days as a fraction of the length of the month
        // where they start. Example: 20240115 to 20240320 gives 2 whole months, landing on
        // 20240315, plus 5/31, about 2.161.
        synchronized (cal)
        {
            float result = 0.0F;

            // set to the start date
            int first = start;
            setCalendarDate(cal, first);

            // add as many months as possible
            do
            {
                setCalendarDate(cal, first);
                // Adding the month count to the original start each time, instead of adding one
                // month to the previous result, keeps a clamped day such as January 31 to February
                // 29 from shortening later months.
                cal.add(Calendar.MONTH, (int)result + 1);
                start = convertCalToInt(cal);
                result += 1;
            }
            while (start <= end);

            // took 1 too many months
            result -= 1;

            // now set date to previous date (real start for fractional part)
            setCalendarDate(cal, first);
            // The shared calendar is reloaded here because calculateDaysBetween and
            // calculateDaysInMonth below reuse it.
            cal.add(Calendar.MONTH, (int)result);
            start = convertCalToInt(cal);

            // add last few days
            result +=  DateUtil.calculateDaysBetween(start, end) / (float)calculateDaysInMonth(start);

            // If end is earlier than one month after start, the whole-month part is zero and only
            // the day fraction is returned. That fraction is negative when end precedes start.
            return result;
        }
    }

    // get # years in period, including a fractional part for the remaining months
    public static final float yearsInPeriod(int start, int end)
    {
        // Steps forward a year at a time while the result is still on or before end, then adds the
        // remaining months divided by 12. Example: 20200301 to 20240901 gives 4 whole years,
        // landing on 20240301, plus 6/12, so 4.5.
        synchronized (cal)
        {
            float result = 0.0F;

            // set to the start date
            setCalendarDate(cal, start);

            // add as many years as possible
            do
            {
                cal.add(Calendar.YEAR, 1);
                start = convertCalToInt(cal);
                result += 1.0F;
            }
            while (start <= end);

            // took 1 too many years
            result -= 1;

            // now set date to previous date (real start for fractional part)
            cal.add(Calendar.YEAR, -1);
            // The calendar is read before monthsInPeriod reuses it, and yearsInPeriod does not
            // read it afterwards.
            start = convertCalToInt(cal);

            // add last few months
            result +=  monthsInPeriod(start, end) / 12.0F;

            return result;
        }
    }


    public static final long incrementDate(long date)
    {
        return incrementDate(new Date(date)).getTime();
    }

    public static final Date decrementDate(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.add(Calendar.DATE, -1);
            time = cal.getTime();
        }
        return time;
    }

    /**
     * Calendar.add clamps the day, so March 31 2024 becomes February 29 2024. The time of day is
     * kept.
     */
    public static Date decrementMonth(Date date)
    {
        synchronized (cal)
        {
            cal.setTime(date);
            cal.add(Calendar.MONTH, -1);
            return cal.getTime();
        }
    }

    public static Date incrementMonth(Date date)
    {
        synchronized (cal)
        {
            cal.setTime(date);
            cal.add(Calendar.MONTH, 1);
            return cal.getTime();
        }
    }

    public static final long decrementDate(long date)
    {
        return decrementDate(new Date(date)).getTime();
    }

    public static final Date incrementYear(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.add(Calendar.YEAR, 1);
            time = cal.getTime();
        }
        return time;
    }

    public static final int incrementYear(int date)
    {
        // Goes through incrementDate, so February 29 moves to February 28 of the next year.
        return incrementDate(date, 1, 0, 0);
    }

    public static final Date decrementYear(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.add(Calendar.YEAR, -1);
            time = cal.getTime();
        }
        return time;
    }

    public static final int decrementYear(int date)
    {
        return incrementDate(date, -1, 0, 0);
    }

    /**
     * Month indexes 0, 3, 6 and 9 are January, April, July and October, the starts of calendar
     * quarters. The first-of-month Date is computed under the same lock, which the thread already
     * holds.
     */
    public static final Date firstDayInQuarter(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(firstDayInMonth(date));

            // while the month is not divisible by 3
            while ((cal.get(Calendar.MONTH) % 3) != 0)
                cal.add(Calendar.MONTH, -1);

            time = cal.getTime();
        }
        return time;
    }

    public static final int firstDayInQuarter(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            // while the month is not divisible by 3
            while ((cal.get(Calendar.MONTH) % 3) != 0)
                cal.add(Calendar.MONTH, -1);

            return convertCalToInt(cal);
        }
    }

    public static final int firstDayInFiscalQuarter(int date)
    {
        return firstDayInFiscalQuarter(date, fiscalYearStartMMDD);
    }

    /**
     * The parameter shadows the static field. Starts from the fiscal start in the date's calendar
     * year and steps back or forward by three months until the quarter start is the latest one on
     * or before date. With start 401: 20240215 steps back from 20240401 to 20240101, and 20240815
     * steps forward to 20240701 because 20241001 is past it.
     */
    public static final int firstDayInFiscalQuarter(int date, int fiscalYearStartMMDD)
    {
        int fyStartMMDD = fiscalYearStartMMDD;

        // start from the fiscal year start within the date's calendar year
        int quarterStart =(date/10000)*10000+fyStartMMDD;

        // if date is same as fy start date
        if (quarterStart == date)
            return quarterStart;
        if (quarterStart > date)
        {
            // while the quarter is later, move back 3 months
            while (quarterStart > date)
                quarterStart = DateUtil.incrementDate(quarterStart, 0, -3, 0);
        }
        else
        {
            // while the quarter is before, move ahead 3 months
            int nextQDate;
            while (true)
            {
                // move start ahead by 3 months
                nextQDate = DateUtil.incrementDate(quarterStart, 0, 3, 0);
                if (nextQDate > date)
                    break;

                quarterStart = nextQDate;
            }
        }

        return quarterStart;
    }

    public static final int lastDayInFiscalQuarter(int date)
    {
        return lastDayInFiscalQuarter(date, fiscalYearStartMMDD);
    }

    public static final int lastDayInFiscalQuarter(int date, int fiscalYearStartMMDD)
    {
        int firstDay = firstDayInFiscalQuarter(date, fiscalYearStartMMDD);
        // Adds three months to the quarter start and then subtracts one day, so 20240101 gives
        // 20240331.
        return incrementDate(firstDay, 0, 3, -1);
    }

    /**
     * Moves forward to month index 2, 5, 8 or 11 (March, June, September or December), then
     * returns that month's last day with the input's time of day. cal.getTime() is evaluated
     * before lastDayInMonth reuses the calendar.
     */
    public static final Date lastDayInQuarter(Date date)
    {
        synchronized (cal)
        {
            cal.setTime(firstDayInMonth(date));

            // move ahead to the last month of the quarter
            while ((cal.get(Calendar.MONTH) % 3) != 2)
                cal.add(Calendar.MONTH, 1);

            return lastDayInMonth(cal.getTime());
        }
    }

    public static final int lastDayInQuarter(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            // move ahead to the last month of the quarter
            while ((cal.get(Calendar.MONTH) % 3) != 2)
                cal.add(Calendar.MONTH, 1);

            date = convertCalToInt(cal);

            // This call reloads the shared calendar from the integer, so nothing after it depends
            // on the earlier calendar state.
            return lastDayInMonth(date);
        }
    }

    public static final Date firstDayInMonth(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            time = cal.getTime();
        }
        return time;
    }

    public static final int firstDayInMonth(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return convertCalToInt(cal);
        }
    }

    public static final Date lastDayInMonth(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            // getActualMaximum uses the calendar's own month, giving 29 for February 2024.
            int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, days);
            time = cal.getTime();
        }
        return time;
    }

    public static final int lastDayInMonth(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            // Moving to day 1 before adding a month avoids clamping. From the 1st, one month ahead
            // and back one day always lands on the last day, so 20240131 gives 20240229.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            return convertCalToInt(cal);
        }
    }

    public static final Date firstDayInYear(Date date)
    {
        Date time;
        synchronized (cal)
        {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            time = cal.getTime();
        }
        return time;
    }

    public static final int firstDayInYear(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.set(Calendar.DAY_OF_YEAR,cal.getActualMinimum(Calendar.DAY_OF_YEAR));
            return convertCalToInt(cal);
        }
    }

    public static final Date lastDayInYear(Date date)
    {
        synchronized (cal)
        {
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            // getLeastMaximum of DAY_OF_YEAR is 365 for GregorianCalendar, so the walk starts at
            // day 365 and steps until the year changes. tmpDate ends as day 365 or 366 with the
            // input's time of day.
            cal.set(Calendar.DAY_OF_YEAR, cal.getLeastMaximum(Calendar.DAY_OF_YEAR));
            Date tmpDate = cal.getTime();
            while (cal.get(Calendar.YEAR) == year)
            {
                tmpDate = cal.getTime();
                cal.add(Calendar.DATE, 1);
            }
            return tmpDate;
        }
    }

    public static final int lastDayInYear(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            // Jumping from January 1 to the next January 1 and back one day gives December 31 in
            // any year.
            cal.add(Calendar.YEAR,1);   //jump to next year
            cal.add(Calendar.DATE,-1);  //go back one day
            return convertCalToInt(cal);
        }
    }

    // last day in fiscal year
    public static final int lastDayInFiscalYear(int date)
    {
        return lastDayInFiscalYear(date, fiscalYearStartMMDD);
    }

    /**
     * A date whose MMDD is before the fiscal start is in the fiscal year ending the day before
     * this year's start. Otherwise it is in the one ending a year later. With start 401, 20240215
     * gives 20240331 and 20240815 gives 20250331.
     */
    public static final int lastDayInFiscalYear(int date, int fiscalYearStartMMDD)
    {
        int fyStartMMDD = fiscalYearStartMMDD;

        // dates before the fiscal start in this calendar year belong to the fiscal year ending this year
        int mmdd = date%10000;
        int thisYear = date/10000;

        int fyDate = thisYear*10000+fyStartMMDD;
        if (mmdd < fyStartMMDD)
            return incrementDate(fyDate, 0, 0, -1);
        else
            return incrementDate(fyDate, 1, 0, -1);
    }

    // get first day in fiscal year
    public static final int firstDayInFiscalYear(int date)
    {
        return firstDayInFiscalYear(date, fiscalYearStartMMDD);
    }

    /**
     * With start 401, 20240215 gives 20230401 and 20240815 gives 20240401. With the default 101 no
     * MMDD is smaller, so the result is always January 1 of the date's year.
     */
    public static final int firstDayInFiscalYear(int date, int fiscalYearStartMMDD)
    {
        // dates before the fiscal start in this calendar year belong to the fiscal year started last year
        int fyStartMMDD = fiscalYearStartMMDD;
        int mmdd = date%10000;
        int thisYear = date/10000;

        if (mmdd < fyStartMMDD)
            return (thisYear-1)*10000+fiscalYearStartMMDD;
        else
            return thisYear*10000+fiscalYearStartMMDD;
    }

    public static final int firstDayInWeek(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            // Steps back at most six days to the Sunday of the date's week. A date that is already
            // a Sunday is returned unchanged.
            while (cal.get(Calendar.DAY_OF_WEEK) != minDayOfWeek)
                cal.add(Calendar.DAY_OF_MONTH, -1);

            return convertCalToInt(cal);
        }
    }

    public static final int lastDayInWeek(int date)
    {
        synchronized (cal)
        {
            setCalendarDate(cal, date);
            // Steps forward to the Saturday of the date's week.
            while (cal.get(Calendar.DAY_OF_WEEK) != maxDayOfWeek)
                cal.add(Calendar.DATE, 1);

            return convertCalToInt(cal);
        }
    }

    // return a non-zero rate to be safe
    public static final double safeRate(double rate)
    {
        // Only an exact zero, including -0.0, is replaced with 0.00001. Tiny or negative rates
        // pass through.
        return (rate == 0 ? .00001 : rate);
    }
}
