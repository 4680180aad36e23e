package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * A DataWriter that can write account and transaction data to a
 * specified tab-delimited text file.  The AcctFilter for this class can be set
 * so that only a specific set of accounts are written. <p>
 *
 * NOTE: This writer class simply writes multiple splits
 * as additional lines with the amounts in each split's currency. This approach 
 * works for foreign currencies as well. It is simple and gives
 * the user all data, without trying to relate it in any special way to the
 * multiple transaction itself or make assumptions about a single account balance.
 * <br> 
 * To represent the split account as the destination account, it puts the account
 * path name of the split in the "account" column.
 */
public class TabDelDataWriter extends DataWriter {
  
  /**  Linked back to access other code for export */    
  private AccountBookWrapper wrapper;
  
  /**  Currency Table for the data structure- holds the account and transaction info that will be exported */
  private CurrencyTable currencyTable;

  /** The file to write to.  This is passed to the constructor */
  private File file;

  /** Date formatters for the different date types we need to export */    
  private DateFormat shortDateFormat;
  private DateFormat longDateFormat;
  
  /** This is an optional filter that just writes some accounts */
  private AcctFilter accountFilter;


  /** 
   * Constructor
   *
   * @param file  the file to write accounts and transactions to
   */
  public TabDelDataWriter (File file) {
    this.file = file;
    // Dates come out as four-digit year, month and day separated by dots, which matches the
    // patterns XMLTag parses.
    shortDateFormat = new SimpleDateFormat("yyyy.MM.dd");
    // Date Entered adds hours, minutes, seconds and milliseconds, with colons between them.
    longDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
  } 
  
  /** Sets the accounts to write.  By default all accounts except
   * categories are written.
   */
  public void setAccountFilter(AcctFilter newAccountFilter) {
    accountFilter = newAccountFilter;
  }
  
  /** Returns the account type string for the account type of the account
   * 
   * @param acctType The account type
   * @return The string for the accounttype as defined in this export module.  
   */
  private static String accountTypeString(Account.AccountType acctType) {
    switch (acctType) {
      case BANK:
        return "BANK";
      case CREDIT_CARD:
        return "CREDIT CARD";
      case INVESTMENT:
        return "INVESTMENT";
      case SECURITY:
        return "SECURITY";
      case ASSET:
        return "ASSET";
      case LIABILITY:
        return "LIABILITY";
      case LOAN:
        return "LOAN";
      case EXPENSE:
        return "EXPENSE";
      case INCOME:
        return "INCOME";
      // Account types with no case of their own are exported as BANK, so this column alone cannot
      // tell those accounts apart from bank accounts.
      default:
        // any other account type is written as a bank account
        return "BANK";
    }
  }

  /** Returns the string for the transaction status used in this export module
   * 
   * @param status The transaction status
   * @return The string representation 
   */
  private static String txnStatusString(AbstractTxn.ClearedStatus status) {
    switch(status) {
      case CLEARED:
        return "X";
      case RECONCILING:
        return "x";
      default:
        // Any status other than cleared or reconciling becomes a single space, which keeps the
        // column present but blank.
        return " ";
    }
  }
  
  /** Writes the accounts to the file specified
   * @param statusMon The status monitor to use to write to a status box.
   */
  @Override
  public void writeAccounts(AccountBookWrapper aWrapper, StatusMonitor statusMon) 
  throws Exception {
    // Set wrapper and account book for this export run
    wrapper = aWrapper;
    currencyTable = wrapper.getBook().getCurrencies();
    // FileWriter uses the platform default character encoding. The file is overwritten, not
    // appended to.
    FileWriter out = new FileWriter(file);
    
    // write all currencies
    statusMon.setPercentComplete(0.02f);
    writeCurrencyHeader(out);
    CurrencyType baseCurr = currencyTable.getBaseType();
    // The base currency is always written first. It is then skipped by identity in the loop, so it
    // appears exactly once.
    writeCurrencyLine(out, baseCurr, baseCurr);
    for (CurrencyType curr : wrapper.getBook().getCurrencies()) {
      if (curr!=baseCurr) writeCurrencyLine(out,curr,baseCurr);
    }
    out.write("\n");
    
    statusMon.setPercentComplete(0.1f);

    // Use the configured account filter, or all non-category accounts by default
    AcctFilter acctFilter = (accountFilter == null ? AcctFilter.NON_CATEGORY_FILTER : accountFilter);           	
    // With no filter set, categories are left out and every other account is written.
    Iterator allAccounts = AccountUtil.allMatchesForSearch(wrapper.getBook(), acctFilter).iterator();
    // Loop through all accounts and process transactions contained
    while (allAccounts.hasNext()) {
      writeAccount((Account) allAccounts.next(), out);
    }
    out.write("\n");
    out.close();
    // Progress jumps straight from 0.1 to done, because nothing is reported per account.
    statusMon.setPercentComplete(1.0f);
  }

  /** 
   * Method to write Currency Header
   * @param out The Writer object for file output
   */
  private void writeCurrencyHeader(Writer out) throws Exception {
    writeField(out,"#Currency");
    writeField(out,"ID");
    writeField(out,"Name");
    writeField(out,"Rate");
    writeField(out,"Decimal Places");
    writeField(out,"Ticker Symbol");
    writeField(out,"Prefix");
    writeField(out,"Suffix");
    out.write("\n");
  }

  /** Method to write Account Header 
   * @param out The Writer object for file output
   */
  private void writeAccountHeader(Writer out) throws Exception {
    writeField(out,"#Account");
    writeField(out,"Account ID");
    writeField(out,"Account Type");
    writeField(out,"Currency");
    writeField(out,"Start Balance");
    out.write("\n");
  }

  /** Method to write Transaction Header
   *  @param out The Writer object for file output
   */
  private void writeTransactionHeader(Writer out) throws Exception {
    writeField(out,"#Date");
    writeField(out,"Tax Date");
    writeField(out,"Date Entered");
    writeField(out,"Check Number");
    writeField(out,"Description");
    writeField(out,"Status"); // 'X'=cleared 'x'=reconciling
    writeField(out,"Account");
    writeField(out,"Memo");
    writeField(out,"Amount");
    out.write("\n");
  } 

  /** Method to write Currency Lines 
   * @param curr This is the currency record being read.
   */
  private void writeCurrencyLine(Writer out, CurrencyType curr, CurrencyType baseCurr) throws Exception {
    writeField(out,curr.getIDString());
    writeField(out,curr.getUUID());
    writeField(out,curr.getName());
    // The rate goes through the double overload, so it is written in Java's default double text
    // form.
    writeField(out,curr.getRate(null));
    writeField(out,curr.getDecimalPlaces());
    writeField(out,curr.getTickerSymbol());
    writeField(out,curr.getPrefix());
    writeField(out,curr.getSuffix());
    out.write("\n");    
  }

  /** Method to write Accounts
   * @param out A Writer object for file output 
   * @param account This is the account record being read.
   */  
  private void writeAccount(Account account, FileWriter out) throws Exception {
    // The account header and the transaction header are repeated for every account, so each
    // account forms its own block.
    writeAccountHeader(out);
    writeField(out,account.getFullAccountName());
    writeField(out,account.getUUID());
    writeField(out,accountTypeString(account.getAccountType()));
    CurrencyType curr = account.getCurrencyType();
    writeField(out,curr.getIDString());
    // A '.' decimal character is always used here, whatever the locale, so amounts read back the
    // same way everywhere.
    writeField(out,curr.format(account.getStartBalance(), '.'));
    out.write("\n");    
    writeTransactionHeader(out);
    for (AbstractTxn txn : account.getBook().getTransactionSet().getTransactionsForAccount(account)) {
      // skip transactions excluded by the filter
      if (filter!=null && !filter.containsTxn(txn)) continue;
      
      // perform the write
      writeTransaction(out, txn);
    }
  }

  /** Method to write a date field with a tab delimiter.  If longFormat is false, then show
   * just the date elements (Year, Month and Date).  If longFormat is true, then also show the
   * hour, minute, second and millisecond.
   * @param out A Writer object for file output 
   * @param date The date for this record being read.
   * @param longFormat Writes the date and time if true
   */
  private void writeField(Writer out, Date date, boolean longFormat) 
  throws Exception {
    if (longFormat) {
      out.write(StringUtils.encode(longDateFormat.format(date)) + "\t");
    } else {
      out.write(StringUtils.encode(shortDateFormat.format(date)) + "\t");
    } 

  }
  
  /**
   * Method to write a date field, convert the date to a long value and then pass to writeField.  Uses <code>writeField</code>, so
   * the long format parameter is passed through. 
   * @param out A Writer object for file output 
   * @param date The date for this record being read.
   * @param longFormat The date will written, along with the time if true
   */  
  private void writeField(Writer out, int date, boolean longFormat) 
  throws Exception {
    writeField(out, DateUtil.convertIntDateToLong(date), longFormat);
  }

  /** Method to write an integer field with a tab delimiter.  This converts the integer value
   * to an encoded string before writing it. 
   * @param out A Writer object for file output 
   * @param value The value of the integer field
   */
  private void writeField(Writer out, int value) 
  throws Exception {
    // Every field gets a trailing tab, including the last one on a line, so each row ends with a
    // tab before the newline.
    out.write(StringUtils.encode(String.valueOf(value)) + "\t");
  }

  /** Method to write a double field with a tab delimiter.  This converts the double value
   * to an encoded string before writing it. 
   * @param out A Writer object for file output 
   * @param value The value of the double field
   */
  private void writeField(Writer out, double value) 
  throws Exception {
    out.write(StringUtils.encode(String.valueOf(value)) + "\t");
  }
  
  /** Writes an object with a tab delimiter.
   * @param out A Writer object for file output 
   * @param o The value of the string field
   */
  private void writeField(Writer out, Object o) 
  throws Exception {
    out.write(StringUtils.encode(String.valueOf(o)) + "\t");
  }  

  /** Method to write a char field with a tab delimiter.  This converts the char
   * to an encoded string before writing it. 
   * @param out A Writer object for file output 
   * @param ch The value of the char field
   */
  private void writeField(Writer out, char ch) 
  throws Exception {
    out.write(StringUtils.encode(String.valueOf(ch)) + "\t");
  }

  /** Method to write transaction line info with a tab delimiter.
   * Writes out transaction splits and account values in the
   * proper fields
   * @param out A Writer object for file output 
   * @param txn The transaction detail
   */
  private void writeTransaction(Writer out, AbstractTxn txn) 
  throws Exception
  {
    // get the current destination account and currency
    boolean isSplit = txn.getParentTxn()!=txn;
    CurrencyType destCurr = txn.getAccount().getCurrencyType();

    // perform the first line
    writeField(out,txn.getDateInt(),false);
    // The tax date uses the short form, the same as the main date.
    writeField(out,txn.getTaxDateInt(),false);
    // When converting <code>date</code>into a string format for output, we need the full date and time.
    // Parameter longFormat is passed through to the <code>writeField</code> method for string formatting.
    writeField(out,new Date(txn.getDateEntered()),true);
    writeField(out,txn.getCheckNumber());
    // use the parent's description since it represents the entire transaction
    writeField(out,txn.getParentTxn().getDescription());
    writeField(out,txnStatusString(txn.getClearedStatus()));
    writeField(out,txn.getAccount().getFullAccountName());
    // for a split use its own description, otherwise the parent's memo
    writeField(out,isSplit ? txn.getDescription() : txn.getParentTxn().getMemo());
    // The amount is formatted in the currency of txn's own account, not the currency of the other
    // side of the transaction.
    writeField(out,destCurr.format(txn.getValue(), '.'));
    out.write("\n");
    
    // now for each split
    synchronized(txn) {
      // Holding the lock on txn keeps the split count and the indices read inside the loop
      // consistent with other code that also locks the transaction.
      for (int s=0; s<txn.getOtherTxnCount(); s++) {
        // get split data
        AbstractTxn split = txn.getOtherTxn(s);
        isSplit = split.getParentTxn()!=split;
        Account srcAccount = split.getAccount();
        CurrencyType srcCurr = srcAccount.getCurrencyType();
        // write it out
        writeField(out,"-" );
        writeField(out,"-" );
        writeField(out,"-" );
        writeField(out,"-" );
        writeField(out,"-" );
        // Split lines repeat the status of the transaction being written, not the split's own
        // status.
        writeField(out,txnStatusString(txn.getClearedStatus()) );
        writeField(out,srcAccount.getFullAccountName());
        // for a split use its own description, otherwise the parent's memo
        writeField(out,isSplit ? split.getDescription() : split.getParentTxn().getMemo());
        // negated, since the amount is shown from the other account's side
        writeField(out,srcCurr.format(-split.getValue(), '.'));
        out.write("\n");
      }
    }
    
  }
}
