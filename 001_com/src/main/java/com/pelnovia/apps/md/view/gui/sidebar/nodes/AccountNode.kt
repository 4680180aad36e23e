package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.pelnovia.apps.md.controller.BalanceType
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.homepage.AccountView
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController

import java.awt.Color
import java.awt.Frame

import javax.swing.Icon

class AccountNode(mdGUI: PelnoviaGUI, val account: Account) : SBTreeNode(mdGUI, account.book,
                getAccountNodeURI(account)) {

    override fun getIndentDepth(): Int =
        account.getDepth()

    override val text: String
        get() = account.accountName

    override val representedObject: PelnoviaSyncableItem get() = account

    override fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean) {
        if (inNewWindow) {
            sidebar.mdGUI.selectAccountNewWindow(account, sidebar.mainPanel.mainFrame as Frame)
        } else {
            sidebar.mainPanel.selectAccount(account)
        }
    }

    override val isInactive: Boolean get() = account.accountIsInactive

    override val sortKey: String
        get() = account.fullAccountName

    /**
     * Two accounts are ordered by their full path, so a sub-account sorts right after its parent;
     * mixed node kinds fall back to the base ordering.
     */
    override fun compareNode(other: SBTreeNode): Int {
        if(other is AccountNode) {
            return account.compareFullPathToAccount(other.account)
        }
        return super.compareNode(other)
    }

    override val toolTipText: String get() = getToolTip(mdGUI)

    override val iconPath: String get() = MDImages.getIconPathForAccountType(account.accountType)

    override val iconTint: Color get() = mdGUI.colors.accountIconTint

    override fun update() {
        // The balance shown is in the account's own currency and includes every sub-account,
        // converted to that currency.
        val balanceType = getBalanceType(mdGUI)
        val useCurr = account.currencyType
        val balance = getAccountValue(balanceType, account, useCurr)
        // A zero balance counts as positive and uses the positive colour.
        rightHandTextColor = if (balance < 0) mdGUI.colors.sidebarNegativeBalanceFG else mdGUI.colors.sidebarPositiveBalanceFG
        rightHandText = useCurr.formatFancy(balance, mdGUI.preferences.decimalChar)
    }

    override fun getDot(isSelected: Boolean): Icon? {
        // The unconfirmed-status dot appears only when at least one transaction is unconfirmed;
        // its colour follows selection so it stays visible on the highlighted row.
        if (account.unconfirmedTxnCount > 0) {
            return mdGUI.images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/acct_status_unconfirmed.png",
                    if (isSelected) mdGUI.colors.sidebarSelectedFG else mdGUI.colors.registerUnconfirmedIconFG)
        }
        return null
    }

    override val dotToolTipText: String? get() = if (account.unconfirmedTxnCount > 0) {
        mdGUI.getStr("pending_txns_msg")
    } else null

    override val childType: SideBarNodeType get() = when {
        isIncome -> SideBarNodeType.INCOME
        isExpense -> SideBarNodeType.EXPENSE
        else -> SideBarNodeType.ACCOUNT
    }

    override val childSubType: Int get() = account.accountType.code()

    /**
     * Equality and hashing use only the account UUID, so two nodes for the same account match even
     * if names or balances differ.
     */
    override fun hashCode(): Int = account.uuid.hashCode()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AccountNode) return false
        return account.uuid == other.account.uuid
    }

    private val isIncome: Boolean
        get() = account.accountType == Account.AccountType.INCOME

    private val isExpense: Boolean
        get() = account.accountType == Account.AccountType.EXPENSE

    /**
     * Returns the tooltip string for this account, which is the full account name, plus the string
     * representing the balance type and value, to be displayed in the sidebar tree
     *
     * @param mdGui reference to the Pelnovia GUI
     * @return a string representing the full account name, so that it can be displayed in the tooltip
     */
    private fun getToolTip(mdGui: PelnoviaGUI): String {
        val result = StringBuffer(account.fullAccountName)
        result.append(getBalanceTipString(mdGui))
        return result.toString()
    }

    /**
     * Returns the string representing the current balance type and value,
     * to be displayed in the sidebar tree
     *
     * @param mdGui reference to the Pelnovia GUI
     * @return string representing the balance type and value
     */
    private fun getBalanceTipString(mdGui: PelnoviaGUI): String {
        // Before the first update there is no balance text, so the tooltip holds just the full
        // account name.
        if(rightHandText == null) return ""
        val balanceType = getBalanceType(mdGui)
        val resourceKey = mdGui.getStr(balanceType.getResourceKey())
        return " - $resourceKey: $rightHandText"
    }

    /**
     * Returns the balance type selected by the user in the preferences
     *
     * @param mdGui reference to the Pelnovia GUI
     * @return the balance type
     */
    private fun getBalanceType(mdGui: PelnoviaGUI): BalanceType {
        val balanceType = mdGui.preferences.getSideBarBalanceType()
        return balanceType
    }

    companion object {

        fun getAccountNodeURI(acct: Account?): String = URLUtil.getAccountURL(acct)

        /**
         * Recursive over the whole sub-account tree: each account's own balance is converted into
         * the given currency and the children's totals are added. For example, a parent with 100
         * and two children with 20 and 30 gives 150.
         */
        private fun getAccountValue(balanceType: BalanceType,
                                    account: Account,
                                    currency: CurrencyType): Long {
            val acctCurr: CurrencyType = account.currencyType
            var bal: Long = CurrencyTable.convertValue(AccountView.getBalance(balanceType, account), acctCurr, currency)
            for (child in account.subAccounts) {
                bal += getAccountValue(balanceType, child, currency)
            }
            return bal
        }
    }
}
