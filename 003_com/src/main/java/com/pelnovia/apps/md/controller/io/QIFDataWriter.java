package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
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

/**
* this writes a Quicken QIF file.
*/
public class QIFDataWriter extends DataWriter {
  private File qifFile;
  private CurrencyType currency = null;
  private DateFormat shortDateFormat;
  private AccountBookWrapper wrapper = null;
  private AccountBook book = null;

  public QIFDataWriter(File qifFile, CurrencyType c) {
    this.qifFile = qifFile;
    currency = c;

    shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    DateFormat longDateFormat       = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
  }
  /**
  * filter for the data to write
  */
  private AcctFilter accountFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
      
  /**
  * sets a filter for the data to write
  */
  public void setAccountFilter(AcctFilter newAccountFilter) {
    accountFilter = newAccountFilter;
  }

  /**
  * writes out the accounts and their transactions into a QIF file
  */
  @Override
  public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor statusMon)
    throws Exception {

    this.wrapper = wrapper;
    book = wrapper.getBook();
    FileWriter  out = new FileWriter(qifFile);

    // write out the classes
    out.write("!Type:Class\n");
    out.write("N" + book.getRootAccount().getAccountName() + "\n");
    out.write("D" + book.getRootAccount().getAccountName() + "\n");
    out.write("^\n");
    statusMon.setPercentComplete(.02f);

    // write out the categories
    out.write("!Type:Cat\n");
    for (Account subAcct : wrapper.getBook().getRootAccount().getSubAccounts()) {
      if (!subAcct.isRegisterAccount()) {
        writeAccountInfo(out, subAcct, false, true);
      }
    }
    statusMon.setPercentComplete(.12f);
    
    // enable the AutoSwitch option so that any txn can be inserted
    out.write("!Option:AutoSwitch\n");
    // first, write out the accounts themselves
    int registerAccountCount = 0;
    // Account records are written once without transactions before the securities, and written
    // again below with their transactions.
    for (Account subAcct : wrapper.getBook().getRootAccount().getSubAccounts()) {
      if (subAcct.isRegisterAccount()) {
        writeAccountInfo(out, subAcct, false, false);
        registerAccountCount++;
      }
    }
    statusMon.setPercentComplete(.2f);

    // write out the securities
    ArrayList<Account> secAccounts = writeSecurities(out);

    // the rest of the allocated time is spent writing out the transactions in the accounts
    float percentPerAccount = (registerAccountCount!=0 ? .8f/(float)registerAccountCount : .01f);

    // next, write out the transactions
    registerAccountCount = 0;
    // This pass repeats the account header before each block of transactions so every block is
    // tied to its account.
    for (Account subAcct : wrapper.getBook().getRootAccount().getSubAccounts()) {
      if (subAcct.isRegisterAccount()) {
        writeAccountInfo(out, subAcct, true, false);
        registerAccountCount++;
        statusMon.setPercentComplete(.14f+((float)registerAccountCount)*percentPerAccount);
      }
    }
    
    // Prices are written last, after every account's transactions, and only for the securities
    // returned by writeSecurities.
    writeSecurityPrices(out,secAccounts);
    
    // write out the data and finish
    out.close();
    statusMon.setPercentComplete(1.0f);
  }

  /**
  * writes out the prices of the securities for this dataset
  */
  private void writeSecurityPrices(Writer out,ArrayList<Account> secAccounts) throws Exception {
    if (secAccounts.size() <= 0) return;
    for (Account secAcct : secAccounts) {
      CurrencyType sec = secAcct.getCurrencyType();
      final String symbol = sec.getTickerSymbol();
      // Securities without a ticker symbol get no price block at all, since each price line is
      // keyed by the quoted symbol.
      if (StringUtils.isBlank(symbol))
        continue;
      final List<CurrencySnapshot> snaps = sec.getSnapshots();
      out.write("!Type:Prices\n");
      for (CurrencySnapshot snap : snaps) {
        // Snapshot rates are stored relative to the base currency, so the inverse is written to
        // give a per-share price, e.g. a rate of 0.04 becomes 25.
        double price = snap.getRate(); // this is a rate relative to our currency
        // A zero rate is written as zero rather than inverted, which avoids a division by zero and
        // an infinite price.
        if (price != 0.0f)
          price = 1.0 / price; // but we want the inverse rate
        // Each price line has the form "SYMBOL",price,"MM/dd/yyyy", using a period as the decimal
        // mark whatever the locale.
        out.write("\""+symbol+"\"," + StringUtils.formatRate(price, '.') 
            + ',' +'"'+ shortDateFormat.format(DateUtil.convertIntDateToLong(snap.getDateInt())) + "\"\n");
      }
      out.write("^\n");
    }
  }

  /**
  * returns the security type 
  */
  private String getSecurityType(Account secAccount){
    switch(secAccount.getSecurityType()){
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
    default:
      return "Stock";
    }
  }
  
  
  /**
  * writes out the securities for this dataset
  */
  private ArrayList<Account> writeSecurities(Writer out) throws Exception {
    ArrayList<Account> securities = new ArrayList<Account>();
    // The map is keyed by currency type, so two non-bond securities sharing one currency produce a
    // single Security record.
    HashMap visited = new HashMap();
    for (AccountIterator ai = new AccountIterator(book); ai.hasNext();) {
      Account acct = ai.next();
      if (acct.getAccountType() != Account.AccountType.SECURITY) continue;
      Account secAcct = acct;
      SecurityType secType = secAcct.getSecurityType();
      // bonds and CDs are written for every account; other securities only once per currency
      if (secType.equals(SecurityType.BOND) || secType.equals(SecurityType.CD) ||
        !visited.containsKey(secAcct.getCurrencyType())) {
        securities.add(secAcct);
        visited.put(secAcct.getCurrencyType(), secAcct);
      }
    }

    // AutoSwitch is cleared around the Security records and then set again, so the transaction
    // sections that follow are read with AutoSwitch on.
    if (securities.size() > 0) {
      // make sure I can insert these things
      out.write("!Clear:AutoSwitch\n");
      for (Account secAcct : securities) {
        out.write("!Type:Security\n");
        out.write("N" + secAcct.getAccountName() + "\n");
        String symbol = secAcct.getCurrencyType().getTickerSymbol();
        if (!StringUtils.isBlank(symbol))
        	out.write("S" + symbol + "\n");
        out.write("T" + getSecurityType(secAcct) + "\n");
        out.write("^\n");
      }
      // enable the AutoSwitch option so that any txn can be inserted
      out.write("!Option:AutoSwitch\n");
    }
    return securities;
  }


  /**
  * writes out the account info and optionally the transactions for the specified account
  *@param out                the stream to write to
  *@param account            the account to write
  *@param writeTxns          if true, write the transactions for this account
  */
  private void writeAccountInfo(Writer out, Account account, 
    boolean writeTxns, boolean isCategory) throws Exception {
    // sub-accounts are still visited when this account doesn't match the filter
    if (accountFilter==null || accountFilter.matches(account)) {
      // Security accounts are written as Security records instead; the return only skips this
      // account's own output, since its sub-accounts come after the return point.
      if (account.getAccountType() == Account.AccountType.SECURITY)
        return; // don't write out security accounts
      
      // Categories are listed under the Cat header without an Account marker, while register
      // accounts each get their own marker.
      if (!isCategory)
        out.write("!Account\n");
      
      boolean isInvestment = false;
      out.write("N" + encodeAccountName(account.getFullAccountName()) + "\n");
      
      // Bank accounts use the bank name as the description; every other account repeats its
      // encoded full name.
      if (account.getAccountType()==Account.AccountType.BANK)
        out.write("D" + account.getBankName() + "\n");
      else
        out.write("D" + encodeAccountName(account.getFullAccountName()) + "\n");

      String acctTypeStr = "";
      Account.AccountType acctType = account.getAccountType();
      switch(acctType) {
      case EXPENSE:
        out.write("E\n"); acctTypeStr = "Expense"; break;
      case INCOME:
        out.write("I\n"); acctTypeStr = "Income"; break;

      case INVESTMENT:
        out.write("TInvst\n"); isInvestment = true; acctTypeStr = "Invst"; break;
        
      case ASSET:
        out.write("TOth A\n"); isInvestment = false; acctTypeStr = "Oth A"; break;
      case LIABILITY:
      case LOAN:
        out.write("TOth L\n"); isInvestment = false; acctTypeStr = "Oth L"; break;

      case BANK:
        out.write("TBank\n");  acctTypeStr = "Bank"; break;
      case CREDIT_CARD:
        out.write("TCCard\n"); acctTypeStr = "CCard"; break;
      // Any account type not listed here is written as a bank account.
      default:
        out.write("TBank\n");  acctTypeStr = "Bank"; break;
      }
      
      out.write("^\n");
      
      if (writeTxns) {
        out.write("!Type:" + acctTypeStr + "\n");
        
        CurrencyType curr = account.getCurrencyType();
        long startBalance = account.getStartBalance();
        // The opening balance is written only when no transaction filter is set, because a
        // filtered export need not start from the first transaction.
        if (startBalance!=0 && filter==null) {
          // Date 0 formats as the epoch day, so the opening balance sorts before every real
          // transaction.
          out.write("D" + shortDateFormat.format(new Date(0)) + "\n");
          // Balances are converted from the account's own currency to the export currency before
          // formatting.
          out.write("T" + currency.format(CurrencyTable.convertValue(startBalance, curr, currency), '.') + "\n"); out.write("CX\n");
          out.write("N\nPOpening Balance\nM\nL[Start Balance]\n^\n");
        }

        for (AbstractTxn txn : book.getTransactionSet().getTransactionsForAccount(account)) {
          if (filter!=null && !filter.containsTxn(txn))
            continue;

          if (isInvestment)
            writeInvestTxn(out, txn);
          else if (txn instanceof ParentTxn) {
            writeBankTransaction(out, (ParentTxn)txn, account);
          } else if (txn instanceof SplitTxn) {
            writeBankTransaction(out, (SplitTxn)txn, account);
          } else {
            System.err.println("unknown transaction type: "+txn.getClass());
          }
        }
      }
    }

    // Recursion goes depth first, so each parent is written before its sub-accounts.
    for (int i = 0; i < account.getSubAccountCount(); i++) {
      Account subAcct = account.getSubAccount(i);
      writeAccountInfo(out, subAcct, writeTxns, isCategory);
    }
  }

  /**
  * gets the correct name for a security associated with the specified transaction
  */
  private static String getSecurityName(Account security) {
    if (security == null) return "";
    return security.getAccountName();
  }
  
  /*
  * gets the name of the specified account with brackets for transfers
  */
  private static String acctName(Account acct) {
    // A null account gives an empty name, so callers can write an L line without checking for
    // null.
    if (acct==null) return "";
    // Income and expense categories are written bare; all other accounts are bracketed so the
    // reader treats them as transfers.
    switch(acct.getAccountType()) {
    case EXPENSE:
    case INCOME:
      return encodeAccountName(acct.getFullAccountName());
    default:
      return '['+encodeAccountName(acct.getFullAccountName())+']';
    }
  }

  /**
  * replaces special characters in account names with other special characters
  */
  private static String encodeAccountName(String accountName) {
    // Slashes are replaced because QIF uses '/' to separate a category from its class or keywords.
    return accountName.replace('/', '-');
  }

  /**
  * on an investment transaction, returns the price of the security involved with the 
  * transaction (if any).  if it cannot be determined, returns 1 implying per unit
  */
  private static String securityPrice(InvestFields fields) {
    double price;
    // When either currency is missing, a price of 1 is written, meaning the amounts are per unit.
    if ((fields.secCurr == null) || (fields.curr == null)) { return "1"; }
    price = CurrencyUtil.getUserRate(fields.curr, fields.secCurr, fields.price);
    // price is now in the form (units of sec/ unit of currency)... we want it in the
    // the inverse form, so...
    if (price != 0.0) { price = 1.0/price; }
    return StringUtils.formatRate(price, '.');
  }
  // the fields for my invest txn
  private InvestFields fields = new InvestFields();
  /**
  * writes out an investment transaction
  *@param out                the stream to write to
  *@param txn                the transaction to write out
  */
  private void writeInvestTxn(Writer out, AbstractTxn txn) throws Exception {
    // The shared fields are reset from the current transaction before any of them are read.
    fields.setFieldStatus(txn);

    // write out the date
    out.write("D" + shortDateFormat.format(DateUtil.convertIntDateToLong(txn.getDateInt())) + "\n");

    switch (fields.txnType) {
      case BUY:
        out.write("NBuy\n");
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasPrice) {out.write("I" + securityPrice(fields) + "\n"); }
        // Shares and amounts are written as absolute values; the action code alone carries the
        // direction.
        if (fields.hasShares) { out.write("Q" + fields.secCurr.format(Math.abs(fields.shares), '.') + "\n"); }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        break;
      case SELL:
        out.write("NSell\n");
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasPrice) { out.write("I" + securityPrice(fields) + "\n"); }
        if (fields.hasShares) { out.write("Q" + fields.secCurr.format(Math.abs(fields.shares), '.') + "\n"); }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        break;
      case BUY_XFER:
        out.write("NBuyX\n");
        if (fields.hasSecurity) {
          // $TODO: check this write statement!
          if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
          if (fields.hasPrice) { out.write("I" + securityPrice(fields) + "\n"); }
          if (fields.hasShares) { out.write("Q" + fields.secCurr.format(Math.abs(fields.shares), '.') + "\n"); }
        }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasXfrAcct) {
          out.write("L" + acctName(fields.xfrAcct) + "\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount), '.') + "\n");
        }
        break;
      case SELL_XFER:
        out.write("NSellX\n");
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasPrice) { out.write("I" + securityPrice(fields) + "\n"); }
        if (fields.hasShares) { out.write("Q" + fields.secCurr.format(Math.abs(fields.shares), '.') + "\n"); }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasXfrAcct) {
          out.write("L" + acctName(fields.xfrAcct) + "\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount), '.') + "\n");
        }
        break;
      case DIVIDEND:
        out.write("NDiv\n");
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        break;
      case DIVIDEND_REINVEST:
        out.write("NReinvDiv\n");
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasPrice) { out.write("I" + securityPrice(fields) + "\n"); }
        if (fields.hasShares) { out.write("Q" + fields.secCurr.format(Math.abs(fields.shares), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        break;
      case DIVIDENDXFR:
        out.write("NDivX\n");
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasXfrAcct) {
          out.write("L" + acctName(fields.xfrAcct) + "\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount), '.') + "\n");
        }
        break;
      case SHORT:
        // The short action switches to its transfer form when a transfer account is present.
        out.write(fields.xfrAcct==null ? "NCGShort\n" : "NCGShortX\n");
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasPrice) { out.write("I" + securityPrice(fields) + "\n"); }
        if (fields.hasShares) { out.write("Q" + fields.secCurr.format(Math.abs(fields.shares), '.') + "\n"); }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasXfrAcct) {
          out.write("L" + acctName(fields.xfrAcct) + "\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount), '.') + "\n");
        }
        break;
      case COVER:
          // The cover action is written as the long capital-gain action, with its transfer form
          // chosen by hasXfrAcct.
          out.write(fields.hasXfrAcct ? "NCGLongX\n" : "NCGLong\n" );
        if (fields.hasSecurity) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasPrice) { out.write("I" + securityPrice(fields) + "\n"); }
        if (fields.hasShares) { out.write("Q" + fields.secCurr.format(Math.abs(fields.shares), '.') + "\n"); }
        if (fields.hasAmount) { out.write("U" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasXfrAcct) {
          out.write("L" + acctName(fields.xfrAcct) + "\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount), '.') + "\n");
        }
        break;
      case MISCINC:
        out.write("NMiscInc\n");
        // Y is optional!
        if (fields.security != null) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        // U is not allowed!
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        out.write("M" + fields.memo + "\n");
        if (fields.hasCategory) { out.write("L" + acctName(fields.category) + "\n"); }
        break;
      case MISCEXP:
        out.write("NMiscExp\n");
        if (fields.security != null) { out.write("Y" + getSecurityName(fields.security) + "\n"); }
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        out.write("M" + fields.memo + "\n");
        if (fields.hasCategory) { out.write("L" + acctName(fields.category) + "\n"); }
        break;
      default:
        // we print out a withdraw or a deposit just to see the amounts on these accounts
        // show up in the QIF file... this is all I know how to do for now :-(
        out.write(fields.amount < 0 ? "NXOut\n" : "NXIn\n");
        out.write("P" + fields.payee + "\n");
        if (fields.hasAmount) { out.write("T" + fields.curr.format(Math.abs(fields.amount), '.') + "\n"); }
        if (fields.hasXfrAcct) { out.write("L" + acctName(fields.xfrAcct) + "\n"); }
        // The transfer amount is written even when there is no transfer account line.
        out.write("$" + fields.curr.format(Math.abs(fields.amount), '.') + "\n");
        break;
    }
    
    // Any fee is appended after the action-specific lines as a single O line, regardless of
    // action.
    if (fields.hasFee) { 
      out.write("O" + fields.curr.format(Math.abs(fields.fee), '.') + "\n");
    }

    // finish it off
    out.write("^\n");
  }
  
  /**
  * writes out the specified txn
  *@param out                the stream to write to
  *@param txn                the transaction to write out
  */
  private void writeBankTransaction(Writer out, ParentTxn txn, Account account) throws Exception {
    CurrencyType curr = account.getCurrencyType();
    // get the date
    out.write("D" + shortDateFormat.format(DateUtil.convertIntDateToLong(txn.getDateInt())) + "\n");
    // put down the amount
    long convertedValue = CurrencyTable.convertValue(txn.getValue(), curr, currency);
    out.write("T" + currency.format(convertedValue, '.') + "\n");
    // put down the status
    out.write("C" + txn.getStatusChar() + "\n");
    // write the number
    out.write("N" + txn.getCheckNumber() + "\n");
    // write the name
    out.write("P" + txn.getDescription() + "\n");
    // write the memo
    out.write("M" + StringUtils.encode(txn.getMemo()) + "\n");
    
    // The split count and the splits are read under the transaction's lock, so the count and the
    // indexes stay consistent while the splits are written.
    synchronized(txn) {
      int numSplits = txn.getSplitCount();
      // With more than one split, each becomes an S/E/$ group; with exactly one, a single L line
      // names the other side; with none, no category is written.
      if (numSplits > 1) {
        for (int i = 0; i < numSplits; i++) {
          SplitTxn split = txn.getSplit(i);
          // bracket this account only if it is a register account
          Account otherAcct = split.getAccount();
          String othrAcctStr = encodeAccountName(otherAcct.getFullAccountName());
          if (otherAcct.isRegisterAccount())
            othrAcctStr = '['+othrAcctStr+']';
          
          // Keywords follow the category as /first-second-third, for example Food/trip-work.
          out.write("S" + othrAcctStr);
          // tag this category with any keywords
          List<String> keywords = split.getKeywords();
          if (keywords != null && keywords.size() > 0) {
        	  boolean firstOne = true;
        	  for (String keyword : keywords) {
        		  out.write((firstOne ? '/' : '-'));
        		  firstOne = false;
        		  out.write(keyword);
        	  }
          }
          out.write("\n");
          // description
          out.write("E" + split.getDescription() + "\n");
          // The split amount is converted from the account currency, like the parent total above.
          out.write("$" + currency.format(CurrencyTable.convertValue(split.getParentAmount(), curr, currency), '.') + "\n");
        }
      } else if (numSplits == 1) {
        AbstractTxn split = txn.getSplit(0);
        Account othrAcct = split.getAccount();

        // handle any keywords
        String othrAcctStr = encodeAccountName(othrAcct.getFullAccountName());
        List<String> keywords = split.getKeywords();
        if (keywords!=null && keywords.size()>0) {
        	boolean firstOne = true;
        	for (String keyword : keywords) {
        		othrAcctStr += (firstOne ? '/' : '-');
        		firstOne = false;
        		othrAcctStr += keyword;
        	}
        }

        // write transfer information
        if (othrAcct.isRegisterAccount())
          othrAcctStr = '['+othrAcctStr+']';
          
        out.write("L" + othrAcctStr + "\n");
      }
    }
    // finish it off
    out.write("^\n");
  }

  /**
  * writes out the specified txn
  *@param out                the stream to write to
  *@param txn                the transaction to write out
  */
  private void writeBankTransaction(Writer out, SplitTxn txn, Account account) throws Exception {
    synchronized (txn) {
      CurrencyType curr = account.getCurrencyType();
      // get the date
      out.write("D" + shortDateFormat.format(DateUtil.convertIntDateToLong(txn.getDateInt())) + "\n");
      // put down the amount
      long convertedValue = CurrencyTable.convertValue(txn.getValue(), curr, currency);
      out.write("T" + currency.format(convertedValue, '.') + "\n");
      // put down the status
      out.write("C" + txn.getStatusChar() + "\n");
      // write the name
      out.write("P" + txn.getDescription() + "\n");

      // Our approach here is to only write the category associated with the
      // first other-txn
      int numOtherTxns = txn.getOtherTxnCount();
      if (numOtherTxns > 0) {
        Account othrAcct = txn.getOtherTxn(0).getAccount();

        // write transfer information
        String othrAcctStr = encodeAccountName(othrAcct.getFullAccountName());
        if (othrAcct.isRegisterAccount())
          othrAcctStr = '['+othrAcctStr+']';
        out.write("L" + othrAcctStr + "\n");
      }
    }
    // finish it off
    out.write("^\n");
  }
}
