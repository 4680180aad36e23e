/*
 * Keeps every setting of one online service as key-value entries in a single StreamTable and
 * exposes them through typed getters and setters. Most getters pass a default for an absent key,
 * and setters write straight into the table without marking anything dirty; callers do that
 * through notifyModified. Keys are built from a prefix plus a realm, a message-set tag from
 * getMsgSetTag, or an account key, so one flat table holds per-realm, per-message-set and
 * per-account values. Payee, payment and mail lists are nested StreamTables in the same table,
 * which synchronized accessors create on first use and wrap once per key. The owning OnlineInfo
 * holds the authentication cache and the dirty flag, and only clearAuthenticationCache and
 * notifyModified tolerate it being null.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A wrapper around a StreamTable containing key-value pairs about a particular FI.
 *
 */
public class OnlineService {
	/**
	 * Fallback that getOFXVersion returns when the table has no ofx_version entry.
	 */
	public final static String DEFAULT_OFX_VERSION = "102" ;

	/**
	 * Every accessor reads or writes this table. It is the object handed in at construction and is
	 * returned as is by getTable, so a change made on either side shows on the other.
	 */
	private StreamTable service;               	// Hashtable of service information

	/** An <tt>Object</tt> wrapper around service data */
	private OnlineInfo			info ;
	
	/** A <tt>StreamVector</tt> of available online account data */
	private StreamVector		availAccountList ;

	/** Cache of mail list */
	private OnlineMailList		mailList ;
	
	/** Cache of payee lists */
	private Hashtable payeeListCache;
	
	/** Cache of payment lists */
	private Hashtable paymentListCache;
	
	/** Cache of acct mail lists */
	private Hashtable			acctMailListCache;
	
	/** A temporary cache for any authentication data */
	private transient Hashtable loginTable;
	
	// Place to store a list of country codes where we turned on
	// extended accountTo information
	private static final Vector countriesWithExtendedAcctToInfo;
	
	/**
	 * getMsgSetSignonRealm upper-cases this to DEFAULT when a message set has no realm_ entry.
	 */
	public final static String DEFAULT_REQ_REALM = "default";

// message types within an FI.  Not all message types are supported,
// or required.

	public final static int MESSAGE_TYPE_PROF			= 1;
	/**
	 * Signon has no case in getMsgSetTag, so its message-set settings fall under the shared
	 * default tag, for example version_default.
	 */
	public final static int MESSAGE_TYPE_SIGNON			= 2;
	public final static int MESSAGE_TYPE_SIGNUP			= 3;	// optional
	public final static int MESSAGE_TYPE_BANKING		= 4;	// optional
	public final static int MESSAGE_TYPE_CREDITCARD		= 5;	// optional
	public final static int MESSAGE_TYPE_INVESTMENT		= 6;	// optional
	public final static int MESSAGE_TYPE_INTERBANKXFR	= 7;	// optional
	public final static int MESSAGE_TYPE_WIREXFR		= 8;	// optional
	public final static int MESSAGE_TYPE_BILLPAY		= 9;	// optional
	public final static int MESSAGE_TYPE_EMAIL			= 10;	// optional
	public final static int MESSAGE_TYPE_SECLIST      	= 11;
	public final static int MESSAGE_TYPE_BILLDIR      	= 12;	// optional
	

		// Define password types
	public final static String PASSWD_TYPE_ONETIME = "ONETIME";
	public final static String PASSWD_TYPE_HWTOKEN = "HWTOKEN";
	/**
	 * getPasswdType falls back to this value for a realm with no stored type.
	 */
	public final static String PASSWD_TYPE_FIXED   = "FIXED";

	public final static String ACCT_TYPE_CHECKING        = "CHECKING";
	public final static String ACCT_TYPE_SAVINGS         = "SAVINGS";
	public final static String ACCT_TYPE_MONEY_MKT       = "MONEYMRKT";
	public final static String ACCT_TYPE_LINE_OF_CREDIT  = "CREDITLINE";
	public final static String ACCT_TYPE_CREDIT_CARD     = "CREDITCARD";
	public final static String ACCT_TYPE_INVESTMENT      = "INVESTMENT";

	/**
	 * Table key read by getMaxFITIDLength.
	 */
	private final static String FITID_TRUNCATION_LENGTH = "fitid_truncation_length";

	
	//	===========================================================
	//	constructor
	//	===========================================================

	static {
		// Filled once when the class loads; no other code here adds to it or removes from it.
		countriesWithExtendedAcctToInfo = new Vector ();
		// ISO 3166-1 alpha-3 country codes of FIs whose bill payment
		//    ACCTTO aggregate carries extended information about the
		//    recipient of the payment.
		countriesWithExtendedAcctToInfo.addElement ("CHE"); // Switzerland
		countriesWithExtendedAcctToInfo.addElement ("DEU"); // Germany
		countriesWithExtendedAcctToInfo.addElement ("ITA"); // Italy
	}

	/**
	 * Keeps info and servTable as given, without copying. The available-account list and mail list
	 * start null and are loaded lazily. The three list caches start empty and fill as getPayees,
	 * getPayments and getMailForAccount are called.
	 */
	public OnlineService (OnlineInfo info, StreamTable servTable) {
		availAccountList     = null;
		mailList			 = null;
		payeeListCache       = new java.util.Hashtable ();
		paymentListCache     = new java.util.Hashtable ();
		acctMailListCache	 = new java.util.Hashtable ();
		loginTable           = new Hashtable ();
		this.info = info;
		service = servTable;
	}

	/**
	 * Package-private, so only code in this package can rebind the owner. Authentication and
	 * dirty-flag calls go to whichever OnlineInfo was set last.
	 */
	void setOnlineInfo (OnlineInfo info) {
		this.info = info;
	}

	//	===========================================================
	//	container methods
	//	===========================================================

	public StreamTable getTable () {
		// Returns the live table itself, so edits made through it bypass the typed setters and
		// their key naming.
		return service;
	}
	
	/**
	 * Delegates to the owning OnlineInfo, passing this service with the key. Unlike
	 * clearAuthenticationCache, this needs info to be non-null.
	 */
	public void cacheAuthentication (String authKey, Object authObj) {
		// authentication data is cached by the OnlineInfo
		info.cacheAuthentication (this, authKey, authObj);
	}

	/**
	 * Reads back through OnlineInfo with the same service and key pair that cacheAuthentication
	 * uses, and also needs a non-null info.
	 */
	public Object getCachedAuthentication (String authKey) {
		return info.getCachedAuthentication (this, authKey);
	}
	
	/**
	 * The null check makes clearing a service that has no owner a no-op.
	 */
	public void clearAuthenticationCache () {
		if (info != null) info.clearAuthenticationCache (this);
	}
	

	//	===========================================================
	//	attributes
	//	===========================================================

		// Whether the last transaction date should be decremented
		// before requesting new transactions.
	public boolean shouldDecrementLastTxnDate () {
		// A table with no decrement_last_txn_date entry gives true.
		return service.getBoolean ("decrement_last_txn_date", true);
	}
	
		// Number of days of overlap to use when calculating the date
		// to start downloading transactions from.
	public int getTxnDownloadOverlap () {
		// A table with no txn_download_overlap entry gives one day.
		return service.getInt ("txn_download_overlap", 1);
	}
	
	public String getOFXVersion () {
		return service.getStr ("ofx_version", DEFAULT_OFX_VERSION);
	}
	
	public boolean getUseBPFileUIDs () {
		return service.getBoolean ("use_bp_file_uids", true);
	}
	
	/**
	 * Finds the payee by the payment's payee list ID within the account's payee list. A null
	 * account uses the shared list keyed payees:: (see getPayees). When nothing matches, this
	 * returns whatever getPayeeByListID gives.
	 */
	public OnlinePayee getPayeeForPayment (OnlineAccountProxy account, OnlinePayment pmt) {
		return (getPayees (account).getPayeeByListID (pmt.getPayeeListID ()));
	}
	
	public boolean getUseProfileRequest () {
		// Defaults to true, while use_short_dates below defaults to false.
		return service.getBoolean ("use_profile_req", true);
	}

	public boolean getUseShortDates () {
		return service.getBoolean ("use_short_dates", false);
	}

	
	//	The profile is considered stale four days after the last refresh,
	//	unless a refresh is forced or refreshing is turned off.
	public boolean needsFIProfileCheck () {
		// The force flag is tested first, so it wins even when no_fi_refresh is also set.
		// setUpdatedProfile removes it.
		if (service.getBoolean ("force_fi_refresh", false)) {
			System.err.println ("FI refresh is forced");
			return true;
		}
		if (service.getBoolean ("no_fi_refresh", false)) {
			return false;
		}
		// A missing last_fi_refresh reads as 0, so the elapsed time is the full clock value and
		// the check comes out true.
		long	lastCheckDate = service.getLong ("last_fi_refresh", 0);
		// The limit is 1000 * 24 * 3600 * 4 = 345,600,000 ms, which is four days. A refresh 96
		// hours and 1 ms ago gives 345,600,001 and returns true. One exactly 96 hours ago returns
		// false, because the test is strictly greater. A last refresh later than the current clock
		// gives a negative difference and returns false.
		return (System.currentTimeMillis() - lastCheckDate > (1000l * 24l * 3600l * 4l));
	}
		
	public String getAppID (String defaultVal) {
			// the default value is used when the profile doesn't
			// specify an APP_ID
		return service.getStr ("app_id", defaultVal);
	}
	
	public String getAppVersion (String defaultVal) {
			// the default value is used when the profile doesn't
			// specify an APP_VER
		return service.getStr ("app_ver", defaultVal);
	}
	
	public boolean usesFITag () {
		// Defaults to true, so a service that never stored uses_fi_tag counts as using it.
		return service.getBoolean ("uses_fi_tag", true);
	}
	
	public void setUsesFITag (boolean usesFITag) {
		service.put ("uses_fi_tag", usesFITag);
	}
	
	/**
	 * After this call needsFIProfileCheck stays false for the next four days, unless
	 * setProfileUpdateNeeded sets the force flag again.
	 */
	public void setUpdatedProfile () {
		// Resets the time of the last FI refresh after a new profile
		// is received from a FI.
		service.put ("last_fi_refresh", System.currentTimeMillis ());
		// A forced refresh is no longer needed, since we've gotten a new profile.
		service.remove ("force_fi_refresh");
	}
	
		/** Marks the profile as needing a refresh on the next check.
		 */
	public void setProfileUpdateNeeded () {
		// The flag stays set until setUpdatedProfile removes it, so every needsFIProfileCheck call
		// until then returns true.
		service.put ("force_fi_refresh", true);
	}
	
	public boolean isSameAs (String serviceID) {
		if (serviceID == null) return false;
		// Both ids are trimmed, so leading or trailing spaces on either side don't affect the
		// result. getServiceId never returns null, because it is built by concatenation.
		return (getServiceId ().trim ().equals (serviceID.trim ()));
	}
	
	public boolean isSameAs (OnlineService otherSvc) {
		// Matching goes through service ids only, so two distinct objects with the same type, org
		// and id are treated as the same.
		if (otherSvc == null) return false;
		return (isSameAs (otherSvc.getServiceId ()));
	}
	
	public String getServiceId () {
		// Joins type, org and id with colons. For example, type T, org ORG1 and id 42 give
		// T:ORG1:42, and a service with none of them set gives "::". Adding the char ':' to a
		// String appends it rather than adding a number.
		return (getServiceType () + ':' + getFIOrg () + ':' + getFIId ());
	}

	/** Retrieve the transaction ID of the most recent successful download.
	 */
	public String getLastTransactionID () {
		// The null default lets callers tell a service with no recorded download apart from one
		// that has an id.
		return getStringField ("last_txn_id", null);
	}
	
	/** Record the latest transaction ID downloaded for this service.
	 */
	public void setLastTransactionID (String txnID) {
		service.put ("last_txn_id", txnID);
	}
	
	/** Retrieve "fitid_truncation_length", the desired maximum length for any
	 *  FITID's being downloaded or uploaded with this service.  Defaults to -1,
	 *  which ought to set no length constraints.
	 */
	public int getMaxFITIDLength () {
		return service.getInt (FITID_TRUNCATION_LENGTH, -1);
	}
	
	/** Retrieve the previously downloaded copy of the payee list for this
	 *  account, however that service might decide to implement it.
	 */

	public synchronized OnlinePayeeList getPayees (OnlineAccountProxy account) {
		// A null account selects the shared context, giving the key payees:: with nothing after
		// it.
		String context = (account == null) ? "" : account.getAccountKey ();
		
		String payeeKey = "payees::" + context;
		// The cache is checked first, so repeated calls for one key return the same wrapper.
		// Because the method is synchronized, two threads can't build two wrappers for that key.
		OnlinePayeeList payeeLst = (OnlinePayeeList) payeeListCache.get (payeeKey);
		StreamTable	payeeTbl;
		if (payeeLst == null) {
			// On a cache miss this reuses the nested table already stored under the key, or
			// creates and stores an empty one. The wrapper therefore always sits over the table
			// kept in the service.
			payeeTbl = (StreamTable) (service.get (payeeKey));
			if (payeeTbl == null) {
				payeeTbl = new StreamTable ();
				service.put (payeeKey, payeeTbl);
			}
			payeeLst = new OnlinePayeeList (payeeTbl);
			payeeListCache.put (payeeKey, payeeLst);
		}
		
		return payeeLst;
	}	

	/** Retrieve the previously downloaded mail list for any accounts with messages
	 *  at this service.
	 */
	public synchronized OnlineMailList getMail () {
		if (mailList == null) {
			// Built only once per service, over the nested table under the key mail; later calls
			// return the same wrapper.
			StreamTable	mailTbl = (StreamTable) service.get ("mail");
			if (mailTbl == null) {
				mailTbl = new StreamTable ();
				service.put ("mail", mailTbl);
			}
			mailList = new OnlineMailList (mailTbl);
		}
		
		return (mailList);
	}
	
	public synchronized OnlineMailList getMailForAccount (Account acct) {
		// acct must be non-null, since its number is read. For example, account number 123 gives
		// the key acct_mail.123. This key uses the account number, not the account key that the
		// payee and payment lists use.
		String 		acctKey  = "acct_mail." + acct.getAccountNum ();
		OnlineMailList ml;
		StreamTable	tbl;
		if (acctMailListCache.containsKey (acctKey)) {
			ml = (OnlineMailList)acctMailListCache.get (acctKey);
		} else {
			tbl = (StreamTable)service.get (acctKey);
			// As with the payee lists, a missing table is created and stored, so the wrapper and
			// the service share one table.
			if (tbl == null) {
				tbl = new StreamTable ();
				service.put (acctKey, tbl);
			}
			ml  = new OnlineMailList (tbl);
			acctMailListCache.put (acctKey, ml);
		}
		return (ml);
	}
	
	public synchronized OnlinePaymentList getPayments (OnlineAccountProxy account) {
		// Unlike getPayees, a null account is not mapped to a shared context. getAccountKey is
		// called directly, so account must be non-null. Account key K gives the key
		// payment_list_for_acct:K, with a single colon.
		String listKey = "payment_list_for_acct:" + account.getAccountKey ();
		OnlinePaymentList pmtList;
		
		if (paymentListCache.containsKey (listKey)) {
			pmtList = (OnlinePaymentList) paymentListCache.get (listKey);
		} else {
			StreamTable	store = (StreamTable) service.get (listKey);
			if (store == null) {
				store = new StreamTable ();
				service.put (listKey, store);
			}
			pmtList = new OnlinePaymentList (store);
			paymentListCache.put (listKey, pmtList);
		}
		
		return pmtList;
	}
	
	/** Copy every entry with a non-null key and value from the given table
	 *  into the service table.
	 */
	public void mergeDataTables (StreamTable dataTables) {
		// A null table is ignored.
		if (dataTables != null) {
			Object key, val;
			for (Enumeration it = dataTables.keys (); it.hasMoreElements (); ) {
				key = it.nextElement ();
				val = dataTables.get (key);
				// Entries with a null key or a null value are skipped. Every other entry
				// overwrites any existing entry with the same key, including nested list tables
				// and the available_accts vector.
				if (key != null && val != null)
					service.put (key, val);
			}
		}
	}

	//	===========================================================
	//	available accounts
	//	===========================================================

	/**
	 * Return the list of available accounts a user can connect to
	 */
	public synchronized OnlineAccountInfo[] getAvailableAccounts () {
		// The vector is fetched or created only on first use and then kept in the field, and it is
		// the same object that is stored under available_accts.
		if (availAccountList == null) {
			availAccountList = (StreamVector) service.get ("available_accts");
			if (availAccountList == null) {
				availAccountList = new StreamVector ();
				service.put ("available_accts", availAccountList);
			}
		}
		
		// A new array of new OnlineAccountInfo wrappers is built on each call, so changing the
		// array doesn't change the stored list. Each element must be a StreamTable for the cast to
		// succeed. An empty vector gives a zero-length array.
		OnlineAccountInfo[] olAcctInfo = new OnlineAccountInfo[availAccountList.size()];
		for (int i = 0; i < olAcctInfo.length; i ++) {
			olAcctInfo[i] = new OnlineAccountInfo ((StreamTable)(availAccountList.elementAt (i)));
		}
		
		return olAcctInfo;
	}
	
	/** Set the list of available accounts a user can connect to.  Note that
	 *  this method does NOT make a deep copy of the incoming list.
	 */
	public synchronized void setAvailableAccounts (OnlineAccountInfo[] newAccts) {
		System.err.println ("OnlineService.setAvailableAccounts() {");
		// Clearing in place keeps the vector already stored under available_accts. A new vector is
		// created and stored only when none has been loaded into the field yet.
		if (availAccountList == null) {
			availAccountList = new StreamVector ();
			service.put ("available_accts", availAccountList);
		} else {
			availAccountList.clear ();
		}
		
		// A null array leaves the list empty. The vector holds each element's info object by
		// reference, so later edits to that object show up in the stored list.
		for (int i = 0; (newAccts != null) && (i < newAccts.length); i ++) {
			System.err.println ("  Adding acctInfo: <<<" + newAccts[i] + ">>>");
			availAccountList.addElement (newAccts[i].info);
		}
		System.err.println ("}");
	}

	/**
	 * get date the available accounts list was last updated
	 */
	public String getDateAvailAcctsUpdated () {
		return service.getStr ("date_avail_accts", null);
	}

	/**
	 * set date the available accounts list was last updated
	 */
	public void setDateAvailAcctsUpdated (String newVal) {
		service.put ("date_avail_accts", newVal);
	}

	/** Check whether the specified Bill Pay service supports the ACCTTO field's
	 *   extension via the ACCTPAYEE field.
	 */
	public boolean usesBillPayExtendedAcctTo () {
		// The bill pay message set version must be 2 or greater to be extended.
		if (getMsgSetVersion (MESSAGE_TYPE_BILLPAY) > 1) {
			// Bill pay version 2 with country DEU gives true. Version 1, or a country outside the
			// list, gives false. An unset version reads 0, so a service without bill pay settings
			// never qualifies.
			return (countriesWithExtendedAcctToInfo.contains (getFICountry ()));
		} else
			return false;
	}
	
	/** Check whether the specified Bill Pay service uses a PTT "account number"
	 *  for the values stuffed into ACCTID in the ACCTPAYEE field of ACCTTO.
	 */
	public boolean usesPTTAcctIDField () {
		if (usesBillPayExtendedAcctTo ()) {
			// only Switzerland for now...
			return (getFICountry ().equals ("CHE"));
		}
		
		return false;
	}
	

	//	===========================================================
	//	Server Bootstrap URL
	//	===========================================================

	public URL getBootstrapURL () {
		// Returns null when bootstrap_url is absent or can't be parsed; see getURLField.
		return getURLField ("bootstrap_url");
	}
	
	public String getBootstrapURLString () {
		// Unlike getBootstrapURL, this returns the raw text and gives the string none rather than
		// null when unset.
		return (service.getStr ("bootstrap_url", "none"));
	}
	
	public void setBootstrapURL (URL bootstrapURL) {
		// Stores the URL object itself; getBootstrapURL reads the entry back through getStr.
		service.put ("bootstrap_url", bootstrapURL);
	}


	//	===========================================================
	//	Service Operator
	//	===========================================================

	public String getServiceType () {
		// The empty-string default becomes the first part of getServiceId.
		return getStringField ("type", "");
	}
	
	public String getFIName () {
		return getStringField ("fi_name", "");
	}
	
	public void setFIName (String name) {
		service.put ("fi_name", name);
	}


	
	//	===========================================================
	//	Different Message Operations for different message types
	//	===========================================================

// Sync tokens are stored per account key.  If the account is null, the
// generic token (with an empty account key) is used.
	public String getMailListSyncToken (OnlineAccountProxy acct) {
		// Account key K gives mail_sync_token::K, and a null account gives mail_sync_token:: with
		// nothing after it. The payee and payment token methods below follow the same pattern with
		// their own prefixes.
		String tokenKey = (acct == null) ? "" : acct.getAccountKey ();
		// The null default means no token has been stored yet for this account key.
		return service.getStr ("mail_sync_token::" + tokenKey, null);
	}
	
	public void setMailListSyncToken (OnlineAccountProxy acct, String token) {
		String tokenKey = (acct == null) ? "" : acct.getAccountKey ();
		service.put ("mail_sync_token::" + tokenKey, token);
	}
	
	public String getPayeeListSyncToken (OnlineAccountProxy acct) {
		String tokenKey = (acct == null) ? "" : acct.getAccountKey ();
		return service.getStr ("payee_sync_token::" + tokenKey, null);
	}
	
	public void setPayeeListSyncToken (OnlineAccountProxy acct, String token) {
		String tokenKey = (acct == null) ? "" : acct.getAccountKey ();
		service.put ("payee_sync_token::" + tokenKey, token);
	}
	
	public String getPaymentListSyncToken (OnlineAccountProxy acct) {
		String tokenKey = (acct == null) ? "" : acct.getAccountKey ();
		return service.getStr ("payment_sync_token::" + tokenKey, null);
	}
	
	public void setPaymentListSyncToken (OnlineAccountProxy acct, String token) {
		String tokenKey = (acct == null) ? "" : acct.getAccountKey ();
		service.put ("payment_sync_token::" + tokenKey, token);
	}
	
	//	===========================================================
	//	FI information
	//	===========================================================

	public String getUpdatedFIId () {
		// Falls back to the current fi_id, so this equals getFIId until a new_fi_id entry exists.
		// No setter in this class writes new_fi_id.
		return getStringField ("new_fi_id", getFIId ());
	}
	
	public String getFIId () {
		return getStringField ("fi_id", "");
	}
	
	public void setFIId (String newFIID) {
		service.put ("fi_id", newFIID);
	}


	public String getUpdatedFIOrg () {
		// Same fallback as getUpdatedFIId, applied to the organization.
		return getStringField ("new_fi_org", getFIOrg ());
	}
	

	public String getFIOrg () {
		return getStringField ("fi_org", "");
	}
	
	public void setFIOrg (String newFIOrg) {
		service.put ("fi_org", newFIOrg);
	}

	public String getUserId (String realm, OnlineAccountProxy account) {
		// Realm DEFAULT with account key K first reads so_user_id_DEFAULT::K. If that is absent it
		// reads the realm-wide so_user_id_DEFAULT, then falls back to the empty string. A null
		// account reads only the realm-wide key.
		String key = "so_user_id_" + realm;
		String keyWithContext = (account == null) ? key : (key + "::" + account.getAccountKey());
		// The fallback lookup runs on every call, even when the account-specific entry exists.
		return getStringField (keyWithContext, getStringField (key, ""));
	}
	
	public void setUserId (String realm, OnlineAccountProxy account, String userId) {
		// Both keys are written, so the realm-wide value always holds the last user id set for any
		// account in that realm. With a null account, both puts target the same key.
		String key = "so_user_id_" + realm;
		String keyWithContext = (account == null) ? key : (key + "::" + account.getAccountKey());
		// the realm value is always set
		service.put (key, userId);
		// in either case, set the value with the key plus the context, whether explicit or
		// default
		service.put (keyWithContext, userId);
	}
	
	public int getMinPasswdLength (String realm) {
		// Realm-keyed settings use the realm string as given, so a realm must match the stored key
		// exactly, including case, to find its value.
		return service.getInt ("so_minpasslen_" + realm, 4);
	}
	
	public void setMinPasswdLength (String realm, int val) {
		service.put ("so_minpasslen_" + realm, val);
	}
	
	public int getMaxPasswdLength (String realm) {
		// With nothing stored, the allowed length runs from 4 to 8 characters, taken from this
		// default and the one in getMinPasswdLength.
		return service.getInt ("so_maxpasslen_" + realm, 8);
	}
	
	public void setMaxPasswdLength (String realm, int val) {
		service.put ("so_maxpasslen_" + realm, val);
	}
	
	public String getPasswdCharType (String realm) {
		return service.getStr ("so_passchartype_" + realm, "ALPHAONLY");
	}
	
	public void setPasswdCharType (String realm, String val) {
		service.put ("so_passchartype_" + realm, val);
	}
	
	public boolean getPasswdCaseSensitive (String realm) {
		return service.getBoolean ("so_passwd_case_sensitive_" + realm, true);
	}
	
	public void setPasswdCaseSensitive (String realm, boolean val) {
		service.put ("so_passwd_case_sensitive_" + realm, val);
	}

	public boolean getPasswdCanHaveSpecialChars (String realm) {
		return service.getBoolean ("so_passwd_special_chars_" + realm, false);
	}
	
	public void setPasswdCanHaveSpecialChars (String realm, boolean val) {
		service.put ("so_passwd_special_chars_" + realm, val);
	}

	public boolean getPasswdCanHaveSpaces (String realm) {
		return service.getBoolean ("so_passwd_spaces_" + realm, false);
	}
	
	public void setPasswdCanHaveSpaces (String realm, boolean val) {
		service.put ("so_passwd_spaces_" + realm, val);
	}
	
	public boolean getUserCanChangePIN (String realm) {
		return service.getBoolean ("so_can_change_pin_" + realm, true);
	}
	
	public void setUserCanChangePIN (String realm, boolean val) {
		service.put ("so_can_change_pin_" + realm, val);
	}

	public boolean getMustChngPINFirst (String realm) {
		return service.getBoolean ("so_must_chg_pin_first_" + realm, false);
	}
	
	public void setMustChngPINFirst (String realm, boolean val) {
		service.put ("so_must_chg_pin_first_" + realm, val);
	}

	/** The <tt>PASSWD_TYPE_XXX</tt> value of the password type supported by the
	 *  realm.  Defaults to FIXED.
	 */
	public String getPasswdType (String realm) {
		return service.getStr ("so_passwd_type_" + realm, PASSWD_TYPE_FIXED);
	}
	
	/** See <tt>getPasswdType</tt> for discussion of this method.
	 */
	public void setPasswdType (String realm, String val) {
		service.put ("so_passwd_type_" + realm, val);
	}
	
	public boolean getClientIDRequired (String realm) {
		return service.getBoolean ("so_client_uid_req_" + realm, false);
	}
	
	public void setClientIDRequired (String realm, boolean val) {
		service.put ("so_client_uid_req_" + realm, val);
	}

	public void setFIAddress1 (String addr1) {
		service.put ("fi_addr1", addr1);
	}
	
	public String getFIAddress1 () {
		return getStringField ("fi_addr1", "");
	}
	
	public void setFIAddress2 (String addr2) {
		service.put ("fi_addr2", addr2);
	}
	
	public String getFIAddress2 () {
		return getStringField ("fi_addr2", "");
	}
	
	public void setFIAddress3 (String addr3) {
		service.put ("fi_addr3", addr3);
	}
	
	public String getFIAddress3 () {
		return getStringField ("fi_addr3", "");
	}
	
	public void setFICity (String city) {
		service.put ("fi_city", city);
	}
	
	public String getFICity () {
		return getStringField ("fi_city", "");
	}
	
	public void setFIState (String state) {
		service.put ("fi_state", state);
	}
	
	public String getFIState () {
		return getStringField ("fi_state", "");
	}
	
	public void setFIZip (String zip) {
		service.put ("fi_zip", zip);
	}
	
	public String getFIZip () {
		return getStringField ("fi_zip", "");
	}
	
	public void setFICountry (String country) {
		service.put ("fi_country", country);
	}
	
	public String getFICountry () {
		// Empty when unset, and an empty country never matches the list used by
		// usesBillPayExtendedAcctTo.
		return getStringField ("fi_country", "");
	}
	
	public void setFIUrl (String url) {
		service.put ("fi_url", url);
	}
	
	public String getFIUrl () {
		return getStringField ("fi_url", "");
	}
	
	public void setFIUrlIsRedirect (boolean val) {
		service.put ("fi_url_is_redirect", val);
	}
	
	public boolean getFIUrlIsRedirect () {
		// Defaults to true, unlike most boolean flags here.
		return (service.getBoolean ("fi_url_is_redirect", true));
	}
	
	public void setCustServicePhone (String val) {
		service.put ("fi_cust_svc_phone", val);
	}
	
	public String getCustServicePhone () {
		return getStringField ("fi_cust_svc_phone", "");
	}
	
	public void setTechServicePhone (String val) {
		service.put ("fi_tech_svc_phone", val);
	}
	
	public String getTechServicePhone () {
		return getStringField ("fi_tech_svc_phone", "");
	}
	
	public void setFIEmail (String val) {
		service.put ("fi_email", val);
	}
	
	public String getFIEmail () {
		return getStringField ("fi_email", "");
	}
	
	/** Notes that the service was modified and needs to be saved.
	 */
	public void notifyModified () {
		// None of the setters in this class call this. Code that changes fields must call it
		// itself for the owning OnlineInfo to mark the service dirty. With no owner, it does
		// nothing.
		if (info != null) info.setDirty ();
	}
	
	// utility functions
	
	/** Retrieve a list of strings, where each string is the name of a realm
	 *  used by one of the message sets.  Each string will be suitable to pass to
	 *  the other SO realm-based getters as a parameter.
	 */
	public synchronized String[] getRealms () {
		// iterate over the service's keys, picking out the realm_XXX values
		Vector realmV = new Vector ();
		for (Enumeration keys = service.keys (); keys.hasMoreElements (); ) {
			Object key = keys.nextElement ();
			// String.valueOf lets keys of any type be tested by prefix.
			String skey = String.valueOf (key);
			if (skey.startsWith ("realm_")) {
				// Collects the realm values, not the keys. Vector.contains compares with equals,
				// so a realm shared by several message sets is listed only once.
				Object realm = service.get (key);
				if (!realmV.contains (realm))
					realmV.addElement (realm);
			}			
		}
		// For example, realm_banking = DEFAULT, realm_billpay = DEFAULT and realm_email = MAIL
		// give two realms, DEFAULT and MAIL, ordered by StringUtils.sortStringArray. A message set
		// with no realm_ entry adds nothing here, even though getMsgSetSignonRealm would report
		// DEFAULT for it.
		String[] realms = StringUtils.vectorToStringArray (realmV);
		StringUtils.sortStringArray (realms);
		return realms;
	}

	public void setDateUpdated (long dateUpdated) {
		service.put ("dt_prof_updated", dateUpdated);
	}

	public long getDateUpdated() {
		return service.getLong ("dt_prof_updated", 0);
	}

	/** Whether a date range should always be sent with requests
	 *  (identified by the "always_send_date_range" tag).
	 */
	public boolean getAlwaysSendDateRange () {
		return service.getBoolean ("always_send_date_range", false);
	}

	//	===========================================================
	//	utility methods
	//	===========================================================

		// see if this message type is supported
	public boolean supportsMsgSet (int msgSetType) {
		try {
			// A version above 0 counts as supported. An unset version reads 0, and any exception
			// while reading is treated as not supported.
			return (getMsgSetVersion (msgSetType) > 0);
		}
		catch (Exception e) {
			return false;
		}
	}
	
	//	===========================================================
	//	private methods
	//	===========================================================

	private String getStringField (String field, String defaultval) {
		return service.getStr (field, defaultval);
	}
	
	private URL getURLField (String field) {
		try {
			// An absent field returns null without any output. A present but malformed one is
			// logged with its stack trace and also returns null, so callers can't tell the two
			// cases apart.
			String url = service.getStr (field, null);
			if (url == null) return null;
			return (new URL (url));
		} catch (Exception e) {
			System.err.println ("Error parsing URL " + service.getStr (field, null));
			e.printStackTrace (System.err);
			return null;
		}
	}


	/**
	 * Maps a message-set constant to the tag used in key names. MESSAGE_TYPE_SIGNON and any
	 * unknown number both map to default, so they share keys such as version_default and
	 * realm_default.
	 */
	private String getMsgSetTag (int msgSetType) {
		String type;
		switch (msgSetType) {
			case MESSAGE_TYPE_PROF:          type = "fiprofile"; break;
			case MESSAGE_TYPE_SIGNUP:        type = "signup";     break;
			case MESSAGE_TYPE_BANKING:       type = "banking";    break;
			case MESSAGE_TYPE_CREDITCARD:    type = "creditcard"; break;
			case MESSAGE_TYPE_INVESTMENT:    type = "investment"; break;
			case MESSAGE_TYPE_INTERBANKXFR:  type = "interbankxfr"; break;
			case MESSAGE_TYPE_WIREXFR:       type = "wirexfr"; break;
			case MESSAGE_TYPE_BILLPAY:       type = "billpay";    break;
			case MESSAGE_TYPE_EMAIL:         type = "email";      break;
			case MESSAGE_TYPE_SECLIST:       type = "seclist";    break;
			case MESSAGE_TYPE_BILLDIR:       type = "billdir";    break;
			default:                         type = "default";    break;
		}
		
		return type;
	}

	public int getMsgSetVersion (int msgSetType) {
		// MESSAGE_TYPE_BILLPAY reads version_billpay, which gives 0 when unset.
		return service.getInt ("version_"+ getMsgSetTag (msgSetType), 0);
	}

	public URL getMsgSetURL (int msgSetType) {
		// Reads ofxurl_ plus the tag through getURLField, so an absent or malformed URL gives
		// null.
		return getURLField ("ofxurl_"+ getMsgSetTag (msgSetType));
	}

	/** The security level of the messages coming in this realm, e.g. "NONE"
	 *  or "TYPE1".  Defaults to "NONE".
	 */
	public String getMsgSetSecurity (int msgSetType) {
		return service.getStr ("security_"+ getMsgSetTag (msgSetType), "NONE");
	}
	
	/** Indicates whether security is applied to the underlying transport layer.
	 *  Defaults to true.
	 */
	public boolean getMsgSetTransportSecure (int msgSetType) {
		return service.getBoolean ("securetransport_"+ getMsgSetTag (msgSetType), true);
	}

	/** The default signon realm for this message set.  Defaults to DEFAULT_REQ_REALM
	 *  in upper case.
	 */
	public String getMsgSetSignonRealm (int msgSetType) {
		// DEFAULT_REQ_REALM upper-cased is DEFAULT, so a message set with no realm_ entry reports
		// DEFAULT.
		return service.getStr ("realm_"+ getMsgSetTag (msgSetType), DEFAULT_REQ_REALM.toUpperCase ());
	}

	/** The default language to negotiate when transacting for this message set, e.g. "ENG".
	 */
	public String getMsgSetLanguage (int msgSetType) {
		return service.getStr ("language_"+ getMsgSetTag (msgSetType), "ENG");
	}

	/** The default synchronization mode to use with this service.  Defaults to "LITE".
	 */
	public String getMsgSetSyncMode (int msgSetType) {
		return service.getStr ("syncmode_"+ getMsgSetTag (msgSetType), "LITE");
	}

	/** Whether the server returns multiple status elements through a
	 *  response error file.
	 */
	public boolean getMsgSetRspnsFileErrors (int msgSetType) {
		return service.getBoolean ("rspnsfileerrors_"+ getMsgSetTag (msgSetType), false);
	}

	/** Remove all realm information (every realm_XXX key).
	 */
	 public void resetRealmInfo () {
		// After this, every message set's getMsgSetSignonRealm returns DEFAULT and getRealms
		// returns an empty array, until setMsgSetSignonRealm adds entries again.
		for (Enumeration keys = service.keys (); keys.hasMoreElements (); ) {
			Object key = keys.nextElement ();
			if (String.valueOf (key).startsWith ("realm_"))
				service.remove (key);
		}
	 }
	
	public void setMsgSetVersion (int msgSetType, int newVal) {
		// Each message-set setter writes the same key its getter reads: the prefix plus
		// getMsgSetTag. Setting MESSAGE_TYPE_SIGNON therefore writes the shared default-tag key.
		service.put ("version_"+ getMsgSetTag (msgSetType), newVal);
	}

	public void setMsgSetURL (int msgSetType, URL newVal) {
		// Stores a URL object, while getMsgSetURL reads the entry through getStr and then parses
		// it.
		service.put ("ofxurl_"+ getMsgSetTag (msgSetType), newVal);
	}

	public void setMsgSetSecurity (int msgSetType, String newVal) {
		service.put ("security_"+ getMsgSetTag (msgSetType), newVal);
	}
	
	public void setMsgSetTransportSecure (int msgSetType, boolean newVal) {
		service.put ("securetransport_"+ getMsgSetTag (msgSetType), newVal);
	}

	public void setMsgSetSignonRealm (int msgSetType, String newVal) {
		// The realm_ entries written here are what getRealms collects and what resetRealmInfo
		// removes.
		service.put ("realm_"+ getMsgSetTag (msgSetType), newVal);
	}

	public void setMsgSetLanguage (int msgSetType, String newVal) {
		service.put ("language_"+ getMsgSetTag (msgSetType), newVal);
	}

	public void setMsgSetSyncMode (int msgSetType, String newVal) {
		service.put ("syncmode_"+ getMsgSetTag (msgSetType), newVal);
	}

	public void setMsgSetRspnsFileErrors (int msgSetType, boolean newVal) {
		service.put ("rspnsfileerrors_"+ getMsgSetTag (msgSetType), newVal);
	}


	public void setSignupViaClient (boolean val) {
		service.put ("signup_via_client", val);
	}
	
	public boolean getSignupViaClient () {
		return (service.getBoolean ("signup_via_client", false));
	}

	public void setSignupViaWeb (boolean val) {
		service.put ("signup_via_web", val);
	}
	
	public boolean getSignupViaWeb () {
		return (service.getBoolean ("signup_via_web", false));
	}

	public void setSignupViaOther (boolean val) {
		service.put ("signup_via_other", val);
	}
	
	public boolean getSignupViaOther () {
		return (service.getBoolean ("signup_via_other", false));
	}

	public void setSignupViaOtherMsg (String msg) {
		service.put ("signup_via_other_msg", msg);
	}
	
	public String getSignupViaOtherMsg () {
		return (service.getStr ("signup_via_other_msg", ""));
	}

	public void setSignupCanPreauth (boolean val) {
		service.put ("signup_can_preauth", val);
	}
	
	public boolean getSignupCanPreauth () {
		return (service.getBoolean ("signup_can_preauth", false));
	}

	public void setSignupClientAcctNumReq (boolean val) {
		service.put ("signup_client_acct_num_req", val);
	}
	
	public boolean getSignupClientAcctNumReq () {
		// Defaults to true, unlike the other signup flags, which default to false.
		return (service.getBoolean ("signup_client_acct_num_req", true));
	}

	public void setSignupViaWebUrl (String url) {
		service.put ("signup_via_web_url", url);
	}
	
	public String getSignupViaWebUrl () {
		return (service.getStr ("signup_via_web_url", ""));
	}

		// True if the enroll request can change one or more of the
		// addresses currently associated with the user's name.
	public void setSignupCanChgUserInfo (boolean val) {
		service.put ("signup_can_chg_user_info", val);
	}
	
	public boolean getSignupCanChgUserInfo () {
		return (service.getBoolean ("signup_can_chg_user_info", false));
	}

	public void setSignupAcctsAvail (boolean val) {
		service.put ("signup_accts_avail", val);
	}
	
	public boolean getSignupAcctsAvail () {
		return (service.getBoolean ("signup_accts_avail", false));
	}

	public void setSignupCanActivateAcct (boolean val) {
		service.put ("signup_can_activate_acct", val);
	}
	
	public boolean getSignupCanActivateAcct () {
		return (service.getBoolean ("signup_can_activate_acct", false));
	}

	// bank message set
	
	public void setInvalidAcctTypes (String[] vals) {
		// String arrays are stored through setField rather than put, and are read back through
		// getStrList, which takes no default value.
		service.setField ("bank_invalid_acct_types", vals);
	}
	
	public String[] getInvalidAcctTypes () {
		return (service.getStrList ("bank_invalid_acct_types"));
	}

	public void setBankClosingAvail (boolean val) {
		service.put ("bank_closing_avail", val);
	}

	public boolean getBankClosingAvail () {
		return (service.getBoolean ("bank_closing_avail", false));
	}

	
	public void setBankXfrProcessingDaysOff (String[] vals) {
		service.setField ("bank_xfr_proc_days_off", vals);
	}
	
	public String[] getBankXfrProcessingDaysOff () {
		return (service.getStrList ("bank_xfr_proc_days_off"));
	}
	
	public void setBankXfrProcessingEndTime (String val) {
		service.put ("bank_xfr_proc_end_time", val);
	}
	
	public String getBankXfrProcessingEndTime () {
		// Returns the literal ??? when no end time is stored. The stop-check and bill pay end-time
		// getters use the same placeholder.
		return service.getStr ("bank_xfr_proc_end_time", "???");
	}

	public void setBankXfrCanScheduleTransfers (boolean val) {
		service.put ("bank_xfr_can_sched_xfrs", val);
	}

	public boolean getBankXfrCanScheduleTransfers () {
		return (service.getBoolean ("bank_xfr_can_sched_xfrs", false));
	}

	
	public void setBankXfrCanScheduleRecurring (boolean val) {
		service.put ("bank_xfr_can_sched_recurring", val);
	}

	public boolean getBankXfrCanScheduleRecurring () {
		return (service.getBoolean ("bank_xfr_can_sched_recurring", false));
	}

	
	public void setBankXfrCanModifyTransfers (boolean val) {
			service.put ("bank_xfr_can_mod_xfrs", val);
	}

	public boolean getBankXfrCanModifyTransfers () {
		return (service.getBoolean ("bank_xfr_can_mod_xfrs", false));
	}

	
	public void setBankXfrCanModifyModels (boolean val) {
			service.put ("bank_xfr_can_mod_models", val);
	}

	public boolean getBankXfrCanModifyModels () {
		return (service.getBoolean ("bank_xfr_can_mod_models", false));
	}

	
	public void setBankXfrModelWindow (int val) {
		service.put ("bank_xfr_model_window", val);
	}

	public int getBankXfrModelWindow () {
		// The integer bank transfer settings all read 0 when unset.
		return (service.getInt ("bank_xfr_model_window", 0));
	}

	public void setBankXfrDaysWithdrawn (int val) {
		service.put ("bank_xfr_days_withdrawn", val);
	}

	public int getBankXfrDaysWithdrawn () {
		return (service.getInt ("bank_xfr_days_withdrawn", 0));
	}

	
	public void setBankXfrDefaultDaysToPay (int val) {
		service.put ("bank_xfr_default_days_to_pay", val);
	}

	public int getBankXfrDefaultDaysToPay () {
		return (service.getInt ("bank_xfr_default_days_to_pay", 0));
	}

	
	public void setBankXfrNeedsTAN (boolean val) {
		service.put ("bank_xfr_needs_tan", val);
	}

	public boolean getBankXfrNeedsTAN () {
		return (service.getBoolean ("bank_xfr_needs_tan", false));
	}

	public void setBankXfrSupportsDTAvail (boolean val) {
		service.put ("bank_xfr_supports_dt_avail", val);
	}

	public boolean getBankXfrSupportsDTAvail () {
		return (service.getBoolean ("bank_xfr_supports_dt_avail", false));
	}


	public void setStopChkProcessingDaysOff (String[] vals) {
		service.setField ("bank_stop_chk_proc_days_off", vals);
	}
	
	public String[] getStopChkProcessingDaysOff () {
		return service.getStrList ("bank_stop_chk_proc_days_off");
	}
	
	public void setStopChkProcessingEndTime (String val) {
		service.put ("bank_stop_chk_proc_end_time", val);
	}
	
	public String getStopChkProcessingEndTime () {
		return service.getStr ("bank_stop_chk_proc_end_time", "???");
	}


	public void setStopChkCanUseRange (boolean val) {
		service.put ("bank_stop_chk_can_use_range", val);
	}

	public boolean getStopChkCanUseRange () {
		return (service.getBoolean ("bank_stop_chk_can_use_range", false));
	}

	public void setStopChkCanUseDescription (boolean val) {
		service.put ("bank_stop_chk_can_use_desc", val);
	}

	public boolean getStopChkCanUseDescription () {
		return (service.getBoolean ("bank_stop_chk_can_use_desc", false));
	}

	
	public void setStopChkFee (String feeStr) {
		service.put ("bank_stop_chk_fee", feeStr);
	}
	
	public String getStopChkFee () {
		// The fee is kept as the string given, and is empty when unset.
		return service.getStr ("bank_stop_chk_fee", "");
	}

		// bank email capabilities
	public void setBankCanEmail (boolean val) {
		service.put ("bank_email_enabled", val);
	}
	
	public boolean getBankCanEmail () {
		return (service.getBoolean ("bank_email_enabled", false));
	}
	
	public void setBankCanNotify (boolean val) {
		service.put ("bank_email_can_notify", val);
	}
	
	public boolean getBankCanNotify () {
		return (service.getBoolean ("bank_email_can_notify", false));
	}

	/** A code identifying the default broker.
	 */
	public void setInvstBrokerID (String brokerID) {
		service.put ("invst_dflt_broker_id", brokerID);
	}
	
	public String getInvstBrokerID () {
		return service.getStr ("invst_dflt_broker_id", "");
	}
	
	public void setInvstCanDownloadTxns (boolean val) {
		service.put ("invst_can_dld_txns", val);
	}
	
	public boolean getInvstCanDownloadTxns () {
		return (service.getBoolean ("invst_can_dld_txns", false));
	}

	public void setInvstCanEmail (boolean val) {
		service.put ("invst_can_email", val);
	}
	
	public boolean getInvstCanEmail () {
		return (service.getBoolean ("invst_can_email", false));
	}

	public void setInvstCanDownloadOOs (boolean val) {
		service.put ("invst_can_dld_oos", val);
	}
	
	public boolean getInvstCanDownloadOOs () {
		return (service.getBoolean ("invst_can_dld_oos", false));
	}

	public void setInvstCanDownloadPositions (boolean val) {
		service.put ("invst_can_dld_pos", val);
	}
	
	public boolean getInvstCanDownloadPositions () {
		return (service.getBoolean ("invst_can_dld_pos", false));
	}

	public void setInvstCanDownloadBalances (boolean val) {
		service.put ("invst_can_dld_bal", val);
	}
	
	public boolean getInvstCanDownloadBalances () {
		return (service.getBoolean ("invst_can_dld_bal", false));
	}

	public void setSecListCanDownloadSecurities (boolean val) {
		service.put ("invst_can_dld_sec", val);
	}
	
	public boolean getSecListCanDownloadSecurities () {
		return (service.getBoolean ("invst_can_dld_sec", false));
	}

		// bill pay message set
	public void setBillPayDaysWithdrawn (int val) {
		// The bill pay integer settings below use bp_ keys and read 0 when unset.
		service.put ("bp_dayswith", val);
	}

	public int getBillPayDaysWithdrawn () {
		return (service.getInt ("bp_dayswith", 0));
	}
	
	public void setBillPayDefaultDaysToPay (int val) {
		service.put ("bp_default_days_to_pay", val);
	}

	public int getBillPayDefaultDaysToPay () {
		return (service.getInt ("bp_default_days_to_pay", 0));
	}

	public void setBillPayXfrDaysWith (int val) {
		service.put ("bp_xferdayswith", val);
	}

	public int getBillPayXfrDaysWith () {
		return (service.getInt ("bp_xferdayswith", 0));
	}

	public void setBillPayXfrDefaultDaysToPay (int val) {
		service.put ("bp_xfer_default_days_to_pay", val);
	}

	public int getBillPayXfrDefaultDaysToPay () {
		return (service.getInt ("bp_xfer_default_days_to_pay", 0));
	}

	public void setBillPayProcessingDaysOff (String[] vals) {
		service.setField ("bp_proc_days_off", vals);
	}
	

	public String[] getBillPayProcessingDaysOff () {
		return (service.getStrList ("bp_proc_days_off"));
	}

	
	public void setBillPayProcessingEndTime (String val) {
		service.put ("bp_proc_end_time", val);
	}

	public String getBillPayProcessingEndTime () {
		return (service.getStr ("bp_proc_end_time", "???"));
	}
	
	public void setBillPayModelWindow (int val) {
		service.put ("bp_model_window", val);
	}

	/**
	 * This no-argument form has the setter's name but returns the stored bp_model_window value,
	 * which is 0 when unset.
	 */
	public int setBillPayModelWindow () {
		return (service.getInt ("bp_model_window", 0));
	}

	public void setBillPayPostProcessingWindow (int val) {
		service.put ("bp_post_proc_window", val);
	}

	public int getBillPayPostProcessingWindow () {
		return (service.getInt ("bp_post_proc_window", 0));
	}

	public void setBillPaySupportsStatusModRs (boolean val) {
		service.put ("bp_supports_status_mod_rs", val);
	}

	public boolean getBillPaySupportsStatusModRs () {
		return (service.getBoolean ("bp_supports_status_mod_rs", false));
	}

	public void setBillPaySupportsPmtByAddr (boolean val) {
		service.put ("bp_supports_pmt_by_addr", val);
	}

	public boolean getBillPaySupportsPmtByAddr () {
		return (service.getBoolean ("bp_supports_pmt_by_addr", false));
	}

	public void setBillPaySupportsPmtByXfr (boolean val) {
		service.put ("bp_supports_pmt_by_xfr", val);
	}

	public boolean getBillPaySupportsPmtByXfr () {
		return (service.getBoolean ("bp_supports_pmt_by_xfr", false));
	}

	public void setBillPaySupportsPmtByPayeeId (boolean val) {
		service.put ("bp_supports_pmt_by_payeeid", val);
	}

	public boolean getBillPaySupportsPmtByPayeeId () {
		return (service.getBoolean ("bp_supports_pmt_by_payeeid", false));
	}

	public void setBillPayCanAddPayee (boolean val) {
		service.put ("bp_can_add_payee", val);
	}

	public boolean getBillPayCanAddPayee () {
		return (service.getBoolean ("bp_can_add_payee", false));
	}

	public void setBillPayHasExtendedPmt (boolean val) {
		service.put ("bp_has_extended_pmt", val);
	}
	
	public boolean getBillPayHasExtendedPmt () {
		return (service.getBoolean ("bp_has_extended_pmt", false));
	}

	public void setBillPayCanModPayments (boolean val) {
		service.put ("bp_can_mod_pmts", val);
	}


	public boolean getBillPayCanModPayments () {
		return (service.getBoolean ("bp_can_mod_pmts", false));
	}

	public void setBillPayCanModModels (boolean val) {
		service.put ("bp_can_mod_models", val);
	}



	/**
	 * No-argument overload of setBillPayCanModModels that returns the stored bp_can_mod_models
	 * flag, which is false when unset.
	 */
	public boolean setBillPayCanModModels () {
		return (service.getBoolean ("bp_can_mod_models", false));
	}

	public void setBillPaySupportsDifftFirstPmt (boolean val) {
		service.put ("bp_difft_first_pmt", val);
	}

	public boolean getBillPaySupportsDifftFirstPmt () {
		return (service.getBoolean ("bp_difft_first_pmt", false));
	}

	public void setBillPaySupportsDifftLastPmt (boolean val) {
		service.put ("bp_difft_last_pmt", val);
	}

	public boolean getBillPaySupportsDifftLastPmt () {
		return (service.getBoolean ("bp_difft_last_pmt", false));
	}


	public void setBillPayNeedsTANPayment (boolean val) {
		service.put ("bp_need_tan_pmt", val);
	}

	public boolean getBillPayNeedsTANPayment () {
		return (service.getBoolean ("bp_need_tan_pmt", false));
	}

	public void setBillPayNeedsTANPayee (boolean val) {
		service.put ("bp_need_tan_payee", val);
	}

	public boolean getBillPayNeedsTANPayee () {
		return (service.getBoolean ("bp_need_tan_payee", false));
	}

	public void setBillPaySupportsDtAvail (boolean val) {
		service.put ("bp_supports_dt_avail", val);
	}

	public boolean getBillPaySupportsDtAvail () {
		return (service.getBoolean ("bp_supports_dt_avail", false));
	}

	public void setCreditCardClosingAvail (boolean val) {
		service.put ("cc_closing_avail", val);
	}
	
	public boolean getCreditCardClosingAvail () {
		return (service.getBoolean ("cc_closing_avail", false));
	}
	
	
	public void setEmailSupportsGeneric (boolean val) {
		service.put ("email_mail_supported", val);
	}
	
	public boolean getEmailSupportsGeneric () {
		return service.getBoolean ("email_mail_supported", false);
	}
	
	public void setEmailSupportsGetMime (boolean val) {
		service.put ("email_supports_get_mime", val);
	}
	
	public boolean getEmailSupportsGetMime () {
		return service.getBoolean ("email_supports_get_mime", false);
	}
	
	@Override
	public String toString () {
		// Gives the FI name, which is empty when fi_name is unset.
		return (getFIName ());
	}
	
	public void dumpInfo () {
		// Prints the name, then the table's own string form, to standard error.
		System.err.println (toString () + " : " + service);
	}
}
