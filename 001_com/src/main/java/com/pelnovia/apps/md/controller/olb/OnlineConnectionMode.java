package com.pelnovia.apps.md.controller.olb;

/**
 * What an online connection is set up for: downloading transactions (online banking) or paying
 * bills.
 */
public enum OnlineConnectionMode {
  /**
   * Set up for downloading transactions.
   */
  BANKING,
  /**
   * Set up for paying bills.
   */
  BILLPAY
}
