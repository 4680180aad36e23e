/*
 * Reads a version 6 binary data stream into the wrapper's account book: currencies with their
 * price history, stock splits and tags, then the account tree, transactions, reminders and a final
 * online-info string. All sections are consumed from one DataInputStream, so each record reader
 * must take exactly its own fields in stream order. A failure while reading transactions is stored
 * in a field instead of being thrown at once. The later sections are then skipped and the stored
 * exception is thrown after them. statusCharToByte is shared with the version 5 reader to turn
 * stored status characters into split status codes.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StreamTable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MDV6DataReader implements DataReader {
  public static final int VERSION = 6;
  private Account rootAccount = null;
  /**
   * Holds the first exception caught in readTransactions; readAccounts checks it before each later
   * section and rethrows it.
   */
  private Exception error = null;
  private AccountBook book = null;
  
  private static final boolean DEBUG = false;

  /** Maps a legacy status character to a split status code. */
  public static final byte statusCharToByte(char status) {
    // A space maps to 40, 'X' to 20, and every other character, including other letters, to 30.
    switch (status) {
      case ' ': return 40;
      case 'X': return 20;
      default:
        return 30;
    }
  }

  @Override// com.pelnovia.apps.md.controller.io.DataReader
  public Account readAccounts(AccountBookWrapper wrapper, InputStream in) throws Exception {
    this.book = wrapper.getBook();
    DataInputStream fin = in instanceof DataInputStream?(DataInputStream)in:new DataInputStream(in);
    // Cleared on each call, so an exception from an earlier read on the same instance does not
    // abort this one.
    this.error = null;
    CurrencyTable currencyTable = this.readCurrencies(fin);
    this.rootAccount = this.readAccount(null, fin, currencyTable);
    // Paused here as well as in readAccount, so recalculation stays off even when no ROOT record
    // was read.
    this.book.setRecalcBalances(false);

    /* If there was an error, reading
     * more areas of the file is useless */
    if (error == null) {
      this.readTransactions(fin);
    }

    /* Try reading the reminders */
    if (error == null) {
      this.readReminders(fin);
    }
    
    /* Read the online info if we get this far */
    if (error == null) {
      this.readOnlineInfo(fin);
    }

    if (error != null) {
      throw error;
    }
    
    // Reached only when every section read without a stored error.
    this.book.setRecalcBalances(true);
    return this.rootAccount;
  }

  /**
   * Each record holds numeric id, id string, name, rate, decimals, prefix, suffix, ticker,
   * effective date and type. Three variable sections follow: price history, stock splits and tags.
   * The first record becomes the base currency.
   */
  private CurrencyTable readCurrencies(DataInputStream fin) throws Exception {
    long numCurrencies = fin.readLong();
    CurrencyTable currencyTable = this.book.getCurrencies();

    for(int i = 0; i < numCurrencies; ++i) {
      int id = fin.readInt();
      String idStr = fin.readUTF();
      String name = fin.readUTF();
      double rate = fin.readDouble();
      int dec = fin.readInt();
      String prefix = fin.readUTF();
      String suffix = fin.readUTF();
      String ticker = fin.readUTF();
      int effectiveDate = DateUtil.convertLongDateToInt(fin.readLong());
      int type = fin.readInt();
      CurrencyType ct = Legacy.makeCurrencyType(id, idStr, name, rate, dec, prefix, suffix,
              ticker, effectiveDate, type, currencyTable);
      ct.syncItem();

      // Add historical prices of currency
      while(true) {
        int currHistDt = DateUtil.convertLongDateToInt(fin.readLong());
        // A converted history date of zero ends the history section. Stock splits follow, each
        // ended by a zero long, and then the tag block.
        if(currHistDt == 0) {
          // Date of zero means no more historical data for this currency
          // get stock splits, if any
          while (true) {
            long currSplitDt = fin.readLong();
            if (currSplitDt == 0L) {
              break;
            }
            double splitRatio = fin.readDouble();
            int oldShares = fin.readInt();
            int newShares = fin.readInt();
            ct.addStockSplit(currSplitDt, splitRatio, oldShares, newShares).syncItem();
          }

          // get the parameters
          Map<String, String> parameters = this.readTags(fin);
          ct.addParameters(parameters);
          break;
        }

        // Rate, volume, low and high are always read to keep the stream aligned, even when the
        // snapshot itself is dropped.
        double currHistRate = fin.readDouble();
        long volume = fin.readLong();
        double low = fin.readDouble();
        double high = fin.readDouble();
        // negative rates are skipped
        if(!(currHistRate < 0.0D)) {
          // The condition keeps zero and positive rates and skips negative ones. For example, a
          // rate of -1.0 is consumed but creates no snapshot.
          CurrencySnapshot snap = ct.addSnapshotInt(currHistDt, currHistRate);
          snap.setDailyVolume(volume);
          snap.setUserDailyLow(low);
          snap.setUserDailyHigh(high);
          snap.syncItem();
        }
      }

      if(i == 0) {
        currencyTable.setBaseType(ct);
      } else {
        currencyTable.addCurrencyType(ct);
      }
      ct.syncItem();
    }

    return currencyTable;
  }

  /**
   * Reads a count followed by that many key/value string pairs. A count of zero returns null
   * rather than an empty map; a negative count throws. For a duplicate key the later value
   * replaces the earlier one.
   */
  private Map<String, String> readTags(DataInputStream fin) throws Exception {
    /* read the tags, if any */
    int numTags = fin.readInt();
    if (numTags==0) {
      return null;
    }
    if (numTags < 0) {
      throw new Exception("Invalid tag count: " + numTags);
    }
    Map<String, String> tags = new HashMap<String, String>();
    for(int t=0; t<numTags; t++) {
      String key = fin.readUTF();
      String val = fin.readUTF();
      tags.put(key, val);
    }
    return tags;
  }

  private Account readAccount(Account parentAccount, DataInputStream fin, CurrencyTable currencyTable)
          throws Exception {

    char accountType = fin.readChar();
    String accountName = fin.readUTF();
    int accountNum = fin.readInt();
    int currencyID = fin.readInt();
    long startBalance = fin.readLong();
    int parameterCount = fin.readInt();
    Hashtable parameters = new Hashtable();
    // Consecutive entries with the same key are joined, which lets one long value span several
    // stored strings. For example, ("notes","ab") then ("notes","cd") stores "abcd". A third
    // "notes" entry would append to "abcd", because lastValue holds the joined text.
    String lastKey = "";
    String lastValue = "";

    for (int i = 0; i < parameterCount; i++) {
      String key = fin.readUTF();
      String value = fin.readUTF();
      // see if this is a repeat
      if (key.equals(lastKey)) {
        // yep it is: concatenate to the previous value
        value = lastValue+value;
      }
      parameters.put(key, value);
      lastKey = key;
      lastValue = value;
    }

    Account account = null;
    CurrencyType currency = currencyTable.getCurrencyByID(currencyID);

    // Start balances are passed for asset, bank, credit card, loan, investment and liability
    // accounts. Root, expense, income and security accounts are created without the stored
    // balance.
    switch (accountType) {
      case 'a': // asset account
        account = Legacy.makeAccount(this.book, accountName, accountNum, Account.AccountType.ASSET, currency, parameters,
                null, parentAccount, startBalance);
        break;
      case 'b':
        account = Legacy.makeBankAccount(this.book, accountName, accountNum, currency, parameters, null,
                parentAccount, startBalance);
        break;
      case 'c': // credit card account
        account = Legacy.makeAccount(this.book, accountName, accountNum, Account.AccountType.CREDIT_CARD, currency, parameters,
                null, parentAccount, startBalance);
        break;
      case 'e':
        account = Legacy.makeExpenseAccount(this.book, accountName, accountNum, currency, parameters, null, parentAccount);
        break;
      case 'i':
        account = Legacy.makeIncomeAccount(this.book, accountName, accountNum, currency, parameters, null, parentAccount);
        break;
      case 'l': // loan account
        account = Legacy.makeAccount(this.book, accountName, accountNum, Account.AccountType.LOAN, currency, parameters,
                null, parentAccount, startBalance);
        break;
      case 'r':
        account = Legacy.makeAccount(this.book, accountName, accountNum, Account.AccountType.ROOT, currency, parameters, null, null, 0);
        break;
      case 's': // security subaccount
        account = Legacy.makeAccount(this.book, accountName, accountNum, Account.AccountType.SECURITY, currency, parameters,
                null, parentAccount);
        break;
      case 'v':
        account = Legacy.makeInvestmentAccount(this.book, accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        break;
      case 'y': // liability account
        account = Legacy.makeAccount(this.book, accountName, accountNum, Account.AccountType.LIABILITY, currency, parameters,
                null, parentAccount, startBalance);
        break;
      // An unknown type is discarded, and its sub-accounts are read under the parent account.
      default: // unknown account type
        // The unknown record's fields are already consumed. Its children are read with the
        // grandparent as parent, and null is returned, so the caller's loop skips it.
        System.err.println("Error: discarding unknown account type: "+accountType);
        int skippedSubAccountCount = fin.readInt();
        for (int i = 0; i < skippedSubAccountCount; ++i) {
          this.readAccount(parentAccount, fin, currencyTable);
        }
        return null;
    }

    // Only the first ROOT account becomes rootAccount; readTransaction and readSplit need it to
    // create placeholder accounts.
    if ((this.rootAccount == null) && (account.getAccountType() == Account.AccountType.ROOT)) {
      this.rootAccount = account;
      this.rootAccount.ensureAccountStructure();
      this.book.setRecalcBalances(false);
    }
    else {
      account.ensureAccountStructure();
    }
    account.syncItem();
    int subAccountCount = fin.readInt();
    for (int i = 0; i < subAccountCount; ++i) {
      this.readAccount(account, fin, currencyTable);
    }

    return account;
  }
  
  /**
   * The last section is one UTF string that is parsed as a StreamTable and passed to the book's
   * legacy online-info loader.
   */
  private void readOnlineInfo(DataInputStream fin) throws Exception {
    // read the online info from the stream
      String info = fin.readUTF();
      StreamTable table = new StreamTable();
      table.readFrom(new StringReader(info));
      Legacy.loadLegacyOnlineInfo(this.book, table);
  }

  private void readReminders(DataInputStream fin) throws Exception {
    long numReminders = 0L;

    // End of stream in place of the count means no reminders, so the loop below runs zero times.
    try {
      numReminders = fin.readLong();
    } catch (EOFException e) {
      // no reminders stored
    }

    ReminderSet reminderSet = this.book.getReminders();

    for(long i = 0L; i < numReminders; ++i) {
      reminderSet.addReminder(this.readReminder(fin));
    }

  }

  private Reminder readReminder(DataInputStream fin) throws Exception {
    int reminderType = fin.readInt();
    long id = fin.readLong();
    String description = fin.readUTF();
    // Unlike version 5, all three dates are converted to int form here, for both reminder types.
    int initialDate = DateUtil.convertLongDateToInt(fin.readLong());
    int ackDate = DateUtil.convertLongDateToInt(fin.readLong());
    int lastDate = DateUtil.convertLongDateToInt(fin.readLong());
    int[] daysOfWeek = readIntArray(fin);

    int daysOfWeekModifier = fin.readInt();
    int[] daysOfMonth = readIntArray(fin);

    int everyNDays = fin.readInt();
    boolean everyYear = fin.readBoolean();

    Reminder reminder = null;
    // A type 0 reminder embeds a transaction record without its own type code, read directly by
    // readTransaction; type 1 carries a string.
    if (reminderType == 0) {
      reminder = Legacy.makeTransactionReminder(this.book, id, description, initialDate, ackDate, lastDate,
              daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, this.readTransaction(fin));
    } else {
      if(reminderType != 1) {
        throw new Exception("Invalid reminder type: " + reminderType);
      }
      reminder = Legacy.makeBasicReminder(this.book, id, description, initialDate, ackDate, lastDate,
              daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, fin.readUTF());
    }

    // ensure tags get added
    reminder.addParameters(this.readTags(fin));
    return reminder;
  }

  /**
   * Allocates in doubling steps capped at the stored count, so a corrupt large count hits end of
   * stream before memory is reserved. For count 20: 16 slots, then 20 at index 16.
   */
  private static int[] readIntArray(DataInputStream fin) throws Exception {
    int count = fin.readInt();
    if (count < 0) {
      throw new Exception("Invalid array length: " + count);
    }
    int[] values = new int[Math.min(count, 16)];
    for (int i = 0; i < count; i++) {
      if (i == values.length) {
        values = Arrays.copyOf(values, (int)Math.min((long)count, values.length * 2L));
      }
      values[i] = fin.readInt();
    }
    return values;
  }

  private void readTransactions(DataInputStream fin) throws Exception {
    long numTransactions = fin.readLong();
    this.book.getTransactionSet();

    // Each record starts with a type code. Only type 0 reads a transaction; any other code reads
    // nothing further for that record.
    for (long i = 0; i < numTransactions; ++i) {
      try {
        int txnType = fin.readInt();

        if(txnType == 0) {
          ParentTxn txn = this.readTransaction(fin);
          txn.syncItem();
        }
      } catch(Exception e) {
        System.err.println("Error reading data: " + e);
        this.error = e;
        return;
      }
    }

  }

  /**
   * The record holds id, account number, description, status, date, entry date, unused taxable
   * date, check number and memo, followed by a tag block and the splits. The stored id is passed
   * through, unlike in version 5.
   */
  private ParentTxn readTransaction(DataInputStream fin) throws Exception {
    long id = fin.readLong();
    int acct = fin.readInt();
    String desc = fin.readUTF();
    char status = fin.readChar();
    long date = fin.readLong();
    long dateEntered = fin.readLong();
    fin.readLong(); // stored taxable date, not used
    String checkNum = fin.readUTF();
    String memo = fin.readUTF();

    // do some sanity checking of the date
    int dateInt = 0;
    int taxDateInt = 0;
    // If conversion throws, the error is printed and both dates stay 0, so the transaction still
    // loads.
    try {
      dateInt = Util.convertLongDateToInt(date);
      taxDateInt = Util.convertLongDateToInt(date);
    }
    catch (Exception e) {
      System.err.println("Error loading transaction date: "+e);
    }

    // make sure we have an account
    Account acctObj = this.book.getAccountByNum(acct);

    // A missing account is replaced by a new "?" bank account under the root that keeps the stored
    // number. This is separate for each miss, unlike the single shared placeholder in version 5.
    if (acctObj == null) {
      acctObj = Legacy.makeBankAccount(this.book, "?", acct, this.rootAccount.getCurrencyType(), null, null, this.rootAccount, 0);
      acctObj.syncItem();
    }
    ParentTxn txn = ParentTxn.makeParentTxn(this.book, dateInt, taxDateInt,
            dateEntered, checkNum, acctObj, desc, memo, id, MDV6DataReader.statusCharToByte(status));
    txn.loadFromStorage(this.readTags(fin));
    int numSplits = fin.readInt();
    // read splits
    for (int i=0;i<numSplits;i++) {
      readSplit(fin, txn);
    }
    return txn;
  }

  /**
   * The split record holds id, account, rate, description, amount, one unused long and a status
   * character, followed by its own tag block.
   */
  private void readSplit(DataInputStream fin, ParentTxn txn) throws Exception  {
    long id = fin.readLong();
    int acct = fin.readInt();
    double rate = fin.readDouble();
    String desc = fin.readUTF();
    long amount = fin.readLong();
    fin.readLong();
    char cleared = fin.readChar();
    // An unknown split account number gets the same "?" placeholder as an unknown parent account.
    Account acctObj = this.book.getAccountByNum(acct);
    if (acctObj == null) {
      acctObj = Legacy.makeBankAccount(this.book, "?", acct, this.rootAccount.getCurrencyType(), null, null, this.rootAccount, 0);
      acctObj.syncItem();
    }
    SplitTxn split = SplitTxn.makeSplitTxn(txn, amount, rate, acctObj, desc, id, MDV6DataReader.statusCharToByte(cleared));
    split.loadFromStorage(this.readTags(fin));
    txn.addSplit(split);
  }
}
