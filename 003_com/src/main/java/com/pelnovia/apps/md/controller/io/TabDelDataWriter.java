/*
 * Exports the book held by an AccountBookWrapper to a tab-separated text file. writeAccounts
 * drives the whole export. It first writes a currency header and one line per currency, with the
 * base currency first. Then, for each account the filter selects, it writes an account header and
 * line, a transaction header, and that account's transaction rows. Every value goes through a
 * writeField overload that encodes it with StringUtils.encode and appends a tab, so each row ends
 * with a tab before its newline. Progress is reported to the StatusMonitor at 0.02, 0.10 and 1.0.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Write account register in Tab-delimited format.
 */

public class TabDelDataWriter extends DataWriter {
  
  /**
   * Set at the start of writeAccounts. The helper writers reach the book through it, so they rely
   * on writeAccounts having run first.
   */
  private AccountBookWrapper wrapper;
  private CurrencyTable currencyTable;
  
  private File file;
  /**
   * Used for the transaction date and tax date columns.
   */
  private DateFormat shortDateFormat;
  /**
   * Used only for the Date Entered column, down to milliseconds.
   */
  private DateFormat longDateFormat;
  /**
   * Optional. When it is null, writeAccounts falls back to AcctFilter.NON_CATEGORY_FILTER.
   */
  private AcctFilter accountFilter;
  
  public TabDelDataWriter(File file) {
    this.file = file;
    this.shortDateFormat = new SimpleDateFormat("yyyy.MM.dd");
    this.longDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
  }
  
  public void setAccountFilter(AcctFilter newAccountFilter) {accountFilter=newAccountFilter;}

  /**
   * Any type not listed here, such as a bank type, falls to the default and is written as "BANK".
   */
  private static String accountTypeString(Account.AccountType acctType) {
    switch (acctType) {
    case ASSET:
      return "ASSET";
    case CREDIT_CARD:
      return "CREDIT CARD";
    case EXPENSE:
      return "EXPENSE";
    case INVESTMENT:
      return "INVESTMENT";
    case SECURITY:
      return "SECURITY";
    case LIABILITY:
      return "LIABILITY";
    case LOAN:
      return "LOAN";
    case INCOME:
      return "INCOME";
    default:
      return "BANK";
    }
  }

  /**
   * Cleared maps to uppercase X and reconciling to lowercase x. Every other status becomes a
   * single space, so the Status column is never empty.
   */
  private static String txnStatusString(AbstractTxn.ClearedStatus status) {
    switch (status) {
    case CLEARED:
      return "X";
    case RECONCILING:
      return "x";
    default:
      return " ";
    }
  }

  
  @Override
  public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor statusMon) throws Exception {
    this.wrapper = wrapper;
    currencyTable=this.wrapper.getBook().getCurrencies();
    // FileWriter replaces any existing content of the target file.
    FileWriter out = new FileWriter(this.file);
    statusMon.setPercentComplete(0.02f);

    writeCurrencyHeader(out);
    
    CurrencyType baseCurr = currencyTable.getBaseType();
    
    // The base currency is written first so it is always the first data row. The loop below skips
    // it by reference comparison, so it does not appear twice.
    writeCurrencyLine(out, baseCurr, baseCurr);
    for (final CurrencyType curr : this.wrapper.getBook().getCurrencies()) {
      if (curr != baseCurr) {
        writeCurrencyLine(out, curr, baseCurr);
      }
    }

    out.write("\n");
    
    statusMon.setPercentComplete(0.10f);
    
    // A local copy is used so the configured field stays null when no filter was given.
    final AcctFilter acctFilter=(accountFilter==null ? AcctFilter.NON_CATEGORY_FILTER : accountFilter);
    
    for (Account acct : AccountUtil.allMatchesForSearch(this.wrapper.getBook(),acctFilter)) {
      writeAccount(acct, out);
    }
    
    out.write("\n");
    
    out.close();
    statusMon.setPercentComplete(1.0f);
  }
  
  private void writeCurrencyHeader(Writer out) throws Exception {
    writeField(out, "#Currency");
    writeField(out, "ID");
    writeField(out, "Name");
    writeField(out, "Rate");
    writeField(out, "Decimal Places");
    writeField(out, "Ticker Symbol");
    writeField(out, "Prefix");
    writeField(out, "Suffix");
    out.write("\n");
  }

  private void writeAccountHeader(Writer out) throws Exception {
    writeField(out, "#Account");
    writeField(out, "Account ID");
    writeField(out, "Account Type");
    writeField(out, "Currency");
    writeField(out, "Start Balance");
    out.write("\n");
  }

  private void writeTransactionHeader(Writer out) throws Exception {
    writeField(out, "#Date");
    writeField(out, "Tax Date");
    writeField(out, "Date Entered");
    writeField(out, "Check Number");
    writeField(out, "Description");
    writeField(out, "Status");
    writeField(out, "Account");
    writeField(out, "Memo");
    writeField(out, "Amount");
    out.write("\n");
  }

  
  private void writeCurrencyLine(Writer out, CurrencyType curr, CurrencyType baseCurr) throws Exception {
    writeField(out, curr.getIDString());
    writeField(out, curr.getUUID());
    writeField(out, curr.getName());
    writeField(out, curr.getRate(null));
    writeField(out, curr.getDecimalPlaces());
    writeField(out, curr.getTickerSymbol());
    writeField(out, curr.getPrefix());
    writeField(out, curr.getSuffix());
    out.write("\n");
  }
  
  /**
   * Each account block repeats both the account header and the transaction header, so every block
   * can be read on its own.
   */
  private void writeAccount(Account account, FileWriter out) throws Exception {
    writeAccountHeader(out);
    writeField(out, account.getFullAccountName());
    writeField(out, account.getUUID());
    writeField(out, accountTypeString(account.getAccountType()));
    CurrencyType curr = account.getCurrencyType();
    writeField(out, curr.getIDString());
    final long startBal=account.getStartBalance();
    // The raw long start balance is turned into text by the account's own currency, with '.'
    // passed as the separator.
    writeField(out, curr.format(startBal, '.'));
    out.write("\n");

    writeTransactionHeader(out);

    for (final AbstractTxn txn : account.getBook().getTransactionSet().getTransactionsForAccount(account)) {
      // When a transaction filter is set, transactions it does not contain are left out of this
      // account's block.
      if (filter!=null && !filter.containsTxn(txn)) continue;
      writeTransaction(out, txn);
    }
    
  }
  
  private void writeField(Writer out, Date date, boolean longFormat) throws Exception {
    if (longFormat) {
      out.write(StringUtils.encode(longDateFormat.format(date)) + "\t");
    } else {
      out.write(StringUtils.encode(shortDateFormat.format(date)) + "\t");
    }
  }
  
  /**
   * Converts the int date with DateUtil and then delegates to the Date overload with the same
   * format choice.
   */
  private void writeField(Writer out, int date, boolean longFormat) throws Exception {
    writeField(out, DateUtil.convertIntDateToLong(date), longFormat);
  }
  
  private void writeField(Writer out, int i) throws Exception {
    out.write(StringUtils.encode(String.valueOf(i)) + "\t");
  }
  
  private void writeField(Writer out, double i) throws Exception {
    out.write(StringUtils.encode(String.valueOf(i)) + "\t");
  }
  
  /**
   * String.valueOf(Object) turns a null value into the text "null", so a missing value shows as
   * null rather than as an empty field.
   */
  private void writeField(Writer out, Object o) throws Exception {
    out.write(StringUtils.encode(String.valueOf(o)) + "\t");
  }
  
  private void writeField(Writer out, char ch) throws Exception {
    out.write(StringUtils.encode(String.valueOf(ch)) + "\t");
  }
  
  private void writeTransaction(Writer out, AbstractTxn txn) throws Exception {
    // A transaction counts as a split when its parent is a different object. A split shows its own
    // description in the Memo column, while a parent shows its memo.
    boolean isSplit = (txn.getParentTxn() != txn);
    CurrencyType destCurr = txn.getAccount().getCurrencyType();
    writeField(out, txn.getDateInt(), false);
    writeField(out, txn.getTaxDateInt(), false);
    // getDateEntered is read as milliseconds since the epoch, because that is what new Date(long)
    // takes.
    writeField(out, new Date(txn.getDateEntered()), true);
    writeField(out, txn.getCheckNumber());
    writeField(out, txn.getParentTxn().getDescription());
    writeField(out, txnStatusString(txn.getClearedStatus()));
    writeField(out, txn.getAccount().getFullAccountName());
    writeField(out, (isSplit ? txn.getDescription() : txn.getParentTxn().getMemo()));
    // The amount is formatted in the currency of the transaction's own account.
    writeField(out, destCurr.format(txn.getValue(), '.'));
    out.write("\n");

    //finally print details for all the other transactions in the set
    synchronized (txn) {
      for (int s=0; s<txn.getOtherTxnCount(); ++s) {
        AbstractTxn split = txn.getOtherTxn(s);
        isSplit = (split.getParentTxn() != split);
        Account srcAccount = split.getAccount();
        CurrencyType srcCurr = srcAccount.getCurrencyType();
        
        
        // Dashes fill the date, tax date, date entered, check number and description columns, so
        // the row lines up with the header.
        writeField(out, "-"); //write blanks for the other fields...
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        // The status comes from the main transaction, not from the split, so every side shows the
        // same status.
        writeField(out, txnStatusString(txn.getClearedStatus()));
        writeField(out, srcAccount.getFullAccountName());
        writeField(out, (isSplit ? split.getDescription() : split.getParentTxn().getMemo()));
        // The value is negated before formatting, so each other side shows the opposite sign to
        // its stored value. For example, a stored 500 is written as -500 in that side's own
        // currency.
        writeField(out, srcCurr.format(-split.getValue(), '.'));
        out.write("\n");
      }
    }
  }

}
