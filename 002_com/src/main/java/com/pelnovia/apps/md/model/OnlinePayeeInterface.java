/*
 * Declares setter and getter pairs for a payee's name, three address lines, city, state, postal
 * code, country and phone, plus the extended-info flag, days to pay and ID scope. OnlinePayee
 * implements it. Several of these methods also appear in OnlineExtdPayeeInterface with identical
 * signatures, so one implementation satisfies both.
 */
package com.pelnovia.apps.md.model;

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

  public void setHasExtendedPayeeInfo(boolean newHasExtendedInfo);

  public boolean getHasExtendedPayeeInfo();

  public void setDaysToPay(int newDaysToPay);

  public int getDaysToPay();

  public void setPayeeIDScope(String newIDScope);

  public String getPayeeIDScope();

}
