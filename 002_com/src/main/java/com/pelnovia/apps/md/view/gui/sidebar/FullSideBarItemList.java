/*
 * Builds, once and only at construction, a flat list of sidebar nodes for an account book, plus an
 * index of the same nodes grouped by type. The factory lists are appended in a fixed order:
 * accounts, categories (only when requested), budgets, graphs and reports. Headers are then
 * assigned across the whole list. Getters return copies, so callers cannot alter the stored
 * collections. A null book leaves both collections empty.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullSideBarItemList {
  /**
   * Keeps the build order; each node here is the same object held in _typeIndex.
   */
  private final List<SBTreeNode> _fullNodeList = new ArrayList<SBTreeNode>();
  private final Map<SideBarNodeType, List<SBTreeNode>> _typeIndex = new HashMap<SideBarNodeType, List<SBTreeNode>>();

  public FullSideBarItemList(AccountBook book, PelnoviaGUI mdGui, boolean includeCategories) {
    buildSideBarList(book, mdGui, includeCategories);
  }

  public int getCount() {
    return _fullNodeList.size();
  }

  public List<SBTreeNode> getNodesOfType(SideBarNodeType type) {
    List<SBTreeNode> nodesByType = _typeIndex.get(type);
    if (nodesByType == null) {
      // A type with no nodes gives a fresh empty list, never null.
      return new ArrayList<SBTreeNode>();
    }
    return new ArrayList<SBTreeNode>(nodesByType);
  }

  public List<SBTreeNode> getFullNodeList() {
    return new ArrayList<SBTreeNode>(_fullNodeList);
  }

  private void buildSideBarList(AccountBook book, PelnoviaGUI mdGui, boolean includeCategories) {
    if (book == null) {
      return;
    }
    List<SBTreeNode> nodeList = SideBarNodeFactory.getFullAccountNodeList(mdGui, book);
    for (SBTreeNode node : nodeList) {
      _fullNodeList.add(node);
      addToTypeIndex(node);
    }
    if (includeCategories) {
      nodeList = SideBarNodeFactory.getFullCategoryNodeList(mdGui, book);
      for (SBTreeNode node : nodeList) {
        _fullNodeList.add(node);
        addToTypeIndex(node);
      }
    }
    nodeList = SideBarNodeFactory.getFullBudgetNodeList(mdGui, book);
    for (SBTreeNode node : nodeList) {
      _fullNodeList.add(node);
      addToTypeIndex(node);
    }

    nodeList = SideBarNodeFactory.getFullGraphNodeList(book, mdGui);
    for (SBTreeNode node : nodeList) {
      _fullNodeList.add(node);
      addToTypeIndex(node);
    }
    nodeList = SideBarNodeFactory.getFullReportNodeList(book, mdGui);
    for (SBTreeNode node : nodeList) {
      _fullNodeList.add(node);
      addToTypeIndex(node);
    }

    // This runs after every group is appended, so setNodeHeaders sees the complete list under a
    // ROOT header.
    HeaderNode rootHeader = new HeaderNode(mdGui, SideBarNodeType.ROOT, 0);
    SideBarNodeFactory.setNodeHeaders(rootHeader, _fullNodeList);
  }

  private void addToTypeIndex(SBTreeNode node) {
    // The index key is the node's child type, not any other type of the node.
    SideBarNodeType type = node.getChildType();
    List<SBTreeNode> nodesByType = _typeIndex.get(type);
    if (nodesByType == null) {
      nodesByType = new ArrayList<SBTreeNode>();
    }
    nodesByType.add(node);
    // The put repeats even when the list already existed; it just stores the same list again.
    _typeIndex.put(type, nodesByType);
  }
}
