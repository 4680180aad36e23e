/*
 * Finds the book's reminders by filtering the items of type "reminder", and answers queries for a
 * given day and for overdue dates. Adding and removing only log the item with the AccountBook
 * while holding its lock. Listeners are told about changes only when a notify method is called.
 * Auto-commit turns due reminder occurrences into new transactions and marks each date
 * acknowledged, so later passes skip it. It can run for every reminder through
 * autoCommitReminders, or for one reminder through notifyReminderModified.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import java.util.Calendar
import java.util.Collections
import java.util.Date

class ReminderSet(val accountBook: AccountBook) {
    /**
     * Listeners are kept in the order they were added, and adding one twice makes it receive each
     * notification twice.
     */
    private val listeners = ArrayList<ReminderListener>()

    /**
     * A null reminder is ignored. Adding is logged as a modification and does not notify
     * listeners.
     */
    fun addReminder(r: Reminder?) {
        if (r != null) {
            synchronized(accountBook) {
                accountBook.logModifiedItem(r)
            }
        }
    }

    /**
     * A null reminder throws here, unlike addReminder.
     */
    fun removeReminder(r: Reminder?) {
        synchronized(accountBook) {
            accountBook.logRemovedItem(r!!)
        }
    }

    /**
     * A negative autoCommitDays turns auto-commit off. Otherwise past-due dates are committed
     * first, then upcoming days.
     */
    private fun checkAutoCommits(reminder: Reminder) {
        if (reminder.autoCommitDays < 0) return

        var wasModified = false
        val cal = Calendar.getInstance()
        // Each commit passes saveReminder false, so the reminder is synced at most once, at the
        // end.
        val dates = reminder.getPastDueDates(cal)
        for (date in dates) {
            this.autoCommitReminder(date, reminder, false)
            wasModified = true
        }
        val autoCommitRange = reminder.autoCommitDays
        if (autoCommitRange >= 0) {
            // now run the days within the autocommit range, starting tomorrow
            DateUtil.setCalendarDate(cal, DateUtil.strippedDateInt)
            cal.add(Calendar.DAY_OF_MONTH, 1)
            for (i in 0..<autoCommitRange) {
                // commit only dates not yet acknowledged on which the reminder occurs
                if (!reminder.hasBeenAcknowledged(cal.time)) {
                    if (reminder.occursOnDate(cal)) {
                        this.autoCommitReminder(cal.time, reminder, false)
                        wasModified = true
                    }
                }

                cal.add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        if (wasModified) {
            reminder.syncItem()
        }
    }

    /**
     * The whole pass holds the accountBook lock and walks a fresh list from getAllReminders.
     */
    fun autoCommitReminders() {
        synchronized(accountBook) {
            for (r in getAllReminders()) {
                checkAutoCommits(r)
            }
        }
    }

    private fun autoCommitReminder(date: Date, txnRmdr: Reminder, saveReminder: Boolean) {
        // The new transaction gets the id "<reminder uuid>.<date int>", so each occurrence date
        // maps to one id. The parent and all its splits get oldTxnID -1.
        val ptxn = txnRmdr.transaction.duplicateAsNew()
        val txnDate = DateUtil.convertDateToInt(date)
        ptxn.setParameter("id", txnRmdr.uuid + "." + txnDate)
        ptxn.oldTxnID = -1
        ptxn.setDateInt(txnDate)
        ptxn.setTaxDateInt(txnDate)
        ptxn.clearedStatus = AbstractTxn.ClearedStatus.UNRECONCILED
        for (i in 0..<ptxn.splitCount) {
            val split = ptxn.getSplit(i)
            split!!.oldTxnID = -1
        }

        val loanPayment = txnRmdr.isLoanReminder
        var loanAccount: Account? = null
        // For loan reminders, the principal, interest and escrow values come from the loan
        // account's current payment schedule rather than from the template.
        if (loanPayment) {
            val loanFields = LoanFields()
            loanFields.loadFromTransaction(ptxn)
            loanAccount = loanFields.loanAccount
            val payments = loanAccount!!.paymentSchedule
            loanFields.principalAmount = payments.nxtPrincipal
            loanFields.interestAmount = payments.nxtInterest
            loanFields.interestCategory = loanAccount.getInterestAccount()
            loanFields.escrowAmount = loanAccount.getEscrowPayment()
            loanFields.escrowAccount = loanAccount.getEscrowAccount()
            loanFields.saveToTransaction(ptxn)
        }

        // convert all the splits into unreconciled
        // at the same time double-check their currencies
        val parentCurr = ptxn.account.currencyType
        for (i in 0..<ptxn.splitCount) {
            val split = ptxn.getSplit(i)
            if (split != null) {
                split.clearedStatus = AbstractTxn.ClearedStatus.UNRECONCILED
                val splitCurr = split.account.currencyType
                // have to recompute the split amount
                if (splitCurr != parentCurr) {
                    split.setAmount(
                        CurrencyUtil.convertValue(-split.parentAmount, parentCurr, splitCurr, txnDate),
                        -split.parentAmount
                    )
                } else {
                    split.takeAmounts(split)
                }
            }
        }
        // VAT is applied only when the root account has "use_vat" set. Any failure is printed and
        // the commit continues.
        try {
            if (accountBook.getRootAccount().getBooleanParameter("use_vat", false)) {
                TxnUtil.applyVAT(ptxn)
            }
        } catch (e: Exception) {
            System.err.println("Error checking VAT/GST settings: $e")
            e.printStackTrace(System.err)
        }
        var chk = ptxn.checkNumber
        // A check number wrapped in angle brackets is replaced with the next check number of the
        // owning account. Splits do the same with their own accounts.
        if (chk.startsWith("<") && chk.endsWith(">")) {
            val acct = ptxn.account
            ptxn.setCheckNumber(acct.nextCheckNumber.toString())
        }
        for (i in 0..<ptxn.splitCount) {
            val split = ptxn.getSplit(i)
            chk = split!!.checkNumber
            if (chk.startsWith("<") && chk.endsWith(">")) {
                val acct = split.account
                split.checkNumber = acct.nextCheckNumber.toString()
            }
        }
        // The transaction is synced before the date is marked acknowledged. The reminder itself is
        // synced only when saveReminder is true.
        ptxn.syncItem()
        txnRmdr.setAcknowledgedInt(txnDate)
        if (saveReminder) txnRmdr.syncItem()
    }

    fun addReminderListener(listener: ReminderListener) {
        listeners.add(listener)
    }

    fun removeReminderListener(listener: ReminderListener) {
        listeners.remove(listener)
    }

    fun notifyReminderAdded(r: Reminder) {
        for (rl in listeners) {
            // Each listener is called inside its own try, so one that throws does not stop the
            // others.
            try {
                rl.reminderAdded(r)
            } catch (th: Throwable) {
                th.printStackTrace(System.err)
            }
        }
    }

    fun notifyReminderModified(r: Reminder, checkAutoCommit: Boolean) {
        for (rl in listeners) {
            try {
                rl.reminderModified(r)
            } catch (th: Throwable) {
                th.printStackTrace(System.err)
            }
        }
        // The auto-commit check runs after all listeners and does not take the accountBook lock
        // here.
        if (checkAutoCommit) checkAutoCommits(r)
    }

    fun notifyReminderRemoved(r: Reminder) {
        for (rl in listeners) {
            try {
                rl.reminderRemoved(r)
            } catch (th: Throwable) {
                th.printStackTrace(System.err)
            }
        }
    }

    /**
     * A null day throws. The caller's calendar is rewritten in place from its date int, and
     * occurrences already acknowledged on that date are left out.
     */
    fun getRemindersOnDay(day: Calendar?): MutableList<Reminder> {
        val list: MutableList<Reminder> = ArrayList<Reminder>()
        val dt = DateUtil.convertCalToInt(day!!)
        DateUtil.setCalendarDate(day, dt)

        for (item in accountBook.getItemsWithType("reminder")) {
            if (item is Reminder) {
                val r = item
                if (r.occursOnDate(day) && !r.hasBeenAcknowledgedInt(dt)) {
                    list.add(r)
                }
            }
        }
        return list
    }

    fun getOverdueItems(today: Calendar?): MutableList<DateReminderPair> {
        val list: MutableList<DateReminderPair> = ArrayList<DateReminderPair>()
        for (item in accountBook.getItemsWithType("reminder")) {
            if (item is Reminder) {
                // Each past-due date of each reminder gives one pair, and the list is sorted by
                // the pairs' natural order.
                val dates = item.getPastDueDates(today)
                for (d in dates) {
                    list.add(DateReminderPair(DateUtil.convertDateToInt(d), item))
                }
            }
        }
        Collections.sort(list)
        return list
    }

    /**
     * Each call builds a new list, so callers may change it without touching the book.
     */
    fun getAllReminders(): MutableList<Reminder> {
        val list: MutableList<Reminder> = ArrayList<Reminder>()
        for (item in accountBook.getItemsWithType("reminder")) {
            if (item is Reminder) {
                list.add(item)
            }
        }
        return list
    }

    fun clearListeners() {
        this.listeners.clear()
    }

    fun getEventsInDay(queryDay: Calendar): MutableList<Reminder> {
        val list: MutableList<Reminder> = ArrayList<Reminder>()
        // Strips the time from the caller's calendar in place. Unlike getRemindersOnDay, this list
        // keeps occurrences that were already acknowledged.
        queryDay.setTime(DateUtil.stripTimeFromDate(queryDay.getTime()))
        for (item in accountBook.getItemsWithType("reminder")) {
            if (item is Reminder) {
                val r = item
                if (r.occursOnDate(queryDay)) {
                    list.add(r)
                }
            }
        }
        return list
    }
}
