package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.olb.OLBConnection;

public class OFXConnection extends OLBConnection
{
  public static AppLogger LOG = AppDebug.logger(OFXConnection.DEBUG_LOGGER_ID).friendlyName("OFX Messages");
  private OFXDateFormatter dtFmt = null;

  /**
   * Extracts an OnlineTxn from an investment or bank transaction tag.
   * Returns null for tags that aren't recognized.
   **/
  private OnlineTxn extractTxn(OnlineAccountProxy account, OnlineTxnList txnList, OFXTag txnTag) {
    // Fields set on this txn only matter for the investment branches. INVBANKTRAN and STMTTRN use
    // the txn built by extractBankTxn instead.
    OnlineTxn    otxn   = txnList.newTxn();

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
      extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
      otxn.setInvestTxnType("xfr");
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(txnTag.getStrSubTag("UNITPRICE", null));
      otxn.setAvgCostBasis(txnTag.getAmountSubTag("AVGCOSTBASIS", 0L, invstCurr));
      otxn.setTransferDirection(txnTag.getStrSubTag("TFERACTION", null));
      otxn.setPositionType(txnTag.getStrSubTag("POSTYPE", null));
      otxn.setDatePurchasedInt(dtFmt.parseDateInt(txnTag.getStrSubTag("DTPURCHASE", null), 0));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    }
    else if (txnTag.hasName("SPLIT")) {
      // stock split: the ratio may be given as OLDUNITS/NEWUNITS or as NUMERATOR/DENOMINATOR
      otxn.setInvestTxnType("split");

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
      OFXTag sellTag = txnTag.getSubTag("INVSELL");
      extractInvestTxn(sellTag.getSubTag("INVTRAN"), otxn);
      extractSecurityInfo(sellTag.getSubTag("SECID"), otxn);
      otxn.setNumShares(sellTag.getStrSubTag("UNITS", null));
      otxn.setSharePrice(sellTag.getStrSubTag("UNITPRICE", null));
      otxn.setMarkDown(sellTag.getStrSubTag("MARKDOWN", null));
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
      // Type-specific fields sit on the outer transaction tag beside INVSELL, so they are read
      // from txnTag rather than sellTag.
      if (txnTag.hasName("SELLSTOCK")) {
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
      otxn.setInvestTxnType("xfr");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
      // MARGININTEREST carries no direction tag, so it is always recorded as an inbound transfer.
      otxn.setTransferDirection("IN");
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL", 0L, invstCurr));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND", null));
    }
    else if (txnTag.hasName("JRNLSEC")) {
        // The literal string "null", not a null reference. Journal and option-closure entries are
        // all typed this way.
        otxn.setInvestTxnType("null");
        extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
        extractSecurityInfo(txnTag.getSubTag("SECID"), otxn);
        otxn.setNumShares(txnTag.getStrSubTag("UNITS", null));
        // journal entries are recorded without a cost
        otxn.setSharePrice("0.0");
        otxn.setTotalAmount(0);
        // Journal sub-accounts default to an empty string rather than null.
        otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO", ""));
        otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM", ""));
    }
    else if (txnTag.hasName("JRNLFUND")) {
        otxn.setInvestTxnType("null");
        extractInvestTxn(txnTag.getSubTag("INVTRAN"), otxn);
        otxn.setTotalAmount(0);
        otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO", ""));
        otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM", ""));
    }
    else if (txnTag.hasName("INVEXPENSE")) {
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
      // As with sales, the per-type fields are read from txnTag, not from INVBUY.
      if (txnTag.hasName("BUYSTOCK")) {
        otxn.setBuyType(txnTag.getStrSubTag("BUYTYPE", null));
      } else if (txnTag.hasName("BUYOTHER")) {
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
      AppDebug.ALL.log("Ignoring extraneous OFX tag: " + txnTag);
      // Unrecognized tags yield null, which processTransactionList skips.
      otxn     = null;
    }
    return otxn;
  }

  private void processStatementResponse(OFXTag stmtRS, OnlineAccountProxy account)
  {
    // With no account, the UI is never told that a statement arrived.
    if (account == null) {
      LOG.log(() -> "No account selected for statement");
      return;
    } else {
      LOG.log(() -> " reading statement for " + account);
    }
    
    // get the currency for this account
    CurrencyType curr = account.getCurrency();
    // get the balance information
    OFXTag ledgerBal = stmtRS.getSubTag("LEDGERBAL");
    // A missing LEDGERBAL resets the balance and its date to 0 rather than keeping an older value.
    if (ledgerBal == null) {
      // no ledger balance available
      account.setOnlineLedgerBalance(0, 0);
    } else {
      // If the date fails to parse, the amount is not stored either. The previous ledger balance
      // stays as it was.
      try {
        account.setOnlineLedgerBalance(ledgerBal.getAmountSubTag("BALAMT", 0L, curr), (dtFmt.parseDate(ledgerBal.getStrSubTag("DTASOF", "").trim())).getTime());
      } catch (Exception e) {
        AppDebug.ALL.log("Invalid date tag: " + ledgerBal.getStrSubTag("DTASOF", ""));
      }
    }
    OFXTag availBal = stmtRS.getSubTag("AVAILBAL");
    if (availBal == null) {
        // no available balance
        account.setOnlineAvailBalance(0, 0);
    } else {
      // Same rule as the ledger balance: a bad DTASOF leaves the available balance untouched.
      try {
        account.setOnlineAvailBalance(availBal.getAmountSubTag("BALAMT", 0L, curr), (dtFmt.parseDate(availBal.getStrSubTag("DTASOF", "").trim())).getTime());
      } catch (Exception e) {
        AppDebug.ALL.log("Invalid date tag: " + availBal.getStrSubTag("DTASOF", ""));
      }
    }
    // process the txns
    OFXTag trnList = stmtRS.getSubTag("BANKTRANLIST");
    if (trnList != null) {
      LOG.log(" processing transaction list");
      processTransactionList(trnList, account);
    }
    // Called whether or not a BANKTRANLIST was present.
    ui.receivedStatement(account);
  }

  private void processTransactionList(OFXTag trnList, OnlineAccountProxy account) {
    LOG.log(() -> "reading transaction list for " + account);
    OnlineService svc         = service;
    long           stmtEndDate;

    stmtEndDate = trnList.getDateSubTag("DTEND",   dtFmt, 0);
    int            ignoreTxnsBeforeInt = 0;
    if (svc != null && svc.getIgnoreTxnsBeforeLastUpdate()) {
      // we don't actually care about the start date unless the account is set to ignore
      // txns before the last update date
      long startDate = trnList.getDateSubTag("DTSTART", dtFmt, 0);
      // Stays 0 when the service doesn't ask for filtering or DTSTART is absent or not positive.
      ignoreTxnsBeforeInt = startDate > 0 ? Util.convertLongDateToInt(startDate) : 0;
    }
    OnlineTxnList  txnList      = account.getDownloadedTxns();
    // -1 means no txn seen yet. The first non-null txn always sets it.
    long           lastPostDate = -1;
    for (int i=0; i<trnList.getSubTagCount(); i++) {
      OFXTag stmtTrn = trnList.getSubTag(i);
      // Null subtags are skipped rather than passed to extractTxn.
      if (stmtTrn == null) {
        continue;
      }
      OnlineTxn otxn = extractTxn(account, txnList, stmtTrn);
      // Filtered txns skip the lastPostDate update below, so they never advance the last-update
      // date.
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
    // DTEND wins over the newest posted date. If neither is positive, the account's last-update
    // date is left unchanged.
    if (stmtEndDate > 0) {
      account.setOFXLastTxnUpdate(stmtEndDate, "ofx", null);
    } else if (lastPostDate > 0) {
      account.setOFXLastTxnUpdate(lastPostDate, "ofx", null);
    }
  }
  
  /**
   * Prints the CUSIP check result for each command-line argument.
   */
  public static void main(String argv[]) {
      for (int i=0; i<argv.length; i++) {
          System.out.println(" cusip: "+argv[i]+": "+checkSecurityID("CUSIP", argv[i]));
      }
  }
  
  /**
   * Check to make sure that this is a valid security ID, if possible. Only
   * CUSIPs are checked; any other type is accepted as is.
  **/
  private static boolean checkSecurityID(String type, String id) {
      // The type match ignores case. A null type and any non-CUSIP type are accepted without
      // looking at the id.
      if (type==null || !type.equalsIgnoreCase("cusip")) {
          return true;
      }
      if (id==null || id.length()<8) {
          return false;
      }
      // A standard CUSIP check digit over the first eight characters. Positions 0-3 must be digits
      // and positions 4-7 digits or uppercase letters, with A=10 through Z=35. Values at odd
      // positions are doubled and their decimal digits added, so 'A' at position 5 gives 20, which
      // adds 2. For "12340000" the sum is 1+4+3+8 = 16, so the check digit is 10-6 = 4 and
      // "123400004" passes.
      int sum  = 0;
      for (int i=0; i<8; i++) {
          char c = id.charAt(i);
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
      sum = sum%10;
      if (sum != 0) {
          sum = 10-sum;
      }
      char checkChar = (char) (sum+'0');
      // The check digit is compared with the last character, whatever the length. An
      // eight-character id is therefore checked against its own position 7, which was already in
      // the sum.
      return (checkChar==id.charAt(id.length()-1));
  }
  
  /**
   * Returns true if it detected a sec ID, false otherwise
   **/
  private boolean extractSecurityInfo(OFXTag secID, OnlineTxn txn) {
      // Returns false only when the SECID tag is absent. An id that fails its check is still
      // stored.
      if (secID == null) {
          return false;
      }
      String id = secID.getStrSubTag("UNIQUEID", null);
      String idType = secID.getStrSubTag("UNIQUEIDTYPE", null);
      // some brokerages provide broken check digits. I'll pass the ID
      // anyway and append -broken to the id type so the user can at
      // least see what the brokerage gave us
      if (!checkSecurityID(idType, id)) {
          // With a CUSIP type, a null or short id also fails, so the type becomes e.g.
          // "CUSIP-broken" while the id is stored unchanged. A null idType always passes, so
          // "null-broken" cannot arise.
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
      // Null passes through. A missing service or a limit of 0 or less means no truncation. With a
      // limit of 10, a 14-character FITID keeps its first 10 characters.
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
    if (invTran == null) return false;
    // Without a FITID nothing is copied, including memo and dates.
    if (!invTran.hasSubTag("FITID")) return false;
    txn.setFITxnId(truncateIDString(invTran.getStrSubTag("FITID", null)));
    // MEMO2 is preferred, falling back to MEMO and then to an empty string, so trim() has a string
    // to work on.
    txn.setMemo(invTran.getStrSubTag("MEMO2", invTran.getStrSubTag("MEMO", "")).trim());

    if (invTran.hasSubTag("DTTRADE")) {
      // An unparseable trade date is logged and leaves the date initiated unset. The settle date
      // below is handled the same way.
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
}
