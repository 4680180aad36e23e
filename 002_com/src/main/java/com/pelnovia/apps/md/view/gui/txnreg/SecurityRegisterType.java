/*
 * Draws a read-only, one-row register of investment transactions with date, action, cleared
 * status, shares, price and amount columns, and maps its columns for sizing and sorting. Every
 * column method shifts the view index up by one when the date column is hidden, so its switch
 * statements always work on the full six-column layout. Action labels are held in a static array
 * that starts as "?" and is filled from localized strings by preferencesUpdated. Each paint
 * reloads a single reused InvestFields from the parent transaction before drawing.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JPopupMenu;

public class SecurityRegisterType extends TxnRegisterType {

    /**
     * One row of column keys, so the register shows one line per transaction.
     */
    private static String[][] INVST_FIELDS = null;
    /**
     * Shared by all instances and indexed in step with InvestTxnType.ALL_TXN_TYPES. A label stays
     * "?" until preferencesUpdated runs.
     */
    private static String[] ACTION_LABELS = null;

    static {
        ACTION_LABELS = new String[InvestTxnType.ALL_TXN_TYPES.length];
        for (int i = 0; i < ACTION_LABELS.length; i++) {
            ACTION_LABELS[i] = "?";
        }
        INVST_FIELDS = new String[1][];
        INVST_FIELDS[0] = new String[] {
            "table_column_date", "table_column_action", "table_column_clearedchar",
            "table_column_shares", "table_column_price", "table_column_amount"
        };
    }

    public SecurityRegisterType(PelnoviaGUI mdGUI) {
        super(mdGUI);
    }

    /**
     * Only clearing, reconciling and deletion are offered, since the register does not allow
     * editing.
     */
    void configureRegister(TxnRegister reg) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(reg.unclearTxnAction);
        popup.add(reg.reconcileTxnAction);
        popup.add(reg.clearTxnAction);
        popup.addSeparator();
        popup.add(reg.deleteSelTxnAction);
        reg.setActionPopup(popup);
    }

    public int getNumColumns() {
        int offset = (getSuppressDateColumn() ? 1 : 0);
        // Gives 6 columns, or 5 when the date is hidden.
        return INVST_FIELDS[0].length - offset;
    }

    public int getRowsPerTxn() {
        return INVST_FIELDS.length;
    }

    public boolean canDoSingleLineMode() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * A null editor goes with isEditable returning false, so rows are never edited in place.
     */
    public RegTxnEditor getTxnEditor(AbstractTxn txn) {
        return null;
    }

    public String getColumnKey(int row, int column) {
        if (getSuppressDateColumn()) {
            // Turns the view column into a model index. With the date hidden, view column 0 gives
            // "table_column_action".
            column++;
        }
        // Out-of-range rows or columns give "?" rather than throwing.
        if (row < 0 || row >= INVST_FIELDS.length) {
            return "?";
        } else if (column < 0 || column >= INVST_FIELDS[row].length) {
            return "?";
        }
        return INVST_FIELDS[row][column];
    }

    public void preferencesUpdated() {
        super.preferencesUpdated();
        // update our labels
        for (int i = 0; i < ACTION_LABELS.length; i++) {
            // The labels are static, so every instance shows the labels from the most recent call.
            ACTION_LABELS[i] = this.mdGUI.getStr(InvestTxnType.ALL_TXN_TYPES[i].getResourceKey());
        }
    }

    /**
     * Reused on every paint, so its values only hold for the transaction most recently passed to
     * setFieldStatus.
     */
    private InvestFields fields = new InvestFields();

    /** Paint the transaction itself */
    protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw,
                                    boolean highlightMode) {
        Rectangle[] rects = info.rowRectangles;
        if (rects == null)
            return;

        Color fgColor = Color.black;
        if (txnw.isSelected) {
            fgColor = this.colors.registerSelectedFG;
        }

        AbstractTxn atxn = txnw.txn;
        if (atxn == null)
            return;
        ParentTxn ptxn = atxn.getParentTxn();

        // set the status of the fields.
        fields.setFieldStatus(ptxn);

        // Saved so the clip can be put back after the field painters run.
        Shape c = g.getClip();
        CurrencyType secCurr = atxn.getAccount().getCurrencyType();

        g.setColor(fgColor);
        // The rectangles are indexed by view column, so they shift down by one when the date is hidden.
        int offset = (getSuppressDateColumn() ? 1 : 0);
        if (offset == 0) {
            paintDate(g, info, rect, rects[0], fields.date, c);
        }

        paintField(g, info, rect, rects[1 - offset],
                   getTxnTypeLabel(fields.txnType),
                   1, c);

        // Reconciled/cleared status
        paintStatus(g, info, rect, rects[2 - offset], atxn.getClearedStatus(), c);

        // The share quantity
        paintField(g, info, rect, rects[3 - offset],
                   secCurr.formatSemiFancy(Math.abs(fields.shares), dec),
                   0, c);

        // The price/share
        double price = fields.price;
        // Inverts the stored price, skipping zero to avoid a division by zero. For example, 0.25
        // becomes 4.0 before conversion.
        if (price != 0D) {
            price = 1D / price;
        }

        // Converts the inverted price between the security's currency and the transaction currency
        // for display.
        price = CurrencyUtil.getUserRate(secCurr, fields.curr, price);
        paintField(g, info, rect, rects[4 - offset],
                   StringUtils.formatShortRate(price, dec),
                   0, c);

        // the total amount of the transaction (and the currency symbol)
        paintField(g, info, rect, rects[5 - offset],
                   fields.curr.formatSemiFancy(fields.amount, dec),
                   0, c);

        g.setClip(c);
    }

    public void deleteTxns(AbstractTxn[] txns) {
        if (txns == null)
            return;
        for (int i = 0; i < txns.length; i++) {
            // go to the parent transaction for these!
            txns[i] = txns[i].getParentTxn();
        }
        mdGUI.getUndoManager().deleteItems(txns);
    }

    public int getPreferredFieldWidth(RegisterInfo info, int col) {
        if (getSuppressDateColumn()) {
            col++;
        }
        switch (col) {
            case 0: // date
                return info.dateWidth;
            case 1: // action
                // The action column asks for no fixed width here. It takes the spare space through
                // its resize weight instead.
                return 0;
            case 2: // cleared
                return 15;
            case 3: // shares
                return info.shortCurrencyWidth;
            case 4: // price
                return info.shortCurrencyWidth;
            case 5: // total
                return info.shortCurrencyWidth;
        }
        return 0;
    }

    public int getColMinWidth(RegisterInfo info, int col) {
        if (getSuppressDateColumn()) {
            col++;
        }
        switch (col) {
            case 0: // date
                return info.dateWidth;
            case 2: // cleared
                return 15;
            case 3: // shares
            case 4: // price
            case 5: // total
                return info.shortCurrencyWidth;
            default:
                return 20;
        }
    }

    public int getColPreferredWidth(RegisterInfo info, int col) {
        if (getSuppressDateColumn()) {
            col++;
        }
        switch (col) {
            case 0: // date
                return info.dateWidth;
            case 1: // action
                return 400;
            case 2: // cleared
                return 15;
            case 3: // shares
            case 4: // price
            case 5: // total
                return info.shortCurrencyWidth;
        }
        return 100;
    }

    public float getColResizeWeight(int col) {
        if (getSuppressDateColumn()) {
            col++;
        }
        // Only the action column grows when the register is resized.
        return (col == 1 ? (float) 1.0 : (float) 0.0);
    }

    /**
     * Maps outside model column ids to view columns. With the date hidden, model 3 maps to 5 - 1 =
     * 4, and model 0 maps to -1. Unknown ids give -1.
     */
    public int columnModelToView(int col) {
        int offset = (getSuppressDateColumn() ? 1 : 0);
        switch (col) {
            case 0:
                return 0 - offset;
            case 2:
            case 10:
                return 1 - offset;
            case 3:
                return 5 - offset;
            case 4:
            case 12:
                return 2 - offset;
        }
        return -1;
    }

    /**
     * Reverse mapping. View 1 gives model 10, so a model column of 2 maps back as 10. Shares and
     * price give -1.
     */
    public int columnViewToModel(int col) {
        if (getSuppressDateColumn()) {
            col++;
        }
        switch (col) {
            case 0:
                return 0;
            case 1:
                return 10;
            case 2:
                return 4;
            case 5:
                return 3;
        }
        return -1;
    }

    public boolean getColumnSortAscending(int column, boolean ascending) {
        return ascending;
    }


    /**
     * Linear search over the shared label array, giving "?" for an unknown or null type.
     */
    public static String getTxnTypeLabel(InvestTxnType txnType) {
        for (int i = 0; i < ACTION_LABELS.length; i++) {
            if (InvestTxnType.ALL_TXN_TYPES[i].equals(txnType)) {
                return ACTION_LABELS[i];
            }
        }
        return "?";
    }


}
