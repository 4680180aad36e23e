/*
 * Builds and holds a settings window for the reminder review home page, where the user picks a
 * review period, a category-centric option and the categories to include. All components are
 * created and laid out once in the constructor. show() refills the two category lists and makes
 * the window visible, and callers then read the chosen values through the properties. The OK,
 * Apply and Cancel actions and the window listener come from the caller, so closing and applying
 * are handled outside this class.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.moneyforesight.account.CategoryComparator
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.awt.event.WindowListener
import java.util.stream.Collectors

import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.WindowConstants

class ReminderReviewHomePageSettingsDialog(
    mdGUI: PelnoviaGUI,
    pelnoviaDateFormatter: PelnoviaDateFormatter,
    okAction: Action,
    applyAction: Action,
    cancelAction: Action,
    windowListener: WindowListener
) {
    private val dialog = JDialog()

    private val comparator: CategoryComparator = CategoryComparator()

    /**
     * Available and selected lists share one comparator, so a category keeps the same relative
     * order whichever side of the shuttle list it sits on.
     */
    private val availableCategories = SortedObservableList<Account>(comparator)
    private val selectedCategories = SortedObservableList<Account>(comparator)
    private val categoryShuttleList: ShuttleList<Account>
    private val reviewPeriodSelectionComponents: ReviewPeriodSelectionComponents
    private val categoryCentricSelectionComponents = CategoryCentricSelectionComponents()

    init {
        val categoryRenderer = AccountTreeCellRenderer(mdGUI)
        categoryRenderer.showFullAccountName = true

        // The shuttle list moves items between availableCategories and selectedCategories, so
        // selectedCategoryIds reflects whatever the user has moved across.
        categoryShuttleList = ShuttleList(
            "Add >",
            "Add except >>",
            "Add all >>",
            "< Remove",
            "<< Remove except",
            "<< Remove all",
            AccountTreeCellRenderer(mdGUI).apply {
                showFullAccountName = true
                setDrawAccountTypes(false)
                setPaintIcons(true)
            },

            availableCategories,
            selectedCategories
        )

        reviewPeriodSelectionComponents = ReviewPeriodSelectionComponents(pelnoviaDateFormatter)

        dialog.apply {
            // The window's close button does nothing by itself, so closing is left to the supplied
            // window listener and actions; dispose() is the method that actually hides and
            // releases the window.
            defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
            addWindowListener(windowListener)
            add(createPeriodPanel(), BorderLayout.NORTH)
            add(createCategorySelectionPanel(), BorderLayout.CENTER)
            add(createButtonBar(okAction, applyAction, cancelAction), BorderLayout.SOUTH)
            val escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false)
            // Escape is bound on the layered pane for any focused descendant and runs the same
            // cancelAction as the Cancel button.
            layeredPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(escapeKeyStroke, "cancel")
            layeredPane.actionMap.put("cancel", cancelAction)
            title = "Reminder Review Home Page Settings"
            // pack() runs before setLocationRelativeTo(null) so the final size is known when the
            // window is centred on screen.
            pack()
            setLocationRelativeTo(null)
        }
    }

    /**
     * Collects the uuid of each selected category into a set, so two accounts with the same uuid
     * yield a single entry.
     */
    val selectedCategoryIds: Set<String>
        get() = selectedCategories.stream()
            .map { it.uuid }
            .collect(Collectors.toSet())

    val startDate: Int get() = reviewPeriodSelectionComponents.startDate
    val endDate: Int get() = reviewPeriodSelectionComponents.endDate

    /**
     * Setting this value updates the category-centric controls, and reading it returns whatever
     * those controls currently show.
     */
    var categoryCentric: CategoryCentric
        get() = categoryCentricSelectionComponents.selectedCategoryCentric
        set(categoryCentric) {
            categoryCentricSelectionComponents.setCategoryCentric(categoryCentric)
        }

    val selectedPeriod: ReminderReviewPeriod
        get() = reviewPeriodSelectionComponents.selectedPeriod

    private fun createPeriodPanel(): JPanel {
        val comboPanel = JPanel(FlowLayout(FlowLayout.CENTER))
        comboPanel.add(JLabel("Review Period:"))
        comboPanel.add(reviewPeriodSelectionComponents.reviewPeriodCombo)
        comboPanel.add(reviewPeriodSelectionComponents.startDateField)
        comboPanel.add(reviewPeriodSelectionComponents.endDateField)
        comboPanel.add(categoryCentricSelectionComponents.panel)

        return comboPanel
    }

    private fun createCategorySelectionPanel(): JComponent {
        val shuttleListComponent = categoryShuttleList.displayableComponent
        shuttleListComponent.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        return shuttleListComponent
    }

    private fun createButtonBar(
        okAction: Action,
        applyAction: Action,
        cancelAction: Action
    ): Component {
        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT))
        val okButton = JButton(okAction)
        buttonPanel.add(okButton)
        buttonPanel.add(JButton(applyAction))
        buttonPanel.add(JButton(cancelAction))

        // Set the OK button as default so that pressing ENTER defaults to OK
        dialog.rootPane.defaultButton = okButton

        return buttonPanel
    }

    /**
     * Loads the period, start and end dates into the period controls, so it should be called
     * before show() to display the stored settings.
     */
    fun initReviewPeriod(period: ReminderReviewPeriod, startDate: Int, endDate: Int) {
        reviewPeriodSelectionComponents.reset(period, startDate, endDate)
    }

    fun setReviewPeriodEnabled(enabled: Boolean) {
        reviewPeriodSelectionComponents.setEnabled(enabled)
    }

    fun dispose() {
        dialog.isVisible = false
        dialog.dispose()
    }

    /**
     * Each list is replaced with the given contents before the window appears. The dialog is
     * created without an owner or modality, so this call returns at once rather than waiting for
     * the user.
     */
    fun show(availableCategories: List<Account>?, selectedCategories: List<Account>?) {
        this.availableCategories.replaceAllWith(availableCategories)
        this.selectedCategories.replaceAllWith(selectedCategories)
        dialog.isVisible = true
    }

    fun requestFocus() {
        dialog.requestFocus()
    }
}
