/*
 * Defines the sidebar's Home entry as a top-level leaf node that stands for no model item and is
 * labelled with the localized "home" string. Selecting it opens the book's root account, either in
 * a new window tied to the sidebar's frame or in the main panel. Equality and hashing use only the
 * label, so any two home nodes with the same text match.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.util.StreamTable
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController
import com.pelnovia.awt.AwtUtil
import java.awt.Color
import java.awt.Component

class HomePageNode(mdGUI: PelnoviaGUI, book: AccountBook) : SBTreeNode(mdGUI, book,
        URLUtil.getPelnoviaURL("gohome")) {


    override fun getIndentDepth(): Int {
        return 1 // slightly indented from headers...
    }

    override val isTopLevelNode: Boolean
        get() = true

    override val representedObject: PelnoviaSyncableItem?
        get() = null

    /**
     * HOME_PAGE is not in SBTreeNode's removable type set, so isRemovable is false for this node.
     */
    override val childType: SideBarNodeType
        get() = SideBarNodeType.HOME_PAGE

    override val childSubType: Int
        get() = -1

    override val text: String
        get() = mdGUI.getStr("home")

    override val iconPath: String
        get() = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png"

    override val iconTint: Color
        get() = MDColors.getSingleton().homeIconTint

    /**
     * Each call builds a new one-entry table, so the string never carries any state of this
     * instance.
     */
    val settings: String?
        get() {
            val st = StreamTable()
            st["NodeType"] = SideBarNodeType.HOME_PAGE
            return st.writeToString()
        }

    /**
     * Both branches open the same root account from the sidebar model's data. Only the new-window
     * branch needs the frame enclosing mainPanel, as the owner of the new window.
     */
    override fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean) {
        if (inNewWindow) {
            sidebar.mdGUI.selectAccountNewWindow(sidebar.model.data.rootAccount, AwtUtil.getFrame(
                sidebar.mainPanel as Component))
        } else {
            sidebar.mainPanel.selectAccount(sidebar.model.data.rootAccount)
        }
    }

    /**
     * Uses only text, to match equals. For example, a label hashing to 5 gives 37 * 19 + 5 = 708.
     */
    override fun hashCode(): Int {
        var hash = 19
        hash = 37 * hash + this.text.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is HomePageNode) {
            return false
        }
        return text == other.text
    }
}
