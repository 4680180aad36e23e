package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * An area of a graph (a bar, a slice, a point) with the text shown in a balloon while the mouse
 * is over it.
 */
public class BalloonHelp
{
  private final Shape area;
  public final String[] helpText;
  public final Color dataSetColor;

  public BalloonHelp(Shape area, String[] helpText, Color dataSetColor) {
    this.area = area;
    this.helpText = (helpText == null) ? new String[0] : helpText;
    this.dataSetColor = (dataSetColor == null) ? Color.black : dataSetColor;
  }

  public boolean isMouseInside(Point p) {
    return area.contains(p);
  }

  /** Draws the balloon next to the mouse position, kept inside the visible area. */
  public void handleMouseInside(Graphics g, int x, int y) {
    if (helpText.length == 0) return;
    FontMetrics fm = g.getFontMetrics();
    int lineH = fm.getHeight();
    int w = 0;
    for (String line : helpText) w = Math.max(w, fm.stringWidth(line));
    w += 12;
    int h = lineH * helpText.length + 8;

    int bx = x + 12, by = y + 12;
    Rectangle clip = g.getClipBounds();
    if (clip != null) {
      if (bx + w > clip.x + clip.width) bx = Math.max(clip.x, x - 12 - w);
      if (by + h > clip.y + clip.height) by = Math.max(clip.y, y - 12 - h);
    }
    g.setColor(new Color(255, 255, 225));
    g.fillRoundRect(bx, by, w, h, 8, 8);
    g.setColor(dataSetColor);
    g.drawRoundRect(bx, by, w, h, 8, 8);
    g.setColor(Color.black);
    int ty = by + 4 + fm.getAscent();
    for (String line : helpText) {
      g.drawString(line, bx + 6, ty);
      ty += lineH;
    }
  }
}
