/*
 * Groups investment report rows into runs that share one account: the transaction's category, or
 * its fee account when built with isFeeCategory. It adds each run's fee total to the subtotal row.
 * A reused copy of the previous row's investment fields is the shared state. detectTransition
 * compares it with each new row, setupNextReportRow refreshes it after each row, and the subtotal
 * description, account and fee label all read it. The fee sum grows in sumThisRow and is cleared
 * by setupNextTransition before each new group.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.pelnovia.apps.md.view.resources.Resources;

/**
 * Subtotal engine that groups investment rows by their category or by their fee account, and adds
 * a fee total to each subtotal row. The grouping must match the investment category comparator:
 * blank categories first, then by full account name.
 */
class InvestCategorySubtotalEngine extends AccountSubtotalEngine {
  /**
   * When true, groups are keyed by the fee account, otherwise by the category; categoryOf is the
   * only place this choice is made.
   */
  private final boolean _isFeeCategory;
  /**
   * Null until the first row has been processed, which is how detectTransition avoids a transition
   * before the first group; init resets it so a new run starts clean.
   */
  private InvestFields _previousTxn = null;
  private long _feeSum = 0L;

  InvestCategorySubtotalEngine(final SubtotalEngineDelegate delegate, final Report rpt, final CurrencyType baseCurrency,
                               final char dec, final Resources res, final boolean showFullPath,
                               final boolean isFeeCategory) {
    super(delegate, rpt, baseCurrency, dec, res, showFullPath, true);
    _isFeeCategory = isFeeCategory;
  }

  private Account categoryOf(InvestFields fields) {
    return _isFeeCategory ? fields.feeAcct : fields.category;
  }

  @Override
  protected long sumThisRow(long currentSum, TxnReportRow rowItem) {
    // Each fee is converted to the base currency at the transaction's date and then subtracted, so
    // positive fees make the sum negative: fees of 500 and 300 give -800.
    _feeSum -= CurrencyUtil.convertValue(rowItem.investFields.fee, rowItem.investFields.curr, _baseCurrency,
                                         rowItem.getTxn().getDateInt());
    return super.sumThisRow(currentSum, rowItem);
  }

  @Override
  protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
    super.buildSubtotalRow(subtotalRow, subtotalAmt);
    Account category = (_previousTxn == null ? null : categoryOf(_previousTxn));
    // The blank-category group gets no fee label, only what the superclass built.
    if (category == null) return;
    // A negative fee total marks column 8 with colour code 2, and the formatted total goes into
    // the same column.
    if (_feeSum < 0) subtotalRow.color[8] = 2;
    subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
  }

  @Override
  public Account getSubtotalAccount() {
    return (_previousTxn == null ? null : categoryOf(_previousTxn));
  }

  @Override
  boolean init() {
    _previousTxn = null;
    return super.init();
  }

  @Override
  boolean detectTransition(TxnReportRow rowItem) {
    if (_previousTxn == null) return false;
    Account s1 = categoryOf(_previousTxn);
    Account s2 = categoryOf(rowItem.investFields);
    // Null counts as a group of its own: null to an account, or an account to null, is a
    // transition, while null to null is not.
    if (s1 == null) return s2 != null;
    if (s2 == null) return true;
    // Accounts are compared by full name rather than identity, so the grouping follows the same
    // key as the comparator that sorted the rows.
    return s1.getFullAccountName().compareTo(s2.getFullAccountName()) != 0;
  }

  @Override
  String getSubtotalDescription(String suffix) {
    Account category = (_previousTxn == null ? null : categoryOf(_previousTxn));
    if (category == null) {
      return (_isFeeCategory ? _resources.strings().report_blank_fee_category
                             : _resources.strings().report_blank_category) + suffix;
    }
    return (_showFullPath ? category.getFullAccountName() : category.getAccountName()) + suffix;
  }

  @Override
  boolean setupNextTransition() {
    // The group's fee total is cleared before the superclass prepares the next group, so no fee
    // carries over between subtotals.
    _feeSum = 0L;
    return super.setupNextTransition();
  }

  @Override
  void setupNextReportRow(TxnReportRow prevRowItem) {
    if (_previousTxn == null) {
      _previousTxn = new InvestFields();
    }
    // The object is reused and refilled from the row just processed, so it always describes the
    // last row of the current group.
    _previousTxn.setFieldStatus(prevRowItem.getTxn());
    super.setupNextReportRow(prevRowItem);
  }
}
