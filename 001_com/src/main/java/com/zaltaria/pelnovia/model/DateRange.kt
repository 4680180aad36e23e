package com.zaltaria.pelnovia.model

import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * Represents a range of dates, e.g. for a data query or a reporting period.
 *
 * Is immutable!
 */
open class DateRange {
    /**
     * If true then this range contains all possible dates.
     */
    var allDates: Boolean = false
        private set

    /**
     * Number of days between start date and end date (inclusive)
     */
    var numDays: Int = 0
        private set

    /**
     * Start date of the range, inclusive.
     * An integer-formatted date, e.g. 20151231
     */
    var startDateInt: Int = 0
        private set

    /**
     * End date of the range, inclusive.
     * An integer-formatted date, e.g. 20151231
     */
    var endDateInt: Int = 0
        private set

    /**
     * @return An approximation of the number of MONTHS represented by this range
     */
    @get:Synchronized
    val numMonths: Float
        get() {
            var d = startDateInt
            var numMonths = 0f
            // The loop steps one month at a time until it passes the day after the end, then steps
            // back one month, so d is the last whole-month boundary reached and numMonths counts
            // whole months before it.
            val lastPlusOne = DateUtil.incrementDate(endDateInt, 0, 0, 1).toLong()
            do {
                d = DateUtil.incrementDate(d, 0, 1, 0)
                numMonths += 1f
            } while (d <= lastPlusOne)
            d = DateUtil.incrementDate(d, 0, -1, 0)
            numMonths -= 1f
            // calculate the number of days during d - endDateInt
            // and the number of days in the month containing d
            val daysBetween = DateUtil.calculateDaysBetween(d, endDateInt) + 1
            val daysInMonth = DateUtil.calculateDaysInMonth(d)
            numMonths += daysBetween / daysInMonth.toFloat()
            return numMonths
        }

    /**
     * @return An approximation of the number of WEEKS represented by this range
     */
    val numWeeks: Float
        get() = numDays / 7.0f

    /**
     * @return An approximation of the number of QUARTERS represented by this range
     */
    val numQuarters: Float
        get() = numMonths / 3f

    /**
     * @return An approximation of the number of YEARS represented by this range
     */
    val numYears: Float
        get() {
            var d = startDateInt
            var numYears = 0f
            // Same stepping as numMonths but by whole years; the leftover days are divided by the
            // length of the year starting at d, so leap years give 366.
            val lastPlusOne = DateUtil.incrementDate(endDateInt, 0, 0, 1).toLong()
            do {
                d = DateUtil.incrementDate(d, 1, 0, 0)
                numYears += 1f
            } while (d <= lastPlusOne)
            d = DateUtil.incrementDate(d, -1, 0, 0)
            numYears -= 1f
            // calculate the number of days during d - endDateInt
            // and the number of days in the year containing d
            val daysBetween = DateUtil.calculateDaysBetween(d, endDateInt) + 1
            val daysInYear = DateUtil.calculateDaysBetween(d, DateUtil.incrementDate(d, 1, 0, 0))
            numYears += daysBetween / daysInYear.toFloat()
            return numYears
        }


    /**
     * Create a range, from the start of time, through the end of time
     */
    constructor() {
        // These bounds only feed numDays; containsInt ignores them because allDates short-circuits
        // every containment test.
        startDateInt = 19600101
        endDateInt = 21000101
        allDates = true
        calcNumDays()
    }

    /**
     * Create a date range from two integers: 20151231 (inclusive) through 20251231 (inclusive)
     */
    constructor(startDate: Int, endDate: Int) {
        startDateInt = startDate
        endDateInt = endDate
        calcNumDays()
    }

    /**
     * Create a date range, from 2 dates, start date inclusive, end date inclusive
     */
    constructor(startDate: Date?, endDate: Date?) {
        startDateInt = DateUtil.convertDateToInt(startDate)
        endDateInt = DateUtil.convertDateToInt(endDate)
        calcNumDays()
    }

    /**
     * Create a date range, from 2 longs, start date inclusive,
     * end date inclusive but only because we ignore the time part
     */
    constructor(startDate: Long, endDate: Long) : this(Date(startDate), Date(endDate))

    /**
     * Calculate the number of days between the start and the end stored in this range
     * It is a good cached value but we must remember to update it every time we change the
     * start/end dates.
     */
    private fun calcNumDays() {
        // Both ends are inclusive, hence the +1: 20150101..20150101 gives 1 day.
        numDays = DateUtil.calculateDaysBetween(startDateInt, endDateInt) + 1
    }

    /**
     * Does this date range contain the supplied date?
     * @param date  a single date
     * @return true if the supplied date is between the start/end dates (inclusive)
     */
    operator fun contains(date: Date?): Boolean {
        return containsInt(DateUtil.convertDateToInt(date))
    }

    /**
     * does this date range completely contain the supplied date range?
     *
     * @param other
     * @return true if the supplied date range is completely within this date range
     */
    operator fun contains(other: DateRange): Boolean {
        return this.containsInt(other.startDateInt) && this.containsInt(other.endDateInt)
    }

    /**
     * Does this date range contain the supplied date?
     * @param date  a single integer-formatted date, supplied as a long
     * @return true if the supplied date is between the start/end dates (inclusive)
     */
    operator fun contains(date: Long): Boolean {
        return containsInt(date.toInt())
    }

    /**
     * @param dateInt Integer-formatted dates assume no time part
     * @return true if the supplied date is between the start/end dates
     */
    fun containsInt(dateInt: Int): Boolean {
        // allDates ranges contain every integer date, including those outside their stored bounds.
        if (allDates) return true
        return dateInt <= endDateInt && startDateInt <= dateInt
    }

    /**
     * No check that the ranges overlap; disjoint inputs give a start after the end, which
     * isDateRangeValid reports as false.
     */
    fun intersect(other: DateRange): DateRange {
        return DateRange(
            max(other.startDateInt, startDateInt),
            min(other.endDateInt, endDateInt)
        )
    }

    /**
     * an accessor for an equivalent new DateRange
     */
    fun duplicate(): DateRange {
        // The copy is built from the dates only, so an allDates range duplicates to an ordinary
        // range with allDates false; equals still treats them as equal.
        return DateRange(startDateInt, endDateInt)
    }

    /**
     * Pretty printer for a date range
     *
     * @param dateFormat The date format to use
     * @return a nicely formatted String
     */
    fun format(dateFormat: CustomDateFormat): String {
        // A single space, not an empty string, is returned for allDates.
        if (allDates) return " "
        if (startDateInt == endDateInt) return dateFormat.format(startDateInt)
        return dateFormat.format(startDateInt) + " - " + dateFormat.format(endDateInt)
    }

    /**
     * Sanity check that the date range is valid.  For now, we check that the start date isn't
     * after the end date, and check that neither date is too early.
     */
    val isDateRangeValid: Boolean
        get() {
            if (startDateInt <= DATE_RANGE_EARLIEST_VALID) return false
            if (endDateInt <= DATE_RANGE_EARLIEST_VALID) return false
            if (startDateInt > endDateInt) return false
            return true
        }

    /**
     * Create a new date range that is derived from this one by extending or shrinking the range by the supplied units.
     * Can extend a range both forwards and backwards.
     *
     * @param baseUnit Day, week, month, quarter or year
     * @param numBaseUnits Used if you want to work a number of days, or weeks, or quarters as the unit
     * @param keepMonthEndAligned A subset of monthly reports, quarterly, and year reports expect to start at the beginning month, and finish at the end of month.
     * In other words, they are month-aligned.
     * Set this flag to ensure that every reporting range, after it has been incremented or decremented, will continue to be month aligned.
     * @param transformationParameters If supplied, these define an additional offset and/or unit multiplier on top of the base value to apply to the returned date
     * @return a newly created, transformed DateRange
     */
    fun transformDateRange(
        baseUnit: DateRangeUnit,
        numBaseUnits: Int = 1,
        keepMonthEndAligned: Boolean = false,
        transformationParameters: DateRangePeriodParameters? = null
    ): DateRange {
        // assert only runs when JVM assertions are enabled; otherwise an allDates range is
        // transformed using its stored bounds.
        assert(!allDates) { "Coding error: transformDateRange: '$this' cannot transform an 'allDates' DateRange!?" }
        val txParam = transformationParameters ?: DateRangePeriodParameters()
        var newStartDate = this.startDateInt
        var newEndDate = this.endDateInt
        //first we will shift the range by the OFFSET param
        if (txParam.periodOffset != 0) {
            when (baseUnit) {
                DateRangeUnit.day -> {
                    // The offset moves both ends by the same amount, keeping the range length in
                    // days or months; e.g. month offset -1 on 20150201..20150228 gives
                    // 20150101..20150128 before end alignment.
                    newStartDate = DateUtil.incrementDate(startDateInt, 0, 0, txParam.periodOffset * numBaseUnits)
                    newEndDate = DateUtil.incrementDate(endDateInt, 0, 0, txParam.periodOffset * numBaseUnits)
                }
                DateRangeUnit.week -> {
                    newStartDate = DateUtil.incrementDate(startDateInt, 0, 0, (txParam.periodOffset * 7) * numBaseUnits)
                    newEndDate = DateUtil.incrementDate(endDateInt, 0, 0, (txParam.periodOffset * 7) * numBaseUnits)
                }
                DateRangeUnit.month -> {
                    newStartDate = DateUtil.incrementDate(startDateInt, 0, txParam.periodOffset * numBaseUnits, 0)
                    newEndDate = DateUtil.incrementDate(endDateInt, 0, txParam.periodOffset * numBaseUnits, 0)
                }
                DateRangeUnit.quarter -> {
                    newStartDate = DateUtil.incrementDate(startDateInt, 0, (txParam.periodOffset * 3) * numBaseUnits, 0)
                    newEndDate = DateUtil.incrementDate(endDateInt, 0, (txParam.periodOffset * 3) * numBaseUnits, 0)
                }
                DateRangeUnit.year -> {
                    newStartDate = DateUtil.incrementDate(startDateInt, txParam.periodOffset * numBaseUnits, 0, 0)
                    newEndDate = DateUtil.incrementDate(endDateInt, txParam.periodOffset * numBaseUnits, 0, 0)
                }
            }
        }

        //now we apply the multiplier to extend the range we have just found to produce a new larger range
        if (txParam.periodMultiplier > 1 || numBaseUnits != 1) {
            // ranges starting on or before today are extended in the "backwards" direction, others forwards
            val growBackwards = startDateInt <= DateUtil.strippedDateInt
            // The range already covers one unit, so only multiplier*units-1 more are added;
            // multiplier 3 with 1 unit adds 2.
            var multiplierUnitAdjustment = txParam.periodMultiplier * numBaseUnits - 1
            // Swap the direction of the multiplier adjustment, if necessary
            multiplierUnitAdjustment = if (growBackwards) (multiplierUnitAdjustment * -1) else multiplierUnitAdjustment
            // Growth is anchored on the original start compared with today, not on the offset
            // start, so an offset into the past still grows forwards if the original start was in
            // the future.
            val firstdate = if (growBackwards) newStartDate else newEndDate
            val resultDate = when (baseUnit) {
                DateRangeUnit.day -> DateUtil.incrementDate(firstdate, 0, 0, multiplierUnitAdjustment)
                DateRangeUnit.week -> DateUtil.incrementDate(firstdate, 0, 0, multiplierUnitAdjustment * 7)
                DateRangeUnit.month -> DateUtil.incrementDate(firstdate, 0, multiplierUnitAdjustment, 0)
                DateRangeUnit.quarter -> DateUtil.incrementDate(
                    firstdate,
                    0,
                    multiplierUnitAdjustment * 3,
                    0
                )

                DateRangeUnit.year -> DateUtil.incrementDate(firstdate, multiplierUnitAdjustment, 0, 0)
            }
            if (growBackwards) newStartDate = resultDate
            else newEndDate = resultDate
        }

        // in some cases (month, quarter and year), incrementing can cause the end date to not be ending
        // on the end of the month.  In those cases, we want to ensure that the endDate moves to
        // the last day of any month after the incrementing.  The edge cases to beware of this are:
        //1.) supplied start/end date isn't an aligned start/end pair
        //2.) the baseUnit changes to a non-month, non-quarter, non-year unit
        //3.) more than one significant change i.e. > 1 multiplierUnits
        if (keepMonthEndAligned) {
            // As with the assert above, an invalid unit is only rejected when assertions are
            // enabled.
            val validUnitsToEndAlign = setOf(DateRangeUnit.month, DateRangeUnit.quarter, DateRangeUnit.year)
            assert(validUnitsToEndAlign.contains(baseUnit)) { "Coding error: DateRangeTransform: '$this' keepMonthEndAligned requested, but invalid unit:$baseUnit supplied!?" }
            // now we check if this reporting period is actually suitable for month end aligning
            if (newEndDate != endDateInt &&
                DateUtil.lastDayInMonth(this.endDateInt) == this.endDateInt &&
                DateUtil.firstDayInMonth(startDateInt) == startDateInt
            ) {
                // move the new end date to the last day of its month
                newEndDate = DateUtil.lastDayInMonth(newEndDate)
            }
        }
        return DateRange(newStartDate, newEndDate)
    }

    override fun toString(): String {
        return if (allDates) "<all dates>" else "$startDateInt - $endDateInt"
    }

    /**
     * allDates is not compared, so an all-dates range equals a plain 19600101..21000101 range;
     * hashCode uses the same two fields to stay consistent.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj === this)
            return true
        if (obj !is DateRange)
            return false
        return startDateInt == obj.startDateInt && endDateInt == obj.endDateInt
    }

    override fun hashCode(): Int {
        var result = 23
        result = 37 * result + startDateInt
        result = 37 * result + endDateInt
        return result
    }

    /**
     *
     * @param other
     * @return true if the supplied DateRange either fully contains this date range, or any portion of that date range
     */
    fun overlap(other: DateRange): Boolean {
        // Checking both directions covers the case where one range lies wholly inside the other
        // without sharing an endpoint.
        return (containsInt(other.startDateInt)
                || containsInt(other.endDateInt)
                || other.containsInt(startDateInt)
                || other.containsInt(endDateInt))
    }

    companion object {
        @JvmField
        val DATE_RANGE_EARLIEST_VALID: Int = 19000101

        /**
         * Constructs a date range from a set of transactions; the biggest range they would
         * encompass
         *
         * @param txns Set of transactions we want to know the range of
         * @return newly constructed range which will cover the full range of dates of the supplied txns
         */
        @JvmStatic
        fun rangeOfTxns(txns: TransactionSet): DateRange {
            // The set is locked for the whole iteration so its transactions are not changed
            // mid-scan.
            return synchronized(txns){ rangeOfTxns(txns.iterableTxns()) }
        }

        /**
         * Constructs a date range from a list of transactions; the biggest range they would
         * encompass
         *
         * @param txns List of transactions we want to know the range of
         * @return newly constructed range which will cover the full range of dates of the supplied txns
         */
        @JvmStatic
        fun rangeOfTxns(txns: Iterable<AbstractTxn>): DateRange {
            var gotOne = false
            // With no transactions the result is the single day of today.
            var min = DateUtil.strippedDateInt
            var max = min
            var tmp = 0

            for (txn in txns) {
                if (!gotOne) {
                    min = txn.dateInt
                    max = txn.dateInt
                    gotOne = true
                } else {
                    tmp = txn.dateInt
                    if (tmp > max) max = tmp
                    if (tmp < min) min = tmp
                }
            }
            return DateRange(min, max)
        }

        /**
         * testing function
         */
        @JvmStatic
        @Throws(Exception::class)
        fun main(argv: Array<String>) {
            val startDate = argv[0].toInt()
            val endDate = argv[1].toInt()
            val range = DateRange(startDate, endDate)
            System.err.println(" days: " + range.numDays)
            System.err.println(" weeks: " + range.numWeeks)
            System.err.println(" months: " + range.numMonths)
            System.err.println(" quarters: " + range.numQuarters)
            System.err.println(" years: " + range.numYears)
        }
    }
}
