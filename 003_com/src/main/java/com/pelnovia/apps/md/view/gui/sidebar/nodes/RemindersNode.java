/*
 * Sidebar entry for scheduled reminders. When selected, it opens the reminders view either as a
 * separate window given the main frame or embedded in the main panel. Like the home page entry, it
 * has a fixed icon, an indent depth of 1 and sub-type -1, and it saves only its node type. Its
 * localized label decides equality and hashing.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * A concrete implementation of SBTreeNode.  Implements
 * the reminders page in the sidebar.
 */
public class RemindersNode extends SBTreeNode {
  
  public static final int TREE_INDEX = 1;
  
  RemindersNode(final PelnoviaGUI mdGUI) {
    super(mdGUI, URLUtil.getPelnoviaURL("remindershome"));
  }
  
  @Override
  public String getText() {
    return mdGUI.getStr("scheduled_items");
  }
  
  @Override
  public void nodeWasSelected(final SideBarComponent sidebar, final boolean inNewWindow) {
    if (inNewWindow) {        
      // The main panel's frame is passed along with the request for a separate reminders window.
      sidebar.getGUI().showReminders(sidebar.getMainPanel().mainFrame); 
    }
    else {
      // embed reminders in the main panel
      sidebar.getMainPanel().showEmbeddedReminders();       
    }    
  }
  
  @Override
  public String getIconPath() {
    return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reminders.png";
  }

  @Override
  public Color getIconTint() {
    return mdGUI.getColors().remindersIconTint;
  }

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
    // -1 gives every reminders node the same sub-type, as the home page and budget nodes also do.
    return -1;
  }
  
  @Override
  public String getSettings() {
    final StreamTable stream = new StreamTable();
    stream.put("NodeType", SideBarNodeType.REMINDERS);
    return stream.writeToString();
  }
  
  @Override
  public int hashCode() {
    int hash = 19;
    // Uses the same label as equals, so equal nodes always hash alike.
    hash = (37 * hash) + getText().hashCode();   
    return hash;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof RemindersNode)) {
     return false;
    }
    RemindersNode other = (RemindersNode)obj;
    return getText().equals(other.getText());
  }
}
