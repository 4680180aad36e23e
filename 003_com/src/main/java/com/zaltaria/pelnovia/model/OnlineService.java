/*
 * Holds the settings of one online financial-institution connection as a syncable item: nearly
 * every getter and setter reads or writes a typed key in the inherited info record and falls back
 * to a fixed default when the key is absent. Per-message-set settings live under a prefix plus a
 * tag that getMsgSetTag derives from a MESSAGE_TYPE constant, and sign-on settings live under a
 * prefix plus a realm name. Cached credentials and session cookies are kept outside that record,
 * in the account book's LocalStorage, under keys built from the FI org and id. Two services are
 * matched by their tik_fi_id when both have one, otherwise by type, org and id. A legacy
 * StreamTable is converted through SyncRecord and merged, with its id moved to tik_fi_id first.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StreamTable;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * OnlineService represents a service on the Internet that holds a user's
 * accounts.
 */
public class OnlineService extends PelnoviaSyncableItem {

    /**
     * Returned by getSyncItemType, so items of this class are identified by this type value when
     * synced.
     */
    public static final String SYNCABLE_TYPE_VALUE = "olsvc";
    /**
     * Key under which the legacy constructor stores the old "id" value; getTIKServiceID and both
     * isSameAs methods read the same key as a literal.
     */
    public static final String ITEM_KEY_FI_TIK_ID = "tik_fi_id";

    /**
     * Default returned by getOFXVersion when the record has no ofx_version entry.
     */
    public static final String DEFAULT_OFX_VERSION = "102";

    //list of all available accounts for this financial institution.
    //The list is a List<SyncRecord> object
    private List<SyncRecord> availAccountList = null;
    
    /**
     * Country codes compared against getFICountry by usesBillPayExtendedAcctTo; filled once by the
     * static block below and only read afterwards.
     */
    private static final Vector countriesWithExtendedAcctToInfo = new Vector();

    public static final String DEFAULT_REQ_REALM = "default";

    /**
     * These codes are mapped to key tags by getMsgSetTag; MESSAGE_TYPE_SIGNON has no case there
     * and falls through to the "default" tag.
     */
    public static final int MESSAGE_TYPE_PROF = 1;
    public static final int MESSAGE_TYPE_SIGNON = 2;
    public static final int MESSAGE_TYPE_SIGNUP = 3;
    public static final int MESSAGE_TYPE_BANKING = 4;
    public static final int MESSAGE_TYPE_CREDITCARD = 5;
    public static final int MESSAGE_TYPE_INVESTMENT = 6;
    public static final int MESSAGE_TYPE_INTERBANKXFR = 7;
    public static final int MESSAGE_TYPE_WIREXFR = 8;
    public static final int MESSAGE_TYPE_BILLPAY = 9;
    public static final int MESSAGE_TYPE_EMAIL = 10;
    public static final int MESSAGE_TYPE_SECLIST = 11;
    public static final int MESSAGE_TYPE_BILLDIR = 12;

    public static final String PASSWD_TYPE_ONETIME = "ONETIME";
    public static final String PASSWD_TYPE_HWTOKEN = "HWTOKEN";
    /**
     * Used by getPasswdType as the value when a realm has no stored password type.
     */
    public static final String PASSWD_TYPE_FIXED = "FIXED";

    // account types defined in OFX spec
    public static final String ACCT_TYPE_CHECKING = "CHECKING";
    public static final String ACCT_TYPE_SAVINGS = "SAVINGS";
    public static final String ACCT_TYPE_MONEY_MKT = "MONEYMRKT";
    public static final String ACCT_TYPE_LINE_OF_CREDIT = "CREDITLINE";
    public static final String ACCT_TYPE_CREDIT_CARD = "CREDITCARD";
    public static final String ACCT_TYPE_INVESTMENT = "INVESTMENT";

    /** key for the maximum FITID length */
    private static final String FITID_TRUNCATION_LENGTH = "fitid_truncation_length";

    static {
        // Exact, case-sensitive three-letter codes, so getFICountry must return them in this form
        // to match.
        countriesWithExtendedAcctToInfo.addElement("CHE");
        countriesWithExtendedAcctToInfo.addElement("DEU");
        countriesWithExtendedAcctToInfo.addElement("ITA");
    }
    
    /**
     * Creates an empty service bound to the given book; the book may be null, in which case the
     * LocalStorage-backed methods below do nothing or return null.
     */
    public OnlineService(final AccountBook book) {
        super(book);
    }
        
    /**
     * Example: legacy data {id=1234, fi_name=X} ends up as {tik_fi_id=1234, fi_name=X}.
     */
    public OnlineService(AccountBook book, StreamTable legacyInfo) {
        // get a new OnlineService
        this(book);
        // translate any legacy info
        SyncRecord translatedInfo = SyncRecord.createFrom(legacyInfo);

        // move the legacy 'id' into a new 'tik_fi_id' key
        String tikFIID = translatedInfo.getStr("id", null);
        // The move must happen before mergeDataTables, because that method skips any "id" key and
        // the value would otherwise be lost.
        if (tikFIID != null) {
            translatedInfo.remove("id");
            translatedInfo.put(ITEM_KEY_FI_TIK_ID, tikFIID);
        }
        // Copies every remaining entry into info, overwriting keys that this(book) may already
        // have set.
        mergeDataTables(translatedInfo);
    }

    @Override
    public final String getSyncItemType() {
        return SYNCABLE_TYPE_VALUE;
    }

    /**
     * Example: fi_org "ABC" and fi_id "123" give "ABC--123--", and the realm is appended to form
     * the storage key.
     */
    private String getAuthenticationCachePrefix() {
        return getFIOrg()+"--"+getFIId()+"--";
    }
        
    /**
     * Saves LocalStorage right after each write, so the cached value is persisted without a
     * separate save call; with no book the call is silently ignored.
     */
    public void cacheAuthentication(String realm, String authKey) {
        if (book != null) {
            LocalStorage storage = book.getLocalStorage();
            storage.cacheAuthentication(getAuthenticationCachePrefix()+realm, authKey);
            storage.save();
        }
    }

    /**
     * Returns null both when there is no book and when LocalStorage has nothing under the prefixed
     * key.
     */
    public String getCachedAuthentication(String realm) {
        return book == null ? null : book.getLocalStorage().getCachedAuthentication(getAuthenticationCachePrefix()+realm);
    }    

    /**
     * Passes only the prefix, without a realm, to each clear call rather than a full key.
     */
    public void clearAuthenticationCache() {
        if (book != null) {
            book.getLocalStorage().clearAuthenticationCache(getAuthenticationCachePrefix());
            book.getLocalStorage().clearAuthenticationCache(getSessionCookiePrefix());
        }
    }


    /**
     * Built from the same fields and separators as the authentication prefix; example:
     * "ABC--123--" followed by the realm.
     */
    private String getSessionCookiePrefix() {
        return getFIOrg()+"--"+getFIId()+"--";
    }

    /**
     * Session cookies are read back through LocalStorage's authentication cache, keyed by prefix
     * plus realm.
     */
    public String getSessionCookie(String realm) {
        if (book != null) {
            return book.getLocalStorage().getCachedAuthentication(getSessionCookiePrefix()+realm);
        }
        return null;
    }

    /**
     * Like cacheAuthentication, saves storage after the write and is a no-op when book is null.
     */
    public void setSessionCookie(String realm, String val) {
        if (book != null) {
            LocalStorage storage = book.getLocalStorage();
            storage.cacheAuthentication(getSessionCookiePrefix()+realm, val);
            storage.save();
        }
    }

    /**
     * Whether the date of the last downloaded transaction should be
     * decremented when choosing the start date of the next download.
     */
    public boolean shouldDecrementLastTxnDate() {
        // Defaults to true when the key is missing.
        return info.getBoolean("decrement_last_txn_date", true);
    }
    
    public int getTxnDownloadOverlap() {
        // Defaults to an overlap of 1 when txn_download_overlap is not set.
        return info.getInt("txn_download_overlap", 1);
    }

    public String getOFXVersion() {
        return info.getString("ofx_version", DEFAULT_OFX_VERSION);
    }

    /**
     * True unless both use_bp_file_uids is explicitly false and use_file_uids is false or missing;
     * setting use_file_uids forces bill-pay file UIDs on.
     */
    public boolean getUseBPFileUIDs() {
        return info.getBoolean("use_bp_file_uids", true) || getUseFileUIDs();
    }

    public boolean getUseFileUIDs() {
        return info.getBoolean("use_file_uids", false);
    }

    /**
     * Finds the account's payee list and looks up the payee whose list ID the payment carries.
     */
    public OnlinePayee getPayeeForPayment(OnlineAccountProxy account, OnlinePayment pmt) {
        return getPayees(account).getPayeeByListID(pmt.getPayeeListID());
    }

    public boolean getUseProfileRequest() {
        return info.getBoolean("use_profile_req", true);
    }

    public boolean getUseShortDates() {
        return info.getBoolean("use_short_dates", false);
    }

    /// returns true if at least 1 day has passed since the last check
    /// or if no last check date was found
    public boolean needsFIProfileCheck() {
        /*
        if there's an explicit setting about checking the FI Profile,
        honor that setting
        */
        if (info.getBoolean("force_fi_refresh", false)) {
            // force_fi_refresh is checked first, so it wins over no_fi_refresh when both are set.
            System.err.println("FI refresh is forced");
            // fi refresh forced
            return true;
        } else if (info.getBoolean("no_fi_refresh", false)) {
            return false;
        }

        // Clamping to the current time keeps a stored timestamp in the future from postponing the
        // check; a missing value gives 0 and so forces a check.
        long lastCheckDate = Math.min(info.getLong("last_fi_refresh", 0), System.currentTimeMillis());
        // 86400000 ms is 24 hours. Example: a last refresh at time T makes this return true only
        // once the clock passes T + 86400000.
        long nextCheckDate = lastCheckDate + 86400000L;
        return System.currentTimeMillis() > nextCheckDate;
    }

    public String getAppID(String defaultVal) {
        return info.getString("app_id", defaultVal);
    }

    public String getAppVersion(String defaultVal) {
        return info.getString("app_ver", defaultVal);
    }

    /**
     * Defaults to true, so the FI tag is used unless uses_fi_tag is explicitly stored as false.
     */
    public boolean usesFITag() {
        return info.getBoolean("uses_fi_tag", true);
    }

    public void setUsesFITag(boolean val) {
        info.put("uses_fi_tag", val);
    }

    /**
     * Stores the current time for needsFIProfileCheck and clears the force flag, so the next check
     * is due 24 hours later; then syncs the item.
     */
    public void setUpdatedProfile() {
        info.put("last_fi_refresh", System.currentTimeMillis());
        info.remove("force_fi_refresh");
        syncItem();
    }

    /**
     * Sets the force flag read first by needsFIProfileCheck and drops dt_prof_updated, so
     * getDateUpdated returns 0 until setDateUpdated is called again; unlike setUpdatedProfile it
     * does not sync.
     */
    public void setProfileUpdateNeeded() {
        info.put("force_fi_refresh", true);
        info.remove("dt_prof_updated");
    }

    /**
     * Compares against raw legacy or stored data; null data never matches.
     */
    public boolean isSameAs(StreamTable otherSvc) {
        if (otherSvc == null) {
            return false;
        }

        // this takes care of legacy OnlineService objects
        String myTIKID = getTIKServiceID();
        // The other side's ID is taken from tik_fi_id, or failing that from the legacy "id" key.
        String otherTIKID = otherSvc.getStr("tik_fi_id", otherSvc.getStr("tik_fi_id", otherSvc.getStr("id", null)));
        // The ID comparison decides the result only when both sides have an ID; otherwise the
        // composite type:org:id string is compared.
        if (otherTIKID != null && myTIKID != null) {
            return otherTIKID.equals(myTIKID);
        }
        // fall back on the service type, org and id
        String myServiceID = getServiceId();
        // Built with the same "type:org:id" layout as getServiceId, missing fields becoming empty
        // strings, so the two strings can be compared directly.
        String otherServiceID = otherSvc.getStr("type", "")+":"
            +otherSvc.getStr("fi_org", "")+":"
            +otherSvc.getStr("fi_id", "");
        return myServiceID.equals(otherServiceID);
    }

    /**
     * Same order of checks as the StreamTable overload: shared IDs first, then the type:org:id
     * string.
     */
    public boolean isSameAs(OnlineService otherSvc) {
        if (otherSvc == null) {
            return false;
        }
        // once again, default to the id if present
        String otherTIKID = otherSvc.getTIKServiceID();
        String myTIKID = getTIKServiceID();
        if (otherTIKID != null && myTIKID != null) {
            return otherTIKID.equals(myTIKID);
        }
    	// fall back on the service type, org and id
        String otherServiceID = otherSvc.getServiceId();
        String myServiceID = getServiceId();
        // The other service's composite ID must be non-blank and equal to this one; since
        // getServiceId always includes two colons, services with empty type, org and id give "::"
        // and compare equal.
        if (otherServiceID.trim().length() > 0
                && otherServiceID.equals(myServiceID)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: type "ofx", fi_org "ABC", fi_id "123" give "ofx:ABC:123"; missing fields contribute
     * empty strings.
     */
    public String getServiceId() {
        return getServiceType() + ":" + getFIOrg() + ":" + getFIId();
    }

    /** The protocol a service is reached by: the "md:plaid" service, or OFX for every other one. */
    public enum Protocol { OFX, PLAID }

    /** Whether this is the vendor's own "Plus" connection service rather than a bank's OFX server. */
    public boolean isPelnoviaPlusService() {
        // True exactly when getProtocol reports Protocol.PLAID.
        return getProtocol() == Protocol.PLAID;
    }

    public Protocol getProtocol() {
        // Calling equals on the literal keeps a null service ID from throwing; any ID other than
        // "md:plaid", including an empty one, yields OFX.
        return "md:plaid".equals(getTIKServiceID()) ? Protocol.PLAID : Protocol.OFX;
    }

    /**
     * Whether this service offers the statement download that the account's type needs:
     * investment statements for investment accounts, credit card statements for credit cards and
     * bank statements for the others.
     */
    public boolean canDownloadTransactionsForAccount(Account acct) {
        // A null account can never download; a Protocol.PLAID service accepts every account type
        // without consulting message sets.
        if (acct == null) return false;
        if (getProtocol() == Protocol.PLAID) return true;
        switch (acct.getAccountType()) {
            // Investment downloads need both the investment message set version above 0 and the
            // invst_can_dld_txns flag; credit card and bank checks need only their message set.
            case INVESTMENT: return supportsMsgSet(MESSAGE_TYPE_INVESTMENT) && getInvstCanDownloadTxns();
            case CREDIT_CARD: return supportsMsgSet(MESSAGE_TYPE_CREDITCARD);
            default: return supportsMsgSet(MESSAGE_TYPE_BANKING);
        }
    }
    /**
     * Reads the tik_fi_id parameter, falling back to the legacy "id" value and then to an empty
     * string.
     */
    public String getTIKServiceID() {
        return getParameter("tik_fi_id", info.getString("id", "")); // may not be available
    }

    /**
     * Returns null when no transaction ID has been recorded yet.
     */
    public String getLastTransactionID() {
        return getStringField("last_txn_id", null);
    }

    public void setLastTransactionID(String id) {
        info.put("last_txn_id", id);
    }

    /**
     * -1 means no truncation length is configured.
     */
    public int getMaxFITIDLength() {
        return info.getInt(FITID_TRUNCATION_LENGTH, -1);
    }

    /**
     * Delegates to the account; synchronized on this service, so it serializes with the other
     * synchronized list accessors here.
     */
    public synchronized OnlinePayeeList getPayees(OnlineAccountProxy account) {
        return account.getPayees();
    }

    /**
     * Returns the first "olmail" item in the book attached to this service, creating and syncing a
     * new one when none is found.
     */
    public synchronized OnlineMailList getMail() {
        if (book != null) {
            // The instanceof check skips items of that type that are not OnlineMailList instances
            // before the cast.
            for (SyncableItem item : book.getItemsWithType("olmail")) {
                if (!(item instanceof OnlineMailList)) {
                    continue;
                }
                OnlineMailList mailList = (OnlineMailList)item;
                // Lists attached to other services are passed over, so each service gets its own
                // mail list.
                if (mailList.isAttachedToService(this)) {
                    return mailList;
                }
            }
        }
        // if we get here, we were unable to find the ol mail list
        OnlineMailList newList = new OnlineMailList(book);
        // Attaching before syncItem makes the new list findable by the loop above on later calls.
        newList.setAttachedService(this);
        newList.syncItem();
        return newList;
    }

    /**
     * Delegates to the account, like getPayees.
     */
    public synchronized OnlinePaymentList getPayments(OnlineAccountProxy account) {
        return account.getPayments();
    }
    
    // when creating a syncable item from a stream table
    public void mergeDataTables(Map<String, String> map) {
        // A null map is ignored, leaving info unchanged.
        if (map == null) {
            return;
        }

        // copy the map over to the SyncRecord
        for (String key: map.keySet()) {
            // Every other key overwrites any existing value of the same name in info.
            if (!key.equals("id")) { // the 'id' key is specifically ignored
                info.put(key, map.get(key));
            }
        }
    }

    /**
     * Loads the stored sublist once and caches it in availAccountList; later calls reuse the
     * cache, which setAvailableAccounts replaces.
     */
    public synchronized List<OnlineAccountInfo> getAvailableAccounts() {
        // The sublist is read only when the cache is empty, so later direct edits to
        // "available_accts" in info are not seen here.
        if (availAccountList == null) {
            availAccountList = info.getSublist("available_accts");
        }

        // Builds fresh OnlineAccountInfo wrappers on every call around the cached records.
        List<OnlineAccountInfo> olAcctInfo = new ArrayList<OnlineAccountInfo>();
        for(SyncRecord acctInfo : availAccountList) {
            olAcctInfo.add(new OnlineAccountInfo(acctInfo));
        }

        return olAcctInfo;
    }

    /**
     * Replaces both the cache and the stored "available_accts" entry; a null list stores an empty
     * one, and progress is logged to standard error.
     */
    public synchronized void setAvailableAccounts(List<OnlineAccountInfo> newAccts) {
        System.err.println("OnlineService.setAvailableAccounts() {");

        // A new list is built each time, so lists returned earlier by getAvailableAccounts do not
        // see these records.
        availAccountList = new ArrayList<SyncRecord>();
        if (newAccts != null) {
            for (OnlineAccountInfo olAcctInfo : newAccts) {
                System.err.println("  Adding acctInfo: <<<" + olAcctInfo.info + ">>>");
                availAccountList.add(olAcctInfo.info);
            }
        }

        // Stores the same list object the cache holds, keeping the getter and the record in step.
        info.put("available_accts", availAccountList);
        System.err.println("}");
    }

    /**
     * The date is kept as a string exactly as given to the setter; null means never set.
     */
    public String getDateAvailAcctsUpdated() {
        return info.getString("date_avail_accts", null);
    }

    public void setDateAvailAcctsUpdated(String newVal) {
        info.put("date_avail_accts", newVal);
    }

    /* ============================================================
                    The rest is param accessors & mutators
       ============================================================ */

      //-------------------------------------------------------------
      // Online Service Info Accessors
      //-------------------------------------------------------------
        
    // if billpay version >= 2, for billpay transfers with banks in the
    // listed countries the form is slightly extended
    public boolean usesBillPayExtendedAcctTo(){
      // Both conditions are needed: bill-pay message set version 2 or higher, and an FI country in
      // the static list. Example: version 2 with "DEU" gives true; version 1 with "DEU" gives
      // false.
      return (getMsgSetVersion(MESSAGE_TYPE_BILLPAY)>1) &&
        countriesWithExtendedAcctToInfo.contains(getFICountry());
    }
    /**
     * Only the "CHE" case of the extended form enables this field; "DEU" and "ITA" give false.
     */
    public boolean usesPTTAcctIDField() {
      return (usesBillPayExtendedAcctTo() && getFICountry().equals("CHE"));
    }
    
    /**
     * Parsed on each call through getURLField; null if unset or not a valid URL.
     */
    public URL getBootstrapURL() {
        return getURLField("bootstrap_url");
    }

    /**
     * Returns the raw stored value, or the text "none" when no bootstrap URL is set.
     */
    public String getBootstrapURLString() {
        return info.getString("bootstrap_url", "none");
    }

    /**
     * Stores the URL object itself; getBootstrapURL later parses the stored value as a string.
     */
    public void setBootstrapURL(URL url) {
        info.put("bootstrap_url", url);
    }

    /**
     * The service type is the first part of getServiceId; empty when unset.
     */
    public String getServiceType() {
        return getStringField("type", "");
    }

    public String getFIName() {
        return getStringField("fi_name", "");
    }

    public void setFIName(String name) {
        info.put("fi_name", name);
    }

    /**
     * A null account uses the empty context, giving the key "mail_sync_token::"; otherwise the
     * account key follows the two colons.
     */
    public String getMailListSyncToken(OnlineAccountProxy account) {
        String tokenKey = (account == null) ? "" : account.getAccountKey();
        return info.getString("mail_sync_token::"+tokenKey, null);
    }

    public void setMailListSyncToken(OnlineAccountProxy account, String syncToken) {
        String tokenKey = (account == null) ? "" : account.getAccountKey();
        info.put("mail_sync_token::"+tokenKey, syncToken);
    }

    /**
     * Per-account keys follow the same "prefix::accountKey" pattern as the mail token, with "" for
     * a null account.
     */
    public String getPayeeListSyncToken(OnlineAccountProxy account) {
        String tokenKey = (account == null) ? "" : account.getAccountKey();
        return info.getString("payee_sync_token::"+tokenKey, null);
    }

    public void setPayeeListSyncToken(OnlineAccountProxy account, String syncToken) {
        String tokenKey = (account == null) ? "" : account.getAccountKey();
        info.put("payee_sync_token::"+tokenKey, syncToken);
    }

    /**
     * Same key pattern as the mail and payee tokens, under the payment_sync_token prefix.
     */
    public String getPaymentListSyncToken(OnlineAccountProxy account) {
        String tokenKey = (account == null) ? "" : account.getAccountKey();
        return info.getString("payment_sync_token::"+tokenKey, null);
    }

    public void setPaymentListSyncToken(OnlineAccountProxy account, String syncToken) {
        String tokenKey = (account == null) ? "" : account.getAccountKey();
        info.put("payment_sync_token::"+tokenKey, syncToken);
    }

    /**
     * Prefers a pending new_fi_id, falling back to the current fi_id and then to an empty string.
     */
    public String getUpdatedFIId() {
        return info.getString("new_fi_id", info.getString("fi_id", ""));
    }

    public String getFIId() {
        return info.getString("fi_id", "");
    }

    public void setFIId(String id) {
        info.put("fi_id", id);
    }

    /**
     * Prefers a pending new_fi_org, then the current fi_org, then an empty string.
     */
    public String getUpdatedFIOrg() {
        return info.getString("new_fi_org", info.getString("fi_org", ""));
    }

    public String getFIOrg() {
        return info.getString("fi_org", "");
    }

    public void setFIOrg(String org) {
        info.put("fi_org", org);
    }

    public String getUserId(String realm, OnlineAccountProxy account) {
        // Example: realm "default" with account key "A1" looks up "so_user_id_default::A1" and
        // falls back to "so_user_id_default", then to "".
        String key = "so_user_id_"+realm;
        String keyWithContext = (account == null) ? key : key+"::"+account.getAccountKey();
        // fall back on the generic key if the context-dependent one isn't set
        return info.getString(keyWithContext, info.getString(key, ""));
    }

    /**
     * Writes both the realm-wide key and the account-specific key, so the realm-wide fallback
     * always holds the most recently set ID for any account in that realm.
     */
    public void setUserId(String realm, OnlineAccountProxy account, String userid) {
        String key = "so_user_id_"+realm;
        String keyWithContext = (account == null) ? key : key+"::"+account.getAccountKey();
        // the more specific key uses the account context, so that a user can
        // have different User IDs per account.
        info.put(key, userid);
        info.put(keyWithContext, userid);
    }

    /**
     * Password limits default to a minimum of 4 and a maximum of 8 characters when a realm has no
     * stored values.
     */
    public int getMinPasswdLength(String realm) {
        return info.getInt("so_minpasslen_"+realm, 4);
    }

    public void setMinPasswdLength(String realm, int val) {
        info.put("so_minpasslen_"+realm, val);
    }

    public int getMaxPasswdLength(String realm) {
        return info.getInt("so_maxpasslen_"+realm, 8);
    }

    public void setMaxPasswdLength(String realm, int val) {
        info.put("so_maxpasslen_"+realm, val);
    }

    /**
     * Defaults to "ALPHAONLY" for a realm with no stored character type.
     */
    public String getPasswdCharType(String realm) {
        return info.getString("so_passchartype_"+realm, "ALPHAONLY");
    }

    public void setPasswdCharType(String realm, String val) {
        info.put("so_passchartype_"+realm, val);
    }

    /**
     * Case sensitivity defaults to true; the special-character and space flags below default to
     * false.
     */
    public boolean getPasswdCaseSensitive(String realm) {
        return info.getBoolean("so_passwd_case_sensitive_"+realm, true);
    }

    public void setPasswdCaseSensitive(String realm, boolean val) {
        info.put("so_passwd_case_sensitive_"+realm, val);
    }

    public boolean getPasswdCanHaveSpecialChars(String realm) {
        return info.getBoolean("so_passwd_special_chars_"+realm, false);
    }

    public void setPasswdCanHaveSpecialChars(String realm, boolean val) {
        info.put("so_passwd_special_chars_"+realm, val);
    }

    public boolean getPasswdCanHaveSpaces(String realm) {
        return info.getBoolean("so_passwd_spaces_"+realm, false);
    }

    public void setPasswdCanHaveSpaces(String realm, boolean val) {
        info.put("so_passwd_spaces_"+realm, val);
    }

    /**
     * Defaults to true, so users may change their PIN unless a realm says otherwise.
     */
    public boolean getUserCanChangePIN(String realm) {
        return info.getBoolean("so_can_change_pin_"+realm, true);
    }

    public void setUserCanChangePIN(String realm, boolean val) {
        info.put("so_can_change_pin_"+realm, val);
    }

    public boolean getMustChngPINFirst(String realm) {
        // The realm-independent override key makes this true for every realm, whatever the
        // per-realm value is.
        if (info.getBoolean("so_must_chg_pin_override", false)) {
            return true;
        }
        return info.getBoolean("so_must_chg_pin_first_"+realm, false);
    }

    public void setMustChngPINFirst(String realm, boolean val) {
        info.put("so_must_chg_pin_first_"+realm, val);
    }

    /**
     * Falls back to PASSWD_TYPE_FIXED for a realm that has not stored a type.
     */
    public String getPasswdType(String realm) {
        return info.getString("so_passwd_type_"+realm, PASSWD_TYPE_FIXED);
    }

    public void setPasswdType(String realm, String val) {
        info.put("so_passwd_type_"+realm, val);
    }

    /**
     * Defaults to false when the realm does not state that a client ID is required.
     */
    public boolean getClientIDRequired(String realm) {
        return info.getBoolean("so_client_uid_req_"+realm, false);
    }

    public void setClientIDRequired(String realm, boolean val) {
        info.put("so_client_uid_req_"+realm, val);
    }

    /**
     * Contact details are plain string entries, each read back as "" when unset.
     */
    public void setFIAddress1(String val) {
        info.put("fi_addr1", val);
    }

    public String getFIAddress1() {
        return info.getString("fi_addr1", "");
    }

    public void setFIAddress2(String val) {
        info.put("fi_addr2", val);
    }

    public String getFIAddress2() {
        return info.getString("fi_addr2", "");
    }

    public void setFIAddress3(String val) {
        info.put("fi_addr3", val);
    }

    public String getFIAddress3() {
        return info.getString("fi_addr3", "");
    }

    public void setFICity(String val) {
        info.put("fi_city", val);
    }

    public String getFICity() {
        return info.getString("fi_city", "");
    }

    public void setFIState(String val) {
        info.put("fi_state", val);
    }

    public String getFIState() {
        return info.getString("fi_state", "");
    }

    public void setFIZip(String val) {
        info.put("fi_zip", val);
    }

    public String getFIZip() {
        return info.getString("fi_zip", "");
    }

    public void setFICountry(String val) {
        info.put("fi_country", val);
    }

    public String getFICountry() {
        return info.getString("fi_country", "");
    }

    public void setFIUrl(String val) {
        info.put("fi_url", val);
    }

    public String getFIUrl() {
        return info.getString("fi_url", "");
    }

    public void setFIUrlIsRedirect(boolean val) {
        info.put("fi_url_is_redirect", val);
    }

    /**
     * Defaults to true, so the FI URL is treated as a redirect unless stored otherwise.
     */
    public boolean getFIUrlIsRedirect() {
        return info.getBoolean("fi_url_is_redirect", true);
    }

    public void setCustServicePhone(String val) {
        info.put("fi_cust_svc_phone", val);
    }

    public String getCustServicePhone() {
        return info.getString("fi_cust_svc_phone", "");
    }

    public void setTechServicePhone(String val) {
        info.put("fi_tech_svc_phone", val);
    }

    public String getTechServicePhone() {
        return info.getString("fi_tech_svc_phone", "");
    }

    public void setFIEmail(String val) {
        info.put("fi_email", val);
    }

    public String getFIEmail() {
        return info.getString("fi_email", "");
    }

    public void notifyModified() {
    }

    /**
     * Collects the distinct values of every "realm_" key, which setMsgSetSignonRealm writes per
     * message set, and returns them sorted.
     */
    public synchronized List<String> getRealms() {
        // look through every item in the data table
        ArrayList<String> realms = new ArrayList<String>();
        // The "DEFAULT" fallback of getMsgSetSignonRealm is never stored, so a message set without
        // a stored realm adds nothing here.
        for(String key : info.keySet()) {
            if (key.startsWith("realm_")) {
                String realm = info.getString(key, null);
                // Several message sets may share one realm, so duplicates are skipped.
                if (!realms.contains(realm)) {
                    realms.add(realm);
                }
            }
        }

        // Sorting gives a stable order regardless of the key order of info.
        Collections.sort(realms);
        return realms;
    }

    public void setDateUpdated(long dateUpdated) {
        info.put("dt_prof_updated", dateUpdated);
    }

    /**
     * 0 means no profile update date is stored, as after setProfileUpdateNeeded.
     */
    public long getDateUpdated() {
        return info.getLong("dt_prof_updated", 0);
    }

  /**
   * If true, a date range is always sent for statement requests.
   */
    public boolean getAlwaysSendDateRange() {
      return info.getBoolean("always_send_date_range", false);
    }

    /**
     * A message set counts as supported only if its stored version is above 0; a missing version
     * reads as 0.
     */
    public boolean supportsMsgSet(int messageType) {
        // Any exception while reading the version is treated as not supported instead of being
        // thrown to the caller.
        try {
            return getMsgSetVersion(messageType)>0;
        }
        catch (Exception ex) { return false; }
    }

    /**
     * Thin wrapper over info.getString that returns def when the field is absent.
     */
    private String getStringField(String fieldName, String def) {
        return info.getString(fieldName, def);
    }

    /**
     * Returns null for a missing field; a value that cannot be parsed as a URL is logged with its
     * stack trace and also gives null, so callers cannot tell the two cases apart.
     */
    private java.net.URL getURLField(String fieldName) {
        try {
            String url = info.getString(fieldName, null);
            // Checked first so a missing field returns null quietly instead of going through the
            // logged exception path.
            if (url == null) {
                return null;
            } else {
                return new java.net.URL(url);
            }
        } catch (Exception e) {
            System.err.println("Error parsing URL "+ info.getString(fieldName, null));
            e.printStackTrace(System.err);
            return null;
        }

    }

    /**
     * Return the name of the message set as specified in the profile
     */
    private String getMsgSetTag(int messageType) {
        // Each tag is appended to a key prefix by the message-set accessors below. Example:
        // MESSAGE_TYPE_BANKING gives "banking", so its version is stored under "version_banking".
        switch(messageType) {
            case MESSAGE_TYPE_PROF: return "fiprofile";
            case MESSAGE_TYPE_SIGNUP: return "signup";
            case MESSAGE_TYPE_BANKING: return "banking";
            case MESSAGE_TYPE_CREDITCARD: return "creditcard";
            case MESSAGE_TYPE_INVESTMENT: return "investment";
            case MESSAGE_TYPE_INTERBANKXFR: return "interbankxfr";
            case MESSAGE_TYPE_WIREXFR: return "wirexfr";
            case MESSAGE_TYPE_BILLPAY: return "billpay";
            case MESSAGE_TYPE_EMAIL: return "email";
            case MESSAGE_TYPE_SECLIST: return "seclist";
            case MESSAGE_TYPE_BILLDIR: return "billdir";
            // Unlisted codes, including MESSAGE_TYPE_SIGNON, all share the "default" tag, so their
            // settings are read and written under the same keys.
            default: return "default";
        }
    }

    /**
     * A missing version gives 0, which supportsMsgSet reads as not supported.
     */
    public int getMsgSetVersion(int messageType) {
        return info.getInt("version_"+getMsgSetTag(messageType), 0);
    }

    /**
     * Example: MESSAGE_TYPE_BILLPAY reads "ofxurl_billpay" and parses it through getURLField.
     */
    public java.net.URL getMsgSetURL(int messageType) {
        return getURLField("ofxurl_"+getMsgSetTag(messageType));
    }

    /**
     * Defaults to "NONE" when no security level is stored for the message set.
     */
    public String getMsgSetSecurity(int messageType) {
        return info.getString("security_"+getMsgSetTag(messageType), "NONE");
    }

    /**
     * Secure transport is assumed (true) unless the message set stores false.
     */
    public boolean getMsgSetTransportSecure(int messageType) {
        return info.getBoolean("securetransport_"+getMsgSetTag(messageType), true);
    }
    
    /**
     * Defaults to "DEFAULT" in upper case; getRealms does not list this fallback value.
     */
    public String getMsgSetSignonRealm(int messageType) {
        return info.getString("realm_"+getMsgSetTag(messageType), "DEFAULT");
    }

    /**
     * Language defaults to "ENG" and sync mode to "LITE" when the message set has not stored them.
     */
    public String getMsgSetLanguage(int messageType) {
        return info.getString("language_"+getMsgSetTag(messageType), "ENG");
    }

    public String getMsgSetSyncMode(int messageType) {
        return info.getString("syncmode_"+getMsgSetTag(messageType), "LITE");
    }

    /**
     * Defaults to false when the message set does not store the flag.
     */
    public boolean getMsgSetRspnsFileErrors(int messageType) {
        return info.getBoolean("rspnsfileerrors_"+getMsgSetTag(messageType), false);
    }

    /**
     * Removes every stored per-message-set realm, after which getRealms returns an empty list and
     * each realm getter returns its default.
     */
    public void resetRealmInfo() {
        // Iterates over a copy of the keys so entries can be removed from info without changing
        // the set being walked.
        List<String> keys = new ArrayList<String>(info.keySet());
        for(String key : keys) {
            if (key.startsWith("realm_")) {
                info.remove(key);
            }
        }
    }

    /**
     * Setters use the same getMsgSetTag mapping as the getters, so a value written here is read
     * back by the matching getter.
     */
    public void setMsgSetVersion(int messageType, int newVal) {
        info.put("version_"+getMsgSetTag(messageType), newVal);
    }

    public void setMsgSetURL(int messageType, java.net.URL newVal) {
        info.put("ofxurl_"+getMsgSetTag(messageType), newVal);
    }

    public void setMsgSetSecurity(int messageType, String newVal) {
        info.put("security_"+getMsgSetTag(messageType), newVal);
    }

    public void setMsgSetTransportSecure(int messageType, boolean newVal) {
        info.put("securetransport_"+getMsgSetTag(messageType), newVal);
    }

    /**
     * The stored value becomes one of the entries that getRealms collects.
     */
    public void setMsgSetSignonRealm(int messageType, String newVal) {
        info.put("realm_"+getMsgSetTag(messageType), newVal);
    }

    public void setMsgSetLanguage(int messageType, String newVal) {
        info.put("language_"+getMsgSetTag(messageType), newVal);
    }

    public void setMsgSetSyncMode(int messageType, String newVal) {
        info.put("syncmode_"+getMsgSetTag(messageType), newVal);
    }

    public void setMsgSetRspnsFileErrors(int messageType, boolean newVal) {
        info.put("rspnsfileerrors_"+getMsgSetTag(messageType), newVal);
    }

    /**
     * Signup options are stored as flags that default to false when absent, except the
     * account-number requirement below.
     */
    public void setSignupViaClient(boolean val) {
        info.put("signup_via_client", val);
    }

    public boolean getSignupViaClient() {
        return info.getBoolean("signup_via_client", false);
    }

    public void setSignupViaWeb(boolean val) {
        info.put("signup_via_web", val);
    }

    public boolean getSignupViaWeb() {
        return info.getBoolean("signup_via_web", false);
    }

    public void setSignupViaOther(boolean val) {
        info.put("signup_via_other", val);
    }

    public boolean getSignupViaOther() {
        return info.getBoolean("signup_via_other", false);
    }

    public void setSignupViaOtherMsg(String val) {
        info.put("signup_via_other_msg", val);
    }

    public String getSignupViaOtherMsg() {
        return info.getString("signup_via_other_msg", "");
    }

    public void setSignupCanPreauth(boolean val) {
        info.put("signup_can_preauth", val);
    }

    public boolean getSignupCanPreauth() {
        return info.getBoolean("signup_can_preauth", false);
    }

    public void setSignupClientAcctNumReq(boolean val) {
        info.put("signup_client_acct_num_req", val);
    }

    /**
     * Defaults to true, unlike the other signup flags, so an account number is assumed to be
     * required.
     */
    public boolean getSignupClientAcctNumReq() {
        return info.getBoolean("signup_client_acct_num_req", true);
    }

    public void setSignupViaWebUrl(String val) {
        info.put("signup_via_web_url", val);
    }

    public String getSignupViaWebUrl() {
        return info.getString("signup_via_web_url", "");
    }

    public void setSignupCanChgUserInfo(boolean val) {
        info.put("signup_can_chg_user_info", val);
    }

    public boolean getSignupCanChgUserInfo() {
        return info.getBoolean("signup_can_chg_user_info", false);
    }

    public void setSignupAcctsAvail(boolean val) {
        info.put("signup_accts_avail", val);
    }

    public boolean getSignupAcctsAvail() {
        return info.getBoolean("signup_accts_avail", false);
    }

    public void setSignupCanActivateAcct(boolean val) {
        info.put("signup_can_activate_acct", val);
    }

    public boolean getSignupCanActivateAcct() {
        return info.getBoolean("signup_can_activate_acct", false);
    }

    /**
     * Stored as a list view over the given array; a null array makes Arrays.asList throw
     * NullPointerException.
     */
    public void setInvalidAcctTypes(String[] vals) {
        // Read back by getInvalidAcctTypes through getStringList under the same key.
        info.put("bank_invalid_acct_types", Arrays.asList(vals));
    }

    public List<String> getInvalidAcctTypes() {
        return info.getStringList("bank_invalid_acct_types");
    }

    public void setBankClosingAvail(boolean val) {
        info.put("bank_closing_avail", val);
    }

    public boolean getBankClosingAvail() {
        return info.getBoolean("bank_closing_avail", false);
    }

    public void setBankXfrProcessingDaysOff(String[] vals) {
        info.put("bank_xfr_proc_days_off", Arrays.asList(vals));
    }

    public List<String> getBankXfrProcessingDaysOff() {
        return info.getStringList("bank_xfr_proc_days_off");
    }

    public void setBankXfrProcessingEndTime(String val) {
        info.put("bank_xfr_proc_end_time", val);
    }

    public String getBankXfrProcessingEndTime() {
        // The text "???" is returned when no processing end time is stored; the stop-check and
        // bill-pay end times use the same fallback.
        return info.getString("bank_xfr_proc_end_time", "???");
    }

    public void setBankXfrCanScheduleTransfers(boolean val) {
        info.put("bank_xfr_can_sched_xfrs", val);
    }

    public boolean getBankXfrCanScheduleTransfers() {
        return info.getBoolean("bank_xfr_can_sched_xfrs", false);
    }

    public void setBankXfrCanScheduleRecurring(boolean val) {
        info.put("bank_xfr_can_sched_recurring", val);
    }

    public boolean getBankXfrCanScheduleRecurring() {
        return info.getBoolean("bank_xfr_can_sched_recurring", false);
    }

    public void setBankXfrCanModifyTransfers(boolean val) {
        info.put("bank_xfr_can_mod_xfrs", val);
    }

    public boolean getBankXfrCanModifyTransfers() {
        return info.getBoolean("bank_xfr_can_mod_xfrs", false);
    }

    public void setBankXfrCanModifyModels(boolean val) {
        info.put("bank_xfr_can_mod_models", val);
    }

    public boolean getBankXfrCanModifyModels() {
        return info.getBoolean("bank_xfr_can_mod_models", false);
    }

    /**
     * Bank transfer day counts and windows are stored as ints and read back as 0 when unset.
     */
    public void setBankXfrModelWindow(int val) {
        info.put("bank_xfr_model_window", val);
    }

    public int getBankXfrModelWindow() {
        return info.getInt("bank_xfr_model_window", 0);
    }

    public void setBankXfrDaysWithdrawn(int val) {
        info.put("bank_xfr_days_withdrawn", val);
    }

    public int getBankXfrDaysWithdrawn() {
        return info.getInt("bank_xfr_days_withdrawn", 0);
    }

    public void setBankXfrDefaultDaysToPay(int val) {
        info.put("bank_xfr_default_days_to_pay", val);
    }

    public int getBankXfrDefaultDaysToPay() {
        return info.getInt("bank_xfr_default_days_to_pay", 0);
    }

    public void setBankXfrNeedsTAN(boolean val) {
        info.put("bank_xfr_needs_tan", val);
    }

    public boolean getBankXfrNeedsTAN() {
        return info.getBoolean("bank_xfr_needs_tan", false);
    }

    public void setBankXfrSupportsDTAvail(boolean val) {
        info.put("bank_xfr_supports_dt_avail", val);
    }

    public boolean getBankXfrSupportsDTAvail() {
        return info.getBoolean("bank_xfr_supports_dt_avail", false);
    }

    /**
     * As with the other days-off lists, the array is stored as a list and read back with
     * getStringList.
     */
    public void setStopChkProcessingDaysOff(String[] vals) {
        info.put("bank_stop_chk_proc_days_off", Arrays.asList(vals));
    }

    public List<String> getStopChkProcessingDaysOff() {
        return info.getStringList("bank_stop_chk_proc_days_off");
    }

    public void setStopChkProcessingEndTime(String val) {
        info.put("bank_stop_chk_proc_end_time", val);
    }

    public String getStopChkProcessingEndTime() {
        return info.getString("bank_stop_chk_proc_end_time", "???");
    }

    public void setStopChkCanUseRange(boolean val) {
        info.put("bank_stop_chk_can_use_range", val);
    }

    public boolean getStopChkCanUseRange() {
        return info.getBoolean("bank_stop_chk_can_use_range", false);
    }

    public void setStopChkCanUseDescription(boolean val) {
        info.put("bank_stop_chk_can_use_desc", val);
    }

    public boolean getStopChkCanUseDescription() {
        return info.getBoolean("bank_stop_chk_can_use_desc", false);
    }

    /**
     * The stop-check fee is kept as the given string, unparsed; "" when unset.
     */
    public void setStopChkFee(String feeStr) {
        info.put("bank_stop_chk_fee", feeStr);
    }

    public String getStopChkFee() {
        return info.getString("bank_stop_chk_fee", "");
    }

    public void setBankCanEmail(boolean val) {
        info.put("bank_email_enabled", val);
    }

    public boolean getBankCanEmail() {
        return info.getBoolean("bank_email_enabled", false);
    }

    public void setBankCanNotify(boolean val) {
        info.put("bank_email_can_notify", val);
    }

    public boolean getBankCanNotify() {
        return info.getBoolean("bank_email_can_notify", false);
    }

    /**
     * Default broker ID is an empty string when none is stored.
     */
    public void setInvstBrokerID(String brokerID) {
        info.put("invst_dflt_broker_id", brokerID);
    }

    public String getInvstBrokerID() {
        return info.getString("invst_dflt_broker_id", "");
    }

    /**
     * Read by canDownloadTransactionsForAccount together with the investment message set version.
     */
    public void setInvstCanDownloadTxns(boolean val) {
        info.put("invst_can_dld_txns", val);
    }

    public boolean getInvstCanDownloadTxns() {
        return info.getBoolean("invst_can_dld_txns", false);
    }

    public void setInvstCanEmail(boolean val) {
        info.put("invst_can_email", val);
    }

    public boolean getInvstCanEmail() {
        return info.getBoolean("invst_can_email", false);
    }

    public void setInvstCanDownloadOOs(boolean val) {
        info.put("invst_can_dld_oos", val);
    }

    public boolean getInvstCanDownloadOOs() {
        return info.getBoolean("invst_can_dld_oos", false);
    }

    public void setInvstCanDownloadPositions(boolean val) {
        info.put("invst_can_dld_pos", val);
    }

    public boolean getInvstCanDownloadPositions() {
        return info.getBoolean("invst_can_dld_pos", false);
    }

    public void setInvstCanDownloadBalances(boolean val) {
        info.put("invst_can_dld_bal", val);
    }

    public boolean getInvstCanDownloadBalances() {
        return info.getBoolean("invst_can_dld_bal", false);
    }

    public void setSecListCanDownloadSecurities(boolean val) {
        info.put("invst_can_dld_sec", val);
    }

    public boolean getSecListCanDownloadSecurities() {
        return info.getBoolean("invst_can_dld_sec", false);
    }

    /**
     * Bill-pay day counts are stored as ints and read back as 0 when unset.
     */
    public void setBillPayDaysWithdrawn(int val) {
        info.put("bp_dayswith", val);
    }

    public int getBillPayDaysWithdrawn() {
        return info.getInt("bp_dayswith", 0);
    }

    public void setBillPayDefaultDaysToPay(int val) {
        info.put("bp_default_days_to_pay", val);
    }

    public int getBillPayDefaultDaysToPay() {
        return info.getInt("bp_default_days_to_pay", 0);
    }

    public void setBillPayXfrDaysWith(int val) {
        info.put("bp_xferdayswith", val);
    }

    public int getBillPayXfrDaysWith() {
        return info.getInt("bp_xferdayswith", 0);
    }

    public void setBillPayXfrDefaultDaysToPay(int val) {
        info.put("bp_xfer_default_days_to_pay", val);
    }

    public int getBillPayXfrDefaultDaysToPay() {
        return info.getInt("bp_xfer_default_days_to_pay", 0);
    }

    /**
     * Stored as a list view over the array, read back through getStringList.
     */
    public void setBillPayProcessingDaysOff(String[] vals) {
        info.put("bp_proc_days_off", Arrays.asList(vals));
    }

    public List<String> getBillPayProcessingDaysOff() {
        return info.getStringList("bp_proc_days_off");
    }

    public void setBillPayProcessingEndTime(String val) {
        info.put("bp_proc_end_time", val);
    }

    public String getBillPayProcessingEndTime() {
        return info.getString("bp_proc_end_time", "???");
    }

    public void setBillPayModelWindow(int val) {
        info.put("bp_model_window", val);
    }

    /**
     * This parameterless overload reads bp_model_window, 0 when absent, the value stored by the
     * setter above.
     */
    public int setBillPayModelWindow() {
        return info.getInt("bp_model_window", 0);
    }

    public void setBillPayPostProcessingWindow(int val) {
        info.put("bp_post_proc_window", val);
    }

    public int getBillPayPostProcessingWindow() {
        return info.getInt("bp_post_proc_window", 0);
    }

    public void setBillPaySupportsStatusModRs(boolean val) {
        info.put("bp_supports_status_mod_rs", val);
    }

    public boolean getBillPaySupportsStatusModRs() {
        return info.getBoolean("bp_supports_status_mod_rs", false);
    }

    public void setBillPaySupportsPmtByAddr(boolean val) {
        info.put("bp_supports_pmt_by_addr", val);
    }

    public boolean getBillPaySupportsPmtByAddr() {
        return info.getBoolean("bp_supports_pmt_by_addr", false);
    }

    public void setBillPaySupportsPmtByXfr(boolean val) {
        info.put("bp_supports_pmt_by_xfr", val);
    }

    public boolean getBillPaySupportsPmtByXfr() {
        return info.getBoolean("bp_supports_pmt_by_xfr", false);
    }

    public void setBillPaySupportsPmtByPayeeId(boolean val) {
        info.put("bp_supports_pmt_by_payeeid", val);
    }

    public boolean getBillPaySupportsPmtByPayeeId() {
        return info.getBoolean("bp_supports_pmt_by_payeeid", false);
    }

    public void setBillPayCanAddPayee(boolean val) {
        info.put("bp_can_add_payee", val);
    }

    public boolean getBillPayCanAddPayee() {
        return info.getBoolean("bp_can_add_payee", false);
    }

    public void setBillPayHasExtendedPmt(boolean val) {
        info.put("bp_has_extended_pmt", val);
    }

    public boolean getBillPayHasExtendedPmt() {
        return info.getBoolean("bp_has_extended_pmt", false);
    }

    public void setBillPayCanModPayments(boolean val) {
        info.put("bp_can_mod_pmts", val);
    }

    public boolean getBillPayCanModPayments() {
        return info.getBoolean("bp_can_mod_pmts", false);
    }

    public void setBillPayCanModModels(boolean val) {
        info.put("bp_can_mod_models", val);
    }

    /**
     * This parameterless overload reads bp_can_mod_models, false when absent, the flag stored by
     * the setter above.
     */
    public boolean setBillPayCanModModels() {
        return info.getBoolean("bp_can_mod_models", false);
    }

    public void setBillPaySupportsDifftFirstPmt(boolean val) {
        info.put("bp_difft_first_pmt", val);
    }

    public boolean getBillPaySupportsDifftFirstPmt() {
        return info.getBoolean("bp_difft_first_pmt", false);
    }

    public void setBillPaySupportsDifftLastPmt(boolean val) {
        info.put("bp_difft_last_pmt", val);
    }

    public boolean getBillPaySupportsDifftLastPmt() {
        return info.getBoolean("bp_difft_last_pmt", false);
    }

    public void setBillPayNeedsTANPayment(boolean val) {
        info.put("bp_need_tan_pmt", val);
    }

    public boolean getBillPayNeedsTANPayment() {
        return info.getBoolean("bp_need_tan_pmt", false);
    }

    public void setBillPayNeedsTANPayee(boolean val) {
        info.put("bp_need_tan_payee", val);
    }

    public boolean getBillPayNeedsTANPayee() {
        return info.getBoolean("bp_need_tan_payee", false);
    }

    public void setBillPaySupportsDtAvail(boolean val) {
        info.put("bp_supports_dt_avail", val);
    }

    public boolean getBillPaySupportsDtAvail() {
        return info.getBoolean("bp_supports_dt_avail", false);
    }

    /**
     * Remaining capability flags default to false when the profile has not stored them.
     */
    public void setCreditCardClosingAvail(boolean val) {
        info.put("cc_closing_avail", val);
    }

    public boolean getCreditCardClosingAvail() {
        return info.getBoolean("cc_closing_avail", false);
    }

    public void setEmailSupportsGeneric(boolean val) {
        info.put("email_mail_supported", val);
    }

    public boolean getEmailSupportsGeneric() {
        return info.getBoolean("email_mail_supported", false);
    }

    public void setEmailSupportsGetMime(boolean val) {
        info.put("email_supports_get_mime", val);
    }

    public boolean getEmailSupportsGetMime() {
        return info.getBoolean("email_supports_get_mime", false);
    }

    @Override
    public String toString() {
        // Shows the FI name, or an empty string when fi_name is unset.
        return getFIName();
    }

    /**
     * Writes the name and the full info record to standard error.
     */
    public void dumpInfo() {
        System.err.println(toString() + " : " + info);
    }

    public boolean getUseClientSpecificUIDS() {
      // Defaults to false when uses_per_account_clientid is not stored.
      return info.getBoolean("uses_per_account_clientid", false);
    }
    public boolean useTerribleTLSV1Hack() {
      // Reads the use_terrible_tlsv1_hack flag; false when absent.
      return info.getBoolean("use_terrible_tlsv1_hack", false);
    }
    public boolean getIgnoreTxnsBeforeLastUpdate() {
      // Backed by the key "ignore_txns_before_start_date"; false when absent.
      return info.getBoolean("ignore_txns_before_start_date", false);
    }

}
