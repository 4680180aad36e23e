/*
 * Reads a downloaded OFC statement stream and applies its account statements to online account
 * proxies. readResponse decodes the stream as Cp1252, skips the header lines and parses the body
 * into an OFXTag tree. processDownloadedOFC then walks the top-level ACCTSTMT tags, resolves each
 * ACCTFROM to an account through locateAccount, and passes its STMTRS to processStatementResponse.
 * That method records the ledger balance, adds one downloaded transaction per STMTTRN through
 * extractBankTxn, and then notifies the UI. The date formatter and the account caches are
 * per-connection state shared by these steps.
 */
package com.pelnovia.apps.md.controller.olb.ofc;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.pelnovia.apps.md.controller.olb.ofx.OFXDateFormatter;
import com.pelnovia.apps.md.controller.olb.ofx.OFXParser;
import com.pelnovia.apps.md.controller.olb.ofx.OFXTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.Hashtable;

public class OFCConnection {

  /**
   * Java's name for the Windows-1252 charset; the whole stream, headers included, is decoded with
   * it.
   */
  private static final String ENCODING = "Cp1252";

  // the interface to the UI for this OFC
  private OnlineBankingUI ui;

  // parses the OFX date values
  private OFXDateFormatter dtFmt = null;
  private DateFormat dfmt;
  
  /**
   * Maps a trimmed, lower-cased ACCTID to its account proxy; locateAccount checks it before asking
   * the UI.
   */
  private Hashtable bankAccountCache = new Hashtable();
  private Hashtable ccAccountCache = new Hashtable();
  private Hashtable investAccountCache = new Hashtable();
  
  public OFCConnection(OnlineBankingUI ui) throws Exception {
    this.ui = ui;
    this.dtFmt = new OFXDateFormatter();
  }
  
  /**
   * The stream is read and parsed in full before any statement is applied, so a header or parse
   * failure throws before the UI hears of any account.
   */
  public void processDownloadedOFC(InputStream ofcIn) throws Exception {
    processDownloadedOFC(readResponse(ofcIn));
  }
  
  private void processDownloadedOFC(OFXTag response) throws Exception {
    // Only direct children of the root are examined. hasName matches ACCTSTMT in any case, while
    // getSubTag below needs ACCTFROM and STMTRS in exact case. A statement missing either tag, or
    // whose account cannot be resolved, is skipped silently and the loop goes on.
    for (int i=0; i<response.getSubTagCount(); i++) {
      OFXTag subtag = response.getSubTag(i);
      if (subtag.hasName("ACCTSTMT")) {
        OFXTag acctFromTag = subtag.getSubTag("ACCTFROM");
        if (acctFromTag==null) {
          continue;
        }
        OFXTag stmtTag = subtag.getSubTag("STMTRS");
        if (stmtTag==null) {
          continue;
        }
        OnlineAccountProxy acct = locateAccount(acctFromTag);
        if (acct==null) {
          continue;
        }
        processStatementResponse(stmtTag, acct);
      }
    }
  }
  
  private void processStatementResponse(OFXTag stmtRS, OnlineAccountProxy account) {
    if (account==null) {
      return;
    }
    CurrencyType curr = account.getCurrency();
    
    OFXTag ledgerTag = stmtRS.getSubTag("LEDGER");
    try {
      // LEDGER is read from STMTRS with 0 as its default and stamped with the DTEND time. If this
      // throws, the error is logged, the transactions are still processed and the UI is still
      // notified.
      account.setOnlineLedgerBalance(
        stmtRS.getAmountSubTag("LEDGER", 0, curr),
        dtFmt.parseDate(stmtRS.getStrSubTag("DTEND", "").trim()).getTime());
    } catch (Exception e) {
      System.err.println("Error parsing ledger balance: "+e);
      e.printStackTrace(System.err);
    }
    
    processTransactionList(stmtRS, account);
    
    ui.receivedStatement(account);
  }
  
  private void processTransactionList(OFXTag trnList, OnlineAccountProxy account) {
    long endDate = dtFmt.parseDateInt(trnList.getStrSubTag("DTEND", ""), 0);
    OnlineTxnList txnList = account.getDownloadedTxns();
    long lastPostDate = -1;


    // Each STMTTRN child of STMTRS becomes one new transaction in the account's downloaded list,
    // in document order; other children such as LEDGER or DTEND are passed over.
    for (int i=0; i<trnList.getSubTagCount(); i++) {
      OFXTag stmtTrn = trnList.getSubTag(i);
      if (stmtTrn.hasName("STMTTRN")) {
        OnlineTxn otxn = extractBankTxn(txnList, stmtTrn, account.getCurrency());
        if (otxn!=null) {
          txnList.addNewTxn(otxn);
        }
      }
    }
  }
  
  private OnlineTxn extractBankTxn(OnlineTxnList txnList, OFXTag stmtTrn, CurrencyType curr) {
    if (stmtTrn==null) { 
      return null;
    }

    // The transaction is created from the list but joins it only when the caller passes it to
    // addNewTxn. Each field below is set only when its tag exists, so absent tags leave the new
    // transaction's own defaults.
    OnlineTxn otxn = txnList.newTxn();
    if (stmtTrn.hasSubTag("FITID")) {
      otxn.setFITxnId(stmtTrn.getStrSubTag("FITID", "").trim());
    }
    if (stmtTrn.hasSubTag("DTPOSTED")) {
      // A bad DTPOSTED is logged and the transaction is still returned, without a posted date.
      try {
        otxn.setDatePosted(dtFmt.parseDate(stmtTrn.getStrSubTag("DTPOSTED", "").trim()).getTime());
      } catch (Exception e) {
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTPOSTED", ""));
      }
    }
    if (stmtTrn.hasSubTag("TRNAMT")) {
      otxn.setAmount(stmtTrn.getAmountSubTag("TRNAMT", 0, curr));
    }
    if (stmtTrn.hasSubTag("CHKNUM")) {
      otxn.setCheckNum(stmtTrn.getStrSubTag("CHKNUM", "").trim());
    }
    if (stmtTrn.hasSubTag("MEMO")) {
      // The MEMO text becomes the transaction name.
      otxn.setName(stmtTrn.getStrSubTag("MEMO", "").trim());
    }
    // Keeps the pretty-printed tag text from OFXTag.toString as the transaction's original form.
    otxn.setOriginalForm(stmtTrn.toString());
    return otxn;
  }

  
  
  private OFXTag readResponse(InputStream responseStream) throws Exception 
  {
    BufferedReader brd = new BufferedReader(new InputStreamReader(responseStream, ENCODING));
    Hashtable headers = new Hashtable();

    // skip the header lines until an empty line or the start of the OFC content
    brd.mark(1024);
    
    // The reader is marked before each line, so reset can rewind to the start of the line that
    // opens the OFC content. The loop ends on the first blank line, leaving the reader just past
    // it, or on a line starting with <OFC. Reaching end of stream first is an error.
    while (true) {
      String line = brd.readLine();
      if (line==null) {
        throw new IOException("Unexpected end of message while reading headers");
      }
      line = line.trim();
      if (line.length()<=0) {
        // finish reading the headers
        break;
      }
      if (!line.startsWith("<OFC")) {
        brd.mark(1024);
        continue;
      }
      // this is actually the first line of the content, so rewind to it and exit the loop
      try {
        // Rewinding can fail when the <OFC line ran past the 1024-character read-ahead limit of
        // the mark; the catch then rebuilds the remaining text in memory.
        brd.reset();
      } catch (IOException ioe) {
        // the mark was lost, so rebuild the content from this line and the rest of the stream
        StringBuilder content = new StringBuilder(line);
        for (String rest = brd.readLine(); rest != null; rest = brd.readLine()) {
          content.append('\n').append(rest);
        }
        // Lines are rejoined with '\n', so the original line endings are not kept.
        brd = new BufferedReader(new StringReader(content.toString()));
      }
      break;
    }
    
    OFXParser parser = new OFXParser();
    return parser.parse(brd, false);
  }
  
  private OnlineAccountProxy locateAccount(OFXTag acctTag) {
    if (acctTag==null) {
      return null;
    }
    String name = acctTag.getName().toUpperCase();
    // Only ACCTFROM and ACCTTO, in any case, are accepted as account ID tags.
    if (!name.equals("ACCTFROM") && !name.equals("ACCTTO")) {
      System.err.println("Unrecognized account ID tag: "+acctTag);
      return null;
    }

    OnlineAccountProxy acct;
    acct = (OnlineAccountProxy)bankAccountCache.get(acctTag.getStrSubTag("ACCTID", "").trim().toLowerCase());
    if (acct != null) {
      return acct;
    }
    // On a cache miss the UI is asked to pick a bank account and is given the ACCTID text
    // untrimmed.
    return ui.selectBankAccount(null, acctTag.getStrSubTag("ACCTID", ""));
  }

  
  
}
