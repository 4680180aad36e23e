/*
 * Represents one payee as a view over a StreamTable. It implements the payee, destination bank
 * account and extended payee interfaces by storing each value under a short key. Setters write
 * straight into the table. When a key is absent, string getters return null, numeric getters
 * return -1, and flags return false, except usability, which defaults to true. Account numbers are
 * kept as a StreamVector of strings. isSameAs combines a list-level ID with the owning
 * OnlinePayeeList, and cloning deep-copies the table while keeping that owner.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

/** encapsulates an online payee */

public class OnlinePayee implements OnlinePayeeInterface,
    OnlineBankAcctToInterface, OnlineExtdPayeeInterface {
  /**
   * Owning list, used by isSameAs: two payees with the same list ID but different owners are not
   * the same.
   */
  private OnlinePayeeList payeeList;
  private StreamTable info;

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
   * The copy's table is independent, but it keeps the same payeeList and list ID, so isSameAs
   * treats the copy as the same payee when that ID is set.
   */
  public Object clone() {
    return new OnlinePayee(payeeList, (StreamTable) info.deepClone());
  }

  public void setPayeeListID(String listID) {
    info.put("plistid", listID);
  }

  public String getPayeeListID() {
    return info.getStr("plistid", null);
  }

  public void setPayeeName(String name) {
    info.put("name", name);
  }

  /** get the name of the payee */
  public String getPayeeName() {
    return info.getStr("name", null);
  }

  public void setIsPayeeUsable(boolean isUsable) {
    info.put("usable", isUsable);
  }

  public boolean isPayeeUsable() {
    // A table without this key counts as usable.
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

  public int getDefaultCategoryID() {
    // Returns -1 when no category has been stored.
    return info.getInt("categoryid", -1);
  }

  public void setDefaultCategoryID(int newCategoryID) {
    info.put("categoryid", newCategoryID);
  }

  /**
   * A null array gives an empty list and null entries are skipped; for example {"12", null, "34"}
   * stores ["12", "34"]. The previous list is replaced each time.
   */
  public void setAccountNums(String[] acctNums) {
    StreamVector acctNumVect = new StreamVector();
    for (int i = 0; (acctNums != null) && (i < acctNums.length); i++)
      if (acctNums[i] != null)
        acctNumVect.addElement(acctNums[i]);
    info.put("acct_nums", acctNumVect);
  }

  public String[] getAccountNums() {
    Object obj = info.get("acct_nums");
    if (obj == null)
      return new String[0];
    else {
      // A value of any other type under this key is treated as having no account numbers.
      if (!(obj instanceof StreamVector))
        return new String[0];
      StreamVector sv = (StreamVector) obj;
      String[] results = new String[sv.size()];
      for (int i = 0; i < results.length; i++)
        results[i] = String.valueOf(sv.elementAt(i));
      return results;
    }
  }

  /**
   * Returns "" when the key is absent or holds something other than a vector, but null when the
   * vector is empty. For example ["12", "34"] gives "12, 34".
   */
  public String getAccountNumbersAsString() {
    Object obj = info.get("acct_nums");
    if (obj == null)
      return "";
    else {
      if (!(obj instanceof StreamVector))
        return "";
      StreamVector v = (StreamVector) obj;
      if (v.size() == 0)
        return null;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < v.size(); i++) {
        if (i > 0)
          sb.append(", ");
        sb.append(v.elementAt(i));
      }
      return sb.toString();
    }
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
   * Writes all nine contact fields in one call; each argument overwrites the matching field.
   */
  public void setInfo(String name, String addr1, String addr2, String addr3,
                      String city, String state, String postal, String country,
                      String phone) {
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

  public void setHasBankAcctTo(boolean newHasBankAcctTo) {
    info.put("hastobnkacct", newHasBankAcctTo);
  }

  public boolean getHasBankAcctTo() {
    return info.getBoolean("hastobnkacct", false);
  }

  // Bank Account To
  public void setAcctToAcctID(String newToBankAccountID) {
    info.put("tobnkacctid", newToBankAccountID);
  }

  public String getAcctToAcctID() {
    return info.getStr("tobnkacctid", null);
  }

  public void setAcctToBankID(String newToBankBankID) {
    info.put("tobnkbnkid", newToBankBankID);
  }

  public String getAcctToBankID() {
    return info.getStr("tobnkbnkid", null);
  }

  public void setAcctToBranchID(String newBranchID) {
    info.put("tobnkbrnchid", newBranchID);
  }

  public String getAcctToBranchID() {
    return info.getStr("tobnkbrnchid", null);
  }

  public void setAcctToType(String newAcctType) {
    info.put("tobnkaccttype", newAcctType);
  }

  public String getAcctToType() {
    return info.getStr("tobnkaccttype", null);
  }

  public void setAcctToKey(String newAcctKey) {
    info.put("tobnkacctkey", newAcctKey);
  }

  public String getAcctToKey() {
    return info.getStr("tobnkacctkey", null);
  }

  public void setHasExtendedAcctToInfo(boolean newHasExtdInfo) {
    info.put("tobnkhasextdinfo", newHasExtdInfo);
  }

  public boolean getHasExtendedAcctToInfo() {
    return info.getBoolean("tobnkhasextdinfo", false);
  }

  public void setAcctToBankName(String newBankName) {
    info.put("tobnkname", newBankName);
  }

  public String getAcctToBankName() {
    return info.getStr("tobnkname", null);
  }

  public void setAcctToBankBranch(String newBankBranch) {
    info.put("tobnkbrnch", newBankBranch);
  }

  public String getAcctToBankBranch() {
    return info.getStr("tobnkbrnch", null);
  }

  public void setAcctToBankCity(String newBankCity) {
    info.put("tobnkcity", newBankCity);
  }

  public String getAcctToBankCity() {
    return info.getStr("tobnkcity", null);
  }

  public void setAcctToBankPostal(String newBankPostalCode) {
    info.put("tobnkzip", newBankPostalCode);
  }

  public String getAcctToBankPostal() {
    return info.getStr("tobnkzip", null);
  }

  public void setAcctToPTTAcctID(String newPTTAcctID) {
    info.put("tobnkpttacctid", newPTTAcctID);
  }

  public String getAcctToPTTAcctID() {
    return info.getStr("tobnkpttacctid", null);
  }

  public void setHasExtendedPayeeInfo(boolean newHasExtendedInfo) {
    info.put("hasxtdpayee", newHasExtendedInfo);
  }

  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdpayee", false);
  }

  /**
   * A null ID removes the key, so getPayeeID then falls back to null.
   */
  public void setPayeeID(String id) {
    if (id == null)
      info.remove("payeeid");
    else
      info.put("payeeid", id);
  }

  public String getPayeeID() {
    return info.getStr("payeeid", null);
  }

  public void setDaysToPay(int daysToPay) {
    info.put("daystopay", daysToPay);
  }

  public int getDaysToPay() {
    // Returns -1 when no days-to-pay value has been stored.
    return info.getInt("daystopay", -1);
  }

  public void setPayeeIDScope(String idScope) {
    // A null scope removes the key rather than storing a value.
    if (idScope == null)
      info.remove("payeeidscope");
    else
      info.put("payeeidscope", idScope);
  }

  public String getPayeeIDScope() {
    return info.getStr("payeeidscope", null);
  }

  public String toString() {
    // Returns null when no name is stored.
    return getPayeeName();
  }

  /**
   * True for the same object, or when both have the same non-null list ID and the same owning list
   * object. If this payee has no list ID, only identity matches. The argument is dereferenced when
   * this payee has a list ID, so it must not be null then.
   */
  public boolean isSameAs(OnlinePayee payee) {
    return ((payee == this) || (getPayeeListID() != null && getPayeeListID().equals(payee.getPayeeListID()) && (getPayeeList() == payee.getPayeeList())));
  }
}
