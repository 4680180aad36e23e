package com.pelnovia.apps.md.view.gui;

import org.jfree.chart.ui.Drawable;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/** Draws a circle (an ellipse filling the given area) as a chart annotation mark. */
public class CircleDrawer implements Drawable {
  private final Paint outlinePaint;
  private final Stroke outlineStroke;
  private final Paint fillPaint;

  /** a null outlinePaint or fillPaint leaves that part out */
  public CircleDrawer(Paint outlinePaint, Stroke outlineStroke, Paint fillPaint) {
    this.outlinePaint = outlinePaint;
    this.outlineStroke = outlineStroke;
    this.fillPaint = fillPaint;
  }

  @Override
  public void draw(Graphics2D g2, Rectangle2D area) {
    // The ellipse fills the whole area, so only a square area draws a circle; a wider one draws an
    // oval.
    Ellipse2D ellipse = new Ellipse2D.Double(area.getX(), area.getY(), area.getWidth(), area.getHeight());
    if (fillPaint != null) {
      // The paint and stroke set on g2 are left in place afterwards, not restored.
      g2.setPaint(fillPaint);
      g2.fill(ellipse);
    }
    // The outline is drawn after the fill so it stays on top. It needs both a paint and a stroke.
    if (outlinePaint != null && outlineStroke != null) {
      g2.setPaint(outlinePaint);
      g2.setStroke(outlineStroke);
      g2.draw(ellipse);
    }
  }
}
