/*
 * Lays out one landscape page of a register per printPage call. Each call takes column widths from
 * the register's printing info and the page width. It then draws a title line, the column names
 * and as many transaction blocks as fit. The first transaction on a page follows from the page
 * index. The method returns true while transactions remain after the page. doPrintJob checks for
 * an empty model before any printer is created.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Prints the transactions of a register (File > Print) the way the register paints them: a title
 * line with the page number, the column names, then one block of rows per transaction in the
 * register's order, with the running balance.
 */
public class TxnRegisterPrinter implements MDPrintable {

  private final PelnoviaGUI mdGUI;
  private final TxnRegister register;
  private final String title;

  public TxnRegisterPrinter(PelnoviaGUI mdGUI, TxnRegister register, String title) {
    this.mdGUI = mdGUI;
    this.register = register;
    // A null title becomes empty, because drawString rejects null.
    this.title = title == null ? "" : title;
  }

  public boolean usesWholePage() {
    return false;
  }

  public boolean isLandscape() {
    return true;
  }

  public String getTitle() {
    return mdGUI.getStr("printreg_print_hdr");
  }

  public String getSettingsKey() {
    return "registers";
  }

  /** Prints the register, or tells the user that there is nothing to print. */
  public void doPrintJob() {
    // A null or empty model gets an information message instead of a print job.
    if (register.getTxnModel() == null || register.getTxnModel().getSize() <= 0) {
      mdGUI.showInfoMessage(mdGUI.getStr("nothing_to_print"));
      return;
    }
    MDPrinter.createPrinter(mdGUI).print(this, AwtUtil.getFrame(register));
  }

  public boolean printPage(Graphics2D g, int pageIndex, double width, double height, int dpi) {
    TxnListModel model = register.getTxnModel();
    TxnRegisterType regType = register.getRegisterType();
    RegisterInfo info = register.getRegisterInfo().getPrintingInfo();
    // The columns are laid out again for the printable width on every page.
    info.checkColumns((int) width);

    g.setFont(info.listFont);
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    // y is the bottom of the line last drawn, and text is drawn at y minus the maximum descent so
    // descenders stay inside the line.
    int y = fm.getHeight();
    g.drawString(title, 2, y - fm.getMaxDescent());
    String pageStr = mdGUI.getStr("page") + ' ' + (pageIndex + 1);
    // The page number is right-aligned 2 pixels from the edge; pageIndex starts at zero, so the
    // first page reads "Page 1".
    g.drawString(pageStr, (int) (width - fm.stringWidth(pageStr) - 2), y - fm.getMaxDescent());

    // the column names, one line per register row
    int rows = regType.getRowsPerTxn();
    for (int row = 0; row < rows; row++) {
      y += fm.getHeight();
      // Columns past the printing info's rectangles are skipped, and a null key leaves that cell
      // blank.
      for (int col = 0; col < regType.getNumColumns() && col < info.rowRectangles.length; col++) {
        String key = regType.getColumnKey(row, col);
        if (key == null) continue;
        Rectangle r = info.rowRectangles[col];
        g.drawString(mdGUI.getStr(key), r.x + 2, y - fm.getMaxDescent());
      }
    }
    y += 4;
    g.drawLine(0, y, (int) width, y);

    int txnHeight = info.rowHeight * rows;
    int txnsPerPage = Math.max(1, (int) ((height - y - fm.getHeight()) / txnHeight));
    // Every page holds the same count, so page index 2 with 10 per page starts at transaction 20.
    int idx = txnsPerPage * pageIndex;
    int size = model.getSize();
    // One wrapper is reused for every row; the register's custom decorator replaces the default
    // when present, and it is initialized once per page.
    TxnWrapper wrapper = new TxnWrapper();
    if (register.customDecorator != null) wrapper.decorator = register.customDecorator;
    wrapper.decorator.initialize(mdGUI);
    for (int line = 0; line < txnsPerPage && idx < size; line++, idx++) {
      model.getTxnAt(idx, wrapper);
      // The child graphics is moved to the block and clipped to it, so renderTxn draws from 0,0;
      // it is disposed in finally, even if rendering throws.
      Graphics2D rowG = (Graphics2D) g.create(0, y, (int) width, txnHeight);
      try {
        rowG.setColor(Color.white);
        rowG.fillRect(0, 0, (int) width, txnHeight);
        regType.renderTxn(rowG, info, new Rectangle(0, 0, (int) width, txnHeight), wrapper, true, false);
      } finally {
        rowG.dispose();
      }
      y += txnHeight;
    }
    // True means transactions remain beyond this page.
    return idx < size;
  }

}
