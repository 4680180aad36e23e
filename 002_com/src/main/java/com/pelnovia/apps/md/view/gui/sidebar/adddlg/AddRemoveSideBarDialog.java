/*
 * Builds an add/remove dialog whose candidate items are the side bar nodes from a
 * FullSideBarItemList, labelled by tooltip text and grouped by header type. The constructor
 * creates the full list and refreshes every node against the GUI before init receives the current
 * selection, so nodes carry current data such as balances by then. Grouping comes from each node's
 * header parent, with report/graph headers split by the node's class.
 */
package com.pelnovia.apps.md.view.gui.sidebar.adddlg;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog;
import com.pelnovia.apps.md.view.gui.sidebar.FullSideBarItemList;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

/**
 * Add/Remove dialog for items.
 */
public class AddRemoveSideBarDialog extends AddRemoveDialog<SBTreeNode> {

  /**
   * Built once in the constructor; getFullItemList and updateNodes both read its node list.
   */
  private final FullSideBarItemList _fullItemList;


  public AddRemoveSideBarDialog(Frame owner,
                                PelnoviaGUI mdGui,
                                AccountBook data,
                                List<SBTreeNode> current,
                                int layoutMode,
                                String titleKey)
  {
    super(owner, mdGui, titleKey, layoutMode);

    _fullItemList = new FullSideBarItemList(data, mdGui, true);
    updateNodes(mdGui);
    init(current, false);

    // Special display items in a slightly gray color
    setSpecialDisplayFilter(new ArrayList<SBTreeNode>(), new Color(96, 96, 96), 1);
  }


  protected List<SBTreeNode> getFullItemList() {
    return _fullItemList.getFullNodeList();
  }


  /**
   * Method to get the header for an item, used for sorting the available items.
   *
   * @param item A tree node
   *
   * @return     The header (type) of the node.
   */
  public String getNodeHeader(SBTreeNode item) {
    // A node that has not been added to any header has no parent, and its header text is the empty
    // string.
    HeaderNode parent = item.getParent();
    if (parent == null) {
      return "";
    }
    SideBarNodeType nodeType = parent.getChildType();
    // A REPGRAPH header holds graphs and reports together, so the node's own class picks the
    // heading. For example, a GraphNode under a REPGRAPH header gets the GRAPH heading, and a
    // ReportNode gets REPORT.
    if (SideBarNodeType.REPGRAPH.equals(nodeType)) {
      // For this case, we separate reports and graphs
      if (item instanceof GraphNode) {
        nodeType = SideBarNodeType.GRAPH;
      }
      if (item instanceof ReportNode) {
        nodeType = SideBarNodeType.REPORT;
      }
    }
    return SideBarNodeFactory.getNodeTypeHeader(_resources, nodeType, parent.getChildSubType());
  }


  /**
   * Lets the generic base class create a typed SBTreeNode array of the given size.
   */
  public SBTreeNode[] getNodeArray(int size) {
    return new SBTreeNode[size];
  }


  public String getItemDisplayText(SBTreeNode t) {
    // Tooltip text is used for display, so an account item shows its full name plus any computed
    // balance.
    return t.getToolTipText();
  }


  public String getItemSortingText(SBTreeNode t) {
    return t.getSortKey();
  }


  private void updateNodes(PelnoviaGUI mdGui) {
    for (SBTreeNode node : _fullItemList.getFullNodeList()) {
      node.update(mdGui);
    }
  }
}
