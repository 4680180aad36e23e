/*
 * Tracks one purchase lot: its date, total cost and share count, plus how many of its shares have
 * been allotted and how many remain. Remaining shares are held by an AvailableSharesTracker that
 * rolls forward to later dates, and the allotted count is rescaled for splits each time it does.
 * After shares are allotted, setRemainingBasis prices them and stores the cost left on the lot.
 * compareTo orders lots by purchase date.
 */
package com.pelnovia.apps.md.model;

public class CapitalGainBuy implements Comparable<CapitalGainBuy> {

  private final SecurityAccount _account;
  private final int _date;
  private final long _total;
  private final long _purchased;
  private long _allotted;
  private long _remainingBasis;
  private final AvailableSharesTracker _remaining;
  
  public CapitalGainBuy(SecurityAccount acct, int date, long totalAmount, long numPurchased) {
    _account = acct;
    _date=date;
    _total=totalAmount;
    _purchased=numPurchased;
    _allotted = 0;
    // Long.MIN_VALUE marks a basis that has not been computed yet; isAllocated tests for it.
    _remainingBasis = Long.MIN_VALUE;
    _remaining = new AvailableSharesTracker(date, numPurchased);
  }
  
  public int getDateInt() {
    return _date;
  }
  
  public long getTotalAmount() {
    return _total;
  }
  
  public long getSharesPurchased() {
    return _purchased;
  }
  
  public boolean isAllocated() {
    return _allotted!=0 && _remainingBasis!=Long.MIN_VALUE;
  }
  
  /**
   * The grant is capped by what remains as of asofDate: with 100 left and 150 desired, 100 are
   * allotted and returned.
   */
  public long allot(long desired, int asofDate) {
    long remaining = getRemainingShares(asofDate);
    long val = Math.min(remaining, desired);
    _allotted += val;
    _remaining.allot(val);
    return val;
  }
  
  /**
   * Only a later date moves the tracker forward, and an equal or earlier date leaves all state as
   * it is. A lot with no shares left returns 0 without rolling forward at all.
   */
  public long getRemainingShares(int asofDate) {
    if(_remaining.getAvailableShares()==0) return 0;
    int currDate = _remaining.getLastDateInt();
    if(asofDate>currDate) {
      CurrencyType secCurr = _account.getCurrencyType();
      _remaining.updateDate(secCurr, asofDate);
      if(_allotted!=0) {
        _allotted = secCurr.adjustValueForSplitsInt(currDate, _allotted, asofDate);
      }
    }
    return _remaining.getAvailableShares();
  }
  
  public void setRemainingBasis(double pricePerShare, int asofDate) {
    // Does nothing while no shares are allotted, so the basis keeps its unset marker.
    if(_allotted==0) return;
    long remaining = getRemainingShares(asofDate);
    if(remaining==0) {
      _remainingBasis = 0;
    } else {
      CurrencyType secCurr = _account.getCurrencyType();
      CurrencyType parentCurr = _account.getParentAccount().getCurrencyType();
      long adjShares = _allotted;
      // The allotted shares are valued at the given price and converted from the security's
      // currency into its parent account's currency. That value is then subtracted from the lot's
      // total cost.
      long adjPrice = CurrencyUtil.convertValue(adjShares, secCurr, parentCurr, pricePerShare);
      _remainingBasis=_total-adjPrice;
    }
  }
  
  public long getRemainingBasis() {
    return _remainingBasis;
  }
  
  public int compareTo(CapitalGainBuy other) {
    return _date-other._date;
  }  
}
