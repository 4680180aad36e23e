/*
 * Prints an MDPrintable with the java.awt.print PrinterJob API, acting as the job's Printable
 * itself. print(MDPrintable, Frame) stores the printable, sets up a page format whose imageable
 * area is the whole sheet, shows the print dialog and starts the job; the job then calls
 * print(Graphics, PageFormat, int) once or more per page index. The callback draws through
 * printPage and remembers the index on which it returned false, after which higher indices report
 * NO_SUCH_PAGE.
 */
package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;

/**
 * Prints components within the application.
 */
public class MDPrinter2 extends MDPrinter implements Printable {

  private PrinterJob pj = null;
  
  private MDPrintable printable = null;

  /**
   * Index of the page on which printPage returned false; -1 while the end is not yet known.
   */
  private int lastPage = -1;

  /**
   * Constructs the printer.
   */
  protected MDPrinter2() {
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
    pj = PrinterJob.getPrinterJob();
    if (pj == null) {
      if (Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
      return false;
    }
    pj.setJobName(this.mdGUI.getMain().getSourceInformation().getAppName());
    PrintService ps = pj.getPrintService();
    // Without a print service the method returns before any dialog is shown.
    if (ps==null) {
      if (Main.DEBUG) System.err.println("No printservice available");
      return false;
    }
    this.printable = printable;
    
    try {
      PageFormat pageFormat = pj.defaultPage();
      if (printable.isLandscape()) {
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
      }
      pageFormat = pj.validatePage(pageFormat);
      Paper paper = pageFormat.getPaper();
      double height = paper.getHeight();
      double width = paper.getWidth();
      // The imageable area covers the entire sheet, so the only margins are the 36-point ones
      // applied in the page callback.
      paper.setImageableArea(0, 0, width, height);
      pageFormat.setPaper(paper);
      pj.setPrintable(this, pageFormat);
    } catch (Exception exc) {
      exc.printStackTrace(System.err);
      this.mdGUI.showErrorMessage(exc);
      return false;
    }
    if (!pj.printDialog()) {
      if (Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
      return false;
    }
    try {
      // Blocks while the job calls back print(Graphics, PageFormat, int) for each page.
      pj.print();
      return true;
    } catch (Exception exc) {
      exc.printStackTrace(System.err);
      this.mdGUI.showErrorMessage(exc);
      return false;
    }
  }
  
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
      if (Main.DEBUG) System.err.println("printing page: " + pageIndex);
      // The job may ask for the same index more than once, so the end is tested by index rather
      // than by counting calls.
      if (lastPage>=0 && pageIndex>lastPage) {
        return Printable.NO_SUCH_PAGE;
      }
      double drawableWidth;
      double drawableHeight;
      if(printable.usesWholePage()) {
        drawableWidth = pageFormat.getWidth();
        drawableHeight = pageFormat.getHeight();
      } else {
        // leave a half inch margin on each side
        drawableWidth = pageFormat.getWidth() - 72;
        // PageFormat units are 1/72 inch; a 612 by 792 portrait page gives 540 by 720, drawn from
        // (36, 36).
        drawableHeight = pageFormat.getHeight() - 72;
        int imageableX = 36;
        int imageableY = 36;
        PelnoviaGUI mdGUI = this.mdGUI;
        if(PelnoviaGUI.isMacOSX) {
        }
        g = g.create(imageableX,
            imageableY,
            (int) drawableWidth,
            (int) drawableHeight);
      }
      
      g.setColor(Color.black);
      if(!printable.printPage(g, pageIndex, drawableWidth, drawableHeight, 72)) {
        lastPage = pageIndex;
      }
        // The last page is still reported as existing so it gets printed; the next index is
        // refused by the check at the top.
        return Printable.PAGE_EXISTS;
    }

}
