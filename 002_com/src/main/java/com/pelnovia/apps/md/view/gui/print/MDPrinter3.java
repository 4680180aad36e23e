/*
 * Prints an MDPrintable with the java.awt.print PrinterJob API, acting as the job's Printable, and
 * keeps the user's print-request attributes in the preferences under a key supplied by the
 * printable. Before the attribute dialog, saved entries are hex-decoded and deserialized, with
 * class resolution limited by isAllowedPrintClass; once the user accepts, the resulting attribute
 * set is serialized back, replacing the saved list. The page callback clips to half-inch margins
 * unless the whole page is used, and stops after the page on which printPage returns false.
 */
package com.pelnovia.apps.md.view.gui.print;

import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints components within the application.
 */
public class MDPrinter3 extends MDPrinter implements Printable {

  private PrinterJob pj = null;
  
  private MDPrintable printable = null;

  /**
   * Index of the page on which printPage returned false; -1 while the end is not yet known.
   */
  private int lastPage = -1;

  /**
   * Constructs the printer.
   */
  protected MDPrinter3() {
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
      // The whole sheet is made imageable, so the margins come only from the page callback.
      paper.setImageableArea(0, 0, width, height);
      pageFormat.setPaper(paper);
      pj.setPrintable(this, pageFormat);
    } catch (Exception exc) {
      exc.printStackTrace(System.err);
      this.mdGUI.showErrorMessage(exc);
      return false;
    }

    // load the print settings saved under the appropriate print settings key:
    UserPreferences prefs = mdGUI.getPreferences();
    PrintRequestAttributeSet prAttributes = new HashPrintRequestAttributeSet();
    String printPrefKey = printable.getSettingsKey();
    // A null settings key means nothing is loaded or saved and the dialog starts from an empty
    // attribute set.
    if (printPrefKey!=null) {
      // A settings key of report, for example, is stored as print_settings.report.
      printPrefKey = "print_settings."+printPrefKey;
      // Each stored element is the hex text of one serialized attribute; a missing setting gives
      // null and the loop does nothing.
      StreamVector printPrefs = prefs.getVectorSetting(printPrefKey, null);
      for (int i=0; printPrefs!=null && i<printPrefs.size(); i++) {
        byte[] serialized = StringUtils.decodeHex(String.valueOf(printPrefs.elementAt(i)));
        // deserialize the print request attribute into the print preferences:
        try {
          // Only class names passing isAllowedPrintClass are resolved and proxy classes are
          // refused, so an entry naming any other class throws InvalidClassException and is
          // skipped.
          ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serialized)) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
              if (!isAllowedPrintClass(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "not a print attribute class");
              }
              return super.resolveClass(desc);
            }
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
              throw new InvalidClassException("proxy", "not a print attribute class");
            }
          };
          Object pra = ois.readObject();
          // Objects that are not a PrintRequestAttribute are dropped.
          if (pra instanceof PrintRequestAttribute) {
            prAttributes.add((PrintRequestAttribute) pra);
          }
        } catch (Throwable th) {
          // A failing entry is only logged; the remaining entries are still loaded.
          th.printStackTrace(System.err);
        }
      }
    }
    // The dialog writes the user's choices back into prAttributes, and that same set is what gets
    // saved and printed with below.
    if (!pj.printDialog(prAttributes)) {
      if(Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
      return false;
    }


    // serialize the print attributes into the print settings preference:
    if (printPrefKey!=null) {
      // A new vector replaces the stored list, so attributes no longer in the set are not kept.
      StreamVector printPrefs = new StreamVector();
      Attribute[] attributeList = prAttributes!=null ? prAttributes.toArray() : null;
      for (int i=0; attributeList!=null && i<attributeList.length; i++) {
        try {
          if (attributeList[i]==null) continue;
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(bos);
          oos.writeObject(attributeList[i]);
          oos.close();
          // Hex text matches what decodeHex reads back in the loading loop above.
          printPrefs.addElement(StringUtils.encodeHex(bos.toByteArray(), false));
        } catch (Throwable th) {
          th.printStackTrace(System.err);
        }
      }
      prefs.setSetting(printPrefKey, printPrefs);
    }

    // show the native print dialog as well
    if (!pj.printDialog()) {
      // Cancelling here returns false after the settings have already been saved.
      if(Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
      return false;
    }

    try {
      // Passing the set applies the dialog choices to the job.
      pj.print(prAttributes);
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
        // The last page is still printed; later indices are refused by the check at the top.
        return Printable.PAGE_EXISTS;
    }

  /**
   * Accepts names in the javax.print.attribute and sun.print packages plus Locale, URI, Date,
   * int[] and int[][]; the resolveClass override rejects every other class.
   */
  private static boolean isAllowedPrintClass(String name) {
    return name.startsWith("javax.print.attribute.") || name.startsWith("sun.print.")
        || name.equals("java.util.Locale") || name.equals("java.net.URI")
        || name.equals("java.util.Date") || name.equals("[I") || name.equals("[[I");
  }

}
