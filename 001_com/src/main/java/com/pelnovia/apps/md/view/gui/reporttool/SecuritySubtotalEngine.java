package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.pelnovia.apps.md.view.resources.Resources;

/**
 * Subtotal engine that groups investment rows by security and adds share and fee totals to each
 * subtotal row. The grouping must match the order of the security comparator: rows with no
 * security first, then by the name of the security's currency type.
 */
class SecuritySubtotalEngine extends AbstractSubtotalEngine {
  private InvestFields _previousTxn = null;
  private long _shareSum = 0L;
  private long _feeSum = 0L;

  SecuritySubtotalEngine(final SubtotalEngineDelegate delegate, final Report rpt, final CurrencyType baseCurrency,
                         final char dec, final Resources res) {
    super(delegate, rpt, baseCurrency, dec, res);
  }

  /**
   * The signed share count of an investment action: sells and shorts count negative, actions
   * without shares count zero.
   */
  static long getShareCount(InvestFields fields) {
    // When hasShares is false, the shares field is not counted, whatever it holds.
    if (fields.hasShares) {
      if (fields.txnType == InvestTxnType.SELL ||
          fields.txnType == InvestTxnType.SELL_XFER ||
          fields.txnType == InvestTxnType.SHORT) {
        // Example: selling 10 shares adds -10 to the group's share sum.
        return -fields.shares;
      }
      return fields.shares;
    }
    return 0L;
  }

  @Override
  protected long sumThisRow(long currentSum, TxnReportRow rowItem) {
    _shareSum += getShareCount(rowItem.investFields);
    // Fees are converted to the base currency at the transaction's date. They are subtracted, so
    // the sign matches the negated fee shown on each row.
    _feeSum -= CurrencyUtil.convertValue(rowItem.investFields.fee, rowItem.investFields.curr, _baseCurrency,
                                         rowItem.getTxn().getDateInt());
    return super.sumThisRow(currentSum, rowItem);
  }

  @Override
  protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
    super.buildSubtotalRow(subtotalRow, subtotalAmt);
    Account security = (_previousTxn == null ? null : _previousTxn.security);
    // A group with no security keeps the default subtotal text in the share and fee columns.
    if (security == null) return;
    CurrencyType secCurr = security.getCurrencyType();
    if (_shareSum < 0) subtotalRow.color[6] = 2;
    if (_feeSum < 0) subtotalRow.color[8] = 2;
    // Shares are formatted with the security's decimal places, and fees in the base currency.
    subtotalRow.labels[6] = GraphReportUtil.formatShares(_shareSum, secCurr.getDecimalPlaces(), secCurr, _dec);
    subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
  }

  @Override
  boolean init() {
    _previousTxn = null;
    // There is no inherited state to reset here, so this always reports success.
    return true;
  }

  /**
   * The first row opens no subtotal: there is no group before it.
   */
  @Override
  boolean detectTransition(TxnReportRow rowItem) {
    if (_previousTxn == null) return false;
    Account s1 = _previousTxn.security;
    Account s2 = rowItem.investFields.security;
    if (s1 == null) return s2 != null;
    if (s2 == null) return true;
    // Groups by the currency type's name, so two securities with the same name share a subtotal.
    return s1.getCurrencyType().getName().compareTo(s2.getCurrencyType().getName()) != 0;
  }

  @Override
  String getSubtotalDescription(String suffix) {
    Account security = (_previousTxn == null ? null : _previousTxn.security);
    return (security == null
            ? _resources.strings().report_blank_security + suffix
            : security.getCurrencyType().getName() + suffix);
  }

  @Override
  boolean setupNextTransition() {
    // Both totals restart for every group.
    _shareSum = 0L;
    _feeSum = 0L;
    return true;
  }

  @Override
  void setupNextReportRow(TxnReportRow prevRowItem) {
    if (_previousTxn == null) {
      _previousTxn = new InvestFields();
    }
    // Refilled in place. detectTransition compares the next row against this one.
    _previousTxn.setFieldStatus(prevRowItem.getTxn());
  }
}
