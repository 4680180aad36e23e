package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Java printing support, using the java.awt.print API.
 */
public class MDPrinter2 extends MDPrinter implements Printable {

  /**
   * Document being printed; set by print(MDPrintable, Frame) before the job starts and read by the
   * Printable callback.
   */
  private MDPrintable printable = null;
  /**
   * Index of the last page the printable reported, or -1 until the printable says it has no more
   * pages.
   */
  private int lastPage = -1;

  protected MDPrinter2(PelnoviaGUI md) {
    super(md);
  }

  public boolean print(MDPrintable data, Frame parent) {
    PrinterJob pj = PrinterJob.getPrinterJob();
    if (pj == null) {
      if (Main.DEBUG)
        System.err.println("PrintJob canceled or unavailable");
      return false;
    }

    pj.setJobName(mdGUI.getMain().getSourceInformation().getAppName());
    printable = data;
    lastPage = -1;

    try {
      PageFormat pageFormat = loadDefaultPageFormat(pj);
      if (printable.isLandscape())
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
      // The validated format may differ from the requested one, so the returned copy replaces it.
      pageFormat = pj.validatePage(pageFormat);

      Paper p = pageFormat.getPaper();
      double height = p.getHeight();
      double width = p.getWidth();
      // Opens the imageable area to the full paper for whole-page printables so that they can draw
      // to the edges; other printables keep the margins, which the print callback applies.
      if (printable.usesWholePage())
        p.setImageableArea(0, 0, width, height);
      pageFormat.setPaper(p);

      pj.setPrintable(this, pageFormat);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      mdGUI.showErrorMessage(e);
      return false;
    }

    // With no printer installed, the job goes to the JDK's PostScript stream print service,
    // written to the file named by the system property pelnovia.print_file (else a temp file).
    java.io.OutputStream psOut = null;
    if (pj.getPrintService() == null) {
      try {
        javax.print.StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
        if (factories.length == 0) return false;
        String path = System.getProperty("pelnovia.print_file");
        java.io.File psFile = path != null ? new java.io.File(path) : java.io.File.createTempFile("pelnovia-print-", ".ps");
        psOut = new java.io.FileOutputStream(psFile);
        pj.setPrintService(factories[0].getPrintService(psOut));
      } catch (Exception e) {
        e.printStackTrace(System.err);
        mdGUI.showErrorMessage(e);
        return false;
      }
    } else if (!pj.printDialog()) {
      if (Main.DEBUG)
        System.err.println("PrintJob canceled or unavailable");
      return false;
    }

    try {
      pj.print();
      if (psOut != null) psOut.close();
      return true;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      mdGUI.showErrorMessage(e);
      return false;
    }
  }

  // ============================= Printable Interface ===========================

  /**
   * Prints the specified page. Unless the printable uses the whole page, drawing is
   * clipped and translated to the imageable area of the page.
   */
  public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
    if (Main.DEBUG)
      System.err.println("printing page: " + pageIndex);

    if (!(graphics instanceof Graphics2D))
      throw new PrinterException("Graphics object doesn't support 2D API");

    Graphics2D g = (Graphics2D) graphics;

    // The printer may request pages more than once or past the end, so any index after the known
    // last page is refused.
    if (lastPage >= 0 && pageIndex > lastPage)
      return Printable.NO_SUCH_PAGE;

    double nominalWidth;
    double nominalHeight;
    if (printable.usesWholePage()) {
      nominalWidth = pf.getWidth();
      nominalHeight = pf.getHeight();
    } else {
      nominalWidth = pf.getImageableWidth();
      nominalHeight = pf.getImageableHeight();
      int x = (int) Math.round(pf.getImageableX());
      int y = (int) Math.round(pf.getImageableY());
      // Translating and clipping to the imageable origin lets the printable draw from 0,0 inside
      // the margins.
      g = (Graphics2D) g.create(x, y, (int) nominalWidth, (int) nominalHeight);
    }

    // set colors for printing
    g.setColor(Color.black);

    // A false return marks this as the final page; it is still printed, and later indexes get
    // NO_SUCH_PAGE.
    if (!printable.printPage(g, pageIndex, nominalWidth, nominalHeight, 72))
      lastPage = pageIndex;

    return Printable.PAGE_EXISTS;
  }
}
