/*
 * Declares paired setters and getters for a destination bank account. It covers a presence flag,
 * the account's identifying fields, a flag for extended details, and the extended bank name,
 * branch, city, postal code and PTT account ID. OnlinePayee implements it and stores each value
 * under its own key in a backing table.
 */
package com.pelnovia.apps.md.model;

public interface OnlineBankAcctToInterface {
  public void setHasBankAcctTo(boolean newHasBankAcctTo);

  public boolean getHasBankAcctTo();

  // Bank Account To
  public void setAcctToAcctID(String newToBankAccountID);

  public String getAcctToAcctID();

  public void setAcctToBankID(String newToBankBankID);

  public String getAcctToBankID();

  public void setAcctToBranchID(String newBranchID);

  public String getAcctToBranchID();

  public void setAcctToType(String newAcctType);

  public String getAcctToType();

  public void setAcctToKey(String newAcctKey);

  public String getAcctToKey();

  /**
   * The extended-info flag is stored separately from the fields below, and OnlinePayee reports
   * false when it is unset, whatever those fields hold.
   */
  public void setHasExtendedAcctToInfo(boolean newHasExtdInfo);

  public boolean getHasExtendedAcctToInfo();

  public void setAcctToBankName(String newBankName);

  public String getAcctToBankName();

  public void setAcctToBankBranch(String newBankBranch);

  public String getAcctToBankBranch();

  public void setAcctToBankCity(String newBankCity);

  public String getAcctToBankCity();

  public void setAcctToBankPostal(String newBankPostalCode);

  public String getAcctToBankPostal();

  public void setAcctToPTTAcctID(String newPTTAcctID);

  public String getAcctToPTTAcctID();

}
