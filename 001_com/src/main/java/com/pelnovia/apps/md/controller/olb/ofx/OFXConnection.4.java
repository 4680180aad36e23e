package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles OFX bill-payment (message set 9) requests for payees and payments, and turns bank
 * statement transaction tags into OnlineTxn objects.
 */
public class OFXConnection extends OLBConnection {
    static public AppLogger LOG = AppDebug.logger(OFXConnection.DEBUG_LOGGER_ID).friendlyName("OFX Messages");
    private boolean useBillingFileUIDs = false;
    private String ofxVersion = null;
    private OFXDateFormatter dtFmt = null;
    /**
     * Edits waiting for a server answer, keyed by the TRNUID sent with them. Entries exist only
     * while editPayment's sync is running.
     */
    private Hashtable pendingTransactions = new Hashtable();

    /**
     * Builds an OnlineTxn from one statement transaction tag. Returns null for a null tag or an
     * unrecognised CORRECTACTION. Where both a plain tag and its "2" form are present, the "2"
     * form is read later and wins. An unparseable date is logged and that date is left unset.
     */
    private OnlineTxn extractBankTxn(OnlineTxnList txnList, OFXTag stmtTrn, CurrencyType curr) {
        if (stmtTrn == null)
            return null;
        OnlineTxn otxn = txnList.newTxn();
        otxn.setFIID(getFIID());
        otxn.setOriginalForm(stmtTrn.toString());
        if (stmtTrn.hasSubTag("FITID"))
            otxn.setFITxnId(truncateIDString(stmtTrn.getStrSubTag("FITID", "").trim()));
        // Dates are parsed with dtFmt, so it must be set before this runs.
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
        if (stmtTrn.hasSubTag("CORRECTACTION")) {
            // Any value other than REPLACE or DELETE drops the whole transaction rather than
            // importing it without a correction action.
            String actionStr = stmtTrn.getStrSubTag("CORRECTACTION", "").trim();
            // correction action: 1 = replace, 2 = delete
            if (actionStr.equals("REPLACE"))
                otxn.setCorrectionAction(1);
            else if (actionStr.equals("DELETE"))
                otxn.setCorrectionAction(2);
            else {
                LOG.log(() -> ("Ignoring unknown correction type: \"" + actionStr + "\"!!!!"));
                return null;
            }
        }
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
        // A CURRENCY block overrides the TRNAMT amount set above. TRNAMT is read in the foreign
        // currency and multiplied by CURRATE into curr. For example, TRNAMT 10.00 with CURRATE 1.5
        // gives 15.00. A missing CURSYM falls back to curr's own ID, and a missing CURRATE to 1.
        // If CURSYM is not a known currency, TRNAMT is parsed as a plain decimal instead.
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
        // CURRENCY2 is only logged and has no effect on the amount.
        if (stmtTrn.hasSubTag("CURRENCY2"))
            LOG.log(() -> ("Transaction has alternate currency2: \"" + stmtTrn.getStrSubTag("CURRENCY2", "") + "\""));
        return otxn;
    }

    // generic class to match request and response OFX xactions
    public class OFXTransaction {
        private OFXTag request;
        private OFXTag response;
        int msgStatus = 0;
        OnlinePayment payment = null;
        OnlinePayee payee = null;


        public OFXTransaction(OFXTag request, OFXTag response) {
            this.request = request;
            this.response = response;
        }

        public void setResponse(OFXTag response) {
            this.response = response;
        }

        public OFXTag getResponse() {
            return response;
        }

    }

    @Override
    public void removePayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
        if (payee == null)
            return;
        String payeeListID = payee.getPayeeListID();
        if (payeeListID == null)
            throw new Exception("Unable to delete payee - no list ID");
        initSecureServices();
        OFXTag payeeDelRq = new OFXTag("PAYEEDELRQ");
        payeeDelRq.addSubTag(new OFXTag("PAYEELSTID", payeeListID));
        OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
        bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        bpTrnRq.addSubTag(payeeDelRq);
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
        payeeModRq.addSubTag(getPayeeTag(1, payee));
        if (payee.getHasBankAcctTo())
            payeeModRq.addSubTag(getBankAcctToTag(1, payee));
        String[] payeeAccts = payee.getAccountNums();
        AppDebug.ALL.log("Got Payee accounts: " + (payeeAccts == null ? 0 : payeeAccts.length));
        for (int i = 0; payeeAccts != null && (i < payeeAccts.length); i++) {
            String payeeAccount = payeeAccts[i];
            AppDebug.ALL.log("acct: " + payeeAccount);
            if (!StringUtils.isBlank(payeeAccount))
                payeeModRq.addSubTag(new OFXTag("PAYACCT", payeeAccount));
        }
        OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
        bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        bpTrnRq.addSubTag(payeeModRq);
        syncPayeeList(acct, bpTrnRq, false);
    }

    @Override
    public void createPayee(OnlineAccountProxy acct, OnlinePayee payee)
            throws Exception {
        if (payee == null) {
            return;
        }
        String payeeListID = payee.getPayeeListID();
        if (payeeListID != null) {
            throw new Exception("Unable to create payee - it already has a list ID");
        }
        initSecureServices();
        OFXTag payeeRq = new OFXTag("PAYEERQ");
        String payeeID = payee.getPayeeID();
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
        // Blank account numbers are skipped.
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
        syncPayeeList(acct, null, false);
    }

    /**
     * @param payeeRequestTag the payee request OFX tag (ex. PAYEEMODRQ) to include in the sync
     *                        message (null to do just a naked sync)
     */
    private void syncPayeeList(OnlineAccountProxy account, OFXTag payeeRequestTag, boolean resync) throws Exception {
        int messageType = 9;
        OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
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
        // The local payee list is cleared before the request goes out, so a failed send leaves it
        // empty until a later sync succeeds.
        if (resync) {
            OnlinePayeeList payees = service.getPayees(account);
            payees.clearAllPayees();
            payeeSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
        } else if (msgSetVersion == 2)
            payeeSyncRq.addSubTag(new OFXTag("TOKEN2", token));
        else
            payeeSyncRq.addSubTag(new OFXTag("TOKEN", token));
        payeeSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(false)));
        if (payeeRequestTag != null)
            payeeSyncRq.addSubTag(payeeRequestTag);
        // Send request
        URL url = service.getMsgSetURL(9);
        if (url == null)
            throw new Exception("URL for bill payment service unknown");
        processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useBillingFileUIDs), auth);
    }

    // Updates just the info from a PAYEE OFX tag.  If either argument is null a warning is logged.
    private void updatePayeeInfo(OFXTag payee, OnlinePayeeInterface oPayee) {
        if (payee == null || oPayee == null) {
            AppDebug.ALL.log("warning: null payee object: payee=" + oPayee + "; ofx=" + payee);
            return;
        }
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
        String payeeListID = payeeRS.getStrSubTag("PAYEELSTID2", null);
        if (payeeListID == null)
            payeeListID = payeeRS.getStrSubTag("PAYEELSTID", "");
        OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);
        boolean isNewPayee = false;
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
        if (payee != null)
            updatePayeeInfo(payee, oPayee);
        if (payeeRS.hasSubTag("BANKACCTTO2"))
            updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO2"), oPayee);
        else
            updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO"), oPayee);
        if (payeeRS.hasSubTag("EXTDPAYEE"))
            updateExtdPayeeInfo(payeeRS.getSubTag("EXTDPAYEE"), oPayee);
        // The account numbers are replaced by the PAYACCT sub-tags in their tag order. No PAYACCT
        // tags leaves an empty list.
        Vector accts = new Vector();
        for (int i = 0; i < payeeRS.getSubTagCount(); i++) {
            OFXTag payeeST = payeeRS.getSubTag(i);
            if (payeeST.hasName("PAYACCT"))
                accts.addElement(payeeST.getStrValue());
        }
        String[] acctnums = new String[accts.size()];
        accts.copyInto(acctnums);
        oPayee.setAccountNums(acctnums);
        // A new payee is added to the list only after all its fields are filled.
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
        if (payment == null)
            return;
        initSecureServices();
        int msgSetVersion = service.getMsgSetVersion(9);
        OFXTag paymentCancRq = new OFXTag("PMTCANCRQ");
        paymentCancRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "SRVRTID2" : "SRVRTID", payment.getPaymentID()));
        OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
        bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
        bpTrnRq.addSubTag(paymentCancRq);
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
        pmtTag.addSubTag(getBANKACCTFROM(account, msgSetVersion));
        pmtTag.addSubTag(new OFXTag("TRNAMT", payment.getAmount()));
        String payeeLstID = payment.getPayeeListID();
        OnlinePayee payee = service.getPayeeForPayment(account, payment);
        String payeeID = payee.getPayeeID();
        // A payee ID is sent alone. Without one, the full payee details are sent.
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
        pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(payment.getCustomerAcct(), " ")));
        // The due date is sent as a date only, with no time part.
        pmtTag.addSubTag(new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(new Date(payment.getDateDue()))));
        if (!StringUtils.isBlank(payment.getMemo()))
            pmtTag.addSubTag(new OFXTag((msgSetVersion > 1) ? "MEMO2" : "MEMO", getStr(payment.getMemo(), "")));
        if (payment.getBillerReference() != null)
            pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(payment.getBillerReference(), "")));
        paymentModRq.addSubTag(pmtTag);
        OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
        String txnID;
        bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));
        bpTrnRq.addSubTag(paymentModRq);
        // Set up a OFXTransaction
        OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
        pendingTransactions.put(txnID, txn);
        try {
            syncPaymentList(account, bpTrnRq, false);
            // Check that the server responded to the transaction
            if (txn.getResponse() == null) {
                throw new Exception("Server did not acknowledge receipt of payment");
            }
        } finally {
            // Removed even when the sync throws, so no unanswered entry stays in the table.
            pendingTransactions.remove(txnID);
        }
        return txn.payment; // The Payment
    }

    /**
     * Low-level payment sync -- just a naked sync
     */
    @Override
    public void syncPaymentList(OnlineAccountProxy account) throws Exception {
        initSecureServices();
        syncPaymentList(account, null, false);
    }

    /**
     * Low-level payment sync -- refreshes payment list
     */
    @Override
    public void refreshPaymentList(OnlineAccountProxy account) throws Exception {
        initSecureServices();
        syncPaymentList(account, null, true);
    }

    /**
     * Same refresh and token rules as syncPayeeList, except that any version above 1 uses TOKEN2.
     * The account's BANKACCTFROM is always included. On refresh the local payment list is cleared
     * before sending.
     */
    private void syncPaymentList(OnlineAccountProxy account, OFXTag pmtRequestTag, boolean resync) throws Exception {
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
        if (resync) {
            paymentList.clearAllPayments();
            paymentSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
        } else
            paymentSyncRq.addSubTag(new OFXTag((msgSetVersion > 1) ? "TOKEN2" : "TOKEN", token));
        paymentSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(false)));
        paymentSyncRq.addSubTag(getBANKACCTFROM(account, msgSetVersion));
        if (pmtRequestTag != null)
            paymentSyncRq.addSubTag(pmtRequestTag);
        // Send request
        URL url = service.getMsgSetURL(9);
        if (url == null)
            throw new Exception("URL for bill payment service unknown");
        processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useBillingFileUIDs), auth);
    }


}
