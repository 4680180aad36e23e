package com.pelnovia.apps.md.model;

/**
 * Called through setDirty after each add, removal or clear of payments.
 */
public interface OnlinePaymentListener {

  /** Indicates that the list of online payments has changed */
  void onlinePaymentsModified(OnlinePaymentList payments);

}
