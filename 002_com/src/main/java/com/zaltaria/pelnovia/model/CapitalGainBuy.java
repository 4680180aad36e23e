package com.zaltaria.pelnovia.model;

/**
 * Ordered by purchase date only; two buys on the same date compare as equal.
 */
public class CapitalGainBuy implements Comparable<CapitalGainBuy> {
  private final Account _account;
  private final int _date;
  private final long _totalAmount;
  private final long _sharesPurchased;
  private long _sharesAllotted;
  private long _remainingBasis;
  private final AvailableSharesTracker _remaining;

  public CapitalGainBuy(Account securityAccount, int date, long totalAmount,
                        long sharesPurchased) {
    _account = securityAccount;
    _date = date;
    _totalAmount = totalAmount;
    _sharesPurchased = sharesPurchased;
    _sharesAllotted = 0L;
    // Long.MIN_VALUE marks the basis as not yet computed; isAllocated relies on this marker.
    _remainingBasis = Long.MIN_VALUE;
    _remaining = new AvailableSharesTracker(date, sharesPurchased);
  }

  /**
   * @return the date of purchase, as per {@link com.zaltaria.util.DateUtil}
   */
  public int getDateInt() {
    return _date;
  }

  /**
   * @return the total amount paid to purchase shares
   */
  public long getTotalAmount() {
    return _totalAmount;
  }

  /**
   * @return the total number of shares purchased
   */
  public long getSharesPurchased() {
    return _sharesPurchased;
  }

  /**
   * Both conditions are needed, since setRemainingBasis does nothing while no shares are allotted.
   */
  public boolean isAllocated() {
    // returning if something was allocated to it, which is tracked through the number of
    // shares allotted, or the remaining basis, which starts at invalid
    return _sharesAllotted != 0L && _remainingBasis != Long.MIN_VALUE;
  }
  
  public long allot(long sharesRequested, int asofDate) {
    long sharesRemaining = getRemainingShares(asofDate);
    // Never allots more than remain, so the return value can be smaller than the request, or 0.
    long sharesAllotted = Math.min(sharesRemaining, sharesRequested);
    _sharesAllotted += sharesAllotted;
    _remaining.allot(sharesAllotted);
    return sharesAllotted;
  }

  public long getRemainingShares(int asofDate) {
    if(_remaining.getAvailableShares()==0L)
      return 0L;
    // while not strictly correct, we use the tracker to adjust the shares for split
    // this avoids the iterative nature of adjusting one share at a time and potentially
    // hitting rounding errors
    int lastDate = _remaining.getLastDateInt();
    // Split adjustment only moves forward in time; an asofDate at or before the last tracked date
    // returns the cached count unchanged.
    if(asofDate>lastDate) {
      CurrencyType secCurr = _account.getCurrencyType();
      _remaining.updateDate(secCurr, asofDate);
      // we also need to update the allotted shares
      if(_sharesAllotted!=0L) {
        // Allotted shares are rescaled by the same splits so they stay in the same units as the
        // remaining shares.
        _sharesAllotted = secCurr.adjustValueForSplitsInt(lastDate, _sharesAllotted, asofDate);
      }
    }
    return _remaining.getAvailableShares();
  }

  /**
   * Sets the remaining basis of the current shares we're tracking
   * @param averageCost the average cost used to value the allotted shares
   */
  public void setRemainingBasis(double averageCost, int asofDate) {
    if(_sharesAllotted == 0) return;
    long sharesRemaining = getRemainingShares(asofDate);
    if(sharesRemaining==0L) {
      _remainingBasis = 0L;
    } else {
      // The basis left is the total paid minus the allotted shares valued at averageCost in the
      // parent account's currency.
      _remainingBasis = _totalAmount-CurrencyUtil.convertValue(_sharesAllotted, _account.getCurrencyType(), _account.getParentAccount().getCurrencyType(), averageCost);
    }
  }

  public long getRemainingBasis() {
    return _remainingBasis;
  }

  @Override
  public int compareTo(CapitalGainBuy other) {
    // Subtraction is safe here because yyyymmdd date ints are far too small to overflow.
    return _date-other._date;
  }
}
