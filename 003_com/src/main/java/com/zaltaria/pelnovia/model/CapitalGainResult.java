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
    return sb.toString();
  }

}
