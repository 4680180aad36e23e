/*
 * Draws one transaction as a register row of eight columns: date, check number, description,
 * account, cleared status, two amount columns and running balance, with an optional second line
 * for tax date, memo and exchange rate. The base renderer calls the overridden hooks for header
 * label keys, preferred widths, the resizable column and the mapping between columns and sort
 * orders. Painting reads inherited state (transaction, balance, dec, twoLines, row1Headers,
 * row2Headers) that must be set before paintTransaction runs.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.util.StringUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

public final class RegTxnRenderer extends AbstractTxnRenderer {
  /**
   * Resource keys for the two amount headers; getFirstRowLabels swaps them between columns 5 and 6
   * when reverseAmountLabels is set, but paintTransaction always paints non-positive amounts in
   * column 5.
   */
  private String debitLabel  = "table_column_debit";
  private String creditLabel = "table_column_credit";


  public RegTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, TransactionSortListener sortListener) {
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }

  public RegTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, Color color1, Color color2, TransactionSortListener sortListener) {
    super(mdGUI, book, showTwoLines, color1, color2, "gui.txn_column_widths", sortListener);
    // init runs here rather than only in the superclass constructor because the label fields above
    // are assigned only after super returns; setDebitCreditLabels calls it again after changing
    // them.
    init();
  }

  protected String[] getFirstRowLabels() {
    return new String[] { "table_column_date", "table_column_checknum", "table_column_description", "table_column_account", "table_column_clearedchar", (reverseAmountLabels ? creditLabel : debitLabel), (reverseAmountLabels ? debitLabel : creditLabel), "table_column_balance" };
  }

  protected String[] getSecondRowLabels() {
    // Only columns 0, 2 and 3 have a second-line header; null leaves the others empty.
    return new String[] { "table_column_taxdate", null, "table_column_memo", "table_column_rate", null, null, null, null };
  }

  /** Sets the label keys for the debit and credit columns and rebuilds the headers */
  void setDebitCreditLabels(String paymentLabelKey, String depositLabelKey) {
    debitLabel = paymentLabelKey;
    creditLabel = depositLabelKey;
    init();
  }

  /**
   * Example with rowWidth 800 (800 / 8 = 100): a currency sample of 91 px and a date sample of 84
   * px give static width 18 + 84 + 3*91 + 91 = 466, leaving 334 split as 222 for description and
   * 111 for account; integer division can drop a pixel.
   */
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("8000000000000"));
    int cols[] = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__"));
    cols[1] = currencyWidth;
    cols[4] = 18;
    cols[5] = currencyWidth;
    cols[6] = currencyWidth;
    cols[7] = currencyWidth;
    // Column 1 is sized like a currency column, so the static total counts it alongside the three
    // currency columns 5, 6 and 7.
    int totalStaticWidth = cols[4] + cols[0] + (currencyWidth * 3) + cols[1];
    cols[2] = 2 * (rowWidth - totalStaticWidth) / 3;
    cols[3] = (rowWidth - totalStaticWidth) / 3;
    return cols;
  }

  final protected int getColumnCount() {
    return 8;
  }

  final protected int getSizeableColumn() {
    return 2;
  }

  final protected void paintTransaction(Graphics g) {
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c = g.getClip();
    paintDate(g, c, row1Headers[0], atxn.getDateInt());
    String checkNum = atxn.getCheckNumber();
    // With no check number of its own and exactly one other side, the other side's number is shown
    // in brackets, e.g. "104" becomes "[104]"; if that is also empty the field stays blank.
    if (checkNum.length() == 0 && atxn.getOtherTxnCount() == 1) {
      checkNum = atxn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length() > 0) {
        checkNum = "[" + checkNum + "]";
      }
    }
    paintField(g, c, row1Headers[1], checkNum, (byte) 1);
    paintField(g, c, row1Headers[2], atxn.getDescription(), (byte) 1);
    paintAcct(g, c, row1Headers[3], atxn);
    drawClearedStatus(g, c, row1Headers[4], atxn.getStatus());

    // Zero and negative values go to column 5, negated so they show as positive; only positive
    // values go to column 6.
    long amount = atxn.getValue();
    if (amount <= 0) {
      paintField(g, c, row1Headers[5], curr.formatSemiFancy(-amount, dec), (byte) 0);
    }
    else {
      paintField(g, c, row1Headers[6], curr.formatSemiFancy(amount, dec), (byte) 0);
    }
    // Balance is blue when zero or above and red below zero; the colour is reset to black so later
    // fields are not tinted.
    g.setColor(balance >= 0 ? Color.blue : Color.red);
    paintField(g, c, row1Headers[7], curr.formatSemiFancy(balance, dec), (byte) 0);
    g.setColor(Color.black);
    ParentTxn ptxn;
    if (twoLines) {
      SplitTxn stxn;
      // The tax date is painted, in dark gray, only when it differs from the transaction date.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
        g.setColor(Color.darkGray);
        paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
        g.setColor(Color.black);
      }
      // An exact class match, not instanceof, picks the top-level branch; any other class is
      // treated as a split.
      if (transaction.getClass() == ParentTxn.class) { //a top-level transaction
        ptxn = (ParentTxn)atxn;
        paintField(g, c, row2Headers[2], ptxn.getMemo(), (byte) 1);
        CurrencyType otherCurr;
        // A rate is shown only when there is exactly one split and its account currency is a
        // different object from this account's; failures while computing it are printed and the
        // rate is left blank.
        if (ptxn.getSplitCount() == 1) {
          SplitTxn otxn = ptxn.getSplit(0);
          otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {
            try {
              double rate = otxn.getRate();
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte) 1);
            }
            catch (Exception e) {
              System.err.println("Got exception: "+e);
              e.printStackTrace(System.err);
            }
          }
        }
      }
      else { //a split transaction
        stxn = (SplitTxn)atxn;
        ptxn = stxn.getParentTxn();
        paintField(g, c, row2Headers[2], ptxn.getMemo(), (byte) 1);
        // For a split, the rate compares this account's currency with the parent transaction's
        // account currency.
        CurrencyType otherCurr = ptxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {
          try {
            double rate = stxn.getRate();
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte) 1);
          }
          catch (Exception e) {
            System.err.println("Got exception: "+e);
            e.printStackTrace(System.err);
          }
        }
      }
    }
  }

  /**
   * Date orders map to column 0 and both status orders to column 4; amount maps only to column 5
   * even though columns 5 and 6 both sort by amount; anything unlisted returns -1.
   */
  final protected int columnModelToView(TxnSortOrder col) {
    if (col == null) return -1;
    if (col.isDateOrder()) return 0;
    switch (col.getAscendingOrder()) {
      case CHECKNUM: return 1;
      case DESCRIPTION: return 2;
      case ACCOUNT: return 3;
      case STATUS_THEN_CKNUM: return 4;
      case STATUS_THEN_DATE: return 4;
      case AMOUNT: return 5;
      default: return -1;
    }
  }

  /**
   * Column 7 (balance) and any other index give null, so they offer no sort order.
   */
  final protected TxnSortOrder columnViewToModel(int col) {
    switch (col) {
      case 0: return TxnSortOrder.DATE_THEN_AMOUNT;
      case 1: return TxnSortOrder.CHECKNUM;
      case 2: return TxnSortOrder.DESCRIPTION;
      case 3: return TxnSortOrder.ACCOUNT;
      case 4: return TxnSortOrder.STATUS_THEN_DATE;
      case 5: return TxnSortOrder.AMOUNT;
      case 6: return TxnSortOrder.AMOUNT;
      default: return null;
    }
  }

}
