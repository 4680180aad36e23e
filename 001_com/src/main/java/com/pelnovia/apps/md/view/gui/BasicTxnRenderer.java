/*
 * Paints one transaction as a seven-column row (date, check number, description, account, cleared
 * status, decrease, increase), with an optional second line for tax date, memo and exchange rate.
 * The overridden methods feed the AbstractTxnRenderer base with column labels, preferred widths
 * and the painting itself, using the inherited transaction, header arrays, decimal char and
 * twoLines flag. columnModelToView and columnViewToModel translate between screen columns and
 * TxnSortOrder values, so changes to the column layout must update both.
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

public final class BasicTxnRenderer
    extends AbstractTxnRenderer
{
  /**
   * Uses Color.cyan and Color.white as color1 and color2.
   */
  public BasicTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, TransactionSortListener sortListener) {
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }

  public BasicTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, Color color1, Color color2,
                          TransactionSortListener sortListener) {
    super(mdGUI, book, showTwoLines, color1, color2, "gui.srch_txn_column_widths", sortListener);
    init();
  }

  protected String[] getFirstRowLabels() {
    return new String[] {
      "table_column_date",
      "table_column_checknum",
      "table_column_description",
      "table_column_account",
      "table_column_clearedchar",
      "table_column_decrease",
      "table_column_increase"};
  }

  /**
   * Entries line up by index with the first-row labels; null leaves that column unlabelled on the
   * second line, and the rate label sits under the account column.
   */
  protected String[] getSecondRowLabels() {
    return new String[] {
      "table_column_taxdate",
      null,
      "table_column_memo",
      "table_column_rate",
      null,
      null,
      null};
  }

  public void preferencesUpdated() {
    // new Color(int) keeps only the RGB bits, so the default -1 gives white.
    setColor1(new Color(prefs.getIntSetting("gui.txn_list_color1", -1)));
    setColor2(new Color(prefs.getIntSetting("gui.txn_list_color2", -1442307)));
  }


  /**
   * Example: rowWidth 700 gives 100 per column; if both sample strings are wider, date and
   * currency widths are 100, static width is 15+100+200+100=415, and the remaining 285 splits into
   * 190 for description and 95 for account.
   */
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000000"));
    int[] cols = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__")); // date
    cols[1] = currencyWidth; // checknum
    cols[4] = 15; // clear

    cols[5] = currencyWidth; // decrease
    cols[6] = currencyWidth; // increase

    // currencyWidth appears twice to cover the decrease and increase columns.
    int totalStaticWidth = (cols[4] + cols[0] + currencyWidth * 2 + cols[1]);

    // Integer division can leave one or two pixels of the remainder unassigned.
    cols[2] = 2 * (rowWidth - totalStaticWidth) / 3; // description
    cols[3] = (rowWidth - totalStaticWidth) / 3; // account

    return cols;
  }

  protected final int getColumnCount() {
    return 7;
  }

  protected final int getSizeableColumn() {
    return 2;
  }


  protected final void paintTransaction(Graphics g)
  {
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c = g.getClip();

    String checkNum = atxn.getCheckNumber();
    // With no check number of its own and exactly one linked transaction, the row borrows that
    // transaction's number in brackets, so "1042" shows as "[1042]".
    if (checkNum.length()==0 && atxn.getOtherTxnCount() == 1) {
      checkNum = atxn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length()>0)
        checkNum = "["+checkNum+"]";
    }

    paintDate(g, c, row1Headers[0], atxn.getDateInt());
    paintField(g, c, row1Headers[1], checkNum, (byte)1);
    paintField(g, c, row1Headers[2], atxn.getDescription(), (byte)1);
    paintAcct(g, c, row1Headers[3], atxn);
    drawClearedStatus(g, c, row1Headers[4], atxn.getStatus());

    long amount = atxn.getValue();
    // Zero and negative values go to the decrease column with their sign flipped, so -2500 prints
    // as 2500 there; only positive values reach the increase column.
    if (amount <= 0)
      paintField(g, c, row1Headers[5], curr.formatSemiFancy(-amount, dec), (byte)0);
    else
      paintField(g, c, row1Headers[6], curr.formatSemiFancy(amount, dec), (byte)0);

    if (twoLines)
    {
      // The tax date appears only when it differs from the date, drawn in dark gray before the
      // color is set back to black.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
        g.setColor(Color.darkGray);
        paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
        g.setColor(Color.black);
      }

      // Exact class comparison: any transaction whose class is not exactly ParentTxn takes the
      // else branch and is cast to SplitTxn.
      if(transaction.getClass() == ParentTxn.class)
      {
        ParentTxn ptxn = (ParentTxn)atxn;
        paintField(g, c, row2Headers[2], ptxn.getMemo(), (byte)1);
        // A rate is shown only for a single split whose account uses a different currency object,
        // after converting the stored rate with CurrencyTable.getUserRate.
        if (ptxn.getSplitCount() == 1) {
          SplitTxn otxn = ptxn.getSplit(0);
          CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {
            try {
              double rate = otxn.getRate();
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte)1);
            } catch (Exception e) {
              System.err.println("Got exception: " + e);
              e.printStackTrace(System.err);
            }
          }
        }
      }
      else
      {
        // A split shows its parent's memo and compares its currency against the parent's account.
        SplitTxn stxn = (SplitTxn)atxn;
        ParentTxn otxn = stxn.getParentTxn();
        paintField(g, c, row2Headers[2], otxn.getMemo(), (byte)1);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();

        if (otherCurr != curr) {
          try {
            double rate = stxn.getRate();
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte)1);
          } catch (Exception e) {
            System.err.println("Got exception: " + e);
            e.printStackTrace(System.err);
          }
        }
      }
    }
  }

  /**
   * Descending orders are folded to ascending first, so both directions highlight the same column;
   * every date order maps to 0, both status orders to 4, AMOUNT to 5, and null or unmatched orders
   * to -1.
   */
  protected final int columnModelToView(TxnSortOrder col) {
    if (col==null)
      return -1;
    col = col.getAscendingOrder();
    if (col.isDateOrder())
      return 0;
    switch (col) {
    case CHECKNUM:
      return 1;
    case DESCRIPTION:
      return 2;
    case ACCOUNT:
      return 3;
    case STATUS_THEN_DATE:
    case STATUS_THEN_CKNUM:
      return 4;
    case AMOUNT:
      return 5;
    default:
      return -1;
    }
  }

  /**
   * Both amount columns sort by AMOUNT, so column 6 maps back to view column 5.
   */
  protected final TxnSortOrder columnViewToModel(int col) {
    switch(col) {

    case 0: return TxnSortOrder.defaultDateOrder();
    case 1: return TxnSortOrder.CHECKNUM_INT;
    case 2: return TxnSortOrder.DESCRIPTION;
    case 3: return TxnSortOrder.ACCOUNT;
    case 4: return TxnSortOrder.STATUS_THEN_DATE;
    case 5: return TxnSortOrder.AMOUNT;
    case 6: return TxnSortOrder.AMOUNT;

    default:
      return null;
    }
  }
}
