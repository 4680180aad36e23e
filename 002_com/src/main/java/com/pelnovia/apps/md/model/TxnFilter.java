package com.pelnovia.apps.md.model;

/**
 * Utility interface to allow filtering of transactions as they are returned
 * by the transaction set.
 *
 */
public interface TxnFilter {
  /**
   * Whether or not the passed transaction should be returned by the
   * list this filter is a part of  
   */
  public boolean containsTxn(AbstractTxn txn);
}
