package com.pelnovia.apps.md.view.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * Border that paints a filled rounded rectangle behind the component, with a line around it.
 */
public class HomePageBorder
	implements Border {

	private final static int RADIUS = 6;
	
	private Color lineColor;
	private Color fillColor;
	/**
	 * Base insets are 10 at top and bottom and 3 at the sides. setBorderInsets adds to these base
	 * values rather than replacing them.
	 */
	private Insets insets = new Insets(10, 3, 10, 3);
	private BasicStroke borderStroke = new BasicStroke(2.0F, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_BEVEL);
	
	public HomePageBorder() {
		lineColor = MDColors.getSingleton().headerBorder;
		fillColor = MDColors.getSingleton().homePageBG;
	}
	
	/**
	 * Set the insets to be used within the border.
	 */
	public void setBorderInsets(Insets newInsets) {
		// A null argument keeps the current insets. Example: (5,5,5,5) becomes (15,8,15,8).
		if(newInsets != null) {
			// add the base insets to the given ones
			insets = new Insets(newInsets.top + 10, newInsets.left + 3,
					                newInsets.bottom + 10, newInsets.right + 3);
		}
	}
	
	/**
	 * Called when the UI has changed, so we can update our colors.
	 */
	public void updateUI() {
		// Re-reads both colors from MDColors, discarding anything set through the setters.
		lineColor = MDColors.getSingleton().headerBorder;
		fillColor = MDColors.getSingleton().homePageBG;
	}
	
	public Insets getBorderInsets(Component c) {
		return insets;
	}
	
	public boolean isBorderOpaque() {
		return true;
	}
	
	/**
	 * @return Returns the lineColor.
	 */
	public Color getLineColor() {
		return lineColor;
	}
	
	/**
	 * @param lineColor The lineColor to set.
	 */
	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}
	
	/**
	 * @return Returns the fillColor.
	 */
	public Color getFillColor() {
		return fillColor;
	}
	
	/**
	 * @param fillColor The fillColor to set.
	 */
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
	
	/**
	 * A callback to paint the border decorations for a component.
	 * 
	 * @param c
	 *            The component for which this border is being painted
	 * @param graphics
	 *            The paint graphics
	 * @param x
	 *            The x position of the painted border
	 * @param y
	 *            The y position of the painted border
	 * @param width
	 *            The width of the painted border
	 * @param height
	 *            The height of the painted border
	 */
	public void paintBorder(Component c, Graphics graphics, int x, int y,
			int width, int height) {
		// Paints from 0,0 using width and height, so it covers the whole component whatever x and
		// y are. The -1 keeps the outline inside the bounds.
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(fillColor);
		g.fillRoundRect(0, 0, width - 1, height - 1, RADIUS, RADIUS);
		g.setColor(lineColor);
		g.drawRoundRect(0, 0, width - 1, height - 1, RADIUS, RADIUS);
	}
}
