/*
 * Represents a date range that can label itself for graphs and reports, together with a static
 * builder that splits a range into consecutive pieces of a TimeInterval size. getIntervalList
 * first widens the range to whole interval boundaries through TimeIntervalUtil. It then walks
 * forward with nextInterval and clips the first and last pieces back to the original start and
 * end. toString and toTitleString choose between a short label, a full formatted range and a year,
 * quarter or month caption.
 */
package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GraphInterval extends DateRange {
	private final CustomDateFormat _dateFormat;
	private final boolean          _useShortFormat;
	
	public GraphInterval(CustomDateFormat dateFormat, boolean useShortFormat, int startDate, int endDate) {
		super(startDate, endDate);
        _dateFormat      = dateFormat;
        _useShortFormat  = useShortFormat;
	}
	
	public boolean contains(int date) { return super.containsInt(date); }
	
	@Override
    public String toString() {
		// The short form shows only the end date. The long form formats the whole range with the
		// stored format.
		if (_useShortFormat) {
			return _dateFormat.format(getEndDateInt());
		} else {
			return format(_dateFormat);
		}
	}

	public String toTitleString(Locale locale) {
		int seedDate   = getStartDateInt();

		int year  = seedDate/10000;
		int month = (seedDate/100) % 100;

		// Checks year, quarter and month, in that order, against ranges built from the start date,
		// so an interval matching a whole year is titled by the year alone.
		if (new DateRange(Util.firstDayInYear(seedDate), Util.lastDayInYear(seedDate)).equals(this)) {
			return String.valueOf(year);

		} else if (new DateRange(Util.firstDayInQuarter(seedDate), Util.lastDayInQuarter(seedDate)).equals(this)) {
			// Calendar quarter from the month: month 5 gives (4/3)+1 = 2, which is Q2.
			int quarter = ((month-1)/3) + 1;
			return String.valueOf("Q" + quarter + " " + year);

		} else if (new DateRange(Util.firstDayInMonth(seedDate), Util.lastDayInMonth(seedDate)).equals(this)) {
			DateFormat format = new SimpleDateFormat("MMM yyyy", locale);
			return format.format(Util.convertIntDateToLong(seedDate));

		} else {
			// Any interval that is not exactly a year, quarter or month falls back to toString.
			return toString();
		}
	}

	/* ******************************************************************************************
	 * Statics below here ...
	 * ******************************************************************************************/

	@SuppressWarnings("boxing")
    public static ArrayList<GraphInterval> getIntervalList(DateRange dateRange, TimeInterval groupBy, CustomDateFormat dateFormat, boolean useShortFormat) {
		ArrayList<GraphInterval> intervalList = new ArrayList<GraphInterval>();
		TimeIntervalUtil        timeUtil     = new TimeIntervalUtil();
		
		// Snaps the start back and the end forward to interval boundaries, so stepping begins on a
		// boundary. The clipping below then trims back to the real range.
		int     firstIntervalStart = timeUtil.getIntervalStart(dateRange.getStartDateInt(), groupBy);
		int     endDate            = timeUtil.getIntervalEnd(dateRange.getEndDateInt(), groupBy);
		int     tmpDate            = firstIntervalStart;
		// A do-while loop, so at least one interval is produced even for a range shorter than one
		// step.
		do {
			GraphInterval currInterval   = nextInterval(dateFormat, useShortFormat, groupBy, tmpDate, endDate);
			boolean       firstInterval  = tmpDate == firstIntervalStart;
			tmpDate                      = Util.incrementDate(currInterval.getEndDateInt(), 0, 0, 1);
			// tmpDate is now the day after the current interval. Passing endDate means this
			// interval holds the range's end.
			boolean       lastInterval   = tmpDate > endDate;
			
			// When the first interval is also the last one, both the start and the end are clipped.
			if (firstInterval) {
				// The first piece starts at the range's own start rather than the snapped
				// boundary.
				intervalList.add(new GraphInterval(dateFormat, useShortFormat, dateRange.getStartDateInt(), lastInterval ? dateRange.getEndDateInt() : currInterval.getEndDateInt()));
			} else if (lastInterval) {
				intervalList.add(new GraphInterval(dateFormat, useShortFormat, currInterval.getStartDateInt(), dateRange.getEndDateInt()));
			} else {
				// Middle pieces keep their full boundary-to-boundary span.
				intervalList.add(currInterval);
			}
		} while (tmpDate <= endDate);
		
		return intervalList;
	}

	/**
	 * Every end is capped at endDate. NONE, FISCAL_QUARTER and FISCAL_YEAR reach the default
	 * branch, which spans everything up to endDate in one piece.
	 */
	private static GraphInterval nextInterval(CustomDateFormat dateFormat, boolean useShortFormat, TimeInterval intervalType, int startDate, int endDate) {
		switch (intervalType) {
			case DAY: {
				return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, startDate));
			}
			case WEEK: {
				return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 0, 0,  6)));
			}
			case MONTH: {
				// One month later, less one day. A start on the first of a month therefore ends on
				// that month's last day.
				return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 0, 1, -1)));
			}
			case QUARTER: {
				return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 0, 3, -1)));
			}
			case YEAR: {
				return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 1, 0, -1)));
			}
			default: {
				return new GraphInterval(dateFormat, useShortFormat, startDate, endDate);
			}
		}
	}
}
