/*
 * Sidebar leaf for scheduled reminders, linking to the remindershome Pelnovia URL and labelled
 * with the localized scheduled_items string. Selecting it opens reminders either in a window owned
 * by the main frame or embedded in the main panel, and its saved settings record only its node
 * type.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * Sidebar node representing the scheduled transaction reminders
 *
 */
public class RemindersNode extends SBTreeNode {
    public static final int TREE_INDEX = 1;
    
    RemindersNode(PelnoviaGUI mdGUI) {
        super(mdGUI, URLUtil.getPelnoviaURL("remindershome"));
    }
    
    @Override
    public String getText() {
        // The label comes from the GUI string table, so it follows the locale, and hashCode and
        // equals both rest on it.
        return mdGUI.getStr("scheduled_items");
    }

    @Override
    public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
        if (inNewWindow)
            sidebar.getGUI().showReminders(sidebar.getMainPanel().mainFrame);
        else
            sidebar.getMainPanel().showEmbeddedReminders();
    }

    @Override
    public String getIconPath() {
        return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reminders.png";
    }
    
    public Color getIconTint() {
        return MDImages.REMINDERS_ICON_TINT;
    }

    /**
     * Fixed at 1, so a call to setIndentDepth from the base class has no effect on what this node
     * reports.
     */
    @Override
    public int getIndentDepth() {
        return 1;
    }

    @Override
    public SideBarNodeType getChildType() {
        return SideBarNodeType.REMINDERS;
    }

    @Override
    public int getChildSubType() {
        return -1;
    }

    @Override
    public String getSettings() {
        // Only the node type is written because this node holds no identifying data beyond its
        // class.
        StreamTable stream = new StreamTable();
        stream.put(N12ESideBarNodes.NODE_TYPE_KEY, SideBarNodeType.REMINDERS);
        return stream.writeToString();
    }

    @Override
    public int hashCode() {
        int hash = 19;
        hash = (37 * hash) + getText().hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof RemindersNode))
            return false;
        RemindersNode other = (RemindersNode) obj;
        return getText().equals(other.getText());
    }
    
}
