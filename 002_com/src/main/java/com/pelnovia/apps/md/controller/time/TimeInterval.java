/*
 * Defines the grouping sizes used by graphs and report subtotals. Each size has a one-character
 * identifier, a numeric value and resource keys for its group, subtotal and divisor labels.
 * fromChar reads a stored identifier back as either a letter or a digit and falls back to MONTH.
 */
package com.pelnovia.apps.md.controller.time;

public enum TimeInterval {
	NONE    ('n', "graph_groupby_none",     "report_subtotalby_none",     "none", -1),
	DAY     ('d', "graph_groupby_day",      "report_subtotalby_day",      "r_daily",  0),
	WEEK    ('w', "graph_groupby_week",     "report_subtotalby_week",     "bdgt_int_w", 1),
	MONTH   ('m', "graph_groupby_month",    "report_subtotalby_month",    "bdgt_int_m", 2),
	QUARTER ('q', "graph_groupby_quarter",  "report_subtotalby_quarter",  "bdgt_int_q", 3),
	/**
	 * The fiscal sizes reuse the quarter and year divisor keys. Values do not follow declaration
	 * order: YEAR, declared after FISCAL_QUARTER, has 4 while FISCAL_QUARTER has 5.
	 */
	FISCAL_QUARTER ('f', "graph_groupby_fquarter", "report_subtotalby_fquarter", "bdgt_int_q", 5),
	YEAR    ('y', "graph_groupby_year",     "report_subtotalby_year",     "bdgt_int_y", 4),
	FISCAL_YEAR ('z', "graph_groupby_fyear", "report_subtotalby_fyear",   "bdgt_int_y", 6);

	public static final TimeInterval DEFAULT = MONTH;

	private final char   _identifier;
	private final int    _value;
	private final String _groupKey;
	private final String _subtotalKey;
	private final String _divisorKey;

	TimeInterval(char identifier, String groupKey, String subtotalKey, String divisorKey, int value) {
		_identifier    = identifier;
		_value         = value;
		_groupKey      = groupKey;
		_subtotalKey   = subtotalKey;
		_divisorKey    = divisorKey;
	}

	public char getId()             { return _identifier; }
	public int  getValue()          { return _value;      }
	/**
	 * Stores the identifier letter as a string, which fromChar parses back.
	 */
	public String getConfigKey()    { return String.valueOf(_identifier); }

	public String getGroupResourceKey()    { return _groupKey;    }
	public String getSubtotalResourceKey() { return _subtotalKey; }
	public String getDivisorResourceKey()  { return _divisorKey;  }

	/**
	 * A letter matches either the lowercase identifier or its uppercase form, so 'M' and 'm' both
	 * give MONTH. A digit matches the numeric value, so '3' gives QUARTER. NONE's -1 cannot be
	 * reached from one digit, and '7' through '9' match nothing and return DEFAULT.
	 */
	public static TimeInterval fromChar(char identifier) {
		if (Character.isLetter(identifier)) {
			for (TimeInterval item : values()) {
				if ((item.getId() == identifier) || (Character.toUpperCase(item.getId()) == identifier)) {
					return item;
				}
			}
		} else if (Character.isDigit(identifier)) {
			int index = Integer.parseInt(String.valueOf(identifier));
			for (TimeInterval item : values()) {
				if (item.getValue() == index) {
					return item;
				}
			}
		}
		return DEFAULT;
	}
}
