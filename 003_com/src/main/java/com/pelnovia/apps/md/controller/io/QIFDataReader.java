/*
 * Imports a QIF text file into an AccountBook. readTransactions walks the file and hands each
 * section header to a reader method; each reader consumes its records and returns the first line
 * it did not consume, usually the next "!" header or null at end of file. readTxn groups the lines
 * of one record, up to "^", into a TxnEntry. enterBasicTxn and enterInvestTxn turn each entry into
 * a ParentTxn with SplitTxns, creating category, transfer and security accounts through
 * addNewAccount and addSecurityAccount. Transfers that appear in both accounts' registers are
 * matched against existing transactions in eliminateDuplicatesAndAddTxn. Instance fields such as
 * lastAccountRead, accountToImportTo and currency carry state from one section to the next within
 * a run.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Holds per-run parsing state (target account, last defined account, working currency, session
 * tag), so the order in which readTransactions meets sections changes where records land.
 */
public class QIFDataReader
{
  /**
   * When true, each register reader forces a garbage collection, runs finalization and sleeps 200
   * ms. Bank-style registers do this every 300 records and investment registers every 200,
   * starting with the first record.
   */
  private static final boolean DO_GC = true;
  private static boolean DEBUG = Main.DEBUG;;
  
  private AccountBook book;
  private Account rootAccount;
  private File qifFile;
  private PelnoviaUI ui;
  /**
   * A value of 1 widens the match window to 90 days early and 2 days late. It also sends
   * bank-style records to the account's downloaded-transaction list rather than adding them
   * directly, and turns on the check-number and amount matching in eliminateDuplicatesAndAddTxn.
   */
  private byte importMode = 0;
  private boolean accountsOnly = false;
  /**
   * Set by readAccountDefinitions so that the register section following an "!Account" block fills
   * that account rather than a new one. The register readers clear it once they use it, and
   * "!Clear:AutoSwitch" clears it too.
   */
  private Account lastAccountRead = null;
  /**
   * When set, every register section writes into this account. An investment target is cleared
   * after its first use in readInvstRegister, so later investment sections create or find their
   * own accounts.
   */
  private Account accountToImportTo = null;
  /**
   * Working currency for parsing amounts and for new accounts. readRegister swaps in the target
   * account's currency for each record and restores it afterwards; readInvstRegister may replace
   * it for good.
   */
  private CurrencyType currency = null;
  private CurrencyTable currencyTable = null;
  /**
   * Passed to parseQuickenDateInt: 1 reads month/day/year, 2 reads day/month/year, 3 reads
   * year/month/day, and any other value guesses from the first separator.
   */
  private byte dateFormat;
  /**
   * Decimal separator character handed to every amount and rate parser.
   */
  private char dec;
  private String commissionStr;
  /**
   * Bounds, in days, applied to Util.calculateDaysBetween(existing date, imported date) when
   * looking for an existing transaction that matches an imported one.
   */
  private int earlyDateMatchWindow;
  private int lateDateMatchWindow;
  /**
   * Timestamp string stored as the "qif_sn" parameter on every transaction created, so all
   * transactions from one run share the tag. readTransactions resets it on each call.
   */
  private String sessionID = String.valueOf(System.currentTimeMillis());
  /**
   * Maps upper-case QIF account type names, several of them localized bank names, to account
   * types. getAccountType looks names up here.
   */
  private HashMap<String,Account.AccountType> types = new HashMap<String,Account.AccountType>();
  
  private Resources resources;

  /**
   * If updatedAccounts is non-null, then the txns in the accounts
   * in this list have had transactions created via the QIF import
   * process and these txns must be downloaded.
   */
  private Hashtable updatedAccounts = null;
  
  /**
   * When true, eliminateDuplicatesAndAddTxn first asks CollapsedSplitsIdentifier whether the
   * transaction is a collapsed split, and drops it if so.
   */
  private boolean doCollapsedSplitsRemoval = true;
  
  /**
   * Delegates with no target account, so each register section reuses the last defined account or
   * creates a new one.
   */
  public QIFDataReader(AccountBook book, File qifFile, PelnoviaUI ui, char dec, CurrencyType currency, byte importMode,
                       boolean accountsOnly, byte dateFormat, Resources resources)
  {
    this(book, qifFile, ui, dec, currency, null, importMode, accountsOnly, dateFormat, resources);
  }
  
  public QIFDataReader(AccountBook book, File qifFile, PelnoviaUI ui, char dec, CurrencyType currency,
                       Account accountToImportTo, byte importMode, boolean accountsOnly, byte dateFormat, Resources resources)
  {
    commissionStr = "Commission";
    this.qifFile = qifFile;
    this.book = book;
    this.rootAccount = book.getRootAccount();
    this.ui = ui;
    this.dec = dec;
    this.currency = currency;
    this.currencyTable = book.getCurrencies();
    this.accountToImportTo = accountToImportTo;
    this.accountsOnly = accountsOnly;
    this.dateFormat = dateFormat;
    this.resources = resources;
    this.importMode = importMode;
    // Example: in mode 1, an existing transaction dated up to 90 days one way or 2 days the other
    // from the imported date can match; in any other mode the window is 2 days each way.
    if(importMode == 1) {
       earlyDateMatchWindow = 90;
       lateDateMatchWindow = 2;
    } else {
       earlyDateMatchWindow = 2;
       lateDateMatchWindow = 2;
    }
    // Keys must be upper case, because getAccountType upper-cases and trims the name before the
    // lookup.
    types.put("E", Account.AccountType.EXPENSE);
    types.put("I", Account.AccountType.INCOME);
    types.put("BANK", Account.AccountType.BANK);
    types.put("COMPTE BANC", Account.AccountType.BANK);
    types.put("BANCA", Account.AccountType.BANK);
    types.put("CONTANTI", Account.AccountType.BANK);
    types.put("CASH", Account.AccountType.BANK);
    types.put("BANCARIO", Account.AccountType.BANK);
    types.put("INVST", Account.AccountType.INVESTMENT);
    types.put("PORT", Account.AccountType.INVESTMENT);
    types.put("RRSP", Account.AccountType.INVESTMENT);
    types.put("ESPP", Account.AccountType.INVESTMENT);
    types.put("ESOP", Account.AccountType.INVESTMENT);
    types.put("MUTUAL", Account.AccountType.INVESTMENT);
    types.put("SECURITY", Account.AccountType.SECURITY);
    types.put("OTH A", Account.AccountType.ASSET);
    types.put("CCARD", Account.AccountType.CREDIT_CARD);
    types.put("CC", Account.AccountType.CREDIT_CARD);
    types.put("OTH L", Account.AccountType.LIABILITY);
    types.put("401(K)/403(B)", Account.AccountType.INVESTMENT);
  }
  
  /**
   * Names the expense account that receives commission splits in enterInvestTxn. Only records read
   * after this call are affected.
   */
  public void setCommissionAcctStr(String commissionStr) {
    this.commissionStr = commissionStr;
  }
  
  /**
   * The main loop never reads a line itself after a section reader returns. It reuses the returned
   * line, so a header that ends one section is then dispatched as the start of the next.
   */
  public void readTransactions(StatusMonitor monitor) throws Exception
  {
    // The file length is cast to int and used only as the progress monitor's total.
    int fileSize = (int)qifFile.length();
    
    // A fresh session tag is made on each call, so repeated imports with the same reader are told
    // apart.
    sessionID = String.valueOf(System.currentTimeMillis());
    
    ProgressMonitorInputStream pmIn = new ProgressMonitorInputStream(
                                            resources.strings().loading_file,
                                            ui, new FileInputStream(qifFile), fileSize);
    
    // Wrap the ProgressMonitorInputStream in a BufferedReader.
    BufferedReader in = new BufferedReader(new InputStreamReader(pmIn), 10000);
    
    // Forgets any account defined by a previous run, so the first register does not land in it.
    lastAccountRead = null;
    
    String line = in.readLine();
    try
    {
      // Balance recalculation and currency notifications are suspended for the whole import. The
      // finally block turns them back on even when parsing throws.
      book.setRecalcBalances(false);
      book.getCurrencies().setFireNotifications(false);
      while (line != null)
      {
        if(DEBUG) {
          System.err.println("QIF Line: "+line);
        }
        line = line.trim();
        if(line.length() <= 0)
        {
          line = in.readLine();
        }
        else if(line.toUpperCase().startsWith("!TYPE:") || line.toUpperCase().startsWith("TYPE:"))
        {
          // Takes the text after the first colon, e.g. "!Type:Bank " gives "BANK".
          String acctTypeStr = line.substring(line.indexOf(':') + 1).trim().toUpperCase();
          // The strict lookup returns null for unmapped names, so CLASS, CAT, PRICES and the
          // memorized sections fall through to the string tests below. Unmapped names that match
          // none of them are read as bank registers named "Unknown: <type>".
          Account.AccountType acctType = getAccountType(acctTypeStr, true);
          
          if (acctType == Account.AccountType.BANK)
          {
            line = readBankRegister("Imported Bank Account", in, null);
          }
          else if (acctType == Account.AccountType.INVESTMENT)
          {
            line = readInvstRegister("Imported Investment Account", in, null);
          }
          else if (acctType == Account.AccountType.SECURITY)
          {
              line = readSecurityRegister(in);
          }
          else if (acctType == Account.AccountType.CREDIT_CARD)
          {
              line = readCCRegister("Imported Credit Card Account", in, null);
          }
          else if (acctType == Account.AccountType.ASSET)
          {
              line = readAssetRegister("Imported Asset", in, null);
          }
          else if (acctType == Account.AccountType.LIABILITY)
          {
            line = readLiabilityRegister("Imported Liability", in, null);
          }
          else if(acctTypeStr.equals("CASH"))
          {
            line = readCashRegister("Imported Cash Account", in, null);
          }
          else if(acctTypeStr.equals("CLASS")) // don't process classes
          {
            // since the structure of these sections differs slightly from the
            // standard structure, just skip the sections
            line = readUpToSectionStart(in);
          }
          else if(acctTypeStr.equals("CAT"))
          {
            line = readCategoryDefinitions(in);
          }
          else if(acctTypeStr.equals("PRICES"))
          {
            line = readPriceRegister(in);
          }
          else if(acctTypeStr.equals("MEMORISED") || acctTypeStr.equals("MEMORIZED")
                   || acctTypeStr.equals("INVITEM") || acctTypeStr.equals("TEMPLATE"))
          {
            // since the format of these is not necessarily a transaction,
            //  just skip the sections
            line = readUpToSectionStart(in);
          }
          else
          {
            line = readBankRegister("Unknown: "+acctTypeStr, in, null);
          }
        }
        else if(line.toUpperCase().startsWith("!ACCOUNT"))
        {
          // An "!Account" block defines accounts; the last one defined becomes lastAccountRead for
          // the register that follows.
          line = readAccountDefinitions(in);
        }
        else if(line.toUpperCase().startsWith("!OPTION:"))
        {
          if(line.substring(8).trim().toUpperCase().equals("AUTOSWITCH"))
          {
          }
          line = in.readLine();
        }
        else if(line.toUpperCase().startsWith("!CLEAR:"))
        {
          // "!CLEAR:" is 7 characters long. "!Clear:AutoSwitch" drops lastAccountRead, so the next
          // register creates or finds its own account.
          if(line.substring(7).trim().toUpperCase().equals("AUTOSWITCH"))
          {
            lastAccountRead = null;
          }
          line = in.readLine();
        }
        else if(line.toUpperCase().startsWith("D") || line.toUpperCase().startsWith("C"))
        {
          // A line starting with D or C outside any section is treated as the first line of a
          // record in a file with no header. It is passed on so the reader does not lose it.
          if (accountToImportTo != null && accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT)
            line = readInvstRegister("Imported Investment Account", in, line);
          else
            line = readBankRegister("Imported Bank Account", in, line);
        }
        else if(line.startsWith("1")) // Prices section
        {
          // A line starting with a digit is treated as the start of a price list.
          // readPriceRegister reads on from the next line, so this line itself is not parsed.
          line = readPriceRegister(in);
        }
        else
        {
          // Unrecognised lines are logged and skipped up to the next section start.
          System.err.println("Unknown section type: "+line);
          line = readUpToSectionStart(in);
        }
      }
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Throwable e)
      {
      }
      // Accounts are sorted once, after every section has been read, even when reading failed.
      rootAccount.sortAccounts();
      book.setRecalcBalances(true);
      book.getCurrencies().setFireNotifications(true);
    }
    
  }
  
  private String readCategoryDefinitions(BufferedReader in) throws Exception
  {
    String nameStr = "";
    String typeStr = "";
    String descStr = "";
    String taxStr = "";
    String line;
    while((line = in.readLine()) != null)
    {
      line = line.trim();
      if(line.startsWith("^") || line.startsWith("!"))
      {
        // A record with no name, type or description, such as one produced by two "^" lines in a
        // row, creates nothing.
        if(nameStr.length() > 0 || typeStr.length() > 0 || descStr.length() > 0)
        {
          // typeStr holds the whole upper-cased line, so a bare "I" or "E" maps to INCOME or
          // EXPENSE. Anything else, or no type line, falls back to BANK because the lookup is not
          // strict.
          Account.AccountType acctType = getAccountType(typeStr, false);
          
          // Non-lenient matching reuses an existing sub-account only when both the name and the
          // type match, ignoring case.
          Account newAccount = addNewAccount(nameStr, currency, rootAccount, descStr, acctType, false, null);
          if (newAccount != null) {
            if (newAccount.getAccountType() == Account.AccountType.INCOME) {
              // Any T line in the record marks the income category taxable, or the expense
              // category deductible.
              newAccount.setTaxable(taxStr.length() > 0);
            } else if (newAccount.getAccountType() == Account.AccountType.EXPENSE) {
              newAccount.setDeductible(taxStr.length() > 0);
            }
          }
        }
        nameStr = "";
        typeStr = "";
        descStr = "";
        taxStr = "";
        // The "!" line opens the next section and is returned to readTransactions for dispatch.
        if(line.startsWith("!"))
        {
          break;
        }
      }
      else if(line.startsWith("D"))
      {
        descStr = line.substring(1).trim();
      }
      else if(line.startsWith("N"))
      {
        nameStr = line.substring(1).trim();
      }
      else if(line.startsWith("I")) // income category
      {
        typeStr = line.trim().toUpperCase();
      }
      else if(line.startsWith("T")) // tax-related category
      {
        taxStr = line.trim().toUpperCase();
      }
      else if(line.startsWith("E")) // expense category
      {
        typeStr = line.trim().toUpperCase();
      }
    }
    return line;
  }
  
  /**
   * Reads lines of the form ticker,price,date until a line starting with "!" or end of file, and
   * returns that line. Blank lines, "^" lines and lines starting with a digit are skipped.
   */
  private String readPriceRegister(BufferedReader in) throws Exception
  {
    String line;
    line = in.readLine();
    while(line != null && !line.startsWith("!"))
    {
      if(line.trim().startsWith("^"))
      {
        line = in.readLine();
        continue;
      }
      if(line.trim().length() <= 0 || Character.isDigit(line.trim().charAt(0)))
      {
        line = in.readLine();
        continue;
      }
      // Surrounding quotes are stripped from the ticker: a line such as "ABC",50.25,"9/28/96"
      // gives ticker ABC, price 50.25 and date "9/28/96"; parseQuickenDateInt later skips the
      // quotes around the date.
      String tickerStr = StringUtils.fieldIndex(line, ',', 0);
      if(tickerStr.startsWith("\""))
        tickerStr = tickerStr.substring(1);
      if(tickerStr.endsWith("\""))
        tickerStr = tickerStr.substring(0, tickerStr.length()-1);
      String priceStr = StringUtils.fieldIndex(line, ',', 1).trim();
      String dateStr = StringUtils.fieldIndex(line, ',', 2).trim();
      // A date with a zero first field, such as "0/0/00", is skipped.
      if(dateStr.startsWith("0/"))
      {
        line = in.readLine();
        continue;
      }
      
      CurrencyType ctype = null;
      ctype = currencyTable.getCurrencyByTickerSymbol(tickerStr);
      // An unknown ticker that starts with "^" is tried again as a currency ID string without the
      // caret.
      if(ctype == null && tickerStr.startsWith("^"))
      {
        ctype = currencyTable.getCurrencyByIDString(tickerStr.substring(1));
      }
      if(ctype == null)
      {
        line = in.readLine();
        continue;
      }
      else
      {
        // parseQuickenDateInt returns 0 when the year is above 2300, and such quotes are skipped.
        int date = parseQuickenDateInt(dateStr, dateFormat);
        if(date == 0) {
          line = in.readLine();
          continue;
        }
        int today = Util.getStrippedDateInt();
        // A quote for today gets the current time, so it can replace an earlier same-day
        // price_date. Other dates use the first minute of the day.
        long longDate = date==today ? System.currentTimeMillis() : DateUtil.firstMinuteInDay(Util.convertIntDateToLong(date)).getTime();
        double userRate = StringUtils.parseRate(priceStr, dec);
        
        CurrencySnapshot closestSnapshot = ctype.getSnapshotForDate(date);
        // A snapshot is written when there is no nearby snapshot, or when the nearest one is on a
        // different date, so each date keeps at most one snapshot from this path.
        boolean saveSnapshot = closestSnapshot==null ? true : closestSnapshot.getDateInt()!=date;
        // The current rate changes only when the quote is newer than the stored price_date, which
        // defaults to 0, so the first quote always sets it.
        boolean saveCurrent = ctype.getLongParameter("price_date", 0) < longDate;
        CurrencyType relativeCurr = ctype.getCurrencyParameter(null, null, "relative_to_currid",
                                                     currencyTable.getBaseType());

        if(saveCurrent)
        {
          // Rates are stored as the inverse of the price: a price of 50 gives a rate of 0.02
          // against relative_to_currid, or against the base currency when that is not set.
          ctype.setRate(1/userRate, relativeCurr);
          ctype.setParameter("price_date", longDate);
          ctype.syncItem();
        }
        if(saveSnapshot)
        {
          ctype.setSnapshotInt(date, 1/userRate, relativeCurr).syncItem();
        }
      }
      line = in.readLine();
    }
    return line;
  }
  
  /**
   * A null or unmapped name gives null in strict mode and BANK otherwise. Example: "oth a"
   * upper-cases to "OTH A", which maps to ASSET.
   */
  private final Account.AccountType getAccountType(String typeStr, boolean strict)
  {
      if (typeStr == null) {
          return strict ? null : Account.AccountType.BANK;
      }
      typeStr = typeStr.toUpperCase().trim();
      Account.AccountType type = types.get(typeStr);
      if (type == null) {
          return strict ? null : Account.AccountType.BANK;
      }
      return type;
  }
  
  /**
   * Each record's T, N and D fields create or find a top-level account. The account name is the N
   * field up to any "/". Returns the line after the last record, normally the next "!" header.
   */
  private String readAccountDefinitions(BufferedReader in) throws Exception {
    TxnEntry qifEntry = null;
    String line = in.readLine();
    while((qifEntry = readTxn(in, line)) != null)
    {
      String typeStr = qifEntry.getRecord("T").toUpperCase();
      String nameStr = qifEntry.getAccount("N");
      String descStr = qifEntry.getRecord("D");
      Account newAccount = null;
      if(DEBUG)
        System.err.println("Found '"+typeStr+"' account");
      
      Account.AccountType typeCode = getAccountType(typeStr, false);
      
      newAccount = addNewAccount(nameStr, currency, rootAccount,
            descStr, typeCode, false, null);
      // Accounts whose number is still negative get ensureAccountStructure called on them before
      // use.
      if(newAccount != null && newAccount.getAccountNum() < 0)
      {
        newAccount.ensureAccountStructure();
      }
      // Only the last account defined in the block is kept for the register section that follows.
      lastAccountRead = newAccount;
      line = in.readLine();
    }
    return line;
  }
  
  private String getTxnID(TxnEntry qifTxn)
  {
     // The canonical form, with record keys sorted, serves as the FI transaction ID of QIF records
     // added to the downloaded list in import mode 1.
     return qifTxn.getCanonicalForm();
  }
  
  /**
   * Returns a list of all the accounts whose transactions were
   * updated during an import.
   */
  public synchronized Account[] getUpdatedAccounts()
  {
    // Returns an empty array when nothing was recorded; otherwise the accounts come in the
    // Hashtable's key order.
    if(updatedAccounts == null)
      return new Account [0];
    Account [] accts = new Account[ updatedAccounts.size() ];
    int i = 0;
    for(Enumeration en = updatedAccounts.keys(); en.hasMoreElements(); i++)
    {
      accts[i] = (Account)en.nextElement();
    }
    return accts;
  }
  
  private synchronized void setAccountWasUpdated(Account updatedAccount)
  {
    // The Hashtable is used as a set: the key is the account and the value an empty string, so
    // recording the same account twice keeps one entry.
    if(updatedAccounts == null)
      updatedAccounts = new Hashtable();
    updatedAccounts.put(updatedAccount, "");
  }
  
  private String readBankRegister(String accountName, BufferedReader in, String line) throws Exception
  {
    return readRegister(accountName, in, Account.AccountType.BANK, line);
  }
  
  private String readCCRegister(String accountName, BufferedReader in, String line) throws Exception
  {
    return readRegister(accountName, in, Account.AccountType.CREDIT_CARD, null);
  }
  
  /**
   * Cash registers are stored with the BANK type; the credit card, asset and liability wrappers
   * fix their own types.
   */
  private String readCashRegister(String accountName, BufferedReader in, String line) throws Exception
  {
    return readRegister(accountName, in, Account.AccountType.BANK, null);
  }
  
  private String readAssetRegister(String accountName, BufferedReader in, String line) throws Exception
  {
    return readRegister(accountName, in, Account.AccountType.ASSET, null);
  }
  
  private String readLiabilityRegister(String accountName, BufferedReader in, String line) throws Exception
  {
    return readRegister(accountName, in, Account.AccountType.LIABILITY, null);
  }
  
  /**
   * Picks the target account, then turns each record into a transaction until readTxn finds a "!"
   * line or end of file, which is returned. firstLine lets the caller hand over a record line it
   * has already read.
   */
  private String readRegister(String accountName, BufferedReader in, Account.AccountType acctType, String firstLine) throws Exception
  {
    Account account = null;
    CurrencyType currency = this.currency;

    if(accountToImportTo != null)
    {
      // When the target account is an investment account, the whole section goes to the investment
      // reader instead.
      if(accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT)
        return readInvstRegister(accountName, in, firstLine);
      
      account = accountToImportTo;
      currency = account.getCurrencyType();
    }
    else
    {
      // Only an account that isRegisterAccount reports as a register may take a bank-style
      // register. It is used once, then cleared.
      if(lastAccountRead != null && lastAccountRead.isRegisterAccount()) {
        account = lastAccountRead;
        currency = account.getCurrencyType();
        lastAccountRead = null;
      }
    }

    
    boolean existingAccount = account != null;
    if(account == null) {
      // No target: a new account of acctType is made under the root. Its currency then drives the
      // parsing of every record in the section.
      account = Legacy.makeAccount(book, acctType.code(), accountName, currency, this.rootAccount);
      currency = account.getCurrencyType();
      account.syncItem();
    }
    
    TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(account);
    
    // The account's existing transactions are sorted; this set is the pool that
    // eliminateDuplicatesAndAddTxn searches and shrinks as imported transfers match.
    AccountUtil.sortTransactions(txnSet, 0);
    
    TxnEntry qifTxn = null;
    String line = firstLine == null ? in.readLine() : firstLine;
    
    int counter = 0;
    while((qifTxn = readTxn(in, line)) != null)
    {
      // counter is incremented after the test, so collection runs before records 1, 301, 601 and
      // so on, and enterBasicTxn receives 1 for the first record.
      if(DO_GC && counter++ % 300 == 0) {
        System.gc();
        System.runFinalization();
        
        // might as well also sleep for a bit to let the GC get 
        // things completely cleaned up
        try {
          Thread.currentThread().sleep(200);
        } catch(Throwable tt) {}
      }
      
      CurrencyType defaultCurrency = this.currency;
      // this.currency is swapped to the account's currency for the call, because enterBasicTxn
      // parses amounts with the field. The finally block restores the default even if the record
      // fails.
      this.currency = currency;
      try {
        enterBasicTxn(account, qifTxn, txnSet, counter, existingAccount);
      } finally {
        this.currency = defaultCurrency;
      }
      line = null;
      // readTxn stops on the "^" line, so the next line must be read here before the next record.
      line = in.readLine();
    }
    
    return line;
  }
  
  /**
   * If possible, add a transaction into the given account that represents
   * the given ParentTxn. If a matching transaction is found in the given txnSet, a
   * duplicate transaction may NOT be added.
   */
  private void eliminateDuplicatesAndAddTxn(ParentTxn txn, boolean possibleDuplicate,
                                            TxnSet txnSet)
  {
    // A collapsed split is dropped whole; otherwise any earlier transactions it collapses are
    // removed before matching.
    if(doCollapsedSplitsRemoval) {
      if(CollapsedSplitsIdentifier.isCollapsedSplit(txn)) {
        System.err.println("Collapsed Split Identified. This transaction will not be added.");
        System.err.println(txn);
        return;
      }
      CollapsedSplitsIdentifier.removeResultingCollapsedSplitsFor(txn);
    }
    
    int dateInt = txn.getDateInt();
    // One flag per split of the imported transaction, set once that split has been matched to an
    // existing transaction.
    boolean [] splitMatches = new boolean[ txn.getSplitCount() ];
    for(int i = 0; i < splitMatches.length; i++)
    {
      splitMatches[i] = false;
    }
    
    TxnSet matchSet = new TxnSet();
    // iterate through all transactions in the given txn set and throw any transaction
    // that meets our matching criteria into the matchSet
    if(possibleDuplicate && (txnSet!=null))
    {
      for (AbstractTxn dtxn : txnSet)
      {
        // Candidates start as split transactions in the account's set with exactly the imported
        // date.
        if(dateInt == dtxn.getDateInt() && dtxn.getClass()==SplitTxn.class) {
          matchSet.addTxn(dtxn);
        }
      }
      if (this.importMode==1)
      {
        if (splitMatches.length <= 1)
        {
          txn.getOtherTxn(0).getAccount();
          // Import mode 1 with a single split: matchTransaction looks for a match by check number,
          // or by date window and value. A match removes the existing one from the pool and the
          // split from the imported transaction.
          AbstractTxn matchedTxn = matchTransaction(txnSet, txn, txn.getAccount());
          if(matchedTxn != null)
          {
            splitMatches[0] = true;
            txnSet.removeTxn(matchedTxn);
            txn.removeSplit(0);
          }
        }
        else
        {
          // With several splits, the candidates are rebuilt from non-split entries inside the date
          // window. Here both bounds are exclusive, unlike the inclusive bounds in
          // matchTransaction.
          matchSet.removeAllTxns();
          // remove txns from matchSet that we don't care about.
          // mainly, make sure that we skip transactions with a lot of splits
          int txnDate = txn.getDateInt();
          for (AbstractTxn dtxn : txnSet)
          {
            int daysBetween = Util.calculateDaysBetween(dtxn.getDateInt(), txnDate);
            // include the transaction in matchSet only after range-check it
            if(dtxn.getClass()!=SplitTxn.class && daysBetween<this.earlyDateMatchWindow
               && daysBetween>-this.lateDateMatchWindow) {
              matchSet.addTxn(dtxn);
            }
          }

          for(int i = matchSet.getSize()-1; i >= 0; i--) {
            AbstractTxn dtxn = matchSet.getTxnAt(i);
            if (dtxn.getParentTxn().getSplitCount()<=1)
            {
              for(int s = 0; s < txn.getSplitCount(); s++)
              {
                if(!splitMatches[s])
                {
                  SplitTxn split = txn.getSplit(s);

                  // A single-split existing transaction that transfers to a split's account for
                  // the same amount is removed from the book, so the imported split replaces it.
                  if(dtxn.isTransferTo(split.getAccount()) &&  dtxn.getValue() ==  split.getParentAmount())
                  {
                    book.getTransactionSet().removeTxn(dtxn.getParentTxn());
                    txnSet.removeTxn(dtxn);
                    splitMatches[s] = true;
                  }
                }
              }
            }
          }
        }
      }
      // if the loaded txn has only one split, its txn is a simple check (or something similar)
      if(txn.getSplitCount() == 1)
      {
        // For one split, the other side's status is copied onto the existing split. The imported
        // split is removed, so the new transaction ends with no splits and is not saved.
        AbstractTxn otherTxn = txn.getOtherTxn(0); // contains status of this split
        Account otherAcct = otherTxn.getAccount();
        for(int i = matchSet.getSize()-1; i >= 0; i--) {
          AbstractTxn dtxn = matchSet.getTxnAt(i);
          // match this txn with that in matchSet as long as that other txn is
          // not a parent txn, and that other txn's value is the same as either our parent txn
          //                              -or- our first splits value
          if(!(dtxn instanceof ParentTxn) &&
                  (dtxn.getParentTxn().getValue() == otherTxn.getValue()
                     || dtxn.getValue() == txn.getValue()) &&
                  dtxn.isTransferTo(otherAcct))
          {
            splitMatches[0] = true;
            txnSet.removeTxn(dtxn);
            dtxn.setStatus(txn.getOtherTxn(0).getStatus());
            txn.removeSplit(0);
            break;
          }
        }
      }
      else if(txn.getSplitCount() > 1) {
        // loop will process the following for each transaction in matchSet:
        // match that transaction against each of our splits until that transaction is
        // matched to one of our splits. this will ensure that each transaction
        // is matched only once (no duplicates!). if matching succeeds, then any txn in
        // our given splitlist that was matched will have the status of that matching
        // transaction copied in.
        for(int i = matchSet.getSize()-1; i >= 0; i--) {
          AbstractTxn dtxn = matchSet.getTxnAt(i);
          
          // process the transaction in matchSet only if its not a parent txn
          // and if its a non-split transaction
          if(!(dtxn instanceof ParentTxn) && dtxn.getParentTxn().getSplitCount()<=1)   {
            for(int s = 0; s < txn.getSplitCount(); s++)
            {
              if(!splitMatches[s])
              {
                SplitTxn split = txn.getSplit(s);
                
                // compare the txn splits with ours for match
                if( (dtxn.getParentTxn().getAccount() == split.getAccount()) &&
                        (dtxn.getValue() == split.getParentAmount()))
                {
                  // make sure our splits status matches the status of the existing transaction
                  split.setStatus(dtxn.getOtherTxn(0).getStatus());
                  // The existing single-split parent is removed from the book, and the imported
                  // split takes over its status.
                  book.getTransactionSet().removeTxn(dtxn.getParentTxn());
                  txnSet.removeTxn(dtxn);
                  splitMatches[s] = true;
                }
              }
            }
          }
        }
      }
    }
    
    // A transaction whose splits were all matched is dropped; only one with remaining splits is
    // saved.
    if(txn.getSplitCount() > 0)
    {
      txn.syncItem();
    }
  }
  
  /**
   * Reads investment records into the target investment account, the last defined investment
   * account, or a new one. "!InvstBnk" switches to bank-style records and "!Type:Invst" switches
   * back. Returns the first line that ends the section.
   */
  private String readInvstRegister(String accountName, BufferedReader in, String firstLine) throws Exception
  {
    boolean existingAccount = true;
    Account account = null;
    
    if(accountToImportTo != null && accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT)
    {
      account = accountToImportTo;
      // The target's currency replaces the working currency for the rest of the run, not just for
      // this section.
      this.currency = account.getCurrencyType();
      // reset this to null, so that in the next invocation of readInvstRegister,
      //  if there is another investment account,
      //  we won't keep getting the currency set to the one our first selected acct has
      accountToImportTo = null;
    }
    else if(lastAccountRead != null && lastAccountRead.getAccountType() == Account.AccountType.INVESTMENT)
    {
      account = lastAccountRead;
      lastAccountRead = null;
    }
    
    if(account == null)
    {
      existingAccount = false;
      // A new investment account is created under the root in the working currency;
      // existingAccount becomes false, which later lets an opening-balance XIn rename it.
      account = Legacy.makeInvestmentAccount(book, accountName, -1, this.currency, null, null, this.rootAccount, 0);
      account.syncItem();
    }
    
    if(DEBUG) 
      System.err.println("reading investment transactions into '"+account+"'");
    account.getCurrencyType();
    
    TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(account);
    AccountUtil.sortTransactions(txnSet, 0);
    
    TxnEntry qifTxn = null;
    String line = firstLine != null ? firstLine : in.readLine();
    
    int counter = 0;
    
    boolean bankTxnMode = false;
    
    while((qifTxn = readTxn(in, line)) != null)
    {
      // The first record and every 200th trigger collection and a 200 ms pause; counter is 1 for
      // the first record passed on.
      if(DO_GC && counter++ % 200 == 0)
      {
        System.gc();
        System.runFinalization();
        
        // might as well also sleep for a bit to let the GC get 
        // things completely cleaned up
        try
        {
          Thread.currentThread().sleep(200);
        }
        catch(Throwable tt) {}
      }
      
      ParentTxn txn = null;
      if(DEBUG)
        System.err.println("Read QIF Txn: "+qifTxn);
      if(bankTxnMode)
      {
        // The inverted flag tells enterInvestTxn whether the account was created in this section.
        txn = enterBasicTxn(account, qifTxn, txnSet, counter, !existingAccount);
      }
      else
      {
        txn = enterInvestTxn(account, qifTxn, txnSet, counter, !existingAccount);
      }
      
      // a null return means that the current qif txn did not produce an AC txn
      if(DEBUG && txn != null) {
        System.err.println("found invst txn: "+qifTxn);
        System.err.println("    -> "+txn);
      }
      
      line = in.readLine();
      // Switch lines are consumed here, so readTxn receives the next real record line; the
      // comparison ignores case.
      if(line != null && line.equalsIgnoreCase("!InvstBnk"))
      {
        bankTxnMode = true;
        line = in.readLine();
      }
      else if(line != null && line.equalsIgnoreCase("!Type:Invst"))
      {
        bankTxnMode = false;
        line = in.readLine();
      }
    }
    
    if(account != null) {
      // Sorts the account's sub-accounts, where addSecurityAccount created new security accounts.
      account.sortAccounts();
    }
    
    return line;
  }
  
  /**
   * Builds a ParentTxn from one bank-style record: T amount, D date, C status, N check number, P
   * payee, M memo, and L category with an optional "/class". S, $ and E lines become splits.
   * Returns the transaction whether or not it was added to the book.
   */
  private ParentTxn enterBasicTxn(Account account, TxnEntry qifTxn, TxnSet txnSet,
                                  int counter, boolean newAccount)
    throws Exception
  {
    boolean possibleDuplicate = false;

    long amount = qifTxn.getAmount("T", currency);
    int dateInt = qifTxn.getDateInt("D");
    byte status = qifTxn.getStatus("C");
    String payee = qifTxn.getRecord("P");
    String categoryStr = qifTxn.getAccount("L");
    String classStr = qifTxn.getClass("L");
    if(qifTxn.hasRecord("L") && !qifTxn.hasRecord("P"))
    {
      payee = categoryStr;
    }
    
    Account category = null;
    
    // if it's a multi split transaction and has a description, but the splits 
    // don't balance, then create a split for the difference

    double rate = 1.0;
    
    // The timestamp is the date plus counter milliseconds, so records sharing a date keep file
    // order. The third record gets +3 ms.
    ParentTxn txn = ParentTxn.makeParentTxn(book, dateInt, dateInt,
                                            Util.convertIntDateToLong(dateInt).getTime()+counter,
                                            qifTxn.getRecord("N"), account,
                                            qifTxn.getRecord("P"), qifTxn.getRecord("M"), -1, 
                                            qifTxn.getStatus("C"));
    txn.setParameter("qif_sn", this.sessionID);
    // create or lookup the categor(ies) associated with this txn and create and add
    // in SplitTxn objects as appropriate
    if(qifTxn.getNumSplits() <= 0)
    {
      boolean isTransfer = false;
      // A bracketed category such as "[Savings]" names a transfer: the brackets are removed and
      // the record marked as a possible duplicate.
      if(categoryStr.startsWith("[") && categoryStr.endsWith("]"))
      {
        categoryStr = categoryStr.substring(1, categoryStr.length()-1).trim();
        possibleDuplicate = true;
        isTransfer = true;
      }
      // Transfers go to a BANK account, other categories to EXPENSE when the amount is negative
      // and INCOME otherwise. Example: "Groceries" with T -25.00 gives an expense category.
      // Matching is by name only, and passing the account's UUID steers a self-transfer to a
      // separate account.
      Account acct = addNewAccount(categoryStr, currency, rootAccount, "",
               isTransfer ? Account.AccountType.BANK
                          : (amount < 0) ? Account.AccountType.EXPENSE : Account.AccountType.INCOME, true,
        account.getUUID());

      CurrencyType secondaryCurrency = acct.getCurrencyType();
      category = acct;
      // The split rate converts from the working currency to the category's currency at the
      // record's date.
      rate = CurrencyUtil.getRawRate(currency, secondaryCurrency, dateInt);
      SplitTxn split = SplitTxn.makeSplitTxn(txn, amount, rate, category, qifTxn.getRecord("P"), -1,
                              qifTxn.getStatus("C"));
      txn.addSplit(split);
      String txnTag = null;
      if(classStr != null && classStr.trim().length() > 0) {
        classStr = classStr.trim();
      }
      // The class text after "/" in L becomes the split's keyword, e.g. "Auto:Fuel/Business" gives
      // the keyword "Business".
      if(classStr != null)
      {
        split.setKeywords(Arrays.asList(new String[]{classStr}));
      }
    } 
    else 
    {
        long splitTotalVal = 0;
        for(int i = 0; i < qifTxn.getNumSplits(); i++)
        {
          TxnEntry split = qifTxn.getSplit(i);
          // Each S line opened a split entry; its $ line gives the amount and its E line the split
          // memo.
          long splitAmount = split.getAmount("$", currency);
          
          splitTotalVal += splitAmount;
          
          boolean isTransfer = false;
          String splitCategory = split.getAccount("S");
          String splitClass = split.getClass("S");
          if(splitCategory.startsWith("[") && splitCategory.endsWith("]"))
          {
            splitCategory = splitCategory.substring(1, splitCategory.length()-1).trim();
            isTransfer = true;
            possibleDuplicate = true;
          }
          
          Account splitAcct = addNewAccount(splitCategory, currency, rootAccount,
                     "", isTransfer ? Account.AccountType.BANK
                                    : (splitAmount < 0) ? Account.AccountType.EXPENSE
                                                        : Account.AccountType.INCOME,
              		             true, account.getUUID());
          CurrencyType secondaryCurrency = splitAcct.getCurrencyType();
          double srate = CurrencyUtil.getRawRate(currency, secondaryCurrency, dateInt);
          SplitTxn splitTxn = SplitTxn.makeSplitTxn(txn, splitAmount, srate, splitAcct,
                                              split.getRecord("E"), -1, status);
          txn.addSplit(splitTxn);
          if(splitClass != null && splitClass.trim().length() > 0)
          {
            splitTxn.setKeywords(Arrays.asList(new String[]{splitClass.trim()}));
          }
        }

        // can't have total == 0
        long adjustAmount = 0;
        // If the split total differs from a nonzero T, a split to an account with an empty name
        // balances it. Example: T -100 with splits -60 and -30 adds -10 to an expense account.
        if((amount != 0) && (splitTotalVal != amount))
        {
          adjustAmount = amount - splitTotalVal;

          // add in an extra split for the difference here
          Account adjustAcct = addNewAccount("", currency, rootAccount, "",
                 adjustAmount < 0 ? Account.AccountType.EXPENSE
                                  : Account.AccountType.INCOME, true,
                       account.getUUID());
          
          CurrencyType adjustCurrency = adjustAcct.getCurrencyType();
          double adjustRate = CurrencyUtil.getRawRate(currency, adjustCurrency, rate);
          txn.addSplit(SplitTxn.makeSplitTxn(txn, adjustAmount, adjustRate, adjustAcct, "", -1, status));
        }
    }
    
    if(DEBUG) {
      System.err.println("found txn: "+qifTxn);
      System.err.println("    -> "+txn);
    }

    // With accountsOnly set, accounts and categories are still created, but no transaction is
    // added or queued.
    if(!accountsOnly) 
    {
      // In import mode 1 the record goes to the account's downloaded list as an OnlineTxn instead
      // of into the book, and the account is recorded for getUpdatedAccounts.
      if (importMode==1) {
        OnlineTxnList olTxnList = account.getDownloadedTxns();
        OnlineTxn olTxn = olTxnList.newTxn();
        olTxn.setFIID("qif");
        olTxn.setProtocolType(OnlineTxn.PROTO_TYPE_QIF);
        olTxn.setFITxnId(getTxnID(qifTxn));
        olTxn.setDateInitiatedInt(txn.getDateInt());
        olTxn.setDatePostedInt(txn.getDateInt());
        olTxn.setDateAvailableInt(txn.getDateInt());
        olTxn.setAmount(txn.getValue());
        olTxn.setCheckNum(txn.getCheckNumber());
        olTxn.setMemo(txn.getMemo());
        olTxn.setName(txn.getDescription());
        // in some cases, QIFs contain multiple transactions that would
        // appear to be identical (same size, desc, date). This would cause
        // the OnlineTxnList to ignore some of these. However, we really
        // do want to import ALL of the transactions we find in the QIF.
        // The setAllowDuplicateIDs(true) call makes OnlineTxnList accept
        // all transactions, regardless of whether or not is appears to be
        // a duplicate based on standard data rules.
        olTxn.setAllowDuplicateIDs(true);
        // retain the original form
        olTxn.setOriginalForm(qifTxn.getOriginalLines());
        olTxnList.addNewTxn(olTxn);
        
        if(DEBUG) {
          System.err.println(">>>> added QIF txn: "+olTxn);
        }
        setAccountWasUpdated(account);
      } else {
        eliminateDuplicatesAndAddTxn(txn,possibleDuplicate,txnSet);
      }
    }
    
    return txn;
  }
  
  private ParentTxn enterInvestTxn(Account account, TxnEntry qifTxn, TxnSet txnSet,
                                   int counter, boolean newAccount)
                    throws Exception
  {
    int dateInt = qifTxn.getDateInt("D");
    
    String categoryStr = qifTxn.getAccount("L");
    String actionStr = qifTxn.getRecord("N");
    String memoStr = qifTxn.getRecord("P");
    String securityStr = qifTxn.getRecord("Y");
    String descStr = qifTxn.getRecord("M");
    double price = qifTxn.getRate("I");
    double qty = qifTxn.getRate("Q", 0);
    long commission = qifTxn.getAmount("O", currency);
    long amount = qifTxn.getAmount("$", currency);
    // The $ field wins; T is read only when $ parses to zero.
    if(amount == 0) {
      amount = qifTxn.getAmount("T", currency);
    }
    byte status = qifTxn.getStatus("C");
    
    boolean isTransfer = false;
    boolean possibleDuplicate = false;
    
    boolean hasBrackets = false;
    
    // Brackets mark the category as a transfer account and the record as a possible duplicate.
    if(categoryStr.startsWith("[") && categoryStr.endsWith("]"))
    {
      categoryStr = categoryStr.substring(1, categoryStr.length()-1).trim();
      possibleDuplicate = true;
      hasBrackets = true;
    }
    
    String incomeStr = "";
    boolean isXfr = false;
    boolean isSharesOut = false;
    boolean isSharesIn = false;
    boolean isBuyXfr = false;
    boolean isSellXfr = false;
    boolean isIncome = false;
    boolean isExpense = false;
    boolean hasSecurity = true;
    boolean hasPrice = true;
    
    Account.AccountType xfrAcctType = Account.AccountType.BANK;
    boolean securityHasNoShares = false;
    
    InvestTxnType transferType = null;
    
    if(actionStr.equals("Buy"))
    {
      // Buy negates amount and shares. For Q 10, T 50.00 in a two-decimal currency, amount becomes
      // -5000 and qty -10; the security split then receives +5000 and +10 shares.
      amount = -amount;
      qty = -qty;
      transferType = InvestTxnType.BUY;
    }
    else if(actionStr.equals("Sell"))
    {
      transferType = InvestTxnType.SELL;
    }
    else if(actionStr.equals("BuyX"))
    {
      amount = -amount;
      qty = -qty;
      // A BuyX that transfers from the account itself is rerouted to an income account named after
      // the security plus the localized "shares in" text.
      if(hasBrackets && categoryStr.equals(account.getAccountName()))
      {
        xfrAcctType = Account.AccountType.INCOME;
        categoryStr = securityStr + " " + resources.strings().sec_shares_in;
      }
      isXfr = true;
      isBuyXfr = true;
      transferType = InvestTxnType.BUY_XFER;
    }
    else if(actionStr.equals("SellX"))
    {
      isSellXfr = true;
      isXfr = true;
      transferType = InvestTxnType.SELL_XFER;
    }
    else if(actionStr.equals("XOut")) // make a transfer
    {
      amount= -amount;
      qty = -qty;
      isXfr = true;
      if(!memoStr.equals(""))
      {
        securityStr = memoStr;
      }
      transferType = InvestTxnType.BANK;
      hasSecurity = false;
    }
    else if(actionStr.equals("XIn")) // receive a transfer
    {
      // An "Opening Balance" XIn sets the start balance and, if L is not empty, renames the
      // account; no transaction is made.
      if(memoStr.equals("Opening Balance"))
      {
        account.setStartBalance(amount);
        if(categoryStr.trim().length() > 0) {
          account.setAccountName(categoryStr);
        }
        return null;
      }
      else if(counter == 1 && hasBrackets && newAccount)
      {
        Account nameCheck = this.rootAccount.getAccountByName(categoryStr);
        if(nameCheck == null) {
          account.setStartBalance(amount);
          account.setAccountName(categoryStr);
          return null;
        } else if(!(nameCheck.getAccountType() == Account.AccountType.BANK ||
                    nameCheck.getAccountType() == Account.AccountType.CREDIT_CARD ||
                    nameCheck.getAccountType() == Account.AccountType.INVESTMENT))
        {
          account.setStartBalance(amount);
          account.setAccountName(categoryStr);
          return null;
        }
      }
      isXfr = true;
      transferType = InvestTxnType.BANK;
      hasSecurity = false;
    }
    else if(actionStr.equals("DivX"))
    {
      // Dividends carry the amount into an income split. securityHasNoShares zeroes the security
      // split, which only ties the transaction to the security.
      amount = -amount;
      qty = -qty;
      isXfr = true;
      isIncome = true;
      hasPrice = qifTxn.hasRecord("I");
      incomeStr = resources.strings().div_inc;
      securityHasNoShares = true;
      transferType = InvestTxnType.DIVIDENDXFR;
      xfrAcctType = Account.AccountType.BANK;
    }
    else if(actionStr.equals("Div") || actionStr.equals("RtrnCap"))
    {
      amount = -amount;
      qty = -qty;
      isIncome = true;
      hasPrice = qifTxn.hasRecord("I");
      incomeStr = resources.strings().div_inc;
      securityHasNoShares = true;
      transferType = InvestTxnType.DIVIDEND;
    }
    else if(actionStr.equals("CGLongX")) // cap. gains
    {
      // Capital gain actions force amount and shares negative whatever their sign in the file; the
      // X forms also move cash through a BANK transfer account.
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isXfr = true;
      isIncome = true;
      hasPrice = false;
      incomeStr = resources.strings().LT_cap_gains;
      securityHasNoShares = true;
      transferType = InvestTxnType.DIVIDENDXFR;
      xfrAcctType = Account.AccountType.BANK;
    }
    else if(actionStr.equals("CGLong")) // cap. gains
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      hasPrice = false;
      securityHasNoShares = true;
      incomeStr = resources.strings().LT_cap_gains;
      transferType = InvestTxnType.DIVIDEND;
    }
    else if(actionStr.equals("CGMidX")) // cap. gains
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isXfr = true;
      isIncome = true;
      hasPrice = false;
      securityHasNoShares = true;
      incomeStr = resources.strings().MT_cap_gains;
      transferType = InvestTxnType.DIVIDENDXFR;
      xfrAcctType = Account.AccountType.BANK;
    }
    else if(actionStr.equals("CGMid")) // cap. gains
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      hasPrice = false;
      securityHasNoShares = true;
      incomeStr = resources.strings().MT_cap_gains;
      transferType = InvestTxnType.DIVIDEND;
    }
    else if(actionStr.equals("CGShortX")) // cap. gains
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isXfr = true;
      isIncome = true;
      hasPrice = false;
      securityHasNoShares = true;
      incomeStr = resources.strings().ST_cap_gains;
      transferType = InvestTxnType.DIVIDENDXFR;
      xfrAcctType = Account.AccountType.BANK;
    }
    else if(actionStr.equals("CGShort")) // cap. gains
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      hasPrice = false;
      securityHasNoShares = true;
      incomeStr = resources.strings().ST_cap_gains;
      // CGShort without shares is a plain dividend; with shares it is typed as a reinvestment.
      transferType = qty == 0 ? InvestTxnType.DIVIDEND
                              : InvestTxnType.DIVIDEND_REINVEST;
    }
    else if(actionStr.equals("ReinvDiv"))
    {
      // Reinvest actions keep the share count, so the security split records the bought shares
      // while an income split records the source.
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      incomeStr = resources.strings().div_inc;
      transferType = InvestTxnType.DIVIDEND_REINVEST;
    }
    else if(actionStr.equals("ReinvInt"))
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      incomeStr = resources.strings().int_inc;
      transferType = InvestTxnType.DIVIDEND_REINVEST;
    }
    else if(actionStr.equals("ReinvLg"))
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      incomeStr = resources.strings().LT_cap_gains;
      transferType = InvestTxnType.DIVIDEND_REINVEST;
    }
    else if(actionStr.equals("ReinvMd"))
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      incomeStr = resources.strings().MT_cap_gains;
      transferType = InvestTxnType.DIVIDEND_REINVEST;
    }
    else if(actionStr.equals("ReinvSh"))
    {
      amount = -Math.abs(amount);
      qty = -Math.abs(qty);
      isIncome = true;
      incomeStr = resources.strings().ST_cap_gains;
      transferType = InvestTxnType.DIVIDEND_REINVEST;
    }
    else if(actionStr.equals("ShrsIn") || actionStr.equals("AktZu")) // a simple transfer
    {
      // Shares moved in have no cash source. A bogus income account named by L, or by the
      // security, balances them, valued at price times shares; a missing price counts as 1.0.
      hasPrice = false;
      qty = -qty;
      isSharesIn = true;
      isXfr = true;
      if(price == 0) {
        price = 1.0;
      }
      transferType = InvestTxnType.BUY_XFER;
      xfrAcctType = Account.AccountType.INCOME; // bogus income (obviously)
      if(categoryStr.trim().length() <= 0) {
        categoryStr = securityStr;
      }
    }
    else if(actionStr.equals("ShrsOut")) // make a transfer -- probably shouldn't have brackets.
    {
      hasPrice = false;
      isXfr = true;
      isSharesOut = true;
      // ShrsOut mirrors ShrsIn, with a bogus expense account balancing the shares that leave.
      transferType = InvestTxnType.SELL_XFER;
      xfrAcctType = Account.AccountType.EXPENSE; // bogus expense (obviously)
      if(categoryStr.trim().length() <= 0) {
        categoryStr = securityStr;
      }
    }
    else if(actionStr.equals("IntIncX"))
    {
      amount = -amount;
      qty = -qty;
      isXfr = true;
      isIncome = true;
      hasPrice = false;
      incomeStr = resources.strings().int_inc;
      securityHasNoShares = true;
      // IntIncX and IntInc pick the reinvestment type only when the record carries shares.
      transferType = qty == 0 ? InvestTxnType.DIVIDEND
                              : InvestTxnType.DIVIDEND_REINVEST;
      xfrAcctType = Account.AccountType.BANK;
    }
    else if(actionStr.equals("IntInc"))
    {
      amount = -amount;
      qty = -qty;
      isIncome = true;
      hasPrice = false;
      incomeStr = resources.strings().int_inc;
      securityHasNoShares = true;
      transferType = qty == 0 ? InvestTxnType.DIVIDEND
                              : InvestTxnType.DIVIDEND_REINVEST;
    }
    else if(actionStr.equals("MiscInc"))
    {
      if(!securityStr.equals("")) {
        amount = -amount;
        qty = -qty;
        isIncome = true;
        if(!categoryStr.equals(""))
        {
          // Only the text after the first underscore names the income account, e.g. "abc_def"
          // gives "def".
          int index = categoryStr.indexOf('_');
          if(index >= 0)
          {
            categoryStr = categoryStr.substring(index + 1);
          }
          incomeStr = categoryStr;
        }
        else
        {
          incomeStr = resources.strings().misc_inc;
        }
        securityHasNoShares = true;
        hasPrice = false;
        transferType = InvestTxnType.MISCINC;
      } else {
        amount = -amount;
        qty = -qty;
        isIncome = true;
        hasSecurity = false;
        hasPrice = false;
        // categoryStr = already has the income category here
        incomeStr = categoryStr;
        transferType = InvestTxnType.BANK;
      }
    }
    else if(actionStr.equals("MargInt"))
    {
      isExpense = true;
      hasSecurity = false;
      hasPrice = false;
      // categoryStr = already has the expense category here
      incomeStr = categoryStr;
      transferType = InvestTxnType.BANK;
    }
    else if(actionStr.equals("MiscExp"))
    {
      if(!securityStr.equals("")) {
        isExpense = true;
        if(!categoryStr.equals(""))
        {
          int index = categoryStr.indexOf('_');
          if(index >= 0)
          {
            categoryStr = categoryStr.substring(index + 1);
          }
          incomeStr = categoryStr;
        }
        else
        {
          incomeStr = resources.strings().misc_exp;
        }
        securityHasNoShares = true;
        hasPrice = false;
        transferType = InvestTxnType.MISCEXP;
      } else {
        isExpense = true;
        hasSecurity = false;
        hasPrice = false;
        // categoryStr = already has the expense category here
        incomeStr = categoryStr;
        transferType = InvestTxnType.BANK;
      }
    }
    else if(actionStr.equals("StkSplit"))
    {
      if(securityStr != null && securityStr.trim().length() > 0) {
        // A stock split changes the security's currency only and produces no transaction. Records
        // with no security name are ignored.
        this.addStockSplitInt(account, securityStr, dateInt, price, qty);
      }
      return null;
    } 
    else 
    { // unknown
      // Unknown actions become a cash transfer to the L account with no security split.
      isXfr = true;
      hasSecurity = false;
      transferType = InvestTxnType.BANK;
    }
    
    // The payee falls back from P to M to a single space, so it is never empty.
    String payeeField = memoStr;
    if(payeeField.length() <= 0) {
       payeeField = descStr;
    }
    if(payeeField.length() <= 0) {
      payeeField = " ";
    }
    ParentTxn txn = ParentTxn.makeParentTxn(book, dateInt, dateInt,
                                            Util.convertIntDateToLong(dateInt).getTime()+counter,
                                            actionStr, account, payeeField,
                                            (memoStr + "\n" + descStr).trim(), -1,
                                            status);
    
    // The raw action text is kept on the transaction next to the session tag.
    txn.setParameter("qif_invst_action", actionStr);
    txn.setParameter("qif_sn", this.sessionID);

    if(commission != 0)
    {
      // A nonzero commission becomes its own expense split of -commission, matched by name and
      // type, using the name from setCommissionAcctStr.
      Account commissionAcct = addNewAccount(commissionStr, currency, rootAccount, "",
                                             Account.AccountType.EXPENSE, false,
                                             account.getUUID());
      SplitTxn split = SplitTxn.makeSplitTxn(txn, -commission, 1.0, commissionAcct, "", -1, status);
      txn.addSplit(split);
      TxnUtil.setCommissionPart(split);
    }
    
    if(isIncome)
    {
      // Income goes to an income account named by incomeStr, with a split of -amount and a memo
      // built from action, security, memo and description.
      Account incAccount = addNewAccount(incomeStr, currency, rootAccount, "",
                                         Account.AccountType.INCOME, false,
                                         account.getUUID());
      CurrencyType incCurrency = incAccount.getCurrencyType();
      double incRate = CurrencyUtil.getRawRate(currency, incCurrency);
      SplitTxn split = SplitTxn.makeSplitTxn(txn, -amount, incRate, incAccount, 
                                          (actionStr + " " + securityStr + " " + memoStr + " " + descStr).trim(),
                                            -1, status);
      txn.addSplit(split);
      TxnUtil.setIncomePart(split);
    }
    if(isExpense)
    {
      // Expenses use the same name field as income but an EXPENSE account, again with a split of
      // -amount.
      Account expAccount = addNewAccount(incomeStr, currency, rootAccount, "",
                                         Account.AccountType.EXPENSE, false,
                                         account.getUUID());
      CurrencyType expCurrency = expAccount.getCurrencyType();
      double expRate = CurrencyUtil.getRawRate(currency, expCurrency);
      SplitTxn split = SplitTxn.makeSplitTxn(txn, -amount, expRate, expAccount, 
                                          (actionStr + " " + securityStr + " " + memoStr + " " + descStr).trim(),
                                           -1, status);
      txn.addSplit(split);
      TxnUtil.setExpensePart(split);
    }
    if(isXfr)
    {
      if(DEBUG) {
        System.err.println(">>>>transferring "+amount);
      }

      // Transfers match by name only, so an existing account of any type with that name is reused.
      Account xfrAcct = addNewAccount(categoryStr, currency, rootAccount, "",
                    xfrAcctType, true, account.getUUID());
      CurrencyType xfrCurrency = xfrAcct.getCurrencyType();
      
      int multiplier = 1;
      if(isSharesOut || isSharesIn)
      {
        // For share moves the transfer value is recomputed as price × shares in the transfer
        // account's currency units, and the sign is flipped.
        amount = xfrCurrency.getLongValue(price*qty);
        multiplier = -1;
      }
      else if(isSellXfr || isBuyXfr)
      {
        multiplier = -1;
      }
      double xfrRate = CurrencyUtil.getRawRate(currency, xfrCurrency);
      // The split takes the amount in the working currency and, as a second amount, amount ×
      // multiplier × xfrRate rounded.
      SplitTxn split = SplitTxn.makeSplitTxn(txn,
                                             amount * multiplier,
                                             Math.round(amount * multiplier * xfrRate),
                                             xfrRate, xfrAcct, memoStr.trim(), -1,
                                             status);
      txn.addSplit(split);
      TxnUtil.setXfrPart(split);
    }
    if(hasSecurity) {
      
      Account securityAcct = addSecurityAccount(account, securityStr, price);
      CurrencyType secCurr = securityAcct.getCurrencyType();
      
      if(price == 0) {
        price = 0.0001;
      }
      
      // For ShrsOut the cash value is price × shares scaled by the difference in decimal places.
      // Example: 4 decimals for the security, 2 for the currency, qty 10 and price 5 give 5 × 10 ×
      // 100 = 5000.
      if(isSharesOut) {
        amount = Math.round(price * (qty * Math.pow(10, (secCurr.getDecimalPlaces()-currency.getDecimalPlaces()))));
      }
      
      if(price == 0) {
        price = CurrencyUtil.getRawRate(secCurr, currency);
      } else {
        price = CurrencyUtil.getRawRate(secCurr, currency, 1/price);
      }
      // Commission is added into the security split. A Buy of -5000 with commission 100 gives
      // -4900, so the security split records 4900.
      amount += commission;
      
      long numShares = 0;
      numShares = secCurr.getLongValue(qty);
      // The share count is given the same sign as the amount, so shares and cash move together.
      if((amount < 0 && numShares > 0) || (amount > 0 && numShares < 0))
      {
        numShares = -numShares;
      }
      
      if(securityHasNoShares) {
        amount = 0;
        numShares = 0;
      }
      
      SplitTxn split = SplitTxn.makeSplitTxn(txn, -amount, -numShares, price, securityAcct, securityStr, -1, status);
      txn.addSplit(split);
      TxnUtil.setSecurityPart(split);
      
      if(hasPrice && price != 0)
      {
        long longDate = Util.convertIntDateToLong(dateInt).getTime();
        List<CurrencySnapshot> history = secCurr.getSnapshots();
        // The newest snapshot date is taken as the later of the first and last entries, which
        // works whichever way the list is ordered.
        int maxHistoryDate = history.size() <= 0 ? 0 : Math.max(history.get(0).getDateInt(), history.get(history.size()-1).getDateInt());
        
        // The current rate moves only when this record is later than every snapshot and than
        // price_date; the snapshot for the record's date is written either way.
        if(maxHistoryDate < dateInt && secCurr.getLongParameter("price_date", 0) < longDate)
        {
          secCurr.setRate(price, currency);
          secCurr.setParameter("price_date", longDate);
        }
        
        secCurr.setSnapshotInt(dateInt, price).syncItem();
      }
      
      // a dividend that still moves cash or shares through the security is a reinvestment
      if((transferType != InvestTxnType.DIVIDEND
         && transferType != InvestTxnType.DIVIDENDXFR) || (amount == 0 && numShares == 0))
      {
        // do nothing for now
      }
      else
      {
        transferType = InvestTxnType.DIVIDEND_REINVEST;
        txn.setParameter("reinvest", true);
      }
    }
    if(transferType != null)
    {
      txn.setInvestTxnType(transferType);
    }
    if(!accountsOnly) 
    {
      eliminateDuplicatesAndAddTxn(txn, possibleDuplicate, txnSet);
    }
    return txn;
  }
  
  /**
   * Reads "!Type:Security" records: N name, S ticker, T security type. A currency is created only
   * when none is found by ticker, by "^"+ticker, or by a case-insensitive match of its name
   * against the ticker or the record name.
   */
  private String readSecurityRegister(BufferedReader in) throws Exception 
  {
    TxnEntry qifTxn = null;
    String line = in.readLine();
    
    /**
     * This code just adds in the currencies that are seen as securities, however,
     * we can't actually get any prices.
     */
    while((qifTxn = readTxn(in, line)) != null)
    {
      String nameStr = qifTxn.getRecord("N");
      String tickerStr = qifTxn.getRecord("S");
      String typeStr = qifTxn.getRecord("T");
      // A "Market Index" entry is skipped, and the rest of the section is read.
      if(typeStr.equals("Market Index"))
      {
        line = in.readLine();
        continue;
      }
      
      boolean hasCurrency = false;

      if(!tickerStr.equals(""))
      {
        CurrencyType ctype = currencyTable.getCurrencyByTickerSymbol(tickerStr);
        if(ctype == null)
          ctype = currencyTable.getCurrencyByTickerSymbol("^"+tickerStr);
        if(ctype == null)
        {
          for(CurrencyType curr : currencyTable)
          {
            if(curr.getName().equalsIgnoreCase(tickerStr) ||
               curr.getName().equalsIgnoreCase(nameStr))
            {
              ctype = curr;
              break;
            }
          }
        }
        
        if(ctype != null)
        {
          hasCurrency = true;
        }
      }
      else
      {
        // Without a ticker, only an exact name lookup is tried.
        CurrencyType ctype = currencyTable.getCurrencyByName(nameStr);
        if(ctype != null)
        {
          hasCurrency = true;
        }
      }
      if(!hasCurrency)
      {
        // New securities get the ID "^"+ticker; the T text is stored as "sec_type", which
        // addSecurityAccount later reads to choose the security type.
        CurrencyType newCurr = Legacy.makeCurrencyType(-1, "^" + tickerStr, nameStr,
                  100,   4, "", tickerStr+resources.strings().sec_shares,
                  tickerStr,
                  Util.getStrippedDateInt(), CurrencyType.Type.SECURITY,
                  currencyTable);
        currencyTable.addCurrencyType(newCurr);
        newCurr.setParameter("sec_type", typeStr);
      }
      
      line = in.readLine();
      
    }
    
    return line;
  }
  
  private static SplitTxn [] matchSplits = new SplitTxn[15];
  private static long[] splitAmts = new long[15];
  
  private static final void matchSplits(ParentTxn txn, TxnSet txnSet)
  {
    Account account = txn.getAccount();
    int dt = txn.getDateInt();
    
    int splitCount = txn.getSplitCount();
    if(matchSplits.length < txn.getSplitCount())
    {
      matchSplits = new SplitTxn[splitCount+5];
      splitAmts = new long[matchSplits.length];
    }
    
    for(int i = splitCount-1; i >= 0; i--)
    {
      matchSplits[i] = txn.getSplit(i);
      splitAmts[i] = matchSplits[i].getParentAmount();
    }
    
    TxnSet allTxns = account.getBook().getTransactionSet().getAllTxns();
    for (AbstractTxn atxn : allTxns)
    {
      if(atxn.getDateInt() == dt && (atxn.getAccount() == account) &&
         ((atxn.getParentTxn().getSplitCount() == 1) &&
          (atxn.getClass()==SplitTxn.class)))
      {
        for(int i = splitAmts.length-1; i >= 0; i--)
        {
          if(atxn.getValue() == -splitAmts[i] && 
             atxn.getParentTxn().getAccount() == matchSplits[i].getAccount())
          {
            matchSplits[i].setStatus(atxn.getStatus());
            account.getBook().getTransactionSet().removeTxn(atxn.getParentTxn());
            return;
          }
        }
      }
    }
  }
  
  /**
   * Reused across matchTransaction calls and emptied at the start of each.
   */
  private final TxnSet candidates = new TxnSet();
  
  // try to match the given txn with an existing txn in txnSet, either by check
  // number or by date window and value. A matched txn is removed from txnSet.
  private AbstractTxn matchTransaction(TxnSet txnSet, ParentTxn txn2Match, Account account)
  {
    
    if(DEBUG)
      System.err.println("  - filtering by checknum...");
    
    int txnDate = txn2Match.getDateInt();
    txn2Match.getValue();
    boolean isParent = (txn2Match.getClass() == ParentTxn.class);
    // A check number counts only when it is non-empty and all digits; "1042" counts, "EFT" does
    // not.
    String chNum = txn2Match.getCheckNumber().trim();
    boolean hasCheckNum = chNum.length() > 0;
    for(int i = 0; i < chNum.length(); i++)
    {
      char ch = chNum.charAt(i);
      if(!(ch >= '0' && ch <= '9'))
      {
        hasCheckNum = false;
        break;
      }
    }

    if(DEBUG)
      System.err.println("  - filtering by date, status, and check#");
    
    candidates.removeAllTxns();
    for(int i = 0; i < txnSet.getSize(); i++)
    {
      AbstractTxn txn = txnSet.getTxnAt(i);
      
      int daysBetween = Util.calculateDaysBetween(txn.getDateInt(), txnDate);
      
      // Candidates must satisfy -late ≤ daysBetween ≤ early. In import mode 1 an existing
      // transaction from 90 days one way up to 2 days the other qualifies.
      if(! ((daysBetween <= this.earlyDateMatchWindow) && (daysBetween >= -this.lateDateMatchWindow)))
      {
        continue;
      }
      
      if(hasCheckNum)
      {
        // With a check number, the first entry in the window with the same number is removed from
        // the pool and returned at once.
        if(txn.getCheckNumber().trim().equals(chNum))
        {
          txnSet.removeTxn(txn);
          return txn;
        }
      }
      else
      {
        // Without a check number, existing parent transactions that have an all-digit check number
        // are excluded from the candidates.
        if(txn.getClass() == ParentTxn.class &&
           isParent)
        {
          String chNum2 = txn.getCheckNumber().trim();
          boolean hasCheckNum2 = chNum2.length() > 0;
          for(int j = 0; j < chNum2.length(); j++)
          {
            char ch = chNum2.charAt(j);
            if(!(ch >= '0' && ch <= '9'))
            {
              hasCheckNum2 = false;
              break;
            }
          }
          if(hasCheckNum2)
          {
            continue;
          }
        }
        candidates.addTxn(txn);
      }
    }
    
    if(hasCheckNum)
    {
      if(DEBUG)
        System.err.println("  - no match, because txn has a check number");
      // A numbered imported transaction is matched by number only; an equal amount without the
      // same number is not accepted.
      return null;
    }
    
    if(DEBUG)
      System.err.println("  - "+candidates.getSize()+" possible matches, filtering by value...");
    
    // match by amount now. Make sure candidate txns are
    // removed from their txn set
    for(int i = 0; i < candidates.getSize(); i++)
    {
      AbstractTxn txn = candidates.getTxnAt(i);
      // Candidates whose value differs from the imported value are removed; the index steps back
      // so the next entry is not skipped.
      if(txn.getValue() != txn2Match.getValue())
      {
        candidates.removeTxnAt(i);
        i--;
      }
    }
    
    if(candidates.getSize() > 0)
    {
      // The first remaining candidate in pool order wins and is removed from the pool.
      AbstractTxn tmpTxn = candidates.getTxnAt(0);
      txnSet.removeTxn(tmpTxn);
      return tmpTxn;
    }
    
    return null;
  }
  
  /**
   * Add a security account as a subaccount of the given parent account.
   * If the security already exists, then NO duplicate account will be created.
   * If the security already exists in the currency table, then the existing
   * security in the currency table will not be duplicated, but a new subaccount
   * will still be created.
   */
  private Account addSecurityAccount(Account parent, String securityStr, double price)
  {
    // An empty security name matches an unnamed security sub-account; otherwise the names are
    // compared trimmed and ignoring case.
    boolean noSecurityID = securityStr == null || securityStr.trim().length()<=0;
    Account secAcct = null;
    String matchStr = securityStr.trim().toUpperCase();
    for(int i = 0; i < parent.getSubAccountCount(); i++)
    {
      Account subAcct = parent.getSubAccount(i);
      if(subAcct.getAccountType() == Account.AccountType.SECURITY)
      {
        if((noSecurityID && (subAcct.getAccountName().trim().length() <= 0)) ||
           (!noSecurityID && subAcct.getAccountName().trim().equalsIgnoreCase(matchStr)))
        {
          secAcct = subAcct;
          break;
        }
      }
    }
    
    if(secAcct == null)
    {
      CurrencyType secCurr = null;
      
      String currID = "^"+securityStr;
      // Before creating a security, an existing currency is looked up by ID "^"+name, then by
      // case-insensitive name.
      secCurr = currencyTable.getCurrencyByIDString(currID);
      if(secCurr == null)
      {
        for(CurrencyType curr : currencyTable) {
          if(curr.getName().equalsIgnoreCase(securityStr))
          {
            secCurr = curr;
            break;
          }
        }
      }
      
      if(secCurr == null) {
        // A new security currency gets a unique ID derived from "^"+name. A price of 0 becomes
        // 0.0001, so the starting rate 1/price is 10000.
        secCurr = Legacy.makeCurrencyType(-1, currencyTable.getUniqueCurrId(currID), securityStr, 1.0, 4,
          "", (securityStr+" "+resources.strings().sec_shares).trim(), "", Util.getStrippedDateInt(), CurrencyType.Type.SECURITY,
          currencyTable);
        if(price == 0) {
          price = 0.0001;
        }
        secCurr.setRate(1/price, secCurr.getRelativeCurrency());
        currencyTable.addCurrencyType(secCurr);
      } else {
          // An existing currency is given the unique ID derived from "^"+name. Its rate is set
          // only when it has neither snapshots nor a price_date.
          secCurr.setIDString(currencyTable.getUniqueCurrId(currID));
          if(price == 0) {
            price = 0.0001;
          }
          if(secCurr.getSnapshots().size()==0 && secCurr.getLongParameter("price_date", 0)<=0){
            secCurr.setRate(1/price, parent.getCurrencyType());
          }
      }
      
      secAcct = Legacy.makeAccount(book, securityStr, -1,
                                   Account.AccountType.SECURITY, secCurr,
                                   null, null, parent, 0);

      // stock, mutual fund, bond..?
      String typeString = secCurr.getParameter("sec_type");
      // sec_type from the security section picks the type: "Bond", "CD" and "Mutual Fund" are
      // mapped, and anything else, including a missing value, gives DEFAULT.
      if(typeString == null) typeString = "Stock";
      if(typeString.equals("Bond"))
        secAcct.setSecurityType(SecurityType.BOND);
      else if(typeString.equals("CD")){
        secAcct.setSecurityType(SecurityType.CD);
      }
      else if(typeString.equals("Mutual Fund"))
        secAcct.setSecurityType(SecurityType.MUTUAL);
      else
        secAcct.setSecurityType(SecurityType.DEFAULT);
      
      secAcct.syncItem();
    }
    
    return secAcct;
  }
  
  private boolean addStockSplitInt(Account account, String accountName, int dateInt,
                                   double price, double ratio)
  {
    // the QIF split ratio is stored multiplied by ten
    double newRatio = ratio/10d;
    // The Q value arrives here as ratio, so Q 20 gives a split ratio of 2.0.
    Account secAcct = addSecurityAccount(account, accountName, price);
    CurrencyType secCurr = secAcct.getCurrencyType();
    boolean foundSplit = false;
    // A split already recorded on the same date with the same ratio is not added again, so
    // re-importing a file does not apply it twice.
    for(CurrencySplit split : secCurr.getSplits())
    {
      if(split != null && split.getDateInt() == dateInt && split.getSplitRatio() == newRatio)
      {
        foundSplit = true;
        break;
      }
    }
    
    if(!foundSplit)
    {
      // A new split also resets the current rate and that date's snapshot to 1/price against the
      // investment account's currency, then fires one table-changed notification.
      secCurr.addStockSplitInt(dateInt, newRatio, -1, -1).syncItem();
      if(price == 0)
        price = 0.0001;
      CurrencyType investCurrency = account.getCurrencyType();
      secCurr.setRate(1/price, investCurrency);
      CurrencySnapshot snapshot = secCurr.setSnapshotInt(dateInt, 1/price, investCurrency);
      if(snapshot != null)
        snapshot.syncItem();
      currencyTable.fireCurrencyTableModified();
    }
    
    return true;
  }
  
  /**
   * Finds or creates the account path given by a colon-separated name, one level per call.
   * Example: "Auto:Fuel" finds or creates "Auto" under the parent, then recurses for "Fuel" under
   * it. Every level gets the same type and currency.
   */
  private Account addNewAccount(String accountName, CurrencyType currencyType,
                                Account parentAccount, String description,
                                Account.AccountType accountType, boolean lenientMatch, String currAccountId)
                         throws Exception
  {
    // A leading colon is dropped only at the root, so ":Taxes:Fed" is read as "Taxes:Fed".
    if(accountName.indexOf(':') == 0 && parentAccount.getAccountType() == Account.AccountType.ROOT)
    {
      accountName = accountName.substring(1);
    }
    int colIndex = accountName.indexOf(':');
    String restOfAcctName;
    String thisAcctName;
    if(colIndex >= 0)
    {
      restOfAcctName = accountName.substring(colIndex + 1);
      thisAcctName = accountName.substring(0, colIndex);
    }
    else
    {
      restOfAcctName = null;
      thisAcctName = accountName;
    }
    
    Account newAccount = null;
    
    Account subAcct;
    for(int i = 0; i < parentAccount.getSubAccountCount(); i++)
    {
      subAcct = parentAccount.getSubAccount(i);
      // Lenient matching reuses any sub-account with the same name ignoring case; strict matching
      // also requires the same type.
      if((lenientMatch && subAcct.getAccountName().equalsIgnoreCase(thisAcctName)) ||
         (subAcct.getAccountType() == accountType &&
          subAcct.getAccountName().equalsIgnoreCase(thisAcctName)))
      {
        newAccount = subAcct;
        break;
      }
    }
    
    if(newAccount == null)
    {
      newAccount = Legacy.makeAccount(book, accountType.code(), thisAcctName, currencyType, parentAccount);
      // The description becomes the bank name of new bank accounts and the description of new
      // investment accounts; other types ignore it.
      if(newAccount.getAccountType() == Account.AccountType.BANK)
      {
        newAccount.setBankName(description);
      }
      else if(newAccount.getAccountType() == Account.AccountType.INVESTMENT)
      {
        newAccount.setAccountDescription(description);
      }
      newAccount.syncItem();
    }
    
    if(restOfAcctName != null)
    {
      return addNewAccount(restOfAcctName, currencyType, newAccount, description, accountType, lenientMatch,
        currAccountId);
    }
    else
    {
      // If the leaf resolves to the account being imported into, the name is retried with "X"
      // appended as an INCOME account. A category naming "Checking" while importing into Checking
      // thus goes to "CheckingX".
      if(currAccountId != null && newAccount.getUUID().equals(currAccountId)
         && !thisAcctName.endsWith("X"))
      {
        return addNewAccount(thisAcctName+"X", currencyType, parentAccount, description, Account.AccountType.INCOME, lenientMatch, currAccountId);
      }
      return newAccount;
    }
  }
  
  StringBuffer valueForKeyBuf = new StringBuffer();
  
  private String getValueForKey(String key, Vector lines)
  {
    
    valueForKeyBuf.setLength(0);
    
    for(int i = 0; i < lines.size(); i++)
    {
      String line = (String)lines.elementAt(i);
      if(line.startsWith(key))
      {
        valueForKeyBuf.append("\n");
        valueForKeyBuf.append(line);
      }
    }
    return valueForKeyBuf.toString();
  }
  
  /**
   * Skips lines until one starts with "!" or, ignoring case, with TYPE:, ACCOUNT, OPTION:,
   * AUTOSWITCH or CLEAR:, and returns it. Returns null at end of file.
   */
  private String readUpToSectionStart(BufferedReader in) throws Exception
  {
    String line = "";
    while(line != null)
    {
      line = in.readLine();
      if(line == null)
      {
        return null;
      }
      else if(line.startsWith("!"))
      {
        return line;
      }
      else if(line.toUpperCase().startsWith("TYPE:") ||
              line.toUpperCase().startsWith("ACCOUNT") ||
              line.toUpperCase().startsWith("OPTION:") ||
              line.toUpperCase().startsWith("AUTOSWITCH") ||
              line.toUpperCase().startsWith("CLEAR:"))
      {
        return line;
      }
    }
    return line;
  }
  
  /*
   * QIF Transactions: take form like this:
   *
    C (cleared status) = X (reconciling) | * (cleared) | blank
    D (date) = 9/28/96 | 28-Sep-96 | 9.28.96
    T (amount) = 500.0 | -500.0
    M (memo)
    N (check #)
    P (payee)
    L (category) = Income | :Taxes:Fed | CR Purch | Transfer Acct | :Div Inc
    MEMORIZED TXN
    D (date) = same as above
    T (amount) = same as above
    P (payee) = same as above
    K (transaction type) = PO | C | ...
    INVESTMENT TXN
    D (date) = same as above
    N (activity) = Buy | BuyX | CGLongX | Sell | SellX | RtrnCap | IntInc | MiscInc
    M (memo)
    Y (security)
    I (price per share) = 50.0
    Q (number of shares) = 1.0
    T (amount of transaction) = 50.0
    O (commission) = 0.0
    L (transaction account)
    
    MEMORIZED INVESTMENT TXN    
    D (date) = same as above
    T (amount) = same as above
    P (payee) = same as above
    K (action) = "Buy"
 * 
 */
  TxnEntry readTxn(BufferedReader in, String line) throws Exception
  {
    // Collects the non-blank lines of one record, starting with the given line, up to and
    // including the "^" line, which is consumed. Returns null when the given line already starts a
    // section or ends a record, or when only blank lines remain before end of file.
    if(line != null && (line.startsWith("^") || line.startsWith("!")))
    {
      return null;
    }
    
    TxnEntry txn = null;
    while(line != null && !line.startsWith("^"))
    {
      if(line.trim().length() > 0)
      {
        if(txn == null)
        {
          txn = new TxnEntry();
        }
        
        txn.takeLine(line);
      }
      line = in.readLine();
    }
    
    return txn;
  }

  private final boolean descriptionMatches(AbstractTxn txn1, AbstractTxn txn2,
                                           boolean exact)
  {
    // short cut
    if((txn1.getAccount().getAccountType() == Account.AccountType.INVESTMENT) ||
       (txn2.getAccount().getAccountType() == Account.AccountType.INVESTMENT))
    {
      return true;
    }
    
    String desc1 = txn1.getDescription();
    String desc2 = txn2.getDescription();
    
    if(descriptionMatches(desc1, desc2)) {
      return true;
    }
    
    for(int i = txn1.getOtherTxnCount()-1; i >= 0; i--)
    {
      if(descriptionMatches(txn1.getOtherTxn(i).getDescription(), desc2))
        return true;
    }

    for(int i = txn2.getOtherTxnCount()-1; i >= 0; i--)
    {
      if(descriptionMatches(txn2.getOtherTxn(i).getDescription(), desc1))
        return true;
    }
    
    return false;
  }
  
  private final boolean descriptionMatches(String desc1, String desc2)
  {
    if(desc1.length() == desc2.length())
    {
      if(desc1.equals(desc2))
      {
        return true;
      }
      
      if(desc1.equalsIgnoreCase(desc2))
      {
        return true;
      }
    }
    else if(desc1.length() > 0 && desc2.length() > 0)
    {
      desc1 = desc1.toUpperCase();
      desc2 = desc2.toUpperCase();
      if(desc1.startsWith(desc2) || desc2.startsWith(desc1))
      {
        return true;
      }
    }
    else if(desc1.length() == 0 || desc2.length() == 0)
    {
      // one of the descriptions has no characters -- we will allow this, but with
      // a lower confidence level
      return true;
    }
    return false;
  }

  /**
   * Static buffers shared by every parseQuickenDateInt call; each call resets them first.
   */
  private static Calendar cal = Calendar.getInstance();

  private static String [] fields = new String []{"", "", ""};
  private static int [] intFields = new int []{0, 0, 0};
  private static char [] delim = new char[]{'/','/'};
  /**
   * Returns the date as the int produced by Util.convertCalToInt, or 0 for a year above 2300.
   * Example: "9/28/96" with format 0 gives month 9, day 28 and year 96, which becomes 1996.
   */
  public static int parseQuickenDateInt(String origDate, byte dateFormat)
  {
    String date = origDate.trim();
    // The time is fixed at noon, so only the date fields vary between calls.
    cal.set(Calendar.HOUR_OF_DAY,12);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.SECOND,0);
    fields[0] = "";
    fields[1] = "";
    fields[2] = "";
    intFields[0] = -1;
    intFields[1] = -1;
    intFields[2] = -1;
    delim[0] = '/';
    delim[1] = '/';
    int fieldIdx = 0;
    int MONTH_INDEX = 0;
    int DAY_INDEX = 1;
    int YEAR_INDEX = 2;
    
    if(DEBUG) {
      System.err.println("parsing: "+origDate);
    }
    
    // Leading non-digits are dropped, so quotes or a prefix before the date do not count as a
    // separator.
    while(date.length() > 0)
    {
      char ch = date.charAt(0);
      if(ch >= '0' && ch <= '9') break;
      date = date.substring(1);
    }

    for(int i = 0; (fieldIdx < fields.length) && (i < date.length()); i++)
    {
      char ch = date.charAt(i);
      
      // Spaces are kept inside a field and trimmed later, so "9/ 5/96" still gives day 5.
      if(ch == ' ' || (ch >= '0' && ch <= '9'))
      {
        fields[fieldIdx] = fields[fieldIdx] + String.valueOf(ch);
      }
      else
      {
        // The separators are recorded; automatic detection looks at the first one, so "28.09.96"
        // is read day-first.
        if(fieldIdx < delim.length)
          delim[fieldIdx] = ch;
        fieldIdx++;
      }
    }
    
    switch (dateFormat)
    {
      case 1:
        MONTH_INDEX = 0;
        DAY_INDEX = 1;
        YEAR_INDEX = 2;
        break;
      case 2:
        DAY_INDEX = 0;
        MONTH_INDEX = 1;
        YEAR_INDEX = 2;
        break;
      case 3:
        YEAR_INDEX = 0;
        MONTH_INDEX = 1;
        DAY_INDEX = 2;
        break;
      default:
        if (delim[0]=='.') {
            DAY_INDEX = 0;
            MONTH_INDEX = 1;
            YEAR_INDEX = 2;
        }
        else {
            MONTH_INDEX = 0;
            DAY_INDEX = 1;
            YEAR_INDEX = 2;
        }
        break;
    }

    // With fewer than two separators the digits are split by position. "092896" gives 09, 28, 96;
    // with format 3, "19960928" gives 1996, 09, 28.
    if(fieldIdx < 2)
    {
      // no separators were found, so split the digits by position
      date = fields[0].trim();
      if(date.length() < 8)
      {
        try
        {
          fields[0] = date.substring(0, 2);
          fields[1] = date.substring(2, 4);
          fields[2] = date.substring(4);
        }
        catch (Exception e)
        {
          if(DEBUG) {
            System.err.println("Invalid QIF date: "+date);
          }
        }
      }
      else
      {
        // four digit year
        try
        {
          if(YEAR_INDEX == 0) {
            fields[0] = date.substring(0, 4);
            fields[1] = date.substring(4, 6);
            fields[2] = date.substring(6);
          } else if(YEAR_INDEX == 1) {
            fields[0] = date.substring(0, 2);
            fields[1] = date.substring(2, 6);
            fields[2] = date.substring(6);
          } else {
            fields[0] = date.substring(0, 2);
            fields[1] = date.substring(2, 4);
            fields[2] = date.substring(4);
          }
        }
        catch (Exception e)
        {
          if(DEBUG) {
            System.err.println("Error parsing QIF date: "+date);
            e.printStackTrace(System.err);
          }
          // give up
        }
      }
    }
    
    for(int i = 0; i < fields.length; i++)
    {
      try
      {
        // A field that fails to parse stays -1.
        intFields[i] = Integer.parseInt(fields[i].trim());
      }
      catch (Exception e)
      {
        if(DEBUG) {
          System.err.println("Warning: had trouble parsing field "+i+" ("+fields[i]+") in QIF date: "+origDate
                            +" exception: "+e);
        }
      }

    }
    
    int day, mo, year;
    
    day = intFields[DAY_INDEX];
    mo  = intFields[MONTH_INDEX];
    year = intFields[YEAR_INDEX];
    
    // Fields still -1 are not applied, so the shared calendar keeps whatever value it already held
    // for them.
    if(mo >= 0)
      cal.set(Calendar.MONTH, mo - 1);
    if(day >= 0)
      cal.set(Calendar.DATE, day);

    if(year > 2300)
      return 0;
    
    // Two-digit years pivot at 50: 12 gives 2012 and 96 gives 1996. Years from 1801 to 2300 are
    // kept as they are.
    if(year <= 1800)
    {
      if(year < 50 && year >= 0)
      {
        year += 2000;
      }
      else if(year >= 0)
      {
        year += 1900;
      }
      else
      {
        // With no usable year, the current year is used, minus one when it is before April and the
        // month is after August.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);

        if((cal.get(Calendar.MONTH) < Calendar.APRIL) && mo > 8)
        {
          year--;
        }
      }
    }

    cal.set(Calendar.YEAR, year);
    
    return Util.convertCalToInt(cal);
  }
  
  /**
   * One QIF record: a table of field letter to text, its raw lines, and split entries opened by S
   * lines.
   */
  class TxnEntry
  {
    private ArrayList<TxnEntry> splits = null;
    private Hashtable records = new Hashtable();
    private ArrayList<String> lines = new ArrayList<String>();
    
    
    void setRecord(String recordKey, String val)
    {
      if(!records.contains(recordKey))
        records.put(recordKey, val);
    }
    
    /**
     * A missing field reads as an empty string, so callers can test with equals("") and never get
     * null.
     */
    String getRecord(String recordKey)
    {
      String val = (String)records.get(recordKey);
      return val == null ? "" : val;
    }
    
    boolean hasRecord(String recordKey)
    {
      return records.containsKey(recordKey);
    }
    
    /**
     * Returns the part before any "/", e.g. "Auto:Fuel/Business" gives "Auto:Fuel".
     */
    String getAccount(String recordKey)
    {
      String val = getRecord(recordKey);
      int slashIdx = val.indexOf('/');
      if(slashIdx >= 0)
      {
        val = val.substring(0, slashIdx);
      }
      return val;
    }
    
    /**
     * Returns the part after the first "/", or null when there is no class.
     */
    String getClass(String recordKey)
    {
      String val = getRecord(recordKey);
      int slashIdx = val.indexOf('/');
      
      if(slashIdx < 0)
      {
        return null;
      }
      
      return val.substring(slashIdx + 1);
    }
    
    /**
     * The amount is parsed in the given currency's units using the configured decimal separator.
     */
    long getAmount(String recordKey, CurrencyType curr)
    {
      String val = getRecord(recordKey);
      return curr.parse(val, dec);
    }
    
    double getRate(String recordKey)
    {
      String val = getRecord(recordKey);
      return StringUtils.parseRate(val, dec);
    }
    
    double getRate(String recordKey, double defaultVal)
    {
      String val = getRecord(recordKey);
      return StringUtils.parseRate(val, defaultVal, dec);
    }
    
    /**
     * Values starting with "X" or "CX" give 20, values starting with "*" or "C*" give 30, and
     * anything else, including a missing field, gives 40.
     */
    byte getStatus(String recordKey)
    {
      String val = getRecord(recordKey).trim().toUpperCase();
      // "X" marks a reconciled entry
      if(val.startsWith("X") || val.startsWith("CX"))
      {
        return 20;
      }
      // "*" marks a cleared entry
      if(val.startsWith("*") || val.startsWith("C*"))
      {
        return 30;
      }
      return 40;
    }
    
    int getDateInt(String recordKey)
    {
      return parseQuickenDateInt(getRecord(recordKey), dateFormat);
    }

    int getNumSplits()
    {
      return splits == null ? 0 : splits.size();
    }
    
    TxnEntry getSplit(int i)
    {
      return splits == null ? null : splits.get(i);
    }
    
    String getOriginalLines() {
      StringBuilder sb = new StringBuilder();
      for(String line : lines) {
        sb.append(line).append("\n");
      }
      return sb.toString();
    }

    /**
     * The raw line is kept for getOriginalLines before it is trimmed.
     */
    void takeLine(String line)
    {
      // store the line as encountered for later access
      if(line==null) return;
      lines.add(line);
      
      line = line.trim();
      if(line.length() <= 0) return;

      // The text after the first character is stored under the upper-cased first character as the
      // field key.
      setRecord(line.toUpperCase().substring(0, 1), line.substring(1));

      char key = line.toUpperCase().charAt(0);

      switch (key)
      {
        // $ and E lines are copied onto the most recent split; one that comes before any S line is
        // ignored here.
        case '$':
          if(splits != null && splits.size() > 0)
          {
            splits.get(splits.size()-1).setRecord("$", line.substring(1).trim());
          }
          break;
        case 'S':
          // Each S line opens a new split entry, so the $ and E lines that follow attach to it.
          TxnEntry split = new TxnEntry();
          if(splits == null) {
            splits = new ArrayList<TxnEntry>();
          }
          splits.add(split);
          split.setRecord("S", line.substring(1).trim());
          break;
        case 'E':
          if(splits != null && splits.size() > 0)
          {
            splits.get(splits.size()-1).setRecord("E", line.substring(1).trim());
          }
          break;
        default:
          setRecord(String.valueOf(key), line.substring(1));
          break;
      }
    }
    
    /**
     * Generate a String that represents this txn in a
     * canonical form. The form is generated on the fields in a txn
     * entry and a call to getCanonicalForm on another fundamentally equivalent
     * txn entry (though, not physically equivalent) will generate
     * the very same String.
     * 
     * Note that the splits are listed in-order, rather than sorted,
     * so two transactions which are split into the same categories
     * in the same amounts may still not yield the same canonical
     * form String if they are different in the order that that splits
     * are present.
     */
    String getCanonicalForm() {
      // Keys are sorted, so the Hashtable's iteration order does not change the result and equal
      // records give the same ID.
      StringBuffer sb = new StringBuffer();
      
      String [] keyArray = new String[ records.size() ];
      int i = 0;
      for(Enumeration en = records.keys(); en.hasMoreElements(); i++)
      {
        keyArray[i] = (String)en.nextElement();
      }
      
      StringUtils.sortStringArray(keyArray);
      for(String key : keyArray) {
        sb.append(key).append(" = ").append(records.get(key)).append("; ");
      }
      
      if(splits != null && splits.size() > 0)
      {
        sb.append(" splits:[ ");
        for(i = 0; i < splits.size(); i++)
        {
          if(i != 0)
            sb.append(", ");
          sb.append(splits.get(i));
        }
        sb.append("]");
      }

      return sb.toString();
    }
    
    /**
     * Unlike getCanonicalForm, keys are listed in Hashtable order, so the text is meant for
     * logging rather than comparison.
     */
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      
      for(Enumeration en = records.keys(); en.hasMoreElements();)
      {
        Object key = en.nextElement();
        sb.append(key).append(" = ").append(records.get(key)).append("; ");
      }
      
      if(splits != null && splits.size() > 0)
      {
        sb.append(" splits:[ ");
        for(int i = 0; i < splits.size(); i++)
        {
          if(i != 0)
            sb.append(", ");
          sb.append(splits.get(i));
        }
        sb.append("]");
      }
      
      return sb.toString();
    }
  }
}
