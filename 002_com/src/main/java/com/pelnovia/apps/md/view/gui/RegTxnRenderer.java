/*
 * Paints one register transaction as an eight-column row, with an optional second row, and
 * supplies the superclass with the labels, widths and column mappings it asks for. The first row
 * holds date, check number, description, account, cleared status, two amount columns and the
 * running balance; the second holds tax date, memo and an exchange rate. setDebitCreditLabels
 * swaps in new amount label keys and re-runs init() just as the constructor does. paintTransaction
 * reads the inherited transaction, balance, dec and header arrays rather than taking them as
 * arguments.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

public final class RegTxnRenderer extends AbstractTxnRenderer {

  /**
   * Resource keys, not display text; they hold the standard debit and credit keys until
   * setDebitCreditLabels replaces them.
   */
  private String debitLabel = "table_column_debit";
  private String creditLabel = "table_column_credit";

  public RegTxnRenderer(PelnoviaGUI mdGUI,
          AccountBook book,
          boolean showTwoLines,
          TransactionSortListener sortListener) {
    // Delegates with cyan and white as the two row colors.
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }

  public RegTxnRenderer(PelnoviaGUI mdGUI, AccountBook book,
          boolean showTwoLines,
          Color biColor, Color evenColor,
          TransactionSortListener sortListener) {
    super(mdGUI, book, showTwoLines, biColor, evenColor, "gui.txn_column_widths",
            sortListener);
    init();
  }

  /**
   * When reverseAmountLabels is set, columns 5 and 6 swap label keys, so the credit key heads
   * column 5; the paint code still puts non-positive amounts in column 5.
   */
  protected String[] getFirstRowLabels() {
    return new String[]{
              "table_column_date",
              "table_column_checknum",
              "table_column_description",
              "table_column_account",
              "table_column_clearedchar",
              reverseAmountLabels ? creditLabel : debitLabel,
              reverseAmountLabels ? debitLabel : creditLabel,
              "table_column_balance"
            };
  }

  /**
   * One entry per column, eight in all, with null where a second-row column has no label.
   */
  protected String[] getSecondRowLabels() {
    return new String[]{
              "table_column_taxdate",
              null,
              "table_column_memo",
              "table_column_rate",
              null, null, null, null
            };
  }

  void setDebitCreditLabels(String paymentLabelKey, String depositLabelKey) {
    this.debitLabel = paymentLabelKey;
    this.creditLabel = depositLabelKey;
    init();
  }

  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    // Each money column is as wide as a thirteen-digit sample string, but never wider than an even
    // eighth of the row.
    int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("8000000000000"));
    int[] cols = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__"));
    cols[1] = currencyWidth;
    cols[4] = 18;
    cols[5] = currencyWidth;
    cols[6] = currencyWidth;
    cols[7] = currencyWidth;

    // Example: rowWidth 800 caps columns at 100; if the money sample measures 91 and the date
    // sample 84, the fixed total is 18 + 84 + 3*91 + 91 = 466, leaving 334, split 222 to
    // description and 111 to account, with one pixel lost to integer division.
    int totalStaticWidth = cols[4] + cols[0] + (currencyWidth * 3) + cols[1];
    cols[2] = (2 * (rowWidth - totalStaticWidth)) / 3;
    cols[3] = (rowWidth - totalStaticWidth) / 3;

    return cols;
  }

  protected final int getColumnCount() {
    return 8;
  }

  protected final int getSizeableColumn() {
    return 2;
  }

  protected final void paintTransaction(Graphics g) {
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();

    // get our current clip area
    Shape c = g.getClip();

    paintDate(g, c, row1Headers[0], atxn.getDateInt());
    String checkNum = atxn.getCheckNumber();
    // With no check number of its own and exactly one counterpart, the transaction borrows the
    // counterpart's number in brackets, e.g. 1042 shows as [1042]; an empty counterpart number
    // stays empty.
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

    // paint the amount in the debit or the credit column
    long amount = atxn.getValue();
    // Zero and negative values go to column 5 with the sign removed, positive ones to column 6;
    // e.g. -2500 is shown as 2500 in column 5, and 0 also lands in column 5.
    if (amount <= 0) {
      paintField(g, c, row1Headers[5], curr.formatSemiFancy(-amount, dec), (byte) 0);
    } else {
      paintField(g, c, row1Headers[6], curr.formatSemiFancy(amount, dec), (byte) 0);
    }
    
    
    // Non-negative balances are blue and negative ones red; black is restored afterwards so later
    // fields are not tinted.
    g.setColor(balance >= 0 ? Color.blue : Color.red);
    paintField(g, c, row1Headers[7], curr.formatSemiFancy(balance, dec), (byte) 0);
    g.setColor(Color.black);

    // here we draw the second line
    if (twoLines) {
      // The tax date is painted, in dark gray, only when it differs from the transaction date.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
        g.setColor(Color.darkGray);
        paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
        g.setColor(Color.black);
      }
      // Exact class comparison: only a ParentTxn itself takes this branch, and every other
      // transaction is cast to SplitTxn below.
      if (transaction.getClass() == ParentTxn.class) {
        ParentTxn ptxn = (ParentTxn) atxn;
        paintField(g, c, row2Headers[2], ptxn.getMemo(), (byte) 1);
        // A rate appears only for a single-split parent whose split account uses a different
        // currency object; a multi-split parent shows its memo only.
        if (ptxn.getSplitCount() == 1) {
          SplitTxn otxn = ptxn.getSplit(0);
          CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {
            // Any failure while looking up or formatting the rate is printed to stderr and the
            // rate cell stays blank, so the rest of the row still paints.
            try {
              double rate = otxn.getRate();
              // get the exchange rate from the currency table
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte) 1);
            } catch (Exception e) {
              System.err.println("Got exception: " + e);
              e.printStackTrace(System.err);
            }
          }
        }
      } else {
        // A split takes its memo and the counterpart currency from its parent transaction.
        SplitTxn stxn = (SplitTxn) atxn;
        ParentTxn otxn = stxn.getParentTxn();
        paintField(g, c, row2Headers[2], otxn.getMemo(), (byte) 1);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {
          try {
            double rate = stxn.getRate();
            // get the exchange rate from the currency table
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte) 1);
          } catch (Exception e) {
            System.err.println("Got exception: " + e);
            e.printStackTrace(System.err);
          }
        }
      }
    }
  }

  /**
   * Translates the caller's column numbers into this renderer's eight view columns; model columns
   * 4 and 12 both map to the cleared column, and any unlisted number returns -1.
   */
  protected final int columnModelToView(int col) {
    switch (col) {
      case 0:
        return 0; // date
      case 2:
        return 2; // desc
      case 3:
        return 5; // amount
      case 5:
        return 3; // account
      case 4:
      case 12:
        return 4; // cleared
      case 9:
        return 1; // checknum
    }
    return -1;
  }

  /**
   * View columns 5 and 6 both map to model column 3, while the balance column 7 and any unlisted
   * number return -1.
   */
  protected final int columnViewToModel(int col) {
    switch (col) {
      case 0:
        return 0; // date
      case 2:
        return 2; // desc
      case 3:
        return 5; // account
      case 5:
        return 3; // amount
      case 4:
        return 4; // cleared
      case 1:
        return 9; // checknum
      case 6:
        return 3; // amount
    }
    return -1;
  }
}
