/*
 * Paints one investment-account transaction as a row with four columns: date, description, cleared
 * status and amount. It also maps transaction sort orders to those columns and back.
 * `preferencesUpdated` loads localized action labels into fields. `paintTransaction` uses those
 * labels through `getActionStr` to replace the description of parent transactions.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.TxnUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * Renders a transaction for Investment account.
 */
public final class InvstRecTxnRenderer extends AbstractTxnRenderer
{

    /**
     * All action labels start empty, and `preferencesUpdated` fills them from the GUI's strings.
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
    
    
    public InvstRecTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean twoLines,
      TransactionSortListener listener)
    {
        // The background defaults to white.
        this(mdGUI, book, twoLines, Color.white, listener);
    }
    public InvstRecTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean twoLines, Color bgColor,
      TransactionSortListener listener)
    {
        // The same background color is passed twice. Column widths are kept under the
        // "gui.reconciler_invst_column_widths" key.
        super(mdGUI, book, twoLines, bgColor, bgColor,
          "gui.reconciler_invst_column_widths", listener);
        init();
    }
    
    public void preferencesUpdated() {
      super.preferencesUpdated();
      this.ACTION_XFR_SELL = mdGUI.getStrings().sec_xfrsell_txn;
      this.ACTION_XFR_BUY = mdGUI.getStrings().sec_xfrbuy_txn;
      
      this.ACTION_SELL = mdGUI.getStrings().sec_sell_txn;
      this.ACTION_BUY = mdGUI.getStrings().sec_buy_txn;
      this.ACTION_COVER = mdGUI.getStrings().sec_cover_txn;
      this.ACTION_SHORT = mdGUI.getStrings().sec_short_txn;
      this.ACTION_BANK_OUT = mdGUI.getStrings().sec_xfrout_txn;
      this.ACTION_BANK_IN = mdGUI.getStrings().sec_xfrin_txn;
      this.ACTION_DIVIDEND = mdGUI.getStrings().sec_divdnd_txn;
      this.ACTION_DIVIDENDXFR = mdGUI.getStrings().sec_xfrdivdnd_txn;
      this.ACTION_MISC_INC = mdGUI.getStr("sec_miscinc_txn");
      this.ACTION_MISC_EXP = mdGUI.getStr("sec_miscexp_txn");
    }

    /**
     * Listed investment types map directly to their label. Any other type is labelled by the sign
     * of the transaction's value. If that value is zero, the sign of the transfer split's parent
     * amount decides. For example, a value of -500 gives the bank-out label. A value of 0 with a
     * transfer split amount of 200 gives bank-in. A value of 0 with no transfer split, or with a
     * zero split amount, gives "".
     */
    private String getActionStr(InvestTxnType txnType, AbstractTxn txn) { 
      switch(txnType) {
        case BUY:
          return this.ACTION_BUY;
        case SELL:
          return this.ACTION_SELL;
        case SHORT:
          return this.ACTION_SHORT;
        case COVER:
          return this.ACTION_COVER;
        case BUY_XFER:
          return this.ACTION_XFR_BUY;
        case SELL_XFER:
          return this.ACTION_XFR_SELL;
        case DIVIDEND:
          return this.ACTION_DIVIDEND;
        case DIVIDENDXFR:
          return this.ACTION_DIVIDENDXFR;
        case MISCINC:
          return this.ACTION_MISC_INC;
        case MISCEXP:
          return this.ACTION_MISC_EXP;
        default:
          long txnVal = txn.getValue();
    		  if(txnVal<0) { 
    		    return this.ACTION_BANK_OUT;
    		  }
    		  if(txnVal>0) {
            return this.ACTION_BANK_IN;
    		  }
    		  // `TxnUtil.getXfrPart` can return null here, so the split is checked before use.
    		  SplitTxn xfrSplit = TxnUtil.getXfrPart(txn.getParentTxn());
    		  if(xfrSplit!=null) {
      		  txnVal = xfrSplit.getParentAmount();
            if(txnVal<0) { 
              return this.ACTION_BANK_OUT;
            }
            if(txnVal>0) {
              return this.ACTION_BANK_IN;
            }
    		  }
    		  return "";
      }
    }
    
    @Override
	protected String[] getFirstRowLabels()
    {
        return new String[] {
            "table_column_date",
            "table_column_description",
            "table_column_clearedchar",
            "table_column_amount",
        };
    }

    @Override
	protected String[] getSecondRowLabels()
    {
        // The second row has no label in any of its four columns.
        return new String[] {null,null,null,null};
    }

    public final Dimension getPreferredSize()
    {
        // The width is fixed at 200. The height is one row, or two when `twoLines` is set.
        return new Dimension(200, twoLines ? rowHeight * 2 : rowHeight);
    }
    
    @Override
	protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth)
    {
        // The date and amount widths are each capped at an equal share of the row. The status
        // column is fixed at 15, and the description column takes the rest. Example: with a row
        // width of 400, the cap is 100. If the amount text is 60 wide and the date text is 70
        // wide, the description gets 400 - (60 + 70 + 15) = 255.
        int currencyWidth = Math.min(rowWidth / getColumnCount(),
                                     fm.stringWidth("800000000"));
        int cols[] = new int[getColumnCount()];
        cols[0] = Math.min(rowWidth / getColumnCount(),
                              fm.stringWidth("88-88-8888"));
        cols[2] = 15;
        cols[3] = currencyWidth;
        cols[1] = rowWidth - (cols[3] + cols[0] + cols[2]);
        return cols;
    }
    
    @Override
	protected final int getColumnCount()
    {
        return 4;
    }
    
    @Override
	protected final int getSizeableColumn()
    {
        return 1; // Description
    }

    @Override
	protected final void paintTransaction(Graphics g)
    {
        AbstractTxn atxn = transaction;
        CurrencyType curr = atxn.getAccount().getCurrencyType();

        Shape c = g.getClip();
        paintDate(g, c, row1Headers[0], atxn.getDateInt());
        String checkNum = atxn.getCheckNumber();
        if(checkNum.length() == 0 && atxn.getOtherTxnCount() == 1) {
            checkNum = atxn.getOtherTxn(0).getCheckNumber();
            if(checkNum.length() > 0) {
                checkNum = "[" + checkNum + "]";
            }
        }
        String desc = atxn.getDescription();
        // Only objects whose exact class is `ParentTxn` show the action label. Any other
        // transaction keeps its own description.
        if(atxn.getClass()==ParentTxn.class) {
            desc = getActionStr(atxn.getParentTxn().getInvestTxnType(), atxn);
        }
        paintField(g, c, row1Headers[1], desc, (byte) 1);
        drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());
        // The amount is formatted in the account's currency, using the inherited decimal character
        // `dec`.
        paintField(g, c, row1Headers[3], curr.formatSemiFancy(atxn.getValue(), dec), (byte) 0);
    }

    @Override
	protected final int columnModelToView(TxnSortOrder col)
    {
        // A null sort order, or one with no column, maps to -1. Any date-based order maps to the
        // date column before its ascending order is examined.
        if(col == null) {
            return -1;
        }
        if(col.isDateOrder()) {
            return 0;
        }
        switch(col.getAscendingOrder()) {
        case DESCRIPTION:
            return 1;

        case STATUS_THEN_DATE:
        // Both status-based orders share the status column.
        case STATUS_THEN_CKNUM:
            return 2;

        case AMOUNT:
            return 3;

        default:
            return -1;
        }
    }

    @Override
	protected final TxnSortOrder columnViewToModel(int col)
    {
        // Clicking a column picks a single sort order, so column 2 always maps back to
        // `STATUS_THEN_DATE`, even when the view was entered from `STATUS_THEN_CKNUM`.
        switch(col) {
        case 0: // Date column
            return TxnSortOrder.DATE_THEN_AMOUNT;

        case 1: // Description column
            return TxnSortOrder.DESCRIPTION;

        case 2: // Status column
            return TxnSortOrder.STATUS_THEN_DATE;

        case 3: // Amount column
            return TxnSortOrder.AMOUNT;

        default:
            return null;
        }

    }

}
