package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * Paints truncated detail information for a transaction.  Built to
 * the size of a regular txn list table cell.
 *
 * It uses some labels specific to loan accounts.
 *
 */
public final class LoanTxnRenderer
  extends AbstractTxnRenderer {

  
  /**
   * Creates a renderer using the default cyan and white colors.
   */
  public LoanTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines,
                         TransactionSortListener sortListener) {
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }
  
  /**
   * A constructor that takes its colors as arguments.
   */
  public LoanTxnRenderer(PelnoviaGUI mdGUI, AccountBook book,
                         boolean showTwoLines, Color color1, Color color2,
                         TransactionSortListener sortListener) {
    super(mdGUI, book, showTwoLines, color1, color2,
        "gui.loan_txn_column_widths", sortListener);
    init();
  }

  /**
   * Returns the number of columns in both row1Headers and row2Headers.
   */
 
  protected final int getColumnCount() {
    // The first-row and second-row label arrays must both have exactly this many entries.
    return 5;
  }

  /**
   * Return an array of strings containing preferred list column headings for the first line of the table.
   */

  protected String[] getFirstRowLabels() {
    return new String[] {
        "table_column_date", "table_column_account", "table_column_clearedchar", "table_column_debit", "table_column_balance"
    };
  }

  /**
   * Return an array of strings containing preferred list column headings for the second line of the table.
   */

  protected String[] getSecondRowLabels() {
    // The null entries leave the last three columns without a second-row heading.
    return new String[] {
        "table_column_taxdate", "table_column_memo", null, null, null
    };
  }

  public Dimension getPreferredSize() {
    return new Dimension(350, twoLines ? rowHeight * 2 : rowHeight);
  }
  
  /** Get the column that should be resized if the container is resized. */
 
  protected final int getSizeableColumn() {
    return 1; // the account column
  }
  
  /**
   * Only model columns 0, 3 and 5 are shown; any other index maps to -1. This must stay the
   * inverse of columnViewToModel.
   */
  protected final int columnModelToView(int modelIndex) {
    switch (modelIndex) {
      case 0: return 0;
      case 3: return 3;
      case 5: return 1;
      default: return -1;
    }
  }
  
  /**
   * Inverse of columnModelToView: view 1 is model 5 and view 3 is model 3.
   */
  protected final int columnViewToModel(int viewIndex) {
    switch (viewIndex) {
      case 0: return 0;
      case 1: return 5;
      case 3: return 3;
      default: return -1;
    }
  }
  
  /** Calculate preferred widths from the size given. */
 
  protected int[] getPreferredFieldWidths ( final FontMetrics fm, int rowWidth ) {
    // For example, with rowWidth 500 and 5 columns, each currency column is 100, capped at the
    // width of a twelve-digit string. The account column then gets 500 - (100 + 16 + 100 + 106) = 178.
    final int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000000"));
    final int cols[] = new int[getColumnCount()];
    cols[0] = currencyWidth; // DATE
    cols[2] = 16;            // CLEARED
    cols[3] = currencyWidth; // DEBIT
    cols[4] = currencyWidth + 6;            // BALANCE

    int totalStaticWidth = cols[0] + cols[2] + cols[3] + cols[4];
    
    cols[1] = rowWidth - totalStaticWidth; // ACCOUNT
    return cols;
  }
  
  /**
   * Paint the individual transaction.
   */
 
  protected final void paintTransaction(final Graphics g) {
    final AbstractTxn atxn = transaction;
    final CurrencyType curr = atxn.getAccount().getCurrencyType();
    // paint the top Field.
    final Shape c = g.getClip();
    paintDate(g, c, row1Headers[0], atxn.getDateInt());
    paintAcct(g, c, row1Headers[1], atxn);
    drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());
    long amount = atxn.getValue();
    // Negative amounts are painted in red as their positive magnitude, and the color is then reset
    // to black.
    if (amount < 0) {
      g.setColor(Color.red);
      paintField(g, c, row1Headers[3], curr.formatSemiFancy(-amount, dec), (byte) 0);
      g.setColor(Color.black);
    } else {
      paintField(g, c, row1Headers[3], curr.formatSemiFancy(amount, dec), (byte) 0);
    }
    // The balance is blue when zero or positive and red when negative. Black is restored
    // afterwards for the fields painted later.
    g.setColor(balance >= 0 ? Color.blue : Color.red);
    paintField(g, c, row1Headers[4], curr.formatSemiFancy(balance, dec), (byte) 0); // THE BALANCE
    g.setColor(Color.black);

    if (!twoLines)
      return;

    // The tax date is shown only when it differs from the transaction date.
    if (atxn.getTaxDateInt() != atxn.getDateInt()) {
      g.setColor(Color.darkGray);
      paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
      g.setColor(Color.black);
    }

    // paint the bottom Field.
    if (transaction.getClass() == ParentTxn.class) {
      ParentTxn ptxn = (ParentTxn) atxn;
      paintField(g, c, row2Headers[1], ptxn.getMemo(), (byte) 1);
      // An exchange rate is shown only for a single-split parent whose other side uses a different
      // currency.
      if (ptxn.getSplitCount() == 1) {
        SplitTxn otxn = ptxn.getSplit(0);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {
          try {
            double rate = otxn.getRate();
            // This converts the stored rate into the user-facing rate between curr and otherCurr
            // before formatting.
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            paintField(g, c, row2Headers[2], StringUtils.formatRate(rate, dec), (byte) 1);
          } catch (Exception e) {
            System.err.println("Got exception: " + e);
            e.printStackTrace(System.err);
          }
        }
      }
    } else {
      SplitTxn stxn = (SplitTxn) atxn;
      ParentTxn otxn = stxn.getParentTxn();
      paintField(g, c, row2Headers[1], otxn.getMemo(), (byte) 1);
      CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
      if (otherCurr != curr) {
        try {
          double rate = stxn.getRate();
          rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
          paintField(g, c, row2Headers[2], StringUtils.formatRate(rate, dec), (byte) 1);
        } catch (Exception e) {
          System.err.println("Got exception: " + e);
          e.printStackTrace(System.err);
        }
      }
    }
  }


}
