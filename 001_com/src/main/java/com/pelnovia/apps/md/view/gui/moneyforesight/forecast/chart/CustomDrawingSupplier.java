/*
 * Supplies series paints to a JFreeChart plot from the default paint cycle but skips a fixed set
 * of yellow, pink, red and green shades, filled once at construction.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart;

import java.awt.Color;
import java.awt.Paint;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.plot.DefaultDrawingSupplier;

public class CustomDrawingSupplier extends DefaultDrawingSupplier {

  private static final long serialVersionUID = 2637352192387014833L;
  private final Set<Paint> unwantedColors = new HashSet<>();

  public CustomDrawingSupplier() {
    super();
    populateUnwantedColors();
  }

  private void populateUnwantedColors() {
    Color yellow = new Color(255, 255, 85);
    unwantedColors.add(yellow);
    unwantedColors.add(Color.YELLOW);

    unwantedColors.add(Color.pink);

    Color red = new Color(255, 85, 85);
    unwantedColors.add(red);
    unwantedColors.add(Color.RED);

    unwantedColors.add(Color.GREEN);
  }

  @Override
  public Paint getNextPaint() {
    Paint nextPaint = super.getNextPaint();

    // An unwanted paint is discarded and the next one in the cycle is requested recursively, so
    // the caller only ever receives a paint outside the set.
    if (unwantedColors.contains(nextPaint)) {
      return getNextPaint();
    }

    return nextPaint;
  }

}
