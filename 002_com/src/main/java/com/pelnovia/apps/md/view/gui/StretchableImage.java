/*
 * Draws an image scaled to any size while keeping its borders crisp, by splitting it into nine
 * pieces. setInsets cuts the original into four corners, four edges and a center;
 * drawStretchedImage then draws the corners at their own size, stretches the top and bottom edges
 * only horizontally, stretches the left and right edges only vertically, and stretches the center
 * both ways. The constructor calls setInsets, so the pieces and insets are ready before any
 * drawing.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;

// class for managing a stretchable image with insets for stretchable sections
class StretchableImage {
	/**
	 * A corner or edge piece is null when the inset on its side is zero; the center is always set.
	 */
	BufferedImage topLeft, topRight, top, bottomLeft, bottomRight, bottom, left, right, center;
	BufferedImage originalImage;
	Insets insets = null;

	// takes the image and a set of insets (which demarcate the stretchable regions)
	StretchableImage(BufferedImage img, Insets in) {
		this.originalImage = img;
		setInsets(in);
	}

	public void setInsets(Insets in) {
		// A private copy, so the caller changing its Insets later cannot shift the drawing away
		// from the cut pieces.
		this.insets = new Insets(in.top, in.left, in.bottom, in.right);
		BufferedImage img = originalImage;
		topLeft = in.top > 0 && in.left > 0 ? img.getSubimage(0, 0, in.left, in.top) : null;
		top = in.top > 0 ? img.getSubimage(in.left, 0, Math.max(0, img.getWidth() - in.left - in.right), in.top) : null;
		topRight = in.top > 0 && in.right > 0 ? img.getSubimage(img.getWidth() - in.right, 0, in.right, in.top) : null;
		left = in.left > 0 ? img.getSubimage(0, in.top, in.left, img.getHeight() - in.top - in.bottom) : null;
		// If the left and right insets together exceed the image width (or top and bottom exceed
		// its height), getSubimage throws.
		center = img.getSubimage(in.left, in.top, img.getWidth() - in.left - in.right, img.getHeight() - in.top - in.bottom);
		right = in.right > 0 ? img.getSubimage(img.getWidth() - in.right, in.top, in.right, img.getHeight() - in.top - in.bottom) : null;
		bottomLeft = in.bottom > 0 && in.left > 0 ? img.getSubimage(0, img.getHeight() - in.bottom, in.left, in.bottom) : null;
		bottom = in.bottom > 0 ? img.getSubimage(in.left, img.getHeight() - in.bottom, img.getWidth() - in.left - in.right, in.bottom) : null;
		bottomRight = in.bottom > 0 && in.right > 0 ? img.getSubimage(img.getWidth() - in.right, img.getHeight() - in.bottom, in.right, in.bottom) : null;
	}

	// draws the component stretched to the specific width/height
	void drawStretchedImage(Graphics g, int width, int height) {
		// With a width of 100, a height of 40 and all insets 5, this point is (95, 35), and the
		// center fills the 90x30 area starting at (5, 5).
		Point bottomRightPt = new Point(width - insets.right, height - insets.bottom);
		// draw the center
		g.drawImage(center, insets.left, insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom, null);
		// draw the top, bottom, left and right edges
		if (top != null) g.drawImage(top, insets.left, 0, width - insets.left - insets.right, insets.top, null);
		if (bottom != null) g.drawImage(bottom, insets.left, bottomRightPt.y, width - insets.left - insets.right, insets.bottom, null);
		if (left != null) g.drawImage(left, 0, insets.top, insets.left, height - insets.bottom - insets.top, null);
		if (right != null) g.drawImage(right, bottomRightPt.x, insets.top, insets.right, height - insets.bottom - insets.top, null);
		// draw the corners
		if (topLeft != null) g.drawImage(topLeft, 0, 0, insets.left, insets.top, null);
		if (bottomLeft != null) g.drawImage(bottomLeft, 0, bottomRightPt.y, insets.left, insets.bottom, null);
		if (topRight != null) g.drawImage(topRight, bottomRightPt.x, 0, insets.right, insets.top, null);
		if (bottomRight != null) g.drawImage(bottomRight, bottomRightPt.x, bottomRightPt.y, insets.right, insets.bottom, null);
	}
}
