package com.zaltaria.pelnovia.model;

/**
 * A light-weight value object used to represent the result of the gain
 * calculation.
 *
 */
public class CapitalGainResult
{
  private final long _basis;

  private final long _shortTermBasis;
  private final long _longTermBasis;
  private final long _shortTermShares;
  private final long _longTermShares;
  /**
   * Shares held just before the sale, split between short and long term in the same proportion as
   * the shares sold.
   */
  private final long _shortTermAvailableShares;
  private final long _longTermAvailableShares;

  /** whether this gain result is a valid calculation */
  private final boolean _valid;
  
  /** resource key describing a problem with the calculation, or null */
  private final String _errorKey;

  /** the sale this result is for, or null for a summary over a date range */
  private SplitTxn _txn;

  /** for a summary over a date range: the security, the as-of date, the range and its sale value and gains */
  private Account _secAccount;
  private int _asOfDate;
  private DateRange _dateRange;
  private long _totSaleValue;
  private long _totSaleGains;
  private long _totSaleGainsShort;
  private long _totSaleGainsLong;

  /** create an invalid gain result object for a sale */
  public CapitalGainResult(SplitTxn txn, String errMsgKey) {
    this(errMsgKey);
    _txn = txn;
  }

  /** create a valid gain result object for a sale */
  public CapitalGainResult(SplitTxn txn, long basis, long shortTermBasis, long longTermBasis, long shortTermShares,
                           long longTermShares, long shortTermAvailShares, long longTermAvailShares, String errMsgKey) {
    this(basis, shortTermBasis, longTermBasis, shortTermShares, longTermShares, shortTermAvailShares,
        longTermAvailShares, errMsgKey);
    _txn = txn;
  }

  /** create a summary of the sales of one security in a date range */
  public CapitalGainResult(Account secAccount, int asOfDate, DateRange dateRange,
                           long totSaleShares, long totSaleSharesShort, long totSaleSharesLong,
                           long totSaleSharesAvailable, long totSaleSharesAvailableShort, long totSaleSharesAvailableLong,
                           long totSaleValue, long totSaleValueShort, long totSaleValueLong,
                           long totSaleBasis, long totSaleBasisShort, long totSaleBasisLong,
                           long totSaleGains, long totSaleGainsShort, long totSaleGainsLong, String errMsgKey) {
    this(totSaleBasis, totSaleBasisShort, totSaleBasisLong, totSaleSharesShort, totSaleSharesLong,
        totSaleSharesAvailableShort, totSaleSharesAvailableLong, errMsgKey);
    _secAccount = secAccount;
    _asOfDate = asOfDate;
    _dateRange = dateRange;
    _totSaleValue = totSaleValue;
    _totSaleGains = totSaleGains;
    _totSaleGainsShort = totSaleGainsShort;
    _totSaleGainsLong = totSaleGainsLong;
  }

  public SplitTxn getTxn() { return _txn; }
  public long getTotSaleBasis() { return _basis; }
  public long getTotSaleBasisShort() { return _shortTermBasis; }
  public long getTotSaleBasisLong() { return _longTermBasis; }
  public long getTotSaleSharesShort() { return _shortTermShares; }
  public long getTotSaleSharesLong() { return _longTermShares; }
  public long getTotSaleSharesAvailableShort() { return _shortTermAvailableShares; }
  public long getTotSaleSharesAvailableLong() { return _longTermAvailableShares; }

  /** create an invalid gain result object */
  public CapitalGainResult(String errMsgKey) {
    // All amounts are zero and the result is marked invalid, so callers must check isValid before
    // using the figures.
    this(0, 0, 0, 0, 0, 0, 0, false, errMsgKey);
  }

  /** create a valid gain result object */
  public CapitalGainResult(long basis, long shortTermBasis, long longTermBasis, long shortTermShares, long longTermShares,
                           long shortTermAvailShares, long longTermAvailShares, String errMsgKey)
  {
    // A valid result may still carry an error key, such as a short-sale warning, alongside its
    // figures.
    this(
        basis, shortTermBasis, longTermBasis,
        shortTermShares, longTermShares,
        shortTermAvailShares, longTermAvailShares,
        true, errMsgKey);
  }

  /** private constructor to create a CapitalGain object. */
  private CapitalGainResult(long basis, long shortTermBasis, long longTermBasis, long shortTermShares, long longTermShares, 
      long shortTermAvailShares, long longTermAvailShares, boolean isValid, String errMsgKey)
  {
    _basis = basis;
    _shortTermBasis = shortTermBasis;
    _longTermBasis = longTermBasis;
    _shortTermShares = shortTermShares;
    _longTermShares = longTermShares;
    _shortTermAvailableShares = shortTermAvailShares;
    _longTermAvailableShares = longTermAvailShares;
    _valid = isValid;
    _errorKey = errMsgKey;
  }

  

  public long getBasis() {
    return _basis;
  }

  public long getShortTermBasis() {
    return _shortTermBasis;
  }

  public long getLongTermBasis() {
    return _longTermBasis;
  }

  public long getShortTermShares() {
    return _shortTermShares;
  }
  
  public long getLongTermShares() {
    return _longTermShares;
  }
  
  public long getShortTermAvailableShares() {
    return _shortTermAvailableShares;
  }
  
  public long getLongTermAvailableShares() {
    return _longTermAvailableShares;
  }
  
  public boolean isValid() {
    return _valid;
  }

  /**
   * Returns a resource key which can be used to look up the error message for this
   * calculated gain, or null if there is none.
   *
   * @return resource key or null
   */
  public String getErrorMessageKey() {
    return _errorKey;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("basis:").append(_basis);
    sb.append(";shortBasis:").append(_shortTermBasis);
    sb.append(";longBasis:").append(_longTermBasis);
    sb.append(";shortShares:").append(_shortTermShares);
    sb.append(";longShares:").append(_longTermShares);
    sb.append(";shortAvail:").append(_shortTermAvailableShares);
    sb.append(";longAvail:").append(_longTermAvailableShares);
    sb.append(";valid:").append(_valid);
    sb.append(";errkey:").append(_errorKey);
    if (_secAccount != null) {
      sb.append(";account:").append(_secAccount).append(";asOf:").append(_asOfDate).append(";range:").append(_dateRange);
      sb.append(";value:").append(_totSaleValue).append(";gains:").append(_totSaleGains);
      sb.append(";shortGains:").append(_totSaleGainsShort).append(";longGains:").append(_totSaleGainsLong);
    }
    return sb.toString();
  }

}
