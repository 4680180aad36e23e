/*
 * Interface through which the OFX code reaches an account: its identifiers, message type,
 * credit-card and investment flags, the downloaded transaction, payee and payment lists, its
 * currency, and setters for the server's balances and last update time.
 */
package com.zaltaria.pelnovia.model;

/**
 * Interface used for the OFX stack.
 */
public interface OnlineAccountProxy {
  /** The account this online account stands for. */
  public Account getAccount();
  public String getOFXBrokerID();
  public String getOFXAccountNumber();
  public String getOFXRoutingNumber();
  public String getOFXBranchID();
  public String getOFXAccountType();
  public String getOFXAccountKey();
  public String getAccountKey();
  public long getOFXLastTxnUpdate();
  public void setOFXLastTxnUpdate(long date);
  public int getAccountMsgType();
  public boolean isCreditCard();
  public boolean isInvestment();
  public OnlineTxnList getDownloadedTxns();
  public OnlinePayeeList getPayees();
  public OnlinePaymentList getPayments();
  public CurrencyType getCurrency();
  /**
   * Ledger and available balances are set separately, each with its own date.
   */
  public void setOnlineLedgerBalance(long balance, long balanceDate);
  public void setOnlineAvailBalance(long balance, long balanceDate);
  
  
}
