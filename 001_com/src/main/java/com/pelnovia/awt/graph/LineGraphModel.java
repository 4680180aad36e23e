package com.pelnovia.awt.graph;

/**
 * Line graph of x/y series. The x values are date ints (yyyymmdd, the default) or plain numbers.
 */
public class LineGraphModel
  extends GraphModel
{
  /** x values are dates as yyyymmdd ints. */
  public static final int X_AXIS_DATE = -203;
  /** x values are plain numbers. */
  public static final int X_AXIS_NUMERIC = -204;

  /**
   * Without a call to setXAxisType, x values are read as dates.
   */
  private int xAxisType = X_AXIS_DATE;

  public LineGraphModel(XYGraphDataSet[] dataSets) {
    super(dataSets);
  }

  public void setXAxisType(int xAxisType) {
    this.xAxisType = xAxisType;
  }

  public int getXAxisType() {
    return xAxisType;
  }

  /** The label for an x value, by the x axis type. */
  public String labelForX(double x) {
    // Rounded first, so an x between whole numbers labels as the nearest whole number.
    long v = Math.round(x);
    if (xAxisType == X_AXIS_DATE) {
      // Splits the digits, with no calendar check: 12345678 shows as 1234-56-78.
      return String.format("%04d-%02d-%02d", v / 10000, (v / 100) % 100, v % 100);
    }
    // Any type other than X_AXIS_DATE prints the rounded number.
    return String.valueOf(v);
  }
}
