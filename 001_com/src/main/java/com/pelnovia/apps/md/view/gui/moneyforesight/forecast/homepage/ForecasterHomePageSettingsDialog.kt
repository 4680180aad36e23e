/*
 * Builds a modal-style Swing settings dialog for the forecaster home page that edits a
 * ForecastViewModel directly. Four checkboxes and the future-period quantity and unit combos are
 * bound to view-model properties through one BeanBinder. A ShuttleList moves accounts between the
 * model's available and selected collections. The caller owns the OK, Apply and Cancel actions,
 * and the dialog only wires them to buttons, the Enter key and the Escape key.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ForecastViewModel
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.FuturePeriodComboBoxes
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.BeanBinder
import com.pelnovia.awt.GridC

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridBagLayout
import java.awt.event.KeyEvent

import javax.swing.Action
import javax.swing.ActionMap
import javax.swing.BorderFactory
import javax.swing.InputMap
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke

/**
 * This Swing GUI component is used to manage the settings for the Moneyforesight
 * forecaster home page.
 */
class ForecasterHomePageSettingsDialog(
    mdGUI: PelnoviaGUI,
    forecastViewModel: ForecastViewModel,
    okAction: Action,
    applyAction: Action,
    cancelAction: Action
) : JDialog() {
    companion object {
        private const val serialVersionUID = -7988977796306577647L
    }

    /**
     * One binder wraps the view model, so every control bound in initBindings reads and writes the
     * same model instance.
     */
    private val beanBinder: BeanBinder<ForecastViewModel> = BeanBinder(forecastViewModel)
    /**
     * This has no initializer because it is assigned in init after the renderer is built, and it
     * must be set before createCenterPanel reads it.
     */
    private val accountShuttleList: ShuttleList<Account>
    private val futurePeriodComboBoxes = FuturePeriodComboBoxes()
    private val includeOverdueCheckBox = JCheckBox("Include Overdue Reminders")
    private val markZeroBalanceCheckBox = JCheckBox("Mark Zero Balance")
    private val showAccountMarkersCheckBox = JCheckBox("Show Account Markers")
    private val showTotalCheckBox = JCheckBox("Show Total")

    init {
        // The renderer is configured to show full account names and icons, but not account types,
        // for entries in both shuttle lists.
        val accountCellRenderer = AccountTreeCellRenderer(mdGUI).apply {
            setShowFullAccountName(true)
            setDrawAccountTypes(false)
            setPaintIcons(true)
        }
        accountShuttleList = ShuttleList(
            "Add >",
            "Add except >>",
            "Add all >>",
            "< Remove",
            "<< Remove except",
            "<< Remove all",
            accountCellRenderer,
            forecastViewModel.availableAccounts,
            forecastViewModel.selectedAccounts
        )
        // Bindings are set before the panels are added. The checkbox and combo fields are already
        // initialized because their declarations come before this init block.
        initBindings()
        add(createCriteriaPanel(), BorderLayout.NORTH)
        add(createCenterPanel(), BorderLayout.CENTER)
        add(createButtonBar(okAction, applyAction, cancelAction), BorderLayout.PAGE_END)
        val escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false)
        // Escape is mapped on the layered pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it runs
        // cancelAction whichever child control has focus.
        val inputMap: InputMap = layeredPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        val actionMap: ActionMap = layeredPane.actionMap
        inputMap.put(escapeKeyStroke, "cancel")
        actionMap.put("cancel", cancelAction)
        title = "Foresight Home Page Settings"

        setAlwaysOnTop(true)
        // pack runs first so the dialog has its final size. setLocationRelativeTo(null) then
        // centers that size on the screen.
        pack()
        setLocationRelativeTo(null)
    }

    private fun initBindings() {
        beanBinder.bindCheckBox("includeOverdueReminders", includeOverdueCheckBox)
        beanBinder.bindCheckBox("markZeroBalance", markZeroBalanceCheckBox)
        beanBinder.bindCheckBox("showAccountMarkers", showAccountMarkersCheckBox)
        beanBinder.bindCheckBox("showTotal", showTotalCheckBox)
        // Each combo takes its list of choices from one property and its current value from
        // another, for example futurePeriodQuantityChoices and futurePeriodQuantity.
        beanBinder.bindCombo(
            "futurePeriodQuantityChoices", "futurePeriodQuantity",
            futurePeriodComboBoxes.quantityCombo
        )
        beanBinder.bindCombo("futurePeriodUnitChoices", "futurePeriodUnit", futurePeriodComboBoxes.unitCombo)
        // Both combos follow the futurePeriodEnabled property through their enabled property, so
        // the quantity and unit controls switch on and off together.
        beanBinder.connectAndUpdate("futurePeriodEnabled", futurePeriodComboBoxes.quantityCombo, "enabled")
        beanBinder.connectAndUpdate("futurePeriodEnabled", futurePeriodComboBoxes.unitCombo, "enabled")
    }

    private fun createCenterPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            add(accountShuttleList.displayableComponent, BorderLayout.CENTER)
        }
    }

    private fun createCriteriaPanel(): JPanel {
        return JPanel(GridBagLayout()).also {
            it.add(JLabel("Future Period"), GridC.getc(0, 1))
            // The quantity and unit combos share one nested FlowLayout panel, so they sit side by
            // side in a single grid cell.
            it.add(JPanel().apply {
                add(futurePeriodComboBoxes.quantityCombo)
                add(futurePeriodComboBoxes.unitCombo)
            }, GridC.getc(1, 1))
            it.add(includeOverdueCheckBox, GridC.getc(2, 1).leftInset(10).west())
            it.add(markZeroBalanceCheckBox, GridC.getc(2, 2).leftInset(10).west())
            it.add(showAccountMarkersCheckBox, GridC.getc(2, 3).leftInset(10).west())
            it.add(showTotalCheckBox, GridC.getc(2, 4).leftInset(10).west())
            it.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        }
    }

    private fun createButtonBar(okAction: Action, applyAction: Action, cancelAction: Action): Component {
        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT))
        // Each button is built from its Action, so its text and enabled state come from the
        // caller's action objects.
        val okButton = JButton(okAction)
        buttonPanel.add(okButton)
        buttonPanel.add(JButton(applyAction))
        buttonPanel.add(JButton(cancelAction))
        // Making OK the default button means pressing Enter runs okAction.
        rootPane.defaultButton = okButton
        return buttonPanel
    }
}
