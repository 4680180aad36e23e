/*
 * Paints a pill-shaped outline around a component, with each end drawn either as a half ellipse or
 * as a square end made of straight lines. The constructor flags choose the ends. getBorderInsets
 * reserves room for the curved ends, and paintBorder draws everything with antialiasing in the one
 * colour that setOvalColor sets.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class OvalBorder implements Border {
  private boolean drawLeftOval = true;
  private boolean drawRightOval = true;
  private Color ovalColor = Color.gray;
  private Color ovalLine  = Color.black;
  private Color bgColor = Color.white;
  
  private int yMargin = 2;
  private int xMargin = 6;
 

  public OvalBorder() {
    this(true, true);
  }
  
  public OvalBorder(boolean left, boolean right) {
    this.drawLeftOval = left;
    this.drawRightOval = right;    
  }
  
  /**
   * c becomes the colour of every stroke paintBorder draws; c must not be null because darker is
   * called on it.
   */
  public void setOvalColor(Color c, Color background) {
    bgColor = background;
    ovalColor = c;
    ovalLine  = c.darker();
  }
  
  /**
   * Reserves 1 pixel on top, yMargin (2) at the bottom and xMargin plus 2 (8) on each side, so
   * content stays clear of the curved ends.
   */
  public Insets getBorderInsets(Component c) {
    return new Insets(1, xMargin+2, yMargin, xMargin+2);    
  }
  
  /**
   * False because only the outline is drawn; the area inside it is left for the component to
   * paint.
   */
  public boolean isBorderOpaque() { 
    return false; 
  }
  
  public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) 
  {    
    Graphics2D g = (Graphics2D)graphics;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                       RenderingHints.VALUE_ANTIALIAS_ON);
    // Clipping to the border's rectangle keeps the antialiased arcs from spilling outside it.
    g.setClip(x, y, width, height);

    // EXAMPLE:
    // 12345678901234567890
    //   ---------------
    // /               \
    // [               \           <-- they have an exposed edge on the right, if half-ovaled.
    // /               /
    //   ---------------
    
    g.setColor(ovalColor);
    
    if(drawLeftOval) {
      g.setColor(ovalColor);
      // Draws only the left half of an ellipse sized height by height-1. With x 0 and height 20
      // the box is 20 by 19 and the half drawn spans x 0 to 10.
      g.drawArc(x, y, height, height-1, 90, 180);
    } else {
      g.drawLine(x, y, x+(height/2), y);
      g.drawLine(x, y+height-1, x+(height/2), y+height-1);
      g.drawLine(x, y, x, y+height-1);
    }
    
    // Example with x 0, width 100 and height 20: ovalX is 89, the right arc's box starts at 78 and
    // the arc's top point is at 88.
    int ovalX = x+width - (height/2) - 1;
    if(drawRightOval) {
      g.setColor(ovalColor);
      g.drawArc(ovalX-(height/2)-1, y, height, height-1, -90, 180);
    } else {
      g.drawLine(ovalX, y, x+width, y);
      g.drawLine(ovalX, y+height-1, x+width, y+height-1);
      g.drawLine(x+width-1, y, x+width-1, y+height-1);      
    }
    
    // always draw a top and bottom line between circles or one circle and one side
    g.drawLine(x+(height/2)+1, y,              x+width - (height/2)-3, y);
    // With the numbers above, this line and the one before it run from x 11 to 87, meeting the
    // arcs' top and bottom points at 10 and 88.
    g.drawLine(x+(height/2)+1, y+height-1,     x+width - (height/2)-3, y+height-1);
  }  
}
