/*
 * Groups sidebar nodes under a title row for one child type and sub-type pair. It holds those
 * children itself and answers Swing's TreeNode queries over them. A header has no page of its own,
 * so selection does nothing and most display hooks return null. Its sort position is fixed at
 * construction by calculateSortingOrdinal and used by compareTo. Equality and hashing use only the
 * type pair, so two headers for the same group match whatever their children or expanded state.
 * getSettings saves that pair plus the expanded flag.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Represents a node that summarizes the child node type.
 * This node keeps track of the node child type, and sub-type
 * for a certain set of node types.  It doesn't really represent a page
 * or view in the Pelnovia GUI.
 */
public class HeaderNode extends SBTreeNode implements Comparable<HeaderNode> {
  
  private final SideBarNodeType _childType;
  private final int _childSubType;
  /**
   * Starts expanded. setExpanded changes it and getSettings persists it.
   */
  private boolean _expanded = true;
  private final int _ordinal;
  private Icon icon = null;
  /**
   * Children in insertion order. The TreeNode indexes refer to positions in this vector.
   */
  private final Vector<SBTreeNode> _children; 
  
  public HeaderNode(final PelnoviaGUI mdGUI, final SideBarNodeType childType, final int subType) {
    // The URI holds only the child type, so headers of one type with different sub-types share the
    // same URI.
    super(mdGUI, "header:"+childType);
    _childType = childType;
    _childSubType = subType;
    _ordinal = calculateSortingOrdinal(childType,subType);
    _children = new Vector<>();
  }
  
  public boolean hasTypes(SideBarNodeType type, int subType) {
    // The type is matched with equals and the sub-type by value. For example, ACCOUNT with BANK's
    // code matches only the bank header.
    return (type.equals(_childType) && (_childSubType==subType));
  }
  
  @Override
  public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
    // do nothing.  headers tell us something about the nodes underneath them,
    // but they don't represent a page
  }
  
  public SideBarNodeType getHeaderKey() {
    return SideBarNodeType.HEADER;
  }
  
  @Override
  public String getText() {
    return SideBarNodeFactory.getNodeTypeHeader(mdGUI, _childType, _childSubType);
  }
  
  @Override
  public String getSortKey() {
    // make sure the headers sort to the bottom
    return "z";
  }
  
  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public String getURL() {
    return null;
  }

  @Override
  public String getIconPath() {
    return null;
  }
  
  @Override
  public void update(PelnoviaGUI mdGui) {
  }

  @Override
  public Icon getDot(boolean isSelected) {
    return null;
  }

  @Override
  public String getDotToolTipText() {
    return null;
  }
  
  @Override
  public String getRightHandText() {
    return null;
  }
  
  @Override
  public String getSettings() {
    final StreamTable stream = new StreamTable();
    stream.put("NodeType", SideBarNodeType.HEADER);
    stream.put("hdrType", _childType);
    stream.put("subType", _childSubType);
    stream.put("expand", _expanded);
    return stream.writeToString();
  }

  @Override
  public void cleanUp() {
  }
  
  public int getSortingOrdinal() {
    return _ordinal;
  }
  
  @Override
  public SideBarNodeType getChildType() {
    return _childType;
  }
  
  @Override
  public int getChildSubType() {
    return _childSubType;
  }
  
  public boolean isExpanded() {
    return _expanded;
  }
  
  public void setExpanded(boolean expanded) {
    this._expanded = expanded;
  }
  
  @Override
  public String toString() {
    return getText();
  }

  // Override hashCode() and equals so we can compare two header nodes
  
  @Override
  public int hashCode() {
    int hash = 19;
    hash = (37 * hash) + _childType.hashCode();
    // Built from the same two fields as equals, so equal headers always hash alike.
    hash = (37 * hash) + _childSubType;
    return hash;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof HeaderNode)) {
     return false;
    }
    HeaderNode other = (HeaderNode)obj;
    return (_childType.equals(other._childType)) && (_childSubType==other._childSubType);
  }
  
  @Override
  public int compareTo(final HeaderNode other) {
    // Ordinals range only from 0 to 100, so plain subtraction cannot overflow. A lower ordinal
    // sorts first.
    return _ordinal - other.getSortingOrdinal();
  }
  
  // HELPER METHODS
  
  private int calculateSortingOrdinal(final SideBarNodeType childType, final int subTypeCode) {
    // Example: ACCOUNT with the BANK code gives 0 and with LIABILITY gives 5, while INCOME gives 6
    // whatever the sub-type. An ACCOUNT header whose sub-type is none of the six listed falls
    // through every later check and gets 100, the same as an unknown node type.
    final Account.AccountType subType = Account.AccountType.typeForCode(subTypeCode);
    if (SideBarNodeType.ACCOUNT.equals(childType)) {
      if (subType==Account.AccountType.BANK)
        return 0;
      if (subType==Account.AccountType.CREDIT_CARD)
        return 1;
      if (subType==Account.AccountType.INVESTMENT)
        return 2;
      if (subType==Account.AccountType.LOAN)
        return 3;
      if (subType==Account.AccountType.ASSET)
        return 4;
      if (subType==Account.AccountType.LIABILITY)
        return 5;
    }
    if (SideBarNodeType.INCOME.equals(childType))
      return 6;
    if (SideBarNodeType.EXPENSE.equals(childType))
      return 7;
    if (SideBarNodeType.BUDGET.equals(childType))
      return 10;
    if (SideBarNodeType.GRAPH.equals(childType))
      return 20;
    if (SideBarNodeType.REPORT.equals(childType))
      return 21;
    if (SideBarNodeType.REPGRAPH.equals(childType))
      return 30;
    return 100;
  }
  
  // @see TreeNode interface
  
  @Override 
  public TreeNode getChildAt(final int childIndex) {
    // Vector throws for any index outside 0 to getChildCount() - 1.
    return _children.get(childIndex);
  }

  @Override 
  public int getChildCount() {
    return _children.size();
  }

  @Override 
  public int getIndex(final TreeNode node) {
    // Searches with equals, so a distinct node object equal to a child, such as another
    // AccountNode for the same account UUID, is still found. Returns -1 for null or when nothing
    // matches.
    int index = -1;
    if (node != null)  {
      for (int count=0; count < _children.size(); count++) {       
        if (node.equals(_children.get(count))) {
          index = count;
          break;
        }
      }
    }
    return index;
  }

  @Override 
  public boolean getAllowsChildren() {
    return true;
  }
  
  @Override 
  public boolean isLeaf() {
    // Always reports a non-leaf, even with no children, so the tree treats every header as able to
    // expand.
    return false;
  }

  @Override 
  public Enumeration children() {
    return new Enumeration<TreeNode>() {
      // The cursor starts at 0 and reads the vector live, so children added during the enumeration
      // are returned as well.
      private int _current;

      @Override
      public boolean hasMoreElements() {       
        return (_current < _children.size());
      }
      
      @Override
      public TreeNode nextElement() {       
        return _children.get(_current++);
      }
      
    };
  }
  
  public void add(final SBTreeNode child) {
    _children.add(child);
    // Links the child back to this header so the child can reach its group.
    child.setHeader(this);
  }
  
  public boolean remove(final SBTreeNode child) {
    // Vector.remove drops the first equal child and returns false when none matched.
    return _children.remove(child);
  }
}
