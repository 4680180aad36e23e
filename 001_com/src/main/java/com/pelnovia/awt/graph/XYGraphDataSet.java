/*
 * Holds one named, coloured series of line-graph points as two parallel arrays of equal length and
 * hands them out by index.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;

/**
 * A series of points (x[i], y[i]) for a line graph.
 */
public class XYGraphDataSet
  extends GraphDataSet
{
  private final double[] xValues;
  private final double[] yValues;

  public XYGraphDataSet(String name, String[] description, Object reference,
                        double[] xValues, double[] yValues, Color color) {
    super(name, description, reference, color);
    // Equal lengths let getX and getY share one index range, 0 to getPointCount() - 1.
    if (xValues.length != yValues.length) {
      throw new IllegalArgumentException("x and y values differ in number: " + xValues.length + " / " + yValues.length);
    }
    this.xValues = xValues;
    this.yValues = yValues;
  }

  public int getPointCount() {
    return xValues.length;
  }

  public double getX(int i) {
    return xValues[i];
  }

  public double getY(int i) {
    return yValues[i];
  }
}
