package com.pelnovia.awt;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * The head of an arrow running from a start point to an end point: a triangle with its tip at the
 * end point, {@code height} long along the line and {@code width} wide across it.
 */
public class ArrowHead
{
  private final Path2D.Double shape = new Path2D.Double();
  private final boolean filled;

  public ArrowHead(Point2D start, Point2D end, double width, double height, boolean filled) {
    this.filled = filled;
    double dx = end.getX() - start.getX();
    double dy = end.getY() - start.getY();
    double len = Math.hypot(dx, dy);
    // A zero-length line has no direction, so the head points down, with y growing downward.
    if (len == 0) {
      dx = 0; dy = 1; len = 1;   // no direction: point down
    }
    double ux = dx / len, uy = dy / len;     // along the line
    // The centre of the base lies height back from the tip, along the line.
    double baseX = end.getX() - ux * height, baseY = end.getY() - uy * height;
    // This is the half-width offset across the line, so the two base corners are width apart.
    double px = -uy * width / 2, py = ux * width / 2;   // across the line
    shape.moveTo(end.getX(), end.getY());
    shape.lineTo(baseX + px, baseY + py);
    shape.lineTo(baseX - px, baseY - py);
    shape.closePath();
  }

  /** Draws the head in the graphics' current colour and stroke. */
  public void draw(Graphics2D g) {
    if (filled) g.fill(shape);
    // The outline is drawn even when filled, so the edges follow the stroke.
    g.draw(shape);
  }
}
