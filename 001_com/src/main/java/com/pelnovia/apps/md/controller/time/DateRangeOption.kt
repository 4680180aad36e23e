/*
 * Defines the preset date-range choices and turns each one into a concrete DateRange relative to
 * the current stripped date. Each constant has a resource key for display and lookup, an optional
 * accelerator, a sort key, and the period unit, unit count and alignment flag that feed
 * DateRange.transformDateRange. getDateRange either builds a raw range from today and transforms
 * it, returns the raw range unchanged for non-transformable options, or, for options with a
 * paramBase, computes the base option's range and transforms that instead. The companion object
 * maps resource keys or ordinals back to constants.
 */
package com.pelnovia.apps.md.controller.time

import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.DateRangePeriodParameters
import com.zaltaria.pelnovia.model.DateRangeUnit
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.resources.DisplayableObject
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/**
 * hotKey is a plain constructor parameter, not a property; it is read only to build keyStroke, and
 * 0 means the option gets no accelerator. paramBase, where set, names a constant declared earlier
 * in the list.
 */
enum class DateRangeOption(
    @get:JvmName("resourceKey") val resourceKey: String,
    hotKey: Int,
    val sortKey: Int,
    val periodUnit: DateRangeUnit? = null,
    /**
     * For ranges that are "exact", such as Custom Date or All Dates, set this flag to false.
     * For these ranges, you do not want to transform them in any way.
     */
    val isTransformable: Boolean = true,
    val numUnits: Int = 1,
    val keepMonthEndAligned: Boolean = false,
    val allowMultiply: Boolean = false,
    val paramBase: DateRangeOption? = null
) : DisplayableObject {

  /**
   * These two have no periodUnit and are not transformable, so getDateRange skips its missing-unit
   * guard and returns their raw range as built.
   */
  DR_ALL_DATES("all_dates", KeyEvent.VK_A, 0, isTransformable = false),
  DR_CUSTOM_DATE("custom_date", KeyEvent.VK_D, 99, isTransformable = false),

  /**
   * To-date options keep the defaults of one unit and no month-end alignment, so
   * transformDateRange gets numUnits 1 and keepMonthEndAligned false.
   */
  DR_YEAR_TO_DATE("year_to_date", KeyEvent.VK_Y, 41, DateRangeUnit.year),
  DR_FISCAL_YEAR_TO_DATE("fiscal_year_to_date", KeyEvent.VK_E, 61, DateRangeUnit.year),
  DR_QUARTER_TO_DATE("quarter_to_date", KeyEvent.VK_U, 31, DateRangeUnit.quarter),
  DR_MONTH_TO_DATE("month_to_date", KeyEvent.VK_M, 22, DateRangeUnit.month),

  /**
   * Calendar-period options pass keepMonthEndAligned true to transformDateRange, unlike the
   * to-date and day-based options.
   */
  DR_THIS_YEAR("this_year", KeyEvent.VK_1, 40, DateRangeUnit.year, keepMonthEndAligned = true, allowMultiply = true),
  DR_THIS_FISCAL_YEAR(
    "this_fiscal_year",
    KeyEvent.VK_F,
    60,
    DateRangeUnit.year,
    keepMonthEndAligned = true,
    allowMultiply = true
  ),
  DR_THIS_QUARTER("this_quarter", KeyEvent.VK_2, 30, DateRangeUnit.quarter, keepMonthEndAligned = true, allowMultiply = true),
  DR_THIS_MONTH("this_month", KeyEvent.VK_3, 21, DateRangeUnit.month, keepMonthEndAligned = true, allowMultiply = true),
  DR_NEXT_MONTH("dr_next_month", 0, 20, DateRangeUnit.month, keepMonthEndAligned = true, allowMultiply = true),

  DR_LAST_YEAR("last_year", KeyEvent.VK_5, 42, DateRangeUnit.year, keepMonthEndAligned = true, allowMultiply = true),
  /**
   * Multi-period options have no case of their own in getDateRange's when; they take the paramBase
   * branch, which computes DR_LAST_YEAR's range and transforms it with unit year and numUnits 2
   * (3, 5 and 10 for the next entries).
   */
  DR_LAST_TWO_YEARS(
    "dr_last_two_years",
    0,
    43,
    DateRangeUnit.year,
    numUnits = 2,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_YEAR
  ),
  DR_LAST_THREE_YEARS(
    "dr_last_three_years",
    0,
    44,
    DateRangeUnit.year,
    numUnits = 3,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_YEAR
  ),
  DR_LAST_FIVE_YEARS(
    "dr_last_five_years",
    0,
    45,
    DateRangeUnit.year,
    numUnits = 5,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_YEAR
  ),
  DR_LAST_TEN_YEARS(
    "dr_last_ten_years",
    0,
    46,
    DateRangeUnit.year,
    numUnits = 10,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_YEAR
  ),
  DR_LAST_FISCAL_YEAR(
    "last_fiscal_year",
    KeyEvent.VK_L,
    63,
    DateRangeUnit.year,
    keepMonthEndAligned = true,
    allowMultiply = true
  ),
  /**
   * The fiscal multi-year options build on DR_LAST_FISCAL_YEAR the same way, so the fiscal bounds
   * come from that base range.
   */
  DR_LAST_TWO_FISCAL_YEARS(
    "dr_last_two_fiscal_years",
    0,
    64,
    DateRangeUnit.year,
    numUnits = 2,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_FISCAL_YEAR
  ),
  DR_LAST_THREE_FISCAL_YEARS(
    "dr_last_three_fiscal_years",
    0,
    65,
    DateRangeUnit.year,
    numUnits = 3,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_FISCAL_YEAR
  ),
  DR_LAST_FIVE_FISCAL_YEARS(
    "dr_last_five_fiscal_years",
    0,
    66,
    DateRangeUnit.year,
    numUnits = 5,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_FISCAL_YEAR
  ),

  DR_LAST_FISCAL_QUARTER(
    "last_fiscal_quarter",
    0,
    62,
    DateRangeUnit.quarter,
    keepMonthEndAligned = true,
    allowMultiply = true
  ),
  DR_LAST_QUARTER("last_quarter", KeyEvent.VK_6, 32, DateRangeUnit.quarter, keepMonthEndAligned = true, allowMultiply = true),

  DR_LAST_MONTH("last_month", KeyEvent.VK_7, 23, DateRangeUnit.month, keepMonthEndAligned = true, allowMultiply = true),
  /**
   * The month-count options build on DR_LAST_MONTH, so DR_LAST_12_MONTHS transforms last month's
   * range with unit month and numUnits 12.
   */
  DR_LAST_12_MONTHS(
    "last_12_months",
    KeyEvent.VK_9,
    24,
    DateRangeUnit.month,
    numUnits = 12,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_MONTH
  ),
  DR_LAST_18_MONTHS(
    "dr_last_18_months",
    0,
    25,
    DateRangeUnit.month,
    numUnits = 18,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_MONTH
  ),
  DR_LAST_24_MONTHS(
    "dr_last_24_months",
    0,
    25,
    DateRangeUnit.month,
    numUnits = 24,
    keepMonthEndAligned = true,
    allowMultiply = true,
    paramBase = DR_LAST_MONTH
  ),

  /**
   * Week options omit keepMonthEndAligned, so it stays false when their range is transformed.
   */
  DR_THIS_WEEK("this_week", KeyEvent.VK_4, 10, DateRangeUnit.week, allowMultiply = true),
  DR_LAST_WEEK("last_week", KeyEvent.VK_8, 11, DateRangeUnit.week, allowMultiply = true),

  /**
   * Although it has a day unit, this option is not transformable, so its raw span from yesterday
   * through today is returned untouched.
   */
  DR_LAST_1_DAY("last_1_day", KeyEvent.VK_T, 50, DateRangeUnit.day, isTransformable = false),
  /**
   * The last-N-days options start from a one-day range on today; the N-day span comes entirely
   * from transformDateRange with unit day and numUnits N.
   */
  DR_LAST_30_DAYS("last_30_days", KeyEvent.VK_MINUS, 51, DateRangeUnit.day, numUnits = 30, allowMultiply = true),
  DR_LAST_60_DAYS("dr_last_60_days", 0, 52, DateRangeUnit.day, numUnits = 60, allowMultiply = true),
  DR_LAST_90_DAYS("dr_last_90_days", 0, 53, DateRangeUnit.day, numUnits = 90, allowMultiply = true),
  DR_LAST_120_DAYS("dr_last_120_days", 0, 54, DateRangeUnit.day, numUnits = 120, allowMultiply = true),
  DR_LAST_180_DAYS("dr_last_180_days", 0, 55, DateRangeUnit.day, numUnits = 180, allowMultiply = true),
  DR_LAST_365_DAYS("last_365_days", KeyEvent.VK_0, 56, DateRangeUnit.day, numUnits = 365, allowMultiply = true),

  DR_YESTERDAY("dr_yesterday", 0, 3, DateRangeUnit.day, allowMultiply = true),
  DR_TODAY("dr_today", 0, 2, DateRangeUnit.day, allowMultiply = true);

  override fun getResourceKey(): String = resourceKey

  /**
   * Built once per constant when the enum is initialized, combining the hot key with
   * PelnoviaGUI.ACCELERATOR_MASK; hotKey 0 yields null.
   */
  val keyStroke: KeyStroke? =
    if (hotKey == 0) {
      null
    } else {
      KeyStroke.getKeyStroke(hotKey, PelnoviaGUI.ACCELERATOR_MASK)
    }

  @JvmOverloads
  fun getDateRange(transformationParameters: DateRangePeriodParameters? = null): DateRange {
    // Every declared transformable constant has a periodUnit, so this branch only guards later
    // additions; it logs and returns an empty DateRange instead of reaching periodUnit!! below.
    if (periodUnit == null && isTransformable) {
      AppDebug.ALL.log("Coding error: Encountered a transformable DateRangeOption $name with no periodUnit assigned?!")

      return DateRange()
    }

    // options derived from a base option transform the base option's range
    if (paramBase != null) {
      val baseOption = paramBase!!

      // Kotlin's assert is checked only when JVM assertions are enabled; otherwise these checks do
      // nothing.
      assert(isTransformable) {
        "Coding error: Encountered a DateRangeOption $name with a baseOption: ${baseOption.name} which is flagged as not transformable?!"
      }

      assert(periodUnit != null) {
        "Coding error: Encountered a DateRangeOption $name with a baseOption: ${baseOption.name} with no periodUnit assigned?!"
      }

      // The base range is computed without the caller's parameters, so the base applies its own
      // default transformation first and the caller's parameters (possibly null) apply only in the
      // transform below.
      val dr = baseOption.getDateRange()

      return dr.transformDateRange(
        baseUnit = periodUnit!!,
        numBaseUnits = numUnits,
        keepMonthEndAligned = keepMonthEndAligned,
        transformationParameters = transformationParameters
      )
    }

    // A fresh DateRangePeriodParameters stands in for null; this path is used only by options
    // without a paramBase.
    val p = transformationParameters ?: DateRangePeriodParameters()

    // we create the starting raw DateRange here then optionally pass it into transformDateRange to get the final result
    val plainDateRange = when (this) {
      DR_ALL_DATES -> DateRange()   // mostly a shortcut ...
      // The start is 0 and the end is today shifted by the first increment argument; as the option
      // is not transformable, this range is returned as is.
      DR_CUSTOM_DATE -> DateRange(0, DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 1, 0, 0))

      DR_TODAY -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(dtInt, dtInt)
      }

      DR_YESTERDAY -> {
        val dtInt = DateUtil.getStrippedDateInt()
        val prevInt = DateUtil.incrementDate(dtInt, 0, 0, -1)
        DateRange(prevInt, prevInt)
      }

      DR_THIS_WEEK -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInWeek(dtInt), DateUtil.lastDayInWeek(dtInt))
      }

      // Runs from seven days before the start of the current week to the day before it; if
      // firstDayInWeek returns the 15th, the range is the 8th through the 14th.
      DR_LAST_WEEK -> {
        val startOfLastWeek = DateUtil.firstDayInWeek(DateUtil.getStrippedDateInt())
        DateRange(
          DateUtil.incrementDate(startOfLastWeek, 0, 0, -7),
          DateUtil.incrementDate(startOfLastWeek, 0, 0, -1)
        )
      }

      DR_MONTH_TO_DATE -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInMonth(dtInt), dtInt)
      }

      DR_QUARTER_TO_DATE -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInQuarter(dtInt), dtInt)
      }

      DR_YEAR_TO_DATE -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInYear(dtInt), dtInt)
      }

      DR_FISCAL_YEAR_TO_DATE -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInFiscalYear(dtInt), dtInt)
      }

      DR_THIS_MONTH -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInMonth(dtInt), DateUtil.lastDayInMonth(dtInt))
      }

      // Today is shifted one month forward before taking that month's first and last day, so the
      // day of the month does not affect the result.
      DR_NEXT_MONTH -> {
        val dtInt = DateUtil.getStrippedDateInt()
        val dtNext = DateUtil.incrementDate(dtInt, 0, 1, 0)
        DateRange(DateUtil.firstDayInMonth(dtNext), DateUtil.lastDayInMonth(dtNext))
      }

      // endDt is the first of the current month; with today on March 20, the range is February 1
      // through February 28 (or 29).
      DR_LAST_MONTH -> {
        val endDt = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt())
        DateRange(
          DateUtil.incrementDate(endDt, 0, -1, 0),
          DateUtil.incrementDate(endDt, 0, 0, -1)
        )
      }

      // Today is moved back three months and that date's quarter bounds are taken; with today on
      // May 10, the shifted date is February 10, so the range is that date's quarter.
      DR_LAST_QUARTER -> {
        val lastQuarterInt = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -3, 0)
        DateRange(DateUtil.firstDayInQuarter(lastQuarterInt), DateUtil.lastDayInQuarter(lastQuarterInt))
      }

      // Same three-month shift as last quarter, but the bounds come from DateUtil's fiscal-quarter
      // helpers.
      DR_LAST_FISCAL_QUARTER -> {
        val lastQuarterInt = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -3, 0)
        DateRange(DateUtil.firstDayInFiscalQuarter(lastQuarterInt), DateUtil.lastDayInFiscalQuarter(lastQuarterInt))
      }

      DR_THIS_YEAR -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInYear(dtInt), DateUtil.lastDayInYear(dtInt))
      }

      DR_THIS_FISCAL_YEAR -> {
        val dtInt = DateUtil.getStrippedDateInt()
        DateRange(DateUtil.firstDayInFiscalYear(dtInt), DateUtil.lastDayInFiscalYear(dtInt))
      }

      // decrementYear moves today back one year, and the calendar-year bounds of that date give
      // the range.
      DR_LAST_YEAR -> {
        val lastFY = DateUtil.decrementYear(DateUtil.getStrippedDateInt())
        DateRange(DateUtil.firstDayInYear(lastFY), DateUtil.lastDayInYear(lastFY))
      }

      DR_LAST_FISCAL_YEAR -> {
        val lastFY = DateUtil.decrementYear(DateUtil.getStrippedDateInt())
        DateRange(DateUtil.firstDayInFiscalYear(lastFY), DateUtil.lastDayInFiscalYear(lastFY))
      }

      // All six share one raw range of today only; numUnits, not this case, decides how many days
      // the result covers.
      DR_LAST_30_DAYS,
      DR_LAST_60_DAYS,
      DR_LAST_90_DAYS,
      DR_LAST_120_DAYS,
      DR_LAST_180_DAYS,
      DR_LAST_365_DAYS -> {
        val refDate = DateUtil.getStrippedDateInt()
        DateRange(refDate, refDate)
      }

      DR_LAST_1_DAY -> DateRange(DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, -1), DateUtil.getStrippedDateInt())

      else -> {


        // all of the period-relative options with a base should be flagged as an IllegalState ...
        assert(false) {
          "Coding error! Encountered DateRangeOption $name with no relative base, but also no implementation in getDateRange()"
        }

        // Reached only by a constant with neither a paramBase nor a case above; the empty range
        // then still goes through transformDateRange unless the option is not transformable.
        DateRange()
      }
    }

    // if the range is flagged as not transformable,
    // just return it now
    if (!isTransformable) {
      return plainDateRange
    }

    // periodUnit!! does not fail here, since the guard at the top returns early for transformable
    // options without a unit.
    val result = plainDateRange.transformDateRange(
      baseUnit = periodUnit!!,
      numBaseUnits = numUnits,
      keepMonthEndAligned = keepMonthEndAligned,
      transformationParameters = p
    )

    return result
  }

  companion object {
    const val CONFIG_KEY = "daterange_option"
    @JvmField
    val DEFAULT = DR_YEAR_TO_DATE
    const val DEFAULT_FISCAL_YEAR_START = 101

    @Deprecated("Please do not use enum ordinals, switch to the resource key and use DateRangeOption.fromKey()")
    @JvmStatic
    fun fromInt(value: Int): DateRangeOption {
      for (t in entries) {
        if (t.ordinal == value) {
          return t
        }
      }

      return DEFAULT
    }

    @JvmStatic
    @JvmOverloads
    fun fromKey(key: String?, defaultValue: DateRangeOption? = null): DateRangeOption? {
      if (key == null) {
        return defaultValue
      }

      for (type in entries) {
        if (type.resourceKey == key) {
          return type
        }
      }

      return defaultValue
    }
  }
}
