package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Two-row register for the splits of one parent transaction. Row 0 holds memo, category and
 * decrease/increase amounts; row 1 holds tags, rate and foreign amount. Edits are recorded
 * automatically and do not affect global transactions.
 */
public abstract class SplitRegisterType extends TxnRegisterType {

  private RegPSplitTxnEditor       editor = null;
  private SplitsWindow splitWin = null;
  
  public SplitRegisterType(PelnoviaGUI mdGUI, SplitsWindow splitWin) {
    super(mdGUI);
    // Changes here stay within this register and are not treated as global transaction changes.
    setAffectsGlobalTxns(false);
    this.splitWin = splitWin;
  }


  @Override
  public String getColumnKey(int row, int column) {
    // Column keys for row 0. Any other row is treated as row 1, where column 0 has no key and
    // returns null.
    if (row == 0) {
      // for the first row
      switch (column) {
        case 0: return "table_column_memo";
        case 1: return "category";
        case 2: return decreaseKey;
        case 3: return increaseKey;
      }
      return null;
    }
    // for the second row
    switch (column) {
      case 1: return "table_column_tags";
      case 2: return "table_column_rate";
      case 3: return "foreign_amt";
    }
    return null;
  }
  @Override
  public boolean canDoSingleLineMode() {
    return false;
  }


  /** 
   * Get whether the register should be in single transaction mode.
   * @return true if we should be editing one transaction at a time.
   *         false if the user should be able to edit many transactions
   *         at a time.
   */
  @Override
  public boolean getSingleTxnMode() {
    return false;
  }


  @Override
  public void setSingleTxnMode(boolean singleTxnMode) {
    return;
  }

  /**
   * Future transactions are not highlighted in this register.
   */
  @Override
  public boolean getHighlightsFutureTxns() {
    return false;
  }


  /** returns whether to allow batch editing */
  public boolean allowsBatchChanges() {
    return false;
  }
  
  
  /**
   * Transactions in this register are recorded automatically.
   */
  @Override
  public boolean getAutoRecordTxns() {
    return true;
  }


  /**
   * Override to have the register update itself to the current scroll
   * position when the table column properties are refreshed.
   */
  @Override
  public boolean restoreScrollPosition() {
    return false;
  }


  /**
   * make sure the split transactions are deleted
   */
  @Override
  public abstract void deleteTxns(AbstractTxn[] txns);

  
  /**
   * Get the editor for the given transaction.
   */
  @Override
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    // always return the edit singleton
    if (editor == null) {
      // One editor is created lazily and then reused. It is bound to the account of the first
      // transaction it is asked for, and later calls with other transactions get that same editor.
      editor = new RegPSplitTxnEditor(mdGUI, splitWin, 
            txn.getParentTxn().getAccount());
    }
    return editor;
  }

  /**
   * Get a new transaction for a automatically generated transaction, for
   * example recurring transaction. Return null if we don't have 
   * one.
   */
  @Override
  public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
    return null;
  }

  /**
   * Called to paint a transaction to the screen.
   */
  @Override
  protected void paintTransaction(Graphics g, RegisterInfo info, 
            Rectangle rect, TxnWrapper txnw, boolean highlightMode) {
    Color fgColor = txnw.isSelected ? 
                colors.registerSelectedFG : colors.registerTextFG;
    // This register holds only split transactions. Any other type would fail this cast.
    SplitTxn stxn = (SplitTxn)txnw.txn;
    if (stxn == null) {
      return;
    }
    ParentTxn ptxn = stxn.getParentTxn();
    CurrencyType curr = ptxn.getAccount().getCurrencyType(); 
    Shape c = g.getClip();
    Rectangle[] rects = info.rowRectangles;
    if (rects == null) {
      return;
    }
    int origHeight = rect.height;
    int origY = rect.y;
    // rect is split into two equal lines. Its original height and y are restored at the end
    // because the caller's rectangle is modified here.
    rect.height /= 2;
    
    // First line:

    g.setColor(fgColor);
    paintField(g, info, rect, rects[0], stxn.getDescription(),
      1, c);

    paintAcct(g, info, rect, rects[1], stxn.getAccount(), c);

    long amt = stxn.getParentAmount();
    // A non-positive parent amount is shown as a positive value in the decrease column (rects[2]).
    // A zero amount also lands there.
    if (amt <= 0) {
      paintField(g, info, rect, rects[2], 
        curr.formatSemiFancy(-amt, dec),
           0, c);

    } else {
      paintField(g, info, rect, rects[3], 
        curr.formatSemiFancy(amt, dec),
          0, c);
    }
    
    // Moves down to the second line. The same column rectangles are reused at the new y.
    rect.y += rect.height;

    // from now we're on the second line, which is row B
    paintTags(g, info, rect, rects[1], stxn.getFlipSide(), c);

    // exchange rate -- only paint if there is one
    double rate = stxn.getRate();
    // A rate of exactly 1.0 means there is no currency conversion, so the rate field is left
    // blank.
    if (rate != 1.0) {
      paintField(g, info, rect, rects[2], 
          StringUtils.formatShortRate(
              CurrencyUtil.getUserRate(
                  curr, stxn.getAccount().getCurrencyType(),
                    Util.safeRate(rate)), dec),
                      1, c);
    }

    // foreign amount -- only paint if there is one
    long otherAmt = Math.abs(stxn.getValue());
    // The foreign amount is shown only when its magnitude differs from the parent amount. For
    // example, a parent amount of 100 with a split value of -100 shows nothing.
    if (otherAmt != Math.abs(amt)) {
      paintField(g, info, rect, rects[3], 
        stxn.getAccount().getCurrencyType().formatSemiFancy(otherAmt, dec),
           0, c);
    }
    // Put back the caller's rectangle, which was changed in place above.
    rect.height = origHeight;
    rect.y = origY;
    g.setClip(c);
  }
  /** get the number of columns in the current view */
  @Override
  public int getNumColumns() {
    return 4;
  }

  /** get the number of rows per transaction */
  @Override
  public int getRowsPerTxn() {
    return 2;
  }

  /** returns the preferred width for a field */
  @Override
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    switch (col) {
      case 0: return 150;
      case 1: return 150;
      case 2: return   info.currencyWidth;
      case 3: return   info.currencyWidth;
    }
    return 20;
  }

  /** get the minimum combined width of this column in the display */
  @Override
  public int getColMinWidth(RegisterInfo info, int col) {
    return info.currencyWidth;
  }

  /** get the preferred width of this column in the display */
  @Override
  public int getColPreferredWidth(RegisterInfo info, int col) {
    switch (col) {
      case 0: return   info.currencyWidth;
      case 1: return   info.currencyWidth;
      case 2: return   info.currencyWidth;
      case 3: return   info.currencyWidth;
    }
    return 0;
  }

  /** get the column resize weight */
  @Override
  public float getColResizeWeight(int col) {
    switch (col) {
      case 0: return 1.0F;
      case 1: return 1.0F;
      default: return 0.0F;
    }
  }

  /** get the column view from the column model */
  @Override
  public int columnModelToView(TxnSortOrder col) {
    // Sorting by column is not supported in this register: every lookup yields -1 or null.
    return -1;
  }

  /** Get the column model index from the column view index. */
  @Override
  public TxnSortOrder columnViewToModel(int col) {
    return null;
  }
  
  /**
   * Column 3 is the increase column, so its direction is flipped relative to the decrease column.
   */
  @Override
  public boolean getColumnSortAscending(int column, boolean ascending) {
    // for column 3, reverse the sort order
    if (column == 3)
      return !ascending;
    else
      return ascending;
  }

}
