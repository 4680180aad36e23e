package com.pelnovia.awt.graph;

/**
 * Pie graph: one slice per data set, sized by its share of the total.
 */
public class PieGraphModel
  extends GraphModel
{
  public PieGraphModel(PieGraphDataSet[] dataSets) {
    super(dataSets);
  }

  /** The total of the slices' values (negative values count as zero). */
  public double getTotal() {
    double total = 0;
    for (int i = 0; i < getDataSetCount(); i++) {
      // JPieGraph clamps the same way, so the slice extents add up to 360 degrees.
      total += Math.max(0, ((PieGraphDataSet) getDataSet(i)).getValue());
    }
    return total;
  }
}
