/*
 * Reads a version 5 binary data stream into the wrapper's account book in one fixed order: the
 * currency list, then the account tree written depth first, then transactions, then an optional
 * reminder section. Every section comes from one DataInputStream in sequence, so each reader
 * method must consume exactly the fields its record holds or every later record is misaligned. The
 * root account kept in a field is used later when a transaction names an account number the book
 * lacks; such entries go to one shared placeholder account created on first need. Balance
 * recalculation is off while transactions and reminders load and is switched back on at the end.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

public class MDV5DataReader implements DataReader {
  public static final int VERSION = 5;
  /**
   * Set by the first ROOT account read; findAccount uses its currency and makes it the
   * placeholder's parent.
   */
  private Account rootAccount = null;
  /**
   * Shared placeholder for every unknown account number, created at most once per reader by
   * findAccount.
   */
  private Account orphanParentAccount = null;
  private AccountBook book = null;
  
  public MDV5DataReader() {}
  
  @Override// com.pelnovia.apps.md.controller.io.DataReader
  public Account readAccounts(AccountBookWrapper wrapper, InputStream in) throws Exception {
    this.book = wrapper.getBook();
    // An existing DataInputStream is used as is rather than wrapped a second time.
    DataInputStream fin = in instanceof DataInputStream? (DataInputStream)in: new DataInputStream(in);

    // first load the currency types
    CurrencyTable currencyTable = this.readCurrencies(fin);

    // then load the account subtree
    this.rootAccount = this.readAccount(null, fin, currencyTable);

    // finish by reading the reminders and transactions
    // pause balance recalcs while reading transactions
    this.book.setRecalcBalances(false);
    // Must follow the account tree, because findAccount resolves stored account numbers against
    // accounts already added to the book.
    this.readTransactions(this.rootAccount, fin);
    // it's possible there are no reminders
    this.readReminders(this.rootAccount, fin);
    this.book.setRecalcBalances(true);

    return this.rootAccount;
  }

  /**
   * The stored count is a long, and each record holds id, name, rate, decimals, prefix, suffix and
   * ticker in that order. The first record read becomes the base currency and the rest are added
   * after it.
   */
  private CurrencyTable readCurrencies(DataInputStream fin) throws Exception {
    long numCurrencies = fin.readLong();
    CurrencyTable currencyTable = this.book.getCurrencies();
    for (int i = 0; i < numCurrencies; i++) {
      String id = fin.readUTF();
      String name = fin.readUTF();
      double rate = fin.readDouble();
      int dec = fin.readInt();
      String prefix = fin.readUTF();
      String suffix = fin.readUTF();
      String ticker = fin.readUTF();

      int type;
      // A ticker of only spaces trims to empty, so it counts as a plain currency; any other text
      // makes the entry a security.
      if (ticker.trim().length() > 0) {
        type = CurrencyType.Type.SECURITY.code();
      }
      else {
        type = CurrencyType.Type.CURRENCY.code();
      }

      // Version 5 records carry no numeric id or effective date, so -1 and today's date are
      // supplied.
      CurrencyType ct = Legacy.makeCurrencyType(-1, id, name, rate, dec, prefix, suffix,
              ticker, DateUtil.getStrippedDateInt(), type, currencyTable);

      if (i == 0) {
        currencyTable.setBaseType(ct);
      }
      else {
        currencyTable.addCurrencyType(ct);
      }

      ct.syncItem();
    }

    return currencyTable;
  }

  /**
   * Reads one account record and then, recursively, its sub-accounts, so the stream holds the tree
   * in pre-order: parent fields, parameter pairs, child count, then each child in full.
   */
  private Account readAccount(Account parentAccount, DataInputStream fin, CurrencyTable currencyTable)
          throws Exception {
    char accountType = fin.readChar();
    String accountName = fin.readUTF();
    int accountNum = fin.readInt();
    String currencyID = fin.readUTF();
    long startBalance = fin.readLong();

    int parameterCount = fin.readInt();
    Hashtable parameters = new Hashtable();
    for (int i = 0; i < parameterCount; i++) {
      String key = fin.readUTF();
      String value = fin.readUTF();
      parameters.put(key, value);
    }

    CurrencyType currency = currencyTable.getCurrencyByIDString(currencyID);
    Account account = null;
    // Type characters handled: 'r' root, 'b' bank, 'e' expense, 'i' income and 'v' investment.
    // Only bank and investment accounts receive the stored start balance.
    if (accountType == 'r') {
      account = Legacy.makeAccount(this.book, accountName, accountNum, Account.AccountType.ROOT, currency, parameters, null, null);
    }
    else if (accountType == 'b') {
      account = Legacy.makeBankAccount(this.book, accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    else if (accountType == 'e') {
      account = Legacy.makeExpenseAccount(this.book, accountName, accountNum, currency, parameters, null, parentAccount);
    }
    else if (accountType == 'i') {
      account = Legacy.makeIncomeAccount(this.book, accountName, accountNum, currency, parameters, null, parentAccount);
    }
    else {
      // Any other character stops the whole read with an exception, because the record's length
      // cannot be known.
      if (accountType != 'v') {
        throw new Exception("Invalid account type: " + accountType);
      }

      account = Legacy.makeInvestmentAccount(this.book, accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    // Only the first ROOT account becomes rootAccount; later ROOT records are treated like
    // ordinary accounts.
    if (this.rootAccount == null && account.getAccountType() == Account.AccountType.ROOT) {
      this.rootAccount = account;
      this.rootAccount.ensureAccountStructure();
      this.book.setRecalcBalances(false);
    }
    else {
      account.ensureAccountStructure();
    }
    account.syncItem();
    // The child count follows the parent's own fields, so each child is created after its parent
    // is synced and can be attached to it.
    int subAccountCount = fin.readInt();
    for (int i = 0; i < subAccountCount; i++) {
      this.readAccount(account, fin, currencyTable);
    }

    return account;
  }

  /**
   * Reaching end of stream before the count means no reminder section, which leaves the count at
   * zero.
   */
  private void readReminders(Account rootAccount, DataInputStream fin) throws Exception {
    long numReminders = 0L;

    try {
      numReminders = fin.readLong();
    }
    catch (EOFException ignored) {
      // no reminders stored
    }

    ReminderSet reminderSet = this.book.getReminders();
    for (long i = 0L; i < numReminders; i++) {
      reminderSet.addReminder(this.readReminder(fin));
    }
  }

  private Reminder readReminder(DataInputStream fin) throws Exception {
    int reminderType = fin.readInt();
    long id = fin.readLong();
    String description = fin.readUTF();
    long initialDate = fin.readLong();
    long ackDate = fin.readLong();
    long lastDate = fin.readLong();

    int[] daysOfWeek = readIntArray(fin);

    int daysOfWeekModifier = fin.readInt();

    int[] daysOfMonth = readIntArray(fin);

    int everyNDays = fin.readInt();
    boolean everyYear = fin.readBoolean();

    // A type 0 reminder is followed in the stream by a full transaction record, whose own type
    // code comes first; type 1 is followed by one string.
    if (reminderType == 0) {
      return Legacy.makeTransactionReminder(this.book, id, description, initialDate, ackDate, lastDate,
              daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, this.readTransaction(fin));
    }
    else if (reminderType == 1) {
      return Legacy.makeBasicReminder(this.book, id, description, DateUtil.convertLongDateToInt(initialDate),
              DateUtil.convertLongDateToInt(ackDate), DateUtil.convertLongDateToInt(lastDate), daysOfWeek,
              daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, fin.readUTF());
    }

    throw new Exception("Invalid reminder type: " + reminderType);
  }

  /**
   * Grows the array in doubling steps instead of allocating the stored count up front, so a huge
   * count fails on end of stream before it can claim that much memory. For count 40: 16 slots,
   * then 32 at index 16, then 40 at index 32.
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

  private void readTransactions(Account rootAccount, DataInputStream fin) throws Exception  {
    long numTransactions = fin.readLong();
    this.book.getTransactionSet();
    // readTransaction returns null for type 1 records, so only real bank transactions are synced
    // into the book.
    for (long i = 0L; i < numTransactions; i++) {
      ParentTxn parentTxn = this.readTransaction(fin);
      if (parentTxn != null) {
        parentTxn.syncItem();
      }
    }
  }

  /**
   * Type 0 is a bank transaction; type 1 returns null without reading more fields; any other code
   * aborts the read.
   */
  private ParentTxn readTransaction(DataInputStream fin) throws Exception {
    int transactionType = fin.readInt();
    if (transactionType == 0) {
      return this.readBankTransaction(fin);
    }

    if (transactionType == 1) {
      return null;
    }

    throw new Exception("Invalid transaction type: " + transactionType);
  }

  /**
   * Returns the book's account with that number, or the shared "???" bank account under the root,
   * created with number -1 and zero balance on the first miss.
   */
  private final Account findAccount(int acctID) {
    Account acct = this.book.getAccountByNum(acctID);
    if (acct==null) {
      if (this.orphanParentAccount==null) {
        System.err.println("Found orphan transaction, creating container account");
        this.orphanParentAccount = Legacy.makeBankAccount(this.book, "???", -1, this.rootAccount.getCurrencyType(), null, null, this.rootAccount, 0);
        this.orphanParentAccount.syncItem();
      }
      acct = this.orphanParentAccount;
    }
    return acct;
  }

  /**
   * The destination account becomes the parent transaction's account. The source account, amount,
   * rate and source status are used only when the record has no explicit splits.
   */
  private ParentTxn readBankTransaction(DataInputStream fin) throws Exception  {
    fin.readLong(); // stored transaction id, not used
    int srcAcct = fin.readInt();
    int dstAcct = fin.readInt();
    String desc = fin.readUTF();
    char dstat = fin.readChar();
    char sstat = fin.readChar();
    long amount = fin.readLong();
    long date = fin.readLong();
    long dateEntered = fin.readLong();
    long taxableDate = fin.readLong();
    String checkNum = fin.readUTF();
    String memo = fin.readUTF();
    double rate = fin.readDouble();
    ParentTxn txn = ParentTxn.makeParentTxn(this.book, DateUtil.convertLongDateToInt(date), DateUtil.convertLongDateToInt(taxableDate),
      dateEntered, checkNum, this.findAccount(dstAcct), desc, memo, -1, MDV6DataReader.statusCharToByte(dstat));
    int numSplits = fin.readInt();
    // Zero or a negative split count both produce exactly one split built from the parent's own
    // fields.
    if (numSplits<=0) {
      /* if there are no splits, create one with the split attributes */
      txn.addSplit(SplitTxn.makeSplitTxn(txn, amount, rate, this.findAccount(srcAcct), desc, -1L, MDV6DataReader.statusCharToByte(sstat)));
    }
    else {
      // read splits
      for (int i=0;i<numSplits;i++) {
        readSplit(fin, txn);
      }
    }
    return txn;
  }

  /**
   * Each split record holds id, source account, rate, description, amount and a status character;
   * the stored id is skipped and -1 is passed instead.
   */
  private void readSplit(DataInputStream fin, ParentTxn txn) throws Exception  {
    fin.readLong(); // stored split id, not used
    int srcAcct = fin.readInt();
    double rate = fin.readDouble();
    String desc = fin.readUTF();
    long amount = fin.readLong();
    char cleared = fin.readChar();
    txn.addSplit(SplitTxn.makeSplitTxn(txn, amount, rate, this.findAccount(srcAcct), desc, -1L, MDV6DataReader.statusCharToByte(cleared)));
  }

}
