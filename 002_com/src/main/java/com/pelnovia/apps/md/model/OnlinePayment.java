/*
 * Wraps one payment stored as a StreamTable, keeping each field under its own short string key and
 * reading it back through typed getters that give a default when the key is absent. Setters for
 * IDs, status, memo and the from-account remove the key on null. The to-account, extended-payee
 * and extended-payment setters pass the value straight to put. The interfaces let a payment stand
 * wherever payee details, a source account or a destination account are expected. The owning list
 * reference is compared in isSameAs and carried over by clone.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

import java.util.Date;

/** 
 * Object for an Online Payment, backed by a StreamTable.
 */
 
public class OnlinePayment 
    implements OnlinePayeeInterface,
               OnlineBankAcctFromInterface,
               OnlineBankAcctToInterface,
               OnlineExtdPayeeInterface,
               Cloneable
{
  /**
   * Owning list, compared by reference in isSameAs.
   */
  private OnlinePaymentList paymentList;
  /**
   * Holds every field; getTable hands this same table to package code, so changes made through
   * either route are shared.
   */
  private StreamTable info;
  
  OnlinePayment(OnlinePaymentList paymentList, StreamTable info) {
    this.paymentList=paymentList;
    this.info=info; 
  }

  OnlinePaymentList getPaymentList() {
    return paymentList;
  }
  
  StreamTable getTable() {
    return info;
  }
  
  /**
   * Rebinding the owner changes which payments isSameAs treats as equal by ID.
   */
  void setPaymentList(OnlinePaymentList paymentList) {
    this.paymentList=paymentList;
  }
  
  @Override
  public Object clone() {
    // The clone gets its own table from deepClone but keeps the same list reference, so isSameAs
    // still matches it to the original when the payment ID is set.
    OnlinePayment toReturn = new OnlinePayment(paymentList,(StreamTable)info.deepClone());
    return toReturn;
  }
  
  public void setPaymentID(String id) {
    // Null removes the key, so getPaymentID then returns null instead of the old ID.
    if(id==null)
      info.remove("pmtid");
    else
      info.put("pmtid",id);
  }
  
  public String getPaymentID() {
    return info.getStr("pmtid",null);
  }

  public void setPayeeListID(String payeeListID) {
    if(payeeListID==null)
      info.remove("payeelstid");
    else
      info.put("payeelstid",payeeListID);
  }
  
  public String getPayeeListID() {
    return info.getStr("payeelstid",null);
  }

  public void setCurrency(String curr) {
    if(curr==null)
      info.remove("curr");
    else
      info.put("curr",curr);
  }
  
  public String getCurrency() {
    return info.getStr("curr",null);
  }
  
  public void setRecurringPmtRef(String pmtRef) {
    if(pmtRef==null)
      info.remove("recpmtref");
    else
      info.put("recpmtref",pmtRef);
  }
  
  public String getRecurringPmtRef() {
    return info.getStr("recpmtref",null);
  }

  public void setCustomerAcct(String custAcct) {
    if(custAcct==null)
      info.remove("custacct");
    else
      info.put("custacct",custAcct);
  }
  
  public String getCustomerAcct() {
    return info.getStr("custacct",null);
  }

  public void setDateDue(long dateDue) {
    // Stored as decimal text (1000 becomes "1000") and read back with getLong, which gives 0 when
    // the key is missing.
    info.put("dtdue",String.valueOf(dateDue));
  }
  
  public long getDateDue() {
    return info.getLong("dtdue",0);
  }

  @Override
  public String toString() {
    // With no due date, getDateDue gives 0, so the epoch start is printed; an unset amount prints
    // as empty text.
    return "OnlinePayment: "+new Date(getDateDue())+" "+getAmount()+"\n  "+info.writeToString();
  }

  /** See getPaymentStatus. */
  public void setPaymentStatus(String statusStr) {
    if(statusStr==null)
      info.remove("pmtstat");
    else
      info.put("pmtstat",statusStr);
  }
  
  /** Returns the payment status, or null if none is set. */
  public String getPaymentStatus() {
    return info.getStr("pmtstat",null);
  }

  /** Sets the type of payment. */
  public void setType(String pmtType) {
    // Null removes the key, and getType then returns null.
    if(pmtType==null)
      info.remove("pmttype");
    else
      info.put("pmttype",pmtType);
  }
  
  public String getType() {
    return info.getStr("pmttype",null);
  }

  /**
   * Check number, if specified and if paying by check.
   */
  public void setCheckNum(String checkNum) {
    if(checkNum==null)
      info.remove("checknum");
    else
      info.put("checknum",checkNum);
  }
  
  public String getCheckNum() {
    return info.getStr("checknum",null);
  }
  
  /**
   * Optional string for the memo line.
   */
  public void setMemo(String memo) {
    if(memo==null)
      info.remove("memo");
    else
      info.put("memo",memo);
  }
  
  public String getMemo() {
    return info.getStr("memo",null);
  }
  
  /** Account number or Account ID from the biller's point of view. */
  public void setBillerReference(String billerRef) {
    if(billerRef==null)
      info.remove("billref");
    else
      info.put("billref",billerRef);
  }
  
  public String getBillerReference() {
    return info.getStr("billref",null);
  }
  
  /** Date the payment will be sent; a negative value removes it. */
  public void setDateAvailable(long date) {
    // Any negative date removes the key, and getDateAvailable then returns -1, so
    // setDateAvailable(-5) reads back as -1.
    if(date<0)
      info.remove("dtavail");
    else
      info.put("dtavail",String.valueOf(date));
  }
  
  public long getDateAvailable() {
    return info.getLong("dtavail",-1);
  }
  
  /** Amount in decimal form. */
  public void setAmount(String amtStr) {
    // Stored as given, with no parsing, no check and no null removal.
    info.put("amt",amtStr);
  }

  public String getAmount() {
    // Defaults to empty text rather than null, so callers and toString get "" when no amount is
    // set.
    return info.getStr("amt","");
  }
  
  /* Functions from OnlineBankAcctToInterface */
  @Override
  public void setHasBankAcctTo(boolean hasBankAcctTo) {
    // The boolean goes to put as is, while dtdue is stored as text; getHasBankAcctTo returns false
    // when the key is unset.
    info.put("hastobnkacct",hasBankAcctTo);
  }
  @Override
  public boolean getHasBankAcctTo() {
    return info.getBoolean("hastobnkacct",false);
  }
  @Override
  public void   setAcctToAcctID(String toBankAccountID) {
    // This setter and the other to-account setters have no null check, so any value, null
    // included, goes straight to put.
    info.put("tobnkacctid",toBankAccountID);
  }
  @Override
  public String getAcctToAcctID() {
    return info.getStr("tobnkacctid",null);
  }
  @Override
  public void   setAcctToBankID(String toBankBankID) {
    info.put("tobnkbnkid",toBankBankID);
  }
  @Override
  public String getAcctToBankID() {
    return info.getStr("tobnkbnkid",null);
  }
  @Override
  public void   setAcctToBranchID(String branchID) {
    info.put("tobnkbrnchid",branchID);
  }
  @Override
  public String getAcctToBranchID() {
    return info.getStr("tobnkbrnchid",null);
  }
  @Override
  public void   setAcctToType(String acctType) {
    info.put("tobnkaccttype",acctType);
  }
  @Override
  public String getAcctToType() {
    return info.getStr("tobnkaccttype",null);
  }
  @Override
  public void   setAcctToKey(String acctKey) {
    info.put("tobnkacctkey",acctKey);
  }
  @Override
  public String getAcctToKey() {
    return info.getStr("tobnkacctkey",null);
  }

  /** Set this to true if your payee has extended bank info. */
  @Override
  public void setHasExtendedAcctToInfo(boolean hasExtdInfo) {
    // Only a flag; the bank name, branch, city and postal fields below are stored whether or not
    // it is true.
    info.put("tobnkhasextdinfo",hasExtdInfo);
  }
  
  @Override
  public boolean getHasExtendedAcctToInfo() {
    return info.getBoolean("tobnkhasextdinfo",false);
  }
  
  /** 
   * Indicates that the user has entered the simplest form of the extended
   * payee information, their name and optional address. 
   */
  @Override
  public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) {
    info.put("hasxtdpayee",hasExtendedInfo);
  }
  
  @Override
  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdpayee",false);
  }

  /** Denormalized name of payee's bank. */
  @Override
  public void   setAcctToBankName(String bankName) {
    info.put("tobnkname",bankName);
  }
  @Override
  public String getAcctToBankName() {
    return info.getStr("tobnkname",null);
  }
  
  /** Denormalized branch name of bank. */
  @Override
  public void   setAcctToBankBranch(String bankBranch) {
    info.put("tobnkbrnch",bankBranch);
  }
  @Override
  public String getAcctToBankBranch() {
    return info.getStr("tobnkbrnch",null);
  }
  
  /** Denormalized bank city. */
  @Override
  public void   setAcctToBankCity(String bankCity) {
    info.put("tobnkcity",bankCity);
  }
  @Override
  public String getAcctToBankCity() {
    return info.getStr("tobnkcity",null);
  }
  
  /** Denormalized bank zip. */
  @Override
  public void   setAcctToBankPostal(String bankPostalCode) {
    info.put("tobnkzip",bankPostalCode);
  }
  @Override
  public String getAcctToBankPostal() {
    return info.getStr("tobnkzip",null);
  }

  /** 
   * ID of the Person-To-Person account at the given bank. 
   */
  @Override
  public void   setAcctToPTTAcctID(String pttAcctID) {
    info.put("tobnkpttacctid",pttAcctID);
  }
  @Override
  public String getAcctToPTTAcctID() {
    return info.getStr("tobnkpttacctid",null);
  }

  /* Functions from OnlineExtdPayeeInterface */
  @Override
  public void setPayeeName(String name) {
    // Extended payee details are kept in this payment's own table under these keys, next to the
    // payee and account fields.
    info.put("name",name);
  }
  @Override
  public String getPayeeName() {
    return info.getStr("name",null);
  }
  @Override
  public void setAddr1(String addr1) {
    info.put("addr1",addr1);
  }
  @Override
  public String getAddr1() {
    return info.getStr("addr1",null);
  }
  @Override
  public void setAddr2(String addr2) {
    info.put("addr2",addr2);
  }
  @Override
  public String getAddr2() {
    return info.getStr("addr2",null);
  }
  @Override
  public void setAddr3(String addr3) {
    info.put("addr3",addr3);
  }
  @Override
  public String getAddr3() {
    return info.getStr("addr3",null);
  }
  @Override
  public void setCity(String city) {
    info.put("city",city);
  }
  @Override
  public String getCity() {
    return info.getStr("city",null);
  }
  @Override
  public void setState(String state) {
    info.put("state",state);
  }
  @Override
  public String getState() {
    return info.getStr("state",null);
  }
  @Override
  public void setPostalCode(String postalcode) {
    info.put("postalcode",postalcode);
  }
  @Override
  public String getPostalCode() {
    return info.getStr("postalcode",null);
  }
  @Override
  public void setCountry(String country) {
    info.put("country",country);
  }
  @Override
  public String getCountry() {
    return info.getStr("country",null);
  }
  @Override
  public void setPhone(String phone) {
    info.put("phone",phone);
  }
  @Override
  public String getPhone() {
    return info.getStr("phone",null);
  }  
  @Override
  public void setDaysToPay(int daysToPay) {
    // The int goes to put as is; getDaysToPay returns -1 when unset, which tells "absent" apart
    // from zero days.
    info.put("daystopay",daysToPay);
  }
  @Override
  public int getDaysToPay() {
    return info.getInt("daystopay",-1);
  }

  /* Functions from OnlinePayeeInterface */

  @Override
  public void setPayeeIDScope(String idScope) {
    // The payee scope and ID, like the from-account fields below, drop their key on null instead
    // of storing it.
    if(idScope==null)
      info.remove("payeeidscope");
    else
      info.put("payeeidscope",idScope);    
  }
  @Override
  public String getPayeeIDScope() {
    return info.getStr("payeeidscope",null);
  }
  @Override
  public void setPayeeID(String id) {
    if(id==null)
      info.remove("payeeid");
    else
      info.put("payeeid",id);    
  }
  @Override
  public String getPayeeID() {
    return info.getStr("payeeid",null);
  }

  /* Functions from OnlineBankAcctFromInterface */

  @Override
  public void   setAcctFromBankID(String bankID) {
    // Null removes the key, so getAcctFromBankID returns null rather than a previous bank ID.
    if(bankID==null)
      info.remove("acctfrombankid");
    else
      info.put("acctfrombankid",bankID);    
  }

  @Override
  public String getAcctFromBankID() {
    return info.getStr("acctfrombankid",null);
  }

  @Override
  public void   setAcctFromBranchID(String branchID) {
    if(branchID==null)
      info.remove("acctfrombranchid");
    else
      info.put("acctfrombranchid",branchID);    
  }

  @Override
  public String getAcctFromBranchID() {
    return info.getStr("acctfrombranchid",null);
  }

  @Override
  public void   setAcctFromAcctID(String acctID) {
    if(acctID==null)
      info.remove("acctfromacctid");
    else
      info.put("acctfromacctid",acctID);    
  }

  @Override
  public String getAcctFromAcctID() {
    return info.getStr("acctfromacctid",null);
  }

  @Override
  public void   setAcctFromType(String acctType) {
    if(acctType==null)
      info.remove("acctfromtype");
    else
      info.put("acctfromtype",acctType);    
  }

  @Override
  public String getAcctFromType() {
    return info.getStr("acctfromtype",null);
  }

  @Override
  public void   setAcctFromKey(String acctKey) {
    if(acctKey==null)
      info.remove("acctfromkey");
    else
      info.put("acctfromkey",acctKey);    
  }

  @Override
  public String getAcctFromKey() {
    return info.getStr("acctfromkey",null);
  }

  /** Set this to true if the payment has extended information. */
  public void setHasExtdPmtInfo(boolean hasExtdInfo) {
    // Only a flag; setPaymentFor and the extended setters below store their values whether or not
    // it is set.
    info.put("hasextdpmt",hasExtdInfo);
  }
  
  public boolean getHasExtdPmtInfo() {
    return info.getBoolean("hasextdpmt",false);
  }

  /** 
   * Purpose of the payment.
   */
  public void setPaymentFor(String paymentFor) {
    // Stored even when null is given, unlike memo or check number, which remove their key.
    info.put("pmtfor",paymentFor);
  }
  
  public String getPaymentFor() {
    return info.getStr("pmtfor",null);
  }

  public void setPaymentExtdDesc(String desc) {
    info.put("extddesc",desc);
  }
  
  public String getPaymentExtdDesc() {
    return info.getStr("extddesc",null);
  }

  public void setPaymentReason(String reason) {
    info.put("extdreason",reason);
  }
  
  public String getPaymentReason() {
    return info.getStr("extdreason",null);
  }

  public void setPaymentOnBehalfOf(String onBehalfOf) {
    info.put("extdonbehalf",onBehalfOf);
  }
  
  public String getPaymentOnBehalfOf() {
    return info.getStr("extdonbehalf",null);
  }

  public void setPaymentBookingTxt(String bookingText) {
    info.put("extdbkingtxt",bookingText);
  }
  
  /**
   * Pairs with setPaymentBookingTxt despite the different name; both use the "extdbkingtxt" key.
   */
  public String getPaymentExtdBookingTxt() {
    return info.getStr("extdbkingtxt",null);
  }

  public void setPaymentDate(long pmtDate) {
    // The long goes to put without the String.valueOf step that setDateDue uses; both are read
    // with getLong, and this one defaults to 0.
    info.put("pmtdate",pmtDate);
  }

  public long getPaymentDate() {
    return info.getLong("pmtdate",0);
  }
  
  /**
   *  Returns the category ID. If there is no category 
   *  ID, then -1 will be returned.
   *  @return Category ID or -1
   */
  public int getCategoryID() {
    return info.getInt("categoryid", -1);
  }
  
  /**
   *  Sets the Category ID.
   *  @param newCategoryID  The Category ID to set
   */
  public void setCategoryID(int newCategoryID) {
    // Any int is stored, including -1, which getCategoryID cannot tell apart from "no category".
    info.put("categoryid", newCategoryID);
  }

  public boolean isSameAs(OnlinePayment payment) {
    // The same object matches at once. Otherwise both need the same non-null payment ID and the
    // very same list object, so a payment without an ID equals only itself, and copies held by
    // different lists never match.
    return payment == this ||
        (getPaymentID() != null && getPaymentID().equals(payment.getPaymentID()) &&
            getPaymentList() == payment.getPaymentList());
  }
}
