package com.zaltaria.pelnovia.model;

/** A {@link TxnSearch} that tests each transaction with {@link #matches}; it never matches all. */
public abstract class SimpleTxnSearch implements TxnSearch {
  /**
   * Fixed at false, so callers always test each transaction through matches.
   */
  public boolean matchesAll() {
    return false;
  }
}
