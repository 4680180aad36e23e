package com.pelnovia.apps.md.view.gui.moneyforesight

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.pelnovia.model.TransactionSet
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTransactionsTableModel
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import javax.swing.SwingWorker

/**
 * Runs one forecast calculation at a time on a SwingWorker and notifies listeners when it starts
 * and when it finishes.
 */
class DataSetManager @JvmOverloads constructor(val accountHelper: AccountHelper, var forecastTransactionsTableModel: ForecastTransactionsTableModel? = null) {

    private val resetListeners = mutableListOf<ForesightCalculationListener>()

    private var counter = 0

    private val forecastedAccounts = HashSet<Account>()

    private var swingWorker: SwingWorker<Void, Void>? = null

    // Held by a worker while its calculation runs, so a cancelled worker can be waited for.
    private val calculationLock = Any()

    @Synchronized
    fun refresh(accounts: Collection<Account>, futurePeriod: FuturePeriod, reminderSet: ReminderSet, transactionSet: TransactionSet,
                referenceCurrency: CurrencyType, includeOverdueReminders: Boolean, showTotalPlotLine: Boolean) {

        // Any previous calculation must be fully stopped before the account set and table model
        // are reset, or its results could mix with the new ones.
        cancelExistingWorker()

        forecastedAccounts.clear();
        forecastedAccounts.addAll(accounts);

        forecastTransactionsTableModel?.let {
            it.clear();
        }

        val data = ForesightForecastCalculation(accountHelper, accounts, DateUtil.getStrippedDateInt(), futurePeriod.futureDate, reminderSet,
                forecastTransactionsTableModel,
                includeOverdueReminders, transactionSet, referenceCurrency)
        // tell the listeners that we have new data so they can prepare to accept it
        resetListeners.forEach { it.foresightCalculationReset(data) }

        // run the calculation in the background and publish the result when done
        val worker = object : SwingWorker<Void, Void>() {
            override
            fun doInBackground(): Void? {
                synchronized(calculationLock) {
                    if (!isCancelled) {
                        data.calculate()
                    }
                }
                return null
            }

            override
            fun done() {
                // A cancelled worker must not publish stale results over a newer calculation.
                if (isCancelled) {
                    return
                }
                // move data into the main dataset
                data.addTimeSeriesToDataSet(showTotalPlotLine)
                data.result = data.transactionSumAccumulator

                // let the listeners pick up the finished calculation
                resetListeners.forEach { it.foresightCalculationFinished(data) }
            }
        }
        worker.execute()

        swingWorker = worker

    }

    private fun cancelExistingWorker() {
        // Clearing the field first means a second call does nothing for the same worker.
        val worker = swingWorker ?: return
        swingWorker = null
        worker.cancel(true)

        // wait for the cancelled worker to finish
        try {
            // Blocks until the old worker has ended. Its exceptions are expected after cancel and
            // are ignored, but the interrupt flag is restored.
            worker.get()
        } catch (ignored: InterruptedException) {
            Thread.currentThread().interrupt();
        } catch (ignored: ExecutionException) {
        } catch (ignored: CancellationException) {
        }
        // get() returns at once for a cancelled worker, so also wait until its calculation has left the lock.
        synchronized(calculationLock) {
        }

    }

    @Synchronized
    fun clear() {
        cancelExistingWorker()
    }

    @Synchronized
    fun affectsCurrentDataSet(parentTxn: ParentTxn): Boolean {
        if (forecastedAccounts.contains(parentTxn.account)) {
            return true
        }
        parentTxn.allSplits.forEach({
            if (forecastedAccounts.contains(it.account)) {
                return true
            }
        })
        return false
    }

    fun addCalculationListener(resetListener: ForesightCalculationListener) {
        resetListeners.add(resetListener)
    }

}
