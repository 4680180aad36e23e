/*
 * Swing scroll bar look that paints a thin rounded thumb, an optional flat track and blank arrow
 * buttons. The thumb is drawn only while the visible flag is set.
 * setupMouseListenerToAutoHideScrollBar clears that flag and attaches one mouse listener to a view
 * and its current descendants. The thumb then appears while the pointer is over the view and
 * disappears once the pointer leaves the view's tree, and each change repaints the scroll pane so
 * the flag takes effect.
 */
package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class TIKScrollBarUI 
	extends BasicScrollBarUI
{
	// alpha for bar when mouse is hovering over the tracking card
	private static final int SCROLL_BAR_ALPHA_ROLLOVER = 150;
	// alpha for the tracking part of scrollbar
	private static final int SCROLL_BAR_ALPHA = 100;
	// the size of the scrollbar thumb
	private static final int THUMB_BORDER_SIZE = 0;
	/**
	 * Thumb thickness in pixels; it sets both the bar's preferred thickness and the inset of the
	 * painted thumb.
	 */
	private static final int THUMB_SIZE = 8;

	// the thumb color
	public static Color THUMB_COLOR = new Color(0xf9f9fa);
	
	
	private int dh = 0;
	
	// scroll bar arc
	private static final int ARC_RADIUS = 6;
	
	// remember for painting
	private boolean visible = true;
	
	/**
	 * Null leaves the track unpainted, so whatever lies behind the bar shows through.
	 */
	private Color backgroundColor = null;
	private Color thumbColor = Color.gray;
	private Color trackColor = null;
	
	public TIKScrollBarUI(JComponent mainViewport) {
		 super();
		 // offset used when the viewport is a table
		 if(mainViewport instanceof JTable) {
			 dh = -18;
		 }
	}
	
	@Override
	public Dimension getPreferredSize(JComponent c) {
		// Thickness is 8 + 0 + 2 = 10 px and length is six thumbs (48 px), swapped between
		// vertical and horizontal bars.
		return (scrollbar.getOrientation() == JScrollBar.VERTICAL ? new Dimension(THUMB_SIZE + THUMB_BORDER_SIZE + 2, THUMB_SIZE * 6) : new Dimension(THUMB_SIZE * 6, THUMB_SIZE + THUMB_BORDER_SIZE + 2));
	}
	
    /**
     * Force the scrollbar visibility from the MouseListener (@see setupMouseListenerToAutoHideScrollBar())
     * @param newVisibility whether the thumb is painted
     */
	public void setVisible(boolean newVisibility) {
		// Only affects painting; callers repaint afterwards to show the change.
		visible = newVisibility;
	}
	
	@Override
	protected JButton createDecreaseButton(int orientation) {
	    // Arrow buttons are replaced by blank, unfocusable ones so only the track and thumb show.
	    return new TIKScrollBarButton();
	}
	
	@Override
	protected JButton createIncreaseButton(int orientation) {
	    return new TIKScrollBarButton();
	}
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	@Override
	protected void paintTrack(Graphics graphics, JComponent c, Rectangle trackBounds) {
	    // With no background color, nothing at all is painted for the track.
	    if(backgroundColor == null)
	    	return;
	    
	    graphics.setColor(backgroundColor);
		graphics.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
		
		if(trackColor == null)
			return;
		
		int orientation = scrollbar.getOrientation();
		
	    Graphics2D g = (Graphics2D) graphics.create();
	    
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g.clearRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
	    
	    g.setColor(backgroundColor);
	    g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
	    
	    if(!c.isVisible())
	    	return;
	    
		g.setColor(trackColor);
		
		int widthShift = (orientation == JScrollBar.VERTICAL ? -2 : -(THUMB_SIZE+4));
		int heightShift = (orientation == JScrollBar.VERTICAL ? -(THUMB_SIZE+4) : -2);
		int xShift = (orientation == JScrollBar.VERTICAL ? 0 : 6);
		int yShift = (orientation == JScrollBar.VERTICAL ? 6 : 0);
		g.fillRoundRect(trackBounds.x+xShift, trackBounds.y+yShift, trackBounds.width+widthShift, trackBounds.height+heightShift, ARC_RADIUS, ARC_RADIUS);
	}
	
	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle bounds) {
		if(!visible)
	        return;
		
		int orientation = scrollbar.getOrientation();
		
		// A vertical thumb is inset 6 px from each end (y + 6, height - 12) and drawn 2 px
		// narrower; a horizontal thumb gets the same insets along x.
		int widthShift = (orientation == JScrollBar.VERTICAL ? -2 : -(THUMB_SIZE+4));
		int heightShift = (orientation == JScrollBar.VERTICAL ? -(THUMB_SIZE+4) : -2);
		int xShift = (orientation == JScrollBar.VERTICAL ? 0 : 6);
		int yShift = (orientation == JScrollBar.VERTICAL ? 6 : 0);
	
		// Draws on a copy and disposes it, so the antialiasing hint and color don't leak into
		// later painting.
		Graphics2D graphics2D = (Graphics2D) g.create();
	    
	    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    // Uses the shared static color, so changing THUMB_COLOR changes the thumb of every
	    // instance.
	    graphics2D.setColor(THUMB_COLOR);
	    graphics2D.fillRoundRect(bounds.x+xShift, bounds.y+yShift, bounds.width+widthShift, bounds.height+heightShift, ARC_RADIUS, ARC_RADIUS);
	    graphics2D.dispose();
	}
	
	/**
	 * Transparent, borderless arrow button that takes no focus.
	 */
	private static class TIKScrollBarButton extends JButton {
	    
	    private TIKScrollBarButton() {
	    	setOpaque(false);
	        setFocusable(false);
	        setFocusPainted(false);
	        setBorderPainted(false);
	        setBorder(BorderFactory.createEmptyBorder());
	    }
	}
	
	public static void setupMouseListenerToAutoHideScrollBar(JComponent containerView, final JScrollPane scrollPane, final TIKScrollBarUI scrollBarUI) {       
        // The thumb starts hidden until the pointer first enters the view.
        scrollBarUI.setVisible(false);
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
               scrollBarUI.setVisible(true);
               scrollPane.repaint();
            }
           
            @Override
            public void mouseExited(MouseEvent event) {
                // Hides only when the exit point, in the source component's coordinates, finds no
                // component or one outside containerView; moving from the view onto one of its
                // children therefore keeps the thumb shown.
                Component c = SwingUtilities.getDeepestComponentAt(event.getComponent(), event.getX(), event.getY());
                if(c == null || !SwingUtilities.isDescendingFrom(c, containerView)) {
                    scrollBarUI.setVisible(false);
                    scrollPane.repaint();
                }
            }
        };
        // The listener reaches only the descendants present now; components added later don't
        // receive it.
        addMouseListenerToSubviews(containerView, ml);
        containerView.addMouseListener(ml);
    }
 
    /**
     * Recursively adds the listener depth-first to every descendant, but not to the container
     * itself.
     */
    public static void addMouseListenerToSubviews(Container container, MouseListener ml) {
        for(Component subcomp : container.getComponents()) {
            subcomp.addMouseListener(ml);
            if(subcomp instanceof Container) {
                addMouseListenerToSubviews((Container) subcomp, ml);
            }
        }
    }
}
