package com.zaltaria.pelnovia.model;

/**
 * This generic interface is used for any object that stores information about the
 * destination of a bank account (typically in a payment). This interface shares a common, shared set
 * of methods for identifying the account.
 */
public interface OnlineBankAcctToInterface {
  /**
   * When this flag is false, the destination bank fields below should be treated as not applying.
   */
  public void setHasBankAcctTo(boolean hasBankAcctTo);
  public boolean getHasBankAcctTo();

  public void setAcctToAcctID(String toBankAccountID);
  public String getAcctToAcctID();
  
  public void setAcctToBankID(String toBankBankID);
  public String getAcctToBankID();

  public void setAcctToBranchID(String branchID);
  public String getAcctToBranchID();
  
  public void setAcctToType(String acctType);
  public String getAcctToType();
  
  public void setAcctToKey(String acctKey);
  public String getAcctToKey();
  
  /**
   * Guards the bank name, branch, city, postal and PTT fields below, which are only meaningful
   * when it is true.
   */
  public void setHasExtendedAcctToInfo(boolean hasExtdInfo);
  public boolean getHasExtendedAcctToInfo();
  
  public void setAcctToBankName(String bankName);
  public String getAcctToBankName();

  public void setAcctToBankBranch(String bankBranch);
  public String getAcctToBankBranch();
  
  public void setAcctToBankCity(String bankCity);
  public String getAcctToBankCity();
  
  public void setAcctToBankPostal(String bankPostalCode);
  public String getAcctToBankPostal();
  
  public void setAcctToPTTAcctID(String pttAcctID);
  public String getAcctToPTTAcctID();  
}
