package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.tree;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.AmountAndCount;

import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Presents a tree model of categories with aggregate transaction sums for subcategories.
 */
public class ForecastCategoryTreeModel implements TreeModel {
  /**
   * Built once from the map passed in; later map changes are not reflected.
   */
  private final ForecastCategoryTreeNode rootNode;

  /**
   * Creates the model.
   *
   * @param rootAccount      The root account of the tree.
   * @param txnSumByAccountId A map of transaction summaries where the key is a UUID identifying the account associated with the transactions.
   */
  public ForecastCategoryTreeModel(Account rootAccount, Map<String, AmountAndCount> txnSumByAccountId) {
    rootNode = new ForecastCategoryTreeNode(rootAccount, txnSumByAccountId);
  }

  @Override
  public Object getRoot() {
    return rootNode;
  }

  @Override
  public Object getChild(Object parent, int index) {
    ForecastCategoryTreeNode treeNode = (ForecastCategoryTreeNode) parent;
    return treeNode.getChild(index);
  }

  @Override
  public int getChildCount(Object parent) {
    return ((ForecastCategoryTreeNode) parent).getChildCount();
  }

  @Override
  public boolean isLeaf(Object node) {
    // Leaf status comes from the filtered children, so a category whose sub-accounts all sum to
    // zero shows as a leaf.
    return ((ForecastCategoryTreeNode) node).getChildCount() == 0;
  }

  /**
   * The tree is read-only, so edits and listeners are ignored; no change events are ever fired.
   */
  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    return ((ForecastCategoryTreeNode) parent).getIndexOfChild((ForecastCategoryTreeNode) child);
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) {
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
  }
}
