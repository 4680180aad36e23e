package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.border.AbstractBorder;

/**
 * Rounded search-box border that paints a search glyph on the left and an optional cancel glyph on
 * the right, and reserves room for both in its insets.
 */
public class SearchFieldBorder extends AbstractBorder {

  /**
   * Only the width of this stroke is used, when sizing the insets; painting uses the graphics'
   * current stroke.
   */
  private final BasicStroke borderStroke = new BasicStroke(2.0f);
  private static final String SEARCH_ICON_PATH = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_search.png";
  private static final String CANCEL_ICON_PATH = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png";
  private static final double DEFAULT_RADIUS = 8.0;

  private final MDImages images;
  private final MDColors colors;

  private boolean isCancelVisible = false;
  private boolean isSearchIconPressed = false;
  private boolean isCancelIconPressed = false;

  public SearchFieldBorder() {
    super();
    images = MDImages.getSingletonImages();
    colors = MDColors.getSingleton();
  }

  public boolean isCancelVisible() {
    return isCancelVisible;
  }

  public void setCancelVisible(boolean cancelVisible) {
    isCancelVisible = cancelVisible;
  }

  public boolean isSearchIconPressed() {
    return isSearchIconPressed;
  }

  public void setSearchIconPressed(boolean searchIconPressed) {
    isSearchIconPressed = searchIconPressed;
  }

  public boolean isCancelIconPressed() {
    return isCancelIconPressed;
  }

  public void setCancelIconPressed(boolean cancelIconPressed) {
    isCancelIconPressed = cancelIconPressed;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    super.paintBorder(c, g, x, y, width, height);

    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Adjust the radius if the component is shorter than default.
    double radius = Math.min(height / 2.0, DEFAULT_RADIUS);

    // Call (x + 1, y + 1) and (width - 2, height - 2) because we want the border drawn on the inside edge of the component's bounds.
    RoundRectangle2D rect = new RoundRectangle2D.Double(x + 1, y + 1, width - 2, height - 2, radius, radius);

    /* The border renders as expected in that it clips away the edges around the component,
     * but the area cropped off of the edge will draw the declared background color.
     * Replace any clipped area with the same color as our container.
     */
    Color outerColor = null;
    // Pixels outside the rounded corners are repainted in the nearest opaque ancestor's background
    // so the corners blend into the container; with no such ancestor they are left as they are.
    Component opaqueAncestor = UiUtil.getNearestOpaqueAncestor(c);
    if (opaqueAncestor != null) {
      outerColor = opaqueAncestor.getBackground();
    }
    if (outerColor != null) {
      Area outerArea = new Area(new Rectangle(x, y, width, height));
      outerArea.subtract(new Area(rect));
      g2.setColor(outerColor);
      g2.fill(outerArea);
    }

    g2.setColor(colors.registerGrid);
    g2.draw(rect);

    // Paint search icons.
    Color iconColor = c.getForeground();
    if (isCancelVisible) {
      Color closeColor = isCancelIconPressed ? iconColor.darker() : iconColor;
      Icon closeIcon = images.getIconWithColor(CANCEL_ICON_PATH, closeColor);
      int closeHeight = closeIcon.getIconHeight();
      // Right-aligned 8 px in from the far edge and vertically centred; the x position does not
      // add x.
      closeIcon.paintIcon(c, g2, (width - 8 - closeIcon.getIconWidth()), (y + height / 2 - closeHeight / 2));
    }

    Color searchColor = isSearchIconPressed ? iconColor.darker() : iconColor;
    Icon searchIcon = images.getIconWithColor(SEARCH_ICON_PATH, searchColor);
    // Drawn at a fixed x of 8, not offset by x, so it assumes the border starts at the component's
    // origin.
    searchIcon.paintIcon(c, g2, 8, (y + height / 2 - searchIcon.getIconHeight() / 2));
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    // Must use the same radius formula as paintBorder so text never overlaps the curved ends.
    // Example: height 12 gives radius 6, insets 6+2+4=12 before the icon widths.
    double radius = Math.min(c.getHeight() / 2.0, DEFAULT_RADIUS);
    insets.left = insets.right = (int) (Math.round(Math.ceil(radius + borderStroke.getLineWidth()))) + 4;
    // With the 2.0 stroke, top and bottom are 2+4=6.
    insets.top = insets.bottom = (int) (Math.round(Math.ceil(borderStroke.getLineWidth()))) + 4;

    // We need extra inset to paint the icons.
    insets.left += images.getIcon(SEARCH_ICON_PATH).getIconWidth();
    // Room for the cancel icon is kept even while it is hidden, so the text does not shift when it
    // appears.
    insets.right += images.getIcon(CANCEL_ICON_PATH).getIconWidth();

    return insets;
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }

  /**
   * Reused by the hit tests to avoid allocating on every mouse event; not safe for concurrent
   * calls.
   */
  private Insets cInsets = new Insets(0, 0, 0, 0);
  private Rectangle cRect = new Rectangle();

  /**
   * Hit test in component coordinates: true inside the vertical text band and right of the right
   * inset, whether or not the cancel icon is visible.
   */
  public boolean isOverCancel(Point p, Component c) {
    Rectangle r = c.getBounds(cRect);
    Insets i = getBorderInsets(c, cInsets);
    if (p.y < i.top || p.y > r.height - i.bottom) return false;
    if (p.x > r.width - i.right) return true;
    return false;
  }

  public boolean isOverSearch(Point p, Component c) {
    Rectangle r = c.getBounds(cRect);
    Insets i = getBorderInsets(c, cInsets);
    if (p.y < i.top || p.y > r.height - i.bottom) return false;
    // Tests for points left of the left inset, which is the search icon's own strip.
    if (p.x < i.left)
      return true;
    return false;
  }
}
