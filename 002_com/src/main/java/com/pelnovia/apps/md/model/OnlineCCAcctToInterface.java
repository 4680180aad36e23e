/*
 * Declares a presence flag and a credit-card account number for a destination card account.
 */
package com.pelnovia.apps.md.model;

public interface OnlineCCAcctToInterface {
  public void setHasCCAcctTo(boolean newHasCCAcctTo);

  public boolean getHasCCAcctTo();

  // CC Account
  public void setToCCAccountNum(String newCCAccountNum);

  public String getTOCCAccountNum();

}
