/*
 * Serializes an account book as a stream of labelled key/value records, one record per currency,
 * snapshot, split, account, transaction and reminder, in a fixed order that begins with a header
 * record. When the wrapper has an encryption key, an encryption-info record is written in clear
 * text, and everything after it goes through an encryption stream chosen by level, starting with a
 * "testline" record that MDV8EncryptedDataReader checks to detect a wrong passphrase. All record
 * methods reuse one shared KVSet under a lock, clearing and relabelling it before each record.
 * Progress is reported to the StatusMonitor at fixed fractions, and most of the range is given to
 * transactions.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.security.KeyUtil;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public class MDV8DataWriter extends DataWriter
{
  public static final int VERSION = 8;

  private static final boolean DEBUG = false;

  // file format to put at the start of each file
  static byte[] KVSTREAM_ID_SIG;
  static byte[] ENC_KVSTREAM_ID_SIG;
  static final String KVSTREAM_ID = "mdkv1/clear";
  static final String ENC_KVSTREAM_ID = "mdkv1/enc";
  
  private OutputStream _out;
  private Writer writer;
  /**
   * Shared scratch record reused for every output record; each writer method clears it under its
   * monitor before filling it.
   */
  private KVSet kvset = new KVSet();

  public MDV8DataWriter(OutputStream out)
  {
    _out = out;
  }

  public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor statusMon) throws Exception
  {
    AccountBook book = wrapper.getBook();
    
    // A null key means a plain stream; otherwise the clear-text info record must precede the
    // encrypted bytes, because the reader reads its first line up to '\n' before it asks for the
    // passphrase.
    String encryptionKeyString = wrapper.getEncryptionKey();
    if (encryptionKeyString!=null) {
      byte[] encryptionKey = KeyUtil.getPassphraseFromString(encryptionKeyString);
      // write encryption info first (algorithm and hint)
      KVSet encInfo = new KVSet(ENC_KVSTREAM_ID);
      encInfo.add("info", wrapper.getPublicMetaInfo().writeToString());
      Writer outW = new OutputStreamWriter(_out, "UTF8");
      encInfo.writeSet(outW);
      // Flushing here pushes the clear-text record into the raw stream before _out is replaced by
      // the encrypting wrapper.
      outW.flush();
      
      String cryptoLevel = wrapper.getEncryptionLevel();
      // Any level other than "3des" or "aes128" falls through to the default encryption stream; a
      // null level would throw here.
      if (cryptoLevel.equals("3des")) {
        _out = KeyUtil.getHarderEncryptionStream(encryptionKey, new DataOutputStream(_out));
      } else if (cryptoLevel.equals("aes128")) {
        _out = KeyUtil.getAES128EncryptionStream(encryptionKey, new DataOutputStream(_out));
      } else {
        // use the default encryption
        _out = KeyUtil.getEncryptionStream(encryptionKey, new DataOutputStream(_out));
      }
      // here, we use a huge buffer to optimize writing mass amounts of data here.
      writer = new BufferedWriter(new OutputStreamWriter(_out, "UTF8"), 256*1024);
      // put a unique id at the start to verify we're decoding the thing right.
      KVSet testLine = new KVSet("testline");
      // The reader decrypts the first line and rejects the passphrase with BAD_PASSWORD unless
      // that line starts with "testline".
      testLine.writeSet(writer);
    } else {
      // The unencrypted path uses a 1 MB buffer, while the encrypted path uses 256 KB.
      writer = new BufferedWriter(new OutputStreamWriter(_out, "UTF8"), 1024 * 1024);
    }
    // now we write the rest
    try {
      statusMon.setPercentComplete(0.01F);
      // write first header line
      KVSet header = new KVSet(KVSTREAM_ID);
      header.add("v", "2009");
      header.writeSet(writer);
      statusMon.setPercentComplete(0.02F);
      // write the currencies
      writeCurrencies(book, writer);
      statusMon.setPercentComplete(0.05F);
      // write the accounts
      writeAccount(book.getRootAccount(), writer);
      statusMon.setPercentComplete(0.11F);
      // write the transactions
      writeTransactions(book, writer, statusMon);
      // reminders
      writeReminders(book, writer);
      statusMon.setPercentComplete(0.97F);
      // write the online information
      writeOnlineInfo(book, writer);
      statusMon.setPercentComplete(0.99F);
      // done!
    } finally {
      writer.close();
      statusMon.setPercentComplete(1.0F);
    }
  }
  
  private void writeCurrencies(AccountBook book, Writer writer) throws Exception
  {
    CurrencyTable currencyTable = book.getCurrencies();
    // write the base type first
    CurrencyType baseType = currencyTable.getBaseType();
    // The base currency is written first, and the loop skips it by comparing IDs so that it is not
    // written twice.
    writeCurrency(baseType, writer);
    // now the rest
    for (CurrencyType ct : currencyTable.getAllCurrencies()) {
      if (ct.getID()!=baseType.getID())
        writeCurrency(ct, writer);
    }
  }

  private void writeCurrency(CurrencyType ct, Writer out) throws Exception
  {
    // Currency, snapshot and split records are all built in the shared kvset, so the whole method
    // holds its lock.
    synchronized (kvset) {
      kvset.clear();
      kvset.setLabel("curr");
      kvset.add("id", ct.getID());
      kvset.add("ids", ct.getIDString());
      kvset.add("nm", ct.getName());
      kvset.add("rrt", ct.getRawRate());
      kvset.add("dec", ct.getDecimalPlaces());
      kvset.add("pref", ct.getPrefix() );
      kvset.add("suff", ct.getSuffix() );
      kvset.add("tick", ct.getTickerSymbol());
      kvset.add("dt", ct.getEffectiveDateInt());
      kvset.add("type", ct.getCurrencyType().code());
      // add the currency flags
      addTags(ct.getSyncInfo(), kvset);
      // write out to the stream
      kvset.writeSet(out);

      // snapshots
      for (CurrencySnapshot snap : ct.getSnapshots()) {
        if (snap==null)
          continue;
        int dt = snap.getDateInt();
        // Snapshots with a zero date are dropped along with null entries, so only dated snapshots
        // are written, each keyed back to its currency by "curr".
        if (dt == 0)
          continue;
        kvset.clear();
        kvset.setLabel("csnap");
        kvset.add("curr", ct.getID());
        kvset.add("dt", dt);
        kvset.add("urt", snap.getRate(null));
        kvset.add("vol", snap.getDailyVolume());
        kvset.add("low", snap.getDailyLow(null));
        kvset.add("high", snap.getDailyHigh(null));
        kvset.writeSet(out);
      }

      // splits
      int splitIdx = 0;
      for (CurrencySplit split : ct.getSplits()) {
        if (split==null)
          continue;
        int dt = split.getDateInt();
        // Splits follow the same rule: null entries and zero dates are skipped.
        if (dt == 0)
          continue;
        kvset.clear();
        kvset.setLabel("csplit");
        kvset.add("curr", ct.getID());
        kvset.add("dt", dt);
        kvset.add("ratio", split.getSplitRatio());
        kvset.add("oldshares", split.getOldShares());
        kvset.add("newshares", split.getNewShares());
        kvset.writeSet(out);
      }
      
    } // end synch
  }

  private void addTags(Map<String, String> tags, KVSet kv)
  {
    // Each tag becomes a key with the prefix "tag."; a tag "color" is written as "tag.color".
    for(String key : tags.keySet()) {
       kv.add("tag."+key, tags.get(key));
    }
  }

  private void writeAccount(Account account, Writer out) throws Exception
  {
    synchronized (kvset) {
      kvset.clear();
      kvset.setLabel("acct");
      // Each account type is written as a one-letter code, and any type not listed is written as
      // "?".
      switch (account.getAccountType()) {
        case ROOT:
          kvset.add("t", "r");
          break;
        case BANK:
          kvset.add("t", "b");
          break;
        case CREDIT_CARD:
          kvset.add("t", "c");
          break;
        case INVESTMENT:
          kvset.add("t", "v");
          break;
        case SECURITY:
          kvset.add("t", "s");
          break;
        case ASSET:
          kvset.add("t", "a");
          break;
        case LIABILITY:
          kvset.add("t", "y");
          break;
        case LOAN:
          kvset.add("t", "l");
          break;
        case EXPENSE:
          kvset.add("t", "e");
          break;
        case INCOME:
          kvset.add("t", "i");
          break;
        default:
          kvset.add("t", "?");
      }
      kvset.add("nm", account.getAccountName() );
      kvset.add("id", account.getAccountNum());
      kvset.add("curr", account.getCurrencyType().getID());
      kvset.add("sbal", account.getStartBalance());
      Account parent = account.getParentAccount();
      // Only accounts that have a parent get a "pid", so the root record has none.
      if (parent!=null)
        kvset.add("pid", parent.getAccountNum());
      KVSet params = new KVSet();
      for (String key : account.getParameterKeys())
        params.add(key, account.getParameter(key, ""));
      kvset.add("p", params);
      kvset.writeSet(out);
    } // end synch

    // recurse into children
    for (int i = 0, subAccountCount = account.getSubAccountCount(); i < subAccountCount; i++)
      writeAccount(account.getSubAccount(i), out);
  }

  private void writeOnlineInfo(AccountBook book, Writer out) throws Exception
  {
    StreamTable table = new StreamTable();
    // The table is serialized to a string and stored as a single "info" value of the "olinfo"
    // record.
    StringWriter writer = new StringWriter();
    table.writeTo(writer);
    synchronized (kvset) {
      kvset.clear();
      kvset.setLabel("olinfo");
      kvset.add("info", writer.toString());
      kvset.writeSet(out);
    }
  }

  /**
   * writes all of the reminders
   */
  private void writeReminders(AccountBook book, Writer out) throws Exception
  {
    ReminderSet reminderSet = book.getReminders();
    for (Reminder r : reminderSet.getAllReminders()) {
      writeReminder(r, out);
    }
  }
  
  /**
   * writes the Reminder
   */
  private void writeReminder(Reminder reminder, Writer out) throws Exception
  {
    synchronized(kvset) {
      kvset.clear();
      kvset.setLabel("reminder");
      int reminderType = reminder.getReminderType().code();
      // The numeric type code is stored in the record and also selects the payload below.
      kvset.add("type", reminderType);
      kvset.add("id", reminder.getId());
      kvset.add("desc", reminder.getDescription());
      
      kvset.add("sdt", reminder.getInitialDateInt());
      kvset.add("ackdt", reminder.getDateAcknowledgedInt());
      kvset.add("ldt", reminder.getLastDateInt());
    
      kvset.add("weeklydays", arrayToString(reminder.getRepeatWeeklyDays()));
      kvset.add("weeklymod", reminder.getRepeatWeeklyModifier());
      kvset.add("monthlydays", arrayToString(reminder.getRepeatMonthly()));
      kvset.add("daily", reminder.getRepeatDaily());
      kvset.add("yearly", reminder.getRepeatYearly());
      
      switch(reminderType) {
        case 0: { // scheduled transaction
          KVSet txnSet = new KVSet("txn");
          // A scheduled-transaction reminder embeds its transaction as a nested "txn" KVSet, built
          // with the same layout as top-level transactions.
          writeParentTxn(reminder.getTransaction(), txnSet);
          kvset.add("txn", txnSet);
          break;
        }
        case 1: { // simple note
          kvset.add("memo", reminder.getMemo());
          break;
        }
        default:
          // Any other type code aborts the whole write.
          throw new Exception("Invalid reminder type: "+reminderType);
      }
      addTags(reminder.getTags(), kvset);
      kvset.writeSet(out);
    }
  }

  /**
   * Reusable builder for arrayToString, guarded by its own monitor.
   */
  private StringBuffer atosBuf = new StringBuffer();
  private final String arrayToString(int[] values)
  {
    synchronized(atosBuf) {
      atosBuf.setLength(0);
      // A null array gives "", and {1, 15} gives "1,15".
      for(int i=0; values!=null && i<values.length; i++) {
        if (i!=0)
          atosBuf.append(",");
        atosBuf.append(values[i]);
      }
      return atosBuf.toString();
    }
  }


  private void writeTransactions(AccountBook book, Writer out, StatusMonitor statusMon) throws Exception
  {
    TransactionSet transactionSet = book.getTransactionSet();
    // Transactions fill the progress range starting at 11%.
    float percentComplete = .11f;
    // how much of the progress bar do we want to give to writing transactions?
    long count = transactionSet.getTransactionCount();
    // The count is divided into 80 one-percent steps; 8,000 transactions give 100 per step, so
    // progress climbs from 0.11 to about 0.91 before 0.91 is set explicitly.
    long txnsPerPercent = count/80;
    long txnNum = 0;
    synchronized(kvset) {
      synchronized(transactionSet) {
       for(AbstractTxn txn : transactionSet.iterableTxns()) {
         txnNum++;
         if(txnNum>=txnsPerPercent) {
           percentComplete += .01f;
           statusMon.setPercentComplete(percentComplete);
           txnNum = 0;
         }
         // The filter field comes from DataWriter; when it is set, only the transactions it
         // contains are written.
         if (filter!=null && !filter.containsTxn(txn))
           continue;
         // Only parent transactions produce top-level records; their splits are written inside
         // them by writeParentTxn.
         if (txn instanceof ParentTxn) {
           kvset.clear();
           kvset.setLabel("txn");
           writeParentTxn((ParentTxn)txn, kvset);
           kvset.writeSet(out);
         }
       }
      } // end synch
    }
    statusMon.setPercentComplete(0.91f);
  }
  
  private static final String statusByteToChar(byte status) {
    // Status 20 maps to "X", status 40 to a space, and any other value to "x".
    switch (status) {
      case 20:
        return "X";
      case 40:
        return " ";
    }
    return "x"; // any other status
  }

  // GC reduction items
  // don't create a new KVSet object for every split
  private KVSet splitKVs = new KVSet("stxn");
  
  /**
   * Fills kv with the transaction's fields and tags, then adds each split under the keys "split0",
   * "split1" and so on.
   */
  private void writeParentTxn(ParentTxn txn, KVSet kv) throws IOException {
    kv.add("id", txn.getOldTxnID());
    kv.add("pacct", txn.getAccount().getAccountNum());
    kv.add("desc", txn.getDescription());
    kv.add("stat", statusByteToChar(txn.getStatus()));
    kv.add("dt", txn.getDateInt());
    kv.add("de", txn.getDateEntered());
    kv.add("td", txn.getTaxDateInt());
    kv.add("chk", txn.getCheckNumber());
    kv.add("memo", txn.getMemo());
    addTags(txn.getTags(), kv);
    // Every split is built in the single shared splitKVs object, so this lock covers the whole
    // split loop.
    synchronized (splitKVs) {
      // write splits
      for (int i=0, splitCount = txn.getSplitCount(); i<splitCount; i++) {
        writeSplit(txn.getSplit(i), splitKVs);
        kv.add("split"+i, splitKVs);
      }
    }
  }
  
  private void writeSplit(SplitTxn txn, KVSet kv) {
    // Clearing first removes the fields and tags left by the previous split.
    kv.clear();
    kv.add("id", txn.getOldTxnID());
    kv.add("acct", txn.getAccount().getAccountNum());
    kv.add("desc", txn.getDescription());
    // The stored parent amount is negated, so a parent amount of 500 is written as -500.
    kv.add("pamt", -txn.getParentAmount());
    kv.add("rrt", txn.getRate());
    kv.add("samt", txn.getValue());
    kv.add("stat", statusByteToChar(txn.getStatus()));
    addTags(txn.getTags(), kv);
  }
  
  
  static {
    // If UTF8 is unavailable, the identifiers fall back to the platform default encoding.
    try {
      KVSTREAM_ID_SIG = KVSTREAM_ID.getBytes("UTF8");
    } catch (Exception e) {
      KVSTREAM_ID_SIG = KVSTREAM_ID.getBytes();
    }
    try {
      ENC_KVSTREAM_ID_SIG = ENC_KVSTREAM_ID.getBytes("UTF8");
    } catch (Exception e) {
      ENC_KVSTREAM_ID_SIG = ENC_KVSTREAM_ID.getBytes();
    }
  }


}
