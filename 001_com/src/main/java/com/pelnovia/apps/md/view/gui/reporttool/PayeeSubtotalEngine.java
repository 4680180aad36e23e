/*
 * Splits a transaction report into subtotal groups by payee, starting a new group whenever
 * AccountUtil.compDescription finds that a row's relevant transaction differs from the one
 * remembered from the previous row. init clears the remembered transaction, so the first row never
 * ends a group. setupNextReportRow records each row's transaction for the next comparison, and the
 * subtotal label is built from that remembered transaction, which belongs to the group just
 * finished.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.view.resources.Resources;

class PayeeSubtotalEngine extends AbstractSubtotalEngine
{

    private Txn _previousTxn;

    PayeeSubtotalEngine(SubtotalEngineDelegate delegate,
                        Report rpt, CurrencyType currency, char dec,
                        Resources resources)
    {
        super(delegate, rpt, currency, dec, resources);
    }

    @Override
    boolean init() {
        _previousTxn = null;
        return true;
    }

    @Override
    boolean detectTransition(TxnReportRow rowItem) {
        if(_previousTxn == null) {
            return false;
        }
        Txn txnToUse = getRelevantTxn(rowItem);
        int result = AccountUtil.compDescription(_previousTxn, txnToUse);
        return result != 0;
    }

    @Override
    String getSubtotalDescription(String suffix)
    {
        return delegate.getPayeeSubtotalDescription(_previousTxn, _resources, suffix);
    }

    @Override
    boolean setupNextTransition() {
        return true;
    }

    @Override
    void setupNextReportRow(TxnReportRow prevRowItem) {
        _previousTxn = getRelevantTxn(prevRowItem);
    }

}
