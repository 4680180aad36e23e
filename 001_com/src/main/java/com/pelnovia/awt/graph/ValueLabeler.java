package com.pelnovia.awt.graph;

/**
 * Turns a value on a graph's value axis (or in a balloon) into its label text.
 */
public interface ValueLabeler
{
  /**
   * @param value the value to label
   * @param type extra information from the graph: the spacing between the axis ticks, rounded
   *             (0 where the value is not an axis tick)
   */
  public String getLabelForValue(double value, int type);
}
