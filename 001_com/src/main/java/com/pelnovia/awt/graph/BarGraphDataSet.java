package com.pelnovia.awt.graph;

import java.awt.Color;

/**
 * One series of a bar graph: one value for each bar position (interval) of the graph.
 */
public class BarGraphDataSet
  extends GraphDataSet
{
  /**
   * The caller's array is kept as given, so later changes to it show in the graph.
   */
  private final double[] values;

  public BarGraphDataSet(String name, String[] description, Object reference, double[] values,
                         Color color) {
    super(name, description, reference, color);
    this.values = values;
  }

  public int getValueCount() {
    return values.length;
  }

  /**
   * Throws for i past the value count; JBarGraph reads positions past the end as 0 instead.
   */
  public double getValue(int i) {
    return values[i];
  }

  /** The total of all the series' values. */
  public double getSumOfValues() {
    double sum = 0;
    for (double v : values) sum += v;
    return sum;
  }
}
