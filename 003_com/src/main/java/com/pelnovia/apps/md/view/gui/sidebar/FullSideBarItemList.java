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

/**
 * Stores all possible nodes for a given set of settings.
 */
public class FullSideBarItemList {
  private final List<SBTreeNode> _fullNodeList;
  private final Map<SideBarNodeType, List<SBTreeNode>> _typeIndex;

  public FullSideBarItemList(AccountBook book, PelnoviaGUI mdGui, boolean includeCategories) {
    _fullNodeList = new ArrayList<SBTreeNode>();
    _typeIndex = new HashMap<SideBarNodeType, List<SBTreeNode>>();

    buildSideBarList(book, mdGui, includeCategories);
  }

  public int getCount() {
    return _fullNodeList.size();
  }

  public List<SBTreeNode> getNodesOfType(SideBarNodeType type) {

    // Only types that were indexed have an entry; a type with no nodes gives an empty list.
    // The returned list is a copy, so changing it leaves the index alone.
    List<SBTreeNode> nodesByType = _typeIndex.get(type);
    if (nodesByType == null) {
      return new ArrayList<SBTreeNode>();
    }
    return new ArrayList<SBTreeNode>(nodesByType);
  }

  public List<SBTreeNode> getFullNodeList() {
    // Returns a copy, so callers can't add or remove nodes in the stored list.
    return new ArrayList<SBTreeNode>(_fullNodeList);
  }

  private void buildSideBarList(AccountBook book, PelnoviaGUI mdGui, boolean includeCategories) {
    // With a null book the list stays empty, getCount() is 0 and every getNodesOfType call gives an empty list.
    if (book != null) {
      // The order here (accounts, categories, budgets, graphs, reports) is the order of the full
      // list and of each per-type list.
      for (SBTreeNode node : SideBarNodeFactory.getFullAccountNodeList(mdGui, book)) {
        _fullNodeList.add(node);
        addToTypeIndex(node);
      }

      if (includeCategories) {
        for (SBTreeNode node : SideBarNodeFactory.getFullCategoryNodeList(mdGui, book)) {
          _fullNodeList.add(node);
          addToTypeIndex(node);
        }
      }

      for (SBTreeNode node : SideBarNodeFactory.getFullBudgetNodeList(mdGui, book)) {
        _fullNodeList.add(node);
        addToTypeIndex(node);
      }

      for (SBTreeNode node : SideBarNodeFactory.getFullGraphNodeList(book, mdGui)) {
        _fullNodeList.add(node);
        addToTypeIndex(node);
      }

      for (SBTreeNode node : SideBarNodeFactory.getFullReportNodeList(book, mdGui)) {
        _fullNodeList.add(node);
        addToTypeIndex(node);
      }

      // Headers are assigned only after every node has been added, so setNodeHeaders sees the
      // whole list.
      HeaderNode rootHeader = new HeaderNode(mdGui, SideBarNodeType.ROOT, 0);
      SideBarNodeFactory.setNodeHeaders(rootHeader, _fullNodeList);
    }
  }

  private void addToTypeIndex(SBTreeNode node) {
    SideBarNodeType type = node.getChildType();
    List<SBTreeNode> nodesByType = _typeIndex.get(type);
    if (nodesByType == null) {
      nodesByType = new ArrayList<SBTreeNode>();
    }

    nodesByType.add(node);

    // The put is only needed the first time a type is seen; after that it stores the same list
    // again.
    _typeIndex.put(type, nodesByType);
  }
}
