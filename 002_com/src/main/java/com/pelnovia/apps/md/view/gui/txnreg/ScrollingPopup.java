package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaLAF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * This panel is the scrolled content. showPopup wraps it in a vertical scroll pane inside a popup
 * menu, with an optional fixed panel above it.
 */
public class ScrollingPopup extends JPanel {
  
  private ScrollingPopup thisObj;
  private JPopupMenu popup = null;
  private JPanel scrollContainer = null;
  private JPanel nonScrollContainer = null;
  
  private Dimension screenSize = null;

  private int scrollIncrement = 30;
  private JScrollPane scroller = null;
  
  public ScrollingPopup() {
    // Kept so the focus runnable can reach this panel.
    thisObj = this;
    
    // Figure out how large we can be
    try {
      // The screen size query can throw, for example without a display. In that case 800x600 is
      // used.
      screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    } catch (Throwable e) {
      screenSize = null;
    }

    // Fall back to a default size
    if(screenSize == null) {
      screenSize = new Dimension(800, 600);
      System.err.println("No screen size available, using: " + screenSize);
    }

  }
  
  /**
   * set the container that won't scroll
   */
  public void setNonScrollContainer(JPanel nonScrollingPanel) {
    // Must be set before showPopup, which is the only place it is added.
    nonScrollContainer = nonScrollingPanel;
    
  }
  
  /**
   * get the scrolling container
   */
  public JPanel getScrollContainer() {
    return scrollContainer;
  }
  
  /**
   * get the scroller
   */
  public JScrollPane getScroller() {
    return scroller;
  }
  
  /**
   * change the scrolling increment
   */
  public void setScrollIncrement(int newIncrement) {
    scrollIncrement = newIncrement;
  }
  
  public synchronized void hidePopup() {
    if (popup == null)
      return;
    
    popup.setVisible(false);
  }

  /**
   * for use if you want to show the popup on a specific component
   */
  public synchronized void showPopup(Component relativeComponent, int scrollTo, int x, int y) {
    // sizing has to be fresh always
    popup = null;
    
    if (popup == null) {
      popup = new JPopupMenu();
      
      // Scrolling is vertical only; the width is capped below instead.
      scroller = new JScrollPane(this, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollContainer = new JPanel(new java.awt.BorderLayout());
      
      scroller.setBorder(null);
      
      if (nonScrollContainer != null)
        scrollContainer.add(nonScrollContainer, BorderLayout.NORTH);
      
      scrollContainer.add(scroller, BorderLayout.CENTER);
      
      scroller.getVerticalScrollBar().setUnitIncrement(scrollIncrement);
      popup.add(scrollContainer);
      scrollContainer.validate();
      validate();
    }

    Dimension popupDim = popup.getPreferredSize();

    // we're going to redefine the size - to enforce our own scroll-bar.
    // We enforce this in order to make sure there's scolling. Otherwise there's growing.
    popupDim.width = Math.max(350, popupDim.width);
    // The width is clamped to 350..600 and the height to 30..500. A preferred size of 200x900
    // becomes 350x500, so tall content scrolls instead of growing.
    popupDim.width = Math.min(600, popupDim.width);
    popupDim.height = Math.max(30, popupDim.height);
    popupDim.height = Math.min(500, popupDim.height);
    popup.setPreferredSize(popupDim);

    Point popupPoint = PelnoviaLAF.getPopupDisplayPoint(popup, relativeComponent);
    popup.show(relativeComponent, popupPoint.x, popupPoint.y);
    
    // PopupScroller moves the vertical bar by whole blocks or units; JScrollBar clamps values past
    // either end.
    MDScrollUtil.addScrolling(new PopupScroller());
      // Move focus on once the popup is showing
    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            // Runs later so focus moves only after the popup is showing.
            thisObj.nextFocus();
          }
        }); 
  }
  
  private class PopupScroller implements MDScrollable {
    
    public void scrollBlocks(int numBlocks) {
      JScrollBar sb = scroller.getVerticalScrollBar();
      sb.setValue(sb.getValue() + (numBlocks * sb.getBlockIncrement()));
    }
    
    public void scrollUnits(int numUnits) {
      JScrollBar sb = scroller.getVerticalScrollBar();
      sb.setValue(sb.getValue() + (numUnits * sb.getUnitIncrement()));
    }
    
    public java.awt.Component getComponent() {
      return popup;
    }
    
  }


}
