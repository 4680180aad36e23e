/*
 * Declares extended payee details as setter and getter pairs: a presence flag, name, ID, days to
 * pay and ID scope. OnlinePayee implements them.
 */
package com.pelnovia.apps.md.model;

public interface OnlineExtdPayeeInterface {
  public void setHasExtendedPayeeInfo(boolean newHasExtendedInfo);
  public boolean getHasExtendedPayeeInfo();

  public void setPayeeName(String newName);
  public String getPayeeName();

  public void setPayeeID(String newID);
  public String getPayeeID();

  public void setDaysToPay(int newDaysToPay);
  public int getDaysToPay();

  public void setPayeeIDScope(String newIDScope);
  public String getPayeeIDScope();
}
