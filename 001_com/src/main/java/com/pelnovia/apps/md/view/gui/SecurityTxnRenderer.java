/*
 * Draws one row of an investment register in six columns: date, action, cleared mark, shares,
 * price and amount. The action labels start empty and are filled from localized strings by
 * preferencesUpdated. paintTransaction places each value in the column slot of the matching
 * row1Headers entry, with indices following getFirstRowLabels. Price comes from inverting the user
 * rate between the row's base currency and the security's currency. columnModelToView and
 * columnViewToModel translate between these column indices and TxnSortOrder values.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * A custom renderer for displaying a transactions in an investment register
 * <p>
 *
 */
public final class SecurityTxnRenderer extends AbstractTxnRenderer {
  /**
   * These stay empty strings until preferencesUpdated runs, and getActionStr returns whatever
   * value they hold at the time.
   */
  private String ACTION_XFR_SELL = "";
  private String ACTION_XFR_BUY = "";
  private String ACTION_BUY = "";
  private String ACTION_SELL = "";
  private String ACTION_SHORT = "";
  private String ACTION_COVER = "";
  private String ACTION_BANK_OUT = "";
  private String ACTION_BANK_IN = "";
  private String ACTION_DIVIDEND = "";
  private String ACTION_DIVIDENDXFR = "";
  private String ACTION_MISC_INC = "";
  private String ACTION_MISC_EXP = "";

  public SecurityTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines,
                             TransactionSortListener sortListener) {
    // Cyan and white are passed on as the two row colors when the caller gives none.
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }

  public SecurityTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, Color color1, Color color2,
                             TransactionSortListener sortListener) {
    super(mdGUI, book, showTwoLines, color1, color2, "gui.security_txn_column_widths", sortListener);

    init();
  }

  @Override
  public Dimension getPreferredSize() {
    // Height doubles when twoLines is set, even though getSecondRowLabels supplies only nulls.
    return new Dimension(200, twoLines? rowHeight*2 : rowHeight);
  }

  @Override
  public void preferencesUpdated() {
    super.preferencesUpdated();
    // Labels are looked up again on every preference update, after the superclass has applied its
    // own changes.
    ACTION_XFR_SELL = mdGUI.getStr("sec_xfrsell_txn");
    ACTION_XFR_BUY = mdGUI.getStr("sec_xfrbuy_txn");
    ACTION_SELL = mdGUI.getStr("sec_sell_txn");
    ACTION_BUY = mdGUI.getStr("sec_buy_txn");
    ACTION_COVER = mdGUI.getStr("sec_cover_txn");
    ACTION_SHORT = mdGUI.getStr("sec_short_txn");
    ACTION_BANK_OUT = mdGUI.getStr("sec_xfrout_txn");
    ACTION_BANK_IN = mdGUI.getStr("sec_xfrin_txn");
    ACTION_DIVIDEND = mdGUI.getStr("sec_divdnd_txn");
    ACTION_DIVIDENDXFR = mdGUI.getStr("sec_xfrdivdnd_txn");
    ACTION_MISC_INC = mdGUI.getStr("sec_miscinc_txn");
    ACTION_MISC_EXP = mdGUI.getStr("sec_miscexp_txn");
  }

  @Override
  protected String[] getFirstRowLabels() {
    return new String[]
    { "table_column_date", 
      "table_column_action",
      "table_column_clearedchar",
      "table_column_shares", 
      "table_column_price", 
      "table_column_amount"};
  }

  @Override
  protected String[] getSecondRowLabels() {
    // One null per column, six in all, to match getColumnCount.
    return new String[]
    { null, null, null, null, null, null
    };
  }

  @Override
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    // Each currency column gets the smaller of an equal share of the row and the width of a
    // 15-digit sample. For example, a 600 px row gives a share of 100, so a 120 px sample is
    // capped at 100.
    final int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000000000"));

    int[] cols = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__"));
    cols[2] = 15;
    cols[3] = currencyWidth;
    cols[4] = currencyWidth;
    cols[5] = currencyWidth;
    // The action column takes the leftover width. For example, 600 - (80 + 15 + 3 * 100) = 205.
    // This is why getSizeableColumn returns 1.
    cols[1] = rowWidth - (cols[0]+cols[2]+cols[3]+cols[4]+cols[5]);
    return cols;
  }

  @Override
  protected final int getColumnCount() {
    return 6;
  }

  @Override
  protected final int getSizeableColumn() {
    return 1;
  }

  private final String getActionStr(InvestTxnType txnType, AbstractTxn txn) {
    switch (txnType) {
    case BUY: return ACTION_BUY; 
    case SELL: return ACTION_SELL; 
    case SHORT: return ACTION_SHORT; 
    case COVER: return ACTION_COVER; 
    case BUY_XFER: return ACTION_XFR_BUY; 
    case SELL_XFER: return ACTION_XFR_SELL; 
    case DIVIDEND: return ACTION_DIVIDEND; 
    case DIVIDENDXFR: return ACTION_DIVIDENDXFR; 
    case MISCINC: return ACTION_MISC_INC; 
    case MISCEXP: return ACTION_MISC_EXP; 
    // Any type not listed above is labelled by the sign of the transaction value. Negative shows
    // as a transfer out; zero or positive shows as a transfer in.
    default: return txn.getValue() < 0 ? ACTION_BANK_OUT : ACTION_BANK_IN;
    }
  }

  @Override
  protected final void paintTransaction(final Graphics g) {
    AbstractTxn atxn = transaction;

    // find the relevant currency for the account
    CurrencyType curr = atxn.getAccount().getCurrencyType();

    // get the clip coordinates so we don't attempt to draw outside of them
    Shape c = g.getClip();
    paintDate(g, c, row1Headers[0], atxn.getDateInt());

    String desc = getActionStr(atxn.getParentTxn().getInvestTxnType(), atxn);
    paintField(g, c, row1Headers[1], desc, (byte) 1);

    // paint the cleared status of the transaction
    drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());

    // The absolute value makes buys and sells both show a positive share count.
    paintField(g, c, row1Headers[3], curr.formatSemiFancy(Math.abs(atxn.getValue()), dec), (byte) 0);

    // get the currency to see how much we paid
    if(atxn.getClass()==ParentTxn.class) {
      ParentTxn ptxn = (ParentTxn)atxn;
      SplitTxn stockTxn = TxnUtil.getSecurityPart(ptxn);
      CurrencyType stockCurr = stockTxn.getAccount().getCurrencyType();
      double price = CurrencyTable.getUserRate(curr, stockCurr, stockTxn.getRate());
      if(price != 0.0) {
        price = (1.0 / price);
      }
      paintField(g, c, row1Headers[4], StringUtils.formatShortRate(price, dec), (byte) 0);
    } else if(atxn.getClass()==SplitTxn.class) {
      SplitTxn stockTxn = (SplitTxn)atxn;
      CurrencyType stockCurr = stockTxn.getAccount().getCurrencyType();
      // On a split row, the base currency is the parent transaction's account currency.
      double price = CurrencyTable.getUserRate(atxn.getParentTxn().getAccount().getCurrencyType(), stockCurr, stockTxn.getRate());
      if(price != 0.0) {
        price = (1.0 / price);
      }
      paintField(g, c, row1Headers[4], StringUtils.formatShortRate(price, dec), (byte) 0);
    }
    // find the transfer amount
    if (atxn.getClass() == SplitTxn.class) {
      SplitTxn stxn = (SplitTxn) atxn;
      paintField(g, c, row1Headers[5], stxn.getParentTxn().getAccount().getCurrencyType().formatSemiFancy(Math.abs(stxn.getParentAmount()),
          dec), (byte) 0);
    }
  }

  @Override
  protected final int columnModelToView(final TxnSortOrder col) {
    // Returning -1 means no column. The order is first turned into its ascending form so that
    // descending sorts highlight the same column, and every date order maps to column 0.
    if (col == null) return -1;
    final TxnSortOrder ascending = col.getAscendingOrder();
    if (ascending.isDateOrder()) return 0;
    switch (ascending) {
      case ACTION: return 1;
      case STATUS_THEN_CKNUM:
      case STATUS_THEN_DATE: return 2;
      case AMOUNT: return 3;
      default: return -1;
    }
  }

  @Override
  protected final TxnSortOrder columnViewToModel(final int col) {
    switch (col) {
      // Columns 3, 4 and 5 all sort by AMOUNT, which columnModelToView maps back to 3.
      case 0: return TxnSortOrder.DATE_THEN_AMOUNT;
      case 1: return TxnSortOrder.ACTION;
      case 2: return TxnSortOrder.STATUS_THEN_DATE;
      case 3: return TxnSortOrder.AMOUNT;
      case 4: return TxnSortOrder.AMOUNT;
      case 5: return TxnSortOrder.AMOUNT;
      default: return null;
    }
  }

}
