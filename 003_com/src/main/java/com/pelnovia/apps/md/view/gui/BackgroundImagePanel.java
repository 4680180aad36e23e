/*
 * Paints a panel's background from one of three sources, checked in a fixed order: a Paint fill,
 * then a StretchableImage, then a BufferedImage tiled from the top-left corner. When none is set,
 * or after setBackgroundEnabled(false), normal JPanel painting runs. The setters only store values
 * and never repaint, so callers must trigger a repaint themselves.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/* JPanel that can have an image in the background! */

public class BackgroundImagePanel extends JPanel {
	
	private BufferedImage backgroundImage;
	private StretchableImage stretchableImage = null;
	private Paint backgroundPaint = null;
	private boolean backgroundEnabled = true;
	
	public BackgroundImagePanel(LayoutManager mgr) {
		super(mgr);
	}

	
	public BackgroundImagePanel(LayoutManager mgr, String resourcePath) {
		super(mgr);
		loadImageFromResource(resourcePath);
	}

	
	public BackgroundImagePanel(LayoutManager mgr, Paint backgroundPaint) {
		super(mgr);
		setBackgroundPaint(backgroundPaint);
	}
	
	
	/**
	 * The path is resolved relative to this class. Any failure, including a missing resource (a
	 * null URL makes ImageIO.read throw), leaves backgroundImage null, so painting falls through
	 * to the next case.
	 */
	public void loadImageFromResource(String resourcePath) {
		try {
			backgroundImage = ImageIO.read(getClass().getResource(resourcePath));
		} catch (Exception ex) {
			System.err.println("Couldn't load image");
			backgroundImage = null;
		}
	}
	
	
	public void setBackgroundImage(BufferedImage newBackground) {
		backgroundImage = newBackground;
	}
	
	
	public void setStretchableBackgroundImage(StretchableImage newBackground) {
		stretchableImage = newBackground;
	}
	
	
	public void setBackgroundEnabled(boolean enabled) {
		backgroundEnabled = enabled;
	}
	
	
	public Paint getBackgroundPaint() { return backgroundPaint; }
	public void setBackgroundPaint(Paint backgroundPaint) { this.backgroundPaint = backgroundPaint; }
	
	
	/**
	 * When a custom background is drawn, super.paintComponent is skipped, so the panel's own
	 * background colour is not filled.
	 */
	@Override
	public void paintComponent(Graphics g) {
		if (! backgroundEnabled) {
			super.paintComponent(g);
			return;
		}
		
		int panelWidth = getSize().width;
		int panelHeight = getSize().height;
		
		Paint bgPaint = backgroundPaint;
		
		// The Paint is used only with a Graphics2D; otherwise the stretchable or tiled image is
		// tried instead.
		if (bgPaint != null && g instanceof Graphics2D) {
			((Graphics2D) g).setPaint(bgPaint);
			g.fillRect(0, 0, panelWidth, panelHeight);
		} else
		if (stretchableImage != null) {
			stretchableImage.drawStretchedImage(g, panelWidth, panelHeight);
		} else
		if (backgroundImage != null) {
			// A 100x40 image on a 250x90 panel is drawn at x = 0, 100, 200 and y = 0, 40, 80,
			// which gives 9 copies, with the last row and column clipped by the panel edge.
			int width = backgroundImage.getWidth();
			int height = backgroundImage.getHeight();
	        // tile the main panel background
	        for (int x = 0; x < panelWidth; x += width)
	            for (int y = 0; y < panelHeight; y += height)
	                g.drawImage(backgroundImage, x, y, width, height, null);			
		} else {
			// no background specified, call superclass method
			super.paintComponent(g);
		}
	}

	
}
