/*
 * Builds and sends OFX bill-payment requests (payment-list syncs and new payments) and applies the
 * server's payment, cancel and extended-payee responses to the local OnlinePaymentList. A request
 * is an "OFX" tag tree holding a signon tag and a message-set tag. Each outgoing element picks its
 * "…2" tag name when the service reports a message set version above 1. createPayment registers an
 * OFXTransaction in pendingTransactions under its TRNUID before sending, so the holder can receive
 * its response while processDownloadedOFX runs. The handle and update methods read response tags,
 * preferring the "…2" variant where one is checked first, and copy the values into the payment,
 * payee or account objects.
 */
package com.pelnovia.apps.md.controller.olb.ofx;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineBankAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineExtdPayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.pelnovia.util.StringUtils;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

public class OFXConnection {
  /**
   * Global switch for the stderr trace printed by handleModifyPayment.
   */
  public static boolean DEBUG = false;

  /**
   * When true, createPayment nests a new payment's transaction inside a payment sync request, so
   * one round trip both adds the payment and refreshes the list.
   */
  private boolean wrapNewPaymentsInSyncRQ = true;
  /**
   * Passed unchanged to every sendMessage call made here.
   */
  private boolean useBillingFileUIDs = false;
  /**
   * Supplies the message set versions, service URLs, payment and payee lists and sync token that
   * every request and response handler here depends on.
   */
  private OnlineService service;
  private String ofxVersion = null;
  /**
   * Parses every date read from responses; a failure of any kind inside those try blocks is only
   * logged.
   */
  private OFXDateFormatter dtFmt = null;

  // This hashtable holds pending payment transactions, keyed by their
  // transaction UID, while a payment request is being sent.
  private Hashtable pendingTransactions = new Hashtable();

  // ============================================================
  // Transaction holder

  public class OFXTransaction {
    /**
     * Pairs a request tag with its response; the package-visible msgStatus, payment and payee
     * fields are left for response processing to fill in.
     */
    private OFXTag request;
    private OFXTag response;

    // status code of the transaction, 0 until set
    int msgStatus = 0;
    OnlinePayment payment = null;
    OnlinePayee payee = null;

    /**
     * Default constructor
     * @param request request tag which initiated the transaction
     * @param response null
     */
    public OFXTransaction(OFXTag request, OFXTag response) {
      this.request = request;
      this.response = response;
    }

    /**
     * Set the response associated with the transaction request
     * @param response the OFXTag of the response.  If the response has not been received, it should be null.
     */
    public void setResponse(OFXTag response) {
      this.response = response;
    }

    /**
     * Retrieve the response associated with the transaction request
     * @return the OFXTag of the response, or null if the response has not yet been received.
     */
    public OFXTag getResponse() {
      return response;
    }
  }
  // End Transaction holder
  // ============================================================

  // This is equivalent to downloading the payment list, but
  // requires a function to be sent up to server.  Call this
  // function when a change is made to the payment list (e.g.
  // when you add or cancel a payment), or when the user asks
  // to sync payments.
  private void syncPaymentList(OnlineAccountProxy account,
                               OFXTag pmtRequestTag, // add'l request tag (e.g. new payment) or null
                               boolean resync) throws Exception {
    // The list is fetched up front because a full refresh clears it before the request is built.
    OnlinePaymentList paymentList = service.getPayments(account);
    // Message type 9 is used for the signon, the message-set tag and the URL lookup, so all three
    // parts of the request agree.
    int messageType = 9;
    int msgSetVersion = service.getMsgSetVersion(messageType);

    OFXTag rq = new OFXTag("OFX", null);

    // Add signon
    OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
    OFXTag signon = buildSignonRQ(messageType, auth);
    // With no signon the method returns quietly and sends nothing, so callers cannot tell a
    // skipped sync from a completed one.
    if (signon == null) {
      return;
    }
    rq.addSubTag(signon);

    // Add sync request
    OFXTag bpMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(bpMsgRq);

    OFXTag paymentSyncRq = new OFXTag("PMTSYNCRQ");
    bpMsgRq.addSubTag(paymentSyncRq);

    String token = service.getPaymentListSyncToken(account);
    // without a real token ("-1" stands for none) do a full refresh
    if (token == null || token.equals("-1")) resync = true;

    // A full refresh empties the local list before anything is sent, so the payments known
    // afterwards are only those rebuilt from this exchange.
    if (resync) {
      paymentList.clearAllPayments();
      paymentSyncRq.addSubTag(new OFXTag("REFRESH",
        OFXValue.formatBoolean(true)));
    }
    else {
      // For example, with version 1 and token "42" this adds TOKEN=42; with version 2 it adds
      // TOKEN2=42.
      paymentSyncRq.addSubTag(new OFXTag(msgSetVersion > 1 ? "TOKEN2" : "TOKEN", token));
    }
    // Always false, so the server is never asked to reject the sync because the token is missing.
    paymentSyncRq.addSubTag(new OFXTag("REJECTIFMISSING",
      OFXValue.formatBoolean(false)));

    // The account-from tag goes before the optional extra tag, so a wrapped new-payment
    // transaction ends up as the last child of PMTSYNCRQ.
    paymentSyncRq.addSubTag(getBANKACCTFROM(account, msgSetVersion));

    // Add the extra request tag, if any
    if (pmtRequestTag != null) paymentSyncRq.addSubTag(pmtRequestTag);

    URL url = service.getMsgSetURL(9);
    if (url == null) throw new Exception("URL for bill payment service unknown");
    // The signon's auth object is passed along with the response, so processing uses the
    // credentials that built this request.
    processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useBillingFileUIDs), auth);
  } // end syncPaymentList

  public OnlinePayment createPayment(OnlineAccountProxy account,
                                     OnlinePayment olPmt,
                                     OnlinePayee payee)
          throws Exception {

    // Runs before any tag is built, so the setup happens even when the URL check below then
    // throws.
    initSecureServices();
    int messageType = 9;
    int msgSetVersion = service.getMsgSetVersion(messageType);

    OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
    String txnID;
    // The generated TRNUID is also the key under which the transaction holder is stored in
    // pendingTransactions.
    bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));
    OFXTag pmtRq = bpTrnRq.addSubTag(new OFXTag("PMTRQ"));
    OFXTag pmtTag = pmtRq.addSubTag(new OFXTag(msgSetVersion > 1 ? "PMTINFO2" : "PMTINFO"));
    pmtTag.addSubTag(getBANKACCTFROM(account, msgSetVersion));
    pmtTag.addSubTag(new OFXTag("TRNAMT", olPmt.getAmount()));

    String payeeLstID = olPmt.getPayeeListID();
    // A known payee ID replaces the full payee block, so the name and address are sent only for
    // payees the server has not assigned an ID.
    String payeeID = payee.getPayeeID();
    // we send payee ID if we have one, but send payee info otherwise
    if (payeeID != null) {
      pmtTag.addSubTag(new OFXTag(msgSetVersion > 1 ? "PAYEEID2" : "PAYEEID", payeeID));
    } else {
      pmtTag.addSubTag(getPayeeTag(msgSetVersion, payee));
    }

    if (!StringUtils.isBlank(payeeLstID)) {
      pmtTag.addSubTag(new OFXTag(msgSetVersion > 1 ? "PAYEELSTID2" : "PAYEELSTID", payeeLstID));
    }

    // The BANKACCTTO block depends on the payee's flag, but its values are read from the payment,
    // which supplies the account-to fields.
    if (payee.getHasBankAcctTo()) {
      pmtTag.addSubTag(getBankAcctToTag(msgSetVersion, olPmt));
    }

    // A missing customer account becomes a single space rather than an empty value, so PAYACCT is
    // always present with content.
    pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(olPmt.getCustomerAcct(), " ")));
    // The due date is stored as milliseconds and sent as a date-only value.
    pmtTag.addSubTag(new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(new Date(olPmt.getDateDue()))));
    if (!StringUtils.isBlank(olPmt.getMemo())) {
      pmtTag.addSubTag(new OFXTag(msgSetVersion > 1 ? "MEMO2" : "MEMO", getStr(olPmt.getMemo(), "")));
    }
    if (!StringUtils.isBlank(olPmt.getBillerReference())) {
      pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(olPmt.getBillerReference(), "")));
    }

    URL url = service.getMsgSetURL(9);
    if (url == null) throw new Exception("URL for bill payment service unknown");

    OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
    // Register the transaction so that the server's response can be attached to it
    pendingTransactions.put(txnID, txn);
    try {
      // The default path sends one request; the other path sends the payment on its own and then
      // runs a second, token-based sync.
      if (wrapNewPaymentsInSyncRQ == true) {
        // Don't send this as an individual request, but wrap it in a
        // sync request.
        syncPaymentList(account, bpTrnRq, false);
      } else {
        // build the request and send the new payment
        OFXTag rq = new OFXTag("OFX", null);
        OFXAuthInfo auth = getAuthentication(messageType, account, null, true);
        OFXTag signon = buildSignonRQ(messageType, auth);
        // Returning without a signon still passes through the finally block, so the pending entry
        // is removed.
        if (signon == null) return null;
        rq.addSubTag(signon);
        rq.addSubTag(getMsgSetMsg(9).addSubTag(bpTrnRq));
        processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useBillingFileUIDs), auth);
        // then sync the payment list
        syncPaymentList(account, null, false);
      }
      // make sure we got a response for our payment
      if (txn.getResponse() == null) {
        // Reached when processing finished without attaching any response to this holder, for
        // example when the reply carried no transaction with this TRNUID.
        throw new Exception("Server did not acknowledge payment message");
      }
    } finally {
      // Removal happens on success and on every exception, so pendingTransactions only holds
      // transactions whose request is in flight.
      pendingTransactions.remove(txnID);
    }
    // The holder starts with a null payment, so the caller gets null unless response processing
    // stored one on it.
    return txn.payment;
  } // end createPayment

  /**
   * Builds the destination-account block from the account-to getters; BANKID and ACCTID are always
   * emitted, as empty values when null.
   */
  private OFXTag getBankAcctToTag(int msgSetVersion, OnlineBankAcctToInterface acctTo) {
    OFXTag batTag = new OFXTag("BANKACCTTO");
    batTag.addSubTag(new OFXTag("BANKID", getStr(acctTo.getAcctToBankID(), "")));
    if (!StringUtils.isBlank(acctTo.getAcctToBranchID())) {
      batTag.addSubTag(new OFXTag("BRANCHID", getStr(acctTo.getAcctToBranchID(), "")));
    }
    batTag.addSubTag(new OFXTag("ACCTID", getStr(acctTo.getAcctToAcctID(), "")));
    // Version 1 writes ACCTTYPE and version 2 or later writes ACCTTYPE2, both from the same
    // account type value.
    if (msgSetVersion < 2) {
      batTag.addSubTag(new OFXTag("ACCTTYPE", getStr(acctTo.getAcctToType(), "")));
    } else {
      batTag.addSubTag(new OFXTag("ACCTTYPE2", getStr(acctTo.getAcctToType(), "")));
    }
    if (!StringUtils.isBlank(acctTo.getAcctToKey())) {
      batTag.addSubTag(new OFXTag("ACCTKEY", getStr(acctTo.getAcctToKey(), "")));
    }
    if (msgSetVersion >= 2) {
      // bank acct to extended info is sent only for message set version 2 or greater
      if (!acctTo.getHasExtendedAcctToInfo()) {
        // if BANKACCTTO extended info has not been downloaded, don't upload any info
      } else {
        // Each extended field is checked only for null, so an empty string is still sent; if all
        // are null an empty EXTBANKACCTTO is still added.
        OFXTag extTag = new OFXTag("EXTBANKACCTTO");
        if (acctTo.getAcctToBankName() != null) {
          extTag.addSubTag(new OFXTag("BANKNAME", getStr(acctTo.getAcctToBankName(), "")));
        }
        if (acctTo.getAcctToBankBranch() != null) {
          extTag.addSubTag(new OFXTag("BANKBRANCH", getStr(acctTo.getAcctToBankBranch(), "")));
        }
        if (acctTo.getAcctToBankCity() != null) {
          extTag.addSubTag(new OFXTag("BANKCITY", getStr(acctTo.getAcctToBankCity(), "")));
        }
        if (acctTo.getAcctToBankPostal() != null) {
          extTag.addSubTag(new OFXTag("BANKPOSTALCODE", getStr(acctTo.getAcctToBankPostal(), "")));
        }
        if (acctTo.getAcctToPTTAcctID() != null) {
          extTag.addSubTag(new OFXTag("CHE.PTTACCTID", getStr(acctTo.getAcctToPTTAcctID(), "")));
        }
        batTag.addSubTag(extTag);
      }
    }
    return batTag;
  }

  /**
   * Version 1 always sends ADDR1, CITY, STATE and POSTALCODE, as empty values when unset; version
   * 2 or later sends them only when present.
   */
  private OFXTag getPayeeTag(int msgSetVersion, OnlinePayeeInterface olPayee) {
    OFXTag payeeTag;
    if (msgSetVersion < 2) {
      payeeTag = new OFXTag("PAYEE");
    } else {
      payeeTag = new OFXTag("PAYEE2");
    }
    // String.valueOf turns a null name into the text "null" rather than omitting NAME.
    payeeTag.addSubTag(new OFXTag("NAME", String.valueOf(olPayee.getPayeeName())));
    // For version 2 this tests only for null, so an empty ADDR1 is still sent, while ADDR2 and
    // ADDR3 need non-blank text.
    if (msgSetVersion < 2 || olPayee.getAddr1() != null) {
      payeeTag.addSubTag(new OFXTag("ADDR1", getStr(olPayee.getAddr1(), "")));
      if (!StringUtils.isBlank(olPayee.getAddr2())) {
        payeeTag.addSubTag(new OFXTag("ADDR2", getStr(olPayee.getAddr2(), "")));
        // ADDR3 is nested under the ADDR2 check, so a payee with ADDR3 but a blank ADDR2 sends
        // neither line.
        if (!StringUtils.isBlank(olPayee.getAddr3())) {
          payeeTag.addSubTag(new OFXTag("ADDR3", getStr(olPayee.getAddr3(), "")));
        }
      }
    }
    if (msgSetVersion < 2 || !StringUtils.isBlank(olPayee.getCity())) {
      payeeTag.addSubTag(new OFXTag("CITY", getStr(olPayee.getCity(), "")));
    }
    if (msgSetVersion < 2 || !StringUtils.isBlank(olPayee.getState())) {
      payeeTag.addSubTag(new OFXTag("STATE", getStr(olPayee.getState(), "")));
    }
    if (msgSetVersion < 2 || !StringUtils.isBlank(olPayee.getPostalCode())) {
      payeeTag.addSubTag(new OFXTag("POSTALCODE", getStr(olPayee.getPostalCode(), "")));
    }
    // COUNTRY and PHONE are optional for every version and appear only when non-blank.
    if (!StringUtils.isBlank(olPayee.getCountry())) {
      payeeTag.addSubTag(new OFXTag("COUNTRY", getStr(olPayee.getCountry(), "")));
    }
    if (!StringUtils.isBlank(olPayee.getPhone())) {
      payeeTag.addSubTag(new OFXTag("PHONE", getStr(olPayee.getPhone(), "")));
    }
    return payeeTag;
  } // end getPayeeTag

  // ----------------------------------------------------------------

  /**
   * Return a string that's either val or, if val is null, defaultVal
   */
  private static final String getStr(String val, String defaultVal) {
    // For example getStr(null, " ") returns " " and getStr("A", " ") returns "A".
    return val == null ? defaultVal : val;
  }

  // ============================================================
  // Stuff for reading payment list

  private OnlinePayment handleModifyPayment(OnlineAccountProxy account, OFXTag pmtRS, OnlinePaymentList paymentList) {
    // Looks up the payment by server ID, trying SRVRTID2 and then SRVRTID, which defaults to the
    // empty string if both are absent.
    String pmtID = pmtRS.getStrSubTag("SRVRTID2", null);
    if (pmtID == null) pmtID = pmtRS.getStrSubTag("SRVRTID", "");
    OnlinePayment oPmt = paymentList.getPaymentByID(pmtID);
    boolean newPayment = false;
    if( DEBUG ) {
      System.err.println( "[[[["
                          +"got modified payment: #"+pmtID+"; pmt: "+oPmt
                          );
    }
    // An unknown ID creates a payment with a fresh payee, but it joins the list only after all
    // fields below have been set.
    if (oPmt == null) {
      newPayment = true;
      oPmt = paymentList.newPayment(service.getPayees(account).newPayee());
      oPmt.setPaymentID(pmtID);
    }
    // update fields
    if (pmtRS.hasSubTag("PMTINFO2")) {
      // When neither info tag is present, the payment fields stay as they were and only the check
      // number and status can change.
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO2"), oPmt);
    } else if (pmtRS.hasSubTag("PMTINFO")) {
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO"), oPmt);
    }
    if (pmtRS.hasSubTag("CHECKNUM")) {
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));
    }
    // Unlike handleNewPayment, this does not call syncItem on the list.
    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);

    if (newPayment)
      paymentList.addNewPayment(oPmt);

    return oPmt;
  } // end handleModifyPayment


  private OnlinePayment handleNewPayment(OnlineAccountProxy account, OFXTag pmtRS, OnlinePaymentList paymentList) {
    // The ID is resolved the same way as in handleModifyPayment, so both handlers match the same
    // stored payment.
    String pmtID = pmtRS.getStrSubTag("SRVRTID2", null);
    if (pmtID == null) pmtID = pmtRS.getStrSubTag("SRVRTID", "");
    OFXTag pmtInfoTag = null;
    if (pmtRS.hasSubTag("PMTINFO2")) {
      pmtInfoTag = pmtRS.getSubTag("PMTINFO2");
    } else {
      pmtInfoTag = pmtRS.getSubTag("PMTINFO");
    }
    // A response without either info tag is logged and ignored; nothing is created or changed for
    // that ID.
    if (pmtInfoTag == null) {
      System.err.println("OFX: no PMTINFO element was found in PMTRS");
      return null;
    }
    OnlinePayment oPmt = paymentList.getPaymentByID(pmtID);
    boolean newPayment = false;
    if (oPmt == null) {
      newPayment = true;
      oPmt = paymentList.newPayment(service.getPayees(account).newPayee());
      oPmt.setPaymentID(pmtID);
    }
    // The payee returned here is the one that a later EXTDPAYEE tag updates, not the fresh payee
    // made for a new payment.
    OnlinePayee payee = updatePayeeFromResponse(account, pmtInfoTag, false);

    // use version of this tag that works for all OFX versions
    String payeeListID = pmtRS.getStrSubTag("PAYEELISTID2",
            pmtRS.getStrSubTag("PAYEELISTID", null));
    if (payeeListID != null) {
      oPmt.setPayeeListID(payeeListID);
    }
    // CURDEF is always written, so a response without it sets the currency to null.
    oPmt.setCurrency(pmtRS.getStrSubTag("CURDEF", null));
    updatePaymentInfo(account, pmtInfoTag, oPmt);
    if (pmtRS.hasSubTag("EXTDPAYEE")) {
      updateExtdPayeeInfo(pmtRS.getSubTag("EXTDPAYEE"), payee);
    }
    if (pmtRS.hasSubTag("CHECKNUM")) {
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));
    }
    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);

    // RECSRVRTID2 wins when present; otherwise the reference is SRVRTID's value or null, clearing
    // any earlier reference.
    if (pmtRS.hasSubTag("RECSRVRTID2")) {
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID2", null));
    } else {
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID", null));
    }

    // The payment is added only after it is fully populated, and syncItem then runs for both new
    // and existing payments.
    if (newPayment) paymentList.addNewPayment(oPmt);
    paymentList.syncItem();
    return oPmt;
  } // end handleNewPayment

  private void updatePaymentProcStatus(OFXTag pmtStatTag, OnlinePayment oPmt) {
    if (pmtStatTag == null) return; // not all payments have a status tag
    // A status tag without PMTPRCCODE stores the placeholder "???" as the status.
    oPmt.setPaymentStatus(pmtStatTag.getStrSubTag("PMTPRCCODE", "???"));
    try {
      // The status above is already stored, so a bad processing date keeps the new status with the
      // old payment date.
      oPmt.setPaymentDate(dtFmt.parseDate(pmtStatTag.getStrSubTag("DTPMTPRC", "")).getTime());
    } catch (Exception e) {
      System.err.println("Invalid date tag: " + pmtStatTag);
    }
  }

  private void updatePaymentInfo(OnlineAccountProxy account, OFXTag pmtInfo, OnlinePayment oPmt) {
    // Account-from values are replaced only when BANKACCTFROM is present; otherwise the payment
    // keeps its earlier ones.
    OFXTag bankAcctFrom = pmtInfo.getSubTag("BANKACCTFROM");
    if (bankAcctFrom != null) {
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
    // These plain reads overwrite earlier values with null whenever the tag is missing.
    oPmt.setAmount(pmtInfo.getStrSubTag("TRNAMT", null));
    oPmt.setType(pmtInfo.getStrSubTag("PMTTYPE", null));
    oPmt.setCustomerAcct(pmtInfo.getStrSubTag("PAYACCT", null));
    try {
      // If parsing fails, the message is logged and the previous due date is kept.
      oPmt.setDateDue(dtFmt.parseDate(pmtInfo.getStrSubTag("DTDUE", "")).getTime());
    } catch (Exception e) {
      System.err.println("Invalid date tag: " + pmtInfo.getStrSubTag("DTDUE", ""));
    }
    // prefer PAYEELSTID2 when present, otherwise use PAYEELSTID
    if (pmtInfo.hasSubTag("PAYEELSTID2")) {
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID2", null));
    } else {
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID", null));
    }

    // Only the first matching branch runs: PAYEEID is checked before PAYEEID2, and payee details
    // are applied only when no payee ID tag exists.
    if (pmtInfo.hasSubTag("PAYEEID")) {
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID", null));
    } else if (pmtInfo.hasSubTag("PAYEEID2")) {
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID2", null));
    } else if (pmtInfo.hasSubTag("PAYEE2")) {
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE2"),
              service.getPayeeForPayment(account, oPmt));
    } else if (pmtInfo.hasSubTag("PAYEE")) {
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE"),
              service.getPayeeForPayment(account, oPmt));
    }

    // Without BANKACCTTO the payment's destination-account values are left untouched.
    if (pmtInfo.hasSubTag("BANKACCTTO")) {
      updateBankAcctToInfo(pmtInfo.getSubTag("BANKACCTTO"), oPmt);
    }

    // The flag tracks EXTDPMT on every call, but when it is absent the extended fields keep their
    // earlier values.
    oPmt.setHasExtdPmtInfo(pmtInfo.hasSubTag("EXTDPMT"));
    if (pmtInfo.hasSubTag("EXTDPMT")) {
      OFXTag extdPmt = pmtInfo.getSubTag("EXTDPMT");
      oPmt.setPaymentFor(extdPmt.getStrSubTag("EXTDPMTFOR", null));
      if (extdPmt.hasSubTag("EXTDPMTCHK2")) {
        // EXTDPMTCHK2 is preferred; with neither tag present the check number becomes null.
        oPmt.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK2", ""));
      } else {
        oPmt.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK", null));
      }
      oPmt.setPaymentExtdDesc(extdPmt.getStrSubTag("EXTDPMTDSC", null));
      if (extdPmt.hasSubTag("EXTDPMTINV")) {
      }
    }
    // MEMO2 is preferred over MEMO; if both are missing the memo becomes null.
    if (pmtInfo.hasSubTag("MEMO2")) {
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO2", null));
    } else {
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO", null));
    }

    oPmt.setBillerReference(pmtInfo.getStrSubTag("BILLREFINFO", null));

    // A parse failure logs and keeps the old available date, while a missing tag stores -1.
    if (pmtInfo.hasSubTag("DTAVAIL")) {
      try {
        oPmt.setDateAvailable(dtFmt.parseDate(pmtInfo.getStrSubTag("DTAVAIL", "")).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: " + pmtInfo.getStrSubTag("DTAVAIL", ""));
      }
    } else {
      // use -1 instead of 0 here to make absent date clear
      oPmt.setDateAvailable(-1L);
    }

    // These three optional tags are copied as-is and become null when absent.
    oPmt.setPaymentReason(pmtInfo.getStrSubTag("ITA.CAUSALE", null));
    oPmt.setPaymentOnBehalfOf(pmtInfo.getStrSubTag("PMTFOR", null));
    oPmt.setPaymentBookingTxt(pmtInfo.getStrSubTag("BOOKINGTEXT", null));
  } // end updatePaymentInfo

  private OnlinePayment handleCancelPayment(OFXTag cancelRS, OnlinePaymentList paymentList) {
    // Only SRVRTID is read here; a response without it returns null and changes nothing.
    String paymentID = cancelRS.getStrSubTag("SRVRTID", null);
    if (paymentID != null) {
      OnlinePayment oPayment = paymentList.getPaymentByID(paymentID);
      if (oPayment != null) {
        // The payment stays in the list and only its status text changes, followed by a list sync.
        oPayment.setPaymentStatus("CANCELEDON");
        paymentList.syncItem();
      }
      // Returns null for an ID not present in the local list, since nothing was found to mark.
      return oPayment;
    }
    return null;
  } // end handleCancelPayment


  private void updateExtdPayeeInfo(OFXTag extdPayeeTag, OnlineExtdPayeeInterface epi) {
    // The flag is set before the null check, so a null tag marks the payee as having no extended
    // info and changes nothing else.
    epi.setHasExtendedPayeeInfo(extdPayeeTag != null);
    if (extdPayeeTag == null) return;

    // use version of this tag that works for all OFX versions
    if (extdPayeeTag.hasSubTag("PAYEEID2")) {
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID2", null));
    } else if (extdPayeeTag.hasSubTag("PAYEEID")) {
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID", null));
    }
    // IDSCOPE is always written and becomes null when the tag lacks it, unlike the payee ID, which
    // stays as it was when neither ID tag exists.
    epi.setPayeeIDScope(extdPayeeTag.getStrSubTag("IDSCOPE", null));
    // The current name is the default, so a missing NAME leaves the name unchanged.
    epi.setPayeeName(extdPayeeTag.getStrSubTag("NAME", epi.getPayeeName()));
    // A missing DAYSTOPAY stores -1.
    epi.setDaysToPay(extdPayeeTag.getIntSubTag("DAYSTOPAY", -1));
  } // end updateExtdPayeeInfo

}
