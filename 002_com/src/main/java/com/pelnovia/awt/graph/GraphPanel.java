/*
 * Abstract Swing component that draws a graph once into an off-screen image and then reuses that
 * image on every paint. renderGraph sizes the image from the component bounds and asks the
 * subclass's drawGraph to paint into it. While drawing, the subclass registers balloon help areas.
 * Mouse events record the pointer position, and update overlays the balloon under the pointer onto
 * a buffer copy of the image. Data sets and their colours are kept in order, and the graph can be
 * exported as a GIF, optionally with every balloon's text laid out in columns above it.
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
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

public abstract class GraphPanel extends JComponent implements MouseMotionListener, MouseListener {
    /**
     * Balloon help areas registered by the subclass, newest first; update shows only the first one
     * that contains the pointer.
     */
    private Vector balloonHelpItems;
    private Vector dataSets;
    /**
     * Working copy of graphImage that balloons are painted over, so graphImage itself stays free
     * of overlays; also the source for writeGIF.
     */
    private Image bufferImage;
    /**
     * Static rendering from renderGraph; null until the component has a positive size and
     * createImage succeeds.
     */
    protected Image graphImage;
    protected Dimension graphSize;
    protected java.awt.Graphics bufferG;
    /**
     * Last pointer location inside the component, or null once it leaves, which makes update draw
     * the plain graph.
     */
    private java.awt.Point mousePosition;
    private boolean balloonHelpEnabled;
    protected boolean threeD;
    private boolean dirty;

    /**
     * Constructs a new graph panel
     */
    public GraphPanel() {
        balloonHelpItems = new Vector();
        dataSets = new Vector();
        bufferImage = null;
        graphImage = null;
        graphSize = null;
        mousePosition = null;
        balloonHelpEnabled = true;
        threeD = true;
        dirty = true;

        setBackground(java.awt.Color.white);
        // A zero size makes renderGraph return at once until setBounds supplies a real size.
        graphSize = new Dimension(0, 0);

        addMouseListener(this);
        addMouseMotionListener(this);

        repaint();
    }

    public boolean isThreeD() {
        return this.threeD;
    }

    public synchronized void writeGIF(OutputStream out) throws java.awt.AWTException, java.io.IOException {
        // Exports the buffer as last painted, so it may still carry a balloon drawn for the
        // current pointer position.
        new com.pelnovia.awt.GIFEncoder(bufferImage).Write(out);
    }

    public synchronized void writeGIFWithInfo(OutputStream out) throws java.awt.AWTException, java.io.IOException {
        BalloonHelp bhelp;
        int numberOfBalloons = 0;
        int maxBalloonLines = 0;
        int maxLineWidth = 0;

        // Font metrics come from the graphics kept by the last render, so a successful renderGraph
        // must come before this call.
        FontMetrics fontMetrics = bufferG.getFontMetrics();

        Enumeration en = balloonHelpItems.elements();
        while (en.hasMoreElements()) {
            bhelp = (BalloonHelp) en.nextElement();

            //for graphs
            numberOfBalloons++;
            maxBalloonLines = Math.max(maxBalloonLines, bhelp.helpText.length);
            for (int i = 0; i < bhelp.helpText.length; i++) {
                maxLineWidth = Math.max(maxLineWidth, fontMetrics.stringWidth(bhelp.helpText[i]));
            }
        }

        int vertSpacing = 4;
        int horizSpacing = 10;
        int topMargin = 2;
        int botMargin = 2;
        int leftMargin = 10;
        int rightMargin = 10;

        java.awt.Image outImage = createImage(
                Math.max(graphSize.width, leftMargin + rightMargin +
                        ((maxLineWidth + horizSpacing) * numberOfBalloons)),
                graphSize.height + (leftMargin + rightMargin + (maxBalloonLines * (vertSpacing + fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent())))
        );

        Graphics outG = outImage.getGraphics();
        int currentX = leftMargin;
        int currentY = 0;
        Enumeration en1 = balloonHelpItems.elements();
        while (en1.hasMoreElements()) {
            bhelp = (BalloonHelp) en1.nextElement();

            // Each balloon's column restarts at the top, with its first baseline one line height
            // plus the top margin down.
            currentY = fontMetrics.getMaxDescent() + fontMetrics.getMaxAscent() + topMargin;
            for (int line = 0; line < bhelp.helpText.length; line++) {
                outG.setColor(bhelp.dataSetColor);
                outG.drawString(bhelp.helpText[line], currentX, currentY);
                currentY += fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + vertSpacing;
            }
            currentX += maxLineWidth + horizSpacing;
        }
        outG.drawImage(bufferImage, 0, topMargin + botMargin + (maxBalloonLines * (fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + vertSpacing)), null);

        new com.pelnovia.awt.GIFEncoder(outImage).Write(out);
    }

    public void setThreeD(boolean val) {
        threeD = val;
        // Before the first successful render there is nothing to refresh; the first paint renders
        // anyway.
        if (bufferImage != null) {
            renderGraph();
        }
    }

    public void setBalloonHelpEnabled(boolean value) {
        balloonHelpEnabled = value;

        if (bufferImage != null) {
            renderGraph();
        }
    }

    public synchronized void addDataSetGraph(DataSet dataSet, Color color) {
        // sortAscending is called on the caller's data set before it is stored with its colour.
        dataSet.sortAscending();
        dataSets.addElement(new DataSetInfo(dataSet, color));
    }

    public synchronized void removeAllDataSets() {
        dataSets.removeAllElements();
        // Balloon areas describe the drawn data, so they are discarded with it; nothing is
        // re-rendered here.
        removeAllBalloonHelpItems();
    }

    public int getNumDataSets() {
        return dataSets.size();
    }

    public DataSet getDataSet(int i) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException outside 0..getNumDataSets()-1;
        // getColor behaves the same.
        return (DataSet) ((DataSetInfo) dataSets.elementAt(i)).dataSet;
    }


    public Color getColor(int i) {
        return ((DataSetInfo) dataSets.elementAt(i)).color;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Every resize rebuilds both images at the new dimensions.
        graphSize = getSize();
        renderGraph();
    }

    public final synchronized void renderGraph() {
        // bail if its not a valid size
        if (!(graphSize.width > 0 && graphSize.height > 0))
            return;

        // Component.createImage returns null while the component is not displayable, so rendering
        // waits for a later call.
        graphImage = createImage(graphSize.width, graphSize.height);
        if (graphImage == null)
            return;

        // Kept so writeGIFWithInfo can measure text with the rendering font.
        bufferG = graphImage.getGraphics();

        drawGraph(graphImage.getGraphics(), graphSize.width, graphSize.height, false);

        bufferImage = createImage(graphImage.getWidth(null), graphImage.getHeight(null));
        bufferImage.getGraphics().drawImage(graphImage, 0, 0, null);

        repaint();
    }

    public abstract void drawGraph(Graphics g, int width, int height, boolean threeD);

    protected void addBalloonHelpArea(BalloonHelp balloonHelp) {
        // Inserted at the front, so where areas overlap, the most recently added one wins in
        // update.
        balloonHelpItems.insertElementAt(balloonHelp, 0);
    }

    protected void removeAllBalloonHelpItems() {
        balloonHelpItems.removeAllElements();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        if (!balloonHelpEnabled) {
            return;
        }

        mousePosition = e.getPoint();
        repaint();
    }

    public void mouseDragged(MouseEvent e) {
        if (!balloonHelpEnabled) {
            return;
        }

        mousePosition = e.getPoint();
        repaint();
    }

    public void mouseEntered(MouseEvent e) {
        if (!balloonHelpEnabled) {
            return;
        }

        mousePosition = e.getPoint();
        repaint();
    }

    public void mouseExited(MouseEvent e) {
        if (!balloonHelpEnabled) {
            return;
        }

        // Clearing the position makes the next paint show the graph without any balloon.
        mousePosition = null;
        repaint();
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void update(Graphics g) {
        BalloonHelp bhelp;

        // redraw the static image if it is null
        if (graphImage == null) {
            renderGraph();
            if (graphImage == null) // no point continuing
                return;
        }

        // redraw the buffer image if it is null
        if (bufferImage == null) {
            renderGraph();
            if (bufferImage == null)
                return;
        }

        if (mousePosition != null) {
            // The buffer is restored from graphImage on every paint, erasing the balloon drawn for
            // the previous pointer position.
            Graphics bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.drawImage(graphImage, 0, 0, null);

            if (balloonHelpEnabled) {
                Enumeration en = balloonHelpItems.elements();
                while (en.hasMoreElements()) {
                    bhelp = (BalloonHelp) en.nextElement();

                    if (bhelp.isMouseInside(mousePosition)) {
                        bhelp.handleMouseInside(bufferGraphics, mousePosition.x, mousePosition.y);
                        // Only the first area containing the pointer is drawn.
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
}
