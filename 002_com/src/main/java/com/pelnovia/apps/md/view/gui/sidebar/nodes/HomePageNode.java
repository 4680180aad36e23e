/*
 * Side bar entry for the home page. Selecting it opens the book's root account in the main panel
 * or a new window, and it sits at a fixed indent of 1 with no subtype. Equality and hashing use
 * the localized text.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * Node containing all of the information needed to create a side bar entries
 * on the home page
 */
public class HomePageNode extends SBTreeNode {

  public static final int TREE_INDEX = 0;


  /**
   * Package-private, so only code in this package can create it.
   */
  HomePageNode(PelnoviaGUI mdGUI, AccountBook book) {
    super(mdGUI, URLUtil.getPelnoviaURL("gohome"));
  }


  public String getText() {
    return mdGUI.getStr("home");
  }


  public void nodeWasSelected(SideBarComponent component, boolean newWindow) {
    if (newWindow) {
      // The root account is looked up from the component's model each time the node is selected,
      // not stored on the node.
      component.getGUI().selectAccountNewWindow(component.getModel().getData().getRootAccount());
    }
    else {
      component.getMainPanel().selectAccount(component.getModel().getData().getRootAccount());
    }
  }


  public String getIconPath() {
    return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png";
  }


  public Color getIconTint() {
    return MDImages.HOME_ICON_TINT;
  }


  /**
   * Return 1 to indent one level below top level. Used to make a parent/sub
   * relationship between an item and it's children.
   */
  public int getIndentDepth() {
    return 1;
  }


  public SideBarNodeType getChildType() {
    return SideBarNodeType.HOME_PAGE;
  }


  public int getChildSubType() {
    // No subtype is used, so all home page nodes share one header.
    return -1;
  }


  public String getSettings() {
    StreamTable stream = new StreamTable();
    stream.put("NodeType", SideBarNodeType.HOME_PAGE);
    return stream.writeToString();
  }


  public int hashCode() {
    int hash = 19;
    // Hashes on the localized text, the same value equals compares, so any two home nodes with the
    // same text are equal and hash alike.
    hash = 37 * hash + getText().hashCode();
    return hash;
  }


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
