/*
 * Draws one investment-register transaction as one or two text rows: date, action label, account,
 * cleared mark, shares, price, amount and running balance, plus description, commission and
 * reinvested amount on the second row. preferencesUpdated loads the action labels from the GUI
 * string table, and paintTransaction picks one per transaction through getActionStr.
 * getPreferredFieldWidths sizes the eight columns whose indices the label arrays, the painting
 * code and the two sort-order mappings all share. The action fields hold empty strings until
 * preferencesUpdated assigns them.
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
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

public final class InvestTxnRenderer
  extends AbstractTxnRenderer
{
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
  
  public InvestTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, TransactionSortListener sortListener)
  {
    // Defaults to cyan for the active colour and white for the inactive one.
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }
  
  public InvestTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, Color activeColor, Color inactiveColor, TransactionSortListener sortListener)
  {
    // The base class gets the preference key under which this register's column widths are kept;
    // init runs only after the base is built.
    super(mdGUI, book, showTwoLines, activeColor, inactiveColor, "gui.invst_txn_column_widths", sortListener);
    init();
  }
  

  protected String[] getFirstRowLabels()
  {
    // Index order is the column order used everywhere below: 0 date, 1 action, 2 account, 3
    // cleared, 4 shares, 5 price, 6 amount, 7 balance.
    return new String[] { "table_column_date", "table_column_action", "table_column_account", "table_column_clearedchar", "table_column_shares", "table_column_price", "table_column_amount", "table_column_balance" };
  }
  





  protected String[] getSecondRowLabels()
  {
    // A null entry leaves that column without a second-row header; description sits under account
    // (2), commission under shares (4) and reinvested under amount (6).
    return new String[] { null, null, "table_column_description", null, "sec_commission", null, "reinvested", null };
  }
  





  public Dimension getPreferredSize()
  {
    // Height doubles in two-line mode, since each transaction then takes two rows.
    return new Dimension(500, twoLines ? rowHeight * 2 : rowHeight);
  }
  





  public void preferencesUpdated()
  {
    super.preferencesUpdated();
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
  

  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth)
  {
    // Each currency column gets the smaller of an even eighth of the row and the width of a
    // twelve-digit sample, e.g. rowWidth 800 gives min(100, measured sample).
    int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000000"));
    int[] cols = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__"));
    // The cleared column is a fixed 15 pixels wide, enough for a single status character.
    cols[3] = 15;
    cols[4] = currencyWidth;
    cols[5] = currencyWidth;
    cols[6] = currencyWidth;
    cols[7] = currencyWidth;
    

    int totalStaticWidth = cols[0] + cols[3] + cols[4] + cols[5] + cols[6] + cols[7];
    // Leftover width is split 2:1 between action and account; e.g. rowWidth 800 with static
    // columns totalling 431 leaves 369, giving action 246 and account 123.
    cols[1] = (2 * (rowWidth - totalStaticWidth) / 3);
    cols[2] = ((rowWidth - totalStaticWidth) / 3);
    
    return cols;
  }
  
  protected final int getColumnCount() {
    return 8;
  }
  
  protected final int getSizeableColumn() {
    return 1;
  }
  
  /**
   * Known investment types map straight to their label; any other type falls through and is
   * labelled by the sign of the value.
   */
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
    }
    
    long txnVal = txn.getValue();
    if (txnVal < 0L) {
      return ACTION_BANK_OUT;
    }
    if (txnVal > 0L) {
      return ACTION_BANK_IN;
    }
    
    // zero-valued bank txn: use the direction of the transfer split, if any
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
    // Reached with a zero value and either no transfer split or a zero one, so the action column
    // stays blank.
    return "";
  }
  

  protected final void paintTransaction(Graphics g)
  {
    AbstractTxn txn = transaction;
    CurrencyType ct = txn.getAccount().getCurrencyType();
    Shape clip = g.getClip();
    int date = txn.getDateInt();
    paintDate(g, clip, row1Headers[0], date);
    String desc = "";
    InvestTxnType txnType;
    // The class is compared exactly, so only a plain ParentTxn uses its investment type; every
    // other object is labelled as a bank entry by sign, and a zero value gets the bank-in label.
    if (txn.getClass() == ParentTxn.class) {
      ParentTxn ptxn = txn.getParentTxn();
      txnType = ptxn.getInvestTxnType();
      desc = getActionStr(txnType, txn);
    } else {
      txnType = InvestTxnType.BANK;
      desc = txn.getValue() < 0L ? ACTION_BANK_OUT : ACTION_BANK_IN;
    }
    
    paintField(g, clip, row1Headers[1], desc, (byte)1);
    



    if (txn.getClass() == ParentTxn.class) {
      ParentTxn ptxn = (ParentTxn)txn;
      SplitTxn stockTxn = TxnUtil.getSecurityPart(ptxn);
      SplitTxn commissionTxn = TxnUtil.getCommissionPart(ptxn);
      SplitTxn divTxn = TxnUtil.getIncomePart(ptxn);
      
      // A single split with no security part shows the account on the other side of that split.
      if ((ptxn.getSplitCount() == 1) && (stockTxn == null))
      {
        if (showFullAcctPath) {
          desc = ptxn.getSplit(0).getAccount().getFullAccountName();
        } else
          desc = ptxn.getSplit(0).getAccount().getAccountName();
        paintField(g, clip, row1Headers[2], desc, (byte)1);
      }
      else if (stockTxn != null) {
        CurrencyType stockCurr = stockTxn.getAccount().getCurrencyType();
        String acctStr;
        if (showFullAcctPath) {
          acctStr = stockTxn.getAccount().getFullAccountName();
        } else
          acctStr = stockTxn.getAccount().getAccountName();
        paintField(g, clip, row1Headers[2], acctStr, (byte)1);
        
        // shares and price are shown unless this is a non-reinvested income/expense entry
        if ((ptxn.getBooleanParameter("reinvest", false)) || ((!InvestTxnType.DIVIDEND.equals(txnType)) && (!InvestTxnType.DIVIDENDXFR.equals(txnType)) && (!InvestTxnType.MISCINC.equals(txnType)) && (!InvestTxnType.MISCEXP.equals(txnType))))
        {


          // The absolute value shows sells and buys as positive share counts, formatted in the
          // security's own currency.
          desc = stockCurr.formatSemiFancy(Math.abs(stockTxn.getValue()), dec);
          paintField(g, clip, row1Headers[4], desc, (byte)0);
          
          // invert the rate to get the price per share
          double d = CurrencyTable.getUserRate(ct, stockCurr, stockTxn.getRate());
          // A zero rate is left at zero so no division by zero occurs; a user rate of 0.04 becomes
          // a price of 25.
          if (d != 0.0D) {
            d = 1.0D / d;
          }
          paintField(g, clip, row1Headers[5], StringUtils.formatShortRate(d, dec), (byte)1);
        }
      }
      if (twoLines) {
        long amt;
        // The reinvested amount needs both a security part and an income part and a non-zero
        // security amount; it is negated so a purchase from income reads positive.
        if ((stockTxn != null) && (divTxn != null) && (stockTxn.getParentAmount() != 0L)) {
          amt = -1L * stockTxn.getParentAmount();
          paintField(g, clip, row2Headers[6], ct.formatSemiFancy(amt, dec), (byte)0);
        }
        
        // Commission is left out for miscellaneous expenses.
        if ((commissionTxn != null) && (!InvestTxnType.MISCEXP.equals(txnType))) {
          paintField(g, clip, row2Headers[4], ct.formatSemiFancy(commissionTxn.getParentAmount(), dec), (byte)0);
        }
        


        paintField(g, clip, row2Headers[2], ptxn.getDescription(), (byte)1);
      }
    }
    else if (txn.getClass() == SplitTxn.class) {
      if (showFullAcctPath) {
        desc = txn.getParentTxn().getAccount().getFullAccountName();
      } else
        desc = txn.getParentTxn().getAccount().getAccountName();
      paintField(g, clip, row1Headers[2], desc, (byte)1);
      
      if (twoLines) {
        paintField(g, clip, row2Headers[2], txn.getParentTxn().getDescription(), (byte)1);
      }
    }
    


    drawClearedStatus(g, clip, row1Headers[3], txn.getStatus());
    




    long txnValue = txn.getValue();
    // Colour is picked from the raw value, before the split adjustment below.
    g.setColor(txnValue < 0L ? Color.red : Color.blue);
    // The value is adjusted by the transaction date for splits before being formatted.
    txnValue = ct.adjustValueForSplitsInt(date, txnValue);
    paintField(g, clip, row1Headers[6], ct.formatSemiFancy(txnValue, dec), (byte)0);
    
    g.setColor(balance >= 0L ? Color.blue : Color.red);
    paintField(g, clip, row1Headers[7], ct.formatSemiFancy(balance, dec), (byte)0);
    // Resets the colour so later painting does not inherit red or blue.
    g.setColor(Color.black);
  }
  
  protected final int columnModelToView(TxnSortOrder col)
  {
    if (col == null) {
      return -1;
    }
    // Folding to the ascending order lets both sort directions mark the same column.
    col = col.getAscendingOrder();
    if (col.isDateOrder()) {
      return 0;
    }
    switch (col) {
    case CHECKNUM: 
    case CHECKNUM_INT: 
      return 1;
    case ACCOUNT: 
      return 2;
    case STATUS_THEN_CKNUM: 
    case STATUS_THEN_DATE: 
      return 3;
    case AMOUNT: 
      return 6;
    }
    // Sort orders with no matching column return -1.
    return -1;
  }
  
  protected final TxnSortOrder columnViewToModel(int col)
  {
    // Only date, account, status and amount columns give a sort order; columns 1, 4, 5, 7 and any
    // other index return null.
    switch (col) {
    case 0: 
      return TxnSortOrder.defaultDateOrder();
    case 2: 
      return TxnSortOrder.ACCOUNT;
    case 3: 
      return TxnSortOrder.STATUS_THEN_DATE;
    case 6: 
      return TxnSortOrder.AMOUNT;
    }
    

    return null;
  }
}
