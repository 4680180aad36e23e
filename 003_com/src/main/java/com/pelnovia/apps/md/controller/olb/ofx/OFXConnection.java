/*
 * Builds OFX request trees for sign-on, FI profile, account-list, mail-sync and PIN-change
 * exchanges, sends each to the service's message-set URL through sendMessage, and passes the
 * parsed reply to processDownloadedOFX. Credentials come from getAuthentication, which either
 * reuses a service-cached string or asks the UI, and buildSignonRQ turns them into the
 * SIGNONMSGSRQ wrapper that every request except the PIN change carries as a separate aggregate.
 * The constructor fixes the OFX version, UID flags and date overlap from the service and fills a
 * table of response handlers keyed by response message-set name. updateAccountList, syncMail and
 * changePIN call initSecureServices before building anything.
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
import com.pelnovia.util.StringUtils;
import java.io.Writer;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class OFXConnection {
    /**
     * When true, SecListRSHandler prints every unexpected subtag of a security-list response to
     * standard error.
     */
    public static boolean DEBUG = false;
    public static boolean DEBUG_MESSAGES = false;

    private static final String HTTP_CUSTOM_HEADER_PARAM_PREFIX = "http_header_";
    private static final String DEFAULT_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15";
    private static final String DEFAULT_AGENT_ALT = "InetClntApp/3.0";

    private boolean wrapNewPaymentsInSyncRQ = true;
    /**
     * Passed as the last argument of every sendMessage call here; copied from the service in the
     * constructor.
     */
    private boolean useFileUIDs = false;
    private boolean useBillingFileUIDs = false;
    /**
     * Days of overlap for transaction downloads, clamped by setStartDateAdjustment to at least -1.
     */
    private int startDateAdjustment = 0;

    private static final String CONTENT_TYPE = "application/x-ofx";
    private static final String CLIENT_ROUTING = "MSGSET";
    private static final String CHARSET = "1252";
    private static final String ENCODING = "Cp1252";

    /**
     * Sent as APPID and APPVER only when the service's "ofx.use_native_appid" parameter is true;
     * otherwise the DEFAULT pair is the fallback handed to the service's own lookup.
     */
    public static String NATIVE_APP_ID = "MDNC";
    public static String NATIVE_APP_VER = "2019";
    public static String DEFAULT_APP_ID = "QWIN";
    public static String DEFAULT_APP_VER = "2900";

    private OnlineBankingUI ui;
    private OFXInfo ofxInfo;
    private OnlineService service;
    /**
     * Falls back to "102" when no service is given; also selects the OFXInfo instance.
     */
    private String ofxVersion = null;
    private String encoding = "USASCII";
    private String lastTxnID = null;
    private OFXDateFormatter dtFmt = null;
    private final SimpleDateFormat httpDateFmt = new SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss zzz");
    private HashMap accountCache = new HashMap<>();
    private Hashtable pendingTransactions = new Hashtable<>();
    /**
     * Maps a response message-set tag name to its handler; the V1 and V2 names of each set share
     * one handler instance.
     */
    private Hashtable responseHandlers = new Hashtable<>();
    private Writer debugOut = null;

    /**
     * Matches the USERPASS content up to the next '<', so "USERPASS>abc<" becomes "USERPASS>*\n<"
     * with the replacement below, hiding the password in logged text.
     */
    private static final String PASSWD_REGEX = "USERPASS>[^<]*<";
    private static final String PASSWD_REPLACEMENT = "USERPASS>*\n<";
    private static final int BUFFER_FALLBACK_SIZE = 20480;

    /**
     * A null service is tolerated for the version, UID flags and date overlap, which then keep
     * their defaults ("102", false, 0).
     */
    public OFXConnection(OnlineService service, OnlineBankingUI ui) throws Exception {
        this.service = service;
        this.ui = ui;
        // Seeds lastTxnID from the file ID before any request is built.
        lastTxnID = getFileID();
        ofxVersion = (service == null) ? "102" : service.getOFXVersion();
        ofxInfo = OFXInfo.getInstance(ofxVersion);
        dtFmt = new OFXDateFormatter();
        if(service != null) {
            useFileUIDs = service.getUseFileUIDs();
            useBillingFileUIDs = service.getUseBPFileUIDs();
        }
        // the same handler serves both versions of each message set
        OFXResponseHandler handler;
        // The handler variable is assigned inside the put call so the following line can register
        // the same instance under the V2 name.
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
        // Goes through the setter so a negative overlap from the service is clamped to -1.
        setStartDateAdjustment((service == null) ? 0 : service.getTxnDownloadOverlap());
    }

    /*---------------------------------------------------------------------------------*
     * General
     *---------------------------------------------------------------------------------*/

    public void setDebugWriter(Writer ow) {
        debugOut = ow;
    }

    public void refreshServiceInfo() throws Exception {
        // Re-runs the same secure-service setup that each request method performs first.
        initSecureServices();
    }

    /**
     * Wraps the text in an ErrorMessage tied to this service and the given account, then shows it
     * through the UI.
     */
    private void addMessage(int severity, String text, String localizedText, OnlineAccountProxy acct) {
        ErrorMessage msg = new ErrorMessage(severity, text, localizedText, service, acct);
        ui.showOFXError(msg);
    }

    /**
     * Maps an internal message type (1 to 11) to its request message-set aggregate, suffixed with
     * the version the service reports; a missing service or a version of 0 or less becomes 1. For
     * example, type 4 with version 2 gives BANKMSGSRQV2. Any other type yields null.
     */
    private OFXTag getMsgSetMsg(int ofxMessageType) {
        int version = (service == null) ? 1 : service.getMsgSetVersion(ofxMessageType);
        if(version <= 0) version = 1;
        switch(ofxMessageType) {
            case 1:  return new OFXTag("PROFMSGSRQV" + version);
            case 2:  return new OFXTag("SIGNONMSGSRQV" + version);
            case 3:  return new OFXTag("SIGNUPMSGSRQV" + version);
            case 4:  return new OFXTag("BANKMSGSRQV" + version);
            case 5:  return new OFXTag("CREDITCARDMSGSRQV" + version);
            case 6:  return new OFXTag("INVSTMTMSGSRQV" + version);
            case 7:  return new OFXTag("INTERXFERMSGSRQV" + version);
            case 8:  return new OFXTag("WIREXFERMSGSRQV" + version);
            case 9:  return new OFXTag("BILLPAYMSGSRQV" + version);
            case 10: return new OFXTag("EMAILMSGSRQV" + version);
            case 11: return new OFXTag("SECLISTMSGSRQV" + version);
        }
        return null;
    }

    public void setStartDateAdjustment(final int days) {
        // Example: days = -5 gives -1, days = 3 stays 3.
        startDateAdjustment = Math.max(-1, days);
    }

    /**
     * Builds the FI aggregate with ORG before FID.
     */
    private OFXTag getFISubTag(final String id, final String org) {
        OFXTag fi = new OFXTag("FI", null);
        fi.addSubTag(new OFXTag("ORG", org));
        fi.addSubTag(new OFXTag("FID", id));
        return fi;
    }

    /**
     * Type 1 (profile) always gets a fresh OFXAuthInfo, ignoring fixedAuth and the cache. For
     * other types a non-null fixedAuth is used as is; otherwise the cache key is "ofx:" plus the
     * signon realm, plus "::" and the account key when an account is given (realm R, key K gives
     * "ofx:R::K"). The cache is read and written only when shouldUseCache is true. A null result
     * means the user supplied no credentials.
     */
    private OFXAuthInfo getAuthentication(int type, OnlineAccountProxy acct, OFXAuthInfo fixedAuth, boolean shouldUseCache) {
        OFXAuthInfo auth = fixedAuth;
        if(type == 1) {
            auth = new OFXAuthInfo();
        } else {
            if(auth == null) {
                String realm = service.getMsgSetSignonRealm(type);
                String key = "ofx:" + (acct==null?realm:(realm+"::"+acct.getAccountKey()));
                // try cached authentication
                if(shouldUseCache) {
                    String authCacheString = service.getCachedAuthentication(key);
                    if(authCacheString != null) {
                        auth = OFXAuthInfo.fromCacheString(authCacheString);
                    }
                }
                if(auth == null) {
                    auth = ui.authenticateUser(service, realm, acct);
                    if(auth != null) {
                        // The cache key is recorded only on credentials obtained from the UI; an
                        // entry restored from the cache string gets no cacheKey set here.
                        auth.cacheKey = key;
                        if(shouldUseCache) {
                            service.cacheAuthentication(key, auth.toCacheString());
                        }
                    }
                }
            }
        }
        return auth;
    }

    /**
     * Returns null when auth is null, and every caller treats that as "abort the request". Subtags
     * are appended in the order the OFX SONRQ aggregate lists them, so reordering these calls
     * changes the emitted order.
     */
    private OFXTag buildSignonRQ(int ofxMessageType, OFXAuthInfo auth) {
        if(auth == null) return null;
        OFXTag sonrq = new OFXTag("SONRQ", null);
        sonrq.addSubTag(new OFXTag("DTCLIENT", OFXValue.formatDateYYYYMMDDHHMMSS_MMM(new Date())));
        // Auth type 3 sends fixed anonymous credentials instead of the stored user ID and
        // password.
        if(auth.getAuthType() == 3) {
            sonrq.addSubTag(new OFXTag("USERID", "anonymous00000000000000000000000"));
            OFXTag userPass = new OFXTag("USERPASS", "anonymous00000000000000000000000 ");
            sonrq.addSubTag(userPass); // intentional extra space at end
        } else {
            sonrq.addSubTag(new OFXTag("USERID", auth.getUserId()));
            OFXTag userPass = new OFXTag("USERPASS", auth.getPasswd());
            sonrq.addSubTag(userPass);
            // Auth types 1 and 2 also carry the extra authentication value as ONETIMEPASS.
            if(auth.getAuthType() == 1 ||
                    auth.getAuthType() == 2) {
                sonrq.addSubTag(new OFXTag("ONETIMEPASS", auth.getExtraAuth()));
            }
        }
        sonrq.addSubTag(new OFXTag("GENUSERKEY", OFXValue.formatBoolean(false)));
        // The language is looked up for this message type and trimmed.
        sonrq.addSubTag(new OFXTag("LANGUAGE", service.getMsgSetLanguage(ofxMessageType).trim()));
        if(service.usesFITag()) {
            sonrq.addSubTag(getFISubTag(service.getUpdatedFIId(), service.getUpdatedFIOrg()));
        }
        // The session cookie is stored per user ID and is added only when non-blank.
        String cookie = service.getSessionCookie(auth==null?"":auth.getUserId());
        if(StringUtils.isBlank(cookie) == false) {
            sonrq.addSubTag(new OFXTag("SESSCOOKIE",cookie));
        }

        sonrq.addSubTag(new OFXTag("APPID", getAppID()));
        sonrq.addSubTag(new OFXTag("APPVER", getAppVersion()));

        // CLIENTUID is added only when the signon realm of this message type requires a client ID.
        if(service.getClientIDRequired(service.getMsgSetSignonRealm(ofxMessageType))) {
            sonrq.addSubTag(new OFXTag("CLIENTUID", ui.getClientUID(service, auth)));
        }
        // The SONRQ is wrapped in the signon message set (type 2) at the version the service
        // reports for it.
        OFXTag sso = getMsgSetMsg(2);
        sso.addSubTag(sonrq);
        return sso;
    }

    private boolean useNativeAppID() {
        // With no service, the default IDs are used; getAppID and getAppVersion still call the
        // service in that case.
        if(service == null) return false;
        return service.getBooleanParameter("ofx.use_native_appid", false);
    }
    private String getAppID() {
        if(useNativeAppID()) { return NATIVE_APP_ID; }
        return service.getAppID(DEFAULT_APP_ID);
    }
    private String getAppVersion() {
        if(useNativeAppID()) { return NATIVE_APP_VER; }
        return service.getAppVersion(DEFAULT_APP_VER);
    }

    /**
     * Every profile transaction gets a fresh TRNUID from generateUNIQUEID.
     */
    private OFXTag getPROFTRNRQ() {
        OFXTag tag = new OFXTag("PROFTRNRQ");
        tag.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        return tag;
    }



    private OFXTag buildFIProfileV1RQ() {
        OFXTag msgSetMsg = getMsgSetMsg(1);
        OFXTag pRQ = new OFXTag("PROFRQ", null);
        pRQ.addSubTag(new OFXTag("CLIENTROUTING", "MSGSET"));
        // DTPROFUP tells the server the date of the client's last profile; "20000101" is sent when
        // there is no service or the stored update date is 0.
        if(service == null) {
            pRQ.addSubTag(new OFXTag("DTPROFUP", "20000101"));
        } else {
            long dtUpdate = service.getDateUpdated();
            if(dtUpdate == 0) {
                pRQ.addSubTag(new OFXTag("DTPROFUP", "20000101"));
            } else {
                pRQ.addSubTag(new OFXTag("DTPROFUP", OFXValue.formatDateYYYYMMDD(new Date(dtUpdate))));
            }
        }
        OFXTag trnrq = getPROFTRNRQ();
        trnrq.addSubTag(pRQ);
        msgSetMsg.addSubTag(trnrq);
        return msgSetMsg;
    }

    private static long counter=0;
    /**
     * Joins the current time in milliseconds with a static counter that increments after each
     * call: time 12345 and counter 7 give "12345-7", and the next call in the same millisecond
     * gives "12345-8".
     */
    private synchronized String generateUNIQUEID() {
        return String.valueOf((new Date()).getTime()) + "-" + counter++;
    }

    /**
     * Builds a PINCHTRNRQ holding the user ID and new password; changePIN places it inside the
     * signon message set after the SONRQ.
     */
    private OFXTag buildChgPINV1RQ(String userId, String newPin) {
        OFXTag changePINTag = new OFXTag("PINCHTRNRQ", null);
        changePINTag.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        OFXTag tag = new OFXTag("PINCHRQ", null);
        changePINTag.addSubTag(tag);
        tag.addSubTag(new OFXTag("USERID", userId));
        tag.addSubTag(new OFXTag("NEWUSERPASS", newPin));
        return changePINTag;
    }

    /*---------------------------------------------------------------------------------*
     * Account List Updates
     *---------------------------------------------------------------------------------*/

    public boolean updateAccountList() throws Exception {
        initSecureServices();
        int ofxMessageType = 3;
        OFXTag body = new OFXTag("OFX", null);
        // The cache is not used for signup, so credentials come straight from the UI and are not
        // stored.
        OFXAuthInfo auth = getAuthentication(ofxMessageType, null, null, false);
        OFXTag signonTag = buildSignonRQ(ofxMessageType, auth);
        // Returns false when no credentials were supplied, before any network call.
        if(signonTag == null) return false;
        body.addSubTag(signonTag);
        OFXTag signupTag = getMsgSetMsg(ofxMessageType);
        body.addSubTag(signupTag);
        OFXTag acctInfoTrnRq = new OFXTag("ACCTINFOTRNRQ");
        signupTag.addSubTag(acctInfoTrnRq);
        acctInfoTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        OFXTag acctInfoRq = new OFXTag("ACCTINFORQ");
        String lastUpdated = null;
        List<OnlineAccountInfo> availAccts = service.getAvailableAccounts();
        if((lastUpdated != null) && (availAccts != null) && (availAccts.size() > 0)) {
            acctInfoRq.addSubTag(new OFXTag("DTACCTUP", lastUpdated));
        } else {
            // A DTACCTUP this early asks the server for every account changed since that date.
            acctInfoRq.addSubTag(new OFXTag("DTACCTUP", "19900101"));
        }
        acctInfoTrnRq.addSubTag(acctInfoRq);
        // The URL is checked only after the user has been asked for credentials.
        URL url = service.getMsgSetURL(3);
        if(url == null) {
            throw new Exception("URL for service unknown");
        }
        OFXTag response = sendMessage(url, this.ofxVersion, body, useFileUIDs);
        // The account list is not tied to one account, so processing gets a null account.
        processDownloadedOFX(null, response, auth);
        return true;
    }

    /*---------------------------------------------------------------------------------*
     * Mail Updates
     *---------------------------------------------------------------------------------*/

    public void createNewMail(OnlineAccountProxy acct, OnlineMail mail) throws Exception {
        // The MAILTRNRQ is not sent on its own; syncMail nests it inside the MAILSYNCRQ so the new
        // mail and the mailbox sync travel in one request.
        OFXTag tag = new OFXTag("MAILTRNRQ");
        tag.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        OFXTag mrq = new OFXTag("MAILRQ");
        OFXTag creMail = new OFXTag("MAIL");
        mrq.addSubTag(creMail);
        tag.addSubTag(mrq);
        // The user ID is taken for the signon realm of the mail message set (type 10) and this
        // account.
        String userId = service.getUserId(service.getMsgSetSignonRealm(10), acct);
        creMail.addSubTag(new OFXTag("USERID", userId));
        // The mail's creation time, in milliseconds, is written with minute precision.
        creMail.addSubTag(new OFXTag("DTCREATED", OFXValue.formatDateYYYYMMDDHHMM(new Date(mail.getDateCreated()))));
        creMail.addSubTag(new OFXTag("FROM", mail.getFrom()));
        creMail.addSubTag(new OFXTag("TO", mail.getTo()));
        creMail.addSubTag(new OFXTag("SUBJECT", mail.getSubject()));
        creMail.addSubTag(new OFXTag("MSGBODY", mail.getMessage()));
        creMail.addSubTag(new OFXTag("INCIMAGES",mail.getIncludeImages()));
        creMail.addSubTag(new OFXTag("USEHTML", mail.getUseHTML()));
        syncMail(acct, tag, false);
    }

    @SuppressWarnings("UnusedDeclaration")
    private OFXTag getAccountMailSyncRQ(OnlineAccountProxy acct) {
        return null;
    }

    public void syncMail(OnlineAccountProxy acct) throws Exception {
        syncMail(acct, null, false);
    }

    /**
     * Credentials are cached per account for mail. A null token or "-1" forces a full refresh:
     * REFRESH=Y is sent instead of a token and REJECTIFMISSING becomes N. Otherwise the stored
     * token is sent as TOKEN2 when the mail message set is newer than version 1, else as TOKEN.
     */
    private void syncMail(OnlineAccountProxy acct, OFXTag mailRQ, boolean invalidateToken) throws Exception {
        initSecureServices();
        service.getMail();
        int ofxMessageType = 10;
        int msgSetVersion = service.getMsgSetVersion(ofxMessageType);
        OFXTag body = new OFXTag("OFX", null);
        OFXAuthInfo auth = getAuthentication(ofxMessageType, acct, null, true);
        OFXTag signonTag = buildSignonRQ(ofxMessageType, auth);
        // A null signon means no credentials, so nothing is sent and no error is raised.
        if(signonTag == null) return;
        body.addSubTag(signonTag);
        OFXTag mailMsgTag = getMsgSetMsg(ofxMessageType);
        body.addSubTag(mailMsgTag);
        OFXTag mailSyncRQ = new OFXTag("MAILSYNCRQ");
        mailMsgTag.addSubTag(mailSyncRQ);
        String token = service.getMailListSyncToken(acct);
        if(token == null || token.equals("-1")) {
            invalidateToken = true;
        }
        if(invalidateToken) {
            mailSyncRQ.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
        } else {
            mailSyncRQ.addSubTag(new OFXTag((msgSetVersion>1) ? "TOKEN2" : "TOKEN", token));
        }
        mailSyncRQ.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(!invalidateToken)));
        mailSyncRQ.addSubTag(new OFXTag("INCIMAGES", false));
        mailSyncRQ.addSubTag(new OFXTag("USEHTML", false));
        // The optional MAILTRNRQ from createNewMail is appended after the sync options.
        if(mailRQ != null) {
            mailSyncRQ.addSubTag(mailRQ);
        }
        URL url = service.getMsgSetURL(10);
        if(url == null) {
            throw new Exception("URL for mail service unknown");
        }
        OFXTag response = sendMessage(url, this.ofxVersion, body, useFileUIDs);
        processDownloadedOFX(acct, response, auth);
    }

    /**
     * A MAILRS without a MAIL aggregate is logged and skipped, so nothing is added to the list. A
     * missing or unparsable DTCREATED is only logged, and the mail is still added with whatever
     * date newMail gave it.
     */
    private void handleNewMail(OFXTag mailTag, OnlineMailList ml) {
        OFXTag msgTag = mailTag.getSubTag("MAIL");
        if(msgTag == null) {
            System.err.println("Warning: got MAILRS with no MAIL tag inside!");
            return;
        }
        OnlineMail mail = ml.newMail();
        mail.setUserID(msgTag.getStrSubTag("USERID", null));
        mail.setFrom(msgTag.getStrSubTag("FROM", null));
        mail.setTo(msgTag.getStrSubTag("TO", null));
        mail.setSubject(msgTag.getStrSubTag("SUBJECT", null));
        mail.setMessage(msgTag.getStrSubTag("MSGBODY", null));
        mail.setIncludeImages(msgTag.getBoolSubTag("INCIMAGES", false));
        mail.setUseHTML(msgTag.getBoolSubTag("USEHTML", false));
        try {
            mail.setDateCreated(dtFmt.parseDate(msgTag.getStrSubTag("DTCREATED", "")).getTime());
        } catch(Exception ex) {
            System.err.println("Invalid date tag: "+msgTag.getSubTag("DTCREATED"));
        }
        ml.addNewMail(mail);
    }

    /*---------------------------------------------------------------------------------*
     * FI Profile Login Updates
     *---------------------------------------------------------------------------------*/

    public void changePIN(OFXAuthInfo auth, String newPIN) throws Exception {
        // Uses the caller's credentials rather than getAuthentication, and returns without sending
        // when they are null.
        initSecureServices();
        OFXTag body = new OFXTag("OFX", null);
        OFXTag signonTag = buildSignonRQ(2, auth);
        if(signonTag == null) return;
        // The PIN change transaction sits inside the signon message set after the SONRQ, so the
        // request carries no separate message-set aggregate.
        signonTag.addSubTag(buildChgPINV1RQ(auth.getUserId(), newPIN));
        body.addSubTag(signonTag);
        URL url = service.getMsgSetURL(2);
        if(url == null) {
            throw new Exception("URL for service unknown");
        }
        OFXTag response = sendMessage(url, this.ofxVersion, body, useFileUIDs);
        // Cached credential strings still hold the old password, so the cache is emptied before
        // the response is processed.
        service.clearAuthenticationCache(); // clear the cache VERY IMPORTANT
        processDownloadedOFX(null, response, auth);
    }

    /*---------------------------------------------------------------------------------*
     * FI Profile Updates
     *---------------------------------------------------------------------------------*/

    /**
     * Create a FI profile request.
     */
    private OFXTag createFIProfileRequest() throws Exception {
        // Type 1 makes getAuthentication return a fresh OFXAuthInfo, so the signon is always built
        // and never null here.
        OFXTag body = new OFXTag("OFX", null);
        OFXAuthInfo auth = getAuthentication(1, null, null, true);
        OFXTag sso = buildSignonRQ(1, auth);
        body.addSubTag(sso);
        body.addSubTag(buildFIProfileV1RQ());
        return body;
    }

    /**
     * Prefers the profile message-set URL and falls back to the bootstrap URL; with neither, it
     * returns silently. The request is sent only when the service asks for profile requests, and
     * the response is processed with no account or credentials before the service is marked as
     * updated. No initSecureServices call precedes the send here.
     */
    public void updateFIProfile() throws Exception {
        URL url = service.getMsgSetURL(1);
        if(url == null) {
            url = service.getBootstrapURL();
            if(url == null) return;
        }
        if(service.getUseProfileRequest()) {
            OFXTag profileResponse = sendMessage(url, this.ofxVersion, createFIProfileRequest(), useFileUIDs);
            processDownloadedOFX(null, profileResponse, null);
            if(service != null) service.setUpdatedProfile();
        }
    }

    /**
     * Copies the mail capability flags from the profile into the service; a missing tag counts as
     * false.
     */
    private void handleEmailMsgSet(OFXTag msgSetTag, int versions) {
        service.setEmailSupportsGeneric(msgSetTag.getBoolSubTag("MAILSUP", false));
        service.setEmailSupportsGetMime(msgSetTag.getBoolSubTag("GETMIMESUP", false));
    }

    /**
     * Copies the investment download capabilities from the profile into the service; each missing
     * tag counts as false.
     */
    private void handleInvstMsgSet(OFXTag msgSetTag, int version) {
        service.setInvstCanDownloadTxns(msgSetTag.getBoolSubTag("TRANDNLD", false));
        service.setInvstCanEmail(msgSetTag.getBoolSubTag("CANEMAIL",false));
        service.setInvstCanDownloadOOs(msgSetTag.getBoolSubTag("OODNLD", false));
        service.setInvstCanDownloadPositions(msgSetTag.getBoolSubTag("POSDNLD", false));
        service.setInvstCanDownloadBalances(msgSetTag.getBoolSubTag("BALDNLD", false));
    }

    /**
     * A missing SECLISTRQDNLD tag means the service is marked unable to download securities.
     */
    private void handleSecMsgSet(OFXTag msgSetTag, int version) {
        service.setSecListCanDownloadSecurities(msgSetTag.getBoolSubTag("SECLISTRQDNLD", false));
    }

    /*---------------------------------------------------------------------------------*
     * Response Handlers
     *---------------------------------------------------------------------------------*/

    private class SecListRSHandler extends OFXResponseHandler {
        /**
         * Walks every subtag of the security-list response. Any tag whose name ends in TRNRS is
         * status-checked with no account, SECLIST aggregates go to processSecurityList, and all
         * other tags except SECLISTTRNRS are only printed when DEBUG is on. It returns true
         * whatever the contents.
         */
        @Override
        public boolean handleResponseTag(OFXTag responseTag) {
            for(int ii=0; ii<responseTag.getSubTagCount(); ii++) {
                OFXTag rsTag = responseTag.getSubTag(ii);
                // Names are upper-cased first, so matching ignores the case the server used.
                String name = rsTag.getName().toUpperCase();
                if(name.endsWith("TRNRS")) {
                    checkMsgStatus(rsTag, null);
                }
                if(!name.equals("SECLISTTRNRS")) {
                    if(name.equals("SECLIST")) {
                        processSecurityList(rsTag);
                    } else {
                        if(DEBUG) System.err.println("Extra tag: " + rsTag);
                    }
                }
            }
            return true;
        }
    }

}
