/*
 * Tracks a share count as of a date. allot subtracts shares, and updateDate rescales the count for
 * splits between the stored date and the new date, then stores the new date.
 */
package com.pelnovia.apps.md.model;

public class AvailableSharesTracker {
  private int _lastDate;
  private long _availableShares;

  public AvailableSharesTracker(int date, long shares) {
    _lastDate=date;
    _availableShares=shares;
  }

  public void allot(long sharesAllotted) {
    _availableShares-=sharesAllotted;
  }
  
  public long getAvailableShares() {
    return _availableShares;
  }
  
  public int getLastDateInt() {
    return _lastDate;
  }

  public void updateDate(CurrencyType secCurr, int asofDate) {
    _availableShares=secCurr.adjustValueForSplitsInt(_lastDate,_availableShares,asofDate);
    _lastDate = asofDate;
  }
}
