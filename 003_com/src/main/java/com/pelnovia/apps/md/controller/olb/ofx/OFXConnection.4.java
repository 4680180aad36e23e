/*
 * Builds OFX requests for bill-payment payees and payments, sends them, and turns OFX statement
 * transaction tags into local transaction objects. Each payee create, modify or delete request is
 * wrapped in a PAYEETRNRQ with a fresh TRNUID and carried inside a PAYEESYNCRQ by syncPayeeList.
 * That method adds the signon, chooses between a token sync and a full refresh, posts to the
 * bill-payment URL and hands the reply to processDownloadedOFX. Payment cancel and edit requests
 * take the same path through syncPaymentList. editPayment registers its transaction in
 * pendingTransactions under its TRNUID while the sync runs, then reads the response and payment
 * stored on that entry.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeInterface;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.pelnovia.util.StringUtils;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class OFXConnection {

  /**
   * When true, extractBankTxn prints to stderr any correction types it ignores and any CURRENCY2
   * tags it skips. The field is static, so it affects every connection at once.
   */
  public static boolean DEBUG = false;

  /**
   * Supplies message-set versions, URLs, payee lists, sync tokens and payee lookups for every
   * request built here.
   */
  private OnlineService       service;
  private String              ofxVersion =  null;
  /**
   * Parses the DTUSER, DTPOSTED and DTAVAIL values. If it is null, the resulting exception is
   * caught by the same handler as a bad date, so the date is logged and left unset.
   */
  private OFXDateFormatter    dtFmt      =  null;
  
  /**
   * Maps TRNUID strings to OFXTransaction entries for requests awaiting a reply. editPayment
   * removes its entry in a finally block, so that entry never outlives the call.
   */
  private Hashtable           pendingTransactions = new Hashtable();
  
  /**
   * Passed as the last argument of sendMessage for payee sync requests.
   */
  private boolean useBillingFileUIDs = false;

  // -------------------------------------------------------------------------------

  private OnlineTxn extractBankTxn(OnlineTxnList txnList, OFXTag stmtTrn, CurrencyType curr) {
    // Returns null when there is no tag, and also further down when CORRECTACTION is unrecognised,
    // so callers must treat null as "no transaction".
    if (stmtTrn == null) {
      return null;
    }
    OnlineTxn otxn = txnList.newTxn();
    otxn.setFIID(getFIID());
    // Keeps the raw OFX text of the whole STMTTRN tag alongside the parsed fields.
    otxn.setOriginalForm(stmtTrn.toString());

    if (stmtTrn.hasSubTag("FITID")) {
      // The FITID is trimmed and passed through truncateIDString before it is stored.
      otxn.setFITxnId(truncateIDString(stmtTrn.getStrSubTag("FITID", "").trim()));
    }
    if (stmtTrn.hasSubTag("DTUSER")) {
      // Each date is parsed on its own. A bad value only logs and leaves that date unset, and the
      // rest of the transaction is still built.
      try {
        otxn.setDateInitiated(dtFmt.parseDate(stmtTrn.getStrSubTag("DTUSER", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTUSER", ""));
      }
    }
    if (stmtTrn.hasSubTag("DTPOSTED")) {
      try {
        otxn.setDatePosted(dtFmt.parseDate(stmtTrn.getStrSubTag("DTPOSTED", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTPOSTED", ""));
      }
    }
    if (stmtTrn.hasSubTag("DTAVAIL")) {
      try {
        otxn.setDateAvailable(dtFmt.parseDate(stmtTrn.getStrSubTag("DTAVAIL", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTAVAIL", ""));
      }
    }

    if (stmtTrn.hasSubTag("TRNTYPE")) {
      otxn.setTxnType(stmtTrn.getStrSubTag("TRNTYPE", "").trim());
    }
    if (stmtTrn.hasSubTag("TRNAMT")) {
      // Parsed in the account currency, with 0 used when the value is unreadable. The CURRENCY
      // block below replaces this amount.
      otxn.setAmount(stmtTrn.getAmountSubTag("TRNAMT", 0L, curr));
    }
    if (stmtTrn.hasSubTag("CORRECTFITID")) {
      otxn.setCorrectedFITxnID(stmtTrn.getStrSubTag("CORRECTFITID", null).trim());
    }
    if (stmtTrn.hasSubTag("CORRECTACTION")) {
      String actionStr = stmtTrn.getStrSubTag("CORRECTACTION", "").trim();
      // REPLACE maps to 1 and DELETE maps to 2. Any other value discards the whole transaction,
      // even though fields have already been set on it.
      if (actionStr.equals("REPLACE")) {
        otxn.setCorrectionAction(1);
      } else if (actionStr.equals("DELETE")) {
        otxn.setCorrectionAction(2);
      } else {
        if (DEBUG) System.err.println("Ignoring unknown correction type: \""+actionStr+"\"!!!!");
        return null; // it's bogus
      }
    }

    if (stmtTrn.hasSubTag("SVRTID")) {
      otxn.setServerTxnID(stmtTrn.getStrSubTag("SVRTID", "").trim());
    }
    // Each version-2 tag is read after its plain form, so when both are present the "2" value
    // wins. The same holds for MEMO2, PAYEEID2, PAYEE2, BANKACCTTO2 and CCACCTTO2.
    if (stmtTrn.hasSubTag("SVRTID2")) {
      otxn.setServerTxnID(stmtTrn.getStrSubTag("SVRTID2", "").trim());
    }
    if (stmtTrn.hasSubTag("CHECKNUM")) {
      otxn.setCheckNum(stmtTrn.getStrSubTag("CHECKNUM", "").trim());
    }
    if (stmtTrn.hasSubTag("MEMO")) {
      otxn.setMemo(stmtTrn.getStrSubTag("MEMO", "").trim());
    }
    if (stmtTrn.hasSubTag("MEMO2")) {
      otxn.setMemo(stmtTrn.getStrSubTag("MEMO2", "").trim());
    }
    if (stmtTrn.hasSubTag("REFNUM")) {
      otxn.setRefNum(stmtTrn.getStrSubTag("REFNUM", "").trim());
    }
    if (stmtTrn.hasSubTag("SIC")) {
      otxn.setSIC(stmtTrn.getStrSubTag("SIC", "").trim());
    }
    if (stmtTrn.hasSubTag("PAYEEID")) {
      otxn.setPayeeID(stmtTrn.getStrSubTag("PAYEEID", "").trim());
    }
    if (stmtTrn.hasSubTag("PAYEEID2")) {
      otxn.setPayeeID(stmtTrn.getStrSubTag("PAYEEID2", "").trim());
    }
    if (stmtTrn.hasSubTag("NAME")) {
      otxn.setName(stmtTrn.getStrSubTag("NAME", "").trim());
    }

    if (stmtTrn.hasSubTag("PAYEE")) {
      // updatePayeeInfo writes all nine fields and sets missing ones to null, so a PAYEE2 tag
      // overwrites every field taken from PAYEE.
      updatePayeeInfo(stmtTrn.getSubTag("PAYEE"), otxn);
    }
    if (stmtTrn.hasSubTag("PAYEE2")) {
      updatePayeeInfo(stmtTrn.getSubTag("PAYEE2"), otxn);
    }
    if (stmtTrn.hasSubTag("BANKACCTTO")) {
      updateBankAcctToInfo(stmtTrn.getSubTag("BANKACCTTO"), otxn);
    }
    if (stmtTrn.hasSubTag("BANKACCTTO2")) {
      updateBankAcctToInfo(stmtTrn.getSubTag("BANKACCTTO2"), otxn);
    }
    if (stmtTrn.hasSubTag("CCACCTTO")) {
      receiveCCAcctTo(stmtTrn.getSubTag("CCACCTTO"), otxn);
    }
    if (stmtTrn.hasSubTag("CCACCTTO2")) {
      receiveCCAcctTo(stmtTrn.getSubTag("CCACCTTO2"), otxn);
    }

    // handle foreign currencies
    if (stmtTrn.hasSubTag("CURRENCY")) {
      OFXTag currTag = stmtTrn.getSubTag("CURRENCY");
      // CURSYM defaults to the account currency's ID string and is looked up in the book's
      // currency table.
      CurrencyType otherCurr = curr.getBook().
        getCurrencies().getCurrencyByIDString(currTag.getStrSubTag("CURSYM", curr.getIDString()));
      // CURRATE defaults to "1", with 1.0 as the fallback when it cannot be parsed and '.' as the
      // decimal separator.
      double exchange_rate = StringUtils.parseRate(currTag.getStrSubTag("CURRATE", "1"), 1.0, '.');
      double foreignAmt;
      // An unknown currency has its TRNAMT read as a plain decimal. A known one is parsed in that
      // currency's units and then turned back into a double.
      if (otherCurr == null) {
        foreignAmt = StringUtils.parseDouble(stmtTrn.getStrSubTag("TRNAMT", "0"), 0.0, '.');
      } else {
        foreignAmt = otherCurr.getDoubleValue(stmtTrn.getAmountSubTag("TRNAMT", 0L, otherCurr));
      }
      // With TRNAMT 10.00 in a known foreign currency and CURRATE 1.5, foreignAmt is 10.0 and 15.0
      // is converted with curr.getLongValue. The result replaces the amount set earlier.
      otxn.setAmount(curr.getLongValue(foreignAmt*exchange_rate));
    }
    if (stmtTrn.hasSubTag("CURRENCY2")) {
      // CURRENCY2 is only logged and plays no part in the amount.
      if (DEBUG) System.err.println("Transaction has alternate currency2: \""+stmtTrn.getStrSubTag("CURRENCY2", "")+"\"");
    }

    return otxn;
  }
  
  // -------------------------------------------------------------------------------

  /**
   * Removes an existing Bill Payee from 
   * the financial institution's list of payees.
   * @param payee      the payee to remove
   */
  public void removePayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
    // A null payee is ignored silently. A payee without a list ID throws, because the delete
    // request identifies the payee only by PAYEELSTID.
    if (payee == null) return;
    String payeeListID = payee.getPayeeListID();
    if (payeeListID == null) {
      throw new Exception("Unable to delete payee - no list ID");
    }
    
    initSecureServices(); // make sure we can authenticate

    OFXTag payeeDelRq = new OFXTag("PAYEEDELRQ");
    payeeDelRq.addSubTag(new OFXTag("PAYEELSTID", payeeListID));

    OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
    // Every payee or payment request gets a fresh TRNUID from generateUNIQUEID.
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(payeeDelRq);

    // With resync false the delete rides on a token sync, unless no usable token is stored.
    syncPayeeList(acct, bpTrnRq, false);
  }

  // -------------------------------------------------------------------------------

  /**
   * Changes an existing Bill Payee in
   * the financial institution's payee list.
   * @param payee      the Payee object to modify
   */
  public void modifyPayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
    if (payee == null) return;
    String payeeListID = payee.getPayeeListID();
    if (payeeListID == null) {
      throw new Exception("Unable to modify payee - no list ID");
    }
    initSecureServices(); // make sure we can authenticate

    OFXTag payeeModRq = new OFXTag("PAYEEMODRQ");
    payeeModRq.addSubTag(new OFXTag("PAYEELSTID", payeeListID));
    // The payee and bank-account tags are built with version 1 here, whatever the message-set
    // version is.
    payeeModRq.addSubTag(getPayeeTag(1, payee));
    if (payee.getHasBankAcctTo()) {
      payeeModRq.addSubTag(getBankAcctToTag(1, payee));
    }
    String[] payeeAccts = payee.getAccountNums();
    // These prints are not gated by DEBUG, so they always reach stderr.
    System.err.println("Got Payee accounts: "+(payeeAccts==null ? 0 : payeeAccts.length));
    for (int i=0; payeeAccts!=null && i<payeeAccts.length; i++) {
      String payeeAccount = payeeAccts[i];
      System.err.println("acct: "+payeeAccount);
      // Blank account numbers are skipped, and a null array sends no PAYACCT tags.
      if (!StringUtils.isBlank(payeeAccount)) {
        payeeModRq.addSubTag(new OFXTag("PAYACCT", payeeAccount));
      }
    }

    OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(payeeModRq);

    syncPayeeList(acct, bpTrnRq, false);
  }

  // -------------------------------------------------------------------------------

  public void createPayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
    if (payee == null) return;
    String payeeListID = payee.getPayeeListID();
    // This is the reverse of modify and remove: the payee must not have a list ID yet.
    // updatePayeeFromResponse stores the list ID from the server's reply.
    if (payeeListID != null) {
      throw new Exception("Unable to create payee - it already has a list ID");
    }

    initSecureServices(); // make sure we can authenticate

    OFXTag payeeRq = new OFXTag("PAYEERQ");
    String payeeID = payee.getPayeeID();
    // A payee with a PAYEEID is sent by that ID alone. Otherwise the full name and address tags
    // go, plus a bank-account tag when the payee has one.
    if (!StringUtils.isBlank(payeeID)) {
      payeeRq.addSubTag(new OFXTag("PAYEEID", payeeID));
    } else {
      payeeRq.addSubTag(getPayeeTag(1, payee));
      if (payee.getHasBankAcctTo()) {
        payeeRq.addSubTag(getBankAcctToTag(1, payee));
      }
    }
    OFXTag bpTrnRq = new OFXTag("PAYEETRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(payeeRq);

    String[] payeeAccts = payee.getAccountNums();
    for (int i=0; payeeAccts!=null && i<payeeAccts.length; i++) {
      String payeeAccount = payeeAccts[i];
      if (!StringUtils.isBlank(payeeAccount)) {
        payeeRq.addSubTag(new OFXTag("PAYACCT", payeeAccount));
      }
    }

    syncPayeeList(acct, bpTrnRq, false);
  }

  // -------------------------------------------------------------------------------

  /**
   * Synchronizes the local and remote payee lists.
   */
  public void syncPayeeList(OnlineAccountProxy acct) throws Exception {
    // Starts a token-based sync with no payee change attached.
    initSecureServices(); // make sure we can authenticate
    syncPayeeList(acct, null, false);
  }

  // -------------------------------------------------------------------------------

  /**
   * Checks to see if the remote payee list has changed
   * since the last token and then updates the local list accordingly.
   */
  private void syncPayeeList(OnlineAccountProxy account, OFXTag payeeRequestTag, boolean resync) throws Exception {
    // Message type 9 is used for authentication, signon, version lookup and URL lookup, all of
    // which this method ties to the bill-payment service.
    int messageType = 9;
    OFXAuthInfo auth = getAuthentication(messageType, account, null, true);

    OFXTag signonTag = buildSignonRQ(messageType, auth);
    // When no signon can be built, the method returns before touching the local payee list or
    // sending anything.
    if (signonTag == null) return;

    int msgSetVersion = service.getMsgSetVersion(9);

    OFXTag rq = new OFXTag("OFX", null);
    rq.addSubTag(signonTag);
    OFXTag bpMsgRq = getMsgSetMsg(messageType);
    rq.addSubTag(bpMsgRq);

    OFXTag payeeSyncRq = new OFXTag("PAYEESYNCRQ");
    bpMsgRq.addSubTag(payeeSyncRq);
    
    String token = service.getPayeeListSyncToken(account);
    // force sync if we have no token or it's set to -1
    if (token==null || token.equals("-1")) {
      resync = true;
    }
    if (resync) {
      // The local payee list is emptied before the request is sent. If the send or parse fails,
      // the list stays empty until a later sync repopulates it.
      service.getPayees(account).clearAllPayees();
      payeeSyncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
    } else {
      // Message-set version 2 sends TOKEN2. Every other version sends TOKEN.
      if (msgSetVersion==2) {
        payeeSyncRq.addSubTag(new OFXTag("TOKEN2", token));
      } else {
        payeeSyncRq.addSubTag(new OFXTag("TOKEN", token));
      }
    }
    payeeSyncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(false)));

    // A null value means a plain sync. Otherwise the create, modify or delete transaction travels
    // inside the sync request.
    if (payeeRequestTag!=null) {
      payeeSyncRq.addSubTag(payeeRequestTag);
    }

    // The URL is checked only after a refresh may already have cleared the local list.
    URL url = service.getMsgSetURL(9);
    if (url==null) {
      throw new Exception("URL for bill payment service unknown");
    }
    // The reply is parsed with the same auth object used for the signon.
    processDownloadedOFX(account, sendMessage(url, ofxVersion, rq, useBillingFileUIDs), auth);
  }

  // -------------------------------------------------------------------------------

  /**
   * Copies the name, address and phone fields of a payee tag
   * into the given payee object.
   */
  private void updatePayeeInfo(OFXTag payee, OnlinePayeeInterface oPayee) {
    // Both arguments must be non-null. Otherwise nothing is changed and a warning is printed.
    if (payee != null && oPayee != null) {
      oPayee.setPayeeName(payee.getStrSubTag("NAME", null));
      oPayee.setAddr1(payee.getStrSubTag("ADDR1", null));
      oPayee.setAddr2(payee.getStrSubTag("ADDR2", null));
      oPayee.setAddr3(payee.getStrSubTag("ADDR3", null));
      oPayee.setCity(payee.getStrSubTag("CITY", null));
      oPayee.setState(payee.getStrSubTag("STATE", null));
      oPayee.setPostalCode(payee.getStrSubTag("POSTALCODE", null));
      oPayee.setCountry(payee.getStrSubTag("COUNTRY", null));
      oPayee.setPhone(payee.getStrSubTag("PHONE", null));
    } else {
      System.err.println("warning: null payee object: payee=" + oPayee + "; ofx=" + payee);
    }
  }
  
  /**
   * Finds or creates the local payee named by the response's PAYEELSTID2, or failing that
   * PAYEELSTID, refreshes its details, and returns it. A response with neither tag is looked up
   * under the empty string. isPayeeResponse only sets the usable flag on a newly created payee and
   * never changes an existing one.
   */
  private OnlinePayee updatePayeeFromResponse(OnlineAccountProxy account, OFXTag payeeRS, boolean isPayeeResponse) {
      OnlinePayeeList payeeList = service.getPayees(account);
      // find the payee in our list.  if not there, create one
      String payeeListID = payeeRS.getStrSubTag("PAYEELSTID2", null);
      if (payeeListID == null) {
          payeeListID = payeeRS.getStrSubTag("PAYEELSTID", "");
      }
      OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);
      
      boolean isNewPayee = false;
      if (oPayee == null) {
          isNewPayee = true;
          oPayee = payeeList.newPayee();
          oPayee.setIsPayeeUsable(isPayeeResponse);
      }
      // Stored even when the payee was found, so a list ID read from PAYEELSTID2 is kept as is.
      oPayee.setPayeeListID(payeeListID);
      
      // now get the payee info
      OFXTag payee = payeeRS.getSubTag("PAYEE2");
      // Only one payee tag is applied, and PAYEE2 is preferred over PAYEE.
      if (payee == null) {
          payee = payeeRS.getSubTag("PAYEE");
      }
      if (payee != null) {
          updatePayeeInfo(payee, oPayee);
      }
      
      if (payeeRS.hasSubTag("BANKACCTTO2")) {
         updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO2"), oPayee);
      } else {
         updateBankAcctToInfo(payeeRS.getSubTag("BANKACCTTO"), oPayee);
      }
      
      if (payeeRS.hasSubTag("EXTDPAYEE")) {
        updateExtdPayeeInfo(payeeRS.getSubTag("EXTDPAYEE"), oPayee);
      }
      
      // update it's payee accounts
      Vector accts = new Vector();
      // Every PAYACCT sub-tag is collected in order, and the result replaces the payee's previous
      // account numbers. With no PAYACCT tags the payee gets an empty array.
      for (int i=0; i<payeeRS.getSubTagCount(); i++) {
          OFXTag payeeST = payeeRS.getSubTag(i);
          if (payeeST.hasName("PAYACCT")) {
            accts.addElement(payeeST.getStrValue());
          }
      }
      String[] acctnums = new String[accts.size()];
      accts.copyInto(acctnums);
      oPayee.setAccountNums(acctnums);
      // A new payee joins the list only after all of its fields are filled in.
      if (isNewPayee) {
        payeeList.addNewPayee(oPayee);
      }
      return oPayee;
  }
  // -------------------------------------------------------------------------------

  /**
   * Cancels the given payment and removes it from the payment list
   * @param payment   the payment to remove
   */
  public void removePayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception {
    if (payment == null) return;
    initSecureServices(); // make sure we can authenticate
    int msgSetVersion = service.getMsgSetVersion(9);

    OFXTag paymentCancRq = new OFXTag("PMTCANCRQ");
    // Versions above 1 name the payment with SRVRTID2, and earlier versions use SRVRTID.
    paymentCancRq.addSubTag(new OFXTag((msgSetVersion>1) ? "SRVRTID2" : "SRVRTID", payment.getPaymentID()));

    OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
    bpTrnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    bpTrnRq.addSubTag(paymentCancRq);

    syncPaymentList(account, bpTrnRq, false);
  }

  // -------------------------------------------------------------------------------

  /**
   * Changes an existing payment
   * @param  payment  the payment to modify
   */
  public OnlinePayment editPayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception {
    // There is no null check here, so payment must be non-null, as must the payee the service
    // returns for it.
    initSecureServices(); // make sure we can authenticate
    int msgSetVersion = service.getMsgSetVersion(9);

    OFXTag paymentModRq = new OFXTag("PMTMODRQ");
    // to edit a payment, we must have the ID or payment ID
    paymentModRq.addSubTag(
      new OFXTag((msgSetVersion>1) ? "SRVRTID2" : "SRVRTID", payment.getPaymentID()));

    // Versions above 1 use the "2" form of each tag in this request.
    OFXTag pmtTag = new OFXTag((msgSetVersion>1) ? "PMTINFO2" : "PMTINFO");
    pmtTag.addSubTag(getBANKACCTFROM(account, msgSetVersion));
    pmtTag.addSubTag(new OFXTag("TRNAMT", payment.getAmount()));

    // add the payee list ID if we have one
    String payeeLstID = payment.getPayeeListID();
    OnlinePayee payee = service.getPayeeForPayment(account, payment);
    String payeeID = payee.getPayeeID();
    // A payee with a PAYEEID is sent by ID only. Otherwise the full payee tag is built from the
    // same payee.
    if (payeeID!=null) {
      pmtTag.addSubTag(new OFXTag((msgSetVersion>1) ? "PAYEEID2" : "PAYEEID", payeeID));
    } else {
      pmtTag.addSubTag(getPayeeTag(msgSetVersion, service.getPayeeForPayment(account, payment)));
    }
    if (payeeLstID!=null) {
      pmtTag.addSubTag(new OFXTag((msgSetVersion>1) ? "PAYEELSTID2" : "PAYEELSTID", payeeLstID));
    }
    // Asks the service for the payment's payee again rather than reusing the payee fetched above.
    if (service.getPayeeForPayment(account, payment).getHasBankAcctTo()) {
      pmtTag.addSubTag(getBankAcctToTag(msgSetVersion, payment));
    }

    // PAYACCT is always sent, with a single space as the fallback passed to getStr.
    pmtTag.addSubTag(new OFXTag("PAYACCT", getStr(payment.getCustomerAcct(), " ")));
    // The due date is held in milliseconds and sent as a YYYYMMDD date.
    pmtTag.addSubTag(new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(new Date(payment.getDateDue()))));
    if (!StringUtils.isBlank(payment.getMemo())) {
      pmtTag.addSubTag(new OFXTag((msgSetVersion>1) ? "MEMO2" : "MEMO", getStr(payment.getMemo(), "")));
    }

    if (payment.getBillerReference()!=null) {
      pmtTag.addSubTag(new OFXTag("BILLREFINFO", getStr(payment.getBillerReference(), "")));
    }
    paymentModRq.addSubTag(pmtTag);
    
    OFXTag bpTrnRq = new OFXTag("PMTTRNRQ");
    String txnID;
    // The TRNUID is kept so it can serve as the pendingTransactions key.
    bpTrnRq.addSubTag(new OFXTag("TRNUID", txnID = generateUNIQUEID()));
    bpTrnRq.addSubTag(paymentModRq);
    
    OFXTransaction txn = new OFXTransaction(bpTrnRq, null);
    // Registered before the request is sent, so the entry already exists while the reply is
    // processed.
    pendingTransactions.put(txnID, txn);
    try {
      syncPaymentList(account, bpTrnRq, false);
      // If the sync finishes and no response has been attached to this entry, the edit is treated
      // as failed.
      if (txn.getResponse() == null) {
        throw new Exception("Server did not acknowledge receipt of payment");
      }
    } finally {
      pendingTransactions.remove(txnID);
    }
    // Returns whatever payment the entry holds, which stays null unless it is set during the sync.
    return txn.payment;
  }

  // -------------------------------------------------------------------------------

  /** 
   * Synchronizes the local and remote payment lists.
   */
  public void syncPaymentList(OnlineAccountProxy account) throws Exception {
    initSecureServices(); // make sure we can authenticate
    syncPaymentList(account, null, false);
  }

  /**
   * Passes resync true, so the sync asks the server for the full payment list instead of sending a
   * token.
   */
  public void refreshPaymentList(OnlineAccountProxy account) throws Exception {
    initSecureServices(); // make sure we can authenticate
    syncPaymentList(account, null, true);
  }

  // ========================== Inner Classes ================================

  public class OFXTransaction {
    /**
     * Holds the request as built; editPayment creates the entry with a null response.
     */
    private OFXTag request, response;
    /**
     * Starts at 0 and is not changed by any code in this class.
     */
    int msgStatus = 0;
    OnlinePayment payment = null;
    OnlinePayee   payee = null;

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

}
