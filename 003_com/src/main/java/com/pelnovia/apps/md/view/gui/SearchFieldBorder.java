/*
 * Paints a rounded-rectangle border for a search field, with a search icon on the left and an
 * optional cancel icon on the right, each drawn darker while its pressed flag is set.
 * getBorderInsets reserves room for the corner radius, the stroke and both icons, and isOverSearch
 * and isOverCancel hit-test points against those same insets. The flags are read only during
 * painting, so a change shows at the next repaint.
 */
package com.pelnovia.apps.md.view.gui;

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

public class SearchFieldBorder extends AbstractBorder {
	/**
	 * Only its line width is used, to size the insets.
	 */
	private BasicStroke borderStroke = new BasicStroke(2);
	private static final String SEARCH_ICON_PATH = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_search.png";
	private static final String CANCEL_ICON_PATH = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png";
	/**
	 * Upper bound on the corner arc; shorter fields use half their height instead.
	 */
	private static final double DEFAULT_RADIUS = 8;
	private MDImages images;
	private MDColors colors;
	/**
	 * When null, the corners are filled with the parent's background at paint time.
	 */
	private Color outerColor = null;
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

	public void setCancelVisible(boolean isCancelVisible) {
		this.isCancelVisible = isCancelVisible;
	}

	public boolean isSearchIconPressed() {
		return isSearchIconPressed;
	}

	public void setSearchIconPressed(boolean isSearchIconPressed) {
		this.isSearchIconPressed = isSearchIconPressed;
	}

	public boolean isCancelIconPressed() {
		return isCancelIconPressed;
	}

	public void setCancelIconPressed(boolean isCancelIconPressed) {
		this.isCancelIconPressed = isCancelIconPressed;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		super.paintBorder(c, g, x, y, width, height);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// For example, a height of 20 gives min(10, 8) = 8, and a height of 12 gives 6.
		double radius = Math.min(height / 2.0, DEFAULT_RADIUS);
		RoundRectangle2D rect = new RoundRectangle2D.Double(x+1, y+1, width - 2, height - 2, radius, radius);
		// draw the clear area at the corners
		Color outerColor = this.outerColor;
		if (outerColor == null) {
			outerColor = c.getParent().getBackground();
		}
		if (outerColor != null) {
			// Subtracting the rounded shape from the full bounds leaves only the four corner
			// pieces, which are painted so the corners look clear.
			Area outerArea = new Area(new Rectangle(x, y, width, height));
			outerArea.subtract(new Area(rect));
			g2.setColor(outerColor);
			g2.fill(outerArea);
		}
		// draw the outer rectangle
		g2.setColor(colors.registerGrid);
		g2.draw(rect);
		// draw the cancel button
		Color iconColor = c.getForeground();
		if (isCancelVisible) {
			Color closeColor = isCancelIconPressed ? iconColor.darker() : iconColor;
			Icon closeIcon = images.getIconWithColor(CANCEL_ICON_PATH, closeColor);
			int closeHeight = closeIcon.getIconHeight();
			// Placed 8 pixels in from the right edge and centred vertically.
			closeIcon.paintIcon(c, g2, width - 8 - closeIcon.getIconWidth(), y + (height / 2) - (closeHeight / 2));
		}
		// draw the search icon
		Color searchColor = isSearchIconPressed ? iconColor.darker() : iconColor;
		Icon searchIcon = images.getIconWithColor(SEARCH_ICON_PATH, searchColor);
		searchIcon.paintIcon(c, g2, 8, y + (height / 2) - (searchIcon.getIconHeight() / 2));
	}

	public Color getOuterColor() {
		return outerColor;
	}

	public void setOuterColor(Color outerColor) {
		this.outerColor = outerColor;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// For example, a height of 30 gives radius 8, so with a stroke width of 2 the left and
		// right insets are ceil(10) + 4 = 14 and the top and bottom insets are 2 + 4 = 6, before
		// the icon widths are added.
		double radius = Math.min(c.getHeight() / 2.0, DEFAULT_RADIUS);
		insets.left = insets.right = (int)Math.round(Math.ceil(radius + borderStroke.getLineWidth())) + 4;
		insets.top = insets.bottom = (int)Math.round(Math.ceil(borderStroke.getLineWidth())) + 4;
		// take into account icons
		insets.left += images.getIcon(SEARCH_ICON_PATH).getIconWidth();
		insets.right += images.getIcon(CANCEL_ICON_PATH).getIconWidth();
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		// Reports non-opaque because the corners are painted only when an outer color can be
		// found.
		return false;
	}

	/**
	 * Scratch objects reused on every hit test, so no new objects are allocated for each mouse
	 * event.
	 */
	private Insets cInsets = new Insets(0, 0, 0, 0);
	private Rectangle cRect = new Rectangle();
	/**
	 * Expects p in the component's own coordinates and returns true only inside the vertical inset
	 * band and within the right inset, which includes the cancel icon's width.
	 */
	public boolean isOverCancel(Point p, Component c) {
		Rectangle r = c.getBounds(cRect);
		Insets i = getBorderInsets(c, cInsets);
		if (p.y < i.top) return false;
		if (p.y > r.height - i.bottom) return false;
		if (p.x > r.width - i.right) return true;
		return false;
	}
	/**
	 * Mirrors isOverCancel for the left inset, which includes the search icon's width.
	 */
	public boolean isOverSearch(Point p, Component c) {
		Rectangle r = c.getBounds(cRect);
		Insets i = getBorderInsets(c, cInsets);
		if (p.y < i.top) return false;
		if (p.y > r.height - i.bottom) return false;
		if (p.x < i.left) return true;
		return false;
	}

}
