/*
 * Applies a user-typed amount formula to each selected transaction in a register as one undoable
 * change. Before the formula is parsed by CurrencyUtil, each {value} in it is replaced by the
 * transaction's formatted amount. While the dialog is open, a document listener previews the
 * formula on a fixed sample amount in the first selected transaction's currency. Once the user
 * confirms, the formula is saved on the first transaction's account, splits are rescaled by the
 * ratio of new to old amount, and the change goes to the book's undo manager.
 */
package com.pelnovia.apps.md.view.gui.batch

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JTextPanel

import java.awt.GridBagLayout
import java.awt.event.ActionEvent

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import kotlin.jvm.JvmField
import kotlin.math.roundToLong

class BatchChangeAmount(mdGUI: PelnoviaGUI, book: AccountBook, register: TxnRegister) :
    BatchChangeAction(
        mdGUI,
        book,
        register,
        CHANGE_AMOUNT
    ) {
    override fun actionPerformed(evt: ActionEvent?) {
        // A null or empty selection shows an error and stops before any dialog is built.
        val selectedTxnList = register.selectedTxnList
        if (selectedTxnList == null || selectedTxnList.isEmpty()) {
            mdGUI.showErrorMessage(register, mdGUI.strings().no_txns_selected)
            return
        }
        val decimalChar = mdGUI.preferences.decimalChar
        val formulaResultLabel = JLabel("")
        val formulaField = JTextField("", 36)
        formulaField.horizontalAlignment = SwingConstants.LEFT
        // The first selected transaction sets both the preview currency and the account that
        // stores the formula preference.
        val firstAccount = selectedTxnList.first().account
        val firstCurrency = firstAccount.currencyType
        val currencies = book.currencies
        val p = JPanel(GridBagLayout())
        p.add(
            JTextPanel(mdGUI.strings.batch_change_amount_desc),
            GridC.getc(0, 0).fillboth().colspan(2).bottomInset(16)
        )
        p.add(
            JLabel(mdGUI.resources.labelify(mdGUI.strings.new_amount_label)),
            GridC.getc(0, 1).label()
        )
        p.add(formulaField, GridC.getc(1, 1).field())
        p.add(
            JLabel(mdGUI.resources.labelify(mdGUI.strings.new_amount_example_result_label)),
            GridC.getc(0, 2).label()
        )
        p.add(formulaResultLabel, GridC.getc(1, 2).east())
        // Any edit to the field, whether an insert, a removal or an attribute change, re-runs the
        // preview.
        formulaField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent?) { updateResult() }
            override fun removeUpdate(e: DocumentEvent?) { updateResult() }
            override fun changedUpdate(e: DocumentEvent?) { updateResult() }

            // Preview the formula applied to a sample amount
            fun updateResult() {
                // The same sample amount is used on every keystroke, so only the formula changes
                // what the label shows.
                val originalAmount = 123456L
                val originalExampleAmount =
                    firstCurrency.format(originalAmount, decimalChar)
                val originalFormattedAmount =
                    firstCurrency.formatFancy(originalAmount, decimalChar)
                val formula = formulaField.text.replace("{value}", originalExampleAmount)
                try {
                    val result = CurrencyUtil.parseCurrencyExpression(
                        formula, decimalChar, firstCurrency, currencies, false
                    )
                    formulaResultLabel.text = (originalFormattedAmount + " -> "
                            + firstCurrency.formatFancy(result, decimalChar))
                } catch (exc: Exception) {
                    AppDebug.ALL.log(
                        ("Error parsing amount formula text (" + formulaField.text + "): "
                                + exc)
                    )
                }
                formulaField.repaint()
            }
        })
        // A formula saved on this account by an earlier run is offered first; without one, the
        // default negates each amount.
        var preference = firstAccount.getPreference(FORMULA_PREF_KEY, null)
        if (preference == null) {
            preference = DEFAULT_AMOUNT_EXPRESSION
        }
        formulaField.text = preference
        batchChangeTitle = mdGUI.strings.batch_change_amount
        // If showComponent returns false, nothing is saved or changed.
        if (!showComponent(p)) {
            return
        }
        val formulaText = formulaField.text
        firstAccount.setPreference(FORMULA_PREF_KEY, formulaText)
        val change = UndoableChange()
        for (txn in selectedTxnList) {
            // Modification begins for every transaction, but finishModification below runs only
            // for those that get rescaled.
            change.beginModification(txn)
            val txnCurr = txn.account.currencyType
            val oldValue = txn.value
            val formulaToEvaluate = formulaText.replace(
                "{value}",
                txnCurr.format(oldValue, decimalChar)
            )
            // The formula is parsed in the transaction's own currency, the one {value} is filled in
            // with, and at the transaction's date. If it fails for one transaction, the ones already
            // rescaled are put back before the error goes on.
            val changedValue = try {
                CurrencyUtil.parseCurrencyExpression(
                    formulaToEvaluate, decimalChar, txnCurr, currencies, false, txn.dateInt
                )
            } catch (e: Exception) {
                change.undo()
                throw e
            }
            // Rescaling is skipped when the value is unchanged or either side is zero, which also
            // avoids dividing by zero. Example: old 1000 with the default formula gives -1000 and
            // a ratio of -1.0, so a split amount of 400 becomes -400, and its parent amount scales
            // the same way.
            if ((changedValue != oldValue) && (oldValue != 0L) && (changedValue != 0L)) {
                val amountRatio = ((changedValue.toDouble()) / (oldValue.toDouble()))
                // For a parent transaction every split is rescaled, while a lone split is rescaled
                // itself; each keeps its rate, and each amount is rounded separately.
                val txn1 = txn as? ParentTxn
                if (txn1 != null) {
                    for (split in txn1.allSplits) {
                        split.setAmount(
                            (split.splitAmount * amountRatio).roundToLong(),
                            split.getRate(),
                            (split.parentAmount * amountRatio).roundToLong()
                        )
                    }
                } else {
                    val txn2 = txn as? SplitTxn
                    if (txn2 != null) {
                        txn2.setAmount(
                            (txn2.splitAmount * amountRatio).roundToLong(),
                            txn2.getRate(),
                            (txn2.parentAmount * amountRatio).roundToLong()
                        )
                    }
                }
                change.finishModification(txn)
            }
        }
        // With an undo manager the change is recorded so it can be undone; without one, redo() is
        // called on the change directly.
        val undoManager = book.undoManager
        if (undoManager != null) {
            undoManager.recordChange(change)
        } else {
            change.redo()
        }
    }

    companion object {
        @JvmField
        val CHANGE_AMOUNT: String = "table_column_amount"
        /**
         * Saved on the first selected transaction's account so the next run offers the same
         * formula.
         */
        val FORMULA_PREF_KEY = "batch_change_amt_expression"
        val DEFAULT_AMOUNT_EXPRESSION = "{value} * -1"
    }
}
