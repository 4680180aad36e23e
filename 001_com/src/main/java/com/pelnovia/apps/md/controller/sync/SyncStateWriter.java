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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okio.BufferedSink;

/**
 * A class to write the state of an account book to a BufferedSink.  This
 * will be used as the data source payload for a sync operation.
 *
 */
public class SyncStateWriter {
	/**
	 * Stores the trailing padding, decimal separator, history window and legacy NetSync parameter
	 * names used by every record.
	 */
	private static final boolean FINISHED_UUID_TRANSITION = false;
	
	/**
	 * Padding written at the end of the sync data.
	 */
	private static final String WHITESPACE_PADDING = "                                            ";
	
	/**
	 * The decimal separator used for all written amounts.
	 */
	private static final char DECIMAL_CHAR = '.';

	private final AccountBookWrapper wrapper;
	private final AccountBook book;
	private final int syncHistoryInDays;
	
	/**
	 * Parameter holding the legacy NetSync transaction ID; it is written in
	 * preference to the UUID when present.
	 */
	private static final String NETSYNC_TXN_ID_TAG = "netsync.txnid";
	private static final String NETSYNC_GUID_TAG = "netsync.guid";
	
	public SyncStateWriter(AccountBookWrapper wrapper) {
		this.wrapper = wrapper;
		book = wrapper.getBook();
		// Only transactions dated within the last 365 days are written.
		syncHistoryInDays = 365;
	}
	
	public void writeTo(BufferedSink out) {
		try {
			// write currency information
			for (CurrencyType curr : book.getCurrencies()) {
				writeCurrInfo(out, curr);
			}

			// write account information
			for (Account account : AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)) {
				writeAcctInfo(out, account);
			}

			// write transactions
			int txnDateLimit = Util.incrementDate(Util.getStrippedDateInt(), 0, 0, -syncHistoryInDays);
			TransactionSet txns = wrapper.getBook().getTransactionSet();
			// Locks the transaction set so it is not changed while being iterated.
			synchronized (txns) {
				for (AbstractTxn txn : txns.iterableTxns()) {
					if (txn.getDateInt() < txnDateLimit) {
						// skip transactions that are older than our history cutoff
						continue;
					}
					writeTxnInfo(out, txn);
				}
			}
			
			// Write the trailing padding
			out.writeUtf8(WHITESPACE_PADDING);

			out.flush();
			// The sink is always closed here on success, so each writer instance writes once per
			// sink.
			out.close();
			
			Main.mainObj.showURL("pelnovia:setprogress?meter=0&label="+URLEncoder.encode("Finished writing sync data"));
		}
		catch (Exception e) {
			Main.mainObj.showURL("pelnovia:setprogress?meter=0&label="+URLEncoder.encode("Error writing sync data: "+e));

			System.err.println("Error writing full sync data: " + e);
			e.printStackTrace(System.err);
			throw new RuntimeException("Error writing full sync data", e);
		}
		finally {
			try {
				out.close();
			}
			catch (IOException e) {
				System.err.println("Error closing sync data sink: " + e);
			}
		}
	}

	/**
	 * Write the currency information.
	 */
	private void writeCurrInfo(BufferedSink out, CurrencyType curr) throws IOException {
		out.writeUtf8("curr:name=");
		out.writeUtf8(URLEncoder.encode(curr.getName(), StandardCharsets.UTF_8));
		out.writeUtf8("&dec=");
		out.writeUtf8(String.valueOf(curr.getDecimalPlaces()));
		out.writeUtf8("&rate=");
		out.writeUtf8(String.valueOf(curr.getBaseRate()));
		out.writeUtf8("&pref=");
		out.writeUtf8(URLEncoder.encode(curr.getPrefix(), StandardCharsets.UTF_8));
		out.writeUtf8("&suff=");
		out.writeUtf8(URLEncoder.encode(curr.getSuffix(), StandardCharsets.UTF_8));
		String currID = curr.getIDString();
		if (currID != null) {
			out.writeUtf8("&currid=");
			out.writeUtf8(URLEncoder.encode(currID, StandardCharsets.UTF_8));
		}
		// output the currency type
		switch (curr.getCurrencyType()) {
		case SECURITY:
			out.writeUtf8("&currtype=s");
			break;
		default:
			out.writeUtf8("&currtype=c");
			break;
		}
		
        String ticker = curr.getTickerSymbol();
        if (ticker != null) {
        	out.writeUtf8("&ticker=");
        	out.writeUtf8(URLEncoder.encode(ticker, StandardCharsets.UTF_8));
        }
		
		// the currency "id" is what accounts reference in their "curr" field
		out.writeUtf8("&id=");
		// Accounts refer to this numeric ID in their "curr" field, so currency lines are written
		// before account lines.
		out.writeUtf8(URLEncoder.encode(String.valueOf(curr.getID()), StandardCharsets.UTF_8));
		
		// for the currency UUID, we send the "netsync.guid" parameter if it exists, and
		// then fall back to the classic UUID value
		String uuid = curr.getParameter(NETSYNC_GUID_TAG);
		if(uuid == null) {
			// If it's not set, then use the currency's UUID
			uuid = curr.getUUID();
		}
		out.writeUtf8("&uid=");
		out.writeUtf8(URLEncoder.encode(uuid));

		out.writeUtf8("\n");
	}
	
	/**
	 * Write the account information.
	 */
	private void writeAcctInfo(BufferedSink out, Account acct) throws IOException {
		out.writeUtf8("acct:name=");
		out.writeUtf8(URLEncoder.encode(acct.getAccountName(), StandardCharsets.UTF_8));
		out.writeUtf8("&id=");
		out.writeUtf8(String.valueOf(acct.getAccountNum()));
		out.writeUtf8("&type=");
		out.writeByte(acctTypeChar(acct));
		out.writeUtf8("&pr=");
		// indent prefix based on the account depth
		for (int i = acct.getDepth(); i > 0; i--) {
			out.writeUtf8(URLEncoder.encode("   "));			
		}
		out.writeUtf8("&bal=");
		out.writeUtf8(acct.getCurrencyType().format(acct.getBalance(), DECIMAL_CHAR));
		out.writeUtf8("&dp=");
		out.writeUtf8(String.valueOf(acct.getDepth()));
		out.writeUtf8("&curr=");
		out.writeUtf8(URLEncoder.encode(String.valueOf(acct.getCurrencyType().getID())));
		// include the currency UUID as well as its ID
		out.writeUtf8("&currid=");
		out.writeUtf8(URLEncoder.encode(acct.getCurrencyType().getUUID()));
		// The default category and parent are written only when present, so readers must accept
		// lines without defcat or pid.
		Account defCat = AccountUtil.getDefaultCategoryForAcct(acct);
		if (defCat != null) {
			out.writeUtf8("&defcat=");
			out.writeUtf8(String.valueOf(defCat.getAccountNum()));
		}
		Account parent = acct.getParentAccount();
		if (parent != null) {
			out.writeUtf8("&pid=");
			out.writeUtf8(String.valueOf(parent.getAccountNum()));
		}

		out.writeUtf8("&hide=");
		out.writeUtf8(acct.getHideOnHomePage() ? "y" : "n");
		
		out.writeUtf8("&inact=");
		out.writeUtf8(acct.getAccountOrParentIsInactive() ? "y" : "n");
		
		// provide the account UUID, preferring the "netsync.guid" parameter
		String uuid = acct.getParameter(NETSYNC_GUID_TAG);
		if(uuid == null) {
			// If it's not set, then use the account's UUID
			uuid = acct.getUUID();
		}
		out.writeUtf8("&uid=");
		out.writeUtf8(URLEncoder.encode(uuid));
		
		out.writeUtf8("\n");
	}
	
	private void writeTxnInfo(BufferedSink out, AbstractTxn txn) throws IOException {
		// Splits are skipped here and written inline with their parent, so every other transaction
		// is treated as a ParentTxn.
		if (txn instanceof SplitTxn) {
			// splits are written as part of their ParentTxn
			return;
		}
		ParentTxn ptxn = (ParentTxn) txn;

		Account pAcct = txn.getAccount();

		// use the 'netsync.txnid' parameter if it exists, otherwise the UUID
		String uuid = txn.getParameter(NETSYNC_TXN_ID_TAG, null);
		if(uuid == null) uuid = txn.getUUID();
		out.writeUtf8("txn:id=");
		out.writeUtf8(URLEncoder.encode(uuid));

		out.writeUtf8("&acct=");
		out.writeUtf8(String.valueOf(pAcct.getAccountNum()));

		// For backwards compatibility, also write the old ID when there is one
		long oldID = txn.getOldTxnID( );
		if(oldID > 0) {
			out.writeUtf8("&oldid=");
			out.writeUtf8(String.valueOf(oldID));
		}

		out.writeUtf8("&dt=");
		out.writeUtf8(String.valueOf(txn.getDateInt()));
		out.writeUtf8("&desc=");
		out.writeUtf8(URLEncoder.encode(txn.getDescription(), StandardCharsets.UTF_8));
		out.writeUtf8("&chk=");
		out.writeUtf8(URLEncoder.encode(txn.getCheckNumber(), StandardCharsets.UTF_8));
		out.writeUtf8("&memo=");
		out.writeUtf8(URLEncoder.encode(ptxn.getMemo(), StandardCharsets.UTF_8));
		out.writeUtf8("&stat=");
		out.writeByte(txn.getStatusChar());

		// Split fields are keyed by index, e.g. "&0.acct=12&1.acct=34", in split order.
		for (int i = 0; i < ptxn.getSplitCount(); i++) {
			SplitTxn stxn = ptxn.getSplit(i);
			Account sAcct = stxn.getAccount( );
			
			String idxStr = String.valueOf(i);
			
			out.writeUtf8("&");
			out.writeUtf8(idxStr);
			out.writeUtf8(".id=");
			// use the 'netsync.txnid' parameter, falling back to the old txn ID
			String splitID = stxn.getParameter(NETSYNC_TXN_ID_TAG, String.valueOf(stxn.getOldTxnID()));
			out.writeUtf8(URLEncoder.encode(splitID));

			out.writeUtf8("&");
			out.writeUtf8(idxStr);
			out.writeUtf8(".acct=");
			out.writeUtf8(String.valueOf(sAcct.getAccountNum()));
			
			out.writeUtf8("&");
			out.writeUtf8(idxStr);
			out.writeUtf8(".desc=");
			out.writeUtf8(URLEncoder.encode(stxn.getDescription(), StandardCharsets.UTF_8));

			// write the txn amount in the form of the parent account's currency
			out.writeUtf8("&");
			out.writeUtf8(idxStr);
			out.writeUtf8(".pamt=");
			out.writeUtf8(pAcct.getCurrencyType().format(stxn.getParentAmount(), DECIMAL_CHAR));

			// write the split amount in the split account's currency
			out.writeUtf8("&");
			out.writeUtf8(idxStr);
			out.writeUtf8(".samt=");
			out.writeUtf8(sAcct.getCurrencyType().format(stxn.getValue(), DECIMAL_CHAR));

			out.writeUtf8("&");
			out.writeUtf8(idxStr);
			out.writeUtf8(".stat=");
			out.writeByte(stxn.getStatusChar());
		}
		
		out.writeByte('\n');
	}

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
		}
		// Unlisted account types are reported as expense.
		return 'e';
	}
	
}
