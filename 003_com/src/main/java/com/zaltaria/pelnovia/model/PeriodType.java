package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.Calendar;

/**
 * A representation of a type of period.
 */
public enum PeriodType {
    /**
     * The order values 0 to 3 must grow with the period width. fromOrder and the filters in
     * PeriodTypeFilter depend on them.
     */
    WEEK(Calendar.WEEK_OF_YEAR, 0), BIWEEK(Calendar.WEEK_OF_YEAR, 1), MONTH(Calendar.MONTH, 2), YEAR(Calendar.YEAR, 3);

    /**
     * all() returns this array in order, narrowest period first, and filter results keep that
     * order.
     */
    private static final PeriodType[] ALL = {WEEK, BIWEEK, MONTH, YEAR};

    private int calendarField = 0; // a constant from java.util.Calendar, such as Calendar.WEEK_OF_YEAR
    private int order = 0; // a number representing the order of the periods for filtering, greater numbers are wider periods of time

    private PeriodType(int calendarField, int order) {
        this.calendarField = calendarField;
        this.order = order;
    }

    /**
     * Get the java.util.Calendar field associated with this period.
     * @return the calendar field constant
     */
    public int getCalendarField() {
        return calendarField;
    }

    /**
     * Get the order of a period.  This method should be used to decide if one period type
     * is "larger" than another period type for purposes of collecting dates to the same period.
     *
     * @return the relative width of the period
     */
    public int getOrder() {
        return order;
    }

    /**
     * Get all period types.
     * @return all possible period types
     */
    public static PeriodType[] all() {
        return ALL;
    }

    /**
     * Filter to a sub-group of period types.
     * @param periodType the starting period type
     * @param filter a period type filter
     * @return a filtered array
     */
    public static PeriodType[] filter(PeriodType periodType, PeriodTypeFilter filter) {
        return filter.filter(periodType);
    }

    /**
     * Add this period to a date.
     * @param date the starting date as an int
     * @return the new date, as an int
     */
    public int addPeriodToDate(int date) {
        return incrementDateByPeriod(date, 1);

    }

    /**
     * Increment the date by a specified number of periods.
     * @param date the starting date as an int
     * @param numPeriods the number of periods to increment
     * @return the new date, as an int
     */
    public int incrementDateByPeriod(int date, int numPeriods) {
        switch (this) {
            case WEEK:
                // Weeks and biweeks are added as whole days, 7 or 14 per period. Months and years
                // are left to DateUtil's calendar stepping.
                return DateUtil.incrementDate(date, 0, 0, 7 * numPeriods);
            case BIWEEK:
                return DateUtil.incrementDate(date, 0, 0, 14 * numPeriods);
            case MONTH:
                return DateUtil.incrementDate(date, 0, 1 * numPeriods, 0);
            case YEAR:
                return DateUtil.incrementDate(date, 1 * numPeriods, 0, 0);
            default:
                // this should never happen unless someone adds a new period while we weren't looking and didn't add it to
                // this switch statement, so just increment by one day as a reasonable default process
                System.err.println("warning: was asked to add an unknown period (" + this + ") to date " + date + ": adding one day");
                return DateUtil.incrementDate(date, 0, 0, (1 * numPeriods));
        }
    }

    /**
     * Obtain the number of days in the period containing this date, counted from the
     * first day of that period.
     * @param date the date, as an int
     * @return the number of days in the period containing this date
     */
    public int getDaysInPeriodContaining(int date) {
        // The count runs from the start of the period, not from the given date. For MONTH that is
        // from day 01 to day 01 of the next month, which gives 28 to 31 days.
        date = getFirstDayInPeriod(date);
        return DateUtil.calculateDaysBetween(date, incrementDateByPeriod(date, 1));
    }

    /**
     * Get the first date of the period containing the given date.
     * @param date the date as an integer
     * @return the first day of the period containing that date
     */
    public int getFirstDayInPeriod(int date) {
        switch (this) {
            case WEEK:
            case BIWEEK:
                // weeks need special handling as we need to obtain the first day of the week
                // according to the default calendar
                Calendar cal = Calendar.getInstance();
                DateUtil.setCalendarDate(cal, date);
                // This moves to the calendar's first day of the week within the week that the default
                // Calendar places the date in.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                return DateUtil.convertCalToInt(cal);
            case MONTH:
                // Dates are ints of the form yyyymmdd. Removing the last two digits and adding 1
                // moves the date to day 01 of its month.
                return (date - date % 100) + 1;
            case YEAR:
                // Removing the last four digits and adding 101 moves the date to the first day of
                // its year.
                return (date - date % 10000) + 101;
            default:
                // this should never happen unless someone adds a new time period but forgets to add
                // it to this switch statement, so just return the same date as a reasonable default behavior
                System.err.println("warning: was asked to get the first date in an unknown period (" + this + ") of date " + date + ": returning the same date");
                return date;
        }
    }

    /**
     * From 0-based order number.
     * @param periodTypeOrder the order of the period type
     * @return a reference to the appropriate period type
     */
    public static PeriodType fromOrder(int periodTypeOrder) {
        // This is the reverse of getOrder(). Any number outside 0 to 3 falls back to MONTH and
        // does not raise an error.
        switch (periodTypeOrder) {
            case 0:
                return WEEK;
            case 1:
                return BIWEEK;
            case 2:
                return MONTH;
            case 3:
                return YEAR;
        }
        // (default value is monthly periods)
        return MONTH;
    }

}
