package com.pelnovia.awt.graph;

/**
 * What a graph shows: its data sets, how values are labelled and whether it is drawn with depth.
 */
public abstract class GraphModel
{
  private final GraphDataSet[] dataSets;
  private ValueLabeler valueLabeler = null;
  private boolean threeD = true;

  protected GraphModel(GraphDataSet[] dataSets) {
    this.dataSets = (dataSets == null) ? new GraphDataSet[0] : dataSets;
  }

  public int getDataSetCount() {
    return dataSets.length;
  }

  public GraphDataSet getDataSet(int i) {
    return dataSets[i];
  }

  public void setValueLabeler(ValueLabeler labeler) {
    this.valueLabeler = labeler;
  }

  public ValueLabeler getValueLabeler() {
    return valueLabeler;
  }

  /** The label for a value: the labeler's text, or the value rounded to a whole number. */
  public String labelForValue(double value, int type) {
    ValueLabeler labeler = valueLabeler;
    return (labeler != null) ? labeler.getLabelForValue(value, type) : String.valueOf(Math.round(value));
  }

  public void setThreeD(boolean threeD) {
    this.threeD = threeD;
  }

  public boolean isThreeD() {
    return threeD;
  }
}
