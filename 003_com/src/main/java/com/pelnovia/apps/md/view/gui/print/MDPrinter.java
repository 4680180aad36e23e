/*
 * Keeps the user's page setup in preferences and gives subclasses the saved format to print with.
 * createPrinter builds an MDPrinter2 and fills in its GUI and preferences fields. showPageSetup
 * opens the page dialog seeded from loadDefaultPageFormat and stores the result through
 * saveDefaultPageFormat, so the next print job or dialog starts from it. Each stored value falls
 * back to the job's default page when its key is absent.
 */
package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Frame;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

/**
 * Common base class for all printing.
 */
public abstract class MDPrinter{
  
    protected PelnoviaGUI mdGUI;
    protected UserPreferences prefs;
    
    protected double pageHeight = 0;
    protected double pageWidth = 0;
    
    /**
     * Preference keys for the saved page; the size and imageable values are Paper measurements in
     * points of 1/72 inch, so a US Letter sheet is stored as 612 by 792.
     */
    private static final String PREF_PRINT_ORIENTATION = "print_orientation";
    private static final String PREF_PRINT_PAGE_WIDTH = "print_page_width";
    private static final String PREF_PRINT_PAGE_HEIGHT = "print_page_height";
    private static final String PREF_PRINT_IMAGEABLE_WIDTH = "print_page_imageable_width";
    private static final String PREF_PRINT_IMAGEABLE_HEIGHT = "print_page_imageable_height";
    private static final String PREF_PRINT_IMAGEABLE_X = "print_page_imageable_x";
    private static final String PREF_PRINT_IMAGEABLE_Y = "print_page_imageable_y";
    
    /** Constructor. Use the shared factory to obtain an MDPrinter */
    protected MDPrinter(PelnoviaGUI mgui) {
      this.mdGUI = mgui;
    }

    /** Factory */
    public static final MDPrinter createPrinter(PelnoviaGUI md) {
      MDPrinter2 printer = new MDPrinter2(md);
      printer.mdGUI = md;
      printer.prefs = md.getMain().getPreferences();
      return printer;
    }
    
    /** Print the specified Printable */
  	public abstract boolean print(MDPrintable printer, Frame parent);

    /** Installs/changes the page properties (margins, size, etc) */
    public void showPageSetup() {
      PrinterJob pj = PrinterJob.getPrinterJob();

      // when a page dialog is requested, use the default prefs as a base
      PageFormat pf = pj.pageDialog(loadDefaultPageFormat(pj));
      // validatePage adjusts the chosen format to what the current printer supports before it is
      // stored; a cancelled dialog returns the format passed in, so the loaded values are saved
      // back unchanged.
      pf = pj.validatePage(pf);  

      saveDefaultPageFormat(pf);
    }
    
    protected PageFormat loadDefaultPageFormat(PrinterJob pj) {
      UserPreferences prefs = mdGUI.getPreferences();
      PageFormat pageFormat = pj.defaultPage();
      Paper p = pageFormat.getPaper();

      // Orientation is kept as the PageFormat int constant, such as PORTRAIT or LANDSCAPE.
      int pageOrientation = prefs.getIntSetting(PREF_PRINT_ORIENTATION, pageFormat.getOrientation());
      double paperWidth = prefs.getDoubleSetting(PREF_PRINT_PAGE_WIDTH, p.getWidth());
      double paperHeight = prefs.getDoubleSetting(PREF_PRINT_PAGE_HEIGHT, p.getHeight());
      double iaWidth = prefs.getDoubleSetting(PREF_PRINT_IMAGEABLE_WIDTH, p.getImageableWidth());
      double iaHeight = prefs.getDoubleSetting(PREF_PRINT_IMAGEABLE_HEIGHT, p.getImageableHeight());
      double iaX = prefs.getDoubleSetting(PREF_PRINT_IMAGEABLE_X, p.getImageableX());
      double iaY = prefs.getDoubleSetting(PREF_PRINT_IMAGEABLE_Y, p.getImageableY());

      pageFormat.setOrientation(pageOrientation);
      // The size is set before the imageable area, whose x and y are offsets from the paper's
      // top-left corner.
      p.setSize(paperWidth, paperHeight);
      p.setImageableArea(iaX, iaY, iaWidth, iaHeight);
      // getPaper hands back a copy, so the edited Paper only takes effect once it is set back on
      // the format.
      pageFormat.setPaper(p);

      return pageFormat;
    }

    // stores the given page format in the user preferences
    protected void saveDefaultPageFormat(PageFormat pageFormat) {
      UserPreferences prefs = mdGUI.getPreferences();

      prefs.setSetting(PREF_PRINT_ORIENTATION, pageFormat.getOrientation());
      // These are Paper sizes, which do not follow the orientation, matching how they are loaded.
      Paper paper = pageFormat.getPaper();
      prefs.setSetting(PREF_PRINT_PAGE_WIDTH, paper.getWidth());
      prefs.setSetting(PREF_PRINT_PAGE_HEIGHT, paper.getHeight());
      prefs.setSetting(PREF_PRINT_IMAGEABLE_WIDTH, paper.getImageableWidth());
      prefs.setSetting(PREF_PRINT_IMAGEABLE_HEIGHT, paper.getImageableHeight());
      prefs.setSetting(PREF_PRINT_IMAGEABLE_X, paper.getImageableX());
      prefs.setSetting(PREF_PRINT_IMAGEABLE_Y, paper.getImageableY());
    }
}
