package com.zaltaria.pelnovia.model;

/**
 * This generic interface is used for any object that stores information about the
 * destination of a credit card. This interface shares a common, shared set
 * of methods for identifying the credit card account.
 */
public interface OnlineCCAcctToInterface {
  /**
   * When this flag is false, the credit card number below should be treated as not applying.
   */
  public void setHasCCAcctTo(boolean hasCCAcctTo);
  public boolean getHasCCAcctTo();

  public void setToCCAccountNum(String ccAccountNum);
  /**
   * The getter is spelled getTOCCAccountNum, unlike its setter, so callers must use this exact
   * name.
   */
  public String getTOCCAccountNum();
  
}
