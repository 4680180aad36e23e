/*
 * Keeps a review-period combo box and two date fields in step for picking a reminder review range.
 * Choosing a preset writes that preset's start and end dates into the fields, with the date
 * listeners detached during the write. Editing either date by hand switches the combo to
 * CUSTOM_DATES, and that choice leaves the dates as they are. The init block creates the combo and
 * both fields before selecting THREE_MONTHS_AGO, because that selection fires the combo listener,
 * which writes into the fields.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.awt.JDateField
import java.awt.event.ActionEvent
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Vector
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

class ReviewPeriodSelectionComponents(val dateFormatter: PelnoviaDateFormatter) {
    private val dateChangedListener = DateChangedListener()
    private fun updateDateFields() {
        val selectedItem = selectedPeriod
        // if the user selected custom dates, just leave the dates as is
        if (selectedItem == ReminderReviewPeriod.CUSTOM_DATES) {
            return
        }
        // Detaching first keeps DateChangedListener from treating the preset's own dates as a
        // manual edit, which would flip the combo to CUSTOM_DATES.
        removeDateFieldListeners()
        startDateField.setDateInt(selectedItem.startDate)
        endDateField.setDateInt(selectedItem.endDate)
        addDateFieldListeners()
    }

    private fun removeDateFieldListeners() {
        startDateField.removePropertyChangeListener("dateChanged", dateChangedListener)
        endDateField.removePropertyChangeListener("dateChanged", dateChangedListener)
    }

    private fun addDateFieldListeners() {
        startDateField.addPropertyChangeListener("dateChanged", dateChangedListener)
        endDateField.addPropertyChangeListener("dateChanged", dateChangedListener)
    }

    /**
     * Setting the selection fires the combo's action listener, so a preset also refills both
     * dates.
     */
    fun setPeriod(reviewPeriod: ReminderReviewPeriod?) {
        reviewPeriodCombo.selectedItem = reviewPeriod
    }

    private fun setCustomDatesReviewPeriod() {
        reviewPeriodCombo.selectedItem = ReminderReviewPeriod.CUSTOM_DATES
    }

    fun setEnabled(enabled: Boolean) {
        reviewPeriodCombo.isEnabled = enabled
        startDateField.isEnabled = enabled
        endDateField.isEnabled = enabled
    }

    val reviewPeriodCombo: JComboBox<ReminderReviewPeriod>

    val startDateField: JDateField
    val endDateField: JDateField

    private fun createReviewPeriodCombo(): JComboBox<ReminderReviewPeriod> {
        val items = Vector<ReminderReviewPeriod>()
        items.addAll(ReminderReviewPeriod.entries)
        val model = DefaultComboBoxModel<ReminderReviewPeriod>(items)
        val combo = JComboBox(model)
        // This is set before the action listener is attached and before the date fields exist, so
        // it does not touch them; init then replaces it.
        combo.selectedItem = ReminderReviewPeriod.ONE_MONTH_AGO
        combo.addActionListener { e: ActionEvent? -> updateDateFields() }
        return combo
    }

    /**
     * Re-reads shortDateFormatter, so both fields pick up the formatter's current format.
     */
    fun resetDateFormatter() {
        startDateField.setDateFormat(dateFormatter.shortDateFormatter)
        endDateField.setDateFormat(dateFormatter.shortDateFormatter)
    }

    /**
     * Needs a non-null selection; if the selected item is null, this cast throws.
     */
    val selectedPeriod: ReminderReviewPeriod
        get() = reviewPeriodCombo.selectedItem as ReminderReviewPeriod

    val startDate: Int
        get() = startDateField.dateInt

    val endDate: Int
        get() = endDateField.getDateInt()

    fun reset(
        period: ReminderReviewPeriod?,
        startDate: Int,
        endDate: Int
    ) {
        // Unlike updateDateFields, the date writes below keep the date listeners attached.
        reviewPeriodCombo.setSelectedItem(period)
        startDateField.setDateInt(startDate)
        endDateField.setDateInt(endDate)
    }

    /**
     * Any dateChanged event from either field selects CUSTOM_DATES. That fires updateDateFields,
     * which returns early, so the edited dates stay.
     */
    private inner class DateChangedListener : PropertyChangeListener {
        override fun propertyChange(evt: PropertyChangeEvent) {
            setCustomDatesReviewPeriod()
        }
    }

    init {
        this.reviewPeriodCombo = createReviewPeriodCombo()
        startDateField = JDateField(dateFormatter.shortDateFormatter)
        endDateField = JDateField(dateFormatter.shortDateFormatter)
        addDateFieldListeners()
        setPeriod(ReminderReviewPeriod.THREE_MONTHS_AGO)
    }
}
