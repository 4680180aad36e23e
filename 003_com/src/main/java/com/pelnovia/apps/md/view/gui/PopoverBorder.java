package com.pelnovia.apps.md.view.gui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

/** draw a border that looks like a popover bubble with a triangle
     sprouting from one side */
public class PopoverBorder extends AbstractBorder {
	/**
	 * BORDER_RADIUS and TRIANGLE_WIDTH are not referenced; the bubble corners are drawn with a
	 * literal 4, and the triangle's half-width is TRIANGLE_HEIGHT.
	 */
	private static final int BORDER_RADIUS = 4;
	private static final int TRIANGLE_HEIGHT = 16;
	private static final int TRIANGLE_WIDTH = 32;

	private Paint background, triangleBackground, borderColor;
	private StretchableImage shadowImage;
	/**
	 * The shadow image is stretched with these insets, and they are also added to the border
	 * insets so the shadow fits inside the component.
	 */
	private Insets shadowInsets = new Insets(6,8,10,8);

	private int anchorPosition;
	
	public PopoverBorder(PelnoviaGUI mdGUI) {
		this(mdGUI, SwingConstants.SOUTH);
	}

	public PopoverBorder(PelnoviaGUI mdGUI, int anchorPosition) {
		MDColors colors = mdGUI.getColors();
		background = colors.popoverBG;
		triangleBackground = colors.popoverTriangleBG;
		borderColor = colors.popoverBorder;
		this.anchorPosition = anchorPosition;
		shadowImage = new StretchableImage(MDImages.getImage("/com/pelnovia/apps/md/view/gui/images/outershadow.png"), shadowInsets);
	}

	/**
	 * Returns this Border's current Insets.
	 * @param c the component for which this border insets value applies
	 * @return a new <code>Insets</code> object initialized with this border's
	 *       current insets.
	 */
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c,null);
	}
	
	/**
	 * Reinitialize the insets parameter with this Border's current Insets.
	 * @param c the component for which this border insets value applies
	 * @param insets the <code>Insets</code> object to be reinitialized
	 * @return the <code>insets</code> object
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		// The insets object passed in is reused if there is one, so each paint does not create a
		// new object.
		if (insets==null) {
			insets = new Insets(0,0,0,0);
		}
		int extraWest = 0;
		int extraEast = 0;
		int extraNorth = 0;
		int extraSouth = 0;
		switch (anchorPosition) {
			case SwingConstants.CENTER: break;
			// Each side's extra inset makes room for the triangle; CENTER and any value not
			// listed, including -1, add nothing. For NORTH that is 16-4-2=10, so the top inset is
			// 2+10+6=18.
			case SwingConstants.NORTH: extraNorth = TRIANGLE_HEIGHT-4-2; break;
			case SwingConstants.SOUTH: extraSouth = 6; break;
			case SwingConstants.EAST: extraEast = TRIANGLE_HEIGHT; break;
			case SwingConstants.WEST: extraWest = TRIANGLE_HEIGHT; break;
		}
		// Insets.set takes top, left, bottom, right in that order.
		insets.set(2+extraNorth+shadowInsets.top, 2+extraWest+shadowInsets.left, 2+extraSouth+shadowInsets.bottom, 2+extraEast+shadowInsets.right);
		return insets;
	}

	/**
	 * Returns whether or not the border is opaque. This border is never
	 * opaque, so the Component's background shows through.
	 *
	 * @return false
	 */
	public boolean isBorderOpaque() {
		return false;
	}

	/**
	 * Paints the border for the specified component with the
	 * specified position and size.
	 * @param c the component for which this border is being painted
	 * @param graphics the paint graphics
	 * @param x the x position of the painted border
	 * @param y the y position of the painted border
	 * @param width the width of the painted border
	 * @param height the height of the painted border
	 */
	public void paintBorder(Component c, Graphics graphics,
				int x, int y,
				int width, int height)
	{
		Graphics2D g = (Graphics2D)graphics;
		// Antialiasing smooths the diagonal edges of the triangle and the rounded corners.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		Polygon triangleShape = null;
		RoundRectangle2D bubbleShape = null;
		int centerX = x + width/2;
		int centerY = y + height/2;
		switch (anchorPosition) {
			case SwingConstants.NORTH:
				triangleShape = new Polygon(new int[] { centerX-TRIANGLE_HEIGHT,  centerX,  centerX+TRIANGLE_HEIGHT },
							    new int[] {      y+TRIANGLE_HEIGHT, y,  y+TRIANGLE_HEIGHT },
							    3);
				// The bubble sits at fixed shadow-inset offsets rather than at x and y, so this
				// assumes the border is painted at the component's origin.
				bubbleShape = new RoundRectangle2D.Double(shadowInsets.left, TRIANGLE_HEIGHT,
									  width-1-shadowInsets.left-shadowInsets.right, height-1-TRIANGLE_HEIGHT-shadowInsets.bottom,  4, 4);
				break;
			case SwingConstants.SOUTH:
				triangleShape = new Polygon(new int[] { centerX-TRIANGLE_HEIGHT,
									centerX,
									centerX+TRIANGLE_HEIGHT },
							    new int[] { y+height-TRIANGLE_HEIGHT,
									y+height,
									y+height-TRIANGLE_HEIGHT},
							    3);
				bubbleShape = new RoundRectangle2D.Double(shadowInsets.left, shadowInsets.top,
									  width-1-shadowInsets.left-shadowInsets.right, height-1-shadowInsets.top-TRIANGLE_HEIGHT,  4, 4);
				break;
			case SwingConstants.WEST:
				triangleShape = new Polygon(new int[] { x+TRIANGLE_HEIGHT,
									x,
									x+TRIANGLE_HEIGHT },
							    new int[] { centerY-TRIANGLE_HEIGHT,
									centerY,
									centerY+TRIANGLE_HEIGHT },
							    3);
				bubbleShape = new RoundRectangle2D.Double(TRIANGLE_HEIGHT, shadowInsets.top,
									  width-1-TRIANGLE_HEIGHT-shadowInsets.right, height-1-shadowInsets.top-shadowInsets.bottom,  4, 4);
				break;
			case SwingConstants.EAST:
				triangleShape = new Polygon(new int[] { x+width-TRIANGLE_HEIGHT,    x+width,   x+width-TRIANGLE_HEIGHT },
							    new int[] { centerY-TRIANGLE_HEIGHT,    centerY,  centerY+TRIANGLE_HEIGHT },
							    3);
				bubbleShape = new RoundRectangle2D.Double(shadowInsets.left, shadowInsets.top,
									  width-1-TRIANGLE_HEIGHT-shadowInsets.left, height-1-shadowInsets.top-shadowInsets.bottom,  4, 4);
				break;
			// A one-point polygon has no area, so nothing of the triangle is painted for CENTER.
			default:
				// no visible triangle
				triangleShape = new Polygon(new int[] { centerX                   },
							    new int[] { y                 },
							    1);
				bubbleShape = new RoundRectangle2D.Double(shadowInsets.left, shadowInsets.top,
									  width-1-shadowInsets.left-shadowInsets.right, height-1-shadowInsets.top-shadowInsets.bottom,  4, 4);
				break;
		}

		g.setStroke(new BasicStroke(1));


		// draw a drop-shadow around the bubble, extending past it by the
		// shadow insets on every side.
		Rectangle shadowRect = new Rectangle((int)bubbleShape.getX()-shadowInsets.left, (int)bubbleShape.getY()-shadowInsets.top,
						     (int)bubbleShape.getWidth()+shadowInsets.left+shadowInsets.right, (int)
										bubbleShape.getHeight()+shadowInsets.top+shadowInsets.bottom);
		// g.create clips the shadow to its own rectangle and translates to it, so the stretched
		// image is drawn at that rectangle's origin.
		shadowImage.drawStretchedImage(g.create(shadowRect.x, shadowRect.y,
							shadowRect.width, shadowRect.height),
					       shadowRect.width, shadowRect.height);

		// The outlines are drawn first and then filled, so the fills cover the inner half of each
		// stroke and the triangle's fill hides the bubble edge where they meet.
		g.setPaint(borderColor);
		g.draw(triangleShape);
		g.draw(bubbleShape);
		g.setPaint(triangleBackground);
		g.fillPolygon(triangleShape);
		g.setPaint(background);
		g.fill(bubbleShape);
	}

	public void setAnchorPosition(int anchorPosition) {
		this.anchorPosition=anchorPosition;
	}

}
