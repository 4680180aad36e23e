/*
 * Marks a subtotal break in a transaction report whenever a row's check number differs from the
 * row before it. The only state is the previous row's transaction, which init clears and
 * setupNextReportRow sets.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.view.resources.Resources;

public class CheckNumSubtotalEngine extends AbstractSubtotalEngine {
    private Txn _previousTxn;

    public CheckNumSubtotalEngine(SubtotalEngineDelegate subtotalDelegate, Report rpt, CurrencyType cur, char dec, Resources res) {
        super(subtotalDelegate, rpt, cur, dec, res);
    }

    @Override
    boolean init() {
        this._previousTxn = null;
        return true;
    }

    @Override
    boolean detectTransition(TxnReportRow rowItem) {
        // With no earlier row, the first row can never start a new group.
        if (this._previousTxn == null) {
            return false;
        }
        // Any nonzero comparison result counts as a break.
        final int result = AccountUtil.compCheckNumBoth(this._previousTxn, rowItem.getTxn(), true);
        return result != 0;
    }

    @Override
    String getSubtotalDescription(final String formatStr) {
        return this.delegate.getCheckNumSubtotalDescription(this._previousTxn, this._resources, formatStr);
    }

    @Override
    boolean setupNextTransition() {
        return true;
    }

    @Override
    void setupNextReportRow(final TxnReportRow prevRowItem) {
        this._previousTxn = prevRowItem.getTxn();
    }
}
