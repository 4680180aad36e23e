package com.pelnovia.awt;

import com.pelnovia.apps.md.view.gui.MDColors;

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
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A slim scroll bar. The thumb is a rounded rectangle in the MDColors scrollThumb colour, the
 * arrow buttons are replaced by borderless buttons, and the thumb can be hidden.
 */
public class TIKScrollBarUI
  extends BasicScrollBarUI
{
  private static final int SCROLL_BAR_ALPHA_ROLLOVER = 150;
  private static final int SCROLL_BAR_ALPHA = 100;
  private static final int THUMB_BORDER_SIZE = 0;
  private static final int THUMB_SIZE = 8;
  private static final int MIN_THUMB_LENGTH = 32;
  private int dh = 0;
  

  private static final int ARC_RADIUS = 6;
  

  private boolean visible = true;
  private Color trackColor = null;
  

  public TIKScrollBarUI(JComponent mainViewport) {
    if ((mainViewport instanceof JTable)) {
      dh = -18;
    }
  }
  
  protected Dimension getMinimumThumbSize()
  {
    // Orientation 1 is vertical. The thumb is at least 8 px across and 32 px along the bar.
    if (scrollbar.getOrientation() == 1) {
      return new Dimension(8, 32);
    }
    return new Dimension(32, 8);
  }
  
  public static ComponentUI createUI(JComponent c)
  {
    return new TIKScrollBarUI(c);
  }
  
  /**
   * The bar is 10 px across, with 48 px along it.
   */
  public Dimension getPreferredSize(JComponent c) {
    if (scrollbar.getOrientation() == 1) {
      return new Dimension(10, 48);
    }
    return new Dimension(48, 10);
  }
  
  /**
   * This hides only the thumb, and the track still paints. The caller must repaint for the change
   * to show.
   */
  public void setVisible(boolean newVisibility)
  {
    visible = newVisibility;
  }
  
  protected JButton createDecreaseButton(int orientation) {
    return new TIKScrollBarButton();
  }
  
  protected JButton createIncreaseButton(int orientation)
  {
    return new TIKScrollBarButton();
  }
  
  protected void paintTrack(Graphics graphics, JComponent c, Rectangle trackBounds) {
    MDColors.getSingleton();
    scrollbar.getOrientation();
    Graphics2D g = (Graphics2D)graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The track is cleared, then filled with trackColor, or with the component background when
    // trackColor is null.
    g.clearRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    
    Color bgColor = trackColor;
    if (bgColor == null)
      bgColor = c.getBackground();
    if (bgColor != null) {
      g.setColor(bgColor);
      g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }
    
    if (!c.isVisible()) {
      return;
    }
  }
  

  protected void paintThumb(Graphics g, JComponent c, Rectangle bounds)
  {
    if (!visible) {
      return;
    }
    
    MDColors colors = MDColors.getSingleton();
    int orientation = scrollbar.getOrientation();
    // The thumb is inset 1 px on each side across the bar and 6 px at each end along it. For
    // example, vertical bounds (0,20,10,100) draw at (1,26) with size 8x88.
    int widthShift = orientation == 1 ? -2 : -12;
    int heightShift = orientation == 1 ? -12 : -2;
    int xShift = orientation == 1 ? 1 : 6;
    int yShift = orientation == 1 ? 6 : 1;
    Graphics2D graphics2D = (Graphics2D)g.create();
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics2D.setColor(colors.scrollThumb);
    graphics2D.fillRoundRect(bounds.x + xShift, bounds.y + yShift, bounds.width + widthShift, bounds.height + heightShift, 6, 6);
    

    graphics2D.dispose();
  }
  

  public Color getTrackColor()
  {
    return trackColor;
  }
  
  public void setTrackColor(Color trackColor) {
    this.trackColor = trackColor;
  }
  
  /**
   * Arrow buttons with no border, no focus painting and no keyboard focus.
   */
  private static class TIKScrollBarButton extends JButton
  {
    private TIKScrollBarButton()
    {
      setOpaque(false);
      setFocusable(false);
      setFocusPainted(false);
      setBorderPainted(false);
      setBorder(BorderFactory.createEmptyBorder());
    }
  }
  
  /**
   * The thumb stays hidden until the mouse enters containerView or one of its components. Only
   * components present at this call get the listener; ones added later do not.
   */
  public static void setupMouseListenerToAutoHideScrollBar(JComponent containerView, final JScrollPane scrollPane, final TIKScrollBarUI scrollBarUI)
  {
    scrollBarUI.setVisible(false);
    MouseListener ml = new MouseAdapter() {
      public void mouseEntered(MouseEvent event) {
        scrollBarUI.setVisible(true);
        scrollPane.repaint();
      }
      
      public void mouseExited(MouseEvent event) {
        // Moving from the container onto a child also fires an exit. The thumb stays shown while
        // the point under the mouse is still inside containerView.
        Component c = SwingUtilities.getDeepestComponentAt(event.getComponent(), event.getX(), event.getY());
        
        if ((c == null) || (!SwingUtilities.isDescendingFrom(c, containerView))) {
          scrollBarUI.setVisible(false);
          scrollPane.repaint();
        }
      }
    };
    addMouseListenerToSubviews(containerView, ml);
    containerView.addMouseListener(ml);
  }
  
  /**
   * Gives both bars of the scroll pane thumbs that show only while the mouse is over the view, on a
   * track of the given colour.
   */
  public static void registerViewForDisappearingThumbs(JScrollPane scrollPane, JComponent view, Color trackColor)
  {
    for (javax.swing.JScrollBar bar : new javax.swing.JScrollBar[] { scrollPane.getVerticalScrollBar(), scrollPane.getHorizontalScrollBar() }) {
      if (bar == null) continue;
      TIKScrollBarUI scrollBarUI = new TIKScrollBarUI(view);
      scrollBarUI.setTrackColor(trackColor);
      bar.setUI(scrollBarUI);
      setupMouseListenerToAutoHideScrollBar(view, scrollPane, scrollBarUI);
    }
  }

  /**
   * Adds the listener to every descendant. Calling this twice adds it twice.
   */
  public static void addMouseListenerToSubviews(Container container, MouseListener ml)
  {
    for (Component subcomp : container.getComponents()) {
      subcomp.addMouseListener(ml);
      if ((subcomp instanceof Container)) {
        addMouseListenerToSubviews((Container)subcomp, ml);
      }
    }
  }
}
