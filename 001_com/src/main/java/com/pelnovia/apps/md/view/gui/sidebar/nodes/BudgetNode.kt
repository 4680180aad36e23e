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

    override val indentDepth: Int
        get() = 1

    /**
     * Only the budget UUID is kept, so the represented object is looked up again in the current
     * book each time and is null if no book is open or the budget is gone.
     */
    val budgetKey: String = budget.uuid

    override val text: String = budget.name ?: ""

    override fun getRepresentedObject(): PelnoviaSyncableItem? {
        val book = mdGUI.currentBook
        return book?.budgets?.getBudgetWithKey(budgetKey)
    }

    override fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean) {
        if (inNewWindow) {
            sidebar.gui.showBudget(budgetKey)
        } else {
            sidebar.mainPanel.showEmbeddedBudget(budgetKey)
        }
    }

    override fun getChildType(): SideBarNodeType = SideBarNodeType.BUDGET

    override fun getChildSubType(): Int = -1

    override fun getIconPath(): String = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_budget.png"

    override fun getIconTint(): Color = mdGUI.colors.budgetIconTint

    fun getSettings(): String? {
        val table = StreamTable()
        // The NodeType entry holds an enum, not a string, so the table is written through its raw
        // map view.
        @Suppress("UNCHECKED_CAST")
        (table as MutableMap<String, Any>)["NodeType"] = SideBarNodeType.BUDGET
        table.put("bdgtId", budgetKey)
        return table.writeToString()
    }

    /**
     * Hash uses only the budget key, matching equals.
     */
    override fun hashCode(): Int {
        var hash = 19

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
