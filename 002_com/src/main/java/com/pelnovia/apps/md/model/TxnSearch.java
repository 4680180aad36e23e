package com.pelnovia.apps.md.model;

/**
 * Criteria used to match transactions in a set.
 *
 */
public interface TxnSearch {
  /**
   * When this returns true, callers can skip calling matches for each transaction.
   */
  public boolean matchesAll();
  public boolean matches(Txn txn);  
}
