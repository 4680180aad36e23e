package com.pelnovia.apps.md.view.gui.sidebar;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.adddlg.AddRemoveSideBarDialog;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.pelnovia.util.Misc;

import java.util.List;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.tree.TreeModel;

//sidebar main class which does the useful steps
public class SideBarComponent
{
  private final SideBarModel _model;
  private final SideBarView _view;
  private final AccountPanel _mainPanel;
  
  /** stack of nodes visited */
  private Stack<SBTreeNode> previousNodes = new Stack<SBTreeNode>();
  
  final SwingPropertyChangeSupport _eventNotify;

  public SideBarComponent(AccountPanel mainPanel) {
    _mainPanel = mainPanel;
    _model = new SideBarModel(this);
    _view = new SideBarView(this);
    // Events carry the model as their source, and the view listens for them; cleanUp removes the
    // same listener.
    _eventNotify = new SwingPropertyChangeSupport(_model);
    _eventNotify.addPropertyChangeListener(_view);
  }

  public JPanel getView(JSplitPane parent)
  {
    return _view.getView(parent);
  }

  public AccountPanel getMainPanel()
  {
    return _mainPanel;
  }

  /**
   * Detaches the view and clears the model's book, tree and GUI, so the component should not be
   * used afterwards.
   */
  public void cleanUp()
  {
    _eventNotify.removePropertyChangeListener(_view);
    _model.setData(null);
    _model.setTreeModel(null);
    _model.setGUI(null);
  }
  
  void removeNode(SBTreeNode node)
  {
    _model.removeNode(node);
    // Stack.remove drops only the first match, so it loops until every entry for the node is gone
    // from the back history.
    while (previousNodes.remove(node)) {
      // continue removing until no longer present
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

  /**
   * Assumes Home is always the root's first child; an empty tree throws here.
   */
  SBTreeNode getHomeNode()
  {
    return (SBTreeNode) _model.getTreeModel().getChild(_model.getTreeModel().getRoot(), 0);
  }
  
  public PelnoviaGUI getGUI()
  {
    return _model.getGUI();
  }

  TreeModel getTreeModel()
  {
    return _model.getTreeModel();
  }

  void addNodes(JPanel view)
  {
    // Mode 0 opens the dialog in add mode and mode 1 in remove mode; showAddRemoveDialog uses the
    // mode to pick the title.
    showAddRemoveDialog(view, 0);
  }
  
  void removeNodes(JPanel view)
  {
    showAddRemoveDialog(view, 1);
  }

  /**
   * Change the user selected detail in an existing sidebar to match the panel that is
   * currently visible in the detail view.
   */
  public void selectedDetailChanged()
  {
    String selectedURI = _mainPanel.getVisiblePanel().getURI();
    SBTreeNode selectedNode = getSelectedNode();
    SBTreeNode nodeToSelect = _model.nodeWithURI(selectedURI);
    
    if (nodeToSelect == null)
    {
      return; // more of an assert, here
    }
    
    if (nodeToSelect.equals(selectedNode)) {
      return; // is already selected, don't fire off event
    }
    
    selectNode(nodeToSelect, false);
  }

  /**
   * Change the user selected sidebar node - an actual click on sidebar or detail home
   * selection. This will cause the previousNodes stack be modified to allow for back 
   * navigations to reflect the actual user selection (expect adjacent matched node removal).
   */
  public void selectNode(SBTreeNode nodeInfo, boolean inSeparateWindow)
  {
    SBTreeNode oldNode = getSelectedNode();
    
    if (!inSeparateWindow && Misc.isEqual(oldNode, nodeInfo))
    {
      // if we didn't actually change something, we don't need to take further action
      return;
    }

    // When its thru sidebar selection (and not separate window), track the "actual" back history
    if (!inSeparateWindow) {
      // Keeps at least one entry and pops nulls and copies of the new node from the top, so the
      // new node never appears twice in a row in the history.
      while (previousNodes.size() > 1 && (previousNodes.peek() == null || Misc.isEqual(previousNodes.peek(), nodeInfo))) {
        // remove any duplicated tail to avoid polluting the "history"
        previousNodes.pop();
      }
      previousNodes.push(nodeInfo);
    }
    
    // Null is pushed and then clears the view selection; the next selection pops it.
    if (nodeInfo == null) {
      _view.selectNode(null);
      return;
    }
    
    nodeInfo.nodeWasSelected(this, inSeparateWindow);
    
    // A separate window does not change the history; if the main window showed the same node, it
    // falls back to an earlier entry.
    if (inSeparateWindow) {
      // need to reset the selection of the main window try to basically cause the main detail
      // home view to go back to a "reasonable" selection. previousNodes would have no better idea
      if (Misc.isEqual(oldNode, nodeInfo))
      {
        while (previousNodes.size() > 1 && Misc.isEqual(previousNodes.peek(), nodeInfo)) {
          // remove any equivalent nodes from stack -- since we want to go back to some fallback
          previousNodes.pop();
        }
        
        SBTreeNode fallbackNode;
        // When nothing usable is left, Home is pushed so the stack again has a selection.
        if (previousNodes.isEmpty() || previousNodes.peek() == null) {
          // we might have popped off enough to have none left. just make it the Home node
          fallbackNode = getHomeNode();
          previousNodes.push(fallbackNode);
        }
        else {
          fallbackNode = previousNodes.peek(); // would be nice if this led to a "reasonable" detail, again
        }
        fallbackNode.nodeWasSelected(this, false);
        _view.selectNode(SideBarNodeFactory.findNodeInTree(_model.getTreeModel(), fallbackNode));
        
      }
    }
    else {
      _view.selectNode(SideBarNodeFactory.findNodeInTree(_model.getTreeModel(), nodeInfo));
    }
  }
  

  /**
   * Returns null when nothing has been visited yet.
   */
  SBTreeNode getSelectedNode()
  {
    return !previousNodes.isEmpty() ? previousNodes.peek() : null;
  }
  
  private void showAddRemoveDialog(JPanel view, int mode) {
    // load the list of nodes currently shown in the sidebar
    List<SBTreeNode> currentNodes = SideBarNodeFactory.loadUserListFromSettings(_model.getData(), _model.getGUI());
    String titleKey;
    if(mode == 0) {
      titleKey = L10NSideBar.ADDITEMS_TITLE;
    } else {
      titleKey = L10NSideBar.REMOVEITEMS_TITLE;
    }
    AddRemoveSideBarDialog dialog = new AddRemoveSideBarDialog(_mainPanel.mainFrame, _model.getGUI(), _model.getData(), currentNodes, mode, titleKey);
    dialog.loadData();
    dialog.setHeadersAreSpecial(true);
    dialog.pack();
    dialog.setLocationRelativeTo(view);
    dialog.setVisible(true);
    // A result of 0 means the user confirmed. Headers are saved before nodes so that reload
    // rebuilds the tree from both.
    if (dialog.getResult() == 0) {
      List<SBTreeNode> newNodeList = dialog.getSelectedNodes();

      SideBarNodeFactory.saveHeadersToSettings(_model.getData(), _model.getTreeModel());
      SideBarNodeFactory.saveNodesToSettings(_model.getData(), _model.getGUI(), newNodeList);
      _model.reload();
    }
    // Runs whether the dialog was confirmed or cancelled.
    dialog.cleanUp();
  }
}
