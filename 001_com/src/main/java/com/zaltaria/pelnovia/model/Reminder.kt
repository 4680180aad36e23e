package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import java.util.Calendar
import java.util.Date
import java.util.LinkedList

/**
 * Model representation of a reminder.
 */
class Reminder(book: AccountBook) : PelnoviaSyncableItem(book) {

    var id: Long = 0
        @Synchronized set
    var description: String = ""
        @Synchronized set
    internal var reminderType: Type = Type.NOTE

    internal var initialDate: Int = 0
        /**
         * Any change to a field that affects the schedule clears the cached dates, so the next
         * query recalculates them. Setters skip the clearing when the value is unchanged.
         */
        private set(newInitDate) {
            if (newInitDate != field) {
                field = newInitDate
                // clear our calculated dates
                precalculatedDates = null
            }
        }
    var dateAcknowledgedInt: Int = 0
        private set(newValue) {
            if (newValue != field) {
                field = newValue
                // clear our calculated dates
                precalculatedDates = null
            }
        }

    private val initialDateC: Calendar = Calendar.getInstance()

    var lastDateInt: Int = 0
        @Synchronized set(newValue) {
            if (newValue != field) {
                field = newValue
                // clear our calculated dates
                precalculatedDates = null
            }
        }

    var repeatWeeklyDays: IntArray? = null
        private set(newRepeatDays) {
            // Compares array contents, so assigning an equal array keeps the cache.
            if (!newRepeatDays.contentEquals(field)) {
                field = newRepeatDays
                precalculatedDates = null
            }
        }
    var repeatWeeklyModifier: Int = 0
        private set(newRepeat) {
            if (newRepeat != field) {
                field = newRepeat
                precalculatedDates = null
            }
        }
    var repeatMonthly: IntArray? = null
        private set(newRepeat) {
            if (!newRepeat.contentEquals(field)) {
                field = newRepeat
                precalculatedDates = null
            }
        }

    var repeatMonthlyModifier: Int = 0
        private set(newRepeat) {
            if (newRepeat != field) {
                field = newRepeat
                precalculatedDates = null
            }
        }
    var repeatDaily: Int = 0
        @Synchronized set(newRepeat) {
            if (newRepeat != field) {
                field = newRepeat
                precalculatedDates = null
            }
        }

    var autoCommitDays: Int = -1

    var isLoanReminder: Boolean = false
        private set

    var repeatYearly: Boolean = false
        @Synchronized set(newValue) {
            if (newValue != field) {
                field = newValue
                precalculatedDates = null
            }
        }
    private var txn: ParentTxn? = null

    var memo: String? = null

    /**
     * Cached next occurrences of this reminder. The calculated dates are only valid if they go up to
     * a date >= the requested date; otherwise they have to be calculated again.
     */
    private var precalculatedDates: PrecalculatedReminderDates? = null

    override fun getSyncItemType(): String = SYNCABLE_TYPE_VALUE

    override fun itemWasUpdated() {
        reminderType = Type.typeForCode(info.getInt("type", BASIC_REMINDER_TYPE))
        id = info.getLong("oldid", -1)
        description = info.getString("desc", "") ?: ""
        initialDate = info.getInt("sdt", 19700101)
        dateAcknowledgedInt = info.getInt("ackdt", 0)
        lastDateInt = info.getInt("ldt", 0)
        repeatWeeklyDays = info.getIntArray("weeklydays")
        repeatWeeklyModifier = info.getInt("weeklymod", WEEKLY_EVERY)
        repeatMonthlyModifier = info.getInt("monthlymod", MONTHLY_EVERY)
        repeatMonthly = info.getIntArray("monthlydays")
        repeatDaily = info.getInt("daily", 0)
        repeatYearly = info.getBoolean("yearly", false)
        memo = info.getString("memo", "")
        isLoanReminder = info.getBoolean("is_loan_reminder", false)
        autoCommitDays = info.getInt("acdays", -1)
        txn = null
        // Treats stored end dates at or before 19700102 as meaning there is no end date, so
        // occursOnDate does not cut off every date.
        if (lastDateInt <= 19700102) {
            lastDateInt = 0
        }
        // initialDateC must mirror initialDate, because occursOnDate reads its month, day and
        // epoch day. Every place that sets initialDate must also refresh it, as setInitialDateInt
        // does.
        DateUtil.setCalendarDate(initialDateC, initialDate)
    }

    override fun itemWillSync() {
        info.put("type", reminderType.typeCode)
        info.put("oldid", id)
        info.put("desc", description)
        info.put("sdt", initialDate)
        info.put("ackdt", dateAcknowledgedInt)
        info.put("ldt", lastDateInt)
        info.put("weeklydays", repeatWeeklyDays)
        info.put("weeklymod", repeatWeeklyModifier)
        info.put("monthlymod", repeatMonthlyModifier)
        info.put("monthlydays", repeatMonthly)
        info.put("daily", repeatDaily)
        info.put("yearly", repeatYearly)
        info.put("memo", memo)
        info.put("is_loan_reminder", isLoanReminder)
        info.put("acdays", autoCommitDays)
        // The transaction is written only if it was loaded or set, so an untouched stored subset
        // is left as it is.
        txn?.let {
            info.put("txn", it.syncInfo)
        }
    }

    fun getReminderType(): Type {
        return reminderType
    }

    fun setReminderType(newReminderType: Type) {
        this.reminderType = newReminderType
    }

    fun setLoan(loan: Boolean) {
        this.isLoanReminder = loan
    }

    fun getInitialDateInt(): Int {
        return initialDate
    }

    @Synchronized
    fun setInitialDateInt(date: Int) {
        this.initialDate = date
        DateUtil.setCalendarDate(initialDateC, this.initialDate)
    }

    @Synchronized
    fun setAcknowledgedInt(date: Int) {
        this.dateAcknowledgedInt = date
        precalculatedDates = null
    }

    @Synchronized
    fun setRepeatWeekly(daysOfWeekModifier: Int, daysOfWeek: IntArray?) {
        var dowModifier = daysOfWeekModifier
        // A negative modifier becomes WEEKLY_EVERY. Values above 6 are logged and also replaced.
        if (dowModifier < 0) {
            dowModifier = WEEKLY_EVERY
        }
        if (dowModifier < 0 || dowModifier > 6) {
            System.err.println("warning:  Invalid weekly repetition: " + dowModifier + "; will ignore and use WEEKLY_EVERY")
            dowModifier = WEEKLY_EVERY
        }
        this.repeatWeeklyModifier = dowModifier
        if (daysOfWeek != null && daysOfWeek.isNotEmpty()) {
            // Stores a copy, so later changes to the caller's array do not affect the reminder. An
            // empty array is stored as null, which disables weekly matching.
            repeatWeeklyDays = IntArray(daysOfWeek.size)
            System.arraycopy(daysOfWeek, 0, repeatWeeklyDays, 0, daysOfWeek.size)
        } else {
            repeatWeeklyDays = null
        }
        precalculatedDates = null
    }

    @Synchronized
    fun setRepeatMonthly(daysOfMonthModifier: Int, daysOfMonth: IntArray?) {
        var domModifier = daysOfMonthModifier
        // Accepts only 0 through 4, the MONTHLY_* constants. Anything else falls back to
        // MONTHLY_EVERY.
        if (domModifier < 0 || domModifier > 4) {
            System.err.println("warning:  Invalid monthly repetition: " + domModifier + "; will ignore and use MONTHLY_EVERY")
            domModifier = MONTHLY_EVERY
        }
        repeatMonthlyModifier = domModifier

        if (daysOfMonth != null && daysOfMonth.isNotEmpty()) {
            repeatMonthly = IntArray(daysOfMonth.size)
            System.arraycopy(daysOfMonth, 0, repeatMonthly, 0, daysOfMonth.size)
        } else {
            repeatMonthly = null
        }
    }

    var transaction: ParentTxn
        get() {
            // The transaction is built lazily from the stored "txn" subset and cached.
            // itemWasUpdated resets it to null so it is rebuilt from fresh data.
            return txn ?: run {
                val updatedTxn = ParentTxn(book)
                updatedTxn.itemWasUpdated(info.getSubset("txn"))
                txn = updatedTxn
                return updatedTxn
            }
        }
        set(ptxn) {
            ptxn.setEditingMode()
            txn = ptxn
        }

    var rateAdjustmentOption: RateAdjustmentOption?
        get() = RateAdjustmentOption.fromIDString(info.getStr("rateadj", null))
        set(rateAdjustmentOption) {
            setParameter("rateadj", rateAdjustmentOption?.idString)
        }


    // this routine looks backward to see if the bill is due (from last time it was processed)
    fun getPastDueDates(today: Calendar?): List<Date> {
        val tdate = DateUtil.convertCalToInt(today!!)
        // Checks at most 10 occurrences from the day after acknowledgement through today, so a
        // long-unacknowledged reminder does not return an unbounded list. today must not be null.
        val startDate = maxOf(DateUtil.incrementDate(dateAcknowledgedInt), initialDate)
        val cal = Calendar.getInstance()
        DateUtil.setCalendarDate(cal, startDate)
        val pastDueDates = LinkedList<Date>()
        // limit the number of past due occurrences we add to 10:
        while (DateUtil.convertCalToInt(cal) <= tdate && pastDueDates.size < 10) {
            if (occursOnDate(cal)) {
                val time = cal.time
                pastDueDates.add(time)
            }
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return pastDueDates
    }

    @Deprecated("use hasBeenAcknowledgedInt(int) instead")
    fun hasBeenAcknowledged(asOfDate: Date?): Boolean = hasBeenAcknowledgedInt(DateUtil.convertDateToInt(asOfDate))

    fun hasBeenAcknowledgedInt(asOfDate: Int) = asOfDate <= dateAcknowledgedInt

    /**
     * Returns 0 when there is no occurrence up to maximumDate.
     */
    fun getNextOccurance(maximumDate: Int): Int = precalculateDates(maximumDate).calculatedDates.firstOrNull() ?: 0

    fun getNextOccurrences(maximumDate: Int? = null): List<Int> = precalculateDates(maximumDate).calculatedDates.toList()

    /**
     * Calculate the reminder dates from the later of the initial date and the day after the
     * acknowledged date, up until the maximum date or, if none is given, the end of the month
     * six months from today.
     *
     * Cache the precalculated dates so we don't need to re-calculate them if they're asked for later.
     */
    private fun precalculateDates(maximumDate: Int?=null): PrecalculatedReminderDates {
        // checked if we calculated the dates already, and if so, if they go up to the requested maximum date
        if (precalculatedDates != null) {
            // The cache is reused when it already reaches maximumDate. A null maximum needs the
            // cached list to reach the default six-month horizon.
            if (precalculatedDates!!.coversFutureDates(maximumDate ?: DateUtil.lastDayInMonth(DateUtil.incrementDate(DateUtil.strippedDateInt, 0, 6, 0)))) {
                return precalculatedDates!!
            }
        }

        // precalculate the dates up to the maximum date, or the end of the month six months from today
        val todayStripped = DateUtil.strippedDateInt
        // The default horizon runs to the last day of the month six months from today. For
        // example, a today of 20240115 stops at 20240731.
        val futureStopDate = maximumDate ?: DateUtil.lastDayInMonth(DateUtil.incrementDate(todayStripped, 0, 6, 0))

        val calculatedDates = arrayListOf<Int>()
        val cal = Calendar.getInstance()

        // start the day after the last acknowledged date, or at the initial date if that's later
        var startDate = if (dateAcknowledgedInt > 0) DateUtil.incrementDate(dateAcknowledgedInt, 0, 0, 1) else dateAcknowledgedInt
        startDate = maxOf(initialDate, startDate)

        DateUtil.setCalendarDate(cal, startDate)
        // This walks every day from the start to the stop date, so the cost grows with the length
        // of the range. A start date years in the past means a long loop.
        while (true) {
            val calInt = DateUtil.convertCalToInt(cal)
            if (calInt > futureStopDate) {
                break
            }

            if (occursOnDate(cal)) {
                calculatedDates.add(calInt)
            }
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }

        // create & return the object with the stop date as the "up to" value
        val dates = PrecalculatedReminderDates(futureStopDate, calculatedDates)
        precalculatedDates = dates
        return dates
    }

    fun occursOnDate(cal: Calendar): Boolean {
        val cmonth = cal.get(Calendar.MONTH)
        val cdayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        val cdayOfWeek = cal.get(Calendar.DAY_OF_WEEK)

        val testDate = DateUtil.convertCalToInt(cal)

        // convert to days since the epoch
        var seconds = Math.round(cal.time.time / 1000.0)
        // Truncates the millisecond time to whole days since the epoch, so the daily check works
        // in day counts; the initial date on 328 is computed the same way, so both sides round
        // alike.
        val cdate = Math.round(Math.ceil(seconds / 86400.0))
        val imonth = initialDateC.get(Calendar.MONTH)
        val idayOfMonth = initialDateC.get(Calendar.DAY_OF_MONTH)

        // the initial date both as an int date and in days since the epoch
        val initDate = DateUtil.convertCalToInt(initialDateC)
        seconds = Math.round(initialDateC.time.time / 1000.0)
        val idate = Math.round(Math.ceil(seconds / 86400.0))

        if (testDate < initDate) { // never occurs before the initial date
            return false
        } else if (testDate == initDate) { // if it's the initial date return true, even if we've acknowledged
            return true
        }

        // A lastDateInt of 0 means there is no end date. itemWasUpdated sets any stored value of
        // 19700102 or earlier to 0.
        if (lastDateInt != 0 && testDate > lastDateInt) { // don't schedule items on dates after the end date
            return false
        }

        // check to see if it's the last day of the month:
        var lastDayOfMonth = cdayOfMonth
        val tmpTime = cal.time
        // Steps the calendar forward a day at a time until the day of month stops growing. The
        // last value seen is the month's last day. The loop changes the calendar passed in, so its
        // time is saved on 342 and put back on 347, leaving the caller's calendar unchanged.
        do {
            lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
            cal.add(Calendar.DAY_OF_MONTH, 1)
        } while (cal.get(Calendar.DAY_OF_MONTH) > lastDayOfMonth)
        cal.time = tmpTime
        val isLastDayOfMonth = (lastDayOfMonth == cdayOfMonth)

        // check yearly:
        if (repeatYearly && cmonth == imonth) { // first check if it occurs here
            if (cdayOfMonth == idayOfMonth) { // then exact day match
                return true
            } else if (isLastDayOfMonth) { // or the last day of the month
                // A yearly reminder whose initial day does not exist in this month still fires on
                // the month's last day. For example, a start of Jan 31 fires on Feb 28 or Feb 29.
                if (idayOfMonth > cdayOfMonth) { // initial date after this date, so it occurs here
                    return true
                }
            }
        }

        // check if it's a daily reminder
        if (repeatDaily != 0) {
            // Fires every repeatDaily days counted from the initial date. For example, with
            // repeatDaily 14 and a test date 28 days later, the difference is -28 and -28 % 14 is
            // 0, so it matches. A negative difference still gives 0 when it divides evenly.
            if ((idate - cdate) % repeatDaily == 0L) {
                return true
            }
        }

        // check weekly
        if (repeatWeeklyDays != null) { // check weekly reminders
            when (repeatWeeklyModifier) {
                WEEKLY_EVERY -> {
                    for (repeatWeeklyDay in repeatWeeklyDays!!) {
                        if (cdayOfWeek == repeatWeeklyDay) {
                            return true
                        }
                    }
                }
                WEEKLY_EVERY_FIRST -> {
                    for (repeatWeeklyDay in repeatWeeklyDays!!) {
                        if (cdayOfWeek == repeatWeeklyDay && cdayOfMonth < 8) {
                            return true
                        }
                    }
                }
                WEEKLY_EVERY_SECOND -> {
                    for (repeatWeeklyDay in repeatWeeklyDays!!) {
                        if (cdayOfWeek == repeatWeeklyDay && cdayOfMonth >= 8 && cdayOfMonth < 15) {
                            return true
                        }
                    }
                }
                WEEKLY_EVERY_THIRD -> {
                    for (repeatWeeklyDay in repeatWeeklyDays!!) {
                        if (cdayOfWeek == repeatWeeklyDay && cdayOfMonth >= 15 && cdayOfMonth < 22) {
                            return true
                        }
                    }
                }
                WEEKLY_EVERY_FOURTH -> {
                    for (repeatWeeklyDay in repeatWeeklyDays!!) {
                        if (cdayOfWeek == repeatWeeklyDay && cdayOfMonth >= 22 && cdayOfMonth < 29) {
                            return true
                        }
                    }
                }
                WEEKLY_EVERY_FIFTH -> {
                    for (repeatWeeklyDay in repeatWeeklyDays!!) {
                        // The fifth-occurrence range is days 29 to 35, so in months shorter than
                        // 29 days it never fires.
                        if (cdayOfWeek == repeatWeeklyDay && cdayOfMonth >= 29 && cdayOfMonth < 36) {
                            return true
                        }
                    }
                }
                WEEKLY_EVERY_LAST -> {
                    for (repeatWeeklyDay in repeatWeeklyDays!!) {
                        // A weekday counts as "last" if it falls in the final seven days of the
                        // month. It is measured from lastDayOfMonth, so it adjusts to the month's
                        // length.
                        if (cdayOfWeek == repeatWeeklyDay && lastDayOfMonth - cdayOfMonth < 7) {
                            return true
                        }
                    }
                }
            }
        }

        // check monthly
        if (repeatMonthly != null) {
            var monthMatch = true  // every month
            when (repeatMonthlyModifier) {
                // Months are compared by their remainder against the initial month's index, not
                // counted from the initial date. This works across year ends only because 12
                // divides evenly by 2, 3, 4 and 6.
                MONTHLY_EVERY_OTHER -> monthMatch = (imonth % 2) == (cmonth % 2)  // every other
                MONTHLY_EVERY_THIRD -> monthMatch = (imonth % 3) == (cmonth % 3)  // every third
                MONTHLY_EVERY_FOURTH -> monthMatch = (imonth % 4) == (cmonth % 4)  // every fourth
                MONTHLY_EVERY_SIXTH -> monthMatch = (imonth % 6) == (cmonth % 6)  // every sixth
            }

            if (monthMatch) {
                for (repeatMonthlyDay in repeatMonthly!!) {  // for each day of the month selected...
                    if (repeatMonthlyDay == cdayOfMonth) { // if we're looking at a date that matches exactly..
                        return true
                    }
                    // if the last day of the month is selected, then return true
                    if ((repeatMonthlyDay == LAST_DAY_OF_MONTH) && isLastDayOfMonth) {
                        return true
                    }
                    // a selected day past the end of this month falls on its last day
                    if (isLastDayOfMonth && repeatMonthlyDay > lastDayOfMonth) {
                        return true
                    }
                }
            }
        }

        return false
    }

    fun getTags(): SyncRecord = info.getSubset("tags")

    override fun toString(): String {
        return if (description.trim().length <= 0) {
            "<null>" //$NON-NLS-1$
        } else {
            description
        }
    }

    companion object {
        const val TXN_REMINDER_TYPE = 0
        const val BASIC_REMINDER_TYPE = 1

        const val REPEAT_BY_NONE = 0
        const val REPEAT_BY_DAY_OF_WEEK = 1
        const val REPEAT_BY_DAY_OF_MONTH = 2
        const val REPEAT_BY_NDAYS = 3
        const val REPEAT_BY_EVERY_YEAR = 4

        const val MONTHLY_EVERY = 0
        const val MONTHLY_EVERY_OTHER = 1
        const val MONTHLY_EVERY_THIRD = 2
        const val MONTHLY_EVERY_FOURTH = 3
        const val MONTHLY_EVERY_SIXTH = 4

        const val WEEKLY_EVERY = 0
        const val WEEKLY_EVERY_FIRST = 1
        const val WEEKLY_EVERY_SECOND = 2
        const val WEEKLY_EVERY_THIRD = 3
        const val WEEKLY_EVERY_FOURTH = 4
        const val WEEKLY_EVERY_FIFTH = 5
        const val WEEKLY_EVERY_LAST = 6  // within the last seven days of the month

        const val LAST_DAY_OF_MONTH = 32 // value used to indicate last day of month

        private const val DAY_OF_MONTH_MOD = "day_of_month_mod"
        const val SYNCABLE_TYPE_VALUE = "reminder"
    }

    /**
     * An object containing a list of precalculated dates up until a certain maximum date.
     */
    data class PrecalculatedReminderDates(val maximumDate: Int, val calculatedDates: List<Int>) {
        /**
         * Does this list of dates cover future dates up until the passed-in maximum date?
         */
        fun coversFutureDates(maximumDate: Int): Boolean {
            // True when the cached list reaches at least the requested date.
            return maximumDate <= this.maximumDate
        }
    }

    enum class Type(val typeCode: Int) {
        TRANSACTION(1), NOTE(0)
        ;

        fun code(): Int = typeCode

        companion object {

            @JvmStatic
            fun typeForCode(typeCode: Int) : Reminder.Type {
                // Any code other than 0, including BASIC_REMINDER_TYPE (1), maps to TRANSACTION.
                // TXN_REMINDER_TYPE is 0, which maps to NOTE.
                return if (typeCode == 0) NOTE else TRANSACTION
            }
        }
    }
}
