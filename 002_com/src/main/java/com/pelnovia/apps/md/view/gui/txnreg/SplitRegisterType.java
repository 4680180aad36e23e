/*
 * Shows the splits of one parent transaction on two lines each, for a split-editing window. The
 * first line holds memo, category and a decrease or increase amount. The second holds tags,
 * exchange rate and foreign amount. Single-line mode, batch changes, automatic new rows and column
 * mapping are all turned off. One editor is created lazily and shared, while deletion is left to
 * subclasses.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public abstract class SplitRegisterType extends TxnRegisterType {

  private RegPSplitTxnEditor editor = null;
  private SplitsWindow splitWin = null;

  public SplitRegisterType(PelnoviaGUI mdGUI, SplitsWindow splitWin) {
    super(mdGUI);
    // Changes made here are kept out of the global transaction list.
    setAffectsGlobalTxns(false);

    this.splitWin = splitWin;
  }

  /**
   * The second row has no key for column 0, and any other column gives null.
   */
  public String getColumnKey(int row, int column) {
    String key = null;    
    if (row == 0) {
      switch (column) {
        case 0 : key = "table_column_memo"; break;
        case 1 : key = "category"; break;
        case 2 : key = decreaseKey; break;
        case 3 : key = increaseKey; break;
      }
    } else {
      switch (column) {
        case 1 : key = "table_column_tags"; break;
        case 2 : key = "table_column_rate"; break;
        case 3 : key = "foreign_amt"; break;
      }
    }
    return key;
  }

  public boolean canDoSingleLineMode() {
    return false;
  }

  public boolean getSingleTxnMode() {
    return false;
  }

  public void setSingleTxnMode(boolean singleTxnMode) {
  }

  public boolean getHighlightsFutureTxns() {
    return false;
  }

  public boolean allowsBatchChanges() {
    return false;
  }

  public abstract void deleteTxns(AbstractTxn[] txns);

  public boolean getAutoRecordTxns() { return true; }
  public boolean restoreScrollPosition() { return false; }

  /**
   * Built on first use from the account of that transaction's parent, then reused for every later
   * transaction. The first call therefore needs a non-null txn with a parent.
   */
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    if (editor == null) {
      editor = new RegPSplitTxnEditor(this.mdGUI,
                                      splitWin,
                                      txn.getParentTxn().getAccount());
    }
    return editor;
  }

  public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) { return null; }

  /** Paint the transaction itself */
  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw,
                                  boolean highlightMode) {

    Color fgColor = Color.black;
    if (txnw.isSelected) {
      fgColor = this.colors.registerSelectedFG;
    }

    // Rows of this register are expected to hold split transactions.
    SplitTxn txn = (SplitTxn)txnw.txn;
    if (txn == null) return;
    ParentTxn ptxn = txn.getParentTxn();
    // The amounts are formatted in the parent account's currency.
    CurrencyType curr = ptxn.getAccount().getCurrencyType();

    Shape c = g.getClip();
    Rectangle[] rects = info.rowRectangles;
    if (rects == null) return;

    // The caller's rectangle is changed below and put back at the end, so later rows are not drawn
    // at a shifted position.
    int origHeight = rect.height;
    int origY = rect.y;

    // split the full Transaction height into two
    rect.height /= 2;

    g.setColor(fgColor);
    {
      // Line one has descripton (memo), category.
      paintField(g, info, rect, rects[0], txn.getDescription(), 1, c);
      paintAcct(g, info, rect, rects[1], txn.getAccount(), c);

      long amt = txn.getParentAmount();
      // Zero or negative amounts go to the decrease column with the sign flipped, for example -500
      // shows as 500. Positive amounts go to the increase column.
      if (amt <= 0) {
        paintField(g, info, rect, rects[2], curr.formatSemiFancy(-amt, dec), 0, c);
      } else {
        paintField(g, info, rect, rects[3], curr.formatSemiFancy(amt, dec), 0, c);
      }
    }

    rect.y += rect.height;

    {

      // tags go in column 1
      paintTags(g, info, rect, rects[1], txn.getFlipSide(), c);

      // Line two:  tags, rate, amount    
      double rate = txn.getRate();
      // A rate of exactly 1.0 is left blank.
      if (rate != 1.0) {
        // fix the rate we cached to make it the one we need...
        rate = CurrencyUtil.getUserRate(curr, txn.getAccount().getCurrencyType(), Util.safeRate(rate));
        paintField(g, info, rect, rects[2],
                   StringUtils.formatShortRate(rate, dec),
                   1, c);
      }

      long otherAmt = Math.abs(txn.getValue());
      // The split account's amount is drawn only when it differs in size from the parent amount,
      // as happens after a currency conversion.
      if (otherAmt != Math.abs(txn.getParentAmount())) {
        paintField(g, info, rect, rects[3], txn.getAccount().getCurrencyType().formatSemiFancy(otherAmt, dec), 0, c);
      }
    }

    // reset the rectangle to the original
    rect.height = origHeight;
    rect.y = origY;
    g.setClip(c);
  }

  public int getNumColumns() {
    return 4;
  }

  public int getRowsPerTxn() {
    return 2;
  }

  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    switch (col) {
      // memo
      case 0 : return 150;
      // category
      case 1 : return 150;
      // decrease
      case 2 : return info.currencyWidth;
      // increase
      case 3 : return info.currencyWidth;
    }
    return 20;
  }

  public int getColMinWidth(RegisterInfo info, int col) {
    // Every column has the same minimum width of one currency field.
    return info.currencyWidth;
  }

  public int getColPreferredWidth(RegisterInfo info, int col) {
    switch (col) {
      case 0 : return info.currencyWidth;
      case 1 : return info.currencyWidth;
      case 2 : return info.currencyWidth;
      case 3 : return info.currencyWidth;
    }
    return 0;
  }

  public float getColResizeWeight(int col) {
    switch (col) {
      // Only memo and category take extra width on resize.
      case 0 : return (float)1.0;
      case 1 : return (float)1.0;
      case 2 : return (float)0.0;
      case 3 : return (float)0.0;
    }
    return (float)0.0;
  }

  /**
   * Neither direction has a column mapping, and any column gives -1.
   */
  public int columnModelToView(int col) {
    return -1;
  }

  public int columnViewToModel(int col) {
    return -1;
  }

  public boolean getColumnSortAscending(int column, boolean ascending) {
    // Sorting on the increase column runs opposite to the requested direction.
    return (column == 3 ? !ascending : ascending);
  }

}
