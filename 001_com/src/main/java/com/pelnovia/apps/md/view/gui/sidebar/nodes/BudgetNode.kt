/*
 * Represents one budget in the sidebar. It keeps only the budget's UUID and a snapshot of its
 * name, and resolves the live budget by that key from the GUI's current book on each access.
 * Selecting the node opens the budget in a new window or embedded in the main panel. Equality and
 * hashing depend only on the key.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.util.StreamTable
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController

import java.awt.Color

class BudgetNode(mdGUI: PelnoviaGUI, budget: Budget) : SBTreeNode(mdGUI, budget.book,
        uriForBudget(budget)) {

    override fun getIndentDepth(): Int =
        1

    val budgetKey: String = budget.uuid

    /**
     * Captured once at construction, so a later rename does not show until the node is rebuilt; a
     * null name becomes an empty string.
     */
    override val text: String = budget.name ?: ""

    /**
     * Looked up fresh on every call. It returns null when no book is open or no budget has this
     * key, and then SidebarNodeList.removeNode returns false and changes nothing.
     */
    override val representedObject: PelnoviaSyncableItem? get() {
        val book = mdGUI.currentBook
        return book?.budgets?.getBudgetWithKey(budgetKey)
    }

    override fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean) {
        if (inNewWindow) {
            sidebar.mdGUI.showBudget(budgetKey)
        } else {
            sidebar.mainPanel.showEmbeddedBudget(budgetKey)
        }
    }

    override val childType: SideBarNodeType get() = SideBarNodeType.BUDGET

    override val childSubType: Int get() = -1

    override val iconPath: String get() = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_budget.png"

    override val iconTint: Color get() = mdGUI.colors.budgetIconTint

    /**
     * Writes the same key names that SidebarNodeList's NODE_TYPE_KEY and BUDGET_ID_KEY hold.
     */
    fun getSettings(): String? {
        val table = StreamTable()
        @Suppress("UNCHECKED_CAST")
        (table as MutableMap<String, Any>)["NodeType"] = SideBarNodeType.BUDGET
        table.put("bdgtId", budgetKey)
        return table.writeToString()
    }

    override fun hashCode(): Int {
        var hash = 19

        // For a key whose hash is 5, the result is 37 * 19 + 5 = 708.
        hash = 37 * hash + budgetKey.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BudgetNode) return false
        return budgetKey == other.budgetKey
    }

    companion object {
        fun uriForBudget(budget: Budget?): String = URLUtil.getBudgetURL(budget)
    }

}
