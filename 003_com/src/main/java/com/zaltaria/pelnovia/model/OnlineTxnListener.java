package com.zaltaria.pelnovia.model;

/**
 * A listener to be notified when the transactions in an OnlineTxnList object have been updated.
 */
public interface OnlineTxnListener {
  
  /**
   * Called after a txn is added to the list; the list itself is passed in.
   */
  void onlineTxnsModified(OnlineTxnList onlineInfo);

}
