package com.pelnovia.apps.md.view.gui.checks;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;

import java.awt.Dimension;
import java.awt.Graphics;

/* Takes transactions as they are checks and prints them
   using a check renderer. */

public class CheckPrinter 
    implements MDPrintable {
  
  private CheckRenderer renderer;
  private PelnoviaGUI mdGUI;
  private int checksOnFirstPage;
 	private TxnSet checksToPrint;
	private boolean previewMode = false;
    
  public CheckPrinter(PelnoviaGUI mdGUI, CheckRenderer renderer, int checksOnFirstPage) {
    this.mdGUI=mdGUI;
    this.renderer = renderer;
    this.checksOnFirstPage = checksOnFirstPage;
  }
	/*
   * Pass TRUE here if you just want to see a preview of the
   * check layout.
   */

	
  public boolean printChecks(TxnSet checks, boolean preview) {
    checksToPrint = checks;
    previewMode = preview;

    return MDPrinter.createPrinter(mdGUI).print(this, null);
  }

	
  public String getTitle() {
    return mdGUI.getStr("printchk_print_hdr");
  }

  public boolean usesWholePage() { 
    return true;
  }

  public boolean isLandscape() {
    return false;
  }


  public String getSettingsKey()
  {
    return "checks";
  }
  
  /**
   * Returns true while checks remain after this page, so the caller asks for the next page.
   */
  public boolean printPage(Graphics g,
                           int pageIndex,
                           double width,
                           double height,
                           int resolution) {


    // Deals with multi-check/multi-page prints.
    //
    // The "checksOnFirstPage" value is the number of checks that fit on
    // the first page; every following page holds getMaxChecksPerPage()
    // checks.
    //
    // In this loop, we keep track of the current page and the current check.
    // This function can be called once for each page (pageIndex); we
    // skip the checks on earlier pages, print as many checks as fit on
    // the requested page and then exit.
    
    // Assumes checksOnFirstPage <= getMaxChecksPerPage.
    
    int checksPerPage = renderer.getMaxChecksPerPage();
    int checksOnPage = checksOnFirstPage; //field: the number of checks on the
                                         // 'first' page.
                                         
    int currentPageIdx=0;
    int currentCheckIdx=0;
    
    for(;currentCheckIdx<checksToPrint.getSize();) {
      // First: if currentPage > page idx, we've got nothing to draw
      if (currentPageIdx > pageIndex) return false;
      
      if (currentPageIdx == pageIndex) {
        // this is the requested page, so render its checks
        
        Dimension pageSize = new Dimension((int)width,(int)height);    
        int checkSlot = 0;
        AbstractTxn txnToPrint = null;
        // The first page holds checksOnFirstPage checks; for example, with 2 on the first page and
        // 3 per page, page 1 holds checks 2 to 4.
        while(currentCheckIdx<checksToPrint.getSize() && checksOnPage > 0) {
          txnToPrint = checksToPrint.getTxnAt(currentCheckIdx);
          currentCheckIdx++;
          renderer.printCheck(g,txnToPrint,pageSize,checkSlot,previewMode,false);
          checkSlot++;
          checksOnPage--;
        }
        
        // our current page has been printed - we might still be done, or we might
        // tell the caller to come back to us again to print some more checks.
        return currentCheckIdx<checksToPrint.getSize();
      } else {
        // the page we want is further ahead, we take up all checks
        // that can possibly fit on the current page by incrementing
        // our current checksToPrint position and decrementing checksOnPage
        checksOnPage--;
        currentCheckIdx++;
        
        if (checksOnPage <= 0) {
          // this page is full.  increment the page and reset checksOnPage count.
          checksOnPage = checksPerPage;
          currentPageIdx++;
        }
      }
    }
    
    // all checks were used up before reaching the requested page
    return false; 
  }


  /**
   * Fills one page with copies of the sample transaction and prints it in preview mode.
   */
  public final synchronized void printTestPage() {
    if(renderer==null) return;
    
    int maxChecks = renderer.getMaxChecksPerPage();
    ParentTxn txn = CheckRenderer.getFakeTransaction(mdGUI);
    TxnSet txnSet = new TxnSet();
    for(int i=0; i<maxChecks; i++) {
      txnSet.addTxn(txn);
    }
	
    printChecks(txnSet, true);
  }
  
  

}
