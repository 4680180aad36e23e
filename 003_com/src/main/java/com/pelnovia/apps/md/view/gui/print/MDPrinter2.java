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

import javax.print.PrintService;

/** Printer that runs a PrinterJob and hands each page to the MDPrintable
 *  for drawing. */
public class MDPrinter2 extends MDPrinter implements Printable{
	
	// cache the default printService in case we need it later.. we use the printerJob to get it
	private static PrintService staticPrintService = null;
  private static Object staticPrintServiceLock = new Object();
  
	private PrinterJob pj = null;
	private MDPrintable printable = null;
	private int lastPage = -1;

  protected MDPrinter2(PelnoviaGUI md) {
    super(md);
  }
  
  // Looks up the print service once, through a PrinterJob, and caches it.
  public static PrintService getCachedPrintService() {
    // Double-checked lookup: the first caller pays for creating a PrinterJob, later callers reuse
    // the result without locking. A null result is never cached, so the lookup repeats on every
    // call until a service is found.
    if (staticPrintService == null) {
      synchronized (staticPrintServiceLock) {
        if (staticPrintService == null) {
          long startTime = System.currentTimeMillis();
          System.err.println("MDPRINTER2: looking up print service...");
          
          staticPrintService = null;
          
          // create a PrinterJob to get a printService from it
          if (staticPrintService == null) {
            System.err.println("MDPRINTER2: no default print service found. Creating " +
                "a PrinterJob to get one from there. " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
            
            System.err.println("printer job class property: " +
                System.getProperty("java.awt.printerjob"));

            PrinterJob pj = PrinterJob.getPrinterJob();

            System.err.println("MDPRINTER2: PrinterJob: " + pj + "  " + (System.currentTimeMillis() -
                startTime) / 1000.0 + " seconds");
                
            if (pj != null) {
              staticPrintService = pj.getPrintService();
              System.err.println("MDPRINTER2: PrintService from PrinterJob: "
                  + staticPrintService + "  " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
            }
          }
          
          System.err.println("MDPRINTER2: default print service: '" + staticPrintService + "' found after " 
              + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
        }  
      }
    }
    return staticPrintService;
  }

  /* (non-Javadoc)
   * @see com.pelnovia.apps.md.view.gui.print.MDPrinter#print(com.pelnovia.apps.md.view.gui.print.MDPrintable, java.awt.Frame)
   */
  public boolean print(MDPrintable printable, Frame parent) {
    pj = PrinterJob.getPrinterJob();
    if(pj == null) {
      if(Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
      return false;
    }

    pj.setJobName(mdGUI.getMain().getSourceInformation().getAppName());
    
    // The cached service is only tested for null here; the job keeps its own service from
    // PrinterJob.
    PrintService ps = getCachedPrintService();
    if (ps == null) {
      ps = pj.getPrintService();
    }
    
    if (ps == null) {
      if(Main.DEBUG) System.err.println("No printservice available");
      return false;
    }
    
    this.printable = printable;
    lastPage = -1;

    try {
      // use the paper size and orientation from the saved preferences
      PageFormat pageFormat = loadDefaultPageFormat(pj);
      
      // A printable that asks for landscape overrides the saved orientation; otherwise the saved
      // one stays.
      if (printable.isLandscape()) {
        pageFormat.setOrientation(PageFormat.LANDSCAPE);        
      }
      pageFormat = pj.validatePage(pageFormat); 
      
      // make the whole paper imageable
      Paper paper = pageFormat.getPaper();
      // Margins are dropped after validation so the whole sheet is handed over, and each printable
      // decides for itself whether to respect margins.
      double height = paper.getHeight();
      double width = paper.getWidth();
      paper.setImageableArea(0,0,width,height);
      pageFormat.setPaper(paper);
      
      pj.setPrintable(this, pageFormat);
    } catch(Exception e) {
      e.printStackTrace(System.err);
      mdGUI.showErrorMessage(e);
      return false;
    }

    // let the user change the print settings
    if(!pj.printDialog()) {
      if(Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
      return false;
    }
    try {
      pj.print();
    } catch(Exception e) {
      e.printStackTrace(System.err);
      mdGUI.showErrorMessage(e);
      return false;
    }
    return true;
  }

  /* (non-Javadoc)
   * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
   */
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    if(Main.DEBUG) System.err.println("printing page: " + pageIndex);
    
    if (!(graphics instanceof Graphics2D)) {
      throw new PrinterException("Graphics object doesn't support 2D API");
    }
    
    Graphics2D g = (Graphics2D)graphics;

    // lastPage starts at -1, so every index is printed until the printable signals its last page.
    if(lastPage >= 0 && pageIndex > lastPage) {
      return NO_SUCH_PAGE;
    }

    // use either the whole page or the imageable area of the page as the width & height
    double width; 
    double height;
    if (printable.usesWholePage()) {
    	width = pageFormat.getWidth();  
      height = pageFormat.getHeight(); 
    } else {
    	width = pageFormat.getImageableWidth();
      height = pageFormat.getImageableHeight();
      
      // restrict drawing to the imageable area
      g = (Graphics2D)g.create((int)Math.round(pageFormat.getImageableX()), 
          (int)Math.round(pageFormat.getImageableY()), 
          (int)width,(int)height);
    }
        
    // make sure the graphics is using a crisp black during the print
    g.setColor(Color.black);

    // The last page still returns PAGE_EXISTS, so it is printed; only the indexes after it are
    // refused. The 72 dpi matches PageFormat units of 1/72 inch.
    if (!printable.printPage(g, pageIndex, width, height, 72)) {
      lastPage = pageIndex;
    }
    return PAGE_EXISTS;
  }
}
