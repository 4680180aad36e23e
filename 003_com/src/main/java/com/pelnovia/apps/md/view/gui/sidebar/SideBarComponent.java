package com.pelnovia.apps.md.view.gui.sidebar;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.adddlg.AddRemoveSideBarDialog;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.zaltaria.util.Misc;

import java.util.List;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.tree.TreeModel;

/**
 * This class represents the complete sidebar component.
 */

public class SideBarComponent {

  private final SideBarModel _model;
  private final SideBarView _view;
  private final AccountPanel _mainPanel;

  /**
   * Selection history: the top entry is the selected node, and an entry may be null.
   */
  private Stack<SBTreeNode> previousNodes = new Stack<SBTreeNode>();

  final SwingPropertyChangeSupport _eventNotify;


  public SideBarComponent(AccountPanel mainPanel) {

    _mainPanel = mainPanel;

    _model = new SideBarModel(this);
    _view = new SideBarView(this);

    // Property change events name the model as their source, and the view is the only listener.
    _eventNotify = new SwingPropertyChangeSupport(_model);
    _eventNotify.addPropertyChangeListener(_view);
  }

  /**
   * Retrieve the view component that can be added to various Swing structures.
   *
   * @param parent the split pane that is passed on to the view
   * @return the view component
   */
  public JPanel getView(JSplitPane parent) {
    return _view.getView(parent);
  }

  /**
   * Retrieve the main panel for this sidebar.
   *
   * @return the main panel for this sidebar.
   */
  public AccountPanel getMainPanel() {
    return _mainPanel;
  }

  /**
   * When we are done with the sidebar instance, detach the view and clear the model.
   */
  public void cleanUp() {
    // The view is detached before the model is cleared, so clearing sends the view no further
    // events.
    _eventNotify.removePropertyChangeListener(_view);

    _model.setData(null);
    _model.setTreeModel(null);
    _model.setGUI(null);
  }


  void removeNode(SBTreeNode node) {
    _model.removeNode(node);
    // Removes every occurrence of the node from the history, not just the first, so it can never
    // come back as a fallback selection.
    while (previousNodes.remove(node)) {
      // Intentionally do nothing.
    }

  }

  public void setData(AccountBook book) {
    _model.setData(book);
  }

  public void reload() {
    _model.reload();
  }

  public void setGUI(PelnoviaGUI mdGUI) {
    _model.setGUI(mdGUI);
  }

  public SideBarModel getModel() {
    return _model;
  }

  SBTreeNode getHomeNode() {
    // The home node is taken to be the first child of the root; this throws if the tree model is
    // null or the root has no children.
    return (SBTreeNode) _model.getTreeModel().getChild(_model.getTreeModel().getRoot(), 0);
  }

  public PelnoviaGUI getGUI() {
    return _model.getGUI();
  }

  TreeModel getTreeModel() {
    return _model.getTreeModel();
  }

  /**
   * Create the modal dialog for letting the user select which nodes to show in the sidebar.
   *
   * @param view the component that the modal dialog will be shown compared to in relative location
   */
  void addNodes(JPanel view) {
    showAddRemoveDialog(view, 0);
  }

  /**
   * Create the modal dialog for removing nodes from the sidebar.
   *
   * @param view the component that the modal dialog will be shown compared to in relative location
   */
  void removeNodes(JPanel view) {
    showAddRemoveDialog(view, 1);
  }

  /**
   * Respond to a change in the selection of a detail panel.
   */
  public void selectedDetailChanged() {
    String selectedURI = _mainPanel.getVisiblePanel().getURI();

    SBTreeNode selectedNode = getSelectedNode();
    SBTreeNode nodeToSelect = _model.nodeWithURI(selectedURI);

    // A URI with no matching node leaves the selection as it is.
    if (nodeToSelect == null) {
      return;
    } else if (nodeToSelect.equals(selectedNode)) {
      // No change.
      return;
    }

    selectNode(nodeToSelect, false);
  }

  /**
   * Update the selected node (the view will update, too).
   *
   * @param nodeInfo the selected node.
   */
  public void selectNode(SBTreeNode nodeInfo, boolean inSeparateWindow) {
    SBTreeNode oldNode = getSelectedNode();
    if (!inSeparateWindow) {
      // Reselecting the current node in place does nothing, so no duplicate entry goes into the
      // history.
      if (Misc.isEqual(oldNode, nodeInfo)) {
        return;
      }
    }

    if (!inSeparateWindow) {
      // Drop empty entries and repeats of this node from the top of the history.
      while (previousNodes.size() > 1 && (previousNodes.peek() == null || Misc.isEqual(previousNodes.peek(), nodeInfo))) {
        previousNodes.pop();
      }

      // A null selection is pushed too, which is why later code checks the top of the history for
      // null.
      previousNodes.push(nodeInfo);
    }

    if (nodeInfo == null) {
      _view.selectNode(null);
      return;
    }

    // Let the node show its detail view.
    nodeInfo.nodeWasSelected(this, inSeparateWindow);

    if (inSeparateWindow) {
      // Opening the selected node in its own window takes it out of the main view, so the main
      // view has to fall back to another node.
      if (Misc.isEqual(oldNode, nodeInfo)) {
        // If the node being viewed in a separate window is the same as the one that is currently selected,
        // we need to pop it off the stack of selected nodes (after all it should no longer be in the history).
        // We also need to display the previous node, or the home node if there is none.
        while (previousNodes.size() > 1 && Misc.isEqual(previousNodes.peek(), nodeInfo)) {
          previousNodes.pop();
        }

        SBTreeNode fallbackNode;
        if (previousNodes.isEmpty() || previousNodes.peek() == null) {
          fallbackNode = getHomeNode();
          // The home node is pushed so the history top matches what is shown again.
          previousNodes.push(fallbackNode);
        } else {
          fallbackNode = previousNodes.peek();
        }

        fallbackNode.nodeWasSelected(this, false);
        _view.selectNode(SideBarNodeFactory.findNodeInTree(_model.getTreeModel(), fallbackNode));
      }
    } else {
      _view.selectNode(SideBarNodeFactory.findNodeInTree(_model.getTreeModel(), nodeInfo));
    }
  }

  /**
   * Return the selected node.
   *
   * @return the selected node.
   */
  SBTreeNode getSelectedNode() {
    // An empty history reads as no selection.
    return !previousNodes.isEmpty() ? previousNodes.peek() : null;
  }

  /**
   * Show the Add/Remove Sidebar dialog.
   *
   * @param view  the component the dialog is positioned relative to
   * @param _mode the mode to use: 0 to add, 1 to remove
   */
  private void showAddRemoveDialog(JPanel view, int _mode) {
    // Load the data.
    List<SBTreeNode> currentNodes = SideBarNodeFactory.loadUserListFromSettings(_model.getData(), _model.getGUI());

    // Do the interface.
    String titleKey;
    if (_mode == 0) {
      // 0 means add; any other value, including 1, gets the remove title.
      titleKey = "add_sidebar_dlg_title";
    } else {
      titleKey = "remove_sidebar_dlg_title";
    }

    AddRemoveSideBarDialog dialog = new AddRemoveSideBarDialog(_mainPanel.mainFrame,
        _model.getGUI(),
        _model.getData(),
        currentNodes,
        _mode,
        titleKey);

    // Load the data.
    dialog.loadData();
    // Presumably headers are treated apart from ordinary nodes in the dialog; the flag is set
    // after loadData().
    dialog.setHeadersAreSpecial(true);

    // Do the modal dialog.
    dialog.pack();
    dialog.setLocationRelativeTo(view);
    // The dialog is modal, so this call returns only once the user closes it.
    dialog.setVisible(true);

    // Get the result.
    if (dialog.getResult() == 0) {
      // Get the nodes selected.
      List<SBTreeNode> newNodeList = dialog.getSelectedNodes();

      // Store them in the settings.
      SideBarNodeFactory.saveHeadersToSettings(_model.getData(), _model.getTreeModel());
      SideBarNodeFactory.saveNodesToSettings(_model.getData(), _model.getGUI(), newNodeList);

      // Update the list of nodes.
      _model.reload();
    }

    // Runs whether the dialog was confirmed or cancelled.
    dialog.cleanUp();
  }
}
