/*
 * Builds model objects (accounts, reminders, currency types) from loose values and converts legacy
 * data held in parameters or stream tables into newer model items. The account factories all lead
 * to the nine-argument makeAccount, and the reminder factories lead to the int-date
 * makeTransactionReminder. Each of these sets its fields in editing mode before returning the
 * object. loadLegacyOnlineInfo splits payee and payment tables out of each online service and
 * registers them without syncing. updateLegacyReports parses memorized report and graph URIs,
 * decodes their query strings with parseParametersFromURL, syncs a ReportSpec for each, and then
 * removes the source parameter from the root account.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Utility classes for the creation and maintenance of objects
 */
public abstract class Legacy {

  /**
   * Root-account parameter names whose values hold the legacy memorized reports and graphs as
   * stream-table text; updateLegacyReports reads them and then removes them.
   */
  private static final String REPORTS_PARAM = "gen.memorized_reports";
  private static final String GRAPHS_PARAM = "gen.memorized_graphs";

  private static final String[]  BUDGET_AMT_IDS       = { "budget_amt_0",   "budget_amt_1",   "budget_amt_2",   "budget_amt_3",
                                                          "budget_amt_4",   "budget_amt_5",   "budget_amt_6",   "budget_amt_7",
                                                          "budget_amt_8",   "budget_amt_9"  };
  private static final String[]  BUDGET_INTERVAL_IDS  = { "budget_int_0",   "budget_int_1",   "budget_int_2",   "budget_int_3",
                                                          "budget_int_4",   "budget_int_5",   "budget_int_6",   "budget_int_7",
                                                          "budget_int_8",   "budget_int_9"  };
  private static final String[]  BUDGET_CLASS_IDS     = { "budget_class_0", "budget_class_1", "budget_class_2", "budget_class_3",
                                                          "budget_class_4", "budget_class_5", "budget_class_6", "budget_class_7",
                                                          "budget_class_8", "budget_class_9"  };

  private static final int         MAX_BUDGETS              = 10;

  // budget intervals
  private static final String BUDGET_INTERVAL_MONTHLY = "m";
  private static final String BUDGET_INTERVAL_WEEKLY = "w";
  private static final String BUDGET_INTERVAL_QUARTERLY = "q";
  private static final String BUDGET_INTERVAL_YEARLY = "y";

  // budget classes
  private static final String BUDGET_CLASS_INCOME = "i";
  private static final String BUDGET_CLASS_REQUIRED = "r";
  private static final String BUDGET_CLASS_DISCRETIONARY = "d";
  private static final String BUDGET_CLASS_MISC = "m";

  /**
   * Bank and investment accounts take a caller-supplied start balance, while the income and
   * expense factories below always pass 0.
   */
  public static Account makeBankAccount(AccountBook book, String accountName,
      int accountID,
      CurrencyType currency, Hashtable accountInfo,
      Vector subAccounts, Account parentAccount,
      long startBalance) {
    return makeAccount(book, accountName, accountID, Account.AccountType.BANK,
        currency, accountInfo, subAccounts, parentAccount,
        startBalance);
  }


  public static Account makeIncomeAccount(AccountBook book, String accountName,
      int accountID,
      CurrencyType currency, Hashtable accountInfo,
      Vector subAccounts, Account parentAccount) {
    return makeAccount(book, accountName, accountID, Account.AccountType.INCOME,
        currency, accountInfo, subAccounts, parentAccount,
        0);
  }


  public static Account makeExpenseAccount(AccountBook book, String accountName,
      int accountID,
      CurrencyType currency, Hashtable accountInfo,
      Vector subAccounts, Account parentAccount) {
    return makeAccount(book, accountName, accountID, Account.AccountType.EXPENSE,
        currency, accountInfo, subAccounts, parentAccount,
        0);
  }


  public static Account makeInvestmentAccount(AccountBook book, String accountName,
      int accountID,
      CurrencyType currency, Hashtable accountInfo,
      Vector subAccounts, Account parentAccount,
      long startBalance) {
    return makeAccount(book, accountName, accountID, Account.AccountType.INVESTMENT,
        currency, accountInfo, subAccounts, parentAccount,
        startBalance);
  }


  /**
   * Same as the full makeAccount, but with a start balance of 0.
   */
  public static Account makeAccount(AccountBook book, String accountName,
      int accountID, Account.AccountType type,
      CurrencyType currency, Hashtable accountInfo,
      Vector subAccounts, Account parentAccount) {
    return makeAccount(book, accountName, accountID, type, currency,
        accountInfo, subAccounts, parentAccount, 0);
  }

  /**
   * Builds an account from a legacy info table: the table is merged into the account's parameters,
   * the type, name, currency, start balance and parent are set, and any given sub-accounts are
   * moved under the new account.
   */
  public static Account makeAccount(AccountBook book, String accountName,
      int accountID, Account.AccountType type,
      CurrencyType currency, Hashtable accountInfo,
      Vector subAccounts, Account parentAccount,
      long startBalance) {
    // Entries are copied into a new SyncRecord, so the caller's Hashtable is not altered by the
    // removals and puts below.
    SyncRecord info = new SyncRecord();
    if (accountInfo!=null)
    {
      info.putAll(accountInfo);
    }
    // "id" is removed before anything else is added, so an id carried in accountInfo never
    // survives; the record gets a new "id" only when a "netsync.guid" value exists. The numeric
    // accountID is kept under "old_id".
    info.remove("id");
    info.put("old_id", accountID);
    info.put("type", type.syncID());
    // The guid is cast to String, so a non-String value under "netsync.guid" throws
    // ClassCastException.
    String netsyncAccountID = accountInfo==null?null:(String)accountInfo.get("netsync.guid");
    if (netsyncAccountID != null) {
      info.put("id", netsyncAccountID);
    }

    Account acct = new Account(book);
    // Setters run in editing mode, and itemWasUpdated is called only after all of them, so the
    // account is updated once with its complete state.
    acct.setEditingMode();
    acct.setCurrencyType(currency);
    acct.addParameters(info);
    acct.setAccountName(accountName);
    acct.setStartBalance(startBalance);
    acct.setParentAccount(parentAccount);
    acct.itemWasUpdated();

    // Every element must be an Account, or the cast throws ClassCastException. The elements are
    // reparented only after the new account is fully set up.
    if (subAccounts!=null) {
      for (Object subacctObj: subAccounts) {
        ((Account)subacctObj).setParentAccount(acct);
      }
    }

    return acct;
  }


  /**
   * Builds an account from a numeric type code with accountID -1, no info table, no sub-accounts
   * and a zero start balance.
   */
  @Deprecated
  public static Account makeAccount(AccountBook book, int acctType, String name,
      CurrencyType currency, Account parent) {
    return makeAccount(book, name, -1, Account.AccountType.typeForCode(acctType),
        currency, null, null, parent, 0);
  }


  /**
   * Same as the code-based overload, but takes the enum type directly.
   */
  @Deprecated
  public static Account makeAccount(AccountBook book, Account.AccountType acctType, String name,
      CurrencyType currency, Account parent) {
    return makeAccount(book, name, -1, acctType,
        currency, null, null, parent, 0);
  }


  /**
   * Makes a reminder that reminds about a specific transaction
   */
  public static Reminder makeTransactionReminder(AccountBook book,
      long id,
      String description,
      long initialDate,
      long dateAcked,
      long lastDate,
      int[] daysOfWeek,
      int daysOfWeekModifier,
      int[] daysOfMonth,
      int everyNDays,
      boolean everyYear,
      ParentTxn txn) {
    // convert all the dates to integers
    return makeTransactionReminder(
        book,
        id,
        description,
        DateUtil.convertLongDateToInt(initialDate),
        DateUtil.convertLongDateToInt(dateAcked),
        DateUtil.convertLongDateToInt(lastDate),
        daysOfWeek,
        daysOfWeekModifier,
        daysOfMonth,
        everyNDays,
        everyYear,
        txn);
  }


  /**
   * Builds a reminder through makeTransactionReminder with no transaction, then switches its type
   * to NOTE and stores the memo.
   */
  public static Reminder makeBasicReminder(AccountBook book,
      long id,
      String description,
      int initialDate,
      int dateAcked,
      int lastDate,
      int[] daysOfWeek,
      int daysOfWeekModifier,
      int[] daysOfMonth,
      int everyNDays,
      boolean everyYear,
      String memo) {
    Reminder r = makeTransactionReminder(
        book,
        id,
        description,
        initialDate,
        dateAcked,
        lastDate,
        daysOfWeek,
        daysOfWeekModifier,
        daysOfMonth,
        everyNDays,
        everyYear,
        null);
    r.setReminderType(Reminder.Type.NOTE);
    r.setMemo(memo);
    return r;
  }

  /**
   * Builds a reminder from int dates; the type is set to TRANSACTION here and may be changed
   * afterwards by callers such as makeBasicReminder. The weekly rule uses daysOfWeekModifier, the
   * daily rule repeats every everyNDays, and the yearly flag is copied as is.
   */
  public static Reminder makeTransactionReminder(AccountBook book, long id,
      String description,
      int initialDate,
      int dateAcked,
      int lastDate,
      int[] daysOfWeek,
      int daysOfWeekModifier,
      int[] daysOfMonth,
      int everyNDays,
      boolean everyYear,
      ParentTxn txn) {
    Reminder r = new Reminder(book);
    r.setReminderType(Reminder.Type.TRANSACTION);
    r.setEditingMode();
    SyncRecord info = new SyncRecord();
    r.setId(id);
    r.setDescription(description);
    r.setInitialDateInt(initialDate);
    r.setAcknowledgedInt(dateAcked);
    r.setLastDateInt(lastDate == 0?0:lastDate);
    r.setRepeatWeekly(daysOfWeekModifier, daysOfWeek);
    // The monthly rule is always created with modifier 0, so only the days in daysOfMonth are
    // used.
    r.setRepeatMonthly(0, daysOfMonth);
    r.setRepeatDaily(everyNDays);
    r.setRepeatYearly(everyYear);
    if (txn != null) r.setTransaction(txn); // a note reminder (makeBasicReminder) has no transaction
    return r;
  }


  /**
   * Converts the enum to its code and delegates; the int overload maps the code back with
   * typeForCode.
   */
  public static CurrencyType makeCurrencyType(int id, String idString,
      String name, double rate,
      int decimalPlaces, String prefix,
      String suffix, String tickerSymbol,
      int effectiveDate, CurrencyType.Type currencyType,
      CurrencyTable table) {
    return makeCurrencyType(id, idString, name, rate, decimalPlaces,
        prefix, suffix, tickerSymbol, effectiveDate,
        currencyType.code(), table);
  }

  /**
   * Fills a new currency in editing mode; the numeric id is stored as the old id next to the
   * string id.
   */
  public static CurrencyType makeCurrencyType(int id, String idString,
      String name, double rate,
      int decimalPlaces, String prefix,
      String suffix, String tickerSymbol,
      int effectiveDate, int currencyType,
      CurrencyTable table) {
    CurrencyType curr = new CurrencyType(table);
    curr.setEditingMode();
    curr.setOldID(id);
    curr.setIDString(idString);
    curr.setName(name);
    curr.setDecimalPlaces(decimalPlaces);
    curr.setRawRate(rate, false);
    curr.setPrefix(prefix);
    curr.setSuffix(suffix);
    curr.setTickerSymbol(tickerSymbol);
    curr.setEffectiveDate(effectiveDate);
    curr.setCurrencyType(CurrencyType.Type.typeForCode(currencyType));
    return curr;
  }

  /**
   * For each service table under "services", keys of the form "payees::N" or "payments::N" whose
   * value is a table become payee or payment lists attached to account number N. The rest of the
   * table becomes an OnlineService. The lists and the service are registered without syncing.
   */
  public static void loadLegacyOnlineInfo(AccountBook book, StreamTable info) {
    Object servicesObj = info.get("services");
    // A missing or non-vector "services" entry leaves the book unchanged.
    if (servicesObj!=null && (servicesObj instanceof StreamVector)) {
      StreamVector serviceList = (StreamVector) servicesObj;
      for (Object serviceObj: serviceList) {
        if (!(serviceObj instanceof StreamTable)) {
          continue;
        }
        StreamTable serviceInfo = (StreamTable) serviceObj;
        List<String> payeeNames = new ArrayList<String>();
        List<String> paymentSettings = new ArrayList<String>();
        List<String> keysToRemove = new ArrayList<String>();
        // Values that are not tables are skipped and stay in serviceInfo, so they end up in the
        // service record.
        for (Object keyObj: serviceInfo.keySet()) {
          String key = keyObj.toString();
          Object valObj = serviceInfo.get(keyObj);
          if(!(valObj instanceof StreamTable)) {
            continue;
          }
          StreamTable valInfo = (StreamTable) valObj;
          if (key.startsWith("payees::")) {
            // For "payees::12", the number after the prefix is 12. A non-numeric suffix makes
            // parseInt throw NumberFormatException, which ends the whole method.
            Account payeesAcct = book.getAccountByNum(Integer.parseInt(key.substring("payees::".length())));
            // if the payees account doesn't exist, skip
            if (payeesAcct==null) {
              // The key is not added to keysToRemove, so a table for a missing account stays in
              // the service record.
              continue;
            }
            OnlinePayeeList payeeList = new OnlinePayeeList(book, valInfo);
            payeesAcct.setOnlinePayees(payeeList);
            book.registerNewItemWithoutSyncing(payeeList);
            keysToRemove.add(key);
          }
          else if (key.startsWith("payments::")) {
            Account paymentsAcct = book.getAccountByNum(Integer.parseInt(key.substring("payments::".length())));
            if (paymentsAcct==null) {
              continue;
            }
            OnlinePaymentList paymentList = new OnlinePaymentList(book, valInfo);
            paymentsAcct.setOnlinePayments(paymentList);
            book.registerNewItemWithoutSyncing(paymentList);
            keysToRemove.add(key);
          }
        }
        // Removal waits until the loop ends, so the key set is not changed while it is being
        // iterated.
        for (String keyToRemove: keysToRemove)
          serviceInfo.remove(keyToRemove);
        OnlineService svc = new OnlineService(book);
        // The service is built only from what is left after the payee and payment tables are
        // removed.
        svc.itemWasUpdated(SyncRecord.createFrom(serviceInfo));
        book.registerNewItemWithoutSyncing(svc);
      }
    }
  }


  /**
   * Splits a query string into key/value pairs, turning '+' into a space and decoding %XX escapes.
   * For example, "x?a=1&b+c=%41&d" gives a="1", "b c"="A" and d="". Input with no '=' or '&',
   * including "", gives a single entry whose value is "".
   */
  public static SyncRecord parseParametersFromURL(String urlStr) {
    // Anything up to and including the first '?' is dropped; a string with no '?' is parsed whole.
    int keyIdx = urlStr.indexOf('?');
    if (keyIdx>=0)
      urlStr = urlStr.substring(keyIdx+1);
    SyncRecord info = new SyncRecord();
    StringReader in = new StringReader(urlStr);
    StringBuilder sb = new StringBuilder();
    String key=null;
    try {
      while (true) {
        int inChar = in.read();
        // Parsing stops at a newline or at the end of the string, so text after a newline is
        // ignored.
        if (inChar=='\n'||inChar<0) break;
        // Only the first '=' in a pair ends the key; later '=' characters become part of the
        // value.
        if (key==null && inChar=='=') {
          key = unescapeAndReset(sb);
        }
        else if (inChar=='+')
          sb.append(' ');
        else if (inChar=='&') {
          if (key==null) {
            info.put(unescapeAndReset(sb), "");
          }
          else {
            info.put(key, unescapeAndReset(sb));
            key = null;
          }
        }
        else sb.append((char)inChar);
      }
      // The last pair has no closing '&', so it is flushed here by the same rules.
      if (key==null) info.put(unescapeAndReset(sb), "");
      else {
        info.put(key, unescapeAndReset(sb));
        key = null;
      }
    }
    catch (IOException e) {
      System.err.println("Error parsing URL parameters: "+e);
    }
    return info;
  }

  /**
   * Decodes %XX escapes in sb into bytes, then builds the String from those bytes with the
   * platform charset, and empties sb so the caller can reuse it for the next token.
   */
  private static final String unescapeAndReset(StringBuilder sb) {
    int strLen = sb.length();
    // The buffer holds four bytes per character of the undecoded text, and bufLoc counts how many
    // of those bytes are used.
    byte[] buf = new byte[strLen*4];
    int bufLoc = 0;
    for (int strLoc=0; strLoc<strLen; strLoc++) {
      char ch = sb.charAt(strLoc);
      // A '%' needs two more characters after it to count as an escape; a trailing "%" or "%4" is
      // copied through literally.
      boolean escaped = ch=='%' && strLoc+2<strLen;
      if (escaped) {
        ch = decodeHexChar(sb.charAt(strLoc+1), sb.charAt(strLoc+2));
        sb.setCharAt(strLoc,ch);
        // The escape is collapsed in place, and strLen shrinks by 2, so the loop bound follows the
        // shorter builder. For "%41", the '%' becomes 'A' and the "41" is deleted.
        sb.delete(strLoc+1, strLoc+3);
        strLen -= 2;
      }
      // Decoded escapes are kept as single bytes and other non-ASCII characters are stored as their
      // bytes in the platform charset; escapes such as "%C3%A9" are kept as separate bytes and
      // turned into a String only at the end.
      if (escaped || ch < 0x80) {
        buf[bufLoc++] = (byte) ch;
      }
      else {
        // A surrogate pair is encoded together as one code point, and strLoc skips its low half.
        int cpLen = Character.isHighSurrogate(ch) && strLoc+1<strLen && Character.isLowSurrogate(sb.charAt(strLoc+1)) ? 2 : 1;
        byte[] enc = sb.substring(strLoc, strLoc+cpLen).getBytes();
        System.arraycopy(enc, 0, buf, bufLoc, enc.length);
        bufLoc += enc.length;
        strLoc += cpLen-1;
      }
    }
    // Resetting the builder here is what lets parseParametersFromURL collect the next key or value
    // in the same builder.
    sb.setLength(0);
    return new String(buf, 0, bufLoc);
  }

  private static final char[] HEX = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };

  /**
   * Turns two hex digits into one char; digits and the letters a to z are mapped, and anything
   * else is treated as an uppercase letter. For example, 'c','3' gives 12*16+3 = 195.
   */
  private static final char decodeHexChar(char ch1, char ch2) {
    ch1 = (char) (ch1>='0'&&ch1<='9'?
        ch1-'0':
          ch1>='a'&&ch1<='z'?
              (ch1-'a'+10):
                (ch1-'A'+10));
    ch2 = (char) (ch2>='0'&&ch2<='9'?
        ch2-'0':
          ch2>='a'&&ch2<='z'?
              (ch2-'a'+10):
                (ch2-'A'+10));
    return (char) ((ch1 << 4) | ch2);
  }
  @SuppressWarnings("unused")
  private static final byte decodeHexBytes(byte chByte1, byte chByte2) {
    int ch1 = chByte1;
    int ch2 = chByte2;
    ch1 = ch1>='0'&&ch1<='9'?
        ch1-'0':
          ch1>='a'&&ch1<='z'?
              (ch1-'a'+10):
                (ch1-'A'+10);
    ch2 =  ch2>='0'&&ch2<='9'?
        ch2-'0':
          ch2>='a'&&ch2<='z'?
              (ch2-'a'+10):
                (ch2-'A'+10);
    return (byte) ((ch1 << 4) | ch2);
  }



  /**
   * Returns the budget amount for one of the budget slots on an account
   * @param acct Account object to query
   * @param budgetNum number in [0,9]
   * @return amount in penny (0.00 = 0)
   */
  private static long getBudgetAmount(Account acct, int budgetNum) {
    String val = acct.getParameter(BUDGET_AMT_IDS[budgetNum],"").trim();
    return (val==null || val.length()<=0 || val.equals("0")?0:Long.parseLong(val));
  }

  /**
   * Returns the budget interval (one of m, w, q or y) for one of the budget slots on an account
   * @param acct Account object to query
   * @param budgetNum number in [0,9]
   * @return the interval code, "m" if none is stored
   */
  private static String getBudgetInterval(Account acct, int budgetNum) {
    return acct.getParameter(BUDGET_INTERVAL_IDS[budgetNum],"m");
  }


  /**
   * Returns the budget class (one of m, d, r) for one of the budget slots on an account
   * @param acct Account object to query
   * @param budgetNum number in [0,9]
   * @return "i" for income accounts, otherwise the stored class code ("m" if none is stored)
   */
  private static String getBudgetClass(Account acct, int budgetNum) {
    if (acct.getAccountType()==Account.AccountType.INCOME)
      return BUDGET_CLASS_INCOME;
    return acct.getParameter(BUDGET_CLASS_IDS[budgetNum],"m");
  }

  private static String getBudgetName(Account rootAccount, int budgetNum, String defaultName) {
    return rootAccount.getParameter("bdgt_name_"+budgetNum, defaultName);
  }


  /*
   * Recursively adds the old budget amounts stored on the sub-accounts to the budget,
   * creating the budget when the first amount is found
   */
  private static Budget loadOldBudgetInfo(Account acct, Budget budget, int budgetID) {
    for (Account sAcct: acct.getSubAccounts()) {
      long amt = getBudgetAmount(sAcct, budgetID);
      if (amt!=0) {
        String interval = getBudgetInterval(sAcct, budgetID);
        int newInterval;
        if (interval.equals(BUDGET_INTERVAL_QUARTERLY)) {
          newInterval = 8;
        } else if (interval.equals(BUDGET_INTERVAL_WEEKLY)) {
          newInterval = 2;
        } else if (interval.equals(BUDGET_INTERVAL_YEARLY)) {
          newInterval = 10;
        } else {
          newInterval = 6;
        }

        if (budget == null) {
          AccountBook book = acct.getBook();
          budget = new Budget(book);
          budget.setName(getBudgetName(book.getRootAccount(), budgetID, "Budget "+(budgetID+1))); // 0th budget is Budget 1
        }
        BudgetItem item = budget.createItem();
        item.setAccount(null);
        item.setAmount(amt);
        item.setInterval(newInterval);
        item.setIntervalStartDate(acct.getCreationDateInt());
        item.setTransferAccount(sAcct);
      }

      budget = loadOldBudgetInfo(sAcct, budget, budgetID);
    }
    return budget;
  }

  /**
   * Budget conversion is left entirely to the book's budget list.
   */
  public static void updateLegacyBudgets(AccountBook book) {
    book.getBudgets().loadFromLegacyStorage();
  }

  /**
   * Converts memorized reports and then memorized graphs from root-account parameters into
   * memorized ReportSpec items, removing each parameter once its entries have been processed.
   */
  public static void updateLegacyReports(AccountBook legacyBook) {

    // Read the memorized reports parameter
    StreamTable table = new StreamTable();
    String settings = legacyBook.getRootAccount().getParameter(REPORTS_PARAM, null);
    if (settings!=null) {
      try {
        // If reading fails, the error is logged and the loop runs over whatever the table holds,
        // and the parameter is still removed afterwards.
        table.readFrom(settings);
      }
      catch (Exception e) {
        System.err.println("Error loading memorized reports.  Not converting legacy memorised reports to new format");
        e.printStackTrace();
      }
    }
    // Each key is the user's name for the saved report, and each value is a table whose "uri"
    // gives the report class and its parameters. Entries that are not tables or have no uri are
    // skipped.
    for (String userDefinedName : table.getKeyArray()) {
      Object reportSettingsObj = table.get(userDefinedName);
      if (reportSettingsObj == null || !(reportSettingsObj instanceof StreamTable)) {
        continue;
      }
      String uri = ((StreamTable)reportSettingsObj).getStr("uri", null);
      if (uri == null) {
        continue;
      }
      // Prefixes are stripped in a fixed order: "pelnovia:", then "showreport:", then
      // "showgraph:". For example "pelnovia:showreport:X?a=1" gives class "X" and parameters
      // "a=1".
      if (uri.startsWith("pelnovia:")) {
        uri = uri.substring("pelnovia:".length());
      }
      if (uri.startsWith("showreport:")) {
        uri = uri.substring("showreport:".length());
      }
      if (uri.startsWith("showgraph:")) {
        uri = uri.substring("showgraph:".length());
      }
      String className = StringUtils.fieldIndex(uri, '?', 0);
      // The class text is cut off the front of the uri; a leading ':' or '?' is then dropped, so
      // the rest can go straight to parseParametersFromURL.
      uri = uri.substring(className.length());
      if (uri.startsWith(":")) {
        uri = uri.substring(":".length());
      }
      if (uri.startsWith("?")) {
        uri = uri.substring("?".length());
      }
      
      if (StringUtils.isBlank(className)) {
        continue;
      }
      // Class names with no matching report generator are logged and skipped, so one unknown entry
      // does not stop the others.
      ReportSpec.ReportGenerator reportType = ReportSpec.ReportGenerator.reportTypeForLegacyID(className);
      if (reportType == null) {
        System.err.println("Error loading memorized report '"+userDefinedName+"':  value: "+reportSettingsObj);
        continue;
      }
      ReportSpec repInfo = new ReportSpec(legacyBook, userDefinedName, reportType);
      SyncRecord params = parseParametersFromURL(uri);
      repInfo.setReportParameters(params);
      repInfo.setMemorized(true);
      // Each converted report is synced as soon as it is built, before the legacy parameter is
      // removed.
      repInfo.syncItem();
    }

    legacyBook.getRootAccount().removeParameter(REPORTS_PARAM);

    // Read the memorized graphs parameter
    StreamTable graphsTable = new StreamTable();
    settings = legacyBook.getRootAccount().getParameter(GRAPHS_PARAM, null);
    // Unlike the reports section, a read failure here returns at once, so GRAPHS_PARAM is not
    // removed and none of its graphs are converted.
    try {
      if (settings!=null) {
        graphsTable.readFrom(settings);
      }
    }
    catch (Exception e) {
      System.err.println("Error loading memorized graphs.  Not converting legacy memorised graphs to new format");
      e.printStackTrace();
      return;
    }
    // Graphs are converted exactly like reports and also become memorized ReportSpec items.
    for (String userDefinedName : graphsTable.getKeyArray()) {
      Object graphSettingsObj = graphsTable.get(userDefinedName);
      if (graphSettingsObj == null || !(graphSettingsObj instanceof StreamTable)) {
        continue;
      }

      String uri = ((StreamTable)graphSettingsObj).getStr("uri", null);
      if (uri == null) {
        continue;
      }
      if (uri.startsWith("pelnovia:")) {
        uri = uri.substring("pelnovia:".length());
      }
      if (uri.startsWith("showreport:")) {
        uri = uri.substring("showreport:".length());
      }
      if (uri.startsWith("showgraph:")) {
        uri = uri.substring("showgraph:".length());
      }
      String className = StringUtils.fieldIndex(uri, '?', 0);
      uri = uri.substring(className.length());
      if (uri.startsWith(":")) {
        uri = uri.substring(":".length());
      }
      if (uri.startsWith("?")) {
        uri = uri.substring("?".length());
      }

      if (StringUtils.isBlank(className)) {
        continue;
      }
      ReportSpec.ReportGenerator reportType = ReportSpec.ReportGenerator.reportTypeForLegacyID(className);
      if (reportType == null) {
        System.err.println("Error loading memorized report '"+userDefinedName+"':  value: "+ graphSettingsObj);
        continue;
      }
      ReportSpec repInfo = new ReportSpec(legacyBook, userDefinedName, reportType);
      SyncRecord params = parseParametersFromURL(uri);
      repInfo.setReportParameters(params);
      repInfo.setMemorized(true);
      repInfo.syncItem();
    }

    // Reached only when the graphs text was read without error or was absent.
    legacyBook.getRootAccount().removeParameter(GRAPHS_PARAM);

  }

}
