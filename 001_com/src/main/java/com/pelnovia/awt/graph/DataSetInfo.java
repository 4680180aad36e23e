package com.pelnovia.awt.graph;

import java.awt.Color;

/**
 * A data set of a {@link GraphPanel} with the colour it is drawn in.
 */
public class DataSetInfo
{
  public final DataSet dataSet;
  public final Color color;

  public DataSetInfo(DataSet dataSet, Color color) {
    this.dataSet = dataSet;
    this.color = color;
  }
}
