/*
 * Keeps an online account's setup details in one StreamTable, with each setter putting a value
 * under one of the key constants and each getter reading it back with a default. Missing entries
 * read as an empty string for description and phone, null for the other strings, false for every
 * flag and -1 for the message type. The table passed to the package-private constructor is kept,
 * not copied, so writes made here show up in that table for whoever handed it in.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

/**
 * Class for encapsulating account setup info
 */
public class OnlineAccountInfo
{
  // DB keys used for online bank accounts
  static final String K_DESC = "desc";
  /**
   * These strings are the names under which values sit in the table; changing one means entries
   * stored under the old name are no longer found by the getters.
   */
  static final String K_PHONE = "phone";
  static final String K_IS_BANK = "is_bank_acct";
  static final String K_IS_CC = "is_cc_acct";
  static final String K_IS_BP = "is_bp_acct";
  static final String K_IS_INV = "is_inv_acct";
  static final String K_ROUTING_NUM = "routing_num";
  static final String K_BRANCH_ID = "branch_id";
  static final String K_ACCT_NUM = "account_num";
  static final String K_ACCT_TYPE = "account_type";
  static final String K_ACCT_MSG_TYPE = "msg_type";
  static final String K_ACCT_KEY = "account_key";
  static final String K_TXN_DL = "has_txn_dl";
  static final String K_XFR_FROM = "has_xfr_from";
  static final String K_XFR_TO = "has_xfr_to";
  static final String K_IS_ACTIVE = "is_active";
  static final String K_IS_PENDING = "is_pending";
  static final String K_IS_AVAILABLE = "is_avail";
  static final String K_INV_PROD_TYPE = "invst_type";
  static final String K_INV_PROD_CHK = "invst_chkng";
  static final String K_INV_ACCT_TYPE = "invst_atype";
  static final String K_INV_OPT_LVL = "invst_optlvl";
  static final String K_INV_BROKER_ID = "invst_bkrid";

  /**
   * Package-visible, so other classes in this package can reach the table directly; after either
   * constructor it is never null.
   */
  StreamTable info;

  OnlineAccountInfo(StreamTable baseInfo) {
    info = baseInfo;
    // A null table is replaced with an empty one so later get and put calls always have a table to
    // work on.
    if (info==null) {
      info = new StreamTable();
    }
  }

  /**
   * Starts with an empty table, so every getter returns its default until a setter runs.
   */
  public OnlineAccountInfo() {
    info = new StreamTable();
  }

  public void setDescription(String desc) {
    info.put(K_DESC, desc);
  }

  public String getDescription() {
    // Defaults to an empty string rather than null, so toString can append it safely.
    return info.getStr(K_DESC, "");
  }

  public void setPhone(String phone)
  {
    info.put(K_PHONE, phone);
  }

  public String getPhone()
  {
    return info.getStr(K_PHONE, "");
  }

  public boolean isBankAccount()
  {
    // With nothing stored, all four type flags read false, so an account may report no type at
    // all.
    return info.getBoolean(K_IS_BANK, false);
  }

  public void setIsBankAccount(boolean isBankAcct)
  {
    info.put(K_IS_BANK, isBankAcct);
  }

  public boolean isCCAccount()
  {
    return info.getBoolean(K_IS_CC, false);

  }

  public void setIsCCAccount(boolean isCCAcct)
  {
    info.put(K_IS_CC, isCCAcct);
  }

  public boolean isBillpayAccount()
  {
    return info.getBoolean(K_IS_BP, false);
  }

  public void setIsBillpayAccount(boolean isBPAcct)
  {
    info.put(K_IS_BP, isBPAcct);
  }

  public boolean isInvestmentAccount()
  {
    return info.getBoolean(K_IS_INV, false);
  }

  public void setIsInvestmentAccount(boolean isInvAcct)
  {
    info.put(K_IS_INV, isInvAcct);
  }

  public void setRoutingNumber(String bankID) {
    info.put(K_ROUTING_NUM, bankID);
  }

  public String getRoutingNumber() {
    // Returns null when no routing number has been stored, so callers must check before using it.
    return info.getStr(K_ROUTING_NUM, null);
  }

  public void setBranchID(String branchID) {
    info.put(K_BRANCH_ID, branchID);
  }

  public String getBranchID() {
    return info.getStr(K_BRANCH_ID, null);
  }

  public void setAccountNumber(String acctNum) {
    info.put(K_ACCT_NUM, acctNum);
  }

  public String getAccountNumber() {
    return info.getStr(K_ACCT_NUM, null);
  }

  public void setAccountType(String newType) {
    info.put(K_ACCT_TYPE, newType);
  }

  public String getAccountType()
  {
    return info.getStr(K_ACCT_TYPE, null);
  }

  /**
   * Sets the account message type to use when communicating with the server
   * @param type the message type
   */
  public void setAccountMessageType(int type)
  {
    // Stored as an int, so read it back with getAccountMessageType, which uses the int getter.
    info.put(K_ACCT_MSG_TYPE, type);
  }

  public int getAccountMessageType()
  {
    // -1 stands for no message type stored; a stored value, even 0, is returned as it is.
    return info.getInt(K_ACCT_MSG_TYPE, -1);
  }

  public void setAccountKey(String acctKey) {
    info.put(K_ACCT_KEY, acctKey);
  }

  public String getAccountKey() {
    return info.getStr(K_ACCT_KEY, null);
  }

  /**
   * Download and transfer abilities all default to false, so an entry without them allows none of
   * these actions.
   */
  public boolean getHasTxnDownload() {
    return info.getBoolean(K_TXN_DL, false);
  }

  public void setHasTxnDownload(boolean newVal) {
    info.put(K_TXN_DL, newVal);
  }

  public boolean getCanXfrFrom() {
    return info.getBoolean(K_XFR_FROM, false);
  }

  public void setCanXfrFrom(boolean newVal) {
    info.put(K_XFR_FROM, newVal);
  }

  public boolean getCanXfrTo() {
    return info.getBoolean(K_XFR_TO, false);
  }

  public void setCanXfrTo(boolean newVal) {
    info.put(K_XFR_TO, newVal);
  }

  /**
   * Active, pending and available are three separate flags; setting one does not change the
   * others.
   */
  public boolean isActive() {
    return info.getBoolean(K_IS_ACTIVE, false);
  }

  public void setIsActive(boolean newVal) {
    info.put(K_IS_ACTIVE, newVal);
  }

  public boolean isPending() {
    return info.getBoolean(K_IS_PENDING, false);
  }

  public void setIsPending(boolean newVal) {
    info.put(K_IS_PENDING, newVal);
  }

  public boolean isAvailable() {
    return info.getBoolean(K_IS_AVAILABLE, false);
  }

  public void setIsAvailable(boolean newVal) {
    info.put(K_IS_AVAILABLE, newVal);
  }

  public void setInvestmentProductType(String prodType) {
    info.put(K_INV_PROD_TYPE, prodType);
  }

  public String getInvestmentProductType() {
    return info.getStr(K_INV_PROD_TYPE, null);
  }

  public void setInvestmentWithChecking(boolean newVal) {
    info.put(K_INV_PROD_CHK, newVal);
  }

  public boolean getInvestmentWithChecking() {
    return info.getBoolean(K_INV_PROD_CHK, false);
  }

  public void setInvestmentAccountType(String acctType) {
    info.put(K_INV_ACCT_TYPE, acctType);
  }

  public String getInvestmentAccountType() {
    return info.getStr(K_INV_ACCT_TYPE, null);
  }

  public void setInvestmentOptionLevel(String optLvl) {
    info.put(K_INV_OPT_LVL, optLvl);
  }

  public String getInvestmentOptionLevel() {
    return info.getStr(K_INV_OPT_LVL, null);
  }

  public void setInvestmentBrokerID(String bkrID) {
    info.put(K_INV_BROKER_ID, bkrID);
  }

  public String getInvestmentBrokerID() {
    return info.getStr(K_INV_BROKER_ID, null);
  }

  /**
   * Convenience method to generate the name for the account.  We use the 
   * format of "description account number", trimmed.
   * @return name of the account
   */
  @Override
  public String toString()
  {
    // Trimming removes the joining space when the description is empty, so an empty description
    // with account number "1234" yields "1234".
    return (getDescription()+" "+getAccountNumber()).trim();
  }
}
