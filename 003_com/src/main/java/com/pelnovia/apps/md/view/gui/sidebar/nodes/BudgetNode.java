/*
 * Shows one budget in the sidebar and opens it, either in its own window or embedded in the main
 * panel, when selected. The node keeps only the budget's UUID and a copy of its name taken at
 * construction, so the label does not follow later renames until a new node is built. The UUID
 * drives equality, hashing and the saved settings.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.Budget;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * A concrete implementation of SBTreeNode.  Implements a node
 * in the sidebar that holds a budget.
 */
public class BudgetNode extends SBTreeNode {
  
  private final String _budgetId;
  /**
   * Copied once in the constructor. getText returns this copy without consulting the budget again.
   */
  private String budgetName;
  
  public BudgetNode(final PelnoviaGUI mdGUI, final Budget budget) {
    super(mdGUI, uriForBudget(budget));
    // we grab the budget name once, so we don't have to look it up each time
    this.budgetName = budget.getName();
    _budgetId = budget.getUUID();
    // Every budget node uses the same fixed indent depth of 1.
    setIndentDepth(1);
  }
  
  public static String uriForBudget(Budget budget) {
    return URLUtil.getBudgetURL(budget); 
  }
  
  @Override
  public String getText() {
    return budgetName;
  }
  
  @Override
  public void nodeWasSelected(final SideBarComponent sidebar, final boolean inNewWindow) {
    if (inNewWindow)        
      sidebar.getGUI().showBudget(_budgetId);
    else
      sidebar.getMainPanel().showEmbeddedBudget(_budgetId);
  }
  
  @Override
  public SideBarNodeType getChildType() {
    return SideBarNodeType.BUDGET;
  }
  
  @Override
  public int getChildSubType() {
    // Every budget returns the same sub-type, -1, so all budgets fall into one type and sub-type
    // group.
    return -1;
  }

  @Override
  public String getIconPath() {
    return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_budget.png";
  }

  @Override
  public Color getIconTint() {
    return mdGUI.getColors().budgetIconTint;
  }

  @Override
  public String getSettings() {
    final StreamTable stream = new StreamTable();
    stream.put("NodeType", SideBarNodeType.BUDGET);
    // The UUID is the only budget identity written to the settings string.
    stream.put("bdgtId", _budgetId);
    return stream.writeToString();
  }
  
  public String getBudgetKey() {
    return _budgetId;
  }
  
  @Override
  public int hashCode() {
    int hash = 19;
    hash = (37 * hash) + _budgetId.hashCode();
    return hash;
  }
  
  @Override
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
