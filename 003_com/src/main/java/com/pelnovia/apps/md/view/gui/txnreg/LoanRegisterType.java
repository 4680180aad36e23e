/*
 * Lays out and draws a loan account's register: five column slots over two lines per transaction,
 * with header keys in the static LOAN_FIELDS table. paintTransaction draws date, counterpart
 * account, cleared status, amount and running balance on the top half of the row rectangle and,
 * unless in one-line mode, the tax date and parent memo below. The width and sort methods move
 * view indexes up by one when the date column is hidden, while getColumnKey and getNumColumns use
 * the table as is. No inline editor, automatic new transaction or batch change is offered.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class LoanRegisterType extends TxnRegisterType {
    /**
     * Two rows of five keys; only the date and account slots carry a field on the second line.
     */
    private static String[][] LOAN_FIELDS = null;

    public LoanRegisterType(PelnoviaGUI mdGUI) {
        super(mdGUI);
    }

    public String getColumnKey(int row, int column) {
        // Indexes are used as given, without the date shift the width methods apply; out-of-range
        // indexes give "?", and the empty second-row slots give null.
        return (row<0 || row>=LOAN_FIELDS.length)
                        ? "?" //$NON-NLS-1$
                        : (column<0 || column>=LOAN_FIELDS[row].length)
                                    ? "?" //$NON-NLS-1$
                                    : LOAN_FIELDS[row][column];
    }

    public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
        return null;
    }

    public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
        return null;
    }


    public boolean allowsBatchChanges(String batchChangeType) {
        return false;
    }

    protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw, boolean highlightMode) {
        // Colour depends on selection only; highlightMode is not consulted anywhere in this
        // method.
        Color fgColor = ((txnw.isSelected) ? colors.registerSelectedFG : colors.registerTextFG);
        AbstractTxn txn = txnw.txn;
        if(txn==null)
            return;
        CurrencyType curr = txn.getAccount().getCurrencyType();
        Shape clip = g.getClip();
        Rectangle[] rects = info.rowRectangles;
        if(rects==null)
            return;
        int origHeight = rect.height;
        int origY = rect.y;
        // The top line uses the upper half and the second line moves y down by that half; both
        // values are restored before returning because rect is the caller's.
        rect.height /= 2;
        int date = txn.getDateInt();
        g.setColor(fgColor);
        // 0 - dateString
        // 1 - account
        // 2 - cleared
        // 3 - amount
        // 4 - balance
        paintDate(g, info, rect, rects[0], date, clip);
        // The account slot shows the account of the first counterpart transaction, not this
        // register's own account.
        paintAcct(g, info, rect, rects[1], txn.getOtherTxn(0).getAccount(), clip);
        paintStatus(g, info, rect, rects[2], txn.getClearedStatus(), clip);

        long amt = txn.getValue();
        // An unselected negative amount is drawn in the negative colour and the foreground then
        // restored, e.g. -500 uses negativeBalFG while 500 keeps fgColor.
        if(!txnw.isSelected && amt<0) {
            g.setColor(colors.negativeBalFG);
        }
        paintField(g, info, rect, rects[3], curr.formatSemiFancy(amt, dec), 0, clip);
        if(!txnw.isSelected) {
            g.setColor(fgColor);
        }

        if(!txnw.isSelected) {
            g.setColor((txnw.balance>=0) ? colors.positiveBalFG : colors.negativeBalFG);
        }
        paintField(g, info, rect, rects[4], curr.formatSemiFancy(txnw.balance, dec), 0, clip);
        if(!txnw.isSelected) {
            g.setColor(fgColor);
        }
        
        if(!info.oneLineMode) {
            rect.y += rect.height;
            int taxDate = txn.getTaxDateInt();
            if(taxDate!=date) {
                // we have a separate tax date -> show it
                if(!txnw.isSelected) {
                    g.setColor(colors.headerBorder);
                }
                paintDate(g, info, rect, rects[0], taxDate, clip);
                if(!txnw.isSelected) {
                    g.setColor(fgColor);
                }
            }
            // The parent transaction's memo goes in the account slot of the second line.
            paintField(g, info, rect, rects[1], txn.getParentTxn().getMemo(), 1, clip);
        }
        rect.height = origHeight;
        rect.y = origY;
        g.setClip(clip);
    }

    public int getNumColumns() {
        // Always five, whether or not the date column is hidden.
        return LOAN_FIELDS[0].length;
    }

    public int getRowsPerTxn() {
        return LOAN_FIELDS.length;
    }

    public int getPreferredFieldWidth(RegisterInfo info, int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 0: return info.dateWidth;
            case 1: return 0;
            case 2: return 15;
            case 3: return info.currencyWidth;
            case 4: return info.currencyWidth;
            default: return 0;
        }
    }

    public int getColMinWidth(RegisterInfo info, int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 1: return info.dateWidth;
            case 2: return 15;
            case 3: case 4: return info.currencyWidth;
            default: return 20;
        }
    }

    public int getColPreferredWidth(RegisterInfo info, int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 0: return info.dateWidth;
            case 1: return 200;
            case 2: return 15;
            case 3: return info.currencyWidth;
            case 4: return info.currencyWidth;
            default: return 0;
        }
    }

    public float getColResizeWeight(int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            // Only the account column takes a share of extra width on resize.
            case 1: return 1f;
            case 0: case 2: case 3: case 4: return 0;
            default: return 0;
        }
    }

    public int columnModelToView(TxnSortOrder col) {
        int offset = (getSuppressDateColumn()) ? 1 : 0;
        if(col == null) return -1;
        // Normalizing to the ascending order first lets descending variants map to the same
        // column; a date order with the date hidden gives 0 - 1 = -1.
        col = col.getAscendingOrder();
        if(col.isDateOrder()) return 0 - offset;
        switch(col.getAscendingOrder()) {
            case ACCOUNT: return 1 - offset;
            case STATUS_THEN_DATE: case STATUS_THEN_CKNUM: return 2 - offset;
            case AMOUNT: return 3 - offset;
            default: return -1;
        }
    }

    public TxnSortOrder columnViewToModel(int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 1: return TxnSortOrder.ACCOUNT;
            case 2: return TxnSortOrder.STATUS_THEN_DATE;
            case 3: return TxnSortOrder.AMOUNT;
            // The date column yields the default date order instead of a fixed one.
            case 0: return TxnSortOrder.defaultDateOrder();
            default: return null;
        }
    }

    public boolean getColumnSortAscending(int column, boolean ascending) {
        // Column 3, the amount column when the date is shown, reverses the requested direction;
        // the index is compared as passed, without the date shift.
        if(column==3)
            return !ascending;
        else
            return ascending;
    }

    static {
        LOAN_FIELDS = new String[2][];
        LOAN_FIELDS[0] = new String[] {
                "table_column_date", "table_column_account",
                "table_column_clearedchar", "table_column_amount",
                "table_column_balance" };
        LOAN_FIELDS[1] = new String[] {
                "table_column_taxdate", "table_column_memo", null, null, null };
    }
}
