package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class OFXConnection {

  /**
   * This gates only the messages for unhandled security lists.
   */
  public static boolean DEBUG = false;
  private boolean useFileUIDs = false;
  private int startDateAdjustment = 0;

  private OFXInfo    ofxInfo;         // static OFX information
  private OnlineService service;      // the service this connection is for
  private String ofxVersion = null;

  /**
   * Bank, credit card and investment requests all use the same key format here, trimmed and
   * lower-cased. A later account with the same number replaces the earlier entry.
   */
  private HashMap     accountCache     = new HashMap();   // caches the accounts by lowercased account number
  private Hashtable   pendingTransactions =  new Hashtable(); // used to track pending OFX transactions by transaction id ({@code TRNUID})
  private Hashtable   responseHandlers  = new Hashtable(); // response handlers keyed by message set tag name

  /** Encapsulates an OFX transaction (request and response). */
  public class OFXTransaction {
    private OFXTag     request;
    private OFXTag     response;
    /** The status of this transaction (from the server) */
    int                msgStatus    = 0;
    /** Payment corresponding to this transaction, if any */
    OnlinePayment      payment      = null;
    /** Payee corresponding to this transaction, if any */
    OnlinePayee        payee        = null;

    /** Create a new transaction.
     *
     * @param request   the request
     * @param response  the response
     */
    public OFXTransaction (OFXTag request, OFXTag response) {
      this.request = request;
      this.response = response;
    }

    /// Sets the response.
    /// @param response the response
    public void setResponse (OFXTag response) {
      this.response = response;
    }

    /// Gets the response.
    public OFXTag getResponse () {
      return response;
    }
  }


  /** Handles parsing the bill-pay message set. */
  private void handleBillPayMsgSet(OFXTag msgSet, int version) {
    service.setBillPayDaysWithdrawn(msgSet.getIntSubTag("DAYSWITH", 0));
    service.setBillPayDefaultDaysToPay(msgSet.getIntSubTag("DFLTDAYSTOPAY", 0));
    service.setBillPayXfrDaysWith(msgSet.getIntSubTag("XFERDAYSWITH", 0));
    service.setBillPayXfrDefaultDaysToPay(msgSet.getIntSubTag("XFERDFLTDAYSTOPAY", 0));
    service.setBillPayProcessingDaysOff(msgSet.getStrListSubTag("PROCDAYSOFF"));
    // The bill-pay end time falls back to "???", while the transfer and stop-check end times fall
    // back to "".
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

  /** Handles parsing the credit card message set */
  private void handleCreditCardMsgSet(OFXTag msgSet, int version) {
    service.setCreditCardClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));
  }

  /** Handles parsing the bank message set */
  private void handleBankMsgSet(OFXTag msgSet, int version) {
    // Versions other than 1 and 2 get an empty array instead of null.
    if (version == 1) {
      service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE"));
    } else if (version == 2) {
      service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE2"));
    } else {
      // no account types available
      service.setInvalidAcctTypes(new String[0]);
    }
    service.setBankClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));
    // transfer profile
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
    // stop check profile
    OFXTag stpChkProf = msgSet.getSubTag("STPCHKPROF");
    if (stpChkProf != null) {
      service.setStopChkProcessingDaysOff(stpChkProf.getStrListSubTag("PROCDAYSOFF"));
      service.setStopChkProcessingEndTime(stpChkProf.getStrSubTag("PROCENDTM", ""));
      service.setStopChkCanUseRange(stpChkProf.getBoolSubTag("CANUSERANGE", false));
      service.setStopChkCanUseDescription(stpChkProf.getBoolSubTag("CANUSEDESC", false));
      service.setStopChkFee(stpChkProf.getStrSubTag("STPCHKFEE", ""));
    }
    // e-mail profile
    OFXTag emailProf = msgSet.getSubTag("EMAILPROF");
    if (emailProf != null) {
      service.setBankCanEmail(emailProf.getBoolSubTag("CANEMAIL", false));
      service.setBankCanNotify(emailProf.getBoolSubTag("CANNOTIFY", false));
    }
  }  // end private void handleBankMsgSet()


  /** Handles parsing the signup message set */
  private void handleSignupMsgSet(OFXTag msgSet, int version) {
    // reset to the defaults before reading the enrollment options
    service.setSignupViaClient(false);
    service.setSignupViaWeb(false);
    service.setSignupViaOther(false);
    service.setSignupViaOtherMsg("");
    service.setSignupCanPreauth(false);
    service.setSignupClientAcctNumReq(true);

    // Only one enrollment option is recorded. If several are present, client enrollment wins, then
    // web, then other.
    if (msgSet.hasSubTag("CLIENTENROLL")) {
      OFXTag enrollTag = msgSet.getSubTag("CLIENTENROLL");
      service.setSignupViaClient(true);
      service.setSignupClientAcctNumReq(enrollTag.getBoolSubTag("ACCTREQUIRED", true));
    } else if (msgSet.hasSubTag("WEBENROLL")) {
      OFXTag enrollTag = msgSet.getSubTag("WEBENROLL");
      service.setSignupViaWeb(true);
      // version 1 message sets carry the address in URL, later ones in URL2
      if (version == 1){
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
    // PREAUTH is read only for version 2. Other versions keep the false set by the reset above.
    if (version == 2) {
      service.setSignupCanPreauth(msgSet.getBoolSubTag("PREAUTH", false));
    }
  }  // end private void handleSignupMsgSet()

  /** Stores the core settings (version, URL, security, realm, language, sync mode)
   * of a message set for the given message type */
  private void setMessageSetCoreInfo(OFXTag msgSetCore, int messageType) {
    // A missing VER counts as version 1.
    int msgSetVersion = msgSetCore.getIntSubTag("VER", 1);
    // a version of 100 is treated as version 1
    if (msgSetVersion == 100)
      msgSetVersion = 1;
    service.setMsgSetVersion(messageType, msgSetVersion);
    // A missing URL is stored as null, and getTransactions then throws before sending anything.
    service.setMsgSetURL(messageType, msgSetCore.getUrlSubTag("URL", null));
    service.setMsgSetSecurity(messageType, msgSetCore.getStrSubTag("OFXSEC", ""));
    // Transport security is assumed when TRANSPSEC is absent.
    service.setMsgSetTransportSecure(messageType, msgSetCore.getBoolSubTag("TRANSPSEC", true));
    service.setMsgSetSignonRealm(messageType, msgSetCore.getStrSubTag("SIGNONREALM", ""));
    service.setMsgSetLanguage(messageType, msgSetCore.getStrSubTag("LANGUAGE", "ENG"));
    service.setMsgSetSyncMode(messageType, msgSetCore.getStrSubTag("SYNCMODE", "LITE"));
    service.setMsgSetRspnsFileErrors(messageType, msgSetCore.getBoolSubTag("RESPFILEER", false));
  }  // end private void setMessageSetCoreInfo()


  /** getINVACCTFROM generates an {@code INVACCTFROM} tag that contains the information
   * that can be used in investment message sets to uniquely identify the account
   */
  private OFXTag getINVACCTFROM(OnlineAccountProxy account) {
    OFXTag acctFrom = new OFXTag("INVACCTFROM", null);
    acctFrom.addSubTag(new OFXTag("BROKERID", account.getOFXBrokerID()));
    // ACCTID carries the number as stored, while the cache key uses its trimmed, lower-cased form.
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    // add the account to the cache so the responses can find it
    accountCache.put(account.getOFXAccountNumber().trim().toLowerCase(), account);
    return acctFrom;
  }  // end private OFXtag getINVACCTFROM()


  /** getFIID returns the FIID we'll use to bind the user to a specific service */
  private String getFIID() {
    OnlineService svc = service;
    if (svc == null)
      return null;
    // Both parts are URL-encoded so that a colon inside them cannot be mistaken for the separator.
    // For example, org "Bank:1" with id "123" gives "ofx:Bank%3A1:123". A null service gives null.
    return "ofx:" + URLEncoder.encode(svc.getFIOrg()) + ":" + URLEncoder.encode(svc.getFIId());
  }  // end private String getFIID


  /**
   * getBANKACCTFROM generates a <code>&lt;BANKACCTFROM&gt;</code> tag that contains
   * the information that can be used in banking message sets to uniquely
   * identify the account from the caller's perspective.
   */
  private OFXTag getBANKACCTFROM(OnlineAccountProxy account, int msgSetVersion) {
    OFXTag acctFrom = new OFXTag("BANKACCTFROM", null);
    acctFrom.addSubTag(new OFXTag("BANKID", account.getOFXRoutingNumber()));
    String branchID = account.getOFXBranchID();
    // BRANCHID is left out when blank instead of being sent empty.
    if (!StringUtils.isBlank(branchID))
      acctFrom.addSubTag(new OFXTag("BRANCHID", branchID));
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    // add the account to the cache so the response can find it later
    accountCache.put(account.getOFXAccountNumber().trim().toLowerCase(), account);

    if (msgSetVersion > 1) {
      // message set versions above 1 use ACCTTYPE2
      acctFrom.addSubTag(new OFXTag("ACCTTYPE2", account.getOFXAccountType()));
    } else {
      acctFrom.addSubTag(new OFXTag("ACCTTYPE", account.getOFXAccountType()));
    }
    return acctFrom;
  }  // end private OFXTag getBANKACCTFROM()


  /**
   * getCCACCTFROM generates a <code>&lt;CCACCTFROM&gt;</code> tag that contains
   * the information that can be used in credit card message sets to
   * uniquely identify the account from the caller's perspective.
   * @param account the account in question
   * @return the resulting OFXTag
   */
  private OFXTag getCCACCTFROM(OnlineAccountProxy account) {
    OFXTag acctFrom = new OFXTag("CCACCTFROM", null);
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    // add the account to the cache so the responses can find it
    accountCache.put(account.getOFXAccountNumber().trim().toLowerCase(), account);

    String acctKey = account.getOFXAccountKey();
    // ACCTKEY is left out when blank.
    if (!StringUtils.isBlank(acctKey))
      acctFrom.addSubTag(new OFXTag("ACCTKEY", acctKey));
    return acctFrom;
  }  // end private OFXTag getCCACCTFROM()


  /**
   * getINCTRAN generates the date range used to specify a range of
   * transactions <code>&lt;INCTRAN&gt;</code> tag used in the <code>&lt;xxxSTMTRQ&gt;</code>
   * requests.
   */
  private OFXTag getINCTRAN(long startDate, long endDate, boolean includeTxns) {
    OFXTag incTran = new OFXTag("INCTRAN", null);
    if (startDate != 0L) {
      // move the start date back by startDateAdjustment days to catch transactions
      // that have been updated since, such as pending transactions
      startDate = Util.convertIntDateToLong(Util.incrementDate(Util.convertLongDateToInt(startDate), 0, 0, -startDateAdjustment)).getTime();
      if (service != null && service.getUseShortDates()) {
        incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDD(new Date(startDate))));
      } else {
        incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(startDate))));
      }
    } else {
      // A zero startDate means no start date. The day adjustment is skipped, and DTSTART is sent
      // only when the service always wants a range, formatted from the time value 0.
      if (service != null && service.getAlwaysSendDateRange()) {
        if (service != null && service.getUseShortDates()) {
          incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDD(new Date(startDate))));
        } else {
          incTran.addSubTag(new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(startDate))));
        }
      }
    }
    // A zero endDate leaves out DTEND, which makes the range open-ended.
    if (endDate != 0L) {
      if (service != null && service.getUseShortDates()) {
        incTran.addSubTag(new OFXTag("DTEND", OFXValue.formatDateYYYYMMDD(new Date(endDate))));
      } else {
        incTran.addSubTag(new OFXTag("DTEND", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(endDate))));
      }
    }
    incTran.addSubTag(new OFXTag("INCLUDE", OFXValue.formatBoolean(includeTxns)));
    return incTran;
  }  // end private OFXTag getINCTRAN()


  private OFXTransaction checkMsgStatusAndGetTxn(OFXTag response, OnlineAccountProxy account) {
    OFXTag statusTag = response.getSubTag("STATUS");
    // A response without a STATUS subtag cannot be handled here, because statusTag is used without
    // a null check. A missing CODE becomes -1, and -1 is still passed to the severity lookup.
    int statusCode = statusTag.getIntSubTag("CODE", -1);
    int severity = ofxInfo.getStatusSeverity(statusCode);

    String txnID = response.getStrSubTag("TRNUID", null);
    OFXTransaction txn = null;
    // The transaction is matched through its TRNUID. When there is no TRNUID, or no pending entry
    // matches it, a new transaction with a null request is created, so callers always get a
    // non-null result. A matched entry stays in pendingTransactions after this.
    if (txnID != null) {
      txn = (OFXTransaction)pendingTransactions.get(txnID);
      if (txn != null)
        txn.setResponse(response);
    }
    if (txn == null)
      txn = new OFXTransaction(null, response);

    // The authentication cache is cleared for these codes whatever their severity, so the next
    // request has to authenticate again.
    if (statusCode == 15500 || statusCode == 15502 || statusCode == 15000) {
      // we got an authentication error, forget the cached authentication
      service.clearAuthenticationCache();
    }

    // A severity of 0 reports no message, but the status code is still stored on the transaction
    // below.
    if (severity != 0) {
      // ask the server first, but if it doesn't send one, look ourselves
      String serverMsg = statusTag.getStrSubTag("MESSAGE", "").trim();
      if (StringUtils.isBlank(serverMsg))
        serverMsg = ofxInfo.getStatusMessage(statusCode);
      addMessage(statusCode, serverMsg, null, account);
    }
    txn.msgStatus = statusCode;
    return txn;
  }  // end private OFXTransaction checkMsgStatusAndGetTxn()

  /**
   * checkMsgStatus reads the <code>&lt;STATUS&gt;</code> tag of a
   * <code>&lt;xxxRS&gt;</code> response, reports non-informational statuses
   * and returns the status code.
   *
   * @param response  the <code>&lt;xxxRS&gt;</code> tag containing the status to check
   * @param account   the account the messages are reported for
   */
  private int checkMsgStatus(OFXTag response, OnlineAccountProxy account) {
    // This has the same side effects as checkMsgStatusAndGetTxn: the response is attached to a
    // matching pending transaction, the authentication cache may be cleared, and a message may be
    // reported.
    OFXTransaction txn = checkMsgStatusAndGetTxn(response, account);
    return txn.msgStatus;
  }  // end private int checkMsgStatus()


  /**
   * initSecureServices makes a call to {@code updateFIProfile} to update
   * the cached copy of the FI profile information if the service
   * reports that it needs a profile check.
   */
  private synchronized void initSecureServices() throws Exception {
    // The method is synchronized, so concurrent callers cannot start overlapping profile updates.
    if (service.needsFIProfileCheck()) {
      updateFIProfile();
    }
  }  // end private void initSecureServices()


  /**
   * This method sends a request to the server requesting the set of
   * transactions that have occurred since the last time we talked to
   * it.
  */
  public void getTransactions(OnlineAccountProxy account) throws Exception {
    // make sure we're initialized first
    initSecureServices();

    int messageType     = account.getAccountMsgType();
    int msgSetVersion   = service.getMsgSetVersion(messageType);
    // get the user info required for this account
    OFXAuthInfo auth   = getAuthentication(messageType, account, null, true);
    OFXTag signonTag   = buildSignonRQ(messageType, auth);
    // Without a signon nothing is sent and no message is added; the call just returns.
    if (signonTag == null) {
      return;  // can't process anything, that's OK
    }
    OFXTag rq = new OFXTag("OFX", null);
    rq.addSubTag(signonTag);

    // build up the message request
    OFXTag trnRq;
    OFXTag stmtRq;
    OFXTag msgRq = getMsgSetMsg(messageType);

    // message type 5 is credit card, 6 is investment, anything else is bank
    if (messageType == 5) {
      trnRq = new OFXTag("CCSTMTTRNRQ");
      stmtRq = new OFXTag("CCSTMTRQ");
      stmtRq.addSubTag(getCCACCTFROM(account));
    } else if (messageType == 6) {
      // The investment check comes before any request body is built, so nothing is sent for an
      // unsupported service.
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

    // generate the UNIQUE ID
    trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

    // build up the account-specific stuff into the request
    // get the transactions from the last download date to now
    stmtRq.addSubTag(getINCTRAN(account.getOFXLastTxnUpdate(), 0, true));

    if (messageType == 6) {
      // investment accounts also request open orders, positions and balances
      stmtRq.addSubTag(new OFXTag("INCOO", service.getInvstCanDownloadOOs()));
      OFXTag incPos = new OFXTag("INCPOS");
      incPos.addSubTag(new OFXTag("INCLUDE", service.getInvstCanDownloadPositions()));
      stmtRq.addSubTag(incPos);
      stmtRq.addSubTag(new OFXTag("INCBAL", service.getInvstCanDownloadBalances()));
    }
    // finish up....
    trnRq.addSubTag(stmtRq);
    msgRq.addSubTag(trnRq);
    rq.addSubTag(msgRq);

    // send the message and read the response
    URL url = service.getMsgSetURL(messageType);
    // The URL is checked only after the request is built. Building the request has already cached
    // the account.
    if (url == null) {
      throw new Exception("URL for service unknown");
    }
    OFXTag rs = this.sendMessage(url, ofxVersion, rq, useFileUIDs);
    processDownloadedOFX(account, rs, auth);
  }  // end public void getTransactions()


  public void processDownloadedOFX(InputStream ofxIn) throws Exception {
    // File input has no account or authentication, so handlers get null for both.
    processDownloadedOFX(null, this.readResponse(ofxIn), null);
  }  // end public void processDownloadedOFX()


  /**
   * This method processes the parsed OFX response by passing each of its
   * message sets to the matching response handler.
   */
  private void processDownloadedOFX(OnlineAccountProxy account, OFXTag response, OFXAuthInfo authInfo) throws Exception {
    // cycle through all the subtags we know about
    for (int i=0; i<response.getSubTagCount(); ++i) {
      OFXTag msgs = response.getSubTag(i);
      String tagName = msgs.getName().toUpperCase();
      // The response is read in two passes, security lists first and then everything else, and
      // sibling order is kept within each pass. Handlers are looked up by the upper-cased tag
      // name, so keys in responseHandlers must be upper case.
      if (tagName.startsWith("SECLIST")) {
        // always process security lists first since they might be used when
        // parsing other tags.
        OFXResponseHandler handler = (OFXResponseHandler)responseHandlers.get(tagName);
        if (handler == null) {
          // Only first-pass misses depend on DEBUG; second-pass misses are always printed.
          if (DEBUG)
            System.err.println("Unhandled OFX message set: " + tagName);
        } else {
          // Handlers are shared across message sets and calls, so the context is set again before
          // each use.
          handler.setContext(account, service, authInfo);
          // A handler returning false ends all processing, including the whole second pass.
          if (!handler.handleResponseTag(msgs))
            return;   // the handler failed, stop processing
        }
      }
    }

    for (int i=0; i<response.getSubTagCount(); ++i) {
      OFXTag msgs = response.getSubTag(i);
      String tagName = msgs.getName().toUpperCase();
      if (!tagName.startsWith("SECLIST")) {
        OFXResponseHandler handler = (OFXResponseHandler)responseHandlers.get(tagName);
        if (handler == null) {
          System.err.println("Unhandled OFX message set: " + tagName);
        } else {
          handler.setContext(account, service, authInfo);
          if (!handler.handleResponseTag(msgs))
            return;   // the handler failed, stop processing
        }
      }
    }
  }  // end private void processDownloadedOFX()
}  // end public class OFXConnection
