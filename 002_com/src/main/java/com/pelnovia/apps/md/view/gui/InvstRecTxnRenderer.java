/*
 * Paints one investment transaction per row in the reconciliation list, in four columns: date,
 * description, cleared status and amount. preferencesUpdated loads the localized action labels.
 * For a parent transaction, paintTransaction replaces the description with the label for its
 * investment type through getActionStr; other types fall back to transfer in or out according to
 * sign. The description column takes whatever width is left after the date, status and amount
 * columns. The two column mapping methods translate between model column codes and view positions.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * A TxnRenderer for doing investment account reconciliation.
 */
public final class InvstRecTxnRenderer extends AbstractTxnRenderer {
  
  /**
   * Default constructor - use a white background.
   */
  public InvstRecTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines,
                             TransactionSortListener sortListener) {
    this(mdGUI, book, showTwoLines, Color.white, sortListener);
  }

  /**
   * Create the renderer with a specific background color.
   */
  public InvstRecTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines,
                             Color c, TransactionSortListener sortListener) {
    // The same color is passed for both background arguments, and the column widths are kept under
    // a reconciler-specific preference key.
    super(mdGUI, book, showTwoLines, c, c, "gui.reconciler_invst_column_widths", sortListener);
    init();
  }

  @Override
  public void preferencesUpdated() {
    super.preferencesUpdated();
    // The labels are reread whenever preferences change; until this runs they are empty strings.
    ACTION_XFR_SELL   = mdGUI.getStr("sec_xfrsell_txn");
    ACTION_XFR_BUY    = mdGUI.getStr("sec_xfrbuy_txn");
    ACTION_SELL       = mdGUI.getStr("sec_sell_txn");
    ACTION_BUY        = mdGUI.getStr("sec_buy_txn");
    ACTION_COVER      = mdGUI.getStr("sec_cover_txn");
    ACTION_SHORT      = mdGUI.getStr("sec_short_txn");
    ACTION_BANK_OUT   = mdGUI.getStr("sec_xfrout_txn");
    ACTION_BANK_IN    = mdGUI.getStr("sec_xfrin_txn");
    ACTION_DIVIDEND   = mdGUI.getStr("sec_divdnd_txn");
    ACTION_DIVIDENDXFR= mdGUI.getStr("sec_xfrdivdnd_txn");
    ACTION_MISC_INC   = mdGUI.getStr("sec_miscinc_txn");
    ACTION_MISC_EXP   = mdGUI.getStr("sec_miscexp_txn");
  }

  private String ACTION_XFR_SELL   = "";
  private String ACTION_XFR_BUY    = "";
  private String ACTION_BUY        = "";
  private String ACTION_SELL       = "";
  private String ACTION_SHORT      = "";
  private String ACTION_COVER      = "";
  private String ACTION_BANK_OUT   = "";
  private String ACTION_BANK_IN    = "";
  private String ACTION_DIVIDEND   = "";
  private String ACTION_DIVIDENDXFR= "";
  private String ACTION_MISC_INC   = "";
  private String ACTION_MISC_EXP   = "";
  
  private String getActionStr(InvestTxnType txnType, AbstractTxn txn) {
    switch (txnType) {
      case BUY:
        return ACTION_BUY;
      case SELL:
        return ACTION_SELL;
      case SHORT:
        return ACTION_SHORT;
      case COVER:
        return ACTION_COVER;
      case BUY_XFER:
        return ACTION_XFR_BUY;
      case SELL_XFER:
        return ACTION_XFR_SELL;
      case DIVIDEND:
        return ACTION_DIVIDEND;
      case DIVIDENDXFR:
        return ACTION_DIVIDENDXFR;
      case MISCINC:
        return ACTION_MISC_INC;
      case MISCEXP:
        return ACTION_MISC_EXP;
      // The remaining types are labeled as cash transfers by sign. For example, a value of -500
      // gives bank out. A zero value with a transfer split whose parent amount is 200 gives bank
      // in. If there is no split, or both values are zero, the label is empty.
      default:
        // All these fall back to regular transfers.
        long txnVal = txn.getValue();
        if (txnVal < 0L) {
          return ACTION_BANK_OUT;
        }
        if (txnVal > 0L) {
          return ACTION_BANK_IN;
        }
      
        // zero cash value: use the direction of the transfer split instead
        SplitTxn xfrSplit = TxnUtil.getXfrPart(txn.getParentTxn());
        if (xfrSplit != null) {
          txnVal = xfrSplit.getParentAmount();
          if (txnVal < 0L) {
            return ACTION_BANK_OUT;
          }
          if (txnVal > 0L) {
            return ACTION_BANK_IN;
          }
        }
        
        // if we don't know what to say, say this
        return "";
    }
  }

  @Override
  protected String[] getFirstRowLabels() {
    return new String[] {"table_column_date",
                         "table_column_description",
                         "table_column_clearedchar",
                         "table_column_amount"
                         };
  }

  @Override
  protected String[] getSecondRowLabels() {
    return new String[] {null, null, null, null};
  }

  @Override
  public final Dimension getPreferredSize() {
    // The width is a fixed 200; the height doubles in two-line mode.
    return new Dimension(200, twoLines ? rowHeight * 2 : rowHeight);
  }
  
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    // The date and amount columns are each capped at an equal share of the row. For example, a
    // 600-pixel row gives a 150-pixel cap, and each column uses its sample string's width when
    // that is narrower.
    int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000"));
    int[] cols = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888"));
    cols[2] = 15;                               /* cleared status */
    cols[3] = currencyWidth;
    // Description gets the remainder; for example, a row of 600 with date 70, status 15 and amount
    // 80 leaves 435.
    cols[1] = rowWidth - (cols[3] + cols[0] + cols[2]);
    return cols;
  }

  protected final int getColumnCount() {
    return 4;
  }

  protected final int getSizeableColumn() {
    return 1;
  }

  protected final void paintTransaction(Graphics g) {
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c = g.getClip();
    paintDate(g, c, row1Headers[0], atxn.getDateInt());

    String checkNum = atxn.getCheckNumber();
    // When this side has no check number and exactly one other side exists, that side's number is
    // borrowed and wrapped in brackets to show where it came from.
    if (checkNum.length() == 0 && atxn.getOtherTxnCount() == 1) {
      // use check # from other sub-txn for consistency
      checkNum = atxn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length()>0) {
        checkNum = "["+checkNum+"]";
      }
    }
    String desc = atxn.getDescription();
    // The exact class test means that only plain ParentTxn rows show the action label; split rows
    // keep their own description.
    if (atxn.getClass() == ParentTxn.class) {
      desc = getActionStr(TxnUtil.getInvestTxnType(atxn.getParentTxn()), atxn); 
    }
    paintField(g, c, row1Headers[1], desc, (byte)1);
    drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());
    // The amount is formatted in the account's currency, using the user's decimal character.
    paintField(g, c, row1Headers[3], curr.formatSemiFancy(atxn.getValue(), dec), (byte)0);
  }
  
  /**
   * Maps model column codes 0, 2, 3, 4 and 12 to view positions. Codes 4 and 12 both map to
   * position 3, and any other code gives -1.
   */
  protected final int columnModelToView(int col) {
    switch (col) {
      case 0:
        return 0;
      case 2:
        return 2;
      case 3:
        return 4;
      case 4:
      case 12:
        return 3;
    }
    return -1;
  }
  
  /**
   * Inverse mapping; view 1, the description column, and any unknown position give -1.
   */
  protected final int columnViewToModel(int col) {
    switch (col) {
      case 0: return 0;
      case 2: return 2;
      case 3: return 4;
      case 4: return 3;
    }
    return -1;
  }
}
