package com.pelnovia.apps.md.model;

/**
 * The OFX getters supply the identifiers that tie downloaded data to an account, and the setters
 * record what a download brought back.
 */
public interface OnlineAccountProxy {
  /**
   * For investments, this is the ID of the broker that all of the transactions
   * are from.
   * @return the broker's ID
   */
  public abstract String getOFXBrokerID();

  /**
   * Depending on the account type, this can have different meanings
   * Investment: The account number for the end customer
   * Checking: The account number
   * Credit Card: The card number
   */
  public abstract String getOFXAccountNumber();

  /**
   * Routing and branch identify the institution, not the account; together with the account number
   * they name one account.
   */
  public abstract String getOFXRoutingNumber();

  public abstract String getOFXBranchID();

  /**
   * Maps to the ACCTTYPE field in the OFX file
   */
  public abstract String getOFXAccountType();

  public abstract String getOFXAccountKey();

  /**
   * Retrieves the key for the OFX account that updates for this account
   * can be tied to.
   * @return account key
   */
  public abstract String getAccountKey();

  /**
   * Returns the last time we updated online data for this account.
   */
  public abstract long getOFXLastTxnUpdate();

  /**
   * Sets the last time we updated online data for this account.
   *
   * @param timestamp the new timestamp
   */
  public abstract void setOFXLastTxnUpdate(long timestamp);

  /**
   * Returns the type of account message to use in polling for this account
   * @return account message type
   */
  public abstract int getAccountMsgType();

  /**
   * For investment accounts, getOFXBrokerID and the investment meaning of getOFXAccountNumber
   * apply.
   */
  public abstract boolean isCreditCard();

  public abstract boolean isInvestment();

  public abstract OnlineTxnList getDownloadedTxns();

  /**
   * Returns the currency for the account.
   * @return currency
   */
  public abstract CurrencyType getCurrency();
  
  /**
   * Sets the downloaded ledger balance for the account.
   * @param balance     new balance
   * @param balanceDate date the balance was valid on
   */
  public abstract void setOnlineLedgerBalance(long balance, long balanceDate);

  /**
   * Sets the downloaded available balance for the account.
   * @param balance     new balance
   * @param balanceDate date the balance was valid on
   */
  public abstract void setOnlineAvailBalance(long balance, long balanceDate);

}
