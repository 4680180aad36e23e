/*
 * Enumerates the date-range presets a user can pick, each with a resource key for display, an
 * optional keyboard accelerator and a sort position. getDateRange turns a preset into a concrete
 * DateRange computed from today's stripped date int at the moment of the call, so the same
 * constant yields different ranges on different days. fromInt and fromKey map stored values back
 * to constants and return DEFAULT when nothing matches.
 */
package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.DisplayableObject;

import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.KeyStroke;

/**
 * Date range options.
 */
public enum DateRangeOption implements DisplayableObject
{
  /**
   * Arguments are resource key, hot key code and sort index; a hot key of 0 means no accelerator,
   * as with DR_LAST_FISCAL_QUARTER. Sort indices do not follow declaration order and some repeat:
   * DR_THIS_MONTH and DR_THIS_WEEK share 6, DR_LAST_MONTH and DR_LAST_WEEK share 10, and three
   * constants use 0. Declaration order also fixes each ordinal, which fromInt relies on, so
   * inserting or reordering constants changes what stored ints map to.
   */
  DR_YEAR_TO_DATE("year_to_date", KeyEvent.VK_Y, 0),
  DR_FISCAL_YEAR_TO_DATE("fiscal_year_to_date", KeyEvent.VK_E, 0),
  DR_QUARTER_TO_DATE("quarter_to_date", KeyEvent.VK_Q, 1),
  DR_MONTH_TO_DATE("month_to_date", KeyEvent.VK_M, 2),
  DR_THIS_YEAR("this_year", KeyEvent.VK_1, 3),
  DR_THIS_FISCAL_YEAR("this_fiscal_year", KeyEvent.VK_F, 4),
  DR_THIS_QUARTER("this_quarter", KeyEvent.VK_2, 5),
  DR_THIS_MONTH("this_month", KeyEvent.VK_3, 6),
  DR_LAST_YEAR("last_year", KeyEvent.VK_5, 7),
  DR_LAST_FISCAL_YEAR("last_fiscal_year", KeyEvent.VK_L, 8),
  DR_LAST_FISCAL_QUARTER("last_fiscal_quarter", 0, 0),
  DR_LAST_QUARTER("last_quarter", KeyEvent.VK_6, 9),
  DR_LAST_MONTH("last_month", KeyEvent.VK_7, 10),
  DR_LAST_12_MONTHS("last_12_months", KeyEvent.VK_9, 11),
  DR_ALL_DATES("all_dates", KeyEvent.VK_A, 15),
  DR_CUSTOM_DATE("custom_date", KeyEvent.VK_D, 16),
  DR_THIS_WEEK("this_week", KeyEvent.VK_4, 6),
  DR_LAST_30_DAYS("last_30_days", KeyEvent.VK_MINUS, 13),
  DR_LAST_365_DAYS("last_365_days", KeyEvent.VK_0, 12),
  DR_LAST_WEEK("last_week", KeyEvent.VK_8, 10),
  DR_LAST_1_DAY("last_1_day", KeyEvent.VK_T, 14),
  ;

  /**
   * Configuration key
   */
  public static final String CONFIG_KEY = "daterange_option";

  /**
   * The default fiscal year
   */
  public static final int DEFAULT_FISCAL_YEAR_START = 101;

  /**
   * Default option
   */
  public static final DateRangeOption DEFAULT = DR_YEAR_TO_DATE;

  /**
   * Resource key
   */
  private final String _resourceKey;
  
  /**
   * Accelerator built from the hot key plus the GUI's accelerator modifier mask; null for
   * constants declared with a hot key of 0.
   */
  private final KeyStroke keyStroke;

  /**
   * Sort index
   */
  private final int _sortIndex;

  /**
   * Constructor
   */
  DateRangeOption(String resourceKey, int hotKey, int sortIndex)
  {
    _resourceKey = resourceKey;
    _sortIndex = sortIndex;
    // A hot key of 0 skips KeyStroke.getKeyStroke entirely, so getKeyStroke returns null rather
    // than a stroke for an undefined key code.
    keyStroke = (hotKey == 0 ? null 
        : KeyStroke.getKeyStroke(hotKey, PelnoviaGUI.ACCELERATOR_MASK));
  }

  /**
   * Get the resource key
   */
  @Override
  public String getResourceKey()
  {
    return _resourceKey;
  }

  /**
   * Get the sort index.
   *
   * @return sort index
   */
  public int getSortKey()
  {
    return _sortIndex;
  }

  /**
   * Returns the enum value for the specified int.  If not found, returns
   * the default option.
   *
   * @param value int value
   * @return enum
   */
  public static DateRangeOption fromInt(int value)
  {
    // Matches on ordinal, the position in the declaration list, not on the sort index; for example
    // 2 gives DR_QUARTER_TO_DATE, while a negative value or any value of 21 or more gives DEFAULT.
    for (DateRangeOption type : values())
    {
      if (type.ordinal()==value)
      {
        return type;
      }
    }
    return DEFAULT;
  }

  /**
   * Returns the enum value for the specified resource key.  If not found, returns
   * the default option.
   *
   * @param key key
   * @return enum
   */
  public static DateRangeOption fromKey(String key)
  {
    for (DateRangeOption type : values())
    {
      // A null or unknown key never equals any resource key, so it falls through to DEFAULT.
      if (type.getResourceKey().equals(key))
      {
        return type;
      }
    }
    return DEFAULT;
  }

  /**
   * Returns a date range corresponding to the option. Based on the current date values.
   */
  public DateRange getDateRange()
  {
    Main m = Main.mainObj;
    // Every case except the all-dates one derives from this single value, so one call works from
    // one consistent today.
    final int todayInt = Util.getStrippedDateInt();
    switch (this)
    {
      case DR_YEAR_TO_DATE:
        // The to-date cases end on today itself; the this-period cases below end on the period's
        // last day, which can lie after today.
        return new DateRange(DateUtil.firstDayInYear(todayInt), todayInt);
        
      case DR_QUARTER_TO_DATE:
        return new DateRange(DateUtil.firstDayInQuarter(todayInt), todayInt);
      
      case DR_MONTH_TO_DATE:
        return new DateRange(DateUtil.firstDayInMonth(todayInt), todayInt);
        
      case DR_THIS_YEAR:
        return new DateRange(DateUtil.firstDayInYear(todayInt), DateUtil.lastDayInYear(todayInt));
        
      case DR_THIS_FISCAL_YEAR:
        return new DateRange(DateUtil.firstDayInFiscalYear(todayInt), DateUtil.lastDayInFiscalYear(todayInt));
      
      case DR_FISCAL_YEAR_TO_DATE:
        return new DateRange(DateUtil.firstDayInFiscalYear(todayInt), todayInt); 
             
      case DR_LAST_FISCAL_YEAR:
        // Shifts both ends of the current fiscal year back by one year rather than computing last
        // year's bounds afresh.
        return new DateRange(
            DateUtil.decrementYear(DateUtil.firstDayInFiscalYear(todayInt)), 
            DateUtil.decrementYear(DateUtil.lastDayInFiscalYear(todayInt)));
        
      case DR_LAST_FISCAL_QUARTER:
        // Moves the base date three months back so the fiscal-quarter bounds are taken around that
        // earlier date; a today in mid-May gives a base in mid-February.
        int baseDate = DateUtil.incrementDate(todayInt, 0, -3, 0);
        return new DateRange(
            DateUtil.firstDayInFiscalQuarter(baseDate), 
            DateUtil.lastDayInFiscalQuarter(baseDate));
        
      case DR_THIS_QUARTER:
        return new DateRange(Util.firstDayInQuarter(todayInt), Util.lastDayInQuarter(todayInt));

      case DR_THIS_MONTH:
        return new DateRange(Util.firstDayInMonth(todayInt), Util.lastDayInMonth(todayInt));

      case DR_THIS_WEEK:
        return new DateRange(Util.firstDayInWeek(todayInt), Util.lastDayInWeek(todayInt));
        
      case DR_LAST_YEAR:
        return new DateRange(
            Util.firstDayInYear(Util.decrementYear(todayInt)),
            Util.lastDayInYear(Util.decrementYear(todayInt)));
            
      case DR_LAST_QUARTER:
          // Reuses baseDate declared in the fiscal-quarter case, since all cases share one switch
          // scope; the same three-month step picks the previous calendar quarter, so a today in
          // mid-May yields January through March.
          baseDate = DateUtil.incrementDate(todayInt, 0, -3, 0);
          return new DateRange(
              DateUtil.firstDayInQuarter(baseDate), 
              DateUtil.lastDayInQuarter(baseDate));
        
      case DR_LAST_MONTH: {
        // For a today of March 15 the month start is March 1, so the range runs from February 1 to
        // the day before March 1, the last day of February whatever its length.
        final int firstDayInMonth = Util.firstDayInMonth(todayInt);
        return new DateRange(
          Util.incrementDate(firstDayInMonth, 0, -1, 0),
          Util.incrementDate(firstDayInMonth, 0, 0, -1));
      }

      case DR_LAST_WEEK: {
        // Goes from seven days before the current week's first day to the day before it, the whole
        // preceding week, with whatever weekday Util treats as the week start.
        final int firstDayInWeek = Util.firstDayInWeek(todayInt);
        return new DateRange(
            Util.incrementDate(firstDayInWeek, 0, 0, -7),
            Util.incrementDate(firstDayInWeek, 0, 0, -1));
      }

      case DR_LAST_12_MONTHS:
      {
        // Covers the twelve whole months before the current one and excludes the current month:
        // for a today in mid-March the range is March 1 of the prior year through the last day of
        // February.
        final int firstDayInMonth = Util.firstDayInMonth(todayInt);
        return new DateRange(
          Util.incrementDate(firstDayInMonth, 0, -12, 0),
          Util.incrementDate(firstDayInMonth, 0, 0, -1));
      }

      case DR_LAST_1_DAY:
        // Runs from one day before today to today shifted by zero days.
        return new DateRange(
            Util.incrementDate(todayInt, 0, 0, -1),
            Util.incrementDate(todayInt, 0, 0, 0));
            
      case DR_LAST_30_DAYS:
        return new DateRange(
            Util.incrementDate(todayInt, 0, 0, -30),
            todayInt);

      case DR_LAST_365_DAYS:
        return new DateRange(
            Util.incrementDate(todayInt, 0, 0, -365),
            todayInt);
            
      case DR_ALL_DATES:
      default: {
        // Builds the range from Date objects instead of date ints: from Date(0), the epoch, to one
        // year after the current moment. The default label also catches any constant without its
        // own case, such as DR_CUSTOM_DATE.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 1);
        return new DateRange(new Date(0), cal.getTime());
      }

    }
  }
  
  public KeyStroke getKeyStroke() {
	  return keyStroke;
  }
}
