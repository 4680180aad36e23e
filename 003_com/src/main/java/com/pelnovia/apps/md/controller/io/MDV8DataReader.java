/*
 * Rebuilds an account book from a UTF-8 stream of labelled key-value records: currencies, price
 * snapshots, stock splits, accounts, online service info, reminders and transactions. readAccounts
 * reads one KVSet at a time and hands it to addRecord, which picks a builder by the record's
 * label. Each builder creates a model object through factory calls and merges the record's "tag"
 * subset into it; most then call syncItem. The book, currency table and root account are fields
 * shared by all builders, so record order matters: currencies must come before the snapshots,
 * splits and accounts that use them, and the root account before other accounts and transactions.
 * Balance recalculation is switched off when the root account is read and switched back on after
 * the last record.
 */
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
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Format reader for stream version 8; its state is filled in by readAccounts and used by every
 * record builder.
 */
public class MDV8DataReader implements DataReader {
  public static final int VERSION = 8;

  private static boolean DEBUG = false;

  private AccountBookWrapper wrapper = null;

  private AccountBook book = null;

  private CurrencyTable currencyTable = null;

  private Account rootAccount = null;

  /**
   * Receives a copy of the record labelled "mdkv1/clear", the same label this set is built with.
   */
  private KVSet header = new KVSet("mdkv1/clear");

  /**
   * Checks whether b begins with the key-value stream signature that MDV8DataWriter writes,
   * comparing as many bytes as that signature holds.
   */
  public static boolean fileStartsWith(byte[] b, int len) {
    return FileUtils.byteArraysMatch(b, MDV8DataWriter.KVSTREAM_ID_SIG,
                                     MDV8DataWriter.KVSTREAM_ID_SIG.length);
    }

  /**
   * Returns the first ROOT account read from the stream, or null if no record of type "r"
   * appeared.
   */
  public Account readAccounts(AccountBookWrapper wrapper, InputStream in) throws Exception {
    this.wrapper = wrapper;
    this.book = wrapper.getBook();
    // DEBUG is static, so each call resets it for every instance from the current pelnovia.debug
    // property.
    DEBUG = (System.getProperty("pelnovia.debug", null) != null);
    // The stream is decoded as UTF-8, and buffering lets readSet pull one record at a time from
    // the same reader.
    Reader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
    this.currencyTable = this.book.getCurrencies();
    // A fresh KVSet is made for each record so that keys from one record cannot carry over into
    // the next.
    KVSet curRecord = new KVSet();
    while (curRecord.readSet(reader)) {
      addRecord(curRecord);
      curRecord = new KVSet();
      }
    // Undoes the setRecalcBalances(false) done in addAccount when the root arrived, so balances
    // are worked out once all transactions are in place.
    if (this.book != null)
      this.book.setRecalcBalances(true);
    return this.rootAccount;
    }

  /**
   * Labels are matched exactly and case-sensitively; an unknown label is logged and skipped, so
   * one bad record does not stop the read.
   */
  private void addRecord(KVSet record) {
    String label = record.getLabel();
    if (label.equals("mdkv1/clear")) {
      record.copyInto(this.header);
      return;
      }
    if (label.equals("curr")) {
      addCurrency(record);
      return;
      }
    if (label.equals("csnap")) {
      addCurrencySnapshot(record);
      return;
      }
    if (label.equals("csplit")) {
      addCurrencySplit(record);
      return;
      }
    if (label.equals("acct")) {
      addAccount(record);
      return;
      }
    if (label.equals("olinfo")) {
      addOnlineInfo(record);
      return;
      }
    if (label.equals("reminder")) {
      addReminder(record);
      return;
      }
    if (label.equals("txn")) {
      addTxn(record);
      return;
      }
    System.err.println("Warning:  ignoring unknown record type: '" + label +
                       "': " + record);
    }

  /**
   * Missing keys fall back to defaults: id -1, rate 1.0, 2 decimal places, empty strings, date 0
   * and the CURRENCY type code.
   */
  private void addCurrency(KVSet record) {
    CurrencyType curr = CurrencyType.currencyFromFields(
                      record.getInt("id", -1),
                      record.getString("ids", ""),
                      record.getString("nm", ""),
                      record.getDouble("rrt", 1.0d),
                      record.getInt("dec", 2),
                      record.getString("pref", ""),
                      record.getString("suff", ""),
                      record.getString("tick", ""),
                      record.getInt("dt", 0),
                      record.getInt("type", CurrencyType.Type.CURRENCY.code()), this.currencyTable);
    readAndMergeTags(record, curr);
    // The first currency record in the stream becomes the base type: with an empty table the count
    // is 0 and setBaseType runs; for the second record the count is 1, so it is added as an
    // ordinary type.
    if (this.currencyTable.getCurrencyCount() == 0L) {
      this.currencyTable.setBaseType(curr);
      } else
      this.currencyTable.addCurrencyType(curr, true);
    curr.syncItem();
    }

  /**
   * Attaches a dated rate, volume and daily range to a currency read earlier; a missing "curr" key
   * looks up id -2.
   */
  private void addCurrencySnapshot(KVSet record) {
    CurrencyType curr = this.currencyTable.getCurrencyByID(record.getInt("curr", -2));
    // The record is dropped, with a message, when no currency matches or the date is 0, so nothing
    // is attached to an unknown currency.
    if (curr == null) {
      System.err.println("Error: discarding currency snapshot for non-existent currency: " +
                         record);
      return;
      }
    int date = record.getInt("dt", 0);
    if (date == 0) {
      System.err.println("Error: discarding currency snapshot with zero date: " +
                         record);
      return;
      }
    CurrencySnapshot snap =
      curr.addSnapshotInt(date, record.getDouble("urt", 1.0d));
    snap.setDailyVolume(record.getLong("vol", 0L));
    snap.setUserDailyLow(record.getDouble("low", 0.0d));
    snap.setUserDailyHigh(record.getDouble("high", 0.0d));
    snap.syncItem();
    }

  /**
   * Records a stock split on a currency read earlier; missing values default to ratio 1.0 and one
   * old and one new share.
   */
  private void addCurrencySplit(KVSet record) {
    CurrencyType curr = this.currencyTable.getCurrencyByID(record.getInt("curr", -2));
    if (curr == null) {
      System.err.println("Error: discarding currency split for non-existent currency: " +
                         record);
      return;
      }
    int date = record.getInt("dt", 0);
    if (date == 0) {
      System.err.println("Error: discarding currency snapshot with zero date: " + record);
      return;
      }
    curr.addStockSplitInt(date, record.getDouble("ratio", 1.0d),
                          record.getInt("oldshares", 1),
                          record.getInt("newshares", 1));
    }

  /**
   * Merges tags under their own key names, without a prefix.
   */
  private void readAndMergeTags(KVSet record, PelnoviaSyncableItem item) {
    readAndMergeTags(record, item, null);
    }

  /**
   * Copies every key of the record's "tag" subset onto the item, prefixed when keyPrefix is
   * non-null (prefix "x." and key "a" give "x.a"). Keys the item already has are skipped, so
   * existing values win. A "netsync.guid" tag also becomes the item's "id" parameter, again only
   * if none is set. All new values go in through a single addTags call, and only when there is at
   * least one.
   */
  private void readAndMergeTags(KVSet record, PelnoviaSyncableItem item, String keyPrefix) {
    KVSet tags = record.getSubset("tag");
    String id = tags.getString("netsync.guid", null);
    HashMap<String, String> vals = new HashMap<String, String>();
    for (int i = 0; i < tags.size(); i++) {
      String key = tags.getKeyAtIndex(i);
      if (key != null) {
        String destKey = (keyPrefix == null) ? key : (keyPrefix + key);
        if (item.getParameter(destKey) == null) {
          vals.put(destKey, tags.getString(key, ""));
          }
        }
      }
    if (id != null && item.getParameter("id") == null)
      item.setParameter("id", id);
    if (vals.size() > 0) {
      item.addTags(vals);
      }
    }

  private void addAccount(KVSet record) {
    // A missing or blank type is treated as "b", so such a record builds a bank account.
    String type = record.getString("t", "b").trim();
    if (type.length() <= 0) {
      type = "b";
      }
    String accountName = record.getString("nm", "?");
    int accountNum = record.getInt("id", -1);
    int currencyID = record.getInt("curr", -1);
    long startBalance = record.getLong("sbal", 0L);
    int parentAcctID = record.getInt("pid", -1);

    // Account parameters come from the "p" subset; the loop's null check lets a record without one
    // build an account with empty parameters.
    Hashtable parameters = new Hashtable();
    KVSet params = record.getSubset("p");

    for (int i = 0; ((params != null) && (i < params.size())); i++) {
      String key = params.getKeyAtIndex(i);
      parameters.put(key, params.getString(key, ""));
    }

    // Until the root account has been read, parentAccount stays null. After that, a "pid" that
    // matches no account read so far, including the default -1, places the account directly under
    // the root.
    Account parentAccount = null;
    if (this.rootAccount != null) {
      parentAccount = this.book.getAccountByNum(parentAcctID);
      if (parentAccount == null)
        parentAccount = this.rootAccount;
      }

    Account account = null;
    CurrencyType currency = this.currencyTable.getCurrencyByID(currencyID);
    // Each single-letter type selects a factory call; ROOT is built with no parent and no start
    // balance, and expense, income and security accounts are built without the "sbal" value.
    if (type.equals("r")) {
      account = Legacy.makeAccount(this.book, accountName, accountNum,
                                   Account.AccountType.ROOT, currency, parameters,
                                   null, null, 0L);
    } else if (type.equals("b")) {
      account = Legacy.makeBankAccount(this.book, accountName, accountNum, currency,
                                       parameters, null, parentAccount, startBalance);
    } else if (type.equals("e")) {
      account = Legacy.makeExpenseAccount(this.book, accountName, accountNum, currency,
                                          parameters, null, parentAccount);
    } else if (type.equals("i")) {
      account = Legacy.makeIncomeAccount(this.book, accountName, accountNum, currency,
                                         parameters, null, parentAccount);
    } else if (type.equals("v")) {
      account = Legacy.makeInvestmentAccount(this.book, accountName, accountNum,
    		                                 currency, parameters, null, 
    		                                 parentAccount, startBalance);
    } else if (type.equals("s")) {
      account = Legacy.makeAccount(this.book, accountName, accountNum,
                                   Account.AccountType.SECURITY, currency, parameters,
                                   null, parentAccount);
    } else if (type.equals("c")) {
      account = Legacy.makeAccount(this.book, accountName, accountNum,
                                   Account.AccountType.CREDIT_CARD, currency, parameters,
                                   null, parentAccount, startBalance);
    } else if (type.equals("l")) {
      account = Legacy.makeAccount(this.book, accountName, accountNum,
                                   Account.AccountType.LOAN, currency, parameters,
                                   null, parentAccount, startBalance);
    } else if (type.equals("a")) {
      account = Legacy.makeAccount(this.book, accountName, accountNum,
                                   Account.AccountType.ASSET, currency, parameters,
                                   null, parentAccount, startBalance);
    } else if (type.equals("y")) {
      account =
        Legacy.makeAccount(this.book, accountName, accountNum,
                           Account.AccountType.LIABILITY, currency, parameters,
                           null, parentAccount, startBalance);
    } else {
      // An unknown type letter drops the record before any account is created, so nothing after
      // this point sees a null account.
      System.err.println("Error: discarding unknown account type: " + type +
                         " in record: " + record);
      return;
    }
    // Only the first ROOT account becomes rootAccount, and reading it turns balance recalculation
    // off until readAccounts finishes. A later root record goes through the else branch like any
    // other account.
    if (this.rootAccount == null && account.getAccountType() == Account.AccountType.ROOT) {
      this.rootAccount = account;
      account.syncItem();
      this.rootAccount.ensureAccountStructure();
      this.book.setRecalcBalances(false);
    } else {
      account.syncItem();
      account.ensureAccountStructure();
      }
    }


  /**
   * Parses the "info" string into a StreamTable, treating a missing key as "{}". A parse error is
   * logged, and the table, as far as it got, is still handed to loadLegacyOnlineInfo.
   */
  private void addOnlineInfo(KVSet record) {
    StreamTable infoTable = new StreamTable();
    try {
      infoTable.readFrom(record.getString("info", "{}"));
    } catch (Exception e) {
      System.err.println("error parsing legacy online service info: " + e);
      e.printStackTrace(System.err);
    }
    Legacy.loadLegacyOnlineInfo(this.book, infoTable); 
    }

  /**
   * Type 0 builds a transaction reminder whose transaction comes from the nested "txn" subset; any
   * other type, including the default 1, builds a basic reminder carrying the "memo" text. Missing
   * dates default to 19700101, and missing day lists become empty arrays, because
   * stringToIntArray("") returns a zero-length array.
   */
  private void addReminder(KVSet record) {
    int reminderType = record.getInt("type", 1);
    long id = record.getLong("id", -1L);
    String desc = record.getString("desc", "");
    int startDate = record.getInt("sdt", 19700101);
    int ackDate = record.getInt("ackdt", 19700101);
    int lastDate = record.getInt("ldt", 19700101);
    int[] daysOfWeek =
      stringToIntArray(record.getString("weeklydays", ""));
    int weeklyMod = record.getInt("weeklymod", 0);
    int[] daysOfMonth =
      stringToIntArray(record.getString("monthlydays", ""));
    int everyNDays = record.getInt("daily", 0);
    boolean everyYear = record.getBoolean("yearly", false);
    Reminder reminder = null;
    if (reminderType == 0) {
      reminder = Legacy.makeTransactionReminder(this.book, id, desc, startDate, ackDate,
                                                lastDate, daysOfWeek, weeklyMod,
                                                daysOfMonth, everyNDays, everyYear,
                                                readTxn(record.getSubset("txn")));
      } else {
      reminder = Legacy.makeBasicReminder(this.book, id, desc, startDate, ackDate,
                                          lastDate, daysOfWeek, weeklyMod,
                                          daysOfMonth, everyNDays, everyYear,
                                          record.getString("memo", ""));
      }
    readAndMergeTags(record, reminder, null);
    reminder.syncItem();
    }

  /**
   * Builds a parent transaction and its splits without syncing them; addTxn syncs the result,
   * while reminders hand it to their factory instead. rootAccount must already be set whenever
   * "pacct" matches no account.
   */
  private ParentTxn readTxn(KVSet info) {
    ParentTxn parent = null;
    long id = info.getLong("id", -1L);
    
    int acctID = info.getInt("pacct", -1);
    Account acct = this.book.getAccountByNum(acctID);
    // If no account has the requested number, the root's first sub-account is used when it is a
    // bank account. Otherwise a bank account named "?" is created under the root with that number,
    // the root's currency and a zero balance.
    if (acct == null) {
      if (this.rootAccount.getSubAccountCount() > 0)
        acct = this.rootAccount.getSubAccount(0);
      if (acct == null || acct.getAccountType() != Account.AccountType.BANK) {
        acct = Legacy.makeBankAccount(this.book, "?", acctID, this.rootAccount.getCurrencyType(),
                                      null, null, this.rootAccount, 0L);
        acct.ensureAccountStructure();
        }
      }
    
    String desc = info.getString("desc", "");
    byte status = statusCharToByte(info.getString("stat", null));
    int date = info.getInt("dt", 19700101);
    long dateEntered = info.getLong("de", 0L);
    int taxDate = info.getInt("td", 19700101);
    String checkNum = info.getString("chk", "");
    String memo = info.getString("memo", "");
    parent = ParentTxn.makeParentTxn(this.book, date, taxDate, dateEntered, checkNum, acct, desc, memo, id, status);
    // Splits are read as split0, split1 and so on, stopping at the first index with no ".id" key.
    // With split0, split1 and split3 present, only the first two are added.
    for (int splitIdx = 0; info.hasKey("split" + splitIdx + ".id"); splitIdx++) {
      KVSet splitInfo = info.getSubset("split" + splitIdx);
      Account category = this.book.getAccountByNum(splitInfo.getInt("acct", -1));
      // A split whose category is unknown falls back to the root's account with an empty name, and
      // if there is none, to the default category for the transaction's account.
      if (category == null) {
        System.err.println("Warning:  no account associated with split " + splitInfo);
        category = this.rootAccount.getAccountByName("");
        if (category == null) 
          category = AccountUtil.getDefaultCategoryForAcct(acct);
      }
      status = statusCharToByte(splitInfo.getString("stat", null));
      SplitTxn split = SplitTxn.makeSplitTxn(parent, splitInfo.getLong("pamt", 0L), splitInfo.getLong("samt", 0L),
    		        			                splitInfo.getDouble("rrt", 1.0D), category, 
    		  	                                splitInfo.getString("desc", ""), splitInfo.getLong("id", -1L), status);
      // Each split merges its own tags before being added; the parent's tags are merged only after
      // all of its splits are in.
      readAndMergeTags(splitInfo, split);
      parent.addSplit(split);
      }
    readAndMergeTags(info, parent);
    return parent;
    }

  private void addTxn(KVSet info) {
    ParentTxn txn = readTxn(info);
    if (txn != null) {
      txn.syncItem();
      }
    }

  /**
   * Exact, case-sensitive match: "X" and "x" give different values, and null, the empty string or
   * any other text all give the same default.
   */
  public static final byte statusCharToByte(String status) {
    if (status == null)
      return 40;
    if (status.equals("X"))
      return 20;
    if (status.equals("x"))
      return 30;
    return 40;
    }

  /**
   * Scratch space shared by every call of the synchronized stringToIntArray; it starts with room
   * for 32 numbers.
   */
  private StringBuffer atosBuf = new StringBuffer();
  private int tmpIntArray[] = new int[32];

  // Parses a comma-separated list of integers, skipping entries that are not valid numbers.
  private synchronized int[] stringToIntArray(String csv) {
    // A null input returns null, while the empty string returns a zero-length array. For " 1,
    // x,3," the tokens are "1", "x", "3" and "", which yields [1, 3] and one warning for "x". The
    // scratch array grows by 20 when full (32 to 52), and callers get a copy sized to the count,
    // so reusing the scratch array never changes an array already returned.
    if (csv == null) {
      return null;
      }
    int idx = 0;
    int lastCommaIdx = -1;
    int commaIdx = 0;
    do {
      commaIdx = csv.indexOf(',', lastCommaIdx + 1);
      String token;
      if (commaIdx < 0) {
        token = csv.substring(lastCommaIdx + 1);
        } else {
        token = csv.substring(lastCommaIdx + 1, commaIdx);
        }
      token = token.trim();
      if (token.length() > 0) {
        try {
          int parsedInt = Integer.parseInt(token);
          if (this.tmpIntArray.length == idx) {
            int tmp[] = new int[this.tmpIntArray.length + 20];
            System.arraycopy(this.tmpIntArray, 0, tmp, 0, this.tmpIntArray.length);
            this.tmpIntArray = tmp;
          }
          tmpIntArray[(idx++)] = parsedInt;
        } catch (Exception e) {
          System.err.println("Invalid value (" + token + ") in csv integer array (" + csv + ")");
          }
        }
      // Once indexOf finds no comma, commaIdx is negative and the loop ends after the last token;
      // a trailing comma leaves an empty final token, which is skipped.
      lastCommaIdx = commaIdx;
    } while (commaIdx >= 0);

    int[] returnArray = new int[idx];
    System.arraycopy(this.tmpIntArray, 0, returnArray, 0, idx);
    return returnArray;
  }
}
