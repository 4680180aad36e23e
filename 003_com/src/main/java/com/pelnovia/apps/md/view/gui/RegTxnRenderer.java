/*
 * Draws one transaction as a register row, with an optional second row. It also supplies the
 * column header keys and column widths, and converts between sort orders and column indices. The
 * constructor passes the widths settings key and the sort listener to the superclass, then calls
 * init(). setDebitCreditLabels swaps the amount keys and calls init() again. paintTransaction uses
 * the inherited transaction, balance, dec and twoLines fields and draws into row1Headers and
 * row2Headers by index. So the label arrays, the width array and getColumnCount must all keep the
 * same eight-column layout.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * A txn renderer specifically designed to render a transaction in the register.
 */
public final class RegTxnRenderer extends AbstractTxnRenderer {
	
	
	/**
	 * Label keys for the amount columns. getFirstRowLabels puts them at indices 5 and 6, in
	 * swapped order when reverseAmountLabels is set.
	 */
	private String debitLabel = "table_column_debit";
	private String creditLabel = "table_column_credit";
	

  /**
   * Selected rows are cyan and unselected rows white.
   */
  public RegTxnRenderer (
    PelnoviaGUI mdGUI, 
    AccountBook book, 
    boolean showTwoLines,
	  TransactionSortListener sortListener) {
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }

  public RegTxnRenderer (
    PelnoviaGUI mdGUI,     
    AccountBook book, 
    boolean showTwoLines, 
    Color selectedBG, 
    Color unselectedBG,
	  TransactionSortListener sortListener
  ) {
    super(mdGUI, book, showTwoLines, selectedBG, unselectedBG, "gui.txn_column_widths", sortListener);
    
    init();
  }

  
  /**
   * The order of these keys fixes the column indices used by paintTransaction,
   * getPreferredFieldWidths and the sort mappings.
   */
  protected String[] getFirstRowLabels() {
	  return new String[] {
      "table_column_date",
      "table_column_checknum",
      "table_column_description",
      "table_column_account",
      "table_column_clearedchar",
      (reverseAmountLabels ? creditLabel : debitLabel),
      (reverseAmountLabels ? debitLabel : creditLabel),
      "table_column_balance",
    };
  }

  /**
   * Only the tax date, memo and rate columns carry a second-row label; null leaves a column
   * unlabelled.
   */
  protected String[] getSecondRowLabels() {
	  return new String[] {
      "table_column_taxdate",
      null,
      "table_column_memo",
      "table_column_rate",
      null,
      null,
      null,
      null,
    };
  }
  
  
  void setDebitCreditLabels(String paymentLabelKey, String depositLabelKey) {
	  debitLabel = paymentLabelKey;
	  creditLabel = depositLabelKey;

	  // re-initialize
	  init();
  }
  

  /**
   * Every fixed column is capped at rowWidth/8, and description and account split what remains
   * 2:1. For example, with rowWidth 800, a date width of 84 and a currency width of 90, the fixed
   * total is 84+90+18+270 = 462. That leaves 338, so description gets 225 and account 112, and
   * integer division leaves one pixel unused.
   */
  protected int[] getPreferredFieldWidths (FontMetrics fm, int rowWidth) {
    int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("8000000000000"));
    int[] cols = new int[getColumnCount()];

    cols[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__"));
    cols[1] = currencyWidth;
    cols[4] = 18;
    cols[5] = cols[6] = cols[7] = currencyWidth;
    int totalStaticWidth = cols[4] + cols[0] + (currencyWidth * 3) + cols[1];

    cols[2] = ((rowWidth - totalStaticWidth) * 2) / 3;
    cols[3] = (rowWidth - totalStaticWidth) / 3;

    return cols;
  }

  protected final int getColumnCount() {
    return 8;
  }

  protected final int getSizeableColumn() {
    return 2;
  }

  protected final void paintTransaction (Graphics g) {
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c = g.getClip();
    
    paintDate(g, c, row1Headers[0], atxn.getDateInt());
    String checkNum = atxn.getCheckNumber();
    // The other side's check number is borrowed only when this side has none and there is exactly
    // one other transaction.
    if (checkNum.length() == 0 && atxn.getOtherTxnCount() == 1) {
      // fall back to the other side's check number, shown in brackets
      checkNum = atxn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length() > 0)
        checkNum = "[" + checkNum + "]";
    }
    paintField(g, c, row1Headers[1], checkNum, (byte)1);
    paintField(g, c, row1Headers[2], atxn.getDescription(), (byte)1);
    paintAcct(g, c, row1Headers[3], atxn);
    
    drawClearedStatus(g, c, row1Headers[4], atxn.getStatus());
    
    long amount = atxn.getValue();
    // A value of zero or below is negated into column 5; a positive value goes to column 6. For
    // example, -2500 is shown as 2500 under column 5.
    if (amount <= 0) {
    	paintField(g, c, row1Headers[5], curr.formatSemiFancy(-amount, dec), (byte) 0);
    } else {
    	paintField(g, c, row1Headers[6], curr.formatSemiFancy(amount, dec), (byte) 0);
    }
    
    g.setColor(balance >= 0 ? Color.blue : Color.red);
    paintField(g, c, row1Headers[7], curr.formatSemiFancy(balance, dec), (byte)0);
    g.setColor(Color.black);
    
    if (twoLines) {
      // The tax date is drawn in dark gray, and only when it differs from the main date.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
        g.setColor(Color.darkGray);
        
        paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
        
        g.setColor(Color.black);
      }

      // Parent transactions show their own memo, plus the split's rate when there is a single
      // split in another currency. Any other transaction is cast to a split and shows its parent's
      // memo and the rate against the parent's currency.
      if (transaction.getClass() == ParentTxn.class) {
        ParentTxn ptxn = (ParentTxn)atxn;

        paintField(g, c, row2Headers[2], ptxn.getMemo(), (byte)1);
        if (ptxn.getSplitCount() == 1) {
          SplitTxn otxn = ptxn.getSplit(0);
          CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {
            try {
              double rate = otxn.getRate();
              // The stored rate is converted into the user-facing rate between this account's
              // currency and the other side's.
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec),
                         (byte)1);
            }
            catch (Exception e) {
              // A failure here is only logged, so the rest of the row still paints.
              System.err.println("Got exception: "+e);
              e.printStackTrace(System.err);
            }
          }
        }
      }
      else {
        SplitTxn stxn = (SplitTxn)atxn;
        ParentTxn otxn = stxn.getParentTxn();
        paintField(g, c, row2Headers[2], otxn.getMemo(), (byte)1);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {
          try {
            double rate = stxn.getRate();
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec),
                       (byte)1);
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
   * Maps a sort order to the column that shows it. Any date order gives 0, amount gives 5, and
   * null or an unmatched order gives -1.
   */
  protected final int columnModelToView(TxnSortOrder col) {
    if(col == null)
      return -1;
    
    if(col.isDateOrder())
      return 0;
    
    switch(col.getAscendingOrder()) {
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
    }
    
    return -1;
  }
  
  /**
   * Maps a clicked column to a sort order. Both amount columns give AMOUNT, while column 7 and
   * out-of-range columns give null. Column 4 always gives STATUS_THEN_DATE, so STATUS_THEN_CKNUM
   * comes back as that order.
   */
  protected final TxnSortOrder columnViewToModel(int col) {
    switch (col) {
      case 0:
        return TxnSortOrder.DATE_THEN_AMOUNT;
      case 1:
        return TxnSortOrder.CHECKNUM;
      case 2:
        return TxnSortOrder.DESCRIPTION;
      case 3:
        return TxnSortOrder.ACCOUNT;
      case 4:
        return TxnSortOrder.STATUS_THEN_DATE;
      case 5:
      case 6:
        return TxnSortOrder.AMOUNT;
    }
    return null;
  }

}
