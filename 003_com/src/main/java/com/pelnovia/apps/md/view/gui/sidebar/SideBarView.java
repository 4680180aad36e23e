/*
 * Builds the sidebar and handles its events: a JTree of sidebar nodes in a scroll pane, with a
 * bottom bar under it. The bar holds an add button and, when the sidebar sits in a split pane, a
 * gripper that drags the divider. The view is laid out lazily on the first getView call. Tree
 * selection, expansion, mouse and popup-menu events go to the SideBarComponent controller, which
 * supplies the tree model and tracks the selected node. Property change events rebuild or repaint
 * the tree. Header nodes keep their own expanded flag, which expandTree applies to the tree again
 * after each model swap.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PlainButton;
import com.pelnovia.apps.md.view.gui.StatusPanel;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.RemindersNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.TIKScrollBarUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This is the GUI that is displayed in the SideBar. It is basically just a tree, contained
 * in a scrollpane.
 */
public class SideBarView implements PropertyChangeListener {
	
	/**
	 * Supplies the tree model, GUI, home node and selected node, and takes selection, removal and
	 * add requests.
	 */
	private final SideBarComponent _controller;
	
	   // UI elements for the SideBar
	private JPanel _view;
	private JTree _tree = null;
	private JLabel _gripper;
	private JPanel _bottomBar;
	private JPanel _buttonPanel;
	private JSplitPane _parentSplitter;
	/**
	 * When true, the next selection event goes straight to the controller and is scrolled into
	 * view, skipping the header check below; the flag is reset after that one event.
	 */
	private boolean _systemGeneratedSelection = false;
	/**
	 * Rebuilt each time a popup opens; ContextMenuListener compares the event command against
	 * these to tell which item was chosen.
	 */
	private MDAction _removeAction;
	private MDAction _openSeparateAction;
	private JScrollPane _scrollPane;
	/**
	 * Created in customizeUI and null until then, which SideBarTree.updateUI checks for.
	 */
	private TIKScrollBarUI scrollBarUI;
	
	SideBarView(SideBarComponent controller) {
		_controller = controller;
	}
	
	/**
	 * The parent is stored before the first layout because buildBottomBar reads it to decide
	 * whether to add the gripper; later calls with another parent do not rebuild the view.
	 */
	public JPanel getView(JSplitPane parent) {
		_parentSplitter = parent;
		if (_view==null) 
			layoutUI(); // delay layout until the first moment we retrieve the view.
		return _view;
	} 
	
	public void expandTree(JTree tree) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		expandNodes(tree, new TreePath(root));
	}

	/**
	 * Recurses depth-first through HeaderNode children only, handling children before their
	 * parent. A collapsed header is therefore collapsed last, even if expanding a descendant
	 * header opened it. Non-header nodes and the ROOT header are left untouched.
	 */
	private void expandNodes(JTree tree, TreePath parent) {
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() > 0) 
			for (  Enumeration e = node.children(); e.hasMoreElements();  ) {
				TreeNode subNode = (TreeNode) e.nextElement();
				if (subNode instanceof HeaderNode) 
					expandNodes(tree, parent.pathByAddingChild(subNode));
			}
		
		if (!(node instanceof HeaderNode))
			return;
		
		HeaderNode header = (HeaderNode)node;

		if (SideBarNodeType.ROOT.equals(header.getHeaderKey()))
			return;

		if (header.isExpanded()) 
			tree.expandPath(parent);
		else 
			tree.collapsePath(parent);
	}
	

	/**
	 * "treeModelChanged" is handled on the calling thread; every other property is queued onto the
	 * Swing event thread.
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		final String name = event.getPropertyName();
		if ("treeModelChanged".equals(name)) {
			handlePropertyChangeEvent(event, name);
			return;
		}
		
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						handlePropertyChangeEvent(event, name);
					}
				});
	}
	
	/**
	 * Both branches need _tree, since events can arrive before layoutUI has run. On a model swap,
	 * the selection is cleared first and header expansion is applied to the new model afterwards.
	 */
	private void handlePropertyChangeEvent(PropertyChangeEvent event, String name) {
		if ("treeModelChanged".equals(name) && _tree!=null) {
			_tree.clearSelection();
			_tree.setModel(_controller.getTreeModel());
			expandTree(_tree);
		}
		if ("updateTreeView".equals(name) && _tree!=null) {
			_tree.repaint();
		}		
	}
	
	/**
	 * Returns early until layoutUI has built the view. It also runs on every _view.updateUI,
	 * installing a fresh scroll bar UI each time.
	 */
	private void customizeUI() {
		if (_view==null || _scrollPane==null)
			return ;
		
		MDColors colors = MDColors.getSingleton();
		_scrollPane.getVerticalScrollBar().setUI(scrollBarUI = new TIKScrollBarUI(_tree));
		scrollBarUI.setTrackColor(colors.sidebarBackground);

		// Draws only a one-pixel line on the right edge, dividing the sidebar from the main area.
		_scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, colors.mainDivider));
				
		Color bg = colors.sidebarBackground;
		_view.setBackground(bg);
		_scrollPane.setBackground(bg);
		_tree.setBackground(bg);
		_buttonPanel.setOpaque(false);
		
		// the gripper only exists when the SideBar is parented by a JSplitPane
		if (_gripper != null) 
			_gripper.setIcon(_controller.getGUI().getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_grip_vertical.png", MDColors.getSingleton().defaultTextForeground));
		TIKScrollBarUI.setupMouseListenerToAutoHideScrollBar(_view, _scrollPane, scrollBarUI);
	}

	/**
	 * _tree is built before _view. JTree's constructor calls updateUI, so SideBarTree.updateUI
	 * runs while _tree and _view are still null.
	 */
	private void layoutUI() {
		_controller.getGUI().getColors();
		
		_tree = new SideBarTree(_controller.getTreeModel());
		_view = new JPanel(new BorderLayout()) {
			@Override
			public void updateUI() {
				super.updateUI();
				customizeUI();
			}
		};
		
		_tree.addMouseListener(new SideBarTreeMouseListener());
		_tree.addTreeSelectionListener(new SideBarTreeSelectionListener());
		_tree.addTreeExpansionListener(new SideBarTreeExpansionListener());
		_tree.setFocusTraversalKeysEnabled(false);
		// A single click toggles a header's expansion.
		_tree.setToggleClickCount(1);
		// Runs the SideBarTree setup again now that _tree is assigned, so the background colour
		// also reaches the tree itself.
		_tree.updateUI();
        
		expandTree(_tree);
		JScrollPane treeView = new JScrollPane(_tree);
		treeView.setHorizontalScrollBarPolicy(	ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		treeView.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		_scrollPane = treeView;
		_view.add(treeView, BorderLayout.CENTER);

		_view.add(buildBottomBar(), BorderLayout.SOUTH);

		// Needed explicitly: the JPanel constructor's updateUI call reached customizeUI before
		// _scrollPane existed, and it returned early.
		customizeUI();
	}
	

	/**
	 * updateUI installs the sidebar tree UI and recolours the surrounding parts. Every check is
	 * for null because the JTree constructor calls it before these fields are assigned.
	 */
	private class SideBarTree extends JTree {
		SideBarTree(TreeModel model) {
			super(model);
		}
		
		public void updateUI() {
			SideBarTreeUI.setupTree(this, _controller.getGUI());
			Color bg = MDColors.getSingleton().sidebarBackground;
			if (scrollBarUI!=null)
				scrollBarUI.setTrackColor(bg);
			if (_view!=null)
				_view.setBackground(bg);
			if (_scrollPane!=null)
				_scrollPane.setBackground(bg);
			if (_tree!=null)
				_tree.setBackground(bg);
			if (_scrollPane != null)
				_scrollPane.getVerticalScrollBar().setBackground(bg);
		}
		
	}
	
	// SIDEBAR SELECTION HANDLING
	private class SideBarTreeSelectionListener implements TreeSelectionListener {
			
			/**
			 * Leaf or empty selections go to the controller unless they already match its selected
			 * node. Selecting a header restores the previous lead path instead; that fires this
			 * listener again with the leaf, which now equals the selected node and is not sent
			 * twice. With no previous path, the home page is used.
			 */
			public void valueChanged(TreeSelectionEvent event) {
				SBTreeNode node = 	(SBTreeNode) _tree.getLastSelectedPathComponent();
				if (_systemGeneratedSelection) {
					_controller.selectNode(node, false);
			    	_systemGeneratedSelection = false;
			        TreePath newPath = event.getNewLeadSelectionPath();
			        if (newPath != null) {
			        	_tree.scrollPathToVisible(newPath);
			        }
			        return;	            
				}
	            
	            // do not allow user to select HeaderNodes
	            if (node==null || node.isLeaf()) {
	            	SBTreeNode selNode = _controller.getSelectedNode();
	            	if (selNode==null || !selNode.equals(node))
	            		_controller.selectNode(node, false);
	            	return;
	            }

	            TreePath previousPath = event.getOldLeadSelectionPath();
	            if (previousPath!=null)
	            	_tree.setSelectionPath(previousPath);
	            else 
	            	selectHomePage();
			}
		}	
	
	/**
	 * Copies user expand and collapse actions into each HeaderNode so expandTree can apply them
	 * again after a model change. This assumes every expandable node is a HeaderNode.
	 */
	private class SideBarTreeExpansionListener implements TreeExpansionListener {

		public void treeExpanded(TreeExpansionEvent event) {
			HeaderNode header = (HeaderNode) event.getPath().getLastPathComponent();
			if (header==null)
				return;
			header.setExpanded(true);
		}

		public void treeCollapsed(TreeExpansionEvent event) {
			HeaderNode header = ((HeaderNode) event.getPath().getLastPathComponent());
			header.setExpanded(false);
		}
	}	
	
	/**
	 * Sets the path only when it differs, so reselecting the current path fires no selection
	 * event.
	 */
	void selectNode(TreePath treePath) {
		TreePath currentTreePath = _tree.getSelectionPath();
		if (currentTreePath== null || !currentTreePath.equals(treePath))
			_tree.setSelectionPath(treePath);		
	}

	private void selectHomePage() {
		  _tree.clearSelection();
		  _controller.selectNode(_controller.getHomeNode(), false);
	  }
	
	/**
	 * Returns null when the mouse is not over a row.
	 */
	private SBTreeNode getNodeFromMouseEvent(MouseEvent event) {
		JTree tree = (JTree)event.getSource();
		TreePath path = tree.getPathForLocation(event.getX(), event.getY());
		if (path==null)
			return null;
		SBTreeNode node = (SBTreeNode) path.getLastPathComponent();
		return node;
	}
	
	private class SideBarTreeMouseListener extends MouseAdapter {
		// inline the popup menu
        public void mousePressed(MouseEvent event) {
            // Besides the platform popup trigger, an unmodified right press or any press holding
            // the accelerator mask opens the menu. Press, click and release are all checked
            // because platforms raise the trigger at different points.
            if ( event.isPopupTrigger()
                    || (SwingUtilities.isRightMouseButton(event) && event.getModifiers() == 0)
                    || (event.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0) {
                event.consume();
                showPopupMenu(event);
            }
        }
        
        // inline the double clicking on a node
        public void mouseClicked(MouseEvent event) {
            if ( event.isPopupTrigger() ) {
                    event.consume();
                    showPopupMenu(event);
                    return;
            }
            // A double left-click calls the same controller method as the "open_new_win" menu
            // item; headers and the home page are ignored.
            if ( SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1 ) {
                event.consume();
                SBTreeNode node=getNodeFromMouseEvent(event);
                if (node==null)
                	return;
                if ((node instanceof HeaderNode))
                	return;
                if (node instanceof HomePageNode)
                	return;
                _controller.selectNode(node, true);
            }
        }
        
        public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) {
                        event.consume();
                        showPopupMenu(event);
                }
        }
	}
	
	/**
	 * Headers and the home page get no menu. The reminders node gets the menu with its remove item
	 * disabled.
	 */
	private void showPopupMenu(MouseEvent event) {
		// get the node below the mouse.
		SBTreeNode node = getNodeFromMouseEvent(event);
		if (node==null)
			return;
				// no popup menu for headers
		if (node instanceof HeaderNode || node instanceof HomePageNode) 
			return;
		
		// Both actions share one listener bound to this node. The fields are replaced on each
		// popup, so the listener always compares against the menu just shown.
		_removeAction = new MDAction(_controller.getGUI(), "remove_from_sidebar", "remove_from_sidebar", new ContextMenuListener(node));
		_openSeparateAction = new MDAction(_controller.getGUI(), "open_new_win", "open_new_win", new ContextMenuListener(node));
				
		JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem(_openSeparateAction));
		menu.addSeparator();
		JMenuItem removeMenu = new JMenuItem(_removeAction);
		if (node instanceof RemindersNode) 
			removeMenu.setEnabled(false);
		menu.add(removeMenu);
		menu.show(_tree, event.getX(), event.getY());
	}
	

	
	private class ContextMenuListener implements ActionListener {
		private final SBTreeNode _node; 
		ContextMenuListener(SBTreeNode node) {
			_node=node;
		}
		
		public void actionPerformed(ActionEvent event) {
			if (_removeAction.matchesCommand(event)) {
				_controller.removeNode(_node);
			} else if (_openSeparateAction.matchesCommand(event)) {
				_controller.selectNode(_node, true);
			}
		}
		
	}
	
	/**
	 * getView must have set _parentSplitter first. The add button sits in column 0, a strut in
	 * column 5 with weight 1 takes up the spare width, and the gripper sits in column 6 at the
	 * east edge.
	 */
	private JPanel buildBottomBar() {
		_bottomBar = new StatusPanel(_controller.getGUI(), new GridBagLayout());		
		_buttonPanel = new JPanel(new GridBagLayout());
		if (_parentSplitter!=null) { // only show the gripper when the SideBar is parented by a JSplitPane.
			_gripper = new JLabel();
			_gripper.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			_bottomBar.add(_gripper, GridC.getc(6, 0).east().insets(0, 0, 0, 4));
			GripperMouseMovementHandler gripperMouseListener = new GripperMouseMovementHandler(_parentSplitter);
			_gripper.addMouseListener(gripperMouseListener);
			_gripper.addMouseMotionListener(gripperMouseListener);
		}

		JButton addButton = new PlainButton(_controller.getGUI().getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png", MDColors.getSingleton().defaultTextForeground));
		_buttonPanel.add(addButton, GridC.getc(0, 0).insets(4, 10, 4, 0));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Gives focus back to the tree after the add request.
				_controller.addNodes(_view);
				_tree.requestFocusInWindow();
			}
		});
		
		_buttonPanel.add(Box.createVerticalStrut(0), GridC.getc(5, 0).wx(1.0f));
		
		_bottomBar.add(_buttonPanel, GridC.getc(0,0).wx(1.0f).west());
		
		return _bottomBar;
	}
	
	private class GripperMouseMovementHandler extends MouseAdapter implements MouseMotionListener {
		
		private final JSplitPane _splitter;
		/**
		 * Offset from the press point to the divider in split-pane coordinates, so dragging keeps
		 * the grab point. For example, with the divider at 200 and a press at x=195, the offset is
		 * 5; dragging to x=250 sets 255, clamped to the pane's minimum and maximum.
		 */
		private transient int _mouseDelta;
		
		GripperMouseMovementHandler(JSplitPane splitter) {
			_splitter=splitter;
		}
		
		public void mousePressed (MouseEvent e) {
			MouseEvent etmp = SwingUtilities.convertMouseEvent(_gripper, e, _splitter);
			_mouseDelta = _splitter.getDividerLocation() - etmp.getPoint().x;
		}
		
		// double clicking resets the divider
		public void mouseClicked(MouseEvent event) {
			if ( SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1 ) {
				int minimumLocation = _splitter.getMinimumDividerLocation();
				int currentLocation = _splitter.getDividerLocation();
				
				if (currentLocation > minimumLocation)
					_splitter.setDividerLocation(minimumLocation);
				else
					_splitter.setDividerLocation(_splitter.getLastDividerLocation());
			}
		}

		public void mouseDragged(MouseEvent e) {
			MouseEvent etmp = SwingUtilities.convertMouseEvent(_gripper, e, _splitter);
			int newLocation = etmp.getPoint().x + _mouseDelta;
			int boundedNewLocation = Math.max(_splitter.getMinimumDividerLocation(), Math.min(newLocation, _splitter.getMaximumDividerLocation()));
			_splitter.setDividerLocation(boundedNewLocation);
		}

		/**
		 * Left empty because MouseMotionListener requires it; only drags move the divider.
		 */
		public void mouseMoved(MouseEvent e) {
		}
	}

}
