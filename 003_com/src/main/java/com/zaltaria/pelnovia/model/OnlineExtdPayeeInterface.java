package com.zaltaria.pelnovia.model;

/**
 * This interface is used for objects that contain extended information about the payee - such as 
 * the Payee ID for bill payment purposes.  
 */
public interface OnlineExtdPayeeInterface {
  /**
   * When this flag is false, the payee ID, days to pay and ID scope below should be treated as not
   * applying.
   */
  public void setHasExtendedPayeeInfo(boolean hasExtendedInfo);
  public boolean getHasExtendedPayeeInfo();

  public void setPayeeName(String name);
  public String getPayeeName();
 
  public void setPayeeID(String id);
  public String getPayeeID();
  
  public void setDaysToPay(int daysToPay);
  public int getDaysToPay();

  public void setPayeeIDScope(String idScope);
  public String getPayeeIDScope();
}
