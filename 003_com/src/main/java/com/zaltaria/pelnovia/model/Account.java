/*
 * Models one node in an AccountBook's tree of accounts and categories, keeping its settings in a
 * sync record and caching values derived from it. itemWasUpdated re-reads the type, name, legacy
 * number, start balance and ID from that record and drops the currency and parent caches, which
 * the getters rebuild lazily; setters write through setParameter. The tree is a cached parent link
 * plus a copy-on-write child list, kept consistent by setParentAccount, ensureHasSubAccount and
 * removeSubAccount, and most upward walks stop after 20 levels. Balances are caches that this
 * class only resets: zeroAllBalances snapshots and resets them, checkBalanceListeners tells the
 * book about changes, and the recursive getters sum subtrees in this account's currency. The rest
 * links online-banking lists and services and stores check-numbering, loan and investment settings
 * as parameters.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * an "account" includes categories
 */

public class Account extends PelnoviaSyncableItem {
  
  /**
   * Returned by getSyncItemType, so every Account identifies itself to the sync layer with this
   * tag.
   */
  public static final String SYNCABLE_TYPE_VALUE = "acct";
  
  // sync record keys
  private static final String PAYEES_LIST_ID_KEY = "ol_payees_list_id";
  private static final String PAYMENTS_LIST_ID_KEY = "ol_payments_list_id";
  private static final String TXNS_LIST_ID_KEY = "ol_txns_list_id";
  /**
   * Appended to this account's own "id" to form the ID of its default downloaded-transactions
   * list; with id "abc" the list ID is "abc.oltxns".
   */
  private static final String TXNS_LIST_ID_EXTENSION = ".oltxns";
  private static final String CHECKNUM_LIST_SETTINGS_KEY = "checknum_settings";
  /**
   * Caps how many of the most recent numbered checks getNextCheckNumberLong keeps before it picks
   * the next number.
   */
  private static final int NEXT_CHECK_NUM_LAST_N_CHECKS = 5;
  public static final String MONEYBOT_ID_KEY = "moneybot_id";
  
  /**
   * Sticky flag: itemWasUpdated ORs a start-balance change into it and setStartBalance sets it on
   * a real change; nothing in this class clears it.
   */
  boolean balanceHasChanged = false;
  public static final int SPLIT_ACCOUNT_ID = -1;
  
  private AccountType type;
  
  // synctable keys
  private static final String ACCT_KEY_NAME = "name";
  private static final String ACCT_KEY_BALANCE = "bal";
  static final String ACCT_KEY_OLD_ID = "old_id";
  private static final String ACCT_KEY_OLD_CURRID = "curr";
  private static final String ACCT_KEY_CURRENCY_ID = "currid";
  static final String ACCT_KEY_TYPE = "type";
  private static final String ACCT_KEY_DEFAULT_CATEGORY = "defcat";
  private static final String ACCT_KEY_INDENT = "pr";
  private static final String ACCT_KEY_DEPTH = "dp";
  private static final String ACCT_KEY_HIDDEN = "hide";
  private static final String ACCT_KEY_INACTIVE = "inact";
  
  // account-specific keys
  public static final String PARAM_VAT_PCT = "vat_pct";
  public static final String PARAM_VAT_ACCT = "vat_acct";
  public static final String PARAM_VAT_ACCTID = "vat_acct_id";
  public static final String PARAM_VAT_APPLIES = "vat_applies";
  public static final String PARAM_TAX_RELATED = "tax_related";
  public static final String PARAM_QIF_TXNID = "qif.txn.lastid";
  public static final String PARAM_INCLUDE_IN_NET_WORTH = "applies_to_net_worth";

  /** Valid account types */
  public enum AccountType {
    /**
     * Each constant carries a numeric code, which compareToAccount and compareCodeTo use to order
     * types, and a one-letter ID that syncID writes to the sync record and typeForSyncID reads
     * back.
     */
    ROOT(0,          'r'),
    BANK(1000,       'b'),
    CREDIT_CARD(2000,'c'),
    INVESTMENT(3000, 'v'),
    SECURITY(4000,   's'),
    ASSET(4300,      'a'),
    LIABILITY(4600,  'l'),
    LOAN(5000,       'o'),
    EXPENSE(6000,    'e'),
    INCOME(7000,     'i');

    private int accountTypeCode;
    private char accountTypeChar;
    private AcctFilter filter;

    private AccountType(int acctTypeCode, char acctTypeChar) {
      this.accountTypeChar = acctTypeChar;
      this.accountTypeCode = acctTypeCode;
      // Every type gets its own filter, which accepts only non-null accounts of exactly this type;
      // AccountType.this is the constant being constructed.
      this.filter = new AcctFilter() {
          public boolean matches(Account acct) {
            return acct != null &&
                   acct.getAccountType().equals(AccountType.this);
          }
          /* a more expansive description of the account fitting the filter */
          public String format(Account acct) { return acct.getFullAccountName(); }
      };

    }

    public String syncID() {
      return String.valueOf(this.accountTypeChar);
    }

    public final int code() { return accountTypeCode; }

    public AcctFilter filter() { return filter; }

    /**
     * Plain subtraction of codes: BANK (1000) against LOAN (5000) gives -4000, so a negative
     * result means this type sorts first.
     */
    public int compareCodeTo(Account.AccountType otherType) {
      return accountTypeCode - otherType.code();
    }

    /**
     * Linear scan over values(); returns null when no constant has the code, unlike typeForSyncID,
     * which always returns a type.
     */
    public static AccountType typeForCode(int typeCode) {
      for (AccountType type : AccountType.values()) {
        if (type.code() == typeCode) {
            return type;
        }
      }
      return null;
    }

    /**
     * Decodes the letter written by syncID. Input is lowercased and trimmed first, so " V " gives
     * INVESTMENT; a null ID gives BANK, and an unknown ID is logged to stderr and also gives BANK.
     */
    public static AccountType typeForSyncID(String syncID) {
      if (syncID == null) {
        return (AccountType.BANK);
      }
      syncID = syncID.toLowerCase().trim();
      if (syncID.equals("b")) {
        return (AccountType.BANK);
      } else if (syncID.equals("c")) {
        return (AccountType.CREDIT_CARD);
      } else if (syncID.equals("a")) {
        return (AccountType.ASSET);
      } else if (syncID.equals("l")) {
        return (AccountType.LIABILITY);
      } else if (syncID.equals("i")) {
        return (AccountType.INCOME);
      } else if (syncID.equals("e")) {
        return (AccountType.EXPENSE);
      } else if (syncID.equals("v")) {
        return (AccountType.INVESTMENT);
      } else if (syncID.equals("s")) {
        return (AccountType.SECURITY);
      } else if (syncID.equals("o")) {
        return (AccountType.LOAN);
      } else if (syncID.equals("r")) {
        return (AccountType.ROOT);
      } else {
        System.err.println("unrecognised account type ID: " + syncID);
        return (AccountType.BANK);
      }
    }  // typeForSyncID

  } // enum AccountType

  /** Valid loan payment specifications */
  public enum DebtPaymentSpec {

        FIXED("fixed"),
        CLEARED_BALANCE("cleared_bal"),
        CURRENT_BALANCE("current_bal"),
        PERCENTAGE_OF_CLEARED_BALANCE("cleared_pct"),
        PERCENTAGE_OF_CURRENT_BALANCE("current_pct");

    private String idString;
    
    private DebtPaymentSpec(String idString)  {
      this.idString = idString;
    }

    public String getIDString() { return this.idString; }

    /**
     * Needs an exact match on the stored ID string; a null or unrecognized ID falls back to FIXED.
     */
    public static DebtPaymentSpec valueForString(String specID) {
      if (specID != null) {
        for (DebtPaymentSpec spec : values()) {
          if (specID.equals(spec.getIDString())) {
            return spec;
          }
        }
      }
      return FIXED;
    }

  } // enum DebtPaymentSpec

  /* balance types */
  public enum BalanceType {
    /**
     * Selectors for getBalance(BalanceType); UNCONFIRMED has no field of its own and is derived as
     * balance minus confirmed balance.
     */
    NORMAL,
    CURRENT,
    CLEARED,
    CONFIRMED,
    UNCONFIRMED
  }

  // member fields

  private Account parentAccount = null;       // a cache (not sync'd)
  private Account oldParent = null;

  /**
   * Copy-on-write, so loops over the children, such as the one in removeSubAccount that removes
   * while iterating, walk a snapshot and never throw ConcurrentModificationException.
   * getSubAccounts() returns this list itself, so callers share it.
   */
  private CopyOnWriteArrayList<Account> subAccounts = new CopyOnWriteArrayList<Account>();  // accounts or sub-accounts associated with the parent
  private String accountName = null;
  private String accountID = null;
  private AccountType accountType = null;
  /**
   * Upper-cased copy of accountName, kept in step by itemWasUpdated and setAccountName; the name
   * lookups compare against it so matching ignores case.
   */
  private String accountNameUpper = null;
  private CurrencyType currency = null;  // a cache
  /**
   * Stored under the "sbal" key; zeroAllBalances seeds every cached balance from it.
   */
  private long startBalance; // the starting balance (in account currency)
  /**
   * A negative value means no legacy number yet; itemWillSync assigns one before the item syncs.
   */
  int acctNum = -1;  // legacy account number
  
  /**
   * Set by setDirtyFlag and addSubAccount and cleared through resetDirtyFlags; isDirty also
   * reports dirty children.
   */
  private boolean dirty = false;

  /** cached balances and counts */
  long currentBalance = 0;           // a cache
  /**
   * zeroAllBalances resets these caches to the start balance; the getUser* accessors return them
   * sign-flipped for income accounts.
   */
  long balance = 0;                  // a cache
  long clearedBalance = 0;           // a cache
  long reconcilingBalance = 0;       // a cache
  long confirmedBalance = 0;         // a cache
  long txnCount = 0;                 // a cache
  int newTxnCount = 0;               // a cache

  // balances and counts as of the last balance change notification
  private long oldCurrentBalance = 0;
  /**
   * Snapshot taken by storeCurrentBalances; checkBalanceListeners compares the live caches with it
   * to decide whether to notify.
   */
  private long oldBalance = 0;
  private long oldClearedBalance = 0;
  private long oldReconcilingBalance = 0;
  private long oldConfirmedBalance = 0;
  private long oldTxnCount = 0;
  private int oldNewTxnCount = 0;
  private Object setParamsLock = new Object();

  /**
   * Creates a new instance of Account
   */
  public Account(AccountBook book) {
    // Nothing is read from the sync record here; the type and name stay null until itemWasUpdated
    // or the lazy getters fill them.
    this.book = book;
    this.dirty = false;
  }

  /**
   * Get the root account for this account
   * If this is the root account attempts to
   * get the baseline root account
   */
  public Account getRootAccount() {
    // Always the book's root, so every account, the root included, gets the same object back.
    return this.getBook().getRootAccount();
  }

  /**
   * this does the necessary housekeeping when we've been updated remotely
   * So whenever this is overriden, the super should be called!
   */
  @Override
  public void itemWasUpdated() {
    // Cleared so getCurrencyType re-reads the currency parameter, which the update may have
    // changed.
    this.currency = null;  // we'll need this computed fresh

    this.accountType = 
      AccountType.typeForSyncID(
        this.info.getString(ACCT_KEY_TYPE, AccountType.BANK.syncID()));
    this.acctNum = this.info.getInt(ACCT_KEY_OLD_ID, -1);

    this.accountName = this.info.getString(ACCT_KEY_NAME, "");
    this.accountNameUpper = this.accountName.toUpperCase();
    // Dropping the cached parent makes getParentAccount resolve it again from the updated record.
    this.parentAccount = null;
    long oldStartBalance = startBalance;
    // The prior value is kept so that a changed start balance sets balanceHasChanged; because of
    // the OR, a flag that was already true stays true.
    this.startBalance = CurrencyType.parseRaw(this.info.getString("sbal", "0"));
    this.balanceHasChanged = 
      this.balanceHasChanged || (oldStartBalance != startBalance);

    // The ID comes from "id", then "netsync.guid", then the item UUID, so accountID is never null
    // after this method.
    this.accountID = this.info.getString("id", null);
    if (this.accountID == null) {
      this.accountID = this.info.getString("netsync.guid", null);
      if (this.accountID == null) {
        this.accountID = this.getUUID();
      }
    }

  } // itemWasUpdated


  @Override
  public void itemWillSync() {
    // assign a random legacy account number that isn't in use yet
    if (this.acctNum < 0) {
      int newAcctNum;
      do {
        // nextFloat is in [0, 1), so after rounding the number lies between 0 and 10,000,000; a
        // fresh draw repeats until the book has no account with that number.
        newAcctNum = Math.round((new Random().nextFloat() * 10000000));
      } while (this.book.getAccountByNum(newAcctNum) != null);
      // The assignment inside the call updates the field and the record in one step, before
      // super.itemWillSync runs, so the new number is part of what syncs.
      this.info.put(ACCT_KEY_OLD_ID, this.acctNum = newAcctNum);
    }
    super.itemWillSync();
  }


  //--- constant methods --------------------------------------------------//
  /** Override the getSyncItemType() method to indicate that this object is an account */
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;  
  }
  
  public final boolean isLeafNode() {
    return this.subAccounts == null || this.subAccounts.size() <= 0;
  }

  /**
   * Income, expense and root accounts never count. For other types, an inactive account or
   * inactive ancestor excludes it, and only then is the stored flag read, defaulting to true.
   */
  public boolean shouldBeIncludedInNetWorth() {
    switch(getAccountType()) {
      case EXPENSE:
      case INCOME:
      case ROOT:
        return (false);
    }
    if (getAccountOrParentIsInactive())
      return (false);
    return getBooleanParameter(PARAM_INCLUDE_IN_NET_WORTH, true);
  }
  
  public void setIncludeInNetWorth(boolean includeInNetWorth) {
    this.setParameter(PARAM_INCLUDE_IN_NET_WORTH, includeInNetWorth);
  }

  /**
   * Check/confirm number tags
   */
  public String[] getCheckNumTags(String deflt) {
    // Tags are encoded twice: each tag is encoded, then the tab-joined text is encoded again, so
    // decoding the whole string and then each field reverses setCheckNumTags. With no stored value
    // and a null default, an empty array comes back.
    String checkNumTags = this.getParameter("checknum_tags", deflt);
    if (checkNumTags == null)
      return (new String[0]);
    checkNumTags = StringUtils.decode(checkNumTags);
    int fields = StringUtils.countFields(checkNumTags, '\t');
    String[] tagArray = new String[fields];
    for (int i = 0; i < fields; i++) {
      tagArray[i] = StringUtils.decode(StringUtils.fieldIndex(checkNumTags, '\t', i));
    }
    return (tagArray);
  }

  public void setCheckNumTags(String[] checkTags) {
    // A null array removes the parameter, so getCheckNumTags then falls back to its default.
    if (checkTags == null) {
      this.removeParameter("checknum_tags");
      return;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < checkTags.length; i ++) {
      if (i != 0)
        sb.append('\t');
      sb.append(StringUtils.encode(checkTags[i]));
    }
    this.setParameter("checknum_tags", StringUtils.encode(sb.toString()));
  }

  /**
   * Get check number settings for this account
   */
  public CheckNumSettings getCheckNumSettings() {
    return getCheckNumSettings(true);
  }

  public CheckNumSettings getCheckNumSettings(boolean returnDefaultIfNone) {
    // The account's own settings win; when it has none and defaults are wanted, the root's
    // settings subset is used, and null comes back if that is empty too.
    SyncRecord checkSettings = this.info.getSubset(CHECKNUM_LIST_SETTINGS_KEY);
    if (checkSettings.size() <= 0 && returnDefaultIfNone) {
      // see if we can get the defaults from root
      Account root = this.getRootAccount();
      if (root != null)
        checkSettings = root.info.getSubset(CHECKNUM_LIST_SETTINGS_KEY);
    }
    return (checkSettings.size() <= 0) ? null : new CheckNumSettings(checkSettings);
  }

  /**
   * Set the check number settings for this account
   */
  public void setCheckNumSettings(CheckNumSettings checkSettings) {
    if (checkSettings == null) {
      this.setParameter(CHECKNUM_LIST_SETTINGS_KEY, (SyncRecord)null);
    } else {
      this.setParameter(CHECKNUM_LIST_SETTINGS_KEY, checkSettings.getInfo());
    }
  }

  /**
   * Set and get creation date of account
   */
  public void setCreationDate(long date) {
    // The long date is reduced to the int date form, so setCreationDate and setCreationDateInt
    // store the same pair of keys.
    this.setCreationDateInt(DateUtil.convertLongDateToInt(date));
  }
  public long getCreationDate() {
    return DateUtil.convertIntDateToLong(this.getCreationDateInt()).getTime();
  }
  public void setCreationDateInt(int date) {
    // Both keys are written so that readers of either key see the same day.
    this.setParameter("date_created", date);
    // set (or over-write) the long date for compatibility
    this.setParameter("creation_date", DateUtil.convertIntDateToLong(date).getTime());
  }
  public int getCreationDateInt() {
    // An int date above zero under "date_created" wins; otherwise the long "creation_date" is
    // converted, and 0 means neither was stored.
    int date = 
      this.getIntParameter("date_created", -1);
    if (date > 0) return (date);
    long longDate = 
      this.getLongParameter("creation_date", 0L);
    return (longDate == 0) ? 0 : DateUtil.convertLongDateToInt(longDate);
  }
  

  public String getOFXAccountNumber() {
    // Credit cards keep their number under the card-number key, which getCardNumber shares with
    // the bank account number; every other type uses "ofx_account_number".
    return this.getAccountType() == AccountType.CREDIT_CARD ?
      this.getCardNumber(): this.getParameter("ofx_account_number", "");
  }

  public void setOFXAccountNumber(String accountNumber) {
    if (this.getAccountType() == AccountType.CREDIT_CARD) {
      this.setCardNumber(accountNumber);
    } else {
      this.setParameter("ofx_account_number", accountNumber);
    }
  }

  public String getOFXAccountKey() {
    return (this.getParameter("ofx_account_key", ""));
  }

  public void setOFXAccountKey(String accountKey) {
    this.setParameter("ofx_account_key", accountKey);
  }

  public void setOFXAccountType(String accountType) {
    this.setParameter("ofx_account_type", accountType);
  }

  public String getOFXAccountType() {
    return this.getParameter("ofx_account_type", "");
  }

  public void setOFXAccountMsgType(int msgType) {
    this.setParameter("ofx_acct_msg_type", msgType);
  }

  public int getOFXAccountMsgType() {
    // A stored value of zero or more wins. Otherwise the default depends on the type: 5 for credit
    // cards, 6 for investment accounts and 4 for the rest. canDownloadTxns checks these same
    // numbers against the service.
    int msgType = this.getIntParameter("ofx_acct_msg_type", -1);
    if (msgType >= 0)
      return msgType;
    // find a default, if we don't have one
    switch (this.getAccountType()) {
      case CREDIT_CARD:
        return 5;
      case INVESTMENT:
        return 6;
    }
    return 4;
  }

  public void setOFXBillPayBankID(String bankId) {
    this.setParameter("ofx_bpbank_id", bankId);
  }

  public String getOFXBillPayBankID() {
    // Each bill-pay field falls back to the matching banking field when unset, so an account with
    // only banking settings reports them for bill pay too.
    return this.getParameter("ofx_bpbank_id", getOFXBankID());
  }

  public void setOFXBillPayAccountNumber(String accountNumber) {
    this.setParameter("ofx_bpaccount_number", accountNumber);
  }

  public String getOFXBillPayAccountNumber() {
    return this.getParameter("ofx_bpaccount_number", getOFXAccountNumber());
  }

  public void setOFXBillPayAccountType(String accountType) {
    this.setParameter("ofx_bpaccount_type", accountType);
  }

  public String getOFXBillPayAccountType() {
    return this.getParameter("ofx_bpaccount_type", getOFXAccountType());
  }
  
  public String getOFXBankID() {
    return this.getParameter("ofx_bank_id", "");
  }
  
  public void setOFXBankID(String bankId) {
    this.setParameter("ofx_bank_id", bankId);
  }

  public String getOFXBranchID() {
    return this.getParameter("ofx_branch_id", "");
  }

  public void setOFXBranchID(String branchId) {
    this.setParameter("ofx_branch_id", branchId);
  }

  public String getOFXBrokerID() {
    return this.getParameter("ofx_broker_id", "");
  }
  
  public void setOFXBrokerID(String brokerId) {
    this.setParameter("ofx_broker_id", brokerId);
  }

  public boolean isOnlineBankingCandidate() {
    // Only bank accounts that have no banking service linked yet count as candidates.
    return (this.accountType == AccountType.BANK) && (this.getBankingFI() == null);
  }

  public boolean isOnlineBillpayCandidate() {
    return (this.accountType == AccountType.BANK) && (this.getBillPayFI() == null);
  }

  public boolean isOnlineEnabled() {
    // A bill-pay service alone is enough to count as online-enabled, even when no transactions can
    // be downloaded.
    return this.canDownloadTxns() || (this.getBillPayFI() != null);
  }


  /**
   * Returns false when no banking service is linked. Credit cards and investment accounts accept
   * either their own message set (5 or 6) or 4, bank accounts need 4, and every other type returns
   * false.
   */
  public boolean canDownloadTxns() {
    OnlineService olSvc = this.getBankingFI();
    if (olSvc == null)
      return (false);
    switch (this.getAccountType()) {
      case CREDIT_CARD:
        return olSvc.supportsMsgSet(5) ||
               olSvc.supportsMsgSet(4);
      case INVESTMENT:
        return olSvc.supportsMsgSet(6) ||
               olSvc.supportsMsgSet(4);
      case BANK:
        return olSvc.supportsMsgSet(4);
    }
    return (false);
  }

  /**
   * Gets the OFX banking service for this account
   * @return the banking service for this account, null if none.
   */
  public OnlineService getBankingFI() {

    // The stored value is a service ID, resolved by a linear scan of the book's online services;
    // an ID that matches no current service gives null.
    String fiServiceID = this.getParameter("olbfi", null);
    if (fiServiceID == null) return (null);

    // find the bank with this id
    for (OnlineService svc : this.book.getOnlineInfo().getAllServices()) {
      if (svc.getServiceId().equals(fiServiceID))
        return (svc);
    }
    return (null);

  }

  public void setBankingFI(OnlineService service) {
    if (service != null) {
      this.setParameter("olbfi", service.getServiceId());
    } else {
      // Clearing stores an empty ID instead of removing the key, so getBankingFI then scans for a
      // service whose ID is empty.
      this.setParameter("olbfi", "");
    }
  }

  /**
   * Gets the OFX bill payment service for this account
   * @return the bill payment service for this account, null if none.
   */
  public OnlineService getBillPayFI() {

    String fiServiceID = this.getParameter("bpfi", null);
    if (fiServiceID == null) return (null);
    
    // find the bank with this id
    for (OnlineService svc : this.book.getOnlineInfo().getAllServices()) {
      if (svc.getServiceId().equals(fiServiceID))
        return (svc);
    }
    return (null);

  }
  
  public final void setBillPayFI(OnlineService service) {
    if (service != null) {
      this.setParameter("bpfi", service.getServiceId());
    } else {
      this.setParameter("bpfi", "");
    }
  }

  /**
   * Is this account hidden on the home screen page?
   */
  public final boolean getHideOnHomePage() {
    // Three-level fallback: the "hide" key, then the older "hide_on_hp" key, then true only for
    // security accounts. The setter writes "yes" or "no" text to the first key.
    return this.getBooleanParameter(ACCT_KEY_HIDDEN, 
      this.getBooleanParameter("hide_on_hp", 
        this.getAccountType().equals(AccountType.SECURITY)));
  }

  public final void setHideOnHomePage(boolean hide) {
    this.setParameter(ACCT_KEY_HIDDEN, hide ? "yes" : "no");
  }

  /**
   * Is this account inactive?
   */
  public final boolean getAccountIsInactive() {
    // The "is_inactive" key, which the setter writes, takes priority; the "inact" key is read only
    // when it is absent.
    return this.getBooleanParameter("is_inactive",
                                    this.getBooleanParameter(ACCT_KEY_INACTIVE, false));
  }

  public final boolean getAccountOrParentIsInactive() {
    // Walks at most 20 levels up. Reaching the root, a null parent or a loop back to this account
    // ends the walk with false, so only an inactive non-root account on the path gives true.
    int hierarchyLimit = 20;
    Account p = this;
    while (hierarchyLimit-- > 0) {
      if (p == null) {
        return (false);
      }
      if (p.getAccountType().equals(AccountType.ROOT)) {
        return (false);
      }
      if (p.getAccountIsInactive()) {
        return (true);
      }
      p = p.getParentAccount();
      if (p == null || p == this || p.equals(this)) {
        return (false);
      }
    }
    return (false);
  }

  public final void setAccountIsInactive(boolean isInactive) {
    this.setParameter("is_inactive", isInactive);
  }

  /**
   * Move downloaded txn records from the legacy parameter into a txn list
   */
  public final synchronized OnlineTxnList migrateFromOldDownloadedTxns() {
    // Reads the legacy "dl_txn_info" text into a StreamTable. A decode error is logged with the
    // raw text, and the list is still built from whatever was read. The legacy balance and
    // update-time parameters are copied onto the new list, but only "dl_txn_info" is removed, so a
    // second call finds nothing and returns null.
    System.err.println("updating txns list for account " + this.getFullAccountName());
    OnlineTxnList txns = null;
    String txnListStr = this.getParameter("dl_txn_info", null);
    if (txnListStr != null) {
      StreamTable txnListInfo = new StreamTable();
      try {
        txnListInfo.readFrom(txnListStr);
      } catch (Exception e) {
        System.err.println("Warning: error decoding transaction list: "+e);
        e.printStackTrace(System.err);
        System.err.println("-------txn list encoding-------");
        System.err.print(txnListStr);
        System.err.println("-------------------------------");
      }
      txns = new OnlineTxnList(this.book, txnListInfo);
      txns.setOFXLastTxnUpdate(this.getLongParameter("ofx_last_txn_update", 0L));
      txns.setOnlineAvailBalance(
        this.getLongParameter("ol.availbal", 0),
        this.getLongParameter("ol.availbalasof", 0));
      txns.setOnlineLedgerBalance(
        this.getLongParameter("ol.ledgerbal", 0),
        this.getLongParameter("ol.ledgerbalasof", 0));
      this.removeParameter("dl_txn_info");
    }
    return (txns);
  }

  /**
   * Get the currently downloaded txn records, generating if needed
   */
  public final synchronized OnlineTxnList getDownloadedTxns() {
    // Lookup order: the list whose ID is this account's "id" plus ".oltxns", then the ID stored
    // under the txns-list key (or that same default when the key is blank), then a new list. With
    // no "id", nothing is created and null is returned.
    String myID = this.info.getString("id", null);
    String defaultTxnsListID = myID + TXNS_LIST_ID_EXTENSION;
    if (!StringUtils.isBlank(myID)) {
      SyncableItem defaultTxnList = this.getBook().getItemForID(defaultTxnsListID);
      if (defaultTxnList != null && defaultTxnList instanceof OnlineTxnList)
        return ((OnlineTxnList)defaultTxnList);
    }
    String txnsListID = this.info.getString(TXNS_LIST_ID_KEY, null);
    if (StringUtils.isBlank(txnsListID) && !StringUtils.isBlank(myID))
      txnsListID = defaultTxnsListID;
    if (!StringUtils.isBlank(txnsListID)) {
      SyncableItem txnsObj = this.getBook().getItemForID(txnsListID);
      if (txnsObj != null && txnsObj instanceof OnlineTxnList)
        return ((OnlineTxnList)txnsObj);
    }
    // we didn't find a list
    if (!StringUtils.isBlank(myID)) {
      OnlineTxnList txns = new OnlineTxnList(this.getBook());
      // Giving the new list the default ID lets the first lookup above find it on later calls,
      // without storing any key on this account.
      txns.setParameter("id", defaultTxnsListID);
      // check it in right away
      this.book.logModifiedItem(txns);
      return (txns);
    } else {
      return (null);
    }
  }

  /**
   * Only forwards to the book; unlike notifyAccountModified, it neither re-sorts siblings nor
   * checks editing mode.
   */
  public void downloadedTxnsUpdated() {
    this.getBook().notifyAccountModified(this);
  }
  
  /**
   * Re-sort the parent's sub-accounts and alert any listeners
   */
  public void notifyAccountModified() {
    // no notifications while the account is being edited
    if (this.isInEditingMode()) {
    } else {
      // A rename or type change can move this account among its siblings, so the parent's children
      // are re-sorted before listeners hear of it.
      if (this.parentAccount != null)
        this.parentAccount.sortSubAccounts();
      this.getBook().notifyAccountModified(this);
    }
  }

  /**
   * Gets a list of online payees, creating if there isn't yet one
   * @return the list of payees
   */
  public synchronized OnlinePayeeList getOnlinePayees() {
    // Synchronized so that two callers can't each create a list. A missing or stale ID leads to a
    // new list, which is logged with the book and whose UUID is then stored on this account.
    String payeesListID = this.info.getString(PAYEES_LIST_ID_KEY, null);
    if (payeesListID != null) {
      SyncableItem payeesObj = this.getBook().getItemForID(payeesListID);
      if (payeesObj != null && payeesObj instanceof OnlinePayeeList)
        return ((OnlinePayeeList)payeesObj);
    }
    // we didn't find a list
    OnlinePayeeList payees = new OnlinePayeeList(this.getBook());
    this.book.logModifiedItem(payees);
    this.setOnlinePayees(payees);
    return (payees);
  }
  
  /**
   * Sets the payee list for this account
   * @param payees the new list of payees
   */
  public void setOnlinePayees(OnlinePayeeList payees) {
    this.setParameter(PAYEES_LIST_ID_KEY, payees.getUUID());
  }

  /**
   * Gets a list of online payments, creating if there isn't yet one
   * @return the list of payments
   */
  public synchronized OnlinePaymentList getOnlinePayments() {
    // Same lookup-or-create pattern as getOnlinePayees, under its own key.
    String paymentsListID = this.info.getString(PAYMENTS_LIST_ID_KEY, null);
    if (paymentsListID != null) {
      SyncableItem paymentsObj = this.getBook().getItemForID(paymentsListID);
      if (paymentsObj != null && paymentsObj instanceof OnlinePaymentList)
        return ((OnlinePaymentList)paymentsObj);
    }
    // we didn't find a list
    OnlinePaymentList payments = new OnlinePaymentList(this.getBook());
    this.book.logModifiedItem(payments);
    this.setOnlinePayments(payments);
    return (payments);
  }
  
  /**
   * Sets the payments list for this account
   * @param payments the new list of payments
   */
  public void setOnlinePayments(OnlinePaymentList payments) {
    this.setParameter(PAYMENTS_LIST_ID_KEY, payments.getUUID());
  }

  /**
   * Gets/sets the comment for this account
   */
  public String getComment() {
    return this.getParameter("comment", "");
  }
  
  public void setComment(String comment) {
    this.setParameter("comment", comment);
  }

  /**
   * Gets the names of the accounts along the path to this account
   */
  public String[] getAllAccountNames() {
    // Sized by getDepth and filled from the end upward, so Checking under Bank under the root
    // gives {"Bank", "Checking"}; the root's name is never included.
    String[] names = new String[this.getDepth()];
    Account acct = this;
    for (int i = names.length -1; i >= 0; --i) {
      names[i] = acct.getAccountName();
      acct = acct.getParentAccount();
    }
    return (names);
  }

  public String getFullAccountName() {
    // Each parent's name is prefixed with ':' on the way up to the root, which is left out, for at
    // most 20 levels; a null own name shows as "?". For example, Checking under Bank gives
    // "Bank:Checking".
    String acctName = this.getAccountName();
    if (acctName == null) acctName = "?";
    StringBuilder sb = new StringBuilder(acctName);
    int hierarchyLimit = 20;
    Account p = this.getParentAccount();
    while (hierarchyLimit-- >0 && p != null && p != this && !p.equals(this)
      && !p.getAccountType().equals(AccountType.ROOT)) {
      sb.insert(0, ':');
      sb.insert(0, p.getAccountName());
      p = p.getParentAccount();
    }
    return(sb.toString());
  }

  /**
   * adjust the starting balance by the indicated amount
   * @param adjustAmount the amount to adjust by (in the account's currency)
   */
  public void adjustStartBalance(long adjustAmount) {
    // Subtracts the amount: adjusting a start balance of 1000 by 200 leaves 800. Unlike
    // setStartBalance, it writes neither the "sbal" parameter nor balanceHasChanged.
    this.startBalance -= adjustAmount;
  }

  //------balances and things------------------------------------//
  public final boolean balanceIsNegated() {
    // Only income accounts are shown with the sign flipped; the getUser* methods apply this, so an
    // income account holding -500 reports 500.
    return (this.getAccountType() == AccountType.INCOME);
  }

  public final long getUserStartBalance() {
    return this.balanceIsNegated() ? -this.startBalance : this.startBalance;
  }

  public final long getUserCurrentBalance() {
    return this.balanceIsNegated() ? -this.currentBalance : this.currentBalance;
  }

  public final long getUserClearedBalance() {
    return this.balanceIsNegated() ? -this.clearedBalance : this.clearedBalance;
  }

  public final long getUserReconcilingBalance() {
    return this.balanceIsNegated() ? -this.reconcilingBalance : this.reconcilingBalance;
  }

  public final long getUserBalance() {
    return this.balanceIsNegated() ? -this.balance : this.balance;
  }

  public final long getUserConfirmedBalance() {
    return this.balanceIsNegated() ? -this.confirmedBalance : this.confirmedBalance;
  }

  public final long getStartBalance() {
    return this.startBalance;
  }
  
  /**
   * Adds each child's own recursive total after converting it from the child's currency to this
   * account's, so a whole subtree sums in one currency.
   */
  public long getRecursiveStartBalance() {
    long bal = this.getStartBalance(); 
    for (int i = this.getSubAccountCount() - 1; 0 <= i; --i) {
      Account acct = this.getSubAccount(i);
      bal += CurrencyUtil.convertValue(
        acct.getRecursiveStartBalance(), 
        acct.getCurrencyType(), 
        this.getCurrencyType());
    }
    return (bal);
  }

  public long getRecursiveUserStartBalance() {
    // Negates the whole converted subtree total based on this account's type alone; the children's
    // types don't change the sign.
    return this.balanceIsNegated() ? -this.getRecursiveStartBalance() : this.getRecursiveStartBalance();
  }

  public final long getCurrentBalance() {
    return this.currentBalance;
  }
  
  public final long getRecursiveCurrentBalance() {
    // sub-account balances are converted from their currency to this account's currency
    long bal = this.currentBalance;
    for (int i = this.getSubAccountCount() - 1; 0 <= i; --i) {
      Account acct = this.getSubAccount(i);
      bal += CurrencyUtil.convertValue(
        acct.getRecursiveCurrentBalance(), 
        acct.getCurrencyType(), 
        this.getCurrencyType());
    }
    return (bal);
  }

  public long getRecursiveUserCurrentBalance() {
    return this.balanceIsNegated() ? -this.getRecursiveCurrentBalance() : this.getRecursiveCurrentBalance();
  }

  public final long getClearedBalance() {
    return this.clearedBalance;
  }
  
  public final long getConfirmedBalance() {
    return this.confirmedBalance;
  }

  public final long getRecursiveClearedBalance() {
    long bal = this.clearedBalance; 
    for (int i = this.getSubAccountCount() - 1; 0 <= i; --i) {
      Account acct = this.getSubAccount(i);
      bal += CurrencyUtil.convertValue(
        acct.getRecursiveClearedBalance(), 
        acct.getCurrencyType(), 
        this.getCurrencyType());
    }
    return (bal);
  }

  public long getRecursiveUserClearedBalance() {
    return this.balanceIsNegated() ? -this.getRecursiveClearedBalance() : this.getRecursiveClearedBalance();
  }

  public final long getReconcilingBalance() {
    return this.reconcilingBalance;
  }

  public final long getRecursiveReconcilingBalance() {
    long bal = this.reconcilingBalance; 
    for (int i = this.getSubAccountCount() - 1; 0 <= i; --i) {
      Account acct = this.getSubAccount(i);
      bal += CurrencyUtil.convertValue(
        acct.getRecursiveReconcilingBalance(), 
        acct.getCurrencyType(), 
        this.getCurrencyType());
    }
    return (bal);
  }

  public long getRecursiveUserReconcilingBalance() {
    return this.balanceIsNegated() ? -this.getRecursiveReconcilingBalance() : this.getRecursiveReconcilingBalance();
  }
  
  /** Get the indicated type of balance from the account */
  public final long getBalance(BalanceType balanceType) {
    // UNCONFIRMED is derived: a balance of 1200 with 1000 confirmed gives 200. The trailing return
    // covers a value that matches no case.
    switch (balanceType) {
    case NORMAL:
      return(getBalance());
    case CURRENT:
      return(getCurrentBalance());
    case CLEARED:
      return(getClearedBalance());
    case CONFIRMED:
      return(getConfirmedBalance());
    case UNCONFIRMED:
      return(getBalance() - getConfirmedBalance());
    }
    return(getBalance());
  } // getBalance(BalanceType)
  
  /** Get the normal balance from the account */
  public final long getBalance() {
    return(this.balance);
  }
  
  public final long getRecursiveBalance() {
    long bal = this.balance;
    for (int i = this.getSubAccountCount() - 1; 0 <= i; --i) {
      Account acct = this.getSubAccount(i);
      bal += CurrencyUtil.convertValue(
        acct.getRecursiveBalance(), 
        acct.getCurrencyType(), 
        this.getCurrencyType());
    }
    return (bal);
  }

  public long getRecursiveUserBalance() {
    return this.balanceIsNegated() ? -this.getRecursiveBalance() : this.getRecursiveBalance();
  }

  public int getUnconfirmedTxnCount() {
    return this.newTxnCount;
  }
  
  public long getTxnCount() {
    return this.txnCount;
  }

  public void setStartBalance(long newStartBalance) {
    // Writes the field and the "sbal" parameter together; balanceHasChanged is raised only when
    // the value really differs.
    long oldStartBalance = this.startBalance;
    this.startBalance = newStartBalance;
    this.setParameter("sbal", newStartBalance);
    if (oldStartBalance != this.startBalance)
      this.balanceHasChanged = true;
  }

  public final CurrencyType getCurrencyType() {
    // Double-checked caching: the unlocked read serves the usual case, and the locked re-check
    // stops two threads from both computing the value. The root always takes the book's base
    // currency; other accounts read the currency parameter under the old and new keys, falling
    // back to the book's fallback currency.
    CurrencyType curr = this.currency;
    if (curr != null) return (curr);
    synchronized (this) {
      if (this.currency != null)
        return (this.currency);
      if (this.getAccountType() == AccountType.ROOT) {
        // the root uses the base currency
        return (this.currency = this.book.getCurrencies().getBaseType());
      }
      return (this.currency = 
        this.getCurrencyParameter(ACCT_KEY_OLD_CURRID, ACCT_KEY_CURRENCY_ID, 
          this.book.getCurrencies().getFallbackCurrency()));
    }
  }

  public final void setCurrencyType(CurrencyType newCurrencyType) {
    // Ignores null and the same cached instance, so repeated calls don't rewrite the parameters.
    if (newCurrencyType == null || newCurrencyType == this.currency) return;
    this.currency = newCurrencyType;
    this.setCurrencyParameter(ACCT_KEY_OLD_CURRID, ACCT_KEY_CURRENCY_ID, newCurrencyType);
  }

  public String getAccountName() {
    // security accounts are named after their currency
    if (this.getAccountType() == AccountType.SECURITY) {
      // A security account shows its currency's name instead of the stored name, but the name
      // lookups still match the stored name through accountNameUpper.
      CurrencyType currencyType = this.getCurrencyType();
      if (currencyType != null)
        return currencyType.getName();
    }
    return this.accountName;
  }

  public void setAccountName(String newAccountName) {
    // Null is stored as an empty string, so accountNameUpper is never null after this call.
    if (newAccountName == null) newAccountName = "";
    this.accountName = newAccountName;
    this.accountNameUpper = newAccountName.toUpperCase();
    this.setParameter(ACCT_KEY_NAME, newAccountName);
  }

  public final AccountType getAccountType() {
    // Lazily decoded from the record when itemWasUpdated hasn't run; a missing type parameter
    // decodes to BANK.
    if (this.accountType != null) return (this.accountType);
    return (this.accountType = AccountType.typeForSyncID(
        this.getParameter(ACCT_KEY_TYPE, AccountType.BANK.syncID())));
  }

  public final void setAccountType(AccountType newAccountType) {
    if (newAccountType == null) {
      // Null is refused because the type getters and the switches over them throughout this class
      // assume a type.
      throw new NullPointerException("tried to set account type to null");
    }
    this.accountType = newAccountType;
    this.setParameter(ACCT_KEY_TYPE, newAccountType.syncID());
  }
  
  public boolean getPreferredTwoLines(boolean defaultVal) {
    return this.getBooleanParameter("ui_two_lines", defaultVal);
  }
  public int getPreferredSortOrder(int defaultOrder) {
    return this.getIntParameter("ui_sort_order", defaultOrder);
  }
  public boolean getPreferredSortAscending(boolean defaultVal) {
    return this.getBooleanParameter("ui_sort_ascending", defaultVal);
  }
  public void setPreferredSortOrder(int newSortOrder) {
    // Preferences are read with the parameter getters but written through setPreference.
    this.setPreference("ui_sort_order", newSortOrder);
  }
  public void setPreferredSortAscending(boolean ascending) {
    this.setPreference("ui_sort_ascending", ascending);
  }
  public void setPreferredTwoLines(boolean twoLines) {
    this.setPreference("ui_two_lines", twoLines);
  }
  
  public Account getParentAtDepth(int targetDepth) {
    // Walks up depth minus targetDepth parents; from depth 3 with target 1, that is two steps. A
    // negative or deeper target gives null, and target 0 reaches the root.
    if (targetDepth < 0) return (null);
    int depth = getDepth();
    if (targetDepth > depth) return (null);
    Account acct = this;
    while(acct != null && targetDepth != depth) {
      acct = acct.getParentAccount();
      --depth;
    }
    return (acct);
  }
  
  public final int getDepth() {
    // Counts parents up to and including the root, so the root has depth 0 and a top-level account
    // has depth 1. The walk stops after 20 steps or on a loop back to this account.
    if (this.getAccountType() == AccountType.ROOT) return (0);
    int depth = 0;
    int hierarchyLimit = 20;
    Account p = this.getParentAccount();
    while (hierarchyLimit-- > 0 && p != null && p != this && !p.equals(this)) {
      ++depth;
      if (p.getAccountType().equals(AccountType.ROOT))
        break;
      p = p.getParentAccount();
    }
    return (depth);
  }

  /**
   * Top-level ancestor first, this account last, root excluded; Checking under Bank gives [Bank,
   * Checking].
   */
  public final List<Account> getPath() {
    ArrayList<Account> path = new ArrayList<Account>();
    Account acct = this;
    while (acct != null && !acct.getAccountType().equals(AccountType.ROOT)) {
      path.add(0, acct);
      acct = acct.getParentAccount();
    }
    return (path);
  }

  public final int getSubAccountCount() {
    return (this.subAccounts.size());
  }

  /**
   * Collects every account that AccountUtil's iterator yields from this account and that the
   * filter accepts.
   */
  public List<Account> getSubAccounts(AcctFilter search) {
    List<Account> accounts = new ArrayList<Account>();
    for (Iterator it  = AccountUtil.getAccountIterator(this); it.hasNext();) {
      Account subacct = (Account)it.next();
      if (search.matches(subacct))
        accounts.add(subacct);
    }
    return (accounts);
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to getSubAccountCount() - 1.
   */
  public final Account getSubAccount(int i) {
    return (this.subAccounts.get(i));
  }

  public final int indexOf(Account acct) {
    return (this.subAccounts.indexOf(acct));
  }
  
  public final List<Account> getSubAccounts() {
    return (this.subAccounts);
  }
	
  /**
   * Returns -1, after logging a warning, when no legacy number has been assigned yet.
   */
  public final int getAccountNum() {
    if (this.acctNum < 0) {
      System.err.println("getAccountNum() called on an account with no legacy ID number. Should use getUUID()");
    }
    return(this.acctNum);
  }

  //------utility methods---------------------------------------//
  public final Account getAccountByName(String name) {
    // The input is upper-cased once here and compared with each account's upper-cased name, so the
    // lookup ignores case.
    return _getAccountByName(name.toUpperCase());
  }

  /**
   * The root matches nothing itself and tries each child in turn. A non-root account needs the
   * name to start with its own name: an exact match returns it, and a following ':' sends the
   * remainder to the children. For example, BANK passes "CHECKING" down for "BANK:CHECKING", while
   * "BANKX" fails because the next character isn't ':'.
   */
  protected final Account _getAccountByName(String name) {
      if (this.getAccountType().equals(AccountType.ROOT)) {
          Account subMatch = null;
          for (Account subacct : this.subAccounts) {
              subMatch = subacct._getAccountByName(name);
              if (subMatch != null) return (subMatch);
          }
          return (subMatch);
      }
      int acctNameLen = this.accountNameUpper.length();
      int matchAcctNameLen = name.length();
      // Early exit: a search name shorter than this account's name can't start with it.
      if (matchAcctNameLen < acctNameLen) {
          return (null);
      }
      if (name.startsWith(this.accountNameUpper)) {
          if (matchAcctNameLen == acctNameLen) {
              return (this);
          }
          if (name.charAt(acctNameLen) == ':') {
              // look for the rest of the name in the sub-accounts
              Account subMatch = null;
              String subAcctName = name.substring(acctNameLen + 1);
              for (Account subacct : this.subAccounts) {
                  subMatch = subacct._getAccountByName(subAcctName);
                  if (subMatch != null) return (subMatch);
              }
              return (null);
          }
      }
      return (null);
  }

  public final Account getAccountByName(String name, AccountType acctType) {
    return _getAccountByName(name.toUpperCase(), acctType);
  }
	
  /**
   * Type-aware lookup: the name splits at the first ':', the root accepts an optional leading ':',
   * and the type is compared only where no remainder is left. The first test also lets a name that
   * itself contains ':' match this account in full.
   */
  protected final Account _getAccountByName(
    final String name,
    final AccountType acctType) {
    
    String thisName = null;
    String restOfName = null;
    int i = -1;
    AccountType myAccountType = this.getAccountType();
    if (name.equals(this.accountNameUpper) 
      && myAccountType != AccountType.ROOT
      && acctType == myAccountType
    ) {
      return this;
    }
    if (myAccountType == AccountType.ROOT) {
      thisName = "";
      if (name.startsWith(":")) {
        restOfName = name.substring(1);
      } else {
        restOfName = name;
      }
    } else if ((i = name.indexOf(':')) >= 0) {
      thisName = name.substring(0, i);
      restOfName = name.substring(i+1);
    } else {
      restOfName = "";
      thisName = name;
    }

    if (restOfName.length() <= 0) {
      // With no remainder, either this account's name and type match, or an empty name with ROOT
      // requested selects the root itself.
      if ((this.accountNameUpper.equals(thisName)
           && myAccountType == acctType)
         ||
         ( (myAccountType == AccountType.ROOT)
           && (thisName.length() == 0)
           && (acctType == AccountType.ROOT) )) {
        return this;
      }
    }
    else {
      // The first child that returns a match wins, so children are tried in their sorted order.
      for (Account ac : this.subAccounts ) {
        Account theAccount = ac._getAccountByName(restOfName, acctType);
        if (theAccount != null) return theAccount;
      }
    }
    return null;
  } // _getAccountByName(String, AccountType)
	
  public final Account getParentAccount() {
      // A cached parent equal to this account is reported as null. Otherwise the parent is
      // resolved once from the "pid" or "parentid" parameter, defaulting to the book's root, and
      // cached until itemWasUpdated or setParentAccount replaces it.
      Account parent = this.parentAccount;
      if (parent == this) return (null);
      if (parent != null) return (parent);
      return (this.parentAccount = 
        this.getAccountParameter("pid", "parentid", 
          this.getBook().getRootAccount()));
  }

  public final void setParentAccount(Account newParentAccount) {
    Account p = this.parentAccount;
    if (p == newParentAccount) {
        return;
    }
    // isDescendantOf is also true for the account itself, so making an account its own parent, or
    // a child of its own subtree, is redirected to the root to keep the tree acyclic.
    if (newParentAccount.isDescendantOf(this)) {
        // fall back to the root account
        System.err.println("attempted to set descendent ("+newParentAccount+") as a parent of "+this+"! Re-assigning to the root account");
        newParentAccount = this.getBook().getRootAccount();
    }
    this.parentAccount = newParentAccount;
    this.setAccountParameter(null, "parentid", newParentAccount);
  }
  
  /* Default category for this account */
  
  public Account getDefaultCategory() {
    return this.getAccountParameter("default_category", ACCT_KEY_DEFAULT_CATEGORY, null);
  }
  public void setDefaultCategory(Account acct) {
    this.setAccountParameter("default_category", ACCT_KEY_DEFAULT_CATEGORY, acct);
  }
  
  /* Default transfer account for this account */
  
  public Account getDefaultTransferAccount() {
    return this.getAccountParameter(null, "default_xfr_acct", null);
  }
  public void setDefaultTransferAccount(Account acct) {
    this.setAccountParameter(null, "default_xfr_acct", acct);
  }
  
  public final int getNextCheckNumber() {
    // The cast keeps only the low 32 bits of the long result; getNextCheckNumberLong returns the
    // full value.
    return ((int)this.getNextCheckNumberLong());
  }
  
  // a version of this call that tolerates check numbers beyond the int range
  public final long getNextCheckNumberLong() {
      // The scans below hold the transaction set's lock, so both passes read the set under one
      // lock.
      TransactionSet tset = getBook().getTransactionSet();
      // collect this account's transactions with numeric check numbers that are
      // newer than the cutoff, then take the check number following the
      // last few of those
      long maxCheckNum = 1;
      TxnSet txnList = new TxnSet();
      int txnCutoffDays = 180;
      try {
          txnCutoffDays = Integer.parseInt(System.getProperty("pelnovia.checknum_series_threshold", "180"));
      } catch (Exception e) {
          // do nothing, use default
      }
      // The cutoff defaults to 180 days and can be overridden by the
      // "pelnovia.checknum_series_threshold" system property; an unparsable value leaves 180 in
      // place. For example, with the default, only transactions dated strictly after today minus
      // 180 days count toward the recent series.
      int cutoffDate = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, -txnCutoffDays);
      synchronized (tset) {
          for (AbstractTxn t : tset.iterableTxns()) {
              // Only this account's transactions count, and only those whose trimmed check number
              // StringUtils.isInteger accepts.
              if (t.getAccount() != this) continue;
              String chn = t.getCheckNumber().trim();
              if (!StringUtils.isInteger(chn)) continue;
              if (t.getDateInt() <= cutoffDate) continue;
              txnList.addTxn(t);
          }
          // With no recent numbered check, the highest numbered check of any date plus one is
          // used, so an account with no numbered checks at all gets 1.
          if (txnList.getSize() <= 0) {
              // try just looking for the highest integer check number, even
              // if it's outside the threshold for the series
              long maxCheckNumber = 0;
              for (AbstractTxn t : tset.iterableTxns()) {
                  if (t.getAccount() != this) continue;
                  String chn = t.getCheckNumber().trim();
                  if (!StringUtils.isInteger(chn)) continue;
                  long thisCheckNum = t.getCheckNumAsLong();
                  if (thisCheckNum > maxCheckNumber)
                      maxCheckNumber = thisCheckNum;
              }
              return (maxCheckNumber + 1);
          }
      }
      // The recent checks are ordered with AccountUtil sort 8, and up to the last five are copied.
      // Those are reordered with sort 9, and the result is the number of the last one that parses,
      // plus one; if that last check is 1042, the method returns 1043.
      AccountUtil.sortTransactions(txnList, 8);
      TxnSet txnList2 = new TxnSet();
      int txnCount = 0;
      for (int i = txnList.getSize() - 1; i >= 0; --i) {
          txnList2.addTxn(txnList.getTxnAt(i));
          txnCount += 1;
          if (txnCount >= NEXT_CHECK_NUM_LAST_N_CHECKS) break;
      }
      AccountUtil.sortTransactions(txnList2, 9);
      for (int i = txnList2.getSize() - 1; i >= 0; --i) {
          try {
              return (Long.parseLong(txnList2.getTxnAt(i).getCheckNumber().trim())
                  + 1);
          } catch (Exception e) {
              // try the next transaction
          }
      }
      // Reached only when none of the kept check numbers parses as a long.
      return (1);
  }

	/**
	 * Returns null, not an empty string, if there is no tax category.
	 */
	public String getTaxCategory() {
		return this.getParameter("tax_category", null);
	}
  public void setTaxCategory(String taxCategory) {
		this.setParameter("tax_category", taxCategory);
	}

  public final String getIndentedName() {
    int depth = this.getDepth();
    StringBuffer sb = new StringBuffer();
    // Indentation starts at depth 2: a top-level account gets none, and a depth-3 account gets six
    // spaces.
    for (int i = 1; i < depth; i++) {
      sb.append("   ");
    }
    sb.append(this.getAccountName());
    return sb.toString();
  }
  
  /**
   * Get the name of this account
   */
  public String toString() {
    return this.getFullAccountName();
  }

  /** Returns true if this is an account that should be included in the account
     *	register window account pull-down menu
      */
  public final boolean isRegisterAccount() {
    // Same type exclusions as shouldBeIncludedInNetWorth, but with no inactive or flag checks.
    switch (this.getAccountType()) {
      // the income/expense/root types aren't register accounts
      case EXPENSE:
      case INCOME:
      case ROOT:
        return false;
    }
    return true;
  }

  protected void resetDirtyFlags() {
    // Clears the whole subtree, matching isDirty, which also reports dirty children.
    this.dirty = false;
    for (Account acct : this.getSubAccounts())
      acct.resetDirtyFlags();
  }

  public void setDirtyFlag() {
    this.dirty = true;
  }

  /**
   * Determine if the account itself or any of its sub-accounts are dirty
   */
  public final boolean isDirty() {
    if (this.dirty) return (true);
    for (Account subacct : this.subAccounts) {
      if (subacct.isDirty()) return (true);
    }
    return (false);
  }

  /**
   * With recursive set, the child's own children are removed first, each raising its own deletion
   * notice. The book is told only when a matching child was found.
   */
  final synchronized void removeSubAccount(Account acct, boolean recursive) {
    if (this.subAccounts == null) return;
    boolean removed = false;
    for (Account subacct : this.subAccounts) {
      if (subacct.equals(acct)) {
		    if (recursive) subacct.removeAllSubAccounts();
		    this.subAccounts.remove(subacct);
        removed = true;
		    break;
      }
    }
    if (removed)
      this.getBook().notifyAccountDeleted(this, acct);
  }

  final void removeAllSubAccounts() {
    // Each pass removes the current first child along with its subtree.
    while (this.subAccounts.size() > 0) {
			this.removeSubAccount((Account)this.subAccounts.get(0), true);
    }
  }

  final synchronized void addSubAccount(Account acct) {
    // A child already in the list is ignored. This method sets the parent link, notifies and marks
    // dirty, but it doesn't insert into subAccounts; ensureHasSubAccount is the insert path shown
    // here.
    if (this.indexOf(acct) >= 0)
      return;   // already have it
    acct.setParentAccount(this);
    this.getBook().notifyAccountAdded(this, acct);
    this.dirty = true;
  }

  public void ensureAccountStructure() {
    // A root that isn't the book's root is either merged by fixDuplicateRoots or installed as the
    // root when the book has none; any other account asks its resolved parent to list it.
    if (this.getAccountType() == AccountType.ROOT) {
      Account root = book.getRootAccount();
      if (root != this) {
        // one of these has to happen
        if (root != null) {
          // fix the roots
          book.fixDuplicateRoots();
        } else {
          // we need this as the root
          book.replaceRootAccount(this);
        }
      }
    }
    else {
      Account parent = this.getParentAccount();
      if (parent != null) parent.ensureHasSubAccount(this);
    }
  }

  final void ensureHasSubAccount(Account acct) {
      // An account is never made its own child.
      if (acct.equals(this))
          return;
      boolean haveSubAccount = false;
      for (Account subacct : this.subAccounts) {
          if (subacct.equals(acct)) {
              haveSubAccount = true;
              break;
          }
      }
      if (!haveSubAccount) {
          // if it's a sub-account of any other account, remove it from there
          for (Account otherAccount :
              AccountUtil.allMatchesForSearch(book.getRootAccount(),
                                              AcctFilter.ALL_ACCOUNTS_FILTER)) {
              if (otherAccount.equals(this))
                  continue;
              if (otherAccount.subAccounts.contains(acct)) {
                  otherAccount.removeSubAccount(acct, false);
              }
          }
          this.subAccounts.add(acct);
          this.sortSubAccounts();
          // No added notice is sent until the book reports its initial load finished.
          if (this.getBook().isFinishedInitialLoad())
              this.getBook().notifyAccountAdded(this, acct);
      }
  }

  void sortSubAccounts() {
    // Orders the children by AccountUtil's type-and-name comparator, then recurses into each
    // child.
    Collections.sort(this.subAccounts, AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR);
    for (Account subacct : this.subAccounts) {
      // to avoid an infinite loop, skip sub-accounts that are also
      // ancestors of this account
      if (!subacct.isDescendantOf(this) || !isDescendantOf(subacct))
        subacct.sortSubAccounts();
    }
  }

  public final synchronized void sortAccounts() {
    this.sortAccounts(true);
  }

  /**
   * Sorting happens before notification so that listeners see the new order; the no-argument form
   * always notifies.
   */
  final synchronized void sortAccounts(boolean sendNotification) {
    this.sortSubAccounts();
    if (sendNotification)
      this.notifyAccountModified();
  }

  /**
   * Returns true if this account is the same as the specified account, or if
   * this account has the specified account as a sub-account (at any level)
   * @param acct  the target account
   */
  public boolean isAncestorOf(Account acct) {
    // The account counts as its own ancestor; the subtree is searched depth-first.
    if (acct == this) return (true);
    for (Account subacct : this.subAccounts) {
      if (subacct.isAncestorOf(acct)) return (true);
    }
    return (false);
  }

  /**
   * Returns true if this account is the same as the specified account, or if
   * the specified account has this account as a sub-account (at any level)
   * @param acct  the target account
   */
  public boolean isDescendantOf(Account acct) {
    // The account counts as its own descendant. Up to 20 parents are checked, and reaching null or
    // coming back around to this account means no.
    if (acct.equals(this)) return (true);
    Account p = this.getParentAccount();
    int hierarchyLimit = 20;
    while (hierarchyLimit-- >0) {
        if (p == null) return (false);
        if (p == this) return (false);
        if (p.equals(this)) return (false);
        if (p == acct) return (true);
        if (p.equals(acct)) return (true);
        p = p.getParentAccount();
    }
    if (hierarchyLimit >= 0) {
      System.err.println("Account hierarchy error for account"+this.getAccountName()+"; parent: "+this.getParentAccount());
    }
    return (false);
  }

  final void zeroAllBalances() {
      // The snapshot must come first: it records the pre-reset values that checkBalanceListeners
      // later compares against. Every balance then restarts from the start balance, and the counts
      // from 0, across the whole subtree.
      this.storeCurrentBalances();
      this.balance = this.getStartBalance();
      this.confirmedBalance = this.balance;
      this.clearedBalance = this.balance;
      this.currentBalance = this.balance;
      this.reconcilingBalance = this.balance;
      this.newTxnCount = 0;
      this.txnCount = 0;
      for (Account subacct : this.subAccounts) {
        subacct.zeroAllBalances();
      }
  }
  
  private void storeCurrentBalances() {
    this.oldBalance = this.balance;
    this.oldNewTxnCount = this.newTxnCount;
    this.oldTxnCount = this.txnCount;
    this.oldConfirmedBalance = this.confirmedBalance;
    this.oldClearedBalance = this.clearedBalance;
    this.oldCurrentBalance = this.currentBalance;
    this.oldReconcilingBalance = this.reconcilingBalance;
  }
  
  final boolean checkBalanceListeners() {
      boolean balanceChanged = false;
      // A change in any of the seven tracked values triggers one notification, and taking a new
      // snapshot afterwards stops the same change from notifying twice. Children are checked even
      // when this account changed, and the result is true if any account in the subtree notified.
      if (this.oldBalance != this.balance
        || this.oldConfirmedBalance != this.confirmedBalance
        || this.oldClearedBalance != this.clearedBalance
        || this.oldCurrentBalance != this.currentBalance
        || this.oldNewTxnCount != this.newTxnCount
        || this.oldTxnCount != this.txnCount
        || this.oldReconcilingBalance != this.reconcilingBalance
      ) {
        this.storeCurrentBalances();
        this.getBook().notifyBalanceChanged(this);
        balanceChanged = true;
      }
      for (Account subacct : this.subAccounts) {
        if (subacct.checkBalanceListeners()) {
          balanceChanged = true;
        }
      }
      return (balanceChanged);
  }

  public void dumpAccounts() {
    // Debug print of the subtree to stderr, one line per account, parents before their children.
    System.err.println("\"" + this.getFullAccountName() + "\" (" + this.getAccountType() + ")");
    for (Account subacct : this.subAccounts) {
      subacct.dumpAccounts();
    }
  }

  /**
   * Get the stored default account for the indicated key, or else the first
   * account in the hierarchy that matches the filter
   * @param filter a filter for accounts
   * @param accountIDKey the memory key root for the account (e.g. "category")
   */
  public final Account getDefaultAccount(
    final AcctFilter filter, String accountIDKey) {

    // The stored default lives under "default_acct_" plus the key, so the key "category" reads
    // "default_acct_category".
    String defaultCatID = this.getParameter("default_acct_"+accountIDKey, null);

    final Account thisAccount = this;
    Account root = this.getRootAccount();

    // search for the account with the stored ID first
    if (defaultCatID != null) {
      // The stored UUID counts only if that account also passes the filter and isn't this account;
      // otherwise the first filter match from the root is returned, which may be null.
      Account cat = AccountUtil.firstMatchForSearch(this.getRootAccount(),
        new AcctFilter() {
          public boolean matches(Account acct) {
            if (!filter.matches(acct)) {
              return false;
            }
            return acct != thisAccount
              && acct.getUUID().equals(defaultCatID);
          }
          public String format(Account acct) { return null; }
        }
      );
      if (cat != null) return (cat);
    }

    // we don't have this ID. Find any account that matches!
    return AccountUtil.firstMatchForSearch(root, filter);
    
  }

  /**
   * Store the default account for the indicated key
   * @param accountIDKey the memory key root for the account (e.g. "category")
   * @param acct the account reference
   */
  public final void setDefaultAccount(String accountIDKey, Account acct) {
    // A null account is ignored, so the previous default stays stored.
    if (acct == null) return;
    this.setParameter("default_acct_"+accountIDKey, acct.getUUID());
  }



  /////////////////////////////////////////////////////////////////////
  // getters and setters for account-specific and utility parameters //
  /////////////////////////////////////////////////////////////////////
  
  public String getBankName() {
    return this.getParameter("bank_name", "");
  }
  public void setBankName(String bankName) {
    // String.valueOf turns a null argument into the text "null", which is then what gets stored.
    this.setParameter("bank_name", String.valueOf(bankName));
  }
  
  public String getBankAccountNumber() {
    return this.getParameter("bank_account_number", "");
  }
	
  public void setBankAccountNumber(String bankAccountNumber) {
    this.setParameter("bank_account_number", String.valueOf(bankAccountNumber));
  }

  public void setDeductible(boolean newVal) {
    this.setParameter("deductible", newVal);
  }

  public boolean isDeductible() {
    return (this.getBooleanParameter("deductible", false));
  }
  
  public void setTaxable(boolean taxableInected) {
    // Stored as "y" or "n"; isTaxable treats anything other than "y" as false.
    this.setParameter("taxable", taxableInected ? "y" : "n");
  }

  public boolean isTaxable() {
    return (this.getParameter("taxable", "n").equals("y"));
  }

  public void setTaxRelated(boolean newVal) {
    this.setParameter(PARAM_TAX_RELATED, newVal);
  }

  public boolean isTaxRelated() {
    return (this.getBooleanParameter(PARAM_TAX_RELATED, false));
  }

  public String getInstitutionName() {
    return this.getParameter("inst_name", "");
  }
	
  public void setInstitutionName(String institutionName) {
    this.setParameter("inst_name", String.valueOf(institutionName));
  }
  
  public String getInvestAccountNumber() {
    return this.getParameter("invst_account_number", "");
  }
	
  public void setInvestAccountNumber(String investAccountNumber) {
    this.setParameter("invst_account_number", String.valueOf(investAccountNumber));
  }
  
  public String getAccountDescription() {
    return this.getParameter("acct_desc", "");
  }
	
  public void setAccountDescription(String description) {
    this.setParameter("acct_desc", String.valueOf(description));
  }
  
  public String getCardNumber() {
    // Shares the "bank_account_number" key with getBankAccountNumber, so the card number and the
    // bank account number are one value.
    return this.getParameter("bank_account_number", "");
  }
	
  public void setCardNumber(String cardNumber) {
    this.setParameter("bank_account_number", String.valueOf(cardNumber));
  }

  public int getCardExpirationMonth() {
    return this.getIntParameter("exp_month", 1);
  }

  public void setCardExpirationMonth(int expMonth) {
    this.setParameter("exp_month", expMonth);
  }

  public int getCardExpirationYear() {
    return this.getIntParameter("exp_year", 2000);
  }

  public void setCardExpirationYear(int expYear) {
    this.setParameter("exp_year", expYear);
  }

  public double getAPRPercent() {
      // setAPR writes to the same "apr" key, so both accessor pairs read and write one value.
      return (StringUtils.parseRate(this.getParameter("apr", "0.0"), '.'));
  }

  public void setAPRPercent(double apr) {
      this.setParameter("apr", StringUtils.formatRate(apr, '.'));
  }

  public long getAnnualFee() {
    // Amounts like this one are stored as text using the account currency's format with '.' as the
    // separator and read back with parse; a missing value reads as "0".
    return (this.getCurrencyType().parse(this.getParameter("ann_fee", "0"), '.'));
  }

  public void setAnnualFee(long annualFee) {
    this.setParameter("ann_fee", this.getCurrencyType().format(annualFee, '.'));
  }

  public long getCreditLimit() {
    return (this.getCurrencyType().parse(this.getParameter("credit_limit", "0"), '.'));
  }

  public void setCreditLimit(long limit) {
    this.setParameter("credit_limit", this.getCurrencyType().format(limit, '.'));
  }

  public double getPoints() {
      return (this.getDoubleParameter("points", 0.0));
  }

  public void setPoints(double points) {
      this.setParameter("points", points);
  }

  public long getInitialPrincipal() {
    // A stored value wins. Otherwise the principal comes from the initial transfer and the start
    // balance, with points taken out: total = -(transfer + start), then principal = round(total /
    // (1 + points/100)). For example, a transfer of -100000, a start of 0 and 2 points give a
    // total of 100000 and a principal of 98039.
    String val = this.getParameter("init_principal", null);
    if (val != null) {
      // we've stored it the new way. 
      return getLongParameter("init_principal", 0L);
    }
    
    AbstractTxn initXfr = this.getInitialTransfer();
    long initXfrAmt = (initXfr == null) ? 0 : initXfr.getValue();
    
    long totalAmt = - (initXfrAmt + this.getStartBalance());
    double ptsRate = this.getPoints() / 100;
    // Points of -100 would make the divisor zero, so the rate is nudged to keep the divisor a tiny
    // negative number.
    if (ptsRate == -1) ptsRate = -1.000001;
    long ptsAmt = totalAmt - Math.round(totalAmt / (1 + ptsRate));
    return (totalAmt - ptsAmt);
  }

  public void setInitialPrincipal(long principalAmt) {
    this.setParameter("init_principal", principalAmt);
  }

  public void setInterestRate(double rate) {
      this.setParameter("int_rate", StringUtils.formatRate(rate, '.'));
  }

  public double getInterestRate() {
      return (this.getDoubleParameter("int_rate", 0.0));
  }

  public void setPaymentsPerYear(int pmtsPerYear) {
      this.setParameter("pmts_per_year", pmtsPerYear);
  }
  
  public int getPaymentsPerYear() {
      // Defaults to 12 payments a year when unset.
      return(this.getIntParameter("pmts_per_year", 12));
  }
  
  /** the number of loan payments */
  public void setNumPayments(int numPayments) {
    this.setParameter("num_payments", numPayments);
  }
    
  public int getNumPayments() {
    // Without "num_payments", the count comes from "num_years" (default 15) times 12, so 180.
    return (this.getIntParameter("num_payments", 
      this.getIntParameter("num_years", 15) * 12));
  }
  
  /** whether a payment reminder is set for the account */
  public boolean getReminder() {
    return this.getBooleanParameter("reminder", false);
  }
  
  public void setReminder(boolean reminder) {
    this.setParameter("reminder", reminder);
  }
  
  /** has the user checked in the dialog for the initial transfer? first access
  will default to unchecked, after that, it depends on what you set */
  public boolean checkedInitialTransfer() {
    return this.getBooleanParameter("initial_trn", false);
  }

  public void setCheckedInitialTransfer() {
    this.setParameter("initial_trn", true);
  }
  
  /** the associated initial transaction */
  public AbstractTxn getInitialTransfer() {
    TransactionSet txnSet = this.getBook().getTransactionSet(); 
    // The first of this account's transactions that carries the "loan.is_initial_xfr" parameter,
    // with any value, is the initial transfer.
    for (AbstractTxn txn : txnSet.getTransactionsForAccount(this)) {
      if (txn.getParameter("loan.is_initial_xfr") != null) {
        return txn;
      }
    }
    return null;
  }
  
  public void setInitialTransfer(AbstractTxn txn) {
    AbstractTxn existingTxn = this.getInitialTransfer();
    // A different existing initial transfer is an error; passing the same one again is allowed and
    // marks it again. Null returns quietly only when none exists.
    if (existingTxn != null && !existingTxn.equals(txn)) {
      throw new RuntimeException("An initial transfer already exists for this account.");
    } else if (txn == null) {
      return;
    }
    if (!txn.getAccount().equals(this)) {
      throw new RuntimeException("Account for initial transfer transaction is not connected to this account");
    }
    txn.setParameter("loan.is_initial_xfr", "y");
    txn.getParentTxn().syncItem(); // mark the parent txn as modified
  }
  
  /** is escrow turned on for this loan? */
  public boolean getEscrow() {
    return this.getBooleanParameter("escrow_check", false);
  }
  
  public void setEscrow(boolean check) {
    this.setParameter("escrow_check", check);
  }
  
  public void setEscrowPayment(long escrowPmt) {
    this.setParameter("escrow_payment", 
      this.getCurrencyType().format(escrowPmt, '.'));
  }
  
  public long getEscrowPayment() {
    return (this.getCurrencyType().parse(
      this.getParameter("escrow_payment", "0"), '.'));
  }

  /** Should we calculate the payment? */
  public void setCalcPmt(boolean calc) {
      this.setParameter("calc_pmt", calc);
  }

  public boolean getCalcPmt() {
    return this.getBooleanParameter("calc_pmt", true);
  }

  /** storage for explicitly-set mortgage payment amount */
  public void setFixedMonthlyPaymentAmount(long mthPmt) {
      this.setParameter("monthly_pmt", this.getCurrencyType().format(mthPmt, '.'));
  }

  public PaymentSchedule getPaymentSchedule() {
    // Builds a new schedule from this account on every call.
    return (new PaymentSchedule(this));
  }

  /** the account that stores the interest paid on the loan */
  public Account getInterestAccount() {
      // Linked accounts are stored through getAccountParameter; a null default means null comes
      // back when none is linked.
      return(this.getAccountParameter("interest_account", "interest_account_id", null));
  }

  public void setInterestAccount(Account acct) {
    this.setAccountParameter("interest_account", "interest_account_id", acct);
  }
  
  /** the account that stores the escrow account contributions */
  public Account getEscrowAccount() {
      return(this.getAccountParameter("escrow_account", "escrow_account_id", null));
  }
  
  public void setEscrowAccount(Account acct) {
    this.setAccountParameter("escrow_account", "escrow_account_id", acct);
  }
  
  public long getFixedMonthlyPaymentAmount() {
      return(this.getCurrencyType().parse(this.getParameter("monthly_pmt", "0"), '.'));
  }

  //------investment-specific methods--------------------------------//
  public Account getInvstCommissionAcct() {
    return (this.getAccountParameter(null, "commision_acct_id", null));
  }

  public SecurityType getSecurityType() {
    try {
      // The type is stored as an ordinal string; a non-numeric value, or any exception from
      // fromInt, is logged and DEFAULT is returned.
      String paramValue = this.getParameter("sec_type", 
          Integer.toString(SecurityType.DEFAULT.ordinal()));
      return SecurityType.fromInt(Integer.parseInt(paramValue));
    } catch (Exception e) {
      System.err.println("Invalid security type: "+this.getParameter("sec_type", ""));
      return (SecurityType.DEFAULT);
    }
  }
  public void setSecurityType(SecurityType newSecType) {
    this.setParameter("sec_type", String.valueOf(newSecType.ordinal()));
  }

  public String getSecuritySubType() {
    return this.getParameter("sec_subtype", "");
  }
  public void setSecuritySubType(String subType) {
    this.setParameter("sec_subtype", subType);
  }

  public String getCurrencyChoice() {
    return this.getParameter("currency_choice", "");
  }
  public void setCurrencyChoice(String currencyChoice) {
    this.setParameter("currency_choice", currencyChoice);
  }

  /**
   * Returns the dividend the CD/security is expected to pay
   * @return the amount of the dividend
   */
  public long getDividend() {
      return(this.getCurrencyType().parse(
          this.getParameter("sec_dividend", "0"), '.'));
  }
  
  public void setDividend(long dividend) {
      this.setParameter("sec_dividend", this.getCurrencyType().format(dividend, '.'));
  }
  
  public String getExchange() {
    return this.getParameter("sec_exchange", "");
  }

  public void setExchange(String exchange) {
    this.setParameter("sec_exchange", exchange);
  }
  
  public boolean getUsesAverageCost() {
      return this.getBooleanParameter("cost_basis", true);
  }
  
  public void setUsesAverageCost(boolean method){
    this.setParameter("cost_basis", method);
  }

  public String getBroker() {
    return this.getParameter("broker", "");
  }

  public void setBroker(String broker) {
    this.setParameter("broker", String.valueOf(broker));
  }

  public String getBrokerPhone() {
    return this.getParameter("broker_ph", "");
  }

  public void setBrokerPhone(String brokerPhone) {
    this.setParameter("broker_ph", brokerPhone);
  }

  /** APR or other specified rate */
  public double getAPR() {
      return(this.getDoubleParameter("apr", 0));
  }

  /** set the APR rate */
  public void setAPR(double rate) {
      this.setParameter("apr", rate);
  }
  
  /** whether the APR changes after an initial period */
  public boolean hasExpiringRate() {
    return (this.getBooleanParameter("apr_expires", false));
  }

  public void setHasExpiringRate(boolean rateExpires) {
    this.setParameter("apr_expires", rateExpires);
  }
  
  public int getRateChangeDate() {
    return (this.getIntParameter("apr_change_dt", 0));
  }
  
  public void setRateChangeDate(int newDateInt) {
    this.setParameter("apr_change_dt", newDateInt);
  }
  
  public double getPermanentAPR() {
    return (this.getDoubleParameter("apr_perm_rt", 0));
  }
  
  public void setPermanentAPR(double newPermanentRate) {
    this.setParameter("apr_perm_rt", newPermanentRate);
  }
  
  public double getDebtPaymentProportion() {
    return (this.getDoubleParameter("pmt_amt_pct", 0));
  }
  
  public void setDebtPaymentProportion(double newValue) {
    this.setParameter("pmt_amt_pct", newValue);
  }

  public long getDebtPaymentAmount() {
    return (this.getLongParameter("pmt_amt", 0));
  }
  
  public void setDebtPaymentAmount(long newValue) {
    this.setParameter("pmt_amt", newValue);
  }
  
  public DebtPaymentSpec getDebtPaymentSpec() {
    // Stored as the spec's ID string, which valueForString maps back, with FIXED for anything
    // unknown.
    return (DebtPaymentSpec.valueForString(this.getParameter("pmt_spec", null)));
  }
  
  public void setDebtPaymentSpec(DebtPaymentSpec newSpec) {
    this.setParameter("pmt_spec", newSpec.getIDString());
  }
  
  /** 
   * the number of years of the loan
   */
  public int getNumYears() {
    return (this.getIntParameter("num_years", 0));
  }

  public void setNumYears(int numYears) {
    this.setParameter("num_years", numYears);
  }

  public CompoundingType getCompounding() {
    // Stored as an ordinal string and read back with getIntParameter, defaulting to the DEFAULT
    // ordinal.
    return (CompoundingType.fromInt(this.getIntParameter(
        "compounding", CompoundingType.DEFAULT.ordinal())));
  }

  public void setCompounding(CompoundingType cmp) {
    this.setParameter("compounding", String.valueOf(cmp.ordinal()));
  }

  /**
   * The face value of an investment
   */
  public long getFaceValue() {
    return (this.getCurrencyType().parse(
      this.getParameter("face_value", "0"), '.'));
  }
  
  public void setFaceValue(long value) {
    this.setParameter("face_value", 
      this.getCurrencyType().format(value, '.'));
  }

  /**
   * Maturity date of CD/security, if any
   */
  public long getMaturity() {
      return(this.getLongParameter("maturity", 0));
  }

  public void setMaturity(long date) {
      this.setParameter("maturity", date);
  }


  /**
   * Bond type
   */
  public int getBondType() {
      return(this.getIntParameter("bond_type", 0));
  }

  public void setBondType(int type) {
      this.setParameter("bond_type", type);
  }


  /**
   * Option type (Put or Call)
   */
  public boolean getPut() {
      // Defaults to true when unset.
      return(this.getBooleanParameter("option", true));
  }

  public void setPut(boolean put) {
      this.setParameter("option", put);
  }

  /**
   * Option Price
   */
  public double getOptionPrice() {
    return(this.getDoubleParameter("option_price", 0.0));
  }

  public void setOptionPrice(double price) {
    this.setParameter("option_price", price);
  }

  /**
   * Strike price for the option
   */
  public long getStrikePrice() {
      return(this.getCurrencyType().parse(this.getParameter("strike", "0.0"), '.'));
  }

  public void setStrikePrice(long strike) {
      this.setParameter("strike", this.getCurrencyType().format(strike, '.'));
  }

  public int getMonth() {
      return(this.getIntParameter("month", 0));
  }

  public void setMonth(int month) {
      this.setParameter("month", month);
  }

  //-------other user presentation-related methods---------// 

  public int compareFullPathToAccount(Account account) {
    // Paths are compared element by element from the top, and at the first difference
    // compareToAccount decides. If one path is a prefix of the other, the shorter one, the
    // ancestor, sorts first, so Bank comes before Bank:Checking.
    if (account == this)
      return (0);
    // compare the paths account by account
    List<Account> myPath = this.getPath();
    List<Account> otherPath = account.getPath();
    int minPathLen = Math.min(myPath.size(), otherPath.size());
    for (int i = 0; i < minPathLen; ++i) {
      Account a1 = myPath.get(i);
      Account a2 = otherPath.get(i);
      int cmp = a1.compareToAccount(a2);
      if (cmp != 0)
        return (cmp);
    }
    // by size
    int cmp = myPath.size() - otherPath.size();
    if (cmp != 0)
      return (cmp);
    // still?
    return (this.compareToAccount(account));
  }
    
  public int compareToAccount(Account acct) {
    if (acct == null)
      return (-1);
    if (acct == this)
      return(0);
    // The order is type code, then name, then UUID, with hash codes as the last tie-breaker; a
    // null argument sorts after this account.
    int cmp = this.getAccountType().code() - acct.getAccountType().code();
    if (cmp != 0)
      return (cmp);
    cmp = this.getAccountName().compareTo(acct.getAccountName());
    if (cmp != 0)
      return (cmp);
    cmp = this.getUUID().compareTo(acct.getUUID());
    if (cmp != 0)
      return (cmp);
    return (this.hashCode() - acct.hashCode());
  }


  /** Constructs a new account for the given account type and parent. */
  public static Account makeAccount(AccountBook accountBook, AccountType accountType, Account parent) {
    SyncRecord acctInfo = new SyncRecord();
    // Only the type goes into the new record. Editing mode is switched on before itemWasUpdated,
    // and notifyAccountModified checks that mode.
    acctInfo.put(ACCT_KEY_TYPE, accountType.syncID());
    Account acct = new Account(accountBook);
    acct.setEditingMode();
    acct.itemWasUpdated(acctInfo);
    // The parent is optional; without one, getParentAccount falls back to its default of the
    // book's root.
    if (parent != null)
      acct.setParentAccount(parent);
    return (acct);
  }

} // Account
