package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An asset account.
 *
 */

public class AssetAccount extends Account {

  /**
   * Constructor
   */
  public AssetAccount(String accountName,
                      int accountID,
                      CurrencyType currency,
                      Hashtable accountInfo,
                      Vector subAccounts,
                      Account parentAccount,
                      long startBalance) {
    // 4300 is the asset account type
    super(accountName, accountID, 4300, currency, accountInfo, subAccounts, parentAccount, startBalance);
  }

  
  /**
   * When is this asset in the real world? 
   * @return long  the "initial_date" parameter, or 0 if it is missing or invalid
   */
	public long getInitialDate() {
		try {
	    	// A missing parameter passes null to parseLong, which throws and yields 0.
	    	return Long.parseLong(getParameter("initial_date", null));
	    } catch (Exception e) {
	    	// do nothing
	    }
	    return 0L;
	}


  /**
   * When is this asset in the real world? 
   * @param initialDate the date
   */
  public void setInitialDate(long initialDate) {
    // The date is stored without its time of day, as getInitialDate reads it back.
    initialDate = Util.stripTimeFromDate(initialDate);
    setParameter("initial_date", String.valueOf(initialDate));
  }
}
