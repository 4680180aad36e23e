package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.view.resources.Resources;

/**
 * Subtotal engine that groups rows by account: by the transaction's own account when acting as a
 * category, otherwise by the account on the other side.
 */
class AccountSubtotalEngine extends AbstractSubtotalEngine {
  private final boolean _shouldBeCategory;
  protected final boolean _showFullPath;
  private Txn _previousTxn ;

  /**
   * The account you want the subtotal breakdown for.  Generally used with Income/Expense/Bank accts
   *
   * @param dec the decimal character
   * @param shouldBeCategory if true, then this defines the enclosing "category" (i.e. Family, Home) else if false, it defines the account, (i.e. Bank One, Chk.)
   */
  AccountSubtotalEngine(final SubtotalEngineDelegate delegate,
                        final Report rpt,
                        final CurrencyType baseCurrency,
                        final char dec,
                        final Resources res,
                        final boolean showFullPath,
                        final boolean shouldBeCategory) {
    super(delegate,rpt, baseCurrency, dec, res);
    _shouldBeCategory = shouldBeCategory;
    _showFullPath = showFullPath;
  }

  /**
   * Returns false for the first row, because there is nothing yet to compare against; after that,
   * any comparator difference between the previous and current account starts a new group.
   */
  public boolean detectTransition( final Txn txnToUse) {
    if (_previousTxn==null)
      return false;
    int result;
    if(_shouldBeCategory ) {
      result= AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare ( _previousTxn.getAccount(), txnToUse.getAccount()) ;
    }  else {
      // In account mode the comparison uses the other-side account, so rows from different
      // categories that share one non-category account stay in a single group.
      result= AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare ( _previousTxn.getOtherSideAccount(), txnToUse.getOtherSideAccount()) ;
    }
    return result!=0;
  }

  public void setupNextTransaction( Txn txnToUse ) {
    _previousTxn = txnToUse;
  }

  /**
   * Returns null until a row has been recorded; in account mode the account comes from
   * AccountUtil.getNonCategoryFromTxn rather than directly from the other side.
   */
  public Account getSubtotalAccount() {
    if (_previousTxn==null) return null;
    if (_shouldBeCategory)
      return _previousTxn.getAccount();
    else
      return AccountUtil.getNonCategoryFromTxn( _previousTxn );
  }

  /**
   * @return If the first row is visited, should a subtotal row even be added?
   *          Typically no,
   */
  @Override
  boolean init() {
    // Clears the remembered transaction so the first row of a new pass never counts as a
    // transition.
    _previousTxn=null;
    return true ;
  }
  @Override
  boolean detectTransition( TxnReportRow rowItem ) {
    return detectTransition ( getRelevantTxn( rowItem ));
  }
  @Override  String getSubtotalDescription( String suffix) {
    return delegate.getAccountSubtotalDescription( _previousTxn, _showFullPath, _shouldBeCategory, _resources, suffix);
  }
  /**
   * There is more then one valid txn to process.  So there could be more then one transition.
   */
  @Override
  boolean setupNextTransition() {
    return true ;
  }
  @Override
  void  setupNextReportRow( TxnReportRow prevRowItem) {
    // Remembers the row just processed; the next detectTransition and the subtotal description
    // both read it.
    setupNextTransaction ( getRelevantTxn( prevRowItem));
  }
}
