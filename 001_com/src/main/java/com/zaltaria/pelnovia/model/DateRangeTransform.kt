package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil

/**
 * Maps a date range to another of the same shape by shifting and widening it in steps of numUnits
 * of unit; numUnits defaults to 1.
 */
data class DateRangeTransform(val unit: DateRangeUnit, val numUnits: Int=1) {

  fun transform(range: DateRange, parameters: DateRangePeriodParameters? = null): DateRange {
    // A null parameters object falls back to default parameters instead of failing.
    val params = parameters ?: DateRangePeriodParameters()
    // first apply the period offset, shifting both ends by offset * numUnits of the unit
    var newStart = range.startDateInt
    var newEnd = range.endDateInt
    // With a zero offset both ends stay as given, so only the multiplier step below can change the
    // range.
    if (params.periodOffset != 0) {
      when (unit) {
        DateRangeUnit.day        -> {
          newStart = DateUtil.incrementDate(range.startDateInt, 0, 0, params.periodOffset * numUnits)
          newEnd = DateUtil.incrementDate(range.endDateInt, 0, 0, params.periodOffset * numUnits)
        }
        DateRangeUnit.week       -> {
          newStart = DateUtil.incrementDate(range.startDateInt, 0, 0, params.periodOffset * 7 * numUnits)
          newEnd = DateUtil.incrementDate(range.endDateInt, 0, 0, params.periodOffset * 7 * numUnits)
        }
        DateRangeUnit.month      -> {
          newStart = DateUtil.incrementDate(range.startDateInt, 0, params.periodOffset * numUnits, 0)
          newEnd = DateUtil.incrementDate(range.endDateInt, 0, params.periodOffset * numUnits, 0)
        }
        DateRangeUnit.quarter    -> {
          newStart = DateUtil.incrementDate(range.startDateInt, 0, params.periodOffset * 3 * numUnits, 0)
          newEnd = DateUtil.incrementDate(range.endDateInt, 0, params.periodOffset * 3 * numUnits, 0)
        }
        DateRangeUnit.year       -> {
          newStart = DateUtil.incrementDate(range.startDateInt, params.periodOffset * numUnits, 0, 0)
          newEnd = DateUtil.incrementDate(range.endDateInt, params.periodOffset * numUnits, 0, 0)
        }
      }
    }
    // then apply the period multiplier, widening the range to cover multiplier * numUnits units
    if ((params.periodMultiplier > 1) || (numUnits != 1)) {
      // determine whether the growth happens backward (range starts today or earlier) or forward
      val growBackwards = range.startDateInt <= DateUtil.strippedDateInt
      // and apply this as an increment if we need to grow forward, or decrement if backward
      val unitsToShift = params.periodMultiplier * numUnits - 1
      val increment = if (growBackwards) unitsToShift * -1 else unitsToShift
      // grab the date that we need to set either start or end on
      val initialDate = if (growBackwards) newStart else newEnd
      val resultDate = when (unit) {
        DateRangeUnit.day        -> DateUtil.incrementDate(initialDate, 0, 0, increment)
        DateRangeUnit.week       -> DateUtil.incrementDate(initialDate, 0, 0, increment * 7)
        DateRangeUnit.month      -> DateUtil.incrementDate(initialDate, 0, increment, 0)
        DateRangeUnit.quarter    -> DateUtil.incrementDate(initialDate, 0, increment * 3, 0)
        DateRangeUnit.year       -> DateUtil.incrementDate(initialDate, increment, 0, 0)
      }
      if (growBackwards)
        newStart = resultDate
      else
        newEnd = resultDate
    }
    // if month, quarter or years are involved and the original range ran from the first day of a month
    // to the last day of a month, then snap the changed end date to the last day of its month
    if (setOf(DateRangeUnit.month, DateRangeUnit.quarter, DateRangeUnit.year).contains(unit) &&
        (newEnd != range.endDateInt) &&
        DateUtil.lastDayInMonth(range.endDateInt) == range.endDateInt &&
        DateUtil.firstDayInMonth(range.startDateInt) == range.startDateInt) {
      newEnd = DateUtil.lastDayInMonth(newEnd)
    }
    val newForm = DateRange(newStart, newEnd)
    return newForm
  }
}
