/*
 * Draws a pill-shaped outline around a component in a settable colour, with each end either
 * rounded into a half oval or left square. The inside is never filled, so the border reports
 * itself as not opaque.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.border.Border;

public class OvalBorder implements Border {
  private boolean drawLeftOval = true;
  private boolean drawRightOval = true;
  private Color   ovalColor = Color.gray;
  private Color   bgColor = Color.white;
  private int     xMargin = 6;

  public OvalBorder() {
    this(true, true);
  }

  public OvalBorder(boolean left, boolean right) {
    drawLeftOval = left;
    drawRightOval = right;
  }

  public void setOvalColor(Color c, Color background) {
    bgColor = background;
    ovalColor = c;
  }

  public Color getOvalColor() {
    return ovalColor;
  }

  public Color getBackgroundColor() {
    return bgColor;
  }

  public Insets getBorderInsets(Component c) {
    // Rounded ends get 8 pixels of side inset; square ends get 6 on the left and 5 on the right.
    return new Insets(2, drawLeftOval ? 8 : 6, 2, drawRightOval ? 8 : 5);
  }

  public boolean isBorderOpaque() {
    return false;
  }

  public void paintBorder(Component c, Graphics g1,
                          int cx, int cy, int cwidth, int cheight) {
    Graphics2D g = (Graphics2D) g1;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);
    g.clipRect(cx, cy, cwidth+1, cheight);
    double x = (double) cx;
    double y = (double) cy;
    // Shrinking the width by 2 and the height by 1 keeps the stroke inside the clip. The radius is
    // half the height, so a component 21 pixels high gives a 10-pixel radius and the two curves of
    // each end meet 10 pixels down.
    double width = (double) cwidth - 2;
    double height = (double) cheight - 1;

    double radius = (height / 2.0);

    Path2D.Double shape = new Path2D.Double();
    shape.moveTo(x + radius, y);
    if (drawLeftOval) {
      shape.quadTo(x, y, x, y + radius);
      shape.quadTo(x, y + height, x + radius, y + height);
    } else {
      shape.lineTo(x, y);
      shape.lineTo(x, y + height);
      shape.lineTo(x + radius, y + height);
    }
    double x1 = x + width - radius;
    shape.lineTo(x1, y + height);
    if (drawRightOval) {
      shape.quadTo(x + width, y + height, x + width, y + radius);
      shape.quadTo(x + width, y, x1, y);
    } else {
      // With no right oval, the bottom edge runs past the clip and the pen then jumps back to the
      // top. This leaves the right side open instead of closing it with a vertical line.
      shape.lineTo(cx + cwidth + 1, y + height);
      shape.moveTo(cx + cwidth + 1, y);
      shape.lineTo(x1, y);
    }
    shape.lineTo(x + radius, y);
    shape.closePath();

    g.setColor(ovalColor);
    g.setPaint(ovalColor);
    g.draw(shape);
  }

}
