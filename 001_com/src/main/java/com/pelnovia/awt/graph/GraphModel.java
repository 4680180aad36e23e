package com.pelnovia.awt.graph;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * What a graph shows: its data sets, how values are labelled and whether it is drawn with depth.
 */
public abstract class GraphModel
{
  private final GraphDataSet[] dataSets;
  private ValueLabeler valueLabeler = null;
  /**
   * Depth is drawn only when this and the threeD argument of drawGraph are both true.
   */
  private boolean threeD = true;

  protected GraphModel(GraphDataSet[] dataSets) {
    // A null array becomes empty, so the count is 0 and the graphs draw nothing.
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

  /** The label for a value: the labeler's text, or the plain number (at most 6 decimals). */
  public String labelForValue(double value, int type) {
    ValueLabeler labeler = valueLabeler;
    if (labeler != null) return labeler.getLabelForValue(value, type);
    // Example: 0.1 + 0.2 labels as "0.3", and 100.0 as "100" because toPlainString avoids the 1E+2
    // form.
    BigDecimal bd = BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
    // Anything that rounds to zero at 6 decimals shows as "0", whatever scale stripping leaves.
    return (bd.signum() == 0) ? "0" : bd.toPlainString();
  }

  public void setThreeD(boolean threeD) {
    this.threeD = threeD;
  }

  public boolean isThreeD() {
    return threeD;
  }
}
