/*
 * Paints the sidebar's JTree with a custom look: header nodes are drawn directly as text, and all
 * other nodes go through the cell renderer across the full painted width. installDefaults takes
 * colours, fonts and expand and collapse icons from the GUI object, installs a renderer built from
 * the base font, hides the root and forces single selection. Header font metrics are measured
 * lazily on first use and then cached, and that measurement can raise the row height. The
 * selection colours are static, so every instance shares them; each pair holds a base colour and a
 * lighter HSL variant.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.HSLColorUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Draw the tree for the sidebar section.
 */
public class SideBarTreeUI extends BasicTreeUI {
  /**
   * Stands in when the tree reports no insets, so the bounds arithmetic in paint needs no null
   * checks.
   */
  private static final Insets NO_INSET = new Insets(0, 0, 0, 0);

  /**
   * Lightness step passed to HSLColorUtil.getLighterColor to derive the second colour of each
   * selection pair from the first.
   */
  private static final float LIGHTER_ADJUST = .2f;
  /**
   * Lower bound on row height in pixels; getHeaderDescent raises rows above it only when the
   * header font height plus 2 is larger.
   */
  static final int MIN_ROW_SIZE = 30;
  /**
   * Static, so a call to setHighlightBackground from any instance changes the colours for every
   * sidebar tree.
   */
  static Color SELECTED_BG1;
  static Color SELECTED_BG2;
  static Color SELECTED_UNFOCUSED_BG1;
  static Color SELECTED_UNFOCUSED_BG2;

  private Font _headerFont;
  /**
   * -1 means not yet measured; getHeaderDescent fills both values in, and setHeaderFont resets
   * them so a new font is measured again.
   */
  private int _headerDescent;
  private int _headerHeight;
  private Color _headerColor;

  static Color HIGHLIGHT_BACKGROUND_DARK;
  static Color HIGHLIGHT_UNFOCUSED_BACKGROUND_DARK;

  static final Color BUBBLE_BACKGROUND_NORMAL = new Color(0x8699BD);
  static final Color BUBBLE_BACKGROUND_SEL = Color.WHITE;
  static final Color BUBBLE_FOREGROUND_NORMAL = Color.WHITE;
  static final Color BUBBLE_FOREGROUND_SEL = HIGHLIGHT_BACKGROUND_DARK;
  
  static final Color RIGHT_FOREGROUND_SEL = Color.WHITE;

  private PelnoviaGUI mdGUI;

  public SideBarTreeUI(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    _headerFont = UIManager.getFont("Tree.font");
    _headerDescent = -1;
    _headerHeight = -1;
  }

  public static void setupTree(JTree newTree, PelnoviaGUI mdGUI) {
    newTree.setBorder(BorderFactory.createEmptyBorder());

    SideBarTreeUI treeUI = new SideBarTreeUI(mdGUI);
    // setUI runs installUI, which calls installDefaults, so mdGUI must already be set on the new
    // UI object.
    newTree.setUI(treeUI);
  }

  static void setHighlightBackground(Color color) {
    SELECTED_BG1 = color;
    float[] hslBarColor = HSLColorUtil.convertRGBtoHSL(SELECTED_BG1);
    SELECTED_BG2 = HSLColorUtil.getLighterColor(hslBarColor, LIGHTER_ADJUST);
  }

  static void setHighlightUnfocusedBackground(Color color) {
    SELECTED_UNFOCUSED_BG1 = color;
    float[] hslBarColor = HSLColorUtil.convertRGBtoHSL(SELECTED_UNFOCUSED_BG1);
    SELECTED_UNFOCUSED_BG2 = HSLColorUtil.getLighterColor(hslBarColor, LIGHTER_ADJUST);
  }

  void setHeaderFont(Font headerFont) {
    _headerFont = headerFont;
    _headerDescent = -1;
    _headerHeight = -1;
  }

  void setHeaderColor(Color color) {
    _headerColor = color;
  }

  void setNodeFont(Font nodeFont) {
    // Uses the installed tree, so it only works after the UI is installed; each call replaces the
    // renderer.
    tree.setCellRenderer(new SideBarTreeCellRenderer(mdGUI, nodeFont));
  }

  @Override
  protected void installDefaults() {
    // The Basic defaults are installed first so the settings below override them.
    super.installDefaults();

    MDColors mdColors = mdGUI.getColors();

    Font baseFont = mdGUI.getFonts().defaultText;

    setHeaderColor(mdColors.sidebarHeader);

    int fontSize = baseFont.getSize();

    int arrowLength = fontSize / 2;
    int arrowWidth = fontSize * 3 / 4;

    if (arrowLength % 2 == 0) {
      arrowLength++;
    }

    if (arrowWidth % 2 == 0) {
      arrowWidth++;
    }

    setExpandedIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_expanded.png", mdColors.defaultTextForeground));
    setCollapsedIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_collapsed.png", mdColors.defaultTextForeground));
    setHighlightBackground(mdColors.sidebarSelectedBG);
    setHighlightUnfocusedBackground(mdColors.sidebarUFSelectedBG);
    // The header font is bold and one point larger than the base, e.g. a 12pt base gives a 13pt
    // bold header.
    setHeaderFont(baseFont.deriveFont(Font.BOLD, fontSize + 1.0f));
    setNodeFont(baseFont);

    // With the root hidden, its children appear as the first rows, which getHomeNode-style lookups
    // of child 0 rely on.
    tree.setRootVisible(false);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    tree.setEditable(false);

    tree.setBackground(mdGUI.getColors().sidebarBackground);
    tree.setForeground(mdGUI.getColors().defaultTextForeground);
    tree.setShowsRootHandles(true);
    tree.setRowHeight(SideBarTreeUI.MIN_ROW_SIZE);

    // Registering is needed for the renderer components' tooltips to show.
    ToolTipManager.sharedInstance().registerComponent(tree);
  }

  @Override
  public Rectangle getPathBounds(JTree tree, TreePath path) {
    // Gives null before the layout state exists or for a null tree.
    if (tree != null && treeState != null) {
      Insets insets = tree.getInsets();
      Rectangle bounds = treeState.getBounds(path, null);

      if (bounds == null) {
        return bounds;
      }

      if (insets != null) {
        bounds.y += insets.top;
      }

      Rectangle treeBounds = tree.getBounds();


      // Ignores node indentation: the rectangle spans the tree less 10 pixels per side, e.g. a
      // 200-pixel tree gives x=10 and width 180.
      return new Rectangle(10, bounds.y, treeBounds.width - 20, bounds.height);
    }
    return null;
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    if (tree != c) {
      throw new InternalError("incorrect component");
    }

    if (treeState == null) {
      return;
    }

    Graphics2D g2 = (Graphics2D) g;

    AwtUtil.enableAntiAliasing(g);

    Rectangle paintBounds = g2.getClipBounds();
    Rectangle visibleBounds = tree.getVisibleRect();

    // When only part of the visible width is being painted, repaint the full visible rows instead.
    if (paintBounds != null && paintBounds.width < visibleBounds.width) {
      tree.repaint(visibleBounds.x, paintBounds.y, visibleBounds.width, paintBounds.height);
      return;
    }

    // A null clip means the whole tree is painted.
    if (paintBounds == null) {
      paintBounds = tree.getBounds();
    }

    Insets insets = tree.getInsets();

    if (insets == null) {
      insets = NO_INSET;
    }

    // Painting starts at the row nearest the clip's top, and the enumeration yields visible paths
    // downward from it.
    TreePath initialPath = getClosestPathForLocation(tree, 0, paintBounds.y);
    Enumeration paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
    int row = treeState.getRowForPath(initialPath);
    int endY = paintBounds.y + paintBounds.height;

    drawingCache.clear();

    if (initialPath != null && paintingEnumerator != null) {
      boolean done = false;

      Rectangle boundsBuffer = new Rectangle();
      Rectangle rowBounds = new Rectangle();

      while (!done && paintingEnumerator.hasMoreElements()) {
        TreePath path = (TreePath) paintingEnumerator.nextElement();

        if (path != null) {
          boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
          boolean hasBeenExpanded;
          boolean isExpanded;

          // Leaves are never expanded; for other nodes both states are read from the tree.
          if (isLeaf) {
            hasBeenExpanded = false;
            isExpanded = hasBeenExpanded;
          } else {
            isExpanded = treeState.getExpandedState(path);
            hasBeenExpanded = tree.hasBeenExpanded(path);
          }

          Rectangle bounds = treeState.getBounds(path, boundsBuffer);

          // A path without bounds stops painting for all remaining rows.
          if (bounds == null) {
            return;
          }

          bounds.x += insets.left;
          bounds.width -= insets.left + insets.right;
          bounds.y += insets.top;
          bounds.height -= insets.top + insets.bottom;

          if (shouldPaintExpandControl(path, row, isExpanded, hasBeenExpanded, isLeaf)) {
            paintExpandControl(g2, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
          }

          // Takes x and width from the clip but y and height from the node, so the renderer fills
          // the full painted width of the row.
          rowBounds.setBounds(paintBounds.x, bounds.y, paintBounds.width, bounds.height);
          paintRow(g2, rowBounds, bounds, path, row, isExpanded, isLeaf);

          // Stops once a row reaches the clip's bottom, e.g. clip y=60 and height 90 with 30-pixel
          // rows ends at the row ending at 150.
          if (bounds.y + bounds.height >= endY) {
            done = true;
          }
        } else {
          done = true;
        }

        ++row;
      }
    }

    // Drops the renderer components that paintComponent added during this pass.
    rendererPane.removeAll();
  }

  @Override
  protected void drawCentered(Component c, Graphics graphics, Icon icon, int midX, int midY) {
    Graphics2D g2 = (Graphics2D) graphics;
    // Expand icons are painted before their row, so this measures header metrics and sets the row
    // height even before any header has been drawn.
    getHeaderDescent(g2);

    icon.paintIcon(c, graphics, midX, midY + 1);
  }

  private void paintRow(Graphics g, Rectangle rowBounds, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean isLeaf) {
    Graphics2D g2 = (Graphics2D) g;
    int leadIndex;
    // Only a focused tree has a lead row; -1 matches no row, so an unfocused tree renders every
    // row with hasFocus false.
    if (tree.hasFocus()) {
      leadIndex = tree.getLeadSelectionRow();
    } else {
      leadIndex = -1;
    }

    SBTreeNode node = (SBTreeNode) path.getLastPathComponent();
    boolean hasFocus = leadIndex == row;
    boolean selected = tree.isRowSelected(row);

    // Header nodes bypass the renderer, so they never show selection or focus painting.
    if (node instanceof HeaderNode) {
      paintHeader(g2, node, path, bounds.x, bounds.y, bounds.height);
    } else {
      Component component = currentCellRenderer.getTreeCellRendererComponent(tree, node, selected, isExpanded, isLeaf, row, hasFocus);

      rendererPane.paintComponent(g, component, tree, rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height, true);
    }

  }

  private void paintHeader(Graphics2D g2, SBTreeNode node, TreePath path, int x, int y, int height) {
    getHeaderDescent(g2);

    g2.setFont(_headerFont);

    // Puts the baseline one descent above the row bottom, e.g. y=0, height 30 and descent 4 give a
    // baseline of 26.
    int yLoc = y + height - _headerDescent;

    String renderText = node.toString();

    // A node whose text is null draws nothing.
    if (renderText == null) {
      return;
    }

    g2.setColor(_headerColor);
    g2.drawString(renderText, x, yLoc);
  }

  private void getHeaderDescent(Graphics2D g2) {
    // Measures once per font; with a 20-pixel font height, rows stay at 30, while a 34-pixel
    // height gives 36.
    if (_headerDescent < 0) {
      FontMetrics fm = g2.getFontMetrics(_headerFont);
      _headerDescent = fm.getMaxDescent();
      _headerHeight = fm.getHeight();

      tree.setRowHeight(Math.max(fm.getHeight() + 2, MIN_ROW_SIZE));
    }
  }
}
