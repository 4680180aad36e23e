package com.pelnovia.awt.graph;

import java.awt.Color;

/**
 * A data set of a {@link GraphPanel} with the colour it is drawn in. The data set is held as an
 * Object (the panel casts it back to DataSet).
 */
public class DataSetInfo
{
  public final Object dataSet;
  public final Color color;

  /**
   * Both fields are final, so an info keeps the data set and colour it was made with.
   */
  public DataSetInfo(Object dataSet, Color color) {
    this.dataSet = dataSet;
    this.color = color;
  }
}
