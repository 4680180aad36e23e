package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.pelnovia.apps.md.view.resources.Resources;

/**
 * Subtotal engine that groups investment rows by transaction type and adds a fee total to each
 * subtotal row.
 */
class ActionSubtotalEngine extends AbstractSubtotalEngine {
  private InvestFields _previousTxn = null ;
  private long _feeSum = 0 ;
  ActionSubtotalEngine (final SubtotalEngineDelegate delegate,final Report rpt,final CurrencyType baseCurrency,final char dec,
                        final Resources res) {
    super(delegate, rpt, baseCurrency, dec, res);
  }



  @Override
  protected long sumThisRow( long currentSum, final TxnReportRow rowItem ) {
    TxnReportRow item = rowItem;
    // Each fee is converted to the base currency using the row's own date and subtracted, so the
    // accumulated fee sum is zero or negative whenever the fees are positive.
    _feeSum -=  CurrencyUtil.convertValue ( item.investFields.fee, item.investFields.curr , _baseCurrency,
            item.getTxn().getDateInt());

    return super.sumThisRow( currentSum, rowItem );
  }



  @Override
  protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
    // Fees are only shown when the group has a security; otherwise the row keeps only the base
    // subtotal.
    super.buildSubtotalRow( subtotalRow, subtotalAmt );
    Account security = (_previousTxn==null)?null:_previousTxn.security;
    if (security==null) return;
    // column 8 holds the fees; color 2 marks a negative amount
    if (_feeSum<0)
        subtotalRow.color[8]=2;
      // Filled in for every group that has a security, including when the fee sum is zero; only
      // the color depends on the sign.
      subtotalRow.labels[8]= _baseCurrency.formatSemiFancy(_feeSum ,_dec);
  }




  /**
   * @return If the first row is visited, should a subtotal row even be added?
   *          Typically no,
   */
  @Override  boolean init() {
    _previousTxn=null;
    return true ;
  }
  /**
   * @return true if the transaction type differs from the previous row's
   */
  @Override   boolean detectTransition(TxnReportRow rowItem ) {
    // With no previous row there is nothing to compare, so the first row never opens a new group.
    if (_previousTxn==null) {  
      return false; 
    } else {
      final InvestTxnType lhs = _previousTxn.txnType;
      final InvestTxnType rhs = rowItem.investFields.txnType;
      return (!lhs.equals(rhs));
    }
  }
  @Override  String getSubtotalDescription( String suffix) {
    // Assumes setupNextReportRow has already run, because _previousTxn is null before the first
    // row.
    return _resources.getString( _previousTxn.txnType, true) + suffix;
  }
  /**
   * There is more then one valid txn to process.  So there could be more then one transition.
   * Start fresh for the next one.
   */
  @Override boolean setupNextTransition() {
    // Resets the fee sum so the fees of one type group do not carry into the next.
    _feeSum =0;
    return true ;
  }
  @Override void  setupNextReportRow( TxnReportRow prevRowItem) {
    // A single InvestFields instance is created once and refilled for each row; the previous row's
    // fields are overwritten rather than kept.
    if (_previousTxn==null) {
      _previousTxn= new InvestFields();
    }
    _previousTxn.setFieldStatus( prevRowItem.getTxn() );
  }
}
