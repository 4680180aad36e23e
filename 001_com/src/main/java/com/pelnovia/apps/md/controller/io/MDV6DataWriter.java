/*
 * Serializes a RootAccount's whole model into a version-6 binary stream through a
 * DataOutputStream: a header marker, then (when a key is set) clear metadata and an encryption
 * wrapper, then currencies, the recursive account tree, transactions, reminders and online info,
 * in that fixed order. Each list is written count-first or closed by a zero-date sentinel so a
 * reader knows where it ends. Each model object is locked while its fields are written. Account
 * kinds are told apart by exact runtime class, compared against lazily loaded static Class fields.
 * Transactions can be narrowed by the inherited filter, and writeAccounts is the single public
 * entry point, closing the stream when done.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.Tag;
import com.pelnovia.apps.md.model.TagSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Enumeration;

public class MDV6DataWriter extends DataWriter {

  /**
   * Written right after the header (and inside the encryption wrapper when one is used), so a
   * reader learns which layout follows before reading any section.
   */
  public static final int VERSION = 6;
  
  /**
   * Set only by the constructor; writeAccounts wraps it and closes the wrapper, so one instance is
   * good for one write.
   */
  private OutputStream out;
  
  public void writeAccounts(RootAccount acct) throws Exception {
    // Holding the root's monitor for the whole write keeps threads that also lock this root from
    // changing it mid-stream; nested objects take their own locks further down.
    synchronized(acct) {
      DataOutputStream dout = new DataOutputStream(out);
      
      byte[] encryptionKey = acct.getEncryptionKey();
      
      // The header string tells a reader whether the rest is plain or encrypted.
      if (encryptionKey == null) {
        // no encryption
        dout.writeUTF("PelnoVia DaTaStReAm");
      } else {
        dout.writeUTF("PelnoVia EnCrYpTeD DaTaStReAm");

        // The metadata goes to the unwrapped stream before the wrap below, so it can be read
        // without the key.
        dout.writeUTF(acct.getPublicMetaData().writeToString());
        
        // Reassigning dout sends everything from the version number onward through the encryption
        // stream.
        dout = new DataOutputStream(KeyUtil.getEncryptionStream(encryptionKey, dout));
      }
    
      // write version number
      dout.writeInt(VERSION);
      
      // write all the currencies
      writeCurrencies(acct, dout);
      
      // write the account tree
      writeAccount(acct, dout);

  
      // write all the transactions
      writeTransactions(acct, dout);
      
      // write all the reminders
      writeReminders(acct, dout);

      // write the online info
      writeOnlineInfo(acct, dout);
      
      // In the plain case DataOutputStream.close also closes the caller's stream, so it cannot be
      // reused afterwards.
      dout.close();
    }
      
  }

  private final void writeCurrencies(RootAccount acct, DataOutputStream dout)
      throws Exception
  {
    // write how many there will be
    CurrencyTable currTable = acct.getCurrencyTable();
    // The count leads the section so the reader knows how many currency records to read.
    long count = currTable.getCurrencyCount();
    
    dout.writeLong(count);
    
    // now write them
    int i=0;
    // The base currency is always the first record, and the ID check in the loop skips it there,
    // so it is not written twice.
    CurrencyType baseCurr = currTable.getBaseType();
    writeCurrency( baseCurr, dout);
    i++;
    for (Enumeration e = currTable.getAllValues(); e.hasMoreElements(); i++) {
      CurrencyType currency = (CurrencyType) e.nextElement();
      if (currency.getID()==baseCurr.getID()) {
          continue;
      }
      writeCurrency( currency, dout);
    }
    
    // pad with placeholder currencies so that the number written
    // matches the count stored above
    for (; i<count; i++) {
      // Placeholder records carry ID -1 and rate 1.0, keeping the record count equal to the value
      // written above.
      CurrencyType zeroCurrency = new CurrencyType(
        -1, "???", "???", 1.0, 0, "", "", "", 0, 0, currTable);
      writeCurrency(zeroCurrency, dout);
    }
  }
  
  private final void writeCurrency(CurrencyType currency, DataOutputStream dout)
      throws Exception {
    synchronized(currency) {
      // Field order here is the on-disk layout, and a reader must consume the fields in exactly
      // this order.
      dout.writeInt(currency.getID());
      dout.writeUTF(currency.getIDString());
      dout.writeUTF(currency.getName());
      dout.writeDouble(currency.getRawRate());
      dout.writeInt(currency.getDecimalPlaces());
      dout.writeUTF(currency.getPrefix());
      dout.writeUTF(currency.getSuffix());
      dout.writeUTF(currency.getTickerSymbol());
      dout.writeLong(currency.getEffectiveDate());
      dout.writeInt(currency.getCurrencyType());
      int i=0;
      // Snapshots are fetched by index until getSnapshot returns null; entries dated 0 are skipped
      // because a 0 date is the list terminator written after the loop.
      for (; true ; i++) {
        CurrencyType.Snapshot snapshot = currency.getSnapshot(i);
        if (snapshot == null) {
            break;
        }
        if (snapshot.getDate() == 0) continue;
        dout.writeLong(snapshot.getDate());
        dout.writeDouble(snapshot.getUserRate());
        dout.writeLong(snapshot.getDailyVolume());
        dout.writeDouble(snapshot.getUserDailyLow());
        dout.writeDouble(snapshot.getUserDailyHigh());
      }
      // A zero long ends the snapshot list; the splits below end the same way.
      dout.writeLong(0);
      i=0;
      CurrencyType.StockSplit split;
      // Splits dated 0 are dropped for the same reason as snapshots, so they would otherwise read
      // as the end of the list.
      for (; (split = currency.getStockSplit(i)) != null; i++) {
        if (split.getDate() == 0) continue;
        dout.writeLong(split.getDate());
        dout.writeDouble(split.getSplitRatio());
        dout.writeInt(split.getOldShares());
        dout.writeInt(split.getNewShares());
      }
      dout.writeLong(0);
      writeTags(currency.getTags(), dout);
    }
  }
  
  private final void writeTags(TagSet tags, DataOutputStream dout)
          throws Exception
  {
    // A null tag set is written as count 0, and the loop then never touches tags.
    int tagCount = tags == null ? 0 : tags.getTagCount();
    dout.writeInt(tagCount);
    for (int tIdx=0;tIdx<tagCount; tIdx++) {
      Tag tag = tags.getTagAt(tIdx);
      dout.writeUTF(tag.getKey());
      dout.writeUTF(tag.getValue());        
    }
  }
  
  /**
   * Writes the tree depth-first: a type char, the account fields, parameter pairs, the child
   * count, and then each child in full.
   */
  private final void writeAccount(Account account, DataOutputStream dout)
      throws Exception {
    synchronized(account) {
      // start with the account type
      if (account.getClass() == (rootAccountClass == null ? (rootAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.RootAccount;",false)) : rootAccountClass)) {
        dout.writeChar('r');
      } else if (account.getClass() == (expenseAccountClass == null ? (expenseAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.ExpenseAccount;",false)) : expenseAccountClass)) {
        dout.writeChar('e');
      } else if (account.getClass() == (incomeAccountClass == null ? (incomeAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.IncomeAccount;",false)) : incomeAccountClass)) {
        dout.writeChar('i');
      } else if (account.getClass() == (creditCardAccountClass == null ? (creditCardAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.CreditCardAccount;",false)) : creditCardAccountClass)) {
        dout.writeChar('c');
      } else if (account.getClass() == (bankAccountClass == null ? (bankAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.BankAccount;",false)) : bankAccountClass)) {
        dout.writeChar('b');
      } else if (account.getClass() == (investmentAccountClass == null ? (investmentAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.InvestmentAccount;",false)) : investmentAccountClass)) {
        dout.writeChar('v');
      } else if (account.getClass() == (securityAccountClass == null ? (securityAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.SecurityAccount;",false)) : securityAccountClass)) {
        dout.writeChar('s');
      } else if (account.getClass() == (loanAccountClass == null ? (loanAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.LoanAccount;",false)) : loanAccountClass)) {
        dout.writeChar('l');
      } else if (account.getClass() == (assetAccountClass == null ? (assetAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.AssetAccount;",false)) : assetAccountClass)) {
        dout.writeChar('a');
      } else if (account.getClass() == (liabilityAccountClass == null ? (liabilityAccountClass=loadClass("[Lcom.pelnovia.apps.md.model.LiabilityAccount;",false)) : liabilityAccountClass)) {
        dout.writeChar('y');
      } else {
        // An unknown kind is logged but still written as '?', so the field sequence that follows
        // stays the same.
        System.err.println("Got unidentified account: " + account + " acct type=" + account.getAccountType());
        dout.writeChar('?');
      }
      dout.writeUTF(account.getAccountName());
      dout.writeInt(account.getAccountNum());
      dout.writeInt(account.getCurrencyType().getID());
      dout.writeLong(account.getStartBalance());
  
      // The reader expects exactly pCount pairs; if the key enumeration yields fewer, the loop
      // below pads with empty pairs, e.g. pCount 3 with 2 keys gives one extra ("", "") pair.
      int pCount = account.getParameterCount();
      
      dout.writeInt(pCount);
      int counter = 0;
      for (Enumeration e = account.getParameterKeys(); e.hasMoreElements(); counter++) {
        String key = (String) e.nextElement();
        dout.writeUTF(key);
        dout.writeUTF(account.getParameter(key));
      }
      for (; counter<pCount; counter++) {
        dout.writeUTF("");
        dout.writeUTF("");
      }
  
      // Each child is written recursively while the parent's lock is held, so recursion depth
      // equals tree depth.
      int numSubAccounts = account.getSubAccountCount();
      dout.writeInt( numSubAccounts );
      for (int i=0; i<numSubAccounts; i++) {
        Account subAccount = account.getSubAccount(i);
        writeAccount(subAccount, dout );
      }
    }
  }
  
      
  private final void writeOnlineInfo(RootAccount root, DataOutputStream dout)
      throws Exception {
    // The whole table becomes one string written with writeUTF, which throws
    // UTFDataFormatException if its encoded form exceeds 65535 bytes.
    StreamTable table = root.getOnlineInfo().getInfo();
    StringWriter writer = new StringWriter();
    table.writeTo(writer);
    dout.writeUTF(writer.toString());
  }
  
  private final void writeReminders(RootAccount acct, DataOutputStream dout)
      throws Exception {
    ReminderSet reminders = acct.getReminderSet();
    // The count is written first, then one record per reminder from the enumeration.
    long count = reminders.getReminderCount();
    dout.writeLong(count);
    
    Enumeration e = reminders.getAllReminders();
    while (e.hasMoreElements()) {
      Reminder reminder = (Reminder) e.nextElement();
      writeReminder(reminder, dout);
    }
  }

  private final void writeReminder(Reminder reminder, DataOutputStream dout)
      throws Exception {
    synchronized(reminder) {

      // The type leads the record because it selects the tail written below: 0 gives a full parent
      // transaction, 1 gives a memo, and any other value throws.
      int type = reminder.getReminderType();
      dout.writeInt( type );
    
      dout.writeLong( reminder.getId() );
      dout.writeUTF( reminder.getDescription() );

      dout.writeLong( reminder.getInitialDate() );
      dout.writeLong( reminder.getDateAcknowledged() );
      dout.writeLong( reminder.getLastDate() );  
    
      // the arrays
      int[] days = reminder.getRepeatWeeklyDays();
      // A null array is written as length 0, so the reader can always read a length followed by
      // that many ints.
      if (days == null) {
          days = new int[0];
      }
      dout.writeInt(days.length);
      for (int i=0; i<days.length; i++) {
          dout.writeInt(days[i]);
      }
      dout.writeInt( reminder.getRepeatWeeklyModifier());
      
      days = reminder.getRepeatMonthly();
      if (days == null) {
          days = new int[0];
      }
      dout.writeInt(days.length);
      for (int i=0; i<days.length; i++) {
          dout.writeInt(days[i]);
      }
      dout.writeInt( reminder.getRepeatDaily());
      dout.writeBoolean( reminder.getRepeatYearly() );
      if (type == 0) {
          writeParentTxn(((TransactionReminder)reminder).getTransaction(), dout);
      } else if (type == 1) {
          dout.writeUTF(((BasicReminder)reminder).getMemo());
      } else {
          // The exception leaves writeAccounts with the stream already partly written.
          throw new Exception("Invalid reminder type: " + type);
      }
      writeTags(reminder.getTags(), dout);
    }
  }

        
  private final void writeTransactions(RootAccount acct, DataOutputStream dout)
      throws Exception
  {
    TransactionSet txnSet = acct.getTransactionSet();
    long txnCount = txnSet.getTransactionCount();
    // With a filter, a first pass counts only matching transactions, so the count matches what the
    // second pass writes; e.g. 10 transactions with 4 matching writes 4.
    if (filter!=null) {
      txnCount = 0;
      for (Enumeration e = txnSet.getAllTransactions(); e.hasMoreElements(); ) {
        if (filter.containsTxn((AbstractTxn) e.nextElement())) txnCount++;
      }
    }
    // The count covers only the transactions that pass filter.
    dout.writeLong(txnCount);

    int count = 0;
    AbstractTxn templateTxn = null;
    Enumeration txns = txnSet.getAllTransactions();
    while (txns.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn) txns.nextElement();
      // The same containsTxn test as the counting pass keeps the written records in step with the
      // count.
      if (filter!=null && !filter.containsTxn(txn)) continue;
      writeTransaction(txn, dout);   
    }
  }
  
  private final void writeTransaction(AbstractTxn txn, DataOutputStream dout)
      throws Exception
  {
    // A leading int tags each record: 0 is followed by a full parent body, and 1 stands alone.
    boolean isParentType = txn instanceof ParentTxn;
    if (isParentType) {
      dout.writeInt(0);
      writeParentTxn((ParentTxn)txn, dout);
    } else {
      dout.writeInt(1);
      // nothing more is written for other transaction types
    }
  }

  /**
   * Maps a status byte to its stream char: 20 gives 'X', 40 gives ' ', and any other byte gives
   * 'x'.
   */
  public static final char statusByteToChar(byte b) {
    switch(b) {
      case 20: return 'X';
      case 40: return ' ';
      default: return 'x';
    }
  }
  
  /**
   * Locks the transaction, then writes its header fields, its tags, the split count and each split
   * in index order.
   */
  private final void writeParentTxn(ParentTxn txn, DataOutputStream dout)
      throws Exception
  {
    synchronized(txn) {
      dout.writeLong(txn.getTxnId());
      // The account is stored by its number, which a reader can match against the account tree
      // written earlier in the stream.
      dout.writeInt(txn.getAccount().getAccountNum());
      dout.writeUTF(txn.getDescription());
      dout.writeChar( statusByteToChar( txn.getStatus() ) );
      dout.writeLong(txn.getDate());
      dout.writeLong(txn.getDateEntered());
      dout.writeLong(txn.getTaxDate());
      dout.writeUTF(txn.getCheckNumber());
      dout.writeUTF(txn.getMemo());
      writeTags(txn.getTags(), dout);
      int txnSplitCount = txn.getSplitCount();
      dout.writeInt(txnSplitCount);
      for (int j=0; j<txnSplitCount; j++) {
        SplitTxn sTxn = txn.getSplit(j);
        writeSplit(sTxn, dout);
      }
    }
  }
  
  /**
   * Writes the fields of a single split.
   */
  private final void writeSplit(SplitTxn txn, DataOutputStream dout)
      throws Exception
  {
    // Each split is locked on its own, nested inside its parent's lock when called from
    // writeParentTxn.
    synchronized(txn) {
      dout.writeLong(txn.getTxnId());
      dout.writeInt(txn.getAccount().getAccountNum());
      dout.writeDouble(txn.getRate());
      dout.writeUTF(txn.getDescription());
      dout.writeLong(txn.getAmount());  

      // A constant zero long always follows the amount, and a reader must consume it.
      dout.writeLong(0);
      dout.writeChar( statusByteToChar( txn.getStatus() ) );
      writeTags(txn.getTags(), dout);
    }
  }

  /**
   * Each field stays null until writeAccount first needs it, then caches the class for later
   * comparisons.
   */
  static Class rootAccountClass;
  static Class expenseAccountClass;
  static Class incomeAccountClass;
  static Class creditCardAccountClass;
  static Class bankAccountClass;
  static Class investmentAccountClass;
  static Class securityAccountClass;
  static Class loanAccountClass;
  static Class assetAccountClass;
  static Class liabilityAccountClass;

  /**
   * With getClass false the method returns the element class of an array type name; a
   * ClassNotFoundException is rethrown as NoClassDefFoundError, which is an Error and not an
   * Exception.
   */
  static Class loadClass(String clsName, boolean getClass) {
    try {
      Class cls = Class.forName(clsName);
      if (!getClass) cls = cls.getComponentType();
      return cls;
    } catch (ClassNotFoundException e) {
      String message = e.getMessage();
      throw new NoClassDefFoundError(message);
    }
  }
  
  /**
   * Only stores the stream; nothing is written until writeAccounts runs.
   */
  public MDV6DataWriter(OutputStream out) {
    this.out = out;
  }


}
