package com.pelnovia.apps.md.view.gui.budget.model;

import com.pelnovia.apps.md.budget.model.PeriodType;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a BudgetPeriod. A BudgetPeriod
 * is defined by a PeriodType and a start date.
 * <p>
 * With the PeriodType, you determine the budget interval: WEEK, BIWEEK, MONTH or YEAR.
 * The end date is automatically determined by the start date and the PeriodType:
 * it is one second before the start of the next period.
 */
public class BudgetPeriod {
    private PeriodType periodType;
    private Date startDate;
    private Date endDate;

    // period type MONTH shows the date with "MMM yyyy", e.g. "Jan 2001"
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy");
    // period types WEEK and BIWEEK show the start date with "d MMM yy", e.g. "15 Oct 01"
    private static SimpleDateFormat weeklyFormat = new SimpleDateFormat("d MMM yy");

    /**
     * Constructs a new budget period given the start date and the PeriodType for this budget period.
     * The end date is calculated automatically from the start date and PeriodType.
     * @param startDate the start date for the period.
     * @param periodType the period of this budget.
     */
    public BudgetPeriod(Date startDate, PeriodType periodType) {
        // The period type must be set before setStartDate, because setStartDate computes the end
        // date from it.
        this.periodType = periodType;
        setStartDate(startDate);
    }

    /**
     * Switches the budget period to this new period type. If this period type is different to the old one, the
     * start date will be adjusted to be valid for the new period type. The end date will be calculated
     * automatically when setting the start date. 
     * <p>
     * If the old period type and new given period type is different, the following logic will be applied: <br>
     * <b>from WEEK to MONTH</b> - if the first day of the current month lies in this week, the month
     * of the end date is used, otherwise the month of the start date.
     * <p>
     * <b>from MONTH to WEEK</b> - if this period is the current month, the week containing today is used.
     * Otherwise the first week of that month is used.
     * <p>
     * <b>from YEAR</b> - the period is set to the current date and converted to the respective periodType<br>
     * 
     * @see DateUtils
     * @param periodType the new PeriodType
     */
    public void setPeriodType(PeriodType periodType) {
    	// omit if the period is the same
    	if(this.periodType != null && this.periodType.equals(periodType))
    		return;
    	
    	// The old type is kept to choose the mapping below. The field already holds the new type,
    	// so the final setStartDate computes the end date for the new period.
    	PeriodType oldPeriodType = this.periodType;
    	this.periodType = periodType;

    	// the new start date
    	Date newDate = null;
    	
    	// we have changed the budget interval!
    	if(oldPeriodType != null) {
    		
    		if(oldPeriodType.equals(PeriodType.WEEK) || oldPeriodType.equals(PeriodType.BIWEEK)) { // from WEEK or BIWEEK
    			Date periodDate = startDate;
    			if(periodType.equals(PeriodType.MONTH)) {
    				// check if the first day of the current month is in this budget period. If true,
    				// use the end of this period, otherwise its start. See description of this method above
    				Date firstDayOfMonth = DateUtils.getFirstDayInPeriod(new Date(), PeriodType.MONTH);
    				// This range is still the old week, because start and end change only at the
    				// last step. Example: today is in April, so the first day of the month is 1
    				// Apr. A week from 29 Mar to 4 Apr contains it, so its end date selects April
    				// rather than March.
    				if(getDateRange().contains(firstDayOfMonth)) {
    					periodDate = this.endDate;
    				}
    			}
    			// new MONTH, WEEK or YEAR
    			newDate = DateUtils.getFirstDayInPeriod(periodDate, this.periodType);
    		}
    		else if(oldPeriodType.equals(PeriodType.MONTH)) { // from MONTH
    			if(periodType.equals(PeriodType.WEEK)) {
    				// See description of this method above
    				Date today = new Date();
    				Date currentDate = DateUtils.getFirstDayInPeriod(today, PeriodType.MONTH);
    				// current month is already set -> take the week of today
    				if(currentDate.equals(this.startDate)){
    					newDate = DateUtils.getBeginningOfWeek(today);
    				}
    				// other month -> take first week of that month
    				else {
    					newDate = DateUtils.getFirstDayOfFirstWeekInMonth(this.startDate);
    				}
    			}
    			// new MONTH or YEAR
    			else {
    				newDate = DateUtils.getFirstDayInPeriod(this.startDate, this.periodType);
    			}
    		}
    		else if(oldPeriodType.equals(PeriodType.YEAR)) { // from YEAR
    			// From YEAR the stored start date is ignored, and the new period is always taken
    			// from today.
    			newDate = DateUtils.getFirstDayInPeriod(new Date(), this.periodType);
    		}
    	}
    	// no old period type -> keep the start date
    	else {
    		// With no previous type the start date stays as it is, and only the end date is
    		// recomputed for the new type.
    		newDate = this.startDate;
    	}
    	
    	// set the new start date
    	this.setStartDate(newDate);
    	
    }
    
    public PeriodType getPeriodType() {
        return this.periodType;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * Sets the start date for this period. Automatically sets the end date
     * (start of the next period - 1 second).
     * 
     * @param date the start date for this budget
     */
    public void setStartDate(Date date) {
        this.startDate = date;
        // The end is the next period's start minus one second, so the end is inclusive and
        // adjacent periods never share an instant. Example: MONTH starting 1 Jan 00:00:00 ends 31
        // Jan 23:59:59.
        this.endDate = DateUtils.incrementDateByPeriod(this.startDate,
                this.periodType);
        this.endDate = DateUtils.decrement(this.endDate, Calendar.SECOND, 1);
    }

    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * Returns a new DateRange for this budget with the start and end date of the budget.
     * @return a new DateRange
     */
    public DateRange getDateRange() {
        DateRange range = new DateRange(getStartDate(), getEndDate());
        return range;
    }

    /**
     * Returns a description of this budget. This description depends on the PeriodType.
     * @return the description of this budget.
     * <table border=1>
     * <tr><td>Period type</td> <td>Description</td></tr>
     * <tr><td>PeriodType.MONTH</td><td>"MMM yyyy", e.g. "Jan 2001"</td></tr>
     * <tr><td>PeriodType.WEEK, PeriodType.BIWEEK</td><td>"d MMM yy", e.g. "15 Oct 01"</td></tr>
     * <tr><td>PeriodType.YEAR</td><td>"yyyy", e.g. "2009"</td></tr>
     * </table>
     */
    public String getDescription() {
        Date date = getStartDate();
        // A null period type throws NullPointerException here, before the default branch is
        // reached.
        switch (getPeriodType()) {
        case WEEK:
        case BIWEEK:
            return weeklyFormat.format(date);
        case MONTH:
            return monthFormat.format(date);
        case YEAR:
        	// The year comes from a Calendar in the default time zone, the same zone the two
        	// formats use.
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(date);
        	return String.valueOf(cal.get(Calendar.YEAR));
        default:
            throw new IllegalArgumentException(
                    "Invalid PeriodType. Allowed values: WEEK|BIWEEKLY|MONTH|YEAR");
        }
    }

    /**
     * Returns whether or not the budget interval contained in the <i>item</i> passed as parameter
     * overlaps this budget period.
     * @param item the budget item containing the budget interval to be checked
     * @return true if the given budget item starts, ends, 
     * or overlaps this budget period
     */
    public boolean overlap(BudgetItem item) {

        // The item's interval comes as int dates; contains compares those same values with
        // Util.convertDateToInt of this period's dates.
        DateRange BI = new DateRange(item
                .getIntervalStartDate(), item.getIntervalEndDate());
        Date BPs = getStartDate();
        Date BPe = getEndDate();
        DateRange BP = new DateRange(BPs, BPe);

        boolean isContained = BP.overlap(BI);

        return isContained;
    }

    /**
     * 
     * @param item
     * @return true if the budget period entirely contains the given budget 
     * interval, i.e. the interval starts on or after the start of this period and ends
     * on or before the end of this period.
     */
    public boolean contains(BudgetItem item) {
        int startInterval = item
                .getIntervalStartDate();
        int endInterval = item
                .getIntervalEndDate();

        int startPeriod = Util.convertDateToInt(getStartDate());
        int endPeriod = Util.convertDateToInt(getEndDate());

        // Both bounds are inclusive. An item whose interval matches this period exactly counts as
        // contained.
        return startInterval >= startPeriod && endInterval <= endPeriod;
    }

    private Date getPreviousPeriodStartDate() {
        Date date = DateUtils.decrementDateByPeriod(this.startDate,
                this.periodType);
        return date;
    }

    private Date getNextPeriodStartDate() {
        return DateUtils.incrementDateByPeriod(this.startDate, this.periodType);
    }

    public BudgetPeriod getPreviousBudgetPeriod() {
        // The neighbouring period keeps this type and steps the start by one period, so it abuts
        // this one.
        return new BudgetPeriod(getPreviousPeriodStartDate(),
                getPeriodType());
    }

    public BudgetPeriod getNextBudgetPeriod() {
        return new BudgetPeriod(getNextPeriodStartDate(),
                getPeriodType());
    }

    /**
     * Returns the PeriodType for a budget interval constant:<br>
     * <b>w</b>eek = 2<br>
     * <b>b</b>iweek = 3<br>
     * <b>m</b>onth = 6<br>
     * <b>y</b>ear = 10<br>
     * @param interval the budget interval as int value
     * @return the corresponding PeriodType from this interval
     * @throws IllegalArgumentException if an invalid interval is given
     * @see BudgetPeriod#getBudgetIntervalForPeriodType(PeriodType)
     */
    public static PeriodType getPeriodTypeForBudgetInterval(int interval) {
        // These values must stay the exact inverse of getBudgetIntervalForPeriodType; any other
        // int is rejected.
        switch (interval) {
        case 2:
            return PeriodType.WEEK;
        case 3:
            return PeriodType.BIWEEK;
        case 6:
            return PeriodType.MONTH;
        case 10:
            return PeriodType.YEAR;
        default:
            throw new IllegalArgumentException("Invalid budget interval");
        }
    }
    
    /**
     * Returns the budget interval constant for a PeriodType.
     * @param periodType the PeriodType
     * @return the corresponding budget interval as int value:<br>
     * <b>w</b>eek = 2<br>
     * <b>b</b>iweek = 3<br>
     * <b>m</b>onth = 6<br>
     * <b>y</b>ear = 10<br>
     * @see BudgetPeriod#getPeriodTypeForBudgetInterval(int)
     * @throws IllegalArgumentException if an unsupported PeriodType is given
     */
    public static int getBudgetIntervalForPeriodType(PeriodType periodType) {
    	// These values must match getPeriodTypeForBudgetInterval so a round trip returns the same
    	// type.
    	if(periodType.equals(PeriodType.WEEK))
    		return 2;
    	if(periodType.equals(PeriodType.BIWEEK))
    		return 3;
    	if(periodType.equals(PeriodType.MONTH))
    		return 6;
    	if(periodType.equals(PeriodType.YEAR))
    		return 10;
    	
		throw new IllegalArgumentException("Invalid PeriodType"); 
    }
}
