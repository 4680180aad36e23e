/*
 * Defines the sidebar's scheduled-items entry as a top-level leaf node that stands for no model
 * item. Clicking the node and both right-click menu items end in mdGUI.showReminders, each giving
 * a frame and a new-window flag. Equality and hashing use only the localized label. TREE_INDEX
 * gives this node a fixed position just after the home node.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.util.StreamTable
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController
import com.pelnovia.awt.AwtUtil
import java.awt.Color
import java.awt.Frame
import javax.swing.JPopupMenu

class RemindersNode(mdGUI: PelnoviaGUI, book: AccountBook) : SBTreeNode(mdGUI, book,
        URLUtil.getPelnoviaURL("remindershome")) {

    override fun getIndentDepth(): Int {
        return 1 // slightly indented from headers...
    }

    override val isTopLevelNode: Boolean
        get() = true

    override val representedObject: PelnoviaSyncableItem?
        get() = null

    /**
     * REMINDERS is not in SBTreeNode's removable type set, so isRemovable is false here.
     */
    override val childType: SideBarNodeType
        get() = SideBarNodeType.REMINDERS

    override val childSubType: Int
        get() = -1

    override val text: String
        get() = mdGUI.getStr("scheduled_items")

    override val iconPath: String
        get() = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reminders.png"

    override val iconTint: Color
        get() = mdGUI.colors.remindersIconTint

    /**
     * Each call builds a new table holding only NodeType, so every instance returns the same
     * string.
     */
    val settings: String
        get() {
            val st = StreamTable()
            st["NodeType"] = SideBarNodeType.REMINDERS
            return st.toString()
        }

    override fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean) {
        // The main frame is cast to Frame, and a non-Frame value throws ClassCastException.
        // inNewWindow is passed through unchanged, so showReminders makes the window choice.
        sidebar.mdGUI.showReminders(sidebar.mainPanel.mainFrame as Frame, inNewWindow)
    }

    override fun addContextMenuActions(context: MDActionContext, menu: JPopupMenu) {
        // The frame is found once, while the menu is built, and both callbacks capture it. Later
        // clicks therefore open reminders against the component the menu was opened on.
        val frm = AwtUtil.getFrame(context.component)
        val gs = mdGUI.strings
        // The two entries differ only in the flag: false reuses the current window and true opens
        // a new one.
        menu.add(MDAction.make(gs.open_in_current_window).callback { mdGUI.showReminders(frm, false) })
        menu.add(MDAction.make(gs.open_new_win).callback { mdGUI.showReminders(frm, true) })
    }

    /**
     * Same text-only formula as equals. A label hashing to 0 gives 37 * 19 = 703.
     */
    override fun hashCode(): Int {
        var hash = 19
        hash = 37 * hash + this.text.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other === this) {
            return true
        }
        if (other !is RemindersNode) {
            return false
        }
        // Two nodes are equal when their labels match, so hashed collections treat them as one
        // entry.
        return text == other.text
    }

    companion object {

        // if we have a home node, the reminders node comes next, so index
        // is always the same
        const val TREE_INDEX = 1
    }
}
