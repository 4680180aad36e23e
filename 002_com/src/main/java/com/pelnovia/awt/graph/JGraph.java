/*
 * Abstract Swing component that renders a GraphModel into a cached image through the subclass's
 * drawGraph and repaints from that cache. Balloon help areas added during drawing are kept in an
 * array, newest first. On each paint, the area under the pointer is drawn over a buffer copy of
 * the image. Rendering needs a positive size, so it waits until setBounds runs. A static factory
 * picks the concrete graph class from the model's type, and the image can be written as a GIF with
 * or without the balloon text.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.OutputStream;

import javax.swing.JComponent;

/**
 * A swing component for drawing graphs.
 *
 */

public abstract class JGraph extends JComponent
		implements MouseMotionListener, MouseListener {
	/**
	 * Balloon areas, newest at index 0; the array is replaced wholesale rather than modified in
	 * place.
	 */
	private BalloonHelp balloons[];
	private Image bufferImage;
	protected Image graphImage;
	protected Dimension graphSize;
	protected java.awt.Graphics bufferG;
	private java.awt.Point mousePosition;
	private boolean balloonHelpEnabled;
	private boolean dirty;

    protected GraphModel model;

	/**
	 * Constructs a new graph panel
	 */
	public JGraph(GraphModel model) {
		balloons = new BalloonHelp[0];
		bufferImage = null;
		graphImage = null;
		graphSize = null;
		mousePosition = null;
		balloonHelpEnabled = true;
		dirty = true;
        this.model = model;

		setBackground(java.awt.Color.white);
		graphSize = new Dimension(0, 0);

		addMouseListener(this);
		addMouseMotionListener(this);

		setBackground(Color.white);
		setOpaque(true);

		repaint();
	}

	/**
	 * Replaces the model and re-renders at once; at zero size the render is skipped until
	 * setBounds runs.
	 */
	protected void setNewModel(GraphModel model) {
		this.model = model;
		renderGraph();
	}

	public synchronized void writeGIF(OutputStream out) throws java.awt.AWTException, java.io.IOException {
		// graphImage is null until the first successful render.
		new com.pelnovia.awt.GIFEncoder(graphImage).Write(out);
	}

	public synchronized void writeGIFWithInfo(OutputStream out) throws java.awt.AWTException, java.io.IOException {
		int maxBalloonLines = 0;
		int maxLineWidth = 0;

		// Needs the graphics kept by a previous successful renderGraph.
		FontMetrics fm = bufferG.getFontMetrics();
		for (int i = 0; i < balloons.length; i++) {
			// for graphs
			maxBalloonLines = Math.max(maxBalloonLines, balloons[i].helpText.length);
			for (int j = 0; j < balloons[i].helpText.length; j++)
				maxLineWidth = Math.max(maxLineWidth, fm.stringWidth(balloons[i].helpText[j]));
		}

		int vertSpacing = 4;
		int horizSpacing = 10;
		int topMargin = 2;
		int botMargin = 2;
		int leftMargin = 10;
		int rightMargin = 10;

		java.awt.Image outImage = createImage(
			Math.max(graphSize.width,
			leftMargin + rightMargin + ((maxLineWidth + horizSpacing) * balloons.length)),
			graphSize.height + (leftMargin + rightMargin + (maxBalloonLines * (vertSpacing + fm.getMaxAscent() + fm.getMaxDescent())))
			);

		Graphics outG = outImage.getGraphics();
		int currentX = leftMargin;
		int currentY;
		for (int i = 0; i < balloons.length; i++) {
			currentY = fm.getMaxDescent() + fm.getMaxAscent() + topMargin;
			for (int j = 0; j < balloons[i].helpText.length; j++) {
				outG.setColor(balloons[i].dataSetColor);
				outG.drawString(balloons[i].helpText[j], currentX, currentY);
				currentY += fm.getMaxAscent() + fm.getMaxDescent() + vertSpacing;
			}
			currentX += maxLineWidth + horizSpacing;
		}
		outG.drawImage(graphImage, 0, topMargin + botMargin +
			(maxBalloonLines * (fm.getMaxAscent() + fm.getMaxDescent() + vertSpacing)), null);

		new com.pelnovia.awt.GIFEncoder(outImage).Write(out);
	}

	public void setBalloonHelpEnabled(boolean value) {
		balloonHelpEnabled = value;
		if (bufferImage != null)
			renderGraph();
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		graphSize = getSize();
		renderGraph();
	}

	public final synchronized void renderGraph() {
		// bail if its not a valid size
		if (!(graphSize.width > 0 && graphSize.height > 0))
			return;

		graphImage = createImage(graphSize.width, graphSize.height);
		if (graphImage == null)
			return;

		bufferG = graphImage.getGraphics();

		// clear the background
		super.paint(bufferG);

		drawGraph(bufferG, graphSize.width, graphSize.height, false);

		// Fresh buffer holding a copy of the graph, ready for balloon overlays.
		bufferImage = createImage(graphSize.width, graphSize.height);
		bufferImage.getGraphics().drawImage(graphImage, 0, 0, null);

		repaint();
	}

	public abstract void drawGraph(Graphics g, int width, int height, boolean threeD);

	protected void addBalloonHelpArea(BalloonHelp balloonHelp) {
		// Grows the array by one and shifts existing entries right, so the newest area sits at
		// index 0 and is tested first in update.
		BalloonHelp[] newItems = new BalloonHelp[balloons.length + 1];
		System.arraycopy(balloons, 0, newItems, 1, balloons.length);
		newItems[0] = balloonHelp;
		balloons = newItems;
	}

	protected void removeAllBalloonHelpItems() {
		balloons = new BalloonHelp[0];
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		if (!balloonHelpEnabled)
			return;
		mousePosition = e.getPoint();
		repaint();
	}

	public void mouseDragged(MouseEvent e) {
		if (!balloonHelpEnabled)
			return;
		mousePosition = e.getPoint();
		repaint();
	}

	public void mouseEntered(MouseEvent e) {
		if (!balloonHelpEnabled)
			return;
		mousePosition = e.getPoint();
		repaint();
	}

	public void mouseExited(MouseEvent e) {
		if (!balloonHelpEnabled)
			return;
		mousePosition = null;
		repaint();
	}

	public final void paint(Graphics g) {
		update(g);
	}

	public final void update(Graphics g) {
		// redraw the static image if it is null
		if (graphImage == null || bufferImage == null) {
			renderGraph();
			if (graphImage == null || bufferImage == null) // no point continuing
				return;
		}

		if (mousePosition != null) {
			// Restoring from graphImage first erases any balloon left from the previous pointer
			// position.
			Graphics bufferGraphics = bufferImage.getGraphics();
			bufferGraphics.drawImage(graphImage, 0, 0, null);

			if (balloonHelpEnabled) {
				for (int i = 0; i < balloons.length; i++) {
					if (balloons[i].isMouseInside(mousePosition)) {
						// Only the first matching area is drawn, so newer areas hide older
						// overlapping ones.
						balloons[i].handleMouseInside(bufferGraphics, mousePosition.x, mousePosition.y);
						break;
					}
				}
			}
			g.drawImage(bufferImage, 0, 0, null);

		} else {
			g.drawImage(graphImage, 0, 0, null);
		}
	}

	public Dimension getPreferredSize() {
		return new Dimension(300, 300);
	}

    public static JGraph constructGraph(GraphModel model) {
        // Types are checked in the order bar, pie, line, and the first match wins; any other model
        // yields null.
        if ( model instanceof BarGraphModel ) {
            return new JBarGraph((BarGraphModel)model);
        } else if ( model instanceof PieGraphModel) {
            return new JPieGraph((PieGraphModel)model);
        } else if ( model instanceof LineGraphModel) {
            return new JLineGraph((LineGraphModel)model);
        } else {
            return null;
        }
    }

}
