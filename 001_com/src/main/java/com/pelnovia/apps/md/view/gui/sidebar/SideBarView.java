/*
 * Builds and runs the sidebar panel: a JTree over the controller's tree model sits in a vertically
 * scrolling pane, above a bottom bar with an add button and, when a parent split pane is given, a
 * gripper that drags or toggles that pane's divider. getView must run first, because it creates
 * the tree that the other methods and listeners use. The controller's property events reach
 * propertyChange; a model swap is applied at once and any other event is queued on the event
 * thread. Tree selection, expansion and mouse listeners pass user actions to the controller, and
 * header expansion flags are kept in step with the tree in both directions.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.pelnovia.apps.md.controller.ActionContextType;
import com.pelnovia.apps.md.controller.MDActionContext;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PlainButton;
import com.pelnovia.apps.md.view.gui.StatusPanel;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.TIKScrollBarUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Class that handles laying out the Sidebar and managing its GUI state.
 * This is the outermost enclosing Sidebar view for the tree and its bottom bar.
 */
public class SideBarView implements PropertyChangeListener {
    /**
     * Source of the tree model, the GUI and the current node list; it also receives every
     * selection and add request made in this view.
     */
    private final SideBarController _controller;
    private JPanel _view;
    /**
     * Null until setupView runs; updateExpansionStates and handlePropertyChangeEvent check for
     * this, but selectNode and selectHomePage assume the view is already built.
     */
    private JTree _tree = null;
    private JLabel _gripper;
    private JPanel _bottomBar;
    private JPanel _buttonPanel;
    /**
     * Replaced on every getView call, but only its value at the first build decides whether a
     * gripper is created.
     */
    private JSplitPane _parentSplitter;
    private boolean _systemGeneratedSelection = false;
    private JScrollPane _scrollPane;

    // Package-private constructor
    SideBarView(SideBarController controller) {
        _controller = controller;
    }

    /**
     * Get the view associated with the Sidebar, building it on first use.
     *
     * @return  JPanel - The view associated with the Sidebar
     * @param parent JSplitPane
     */
    public JPanel getView(final JSplitPane parent) {
        // The view is built once, so a later call with a different splitter stores it but leaves
        // the gripper bound to the splitter seen at build time.
        _parentSplitter = parent;
        if (_view == null) {
            setupView();
        }
        return _view;
    }

    /**
     * Rebuild the expansion state of the view based on the model.
     *
     */
    public void updateExpansionStates() {
        if (_tree == null) {
            return;
        }
        final TreeNode root = (TreeNode) _tree.getModel().getRoot();
        expandNodes(_tree, new TreePath(root));
    }

    /**
     * Post-order walk: child headers are handled before their parent, because expandPath on a
     * child also opens its ancestors; collapsing the parent afterwards restores its own flag while
     * the tree keeps the child's state for when the parent reopens.
     */
    private void expandNodes(final JTree tree, final TreePath parent) {
        final TreeNode node = (TreeNode) parent.getLastPathComponent();
        // Any node that is not a HeaderNode counts as collapsed here and is never expanded or
        // collapsed itself.
        final boolean expanded = (node instanceof HeaderNode) && ((HeaderNode) node).isExpanded();
        if (node.getChildCount() > 0) {
            final Enumeration<? extends TreeNode> e = node.children();
            while (e.hasMoreElements()) {
                final TreeNode subNode = e.nextElement();
                if (subNode instanceof HeaderNode) {
                    expandNodes(tree, parent.pathByAddingChild(subNode));
                }
            }
        }

        if (node instanceof HeaderNode header) {
            // The root header is skipped, so the root's expansion is left to the tree itself
            // rather than to its flag.
            if (!SideBarNodeType.ROOT.equals(header.getHeaderKey())) {
                if (expanded) {
                    tree.expandPath(parent);
                } else {
                    tree.collapsePath(parent);
                }
            }
        }
    }

    public void propertyChange(final PropertyChangeEvent event) {
        final String propName = event.getPropertyName();
        // A model swap runs on the calling thread so the tree changes models before anything else
        // happens; other events, such as updateTreeView, are queued with invokeLater to run on the
        // event thread.
        if ("treeModelChanged".equals(propName)) {
            handlePropertyChangeEvent(event, propName);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    handlePropertyChangeEvent(event, propName);
                }
            });
        }
    }

    private void handlePropertyChangeEvent(PropertyChangeEvent event, String propName) {
        if ("treeModelChanged".equals(propName) && (_tree != null)) {
            // Selection is cleared before the new model is set, so no path into the old model
            // remains; the resulting selection event has a null node, which the selection listener
            // forwards to the controller unless its selected node is already null.
            _tree.clearSelection();
            _tree.setModel(_controller.getTreeModel());
        }
        if ("updateTreeView".equals(propName) && (_tree != null)) {
            _tree.repaint();
        }
    }

    /**
     * JPanel's constructor calls updateUI before _view and _scrollPane are assigned, so this guard
     * makes that early call do nothing; setupView calls it again once everything exists.
     */
    private void customizeUI() {
        if (_view != null && _scrollPane != null) {
            MDColors colors = MDColors.getSingleton();

            Color bg = colors.sidebarBackground;
            _view.setBackground(bg);
            // A 6-pixel top border in the background colour adds space above the tree without a
            // visible line.
            _view.setBorder(BorderFactory.createMatteBorder(6, 0, 0, 0, bg));
            _scrollPane.setBackground(bg);
            _tree.setBackground(bg);
            _buttonPanel.setOpaque(false);

            // the gripper only exists when there is a parent splitter
            if (_gripper != null) {
                _gripper.setIcon(
                    MDImages.getSingletonImages().getIconWithColor(
                        "/com/pelnovia/apps/md/view/gui/glyphs/glyph_grip_vertical.png",
                        MDColors.getSingleton().defaultTextForeground
                    )
                );
            }

            TIKScrollBarUI.registerViewForDisappearingThumbs(_scrollPane, _view, bg);

            // A 1-pixel right edge in the divider colour separates the sidebar from the content
            // beside it.
            _scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, colors.mainDivider));
        }
    }

    private void setupView() {
        // SideBarTree.updateUI runs inside the JTree constructor, before this field is assigned,
        // which is why that method checks every field for null.
        _tree = new SideBarTree(_controller.getTreeModel());

        // Setup the view
        _view = new JPanel(new BorderLayout()) {
            @Override
            public void updateUI() {
                super.updateUI();
                // Customize the view itself
                customizeUI();
            }
        };

        _tree.addMouseListener(new SideBarTreeMouseListener());
        _tree.addTreeSelectionListener(new SideBarTreeSelectionListener());
        _tree.addTreeExpansionListener(new SideBarTreeExpansionListener());
        // With traversal keys disabled, Tab and Shift-Tab reach the tree as key events instead of
        // moving focus away.
        _tree.setFocusTraversalKeysEnabled(false);
        // A single click is enough to expand or collapse a header row.
        _tree.setToggleClickCount(1);
        // Run again now that _tree and _view are assigned, so the constructor-time styling that
        // was skipped is applied to them.
        _tree.updateUI();
        // Applies the stored header flags before the tree is first shown.
        updateExpansionStates();

        final JScrollPane treeView = new JScrollPane(_tree);
        // Never scrolling sideways matches SideBarTree tracking the viewport width.
        treeView.setHorizontalScrollBarPolicy(
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        );
        treeView.setVerticalScrollBarPolicy(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        );
        _scrollPane = treeView;

        _view.add(treeView, BorderLayout.CENTER);

        // Built after _parentSplitter is set by getView, so the gripper appears only when a
        // splitter was passed.
        _view.add(buildBottomBar(), BorderLayout.SOUTH);

        customizeUI();
    }

    private JPanel buildBottomBar() {
        _bottomBar = new StatusPanel(new GridBagLayout());
        _buttonPanel = new JPanel(new GridBagLayout());

        if (_parentSplitter != null) {
            _gripper = new JLabel();
            _gripper.setCursor(
                Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR)
            );
            // Column 6, anchored east, puts the gripper at the right of the bar, past the button
            // panel in column 0.
            _bottomBar.add(_gripper, GridC.getc(6, 0).east().insets(0, 0, 0, 4));
            // One handler serves as both mouse and motion listener, because the offset recorded on
            // press is used by later drags.
            final GripperMouseMovementHandler gripperMouseListener = new GripperMouseMovementHandler(_parentSplitter);
            _gripper.addMouseListener(gripperMouseListener);
            _gripper.addMouseMotionListener(gripperMouseListener);
        }

        final JButton addButton = new PlainButton("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png");

        _buttonPanel.add(addButton, GridC.getc(0, 0).insets(4, 10, 4, 0));

        addButton.addActionListener(e -> {
            // The sidebar panel is passed to the controller, and focus then returns to the tree so
            // keyboard use continues there.
            _controller.addNodes(_view);
            _tree.requestFocusInWindow();
        });

        // A zero-size strut with weightx 1 in column 5 takes the spare width, keeping the add
        // button pinned to the left.
        _buttonPanel.add(Box.createVerticalStrut(0), GridC.getc(5, 0).wx(1));
        _bottomBar.add(_buttonPanel, GridC.getc(0, 0).wx(1).west());
        return _bottomBar;
    }

    void selectNode(final TreePath treePath) {
        TreePath currentTreePath = _tree.getSelectionPath();
        // The path is set only when it differs from the current one; with no current selection any
        // path, including null, is applied.
        if (currentTreePath == null || !currentTreePath.equals(treePath)) {
            _tree.setSelectionPath(treePath);
        }
    }

    private void selectHomePage() {
        // Clearing first drops the rejected selection before the controller is told to show the
        // home node.
        _tree.clearSelection();
        _controller.selectNode(_controller.getHomeNode(), false);
    }

    private SBTreeNode getNodeFromMouseEvent(MouseEvent event) {
        final JTree tree = (JTree) event.getSource();
        // Null when the click lands below the last row or outside any row, so callers must handle
        // a null node.
        final TreePath path = tree.getPathForLocation(event.getX(), event.getY());
        if (path == null) {
            return null;
        }
        return (SBTreeNode) path.getLastPathComponent();
    }

    private void showPopupMenu(MouseEvent event) {
        // Find the node where the event occurred
        final SBTreeNode contextNode = getNodeFromMouseEvent(event);

        // Every current node's highlight is reset so only the right-clicked node stays marked; a
        // click on empty space clears them all.
        for (SBTreeNode node : _controller.getModel().getCurrentNodes()) {
            node.setContextHighlight((contextNode != null) && (node == contextNode));
        }
        _view.repaint();

        if (contextNode == null) {
            return;
        }

        if (contextNode instanceof HeaderNode) {
            // Don't show menus on header nodes
            return;
        }

        if (contextNode instanceof HomePageNode) {
            return;
        }

        final PelnoviaGUI mdGUI = _controller.getGUI();
        final JPopupMenu menu = new JPopupMenu();
        final PelnoviaSyncableItem item = contextNode.getRepresentedObject();
        // A node with no represented object yields an empty item list instead of a list holding
        // null.
        final List<PelnoviaSyncableItem> items = item == null ? List.of() : List.of(item);
        MDActionContext actionContext = new MDActionContext(mdGUI, ActionContextType.sidebar, items, _tree, null);

        contextNode.addContextMenuActions(actionContext, menu);
        mdGUI.getActions().addStandardActions(menu, actionContext);
        // The listener is added after show; when the menu closes or is cancelled it clears the
        // highlight that was set above.
        menu.show(_tree, event.getX(), event.getY());

        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                contextNode.setContextHighlight(false);
                _view.repaint();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                contextNode.setContextHighlight(false);
                _view.repaint();
            }
        });
    }

    private class SideBarTree extends JTree {
        SideBarTree(final TreeModel model) {
            super(model);
        }

        /**
         * The sidebar never scrolls sideways, so the tree is as wide as its viewport; the tree UI
         * paints only whole-width rows.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public void updateUI() {
            // SideBarTreeUI.setupTree installs the tree's look, and the background colour is then
            // applied to every sidebar part that already exists.
            SideBarTreeUI.setupTree(this, _controller.getGUI());

            Color bg = MDColors.getSingleton().sidebarBackground;

            if (_view != null) {
                _view.setBackground(bg);
            }
            if (_scrollPane != null) {
                _scrollPane.setBackground(bg);
            }
            if (_tree != null) {
                _tree.setBackground(bg);
            }
            if (_scrollPane != null) {
                _scrollPane.getVerticalScrollBar().setBackground(bg);
            }
        }
    }

    /**
     * Three cases: a leaf or an empty selection goes to the controller unless it is already the
     * selected node; a parent row is rejected by restoring the old lead path, or the home page if
     * there is none.
     */
    private class SideBarTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(final TreeSelectionEvent event) {
            SBTreeNode node = (SBTreeNode) _tree.getLastSelectedPathComponent();

            // Selections flagged as made by the system go straight to the controller; the flag is
            // reset and the new path is scrolled into view.
            if (_systemGeneratedSelection) {
                _controller.selectNode(node, false);
                _systemGeneratedSelection = false;
                TreePath newPath = event.getNewLeadSelectionPath();
                if (newPath != null) {
                    _tree.scrollPathToVisible(newPath);
                }
            } else {
                if ((node == null) || node.isLeaf()) {
                    SBTreeNode selNode = _controller.getSelectedNode();
                    if ((selNode == null) || (!selNode.equals(node))) {
                        _controller.selectNode(node, false);
                    }
                } else {
                    // It was a user selection of a parent node.. we don't want to do anything except
                    // go back to the previous selection if possible...
                    TreePath previousPath = event.getOldLeadSelectionPath();
                    if (previousPath != null) {
                        // Restoring the old path fires this listener again with that leaf; since
                        // the controller already holds it as selected, no second selectNode call
                        // follows.
                        _tree.setSelectionPath(previousPath);
                    } else {
                        // if we don't have anywhere else to go, take us home....
                        selectHomePage();
                    }
                }
            }
        }
    }

    /**
     * Copies each expand or collapse into the HeaderNode so updateExpansionStates can restore it
     * after the model is replaced; the casts assume only header nodes expand.
     */
    private class SideBarTreeExpansionListener implements TreeExpansionListener {
        public void treeExpanded(final TreeExpansionEvent event) {
            final HeaderNode header = (HeaderNode) event.getPath().getLastPathComponent();
            if (header == null) {
                return;
            }
            header.setExpanded(true);
        }

        public void treeCollapsed(final TreeExpansionEvent event) {
            final HeaderNode header = (HeaderNode) event.getPath().getLastPathComponent();
            header.setExpanded(false);
        }
    }

    private class SideBarTreeMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent event) {
            // The popup is shown on press; a trigger seen on a click is only consumed so it is not
            // handled as a normal click.
            if (AwtUtil.isPopupTrigger(event)) {
                event.consume();
                showPopupMenu(event);
            }
        }

        public void mouseClicked(MouseEvent event) {
            if (AwtUtil.isPopupTrigger(event)) {
                event.consume();
            } else {

                // if we're a double click, make sure we're on a node and have someplace to go....
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1) {

                    // first and foremost, consume this change, because it's a double click
                    event.consume();

                    // Get the node that was selected and try to go there, and ignore double-clicks on parents
                    SBTreeNode node = getNodeFromMouseEvent(event);
                    if (node == null) {
                        return;
                    }
                    if (node instanceof HeaderNode) {
                        return;
                    }
                    if (node instanceof HomePageNode) {
                        return;
                    }
                    // Double-clicks call the controller with true, while the selection listener
                    // and the home page call it with false.
                    _controller.selectNode(node, true);
                }
            }
        }

        public void mouseReleased(MouseEvent event) {
        }

    }

    private class GripperMouseMovementHandler extends MouseAdapter implements MouseMotionListener {
        private final JSplitPane _splitter;
        private transient int _mouseDelta;

        GripperMouseMovementHandler(final JSplitPane splitter) {
            super();
            _splitter = splitter;
        }

        public void mousePressed(MouseEvent event) {
            MouseEvent convertedEvent = SwingUtilities.convertMouseEvent(_gripper, event, _splitter);
            // Stores the grab offset in splitter coordinates, for example divider at 200 and press
            // at x 195 gives 5, so a drag keeps the divider under the same point.
            _mouseDelta = _splitter.getDividerLocation() - convertedEvent.getPoint().x;
        }

        public void mouseClicked(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1) {
                final int minimumLocation = _splitter.getMinimumDividerLocation();
                final int currentLocation = _splitter.getDividerLocation();

                // Toggles: if the divider is right of its minimum, it moves there; otherwise it
                // returns to the split pane's last recorded location. For example, 220 moves to
                // the minimum, and a second double-click moves it back to 220.
                if (currentLocation > minimumLocation) {
                    _splitter.setDividerLocation(minimumLocation);
                } else {
                    _splitter.setDividerLocation(_splitter.getLastDividerLocation());
                }
            }
        }

        public void mouseDragged(MouseEvent event) {
            MouseEvent convertedEvent = SwingUtilities.convertMouseEvent(_gripper, event, _splitter);
            // With offset 5, dragging to x 250 asks for 255, which is then clamped to the
            // splitter's minimum and maximum divider locations.
            int newLocation = convertedEvent.getPoint().x + _mouseDelta;
            // keep the divider between the splitter's minimum and maximum locations
            int boundedNewLocation = Math.max(_splitter.getMinimumDividerLocation(),
                    Math.min(newLocation, _splitter.getMaximumDividerLocation()));
            _splitter.setDividerLocation(boundedNewLocation);
        }

        public void mouseMoved(MouseEvent event) {
        }

    }

}
