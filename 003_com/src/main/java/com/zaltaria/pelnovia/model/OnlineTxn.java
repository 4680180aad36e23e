/*
 * Represents one downloaded online transaction as a thin view over a SyncRecord key-value store.
 * Each getter reads a short string key and supplies a default when the key is absent, and each
 * setter writes that key. getAmount derives a signed amount from the stored amount and the
 * lower-cased transaction type, using static per-account-type tables, unless the global
 * PREFER_AMT_SIGN_TO_TXN_TYPE flag turns that off. Dates are written as yyyymmdd ints under a key
 * with an "-int" suffix and read back with a fallback to a long millisecond value under the bare
 * key. isSameAs matches transactions by FI transaction id, containsSameFields compares stored
 * contents, and toSerializedString copies the record into a StreamTable.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Object that represents an Online Banking Transaction.  All fields are stored in an underlying SyncRecord.
 */
public class OnlineTxn implements OnlinePayeeInterface, OnlineBankAcctToInterface, OnlineCCAcctToInterface {

  /**
   * Values stored under "ptype". getProtocolType returns PROTO_TYPE_OFX when the key was never
   * set, so a record with no protocol counts as OFX.
   */
  public  static final int 		PROTO_TYPE_OFX = 1;
  public  static final int 		PROTO_TYPE_QIF = 2;
  
  public  static final String	QIF_FI_ID		= "qif";

  /**
   * Values stored under "cxnaction". getCorrectionAction defaults to 0, which is CORRECTION_NONE,
   * so an unset record reads as uncorrected.
   */
  public  static final int   CORRECTION_NONE    = 0;
  public  static final int   CORRECTION_REPLACE = 1;
  public  static final int   CORRECTION_DELETE  = 2;
  
  /**
   * Values stored under "lstat". getLocalStatus defaults to 0, so a record that was never given a
   * status reads as STATUS_NEW.
   */
  public  static final int   STATUS_NEW         	= 0;
  public  static final int   STATUS_ACCEPTED    	= 1;

  /**
   * String ids for investment transaction types, stored under "invst.txntype".
   * resolveInvestmentTxnType compares against the literal "xfr", which equals INVEST_TXN_TRANSFER.
   */
  public  static final String   INVEST_TXN_BANK      = "bank"; // Bank sent inv txn, without a buy or sell
  public  static final String   INVEST_TXN_TRANSFER  = "xfr"; // Transfer shares
  public  static final String   INVEST_TXN_SPLIT     = "split"; // A stock split.
  public  static final String   INVEST_TXN_SELL      = "sell"; // A stock/mutual fund sale.
  public  static final String   INVEST_TXN_BUY       = "buy";
  public  static final String   INVEST_TXN_DIVIDEND  = "div"; // Dividend income.
  public  static final String   INVEST_TXN_NULL      = "null";
  public  static final String   INVEST_TXN_MISCEXP   = "miscexp"; // Misc. Expense
  public  static final String   INVEST_TXN_MISCINC   = "miscinc"; // Misc. Income
  
  
  /**
   * Transaction types whose negative stored amount is flipped to positive. The static block gives
   * only CREDIT_CARD an entry, so for every other account type the lookup returns null and a
   * negative amount keeps its sign.
   */
  private static HashMap<Account.AccountType, List<String>> accountTypesToPositiveTxnTypes = new HashMap<Account.AccountType, List<String>>();
  
  /**
   * Transaction types whose positive stored amount is flipped to negative. Each account type gets
   * an entry, and the lists hold lower-case strings because getAmount lower-cases and trims the
   * stored type before looking it up.
   */
  private static HashMap<Account.AccountType, List<String>> accountTypesToNegativeTxnTypes = new HashMap<Account.AccountType, List<String>>();
  
  /**
   * Static and mutable, so it affects every instance at once. When true, getAmount returns the
   * stored "amt" unchanged and ignores the transaction type and the account type.
   */
  public  static boolean  PREFER_AMT_SIGN_TO_TXN_TYPE = false;
  
  /**
   * Holds every persisted field of this transaction. The constructor keeps the passed record by
   * reference, so the setters here write straight into the caller's SyncRecord, and getTable hands
   * out the same live object.
   */
  private SyncRecord info;
  /**
   * Kept only in this object and never written to info, so containsSameFields and
   * toSerializedString do not see it.
   */
  private boolean allowDuplicates = false;

  static {
    // Every account type is given ["debit"] first, and CREDIT_CARD is then overwritten below.
    // Reversing this order would let the loop replace the credit-card list with plain ["debit"].
    for (Account.AccountType acctType : Account.AccountType.values()) {
      accountTypesToNegativeTxnTypes.put(acctType, Arrays.asList("debit"));
    }
    accountTypesToPositiveTxnTypes.put(Account.AccountType.CREDIT_CARD, Arrays.asList("credit"));
    accountTypesToNegativeTxnTypes.put(Account.AccountType.CREDIT_CARD, Arrays.asList("charge", "debit"));
  }

  public OnlineTxn() {
    // The no-argument constructor backs the transaction with a fresh, empty SyncRecord, so every
    // getter returns its default until a setter runs.
    this(new SyncRecord());
  }

  public OnlineTxn(SyncRecord info) {
    this.info = info;
  }

  public OnlineTxn(OnlineTxnList txnList, SyncRecord info) {
    // The txnList argument is not stored, and only the record is kept.
    this(info);
  }

  public OnlineTxn(OnlineTxnList txnList, StreamTable info) {
    // Converts the StreamTable form into a SyncRecord through SyncRecord.createFrom before
    // wrapping it.
    this(SyncRecord.createFrom(info));
  }

  /**
   * Returns true when both records hold the same keys with the same string values, ignoring
   * original data, the FI txn id and the two correction keys. For example, two downloads of one
   * transaction that differ only in "fitxnid" and "orig_data" match. A record that has an extra
   * "memo" key does not match.
   */
  public boolean containsSameFields(OnlineTxn otherTxn) {
    if (otherTxn == null) return false;
    List<String> myKeys = new ArrayList<String>(info.keySet());
    List<String> otherKeys = new ArrayList<String>(otherTxn.info.keySet());
    // List.remove(Object) does nothing when the key is missing, so records lacking any of these
    // four keys are still compared fairly.
    myKeys.remove("orig_data");
    myKeys.remove("fitxnid");
    myKeys.remove("cxnfitxnid");
    myKeys.remove("cxnaction");

    otherKeys.remove("orig_data");
    otherKeys.remove("fitxnid");
    otherKeys.remove("cxnfitxnid");
    otherKeys.remove("cxnaction");

    // keySet order can differ between two records, so both lists are sorted before the ordered
    // List.equals comparison.
    Collections.sort(myKeys);
    Collections.sort(otherKeys);
    if (!myKeys.equals(otherKeys)) return false;
    for (String myKey : myKeys) {
      // The key sets are already known to be equal at this point, so this loop only has to check
      // values, and each value is read as a string.
      if (!(otherTxn.info.getStr(myKey, "")).equals(info.getStr(myKey, ""))) {
        return false;
      }
    }

    // if we get here the two transactions contain the same fields, which is all that matters!
    return true;
  }

  public void setAllowDuplicateIDs(boolean val) {
    allowDuplicates = val;
  }

  public boolean getAllowDuplicateIDs() {
    return allowDuplicates;
  }

  /**
   * Package-private access to the live backing record, not a copy, for collaborating classes in
   * this package.
   */
  SyncRecord getTable() {
    return this.info;
  }

  public int getProtocolType() {
    return info.getInt("ptype", PROTO_TYPE_OFX);
  }

  public void setProtocolType(int protocolType) {
    info.put("ptype", protocolType);
  }

  public int getLocalStatus() {
    return info.getInt("lstat", 0);
  }

  public void setLocalStatus(int localStatus) {
    info.put("lstat", localStatus);
  }

  public void setName(String name) {
    info.put("name", name);
  }

  public String getName() {
    String nm = info.getString("name", "");
    // A name that is empty or only whitespace counts as missing, and the memo is returned instead.
    // For example, a name of "  " with memo "ATM" gives "ATM". getMemo defaults to "", so the
    // result is never null here.
    if (nm.trim().length() > 0) {
      return nm;
    } else {
      return getMemo();
    }
  }

  public void setAmount(long amount) {
    info.put("amt", amount);
  }

  public long getAmount() {
    return getAmount(null);
  }
  
  /**
   * Takes the stored "amt" and may negate it according to the account type of contextAccount. For
   * a bank account, amt 500 with txntype " DEBIT" becomes "debit", which is in the negative list,
   * so the result is -500. For a credit card, amt -300 with txntype "credit" gives 300. An amount
   * of 0 matches neither branch and is returned as 0. The stored value itself is never changed.
   */
  public long getAmount(Account contextAccount) {
    long amt = info.getLong("amt", 0);
    String txnType = getTxnType().toLowerCase().trim();
    if (!PREFER_AMT_SIGN_TO_TXN_TYPE) {
      if (amt > 0) {
        // A null context account is treated as a bank account, which is the case used by
        // getAmount() and toString.
        List<String> negTxnTypes = accountTypesToNegativeTxnTypes.get(contextAccount == null ? Account.AccountType.BANK : contextAccount.getAccountType());
        if (negTxnTypes != null) {
          if (negTxnTypes.contains(txnType)) {
            amt = -amt;
          }
        }
      }
      else if (amt < 0) {
        // Only CREDIT_CARD has a positive-type list, so for any other account type the lookup is
        // null and a negative amount is returned as stored.
        List<String> posTxnTypes = accountTypesToPositiveTxnTypes.get(contextAccount == null ? Account.AccountType.BANK : contextAccount.getAccountType());
        if (posTxnTypes != null) {
          if (posTxnTypes.contains(txnType)) {
            amt = -amt;
          }
        }
      }
    }
    return amt;
  }
  
  public void setMemo(String memo) {
    info.put("memo", memo);
  }

  public String getMemo() {
    return info.getString("memo", "");
  }

  public void setCategoryName(String newCategory) {
    info.put("category", newCategory);
  }

  public String getCategoryName() {
    return info.getString("category", "");
  }

  /**
   * Stores only the "-int" form. Any legacy long value under the bare key stays in place, but the
   * getters prefer the "-int" key, so the new value wins.
   */
  private void setDate(String key, long longVal) {
    info.put(key + "-int", DateUtil.convertLongDateToInt(longVal));
  }

  private void setDateInt(String key, int date) {
    info.put(key + "-int", date);
  }

  private long getDate(String key) {
    if (info.containsKey(key + "-int")) {
      // The 19700101 default cannot be used here, because the key was just checked to exist. The
      // stored int is converted back to a Date and then to milliseconds.
      return DateUtil.convertIntDateToLong(info.getInt(key + "-int", 19700101)).getTime();
    }
    // A legacy record may keep millis under the bare key. If neither form is present, the result
    // is 0.
    return info.getLong(key, 0);
  }

  private int getDateInt(String key) {
    if (info.containsKey(key + "-int")) {
      // The same key preference as getDate, but this returns the int directly without a
      // conversion.
      return info.getInt(key + "-int", 19700101);
    }
    // With neither key present, this converts 0 millis, so callers get whatever int DateUtil
    // produces for the epoch.
    return DateUtil.convertLongDateToInt(info.getLong(key, 0));
  }

  //============================================================================================================
  // The default date is the posted date if one exists, otherwise the initiated date.
  // When the Txn was originally generated before posting, dtpstd does not exist.
  
  public int getDate() {
    // The posted date is used when it exists in either storage form, even if its value is 0.
    if (info.containsKey("dtpstd-int") || info.containsKey("dtpstd")) {
      return this.getDatePostedInt();
    } else {
      return this.getDateInitiatedInt();
    }
  }

  //============================================================================================================
  
  // Date the client initiated the transaction.
  public void setDateInitiatedInt(int dateInitiated) {
    setDateInt("dtinit", dateInitiated);
  }

  public void setDateInitiated(long dateInitiated) {
    setDate("dtinit", dateInitiated);
  }

  public long getDateInitiated() {
    return getDate("dtinit");
  }

  public int getDateInitiatedInt() {
    return getDateInt("dtinit");
  }

  //============================================================================================================

  // Date the transaction posted to the account.
  public void setDatePostedInt(int datePosted) {
    setDateInt("dtpstd", datePosted);
  }

  public void setDatePosted(long datePosted) {
    setDate("dtpstd", datePosted);
  }

  public long getDatePosted() {
    return getDate("dtpstd");
  }

  public int getDatePostedInt() {
    return getDateInt("dtpstd");
  }

  //============================================================================================================

  // Get the sort date: the posted date if it is after 1971-01-01, otherwise the initiated date
  public int getSortDateInt() {
    // A posted value not above 19710101, such as one derived from a missing date, is treated as
    // unset, and the initiated date is used instead.
    int dt = this.getDatePostedInt();
    return dt > 19710101 ? dt : this.getDateInitiatedInt();
  }

  public int getTradeDateInt() {
    // The reverse preference of getSortDateInt: the initiated date wins when it is set, otherwise
    // the posted date is used.
    int dt = this.getDateInitiatedInt();
    return dt > 19710101 ? dt : this.getDatePostedInt();
  }
  //============================================================================================================

  // The date in which funds are available in the account.
  public void setDateAvailableInt(int dateAvail) {
    setDateInt("dtavail", dateAvail);
  }

  public void setDateAvailable(long dateAvail) {
    setDate("dtavail", dateAvail);
  }

  public long getDateAvailable() {
    return getDate("dtavail");
  }

  public long getDateAvailableInt() {
    // Widens the int yyyymmdd value to long, so the result is still in date-int form and not in
    // milliseconds, unlike getDateAvailable.
    return getDateInt("dtavail");
  }

  //============================================================================================================
  
  public void setTxnType(String txnType) {
    info.put("txntype", txnType);
  }

  public String getTxnType() {
    // The type is stored as given, including its case. Only getAmount lower-cases and trims it,
    // when it looks the type up in the sign tables.
    return info.getString("txntype", "");
  }

  public void setFITxnId(String fiTxnId) {
    info.put("fitxnid", fiTxnId);
  }

  public String getFITxnId() {
    // Defaults to "", so isSameAs treats a transaction without an id as matching nothing.
    return info.getString("fitxnid", "");
  }

  public void setCorrectedFITxnID(String correctsFITxnID) {
    info.put("cxnfitxnid", correctsFITxnID);
  }

  public String getCorrectedFITxnID() {
    // Unlike getFITxnId, this returns null rather than "" when unset, so callers must check for
    // null.
    return info.getString("cxnfitxnid", null);
  }

  public void setCorrectionAction(int correctionAction) {
    info.put("cxnaction", correctionAction);
  }

  public int getCorrectionAction() {
    // Compare the result with the CORRECTION_ constants.
    return info.getInt("cxnaction", 0);
  }

  public void setServerTxnID(String serverTxnID) {
    info.put("svrtxnid", serverTxnID);
  }

  public String getServerTxnID() {
    return info.getString("svrtxnid", null);
  }

  public void setRefNum(String refNum) {
    info.put("refnum", refNum);
  }

  public String getRefNum() {
    return info.getString("refnum", null);
  }

  public void setSIC(String sic) {
    info.put("sic", sic);
  }

  public String getSIC() {
    return info.getString("sic", null);
  }

  public void setPayeeID(String payeeID) {
    info.put("payeeid", payeeID);
  }

  public String getPayeeID() {
    return info.getString("payeeid", null);
  }

  public void setCheckNum(String checkNum) {
    info.put("chknum", checkNum);
  }

  public String getCheckNum() {
    // Defaults to "" while most optional string fields here default to null.
    return info.getString("chknum", "");
  }

  public String getFIID() {
    return info.getString("fi_id", null);
  }
  
  public void setFIID(String fiID) {
    info.put("fi_id", fiID);
  }  

  //============================================================================================================
  // implementation of the Bank Account To structure defined by OnlineBankAcctToInterface

  @Override
  public void setHasBankAcctTo(boolean hasBankAcctTo) {
    // The presence flag and the to-account fields below are stored separately, so setting an
    // account id does not set this flag.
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

  //============================================================================================================
  // implementation of the extended Account To info defined by OnlineBankAcctToInterface

  @Override
  public void setHasExtendedAcctToInfo(boolean hasExtdInfo) {
    // A separate flag for the extended bank details that follow, kept independently of
    // hastobnkacct.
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

  //============================================================================================================
  // implementation of OnlineCCAcctToInterface

  @Override
  public void setHasCCAcctTo(boolean hasCCAcctTo) {
    // Flag for the credit-card destination. It is not linked to the bank to-account flag above.
    info.put("hastoccacct", hasCCAcctTo);
  }

  @Override
  public boolean getHasCCAcctTo() {
    return info.getBoolean("hastoccacct", false);
  }

  @Override
  public void setToCCAccountNum(String toCCAccountNum) {
    info.put("toccacctnum", toCCAccountNum);
  }

  @Override
  public String getTOCCAccountNum() {
    return info.getString("toccacctnum", null);
  }

  //============================================================================================================
  // implementation of the payee structure defined by OnlinePayeeInterface

  // Name of the payee in the transaction.
  @Override
  public void setPayeeName(String name) {
    // Writes the same "name" key as setName, so the payee name and the transaction name are one
    // stored value. getPayeeName returns null when the key is unset, while getName falls back to
    // the memo.
    info.put("name", name);
  }

  @Override
  public String getPayeeName() {
    return info.getString("name", null);
  }

  @Override
  public void setAddr1(String addr1) {
    info.put("addr1", addr1);
  }

  @Override
  public String getAddr1() {
    return info.getString("addr1", null);
  }

  @Override
  public void setAddr2(String addr2) {
    info.put("addr2", addr2);
  }

  @Override
  public String getAddr2() {
    return info.getString("addr2", null);
  }

  @Override
  public void setAddr3(String addr3) {
    info.put("addr3", addr3);
  }

  @Override
  public String getAddr3() {
    return info.getString("addr3", null);
  }

  @Override
  public void setCity(String city) {
    info.put("city", city);
  }

  @Override
  public String getCity() {
    return info.getString("city", null);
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

  //============================================================================================================
  // implementation of the extended payee info defined by OnlinePayeeInterface

  @Override
  public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) {
    // Flag for the extended payee fields below, stored under its own key.
    info.put("hasxtdinfo", hasExtendedInfo);
  }

  @Override
  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdinfo", false);
  }

  @Override
  public void setDaysToPay(int daysToPay) {
    info.put("daystopay", daysToPay);
  }

  @Override
  public int getDaysToPay() {
    // Returns -1 when unset, so 0 remains a real "pay today" value distinct from "unknown".
    return info.getInt("daystopay", -1);
  }

  @Override
  public void setPayeeIDScope(String idScope) {
    info.put("payeeidscope", idScope);
  }

  @Override
  public String getPayeeIDScope() {
    return info.getString("payeeidscope", null);
  }

  // ============================================================================================================
  // INVESTMENT ACCOUNT only
  // ============================================================================================================

  public String getSubAccountFund() {
    // The investment fields all share the "invst." key prefix and default to "" for strings, 0 for
    // longs and false for booleans.
    return info.getString("invst.subaccfund", "");
  }

  public void setSubAccountFund(String newSubAcctFund) {
    info.put("invst.subaccfund", newSubAcctFund);
  }

  public String getOFXTxnType() {
    return info.getString("invst.ofxtxntype", "");
  }

  public void setOFXTxnType(String txnType) {
    info.put("invst.ofxtxntype", txnType);
  }

  public String getSecurityID() {
    return info.getString("invst.securityid", "");
  }

  public void setSecurityID(String securityID) {
    info.put("invst.securityid", securityID);
  }

  public String getSecurityIDType() {
    return info.getString("invst.securityidtype", "");
  }

  public void setSecurityIDType(String securityIDType) {
    info.put("invst.securityidtype", securityIDType);
  }

  public boolean getReinvest() {
    return info.getBoolean("invst.reinvest", false);
  }

  public void setReinvest(boolean reinvest) {
    info.put("invst.reinvest", reinvest);
  }

  public String getInvestTxnType() {
    return info.getString("invst.txntype", "");
  }

  public void setInvestTxnType(String txnTypeID) {
    info.put("invst.txntype", txnTypeID);
  }

  /**
   * The investment action of this downloaded txn: the stored type id, a transfer resolved by its
   * direction and a reinvested dividend as DIVIDEND_REINVEST; null when none applies (e.g. a split).
   */
  public InvestTxnType resolveInvestmentTxnType() {
    String typeID = getInvestTxnType();
    // Only the exact lower-case "xfr" is checked here. The direction is compared
    // case-insensitively, so "out" or "OUT" give SELL_XFER, and any other value, including an
    // empty one, gives BUY_XFER.
    if ("xfr".equals(typeID)) {
      return "OUT".equalsIgnoreCase(getTransferDirection()) ? InvestTxnType.SELL_XFER : InvestTxnType.BUY_XFER;
    }
    InvestTxnType type = InvestTxnType.txnTypeForStringID(typeID);
    // A dividend carrying the reinvest flag becomes DIVIDEND_REINVEST. Without the flag, the plain
    // DIVIDEND from the lookup is returned.
    if (type == InvestTxnType.DIVIDEND && getReinvest()) {
      return InvestTxnType.DIVIDEND_REINVEST;
    }
    return type;
  }

  public String getIncomeType() {
    return info.getString("invst.inctype", "");
  }

  public void setIncomeType(String incomeType) {
    info.put("invst.inctype", incomeType);
  }

  public String getSubAccountType() {
    return info.getString("invst.subaccttype", "");
  }

  public void setSubAccountType(String subAcctType) {
    info.put("invst.subaccttype", subAcctType);
  }

  public String getNumShares() {
    // Share counts, prices and split ratios are kept as strings, while money fields such as
    // commission, fees and total amount are kept as long values.
    return info.getString("invst.numshares", "");
  }

  public void setNumShares(String numShares) {
    info.put("invst.numshares", numShares);
  }

  public String getSharePrice() {
    return info.getString("invst.shareprice", "");
  }

  public void setSharePrice(String price) {
    info.put("invst.shareprice", price);
  }

  public long getAvgCostBasis() {
    return info.getLong("invst.avgcostbasis", 0);
  }

  public void setAvgCostBasis(long costBasis) {
    info.put("invst.avgcostbasis", costBasis);
  }

  public String getTransferDirection() {
    return info.getString("invst.xferdir", "");
  }

  public void setTransferDirection(String dir) {
    info.put("invst.xferdir", dir);
  }

  public String getPositionType() {
    return info.getString("invst.postype", "");
  }

  public void setPositionType(String positionType) {
    info.put("invst.postype", positionType);
  }

  public int getDatePurchasedInt() {
    // The purchase date uses the same "-int" and bare-key scheme as the other dates, under the
    // "invst.dtpurchase" prefix.
    return getDateInt("invst.dtpurchase");
  }

  public void setDatePurchasedInt(int dt) {
    setDateInt("invst.dtpurchase", dt);
  }

  public String getStockSplitOldUnits() {
    return info.getString("invst.splitoldunits", "");
  }

  public void setStockSplitOldUnits(String oldUnits) {
    info.put("invst.splitoldunits", oldUnits);
  }

  public String getStockSplitNewUnits() {
    return info.getString("invst.splitnewunits", "");
  }

  public void setStockSplitNewUnits(String newUnits) {
    info.put("invst.splitnewunits", newUnits);
  }

  public String getStockSplitNumerator() {
    return info.getString("invst.splitnumerator", "");
  }

  public void setStockSplitNumerator(String numer) {
    info.put("invst.splitnumerator", numer);
  }

  public String getStockSplitDenominator() {
    return info.getString("invst.splitdenominator", "");
  }

  public void setStockSplitDenominator(String denom) {
    info.put("invst.splitdenominator", denom);
  }

  public String getStockSplitExtraCash() {
    return info.getString("invst.splitextra", "");
  }

  public void setStockSplitExtraCash(String extraCash) {
    info.put("invst.splitextra", extraCash);
  }

  public String getMarkDown() {
    return info.getString("invst.markdown", "");
  }

  public void setMarkDown(String priceMarkDown) {
    info.put("invst.markdown", priceMarkDown);
  }

  public long getCommission() {
    return info.getLong("invst.commission", 0);
  }

  public void setCommission(long commission) {
    info.put("invst.commission", commission);
  }

  public long getTaxes() {
    return info.getLong("invst.taxes", 0);
  }

  public void setTaxes(long taxes) {
    info.put("invst.taxes", taxes);
  }

  public long getFees() {
    return info.getLong("invst.fees", 0);
  }

  public void setFees(long fees) {
    info.put("invst.fees", fees);
  }

  public long getLoad() {
    return info.getLong("invst.load", 0);
  }

  public void setLoad(long load) {
    info.put("invst.load", load);
  }

  public long getWitholding() {
    return info.getLong("invst.withholding", 0);
  }

  public void setWitholding(long withholding) {
    info.put("invst.withholding", withholding);
  }

  public boolean getTaxExempt() {
    return info.getBoolean("invst.taxexempt", false);
  }

  public void setTaxExempt(boolean taxExempt) {
    info.put("invst.taxexempt", taxExempt);
  }

  public long getTotalAmount() {
    return info.getLong("invst.totalamt", 0);
  }

  public void setTotalAmount(long amount) {
    info.put("invst.totalamt", amount);
  }

  public long getGain() {
    return info.getLong("invst.gain", 0);
  }

  public void setGain(long gain) {
    info.put("invst.gain", gain);
  }

  public String getSellType() {
    return info.getString("invst.selltype", "");
  }

  public void setSellType(String sellType) {
    info.put("invst.selltype", sellType);
  }

  public String getSharesPerContract() {
    return info.getString("invst.sharespercontract", "");
  }

  public void setSharesPerContract(String shares) {
    info.put("invst.sharespercontract", shares);
  }

  public String getRelatedTradeID() {
    return info.getString("invst.reltradeid", "");
  }

  public void setRelatedTradeID(String relatedID) {
    info.put("invst.reltradeid", relatedID);
  }

  public String getRelatedTradeType() {
    return info.getString("invst.reltradetype", "");
  }

  public void setRelatedTradeType(String tradeType) {
    info.put("invst.reltradetype", tradeType);
  }

  public String getSecuredOption() {
    return info.getString("invst.securedoption", "");
  }

  public void setSecuredOption(String securedOption) {
    info.put("invst.securedoption", securedOption);
  }

  public String getSellReason() {
    return info.getString("invst.sellreason", "");
  }

  public void setSellReason(String sellReason) {
    info.put("invst.sellreason", sellReason);
  }

  public long getAccruedInterest() {
    return info.getLong("invst.accruedinterest", 0);
  }

  public void setAccruedInterest(long interest) {
    info.put("invst.accruedinterest", interest);
  }

  public String getSubAccountTo() {
    return info.getString("invst.subacctto", "");
  }

  public void setSubAccountTo(String subAcctTo) {
    info.put("invst.subacctto", subAcctTo);
  }

  public String getSubAccountFrom() {
    return info.getString("invst.subacctfrom", "");
  }

  public void setSubAccountFrom(String subAcctFrom) {
    info.put("invst.subacctfrom", subAcctFrom);
  }

  public String getOptionAction() {
    return info.getString("invst.optaction", "");
  }

  public void setOptionAction(String optAction) {
    info.put("invst.optaction", optAction);
  }

  public String getMarkUp() {
    return info.getString("invst.markup", "");
  }

  public void setMarkUp(String markup) {
    info.put("invst.markup", markup);
  }

  public String getBuyType() {
    return info.getString("invst.buytype", "");
  }

  public void setBuyType(String buyType) {
    info.put("invst.buytype", buyType);
  }

  //============================================================================================================

  public void setOriginalForm(String s) {
    // "orig_data" is one of the keys that containsSameFields skips, so storing the raw source
    // never affects content matching.
    info.put("orig_data", s);
  }

  public String getOriginalForm() {
    return info.getString("orig_data", null);
  }

  @Override
  public String toString() {
    // The amount is shown with bank-account sign rules, and the name falls back to the memo when
    // blank.
    return getFITxnId() + " " + getDatePostedInt() + " " + getName() + " " + getAmount(null);
  }

  public boolean isSameAs(OnlineTxn txn) {
    // Identity is checked first, so an object always matches itself even when its FI txn id is
    // blank.
    if (txn == this) return true;
    String fiTxnID = getFITxnId();
    // A blank id never matches another object, even one whose fields are identical. Use
    // containsSameFields for content comparison.
    if (fiTxnID == null || fiTxnID.trim().length() <= 0) {
      return false;
    }
    return fiTxnID.equals(txn.getFITxnId());
  }

  public String toSerializedString() {
    // Copies every key of the record, including "orig_data" and the correction keys, into a new
    // StreamTable. allowDuplicates is not part of info, so it is not included in the output.
    StreamTable oldInfoStyle = new StreamTable();
    // copy the fields into a StreamTable to produce the serialized form
    oldInfoStyle.putAll(info);
    return oldInfoStyle.toString();
  }


}
