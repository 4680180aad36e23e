/*
 * Defines four budget period lengths, each pairing a java.util.Calendar field with two display
 * strings looked up in the user's resources and an integer order. The constructor replaces each
 * resource key with its looked-up text, so toString and getCalendarFieldAsString return display
 * text rather than keys. getOrder and fromOrder convert a constant to a stored number and back.
 */
package com.pelnovia.apps.md.budget.model;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.budget.model.PeriodTypeFilter;
import com.pelnovia.apps.md.view.resources.Resources;

import java.util.Calendar;

public enum PeriodType {
	WEEK(Calendar.WEEK_OF_YEAR, "r_weekly", "week", 0),
	/**
	 * BIWEEK uses the same WEEK_OF_YEAR field as WEEK, so getCalendarField returns the same value
	 * for both and only getOrder tells them apart.
	 */
	BIWEEK(Calendar.WEEK_OF_YEAR, "bdgti_biweekly", "bi-weekly", 1), 
	MONTH(Calendar.MONTH, "r_monthly", "month", 2),
	YEAR(Calendar.YEAR, "r_annually", "year", 3);
    private static final PeriodType ALL_ARRAY[] = { WEEK, BIWEEK, MONTH, YEAR };

    private int calendarField;
    /**
     * Each constant runs this initializer while the enum class initializes, so UserPreferences
     * must be able to supply resources before PeriodType is first used.
     */
    private final Resources resources = UserPreferences.getInstance().getResources();;
    private final String localisedString;
    private int order;
	private String calendarFieldAsString;

    PeriodType(int calendarField, String localisedString, String calendarFieldLocalisedString, int order) {
        this.calendarField = calendarField;
        this.localisedString = resources.getString(localisedString);
        this.calendarFieldAsString = resources.getString(calendarFieldLocalisedString);
        this.order = order;
    }

    public int getCalendarField() {
        return calendarField;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return localisedString;
    }

    /**
     * Returns the shared static array itself, so any write a caller makes into it is seen by every
     * later call.
     */
    public static PeriodType[] all() {
        return ALL_ARRAY;
    }

    public static PeriodType[] filter(PeriodType periodType, PeriodTypeFilter filter) {
        return filter.filter(periodType);
    }

	public String getCalendarFieldAsString() {
		return calendarFieldAsString;
	}

	public static PeriodType fromOrder(int periodTypeOrder) {
		switch (periodTypeOrder) {
		case 0:
			return WEEK;
		case 1:
			return BIWEEK;
		case 2:
			return MONTH;
		case 3:
			return YEAR;		
		// Any order outside 0 to 3, such as -1 or 4, maps to MONTH instead of failing.
		default:
			return MONTH;
		}
	}
}
