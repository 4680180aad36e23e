/*
 * Builds OFX requests for the profile, signon, signup, statements, mail, payees, payments and PIN
 * changes, posts them over HTTP, and hands each parsed reply to handlers keyed by message-set
 * response name. The handlers write what they find into the OnlineService settings, the account
 * proxies and the payee, payment and mail lists. Most operations first run initSecureServices,
 * which may refresh the FI profile. They then build an OFX tree whose SONRQ comes from
 * getAuthentication and buildSignonRQ, and sendMessage adds an OFX 1 SGML or OFX 2 XML header.
 * readResponse works out the header style and charset before parsing, and processDownloadedOFX
 * runs security-list sets ahead of all others. Requests that await a particular reply are
 * registered by TRNUID in pendingTransactions so the bill-pay handler can attach the resulting
 * payment. Account numbers cached while building requests let statement replies find their account
 * again.
 */
package com.pelnovia.apps.md.controller.olb.ofx;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlineMailList;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.ErrorMessage;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.HttpsHelper2;
import com.pelnovia.apps.md.controller.olb.MDCookie;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineBankAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineCCAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineExtdPayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.util.IOUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * General infrastructure for handling OFX connections
 *
 * Handles OFX bill-payment (message set 9) requests for payees and payments, and turns bank
 * statement transaction tags into OnlineTxn objects.
 *
 * OFX connection whose handlers read each response message set and write the results into the
 * service's stored settings and account lists.
 */
public class OFXConnection
extends OLBConnection
{
  /**
   * Handles the security list message set responses.
   */
  private class SecListRSHandler extends OFXResponseHandler {
    /**
     * Walks the children of a security list message set. Every child whose name ends in TRNRS gets
     * a status check, which reports server errors to the user. The SECLIST child is matched
     * security by security through processSecurityList, SECLISTTRNRS yields nothing beyond its
     * status, and any other child is only logged. It always returns true, so processDownloadedOFX
     * goes on to the remaining message sets of the reply.
     */
    @Override
    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);

        // Upper-casing lets the exact comparisons below match whatever letter case the server used
        // for the tag names.
        String name = rsTag.getName().toUpperCase();
        if (name.endsWith("TRNRS")) {
          checkMsgStatus(rsTag, null);
        }

        if (!name.equals("SECLISTTRNRS")) {
          if (name.equals("SECLIST")) {
            processSecurityList(rsTag);
          } else {
            LOG.log(() -> "Extra tag: " + rsTag);
          }
        }
      }
      return true;
    }
  }

  /**
   * Service parameters whose key starts with this prefix become extra HTTP request headers in
   * sendMessage, which uses the same literal. For example, a parameter "http_header_X-Foo" with
   * value "1" is sent as the header "X-Foo: 1".
   */
  private static final String   HTTP_CUSTOM_HEADER_PARAM_PREFIX
                                                                = "http_header_";
  /**
   * Browser-style user-agent value; sendMessage uses the same literal as the fallback when the
   * service has no "user-agent" parameter.
   */
  private static final String   DEFAULT_AGENT                   = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15";
  
  private static final String   DEFAULT_AGENT_ALT               = "InetClntApp/3.0";
  /** Start date id used for regular OFX connections. */
  private static final String   OFX_START_DATE_ID               = "ofx";
  /** Logger ID for all OFX debug logging. */
  public static String          DEBUG_LOGGER_ID                 = "OFX";
  /** AppDebug instance for logging. */
  public static AppLogger       LOG                             = AppDebug.logger(DEBUG_LOGGER_ID).friendlyName("OFX Messages");
  /**
   * When true, createPayment sends a new payment inside a PMTSYNCRQ, so a single reply carries
   * both the payment result and the refreshed payment list. When false, it sends the PMTTRNRQ on
   * its own and then runs a separate naked payment sync to fetch the list.
   */
  private              boolean  wrapNewPaymentsInSyncRQ         = true;
  /**
   * Copied from the service in the constructor and passed to sendMessage by every request outside
   * bill pay. It decides whether real OLDFILEUID and NEWFILEUID values are written or both headers
   * say NONE.
   */
  private              boolean  useFileUIDs                     = false;
  /**
   * The bill-pay counterpart of useFileUIDs, read by syncPayeeList, syncPaymentList and
   * createPayment when they call sendMessage.
   */
  private              boolean  useBillingFileUIDs              = false;
  /**
   * The number of days subtracted from a statement start date in getINCTRAN.
   * setStartDateAdjustment keeps it at -1 or above.
   */
  private              int      startDateAdjustment             = 0;
  private static final String   CONTENT_TYPE                    = "application/x-ofx";
  private static final String   CLIENT_ROUTING                  = "MSGSET";
  private static final String   CHARSET                         = "1252";
  private static final String   ENCODING                        = "Cp" + CHARSET;
  /** App id used for native connections */
  public static         String  NATIVE_APP_ID                   = "MDNC";
  /** App version used for native connections */
  public static         String  NATIVE_APP_VER                  = "2019";
  /** Default app id used when we want to impersonate another app */
  public static         String  DEFAULT_APP_ID                  = "QWIN";
  /** Default app version used when we want to impersonate another app */
  public static         String  DEFAULT_APP_VER                 = "2900";
  // default: no adjustment
  private OFXInfo       ofxInfo;
  /**
   * The service's OFX version string, such as "102" or "200". It selects the status tables through
   * OFXInfo.getInstance, and its first character selects the header style in sendMessage. When no
   * service is given it defaults to "102".
   */
  private String        ofxVersion = null;
  /**
   * Written as the ENCODING line of OFX 1 request headers. readResponse decides the reply's
   * charset with its own local variable of the same name, not with this field.
   */
  private String        encoding = "USASCII";
  /**
   * The NEWFILEUID sent most recently, which goes out as OLDFILEUID on the next request that uses
   * file UIDs. The constructor seeds it from getFileID.
   */
  private String        lastTxnID = null;
  private OFXDateFormatter dtFmt = null;
  /**
   * Formats the HTTP Date request header. It uses the JVM's default time zone until a service with
   * force_gmt_timezone switches this instance to GMT, and that switch is never undone.
   */
  private final SimpleDateFormat httpDateFmt        = new SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss zzz");
  /**
   * Static, so all instances share it. Appending it to each ID from generateUNIQUEID keeps two IDs
   * made in the same millisecond apart.
   */
  private static long counter = 0;
  /**
   * Maps a trimmed, lower-cased account number to the proxy it came from. getBANKACCTFROM,
   * getCCACCTFROM and getINVACCTFROM fill it whenever they build a request tag, and locateAccount
   * reads it to route statements and payment lists back to the right account.
   */
  private HashMap accountCache = new HashMap<>();
  /**
   * Maps a TRNUID to the OFXTransaction waiting for its reply. createPayment and editPayment add
   * an entry before sending and remove it in finally. checkMsgStatusAndGetTxn records the response
   * when a TRNRS carrying that TRNUID arrives.
   */
  private Hashtable pendingTransactions = new Hashtable<>();
  /**
   * Keyed by upper-case message-set response name, such as "BANKMSGSRSV1". processDownloadedOFX
   * looks up each top-level child of a reply here, and a name with no entry is only logged.
   */
  private Hashtable<String, OFXResponseHandler> responseHandlers = new Hashtable<String, OFXResponseHandler>();
  /**
   * Matches a USERPASS value up to the next '<' so that logs can hide it:
   * "USERPASS>secret\n<APPID" becomes "USERPASS>*\n<APPID". sendMessage applies the same pattern
   * and replacement as literals.
   */
  private static final String   PASSWD_REGEX                    = "USERPASS>[^<]*<";
  private static final String   PASSWD_REPLACEMENT              = "USERPASS>*\n<";
  private static final int      BUFFER_FALLBACK_SIZE            = 20480;

  /**
   * Create a new OFXConnection instance to address the given service and set up
   * appropriately for parsing and formatting OFX messages according to the given
   * OnlineService information.
   *
   * @param s  the online service to configure
   */
  public OFXConnection(OnlineService s, OnlineBankingUI _ui) throws Exception {
    // getFileID further down reads the inherited service field, so it has to run after the
    // superclass constructor, which receives the service.
    super(s, _ui);

    // Advances and stores the service's last file ID once, at construction. The first request that
    // uses file UIDs then sends this value as its OLDFILEUID.
    lastTxnID = getFileID();
    // With no service the connection assumes version "102", so OFX 1 SGML headers are written.
    ofxVersion = (s == null ? "102" : s.getOFXVersion());
    ofxInfo = OFXInfo.getInstance(ofxVersion);
    dtFmt = new OFXDateFormatter();
    if (s != null) {
      useFileUIDs = s.getUseFileUIDs();
      useBillingFileUIDs = s.getUseBPFileUIDs();
    }

    //  Create the response handlers for each potential incoming message set.
    OFXResponseHandler handler;
    // The version 1 and version 2 response names of each message set share one handler instance.
    // The assignment inside put keeps that instance in handler for the V2 line that follows.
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

    // The service's download overlap becomes the start-date shift; a null service gives 0, which
    // means no shift.
    setStartDateAdjustment(((s == null ? 0 : s.getTxnDownloadOverlap())));
  }

  private void addMessage(int code, String s, String key, OnlineAccountProxy account) {
    // Builds one log line naming the service, account, status code, key and text. The same values
    // reach the user through the UI as an ErrorMessage.
    String fullMsg = "OFX WARNING/ERROR - Service: '" + service + "' Account: '" + account + 
        "' Status code: '" + code + "' Key: '" + key
        + "' Message: '" + s + "'";
    AppDebug.ALL.log(fullMsg);
    ui.showOFXError(new ErrorMessage(code, s, key, service, account));
  }

  /**
   * Maps a message-set number to its request wrapper tag and appends the version the profile
   * recorded for that set. For example, set 4 at version 2 gives "BANKMSGSRQV2". A version of zero
   * or less, or a null service, becomes version 1. Going by the tag names, 1 is profile, 2 signon,
   * 3 signup, 4 bank, 5 credit card, 6 investment, 7 and 8 transfers, 9 bill pay, 10 email and 11
   * security list. Any other number returns null.
   */
  private OFXTag getMsgSetMsg(int mtSet) {
    int msgVer = service == null ? 1 : service.getMsgSetVersion(mtSet);
    if (msgVer <= 0) {
      msgVer = 1;
    }
    switch (mtSet) {
      case 1:
        return new OFXTag("PROFMSGSRQV" + msgVer);

      case 2:
        return new OFXTag("SIGNONMSGSRQV" + msgVer);

      case 3:
        return new OFXTag("SIGNUPMSGSRQV" + msgVer);

      case 4:
        return new OFXTag("BANKMSGSRQV" + msgVer);

      case 5:
        return new OFXTag("CREDITCARDMSGSRQV" + msgVer);

      case 6:
        return new OFXTag("INVSTMTMSGSRQV" + msgVer);

      case 7:
        return new OFXTag("INTERXFERMSGSRQV" + msgVer);

      case 8:
        return new OFXTag("WIREXFERMSGSRQV" + msgVer);

      case 9:
        return new OFXTag("BILLPAYMSGSRQV" + msgVer);

      case 10:
        return new OFXTag("EMAILMSGSRQV" + msgVer);

      case 11:
        return new OFXTag("SECLISTMSGSRQV" + msgVer);

      default:
        return null;
    }
  }

  public void setStartDateAdjustment(int dayAdjust) {
    // Values below -1 are raised to -1, so 5 stays 5 and -7 becomes -1. getINCTRAN subtracts this
    // many days from DTSTART, so a positive value moves the start earlier and -1 moves it one day
    // later.
    startDateAdjustment = Math.max(-1, dayAdjust);
  }

  private OFXTag getFISubTag(String fiid, String org) {
    OFXTag tag, fiTag;

    // Builds the FI aggregate with ORG before FID, the order in which OFX lists these elements
    // inside SONRQ.
    fiTag = new OFXTag("FI", null);
    tag = new OFXTag("ORG", org);
    fiTag.addSubTag(tag);
    tag = new OFXTag("FID", fiid);
    fiTag.addSubTag(tag);

    return fiTag;
  }

  /**
   * Find service-specific or generic login (userid/password, etc) information.
   *
   * @param msgSet the message set constant
   */
  private OFXAuthInfo getAuthentication(int msgSet, OnlineAccountProxy account, OFXAuthInfo auth ,boolean useCache) {
    
    // read any cached signon key, otherwise prompt for one
    //Anonymous profile requests do not require authentication info
    if(msgSet == 1){
       // The profile set, 1, is requested without a login. A fresh OFXAuthInfo is returned even if
       // one was passed in, and neither the cache nor the UI is involved.
       auth = new OFXAuthInfo();
    }else if (auth == null) {
      String realm = service.getMsgSetSignonRealm(msgSet);
      // The cache key joins the set's signon realm with the account key. Realm "R" with account
      // key "K" gives "ofx:R::K", and with no account it is just "ofx:R". Accounts that share a
      // realm but have different keys are therefore cached separately.
      String authKey = "ofx:" + (account == null ? realm : (realm + "::" + account.getAccountKey()));
      // With useCache false, as in updateAccountList, any stored entry is ignored and the user is
      // always asked.
      if( useCache ) {
        String authObj = service.getCachedAuthentication(authKey);
        if ((authObj != null)) {
          auth = OFXAuthInfo.fromCacheString(authObj);
        }
      }
      if( auth == null ) {
        // A null answer from the UI is returned as is. buildSignonRQ then returns null, and every
        // caller stops without sending anything.
        auth = ui.authenticateUser(service, realm, account);
        if (auth != null) {
          // The key is stored on the object either way, but it is written to the service's
          // authentication cache only when useCache is true.
          auth.cacheKey = authKey;
          if(useCache){
            service.cacheAuthentication(authKey, auth.toCacheString());
          }
        }
      }
    }
    // For any set other than 1, a non-null auth argument comes back untouched, without looking at
    // the cache.
    return auth;
  }

  /**
   * Construct a SONRQ message tag as appropriate for the given message set.
   *
   * @param msgSet the message set constant
   */
  private OFXTag buildSignonRQ(int msgSet, OFXAuthInfo auth) {
    // A null auth means no credentials were obtained. Every caller treats the resulting null as a
    // reason to stop without sending a request.
    if (auth == null) {
      return null;
    }

    OFXTag sonrq, signonMsgRq;

    // OFX requires the SONRQ children in a fixed order, so the order of the addSubTag calls below
    // is the order on the wire. Inserting a new element elsewhere in this sequence can make the
    // server reject the signon.
    sonrq = new OFXTag("SONRQ", null);
    // DTCLIENT is the current local time, formatted by OFXValue down to milliseconds.
    sonrq.addSubTag(new OFXTag("DTCLIENT",OFXValue.formatDateYYYYMMDDHHMMSS_MMM(new Date())));

    //If the auth type is anonymous
    //then populate the USERID and USERPASS with the anonymous values
    if( auth.getAuthType() == OFXAuthInfo.AUTH_TYPE_ANONYMOUS ) {
      // Anonymous sign-ons send fixed placeholder values in USERID and USERPASS instead of any
      // stored user ID or password.
      sonrq.addSubTag(new OFXTag("USERID","anonymous00000000000000000000000"));
      OFXTag passTag = new OFXTag("USERPASS", "anonymous00000000000000000000000 ");
      sonrq.addSubTag(passTag);
    } else {
      sonrq.addSubTag(new OFXTag("USERID", auth.getUserId()));
      OFXTag passwdTag = new OFXTag("USERPASS", auth.getPasswd());
      sonrq.addSubTag(passwdTag);
      // Only the one-time and hardware-token auth types add ONETIMEPASS, taken from the extra auth value.
      if(auth.getAuthType() == OFXAuthInfo.AUTH_TYPE_ONETIME || auth.getAuthType() == OFXAuthInfo.AUTH_TYPE_HWTOKEN){
        // The one-time code is placed right after USERPASS, ahead of GENUSERKEY.
        sonrq.addSubTag(new OFXTag("ONETIMEPASS",auth.getExtraAuth()));
      }
    }

    // GENUSERKEY is always sent as false.
    sonrq.addSubTag(new OFXTag("GENUSERKEY", OFXValue.formatBoolean(false)));
    // The language stored for this set by setMessageSetCoreInfo, which defaults to "ENG", trimmed
    // of surrounding spaces.
    sonrq.addSubTag(new OFXTag("LANGUAGE", service.getMsgSetLanguage(msgSet).trim()));
   
    if(service.usesFITag()){
      // the FI tag is placed before the session cookie
      OFXTag fiTag=getFISubTag(service.getUpdatedFIId(),service.getUpdatedFIOrg());
      sonrq.addSubTag(fiTag); 
    }
     //Add the session cookie tag
    String sessionCookie = service.getSessionCookie(auth == null? "": auth.getUserId());
    if( !StringUtils.isBlank(sessionCookie) ) {
      sonrq.addSubTag(new OFXTag("SESSCOOKIE", sessionCookie));
    }

    // Add the APPID and APPVER tags.
    sonrq.addSubTag(new OFXTag("APPID", getAppID()));
    sonrq.addSubTag(new OFXTag("APPVER", getAppVersion()));

    // The CLIENTUIDREQ flag that ProfileRSHandler stored for this set's signon realm decides
    // whether the UI is asked for a client UID.
    if (service.getClientIDRequired(service.getMsgSetSignonRealm(msgSet))) {
      sonrq.addSubTag(new OFXTag("CLIENTUID", ui.getClientUID(service, auth)));
    }

    // The SONRQ is wrapped in the signon message-set tag, such as SIGNONMSGSRQV1, and that wrapper
    // is what callers attach to the OFX root.
    signonMsgRq = getMsgSetMsg(2);
    signonMsgRq.addSubTag(sonrq);
    return signonMsgRq;
  }

  /**
   * internal parameter setup to enable use of the native appid
   */
  private boolean useNativeAppID() {
    if (service == null) return false;
    // The "ofx.use_native_appid" service parameter switches APPID and APPVER to NATIVE_APP_ID and
    // NATIVE_APP_VER. With no service it is always off.
    return service.getBooleanParameter("ofx.use_native_appid", false);
  }

  /**
   * appid for our ofx requests, unless the service requires a different value
   */
  private String getAppID() {
    if (useNativeAppID()) return NATIVE_APP_ID;
    // Otherwise the service chooses the APPID, with DEFAULT_APP_ID passed to it as the fallback.
    return service.getAppID(DEFAULT_APP_ID);
  }

  /**
   * appver for our ofx requests, unless the service requires a different value
   */
  private String getAppVersion() {
    if (useNativeAppID()) return NATIVE_APP_VER;
    // Otherwise the service chooses the APPVER, with DEFAULT_APP_VER passed to it as the fallback.
    return service.getAppVersion(DEFAULT_APP_VER);
  }



  /**
   * Create and return a new PROFTRNRQ tag.
   */
  private OFXTag getPROFTRNRQ() {
    OFXTag tag = new OFXTag("PROFTRNRQ");

    // Each profile transaction gets a fresh TRNUID from generateUNIQUEID.
    tag.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    return tag;
  }

  /**
   * Construct a profile update message for a previous OFX1 financial
   * institution profile
   *
   */
  private OFXTag buildFIProfileV1RQ() {
    OFXTag msgRq;
    OFXTag profTrnRq;
    OFXTag profRq;
    msgRq = getMsgSetMsg(1);
    profRq = new OFXTag("PROFRQ", null);
    // CLIENTROUTING is always sent with the MSGSET value held in CLIENT_ROUTING.
    profRq.addSubTag(new OFXTag("CLIENTROUTING", CLIENT_ROUTING));

    // DTPROFUP tells the server the date of the profile the client already holds. The fixed date
    // "20000101" is sent when there is no service or when no update date has been stored yet,
    // which shows up as 0.
    if (service == null) {
      profRq.addSubTag(new OFXTag("DTPROFUP", "20000101"));
    } else {
      long dateProfUp = service.getDateUpdated();
      if (dateProfUp == 0) {
        profRq.addSubTag(new OFXTag("DTPROFUP", "20000101"));
      } else {
        // A stored date is sent as YYYYMMDD only, without a time of day.
        profRq.addSubTag(new OFXTag("DTPROFUP", OFXValue.formatDateYYYYMMDD(new Date(dateProfUp))));
      }
    }
    profTrnRq = getPROFTRNRQ();
    profTrnRq.addSubTag(profRq);
    msgRq.addSubTag(profTrnRq);
    return msgRq;
  }

  /**
   * Returns a unique transmission id based on the current time.
   *
   */
  private synchronized String generateUNIQUEID() {
    // Example: with the clock at 1000 ms and the counter at 7, the ID is "1000-7" and the counter
    // moves to 8.
    return String.valueOf(new java.util.Date().getTime()) + "-" + (counter++);
  }

  /**
   * Construct a PIN change request message.
   */
  private OFXTag buildChgPINV1RQ(String userID, String password) {
    OFXTag pinChgTrnRq, pinChgRq;

    // The TRNUID-bearing PINCHTRNRQ wraps a PINCHRQ holding the user ID and the new password.
    // changePIN places the whole aggregate inside the signon message set, after the SONRQ.
    pinChgTrnRq = new OFXTag("PINCHTRNRQ", null);
    pinChgTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    pinChgRq = new OFXTag("PINCHRQ", null);
    pinChgTrnRq.addSubTag(pinChgRq);
    pinChgRq.addSubTag(new OFXTag("USERID", userID));
    pinChgRq.addSubTag(new OFXTag("NEWUSERPASS", password));

    return pinChgTrnRq;
  }

  @Override
  public boolean updateAccountList() throws Exception {
    // Runs the profile check first, so the URL and realm used below for the signup set are
    // current.
    initSecureServices();

    //Signup messages use the signup message identifier
    final int messageType = 3;
    OFXTag rq, signon, signupMsgRq;

    rq = new OFXTag("OFX", null);

    // read any cached signon key, otherwise prompt for one
    OFXAuthInfo auth = getAuthentication(messageType,null, null, false);

    // A null signon means no credentials were obtained, so false is returned without contacting
    // the server.
    signon = buildSignonRQ(messageType, auth);
    if (signon == null) {
      return false;
    }

    rq.addSubTag(signon);

    signupMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(signupMsgRq);

    OFXTag trnRq = new OFXTag("ACCTINFOTRNRQ");
    signupMsgRq.addSubTag(trnRq);
    trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    OFXTag aiRq = new OFXTag("ACCTINFORQ");
    String dateAvailAcctsUpdated = null;
    List<OnlineAccountInfo> availAccts = service.getAvailableAccounts();
    // dateAvailAcctsUpdated is still null when this check runs, so the first branch is always
    // taken and DTACCTUP is sent as "19900101".
    if ((dateAvailAcctsUpdated == null) || (availAccts == null) || (availAccts.size() <= 0)) {
      aiRq.addSubTag(new OFXTag("DTACCTUP", "19900101"));
    } else {
      aiRq.addSubTag(new OFXTag("DTACCTUP", dateAvailAcctsUpdated));
    }
    trnRq.addSubTag(aiRq);

    // The URL recorded for the signup set by the profile. Without one the method throws instead of
    // sending.
    URL url = service.getMsgSetURL(3);
    if (url == null) {
      throw new Exception("URL for service unknown");
    }

    // Signup requests follow the general useFileUIDs setting. The SIGNUPMSGSRS in the reply is
    // handled by SignupRSHandler, which stores the list of available accounts.
    OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);
    processDownloadedOFX(null, rs, auth);

    return true;
  }



  /**
   * Builds a MAILTRNRQ whose MAIL aggregate is filled from the message, then sends it inside a
   * mail sync. The reply therefore carries both the mail result and the updated mail list.
   */
  public void createNewMail(OnlineAccountProxy acct, OnlineMail msg) throws Exception {
    OFXTag mailTrnRq = new OFXTag("MAILTRNRQ");
    mailTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    OFXTag mailRq = new OFXTag("MAILRQ");
    OFXTag mailTag = new OFXTag("MAIL");
    mailRq.addSubTag(mailTag);
    mailTrnRq.addSubTag(mailRq);

    // The USERID is looked up for the email set's signon realm and for this account.
    String userID = service.getUserId(service.getMsgSetSignonRealm(10), acct);
    mailTag.addSubTag(new OFXTag("USERID", userID));
    mailTag.addSubTag(new OFXTag("DTCREATED", OFXValue.formatDateYYYYMMDDHHMM(new Date(msg.getDateCreated()))));
    mailTag.addSubTag(new OFXTag("FROM", msg.getFrom()));
    mailTag.addSubTag(new OFXTag("TO", msg.getTo()));
    mailTag.addSubTag(new OFXTag("SUBJECT", msg.getSubject()));
    mailTag.addSubTag(new OFXTag("MSGBODY", msg.getMessage()));
    mailTag.addSubTag(new OFXTag("INCIMAGES", msg.getIncludeImages()));
    mailTag.addSubTag(new OFXTag("USEHTML", msg.getUseHTML()));

    // resync is false, so the stored sync token is sent when one exists and a full refresh happens
    // only when there is none.
    syncMail(acct, mailTrnRq, false);
  }

  private OFXTag getAccountMailSyncRQ(OnlineAccountProxy acct) {
    return null;
  }

  /**
   * Fully synchronize the mail list . No mail request tags are included.
   * @param acct (optional) the account to sync, or all accounts if null
   * @throws Exception
   */
  public void syncMail(OnlineAccountProxy acct) throws Exception {
    syncMail(acct, null, false);
  }

  /**
   * Perform a mail sync operation. If the given mail OFX Message tag is not null,
   * then it will be
   * attached to the mail sync request stream.
   *
   * @param account Account (optional)
   * @param mailRequestTag OFX MAILRQ tag (optional)
   * @param resync Force resync?
   * @throws Exception
   */
  private void syncMail(OnlineAccountProxy account, OFXTag mailRequestTag, boolean resync) throws Exception {
    // Runs the profile check before the email set's URL, version and realm are read below.
    initSecureServices();

    service.getMail();

    final int messageType = 10;
    // The email set's version decides between the TOKEN and TOKEN2 tag names further down.
    int msgVer = service.getMsgSetVersion(messageType);

    OFXTag rq, signon, mailMsgRq;

    rq = new OFXTag("OFX", null);

    // read any cached signon key, otherwise prompt for one
    OFXAuthInfo auth = getAuthentication(messageType, account, null, true);

    signon = buildSignonRQ(messageType, auth);
    if (signon == null) {
      return;
    }

    rq.addSubTag(signon);

    mailMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(mailMsgRq);

    OFXTag mailSyncRq = new OFXTag("MAILSYNCRQ");
    mailMsgRq.addSubTag(mailSyncRq);

    String token = service.getMailListSyncToken(account);
    // A missing token, or the value "-1", which getToken also treats as no token, forces a full
    // refresh.
    if ((token == null) || token.equals("-1")) {
      resync = true;
    }
    // A refresh sends REFRESH with REJECTIFMISSING false. A token sync sends the token with
    // REJECTIFMISSING true, which is the negation of resync in the line below.
    if (resync) {
      mailSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
    } else {
      mailSyncRq.addSubTag(new OFXTag((msgVer > 1) ? "TOKEN2" : "TOKEN", token));
    }
    mailSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(!resync)));
    // Images and HTML are never asked for in a mail sync.
    mailSyncRq.addSubTag(new OFXTag("INCIMAGES", false));
    mailSyncRq.addSubTag(new OFXTag("USEHTML", false));
    // The optional MAILTRNRQ is placed inside MAILSYNCRQ, after the sync flags.
    if (mailRequestTag != null) {
      mailSyncRq.addSubTag(mailRequestTag);
    }
    URL url = service.getMsgSetURL(10);
    if (url == null) {
      throw new Exception("URL for mail service unknown");
    }

    // The reply's email set goes to EmailRSHandler, which stores the new token and any mails in
    // the list.
    OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);
    processDownloadedOFX(account, rs, auth);
  }

  private void handleNewMail(OFXTag mailRS, OnlineMailList msgs) {
    // A MAILRS without a MAIL aggregate is logged and adds nothing to the list.
    OFXTag mailTag = mailRS.getSubTag("MAIL");
    if (mailTag == null) {
      AppDebug.ALL.log("Warning: got MAILRS with no MAIL tag inside!");
      return;
    }

    OnlineMail m = msgs.newMail();

    m.setUserID(mailTag.getStrSubTag("USERID", null));
    m.setFrom(mailTag.getStrSubTag("FROM", null));
    m.setTo(mailTag.getStrSubTag("TO", null));
    m.setSubject(mailTag.getStrSubTag("SUBJECT", null));
    m.setMessage(mailTag.getStrSubTag("MSGBODY", null));
    m.setIncludeImages(mailTag.getBoolSubTag("INCIMAGES", false));
    m.setUseHTML(mailTag.getBoolSubTag("USEHTML", false));
    // A missing or unparsable DTCREATED is only logged. The mail is still added, just without a
    // created date.
    try {
      m.setDateCreated(dtFmt.parseDate(mailTag.getStrSubTag("DTCREATED", "")).getTime());
    } catch (Exception e) {
      AppDebug.ALL.log("Invalid date tag: " + mailTag.getSubTag("DTCREATED"));
    }

    msgs.addNewMail(m);
  }

  /**
   * Changes the existing password for a user-id to the new password.
   *
   * @param auth the existing authentication information
   * @param newPIN the new password to immediately apply
   */
  @Override
  public void changePIN(final OFXAuthInfo auth, String newPIN) throws Exception {
    initSecureServices();

    OFXTag chgPINRq, signonMsgSet;

    chgPINRq = new OFXTag("OFX", null);

    // The caller's auth is used directly, without getAuthentication or its cache. A null auth
    // returns without sending anything.
    signonMsgSet = buildSignonRQ(2, auth);
    if (signonMsgSet == null) {
      return;
    }

    // The PIN change goes inside the signon message set, after the SONRQ that carries the current
    // password.
    signonMsgSet.addSubTag(buildChgPINV1RQ(auth.getUserId(), newPIN));

    chgPINRq.addSubTag(signonMsgSet);

    URL url = service.getMsgSetURL(2);
    if (url == null) {
      throw new Exception("URL for service unknown");
    }

    OFXTag response = sendMessage(url, ofxVersion, chgPINRq, useFileUIDs);
    // The cache is cleared as soon as the server answers and before the answer is checked. The
    // next request therefore reads credentials or asks for them again instead of reusing the old
    // password.
    service.clearAuthenticationCache();
    processDownloadedOFX(null, response, auth);
  }

  /**
   * Create a request for the server's self-defined FI profile.
   */
  private OFXTag createFIProfileRequest() throws Exception {
    OFXTag profRq;

    profRq = new OFXTag("OFX", null);

    // For set 1, getAuthentication returns a fresh OFXAuthInfo without touching the cache or the
    // UI, so buildSignonRQ never returns null here.
    OFXAuthInfo auth = getAuthentication(1, null, null, true);
    profRq.addSubTag(buildSignonRQ(1, auth));
    profRq.addSubTag(buildFIProfileV1RQ());

    return profRq;
  }

  @Override
  public void refreshServiceInfo() throws Exception {
    // Only runs the shared setup, which includes the profile check when the service asks for one.
    initSecureServices();
  }

  /**
   * Download a new or updated profile from the bank
   * that details how to use the OFX server and the bank accounts
   * supported on that server.
   */
  public void updateFIProfile() throws Exception {
    // Uses the profile set's own URL, or the bootstrap URL when none is known yet. With neither,
    // there is nowhere to send the request.
    URL url = service.getMsgSetURL(1);
    if (url == null) {
      url = service.getBootstrapURL();
      if (url == null) {
        return;
      }
    }
    // Services that turn off profile requests never send one, even when initSecureServices asks
    // for a check.
    if (!service.getUseProfileRequest()) {
      return;
    }

    // The reply is processed without an account or auth context. ProfileRSHandler stores the
    // message-set cores, signon realms and FI details it contains.
    OFXTag response = sendMessage(url, ofxVersion, createFIProfileRequest(), useFileUIDs);
    processDownloadedOFX(null, response, null);
    if (service != null) {
      service.setUpdatedProfile();
    }
  }


  private void handleEmailMsgSet(OFXTag msgSet, int mtVersion) {
    // Email profile flags; a missing flag counts as false.
    service.setEmailSupportsGeneric(msgSet.getBoolSubTag("MAILSUP", false));
    service.setEmailSupportsGetMime(msgSet.getBoolSubTag("GETMIMESUP", false));
  }

  private void handleInvstMsgSet(OFXTag msgSet, int mtVersion) {
    // Investment profile flags. getTransactions refuses to download when TRANDNLD is false and
    // copies the other flags into INCOO, INCPOS and INCBAL.
    service.setInvstCanDownloadTxns(msgSet.getBoolSubTag("TRANDNLD", false));
    service.setInvstCanEmail(msgSet.getBoolSubTag("CANEMAIL", false));
    service.setInvstCanDownloadOOs(msgSet.getBoolSubTag("OODNLD", false));
    service.setInvstCanDownloadPositions(msgSet.getBoolSubTag("POSDNLD", false));
    service.setInvstCanDownloadBalances(msgSet.getBoolSubTag("BALDNLD", false));
  }

  private void handleSecMsgSet(OFXTag msgSet, int mtVersion) {
    // Security list profile flag; a missing flag counts as false.
    service.setSecListCanDownloadSecurities(msgSet.getBoolSubTag("SECLISTRQDNLD", false));
  }
  /**
   * Pairs a sent request with whatever response, status, payment and payee the exchange produces
   * for it.
   */
  // generic class to match request and response OFX xactions


    public class OFXTransaction {
        private OFXTag request;
        private OFXTag response;

        /**
         * Status code of the matched TRNRS. It stays 0 until checkMsgStatusAndGetTxn fills it in.
         */
        int msgStatus = 0;
        /**
         * Set by BillRSHandler when a PMTTRNRS yields a payment. createPayment and editPayment
         * return this value to their callers.
         */
        OnlinePayment payment = null;
        OnlinePayee payee = null;

        public OFXTransaction(OFXTag req, OFXTag resp) {
            request = req;
            response = resp;
        }

        /**
         * Called by checkMsgStatusAndGetTxn when the reply carries this transaction's TRNUID. A
         * response still null after the sync tells createPayment and editPayment that the server
         * never acknowledged the request.
         */
        public void setResponse(OFXTag resp) {
            response = resp;
        }

        public OFXTag getResponse() { return response; }

    }

    // ===============================================================
    // message set processing
    // ===============================================================

    private void handleBillPayMsgSet(OFXTag msgSet, int version) {
        // Bill-pay profile values. A missing number becomes 0, a missing flag becomes false, and a
        // missing PROCENDTM becomes "???".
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

    private void handleCreditCardMsgSet(OFXTag msgSet, int version) {
        // Whether credit card closing statements are available; a missing flag counts as false.
        service.setCreditCardClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));
    }

    private void handleBankMsgSet(OFXTag msgSet, int version) {

        // ------- account types -----------------------------------------------------------------

        if (version == 1) {
            // The invalid account types come from ACCTTYPE in version 1 and from ACCTTYPE2 in
            // version 2. Any other version stores an empty array.
            service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE"));
        } else if (version == 2) {
            service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE2"));
        } else {
            service.setInvalidAcctTypes(new String[0]);
        }

        // ------- bank settings -----------------------------------------------------------------

        service.setBankClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));

        // Transfer, stop-check and email settings are stored only when their aggregate is present.
        // Otherwise the values stored earlier stay as they were.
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

        OFXTag stpChkProf = msgSet.getSubTag("STPCHKPROF");
        if (stpChkProf != null) {
            service.setStopChkProcessingDaysOff(stpChkProf.getStrListSubTag("PROCDAYSOFF"));
            service.setStopChkProcessingEndTime(stpChkProf.getStrSubTag("PROCENDTM", ""));
            service.setStopChkCanUseRange(stpChkProf.getBoolSubTag("CANUSERANGE", false));
            service.setStopChkCanUseDescription(stpChkProf.getBoolSubTag("CANUSEDESC", false));
            service.setStopChkFee(stpChkProf.getStrSubTag("STPCHKFEE", ""));
        }

        OFXTag emailProf = msgSet.getSubTag("EMAILPROF");
        if (emailProf != null) {
            service.setBankCanEmail(emailProf.getBoolSubTag("CANEMAIL", false));
            service.setBankCanNotify(emailProf.getBoolSubTag("CANNOTIFY", false));
        }

    }

    private void handleSignupMsgSet(OFXTag msgSet, int version) {

        // All signup options are reset first, so an option that is no longer present in the new
        // profile doesn't keep its old value.
        service.setSignupViaClient(false);
        service.setSignupViaWeb(false);
        service.setSignupViaOther(false);
        service.setSignupViaOtherMsg("");
        service.setSignupCanPreauth(false);
        service.setSignupClientAcctNumReq(true);

        // Only the first enrollment kind found is used, checked in the order CLIENTENROLL,
        // WEBENROLL, OTHERENROLL. ACCTREQUIRED defaults to true.
        if (msgSet.hasSubTag("CLIENTENROLL")) {
            OFXTag enrollTag = msgSet.getSubTag("CLIENTENROLL");
            service.setSignupViaClient(true);
            service.setSignupClientAcctNumReq(enrollTag.getBoolSubTag("ACCTREQUIRED", true));
        } else if (msgSet.hasSubTag("WEBENROLL")) {
            OFXTag enrollTag = msgSet.getSubTag("WEBENROLL");
            service.setSignupViaWeb(true);
            // Version 1 reads the web enrollment address from URL, and later versions read it from
            // URL2.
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

        service.setSignupCanChgUserInfo(msgSet.getBoolSubTag("CHGUSERINFO", false));
        service.setSignupAcctsAvail(msgSet.getBoolSubTag("AVAILACCTS", false));
        service.setSignupCanActivateAcct(msgSet.getBoolSubTag("CLIENTACTREQ", false));
        // PREAUTH is read only for version 2. Other versions keep the false value set at the top
        // of the method.
        if (version == 2) {
            service.setSignupCanPreauth(msgSet.getBoolSubTag("PREAUTH", false));
        }

    }

    private void setMessageSetCoreInfo(OFXTag msgSetCore, int messageType) {
        // A VER of 100 is stored as 1, so getMsgSetMsg builds "...V1" tag names for that set; a
        // missing VER also gives 1.
        int msgSetVersion = msgSetCore.getIntSubTag("VER", 1);
        if (msgSetVersion == 100) {
            msgSetVersion = 1; // v100 -> v1
        }
        service.setMsgSetVersion(messageType, msgSetVersion);
        // The URL stored here is what getMsgSetURL returns for every later request in this set.
        service.setMsgSetURL(messageType, msgSetCore.getUrlSubTag("URL", null));
        service.setMsgSetSecurity(messageType, msgSetCore.getStrSubTag("OFXSEC", ""));
        // TRANSPSEC defaults to true, while the other flags default to false.
        service.setMsgSetTransportSecure(messageType, msgSetCore.getBoolSubTag("TRANSPSEC", true));
        service.setMsgSetSignonRealm(messageType, msgSetCore.getStrSubTag("SIGNONREALM", ""));
        service.setMsgSetLanguage(messageType, msgSetCore.getStrSubTag("LANGUAGE", "ENG"));
        service.setMsgSetSyncMode(messageType, msgSetCore.getStrSubTag("SYNCMODE", "LITE"));
        service.setMsgSetRspnsFileErrors(messageType, msgSetCore.getBoolSubTag("RESPFILEER", false));
    }

    // ===============================================================
    // some utility methods
    // ===============================================================

    private OFXTag getINVACCTFROM(OnlineAccountProxy currentAccount) {
        // Besides building the tag, each ...ACCTFROM builder records the account under its
        // trimmed, lower-cased number, so " 12AB " is stored as "12ab". locateAccount uses the
        // same form to match replies.
        OFXTag acctFrom = new OFXTag("INVACCTFROM", null);
        acctFrom.addSubTag(new OFXTag("BROKERID", currentAccount.getOFXBrokerID()));
        acctFrom.addSubTag(new OFXTag("ACCTID", currentAccount.getOFXAccountNumber()));
        accountCache.put(currentAccount.getOFXAccountNumber().trim().toLowerCase(), currentAccount);
        return acctFrom;
    }

    @Override
    public String getFIID() {
        if (service == null) {
            return null;
        }
        // Example: FI org "My Bank" and FID "123" give "ofx:My+Bank:123", because URLEncoder turns
        // a space into '+'. extractTxn and extractBankTxn stamp this value on every downloaded
        // transaction.
        return "ofx:" + URLEncoder.encode(service.getFIOrg()) + ":"
                + URLEncoder.encode(service.getFIId());
    }

    private OFXTag getBANKACCTFROM(OnlineAccountProxy currentAccount, int msgSetVersion) {
        OFXTag acctFrom = new OFXTag("BANKACCTFROM", null);
        // BANKID carries the account's routing number, and BRANCHID is added only when the branch
        // is not blank.
        acctFrom.addSubTag(new OFXTag("BANKID", currentAccount.getOFXRoutingNumber()));
        String branchID = currentAccount.getOFXBranchID();
        if (!StringUtils.isBlank(branchID)) {
            acctFrom.addSubTag(new OFXTag("BRANCHID", branchID));
        }
        acctFrom.addSubTag(new OFXTag("ACCTID", currentAccount.getOFXAccountNumber()));
        accountCache.put(currentAccount.getOFXAccountNumber().trim().toLowerCase(), currentAccount);
        // Versions above 1 use the ACCTTYPE2 tag name, and version 1 uses ACCTTYPE.
        if (msgSetVersion > 1) {
            acctFrom.addSubTag(new OFXTag("ACCTTYPE2", currentAccount.getOFXAccountType()));
        } else {
            acctFrom.addSubTag(new OFXTag("ACCTTYPE", currentAccount.getOFXAccountType()));
        }
        return acctFrom;
    }

    private OFXTag getCCACCTFROM(OnlineAccountProxy currentAccount) {
        OFXTag acctFrom = new OFXTag("CCACCTFROM", null);
        acctFrom.addSubTag(new OFXTag("ACCTID", currentAccount.getOFXAccountNumber()));
        accountCache.put(currentAccount.getOFXAccountNumber().trim().toLowerCase(), currentAccount);
        String acctKey = currentAccount.getOFXAccountKey();
        // ACCTKEY is added only when the account has a non-blank key.
        if (!StringUtils.isBlank(acctKey)) {
            acctFrom.addSubTag(new OFXTag("ACCTKEY", acctKey));
        }
        return acctFrom;
    }

    private OFXTag getINCTRAN(long start, long end, boolean pendingTxns) {
        OFXTag incTran = new OFXTag("INCTRAN", null);
        // A non-zero start is moved back by startDateAdjustment days before it is formatted. With
        // an overlap of 3, the request starts three days before the last update, so those days are
        // covered again; with -1 it starts one day later.
        if (start != 0) {
            start = Util.convertIntDateToLong(Util.incrementDate(
                    Util.convertLongDateToInt(start), 0, 0, -startDateAdjustment)).getTime();
            // Services using short dates get YYYYMMDD, and all others get a full YYYYMMDDHHMMSS
            // timestamp.
            if (service != null && service.getUseShortDates()) {
                incTran.addSubTag(new OFXTag("DTSTART", OFXValue
                        .formatDateYYYYMMDD(new Date(start))));
            } else {
                incTran.addSubTag(new OFXTag("DTSTART", OFXValue
                        .formatDateYYYYMMDDHHMMSS(new Date(start))));
            }
        } else {
            // A zero start normally sends no DTSTART. Services that always send a date range get
            // the epoch, time 0, formatted as DTSTART.
            if (service != null && service.getAlwaysSendDateRange()) {
                if (service != null && service.getUseShortDates()) {
                    incTran.addSubTag(new OFXTag("DTSTART", OFXValue
                            .formatDateYYYYMMDD(new Date(start))));
                } else {
                    incTran.addSubTag(new OFXTag("DTSTART", OFXValue
                            .formatDateYYYYMMDDHHMMSS(new Date(start))));
                }
            }
        }
        // An end of 0 leaves out DTEND. getTransactions always passes 0, so the server chooses the
        // end of the range.
        if (end != 0) {
            if (service != null && service.getUseShortDates()) {
                incTran.addSubTag(new OFXTag("DTEND", OFXValue
                        .formatDateYYYYMMDD(new Date(end))));
            } else {
                incTran.addSubTag(new OFXTag("DTEND", OFXValue
                        .formatDateYYYYMMDDHHMMSS(new Date(end))));
            }
        }
        // INCLUDE carries the pendingTxns flag, which getTransactions always sets to true.
        incTran.addSubTag(new OFXTag("INCLUDE", OFXValue.formatBoolean(pendingTxns)));
        return incTran;
    }

    private OFXTransaction checkMsgStatusAndGetTxn(OFXTag msgRsTag,
                                                   OnlineAccountProxy currentAccount) {

        // Reads a TRNRS's STATUS and TRNUID, ties the reply to a pending request, reports any code
        // of non-zero severity, and returns an OFXTransaction holding the code.
        OFXTag statusTag = msgRsTag.getSubTag("STATUS");
        int statusCode = 0;
        int severity = 0;
        if (statusTag != null) {
            // A STATUS without a CODE gives -1. With no STATUS at all, both code and severity stay
            // 0 and nothing is reported.
            statusCode = statusTag.getIntSubTag("CODE", -1);
            severity = ofxInfo.getStatusSeverity(statusCode);
        }

        String txnID = msgRsTag.getStrSubTag("TRNUID", null);
        OFXTransaction txn = null;
        if (txnID != null) {
            // A TRNUID that matches a pending entry records this tag as its response.
            // createPayment and editPayment check exactly this as their acknowledgement.
            txn = (OFXTransaction) pendingTransactions.get(txnID);
            if (txn != null) {
                txn.setResponse(msgRsTag);
            }
        }
        // A reply that matches no pending entry still gets a new transaction object, so callers
        // can always read msgStatus.
        if (txn == null) {
            txn = new OFXTransaction(null, msgRsTag);
        }

        // For these three codes the cached credentials are dropped, so the next request reads them
        // again or asks the user instead of reusing them.
        if (statusCode == 15500 || statusCode == 15502 || statusCode == 15000) {
            // On this error, we clear the password from our service cache
            service.clearAuthenticationCache();
        }

        // Any non-zero severity ranked by ofxInfo is shown to the user. statusTag is non-null here
        // because severity is set only when it exists. A blank server MESSAGE falls back to
        // ofxInfo's text for the code.
        if (severity != 0) {
            String serverMsg = statusTag.getStrSubTag("MESSAGE", "").trim();
            if (StringUtils.isBlank(serverMsg)) {
                serverMsg = ofxInfo.getStatusMessage(statusCode);
            }
            addMessage(statusCode, serverMsg, null, currentAccount);
        }

        txn.msgStatus = statusCode;
        return txn;
    }

    private int checkMsgStatus(OFXTag msgRsTag, OnlineAccountProxy currentAccount) {
        // Same check as above for callers that need only the status code, not the transaction
        // object.
        OFXTransaction txn = checkMsgStatusAndGetTxn(msgRsTag, currentAccount);
        return txn.msgStatus;

    }

    // ===============================================================
    // business logic
    // ===============================================================

    @Override
    protected synchronized void initSecureServices() throws Exception {

        super.initSecureServices();
        if (service.needsFIProfileCheck()) {
            // updateFIProfile posts through sendMessage and never calls initSecureServices itself,
            // so the check cannot recurse.
            updateFIProfile();
        }
    }

    /**
     * Retrieves the transactions for the specified account starting at the account's last
     * update date, or all that the server gives when there is none.
     *
     * @param currentAccount The online account to be examined for download.
     */
    @Override
    public void getTransactions(OnlineAccountProxy currentAccount) throws Exception {

        // The last update date is the start; 0 (nothing downloaded yet) sends no start date.
        Date beginTxnDate = new Date(currentAccount.getOFXLastTxnUpdate());

        // The profile check runs before the account's message set, version and URL are read below.
        initSecureServices();

        // The account's message type picks the statement request: 5 builds a credit card request,
        // 6 an investment request, and anything else a bank request.
        int messageType = currentAccount.getAccountMsgType();
        int msgSetVersion = service.getMsgSetVersion(messageType);

        OFXAuthInfo auth = getAuthentication(messageType, currentAccount, null, true);

        OFXTag signonTag = buildSignonRQ(messageType, auth);
        if (signonTag == null) {
            return;
        }

        OFXTag rq = new OFXTag("OFX", null);

        rq.addSubTag(signonTag);

        OFXTag msgRq = getMsgSetMsg(messageType);
        OFXTag trnRq, stmtRq;

        if (messageType == 5) {
            trnRq = new OFXTag("CCSTMTTRNRQ");
            stmtRq = new OFXTag("CCSTMTRQ");
            stmtRq.addSubTag(getCCACCTFROM(currentAccount));
        } else if (messageType == 6) {
            // When the investment profile says transaction download is unsupported, the user gets
            // a message and nothing is sent.
            if (service.getInvstCanDownloadTxns() == false) {
                addMessage(-1, "Server doesn't support transaction download",
                        "olb_msg_set_not_supported", currentAccount);
                return;
            }
            trnRq = new OFXTag("INVSTMTTRNRQ");
            stmtRq = new OFXTag("INVSTMTRQ");
            stmtRq.addSubTag(getINVACCTFROM(currentAccount));
        } else {
            trnRq = new OFXTag("STMTTRNRQ");
            stmtRq = new OFXTag("STMTRQ", null);
            // The message-set version decides between ACCTTYPE and ACCTTYPE2 inside BANKACCTFROM.
            stmtRq.addSubTag(getBANKACCTFROM(currentAccount, msgSetVersion));
        }

        trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

        // A stored last-update time of 0 becomes a zero start, which getINCTRAN turns into no
        // DTSTART, or the epoch for services that always send a range.
        stmtRq.addSubTag(getINCTRAN(beginTxnDate.getTime(), 0, true));

        if (messageType == 6) {
            // The investment extras follow INCTRAN, and each flag is copied from the stored
            // investment profile.
            stmtRq.addSubTag(new OFXTag("INCOO", service.getInvstCanDownloadOOs()));
            OFXTag incPos = new OFXTag("INCPOS");
            incPos.addSubTag(new OFXTag("INCLUDE", service.getInvstCanDownloadPositions()));
            stmtRq.addSubTag(incPos);
            stmtRq.addSubTag(new OFXTag("INCBAL", service.getInvstCanDownloadBalances()));
        }

        trnRq.addSubTag(stmtRq);
        msgRq.addSubTag(trnRq);
        rq.addSubTag(msgRq);

        // The statement is posted to the URL stored for this account's message set. Without one,
        // the method throws.
        URL url = service.getMsgSetURL(messageType);
        if (url == null) {
            throw new Exception("URL for service unknown");
        }

        OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);

        // The statement handler for the reply finds the account through the accountCache entry
        // that the ...ACCTFROM builder above created.
        processDownloadedOFX(currentAccount, rs, auth);

    }

    public void processDownloadedOFX(InputStream ofxIn) throws Exception {
        // Parses a stream holding a complete OFX file and runs it through the same handlers, with
        // no account or credentials. Statements are then matched only by account number or by the
        // UI's choice.
        processDownloadedOFX(null, readResponse(ofxIn), null);
    }

    private void processDownloadedOFX(OnlineAccountProxy currentAccount, OFXTag response,
                                      OFXAuthInfo authInfo) throws Exception {

        // The first pass handles only security list sets. Securities are therefore matched through
        // the UI before any investment statement in the same reply is read.
        for (int i = 0; i < response.getSubTagCount(); i++) {
            OFXTag msgs = response.getSubTag(i);
            String tagName = msgs.getName().toUpperCase();
            if (!tagName.startsWith("SECLIST")) {
                continue;
            }
            OFXResponseHandler handler = responseHandlers.get(tagName);
            if (handler == null) {
                LOG.log(() -> "Unhandled OFX message set: "+tagName);
            } else {
                handler.setContext(currentAccount, service, authInfo);
                // A handler that returns false stops the whole reply, and any message sets after
                // it go unprocessed. In this file that is SignonRSHandler on a severity-2 status.
                if (handler.handleResponseTag(msgs) == false) {
                    return;
                }
            }
        }

        // The second pass handles every other set in document order and skips the security lists
        // already done.
        for (int i = 0; i < response.getSubTagCount(); i++) {
            OFXTag msgs = response.getSubTag(i);
            String tagName = msgs.getName().toUpperCase();
            if (tagName.startsWith("SECLIST")) {
                continue;
            }
            OFXResponseHandler handler = responseHandlers.get(tagName);
            if (handler == null) {
                // Unknown sets are logged on the general logger here, while the first pass used
                // the OFX logger.
                AppDebug.ALL.log("Unhandled OFX message set: "+tagName);
            } else {
                handler.setContext(currentAccount, service, authInfo);
                if (handler.handleResponseTag(msgs) == false) {
                    return;
                }
            }
        }

    }

  /**
   * Extracts an OnlineTxn from an investment or bank transaction tag.
   * Returns null for tags that aren't recognized.
   **/
  private OnlineTxn extractTxn(OnlineAccountProxy account, OnlineTxnList txnList, OFXTag txnTag) {
    OnlineTxn    otxn   = txnList.newTxn();

    // Every result carries the FIID, the original tag text and the tag name as its OFX type. The
    // INVBANKTRAN and STMTTRN cases replace this object with the one extractBankTxn returns.
    otxn.setFIID(getFIID());
    otxn.setOriginalForm(txnTag.toString());
    otxn.setOFXTxnType(txnTag.getName());
    CurrencyType invstCurr = account.getCurrency(); // amounts are taken to be in the account's currency

    if (txnTag.hasName("INVBANKTRAN")) {
      // bank txn that was done by a broker as part of account management
      otxn = extractBankTxn(txnList, txnTag.getSubTag("STMTTRN"), account.getCurrency());
      if (otxn != null) {
        otxn.setInvestTxnType("bank");
        otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
      }
    }
    else if (txnTag.hasName("TRANSFER")) {
      // transfer of a position in or out of an account
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      // A transfer moves a position in or out: units, unit price, cost basis, direction and
      // purchase date come from the TRANSFER tag itself.
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setInvestTxnType("xfr");
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(txnTag.getStrSubTag("UNITPRICE", null));
      otxn.setAvgCostBasis(txnTag.getAmountSubTag("AVGCOSTBASIS", 0L, invstCurr));
      otxn.setTransferDirection(txnTag.getStrSubTag("TFERACTION", null));
      otxn.setPositionType(txnTag.getStrSubTag("POSTYPE", null));
      // A missing or unparsable DTPURCHASE becomes 0.
      otxn.setDatePurchasedInt(dtFmt.parseDateInt(txnTag.getStrSubTag("DTPURCHASE", null), 0));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    }
    else if (txnTag.hasName("SPLIT")) {
      // stock split: the ratio may be given as OLDUNITS/NEWUNITS or as NUMERATOR/DENOMINATOR
      otxn.setInvestTxnType("split");

      // A split has no INVTRAN read here, so it gets no FITID, memo or dates, only the ratio
      // fields and any fractional cash.
      otxn.setStockSplitOldUnits(txnTag.getStrSubTag("OLDUNITS", null));
      otxn.setStockSplitNewUnits(txnTag.getStrSubTag("NEWUNITS", null));
      otxn.setStockSplitNumerator(txnTag.getStrSubTag("NUMERATOR", null));
      otxn.setStockSplitDenominator(txnTag.getStrSubTag("DENOMINATOR", null));

      otxn.setStockSplitExtraCash(txnTag.getStrSubTag("FRACCASH", null));
    }
    else if (txnTag.hasName("SELLSTOCK") ||
             txnTag.hasName("SELLOTHER") ||
             txnTag.hasName("SELLOPT") ||
             txnTag.hasName("SELLMF") ||
             txnTag.hasName("SELLDEBT") ) {
      // sales
      otxn.setInvestTxnType("sell");
      // The shared sale details sit inside INVSELL, while fields specific to each sale kind are
      // read from the outer tag.
      OFXTag sellTag = txnTag.getSubTag("INVSELL");
      extractInvestTxn(sellTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(sellTag.getSubTag("SECID"), otxn);
      otxn.setNumShares(sellTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(sellTag.getStrSubTag("UNITPRICE", null));
      otxn.setMarkDown(sellTag.getStrSubTag("MARKDOWN", null));
      // Money amounts are parsed in the account's currency, and a missing one becomes 0.
      otxn.setCommission(sellTag.getAmountSubTag("COMMISSION", 0L, invstCurr));
      otxn.setTaxes(sellTag.getAmountSubTag("TAXES", 0L, invstCurr));
      otxn.setFees(sellTag.getAmountSubTag("FEES", 0L, invstCurr));
      otxn.setLoad(sellTag.getAmountSubTag("LOAD", 0L, invstCurr));
      otxn.setWitholding(sellTag.getAmountSubTag("WITHHOLDING", 0L, invstCurr));
      otxn.setTaxExempt(sellTag.getBoolSubTag("TAXEXEMPT", false));
      otxn.setTotalAmount(sellTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setGain(sellTag.getAmountSubTag("GAIN", 0L, invstCurr));
      otxn.setSubAccountFund(sellTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setSubAccountType(sellTag.getStrSubTag("SUBACCTSEC", null));
      if (txnTag.hasName("SELLSTOCK")) {
          // Stocks and mutual funds take their sell type from SELLTYPE, and options take it from
          // OPTSELLTYPE below.
          otxn.setSellType(txnTag.getStrSubTag("SELLTYPE", null));
      }
      if (txnTag.hasName("SELLOPT")) {
          // options carry their sell type in OPTSELLTYPE
          otxn.setSellType(txnTag.getStrSubTag("OPTSELLTYPE", null));
          otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT", null));
          otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
          otxn.setRelatedTradeType(txnTag.getStrSubTag("RELTYPE", null));
          otxn.setSecuredOption(txnTag.getStrSubTag("SECURED", null));
      }
      if (txnTag.hasName("SELLMF")) {
          otxn.setSellType(txnTag.getStrSubTag("SELLTYPE", null));
          otxn.setAvgCostBasis(txnTag.getAmountSubTag("AVGCOSTBASIS", 0L, invstCurr));
          otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
      }
      if (txnTag.hasName("SELLDEBT")) {
          otxn.setSellReason(txnTag.getStrSubTag("SELLREASON", null));
          // Debt sales add the reason and the accrued interest.
          otxn.setAccruedInterest(txnTag.getAmountSubTag("ACCRDINT", 0L, invstCurr));
      }
    }
    else if (txnTag.hasName("RETOFCAP")) {
      // return of capital
      otxn.setInvestTxnType("div");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
    }
    else if (txnTag.hasName("REINVEST")) {
      // A reinvestment is stored as a dividend with the reinvest flag set, plus the units and
      // price bought with it.
      otxn.setInvestTxnType("div");
      otxn.setReinvest(true);
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(txnTag.getStrSubTag("UNITPRICE", null));
      otxn.setCommission(txnTag.getAmountSubTag("COMMISSION", 0L, invstCurr));
      otxn.setTaxes(txnTag.getAmountSubTag("TAXES", 0L, invstCurr));
      otxn.setFees(txnTag.getAmountSubTag("FEES", 0L, invstCurr));
      otxn.setLoad(txnTag.getAmountSubTag("LOAD", 0L, invstCurr));
      otxn.setTaxExempt(txnTag.getBoolSubTag("TAXEXEMPT", false));
    }
    else if (txnTag.hasName("MARGININTEREST")) {
      // Margin interest is stored as an incoming transfer of TOTAL with no security.
      otxn.setInvestTxnType("xfr");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      otxn.setTransferDirection("IN");
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    }
    else if (txnTag.hasName("JRNLSEC")) {
        // Journal entries get the literal type string "null" and record the units moved between
        // the SUBACCTFROM and SUBACCTTO subaccounts.
        otxn.setInvestTxnType("null");
        extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
        extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
        otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
        // journal entries are recorded without a cost
        otxn.setSharePrice("0.0");
        otxn.setTotalAmount(0);
        otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO", ""));
        otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM", ""));
    }
    else if (txnTag.hasName("JRNLFUND")) {
        // Cash journals record only the subaccounts, with a total of zero.
        otxn.setInvestTxnType("null");
        extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
        otxn.setTotalAmount(0);
        otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO", ""));
        otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM", ""));
    }
    else if (txnTag.hasName("INVEXPENSE")) {
      // Expenses and income both carry TOTAL and subaccounts; income also records whether it is
      // tax exempt, the withholding and the INCOMETYPE.
      otxn.setInvestTxnType("miscexp");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    }
    else if (txnTag.hasName("INCOME")) {
      otxn.setInvestTxnType("miscinc");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setTaxExempt(txnTag.getBoolSubTag("TAXEXEMPT", false));
      otxn.setWitholding(txnTag.getAmountSubTag("WITHHOLDING", 0L, invstCurr));
      otxn.setIncomeType(txnTag.getStrSubTag("INCOMETYPE", null));
    }
    else if (txnTag.hasName("CLOSUREOPT")) {
      // Option closures record the action, units, contract size, related trade and gain, and also
      // use the literal type "null".
      otxn.setInvestTxnType("null");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setOptionAction(txnTag.getStrSubTag("OPTACTION", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT", null));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
      otxn.setGain(txnTag.getAmountSubTag("GAIN", 0L, invstCurr));
    }
    else if (txnTag.hasName("BUYSTOCK") ||
             txnTag.hasName("BUYOTHER") ||
             txnTag.hasName("BUYOPT") ||
             txnTag.hasName("BUYMF") ||
             txnTag.hasName("BUYDEBT") ) {
      otxn.setInvestTxnType("buy");
      // Purchases mirror sales, with the shared details inside INVBUY and the kind-specific fields
      // on the outer tag.
      OFXTag buyTag  = txnTag.getSubTag("INVBUY");
      extractInvestTxn(buyTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(buyTag.getSubTag("SECID"), otxn);
      otxn.setNumShares(buyTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(buyTag.getStrSubTag("UNITPRICE", null));
      otxn.setMarkUp(buyTag.getStrSubTag("MARKUP", null));
      otxn.setCommission(buyTag.getAmountSubTag("COMMISSION", 0L, invstCurr));
      otxn.setTaxes(buyTag.getAmountSubTag("TAXES", 0L, invstCurr));
      otxn.setFees(buyTag.getAmountSubTag("FEES", 0L, invstCurr));
      otxn.setLoad(buyTag.getAmountSubTag("LOAD", 0L, invstCurr));
      otxn.setTotalAmount(buyTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setSubAccountFund(buyTag.getStrSubTag("SUBACCTFUND", null));
      otxn.setSubAccountType(buyTag.getStrSubTag("SUBACCTSEC", null));
      if (txnTag.hasName("BUYSTOCK")) {
        // Stocks and mutual funds use BUYTYPE and options use OPTBUYTYPE, while debt adds accrued
        // interest.
        otxn.setBuyType(txnTag.getStrSubTag("BUYTYPE", null));
      } else if (txnTag.hasName("BUYOPT")) {
        otxn.setBuyType(txnTag.getStrSubTag("OPTBUYTYPE", null));
        otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT", null));
      } else if (txnTag.hasName("BUYMF")) {
        otxn.setBuyType(txnTag.getStrSubTag("BUYTYPE", null));
        otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID", null));
      } else if (txnTag.hasName("BUYDEBT")) {
        otxn.setAccruedInterest(txnTag.getAmountSubTag("ACCRDINT", 0L, invstCurr));
      }
    } else if (txnTag.hasName("STMTTRN")) {
      // it looks like there's a plain bank transaction in the investment section. 
      return extractBankTxn(txnList, txnTag, account.getCurrency());
    }
    else {
      // The DTSTART and DTEND children of a transaction list arrive here too. Like any other
      // unknown tag they are logged and return null, and processTransactionList skips them.
      AppDebug.ALL.log("Ignoring extraneous OFX tag: " + txnTag);
      otxn     = null;
    }
    return otxn;
  }

  private void processStatementResponse(OFXTag stmtRS, OnlineAccountProxy account)
  {
    if (account == null) {
      // Without an account the statement is dropped and the UI is not notified.
      LOG.log(() -> "No account selected for statement");
      return;
    } else {
      LOG.log(() -> " reading statement for " + account);
    }
    
    // get the currency for this account
    CurrencyType curr = account.getCurrency();
    // get the balance information
    OFXTag ledgerBal = stmtRS.getSubTag("LEDGERBAL");
    // A missing ledger balance stores 0 as both amount and date.
    if (ledgerBal == null) {
      // no ledger balance available
      account.setOnlineLedgerBalance(0, 0);
    } else {
      // A bad DTASOF is logged and leaves the old balance in place, because the amount is only
      // stored together with a parsed date.
      try {
        account.setOnlineLedgerBalance(ledgerBal.getAmountSubTag("BALAMT", 0L, curr), (dtFmt.parseDate(ledgerBal.getStrSubTag("DTASOF", "").trim())).getTime());
      } catch (Exception e) {
        AppDebug.ALL.log("Invalid date tag: " + ledgerBal.getStrSubTag("DTASOF", ""));
      }
    }
    OFXTag availBal = stmtRS.getSubTag("AVAILBAL");
    // A missing available balance also stores 0 for amount and date; a bad date leaves it
    // unchanged.
    if (availBal == null) {
        // no available balance
        account.setOnlineAvailBalance(0, 0);
    } else {
      try {
        account.setOnlineAvailBalance(availBal.getAmountSubTag("BALAMT", 0L, curr), (dtFmt.parseDate(availBal.getStrSubTag("DTASOF", "").trim())).getTime());
      } catch (Exception e) {
        AppDebug.ALL.log("Invalid date tag: " + availBal.getStrSubTag("DTASOF", ""));
      }
    }
    // process the txns
    OFXTag trnList = stmtRS.getSubTag("BANKTRANLIST");
    // A statement without a transaction list still updates the balances and notifies the UI.
    if (trnList != null) {
      LOG.log(" processing transaction list");
      processTransactionList(trnList, account);
    }
    // The UI is told about every statement that reached this point.
    ui.receivedStatement(account);
  }

  private void processTransactionList(OFXTag trnList, OnlineAccountProxy account) {
    LOG.log(() -> "reading transaction list for " + account);
    OnlineService svc         = service;
    long           stmtEndDate;

    // DTEND, or 0 when it is missing, becomes the account's new last-update date, and the next
    // getTransactions starts from it.
    stmtEndDate = trnList.getDateSubTag("DTEND",   dtFmt, 0);
    int            ignoreTxnsBeforeInt = 0;
    // Only services with this flag filter by the list's DTSTART. A missing DTSTART leaves the
    // limit at 0, so nothing is skipped.
    if (svc != null && svc.getIgnoreTxnsBeforeLastUpdate()) {
      // we don't actually care about the start date unless the account is set to ignore
      // txns before the last update date
      long startDate = trnList.getDateSubTag("DTSTART", dtFmt, 0);
      // Util converts the start to the same int date form that OnlineTxn.getDate returns, so the
      // comparison below works on like values.
      ignoreTxnsBeforeInt = startDate > 0 ? Util.convertLongDateToInt(startDate) : 0;
    }
    // New transactions go into the account's list of downloaded transactions.
    OnlineTxnList  txnList      = account.getDownloadedTxns();
    long           lastPostDate = -1;
    for (int i=0; i<trnList.getSubTagCount(); i++) {
      OFXTag stmtTrn = trnList.getSubTag(i);
      if (stmtTrn == null) {
        continue;
      }
      // Null results from unknown tags or rejected corrections are skipped by the checks below.
      OnlineTxn otxn = extractTxn(account, txnList, stmtTrn);
      // Transactions skipped here are also left out of lastPostDate, because the continue comes
      // before the update below.
      if (otxn != null && otxn.getDate() < ignoreTxnsBeforeInt) {
        // don't report this one if the account only wants txns after
        // the last update
        continue;
      }
      if (otxn != null) {
         txnList.addNewTxn(otxn);
      }
      // remember the most recent transaction posted date
      if (otxn != null && (lastPostDate == -1 || otxn.getDatePosted()>lastPostDate)) {
        lastPostDate = otxn.getDatePosted();
      }
    }
    // Example: with DTEND missing and transactions posted at times 100 and 250, the last update
    // becomes 250. With neither a DTEND nor a posted date, the stored value is not changed.
    if (stmtEndDate > 0) {
      account.setOFXLastTxnUpdate(stmtEndDate);
    } else if (lastPostDate > 0) {
      account.setOFXLastTxnUpdate(lastPostDate);
    }
  }
  
  public static void main(String argv[]) {
      // Prints the CUSIP check result for each command-line argument.
      for (int i=0; i<argv.length; i++) {
          System.out.println(" cusip: "+argv[i]+": "+checkSecurityID("CUSIP", argv[i]));
      }
  }
  
  /**
   * Check to make sure that this is a valid security ID, if possible. Only
   * CUSIPs are checked; any other type is accepted as is.
  **/
  private static boolean checkSecurityID(String type, String id) {
      // A type other than CUSIP, including a null type, is accepted without checking.
      if (type==null || !type.equalsIgnoreCase("cusip")) {
          return true;
      }
      // A null ID or one shorter than eight characters fails.
      if (id==null || id.length()<8) {
          return false;
      }
      // Luhn-style sum over the first eight characters: digits keep their value, letters count
      // from A=10, odd positions are doubled, and the digits of each result are added. Example
      // "1234ABCD8": 1, 4, 3 and 8 give 16, then A adds 1, B (22) adds 4, C (12) adds 3 and D (26)
      // adds 8, for 32. 32 mod 10 is 2, so the check digit is 10 - 2 = 8.
      int sum  = 0;
      for (int i=0; i<8; i++) {
          char c = id.charAt(i);
          // The first four characters must be digits, and the next four may be digits or
          // upper-case letters.
          if (i<4 && !Character.isDigit(c)) {
              return false;
          }
          if (i>=4 && !Character.isDigit(c) && !Character.isUpperCase(c)) {
              return false;
          }
          int d = Character.isDigit(c) ? (c-'0') : ((c-'A')+10);
          if (i%2 != 0) {
              d *= 2;
          }
          sum += d/10 + d%10;
      }
      // A remainder of 0 gives check digit 0 rather than 10.
      sum = sum%10;
      if (sum != 0) {
          sum = 10-sum;
      }
      char checkChar = (char) (sum+'0');
      // The check digit is compared with the ID's last character, whatever the ID's length. For an
      // eight-character ID that character is also part of the sum.
      return (checkChar==id.charAt(id.length()-1));
  }
  
  /**
   * Returns true if it detected a sec ID, false otherwise
   **/
  private boolean extractSecurityInfo(OFXTag secID, OnlineTxn txn) {
      // Without a SECID nothing is set on the transaction and the result is false.
      if (secID == null) {
          return false;
      }
      String id = secID.getStrSubTag("UNIQUEID", null);
      String idType = secID.getStrSubTag("UNIQUEIDTYPE", null);
      // some brokerages provide broken check digits. I'll pass the ID
      // anyway and append -broken to the id type so the user can at
      // least see what the brokerage gave us
      if (!checkSecurityID(idType, id)) {
          // An ID that fails the check is kept as received, and its type gets "-broken" appended,
          // such as "CUSIP-broken".
          idType = idType+"-broken";
      }
      txn.setSecurityID(id);
      txn.setSecurityIDType(idType);
      return true;
  }
  
  /**
   * Truncates a transaction ID to the service's maximum FITID length, if
   * the service sets one.
   **/
  private final String truncateIDString(String idString) {
      // Example: with a limit of 10, a 14-character FITID keeps its first 10 characters. A limit
      // of 0 or less, or no service, leaves the ID whole.
      if (idString==null) return idString;
      if (service != null) {
          int maxTxnIDChars = service.getMaxFITIDLength();
          if (maxTxnIDChars > 0 && idString.length()>maxTxnIDChars) {
             idString = idString.substring(0, maxTxnIDChars);
          }
      }
      return idString;
  }
  
  private boolean extractInvestTxn(OFXTag invTran, OnlineTxn txn) {
    // Without an INVTRAN or its FITID nothing is set; callers ignore the false result and fill in
    // the other fields anyway.
    if (invTran == null) return false;
    if (!invTran.hasSubTag("FITID")) return false;
    txn.setFITxnId(truncateIDString(invTran.getStrSubTag("FITID", null)));
    // MEMO2 is preferred over MEMO, the value is trimmed, and an empty string is stored when both
    // are missing.
    txn.setMemo(invTran.getStrSubTag("MEMO2", invTran.getStrSubTag("MEMO", "")).trim());

    // DTTRADE becomes the date initiated and DTSETTLE the date posted. A bad value is only logged
    // and leaves that date unset.
    if (invTran.hasSubTag("DTTRADE")) {
      try {
        txn.setDateInitiated((dtFmt.parseDate(invTran.getStrSubTag("DTTRADE", "").trim())).getTime());
      } catch (Exception e) {
        AppDebug.ALL.log("Invalid date tag: " + invTran.getStrSubTag("DTTRADE", ""));
      }
    }
    if (invTran.hasSubTag("DTSETTLE")) {
      try {
        txn.setDatePosted((dtFmt.parseDate(invTran.getStrSubTag("DTSETTLE", "").trim())).getTime());
      } catch (Exception e) {
        AppDebug.ALL.log("Invalid date tag: " + invTran.getStrSubTag("DTSETTLE", ""));
      }
    }
    return true;
  }

    private OnlineTxn extractBankTxn(OnlineTxnList txnList, OFXTag stmtTrn, CurrencyType curr) {
        if (stmtTrn == null)
            return null;
        // Only tags that are present are applied, so fields without a tag keep whatever newTxn
        // gave them.
        OnlineTxn otxn = txnList.newTxn();
        otxn.setFIID(getFIID());
        otxn.setOriginalForm(stmtTrn.toString());
        if (stmtTrn.hasSubTag("FITID"))
            otxn.setFITxnId(truncateIDString(stmtTrn.getStrSubTag("FITID", "").trim()));
        // DTUSER is the date initiated, DTPOSTED the date posted and DTAVAIL the date available.
        // Each parse failure is only logged.
        if (stmtTrn.hasSubTag("DTUSER")) {
            try {
                otxn.setDateInitiated(dtFmt.parseDate(stmtTrn.getStrSubTag("DTUSER", "").trim()).getTime());
            } catch (Exception e) {
                AppDebug.ALL.log("Invalid date tag: " + stmtTrn.getStrSubTag("DTUSER", ""));
            }
        }
        if (stmtTrn.hasSubTag("DTPOSTED")) {
            try {
                otxn.setDatePosted(dtFmt.parseDate(stmtTrn.getStrSubTag("DTPOSTED", "").trim()).getTime());
            } catch (Exception e) {
                AppDebug.ALL.log("Invalid date tag: " + stmtTrn.getStrSubTag("DTPOSTED", ""));
            }
        }
        if (stmtTrn.hasSubTag("DTAVAIL")) {
            try {
                otxn.setDateAvailable(dtFmt.parseDate(stmtTrn.getStrSubTag("DTAVAIL", "").trim()).getTime());
            } catch (Exception e) {
                AppDebug.ALL.log("Invalid date tag: " + stmtTrn.getStrSubTag("DTAVAIL", ""));
            }
        }
        if (stmtTrn.hasSubTag("TRNTYPE"))
            otxn.setTxnType(stmtTrn.getStrSubTag("TRNTYPE", "").trim());
        if (stmtTrn.hasSubTag("TRNAMT"))
            otxn.setAmount(stmtTrn.getAmountSubTag("TRNAMT", 0L, curr));
        if (stmtTrn.hasSubTag("CORRECTFITID"))
            otxn.setCorrectedFITxnID(stmtTrn.getStrSubTag("CORRECTFITID", null).trim());
        // Only REPLACE and DELETE are accepted. Any other correction action drops the whole
        // transaction by returning null.
        if (stmtTrn.hasSubTag("CORRECTACTION")) {
            String actionStr = stmtTrn.getStrSubTag("CORRECTACTION", "").trim();
            if (actionStr.equals("REPLACE"))
                otxn.setCorrectionAction(OnlineTxn.CORRECTION_REPLACE);
            else if (actionStr.equals("DELETE"))
                otxn.setCorrectionAction(OnlineTxn.CORRECTION_DELETE);
            else {
                LOG.log(() -> ("Ignoring unknown correction type: \"" + actionStr + "\"!!!!"));
                return null;
            }
        }
        // For pairs such as SVRTID and SVRTID2, MEMO and MEMO2, or PAYEEID and PAYEEID2, the
        // second tag is applied later and wins when both are present.
        if (stmtTrn.hasSubTag("SVRTID"))
            otxn.setServerTxnID(stmtTrn.getStrSubTag("SVRTID", "").trim());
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
        // Payee details go straight into the transaction, which serves as the payee record here,
        // and PAYEE2 overrides PAYEE.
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
        // TRNAMT is read in the CURSYM currency, or the account's own when CURSYM is missing, and
        // multiplied by CURRATE, which is 1 when missing. For example, TRNAMT 10.00 at CURRATE 1.5
        // stores 15.00 in the account's currency and replaces the amount set above. An unknown
        // CURSYM falls back to parsing TRNAMT as a plain decimal.
        if (stmtTrn.hasSubTag("CURRENCY")) {
            OFXTag currTag = stmtTrn.getSubTag("CURRENCY");
            CurrencyType otherCurr = curr.getBook().getCurrencies().getCurrencyByIDString(currTag.getStrSubTag("CURSYM", curr.getIDString()));
            double exchangeRate = StringUtils.parseRate(currTag.getStrSubTag("CURRATE", "1"), 1.0, '.');
            double foreignAmt;
            if (otherCurr == null) {
                foreignAmt = StringUtils.parseDouble(stmtTrn.getStrSubTag("TRNAMT", "0"), 0.0, '.');
            } else {
                foreignAmt = otherCurr.getDoubleValue(stmtTrn.getAmountSubTag("TRNAMT", 0L, otherCurr));
            }
            otxn.setAmount(curr.getLongValue(foreignAmt * exchangeRate));
        }
        // CURRENCY2 is only logged and does not change the amount.
        if (stmtTrn.hasSubTag("CURRENCY2"))
            LOG.log(() -> ("Transaction has alternate currency2: \"" + stmtTrn.getStrSubTag("CURRENCY2", "") + "\""));
        return otxn;
    }

    @Override
    public void removePayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
        // A null payee is ignored without any request.
        if (payee == null)
            return;
        String payeeListID = payee.getPayeeListID();
        // The server addresses payees by list ID, so a payee without one cannot be deleted.
        if (payeeListID == null)
            throw new Exception("Unable to delete payee - no list ID");
        initSecureServices();
        OFXTag payeeDelRq = new OFXTag("PAYEEDELRQ");
        payeeDelRq.addSubTag(new OFXTag("PAYEELSTID", payeeListID));
        OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
        bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        bpTrnRq.addSubTag(payeeDelRq);
        // The delete is sent inside a payee sync, so the same reply refreshes the local list.
        // BillRSHandler removes the payee when it sees PAYEEDELRS.
        syncPayeeList(acct, bpTrnRq, false);
    }

    @Override
    public void modifyPayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
        if (payee == null) {
            return;
        }
        String payeeListID = payee.getPayeeListID();
        if (payeeListID == null) {
            throw new Exception("Unable to modify payee - no list ID");
        }
        initSecureServices();
        OFXTag payeeModRq = new OFXTag("PAYEEMODRQ");
        payeeModRq.addSubTag(new OFXTag("PAYEELSTID", payeeListID));
        // The payee and destination tags are always built with the version 1 names, whatever the
        // bill-pay set's version.
        payeeModRq.addSubTag(getPayeeTag(1, payee));
        if (payee.getHasBankAcctTo())
            payeeModRq.addSubTag(getBankAcctToTag(1, payee));
        String[] payeeAccts = payee.getAccountNums();
        AppDebug.ALL.log("Got Payee accounts: " + (payeeAccts == null ? 0 : payeeAccts.length));
        // Each non-blank customer account number becomes a PAYACCT after the payee details, and
        // blank ones are skipped.
        for (int i = 0; payeeAccts != null && (i < payeeAccts.length); i++) {
            String payeeAccount = payeeAccts[i];
            AppDebug.ALL.log("acct: " + payeeAccount);
            if (!StringUtils.isBlank(payeeAccount))
                payeeModRq.addSubTag(new OFXTag("PAYACCT", payeeAccount));
        }
        OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
        bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        bpTrnRq.addSubTag(payeeModRq);
        // The modify request is sent inside a payee sync, and BillRSHandler updates the local
        // payee from PAYEEMODRS.
        syncPayeeList(acct, bpTrnRq, false);
    }

    @Override
    public void createPayee(OnlineAccountProxy acct, OnlinePayee payee)
            throws Exception {
        if (payee == null) {
            return;
        }
        String payeeListID = payee.getPayeeListID();
        // A payee that already has a list ID exists on the server, so creating it again is
        // refused.
        if (payeeListID != null) {
            throw new Exception("Unable to create payee - it already has a list ID");
        }
        initSecureServices();
        OFXTag payeeRq = new OFXTag("PAYEERQ");
        String payeeID = payee.getPayeeID();
        // A known payee ID is sent on its own. Otherwise the full version 1 name and address are
        // sent, plus the bank destination when there is one.
        if (!StringUtils.isBlank(payeeID)) {
            payeeRq.addSubTag(new OFXTag("PAYEEID", payeeID));
        } else {
            payeeRq.addSubTag(getPayeeTag(1, payee));
            if (payee.getHasBankAcctTo())
                payeeRq.addSubTag(getBankAcctToTag(1, payee));
        }
        OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
        bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        bpTrnRq.addSubTag(payeeRq);
        String[] payeeAccts = payee.getAccountNums();
        // The PAYACCT tags are added to PAYEERQ after it was attached to the transaction tag;
        // since it is the same object, they still go out in the request.
        for (int i = 0; payeeAccts != null && (i < payeeAccts.length); i++) {
            String payeeAccount = payeeAccts[i];
            if (!StringUtils.isBlank(payeeAccount))
                payeeRq.addSubTag(new OFXTag("PAYACCT", payeeAccount));
        }
        syncPayeeList(acct, bpTrnRq, false);
    }

    /**
     * Low-level payee list sync command -- just a naked sync
     */
    @Override
    public void syncPayeeList(OnlineAccountProxy acct) throws Exception {
        initSecureServices();
        // Runs the profile check before the naked sync; the private overload does not do that
        // itself.
        syncPayeeList(acct, null, false);
    }

    /**
     * @param payeeRequestTag the payee request OFX tag (ex. PAYEEMODRQ) to include in the sync
     *                        message (null to do just a naked sync)
     */
    private void syncPayeeList(OnlineAccountProxy account, OFXTag payeeRequestTag, boolean resync) throws Exception {
        int messageType = 9;
        OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
        // No credentials means no request is sent.
        OFXTag signonTag = buildSignonRQ(messageType, auth);
        if (signonTag == null)
            return;
        int msgSetVersion = service.getMsgSetVersion(9);
        // Build request
        OFXTag rq = new OFXTag("OFX", null);
        rq.addSubTag(signonTag);
        OFXTag bpMsgRq = getMsgSetMsg(messageType);
        rq.addSubTag(bpMsgRq);
        OFXTag payeeSyncRq = new OFXTag("PAYEESYNCRQ");
        bpMsgRq.addSubTag(payeeSyncRq);
        String token = service.getPayeeListSyncToken(account);
        if ((token == null) || token.equals("-1"))
            resync = true;
        // A refresh empties the local payee list before sending, so the list is rebuilt entirely
        // from the reply.
        if (resync) {
            OnlinePayeeList payees = service.getPayees(account);
            payees.clearAllPayees();
            payeeSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
        } else if (msgSetVersion == 2)
            payeeSyncRq.addSubTag(new OFXTag("TOKEN2", token));
        else
            payeeSyncRq.addSubTag(new OFXTag("TOKEN", token));
        // REJECTIFMISSING is always false for payee syncs.
        payeeSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(false)));
        if (payeeRequestTag != null)
            payeeSyncRq.addSubTag(payeeRequestTag);
        // Send request
        URL url = service.getMsgSetURL(9);
        if (url == null)
            throw new Exception("URL for bill payment service unknown");
        // Bill-pay requests use useBillingFileUIDs for the file UID headers.
        processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useBillingFileUIDs), auth);
    }

    // Updates just the info from a PAYEE OFX tag.  If either argument is null a warning is logged.
    private void updatePayeeInfo(OFXTag payee, OnlinePayeeInterface oPayee) {
        if (payee == null || oPayee == null) {
            // A null on either side only logs a warning, and nothing is changed.
            AppDebug.ALL.log("warning: null payee object: payee=" + oPayee + "; ofx=" + payee);
            return;
        }
        // Every field is overwritten, so a tag missing from the reply clears the stored value to
        // null.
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
     * If a PAYEELSTID2 tag is found, but we don't have any payee with that ID, one will be created
     * and added to the payee list.
     *
     * @param payeeRS a Payee response tag (ex. PAYEEMODRS, PAYEEDELRS)
     */
    private OnlinePayee updatePayeeFromResponse(OnlineAccountProxy account, OFXTag payeeRS, boolean isPayeeResponse) {
        OnlinePayeeList payeeList = service.getPayees(account);
        // The payee is found by PAYEELSTID2, then PAYEELSTID, then the empty string.
        String payeeListID = payeeRS.getStrSubTag("PAYEELSTID2", null);
        if (payeeListID == null)
            payeeListID = payeeRS.getStrSubTag("PAYEELSTID", "");
        OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);
        boolean isNewPayee = false;
        // An unknown list ID creates a new payee. It is marked usable for PAYEERS and PAYEEMODRS
        // replies, and not usable when handleNewPayment calls with a PMTINFO.
        if (oPayee == null) {
            isNewPayee = true;
            oPayee = payeeList.newPayee();
            oPayee.setIsPayeeUsable(isPayeeResponse);
        }
        oPayee.setPayeeListID(payeeListID);
        // update payee info
        OFXTag payee = payeeRS.getSubTag("PAYEE2");
        // fall back to the PAYEE tag
        if (payee == null)
            payee = payeeRS.getSubTag("PAYEE");
        // PAYEE2 is preferred and PAYEE is the fallback. Without either, the name and address stay
        // as they were.
        if (payee != null)
            updatePayeeInfo(payee, oPayee);
        // BANKACCTTO2 is preferred. When neither destination tag is present, updateBankAcctToInfo
        // marks the payee as having no bank destination.
        if (payeeRS.hasSubTag("BANKACCTTO2"))
            updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO2"), oPayee);
        else
            updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO"), oPayee);
        if (payeeRS.hasSubTag("EXTDPAYEE"))
            updateExtdPayeeInfo(payeeRS.getSubTag("EXTDPAYEE"), oPayee);
        // All PAYACCT children, in order, replace the payee's account numbers, and none gives an
        // empty array.
        Vector accts = new Vector();
        for (int i = 0; i < payeeRS.getSubTagCount(); i++) {
            OFXTag payeeST = payeeRS.getSubTag(i);
            if (payeeST.hasName("PAYACCT"))
                accts.addElement(payeeST.getStrValue());
        }
        String[] acctnums = new String[accts.size()];
        accts.copyInto(acctnums);
        oPayee.setAccountNums(acctnums);
        // New payees join the list only after all their fields are set.
        if (isNewPayee)
            payeeList.addNewPayee(oPayee);
        return oPayee;
    }
// --- Payment Methods ---

    /**
     * Cancels the given payment and syncs the payment list
     */
    @Override
    public void removePayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception {
        // A null payment is ignored without any request.
        if (payment == null)
            return;
        initSecureServices();
        int msgSetVersion = service.getMsgSetVersion(9);
        OFXTag paymentCancRq = new OFXTag("PMTCANCRQ");
        // The payment's server ID goes in SRVRTID2 for versions above 1, otherwise in SRVRTID.
        paymentCancRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "SRVRTID2" : "SRVRTID", payment.getPaymentID()));
        OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
        bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        bpTrnRq.addSubTag(paymentCancRq);
        // The cancel is sent inside a payment sync. BillRSHandler marks the payment "CANCELEDON"
        // when it sees PMTCANCRS.
        syncPaymentList(account, bpTrnRq, false);
    }

    // Edits an already existing payment
    // And updates the payment if anything is different
    @Override
    public OnlinePayment editPayment(OnlineAccountProxy account,
                                     OnlinePayment payment) throws Exception {
        initSecureServices();
        int msgSetVersion = service.getMsgSetVersion(9);
        OFXTag paymentModRq = new OFXTag("PMTMODRQ");
        paymentModRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "SRVRTID2" : "SRVRTID", payment.getPaymentID()));
        OFXTag pmtTag = new OFXTag((msgSetVersion > 1) ? "PMTINFO2" : "PMTINFO");
        // The source account is always sent, which also puts it in accountCache for the reply.
        pmtTag.addSubTag(getBANKACCTFROM(account, msgSetVersion));
        pmtTag.addSubTag(new OFXTag("TRNAMT", payment.getAmount()));
        String payeeLstID = payment.getPayeeListID();
        // The payment must have a payee record. When that record has an ID, the ID replaces the
        // full payee details.
        OnlinePayee payee = service.getPayeeForPayment(account, payment);
        String payeeID = payee.getPayeeID();
        if (payeeID != null)
            pmtTag.addSubTag(new OFXTag((msgSetVersion > 1) ?
                    "PAYEEID2" : "PAYEEID", payeeID));
        else
            pmtTag.addSubTag(getPayeeTag(msgSetVersion,
                    service.getPayeeForPayment(account, payment)));
        if (payeeLstID != null)
            pmtTag.addSubTag(new OFXTag((msgSetVersion > 1) ?
                    "PAYEELSTID2" : "PAYEELSTID", payeeLstID));
        if (service.getPayeeForPayment(account, payment).getHasBankAcctTo())
            pmtTag.addSubTag(getBankAcctToTag(msgSetVersion, payment));
        // PAYACCT is always sent, with a single space when the payment has no customer account.
        pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(payment.getCustomerAcct(), " ")));
        // The due date is sent as YYYYMMDD only.
        pmtTag.addSubTag(new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(new Date(payment.getDateDue()))));
        if (!StringUtils.isBlank(payment.getMemo()))
            pmtTag.addSubTag(new OFXTag((msgSetVersion > 1) ? "MEMO2" : "MEMO", getStr(payment.getMemo(), "")));
        if (payment.getBillerReference() != null)
            pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(payment.getBillerReference(), "")));
        paymentModRq.addSubTag(pmtTag);
        OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
        String txnID;
        // The TRNUID is kept so the reply can be matched to this edit.
        bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));
        bpTrnRq.addSubTag(paymentModRq);
        // Set up a OFXTransaction
        OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
        // Registering before sending lets checkMsgStatusAndGetTxn and BillRSHandler attach the
        // reply and the payment to this object.
        pendingTransactions.put(txnID, txn);
        try {
            syncPaymentList(account, bpTrnRq, false);
            // Check that the server responded to the transaction
            if (txn.getResponse() == null) {
                throw new Exception("Server did not acknowledge receipt of payment");
            }
        } finally {
            // The entry is removed even when sending fails, so pendingTransactions keeps no
            // entries behind.
            pendingTransactions.remove(txnID);
        }
        // Whatever BillRSHandler attached; this is null when the reply's PMTTRNRS held no
        // recognized payment response.
        return txn.payment; // The Payment
    }

    /**
     * Low-level payment sync -- just a naked sync
     */
    @Override
    public void syncPaymentList(OnlineAccountProxy account) throws Exception {
        initSecureServices();
        // Runs the profile check, then a sync with no request and no forced refresh.
        syncPaymentList(account, null, false);
    }

    /**
     * Low-level payment sync -- refreshes payment list
     */
    @Override
    public void refreshPaymentList(OnlineAccountProxy account) throws Exception {
        initSecureServices();
        // Forces a refresh, which empties the local payment list and sends REFRESH instead of a
        // token.
        syncPaymentList(account, null, true);
    }

    private void syncPaymentList(OnlineAccountProxy account, OFXTag pmtRequestTag, boolean resync) throws Exception {
        // The local list is fetched first so a refresh can clear it before the request goes out.
        OnlinePaymentList paymentList = service.getPayments(account);
        int messageType = 9;
        int msgSetVersion = service.getMsgSetVersion(messageType);
        // Build request
        OFXTag rq = new OFXTag("OFX", null);
        OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
        OFXTag signon = buildSignonRQ(messageType, auth);
        if (signon == null)
            return;
        rq.addSubTag(signon);
        OFXTag bpMsgRq = getMsgSetMsg(messageType);
        rq.addSubTag(bpMsgRq);
        OFXTag paymentSyncRq = new OFXTag("PMTSYNCRQ");
        bpMsgRq.addSubTag(paymentSyncRq);
        String token = service.getPaymentListSyncToken(account);
        if ((token == null) || token.equals("-1"))
            resync = true;
        // A refresh empties the local payment list before sending, so the list is rebuilt entirely
        // from the reply.
        if (resync) {
            paymentList.clearAllPayments();
            paymentSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
        } else
            paymentSyncRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "TOKEN2" : "TOKEN", token));
        // REJECTIFMISSING is always false for payment syncs.
        paymentSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(false)));
        // BANKACCTFROM names the account the list belongs to and also caches it, so BillRSHandler
        // can find it again.
        paymentSyncRq.addSubTag(getBANKACCTFROM(account, msgSetVersion));
        if (pmtRequestTag != null)
            paymentSyncRq.addSubTag(pmtRequestTag);
        // Send request
        URL url = service.getMsgSetURL(9);
        if (url == null)
            throw new Exception("URL for bill payment service unknown");
        // Bill-pay requests use useBillingFileUIDs for the file UID headers.
        processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useBillingFileUIDs), auth);
    }

  @Override
  public OnlinePayment createPayment(OnlineAccountProxy account, OnlinePayment pmt, OnlinePayee payee) throws Exception
  {
    initSecureServices();
    // bill payment message set
    int msgSet = 9;
    int version = service.getMsgSetVersion(msgSet);

    // construct a bill payment message
    OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
    String txnID;
    // The TRNUID is kept so the reply can be matched to this payment.
    bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));

    OFXTag pmtRq = bpTrnRq.addSubTag(new OFXTag("PMTRQ"));
    OFXTag pmtTag = pmtRq.addSubTag(new OFXTag((version > 1) ? "PMTINFO2" : "PMTINFO"));

    pmtTag.addSubTag(getBANKACCTFROM(account, version));

    // The amount is sent as the payment object returns it, without reformatting.
    pmtTag.addSubTag(new OFXTag("TRNAMT", pmt.getAmount()));

    String payeeLstID = pmt.getPayeeListID();
    String payeeID = payee.getPayeeID();

    // if we have a payee ID use the tag <PAYEEID> else send the whole payee tag
    if(payeeID != null) {
      pmtTag.addSubTag(new OFXTag((version > 1) ? "PAYEEID2" : "PAYEEID", payeeID));
    } else {
      pmtTag.addSubTag(getPayeeTag(version, payee));
    }

    // A blank payee list ID is left out.
    if (!StringUtils.isBlank(payeeLstID))
      pmtTag.addSubTag(new OFXTag((version > 1) ? "PAYEELSTID2" : "PAYEELSTID", payeeLstID));

    // The destination details come from the payment, and are sent only when the payee has a bank
    // destination.
    if (payee.getHasBankAcctTo()) {
      pmtTag.addSubTag(getBankAcctToTag(version, pmt));
    }

    // PAYACCT element required; default to a space
    pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(pmt.getCustomerAcct(), " ")));

    // The due date is sent as YYYYMMDD only.
    pmtTag.addSubTag(new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(new Date(pmt.getDateDue()))));

    if (!StringUtils.isBlank(pmt.getMemo())) {
      pmtTag.addSubTag(new OFXTag((version > 1) ? "MEMO2" : "MEMO", getStr(pmt.getMemo(), "")));
    }

    if (!StringUtils.isBlank(pmt.getBillerReference())) {
      pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(pmt.getBillerReference(), "")));
    }

    // The URL is checked before the pending entry is registered, so a missing URL leaves nothing
    // behind.
    URL url = service.getMsgSetURL(msgSet);
    if(url == null) {
      throw new Exception("URL for bill payment service unknown");
    }

    OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
    // Registering before sending lets checkMsgStatusAndGetTxn and BillRSHandler attach the reply
    // and the new payment to txn.
    pendingTransactions.put(txnID, txn);
    try {
      // Send the Request
      if(wrapNewPaymentsInSyncRQ) {
        // add the transaction wrapped in a payment list sync request
        syncPaymentList(account, bpTrnRq, false);
      } else {
        OFXTag rq = new OFXTag("OFX", null);

        // Construct the signon information to include into our request
        OFXAuthInfo auth = getAuthentication(msgSet, account, null, true);
        OFXTag signon = buildSignonRQ(msgSet, auth);
        if (signon == null) {
          // Without credentials the method returns null without sending. The finally block still
          // removes the pending entry.
          return null;
        }
        rq.addSubTag(signon);

        // add the payment request to the OFX request through the message set tag
        OFXTag msgSetTag = getMsgSetMsg(msgSet);
        rq.addSubTag(msgSetTag.addSubTag(bpTrnRq));
        OFXTag resp = sendMessage(url, ofxVersion, rq, useBillingFileUIDs);
        // The payment reply is processed first, then a separate sync fetches the updated list.
        processDownloadedOFX(account, resp, auth);
        // fetch the results with a payment list sync
        syncPaymentList(account, null, false);
      }
      // The reply never carried this TRNUID, so the payment's fate is unknown and the caller gets
      // an exception.
      if(txn.getResponse() == null) {
        throw new Exception("Server did not acknowledge payment message");
      }
    } finally {
      // The entry is removed even when sending fails.
      this.pendingTransactions.remove(txnID);
    }
    return txn.payment;
  }

  private OFXTag getBankAcctToTag(int version, OnlineBankAcctToInterface bankAcctTo) {
    OFXTag batTag = new OFXTag("BANKACCTTO");
    // BANKID and ACCTID are always sent, as empty strings when missing. BRANCHID and ACCTKEY are
    // added only when non-blank.
    batTag.addSubTag(new OFXTag("BANKID", getStr(bankAcctTo.getAcctToBankID(), "")));

    if (!StringUtils.isBlank(bankAcctTo.getAcctToBranchID())) {
      batTag.addSubTag(new OFXTag("BRANCHID", getStr(bankAcctTo.getAcctToBranchID(), "")));
    }
    batTag.addSubTag(new OFXTag("ACCTID", getStr(bankAcctTo.getAcctToAcctID(), "")));
    // Versions below 2 use ACCTTYPE, and later versions use ACCTTYPE2.
    if (version < 2) {
      batTag.addSubTag(new OFXTag("ACCTTYPE", getStr(bankAcctTo.getAcctToType(), "")));
    } else {
      batTag.addSubTag(new OFXTag("ACCTTYPE2", getStr(bankAcctTo.getAcctToType(), "")));
    }

    if (!StringUtils.isBlank(bankAcctTo.getAcctToKey())) {
      batTag.addSubTag(new OFXTag("ACCTKEY", getStr(bankAcctTo.getAcctToKey(), "")));
    }
    // The extended destination block exists only from version 2 on, and only when the object says
    // it has extended details. Each of its fields is added only when non-null.
    if (version >= 2) {
      if (bankAcctTo.getHasExtendedAcctToInfo()) {
        OFXTag extTag = new OFXTag("EXTBANKACCTTO");
        if (bankAcctTo.getAcctToBankName() != null) {
          extTag.addSubTag(new OFXTag("BANKNAME", getStr(bankAcctTo.getAcctToBankName(), "")));
        }
        if (bankAcctTo.getAcctToBankBranch() != null) {
          extTag.addSubTag(new OFXTag("BANKBRANCH", getStr(bankAcctTo.getAcctToBankBranch(), "")));
        }
        if (bankAcctTo.getAcctToBankCity() != null) {
          extTag.addSubTag(new OFXTag("BANKCITY", getStr(bankAcctTo.getAcctToBankCity(), "")));
        }
        if (bankAcctTo.getAcctToBankPostal() != null) {
          extTag.addSubTag(new OFXTag("BANKPOSTALCODE", getStr(bankAcctTo.getAcctToBankPostal(), "")));
        }
        if (bankAcctTo.getAcctToPTTAcctID() != null) {
          extTag.addSubTag(new OFXTag("CHE.PTTACCTID", getStr(bankAcctTo.getAcctToPTTAcctID(), "")));
        }
        batTag.addSubTag(extTag);
      }
    }
    return batTag;
  }

  private OFXTag getPayeeTag(int version, OnlinePayeeInterface p) {
    OFXTag payeeTag;
    // Versions below 2 use PAYEE, and later versions use PAYEE2.
    if (version < 2) {
      payeeTag = new OFXTag("PAYEE");
    } else {
      payeeTag = new OFXTag("PAYEE2");
    }
    // String.valueOf turns a null name into the text "null".
    payeeTag.addSubTag(new OFXTag("NAME", String.valueOf(p.getPayeeName())));

    // Version 1 always sends ADDR1, CITY, STATE and POSTALCODE, as empty strings when missing.
    // Version 2 sends them only when present, and ADDR1 is checked only for null there.
    if (version < 2 || p.getAddr1() != null) {
      payeeTag.addSubTag(new OFXTag("ADDR1", getStr(p.getAddr1(), "")));
      // ADDR3 is considered only when ADDR2 is non-blank.
      if (!StringUtils.isBlank(p.getAddr2())) {
        payeeTag.addSubTag(new OFXTag("ADDR2", getStr(p.getAddr2(), "")));
        if (!StringUtils.isBlank(p.getAddr3())) {
          payeeTag.addSubTag(new OFXTag("ADDR3", getStr(p.getAddr3(), "")));
        }
      }
    }

    if (version < 2 || !StringUtils.isBlank(p.getCity())) {
      payeeTag.addSubTag(new OFXTag("CITY", getStr(p.getCity(), "")));
    }

    if (version < 2 || !StringUtils.isBlank(p.getState())) {
      payeeTag.addSubTag(new OFXTag("STATE", getStr(p.getState(), "")));
    }

    if (version < 2 || !StringUtils.isBlank(p.getPostalCode())) {
      payeeTag.addSubTag(new OFXTag("POSTALCODE", getStr(p.getPostalCode(), "")));
    }

    // COUNTRY and PHONE are sent only when non-blank, in every version.
    if (!StringUtils.isBlank(p.getCountry())) {
      payeeTag.addSubTag(new OFXTag("COUNTRY", getStr(p.getCountry(), "")));
    }
    if (!StringUtils.isBlank(p.getPhone())) {
      payeeTag.addSubTag(new OFXTag("PHONE", getStr(p.getPhone(), "")));
    }

    return payeeTag;
  }

  private static final String getStr(String val, String defVal) {
    return (val==null? defVal : val);
  }

  private OnlinePayment handleModifyPayment(OnlineAccountProxy account, OFXTag pmtRS, OnlinePaymentList paymentList) {

    // The server ID is read from SRVRTID2, falling back to SRVRTID and then to the empty string.
    String pmtID = pmtRS.getStrSubTag("SRVRTID2", null);
    if(pmtID == null) {
      pmtID = pmtRS.getStrSubTag("SRVRTID", "");
    }
    // check if we already downloaded this one
    final String finalPmtID = pmtID;
    OnlinePayment oPmt = paymentList.getPaymentByID(finalPmtID);
    boolean newPayment = false; // true when the payment was not downloaded before
    final OnlinePayment finalOPmt = oPmt;
    LOG.log(() -> "[[[[got modified payment: #"+finalPmtID+"; pmt: "+finalOPmt);
    // A payment not seen before is built with a new, blank payee and takes the server ID.
    if(oPmt==null) {
      // build a payment from scratch
      newPayment = true;
      oPmt = paymentList.newPayment(service.getPayees(account).newPayee());
      oPmt.setPaymentID(pmtID);
    }
    // PMTINFO2 is preferred over PMTINFO. Without either, only the check number and status are
    // updated.
    if(pmtRS.hasSubTag("PMTINFO2")) {
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO2"), oPmt);
    } else if(pmtRS.hasSubTag("PMTINFO")) {
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO"), oPmt);
    }

    if(pmtRS.hasSubTag("CHECKNUM")) {
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));
    }

    // A missing PMTPRCSTS leaves status and date unchanged.
    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);
    // New payments join the list, but unlike handleNewPayment no syncItem is called here.
    if(newPayment) {
      paymentList.addNewPayment(oPmt);
    }
    return oPmt;
  }

  /**
   *
   * @param account the account we execute against -- needed to invoke payee lookup APIs
   * @param pmtRS the PMTRS object
   * @param paymentList the OnlinePaymentList object we are currently using, which will hold the payment.
   *
   * @return the payment object for the payment in the response, or null if the response
   * has no PMTINFO element
   */
  private OnlinePayment handleNewPayment(OnlineAccountProxy account, OFXTag pmtRS, OnlinePaymentList paymentList) {
    String pmtID = pmtRS.getStrSubTag("SRVRTID2", null);
    if(pmtID == null) {
      pmtID = pmtRS.getStrSubTag("SRVRTID", "");
    }
    OFXTag pmtInfoTag = null;
    if(pmtRS.hasSubTag("PMTINFO2")) {
      pmtInfoTag = pmtRS.getSubTag("PMTINFO2");
    } else {
      pmtInfoTag = pmtRS.getSubTag("PMTINFO");
    }
    // A PMTRS without payment details is logged and returns null, so no payment is attached to the
    // transaction.
    if(pmtInfoTag==null) {
      AppDebug.ALL.log("OFX: no PMTINFO element was found in PMTRS");
      return null;
    }

    // check if we already downloaded this one
    OnlinePayment oPmt = paymentList.getPaymentByID(pmtID);
    boolean newPayment = false; // true when the payment was not downloaded before
    if(oPmt==null) {
      // build a payment from scratch
      newPayment = true;
      oPmt = paymentList.newPayment(service.getPayees(account).newPayee());
      oPmt.setPaymentID(pmtID);
    }
    // Payee details from the PMTINFO go into the payee list; a payee created here is marked not
    // usable.
    OnlinePayee payee = updatePayeeFromResponse(account, pmtInfoTag, false);
    // This reads the PMTRS-level tags. updatePaymentInfo below sets the list ID again from
    // PMTINFO, so that value is the one kept.
    String payeeListID = pmtRS.getStrSubTag("PAYEELISTID2", pmtRS.getStrSubTag("PAYEELISTID", null));
    if(payeeListID!=null) {
      oPmt.setPayeeListID(payeeListID);
    }
    // CURDEF is stored as the payment's currency, or null when it is missing.
    oPmt.setCurrency(pmtRS.getStrSubTag("CURDEF", null));
    updatePaymentInfo(account, pmtInfoTag, oPmt);
    if(pmtRS.hasSubTag("EXTDPAYEE")) {
      updateExtdPayeeInfo(pmtRS.getSubTag("EXTDPAYEE"), payee);
    }

    if(pmtRS.hasSubTag("CHECKNUM")) {
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));
    }

    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);
    // RECSRVRTID2 is preferred over RECSRVRTID for the recurring-payment reference.
    if(pmtRS.hasSubTag("RECSRVRTID2")) {
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID2", null));
    } else {
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID", null));
    }

    if(newPayment) {
      paymentList.addNewPayment(oPmt);
    }
    // The list is saved after each new payment response.
    paymentList.syncItem();

    return oPmt;
  }

  private void updatePaymentProcStatus(OFXTag pmtStatTag, OnlinePayment oPmt) {
    if(pmtStatTag==null) {
      return;
    }
    // A missing PMTPRCCODE is stored as "???".
    oPmt.setPaymentStatus(pmtStatTag.getStrSubTag("PMTPRCCODE", "???"));
    // A missing or bad DTPMTPRC is logged and leaves the previous payment date.
    try {
      oPmt.setPaymentDate(dtFmt.parseDate(pmtStatTag.getStrSubTag("DTPMTPRC", "")).getTime());
    } catch (Exception ex) {
      AppDebug.ALL.log("Invalid date tag: "+pmtStatTag);
    }
  }

  private void updatePaymentInfo(OnlineAccountProxy account, OFXTag pmtInfo, OnlinePayment oPmt) {

    // Source account fields are set only when BANKACCTFROM is present, with ACCTTYPE2 preferred
    // over ACCTTYPE.
    OFXTag bankAcctFrom = pmtInfo.getSubTag("BANKACCTFROM");
    if(bankAcctFrom != null) {
      oPmt.setAcctFromBankID(bankAcctFrom.getStrSubTag("BANKID", null));
      oPmt.setAcctFromBranchID(bankAcctFrom.getStrSubTag("BRANCHID", null));
      oPmt.setAcctFromAcctID(bankAcctFrom.getStrSubTag("ACCTID", null));
      if (bankAcctFrom.hasSubTag("ACCTTYPE2")) {
        oPmt.setAcctFromType(bankAcctFrom.getStrSubTag("ACCTTYPE2", null));
      } else {
        oPmt.setAcctFromType(bankAcctFrom.getStrSubTag("ACCTTYPE", null));
      }
      oPmt.setAcctFromKey(bankAcctFrom.getStrSubTag("ACCTKEY", null));
    }
    // The amount, type and customer account are overwritten with the tag text, or null when a tag
    // is missing.
    oPmt.setAmount(pmtInfo.getStrSubTag("TRNAMT", null));
    oPmt.setType(pmtInfo.getStrSubTag("PMTTYPE", null));
    oPmt.setCustomerAcct(pmtInfo.getStrSubTag("PAYACCT", null));
    try {
      oPmt.setDateDue(dtFmt.parseDate(pmtInfo.getStrSubTag("DTDUE", "")).getTime());
    } catch (Exception ex) {
      AppDebug.ALL.log("Invalid date tag: "+pmtInfo.getStrSubTag("DTDUE", ""));
    }
    if (pmtInfo.hasSubTag("PAYEELSTID2")) {
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID2", null));
    } else {
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID", null));
    }
    // PAYEEID is preferred over PAYEEID2. Only when neither is present are PAYEE2 or PAYEE copied
    // into the payment's payee record.
    if (pmtInfo.hasSubTag("PAYEEID")) {
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID", null));
    } else if (pmtInfo.hasSubTag("PAYEEID2")) {
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID2", null));
    } else if (pmtInfo.hasSubTag("PAYEE2")) {
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE2"), service.getPayeeForPayment(account, oPmt));
    } else if (pmtInfo.hasSubTag("PAYEE")) {
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE"), service.getPayeeForPayment(account, oPmt));
    }

    // Without BANKACCTTO the payment's destination is left as it was.
    if(pmtInfo.hasSubTag("BANKACCTTO")) {
      updateBankAcctToInfo(pmtInfo.getSubTag("BANKACCTTO"), oPmt);
    }

    // The extended flag is set on every update, so a reply without EXTDPMT clears it.
    oPmt.setHasExtdPmtInfo(pmtInfo.hasSubTag("EXTDPMT"));
    if(pmtInfo.hasSubTag("EXTDPMT")) {
      OFXTag extdPmt = pmtInfo.getSubTag("EXTDPMT");
      oPmt.setPaymentFor(extdPmt.getStrSubTag("EXTDPMTFOR", null));
      // EXTDPMTCHK2 is preferred over EXTDPMTCHK for the check number.
      if (extdPmt.hasSubTag("EXTDPMTCHK2")) {
        oPmt.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK2", ""));
      } else {
        oPmt.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK", null));
      }
      oPmt.setPaymentExtdDesc(extdPmt.getStrSubTag("EXTDPMTDSC", null));
      if(extdPmt.hasSubTag("EXTDPMTINV")) {
        // TODO handle invoice data
      }
    }
    // MEMO2 is preferred over MEMO, and a reply with neither clears the memo.
    if(pmtInfo.hasSubTag("MEMO2")) {
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO2", null));
    } else {
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO", null));
    }
    oPmt.setBillerReference(pmtInfo.getStrSubTag("BILLREFINFO", null));
    // A missing DTAVAIL stores -1, while a bad one is only logged.
    if (pmtInfo.hasSubTag("DTAVAIL")) {
      try {
        oPmt.setDateAvailable(dtFmt.parseDate(pmtInfo.getStrSubTag("DTAVAIL", "")).getTime());
      } catch (Exception ex) {
        AppDebug.ALL.log("Invalid date tag: "+pmtInfo.getStrSubTag("DTAVAIL", ""));
      }
    } else {
      oPmt.setDateAvailable(-1L);
    }

    // ITALIAN EXTENSIONS
    oPmt.setPaymentReason(pmtInfo.getStrSubTag("ITA.CAUSALE", null));
    // The payment-on-behalf-of and booking text fields are overwritten with null when their tags
    // are missing.
    oPmt.setPaymentOnBehalfOf(pmtInfo.getStrSubTag("PMTFOR", null));
    oPmt.setPaymentBookingTxt(pmtInfo.getStrSubTag("BOOKINGTEXT", null));

  }

  private OnlinePayment handleCancelPayment(OFXTag cancelRS, OnlinePaymentList paymentList) {
    // Only SRVRTID is read. A missing ID, or one not in the list, returns null and changes
    // nothing.
    String paymentID = cancelRS.getStrSubTag("SRVRTID", null);
    if(paymentID!=null) {
      OnlinePayment oPayment = paymentList.getPaymentByID(paymentID);
      if(oPayment!=null) {
        // The payment is kept in the list with the status "CANCELEDON" and the list is saved.
        oPayment.setPaymentStatus("CANCELEDON");
        paymentList.syncItem();
      }
      return oPayment;
    }
    return null;
  }

  private void updateExtdPayeeInfo(OFXTag extdPayeeTag, OnlineExtdPayeeInterface epi) {
    // The flag records whether the tag was present, and a null tag stops here.
    epi.setHasExtendedPayeeInfo(extdPayeeTag != null);
    if (extdPayeeTag == null)
      return;
    // PAYEEID2 is preferred over PAYEEID, and without either the stored ID stays.
    if (extdPayeeTag.hasSubTag("PAYEEID2")) {
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID2", null));
    } else if (extdPayeeTag.hasSubTag("PAYEEID")) {
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID", null));
    }
    epi.setPayeeIDScope(extdPayeeTag.getStrSubTag("IDSCOPE", null));
    // A missing NAME keeps the current payee name, and a missing DAYSTOPAY stores -1.
    epi.setPayeeName(extdPayeeTag.getStrSubTag("NAME", epi.getPayeeName()));
    epi.setDaysToPay(extdPayeeTag.getIntSubTag("DAYSTOPAY", -1));
  }

  private void receiveCCAcctTo(OFXTag acctToTag, OnlineCCAcctToInterface acctToIfc) {
    // The flag records whether a card destination was present; when it is, only its ACCTID is
    // copied, trimmed.
    acctToIfc.setHasCCAcctTo(acctToTag != null);
    if (acctToTag == null)
      return;
    acctToIfc.setToCCAccountNum(acctToTag.getStrSubTag("ACCTID", null).trim());
  }

  private void updateBankAcctToInfo(OFXTag bankAcctTo, OnlineBankAcctToInterface acctToObj) {
    // update the acct to settings based on the latest info
    acctToObj.setHasBankAcctTo(bankAcctTo!=null);
    if (bankAcctTo==null) {
      // we have no destination info, not even an empty object ... just return
      return;
    }
    // we have destination info, so lets store it
    acctToObj.setAcctToBankID(bankAcctTo.getStrSubTag("BANKID", null));
    acctToObj.setAcctToBranchID(bankAcctTo.getStrSubTag("BRANCHID", null));
    acctToObj.setAcctToAcctID(bankAcctTo.getStrSubTag("ACCTID", null));
    // grab the acct type ... there's two possible names for it
    if (bankAcctTo.hasSubTag("ACCTTYPE2")) {
      acctToObj.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE2", null));
    }
    else {
      acctToObj.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE", null));
    }
    acctToObj.setAcctToKey(bankAcctTo.getStrSubTag("ACCTKEY", null));

    // process extended info if present
    acctToObj.setHasExtendedAcctToInfo(bankAcctTo.hasSubTag("EXTBANKACCTTO"));
    if (acctToObj.getHasExtendedAcctToInfo()) {
      // check for extended directory services info
      OFXTag extdInfo = bankAcctTo.getSubTag("EXTBANKACCTTO");
      acctToObj.setAcctToBankName(extdInfo.getStrSubTag("BANKNAME", null));
      acctToObj.setAcctToBankBranch(extdInfo.getStrSubTag("BANKBRANCH", null));
      acctToObj.setAcctToBankCity(extdInfo.getStrSubTag("BANKCITY", null));
      acctToObj.setAcctToBankPostal(extdInfo.getStrSubTag("BANKPOSTALCODE", null));
      // process extended payee info
      acctToObj.setAcctToPTTAcctID(extdInfo.getStrSubTag("CHE.PTTACCTID", null));
    }
  }

  private void processSecurityList(OFXTag secListTag) {
    // match each listed security against the securities we already know
      if (secListTag==null) return;
    for (int i=0; i<secListTag.getSubTagCount(); i++) {
      // Each child of SECLIST describes one security and is expected to hold a SECINFO. Children
      // without SECINFO or SECID are skipped.
      OFXTag secTag = secListTag.getSubTag(i);
      OFXTag secInfoTag = secTag.getSubTag("SECINFO");
      if (secInfoTag!=null) {
        OFXTag secIDTag = secInfoTag.getSubTag("SECID");
        if (secIDTag!=null) {
          // let the UI find or create the matching security

          CurrencyType security = ui.matchSecurity(service,
                  secIDTag.getStrSubTag("UNIQUEID", ""),
                  secIDTag.getStrSubTag("UNIQUEIDTYPE", ""),
                  secInfoTag.getStrSubTag("SECNAME", "?"));

          // A ticker from the download is used only when the matched security has none, so an
          // existing symbol is never replaced.
          if (security!=null && StringUtils.isBlank(security.getTickerSymbol())) {
            // if it doesn't have a ticker symbol set, then make sure we check the ofx download
            // for the ticker, and if it's there, then use it
            String olTicker = secInfoTag.getStrSubTag("TICKER", null);
            if (!StringUtils.isBlank(olTicker)) {
              security.setTickerSymbol(olTicker.trim());
            }
          }

        }
      }
    }
  }


  private static final String getHostID() {
    // Mixes the clock's low 32 bits with a hash of the user name, home and working directory, then
    // joins it with a random number. Both parts are written in hex, in the form "<hex>_<hex>".
    int extraRand = (int) System.currentTimeMillis();
    String[] randStrings = {
      System.getProperty("user.name", "un")
    + System.getProperty("user.home", "uh")
    + System.getProperty("user.dir", "ud")
    };
    for (int i=0; i<randStrings.length; i++) {
      extraRand += randStrings[i].hashCode();
    }
    return Integer.toHexString(new Random().nextInt())+"_"+Integer.toHexString(extraRand);
  }

  private final synchronized String getFileID() {
    String hostID = null;
    long txnID = 0L;
    // if the service is null, then we can't create an ID ... just return null
    if (service==null) return null;
    // get the current transaction ID, in the format "0-{hostID}-{txnID}"
    String currentID = service.getLastTransactionID();
    // The stored ID has the form "0-{hostID}-{counter}". The leading "0-" is removed before
    // splitting.
    if (currentID!=null) {
      if (currentID.startsWith("0-")) {
        currentID = currentID.substring(2);
      }
      // split into the host ID and the counter at the first dash
      int dashIdx = currentID.indexOf('-');
      // The ID is split at the first remaining dash into host ID and counter.
      if (dashIdx>=0) {
        hostID = currentID.substring(0, dashIdx);
        String txnIDStr = currentID.substring(dashIdx);
        if (txnIDStr.startsWith("-")) {
          txnIDStr = txnIDStr.substring(1);
        }
        try {
          // Example: "0-ab12-41" gives host "ab12" and counter 42. A counter that does not parse
          // is logged and leaves 0.
          txnID = Math.abs(Long.parseLong(txnIDStr.trim()))+1L;
        } catch (Exception e) {
          AppDebug.ALL.log("Error parsing txn ID string: "+e, e);
        }
      }
      else {
        // Without a dash, the whole remainder is the host ID and the counter restarts at 0.
        hostID = currentID;
      }
    }
    else {
      // With no stored ID, a new host ID is made and the counter starts at 0.
      hostID = getHostID();
      txnID = 0L;
    }
    // we've parsed it into an id and an incremented counter
    currentID = "0-"+hostID+"-"+txnID;
    // store this in the service
    service.setLastTransactionID(currentID);
    // return it
    return currentID;
  }

  private OFXTag sendMessage(URL u, String version, OFXTag message, boolean useFileUIDSynchronization) throws Exception {

    // A system property named after the URL host is set to "yes" or "no" on every send. Its value
    // therefore follows the flag of the service that last posted to that host.
    if (service!=null && service.useTerribleTLSV1Hack()) {
      System.setProperty("terrible_ssl_hack_onlyv1_"+u.getHost(), "yes");
    }
    else {
        System.setProperty("terrible_ssl_hack_onlyv1_" + u.getHost(), "no");
    }
    StringWriter out = new StringWriter();

    // Versions starting with "1", such as "102", get OFX 1 SGML header lines. All others, such as
    // "200", get an XML declaration and an OFX processing instruction.
    if (version.startsWith("1")) {

      out.write("OFXHEADER:100\r\n");
      out.write("DATA:OFXSGML\r\n");
      out.write("VERSION:"+version+"\r\n");
      out.write("SECURITY:NONE\r\n");
      out.write("ENCODING:"+encoding+"\r\n");
      out.write("CHARSET:1252\r\n");
      out.write("COMPRESSION:NONE\r\n");

      // Reading lastTxnID and replacing it happen under one lock, so two concurrent sends on this
      // connection cannot send the same NEWFILEUID.
      synchronized (this) {
        if (useFileUIDSynchronization) {
          out.write("OLDFILEUID:"+(lastTxnID==null?"NONE":lastTxnID)+"\r\n");
          lastTxnID = getFileID();
          out.write("NEWFILEUID:"+lastTxnID+"\r\n");
        }
        else {
          out.write("OLDFILEUID:NONE\r\n");
          out.write("NEWFILEUID:NONE\r\n");
        }
      }

      // A blank line separates the OFX 1 headers from the SGML body.
      out.write("\r\n");
      message.writeWithNewLines(out);
    }
    else {

      out.write("<?xml version=\"1.0\"?>\r\n");

      out.write("<?OFX OFXHEADER=\"200\" ");

      out.write("VERSION=\""+version+"\" ");

      out.write("SECURITY=\"NONE\" ");

      synchronized (this) {
        if (useFileUIDSynchronization) {
          out.write("OLDFILEUID=\""+(lastTxnID==null?"NONE":lastTxnID)+"\" ");
          lastTxnID = getFileID();
          out.write("NEWFILEUID=\""+lastTxnID+"\"");
        }
        else {
          out.write("OLDFILEUID=\"NONE\" ");
          out.write("NEWFILEUID=\"NONE\"");
        }
      }

      out.write("?>\r\n");
      out.write("\r\n");
      message.writeXMLWithNewLines(out);
    }

    // A final CRLF is appended after the body before posting.
    return sendMessage(u, out.toString()+"\r\n");
  }


  private OFXTag sendMessage(URL u, String message) throws Exception {
    LOG.log(() -> "Sending message to "+u+"\n>>>>>>>>\n");

    Writer dout = debugOut;

    HttpURLConnection con = null;
    OFXTag response;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // The body is always encoded as Cp1252 bytes, whatever ENCODING the header names.
      Writer outw = new OutputStreamWriter(bout, "Cp1252");
      outw.write(message);
      outw.flush();
      byte messageBytes[] = bout.toByteArray();

      // This changes the shared formatter for this instance, so every later Date header from it is
      // in GMT.
      if (service.getBooleanParameter("force_gmt_timezone", false)) {
        httpDateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
      }

    boolean useOFXCertificates = service != null && service.getBooleanParameter("use_ofx_certs", false);

    // preload OFX URL
    String preloadURLString = service.getParameter("preload_url", "");
    // When the service names a preload URL, that page is fetched first with browser-style headers
    // and its content discarded. A failure there is only logged, and the OFX post still goes
    // ahead.
    if (preloadURLString.trim().length() > 0) {
      try {
        URL preloadURL = new URL(preloadURLString);
        HttpURLConnection preloadConn = HttpsHelper2.getOFXConnection(preloadURL, false);
          preloadConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
          preloadConn.setRequestProperty("Date", httpDateFmt.format(new Date()));
          preloadConn.setRequestProperty("Accept-Language", "en-us");
          preloadConn.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
        IOUtils.copyStream(preloadConn.getInputStream(), new ByteArrayOutputStream());
      } catch (Exception e) {
        AppDebug.ALL.log("error preloading URL: "+e, e);
      }
    }

    Proxy tunnelProxy = null;
    String proxyHost = service.getParameter("proxy_tunnel_host",null);
    // A named tunnel host routes the post through an HTTP proxy, on port 8000 unless
    // proxy_tunnel_port says otherwise.
    if (!StringUtils.isEmpty(proxyHost)) {
	InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost,service.getIntParameter("proxy_tunnel_port",8000));
	tunnelProxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
    }
      con = HttpsHelper2.getOFXConnection(u, useOFXCertificates, tunnelProxy);
      // Redirects are not followed, so a redirect status ends up as an HTTP error once reading the
      // reply fails.
      con.setInstanceFollowRedirects(false);

      // custom header order
      List<String> headerOrder = service.getStringListParameter("header_order");
      // A configured header order is registered for this host before any headers are set.
      if (headerOrder!=null && headerOrder.size()>0) {
        CustomURLStreamHandlerFactory.registerHeaderOrder(u.getHost(), headerOrder);
      }

      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setRequestProperty("Content-Type", "application/x-ofx");

      // browser-like headers for services that require them
      if (service.getBooleanParameter("mandt_http_hack", false)) {
        // Browser-like header set, used only with this service flag; the header modes below
        // exclude each other in the order written.
        con.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
        con.setRequestProperty("Connection", "keep-alive");
        con.setRequestProperty("Accept-Encoding", "gzip, deflate");
        con.setRequestProperty("Origin", "null");
        con.setRequestProperty("Upgrade-Insecure-Requests", "1");
      }
      // only log the request properties, adding no extra headers
      else if (service.getBooleanParameter("discover_http_header_hack", false)) {
        HttpURLConnection tmpCon = con;
        // This mode only logs the request properties and adds no headers of its own.
        LOG.log(() -> "discover hack request properties: "+tmpCon.getRequestProperties());
      }
      // some banks don't like extra headers
      else if (service.getBooleanParameter("minimal_http_headers", false)) {
      }
      // the default
      else {
        // The default header set, used when no mode flag is on.
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("Date", httpDateFmt.format(new Date()));
        con.setRequestProperty("Accept-Language", "en-us");
        con.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
        con.setRequestProperty("Cache-Control", "no-cache");
      }

      // identify as a custom aggregator
      if (service.getBooleanParameter("ofx.use_agg_tag", false) ) {
        // The header carries a fixed label followed by the same APPID and APPVER that the SONRQ
        // sends.
        con.setRequestProperty("X-Aggregator", "Infinite Kind "+getAppID()+" "+getAppVersion());
      }

      // attach stored cookies if the service wants them
      boolean sendCookies = service.getBooleanParameter("send_cookies", false);
      // Stored cookies from local storage are parsed against this URL and joined with "; " into
      // one Cookie header. An unreadable entry is logged and skipped.
      if (sendCookies) {
        StringBuilder cookieStr = new StringBuilder();
        List<String> cookieStrList = service.getBook().getLocalStorage().getStringList("ofxcookies");
        for (String cookieString : cookieStrList) {
          try {
            MDCookie cookie = MDCookie.loadFromResponse(u, cookieString);
            if (cookie!=null) {
              if (cookieStr.length()>0) {
                cookieStr.append("; ");
              }
              cookieStr.append(cookie.toClientHeaderValue());
            }
          }
          catch (Exception e) {
            AppDebug.ALL.log("unable to parse stored cookie '"+cookieString+"': "+e);
          }
        }
        if (cookieStr.length()>0) {
          con.setRequestProperty("Cookie", cookieStr.toString());
        }
      }

      // look for any custom HTTP header parameters that begin with 'http_header_'
      List<String> customHeaderKeys = service.getParameterKeys().stream().filter(key -> key.startsWith("http_header_")).collect(Collectors.toList());
      // Custom headers are applied after the built-in ones, so a parameter can replace any of
      // them, since setRequestProperty overwrites. Blank values are skipped.
      for (String serviceParamKey : customHeaderKeys) {
        String serviceParamVal = service.getParameter(serviceParamKey);
        if (serviceParamVal.trim().length()>0) {
          // strip the prefix to get the header name
          String headerName = serviceParamKey.substring("http_header_".length());
          con.setRequestProperty(headerName, serviceParamVal);
        }
      }

      // All request headers must be set before this line: getOutputStream opens the connection,
      // and URLConnection refuses setRequestProperty once connected. The connect() call below has
      // no further effect.
      con.getOutputStream().write(messageBytes);

      // log the message if we need to
      if (LOG.isEnabled()) {
        // Logging is skipped entirely when the OFX logger is off, and the logged message has its
        // USERPASS value masked.
        Map reqHeaders = con.getRequestProperties();
        for (Object headerName : reqHeaders.keySet()) {
          LOG.log(headerName+": "+reqHeaders.get(headerName));
        }
        LOG.log("");
        LOG.log(message.replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<"));
        LOG.log("<<<<<<<<");
      }
      // A debug writer, when set, gets the sent message with the password masked and, further
      // down, the reply.
      if (dout!=null) {
        dout.write("\n--sending to: "+u+"-----------------------\n");
        dout.write("sent: \n"+message.replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<"));
        dout.write("\n--response below---------------------------------------\n");
        dout.flush();
      }

      con.connect();

      // The status is read first so that a failed parse below can be reported with it.
      int code = con.getResponseCode();
      String msg = con.getResponseMessage();
      if (LOG.isEnabled()) {
        LOG.log("HTTP response headers: ");
        Map<String, List<String>> hdrs = con.getHeaderFields();
        for (String key : hdrs.keySet()) {
          String dStr = key+": "+hdrs.get(key)+"\n";
          LOG.log(dStr);
          if (dout!=null) {
            dout.write(dStr);
          }
        }
      }

      // Each Set-Cookie value is parsed against this URL, and values that fail to parse or come
      // back null are skipped.
      if (sendCookies) {
        Map<String, List<String>> hdrs = con.getHeaderFields();
        List<MDCookie> newCookies = new ArrayList<>();
        for (String key : hdrs.keySet()) {
          // the status line is listed under a null key
          if ("Set-Cookie".equalsIgnoreCase(key)) {
            for (String cookieValue : hdrs.get(key)) {
            try {
              // Every value listed under the Set-Cookie key is read.
              MDCookie cookie = MDCookie.loadFromResponse(u, cookieValue);
              if (cookie == null) {
                continue;
              }
              newCookies.add(cookie);
            } catch (Exception e) {
              AppDebug.ALL.log("Warning: error processing cookie from OFX response: " + e);
            }
            }
          }
        }
        if (newCookies.size() > 0) {
          List<String> allCookieStrings = service.getBook().getLocalStorage().getStringList("ofxcookies");
          boolean modifiedCookies = false;
          // drop stored cookies that are unreadable or replaced by new ones
          for (int i=allCookieStrings.size()-1; i>=0; i--) {
            try {
              MDCookie cookie = MDCookie.loadFromStorage(allCookieStrings.get(i));
              if (cookie == null) {
                allCookieStrings.remove(i);
              } else {
                for (MDCookie aNewCookie : newCookies) {
                  if (aNewCookie.overrides(cookie)) {
                    allCookieStrings.remove(i);
                  }
                }
              }
            } catch (Exception e) {
              AppDebug.ALL.log("Warning: error checking for obsoleted local cookies: " + e);
            }
          }
          // add the new cookies to our list of strings
          for (MDCookie aNewCookie : newCookies) {
            // The new cookies are appended in storage form, and the whole list is written back to
            // local storage.
            allCookieStrings.add(aNewCookie.toServerString());
          }
          service.getBook().getLocalStorage().put("ofxcookies", allCookieStrings);
        }
      }

        try {
          LOG.log(() -> "Reading message from "+u+"\n>>>>>>>>\n");
          response = readResponse(con.getInputStream());
          if (LOG.isEnabled()) {
            LOG.log("BEGINRESPONSE>>>>>");
            LOG.log(response.toString());
            LOG.log("<<<<<<<<ENDRESPONSE");
            if (dout!=null) {
              dout.write(response.toNewLineString().replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<"));
              dout.write("\n--end response from "+u+"-------------------------");
            }
          }
        } catch (Exception e) {
          // On a read or parse failure, a 2xx status rethrows the original error. Any other status
          // becomes an IOException naming the HTTP code and message.
          if (code>=200 && code<=299) {
              throw e;
          }
          throw new IOException("HTTP Error:"+code+" "+msg);
        }

    } finally {
      // Errors from disconnect are ignored so they cannot hide the result or the original
      // exception.
      try {con.disconnect();} catch (Exception e) {}
    }

    return response;
  }

  private OFXTag readResponse(InputStream responseStream) throws Exception {
    // The 200-byte pushback buffer lets the OFX 2 branch return a non-header chunk to the stream
    // for the parser.
    PushbackInputStream bin = new PushbackInputStream(responseStream, 200);
    HashMap<String, String> headers = new HashMap<String, String>();

    // UTF-8 stays the decoder unless the USASCII branch below picks another charset.
    Charset encoding = StandardCharsets.UTF_8;
    // skip leading whitespace
    int b;
    // Leading whitespace is skipped. End of stream, or a zero byte, before any header throws.
    do {
      b = bin.read();
    } while (b > 0 && Character.isWhitespace(b));
    if (b <= 0) {
      throw new IOException("Unexpected end of message prior to headers");
    }
    // A first non-space character other than '<' means OFX 1 "NAME:VALUE" header lines.
    if (b!='<') { // OFX 1.x "NAME:VALUE" header lines
      bin.unread(b);
      String line;
      do {
        line = IOUtils.readline(bin);
        if (line==null) {
          throw new IOException("Unexpected end of message while reading OFX header");
        }
        // If the first header line already contains '<', the text before '<' becomes a header name
        // with an empty value. Everything from '<' on, plus the rest of the stream, is buffered as
        // the body. For example, "OFXHEADER:100<OFX>..." stores the key "OFXHEADER:100".
        if (headers.size()==0 && line.contains("<")) {
          int bracketIdx = line.indexOf('<');
          headers.put(line.substring(0, bracketIdx).toUpperCase().trim(), "");
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          // add the piece after the '<'
          bout.write(line.substring(line.indexOf('<')).getBytes(encoding));
          // copy the rest of the stream in
          IOUtils.copyStream(bin, bout);
          bin = new PushbackInputStream(new ByteArrayInputStream(bout.toByteArray()), 10);
          break;
        }
        // A body that starts with "<OFX>" right after the headers, with no blank line between, is
        // also caught and buffered from that line on.
        if (headers.size()>0 && line.trim().toLowerCase().startsWith("<ofx>")) {
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          bout.write(line.getBytes(encoding));
          IOUtils.copyStream(bin, bout);
          bin = new PushbackInputStream(new ByteArrayInputStream(bout.toByteArray()), 10);
          break;
        }
        // The line is split at the first colon, so "CHARSET:1252" stores CHARSET=1252; a line
        // without a colon is stored with an empty value. The loop ends on the first blank line.
        int colIdx = line.indexOf(':');
        if (colIdx>=0) {
          headers.put(line.substring(0, colIdx).toUpperCase().trim(), line.substring(colIdx+1).trim());
        }
        else {
          headers.put(line.toUpperCase().trim(), "");
        }
      } while (line.trim().length()>0);
    }
    else { // OFX 2 XML headers
      // OFX 2 header processing instructions are read one chunk at a time, each ending at '>'.
      StringBuilder buf = new StringBuilder();
      buf.append((char)b);
      boolean haveHeaders = false;
      while (!haveHeaders) {
        do {
          b = bin.read();
          if (b <= 0) {
            throw new IOException("Unexpected end of message while reading OFX2 header");
          }
          buf.append((char)b);
        } while (b!='>');
        String line = buf.toString().trim();
        // The XML declaration's encoding attribute goes into ENCODING, as "utf-8" when absent, and
        // reading continues with the next chunk.
        if (line.startsWith("<?xml")) { // Look for encoding parameter.
          LOG.log(() -> "OFX2 XML headers: "+line);
          String attributesLine = line.substring(5);
          OFXParser attributeParser = new OFXParser();
          Map<String,String> attributes = attributeParser.parseRemainderOfAttributes(new PushbackReader(new StringReader(attributesLine)));
          headers.put("ENCODING", attributes.getOrDefault("encoding", "utf-8")); // put the encoding attribute into headers.
          buf.setLength(0); // clear
        } else if (line.startsWith("<?OFX")) {
          LOG.log(() -> "OFX2 headers: "+line);
          // chop off first five characters:
          String attributesLine = line.substring(5);
          Map<String,String> attributes = new OFXParser().parseRemainderOfAttributes(new PushbackReader(new StringReader(attributesLine)));
          for (String attKey : attributes.keySet()) {
            headers.put(attKey.toUpperCase(), attributes.get(attKey));
          }
          // this is what we came for ...
          buf.setLength(0);
          haveHeaders = true;
        } else {
          // if we didn't find a header, then we have an empty header, or an invalid header
          haveHeaders = true;
          LOG.log(() -> "WARNING: OFX with no headers: "+line);
          // The chunk is pushed back so the parser still sees it as the start of the body.
          bin.unread(line.getBytes("ASCII"));
        }
      }
    }

    // With no ENCODING header the name defaults to Cp1252. Only USASCII triggers the charset
    // lookup below; any other value, such as an OFX 2 "utf-8", leaves UTF-8.
    String encodingStr = headers.getOrDefault("ENCODING", "Cp1252");

    if (encodingStr.equalsIgnoreCase("USASCII")) {
      String charset = headers.getOrDefault("CHARSET", "UTF8");

      // Under USASCII, CHARSET picks the charset: "1252" gives Cp1252 and "8859-1" gives
      // ISO-8859-1. Anything else tries the ENCODING name itself and falls back to UTF-8 with a
      // log line.
      if (charset.equalsIgnoreCase("1252")) {
        encoding = Charset.forName("Cp1252");
      } else if (charset.equalsIgnoreCase("932")) {
        // charset 932 is Shift_JIS
        encoding = Charset.forName("Shift_JIS");
      } else if (charset.startsWith("8859-")) {
        encoding = Charset.forName("ISO-" + charset);
      } else {
        try {
          encoding = Charset.forName(encodingStr);
        } catch (Exception e) {
          AppDebug.ALL.log("unrecognized encoding: '" + encodingStr + "'; will use UTF-8");
          encoding = StandardCharsets.UTF_8;
        }
      }
    }
    if (encoding == null) {
      encoding = StandardCharsets.UTF_8;
    }

    Reader rdr = null;
    try {
      // If no decoder can be built, the error is logged and the parser gets a null reader.
      rdr = new InputStreamReader(bin, encoding);
    } catch (Exception e) {
      AppDebug.ALL.log("Error establishing decoder for encoding: '"+encoding+"'");
    }

    // The body is parsed with the second argument false.
    return new OFXParser().parse(rdr, false);
  }

    /**
     * Response handler for signon messages
     */
    private class SignonRSHandler extends OFXResponseHandler {

        /**
         * Handles the signon response and a PIN change response. A status that ofxInfo ranks as
         * severity 2 in either one makes this return false, which stops processDownloadedOFX from
         * reading the rest of the reply.
         */
        @Override
        public boolean handleResponseTag(OFXTag response) {
            boolean keepGoing = true;

            if (response.hasSubTag("SONRS")) {
                // Signon response
                OFXTag signonRS = response.getSubTag("SONRS");
                int errCode = checkMsgStatus(signonRS, null);
                if (2 == ofxInfo.getStatusSeverity(errCode)) {
                    keepGoing = false;
                }
                // A non-blank session cookie is stored under the context user ID, and
                // buildSignonRQ sends it back on the next signon.
                OFXTag sessCookieTag = signonRS.getSubTag("SESSCOOKIE");
                if (sessCookieTag != null) {
                    String sessionCookie = sessCookieTag.getStrValue();
                    // Storing it needs the auth info set through setContext. The profile request
                    // passes none, so its cookie is not kept.
                    if (!StringUtils.isBlank(sessionCookie) && service != null && authInfo != null) {
                        service.setSessionCookie(authInfo.getUserId(), sessionCookie);
                    }
                }
            }

            if (response.hasSubTag("PINCHTRNRS")) {
                // PIN Change transaction response
                int errCode = checkMsgStatus(response.getSubTag("PINCHTRNRS"), null);
                if (2 == ofxInfo.getStatusSeverity(errCode)) {
                    keepGoing = false;
                }
            }

            return keepGoing;
        }

    }

    /**
     * Response handler for e-mail messages
     */
    private class EmailRSHandler extends OFXResponseHandler {

        /**
         * Handles email message sets and calls itself on a MAILSYNCRS, so the MAILTRNRS entries
         * inside the sync are processed by the same loop.
         */
        @Override
        public boolean handleResponseTag(OFXTag response) {
            for (int i = 0; i < response.getSubTagCount(); i++) {
                OFXTag rsTag = response.getSubTag(i);
                String name = rsTag.getName().toUpperCase();

                if (name.equalsIgnoreCase("MAILSYNCRS")) {
                    // An email sync response
                    if (service.getMailListSyncToken(getContextAccount()) == null) {
                        service.getMail().clearAllMails();
                    }
                    service.setMailListSyncToken(getContextAccount(), getToken(rsTag));

                    // When the server reports lost sync, the token is cleared so the next mail
                    // sync sends REFRESH.
                    if (rsTag.getBoolSubTag("LOSTSYNC", false)) {
                        service.setMailListSyncToken(getContextAccount(), null);
                    }

                    handleResponseTag(rsTag);
                } else if (name.equalsIgnoreCase("MAILTRNRS")) {
                    // Each mail transaction is status-checked, and a MAILRS inside adds a new
                    // message to the list.
                    checkMsgStatus(rsTag, null);
                    if (rsTag.hasSubTag("MAILRS")) {
                        handleNewMail(rsTag.getSubTag("MAILRS"), service.getMail());
                    }
                }
            }
            return true;
        }

    }

    /**
     * Response handler for account signup
     */
    private class SignupRSHandler extends OFXResponseHandler {

        /**
         * Builds the list of available accounts from each ACCTINFOTRNRS and stores it in the
         * service.
         */
        @Override
        public boolean handleResponseTag(OFXTag signupMsgRS) {

            for (int subTagIdx = 0; subTagIdx < signupMsgRS.getSubTagCount(); subTagIdx++) {
                OFXTag signupTag = signupMsgRS.getSubTag(subTagIdx);
                int status;

                if (signupTag.getName().toUpperCase().equals("ACCTINFOTRNRS")) {
                    status = checkMsgStatus(signupTag, null);

                    // A transaction whose status code is 1 is skipped, and the next response tag
                    // is tried.
                    if (status == 1) {
                        // if there was a problem, try the next response tag
                        continue;
                    }

                    List<OnlineAccountInfo> availableAccts = new ArrayList<OnlineAccountInfo>();

                    OFXTag aiRs = signupTag.getSubTag("ACCTINFORS");

                    if (aiRs != null) {

                        for (int i = 0; i < aiRs.getSubTagCount(); i++) {
                            OFXTag acctInfoTag = aiRs.getSubTag(i);

                            // DESC and PHONE are read once from each ACCTINFO and copied to every
                            // account entry inside it.
                            if ("ACCTINFO".equals(acctInfoTag.getName())) {

                                String desc = acctInfoTag.getStrSubTag("DESC", "");
                                String phone = acctInfoTag.getStrSubTag("PHONE", "");

                                for (int j = 0; j < acctInfoTag.getSubTagCount(); j++) {
                                    OFXTag acctTag = acctInfoTag.getSubTag(j);
                                    OnlineAccountInfo info = new OnlineAccountInfo();

                                    // SVCSTATUS is preferred over SVCSTATUS2. The trimmed value
                                    // sets at most one of the active, pending and available flags;
                                    // any other value sets none.
                                    String status2 = acctTag.getStrSubTag("SVCSTATUS", acctTag.getStrSubTag("SVCSTATUS2", ""));
                                    status2 = status2.trim();

                                    // Bank accounts get message type 4, which getTransactions
                                    // turns into a bank statement request.
                                    if ("BANKACCTINFO".equals(acctTag.getName())) {
                                        info.setDescription(desc);
                                        info.setPhone(phone);
                                        info.setHasTxnDownload(acctTag.getBoolSubTag("SUPTXDL", false));
                                        info.setCanXfrFrom(acctTag.getBoolSubTag("XFERSRC", false));
                                        info.setCanXfrTo(acctTag.getBoolSubTag("XFERDEST", false));
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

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
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

                                        OFXTag detailTag = acctTag.getSubTag("CCACCTFROM");
                                        info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                                        info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                                        info.setIsCCAccount(true);
                                        // Credit card accounts get message type 5, and their
                                        // details come from CCACCTFROM.
                                        info.setAccountMessageType(5);

                                        availableAccts.add(info);

                                    } else if ("BPACCTINFO".equals(acctTag.getName())) {
                                        // bill pay account info
                                        info.setDescription(desc);
                                        info.setPhone(phone);
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

                                        OFXTag detailTag = acctTag.getSubTag("BANKACCTFROM");
                                        info.setRoutingNumber(detailTag.getStrSubTag("BANKID", ""));
                                        info.setBranchID(detailTag.getStrSubTag("BRANCHID", ""));
                                        info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                                        info.setAccountType(detailTag.getStrSubTag("ACCTTYPE", ""));
                                        info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                                        info.setIsBillpayAccount(true);
                                        // Bill-pay accounts get message type 9 and read their
                                        // details from BANKACCTFROM.
                                        info.setAccountMessageType(9);

                                        availableAccts.add(info);

                                    } else if ("INVACCTINFO".equals(acctTag.getName())) {
                                        // investment account info
                                        info.setDescription(desc);
                                        info.setPhone(phone);
                                        info.setInvestmentProductType(acctTag.getStrSubTag("USPRODUCTTYPE", null));
                                        info.setInvestmentWithChecking(acctTag.getBoolSubTag("CHECKING", false));
                                        info.setInvestmentAccountType(acctTag.getStrSubTag("INVACCTTYPE", null));
                                        info.setInvestmentOptionLevel(acctTag.getStrSubTag("OPTIONLEVEL", null));
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

                                        OFXTag detailTag = acctTag.getSubTag("INVACCTFROM");
                                        info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                                        info.setInvestmentBrokerID(detailTag.getStrSubTag("BROKERID", ""));
                                        info.setIsInvestmentAccount(true);
                                        // Investment accounts get message type 6 and read the
                                        // account number and broker ID from INVACCTFROM.
                                        info.setAccountMessageType(6);

                                        availableAccts.add(info);
                                    }

                                }

                            }
                        }

                        // if we got results, store and sync them (otherwise skip it)
                        if (availableAccts.size() > 0) {
                            // An empty result leaves the stored account list and date untouched.
                            service.setAvailableAccounts(availableAccts);
                            service.setDateAvailAcctsUpdated(aiRs.getStrSubTag("DTACCTUP", null));
                            service.syncItem();
                        }

                    }

                }
            }

            return true;
        }

    }

    /**
     * Response handler for server profile requests.
     */
    private class ProfileRSHandler extends OFXResponseHandler {

        /**
         * Stores the server's profile, meaning each supported message set's core settings and
         * flags, the signon realm rules and the FI's contact details, and then saves the service.
         */
        @Override
        public boolean handleResponseTag(OFXTag profMsgRS) {
            OFXTag profTRNRS = profMsgRS.getSubTag("PROFTRNRS");

            if (profTRNRS == null) {
                return true;
            }

            // The status is checked for error reporting, and a missing PROFRS ends processing.
            checkMsgStatus(profTRNRS, null);

            OFXTag profRS = profTRNRS.getSubTag("PROFRS");

            if (profRS == null) {
                return true;
            }

            OFXTag messageSetList = profRS.getSubTag("MSGSETLIST");

            // Realm information is reset before the message sets below record new realms.
            service.resetRealmInfo();

            // handle supported signon message set
            OFXTag signonMsgSet = messageSetList.getSubTag("SIGNONMSGSET");

            if (signonMsgSet != null) {
                // Both versions of a message set are stored under the same number, and version 2
                // is written last, so it wins when both are present.
                OFXTag signonMsgSetV1 = signonMsgSet.getSubTag("SIGNONMSGSETV1");

                if (signonMsgSetV1 != null) {
                    OFXTag core = signonMsgSetV1.getSubTag("MSGSETCORE");
                    setMessageSetCoreInfo(core, 2);
                }

                OFXTag signonMsgSetV2 = signonMsgSet.getSubTag("SIGNONMSGSETV2");

                if (signonMsgSetV2 != null) {
                    OFXTag core = signonMsgSetV2.getSubTag("MSGSETCORE");
                    setMessageSetCoreInfo(core, 2);
                }
            }

            // The finally block notifies listeners even if storing part of the profile throws.
            try {
                // handle supported signup message set
                OFXTag signupMsgSet = messageSetList.getSubTag("SIGNUPMSGSET");

                if (signupMsgSet != null) {
                    // version 1
                    OFXTag signupMsgSetV1 = signupMsgSet.getSubTag("SIGNUPMSGSETV1");

                    if (signupMsgSetV1 != null) {
                        setMessageSetCoreInfo(signupMsgSetV1.getSubTag("MSGSETCORE"), 3);
                        handleSignupMsgSet(signupMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag signupMsgSetV2 = signupMsgSet.getSubTag("SIGNUPMSGSETV2");

                    if (signupMsgSetV2 != null) {
                        setMessageSetCoreInfo(signupMsgSetV2.getSubTag("MSGSETCORE"), 3);
                        handleSignupMsgSet(signupMsgSetV2, 2);
                    }
                }

                // handle supported banking message set
                OFXTag bankMsgSet = messageSetList.getSubTag("BANKMSGSET");

                if (bankMsgSet != null) {
                    // version 1
                    OFXTag bankMsgSetV1 = bankMsgSet.getSubTag("BANKMSGSETV1");

                    if (bankMsgSetV1 != null) {
                        setMessageSetCoreInfo(bankMsgSetV1.getSubTag("MSGSETCORE"), 4);
                        handleBankMsgSet(bankMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag bankMsgSetV2 = bankMsgSet.getSubTag("BANKMSGSETV2");

                    if (bankMsgSetV2 != null) {
                        setMessageSetCoreInfo(bankMsgSetV2.getSubTag("MSGSETCORE"), 4);
                        handleBankMsgSet(bankMsgSetV2, 2);
                    }
                }

                // handle supported credit card message set
                OFXTag creditCardMsgSet = messageSetList.getSubTag("CREDITCARDMSGSET");

                if (creditCardMsgSet != null) {
                    // version 1
                    OFXTag creditCardMsgSetV1 = creditCardMsgSet.getSubTag("CREDITCARDMSGSETV1");

                    if (creditCardMsgSetV1 != null) {
                        setMessageSetCoreInfo(creditCardMsgSetV1.getSubTag("MSGSETCORE"), 5);
                        handleCreditCardMsgSet(creditCardMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag creditCardMsgSetV2 = creditCardMsgSet.getSubTag("CREDITCARDMSGSETV2");

                    if (creditCardMsgSetV2 != null) {
                        setMessageSetCoreInfo(creditCardMsgSetV2.getSubTag("MSGSETCORE"), 5);
                        handleCreditCardMsgSet(creditCardMsgSetV2, 2);
                    }
                }

                // handle supported bill pay message set
                OFXTag billPayMsgSet = messageSetList.getSubTag("BILLPAYMSGSET");

                if (billPayMsgSet != null) {
                    // version 1
                    OFXTag billPayMsgSetV1 = billPayMsgSet.getSubTag("BILLPAYMSGSETV1");

                    if (billPayMsgSetV1 != null) {
                        setMessageSetCoreInfo(billPayMsgSetV1.getSubTag("MSGSETCORE"), 9);
                        handleBillPayMsgSet(billPayMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag billPayMsgSetV2 = billPayMsgSet.getSubTag("BILLPAYMSGSETV2");

                    if (billPayMsgSetV2 != null) {
                        setMessageSetCoreInfo(billPayMsgSetV2.getSubTag("MSGSETCORE"), 9);
                        handleBillPayMsgSet(billPayMsgSetV2, 2);
                    }
                }

                // handle supported e-mail message set
                OFXTag emailMsgSet = messageSetList.getSubTag("EMAILMSGSET");

                if (emailMsgSet != null) {
                    // version 1
                    OFXTag emailMsgSetV1 = emailMsgSet.getSubTag("EMAILMSGSETV1");

                    if (emailMsgSetV1 != null) {
                        setMessageSetCoreInfo(emailMsgSetV1.getSubTag("MSGSETCORE"), 10);
                        handleEmailMsgSet(emailMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag emailMsgSetV2 = emailMsgSet.getSubTag("EMAILMSGSETV2");

                    if (emailMsgSetV2 != null) {
                        setMessageSetCoreInfo(emailMsgSetV2.getSubTag("MSGSETCORE"), 10);
                        handleEmailMsgSet(emailMsgSetV2, 2);
                    }
                }

                // handle supported investment message set
                OFXTag invstMsgSet = messageSetList.getSubTag("INVSTMTMSGSET");

                if (invstMsgSet != null) {
                    // version 1
                    OFXTag invstMsgSetV1 = invstMsgSet.getSubTag("INVSTMTMSGSETV1");

                    if (invstMsgSetV1 != null) {
                        setMessageSetCoreInfo(invstMsgSetV1.getSubTag("MSGSETCORE"), 6);
                        handleInvstMsgSet(invstMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag invstMsgSetV2 = invstMsgSet.getSubTag("INVSTMTMSGSETV2");

                    if (invstMsgSetV2 != null) {
                        setMessageSetCoreInfo(invstMsgSetV2.getSubTag("MSGSETCORE"), 6);
                        handleInvstMsgSet(invstMsgSetV2, 2);
                    }
                }

                // handle supported Security list message set
                OFXTag secMsgSet = messageSetList.getSubTag("SECLISTMSGSET");

                if (secMsgSet != null) {
                    // version 1
                    OFXTag secMsgSetV1 = secMsgSet.getSubTag("SECLISTMSGSETV1");

                    if (secMsgSetV1 != null) {
                        setMessageSetCoreInfo(secMsgSetV1.getSubTag("MSGSETCORE"), 11);
                        handleSecMsgSet(secMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag secMsgSetV2 = secMsgSet.getSubTag("SECLISTMSGSETV2");

                    if (secMsgSetV2 != null) {
                        setMessageSetCoreInfo(secMsgSetV2.getSubTag("MSGSETCORE"), 11);
                        handleSecMsgSet(secMsgSetV2, 2);
                    }
                }

                // process the supported profile message set
                OFXTag profMsgSet = messageSetList.getSubTag("PROFMSGSET");

                if (profMsgSet != null) {
                    // version 1
                    OFXTag profMsgSetV1 = profMsgSet.getSubTag("PROFMSGSETV1");

                    if (profMsgSetV1 != null) {
                        setMessageSetCoreInfo(profMsgSetV1.getSubTag("MSGSETCORE"), 1);
                    }

                    // version 2
                    OFXTag profMsgSetV2 = profMsgSet.getSubTag("PROFMSGSETV2");

                    if (profMsgSetV2 != null) {
                        setMessageSetCoreInfo(profMsgSetV2.getSubTag("MSGSETCORE"), 1);
                    }
                }

                // handle all the signon realm info
                OFXTag soInfoList = profRS.getSubTag("SIGNONINFOLIST");

                // Each SIGNONINFO sets the password rules for its realm, which defaults to
                // "DEFAULT". MIN defaults to 4, MAX to 8, and CLIENTUIDREQ to false.
                for (int i = 0; i < soInfoList.getSubTagCount(); i++) {
                    OFXTag soInfo = soInfoList.getSubTag(i);

                    if ("SIGNONINFO".equals(soInfo.getName())) {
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
                        service.setClientIDRequired(realm, soInfo.getBoolSubTag("CLIENTUIDREQ", false));
                    }
                }

                // finally, store all the general OFX service information;
                // the FI name is only set if there isn't one already
                if (StringUtils.isBlank(service.getFIName())) {
                    service.setFIName(profRS.getStrSubTag("FINAME", ""));
                }
                // The address and contact fields are always overwritten, with empty strings when
                // missing.
                service.setFIAddress1(profRS.getStrSubTag("ADDR1", ""));
                service.setFIAddress2(profRS.getStrSubTag("ADDR2", ""));
                service.setFIAddress3(profRS.getStrSubTag("ADDR3", ""));
                service.setFICity(profRS.getStrSubTag("CITY", ""));
                service.setFIState(profRS.getStrSubTag("STATE", ""));
                service.setFIZip(profRS.getStrSubTag("POSTALCODE", ""));
                service.setFICountry(profRS.getStrSubTag("COUNTRY", ""));

                // use the URL2 field if it's available, otherwise url
                if (profRS.hasSubTag("URL2")) {
                    // URL2 is preferred over URL for the FI's web address.
                    service.setFIUrl(profRS.getStrSubTag("URL2", ""));
                } else // no Url2
                {
                    service.setFIUrl(profRS.getStrSubTag("URL", ""));
                }

                // update URL Get redirect option
                service.setFIUrlIsRedirect(profRS.getBoolSubTag("URLGETREDIRECT", true));

                // The support phone numbers and email address are overwritten, with empty strings
                // when missing.
                service.setCustServicePhone(profRS.getStrSubTag("CSPHONE", ""));
                service.setTechServicePhone(profRS.getStrSubTag("TSPHONE", ""));
                service.setFIEmail(profRS.getStrSubTag("EMAIL", ""));

                // The broker ID is read from the INTU.BROKERID extension tag.
                service.setInvstBrokerID(profRS.getStrSubTag("INTU.BROKERID", ""));

                // A bad DTPROFUP is logged and leaves the stored update date, so the next profile
                // request sends the old date.
                try {
                    Date dtUpdated = dtFmt.parseDate(profRS.getStrSubTag("DTPROFUP", ""));
                    service.setDateUpdated(dtUpdated.getTime());
                } catch (Exception e) {
                    AppDebug.ALL.log("Invalid profile update date: " + profRS.getStrSubTag("DTPROFUP", ""));
                }

                // The service is saved only when everything above succeeded.
                service.syncItem();
            } finally {
                service.notifyModified();
            }
            return true;
        }

    }

    /**
     * Find the account object associated with an account FROM or TO
     * tag. These tags specify the account information for bank, credit
     * card and investment accounts.
     * <P>
     * There are three types of accounts supported: BANK, CC and INV.
     * Accounts are looked up by account number only.
     */
    private OnlineAccountProxy locateAccount(OFXTag acctTag) {
        // With a null tag there is no account to look up.
        if (acctTag == null) {
            return null;
        }

        String name = acctTag.getName().toUpperCase();
        acctTag.getStrSubTag("ACCTTYPE", "BANK");
        // The key is trimmed and lower-cased like the ones the ...ACCTFROM builders store, so "
        // 12AB " finds the account cached as "12ab".
        String acctID = acctTag.getStrSubTag("ACCTID", "").trim().toLowerCase();
        OnlineAccountProxy acct = (OnlineAccountProxy) accountCache.get(acctID);

        if (acct != null) {
            return acct;
        }

        // An account not in the cache is chosen through the UI according to the tag kind. The
        // credit card lookup passes the untrimmed ACCTID, and the others pass the normalized key.
        if (name.equals("CCACCTFROM") || name.equals("CCACCTTO")) {
            return ui.selectCreditCardAccount(service, acctTag.getStrSubTag("ACCTID", ""));
        } else if (name.equals("BANKACCTFROM") || name.equals("BANKACCTTO")) {
            return ui.selectBankAccount(service, acctID);
        } else if (name.equals("INVACCTFROM") || name.equals("INVACCTTO")) {
            return ui.selectInvestmentAccount(service, acctID);
        } else {
            AppDebug.ALL.log("Unrecognized account ID tag: " + acctTag);
            return null;
        }
    }

    private class BankRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag( OFXTag response ) {
            // Statement responses are routed to the account named by their BANKACCTFROM, and every
            // other bank transaction response is only logged.
            for( int i=0; i<response.getSubTagCount(); i++ ) {
                OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                // Every TRNRS in the set is status-checked, whatever its kind.
                if( name.endsWith( "TRNRS" ) ) {
                    checkMsgStatus( rsTag, null );
                }
                if( name.equals( "STMTTRNRS" ) ) {
                    OFXTag stmtRS = rsTag.getSubTag( "STMTRS" );
                    if( stmtRS!=null ) {
                        //Get the account proxy for this statement
                        OnlineAccountProxy acct = locateAccount( stmtRS.getSubTag( "BANKACCTFROM" ) );
                        if( acct!=null ) {
                            processStatementResponse( stmtRS, acct );
                        }
                        else {
                            AppDebug.ALL.log( "Skipping statement data because no destination account was found!" );
                        }
                  }
                }
                else if( name.equals( "STMTENDTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "INTRATRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "RECINTRATRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "STPCHKTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "BANKMAILTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "BANKMAILSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "STPCHKSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "INTRASYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "RECINTRASYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            return true;
        }
    }
    
    private class InvestRSHandler extends BankRSHandler {
        /**
         * Handles investment statement responses, then passes the whole set to BankRSHandler's
         * loop too, so bank statement responses inside it are handled as well.
         */
        @Override
        public boolean handleResponseTag( OFXTag response ) {
            for( int i=0; i<response.getSubTagCount(); i++ ) {    
      OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                if( name.endsWith( "TRNRS" ) ) {
                  checkMsgStatus( rsTag, null);
                }
                
                if( name.equals( "INVSTMTTRNRS" ) ) {
                    OFXTag stmtRS = rsTag.getSubTag( "INVSTMTRS" );
                    if( stmtRS!=null ) {
                        //Get the account proxy for this statement message
                        OnlineAccountProxy acct = locateAccount( stmtRS.getSubTag( "INVACCTFROM" ) );
                        if( acct!=null ) {
                            processInvestmentStatement( stmtRS, acct );
                        }
                        else {
                            AppDebug.ALL.log( "Skipping statement data because no destination account was found!" );
                        }
                  }
                }
                else if( name.equals( "INVMAILTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "INVMAILSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            return super.handleResponseTag( response );
        }

        /**
   	  * Process a downloaded investment statement response, handing its transaction list on.
   	  */
      private void processInvestmentStatement( OFXTag stmtRS, OnlineAccountProxy account ) {
          // Without an account the statement is dropped and the UI is not notified.
          if( account==null ) {
              LOG.log( "No account selected for statement" );
              return;
          }
          // get the statement date from the response
          Date asofDate = new Date();
          // Only the transaction list is stored. Positions, balances, open orders and marketing
          // info are passed over, and CURDEF and INVACCTFROM are not logged as extra tags.
          for( int i=0; i<stmtRS.getSubTagCount(); i++ ) {
              OFXTag sub = stmtRS.getSubTag( i );
              if( sub.hasName( "DTASOF" ) ) {
                    try {
                        asofDate = dtFmt.parseDate( sub.getStrValue().trim() );
                    }
                    catch( Exception e ) {
                        AppDebug.ALL.log( "Invalid date tag: "+sub.getStrValue() );
                    }
              }
              else if( sub.hasName( "INVTRANLIST" ) ) {
                  // Investment transactions go through the same list processing as bank ones,
                  // which also updates the account's last-update date.
                  processTransactionList( sub, account );
              }
              else if( sub.hasName( "INVPOSLIST" ) ) {
                  // positions are not processed here
              }
              else if( sub.hasName( "INVBAL" ) ) {
                  // balances are not processed here
              }
              else if( sub.hasName( "INVOOLIST" ) ) {
              }
              else if( sub.hasName( "MKTGINFO" ) ) {
              }
              else {
                 if( LOG.isEnabled() && !(
                     sub.hasName( "CURDEF" ) ||
                     sub.hasName( "INVACCTFROM" )
                 )) { 
                     LOG.log( ()-> "Extra tag: "+sub );
                 }
              }
          }
          // The UI is told about the statement after the transaction list has been stored.
          ui.receivedStatement( account );
      }
    }
    
    private class CCRSHandler extends OFXResponseHandler {
        @Override
        public boolean handleResponseTag( OFXTag response ) {
            // Credit card statements are processed like bank statements. An account that cannot be
            // found is skipped without a log line.
            for( int i=0; i<response.getSubTagCount(); i++ ) {
                OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                if( name.endsWith( "TRNRS" ) ) {
                    checkMsgStatus( rsTag, null );
                }
                if( name.equals( "CCSTMTTRNRS" ) ) {
                    OFXTag stmtRS = rsTag.getSubTag( "CCSTMTRS" );
                    if( stmtRS!=null ) {
                        //Get the account proxy for this statement
                        OnlineAccountProxy acct = locateAccount( stmtRS.getSubTag( "CCACCTFROM" ) );
                        if( acct!=null ) {
                            processStatementResponse( stmtRS, acct );
                        }
                    }
                }
                else if( name.equals( "CCSTMTENDTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            return true;
        }
    }

    /**
     * Reads a sync response's token, preferring TOKEN2 over TOKEN. A "-1" becomes null, and
     * callers store null as having no token, which forces a refresh next time.
     */
    private String getToken( OFXTag rsTag ) {
        String token = null;
        // prefer TOKEN2, falling back to TOKEN
        if( rsTag.hasSubTag( "TOKEN2" ) ) {
            token = rsTag.getStrSubTag( "TOKEN2", null );
        }
        else if( rsTag.hasSubTag( "TOKEN" ) ) {
            token = rsTag.getStrSubTag( "TOKEN", null );
        }
        // a token of "-1" is treated as no token
        if( token!=null && token.equals( "-1" ) ) {
            token = null;
        }
        return token;
    }
    
    private class BillRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag( OFXTag response ) {
            // The account from the request context. A PMTSYNCRS can replace it, and the new value
            // is used for the rest of this loop.
            OnlineAccountProxy account = getContextAccount();
            for( int i=0; i<response.getSubTagCount(); i++ ) {
                OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                OFXTransaction ofxTransaction = null;
                if( name.endsWith( "TRNRS" ) ) {
                    // Every TRNRS is checked and matched to a pending transaction by TRNUID, so
                    // PMTTRNRS below can attach its payment.
                    ofxTransaction = checkMsgStatusAndGetTxn( rsTag, account );
                }

                if( name.equalsIgnoreCase( "PAYEESYNCRS" ) ) {
                    OnlinePayeeList payees = service.getPayees( account );
                    // With no stored token this reply is a full refresh, so the local payee list
                    // is emptied first.
                    if( service.getPayeeListSyncToken( account )==null ) {
                        // clear out all payees if there is no sync token yet
                        payees.clearAllPayees();
                    }
                    service.setPayeeListSyncToken( account, getToken( rsTag ) );
                    // if we've lost sync with server, remove previous token
                    if( rsTag.getBoolSubTag( "LOSTSYNC", false ) ) {
                        service.setPayeeListSyncToken( account, null );
                    }

                    // The handler calls itself on the sync tag to process the PAYEETRNRS entries
                    // inside, then saves the list.
                    handleResponseTag( rsTag );
                    payees.syncItem();

                }
                else if( name.equals( "PAYEETRNRS" ) ) {
                    OnlinePayeeList payeeList = service.getPayees( account );
                    if(rsTag.hasSubTag("PAYEERS") ) {
                        // Added and modified payees are updated from the reply and marked usable.
                        updatePayeeFromResponse(account, rsTag.getSubTag("PAYEERS"), true);
                    } else if(rsTag.hasSubTag("PAYEEMODRS") ) {
                        updatePayeeFromResponse(account, rsTag.getSubTag("PAYEEMODRS"), true);
                    } else if(rsTag.hasSubTag("PAYEEDELRS") ) {
                        // A deleted payee is removed by its PAYEELSTID. An unknown ID changes
                        // nothing.
                        OFXTag delRS = rsTag.getSubTag("PAYEEDELRS");
                        String payeeListID = delRS.getStrSubTag("PAYEELSTID", null);
                        if(payeeListID != null) {
                            OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);
                            if(oPayee != null) {
                                payeeList.removePayee(oPayee);
                            }
                        }
                    }
                    payeeList.syncItem();

                }
                
                else if( name.equals( "PMTSYNCRS" ) ) {
                    // Without a context account, the payment list's BANKACCTFROM finds it, and the
                    // handler's context is updated to match.
                    if( account==null ) {
                        // no context account, so find the one the payment list belongs to
                        account = locateAccount( rsTag.getSubTag( "BANKACCTFROM" ) );
                        setContext( account, service, authInfo );
                    }
                    // When no account can be found, the user is told and the list is left
                    // unchanged.
                    if( account==null ) {
                        LOG.log( ()->"Unable to determine which account the payment list belongs to!" );
                        addMessage( -1, 
                                    "Unable to determine account for payment list",
                                    "fi_acct_assoc_error",
                                    null
                        );
                    }
                    else {
                        if( service.getPaymentListSyncToken( account )==null ) {
                            // clear out all payments if there is no sync token yet
                            service.getPayments( account ).clearAllPayments();
                        }
                        // Unlike the payee branch, the inner transactions are processed before the
                        // new token is stored.
                        handleResponseTag( rsTag );
                        service.setPaymentListSyncToken( account, getToken( rsTag ) );
                        // if we've lost sync with server, remove previous token
                        if( rsTag.getBoolSubTag( "LOSTSYNC", false ) ) {
                            service.setPaymentListSyncToken( account, null );
                        }
                    }
                }

                else if( name.equals( "PMTTRNRS" ) ) {
                    // A new, modified or cancelled payment is applied to the account's list and
                    // returned.
                    OnlinePaymentList paymentList = service.getPayments( account );
                    OnlinePayment payment = null;
                    if(rsTag.hasSubTag("PMTRS") ) {
                        payment = handleNewPayment(account, rsTag.getSubTag("PMTRS"), paymentList);
                    } else if(rsTag.hasSubTag("PMTMODRS") ) {
                        payment = handleModifyPayment(account, rsTag.getSubTag("PMTMODRS"), paymentList);
                    } else if(rsTag.hasSubTag("PMTCANCRS") ) {
                        payment = handleCancelPayment(rsTag.getSubTag("PMTCANCRS"), paymentList);
                    }
                    // The payment is attached only when this PMTTRNRS matched a transaction.
                    // createPayment and editPayment return it from there.
                    if(payment != null && ofxTransaction != null)  {
                        ofxTransaction.payment = payment;
                    }

                }

                else if( name.equals( "RECPMTTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "PMTINQTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "PMTMAILTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "RECPMTSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "PMTMAILSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            return true;
        }
    }
}
