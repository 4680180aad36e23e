/*
 * Serializes an account book into a line-based sync stream: one line per currency, then one per
 * account, then one per parent transaction dated within the last syncHistoryInDays days, followed
 * by a run of spaces. Each line begins with a record tag ("curr:", "acct:", "txn:") and continues
 * as &-separated key=value pairs whose text values are URL-encoded, so "US Dollar" is written as
 * US+Dollar. Transactions carry their splits as index-prefixed keys on the same line. writeTo
 * drives the private writers in that order, holds the transaction set's lock while iterating,
 * reports progress through showURL commands and closes the writer itself.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;

/**
 * The routines that package up and write out the sync instructions into the
 * sync stream.
 */
public class SyncStateWriter
{
  /**
   * Appended after the last record line.
   */
  private static final String WHITESPACE_PADDING = "                                            ";
  private static final char DECIMAL_CHAR = '.';
  
  /** Where we keep the transaction ID when synced */
  static final String NETSYNC_TXN_ID_TAG = "netsync.txnid";
  
  private AccountBookWrapper wrapper;
  private AccountBook book;
  /**
   * Fixed at 365 in the constructor; it sets how far back transactions are written.
   */
  private int syncHistoryInDays;
  
  public SyncStateWriter(AccountBookWrapper wrapper) {
    this.wrapper = wrapper;
    this.book = wrapper.getBook();
    syncHistoryInDays = 365;
  }
  

  /**
   * Write the state of the accounts specified out to the writer provided.
   */
  public void writeTo(Writer out) {
    try {
      // write out currency info
      for (CurrencyType curr : book.getCurrencies()) {
        writeCurrInfo(out, curr);
      }

      // write out the account info
      for (Account account : AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)) {
        writeAcctInfo(out, account);
      }
      
      // write out the transaction info
      int txnDateLimit = Util.incrementDate(Util.getStrippedDateInt(), 0, 0, -syncHistoryInDays);
      TransactionSet txns = wrapper.getBook().getTransactionSet();
      // Holding the set's monitor keeps other code that locks it from changing the set during
      // iteration.
      synchronized(txns) {
          for (AbstractTxn txn : txns.iterableTxns()) {
              if (txn.getDateInt() < txnDateLimit) continue;
              writeTxnInfo(out, txn);
          }
      }
      
      // add some whitespace padding at the end of the data
      out.write(WHITESPACE_PADDING);
      out.flush();
      // The writer is closed here, including the success path, so callers must not write to it
      // afterwards. On failure it is left open and the error is logged and rethrown.
      out.close();
      // Resets the progress meter to 0 with a finished label; the label is URL-encoded because it
      // is passed inside a URL query.
      Main.mainObj.showURL("pelnovia:setprogress?meter=0&label="+URLEncoder.encode("Finished writing sync data"));
    } catch (Exception e) {
      Main.mainObj.showURL("pelnovia:setprogress?meter=0&label="+URLEncoder.encode("Error writing sync data: "+e));
      System.err.println("Error writing full sync data: "+e);
      e.printStackTrace(System.err);
      // After logging, any failure is rethrown unchecked so the caller still sees that writing
      // failed.
      throw new RuntimeException("Error writing full sync data", e);
    }
  }

  /**
   * Write the currency information to the sync stream
   */
  private void writeCurrInfo(Writer out, CurrencyType curr) throws IOException
  {
    out.write("curr:name=");
    out.write(URLEncoder.encode(curr.getName(), "UTF8"));
    out.write("&dec=");
    out.write(String.valueOf(curr.getDecimalPlaces()));
    out.write("&rate=");
    out.write(String.valueOf(curr.getBaseRate()));
    out.write("&pref=");
    out.write(URLEncoder.encode(curr.getPrefix(), "UTF8"));
    out.write("&suff=");
    out.write(URLEncoder.encode(curr.getSuffix(), "UTF8"));
    String currID = curr.getIDString();
    if (currID != null) {
      out.write("&currid=");
      out.write(URLEncoder.encode(currID, "UTF8"));
    }
    // Only SECURITY currencies get type s; every other currency type is written as c.
    switch (curr.getCurrencyType()) {
      case SECURITY:
        out.write("&currtype=s");
        break;
      default:
        out.write("&currtype=c");
        break;
    }
    String ticker = curr.getTickerSymbol();
    if (ticker != null) {
      out.write("&ticker=");
      out.write(URLEncoder.encode(ticker, "UTF8"));
    }
    out.write("&id=");
    out.write(URLEncoder.encode(String.valueOf(curr.getID()), "UTF8"));
    // A netsync.guid parameter wins over the object's UUID, so an identity previously assigned by
    // sync is kept.
    String uuid = curr.getParameter("netsync.guid");
    if (uuid == null) {
        uuid = curr.getUUID();
    }
    out.write("&uid=");
    out.write(URLEncoder.encode(uuid));

    out.write('\n');
  }

  /**
   * Write the account information to the sync stream
   */
  private void writeAcctInfo(Writer out, Account acct) throws IOException
  {
    out.write("acct:name=");
    out.write(URLEncoder.encode(acct.getAccountName(), "UTF8"));
    out.write("&id=");                        // account.id  should use account.uuid
    out.write(String.valueOf(acct.getAccountNum()));
    out.write("&type=");
    out.write(acctTypeChar(acct));
    out.write("&pr=");
    // Indentation by depth, written as three encoded spaces per level, so depth 2 writes +++++++.
    for (int i = acct.getDepth(); i > 0; i--) {
      out.write(URLEncoder.encode("   "));
    }
    out.write("&bal=");						// account.balance
    // Balance is formatted in the account's own currency with '.' as the decimal mark whatever the
    // locale.
    out.write(acct.getCurrencyType().format(acct.getBalance(), DECIMAL_CHAR));
    out.write("&dp=");
    out.write(String.valueOf(acct.getDepth()));
    out.write("&curr=");
    out.write(URLEncoder.encode(String.valueOf(acct.getCurrencyType().getID())));
    out.write("&currid=");
    out.write(URLEncoder.encode(acct.getCurrencyType().getUUID()));
    Account defCat = AccountUtil.getDefaultCategoryForAcct(acct);
    if (defCat!=null) {
      out.write("&defcat=");
      out.write(String.valueOf(defCat.getAccountNum()));
    }
    Account parent = acct.getParentAccount();
    if (parent!=null) {
      out.write("&pid=");
      out.write(String.valueOf(parent.getAccountNum()));
    }
    out.write("&hide=");
    out.write(acct.getHideOnHomePage() ? "y" : "n");
    out.write("&inact=");
    // Written as y when the account itself or any parent is inactive.
    out.write(acct.getAccountOrParentIsInactive() ? "y" : "n");
    String uuid = acct.getParameter("netsync.guid");
    if (uuid == null) {
        uuid = acct.getUUID();
    }
    out.write("&uid=");
    out.write(URLEncoder.encode(uuid));
    out.write('\n');
  }

  /**
   * Write the transaction information to the sync stream
   */
  private void writeTxnInfo(Writer out, AbstractTxn txn) throws IOException
  {
      // Splits are skipped here because each is written inside its parent's line; every other
      // transaction is cast to ParentTxn below.
      if( txn instanceof SplitTxn ){
          // only consider parent txns
          return;
      }
      ParentTxn ptxn = (ParentTxn) txn;
      Account pAcct = txn.getAccount();

      String uuid = txn.getParameter(NETSYNC_TXN_ID_TAG, null);
      if (uuid == null) {
          uuid = txn.getUUID();
      }
      out.write("txn:id=");
      out.write(URLEncoder.encode(uuid));
      out.write("&acct=");
      out.write(String.valueOf(pAcct.getAccountNum()));

      // The old ID is written only when positive.
      long oldID = txn.getOldTxnID(); // Pelnovia-assigned txn ID
      if( oldID > 0 ){
          out.write("&oldid=");
          out.write(String.valueOf(oldID));
      }

      out.write("&dt=");
      out.write(String.valueOf(txn.getDateInt()));
      out.write("&desc=");
      out.write(URLEncoder.encode(txn.getDescription(), "UTF8"));
      out.write("&chk=");
      out.write(URLEncoder.encode(txn.getCheckNumber(), "UTF8"));
      out.write("&memo=");
      out.write(URLEncoder.encode(ptxn.getMemo(), "UTF8"));
      out.write("&stat=");
      out.write(txn.getStatusChar());
      // now write out the split txns
      for(int i=0; i<ptxn.getSplitCount(); i++){
          SplitTxn stxn = ptxn.getSplit(i);
          Account sAcct = stxn.getAccount();

          String idxStr = String.valueOf(i);
          out.write("&");
          out.write(idxStr);
          out.write(".id=");
          // Without a sync ID parameter, the split's old transaction ID is written as text.
          out.write(URLEncoder.encode(stxn.getParameter(NETSYNC_TXN_ID_TAG, String.valueOf(stxn.getOldTxnID()))));
          out.write("&");
          out.write(idxStr);
          out.write(".acct=");
          out.write(String.valueOf(sAcct.getAccountNum()));
          out.write("&");
          out.write(idxStr);
          out.write(".desc=");
          out.write(URLEncoder.encode(stxn.getDescription(), "UTF8"));
          out.write("&");
          out.write(idxStr);
          out.write(".pamt=");
          out.write(pAcct.getCurrencyType().format(stxn.getParentAmount(), DECIMAL_CHAR));
          out.write("&");
          out.write(idxStr);
          out.write(".samt=");
          out.write(sAcct.getCurrencyType().format(stxn.getValue(), DECIMAL_CHAR));
          out.write("&");
          out.write(idxStr);
          out.write(".stat=");
          out.write(stxn.getStatusChar());
      }
      
      out.write('\n');
  }
  
/**
 * Maps account types to one-letter codes; types not listed fall back to e, the same code as
 * EXPENSE.
 */
private static final char acctTypeChar(Account acct) {
	switch (acct.getAccountType()) {
		case ROOT:
			return 'r';
		case BANK:
			return 'b';
		case CREDIT_CARD:
			return 'c';
		case INVESTMENT:
			return 'v';
		case SECURITY:
			return 's';
		case ASSET:
			return 'a';
		case LIABILITY:
			return 'l';
		case LOAN:
			return 'o';
		case INCOME:
			return 'i';
		case EXPENSE:
			return 'e';
		default:
			return 'e';
	}
}

}
