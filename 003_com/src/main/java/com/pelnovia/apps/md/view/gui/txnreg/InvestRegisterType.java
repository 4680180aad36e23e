/*
 * Lays out and draws an investment account's register, where each transaction takes two lines over
 * nine column slots whose header keys sit in the static INVST_FIELDS table. Every column-width and
 * sort method moves the view index up by one when the date column is hidden, so view indexes line
 * up with that table. paintTransaction loads the transaction into a reused InvestFields holder,
 * then draws the top line and, unless in one-line mode, a second line in the lower half of the row
 * rectangle. Action names come from the static ACTION_LABELS array, which holds "?" until
 * preferencesUpdated fills it.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class InvestRegisterType extends TxnRegisterType {
    /**
     * Two rows of nine keys, one per painted line; a null entry marks a slot with no field on the
     * second line.
     */
    private static String[][] INVST_FIELDS = null;
    /**
     * Index-aligned with InvestTxnType.ALL_TXN_TYPES and static, so every instance shares whatever
     * labels the latest preferencesUpdated call stored.
     */
    private static String[] ACTION_LABELS = null;
    private        RegInvestTxnEditor editor = null;

    public InvestRegisterType(PelnoviaGUI mdGUI) {
        super(mdGUI);
    }

    public int getNumColumns() {
        // Starts from nine slots and removes one for a hidden date and one for single-transaction
        // mode, e.g. both on gives 9 - 2 = 7.
        int offset = (getSuppressDateColumn()) ? 1 : 0;
        // single transaction mode shows one column fewer
        if(getSingleTxnMode())
            offset += 1;
        return INVST_FIELDS[0].length - offset;
    }

    public int getRowsPerTxn() {
        return INVST_FIELDS.length;
    }

    public boolean canDoSingleLineMode() {
        return false;
    }

    public boolean allowsBatchChanges(String batchChangeType) {
        // Check-number batch edits are refused by exact match, account changes pass only when
        // Main.DEBUG is set, and every other type is allowed; batchChangeType must not be null
        // since equals is called on it.
        boolean allowed = true;
        if(batchChangeType.equals("table_column_checknum")) {
            allowed = false;
        }
        if(batchChangeType.equalsIgnoreCase("account")) {
            allowed = Main.DEBUG;
        }
        return allowed;
    }

    public String getColumnKey(int row, int column) {
        // With the date hidden, view column 0 resolves to the action key; indexes outside the
        // table give "?", and the two empty second-row slots return null.
        if(getSuppressDateColumn()) {
            column++;
        }
        return (row<0 || row>=INVST_FIELDS.length)
                    ? "?" //$NON-NLS-1$
                    : (column<0 || column>=INVST_FIELDS[row].length)
                        ? "?" //$NON-NLS-1$
                        : INVST_FIELDS[row][column];
    }

    public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
        if(txn==null)
            return null;
        // Built with the account of the first non-null transaction and then returned for every
        // later call, whatever its account.
        if(editor==null) {
            editor = new RegInvestTxnEditor(mdGUI, txn.getAccount());
        }
        return editor;
    }

    public void preferencesUpdated() {
        super.preferencesUpdated();
        // Position i takes the localized string for ALL_TXN_TYPES[i], which is the pairing
        // getTxnTypeLabel searches.
        for(int i=0; i<ACTION_LABELS.length; i++) {
            ACTION_LABELS[i] = mdGUI.getStr(InvestTxnType.ALL_TXN_TYPES[i].getResourceKey());
        }
    }

    protected boolean supportsHighlighting() {
        return false;
    }

    /**
     * Reused across paint calls; setFieldStatus overwrites it with the current transaction before
     * any field is read.
     */
    private InvestFields fields = new InvestFields();
    
    protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw, boolean highlightMode) {
        Color fgColor = txnw.decorator.getForegroundColor(txnw);
        if(highlightMode) {
            fgColor = colors.hudFG;
        }
        AbstractTxn txn = txnw.txn;
        if(txn==null)
            return;
        fields.setFieldStatus(txn);
        Shape clip = g.getClip();
        Rectangle[] rects = info.rowRectangles;
        if(rects==null)
            return;
        int origHeight = rect.height;
        int origY = rect.y;
        // The first line uses the top half and the second moves y down by that half, e.g. a
        // 40-pixel rect gives lines at y and y+20; height and y are restored at the end because
        // rect belongs to the caller.
        rect.height /= 2;
        int date = fields.date;
        g.setColor(fgColor);

        // 0 - dateString
        // 1 - action
        // 2 - desc
        // 3 - cleared
        // 4 - security
        // 5 - associated acct
        // 6 - # shares
        // 7 - amount (credit/debit)
        // 8 - balance
        paintDate(g, info, rect, rects[0], date, clip);
        paintField(g, info, rect, rects[1], getTxnTypeLabel(fields.txnType), 1, clip);
        int iconsWidth = paintIcons(g, info, rect, rects[2], txnw, clip);
        // A copy is narrowed so the shared rectangle in info.rowRectangles stays unchanged; a
        // negative icon width counts as zero.
        Rectangle descRect = new Rectangle(rects[2]);
        descRect.width -= Math.max(0, iconsWidth);
        paintField(g, info, rect, descRect, fields.payee, 1, clip);
        paintStatus(g, info, rect, rects[3], fields.status, clip);
        if(fields.hasSecurity && fields.security!=null)
            paintField(g, info, rect, rects[4], fields.security.getAccountName(), 1, clip);
        if(fields.hasXfrAcct && fields.xfrAcct!=null)
            paintAcct(g, info, rect, rects[5], fields.xfrAcct, clip);
        // Shares are drawn as an absolute value, so no sign shows; zero shares leave the slot
        // blank.
        if(fields.hasShares && fields.shares!=0L)
            paintField(g, info, rect, rects[6], fields.secCurr.formatSemiFancy(Math.abs(fields.shares), dec), 0, clip);

        if(fields.hasAmount)
            paintField(g, info, rect, rects[7], fields.curr.formatSemiFancy(fields.amount, dec), 0, clip);

        // Only an unselected, non-highlighted row gets the sign-based balance colour, and the
        // foreground is reset afterwards so the second line uses the normal colour.
        if(!txnw.isSelected && !highlightMode) {
            g.setColor((txnw.balance>=0) ? colors.positiveBalFG : colors.negativeBalFG);
        }
        paintField(g, info, rect, rects[8], fields.curr.formatSemiFancy(txnw.balance, dec), 0, clip);
        if(!txnw.isSelected && !highlightMode) {
            g.setColor(fgColor);
        }
        
        if(!info.oneLineMode) {
        	// 0 - taxDateString
        	// 1 - checkNum
        	// 2 - memo
        	// 4 - category
        	// 5 - fee acct
        	// 6 - price
        	// 7 - fee
            rect.y += rect.height;
            int taxDate = fields.taxDate;
            // The tax date shares the date slot and is drawn only when it differs from the
            // transaction date.
            if(taxDate!=date) {
                // we have a separate tax date -> show it
                paintDate(g, info, rect, rects[0], taxDate, clip);
            }
            paintField(g, info, rect, rects[1], fields.checkNum, 1, clip);
            String memo = fields.memo.trim();
            // Non-parent transactions get their memo bracketed, e.g. "rent" becomes "[rent]"; an
            // empty memo stays empty.
            if(memo.length()>0 && !(txn instanceof ParentTxn)) {
                memo = new StringBuilder()
										.append('[')
										.append(memo)
										.append(']')
										.toString();
            }
            paintField(g, info, rect, rects[2], memo, 1, clip);
            // and finally -- the bits for the brokerage account
            if(fields.hasCategory && fields.category!=null)
                paintAcct(g, info, rect, rects[4], fields.category, clip);
            // A non-zero fee fills the fee-account slot and, under the amount column, the fee
            // value.
            if(fields.hasFee && fields.fee!=0L) {
                paintAcct(g, info, rect, rects[5], fields.feeAcct, clip);
                paintField(g, info, rect, rects[7], fields.curr.formatSemiFancy(fields.fee, dec), 0, clip);
            }
            if(fields.hasSecurity && fields.secCurr!=null) {
                double price = fields.price;
                // The stored price is inverted before conversion, e.g. 0.04 becomes 25; zero is
                // left as zero rather than becoming infinite.
                if(price!=0) {
                    price = 1 / price;
                }
                paintField(g, info, rect, rects[6], StringUtils.formatShortRate(
                                CurrencyUtil.getUserRate(fields.secCurr, fields.curr, price), dec),
                        1, clip);
            }
        }
        rect.height = origHeight;
        rect.y = origY;
        g.setClip(clip);
    }

    public int getPreferredFieldWidth(RegisterInfo info, int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 0: return info.dateWidth;
            case 1: return info.currencyWidth;
            case 2: return 0;
            case 3: return 15;
            case 4: return 0;
            case 5: return 0;
            case 6: return info.currencyWidth;
            case 7: return info.currencyWidth;
            case 8: return info.currencyWidth;
            default: return 0;
        }
    }

    public int getColMinWidth(RegisterInfo info, int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 0: return info.dateWidth;
            case 1: case 6: case 7: case 8: return info.currencyWidth;
            case 3: return 15;
            default: return 20;
        }
    }

    public int getColPreferredWidth(RegisterInfo info, int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 0: return info.dateWidth;
            case 1: case 6: case 7: case 8: return info.currencyWidth;
            case 2: return 400;
            case 3: return 200;
            case 4: return 15;
            default: return 100;
        }
    }

	public float getColResizeWeight(int col) {
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 2: case 4: case 5: return 1.0f;
            default: return 0;
        }
    }

    public int columnModelToView(TxnSortOrder col) {
        // Results are view indexes, so the offset is subtracted; a date order with the date hidden
        // gives 0 - 1 = -1, the value also used for orders with no column. Check-number order
        // lands past the last visible column, e.g. 9 + 1 = 10 with no offset.
        int offset = (getSuppressDateColumn()) ? 1 : 0;
        if(col == null) return -1;
        if(col.isDateOrder()) return 0 - offset;
        switch(col.getAscendingOrder()) {
            case DESCRIPTION: return 2 - offset;
            case ACCOUNT: return 4 - offset;
            case STATUS_THEN_DATE: case STATUS_THEN_CKNUM: return 3 - offset;
            case AMOUNT: return 7 - offset;
            case CHECKNUM: return getNumColumns()+1 - offset;
            default: return -1;
        }
    }

    public TxnSortOrder columnViewToModel(int col) {
        // Reverses columnModelToView for sortable columns; the status column always yields
        // STATUS_THEN_DATE, and other columns give null.
        if(getSuppressDateColumn()) {
            col++;
        }
        switch(col) {
            case 2: return TxnSortOrder.DESCRIPTION;
            case 4: return TxnSortOrder.ACCOUNT;
            case 3: return TxnSortOrder.STATUS_THEN_DATE;
            case 7: return TxnSortOrder.AMOUNT;
            case 11: return TxnSortOrder.CHECKNUM;
            case 0: return TxnSortOrder.DATE_THEN_AMOUNT;
            default: return null;
        }
    }

    public boolean getColumnSortAscending(int column, boolean ascending) {
        return ascending;
    }

    static {
        INVST_FIELDS = null;
        // Every label starts as "?" so lookups before preferencesUpdated return a placeholder.
        ACTION_LABELS = new String[InvestTxnType.ALL_TXN_TYPES.length];
        for (int i=0; i<ACTION_LABELS.length; i++)
            ACTION_LABELS[i] = "?"; //$NON-NLS-1$
        // getNumColumns counts only the first row, so the second row reuses the same nine slots
        // with null where nothing sits below a top-line field.
        INVST_FIELDS = new String[2][];
        INVST_FIELDS[0] = new String[] {
                "table_column_date", "table_column_action", "table_column_description",
                "table_column_clearedchar", "sec", "sec_xfr_acct", 
                "table_column_shares", "table_column_amount", "table_column_cashbal" };
        INVST_FIELDS[1] = new String[] {
                "table_column_taxdate", "table_column_checknum", "table_column_memo", 
                null, "category", "table_column_feecat", 
                "table_column_price", "table_column_fee", null };
    }

    /**
     * Linear search by equals over ALL_TXN_TYPES; a type outside that list gives "?".
     */
    public static String getTxnTypeLabel(InvestTxnType txnType) {
        for (int i=0; i<ACTION_LABELS.length; i++)
            if (InvestTxnType.ALL_TXN_TYPES[i].equals(txnType))
                return ACTION_LABELS[i];
        return "?"; //$NON-NLS-1$
    }
}
