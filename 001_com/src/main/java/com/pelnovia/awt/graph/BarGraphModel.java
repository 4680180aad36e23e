package com.pelnovia.awt.graph;

/**
 * Bar graph: for each bar position (interval) one bar per data set, side by side or stacked.
 */
public class BarGraphModel
  extends GraphModel
{
  private final String[] barLabels;
  private boolean stacked = false;

  /**
   * @param barLabels the label under each bar position, or null for none
   */
  public BarGraphModel(BarGraphDataSet[] dataSets, String[] barLabels) {
    super(dataSets);
    this.barLabels = barLabels;
  }

  /** The number of bar positions: the longest data set's value count. */
  public int getBarCount() {
    int n = 0;
    for (int i = 0; i < getDataSetCount(); i++) {
      // The cast holds because the constructor accepts only BarGraphDataSet arrays. With no data
      // sets the count stays 0.
      n = Math.max(n, ((BarGraphDataSet) getDataSet(i)).getValueCount());
    }
    return n;
  }

  public String getBarLabel(int i) {
    // No array, or fewer labels than bars, gives an empty string, so callers can draw the label
    // without a check.
    return (barLabels != null && i < barLabels.length) ? barLabels[i] : "";
  }

  public void setStacked(boolean stacked) {
    this.stacked = stacked;
  }

  public boolean isStacked() {
    return stacked;
  }
}
