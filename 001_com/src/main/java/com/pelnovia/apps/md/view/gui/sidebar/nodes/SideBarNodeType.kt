/*
 * Lists the kinds of node the sidebar can show. Each kind has a fixed sort rank and a header label
 * taken from the GUI's strings or resources, and fromString turns a stored name back into a
 * constant.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.PelnoviaGUI

/**
 * The set of nodes that can be represented by the SideBar plus their header text.
 */
enum class SideBarNodeType {
    ROOT,
    HEADER,
    ACCOUNT,
    CATEGORY,
    INCOME,
    EXPENSE,
    HOME_PAGE,
    BUDGET,
    REPGRAPH,
    REPORT,
    GRAPH,
    REMINDERS;

    /**
     * Lower ranks sort first, so ROOT (0) comes before HOME_PAGE (1). CATEGORY has no case of its
     * own and gets 20, which puts it after EXPENSE (10).
     */
    val sortOrder: Int
        get() {
            when (this) {
                ROOT -> return 0
                HOME_PAGE -> return 1
                REMINDERS -> return 2
                HEADER -> return 3
                ACCOUNT -> return 4
                BUDGET -> return 5
                REPGRAPH -> return 6
                GRAPH -> return 7
                REPORT -> return 8
                INCOME -> return 9
                EXPENSE -> return 10
                else -> return 20
            }
        }

    /**
     * Return the header text for this node type.
     */
    fun getNodeTypeHeader(gui: PelnoviaGUI, subType: Int): String {
        val strs = gui.strings
        val res = gui.resources
        return when (this) {
            HOME_PAGE -> strs.home
            // Only ACCOUNT uses subType, reading it as an account type code whose short name is
            // upper-cased. ROOT, HEADER and REMINDERS get the empty string.
            ACCOUNT -> res.getShortAccountType(Account.AccountType.typeForCode(subType)).uppercase()
            BUDGET -> strs.BUDGETS
            REPGRAPH -> strs.REPGRAPHS
            GRAPH -> strs.GRAPHS
            REPORT -> strs.REPORTS
            INCOME -> strs.INCOME_CAT
            EXPENSE -> strs.EXPENSE_CAT
            CATEGORY -> strs.CATEGORIES
            else -> ""
        }
    }

    companion object {
        @JvmStatic
        fun fromString(type: String): SideBarNodeType? {
            // Matches the exact, case-sensitive constant name: "BUDGET" gives BUDGET, while
            // "budget" or an unknown name gives null.
            for (node in entries) {
                if (node.name == type) return node
            }
            return null
        }
    }
}
