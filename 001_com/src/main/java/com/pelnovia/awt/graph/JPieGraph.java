package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

/**
 * Draws a {@link PieGraphModel}: one slice per data set, clockwise from the top, with a balloon
 * (the name and detail lines) for each slice.
 */
public class JPieGraph
  extends JGraph
{
  public JPieGraph(PieGraphModel model) {
    super(model);
  }

  @Override
  public void drawGraph(Graphics graphics, int width, int height, boolean threeD) {
    Graphics2D g = (Graphics2D) graphics;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(getBackground());
    g.fillRect(0, 0, width, height);
    removeAllBalloonHelpItems();
    PieGraphModel m = (PieGraphModel) model;
    if (m == null) return;
    double total = m.getTotal();
    // Negative values count as nothing, so a total of zero or less leaves no slice to draw.
    if (total <= 0) return;

    // A square pie, centred, with at least 10 px of margin on each side.
    int size = Math.min(width, height) - 20;
    if (size <= 0) return;
    int x = (width - size) / 2, y = (height - size) / 2;
    int depth = (m.isThreeD() && threeD) ? 6 : 0;

    // Arc angles run counterclockwise from 3 o'clock, so 90 starts at the top and negative extents
    // go clockwise.
    double start = 90;
    for (int i = 0; i < m.getDataSetCount(); i++) {
      PieGraphDataSet ds = (PieGraphDataSet) m.getDataSet(i);
      // Clamped the same way as in getTotal, so the slices together fill the full circle.
      double extent = -360.0 * Math.max(0, ds.getValue()) / total;
      // A zero or negative slice gets neither drawing nor balloon.
      if (extent == 0) continue;
      Arc2D.Double slice = new Arc2D.Double(x, y, size, size, start, extent, Arc2D.PIE);
      if (depth > 0) {
        g.setColor(ds.getColor().darker());
        // The shadow is the same slice moved down by depth and drawn before the face.
        g.fill(new Arc2D.Double(x, y + depth, size, size, start, extent, Arc2D.PIE));
      }
      g.setColor(ds.getColor());
      g.fill(slice);
      g.setColor(Color.white);
      g.draw(slice);
      String[] details = ds.getDescription();
      // The balloon shows the name first, then the description lines.
      String[] text = new String[details.length + 1];
      text[0] = ds.getName();
      System.arraycopy(details, 0, text, 1, details.length);
      addBalloonHelpArea(new BalloonHelp(slice, text, ds.getColor()));
      start += extent;
    }
  }
}
