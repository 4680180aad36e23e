/*
 * Groups side bar nodes of one child type and subtype under a titled header row, and acts as their
 * parent in a JTree through TreeNode methods backed by its own child Vector. Adding a child also
 * points the child's header back at this node, which is how getParent later finds it. Headers sort
 * by a fixed ordinal computed from type and subtype, compare equal by type and subtype, and
 * persist their expanded state in getSettings.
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

public class HeaderNode extends SBTreeNode implements Comparable<HeaderNode> {

  private final SideBarNodeType _childType;
  private final int             _childSubType;
  /**
   * Headers start expanded; the flag is saved as "expand" in the settings.
   */
  private boolean               _expanded = true ;
  /**
   * Computed once from the type and subtype, because both fields are final.
   */
  private final int             _ordinal;
  private Icon                  icon = null;

  private final Vector<SBTreeNode> _children;


  public HeaderNode(PelnoviaGUI mdGUI, SideBarNodeType childType, int subType) {
    // Only the child type goes into this string, so headers differing just in subtype share it.
    super(mdGUI, "header:" + childType);
    _childType = childType;
    _childSubType = subType;
    _ordinal = calculateSortingOrdinal(childType, subType);
    _children = new Vector<SBTreeNode>();
  }


  /**
   * There is a header type, which is not used externally, and each of the
   * children type also have a type (and sub type if it is an account)
   *
   * @param type     The dominant type
   * @param subType  any subtype
   *
   * @return  true if the type and subtype match this object.
   */
  public boolean hasTypes(SideBarNodeType type, int subType) {
    // Both parts must match. For example, an ACCOUNT header with the BANK code does not match the
    // CREDIT_CARD code.
    return type.equals(_childType) && _childSubType == subType;
  }


  public void nodeWasSelected(SideBarComponent component, boolean newWindow) {
    // Do nothing
  }


  public SideBarNodeType getHeaderKey() {
    return SideBarNodeType.HEADER;
  }


  public String getText() {
    // The title is looked up from the child type and subtype, so it follows the resources rather
    // than being stored.
    return SideBarNodeFactory.getNodeTypeHeader(mdGUI, _childType, _childSubType);
  }


  public String getSortKey() {
    // Use "z" so headers sort after the other items.
    return "z";
  }


  public String getToolTipText() {
    // A header row shows no tooltip, URL, icon, dot or right-hand text; each of these getters
    // returns null.
    return null;
  }


  public String getURL() {
    return null;
  }


  public String getIconPath() {
    return null;
  }


  /**
   * Headers have no data to refresh.
   */
  public void update(PelnoviaGUI mdGUI) { }
  

  public Icon getDot(boolean selected) {
    return null;
  }


  public String getDotToolTipText() {
    return null;
  }


  public String getRightHandText() {
    return null;
  }


  public String getSettings() {
    StreamTable stream = new StreamTable();
    stream.put("NodeType", SideBarNodeType.HEADER);
    stream.put("hdrType", _childType);
    stream.put("subType", _childSubType);
    stream.put("expand", _expanded);
    return stream.writeToString();
  }


  public void cleanUp() {
    // Does nothing
  }


  public int getSortingOrdinal() { return _ordinal; }


  public SideBarNodeType getChildType() {
    return _childType;
  }


  public int getChildSubType() {
    return _childSubType;
  }


  public boolean isExpanded() {
    return _expanded;
  }


  public void setExpanded(boolean expanded) {
    _expanded = expanded;
  }


  @Override
  public String toString() {
    return getText();
  }


  public int hashCode() {
    int hash = 19;
    hash = 37 * hash + this._childType.hashCode();
    hash = 37 * hash + this._childSubType;
    return hash;
  }


  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof HeaderNode)) {
      return false;
    }
    HeaderNode other = (HeaderNode)obj;
    return _childType.equals(other._childType) && _childSubType == other._childSubType;
  }


  public int compareTo(HeaderNode o) {
    int ordinal1 = this.getSortingOrdinal();
    int ordinal2 = o.getSortingOrdinal();
    // Plain subtraction is safe because ordinals range only from 0 to 100. For example, BANK (0)
    // against INCOME (6) gives -6, so bank accounts come first.
    return ordinal1 - ordinal2;
  }


  private int calculateSortingOrdinal(SideBarNodeType childType, int subTypeCode) {
    Account.AccountType subType = Account.AccountType.typeForCode(subTypeCode);
    // Only the six account types listed get their own ordinal. An ACCOUNT header with any other
    // subtype, such as SECURITY, falls through to 100.
    if (SideBarNodeType.ACCOUNT.equals(childType)) {
      if (subType == Account.AccountType.BANK) {
        return 0;
      } else if (subType == Account.AccountType.CREDIT_CARD) {
        return 1;
      } else if (subType == Account.AccountType.INVESTMENT) {
        return 2;
      } else if (subType == Account.AccountType.LOAN) {
        return 3;
      } else if (subType == Account.AccountType.ASSET) {
        return 4;
      } else if (subType == Account.AccountType.LIABILITY) {
        return 5;
      }
    }
    // Non-account types ignore the subtype entirely.
    if (SideBarNodeType.INCOME.equals(childType)) {
        return 6;
    } else if (SideBarNodeType.EXPENSE.equals(childType)) {
      return 7;
    } else if (SideBarNodeType.BUDGET.equals(childType)) {
      return 10;
    } else if (SideBarNodeType.GRAPH.equals(childType)) {
      return 20;
    } else if (SideBarNodeType.REPORT.equals(childType)) {
      return 21;
    } else if (SideBarNodeType.REPGRAPH.equals(childType)) {
      // The combined report/graph header sorts after the separate GRAPH (20) and REPORT (21)
      // headers.
      return 30;
    }
    return 100;
  }


  // ----------------------------------------------------------------------- //
  // ------ Methods supporting the JTree (TreeModel) implementation -------- //
  // ----------------------------------------------------------------------- //


  public TreeNode getChildAt(int childIndex) {
    return (TreeNode)_children.get(childIndex);
  }


  public int getChildCount() {
    return _children.size();
  }


  /**
   * Returns the index of node in the receivers children. If the receiver does
   * not contain node, -1 will be returned.
   */
  public int getIndex(TreeNode node) {
    // A linear scan using equals, so a distinct but equal node counts as found. A null or absent
    // node gives -1.
    int index = -1;
    if (node != null) {
      for (int count = 0; count < _children.size(); count++) {
        if (node.equals(_children.get(count))) {
          return count;
        }
      }
    }
    return index;
  }


  public boolean getAllowsChildren() {
    return true;
  }


  public boolean isLeaf() {
    // Headers are never leaves, even with no children, so the tree always treats them as
    // containers.
    return false;
  }


  public Enumeration children() {
    // The enumeration reads the live Vector, so adding or removing children while enumerating
    // shifts what it returns.
    return new Enumeration<TreeNode>() {
      private int _current = 0;

      public boolean hasMoreElements() {
        return _current < _children.size();
      }

      public TreeNode nextElement() {
        return _children.get(_current++);
      }
    };
  }


  public void add(SBTreeNode child) {
    _children.add(child);
    // Sets the back-reference that getParent, and so the dialog's header lookup, depend on.
    child.setHeader(this);
  }


  public boolean remove(SBTreeNode child) {
    // Removes the first child equal to the argument and returns false if there is none; the
    // child's header link is left as it was.
    return  _children.remove(child);
  }
}
