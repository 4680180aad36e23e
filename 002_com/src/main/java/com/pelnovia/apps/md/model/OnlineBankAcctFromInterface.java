package com.pelnovia.apps.md.model;

/**
 * Interface for extension items to implement if they want to retain sub-account
 * information about the FROM portion of a transfer-like transaction.  It is up
 * to the implementer to connect this information.
 *
 */
public interface OnlineBankAcctFromInterface
{
  /**
   * Sets the FROM bank ID for the financial institution from which the
   * funds corresponding to this transaction came from.  For instance, for
   * a check from an external account whose routing number is 123456789,
   * the value would be "123456789".
   *
   * @param bankID the routing number for this account
   */
  public void setAcctFromBankID(String bankID);
  /**
  * Accessor for the FROM bank ID
  * @return the bank ID for the FROM of this transaction
  */
  public String getAcctFromBankID();

  /**
   * Sets the FROM branch ID for the branch through which the funds
   * corresponding to this transaction came from.  For instance, this
   * value might be "NJ0000".
   *
   * @param branchID the FROM Branch ID for this account
   */
  public void setAcctFromBranchID(String branchID);
  /**
  * Accessor for the FROM branch ID
  * @return the branch ID for the FROM of this transaction
  */
  public String getAcctFromBranchID();

  /**
   * Sets the FROM account ID for the account from which the
   * funds corresponding to this transaction came from.  For instance, for
   * a check from a personal checking account with number 000123456789, the
   * value would be "000123456789".
   *
   * @param acctID the FROM account ID for this account
   */
  public void setAcctFromAcctID(String acctID);
  /**
  * Accessor for the FROM account ID
  * @return the account ID for the FROM of this transaction
  */
  public String getAcctFromAcctID();

  /**
   * Sets the FROM account type for the account from which the
   * funds corresponding to this transaction came from.  For instance, for
   * a check from a personal checking account, this type would be "CHECKING".
   *
   * @param acctType the type of account for this transaction
   */
  public void setAcctFromType(String acctType);
  /**
  * Accessor for the FROM account type
  * @return the account type for the FROM of this transaction
  */
  public String getAcctFromType();

  /**
   * This is an optionally stored separate value for where/how the funds that
   * credited this account originated, which may be more specific than
   * others, but this information can be downloaded online from some
   * banks.

   * @param acctKey this key should uniquely identify the FROM account
   */
  public void setAcctFromKey(String acctKey);
  /**
  * Accessor for the FROM account key
  * @return a key that identifies the FROM account
  */
  public String getAcctFromKey();

}
