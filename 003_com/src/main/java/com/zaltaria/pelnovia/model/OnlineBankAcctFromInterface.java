package com.zaltaria.pelnovia.model;

/**
 * A common interface used for data elements that are documenting "Bank Account From"
 * information for the OFX protocol. 
 */
public interface OnlineBankAcctFromInterface {
  /**
   * Each setter pairs with the getter below it, and an implementation should keep each pair on the
   * same stored value.
   */
  public void setAcctFromBankID(String bankID);
  public String getAcctFromBankID();
  
  public void setAcctFromBranchID(String branchID);
  public String getAcctFromBranchID();
  
  public void setAcctFromAcctID(String acctID);
  public String getAcctFromAcctID();

  public void setAcctFromType(String acctType);
  public String getAcctFromType();
  
  public void setAcctFromKey(String acctKey);
  public String getAcctFromKey();
}
