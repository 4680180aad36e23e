/*
 * Paints one investment-account transaction as a table row, or two stacked rows when twoLines is
 * set, and maps table columns to sort orders and back. The action-label fields start as empty
 * strings, and preferencesUpdated fills them from mdGUI; getActionStr picks among them by
 * transaction type. paintTransaction reads the inherited transaction, balance, dec and header
 * fields. It fills the date, action, account, shares, price, cleared, amount and balance columns,
 * and for ParentTxn and SplitTxn rows also the second line. columnModelToView and
 * columnViewToModel translate between TxnSortOrder values and column indexes 0 to 7.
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

public final class InvestTxnRenderer extends AbstractTxnRenderer {

  /**
   * Localized action labels drawn in column 1; they stay empty until preferencesUpdated loads
   * them.
   */
  private String ACTION_XFR_SELL="", ACTION_XFR_BUY="", ACTION_BUY ="", ACTION_SELL ="", ACTION_SHORT ="";
  private String ACTION_COVER="", ACTION_BANK_OUT="", ACTION_BANK_IN="", ACTION_DIVIDEND="", ACTION_DIVIDENDXFR="";
  private String ACTION_MISC_INC="", ACTION_MISC_EXP="";

  public InvestTxnRenderer(PelnoviaGUI mdGUI,  AccountBook book, boolean twoLines, TransactionSortListener sortListener) {
    // Uses cyan and white as the default row colors.
    this(mdGUI, book, twoLines, Color.cyan, Color.white, sortListener);
  }
  public InvestTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean twoLines, Color rowColor1,
                           Color rowColor2, TransactionSortListener sortListener) {
    super(mdGUI, book, twoLines, rowColor1, rowColor2, "gui.invst_txn_column_widths", sortListener);
    init();
  }

  protected String[] getFirstRowLabels() {
    return new String[] {"table_column_date", "table_column_action", "table_column_account",
      "table_column_clearedchar", "table_column_shares", "table_column_price", "table_column_amount",
      "table_column_balance" };
  }

  protected String[] getSecondRowLabels() {
    // Null entries leave that column without a second-row header. The indexes match
    // paintTransaction's second row: description under account (2), commission under shares (4)
    // and the reinvested amount under amount (6).
    return new String[] { null, null, "table_column_description", null, "sec_commission", null, "reinvested", null };
  }

  public Dimension getPreferredSize() {
    // Doubles the height when two lines are drawn per transaction.
    return new Dimension(500, (twoLines?rowHeight*2:rowHeight));
  }

  public void preferencesUpdated() {
    super.preferencesUpdated();

    ACTION_XFR_SELL = mdGUI.getStr("sec_xfrsell_txn"); //"SellXfr";
    ACTION_XFR_BUY = mdGUI.getStr("sec_xfrbuy_txn"); //"BuyXfr";
    ACTION_SELL = mdGUI.getStr("sec_sell_txn"); //"Sell";
    ACTION_BUY = mdGUI.getStr("sec_buy_txn"); //"Buy";
    ACTION_COVER = mdGUI.getStr("sec_cover_txn"); //"Cover";
    ACTION_SHORT = mdGUI.getStr("sec_short_txn"); //"Short";
    ACTION_BANK_OUT = mdGUI.getStr("sec_xfrout_txn"); //"XfrOut";
    ACTION_BANK_IN = mdGUI.getStr("sec_xfrin_txn"); //"XfrIn";
    ACTION_DIVIDEND = mdGUI.getStr("sec_divdnd_txn"); //"Div";
    ACTION_DIVIDENDXFR = mdGUI.getStr("sec_xfrdivdnd_txn"); //"DivXfr";
    ACTION_MISC_INC = mdGUI.getStr("sec_miscinc_txn"); //"Inc";
    ACTION_MISC_EXP = mdGUI.getStr("sec_miscexp_txn"); //"Exp";
  }

  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    // Each money column is capped at an equal share of the row. For example, with rowWidth 800 and
    // 8 columns, no money column exceeds 100 pixels.
    int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000000")); // most you would pay for something
    int cols[] = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__")); // date
    cols[3] = 15; // cleared character
    cols[4] = currencyWidth; // shares
    cols[5] = currencyWidth; // share price
    cols[6] = currencyWidth; // amount
    cols[7] = currencyWidth; // balance

    int totalStaticWidth = cols[0] + cols[3] + cols[4] + cols[5] + cols[6] + cols[7];

    // Whatever the fixed columns leave is split 2:1 between action and account. For example, with
    // rowWidth 800 and 500 taken, action gets 200 and account gets 100; integer division may drop
    // a pixel.
    cols[1] = 2 * (rowWidth - totalStaticWidth) / 3; // action
    cols[2] = (rowWidth - totalStaticWidth) / 3; // account
    return cols;
  }

  protected final int getColumnCount() { return 8; }

  protected final int getSizeableColumn() { return 1; }

  /**
   * Returns the label for each explicitly listed type. Any other type is labeled by money
   * direction: first the transaction's own value, then, if that is zero, the parent's transfer
   * split. For example, a value of -5000 yields the bank-out label; a zero value with no transfer
   * split yields "".
   */
  private String getActionStr(final InvestTxnType txnTypeArg, final AbstractTxn txn) {
    switch (txnTypeArg) {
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
    default:
    // go and calculate what this is for secondary expansions
    {
      // if the parent transaction was a bank transaction, then just record it as such
      long txnVal = txn.getValue();
      if (txnVal<0) {
        return ACTION_BANK_OUT;
      }
      if (txnVal>0) {
        return ACTION_BANK_IN;
      }

      // if this was a zero-value parent account
      // see what we can figure out about the composition of this
      // zero-value txn
      SplitTxn xfrSplit = TxnUtil.getXfrPart(txn.getParentTxn());
      // A null transfer part leaves the direction unknown, so the method falls through to "".
      if (xfrSplit!=null) {
        txnVal = xfrSplit.getParentAmount();
        if (txnVal<0) {
          return ACTION_BANK_OUT;
        }
        if (txnVal>0) {
          return ACTION_BANK_IN;
        }
      }
      return "";
    }
    }
  }

  protected final void paintTransaction(Graphics g) {
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c = g.getClip();

    int dt = atxn.getDateInt();

    // first row is always the date
    paintDate(g, c, row1Headers[0], dt);
    String desc = "";
    InvestTxnType txnType = null;

    // this transaction is the top-level one
    if (atxn.getClass() == ParentTxn.class) {
      txnType = atxn.getParentTxn().getInvestTxnType();
      desc = getActionStr(txnType, atxn);
    } else {
      // Rows that are not the top-level transaction always show as bank movements. A zero value is
      // labeled bank-in.
      txnType = InvestTxnType.BANK;
      desc = (atxn.getValue() < 0 ? ACTION_BANK_OUT : ACTION_BANK_IN);
    }
    paintField(g, c, row1Headers[1], desc, (byte) 1);

    if (atxn.getClass() == ParentTxn.class) {

      ParentTxn ptxn = (ParentTxn) atxn;
      SplitTxn stockTxn = TxnUtil.getSecurityPart(ptxn);
      SplitTxn commissionTxn = TxnUtil.getCommissionPart(ptxn);
      SplitTxn divTxn = TxnUtil.getIncomePart(ptxn);

      // With a single split and no security part, the account column shows the account of that
      // split.
      if (ptxn.getSplitCount() == 1 && stockTxn == null) {
        if (showFullAcctPath) {
          paintField(g, c, row1Headers[2], ptxn.getSplit(0).getAccount().getFullAccountName(), (byte) 1);
        } else {
          paintField(g, c, row1Headers[2], ptxn.getSplit(0).getAccount().getAccountName(), (byte) 1);
        }
      } else if (stockTxn != null) {
        // Share counts are formatted in the security's own currency, not the investment account's
        // currency.
        CurrencyType stockCurr = stockTxn.getAccount().getCurrencyType(); // the security currency

        if (showFullAcctPath) {
          paintField(g, c, row1Headers[2], stockTxn.getAccount().getFullAccountName(), (byte) 1);
        } else {
          paintField(g, c, row1Headers[2], stockTxn.getAccount().getAccountName(), (byte) 1);
        }

        // print the shares and the share price
        if (ptxn.getBooleanParameter("reinvest", false) ||
           !(InvestTxnType.DIVIDEND.equals(txnType) ||
             InvestTxnType.DIVIDENDXFR.equals(txnType) ||
             InvestTxnType.MISCINC.equals(txnType)     ||
             InvestTxnType.MISCEXP.equals(txnType))) {
          // write the # of shares
          String shares = stockCurr.formatSemiFancy(Math.abs(stockTxn.getValue()), dec);
          // Shares and price are drawn for every type except dividend, dividend transfer, misc
          // income and misc expense, unless the reinvest parameter is set. The share count is
          // shown unsigned.
          paintField(g, c, row1Headers[4], shares, (byte) 0);
          // write the share price
          double price = CurrencyTable.getUserRate(curr, stockCurr, stockTxn.getRate());
          // The stored rate is inverted to get price per share; for example, a rate of 0.04 gives
          // 25. A zero rate stays 0 instead of dividing by zero.
          if (price!=0) {
            price = 1d / price;
          }
          paintField(g, c, row1Headers[5], StringUtils.formatShortRate(price, dec), (byte) 1);
        }
      }
      if (twoLines) {
        // print the reinvested amount
        if (stockTxn!=null && divTxn!=null && stockTxn.getParentAmount()!=0) {
          // The reinvested amount appears only when both a security part and an income part exist
          // and the security amount is nonzero. It is negated for display.
          paintField(g, c, row2Headers[6], curr.formatSemiFancy(-1*stockTxn.getParentAmount(), dec), (byte) 0);
        }
        // Commission is left out for misc expense transactions.
        if (commissionTxn!=null && !InvestTxnType.MISCEXP.equals(txnType)) {
          paintField(g, c, row2Headers[4], curr.formatSemiFancy(commissionTxn.getParentAmount(), dec), (byte) 0);
        }

        // second row is always the description
        paintField(g, c, row2Headers[2], ptxn.getDescription(), (byte) 1);
      }
    } else if (atxn.getClass() == SplitTxn.class) {
      // For a split row, the account column shows the parent's account and the second line shows
      // the parent's description.
      if (showFullAcctPath) {
        paintField(g, c, row1Headers[2], atxn.getParentTxn().getAccount().getFullAccountName(), (byte) 1);
      } else {
        paintField(g, c, row1Headers[2], atxn.getParentTxn().getAccount().getAccountName(), (byte) 1);
      }
      if (twoLines) {
        paintField(g, c, row2Headers[2], atxn.getParentTxn().getDescription(), (byte) 1);
      }
    }

    // print the cleared status
    drawClearedStatus(g, c, row1Headers[3], atxn.getStatus());

    // get the txn Amount
    long txnValue = atxn.getValue();
    // Negative amounts are red, and zero or positive amounts are blue. The value is adjusted by
    // date dt before formatting.
    g.setColor(txnValue < 0 ? Color.red : Color.blue);
    paintField(g, c, row1Headers[6], curr.formatSemiFancy(curr.adjustValueForSplitsInt(dt, txnValue), dec), (byte) 0);

    // print the balance
    g.setColor(balance >= 0 ? Color.blue : Color.red);
    // The balance color is chosen just before drawing it; a negative balance is red.
    paintField(g, c, row1Headers[7], curr.formatSemiFancy(balance, dec), (byte) 0);

    // reset the graphics color
    g.setColor(Color.black);
  }

  protected final int columnModelToView(TxnSortOrder col) {
    if (col == null) {
      return -1;
    }
    // Normalizing to ascending order lets both directions of a sort map to the same column.
    col = col.getAscendingOrder();
    if (col.isDateOrder()) {
      return 0;
    }
    switch (col) {
    // Check-number orders map to the action column, but columnViewToModel returns null for column
    // 1.
    case CHECKNUM:
    case CHECKNUM_INT:
      return 1;
    case ACCOUNT:
      return 2;
    case STATUS_THEN_DATE:
      case STATUS_THEN_CKNUM:
      return 3;
    case AMOUNT:
      return 6;
    default:
      return -1;
    }
  }

  /**
   * Only columns 0, 2, 3 and 6 yield a sort order; any other index returns null.
   */
  protected final TxnSortOrder columnViewToModel(int col) {
    switch (col) {
    case 0:
      return TxnSortOrder.defaultDateOrder();
    case 2:
      return TxnSortOrder.ACCOUNT;
    case 3:
      return TxnSortOrder.STATUS_THEN_DATE;
    case 6:
      return TxnSortOrder.AMOUNT;
    default:
        break;
    }
    return null;
  }

}
