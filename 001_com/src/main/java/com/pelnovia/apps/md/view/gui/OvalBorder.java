package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.border.Border;

/** Border drawing an oval outline around a component, rounded on the left and/or right side. */
public class OvalBorder implements Border {
			
  private boolean drawLeftOval = true;
  private boolean drawRightOval = true;
  private Color ovalColor = Color.gray;
  private Color bgColor = Color.white;
		
  public OvalBorder() {
    this(true,true);
  }
  
  public OvalBorder(boolean left, boolean right) {
    drawLeftOval = left;
    drawRightOval = right;		
  }
  
  /** set color for oval and for background behind it */
  public void setOvalColor(Color c, Color bgc) { bgColor=bgc; ovalColor=c; }
  public Color getOvalColor() { return ovalColor; }
  public Color getBackgroundColor() { return bgColor; }
  
  @Override
  public Insets getBorderInsets(Component c) {
    // Left and right insets leave room for the curve: 8 pixels on a rounded side, 6 on a flat left
    // side and 5 on a flat right side.
    return new Insets(2, (drawLeftOval ? 8 : 6), 2, (drawRightOval ? 8 : 5));
  }
  
    
  @Override
  public boolean isBorderOpaque() { return false; }

  
  @Override
  public void paintBorder(Component paintOnComp, Graphics graphics, int cx, int cy, int cwidth, int cheight) {
    Graphics2D  g2 = (Graphics2D)graphics;

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // make a path which starts at the top and goes around the left side, the bottom and the right side
    // use an oval shape if 'left' or 'right' is enabled
    // the outline is clipped to the component's own area
    g2.clipRect(cx, cy, cwidth+1, cheight);
    double leftx  = cx;
    double topy   = cy;
    // Two pixels narrower and one pixel shorter so the stroke, which straddles the path, stays
    // inside the painted area.
    double width  = cwidth-2;
    double height = cheight-1;
    // Half the height, so each side is a half-oval; a 21-pixel-tall component gives height 20 and
    // radius 10.
    double radius = height/2;
    Path2D.Double shape = new Path2D.Double();
    shape.moveTo(leftx + radius, topy);    // starts at the top, where the left oval (or edge) begins
    if(drawLeftOval) {
      shape.quadTo(leftx,topy, leftx,topy+radius);
      shape.quadTo(leftx,topy+height, leftx + radius,topy+height);
    } else {
      shape.lineTo(leftx,topy);            // three boundary lines instead of an arc
      shape.lineTo(leftx,topy+height);
      shape.lineTo(leftx + radius, topy+height);
    }
    // Where the bottom and top lines meet the right side; with cwidth 100 and radius 10 this is cx
    // + 88.
    double ovalX = leftx + width - radius;
    shape.lineTo(ovalX, topy+height);  // bottom
    if(drawRightOval) {
      shape.quadTo(leftx + width,topy+height, leftx + width,topy+radius);     // rightmost oval
      shape.quadTo(leftx + width,topy, ovalX,topy);
    } else {
      // With a flat right side the lines run one pixel past the component and are cut by the clip,
      // so no vertical edge is drawn there.
      shape.lineTo(cx+cwidth+1,topy+height);
      // Moves without drawing so the top line starts beyond the clip instead of joining back down
      // the right side.
      shape.moveTo(cx+cwidth+1,topy);      
      shape.lineTo(ovalX, topy);
    }
    shape.lineTo(leftx + radius, topy);   // completes the top line
    shape.closePath();
    g2.setColor(ovalColor);
    g2.setPaint(ovalColor);
    g2.draw(shape);
  }
	
}
