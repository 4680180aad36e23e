package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws a {@link BarGraphModel}: for each bar position one bar per data set, side by side or
 * stacked, over a value axis, with a balloon for each bar.
 */
public class JBarGraph
  extends JGraph
{
  public JBarGraph(BarGraphModel model) {
    super(model);
  }

  @Override
  public void drawGraph(Graphics graphics, int width, int height, boolean threeD) {
    Graphics2D g = (Graphics2D) graphics;
    g.setColor(getBackground());
    g.fillRect(0, 0, width, height);
    // Cleared before any early return, so an empty or too small graph keeps no old bars or
    // balloons.
    removeAllBalloonHelpItems();
    BarGraphModel m = (BarGraphModel) model;
    if (m == null || m.getDataSetCount() == 0 || m.getBarCount() == 0) return;
    int bars = m.getBarCount(), sets = m.getDataSetCount();
    boolean stacked = m.isStacked();

    // value range: single values, or the positive and negative sums of a stack
    double lo = 0, hi = 0;
    // This pass must sum the way the drawing loop below does, or stacks would run past the axis.
    // pos and neg start at 0, which keeps zero in the range.
    for (int b = 0; b < bars; b++) {
      double pos = 0, neg = 0;
      for (int s = 0; s < sets; s++) {
        double v = value(m, s, b);
        if (stacked) { if (v >= 0) pos += v; else neg += v; }
        else { pos = Math.max(pos, v); neg = Math.min(neg, v); }
      }
      hi = Math.max(hi, pos); lo = Math.min(lo, neg);
    }

    FontMetrics fm = g.getFontMetrics();
    GraphAxes axes = new GraphAxes(lo, hi);
    int left = axes.labelWidth(m, fm) + 10;
    // The plot gets 10 px above it, 15 px to its right, and two text lines below it for the bar
    // labels.
    Rectangle plot = new Rectangle(left, 10, width - left - 15, height - 20 - 2 * fm.getHeight());
    if (plot.width <= 0 || plot.height <= 0) return;
    axes.draw(g, plot, m);

    // Example: a plot 400 px wide with 4 bars gives 100 px slots. Bars fill 80 px after a 10 px
    // gap, so 3 side-by-side sets get 26 px each, at offsets 10, 36 and 62.
    double slot = (double) plot.width / bars;
    int depth = (m.isThreeD() && threeD) ? 4 : 0;
    for (int b = 0; b < bars; b++) {
      int slotX = plot.x + (int) Math.round(b * slot);
      int inner = Math.max(1, (int) (slot * 0.8));
      int barW = stacked ? inner : Math.max(1, inner / sets);
      double pos = 0, neg = 0;
      for (int s = 0; s < sets; s++) {
        double v = value(m, s, b);
        double base = 0;
        if (stacked) {
          // Positive values stack upward from the positive total and negative ones downward from
          // the negative total, so mixed signs never overlap.
          base = (v >= 0) ? pos : neg;
          if (v >= 0) pos += v; else neg += v;
        }
        int x = slotX + (int) (slot * 0.1) + (stacked ? 0 : s * barW);
        int y1 = axes.y(base, plot), y2 = axes.y(base + v, plot);
        // At least 1 px high, so a zero value still shows and keeps a balloon area.
        Rectangle r = new Rectangle(x, Math.min(y1, y2), barW, Math.max(1, Math.abs(y1 - y2)));
        GraphDataSet ds = m.getDataSet(s);
        // The shifted darker copy is drawn first, so the face covers it except along the top and
        // right edges.
        if (depth > 0) {
          g.setColor(ds.getColor().darker());
          g.fillRect(r.x + depth, r.y - depth, r.width, r.height);
        }
        g.setColor(ds.getColor());
        g.fill(r);
        addBalloonHelpArea(new BalloonHelp(r,
          new String[] { ds.getName(), m.getBarLabel(b), m.labelForValue(v, 0) }, ds.getColor()));
      }
      String label = m.getBarLabel(b);
      g.setColor(Color.darkGray);
      g.drawString(label, slotX + (int) ((slot - fm.stringWidth(label)) / 2),
                   plot.y + plot.height + fm.getAscent() + 4);
    }
  }

  private static double value(BarGraphModel m, int set, int bar) {
    BarGraphDataSet ds = (BarGraphDataSet) m.getDataSet(set);
    // A set shorter than the bar count reads as 0 past its end.
    return (bar < ds.getValueCount()) ? ds.getValue(bar) : 0;
  }
}
