package com.zaltaria.pelnovia.model;

/**
 * Represents the purchase of <code>num</code> shares in the security at a total
 * price of <code>cost</code> on date <code>dt</code> (int format).  These purchases
 * can be allocated to sales, and tracks how many shares remain after all relevant
 * allocations have been made.
 *
 */
public class CapitalGainBuy
  implements Comparable<CapitalGainBuy>
{
  private final int _date;
  private final long _totalAmount;
  private final long _sharesPurchased;
  private final Account _account;
  
  /**
   * Count of shares already given to sales, kept in the same date basis as _remaining so both move
   * together when splits are applied.
   */
  private long _sharesAllotted;
  /**
   * Long.MIN_VALUE marks "not yet set"; it stays so when setRemainingBasis returns early because
   * nothing was allotted.
   */
  private long _remainingBasis;
  
  private final AvailableSharesTracker _remaining;
  
  public CapitalGainBuy(Account securityAccount, int dt, long amt, long shrs) {
    _account = securityAccount;
    _date = dt;
    _totalAmount = amt;
    _sharesPurchased = shrs;
    _sharesAllotted = 0;
    _remainingBasis = Long.MIN_VALUE;
    
    // Hold on to the remaining shares as of the puchase date, and adjust remaining shares as needed
    // as sales occur or remaining share data is needed for a later date.
    _remaining = new AvailableSharesTracker(dt, shrs);
  }
  
  public int getDateInt() {
    return _date;
  }
  
  public long getTotalAmount() {
    return _totalAmount;
  }
  
  public long getSharesPurchased() {
    return _sharesPurchased;
  }
  
  /**
   * Allots shares from this buy to a sale, reducing the remaining shares.
   *
   * @param shrsToAlloc find the number of unallotted shares and allocate the lesser
   *                    of these and <code>shrsToAlloc</code>
   * @param shrsAsOfDate number of shares to show as available on this date
   * @return the number of shares allotted this sell transaction
   */
  public long allot(long shrsToAlloc, int shrsAsOfDate) {
    // Bringing the tracker up to the sale date first means the cap below compares shares in the
    // same split-adjusted units as shrsToAlloc.
    long shrsAvail = getRemainingShares(shrsAsOfDate);
    // Never allots more than is left, so a large request on a small buy takes only what remains,
    // e.g. 100 wanted, 40 left gives 40.
    long shrsAllotted = Math.min(shrsAvail, shrsToAlloc);
    
    _sharesAllotted += shrsAllotted;
    
    // update our "remaining" shares to reflect the new allotment
    _remaining.allot(shrsAllotted);
    return shrsAllotted;
  }
  
  /**
   * The number of shares available out of this buy, after any allocations, as of the 
   * given <code>shrsAsOfDate</code>.
   *
   * @param shrsAsOfDate the date for which to report the remaining shares
   * @return the remaining shares, adjusted for splits up to that date
   */
  public long getRemainingShares(int shrsAsOfDate) {
    // An exhausted buy skips the split lookup entirely; zero shares stay zero after any split.
    if (_remaining.getAvailableShares() == 0) return 0;

    // check if we need to adjust for splits up to the given date
    int lastKnownShrsDate = _remaining.getLastDateInt();
    // Split adjustment only moves forward in time; an earlier date than the last known one returns
    // the shares as last adjusted.
    if (shrsAsOfDate > lastKnownShrsDate) {
      CurrencyType curr = _account.getCurrencyType();
      
      // adjust our remaining shares by any splits for subsequent dates
      _remaining.updateDate(curr, shrsAsOfDate);
      
      // similarly, adjust our allocations to match this new date
      if (_sharesAllotted != 0) {
        // Without this the allotted count would stay in pre-split units and the basis of allotted
        // shares would be understated, e.g. 50 allotted becomes 100 after a 2-for-1 split.
        _sharesAllotted = curr.adjustValueForSplitsInt(lastKnownShrsDate, _sharesAllotted, shrsAsOfDate);
      }
    }
    
    return _remaining.getAvailableShares();
  }
  
  /**
   * Call this on an Income Capital Gain Buy when all allocations have been done
   * to set the final remaining basis for reporting.  <code>asSharesAtDate</code>
   * is used to adjust the remaining shares based on splits
   * before the basis is calculated.
   *
   * @param avgCost the average cost per share used to value the allotted shares
   * @param asSharesAtDate the date as of which the remaining shares are computed
   */
  public void setRemainingBasis(double avgCost, int asSharesAtDate) {
    // Nothing allotted leaves the basis at its unset marker rather than the full purchase amount.
    if (_sharesAllotted == 0)
      return;
    long shrsRemain = getRemainingShares(asSharesAtDate);
    if (shrsRemain == 0) {
      _remainingBasis = 0;
    }
    else {
      CurrencyType acctCur = _account.getCurrencyType();
      CurrencyType parentCur = _account.getParentAccount().getCurrencyType();
      // Values the allotted shares at the average cost, converted from the security currency to
      // the parent account's currency, before subtracting from the purchase total.
      long allottedCost = CurrencyUtil.convertValue(_sharesAllotted, acctCur, parentCur, avgCost);
      _remainingBasis = _totalAmount - allottedCost;
    }
  }
  
  /**
   * Get the remaining basis on this buy after any allocations, from the point
   * of view of an Income tax calculation.
   *
   * @return remaining basis
   */
  public long getRemainingBasis() {
    return _remainingBasis;
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("capgainsbuy:").append(_account);
    sb.append(":").append(_date);
    sb.append(":amt=").append(_totalAmount);
    sb.append(":sharesPurchased=").append(_sharesPurchased);
    sb.append(":sharesAllotted=").append(_sharesAllotted);
    sb.append(":remainingBasis=").append(_remainingBasis);
    sb.append(":remainingShrs=").append(_remaining);
    return sb.toString();
  }
  
  /**
   * Buys are sorted by date, so that older buys are allocated to sales before
   * more recent buys.
   */
  public int compareTo(CapitalGainBuy other) {
    // Subtraction is safe for int dates in a normal range; equal dates compare as equal so their
    // relative order is left to the sort.
    return _date - other._date;
  }
  
}
