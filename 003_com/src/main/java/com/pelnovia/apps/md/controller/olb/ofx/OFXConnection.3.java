/*
 * Turns parsed OFX statement responses into balances and downloaded transactions on an online
 * account. processStatementResponse sets the ledger and available balances, then passes the
 * BANKTRANLIST to processTransactionList. processTransactionList runs each entry through
 * extractTxn, which chooses a branch by tag name and uses extractInvestTxn and extractSecurityInfo
 * for the fields that investment tags share. The instance fields ui, service and dtFmt are shared
 * by these methods. dtFmt starts null and is dereferenced by every date parse, so it has to be
 * assigned before any statement is processed.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.pelnovia.apps.md.controller.Util;

public class OFXConnection {

  /**
   * Only the diagnostic traces depend on this flag; messages about bad dates and ignored tags
   * print whether or not it is set.
   */
  public static boolean DEBUG = false;

  /**
   * Told through receivedStatement once each statement for a non-null account has been read.
   */
  private OnlineBankingUI ui;
  /**
   * Supplies per-service options: whether to skip transactions before the statement start and the
   * longest FITID to keep. It may be null, and each use checks for that first.
   */
  private OnlineService service;

  private OFXDateFormatter dtFmt = null;

  /**
   * Extract a bank or investment transaction from the given OFX tag.
   */
  private OnlineTxn extractTxn(OnlineAccountProxy account, OnlineTxnList txnList, OFXTag txnTag) {
    // A fresh transaction is stamped with the FIID, the raw tag text and the tag name. Every
    // investment branch fills this same object, while INVBANKTRAN and STMTTRN return the object
    // that extractBankTxn builds instead.
    OnlineTxn otxn = txnList.newTxn();
    otxn.setFIID(getFIID());
    otxn.setOriginalForm(txnTag.toString());
    otxn.setOFXTxnType(txnTag.getName());
    // Every amount below is read in the account's currency, and any missing amount sub-tag becomes
    // 0.
    CurrencyType invstCurr = account.getCurrency();
    // INVBANKTRAN wraps an ordinary STMTTRN. The helper may return null, so the investment fields
    // are set only on a real result.
    if (txnTag.hasName("INVBANKTRAN")) {
      otxn = extractBankTxn(txnList, txnTag.getSubTag("STMTTRN"),account.getCurrency());
      if (otxn!=null) {
        otxn.setInvestTxnType("bank");
        otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND",null));
      }
    } else if (txnTag.hasName("TRANSFER")) {
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"),otxn);
      otxn.setInvestTxnType("xfr");
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC", null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS",null));
      otxn.setSharePrice(txnTag.getStrSubTag("UNITPRICE", null));
      otxn.setAvgCostBasis(txnTag.getAmountSubTag("AVGCOSTBASIS",0,invstCurr));
      otxn.setTransferDirection(txnTag.getStrSubTag("TFERACTION",null));
      otxn.setPositionType(txnTag.getStrSubTag("POSTYPE",null));
      // DTPURCHASE is parsed to an integer date, and 0 is used when the tag is absent.
      otxn.setDatePurchasedInt(dtFmt.parseDateInt(txnTag.getStrSubTag("DTPURCHASE",null),0));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND",null));
    } else if (txnTag.hasName("SPLIT")) {
      otxn.setInvestTxnType("split");
      otxn.setStockSplitOldUnits(txnTag.getStrSubTag("OLDUNITS",null));
      otxn.setStockSplitNewUnits(txnTag.getStrSubTag("NEWUNITS",null));
      otxn.setStockSplitNumerator(txnTag.getStrSubTag("NUMERATOR",null));
      otxn.setStockSplitDenominator(txnTag.getStrSubTag("DENOMINATOR",null));
      otxn.setStockSplitExtraCash(txnTag.getStrSubTag("FRACCASH",null));
    } else if (txnTag.hasName("SELLSTOCK")||
               txnTag.hasName("SELLOTHER")||
               txnTag.hasName("SELLOPT")||
               txnTag.hasName("SELLMF")||
               txnTag.hasName("SELLDEBT")) {
      // All five sell variants keep their common fields inside an INVSELL aggregate, which is read
      // through sellTag. The variant-specific fields further down are read from the outer txnTag.
      otxn.setInvestTxnType("sell");
      OFXTag sellTag = txnTag.getSubTag("INVSELL");
      extractInvestTxn(sellTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(sellTag.getSubTag("SECID"),otxn);
      otxn.setNumShares(sellTag.getStrSubTag("UNITS",null));
      otxn.setSharePrice(sellTag.getStrSubTag("UNITPRICE", null));
      otxn.setMarkDown(sellTag.getStrSubTag("MARKDOWN",null));
      otxn.setCommission(sellTag.getAmountSubTag("COMMISSION",0,invstCurr));
      otxn.setTaxes(sellTag.getAmountSubTag("TAXES",0,invstCurr));
      otxn.setFees(sellTag.getAmountSubTag("FEES",0,invstCurr));
      otxn.setLoad(sellTag.getAmountSubTag("LOAD",0,invstCurr));
      otxn.setWitholding(sellTag.getAmountSubTag("WITHHOLDING",0,invstCurr));
      otxn.setTaxExempt(sellTag.getBoolSubTag("TAXEXEMPT",false));
      otxn.setTotalAmount(sellTag.getAmountSubTag("TOTAL",0,invstCurr));
      otxn.setGain(sellTag.getAmountSubTag("GAIN",0,invstCurr));
      otxn.setSubAccountFund(sellTag.getStrSubTag("SUBACCTFUND",null));
      otxn.setSubAccountType(sellTag.getStrSubTag("SUBACCTSEC",null));
      // These branches add the fields that only one sell variant carries. SELLSTOCK and SELLMF
      // both use SELLTYPE, while SELLOPT uses OPTSELLTYPE.
      if (txnTag.hasName("SELLSTOCK")) otxn.setSellType(txnTag.getStrSubTag("SELLTYPE",null));
      if (txnTag.hasName("SELLOPT")) {
        otxn.setSellType(txnTag.getStrSubTag("OPTSELLTYPE",null));
        otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT",null));
        otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID",null));
        otxn.setRelatedTradeType(txnTag.getStrSubTag("RELTYPE",null));
        otxn.setSecuredOption(txnTag.getStrSubTag("SECURED",null));
      }
      if (txnTag.hasName("SELLMF")) {
        otxn.setSellType(txnTag.getStrSubTag("SELLTYPE",null));
        otxn.setAvgCostBasis(txnTag.getAmountSubTag("AVGCOSTBASIS", 0, invstCurr));
        otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID",null));
      }
      if (txnTag.hasName("SELLDEBT")) {
        otxn.setSellReason(txnTag.getStrSubTag("SELLREASON",null));
        otxn.setAccruedInterest(txnTag.getAmountSubTag("ACCRDINT", 0, invstCurr));
      }
    } else if (txnTag.hasName("RETOFCAP")) {
      // A return of capital is stored with the same "div" type as a dividend and carries only its
      // total and sub-accounts.
      otxn.setInvestTxnType("div");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"),otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL",0,invstCurr));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND",null));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC",null));
    } else if (txnTag.hasName("REINVEST")) {
      // A reinvested dividend is also typed "div" but is flagged as a reinvestment and carries
      // share and fee fields like a buy.
      otxn.setInvestTxnType("div");
      otxn.setReinvest(true);
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"),otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL",0,invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC",null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS",null));
      otxn.setSharePrice(txnTag.getStrSubTag("UNITPRICE", null));
      otxn.setCommission(txnTag.getAmountSubTag("COMMISSION",0,invstCurr));
      otxn.setTaxes(txnTag.getAmountSubTag("TAXES",0,invstCurr));
      otxn.setFees(txnTag.getAmountSubTag("FEES",0,invstCurr));
      otxn.setLoad(txnTag.getAmountSubTag("LOAD",0,invstCurr));
      otxn.setTaxExempt(txnTag.getBoolSubTag("TAXEXEMPT",false));
    } else if (txnTag.hasName("MARGININTEREST")) {
      // Margin interest becomes an incoming transfer of the TOTAL amount, with no security
      // attached.
      otxn.setInvestTxnType("xfr");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      otxn.setTransferDirection("IN");
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL",0,invstCurr));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND",null));
    } else if (txnTag.hasName("JRNLSEC")) {
      // A security journal entry moves units between sub-accounts at zero price and total.
      // SUBACCTTO and SUBACCTFROM default to "" instead of null.
      otxn.setInvestTxnType("null");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"),otxn);
      otxn.setNumShares(txnTag.getStrSubTag("UNITS",null));
      otxn.setSharePrice("0.0");
      otxn.setTotalAmount(0);
      otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO",""));
      otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM",""));
    } else if (txnTag.hasName("JRNLFUND")) {
      otxn.setInvestTxnType("null");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      otxn.setTotalAmount(0);
      otxn.setSubAccountTo(txnTag.getStrSubTag("SUBACCTTO",""));
      otxn.setSubAccountFrom(txnTag.getStrSubTag("SUBACCTFROM",""));
    } else if (txnTag.hasName("INVEXPENSE")) {
      otxn.setInvestTxnType("miscexp");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"),otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL",0,invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC",null));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND",null));
    } else if (txnTag.hasName("INCOME")) {
      otxn.setInvestTxnType("miscinc");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"),otxn);
      otxn.setTotalAmount(txnTag.getAmountSubTag("TOTAL",0,invstCurr));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC",null));
      otxn.setSubAccountFund(txnTag.getStrSubTag("SUBACCTFUND",null));
      otxn.setTaxExempt(txnTag.getBoolSubTag("TAXEXEMPT",false));
      otxn.setWitholding(txnTag.getAmountSubTag("WITHHOLDING",0,invstCurr));
      otxn.setIncomeType(txnTag.getStrSubTag("INCOMETYPE",null));
    } else if (txnTag.hasName("CLOSUREOPT")) {
      otxn.setInvestTxnType("null");
      extractInvestTxn(txnTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(txnTag.getSubTag("SECID"),otxn);
      otxn.setOptionAction(txnTag.getStrSubTag("OPTACTION",null));
      otxn.setNumShares(txnTag.getStrSubTag("UNITS",null));
      otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT",null));
      otxn.setSubAccountType(txnTag.getStrSubTag("SUBACCTSEC",null));
      otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID",null));
      otxn.setGain(txnTag.getAmountSubTag("GAIN",0,invstCurr));
    } else if (txnTag.hasName("BUYSTOCK")||
               txnTag.hasName("BUYOTHER")||
               txnTag.hasName("BUYOPT")||
               txnTag.hasName("BUYMF")||
               txnTag.hasName("BUYDEBT")) {
      // The buy variants mirror the sell branch: common fields sit in INVBUY, and only BUYSTOCK,
      // BUYOPT, BUYMF and BUYDEBT read extra fields from the outer tag.
      otxn.setInvestTxnType("buy");
      OFXTag buyTag = txnTag.getSubTag("INVBUY");
      extractInvestTxn(buyTag.getSubTag("INVTRAN"),otxn);
      extractSecurityInfo(buyTag.getSubTag("SECID"),otxn);
      otxn.setNumShares(buyTag.getStrSubTag("UNITS",null));
      otxn.setSharePrice(buyTag.getStrSubTag("UNITPRICE",null));
      otxn.setMarkUp(buyTag.getStrSubTag("MARKUP",null));
      otxn.setCommission(buyTag.getAmountSubTag("COMMISSION",0,invstCurr));
      otxn.setTaxes(buyTag.getAmountSubTag("TAXES",0,invstCurr));
      otxn.setFees(buyTag.getAmountSubTag("FEES",0,invstCurr));
      otxn.setLoad(buyTag.getAmountSubTag("LOAD",0,invstCurr));
      otxn.setTotalAmount(buyTag.getAmountSubTag("TOTAL",0,invstCurr));
      otxn.setSubAccountFund(buyTag.getStrSubTag("SUBACCTFUND",null));
      otxn.setSubAccountType(buyTag.getStrSubTag("SUBACCTSEC",null));
      if (txnTag.hasName("BUYSTOCK")) otxn.setBuyType(txnTag.getStrSubTag("BUYTYPE",null));
      else if (txnTag.hasName("BUYOPT")) {
        otxn.setBuyType(txnTag.getStrSubTag("OPTBUYTYPE",null));
        otxn.setSharesPerContract(txnTag.getStrSubTag("SHPERCTRCT",null));
      }
      else if (txnTag.hasName("BUYMF")) {
        otxn.setBuyType(txnTag.getStrSubTag("BUYTYPE",null));
        otxn.setRelatedTradeID(txnTag.getStrSubTag("RELFITID",null));
      } else if (txnTag.hasName("BUYDEBT")) {
        otxn.setAccruedInterest(txnTag.getAmountSubTag("ACCRDINT", 0, invstCurr));
      }
    } else if (txnTag.hasName("STMTTRN")) {
      // A plain bank transaction returns straight away, so the object stamped at the top is not
      // used.
      return extractBankTxn(txnList, txnTag,account.getCurrency());
    } else {
      // Any tag that matches no branch yields null, and processTransactionList skips nulls.
      System.err.println("Ignoring extraneous OFX tag: "+txnTag);
      otxn=null;
    }
    return otxn;
  }

  private void processStatementResponse(OFXTag stmtRS, OnlineAccountProxy account) {
    // Without an account nothing is updated and the UI is not notified.
    if (account==null) {
      if (DEBUG) System.err.println("No account selected for statement");
      return;
    }
    if (DEBUG) System.err.println(" reading statement for "+account);
    CurrencyType curr = account.getCurrency();
    OFXTag ledgerBal = stmtRS.getSubTag("LEDGERBAL");
    // A missing balance tag resets both the amount and its date to 0. If the date fails to parse,
    // the exception is caught and the earlier balance stays in place.
    if (ledgerBal==null) account.setOnlineLedgerBalance(0, 0);
    else {
      try {
        // DTASOF is trimmed before parsing, and the balance date is stored as epoch milliseconds.
        account.setOnlineLedgerBalance(ledgerBal.getAmountSubTag("BALAMT",0,curr),
                                       dtFmt.parseDate(ledgerBal.getStrSubTag("DTASOF","").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+ledgerBal.getStrSubTag("DTASOF",""));
      }
    }
    OFXTag availBal = stmtRS.getSubTag("AVAILBAL");
    if (availBal==null) account.setOnlineAvailBalance(0, 0);
    else {
      try {
        account.setOnlineAvailBalance(availBal.getAmountSubTag("BALAMT",0,curr),
                                      dtFmt.parseDate(availBal.getStrSubTag("DTASOF","").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+availBal.getStrSubTag("DTASOF",""));
      }
    }
    OFXTag trnList = stmtRS.getSubTag("BANKTRANLIST");
    if (trnList!=null) {
      if (DEBUG) System.err.println(" processing transaction list");
      processTransactionList(trnList,account);
    }
    // The UI is notified even when the statement has no transaction list.
    ui.receivedStatement(account);
  }

  private void processTransactionList(OFXTag trnList, OnlineAccountProxy account) {
    if (DEBUG) System.err.println("reading transaction list for "+account);
    OnlineService svc = service;
    // 0 here means DTEND was absent, which the end of this method treats as having no statement
    // end date.
    long stmtEndDate = trnList.getDateSubTag("DTEND",dtFmt,0);
    int ignoreTxnsBeforeInt = 0;
    if (svc!=null) {
      if (svc.getIgnoreTxnsBeforeLastUpdate()) {
        // When the service asks to skip older transactions, DTSTART becomes the integer-date
        // cutoff. Otherwise the cutoff stays 0 and no transaction is dropped for its date.
        ignoreTxnsBeforeInt = Util.convertLongDateToInt(trnList.getDateSubTag("DTSTART",dtFmt,0));
      }
    }

    OnlineTxnList txnList = account.getDownloadedTxns();
    long lastPostDate = -1;
    // Sub-tags are visited by index, and null entries are skipped.
    for (int i=0; i<trnList.getSubTagCount(); i++) {
      OFXTag stmtTrn = trnList.getSubTag(i);
      if (stmtTrn==null) continue;
      OnlineTxn otxn = extractTxn(account,txnList,stmtTrn);
      // Transactions that extractTxn rejected, and those dated before the cutoff, are neither
      // added nor counted toward lastPostDate.
      if (otxn==null||otxn.getDate()<ignoreTxnsBeforeInt) continue;
      if (otxn!=null) txnList.addNewTxn(otxn);
      // lastPostDate keeps the latest posted date among the added transactions. It starts at -1,
      // so the first kept transaction always sets it.
      if (otxn!=null&&(lastPostDate==-1||otxn.getDatePosted()>lastPostDate)) {
        lastPostDate = otxn.getDatePosted();
      }
    }
    // The statement's DTEND is preferred as the last-update mark. Otherwise the newest posted date
    // is used, and if neither is positive the mark is left unchanged.
    if (stmtEndDate>0) {
      account.setOFXLastTxnUpdate(stmtEndDate);
    } else if (lastPostDate>0) {
      account.setOFXLastTxnUpdate(lastPostDate);
    }
  }

  /**
   * Test function
   */
  public static void main(String argv[]) {
    // Prints the CUSIP check result for each command-line argument.
    for (int i=0; i<argv.length; i++) {
      System.out.println(" cusip: "+argv[i]+": "+checkSecurityID("CUSIP",argv[i]));
    }
  }

  /**
   * Determine if a security ID is a correct type.
   */
  private static boolean checkSecurityID(String type, String id) {
    // Applies the CUSIP check-digit rule to the first eight characters. For example, "12345678"
    // gives the digit sums 1+4+3+8+5+3+7+7 = 38, then 38 % 10 = 8, and 10 - 8 = 2, so "123456782"
    // passes.
    if (type!=null && type.equalsIgnoreCase("cusip")) {
      // An id shorter than eight characters can't hold the eight payload characters, so it fails.
      if (id==null||id.length()<8) return false;
      int sum = 0;
      for (int i=0; i<8; i++) {
        char c = id.charAt(i);
        // The first four characters must be digits, and the next four may be digits or uppercase
        // letters.
        if (i<4 && !Character.isDigit(c)) return false;
        if (i>=4 && !Character.isDigit(c) &&
            !Character.isUpperCase(c)) return false;
        // Letters count from 10, so 'A' is 10 and 'C' is 12.
        int d = Character.isDigit(c) ? (c-'0') : (c-'A'+10);
        // Values at odd indexes are doubled and their two digits added. For example, 'A' at index
        // 5 gives 20, which counts as 2+0 = 2, and 6 gives 12, which counts as 1+2 = 3.
        if (i%2!=0) d *= 2;
        sum += d/10+d%10;
      }
      sum %= 10;
      // A remainder of 0 keeps the check digit 0 instead of becoming 10.
      if (sum!=0) sum = 10-sum;
      char checkChar = (char)(sum+'0');
      // The computed digit is compared with the id's final character.
      return (checkChar == id.charAt(id.length()-1));
    } else {
      // A null or non-CUSIP type is accepted without any check.
      return true;
    }
  }

  /**
   * Returns false only when there is no SECID tag. UNIQUEID and UNIQUEIDTYPE may each come back
   * null.
   */
  private boolean extractSecurityInfo(OFXTag secID, OnlineTxn txn) {
    if (secID==null) return false;
    String id = secID.getStrSubTag("UNIQUEID",null);
    String idType = secID.getStrSubTag("UNIQUEIDTYPE",null);
    // mark the ID type when the ID does not validate against it
    if (!checkSecurityID(idType, id)) {
      // An id that fails validation is still stored, but its type gets a "-broken" suffix so the
      // mismatch can be seen later.
      idType = idType+"-broken";
    }
    txn.setSecurityID(id);
    txn.setSecurityIDType(idType);
    return true;
  }

  /**
   * Truncate the ID string according to a preset value
   */
  private final String truncateIDString(final String idString) {
    // A null id passes through unchanged.
    if (idString==null) return idString;
    String truncate = idString;
    if (service!=null) {
      int maxTxnIDChars = service.getMaxFITIDLength();
      // A limit of 0 or less means no limit. With a limit of 10, a 14-character FITID keeps only
      // its first 10 characters.
      if (maxTxnIDChars>0 && truncate.length()>maxTxnIDChars) {
        truncate = truncate.substring(0, maxTxnIDChars);
      }
    }
    return truncate;
  }

  private boolean extractInvestTxn(OFXTag invTran, OnlineTxn txn) {
    if (invTran==null) return false;
    // Without a FITID nothing is copied and false is returned, though every caller ignores the
    // result.
    if (!invTran.hasSubTag("FITID")) return false;
    txn.setFITxnId(truncateIDString(invTran.getStrSubTag("FITID",null)));
    // MEMO2 takes precedence over MEMO, and both fall back to "" so trim() always has a string.
    txn.setMemo(invTran.getStrSubTag("MEMO2",invTran.getStrSubTag("MEMO","")).trim());
    if (invTran.hasSubTag("DTTRADE")) {
      try {
        // DTTRADE becomes the initiated date and DTSETTLE below becomes the posted date. A parse
        // failure is logged and leaves that date as it was.
        txn.setDateInitiated(dtFmt.parseDate(invTran.getStrSubTag("DTTRADE","").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+invTran.getStrSubTag("DTTRADE",""));
      }
    }
    if (invTran.hasSubTag("DTSETTLE")) {
      try {
        txn.setDatePosted(dtFmt.parseDate(invTran.getStrSubTag("DTSETTLE","").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+invTran.getStrSubTag("DTSETTLE",""));
      }
    }
    return true;
  }
}
