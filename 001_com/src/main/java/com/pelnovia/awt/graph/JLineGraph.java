/*
 * Renders a line graph. drawGraph clears the area, then scans every point of every series to find
 * the x range and the value range. It lets GraphAxes size the plot and draw the value axis, and
 * labels the first and last x. It then draws each series as a 2-pixel path in its own colour and
 * registers a 7x7 balloon area around each point. Balloon areas are rebuilt on each paint, so they
 * follow the latest layout. Horizontal positions are proportional to xSpan, which counts days on a
 * date axis and plain differences otherwise.
 */
package com.pelnovia.awt.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import com.zaltaria.util.DateUtil;

/**
 * Draws the series of a {@link LineGraphModel} as lines over a shared x and value axis, with a
 * balloon for each point.
 */
public class JLineGraph
  extends JGraph
{
  public JLineGraph(LineGraphModel model) {
    super(model);
  }

  /** Shows another model (null for an empty graph). */
  public void setModel(LineGraphModel model) {
    setNewModel(model);
  }

  @Override
  public void drawGraph(Graphics graphics, int width, int height, boolean threeD) {
    Graphics2D g = (Graphics2D) graphics;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(getBackground());
    g.fillRect(0, 0, width, height);
    removeAllBalloonHelpItems();
    LineGraphModel m = (LineGraphModel) model;
    // Balloons are cleared before this return, so a missing or empty model keeps none from an
    // earlier paint.
    if (m == null || m.getDataSetCount() == 0) return;

    double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
    double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
    for (int s = 0; s < m.getDataSetCount(); s++) {
      XYGraphDataSet ds = (XYGraphDataSet) m.getDataSet(s);
      for (int i = 0; i < ds.getPointCount(); i++) {
        xMin = Math.min(xMin, ds.getX(i)); xMax = Math.max(xMax, ds.getX(i));
        yMin = Math.min(yMin, ds.getY(i)); yMax = Math.max(yMax, ds.getY(i));
      }
    }
    // A range still at its start values means no series had a point. A single x value is widened
    // by 1 so that the division by the full x span below is never by zero.
    if (xMin > xMax) return;   // no points
    if (xMax == xMin) xMax = xMin + 1;

    FontMetrics fm = g.getFontMetrics();
    GraphAxes axes = new GraphAxes(yMin, yMax);
    int left = axes.labelWidth(m, fm) + 10;
    // The plot leaves the label width plus 10 on the left, 15 on the right and 10 above, with two
    // text lines below for the x labels. For example, width 400 with labels 50 wide gives left 60
    // and a plot 325 wide.
    Rectangle plot = new Rectangle(left, 10, width - left - 15, height - 20 - 2 * fm.getHeight());
    if (plot.width <= 0 || plot.height <= 0) return;
    axes.draw(g, plot, m);

    // x labels at both ends
    g.setColor(Color.darkGray);
    int ly = plot.y + plot.height + fm.getAscent() + 4;
    g.drawString(m.labelForX(xMin), plot.x, ly);
    String last = m.labelForX(xMax);
    g.drawString(last, plot.x + plot.width - fm.stringWidth(last), ly);

    g.setStroke(new BasicStroke(2f));
    for (int s = 0; s < m.getDataSetCount(); s++) {
      XYGraphDataSet ds = (XYGraphDataSet) m.getDataSet(s);
      Path2D.Double line = new Path2D.Double();
      for (int i = 0; i < ds.getPointCount(); i++) {
        // Each point sits at its share of the full x span: x 5 in a range 0 to 10 on a plot 200
        // wide lands 100 pixels right of plot.x.
        double px = plot.x + xSpan(m, xMin, ds.getX(i)) / xSpan(m, xMin, xMax) * plot.width;
        double py = axes.y(ds.getY(i), plot);
        if (i == 0) line.moveTo(px, py); else line.lineTo(px, py);
        addBalloonHelpArea(new BalloonHelp(new Rectangle((int) px - 3, (int) py - 3, 7, 7),
          new String[] { ds.getName(), m.labelForX(ds.getX(i)), m.labelForValue(ds.getY(i), 0) },
          ds.getColor()));
      }
      g.setColor(ds.getColor());
      g.draw(line);
    }
    // Puts back the 1-pixel stroke, so drawing after the graph with this Graphics is not thick.
    g.setStroke(new BasicStroke(1f));
  }

  /** The distance between two x values: in days on a date axis (yyyymmdd ints), else as numbers. */
  private static double xSpan(LineGraphModel m, double from, double to) {
    // Date x values arrive as doubles, so they are rounded back to ints before counting days.
    if (m.getXAxisType() != LineGraphModel.X_AXIS_DATE) return to - from;
    return DateUtil.calculateDaysBetween((int) Math.round(from), (int) Math.round(to));
  }
}
