package com.zaltaria.pelnovia.model;

/**
 * A tracker for a specific account's share balance that can (efficiently)
 * account for the effect of stock splits within the account.
 */
public class AvailableSharesTracker {
	private int _lastDate;
	private long _availableShares;
	
	public AvailableSharesTracker(int date, long availableShares) {
		_lastDate = date;
		_availableShares = availableShares;
	}
	
	public void allot(long shares){
		// Shares are counted in the units of _lastDate; call updateDate first if splits have
		// occurred since then.
		_availableShares -= shares;
	}

	public long getAvailableShares(){
		return _availableShares;
	}
	
	public int getLastDateInt(){
		return _lastDate;		
	}
	
	public void updateDate(CurrencyType secCurr, int asofDate){
		// Rescales the held shares for splits between _lastDate and asofDate, then moves the
		// reference date forward.
		_availableShares = secCurr.adjustValueForSplitsInt(_lastDate, _availableShares, asofDate);
		_lastDate = asofDate;
	}
	
	public String toString() {
		return _lastDate + "," + _availableShares;	
	}
}
