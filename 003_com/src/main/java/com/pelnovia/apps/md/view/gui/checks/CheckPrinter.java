/*
 * Prints or previews a set of transactions as checks, acting as the MDPrintable that MDPrinter
 * calls back for each page. printChecks stores the set and the preview flag in fields before
 * starting the print job, so printPage must not run before printChecks. The first page holds
 * checksOnFirstPage checks and every later page holds the renderer's maximum per page.
 * printTestPage builds a set of copies of a fake transaction and previews it.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;

import java.awt.Dimension;
import java.awt.Graphics2D;

/*
 * Prints a set of checks, page by page, using a CheckRenderer.
 *
 */

public class CheckPrinter implements MDPrintable
{
  private CheckRenderer renderer;
  private PelnoviaGUI mdGUI;
  /**
   * Checks on page 0, which may differ from the renderer's per-page count.
   */
  private int           checksOnFirstPage;
  private TxnSet        checksToPrint;
  private boolean       previewMode = false;

  public CheckPrinter(PelnoviaGUI mdGUI, CheckRenderer renderer, int checksOnFirstPage)
  {
    this.mdGUI = mdGUI;
    this.renderer = renderer;
    this.checksOnFirstPage = checksOnFirstPage;
  }

  /** prints or previews a set of checks */
  public boolean printChecks(TxnSet checks, boolean previewMode)
  {
    this.checksToPrint = checks;
    this.previewMode = previewMode;
    return MDPrinter.createPrinter(mdGUI).print(this, null);
  }

  @Override
  public String getTitle ()
  {
    return mdGUI.getStr("printchk_print_hdr");
  }

  @Override
  public boolean usesWholePage ()
  {
    return true;
  }

  @Override
  public boolean isLandscape ()
  {
    return false;
  }

  @Override
  public String getSettingsKey ()
  {
    return "checks";
  }

  // renders the checks that fall on the given page
  @Override
  public boolean printPage (Graphics2D graphics, int pageIndex, double pageWidth, double pageHeight, int dpi)
  {
    //figure out what checks need to print
    int checksPerPage = renderer.getMaxChecksPerPage();
    // Checks on earlier pages are skipped by counting; e.g. 7 checks, 2 on the first page and 3
    // per page give page 0 checks 0-1, page 1 checks 2-4, page 2 checks 5-6.
    int checksOnPage = checksOnFirstPage;
    int currentPageIdx = 0;
    int currentCheckIdx = 0;
    
    while (currentCheckIdx < checksToPrint.getSize())
    {
      if (currentPageIdx > pageIndex)
        return false;
      
      if (currentPageIdx == pageIndex)
      {
        Dimension pageSize = new Dimension((int)pageWidth, (int)pageHeight);
        AbstractTxn txnToPrint = null;
        // Slot numbering restarts at 0 on each page; it is the check's position on the page.
        int checkSlot = 0;
        
        for (; currentCheckIdx < checksToPrint.getSize() && checksOnPage > 0; ) {
          txnToPrint = checksToPrint.getTxnAt(currentCheckIdx);
          currentCheckIdx++;
          checksOnPage--;

          // Render the check
          renderer.printCheck(graphics, txnToPrint, pageSize, checkSlot, previewMode, false);
          checkSlot++;
        }
        // True only if checks remain after this page.
        return currentCheckIdx < checksToPrint.getSize();
      }
      
      checksOnPage--;
      currentCheckIdx++;
      
      // Once the current page's quota is used, the count resets to the full per-page count.
      if (checksOnPage <= 0) {
        checksOnPage = checksPerPage;
        currentPageIdx++;
      }
    }
    return false;
  }

  public final synchronized void printTestPage() {
		if (renderer == null)
			return;

    // create a dummy check to print, using a test transaction
    int maxChecks = renderer.getMaxChecksPerPage();
    // The same transaction object is added maxChecks times; with fewer first-page slots, the extra
    // copies move to later pages.
    ParentTxn txn = CheckRenderer.getFakeTransaction(mdGUI);
    TxnSet txnSet = new TxnSet ();
    for (int i = 0; i < maxChecks; i++) {
      txnSet.addTxn (txn);
    }
    // Render the check
    printChecks(txnSet, true);
  }

}
