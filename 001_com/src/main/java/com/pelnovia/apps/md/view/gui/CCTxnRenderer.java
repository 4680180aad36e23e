/*
 * Draws one transaction per row of an eight-column table, with charges and payments in separate
 * amount columns, and maps those columns to and from transaction sort orders. The constructor
 * passes a preference key for column widths to the superclass and then calls init(). The
 * superclass calls paintTransaction, getPreferredFieldWidths and the two label arrays.
 * paintTransaction takes no row data as arguments: it reads the inherited fields transaction,
 * balance, dec, twoLines and the row header arrays. When two lines are enabled, a second row shows
 * the tax date, the memo and a currency rate.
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

public final class CCTxnRenderer extends AbstractTxnRenderer {

  public CCTxnRenderer(PelnoviaGUI mdGUI,
                       AccountBook book,
                       boolean twoLines,
                       TransactionSortListener handler) {
    // Uses cyan and white as the two row colors.
    this(mdGUI, book, twoLines, Color.cyan, Color.white, handler);
  }

  public CCTxnRenderer(PelnoviaGUI mdGUI,
                       AccountBook book,
                       boolean twoLines,
                       Color color1,
                       Color color2,
                       TransactionSortListener handler) {
    super(mdGUI, book, twoLines, color1, color2, "gui.cctxn_column_widths",
        handler);
    init();
  }

  @Override
  protected String[] getFirstRowLabels() {
    return new String[] { "table_column_date", "table_column_checknum",
        "table_column_description", "table_column_account",
        "table_column_clearedchar", "table_column_cc_charge",
        "table_column_cc_pmt", "table_column_balance" };
  }

  @Override
  protected String[] getSecondRowLabels() {
    // Entries line up by index with the first row, and null leaves a column with no second-row
    // header. So the tax date sits under the date, the memo under the description and the rate
    // under the account.
    return new String[] { "table_column_taxdate", null,
        "table_column_memo", "table_column_rate", null, null, null, null };
  }

  @Override
  /**
   * Called when preferences are updated
   */
  public void preferencesUpdated() {
    setColor1(new Color(
        prefs.getIntSetting("gui.txn_list_color1", -1)));
    setColor2(new Color(
        prefs.getIntSetting("gui.txn_list_color2", -1442307)));
  }

  @Override
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    // Currency columns take the width of a twelve-digit sample string, capped at an eighth of the
    // row. Example: with rowWidth 800 and a sample width of 90 px, each gets 90.
    int currencyWidth = Math.min(rowWidth / 8,
        fm.stringWidth("800000000000"));
    int[] cols = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / 8, fm.stringWidth("88-88-8888__"));
    cols[1] = currencyWidth;
    cols[4] = 15;
    cols[5] = currencyWidth;
    cols[6] = currencyWidth;
    cols[7] = currencyWidth;
    // The static width counts the date, the status column and four currency-width columns (check
    // number plus three amounts). The rest is split two thirds to description and one third to
    // account. Example: row 800, date 80, currency 90 gives a static width of 455 and 345
    // remaining, so description is 230 and account 115.
    int totalStaticWidth = cols[4] + cols[0] + currencyWidth * 4;
    cols[2] = 2 * (rowWidth - totalStaticWidth) / 3;
    cols[3] = (rowWidth - totalStaticWidth) / 3;
    return cols;

  }

  @Override
  protected final int getColumnCount() {
    return 8;
  }

  @Override
  protected final int getSizeableColumn() {
    return 2;
  }

  @Override
  protected final void paintTransaction(Graphics g) {
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();

    Shape clip = g.getClip();

    String checkNum = atxn.getCheckNumber();
    // When this side has no check number and there is exactly one counterpart, the counterpart's
    // number is shown in brackets. An empty counterpart number gives "[]", whose length is 2, so
    // it is blanked.
    if (checkNum.length() == 0 && atxn.getOtherTxnCount() == 1) {
      checkNum = "[" + atxn.getOtherTxn(0).getCheckNumber() + "]";
      if (checkNum.length() == 2) {
        checkNum = "";
      }
    }

    paintDate(g, clip, row1Headers[0], atxn.getDateInt());

    paintField(g, clip, row1Headers[1], checkNum, (byte) 1);

    paintField(g, clip, row1Headers[2], atxn.getDescription(), (byte) 1);
    paintAcct(g, clip, row1Headers[3], atxn);
    drawClearedStatus(g, clip, row1Headers[4], atxn.getStatus());

    long amount = atxn.getValue();
    // Zero or negative values go in the charge column with the sign flipped, and positive values
    // go in the payment column, so each row fills only one of the two. Example: -2500 is painted
    // as 2500 in column 5.
    if (amount <= 0) {
      paintField(g, clip, row1Headers[5], curr.formatSemiFancy(-amount, dec),
          (byte) 0);
    } else {
      paintField(g, clip, row1Headers[6], curr.formatSemiFancy(amount, dec),
          (byte) 0);
    }
    // The balance is blue when non-negative and red when negative. Black is restored afterwards so
    // later fields are not tinted.
    g.setColor(balance >= 0 ? Color.blue : Color.red);
    paintField(g, clip, row1Headers[7], curr.formatSemiFancy(balance, dec),
        (byte) 0);
    g.setColor(Color.black);

    if (twoLines) {

      // The tax date is painted, in dark gray, only when it differs from the posting date.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
        g.setColor(Color.darkGray);
        paintDate(g, clip, row2Headers[0], atxn.getTaxDateInt());
        g.setColor(Color.black);
      }
      // The check is for the exact class, so any transaction that is not exactly ParentTxn is cast
      // to SplitTxn in the else branch.
      if (transaction.getClass() == ParentTxn.class) {
        ParentTxn ptxn = (ParentTxn) atxn;
        paintField(g, clip, row2Headers[2], ptxn.getMemo(), (byte) 1);
        // A rate appears only for a parent with exactly one split whose account uses another
        // currency. Conversion failures are printed to stderr, so the rest of the row still
        // paints.
        if (ptxn.getSplitCount() == 1) {
          SplitTxn otxn = ptxn.getSplit(0);
          CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {

            try {
              double rate = otxn.getRate();
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              paintField(g, clip, row2Headers[3],
                  StringUtils.formatRate(rate, dec), (byte) 1);
            } catch (Exception e) {
              System.err.println("Got exception: " + e);
              e.printStackTrace(System.err);
            }
          }
        }
      } else {
        SplitTxn stxn = (SplitTxn) atxn;
        ParentTxn otxn = stxn.getParentTxn();
        // Split rows show the parent's memo and the rate between this account's currency and the
        // parent account's currency.
        paintField(g, clip, row2Headers[2], otxn.getMemo(), (byte) 1);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {

          try {
            double rate = stxn.getRate();
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            paintField(g, clip, row2Headers[3],
                StringUtils.formatRate(rate, dec), (byte) 1);
          } catch (Exception e) {
            System.err.println("Got exception: " + e);
            e.printStackTrace(System.err);
          }
        }
      }
    }
  }

  @Override
  protected final int columnModelToView(TxnSortOrder col) {
    // Null means no sort column (-1), and any date order maps to column 0 whatever its direction.
    // Both status orders map to column 4 and AMOUNT maps only to 5, so column 6 is never reported.
    if (col == null) {
      return -1;
    } else if (col.isDateOrder()) {
      return 0;
    }
    switch (col.getAscendingOrder()) {
      case CHECKNUM:
        return 1;
      case DESCRIPTION:
        return 2;
      case ACCOUNT:
        return 3;
      case STATUS_THEN_CKNUM:
        case STATUS_THEN_DATE:
          return 4;
        case AMOUNT:
          return 5;
      default:
        return -1;
    }
  }

  @Override
  protected final TxnSortOrder columnViewToModel(int col) {
    // This is the inverse mapping. Both amount columns (5 and 6) sort by AMOUNT, column 4 picks
    // STATUS_THEN_DATE, and the balance column 7 gives null.
    switch (col) {
      case 0:
        return TxnSortOrder.defaultDateOrder();
      case 1:
        return TxnSortOrder.CHECKNUM_INT;
      case 2:
        return TxnSortOrder.DESCRIPTION;
      case 3:
        return TxnSortOrder.ACCOUNT;
      case 4:
        return TxnSortOrder.STATUS_THEN_DATE;
      case 5:
        return TxnSortOrder.AMOUNT;
      case 6:
        return TxnSortOrder.AMOUNT;
      default:
        return null;
    }
  }
}
