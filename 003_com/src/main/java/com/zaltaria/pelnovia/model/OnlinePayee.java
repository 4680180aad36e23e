package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.Arrays;
import java.util.List;

/**
 * A class representing an online payee - a payee associated directly with an online provider. These items
 * are usually downloaded from a service provider.
 */
public class OnlinePayee implements OnlinePayeeInterface, OnlineBankAcctToInterface, OnlineExtdPayeeInterface {
  /**
   * A payee is a view over a SyncRecord stored in its list's "payees" sublist; its back-reference
   * to the list is used to reach the book.
   */
  private OnlinePayeeList payeeList;
  private SyncRecord info;
  
  OnlinePayee(OnlinePayeeList payeeList, SyncRecord info) {
    this.payeeList = payeeList;
    this.info = info;
  }
  
  OnlinePayeeList getPayeeList() {
    return payeeList;
  }
  
  SyncRecord getInfo() {
    return this.info;
  }
  
  void setPayeeList(OnlinePayeeList payeeList) {
    this.payeeList = payeeList;
  }
  
  @Override
  public Object clone() {
    // The clone gets a cloned record but the same payee list, and is not added to that list.
    return new OnlinePayee(this.payeeList, this.info.clone());
  }
  
  /**
   * Sets the Payee List ID as downloaded from the online service provider.
   * 
   * @param listID The id string associated with this object
   */
  public void setPayeeListID(String listID) {
    info.put("plistid", listID);
  }
  
  /**
   * Returns the Payee List ID as downloaded from the online service provider.
   * 
   * @return The id string associated with this object
   */
  public String getPayeeListID() {
    return info.getString("plistid", null);
  }

  /**
   * Sets the name as downloaded from the server, or as set by the user.
   * @param name The name of the payee object
   */
  public void setPayeeName(String name) {
    info.put("name", name);
  }
  
  /**
   * Returns the name of this payee, as downloaded from the server, or as set by the user.
   * @return The name of the payee object.
   */
  public String getPayeeName() {
    return info.getString("name", null);
  }

  /**
   * Sets the flag indicating whether this payee may be used.
   *  
   * @param isUsable Whether the payee may be used
   */
  public void setIsPayeeUsable(boolean isUsable) {
    info.put("usable", isUsable);
  }
  
  /**
   * Returns the flag indicating whether this payee may be used. Defaults to true.
   * 
   * @return Whether the payee may be used.
   */
  public boolean isPayeeUsable() {
    return info.getBoolean("usable", true);
  }

  public void setAddr1(String addr1) {
    info.put("addr1", addr1);
  }
  
  public String getAddr1() {
    return info.getString("addr1", null);
  }
  
  public void setAddr2(String addr2) {
    info.put("addr2", addr2);
  }
  
  public String getAddr2() {
    return info.getString("addr2", null);
  }
  
  public void setAddr3(String addr3) {
    info.put("addr3", addr3);
  }
  
  public String getAddr3() {
    return info.getString("addr3", null);
  }
  
  public void setCity(String city) {
    info.put("city", city); 
  }
  
  public String getCity() {
    return info.getString("city", null);
  }
  
  public int getDefaultCategoryID() {
    // -1 means no category number is set; getDefaultCategory skips the number lookup when it is
    // negative.
    return info.getInt("categoryid", -1);
  }

  public void setDefaultCategoryID(int newCategoryID) {
    info.put("categoryid", newCategoryID);
  }
  
  public String getDefaultCategoryUUID() {
    return info.getString("categoryuuid", null);
  }
  
  public void setDefaultCategoryUUID(String newCategoryUUID) {
    info.put("categoryuuid", newCategoryUUID);
  }

  public Account getDefaultCategory() {
    // Both key arguments only act as on/off switches here; the lookup reads the stored fields
    // itself.
    return getDefaultCategory("" + getDefaultCategoryID(), this.getDefaultCategoryUUID(), null);
  }
  
  /**
   * Looks up the default category, first by its stored UUID and then by its stored account number.
   * 
   * @param acctNumKey  If null, the lookup by account number is skipped
   * @param acctIDKey   If null, the lookup by UUID is skipped
   * @param defaultValue The default value if none is available
   * @return The proper account. Note: may be null.
   */
  private Account getDefaultCategory(String acctNumKey, String acctIDKey, Account defaultValue) {
    // UUID comes first because it identifies an account more firmly than its number.
    if ( acctIDKey != null ) {
      // first, look up the account id
      String setting =  info.getString("categoryuuid", null);
      if ( setting != null ) {
        Account acct = payeeList.getBook().getAccountByUUID(setting);
        // When the UUID is unknown in the book, falls through and tries the stored account number.
        if ( acct != null ) {
          return acct;
        }
      }
    }
  
    if ( acctNumKey != null ) {
      // then, look up the account num
      int accountNum = info.getInt("categoryid", -1);
      if ( accountNum >= 0 ) {
        // May return null if no account has this number, and then defaultValue is not used.
        return payeeList.getBook().getAccountByNum(accountNum);
      }
    }
  
    return defaultValue;
  }

  /**
   * Keeps UUID and number in step; null clears both, storing -1 for the number.
   */
  public void setDefaultCategory(Account acct) {
    if(acct != null) {
      setDefaultCategoryUUID(acct.getUUID());
      setDefaultCategoryID(acct.getAccountNum());
    } else {
      setDefaultCategoryUUID(null);
      setDefaultCategoryID(-1);
    }
  }
  
  /**
   * Sets a list of Account Numbers referred to this payee. Not all providers support
   * these numbers, so this may not be filled in. Multiple account values are supported,
   * to keep track of multiple references used to lookup the account.
   * 
   * @param acctNums A list of Account Numbers, as a String Array
   */
  public void setAccountNums(String []acctNums) {
    // Throws NullPointerException on a null array, since Arrays.asList does not accept null.
    this.info.put("acct_nums", Arrays.asList(acctNums));
  }
  
  /**
   * Returns a list of account numbers referred to this payee.
   * 
   * @return A list of Account Numbers.
   */
  public String [] getAccountNums() {
    List<String> nums = info.getStringList("acct_nums");
    // Example: stored ["12","34"] comes back as a two-element array.
    return nums.toArray(new String[nums.size()]);
  }
  
  /**
   * Convenience method that returns a list of comma-separated account number values.
   * If no account values are found, null is returned.
   * @return A String representation of the account numbers referred to by this payee.
   */
  public String getAccountNumbersAsString() {
    List<String> nums = info.getStringList("acct_nums");
    // Returns null rather than an empty string when no numbers are stored.
    if (nums.size() <= 0) return null;
    
    StringBuilder sb = new StringBuilder();
    for (String num : nums) {
      // A separator goes only between entries, e.g. "12, 34".
      if (sb.length() > 0) sb.append(", ");
      sb.append(num);
    }
    return sb.toString();
  }
  
  @Override
  public void setState(String state) {
    info.put("state", state);
  }
  
  @Override
  public String getState() {
    return info.getString("state", null);
  }
  
  @Override
  public void setPostalCode(String postalcode) {
    info.put("postalcode", postalcode);    
  }
  
  @Override
  public String getPostalCode() {
    return info.getString("postalcode", null);
  }
  
  @Override
  public void setCountry(String country) {
    info.put("country", country);
  }
  
  @Override
  public String getCountry() {
    return info.getString("country", null);
  }
  
  @Override
  public void setPhone(String phone) {
    info.put("phone", phone);    
  }
  
  @Override
  public String getPhone() {
    return info.getString("phone", null);
  }

  /**
   * Convenience method for setting multiple values all at once. This
   * might be used in the case of applying an address retrieved from the
   * server.
   */
  public void setInfo(
      String name, 
      String addr1, 
      String addr2, 
      String addr3, 
      String city, 
      String state,
      String postal,
      String country,
      String phone) 
  {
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
    
  @Override
  public void setHasBankAcctTo(boolean hasBankAcctTo) {
    info.put("hastobnkacct", hasBankAcctTo);
  }

  @Override
  public boolean getHasBankAcctTo() {
    return info.getBoolean("hastobnkacct", false);
  }

  @Override
  public void setAcctToAcctID(String toBankAccountID) {
    info.put("tobnkacctid", toBankAccountID);    
  }
  
  @Override
  public String getAcctToAcctID() {
    return info.getString("tobnkacctid", null);
  }
  
  @Override
  public void setAcctToBankID(String toBankBankID) {
    info.put("tobnkbnkid", toBankBankID);
  }
  
  @Override
  public String getAcctToBankID() {
    return info.getString("tobnkbnkid", null);
  }

  @Override
  public void setAcctToBranchID(String branchID) {
    info.put("tobnkbrnchid", branchID);
  }
  
  @Override
  public String getAcctToBranchID() {
    return info.getString("tobnkbrnchid", null);
  }
  
  @Override
  public void setAcctToType(String acctType) {
    info.put("tobnkaccttype", acctType);
  }
  
  @Override
  public String getAcctToType() {
    return info.getString("tobnkaccttype", null);
  }
  
  @Override
  public void setAcctToKey(String acctKey) {
    info.put("tobnkacctkey", acctKey);
  }
  
  @Override
  public String getAcctToKey() {
    return info.getString("tobnkacctkey", null);
  }

  
  @Override
  public void setHasExtendedAcctToInfo(boolean hasExtdInfo) {
    info.put("tobnkhasextdinfo", hasExtdInfo);
  }
  
  @Override
  public boolean getHasExtendedAcctToInfo() {
    return info.getBoolean("tobnkhasextdinfo", false);
  }
  
  @Override
  public void setAcctToBankName(String bankName) {
    info.put("tobnkname", bankName);
  }
  
  @Override
  public String getAcctToBankName() {
    return info.getString("tobnkname", null);
  }

  @Override
  public void setAcctToBankBranch(String bankBranch) {
    info.put("tobnkbrnch", bankBranch);
  }
  
  @Override
  public String getAcctToBankBranch() {
    return info.getString("tobnkbrnch", null);
  }

  @Override
  public void setAcctToBankCity(String bankCity) {
    info.put("tobnkcity", bankCity);
  }
  
  @Override
  public String getAcctToBankCity() {
    return info.getString("tobnkcity", null);
  }

  @Override
  public void setAcctToBankPostal(String bankPostalCode) {
    info.put("tobnkzip", bankPostalCode);
  }
  
  @Override
  public String getAcctToBankPostal() {
    return info.getString("tobnkzip", null);
  }
  
  @Override
  public void setAcctToPTTAcctID(String pttAcctID) {
    info.put("tobnkpttacctid", pttAcctID);
  }
  
  @Override
  public String getAcctToPTTAcctID() {
    return info.getString("tobnkpttacctid", null);
  }

  @Override
  public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) {
    info.put("hasxtdpayee", hasExtendedInfo);
  }

  @Override
  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdpayee", false);
  }
  
  @Override
  public void setPayeeID(String id) {
    // A null ID removes the key entirely, so getPayeeID returns its null default again.
    if (id == null) {
      info.remove("payeeid");
    } else {
      info.put("payeeid", id);
    }
  }

  @Override
  public String getPayeeID() {
    return info.getString("payeeid", null);
  }

  @Override
  public void setDaysToPay(int daysToPay) {
    info.put("daystopay", daysToPay);
  }
  
  @Override
  public int getDaysToPay() {
    // -1 means days to pay has not been set.
    return info.getInt("daystopay", -1);
  }

  @Override
  public void setPayeeIDScope(String idScope) {
    // A null scope removes the key, matching setPayeeID.
    if (idScope == null) {
      info.remove("payeeidscope");
    } else {
      info.put("payeeidscope", idScope);
    }
  }
  
  @Override
  public String getPayeeIDScope() {
    return info.getString("payeeidscope", null);
  }

  @Override
  public String toString() {
    // May return null when the payee has no name.
    return getPayeeName(); 
  }
  
  /**
   * Returns true if the current object is deemed to be the same as the other object passed in as
   * a parameter. It is possible to have multiple payee objects that are actually the same payee 
   * when retrieved from an online provider (e.g. during
   * multiple retrievals). This method can help detect that scenario.
   * 
   * @param payee The payee to check against
   * @return true if the payees are the same.
   */
  public boolean isSameAs(OnlinePayee payee) {
    // A payee with no list ID matches only itself; matching also requires the same list
    // instance.
    return (payee == this || (this.getPayeeListID() != null && this.getPayeeListID().equals(payee.getPayeeListID()) && 
        this.getPayeeList() == payee.getPayeeList()));
  }
}
