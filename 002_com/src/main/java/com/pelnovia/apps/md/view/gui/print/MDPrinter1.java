/*
 * Prints an MDPrintable through the AWT PrintJob API: the toolkit's dialog yields a job, then the
 * loop takes one Graphics per page, clips or shifts it for margins derived from the page
 * resolution, and calls printPage until it returns false. The job is ended whatever happens inside
 * the loop.
 */
package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.util.Properties;

/**
 * Prints components within the application.
 * 
 */
public class MDPrinter1 extends MDPrinter {

  /**
   * Passed to every getPrintJob call on this instance; the toolkit may write the user's dialog
   * choices into it, so they carry over to the next print.
   */
  private Properties printProperties = new Properties();

  /**
   * Constructs the printer.
   */
  protected MDPrinter1() {
    super();
  }

  /**
   * Prints All components whose print method is invoked
   * 
   * @param printable
   *            - Printable interface to all printable elements
   * @param parent
   *            - A handle to the parent Frame within the application
   * @return true - if print was successful
   */
  public boolean print(MDPrintable printable, Frame parent) {

    PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(parent,
        printable.getTitle(), printProperties);
    // Null means the user cancelled the dialog or no printer was available.
    if (pj == null) {
      if (Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
      return false;
    }

    try {
      Dimension pageDimension = pj.getPageDimension();
      int pageResolution = pj.getPageResolution();
      boolean done = false;
      // Starts at -1 so the increment at the top of the loop makes the first page 0.
      int pageIndex = -1;
      int leftX = pageResolution / 4;
      int topY = pageResolution;

      while (!done) {
        pageIndex++;
        Graphics g = pj.getGraphics();
        Graphics origG = g;
        if (g == null) return false;
        int drawableWidth;
        int drawableHeight;
        if (printable.usesWholePage()) {
          drawableWidth = pageDimension.width;
          drawableHeight = pageDimension.height;
          if (PelnoviaGUI.isMacOSX) {
            g.translate(-pageResolution / 4, -pageResolution);
          }
        } else {
          // One resolution unit of width and one and a half of height are reserved; at 72 pixels
          // per inch on a 612 by 792 page this leaves 540 by 684, drawn from (36, 72), or from
          // (36, 18) on Mac OS X.
          drawableWidth = pageDimension.width - pageResolution;
          drawableHeight = pageDimension.height
              - (int) Math.round(pageResolution * 1.5);
          if (PelnoviaGUI.isMacOSX) {
            g = g.create(pageResolution / 2, pageResolution / 4, drawableWidth,
                drawableHeight);
          } else {
            g = g.create(pageResolution / 2, pageResolution, drawableWidth,
                drawableHeight);
          }
        }
        g.setColor(Color.black);
        // A false return still lets this page finish; it only stops the loop afterwards.
        if (!printable.printPage(g, pageIndex, drawableWidth, drawableHeight,
            pageResolution))
          done = true;

        // Disposing the job's own Graphics is what sends the page, so the original is disposed too
        // when a clipped child was made from it.
        g.dispose();
        if (origG != g) origG.dispose();
      }

    } finally {
      // Runs even when getGraphics returns null or printPage throws, so the job is closed on every
      // path.
      pj.end();
    }
    return true;
  }
}
