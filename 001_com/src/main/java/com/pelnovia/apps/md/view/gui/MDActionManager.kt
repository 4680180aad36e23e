/*
 * Builds context popup menus for an action context's selected items, and installs a mouse listener
 * that opens such menus. addStandardActions adds sections in a fixed order: account, currency,
 * reminder, report spec, transaction, sidebar toggle, copy, debug and module-contributed actions.
 * Each per-type section acts only when exactly one item of its kind is present. The mouse listener
 * finds a ContextPopupable ancestor of the clicked component, asks it for targets, wraps them in a
 * general context and passes that to addStandardActions. buildContextMenu does the same for
 * callers that already hold a context.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AddressBookEntry
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.BudgetItem
import com.zaltaria.pelnovia.model.CurrencySnapshot
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.zaltaria.util.copyToClipboard
import com.zaltaria.util.ellipsify
import com.zaltaria.util.nullIfBlank
import com.zaltaria.util.nullIfEmpty
import com.pelnovia.apps.md.controller.ActionContextType
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.addNonDuplicatingSeparator
import com.pelnovia.awt.allAncestors
import com.pelnovia.awt.removeTrailingSeparator
import java.awt.Component
import java.awt.Toolkit
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBoxMenuItem
import javax.swing.JPopupMenu

class MDActionManager(private var mdGUI: PelnoviaGUI) {
    /**
     * Labels are read once here. copy_x and copy_n_items act as templates whose {x} and {number}
     * placeholders are filled by replace.
     */
    private val strings = mdGUI.strings

    fun addStandardActions(menu: JPopupMenu, context: MDActionContext) {
        val items = mutableSetOf(context.items)
        val accts = context.accounts
        val txns = context.transactions
        val currs = context.itemsOfType(CurrencyType::class)
        // Only targets implementing PelnoviaSyncableItem count for the sidebar toggle and the
        // debug action below; plain strings and other targets are left out.
        val allSyncableItems = context.items.mapNotNull { it as? PelnoviaSyncableItem }.toList()
        val isGraphReport = (context.type == ActionContextType.graph || context.type == ActionContextType.report)
        // Parent frame for dialogs. Account editing prefers the context component and falls back
        // to this frame.
        val currentFrame = AwtUtil.getFrame(context.component)

        // Categories get category wording for edit and delete. Which create action appears depends
        // on whether the context is the account list or the category list.
        if (accts.count() == 1) {
            val acct = context.accounts.first()
            val isCat = acct.accountType.isCategory
            menu.add(MDAction.make(strings.open_new_win).callback { mdGUI.showObject(acct, true, context.component) })
            menu.addNonDuplicatingSeparator()
            if (isCat) menu.add(MDAction.make(strings.edit_category___).callback { mdGUI.editAccount(acct, context.component ?: currentFrame) })
            else menu.add(MDAction.make(strings.edit_acct___).callback { mdGUI.editAccount(acct, context.component ?: currentFrame) })
            if (acct.accountType == Account.AccountType.SECURITY) menu.add(MDAction.make(strings.sec_edit_security).callback {mdGUI.editCurrency(acct.currencyType)})
            if (context.type == ActionContextType.account_list) menu.add(MDAction.make(strings.create_acct).callback { mdGUI.createAccount(acct, AccountListType.accounts.getNewAccountTypesArray(), context.component) })
            else if (context.type == ActionContextType.category_list) menu.add(MDAction.make(strings.create_cat).callback { mdGUI.createAccount(acct, AccountListType.categories.getNewAccountTypesArray(), context.component) })
            // Balance adjustment is offered only for accounts that are neither securities nor
            // categories, and never in graph or report contexts.
            if (acct.accountType != Account.AccountType.SECURITY && !isCat && !isGraphReport)
                menu.add(MDAction.make(strings.adjust_acct_balance).callback { mdGUI.adjustAccountBalance(acct, currentFrame) })
            // The checkbox starts from the current flag. Its callback flips includeInNetWorth and
            // then calls syncItem on the account.
            if (context.type == ActionContextType.account_list && acct.isAccountNetWorthEligible) {
                val netWorthToggleItem = JCheckBoxMenuItem(MDAction.make(strings.include_acct_nw_calcs).selected(acct.includeInNetWorth).callback {
                    acct.includeInNetWorth = !acct.includeInNetWorth
                    acct.syncItem() })
                // This Swing client property keeps the popup open after the checkbox is clicked.
                netWorthToggleItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
                menu.add(netWorthToggleItem)
            }
            // Delete is placed last in the account section, after a separator.
            menu.addNonDuplicatingSeparator()
            menu.add(MDAction.make(if (isCat) strings.delete_cat___ else strings.delete_acct___).callback { mdGUI.deleteAccount(acct, currentFrame) })
        } else if (accts.count() > 1) {

        }

        if (currs.count() == 1) {
            val curr = currs.first()
            // Securities are currency types of type SECURITY, so only the label changes; both
            // paths call editCurrency.
            val isSecurity = (curr.currencyType == CurrencyType.Type.SECURITY)
            menu.add(MDAction.make(if (isSecurity) strings.sec_edit_security else strings.edit_currency).callback { mdGUI.editCurrency(curr) })
        } else if (currs.count() > 1) {

        }

        val reminders = context.itemsOfType(Reminder::class)
        if (reminders.count() == 1) {
            val reminder = reminders.first()
            // Both reminder actions look up the frame when clicked. Removal passes a one-element
            // list together with the book's reminder collection.
            menu.add(MDAction.make(strings.r_edit).callback { EditRemindersWindow.editReminder(AwtUtil.getFrame(context.component), mdGUI, reminder) })
            menu.add(MDAction.make(strings.r_remove).callback { EditRemindersWindow.delReminder(AwtUtil.getFrame(context.component), mdGUI, listOf(reminder), reminder.book.reminders) })
        } else if (reminders.count() > 1) {

        }

        val reportSpecs = context.itemsOfType(ReportSpec::class)
        if (reportSpecs.count() == 1) {
            val reportSpec = reportSpecs.first()
            // Open actions for a report spec are hidden when the menu comes from a graph or report
            // context.
            if (context.type != ActionContextType.graph && context.type != ActionContextType.report) {
                menu.add(MDAction.make(strings.open_new_win).callback { mdGUI.open(reportSpec, OpenInSetting.newWindow, true, context.component) })
                menu.add(MDAction.make(strings.open_in_current_window).callback { mdGUI.open(reportSpec, OpenInSetting.currentWindow, true, context.component) })
                menu.add(MDAction.make(strings.open_in_mini_window).callback { mdGUI.open(reportSpec, OpenInSetting.miniWindow, true, context.component) })
            }
        } else if (reportSpecs.count() > 1) {

        }

        if (txns.count() == 1) {
            val txn = txns.first()
            menu.add(MDAction.make(strings.open_new_win).callback { mdGUI.showObject(txn, true, context.component) })
        } else if (txns.count() > 1) {

        }

        // Budgets have no other open action in this method, so one is added here. Every single
        // syncable item then gets at most one sidebar toggle.
        if (allSyncableItems.count() == 1) {
            val singleItem = allSyncableItems.first()
            if (singleItem is Budget) {
                    menu.add(MDAction.make(strings.open_new_win).callback { mdGUI.showObject(singleItem, true, context.component) })
            }

            menu.addNonDuplicatingSeparator()
            // Removal is offered whenever the item is already shown, while adding also needs the
            // context's approval. Both callbacks fire a preferences update so listeners see the
            // changed flag.
            if (singleItem.showInSidebar) {
                menu.add(MDAction.make(strings.remove_from_sidebar).callback
                {
                    singleItem.showInSidebar = false
                    mdGUI.preferences.firePreferencesUpdated()
                })
            } else if (context.canShowAddToSidebar(singleItem)) {
                menu.add(MDAction.make(strings.add_to_sidebar).callback
                {
                    singleItem.showInSidebar = true
                    mdGUI.preferences.firePreferencesUpdated()
                })
            }
        }

        addCopyToClipboardActions(menu, context)

        // The raw-details action appears only with debug enabled, for exactly one syncable item,
        // and never from a register context.
        if (AppDebug.DEBUG.isEnabled && allSyncableItems.count() == 1 && context.type != ActionContextType.register) {
            menu.add(MDAction.make(strings.show_xml).callback { mdGUI.showRawItemDetails(allSyncableItems.first(), context.component) })
        }

        // actions contributed by any loaded modules
        mdGUI.main.loadedModules.forEach { extension ->
            extension.getActionsForContext(context).forEach {action -> menu.add(action) }
        }

        // A section may leave a separator at the end, so the trailing one is stripped after all
        // actions are added.
        menu.removeTrailingSeparator()
    }

    private val contextMenuMouseListener = object : MouseAdapter() {
        // Returns the first entry in allAncestors order that implements ContextPopupable, or null
        // if there is none.
        private fun findPopupable(eventSource: Component): ContextPopupable? {
            return eventSource.allAncestors.mapNotNull{it as? ContextPopupable}.firstOrNull()
        }

        override fun mousePressed(e: MouseEvent) {
            // The event is consumed before any checks. A missing source, no popupable or an empty
            // target list then ends without showing a menu.
            if (AwtUtil.isPopupTrigger(e)) {
                e.consume()
                val component = e.source as? Component ?: return
                val popupable = findPopupable(component) ?: return

                // nullIfEmpty turns an empty target list into null, so no empty menu is built.
                val targets = popupable.getContextMenuTargets(component, e.point).nullIfEmpty ?: return
                val context = MDActionContext(mdGUI, ActionContextType.general, targets)
                val popup = JPopupMenu()
                addStandardActions(popup, context)
                popup.show(component, e.x, e.y)
            }
        }

        // A release that is a popup trigger is only consumed, so menus open solely from
        // mousePressed. A double click goes to the popupable, if one exists.
        override fun mouseReleased(e: MouseEvent) {
            if (AwtUtil.isPopupTrigger(e)) {
                e.consume()
            } else if (AwtUtil.isDoubleClick(e)) {
                e.consume()
                val component = e.source as? Component ?: return
                val popupable = findPopupable(component)
                popupable?.doubleClicked(component, e.point)
            }
        }
    }

    /**
     * Every registered component shares this one listener instance. It has an effect only when the
     * component has a ContextPopupable ancestor.
     */
    fun listenForPopupClicks(component: Component) {
        component.addMouseListener(contextMenuMouseListener)
    }

    /**
     * Names are used for budgets, address entries and currencies, and the full name for accounts.
     * Transactions get a one-line summary, budget items give null, and any other type falls back
     * to its sync info string.
     */
    private fun PelnoviaSyncableItem.getClipboardString(): String? {
        return when (this) {
            is Budget -> return this.name
            is Account -> {
                return this.fullAccountName
            }
            is AbstractTxn -> {
                // The category is the account of the first other side. With more than one other
                // side, the split label is shown instead. Example: a transaction with two other
                // sides yields date, description, split label and formatted value.
                val category = getOtherTxn(0)!!.account
                val catString = if (otherTxnCount > 1) strings.split_label else category.fullAccountName
                val dateString = mdGUI.preferences.getShortDateFormatter().format(this.dateInt)
                return "$dateString ${parentTxn.description} $catString ${this.account.currencyType.formatSemiFancy(value, mdGUI.preferences.decimalChar)}"
            }
            is AddressBookEntry -> return this.name
            is BudgetItem -> return null
            is CurrencyType -> return this.name
            is CurrencySnapshot -> return "${this.dateInt} ${this.rate}"
            is Reminder -> return this.description
            is ReportSpec -> return this.toString()
            else -> this.syncInfo.writeToString()
        }
    }

    /**
     * Budgets, budget items and report specs fail this test, so they never get the shared copy
     * action even though getClipboardString handles them.
     */
    private fun PelnoviaSyncableItem.isCopyable(): Boolean {
        return this is Account || this is AbstractTxn || this is AddressBookEntry || this is CurrencyType || this is CurrencySnapshot || this is Reminder
    }

    /**
     * One item gives copy_x with its clipboard text as {x}, or null if that text is null. Several
     * items give copy_n_items; for three items, {number} becomes 3.
     */
    private fun getCopyClipboardTitle(items: List<PelnoviaSyncableItem>): String? {
        if (items.isEmpty()) return null
        if (items.count() == 1) {
            val clipboardString = items[0].getClipboardString() ?: return null
            val itemString = clipboardString
            return strings.copy_x.replace("{x}", itemString)
        } else {
            return strings.copy_n_items.replace("{number}", items.size.toString())
        }
    }

    /**
     * Returns whether any copy action was added. addedStrings records texts already offered, so a
     * plain string equal to the combined item text is not offered twice.
     */
    private fun addCopyToClipboardActions(menu: JPopupMenu, context: MDActionContext, items: List<Any> = context.items): Boolean {
        var addedItem = false
        val addedStrings = LinkedHashSet<String>()
        // copyable syncable items share one action that copies all of them, joined by newlines
        menu.addNonDuplicatingSeparator()
        val mdItems = items.filterIsInstance<PelnoviaSyncableItem>().filter { it.isCopyable() }
        if (mdItems.isNotEmpty()) {
            // Texts are joined by newlines and trimmed. A blank result becomes null and is not
            // recorded. MDSelection carries both the items and this text.
            val stringValue = mdItems.mapNotNull { it.getClipboardString() }.joinToString("\n").trim().nullIfBlank
            if (stringValue != null) addedStrings.add(stringValue)
            menu.add(MDAction.make(getCopyClipboardTitle(mdItems)).callback {
                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                clipboard.setContents(MDSelection(mdItems, stringValue), null)
            })
            addedItem = true
        }

        // one copy action for each of up to five non-blank strings not already offered
        val stringList = items.filterIsInstance<String>().filterNot { it.isBlank() }
        // Only the first five non-blank strings are considered, and a string matching one already
        // offered after trimming is skipped.
        for (stringItem in stringList.take(5)) {
            val stringToCopy = stringItem.trim()
            if (!addedStrings.contains(stringToCopy)) {
                addedStrings.add(stringToCopy)
                // Labels over 35 characters are cut; a 50-character string shows its first 35
                // characters passed through ellipsify. The full trimmed string is still what gets
                // copied.
                val stringToShow = if (stringToCopy.length <= 35) stringToCopy else stringToCopy.take(35).ellipsify
                menu.add(MDAction.make(mdGUI.strings.copy_x.replace("{x}", stringToShow)).callback { stringToCopy.copyToClipboard() })
                addedItem = true
            }
        }
        return addedItem
    }

    /**
     * Each call builds a fresh popup filled by addStandardActions; showing it is left to the
     * caller.
     */
    fun buildContextMenu(context: MDActionContext): JPopupMenu {
        val menu = JPopupMenu()
        addStandardActions(menu, context)
        return menu
    }
}
