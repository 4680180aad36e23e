package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Frame;

/**
 * Main class which manages Printing within the application.
 */
public abstract class MDPrinter {

  protected PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  protected double pageHeight = 0;
  protected double pageWidth = 0;

  /**
   * Printer - Constructs MDPrinter and called by all extending classes
   */
  protected MDPrinter() {
  }
  
  /**
   * Always returns 2, so createPrinter normally loads MDPrinter2 and the prefs argument is not
   * read.
   */
  public static final int getPrintAPI(UserPreferences prefs) {
    return 2;
  }

  /**
   * Initializes the printer class
   * 
   * @param mdGUI The main gui
   * @return A handle to the MDPrinter for the main print operations
   */
  public static final MDPrinter createPrinter(PelnoviaGUI mdGUI)
  {
    try {
      String printClass = "com.pelnovia.apps.md.view.gui.print.MDPrinter1";
      if (getPrintAPI(mdGUI.getPreferences())==2) {
        printClass = "com.pelnovia.apps.md.view.gui.print.MDPrinter2";        
      }
      // The class is loaded by name. If loading or instantiation throws anything, the catch below
      // falls back to MDPrinter1.
      Class printClazz = Class.forName(printClass);
      MDPrinter printer = (MDPrinter)printClazz.newInstance();
      printer.setOptions(mdGUI);
      return printer;
    } catch (Throwable exc) {
      exc.printStackTrace(System.err);
      MDPrinter printer = new MDPrinter1();
      printer.setOptions(mdGUI);
      return printer;
    }
  }
  
  /**
   * Sets the gui and preferences used by the printer
   * 
   * @param mdGUI The main gui
   */
  final void setOptions(PelnoviaGUI mdGUI) {
    // Must run before print(), since the subclasses read mdGUI and prefs without checking for
    // null.
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getMain().getPreferences();
  }

  public abstract boolean print(MDPrintable printable, Frame parent);
}
