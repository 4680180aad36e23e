/*
 * Holds the outcome of a cost-basis calculation: the total basis split into short- and long-term
 * parts, with matching share counts and available-share counts. The single-argument constructor
 * builds a failed result with every figure zero and only an error key. The full public constructor
 * always marks the result valid, even when it is given an error key.
 */
package com.pelnovia.apps.md.model;

public class CapitalGainResult {

  private final long _basis;
  private final long _shortTermBasis;
  private final long _longTermBasis;
  private final long _shortTermShares;
  private final long _longTermShares;
  private final long _shortTermAvailableShares;
  private final long _longTermAvailableShares;
  private final boolean _valid;
  private final String _errorKey;
  
  /**
   * isValid returns false only for results built here.
   */
  public CapitalGainResult(String errorMessageKey) {
    this(0,0,0,0,0,0,0, false, errorMessageKey);
  }
  
  /**
   * The errorKey may be set on a valid result, so callers check isValid rather than testing the
   * key for null.
   */
  public CapitalGainResult(long basis, long shortTermBasis, long longTermBasis,
      long shortTermShares, long longTermShares,
      long shortTermAvailShares, long longTermAvailShares, String errorKey) {
    this(basis, shortTermBasis, longTermBasis,
        shortTermShares, longTermShares,
        shortTermAvailShares, longTermAvailShares, true, errorKey);
  }
  
  private CapitalGainResult(long basis, long shortTermBasis, long longTermBasis,
      long shortTermShares, long longTermShares,
      long shortTermAvailShares, long longTermAvailShares, boolean valid,
      String errorKey) {
    _basis = basis;
    _shortTermBasis = shortTermBasis;
    _longTermBasis = longTermBasis;
    _shortTermShares = shortTermShares;
    _longTermShares = longTermShares;
    _shortTermAvailableShares = shortTermAvailShares;
    _longTermAvailableShares = longTermAvailShares;
    _valid = valid;
    _errorKey = errorKey;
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
  
  public String getErrorMessageKey() {
    return _errorKey;
  }
}
