/*
 * Draws a one-line label for a model object that can be clicked. A transaction is laid out as
 * date, clipped description, right-aligned amount and a link arrow. Any other object is drawn as
 * text that is underlined while the mouse is over it. A chart segment is unwrapped to its label
 * and gets a colored oval in front of the text. Clicks go to the listener set by setLinkListener,
 * and sizes come from getLabelText and cached font metrics.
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

public class MDLabel extends JComponent {
  private PelnoviaGUI mdGUI = null;
  private Object modelObj = null;
  private JLinkListener listener = null;


  private boolean mouseIsIn = false;

  public MDLabel(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    mdGUI.getImages();
    linkIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/icons/link_arrow.png");

    final MouseListener ml = new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        // if it's a register entry then only clicking on the link arrow
        // will activate the link
        if (modelObj == null || !(modelObj instanceof AbstractTxn) ||
            evt.getX()>=getWidth()-iconWidth) {
          if (listener != null)
            listener.linkActivated(modelObj, evt);
        }
      }

      public void mouseEntered(MouseEvent evt) {
        if (!mouseIsIn) {
          mouseIsIn = true;
          repaint();
        }
      }

      public void mouseExited(MouseEvent evt) {
        if (mouseIsIn) {
          mouseIsIn = false;
          repaint();
        }
      }

    };
    addMouseListener(ml);

  }

  public void setTarget(final Object target) {
    modelObj = target;
    validate();
    repaint();
  }

  public Object getModelObject() {
    return modelObj;
  }

  public void setLinkListener(final JLinkListener listener) {
    this.listener = listener;
  }

  public Dimension getPreferredSize() {
    Dimension dim = getMinimumSize();
    // With no label text the preferred width becomes 1000 pixels; otherwise the preferred size
    // equals the minimum size.
    if (getLabelText()==null)
        dim.width = 1000;
    return dim;
  }

  /**
   * Unwraps a segment to its label and uses an account's full name; every other object goes
   * through String.valueOf, so a null segment label yields "null".
   */
  String getLabelText() {
    Object obj = modelObj;
    if (obj == null)
      return null;
    if (obj instanceof ThermometerGraph.Segment) {
      ThermometerGraph.Segment segment = (ThermometerGraph.Segment)obj;
      obj = segment.getLabel();
    }
    if (obj instanceof Account) {
      return ((Account)obj).getFullAccountName();
    }
    return String.valueOf(obj);
  }

  private FontMetrics cachedFM = null;
  public Dimension getMinimumSize() {
    // Font metrics are cached once they are found. If the lookup throws, the 100 by 30 default is
    // returned and the lookup is tried again on the next call.
    if (cachedFM == null) {
      try {
        cachedFM = this.getFontMetrics(this.getFont());
      } catch (final Exception e) {}
    }
    int minWidth = 100;
    int minHeight = 30;
    if (cachedFM != null) {
      int textHeight = cachedFM.getHeight()+2;
      String textLabel = getLabelText();
      if (textLabel != null)
        minWidth = cachedFM.stringWidth(textLabel)+textHeight+8;
      minHeight = cachedFM.getHeight();
    }
    return new Dimension(Math.min(300, minWidth), minHeight);
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (g instanceof Graphics2D) {
      paintComponent2D((Graphics2D)g);
    }
  }

    private static Object shiftLock = new Object();
    private static int dateShift = -1;
    private static int iconWidth = -1;
    private Image linkIcon = null;


  private void paintComponent2D(Graphics2D g) {
    FontMetrics fm = g.getFontMetrics();
    int textBase = fm.getHeight()-fm.getMaxDescent();
    g.setColor(getForeground());
    Object obj = modelObj;
    if (obj == null) {
      g.drawString("<null>", 0, textBase);
      return;
    }
    Color labelColor = null;
    String labelStr = null;
    if (obj instanceof ThermometerGraph.Segment) {
      ThermometerGraph.Segment segment = (ThermometerGraph.Segment)obj;
      labelColor = segment.getColor();
      obj = segment.getLabel();
    }
    int x = 2;
    if (labelColor != null) {
      // we might show a color here
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int h = fm.getHeight();
      g.setColor(labelColor);
      // The oval is h wide and h-4 tall, and x then moves past it plus a gap: with h = 14, x goes
      // from 2 to 2+18+2 = 22.
      g.fillOval(x+2, 2, h, h-4);
      if (mdGUI.getColors().isDarkTheme()) {
        g.setColor(labelColor.brighter());
      } else {
        g.setColor(labelColor.darker());
      }
      g.drawOval(x+2, 2, h, h-4);
      h+=4;
      x+=h+2;
    } else {
      g.setColor(getForeground());
    }
    if (obj instanceof AbstractTxn) {
      // if it's a transaction, show the date and description columns
      AbstractTxn txn = (AbstractTxn)obj;
      CustomDateFormat fmt = mdGUI.getPreferences().getShortDateFormatter();
      String dateStr = fmt.format(txn.getDateInt());
      // The width of a sample formatted date plus a 10 pixel gap is measured once under shiftLock
      // and shared by all labels; the second check inside the lock stops a repeat measurement.
      if (dateShift<0) {
        synchronized (shiftLock) {
          if (dateShift<0)
            dateShift = fm.stringWidth(fmt.format(88888888))+10;
        }
      }
      if (iconWidth<0) {
        // The icon width plus 4 pixels of padding is cached for all labels, so a width of 12
        // becomes 16; a reported 0 first becomes -1 and then 3.
        iconWidth = linkIcon.getWidth(null);
        if (iconWidth==0)
          iconWidth = -1;
        iconWidth+=4;
      }
      g.drawString(dateStr, x, textBase);
      x+=dateShift;

      CurrencyType curr = txn.getAccount().getCurrencyType();

      String amtStr = curr.formatFancy(txn.getValue(), mdGUI.getPreferences().getDecimalChar());
      int amtW = fm.stringWidth(amtStr);
      int amtX = getWidth()-amtW-iconWidth;
      g.drawString(amtStr, amtX, textBase);

      Shape clip = g.getClip();
      // Limits the description to the space between the date column and the amount, minus a 4
      // pixel gap, so long text cannot draw over the amount.
      g.clipRect(x, 0, getWidth()-x-amtW-4-iconWidth, getHeight());

      String descStr = txn.getDescription().trim();
      // An empty description falls back to the parent transaction's description.
      if (descStr.length()<=0)
        descStr = txn.getParentTxn().getDescription().trim();
      g.drawString(descStr, x, textBase);

      // The clip is restored before the arrow is drawn, because the arrow lies outside the
      // description area.
      g.setClip(clip);
      int iconHeight = linkIcon.getHeight(null);
      g.drawImage(linkIcon, getWidth()-iconWidth+4, getHeight()/2-iconHeight/2, null);
    } else {
      // text should only be underlined if the user hovers the mouse over it
      String text = getLabelText();
      if (text != null) {
        g.drawString(text, x, textBase);
        if (mouseIsIn) {
          // The underline sits one pixel below the baseline and spans the text width.
          g.drawLine(x, textBase+1, x+fm.stringWidth(text), textBase+1);
        }
      }
    }
  }

}
