package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineBankAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineCCAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineExtdPayeeInterface;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlineMailList;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.olb.ErrorMessage;
import com.pelnovia.apps.md.controller.olb.HttpsHelper2;
import com.pelnovia.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * Class to manage handling of an OFX connection to a server, including the marshaling
 * and unmarshaling of the SGML messages.
 *
 */
public class OFXConnection {
	public static boolean DEBUG = false;
  public static boolean DEBUG_MESSAGES = false;

  private boolean easybankFGTest = false;

  // whether new payment requests are sent wrapped inside a PMTSYNCRQ
  private boolean wrapNewPaymentsInSyncRQ = true;

  // whether to send OLDFILEUID/NEWFILEUID values in the message headers
  private boolean fileUIDSyncEnabled = false;

  private boolean useFileUIDs = false;


  // number of days to start back
  private int startDateAdjustment = 0;

  private static final String CONTENT_TYPE = "application/x-ofx";

  private static final String CLIENT_ROUTING = "MSGSET";

  private static final String CHARSET = "1252";
  // messages are written in the Windows version of 8859-1, while the header
  // declares the encoding as "USASCII"
  private static final String ENCODING = "Cp1252";
  
  public static String DEFAULT_APP_ID = "MDNC";
  public static String DEFAULT_APP_VER = "2015";

  private String appID = DEFAULT_APP_ID;
  private String appVersion = DEFAULT_APP_VER;

  private OFXUIProxy ui;
  private OFXInfo ofxInfo;
  private OnlineService service;
  private String sessionCookie = null;
  private String ofxVersion = null;
  private String encoding = "USASCII";
  private String lastTxnID = null;
  private OFXDateFormatter dtFmt = null;
  private static long counter = 0;

  // facility to take a server account id and produce an account proxy object
  private HashMap accountCache = new HashMap();

  // a map of transactions that are pending over a response message. The key is
  // the transaction UID.
  private Hashtable pendingTransactions = new Hashtable();

  // a map of handlers for each supported message set
  private Hashtable responseHandlers = new Hashtable();

  // writer for debugging OFX messages
  private Writer debugOut = null;

  private static final String PASSWD_REGEX = "USERPASS>[^<]*<";
  private static final String PASSWD_REPLACEMENT = "USERPASS>*\n<";
  
  /**
   * Create a new connection for a financial institution object
   */
  public OFXConnection(OnlineService service, OFXUIProxy ui) throws Exception {
    this.service = service;
    this.ui = ui;

    // Calling getFileID here advances the stored transaction ID each time a connection is created.
    lastTxnID = getFileID();

    // get the ofx version
    ofxVersion = (service == null) ? "102" : service.getOFXVersion();
    ofxInfo = OFXInfo.getInstance(ofxVersion);

    dtFmt = new OFXDateFormatter();

    // get the application information from the current FI
    if (service != null) {
      String tmp = service.getAppID(DEFAULT_APP_ID);
      // The value "default" in either case keeps the built-in application ID or version.
      if (!tmp.equalsIgnoreCase("default"))
        appID = tmp;
      tmp = service.getAppVersion(DEFAULT_APP_VER);
      if (!tmp.equalsIgnoreCase("default"))
        appVersion = tmp;

      useFileUIDs = service.getUseBPFileUIDs();
    }

    // add response handlers for each message set we support
    OFXResponseHandler handler;
    // Each handler serves both the V1 and V2 form of its message set. Response tags are looked up
    // by their upper-cased name.
    responseHandlers.put("SIGNUPMSGSRSV1", handler = new SignupRSHandler());
    responseHandlers.put("SIGNUPMSGSRSV2", handler);
    responseHandlers.put("SIGNONMSGSRSV1", handler = new SignonRSHandler());
    responseHandlers.put("SIGNONMSGSRSV2", handler);
    responseHandlers.put("BANKMSGSRSV1", handler = new BankRSHandler());
    responseHandlers.put("BANKMSGSRSV2", handler);
    responseHandlers.put("CREDITCARDMSGSRSV1", handler = new CCRSHandler());
    responseHandlers.put("CREDITCARDMSGSRSV2", handler);
    responseHandlers.put("BILLPAYMSGSRSV1", handler = new BillRSHandler());
    responseHandlers.put("BILLPAYMSGSRSV2", handler);
    responseHandlers.put("INVSTMTMSGSRSV1", handler = new InvestRSHandler());
    responseHandlers.put("INVSTMTMSGSRSV2", handler);
    responseHandlers.put("SECLISTMSGSRSV1", handler = new SecListRSHandler());
    responseHandlers.put("SECLISTMSGSRSV2", handler);
    responseHandlers.put("PROFMSGSRSV1", handler = new ProfileRSHandler());
    responseHandlers.put("PROFMSGSRSV2", handler);
    responseHandlers.put("EMAILMSGSRSV1", handler = new EmailRSHandler());
    responseHandlers.put("EMAILMSGSRSV2", handler);

    // setup the start date decrement (extra days added to last update time when determining the
    // start date when downloading transactions in order to account for posting times)
    setStartDateAdjustment(service == null ? 0 : service.getTxnDownloadOverlap());

  }

  
  /**
   * Set the debug writer (for logging transactions)
   */
  public void setDebugWriter(Writer newDebugOut) {
	  this.debugOut = newDebugOut;
  }
  
  /**
   * add an error or warning message to the error list
   */
  private void addMessage(int code, String message, String messageKey,
      OnlineAccountProxy account)
  {
    ui.showOFXError(new ErrorMessage(code, message, messageKey, service, account));
  }

  /**
   * get a message set tag
   */
  private OFXTag getMsgSetMsg(int messageSet) {
    // A missing or non-positive message set version is treated as 1. For example, message set 4 at
    // version 2 yields "BANKMSGSRQV2".
    int version = service == null ? 1 : service.getMsgSetVersion(messageSet);
    if (version <= 0) {
      version = 1;
    }
    // The numeric codes 1-11 pick the request wrapper. Any other code returns null, and callers
    // that add subtags to the result would then fail.
    switch (messageSet) {
      case 2:
        return new OFXTag("SIGNONMSGSRQV" + version);
      case 3:
        return new OFXTag("SIGNUPMSGSRQV" + version);
      case 4:
        return new OFXTag("BANKMSGSRQV" + version);
      case 5:
        return new OFXTag("CREDITCARDMSGSRQV" + version);
      case 6:
        return new OFXTag("INVSTMTMSGSRQV" + version);
      case 7:
        return new OFXTag("INTERXFERMSGSRQV" + version);
      case 8:
        return new OFXTag("WIREXFERMSGSRQV" + version);
      case 9:
        return new OFXTag("BILLPAYMSGSRQV" + version);
      case 10:
        return new OFXTag("EMAILMSGSRQV" + version);
      case 11:
        return new OFXTag("SECLISTMSGSRQV" + version);
      case 1:
        return new OFXTag("PROFMSGSRQV" + version);
      default:
        return null;
    }
  }


  /**
   * set the start date adjustment
   */
  public void setStartDateAdjustment(int decrementDays) {
    // force the parameter to be >= -1
    this.startDateAdjustment = Math.max(-1, decrementDays);
  }


  /**
   * get a financial institution information section
   */
  private OFXTag getFISubTag(String fiId, String fiOrg) {
    OFXTag fi = new OFXTag("FI", null);
    fi.addSubTag(new OFXTag("ORG", fiOrg));
    fi.addSubTag(new OFXTag("FID", fiId));
    return fi;
  }


  /**
   * Get authentication information
   */
  private OFXAuthInfo getAuthentication(int messageType, OnlineAccountProxy account, OFXAuthInfo auth, boolean useCache) {
    // Message type 1 is the profile request, which signs on with an empty auth object and never
    // prompts the user.
    if (messageType == 1) {
      // no authentication information required...
      auth = new OFXAuthInfo();
    } else if (auth == null) {
      // look up the realm
      String realm = service.getMsgSetSignonRealm(messageType);

      // form the key
      String authKey = "ofx:"+(account==null ? realm : realm+"::"+account.getAccountKey());

      // see if we have the auth info in the service's cache
      if (useCache) {
        String authObj = service.getCachedAuthentication(authKey);

        // convert the string into an auth object
        if (authObj != null)
          auth = OFXAuthInfo.fromCacheString(authObj);
      }

      // if authentication was still not found, then get it from the UI
      if (auth == null) {
        // Reached only when no cached credentials were usable. A null result means the user
        // declined, and it is passed back unchanged.
        auth = ui.authenticateUser(service, realm, account);

        // save the authentication object for later retrieval
        if (auth != null) {
          // save the key that was used
          auth.cacheKey = authKey;

          // save the authentication (if caching is on)
          if (useCache)
            service.cacheAuthentication(authKey, auth.toCacheString());
        }
      }
    }

    return auth;
  }


  /**
   * construct a signon request object
   */
  private OFXTag buildSignonRQ(int messageType, OFXAuthInfo auth) {
    // check for auth cancellation
    if (auth == null) {
      // A null auth means authentication was cancelled. Every caller treats the null result as
      // "stop without sending".
      return null;
    }

    OFXTag sonrq = new OFXTag("SONRQ", null);
    sonrq.addSubTag(new OFXTag("DTCLIENT",
        OFXValue.formatDateYYYYMMDDHHMMSS_MMM(new Date())));

    // add anonymous userid security tags
    if (auth.getAuthType() == 3) {
      sonrq.addSubTag(new OFXTag("USERID",
          "anonymous00000000000000000000000"));
      OFXTag passTag = new OFXTag("USERPASS",
          "anonymous00000000000000000000000 ");
      sonrq.addSubTag(passTag);
    }

    // add userid security tags
    else {
      sonrq.addSubTag(new OFXTag("USERID", auth.getUserId()));
      OFXTag passwdTag = new OFXTag("USERPASS", auth.getPasswd());
      sonrq.addSubTag(passwdTag);

      // Types 1 and 2 also send the extra credential as ONETIMEPASS.
      if (auth.getAuthType() == 1 ||
          auth.getAuthType() == 2) {
        // add the token
        sonrq.addSubTag(new OFXTag("ONETIMEPASS", auth.getExtraAuth()));
      }
    }

    // add generic user key request tag
    sonrq.addSubTag(new OFXTag("GENUSERKEY", OFXValue.formatBoolean(false)));

    // add language tag
    if (easybankFGTest) {
      // fixed language for testing
      sonrq.addSubTag(new OFXTag("LANGUAGE", "GER"));
    } else {
      // The language comes from the profile for this message set. It is trimmed because profile
      // values can carry trailing whitespace.
      sonrq.addSubTag(new OFXTag("LANGUAGE", service.getMsgSetLanguage(messageType).trim()));
    }

    // add financial institution tag (if required)
    if (service.usesFITag())
      sonrq.addSubTag(getFISubTag(service.getUpdatedFIId(), service.getUpdatedFIOrg()));

    // add session cookie
    if (sessionCookie != null)
      sonrq.addSubTag(new OFXTag("SESSCOOKIE", sessionCookie));

    // add application tags
    sonrq.addSubTag(new OFXTag("APPID", appID));
    sonrq.addSubTag(new OFXTag("APPVER", appVersion));

    // add client ID (if required)
    if (service.getClientIDRequired(service.getMsgSetSignonRealm(messageType)))
      sonrq.addSubTag(new OFXTag("CLIENTUID",
          ui.getClientUID(service, auth)));

    OFXTag signonMsgRq = getMsgSetMsg(2);
    signonMsgRq.addSubTag(sonrq);
    return signonMsgRq;
  }


  /**
   * get a financial transaction request (profile) tag
   */
  private OFXTag getPROFTRNRQ() {
    OFXTag profTrnRq = new OFXTag("PROFTRNRQ");
    profTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    return profTrnRq;
  }


  /**
   * construct a financial institution profile request object
   */
  private OFXTag buildFIProfileV1RQ() {
    OFXTag msgRq = getMsgSetMsg(1);
    OFXTag profRq = new OFXTag("PROFRQ", null);

    profRq.addSubTag(new OFXTag("CLIENTROUTING", CLIENT_ROUTING));

    // fi profile tag, if there is no service or no update date,
    // then set fi profile to be 1/1/2000
    if (service == null) {
      // Without a known profile date, a fixed early date is sent so the server returns a full
      // profile.
      profRq.addSubTag(new OFXTag("DTPROFUP", "20000101"));
      } else {
        long dateUpdated = service.getDateUpdated();
        if (dateUpdated == 0) {
          profRq.addSubTag(new OFXTag("DTPROFUP", "20000101"));
        } else {
          profRq.addSubTag(new OFXTag("DTPROFUP",
              OFXValue.formatDateYYYYMMDD(new Date(dateUpdated))));
        }
      }

    // create a profile transaction and add the profile request to it
    OFXTag profTrnRq = getPROFTRNRQ();
    profTrnRq.addSubTag(profRq);

    msgRq.addSubTag(profTrnRq);
    return msgRq;
  }


  /**
   * Generates a unique ID
   */
  private synchronized String generateUNIQUEID() {
    // The millisecond clock plus a static counter keeps IDs distinct within one millisecond, e.g.
    // "1700000000000-5" then "1700000000000-6".
    return String.valueOf(new Date().getTime()) + '-' + (counter++);
  }


  /**
   * Change password request
   */
  private OFXTag buildChgPINV1RQ(String userID, String newPIN) {
    // create the PINCHTRNRQ - PIN change transaction request
    OFXTag pinChgTrnRq = new OFXTag("PINCHTRNRQ", null);
    pinChgTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    // create the actual pin change request
    OFXTag pinChgRq = new OFXTag("PINCHRQ", null);
    pinChgTrnRq.addSubTag(pinChgRq);

    // add the user id
    pinChgRq.addSubTag(new OFXTag("USERID", userID));

    // add the new user password tag
    pinChgRq.addSubTag(new OFXTag("NEWUSERPASS", newPIN));

    return pinChgTrnRq;
  }


  /**
   * Download the raw list of accounts from the server
   */
  public boolean updateAccountList() throws Exception {
	  // initialize the secure server object
	  initSecureServices();

    int messageType = 3;

    // get the request message tags
	  OFXTag rq = new OFXTag("OFX", null);

    // add the signon request tag
    OFXAuthInfo auth = getAuthentication(messageType, null, null, false);
    OFXTag signon = buildSignonRQ(messageType, auth);
    if (signon == null)
      return false;
    rq.addSubTag(signon);

    // get a container for signup messages, add it to the top level message
    OFXTag signupMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(signupMsgRq);

    // add account info request transaction
    OFXTag trnRq = new OFXTag("ACCTINFOTRNRQ");
    signupMsgRq.addSubTag(trnRq);

    // add account info request
    trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    OFXTag aiRq = new OFXTag("ACCTINFORQ");
    String dateAvailAcctsUpdated = null;
    List<OnlineAccountInfo> availAccts = service.getAvailableAccounts();
    // The DTACCTUP branch depends on dateAvailAcctsUpdated being non-null. As written, the fixed
    // early date is sent.
    if (dateAvailAcctsUpdated != null && availAccts != null && availAccts.size() > 0)
      aiRq.addSubTag(new OFXTag("DTACCTUP", dateAvailAcctsUpdated));
    else {
      aiRq.addSubTag(new OFXTag("DTACCTUP", "19900101"));
    }
    trnRq.addSubTag(aiRq);


    // Get the URL for the account services
    URL url = service.getMsgSetURL(3);
    if (url == null)
      throw new Exception("URL for service unknown");

    // send the message and get the response
	  OFXTag rs = sendMessage(url, ofxVersion, rq, false);

    // process the downloaded OFX data
    processDownloadedOFX(null, rs);
    return true;
  }


  /**
   * Send a new mail message to the server
   */
  public void createNewMail(OnlineAccountProxy acct, OnlineMail msg) throws Exception {
    // get the request message tags
    OFXTag mailTrnRq = new OFXTag("MAILTRNRQ");
    mailTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    // add mail request
    OFXTag mailRq = new OFXTag("MAILRQ");
    OFXTag mailTag = new OFXTag("MAIL");
    mailRq.addSubTag(mailTag);
    mailTrnRq.addSubTag(mailRq);

    // add the information into the mail object
    String userID = service.getUserId(service.getMsgSetSignonRealm(10), acct);
    mailTag.addSubTag(new OFXTag("USERID", userID));
    mailTag.addSubTag(new OFXTag("DTCREATED", OFXValue.formatDateYYYYMMDDHHMM(new Date(msg.getDateCreated()))));
    mailTag.addSubTag(new OFXTag("FROM", msg.getFrom()));
    mailTag.addSubTag(new OFXTag("TO", msg.getTo()));
    mailTag.addSubTag(new OFXTag("SUBJECT", msg.getSubject()));
    mailTag.addSubTag(new OFXTag("MSGBODY", msg.getMessage()));
    mailTag.addSubTag(new OFXTag("INCIMAGES", msg.getIncludeImages()));
    mailTag.addSubTag(new OFXTag("USEHTML", msg.getUseHTML()));

    // synchronize using the server
    syncMail(acct, mailTrnRq, false);
  }

  
  /**
   * Get the transaction tag for a mail synchronization request
   */
  private OFXTag getAccountMailSyncRQ(OnlineAccountProxy acct) {
      return null;
  }


  /**
   * Synchronize the mail list with the server
   */
  public void syncMail(OnlineAccountProxy acct) throws Exception {
    syncMail(acct, null, false);
  }


  /**
   * Synchronize the mail list with the server
   */
  private void syncMail(OnlineAccountProxy account, OFXTag mailRequestTag, boolean resync) throws Exception {
	  // initialize the secure server object
	  initSecureServices();

    service.getMail();

    // get the authentication information from the account
    int messageType = 10;
    int msgSetVersion = service.getMsgSetVersion(messageType);

    // get the request message tags
	  OFXTag rq = new OFXTag("OFX", null);

    // add the signon request tag
    OFXAuthInfo auth = getAuthentication(messageType, account, null, true);

    OFXTag signon = buildSignonRQ(10, auth);

    // if no user auth info was given, then let's exit now
    if (signon == null)
      return;

    // add financial transaction request
    rq.addSubTag(signon);
    OFXTag mailMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(mailMsgRq);

    // add mail synchronization request
    OFXTag mailSyncRq = new OFXTag("MAILSYNCRQ");
    mailMsgRq.addSubTag(mailSyncRq);

    // if the token is not null, attempt synchronization
    String token = service.getMailListSyncToken(account);

    // A missing token or the value "-1" forces a full refresh instead of incremental
    // synchronization.
    if (token == null || token.equals("-1")) {
      resync = true;
    }

    if (resync) {
      mailSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
    } else {
      // add the previous token
      mailSyncRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "TOKEN2" : "TOKEN", token));
    }

	  // REJECTIFMISSING is true only on incremental sync, since a refresh has no token that could
	  // be missing.
	  mailSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(!resync)));
    mailSyncRq.addSubTag(new OFXTag("INCIMAGES", false));
    mailSyncRq.addSubTag(new OFXTag("USEHTML", false));

    // add the sync request if there is one
    if (mailRequestTag != null)
      mailSyncRq.addSubTag(mailRequestTag);

    // Get the URL for the mail services
    URL url = service.getMsgSetURL(10);
    if (url == null)
      throw new Exception("URL for mail service unknown");

    // send the message and get the response
	  OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);

    // process the downloaded OFX data
    processDownloadedOFX(account, rs);
  }


  /**
   * Builds one mail entry from a MAILRS. A MAILRS without MAIL is logged and skipped.
   */
  private void handleNewMail(OFXTag mailRS, OnlineMailList mailList) {
    // look for the mail tag
    OFXTag mailTag = mailRS.getSubTag("MAIL");
    if (mailTag == null) {
      System.err.println("Warning: got MAILRS with no MAIL tag inside!");
      return;
    }

    // create a new mail object
    OnlineMail mail = mailList.newMail();
    mail.setUserID(mailTag.getStrSubTag("USERID", null));
    mail.setFrom(mailTag.getStrSubTag("FROM", null));
    mail.setTo(mailTag.getStrSubTag("TO", null));
    mail.setSubject(mailTag.getStrSubTag("SUBJECT", null));
    mail.setMessage(mailTag.getStrSubTag("MSGBODY", null));
    mail.setIncludeImages(mailTag.getBoolSubTag("INCIMAGES", false));
    mail.setUseHTML(mailTag.getBoolSubTag("USEHTML", false));

    try {
      // An unparsable DTCREATED is only logged; the mail is still added without that date.
      mail.setDateCreated(dtFmt.parseDate(mailTag.getStrSubTag("DTCREATED", "")).getTime());
    } catch (Exception e) {
      System.err.println("Invalid date tag: "+mailTag.getSubTag("DTCREATED"));
    }

    mailList.addNewMail(mail);
  }


  /**
   * Change password request
   */
  public void changePIN(OFXAuthInfo auth, String newPIN) throws Exception {
	  // initialize the secure server object
	  initSecureServices();

    // create the request object
    OFXTag chgPINRq = new OFXTag("OFX", null);

    // add signon message set
    OFXTag signonMsgSet = buildSignonRQ(2, auth);
    if (signonMsgSet == null)
      return;
    // The PIN change transaction goes inside the signon message set, next to SONRQ, rather than in
    // a separate set.
    signonMsgSet.addSubTag(buildChgPINV1RQ(auth.getUserId(), newPIN));
    chgPINRq.addSubTag(signonMsgSet);

    // Get the URL for the service
    URL url = service.getMsgSetURL(2);
    if (url == null)
      throw new Exception("URL for service unknown");

    // send the message and get the response
    OFXTag response = sendMessage(url, ofxVersion, chgPINRq, false);

    // clear the authentication cache
    service.clearAuthenticationCache();

    // process the downloaded OFX data
    processDownloadedOFX(null, response);
  }


  /**
   * Create the profile request to download the profile
   */
  private OFXTag createFIProfileRequest() throws Exception {
    // create the root tag
    OFXTag profRq = new OFXTag("OFX", null);

    // add the signon request tag
    OFXAuthInfo auth = getAuthentication(1, null, null, true);

    // add signon
    profRq.addSubTag(buildSignonRQ(1, auth));

    // add profile request
    profRq.addSubTag(buildFIProfileV1RQ());

    // return the result
    return profRq;
  }


  /**
   * Send a message to the server to refresh the service info
   */
  public void refreshServiceInfo() throws Exception {
    refreshServiceInfo(true);
  }


  /**
   * Send a message to the server to refresh the service info
   */
  private void refreshServiceInfo(boolean initServices) throws Exception {
    if (initServices) {
      // initialize the secure server object and download user account list
      initSecureServices();
    }

    // get the server URL for downloading the profile
    URL url = service.getMsgSetURL(1);

    // fall back to the bootstrap URL if there is no profile URL
    if (url == null) {
      // The bootstrap URL is used until a profile has provided a profile URL. Without either,
      // nothing is requested.
      url = service.getBootstrapURL();

      // if even the bootstrap url is null, that's a problem
      if (url == null)
        return;
    }

    // if the service supports a profile request, refresh the profile
    if (service.getUseProfileRequest()) {
      // create the profile request
      OFXTag request = createFIProfileRequest();

      // submit the request
      OFXTag response = sendMessage(url, ofxVersion, request, false);

      // process the downloaded OFX data
      processDownloadedOFX(null, response);

      // notify the service object that the profile was updated
      if (service != null)
        service.setUpdatedProfile();
    }
  }


  /**
   * read the email message set
   */
  private void handleEmailMsgSet(OFXTag msgSet, int version) {
    service.setEmailSupportsGeneric(msgSet.getBoolSubTag("MAILSUP", false));
    service.setEmailSupportsGetMime(msgSet.getBoolSubTag("GETMIMESUP", false));
  }


  /**
   * read the investment message set
   */
  private void handleInvstMsgSet(OFXTag msgSet, int version) {
    service.setInvstCanDownloadTxns(msgSet.getBoolSubTag("TRANDNLD", false));
    service.setInvstCanEmail(msgSet.getBoolSubTag("CANEMAIL", false));
    service.setInvstCanDownloadOOs(msgSet.getBoolSubTag("OODNLD", false));
    service.setInvstCanDownloadPositions(msgSet.getBoolSubTag("POSDNLD", false));
    service.setInvstCanDownloadBalances(msgSet.getBoolSubTag("BALDNLD", false));
  }


  /**
   * read the security message set
   */
  private void handleSecMsgSet(OFXTag msgSet, int version) {
    service.setSecListCanDownloadSecurities(msgSet.getBoolSubTag("SECLISTRQDNLD", false));
  }


  /**
   * read the bill pay message set
   */
  private void handleBillPayMsgSet(OFXTag msgSet, int version) {
    service.setBillPayDaysWithdrawn(msgSet.getIntSubTag("DAYSWITH", 0));
    service.setBillPayDefaultDaysToPay(msgSet.getIntSubTag("DFLTDAYSTOPAY", 0));
    service.setBillPayXfrDaysWith(msgSet.getIntSubTag("XFERDAYSWITH", 0));
    service.setBillPayXfrDefaultDaysToPay(msgSet.getIntSubTag("XFERDFLTDAYSTOPAY", 0));
    service.setBillPayProcessingDaysOff(msgSet.getStrListSubTag("PROCDAYSOFF"));
    service.setBillPayProcessingEndTime(msgSet.getStrSubTag("PROCENDTM", "???"));
    service.setBillPayModelWindow(msgSet.getIntSubTag("MODELWND", 0));
    service.setBillPayPostProcessingWindow(msgSet.getIntSubTag("POSTPROCWND", 0));
    service.setBillPaySupportsStatusModRs(msgSet.getBoolSubTag("STSVIAMODS", false));
    service.setBillPaySupportsPmtByAddr(msgSet.getBoolSubTag("PMTBYADDR", false));
    service.setBillPaySupportsPmtByXfr(msgSet.getBoolSubTag("PMTBYXFER", false));
    service.setBillPaySupportsPmtByPayeeId(msgSet.getBoolSubTag("PMTBYPAYEEID", false));
    service.setBillPayCanAddPayee(msgSet.getBoolSubTag("CANADDPAYEE", false));
    service.setBillPayHasExtendedPmt(msgSet.getBoolSubTag("HASEXTDPMT", false));
    service.setBillPayCanModPayments(msgSet.getBoolSubTag("CANMODPMTS", false));
    service.setBillPayCanModModels(msgSet.getBoolSubTag("CANMODMDLS", false));
    service.setBillPaySupportsDifftFirstPmt(msgSet.getBoolSubTag("DIFFFIRSTPMT", false));
    service.setBillPaySupportsDifftLastPmt(msgSet.getBoolSubTag("DIFFLASTPMT", false));
    service.setBillPayNeedsTANPayment(msgSet.getBoolSubTag("NEEDTANPMT", false));
    service.setBillPayNeedsTANPayee(msgSet.getBoolSubTag("NEEDTANPAYEE", false));
    service.setBillPaySupportsDtAvail(msgSet.getBoolSubTag("SUPPORTDTAVAIL", false));
  }


  /**
   * read the credit card message set
   */
  private void handleCreditCardMsgSet(OFXTag msgSet, int version) {
    service.setCreditCardClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));
  }


  /**
   * read the bank message set
   */
  private void handleBankMsgSet(OFXTag msgSet, int version) {
    // get list of invalid account types. Version 1 and 2 are different in the way
    // they store their tags.
    if (version == 1) {
      service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE"));
    }  else if (version == 2) {
      service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE2"));
    } else {
      service.setInvalidAcctTypes(new String[] {});
    }

    // handle the main bank messages
    service.setBankClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));

    // read the transfer processing tag
    OFXTag xferProf = msgSet.getSubTag("XFERPROF");
    if (xferProf != null) {
      service.setBankXfrProcessingDaysOff(xferProf.getStrListSubTag("PROCDAYSOFF"));
      service.setBankXfrProcessingEndTime(xferProf.getStrSubTag("PROCENDTM", ""));
      service.setBankXfrCanScheduleTransfers(xferProf.getBoolSubTag("CANSCHED", false));
      service.setBankXfrCanScheduleRecurring(xferProf.getBoolSubTag("CANRECUR", false));
      service.setBankXfrCanModifyTransfers(xferProf.getBoolSubTag("CANMODXFERS", false));
      service.setBankXfrCanModifyModels(xferProf.getBoolSubTag("CANMODMDLS", false));
      service.setBankXfrModelWindow(xferProf.getIntSubTag("MODELWND", 0));
      service.setBankXfrDaysWithdrawn(xferProf.getIntSubTag("DAYSWITH", 0));
      service.setBankXfrDefaultDaysToPay(xferProf.getIntSubTag("DFLTDAYSTOPAY", 0));
      service.setBankXfrNeedsTAN(xferProf.getBoolSubTag("NEEDTANTRANSFER", false));
      service.setBankXfrSupportsDTAvail(xferProf.getBoolSubTag("SUPPORTDTAVAIL", false));
    }

    // read the stop check processing tag
    OFXTag stpChkProf = msgSet.getSubTag("STPCHKPROF");
    if (stpChkProf != null) {
      service.setStopChkProcessingDaysOff(stpChkProf.getStrListSubTag("PROCDAYSOFF"));
      service.setStopChkProcessingEndTime(stpChkProf.getStrSubTag("PROCENDTM", ""));
      service.setStopChkCanUseRange(stpChkProf.getBoolSubTag("CANUSERANGE", false));
      service.setStopChkCanUseDescription(stpChkProf.getBoolSubTag("CANUSEDESC", false));
      service.setStopChkFee(stpChkProf.getStrSubTag("STPCHKFEE", ""));
    }

    // read the email profile
    OFXTag emailProf = msgSet.getSubTag("EMAILPROF");
    if (emailProf != null) {
      service.setBankCanEmail(emailProf.getBoolSubTag("CANEMAIL", false));
      service.setBankCanNotify(emailProf.getBoolSubTag("CANNOTIFY", false));
    }
  }


  /**
   * read the signup message set
   */
  private void handleSignupMsgSet(OFXTag msgSet, int version) {
    // determine which enrollment method is supported
    service.setSignupViaClient(false);
    service.setSignupViaWeb(false);
    service.setSignupViaOther(false);
    service.setSignupViaOtherMsg("");
    service.setSignupCanPreauth(false);
    service.setSignupClientAcctNumReq(true);

    // Only the first enrollment method present is recorded, in the order client, web, other.
    if (msgSet.hasSubTag("CLIENTENROLL")) {
      OFXTag enrollTag = msgSet.getSubTag("CLIENTENROLL");
      service.setSignupViaClient(true);
      service.setSignupClientAcctNumReq(enrollTag.
          getBoolSubTag("ACCTREQUIRED", true));
    } else if (msgSet.hasSubTag("WEBENROLL")) {
      OFXTag enrollTag = msgSet.getSubTag("WEBENROLL");
      service.setSignupViaWeb(true);
      // Version 1 carries the web signup address in URL, later versions in URL2.
      if (version == 1) {
        service.setSignupViaWebUrl(enrollTag.getStrSubTag("URL", ""));
      } else {
        service.setSignupViaWebUrl(enrollTag.getStrSubTag("URL2", ""));
      }
    } else if (msgSet.hasSubTag("OTHERENROLL")) {
      OFXTag enrollTag = msgSet.getSubTag("OTHERENROLL");
      service.setSignupViaOther(true);
      service.setSignupViaOtherMsg(enrollTag.getStrSubTag("MESSAGE", ""));
    }

    // set other profile information
    service.setSignupCanChgUserInfo(msgSet.getBoolSubTag("CHGUSERINFO", false));
    service.setSignupAcctsAvail(msgSet.getBoolSubTag("AVAILACCTS", false));
    service.setSignupCanActivateAcct(msgSet.getBoolSubTag("CLIENTACTREQ", false));

    // parse any version 2 properties
    if (version == 2) {
      service.setSignupCanPreauth(msgSet.getBoolSubTag("PREAUTH", false));
    }
  }


  /**
   * read the common message set info
   */
  private void setMessageSetCoreInfo(OFXTag msgSetCore, int messageType) {
    // set the msg core stuff
    int msgSetVersion = msgSetCore.getIntSubTag("VER", 1);
    
    // treat a version of 100 as version 1
    if (msgSetVersion == 100)
      msgSetVersion = 1;
    
    service.setMsgSetVersion(messageType, msgSetVersion);
    service.setMsgSetURL(messageType, msgSetCore.getUrlSubTag("URL", null));
    service.setMsgSetSecurity(messageType, msgSetCore.getStrSubTag("OFXSEC", ""));
    // TRANSPSEC defaults to true when the profile omits it.
    service.setMsgSetTransportSecure(messageType, msgSetCore.getBoolSubTag("TRANSPSEC", true));
    service.setMsgSetSignonRealm(messageType, msgSetCore.getStrSubTag("SIGNONREALM", ""));
    service.setMsgSetLanguage(messageType, msgSetCore.getStrSubTag("LANGUAGE", "ENG"));
    service.setMsgSetSyncMode(messageType, msgSetCore.getStrSubTag("SYNCMODE", "LITE"));
    service.setMsgSetRspnsFileErrors(messageType, msgSetCore.getBoolSubTag("RESPFILEER", false));
  }


  /**
   * Get a brokerage account element
   */
  private OFXTag getINVACCTFROM(OnlineAccountProxy account) {
    OFXTag acctFrom = new OFXTag("INVACCTFROM", null);

    acctFrom.addSubTag(new OFXTag("BROKERID", account.getOFXBrokerID()));
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    // Account numbers are cached trimmed and lower-cased so locateAccount can match the server's
    // ACCTID in the reply.
    accountCache.put(account.getOFXAccountNumber().trim().toLowerCase(), account);
    return acctFrom;
  }


  /**
   * Get the FI ID
   */
  private String getFIID() {
    OnlineService svc = service;
    if (svc == null)
      return null;
    else
      return "ofx:"+URLEncoder.encode(svc.getFIOrg())+":"+URLEncoder.encode(svc.getFIId());
  }


  /**
   * Get a bank account element
   */
  private OFXTag getBANKACCTFROM(OnlineAccountProxy account, int msgSetVersion) {
    OFXTag acctFrom = new OFXTag("BANKACCTFROM", null);

    acctFrom.addSubTag(new OFXTag("BANKID", account.getOFXRoutingNumber()));
    String branchID = account.getOFXBranchID();
    if (!StringUtils.isBlank(branchID))
      acctFrom.addSubTag(new OFXTag("BRANCHID", branchID));
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    accountCache.put(account.getOFXAccountNumber().trim().toLowerCase(), account);

    // message set versions above 1 use ACCTTYPE2
    if (msgSetVersion > 1)
      acctFrom.addSubTag(new OFXTag("ACCTTYPE2", account.getOFXAccountType()));
    else
      acctFrom.addSubTag(new OFXTag("ACCTTYPE", account.getOFXAccountType()));

    return acctFrom;
  }


  /**
   * Get a credit card account element
   */
  private OFXTag getCCACCTFROM(OnlineAccountProxy account) {
    OFXTag acctFrom = new OFXTag("CCACCTFROM", null);

    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    accountCache.put(account.getOFXAccountNumber().trim().toLowerCase(), account);

    String acctKey = account.getOFXAccountKey();
    if (!StringUtils.isBlank(acctKey))
      acctFrom.addSubTag(new OFXTag("ACCTKEY", acctKey));

    return acctFrom;
  }


  /**
   * Get the statement request tag. Always request transaction
   */
  private OFXTag getINCTRAN(long startDate, long endDate, boolean includeTxns) {
    OFXTag incTran = new OFXTag("INCTRAN", null);
    // The start is moved back by startDateAdjustment days to overlap the previous download. For
    // example, an overlap of 3 starts three days before the stored last update.
    if (startDate != 0) {
      // add a validated start date for transaction downloading
      startDate = Util.convertIntDateToLong(
          Util.incrementDate(
              Util.convertLongDateToInt(startDate), 0, 0, -startDateAdjustment
          )
      ).getTime();
      if (service != null && service.getUseShortDates())
        incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDD(new Date(startDate))));
      else
        incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(startDate))));
    } else if (service != null && service.getAlwaysSendDateRange()) {
      // add the start date if this FI requires it
      if (service != null && service.getUseShortDates())
        incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDD(new Date(startDate))));
      else
        incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(startDate))));
    }
    if (endDate != 0) {
      if (service != null && service.getUseShortDates())
        incTran.addSubTag(new OFXTag("DTEND", OFXValue.formatDateYYYYMMDD(new Date(endDate))));
      else
        incTran.addSubTag(new OFXTag("DTEND", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(endDate))));
    }
    // Statements are always requested with transactions (INCLUDE true) from getTransactions.
    incTran.addSubTag(new OFXTag("INCLUDE", OFXValue.formatBoolean(includeTxns)));
    return incTran;
  }


  /**
   * check the status and get the transaction
   */
  private OFXTransaction checkMsgStatusAndGetTxn(OFXTag response, OnlineAccountProxy account) {
    OFXTag statusTag = response.getSubTag("STATUS");
    // A missing CODE reads as -1. Its severity and message come from the status table for the OFX
    // version.
    int statusCode = statusTag.getIntSubTag("CODE", -1);
    int severity = ofxInfo.getStatusSeverity(statusCode);
    String txnID = response.getStrSubTag("TRNUID", null);
    
    // get the transaction so we can return information about the message status
    OFXTransaction txn = null;
    if (txnID != null) {
      // A TRNUID matching a pending request attaches the response to it. This is how createPayment
      // and editPayment learn the server replied.
      txn = (OFXTransaction)pendingTransactions.get(txnID);
      if (txn != null)
        txn.setResponse(response);
    }

    // if we couldn't find the transaction, then create one for the response
    if (txn == null) {
      // got a response, but there's no info... 
      txn = new OFXTransaction(null, response);
    }
    
    // clear the cached authentication for these sign-on status codes
    if (statusCode == 15500 || statusCode == 15502 ||
        statusCode == 15000)
      service.clearAuthenticationCache();
    
    // if the severity was an error or warning, then add the message
    if (severity != 0) {
      // create the status message
      String serverMsg = statusTag.getStrSubTag("MESSAGE", "").trim();

      // fall back to the standard message for the status code
      if (StringUtils.isBlank(serverMsg)) {
        serverMsg = ofxInfo.getStatusMessage(statusCode);
      }

      // add the message to the list
      addMessage(statusCode, serverMsg, null, account);
    }
    
    // in all cases, update the message status
    txn.msgStatus = statusCode;
    return txn;
  }


  /**
   * check the status
   */
  private int checkMsgStatus(OFXTag response, OnlineAccountProxy account) {
    return checkMsgStatusAndGetTxn(response, account).msgStatus;
  }


  /**
   * initialize the secure services
   */
  private final synchronized void initSecureServices() throws Exception {
    // if we don't have profile information, go download that first
    if (service.needsFIProfileCheck())
      refreshServiceInfo(false);
  }


  /**
   * Get the transaction list from the server
   */
  public void getTransactions(OnlineAccountProxy account) throws Exception {
    // initialize the secure server object
    initSecureServices();

    // get the authentication information from the account
    int messageType = account.getAccountMsgType();
    int msgSetVersion = service.getMsgSetVersion(messageType);

    // add the signon request tag
    OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
    OFXTag signonTag = buildSignonRQ(messageType, auth);
    if (signonTag == null)
      return;

    // get the request message tags
    OFXTag rq = new OFXTag("OFX", null);
    rq.addSubTag(signonTag);

    // create the transaction set/message wrapper tag and the list tag
    OFXTag msgRq = getMsgSetMsg(messageType);
    OFXTag trnRq;
    OFXTag stmtRq;
    // Message type 5 is credit card, 6 investment, and everything else is built as a bank
    // statement request.
    if (messageType == 5) {
      trnRq = new OFXTag("CCSTMTTRNRQ");
      stmtRq = new OFXTag("CCSTMTRQ");
      stmtRq.addSubTag(getCCACCTFROM(account));
    } else if (messageType == 6) {
      // Investment downloads stop with a user message when the profile did not advertise
      // transaction download.
      if (!service.getInvstCanDownloadTxns()) {
        addMessage(-1, "Server doesn't support transaction download", "olb_msg_set_not_supported", account);
        return;
      }
      trnRq = new OFXTag("INVSTMTTRNRQ");
      stmtRq = new OFXTag("INVSTMTRQ");
      stmtRq.addSubTag(getINVACCTFROM(account));
    } else {
      trnRq = new OFXTag("STMTTRNRQ");
      stmtRq = new OFXTag("STMTRQ", null);
      stmtRq.addSubTag(getBANKACCTFROM(account, msgSetVersion));
    }

    // add the unique transaction request ID and the transaction request tag
    trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    // add the statement request tag
    stmtRq.addSubTag(getINCTRAN(account.getOFXLastTxnUpdate(), 0, true));

    // add a number of additional fields an investment download requires
    if (messageType == 6) {
      // request for open orders, positions, balances
      stmtRq.addSubTag(new OFXTag("INCOO", service.getInvstCanDownloadOOs()));
      OFXTag incPos = new OFXTag("INCPOS");
      incPos.addSubTag(new OFXTag("INCLUDE", service.getInvstCanDownloadPositions()));
      stmtRq.addSubTag(incPos);
      stmtRq.addSubTag(new OFXTag("INCBAL", service.getInvstCanDownloadBalances()));
    }

    trnRq.addSubTag(stmtRq);
    msgRq.addSubTag(trnRq);
    rq.addSubTag(msgRq);

    // Get the URL for the account services
    URL url = service.getMsgSetURL(messageType);
    if (url == null)
      throw new Exception("URL for service unknown");

    // send the message and get the response
    OFXTag rs = sendMessage(url, ofxVersion, rq, false);

    // process the downloaded OFX data
    processDownloadedOFX(account, rs);
  }


  /**
   * Process downloaded data from a file
   */
  public void processDownloadedOFX(InputStream ofxIn) throws Exception {
    processDownloadedOFX(null, readResponse(ofxIn));
  }


  /**
   * Process the downloaded OFX data
   */
  private void processDownloadedOFX(OnlineAccountProxy account, OFXTag response) throws Exception {
    // go through and look for any relevant entries that we can use
    for (int i = 0; i < response.getSubTagCount(); i++) {
      OFXTag msgs = response.getSubTag(i);
      String tagName = msgs.getName().toUpperCase();
      // pre-process security lists, so we have securities before we parse investment accounts
      if (tagName.startsWith("SECLIST")) {
        OFXResponseHandler handler = (OFXResponseHandler)responseHandlers.get(tagName);
        if (handler == null) {
          if (DEBUG)
            System.err.println("Unhandled OFX message set: "+tagName);
        } else {
          // handle the responses
          handler.setContextAccount(account);
          // A handler returning false, which happens on a severity 2 signon status, stops all
          // further processing of the response.
          if (!handler.handleResponseTag(msgs))
            return;
        }
      }
    }

    // go through and look for any relevant entries that we can use
    for (int i = 0; i < response.getSubTagCount(); i++) {
      OFXTag msgs = response.getSubTag(i);
      String tagName = msgs.getName().toUpperCase();
      // process all message sets other than security lists
      if (!tagName.startsWith("SECLIST")) {
        OFXResponseHandler handler = (OFXResponseHandler)responseHandlers.get(tagName);
        if (handler == null) {
          // Unlike the first pass, unknown message sets are always logged here.
          System.err.println("Unhandled OFX message set: "+tagName);
        } else {
          // handle the responses
          handler.setContextAccount(account);
          if (!handler.handleResponseTag(msgs))
            return;
        }
      }
    }
  }


  /**
   * Process an investment transaction
   */
  private void processInvestmentTxn(OnlineAccountProxy account, OnlineTxnList txnList, OFXTag txnTag) {
    OnlineTxn otxn = txnList.newTxn();
    otxn.setFIID(getFIID());
    CurrencyType invstCurr = account.getCurrency();

    if (txnTag.hasName("INVBANKTRAN")) {
      // Bank transactions inside an investment statement are rebuilt by extractBankTxn. The txn
      // created above is discarded in this case.
      otxn = extractBankTxn(txnList, txnTag.getSubTag("STMTTRN"), account.getCurrency());
      if (otxn != null) {
        otxn.setInvestTxnType("bank");
        otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
      }
    } else if (txnTag.hasName("TRANSFER")) {
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);				
      otxn.setInvestTxnType("xfr");
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(txnTag.getStrSubTag("UNITPRICE", null));
      otxn.setAvgCostBasis(txnTag.getAmountSubTag("AVGCOSTBASIS", 0, invstCurr));
      otxn.setTransferDirection(txnTag.getStrSubTag("TFERACTION", null));
      otxn.setPositionType(txnTag.getStrSubTag("POSTYPE", null));
      otxn.setDatePurchasedInt(dtFmt.parseDateInt(txnTag.getStrSubTag("DTPURCHASE", null), 0));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    } else if (txnTag.hasName("SPLIT")) {
      otxn.setInvestTxnType("split");
      otxn.setStockSplitOldUnits(txnTag.getStrSubTag("OLDUNITS", null));
      otxn.setStockSplitNewUnits(txnTag.getStrSubTag("NEWUNITS", null));
      otxn.setStockSplitNumerator(txnTag.getStrSubTag("NUMERATOR", null));
      otxn.setStockSplitDenominator(txnTag.getStrSubTag("DENOMINATOR", null));
      otxn.setStockSplitExtraCash(txnTag.getStrSubTag("FRACCASH", null));
    } else if (txnTag.hasName("SELLSTOCK") || txnTag.hasName("SELLOTHER") ||
      txnTag.hasName("SELLOPT") ||txnTag.hasName("SELLMF") || txnTag.hasName("SELLDEBT")) {
      otxn.setInvestTxnType("sell");
      OFXTag sellTag = txnTag.getSubTag("INVSELL");
      extractInvestTxn(sellTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(sellTag.getSubTag("SECID"), otxn);
      otxn.setNumShares(sellTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(sellTag.getStrSubTag("UNITPRICE", null));
      otxn.setMarkDown(sellTag.getStrSubTag("MARKDOWN", null));
      otxn.setCommission(sellTag.getAmountSubTag("COMMISSION", 0, invstCurr));
      otxn.setTaxes(sellTag.getAmountSubTag("TAXES", 0, invstCurr));
      otxn.setFees(sellTag.getAmountSubTag("FEES", 0, invstCurr));
      otxn.setLoad(sellTag.getAmountSubTag("LOAD", 0, invstCurr));
      otxn.setWitholding(sellTag.getAmountSubTag("WITHHOLDING", 0, invstCurr));
      otxn.setTaxExempt(sellTag.getBoolSubTag("TAXEXEMPT", false));
      otxn.setTotalAmount(sellTag.getAmountSubTag("TOTAL", 0, invstCurr));
      otxn.setGain(sellTag.getAmountSubTag("GAIN", 0, invstCurr));
      otxn.setSubAccountFund(sellTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setSubAccountType(sellTag.getStrSubTag("SUBACCTSEC", null));

      // fields that are specific for certain types of trades
      if (txnTag.hasName("SELLSTOCK")) {
        otxn.setSellType(txnTag.getStrSubTag("SELLTYPE", null));
      }
      if (txnTag.hasName("SELLOPT")) {
        otxn.setSellType(txnTag.getStrSubTag("OPTSELLTYPE", null));
        otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT", null));
        otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
        otxn.setRelatedTradeType(txnTag.getStrSubTag("RELTYPE", null));
        otxn.setSecuredOption(txnTag.getStrSubTag("SECURED", null));
      }
      if (txnTag.hasName("SELLMF")) {
        otxn.setSellType(txnTag.getStrSubTag("SELLTYPE", null));
        otxn.setAvgCostBasis(txnTag.getAmountSubTag("AVGCOSTBASIS", 0, invstCurr));
        otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
      }
      if (txnTag.hasName("SELLDEBT")) {
        otxn.setSellReason(txnTag.getStrSubTag("SELLREASON", null));
        otxn.setAccruedInterest(txnTag.getAmountSubTag("ACCRDINT", 0, invstCurr));
      }
    } else if (txnTag.hasName("RETOFCAP")) {
      otxn.setInvestTxnType("div");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0, invstCurr));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
    } else if (txnTag.hasName("REINVEST")) {
      otxn.setInvestTxnType("div");
      otxn.setReinvest(true);
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0, invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(txnTag.getStrSubTag("UNITPRICE", null));
      otxn.setCommission(txnTag.getAmountSubTag("COMMISSION", 0, invstCurr));
      otxn.setTaxes(txnTag.getAmountSubTag("TAXES", 0, invstCurr));
      otxn.setFees(txnTag.getAmountSubTag("FEES", 0, invstCurr));
      otxn.setLoad(txnTag.getAmountSubTag("LOAD", 0, invstCurr));
      otxn.setTaxExempt(txnTag.getBoolSubTag("TAXEXEMPT", false));
    } else if (txnTag.hasName("MARGININTEREST")) {
      otxn.setInvestTxnType("xfr");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      // Margin interest is stored as an inbound transfer.
      otxn.setTransferDirection("IN");
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0, invstCurr));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    } else if (txnTag.hasName("JRNLSEC")) {
      // Journal entries only move holdings between sub-accounts, so they carry a zero amount and
      // price.
      otxn.setInvestTxnType("null");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice("0.0");
      otxn.setTotalAmount(0);
      otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO", ""));
      otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM", ""));
    } else if (txnTag.hasName("JRNLFUND")) {
      otxn.setInvestTxnType("null");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      otxn.setTotalAmount(0);
      otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO", ""));
      otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM", ""));
    } else if (txnTag.hasName("INVEXPENSE")) {
      otxn.setInvestTxnType("miscexp");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0, invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    } else if (txnTag.hasName("INCOME")) {
      otxn.setInvestTxnType("miscinc");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0, invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setTaxExempt(txnTag.getBoolSubTag("TAXEXEMPT", false));
      otxn.setWitholding(txnTag.getAmountSubTag("WITHHOLDING", 0, invstCurr));
      otxn.setIncomeType(txnTag.getStrSubTag("INCOMETYPE", null));
    } else if (txnTag.hasName("CLOSUREOPT")) {
      otxn.setInvestTxnType("null");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setOptionAction(txnTag.getStrSubTag("OPTACTION", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT", null));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
      otxn.setGain(txnTag.getAmountSubTag("GAIN", 0, invstCurr));
    } else if (txnTag.hasName("BUYSTOCK") || txnTag.hasName("BUYOTHER") ||
      txnTag.hasName("BUYOPT") || txnTag.hasName("BUYMF") || txnTag.hasName("BUYDEBT")) {
      otxn.setInvestTxnType("buy");
      OFXTag buyTag = txnTag.getSubTag("INVBUY");
      extractInvestTxn(buyTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(buyTag.getSubTag("SECID"), otxn);
      otxn.setNumShares(buyTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(buyTag.getStrSubTag("UNITPRICE", null));
      otxn.setMarkUp(buyTag.getStrSubTag("MARKUP", null));
      otxn.setCommission(buyTag.getAmountSubTag("COMMISSION", 0, invstCurr));
      otxn.setTaxes(buyTag.getAmountSubTag("TAXES", 0, invstCurr));
      otxn.setFees(buyTag.getAmountSubTag("FEES", 0, invstCurr));
      otxn.setLoad(buyTag.getAmountSubTag("LOAD", 0, invstCurr));
      otxn.setTotalAmount(buyTag.getAmountSubTag("TOTAL", 0, invstCurr));
      otxn.setSubAccountFund(buyTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setSubAccountType(buyTag.getStrSubTag("SUBACCTSEC", null));

      // handle any transaction specific processing
      if (txnTag.hasName("BUYSTOCK")) {
        otxn.setBuyType(txnTag.getStrSubTag("BUYTYPE", null));
      } else if (txnTag.hasName("BUYOPT")) {
        otxn.setBuyType(txnTag.getStrSubTag("OPTBUYTYPE", null));
        otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT", null));
      } else if (txnTag.hasName("BUYMF")) {
        otxn.setBuyType(txnTag.getStrSubTag("BUYTYPE", null));
        otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
      } else if (txnTag.hasName("BUYDEBT")) {
        otxn.setAccruedInterest(txnTag.getAmountSubTag("ACCRDINT", 0, invstCurr));
      }
    } else {
      // Unknown investment types are logged and dropped, never added to the list.
      System.err.println("Unhandled investment transaction: "+txnTag);
      otxn = null;
    }
    if (otxn != null) {
      // The original OFX element name is kept as the transaction's OFX type.
      otxn.setOFXTxnType(txnTag.getName());
      txnList.addNewTxn(otxn);
    }
  }


  /**
   * handle the statement request response
   */
  private void processStatementResponse(OFXTag stmtRS, OnlineAccountProxy account) {
    // A statement with no matched account is skipped silently unless DEBUG is on.
    if (account == null) {
      if (DEBUG)
        System.err.println("No account selected for statement");
      return;
    }

    if (DEBUG)
      System.err.println(" reading statement for "+account);

    // handle the ledger balance tag
    CurrencyType curr = account.getCurrency();
    OFXTag ledgerBal = stmtRS.getSubTag("LEDGERBAL");
    // A missing balance block resets the online balance to 0 with date 0. An unparsable date
    // leaves the balance unchanged.
    if (ledgerBal == null) {
      // no ledger balance - just zero it out
      account.setOnlineLedgerBalance(0, 0);
    } else {
      try  {
        account.setOnlineLedgerBalance(
            ledgerBal.getAmountSubTag("BALAMT", 0, curr),
            dtFmt.parseDate(ledgerBal.getStrSubTag("DTASOF", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+ledgerBal.getStrSubTag("DTASOF", ""));
      }
    }

    // handle the available balance tag
    OFXTag availBal = stmtRS.getSubTag("AVAILBAL");
    if (availBal == null) {
      // no available balance - just zero it out
      account.setOnlineAvailBalance(0, 0);
    } else {
      try  {
        account.setOnlineAvailBalance(
        availBal.getAmountSubTag("BALAMT", 0, curr),
        dtFmt.parseDate(availBal.getStrSubTag("DTASOF", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+availBal.getStrSubTag("DTASOF", ""));
      }
    }

    // process any transactions if available
    OFXTag trnList = stmtRS.getSubTag("BANKTRANLIST");
    if (trnList != null) {
      if (DEBUG)
        System.err.println(" processing transaction list");
      processTransactionList(trnList, account);
    }

    // let the account know that it received a new statement
    ui.receivedStatement(account);
  }


  /**
   * process the tag with the list of transactions in it.
   */
  private void processTransactionList(OFXTag trnList, OnlineAccountProxy account) {
    if (DEBUG)
      System.err.println("reading transaction list for "+account);

    OnlineService svc = service;
    long stmtEndDate = trnList.getDateSubTag("DTEND", dtFmt, 0);
    int ignoreTxnsBeforeInt = 0;
    // With this option, transactions dated before the statement's DTSTART are dropped. Otherwise
    // the threshold 0 keeps everything.
    if (svc != null && svc.getIgnoreTxnsBeforeLastUpdate()) {
      ignoreTxnsBeforeInt = Util.convertLongDateToInt(trnList.getDateSubTag("DTSTART", dtFmt, 0));
    }
    OnlineTxnList txnList = account.getDownloadedTxns();
    long lastPostDate = -1;
    for (int i = 0; i < trnList.getSubTagCount(); i++) {
      OFXTag stmtTrn = trnList.getSubTag(i);

      // check to see if this transaction tag refers to a transaction
      if (stmtTrn == null || !stmtTrn.getName().trim().equals("STMTTRN"))
        continue;

      // extract the bank transaction info
      OnlineTxn otxn = extractBankTxn(txnList, stmtTrn, account.getCurrency());

      // add the transaction if it occurs after the start date
      if (otxn != null && otxn.getDate() >= ignoreTxnsBeforeInt) {

        // add the transaction to the list
        if (otxn != null) {
          txnList.addNewTxn(otxn);
        }

        // update the latest post date
        if (otxn != null && (lastPostDate == -1 || otxn.getDatePosted() > lastPostDate)) {
          lastPostDate = otxn.getDatePosted();
        }
      }
    }

    // update the date through which this account has been downloaded...
    if (stmtEndDate > 0)
      account.setOFXLastTxnUpdate(stmtEndDate);
    else if (lastPostDate > 0)
      account.setOFXLastTxnUpdate(lastPostDate);
  }


  public static void main(String[] argv) {
    for (int i = 0; i < argv.length; i++) {
      System.out.println(" cusip: "+argv[i]+": "+checkSecurityID("CUSIP", argv[i]));
    }
  }


  /**
   * check the consistency of a security ID
   */
  private static boolean checkSecurityID(String type, String id) {
    // Only CUSIPs are checked. Any other or null type passes.
    if (type != null && type.equalsIgnoreCase("cusip")) {
      // first validate the length
      if (id == null || id.length() < 8)
        return false;

      // validate each character, weighting them in a checksum
      int sum = 0;
      // The first four characters must be digits and the next four digits or upper-case letters,
      // with letters valued A=10, B=11 and so on. Values at odd positions are doubled and their
      // decimal digits summed.
      for (int i = 0; i < 8; i++) {
        char c = id.charAt(i);
        if (i < 4 && !Character.isDigit(c))
          return false;
        if (i >= 4 && !Character.isDigit(c) && !Character.isUpperCase(c))
          return false;

        // calculate the value
        int digit;
        if (Character.isDigit(c))
          digit = c - '0';
        else
          digit = ((c - 'A') + 10);

        // double the value of alternate digits
        if ((i % 2) != 0) digit *= 2;
        sum += (digit / 10) + (digit % 10);
      }

      // take the modulo 10 of the result and validate
      sum = sum % 10;
      // The check digit is (10 - sum % 10) % 10. For example, "037833100": 0+6+7+(1+6)+3+6+1+0 =
      // 30, giving check digit 0, which matches the last character.
      sum = (sum == 0) ? sum : 10 - sum;

      // convert to a char and compare
      char checkChar = (char)('0' + sum);
      // The check is compared with the last character of the string, not a fixed index. Ids longer
      // than nine characters are therefore checked against their final character.
      return (checkChar == id.charAt(id.length() - 1));
    } else
      return true;
  }

  
  /**
   * extract security id
   */
  private boolean extractSecurityInfo(OFXTag secID, OnlineTxn txn) {
    if (secID == null)
      return false;

    // get the security ID and its type
    String id = secID.getStrSubTag("UNIQUEID", null);
    String idType = secID.getStrSubTag("UNIQUEIDTYPE", null);

    // check the security id for consistency
    if (!checkSecurityID(idType, id))
      idType = idType + "-broken";

    txn.setSecurityID(id);
    txn.setSecurityIDType(idType);
    return true;
  }


  /**
   * truncate an ID string based on specifications for the service
   */
  private final String truncateIDString(String idString) {
    if (idString == null)
      return idString;

    if (service != null) {
      int maxTxnIDChars = service.getMaxFITIDLength();
      // FITIDs are cut to the service's maximum length. A maximum of 0 or less means no limit.
      if (maxTxnIDChars > 0 && idString.length() > maxTxnIDChars)
        idString = idString.substring(0, maxTxnIDChars);
    }

    return idString;
  }


  /**
   * Extract generic investment transaction information
   */
  private boolean extractInvestTxn(OFXTag invTran, OnlineTxn txn) {
    if (invTran == null)
      return false;

    // get the FITID if available
    if (!invTran.hasSubTag("FITID"))
      return false;

    // update the transaction components
    txn.setFITxnId(truncateIDString(invTran.getStrSubTag("FITID", null)));
    //special case of MEMO and MEMO2
    txn.setMemo(invTran.getStrSubTag("MEMO2", invTran.getStrSubTag("MEMO", "")).trim());

    // update the transaction initiated date
    if (invTran.hasSubTag("DTTRADE")) {
      try  {
        txn.setDateInitiated(dtFmt.parseDate(invTran.getStrSubTag("DTTRADE", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+invTran.getStrSubTag("DTTRADE", ""));
      }
    }
    // update the transaction posted date
    if (invTran.hasSubTag("DTSETTLE")) {
      try  {
        txn.setDatePosted(dtFmt.parseDate(invTran.getStrSubTag("DTSETTLE", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+invTran.getStrSubTag("DTSETTLE", ""));
      }
    }
    return true;
  }


  /**
   * extract bank transaction information
   */
  private OnlineTxn extractBankTxn(OnlineTxnList txnList, OFXTag stmtTrn, CurrencyType curr) {
    if (stmtTrn == null)
      return null;

    OnlineTxn otxn = txnList.newTxn();
    otxn.setFIID(getFIID());

    // get the FITID if available
    if (stmtTrn.hasSubTag("FITID"))
      otxn.setFITxnId(truncateIDString(stmtTrn.getStrSubTag("FITID", "").trim()));

    // get the date user completed the transaction
    if (stmtTrn.hasSubTag("DTUSER")) {
      try  {
        otxn.setDateInitiated(dtFmt.parseDate(stmtTrn.getStrSubTag("DTUSER", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTUSER", ""));
      }
    }

    // parse the posting date
    if (stmtTrn.hasSubTag("DTPOSTED")) {
      try  {
        otxn.setDatePosted(dtFmt.parseDate(stmtTrn.getStrSubTag("DTPOSTED", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTPOSTED", ""));
      }
    }

    // parse the available date
    if (stmtTrn.hasSubTag("DTAVAIL")) {
      try  {
        otxn.setDateAvailable(dtFmt.parseDate(stmtTrn.getStrSubTag("DTAVAIL", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTAVAIL", ""));
      }
    }

    // get the transaction type, amount, and corrected transaction request if present
    if (stmtTrn.hasSubTag("TRNTYPE"))
      otxn.setTxnType(stmtTrn.getStrSubTag("TRNTYPE", "").trim());
    if (stmtTrn.hasSubTag("TRNAMT"))
      otxn.setAmount(stmtTrn.getAmountSubTag("TRNAMT", 0, curr));
    if (stmtTrn.hasSubTag("CORRECTFITID"))
      otxn.setCorrectedFITxnID(stmtTrn.getStrSubTag("CORRECTFITID", null).trim());
    if (stmtTrn.hasSubTag("CORRECTACTION")) {
      String actionStr = stmtTrn.getStrSubTag("CORRECTACTION", "").trim();
      if (actionStr.equals("REPLACE"))
        otxn.setCorrectionAction(1);
      else if (actionStr.equals("DELETE"))
        otxn.setCorrectionAction(2);
      else {
        if (DEBUG)
          System.err.println("Ignoring unknown correction type: \""+actionStr+"\"!!!!");
        // An unknown CORRECTACTION drops the whole transaction rather than importing it
        // uncorrected.
        return null;
      }
    }

    // server assigned transaction id
    if (stmtTrn.hasSubTag("SVRTID"))
      otxn.setServerTxnID(stmtTrn.getStrSubTag("SVRTID", "").trim());
    // Where both forms are present, the version 2 tag (SVRTID2, MEMO2, PAYEEID2, PAYEE2,
    // BANKACCTTO2, CCACCTTO2) is applied last and wins.
    if (stmtTrn.hasSubTag("SVRTID2"))
      otxn.setServerTxnID(stmtTrn.getStrSubTag("SVRTID2", "").trim());
    if (stmtTrn.hasSubTag("CHECKNUM"))
      otxn.setCheckNum(stmtTrn.getStrSubTag("CHECKNUM", "").trim());
    if (stmtTrn.hasSubTag("MEMO"))
      otxn.setMemo(stmtTrn.getStrSubTag("MEMO", "").trim());
    if (stmtTrn.hasSubTag("MEMO2"))
      otxn.setMemo(stmtTrn.getStrSubTag("MEMO2", "").trim());
    if (stmtTrn.hasSubTag("REFNUM"))
      otxn.setRefNum(stmtTrn.getStrSubTag("REFNUM", "").trim());
    if (stmtTrn.hasSubTag("SIC"))
      otxn.setSIC(stmtTrn.getStrSubTag("SIC", "").trim());
    if (stmtTrn.hasSubTag("PAYEEID"))
      otxn.setPayeeID(stmtTrn.getStrSubTag("PAYEEID", "").trim());
    if (stmtTrn.hasSubTag("PAYEEID2"))
      otxn.setPayeeID(stmtTrn.getStrSubTag("PAYEEID2", "").trim());
    if (stmtTrn.hasSubTag("NAME"))
      otxn.setName(stmtTrn.getStrSubTag("NAME", "").trim());

    // payee descriptions, handle different versions
    if (stmtTrn.hasSubTag("PAYEE"))
      updatePayeeInfo(stmtTrn.getSubTag("PAYEE"), otxn);
    if (stmtTrn.hasSubTag("PAYEE2"))
      updatePayeeInfo(stmtTrn.getSubTag("PAYEE2"), otxn);
    if (stmtTrn.hasSubTag("BANKACCTTO"))
      updateBankAcctToInfo(stmtTrn.getSubTag("BANKACCTTO"), otxn);
    if (stmtTrn.hasSubTag("BANKACCTTO2"))
      updateBankAcctToInfo(stmtTrn.getSubTag("BANKACCTTO2"), otxn);
    if (stmtTrn.hasSubTag("CCACCTTO"))
      receiveCCAcctTo(stmtTrn.getSubTag("CCACCTTO"), otxn);
    if (stmtTrn.hasSubTag("CCACCTTO2"))
      receiveCCAcctTo(stmtTrn.getSubTag("CCACCTTO2"), otxn);

    // convert alternate currency amounts using the given exchange rate
    if (stmtTrn.hasSubTag("CURRENCY")) {
      OFXTag currTag = stmtTrn.getSubTag("CURRENCY");
      CurrencyType otherCurr = curr.getBook().getCurrencies().getCurrencyByIDString(
          currTag.getStrSubTag("CURSYM", curr.getIDString())
      );
      double exchangeRate = StringUtils.parseRate(currTag.getStrSubTag("CURRATE", "1"), 1.0, '.');

      // handle the case of an unknown foreign currency symbol
      double foreignAmt;
      // An unknown currency symbol leaves otherCurr null, so the amount is parsed as a plain
      // decimal.
      if (otherCurr == null)
        foreignAmt = StringUtils.parseDouble(stmtTrn.getStrSubTag("TRNAMT", "0"), 0., '.');
      else
        foreignAmt = otherCurr.getDoubleValue(stmtTrn.getAmountSubTag("TRNAMT", 0, otherCurr));

      // update the transaction amount
      otxn.setAmount(curr.getLongValue(foreignAmt * exchangeRate));
    }
    if (stmtTrn.hasSubTag("CURRENCY2")) {
      if (DEBUG)
        System.err.println("Transaction has alternate currency2: \""+stmtTrn.getStrSubTag("CURRENCY2", "")+"\"");
    }

    return otxn;
  }


  /**
   * Remove the specified payee from the list of payees
   */
  public void removePayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
    if (payee == null)
      return;
    String payeeListID = payee.getPayeeListID();
    // Modifying or deleting needs the server's list ID. Creating, by contrast, requires that there
    // is none yet.
    if (payeeListID == null)
      throw new Exception("Unable to delete payee - no list ID");
    initSecureServices();

    // create the delete request transaction
    OFXTag payeeDelRq = new OFXTag("PAYEEDELRQ");
    payeeDelRq.addSubTag(new OFXTag("PAYEELSTID", payeeListID));

    // create the request transaction
    OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(payeeDelRq);

    // process the request transaction and return the response
    syncPayeeList(acct, bpTrnRq, false);
  }


  /**
   * Modify the specified payee on the server
   */
  public void modifyPayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
    if (payee == null)
      return;
    String payeeListID = payee.getPayeeListID();
    if (payeeListID == null)
      throw new Exception("Unable to modify payee - no list ID");
    initSecureServices();

    // create the modify request transaction
    OFXTag payeeModRq = new OFXTag("PAYEEMODRQ");
    payeeModRq.addSubTag(new OFXTag("PAYEELSTID", payeeListID));
    payeeModRq.addSubTag(getPayeeTag(1, payee));
    if (payee.getHasBankAcctTo())
      payeeModRq.addSubTag(getBankAcctToTag(1, payee));
    String[] payeeAccts = payee.getAccountNums();
    System.err.println("Got Payee accounts: "+payeeAccts.length);
    for (int i = 0; payeeAccts != null && i < payeeAccts.length; i++) {
      String payeeAccount = payeeAccts[i];
    System.err.println("acct: "+payeeAccount);
      if (!StringUtils.isBlank(payeeAccount))
        payeeModRq.addSubTag(new OFXTag("PAYACCT", payeeAccount));
    }

    // create the request transaction
    OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(payeeModRq);

    // process the request transaction and return the response
    syncPayeeList(acct, bpTrnRq, false);
  }


  /**
   * Create the specified payee on the server
   */
  public void createPayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
    if (payee == null)
      return;
    String payeeListID = payee.getPayeeListID();
    if (payeeListID != null)
      throw new Exception("Unable to create payee - it already has a list ID");
    initSecureServices();

    // create the payee request transaction
    OFXTag payeeRq = new OFXTag("PAYEERQ");
    String payeeID = payee.getPayeeID();
    // A known payee ID replaces the full payee description in the request.
    if (!StringUtils.isBlank(payeeID)) {
      payeeRq.addSubTag(new OFXTag("PAYEEID", payeeID));
    } else {
      payeeRq.addSubTag(getPayeeTag(1, payee));
      if (payee.getHasBankAcctTo())
        payeeRq.addSubTag(getBankAcctToTag(1, payee));
    }

    // create the request transaction
    OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(payeeRq);

    // add the payee account info
    String[] payeeAccts = payee.getAccountNums();
    for (int i = 0; payeeAccts != null && i < payeeAccts.length; i++) {
      String payeeAccount = payeeAccts[i];
      if (!StringUtils.isBlank(payeeAccount))
        payeeRq.addSubTag(new OFXTag("PAYACCT", payeeAccount));
    }

    // process the request transaction and return the response
    syncPayeeList(acct, bpTrnRq, false);
  }


  /**
   * Get the list of payees from the server
   */
  public void syncPayeeList(OnlineAccountProxy acct) throws Exception {
    initSecureServices();
    syncPayeeList(acct, null, false);
  }


  /**
   * Get the list of payees from the server
   */
  private void syncPayeeList(OnlineAccountProxy account, OFXTag payeeRequestTag, boolean resync) throws Exception {
    // add the signon request tag
    int messageType = 9;
    OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
    OFXTag signonTag = buildSignonRQ(messageType, auth);
    if (signonTag == null)
      return;
    int msgSetVersion = service.getMsgSetVersion(9);

    // get the request message tags
    OFXTag rq = new OFXTag("OFX", null);
    rq.addSubTag(signonTag);

    // add the bill payment message set tag
    OFXTag bpMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(bpMsgRq);

    // add the payee synchronization request
    OFXTag payeeSyncRq = new OFXTag("PAYEESYNCRQ");
    bpMsgRq.addSubTag(payeeSyncRq);

    // if the token is not null, attempt synchronization
    String token = service.getPayeeListSyncToken(account);

    if (token == null || token.equals("-1")) {
      resync = true;
    }

    // refresh if we've been requested to or have no token
    if (resync) {
      // A refresh clears local payees before sending, so the returned list replaces them entirely.
      service.getPayees(account).clearAllPayees();
      payeeSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
    } else if (msgSetVersion == 2) {
      // synchronize token when version 2 is requested
      payeeSyncRq.addSubTag(new OFXTag("TOKEN2", token));
    } else {
      // synchronize token when version 2 is not requested
      payeeSyncRq.addSubTag(new OFXTag("TOKEN", token));
    }

	  // Payee sync never asks the server to reject for a missing token.
	  payeeSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(false)));

    // add the payee request if there is one
    if (payeeRequestTag != null)
      payeeSyncRq.addSubTag(payeeRequestTag);

    // get the URL
    URL url = service.getMsgSetURL(9);

    if (url == null)
      throw new Exception("URL for bill payment service unknown");

    // send the message and get the response
	  OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);

    // process the downloaded OFX data
    processDownloadedOFX(account, rs);
  }


  /**
   * Update the a payee object from the payee info in a PAYEE or PAYEE2 tag
   */
  private void updatePayeeInfo(OFXTag payee, OnlinePayeeInterface oPayee) {
    if (payee == null || oPayee == null) {
      System.err.println("warning: null payee object: payee="+payee+"; ofx="+payee);
      return;
    }

    // get the basic information
    oPayee.setPayeeName(payee.getStrSubTag("NAME", null));
    oPayee.setAddr1(payee.getStrSubTag("ADDR1", null));
    oPayee.setAddr2(payee.getStrSubTag("ADDR2", null));
    oPayee.setAddr3(payee.getStrSubTag("ADDR3", null));
    oPayee.setCity(payee.getStrSubTag("CITY", null));
    oPayee.setState(payee.getStrSubTag("STATE", null));
    oPayee.setPostalCode(payee.getStrSubTag("POSTALCODE", null));
    oPayee.setCountry(payee.getStrSubTag("COUNTRY", null));
    oPayee.setPhone(payee.getStrSubTag("PHONE", null));
  }


  /**
   * Handle a payee response tag
   */
  private OnlinePayee updatePayeeFromResponse(OnlineAccountProxy account, OFXTag payeeRS,
		  boolean isPayeeResponse)
  {
    // get the payee list tag and try to retrieve the existing payee
    OnlinePayeeList payeeList = service.getPayees(account);
    // PAYEELSTID2 is preferred. A missing ID becomes "", which is then stored on the new payee.
    String payeeListID = payeeRS.getStrSubTag("PAYEELSTID2", null);
    if (payeeListID == null) {
      payeeListID = payeeRS.getStrSubTag("PAYEELSTID", "");
    }
    OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);

    boolean isNewPayee = false;
    // we didn't find a payee in our list - create a new one
    if (oPayee == null) {
      isNewPayee = true;
      oPayee = payeeList.newPayee();
      // Payees created from a payee response are usable. Those created as a side effect of a
      // payment are not.
      oPayee.setIsPayeeUsable(isPayeeResponse);
    }

    // set the payee identifier information
    oPayee.setPayeeListID(payeeListID);

    // get the payee information
    OFXTag payee = payeeRS.getSubTag("PAYEE2");
    if (payee == null)
      payee = payeeRS.getSubTag("PAYEE");

    // update the payee information
    if (payee != null)
      updatePayeeInfo(payee, oPayee);

    // get and update the bank account to information
    if (payeeRS.hasSubTag("BANKACCTTO2"))
      updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO2"), oPayee);
    else
      updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO"), oPayee);

    // get and update extended payee info if present
    if (payeeRS.hasSubTag("EXTDPAYEE"))
      updateExtdPayeeInfo(payeeRS.getSubTag("EXTDPAYEE"), oPayee);

    // handle the payee's account numbers
    Vector accts = new Vector();
    // PAYACCT may repeat; every occurrence is collected in order.
    for (int i = 0; i < payeeRS.getSubTagCount(); i++) {
      OFXTag payeeST = payeeRS.getSubTag(i);
      if (payeeST.hasName("PAYACCT")) {
        accts.addElement(payeeST.getStrValue());
      }
    }
    String[] acctnums = new String[accts.size()];
    accts.copyInto(acctnums);
    oPayee.setAccountNums(acctnums);

    // add the payee to the list of payees if necessary
    if (isNewPayee)
      payeeList.addNewPayee(oPayee);

    return oPayee;
  }


  /**
   * Remove the specified payment from the list of payments
   */
  public void removePayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception {
    if (payment == null)
      return;
    initSecureServices();

    // get the service message set version number
    int msgSetVersion = service.getMsgSetVersion(9);

    // create the remove payment request transaction
    OFXTag paymentCancRq = new OFXTag("PMTCANCRQ");
    // Version 2 and later address the payment by SRVRTID2.
    paymentCancRq.addSubTag(
        new OFXTag((msgSetVersion > 1) ? "SRVRTID2" : "SRVRTID", payment.getPaymentID())
    );

    // create the request transaction
    OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(paymentCancRq);

    // process the request transaction and return the response
    syncPaymentList(account, bpTrnRq, false);
  }


  /**
   * Send a request to the server to edit the current payment, and create a confirmation
   * in the payments list if the server accepts.
   */
  public OnlinePayment editPayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception {
    // initialize the payments
    initSecureServices();
    OFXTag paymentModRq;
    OFXTag pmtTag;
    String txnID;

    // get the service message set version number
    int msgSetVersion = service.getMsgSetVersion(9);

    // create the modify payment request transaction
    paymentModRq = new OFXTag("PMTMODRQ");
    paymentModRq.addSubTag(
        new OFXTag((msgSetVersion > 1) ? "SRVRTID2" : "SRVRTID", payment.getPaymentID())
    );

    // create the payment information tag
    pmtTag = new OFXTag((msgSetVersion > 1) ? "PMTINFO2" : "PMTINFO");
    pmtTag.addSubTag(getBANKACCTFROM(account, msgSetVersion));
    pmtTag.addSubTag(new OFXTag("TRNAMT", payment.getAmount()));

    // add payee info and related objects ID's
    String payeeLstID = payment.getPayeeListID();

    // get either the full payee tag or the payee ID tag
    OnlinePayee payee = service.getPayeeForPayment(account, payment);
    // A null payee ID sends the full payee description instead.
    String payeeID = payee.getPayeeID();
    if (payeeID != null) {
      pmtTag.addSubTag(new OFXTag(
          (msgSetVersion > 1) ? "PAYEEID2" : "PAYEEID", payeeID
      ));
    } else {
      pmtTag.addSubTag(getPayeeTag(msgSetVersion,
          service.getPayeeForPayment(account, payment)));
    }

    // add the payee list ID if one is provided
    if (payeeLstID != null) {
      pmtTag.addSubTag(new OFXTag(
          (msgSetVersion > 1) ? "PAYEELSTID2" : "PAYEELSTID", payeeLstID
      ));
    }

    // add bank account to information if required
    if (service.getPayeeForPayment(account, payment).getHasBankAcctTo())
      pmtTag.addSubTag(getBankAcctToTag(msgSetVersion, payment));

    // An empty PAYACCT is sent as a single space rather than omitted.
    pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(payment.getCustomerAcct(), " ")));
    pmtTag.addSubTag(new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(
          new Date(payment.getDateDue()))));
    if (!StringUtils.isBlank(payment.getMemo()))
      pmtTag.addSubTag(new OFXTag((msgSetVersion > 1) ? "MEMO2" : "MEMO", getStr(payment.getMemo(), "")));
    if (payment.getBillerReference() != null)
      pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(payment.getBillerReference(), "")));

    paymentModRq.addSubTag(pmtTag);

    // create the request transaction
    OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));
    bpTrnRq.addSubTag(paymentModRq);

    // create the transaction to track the object
    OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
    // The pending entry is registered under the TRNUID before sending, so the bill pay handler can
    // attach the response and payment. The finally removes it on every path.
    pendingTransactions.put(txnID, txn);
    try {
      // process the request transaction and return the response
      syncPaymentList(account, bpTrnRq, false);

      // if the response is still null, it wasn't handled correctly
      if (txn.getResponse() == null)
        throw new Exception("Server did not acknowledge receipt of payment");
    } finally {
      // remove the record of the pending transaction and return the payment
      pendingTransactions.remove(txnID);
    }
    // This is the payment object the handler attached. It is null if the reply contained no
    // payment response.
    return txn.payment;
  }


  /**
   * Get the list of payments from the server
   */
  public void syncPaymentList(OnlineAccountProxy account) throws Exception {
    initSecureServices();
    syncPaymentList(account, null, false);
  }


  /**
   * Get the list of payments from the server
   */
  public void refreshPaymentList(OnlineAccountProxy account) throws Exception {
    initSecureServices();
    syncPaymentList(account, null, true);
  }


  /**
   * Get the list of payments from the server
   */
  private void syncPaymentList(OnlineAccountProxy account, OFXTag pmtRequestTag, boolean resync) throws Exception {
    OnlinePaymentList paymentList = service.getPayments(account);

    // add the signon request tag
    int messageType = 9;
    int msgSetVersion = service.getMsgSetVersion(messageType);

    // get the request message tags
	  OFXTag rq = new OFXTag("OFX", null);
    OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
    OFXTag signon = buildSignonRQ(messageType, auth);
    if (signon == null)
      return;
    rq.addSubTag(signon);

    // add the bill payment message set tag
    OFXTag bpMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(bpMsgRq);

    // add the payment synchronization request
    OFXTag paymentSyncRq = new OFXTag("PMTSYNCRQ");
    bpMsgRq.addSubTag(paymentSyncRq);

    // if the token is not null, attempt synchronization
    String token = service.getPaymentListSyncToken(account);

    if (token == null || token.equals("-1")) {
      resync = true;
    }

    // refresh if we've been requested to or have no token
    if (resync) {
      // A refresh clears local payments before the request goes out.
      paymentList.clearAllPayments();

      paymentSyncRq.addSubTag(new OFXTag("REFRESH",
          OFXValue.formatBoolean(true)));
    } else {
      // otherwise send the previous token
      paymentSyncRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "TOKEN2" : "TOKEN",
              token));
    }

    // do not reject request if some parts of request are missing
	  paymentSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(false)));

    // add the account from info
    paymentSyncRq.addSubTag(getBANKACCTFROM(account, msgSetVersion));

    // add the payment request if there is one
    if (pmtRequestTag != null)
      paymentSyncRq.addSubTag(pmtRequestTag);

    // get the URL for the bill payment service
    URL url = service.getMsgSetURL(9);

    if (url == null)
      throw new Exception("URL for bill payment service unknown");

    // send the message and get the response
	  OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);

    // process the downloaded OFX data
    processDownloadedOFX(account, rs);
  }


  /**
   * Create a payment in the payment list
   */
  public OnlinePayment createPayment(OnlineAccountProxy account, OnlinePayment olPmt,
    OnlinePayee payee) throws Exception
  {
    // initialize the secure server object
    initSecureServices();
    OFXTag rq = null;
    String txnID;
    OFXTag bpTrnRq;
    OFXTag pmtRq, pmtTag;

    // get the service message set version number
    int messageType = 9;
    int msgSetVersion = service.getMsgSetVersion(messageType);

    // create the payment transaction request tag
    bpTrnRq = new OFXTag("PMTTRNRQ");

    // add a unique transaction ID
    bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));

    // add the payment request
    pmtRq = bpTrnRq.addSubTag(new OFXTag("PMTRQ"));

    // add the payment info
    pmtTag = pmtRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "PMTINFO2" : "PMTINFO"));
    pmtTag.addSubTag(getBANKACCTFROM(account, msgSetVersion));
    pmtTag.addSubTag(new OFXTag("TRNAMT", olPmt.getAmount()));

    // add payee info and related objects ID's
    String payeeLstID = olPmt.getPayeeListID();

    // get either the full payee tag or the payee ID tag
    String payeeID = payee.getPayeeID();
    if (payeeID != null) {
      pmtTag.addSubTag(new OFXTag(
          (msgSetVersion > 1) ? "PAYEEID2" : "PAYEEID", payeeID
      ));
    } else {
      pmtTag.addSubTag(getPayeeTag(msgSetVersion, payee));
    }

    // add the payee list ID if one is provided
    if (!StringUtils.isBlank(payeeLstID)) {
      pmtTag.addSubTag(new OFXTag(
          (msgSetVersion > 1) ? "PAYEELSTID2" : "PAYEELSTID", payeeLstID
      ));
    }

    // add bank account to information if required
    if (payee.getHasBankAcctTo())
      pmtTag.addSubTag(getBankAcctToTag(msgSetVersion, olPmt));

    pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(olPmt.getCustomerAcct(), " ")));
    pmtTag.addSubTag(new OFXTag("DTDUE",
        OFXValue.formatDateYYYYMMDD(new Date(olPmt.getDateDue()))));

    if (!StringUtils.isBlank(olPmt.getMemo()))
      pmtTag.addSubTag(new OFXTag((msgSetVersion > 1) ? "MEMO2" : "MEMO", getStr(olPmt.getMemo(), "")));

    if (!StringUtils.isBlank(olPmt.getBillerReference()))
        pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(olPmt.getBillerReference(), "")));

    // get the URL for this service
    URL url = service.getMsgSetURL(9);
    if (url == null)
      throw new Exception("URL for bill payment service unknown");

    // create the transaction for tracking
    OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
    pendingTransactions.put(txnID, txn);
    try {
      // By default the new payment travels inside PMTSYNCRQ. Otherwise it is sent alone and
      // followed by a separate sync.
      if (wrapNewPaymentsInSyncRQ) {
        // send the request inside a payment synchronization request
        syncPaymentList(account, bpTrnRq, false);
      } else {
        // send the request directly
        rq = new OFXTag("OFX", null);
  
        // add the signon request tag
        OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
        OFXTag signon = buildSignonRQ(messageType, auth);
        if (signon == null)
          return null;
        rq.addSubTag(signon);
  
        // add the bill payment transaction
        rq.addSubTag(getMsgSetMsg(9).addSubTag(bpTrnRq));
  
        // send the request and get the response
        processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useFileUIDs));
  
        // synchronize the list
        syncPaymentList(account, null, false);
      }

      // if the response is still null, it wasn't handled correctly
      if (txn.getResponse() == null) {
        // Without a matching PMTTRNRS the payment is treated as unconfirmed, even though the
        // server may have received it.
        throw new Exception("Server did not acknowledge payment message");
      }
    } finally {
      // remove the record of the pending transaction and return the payment
      pendingTransactions.remove(txnID);
    }
    return txn.payment;
  }


  /**
   * Get the bank account to information
   */
  private OFXTag getBankAcctToTag(int msgSetVersion, OnlineBankAcctToInterface acctTo) {
    OFXTag batTag = new OFXTag("BANKACCTTO");
    batTag.addSubTag(new OFXTag("BANKID", getStr(acctTo.getAcctToBankID(), "")));
    if (!StringUtils.isBlank(acctTo.getAcctToBranchID()))
      batTag.addSubTag(new OFXTag("BRANCHID", getStr(acctTo.getAcctToBranchID(), "")));
    batTag.addSubTag(new OFXTag("ACCTID", getStr(acctTo.getAcctToAcctID(), "")));
    // Message set versions below 2 use ACCTTYPE. Extended details are added only from version 2.
    if (msgSetVersion < 2)
      batTag.addSubTag(new OFXTag("ACCTTYPE",
          getStr(acctTo.getAcctToType(), "")));
    else
      batTag.addSubTag(new OFXTag("ACCTTYPE2",
          getStr(acctTo.getAcctToType(), "")));
    if (!StringUtils.isBlank(acctTo.getAcctToKey()))
      batTag.addSubTag(new OFXTag("ACCTKEY", getStr(acctTo.getAcctToKey(), "")));

    // add extended account to information if available and supported
    if (msgSetVersion >= 2 && acctTo.getHasExtendedAcctToInfo()) {
      OFXTag extTag = new OFXTag("EXTBANKACCTTO");

      if (acctTo.getAcctToBankName() != null)
        extTag.addSubTag(new OFXTag("BANKNAME", getStr(acctTo.getAcctToBankName(), "")));

      if (acctTo.getAcctToBankBranch() != null)
        extTag.addSubTag(new OFXTag("BANKBRANCH", getStr(acctTo.getAcctToBankBranch(), "")));

      if (acctTo.getAcctToBankCity() != null)
        extTag.addSubTag(new OFXTag("BANKCITY", getStr(acctTo.getAcctToBankCity(), "")));

      if (acctTo.getAcctToBankPostal() != null)
        extTag.addSubTag(new OFXTag("BANKPOSTALCODE", getStr(acctTo.getAcctToBankPostal(), "")));

      if (acctTo.getAcctToPTTAcctID() != null)
        extTag.addSubTag(new OFXTag("CHE.PTTACCTID", getStr(acctTo.getAcctToPTTAcctID(), "")));

      batTag.addSubTag(extTag);
    }

    return batTag;
  }


  /**
   * Get the payee information
   */
  private OFXTag getPayeeTag(int msgSetVersion, OnlinePayeeInterface olPayee) {
    // create the payee info for mods or creates
    OFXTag payeeTag;
    if (msgSetVersion < 2)
      payeeTag = new OFXTag("PAYEE");
    else
      payeeTag = new OFXTag("PAYEE2");

    // add the standard info
    payeeTag.addSubTag(new OFXTag("NAME", String.valueOf(olPayee.getPayeeName())));
    // Version 1 always writes ADDR1, CITY, STATE and POSTALCODE, as empty strings if necessary.
    // Later versions write them only when set.
    if (msgSetVersion < 2 || olPayee.getAddr1() != null) {
      payeeTag.addSubTag(new OFXTag("ADDR1", getStr(olPayee.getAddr1(), "")));
      if (!StringUtils.isBlank(olPayee.getAddr2())) {
        payeeTag.addSubTag(new OFXTag("ADDR2", getStr(olPayee.getAddr2(), "")));
        if (!StringUtils.isBlank(olPayee.getAddr3()))
          payeeTag.addSubTag(new OFXTag("ADDR3", getStr(olPayee.getAddr3(), "")));
      }
    }
    if (msgSetVersion < 2 || !StringUtils.isBlank(olPayee.getCity()))
    payeeTag.addSubTag(new OFXTag("CITY", getStr(olPayee.getCity(), "")));
    if (msgSetVersion < 2 || !StringUtils.isBlank(olPayee.getState()))
      payeeTag.addSubTag(new OFXTag("STATE", getStr(olPayee.getState(), "")));
    if (msgSetVersion < 2 || !StringUtils.isBlank(olPayee.getPostalCode()))
      payeeTag.addSubTag(new OFXTag("POSTALCODE", getStr(olPayee.getPostalCode(), "")));
    if (!StringUtils.isBlank(olPayee.getCountry()))
      payeeTag.addSubTag(new OFXTag("COUNTRY", getStr(olPayee.getCountry(), "")));
    if (!StringUtils.isBlank(olPayee.getPhone()))
      payeeTag.addSubTag(new OFXTag("PHONE", getStr(olPayee.getPhone(), "")));
    return payeeTag;
  }


  /**
   * utility routine to handle null strings, so that a field is written even if it is empty
   */
  private static final String getStr(String val, String defaultVal) {
    // Turns null into the default so a required field is still written.
    return (val == null) ? defaultVal : val;
  }


  /**
   * Handle a payment response tag
   */
  private OnlinePayment handleModifyPayment(OnlineAccountProxy account, OFXTag pmtRS,
		  OnlinePaymentList paymentList)
  {
    // get the payment object in question
    String pmtID = pmtRS.getStrSubTag("SRVRTID2", null);
    // SRVRTID2 is preferred over SRVRTID. An ID not found locally creates a payment with that ID.
    if (pmtID == null)
      pmtID = pmtRS.getStrSubTag("SRVRTID", "");
    OnlinePayment oPmt = paymentList.getPaymentByID(pmtID);
    boolean newPayment = false;

    // check to see if we are trying to modify a nonexistent payment
    if (DEBUG) System.err.println("[[[[got modified payment: #"+pmtID+"; pmt: "+oPmt);
    if (oPmt == null) {
      newPayment = true;

      // create a new payment object with a new payee
      oPmt = paymentList.newPayment(service.getPayees(account).newPayee());
      oPmt.setPaymentID(pmtID);
    }

    // get the payment information
    if (pmtRS.hasSubTag("PMTINFO2"))
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO2"), oPmt);
    else if (pmtRS.hasSubTag("PMTINFO"))
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO"), oPmt);

    // Setting check number if one is provided
    if (pmtRS.hasSubTag("CHECKNUM"))
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));

    // get the modify status information
    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);

    // add the payment to a list of payments
    if (newPayment)
      paymentList.addNewPayment(oPmt);

    return oPmt;
  }


  /**
   * Handle a payment response tag
   */
  private OnlinePayment handleNewPayment(OnlineAccountProxy account, OFXTag pmtRS,
		  OnlinePaymentList paymentList)
  {
    // get the newly created payment ID
    String pmtID = pmtRS.getStrSubTag("SRVRTID2", null);
    if (pmtID == null)
      pmtID = pmtRS.getStrSubTag("SRVRTID", "");
    OFXTag pmtInfoTag = null;
    if (pmtRS.hasSubTag("PMTINFO2"))
      pmtInfoTag = pmtRS.getSubTag("PMTINFO2");
    else
      pmtInfoTag = pmtRS.getSubTag("PMTINFO");
    // A PMTRS without payment info is logged and ignored.
    if (pmtInfoTag == null) {
      System.err.println("OFX: no PMTINFO element was found in PMTRS");
      return null;
    }

    OnlinePayment oPmt = paymentList.getPaymentByID(pmtID);
    boolean newPayment = false;
    if (oPmt == null) {
      newPayment = true;

      // create a new payment object
      oPmt = paymentList.newPayment(service.getPayees(account).newPayee());
      oPmt.setPaymentID(pmtID);
    }

    // get and update the payee information if it's available
    OnlinePayee payee = updatePayeeFromResponse(account, pmtInfoTag, false);
    // PAYEELISTID2 is preferred, then PAYEELISTID. Without either, the list ID from the payment
    // info is kept.
    String payeeListID = pmtRS.getStrSubTag("PAYEELISTID2",
        pmtRS.getStrSubTag("PAYEELISTID", null));
    if (payeeListID != null)
      oPmt.setPayeeListID(payeeListID);

    // get the currency type
    oPmt.setCurrency(pmtRS.getStrSubTag("CURDEF", null));

    // read the payment information
    updatePaymentInfo(account, pmtInfoTag, oPmt);

    // get and update extended payee info if present
    if (pmtRS.hasSubTag("EXTDPAYEE"))
      updateExtdPayeeInfo(pmtRS.getSubTag("EXTDPAYEE"), payee);

    // Setting check number if one is provided
    if (pmtRS.hasSubTag("CHECKNUM"))
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));

    // get the modify status information
    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);

    // get the recurring payment reference if present
    if (pmtRS.hasSubTag("RECSRVRTID2"))
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID2", null));
    else
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID", null));

    // add the payment to a list of payments
    if (newPayment)
      paymentList.addNewPayment(oPmt);

    // sync the payment list item
    paymentList.syncItem();
    return oPmt;
  }


  /**
   * Update the payment processing status
   */
  private void updatePaymentProcStatus(OFXTag pmtStatTag, OnlinePayment oPmt) {
    if (pmtStatTag == null)
      return;

    // get the payment processing response code
    oPmt.setPaymentStatus(pmtStatTag.getStrSubTag("PMTPRCCODE", "???"));

    // get the payment processing date
    try {
      // A missing or bad DTPMTPRC is only logged; the status code is still set.
      oPmt.setPaymentDate(dtFmt.parseDate(pmtStatTag.getStrSubTag("DTPMTPRC", "")).getTime());
    } catch (Exception e) {
      System.err.println("Invalid date tag: "+pmtStatTag);
    }
  }


  /**
   * Update the payment information
   */
  private void updatePaymentInfo(OnlineAccountProxy account, OFXTag pmtInfo, OnlinePayment oPmt) {
    OFXTag bankAcctFrom = pmtInfo.getSubTag("BANKACCTFROM");
    if (bankAcctFrom != null) {
      oPmt.setAcctFromBankID(bankAcctFrom.getStrSubTag("BANKID", null));
      oPmt.setAcctFromBranchID(bankAcctFrom.getStrSubTag("BRANCHID", null));
      oPmt.setAcctFromAcctID(bankAcctFrom.getStrSubTag("ACCTID", null));
      if (bankAcctFrom.hasSubTag("ACCTTYPE2"))
        oPmt.setAcctFromType(bankAcctFrom.getStrSubTag("ACCTTYPE2", null));
      else
        oPmt.setAcctFromType(bankAcctFrom.getStrSubTag("ACCTTYPE", null));
      oPmt.setAcctFromKey(bankAcctFrom.getStrSubTag("ACCTKEY", null));
    }

    // get the payment information
    oPmt.setAmount(pmtInfo.getStrSubTag("TRNAMT", null));
    oPmt.setType(pmtInfo.getStrSubTag("PMTTYPE", null));
    oPmt.setCustomerAcct(pmtInfo.getStrSubTag("PAYACCT", null));
    try {
      oPmt.setDateDue(dtFmt.parseDate(pmtInfo.getStrSubTag("DTDUE", "")).getTime());
    } catch (Exception e) {
      System.err.println("Invalid date tag: "+pmtInfo.getStrSubTag("DTDUE", ""));
    }

    // get the payee list ID and id's
    if (pmtInfo.hasSubTag("PAYEELSTID2"))
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID2", null));
    else
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID", null));
    // The payee ID tags take precedence. The full payee block updates the payment's payee only
    // when no ID tag exists.
    if (pmtInfo.hasSubTag("PAYEEID"))
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID", null));
    else if (pmtInfo.hasSubTag("PAYEEID2"))
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID2", null));
    else if (pmtInfo.hasSubTag("PAYEE2"))
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE2"), service.getPayeeForPayment(account, oPmt));
    else if (pmtInfo.hasSubTag("PAYEE"))
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE"), service.getPayeeForPayment(account, oPmt));

    // get and update the bank account to information
    if (pmtInfo.hasSubTag("BANKACCTTO"))
      updateBankAcctToInfo(pmtInfo.getSubTag("BANKACCTTO"), oPmt);

    // get extended payment info if it's available
    oPmt.setHasExtdPmtInfo(pmtInfo.hasSubTag("EXTDPMT"));
    if (pmtInfo.hasSubTag("EXTDPMT")) {
      OFXTag extdPmt = pmtInfo.getSubTag("EXTDPMT");
      oPmt.setPaymentFor(extdPmt.getStrSubTag("EXTDPMTFOR", null));

      // the check number may come in either of two tags
      if (extdPmt.hasSubTag("EXTDPMTCHK2"))
        oPmt.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK2", ""));
      else
        oPmt.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK", null));
      oPmt.setPaymentExtdDesc(extdPmt.getStrSubTag("EXTDPMTDSC", null));

      if (extdPmt.hasSubTag("EXTDPMTINV")) {
        // invoice information is not handled
      }
    }

    // get the optional parameters
    if (pmtInfo.hasSubTag("MEMO2"))
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO2", null));
    else
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO", null));
    oPmt.setBillerReference(pmtInfo.getStrSubTag("BILLREFINFO", null));

    // get the available date if present
    if (pmtInfo.hasSubTag("DTAVAIL")) {
      try  {
        oPmt.setDateAvailable(dtFmt.parseDate(pmtInfo.getStrSubTag("DTAVAIL", "")).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+pmtInfo.getStrSubTag("DTAVAIL", ""));
      }
    } else {
      // Without DTAVAIL the available date is set to -1.
      oPmt.setDateAvailable(-1);
    }

    // additional payment details
    oPmt.setPaymentReason(pmtInfo.getStrSubTag("ITA.CAUSALE", null));
    oPmt.setPaymentOnBehalfOf(pmtInfo.getStrSubTag("PMTFOR", null));
    oPmt.setPaymentBookingTxt(pmtInfo.getStrSubTag("BOOKINGTEXT", null));
  }


  /**
   * Handle a payment cancel response tag
   */
  private OnlinePayment handleCancelPayment(OFXTag cancelRS, OnlinePaymentList paymentList) {
    // get the payment object
    String paymentID = cancelRS.getStrSubTag("SRVRTID", null);
    // Only SRVRTID is read here. Unknown IDs return null without changing anything.
    if (paymentID != null) {
      OnlinePayment oPayment = paymentList.getPaymentByID(paymentID);
      if (oPayment != null) {
        // change the status code to canceled
        oPayment.setPaymentStatus("CANCELEDON");

        // force an update of the payments
        paymentList.syncItem();
      }
      return oPayment;
    }
    return null;
  }


  /**
   * Update the extended payee info
   */
  private void updateExtdPayeeInfo(OFXTag extdPayeeTag, OnlineExtdPayeeInterface epi) {
    // set the boolean flag indicating whether extended payee info is available
    epi.setHasExtendedPayeeInfo(extdPayeeTag != null);
    if (extdPayeeTag == null)
      return;

    // read the payee identifier information
    if (extdPayeeTag.hasSubTag("PAYEEID2"))
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID2", null));
    else if (extdPayeeTag.hasSubTag("PAYEEID"))
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID", null));
    epi.setPayeeIDScope(extdPayeeTag.getStrSubTag("IDSCOPE", null));

    // read the payee information
    epi.setPayeeName(
        extdPayeeTag.getStrSubTag("NAME", epi.getPayeeName())
    );

    // get the number of days
    epi.setDaysToPay((int)extdPayeeTag.getIntSubTag("DAYSTOPAY", -1));
  }


  /**
   * read the credit card account to information
   */
  private void receiveCCAcctTo(OFXTag acctToTag, OnlineCCAcctToInterface acctToIfc) {
    // check if the tag exists
    acctToIfc.setHasCCAcctTo(acctToTag != null);
    if (acctToTag == null)
      return;

    // get the account id
    acctToIfc.setToCCAccountNum(acctToTag.getStrSubTag("ACCTID", null).trim());
  }


  /**
   * Update the bank account to information
   */
  private void updateBankAcctToInfo(OFXTag bankAcctTo, OnlineBankAcctToInterface acctToObj) {
    // record whether the tag exists
    acctToObj.setHasBankAcctTo(bankAcctTo != null);
    if (bankAcctTo == null)
      return;

    // get the account ID information
    acctToObj.setAcctToBankID(bankAcctTo.getStrSubTag("BANKID", null));
    acctToObj.setAcctToBranchID(bankAcctTo.getStrSubTag("BRANCHID", null));
    acctToObj.setAcctToAcctID(bankAcctTo.getStrSubTag("ACCTID", null));
    if (bankAcctTo.hasSubTag("ACCTTYPE2"))
      acctToObj.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE2", null));
    else
      acctToObj.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE", null));
    acctToObj.setAcctToKey(bankAcctTo.getStrSubTag("ACCTKEY", null));

    // extract extended account to info
    acctToObj.setHasExtendedAcctToInfo(bankAcctTo.hasSubTag("EXTBANKACCTTO"));
    if (acctToObj.getHasExtendedAcctToInfo()) {
      OFXTag extdInfo = bankAcctTo.getSubTag("EXTBANKACCTTO");
      acctToObj.setAcctToBankName(extdInfo.getStrSubTag("BANKNAME", null));
      acctToObj.setAcctToBankBranch(extdInfo.getStrSubTag("BANKBRANCH", null));
      acctToObj.setAcctToBankCity(extdInfo.getStrSubTag("BANKCITY", null));
      acctToObj.setAcctToBankPostal(extdInfo.getStrSubTag("BANKPOSTALCODE", null));
      acctToObj.setAcctToPTTAcctID(extdInfo.getStrSubTag("CHE.PTTACCTID", null));
    }
  }


  /**
   * process a list of securities
   */
  private void processSecurityList(OFXTag secListTag) {
    if (secListTag == null)
      return;

    // match each security element with a local security
    for (int i = 0; i < secListTag.getSubTagCount(); i++) {
      // get the security information
      OFXTag secTag = secListTag.getSubTag(i);
      OFXTag secInfoTag = secTag.getSubTag("SECINFO");
      if (secInfoTag == null)
        continue;
      OFXTag secIDTag = secInfoTag.getSubTag("SECID");
      if (secIDTag == null)
        continue;

      // get the security object
      CurrencyType security = ui.matchSecurity(
          service,
          secIDTag.getStrSubTag("UNIQUEID", ""),
          secIDTag.getStrSubTag("UNIQUEIDTYPE", ""),
          secInfoTag.getStrSubTag("SECNAME", "?")
          );

      // update the ticker symbol
      if (security != null && StringUtils.isBlank(security.getTickerSymbol())) {
        String olTicker = secInfoTag.getStrSubTag("TICKER", null);
        if (!StringUtils.isBlank(olTicker))
          security.setTickerSymbol(olTicker.trim());
      }
    }
  }


  /**
   * get a host-specific ID
   */
  private static final String getHostID() {
    // mix in some system-specific values
    int extraRand = (int)System.currentTimeMillis();
    // User name, home and working directory are hashed into the host ID together with the current
    // time.
    String[] randStrings = {
        System.getProperty("user.name", "un") + System.getProperty("user.home", "uh") +
        System.getProperty("user.dir", "ud")
      };
    for (int i = 0; i < randStrings.length; i++)
      extraRand += randStrings[i].hashCode();
    // Host IDs are two hex numbers joined by "_", so they never contain a dash and survive the
    // split above.
    return Integer.toHexString(new Random().nextInt()) + "_" + Integer.toHexString(extraRand);
  }


  /**
   * get the next file identifier
   */
  private final synchronized String getFileID() {
    // Produces an ID of the form "0-HOST-N" and stores it in the service, so N keeps increasing
    // across sessions.
    String hostID = null;
    long txnID = 0;

    // sanity check
    if (service == null)
      return null;

    // get the existing file ID if present
    String currentID = service.getLastTransactionID();
    if (currentID != null) {
      // remove the "0-" flag
      if (currentID.startsWith("0-"))
        currentID = currentID.substring(2);

      // handle the case where we already have an ID
      int dashIdx = currentID.indexOf('-');
      if (dashIdx >= 0) {
        hostID = currentID.substring(0, dashIdx);
        String txnIDStr = currentID.substring(dashIdx);
        if (txnIDStr.startsWith("-")) txnIDStr = txnIDStr.substring(1);

        // parse it as a long
        try {
          // The counter is parsed and incremented. For example "0-ab12_cd34-7" yields host
          // "ab12_cd34" and counter 8, stored as "0-ab12_cd34-8". If parsing fails, the counter
          // stays 0.
          txnID = Math.abs(Long.parseLong(txnIDStr.trim())) + 1;
        } catch (Exception e) {
          System.err.println("Error parsing txn ID string: "+e);
          e.printStackTrace(System.err);
        }
      }

      // otherwise, the entire string must be the hostID
      else {
        // A stored value with no dash is taken whole as the host part, and the counter restarts at
        // 0.
        hostID = currentID;
      }
    } else {
      hostID = getHostID();
      txnID = 0;
    }

    // tack on the zero head for compatibility
    currentID = "0-"+hostID+"-"+txnID;
    service.setLastTransactionID(currentID);
    return currentID;
  }


  /**
   * Send a message to the OFX server
   */
  private OFXTag sendMessage(URL url, String version, OFXTag message,
      boolean useFileUIDSynchronization)
      throws Exception
  {
    // flag whether connections to this host should be restricted to TLS v1
    if(service != null && service.useTerribleTLSV1Hack()) {
      // A per-host system property is written on every send, as "yes" or "no". A value left by an
      // earlier service for the same host is therefore always overwritten.
      System.setProperty("terrible_ssl_hack_onlyv1_"+url.getHost(),"yes");
    } else {
      System.setProperty("terrible_ssl_hack_onlyv1_"+url.getHost(),"no");
    }
    
    // get the message in a string format
    StringWriter out = new StringWriter();
    // differentiate between version 1 and version 2
    if (version.startsWith("1")) {
      // add the version 1 information - version and encoding tags
      out.write("OFXHEADER:100\r\n");
      out.write("DATA:OFXSGML\r\n");
      out.write("VERSION:"+version+"\r\n");
      out.write("SECURITY:NONE\r\n");
      out.write("ENCODING:"+this.encoding+"\r\n");
      out.write("CHARSET:"+CHARSET+"\r\n");
      out.write("COMPRESSION:NONE\r\n");

      // add the file ID objects if requested
      synchronized (this) {
        // The read of lastTxnID and its replacement by the next file ID run under the instance
        // lock. This keeps each OLDFILEUID/NEWFILEUID pair consistent when sends overlap.
        if (useFileUIDSynchronization && fileUIDSyncEnabled) {
          out.write("OLDFILEUID:"+((lastTxnID == null) ? "NONE" : lastTxnID)+"\r\n");
          // getFileID also advances and stores the service's last transaction ID. Each
          // synchronized send therefore consumes one counter value.
          lastTxnID = getFileID();
          out.write("NEWFILEUID:"+lastTxnID+"\r\n");
        } else {
          out.write("OLDFILEUID:NONE\r\n");
          out.write("NEWFILEUID:NONE\r\n");
        }
      }
      // The blank line separates the SGML headers from the body. readResponse relies on the same
      // rule when reading replies.
      out.write("\r\n");

      // write the message
      message.writeWithNewLines(out);
    } else {
      // add the XML information - version, security, and encoding tags
      out.write("<?xml version=\"1.0\"?>\r\n");
      out.write("<?OFX OFXHEADER=\"200\" ");
      out.write("VERSION=\""+version+"\" ");
      out.write("SECURITY=\"NONE\" ");

      // add the file ID objects if requested
      synchronized (this) {
        if (useFileUIDSynchronization && fileUIDSyncEnabled) {
          out.write("OLDFILEUID=\""+((lastTxnID == null) ? "NONE" : lastTxnID)+"\" ");
          lastTxnID = getFileID();
          out.write("NEWFILEUID=\""+lastTxnID+"\"");
        } else {
          out.write("OLDFILEUID=\"NONE\" ");
          out.write("NEWFILEUID=\"NONE\"");
        }
      }
      out.write("?>\r\n");
      out.write("\r\n");

      // write the message
      message.writeXMLWithNewLines(out);
    }

    // send it
    return sendMessage(url, out.toString()+"\r\n");
  }


  /**
   * Send a message and get a response from the server
   */
  private OFXTag sendMessage(URL url, String message) throws Exception {
    // print out the message being sent, if we are in debug mode
    if (DEBUG || DEBUG_MESSAGES) {
      System.err.println("Sending message to "+url);
      System.err.println(">>>>>>>>\n");
    }

    // get a handle to the debug writer (for recording OFX session transactions)
    Writer dout = debugOut;
    
    // send the message to the requested URL
    HttpURLConnection con = null;
    OFXTag tag;
    try {
      // get a buffer to place the message in
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // The body is encoded as Cp1252 before sending, whatever the ENCODING header says.
      Writer outw = new OutputStreamWriter(bout, ENCODING);

      // ofx v1 includes headers, v2 is xml
      outw.write(message);
      outw.flush();
      byte[] messageBytes = bout.toByteArray();

      // get a connection to the server
      con = HttpsHelper2.getOFXConnection(url);

      // specify that we're sending a POST, with download opts....
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setDoInput(true);

      // set header values
      con.setRequestProperty("Content-Type", CONTENT_TYPE);
      // Content-Length is the encoded byte count, not the character count, because Cp1252 bytes
      // are what go on the wire.
      con.setRequestProperty("Content-Length", String.valueOf(messageBytes.length));
      con.setRequestProperty("Accept", CONTENT_TYPE+", */*");
      con.setRequestProperty("Accept-Language", "en");

      // write to the output
      con.getOutputStream().write(messageBytes);

      // print the sent message with passwords filtered out
      if (DEBUG || DEBUG_MESSAGES) {
    	  System.err.println("");
    	  // Passwords are masked before logging. For example "USERPASS>secret<" becomes
    	  // "USERPASS>*" followed by a newline and "<".
    	  System.err.println(message.replaceAll(PASSWD_REGEX, PASSWD_REPLACEMENT));
    	  System.err.println("<<<<77<<<<");
      }

      // write the output to the debug stream if there is one
      if (dout != null) {
        dout.write("\n--sending to: "+url+"-----------------------\n");
        dout.write("sent: \n"+message.replaceAll(PASSWD_REGEX, PASSWD_REPLACEMENT));
        dout.write("\n--response below---------------------------------------\n");
        dout.flush();
      }
	    
      // connect to the server
      con.connect();

      // check the response code
      int code = con.getResponseCode();
      String msg = con.getResponseMessage();

      if (DEBUG || DEBUG_MESSAGES) {
        System.err.println("HTTP response headers: ");
        Map<String, List<String>> hdrs = con.getHeaderFields();
        Set<String> hdrKeys = hdrs.keySet();
        for ( String key : hdrKeys )
        {
          String dStr = "" + key + ": " + hdrs.get(key) + "\n";
          System.err.print(dStr);
          if (dout != null)
            dout.write(dStr);
        }
      }

      // read the response data, reporting an HTTP error if it can't be read from a non-2xx response
      try {
        // print out the response
        if (DEBUG || DEBUG_MESSAGES) {
          System.err.println("Reading message from "+url);
          System.err.println(">>>>>>>>\n");
        }

        // The reply is parsed straight from the connection, with the same header handling used for
        // files.
        tag = readResponse(con.getInputStream());

        // if in debug mode, print out the response
        if (DEBUG || DEBUG_MESSAGES) {
          System.err.println(tag);
          System.err.println("<<<<<<<<");
          
          // write the response to the debug file...
          if (dout != null) {
            // convert it to a string, hiding any passwords
            dout.write(tag.toNewLineString().replaceAll(PASSWD_REGEX, PASSWD_REPLACEMENT));
            dout.write("\n--end response from "+url+"-------------------------");
          }
        }
      } catch (Exception e) {
        // When the body cannot be read and the HTTP status is outside 200-299, the HTTP code and
        // message replace the parse error. For 2xx replies the original exception is rethrown.
        if (code < 200 || code > 299) {
          throw new IOException("HTTP Error:" + code + " " + msg);
        } else {
          throw e;
        }
      }
    } catch (Throwable e) {
      // disconnect from the server
		  try {
        // If the connection was never created, con is null. The resulting exception is swallowed
        // so the original failure is what propagates.
        con.disconnect();
      } catch (Exception e1) {}
      throw e;
    }

    OFXTag tempTag = null;
    try {
      tempTag = tag;
      // Disconnect failures after a successful read are ignored; the parsed response is still
      // returned.
      con.disconnect(); // if disconnection failure, ignore..
    } catch (Exception ignore) {}
    return tempTag;
  }
  
  
  private OFXTag readResponse(InputStream responseStream) throws Exception {
    BufferedInputStream bin = new BufferedInputStream(responseStream);
    // Marks the stream so it can be rewound to the start of the first OFX tag once the headers are
    // scanned. reset() only works if no more than 20480 bytes are read after the latest mark.
    bin.mark(20480);//! arbitrary size, but may be more or less painful than this

    /* Read header lines, format is key:value\n */
    Hashtable headers = new Hashtable();
    StringBuffer lineBuf = new StringBuffer();
    int b;

    // Header scan. It handles SGML key:value lines ended by a blank line, and XML processing
    // instructions. It stops when it reaches the "<OFX" root tag or a blank line.
    while (true) {
      lineBuf.setLength(0);

      // get the next character
      if ((b = bin.read()) < 0) {
          throw new IOException(
              "Unexpected end of message while reading headers");
      }

      // skip leading whitespace
      if (lineBuf.length() <= 0 && Character.isWhitespace((char)b))
        continue;

      // handle a tag in the SGML/XML format of OFX
      if (b == '<') {
        lineBuf.append((char)b);

        // read out the entire tag
        while ((b = bin.read()) > 0) {
          lineBuf.append((char)b);
          if (b == '>')
              break;
        }

        // cmp to the start of the XML header
        String line = lineBuf.toString().trim();
        // The XML and OFX processing instructions are consumed. The mark moves past them so a
        // later reset lands after them.
        if (line.startsWith("<?xml")) {
          bin.mark(20480);
          continue;
        }

        // cmp to the start of an OFX entry
        if (line.startsWith("<?OFX")) {
          headers.put("ENCODING", "UTF-8");
          bin.mark(20480);
          continue;
        }

        // we got the first tag - terminate the loop so we can parse
        if (line.startsWith("<OFX")) {
          // backtrack to the beginning of the OFX tag
          try {
            // Rewinds to the last mark so the parser sees the whole "<OFX" tag. If the mark has
            // expired, the failure is only logged and parsing goes on from the current position.
            bin.reset();
          } catch (Exception e) {
            System.err.println("Error trying to backtrack after missing blank line in OFX reader");
          }
          break;
        }
        continue;
      }

      // read a header line; a blank line ends the headers
      else {
        lineBuf.append((char)b);
        while ((b = bin.read()) > 0) {
            lineBuf.append((char)b);
            if (b == '\n' || b == '\r')
              break;
        }

        // get the next header
        String line = lineBuf.toString().trim();
        // A non-empty line without a colon is ignored but still moves the mark. An empty line ends
        // the headers.
        if (line.length() > 0) {
          int colIdx = line.indexOf(':');
          if (colIdx >= 0) {
              headers.put(line.substring(0, colIdx).toUpperCase(),
                  line.substring(colIdx + 1));
          }
          // Re-marking after each header keeps the reset point just past the last header line
          // consumed.
          bin.mark(20480);//! arbitrary size
        } else break;
      }
    }

    // determine the encoding from the headers
    String encoding = ENCODING;
    // The body charset comes from the ENCODING header, falling back to Cp1252 when the header is
    // absent.
    if (headers.containsKey("ENCODING"))
      encoding = ((String)headers.get("ENCODING")).trim();

    // map the USASCII encoding to a charset
    if (encoding.equalsIgnoreCase("USASCII"))
      if (headers.containsKey("CHARSET") && "1252".equalsIgnoreCase(String.valueOf(headers
          .get("CHARSET"))))
        encoding = "Cp1252";
      else if (headers.containsKey("CHARSET")
          && "932".equalsIgnoreCase(String.valueOf(headers.get("CHARSET"))))
        encoding = "Shift_JIS";
      else
        encoding = "ASCII";

    // parse the message body
    Reader rdr = null;
    try {
      // If the decoder cannot be created, the error is logged and rdr stays null when handed to
      // the parser.
      rdr = new InputStreamReader(bin, encoding);
    } catch (IOException e) {
      System.err.println("Error establishing decoder for encoding: '"+encoding+"'");
    }
    // The parser works on the same buffered stream, so it starts at the reset point.
    return new OFXParser().parse(rdr, false);
  }


  /**
   * Handle a SIGNONMSGSRSV1
   */
  private class SignonRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag response) {
      boolean keepGoing = true;
      if (response.hasSubTag("SONRS")) {
        OFXTag signonRS = response.getSubTag("SONRS");
        int errCode = checkMsgStatus(signonRS, null);
        // Severity 2 on signon or PIN change makes the handler return false, which stops
        // processing the remaining message sets.
        if (2 == ofxInfo.getStatusSeverity(errCode))
          keepGoing = false;

        OFXTag sessCookieTag = signonRS.getSubTag("SESSCOOKIE");
        // A session cookie from the server is echoed in later signons on this connection.
        if (sessCookieTag != null)
		  sessionCookie = String.valueOf(sessCookieTag.getValue());
      }

      if (response.hasSubTag("PINCHTRNRS")) {
        int errCode = checkMsgStatus(response.getSubTag("PINCHTRNRS"), null);
        if (2 == ofxInfo.getStatusSeverity(errCode))
          keepGoing = false;
      }
      return keepGoing;
    }
  }


  /**
   * Handle an EMAILMSGSRSV1 response
   */
  private class EmailRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();

        // handle a mail synchronization response
        if (name.equalsIgnoreCase("MAILSYNCRS")) {
          // without a sync token, this is a fresh download
          if (service.getMailListSyncToken(getContextAccount()) == null) {
            // delete all existing mails
            service.getMail().clearAllMails();
          }

          // The new token is stored, but LOSTSYNC resets it to null so the next sync is a refresh.
          service.setMailListSyncToken(getContextAccount(), getToken(rsTag));
          if (rsTag.getBoolSubTag("LOSTSYNC", false))
            service.setMailListSyncToken(getContextAccount(), null);

          // handle the responses...
          handleResponseTag(rsTag);

        // handle a mail transaction response
        } else if (name.equalsIgnoreCase("MAILTRNRS")) {
          // add any messages
          OFXConnection.this.checkMsgStatus(rsTag, null);

          // add new mail if there is any
          if (rsTag.hasSubTag("MAILRS"))
            handleNewMail(rsTag.getSubTag("MAILRS"), service.getMail());
        }
      }
      return true;
    }
  }


  /**
   * Handle a SIGNUPMSGSRSV1 response
   */
  private class SignupRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag signupMsgRS) {
      for (int subTagIdx = 0; subTagIdx < signupMsgRS.getSubTagCount(); subTagIdx++) {
        OFXTag signupTag = signupMsgRS.getSubTag(subTagIdx);

        // get the tag being processed
        if (!signupTag.getName().toUpperCase().equals("ACCTINFOTRNRS"))
          continue;

        // check the message status
        if (checkMsgStatus(signupTag, (OnlineAccountProxy)null) == 1)
          continue;

        // get the list of accounts
        List<OnlineAccountInfo> availableAccts = new ArrayList<OnlineAccountInfo>();
        OFXTag aiRs = signupTag.getSubTag("ACCTINFORS");
        if (aiRs != null) {
          for (int i = 0; i < aiRs.getSubTagCount(); i++) {
            OFXTag acctInfoTag = aiRs.getSubTag(i);
            // Only ACCTINFO children are read. Inside each, the account type is chosen by element
            // name.
            if (!"ACCTINFO".equals(acctInfoTag.getName()))
        	  continue;
            String desc = acctInfoTag.getStrSubTag("DESC", "");
            String phone = acctInfoTag.getStrSubTag("PHONE", "");

            for (int j = 0; j < acctInfoTag.getSubTagCount(); j++) {
              OFXTag acctTag = acctInfoTag.getSubTag(j);
              OnlineAccountInfo info = new OnlineAccountInfo();
              // SVCSTATUS is preferred, then SVCSTATUS2. The values ACTIVE, PEND and AVAIL set the
              // matching flags.
              String status = acctTag.getStrSubTag("SVCSTATUS", acctTag.getStrSubTag("SVCSTATUS2", ""));
              status = status.trim();

              // set common info
              if ("BANKACCTINFO".equals(acctTag.getName())) {
                info.setDescription(desc);
                info.setPhone(phone);
                info.setHasTxnDownload(acctTag.getBoolSubTag("SUPTXDL", false));
                info.setCanXfrFrom(acctTag.getBoolSubTag("XFERSRC", false));
                info.setCanXfrTo(acctTag.getBoolSubTag("XFERDEST", false));
                info.setIsActive(status.equals("ACTIVE"));
                info.setIsPending(status.equals("PEND"));
                info.setIsAvailable(status.equals("AVAIL"));

                OFXTag detailTag = acctTag.getSubTag("BANKACCTFROM");
                info.setRoutingNumber(detailTag.getStrSubTag("BANKID", ""));
                info.setBranchID(detailTag.getStrSubTag("BRANCHID", ""));
                info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                info.setAccountType(detailTag.getStrSubTag("ACCTTYPE", ""));
                info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                info.setIsBankAccount(true);
                info.setAccountMessageType(4);
                availableAccts.add(info);
              } else if ("CCACCTINFO".equals(acctTag.getName())) {
                info.setDescription(desc);
                info.setPhone(phone);
                info.setHasTxnDownload(acctTag.getBoolSubTag("SUPTXDL", false));
                info.setCanXfrFrom(acctTag.getBoolSubTag("XFERSRC", false));
                info.setCanXfrTo(acctTag.getBoolSubTag("XFERDEST", false));
                info.setIsActive(status.equals("ACTIVE"));
                info.setIsPending(status.equals("PEND"));
                info.setIsAvailable(status.equals("AVAIL"));

                OFXTag detailTag = acctTag.getSubTag("CCACCTFROM");
                info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                info.setIsCCAccount(true);
                info.setAccountMessageType(5);
                availableAccts.add(info);
              } else if ("BPACCTINFO".equals(acctTag.getName())) {
                info.setDescription(desc);
                info.setPhone(phone);
                info.setIsActive(status.equals("ACTIVE"));
                info.setIsPending(status.equals("PEND"));
                info.setIsAvailable(status.equals("AVAIL"));

                OFXTag detailTag = acctTag.getSubTag("BANKACCTFROM");
                info.setRoutingNumber(detailTag.getStrSubTag("BANKID", ""));
                info.setBranchID(detailTag.getStrSubTag("BRANCHID", ""));
                info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                info.setAccountType(detailTag.getStrSubTag("ACCTTYPE", ""));
                info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                info.setIsBillpayAccount(true);
                info.setAccountMessageType(9);
                availableAccts.add(info);
              } else if ("INVACCTINFO".equals(acctTag.getName())) {
                // set common information
                info.setDescription(desc);
                info.setPhone(phone);

                // get investment-specific information
                info.setInvestmentProductType(acctTag.getStrSubTag("USPRODUCTTYPE", null));
                info.setInvestmentWithChecking(acctTag.getBoolSubTag("CHECKING", false));
                info.setInvestmentAccountType(acctTag.getStrSubTag("INVACCTTYPE", null));
                info.setInvestmentOptionLevel(acctTag.getStrSubTag("OPTIONLEVEL", null));
                info.setIsActive(status.equals("ACTIVE"));
                info.setIsPending(status.equals("PEND"));
                info.setIsAvailable(status.equals("AVAIL"));

                OFXTag detailTag = acctTag.getSubTag("INVACCTFROM");
                info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                info.setInvestmentBrokerID(detailTag.getStrSubTag("BROKERID", ""));
                info.setIsInvestmentAccount(true);
                info.setAccountMessageType(6);
                availableAccts.add(info);
              }
            }
          }
          // save the account list for UI retrieval
          if (availableAccts.size() > 0) {
            service.setAvailableAccounts(availableAccts);
            service.setDateAvailAcctsUpdated(aiRs.getStrSubTag("DTACCTUP", null));
            service.syncItem();
          }
        }
      }
      return true;
    }
  }


  /**
   * Handle a PROFMSGSRSV1 response
   */
  private class ProfileRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag profMsgRS) {
      // find the proftrnrs profile transaction response
      OFXTag profTRNRS = profMsgRS.getSubTag("PROFTRNRS");
      if (profTRNRS == null) return true;

      // check the status of the message
      checkMsgStatus(profTRNRS, (OnlineAccountProxy)null);

      // get the profile response
      OFXTag profRS = profTRNRS.getSubTag("PROFRS");
      if (profRS == null) return true;

      // get the message set list information
      OFXTag messageSetList = profRS.getSubTag("MSGSETLIST");

      // reset the realm information so we don't inherit previous realm requirements
      service.resetRealmInfo();

      // get the sign-on message set
      OFXTag signonMsgSet = messageSetList.getSubTag("SIGNONMSGSET");
      if (signonMsgSet != null) {
        OFXTag signonMsgSetV1 = signonMsgSet.getSubTag("SIGNONMSGSETV1");
        if (signonMsgSetV1 != null) {
          OFXTag core = signonMsgSetV1.getSubTag("MSGSETCORE");
          setMessageSetCoreInfo(core, 2);
        }

        // get the sign-on message set info
        OFXTag signonMsgSetV2 = signonMsgSet.getSubTag("SIGNONMSGSETV2");
        if (signonMsgSetV2 != null) {
          OFXTag core = signonMsgSetV2.getSubTag("MSGSETCORE");
          setMessageSetCoreInfo(core, 2);
        }
      }

      // handle each message set - wrapped in try-finally to ensure this gets notified
      try {
        // get the signup message set
        OFXTag signupMsgSet = messageSetList.getSubTag("SIGNUPMSGSET");
        if (signupMsgSet != null) {
          OFXTag signupMsgSetV1 = signupMsgSet.getSubTag("SIGNUPMSGSETV1");
          if (signupMsgSetV1 != null) {
            setMessageSetCoreInfo(signupMsgSetV1.getSubTag("MSGSETCORE"), 3);
            handleSignupMsgSet(signupMsgSetV1, 1);
          }
          OFXTag signupMsgSetV2 = signupMsgSet.getSubTag("SIGNUPMSGSETV2");
          if (signupMsgSetV2 != null) {
            setMessageSetCoreInfo(signupMsgSetV2.getSubTag("MSGSETCORE"), 3);
            handleSignupMsgSet(signupMsgSetV2, 2);
          }
        }

        // get the bank message set
        OFXTag bankMsgSet = messageSetList.getSubTag("BANKMSGSET");
        if (bankMsgSet != null) {
          OFXTag bankMsgSetV1 = bankMsgSet.getSubTag("BANKMSGSETV1");
          if (bankMsgSetV1 != null) {
            setMessageSetCoreInfo(bankMsgSetV1.getSubTag("MSGSETCORE"), 4);
            handleBankMsgSet(bankMsgSetV1, 1);
          }
          OFXTag bankMsgSetV2 = bankMsgSet.getSubTag("BANKMSGSETV2");
          if (bankMsgSetV2 != null) {
            setMessageSetCoreInfo(bankMsgSetV2.getSubTag("MSGSETCORE"), 4);
            handleBankMsgSet(bankMsgSetV2, 2);
          }
        }

        // get the credit card message set info
        OFXTag creditCardMsgSet = messageSetList.getSubTag("CREDITCARDMSGSET");
        if (creditCardMsgSet != null) {
          OFXTag creditCardMsgSetV1 = creditCardMsgSet.getSubTag("CREDITCARDMSGSETV1");
          if (creditCardMsgSetV1 != null) {
            setMessageSetCoreInfo(creditCardMsgSetV1.getSubTag("MSGSETCORE"), 5);
            handleCreditCardMsgSet(creditCardMsgSetV1, 1);
          }
          OFXTag creditCardMsgSetV2 = creditCardMsgSet.getSubTag("CREDITCARDMSGSETV2");
          if (creditCardMsgSetV2 != null) {
            setMessageSetCoreInfo(creditCardMsgSetV2.getSubTag("MSGSETCORE"), 5);
            handleCreditCardMsgSet(creditCardMsgSetV2, 2);
          }
        }

        // get the bill payment message set info
        OFXTag billPayMsgSet = messageSetList.getSubTag("BILLPAYMSGSET");
        if (billPayMsgSet != null) {
          OFXTag billPayMsgSetV1 = billPayMsgSet.getSubTag("BILLPAYMSGSETV1");
          if (billPayMsgSetV1 != null) {
            setMessageSetCoreInfo(billPayMsgSetV1.getSubTag("MSGSETCORE"), 9);
            handleBillPayMsgSet(billPayMsgSetV1, 1);
          }
          OFXTag billPayMsgSetV2 = billPayMsgSet.getSubTag("BILLPAYMSGSETV2");
          if (billPayMsgSetV2 != null) {
            setMessageSetCoreInfo(billPayMsgSetV2.getSubTag("MSGSETCORE"), 9);
            handleBillPayMsgSet(billPayMsgSetV2, 2);
          }
        }

        // get the email message set info
        OFXTag emailMsgSet = messageSetList.getSubTag("EMAILMSGSET");
        if (emailMsgSet != null) {
          OFXTag emailMsgSetV1 = emailMsgSet.getSubTag("EMAILMSGSETV1");
          if (emailMsgSetV1 != null) {
            setMessageSetCoreInfo(emailMsgSetV1.getSubTag("MSGSETCORE"), 10);
            handleEmailMsgSet(emailMsgSetV1, 1);
          }
          OFXTag emailMsgSetV2 = emailMsgSet.getSubTag("EMAILMSGSETV2");
          if (emailMsgSetV2 != null) {
            setMessageSetCoreInfo(emailMsgSetV2.getSubTag("MSGSETCORE"), 10);
            handleEmailMsgSet(emailMsgSetV2, 2);
          }
        }

        // get the investment account message set info
        OFXTag invstMsgSet = messageSetList.getSubTag("INVSTMTMSGSET");
        if (invstMsgSet != null) {
          OFXTag invstMsgSetV1 = invstMsgSet.getSubTag("INVSTMTMSGSETV1");
          if (invstMsgSetV1 != null) {
            setMessageSetCoreInfo(invstMsgSetV1.getSubTag("MSGSETCORE"), 6);
            handleInvstMsgSet(invstMsgSetV1, 1);
          }
          OFXTag invstMsgSetV2 = invstMsgSet.getSubTag("INVSTMTMSGSETV2");
          if (invstMsgSetV2 != null) {
            setMessageSetCoreInfo(invstMsgSetV2.getSubTag("MSGSETCORE"), 6);
            handleInvstMsgSet(invstMsgSetV2, 2);
          }
        }

        // get the investment security message set info
        OFXTag secMsgSet = messageSetList.getSubTag("SECLISTMSGSET");
        if (secMsgSet != null) {
          OFXTag secMsgSetV1 = secMsgSet.getSubTag("SECLISTMSGSETV1");
          if (secMsgSetV1 != null) {
            setMessageSetCoreInfo(secMsgSetV1.getSubTag("MSGSETCORE"), 11);
            handleSecMsgSet(secMsgSetV1, 1);
          }
          OFXTag secMsgSetV2 = secMsgSet.getSubTag("SECLISTMSGSETV2");
          if (secMsgSetV2 != null) {
            setMessageSetCoreInfo(secMsgSetV2.getSubTag("MSGSETCORE"), 11);
            handleSecMsgSet(secMsgSetV2, 2);
          }
        }

        // get the profile message set info
        OFXTag profMsgSet = messageSetList.getSubTag("PROFMSGSET");
        if (profMsgSet != null) {
          OFXTag profMsgSetV1 = profMsgSet.getSubTag("PROFMSGSETV1");
          if (profMsgSetV1 != null) {
            setMessageSetCoreInfo(profMsgSetV1.getSubTag("MSGSETCORE"), 1);
          }
          OFXTag profMsgSetV2 = profMsgSet.getSubTag("PROFMSGSETV2");
          if (profMsgSetV2 != null) {
            setMessageSetCoreInfo(profMsgSetV2.getSubTag("MSGSETCORE"), 1);
          }
        }

        // get the signon info lists
        OFXTag soInfoList = profRS.getSubTag("SIGNONINFOLIST");
        // Missing limits default to a minimum of 4 and a maximum of 8 characters.
        for (int infoIdx = 0; infoIdx < soInfoList.getSubTagCount(); infoIdx++) {
          OFXTag soInfo = soInfoList.getSubTag(infoIdx);
          if (!"SIGNONINFO".equals(soInfo.getName()))
            continue;
          String realm = soInfo.getStrSubTag("SIGNONREALM", "DEFAULT");
          service.setMinPasswdLength(realm, soInfo.getIntSubTag("MIN", 4));
          service.setMaxPasswdLength(realm, soInfo.getIntSubTag("MAX", 8));
          service.setPasswdCharType(realm, soInfo.getStrSubTag("CHARTYPE", ""));
          service.setPasswdCaseSensitive(realm, soInfo.getBoolSubTag("CASESEN", true));
          service.setPasswdCanHaveSpecialChars(realm, soInfo.getBoolSubTag("SPECIAL", false));
          service.setPasswdCanHaveSpaces(realm, soInfo.getBoolSubTag("SPACES", false));
          service.setUserCanChangePIN(realm, soInfo.getBoolSubTag("PINCH", true));
          service.setMustChngPINFirst(realm, soInfo.getBoolSubTag("CHGPINFIRST", false));
          service.setPasswdType(realm, soInfo.getStrSubTag("PWTYPE", "FIXED"));
          
          // record whether the client UID is required for this realm
          service.setClientIDRequired(realm,soInfo.getBoolSubTag("CLIENTUIDREQ", false));
        }

        // get the institution profile and save the information in the service object
        // keep an existing FI name, otherwise use the one from the profile
        if (StringUtils.isBlank(service.getFIName())) {
          service.setFIName(profRS.getStrSubTag("FINAME", ""));
        }
        service.setFIAddress1(profRS.getStrSubTag("ADDR1", ""));
        service.setFIAddress2(profRS.getStrSubTag("ADDR2", ""));
        service.setFIAddress3(profRS.getStrSubTag("ADDR3", ""));
        service.setFICity(profRS.getStrSubTag("CITY", ""));
        service.setFIState(profRS.getStrSubTag("STATE", ""));
        service.setFIZip(profRS.getStrSubTag("POSTALCODE", ""));
        service.setFICountry(profRS.getStrSubTag("COUNTRY", ""));
        if (profRS.hasSubTag("URL2"))
        service.setFIUrl(profRS.getStrSubTag("URL2", ""));
        else
        service.setFIUrl(profRS.getStrSubTag("URL", ""));
        service.setFIUrlIsRedirect(profRS.getBoolSubTag("URLGETREDIRECT", true));
        service.setCustServicePhone(profRS.getStrSubTag("CSPHONE", ""));
        service.setTechServicePhone(profRS.getStrSubTag("TSPHONE", ""));
        service.setFIEmail(profRS.getStrSubTag("EMAIL", ""));

        service.setInvstBrokerID(profRS.getStrSubTag("INTU.BROKERID", ""));

        // parse the profile update date
          try {
            Date dtUpdated = dtFmt.parseDate(profRS.getStrSubTag("DTPROFUP", ""));
            service.setDateUpdated(dtUpdated.getTime());
    	    } catch (Exception e) {
    		  System.err.println("Invalid profile update date: "+profRS.getStrSubTag("DTPROFUP", ""));
          }
        service.syncItem();
      }
      finally {
        // notifyModified runs even when reading the profile throws.
        service.notifyModified();
      }
      return true;
    }
  }


  /**
   * Attempt to match up the account tag with an account
   */
  private OnlineAccountProxy locateAccount(OFXTag acctTag) {
    if (acctTag == null)
      return null;

    // determine the type of the account tag
    String name = acctTag.getName().toUpperCase();
    acctTag.getStrSubTag("ACCTTYPE", "BANK");
    String acctID = acctTag.getStrSubTag("ACCTID", "").trim().toLowerCase();

    // look in the account ID cache to see if we've already looked this up
    OnlineAccountProxy acct = (OnlineAccountProxy)accountCache.get(acctID);
    if (acct != null)
      return acct;

    // attempt to match up each of the various account types with valid information
    if (name.equals("CCACCTFROM") || name.equals("CCACCTTO")) {
      return ui.selectCreditCardAccount(service, acctTag.getStrSubTag("ACCTID", ""));
    } else if (name.equals("BANKACCTFROM") || name.equals("BANKACCTTO")) {
      return ui.selectBankAccount(service, acctID);
    } else if (name.equals("INVACCTFROM") || name.equals("INVACCTTO")) {
      return ui.selectInvestmentAccount(service, acctID);
    }
    System.err.println("Unrecognized account ID tag: "+acctTag);
    return null;
  }


  /**
   * handle a bank message
   */
  private class BankRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        // check for an error status code
        if (name.endsWith("TRNRS"))
          checkMsgStatus(rsTag, (OnlineAccountProxy)null);

        // handle a statement transaction
        if (name.equals("STMTTRNRS")) {
          OFXTag stmtRS = rsTag.getSubTag("STMTRS");
          if (stmtRS != null) {
            OnlineAccountProxy acct = locateAccount(stmtRS.getSubTag("BANKACCTFROM"));
            if (acct != null)
              processStatementResponse(stmtRS, acct);
            else
              System.err.println("Skipping statement data because no destination account was found!");
          }
        } else if (name.equals("STMTENDTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("INTRATRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("RECINTRATRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("STPCHKTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("BANKMAILTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("BANKMAILSYNCRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("STPCHKSYNCRS")) {
            if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("INTRASYNCRS")) {
            if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("RECINTRASYNCRS")) {
            if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        }
      }
      return true;
    }
  }


  /**
   * handle a securities list message
   */
  private class SecListRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        // check for an error status code
        if (name.endsWith("TRNRS"))
          checkMsgStatus(rsTag, (OnlineAccountProxy)null);

        // the transaction response needs no further handling
        if (name.equals("SECLISTTRNRS")) {
        } else if (name.equals("SECLIST")) {
          // process the security list
          processSecurityList(rsTag);
        } else {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        }
      }
      return true;
    }
  }


  /**
   * handle an investment message
   */
  private class InvestRSHandler extends BankRSHandler {
    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        // check for an error status code
        if (name.endsWith("TRNRS"))
          checkMsgStatus(rsTag, (OnlineAccountProxy)null);

        // handle the proper tags
        if (name.equals("INVSTMTTRNRS")) {
          OFXTag stmtRS = rsTag.getSubTag("INVSTMTRS");
          if (stmtRS != null) {
            OnlineAccountProxy acct = locateAccount(stmtRS.getSubTag("INVACCTFROM"));
            if (acct != null)
              processInvestmentStatement(stmtRS, acct);
            else
              System.err.println("Skipping statement data because no destination account was found!");
          }
        } else if (name.equals("INVMAILTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("INVMAILSYNCRS")) {
            if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        }
      }

      // handle the entries by using the superclass
      return super.handleResponseTag(response);
    }


    /**
     * process an investment statement
     */
    private void processInvestmentStatement(OFXTag stmtRS, OnlineAccountProxy account) {
      if (account == null) {
        if (DEBUG) System.err.println("No account selected for statement");
        return;
      }

      // if the DTASOF tag is available, then read out the date
      Date asofDate = new Date();
      for (int i = 0; i < stmtRS.getSubTagCount(); i++) {
        OFXTag subtag = stmtRS.getSubTag(i);
        if (subtag.hasName("DTASOF")) {
          // get the balance date
          try  {
            asofDate = dtFmt.parseDate(subtag.getStrValue().trim());
          } catch (Exception e) {
            System.err.println("Invalid date tag: "+subtag.getStrValue());
          }
        } else if (subtag.hasName("INVTRANLIST")) {
          OnlineTxnList txnList = account.getDownloadedTxns();
          // The end date, when present, becomes the new download mark after the list is processed.
          int endDate = dtFmt.parseDateInt(subtag.getStrSubTag("DTEND", ""), 0);
          for (int j = 0; j < subtag.getSubTagCount(); j++) {
            OFXTag txnTag = subtag.getSubTag(j);
            // DTSTART and DTEND are siblings of the transactions inside INVTRANLIST and are
            // skipped.
            if (!txnTag.hasName("DTSTART") && !txnTag.hasName("DTEND"))
              processInvestmentTxn(account, txnList, txnTag);
            if (DEBUG) {
              System.err.println("Statement beginning: "+subtag.getStrSubTag("DTSTART", ""));
              System.err.println("             ending: "+subtag.getStrSubTag("DTEND", ""));
            }
          }

          // update the date through which this account's investment txns have been downloaded...
          if (endDate != 0)
            account.setOFXLastTxnUpdate(Util.convertIntDateToLong(endDate).getTime());
        } else if (subtag.hasName("INVPOSLIST")) {
          // positions are not processed
        } else if (subtag.hasName("INVBAL")) {
          // balances are not processed
        } else if (subtag.hasName("INVOOLIST")) {
          // open orders are not processed
        } else if (subtag.hasName("MKTGINFO")) {
          // marketing messages are not processed
        } else {
          if (DEBUG) {
            if (!subtag.hasName("CURDEF") && !subtag.hasName("INVACCTFROM"))
              System.err.println("Unhandled tag: "+subtag);
          }
        }
      }

      // notify the UI that a new statement was received
      ui.receivedStatement(account);
    }
  }


  /**
   * handle a credit card message
   */
  private class CCRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        // check for an error status code
        if (name.endsWith("TRNRS"))
          checkMsgStatus(rsTag, (OnlineAccountProxy)null);

        // handle the proper tags
        if (name.equals("CCSTMTTRNRS")) {
          OFXTag stmtRS = rsTag.getSubTag("CCSTMTRS");
          if (stmtRS != null) {
            OnlineAccountProxy acct = locateAccount(stmtRS.getSubTag("CCACCTFROM"));
            if (acct == null) {
              addMessage(-1, "Unable to determine account for payment list", "fi_acct_assoc_error", null);
            } else {
              processStatementResponse(stmtRS, acct);
            }
          }
        } else if (name.equals("CCSTMTENDTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        }
      }
      return true;
    }
  }
  
  
  private String getToken(OFXTag rsTag) {
      // get the synchronization token
      String token = null;
      // TOKEN2 is preferred, and "-1" is stored as null so the next sync is a refresh.
      if (rsTag.hasSubTag("TOKEN2"))
        token = rsTag.getStrSubTag("TOKEN2", null);
      else if (rsTag.hasSubTag("TOKEN"))
        token = rsTag.getStrSubTag("TOKEN", null);
      if (token != null && token.equals("-1"))
        token = null;
    return token;
  }


  /**
   * handle a BILLPAYMSG message
   */
  private class BillRSHandler extends OFXResponseHandler {
    public boolean handleResponseTag(OFXTag response) {
      OnlineAccountProxy account = getContextAccount();

      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        OFXTransaction ofxTransaction = null;

        // check for an error status code (and get the message so we can update it if possible)
        if (name.endsWith("TRNRS"))
          ofxTransaction = checkMsgStatusAndGetTxn(rsTag, account);

        if (name.equalsIgnoreCase("PAYEESYNCRS")) {
          OnlinePayeeList payees = service.getPayees(account);

          // if the token is null, we're doing a new download, so we need to get rid of
          // any payees that were there already
          if (service.getPayeeListSyncToken(account) == null) {
            payees.clearAllPayees();
          }

          // get the synchronization token
          service.setPayeeListSyncToken(account, getToken(rsTag));
          if (rsTag.getBoolSubTag("LOSTSYNC", false))
            service.setPayeeListSyncToken(account, null);

          // synchronize
          handleResponseTag(rsTag);

          // sync the payee list item
          payees.syncItem();
        } else if (name.equals("PAYEETRNRS")) {
          OnlinePayeeList payeeList = service.getPayees(account);

          // check to see which payee response message we're handling
          if (rsTag.hasSubTag("PAYEERS")) {
            updatePayeeFromResponse(account, rsTag.getSubTag("PAYEERS"), true);
          } else if (rsTag.hasSubTag("PAYEEMODRS")) {
            updatePayeeFromResponse(account, rsTag.getSubTag("PAYEEMODRS"), true);
          } else if (rsTag.hasSubTag("PAYEEDELRS")) {
            // get the payee list ID and remove the payee in question
            OFXTag delRS = rsTag.getSubTag("PAYEEDELRS");
            String payeeListID = delRS.getStrSubTag("PAYEELSTID", null);
            if (payeeListID != null) {
              OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);
              if (oPayee != null) {
                payeeList.removePayee(oPayee);
              }
            }
          }

          // sync the payee list item
          payeeList.syncItem();
        } else if (name.equals("PMTSYNCRS")) {
          // check to see if we've determined which account we belong to
          if (account == null) {
            // Without a context account, the payment list's BANKACCTFROM decides it. The result is
            // kept for later tags in the same message set.
            account = locateAccount(rsTag.getSubTag("BANKACCTFROM"));
            setContextAccount(account);
          }

          // if we still don't know, ignore for now
          if (account == null) {
            if (DEBUG)
              System.err.println("Unable to determine which account the payment list belongs to!");
            addMessage(-1, "Unable to determine account for payment list", "fi_acct_assoc_error", null);
          } else {
            // if the token is null, we're doing a new download, so we need to get rid of
            // any payments that were there already
            if (service.getPaymentListSyncToken(account) == null) {
              service.getPayments(account).clearAllPayments();
            }

            // we're synchronizing a payment list - so handle the response
            handleResponseTag(rsTag);

            // get the synchronization token
            service.setPaymentListSyncToken(account, getToken(rsTag));
            if (rsTag.getBoolSubTag("LOSTSYNC", false))
              service.setPaymentListSyncToken(account, null);
          }
        } else if (name.equals("PMTTRNRS")) {
          // get the payment objects
          OnlinePaymentList paymentList = service.getPayments(account);

          // determine what type of response we have
          OnlinePayment payment = null;
          if (rsTag.hasSubTag("PMTRS")) {
            // handle new payment response
            payment = handleNewPayment(account, rsTag.getSubTag("PMTRS"), paymentList);
          } else if (rsTag.hasSubTag("PMTMODRS")) {
            payment = handleModifyPayment(account, rsTag.getSubTag("PMTMODRS"), paymentList);
          } else if (rsTag.hasSubTag("PMTCANCRS")) {
            payment = handleCancelPayment(rsTag.getSubTag("PMTCANCRS"), paymentList);
          }

          // save the payment in the pending transaction if we have it
          if (payment != null && ofxTransaction != null)
            ofxTransaction.payment = payment;
        } else if (name.equals("RECPMTTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("PMTINQTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("PMTMAILTRNRS")) {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("RECPMTSYNCRS")) {
            if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else if (name.equals("PMTMAILSYNCRS")) {
            if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        } else {
          if (DEBUG) System.err.println("Unhandled tag: "+rsTag);
        }
      }
      return true;
    }
  }


  /**
   * Provides a bundle of info about a particular transaction
   */
  public class OFXTransaction {
    /**
     * Pairs a request with its response so a caller can wait for the reply to its TRNUID and read
     * the status and payment.
     */
    private OFXTag request;
    private OFXTag response;
    int msgStatus = 0;
    OnlinePayment payment = null;
    OnlinePayee payee = null;

    /**
     * Create an OFX transaction
     */
    public OFXTransaction(OFXTag request, OFXTag response) {
      this.request = request;
      this.response = response;
    }

    /**
     * Set the response to this transaction
     */
    public void setResponse(OFXTag response) {
      this.response = response;
    }

    /**
     * Get the response to this transaction
     */
    public OFXTag getResponse() {
      return response;
    }
  }
}
