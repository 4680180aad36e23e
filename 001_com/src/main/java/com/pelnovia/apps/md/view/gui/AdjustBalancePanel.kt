/*
 * Lets the user set a balance adjustment for one account by editing either a target balance or the
 * adjustment amount, each derived from the other against a base balance. Two document listeners
 * keep the fields in step, and the updatingAmounts flag stops each write from re-triggering the
 * opposite listener. The shortcut popup and the future-transactions checkbox rewrite the target
 * field, which then recomputes the amount. showInWindow hosts the panel in a dialog whose OK
 * action calls saveAdjustment, which folds the difference into the stored adjustment as an
 * undoable change.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.pelnovia.awt.GridC.getc
import com.pelnovia.awt.JCurrencyField
import com.pelnovia.awt.JLinkLabel
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class AdjustBalancePanel @JvmOverloads constructor(
        val mdGUI: PelnoviaGUI,
        val account: Account,
        val initialTarget: Long? = null) : JPanel(GridBagLayout()) {

    val strings = mdGUI.strings()

    val targetBalanceField = JCurrencyField(account.currencyType, account.book.currencies, mdGUI.preferences.decimalChar, mdGUI.preferences.thousandsSeparator)
    val adjustmentAmountField = JCurrencyField(account.currencyType, account.book.currencies, mdGUI.preferences.decimalChar, mdGUI.preferences.thousandsSeparator)
    val shortcutAction = MDAction.make(strings.adjust_to_match).callback { this.showShortcutPicker() }
    val shortcutLabel: JLinkLabel = JLinkLabel(shortcutAction)
    val includeFutureBox: JCheckBox = JCheckBox(strings.adjustment_including_future_txns, false)

    /**
     * Changed only through setAdjustmentType. The shortcut popup calls updateTargetBalance
     * directly and leaves this value alone.
     */
    private var adjustmentType = AdjustmentType.BALANCE

    /**
     * Fires on any edit of the target field and recomputes the amount from it.
     */
    val adjustmentUpdater = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) {
            updateAdjustmentAmountFromTarget()
        }

        override fun removeUpdate(e: DocumentEvent) {
            updateAdjustmentAmountFromTarget()
        }

        override fun changedUpdate(e: DocumentEvent) {
            updateAdjustmentAmountFromTarget()
        }
    }

    val targetUpdater = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) {
            updateAdjustmentTargetFromAmount()
        }

        override fun removeUpdate(e: DocumentEvent) {
            updateAdjustmentTargetFromAmount()
        }

        override fun changedUpdate(e: DocumentEvent) {
            updateAdjustmentTargetFromAmount()
        }
    }

    init {
        // Overwritten by updateTargetBalance a few lines below; a supplied initialTarget is then
        // restored once the panel finishes building.
        targetBalanceField.value = initialTarget ?: account.balanceAdjustment

        var y = 0

        shortcutLabel.horizontalTextPosition = SwingConstants.RIGHT
        add(JLabel(strings.adjustment_target.labelify), getc(0, y).label())
        add(targetBalanceField, getc(1, y).field())
        // y++ appears only on the last component of a row, so label, field and shortcut link all
        // share row 0 before the row index advances.
        add(shortcutLabel, getc(2, y++).west().leftInset(8))
        add(Box.createVerticalStrut(8), getc(1, y++))
        add(JLabel(strings.adjustment_amount.labelify), getc(0, y).label())
        add(adjustmentAmountField, getc(1, y++).field())
        add(Box.createVerticalStrut(8), getc(1, y++))
        add(includeFutureBox, getc(1, y++).field())

        // Listeners are attached only at the end of init, so these programmatic writes to the
        // target field run neither updater.
        updateTargetBalance(AdjustmentType.CURRENT_BALANCE)
        initialTarget?.let { targetBalanceField.value = it }

        includeFutureBox.addActionListener { this.includeFutureTxnsDidChange() }
        targetBalanceField.document.addDocumentListener(adjustmentUpdater)
        adjustmentAmountField.document.addDocumentListener(targetUpdater)
    }

    fun getAdjustmentType(): AdjustmentType {
        return adjustmentType
    }

    fun setAdjustmentType(adjType: AdjustmentType) {
        this.adjustmentType = adjType
        updateTargetBalance(adjType)
    }

    fun updateTargetBalance(adjType: AdjustmentType) {
        val targetBal = adjType.balanceOfAccount(account)
        val includingFuture = adjType.includesFutureTransactions()
        // Setting the box from code fires no Swing action event, so includeFutureTxnsDidChange
        // does not run here. The checkbox just mirrors the chosen type.
        includeFutureBox.isSelected = includingFuture
        targetBalanceField.value = targetBal
    }

    /**
     * Re-entrancy guard shared by both updaters. Each updater writes to the other field, whose
     * listener would otherwise write back in an endless loop.
     */
    var updatingAmounts = false

    fun updateAdjustmentAmountFromTarget() {
        if (updatingAmounts) {
            return
        }
        updatingAmounts = true
        try {
            // The base follows the checkbox: the full balance when future transactions are
            // included, otherwise the current one. Example: a target of 1000 against a current
            // balance of 700 gives an amount of 300.
            val actual = if (includeFutureBox.isSelected) account.balance else account.getCurrentBalance()
            val target = targetBalanceField.parseValue()
            val amt = target - actual
            adjustmentAmountField.value = amt
        } finally {
            updatingAmounts = false
        }
    }

    fun updateAdjustmentTargetFromAmount() {
        if (updatingAmounts) {
            return
        }
        updatingAmounts = true
        try {
            val actual = if (includeFutureBox.isSelected) account.balance else account.getCurrentBalance()
            val adjustmentAmount = adjustmentAmountField.parseValue()
            // Example: a base of 700 and an amount of -50 give a target of 650.
            targetBalanceField.value = actual + adjustmentAmount
        } finally {
            updatingAmounts = false
        }
    }

    fun includeFutureTxnsDidChange() {
        val today = DateUtil.getStrippedDateInt()
        val transactions = account.book.transactionSet.getTransactionsForAccount(account)
        // Future means a dateInt strictly after today's, so transactions dated today are not part
        // of the total.
        val futureTxns = transactions.filter { txn -> txn.dateInt > today }
        var futureTxnsTotal = 0L
        for (txn in futureTxns) {
            futureTxnsTotal += txn.value
        }

        val oldBalance = targetBalanceField.value
        // Moves the target up by the future total when the box is now checked and down when it is
        // cleared. Example: a target of 500 with a future total of 120 becomes 620, and returns to
        // 500 when the box is cleared. The write fires adjustmentUpdater, which recomputes the
        // amount against the newly selected base.
        val newBalance = if (includeFutureBox.isSelected) oldBalance + futureTxnsTotal else oldBalance - futureTxnsTotal
        targetBalanceField.value = newBalance
    }

    fun showShortcutPicker() {
        val adjustmentTypes = arrayOf(AdjustmentType.CURRENT_BALANCE,
                                      AdjustmentType.BALANCE,
                                      AdjustmentType.CLEARED_BALANCE,
                                      AdjustmentType.DOWNLOADED_BALANCE)
        val prefs = mdGUI.preferences

        val actionMenu = JPopupMenu()
        for (adjustmentType in adjustmentTypes) {
            // Each entry rewrites the target for its own type. Types that cannot apply to this
            // account are disabled and show only their name.
            val action: MDAction = MDAction.make().callback { this.updateTargetBalance(adjustmentType) }
            val enabled = adjustmentType.canApplyTo(account)
            action.isEnabled = enabled
            val title = StringBuilder()
            title.append(mdGUI.resources.getStr(adjustmentType.resourceKey))
            if (enabled) {
                title.append(" ").
                        append(account.currencyType.formatFancy(adjustmentType.balanceOfAccount(account),
                                                                prefs.decimalChar))
                val asOfDate = adjustmentType.asOfDate(account)
                if (asOfDate != null) {
                    title.append(" (").append(strings.as_of).append(" ").
                            append(prefs.shortDateFormatter.format(asOfDate)).
                            append(")")
                }
            }
            action.name(title.toString())
            actionMenu.add(action)
        }
        actionMenu.show(shortcutLabel, 0, shortcutLabel.height)
    }

    var dialogWindow: OKButtonWindow? = null
    fun showInWindow(parent: Component?) {
        border = BorderFactory.createEmptyBorder(20, 20, 20, 20)
        val win = OKButtonWindow(mdGUI, parent, strings.check_num_settings_title, null, 3)
        dialogWindow = win
        win.title = strings.adjustment_win_title.replace("{account_name}", account.fullAccountName) // $NON-NLS$

        win.setInputPanel(this)
        win.setEscapeKeyCancels(false)
        win.setRememberSizeLocationKeys("adjustment_settings", null, Dimension(400, 220)) // $NON-NLS-1$
        // The dialog hides only when saveAdjustment returns true, which it always does as written.
        win.buttonPanel.setOKAction(MDAction.make(strings.adjustment_save).callback {
            if (saveAdjustment()) {
                dialogWindow?.let { it.isVisible = false }
            }
        })
        win.isVisible = true
    }

    fun saveAdjustment(): Boolean {
        val targetBalance = targetBalanceField.value
        val currentAdjustment = account.balanceAdjustment

        val actual = if (includeFutureBox.isSelected) account.balance else account.getCurrentBalance()
        // Adds the gap between target and base to the existing adjustment. Example: an existing
        // adjustment of 50, a base of 700 and a target of 1000 give 300, so 350 is stored.
        val newAdjustment = targetBalance - actual
        val adjustedAdjustment = newAdjustment + currentAdjustment

        // The setter is bracketed by beginModification and finishModification on the same account
        // before the change is recorded, so the undo manager receives this edit as one change.
        val change = UndoableChange()
        change.beginModification(account)
        account.setBalanceAdjustment(adjustedAdjustment)
        change.finishModification(account)
        mdGUI.undoManager.recordChange(change)
        return true
    }
}
