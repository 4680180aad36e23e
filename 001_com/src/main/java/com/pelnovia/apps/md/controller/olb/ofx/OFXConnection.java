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

public class OFXConnection
extends OLBConnection
{
  /**
   * Handles the security list message set responses.
   */
  private class SecListRSHandler extends OFXResponseHandler {
    @Override
    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);

        String name = rsTag.getName().toUpperCase();
        // Every transaction response, including SECLISTTRNRS, has its status checked before the
        // name is dispatched.
        if (name.endsWith("TRNRS")) {
          checkMsgStatus(rsTag, null);
        }

        // After its status check, SECLISTTRNRS needs nothing more. Only SECLIST is processed, and
        // any other tag is just logged.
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

  private static final String   HTTP_CUSTOM_HEADER_PARAM_PREFIX
                                                                = "http_header_";
  private static final String   DEFAULT_AGENT                   = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15";
  
  private static final String   DEFAULT_AGENT_ALT               = "InetClntApp/3.0";
  /** Start date id used for regular OFX connections. */
  private static final String   OFX_START_DATE_ID               = "ofx";
  /** Logger ID for all OFX debug logging. */
  public static String          DEBUG_LOGGER_ID                 = "OFX";
  /** AppDebug instance for logging. */
  public static AppLogger       LOG                             = AppDebug.logger(DEBUG_LOGGER_ID).friendlyName("OFX Messages");
  private              boolean  wrapNewPaymentsInSyncRQ         = true;
  private              boolean  useFileUIDs                     = false;
  private              boolean  useBillingFileUIDs              = false;
  private              int      startDateAdjustment             = 0;
  private static final String   CONTENT_TYPE                    = "application/x-ofx";
  private static final String   CLIENT_ROUTING                  = "MSGSET";
  private static final String   CHARSET                         = "1252";
  /**
   * The Java encoding name is built from CHARSET, so the header charset and the byte encoding stay
   * the same code page.
   */
  private static final String   ENCODING                        = "Cp" + CHARSET;
  /** App id used for native connections */
  public static         String  NATIVE_APP_ID                   = "MDNC";
  /** App version used for native connections */
  public static         String  NATIVE_APP_VER                  = "2019";
  /** Default app id used when we want to impersonate another app */
  public static         String  DEFAULT_APP_ID                  = "QWIN";
  /** Default app version used when we want to impersonate another app */
  public static         String  DEFAULT_APP_VER                 = "2900";
  private OFXInfo       ofxInfo;
  private String        ofxVersion = null;
  private String        encoding = "USASCII";
  private String        lastTxnID = null;
  private OFXDateFormatter dtFmt = null;
  private final SimpleDateFormat httpDateFmt        = new SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss zzz");
  private static long counter = 0;
  private HashMap accountCache = new HashMap<>();
  private Hashtable pendingTransactions = new Hashtable<>();
  private Hashtable<String, OFXResponseHandler> responseHandlers = new Hashtable<String, OFXResponseHandler>();
  /**
   * This pattern matches the text from USERPASS> up to the next tag. With the replacement below,
   * "USERPASS>abc<" becomes "USERPASS>*\n<", so the password text is masked.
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
    super(s, _ui);

    lastTxnID = getFileID();
    // Without a service, OFX version "102" is used to pick the OFX info.
    ofxVersion = (s == null ? "102" : s.getOFXVersion());
    ofxInfo = OFXInfo.getInstance(ofxVersion);
    dtFmt = new OFXDateFormatter();
    if (s != null) {
      useFileUIDs = s.getUseFileUIDs();
      useBillingFileUIDs = s.getUseBPFileUIDs();
    }

    //  Create the response handlers for each potential incoming message set.
    OFXResponseHandler handler;
    // The V1 and V2 names of each message set map to the same handler instance, so any state a
    // handler keeps is shared by both versions.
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

    // The service's download overlap goes through the setter, so it is clamped to no less than -1.
    setStartDateAdjustment(((s == null ? 0 : s.getTxnDownloadOverlap())));
  }

  private void addMessage(int code, String s, String key, OnlineAccountProxy account) {
    String fullMsg = "OFX WARNING/ERROR - Service: '" + service + "' Account: '" + account + 
        "' Status code: '" + code + "' Key: '" + key
        + "' Message: '" + s + "'";
    AppDebug.ALL.log(fullMsg);
    ui.showOFXError(new ErrorMessage(code, s, key, service, account));
  }

  private OFXTag getMsgSetMsg(int mtSet) {
    // A missing or non-positive version falls back to 1. For example, set 4 with version 2 gives
    // BANKMSGSRQV2, and version 0 gives BANKMSGSRQV1.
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

      // Codes outside 1 to 11 return null. Callers add sub-tags to the result without checking, so
      // pass only the codes listed here.
      default:
        return null;
    }
  }

  public void setStartDateAdjustment(int dayAdjust) {
    // Values below -1 are clamped. For example, -5 becomes -1, while 0 and positive overlaps are
    // kept.
    startDateAdjustment = Math.max(-1, dayAdjust);
  }

  private OFXTag getFISubTag(String fiid, String org) {
    OFXTag tag, fiTag;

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
       auth = new OFXAuthInfo();
    }else if (auth == null) {
      String realm = service.getMsgSetSignonRealm(msgSet);
      // The key is scoped by realm and, when given, by account. For example, realm "R" and account
      // key "K" give "ofx:R::K", and with no account it is "ofx:R".
      String authKey = "ofx:" + (account == null ? realm : (realm + "::" + account.getAccountKey()));
      if( useCache ) {
        String authObj = service.getCachedAuthentication(authKey);
        if ((authObj != null)) {
          auth = OFXAuthInfo.fromCacheString(authObj);
        }
      }
      if( auth == null ) {
        auth = ui.authenticateUser(service, realm, account);
        if (auth != null) {
          // The cache key is set even when useCache is false, so later code can find the entry for
          // this login.
          auth.cacheKey = authKey;
          if(useCache){
            service.cacheAuthentication(authKey, auth.toCacheString());
          }
        }
      }
    }
    return auth;
  }

  /**
   * Construct a SONRQ message tag as appropriate for the given message set.
   *
   * @param msgSet the message set constant
   */
  private OFXTag buildSignonRQ(int msgSet, OFXAuthInfo auth) {
    // A null auth means no login was given. Every caller treats the null result as a reason to
    // stop without sending.
    if (auth == null) {
      return null;
    }

    OFXTag sonrq, signonMsgRq;

    // Sub-tags are added in a fixed order: DTCLIENT, credentials, GENUSERKEY, LANGUAGE, FI,
    // SESSCOOKIE, APPID, APPVER, CLIENTUID. Inserting new tags elsewhere changes the order the
    // message is written in.
    sonrq = new OFXTag("SONRQ", null);
    sonrq.addSubTag(new OFXTag("DTCLIENT",OFXValue.formatDateYYYYMMDDHHMMSS_MMM(new Date())));

    //If the auth type is anonymous
    //then populate the USERID and USERPASS with the anonymous values
    if( auth.getAuthType() == 3 ) {
      sonrq.addSubTag(new OFXTag("USERID","anonymous00000000000000000000000"));
      OFXTag passTag = new OFXTag("USERPASS", "anonymous00000000000000000000000 ");
      sonrq.addSubTag(passTag);
    } else {
      sonrq.addSubTag(new OFXTag("USERID", auth.getUserId()));
      OFXTag passwdTag = new OFXTag("USERPASS", auth.getPasswd());
      sonrq.addSubTag(passwdTag);
      // Only auth types 1 and 2 add ONETIMEPASS, taken from the extra auth value.
      if(auth.getAuthType() == 1 || auth.getAuthType() == 2){
        sonrq.addSubTag(new OFXTag("ONETIMEPASS",auth.getExtraAuth()));
      }
    }

    sonrq.addSubTag(new OFXTag("GENUSERKEY", OFXValue.formatBoolean(false)));
    sonrq.addSubTag(new OFXTag("LANGUAGE", service.getMsgSetLanguage(msgSet).trim()));
   
    // The FI tag must come before SESSCOOKIE and APPID, so this block stays above them.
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

    // Whether CLIENTUID is sent depends on the signon realm of this message set, not on the
    // message set itself.
    if (service.getClientIDRequired(service.getMsgSetSignonRealm(msgSet))) {
      sonrq.addSubTag(new OFXTag("CLIENTUID", ui.getClientUID(service, auth)));
    }

    signonMsgRq = getMsgSetMsg(2);
    signonMsgRq.addSubTag(sonrq);
    return signonMsgRq;
  }

  /**
   * internal parameter setup to enable use of the native appid
   */
  private boolean useNativeAppID() {
    if (service == null) return false;
    return service.getBooleanParameter("ofx.use_native_appid", false);
  }

  /**
   * appid for our ofx requests, unless the service requires a different value
   */
  private String getAppID() {
    // The native id takes priority over any app id set on the service.
    if (useNativeAppID()) return NATIVE_APP_ID;
    return service.getAppID(DEFAULT_APP_ID);
  }

  /**
   * appver for our ofx requests, unless the service requires a different value
   */
  private String getAppVersion() {
    if (useNativeAppID()) return NATIVE_APP_VER;
    return service.getAppVersion(DEFAULT_APP_VER);
  }



  /**
   * Create and return a new PROFTRNRQ tag.
   */
  private OFXTag getPROFTRNRQ() {
    OFXTag tag = new OFXTag("PROFTRNRQ");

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
    profRq.addSubTag(new OFXTag("CLIENTROUTING", CLIENT_ROUTING));

    // A missing service, or an update date of 0 meaning never updated, sends the fixed DTPROFUP
    // "20000101".
    if (service == null) {
      profRq.addSubTag(new OFXTag("DTPROFUP", "20000101"));
    } else {
      long dateProfUp = service.getDateUpdated();
      if (dateProfUp == 0) {
        profRq.addSubTag(new OFXTag("DTPROFUP", "20000101"));
      } else {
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
    // The milliseconds are joined with a static counter shared by every connection. For example, a
    // time of 1000 and a counter of 5 give "1000-5", and the next call in the same millisecond
    // gives "1000-6".
    return String.valueOf(new java.util.Date().getTime()) + "-" + (counter++);
  }

  /**
   * Construct a PIN change request message.
   */
  private OFXTag buildChgPINV1RQ(String userID, String password) {
    OFXTag pinChgTrnRq, pinChgRq;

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
    initSecureServices();

    //Signup messages use the signup message identifier
    final int messageType = 3;
    OFXTag rq, signon, signupMsgRq;

    rq = new OFXTag("OFX", null);

    // read any cached signon key, otherwise prompt for one
    OFXAuthInfo auth = getAuthentication(messageType,null, null, false);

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
    if ((dateAvailAcctsUpdated == null) || (availAccts == null) || (availAccts.size() <= 0)) {
      aiRq.addSubTag(new OFXTag("DTACCTUP", "19900101"));
    } else {
      aiRq.addSubTag(new OFXTag("DTACCTUP", dateAvailAcctsUpdated));
    }
    trnRq.addSubTag(aiRq);

    URL url = service.getMsgSetURL(3);
    if (url == null) {
      throw new Exception("URL for service unknown");
    }

    OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);
    processDownloadedOFX(null, rs, auth);

    return true;
  }



  public void createNewMail(OnlineAccountProxy acct, OnlineMail msg) throws Exception {
    OFXTag mailTrnRq = new OFXTag("MAILTRNRQ");
    mailTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    OFXTag mailRq = new OFXTag("MAILRQ");
    OFXTag mailTag = new OFXTag("MAIL");
    mailRq.addSubTag(mailTag);
    mailTrnRq.addSubTag(mailRq);

    // The user id comes from the signon realm of the email message set (10).
    String userID = service.getUserId(service.getMsgSetSignonRealm(10), acct);
    mailTag.addSubTag(new OFXTag("USERID", userID));
    mailTag.addSubTag(new OFXTag("DTCREATED", OFXValue.formatDateYYYYMMDDHHMM(new Date(msg.getDateCreated()))));
    mailTag.addSubTag(new OFXTag("FROM", msg.getFrom()));
    mailTag.addSubTag(new OFXTag("TO", msg.getTo()));
    mailTag.addSubTag(new OFXTag("SUBJECT", msg.getSubject()));
    mailTag.addSubTag(new OFXTag("MSGBODY", msg.getMessage()));
    mailTag.addSubTag(new OFXTag("INCIMAGES", msg.getIncludeImages()));
    mailTag.addSubTag(new OFXTag("USEHTML", msg.getUseHTML()));

    // A new mail is sent inside an incremental mail sync request, not as a separate request, so
    // the reply also carries the mail list changes.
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
    initSecureServices();

    service.getMail();

    final int messageType = 10;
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
    // A missing token, or the value "-1", forces a full refresh instead of an incremental sync.
    if ((token == null) || token.equals("-1")) {
      resync = true;
    }
    if (resync) {
      mailSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
    } else {
      // Message set version 2 and above use TOKEN2; version 1 uses TOKEN.
      mailSyncRq.addSubTag(new OFXTag((msgVer > 1) ? "TOKEN2" : "TOKEN", token));
    }
    // REJECTIFMISSING is always the inverse of resync, so a refresh never asks the server to
    // reject.
    mailSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(!resync)));
    mailSyncRq.addSubTag(new OFXTag("INCIMAGES", false));
    mailSyncRq.addSubTag(new OFXTag("USEHTML", false));
    if (mailRequestTag != null) {
      mailSyncRq.addSubTag(mailRequestTag);
    }
    URL url = service.getMsgSetURL(10);
    if (url == null) {
      throw new Exception("URL for mail service unknown");
    }

    OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);
    processDownloadedOFX(account, rs, auth);
  }

  private void handleNewMail(OFXTag mailRS, OnlineMailList msgs) {
    OFXTag mailTag = mailRS.getSubTag("MAIL");
    // A MAILRS without a MAIL tag is logged and dropped, and nothing is added to the list.
    if (mailTag == null) {
      AppDebug.ALL.log("Warning: got MAILRS with no MAIL tag inside!");
      return;
    }

    // The mail is created before its fields are read. A bad DTCREATED is only logged, and the mail
    // is still added with no created date set.
    OnlineMail m = msgs.newMail();

    m.setUserID(mailTag.getStrSubTag("USERID", null));
    m.setFrom(mailTag.getStrSubTag("FROM", null));
    m.setTo(mailTag.getStrSubTag("TO", null));
    m.setSubject(mailTag.getStrSubTag("SUBJECT", null));
    m.setMessage(mailTag.getStrSubTag("MSGBODY", null));
    m.setIncludeImages(mailTag.getBoolSubTag("INCIMAGES", false));
    m.setUseHTML(mailTag.getBoolSubTag("USEHTML", false));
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

    // PIN changes use the signon message set (2). The PINCHTRNRQ is nested inside it, and the
    // request goes to that set's URL.
    signonMsgSet = buildSignonRQ(2, auth);
    if (signonMsgSet == null) {
      return;
    }

    // The user id comes from the auth passed in, not from the cache or a prompt.
    signonMsgSet.addSubTag(buildChgPINV1RQ(auth.getUserId(), newPIN));

    chgPINRq.addSubTag(signonMsgSet);

    URL url = service.getMsgSetURL(2);
    if (url == null) {
      throw new Exception("URL for service unknown");
    }

    OFXTag response = sendMessage(url, ofxVersion, chgPINRq, useFileUIDs);
    // The cached logins are cleared right after the request is sent and before the response is
    // processed, so the old password is not reused even if processing the response throws.
    service.clearAuthenticationCache();
    processDownloadedOFX(null, response, auth);
  }

  /**
   * Create a request for the server's self-defined FI profile.
   */
  private OFXTag createFIProfileRequest() throws Exception {
    OFXTag profRq;

    profRq = new OFXTag("OFX", null);

    OFXAuthInfo auth = getAuthentication(1, null, null, true);
    // This never gets a null signon, because getAuthentication always returns a new auth for
    // message set 1.
    profRq.addSubTag(buildSignonRQ(1, auth));
    profRq.addSubTag(buildFIProfileV1RQ());

    return profRq;
  }

  @Override
  public void refreshServiceInfo() throws Exception {
    initSecureServices();
  }

  /**
   * Download a new or updated profile from the bank
   * that details how to use the OFX server and the bank accounts
   * supported on that server.
   */
  public void updateFIProfile() throws Exception {
    // If there is no profile URL, the bootstrap URL is used. If neither exists, the method returns
    // quietly without an error.
    URL url = service.getMsgSetURL(1);
    if (url == null) {
      url = service.getBootstrapURL();
      if (url == null) {
        return;
      }
    }
    // Services that turn off profile requests are skipped even when a URL exists.
    if (!service.getUseProfileRequest()) {
      return;
    }

    OFXTag response = sendMessage(url, ofxVersion, createFIProfileRequest(), useFileUIDs);
    processDownloadedOFX(null, response, null);
    if (service != null) {
      service.setUpdatedProfile();
    }
  }


  private void handleEmailMsgSet(OFXTag msgSet, int mtVersion) {
    // Flags missing from a profile message set are stored as false.
    service.setEmailSupportsGeneric(msgSet.getBoolSubTag("MAILSUP", false));
    service.setEmailSupportsGetMime(msgSet.getBoolSubTag("GETMIMESUP", false));
  }

  private void handleInvstMsgSet(OFXTag msgSet, int mtVersion) {
    service.setInvstCanDownloadTxns(msgSet.getBoolSubTag("TRANDNLD", false));
    service.setInvstCanEmail(msgSet.getBoolSubTag("CANEMAIL", false));
    service.setInvstCanDownloadOOs(msgSet.getBoolSubTag("OODNLD", false));
    service.setInvstCanDownloadPositions(msgSet.getBoolSubTag("POSDNLD", false));
    service.setInvstCanDownloadBalances(msgSet.getBoolSubTag("BALDNLD", false));
  }

  private void handleSecMsgSet(OFXTag msgSet, int mtVersion) {
    service.setSecListCanDownloadSecurities(msgSet.getBoolSubTag("SECLISTRQDNLD", false));
  }
}
