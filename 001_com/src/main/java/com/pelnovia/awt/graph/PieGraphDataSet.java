package com.pelnovia.awt.graph;

import java.awt.Color;

/**
 * One slice of a pie graph: its value (the slice is the value's share of all slices' total) and
 * the detail lines shown in its balloon help.
 */
public class PieGraphDataSet
  extends GraphDataSet
{
  /**
   * May be zero or negative; such a slice is left out of the total and is not drawn.
   */
  private final double value;

  public PieGraphDataSet(String name, String[] details, Object reference, double value, Color color) {
    super(name, details, reference, color);
    this.value = value;
  }

  public double getValue() {
    return value;
  }
}
