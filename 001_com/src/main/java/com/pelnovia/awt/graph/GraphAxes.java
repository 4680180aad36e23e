package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The value axis shared by the line and bar graphs: a range widened to round tick values, the
 * mapping of values to y positions, and the drawing of the ticks, their labels and the grid.
 */
final class GraphAxes
{
  final double min;
  final double max;
  final double step;

  /** A range from about 5 round ticks that covers min..max (and zero when both are positive). */
  GraphAxes(double lo, double hi) {
    // Zero always lies inside the range, so the zero line drawn below falls within the plot.
    if (lo > 0) lo = 0;
    if (hi < 0) hi = 0;
    // An empty range (all values equal, for example all zero) becomes one unit wide, which keeps
    // step and max - min above zero.
    if (hi - lo <= 0) hi = lo + 1;
    // Example: lo -3 and hi 42 give raw 9, mag 1, nice 10, so step is 10 and the axis runs -10..50
    // with 6 ticks.
    double raw = (hi - lo) / 5;
    double mag = Math.pow(10, Math.floor(Math.log10(raw)));
    double norm = raw / mag;
    double nice = (norm <= 1) ? 1 : (norm <= 2) ? 2 : (norm <= 5) ? 5 : 10;
    step = nice * mag;
    min = Math.floor(lo / step) * step;
    max = Math.ceil(hi / step) * step;
  }

  /** The number of steps from min to max. */
  private int ticks() {
    // Rounded because (max - min) / step can land just below a whole number in floating point.
    return (int) Math.round((max - min) / step);
  }

  /** The y position of a value inside the plot rectangle. */
  int y(double value, Rectangle plot) {
    // min maps to the bottom edge and max to the top; the constructor keeps max - min above zero.
    return plot.y + plot.height - (int) Math.round((value - min) / (max - min) * plot.height);
  }

  /** The width of the widest tick label, to leave room left of the plot. */
  int labelWidth(GraphModel model, FontMetrics fm) {
    int w = 0;
    for (int k = 0; k <= ticks(); k++) {
      double v = min + k * step;
      // A step under 0.5 rounds to type 0, the same type that balloons pass.
      w = Math.max(w, fm.stringWidth(model.labelForValue(v, (int) Math.round(step))));
    }
    return w;
  }

  /** Draws grid lines and tick labels left of the plot, and the zero line. */
  void draw(Graphics2D g, Rectangle plot, GraphModel model) {
    FontMetrics fm = g.getFontMetrics();
    for (int k = 0; k <= ticks(); k++) {
      double v = min + k * step;
      int y = y(v, plot);
      g.setColor(new Color(0, 0, 0, 30));
      g.drawLine(plot.x, y, plot.x + plot.width, y);
      String label = model.labelForValue(v, (int) Math.round(step));
      g.setColor(Color.darkGray);
      g.drawString(label, plot.x - 4 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
    }
    g.setColor(Color.gray);
    g.drawLine(plot.x, plot.y, plot.x, plot.y + plot.height);
    int zero = y(0, plot);
    g.drawLine(plot.x, zero, plot.x + plot.width, zero);
  }
}
