/*
 * Side bar entry for one budget. It keeps the budget's name and UUID from construction, opens the
 * budget in a new window or embedded in the main panel, and uses the UUID for equality, hashing
 * and saved settings.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.Budget;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * Node containing all of the information needed to create a side bar entry for a
 * budget.
 */
public class BudgetNode extends SBTreeNode {
  
  private final String _budgetId;
  /**
   * Captured at construction, so a later rename is not shown until a new node is built.
   */
  private String budgetName;
  

  public BudgetNode(PelnoviaGUI mdGUI, Budget budget) {
    super(mdGUI, BudgetNode.uriForBudget(budget));
    budgetName = budget.getName();
    _budgetId = budget.getUUID();
    // Budgets always sit one level in.
    setIndentDepth(1);
  }


  public static String uriForBudget(Budget budget) {
    return URLUtil.getBudgetURL(budget);
  }


  public String getText() {
    return budgetName;
  }


  public void nodeWasSelected(SideBarComponent component, boolean newWindow) {
    if (newWindow) {
      component.getGUI().showBudget(_budgetId);
    } else {
      component.getMainPanel().showEmbeddedBudget(_budgetId);
    }
  }


  public SideBarNodeType getChildType() {
    return SideBarNodeType.BUDGET;
  }


  public int getChildSubType() {
    // Budgets have no subtype, so every budget falls under the single BUDGET header.
    return -1;
  }


  public String getIconPath() {
    return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_budget.png";
  }


  public Color getIconTint() {
    return MDImages.BUDGET_ICON_TINT;
  }


  public String getSettings() {
    StreamTable stream = new StreamTable();
    // The enum value itself is stored here, whereas AccountNode stores the constant's name()
    // string.
    stream.put("NodeType", SideBarNodeType.BUDGET);
    stream.put("bdgtId", _budgetId);
    return stream.writeToString();
  }


  public String getBudgetKey() {
    return _budgetId;
  }


  public int hashCode() {
    // Only the UUID feeds the hash, matching equals.
    int hash = 19;
    hash = 37 * hash + _budgetId.hashCode();
    return hash;
  }


  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof BudgetNode)) {
      return false;
    }
    BudgetNode other = (BudgetNode)obj;
    return _budgetId.equals(other._budgetId);
  }
}
