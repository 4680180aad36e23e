/*
 * Holds the outcome of a capital gain calculation as an immutable value: the total basis, that
 * basis split into short and long term parts, the shares sold in each term, and the shares still
 * available in each term. Both public constructors pass through the private one, which sets every
 * field once.
 */
package com.zaltaria.pelnovia.model;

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

  public CapitalGainResult(long basis, long shortTermBasis, long longTermBasis,
                           long shortTermShares, long longTermShares, long shortTermAvailShares,
                           long longTermAvailShares, String errorKey) {
    // This form always marks the result valid, even when errorKey is non-null, so isValid reports
    // which constructor was used and not whether a key was given.
    this(basis, shortTermBasis, longTermBasis, shortTermShares, longTermShares, shortTermAvailShares, longTermAvailShares, true, errorKey);
  }

  public CapitalGainResult(String errorKey) {
    // Failure form: every amount and share count is zero and valid is false, so callers should
    // check isValid before using any of the numbers.
    this(0L, 0L, 0L, 0L, 0L, 0L, 0L, false, errorKey);
  }

  private CapitalGainResult(long basis, long shortTermBasis, long longTermBasis,
                           long shortTermShares, long longTermShares, long shortTermAvailShares,
                           long longTermAvailShares, boolean valid, String errorKey) {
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

  /**
   * @return the total basis for the capital gain
   */
  public long getBasis() {
    return _basis;
  }

  /**
   * @return the short term basis associated with the capital gain
   */
  public long getShortTermBasis() {
    return _shortTermBasis;
  }

  /**
   * @return the long term basis associated with the capital gain
   */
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
   * The key is returned exactly as passed in and may be null on either kind of result.
   */
  public String getErrorMessageKey() {
    return _errorKey;
  }
}
