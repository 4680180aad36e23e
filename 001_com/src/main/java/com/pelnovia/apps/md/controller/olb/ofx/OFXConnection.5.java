package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineBankAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineCCAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineExtdPayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

public class OFXConnection
    extends OLBConnection
{
  public static AppLogger LOG = AppDebug.logger(DEBUG_LOGGER_ID).friendlyName("OFX Messages");


  /**
   * When true, a new payment is sent inside a payment list sync request. When false, it goes out
   * as its own OFX request and a separate sync follows.
   */
  private boolean wrapNewPaymentsInSyncRQ = true;

  private boolean useBillingFileUIDs = false;

  private String ofxVersion = null;

  private OFXDateFormatter dtFmt = null;

  /**
   * Maps a TRNUID string to its OFXTransaction while a request is in flight.
   */
  private Hashtable pendingTransactions = new Hashtable();

  /**
   * Pairs a sent request with whatever response, status, payment and payee the exchange produces
   * for it.
   */
  public class OFXTransaction
  {
    private OFXTag request;
    private OFXTag response;
    int msgStatus = 0;
    OnlinePayment payment = null;
    OnlinePayee payee = null;
    public OFXTransaction(OFXTag request, OFXTag response)
    {
      this.request = request;
      this.response = response;
    }
    public void setResponse(OFXTag response)
    {
      this.response = response;
    }

    public OFXTag getResponse()
    {
      return response;
    }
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
    // The ID is captured here because it is also the key into pendingTransactions.
    bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));

    OFXTag pmtRq = bpTrnRq.addSubTag(new OFXTag("PMTRQ"));
    // A message set version above 1 switches to the "2" variants of tags. The same test is used
    // for every versioned tag below.
    OFXTag pmtTag = pmtRq.addSubTag(new OFXTag((version > 1) ? "PMTINFO2" : "PMTINFO"));

    pmtTag.addSubTag(getBANKACCTFROM(account, version));

    pmtTag.addSubTag(new OFXTag("TRNAMT", pmt.getAmount()));

    String payeeLstID = pmt.getPayeeListID();
    String payeeID = payee.getPayeeID();

    // if we have a payee ID use the tag <PAYEEID> else send the whole payee tag
    if(payeeID != null) {
      pmtTag.addSubTag(new OFXTag((version > 1) ? "PAYEEID2" : "PAYEEID", payeeID));
    } else {
      pmtTag.addSubTag(getPayeeTag(version, payee));
    }

    if (!StringUtils.isBlank(payeeLstID))
      pmtTag.addSubTag(new OFXTag((version > 1) ? "PAYEELSTID2" : "PAYEELSTID", payeeLstID));

    if (payee.getHasBankAcctTo()) {
      pmtTag.addSubTag(getBankAcctToTag(version, pmt));
    }

    // PAYACCT element required; default to a space
    pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(pmt.getCustomerAcct(), " ")));

    pmtTag.addSubTag(new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(new Date(pmt.getDateDue()))));

    if (!StringUtils.isBlank(pmt.getMemo())) {
      pmtTag.addSubTag(new OFXTag((version > 1) ? "MEMO2" : "MEMO", getStr(pmt.getMemo(), "")));
    }

    if (!StringUtils.isBlank(pmt.getBillerReference())) {
      pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(pmt.getBillerReference(), "")));
    }

    // Checked before the transaction is registered, so a missing URL throws without leaving a
    // pending entry.
    URL url = service.getMsgSetURL(msgSet);
    if(url == null) {
      throw new Exception("URL for bill payment service unknown");
    }

    // Registered under its TRNUID before anything is sent, because the response and payment are
    // read back from this object after the send. The finally block removes it on every exit,
    // including a failed send or a null return.
    OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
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
          // Returns null without sending when no signon can be built. The finally block still
          // drops the pending entry.
          return null;
        }
        rq.addSubTag(signon);

        // add the payment request to the OFX request through the message set tag
        OFXTag msgSetTag = getMsgSetMsg(msgSet);
        rq.addSubTag(msgSetTag.addSubTag(bpTrnRq));
        OFXTag resp = sendMessage(url, ofxVersion, rq, useBillingFileUIDs);
        processDownloadedOFX(account, resp, auth);
        // fetch the results with a payment list sync
        syncPaymentList(account, null, false);
      }
      // Sending alone is not enough. If nothing attached a response to this transaction during the
      // exchange, the payment is treated as unacknowledged.
      if(txn.getResponse() == null) {
        throw new Exception("Server did not acknowledge payment message");
      }
    } finally {
      this.pendingTransactions.remove(txnID);
    }
    // This can be null if a response was attached but no payment was set on the transaction.
    return txn.payment;
  }

  /**
   * BANKID, ACCTID and the account type are always written, as empty strings when null. BRANCHID
   * and ACCTKEY are written only when non-blank.
   */
  private OFXTag getBankAcctToTag(int version, OnlineBankAcctToInterface bankAcctTo) {
    OFXTag batTag = new OFXTag("BANKACCTTO");
    batTag.addSubTag(new OFXTag("BANKID", getStr(bankAcctTo.getAcctToBankID(), "")));

    if (!StringUtils.isBlank(bankAcctTo.getAcctToBranchID())) {
      batTag.addSubTag(new OFXTag("BRANCHID", getStr(bankAcctTo.getAcctToBranchID(), "")));
    }
    batTag.addSubTag(new OFXTag("ACCTID", getStr(bankAcctTo.getAcctToAcctID(), "")));
    if (version < 2) {
      batTag.addSubTag(new OFXTag("ACCTTYPE", getStr(bankAcctTo.getAcctToType(), "")));
    } else {
      batTag.addSubTag(new OFXTag("ACCTTYPE2", getStr(bankAcctTo.getAcctToType(), "")));
    }

    if (!StringUtils.isBlank(bankAcctTo.getAcctToKey())) {
      batTag.addSubTag(new OFXTag("ACCTKEY", getStr(bankAcctTo.getAcctToKey(), "")));
    }
    // Extended account info is written only for version 2 and later, and only when it is flagged.
    // Each field is tested for null, not blank, so an empty string is still sent.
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

  /**
   * For version 1, ADDR1, CITY, STATE and POSTALCODE are always written, as empty strings when
   * unknown. For version 2 and later, they are written only when present.
   */
  private OFXTag getPayeeTag(int version, OnlinePayeeInterface p) {
    OFXTag payeeTag;
    if (version < 2) {
      payeeTag = new OFXTag("PAYEE");
    } else {
      payeeTag = new OFXTag("PAYEE2");
    }
    payeeTag.addSubTag(new OFXTag("NAME", String.valueOf(p.getPayeeName())));

    if (version < 2 || p.getAddr1() != null) {
      payeeTag.addSubTag(new OFXTag("ADDR1", getStr(p.getAddr1(), "")));
      // ADDR3 is written only when ADDR2 is also non-blank.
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

    if (!StringUtils.isBlank(p.getCountry())) {
      payeeTag.addSubTag(new OFXTag("COUNTRY", getStr(p.getCountry(), "")));
    }
    if (!StringUtils.isBlank(p.getPhone())) {
      payeeTag.addSubTag(new OFXTag("PHONE", getStr(p.getPhone(), "")));
    }

    return payeeTag;
  }

  /**
   * Only null is replaced by the default. An empty string is passed through unchanged.
   */
  private static final String getStr(String val, String defVal) {
    return (val==null? defVal : val);
  }

  /**
   * The server ID is taken from SRVRTID2, then SRVRTID, then "" if neither is present. An unknown
   * ID creates a payment with a fresh payee, which is added to the list only after all fields are
   * filled.
   */
  private OnlinePayment handleModifyPayment(OnlineAccountProxy account, OFXTag pmtRS, OnlinePaymentList paymentList) {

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
    if(oPmt==null) {
      // build a payment from scratch
      newPayment = true;
      oPmt = paymentList.newPayment(service.getPayees(account).newPayee());
      oPmt.setPaymentID(pmtID);
    }
    if(pmtRS.hasSubTag("PMTINFO2")) {
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO2"), oPmt);
    } else if(pmtRS.hasSubTag("PMTINFO")) {
      updatePaymentInfo(account, pmtRS.getSubTag("PMTINFO"), oPmt);
    }

    if(pmtRS.hasSubTag("CHECKNUM")) {
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));
    }

    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);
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
    // Returns before touching the list when there is no PMTINFO, so an incomplete response never
    // creates a payment.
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
    OnlinePayee payee = updatePayeeFromResponse(account, pmtInfoTag, false);
    // PAYEELISTID2 wins over PAYEELISTID. The existing list ID is kept when both are absent.
    String payeeListID = pmtRS.getStrSubTag("PAYEELISTID2", pmtRS.getStrSubTag("PAYEELISTID", null));
    if(payeeListID!=null) {
      oPmt.setPayeeListID(payeeListID);
    }
    // This is always overwritten, and becomes null when CURDEF is absent.
    oPmt.setCurrency(pmtRS.getStrSubTag("CURDEF", null));
    updatePaymentInfo(account, pmtInfoTag, oPmt);
    if(pmtRS.hasSubTag("EXTDPAYEE")) {
      updateExtdPayeeInfo(pmtRS.getSubTag("EXTDPAYEE"), payee);
    }

    if(pmtRS.hasSubTag("CHECKNUM")) {
      oPmt.setCheckNum(pmtRS.getStrSubTag("CHECKNUM", ""));
    }

    updatePaymentProcStatus(pmtRS.getSubTag("PMTPRCSTS"), oPmt);
    if(pmtRS.hasSubTag("RECSRVRTID2")) {
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID2", null));
    } else {
      oPmt.setRecurringPmtRef(pmtRS.getStrSubTag("RECSRVRTID", null));
    }

    if(newPayment) {
      paymentList.addNewPayment(oPmt);
    }
    // Runs for both new and already-known payments.
    paymentList.syncItem();

    return oPmt;
  }

  private void updatePaymentProcStatus(OFXTag pmtStatTag, OnlinePayment oPmt) {
    if(pmtStatTag==null) {
      return;
    }
    // "???" marks a missing processing code. A bad or missing date is only logged, and the earlier
    // payment date stays.
    oPmt.setPaymentStatus(pmtStatTag.getStrSubTag("PMTPRCCODE", "???"));
    try {
      oPmt.setPaymentDate(dtFmt.parseDate(pmtStatTag.getStrSubTag("DTPMTPRC", "")).getTime());
    } catch (Exception ex) {
      AppDebug.ALL.log("Invalid date tag: "+pmtStatTag);
    }
  }

  private void updatePaymentInfo(OnlineAccountProxy account, OFXTag pmtInfo, OnlinePayment oPmt) {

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
    oPmt.setAmount(pmtInfo.getStrSubTag("TRNAMT", null));
    oPmt.setType(pmtInfo.getStrSubTag("PMTTYPE", null));
    oPmt.setCustomerAcct(pmtInfo.getStrSubTag("PAYACCT", null));
    try {
      // On a parse failure the previous due date is kept.
      oPmt.setDateDue(dtFmt.parseDate(pmtInfo.getStrSubTag("DTDUE", "")).getTime());
    } catch (Exception ex) {
      AppDebug.ALL.log("Invalid date tag: "+pmtInfo.getStrSubTag("DTDUE", ""));
    }
    if (pmtInfo.hasSubTag("PAYEELSTID2")) {
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID2", null));
    } else {
      oPmt.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID", null));
    }
    // Only one payee source is used. PAYEEID is checked before PAYEEID2, and the payee aggregate
    // is read only when neither ID is present.
    if (pmtInfo.hasSubTag("PAYEEID")) {
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID", null));
    } else if (pmtInfo.hasSubTag("PAYEEID2")) {
      oPmt.setPayeeID(pmtInfo.getStrSubTag("PAYEEID2", null));
    } else if (pmtInfo.hasSubTag("PAYEE2")) {
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE2"), service.getPayeeForPayment(account, oPmt));
    } else if (pmtInfo.hasSubTag("PAYEE")) {
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE"), service.getPayeeForPayment(account, oPmt));
    }

    if(pmtInfo.hasSubTag("BANKACCTTO")) {
      updateBankAcctToInfo(pmtInfo.getSubTag("BANKACCTTO"), oPmt);
    }

    // The flag follows the presence of the tag, so a response without EXTDPMT clears earlier
    // extended info.
    oPmt.setHasExtdPmtInfo(pmtInfo.hasSubTag("EXTDPMT"));
    if(pmtInfo.hasSubTag("EXTDPMT")) {
      OFXTag extdPmt = pmtInfo.getSubTag("EXTDPMT");
      oPmt.setPaymentFor(extdPmt.getStrSubTag("EXTDPMTFOR", null));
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
    if(pmtInfo.hasSubTag("MEMO2")) {
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO2", null));
    } else {
      oPmt.setMemo(pmtInfo.getStrSubTag("MEMO", null));
    }
    oPmt.setBillerReference(pmtInfo.getStrSubTag("BILLREFINFO", null));
    if (pmtInfo.hasSubTag("DTAVAIL")) {
      try {
        oPmt.setDateAvailable(dtFmt.parseDate(pmtInfo.getStrSubTag("DTAVAIL", "")).getTime());
      } catch (Exception ex) {
        AppDebug.ALL.log("Invalid date tag: "+pmtInfo.getStrSubTag("DTAVAIL", ""));
      }
    } else {
      // -1 stands for no available date.
      oPmt.setDateAvailable(-1L);
    }

    // ITALIAN EXTENSIONS
    oPmt.setPaymentReason(pmtInfo.getStrSubTag("ITA.CAUSALE", null));
    oPmt.setPaymentOnBehalfOf(pmtInfo.getStrSubTag("PMTFOR", null));
    oPmt.setPaymentBookingTxt(pmtInfo.getStrSubTag("BOOKINGTEXT", null));

  }

  /**
   * Looks up only SRVRTID. Returns null when the ID is missing or unknown, and the list is synced
   * only when a payment was marked.
   */
  private OnlinePayment handleCancelPayment(OFXTag cancelRS, OnlinePaymentList paymentList) {
    String paymentID = cancelRS.getStrSubTag("SRVRTID", null);
    if(paymentID!=null) {
      OnlinePayment oPayment = paymentList.getPaymentByID(paymentID);
      if(oPayment!=null) {
        oPayment.setPaymentStatus("CANCELEDON");
        paymentList.syncItem();
      }
      return oPayment;
    }
    return null;
  }

  private void updateExtdPayeeInfo(OFXTag extdPayeeTag, OnlineExtdPayeeInterface epi) {
    // The flag is updated before the null check, so a missing tag clears it.
    epi.setHasExtendedPayeeInfo(extdPayeeTag != null);
    if (extdPayeeTag == null)
      return;
    if (extdPayeeTag.hasSubTag("PAYEEID2")) {
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID2", null));
    } else if (extdPayeeTag.hasSubTag("PAYEEID")) {
      epi.setPayeeID(extdPayeeTag.getStrSubTag("PAYEEID", null));
    }
    epi.setPayeeIDScope(extdPayeeTag.getStrSubTag("IDSCOPE", null));
    // The current name is kept when NAME is absent. DAYSTOPAY becomes -1 when it is absent.
    epi.setPayeeName(extdPayeeTag.getStrSubTag("NAME", epi.getPayeeName()));
    epi.setDaysToPay(extdPayeeTag.getIntSubTag("DAYSTOPAY", -1));
  }

  private void receiveCCAcctTo(OFXTag acctToTag, OnlineCCAcctToInterface acctToIfc) {
    // The flag is recorded before the null return, so a missing tag clears it.
    acctToIfc.setHasCCAcctTo(acctToTag != null);
    if (acctToTag == null)
      return;
    acctToIfc.setToCCAccountNum(acctToTag.getStrSubTag("ACCTID", null).trim());
  }
}
