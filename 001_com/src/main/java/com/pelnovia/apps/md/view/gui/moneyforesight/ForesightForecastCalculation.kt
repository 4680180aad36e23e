/*
 * Builds a day-by-day balance forecast for a set of accounts. It produces one chart time series
 * for each visible account, an optional total series, and, when a table model is given, rows for a
 * forecast table. calculate() works in order. It first adds hidden credit card accounts whose
 * payment account is being forecast, then groups transaction reminders by account. Next it seeds
 * each series with the current balance, plus overdue reminders when asked. Finally it walks each
 * day after startDate up to futureDate, applying reminders, dated transactions and credit card
 * statement and payment events. addTimeSeriesToDataSet must run after calculate to move the series
 * into dataSet and assign series indexes.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TransactionSet
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountNameComparator
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder.CreditCardReminderInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTableRow
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTableRowFactory
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTransactionsTableModel
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.ReminderUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumAccumulator
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil

import java.util.Calendar
import java.util.TreeMap
import java.util.function.Consumer
import java.util.function.Supplier

import org.jfree.data.time.TimeSeries
import org.jfree.data.time.TimeSeriesCollection

/**
 * Dates are ints whose last two digits are the day of month, with the month and year above them
 * (see getStatementDate). A null table model means no rows are built at all. The accounts
 * collection is copied, so adding hidden card accounts does not touch the caller's collection.
 */
class ForesightForecastCalculation (val accountHelper: AccountHelper,
                                    accounts: Collection<Account>,
                                    val startDate: Int,
                                    val futureDate: Int,
                                    val reminderSet: ReminderSet,
                                    val forecastTransactionsTableModel: ForecastTransactionsTableModel? =null,
                                    val includeOverdueReminders: Boolean,
                                    val transactionSet: TransactionSet,
                                    val referenceCurrency: CurrencyType) {
    /**
     * Stays empty until addTimeSeriesToDataSet flushes the collected series into it.
     */
    val dataSet = TimeSeriesCollection()
    /**
     * Sorted by AccountNameComparator, so the order of chart series and of their indexes follows
     * that comparator rather than the order of the accounts passed in.
     */
    private val timeSeriesMap: MutableMap<Account,AccountTimeSeries> = TreeMap(AccountNameComparator())
    /**
     * Filled on each card's statement day during the run; until that day, payments fall back to
     * the book balance as of the most recent real statement date.
     */
    private val creditCardStatementBalancesByAccount: MutableMap<Account,Long> = HashMap()
    /**
     * Filled only by addTimeSeriesToDataSet; when the total line is shown it takes index 0, so
     * account indexes start at 1.
     */
    private val seriesIndexByAccountUUID: MutableMap<String,Int> = HashMap()
    private val totalTimeSeries = AsyncTimeSeries("Total")
    internal val transactionSumAccumulator = TransactionSumAccumulator(txnPredicate)
    /**
     * Running sum, in reference currency, of balance changes of non-hidden accounts only; it feeds
     * totalTimeSeries.
     */
    private var totalBalance = 0.0
    var result: TransactionSumAccumulator? = null
    private val forecastAccounts: MutableSet<Account> = accounts.toMutableSet()
    // Credit card accounts added only because they pay into a forecast account; not shown in the chart or table
    private val hiddenAccountIDs: MutableSet<String> = LinkedHashSet()
    /**
     * Set only by addTimeSeriesToDataSet, so it reads false until that has run.
     */
    var isShowingTotalPlot = false
        private set
    /**
     * Checked once per simulated day; calculate resets it to false on entry, so a cancel set
     * before calling calculate is lost. A cancelled run skips addFinalDates.
     */
    var isCancelled = false

    fun getAccounts() = forecastAccounts

    internal fun calculate() {
        isCancelled = false
        // Must come before both map builds, since each iterates forecastAccounts and the added
        // card accounts need reminders and series too.
        addCreditCardAccountsIfNecessary()
        val remindersByAccountMap = buildRemindersByAccountMap(reminderSet)
        // The loop begins the day after startDate because startDate itself already holds the
        // starting balance from populateTimeSeriesMap.
        var rollingDate = DateUtil.incrementDate(startDate)
        populateTimeSeriesMap(startDate, remindersByAccountMap, includeOverdueReminders)
        while (rollingDate <= futureDate) {
            if (isCancelled) {
                return
            }
            // Puts a total point at the start of every day, so the total line has a value even on
            // days with no activity.
            totalTimeSeries.addOrUpdate(ForesightGraphValue(rollingDate, totalBalance))
            // Iterates over a copy of the keys rather than the live key set of the map.
            for (account in ArrayList(timeSeriesMap.keys)) {
                val remindersForAccount = getRemindersForAccount(account, remindersByAccountMap)
                processAccountForDay(account, remindersForAccount, transactionSet, rollingDate)
            }
            rollingDate = DateUtil.incrementDate(rollingDate)
        }
        // rollingDate is now one day past futureDate, so every series ends with a point just after
        // the forecast range.
        addFinalDates(rollingDate)
    }

    private fun addCreditCardAccountsIfNecessary() {
        accountHelper.getActiveCreditCardAccounts().forEach { addCreditCardAccountIfNecessary(it) }
    }

    private fun addCreditCardAccountIfNecessary(creditCardAccount: Account) {
        // The contains check keeps a card account the caller chose explicitly from being marked
        // hidden.
        if (!forecastAccounts.contains(creditCardAccount) && creditCardAffectsForecast(creditCardAccount)) {
            forecastAccounts.add(creditCardAccount)
            hiddenAccountIDs.add(creditCardAccount.uuid)
        }
    }

    private fun creditCardAffectsForecast(creditCardAccount: Account): Boolean {
        // Cards without reminder info, or whose payment account is blank or not forecast, are left
        // out.
        val creditCardReminderInfo = accountHelper.getCreditCardReminderInfo(creditCardAccount) ?: return false
        return forecastedAccountsContainAccountById(creditCardReminderInfo.paymentAccountUUID)
    }

    private fun forecastedAccountsContainAccountById(accountUUID: String?): Boolean {
        if (StringUtil.isNullOrBlank(accountUUID)) return false
        for (account in forecastAccounts) {
            if (accountUUID == account.uuid) return true
        }
        return false
    }

    private fun getAccountTimeSeriesNonNull(account: Account): AccountTimeSeries {
        val accountTimeSeries = timeSeriesMap[account]
        // Throws for any account without a series, e.g. if used before populateTimeSeriesMap has
        // run for it.
        return accountTimeSeries ?: throw RuntimeException("No accountTimeSeries exists for account " + account.accountName)
    }

    private fun updateTimeSeries(accountTimeSeries: AccountTimeSeries, value: Long, localDate: Int) {
        // The series records the value in account currency and returns its reference-currency
        // amount, which is what gets added to the total.
        val refValue = accountTimeSeries.addTransactionValue(localDate, value)
        val accountUUID = accountTimeSeries.getAccountUUID()
        if (isNotHidden(accountUUID)) {
            totalBalance += refValue
            totalTimeSeries.addOrUpdate(ForesightGraphValue(localDate, totalBalance))
        }
    }

    /**
     * Example: four accounts in the map with one hidden gives 3 visible, so true; two accounts
     * with one hidden gives 1, so false.
     */
    private fun moreThanOneVisibleAccount(): Boolean = timeSeriesMap.size - hiddenAccountIDs.size > 1

    /**
     * With the total line requested but only one visible account, no total series is added and
     * isShowingTotalPlot becomes false.
     */
    internal fun addTimeSeriesToDataSet(showTotalLine: Boolean) {
        var seriesIndex = 0
        if (moreThanOneVisibleAccount() && showTotalLine) {
            dataSet.addSeries(totalTimeSeries.flushToTimeSeries())
            isShowingTotalPlot = true
            seriesIndex++
        } else {
            isShowingTotalPlot = false
        }
        for (accountTimeSeries in timeSeriesMap.values) {
            val accountUUID = accountTimeSeries.getAccountUUID()
            if (isNotHidden(accountUUID)) {
                dataSet.addSeries(accountTimeSeries.flushToTimeSeries())
                // Hidden accounts get no entry, so indexes stay consecutive over visible accounts
                // only.
                seriesIndexByAccountUUID[accountUUID] = seriesIndex++
            }
        }
    }

    private fun recordTransaction(account: Account,
                                  categoryName: String,
                                  type: ForecastTableRow.Type,
                                  txnDescription: String,
                                  txnValueInAccountCurrency: Long,
                                  localDate: Int) {
        val accountTimeSeries = getAccountTimeSeriesNonNull(account)
        updateTimeSeries(accountTimeSeries, txnValueInAccountCurrency, localDate)
        // The Supplier defers building the row until the table model exists and the account is
        // visible; it runs after updateTimeSeries, so the row shows the balance after this
        // transaction.
        addTableRowIfAccountNotHidden(account, Supplier {
            val accountBalanceInAccountCurrency = accountTimeSeries.accountBalanceInAccountCurrency
            ForecastTableRowFactory.futureReminderRow(account,
                    categoryName,
                    type,
                    txnDescription,
                    txnValueInAccountCurrency,
                    accountBalanceInAccountCurrency,
                    localDate)
        })
    }

    private fun addTableRowIfAccountNotHidden(account: Account, rowSupplier: Supplier<ForecastTableRow>) {
        forecastTransactionsTableModel?.let { model ->
            if (isNotHidden(account)) {
                model.addRow(rowSupplier.get())
            }
        }
    }

    /**
     * Returns the starting balance in account currency. The BAL row is added first so that it
     * comes before any overdue reminder rows in the table.
     */
    private fun getCurrentBalanceWithOverdueReminders(account: Account,
                                              startDate: Int,
                                              reminders: Set<Reminder>,
                                              includeOverdueReminders: Boolean): Long {
        addStartingBalanceTableRow(account, startDate)
        if (!includeOverdueReminders) {
            return account.getCurrentBalance()
        }
        var runningBalance = account.getCurrentBalance()
        for (reminder in reminders) {
            // Only reminders that are past due contribute here; future occurrences are applied day
            // by day in calculate.
            if (ReminderUtil.isReminderNotPastDue(reminder)) {
                continue
            }
            val txnValue = getReminderTxnValueForAccount(reminder, account)
            // Zero means neither the parent nor any split of the reminder touches this account.
            if (txnValue == 0L) {
                continue
            }
            val pastDueDates = getPastDueDatesFor(reminder, startDate)
            // Each past-due occurrence is applied once. Example: balance 1000, txnValue -200, two
            // past-due dates gives 600, with rows showing 800 and then 600.
            for (txnDate in pastDueDates) {
                runningBalance += txnValue
                // Copies the running total into a val so the row built for this occurrence keeps
                // this occurrence's balance.
                val balance = runningBalance
                addTableRowIfAccountNotHidden(account, Supplier {
                    val categoryName = determineTransactionCategoryName(reminder, account)
                    val txnDescription = reminder.description
                    ForecastTableRowFactory.overdueReminderRow(account,
                            categoryName,
                            ForecastTableRow.Type.REM,
                            txnDescription,
                            txnValue,
                            balance,
                            txnDate)
                })
            }
        }
        return runningBalance
    }

    /**
     * Each starting balance goes through updateTimeSeries, so totalBalance begins as the sum of
     * the visible accounts' starting balances in reference currency.
     */
    internal fun populateTimeSeriesMap(startDate: Int,
                                       remindersByAccount: Map<Account, Set<Reminder>>,
                                       includeOverdueReminders: Boolean) {
        for (account in forecastAccounts) {
            val timeSeries = AccountTimeSeries(account, referenceCurrency)
            val remindersForAccount = getRemindersForAccount(account, remindersByAccount)
            val startingBalance = getCurrentBalanceWithOverdueReminders(account,
                    startDate,
                    remindersForAccount,
                    includeOverdueReminders)
            updateTimeSeries(timeSeries, startingBalance, startDate)
            timeSeriesMap[account] = timeSeries
        }
    }

    /**
     * The Calendar is set to startDate so the reminder's past-due dates are computed as of the
     * forecast start, then mapped into the int date form.
     */
    private fun getPastDueDatesFor(reminder: Reminder, startDate: Int): List<Int> {
        val cal = Calendar.getInstance()
        DateUtil.setCalendarDate(cal, startDate)
        return reminder.getPastDueDates(cal).stream().map(ForesightForecastCalculationGetPastDueDatesForClosure).toList()
    }

    private fun addStartingBalanceTableRow(account: Account, startDate: Int) {
        addTableRowIfAccountNotHidden(account, Supplier {
            ForecastTableRowFactory.currentBalanceRow(account, startDate, ForecastTableRow.Type.BAL)
        })
    }

    /**
     * Every forecast account gets an entry, possibly empty. Each TRANSACTION reminder is filed
     * under its parent account and under every split account present in the map. Other reminder
     * types and accounts not forecast are ignored. Sets keep one entry when the parent and a split
     * share an account.
     */
    internal fun buildRemindersByAccountMap(reminderSet: ReminderSet): Map<Account, Set<Reminder>> {
        val remindersByAccountMap = HashMap<Account, MutableSet<Reminder>>()
        for (account in forecastAccounts) {
            remindersByAccountMap[account] = HashSet()
        }
        for (reminder in reminderSet.getAllReminders()) {
            if (reminder.reminderType != Reminder.Type.TRANSACTION) {
                continue
            }
            val parentTxn = reminder.transaction
            val parentTxnAccount = parentTxn.account
            addReminderForAccount(reminder, parentTxnAccount, remindersByAccountMap)
            val splitCount = parentTxn.splitCount
            for (i in 0 until splitCount) {
                val splitTxn = parentTxn.getSplit(i)
                val splitTxnAccount = splitTxn.account
                addReminderForAccount(reminder, splitTxnAccount, remindersByAccountMap)
            }
        }
        return remindersByAccountMap
    }

    /**
     * A null set means the account is not forecast, so the reminder is dropped for it.
     */
    private fun addReminderForAccount(reminder: Reminder, account: Account, remindersByAccountMap: Map<Account, MutableSet<Reminder>>) {
        val remindersForAccount = remindersByAccountMap[account]
        remindersForAccount?.add(reminder)
    }

    /**
     * The zero-value point comes first so every account has a point each day. Credit card handling
     * comes last, so a statement balance taken today includes today's reminders and transactions.
     */
    private fun processAccountForDay(account: Account,
                                     remindersForAccount: Set<Reminder>,
                                     transactionSet: TransactionSet,
                                     localDate: Int) {
        addZeroValueTransactionToTimeSeries(account, localDate)
        processRemindersForDay(account, remindersForAccount, localDate)
        processFutureTransactionsForDay(account, transactionSet, localDate)
        processCreditCardRemindersForDay(account, localDate)
    }

    private fun processRemindersForDay(account: Account, reminders: Set<Reminder>, dateInt: Int) {
        val cal = Calendar.getInstance()
        DateUtil.setCalendarDate(cal, dateInt)
        cal.set(Calendar.HOUR_OF_DAY, 12)
        reminders.stream().filter(ForesightForecastCalculationProcessRemindersForDayClosure(cal, dateInt)).forEach{countReminderTransaction(account, dateInt, it) }
    }

    /**
     * The parent is recorded when it belongs to this account, and so is each split that belongs to
     * it. Only the parent path feeds the sum accumulator, which itself adds the splits of a
     * ParentTxn.
     */
    private fun countReminderTransaction(account: Account, localDate: Int, reminder: Reminder) {
        var parentTxn = reminder.transaction
        if (isTransactionForAccount(parentTxn, account)) {
            val parentTxnValue = parentTxn.value
            val categoryName = determineTransactionCategoryName(reminder, account)
            val txnDescription = reminder.description
            recordTransaction(account, categoryName, ForecastTableRow.Type.REM, txnDescription, parentTxnValue, localDate)
            addTxnToSumByAccountId(parentTxn)
        }
        for (splitTxn in parentTxn.allSplits) {
            if (isTransactionForAccount(splitTxn, account)) {
                val txnValue = splitTxn.value
                val categoryName = determineTransactionCategoryName(reminder, account)
                val txnDescription = reminder.description
                recordTransaction(account, categoryName, ForecastTableRow.Type.REM, txnDescription, txnValue, localDate)
            }
        }
    }

    /**
     * A single-day DateRange restricts the search to transactions dated on this exact day for this
     * account.
     */
    private fun processFutureTransactionsForDay(account: Account, transactionSet: TransactionSet, dateInt: Int) {
        val dateRange = DateRange(dateInt, dateInt)
        val search: TxnSearch = TxnUtil.getSearch(account, dateRange)
        val matchingTransactions = transactionSet.getListOfTxnNodes(search)
        for (txn in matchingTransactions as List<Txn>) {
            val txnValue = txn.value
            val description = txn.description
            val categoryName = determineCategoryName(txn)
            recordTransaction(account, categoryName, ForecastTableRow.Type.TXN, description, txnValue, dateInt)
            addTxnToSumByAccountId(txn)
        }
    }

    /**
     * A ParentTxn is counted itself and then through each of its splits.
     */
    private fun addTxnToSumByAccountId(txn: Txn) {
        transactionSumAccumulator.accept(txn)
        if (txn is ParentTxn) {
            for (splitTxn in txn.allSplits) {
                transactionSumAccumulator.accept(splitTxn)
            }
        }
    }

    private fun processCreditCardRemindersForDay(account: Account, localDate: Int) {
        if (notCreditCard(account)) return
        val creditCardReminderInfo = accountHelper.getCreditCardReminderInfo(account)
        if (creditCardReminderInfo == null || creditCardReminderInfo.isNotUsable()) {
            return
        }
        // Takes the last two digits of the date int. A payment or statement day number that a
        // month lacks never matches in that month.
        val dayOfMonth = localDate % 100
        val paymentDay = creditCardReminderInfo.paymentDay
        val statementDay = creditCardReminderInfo.statementDay
        // Payment is checked before the statement, so when both fall on the same day the payment
        // uses the previous statement balance.
        if (paymentDay == dayOfMonth) {
            payCreditCardBalance(account, creditCardReminderInfo, localDate)
        }
        if (statementDay == dayOfMonth) {
            recordCreditCardStatementBalance(account)
        }
    }

    private fun recordCreditCardStatementBalance(creditCardAccount: Account) {
        val accountTimeSeries = getAccountTimeSeriesNonNull(creditCardAccount)
        // Stored in the card's own currency; payCreditCardBalance converts it when the payment
        // account uses another currency.
        val accountBalanceInAccountCurrency = accountTimeSeries.getAccountBalanceInAccountCurrencyAsLong()
        creditCardStatementBalancesByAccount[creditCardAccount] = accountBalanceInAccountCurrency
    }

    private fun payCreditCardBalance(creditCardAccount: Account, creditCardReminderInfo: CreditCardReminderInfo, localDate: Int) {
        val paymentAccount = getPaymentAccount(creditCardReminderInfo)
        if (paymentAccount == null) {
            return
        }
        val paymentAccountName = paymentAccount.accountName
        val creditCardAccountName = creditCardAccount.accountName
        val txnDescription = "Transfer from $paymentAccountName to $creditCardAccountName credit card"
        // A zero statement balance means nothing is owed, so no transfer rows or series changes
        // are made.
        val valueInCreditCardAccountCurrency = getLatestStatementBalance(creditCardAccount)
        if (valueInCreditCardAccountCurrency == 0L) {
            return
        }
        val fromCurrencyType = creditCardAccount.currencyType
        val toCurrencyType = paymentAccount.currencyType
        // Example with equal currencies: card balance -500 gives the payment account a -500 change
        // and the card +500, bringing the card to 0.
        val valueInPaymentAccountCurrency = CurrencyUtil.convertValue(valueInCreditCardAccountCurrency, fromCurrencyType, toCurrencyType)
        // The payment account may be missing from the forecast when the card itself was chosen
        // explicitly; then only the card side is recorded.
        if (forecastAccounts.contains(paymentAccount)) {
            recordTransaction(paymentAccount,
                    creditCardAccountName,
                    ForecastTableRow.Type.CRED,
                    txnDescription,
                    valueInPaymentAccountCurrency,
                    localDate)
        }
        recordTransaction(creditCardAccount,
                paymentAccountName,
                ForecastTableRow.Type.CRED,
                txnDescription,
                -valueInCreditCardAccountCurrency,
                localDate)
    }

    /**
     * Prefers a balance captured on a statement day during this run; otherwise it reads the book
     * balance on the most recent statement date.
     */
    private fun getLatestStatementBalance(creditCardAccount: Account): Long {
        val savedBalance = creditCardStatementBalancesByAccount[creditCardAccount]
        return savedBalance?.toLong() ?: getMostRecentStatementBalance(creditCardAccount)
    }

    private fun getMostRecentStatementBalance(creditCardAccount: Account): Long {
        // Without reminder info there is no statement day, so nothing is treated as owed.
        val creditCardReminderInfo = accountHelper.getCreditCardReminderInfo(creditCardAccount) ?: return 0L
        val statementDay = creditCardReminderInfo.statementDay
        val statementDate = getStatementDate(statementDay)
        return AccountUtil.getBalanceAsOfDate(accountHelper.currentAccountBook, creditCardAccount, statementDate)
    }

    // Most recent date on or before today that falls on the given statement day of the month
    private fun getStatementDate(statementDay: Int): Int {
        val today = DateUtil.getStrippedDateInt()
        val dayOfMonth = today % 100
        if (dayOfMonth == statementDay) {
            return today
        }
        // Example: today is day 10 and statementDay is 25, so the date moves back one month and
        // uses day 25; with today day 25 and statementDay 5, it stays in this month on day 5.
        val statementYearMonth = DateUtil.incrementDate(today, 0, if (statementDay > dayOfMonth) -1 else 0, 0)
        val statementYear = statementYearMonth / 10000
        val statementMonth = statementYearMonth / 100 % 100
        return statementYear * 10000 + statementMonth * 100 + statementDay
    }

    private fun getPaymentAccount(creditCardReminderInfo: CreditCardReminderInfo): Account? {
        return accountHelper.getAccountByUUID(creditCardReminderInfo.paymentAccountUUID)
    }

    private fun notCreditCard(account: Account): Boolean {
        return account.accountType != Account.AccountType.CREDIT_CARD
    }

    /**
     * Parent with one split gives that split's account name, with several splits "Split", and with
     * none "UNKNOWN" plus a stderr message. A split gives its own account. Anything else gives the
     * account of its first other side.
     */
    private fun determineCategoryName(txn: Txn): String {
        if (txn is ParentTxn) {
            val splitCount = txn.splitCount
            return when (splitCount) {
                0-> {
                    System.err.println("A parent txn has a split count of 0: $txn")
                    "UNKNOWN"
                }
                1->{
                    val splitTxn = txn.getSplit(0)
                    val splitTxnAccount = splitTxn.account
                    splitTxnAccount.fullAccountName
                }
                else->"Split"
            }
        }
        if (txn is SplitTxn) {
            val splitTxnAccount = txn.account
            return splitTxnAccount.fullAccountName
        }
        val otherTxn = txn.getOtherTxn(0)
        // The !! throws if the transaction has no other side.
        val account = otherTxn!!.account
        return account.fullAccountName
    }

    private fun addZeroValueTransactionToTimeSeries(account: Account, localDate: Int) {
        val accountTimeSeries = getAccountTimeSeriesNonNull(account)
        accountTimeSeries.addZeroValueTransaction(localDate)
    }

    /**
     * A parent that belongs to the account counts at full value; otherwise the values of matching
     * splits are summed. Returns 0 when nothing matches.
     */
    private fun getReminderTxnValueForAccount(reminder: Reminder, account: Account): Long {
        var parentTxn = reminder.transaction
        if (isTransactionForAccount(parentTxn, account)) {
            return parentTxn.value
        }
        var txnValue = 0L
        for (splitTxn in parentTxn.allSplits) {
            if (isTransactionForAccount(splitTxn, account)) {
                txnValue += splitTxn.value
            }
        }
        return txnValue
    }

    /**
     * Matching is by UUID, not by object identity.
     */
    private fun isTransactionForAccount(txn: AbstractTxn, account: Account): Boolean {
        return txn.account.uuid == account.uuid
    }

    /**
     * From the parent account's side, the category is the single split's account or "Split" for
     * zero or several splits. From a split account's side, it is the parent's account name.
     */
    private fun determineTransactionCategoryName(reminder: Reminder, account: Account): String {
        val parentTxn = reminder.transaction
        val parentTxnAccount = parentTxn.account
        if (account == parentTxnAccount) {
            val splitCount = parentTxn.splitCount
            return if (splitCount == 1) {
                val split = parentTxn.getSplit(0)
                split.account.fullAccountName
            } else {
                "Split"
            }
        }
        return parentTxnAccount.fullAccountName
    }

    private fun getRemindersForAccount(account: Account, remindersByAccountMap: Map<Account, Set<Reminder>>): Set<Reminder> {
        return remindersByAccountMap[account] ?: emptySet()
    }

    /**
     * Account series end at their reference-currency balance and the total at totalBalance, both
     * dated lastDay.
     */
    private fun addFinalDates(lastDay: Int) {
        totalTimeSeries.addOrUpdate(ForesightGraphValue(lastDay, totalBalance))
        for (accountTimeSeries in timeSeriesMap.values) {
            accountTimeSeries.addOrUpdate(ForesightGraphValue(lastDay, accountTimeSeries.accountBalanceInRefCurrency))
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored indexes.
     */
    fun getSeriesIndexByAccountUUID(): Map<String, Int> =  HashMap(seriesIndexByAccountUUID)

    fun forEachTimeSeries(consumer: Consumer<TimeSeries>) {
        dataSet.series.filterIsInstance<TimeSeries>().forEach { consumer.accept(it) }
    }

    /**
     * True only for accounts being forecast that were not added as hidden credit card accounts.
     */
    fun isDisplayingAccount(account: Account): Boolean = forecastAccounts.contains(account) && isNotHidden(account)

    private fun isNotHidden(account: Account): Boolean = isNotHidden(account.uuid)

    private fun isNotHidden(accountUUID: String): Boolean {
        return !hiddenAccountIDs.contains(accountUUID)
    }
}
