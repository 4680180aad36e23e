/*
 * Paints a one-line label for a model object and reports clicks to a JLinkListener. setTarget
 * stores the object that getLabelText, getMinimumSize and paintComponent2D all read. A
 * ThermometerGraph.Segment is unwrapped to its label object and adds a coloured balloon.
 * Transactions are drawn as date, description, right-aligned amount and link icon, with the date
 * column width and icon width measured once into static fields that every instance shares. Other
 * objects are drawn as plain text, underlined while the mouse-hover flag set by the listener is
 * on.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.ThermometerGraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * A custom Label class for displaying account names.
 */
public class MDLabel extends JComponent {

  private PelnoviaGUI mdGUI = null;
  private Object modelObj = null;
  private JLinkListener listener = null;
  private boolean mouseIsIn = false;
  private Image linkIcon = null;

  /** Creates a new instance of MDLabel */
  public MDLabel(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    mdGUI.getImages();
    linkIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/icons/link_arrow.png");

    MouseListener ml = new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        // For transactions only a click on the right-aligned link icon
        // activates the link; any click counts for other objects.
        if(modelObj==null || !(modelObj instanceof AbstractTxn) || evt.getX()>=getWidth()-iconWidth) {
          if(listener!=null) listener.linkActivated(modelObj, evt);
        }
      }
      public void mouseEntered(MouseEvent evt) {
        // Repaint only when the hover state really changes, which turns the text underline on or
        // off.
        if(!mouseIsIn) {
          mouseIsIn = true;
          repaint();
        }
      }
      public void mouseExited(MouseEvent evt) {
        if(mouseIsIn) {
          mouseIsIn = false;
          repaint();
        }
      }
    };
    addMouseListener(ml);
  }

  public void setTarget(Object target) {
    modelObj = target;
    validate();
    repaint();
  }

  public Object getModelObject() {
    return modelObj;
  }

  public void setLinkListener(JLinkListener listener) {
    this.listener = listener;
  }

  public Dimension getPreferredSize() {
    Dimension dim = getMinimumSize();
    // With no label text the preferred width becomes 1000 instead of the width from
    // getMinimumSize.
    if(getLabelText()==null) dim.width = 1000; // HACK
    return dim;
  }

  String getLabelText() {
    Object obj = modelObj;
    if(obj==null) return null;
    // Unwrap a segment to its label object, then use the full name for an account and
    // String.valueOf for anything else.
    if(obj instanceof ThermometerGraph.Segment) obj = ((ThermometerGraph.Segment)obj).getLabel();
    if(obj instanceof Account) return ((Account)obj).getFullAccountName();
    return String.valueOf(obj);
  }

  private FontMetrics cachedFM = null;

  public Dimension getMinimumSize() {
    if(cachedFM==null) {
      // Font metrics are looked up once and kept; if the lookup throws, the 100 x 30 defaults are
      // used and the lookup is tried again on the next call.
      try { cachedFM = getFontMetrics(getFont()); } 
      catch(Exception e) { }
    }

    int minWidth = 100;
    int minHeight = 30;

    if(cachedFM!=null) {
      int textHeight = cachedFM.getHeight()+2;

      // Find the space for the label text.
      String textLabel = getLabelText();
      if(textLabel!=null) {
        // Width is text plus line height plus 2 plus 8; e.g. text 120 px with line height 16 gives
        // 120 + 18 + 8 = 146.
        minWidth = cachedFM.stringWidth(textLabel)+textHeight+8;
      }
      minHeight = cachedFM.getHeight();
    }

    // Width is capped at 300 and height is the plain line height.
    Dimension dim = new Dimension(Math.min(300, minWidth), minHeight);
    return dim;
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if(g instanceof Graphics2D) paintComponent2D((Graphics2D)g);
  }

  private static Object shiftLock = new Object();
  private static int dateShift = -1;
  private static int iconWidth = -1;

  private void paintComponent2D(Graphics2D g) {
    FontMetrics fm = g.getFontMetrics();
    // Baseline y that leaves room for descenders: line height minus the largest descent.
    int textBase = fm.getHeight()-fm.getMaxDescent();
    g.setColor(getForeground());

    Object obj = modelObj;
    if(obj==null) {
      g.drawString("<null>", 0, textBase);
      return;
    }

    // A segment supplies the balloon colour and the actual label object.
    Color labelColor = null;
    String labelStr = null;
    if(obj instanceof ThermometerGraph.Segment) {
      ThermometerGraph.Segment segment = (ThermometerGraph.Segment)obj;
      labelColor = segment.getColor();
      obj = segment.getLabel();
    }

    // Draw the balloon and update the x placement.
    int x = 2;
    if(labelColor!=null) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int textHeight = fm.getHeight();
      g.setColor(labelColor);
      // The balloon is one line tall; e.g. line height 16 draws a 16 x 12 oval at x 4 and moves
      // the text start from 2 to 24.
      g.fillOval(x+2, 2, textHeight, textHeight-4);
      g.setColor(labelColor.darker());
      g.drawOval(x+2, 2, textHeight, textHeight-4);
      x += textHeight+6;
    } else {
      g.setColor(getForeground());
    }

    if(obj instanceof AbstractTxn) {
      AbstractTxn txn = (AbstractTxn)obj;

      // Get the date string
      CustomDateFormat fmt = mdGUI.getPreferences().getShortDateFormatter();
      String dateStr = fmt.format(txn.getDateInt());
      // The date column width is measured once as the width of a formatted fixed value plus 10 px;
      // the second check inside the lock keeps a second thread from measuring it again.
      if(dateShift<0) {
        synchronized(shiftLock) {
          // Anything >=0 is real value.
          if(dateShift<0) {
            int dateWidth = fm.stringWidth(fmt.format(88888888));
            dateShift = dateWidth + 10;
          }
        }
      }

      if(iconWidth<0) {
        // Icon width plus 4 px of padding, read from the image on the first transaction paint.
        iconWidth = linkIcon.getWidth(null);
        if(iconWidth==0) iconWidth = -1; // not loaded yet!
        iconWidth += 4;
      }

      g.drawString(dateStr, x, textBase);
      x += dateShift;

      // Draw the value right-aligned, to the left of the link icon.
      CurrencyType curr = txn.getAccount().getCurrencyType();
      String amtStr = curr.formatFancy(txn.getValue(), mdGUI.getPreferences().getDecimalChar());
      int amtW = fm.stringWidth(amtStr);
      // The amount ends where the icon area starts.
      int amtX = getWidth() - amtW - iconWidth;
      g.drawString(amtStr, amtX, textBase);
      Shape clip = g.getClip();

      // Draw the actual description
      g.clipRect(x, 0, getWidth()-x-amtW-4-iconWidth, getHeight());
      String descStr = txn.getDescription().trim();
      // An empty description falls back to the parent transaction's description.
      if(descStr.length()<=0) descStr = txn.getParentTxn().getDescription().trim();
      g.drawString(descStr, x, textBase);
      g.setClip(clip);
      int iconHeight = linkIcon.getHeight(null);
      // The icon sits 4 px inside its reserved area and is centred vertically.
      g.drawImage(linkIcon, getWidth()-iconWidth+4, getHeight()/2-iconHeight/2, null);
    } else {
      String text = getLabelText();
      if(text!=null) {
        g.drawString(text, x, textBase);
        if(mouseIsIn) {
          // Underline one pixel below the baseline across the text width, only while hovered.
          g.drawLine(x, textBase+1, x+fm.stringWidth(text), textBase+1);
        }
      }
    }
  }
}
