/*
 * The sidebar's Swing view: a panel holding a tree of sidebar nodes in an auto-hiding scroll pane,
 * above a bottom bar with an add button and, when a parent split pane is given, a gripper that
 * drags that pane's divider. Mouse gestures and selection changes on the tree are forwarded to the
 * SideBarComponent controller, which owns the tree model, the selected node and the node actions.
 * The controller talks back through property change events that swap in a new tree model or
 * repaint the tree. Each header's expanded state lives on its HeaderNode and is reapplied by
 * expandTree when the model is first shown or replaced. The tree is built lazily by the first
 * getView call, so selectNode and the event handlers depend on that call having happened.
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
import com.pelnovia.util.Platform;

import java.awt.BorderLayout;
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
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SideBarView implements PropertyChangeListener {
    // overall, delegates to other objects
    private final SideBarComponent _controller;

    // components
    private JPanel _view;
    private JTree _tree = null;

    private JLabel _gripper; // allows resizing of this view
    /**
     * Read only by buildBottomBar during the first layout, so the gripper exists only if the first
     * getView call passed a non-null splitter; later calls replace this field but not the already
     * built bottom bar.
     */
    private JSplitPane _parentSplitter; // passed in to us

    // state machine
    private boolean _systemGeneratedSelection = false;

    // context menu actions
    private MDAction _removeAction;
    /**
     * Both actions are rebuilt each time a popup is shown, and ContextMenuListener compares
     * incoming events against these fields to tell which menu item fired.
     */
    private MDAction _openSeparateAction;

    // scrollbar stuff
    private JScrollPane _scrollPane;
    /**
     * Assigned in layoutUI and shared with the auto-hide mouse listener installed there.
     */
    private TIKScrollBarUI scrollBarUI;

    /* Inner Classes */

    private class GripperMouseMovementHandler extends MouseAdapter implements
            MouseMotionListener {
        private final JSplitPane _splitter;
        /**
         * Offset between the divider and the press point, both in splitter coordinates, so a drag
         * keeps the grabbed spot under the cursor instead of snapping the divider to the mouse.
         */
        private transient int _mouseDelta;

        GripperMouseMovementHandler(JSplitPane splitter) {
            _splitter = splitter;
        }

        // mouse pressed on the gripper
        // collect the position of the mouse for use in dragging
        @Override
        public void mousePressed(MouseEvent e) {
            // convert the mouse location in the component to the mouse
            // position on the splitter
            MouseEvent _convertedMouseEvent = SwingUtilities.convertMouseEvent(_gripper, e, _splitter);
            // Example: divider at 200 and a press at splitter x=195 give a delta of 5; a later
            // drag to x=250 then moves the divider to 255.
            _mouseDelta = _splitter.getDividerLocation()
                    - _convertedMouseEvent.getPoint().x;
        }

        // toggles the show/hide of the split pane
        @Override
        public void mouseClicked(MouseEvent e) {
            // A left double-click toggles the sidebar between collapsed and its previous width.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
                final int minLocation = _splitter.getMinimumDividerLocation();
                final int currentLocation = _splitter.getDividerLocation();

                // Example: with minimum 0 and the divider at 220 it collapses to 0; at 0 it
                // returns to the splitter's last divider location, for instance 220.
                if (currentLocation > minLocation) {
                    _splitter.setDividerLocation(minLocation);
                } else {
                    _splitter.setDividerLocation(_splitter
                            .getLastDividerLocation());
                }
            }
        }

        // change the divider position on drag event
        @Override
        public void mouseDragged(MouseEvent event) {
            // convert the mouse location in the component to the mouse
            // position on the splitter
            MouseEvent _convertedMouseEvent = SwingUtilities
                    .convertMouseEvent(_gripper, event, _splitter);

            // calculate the new divider location
            int newLocation = _convertedMouseEvent.getPoint().x + _mouseDelta;

            // clamp the value to the bounds of the splitter
            final int newBoundedLocation = Math.max(
                    _splitter.getMinimumDividerLocation(),
                    Math.min(newLocation, _splitter.getMaximumDividerLocation()));

            // Example: with bounds 0..600, a computed location of 650 becomes 600 and -30 becomes
            // 0.
            _splitter.setDividerLocation(newBoundedLocation);
        }

        /**
         * Required by MouseMotionListener; dragging alone moves the divider.
         */
        @Override
        public void mouseMoved(@SuppressWarnings("unused") MouseEvent event) {
            // mouse moved events are not used
        }
    }

    /**
     * Each menu item gets its own instance, bound to the node the popup was opened on.
     */
    private class ContextMenuListener implements ActionListener {
        private final SBTreeNode _node;

        ContextMenuListener(SBTreeNode node) {
            _node = node;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Returns early so a remove event is never also checked against the open action.
            if (_removeAction.matchesCommand(event)) {
                _controller.removeNode(_node);
                return;
            }

            if (_openSeparateAction.matchesCommand(event)) {
                // The same controller call a double-click on the node makes.
                _controller.selectNode(_node, true);
            }
        }
    }

    /**
     * Replaces the look-and-feel UI with the sidebar UI from SideBarTreeUI whenever updateUI runs,
     * including the explicit call in layoutUI.
     */
    private class SideBarTree extends JTree {
        SideBarTree(TreeModel treeModel) {
            super(treeModel);
        }

        @Override
        public void updateUI() {
            SideBarTreeUI.setupTree(this, _controller.getGUI());
        }
    }

    private class SideBarTreeMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // Opens the menu on the platform popup trigger, on a right press with no modifiers, or
            // on any press holding the accelerator mask; the trigger is also checked on click and
            // release because Swing platforms differ in which event reports it.
            if (e.isPopupTrigger() ||
                (SwingUtilities.isRightMouseButton(e) && e.getModifiers() == 0) ||
                (e.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0) {
                e.consume();
                showPopupMenu(e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.isPopupTrigger()) {
                e.consume();
                showPopupMenu(e);
                return;
            }

            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }

            // Single clicks are handled by the selection listener and, for headers, by the
            // one-click toggle set in layoutUI.
            if (e.getClickCount() <= 1) { // only double-clicks open a window
                return;
            }

            e.consume();
            SBTreeNode node = getNodeFromMouseEvent(e);
            if (node == null) {
                return;
            }

            // Header and home page nodes are never opened in a separate window.
            if (node instanceof HeaderNode || node instanceof HomePageNode) {
                return;
            }

            _controller.selectNode(node, true);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                e.consume();
                showPopupMenu(e);
            }
        }
    }

    private class SideBarTreeSelectionListener implements
            TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Null when the selection has been cleared.
            SBTreeNode node = (SBTreeNode) _tree
                    .getLastSelectedPathComponent();
            // While the flag is set, the change is taken as already applied by the controller, so
            // it is only reported back and the flag is reset before the new lead path is scrolled
            // into view.
            if (_systemGeneratedSelection) {
                // this is typically result of the Sidebar controller requesting
                // selection change (which is already in effect)
                _controller.selectNode(node, false);

                // now reset the flag & scroll path to visible
                _systemGeneratedSelection = false;
                TreePath newPath = e.getNewLeadSelectionPath();
                if (newPath != null) {
                    _tree.scrollPathToVisible(newPath);
                }
                return;
            }
            // this code is also executed from collapse/expand events
            if (node == null || node.isLeaf()) {
                // only selection of leaf nodes is allowed
                SBTreeNode selNode = _controller.getSelectedNode();
                if (selNode == null || !selNode.equals(node)) {
                    _controller.selectNode(node, false);
                }
            } else {
                // A header is not selectable: selection returns to the previous lead path, which
                // fires this listener again with that path's node, or falls back to the home page
                // when nothing was selected before.
                TreePath oldPath = e.getOldLeadSelectionPath();
                if (oldPath != null) {
                    _tree.setSelectionPath(oldPath);
                } else {
                    selectHomePage();
                }
            }
        }
    }

    private class SideBarTreeExpansionListener implements
            TreeExpansionListener {
        @Override
        public void treeExpanded(TreeExpansionEvent evt) {
            TreePath path = evt.getPath();
            // Every expandable node is taken to be a HeaderNode; its state is stored so expandTree
            // can restore it after the model is replaced.
            HeaderNode node = (HeaderNode) path.getLastPathComponent();
            if (node == null) {
                return;
            }
            node.setExpanded(true);
        }

        @Override
        public void treeCollapsed(TreeExpansionEvent evt) {
            TreePath path = evt.getPath();
            HeaderNode node = (HeaderNode) path.getLastPathComponent();
            node.setExpanded(false);
        }
    }

    /* Class Constructor */

    SideBarView(SideBarComponent controller) {
        _controller = controller;
    }

    /* Interface Methods */

    public JPanel getView(JSplitPane parent) {
        // store off the parent splitter so that we can resize it from the gripper
        _parentSplitter = parent;
        // Layout runs once; later calls return the same panel.
        if (_view == null) {
            layoutUI();
        }
        return _view;
    }

    public void expandTree(JTree tree) {
        TreeNode rootNode = (TreeNode) tree.getModel().getRoot();
        expandNodes(tree, new TreePath(rootNode));
    }

    // restores the expanded/collapsed state of every header node below the given path
    private void expandNodes(final JTree tree, final TreePath parent) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        // Child headers are handled before the node itself. Expanding a child also expands its
        // ancestors in JTree, so applying the parent's own state afterwards lets a collapsed
        // parent stay collapsed while JTree keeps the child's state for when it is reopened.
        if (node.getChildCount() > 0) {
            for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                if (n instanceof HeaderNode) {
                    expandNodes(tree, parent.pathByAddingChild(n));
                }
            }
        }
        if (!(node instanceof HeaderNode)) {
            return;
        }
        final HeaderNode header = (HeaderNode) node;
        // The root header is left as it is, so the root is never collapsed here.
        if (SideBarNodeType.ROOT.equals(header.getHeaderKey())) {
            return;
        }
        if (header.isExpanded()) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }

    /* Event Handlers */

    @Override
    public void propertyChange(final PropertyChangeEvent e) {
        final String eventType = e.getPropertyName();

        // A model change is handled at once on the calling thread; every other event is deferred
        // to the Swing event thread with invokeLater.
        if ("treeModelChanged".equals(eventType)) {
            handlePropertyChangeEvent(e, eventType);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SideBarView.this.handlePropertyChangeEvent(e, eventType);
            }
        });
    }

    private void handlePropertyChangeEvent(final PropertyChangeEvent e, final String eventType) {
        // Clearing first fires the selection listener with no node, which passes null to the
        // controller unless its selected node is already null; then the new model is installed and
        // each header's stored expansion is reapplied.
        if ("treeModelChanged".equals(eventType) && _tree != null) {
            // this rests on the assumption that we're ONLY called in a Swing thread
            _tree.clearSelection();
            _tree.setModel(_controller.getTreeModel());
            expandTree(_tree);
        }

        if ("updateTreeView".equals(eventType) && _tree != null) {
            // this rests on the assumption that we're ONLY called in a Swing thread
            _tree.repaint();
        }
    }

    /* Private Methods */

    private void layoutUI() {
    	MDColors colors = _controller.getGUI().getColors();

        _tree = new SideBarTree(_controller.getTreeModel());
        _view = new JPanel(new BorderLayout());
        // On macOS the panel is made non-opaque, so it does not fill the sidebar background color
        // set later in this method.
        if( Platform.isOSX() ) {
        	_view.setOpaque(false);
            _view.setBackground( null);
        }

        _tree.addMouseListener(new SideBarTreeMouseListener());
        _tree.addTreeSelectionListener(new SideBarTreeSelectionListener());
        _tree.addTreeExpansionListener(new SideBarTreeExpansionListener());
        // Keeps TAB and BACK_TAB out of the tree's key handling.
        _tree.setFocusTraversalKeysEnabled(false); // disables navigation via TAB/BACK_TAB keys
        // One click toggles a header open or closed, while leaves still need a double-click to
        // open a window.
        _tree.setToggleClickCount(1);
        // Runs after the listeners are attached, which installs the sidebar UI through
        // SideBarTree.updateUI.
        _tree.updateUI(); // applies the sidebar tree UI

        expandTree(_tree);

        final JScrollPane treeView = new JScrollPane(_tree);
        treeView.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        treeView.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The custom vertical scroll bar UI is kept in scrollBarUI so its background can be set
        // and it can be hidden automatically.
        treeView.getVerticalScrollBar().setUI(scrollBarUI = new TIKScrollBarUI(_tree));
        // Draws a one-pixel divider line on the right edge only.
        treeView.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, colors.mainDivider));
        scrollBarUI.setBackgroundColor(colors.sidebarBackground);
        _scrollPane = treeView;

        // add the tree view
        _view.add(treeView, BorderLayout.CENTER);

        JPanel bottomBar = this.buildBottomBar();
        _view.add(bottomBar, BorderLayout.SOUTH);

        // color the sidebar components
		_view.setBackground(colors.sidebarBackground);
		treeView.setBackground(colors.sidebarBackground);

        TIKScrollBarUI.setupMouseListenerToAutoHideScrollBar(_view, _scrollPane, scrollBarUI);
    }

    private JPanel buildBottomBar() {
        JPanel p = new StatusPanel( _controller.getGUI(), new GridBagLayout());
        JPanel left = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        left.setOpaque(false);

        // add the gripper, only if it can actually change something
        if (_parentSplitter != null) {
            // Built only when there is a splitter for the gripper to move.
            _gripper = new JLabel();
            _gripper.setIcon(_controller.getGUI().getImages().getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_grip_vertical.png"));
            _gripper.setCursor(Cursor
                    .getPredefinedCursor(Cursor.W_RESIZE_CURSOR));

            // Column 6 anchored east; the left panel in column 0 takes all the spare width, which
            // pushes the gripper to the right edge.
            p.add(_gripper, GridC.getc(6,0).east().insets(0, 0, 0, 4));
            // add the necessary listeners
            GripperMouseMovementHandler gripperMouseListener = new GripperMouseMovementHandler(_parentSplitter);
            _gripper.addMouseListener(gripperMouseListener);
            _gripper.addMouseMotionListener(gripperMouseListener);
        }

        // add the button
        JButton addBtn = new PlainButton(_controller.getGUI().getImages().getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"));

        left.add(addBtn, GridC.getc(0,0).insets(4,10,4,0));
        addBtn.addActionListener(new ActionListener()	{
            @Override
			public void actionPerformed(ActionEvent e) {
                // The sidebar panel is passed to the controller's add handler, and focus then
                // returns to the tree.
                _controller.addNodes(_view);
                _tree.requestFocusInWindow();
            }
        });

        // strut takes up the remaining space, keeping the button on the left
        left.add(Box.createVerticalStrut(0), GridC.getc(5,0).wx(1.f));
        // The weight of 1 lets the left panel fill the row, so the button stays at the left edge.
        p.add(left, GridC.getc(0,0).wx(1.f).west());

        return p;
    }

    /**
     * Changes the selection only when the path differs, so no selection event fires for a path
     * that is already selected; it relies on layoutUI having created the tree.
     */
    void selectNode(TreePath treePath) {
        TreePath currentTreePath = _tree.getSelectionPath();
        if (currentTreePath == null || !currentTreePath.equals(treePath)) {
            _tree.setSelectionPath(treePath);
        }
    }

    /**
     * Clears the tree selection, then tells the controller the home node is now selected.
     */
    private void selectHomePage() {
        _tree.clearSelection();
        _controller.selectNode(_controller.getHomeNode(), false);
    }

    private SBTreeNode getNodeFromMouseEvent(MouseEvent e) {
        JTree tree = (JTree) e.getSource();
        // Null when the click lands below the last row or outside every row.
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return null;
        }
        return (SBTreeNode) path.getLastPathComponent();
    }

    private void showPopupMenu(MouseEvent event) {
        SBTreeNode node = getNodeFromMouseEvent(event);
        if (node == null) {
            return;
        }

        if (node instanceof HeaderNode || node instanceof HomePageNode) {
            return;
        }

        // Actions are rebuilt for every popup, with listeners bound to this node, and kept in
        // fields so ContextMenuListener can match the command.
        _removeAction = new MDAction(_controller.getGUI(), "remove_from_sidebar", "remove_from_sidebar", new ContextMenuListener(node));

        JPopupMenu popup = new JPopupMenu();

        MDAction openInNewWindow = new MDAction(_controller.getGUI(), "open_new_win", "open_new_win", new ContextMenuListener(node));
        _openSeparateAction = openInNewWindow;

        popup.add(new JMenuItem(_openSeparateAction));
        popup.addSeparator();

        JMenuItem delItem = new JMenuItem(_removeAction);
        // Remove is disabled for the reminders node, although it still shows in the menu.
        if( node instanceof RemindersNode) {
        	delItem.setEnabled(false);
        }
        popup.add(delItem);
        // The event comes from the tree, so its coordinates place the menu at the cursor.
        popup.show(_tree, event.getX(), event.getY());
    }
}
