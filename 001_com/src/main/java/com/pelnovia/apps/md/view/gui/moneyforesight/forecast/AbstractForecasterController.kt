/*
 * Turns a chosen set of accounts and a future period into a forecast request, and feeds the
 * calculation's results back to subclass view hooks. generateForecast reads settings from
 * forecastViewModel, picks one display currency, attaches reminder and transaction listeners to
 * the current AccountBook, then passes everything to dataSetManager.refresh. The DataSetManager
 * answers through the ForesightCalculationListener callbacks: the reset callback stores the
 * calculation in graphData, and the finished callback pushes the future date, currency, markers
 * and sums to the abstract update methods. Later data changes arrive through the listeners, are
 * checked against the current data set on the UI thread, and are queued through refresh(). The
 * last visible forecast id is kept as a parameter on the root account, and forecasts under a
 * legacy key can be migrated into the favourites.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast

import com.google.gson.Gson
import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderListener
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.pelnovia.model.TransactionListener
import com.zaltaria.pelnovia.model.TransactionSet
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightCalculationListener
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightForecastCalculation
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfoMemento
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkerInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import com.pelnovia.awt.CollapsibleRefresher
import com.pelnovia.util.UiUtil
import java.util.Optional
import java.util.UUID
import javax.swing.SwingUtilities

/**
 * Subclasses supply the view side through the abstract hooks; this class keeps the listener
 * bookkeeping and the last calculation result.
 */
abstract class AbstractForecasterController(
    protected val featureModuleContext: FeatureModuleContext,
    protected val dataSetManager: DataSetManager,
    protected val foresightUserPreferences: ForesightUserPreferences,
    protected val pelnoviaDateFormatter: PelnoviaDateFormatter,
    protected val favouritesRepository: FavouritesRepository,
    protected val accountSetModelRepository: AccountSetModelRepository,
    private val implicitSavedForecastId: UUID,
    private val lastVisibleKey: LastVisibleForecastKey,
    private val legacyLastVisibleKey: LegacyLastVisibleForecastKey,
) : ForesightCalculationListener {

    /**
     * Holds the selection, period and flags that generateForecast reads on each run.
     */
    protected val forecastViewModel: ForecastViewModel =
        ForecastViewModel(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)

    private val reminderListener: ReminderListener = InternalReminderListener()
    private val transactionListener: TransactionListener = InternalTransactionListener()
    private val jsonMapper: Gson = ForesightGson.GSON

    protected val accountHelper: AccountHelper

    /**
     * While true, refresh() drops requests, so data-change events queue no new forecast.
     */
    protected var ignoreDataChanges: Boolean = false
    /**
     * Set only after a listener has been registered on a loaded book, so repeated generateForecast
     * calls do not register the same listener twice.
     */
    private var listeningToReminders = false
    private var listeningToTransactions = false
    /**
     * Stays null until the first foresightCalculationReset, and the marker and credit-card
     * handlers ignore updates until then.
     */
    private var graphData: ForesightForecastCalculation? = null
    private val refresher: CollapsibleRefresher

    init {
        // Starts each controller with an enabled three-month period until a saved forecast or the
        // user changes it.
        val initialFuturePeriod = FuturePeriod(3, FuturePeriod.Unit.MONTHS)
        forecastViewModel.futurePeriod = initialFuturePeriod
        forecastViewModel.isFuturePeriodEnabled = true

        // Every queued refresh() ends up running generateForecast through this refresher.
        this.refresher = CollapsibleRefresher(Runnable { this.generateForecast() })
        this.accountHelper = dataSetManager.accountHelper
        this.accountHelper.addMarkerUpdateListener(object : AccountHelper.MarkerUpdateListener {
            override fun accountMarkersUpdated(account: Account) {
                this@AbstractForecasterController.onAccountMarkersUpdated(account)
            }
        })

        this.accountHelper.addCreditCardReminderUpdateListener(object : AccountHelper.CreditCardReminderUpdateListener {
            override fun reminderUpdated(account: Account) {
                this@AbstractForecasterController.onCreditCardReminderUpdated(account)
            }
        })

        // Registering here means each calculation the manager runs calls back into this
        // controller, including ones it did not start.
        dataSetManager.addCalculationListener(this)
    }

    /**
     * Updates only one account's markers, not the whole forecast, and only when the last
     * calculation shows that account and has a series index for it.
     */
    private fun onAccountMarkersUpdated(account: Account) {
        val data = graphData ?: return

        if (data.isDisplayingAccount(account)) {
            val accountMarkerInfos = getAccountMarkers(account)
            val seriesIndex = data.getSeriesIndexByAccountUUID()[account.uuid]
            if (seriesIndex != null) {
                val accountMarkers = AccountMarkers(account.uuid, seriesIndex, accountMarkerInfos)
                updateMarkersForAccount(account, accountMarkers)
            }
        }
    }

    /**
     * A changed credit-card reminder alters the projected values themselves, so the whole forecast
     * is rebuilt through the subclass hook rather than only its markers.
     */
    private fun onCreditCardReminderUpdated(account: Account) {
        val data = graphData ?: return

        if (data.isDisplayingAccount(account)) {
            refreshForecast()
        }
    }

    protected abstract fun refreshForecast()

    protected fun getForecastableAccounts(): List<Account> {
        return accountHelper.getForecastableAccounts()
    }

    /**
     * A null argument does nothing: no forecast is generated, and the view model keeps its
     * previous selection.
     */
    protected fun generateForecastForSavedForecastInfo(savedForecastInfo: SavedForecastInfo?) {
        if (savedForecastInfo == null) {
            return
        }
        val accounts = savedForecastInfo.accounts
        forecastViewModel.setSelectedAccounts(accounts)
        forecastViewModel.futurePeriod = savedForecastInfo.futurePeriod
        forecastViewModel.setSavedForecastInfo(savedForecastInfo)

        generateForecast()
    }

    /**
     * Stores the id as text on the root account, where getLastVisibleForecastId reads it back.
     */
    protected fun saveLastVisibleForecastId(savedForecastInfoId: UUID) {
        getCurrentRootAccount()
            .setParameterNoNotify(this.lastVisibleKey.getValue(), savedForecastInfoId.toString())
    }

    /**
     * Queued rather than run directly, so a burst of data events goes through the refresher
     * instead of calling generateForecast once for each event.
     */
    fun refresh() {
        if (ignoreDataChanges) {
            return
        }
        refresher.enqueueRefresh()
    }

    /**
     * With no book loaded, this returns before touching the view model or the manager.
     */
    protected fun generateForecast() {
        val book = getCurrentAccountBookOptional() ?: return

        val selectedAccounts = forecastViewModel.selectedAccounts
        val futurePeriod = forecastViewModel.futurePeriod
        val includeOverdueReminders = forecastViewModel.isIncludeOverdueReminders
        val showTotal = forecastViewModel.isShowTotal

        val aggregationCurrency = this.determineDisplayCurrencyType(selectedAccounts)
        val reminderSet = book.reminders
        val transactionSet = book.transactionSet

        // Listeners are attached before the refresh, so changes to reminders or transactions are
        // seen on later runs; the flags keep this to one registration per book session.
        attachListeners()

        dataSetManager.refresh(
            selectedAccounts,
            futurePeriod,
            reminderSet,
            transactionSet,
            aggregationCurrency,
            includeOverdueReminders,
            showTotal
        )
    }

    /**
     * graphData is replaced here, before results arrive, so marker updates match the series
     * indexes of the newest calculation.
     */
    override fun foresightCalculationReset(data: ForesightForecastCalculation) {
        graphData = data
        updateFutureDate(data.futureDate)
    }

    override fun foresightCalculationFinished(foresightForecastCalculation: ForesightForecastCalculation) {
        updateFutureDate(foresightForecastCalculation.futureDate)
        this.updateDisplayCurrency(foresightForecastCalculation.referenceCurrency)
        displayMarkersForAccounts(foresightForecastCalculation, foresightForecastCalculation.getAccounts())
        this.updateTransactionSumResult(foresightForecastCalculation)
    }

    /**
     * Does nothing by default; subclasses that show transaction sums override it.
     */
    protected open fun updateTransactionSumResult(calculation: ForesightForecastCalculation) {
    }


    private fun attachListeners() {
        attachReminderListener()
        attachTransactionListener()
    }

    /**
     * If no book is loaded, the flag stays false, so the next generateForecast tries again.
     */
    private fun attachReminderListener() {
        if (!listeningToReminders) {
            val book = getCurrentAccountBookOptional()
            if (book != null) {
                val reminders: ReminderSet = book.reminders
                reminders.addReminderListener(reminderListener)
                listeningToReminders = true
            }
        }
    }

    private fun attachTransactionListener() {
        if (!listeningToTransactions) {
            val book = getCurrentAccountBookOptional()
            if (book != null) {
                val transactionSet: TransactionSet = book.transactionSet
                transactionSet.addTransactionListener(transactionListener)
                listeningToTransactions = true
            }
        }
    }

    /**
     * Accounts without a series index in the calculation are skipped, so the list passed to
     * resetAccountMarkers may hold fewer entries than accounts.
     */
    private fun displayMarkersForAccounts(foresightForecastCalculation: ForesightForecastCalculation, accounts: Collection<Account>) {
        val markersList = ArrayList<AccountMarkers>()

        for (acct in accounts) {
            val accountUUID = acct.uuid
            val accountMarkerInfos = getAccountMarkers(acct)
            val seriesIndex = foresightForecastCalculation.getSeriesIndexByAccountUUID()[accountUUID]
            if (seriesIndex != null) {
                val markers: AccountMarkers = AccountMarkers(accountUUID, seriesIndex, accountMarkerInfos)
                markersList.add(markers)
            }
        }
        resetAccountMarkers(markersList)
    }

    private fun getAccountMarkers(acct: Account): List<AccountMarkerInfo> {
        return accountHelper.getMarkersForAccount(acct)
    }

    protected abstract fun resetAccountMarkers(markers: MutableList<out AccountMarkers>)

    protected abstract fun updateMarkersForAccount(acct: Account?, markers: AccountMarkers?)

    protected abstract fun updateFutureDate(futureDate: Int)

    protected abstract fun updateDisplayCurrency(displayCurrency: CurrencyType?)

    /**
     * Uses one shared currency only if all accounts have it, otherwise the book's base currency.
     * Example: two USD accounts give USD; USD plus EUR gives the base type; an empty selection
     * gives the base type.
     */
    private fun determineDisplayCurrencyType(accounts: Collection<Account>): CurrencyType {
        val baseCurrencyType = this.getCurrentAccountBook().currencies.baseType
        if (accounts.isEmpty()) return baseCurrencyType

        val firstAccount = accounts.iterator().next()
        val refCurrencyType = firstAccount.currencyType

        for (account in accounts) {
            if (account.currencyType != refCurrencyType) {
                return baseCurrencyType
            }
        }
        return refCurrencyType
    }

    /**
     * Only reminders of type TRANSACTION can change the forecast; all other reminder types are
     * ignored.
     */
    protected fun processReminderEvent(reminder: Reminder?) {
        if (reminder != null && reminder.reminderType == Reminder.Type.TRANSACTION) {
            // The check and any refresh run on the UI thread, where refresh() and the refresher
            // state are touched from other paths as well.
            UiUtil.runOnUIThread {
                this.generateForecastIfTxnAffectsCurrentDataSet(reminder.transaction)
            }
        }
    }

    protected fun processTransactionEvent(txn: AbstractTxn?) {
        if (txn == null) return

        // Checks the transaction's parent, so a change to a split is judged by the whole
        // transaction it belongs to.
        SwingUtilities.invokeLater(
            Runnable {
                this.generateForecastIfTxnAffectsCurrentDataSet(
                    txn.parentTxn)
            }
        )
    }

    private fun generateForecastIfTxnAffectsCurrentDataSet(parentTxn: ParentTxn?) {
        // A refresh is queued only when the manager says the transaction touches the selected
        // accounts, so unrelated edits cause no recalculation.
        if (dataSetManager.affectsCurrentDataSet(parentTxn!!)) {
            refresh()
        }
    }

    /**
     * Listeners are detached before the manager is cleared, so no event can queue a refresh
     * against emptied data; the hook then gets the book, which may be null.
     */
    fun closeForecaster() {
        detachListeners()
        dataSetManager.clear()
        onCloseForecaster(getCurrentAccountBookOptional())
    }

    /**
     * Resetting both flags lets a later generateForecast register again. With no book loaded, the
     * method returns early and leaves the flags as they are.
     */
    protected fun detachListeners() {
        val accountBook = getCurrentAccountBookOptional() ?: return
        accountBook.reminders.removeReminderListener(reminderListener)
        listeningToReminders = false
        accountBook.transactionSet.removeTransactionListener(transactionListener)
        listeningToTransactions = false
    }

    protected abstract fun onCloseForecaster(accountBook: AccountBook?)

    fun getCurrentAccountBookOptional(): AccountBook? {
        return featureModuleContext.getCurrentAccountBook()
    }

    /**
     * Throws IllegalStateException when no book is loaded, so callers of the non-optional getters
     * need a book to be open.
     */
    fun getCurrentAccountBook(): AccountBook {
        val accountBook: AccountBook? = getCurrentAccountBookOptional()
        checkNotNull(accountBook) { "No AccountBook is currently loaded" }
        return accountBook
    }

    fun getCurrentRootAccount(): Account {
        return getCurrentAccountBook().getRootAccount()
    }

    protected fun getBaseCurrencyType(): CurrencyType {
        return getCurrentAccountBook().currencies.baseType
    }

    /**
     * A missing or blank parameter gives the default; otherwise only text equal to "true",
     * ignoring case, gives true, and any other text gives false.
     */
    protected fun getBooleanPreference(prefKey: String, defaultValue: Boolean): Boolean {
        val account = getCurrentRootAccount()
        val booleanString = account.getParameter(prefKey)
        if (StringUtil.isNullOrBlank(booleanString)) {
            return defaultValue
        }
        return booleanString.toBoolean()
    }

    /**
     * Falls back to a forecast from the current view model settings when the id is null or no
     * favourite has that id.
     */
    protected fun loadSavedForecastInfoAndGenerateForecast(savedForecastId: UUID?) {
        val savedForecastInfo = if (savedForecastId != null) favouritesRepository.findById(savedForecastId) else null

        if (savedForecastInfo != null) {
            generateForecastForSavedForecastInfo(savedForecastInfo)
        } else {
            generateForecast()
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID;
     * missing or blank text gives null.
     */
    fun getLastVisibleForecastId(): UUID? {
        val rawId = getCurrentRootAccount().getParameter(this.lastVisibleKey.getValue())
        return if (StringUtil.isNullOrBlank(rawId)) null else UUID.fromString(rawId)
    }

    // Moves a legacy last-visible forecast into the favourites under the implicit id and drops the legacy parameter.
    protected fun migrateLegacyFavourite(): Optional<UUID> {
        // The legacy forecast is copied under the implicit id before being saved, so the migrated
        // entry takes that id rather than its old one.
        val legacyFavouriteHolder = loadLegacySavedForecastInfo()
                .map { legacyFavourite: SavedForecastInfo ->
                    this.toLastVisibleForecast(
                        legacyFavourite)
                }
        // The favourite is saved before its id is stored as last visible, so the stored id has a
        // matching favourite.
        legacyFavouriteHolder
                .ifPresent { lastVisible: SavedForecastInfo? ->
                    this.saveFavourite(
                        lastVisible)
                }

        legacyFavouriteHolder
                .map<UUID>(AbstractForecasterControllerMigrateLegacyFavouriteLastVisibleIdClosure)
                .ifPresent { lastVisibleId: UUID ->
                    this.saveLastVisibleForecastId(
                        lastVisibleId)
                }

        // The legacy parameter is removed whether or not a legacy forecast was found, so migration
        // does its work at most once for each book.
        getCurrentRootAccount().removeParameter(this.legacyLastVisibleKey.getValue())

        val legacyId = legacyFavouriteHolder.map<UUID>(AbstractForecasterControllerMigrateLegacyFavouriteResultIdClosure)
        return legacyId
    }

    /**
     * Keeps the name, accounts and period, but uses the implicit id and passes true as the last
     * constructor argument.
     */
    private fun toLastVisibleForecast(legacyFavourite: SavedForecastInfo): SavedForecastInfo {
        return SavedForecastInfo(
            this.implicitSavedForecastId,
            legacyFavourite.name,
            legacyFavourite.accounts,
            legacyFavourite.futurePeriod,
            true)
    }

    private fun loadLegacySavedForecastInfo(): Optional<SavedForecastInfo> {
        val key = legacyLastVisibleKey.getValue()
        val account = getCurrentRootAccount()
        val lastVisibleForecastJson = account.getParameter(key)
        // A missing parameter or one with only whitespace or control characters counts as no
        // legacy forecast.
        if (lastVisibleForecastJson != null) {
            if (lastVisibleForecastJson.trim { it <= ' ' }.isNotEmpty()) {
                try {
                    val memento = this.jsonMapper.fromJson<SavedForecastInfoMemento?>(
                        lastVisibleForecastJson, SavedForecastInfoMemento::class.java)
                    return Optional.of(
                        SavedForecastInfo.createFromMemento(
                            memento, getCurrentAccountBook()))
                } catch (parseException: Exception) {
                    // An unreadable value is removed from the root account, so the same broken
                    // text is not parsed again on the next load.
                    account.removeParameter(key)
                    System.err.println(
                        "Invalid memento string for last visible forecast [" + lastVisibleForecastJson + "]")
                    return Optional.empty()
                }
            }
        }

        return Optional.empty()
    }

    protected fun saveFavourite(savedForecastInfo: SavedForecastInfo?) {
        // The non-null assertion throws if a null info reaches this method.
        favouritesRepository.addFavourite(savedForecastInfo!!)
    }

    protected fun removeFavourite(savedForecastInfo: SavedForecastInfo) {
        val id = savedForecastInfo.id
        favouritesRepository.removeFavourite(id)
    }

    protected fun favouriteNameExists(name: String?): Boolean {
        return favouritesRepository.favouriteNameExists(name!!)
    }

    /**
     * Added, modified and removed reminders are all handled the same way, because any of them can
     * change the projected balances.
     */
    private inner class InternalReminderListener : ReminderListener {
        override fun reminderAdded(r: Reminder) {
            processReminderEvent(r)
        }

        override fun reminderModified(r: Reminder) {
            processReminderEvent(r)
        }

        override fun reminderRemoved(r: Reminder) {
            processReminderEvent(r)
        }
    }

    /**
     * All three transaction events go to the same handler; null transactions are dropped there.
     */
    private inner class InternalTransactionListener : TransactionListener {
        override fun transactionAdded(txn: AbstractTxn?) {
            processTransactionEvent(txn)
        }

        override fun transactionModified(txn: AbstractTxn?) {
            processTransactionEvent(txn)
        }

        override fun transactionRemoved(txn: AbstractTxn?) {
            processTransactionEvent(txn)
        }
    }
}
