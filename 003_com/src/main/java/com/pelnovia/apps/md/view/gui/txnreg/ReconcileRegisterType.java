/*
 * Register type for the reconcile view: one read-only row per transaction with date, check number,
 * description, cleared status and amount, and a popup menu that only offers delete. It supplies
 * the column keys, field and column widths, and a two-way mapping between view columns and
 * TxnSortOrder values. paintTransaction draws each field into the row rectangles given by
 * RegisterInfo.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.SwingUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JPopupMenu;

public class ReconcileRegisterType extends TxnRegisterType {

  /**
   * Outer index is the row within one transaction and inner index the column, so one row of five
   * keys gives getRowsPerTxn 1 and getNumColumns 5.
   */
  private static String[][] RECONCILE_FIELDS = null;
  

  static {
    RECONCILE_FIELDS = new String[1][];
    RECONCILE_FIELDS[0] = new String[] {"table_column_date", "table_column_checknum",
                                        "table_column_description", "table_column_clearedchar",
                                        "table_column_amount"};
  }

  
  public ReconcileRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }


  void configureRegister(TxnRegister reg) {
    // add a popup menu with delete
    JPopupMenu popup = new JPopupMenu();
    popup.add(reg.deleteSelTxnAction);
    reg.setActionPopup(popup);
  }

  
  public int getNumColumns() {
    return RECONCILE_FIELDS[0].length;
  }
  
  public int getRowsPerTxn() {
    return RECONCILE_FIELDS.length;
  }
  
  public boolean canDoSingleLineMode() {
    return true;
  }
  
  public boolean isEditable() {
    return false;
  }
  
  /**
   * No editor is returned, since this register type is not editable.
   */
  public RegTxnEditor getTxnEditor(AbstractTxn txn) {
    return null;
  }
  
  public String getColumnKey(int row, int column) {
    // Out-of-range rows or columns give "?" instead of throwing.
    if ((row < 0) || (row >= RECONCILE_FIELDS.length)) {
      return "?";
    }
    if ((column < 0) || (column >= RECONCILE_FIELDS[row].length)) {
      return "?";
    }
    return RECONCILE_FIELDS[row][column];
  }
  
  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect,
      TxnWrapper txnw, boolean highlightMode)
  {
    Color fgColor = txnw.isSelected ? colors.registerSelectedFG : colors.registerTextFG;
    // Highlight mode takes precedence over the selection color.
    if(highlightMode) fgColor = SwingUtil.hudFGColor;
    
    AbstractTxn txn = txnw.txn;
    CurrencyType curr = txn.getAccount().getCurrencyType();
    
    // save the old clipping rectangle
    Shape c = g.getClip();
    
    String checkNum = txn.getCheckNumber();
    // When the transaction has no check number and exactly one other side, that side's number is
    // shown in brackets, e.g. "123" becomes "[123]".
    if ((checkNum.length() == 0) && (txn.getOtherTxnCount() == 1)) {
      checkNum = txn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length() > 0) {
        checkNum = '[' + checkNum + ']';
      }
    }

    Rectangle[] rects = info.rowRectangles;
    // Without row rectangles nothing is painted; otherwise five are expected, one per column.
    if(rects==null) return;
    
    int txnDate = txn.getDateInt();
    g.setColor(fgColor);
    // paint each "row" of the transaction
    paintDate  (g, info, rect, rects[0], txnDate, c);
    paintField (g, info, rect, rects[1], checkNum, 1, c);
    paintField (g, info, rect, rects[2], txn.getDescription(), 1, c);
    paintStatus(g, info, rect, rects[3], txn.getClearedStatus(), c);
    // The amount is shown as an absolute value in the account's currency.
    paintField (g, info, rect, rects[4], curr.formatSemiFancy(Math.abs(txn.getValue()), dec), 0, c);
    // restore the clip rectangle
    g.setClip(c);
  }

  
  /**
   * Description is fixed at 400 and status at 16; date and amount follow the measured widths in
   * RegisterInfo.
   */
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    switch(col) {
      case 0: return info.dateWidth;
      case 1: return info.currencyWidth;
      case 2: return 400;
      case 3: return 16;
      case 4: return info.currencyWidth;
      default: return 100;
    }
  }

  // table width calculation
  public int getColMinWidth(RegisterInfo info, int col) { // minimum width for each TABLE column
    // Check number and description use the default minimum of 20.
    switch(col) {
      case 0: return info.dateWidth;
      case 3: return 16;
      case 4: return info.currencyWidth;
      default: return 20;
    }
  }

  public int getColPreferredWidth(RegisterInfo info, int col) { // preferred width for each TABLE column
    switch(col) {
      case 0: return info.dateWidth;
      case 1: return info.currencyWidth;
      case 2: return 400;
      case 3: return 16;
      case 4: return info.currencyWidth;
      default: return 10;
    }
  }
  
  public float getColResizeWeight(int col) {
    // Only the description column takes extra width on resize.
    return col==2?1:0;
  }
  


  // maps a view column to its sort order
  public TxnSortOrder columnViewToModel(int column) {
    // Unknown columns give null, meaning no sort order.
    switch(column) {
      case 0: return TxnSortOrder.defaultDateOrder();
      case 1: return TxnSortOrder.CHECKNUM_INT;
      case 2: return TxnSortOrder.DESCRIPTION;
      case 3: return TxnSortOrder.STATUS_THEN_DATE;
      case 4: return TxnSortOrder.AMOUNT;
    }
    return null;
  }

  // maps a sort order to its view column
  public int columnModelToView(TxnSortOrder col) {
    if(col == null) return -1;
    // Normalizing to the ascending form makes a descending order map to the same column. Date
    // orders are checked before the switch, and e.g. STATUS_THEN_CKNUM maps to column 3.
    col = col.getAscendingOrder();
    
    if(col.isDateOrder()) return 0;
    
    switch(col) {
      case CHECKNUM:
      case CHECKNUM_INT:
        return 1;
      case DESCRIPTION:
        return 2;
      case STATUS_THEN_DATE:
      case STATUS_THEN_CKNUM:
        return 3;
      case AMOUNT:
        return 4;
      default:
        return -1;
     }
  }
  
  public boolean getColumnSortAscending(int column, boolean defaultValue) {
    // The column is ignored and the caller's default is returned.
    return defaultValue;
  }
  
}
