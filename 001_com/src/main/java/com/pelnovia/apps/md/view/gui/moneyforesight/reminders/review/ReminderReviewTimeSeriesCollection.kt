/*
 * Builds two running-total time series over a date range, one from recorded transactions and one
 * from scheduled transaction reminders, and hands them to registered listeners. Each refresh call
 * stops any earlier worker, then starts a SwingWorker that walks the range one day at a time on a
 * background thread. For each day it converts every matching amount into a reference currency and
 * adds it to, or subtracts it from, the totals in a fresh GraphData. When the worker finishes,
 * done copies both series into the GraphData's TimeSeriesCollection, actual first and reminders
 * second as getSeriesIndex expects, and passes the GraphData to every listener.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.pelnovia.model.TransactionSet
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.AsyncTimeSeries
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightDates
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightGraphValue
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import javax.swing.SwingWorker
import org.jfree.data.time.TimeSeries
import org.jfree.data.time.TimeSeriesCollection

/**
 * Registered [ReminderReviewDataListener]s get updates whenever new data is calculated
 * by [refresh].
 */
class ReminderReviewTimeSeriesCollection {
    /**
     * Holds one refresh's settings and results; a new instance is made per refresh, so a worker
     * never shares it with earlier runs. The totals start at 0.0, and the collection stays empty
     * until the worker's done step fills it.
     */
    class GraphData(
        var referenceCurrencyType: CurrencyType,
        val categoryCentric: CategoryCentric = CategoryCentric.INCOME,
        val includedCategoryIds: Set<String> = HashSet()
    ) {
        /**
         * Running total of matched recorded transactions in the reference currency, moved up or
         * down by updateActualTimeSeries according to categoryCentric; reminderTotal is kept the
         * same way by updateReminderTimeSeries.
         */
        var actualTotal = 0.0
        var reminderTotal = 0.0

        val timeSeriesCollection: TimeSeriesCollection = TimeSeriesCollection()
        val actualSpendingTimeSeries = AsyncTimeSeries(
            ACTUAL_TIME_SERIES_NAME,
            TimeSeries(
                ACTUAL_TIME_SERIES_NAME
            )
        )
        val remindersTimeSeries = AsyncTimeSeries(
            REMINDERS_TIME_SERIES_NAME,
            TimeSeries(
                REMINDERS_TIME_SERIES_NAME
            )
        )
    }

    /** The current [SwingWorker] for refreshing data in this time series */
    private var swingWorker: SwingWorker<Void, Void>? = null

    /**
     * Synchronized so that two callers cannot both cancel and replace the worker at once.
     * startDate is included and endDate is not; if startDate is not below endDate, only one
     * closing point at startDate is written to each series.
     */
    @Synchronized
    fun refresh(
        startDate: Int,
        endDate: Int,
        reminderSet: ReminderSet,
        transactionSet: TransactionSet,
        newReferenceCurrencyType: CurrencyType,
        categoryIDs: Set<String>,
        categoryCentric: CategoryCentric
    ) {
        cancelExistingWorker()

        val worker = object : SwingWorker<Void, Void>() {
            // categoryIDs is copied with toMutableSet, so later changes to the caller's set do not
            // reach this worker.
            val data: GraphData = GraphData(
                newReferenceCurrencyType,
                categoryCentric,
                categoryIDs.toMutableSet()
            )
            var rollingDate: Int = startDate

            override fun doInBackground(): Void? {
                while (rollingDate < endDate) {
                    // Checked once per day, so a cancelled worker stops before writing the next
                    // day's points, while a day already under way finishes.
                    if (isCancelled) return null

                    // Add running total at start of day
                    data.actualSpendingTimeSeries.addOrUpdate(
                        ForesightGraphValue(
                            rollingDate,
                            data.actualTotal
                        )
                    )
                    data.remindersTimeSeries.addOrUpdate(
                        ForesightGraphValue(
                            rollingDate,
                            data.reminderTotal
                        )
                    )

                    // Add 0 value at the end of the day for transactions later that day
                    addZeroValueTransactionToTimeSeries(rollingDate)

                    // Process all transactions / reminders
                    processRemindersForDay(reminderSet, rollingDate)
                    // Both steps come after the start-of-day points, so each date's first point
                    // holds the total carried in from earlier days. They feed separate totals, so
                    // their order does not change either series.
                    processTransactionsForDay(transactionSet, rollingDate)

                    // Advances one day; the loop ends once the date reaches endDate.
                    rollingDate = DateUtil.incrementDate(rollingDate, 0, 0, 1)
                }

                // Add final running total at end of time series
                data.actualSpendingTimeSeries.addOrUpdate(
                    ForesightGraphValue(
                        rollingDate,
                        data.actualTotal
                    )
                )
                // This closing point sits at the first date not processed and carries the final
                // totals, so the last day's activity shows as a step at the end.
                data.remindersTimeSeries.addOrUpdate(
                    ForesightGraphValue(
                        rollingDate,
                        data.reminderTotal
                    )
                )

                return null
            }

            // SwingWorker runs done on the event dispatch thread after doInBackground ends, so
            // listeners are called on that thread. The series are flushed before listeners are
            // told, so they receive a filled collection.
            override fun done() {
                updateDataSet()
                notifyDataListener(data)
            }

            private fun processRemindersForDay(
                reminderSet: ReminderSet,
                localDate: Int,
            ) {
                val day = ForesightDates.getCalendarFor(localDate)
                // Only reminders of type TRANSACTION count. The reminder's own transaction and
                // then each of its splits go to addReminderTransactionValue, which keeps only
                // those whose account is in the included set.
                reminderSet.getEventsInDay(day).stream()
                    .filter { rem: Reminder -> rem.getReminderType() == Reminder.Type.TRANSACTION }
                    .forEach { reminder: Reminder ->
                        val parentTxn = reminder.transaction
                        addReminderTransactionValue(localDate, parentTxn)

                        parentTxn.allSplits.forEach { splitTxn ->
                            addReminderTransactionValue(
                                localDate,
                                splitTxn
                            )
                        }
                    }
            }

            private fun processTransactionsForDay(
                transactionSet: TransactionSet,
                localDate: Int,
            ) {
                // Selects transactions dated this exact day whose account UUID is in the included
                // category set.
                val search: TxnSearch = object : TxnSearch {
                    override fun matches(txn: Txn): Boolean {
                        return isExpenseOrIncome(txn) && txn.dateInt == localDate
                    }

                    override fun matchesAll(): Boolean {
                        return false
                    }

                    // Checks only whether the account UUID is in includedCategoryIds; the
                    // account-type check happens later, in addActualTransactionValue.
                    private fun isExpenseOrIncome(txn: Txn): Boolean {
                        val account = txn.account
                        return data.includedCategoryIds.contains(account.getUUID())
                    }
                }
                transactionSet.getListOfTxnNodes(search)
                    .forEach { txn: Txn -> addActualTransactionValue(localDate, txn) }
            }

            // Calls both update helpers with 0.0, which leaves the totals unchanged but writes a
            // point for this date holding the current totals.
            private fun addZeroValueTransactionToTimeSeries(localDate: Int) {
                updateActualTimeSeries(localDate, 0.0)
                updateReminderTimeSeries(localDate, 0.0)
            }

            private fun addReminderTransactionValue(
                localDate: Int,
                txn: Txn,
            ) {
                val txnAccount = txn.account
                // Skips amounts whose account is not in the included set; unlike
                // addActualTransactionValue, it does not check the account type.
                if (data.includedCategoryIds.contains(txnAccount.getUUID())) {
                    // Convert from account currency to reference currency type
                    val transactionValueInAccountCurrency = txn.value
                    val accountCurrencyType = txnAccount.getCurrencyType()
                    // convertValue returns a long amount in the reference currency, and
                    // getDoubleValue turns it into the decimal value that is plotted.
                    val txnValueInRefCurrencyAsLong = CurrencyUtil.convertValue(
                        transactionValueInAccountCurrency,
                        accountCurrencyType,
                        data.referenceCurrencyType
                    )
                    val txnValueInRefCurrencyAsDouble =
                        data.referenceCurrencyType.getDoubleValue(txnValueInRefCurrencyAsLong)
                    updateReminderTimeSeries(localDate, txnValueInRefCurrencyAsDouble)
                }
            }

            private fun addActualTransactionValue(
                localDate: Int,
                txn: Txn,
            ) {
                // Only consider expenses / incomes
                val txnAccount = txn.account
                // Returns early for any account that is neither EXPENSE nor INCOME, so a
                // transaction that passed the search can still be skipped here.
                if (txnAccount.getAccountType() != Account.AccountType.EXPENSE &&
                    txnAccount.getAccountType() != Account.AccountType.INCOME
                ) {
                    return
                }
                // Convert from account currency to reference currency type
                val transactionValueInAccountCurrency = txn.value
                val accountCurrencyType = txnAccount.getCurrencyType()
                val txnValueInRefCurrencyAsLong = CurrencyUtil.convertValue(
                    transactionValueInAccountCurrency,
                    accountCurrencyType,
                    data.referenceCurrencyType
                )
                val txnValueInRefCurrencyAsDouble =
                    data.referenceCurrencyType.getDoubleValue(txnValueInRefCurrencyAsLong)
                updateActualTimeSeries(localDate, txnValueInRefCurrencyAsDouble)
            }

            private fun updateReminderTimeSeries(
                localDate: Int,
                txnValueInRefCurrencyAsDouble: Double,
            ) {
                // EXPENSE adds the amount and INCOME subtracts it. For example, with a total of
                // 10.0 and an amount of 2.5, EXPENSE gives 12.5 and INCOME gives 7.5. Any other
                // categoryCentric value leaves the total unchanged but still writes a point.
                when (data.categoryCentric) {
                    CategoryCentric.EXPENSE -> data.reminderTotal += txnValueInRefCurrencyAsDouble
                    CategoryCentric.INCOME -> data.reminderTotal -= txnValueInRefCurrencyAsDouble
                    else -> {
                        // do nothing
                    }
                }

                // A point for this date is written after every amount, so the series ends each day
                // on the latest running total.
                data.remindersTimeSeries.addOrUpdate(
                    ForesightGraphValue(
                        localDate,
                        data.reminderTotal
                    )
                )
            }

            private fun updateActualTimeSeries(
                localDate: Int,
                txnValueInRefCurrencyAsDouble: Double,
            ) {
                // Same sign rule as updateReminderTimeSeries, applied to actualTotal.
                when (data.categoryCentric) {
                    CategoryCentric.EXPENSE -> data.actualTotal += txnValueInRefCurrencyAsDouble
                    CategoryCentric.INCOME -> data.actualTotal -= txnValueInRefCurrencyAsDouble
                    else -> {
                        // do nothing
                    }
                }

                data.actualSpendingTimeSeries.addOrUpdate(
                    ForesightGraphValue(
                        localDate,
                        data.actualTotal
                    )
                )
            }

            private fun updateDataSet() {
                // Clearing first means repeated calls cannot leave stale series behind. The add
                // order gives the actual series index 0 and the reminders series index 1, which
                // getSeriesIndex relies on.
                data.timeSeriesCollection.removeAllSeries()
                data.timeSeriesCollection.addSeries(
                    data.actualSpendingTimeSeries.flushToTimeSeries()
                )
                data.timeSeriesCollection.addSeries(
                    data.remindersTimeSeries.flushToTimeSeries()
                )
            }
        }
        worker.execute()
        // The worker is stored once started, so the next refresh call can cancel it.
        this.swingWorker = worker
    }

    /**
     * Stops the previous worker before a new one is built; refresh calls it while holding the
     * lock.
     */
    private fun cancelExistingWorker() {
        val worker = swingWorker ?: return

        // The field is cleared before cancelling, so it never points to a cancelled worker.
        this.swingWorker = null
        // Passing true allows the background thread to be interrupted as well as marking the
        // worker cancelled.
        worker.cancel(true)
        try {
            // get on a cancelled worker throws CancellationException, which is caught below. An
            // interrupt of the calling thread is passed on by setting its interrupt flag again.
            worker.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (ignored: ExecutionException) {
            // Workers that have been cancelled will throw an exception
        } catch (ignored: CancellationException) {
            // Workers that have been cancelled will throw an exception
        }
    }

    /**
     * Plain ArrayList: duplicates are kept, so a listener added twice is notified twice, and no
     * removal method exists.
     */
    private val listeners: MutableList<ReminderReviewDataListener> = ArrayList()
    /**
     * Assign a listener to respond to updates about data changes after [refresh] is called.
     */
    fun addDataListener(listener: ReminderReviewDataListener) {
        this.listeners.add(listener)
    }

    /**
     * Called from the worker's done step with the finished GraphData.
     */
    fun notifyDataListener(data: GraphData) {
        this.listeners.forEach { it.reminderDataUpdated(data) }
    }

    /**
     * Maps a series name to its position in GraphData.timeSeriesCollection; null or any other name
     * gives -1.
     */
    fun getSeriesIndex(timeSeriesName: String?): Int = when (timeSeriesName) {
        ACTUAL_TIME_SERIES_NAME -> 0
        REMINDERS_TIME_SERIES_NAME -> 1
        else -> -1
    }

    /**
     * These names label the AsyncTimeSeries and TimeSeries made in GraphData and are matched by
     * getSeriesIndex.
     */
    companion object {
        const val ACTUAL_TIME_SERIES_NAME = "Actual"
        const val REMINDERS_TIME_SERIES_NAME = "Reminders"
    }
}
