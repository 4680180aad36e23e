package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class that handles importing Quicken data from a QIF file.
 */
public class QIFDataReader2 {
  
  private static final boolean DO_GC           = true;
  private static boolean       DEBUG           = com.pelnovia.apps.md.controller.Main.DEBUG;
  
  private com.zaltaria.pelnovia.model.AccountBook book;
  private Account              rootAccount;
  
  private java.io.File         qifFile;
  private com.pelnovia.apps.md.view.PelnoviaUI ui;
  
  private boolean              autoSwitch = false;
  private byte                 importMode = 0;
  private boolean              accountsOnly      = false;
  private Account          lastAccountRead      = null;
  private Account          accountToImportTo        = null;
  private CurrencyType         currency = null;
  private CurrencyTable      currencyTable = null;
  
  private byte       dateFormat;
  private char                 dec;
  private String               commissionStr = "Commission";
  
  private int                  earlyDateMatchWindow;
  private int                  lateDateMatchWindow;
  private boolean              matchDateExactly = true;
  private String               sessionID = String.valueOf(System.currentTimeMillis());
  private HashMap<String,Account.AccountType> types = new HashMap<String,Account.AccountType>();
  private com.pelnovia.apps.md.view.resources.Resources  resources;
  private Hashtable      updatedAccounts = null;

  /**
   * Constructs a new QIFDataReader
   */
  public QIFDataReader2(AccountBook book, File qifFile, com.pelnovia.apps.md.view.PelnoviaUI ui,
                       char dec, CurrencyType currency,  byte importMode,
                       boolean accountsOnly, byte dateFormat, com.pelnovia.apps.md.view.resources.Resources resources) 
    {        
    this(book, qifFile, ui, dec, currency, null, importMode,
         accountsOnly, dateFormat, resources);
  }

    
    
  /**
   * Constructs a new QIFDataReader. You can use this constructor in order
   * to hard-set the account the records get imported into.
   * @param account
   *   If null, record the last active account set (ie, the account that
   *   the most recent 'register trigger was set for), otherwise all records
   *   are imported into this account.
   */
  public QIFDataReader2(AccountBook book, File qifFile, com.pelnovia.apps.md.view.PelnoviaUI ui,
                       char dec, CurrencyType currency, Account account, 
                       byte importMode, boolean accountsOnly,
                       byte dateFormat, com.pelnovia.apps.md.view.resources.Resources resources) 
    {
        
    this.qifFile = qifFile;
    this.book = book;
    this.rootAccount = book.getRootAccount();
    this.ui = ui;
    this.dec = dec;
    this.currency = currency;
    currencyTable = book.getCurrencies();
    this.accountToImportTo = account;
    this.accountsOnly = accountsOnly;
    this.dateFormat = dateFormat;
    this.resources = resources;

    this.importMode = importMode;
    
    // Import-control mode (1) accepts matches up to 90 days before a transaction and 2 days after.
    // Other modes use 2 days either way.
    if (importMode == 1) {
      this.earlyDateMatchWindow = 90;
      this.lateDateMatchWindow = 2;
    } else {
      this.earlyDateMatchWindow = 2;
      this.lateDateMatchWindow = 2;
    }
    
    // initialize the type map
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
    types.put("MUTUAL", Account.AccountType.INVESTMENT);
    types.put("SECURITY", Account.AccountType.SECURITY);
    types.put("OTH A", Account.AccountType.ASSET);
    types.put("CCARD", Account.AccountType.CREDIT_CARD);
    types.put("OTH L", Account.AccountType.LIABILITY);
  }
  
  
  /**
   * You can change the name of the commission account: we use "Commission"
   * by default.
   */
  public void setCommissionAcctStr(String commissionStr) {
    this.commissionStr = commissionStr;
  }
  
  /**
   * This is the method you call in order to actually execute the file import.
   */
  public void readTransactions(com.pelnovia.apps.md.controller.StatusMonitor monitor) 
    throws Exception
    {
    // The cast to int overflows for files over 2 GB, which only affects the progress estimate.
    int fileSize = (int)qifFile.length();    
    java.io.BufferedReader in = null;
    // A fresh session id tags every transaction of this run with qif_sn.
    sessionID = String.valueOf(System.currentTimeMillis());
    in = new java.io.BufferedReader(
        new java.io.InputStreamReader(
                   new ProgressMonitorInputStream(resources.getString("loading_file"),
                      ui, new FileInputStream(qifFile), fileSize)),10000);
    
    autoSwitch = false;
    lastAccountRead = null;
    
    // The main loop works on one line of lookahead. Every reader returns the first line it did not
    // consume, which starts the next section, or null at end of file.
    String line = in.readLine();
    
    try {
      // Balance recalculation and currency events are held off while many items are written. The
      // finally block turns them back on even if the import fails.
      book.setRecalcBalances(false);
      book.getCurrencies().setFireNotifications(false);
    
      while (line != null) {
        // move to the next record type
        if (DEBUG) System.err.println("QIF Line: "+line);
        line = line.trim();
        if (line.length() <= 0) {
          line = in.readLine();
        }
        else if (line.toUpperCase().startsWith("!TYPE:")||
                 line.toUpperCase().startsWith("TYPE:")) {
          // The text after ':' selects the section reader. An unknown type is read as a bank
          // register under the name "Unknown: <type>".
          String acctTypeStr = line.substring(line.indexOf(':')+1).trim().toUpperCase();
          Account.AccountType acctType = getAccountType(acctTypeStr, true);
        
          if (acctType == Account.AccountType.BANK) {
            line = readBankRegister("Imported Bank Account", in, null);
          } else if (acctType == Account.AccountType.INVESTMENT) {
            line = readInvstRegister("Imported Investment Account", in, null);
          } else if (acctType == Account.AccountType.SECURITY) {
            line = readSecurityRegister(in);
          } else if (acctType == Account.AccountType.CREDIT_CARD) {
            line = readCCRegister("Imported Credit Card Account", in, null);
          } else if (acctType == Account.AccountType.ASSET) {
            line = readAssetRegister("Imported Asset", in, null);
          } else if (acctType == Account.AccountType.LIABILITY) {
            line = readLiabilityRegister("Imported Liability", in, null);
          } else if (acctTypeStr.equals("CASH")) {
            line = readCashRegister("Imported Cash Account", in, null);
          } else if (acctTypeStr.equals("CLASS")) { // not used at the moment
            line = readUpToSectionStart(in);
          } else if (acctTypeStr.equals("CAT")) {
            line = readCategoryDefinitions(in);
          }else if (acctTypeStr.equals("PRICES")) {
            line = readPriceRegister(in);
          } else if (acctTypeStr.equals("MEMORISED")||
                     acctTypeStr.equals("MEMORIZED")||
                     acctTypeStr.equals("INVITEM")||
                     acctTypeStr.equals("TEMPLATE")) {    // not used at the moment
            line = readUpToSectionStart(in);
          } else {
            // use a bank reg for unknown
            line = readBankRegister("Unknown: "+acctTypeStr, in, null);
          }
        }
        else if (line.toUpperCase().startsWith("!ACCOUNT")) {
          line = readAccountDefinitions(in);
        }
        else if (line.toUpperCase().startsWith("!OPTION:")) {
          // With AUTOSWITCH set, lastAccountRead from an Account list carries into the next
          // register. CLEAR drops it.
          if (line.substring(8).trim().toUpperCase().equals("AUTOSWITCH"))
            autoSwitch = true;
          line = in.readLine();
        }
        else if (line.toUpperCase().startsWith("!CLEAR:")) {
          if (line.substring(7).trim().toUpperCase().equals("AUTOSWITCH")) {
            autoSwitch = false;
            lastAccountRead = null;
          }
          line = in.readLine();
        }
        else if (line.toUpperCase().startsWith("D")||line.toUpperCase().startsWith("C")) {
          // if we were given an account, use that as the target
          if (accountToImportTo != null &&
          accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT) {
            line = readInvstRegister("Imported Investment Account", in, line);
          } else {
            // else just default to bank account
            line = readBankRegister("Imported Bank Account", in, line);
          }
        }
          else if (line.startsWith("1")) {
            line = readPriceRegister(in);
          }
        else {
          System.err.println("Unknown section type: "+line);
          line = readUpToSectionStart(in);
        }
      }   // end while
    }  // end try
    finally {
      try {
        in.close();
      } catch (Throwable ex) {
      }      
      // Accounts created during the import are sorted even when the import fails partway through.
      rootAccount.sortAccounts();
      book.setRecalcBalances(true);
      book.getCurrencies().setFireNotifications(true);
    }
  }

  
  /**
   * Reads a list of category definitions from the QIF file and creates
   * the income and expense accounts for them.
   */
   private String readCategoryDefinitions(BufferedReader in) throws Exception {
     String nameStr = "";
     String typeStr = "";
     String descStr = "";
     String taxStr = "";
     String line;
     
     while ((line=in.readLine()) != null) {
       line = line.trim();
       if (line.startsWith("^")||line.startsWith("!")) {
         // Blank records, for example consecutive '^' lines, create nothing.
         if ((nameStr.length() >  0 || typeStr.length() > 0 || descStr.length() > 0)) {
           Account.AccountType acctType = getAccountType(typeStr, false);
           Account newAccount = addNewAccount(nameStr, currency, rootAccount, descStr, acctType, false,-1);
           if (newAccount != null) {
             if (newAccount.getAccountType() == Account.AccountType.INCOME) {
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
         if (line.startsWith("!")) {
           break;
         }
         continue;
       } else if (line.startsWith("D")) {
         descStr = line.substring(1).trim();
       } else if (line.startsWith("N")) {
         nameStr = line.substring(1).trim();
       } else if (line.startsWith("I")) {
         typeStr = line.trim().toUpperCase();         
       } else if (line.startsWith("E")) {
         typeStr = line.trim().toUpperCase();
       } else if (line.startsWith("T")) {
         taxStr = line.trim().toUpperCase();
       }
     
     }
     return line;
   }
   
   /**
    * Reads lines like "TICKER",price,"date" and stores the inverse of each price as a dated
    * snapshot on the currency with that ticker. Lines starting with a digit or '^' are skipped,
    * and so are unknown tickers.
    */
   private String readPriceRegister(BufferedReader in) throws Exception {
     String line = in.readLine();

     // Stops at the '!' line and returns it without consuming it.
     while ((line != null) && (!line.startsWith("!"))) {
       if ((!line.trim().startsWith("^")) && (line.trim().length() > 0) && (!Character.isDigit(line.trim().charAt(0)))) {
         int start = line.indexOf('"');
         int end = line.indexOf('"', start + 1);

         // Assumes a quoted ticker, a price, and then a quoted date. A line without these
         // separators throws StringIndexOutOfBoundsException and aborts the import.
         String tickerStr = line.substring(start + 1, end).trim();

         start = line.indexOf(',', end + 1);
         end = line.indexOf(',', start + 1);

         String priceStr = line.substring(start + 1, end).trim();

         start = line.indexOf('"', end + 1);
         end = line.indexOf('"', start + 1);

         String dateStr = line.substring(start + 1, end).trim();
         // Dates starting with "0/" are treated as empty and skipped.
         if (!dateStr.startsWith("0/")) {
           CurrencyType ctype = null;
           for (CurrencyType curr : this.currencyTable.getAllCurrencies()) {
             if (tickerStr.equals(curr.getTickerSymbol())) {
               ctype = curr;
               break;
             }
           }
           if (ctype != null) {
             int date = parseQuickenDateInt(dateStr, this.dateFormat);
             if (date != 0) {
               ctype.setSnapshotInt(date, 1.0D / StringUtils.parseRate(priceStr, this.dec)).syncItem();
             }
           }
         }
         line = in.readLine();
       } else {
         line = in.readLine();
       }
     }

     return line;
   }
  
   /**
    * Maps a QIF type name to an account type, ignoring case and surrounding space. Unknown or null
    * names give null when strict, and BANK when not.
    */
   private final Account.AccountType getAccountType(String typeStr, boolean strict) {
     if (typeStr == null) {
       return strict ? null : Account.AccountType.BANK;
     }
     typeStr = typeStr.toUpperCase().trim();
     
     Account.AccountType intObj = types.get(typeStr);
     if (intObj == null) {
       return strict ? null : Account.AccountType.BANK;
     }
     return intObj;
   }
  
  /**
   * Each record in an Account list creates or reuses an account. The last one is kept so that a
   * register following it is read into it.
   */
  private String readAccountDefinitions(BufferedReader in) throws Exception {
    TxnEntry qifEntry = null;
    String line = in.readLine();
    String typeStr;
    String nameStr;
    String descStr;
    
    // The line read after each record must be its first data line. A '!' line ends the loop and is
    // returned.
    while ((qifEntry = readBasicTxn(in, line)) != null) {
      typeStr = qifEntry.getRecord("T").toUpperCase();
      nameStr = qifEntry.getAccount("N");
      descStr = qifEntry.getRecord("D");
      
      Account newAccount = null;
      if (DEBUG) System.err.println("Found '"+typeStr+"' account");
      Account.AccountType typeCode = getAccountType(typeStr,false);
      newAccount = addNewAccount(nameStr, currency, rootAccount, descStr, typeCode, false,-1);
        
      // remember the account so that a following register can be read into it
      lastAccountRead = newAccount;
      
      line = in.readLine();
    }
    return line;
  }
 
  private long currentTxnID = -1;
  /**
   * Ids continue from the qif.txn.lastid stored on the root account, which is updated on every
   * call, so they stay unique across imports.
   */
  private synchronized String getNextTxnID() {
    if (currentTxnID == -1)
      currentTxnID = rootAccount.getLongParameter("qif.txn.lastid", 0);
    currentTxnID++;
    rootAccount.setParameter("qif.txn.lastid", currentTxnID);
    return String.valueOf(currentTxnID);
  }
  
  /**
   * The full text of the QIF record becomes the id. Importing the same record twice therefore
   * gives the same id.
   */
  private String getTxnID(BankTxnEntry qifTxn) {
    return qifTxn.getCanonicalForm();
  }
  
  /**
   * Returns the accounts that received downloaded transactions in import-control mode, in no fixed
   * order. Returns an empty array when there are none.
   */
  public synchronized Account[] getUpdatedAccounts() {
    if (updatedAccounts == null) return new Account[0];
    Account[] accts = new Account[updatedAccounts.size()];
    int i = 0;
    for (Enumeration en = updatedAccounts.keys(); en.hasMoreElements(); ) {
      accts[i] = (Account)en.nextElement();
      i++;
    }
    return accts;
  }
  
  private synchronized void setAccountWasUpdated(Account updatedAccount) {
    if (updatedAccounts == null)
      updatedAccounts = new Hashtable();
    updatedAccounts.put(updatedAccount, "");
  }
  
  /**
   * The line argument is passed on, so a headerless first record line already read is kept.
   */
  private String readBankRegister(String accountName, BufferedReader in, String line) throws Exception {
    return readRegister(accountName, in, Account.AccountType.BANK, line);
  }
  
  private String readCCRegister(String accountName, BufferedReader in, String line) throws Exception {
    return readRegister(accountName, in, Account.AccountType.CREDIT_CARD, null);
  }
 
  private String readCashRegister(String accountName, BufferedReader in, String line) throws Exception {
    return readRegister(accountName, in, Account.AccountType.BANK, null);
  }
 
  private String readAssetRegister(String accountName, BufferedReader in, String line) throws Exception {
    return readRegister(accountName, in, Account.AccountType.ASSET, null);
  }
 
  private String readLiabilityRegister(String accountName, BufferedReader in, String line) throws Exception {
    return readRegister(accountName, in, Account.AccountType.LIABILITY, null);
  }
  

  /**
   * Reads bank-style records into one account and returns the first unconsumed line. The target
   * is, in order: the fixed import account, then the last account from an Account list, then a new
   * account of acctType.
   */
  private String readRegister(String accountName, BufferedReader in, Account.AccountType acctType, String firstLine) throws Exception
    {
    Account account = null;
    CurrencyType currency = this.currency;
    
    if (accountToImportTo != null) {
      // investment accounts handled as a special case
      if (accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT) {
        // An investment target routes every register through the investment reader, whatever the
        // section type.
        return readInvstRegister(accountName, in, firstLine);
      // over-ride the arg type with the type of "accountToImportTo" 
      } else {
        account = accountToImportTo;
        currency = account.getCurrencyType();
      }
    }
    // if we do not have an account defined (say if the file had no !type: header),
    // use the last account read
    else if (lastAccountRead != null && lastAccountRead.isRegisterAccount()) {
      account = lastAccountRead;
      currency = account.getCurrencyType();
      // The account from the Account list is used for one register only.
      lastAccountRead = null;
    }

    // if we still don't have an account, make one
    if (account == null) {
      account = Legacy.makeAccount(book, acctType, accountName, currency, rootAccount);
      currency = account.getCurrencyType();
      account.syncItem();
    }
    
    // get a list of transactions so we can filter out the ones we already have
    TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(account);
    // Existing transactions are loaded once, before reading, as the pool for duplicate checks.
    // Matched ones are removed so they can't match twice.
    AccountUtil.sortTransactions(txnSet, 0);
    
    // get the first txn entry
    BankTxnEntry qifTxn = null;
    String line = (firstLine == null ? in.readLine() : firstLine);
    boolean firstTxn = true;
    
    // read each stored txn
    int counter = 0;
    while ((qifTxn=readBankTxn(in,line)) != null) {
      // call gc every 300 txns to reclaim memory and release memory to the OS
      if ((DO_GC) && ((counter++%300)==0)) {
        System.gc();
        System.runFinalization();
        try {
          Thread.currentThread().sleep(200);
        } catch (Throwable t) {}
      }
      line = null;
        
      // if the txn is a duplicate of one we already have, don't import it
      boolean possibleDuplicate = false;

      // get values
      long        amount = qifTxn.getAmount("T", currency);
      int         dateInt = qifTxn.getDateInt("D");
      byte       status = qifTxn.getStatus("C");
      String      payee = qifTxn.getRecord("P");
      String      categoryStr = qifTxn.getAccount("L");
      
      // some transfers have their info in the payee field
      if (qifTxn.hasRecord("L") && (!qifTxn.hasRecord("P"))) {
        payee = categoryStr;
        if (categoryStr.length() > 20) {
          categoryStr = "";
        }
      }

      // create the new transaction
      Account category = null;
      double rate = 1.0;

      ParentTxn txn = ParentTxn.makeParentTxn(book,
                                              dateInt,
                                              dateInt,
                                              Util.convertIntDateToLong(dateInt).getTime()+counter,
                                              qifTxn.getRecord("N"),
                                              account,
                                              qifTxn.getRecord("P"),
                                              qifTxn.getRecord("M"),
                                              -1L,
                                              qifTxn.getStatus("C"));
      txn.setParameter("qif_sn", sessionID);
      // check for no splits first
      if (qifTxn.getNumSplits() <= 0) {
        boolean isTransfer = false;
        // check for special accounts
        if (categoryStr.startsWith("[") && categoryStr.endsWith("]")) {
          // it's a transfer
          categoryStr = categoryStr.substring(1, categoryStr.length()-1).trim();
          possibleDuplicate = true;   // duplicate qif files are very common with xfrs
          isTransfer = true;
        } 
        // create the other account for this txn if the account doesn't exist
        Account acct = addNewAccount(categoryStr, currency, rootAccount, "",
                           isTransfer ? Account.AccountType.BANK :
                               (amount < 0) ? Account.AccountType.EXPENSE : Account.AccountType.INCOME,
                           true,account.getAccountNum());
        CurrencyType secondaryCurrency = acct.getCurrencyType();
        category = acct;
        rate = CurrencyTable.getRawRate(currency, secondaryCurrency, dateInt);
        // add the split
        SplitTxn split = SplitTxn.makeSplitTxn(txn, amount, rate, category,
                                               qifTxn.getRecord("P"), -1, qifTxn.getStatus("C"));
        txn.addSplit(split);
      }
      else { // txn has splits
        long splitTotalVal = 0; // a value used to check if we need an imbalance split
        for (int i=0; i<qifTxn.getNumSplits(); i++) {
          TxnEntry split = qifTxn.getSplit(i);
          // get the amount of the split and add it to the total
          long splitAmount = split.getAmount("$", currency);
          splitTotalVal += splitAmount;

          boolean isTransfer = false;
          String splitCategory = split.getAccount("S");
          // if the split has a [], create a split for the other half of txn
          if (splitCategory.startsWith("[") && splitCategory.endsWith("]")) {
            splitCategory = splitCategory.substring(1, splitCategory.length()-1).trim();
            isTransfer = true;
            possibleDuplicate = true;
          }
          // create account for split if it doesn't exist
          Account splitAcct = addNewAccount(splitCategory, currency, rootAccount, "",
                                  isTransfer ? Account.AccountType.BANK : 
                                      (splitAmount < 0) ? Account.AccountType.EXPENSE : Account.AccountType.INCOME,
                                  true,account.getAccountNum());
          CurrencyType secondaryCurrency = splitAcct.getCurrencyType();
          double srate = CurrencyUtil.getRawRate(currency, secondaryCurrency, dateInt);
          // add the split to the txn
          txn.addSplit(SplitTxn.makeSplitTxn(txn, splitAmount, srate, splitAcct, split.getRecord("E"), -1, status));
        }
        
        //make sure the parent amount is the total value
        if (amount != 0 && splitTotalVal != amount) {
          long adjustAmount = amount - splitTotalVal;
          
          // create split to represent imbalance
          Account adjustAcct = addNewAccount("", currency, rootAccount,"", 
              (adjustAmount < 0) ? Account.AccountType.EXPENSE : Account.AccountType.INCOME,
              true, account.getAccountNum());
          CurrencyType adjustCurrency = adjustAcct.getCurrencyType();
          // This passes the parent rate variable, which is still 1.0 here, as the third argument.
          double adjustRate = CurrencyTable.getRawRate(currency, adjustCurrency, rate);
          txn.addSplit(SplitTxn.makeSplitTxn(txn, adjustAmount, adjustRate, adjustAcct, "", -1, status));
        }
      }
      if (DEBUG) {
        System.err.println("found txn: "+qifTxn);
        System.err.println("    -> "+txn);
      }

      if (!accountsOnly) {
        // Import-control mode does not post transactions. It queues each as a downloaded
        // transaction for the user to accept, and only the built ParentTxn supplies its fields.
        if (importMode == 1) {
          // import control
          OnlineTxnList olTxnList = account.getDownloadedTxns();
          OnlineTxn olTxn = olTxnList.newTxn();
          olTxn.setProtocolType(OnlineTxn.PROTO_TYPE_QIF);
          olTxn.setFITxnId(getTxnID(qifTxn));
          olTxn.setDateInitiatedInt(txn.getDateInt());
          olTxn.setDatePostedInt(txn.getDateInt());
          olTxn.setDateAvailableInt(txn.getDateInt());
          olTxn.setAmount(txn.getValue());
          olTxn.setCheckNum(txn.getCheckNumber());
          olTxn.setMemo(txn.getMemo());
          olTxn.setName(txn.getDescription());
          olTxnList.addNewTxn(olTxn);
          if (DEBUG) System.err.println(">>>> added QIF txn: "+olTxn);
          setAccountWasUpdated(account);
        }
        else {
          // if the txn wasn't a duplicate, import it
          boolean[] splitMatches = new boolean[txn.getSplitCount()];
          for (int i=0; i<splitMatches.length; i++) {
            splitMatches[i] = false;
          }

          TxnSet matchSet = new TxnSet();

          // Only transactions with a bracketed transfer are checked. Matches must be splits
          // already in the account on the same date.
          if (possibleDuplicate && (txnSet != null)) {
            for (AbstractTxn dtxn : txnSet) {
              if ( dateInt == dtxn.getDateInt() 
                    && (dtxn.getClass() == SplitTxn.class)) {
                matchSet.addTxn(dtxn);
              }
            }

            // For a single-split transfer, an existing split that mirrors it (same value, matching
            // description, transfer to the same account) keeps the status of the new side. The new
            // split is then dropped, so nothing is added.
            if (txn.getSplitCount() == 1) {
              Account otherAcct = txn.getOtherTxn(0).getAccount(); 
              for (int i=matchSet.getSize()-1; i >= 0; i--) {
                AbstractTxn dtxn = matchSet.getTxnAt(i);
                // if the txn is a transfer and matches amount and/or description
                if ((dtxn.getValue() == txn.getValue()) 
                    && descriptionMatches(dtxn, txn, true)
                    && (dtxn.isTransferTo(otherAcct))) {
                  splitMatches[0] = true;
                  // remove the existing transaction from the transaction set so that
                  // we can't match it to another one of the splits
                  txnSet.removeTxn(dtxn);
                  // set the status, delete the duplicate txn and remove the split, because
                  // the split is redudant
                  dtxn.setStatus(txn.getOtherTxn(0).getStatus());
                  txn.removeSplit(0);
                  break;
                }
              }
            }
            else if (txn.getSplitCount() > 1) {
              // For multi-split transactions, each existing one-split transfer with a
              // prefix-matching description can absorb one new split. Its whole parent transaction
              // is deleted, and the new split keeps its status.
              for (int i=matchSet.getSize()-1; i >=0; i--) {
                AbstractTxn dtxn = matchSet.getTxnAt(i);
                if ( (dtxn.getParentTxn().getSplitCount() > 1) ||
                     !(dtxn.getDescription().startsWith(txn.getDescription())
                       || txn.getDescription().startsWith(dtxn.getDescription())) ) {
                  continue;
                }
                for (int s=0; s < txn.getSplitCount(); s++) {
                  if (!splitMatches[s]) {
                    SplitTxn split = txn.getSplit(s);
                    if (dtxn.isTransferTo(split.getAccount()) && (dtxn.getValue() == split.getParentAmount())) {
                      // remove the existing transaction from the transaction set
                      // so that we can't match it to another one of the splits
                      split.setStatus(dtxn.getOtherTxn(0).getStatus());
                      book.getTransactionSet().removeTxn(dtxn.getParentTxn());
                      txnSet.removeTxn(dtxn);
                      splitMatches[s] = true;
                    }
                  } // end if
                } // end for
              } // end for
            } // end else
          } //end if (possibleDuplicate)

          // add transaction if necessary
          if (txn.getSplitCount() > 0) {
            book.getTransactionSet().addNewTxn(txn);
          } 
        } // end if (importMode)
      } // end if (!accountOnly) 

      // get the next record
      line = in.readLine();
    } // end while
      
    return line;
  }
   
  /**
   * Reads an investment register into an investment account, creating the
   * account if necessary.
   */
  private String readInvstRegister(String accountName, BufferedReader in, String firstLine)
      throws Exception
  {
    // find out if its a new or exiting acct
    boolean existingAccount = true;
    Account account = null;
    if (this.accountToImportTo != null &&
        accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT) {
      account = accountToImportTo;
      // This assigns the currency field, so later registers and created accounts in this reader
      // use the target's currency.
      currency = account.getCurrencyType();
      // The fixed investment target is used for the first register only. Later registers fall back
      // to the last account from an Account list or a new account.
      accountToImportTo = null;
    } else {
      if (lastAccountRead != null && 
          lastAccountRead.getAccountType() == Account.AccountType.INVESTMENT) {
        account = lastAccountRead;
        lastAccountRead = null;
      }
    }

    // create the account if necessary
    if (account == null) {
      existingAccount = false;
      account =  Legacy.makeInvestmentAccount(book, accountName, -1, currency, null, null, 
                                              rootAccount, 0L);
      account.syncItem();
    }

    if (DEBUG) System.err.println("reading investment transactions into "+account);
    
    // get all the transactions to compare against when filtering out dupes
    CurrencyType currency = account.getCurrencyType();
    TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(account);
    AccountUtil.sortTransactions(txnSet, 0);

    TxnEntry qifTxn = null;
    String line = (firstLine != null) ? firstLine : in.readLine();

    // read each txn
    int counter = 0;
    while ((qifTxn=readBasicTxn(in,line)) != null) {
      // gc every 200 records to reclaim mem and release to OS
      if (DO_GC && ((counter++%200)==0)) {
        System.gc();
        System.runFinalization();
        try {
          Thread.currentThread().sleep(200);
        } catch (Throwable t) {}
      }
      if (DEBUG) System.err.println("Read QIF Txn: "+qifTxn);

      // txn values
      int         dateInt = qifTxn.getDateInt("D");
      String      categoryStr = qifTxn.getAccount("L");
      String      actionStr = qifTxn.getRecord("N");
      String      memoStr = qifTxn.getRecord("P");
      String      securityStr = qifTxn.getRecord("Y");
      String      descStr = qifTxn.getRecord("M");
      double      price = qifTxn.getRate("I");
      double      qty = qifTxn.getRate("Q");
      long      commission = qifTxn.getAmount("O", currency);
      // Some exporters write the amount under '$' and others under T. '$' wins when it is
      // non-zero.
      long      amount = qifTxn.getAmount("$", currency);
      if (amount == 0) {
        amount = qifTxn.getAmount("T", currency);
      }
      byte       status = qifTxn.getStatus("C");

      boolean isTransfer = false;
      boolean possibleDuplicate = false;
      boolean hasBrackets = false;

      // check for [] around transfer acct
      if (categoryStr.startsWith("[") && categoryStr.endsWith("]")) {
        categoryStr = categoryStr.substring(1, categoryStr.length()-1).trim();
        possibleDuplicate = true;   // duplicate qif files are very common with xfrs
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
      Account.AccountType xfrAcctType = Account.AccountType.BANK;  // most commonly a bank acct 
      boolean securityHasNoShares = false;
      String transferType = null;

      // process the txn differently depending on the action
      if (actionStr.equals("Buy")) { 
          // Buy-type actions negate the amount and quantity so that the sign flip on the security
          // split below comes out right.
          amount = -amount;
          qty = -qty;
        transferType = "xfrtp_buysell";
      } else if (actionStr.equals("Sell")) {
          transferType = "xfrtp_buysell";
      } else if (actionStr.equals("BuyX")) {
          amount = -amount;
          qty = -qty;
        // A BuyX that transfers from its own account would be a self-transfer. It is booked
        // instead against an income account named from the security and the shares-in resource
        // text.
        if (hasBrackets && categoryStr.equals(account.getAccountName())) {
          xfrAcctType = Account.AccountType.INCOME;
          categoryStr = securityStr+" "+resources.getString("sec_shares_in");
        }
        isXfr = true;
        isBuyXfr = true;
        transferType = "xfrtp_buysellxfr";
      } else if (actionStr.equals("SellX")) {
        isSellXfr = true;
        isXfr = true;
        transferType = "xfrtp_buysellxfr";
      } else if (actionStr.equals("XOut")) { // xfr shares out
          amount = -amount;
          qty = -qty;
        isXfr = true;
        if (!memoStr.equals("")) {
          securityStr = memoStr;
        }
        transferType = "xfrtp_bank";
        hasSecurity = false;
      } else if (actionStr.equals("XIn")) { // xfr shares in
        // special case multicurrency, where an inv acct has opening balance
        // of a bank acct.
        if (memoStr.equals("Opening Balance")) {
          account.setStartBalance(amount);
          account.setAccountName(categoryStr);
          line = in.readLine();
          continue;
        }
          // The first real record of a newly created account (counter is 1 after the GC step) that
          // transfers from a bracketed account which is unknown or not a register sets the start
          // balance and takes that account's name instead.
          if ((counter==1)&&hasBrackets&&!existingAccount) {
              Account nameCheck = rootAccount.getAccountByName(categoryStr);
              if (nameCheck == null) {
                  account.setStartBalance(amount);
                  account.setAccountName(categoryStr);
                  line = in.readLine();
                  continue;
              } else if (nameCheck.getAccountType() != Account.AccountType.BANK
                          && nameCheck.getAccountType() != Account.AccountType.CREDIT_CARD
                          && nameCheck.getAccountType() != Account.AccountType.INVESTMENT) {
                  account.setStartBalance(amount);
                  account.setAccountName(categoryStr);
                  line = in.readLine();
                  continue;
              } 
          }
          isXfr = true;
          transferType = "xfrtp_bank";
          hasSecurity = false;
      } else if (actionStr.equals("DivX")) {
          amount = -amount;
          qty = -qty;
          isXfr = true;
          isIncome = true;
          hasPrice = qifTxn.hasRecord("I");
          incomeStr = resources.getString("div_inc");
          securityHasNoShares = true;
          transferType = "xfrtp_dividendxfr";
          xfrAcctType = Account.AccountType.BANK;
      } else if (actionStr.equals("Div")||actionStr.equals("RtrnCap")) {
          amount = -amount;
          qty = -qty;
          isIncome = true;
          hasPrice = qifTxn.hasRecord("I");
          incomeStr = resources.getString("div_inc");
          securityHasNoShares = true;
          transferType = "xfrtp_dividend";
      } else if (actionStr.equals("CGLongX")) {
          // Capital-gain and reinvest actions force a negative amount and quantity whatever sign
          // the file uses, so the income split is always positive.
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isXfr = true;
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("LT_cap_gains");
          securityHasNoShares = true;
          transferType = "xfrtp_dividendxfr";
          xfrAcctType = Account.AccountType.BANK;
      } else if (actionStr.equals("CGLong")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("LT_cap_gains");
          securityHasNoShares = true;
          transferType = "xfrtp_dividend";
      } else if (actionStr.equals("CGMidX")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isXfr = true;
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("MT_cap_gains");
          securityHasNoShares = true;
          transferType = "xfrtp_dividendxfr";
          xfrAcctType = Account.AccountType.BANK;
      } else if (actionStr.equals("CGMid")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("MT_cap_gains");
          securityHasNoShares = true;
          transferType = "xfrtp_dividend";
      } else if (actionStr.equals("CGShortX")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isXfr = true;
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("ST_cap_gains");
          securityHasNoShares = true;
          transferType = "xfrtp_dividendxfr";
          xfrAcctType = Account.AccountType.BANK;
      } else if (actionStr.equals("CGShort")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("ST_cap_gains");
          securityHasNoShares = true;
          transferType = "xfrtp_dividend";
      } else if (actionStr.equals("ReinvDiv")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          incomeStr = resources.getString("div_inc");
          transferType = "xfrtp_dividend";
        } else if (actionStr.equals("ReinvInt")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          incomeStr = resources.getString("int_inc");
        transferType = "xfrtp_dividend";
        } else if (actionStr.equals("ReinvLg")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          incomeStr = resources.getString("LT_cap_gains");
        transferType = "xfrtp_dividend";
        } else if (actionStr.equals("ReinvMd")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          incomeStr = resources.getString("MT_cap_gains");
        transferType = "xfrtp_dividend";
        } 
        else if (actionStr.equals("ReinvSh")) {
          amount = -Math.abs(amount);
          qty = -Math.abs(qty);
          isIncome = true;
          incomeStr = resources.getString("ST_cap_gains");
        transferType = "xfrtp_dividend";
        } else if (actionStr.equals("ShrsIn")) {
          hasPrice = false;
          qty = -qty;
          isSharesIn = true;
          isXfr = true;
          // Shares brought in without a price get 1.0, so the transfer amount computed below is
          // not zero.
          if (price == 0.0D) price = 1.0D;
        transferType = "xfrtp_buysellxfr";
        xfrAcctType = Account.AccountType.INCOME;
          // Without a category, the security name is used as the counterpart account name.
          if (categoryStr.trim().length() <= 0) {
              categoryStr = securityStr;
          }
        } else if (actionStr.equals("ShrsOut")) {
          hasPrice = false;
            isXfr = true;
            isSharesOut = true;
            if (categoryStr.trim().length() <= 0) {
              categoryStr = securityStr;
            }
        transferType = "xfrtp_bank";
        xfrAcctType = Account.AccountType.EXPENSE;
        } else if (actionStr.equals("IntIncX")) {
          amount = -amount;
          qty = -qty;
          isXfr = true;
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("int_inc");
          securityHasNoShares = true;
          transferType = "xfrtp_dividend";
          xfrAcctType = Account.AccountType.BANK;
        }
        else if (actionStr.equals("IntInc")) {
          amount = -amount;
          qty = -qty;
          isIncome = true;
          hasPrice = false;
          incomeStr = resources.getString("int_inc");
          securityHasNoShares = true;
          transferType = "xfrtp_dividend";
      } else if (actionStr.equals("MiscInc")) {
        if (!securityStr.equals("")) {
          amount = -amount;
          qty = -qty;
          isIncome = true;
          if (!categoryStr.equals("")) {
            // Text up to the first '_' is dropped from the category. Example: "Inv_Fees" gives
            // "Fees".
            int index = categoryStr.indexOf('_');
            if (index >= 0) {
              categoryStr = categoryStr.substring(index+1);
            }
            incomeStr = categoryStr;
          } else {
            incomeStr = resources.getString("misc_inc");
          }
          securityHasNoShares = true;
          hasPrice = false;
          transferType = "xfrtp_miscincexp";
        } else {
          amount = -amount;
          qty = -qty;
          isIncome = true;
          hasSecurity = false;
          hasPrice = false;
          incomeStr = categoryStr;
          transferType = "xfrtp_bank";
        } 
      } else if (actionStr.equals("MiscExp")) {
        if (!securityStr.equals("")) {
          isExpense = true;
          if (!categoryStr.equals("")) {
            int index = categoryStr.indexOf('_');
            if (index >= 0) {
              categoryStr = categoryStr.substring(index+1);
            }
            incomeStr = categoryStr;
          } else {
            incomeStr = resources.getString("misc_exp");
          }
          securityHasNoShares = true;
          hasPrice = false;
          transferType = "xfrtp_miscincexp";
        } else {
          isExpense = true;
          hasSecurity = false;
          hasPrice = false;
          incomeStr = categoryStr;
          transferType = "xfrtp_bank";
        } 
      } else if (actionStr.equals("StkSplit")) {
        // record the split on the security instead of creating a txn
        if ((securityStr != null) && (securityStr.trim().length() > 0)) {
          addStockSplitInt(account, securityStr,  dateInt, price, qty);
        }
        line = in.readLine();
        continue;
      } else { // default for anything we dont understand
        isXfr = true;
        hasSecurity = false;
        transferType = "xfrtp_bank";
      }
      
      // get a description of the txn from either the payee or description
      String payeeField = memoStr;
      if (payeeField.length() <= 0) {
        payeeField = descStr;
      }
      if (payeeField.length() <= 0)
        payeeField = " ";
      
      // create the new txn
      ParentTxn txn = ParentTxn.makeParentTxn(book,
                        dateInt,
                        dateInt,
                        Util.convertIntDateToLong(dateInt).getTime()+counter,
                        actionStr,
                        account,
                        payeeField,
                          (memoStr+"\n"+descStr).trim(),
                        -1,
                        status);

      txn.setParameter("qif_invst_action", actionStr);
      txn.setParameter("qif_sn", sessionID);
      if (transferType != null) {
        txn.setTransferType(transferType);
      }

      // split txn into its component parts
      
      // commission split is same for all action types
      if (commission != 0) {
        Account commissionAcct = addNewAccount(commissionStr, currency, rootAccount, "",
          Account.AccountType.EXPENSE, false,account.getAccountNum());
        SplitTxn split = SplitTxn.makeSplitTxn(txn, -commission, 1.0D, commissionAcct, "", -1,status);
        txn.addSplit(split);
        TxnUtil.setCommissionPart(split);
      }

      // income split
      if (isIncome) {
        Account incAccount = addNewAccount(incomeStr, currency, rootAccount, "",
                                  Account.AccountType.INCOME, false,account.getAccountNum());
        CurrencyType incCurrency = incAccount.getCurrencyType();
        double incRate = CurrencyUtil.getRawRate(currency, incCurrency);
        SplitTxn split = SplitTxn.makeSplitTxn(txn, -amount, incRate, incAccount, (actionStr+" "+securityStr+" "+memoStr+" "+descStr).trim(),-1,status);
        txn.addSplit(split);
        TxnUtil.setIncomePart(split);
      }

      if (isExpense) {
        Account expAccount = addNewAccount(incomeStr, currency, rootAccount, "",
                      Account.AccountType.EXPENSE, false,account.getAccountNum());
        CurrencyType expCurrency = expAccount.getCurrencyType();
        double expRate = CurrencyUtil.getRawRate(currency, expCurrency);
        SplitTxn split = SplitTxn.makeSplitTxn(txn, -amount, expRate, expAccount, (actionStr+" "+securityStr+" "+memoStr+" "+descStr).trim(),-1,status);
        txn.addSplit(split);
        TxnUtil.setExpensePart(split);
      }

      // transfer split
      if (isXfr) {
        if (DEBUG) System.err.println(">>>>transferring "+amount);
        // The transfer account is found leniently by name. The type applies only when a new
        // account has to be made.
        Account xfrAcct = addNewAccount(categoryStr, currency, rootAccount, "", xfrAcctType, true, account.getAccountNum());
        CurrencyType xfrCurrency = xfrAcct.getCurrencyType();
    
          // multiplier is always 1 or -1
        int multiplier = 1;

        // assign a new total for certain ShrsOut types because they have blank txn amounts
        // we need to set the xfr amount
        if (isSharesOut || isSharesIn) {
          // Share transfers have no amount in the file, so it is rebuilt from price times quantity
          // in the transfer currency. Example: price 12.5 and qty -10 with 2 decimals gives
          // -12500.
          amount = Math.round(price * (qty * Math.pow(10.0D, xfrCurrency.getDecimalPlaces())));
          multiplier = -1;
        } else if (isSellXfr || isBuyXfr) {
          multiplier = -1;
        }
        double xfrRate = CurrencyUtil.getRawRate(currency, xfrCurrency);
        SplitTxn split = SplitTxn.makeSplitTxn(txn, amount*multiplier, xfrRate, xfrAcct, memoStr.trim(), -1, status);
        txn.addSplit(split);
        TxnUtil.setXfrPart(split);
      }
        
      // split for security (if there is a security) 
      if (hasSecurity) {
        Account securityAcct = addSecurityAccount(account, securityStr, price);
        CurrencyType secCurr = securityAcct.getCurrencyType();

      // A zero price becomes 0.0001, so the zero branch below is never taken.
      if (price == 0.0D) price = 0.0001D;
        
        if (isSharesOut)
          amount = Math.round(price * 
                       (qty * Math.pow(10.0D, (secCurr.getDecimalPlaces()-currency.getDecimalPlaces()))));
      
      if (price == 0.0D) {
        price = CurrencyUtil.getRawRate(secCurr, currency);
      } else {
        // The per-share price is turned into a rate between security and account currency.
        price = CurrencyUtil.getRawRate(secCurr, currency, 1.0D/price);
      }
        // Adding the commission makes the security split the gross cost.
        amount += commission;

        long numShares = secCurr.getLongValue(qty);

        // if the shares and the amount have different signs, flip the shares
        if ((amount < 0 && numShares > 0) || (amount > 0 && numShares < 0)) {
          numShares = -numShares;
        }
          
        // Dividend, interest and misc lines still create a zero-valued security split that links
        // the income to the security.
        if (securityHasNoShares) {
          numShares = 0;
          amount = 0;
        }
        SplitTxn split = SplitTxn.makeSplitTxn(txn, -amount, -numShares, price, securityAcct, securityStr, -1, status);
          txn.addSplit(split);
        TxnUtil.setSecurityPart(split);
          
        // The price becomes the default only if this transaction is newer than the last recorded
        // price_date. The dated snapshot is written either way.
        if (hasPrice && price != 0) {
        // create a price in the security for the ending price for this conversion
        long longDate = Util.convertIntDateToLong(dateInt).getTime();
        price = price*Math.pow(10.0D, (currency.getDecimalPlaces() - secCurr.getDecimalPlaces()));
        if (secCurr.getLongParameter("price_date", 0) < longDate) {
          // set the user price, this is the default price
          secCurr.setUserRate(price);
          secCurr.setParameter("price_date", longDate);
        } 
        // set the price at this date
        secCurr.setSnapshotInt(dateInt, price).syncItem();
      }
        // transferType is never null here. Every branch that reaches this point sets it.
        if ( ((transferType.equals("xfrtp_dividend"))||
                (transferType.equals("xfrtp_dividendxfr")))
                && ((amount!=0)||(numShares!=0)) ) {
            txn.setParameter("reinvest", true);
        }
      }
      if (DEBUG) {
        System.err.println("found invst txn: "+qifTxn);
        System.err.println("    -> "+txn);
      }
        if (!accountsOnly) {
      boolean[] splitMatches = new boolean[txn.getSplitCount()];
      for (int i=0; i<splitMatches.length; i++) {
        splitMatches[i] = false;
      }
      if (possibleDuplicate && (txnSet != null)) {
        TxnSet matchSet = new TxnSet();
        for (AbstractTxn dtxn : txnSet) {
          if ( dateInt == dtxn.getDateInt() 
                && (dtxn.getClass() == SplitTxn.class)) {
            matchSet.addTxn(dtxn);
          }
        }
        if (txn.getSplitCount() == 1) {
          
          Account otherAcct = txn.getOtherTxn(0).getAccount(); 
          for (int i=matchSet.getSize()-1; i >= 0; i--) {
            AbstractTxn dtxn = matchSet.getTxnAt(i);
            // if the txn is a transfer and matches amount and/or description
            if ((dtxn.getValue() == txn.getValue()) 
                && descriptionMatches(dtxn, txn, true)
                && (dtxn.isTransferTo(otherAcct))) {
              splitMatches[0] = true;
              // remove the existing transaction from the transaction set so that
              // we can't match it to another one of the splits
              txnSet.removeTxn(dtxn);
              // set the status, delete the duplicate txn and remove the split, because
              // the split is redudant
              dtxn.setStatus(txn.getOtherTxn(0).getStatus());
              txn.removeSplit(0);
              break;
            }
          }
        }
        else if (txn.getSplitCount() > 1) {
          for (int i=matchSet.getSize()-1; i >=0; i--) {
            AbstractTxn dtxn = matchSet.getTxnAt(i);
            if ((dtxn.getParentTxn().getSplitCount() > 1) ||
                !(dtxn.getDescription().startsWith(txn.getDescription())
                || txn.getDescription().startsWith(dtxn.getDescription()))) {
              continue;
            }
            for (int s=0; s < txn.getSplitCount(); s++) {
              if (!splitMatches[s]) {
                SplitTxn split = txn.getSplit(s);
                if ((dtxn.isTransferTo(split.getAccount())) && (dtxn.getValue() == split.getParentAmount())) {
		              // remove the existing transaction from the transaction set
		              // so that we can't match it to another one of the splits
		              split.setStatus(dtxn.getOtherTxn(0).getStatus());
		              book.getTransactionSet().removeTxn(dtxn.getParentTxn());
		              txnSet.removeTxn(dtxn);
                  splitMatches[s] = true;
                }
              }
            }
          }
        }
        // Import-control mode also matches against nearby existing transactions, using the wider
        // date window.
        if (importMode == 1 && txn.getSplitCount() > 0) {
          // Only one split can remain in this branch, because a transaction with no splits skips
          // the block.
          if (splitMatches.length <= 1) {
            Account otherAcct = txn.getOtherTxn(0).getAccount();
            AbstractTxn matchedTxn = matchTransaction(txnSet, txn, account);
            if (matchedTxn != null) {
                    splitMatches[0] = true;
                    txnSet.removeTxn(matchedTxn);
                    txn.removeSplit(0);
            }
          } else {
            // matchSet is declared inside the duplicate block above, so this line depends on that
            // scope.
            matchSet.removeAllTxns();
            int txnDate = txn.getDateInt();
            for (AbstractTxn dtxn : txnSet) {
              int daysBetween = Util.calculateDaysBetween(dtxn.getDateInt(), txnDate);
              // This keeps only entries that are not SplitTxn. Days-between must be below the
              // early window and above the negative late window.
              if ((dtxn.getClass() == SplitTxn.class) || daysBetween >= earlyDateMatchWindow || daysBetween <= -lateDateMatchWindow) {
                  continue;
              }
              matchSet.addTxn(dtxn);
            }
            for (int i=matchSet.getSize()-1; i >=0; i--) {
              AbstractTxn dtxn = matchSet.getTxnAt(i);
              if (dtxn.getParentTxn().getSplitCount() > 1) {
                continue;
              }
              for (int s=0; s < txn.getSplitCount(); s++) {
                if (!splitMatches[s]) {
                  SplitTxn split = txn.getSplit(s);
                  if ((dtxn.isTransferTo(split.getAccount())) && (dtxn.getValue() == split.getParentAmount())) {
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
      // The transaction is added through addNewTxn here.
      if (txn.getSplitCount() > 0) {
        // fire the event handler for this txn being added
        book.getTransactionSet().addNewTxn(txn);
      } //end if(dupe)
        } //end if !accountOnly
      
      // read the next record
      line = in.readLine();
    }
    // Sub-accounts such as newly made securities are put back in order once the register is read.
    if (account != null) 
      account.sortAccounts();
    
    
    return line;
  }
  
  /**
   * Creates a security currency for each record in a Security section unless one already matches.
   * A "Market Index" record is skipped, and the rest of the section's records are read.
   */
  private String readSecurityRegister(BufferedReader in) throws Exception {
    TxnEntry qifTxn = null;
    String line = in.readLine();
    
    String nameStr;
    String tickerStr;
    String typeStr;
    int counter = 0;
    while ((qifTxn = readBasicTxn(in, line)) != null) {
      nameStr = qifTxn.getRecord("N");
      tickerStr = qifTxn.getRecord("S");
      typeStr = qifTxn.getRecord("T");
      if (typeStr.equals("Market Index")) {
        line = in.readLine();
        continue;
      }
        
      boolean hasCurrency = false;
      if (!tickerStr.equals("")) {
        // Lookup order is the plain ticker, then the ticker prefixed by '^', then any currency
        // whose name matches the ticker or the record name.
        CurrencyType ctype = currencyTable.getCurrencyByTickerSymbol(tickerStr);
        if (ctype == null)
          ctype = currencyTable.getCurrencyByTickerSymbol("^"+tickerStr);
        if (ctype == null) {
                for (com.zaltaria.pelnovia.model.CurrencyType curr : currencyTable) {
            if ((!curr.getName().equalsIgnoreCase(tickerStr)) && 
                (!curr.getName().equalsIgnoreCase(nameStr))) {
              continue;
            }
            ctype = curr;
            break;
          }
        }
        if (ctype != null) {
          hasCurrency = true;
        }
      } else {
        CurrencyType ctype = currencyTable.getCurrencyByName(nameStr);
        if (ctype != null) {
          hasCurrency = true;
        }
      }
      if (!hasCurrency) {
        // A new security gets a '^'-prefixed id, a rate of 100 and 4 decimal places.
        CurrencyType newCurr = Legacy.makeCurrencyType(-1, "^"+tickerStr, nameStr, 
           100.00, 4, "", tickerStr+this.resources.getString("sec_shares"), 
           tickerStr, Util.getStrippedDateInt(), 
                CurrencyType.Type.SECURITY, currencyTable);
          
        currencyTable.addCurrencyType(newCurr);
        newCurr.setParameter("sec_type", typeStr);
      }
      line = in.readLine();      
    }
    return line;
  }
  
  private static SplitTxn[] matchSplits = new SplitTxn[15];
  private static long[] splitAmts = new long[15];
  /**
   * Looks in the account for a one-split transaction on the same date that is the mirror of one of
   * the new splits. If found, that split takes the old status and the old transaction is deleted.
   */
  private static final void matchSplits(ParentTxn txn, TxnSet txnSet) {
    Account account = txn.getAccount();
    int dt = txn.getDateInt();
    int splitCount = txn.getSplitCount();
    
    // The static buffers grow to the split count plus 5 and never shrink. They are shared across
    // calls, so this method is not reentrant.
    if (matchSplits.length < txn.getSplitCount()) {
      matchSplits = new SplitTxn[splitCount + 5];
      splitAmts = new long[matchSplits.length];
    }
    
    for (int i=splitCount-1; i >= 0; i--) {
      matchSplits[i] = txn.getSplit(i);
      splitAmts[i] = matchSplits[i].getParentAmount();
    }
    TransactionSet tset = account.getBook().getTransactionSet();
    SplitTxn splitToKeep = null;
    AbstractTxn txnToDelete = null;
    synchronized (tset) {
          for (AbstractTxn atxn : tset.iterableTxns())
      {
        
        if ((atxn.getDateInt() != dt) || (atxn.getAccount() != account)
            || (atxn.getParentTxn().getSplitCount() != 1) || (atxn.getClass() != SplitTxn.class)) {
          continue;
        }
        // The loop walks the whole buffer, which can include stale entries from an earlier, larger
        // transaction.
        for (int i=splitAmts.length-1; i >= 0; i--) {
          if ( (atxn.getValue() == -splitAmts[i]) && (atxn.getParentTxn().getAccount() == matchSplits[i].getAccount())) {
            splitToKeep = matchSplits[i];
            txnToDelete = atxn;
            break;
          }
        }
      }
    }
    // delete the transaction if a match was found
    if (splitToKeep != null) {
      splitToKeep.setStatus(txnToDelete.getStatus());
      txnToDelete.getParentTxn().deleteItem();      
    }
  }
  
  /**
   * Reused between calls and cleared at the start of each one.
   */
  private final TxnSet candidates = new TxnSet();
  
  /**
   * Finds a previous transaction inside the date window to treat as the same one as txn2Match, and
   * removes it from txnSet. A numeric check number must match exactly; otherwise the first
   * candidate with an equal value wins.
   */
  private AbstractTxn matchTransaction(TxnSet txnSet, ParentTxn txn2Match, Account account) 
    {
    if (DEBUG) System.err.println("  - filtering by checknum...");

    int txnDate = txn2Match.getDateInt();
    long txnValue = txn2Match.getValue();
    boolean isParent = (txn2Match.getClass() == ParentTxn.class);
    String chNum = txn2Match.getCheckNumber().trim();
    // Only all-digit check numbers count. Example: "1042" qualifies, while "ATM" and "EFT1" do
    // not.
    boolean hasCheckNum = (chNum.length() > 0);
    for (int i=0; i<chNum.length(); i++) {
      char ch = chNum.charAt(i);
      if (ch < '0' || ch > '9') {
        hasCheckNum = false;
        break;
      }
    }
      
    if (DEBUG) System.err.println("  - filtering by date, status, and check#");

    candidates.removeAllTxns();

    for (int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxnAt(i);
      
      int daysBetween = Util.calculateDaysBetween(txn.getDateInt(), txnDate);

      // the txn must be in our 'match window' to be considered a duplicate
      if (daysBetween > earlyDateMatchWindow || daysBetween < -lateDateMatchWindow) {
        continue;
      }

      // if we have a check number to match, just return this txn
      if (hasCheckNum) {
        // if they have a check number and they match, then that must be it.
        if (txn.getCheckNumber().trim().equals(chNum)) {
          // found a match, just return this txn
          txnSet.removeTxn(txn);
          return txn;
        }
      } else { // no check number
        
        // if both are parent txns, skip the ones that have a numeric
        // check number
        if ((txn.getClass() == ParentTxn.class) && (isParent)) {
          String chNum2 = txn.getCheckNumber().trim();
          boolean hasCheckNum2 = (chNum2.length() > 0);
          for (int j=0; j<chNum2.length(); j++) {
            char ch = chNum2.charAt(j);
            if (ch < '0' || ch > '9') {
              hasCheckNum2 = false;
              break;
            }
          }

          // it has a check num, and we don't. We do not want to match with it
          // at this point
          if (hasCheckNum2)
            continue;
        }
        
        // okay, add the candidate
        candidates.addTxn(txn);
      }
    }
    
    // A transaction with a check number that found no equal number never falls back to amount
    // matching.
    if (hasCheckNum) {
      if (DEBUG) System.err.println("  - no match, because txn has a check number");
      return null;
    }
    
    // okay, return the first txn that matches on amount
    if (DEBUG) System.err.println("  - "+candidates.getSize()+" possible matches, filtering by value...");
    for (int i=0; i<candidates.getSize(); i++) {
      AbstractTxn txn = candidates.getTxnAt(i);
      if (txn.getValue() != txn2Match.getValue()) {
        candidates.removeTxnAt(i);
        // The index is stepped back because removeTxnAt shifts the later elements down.
        i--;   // decrement i to compensate for the removed element
      }
    }
    
    if (candidates.getSize() > 0) {
      AbstractTxn tmpTxn = candidates.getTxnAt(0);
      txnSet.removeTxn(tmpTxn);
      return tmpTxn;
    }
    
    // didn't find any matches
    return null;
  }

  /**
   * Finds the named security account under the parent (case-insensitive), or creates it and its
   * security currency. An empty name matches a security account with a blank name.
   */
  private Account addSecurityAccount(Account parent, String securityStr, double price) {
    boolean noSecurityID = (securityStr == null || securityStr.trim().length() <= 0); 
    Account secAcct =  null;
    
    String matchStr = securityStr.trim().toUpperCase();

    for (int i=0; i<parent.getSubAccountCount(); i++) {
      Account subAcct = parent.getSubAccount(i);
      if (subAcct.getAccountType() != Account.AccountType.SECURITY)
        continue;
      if ((noSecurityID && subAcct.getAccountName().trim().length() <= 0)
          || ((!noSecurityID) && (subAcct.getAccountName().trim().equalsIgnoreCase(matchStr)))) {
        secAcct = subAcct;
        break;
      }
    }
    
    if (secAcct == null) {
      // Security currencies use the ticker prefixed by '^' as their id string.
      String currID = "^"+securityStr;
      CurrencyType secCurr = currencyTable.getCurrencyByIDString(currID);
      // fall back to looking the security up by name
      if (secCurr == null) {
                for (com.zaltaria.pelnovia.model.CurrencyType curr : currencyTable.getAllCurrencies())
        {
          if (curr.getName().equalsIgnoreCase(securityStr)) {
            secCurr = curr;
            break;
          }
        }
      }

      if (secCurr == null) {
        secCurr = Legacy.makeCurrencyType(-1, this.currencyTable.getUniqueCurrId(currID), securityStr, 1.0D, 4, "", 
            ( securityStr + " " + this.resources.getString("sec_shares") ).trim(), "", 
            Util.getStrippedDateInt(), CurrencyType.Type.SECURITY, currencyTable);

        // A zero price is replaced by 0.0001 so the inverse rate stays finite.
        if (price == 0.0D) price = 0.0001D;
        // User rates are stored as the inverse of the price. Example: a price of 25.00 stores
        // 0.04.
        secCurr.setUserRate(1.0D/price);
        currencyTable.addCurrencyType(secCurr);
      } else {
        // An existing currency found by name is given a fresh unique id and its user rate is reset
        // from this price.
        secCurr.setIDString(this.currencyTable.getUniqueCurrId(currID));
        if (price == 0.0D) price = 0.0001D;
        secCurr.setUserRate(1.0D/price);
      } 
      
      secAcct = Legacy.makeAccount(book, securityStr, -1, 
                                  Account.AccountType.SECURITY, secCurr,
                                  null, null,
                                  parent,
                                  0);

      // assign the proper security type
    String typeString = secCurr.getParameter("sec_type");
    // A security without a recorded sec_type is treated as stock and gets the default security
    // type.
    if (typeString == null) typeString = "Stock";
    if (typeString.equals("Bond")) secAcct.setSecurityType(SecurityType.BOND);
    else if (typeString.equals("CD")) secAcct.setSecurityType(SecurityType.CD);
    else if (typeString.equals("Mutual Fund")) secAcct.setSecurityType(SecurityType.MUTUAL);
    else secAcct.setSecurityType(SecurityType.DEFAULT);
    secAcct.syncItem();  
    }
    return secAcct;
  }
  
  /**
   * Records a stock split on the security's currency unless one with the same date and ratio
   * already exists. Always returns true.
   */
  private boolean addStockSplitInt(Account account, String accountName, int date, double newPrice, double ratio) 
  {
    // The QIF quantity field is divided by 10 to get the ratio. Example: a Q of 20 becomes a ratio
    // of 2.0.
    double newRatio = ratio/10D;

    Account secAcct = addSecurityAccount(account, accountName, newPrice);
    CurrencyType secCurr = secAcct.getCurrencyType();
    // see if there's already a split at this date
    boolean found = false;
    for (CurrencySplit split : secCurr.getSplits()) {
      if (split == null)
        continue;
      if (split.getDateInt() == date &&
          split.getSplitRatio() == newRatio) {
        found = true;
        break;
      }
    }
    // if not, add it and reset the rates
    if (!found) {
      CurrencySplit split = secCurr.addStockSplit(date, newRatio, -1, -1);
      split.syncItem();
        if (newPrice == 0.0D) newPrice = 0.0001D;
        // For a foreign-currency account the price is converted through the base currency before
        // it becomes the user rate.
        if (!account.getCurrencyType().equals(this.currencyTable.getBaseType())) {
          // the account is in a foreign currency.
          // get the conversion rate between the acct currency and base current
          double newRate = CurrencyTable.getUserRate(account.getCurrencyType(), this.currencyTable.getBaseType());
          newPrice *= newRate;
        }
      secCurr.setUserRate(1.0D/newPrice);
      secCurr.setSnapshotInt(date, 1.0D/newPrice);
      
      // must fire notification that the currencies are modified
      currencyTable.fireCurrencyTableModified();
    }
    return true;
  }
  
  /**
   * Finds or creates the account with the given name under the parent
   * account. Names with ':' separators create the missing levels of
   * sub-accounts along the way.
   * @param accountName
   *   The name to assign this account.
   * @param currencyType
   *   The type of currency assigned to this account.
   * @param parentAccount
   *   The parent under which this account should be added
   * @param bankName
   *   The bank name (or the description, for investment accounts) given to
   *   newly created accounts
   * @param accountType
   *   The type of any account that gets created
   * @param lenientMatches
   *   If true, an existing account matches on its name alone; otherwise its
   *   type has to match as well. This is needed to avoid adding zillions of
   *   subaccounts in the import process.
   * @param currAccountId
   *   The number of the account we are importing into. If the account found
   *   is that one, a separate account is created instead.
   * @return
   *   The account.
   */
  private Account addNewAccount(String accountName, CurrencyType currencyType, 
                                Account parentAccount,
                                String bankName, Account.AccountType accountType,
                                boolean lenientMatches, int currAccountId) throws Exception {
    // first peel off subaccount levels
    if (accountName.indexOf(':') == 0 && parentAccount.getAccountType() == Account.AccountType.ROOT) {
      accountName = accountName.substring(1);
    }
    int colIndex = accountName.indexOf(':');
    String restOfAcctName;
    String thisAcctName;
    if (colIndex >= 0) {
      restOfAcctName = accountName.substring(colIndex+1);
      thisAcctName = accountName.substring(0,colIndex);
    } else {
      restOfAcctName = null;
      thisAcctName = accountName;
    }
    
    // does the account exist already as a subaccount?
    Account newAccount = null;
    for (int i=0; i<parentAccount.getSubAccountCount(); i++) {
      Account subAcct = parentAccount.getSubAccount(i);
      // With lenient matching an existing account of any type is reused by name. Otherwise the
      // type must match too, and a same-named account of another type gets a sibling created
      // beside it.
      if ((lenientMatches && subAcct.getAccountName().equalsIgnoreCase(thisAcctName))
            || ((subAcct.getAccountType() == accountType
                && subAcct.getAccountName().equalsIgnoreCase(thisAcctName)))) {
        newAccount = subAcct;
        break;
      }
    }
    
    if (newAccount == null) {
      newAccount = Legacy.makeAccount(book, accountType.code(), thisAcctName, 
                                                                   currencyType, parentAccount);
      if (newAccount.getAccountType() == Account.AccountType.BANK)
        newAccount.setBankName(bankName);
      else if (newAccount.getAccountType() == Account.AccountType.INVESTMENT)
        newAccount.setAccountDescription(bankName);
      newAccount.syncItem();
    }

    // repeat the process for all the sub accounts
    if (restOfAcctName != null) {
      // Recurses one ':' level at a time. Example: "Auto:Fuel" finds or creates "Auto" under the
      // parent, then "Fuel" under "Auto".
      return addNewAccount(restOfAcctName, currencyType, newAccount, bankName, accountType, lenientMatches, currAccountId);
    } else { 
      // if the account found is the one we are importing into, create a
      // separate account with an "X" suffix instead
    if (newAccount.getAccountNum()==currAccountId) {
      // A top-level bank target is replaced by an income account rather than a second bank
      // account.
      if ( (accountType==Account.AccountType.BANK)&&(parentAccount==rootAccount) ) {
          // for top-level banks, use an income account instead
        newAccount = Legacy.makeAccount(book, Account.AccountType.INCOME.code(), thisAcctName+"X", 
                                             currencyType, parentAccount);
      } else {
        newAccount = Legacy.makeAccount(book, accountType.code(), thisAcctName+"X", 
                                             currencyType, parentAccount);
      }
      if (newAccount.getAccountType() == Account.AccountType.BANK)
        newAccount.setBankName(bankName);
      newAccount.syncItem();
    }
      return newAccount;
    }
  }
  
  StringBuffer valueForKeyBuf = new StringBuffer();
  /**
   * Joins every line that starts with the key, each preceded by a newline. The buffer is shared,
   * so the returned String must be taken before the next call.
   */
  private String getValueForKey(String key, Vector lines) {
    valueForKeyBuf.setLength(0);
    for (int i=0; i<lines.size(); i++) {
      String line = (String)lines.elementAt(i);
      if (line.startsWith(key)) {
        valueForKeyBuf.append("\n");
        valueForKeyBuf.append(line);
      }
    }
    return valueForKeyBuf.toString();
  }
  
  /**
   * Skips lines up to the start of the next section and returns that line
   */
  private String readUpToSectionStart(BufferedReader in) throws Exception {
    String line = "";
    
    while (line != null) {
      line = in.readLine();
      
      if (line == null)
        return null;
        
      if (line.startsWith("!")||line.toUpperCase().startsWith("TYPE:")||
          line.toUpperCase().startsWith("ACCOUNT")||line.toUpperCase().startsWith("OPTION:")||
          line.toUpperCase().startsWith("AUTOSWITCH")||line.toUpperCase().startsWith("CLEAR:")) {
        return line;
      }
    }
    return line;
  }
  
  // reads one bank txn record, including its splits
  BankTxnEntry readBankTxn(BufferedReader in, String line) throws Exception {
    // null is returned only when the record is empty at a "^" or "!". A null line with nothing
    // read also gives null.
    if (line != null && (line.startsWith("^") || line.startsWith("!"))) {
      return null;
    }
    BankTxnEntry txn = null;
    while (line != null && !line.startsWith("^")) {
      if (txn == null) {
          txn = new BankTxnEntry();
      }
      txn.takeLine(line);
      line = in.readLine();
    }
    return txn;
  }
  
    private static String currentTxnType = "";
  
  /**
   * Reads lines up to the next "^" into one record. Returns null when the first line already ends
   * a record or starts a section. At end of file it returns whatever was read so far.
   */
  TxnEntry readBasicTxn(BufferedReader in, String line) throws Exception {
    if (line != null && ((line.startsWith("^"))||(line.startsWith("!")))) {
      return null;
    }
    TxnEntry txn = null;
    // The terminating "^" is consumed here, so the caller's next readLine starts the following
    // record.
    while (line != null && !line.startsWith("^")) {
      // skip blank lines
      if (line.trim().length() > 0) {
        if (txn == null) {
          txn = new TxnEntry();
        }
        
        txn.takeLine(line);
      }
      line = in.readLine();
    }
    return txn;
  }
 
  
  /**
   * One QIF record as a map from its one-letter key to its raw text. Missing keys read as "".
   */
  class TxnEntry {
    private Hashtable records = new Hashtable();
    
    void setRecord(String recordKey, String val) {
      // Hashtable.contains checks the values, not the keys. A repeated key in one record therefore
      // overwrites the earlier value, unless the new key equals an existing value.
      if (!records.contains(recordKey)) {
        records.put(recordKey, (Object)val);
      } 
    }
    
    /**
     * Get a string value for a record. If the value does not exist, returns ""
     * @param recordKey
     *    The key of the record to return (ie, D=Date, T=Total, etc)
     */
    String getRecord(String recordKey) {
      String val = (String)records.get(recordKey);
      return (val == null) ? "" : val;
    }
    
    boolean hasRecord(String recordKey) {
      return (records.containsKey(recordKey));
    }
    
    /**
     * Get a string value for an account record. If the value does not exist, returns ""
     * This method removes the class, if any, from the account. Classes are indicated
     * with a '/' separator. ie: Phone/Work
     * @param recordKey
     *    The key of the record to return (ie, D=Date, T=Total, etc)
     */
    String getAccount(String recordKey) {
      // Text after a '/' is a class name and is dropped. Example: "Phone/Work" gives "Phone".
      String val = getRecord(recordKey);
      int slashIdx= val.indexOf('/');
      if (slashIdx >= 0) {
        val = val.substring(0, slashIdx);
      }
      return val;
    }
    
    /**
     * Parse an amount field in the given currency
     * @param recordKey
     *     The key of the record to return (like T or $)
     */
    long getAmount(String recordKey, CurrencyType curr) {
      // Amounts are parsed in the target currency's decimal places using the user's decimal
      // separator, so the same text can give different longs in different currencies.
      String val = getRecord(recordKey);
      return curr.parse(val, dec);
    }
    
    double getRate(String recordKey) {
      String val = getRecord(recordKey);
      return StringUtils.parseRate(val, dec);
    }
    
    /**
     * Maps the QIF cleared flag to a status byte: X or CX gives 20 (reconciled), * or C* gives 30
     * (cleared), and anything else, including a missing flag, gives 40.
     */
    byte getStatus(String recordKey) {
      String val = getRecord(recordKey).trim().toUpperCase();
      if (val.startsWith("X")||val.startsWith("CX")) return (byte)20;     // reconciled
      else if (val.startsWith("*")||val.startsWith("C*")) return (byte)30;// cleared
      else return (byte)40;                                         // uncleared
    }
    
    int getDateInt(String recordKey) {
      return parseQuickenDateInt(getRecord(recordKey), dateFormat);
    }
    
    /**
     * The first character, upper-cased, is the record key and the rest is the raw value. Example:
     * "T-12.50" stores key "T" with value "-12.50".
     */
    void takeLine(String line) {
      if (line == null)
        return;
      line = line.trim();
      if (line.length() <= 0)
        return;
        
      // The value is not trimmed here, so callers that need it trimmed do so themselves.
      setRecord(line.toUpperCase().substring(0, 1), line.substring(1));
    }
    
    /**
     * Keys are sorted, so the same record always gives the same text regardless of hash order. The
     * import-control path uses this text as the downloaded transaction id.
     */
    String getCanonicalForm() {
      StringBuffer sb = new StringBuffer();
      String[] keyArray = new String[records.size()];
      int i = 0;
      for (Enumeration keys=records.keys(); keys.hasMoreElements(); ) {
        keyArray[i++] = (String)keys.nextElement();
      }
      StringUtils.sortStringArray(keyArray);
      for (i = 0; i<keyArray.length; i++) {
        sb
          .append(keyArray[i]).append(" = ")
          .append(records.get(keyArray[i])).append("; ");
      }
      return sb.toString();
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer();
      for (Enumeration keys=records.keys(); keys.hasMoreElements(); ) {
        Object key = keys.nextElement();
        sb
          .append(key).append(" = ")
          .append(records.get(key)).append("; ");
      }
      return sb.toString();
    }
  }

  /**
   * A QIF bank record that can carry splits made of S, $ and E lines.
   */
  class BankTxnEntry extends TxnEntry {
    private Vector splits = null;
    
    int getNumSplits() {
      return (splits == null) ? 0 : splits.size();
    }
    
    TxnEntry getSplit(int i) {
      return (splits == null) ? null : (TxnEntry)splits.elementAt(i);
    }
    
    /**
     * S starts a new split, and the $ and E lines that follow attach to the most recent split.
     * Those lines are logged and dropped if no S came before them.
     */
    void takeLine(String line) {
      char key = '?';
      line = line.trim();
      if (line.length() <= 0)
        return;
        
      key = line.toUpperCase().charAt(0);
      switch (key) {
        case 'S':
          TxnEntry split = new TxnEntry();
          if (splits == null)
            splits = new Vector();
          splits.addElement(split);
          split.setRecord("S", line.substring(1).trim());
          break;
        case '$':
          if (splits == null || splits.size() <= 0) {
            System.err.println("QIF Import Error: record out of context: \""+line+"\"");
            break;
          }
          ((TxnEntry)splits.elementAt(splits.size()-1)).setRecord("$", line.substring(1).trim());
          break;
        case 'E':
          if (splits == null || splits.size() <= 0) {
            System.err.println("QIF Import Error: record out of context: \""+line+"\"");
            break;
          }
          ((TxnEntry)splits.elementAt(splits.size()-1)).setRecord("E", line.substring(1).trim());
          break;
        default:
          // Everything except S, $ and E belongs to the parent record. Keys like D, T and P are
          // thus read from the main transaction.
          setRecord(String.valueOf(key), line.substring(1));
      }
    }
    
    String getCanonicalForm() {
      if (splits == null || splits.size() <= 0)
        return super.getCanonicalForm();
        
      StringBuffer sb = new StringBuffer(super.getCanonicalForm());
      sb.append(" splits:[ ");
      for (int i=0; i<splits.size(); i++) {
        if (i != 0) sb.append(", ");
        sb.append(splits.elementAt(i));
      }
      sb.append("]");
      return sb.toString();
    }
    
    public String toString() {
      if (splits == null || splits.size() <= 0)
        return super.toString();
        
      StringBuffer sb = new StringBuffer(super.toString());
      sb.append(" splits:[ ");
      for (int i=0; i<splits.size(); i++) {
        if (i != 0) sb.append(", ");
        sb.append(splits.elementAt(i));
      }
      sb.append("]");
      return sb.toString();
    }
  }
    
    /**
     * Two transactions match if their descriptions match, or if the description of any split of
     * one matches the other's description. The exact flag is not used.
     */
    private final boolean descriptionMatches(AbstractTxn txn1, AbstractTxn txn2, boolean exact) {
        String desc1 = txn1.getDescription();
    String desc2 = txn2.getDescription();
        
        // look for an exact match on description outright
        if (descriptionMatches(desc1, desc2)) return true;
        
    // look for matches in the other account names
    for (int i=txn1.getOtherTxnCount()-1; i >= 0; i--) {
        if (descriptionMatches(txn1.getOtherTxn(i).getDescription(), desc2))
          return true;
    }
    for (int i=txn2.getOtherTxnCount()-1; i >= 0; i--) {
        if (descriptionMatches(txn2.getOtherTxn(i).getDescription(), desc1))
            return true;
    }
    return false;
  }
  
    /**
     * Equal lengths need an exact case-insensitive match. Different lengths need a prefix match.
     * If either side is empty they always match. Example: "ACME" matches "Acme Corp" but not
     * "Acme".
     */
    private final boolean descriptionMatches(String desc1, String desc2) {
        // look for an exact match on description outright
    if (desc1.length() == desc2.length()) {
          // exact length match, compare
      if (desc1.equals(desc2)) return true;
      if (desc1.equalsIgnoreCase(desc2)) return true;
        }
        // If one is longer than the other, we should, at best, do a startsWith match
        else if ( desc1.length() > 0 && desc2.length() > 0 ) {
      desc1 = desc1.toUpperCase();
      desc2 = desc2.toUpperCase();
      if (desc1.startsWith(desc2) || desc2.startsWith(desc1)) {
          return true;
      }
        }
        // if either is a length of 0, they're both good
        else if ( desc1.length() == 0 || desc2.length() == 0 ) {
            return true;
        }
        return false;
    }

  /** 
   * A very lean and optimized date parsing function. Depends on heuristics for success.
   */
  private static Calendar cal = Calendar.getInstance();
  /**
   * Static scratch buffers reused by parseQuickenDateInt. They must be reset at the start of every
   * call.
   */
  private static String[] fields = new String[] { "", "", "" };
  private static int[] intFields = new int[] { 0, 0, 0 };
  private static char[] delim = new char[] { '/', '/' };
  
  /**
   * Parses a QIF date into the book's int date form, or 0 when the year is above 2300. Shares
   * static buffers and a static Calendar, so concurrent calls would corrupt each other. Example:
   * "12/31'99" with no configured format splits into 12, 31 and 99, and yields year 1999.
   */
  public static int parseQuickenDateInt(String origDate, byte dateFormat) {
    String date = origDate.trim();
    
    // clear and initialize the objects we reuse with each call
    cal.set(Calendar.HOUR_OF_DAY, 12);  // set it to noon to avoid TZ screwiness
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    fields[0] = "";
    fields[1] = "";
    fields[2] = "";
    // -1 marks a field as unparsed. Month and day stay at the Calendar's previous values when they
    // are -1, and a year of -1 falls into the current-year guess.
    intFields[0] = -1;
    intFields[1] = -1;
    intFields[2] = -1;
    delim[0] = '/';
    delim[1] = '/';

    int fieldIdx = 0;
    int MONTH_INDEX = 0;
    int DAY_INDEX = 1;
    int YEAR_INDEX = 2;
    
    if (DEBUG) System.err.println("parsing: "+origDate);

    // skip past any non numeric characters
    while (date.length() > 0) {
        char ch = date.charAt(0);
        if (ch >= '0' && ch <= '9')
            break;
        date = date.substring(1);
    }

    // parse out the numeric fields, skipping spaces
    for (int i=0; fieldIdx < fields.length && i < date.length(); i++) {
        char ch = date.charAt(i);
        if (ch == ' ' || (ch >= '0' && ch <= '9')) {
            fields[fieldIdx] += String.valueOf(ch);
        } else {
            if (fieldIdx < delim.length)
                delim[fieldIdx] = ch;
            fieldIdx++;
        }
    }

    // choose the field order; without a configured format, guess it from the delimiter
    switch (dateFormat) {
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
      // With no configured format, a '.' after the first field means day first (European style).
      // Anything else means month first.
      default:
        if (delim[0] == '.') {
          DAY_INDEX = 0;
          MONTH_INDEX = 1;
          YEAR_INDEX = 2;
        } else {
          MONTH_INDEX = 0;
          DAY_INDEX = 1;
          YEAR_INDEX = 2;
        }
        break;
    }
        
    // Fewer than two delimiters means the date was written as one run of digits, so it is cut by
    // position. Example: "20240315" with year first gives 2024, 03 and 15.
    if (fieldIdx < 2) {
      date = fields[0].trim();
      // Short digit runs are always read as two, two and the rest. Runs too short leave the
      // remaining fields empty, and those parse to -1 below.
      if (date.length() < 8) {
        try {
          fields[0] = date.substring(0,2);
          fields[1] = date.substring(2,4);
          fields[2] = date.substring(4);
        } catch (Exception e) {
          if (DEBUG) {
            System.err.println("Invalid QIF date: "+date);
            e.printStackTrace(System.err);
          }
        }
      } else {
        try {
          if (YEAR_INDEX == 0) {
            fields[0] = date.substring(0, 4);
            fields[1] = date.substring(4, 6);
            fields[2] = date.substring(6);
          }
          else if (YEAR_INDEX == 1) {
            fields[0] = date.substring(0, 2);
            fields[1] = date.substring(2, 6);
            fields[2] = date.substring(6);
          }
          else {
            fields[0] = date.substring(0, 2);
            fields[1] = date.substring(2, 4);
            fields[2] = date.substring(4);
          }
        } catch (Exception e) {
          if (DEBUG) {
            System.err.println("Error parsing QIF date: "+date);
            e.printStackTrace(System.err);
          }
        }
      }
    }

    // we now have the fields, parse them into integers
    for (int i = 0; i<fields.length; i++) {
      try {
        intFields[i] = Integer.parseInt(fields[i].trim());
      } catch (Exception e) {
        if (DEBUG) System.err.println("Warning: had trouble parsing field "+i+" ("+fields[i]+") in QIF date: "+origDate+" exception: "+e);
      }
    }

    int day = intFields[DAY_INDEX];
    int mo = intFields[MONTH_INDEX];
    int year = intFields[YEAR_INDEX];
    
    // set the calendar fields
    if (mo >= 0)
        cal.set(Calendar.MONTH, mo-1);  // calendar is 0 indexed
    if (day >= 0)
        cal.set(Calendar.DAY_OF_MONTH, day);

    // take best guess on what the year should be
    if (year > 2300) {
      return 0;
    } else if (year <= 1800) {
      // Two-digit years are pivoted: 0-49 become 20xx and 50-1800 have 1900 added. Example: 5
      // gives 2005 and 87 gives 1987.
      if (year < 50 && year >= 0) {
        year += 2000;
      } else if (year >= 0) {
        year += 1900;
      } else {
        // With no readable year, the current year is used. A month after August seen before April
        // is assumed to belong to last year.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        if (cal.get(Calendar.MONTH) < Calendar.APRIL && mo > 8) {
          year--;
        }
      }
    }
    cal.set(Calendar.YEAR, year);

    return Util.convertCalToInt(cal);
     }
}
