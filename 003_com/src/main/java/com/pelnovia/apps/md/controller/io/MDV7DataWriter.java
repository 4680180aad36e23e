/*
 * Serializes an account book into one binary stream through DataOutputStream. The stream holds a
 * header string, an optional cipher layer, the version number 7, and then currencies, the account
 * tree, transactions, reminders and an online-info string, in that fixed order. writeAccounts is
 * the only public entry point; it sets up the stream and calls the private section writers. Each
 * section writes a count or an end marker before or after its items, so a reader can tell where
 * each list stops. All strings go through writeString and all tag sets through writeTags;
 * writeParentTxn serves both the transaction and reminder sections.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Format-7 writer that keeps the target stream given at construction; writeAccounts closes that
 * stream when it finishes.
 */
public class MDV7DataWriter extends DataWriter {
  
  /** Version number for MDV7DataWriter. */
  public static final int VERSION = 7;
  
  /** Maximum length of a string to be written to a DataOutputStream using writeUTF(). */
  public static final int UTF8_STRING_MAXLEN = 65530;
  
  private static final boolean DEBUG = false;
  private OutputStream out;
  
  public MDV7DataWriter(OutputStream out) {
    this.out = out;
  }

  @Override
  public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor statusMon) throws Exception {
    // The wrapper's lock is held for the whole write, so the key, level and book stay fixed
    // against other code that synchronizes on the same wrapper.
    synchronized(wrapper) {
      DataOutputStream fout = new DataOutputStream(out);
      
      String encryptionKey = wrapper.getEncryptionKey();
      // With no key, only the plain marker string comes before the version and nothing is
      // enciphered.
      if (encryptionKey==null) {
        writeString(fout, "PelnoVia DaTaStReAm");
      } else {
        byte[] encryptionKeyBytes = KeyUtil.getPassphraseFromString( encryptionKey );
        writeString(fout, "PelnoVia EnCrYpTeD DaTaStReAm");
        // The public meta info is written before the cipher wraps fout, so it stays readable
        // without the key.
        writeString(fout, wrapper.getPublicMetaInfo().writeToString());
        String cryptoLevel = wrapper.getEncryptionLevel();
        // The level string picks the cipher: "3des" and "aes128" get their own streams, and any
        // other value falls back to the default encryption stream. A null level throws
        // NullPointerException here.
        if (cryptoLevel.equals("3des")) {
          fout = new DataOutputStream(KeyUtil.getHarderEncryptionStream(encryptionKeyBytes, fout));
        } else if (cryptoLevel.equals("aes128")) {
          fout = new DataOutputStream(KeyUtil.getAES128EncryptionStream(encryptionKeyBytes, fout));
        } else {
          fout = new DataOutputStream(KeyUtil.getEncryptionStream(encryptionKeyBytes, fout));
        }
      }
      // The version number and every section after it pass through the cipher layer when one was
      // added.
      fout.writeInt(VERSION);
      
      AccountBook book = wrapper.getBook();
      writeCurrencies(book, fout);
      writeAccount(book.getRootAccount(), fout);
      writeTransactions(book, fout);
      writeReminders(book, fout);
      writeOnlineInfo(book, fout);
      // Closing the DataOutputStream also closes the layers beneath it, down to the constructor's
      // stream.
      fout.close();
    }
  }
  
  private void writeCurrencies(AccountBook book, DataOutputStream fout) throws Exception {
    CurrencyTable currencyTable = book.getCurrencies();
    long numCurrencies = currencyTable.getCurrencyCount();
    // The announced total is written as a long before any currency record.
    fout.writeLong(numCurrencies);
    long count = 0;

    // write the base currency first
    CurrencyType baseType = currencyTable.getBaseType();
    // The base currency always comes first, whatever its position in the table.
    writeCurrency(baseType, fout);
    count++;
    
    for (CurrencyType ct : currencyTable.getAllCurrencies()) {
      // The base entry is skipped here because it is already written, but count still advances for
      // it.
      if (ct.getID() != baseType.getID()) {
        writeCurrency(ct, fout);
      }
      count++;
    }
    // pad with placeholder currencies up to the announced count
    while (count++<numCurrencies) {
      // Placeholders with ID -1 and "???" names are written while count stays below the announced
      // total.
      writeCurrency(Legacy.makeCurrencyType(-1, "???", "???", 1.0, 0, "", "", "", 0, CurrencyType.Type.CURRENCY, currencyTable), fout);
    }
  }
  
  private void writeCurrency(CurrencyType ct, DataOutputStream fout) throws Exception {
    synchronized(ct) {
      // The order of these writes is the record layout, so a reader must read the fields in the
      // same order.
      fout.writeInt(ct.getID());
      writeString(fout, ct.getIDString());
      writeString(fout, ct.getName());
      fout.writeDouble(ct.getRawRate());
      fout.writeInt(ct.getDecimalPlaces());
      writeString(fout, ct.getPrefix());
      writeString(fout, ct.getSuffix());
      writeString(fout, ct.getTickerSymbol());
      fout.writeInt(ct.getEffectiveDateInt());
      fout.writeInt(ct.getCurrencyType().code());
      
      // write the snapshots
      for (CurrencySnapshot snap : ct.getSnapshots()) {
        // A null snapshot stops the loop and a 0 date is written after the loop as an end marker;
        // snapshots with a 0 date are skipped because 0 would read as that marker.
        if (snap == null) {
          break;
        }
        int dt = snap.getDateInt();
        if (dt!=0) {
          fout.writeInt(dt);
          fout.writeDouble(snap.getBaseRate());
          fout.writeLong(snap.getDailyVolume());
          fout.writeDouble(snap.getDailyLow(null));
          fout.writeDouble(snap.getDailyHigh(null));
        }
      }
      fout.writeInt(0);
      // write the splits
      for (CurrencySplit split : ct.getSplits()) {
        // Splits follow the same rule as snapshots: a null entry ends the list, a 0 terminator
        // follows, and dated-0 entries are dropped.
        if (split==null) {
          break;
        }
        int dt = split.getDateInt();
        if (dt!=0) {
          fout.writeInt(dt);
          fout.writeDouble(split.getSplitRatio());
          fout.writeInt(split.getOldShares());
          fout.writeInt(split.getNewShares());
        }
      }
      fout.writeInt(0);
      // Sync tags close each currency record, after both terminated lists.
      writeTags(ct.getSyncInfo(), fout);
    }
  }
  
  private void writeTags(SyncRecord tags, DataOutputStream fout) throws Exception {
    // A null record writes a count of 0 and no pairs; the keys are copied into a list so they can
    // be read by index.
    List<String> keys = tags==null ? new ArrayList<String>() : new ArrayList<String>(tags.keySet());
    int tagCount = tags==null ? 0 : keys.size();
    fout.writeInt(tagCount);
    for (int i=0; i<tagCount; i++) {
      String key = keys.get(i);
      String val = tags.get(key);
      writeString(fout, key);
      // A null value is stored as an empty string, so every key keeps a partner string.
      writeString(fout, val==null?"":val);
    }

  }
  
  private void writeAccount(Account account, DataOutputStream fout) throws Exception {
    synchronized(account) {
      // Each account type is stored as one character. An unknown type is logged to stderr and
      // written as '?', and the write goes on instead of failing.
      switch (account.getAccountType()) {
        case ROOT: fout.writeChar('r'); break;
        case BANK: fout.writeChar('b'); break;
        case CREDIT_CARD: fout.writeChar('c'); break;
        case INVESTMENT: fout.writeChar('v'); break;
        case SECURITY: fout.writeChar('s'); break;
        case ASSET: fout.writeChar('a'); break;
        case LIABILITY: fout.writeChar('y'); break;
        case LOAN: fout.writeChar('l'); break;
        case EXPENSE: fout.writeChar('e');break;
        case INCOME: fout.writeChar('i');break;
        default: {
          System.err.println("Got unidentified account: " + account + " acct type=" + account.getAccountType());
          fout.writeChar('?');
        }
      }
      writeString(fout, account.getAccountName());
      fout.writeInt(account.getAccountNum());
      // The currency is referenced by the ID that the currency section wrote for it.
      fout.writeInt(account.getCurrencyType().getID());
      fout.writeLong(account.getStartBalance());
      
      // buffer the parameters so that their count can be written before them
      int actualParameterCount = 0;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream tmpOut = new DataOutputStream(bout);
      for (String key : account.getParameterKeys()) {
        writeString(tmpOut, key);
        // A key with no value is written with the "" fallback, so keys and values stay paired.
        writeString(tmpOut, account.getParameter(key, ""));
        actualParameterCount++;
      }
      fout.writeInt(actualParameterCount);
      fout.write(bout.toByteArray());
      
      // write the subaccounts for this object.
      int subAccountCount = account.getSubAccountCount();
      fout.writeInt(subAccountCount);
      for (int i=0; i<subAccountCount; i++) {
        // The recursion writes the tree depth-first, each account before its children, so the root
        // call from writeAccounts covers every account.
        writeAccount(account.getSubAccount(i), fout);
      }
    }
  }
  
  private void writeOnlineInfo(AccountBook book, DataOutputStream fout) throws Exception {
    StringWriter writer = new StringWriter();
    // The online-info section is the text form of a newly created StreamTable, stored as one
    // string.
    new StreamTable().writeTo(writer);
    writeString(fout, writer.toString());
  }
  
  /**
   * Writes the specified string to the DataOutputStream, ensuring that if
   * the string is longer than 65,530 characters, that it is split into
   * multiple separate strings.  Strings that include non-ASCII characters
   * may be longer when encoded as UTF-8.
   */
  private void writeString(DataOutputStream fout, String text) throws Exception {
    if (text == null) {
      text = "";
    }
    // Example: a 140000-character text writes 65529 chars plus "-", then the next 65529 plus "-",
    // and then the last 8942 chars unmarked.
    int i = 0;
    int length = text.length();
    // Each long piece holds 65529 characters plus a trailing "-", 65530 in all, and i advances by
    // 65529 so no character is skipped or repeated.
    for (; length-i>UTF8_STRING_MAXLEN; i+=(UTF8_STRING_MAXLEN-1)) {
      fout.writeUTF(text.substring(i, i+UTF8_STRING_MAXLEN-1)+"-");
    }
    // The remainder, at most 65530 characters, has no "-" marker, and a short string is written
    // here alone. writeUTF throws UTFDataFormatException for any piece whose encoded form exceeds
    // 65535 bytes.
    fout.writeUTF(i == 0 ? text : text.substring(i));
  }
  
  private void writeReminders(AccountBook book, DataOutputStream fout) throws Exception {
    List<Reminder> reminders = book.getReminders().getAllReminders();
    fout.writeLong(reminders.size());
    for (Reminder reminder : reminders) {
      writeReminder(reminder, fout);
    }
  }
  
  private void writeReminder(Reminder reminder, DataOutputStream fout) throws Exception {
    synchronized(reminder) {
      Reminder.Type reminderType = reminder.getReminderType();
      // The type code comes first because it decides which tail follows the common fields.
      fout.writeInt(reminderType.code());
      fout.writeLong(reminder.getId());
      writeString(fout, reminder.getDescription());
      fout.writeInt(reminder.getInitialDateInt());
      fout.writeInt(reminder.getDateAcknowledgedInt());
      fout.writeInt(reminder.getLastDateInt());
      
      int[] tmp = reminder.getRepeatWeeklyDays();
      // A null array is written as length 0, the same as an empty one.
      if (tmp == null) {
        tmp = new int[0];
      }
      fout.writeInt(tmp.length);
      for (int i=0; i<tmp.length; i++) {
        fout.writeInt(tmp[i]);
      }
      fout.writeInt(reminder.getRepeatWeeklyModifier());
      
      tmp = reminder.getRepeatMonthly();
      if (tmp == null) {
        tmp = new int[0];
      }
      fout.writeInt(tmp.length);
      for (int i=0; i<tmp.length; i++) {
        fout.writeInt(tmp[i]);
      }
      
      fout.writeInt(reminder.getRepeatDaily());
      fout.writeBoolean(reminder.getRepeatYearly());
      
      // A transaction reminder embeds its parent transaction directly, without the 0 marker that
      // writeTransaction adds; a note stores its memo instead.
      if (reminderType == Reminder.Type.TRANSACTION) {
        writeParentTxn(reminder.getTransaction(), fout);
      } else if (reminderType == Reminder.Type.NOTE) {
        writeString(fout, reminder.getMemo());
      } else {
        // Any other type aborts the whole write, with this reminder's common fields already in the
        // stream.
        throw new Exception("Invalid reminder type: " + reminderType);
      }
      
      writeTags(reminder.getTags(), fout);
    }
  }
  
  private void writeTransactions(AccountBook book, DataOutputStream fout) throws Exception {
    TransactionSet transactionSet = book.getTransactionSet();
    // The lock covers both the counting pass and the writing pass, so code that synchronizes on
    // the set cannot change it between them.
    synchronized(transactionSet) {
      long txnCount = transactionSet.getTransactionCount();
      // filter comes from DataWriter. When it is set, the first pass counts matches, and the
      // second pass must pick the same transactions so that count and records agree.
      if (filter != null) {
        txnCount = 0;
        for (AbstractTxn txn : transactionSet.iterableTxns()) {
          if (filter.containsTxn(txn)) txnCount++;
        }
      }
      // The count covers only the transactions that pass filter.
      fout.writeLong(txnCount);
      int i=0;
      for (AbstractTxn txn : transactionSet.iterableTxns()) {
        if (filter == null || filter.containsTxn(txn)) { 
          writeTransaction(txn, fout);
        }
      }
    }
  }
  
  private void writeTransaction(AbstractTxn txn, DataOutputStream fout) throws Exception {
    // Each record starts with an int marker: 0 followed by the parent transaction, or 1 alone for
    // any other transaction type.
    if (txn instanceof ParentTxn) {
      fout.writeInt(0);
      writeParentTxn((ParentTxn)txn, fout);
    } else {
      fout.writeInt(1);
    }
  }
  
  /**
   * Maps a status byte to the one-character code stored in the file: 0x14 gives 'X', 0x28 gives '
   * ', and any other value gives 'x'.
   */
  public static final char statusByteToChar (byte status) {
    switch (status) {
      case (byte) 0x14:
        return 'X';
      case (byte) 0x28:
        return ' ';
      default:
        return 'x';
    }
  }

  private void writeParentTxn(ParentTxn txn, DataOutputStream fout) throws Exception {
    synchronized(txn) {
      fout.writeLong(txn.getOldTxnID());
      // The account is stored by number, matching the numbers written in the account tree.
      fout.writeInt(txn.getAccount().getAccountNum());
      writeString(fout, txn.getDescription());
      fout.writeChar(statusByteToChar(txn.getStatus()));
      fout.writeInt(txn.getDateInt());
      fout.writeLong(txn.getDateEntered());
      fout.writeInt(txn.getTaxDateInt());
      writeString(fout, txn.getCheckNumber());
      writeString(fout, txn.getMemo());
      // Tags come before the split list, so a reader meets them before the split count.
      writeTags(txn.getTags(), fout);
      
      // write the splits in this txn
      int splitCount = txn.getSplitCount();
      fout.writeInt(splitCount);
      for (int i=0; i<splitCount; i++) {
        // Splits are written in index order, each through writeSplit.
        writeSplit(txn.getSplit(i), fout);
      }
    }
  }

  private void writeSplit(SplitTxn txn, DataOutputStream fout) throws Exception {
    synchronized(txn) {
      fout.writeLong(txn.getOldTxnID());
      fout.writeInt(txn.getAccount().getAccountNum());
      writeString(fout, txn.getDescription());
      // The parent amount is written negated, so a split whose getParentAmount returns 500 stores
      // -500.
      fout.writeLong(-txn.getParentAmount());
      fout.writeDouble(txn.getRate());
      fout.writeLong(txn.getValue());
      fout.writeChar(statusByteToChar(txn.getStatus()));
      writeTags(txn.getTags(), fout);
    }
  }
  
}
