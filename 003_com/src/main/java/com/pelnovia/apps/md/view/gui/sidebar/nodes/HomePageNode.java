/*
 * Sidebar entry for the home page. When selected, it opens the root account of the sidebar model's
 * data, either in a new window or in the main panel. Its label is localized, and its tint is read
 * from the MDColors singleton rather than from mdGUI. The indent depth is always 1. Equality and
 * hashing use the localized label, so two home page nodes match whenever their labels do.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * A concrete implementation of SBTreeNode.  Implements
 * the home page in the sidebar.
 */
public class HomePageNode extends SBTreeNode {
  
  public static final int TREE_INDEX = 0;
  
  HomePageNode(final PelnoviaGUI mdGUI, final AccountBook book) {
    super(mdGUI, URLUtil.getPelnoviaURL("gohome"));
  }
  
  @Override
  public String getText() {
    return mdGUI.getStr("home");
  }
  
  @Override
  public void nodeWasSelected(final SideBarComponent sidebar, final boolean inNewWindow) {
    if (inNewWindow) {        
      // The home page is shown by selecting the data's root account, the same call path an
      // ordinary account node uses.
      sidebar.getGUI().selectAccountNewWindow(sidebar.getModel().getData().getRootAccount()); 
    }
    else {
      sidebar.getMainPanel().selectAccount(sidebar.getModel().getData().getRootAccount());       
    }
  }
  
  @Override
  public String getIconPath() {
    return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png";
  }

  @Override
  public Color getIconTint() {
    return MDColors.getSingleton().homeIconTint;
  }

  @Override
  public int getIndentDepth() {
    // Overrides the getter instead of calling setIndentDepth, so the depth stays 1 whatever the
    // base class stores.
    return 1;  
  }

  @Override
  public SideBarNodeType getChildType() {
    return SideBarNodeType.HOME_PAGE;
  }

  @Override
  public int getChildSubType() {
    return -1;
  }
  
  @Override
  public String getSettings() {
    final StreamTable stream = new StreamTable();
    // Only the node type is saved; this node carries no other state to restore.
    stream.put("NodeType", SideBarNodeType.HOME_PAGE);
    return stream.writeToString();
  }
  
  @Override
  public int hashCode() {
    int hash = 19;
    // The hash is taken from the label, which keeps it consistent with equals.
    hash = (37 * hash) + getText().hashCode();   
    return hash;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof HomePageNode)) {
     return false;
    }
    HomePageNode other = (HomePageNode)obj;
    return getText().equals(other.getText());
  }
  
}
