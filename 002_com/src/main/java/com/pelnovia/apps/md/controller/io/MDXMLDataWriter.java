/*
 * Serializes an account book as indented XML through one UTF-8 writer. writeAccounts is the entry
 * point: it writes the XML header, then, while holding the book's lock, writes currencies, the
 * account tree from the root down, the transactions (each parent with its splits), and the
 * reminders, and finally closes the stream. The writer and the indent string are shared by every
 * write method. Each writeBeginSection adds one space that the matching writeEndSection removes,
 * so sections must pair exactly. All values go through writeTag and encodeString, and progress is
 * reported at fixed fractions, with the transaction loop filling the range from 0.11 to 0.91.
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
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Writes Pelnovia file in XML format */
public class MDXMLDataWriter
  extends DataWriter
{
  public static final int VERSION = 6;

  private Writer out;
  /**
   * One space per open section; an end with no open section makes substring(0, -1) throw
   * StringIndexOutOfBoundsException.
   */
  private String indent = "";
  /**
   * Both formatters use the default time zone and are shared per instance, so one instance must
   * not write from two threads at once.
   */
  private DateFormat dtFormat, dttmFormat;
  private AccountBookWrapper wrapper;
  private AccountBook book;

  public MDXMLDataWriter(OutputStream out)
    throws Exception
  {
    // The constructor declares Exception because this charset name can fail with
    // UnsupportedEncodingException.
    this.out = new OutputStreamWriter(out, "UTF8");
    this.dtFormat = new SimpleDateFormat("yyyy.MM.dd");
    this.dttmFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
  }

  public void flush()
    throws IOException
  {
    // Pushes characters that OutputStreamWriter has buffered down to the underlying stream.
    this.out.flush();
  }

  /** Writes everything out; this includes the currencies, accounts (including transactions),
      and reminders.
      @param wrapper The account book wrapper to write.
      @param statusMon The status monitor to record the progress with.
   */
  @Override
  public void writeAccounts(AccountBookWrapper wrapper,
                            StatusMonitor statusMon)
    throws Exception
  {
    this.wrapper = wrapper;
    // The book is kept in a field, but writeParentTxn is public and reads nothing from it, so it
    // can be called without writeAccounts.
    this.book = wrapper.getBook();
    try {
      // encodeString turns every non-ASCII character into a reference, so the values written are
      // plain ASCII and still valid UTF-8.
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      out.write("<!DOCTYPE mdxml1>\n");
      writeBeginSection("MONEYDANCEDATA");
      statusMon.setPercentComplete(0.02f);
      // The book lock is taken before the inner locks on the currency table, each currency,
      // account, transaction and reminder, which are all acquired in this one thread.
      synchronized(book) {
        writeCurrencies(book);
        statusMon.setPercentComplete(0.05f);
        writeAccount(book.getRootAccount());
        statusMon.setPercentComplete(0.11f);
        // This call moves progress from 0.11 up by steps of 0.01 and ends at 0.91, which the next
        // milestone of 0.99 follows.
        writeTransactions(book, statusMon);
        writeReminders(book);
        statusMon.setPercentComplete(0.99f);
      }
      writeEndSection("MONEYDANCEDATA");
    }
    finally {
      // Runs on failure too: the stream is closed with whatever was written so far, and progress
      // is still set to 1.
      out.close();
      statusMon.setPercentComplete(1f);
    }
  }

  /**
   * Anything outside letters, digits and the listed punctuation becomes a decimal character
   * reference, e.g. '<' becomes &#60; and 'é' becomes &#233;. Since '&' and '<' are never passed
   * through, a value can never break the markup. Each UTF-16 unit is encoded separately, so a
   * surrogate pair becomes two references.
   */
  private static final String encodeString(String str) {
    StringBuffer sb = new StringBuffer();
    // A null value fails here with NullPointerException, so every getter passed to writeTag must
    // return a non-null string.
    for(int i=0; i<str.length(); i++) {
      char ch = str.charAt(i);
      if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
         (ch >= '0' && ch <= '9') || " \"';:,?-_=+\\|./!@#$%^*()[]{}".indexOf(ch) >= 0)
        sb.append(ch);
      else {
        // Newlines, tabs, '>' and '&' are encoded as well, e.g. a newline becomes &#10; and '&'
        // becomes &#38;.
        sb.append("&#");
        sb.append(String.valueOf((int) ch));
        sb.append(';');
      }
    }
    return sb.toString();
  }

  private final void writeBeginSection(String section)
    throws IOException
  {
    out.write(indent);
    out.write("<");
    out.write(section);
    out.write(">\n");
    indent = indent + ' ';
  }

  private final void writeEndSection(String section)
    throws IOException
  {
    // The indent is shortened before writing, so a closing tag lines up with its opening tag.
    indent = indent.substring(0, indent.length()-1);
    out.write(indent);
    out.write("</");
    out.write(section);
    out.write(">\n");
  }

  private final void writeAmtTag(String tag, CurrencyType ct, long amt)
    throws IOException
  {
    // The currency formats the long amount itself, always with '.' as the decimal character
    // whatever the locale.
    writeTag(tag, ct.format(amt, '.'));
  }

  private final void writeDateTag(String tag, int dt)
    throws IOException
  {
    // The int date is turned into milliseconds by DateUtil, then printed as year.month.day,
    // separated by dots.
    writeTag(tag, dtFormat.format(DateUtil.convertIntDateToLong(dt)));
  }

  private final void writeDateTimeTag(String tag, long dt)
    throws IOException
  {
    // Unlike writeDateTag, this takes milliseconds and keeps the time down to the millisecond.
    writeTag(tag, dttmFormat.format(new Date(dt)));
  }

  private final void writeTag(String tag, boolean val)
    throws IOException
  {
    // Booleans are written as the single letters Y and N.
    writeTag(tag, val ? "Y" : "N");
  }

  private final void writeTag(String tag, String value)
    throws IOException
  {
    out.write(indent);
    out.write("<");
    out.write(tag);
    out.write(">");
    out.write(encodeString(value));
    out.write("</");
    out.write(tag);
    out.write(">\n");
  }

  private final void writeTag(String tag, int value)
    throws IOException
  {
    writeTag(tag, String.valueOf(value));
  }

  private final void writeTag(String tag, double value)
    throws IOException
  {
    // Doubles are written through StringUtils.formatRate with '.' as the decimal character.
    writeTag(tag, StringUtils.formatRate(value, '.'));
  }

  private void writeCurrencies(AccountBook book)
    throws Exception
  {
    CurrencyTable currencyTable = book.getCurrencies();
    synchronized(currencyTable) {
      writeBeginSection("CURRENCYLIST");
      // The base currency is always written first. The loop then skips it by reference equality,
      // so it appears exactly once.
      CurrencyType baseType = currencyTable.getBaseType();
      writeCurrency(baseType);
      for(CurrencyType ct : currencyTable.getAllCurrencies()) {
        if(ct == baseType)
          continue; // already written
        writeCurrency(ct);
      }
      writeEndSection("CURRENCYLIST");
    }
  }

  private void writeCurrency(CurrencyType ct)
    throws Exception
  {
    synchronized(ct) {
      writeBeginSection("CURRENCY");
      // CURRID is the ID that ACCOUNT entries refer to later through their own CURRID tag.
      writeTag("CURRID", ct.getID());
      writeTag("CURRCODE", ct.getIDString());
      writeTag("NAME", ct.getName());
      writeTag("RAWRATE", ct.getRawRate());
      writeTag("DECPLACES", ct.getDecimalPlaces());
      writeTag("PREFIX", ct.getPrefix());
      writeTag("SUFFIX", ct.getSuffix());
      writeTag("TICKER", ct.getTickerSymbol());
      writeDateTag("EFFECTVDATE", ct.getEffectiveDateInt());
      writeTag("CURRTYPE", ct.getCurrencyType().code());
      { // write the historical data
        writeBeginSection("CURRHIST");
        int histIdx = 0;
        int splitIdx = 0;
        for(CurrencySnapshot snap : ct.getSnapshots()) {
          // A null snapshot ends the whole history loop, while a null split further down only
          // skips that entry. Entries with a zero date are dropped in both loops.
          if ( snap == null ) {
            break;
          }
          long dt = snap.getDate();
          if(dt != 0) {
            writeBeginSection("CURRSNAP");
            writeDateTag("DATE", snap.getDateInt());
            writeTag("USERRATE", snap.getUserRate());
            writeTag("VOLUME", snap.getDailyVolume());
            writeTag("LOW", snap.getUserDailyLow());
            writeTag("HIGH", snap.getUserDailyHigh());
            writeEndSection("CURRSNAP");
          }
        }
        writeEndSection("CURRHIST");
      }
      { // write the split information
        writeBeginSection("CURRSPLITS");
        for ( CurrencySplit split : ct.getSplits() ) {
          if ( split == null ) {
            continue;
          }
          long dt = split.getDate();
          if ( dt != 0 ) {
            writeBeginSection("CURRSPLIT");
            writeDateTag("DATE", split.getDateInt());
            writeTag("RATIO", split.getSplitRatio());
            writeTag("OLDSHARES", split.getOldShares());
            writeTag("NEWSHARES", split.getNewShares());
            writeEndSection("CURRSPLIT");
          }
        }
        writeEndSection("CURRSPLITS");
      }
      // The sync record is written as KEY/VAL pairs inside a TAGS section.
      writeTags(ct.getSyncInfo());
      writeEndSection("CURRENCY");
    }
  }

  private void writeTags(SyncRecord tags)
    throws Exception
  {
    this.writeBeginSection("TAGS");
    // Keys whose string value is null are left out. The TAGS section is still written when it is
    // empty.
    for(String key : tags.keySet()) {
      String val = tags.getString(key, null);
      if(val == null)
        continue;
      this.writeBeginSection("TAG");
      this.writeTag("KEY", key);
      this.writeTag("VAL", val);
      this.writeEndSection("TAG");
    }
    this.writeEndSection("TAGS");
  }

  private void writeAccount(Account account)
    throws Exception
  {
    writeBeginSection("ACCOUNT");
    // The ACCOUNT tag is opened before the lock is taken and closed after it is released. The lock
    // covers the whole subtree, because the recursion below runs inside it.
    synchronized(account) {
      // Each account type maps to a one-letter code, e.g. a LOAN account is written as L.
      switch ( account.getAccountType() ) {
        case ROOT:          writeTag("TYPE", "R"); break;
        case BANK  :        writeTag("TYPE", "B"); break;
        case CREDIT_CARD :  writeTag("TYPE", "C"); break;
        case INVESTMENT:    writeTag("TYPE", "V"); break;
        case SECURITY:      writeTag("TYPE", "S"); break;
        case ASSET:         writeTag("TYPE", "A"); break;
        case LIABILITY:     writeTag("TYPE", "Y"); break;
        case LOAN:          writeTag("TYPE", "L"); break;
        case EXPENSE:       writeTag("TYPE", "E"); break;
        case INCOME:        writeTag("TYPE", "I"); break;
        default:
          // An unknown type is only logged, and the account is still written with type "?".
          System.err.println("Got unidentified account: " + account + " acct type=" + account.getAccountType());
          writeTag("TYPE", "?");
      }
      CurrencyType ct = account.getCurrencyType();
      writeTag("NAME", account.getAccountName());
      writeTag("ACCTID", account.getAccountNum());
      writeTag("CURRID", ct.getID());
      writeAmtTag("STARTBAL", ct, account.getStartBalance());
      writeBeginSection("ACCTPARAMS");
      for(String key : account.getParameterKeys()) {
        writeBeginSection("PARAM");
        writeTag("KEY", key);
        // A key with no value is written with an empty VAL rather than being skipped.
        writeTag("VAL", account.getParameter(key, ""));
        writeEndSection("PARAM");
      }
      writeEndSection("ACCTPARAMS");
      writeBeginSection("SUBACCOUNTS");
      // Sub-accounts are nested inside SUBACCOUNTS. Recursion depth equals the tree depth, and
      // each ancestor's lock stays held meanwhile.
      for(int i = 0; i < account.getSubAccountCount(); i++)
        writeAccount(account.getSubAccount(i));
      writeEndSection("SUBACCOUNTS");
    }
    writeEndSection("ACCOUNT");
  }

  private void writeReminders(AccountBook book)
    throws Exception
  {
    writeBeginSection("REMINDERS");
    ReminderSet reminderSet = book.getReminders();
    synchronized(reminderSet) {
      for(Reminder r : reminderSet.getAllReminders())
	      writeReminder(r);
    }
    writeEndSection("REMINDERS");
  }

  private void writeReminder(Reminder reminder)
    throws Exception
  {
    synchronized(reminder) {
      writeBeginSection("REMINDER");
      String typeStr;
      Reminder.Type reminderType = reminder.getReminderType();
      // Only TRANSACTION reminders are tagged TXN; every other type is tagged BASIC here.
      if(reminderType == Reminder.Type.TRANSACTION) {
        typeStr = "TXN";
      } else {
        typeStr = "BASIC";
      }
      writeTag("TYPE", typeStr);
      writeTag("RMDRID", reminder.getId());
      writeTag("DESC", reminder.getDescription());
      writeDateTag("STARTDT", reminder.getInitialDateInt());
      writeDateTag("ACKDT", reminder.getDateAcknowledgedInt());
      writeDateTag("LASTDT", reminder.getLastDateInt());
      writeBeginSection("WEEKLY");
      int[] tmp = reminder.getRepeatWeeklyDays();
      // A null array still yields an empty WEEKLY section.
      for(int i=0; tmp != null && i<tmp.length; i++) {
        switch(tmp[i]) {
          case Calendar.SUNDAY:
            writeTag("DAYOFWEEK", "SU");
            break;

          case Calendar.MONDAY:
            writeTag("DAYOFWEEK", "MO");
            break;

          case Calendar.TUESDAY:
            writeTag("DAYOFWEEK", "TU");
            break;

          case Calendar.WEDNESDAY:
            writeTag("DAYOFWEEK", "WE");
            break;

          case Calendar.THURSDAY:
            writeTag("DAYOFWEEK", "TH");
            break;

          case Calendar.FRIDAY:
            writeTag("DAYOFWEEK", "FR");
            break;

          // default falls through into the SATURDAY case, so any value outside Calendar.SUNDAY
          // through Calendar.SATURDAY is written as SA.
          default:
          case Calendar.SATURDAY:
            writeTag("DAYOFWEEK", "SA");
            break;
        }
      }
      String weeklyMod;
      // Only the values 1 to 6 get a specific name; 0, negatives and anything above 6 are written
      // as EVERY.
      switch(reminder.getRepeatWeeklyModifier()) {
        case 1:
          weeklyMod = "EVERY_FIRST";
          break;

        case 2:
          weeklyMod = "EVERY_SECOND";
          break;

        case 3:
          weeklyMod = "EVERY_THIRD";
          break;

        case 4:
          weeklyMod = "EVERY_FOURTH";
          break;

        case 5:
          weeklyMod = "EVERY_FIFTH";
          break;

        case 6:
          weeklyMod = "EVERY_LAST";
          break;

        default:
          weeklyMod = "EVERY";
          break;
      }
      writeTag("WEEKLYMOD", weeklyMod);
      writeEndSection("WEEKLY");
      writeBeginSection("MONTHLY");
      tmp = reminder.getRepeatMonthly();
      for(int i=0; tmp != null && i<tmp.length; i++)
        writeTag("DAY", tmp[i]);
      writeEndSection("MONTHLY");
      writeTag("DAILY", reminder.getRepeatDaily());
      writeTag("YEARLY", reminder.getRepeatYearly());
      // A reminder of any type other than TRANSACTION or NOTE throws here after part of REMINDER
      // is written. The section stays open, and writeAccounts closes the stream.
      if(reminderType == Reminder.Type.TRANSACTION) {
        writeParentTxn(reminder.getTransaction());
      } else if(reminderType == Reminder.Type.NOTE) {
        writeTag("NOTE", reminder.getMemo());
      } else {
        throw new Exception("Invalid reminder type: " + reminderType);
      }
      writeTags(reminder.getTags());
      writeEndSection("REMINDER");
    }
  }

  private void writeTransactions(AccountBook book,
                                 StatusMonitor statusMon)
    throws Exception
  {
    writeBeginSection("TXNS");
    TransactionSet transactionSet = book.getTransactionSet();
    // The loop grants 80 steps of 0.01 between 0.11 and 0.91. For example, 8000 transactions give
    // txnsPerPercent 100, so one step every 100. With fewer than 80, txnsPerPercent is 0 and each
    // transaction adds a step.
    float percentComplete = 0.11f;
    long count = transactionSet.getTransactionCount();
    long txnsPerPercent = count / 80;
    long txnNum = 0;
    synchronized(transactionSet) {
      int i = 0;
      for (AbstractTxn txn : transactionSet.iterableTxns()) {
        // The counter runs before the filter check, so transactions the filter skips still advance
        // progress.
        txnNum++;
        if(txnNum >= txnsPerPercent) {
          percentComplete += .01f;
          statusMon.setPercentComplete(percentComplete);
          txnNum = 0;
        }
        // When the inherited filter is set, only the transactions it contains are written.
        if((filter != null) && !filter.containsTxn(txn)) {
          continue;
        }
        // Only parent transactions are written at this level, and their splits are written inside
        // them by writeSplit, so split entries from the iterator are skipped.
        if (txn instanceof ParentTxn) {
          writeParentTxn((ParentTxn) txn);
        }
      }
    }
    writeEndSection("TXNS");
    statusMon.setPercentComplete(0.91f);
  }

  /**
   * Status 20 maps to "X", 40 to a space, and any other byte to "x".
   */
  public static final String statusByteToStr(byte status) {
    switch(status) {
      case 20:
        return "X";

      case 40:
        return " ";

      default:
        return "x";
    }
  }

  public void writeParentTxn(ParentTxn txn)
    throws Exception
  {
    synchronized(txn) {
      // The parent account's currency is used to format every split's PARENTAMT.
      CurrencyType curr = txn.getAccount().getCurrencyType();
      writeBeginSection("PTXN");
      writeTag("TXNID", txn.getOldTxnID());
      writeTag("ACCTID", txn.getAccount().getAccountNum());
      writeTag("DESC", txn.getDescription());
      writeTag("STATUS", statusByteToStr(txn.getStatus()));
      writeDateTag("DATE", txn.getDateInt());
      // DTENTERED keeps milliseconds, unlike DATE and TAXDATE, which are date-only.
      writeDateTimeTag("DTENTERED", txn.getDateEntered());
      writeDateTag("TAXDATE", txn.getTaxDateInt());
      writeTag("CHECKNUM", txn.getCheckNumber());
      writeTag("MEMO", txn.getMemo());
      writeTags(txn.getTags());
      writeBeginSection("SPLITS");
      // The split count is read once, while the parent's lock is held.
      int splitCount = txn.getSplitCount();
      for(int i=0; i<splitCount; i++) {
        writeSplit(txn.getSplit(i), curr);
      }
      writeEndSection("SPLITS");
      writeEndSection("PTXN");
    }
  }

  private void writeSplit(SplitTxn txn, CurrencyType parentCurr)
    throws Exception
  {
    synchronized(txn) {
      writeBeginSection("STXN");
      writeTag("TXNID", txn.getOldTxnID());
      Account acct = txn.getAccount();
      // A split without an account is only logged to stderr, and its STXN is written without
      // ACCTID.
      if(acct != null) {
	      writeTag("ACCTID", acct.getAccountNum());
      } else {
	      System.err.println("Error: null account for split: " + txn);
      }
      writeTag("DESC", txn.getDescription());
      // PARENTAMT is formatted in the parent's currency, which can differ from the split account's
      // currency used for SPLITAMT.
      writeAmtTag("PARENTAMT", parentCurr, txn.getParentAmount());
      // Like ACCTID, SPLITAMT is left out when the split has no account.
      if(acct != null)
        writeAmtTag("SPLITAMT", acct.getCurrencyType(), txn.getValue());
      // The split's rate is written as a double through formatRate.
      writeTag("RAWRATE", txn.getRate());
      writeTag("STATUS", statusByteToStr(txn.getStatus()));
      writeTags(txn.getTags());
      writeEndSection("STXN");
    }
  }
}
