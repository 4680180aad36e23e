package com.pelnovia.apps.md.model;

/**
 * Container for an arbitrary group of account types, used for
 * querying to test whether a particular account is in the collection.
 *
 */

public class AccountTypeSet {

  // every account type code that may be added to the set
  private static final int[] ALL_ACCOUNT_TYPES = {
    1000,
    2000,
    3000,
    4000,
    4300,
    4600,
    5000,
    6000,
    7000
  };

  /**
   * There are ten slots for the nine known types; since duplicates and unknown codes are rejected,
   * the array cannot overflow.
   */
  private int[] types = new int[10];
  private int numTypes = 0;

  public boolean includesType(Account acct) {
    return includesType(acct.getAccountType());
  }

  public boolean includesType(int accountType) {
    if (accountType < 0) {
      return false;
    }
    for (int i=numTypes-1; i>=0; --i) {
      if (types[i] == accountType) {
        return true;
      }
    }
    return false;
  }

  public synchronized void addType(int newAccountType) {
    if (includesType(newAccountType)) return;
    boolean isValid = false;
    for (int i=ALL_ACCOUNT_TYPES.length-1; i>=0; --i) {
      if (ALL_ACCOUNT_TYPES[i] == newAccountType) {
        isValid = true;
        break;
      }
    }
    // Codes not in ALL_ACCOUNT_TYPES are silently ignored.
    if (isValid) types[numTypes++] = newAccountType;
  }
}
