/*
 * Lays out a read-only investment register: one row per transaction, with six model columns (date,
 * action, cleared status, shares, price and amount) whose resource keys sit in a static table.
 * When the date column is suppressed, every view column index is one less than its model index, so
 * each lookup, width, weight and sort method adds the offset back before choosing a case.
 * paintTransaction loads the parent transaction into one InvestFields buffer and draws each value
 * into the row rectangle for its view column. The action labels are filled with "?" when the class
 * loads and replaced from string resources by preferencesUpdated.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Arrays;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class SecurityRegisterType extends TxnRegisterType {

  // Security Register String Resources
  static private String[][] INVST_FIELDS = null; // field order for invest fields
  /**
   * Holds one label per entry of InvestTxnType.ALL_TXN_TYPES, in the same order. It is static, so
   * every instance shares it.
   */
  static private String[]   ACTION_LABELS = null;

  public SecurityRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }

  @Override
  void configureRegister(TxnRegister reg) {
    final JPopupMenu popup = new JPopupMenu();
    popup.add(reg.unclearTxnAction);
    popup.add(reg.reconcileTxnAction);
    popup.add(reg.clearTxnAction);
    popup.addSeparator();
    popup.add(reg.deleteSelTxnAction);
    reg.setActionPopup(popup);    
  }

  @Override
  public int getNumColumns() {
    int offset = getSuppressDateColumn() ? 1 : 0;
    // With the six keys and the date suppressed, this gives 6 - 1 = 5 view columns.
    return (INVST_FIELDS[0].length - offset);
  }

  @Override
  public int getRowsPerTxn() {
    // There is a single inner array, so each transaction takes exactly one row.
    return INVST_FIELDS.length;
  }

  @Override
  public boolean canDoSingleLineMode() {
    return true;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public RegTxnEditor getTxnEditor(AbstractTxn txn) {
    return null;
  }

  @Override
  public String getColumnKey(int row, int column) {
    if (getSuppressDateColumn()) {
      // Turns a view index into a model index, so view 0 maps to the action key when the date is
      // hidden.
      column = column+1;
    }
    if (row < 0 || row >= INVST_FIELDS.length) {
      return "?";
    }
    if (column < 0 || column >= INVST_FIELDS[row].length) {
      return "?";
    }
    return INVST_FIELDS[row][column];
  }

  @Override
  public void preferencesUpdated() {
    super.preferencesUpdated(); 
    for (int i = 0; i < ACTION_LABELS.length; i++) {
      // Matches labels to types by position. This works because the static block sized
      // ACTION_LABELS to ALL_TXN_TYPES.length.
      ACTION_LABELS[i] = mdGUI.getStr(InvestTxnType.ALL_TXN_TYPES[i].getResourceKey());
    }
  }
  
  // our single fields
  private InvestFields fields = new InvestFields();

  /**
   * Called to paint a transaction to the screen.
   */
  @Override
  protected void paintTransaction(Graphics g, 
      RegisterInfo info, 
      Rectangle rect,
      TxnWrapper txn,
      boolean highlightMode) {
    Rectangle[] rects = info.rowRectangles;
    if (rects == null) {
      return;
    }
    Color fgColor = txn.isSelected ?  
                  colors.registerSelectedFG : colors.registerTextFG;
        
    AbstractTxn atxn = txn.txn;
    if (atxn == null) {
      return;
    }
    // The shared fields buffer is reloaded from the parent on every call, so all values painted
    // below belong to the parent transaction.
    ParentTxn ptxn = atxn.getParentTxn();
    // set the fields
    fields.setFieldStatus(ptxn);

    // Saves the clip so it can be restored after the paintField calls at the end.
    Shape c = g.getClip();
    // get the currency of the security
    CurrencyType secCurr = atxn.getAccount().getCurrencyType();

    // First line:
    //  Date
    g.setColor(fgColor);
    // rects are indexed by view column, so they shift down by one when the date is suppressed.
    int offset = getSuppressDateColumn() ? 1 : 0;
    // The date is drawn only when shown. Every other cell uses its model index minus the offset,
    // so shares use rects[3], or rects[2] when the date is hidden.
    if (offset == 0) {
      paintDate(g, info, rect, rects[0], fields.date, c);
    }
    //  txn type
    paintField(g, info, rect, rects[1 - offset], getTxnTypeLabel(fields.txnType),
        1, c);
    // cleared status
    paintStatus(g, info, rect, rects[2 - offset], fields.status, c);
    //  quantity in sec. currency type
    paintField(g, info, rect, rects[3 - offset], 
        secCurr.formatSemiFancy(Math.abs(fields.shares), dec),
           SwingUtilities.CENTER, c);
    // share price
    double price = fields.price;
    // Inverts the stored price, leaving zero as zero to avoid dividing by it. For example, 0.25
    // becomes 4.0 before getUserRate converts it between the security currency and fields.curr.
    if (price != 0.0) {
      price = 1.0/price;
    }
    double rate = CurrencyUtil.getUserRate(secCurr, fields.curr, price);
    paintField(g, info, rect, rects[4 - offset], 
        StringUtils.formatShortRate(rate, dec),
           SwingUtilities.CENTER, c);
    // txn amount in currency type
    paintField(g, info, rect, rects[5 - offset], 
        fields.curr.formatSemiFancy(fields.amount, dec),
           SwingUtilities.CENTER, c);
    g.setClip(c);
  }
  
  /**
   * Given an array of transactions, deletes them
   */
  @Override
  public void deleteTxns(AbstractTxn[] txns) {
    if (txns == null) return;
    AccountBook book = null;
    for (int i=0; i<txns.length; i++) {
      // Replaces each entry in place with its parent, which changes the caller's array. The book
      // is taken from the first element.
      txns[i] = txns[i].getParentTxn();
      if (book == null) {
        book = txns[i].getBook();
      }
    }
    // An empty array leaves book null, so nothing is deleted.
    if (book != null) {
      book.getUndoManager().deleteItems(Arrays.asList(txns));
    }
  }

  public static String getTxnTypeLabel(InvestTxnType txnType) {
    // Linear search over the parallel arrays. A type not in ALL_TXN_TYPES, including null, yields
    // "?".
    for (int i = 0; i < ACTION_LABELS.length; i++) {
      if (InvestTxnType.ALL_TXN_TYPES[i].equals(txnType)) {
        return ACTION_LABELS[i];
      }
    }
    return "?";
  }
  
  @Override
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      // add one
      col = col+1;
    }
    // Cases are model indexes. Any index past 5 falls through to 0.
    switch (col) {
      case 0: return info.dateWidth;
      case 1: return 0;
      case 2: return 15;
      case 3: return info.shortCurrencyWidth;
      case 4: return info.shortCurrencyWidth;
      case 5: return info.shortCurrencyWidth;
    }
    return 0;
  }
  
  @Override
  public int getColMinWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      // add one
      col = col+1;
    }
    switch (col) {
      case 0: return   info.dateWidth;
      case 1: return   20;
      case 2: return   15;
      case 3: return   info.shortCurrencyWidth;
      case 4: return   info.shortCurrencyWidth;
      case 5: return   info.shortCurrencyWidth;
    }
    return 20;
  }
  
  /** get the preferred width of this column in the display */
  @Override
  public int getColPreferredWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      // add one
      col = col+1;
    }
    switch (col) {
      case 0: return info.dateWidth;
      case 1: return 400;
      case 2: return 15;
      case 3: return info.shortCurrencyWidth;
      case 4: return info.shortCurrencyWidth;
      case 5: return info.shortCurrencyWidth;
    }
    return 100;
  }

  @Override
  public float getColResizeWeight(int col) {
    if (getSuppressDateColumn()) {
      // add one
      col = col+1;
    }
    switch (col) {
      case 0: return 0.2F;
      // The action column takes most of the extra width when resizing, while the status column
      // keeps a fixed width (weight 0).
      case 1: return 1.5F;
      case 2: return 0.0F;
      default: return 0.4F;
    }
  }

  /** get the column view from the column model */
  @Override
  public int columnModelToView(TxnSortOrder col) {
    int offset = getSuppressDateColumn() ? 1 : 0;
    if (col == null) {
      return -1;
    }
    // Every date-based order maps to view 0. When the date is suppressed it maps to -1, meaning no
    // visible column.
    if (col.isDateOrder()) {
      return 0 - offset;
    }
    // Shares and price (model 3 and 4) have no sort order, so unlisted orders return -1.
    switch (col) {
      case DESCRIPTION:
      case ACTION:
        return 1 - offset;
      case STATUS_THEN_DATE:
      case STATUS_THEN_CKNUM:
        return 2 - offset;
      case AMOUNT:
        return 5 - offset;
      default:
        return -1;
    }
  }

  /**
   * Get the column model index from the column view index.
   */
  @Override
  public TxnSortOrder columnViewToModel(int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return TxnSortOrder.DATE;
      case 1: return TxnSortOrder.ACTION;
      case 2: return TxnSortOrder.STATUS_THEN_DATE;
      // Model columns 3 and 4 return null, so shares and price cannot be sorted.
      case 5: return TxnSortOrder.AMOUNT;
      default: return null;
    }
  }
  
  /** called for sorting */
  @Override
  public boolean getColumnSortAscending(int column, boolean ascending) {
    return ascending;
  }

  static {
    // Runs once when the class loads, before any instance exists. Labels stay "?" until
    // preferencesUpdated is called.
    ACTION_LABELS = new String[InvestTxnType.ALL_TXN_TYPES.length];
    for (int i = 0; i < ACTION_LABELS.length; i++) {
      ACTION_LABELS[i] = "?";
    }
    INVST_FIELDS = new String[1][];
    INVST_FIELDS[0] = new String[] 
          {"table_column_date",
           "table_column_action",
           "table_column_clearedchar",
           "table_column_shares",
           "table_column_price",
           "table_column_amount"};
  }
  
}
