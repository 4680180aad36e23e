/*
 * A modal dialog for choosing one account below a parent account and deleting it, optionally
 * deleting its security as well. The selector lists only strict descendants of parentAcct. Every
 * selection change decides again whether the checkbox is usable, which it is only when no other
 * account under the root uses the same currency. The OK action and buttonPressed both lead to
 * okButtonPressed. It deletes the account into one UndoableChange, optionally deletes the security
 * into the same change, records that change for undo and closes the dialog.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.UndoableChange
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JTextPanel
import java.awt.BorderLayout
import java.awt.Frame
import java.awt.GridBagLayout
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/**
 * Create a dialog for choosing a security account to delete, optionally deleting its security too
 */
class DeleteSecurityWindow(
    parentFrame: Frame?,
    val parentAcct: Account,
    mdGUI: PelnoviaGUI,
) : SecondaryDialog(
    mdGUI,
    parentFrame,
    mdGUI.strings.del_sec_win,
    true /* modal */
), OKButtonListener {

    private val search: AcctFilter = object : AcctFilter {
        // Excludes parentAcct itself, so only accounts strictly below it can be chosen.
        override fun matches(acct: Account?): Boolean {
            return acct != null &&
                    acct !== parentAcct &&
                    acct.isDescendantOf(parentAcct)
        }

        override fun format(acct: Account): String {
            return acct.accountName
        }
    }

    private val accountChoice = AccountSelector(
        mdGUI,
        parentAcct.getRootAccount(), search,
        null /* current acct */
    ).also {
        // Selecting the first match at once means a selection exists before the user acts.
        it.isTypeable = false
        it.selectFirstAccount()
    }

    private val alsoDeleteSecurityBox = JCheckBox(strings.also_del_security)

    init {
        accountChoice.addItemListener {
            updateAlsoDeleteBox()
        }

        val buttonPanel = OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL)
        buttonPanel.setOKAction(MDAction.make(strings.sec_del_security).callback {
            okButtonPressed()
        })

        val p = JPanel(GridBagLayout()).also { lay ->
            var rowY = 0
            val col0 = 0
            lay.add(
                JTextPanel(strings.del_sec_txt),
                GridC.getc(col0, rowY++).wxy(1f, 1f).fillboth().bottomInset(10)
            )
            // Shares a grid cell with the account selector because rowY is not advanced, giving
            // that column a minimum width of 330.
            lay.add(
                Box.createHorizontalStrut(330),
                GridC.getc(col0, rowY)
            )
            lay.add(
                accountChoice,
                GridC.getc(col0, rowY++).wx(1f).fillx().bottomInset(4)
            )
            lay.add(
                alsoDeleteSecurityBox,
                GridC.getc(col0, rowY++).wx(1f).fillx().leftInset(10)
            )
            lay.add(
                buttonPanel,
                GridC.getc(0, rowY++).wx(1f).fillboth().topInset(20)
            )
            lay.border = EmptyBorder(16, 16, 16, 16)
        }
        contentPane.add(p, BorderLayout.CENTER)

        // Sets the checkbox state for the first selection, since the item listener only fires on
        // later changes.
        updateAlsoDeleteBox()
        AwtUtil.setupWindow(this, 4)
        val dim = preferredSize
        // The preferred size becomes both the minimum and the starting size.
        minimumSize = dim
        size = dim
    }

    /** @return the selected security account. */
    fun getSelectedSecurityAccount(): Account? {
        return accountChoice.getSelectedAccount()
    }

    /** Set the selected security account. */
    fun setSelectedSecurityAccount(account: Account?) {
        accountChoice.setSelectedAccount(account)
    }

    /**
     * Read the UI state and update the user interface appropriately
     */
    private fun updateAlsoDeleteBox() {
        val selectedSecAcct = accountChoice.getSelectedAccount()
        // The search starts at the root and skips the selected account. If any other account has
        // the same currency, the checkbox is disabled and cleared.
        val canAlsoDelete = selectedSecAcct != null && !acctHasCurrency(
            parentAcct.getRootAccount(),
            selectedSecAcct,
            selectedSecAcct.currencyType
        )
        alsoDeleteSecurityBox.isEnabled = canAlsoDelete
        if (!canAlsoDelete) {
            alsoDeleteSecurityBox.isSelected = false
        }
    }

    /** The ok button was pressed */
    private fun okButtonPressed() {
        // With no selection, this returns without deleting anything and without closing the
        // dialog.
        val acctToDelete = this.accountChoice.getSelectedAccount() ?: return
        val security = acctToDelete.currencyType
        val change = UndoableChange()
        // Nothing is recorded for undo when deleteAccount returns false, but the dialog still
        // closes.
        if (mdGUI.deleteAccount(
                acctToDelete,
                null as java.awt.Frame?,
                false,
                change
            )
        ) {
            // Checks again after the deletion, this time from the book's root, that no other
            // account uses the security.
            if (alsoDeleteSecurityBox.isEnabled &&
                alsoDeleteSecurityBox.isSelected &&
                !acctHasCurrency(parentAcct.book.getRootAccount(), acctToDelete, security)
            ) {
                // Goes into the same change as the account deletion, so one undo brings both back.
                security.deleteItem(change)
            }
            mdGUI.undoManager.recordChange(change)
        }
        goAwayNow()
    }

    /**
     * @param acct account to search
     * @param exceptAcct an account to exclude from the search
     * @param curr the currency to look for
     * @return true if the account has the specified currency.
     */
    private fun acctHasCurrency(acct: Account, exceptAcct: Account, curr: CurrencyType): Boolean {
        // Only the excepted account's own currency is ignored; its sub-accounts are still
        // searched. For example, a sub-account of the excepted account with the same currency
        // gives true.
        if (exceptAcct != acct && acct.currencyType === curr) return true
        for (subacct in acct.subAccounts) {
            if (acctHasCurrency(subacct, exceptAcct, curr)) return true
        }
        return false
    }

    override fun buttonPressed(buttonNum: Int) {
        // ANSWER_OK is OK; any other button closes without deleting.
        if (buttonNum == OKButtonPanel.ANSWER_OK) {
            okButtonPressed()
        } else {
            goAwayNow()
        }
    }

}
