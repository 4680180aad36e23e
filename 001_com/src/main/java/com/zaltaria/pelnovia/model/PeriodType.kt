package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import java.util.Calendar

/**
 * Length of a recurring period: one week, two weeks, one month or one year.
 */
enum class PeriodType(val calendarField: Int, val order: Int) {
    WEEK(Calendar.WEEK_OF_YEAR, 0),
    /**
     * Shares WEEK_OF_YEAR with WEEK, so calendarField cannot tell the two apart and order must be
     * used instead.
     */
    BIWEEK(Calendar.WEEK_OF_YEAR, 1),
    MONTH(Calendar.MONTH, 2),
    YEAR(Calendar.YEAR, 3);

    fun addPeriodToDate(date: Int): Int {
        return this.incrementDateByPeriod(date, 1)
    }

    fun incrementDateByPeriod(date: Int, numPeriods: Int): Int {
        return when (this) {
            WEEK -> DateUtil.incrementDate(date, 0, 0, 7 * numPeriods)
            BIWEEK -> DateUtil.incrementDate(date, 0, 0, 14 * numPeriods)
            MONTH -> DateUtil.incrementDate(date, 0, 1 * numPeriods, 0)
            YEAR -> DateUtil.incrementDate(date, 1 * numPeriods, 0, 0)
        }
    }

    fun getDaysInPeriodContaining(date: Int): Int {
        val firstDate = this.getFirstDayInPeriod(date)
        // Counts the days from the period's first day to the same point one period later, so month
        // and year lengths come out right.
        return DateUtil.calculateDaysBetween(firstDate, this.incrementDateByPeriod(firstDate, 1))
    }

    fun getFirstDayInPeriod(date: Int): Int {
        return when (this) {
            // BIWEEK starts on the same week boundary as WEEK, so a two-week period is not tied to
            // any fixed fortnight cycle.
            WEEK, BIWEEK -> {
                val cal = Calendar.getInstance()
                cal.firstDayOfWeek = DateUtil.minDayOfWeek.javaCalValue

                DateUtil.setCalendarDate(cal, date)
                // Steps back one day at a time to the configured first weekday, so this takes at
                // most six steps.
                while (cal[Calendar.DAY_OF_WEEK] != cal.firstDayOfWeek) {
                    cal.add(Calendar.DAY_OF_MONTH, -1)
                }
                DateUtil.convertCalToInt(cal)
            }
            // Treats the int as YYYYMMDD and sets the day to 01, e.g. 20240315 becomes 20240300 +
            // 1 = 20240301.
            MONTH -> date - date % 100 + 1
            // Sets month and day to 0101, e.g. 20240315 becomes 20240000 + 101 = 20240101.
            YEAR -> date - date % 10000 + 101
        }
    }

    companion object {
        private val  ALL = arrayOf(WEEK, BIWEEK, MONTH, YEAR)

        /**
         * Returns all supported PeriodType values (WEEK, BIWEEK, MONTH, YEAR) in the same order
         * that the [order] property of each value follows and that
         * [PeriodType.fromOrder] expects to translate back to a [PeriodType] value.
         *
         * @return all supported PeriodType values (WEEK, BIWEEK, MONTH, YEAR)
         */
        @JvmStatic
        fun all(): Array<PeriodType> {
            // This returns the shared array itself, so writing to it would change the result for
            // every caller.
            return ALL
        }

        /**
         * Returns the [PeriodType] values that the given [filter] yields for the given [periodType].
         *
         * @return Array of [PeriodType] values filtered by the given [filter].
         */
        fun filter(periodType: PeriodType, filter: PeriodTypeFilter): Array<PeriodType> {
            return filter.filter(periodType)
        }

        /**
         * Returns the [PeriodType] corresponding to the given [periodTypeOrder] value, defaulting to
         * [PeriodType.MONTH] for unknown values.
         *
         * @param periodTypeOrder value to convert into a [PeriodType] value
         * @return [PeriodType] value corresponding to the given [periodTypeOrder] value
         */
        @JvmStatic
        fun fromOrder(periodTypeOrder: Int): PeriodType {
            // Unknown values map to MONTH instead of throwing, so a bad stored order still gives a
            // usable period.
            return when (periodTypeOrder) {
                PeriodType.WEEK.order -> PeriodType.WEEK
                PeriodType.BIWEEK.order -> PeriodType.BIWEEK
                PeriodType.MONTH.order -> PeriodType.MONTH
                PeriodType.YEAR.order -> PeriodType.YEAR
                else -> PeriodType.MONTH
            }
        }
    }
}
