package com.pelnovia.apps.md.controller.olb.ofx;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * General infrastructure for handling OFX connections
 */
public class OFXConnection extends OLBConnection {
    public static AppLogger LOG = AppDebug.logger(DEBUG_LOGGER_ID).friendlyName("OFX Messages");

    private boolean useFileUIDs = false;

    /**
     * Subtracted from the download start in getINCTRAN; 0 leaves the start unchanged.
     */
    private int startDateAdjustment = 0; // default: no adjustment

    private OFXInfo ofxInfo;

    private String ofxVersion = null;

    private HashMap accountCache = new HashMap();

    private Hashtable pendingTransactions = new Hashtable();

    private Hashtable responseHandlers = new Hashtable();


    /**
     * Pairs a request with its response. msgStatus and the payment or payee are filled in after
     * the response arrives; the request is null when no pending request matched.
     */
    public class OFXTransaction {
        private OFXTag request;
        private OFXTag response;

        int msgStatus = 0;
        OnlinePayment payment = null;
        OnlinePayee payee = null;

        public OFXTransaction(OFXTag req, OFXTag resp) {
            request = req;
            response = resp;
        }

        public void setResponse(OFXTag resp) {
            response = resp;
        }

        public OFXTag getResponse() { return response; }

    }

    // ===============================================================
    // message set processing
    // ===============================================================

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

    private void handleCreditCardMsgSet(OFXTag msgSet, int version) {
        service.setCreditCardClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));
    }

    private void handleBankMsgSet(OFXTag msgSet, int version) {

        // ------- account types -----------------------------------------------------------------

        if (version == 1) {
            service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE"));
        } else if (version == 2) {
            service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE2"));
        } else {
            service.setInvalidAcctTypes(new String[0]);
        }

        // ------- bank settings -----------------------------------------------------------------

        service.setBankClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));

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

        // These reset to defaults first, so settings from an earlier profile do not survive when
        // the server no longer sends them.
        service.setSignupViaClient(false);
        service.setSignupViaWeb(false);
        service.setSignupViaOther(false);
        service.setSignupViaOtherMsg("");
        service.setSignupCanPreauth(false);
        // An account number counts as required unless CLIENTENROLL explicitly says otherwise.
        service.setSignupClientAcctNumReq(true);

        // Only the first enrollment kind present is used, checked in the order client, web, other.
        if (msgSet.hasSubTag("CLIENTENROLL")) {
            OFXTag enrollTag = msgSet.getSubTag("CLIENTENROLL");
            service.setSignupViaClient(true);
            service.setSignupClientAcctNumReq(enrollTag.getBoolSubTag("ACCTREQUIRED", true));
        } else if (msgSet.hasSubTag("WEBENROLL")) {
            OFXTag enrollTag = msgSet.getSubTag("WEBENROLL");
            service.setSignupViaWeb(true);
            // Version 1 reads URL; every later version reads URL2.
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
        // PREAUTH is only read for version 2; other versions keep the false set above.
        if (version == 2) {
            service.setSignupCanPreauth(msgSet.getBoolSubTag("PREAUTH", false));
        }

    }

    private void setMessageSetCoreInfo(OFXTag msgSetCore, int messageType) {
        int msgSetVersion = msgSetCore.getIntSubTag("VER", 1);
        // Version checks elsewhere compare against 1 and 2, so a reported VER of 100 is stored as
        // 1; otherwise it would fall into the "other version" branches.
        if (msgSetVersion == 100) {
            msgSetVersion = 1; // v100 -> v1
        }
        service.setMsgSetVersion(messageType, msgSetVersion);
        service.setMsgSetURL(messageType, msgSetCore.getUrlSubTag("URL", null));
        service.setMsgSetSecurity(messageType, msgSetCore.getStrSubTag("OFXSEC", ""));
        // Transport security defaults to true when TRANSPSEC is absent. Language and sync mode
        // default to ENG and LITE.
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
        OFXTag acctFrom = new OFXTag("INVACCTFROM", null);
        acctFrom.addSubTag(new OFXTag("BROKERID", currentAccount.getOFXBrokerID()));
        acctFrom.addSubTag(new OFXTag("ACCTID", currentAccount.getOFXAccountNumber()));
        // The cache key is the trimmed, lower-cased account number, so numbers differing only in
        // case or padding share one entry. A later account replaces an earlier one. The account
        // number must not be null.
        accountCache.put(currentAccount.getOFXAccountNumber().trim().toLowerCase(), currentAccount);
        return acctFrom;
    }

    @Override
    public String getFIID() {
        if (service == null) {
            return null;
        }
        // Org and id are URL-encoded, so a ':' inside either is encoded and cannot be mistaken for
        // a separator. With no service the id is null.
        return "ofx:" + URLEncoder.encode(service.getFIOrg()) + ":"
                + URLEncoder.encode(service.getFIId());
    }

    private OFXTag getBANKACCTFROM(OnlineAccountProxy currentAccount, int msgSetVersion) {
        OFXTag acctFrom = new OFXTag("BANKACCTFROM", null);
        acctFrom.addSubTag(new OFXTag("BANKID", currentAccount.getOFXRoutingNumber()));
        String branchID = currentAccount.getOFXBranchID();
        // BRANCHID is left out entirely when blank rather than sent empty.
        if (!StringUtils.isBlank(branchID)) {
            acctFrom.addSubTag(new OFXTag("BRANCHID", branchID));
        }
        acctFrom.addSubTag(new OFXTag("ACCTID", currentAccount.getOFXAccountNumber()));
        accountCache.put(currentAccount.getOFXAccountNumber().trim().toLowerCase(), currentAccount);
        // Message set versions above 1 use ACCTTYPE2; version 1 uses ACCTTYPE.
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
        // ACCTKEY is only sent when the account has a non-blank key.
        if (!StringUtils.isBlank(acctKey)) {
            acctFrom.addSubTag(new OFXTag("ACCTKEY", acctKey));
        }
        return acctFrom;
    }

    private OFXTag getINCTRAN(long start, long end, boolean pendingTxns) {
        OFXTag incTran = new OFXTag("INCTRAN", null);
        // A start of 0 means no start date. A non-zero start is first moved back by
        // startDateAdjustment through Util.incrementDate; the default of 0 leaves it unchanged.
        if (start != 0) {
            start = Util.convertIntDateToLong(Util.incrementDate(
                    Util.convertLongDateToInt(start), 0, 0, -startDateAdjustment)).getTime();
            // Short dates send only YYYYMMDD; otherwise the time of day is included as well.
            if (service != null && service.getUseShortDates()) {
                incTran.addSubTag(new OFXTag("DTSTART", OFXValue
                        .formatDateYYYYMMDD(new Date(start))));
            } else {
                incTran.addSubTag(new OFXTag("DTSTART", OFXValue
                        .formatDateYYYYMMDDHHMMSS(new Date(start))));
            }
        } else {
            // With alwaysSendDateRange set, DTSTART is still sent when start is 0, formatted from
            // time 0 (the Java epoch).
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
        // An end of 0 omits DTEND, leaving the range open-ended.
        if (end != 0) {
            if (service != null && service.getUseShortDates()) {
                incTran.addSubTag(new OFXTag("DTEND", OFXValue
                        .formatDateYYYYMMDD(new Date(end))));
            } else {
                incTran.addSubTag(new OFXTag("DTEND", OFXValue
                        .formatDateYYYYMMDDHHMMSS(new Date(end))));
            }
        }
        incTran.addSubTag(new OFXTag("INCLUDE", OFXValue.formatBoolean(pendingTxns)));
        return incTran;
    }

    private OFXTransaction checkMsgStatusAndGetTxn(OFXTag msgRsTag,
                                                   OnlineAccountProxy currentAccount) {

        OFXTag statusTag = msgRsTag.getSubTag("STATUS");
        int statusCode = 0;
        int severity = 0;
        if (statusTag != null) {
            // A STATUS without CODE is looked up as -1. A response with no STATUS at all keeps
            // code 0 and severity 0.
            statusCode = statusTag.getIntSubTag("CODE", -1);
            severity = ofxInfo.getStatusSeverity(statusCode);
        }

        // A response is matched to its pending request by TRNUID. If TRNUID is missing or unknown,
        // a new transaction with a null request is made, so callers always get a non-null
        // transaction.
        String txnID = msgRsTag.getStrSubTag("TRNUID", null);
        OFXTransaction txn = null;
        if (txnID != null) {
            txn = (OFXTransaction) pendingTransactions.get(txnID);
            if (txn != null) {
                txn.setResponse(msgRsTag);
            }
        }
        if (txn == null) {
            txn = new OFXTransaction(null, msgRsTag);
        }

        // The cache is cleared for these codes whatever their severity, and before the server
        // message is reported.
        if (statusCode == 15500 || statusCode == 15502 || statusCode == 15000) {
            // On this error, we clear the password from our service cache
            service.clearAuthenticationCache();
        }

        // Severity is only non-zero when a STATUS tag was present, so statusTag is never null
        // here.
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

    /**
     * Returns 0 when the response carries no STATUS tag.
     */
    private int checkMsgStatus(OFXTag msgRsTag, OnlineAccountProxy currentAccount) {
        OFXTransaction txn = checkMsgStatusAndGetTxn(msgRsTag, currentAccount);
        return txn.msgStatus;

    }

    // ===============================================================
    // business logic
    // ===============================================================

    @Override
    protected synchronized void initSecureServices() throws Exception {

        super.initSecureServices();
        // The FI profile is fetched only when the service reports that it needs a check.
        if (service.needsFIProfileCheck()) {
            updateFIProfile();
        }
    }

    /**
     * Retrieves the transactions for the specified account starting at the account's download
     * start date. If the account has no download start date, nothing is downloaded.
     *
     * @param currentAccount The online account to be examined for download.
     */
    @Override
    public void getTransactions(OnlineAccountProxy currentAccount) throws Exception {

        Date beginTxnDate = currentAccount.getDownloadStartDate("ofx");
        // Without a download start date nothing is sent and no secure services are initialised.
        if (beginTxnDate == null) {
            return;
        }

        // This must run before the message set version and URL are read below, since it may
        // refresh the FI profile first.
        initSecureServices();

        int messageType = currentAccount.getAccountMsgType();
        int msgSetVersion = service.getMsgSetVersion(messageType);

        OFXAuthInfo auth = getAuthentication(messageType, currentAccount, null, true);

        OFXTag signonTag = buildSignonRQ(messageType, auth);
        // A null signon ends the download silently, with no message added.
        if (signonTag == null) {
            return;
        }

        OFXTag rq = new OFXTag("OFX", null);

        rq.addSubTag(signonTag);

        OFXTag msgRq = getMsgSetMsg(messageType);
        OFXTag trnRq, stmtRq;

        // Type 5 builds a credit card statement request, type 6 an investment statement request,
        // and any other type a bank STMTRQ.
        if (messageType == 5) {
            trnRq = new OFXTag("CCSTMTTRNRQ");
            stmtRq = new OFXTag("CCSTMTRQ");
            stmtRq.addSubTag(getCCACCTFROM(currentAccount));
        } else if (messageType == 6) {
            // Returns before anything is sent when the server profile disallows investment
            // transaction download.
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
            stmtRq.addSubTag(getBANKACCTFROM(currentAccount, msgSetVersion));
        }

        trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));

        // Only a start date is given; an end of 0 asks for everything up to now and includes
        // pending transactions.
        stmtRq.addSubTag(getINCTRAN(beginTxnDate.getTime(), 0, true));

        if (messageType == 6) {
            stmtRq.addSubTag(new OFXTag("INCOO", service.getInvstCanDownloadOOs()));
            OFXTag incPos = new OFXTag("INCPOS");
            incPos.addSubTag(new OFXTag("INCLUDE", service.getInvstCanDownloadPositions()));
            stmtRq.addSubTag(incPos);
            stmtRq.addSubTag(new OFXTag("INCBAL", service.getInvstCanDownloadBalances()));
        }

        trnRq.addSubTag(stmtRq);
        msgRq.addSubTag(trnRq);
        rq.addSubTag(msgRq);

        URL url = service.getMsgSetURL(messageType);
        // The request is fully built before this check, but nothing is sent without a URL.
        if (url == null) {
            throw new Exception("URL for service unknown");
        }

        OFXTag rs = sendMessage(url, ofxVersion, rq, useFileUIDs);

        processDownloadedOFX(currentAccount, rs, auth);

    }

    /**
     * Processes a response read from a stream, so handlers get no account and no auth info.
     */
    public void processDownloadedOFX(InputStream ofxIn) throws Exception {
        processDownloadedOFX(null, readResponse(ofxIn), null);
    }

    private void processDownloadedOFX(OnlineAccountProxy currentAccount, OFXTag response,
                                      OFXAuthInfo authInfo) throws Exception {

        // The first pass handles only SECLIST message sets, so every security list is processed
        // before any other set, whatever order the server sent them in.
        for (int i = 0; i < response.getSubTagCount(); i++) {
            OFXTag msgs = response.getSubTag(i);
            String tagName = msgs.getName().toUpperCase();
            if (!tagName.startsWith("SECLIST")) {
                continue;
            }
            OFXResponseHandler handler = (OFXResponseHandler) responseHandlers.get(tagName);
            if (handler == null) {
                LOG.log(() -> "Unhandled OFX message set: "+tagName);
            } else {
                handler.setContext(currentAccount, service, authInfo);
                if (handler.handleResponseTag(msgs) == false) {
                    return;
                }
            }
        }

        // The second pass handles every set except SECLIST. Its early return also stops the
        // remaining sets when a handler reports failure, and a failure in the first pass skips
        // this pass entirely.
        for (int i = 0; i < response.getSubTagCount(); i++) {
            OFXTag msgs = response.getSubTag(i);
            String tagName = msgs.getName().toUpperCase();
            if (tagName.startsWith("SECLIST")) {
                continue;
            }
            OFXResponseHandler handler = (OFXResponseHandler) responseHandlers.get(tagName);
            if (handler == null) {
                AppDebug.ALL.log("Unhandled OFX message set: "+tagName);
            } else {
                handler.setContext(currentAccount, service, authInfo);
                if (handler.handleResponseTag(msgs) == false) {
                    return;
                }
            }
        }

    }

}
