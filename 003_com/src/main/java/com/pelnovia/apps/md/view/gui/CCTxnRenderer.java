/*
 * Paints one transaction of a credit-card register as one or two rows of an eight-column table, on
 * top of AbstractTxnRenderer, which supplies the transaction, the balance, the header arrays, the
 * preferences and the painting helpers used here. The first row shows date, check number,
 * description, account, cleared status, charge, payment and running balance. The optional second
 * row reuses columns 0, 2 and 3 for tax date, memo and exchange rate. The last two methods
 * translate between sort orders and column positions, in both directions.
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

public final class CCTxnRenderer
  extends AbstractTxnRenderer
{
  
  public CCTxnRenderer(PelnoviaGUI mdGUI,
                       AccountBook  book,
                       boolean   twoLines,
                       TransactionSortListener sortListener) {
    // Delegates with cyan and white as the two colours.
    this(mdGUI,book,twoLines,Color.cyan,Color.white,sortListener);
  }
  
  public CCTxnRenderer(PelnoviaGUI mdGUI,
                       AccountBook book,
                       boolean twoLines,
                       Color color1,
                       Color color2,
                       TransactionSortListener sortListener) {
    super(mdGUI,book,twoLines,color1,color2,"gui.cctxn_column_widths",sortListener) ;
    init();
  }
  
  protected String[] getFirstRowLabels()
  {
    return new String[]
      {
        "table_column_date",
        "table_column_checknum",
        "table_column_description",
        "table_column_account",
        "table_column_clearedchar",
        "table_column_cc_charge",
        "table_column_cc_pmt",
        "table_column_balance"
      };
  }
  
  /**
   * Index-aligned with the first-row labels; a null entry leaves that column empty on the second
   * row.
   */
  protected String[] getSecondRowLabels()
  {
    return new String[]
      {
        "table_column_taxdate",
        null,
        "table_column_memo",
        "table_column_rate",
        null,
        null,
        null,
        null
      };
  }
  
  public void preferencesUpdated()
  {
    // As an ARGB int, the default -1 has every bit set and gives opaque white.
    setColor1(new Color(prefs.getIntSetting("gui.txn_list_color1",-1)));
    setColor2(new Color(prefs.getIntSetting("gui.txn_list_color2",-1442307)));
  }
  
  /**
   * Columns 1, 5, 6 and 7 share currencyWidth, and the date and currency widths are capped at an
   * eighth of the row. With rowWidth 800, a 72-pixel digit string and an 80-pixel date string,
   * totalStaticWidth is 15+80+4*72=383. The remaining 417 gives description 278 and account 139.
   * Integer division can leave a pixel unassigned.
   */
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth)
  {
    int currencyWidth = Math.min(rowWidth / 8, fm.stringWidth(""+800000000000L));
    int[] cols=new int[getColumnCount()];
    cols[0]=Math.min(rowWidth / 8, fm.stringWidth("88-88-8888__"));
    cols[1]=currencyWidth;
    // The cleared-status column has a fixed width of 15 pixels.
    cols[4]=15;
    cols[5]=currencyWidth;
    cols[6]=currencyWidth;
    cols[7]=currencyWidth;
    int totalStaticWidth=cols[4]+cols[0]+currencyWidth*4;
    cols[2]=2*(rowWidth-totalStaticWidth)/3;    
    cols[3]=(rowWidth-totalStaticWidth)/3;
    return cols;
  }
  
  protected final int getColumnCount()
  {
    return 8;
  }
  
  protected final int getSizeableColumn()
  {
    return 2;
  }
  
  protected final void paintTransaction(Graphics g)
  {
    AbstractTxn atxn=(AbstractTxn)transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c=g.getClip();
    String checkNum=atxn.getCheckNumber();
    // With no check number of its own and exactly one linked transaction, the other side's number
    // is shown in brackets. If that number is also empty, the result "[]" has length 2 and is
    // cleared.
    if (checkNum.length()==0&&atxn.getOtherTxnCount()==1)
    {
      checkNum="["+atxn.getOtherTxn(0).getCheckNumber()+"]";
      if (checkNum.length()==2) checkNum="";
    }
    paintDate(g,c,row1Headers[0],atxn.getDateInt());
    paintField(g,c,row1Headers[1],checkNum,(byte)1);
    paintField(g,c,row1Headers[2],atxn.getDescription(),(byte)1);
    paintAcct(g,c,row1Headers[3],atxn);
    

    drawClearedStatus(g,c,row1Headers[4],atxn.getStatus());
    long amount= atxn.getValue();

    // Zero and negative amounts are negated and shown as a charge in column 5, so -2500 prints as
    // 2500 there. Positive amounts go to the payment column 6.
    if(amount <= 0)
      paintField(g,c,row1Headers[5],curr.formatSemiFancy(-amount,dec),(byte)0);
    else
      paintField(g,c,row1Headers[6],curr.formatSemiFancy(amount,dec),(byte)0);
      
    // A non-negative balance is drawn blue and a negative one red. The colour is reset to black
    // afterwards for the remaining fields.
    g.setColor((balance>=0)?Color.blue:Color.red);
    
    paintField(g,c,row1Headers[7],curr.formatSemiFancy(balance,dec),(byte)0);

    g.setColor(Color.black);
    
    if (twoLines)
    {
      // The tax date is drawn, in dark grey, only when it differs from the transaction date.
      if (atxn.getTaxDateInt()!=atxn.getDateInt())
      {
        g.setColor(Color.darkGray);
        paintDate(g,c,row2Headers[0],atxn.getTaxDateInt());
        g.setColor(Color.black);
      }
      // Exact class comparison: only a plain ParentTxn takes this branch, and everything else is
      // cast to SplitTxn.
      if (transaction.getClass()==ParentTxn.class)
      {
        ParentTxn ptxn=(ParentTxn)atxn;
        paintField(g,c,row2Headers[2],ptxn.getMemo(),(byte)1);
        // A rate is shown only for a single split whose account currency is a different
        // CurrencyType instance from this account's.
        if (ptxn.getSplitCount()==1)
        {
          SplitTxn otxn0=ptxn.getSplit(0);
          CurrencyType otherCurr=otxn0.getAccount().getCurrencyType();
          if (otherCurr!=curr)
          {
            try
            {
              // convert the stored rate into the form shown to the user
              double rate=CurrencyTable.getUserRate(curr,otherCurr,otxn0.getRate());
              paintField(g,c,row2Headers[3],StringUtils.formatRate(rate, dec),(byte)1);
            } catch (Exception e) {
              // A failed conversion is logged and leaves the rate cell blank; the fields already
              // painted stay.
              System.err.println("Got exception: "+e);
              e.printStackTrace(System.err);
            }
          }
        }
      } else {
        // For a split, the memo and the currency compared against come from its parent
        // transaction, and the rate from the split itself.
        SplitTxn stxn=(SplitTxn)atxn;
        ParentTxn otxn=stxn.getParentTxn();
        paintField(g,c,row2Headers[2],otxn.getMemo(),(byte)1);
        CurrencyType otherCurr=otxn.getAccount().getCurrencyType();
        if (otherCurr!=curr)
        {
          try
          {
            // convert the stored rate into the form shown to the user
            double rate=CurrencyTable.getUserRate(curr,otherCurr,stxn.getRate());
            paintField(g,c,row2Headers[3],StringUtils.formatRate(rate, dec),(byte)1);
          } catch (Exception e) {
            System.err.println("Got exception: "+e);
            e.printStackTrace(System.err);
          }
        }
      }
    }
  }

  /**
   * Any date order maps to column 0. Orders not listed, and null, give -1. AMOUNT maps only to
   * column 5, and the balance column has no order.
   */
  protected final int columnModelToView(TxnSortOrder col)
  {
    if (col==null) return -1;
    if (col.isDateOrder()) return 0;
    switch (col.getAscendingOrder())
    {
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
   * Both amount columns map to AMOUNT, and column 4 maps to STATUS_THEN_DATE, so a round trip
   * through columnModelToView is not always the identity. Column 7 and out-of-range values give
   * null.
   */
  protected final TxnSortOrder columnViewToModel(int col)
  {
    switch (col)
    {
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
    }
    return null;
  }
}
