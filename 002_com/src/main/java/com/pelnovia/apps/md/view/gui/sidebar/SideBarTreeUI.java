/*
 * Replaces the basic Swing tree look for the sidebar. setupTree installs this UI on a JTree, and
 * installDefaults then sets fonts, triangle expand icons, colours, single selection and a hidden
 * root. paint walks the visible paths that fall in the clip. It draws each HeaderNode as bold text
 * and every other node through the cell renderer across the full row width. Header font metrics
 * are measured on first paint and cached until setHeaderFont resets them, and that measuring also
 * sets the tree's row height.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Map;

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
 *  custom UI implementation for the sidebar tree. Header nodes are painted as
 *  section headers instead of as regular rows.
 */
public class SideBarTreeUI extends BasicTreeUI
{
   private static final Insets NO_INSET = new Insets(0, 0, 0, 0);

   private static final float LIGHTER_ADJUST = 0.2f;


   /**
    * Smallest row height in pixels; getHeaderDescent raises the height above this only when the
    * header font needs more room.
    */
   static final int MIN_ROW_SIZE = 30;

   static Color SELECTED_BG1 = new Color(0xF6A923);
   static Color SELECTED_BG2 = new Color(0xF6A923);
   static Color SELECTED_UNFOCUSED_BG1 = Color.GRAY;
   static Color SELECTED_UNFOCUSED_BG2 = Color.GRAY;

   private Font _headerFont = UIManager.getFont("Tree.font");
   /**
    * A value of -1 marks the cached header metrics as not yet measured; getHeaderDescent fills
    * them in on first use.
    */
   private int _headerDescent = -1;
   private int _headerHeight = -1;
   private Color _headerColor = Color.DARK_GRAY;

   static final Color HIGHLIGHT_BACKGROUND_DARK = new Color(7, 84, 173);
   static final Color HIGHLIGHT_UNFOCUSED_BACKGROUND_DARK = new Color(106, 120, 150);
   static final Color BUBBLE_BACKGROUND_NORMAL = new Color(134, 153, 189);
   static final Color BUBBLE_BACKGROUND_SEL = Color.WHITE;
   static final Color BUBBLE_FOREGROUND_NORMAL = Color.WHITE;
   static final Color BUBBLE_FOREGROUND_SEL = HIGHLIGHT_BACKGROUND_DARK;
   static final Color RIGHT_FOREGROUND_SEL = Color.WHITE;

   private PelnoviaGUI mdGUI;

   public SideBarTreeUI(PelnoviaGUI mdGUI) {
      super();
      this.mdGUI = mdGUI;
   }


   /**
    * setUI makes Swing call installUI, which runs installDefaults below.
    */
   public static void setupTree(JTree newTree, PelnoviaGUI mdGUI) {
      newTree.setBorder(BorderFactory.createEmptyBorder());

      SideBarTreeUI treeUI = new SideBarTreeUI(mdGUI);
      newTree.setUI(treeUI);
   }

   /**
    * Resets the cached metrics so the next paint measures the new font and recalculates the row
    * height.
    */
   void setHeaderFont(Font headerFont) {

      _headerFont = headerFont;

      _headerDescent = -1;
      _headerHeight = -1;
   }

   void setHeaderColor(Color color) {
      _headerColor = color;
   }

   /**
    * A font change goes through a new renderer instance. This needs tree to be set, which
    * BasicTreeUI.installUI does before calling installDefaults.
    */
   void setNodeFont(Font nodeFont) {
      tree.setCellRenderer(new SideBarTreeCellRenderer(mdGUI, nodeFont));
   }


   protected void installDefaults() {
      super.installDefaults();

      Font baseFont = mdGUI.getFonts().defaultText;

      int fontSize = baseFont.getSize();
      // Example: a 12-point font gives length 6 and width 9; the length is then raised to 7 and
      // the width stays 9.
      int arrowLength = (fontSize / 2);
      int arrowWidth = fontSize * 3 / 4;

      // make the arrow dimensions odd
      if (arrowLength % 2 == 0) {
         arrowLength++;
      }
      if (arrowWidth % 2 == 0) {
         arrowWidth++;
      }

      // replace the built-in expand/collapse icons with triangle glyphs
      Icon triangleExpanded = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png");
      Icon triangleCollapsed = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png");

      setExpandedIcon(triangleExpanded);
      setCollapsedIcon(triangleCollapsed);

      // set the fonts
      setHeaderFont(baseFont.deriveFont(Font.BOLD, fontSize+1));
      setNodeFont(baseFont);

      tree.setRootVisible(false);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.setEditable(false);
      tree.setBackground(mdGUI.getColors().sidebarBackground);
      tree.setForeground(mdGUI.getColors().defaultTextForeground);
      tree.setShowsRootHandles(true);
      // This height is provisional: the first header paint may raise it through getHeaderDescent.
      tree.setRowHeight(MIN_ROW_SIZE);
      // Registering with ToolTipManager makes the tree ask its renderer for a tool tip for each
      // row.
      ToolTipManager.sharedInstance().registerComponent(tree);
   }


   /**
    * The bounds reported for a row ignore its indent: they start 10 pixels in and stop 10 short of
    * the right edge, so a 200-pixel tree gives x 10 and width 180. Only the top inset is applied.
    * Null is returned when there is no layout yet or the path is not laid out.
    */
   public Rectangle getPathBounds(JTree tree, TreePath path) {
      if (tree != null && treeState != null) {
         Insets insets = tree.getInsets();
         Rectangle bounds = treeState.getBounds(path, null);
         if (bounds == null) return bounds;

         // account for tree insets
         if (insets != null) {
            bounds.y += insets.top;
         }

         // fill to edge of sidebar
         Rectangle treeBounds = tree.getBounds();
         return new Rectangle(10, bounds.y, treeBounds.width - 20, bounds.height);
      }
      return null;
   }

   public void paint(Graphics g, JComponent c) {
      if (tree != c) {
         throw new InternalError("incorrect component");
      } else if (treeState == null) {
         return;
      } else {
         Graphics2D g2 = (Graphics2D)g;

         Toolkit tk = Toolkit.getDefaultToolkit();
         // set the antialiasing hints if the system supports them
         Map map = (Map)tk.getDesktopProperty("awt.font.desktophints");
         if (map != null) {
            g2.addRenderingHints(map);
         } else {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         }


         Rectangle paintBounds = g2.getClipBounds();
         Rectangle visibleBounds = tree.getVisibleRect();
         // Rows are painted at full width, so a clip narrower than the visible area would leave
         // part of a row stale. A repaint of the same rows across the visible width is requested
         // instead, and this pass is skipped.
         if (paintBounds != null && paintBounds.width < visibleBounds.width) {
            // damage region is not wide enough -
            // repaint the full visible width of the damaged rows instead
            tree.repaint(visibleBounds.x, paintBounds.y, visibleBounds.width, paintBounds.height);
            return;
         }
         // With no clip, the whole tree is painted.
         if (paintBounds == null) paintBounds = tree.getBounds();

         Insets insets = tree.getInsets();
         if (insets == null) insets = NO_INSET;

         // Painting begins at the path closest to the top of the clip and walks the visible paths
         // downward.
         TreePath initialPath = getClosestPathForLocation(tree, 0, paintBounds.y);
         Enumeration paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
         int row = treeState.getRowForPath(initialPath);
         int endY = paintBounds.y + paintBounds.height;
         drawingCache.clear();
         if (initialPath != null && paintingEnumerator != null) {
            boolean done = false;
            Rectangle boundsBuffer = new Rectangle();
            Rectangle rowBounds = new Rectangle();

            while(!done && paintingEnumerator.hasMoreElements()) {
               TreePath path = (TreePath)paintingEnumerator.nextElement();
               if (path == null) {
                  done = true;
               } else {
                  boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
                  boolean hasBeenExpanded;
                  boolean isExpanded;
                  if (isLeaf) {
                     hasBeenExpanded = isExpanded = false;
                  } else {
                     isExpanded = treeState.getExpandedState(path);
                     hasBeenExpanded = tree.hasBeenExpanded(path);
                  }

                  Rectangle bounds = treeState.getBounds(path, boundsBuffer);
                  // Painting ends as soon as a path has no layout.
                  if (bounds == null) {
                     return;
                  }

                  bounds.x += insets.left;
                  bounds.width -= (insets.left + insets.right);
                  bounds.y += insets.top;
                  bounds.height -= insets.top + insets.bottom;
                  if (shouldPaintExpandControl(path, row, isExpanded, hasBeenExpanded, isLeaf)) {
                     paintExpandControl(g2, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
                  }

                  // The renderer gets the clip's horizontal span rather than the indented bounds,
                  // so row backgrounds run the full clipped width. Headers still use the indented
                  // bounds.
                  rowBounds = new Rectangle(paintBounds.x, bounds.y, paintBounds.width, bounds.height);
                  paintRow(g2, rowBounds, bounds, path, row, isExpanded, isLeaf);
                  // Stops once a row's bottom reaches the end of the clip. For example, a clip
                  // from y 0 to 90 with 30-pixel rows paints rows 0, 1 and 2.
                  if (bounds.y + bounds.height >= endY) {
                     done = true;
                  }
               }

               ++row;
            }
         }

         // Drops the renderer components that were added to the pane while painting.
         this.rendererPane.removeAll();
      }
   }

   /**
    * Makes sure the header metrics are cached, then draws the icon one pixel below the given
    * point.
    */
   protected void drawCentered(Component c, Graphics graphics, Icon icon, int x, int y) {

      // get the descent and the height if needed
      getHeaderDescent((Graphics2D)graphics);

      icon.paintIcon(c, graphics, x, y+1);
   }

   private void paintRow(Graphics g, Rectangle rowBounds, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean isLeaf) {
      Graphics2D g2 = (Graphics2D)g;
      int leadIndex;
      // Without focus the lead index is -1, which matches no row, so no row is painted as focused.
      if (tree.hasFocus()) {
         leadIndex = tree.getLeadSelectionRow();
      } else {
         leadIndex = -1;
      }

      SBTreeNode node = (SBTreeNode)path.getLastPathComponent();
      boolean hasFocus = leadIndex == row;
      boolean selected = tree.isRowSelected(row);
      if (node instanceof HeaderNode) {
         paintHeader(g2, node, path, bounds.x, bounds.y, bounds.height);
      } else {

         Component component = this.currentCellRenderer.getTreeCellRendererComponent(this.tree, node, selected, isExpanded, isLeaf, row, hasFocus);
         this.rendererPane.paintComponent(g, component, this.tree, rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height, true);
      }
   }

   private void paintHeader(Graphics2D g2, SBTreeNode node, TreePath path, int x, int y, int height) {

      // get the descent and the height if needed
      getHeaderDescent(g2);
      g2.setFont(_headerFont);

      // place the text baseline at the bottom of the header bounds
      int yLoc = y + height - _headerDescent;

      String renderText = node.toString();
      if(renderText == null) {
         return;
      }

      // ...and paint the header
      g2.setColor(_headerColor);
      g2.drawString(renderText, x, yLoc);
   }

   /**
    * Measures only while the cached descent is negative. Besides caching the metrics, it sets the
    * row height to the font height plus 2, but never below MIN_ROW_SIZE: a 17-pixel font gives 19,
    * so rows stay at 30.
    */
   private void getHeaderDescent(Graphics2D g2) {
      if (_headerDescent < 0) {
         FontMetrics fm = g2.getFontMetrics(_headerFont);
         _headerDescent = fm.getMaxDescent();
         _headerHeight = fm.getHeight();
         tree.setRowHeight(Math.max(fm.getHeight()+2, MIN_ROW_SIZE));
      }
   }
}
