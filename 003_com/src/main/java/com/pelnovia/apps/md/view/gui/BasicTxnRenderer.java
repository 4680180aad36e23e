/*
 * Draws one transaction per register row, as one or two lines of seven fixed columns: date, check
 * number, description, account, cleared status, decrease and increase. It reads the transaction,
 * header positions, decimal character and two-line flag from its superclass and fills only the
 * painting hooks. getPreferredFieldWidths sizes the columns against the available row width.
 * paintTransaction chooses which amount column and which second-line extras to draw.
 * columnModelToView and columnViewToModel translate between sort orders and column indexes, so a
 * header click sorts and the active sort is shown on the right column.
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
 * Default renderer for Txn's.
 */
public final class BasicTxnRenderer extends AbstractTxnRenderer {
  
  /**
   * Uses cyan and white as the two row colours; the other constructor accepts any pair.
   */
  public BasicTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, TransactionSortListener sortListener) {
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, sortListener);
  }
  
  /**
   * Create the renderer.
   */
  public BasicTxnRenderer(PelnoviaGUI mdGUI,
                          AccountBook book,
                          boolean twoLinesPerTxn,
                          Color color1,
                          Color color2,
                          TransactionSortListener sortListener) {
    // The column-width preference key is passed upward, and init runs only after the superclass is
    // set up.
    super(mdGUI, book,
          twoLinesPerTxn, 
          color1, color2,
          "gui.srch_txn_column_widths", sortListener);
    init();
  }

  /**
   * Get the labels for the first row.
   */
  @Override
  protected String[] getFirstRowLabels() {
    // The position of each key is its column index, 0 to 6, matching getColumnCount.
    return new String[] {
      "table_column_date",
      "table_column_checknum",
      "table_column_description",
      "table_column_account",
      "table_column_clearedchar",
      "table_column_decrease",
      "table_column_increase"
    };
  }

  @Override
  protected String[] getSecondRowLabels() {
    // A null entry leaves that column empty on the second line. The tax date sits under the date,
    // the memo under the description, and the rate under the account.
    return new String[] {
      "table_column_taxdate",
      null,
      "table_column_memo",
      "table_column_rate",
      null,
      null,
      null,
    };
  }

    /** Called when the user changes preferences. */
    @Override
    public void preferencesUpdated() {
        //update colors only - font and formatting dealt with upstream
        this.setColor1(new Color(prefs.getIntSetting("gui.txn_list_color1",
                                                     -1)));
        // These defaults apply only when the colour settings are absent.
        this.setColor2(new Color(prefs.getIntSetting("gui.txn_list_color2", 
                                                     -1442307)));
    }
  
  /** Get the preferred field widths. */
  @Override
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    // Each money column is capped at an equal share of the row and at the width of a sample
    // figure. For example, a 700-pixel row gives a 100-pixel share, so a sample 80 pixels wide
    // yields 80.
    int currencyWidth = Math.min(rowWidth / getColumnCount(),
                                 fm.stringWidth("800000000000"));
    int cols[] = new int[getColumnCount()];
    cols[0] = Math.min(rowWidth / getColumnCount(),
                       fm.stringWidth("88-88-8888__"));
    cols[1] = currencyWidth;
    // The cleared-status column is always 15 pixels wide.
    cols[4] = 15;
    cols[5] = currencyWidth;
    cols[6] = currencyWidth;

    // description and account columns split the remaining width 2:1
    int totalStaticWidth = cols[4] + cols[0] + currencyWidth*2 + cols[1];
    // With a 700-pixel row, a 90-pixel date and an 80-pixel currency width, the fixed total is
    // 15+90+160+80 = 345. That leaves 355, so the description gets 236 and the account gets 118.
    // Integer division can drop a pixel.
    cols[2] = 2 * (rowWidth - totalStaticWidth) / 3;
    cols[3] = (rowWidth - totalStaticWidth) / 3;
    return cols;
  }

  /** Get the number of columns. */
  @Override
  protected final int getColumnCount() { return 7; }
  
  /** Get the index of the column that takes up extra width. */
  @Override
  protected final int getSizeableColumn() { return 2; }
  
  /** Paint the current transaction. */
  @Override
  protected final void paintTransaction(Graphics g) {
    // The clip and the account's currency are read once and reused by every field drawn below.
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c = g.getClip();

    String checkNum = atxn.getCheckNumber();
    // An empty check number on a transaction with exactly one other side borrows that side's
    // number in brackets. For example, "" with the other side "1042" shows "[1042]".
    if ((checkNum.length() == 0) && (atxn.getOtherTxnCount() == 1)) {
      checkNum = atxn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length() > 0) 
	checkNum = "[" + checkNum + "]";
    }

    paintDate(g, c, row1Headers[0], atxn.getDateInt());
    paintField(g, c, row1Headers[1], checkNum, (byte)1);
    paintField(g, c, row1Headers[2], atxn.getDescription(), (byte)1);
    paintAcct(g, c, row1Headers[3], atxn);
    drawClearedStatus(g, c, row1Headers[4], atxn.getStatus());
    
    // Zero and negative values go to the decrease column, negated to a positive number; for
    // example, -2500 is shown as 2500. Positive values go to the increase column.
    long amount = atxn.getValue();
    if (amount <= 0)
      paintField(g, c, row1Headers[5], curr.formatSemiFancy(-amount, dec), (byte)0);
    else
      paintField(g, c, row1Headers[6], curr.formatSemiFancy(amount, dec), (byte)0);

    // the second line...
    if (twoLines) {
      // The tax date is drawn only when it differs from the date, in dark gray, and the colour is
      // then reset to black.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
	g.setColor(Color.darkGray);
	paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
	g.setColor(Color.black);
      }

      // The exact class is compared, so only a ParentTxn itself takes this branch; every other
      // transaction is cast to SplitTxn below.
      if (transaction.getClass() == ParentTxn.class) {
	ParentTxn ptxn = (ParentTxn)atxn;
	paintField(g, c, row2Headers[2], ptxn.getMemo(), (byte)1);
        
        // A rate is shown only when the parent has exactly one split and that split's account uses
        // a different currency object.
        if (ptxn.getSplitCount() == 1) {
          // get the rates
          SplitTxn otxn = ptxn.getSplit(0);
          CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {
            try {
              double rate = otxn.getRate();
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte)1);
            } catch (Exception e) {
              // A failure while getting or formatting the rate is printed to standard error. The
              // rate cell stays blank and the rest of the row is still drawn.
              System.err.println("Got exception: " + e);
              e.printStackTrace(System.err);
            }
          }
          
        } // rates
        
      } else { // if split
        // For a split, the memo and the currency to compare against both come from the parent
        // transaction and its account.
        SplitTxn stxn =(SplitTxn) atxn;
        ParentTxn otxn = stxn.getParentTxn();
	paintField(g, c, row2Headers[2], otxn.getMemo(), (byte)1);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {
          try {
            double rate = stxn.getRate();
            
            //
            // up to this point, all the rates have been "pelnovia relative", so
            // we convert them to "user relative" by reversing it before displaying.
            //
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
   * Convert from a column in the model to a column in the view.
   * (converts from our set of columns, not the subclasses-supplied ones)
   */
  @Override
  protected final int columnModelToView(TxnSortOrder col) {
    // A null order gives -1. Orders are reduced to their ascending form, so an ascending and a
    // descending sort mark the same column. Every date order maps to 0, both status orders map to
    // 4, and AMOUNT maps to 5. Any other order gives -1.
    if (col == null) return -1;
    col = col.getAscendingOrder();
    if (col.isDateOrder()) return 0;
    switch (col) {
      case CHECKNUM: return 1;
      case DESCRIPTION: return 2;
      case ACCOUNT: return 3;
      case STATUS_THEN_DATE: return 4;
      case STATUS_THEN_CKNUM: return 4;
      case AMOUNT: return 5;
    }
    return -1;
  }


  /** Convert from a view to a model column. */
  @Override
  protected final TxnSortOrder columnViewToModel(int col) {
    // Columns 5 and 6 both sort by AMOUNT, and column 1 uses the CHECKNUM_INT order. An index
    // outside 0 to 6 returns null.
    switch (col) {
      case 0: return TxnSortOrder.defaultDateOrder();
      case 1: return TxnSortOrder.CHECKNUM_INT;
      case 2: return TxnSortOrder.DESCRIPTION;
      case 3: return TxnSortOrder.ACCOUNT;
      case 4: return TxnSortOrder.STATUS_THEN_DATE;
      case 5: return TxnSortOrder.AMOUNT;
      case 6: return TxnSortOrder.AMOUNT;
    }
    return null;
  }
}
