package com.zaltaria.util

import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import kotlin.math.max

object DateUtil {
    @JvmStatic
    var fiscalYearStartMMDD = 101   // default is jan1
    const val  MILLIS_PER_DAY = 1000 * 60 * 60 * 24L

    var today = 0
    private var lastTodayCheck: Long = 0
    private var uniqueTimeMillis: Long = 0
    private val uniqueTimeLock = Any()
    /**
     * Accepts only values strictly between 10000000 and 40000000, which is a rough range check on
     * yyyyMMdd ints and does not validate the month or day. Null and out-of-range values both
     * yield null.
     */
    val Int?.validYYYYMMDD: Int?
        get() = this
            ?.takeIf { it > 10_000_000 && it < 40_000_000 }

    @JvmName("validYYYYMMDDOf")
    fun getValidYYYYMMDD(date: Int?): Int? = date.validYYYYMMDD

    @JvmName("nullIfTodayOf")
    fun getNullIfToday(date: Int?): Int? = date.nullIfToday

    /**
     * This compares against strippedDateInt, which refreshes the cached today field when it is
     * stale.
     */
    val Int?.nullIfToday: Int?
        get() = this
            ?.takeIf { it != strippedDateInt }


    // returns the current time in millis, but never the same value twice
    @JvmStatic
    fun getUniqueCurrentTimeMillis(): Long = synchronized(uniqueTimeLock) {
        // Taking the max with the last value handed out keeps results strictly increasing under
        // bursts of calls. It also holds if the system clock steps backwards. Three calls in the
        // same millisecond T return T, T+1 and T+2.
        val newTime = max(System.currentTimeMillis(), uniqueTimeMillis)
        uniqueTimeMillis = newTime + 1
        newTime
    }

    /**
     * Shared calendar used by the date calculations below.
     *
     * All methods using this should be synchronized.
     */
    private val cal = Calendar.getInstance()

    @JvmStatic
    val defaultSystemDayOfWeek = DayOfWeek.fromJavaCalInt(cal.getMinimum(Calendar.DAY_OF_WEEK))

    /**
     * minDayOfWeek (& maxDayOfWeek, which is just the day right before minDayOfWeek)
     * lets us control the beginning of the week to be any day.
     *
     * Calendar covers the case where minDayOfWeek is not a monday by setting calendar's
     * "FirstDayOfWeek" to be minDayOfWeek.
     */
    @JvmStatic
    var minDayOfWeek: DayOfWeek = DayOfWeek.fromJavaCalInt(Calendar.getInstance().getMinimum(Calendar.DAY_OF_WEEK))
        set(newValue) {
            field = newValue
            // Keeping maxDayOfWeek one day before minDayOfWeek means lastDayInWeek always ends the
            // week that firstDayInWeek starts. The shared cal is also kept in step with the new
            // setting.
            maxDayOfWeek = newValue.getPrevious()
            cal.firstDayOfWeek = newValue.javaCalValue
        }

    @JvmStatic
    var maxDayOfWeek: DayOfWeek = minDayOfWeek.getPrevious()
        private set


    /**
     * The days of the week, with their java calendar value, java.time value and string ID.
     *
     * "getPrevious" and "getNext" give the order of the days at runtime.
     */
    enum class DayOfWeek {
        monday,
        tuesday,
        wednesday,
        thursday,
        friday,
        saturday,
        sunday;


        companion object {
            @JvmStatic
            fun fromStringID(stringID: String?): DayOfWeek? {
                if (stringID == null) return null
                return when (stringID) {
                    "mon" -> monday
                    "tue" -> tuesday
                    "wed" -> wednesday
                    "thu" -> thursday
                    "fri" -> friday
                    "sat" -> saturday
                    "sun" -> sunday
                    else -> null
                }
            }

            fun fromJavaCalInt(calField: Int, defaultValue: DayOfWeek = sunday): DayOfWeek =
                when (calField) {
                    Calendar.MONDAY -> monday
                    Calendar.TUESDAY -> tuesday
                    Calendar.WEDNESDAY -> wednesday
                    Calendar.THURSDAY -> thursday
                    Calendar.FRIDAY -> friday
                    Calendar.SATURDAY -> saturday
                    Calendar.SUNDAY -> sunday
                    else -> defaultValue
                }
        }

        val javaCalValue: Int
            get() {
                return when (this) {
                    monday -> Calendar.MONDAY
                    tuesday -> Calendar.TUESDAY
                    wednesday -> Calendar.WEDNESDAY
                    thursday -> Calendar.THURSDAY
                    friday -> Calendar.FRIDAY
                    saturday -> Calendar.SATURDAY
                    sunday -> Calendar.SUNDAY
                }
            }
        val javaDOWValue: java.time.DayOfWeek
            get() {
                return when (this) {
                    monday -> java.time.DayOfWeek.MONDAY
                    tuesday -> java.time.DayOfWeek.TUESDAY
                    wednesday -> java.time.DayOfWeek.WEDNESDAY
                    thursday -> java.time.DayOfWeek.THURSDAY
                    friday -> java.time.DayOfWeek.FRIDAY
                    saturday -> java.time.DayOfWeek.SATURDAY
                    sunday -> java.time.DayOfWeek.SUNDAY
                }
            }

        val stringIDValue: String
            get() {
                return when (this) {
                    monday -> "mon"
                    tuesday -> "tue"
                    wednesday -> "wed"
                    thursday -> "thu"
                    friday -> "fri"
                    saturday -> "sat"
                    sunday -> "sun"
                }
            }
        fun getNext(): DayOfWeek {
            return when (this) {
                monday -> tuesday
                tuesday -> wednesday
                wednesday -> thursday
                thursday -> friday
                friday -> saturday
                saturday -> sunday
                sunday -> monday
            }
        }
        fun getPrevious(): DayOfWeek {
            return when (this) {
                monday -> sunday
                tuesday -> monday
                wednesday -> tuesday
                thursday -> wednesday
                friday -> thursday
                saturday -> friday
                sunday -> saturday
            }
        }
    }


    /**
     * Makes a new calendar with correct firstDayOfWeek setting
     */
    @JvmStatic
    fun makeCal(): Calendar = Calendar.getInstance().apply {
        // A fresh Calendar picks up the current minDayOfWeek. The shared cal only changes when the
        // minDayOfWeek setter runs.
        firstDayOfWeek = minDayOfWeek.javaCalValue
    }


    /**
     * Compares the month of date with the current month
     *
     * @return true if date is before the first day of the current month
     */
    @JvmStatic
    fun dateIsAfterCurrentMonth(date: Date?): Boolean {
        // This returns true when date is earlier than the first day of the current month, despite
        // the function's name. A null date is passed straight to the shared cal.
        val intDate = convertDateToInt(date)
        val c = Calendar.getInstance()
        setToBeginningOfMonth(c)
        val calDate = convertCalToInt(c)
        return intDate < calDate
    }

    @JvmStatic
    fun setCalendarDate(c: Calendar, date: Int) {
        // Clearing first matters because set() leaves fields such as DST offset and millis from
        // earlier use. Without it, two equal int dates could produce different instants.
        c.clear() // clear out c if it was used elsewhere
        c.set(
                date / 10000,
                (date / 100) % 100 - 1,
                date % 100,
                12, 0, 0) // noon rather than midnight, so a daylight savings shift can't move the date to another day
    }

    @JvmStatic
    fun convertDateToInt(longDt: Date?): Int {
        synchronized(cal) {
            cal.time = longDt
            return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)
        }
    }

    @JvmStatic
    fun convertLongDateToInt(longDt: Long): Int {
        // Values between 19000101 and 30000101 are treated as already being yyyyMMdd ints. A
        // genuine millisecond timestamp in that range, about 5 to 8 hours after the epoch, is
        // returned unchanged instead of converted.
        if ((longDt > 19000101L) && (longDt < 30000101L)) {
            // if longDt appears to be a valid number in yyyyMMdd format, return it
            return longDt.toInt()
        }
        synchronized(cal) {
            cal.time = Date(longDt)
            return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)
        }
    }

    @JvmStatic
    fun convertCalToInt(c: Calendar): Int {
        val result = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
        return result
    }

    @JvmStatic
    fun convertLocalDateToInt(localDate: LocalDate?): Int {
        return if (localDate == null) {
            // A null date maps to 0, which the int-date helpers do not treat as a valid date.
            0
        } else {
            localDate.year * 10000 + localDate.getMonth().value * 100 + localDate.dayOfMonth
        }
    }

    @JvmStatic
    fun convertIntToLocalDate(intDate: Int): LocalDate {
        // Like the other int conversions, this expects yyyyMMdd. LocalDate.of throws for an
        // out-of-range month or day, such as 0 from an unset int date.
        return LocalDate.of(intDate / 10000, (intDate / 100) % 100, intDate % 100)
    }

    @JvmStatic
    fun convertDateToLocalDate(date: Date): LocalDate {
        val intDate = convertDateToInt(date)
        return LocalDate.of(intDate / 10000, (intDate / 100) % 100, intDate % 100)
    }

    @JvmStatic
    fun convertIntDateToLong(intDt: Int): Date {
        synchronized(cal) {
            cal.clear()
            cal.set(intDt / 10000, (intDt / 100) % 100 - 1, intDt % 100, 12, 0, 0)
            return cal.time
        }
    }

    @JvmStatic
    val strippedDate: Long
        get() {
            return stripTimeFromDate(System.currentTimeMillis())
        }

    @JvmStatic
    val strippedDateInt: Int
        get() {
            // Today's date is recomputed at most once every 30 seconds. Right after midnight it
            // can lag by up to that long. The two fields are updated without locking, so
            // concurrent callers may both recompute, which only repeats the same work.
            if ((lastTodayCheck + 30000) < System.currentTimeMillis()) {
                // we only grab the year-month-day every 30 seconds
                today = convertDateToInt(Date())
                lastTodayCheck = System.currentTimeMillis()
            }
            return today
        }

    /** Kotlin callers call the getter by its JVM name. */
    @JvmStatic
    @JvmName("strippedDateIntNow")
    fun getStrippedDateInt(): Int = strippedDateInt

    @Deprecated("use getStrippedDateInt() instead", ReplaceWith("getStrippedDateInt()"))
    @JvmStatic
    val strippedDateObj: Date
        get() {
            return stripTimeFromDate(Date(System.currentTimeMillis()))
        }

    /**
     * This method removes the time portion from a date (e.g., removes 23:01:05.344).
     * Useful for date comparisons to see if its the same day.
     */
    @JvmStatic
    fun stripTimeFromDate(date: Long): Long {
        return stripTimeFromDate(Date(date)).time
    }

    @JvmStatic
    fun stripTimeFromDate(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            stripTimeFromCal(cal)
            return cal.time
        }
    }

    @JvmStatic
    fun stripTimeFromCal(c: Calendar) {
        c[Calendar.HOUR_OF_DAY] = 12 // noon rather than midnight, so a daylight savings shift can't move the date to another day
        c[Calendar.MINUTE] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
    }

    /**
     * sets the date to the beginning of the month (i.e., start)
     */
    @JvmStatic
    fun setToBeginningOfMonth(c: Calendar) {
        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH))
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY))
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE))
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND))
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND))
    }

    @JvmStatic
    fun setToEndOfMonth(c: Calendar) {
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH))
        c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY))
        c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE))
        c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND))
        c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND))
    }


    /**
     * returns a date set to 23:59
     */
    @JvmStatic
    fun lastMinuteInDay(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.set(Calendar.HOUR_OF_DAY, 23)
            cal.set(Calendar.MINUTE, 59)
            // The time is set to 23:59:00.000, not 23:59:59, so instants in the final minute fall
            // after this value.
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.time
        }
    }

    @JvmStatic
    fun lastMinuteInDay(date: Long): Long {
        return lastMinuteInDay(Date(date)).time
    }

    @JvmStatic
    fun firstMinuteInDay(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.set(Calendar.HOUR_OF_DAY, 0)
            // With no DST shift, this gives 00:01. Seconds and milliseconds are kept from the
            // input date.
            cal.set(Calendar.MINUTE, 1) // we choose 0:01 instead of just 0:00 in case there's a natural DST shift at 0:00
            return cal.time
        }
    }

    @JvmStatic
    fun firstMinuteInDay(date: Long): Long {
        return firstMinuteInDay(Date(date)).time
    }

    @JvmStatic
    fun incrementDate(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.add(Calendar.DATE, 1)
            return cal.time
        }
    }

    @JvmStatic
    fun incrementDate(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal.add(Calendar.DATE, 1)
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun getDate(year: Int, month: Int, day: Int): Int {
        // Each part is reduced modulo its field width, so overflowing inputs wrap instead of
        // spilling into the neighbouring field. For example, month 13 becomes 13 and day 132
        // becomes 32, so the result is not range-checked.
        return (year % 10000) * 10000 + (month % 100) * 100 + (day % 100)
    }

    /**
     * adds the given number of years, months and days (in that order) to an int date
     */
    @JvmStatic
    fun incrementDate(date: Int, numYears: Int, numMonths: Int, numDays: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            // The order matters because Calendar clamps after each add. Adding 1 year to 20240229
            // gives 20250228 before any months or days are applied.
            cal.add(Calendar.YEAR, numYears)
            cal.add(Calendar.MONTH, numMonths)
            cal.add(Calendar.DATE, numDays)
            return convertCalToInt(cal)
        }
    }

    // returns number of days between beginDate and endDate
    @JvmStatic
    fun calculateDaysBetween(beginDate: Int, endDate: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, beginDate)
            val startDt = cal.time.time
            setCalendarDate(cal, endDate)
            val endDt = cal.time.time

            // Both dates are pinned to noon, so a DST day of 23 or 25 hours only shifts the
            // difference by one hour. Rounding absorbs that, e.g. 30 days minus an hour is 29.96,
            // which rounds to 30.
            return Math.round((endDt - startDt).toFloat() / DateUtil.MILLIS_PER_DAY)
        }
    }

    // returns number of days in the month corresponding to the date passed in
    @JvmStatic
    fun calculateDaysInMonth(date: Int): Int {
        synchronized(cal) {
            var numDays = 0
            setCalendarDate(cal, date)
            numDays = cal.get(Calendar.DAY_OF_MONTH)
            val thisMonth = cal.get(Calendar.MONTH)
            // This counts forward one day at a time until the month changes. Starting from day d,
            // numDays ends as the last day of the month. For 20240215 the loop stops at Mar 1 with
            // numDays at 30, and the final decrement gives 29.
            do {
                numDays++
                cal.add(Calendar.DAY_OF_MONTH, 1)
            } while (cal.get(Calendar.MONTH) == thisMonth)
            numDays--
            return numDays
        }
    }

    @JvmStatic
    fun calculateDaysInYear(date: Int): Int {
        var yearStart = 0
        var nextYearStart = 0
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal.set(Calendar.DAY_OF_YEAR, 1)
            yearStart = convertCalToInt(cal)
            cal.add(Calendar.YEAR, 1)
            nextYearStart = convertCalToInt(cal)
        }
        return calculateDaysBetween(yearStart, nextYearStart)
    }

    /**
     * returns a float corresponding to the months between a date range where a number x where
     * x.0 <= x < (x+1).0 refers to x months have passed.  Also, means x.5 means halfway through x months (using current month's duration)
     */
    @JvmStatic
    fun monthsInPeriod(start: Int, end: Int): Float {
        var start = start
        val first = start
        var result = 0.0f
        synchronized(cal) {
            // The loop stops at the first whole-month anniversary after end, then the code backs
            // off one month to the last anniversary on or before end. The remainder is counted in
            // days, divided by the length of that anniversary's month. For 20240115 to 20240301
            // that is 1 month plus 15/29 of February.
            do {
                setCalendarDate(cal, first)
                cal.add(Calendar.MONTH, result.toInt() + 1)
                start = convertCalToInt(cal)
                result++
            } while (start <= end)
            // If start is later than end, the loop still runs once, so result is 0 before the
            // fractional part is added. The fraction is then negative.
            result--
            setCalendarDate(cal, first)
            cal.add(Calendar.MONTH, result.toInt())
            start = convertCalToInt(cal)
        }
        val f = calculateDaysBetween(start, end) / calculateDaysInMonth(start).toFloat()
        return result + f
    }

    /**
     * returns a float corresponding to the years between a date range where a number x where
     * x.0 <= x < (x+1).0 refers to x years have passed.  Also, means x.5 means halfway through x years (using current year's duration)
     */
    @JvmStatic
    fun yearsInPeriod(start: Int, end: Int): Float {
        var start = start
        var result = 0.0f
        synchronized(cal) {
            setCalendarDate(cal, start)
            do {
                cal.add(Calendar.YEAR, 1)
                start = convertCalToInt(cal)
                result++
            } while (start <= end)
            result--
            cal.add(Calendar.YEAR, -1)
            start = convertCalToInt(cal)
        }
        // Whole years are counted the same way as in monthsInPeriod. The leftover from the last
        // anniversary is expressed as months divided by 12.
        return result + monthsInPeriod(start, end) / 12.0f
    }

    @JvmStatic
    fun incrementDate(date: Long): Long {
        return incrementDate(Date(date)).time
    }

    @JvmStatic
    fun decrementDate(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.add(Calendar.DATE, -1)
            return cal.time
        }
    }

    @JvmStatic
    fun decrementMonth(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.add(Calendar.MONTH, -1)
            return cal.time
        }
    }

    @JvmStatic
    fun incrementMonth(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.add(Calendar.MONTH, 1)
            return cal.time
        }
    }

    @JvmStatic
    fun decrementDate(date: Long): Long {
        return decrementDate(Date(date)).time
    }

    @JvmStatic
    fun incrementYear(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.add(Calendar.YEAR, 1)
            return cal.time
        }
    }

    @JvmStatic
    fun incrementYear(date: Int): Int {
        return incrementDate(date, 1, 0, 0)
    }

    @JvmStatic
    fun decrementYear(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.add(Calendar.YEAR, -1)
            return cal.time
        }
    }

    @JvmStatic
    fun decrementYear(date: Int): Int {
        return incrementDate(date, -1, 0, 0)
    }


    @JvmStatic
    fun firstDayInQuarter(date: Date?): Date {
        synchronized(cal) {
            cal.time = firstDayInMonth(date)
            // gregorian calendar months start at 0, so if we
            // use 0-indexed values for Q1=0, Q2=3, Q3=6, Q4=9
            // (just multiply non zero-indexed values by 3), then
            // every time the quarter ends, this expression will
            // be true and we will have obtained the first day in
            // the quarter.
            while (cal.get(Calendar.MONTH) % 3 != 0) {
                cal.add(Calendar.MONTH, -1)
            }
            return cal.time
        }
    }

    @JvmStatic
    fun firstDayInQuarter(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            // gregorian calendar months start at 0, so if we
            // use 0-indexed values for Q1=0, Q2=3, Q3=6, Q4=9
            // (just multiply non zero-indexed values by 3), then
            // every time the quarter ends, this expression will
            // be true and we will have obtained the first day in
            // the quarter.
            while (cal.get(Calendar.MONTH) % 3 != 0) {
                cal.add(Calendar.MONTH, -1)
            }
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun firstDayInFiscalQuarter(date: Int): Int {
        return firstDayInFiscalQuarter(date, fiscalYearStartMMDD)
    }


    @JvmStatic
    fun firstDayInFiscalQuarter(date: Int, fiscalYearStartMMDD: Int): Int {
        // This builds the fiscal year start in the same calendar year as date. It then steps back
        // or forward in 3-month jumps until it brackets date. For example, with fiscal start 0401
        // and date 20240215, it steps back from 20240401 to 20240101.
        val fyDate = (date / 10000) * 10000 + fiscalYearStartMMDD
        if (fyDate == date) {
            return fyDate
        } else if (fyDate > date) {
            var tmpDate = fyDate
            while (tmpDate > date) {
                // Month steps go through Calendar, so a fiscal start of 0131 clamps to the month
                // end. 20240131 minus 3 months gives 20231031, and later steps start from that
                // clamped day.
                tmpDate = incrementDate(tmpDate, 0, -3, 0)
            }
            return tmpDate
        } else {
            var tmpDate = fyDate
            while (true) {
                val nextQDate = incrementDate(tmpDate, 0, 3, 0)
                if (nextQDate > date) {
                    return tmpDate
                } else {
                    tmpDate = nextQDate
                }
            }
        }
    }

    @JvmStatic
    fun lastDayInFiscalQuarter(date: Int): Int {
        return lastDayInFiscalQuarter(date, fiscalYearStartMMDD)
    }

    @JvmStatic
    fun lastDayInFiscalQuarter(date: Int, fiscalYearStartMMDD: Int): Int {
        val firstDay = DateUtil.firstDayInFiscalQuarter(date, fiscalYearStartMMDD)
        // Adding 3 months and then subtracting 1 day gives the day before the next quarter start.
        // 20240101 gives 20240331.
        return incrementDate(firstDay, 0, 3, -1)
    }


    @JvmStatic
    fun lastDayInQuarter(date: Date?): Date {
        synchronized(cal) {
            cal.time = firstDayInMonth(date)
            // gregorian calendar months start at 0, so the last
            // month of each quarter (2, 5, 8, 11) is the one where
            // this expression becomes false.
            while (cal.get(Calendar.MONTH) % 3 != 2) {
                cal.add(Calendar.MONTH, 1)
            }
            return lastDayInMonth(cal.time)
        }
    }

    @JvmStatic
    fun lastDayInQuarter(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            // gregorian calendar months start at 0, so the last
            // month of each quarter (2, 5, 8, 11) is the one where
            // this expression becomes false.
            while (cal.get(Calendar.MONTH) % 3 != 2) {
                cal.add(Calendar.MONTH, 1)
            }
            val tmpDate = convertCalToInt(cal)
            return lastDayInMonth(tmpDate)
        }
    }


    @JvmStatic
    fun firstDayInMonth(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.set(Calendar.DAY_OF_MONTH, 1)
            return cal.time
        }
    }

    @JvmStatic
    fun firstDayInMonth(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            return convertCalToInt(cal)
        }
    }


    @JvmStatic
    fun lastDayInMonth(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            cal.set(Calendar.DAY_OF_MONTH, days)
            return cal.time
        }
    }

    @JvmStatic
    fun lastDayInMonth(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            // This moves to the 1st before adding a month. Adding to a day such as the 31st would
            // otherwise clamp and could skip a month.
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.add(Calendar.MONTH, 1)
            cal.add(Calendar.DATE, -1)
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun firstDayInYear(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            cal.set(Calendar.DAY_OF_YEAR, 1)
            return cal.time
        }
    }

    @JvmStatic
    fun firstDayInYear(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal.set(Calendar.DAY_OF_YEAR, 1)
            return convertCalToInt(cal)
        }
    }


    @JvmStatic
    fun lastDayInYear(date: Date?): Date {
        synchronized(cal) {
            cal.time = date
            val year = cal.get(Calendar.YEAR)
            // Starting at the smallest possible year length (365) avoids walking through the whole
            // year. The loop keeps the last instant still in the same year, so leap years return
            // Dec 31 too.
            cal.set(Calendar.DAY_OF_YEAR, cal.getLeastMaximum(Calendar.DAY_OF_YEAR))
            var tmpDate = cal.time
            while (cal.get(Calendar.YEAR) == year) {
                tmpDate = cal.time
                cal.add(Calendar.DAY_OF_MONTH, 1)
            }
            return tmpDate
        }
    }

    @JvmStatic
    fun lastDayInYear(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal.set(Calendar.DAY_OF_YEAR, 1)
            cal.add(Calendar.YEAR, 1)
            cal.add(Calendar.DATE, -1)
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun lastDayInFiscalYear(date: Int): Int {
        return lastDayInFiscalYear(date, fiscalYearStartMMDD)
    }

    @JvmStatic
    fun lastDayInFiscalYear(date: Int, fiscalYearStartMMDD: Int): Int {
        // Dates whose mmdd falls before the fiscal start belong to the fiscal year that began last
        // calendar year. That year ends the day before this year's start. Otherwise it ends the
        // day before next year's start.
        val mmdd = date % 10000
        val thisYear = date / 10000
        val fyDate = thisYear * 10000 + fiscalYearStartMMDD
        return if (mmdd < fiscalYearStartMMDD) {
            incrementDate(fyDate, 0, 0, -1)
        } else {
            incrementDate(fyDate, 1, 0, -1)
        }
    }


    @JvmStatic
    fun firstDayInFiscalYear(date: Int): Int {
        return DateUtil.firstDayInFiscalYear(date, fiscalYearStartMMDD)
    }

    @JvmStatic
    fun firstDayInFiscalYear(date: Int, fiscalYearStartMMDD: Int): Int {
        val mmdd = date % 10000
        val thisYear = date / 10000
        // With fiscal start 0701, 20240315 maps to 20230701 and 20240815 maps to 20240701.
        return if (mmdd < fiscalYearStartMMDD) {
            (thisYear - 1) * 10000 + fiscalYearStartMMDD
        } else {
            thisYear * 10000 + fiscalYearStartMMDD
        }
    }


    @JvmStatic
    fun firstDayInWeek(date: Int): Int {
        synchronized(cal) {
            val minDOW = DateUtil.minDayOfWeek.javaCalValue
            setCalendarDate(cal, date)
            // This walks back at most 6 days to minDayOfWeek. The result is independent of the
            // Calendar's firstDayOfWeek.
            while (cal.get(Calendar.DAY_OF_WEEK) != minDOW) {
                cal.add(Calendar.DATE, -1)
            }
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun lastDayInWeek(date: Int): Int {
        synchronized(cal) {
            val maxDOW = DateUtil.maxDayOfWeek.javaCalValue
            setCalendarDate(cal, date)
            while (cal.get(Calendar.DAY_OF_WEEK) != maxDOW) {
                cal.add(Calendar.DATE, 1)
            }
            return convertCalToInt(cal)
        }
    }

    /**
     * Returns the number of seconds from the most recent occurrence of midnight to the input Calendar time, which
     * must be in local time.
     *
     * @param targetCal The cal entry to use.
     * @return The number of seconds from 0 to (60 * 60 * 24 - 1).
     */
    @JvmStatic
    @JvmOverloads
    fun getSecondsSinceMidnight(targetCal: Calendar = Calendar.getInstance()): Long {
        // A clone is zeroed so the caller's Calendar is left unchanged. On a day whose midnight is
        // skipped by DST, the zeroed time resolves per the Calendar's leniency.
        return (targetCal.clone() as Calendar).apply {
            this[Calendar.HOUR_OF_DAY] = 0
            this[Calendar.MINUTE] = 0
            this[Calendar.SECOND] = 0
            this[Calendar.MILLISECOND] = 0
        }.let { return@let (targetCal.timeInMillis - it.timeInMillis) / 1000 }
    }
}
