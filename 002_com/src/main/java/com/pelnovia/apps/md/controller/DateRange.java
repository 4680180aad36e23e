/*
 * Holds an inclusive span of days stored as yyyymmdd-style ints, which the no-argument constructor
 * shows as 19700101 to 21000101 with an all-dates flag. Constructors that take a Date or a long
 * convert through Util to ints and compute the day count once. Fractional month and year counts
 * are worked out on demand by stepping through calendar units with Util. Containment, intersection
 * and equality compare the int forms directly.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.util.CustomDateFormat;

import java.util.Date;

public class DateRange {
	/**
	 * Only the no-argument constructor sets this flag, and it makes every contains call true, but
	 * equals and hashCode ignore it, so the default range equals an explicit 19700101 to 21000101
	 * range.
	 */
	private boolean allDates = false;
	private int numDays;
	private int start;
	private int end;

	public DateRange() {
		this.start = 19700101;
		this.end = 21000101;
		allDates = true;
		calcNumDays();
	}

	public DateRange(Date start, Date end) {
		this.start = Util.convertDateToInt(start);
		this.end = Util.convertDateToInt(end);
		calcNumDays();
	}

	public DateRange(int start, int end) {
		this.start = start;
		this.end = end;
		calcNumDays();
	}

	public DateRange(long start, long end) {
		this(new Date(start), new Date(end));
	}

	private void calcNumDays() {
		// The +1 counts both endpoints, so the stored count covers the end day as well as the
		// start day.
		numDays = Util.calculateDaysBetween(start, end) + 1;
	}

	public int getNumDays() {
		return numDays;
	}

	/**
	 * Steps forward one whole month at a time from start until the date passes the day after end,
	 * backs off one step, then adds the days left to end as a fraction of that month's length; the
	 * do-while always takes at least one step.
	 */
	public final synchronized float getNumMonths() {
		// start date
		int currentDate = start;
		// number of months
		float numMonths = 0;
		// last date plus a day
		long lastPlusOne = Util.incrementDate(end, 0, 0, 1);
		// count months up to the last plus a day
		do {
			currentDate = Util.incrementDate(currentDate, 0, 1, 0);
			numMonths++;
		} while (currentDate <= lastPlusOne);
		// subtract the ones above
		currentDate = Util.incrementDate(currentDate, 0, -1, 0);
		// The loop stops one month past the last whole month that fits, so both the date and the
		// count are pulled back by one here.
		numMonths--;
		// add the last partial month
		int days = Util.calculateDaysBetween(currentDate, end) + 1;
		int daysInMonth = Util.calculateDaysInMonth(currentDate);
		numMonths += (float) days / daysInMonth;
		// return number of months
		return numMonths;
	}

	public final float getNumWeeks() {
		// Divides the inclusive day count by 7, so a 10-day range gives about 1.43 weeks.
		return (getNumDays() / 7.0f);
	}

	public final float getNumQuarters() {
		return getNumMonths() / 3.0f;
	}

	/**
	 * Uses the same stepping scheme as getNumMonths with whole years, and measures the final
	 * partial year against the day count from currentDate to one year later, so the divisor
	 * follows the length of that particular year.
	 */
	public final float getNumYears() {
		// start date
		int currentDate = start;
		// number of years
		float numYears = 0;
		// last date plus a day
		long lastPlusOne = Util.incrementDate(end, 0, 0, 1);
		// count years up to the last plus a day
		do {
			currentDate = Util.incrementDate(currentDate, 1, 0, 0);
			numYears++;
		} while (currentDate <= lastPlusOne);
		// subtract the ones above
		currentDate = Util.incrementDate(currentDate, -1, 0, 0);
		numYears--;
		// add the last partial year
		int days = Util.calculateDaysBetween(currentDate, end) + 1;
		int daysInYear = Util.calculateDaysBetween(currentDate,
				Util.incrementDate(currentDate, 1, 0, 0));
		numYears += (float) days / daysInYear;
		// return number of years
		return numYears;
	}

	public final boolean contains(Date date) {
		return contains(Util.convertDateToInt(date));
	}

	public final boolean contains(DateRange dateRange) {
		// True only when both endpoints of the other range fall inside this one, and always true
		// for an all-dates range.
		return contains(dateRange.getStartDateInt())
				&& contains(dateRange.getEndDateInt());
	}

	public final boolean contains(long date) {
		// contains(Date) reaches this overload by widening its int to long, and the comparison is
		// inclusive at both ends.
		return allDates || start <= date && end >= date;
	}

	public final boolean containsInt(int date) {
		return allDates || start <= date && end >= date;
	}

	public final DateRange intersect(DateRange otherRange) {
		// If the two ranges do not overlap, the result has a start later than its end, and it
		// never carries the all-dates flag, even when both inputs have it.
		return new DateRange(Math.max(otherRange.getStartDateInt(), start), Math
				.min(otherRange.getEndDateInt(), end));
	}

	public final int getEndDateInt() {
		return end;
	}

	public final int getStartDateInt() {
		return start;
	}

	public final String format(CustomDateFormat dateFormat) {
		// The all-dates range formats as a single space, and a one-day range prints its date only
		// once.
		if (allDates) {
			return " ";
		} else if (start == end) {
			return dateFormat.format(start);
		} else {
			return dateFormat.format(start) + " - " + dateFormat.format(end);
		}
	}

	public String toString() {
		return (allDates ? "<all dates>" : (start + " - " + end));
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DateRange))
			return false;
		DateRange other = (DateRange) obj;
		return start == other.start && end == other.end;
	}

	public int hashCode() {
		int result = 23;
		result = 37 * result + start;
		result = 37 * result + end;
		return result;
	}

	/**
	 * Takes two yyyymmdd arguments and prints every measure of the range to standard error.
	 */
	public static void main(String[] argv) throws Exception {
		int startDate = Integer.parseInt(argv[0]);
		int endDate = Integer.parseInt(argv[1]);
		DateRange range = new DateRange(startDate, endDate);
		System.err.println(" days: " + range.getNumDays());
		System.err.println(" weeks: " + range.getNumWeeks());
		System.err.println(" months: " + range.getNumMonths());
		System.err.println(" quarters: " + range.getNumQuarters());
		System.err.println(" years: " + range.getNumYears());
	}

	/** Returns true iff other dates lie within the start and end dates or vice versa meaning that 
	 * there is some overlap
	 */
	public boolean overlap(DateRange other) {
		Date otherStart = Util.convertIntDateToLong(other.getStartDateInt());
		Date otherEnd = Util.convertIntDateToLong(other.getEndDateInt());
		Date thisStart = Util.convertIntDateToLong(getStartDateInt());
		Date thisEnd = Util.convertIntDateToLong(getEndDateInt());
		// Each Date goes back to an int through contains(Date), so this amounts to four inclusive
		// endpoint tests in both directions.
		boolean isContained = contains(otherStart)|| contains(otherEnd) ||
							other.contains(thisStart)|| other.contains(thisEnd);
		return isContained;
	}
}
