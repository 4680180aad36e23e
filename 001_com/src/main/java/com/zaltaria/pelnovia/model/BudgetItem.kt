/*
 * Models one budget entry: an amount tied to a category account and, optionally, to a specific
 * account. The entry repeats by one of the INTERVAL_ kinds between a start date and an end date,
 * both held as YYYYmmdd integers. The setters write both a field and a named parameter, and
 * itemWasUpdated rebuilds the fields from those parameters and clears the cached budget and
 * accounts, so the parameters are the stored form and the fields act as a cache. getBudgetImpact
 * decides how much of a transaction counts toward the entry. getIntervalStart, getIntervalEnd and
 * the two getIntervalProration overloads find the recurrence boundaries around a date and measure
 * how many intervals a span covers. getAmountRelativeToPeriod uses those boundaries to scale the
 * amount to a BudgetPeriod through a per-day rate, and all date stepping shares one lazily created
 * Calendar guarded by synchronized blocks.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.DateUtil.calculateDaysBetween
import com.zaltaria.util.DateUtil.convertCalToInt
import com.zaltaria.util.DateUtil.incrementDate
import com.zaltaria.util.DateUtil.makeCal
import com.zaltaria.util.DateUtil.monthsInPeriod
import com.zaltaria.util.DateUtil.setCalendarDate
import com.zaltaria.util.DateUtil.yearsInPeriod
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * An entry in a user's budget that describes allocated income or expense for a
 * certain period.
 */
class BudgetItem(book: AccountBook) : PelnoviaSyncableItem(book), Comparable<Any?> {
    /**
     * Caches for the budget, account and category that are looked up from parameters.
     * itemWasUpdated resets all three to null, so the next getter call repeats the lookup.
     */
    private var _budget: Budget? = null
    private var _acct: Account? = null
    private var _category: Account? = null
    private var amount: Long = 0

    fun getAmount(): Long {
        return amount
    }

    fun setAmount(newAmount: Long) {
        amount = newAmount
        // The field and the "amt" parameter are kept in step because itemWasUpdated reloads the
        // field from that parameter; a value written only to the field would be lost on the next
        // update.
        setParameter("amt", newAmount)
    }

    /**
     * Loaded from the "incsub" parameter, with true as the default. When true, an income or
     * expense category or account also matches its descendant accounts in getBudgetImpact.
     */
    private var includeSubCategories = true
    /**
     * Holds one of the INTERVAL_ constants. itemWasUpdated falls back to monthly when the
     * parameter is absent.
     */
    private var interval = INTERVAL_MONTHLY

    fun getInterval(): Int {
        return interval
    }

    fun setInterval(interval: Int) {
        when (interval) {
            // Only the twenty listed constants are accepted; any other value throws before the
            // field or the "interval" parameter changes. A new kind must also be added to this
            // list, not only to the date methods.
            INTERVAL_NO_REPEAT, INTERVAL_DAILY, INTERVAL_WEEKLY, INTERVAL_BI_WEEKLY, INTERVAL_TRI_WEEKLY, INTERVAL_SEMI_MONTHLY, INTERVAL_MONTHLY, INTERVAL_BI_MONTHLY, INTERVAL_TRI_MONTHLY, INTERVAL_SEMI_ANNUALLY, INTERVAL_ANNUALLY, INTERVAL_ONCE_WEEKLY, INTERVAL_ONCE_BI_WEEKLY, INTERVAL_ONCE_TRI_WEEKLY, INTERVAL_ONCE_SEMI_MONTHLY, INTERVAL_ONCE_MONTHLY, INTERVAL_ONCE_BI_MONTHLY, INTERVAL_ONCE_TRI_MONTHLY, INTERVAL_ONCE_SEMI_ANNUALLY, INTERVAL_ONCE_ANNUALLY -> {
                this.interval = interval
                setParameter("interval", interval)
            }
            else -> throw IllegalArgumentException("Unknown interval type: $interval")
        }
    }

    /**
     * Start and end are compared as plain integers throughout the class; that matches calendar
     * order because both use the YYYYmmdd form.
     */
    private var intervalStart = 0 // YYYYmmdd
    private var intervalEnd = INDEFINITE_END_DATE // YYYYmmdd

    /**
     * The setter persists the value under "intstart" so that itemWasUpdated restores the same
     * start.
     */
    var intervalStartDate: Int
        get() = intervalStart
        set(intervalStart) {
            this.intervalStart = intervalStart
            setParameter("intstart", intervalStart)
        }

    var intervalEndDate: Int
        get() = intervalEnd
        set(ds) {
            var ds = ds
            // A zero or negative end becomes INDEFINITE_END_DATE, so callers can pass 0 for an
            // item with no end. toString then leaves out the "ending on" part.
            if (ds <= 0) {
                ds = INDEFINITE_END_DATE
            }
            intervalEnd = ds
            setParameter("intend", ds)
        }
    /**
     * A shared scratch calendar for the date-stepping methods, created on first use. Every use
     * first resets it with setCalendarDate, so what an earlier call left in it does not matter.
     */
    private var cal: Calendar? = null
    /**
     * Runs when the stored parameters change. It drops the three cached lookups and reloads each
     * plain field from its parameter, supplying a default when a key is missing.
     */
    override fun itemWasUpdated() {
        _acct = null
        _category = null
        _budget = null
        amount = getLongParameter("amt", 0)
        includeSubCategories = getBooleanParameter("incsub", true)
        interval = getIntParameter("interval", INTERVAL_MONTHLY)
        // A missing start defaults to today. That value is read once, when the companion object is
        // initialized, and not at each call.
        intervalStart = getIntParameter("intstart", today)
        intervalEnd = getIntParameter("intend", INDEFINITE_END_DATE)
    }

    /**
     * Creates an item in the new budget's book and links it to newBudget, which stores that
     * budget's id. It then passes this item's info to addParameters, so the copy's settings come
     * through the parameter map, not through the fields.
     */
    fun duplicateAsNew(newBudget: Budget): BudgetItem {
        val newBi = BudgetItem(newBudget.book)
        newBi.budget = newBudget
        newBi.uuid
        newBi.addParameters(info)
        return newBi
    }

    fun hasBudget(myID: String?): Boolean {
        // Compares the id stored under "bdgtid" with myID. A null myID always gives false, and an
        // item with no stored id reads as "", which matches only an empty myID.
        return if (myID == null) false else getParameter("bdgtid", "") == myID
    }

    var budget: Budget?
        get() {
            // Returns the cached budget when there is one; otherwise it looks the budget up by the
            // stored id in the book. Only a successful lookup is cached, so a miss is retried on
            // the next read.
            val b = _budget
            if (b != null) {
                return b
            }
            val b2 = book.budgets.getBudgetWithID(getParameter("bdgtid", null))
            if (b2 != null) {
                _budget = b2
            }
            return b2
        }
        set(b) {
            // A null assignment is ignored: the stored id and the cached budget both stay, so this
            // setter cannot detach an item from its budget.
            if (b == null) {
                return
            }
            _budget = b
            setParameter("bdgtid", b.uuid)
        }

    val currency: CurrencyType
        get() {
            // Prefers the category's currency. If there is no category, or it has no currency, the
            // account's currency is used, and the book's base currency only when there is no
            // account either.
            var ct = transferAccount
            if (ct != null) {
                val c = ct.currencyType
                if (c != null) {
                    return c
                }
            }
            ct = account
            return if (ct != null) ct.currencyType else book.currencies.baseType
        }

    var account: Account?
        get() {
            // This getter uses the same lazy cache as budget, reading the "acct" and "acctid"
            // parameters through getAccountParameter.
            val a = _acct
            if (a != null) {
                return a
            }
            val a2 = getAccountParameter("acct", "acctid", null)
            if (a2 != null) {
                _acct = a2
            }
            return a2
        }
        set(a) {
            // The parameters are rewritten only when the new account is a different object from
            // the current one; the getter may load the current one from parameters first. The
            // cache is updated in both cases.
            if (a !== account) {
                setAccountParameter("acct", "acctid", a)
            }
            _acct = a
        }

    /**
     * Returns how much of txn counts toward this item, converted into the category's currency, or
     * 0 when any filter fails. The filters run in this order: null checks, the date range, the
     * optional account, the category, the investment exclusions, and finally the sign.
     */
    fun getBudgetImpact(txn: AbstractTxn?): Long {
        val cat = transferAccount
        // first, some simple exclusions
        if (txn == null) {
            return 0
        }
        if (cat == null) {
            return 0
        }
        // date of transaction
        val d = txn.dateInt
        // Both ends are inclusive: a transaction dated exactly on intervalEndDate still counts.
        // With the indefinite end, only the start limits the range.
        if (d < intervalStartDate || d > intervalEndDate) {
            return 0
        }
        // if I'm designed for a specific account, make sure it matches
        val acct = account
        // if this is for a specific account
        if (acct != null) {
            var match = false
            // When an account is set, at least one of the transaction's other sides must post to
            // that account. When shouldMatchSubAccounts allows it for the account's type, a
            // descendant of it also counts.
            val descendants = shouldMatchSubAccounts(acct.accountType)
            // go through all accounts in this transaction
            val others = txn.otherTxnCount
            for (i in 0 until others) {
                // find any that match *this* account
                val or = txn.getOtherTxn(i)
                if (or != null) {
                    val oAcct = or.account
                    // The comparison is by identity. The descendant check runs only when
                    // descendants is true and the identity test has failed.
                    if (oAcct === acct || descendants && oAcct!!.isDescendantOf(acct)) {
                        match = true
                    }
                }
            }
            // if no matches, there is no impact
            if (!match) {
                return 0
            }
        }
        // check for category matching
        val txnCat = txn.account ?: return 0
        val txnCatType = txnCat.accountType
        // The transaction's own account must be the category itself. For income or expense
        // categories with incsub on, a descendant of the category is also accepted.
        if (txnCat !== cat && (!shouldMatchSubAccounts(cat.accountType) || !txnCat.isDescendantOf(cat))) {
            return 0
        }
        // Investment categories skip parent transactions and splits whose parent posts to a
        // descendant of the category. This keeps only the other splits in the impact.
        if (cat.accountType == Account.AccountType.INVESTMENT) {
            if ((txn is SplitTxn && txn.parentTxn.account
                    .isDescendantOf(cat) || txn is ParentTxn)
            ) {
                return 0
            }
        }
        // check for the justification or sign
        // if income/expense, the match is good enough
        val limitDir = txnCatType !== Account.AccountType.EXPENSE && txnCatType !== Account.AccountType.INCOME
        // do the sign check
        var budgetImpact = txn.value
        // if the columns DON'T match, then there is no impact
        if (limitDir && (budgetImpact < 0 != amount < 0)) {
            return 0
        }
        // A zero value needs no conversion. Any other value is converted from the transaction
        // account's currency into the category's currency at the transaction's date d.
        if (budgetImpact != 0L) {
            val alteredFrom = txnCat.currencyType
            val alteredTo = transferAccount!!.currencyType
            // if the budget item is in a currency that disagrees with the txn, fix it
            budgetImpact = CurrencyUtil.convertValue(budgetImpact, alteredFrom, alteredTo, d)
        }
        return budgetImpact
    }

    /**
     * Descendant matching applies only when incsub is on and the given type is INCOME or EXPENSE;
     * a null type never matches.
     */
    private fun shouldMatchSubAccounts(accountType: Account.AccountType?): Boolean {
        return (includeSubCategories && (accountType === Account.AccountType.INCOME
                || accountType === Account.AccountType.EXPENSE))
    }

    /**
     * Returns the latest recurrence boundary at or before asOfDate. It steps from
     * intervalStartDate by one interval until it passes asOfDate, then steps back once. It returns
     * 0 when containsDate rejects the date or the interval has no branch.
     */
    fun getIntervalStart(asOfDate: Int): Int {
        // sanity check
        if (!containsDate(asOfDate)) {
            return 0
        }
        if (cal == null) {
            cal = makeCal()
        }
        // Every branch mutates the shared cal, so the whole stepping sequence runs under its lock.
        // Without the lock, two calls on one item could interleave their adds.
        synchronized(cal!!) {
            when (interval) {
                INTERVAL_ONCE_WEEKLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    // The ONCE_ and repeating kinds share the same boundaries here. For example,
                    // weekly from the 1st with asOfDate on the 17th steps to the 8th, the 15th and
                    // the 22nd, which is past asOfDate, then back to the 15th.
                    do {
                        cal!!.add(Calendar.DATE, 7)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -7)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_WEEKLY -> {
                    // just keep adding days
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 7)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -7)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_BI_WEEKLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 14)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -14)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_BI_WEEKLY -> {
                    // just keep adding days
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 14)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -14)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_TRI_WEEKLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 21)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -21)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_TRI_WEEKLY -> {
                    // just keep adding days
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 21)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -21)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_DAILY -> {
                    // Each day is its own interval, so the date itself is the start.
                    return asOfDate
                }
                // A single, non-repeating interval always begins at the item's start.
                INTERVAL_NO_REPEAT -> return intervalStartDate
                INTERVAL_SEMI_MONTHLY, INTERVAL_ONCE_SEMI_MONTHLY -> {
                    // move it up by one month each time
                    // stop when it's over asofdate
                    // move it back by one and we have the date
                    setCalendarDate(cal!!, intervalStartDate)
                    var nextIntervalStart: Int
                    do {
                        cal!!.add(Calendar.MONTH, 1)
                        nextIntervalStart = convertCalToInt(cal!!)
                    } while (nextIntervalStart <= asOfDate)
                    cal!!.add(Calendar.MONTH, -1)
                    val dt = convertCalToInt(cal!!)
                    val daysInInterval = calculateDaysBetween(dt, nextIntervalStart)
                    var dif = calculateDaysBetween(dt, asOfDate)
                    // This finds the monthly boundary, then picks the half. For example, a
                    // boundary on the 1st and asOfDate on the 20th gives dif 19, which is 15 or
                    // more, so the result is the 16th. asOfDate on the 10th gives the 1st.
                    if (dif < 15) {
                        // still in the first half of the month
                    } else {
                        // after 15 days, take the second half
                        cal!!.add(Calendar.DATE, 15)
                    }
                    return convertCalToInt(cal!!)
                }
                INTERVAL_MONTHLY -> {
                    // move it up by one month each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 1)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_BI_MONTHLY -> {
                    // move it up by one interval each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 2)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -2)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_TRI_MONTHLY -> {
                    // move it up by one interval each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 3)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -3)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_SEMI_ANNUALLY -> {
                    // move it up by one interval each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 6)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -6)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ANNUALLY, INTERVAL_ONCE_ANNUALLY -> {
                    // move it up by one year each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        // The yearly step keeps the month and day of intervalStartDate, so each
                        // boundary lands on the anniversary of the start.
                        cal!!.add(Calendar.YEAR, 1)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.YEAR, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_MONTHLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 1)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_BI_MONTHLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 2)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -2)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_TRI_MONTHLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 3)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -3)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_SEMI_ANNUALLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 6)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.MONTH, -6)
                    return convertCalToInt(cal!!)
                }
            }
            // Reached only for an interval that has no branch above. The 0 matches the value for a
            // date outside the item.
            return 0
        }
    }

    override operator fun compareTo(other: Any?): Int {
        // A null or any non-BudgetItem sorts after this item, because -1 puts this item first.
        if (other == null) {
            return -1
        }
        if (other !is BudgetItem) {
            return -1
        }
        var tmp: Int
        // compare by account
        val tmp1 = account
        val tmp2 = other.account
        // Ordering runs by account (items with no account come first), then by category, start
        // date, amount and interval. Identical account objects skip straight to the category
        // comparison.
        if (tmp1 == null && tmp2 != null) {
            return -1
        }
        if (tmp1 != null && tmp2 == null) {
            return 1
        }
        if (tmp1 != null && tmp2 != null && tmp1 !== tmp2) {
            // Distinct accounts are ordered by account type first and then by full account name.
            // Two accounts that differ by object but share a type and name fall through to the
            // next key.
            tmp = tmp1.accountType!!.compareTo(tmp2.accountType)
            if (tmp != 0) {
                return tmp
            }
            tmp = tmp1.fullAccountName.compareTo(tmp2.fullAccountName)
            if (tmp != 0) {
                return tmp
            }
        }
        // compare by category
        val tmp01 = transferAccount
        val tmp02 = other.transferAccount
        if (tmp01 == null && tmp02 != null) {
            return -1
        }
        if (tmp01 != null && tmp02 == null) {
            return 1
        }
        if (tmp01 != null && tmp02 != null && tmp01 !== tmp02) {
            tmp = tmp01.accountType!!.compareTo(tmp02.accountType)
            if (tmp != 0) {
                return tmp
            }
            tmp = tmp01.fullAccountName.compareTo(tmp02.fullAccountName)
            if (tmp != 0) {
                return tmp
            }
        }
        // compare by interval date
        tmp = intervalStartDate - other.intervalStartDate
        // Start dates are ordered by their integer difference; for YYYYmmdd values its sign
        // follows calendar order.
        if (tmp != 0) {
            return tmp
        }
        // Amounts are reduced to the sign of their Long difference instead of being cast to Int,
        // which could drop the high bits.
        val ltmp = amount - other.amount
        if (ltmp < 0) {
            return -1
        }
        if (ltmp > 0) {
            return 1
        }
        tmp = interval - other.interval
        return if (tmp != 0) {
            tmp
        } else 0
    }

    fun containsDate(asOfDate: Int): Boolean {
        // True only inside the inclusive range, and only when the start is before the end. So an
        // item whose start equals its end contains no date, and getIntervalStart and
        // getIntervalEnd return 0 for it.
        if (asOfDate > intervalEndDate) {
            return false
        }
        return if (asOfDate < intervalStartDate) {
            false
        } else intervalStartDate < intervalEndDate
    }

    /**
     * [startDate] / [endDate] must be fully bounded, cannot specify something like
     * Jan 1 to now
     */
    fun getIntervalProration(startDate: Int, endDate: Int): Float {
        // look at how much of this interval overlapped with the budget period
        if (cal == null) {
            // The calendar is needed only by the ONCE_ branches, but it is created up front so
            // that the lock below always has an object.
            cal = makeCal()
        }
        val intervalStart = intervalStartDate
        var intervalEnd = intervalEndDate
        // An open-ended item that does not repeat is treated as occupying only its start day, so
        // that its proration below has a finite divisor.
        if (interval == INTERVAL_NO_REPEAT && intervalEnd >= INDEFINITE_END_DATE) {
            intervalEnd = intervalStartDate
        }
        // Only the overlap of the given span with the item's own range counts. For example, span
        // 1–31 and item 10–indefinite overlap on 10–31; no overlap returns 0.
        val intersectStart = max(startDate, intervalStart)
        val intersectEnd = min(endDate, intervalEnd)
        if (intersectStart > intersectEnd) {
            return 0.0f
        }
        // The exclusive end of the overlap. Day counts taken up to it include intersectEnd itself.
        val lastPlusOne = incrementDate(intersectEnd, 0, 0, 1)
        synchronized(cal!!) {
            when (interval) {
                // The ONCE_ kinds return a whole count of occurrence dates that fall within the
                // overlap. They step from intervalStart so that the dates stay on the item's own
                // cycle.
                INTERVAL_ONCE_TRI_MONTHLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        cal!!.add(Calendar.MONTH, 3)
                    }
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.MONTH, 3)
                    }
                    return impacted
                }
                INTERVAL_ONCE_WEEKLY -> {
                    var impacted = 0.0f
                    // determine the weekday of the interval start
                    val weekday: Int
                    setCalendarDate(cal!!, intervalStart)
                    // The weekly occurrence day is the weekday of the item's start. The scan moves
                    // forward from intersectStart to the first such weekday and then counts every
                    // seventh day up to intersectEnd.
                    weekday = cal!![Calendar.DAY_OF_WEEK]
                    // scan forward to hit the weekday
                    setCalendarDate(cal!!, intersectStart)
                    while (cal!![Calendar.DAY_OF_WEEK] != weekday) {
                        cal!!.add(Calendar.DATE, 1)
                    }
                    // add up the days
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.DATE, 7)
                    }
                    return impacted
                }
                INTERVAL_NO_REPEAT -> {
                    // This returns the share of the item's own days that fall inside the overlap,
                    // both counted inclusively. For example, 10 of a 30-day item gives about
                    // 0.333.
                    val days = calculateDaysBetween(intersectStart, intersectEnd) + 1
                    val divide = calculateDaysBetween(
                        intervalStart,
                        intervalEnd
                    ) + 1
                    return days / divide.toFloat()
                }
                INTERVAL_DAILY -> {
                    // The number of days in the overlap, end inclusive; a span from the 1st to the
                    // 7th gives 7.
                    return calculateDaysBetween(intersectStart, lastPlusOne).toFloat()
                }
                INTERVAL_WEEKLY -> {
                    // Fractional weeks: an overlap of 10 days gives 10 / 7, about 1.43.
                    return calculateDaysBetween(intersectStart, lastPlusOne) / 7.0f
                }
                INTERVAL_ONCE_BI_WEEKLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        cal!!.add(Calendar.DATE, 14)
                    }
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.DATE, 14)
                    }
                    return impacted
                }
                INTERVAL_BI_WEEKLY -> {
                    return calculateDaysBetween(
                        intersectStart,
                        lastPlusOne
                    ) / 14.0f
                }
                INTERVAL_ONCE_TRI_WEEKLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        cal!!.add(Calendar.DATE, 21)
                    }
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.DATE, 21)
                    }
                    return impacted
                }
                INTERVAL_TRI_WEEKLY -> {
                    return calculateDaysBetween(
                        intersectStart,
                        lastPlusOne
                    ) / 21.0f
                }
                INTERVAL_ONCE_SEMI_MONTHLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        // Occurrences alternate between two days of the month. The modulo reads
                        // the day part of the YYYYmmdd value; a day below 15 moves forward 14
                        // days, and any later day moves back 14 days and then on one month. For
                        // example, starting on the 10th gives the 24th, then the 10th of the next
                        // month.
                        if (convertCalToInt(cal!!) % 100 < 15) {
                            cal!!.add(Calendar.DATE, 14)
                        } else {
                            cal!!.add(Calendar.DATE, -14)
                            cal!!.add(Calendar.MONTH, 1)
                        }
                    }
                    // now step one at a time to count
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        if (convertCalToInt(cal!!) % 100 < 15) {
                            cal!!.add(Calendar.DATE, 14)
                        } else {
                            cal!!.add(Calendar.DATE, -14)
                            cal!!.add(Calendar.MONTH, 1)
                        }
                    }
                    return impacted
                }
                INTERVAL_SEMI_MONTHLY -> {
                    // Repeating semi-monthly counts two intervals per month, so it is twice the
                    // month count that monthsInPeriod gives for the overlap.
                    return monthsInPeriod(intersectStart, lastPlusOne) * 2.0f
                }
                INTERVAL_ONCE_ANNUALLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        cal!!.add(Calendar.YEAR, 1)
                    }
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.YEAR, 1)
                    }
                    return impacted
                }
                INTERVAL_ANNUALLY -> {
                    return (yearsInPeriod(intersectStart, lastPlusOne)
                            )
                }
                // Two intervals per year, based on the year count from yearsInPeriod.
                INTERVAL_SEMI_ANNUALLY -> return yearsInPeriod(intersectStart, lastPlusOne) * 2.0f
                INTERVAL_ONCE_SEMI_ANNUALLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        cal!!.add(Calendar.MONTH, 6)
                    }
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.MONTH, 6)
                    }
                    return impacted
                }
                INTERVAL_ONCE_BI_MONTHLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        cal!!.add(Calendar.MONTH, 2)
                    }
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.MONTH, 2)
                    }
                    return impacted
                }
                INTERVAL_BI_MONTHLY -> {
                    var impacted = 0.0f
                    // The whole two-month steps from intersectStart that end at or before
                    // lastPlusOne are counted. The loop counts one step too many, so it steps back
                    // once. The remainder is then added as days covered divided by the days in
                    // that last step. For example, three months from intersectStart gives 1 plus
                    // about 0.5.
                    setCalendarDate(cal!!, intersectStart)
                    var nextIntervalStart: Int
                    // count the whole intervals up to the end of the period
                    do {
                        cal!!.add(Calendar.MONTH, 2)
                        nextIntervalStart = convertCalToInt(cal!!)
                        impacted += 1.0f
                    } while (nextIntervalStart <= lastPlusOne)
                    cal!!.add(Calendar.MONTH, -2)
                    impacted -= 1.0f
                    // add the part of the last interval that falls into the period
                    val monthStart = convertCalToInt(cal!!)
                    val daysInInterval = calculateDaysBetween(monthStart, nextIntervalStart)
                    return impacted + calculateDaysBetween(monthStart, lastPlusOne).toFloat() / daysInInterval
                }
                INTERVAL_TRI_MONTHLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intersectStart)
                    var nextIntervalStart: Int
                    // count the whole intervals up to the end of the period
                    do {
                        cal!!.add(Calendar.MONTH, 3)
                        nextIntervalStart = convertCalToInt(cal!!)
                        impacted += 1.0f
                    } while (nextIntervalStart <= lastPlusOne)
                    // The same scheme as the two-month branch, using three-month steps.
                    impacted -= 1.0f
                    cal!!.add(Calendar.MONTH, -3)
                    // add the part of the last interval that falls into the period
                    val monthStart = convertCalToInt(cal!!)
                    val daysInInterval = calculateDaysBetween(monthStart, nextIntervalStart)
                    return impacted + calculateDaysBetween(monthStart, lastPlusOne).toFloat() / daysInInterval
                }
                INTERVAL_ONCE_MONTHLY -> {
                    var impacted = 0.0f
                    setCalendarDate(cal!!, intervalStart)
                    while (convertCalToInt(cal!!) < intersectStart) {
                        cal!!.add(Calendar.MONTH, 1)
                    }
                    while (convertCalToInt(cal!!) <= intersectEnd) {
                        impacted += 1.0f
                        cal!!.add(Calendar.MONTH, 1)
                    }
                    return impacted
                }
                INTERVAL_MONTHLY -> {
                    // simplify it
                    return monthsInPeriod(intersectStart, lastPlusOne)
                }
            }
            // Reached only for an interval that has no branch above, so the item contributes
            // nothing to the span.
            return 0.0f
        }
    }

    /**
     * Returns the inclusive last day of the interval holding asOfDate: one day before the first
     * boundary after it. It returns 0 when containsDate rejects the date or the interval has no
     * branch.
     */
    fun getIntervalEnd(asOfDate: Int): Int {
        if (!containsDate(asOfDate)) {
            return 0
        }
        if (cal == null) {
            cal = makeCal()
        }
        synchronized(cal!!) {
            when (interval) {
                INTERVAL_ONCE_BI_WEEKLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 14)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    // Stepping back one day from the first boundary after asOfDate gives the
                    // inclusive end of the interval holding asOfDate.
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_BI_WEEKLY -> {
                    // just keep adding days
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 14)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_WEEKLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 7)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    // For example, weekly from the 1st with asOfDate on the 9th passes to the 15th
                    // and returns the 14th.
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_WEEKLY -> {
                    // just keep adding days
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 7)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_TRI_WEEKLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 21)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_TRI_WEEKLY -> {
                    // just keep adding days
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.DATE, 21)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                // Each day is its own interval, so the date itself is the end.
                INTERVAL_DAILY -> return asOfDate
                // This is the stored end, which may be INDEFINITE_END_DATE for an item with no
                // end.
                INTERVAL_NO_REPEAT -> return intervalEndDate
                INTERVAL_ANNUALLY, INTERVAL_ONCE_ANNUALLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.YEAR, 1)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    // The step back is one day, not one year, so the result is the day before the
                    // next anniversary.
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_SEMI_ANNUALLY, INTERVAL_ONCE_SEMI_ANNUALLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 6)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_BI_MONTHLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 2)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_BI_MONTHLY -> {
                    // move it up by one interval each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 2)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_TRI_MONTHLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 3)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_TRI_MONTHLY -> {
                    // move it up by one interval each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 3)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_ONCE_MONTHLY -> {
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 1)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_MONTHLY -> {
                    // move it up by one month each time
                    setCalendarDate(cal!!, intervalStartDate)
                    do {
                        cal!!.add(Calendar.MONTH, 1)
                    } while (convertCalToInt(cal!!) <= asOfDate)
                    cal!!.add(Calendar.DATE, -1)
                    return convertCalToInt(cal!!)
                }
                INTERVAL_SEMI_MONTHLY, INTERVAL_ONCE_SEMI_MONTHLY -> {
                    // move it up by one month each time
                    setCalendarDate(cal!!, intervalStartDate)
                    var nextIntervalStart: Int
                    do {
                        cal!!.add(Calendar.MONTH, 1)
                        nextIntervalStart = convertCalToInt(cal!!)
                    } while (nextIntervalStart <= asOfDate)
                    cal!!.add(Calendar.MONTH, -1)
                    val monthStart = convertCalToInt(cal!!)
                    val daysInInterval = calculateDaysBetween(monthStart, nextIntervalStart)
                    val daysBetween = calculateDaysBetween(monthStart, asOfDate)
                    // the first half ends the day before the second half starts, the second half at the end of the month
                    return if (daysBetween < 15) {
                        // For example, a month start on the 3rd with asOfDate on the 10th (7 days
                        // in) is in the first half, which ends on the 17th.
                        incrementDate(monthStart, 0, 0, 14)
                    } else {
                        incrementDate(monthStart, 0, 1, -1)
                    }
                }
            }
            return 0
        }
    }

    /**
     * Returns the share of the current interval that has elapsed through asOfDate, using the
     * overlap form on the span from getIntervalStart to asOfDate. For example, weekly with
     * asOfDate 3 days after the boundary gives 4 / 7.
     */
    fun getIntervalProration(asOfDate: Int): Float {
        // sanity check
        if (asOfDate > intervalEndDate) {
            return 0.0f
        }
        if (asOfDate < intervalStartDate) {
            return 0.0f
        }
        // An item whose start is not before its end counts in full. This case is handled here
        // because containsDate, and so getIntervalStart, would reject it.
        return if (intervalStartDate >= intervalEndDate) {
            1.0f
        } else getIntervalProration(getIntervalStart(asOfDate), asOfDate)
    }

    var transferAccount: Account?
        get() {
            // The category uses the same lazy cache as account, reading the "cat" and "catid"
            // parameters.
            val a = _category
            if (a != null) {
                return a
            }
            val a2 = getAccountParameter("cat", "catid", null)
            if (a2 != null) {
                _category = a2
            }
            return a2
        }
        set(a) {
            if (a == null) {
                // A null category is refused with an exception, so once a category is set it can
                // be replaced but never cleared.
                throw NullPointerException()
            }
            setAccountParameter("cat", "catid", a)
            _category = a
        }

    val isIncome: Boolean
        get() {
            // The category type alone decides the result for budgets where isNewStyle is true.
            val isIncome = transferAccount != null && transferAccount!!
                    .accountType === Account.AccountType.INCOME
            // if this is a new style budget, it's by category
            return if (budget!!.isNewStyle) {
                isIncome
            } else if (isIncome) {
                // old style budgets: income is a non-negative amount in an income category
                amount >= 0
            } else {
                // not an income category
                amount < 0
            }
        }

    @JvmOverloads
    fun getAmountRelativeToPeriod(
        budgetPeriod: BudgetPeriod,
        inCurrency: CurrencyType? = null
    ): Long {
        var amt: Long = 0
        // if the item's interval matches the budget period type, the amount applies unchanged
        val budgetIntervalType: PeriodType = budgetPeriod.periodType
        // When the item's kind matches the period's type, the stored amount is returned as it is,
        // and the conversion to inCurrency done below is skipped.
        if (budgetIntervalType === PeriodType.MONTH && interval == INTERVAL_MONTHLY) {
            return amount
        }
        if (budgetIntervalType === PeriodType.WEEK && interval == INTERVAL_WEEKLY) {
            return amount
        }
        if (budgetIntervalType === PeriodType.YEAR && interval == INTERVAL_ANNUALLY) {
            return amount
        }

        // The per-day rate divides by the length of the item's first interval, or of the item
        // itself when it ends sooner, so an open-ended item is not spread over the indefinite end
        // date. The divisor is always at least one day.
        val budgetItemDays = DateUtil.calculateDaysBetween(intervalStartDate, intervalEndDate)
        // The max guards against the 0 that getIntervalEnd returns when containsDate fails, such
        // as for an item whose start equals its end. With the guard, the first interval ends no
        // earlier than the start.
        val firstIntervalEnd = max(getIntervalEnd(intervalStartDate), intervalStartDate)
        val intervalDays = max(1, DateUtil.calculateDaysBetween(intervalStartDate, min(intervalEndDate, DateUtil.incrementDate(firstIntervalEnd))))
        // The per-day rate is rounded up, which for a negative amount means toward zero. For
        // example, 700 over a 7-day first interval gives 100 per day; 1000 over 7 days gives 143.
        val amountPerDay = ceil((amount / intervalDays.toFloat()).toDouble()).toFloat()

        val budgetPeriodDays = budgetPeriod.periodType.getDaysInPeriodContaining(budgetPeriod.startDate)
        // The amount covers no more days than the item's whole range. For an open-ended item the
        // period's length is therefore the limit; for example, 30 days at 100 gives 3000.
        val validDays = min(budgetItemDays, budgetPeriodDays)

        // calculate amount
        amt = (amountPerDay * validDays).toLong()
        // calculate currency
        if (inCurrency != null) {
            // Conversion uses the account's currency when an account is set, and falls back to the
            // category's currency otherwise. With neither, the amount is returned unconverted.
            var category = account
            if (category != null) {
                amt = CurrencyUtil.convertValue(amt, category.getCurrencyType(), inCurrency)
            } else {
                category = transferAccount
                if (category != null) {
                    amt = CurrencyUtil.convertValue(amt, category.getCurrencyType(), inCurrency)
                }
            }
        }
        return amt
    }

    fun setBudgetPeriod(budgetPeriod: BudgetPeriod) {
        // The when is used as an expression, so it must cover every PeriodType. A new period type
        // needs a branch here.
        setInterval(when (budgetPeriod.periodType) {
            PeriodType.WEEK -> INTERVAL_WEEKLY
            PeriodType.BIWEEK -> INTERVAL_BI_WEEKLY
            PeriodType.MONTH -> INTERVAL_MONTHLY
            PeriodType.YEAR -> INTERVAL_ANNUALLY
        })
        // The dates go through the property setters, so they are persisted, and an end of zero or
        // less becomes INDEFINITE_END_DATE.
        intervalStartDate = budgetPeriod.startDate
        intervalEndDate = budgetPeriod.endDate
    }

    /**
     * A compact debugging form built from the amount and the raw budget and category parameters,
     * not from the resolved objects.
     */
    override fun toString(): String {
        val sb = StringBuffer("budgetitem:")
        sb.append("amt:").append(getAmount()).append("; ")
        sb.append("bdgt:").append(getParameter("bdgtid")).append("; ")
        sb.append("cat:").append(getParameter("cat")).append("; ")
        sb.append("catid:").append(getParameter("catid")).append("; ")
        return sb.toString()
    }

    /**
     * A readable description. It needs a category and falls back to a fixed message when none
     * resolves.
     */
    fun toString(dateFmt: CustomDateFormat): String {
        val cat = transferAccount ?: return "invalid budget item (no category)"
        // The amount's sign picks the wording: a negative amount reads "from" the category and
        // "to" the account, and a non-negative amount reads the other way.
        val expense = amount < 0
        val sb = StringBuffer()
        sb.append(cat.currencyType!!.formatFancy(amount, '.'))
        sb.append(if (expense) " from " else " to ")
        sb.append(cat)
        val acct = account
        if (acct != null) {
            sb.append(if (expense) " to " else " from ")
            sb.append(acct)
        }
        sb.append(" starting on ")
        sb.append(dateFmt.format(intervalStartDate))
        when (interval) {
            INTERVAL_DAILY -> sb.append(" repeating daily")
            INTERVAL_WEEKLY -> sb.append(" repeating every week")
            INTERVAL_BI_WEEKLY -> sb.append(" repeating bi-weekly")
            INTERVAL_TRI_WEEKLY -> sb.append(" repeating every three weeks")
            INTERVAL_SEMI_MONTHLY -> sb.append(" repeating twice a month")
            INTERVAL_MONTHLY -> sb.append(" repeating monthly")
            INTERVAL_BI_MONTHLY -> sb.append(" repeating bi-monthly")
            INTERVAL_TRI_MONTHLY -> sb.append(" repeating every three months")
            INTERVAL_SEMI_ANNUALLY -> sb.append(" repeating twice a year")
            INTERVAL_ANNUALLY -> sb.append(" repeating yearly")
            INTERVAL_ONCE_WEEKLY -> sb.append(" once every week")
            INTERVAL_ONCE_BI_WEEKLY -> sb.append(" once every two weeks")
            INTERVAL_ONCE_TRI_WEEKLY -> sb.append(" once every three weeks")
            INTERVAL_ONCE_SEMI_MONTHLY -> sb.append(" twice per month")
            INTERVAL_ONCE_MONTHLY -> sb.append(" once every month")
            INTERVAL_ONCE_BI_MONTHLY -> sb.append(" once every two months")
            INTERVAL_ONCE_TRI_MONTHLY -> sb.append(" once every three months")
            INTERVAL_ONCE_SEMI_ANNUALLY -> sb.append(" twice every year")
            INTERVAL_ONCE_ANNUALLY -> sb.append(" once every year")
        }
        // The end is shown only when it is a real date, meaning above 0 and below
        // INDEFINITE_END_DATE.
        if (intervalEndDate > 0 && intervalEndDate < INDEFINITE_END_DATE) {
            sb.append(" ending on ")
            sb.append(dateFmt.format(intervalEndDate))
        }
        return sb.toString()
    }

    /**
     * The range uses the raw stored dates, so an open-ended item reaches INDEFINITE_END_DATE.
     */
    val dateRange: DateRange
        get() = DateRange(intervalStartDate, intervalEndDate)

    /**
     * This tag identifies the item's type to the sync layer; changing it would separate the item
     * from records stored under the old value.
     */
    override fun getSyncItemType(): String {
        return SYNCABLE_TYPE_VALUE
    }

    companion object {
        const val SYNCABLE_TYPE_VALUE = "bdgtitem"
        /**
         * The repeating kinds 0 to 10 are spread over time: getIntervalProration gives them
         * fractional counts and getAmountRelativeToPeriod prorates them by day.
         */
        const val INTERVAL_NO_REPEAT = 0
        const val INTERVAL_DAILY = 1
        const val INTERVAL_WEEKLY = 2
        const val INTERVAL_BI_WEEKLY = 3
        const val INTERVAL_TRI_WEEKLY = 4
        const val INTERVAL_SEMI_MONTHLY = 5
        const val INTERVAL_MONTHLY = 6
        const val INTERVAL_BI_MONTHLY = 7
        const val INTERVAL_TRI_MONTHLY = 8
        const val INTERVAL_SEMI_ANNUALLY = 9
        const val INTERVAL_ANNUALLY = 10
        /**
         * The ONCE_ kinds, 52 to 60, share their boundaries with the repeating kinds. However,
         * getIntervalProration counts whole occurrences for them instead of fractions.
         */
        const val INTERVAL_ONCE_WEEKLY = 52
        const val INTERVAL_ONCE_BI_WEEKLY = 53
        const val INTERVAL_ONCE_TRI_WEEKLY = 54
        const val INTERVAL_ONCE_SEMI_MONTHLY = 55
        const val INTERVAL_ONCE_MONTHLY = 56
        const val INTERVAL_ONCE_BI_MONTHLY = 57
        const val INTERVAL_ONCE_TRI_MONTHLY = 58
        const val INTERVAL_ONCE_SEMI_ANNUALLY = 59
        const val INTERVAL_ONCE_ANNUALLY = 60

        /**
         * The stored end of an item with no end. Setting an end of 0 or less maps to it, and
         * toString treats any end at or above it as open.
         */
        const val INDEFINITE_END_DATE = 30000000

        /**
         * Read once, when the companion object is initialized; itemWasUpdated uses it as the
         * default start.
         */
        private val today = DateUtil.strippedDateInt
        private val defaultDtFmt = CustomDateFormat("Y/M/D")
    }
}
