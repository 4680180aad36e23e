package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.time.TimeInterval;

import java.util.List;

/**
 * This class represents the specified type of grouping for the report, i.e. by time interval,
 * account, category, etc. To use from other classes use the appropriate enum element defined.
 */
public enum ReportGrouping {
  NONE,
  DAY,
  WEEK,
  MONTH,
  QUARTER,
  YEAR,
  FISCAL_YEAR,
  FISCAL_QUARTER,
  ACCOUNT,
  CATEGORY,
  DESCRIPTION,
  CHECK_NUMBER,
  SECURITY,
  FEE_CATEGORY,
  INVESTMENT_ACTION;

  /** The value stored in the report settings for this grouping. */
  public String getPreferencesValue() {
    return name().toLowerCase();
  }

  /**
   * The grouping for a stored settings value: the token written by getPreferencesValue, or the
   * index number that older settings stored. Unknown values give NONE.
   */
  public static ReportGrouping fromPreferencesValue(String value) {
    if (value == null) return NONE;
    value = value.trim();
    for (ReportGrouping grouping : values()) {
      if (grouping.name().equalsIgnoreCase(value)) return grouping;
    }
    try {
      return fromOldIndexValue(Integer.parseInt(value));
    } catch (NumberFormatException e) {
      return NONE;
    }
  }

  /**
   * This order puts FISCAL_QUARTER before YEAR, which differs from the order the constants are
   * declared in.
   */
  public static List<ReportGrouping> allTimeIntervalGroupings() {
    return List.of(DAY, WEEK, MONTH, QUARTER, FISCAL_QUARTER, YEAR, FISCAL_YEAR);
  }
  
  /**
   * This is here for legacy compatibility because the report table definition used to store the 
   * grouping by index number, but the list has moved. 
   * @param oldBrokenGroupByID the old index-based grouping value
   * @return the grouping that the old index value referred to, or NONE if unknown.
   * Please use enum tokens instead.
   */
  public static ReportGrouping fromOldIndexValue(int oldBrokenGroupByID) {
    // These numbers follow the old list, which had no fiscal entries. For example, 5 means YEAR
    // even though YEAR.ordinal() is now 5 only by chance and ACCOUNT's ordinal is now 8, not 6.
    switch(oldBrokenGroupByID) {
        case 0: return NONE;
        case 1: return DAY;
        case 2: return WEEK;
        case 3: return MONTH;
        case 4: return QUARTER;
        case 5: return YEAR;
        case 6: return ACCOUNT;
        case 7: return CATEGORY;
        case 8: return DESCRIPTION;
        case 9: return CHECK_NUMBER;
        default: return NONE;
    }
  }

  /** True for the groupings by a time interval (day through fiscal year). */
  public boolean isTimeBased() {
    return getTimeInterval() != null;
  }

  /**
   * Non-time groupings such as NONE, ACCOUNT and CATEGORY return null.
   */
  public TimeInterval getTimeInterval() {
    return switch (this) {
      case DAY -> TimeInterval.DAY;
      case WEEK -> TimeInterval.WEEK;
      case MONTH -> TimeInterval.MONTH;
      case QUARTER -> TimeInterval.QUARTER;
      case YEAR -> TimeInterval.YEAR;
      case FISCAL_YEAR -> TimeInterval.FISCAL_YEAR;
      case FISCAL_QUARTER -> TimeInterval.FISCAL_QUARTER;
      default -> null;
    };
  }
}
