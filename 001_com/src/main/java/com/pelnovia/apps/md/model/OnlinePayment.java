/*
 * Holds one online payment as string keys in a StreamTable: its own fields such as ID, amount, due
 * date, status and memo, plus payee, source account, destination account and extended payment
 * details, each read back through a getter with a default. The owning OnlinePaymentList is a
 * separate reference outside the table, set only by same-package code and compared by reference in
 * isSameAs. Setters follow two patterns: many remove the key when given null so the getter falls
 * back to its default, while others hand the value to put as is. Dates are read back with getLong.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

import java.util.Date;

public class OnlinePayment implements OnlinePayeeInterface, OnlineBankAcctFromInterface, 
				      OnlineBankAcctToInterface, OnlineExtdPayeeInterface, Cloneable {
  /**
   * The owning list. isSameAs compares it by reference, and clone passes the same reference on to
   * the copy.
   */
  private OnlinePaymentList paymentList;
  /**
   * Backing store for every field. Each accessor pair shares one key string, so a getter only sees
   * values written under that same key.
   */
  private StreamTable info;

  /**
   * Package-private, so only same-package code creates payments. The table is kept as given, not
   * copied.
   */
  OnlinePayment(OnlinePaymentList paymentList, StreamTable info) {
    this.paymentList = paymentList;
    this.info = info;
  }

  OnlinePaymentList getPaymentList() {
    return paymentList;
  }

  StreamTable getTable() {
    return info;
  }

  void setPaymentList(OnlinePaymentList paymentList) {
    this.paymentList = paymentList;
  }

  /**
   * The copy keeps the same list reference but gets a deepClone of the table. With a payment ID
   * set, it still matches this payment in isSameAs, while its setters write to its own table.
   */
  public Object clone() {
    OnlinePayment toReturn = new OnlinePayment(paymentList, (StreamTable)info.deepClone());
    return toReturn;
  }

  /**
   * A null ID removes the key rather than storing null. getPaymentID then returns null, and
   * isSameAs can match this payment only with itself.
   */
  public void setPaymentID(String id) {
    if(id==null) {
      info.remove("pmtid");
    }
    else {
      info.put("pmtid", id);
    }
  }

  public String getPaymentID() {
    return info.getStr("pmtid", null);
  }

  /**
   * Null removes the key. The same remove-on-null rule applies to the currency, recurring
   * reference, customer account, status, type, check number, memo and biller reference setters
   * below.
   */
  public void setPayeeListID(String payeeListID) {
    if(payeeListID == null) {
      info.remove("payeelstid");
    }
    else {
      info.put("payeelstid", payeeListID);
    }
  }

  public String getPayeeListID() {
    return info.getStr("payeelstid", null);
  } 
  
  public void setCurrency(String curr) {
    if(curr == null) {
      info.remove("curr");
    }
    else {
      info.put("curr", curr);
    }
  }

  public String getCurrency() {
    return info.getStr("curr", null);
  } 

  public void setRecurringPmtRef(String pmtRef) {
    if(pmtRef == null) {
      info.remove("recpmtref");
    }
    else {
      info.put("recpmtref", pmtRef);
    } 
  }

  public String getRecurringPmtRef() {
    return info.getStr("recpmtref", null);
  }

  public void setCustomerAcct(String custAcct){
    if(custAcct == null) {
      info.remove("custacct");
    }
    else {
      info.put("custacct", custAcct);
    }
  }

  public String getCustomerAcct() {
    return info.getStr("custacct", null);
  }

  /**
   * Stores the timestamp as its decimal string, e.g. 86400000 becomes "86400000". getDateDue reads
   * it back with getLong.
   */
  public void setDateDue(long dateDue) {

    info.put("dtdue", String.valueOf(dateDue));
  }

  /**
   * Returns 0 when no due date has been set, which toString then shows as the epoch date.
   */
  public long getDateDue() {
    return info.getLong("dtdue", 0l);
  }

  /**
   * Turns the due date into a java.util.Date, so the value is read as milliseconds, and follows it
   * with the amount. An unset amount adds nothing after the space, because getAmount defaults to
   * the empty string.
   */
  public String toString() { 
    return "OnlinePayment: " + new Date(getDateDue()) + " " + getAmount();
  }

  public void setPaymentStatus(String statusStr) { 
    if(statusStr==null) {
      info.remove("pmtstat");
    }
    else {
      info.put("pmtstat", statusStr);
    }
  }

  public String getPaymentStatus() {
    return info.getStr("pmtstat", null);
  }

  public void setType(String pmtType) {
    if(pmtType == null) {
      info.remove("pmttype");
    }
    else {
      info.put("pmttype", pmtType);
    }
  }

  public String getType() {
    return info.getStr("pmttype", null);
  }

  public void setCheckNum(String checkNum) {
    if(checkNum == null) {
      info.remove("checknum");
    }
    else {
      info.put("checknum", checkNum);
    }
  }

  public String getCheckNum() {
    return info.getStr("checknum", null);
  }

  public void setMemo(String memo) {
    if(memo == null) {
      info.remove("memo");
    }
    else {
      info.put("memo", memo);
    }
  }

  public String getMemo() {
    return info.getStr("memo", null);
  }

  public void setBillerReference(String billerRef) {
    if(billerRef == null) {
      info.remove("billref");
    }
    else {
      info.put("billref", billerRef);
    }
  }

  public String getBillerReference() {
    return info.getStr("billref", null);
  }

  /**
   * Any negative date clears the key instead of storing it. So setDateAvailable(-5) and never
   * setting the date both make getDateAvailable return -1, while zero and above are stored as
   * decimal strings.
   */
  public void setDateAvailable(long date) {
    if(date < 0) {
      info.remove("dtavail");
    }
    else {
      info.put("dtavail", String.valueOf(date));
    }
  }
 
  public long getDateAvailable() {
    return info.getLong("dtavail", -1);
  }

  /**
   * The amount is kept as text, with no parsing or checking here.
   */
  public void setAmount(String amtStr) {
    info.put("amt", amtStr);
  }

  /**
   * Defaults to the empty string rather than null, so toString shows nothing rather than the word
   * null when no amount is set.
   */
  public String getAmount() {
    return info.getStr("amt", "");
  } 

  //// *****BankAcctToInterface routines

  public void setHasBankAcctTo(boolean hasBankAcctTo) {
    // The destination-account fields below are written with plain put calls, without the
    // remove-on-null handling used for the source account, and no setter checks this flag.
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
  
  /**
   * Read back with a false default, like the other has-flags in this class.
   */
  public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) {
    info.put("hasxtdpayee", hasExtendedInfo);
  }

  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdpayee", false);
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

  //// ******* OnlinePayeeInterface routines

  public void setPayeeName(String name) {
    // The payee fields use the same key strings as the matching OnlinePayee accessors, such as
    // name, addr1 and postalcode.
    info.put("name", name);
  }

  public String getPayeeName() {
    return info.getStr("name", null);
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
   * getDaysToPay returns -1 when this has never been set.
   */
  public void setDaysToPay(int daysToPay) {
    info.put("daystopay", daysToPay);
  }

  public int getDaysToPay() {
    return info.getInt("daystopay", -1);
  }

   /**
    * Null removes the key, so getPayeeIDScope returns null afterwards. setPayeeID follows the same
    * rule.
    */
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

  //// *****BankAcctFromInterface routines

  public void setAcctFromBankID(String bankID) {
    // Every source-account setter removes its key on null. Each of these getters therefore returns
    // null both when never set and after being cleared.
    if(bankID==null) {
      info.remove("acctfrombankid");
    }
    else {
      info.put("acctfrombankid", bankID);
    }
  }

  public String getAcctFromBankID() {
    return info.getStr("acctfrombankid", null);
  }

  public void setAcctFromBranchID(String branchID) {
    if(branchID==null) {
      info.remove("acctfrombranchid");
    }
    else {
      info.put("acctfrombranchid", branchID);
    }
  }

  public String getAcctFromBranchID() {
    return info.getStr("acctfrombranchid", null);
  }
  
  public void setAcctFromAcctID(String acctID) {
    if(acctID==null) {
      info.remove("acctfromacctid");
    }
    else {
      info.put("acctfromacctid", acctID);
    }
  }
  
  public String getAcctFromAcctID() {
    return info.getStr("acctfromacctid", null);
  }
  
  public void setAcctFromType(String acctType) {
    if(acctType==null) {
      info.remove("acctfromtype");
    }
    else {
      info.put("acctfromtype", acctType);
    }
  }
  
  public String getAcctFromType() {
    return info.getStr("acctfromtype", null);
  }
  
  public void setAcctFromKey(String acctKey) {
    if(acctKey==null) {
      info.remove("acctfromkey");
    }
    else {
      info.put("acctfromkey", acctKey);
    }
  }

  public String getAcctFromKey() {
    return info.getStr("acctfromkey", null);
  }

  //// *****Extended Payment Interface

  public void setHasExtdPmtInfo(boolean hasExtdInfo) {
    // The extended payment fields after this flag are written with plain put calls and are not
    // gated on it.
    info.put("hasextdpmt", hasExtdInfo);
  }

  public boolean getHasExtdPmtInfo() {
    return info.getBoolean("hasextdpmt", false);
  }

  public void setPaymentFor(String paymentFor) {
    info.put("pmtfor", paymentFor);
  }

  public String getPaymentFor() {
    return info.getStr("pmtfor", null);
  }

  public void setPaymentExtdDesc(String desc) {
    info.put("extddesc", desc);
  }
  
  public String getPaymentExtdDesc() {
    return info.getStr("extddesc", null);
  }

  public void setPaymentReason(String reason) {
    info.put("extdreason", reason);
  }

  public String getPaymentReason() {
    return info.getStr("extdreason", null);
  }

  public void setPaymentOnBehalfOf(String onBehalfOf) {
    info.put("extdonbehalf", onBehalfOf);
  }

  public String getPaymentOnBehalfOf() {
    return info.getStr("extdonbehalf", null);
  } 

  /**
   * Pairs with getPaymentExtdBookingTxt through the shared extdbkingtxt key.
   */
  public void setPaymentBookingTxt(String bookingText) {
    info.put("extdbkingtxt", bookingText);
  }

  public String getPaymentExtdBookingTxt() {
    return info.getStr("extdbkingtxt", null);
  }

  /**
   * Stores the long value itself, where setDateDue and setDateAvailable store decimal strings.
   * getPaymentDate still reads it with getLong, defaulting to 0.
   */
  public void setPaymentDate(long pmtDate) {
    info.put("pmtdate", pmtDate);
  }

  public long getPaymentDate() {
    return info.getLong("pmtdate",0);
  }

  /**
   * Returns -1 when no category has been stored.
   */
  public int getCategoryID() {
    return info.getInt("categoryid",-1);
  }

  public void setCategoryID(int newCategoryID) {
    info.put("categoryid", newCategoryID);
  }

  /**
   * Two payments match when they are the same object, or when their payment IDs are equal and they
   * share the same list instance. A payment with no ID matches only itself.
   */
  public boolean isSameAs(OnlinePayment payment) {
    // A null argument throws NullPointerException unless this payment's ID is null.
    return payment == this || getPaymentID() != null && getPaymentID().equals(payment.getPaymentID()) 
				&& getPaymentList() == payment.getPaymentList();
  }

}
