/*
 * Paints a JProgressBar as a rounded "thermometer". The rounded shape is filled from the left up
 * to the progress amount in the bar's foreground colour, then outlined. A faint vertical marker is
 * drawn at the 100% point whenever the bar's maximum exceeds 1000, and the bar's text is drawn at
 * the left in the default text colour. The code assumes bar values are scaled so that 1000 units
 * mean 100%. Only determinate painting is overridden, and the antialiasing hint, clip and paint
 * are restored after use.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.MDColors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class BudgetBarUI extends BasicProgressBarUI {
  
  private static final float LIGHTER_ADJUST = 0.4f;
  
  private Color getEmptyFillColor() {
    return progressBar.getBackground();
  }
  
  private MDColors colors = MDColors.getSingleton();
  /**
   * Translucent grey (alpha 64), so the 100% marker shows faintly over both the filled and empty
   * parts.
   */
  private Color markerLineColor = new Color(128,128,128,64); 
  /** Colour of the bar's outline; the bar's foreground when none is set. */
  private Color outlineColor = null;

  public void setOutlineColor(Color color) {
    outlineColor = color;
  }
  
  /**
   * Paint the UI
   */
  protected void paintDeterminate(Graphics g, JComponent c) {
    // Without Graphics2D nothing at all is painted, including the text.
    if( !(g instanceof Graphics2D) ) { return; }
    
    final Insets insets = progressBar.getInsets(); // area for border
    final int barRectWidth = progressBar.getWidth() - (insets.right + insets.left);
    final int barRectHeight = progressBar.getHeight() - (insets.top + insets.bottom);
    // Bars taller than 14px get a 2px outline; smaller ones get 1px.
    final float strokeWidth = barRectHeight > 14 ? 2f : 1f;
    
    if(barRectWidth <= 0 || barRectHeight <= 0) { return; }
    
    // amount of progress to draw
    final int amountFull = getAmountFull(insets, barRectWidth, barRectHeight);
    // position of the marker for 100%
    final int amount100;
    // A maximum above 1000 means the bar exceeds 100%, so the marker goes at 1000/maximum of the
    // width. Example: width 200 and maximum 1500 give a marker at x=133.
    if( progressBar.getMaximum() > 1000 ) {
      amount100 = (int) Math.round(barRectWidth * 1000.0 / progressBar.getMaximum());
    } else {
      amount100 = -1;
    }
    
    Graphics2D g2 = (Graphics2D) g;
    
    final float rectHeight = barRectHeight - strokeWidth;
    // Used as both the shape's height and its arc size. Example: a height of 16 gives stroke 2 and
    // arcRadius 13, so the shape is 13px tall with 14×13 corner arcs.
    final float arcRadius = barRectHeight - strokeWidth - 1f;

    Object oldHint = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON );
    
    // Inset 2px left and 1px top and narrowed by 6px, so the stroked outline stays inside the bar.
    RoundRectangle2D thermo = new RoundRectangle2D.Float(insets.left+2,insets.top+1,barRectWidth-6f,arcRadius,arcRadius+1f,arcRadius);

    Paint oldPaint = g2.getPaint();
    Rectangle oldClip = g2.getClipBounds();
    // Clipping to amountFull fills only the progress part: the left end keeps its rounded cap and
    // the right edge of the fill is cut square.
    g2.clipRect(insets.left,insets.top,amountFull,barRectHeight);
    g2.setPaint(progressBar.getForeground());
    g2.fill(thermo);
    // restore clip and paint
    g2.setClip(oldClip);
    g2.setPaint(oldPaint);
    
    // draw 100% line
    if(amount100 > 0) {
      g2.setColor(markerLineColor);
      // Trims the marker to the vertical span that lies inside the rounded shape at that x.
      int yTop = getLineTop(amount100, insets.top, barRectHeight, thermo);
      int yBottom = getLineBottom(amount100, insets.top, barRectHeight, thermo);
      g2.drawLine(amount100, yTop, amount100, yBottom);
      }
    
    g2.setPaint(outlineColor != null ? outlineColor : progressBar.getForeground());
    g2.setStroke( new BasicStroke(strokeWidth) );
    g2.draw(thermo);

    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldHint );
    
    if (progressBar.isStringPainted()) {
      // Shifts the text right by the shape's height so it clears the rounded left cap.
      paintString(g, insets.left + (int) rectHeight, insets.top, barRectWidth, barRectHeight, insets.left, amountFull);
    }
    
  }
  
  /**
   * Walks down from top until the point at x lies inside the shape. If nothing is found before the
   * third argument, it returns top and the line starts at the bar's top.
   */
  private int getLineTop(int xAt100, int top, int bottom, Shape thermo) {
    int result = top;
    while(!thermo.contains(xAt100,result)) { 
      if( ++result >= bottom ) { 
        return top;
      } 
    } 
    return result;
  }

  /**
   * Mirror of getLineTop: walks up from the third argument and falls back to it if no inside point
   * is found.
   */
  private int getLineBottom(int xAt100, int top, int bottom, Shape thermo) {
    int result = bottom;
    while(!thermo.contains(xAt100,result)) { 
      if( --result <= top ) { 
        return bottom;
      } 
    } 
    return result;
  }

  private void paintString(Graphics g, int x, int y, int width, int height, int fillStart, int amountFull) {
    if( !(g instanceof Graphics2D) ) { return; }
    Graphics2D g2 = (Graphics2D) g;
    String progressString = progressBar.getString();
    // Bold text once any progress exists; plain text at zero.
    if(progressBar.getPercentComplete() > 0f) {
      g2.setFont( progressBar.getFont().deriveFont(Font.BOLD) );
    } else {
      g2.setFont(progressBar.getFont());
    }
    Point renderLocation = getStringPlacement(g2, progressString, x, y, width, height);
    Rectangle oldClip = g2.getClipBounds();

    Object oldHint = g2.getRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING );
    // The text always uses the default text colour, whatever the fill colour.
    g2.setColor(colors.defaultTextForeground);
    g2.drawString(progressString, renderLocation.x, renderLocation.y);
    g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,  oldHint );
  }

  /**
   * Keeps x and vertically centres the baseline. Example: height 16, ascent 12, leading 0 and
   * descent 3 give y+12 after integer division of 25 by 2.
   */
  protected Point getStringPlacement(Graphics g,
                                     String progressString,
                                     int x, int y, int width,
                                     int height) {
      FontMetrics fontSizer = g.getFontMetrics();
      return new Point(x, y +
                       (height + fontSizer.getAscent()
                        - fontSizer.getLeading() - fontSizer.getDescent()) / 2);
  } 
}
