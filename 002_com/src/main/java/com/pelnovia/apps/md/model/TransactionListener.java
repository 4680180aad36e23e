package com.pelnovia.apps.md.model;

/**
 * Callback interface for objects that wish to be notified when
 * transactions are added, removed or modified.
 */
public interface TransactionListener
{

  /**
   * Each method receives the transaction affected by the change.
   */
  void transactionRemoved(AbstractTxn assetTxn);

  void transactionAdded(AbstractTxn assetTxn);

  void transactionModified(AbstractTxn assetTxn);

}
