package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.util.StreamTable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Reads the version 7 binary layout: currencies, the account tree, transactions, reminders, then
 * online info.
 */
public class MDV7DataReader implements DataReader {
  public static final int VERSION = 7;
  private static final int MAX_NUM_TAGS = 10000000;
  private static final boolean DEBUG = false;
  public boolean DEBUG_READ_STRING = false;
  private Account rootAccount = null;
  private Exception error = null;
  private AccountBookWrapper wrapper = null;
  private AccountBook book = null;

  /*
    Reads the currencies, accounts, transactions, reminders and online info from a binary stream.
    */
  @Override
  public Account readAccounts(AccountBookWrapper wrapper, InputStream in) throws Exception {
    this.wrapper = wrapper;
    this.book = wrapper.getBook();
    DataInputStream inputStream;
    if (in instanceof DataInputStream) {
      inputStream = (DataInputStream) in;
    } else {
      inputStream = new DataInputStream(in);
    }
    error = null;
    CurrencyTable currencyTable = readCurrencies(inputStream);
    rootAccount = readAccount(null, inputStream, currencyTable);
    // Balance recalculation stays off while transactions, reminders and online info load, and is
    // switched back on afterwards even when an error was recorded. An exception from
    // readCurrencies, readAccount or readOnlineInfo skips this and propagates.
    book.setRecalcBalances(false);
    // The sections come in a fixed order in one stream. After a recorded error the stream position
    // is unknown, so the later sections are not read.
    if (error == null)
      readTransactions(inputStream);
    if (error == null)
      readReminders(inputStream);
    if (error == null)
      readOnlineInfo(inputStream);
    book.setRecalcBalances(true);
    if (error != null) {
      throw error;
    }
    return rootAccount;
  }

  private CurrencyTable readCurrencies(DataInputStream fin) throws Exception {
    long numCurrencies = fin.readLong();
    CurrencyTable currencyTable = book.getCurrencies();
    // read each currency/security
    for (int i = 0; i < numCurrencies; i++) {
      int id = fin.readInt();
      String idStr = readString(fin);
      String name = readString(fin);
      double rate = fin.readDouble();
      int dec = fin.readInt();
      String prefix = readString(fin);
      String suffix = readString(fin);
      String ticker = readString(fin);
      int effectiveDate = fin.readInt();
      int type = fin.readInt();
      CurrencyType ct = Legacy.makeCurrencyType(id, idStr, name, rate, dec, prefix, suffix, ticker, effectiveDate, type, currencyTable);
      // The first currency read becomes the base type. Every later one is added to the table.
      if (currencyTable.getCurrencyCount() == 0) {  // the first currency becomes the base type
        currencyTable.setBaseType(ct);
      } else {
        currencyTable.addCurrencyType(ct, true);
      }
      ct.syncItem();
      // read each snapshot
      while (true) {  //we break out of the loop when a zero date value is found
        int currHistDt = fin.readInt();
        if (currHistDt == 0)
          break;  // ends the list of historical values
        double currHistRate = fin.readDouble();
        long volume = fin.readLong();
        double low = fin.readDouble();
        double high = fin.readDouble();
        // skip negative rates and snapshots dated 19700101
        if (currHistRate >= 0) {
          if (currHistDt != 19700101) {
            CurrencySnapshot snap = ct.addSnapshotInt(currHistDt, currHistRate);
            snap.setDailyVolume(volume);
            snap.setUserDailyLow(low);
            snap.setUserDailyHigh(high);
            snap.syncItem();
          }
        }
      }
      // read each stock split
      stockSplitLoop:
      while (true) // this loop breaks when it gets to a zero date value
      {
        int currSplitDt = fin.readInt();
        if (currSplitDt == 0)
          break;  // ends the list of stock splits
        double splitRatio = fin.readDouble();
        int oldShares = fin.readInt();
        int newShares = fin.readInt();
        // skip stock splits dated 19700101
        if (currSplitDt == 19700101)
          continue stockSplitLoop;
        ct.addStockSplitInt(currSplitDt, splitRatio, oldShares, newShares).syncItem();
      }
      // read and merge the tags
      readAndMergeTags(fin, ct);
      // Synced again so the snapshots, splits and merged tags are recorded with the currency.
      ct.syncItem();
    }
    return currencyTable;
  }

  private void readAndMergeTags(DataInputStream fin, PelnoviaSyncableItem item) throws Exception {
    int numTags = fin.readInt();
    // A negative or oversized count is rejected before any strings are read. Without this check a
    // corrupt int could drive millions of reads.
    if (numTags < 0 || numTags > MAX_NUM_TAGS) {
      throw new IOException("Maximum tag count (" + MAX_NUM_TAGS +") exceeded.  Possible data corruption!");
    }
    String netsyncGUID = null;
    HashMap<String,String>tagsToAdd = new HashMap<String,String>();
    for (int t = 0; t < numTags; t++) {
      String key = readString(fin);
      String val = readString(fin);
      if (key.equals("netsync.guid")) {
        netsyncGUID = val; // save for later
      }
      // Tags already on the item keep their value. Among duplicate keys in the stream, the last
      // one read wins.
      if (item.getParameter(key)==null) {
        tagsToAdd.put(key, val);
      }
    }
    // The stored "netsync.guid" becomes the item's id, but only if it has none yet.
    if (netsyncGUID != null && item.getParameter("id")==null) {
      item.setParameter("id", netsyncGUID);
    }
    item.addTags(tagsToAdd);
  }

  /*
    Shortens a string for logging and escapes its line breaks.
    */
  private static final String shortString(String text) {
    if (text == null) {
      return null;
    }
    if (text.length() > 100) {
      // A 150-character text becomes its first 25 characters, "...", and its last 25: 53
      // characters in all.
      text = text.substring(0, 25) + "..." + text.substring(text.length() - 25, text.length());
    }
    return text.replace("\n", "\\n").replace("\r", "\\r");
  }

  private Account readAccount(Account parentAccount, DataInputStream fin, CurrencyTable currencyTable) throws Exception {
    char accountType = fin.readChar();
    String accountName = readString(fin);
    int accountNum = fin.readInt();
    int currencyID = fin.readInt();
    long startBalance = fin.readLong();
    int parameterCount = fin.readInt();
    Hashtable parameters = new Hashtable();
    String lastKey = "";
    String lastValue = "";
    String nextKey = null;
    for (int i = 0; i < parameterCount; i++) {
      String key = (nextKey == null ? readString(fin) : nextKey);
      String value = readString(fin);
      nextKey = null;
      // A spanned value may have been read together with the following key.
      // So we detect this error (value must end with key)
      // and put the "key" into the next key.
      if (value.length()>65530 && value.endsWith(key)) {
        System.err.println("HACK: un-reading prematurely read spanned value: "+shortString(value));
        value = value.substring(0, value.length()-key.length());
        nextKey = key;
      }
      // If a parameter is continued, it will have the same key, and the value
      // of each will be appended to the other
      if (key.equals(lastKey)) {
        value = lastValue + value;
      }
      parameters.put(key, value);
      lastKey = key;
      lastValue = value;
    }
    Account account = null;
    CurrencyType currency = currencyTable.getCurrencyByID(currencyID);
    if (accountType == 'r') {
      account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.ROOT, currency, parameters, null, null, 0L);
    } else if (accountType == 'b') {
      account = Legacy.makeBankAccount(book, accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    } else if (accountType == 'e') {
      account = Legacy.makeExpenseAccount(book, accountName, accountNum, currency, parameters, null, parentAccount);
    } else if (accountType == 'i') {
      account = Legacy.makeIncomeAccount(book, accountName, accountNum, currency, parameters, null, parentAccount);
    } else if (accountType == 'v') {
      account = Legacy.makeInvestmentAccount(book, accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    } else if (accountType == 's') {
      account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.SECURITY, currency, parameters, null, parentAccount);
    } else if (accountType == 'c') {
      account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.CREDIT_CARD, currency, parameters, null, parentAccount, startBalance);
    } else if (accountType == 'l') {
      account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.LOAN, currency, parameters, null, parentAccount, startBalance);
    } else if (accountType == 'a') {
      account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.ASSET, currency, parameters, null, parentAccount, startBalance);
    } else if (accountType == 'y') {
      account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.LIABILITY, currency, parameters, null, parentAccount, startBalance);
    } else {
      throw new Exception("Invalid account type: " + accountType);
    }
    // The first ROOT account read becomes rootAccount. Later transactions and splits use it for
    // placeholder and fallback accounts.
    if (rootAccount == null && account.getAccountType() == Account.AccountType.ROOT) {
      rootAccount = account;
      rootAccount.ensureAccountStructure();
      book.setRecalcBalances(false);
    } else {
      account.ensureAccountStructure();
    }
    account.syncItem();
    // Subaccounts follow their parent's record directly and are read depth-first with this account
    // as parent.
    int subAccountCount = fin.readInt();
    for (int i = 0; i < subAccountCount; i++)
      readAccount(account, fin, currencyTable);
    return account;
  }

  private String readStringNoSpanning(DataInputStream fin) throws Exception {
    return fin.readUTF();
  }

  /**
   * Reads the next UTF string.  If the string is
   * exactly 65530 characters long, and ends with a "-" sign,
   * then the string is treated as if it has "spanned" and thus
   * the next string will be appended to this one
   */
  private String readString(DataInputStream fin) throws Exception {
    // Parts that are exactly 65530 characters and end in "-" are continuations: the dash is
    // dropped and the next part is appended. For example, a 70000-character value arrives as 65529
    // characters plus "-", then the last 4471 characters. Any other part ends the string, and this
    // includes a 65530-character part without the dash.
    String result = null;
    while (true) {
      String strPart;
      // Reads the same length-prefixed layout by hand so that read and decode failures can be
      // logged along with the length.
      if (DEBUG_READ_STRING) {
        int strlen = fin.readUnsignedShort();
        byte[] buf = new byte[strlen];
        try {
          fin.readFully(buf);
        } catch (Exception e) {
          System.err.println("Error reading byte array (length=" + strlen + "): " + e);
          throw e;
        }
        try {
          strPart = new String(buf, "UTF8");  // decode as UTF-8
        } catch (Exception e) {
          System.err.println("Error decoding byte array (length=" + strlen + ") using UTF8: " + e);
          e.printStackTrace(System.err);
          strPart = new String(buf);  // fall back to the platform default charset
        }
      } else {
        strPart = fin.readUTF();
      }
      if (strPart.length() == 65530 && strPart.endsWith("-")) {
        strPart = strPart.substring(0, strPart.length() - 1);
        result = (result == null ? strPart : result + strPart);
      } else {
        result = (result == null ? strPart : result + strPart);
        break;
      }
    }
    return result;
  }

  /**
   * Parts ending in "-", of any length, are continued here as well. The dash is stripped before
   * the next part is appended. This is on top of the spanning that readString already does.
   */
  private void readOnlineInfo(DataInputStream fin) throws Exception {
    StringBuffer info = new StringBuffer("");
    while (true) {
      String infoPart = readString(fin);
      if (!infoPart.endsWith("-")) {
        info.append(infoPart);
        break;
      }
      info.append(infoPart.substring(0, infoPart.length() - 1));
    }
    StreamTable table = new StreamTable();
    table.readFrom(new StringReader(info.toString()));
    Legacy.loadLegacyOnlineInfo(book, table);
  }

  private void readReminders(DataInputStream fin) throws Exception {
    long numReminders = 0;
    // An end of stream here is treated as zero reminders rather than an error.
    try {
      numReminders = fin.readLong();
    } catch (EOFException e) {
    } // this happens if there are no reminder records
    try {
      book.getReminders();
      for (long i = 0; i < numReminders; i++) {
        Reminder reminder = readReminder(fin);
        reminder.syncItem();
      }
    } catch (Exception e) {
      System.err.println("Error reading reminder data: " + e);
      error = e;
    }
  }

  private Reminder readReminder(DataInputStream fin) throws Exception {
    // the first int indicates the reminder type.
    //  0 = transaction (that is, a ParentTxn)
    //  1 = basic reminder
    int reminderType = fin.readInt();
    long id = fin.readLong();
    String description = readString(fin);
    int initialDate = fin.readInt();
    int ackDate = fin.readInt();
    int lastDate = fin.readInt();
    // read the daysOfWeek array
    int daysOfWeek[] = new int[fin.readInt()];
    for (int i = 0; i < daysOfWeek.length; i++)
      daysOfWeek[i] = fin.readInt();
    int daysOfWeekModifier = fin.readInt();
    // read the daysOfMonth array
    int daysOfMonth[] = new int[fin.readInt()];
    for (int i = 0; i < daysOfMonth.length; i++)
      daysOfMonth[i] = fin.readInt();
    // read the rest
    int everyNDays = fin.readInt();
    boolean everyYear = fin.readBoolean();
    // now we read the reminder, based on the reminder type
    Reminder reminder = null;
    // Type 0 is followed by a full transaction record and type 1 by a string. The tags come after
    // either one.
    if (reminderType == 0) {
      reminder = Legacy.makeTransactionReminder(book, id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays,
              everyYear, readTransaction(fin));
    } else if (reminderType == 1) {
      reminder = Legacy.makeBasicReminder(book, id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, readString(fin));
    } else
      throw new Exception("Invalid reminder type: " + reminderType);
    // read the tags
    readAndMergeTags(fin, reminder);
    return reminder;
  }

  private void readTransactions(DataInputStream fin) throws Exception {
    long numTransactions = fin.readLong();
    book.getTransactionSet();
    for (long i = 0; i < numTransactions; i++) {
      try {
        int txnType = fin.readInt();
        // Only type 0 has a transaction body. For any other type, only the int is consumed.
        if (txnType == 0) {
          readTransaction(fin).syncItem();  // add to model
        }
      } catch (Exception e) {
        System.err.println("Error reading data: " + e);
        error = e;
        // The first failure stops the loop, because the remaining records can no longer be located
        // in the stream.
        break;
      }
    }
  }

  /**
   * A blank status maps to 40 and 'X' to 20. Every other character maps to 30.
   */
  public static final byte statusCharToByte(char status) {
    byte statusByte;
    switch (status) {
      case ' ':
        statusByte = 40;
        break;
      case 'X':
        statusByte = 20;
        break;
      default:
        statusByte = 30;
        break;
    }
    return statusByte;
  }

  private ParentTxn readTransaction(DataInputStream fin) throws Exception {
    long id = fin.readLong();
    int acct = fin.readInt();
    String desc = readString(fin);
    char status = fin.readChar();
    int date = fin.readInt();
    long dateEntered = fin.readLong();
    int taxDate = fin.readInt();
    String checkNum = readString(fin);
    String memo = readString(fin);
    // find the account that owns this transaction
    Account acctObj = book.getAccountByNum(acct);
    // An unknown account number gets a bank account named "?" under the root, using the root's
    // currency. The transaction is kept instead of dropped.
    if (acctObj == null) {
      // couldn't find an object for this account, so create a placeholder one
      acctObj = Legacy.makeBankAccount(book, "?", acct, rootAccount.getCurrencyType(), null, null, rootAccount, 0);
      acctObj.syncItem();
    }
    // create and initialize the transaction
    ParentTxn txn = ParentTxn.makeParentTxn(book, date, taxDate, dateEntered, checkNum, acctObj, desc, memo, id, statusCharToByte(status));
    // read in and merge tags into transaction
    readAndMergeTags(fin, txn);
    // read the splits for this transaction
    int numSplits = fin.readInt();
    for (int i = 0; i < numSplits; i++)
      readSplit(fin, txn);
    return txn;
  }

  private void readSplit(DataInputStream fin, ParentTxn txn) throws Exception {
    long id = fin.readLong();
    int acct = fin.readInt();
    String desc = readString(fin);
    long parentAmt = fin.readLong();
    double rate = fin.readDouble();
    long splitAmt = fin.readLong();
    char cleared = fin.readChar();
    // find the account that owns this split
    Account acctObj = book.getAccountByNum(acct);
    // The fallback order is a blank-named account under the root first, then the default category
    // of the transaction's account.
    if (acctObj == null) {
      // Couldn't find an account for this split.
      // We solve this by setting the account to be the "default category" account.
      System.err.println("Warning:  no account associated with split " + id);
      // first try to find the category account named "" (blank), which was a signal that its the default category account.
      acctObj = rootAccount.getAccountByName("");
      // if we still can't find it, then fall back to using the default category account based on what parent (bank) account txn belongs to
      if (acctObj == null) {
        acctObj = AccountUtil.getDefaultCategoryForAcct(txn.getAccount());
      }
    }
    // create and initialize the split
    SplitTxn split = SplitTxn.makeSplitTxn(txn, parentAmt, splitAmt, rate, acctObj, desc, id, statusCharToByte(cleared));
    readAndMergeTags(fin, split);
    txn.addSplit(split);
  }
}
