/*
 * Exports an account book as a tab-delimited text file with three sections separated by blank
 * lines: currencies, then the account tree, then transactions. writeAccounts runs the whole
 * export. It first stores the book wrapper and its currency table in fields, and writeAccountLine
 * reads the wrapper from there, so the private writers depend on that call having run. Every row
 * is built from writeField overloads, each of which encodes one value and appends a tab, so each
 * row ends with a tab just before its newline. Progress goes to the status monitor at fixed points
 * and in one-percent steps during the transaction loop.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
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

public class TabDelDataWriter extends DataWriter {
  private AccountBookWrapper wrapper;
  private CurrencyTable currencyTable;
  private File file;
  /**
   * The short format prints month/day/year only; the long format adds hours, minutes, seconds and
   * milliseconds.
   */
  private DateFormat shortDateFormat, longDateFormat;
  /**
   * Checked only when writing account rows; while it is null every account row is written, and
   * transactions are not affected by it.
   */
  private AcctFilter accountFilter;

  public TabDelDataWriter(File file) {
    this.file = file;
    this.shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    this.longDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
  }

  public void setAccountFilter(AcctFilter newAccountFilter) {
    this.accountFilter = newAccountFilter;
  }

  /**
   * Maps an account type to the text of the Account Type column; any type not listed in the cases
   * falls through to "BANK".
   */
  private static final String accountTypeForNum(Account.AccountType acctType) {
    switch(acctType) {
      case CREDIT_CARD: return "CREDIT CARD";
      case INVESTMENT: return "INVESTMENT";
      case SECURITY: return "SECURITY";
      case ASSET: return "ASSET";
      case LIABILITY: return "LIABILITY";
      case LOAN: return "LOAN";
      case EXPENSE: return "EXPENSE";
      case INCOME: return "INCOME";
      default: return "BANK";
    }
  }

  @Override
  public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor statusMon) throws Exception {
    this.wrapper = wrapper;
    this.currencyTable = this.wrapper.getBook().getCurrencies();
    FileWriter out = new FileWriter(this.file);

    float percentComplete;

    statusMon.setPercentComplete(0.02f);

    writeCurrencyHeader(out);
    CurrencyType baseCurr = this.currencyTable.getBaseType();
    // The base currency row is written first so that it heads the section, and the loop below
    // skips it by identity so it does not appear twice.
    writeCurrencyLine(out, baseCurr, baseCurr);

    for (CurrencyType curr : wrapper.getBook().getCurrencies()) {
      if (curr != baseCurr) {
        writeCurrencyLine(out, curr, baseCurr);
      }
    }

    out.write("\n");

    statusMon.setPercentComplete(0.1f);

    writeAccountHeader(out);
    writeAccount(this.wrapper.getBook().getRootAccount(), out);

    out.write("\n");

    statusMon.setPercentComplete(0.15f);
    percentComplete = 0.19f;

    long count = this.wrapper.getBook().getTransactionSet().getTransactionCount();
    long txnNum = 0;
    // Transactions share 80 progress points starting above 0.19. With 8000 transactions this is
    // 100, so the bar rises one percent every 100 transactions and reaches about 0.99 before the
    // final 1.0. Below 80 transactions the quotient is 0, so every transaction adds a percent.
    long txnsPerPercent = count/80;

    writeTransactionHeader(out);
    TransactionSet txns = wrapper.getBook().getTransactionSet();
    // Holding the set's monitor for the whole loop keeps other code that synchronizes on the same
    // set from running alongside the iteration.
    synchronized (txns) {
      for(AbstractTxn txn : txns.iterableTxns()) {
        txnNum++;
        if (txnNum >= txnsPerPercent) {
          percentComplete += 0.01f;
          statusMon.setPercentComplete(percentComplete);
          txnNum = 0;
        }
        // Only parent transactions are written at this level; their splits are printed beneath
        // them by writeTransaction.
        if (this.filter == null || this.filter.containsTxn(txn)) {
          if (txn instanceof ParentTxn) {
            writeTransaction(out, (ParentTxn)txn);
          }
        }
      }
    }

    out.close();

    statusMon.setPercentComplete(1.0f);
  }

  private void writeCurrencyHeader(Writer out) throws Exception {
    writeField(out, "#Currency ID");
    writeField(out, "Currency Name");
    writeField(out, "Rate");
    writeField(out, "Decimal Places");
    writeField(out, "Ticker Symbol");
    writeField(out, "Prefix");
    writeField(out, "Suffix");
    out.write("\n");
  }

  private void writeAccountHeader(Writer out) throws Exception {
    writeField(out, "#Account#");
    writeField(out, "Parent Account#");
    writeField(out, "Account Name");
    writeField(out, "Account Type");
    writeField(out, "Currency");
    writeField(out, "Start Balance");
    out.write("\n");
  }

  /**
   * The '#' is written without a tab so the first column reads "#Date". The 14 columns cover
   * parent rows, which fill the first ten, and split rows, which fill all of them.
   */
  private void writeTransactionHeader(Writer out) throws Exception {
    out.write("#");
    writeField(out, "Date");
    writeField(out, "Tax Date");
    writeField(out, "Date Entered");
    writeField(out, "Check Number");
    writeField(out, "Memo");
    writeField(out, "Credit Status");
    writeField(out, "Credit Account");
    writeField(out, "Split Count");
    writeField(out, "Payee/Description");
    writeField(out, "Amount");
    writeField(out, "Rate");
    writeField(out, "Debit Account");
    writeField(out, "Debit Status");
    writeField(out, "Category");
    out.write("\n");
  }

  private void writeCurrencyLine(Writer out, CurrencyType curr, CurrencyType baseCurr) throws Exception {
    writeField(out, curr.getID());
    writeField(out, curr.getName());
    writeField(out, curr.getUserRate());
    writeField(out, curr.getDecimalPlaces());
    writeField(out, curr.getTickerSymbol());
    writeField(out, curr.getPrefix());
    writeField(out, curr.getSuffix());
    out.write("\n");
  }

  /**
   * Depth-first, parent before children. The account filter is checked per row inside
   * writeAccountLine, so the sub-accounts of an excluded account are still visited and can still
   * be written.
   */
  private void writeAccount(Account account, FileWriter out) throws Exception {
    writeAccountLine(account, out);
    for(int i=0; i<account.getSubAccountCount(); i++) {
      writeAccount(account.getSubAccount(i), out);
    }
  }

  private void writeField(Writer out, Date date, boolean longFormat) throws Exception{
    if (longFormat) {
      out.write(StringUtils.encode(this.longDateFormat.format(date))+'\t');
    } else {
      out.write(StringUtils.encode(this.shortDateFormat.format(date))+'\t');
    }
  }

  /**
   * The int form of a date is converted through DateUtil and then formatted like any other Date.
   */
  private void writeField(Writer out, int date, boolean longFormat) throws Exception{
    writeField(out, DateUtil.convertIntDateToLong(date), longFormat);
  }

  private void writeField(Writer out, int i) throws Exception{
    out.write(StringUtils.encode(String.valueOf(i))+'\t');
  }

  private void writeField(Writer out, double i) throws Exception{
    out.write(StringUtils.encode(String.valueOf(i))+'\t');
  }

  private void writeField(Writer out, Object o) throws Exception {
    out.write(StringUtils.encode(String.valueOf(o))+'\t');
  }

  private void writeField(Writer out, char ch) throws Exception {
    out.write(StringUtils.encode(String.valueOf(ch))+'\t');
  }

  private void writeAccountLine(Account account, Writer out) throws Exception {
    if (this.accountFilter != null) {
      if (!this.accountFilter.matches(account)) return;
    }
    writeField(out, account.getAccountNum());
    // The root account has no parent, so -1 fills its Parent Account# column.
    if (account != wrapper.getBook().getRootAccount()) {
      writeField(out, account.getParentAccount().getAccountNum());
    } else {
      writeField(out, -1);
    }
    writeField(out, account.getAccountName());
    writeField(out, accountTypeForNum(account.getAccountType()));
    CurrencyType curr = account.getCurrencyType();
    writeField(out, curr.getID());
    // The start balance is formatted by the account's own currency, with '.' as the decimal
    // separator.
    writeField(out, curr.format(account.getStartBalance(), '.'));
    out.write("\n");
  }

  /**
   * Writes one row for the parent, filling Date through Amount, then one row per split. Amounts on
   * both kinds of row are formatted in the parent account's currency.
   */
  private void writeTransaction(Writer out, ParentTxn txn) throws Exception {

    writeField(out, txn.getDateInt(), false);
    writeField(out, txn.getTaxDateInt(), false);
    // Date entered is a long timestamp wrapped in a Date and printed with the short format, like
    // the other two dates, so its time of day is not written.
    writeField(out, new Date(txn.getDateEntered()), false);
    writeField(out, txn.getCheckNumber());
    writeField(out, txn.getMemo());
    writeField(out, txn.getStatus());
    writeField(out, txn.getAccount().getAccountNum());
    writeField(out, txn.getSplitCount());
    writeField(out, txn.getDescription());
    CurrencyType destCurr = txn.getAccount().getCurrencyType();
    writeField(out, destCurr.format(txn.getValue(),'.'));
    out.write("\n");

    // The parent is locked while its splits are read, so the split count and getSplit calls are
    // not interleaved with other code that synchronizes on this transaction.
    synchronized(txn) {
      for(int s=0; s < txn.getSplitCount(); s++) {
        SplitTxn split = txn.getSplit(s);
        Account srcAccount = split.getAccount();
        CurrencyType srcCurr = srcAccount.getCurrencyType();
        // Eight placeholder dashes fill Date through Split Count, so that the split's own fields
        // start under Payee/Description.
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, split.getDescription());
        // The split amount is shown in the parent account's currency, while the rate relates it to
        // the split account's currency.
        writeField(out, destCurr.format(split.getParentAmount(),'.'));
        // The rate column is the user-facing rate derived by CurrencyTable from the parent
        // currency, the split account's currency and the split's stored rate.
        writeField(out, CurrencyTable.getUserRate(destCurr, srcCurr, split.getRate() ));
        writeField(out, srcAccount.getAccountNum());
        writeField(out, split.getStatus());
        writeField(out, split.getAccount().getFullAccountName());
        out.write("\n");
      }
    }
  }

}
