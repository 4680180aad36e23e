package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import javax.swing.tree.TreeNode;

/**
 * SideBarNode object that serves as a header for a group of other nodes. 
 *
 */
public class HeaderNode extends SBTreeNode implements Comparable<HeaderNode> {

  private final SideBarNodeType _childType;
  private final int _childSubType;
  private boolean _expanded = true;
  private final int _ordinal;
  private Icon icon = null;
  
  private final Vector<SBTreeNode> _children;

  /**
   * Creates a new instance for the give type and subtype
   * @param mdGUI  the PelnoVia GUI instance
   * @param book  the book whose sidebar this header is in
   * @param childType  this will be the sidebar node type of the children under this header
   * @param subType  this will be the sidebar node subtype of the children under this header
   */
  public HeaderNode( final PelnoviaGUI mdGUI, final AccountBook book, final SideBarNodeType childType, final int subType ) {
    // The id is built from the child type only, so headers that differ just by subtype share the
    // same id string.
    super( mdGUI, book, "header:" + childType );
    _childType = childType;
    _childSubType = subType;
    // The ordinal is fixed at construction because type and subtype never change afterwards.
    _ordinal = calculateSortingOrdinal( childType, subType );
    _children = new Vector<SBTreeNode>();
  }
  
  /**
   * Returns true if this HeaderNode of the specified type
   * @param childType  A SideBarNodeType
   * @param subType  associated subtype.  (e.g. the account type for an account header) 
   * @return true if the type and subtype match this nodes child values, false if not
   */
  public boolean hasTypes( final SideBarNodeType childType, final int subType )
  {
    // Throws if childType is null, since equals is called on the argument.
    return childType.equals( _childType ) && _childSubType == subType;
  }

  /**
   * This is what happens when the node is selected.  This might change some public
   * state variables so that when the sidebar is repainted the data will be in sync.
   */
  public void nodeWasSelected( final SideBarController sidebar, boolean inNewWindow )
  {
    // this side bar node is not clickable, so do nothing
  }
  
  /**
   * Returns the type of the header key
   * @return SideBarNodeType.ROOT for the root header, else SideBarNodeType.HEADER
   */
  public SideBarNodeType getHeaderKey() {
    return SideBarNodeType.ROOT.equals( _childType ) ? SideBarNodeType.ROOT : SideBarNodeType.HEADER;
  }

  /**
   * Headers stand for no item of the book
   * @return null
   */
  @Override
  public PelnoviaSyncableItem getRepresentedObject() {
    return null;
  }

  /**
   * Returns the title for the header
   */
  @Override
  public String getText() {
    return _childType.getNodeTypeHeader( getMdGUI(), _childSubType );
  }

  /**
   * Returns the sort key for the header, always 'z' 
   * @return sort key
   */
  @Override
  public String getSortKey() {
    // Every header returns the same sort key; headers are ordered among themselves by compareTo
    // and the sorting ordinal instead.
    return "z";
  }

  /**
   * @see {@link com.pelnovia.apps.md.view.gui.sidebar.SideBarNode#getToolTipText() SideBarNode.getToolTipText()}
   */
  @Override
  public String getToolTipText() {
    return null;
  }

  /**
   * Headers are not clickable, so no URL
   * @return null
   */
  @Override
  public String getUrl() {
    return null;
  }

  /**
   * Headers do not currently have an icon
   * @return null
   */
  @Override
  public String getIconPath() {
    return null;
  }

  /**
   * Headers don't change, so never update their icon
   */
  @Override
  public void update() {
  }

  /**
   * Headers don't have dots
   * @return null
   */
  @Override
  public Icon getDot( boolean isSelected ) {
    return null;
  }

  /**
   * Headers don't have dots, so no tool tip text
   * @return null
   */
  @Override
  public String getDotToolTipText() {
    return null;
  }

  /**
   * Headers don't have right hand text
   * @return null
   */
  @Override
  public String getRightHandText() {
    return null;
  }

  /**
   * Returns a string containing this node's settings (its child type, subtype and expanded state) 
   * @return settings string
   */
  public String getSettings() {
    // The keys written here are the header's persisted form; renaming one changes how stored
    // settings read back.
    final StreamTable stream = new StreamTable();
    stream.put( "NodeType", SideBarNodeType.HEADER );
    stream.put( "hdrType", _childType );
    stream.put( "subType", _childSubType );
    stream.put( "expand", _expanded );

    return stream.writeToString();
  }

  /**
   * Early cleanup before close
   */
  @Override
  public void cleanUp() {
  }

  /**
   * Returns the sorting ordinal for the header node.
   * 
   * @return header sorting order
   */
  public int getSortingOrdinal() {
    return _ordinal;
  }

  /**
   * Returns the type of children associates with the header
   * @return the SideBarNodeType of the associated nodes
   */
  @Override
  public SideBarNodeType getChildType() {
    return _childType;
  }

  /**
   * Returns the sub type for the childType identifying the type of nodes under this header
   * @return the sub type
   */
  @Override
  public int getChildSubType() {
    return _childSubType;
  }

  /**
   * Returns the expansion state for this header
   * @return true if the header is currently expanded, false if not
   */
  public boolean isExpanded() {
    return _expanded;
  }

  /**
   * Sets the expansion state for this header. It will be marked as expanded if the
   * expanded parameter is set to true, false if not.
   * @param expanded will be marked as expanded if true, not expanded if false
   */
  public void setExpanded( boolean expanded ) {
    _expanded = expanded;
  }

  /**
   * String representation of the node that will be used by the JTree
   * @return text of the header
   */
  @Override
  public String toString() {
    return getText();
  }
  
  /**
   * Generates a hash code for this object.
   * @return hash code for this object
   */
  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal headers hash alike; the expanded state and
    // children are left out on purpose so toggling does not change the hash.
    int hash = 19;
    hash = hash * 37 + _childType.hashCode();
    hash = hash * 37 + _childSubType;
    return hash;
  }
  
 /**
  * Check to see if this object is equal to another object.
  * Currently they are only the same if they are both headers 
  * for the same type of nodes with the same subtype.
  * @param obj another object to compare with
  * @return True if the objects are the same, false if not
  */
  public boolean equals( Object obj ) {
    if( obj == this ) { return true; }
    if( !(obj instanceof HeaderNode) ) { return false; }
    
    HeaderNode other = (HeaderNode)obj;
    // Expanded state and children are ignored: two headers for the same type and subtype are equal
    // even if their contents differ.
    return _childType.equals( other._childType ) 
    	&& _childSubType == other._childSubType;
  }

  /**
   * Allows the use of sort to organize a list of nodes.
   * @param otherNode the Node to compare this one to
   * @return a negative value if this one is less than, 0 if they are equal, a positive value if this one is greater than 
   */
  @Override
  public int compareTo( final HeaderNode otherNode ) {
    // Subtraction is safe from overflow because ordinals stay between 0 and 100. Headers that are
    // not equal can still compare as 0, for example two unlisted types that both get 100.
    return _ordinal - otherNode.getSortingOrdinal();
  }
  
  /**
   * Figure out the sorting ordinal for the header node.
   * @param type the SideBarNodeType
   * @param subTypeCode the associated subtype code (e.g. account type for an account header) 
   * @return ordinal used to sort the header nodes
   */
  private int calculateSortingOrdinal( SideBarNodeType type, final int subTypeCode ) {
    // The subtype code is looked up as an account type even for non-account headers; that result
    // is only used when the type is ACCOUNT.
    final Account.AccountType subType = Account.AccountType.typeForCode( subTypeCode );
    // Account headers take 0 to 5 in the order bank, credit card, investment, loan, asset,
    // liability. Any other account subtype falls through to the checks below and ends at 100.
    if( SideBarNodeType.ACCOUNT.equals( type ) ) {
      if( subType == Account.AccountType.BANK ) {
        return 0;
      }
      else if( subType == Account.AccountType.CREDIT_CARD ) {
        return 1;
      }
      else if( subType == Account.AccountType.INVESTMENT ) {
        return 2;
      }
      else if( subType == Account.AccountType.LOAN ) {
        return 3;
      }
      else if( subType == Account.AccountType.ASSET ) {
        return 4;
      }
      else if( subType == Account.AccountType.LIABILITY ) {
        return 5;
      }
    }
    
    if( SideBarNodeType.INCOME.equals( type ) ) return 6;
    if( SideBarNodeType.EXPENSE.equals( type ) ) return 7;
    // The gaps between 7, 10, 20, 21 and 30 leave room to slot new header kinds in between without
    // renumbering.
    if( SideBarNodeType.BUDGET.equals( type ) ) return 10;
    if( SideBarNodeType.GRAPH.equals( type ) ) return 20;
    if( SideBarNodeType.REPORT.equals( type ) ) return 21;
    if( SideBarNodeType.REPGRAPH.equals( type ) ) return 30;

    return 100;
  }
  
  /**
   * @see {@link javax.swing.tree.TreeNode#getChildAt(int) TreeNode.getChildAt
   */
  @Override
  public TreeNode getChildAt( int childIndex ) {
    return _children.get( childIndex );
  }

  /**
   * @see {@link javax.swing.tree.TreeNode#getChildCount() TreeNode.getChildCount
   */
  @Override
  public int getChildCount() {
    return _children.size();
  }

  /**
   * @see {@link javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode) TreeNode.getIndex
   */
  @Override
  public int getIndex( TreeNode node ) {
    // Returns -1 for null or for a node not found, as TreeNode.getIndex requires; matching uses
    // equals, not identity.
    int index = -1;
    if( node != null ) {
      for( int count = 0; count < _children.size(); count ++ ) {
        if( node.equals( _children.get( count ) ) ) {
          index = count;
          break;
        }
      }
    }

    return index;
  }

  /**
   * @see {@link javax.swing.tree.TreeNode#getAllowsChildren() TreeNode.getAllowsChildren
   */
  @Override
  public boolean getAllowsChildren() {
    return true;
  }

  /**
   * @see {@link javax.swing.tree.TreeNode#isLeaf() TreeNode.isLeaf
   */
  @Override
  public boolean isLeaf() {
    return false;
  }

  /**
   * @see {@link javax.swing.tree.TreeNode#children() TreeNode.children
   */
  @Override
  public @NotNull Enumeration<TreeNode> children() {
    // The enumeration reads the live vector, so adding or removing children while enumerating
    // shifts what it returns.
    return new Enumeration<TreeNode>() {
      private int _current;

      @Override
      public boolean hasMoreElements() {
        return _current < _children.size();
      }

      @Override
      public TreeNode nextElement() {
        return _children.get( _current ++ );
      }
    };
  }

  /**
   * Add a node to the header, setting the header references for the child.
   * @param child the child to add to this header
   */
  public void add( SBTreeNode child ) {
    _children.add( child );
    // The child's back reference is set here, but remove does not clear it.
    child.setHeader( this );
  }
  
  /**
   * Remove a child from the header.
   * @param child the child to remove
   * @return true if the child was removed, false if not
   */
  public boolean remove( SBTreeNode child ) {
    return _children.remove( child );
  }

  /** Removes all children from the header. */
  public void removeAllChildren() {
    _children.clear();
  }

  /** Sorts the children with the comparator, and the children of the headers among them. */
  @Override
  public void sortChildren( Comparator<SBTreeNode> comparator ) {
    _children.sort( comparator );
    for( SBTreeNode child : _children ) {
      child.sortChildren( comparator );
    }
  }
}
