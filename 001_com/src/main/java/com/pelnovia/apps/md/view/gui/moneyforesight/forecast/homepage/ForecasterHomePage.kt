/*
 * Supplies a home-page panel that shows a Foresight forecast chart for the open account book, with
 * a settings button that opens a dialog of chart options. ForecasterHomePage is the HomePageView
 * the host calls. It builds one ForecasterHomePageView on the first getGUIView call and forwards
 * refresh, reset and setActive to it. The inner view extends AbstractForecasterController, which
 * drives forecast generation and calls back updateFutureDate, updateDisplayCurrency and
 * updateTransactionSumResult to update the title and labels. Settings live in the view model and
 * are stored as boolean parameters on the root account, while the last visible forecast is saved
 * as a favourite whose id is kept under home-page preference keys.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.HomePageView
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightForecastCalculation
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.AbstractForecasterController
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.LastVisibleForecastKey
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.LegacyLastVisibleForecastKey
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart.ForecastChart
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors
import com.pelnovia.awt.GridC
import com.pelnovia.modules.features.moneyforesight.Main

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.util.UUID

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

import org.jfree.chart.JFreeChart

class ForecasterHomePage(private val main: Main) : HomePageView {

    /**
     * Holds the single view instance. It is null before the first getGUIView call and again after
     * reset, and while it is null the forwarding methods do nothing.
     */
    private var homePageView: ForecasterHomePageView? = null

    /**
     * Creates the view lazily and returns the same panel on later calls until reset clears it.
     */
    override fun getGUIView(accountBook: AccountBook): JComponent {
        homePageView?.let { return it.view }

        val homePageView = ForecasterHomePageView(main)
        this.homePageView = homePageView
        return homePageView.view
    }

    override fun getID(): String {
        return VIEW_ID
    }

    override fun refresh() {
        homePageView?.refresh()
    }

    /**
     * Detaches the view's listeners and drops it, so the next getGUIView call builds a fresh view
     * for whatever book is open then.
     */
    override fun reset() {
        homePageView?.let { view ->
            view.onAccountBookClosing()
            homePageView = null
        }
    }

    override fun setActive(active: Boolean) {
        homePageView?.setActive(active)
    }

    override fun toString(): String {
        return "Foresight"
    }

    /**
     * Hands the base controller this page's own implicit forecast id and preference keys, so the
     * home page's last visible forecast is tracked under its own keys.
     */
    inner class ForecasterHomePageView(main: Main) : AbstractForecasterController(
        main.exposedContext,
        DataSetManager(main.accountHelper),
        main.preferences,
        main.dateFormatter,
        main.favouritesRepository,
        main.accountSetModelRepository,
        IMPLICIT_SAVED_FORECAST_ID,
        PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE_ID,
        PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE
    ) {

        val view
            get() = _view
        private val _view: JPanel = JPanel(GridBagLayout())

        private val titleLabel: JLabel = JLabel("Foresight Forecast")
        private val forecastChart: ForecastChart
        private val transactionSumTitleLabel = JLabel()
        private val differenceAmountLabel = JLabel()
        /**
         * Set by updateDisplayCurrency. Until it is set, updateForTransactionSumResult returns
         * early and the sum labels are left untouched.
         */
        private var displayCurrencyType: CurrencyType? = null
        /**
         * Created on the first settings click and reused until OK or Cancel disposes it.
         */
        private var settingsDialog: ForecasterHomePageSettingsDialog? = null
        private val initEventNotYetRecorded = true


        /**
         * Built once and handed to each newly created settings dialog, so the dialog's buttons
         * call back into this view.
         */
        private val settingsOkAction = SettingsDialogOkAction()
        private val settingsApplyAction = SettingsDialogApplyAction()
        private val settingsCancelAction = SettingsDialogCancelAction()

        init {
            _view.setBorder(PelnoviaLAF.homePageBorder)

            val colors = MDColors.getSingleton()

            // Keeps the default JFreeChart title typeface and style but fixes the size at 14, so
            // the Swing label matches the chart's look.
            val chartTitleFont = Font(
                JFreeChart.DEFAULT_TITLE_FONT.name,
                JFreeChart.DEFAULT_TITLE_FONT.style,
                14
            )
            titleLabel.setFont(chartTitleFont)
            titleLabel.setForeground(colors.defaultTextForeground)

            // The chart starts in the base currency and shares the controller's data set manager,
            // date formatter and account helper.
            forecastChart = ForecastChart(
                main.gui,
                this.getBaseCurrencyType(),
                dataSetManager,
                pelnoviaDateFormatter,
                0,
                Dimension(100, 300),
                accountHelper
            )

            val settingsAction: Action = MDAction
                .make(
                    MDImages.getSingletonImages().getIconWithColor(
                        "/com/pelnovia/apps/md/view/gui/glyphs/selector.png",
                        MDColors.getSingleton()
                            .defaultTextForeground
                    )
                )
                .tooltip("Settings")
                .callback { this.onShowSettingsActionPerformed() }


            // Row 0 holds the title, which stretches horizontally, and the settings button. Row 1
            // holds the chart, which spans both columns and takes all spare space.
            _view.add(titleLabel, GridC.getc(0, 0).fillx().wx(1f).insets(0, 12, 0, 12))
            _view.add(PelnoviaLAF.makePlainButton(settingsAction), GridC.getc(1, 0).insets(0, 0, 0, 12).filly())
            _view.add(
                forecastChart.getChartPanel(),
                GridC.getc(0, 1).wxy(1f, 1f).fillboth().colspan(2).topInset(12)
            )
            // The strut shares the chart's cell, which keeps that row at least 100 pixels tall.
            _view.add(Box.createVerticalStrut(100), GridC.getc(0, 1))
        }

        private fun createTransactionSumPanel(): JPanel {
            val transactionSumPanel = JPanel()
            transactionSumPanel.add(transactionSumTitleLabel)
            transactionSumPanel.add(differenceAmountLabel)

            return transactionSumPanel
        }

        /**
         * The title runs from today's date, with the time stripped, to futureDate, both formatted
         * with the app's date formatter. The same date goes to the chart so its range matches the
         * title.
         */
        fun updateChartDateRange(futureDate: Int) {
            val startDateString = pelnoviaDateFormatter.format(DateUtil.getStrippedDateInt())
            val futureDateString = pelnoviaDateFormatter.format(futureDate)
            val title = "Foresight Forecast (" + startDateString + " to " + futureDateString + ")"

            titleLabel.setText(title)
            forecastChart.setFutureDate(futureDate)
        }


        override fun resetAccountMarkers(markers: MutableList<out AccountMarkers>) {
            forecastChart.resetAccountMarkers(markers)
        }

        override fun updateMarkersForAccount(account: Account?, markers: AccountMarkers?) {
            forecastChart.updateMarkersForAccount(account, markers)
        }

        fun setZeroBalanceMarkerVisible(visible: Boolean) {
            forecastChart.setZeroBalanceMarkerVisible(visible)
        }

        fun setShowAccountMarkersVisible(visible: Boolean) {
            forecastChart.setMarkersVisible(visible)
        }


        /**
         * Shows absolute amounts in the title label and the signed difference in a separate label,
         * coloured by its sign.
         */
        fun updateForTransactionSumResult(transactionSumResult: TransactionSumResult) {
            val currency = displayCurrencyType ?: return
            val formattedPositiveAmount = transactionSumResult.getAbsolutePositiveAmountFormatted(currency)
            val formattedNegativeAmount = transactionSumResult.getAbsoluteNegativeAmountFormatted(currency)
            val formattedDifferenceAmount = transactionSumResult.getDifferenceAmountFormatted(currency)

            transactionSumTitleLabel.setText(" Incoming: $formattedNegativeAmount Outgoing: " +
                        "$formattedPositiveAmount Difference: "
            )

            differenceAmountLabel.setText(
                formattedDifferenceAmount
            )
            val differenceColor = getDifferenceColor(transactionSumResult.differenceLong)
            differenceAmountLabel.setForeground(differenceColor)
        }

        /**
         * For example, a difference of 0 gives black, 1500 gives dark green and -1 gives dark red.
         * Only the sign of the raw long matters.
         */
        private fun getDifferenceColor(differenceAmount: Long): Color {
            val differenceLabelColor: Color

            if (differenceAmount == 0L) {
                differenceLabelColor = Color.BLACK
            } else if (differenceAmount > 0) {
                differenceLabelColor = Colors.DARK_GREEN
            } else {
                differenceLabelColor = Colors.DARK_RED
            }
            return differenceLabelColor
        }


        /**
         * An inactive page ignores data changes and detaches its listeners. Activating re-runs the
         * full open sequence, so accounts, the saved forecast and settings are reloaded on every
         * activation.
         */
        fun setActive(active: Boolean) {
            ignoreDataChanges = !active

            if (active) {
                this.onAccountBookOpened()
            } else {
                this.onAccountBookClosing()
            }
        }

        /**
         * The account list is reset first, then the forecast to show is chosen: an id returned
         * from migrating a legacy favourite wins, otherwise the stored last visible id is used.
         * Settings are read from the root account after the forecast has been loaded.
         */
        fun onAccountBookOpened() {
            forecastViewModel.resetAccounts(getForecastableAccounts())
            val legacyFavouriteId = migrateLegacyFavourite()
            val savedForecastId = legacyFavouriteId.orElseGet { getLastVisibleForecastId() }
            loadSavedForecastInfoAndGenerateForecast(savedForecastId)
            loadSettings()
        }

        private inner class SettingsDialogOkAction : AbstractAction("OK") {
            override fun actionPerformed(e: ActionEvent) {
                onSettingsOkActionPerformed()
            }
        }

        private inner class SettingsDialogApplyAction : AbstractAction("Apply") {
            override fun actionPerformed(e: ActionEvent) {
                onSettingsApplyActionPerformed()
            }
        }

        private inner class SettingsDialogCancelAction : AbstractAction("Cancel") {
            override fun actionPerformed(e: ActionEvent) {
                onSettingsCancelActionPerformed()
            }
        }

        /**
         * Apply pushes the dialog's values to the chart and root account, records the current
         * forecast as the last visible one, then regenerates. The dialog stays open.
         */
        private fun onSettingsApplyActionPerformed() {
            updateSettings()
            saveLastVisibleForecast()
            refreshForecast()
        }

        /**
         * OK runs Apply and then closes and disposes the dialog.
         */
        private fun onSettingsOkActionPerformed() {
            onSettingsApplyActionPerformed()
            destroySettingsDialog()
        }

        /**
         * The dialog edits the view model directly, so this pushes the two marker flags to the
         * chart and stores all four flags. With no dialog open, nothing changes.
         */
        private fun updateSettings() {
            if (settingsDialog == null) {
                return
            }

            setZeroBalanceMarkerVisible(forecastViewModel.isMarkZeroBalance)
            setShowAccountMarkersVisible(forecastViewModel.isShowAccountMarkers)

            saveSettings()
        }

        private fun onSettingsCancelActionPerformed() {
            if (settingsDialog == null) {
                return
            }
            destroySettingsDialog()
        }

        /**
         * Hides and disposes the dialog and clears the field, so the next settings click builds a
         * new one from the current view model state.
         */
        private fun destroySettingsDialog() {
            val settingsDialog = this.settingsDialog
            settingsDialog!!.setVisible(false)
            settingsDialog.dispose()
            this.settingsDialog = null
        }

        /**
         * Each time the dialog is shown, the future period setting in the view model is enabled
         * first.
         */
        private fun onShowSettingsActionPerformed() {
            if (settingsDialog == null) {
                settingsDialog = ForecasterHomePageSettingsDialog(
                    this@ForecasterHomePage.main.gui,
                    forecastViewModel,
                    settingsOkAction,
                    settingsApplyAction,
                    settingsCancelAction
                )
            }

            forecastViewModel.setFuturePeriodEnabled(true)

            settingsDialog!!.setVisible(true)
        }

        fun onAccountBookClosing() {
            detachListeners()
        }

        /**
         * Each flag falls back to true when the root account has no stored value. The keys carry a
         * home page suffix and must match those written in saveSettings.
         */
        private fun loadSettings() {
            val currentRootAccount = getCurrentRootAccount()
            forecastViewModel.isIncludeOverdueReminders =
                currentRootAccount.getBooleanParameter("moneyforesight.includeOverdueReminders.homePage", true)
            forecastViewModel.isMarkZeroBalance =
                currentRootAccount.getBooleanParameter("moneyforesight.markZeroBalance.homePage", true)
            forecastViewModel.isShowAccountMarkers =
                currentRootAccount.getBooleanParameter("moneyforesight.showAccountMarkers.homePage", true)
            forecastViewModel.isShowTotal =
                currentRootAccount.getBooleanParameter("moneyforesight.showTotal.homePage", true)

            setZeroBalanceMarkerVisible(forecastViewModel.isMarkZeroBalance)
            setShowAccountMarkersVisible(forecastViewModel.isShowAccountMarkers)
        }

        private fun saveSettings() {
            val currentRootAccount = getCurrentRootAccount()
            currentRootAccount.setParameter(
                "moneyforesight.includeOverdueReminders.homePage",
                forecastViewModel.isIncludeOverdueReminders
            )
            currentRootAccount.setParameter(
                "moneyforesight.markZeroBalance.homePage",
                forecastViewModel.isMarkZeroBalance
            )
            currentRootAccount.setParameter(
                "moneyforesight.showAccountMarkers.homePage",
                forecastViewModel.isShowAccountMarkers
            )
            currentRootAccount.setParameter("moneyforesight.showTotal.homePage", forecastViewModel.isShowTotal)
        }

        /**
         * Builds a SavedForecastInfo from the current selection and future period, using the
         * implicit id when the view model has none. It then saves it as a favourite and stores its
         * id as this page's last visible forecast.
         */
        private fun saveLastVisibleForecast() {
            val lastVisibleSavedForecastInfo = SavedForecastInfo(
                forecastViewModel.getSavedForecastInfoId().orElse(IMPLICIT_SAVED_FORECAST_ID),
                forecastViewModel.getSavedForecastInfoName(),
                forecastViewModel.selectedAccounts,
                forecastViewModel.futurePeriod,
                forecastViewModel.isImplicitSavedForecastInfo()
            )

            saveFavourite(lastVisibleSavedForecastInfo)
            val id = lastVisibleSavedForecastInfo.id
            this.saveLastVisibleForecastId(id)
        }

        /**
         * Settings are reloaded from the root account before generating, so each forecast uses the
         * stored flags and not unsaved values in the view model.
         */
        override fun refreshForecast() {
            loadSettings()
            this.generateForecast()
        }

        /**
         * Called by the base controller with a finished calculation, whose accumulated sums feed
         * the labels.
         */
        override fun updateTransactionSumResult(data: ForesightForecastCalculation) {
            val transactionSumResult = data.transactionSumAccumulator.getResult()
            updateForTransactionSumResult(transactionSumResult)
        }

        override fun updateFutureDate(futureDate: Int) {
            updateChartDateRange(futureDate)
        }

        override fun updateDisplayCurrency(displayCurrencyType: CurrencyType?) {
            this.displayCurrencyType = displayCurrencyType
        }

        override fun onCloseForecaster(accountBook: AccountBook?) {
            // nothing to do
        }
    }

    companion object {
        private const val VIEW_ID =
            "com.pelnovia.modules.features.com.pelnovia.apps.md.view.gui.moneyforesight.moneyforesight.homepage"
        /**
         * Preference keys under which the base controller stores and reads this page's last
         * visible forecast, in current and legacy form.
         */
        private val PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE_ID: LastVisibleForecastKey = LastVisibleForecastKey("moneyforesight.lastVisibleForecastHomePageId")
        private val PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE: LegacyLastVisibleForecastKey = LegacyLastVisibleForecastKey("moneyforesight.lastVisibleForecastHomePage")
        /**
         * Id used for the forecast saved implicitly from this page when the view model has no id
         * of its own.
         */
        private val IMPLICIT_SAVED_FORECAST_ID = UUID.fromString("bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb")
    }
}
