/*
 * Exports an account book to a QIF text file in one pass through writeAccounts. It writes a class
 * record named after the root account, then a category list from the non-register top-level
 * accounts, then account headers, a security list, each register account's transactions, and
 * finally price history for securities that have ticker symbols. writeAccounts stores the wrapper
 * and book in fields that writeSecurities and writeAccountInfo read later, so those writers only
 * work once it has started. writeAccountInfo recurses down the account tree and hands each
 * transaction to writeInvestTxn or one of the two writeBankTransaction overloads. Progress is
 * reported to the StatusMonitor as fractions up to 1.0.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class QIFDataWriter extends DataWriter {

  private File qifFile;
  private DateFormat shortDateFormat;

  /**
   * Export currency: bank amounts and opening balances are converted into it, while investment
   * lines are formatted in the transaction's own currencies taken from InvestFields.
   */
  private CurrencyType currency = null;
  private AccountBookWrapper wrapper = null;
  private AccountBook book = null;
  /**
   * Selects which accounts get header and transaction records, and a null filter lets every
   * account through. Accounts that don't match are skipped, but their sub-accounts are still
   * visited.
   */
  private AcctFilter accountFilter = AcctFilter.ALL_ACCOUNTS_FILTER;

  public QIFDataWriter(File qifFile, CurrencyType inCurr) {
    this.qifFile = qifFile;
    this.currency = inCurr;
    // Month/day/four-digit-year pattern used for every D line and for each price date.
    this.shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    DateFormat longDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
  }

  public void setAccountFilter(AcctFilter newAccountFilter) {
    accountFilter = newAccountFilter;
  }

  @Override
  public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor statusMon) throws Exception {
    // Kept in fields because writeSecurities and writeAccountInfo read book instead of taking it
    // as a parameter.
    this.wrapper = wrapper;
    this.book = wrapper.getBook();

    FileWriter out = new FileWriter(qifFile);
    // write the classes
    out.write("!Type:Class\n");
    // A single class record whose name and description are both the root account name.
    out.write("N"+book.getRootAccount().getAccountName()+"\n");
    out.write("D"+book.getRootAccount().getAccountName()+"\n");
    out.write("^\n");
    statusMon.setPercentComplete(0.02f);

    // Category list: each non-register top-level account and, through recursion, its sub-accounts,
    // written without !Account headers.
    out.write("!Type:Cat\n");
    for (Account subAcct: wrapper.getBook().getRootAccount().getSubAccounts()) {
      if (!subAcct.isRegisterAccount()) {
        writeAccountInfo(out, subAcct, false, true);
      }
    }
    statusMon.setPercentComplete(0.12f);

    // With AutoSwitch on, the !Account records that follow form a list of account definitions;
    // writeSecurities clears it around the security list and sets it again.
    out.write("!Option:AutoSwitch\n");
    // The first pass writes headers only (writeTxns false) and counts register accounts to size
    // the progress steps.
    int registerAccountCount = 0;
    for (Account subAcct: wrapper.getBook().getRootAccount().getSubAccounts()) {
      if (subAcct.isRegisterAccount()) {        
        writeAccountInfo(out, subAcct, false, false);
        registerAccountCount++;
      }
    }
    statusMon.setPercentComplete(0.20f);
    ArrayList<Account> secAccounts = writeSecurities(out);

    // Zero register accounts would divide by zero, so a small fixed step is used instead. With 4
    // accounts each step is 0.20, and the last one sets 0.14 + 0.80 = 0.94 before the final 1.0.
    float percentPerAccount = (registerAccountCount == 0) ? 0.01f : 0.80f / registerAccountCount;
    registerAccountCount = 0;    
    // The second pass repeats each register account's header, this time followed by its
    // transactions.
    for (Account subAcct: wrapper.getBook().getRootAccount().getSubAccounts()) {
      if (subAcct.isRegisterAccount()) {
        writeAccountInfo(out, subAcct, true, false);
        registerAccountCount++;
        statusMon.setPercentComplete(0.14f + (registerAccountCount * percentPerAccount));
      }
    }

    // Prices are written last, after every account's transactions.
    writeSecurityPrices(out, secAccounts);
    out.close();
    statusMon.setPercentComplete(1.0f);
  }

  /**
   * Writes one !Type:Prices block per security returned by writeSecurities and skips securities
   * without a ticker. Each line holds the quoted symbol, the price and the quoted date.
   */
  private void writeSecurityPrices(Writer out, ArrayList<Account> secAccounts) throws Exception {
    if (secAccounts.size() <= 0) {
      return;
    }
    for (Account secAcct: secAccounts) {
      CurrencyType sec = secAcct.getCurrencyType();
      String symbol = sec.getTickerSymbol();
      if (StringUtils.isBlank(symbol)) {
        continue;
      }

      List<CurrencySnapshot> snaps = sec.getSnapshots();
      out.write("!Type:Prices\n");
      for (CurrencySnapshot snap: snaps) {
        //--- the user rate is 1/price (eg, .05 means price is 20)
        double price = snap.getUserRate();
        if (price != 0) {
          // A rate of 0 stays 0 instead of being divided; for example, a rate of 0.25 gives a
          // price of 4.
          price = 1 / price;
        }

        out.write("\""+symbol+"\","+StringUtils.formatRate(price, '.')+",\""+shortDateFormat.format(new Date(snap.getDate()))+"\"\n");
      }
      out.write("^\n");
    }
  }

  /**
   * Maps the security type to its QIF label; STOCK and any type not listed fall through to Stock.
   */
  private String getSecurityType(Account secAccount) {
    SecurityType type = secAccount.getSecurityType();
    switch(type) {
    case CD:
      return "CD";
    case BOND:
      return "BOND";
    case MUTUAL:
      return "Mutual Fund";
    case OPTION:
      return "Option";
    case OTHER:
      return "Other";
    case STOCK:
    default:
      return "Stock";
    }
  }

  /**
   * writes the security list and returns the security accounts that were written
   */
  private ArrayList<Account> writeSecurities(Writer out) throws Exception {
    ArrayList<Account> securities = new ArrayList<Account>();
    // Maps a currency type to the first security account seen for it.
    HashMap visited = new HashMap();

    AccountIterator ai = new AccountIterator(book);
    while (ai.hasNext()) {
      Account acct = ai.next();
      if (acct.getAccountType() != AccountType.SECURITY) {
        continue;
      }
      Account secAcct = acct;
      SecurityType secType = secAcct.getSecurityType();
      // Bonds and CDs are added for every account, even when their currency was already seen. They
      // still mark the currency as visited, so a later non-bond security of the same currency is
      // skipped. Other types are added only for the first account of each currency.
      if (secType.equals(SecurityType.BOND) || secType.equals(SecurityType.CD)) {
        securities.add(secAcct);
        visited.put(secAcct.getCurrencyType(), secAcct);        
      } else {
        if (!visited.containsKey(secAcct.getCurrencyType())) {
          securities.add(secAcct);
          visited.put(secAcct.getCurrencyType(), secAcct);
        }
      }
    }
    if (securities.size() > 0) {
      // AutoSwitch is cleared so these records are read as a security list, and set again
      // afterwards for the account records that follow.
      out.write("!Clear:AutoSwitch\n");
      for (Account secAcct: securities) {
        out.write("!Type:Security\n");

        out.write("N"+secAcct.getAccountName()+"\n");

        String symbol = secAcct.getCurrencyType().getTickerSymbol();
        // The S line is left out when the ticker is blank.
        if (!StringUtils.isBlank(symbol)) {
          out.write("S"+symbol+"\n");
        }

        out.write("T"+getSecurityType(secAcct)+"\n");
        out.write("^\n");
      }
      out.write("!Option:AutoSwitch\n");
    }
    return securities;
  }


  /**
   * Writes a header for account when it passes accountFilter, optionally followed by its
   * transactions, then recurses over every sub-account with the same flags. isCategory suppresses
   * the !Account line so that the record joins the current !Type:Cat list.
   */
  private void writeAccountInfo(Writer out, Account account, boolean writeTxns, boolean isCategory) throws Exception {
    if (accountFilter == null || accountFilter.matches(account)) {
      //--- you can't write transactions for the security accounts...they won't
      //--- match up with the transactions in the investment accounts

      if (account.getAccountType() == AccountType.SECURITY) {
        // Returning here also skips the recursion below, so nothing under a security account is
        // written.
        return;
      }
      if (!isCategory) {
        out.write("!Account\n");
      }

      boolean isInvestment = false;
      // N holds the full account name; D holds the bank name for bank accounts and the full name
      // otherwise.
      out.write("N"+account.getFullAccountName()+"\n");
      if (account.getAccountType() == AccountType.BANK) {
        out.write("D"+account.getBankName()+"\n");
      } else {
        out.write("D"+account.getFullAccountName()+"\n");
      }

      AccountType acctType = account.getAccountType();
      String acctTypeStr = "";
      // Income and expense accounts get the category flags E or I; other types get a T line.
      // acctTypeStr reuses the same label for the !Type header of the transaction block, and any
      // type not listed is exported as Bank.
      switch (acctType) {
      case EXPENSE:
        out.write("E\n");
        acctTypeStr = "Expense";
        break;
      case INCOME:
        out.write("I\n");
        acctTypeStr = "Income";
        break;
      case INVESTMENT:
        out.write("TInvst\n");
        isInvestment = true;
        acctTypeStr = "Invst";
        break;
      case BANK:
        out.write("TBank\n");
        acctTypeStr = "Bank";
        break;
      case CREDIT_CARD:
        out.write("TCCard\n");
        acctTypeStr = "CCard";
        break;
      default:
        out.write("TBank\n");
        acctTypeStr = "Bank";
      }
      out.write("^\n");

      if (writeTxns) {
        out.write("!Type:"+acctTypeStr+"\n");

        // An opening-balance record is written only for a nonzero start balance and only when no
        // transaction filter is set. It is dated at time zero, marked cleared (CX) and booked to
        // the bracketed [Start Balance] transfer account.
        if ((account.getStartBalance() != 0) && (filter == null)) {
          out.write("D"+shortDateFormat.format(new Date(0))+"\n");
          CurrencyType curr = account.getCurrencyType();            
          // The balance is converted from this account's currency to the export currency.
          out.write("T"+currency.format(CurrencyTable.convertValue(account.getStartBalance(), curr, currency), '.')+"\n");
          out.write("CX\n");
          out.write("N\n");
          out.write("POpening Balance\n");
          out.write("M\n");
          out.write("L[Start Balance]\n");
          out.write("^\n");
        }
        // Each transaction listed for this account is routed by account kind: investment accounts
        // go through writeInvestTxn, and others are routed by concrete transaction class. Any
        // other class is reported on stderr and skipped.
        for (AbstractTxn txn: book.getTransactionSet().getTransactionsForAccount(account)) {
          if ((filter != null) && !filter.containsTxn(txn)) {
            continue;
          }
          if (isInvestment) {
            writeInvestTxn(out, txn);
          } else {
            if (txn instanceof ParentTxn) {
              writeBankTransaction(out, (ParentTxn)txn, account);
            } else if (txn instanceof SplitTxn) {
              writeBankTransaction(out, (SplitTxn)txn, account);
            } else {
              System.err.println("unknown transaction type: "+txn.getClass());
            }
          }
        }
      }
    }
    for (int i=0; i<account.getSubAccountCount(); i++) {
      writeAccountInfo(out, account.getSubAccount(i), writeTxns, isCategory);
    }
  }

  private static String getSecurityName(Account security) {
    return (security == null) ? "" : security.getAccountName();
  }

  /**
   * Income and expense accounts are written as bare category names, and every other account is
   * wrapped in brackets, QIF's marker for a transfer account. For example, Checking becomes
   * [Checking]. Null gives an empty string.
   */
  private static String acctName(Account acct) {
    if (acct == null) {
      return "";
    }
    switch(acct.getAccountType()) {
    case EXPENSE:
    case INCOME:
      return acct.getFullAccountName();
    }
    return "["+acct.getFullAccountName()+"]";
  }

  /**
   * Turns the stored price into a user rate between the transaction currency and the security
   * currency, then inverts it as writeSecurityPrices does; zero stays zero.
   */
  private static String securityPrice(InvestFields fields) {
    double price = CurrencyUtil.getUserRate(fields.curr, fields.secCurr, fields.price);
    if (price != 0) {
      price = 1 / price;
    }
    return StringUtils.formatRate(price, '.');
  }

  /**
   * One InvestFields instance is reused for every investment transaction, so setFieldStatus must
   * refill it before any of its fields are read.
   */
  private InvestFields fields = new InvestFields();
  /**
   * Writes one investment record: the D date, an N action chosen from fields.txnType, then the
   * lines that action uses, each only when its has-flag is set. Amounts, shares and fees are
   * written as absolute values, so direction is carried by the action code and not by the sign.
   */
  private void writeInvestTxn(Writer out, AbstractTxn txn) throws Exception {
    fields.setFieldStatus(txn);

    out.write("D"+shortDateFormat.format(DateUtil.convertIntDateToLong(txn.getDateInt()))+"\n");
    switch (fields.txnType) {
    case BUY:
      out.write("NBuy\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasPrice) {
        out.write("I"+securityPrice(fields)+"\n");
      }
      if (fields.hasShares) {
        // Share counts use the security currency's format, while the U and T amounts use the
        // transaction currency's format.
        out.write("Q"+fields.secCurr.format(Math.abs(fields.shares), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case SELL:
      out.write("NSell\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasPrice) {
        out.write("I"+securityPrice(fields)+"\n");
      }
      if (fields.hasShares) {
        out.write("Q"+fields.secCurr.format(Math.abs(fields.shares), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case BUY_XFER:
      out.write("NBuyX\n");
      if (fields.hasSecurity) {
        if (fields.hasSecurity) {
          out.write("Y"+getSecurityName(fields.security)+"\n");
        }
        if (fields.hasPrice) {
          out.write("I"+securityPrice(fields)+"\n");
        }
        if (fields.hasShares) {
          out.write("Q"+fields.secCurr.format(Math.abs(fields.shares), '.')+"\n");
        }
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      // Transfer actions add the other account in L and repeat the absolute amount as the transfer
      // amount in $.
      if (fields.hasXfrAcct) {
        out.write("L"+acctName(fields.xfrAcct)+"\n");
        out.write("$"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case SELL_XFER:
      out.write("NSellX\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasPrice) {
        out.write("I"+securityPrice(fields)+"\n");
      }
      if (fields.hasShares) {
        out.write("Q"+fields.secCurr.format(Math.abs(fields.shares), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasXfrAcct) {
        out.write("L"+acctName(fields.xfrAcct)+"\n");
        out.write("$"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case DIVIDEND:
      out.write("NDiv\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case DIVIDEND_REINVEST:
      out.write("NReinvDiv\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasPrice) {
        out.write("I"+securityPrice(fields)+"\n");
      }
      if (fields.hasShares) {
        out.write("Q"+fields.secCurr.format(Math.abs(fields.shares), '.')+"\n");
      }
      if (fields.hasAmount) {
        // Reinvested dividends write only T, with no U line.
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case DIVIDENDXFR:
      out.write("NDivX\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasXfrAcct) {
        out.write("L"+acctName(fields.xfrAcct)+"\n");
        out.write("$"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case SHORT:
      // The short action picks the X variant by whether xfrAcct is non-null, while COVER below
      // checks hasXfrAcct.
      out.write((fields.xfrAcct == null) ? "NCGShort\n" : "NCGShortX\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasPrice) {
        out.write("I"+securityPrice(fields)+"\n");
      }
      if (fields.hasShares) {
        out.write("Q"+fields.secCurr.format(Math.abs(fields.shares), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasXfrAcct) {
        out.write("L"+acctName(fields.xfrAcct)+"\n");
        out.write("$"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case COVER:
      out.write(fields.hasXfrAcct ? "NCGLongX\n" : "NCGLong\n");
      if (fields.hasSecurity) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasPrice) {
        out.write("I"+securityPrice(fields)+"\n");
      }
      if (fields.hasShares) {
        out.write("Q"+fields.secCurr.format(Math.abs(fields.shares), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("U"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasXfrAcct) {
        out.write("L"+acctName(fields.xfrAcct)+"\n");
        out.write("$"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      break;
      
    case MISCINC:
      out.write("NMiscInc\n");
      if (fields.security != null) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      // The memo line is written for every misc income record, even when the memo is empty; the
      // category goes in L.
      out.write("M"+fields.memo+"\n");
      if (fields.hasCategory) {
        out.write("L"+acctName(fields.category)+"\n");
      }
      break;
      
    case MISCEXP:
      out.write("NMiscExp\n");
      if (fields.security != null) {
        out.write("Y"+getSecurityName(fields.security)+"\n");
      }
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      out.write("M"+fields.memo+"\n");
      if (fields.hasCategory) {
        out.write("L"+acctName(fields.category)+"\n");
      }
      break;
      
    // Any other type becomes a cash transfer: a negative amount gives XOut, and zero or positive
    // gives XIn. For example, -50 is written as XOut with T and $ lines of 50. The $ line is
    // written even when hasAmount is false.
    default:
      out.write(fields.amount < 0 ? "NXOut\n" : "NXIn\n");
      out.write("P"+fields.payee+"\n");
      if (fields.hasAmount) {
        out.write("T"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      }
      if (fields.hasXfrAcct) {
        out.write("L"+acctName(fields.xfrAcct)+"\n");
      }
      out.write("$"+fields.curr.format(Math.abs(fields.amount), '.')+"\n");
      break;
    }
    // A fee line is added for any action type when hasFee is set.
    if (fields.hasFee) {
      out.write("O"+fields.curr.format(Math.abs(fields.fee), '.')+"\n");
    }

    out.write("^\n");
  }

  /**
   * Writes a bank-style record for a parent transaction, with the total converted from the
   * account's currency into the export currency. With more than one split, each split gets S, E
   * and $ lines; with exactly one, its account goes into L; with none, no category is written.
   */
  private void writeBankTransaction(Writer out, ParentTxn txn, Account account) throws Exception {
    CurrencyType curr = account.getCurrencyType();

    out.write("D"+shortDateFormat.format(DateUtil.convertIntDateToLong(txn.getDateInt()))+"\n");
    long convertedValue = CurrencyTable.convertValue(txn.getValue(), curr, currency);
    out.write("T"+currency.format(convertedValue, '.')+"\n");
    out.write("C"+txn.getStatusChar()+"\n");
    out.write("N"+txn.getCheckNumber()+"\n");
    out.write("P"+txn.getDescription()+"\n");
    out.write("M"+StringUtils.encode(txn.getMemo())+"\n");
    // Holds the transaction's monitor while reading the split count and each split, so code that
    // synchronizes on the same transaction can't change the splits between the count and the
    // reads.
    synchronized (txn) {
      int numSplits = txn.getSplitCount();
      if (numSplits > 1) {
        for (int i=0; i<numSplits; i++) {
          SplitTxn split = txn.getSplit(i);
          Account otherAcct = split.getAccount();
          String othrAcctStr = otherAcct.getFullAccountName();
          if (otherAcct.isRegisterAccount()) {
            othrAcctStr = "["+othrAcctStr+"]";
          }
          // Brackets are applied before the tags here, so account Checking with tags a and b gives
          // S[Checking]/a-b.
          out.write("S"+othrAcctStr);
          // Tags follow the account name: the first one after '/' and the rest after '-'.
          List<String> tags = split.getKeywords();
          if ((tags != null) && (tags.size() > 0)) {
            boolean firstOne = true;
            for (String tag : tags) {
              out.write(firstOne ? '/' : '-');
              firstOne = false;
              out.write(tag);
            }
          }
          out.write("\n");
          out.write("E"+split.getDescription()+"\n");
          // The split amount is converted from the account currency, like the parent total above.
          out.write("$"+currency.format(CurrencyTable.convertValue(split.getParentAmount(), curr, currency), '.')+"\n");
        }
      } else if (numSplits == 1) {
        AbstractTxn split = txn.getSplit(0);
        Account othrAcct = split.getAccount();
        String othrAcctStr = othrAcct.getFullAccountName();
        List<String> tags = split.getKeywords();
        if ((tags != null) && (tags.size() > 0)) {
          boolean firstOne = true;
          for (String tag : tags) {
            // In the single-split case the tags are appended before the brackets are added, so the
            // same example gives L[Checking/a-b].
            othrAcctStr += (firstOne ? '/' : '-');
            firstOne = false;
            othrAcctStr += tag;
          }
        }
        
        if (othrAcct.isRegisterAccount()) {
          othrAcctStr = "["+othrAcctStr+"]";
        }
        out.write("L"+othrAcctStr+"\n");
      }
    }
    out.write("^\n");
  }
  /**
   * Writes a record for a split transaction from the split's own value, converted as in the parent
   * overload, with no check number or memo. Only the first other transaction's account is written
   * in L, and nothing is written there when there is no other transaction.
   */
  private void writeBankTransaction(Writer out, SplitTxn txn, Account account) throws Exception {
    synchronized (txn) {
      CurrencyType curr = account.getCurrencyType();
      out.write("D"+shortDateFormat.format(DateUtil.convertIntDateToLong(txn.getDateInt()))+"\n");
      long convertedValue = CurrencyTable.convertValue(txn.getValue(), curr, currency);
      out.write("T"+currency.format(convertedValue, '.')+"\n");
      out.write("C"+txn.getStatusChar()+"\n");
      out.write("P"+txn.getDescription()+"\n");
    
      int numOtherTxns = txn.getOtherTxnCount();
      if (numOtherTxns > 0) {
        Account othrAcct = txn.getOtherTxn(0).getAccount();
        String othrAcctStr = othrAcct.getFullAccountName();
        if (othrAcct.isRegisterAccount()) {
          othrAcctStr = "["+othrAcctStr+"]";
        }
        out.write("L"+othrAcctStr+"\n");
      }
    }
    out.write("^\n");
  }
}
