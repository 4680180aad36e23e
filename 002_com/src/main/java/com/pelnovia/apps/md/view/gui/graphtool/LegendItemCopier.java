package com.pelnovia.apps.md.view.gui.graphtool;

import org.jfree.chart.LegendItemSource;

/**
 * allow a given legend item to be copied from another legend item source
 */
public interface LegendItemCopier extends LegendItemSource {

  /**
   * given a model's series, copy over only the color, shape, and paint
   * settings.  it should be a no-brainer to leverage the
   * model's series name to only get a subset of legend items
   *
   * @param source the series of all available legend items
   */
  public void copyFrom(final LegendItemSource source);
}
