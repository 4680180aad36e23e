package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class which holds a helper methods to get data used to determine the date range
 * of a budget, Make sure all date ranges are inclusive (start - end)
 */
public class BudgetPeriod {
    /**
     * Must be set before setStartDate, because the end date is derived from the period type.
     */
    private PeriodType periodType;
    private int startDate;
    private int endDate;
    /**
     * These formatters are shared static instances and SimpleDateFormat is not thread-safe, so
     * concurrent calls to getDescription can interfere.
     */
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy");
    private static SimpleDateFormat weeklyFormat = new SimpleDateFormat("d MMM yy");

    public BudgetPeriod(Date startDate, PeriodType periodType) {
        this.periodType = periodType;
        setStartDate(DateUtil.convertDateToInt(startDate));
    }
    public BudgetPeriod(int startDate, PeriodType periodType) {
        this.periodType = periodType;
        setStartDate(startDate);

    }

    /**
     * Re-aligns the start date to the new period type; setting the same type again is a no-op, and
     * with no previous type the start date is kept unchanged.
     */
    public void setPeriodType(PeriodType periodType) {
        if(this.periodType != null && this.periodType.equals(periodType)) {
            return;
        }
        PeriodType oldPeriodType = this.periodType;
        this.periodType = periodType;
        int newDate = startDate;
        if(oldPeriodType != null) {
            if(oldPeriodType.equals(PeriodType.WEEK) || oldPeriodType.equals(PeriodType.BIWEEK)) {
                int periodDate = startDate;
                if(periodType.equals(PeriodType.MONTH)) {
                    //if the start week is inside the current month make sure to use that value
                    //otherwise use end date to prevent little blurbs in the corner of the budget.
                    int firstDayOfMonth = periodType.getFirstDayInPeriod(DateUtil.getStrippedDateInt());
                    // When the current week holds the first of today's month, the week's end date
                    // is used so the month chosen is the one the week runs into.
                    if(getDateRange().contains(firstDayOfMonth)) {
                        periodDate = endDate;
                    }
                }
                newDate = periodType.getFirstDayInPeriod(periodDate);
            } else if(oldPeriodType.equals(PeriodType.MONTH)) {
                if(periodType.equals(PeriodType.WEEK)) {
                    int today = DateUtil.getStrippedDateInt();
                    int currentDate = oldPeriodType.getFirstDayInPeriod(today);
                    // Switching from the month containing today jumps to the week containing
                    // today; any other month falls through to the first full week of the viewed
                    // month.
                    if(currentDate == startDate) {
                        newDate = periodType.getFirstDayInPeriod(today);
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime( DateUtil.convertIntDateToLong(PeriodType.MONTH.getFirstDayInPeriod(startDate)) );
                        // start out at first day of this month; find next occurrence in this month of
                        // the first day of the week
                        int firstDOW = cal.getFirstDayOfWeek();
                        // Walks forward from the 1st until the locale's first day of week, so the
                        // result always lies within the viewed month (e.g. the 1st is a Wednesday
                        // with Sunday first gives the 5th).
                        while(cal.get(Calendar.DAY_OF_WEEK)!=firstDOW) {
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        newDate = DateUtil.convertCalToInt(cal);
                    }
                } else {
                    newDate = this.periodType.getFirstDayInPeriod(startDate);
                }
            } else if(oldPeriodType.equals(PeriodType.YEAR)) {
                // Leaving a year period always re-anchors on today rather than on the old start
                // date.
                newDate = this.periodType.getFirstDayInPeriod(DateUtil.getStrippedDateInt());
            }
        } else {
            newDate = startDate;
        }
        setStartDate(newDate);
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public int getStartDate() {
        return startDate;
    }

    /**
     * The end is one day before the next period's start, so the range is inclusive; e.g. a MONTH
     * starting 20090901 ends 20090930.
     */
    public void setStartDate(int date) {
        startDate = date;
        endDate = DateUtil.incrementDate(periodType.addPeriodToDate(startDate),0,0,-1);
    }

    public int getEndDate() {
        return endDate;
    }

    /** @return A DateRange of the BudgetPeriod. REMEMBER: The range is INCLUSIVE  */
    public DateRange getDateRange() {
        DateRange range = new DateRange(getStartDate(), getEndDate());
        return range;
    }

    /**
     * The name of this BudgetPeriod based on the period type.
     */
    public String getDescription() {
        switch (getPeriodType()) {
            case WEEK:
            case BIWEEK: {
                return weeklyFormat.format(DateUtil.convertIntDateToLong(getStartDate()));
            }

            case MONTH: {
                return monthFormat.format(DateUtil.convertIntDateToLong(getStartDate()));
            }

            case YEAR: {
                // Dates are yyyymmdd ints, so dividing by 10000 leaves the year, e.g. 20091001
                // gives 2009.
                return String.valueOf(getStartDate() / 10000);
            }
            default: {
                throw new IllegalArgumentException("Invalid PeriodType. Allowed values: WEEK|BIWEEKLY|MONTH|YEAR");
            }
        }
    }

    /**
     * Check to see if the date range of the given budget item overlaps this budget period's range
     *
     * @param item BudgetItem to compare
     * @return True if the BudgetItem date range overlaps this BudgetPeriod date range
     */
    public boolean overlap(BudgetItem item)  {
        DateRange BI = new DateRange(item.getIntervalStartDate(), item.getIntervalEndDate());
        DateRange BP = new DateRange(getStartDate(), getEndDate());
        // Any shared day counts as overlap, so an item touching a single edge day still matches.
        boolean isContained = BP.overlap(BI);
        return isContained;
    }

    /**
     * Check if the range of the given budget item is completely inside of this budget period's range.
     * Note: This will still return true if it is an exact match
     *
     * @param item BudgetItem to compare inclusion
     * @return True if the BudgetItem falls within this BudgetPeriod date range
     */
    public boolean contains(BudgetItem item) {
        int startInterval = item.getIntervalStartDate();
        int endInterval = item.getIntervalEndDate();
        // Both bounds are inclusive, so an item exactly equal to this period is contained.
        return (startInterval >= getStartDate() && endInterval <= getEndDate());
    }

    /**
     * The date of the first day in the previous period (Week, Biweekly, Month or Year). Based on the given PeriodType.
     *
     * @return The start date by incrementing(-1) a budget period from the current budget period
     */
    private int getPreviousPeriodStartDate() {
        return periodType.incrementDateByPeriod(startDate, -1);
    }

    /**
     * The date of the first day in the next period (year, month or week). Based on the PeriodType.
     *
     * @return The start date by incrementing a budget period from the current budget period
     */
    private int getNextPeriodStartDate() {
        return periodType.incrementDateByPeriod(startDate, +1);
    }

    /**
     * Move a "budget interval" back by the {@link com.zaltaria.pelnovia.model.PeriodType} once
     * Examples:
     * PeriodType is MONTH and start date is Oct 1, 2009, returns a period starting Sept 1, 2009
     * PeriodType is WEEK and start date is the first day of the week, returns the preceding week
     * <p/>
     * This moves ONE CYCLE.
     *
     * @return the budget period for the preceding cycle
     */
    public BudgetPeriod getPreviousBudgetPeriod() {
        return new BudgetPeriod(getPreviousPeriodStartDate(), getPeriodType());
    }

    /**
     * Move a "budget interval" by the {@link com.zaltaria.pelnovia.model.PeriodType} once
     * Examples:
     * PeriodType is MONTH and start date is Sept 1, 2009, returns a period starting Oct 1, 2009
     * PeriodType is WEEK and start date is the first day of the week, returns the following week
     * <p/>
     * This moves ONE CYCLE.
     *
     * @return the budget period for the following cycle
     */
    public BudgetPeriod getNextBudgetPeriod() {
        return new BudgetPeriod(getNextPeriodStartDate(), getPeriodType());
    }

    /**
     * Get the PeriodType that corresponds to the given budget interval, used by a {@link com.zaltaria.pelnovia.model.BudgetItem}.
     * This expects one of the following:
     *     Year = 10;
     *     Monthly = 6;
     *     Weekly = 2;
     *     Biweekly = 3;
     *
     * @param interval one of the budget interval values listed above
     * @return The {@link com.zaltaria.pelnovia.model.PeriodType} to use as the budget period, for use with a {@link BudgetPeriod}
     */
    public static PeriodType getPeriodTypeForBudgetInterval(int interval) {
        // These interval codes must stay the exact inverse of getBudgetIntervalForPeriodType.
        switch (interval) {
            case 2:  return PeriodType.WEEK;
            case 3:  return PeriodType.BIWEEK;
            case 6:  return PeriodType.MONTH;
            case 10: return PeriodType.YEAR;
            default: throw new IllegalArgumentException("Invalid budget interval");
        }
    }

    public static int getBudgetIntervalForPeriodType(PeriodType periodType) {
        if (periodType.equals(PeriodType.WEEK)) {
            return 2;
        } else if (periodType.equals(PeriodType.BIWEEK)) {
            return 3;
        } else if (periodType.equals(PeriodType.MONTH)) {
            return 6;
        } else if (periodType.equals(PeriodType.YEAR)) {
            return 10;
        } else {
            throw new IllegalArgumentException("Invalid PeriodType");
        }
    }
}
