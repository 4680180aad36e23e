package com.pelnovia.apps.md.view.gui.moneyforesight.forecast

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightForecastCalculation
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetController
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountOptionsDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder.CreditCardRemindersDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.ManageFavouritesDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.SaveFavouriteDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTransactionsTableModel
import com.pelnovia.apps.md.view.gui.moneyforesight.gettingstarted.GettingStartedDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.PromptToGenerateTransactionRemindersDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.summary.ReminderSummaryView
import com.pelnovia.apps.md.view.gui.moneyforesight.util.CsvExporter

import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.event.WindowListener
import java.io.File
import java.util.Objects
import java.util.UUID

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JFileChooser
import javax.swing.JOptionPane

/**
 * A controller for the Forecaster window.
 */
class ForecastWindowController(
    mdGUI: PelnoviaGUI,
    featureModuleContext: FeatureModuleContext,
    favouritesRepository: FavouritesRepository,
    accountSetModelRepository: AccountSetModelRepository,
    accountHelper: AccountHelper,
    shutdownCallback: ShutdownCallback,
    foresightUserPreferences: ForesightUserPreferences,
    pelnoviaDateFormatter: PelnoviaDateFormatter
) : AbstractForecasterController(
    featureModuleContext,
    DataSetManager(accountHelper, ForecastTransactionsTableModel(pelnoviaDateFormatter)),
    foresightUserPreferences,
    pelnoviaDateFormatter,
    favouritesRepository,
    accountSetModelRepository,
    KEY_IMPLICIT_SAVED_FORECAST_ID,
    KEY_LAST_VISIBLE_FORECAST_WINDOW_ID,
    KEY_LAST_VISIBLE_FORECAST_WINDOW
) {

    companion object {
        /**
         * Fixed sentinel id for the implicit (unnamed) saved forecast. Save, close and
         * last-visible tracking all use this same id, so the implicit forecast is overwritten in
         * place rather than duplicated.
         */
        private val KEY_IMPLICIT_SAVED_FORECAST_ID = UUID.fromString("aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa")

        /**
         * Older key kept so a favourite stored under the previous format can still be found by
         * migrateLegacyFavourite() in show().
         */
        private val KEY_LAST_VISIBLE_FORECAST_WINDOW = LegacyLastVisibleForecastKey("moneyforesight.lastVisibleForecast")
        private val KEY_LAST_VISIBLE_FORECAST_WINDOW_ID = LastVisibleForecastKey("moneyforesight.lastVisibleForecastId")
        /**
         * These indices must match the order of PROMPT_USER_FOR_SAVE_OPTIONS, because
         * showOptionDialog returns the index of the chosen button. Cancel (3) and a closed dialog
         * (-1) match no branch, so the window stays open.
         */
        private const val PROMPT_FOR_SAVE_OPTION__SAVE = 0
        private const val PROMPT_FOR_SAVE_OPTION__DONT_SAVE = 1
        private const val PROMPT_FOR_SAVE_OPTION__SAVE_AS = 2
        /**
         * Order matters: index 0 is Save, 1 is Don't Save, 2 is Save As..., 3 is Cancel, and the
         * constants above depend on it.
         */
        private val PROMPT_USER_FOR_SAVE_OPTIONS = arrayOf<Any>(
            "Save",
            "Don't Save",
            "Save As...",
            "Cancel"
        )
    }

    private val dateTimeFormatter = CustomDateFormat("Y-M-D")
    /**
     * Fails fast during construction so a missing callback cannot surface later as a failure
     * during shutdown.
     */
    private val shutdownCallback: ShutdownCallback = Objects.requireNonNull(shutdownCallback, "shutdownCallback")
    /**
     * Assigned once in init, after all actions exist, and never null after construction. The
     * nullable type only forces the !! at each use.
     */
    private val forecastWindow: ForecastWindow?
    private var accountOptionsDialog: AccountOptionsDialog? = null
    private var saveFavouriteDialog: SaveFavouriteDialog? = null
    private var manageFavouritesDialog: ManageFavouritesDialog? = null
    private var creditCardRemindersDialog: CreditCardRemindersDialog? = null
    private var gettingStartedDialog: GettingStartedDialog? = null
    private var promptToGenerateTransactionRemindersDialog: PromptToGenerateTransactionRemindersDialog? = null
    private var reminderSummaryView: ReminderSummaryView? = null
    private var accountSetController: AccountSetController? = null
    /**
     * True only while a Save As... dialog is open from the close prompt. The OK handler then
     * closes the forecaster after saving.
     */
    private var windowIsClosing = false

    init {
        val windowListener: WindowListener = object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                // Closing the frame takes the same path as the Close action, so the user gets the
                // same save prompt either way.
                onCloseForecastActionPerformed()
            }
        }
        val calculateForecastAction: Action = object : AbstractAction("Calculate") {
            override fun actionPerformed(e: ActionEvent) {
                onCalculateForecastActionPerformed()
            }
        }
        val exportForecastAction: Action = object : AbstractAction("Export to CSV...") {
            override fun actionPerformed(e: ActionEvent) {
                onExportForecastActionPerformed()
            }
        }
        val showAccountOptionsDialogAction: Action = object : AbstractAction("Account Options...") {
            override fun actionPerformed(e: ActionEvent) {
                onShowManageAccountMarkersActionPerformed()
            }
        }
        val saveFavouritesAction: Action = object : AbstractAction("Save") {
            override fun actionPerformed(e: ActionEvent) {
                onSaveActionPerformed()
            }
        }
        val showSaveFavouritesDialogAction: Action = object : AbstractAction("Save As...") {
            override fun actionPerformed(e: ActionEvent) {
                onShowSaveFavouritesActionPerformed()
            }
        }
        val revertChangesAction: Action = object : AbstractAction("Revert") {
            override fun actionPerformed(e: ActionEvent) {
                onRevertChangesActionPerformed()
            }
        }
        val showManageFavouritesDialogAction: Action = object : AbstractAction("Manage Favourites...") {
            override fun actionPerformed(e: ActionEvent) {
                onShowManageFavouritesDialogActionPerformed()
            }
        }
        val showCreditCardRemindersDialogAction: Action = object : AbstractAction("Credit Card Reminders...") {
            override fun actionPerformed(e: ActionEvent) {
                onShowCreditCardRemindersDialogActionPerformed()
            }
        }
        val closeForecastAction: Action = object : AbstractAction("Close") {
            override fun actionPerformed(e: ActionEvent) {
                onCloseForecastActionPerformed()
            }
        }
        val showRemindersViewAction: Action = object : AbstractAction("Reminder Summary...") {
            override fun actionPerformed(e: ActionEvent) {
                onShowReminderSummaryViewActionPerformed()
            }
        }
        val showGettingStartedDialogAction: Action = object : AbstractAction("Getting Started...") {
            override fun actionPerformed(e: ActionEvent) {
                onShowGettingStartedDialogActionPerformed()
            }
        }
        // Built before reset(), because reset() pushes preference values into the view model that
        // this window displays.
        forecastWindow = ForecastWindow(
            mdGUI,
            forecastViewModel,
            windowListener,
            calculateForecastAction,
            exportForecastAction,
            closeForecastAction,
            showAccountOptionsDialogAction,
            saveFavouritesAction,
            showSaveFavouritesDialogAction,
            revertChangesAction,
            showManageFavouritesDialogAction,
            showCreditCardRemindersDialogAction,
            showRemindersViewAction,
            showGettingStartedDialogAction,
            dataSetManager,
            pelnoviaDateFormatter,
            getBaseCurrencyType(),
            dataSetManager.forecastTransactionsTableModel,
            featureModuleContext,
            accountHelper
        )
        // Applies persisted preferences and account lists once the window exists.
        reset()
    }

    /**
     * Reset the Forecaster UI according to the persisted preferences.
     */
    fun reset() {
        // These three are read through getBooleanPreference, while showAccountMarkers is read
        // directly from the root account. saveSettings() writes all four to the root account.
        val includeOverdueReminders = getBooleanPreference("moneyforesight.includeOverdueReminders", true)
        val markZeroBalance = getBooleanPreference("moneyforesight.markZeroBalance", true)
        val showTotal = getBooleanPreference("moneyforesight.showTotal", true)
        val showAccountMarkers = getCurrentRootAccount().getBooleanParameter("moneyforesight.showAccountMarkers", true)
        val forecastableAccounts = getForecastableAccounts()
        forecastViewModel.resetAccounts(forecastableAccounts)

        // Set preferences
        forecastViewModel.isIncludeOverdueReminders = includeOverdueReminders
        forecastViewModel.isMarkZeroBalance = markZeroBalance
        forecastViewModel.isShowAccountMarkers = showAccountMarkers
        forecastViewModel.isShowTotal = showTotal
        resetReminderSummaryView()
    }

    /**
     * Reset the [ReminderSummaryView] instance, if it has been initialised.
     */
    private fun resetReminderSummaryView() {
        // The view is created lazily, so nothing is reset until it has been shown once.
        if (reminderSummaryView != null) {
            // Update the reminders table
            reminderSummaryView!!.reset(getCurrentAccountBook())
        }
    }

    /**
     * Helper method to initialise the Manage Account Markers Dialog.
     */
    private fun initManageAccountMarkersDialog() {
        accountOptionsDialog = AccountOptionsDialog(forecastWindow!!.frame, accountHelper)
    }

    /**
     * Helper method to initialise the Save Favourite Dialog.
     */
    private fun initSaveFavouriteDialog() {
        val okAction: Action = object : AbstractAction("OK") {
            override fun actionPerformed(e: ActionEvent) {
                onSaveFavouriteOkActionPerformed()
            }
        }
        saveFavouriteDialog = SaveFavouriteDialog(forecastWindow!!.frame, okAction)
    }

    /**
     * Helper method to initialise the Manage Favourites Dialog.
     */
    private fun initManageFavouritesDialog() {
        val loadAction: Action = object : AbstractAction("Load") {
            override fun actionPerformed(e: ActionEvent) {
                onLoadFavouriteActionPerformed()
            }
        }
        val removeAction: Action = object : AbstractAction("Remove") {
            override fun actionPerformed(e: ActionEvent) {
                onRemoveFavouriteActionPerformed()
            }
        }
        manageFavouritesDialog = ManageFavouritesDialog(forecastWindow!!.frame, loadAction, removeAction)
    }

    /**
     * Helper method to initialise the Credit Card Reminders Dialog.
     */
    private fun initCreditCardRemindersDialog() {
        creditCardRemindersDialog = CreditCardRemindersDialog(forecastWindow!!.frame, accountHelper)
    }

    /**
     * Helper method to initialise the [ReminderSummaryView].
     */
    private fun initReminderSummaryView() {
        reminderSummaryView = ReminderSummaryView(pelnoviaDateFormatter)
    }

    /**
     * Helper method to initialise the [AccountSetController].
     */
    private fun initAccountSetController() {
        accountSetController = AccountSetController(
            featureModuleContext,
            pelnoviaDateFormatter,
            accountSetModelRepository,
            accountHelper
        )
    }

    /**
     * Show the forecaster.
     */
    fun show() {
        // Any legacy favourite takes priority over the last visible forecast, so a migrated
        // favourite is shown on the first launch after migration.
        val legacyFavouriteId = migrateLegacyFavourite()
        val savedForecastId = legacyFavouriteId.orElseGet(this::getLastVisibleForecastId)
        loadSavedForecastInfoAndGenerateForecast(savedForecastId)

        // Display the forecaster UI
        forecastWindow!!.show()

        // Display the reminders prompt or the Getting Started Dialog, if necessary
        if (noTransactionRemindersInAccountBook() && foresightUserPreferences.showPromptToGenerateTransactionReminders()) {
            showPromptToGenerateTransactionReminders()
        } else if (foresightUserPreferences.showGettingStartedDialog()) {
            showGettingStartedDialog()
        }
    }

    /**
     * Whether the current account book has no reminders; true when no account book is available.
     */
    private fun noTransactionRemindersInAccountBook(): Boolean {
        // A missing account book counts as having no reminders, so the prompt may still be
        // offered.
        return getCurrentAccountBookOptional()?.let { accountBook ->
            accountBook.reminders.getAllReminders().isEmpty()
        } ?: true
    }

    /**
     * Show the [PromptToGenerateTransactionRemindersDialog].
     */
    private fun showPromptToGenerateTransactionReminders() {
        initPromptToGenerateTransactionRemindersDialog()
        promptToGenerateTransactionRemindersDialog!!.show()
    }

    /**
     * Show the [GettingStartedDialog].
     */
    private fun showGettingStartedDialog() {
        initGettingStartedDialog()
        gettingStartedDialog!!.show()
    }

    /**
     * Helper method to initialise the [GettingStartedDialog].
     */
    private fun initGettingStartedDialog() {
        if (gettingStartedDialog == null) {
            // Both closing and closed are handled so the checkbox choice is stored however the
            // dialog goes away. It may be stored twice, which is harmless because the same value
            // is written.
            val windowListener: WindowListener = object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) {
                    onCloseGettingStartedDialogActionPerformed()
                }

                override fun windowClosed(e: WindowEvent) {
                    onCloseGettingStartedDialogActionPerformed()
                }
            }
            gettingStartedDialog = GettingStartedDialog(forecastWindow!!.frame, windowListener)
        }
    }

    /**
     * Helper method to initialise the [PromptToGenerateTransactionRemindersDialog].
     */
    private fun initPromptToGenerateTransactionRemindersDialog() {
        if (promptToGenerateTransactionRemindersDialog == null) {
            // As with Getting Started, both window events store the checkbox choice so it is not
            // lost whichever way the dialog is dismissed.
            val windowListener: WindowListener = object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) {
                    onClosePromptToGenerateTransactionRemindersDialogActionPerformed()
                }

                override fun windowClosed(e: WindowEvent) {
                    onClosePromptToGenerateTransactionRemindersDialogActionPerformed()
                }
            }
            promptToGenerateTransactionRemindersDialog = PromptToGenerateTransactionRemindersDialog(forecastWindow!!.frame, windowListener, featureModuleContext)
        }
    }

    /**
     * Calculate a new forecast and display the result when the Calculate Forecast button is pressed.
     */
    private fun onCalculateForecastActionPerformed() {
        refreshForecast()
    }

    override fun refreshForecast() {
        generateForecast()
    }

    /**
     * Display a file save dialog to allow the user to export their forecast as a CSV file when the
     * Export to CSV button is pressed.
     */
    private fun onExportForecastActionPerformed() {
        val fileChooser = JFileChooser()
        // Restricts the chooser to the filter defined by this closure class.
        fileChooser.fileFilter = ForecastWindowControllerOnExportForecastActionPerformedClosure()
        val formattedDate = dateTimeFormatter.format(DateUtil.getStrippedDateInt())
        // Pre-fills a suggested name with today's date formatted as Y-M-D. The file is not created
        // here; the user may rename it.
        val dummyFile = File(fileChooser.currentDirectory, "moneyforesight-forecast-$formattedDate.csv")
        fileChooser.selectedFile = dummyFile
        val response = fileChooser.showSaveDialog(forecastWindow!!.frame)
        if (response == JFileChooser.APPROVE_OPTION) {
            val file = fileChooser.selectedFile

            // Use a CSV Exporter to export the forecasted transactions in the UI
            val csvExporter = CsvExporter()
            // Exports the rows currently in the table model, so it reflects the last calculated
            // forecast, not unsaved option changes.
            csvExporter.export(file, dataSetManager.forecastTransactionsTableModel)
        }
    }

    /**
     * Remove the selected favourite when the user clicks the Remove favourite button.
     */
    private fun onRemoveFavouriteActionPerformed() {
        val favouriteToRemove = manageFavouritesDialog!!.selectedFavourite

        // Notify listeners that favourite was removed
        if (favouriteToRemove != null) {
            removeFavourite(favouriteToRemove)
            forecastViewModel.onSavedForecastInfoRemoved(favouriteToRemove)
        }
        manageFavouritesDialog!!.removeFavourite(favouriteToRemove)
    }

    /**
     * Save the current forecast as the given favourite name when the user clicks the OK button in the
     * Save Favourite dialog.
     */
    private fun onSaveFavouriteOkActionPerformed() {
        val favouriteName = saveFavouriteDialog!!.getFavouriteName()
        val favouriteNameExists = favouriteNameExists(favouriteName)
        // An existing name with overwrite declined leaves the dialog open and saves nothing.
        if (favouriteNameExists && !saveFavouriteDialog!!.overwriteIfNameExists()) {
                return
            }
        val selectedAccountLinks = forecastViewModel.selectedAccounts
        val futurePeriod = forecastViewModel.futurePeriod
        // A name already taken keeps that favourite's id, so the confirmed overwrite replaces it; a
        // new name gets a fresh random id. The final false flag marks the entry as not implicit.
        val savedForecastInfo = SavedForecastInfo(
            favouritesRepository.getExplicitFavourites().firstOrNull { it.name == favouriteName }?.id ?: UUID.randomUUID(),
            favouriteName,
            selectedAccountLinks,
            futurePeriod,
            false
        )

        // Notify parts of the system that the favourite was added/changed
        saveFavourite(savedForecastInfo)
        forecastViewModel.setSavedForecastInfo(savedForecastInfo)
        saveFavouriteDialog!!.close()
        // Completes a close that was deferred by choosing Save As... in the close prompt.
        if (windowIsClosing) {
            closeForecaster()
        }
    }

    /**
     * Generate the forecast for the favourite selected from the Manage Favourites dialog when the user
     * presses the Load button.
     */
    private fun onLoadFavouriteActionPerformed() {
        val selectedFavourite = manageFavouritesDialog!!.selectedFavourite
        generateForecastForSavedForecastInfo(selectedFavourite)
    }

    /**
     * Prompt the user for instructions about whether to save the current changes before closing the window.
     */
    private fun onCloseForecastActionPerformed() {

        // An implicit forecast is saved without prompting before closing
        if (forecastViewModel.isImplicitSavedForecastInfo) {
            saveLastVisibleForecastFromCurrentModel()
            closeForecaster()
        } else if (forecastViewModel.isDirty) {
            val savedForecastInfoName = forecastViewModel.savedForecastInfoName
            val response = promptUserForSaveInstructions(savedForecastInfoName)
            when (response) {
                PROMPT_FOR_SAVE_OPTION__SAVE -> {
                    saveLastVisibleForecastFromCurrentModel()
                    closeForecaster()
                }
                PROMPT_FOR_SAVE_OPTION__DONT_SAVE -> {
                    // Records which forecast was visible without committing the pending edits.
                    saveLastVisibleForecastId()
                    closeForecaster()
                }
                PROMPT_FOR_SAVE_OPTION__SAVE_AS -> {
                    // The flag is set only around show(). It takes effect only if the dialog
                    // blocks until OK runs; otherwise it is cleared before OK can read it.
                    windowIsClosing = true
                    onShowSaveFavouritesActionPerformed()
                    windowIsClosing = false
                }
            }
        } else {
            saveLastVisibleForecastId()
            closeForecaster()
        }
    }

    /**
     * Prompt the user for instructions about whether the current forecast changes should be saved or not.
     */
    private fun promptUserForSaveInstructions(favouriteName: String): Int {
        // YES_NO_CANCEL_OPTION only sets the icon and layout here. The custom four-button array
        // decides the returned index, and Save is the default.
        return JOptionPane.showOptionDialog(
            forecastWindow!!.frame,
            "Your $favouriteName favourite has been modified. Would you like to save your changes?",
            "Save Modified Favourite?",
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            PROMPT_USER_FOR_SAVE_OPTIONS,
            PROMPT_USER_FOR_SAVE_OPTIONS[0]
        )
    }

    /**
     * Store the "don't show again" choice in the foresightUserPreferences when the Getting Started
     * dialog closes.
     */
    private fun onCloseGettingStartedDialogActionPerformed() {
        val isChecked = gettingStartedDialog!!.isDontShowAgainSelected
        foresightUserPreferences.setDontShowGettingStartedDialog(isChecked)
    }

    /**
     * Store the "don't show again" choice in the foresightUserPreferences when the
     * [PromptToGenerateTransactionRemindersDialog] closes.
     */
    private fun onClosePromptToGenerateTransactionRemindersDialogActionPerformed() {
        val isChecked = promptToGenerateTransactionRemindersDialog!!.isDontShowAgainSelected
        foresightUserPreferences.setDontShowPromptToGenerateTransactionReminders(isChecked)
    }

    /**
     * Display the Manage Account Markers dialog when the Manage Account Markers button is pressed.
     */
    private fun onShowManageAccountMarkersActionPerformed() {
        if (accountOptionsDialog == null) {
            initManageAccountMarkersDialog()
        }
        accountOptionsDialog!!.show()
    }

    /**
     * Save the current favourite forecast when the Save button is pressed.
     */
    private fun onSaveActionPerformed() {
        // Passing the implicit id lets the view model decide whether to reuse the current
        // favourite id or fall back to the implicit one.
        val savedForecastInfo = forecastViewModel.commitChangesAndGetSavedForecastInfo(KEY_IMPLICIT_SAVED_FORECAST_ID)
        saveFavourite(savedForecastInfo)
    }

    /**
     * Revert the current forecast to the most recently saved state when the Revert button is pressed.
     */
    private fun onRevertChangesActionPerformed() {
        forecastViewModel.revertChanges()
    }

    /**
     * Display the Save Favourite dialog when the Save As... button is pressed.
     */
    private fun onShowSaveFavouritesActionPerformed() {
        if (saveFavouriteDialog == null) {
            initSaveFavouriteDialog()
        }
        saveFavouriteDialog!!.show()
    }

    /**
     * Display the Manage Favourites dialog when the Manage Favourites button is pressed.
     */
    private fun onShowManageFavouritesDialogActionPerformed() {
        if (manageFavouritesDialog == null) {
            initManageFavouritesDialog()
        }
        // Only explicit favourites are listed, so the implicit forecast can never be loaded or
        // removed from this dialog.
        val favourites = favouritesRepository.getExplicitFavourites()
        manageFavouritesDialog!!.show(favourites)
    }

    /**
     * Display the Credit Card Reminder dialog when the Credit Card Reminders button is pressed.
     */
    private fun onShowCreditCardRemindersDialogActionPerformed() {
        if (creditCardRemindersDialog == null) {
            initCreditCardRemindersDialog()
        }
        creditCardRemindersDialog!!.show()
    }

    /**
     * Display the reminder summary view when the Reminder Summary button is pressed.
     */
    private fun onShowReminderSummaryViewActionPerformed() {
        if (reminderSummaryView == null) {
            initReminderSummaryView()
        }
        val accountBook = getCurrentAccountBook()
        reminderSummaryView!!.show(accountBook)
    }

    /**
     * Display the account set view.
     */
    private fun onShowAccountSetViewActionPerformed() {
        if (accountSetController == null) {
            initAccountSetController()
        }
        accountSetController!!.show()
    }

    /**
     * Display the Getting Started Dialog when the Getting Started menu item is selected.
     */
    private fun onShowGettingStartedDialogActionPerformed() {
        if (gettingStartedDialog == null) {
            initGettingStartedDialog()
        }
        gettingStartedDialog!!.show()
    }

    /**
     * Clean up resources when the forecaster is closing.
     *
     * @param accountBook PelnoVia data to use.
     */
    override fun onCloseForecaster(accountBook: AccountBook?) {
        // Settings are written before the window is closed, while the view model still holds the
        // user's choices. With no book loaded there is nowhere to write them.
        if (accountBook != null) {
            saveSettings()
        }

        // Close the save favourite dialog, if it has been initialised
        if (saveFavouriteDialog != null) {
            saveFavouriteDialog!!.close()
        }

        // Close the forecaster window
        forecastWindow?.close()

        // Dispose of the manage favourites dialog, if it has been initialised
        if (manageFavouritesDialog != null) {
            manageFavouritesDialog!!.close()
        }

        // Shut down the forecast application instance
        shutdownCallback.onShutdown()
    }

    private fun saveSettings() {
        val rootAccount = getCurrentRootAccount()
        // The first three values are written without notifying listeners. The last one uses
        // setParameter, so only the markers change is broadcast.
        rootAccount.setParameterNoNotify(
            "moneyforesight.includeOverdueReminders",
            forecastViewModel.isIncludeOverdueReminders.toString() + ""
        )
        rootAccount.setParameterNoNotify(
            "moneyforesight.markZeroBalance",
            forecastViewModel.isMarkZeroBalance.toString() + ""
        )
        rootAccount.setParameterNoNotify(
            "moneyforesight.showTotal",
            forecastViewModel.isShowTotal.toString() + ""
        )
        rootAccount.setParameter(
            "moneyforesight.showAccountMarkers",
            forecastViewModel.isShowAccountMarkers
        )
    }

    private fun saveLastVisibleForecastFromCurrentModel() {
        val savedForecastInfo = forecastViewModel.commitChangesAndGetSavedForecastInfo(KEY_IMPLICIT_SAVED_FORECAST_ID)
        saveFavourite(savedForecastInfo)
        saveLastVisibleForecastId(savedForecastInfo.id)
    }

    private fun saveLastVisibleForecastId() {
        // Falls back to the implicit id when the current forecast has never been saved, so the
        // next launch restores the implicit forecast.
        val savedForecastInfoId = forecastViewModel.savedForecastInfoId.orElse(KEY_IMPLICIT_SAVED_FORECAST_ID)
        saveLastVisibleForecastId(savedForecastInfoId)
    }

    override fun updateFutureDate(futureDate: Int) {
        forecastWindow!!.setFutureDate(futureDate)
    }

    override fun resetAccountMarkers(markers: MutableList<out AccountMarkers>) {
        forecastWindow!!.displayAccountMarkers(markers)
    }

    override fun updateMarkersForAccount(account: Account?, markers: AccountMarkers?) {
        forecastWindow!!.updateMarkersForAccount(account, markers)
    }

    override fun updateDisplayCurrency(displayCurrencyType: CurrencyType?) {
        forecastWindow!!.updateDisplayCurrency(displayCurrencyType)
    }

    /**
     * Bring the forecast window to the front of the display, in the case that it is already open.
     */
    fun toFront() {
        forecastWindow!!.frame.toFront()
    }

    /**
     * Save the state of the forecaster and remove listeners when the account book is closing.
     */
    fun onAccountBookClosing() {
        // Listeners are detached first so that saving below does not trigger callbacks into a book
        // that is going away.
        detachListeners()
        saveSettings()
        saveLastVisibleForecastId()
        if (reminderSummaryView != null) {
            reminderSummaryView!!.onAccountBookClosing()
        }
    }

    /**
     * Display the result of a budget forecast calculation.
     *
     * @param data The result of a balance forecast.
     */
    override fun updateTransactionSumResult(data: ForesightForecastCalculation) {
        // This assumes the calculation produced a result; a null result throws here.
        forecastWindow!!.updateTransactionSumResult(data.result!!.getResult())
    }

    interface ShutdownCallback {
        fun onShutdown()
    }
}
