/*
 * Bundles the UI, context type and selected items that action providers receive, after filtering
 * root accounts out of the items. It also decides which items may be added to the sidebar.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.view.PelnoviaUI
import java.awt.Component
import kotlin.reflect.KClass

class MDActionContext @JvmOverloads constructor(
    val appGUI: PelnoviaUI,
    val type: ActionContextType,
    items: List<Any>,
    val component: Component? = null,
    val contextObject: PelnoviaSyncableItem? = null,
    val dateRange: DateRange? = null
) {

    // the root account is never included in the items
    val items: List<Any> =
        items.filter { o: Any -> (o as? Account)?.accountType != Account.AccountType.ROOT }

    /**
     * Property initializers run in declaration order, so these lists are built from the already
     * filtered items and never contain the root account.
     */
    val transactions: List<AbstractTxn> = itemsOfType(AbstractTxn::class)

    val accounts: List<Account> = itemsOfType(Account::class)

    /**
     * Keeps the original order and includes subclasses of the requested type.
     */
    fun <T : Any> itemsOfType(itemClass: KClass<T>): List<T> {
        return items.filterIsInstance(itemClass.java)
    }

    override fun toString(): String {
        return AppDebug.ALL.stringForObject(this)
    }

    fun canShowAddToSidebar(item: PelnoviaSyncableItem): Boolean {
        if (item is Account) {
            val account = item

            // Security accounts are never allowed. Category accounts are allowed only in a
            // category_list context, and every other account type is allowed.
            if (account.accountType === Account.AccountType.SECURITY) {
                return false
            } else if (account.accountType.isCategory && (type !== ActionContextType.category_list)) {
                return false
            }
            return true
        }
        if ((item is Budget) || (item is ReportSpec)) {
            return true
        }
        return false
    }
}
