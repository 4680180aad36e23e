/*
 * Contract for content that can draw itself one page at a time for printing.
 */
package com.pelnovia.apps.md.view.gui.print;

import java.awt.Graphics2D;

public interface MDPrintable {
  boolean usesWholePage();
  String getTitle();
  boolean isLandscape();
  boolean printPage(Graphics2D g, int pageIndex, double width, double height, int dpi); 
  String getSettingsKey();
}
