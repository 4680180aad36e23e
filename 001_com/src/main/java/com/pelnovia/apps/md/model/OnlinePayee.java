/*
 * Holds one payee's fields (name, address, default category, account numbers, destination bank
 * account and extended payee data) under string keys in a StreamTable, and each getter reads its
 * key back with a fallback default. The owning OnlinePayeeList is kept as a separate reference
 * outside the table. Only same-package code can build a payee or reassign its list. Matching
 * across copies goes through isSameAs, which compares the list ID stored in the table and the list
 * reference.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

public class OnlinePayee implements OnlinePayeeInterface, OnlineBankAcctToInterface,
				    OnlineExtdPayeeInterface {
  /**
   * The owning list. isSameAs compares it by reference, and clone hands the same reference to the
   * copy.
   */
  private OnlinePayeeList payeeList;
  /**
   * Backing store for every field. Each getter and setter pair shares one key string, so a getter
   * only sees what was written under that same key.
   */
  private StreamTable info;

  /**
   * Package-private, so payees are built by same-package code that supplies both the list and the
   * table, which is kept as given rather than copied.
   */
  OnlinePayee(OnlinePayeeList payeeList, StreamTable info) {
    this.payeeList = payeeList;
    this.info = info;
  }

  OnlinePayeeList getPayeeList() {
    return payeeList;
  }

  StreamTable getTable() {
    return info;
  }

  void setPayeeList(OnlinePayeeList payeeList) {
    this.payeeList = payeeList;
  }
    
  /**
   * The copy gets a deepClone of the table but the same list reference. With a list ID set, it
   * still satisfies isSameAs against this payee, while its setters write to its own cloned table.
   */
  public Object clone() {
    return new OnlinePayee(payeeList, (StreamTable)info.deepClone());
  }

  public void setPayeeListID(String listID) {
    // Passes the ID straight to put, unlike setPayeeID below, which removes its key on null.
    info.put("plistid", listID);
  } 
  
  public String getPayeeListID() {
    // Returns null when no list ID has been set; isSameAs then matches such a payee only with
    // itself.
    return info.getStr("plistid", null);
  } 

  public void setPayeeName(String name) {
    info.put("name", name);
  }

  public String getPayeeName() {
    return info.getStr("name", null);
  }

  public void setIsPayeeUsable(boolean isUsable) {
    info.put("usable", isUsable);
  }

  /**
   * Defaults to true, so a payee whose table has no usable key counts as usable.
   */
  public boolean isPayeeUsable() {
    return info.getBoolean("usable", true);
  }

  public void setAddr1(String addr1) {
    info.put("addr1", addr1);
  }

  public String getAddr1() {
    return info.getStr("addr1", null);
  }

  public void setAddr2(String addr2) {
    info.put("addr2", addr2);
  }

  public String getAddr2() {
    return info.getStr("addr2", null);
  }

  public void setAddr3(String addr3) {
    info.put("addr3", addr3);
  }

  public String getAddr3() {
    return info.getStr("addr3", null);
  }

  public void setCity(String city) {
    info.put("city", city);
  }
  
  public String getCity() {
    return info.getStr("city", null);
  }

  /**
   * Returns -1 when no category ID has been stored.
   */
  public int getDefaultCategoryID() {
    return info.getInt("categoryid", -1);
  }

  public void setDefaultCategoryID(int newCategoryID) {
    info.put("categoryid", newCategoryID);
  }

  /**
   * Builds a fresh vector on each call and replaces any earlier one. A null array stores an empty
   * vector, and null entries are dropped, e.g. {"12", null, "34"} stores ["12", "34"].
   */
  public void setAccountNums(String[] acctNums) {
    StreamVector acctNumVect = new StreamVector();
    for (int i = 0; (acctNums != null) && (i < acctNums.length); i++) {
      if (acctNums[i] != null) {
				acctNumVect.addElement(acctNums[i]);
      }
    }
    info.put("acct_nums", acctNumVect);
  } 
  
  /**
   * Returns an empty array, never null, when the key is missing or holds something other than a
   * StreamVector. Each element is turned into text with String.valueOf.
   */
  public String[] getAccountNums() {
    Object obj = info.get("acct_nums");
    if(obj == null) {
      return new String[0];
    }
    if(!(obj instanceof StreamVector)) {
      return new String[0];
    }
    StreamVector sv = (StreamVector)obj;
    String[] results = new String[sv.size()];
    for(int i = 0; i<results.length; i++) {
      results[i] = String.valueOf(sv.elementAt(i));
    }
    return results;
  } 

  /**
   * Joins the stored numbers with ", ", e.g. ["12", "34"] gives "12, 34". A missing or non-vector
   * value gives the empty string.
   */
  public String getAccountNumbersAsString() {
    Object obj = info.get("acct_nums");
    if(obj == null) {
				return "";
    }
    if(!(obj instanceof StreamVector)) {
				return "";
    }
    StreamVector v = (StreamVector)obj;
    if(v.size()==0) {
				return null;
    }
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i<v.size(); i++) {
				if(i>0) sb.append(", ");
				sb.append(v.elementAt(i));
    }	
    return sb.toString();
  }

  public void setState(String state) {
    info.put("state", state);
  }
  
  public String getState() {
    return info.getStr("state", null);
  }

  public void setPostalCode(String postalcode) {
    info.put("postalcode", postalcode);
  }

  public String getPostalCode() {
    return info.getStr("postalcode", null);
  }

  public void setCountry(String country) {
    info.put("country", country);
  }

  public String getCountry() {
    return info.getStr("country", null);
  }

  public void setPhone(String phone) {
    info.put("phone", phone);
  }

  public String getPhone() { 
    return info.getStr("phone", null);
  }

  /**
   * Sets all nine name and address fields by going through the single-field setters, so each
   * argument, null included, is handled just as that setter handles it.
   */
  public void setInfo(String name, String addr1, String addr2, String addr3, String city,
					  String state, String postal, String country, String phone) { 
    setPayeeName(name);
    setAddr1(addr1);
    setAddr2(addr2);
    setAddr3(addr3);
    setCity(city);
    setState(state);
    setPostalCode(postal);
    setCountry(country);
    setPhone(phone);
  }

  //// *****BankAcctToInterface routines

  public void setHasBankAcctTo(boolean hasBankAcctTo) {
    // Read back with a false default. None of the destination-account setters below checks this
    // flag.
    info.put("hastobnkacct", hasBankAcctTo);
  }

  public boolean getHasBankAcctTo() {
    return info.getBoolean("hastobnkacct", false);
  } 

  public void setAcctToAcctID(String toBankAccountID) {
    info.put("tobnkacctid", toBankAccountID);
  }

  public String getAcctToAcctID() {
    return info.getStr("tobnkacctid", null);
  }

  public void setAcctToBankID(String toBankBankID) {
    info.put("tobnkbnkid", toBankBankID);
  } 

  public String getAcctToBankID() {
    return info.getStr("tobnkbnkid", null);
  }

  public void setAcctToBranchID(String branchID) {
    info.put("tobnkbrnchid", branchID);
  }

  public String getAcctToBranchID() {
    return info.getStr("tobnkbrnchid", null);
  }

  public void setAcctToType(String acctType) {
    info.put("tobnkaccttype", acctType);
  }

  public String getAcctToType() {
    return info.getStr("tobnkaccttype", null);
  }

  public void setAcctToKey(String acctKey) {
    info.put("tobnkacctkey", acctKey);
  }

  public String getAcctToKey() { 
    return info.getStr("tobnkacctkey", null);
  }

  //// *****ExtdAcctToInterface routines

  public void setHasExtendedAcctToInfo(boolean hasExtdInfo) {
    info.put("tobnkhasextdinfo", hasExtdInfo);
  } 

  public boolean getHasExtendedAcctToInfo() {
    return info.getBoolean("tobnkhasextdinfo", false);
  } 
  
  public void setAcctToBankName(String bankName) {
    info.put("tobnkname", bankName);
  }

  public String getAcctToBankName() {
    return info.getStr("tobnkname", null);
  }

  public void setAcctToBankBranch(String bankBranch) {
    info.put("tobnkbrnch", bankBranch);
  }

  public String getAcctToBankBranch() {	 
    return info.getStr("tobnkbrnch", null);
  }

  public void setAcctToBankCity(String bankCity) {
    info.put("tobnkcity", bankCity);
  }

  public String getAcctToBankCity() {
    return info.getStr("tobnkcity", null);
  }

  public void setAcctToBankPostal(String bankPostalCode) {
    info.put("tobnkzip", bankPostalCode);
  }

  public String getAcctToBankPostal() {
    return info.getStr("tobnkzip", null);
  }

  public void setAcctToPTTAcctID(String pttAcctID) {
    info.put("tobnkpttacctid", pttAcctID);
  }

  public String getAcctToPTTAcctID() {
    return info.getStr("tobnkpttacctid", null);
  }

  //// *****ExtdPayeeInterface routines

  public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) {
    info.put("hasxtdpayee", hasExtendedInfo);
  }

  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdpayee", false);
  }

  /**
   * A null ID removes the key instead of storing null, so getPayeeID then returns its null
   * default. setPayeeIDScope follows the same rule.
   */
  public void setPayeeID(String id) {
    if(id==null) {
      info.remove("payeeid");
    }
    else {
      info.put("payeeid", id);
    }
  }

  public String getPayeeID() {
    return info.getStr("payeeid", null);
  }

  public void setDaysToPay(int daysToPay) {
    info.put("daystopay", daysToPay);
  }

  /**
   * Returns -1 when no day count has been stored.
   */
  public int getDaysToPay() {
    return info.getInt("daystopay", -1);
  }

  public void setPayeeIDScope(String idScope) {
    if(idScope==null) {
      info.remove("payeeidscope");
    }
    else {
      info.put("payeeidscope", idScope);
    }
  }

  public String getPayeeIDScope() {
    return info.getStr("payeeidscope", null);
  }

  //// ** other misc overrides 

  public String toString() { 
    // Returns the payee name, which is null when none has been set.
    return getPayeeName();
  }

  /**
   * True for the same object, or when both payees have the same non-null list ID and the same
   * owning list instance. A null argument throws NullPointerException unless this payee's list ID
   * is null.
   */
  public boolean isSameAs(OnlinePayee payee) {
    return (payee == this) ||
		((getPayeeListID() != null) && (getPayeeListID().equals(payee.getPayeeListID())) && 
		 (getPayeeList()==payee.getPayeeList()));
  }

}
