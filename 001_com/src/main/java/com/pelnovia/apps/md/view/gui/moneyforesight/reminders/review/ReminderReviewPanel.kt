/*
 * Shows a home-page panel with a chart built from the book's reminders and transactions over a
 * date range, a title naming that range, and a settings dialog that edits the period, dates,
 * included categories and category-centric mode. The current settings live in this panel's fields.
 * Apply copies them from the open dialog, stores them as JSON in a root-account parameter, and
 * queues a refresh that rebuilds the chart's series collection. Loading, or swapping the book,
 * reads the stored JSON back into those fields before refreshing. The settings dialog is held in
 * an Optional, so at most one is open at a time.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelection
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.awt.CollapsibleRefresher
import com.pelnovia.awt.GridC

import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Optional

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Box
import javax.swing.JLabel
import javax.swing.JPanel

import org.jfree.chart.JFreeChart

/**
 * accountHelper may be declared nullable, but init passes it with !!, so a null value throws
 * during construction.
 */
class ReminderReviewPanel(private val mdGUI: PelnoviaGUI, private var book: AccountBook, private val pelnoviaDateFormatter: PelnoviaDateFormatter, accountHelper: AccountHelper?) : JPanel(GridBagLayout()) {
    private val reminderReviewTimeSeriesCollection = ReminderReviewTimeSeriesCollection()
    private val titleLabel = JLabel("Foresight Review")
    private val settingsOkAction: Action = SettingsDialogOkAction()
    private val settingsApplyAction: Action = SettingsDialogApplyAction()
    private val settingsCancelAction: Action = SettingsDialogCancelAction()
    /**
     * Empty when no settings dialog is open; showing settings checks it and refocuses an open
     * dialog instead of creating a second.
     */
    private var settingsDialogOptional = Optional.empty<ReminderReviewHomePageSettingsDialog>()
    private val categorySelection: CategorySelection
    private var reviewPeriod = ReminderReviewPeriod.ONE_MONTH_AGO
    /**
     * Both dates are ints passed to pelnoviaDateFormatter and the series collection; init seeds
     * them from the default period until saved settings replace them.
     */
    private var startDate: Int
    private var endDate: Int
    private var categoryCentric = CategoryCentric.INCOME
    /**
     * refresh() only enqueues a request; the actual rebuild happens when this refresher runs
     * reallyRefresh.
     */
    private val refresher = CollapsibleRefresher { reallyRefresh() }

    private fun updateChartDateRange() {
        val startDateString = pelnoviaDateFormatter.format(startDate)
        val endDateString = pelnoviaDateFormatter.format(endDate)
        titleLabel.text = "Foresight Review ($startDateString to $endDateString)"
    }

    fun refresh() = refresher.enqueueRefresh()

    private inner class SettingsDialogOkAction : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) = onSettingsOkActionPerformed()
    }

    private inner class SettingsDialogApplyAction : AbstractAction("Apply") {
        override fun actionPerformed(e: ActionEvent) = onSettingsApplyActionPerformed()
    }

    private inner class SettingsDialogCancelAction : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent) = onSettingsCancelActionPerformed()
    }

    private fun reallyRefresh() {
        // The included ids are copied into a new HashSet, so the collection does not get the
        // selection's own set.
        val includedCategoryIds = HashSet(categorySelection.getIncludedCategoryIds())
        // The chart range comes from startDate and endDate, which also feed the title label and the
        // saved settings.
        reminderReviewTimeSeriesCollection.refresh(startDate, endDate, book.reminders, book.transactionSet, book.currencies.baseType, includedCategoryIds, categoryCentric)
        updateChartDateRange()
    }

    private fun onShowSettingsActionPerformed() {
        // A new dialog gets the three shared actions and a closing listener that clears the
        // Optional, so closing with the window button also allows a fresh dialog later; it starts
        // from the current categoryCentric and category lists.
        settingsDialogOptional.ifPresentOrElse({ it.requestFocus() }, {
            settingsDialogOptional = Optional.of(ReminderReviewHomePageSettingsDialog(
                    mdGUI, pelnoviaDateFormatter, settingsOkAction, settingsApplyAction, settingsCancelAction, object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) {
                    destroySettingsDialog()
                }
            }).also {
                it.categoryCentric = categoryCentric
                it.show(categorySelection.excluded(), categorySelection.included())
            })
        })
    }

    private fun onSettingsApplyActionPerformed() {
        // Fields are updated from the dialog before saving, so the stored JSON holds the new
        // values; the chart refresh is queued last.
        updateSettings()
        saveLastVisibleReminderReview()
        refresh()
    }

    private fun updateSettings() {
        // With no dialog open the fields stay as they are, and Apply still saves and refreshes the
        // current values.
        if (!settingsDialogOptional.isPresent) return
        val settingsDialog = settingsDialogOptional.get()
        reviewPeriod = settingsDialog.selectedPeriod
        startDate = settingsDialog.startDate
        endDate = settingsDialog.endDate
        categorySelection.setIncludedCategoryIds(settingsDialog.selectedCategoryIds)
        categoryCentric = settingsDialog.categoryCentric
        // The title changes at once, even though the chart itself updates only when the queued
        // refresh runs.
        updateChartDateRange()
    }

    private fun saveLastVisibleReminderReview() {
        val includedCategoryIds = categorySelection.getIncludedCategoryIds()
        // The fixed name identifies this entry as the last visible home-page review.
        val lastVisibleReminderReviewInfo = SavedReminderReviewInfo("last_visible_reminder_review_home_page", reviewPeriod, startDate, endDate, includedCategoryIds, categoryCentric)
        saveInfo(lastVisibleReminderReviewInfo)
    }

    private fun saveInfo(savedReminderReviewInfo: SavedReminderReviewInfo) {
        val memento = savedReminderReviewInfo.memento
        val jsonMemento = ForesightGson.GSON.toJson(memento)
        // The !! throws if toJson returns null.
        book.getRootAccount().setParameterNoNotify(PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE, jsonMemento!!)
    }

    private fun onSettingsOkActionPerformed() {
        // OK is Apply followed by closing the dialog.
        onSettingsApplyActionPerformed()
        destroySettingsDialog()
    }

    private fun onSettingsCancelActionPerformed() {
        // Cancel discards the dialog's edits; no field is changed.
        if (!settingsDialogOptional.isPresent) return
        destroySettingsDialog()
    }

    private fun destroySettingsDialog() {
        // The Optional is reset after dispose so the next settings click builds a new dialog.
        settingsDialogOptional.ifPresent { it.dispose() }
        settingsDialogOptional = Optional.empty()
    }

    fun loadSavedInfoAndGenerate() {
        // When nothing is stored or the stored value cannot be read, the fields keep their values,
        // and the refresh still runs.
        loadSavedInfo()?.also {
            reviewPeriod = it.reviewPeriod
            startDate = it.startDateForReview
            endDate = it.endDateForReview
            categorySelection.setIncludedCategoryIds(it.includedCategoryIds)
            categoryCentric = it.categoryCentric
        }
        refresh()
    }

    fun loadSavedInfo(): SavedReminderReviewInfo? {
        val key = PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE
        val jsonMemento = book.getRootAccount().getParameter(key)
        // A missing or blank parameter means nothing was saved, so no parsing is attempted.
        if (jsonMemento == null || jsonMemento.isBlank()) return null
        return try {
            val savedMemento = ForesightGson.GSON.fromJson(jsonMemento, SavedReminderReviewInfoMemento::class.java)
            SavedReminderReviewInfo.createFromMemento(savedMemento)
        } catch (e: Exception) {
            // drop the unreadable stored value so it is not parsed again
            book.getRootAccount().removeParameter(key)
            AppDebug.ALL.log("Invalid memento string for last visible home page reminder review [$jsonMemento]", e)
            null
        }
    }

    fun setAccountBook(accountBook: AccountBook) {
        // After the swap, the new book's saved settings, if any, replace the current fields.
        this.book = accountBook
        loadSavedInfoAndGenerate()
    }

    companion object {
        private const val PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE = "com.pelnovia.apps.md.view.gui.moneyforesight.lastVisibleReminderReviewHomePage"
    }

    init {
        border = PelnoviaLAF.homePageBorder
        // The label and the chart share this font: the JFreeChart default title family and style
        // at 14 point.
        val chartTitleFont = Font(JFreeChart.DEFAULT_TITLE_FONT.name, JFreeChart.DEFAULT_TITLE_FONT.style, 14)
        titleLabel.font = chartTitleFont
        titleLabel.foreground = MDColors.getSingleton().defaultTextForeground
        val settingsAction = (MDAction
                .make(MDImages.getSingletonImages()
                        .getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png", MDColors.getSingleton().defaultTextForeground))
                .tooltip("Settings").callback { onShowSettingsActionPerformed() })
        val reminderReviewChart = ReminderReviewChart("Reminder Review Chart", book.currencies.baseType, reminderReviewTimeSeriesCollection, pelnoviaDateFormatter, chartTitleFont, 0, Dimension(150, 300), Dimension(150, 150))
        // Row 0 holds the stretching title and the settings button on the right; row 1 holds the
        // chart across both columns.
        add(titleLabel, GridC.getc(0, 0).fillx().wx(1f).insets(0, 12, 0, 12))
        add(PelnoviaLAF.makePlainButton(settingsAction), GridC.getc(1, 0).rightInset(12).filly())
        add(reminderReviewChart.chartPanel, GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth().colspan(2).topInset(12))
        // The strut shares the chart's cell and keeps that row at least 100 pixels tall.
        add(Box.createVerticalStrut(100), GridC.getc(0, 1).colspan(2))
        categorySelection = CategorySelection(accountHelper!!)
        // The dates come from the default ONE_MONTH_AGO period until loadSavedInfoAndGenerate
        // replaces them.
        startDate = reviewPeriod.startDate
        endDate = reviewPeriod.endDate
        updateChartDateRange()
    }
}
