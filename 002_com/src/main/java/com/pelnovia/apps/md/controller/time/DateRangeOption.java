/*
 * Lists preset reporting date ranges, each carrying a display resource key, a hot key character
 * and a sort index, and turns a preset into a concrete DateRange measured from today. A stored
 * option is looked up either by ordinal or by resource key, and year to date is the fallback when
 * nothing matches. getDateRange reads the current date from Util. For the fiscal options it also
 * reads the fiscal year start from the main object's preferences, so its result depends on when it
 * runs and on the session's settings. Dates are handled as ints laid out as yyyymmdd.
 */
package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.resources.DisplayableObject;

import java.util.Calendar;
import java.util.Date;

/**
 * Declaration order fixes each constant's ordinal, which fromInt matches against stored numbers,
 * so inserting or reordering constants changes which option a saved number selects. The sort index
 * is a separate display order, and more than one constant can share a value: this month and this
 * week both use 6.
 */
public enum DateRangeOption implements DisplayableObject {
	DR_YEAR_TO_DATE         ("year_to_date",        'Y', 0),
	DR_FISCAL_YEAR_TO_DATE  ("fiscal_year_to_date", 'E', 0),
	DR_QUARTER_TO_DATE      ("quarter_to_date",     'Q', 1),
	DR_MONTH_TO_DATE        ("month_to_date",       'M', 2),
	DR_THIS_YEAR            ("this_year",           '1', 3),
	DR_THIS_FISCAL_YEAR     ("this_fiscal_year",    'F', 4),
	DR_THIS_QUARTER         ("this_quarter",        '2', 5),
	DR_THIS_MONTH           ("this_month",          '3', 6),
	DR_LAST_YEAR            ("last_year",           '5', 7),
	DR_LAST_FISCAL_YEAR     ("last_fiscal_year",    'L', 8),
	DR_LAST_QUARTER         ("last_quarter",        '6', 9),
	DR_LAST_MONTH           ("last_month",          '7', 10),
	DR_LAST_12_MONTHS       ("last_12_months",      '9', 11),
	DR_ALL_DATES            ("all_dates",           'A', 15),
	DR_CUSTOM_DATE          ("custom_date",         'D', 16),
	DR_THIS_WEEK            ("this_week",           '4', 6),
	DR_LAST_30_DAYS         ("last_30_days",        '-', 13),
	DR_LAST_365_DAYS        ("last_365_days",       '0', 12),
	DR_LAST_WEEK            ("last_week",           '8', 10),
	DR_LAST_1_DAY           ("last_1_day",          'T', 14);

	public static final String         CONFIG_KEY              = "daterange_option";
	/**
	 * Encoded as mmdd, so 101 is month 1, day 1.
	 */
	public static final int            DEFAULT_FISCAL_YEAR_START = 101;
	public static final DateRangeOption DEFAULT                 = DR_YEAR_TO_DATE;

	private final String _resourceKey;
	private final int    _hotKey;
	private final int    _sortIndex;

	DateRangeOption(String resourceKey, int hotKey, int sortIndex) {
		_resourceKey   = resourceKey;
		_hotKey        = hotKey;
		_sortIndex     = sortIndex;
	}

	@Override
    public String getResourceKey() { return _resourceKey; }
	
	public int getHotKey()  { return _hotKey;    }
	public int getSortKey() { return _sortIndex; }

	/**
	 * Matches the declaration ordinal, not the sort index. With twenty constants, any value
	 * outside 0 to 19 yields DEFAULT.
	 */
	public static DateRangeOption fromInt(int value) {
		for (DateRangeOption type : values()) {
			if (type.ordinal() == value) {
				return type;
			}
		}
		return DEFAULT;
	}

	/**
	 * Compares each key with String.equals, so a null or unknown key returns DEFAULT instead of
	 * throwing.
	 */
	public static DateRangeOption fromKey(String key) {
		for (DateRangeOption type : values()) {
			if (type.getResourceKey().equals(key)) {
				return type;
			}
		}
		return DEFAULT;
	}

	public DateRange getDateRange() {
		Main            m     = Main.mainObj;
		// With no main object, prefs stays null and every fiscal option falls back to
		// DEFAULT_FISCAL_YEAR_START.
		UserPreferences prefs = (m == null) ? null : m.getPreferences();
		int             today = Util.getStrippedDateInt();

		switch (this) {
			case DR_YEAR_TO_DATE:
				return new DateRange(Util.firstDayInYear(today), today);

			case DR_QUARTER_TO_DATE:
				return new DateRange(Util.firstDayInQuarter(today), today);

			case DR_MONTH_TO_DATE:
				return new DateRange(Util.firstDayInMonth(today), today);

			case DR_THIS_YEAR:
				return new DateRange(Util.firstDayInYear(today), Util.lastDayInYear(today));

			case DR_THIS_FISCAL_YEAR:  {
				// Only the last four digits of the setting count as mmdd. For example, a stored
				// 50701 becomes 701, which is month 7, day 1.
				int fiscalYearStart = (prefs == null ? DEFAULT_FISCAL_YEAR_START
						: prefs.getIntSetting("gen.fiscal_year_start_mmdd", DEFAULT_FISCAL_YEAR_START)) % 10000;
				int fyStart         = Util.getDate(today/10000, fiscalYearStart/100, fiscalYearStart % 100);
				// If this calendar year's fiscal start is still ahead of today, the current fiscal
				// year began in the previous calendar year. For example, with start 701 and today
				// in March, the range starts on July 1 of last year.
				if (fyStart > today) {
					// pick last year
					fyStart = Util.incrementDate(fyStart, -1, 0, 0);
				}
				// The end is one year after the start, less one day. Start 701 gives June 30 of
				// the following year, and start 101 gives December 31 of the same year.
				int fyEnd           = Util.incrementDate(fyStart, 1, 0, -1);
				
				return new DateRange(fyStart, fyEnd);
			}

			case DR_FISCAL_YEAR_TO_DATE: {
				int fiscalYearStart = (prefs == null ? DEFAULT_FISCAL_YEAR_START
						: prefs.getIntSetting("gen.fiscal_year_start_mmdd", DEFAULT_FISCAL_YEAR_START)) % 10000;
				int fyStart         = Util.getDate(today/10000, fiscalYearStart/100, fiscalYearStart % 100);
				if (fyStart > today) {
					// pick last year
					fyStart = Util.incrementDate(fyStart, -1, 0, 0);
				}
				// Uses the same fiscal start as DR_THIS_FISCAL_YEAR but stops at today.
				return new DateRange(fyStart, today);
			}

			case DR_LAST_FISCAL_YEAR:  {
				int fiscalYearStart = (prefs == null ? DEFAULT_FISCAL_YEAR_START
						: prefs.getIntSetting("gen.fiscal_year_start_mmdd", DEFAULT_FISCAL_YEAR_START)) % 10000;
				int fyStart         = Util.getDate(today/10000, fiscalYearStart/100, fiscalYearStart % 100);
				if (fyStart > today) {
					// pick last year
					fyStart = Util.incrementDate(fyStart, -1, 0, 0);
				}
				// take another year back
				fyStart             = Util.incrementDate(fyStart, -1, 0, 0);
				// The end is derived from the start after it has already moved back, so it lands
				// on the day before the current fiscal year began.
				int fyEnd           = Util.incrementDate(fyStart, 1, 0, -1);
				
				return new DateRange(fyStart, fyEnd);
			}

			case DR_THIS_QUARTER:
				return new DateRange(Util.firstDayInQuarter(today), Util.lastDayInQuarter(today));

			case DR_THIS_MONTH:
				return new DateRange(Util.firstDayInMonth(today), Util.lastDayInMonth(today));

			case DR_THIS_WEEK:
				return new DateRange(Util.firstDayInWeek(today), Util.lastDayInWeek(today));

			case DR_LAST_YEAR:
				// Both ends are computed from today moved back one year, so the range is the whole
				// previous calendar year.
				return new DateRange(Util.firstDayInYear(Util.decrementYear(today)), Util.lastDayInYear(Util.decrementYear(today)));

			case DR_LAST_QUARTER: {
				// Begins at the first day of the current quarter. The start steps back three
				// months and the end steps back one day, giving the whole previous quarter.
				int lastQuarter = Util.firstDayInQuarter(today);
				return new DateRange(Util.incrementDate(lastQuarter, 0, -3, 0), Util.incrementDate(lastQuarter, 0, 0, -1));
			}

			case DR_LAST_MONTH: {
				int lastMonth = Util.firstDayInMonth(today);
				return new DateRange(Util.incrementDate(lastMonth, 0, -1, 0), Util.incrementDate(lastMonth, 0, 0, -1));
			}

			case DR_LAST_WEEK: {
				int lastWeek = Util.firstDayInWeek(today);
				// The seven days before this week's first day; which weekday starts a week is
				// decided by Util.firstDayInWeek.
				return new DateRange(Util.incrementDate(lastWeek, 0, 0, -7), Util.incrementDate(lastWeek, 0, 0, -1));
			}

			case DR_LAST_12_MONTHS: {
				int last12Months = Util.firstDayInMonth(today);
				// Twelve whole months ending on the last day of the previous month, so the current
				// month is left out. DR_LAST_365_DAYS differs in that it ends today.
				return new DateRange(Util.incrementDate(last12Months, 0, -12, 0), Util.incrementDate(last12Months, 0, 0, -1));
			}

			case DR_LAST_1_DAY: {
				// Starts one day before today and ends today.
				return new DateRange(Util.incrementDate(today, 0, 0, -1), Util.incrementDate(today, 0, 0, 0));
			}

			case DR_LAST_30_DAYS: {
				return new DateRange(Util.incrementDate(today, 0, 0, -30), today);
			}

			case DR_LAST_365_DAYS: {
				return new DateRange(Util.incrementDate(today, 0, 0, -365), today);
			}

			// Reached by DR_ALL_DATES and DR_CUSTOM_DATE. It builds the range from java.util.Date
			// values, running from the epoch to one year after the current moment.
			default:  {
				Calendar future = Calendar.getInstance();
				future.add(Calendar.YEAR, 1);
				return new DateRange(new Date(0), future.getTime());
			}
		}
	}
}
