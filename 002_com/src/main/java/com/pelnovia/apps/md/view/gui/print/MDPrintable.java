package com.pelnovia.apps.md.view.gui.print;

import java.awt.Graphics;

/**
 * Components used within the application which require print functionality will
 * implement this interface.
 * When the print() method is invoked on an MDPrintable their printPage() method
 * will be called repeatedly until the method indicates that no more pages are
 * required.
 */
public interface MDPrintable
{
  public boolean usesWholePage();

  public String getTitle();

  public String getSettingsKey();
  
  /**
   * Indicates whether the page should be Landscape.
   */
  public boolean isLandscape();

  /**
   * printPage is called with pageNum 0, 1, 2 and so on; returning false marks the page just drawn
   * as the last one.
   */
  public boolean printPage(
      Graphics g1,
      int pageNum,
      double pageWidth,
      double pageHeight,
      int pageResolution);

}
