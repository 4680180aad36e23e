/*
 * Declares payee name, address, phone and bill-payment settings as setter and getter pairs.
 * OnlinePayee implements them over keys in its SyncRecord.
 */
package com.zaltaria.pelnovia.model;

public interface OnlinePayeeInterface {
  public void setPayeeName(String name);
  public String getPayeeName();
  
  public void setAddr1(String addr1);
  public String getAddr1();
  
  public void setAddr2(String addr2);
  public String getAddr2();

  public void setAddr3(String addr3);
  public String getAddr3();
  
  public void setCity(String city);
  public String getCity();
  
  public void setState(String state);
  public String getState();
  
  public void setPostalCode(String postalCode);
  public String getPostalCode();

  public void setCountry(String country);
  public String getCountry();

  public void setPhone(String phone);
  public String getPhone();

  /**
   * OnlineExtdPayeeInterface declares the same method, so OnlinePayee implements it once for both.
   */
  public void setHasExtendedPayeeInfo(boolean hasExtendedInfo);
  public boolean getHasExtendedPayeeInfo();
  
  /**
   * OnlinePayee returns -1 when no value is stored.
   */
  public void setDaysToPay(int daysToPay);
  public int getDaysToPay();

  /**
   * In OnlinePayee, a null scope removes the stored key.
   */
  public void setPayeeIDScope(String idScope);
  public String getPayeeIDScope();
}
