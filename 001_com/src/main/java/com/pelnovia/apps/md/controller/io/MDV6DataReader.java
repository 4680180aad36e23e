package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Class to read in version 6 MD file format data
 * 
 */
public class MDV6DataReader implements DataReader {

	public static final int VERSION = 6;

	private static final boolean DEBUG = false;

	private Account rootAccount = null;

	private Exception error = null;

	private AccountBook book = null;

	/**
	 * Load in data from the specified book
	 * @param wrapper the book to load the data into
	 * @param in the stream to read from
	 * @return the root account
	 * @throws Exception
	 */
	public Account readAccounts(AccountBookWrapper wrapper, InputStream in) throws Exception {
		// Stream layout, in order: currencies, then the account tree, transactions, reminders and
		// online info. Each part must be read fully before the next begins.
		this.book = wrapper.getBook();
		DataInputStream fin = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
		this.error = null;

		// read currency information from the stream
		CurrencyTable currencyTable = readCurrencies(fin);

		// now read accounts - the first account must be the root account
		this.rootAccount = readAccount(null, fin, currencyTable);

		// NOTE: We turn off book calculations while loading the transactions.
		// The sync'ing of transactions changes the balance - we don't want it
		// doing all the calculations during that!
		book.setRecalcBalances(false);
		// A transaction read error stops later sections, and is thrown once recalculation is back on.
		if (this.error == null) readTransactions(fin);

		if (this.error == null) readReminders(fin);

		if (this.error == null) readOnlineInfo(fin);

		// Recalculation is turned back on here for both the success and the error paths; an
		// exception thrown before this point leaves it off.
		book.setRecalcBalances(true);
		if (this.error != null) throw this.error;
		return this.rootAccount;
	}

	private CurrencyTable readCurrencies(DataInputStream fin) throws Exception {
		// The count is a long but compared against an int index; counts beyond the int range would
		// never finish.
		long numCurrencies = fin.readLong();
		// first, read in the "master" currency. That's the one that the
		// "currencyTable" object is created with.
		CurrencyTable currencyTable = book.getCurrencies();

		for (int i = 0; i < numCurrencies; i++) {
			int id = fin.readInt();
			String idStr = fin.readUTF();
			String name = fin.readUTF();
			double rate = fin.readDouble();
			int dec = fin.readInt();
			String prefix = fin.readUTF();
			String suffix = fin.readUTF();
			String ticker = fin.readUTF();
			// A date of 0 ends the list, so a snapshot cannot be recorded on date 0.
			int effectiveDate = DateUtil.convertLongDateToInt(fin.readLong());
			int type = fin.readInt();
			CurrencyType ct = Legacy.makeCurrencyType(id, idStr, name, rate, dec, prefix, suffix, ticker, effectiveDate,
					type, currencyTable);
			ct.syncItem();

			// read in all the snapshots and stock splits for this currency type
			while (true) {
				int currHistDt = DateUtil.convertLongDateToInt(fin.readLong());
				if (currHistDt == 0) // read until we get a 0 value date
					break;
				double currHistRate = fin.readDouble();
				long volume = fin.readLong();
				double low = fin.readDouble();
				double high = fin.readDouble();

				// All fields are still read before skipping, to keep the stream aligned.
				if (currHistRate < 0) // snapshots with a negative rate are skipped
					continue;

				CurrencySnapshot snap = ct.addSnapshotInt(currHistDt, currHistRate);
				snap.setDailyVolume(volume);
				snap.setUserDailyLow(low);
				snap.setUserDailyHigh(high);
				snap.syncItem();
			}
			while (true) {
				// The split date stays a long and is not converted, unlike the snapshot dates.
				long currSplitDt = fin.readLong();
				if (currSplitDt == 0)
					break;

				// read the stock split info
				double splitRatio = fin.readDouble();
				int oldShares = fin.readInt();
				int newShares = fin.readInt();

				// add the stock split to the currency
				ct.addStockSplit(currSplitDt, splitRatio, oldShares, newShares).syncItem();
			}

			ct.addParameters(readTags(fin));

			// add the currency to this book.
			if (i == 0) {
				// the base currency is handled slightly differently - the
				// currency table itself has a reference to
				// the base currency object; so it is like a secondary
				// reference for the currency.
				currencyTable.setBaseType(ct);
			} else {
				currencyTable.addCurrencyType(ct);
			}

			ct.syncItem();

		}

		return currencyTable;
	}

	/**
	 * Returns null, not an empty map, when there are no tags. Callers pass this value straight
	 * into addParameters and loadFromStorage.
	 */
	private Map<String, String> readTags(DataInputStream fin) throws Exception {
		int numTags = fin.readInt();
		if (numTags == 0)
			return null;

		Map<String, String> tags = new HashMap<String, String>(numTags);
		String key;
		String val;
		for (int t = 0; t < numTags; t++) {
			key = fin.readUTF();
			val = fin.readUTF();
			tags.put(key, val);
		}
		return tags;
	}

	private Account readAccount(Account parentAccount, DataInputStream fin, CurrencyTable currencyTable)
			throws Exception {

		char accountType = fin.readChar();
		String accountName = fin.readUTF();
		int accountNum = fin.readInt();
		int currencyID = fin.readInt();
		long startBalance = fin.readLong();
		int parameterCount = fin.readInt();

		Hashtable parameters = new Hashtable();
		String key = "";
		String value = "";
		String lastKey = "";
		String lastValue = "";
		// A key equal to the previous one appends its value, letting long values span several UTF
		// chunks. For example, ("k","ab"),("k","cd") gives k="abcd". The same key appearing again
		// after a different key replaces the value instead.
		for (int i = 0; i < parameterCount; i++) {
			key = fin.readUTF();
			value = fin.readUTF();

			// a repeated key continues the previous value
			if (key.equals(lastKey))
				value = lastValue + value;
			parameters.put(key, value);

			lastKey = key;
			lastValue = value;
		}

		Account account = null;

		// read in the account
		CurrencyType currency = currencyTable.getCurrencyByID(currencyID);

		// The account type is a single character code. An unknown code is discarded, and its
		// sub-accounts are read under the parent account.
		switch (accountType) {
		case 'a':
			account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.ASSET, currency, parameters,
					null, parentAccount, startBalance);
			break;
		case 'b':
			account = Legacy.makeBankAccount(book, accountName, accountNum, currency, parameters, null, parentAccount,
					startBalance);
			break;
		case 'c':
			account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.CREDIT_CARD, currency,
					parameters, null, parentAccount, startBalance);
			break;
		case 'e':
			account = Legacy.makeExpenseAccount(book, accountName, accountNum, currency, parameters, null,
					parentAccount);
			break;
		case 'i':
			account = Legacy.makeIncomeAccount(book, accountName, accountNum, currency, parameters, null, parentAccount);
			break;
		case 'l':
			account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.LOAN, currency, parameters,
					null, parentAccount, startBalance);
			break;
		case 'r':
			account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.ROOT, currency, parameters,
					null, null, 0L);
			break;
		case 's':
			account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.SECURITY, currency,
					parameters, null, parentAccount);
			break;
		case 'v':
			account = Legacy.makeInvestmentAccount(book, accountName, accountNum, currency, parameters, null,
					parentAccount, startBalance);
			break;
		case 'y':
			account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.LIABILITY, currency,
					parameters, null, parentAccount, startBalance);
			break;
		default:
			System.err.println("Error: discarding unknown account type: "
					+ accountType);
			int skippedSubAccountCount = fin.readInt();
			for (int i = 0; i < skippedSubAccountCount; i++) {
				readAccount(parentAccount, fin, currencyTable);
			}
			return null;
		}

		// The first ROOT account read becomes the book root. Any later account, including another
		// ROOT, is handled as an ordinary account.
		if (this.rootAccount == null && account.getAccountType() == Account.AccountType.ROOT) {
			this.rootAccount = account;
			rootAccount.ensureAccountStructure();
			// NOTE: We turn off book calculations while doing an import. This
			// makes things much
			// faster. But ONLY for the root account - for sub-accounts we need
			// to set the
			// parent pointers!
			book.setRecalcBalances(false);
		} else {
			account.ensureAccountStructure();
		}

		account.syncItem();

		// read the sub accounts
		int subAccountCount = fin.readInt();
		// Sub-accounts follow their parent depth-first, so the stream nests exactly like the tree.
		for (int i = 0; i < subAccountCount; i++) {
			readAccount(account, fin, currencyTable);
		}
		return account;
	}

	private void readOnlineInfo(DataInputStream fin) throws Exception {
		String info = fin.readUTF();
		StreamTable table = new StreamTable();
		table.readFrom(new StringReader(info));
		Legacy.loadLegacyOnlineInfo(book, table);
	}

	private void readReminders(DataInputStream fin) throws Exception {
		// A stream that ends before the reminder count means zero reminders. A stream that ends
		// inside a reminder still throws.
		long numReminders = 0;
		try {
			numReminders = fin.readLong();
		} catch (EOFException e) {
			// the data ends before the reminders - treat as no reminders
		}

		ReminderSet reminderSet = book.getReminders();
		for (long i = 0; i < numReminders; i++) {
			Reminder newReminder = readReminder(fin);
			reminderSet.addReminder(newReminder);
		}
	}

	private Reminder readReminder(DataInputStream fin) throws Exception {
		int reminderType = fin.readInt();
		long id = fin.readLong();
		String description = fin.readUTF();
		int initialDate = DateUtil.convertLongDateToInt(fin.readLong());
		int ackDate = DateUtil.convertLongDateToInt(fin.readLong());
		int lastDate = DateUtil.convertLongDateToInt(fin.readLong());
		// read the reminder details
		int[] daysOfWeek = new int[fin.readInt()];
		for (int i = 0; i < daysOfWeek.length; i++) {
			daysOfWeek[i] = fin.readInt();
		}

		int daysOfWeekModifier = fin.readInt();

		int[] daysOfMonth = new int[fin.readInt()];
		for (int i = 0; i < daysOfMonth.length; i++) {
			daysOfMonth[i] = fin.readInt();
		}

		int everyNDays = fin.readInt();

		boolean everyYear = fin.readBoolean();

		Reminder reminder = null;

		// Type 0 embeds a full transaction and type 1 embeds a UTF string. Any other type aborts
		// the read, because the bytes that follow cannot be sized.
		if (reminderType == 0) {
			// transaction reminder
			reminder = Legacy.makeTransactionReminder(book, id, description, initialDate, ackDate, lastDate,
					daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, readTransaction(fin));
		} else if (reminderType == 1) {
			reminder = Legacy.makeBasicReminder(book, id, description, initialDate, ackDate, lastDate, daysOfWeek,
					daysOfWeekModifier, daysOfMonth, everyNDays, everyYear,
					fin.readUTF()
			);
		} else {
			throw new Exception("Invalid reminder type: " + reminderType);
		}
		reminder.addParameters(readTags(fin));
		return reminder;
	}

	private void readTransactions(DataInputStream fin) throws Exception {
		// read in the number of transactions
		long numTransactions = fin.readLong();

		// The result is unused. The call only ensures the set exists before transactions sync into
		// it.
		book.getTransactionSet();
		for (long i = 0; i < numTransactions; i++) {
			try {
				// see if it's a transaction or an account change record
				int txnType = fin.readInt();
				// Records of other types read only their type int, so if such records carry more
				// bytes the stream would desync.
				if (txnType == 0) {
					readTransaction(fin).syncItem();
				}
			} catch (Exception e) {
				// Whoops! data doesn't match up
				System.err.println("Error reading data: " + e);
				this.error = e;
				return;
			}
		}
	}

	/**
	 * Status ' ' maps to 40 and 'X' maps to 20; every other character maps to 30.
	 */
	public static final byte statusCharToByte(char statusChar) {
		switch (statusChar) {
		case ' ':
			return 40;
		case 'X':
			return 20;
		default:
			return 30;
		}
	}

	private ParentTxn readTransaction(DataInputStream fin) throws Exception {
		// load the parent transaction info
		long id = fin.readLong();
		int acct = fin.readInt();
		String desc = fin.readUTF();
		char status = fin.readChar();
		long date = fin.readLong();
		long dateEntered = fin.readLong();
		// This long is read and discarded to stay aligned, as is the one in readSplit.
		fin.readLong();
		String checkNum = fin.readUTF();
		String memo = fin.readUTF();

		int dateInt = 0;
		int taxDateInt = 0;
		try {
			dateInt = Util.convertLongDateToInt(date);
			// Both the date and the tax date come from the same field. A bad date leaves both at 0
			// instead of failing.
			taxDateInt = Util.convertLongDateToInt(date);
		} catch (Exception e) {
			System.err.println("Error loading transaction date: " + e);
		}

		Account acctObj = book.getAccountByNum(acct);

		// If we couldn't find the account, create a placeholder bank account
		// under the root account
		if (acctObj == null) {
			// Unknown account numbers get a "?" bank account under root, so no transaction is
			// lost. Accounts must be read first for rootAccount to be set.
			acctObj = Legacy.makeBankAccount(book, "?", acct, rootAccount.getCurrencyType(), null, null, rootAccount, 0L);
			acctObj.syncItem();
		}

		ParentTxn txn = ParentTxn.makeParentTxn(book, dateInt, taxDateInt, dateEntered, checkNum, acctObj, desc, memo,
				id, statusCharToByte(status));
		txn.loadFromStorage(readTags(fin));

		// read all the splits
		int numSplits = fin.readInt();
		for (int i = 0; i < numSplits; i++) {
			readSplit(fin, txn);
		}
		return txn;
	}

	private void readSplit(DataInputStream fin, ParentTxn txn) throws Exception {
		long id = fin.readLong();
		int acct = fin.readInt();
		double rate = fin.readDouble();
		String desc = fin.readUTF();
		long amount = fin.readLong();
		fin.readLong();

		char cleared = fin.readChar();
		// An unknown split account number gets the same "?" placeholder as an unknown parent account.
		Account acctObj = book.getAccountByNum(acct);
		if (acctObj == null) {
			acctObj = Legacy.makeBankAccount(book, "?", acct, rootAccount.getCurrencyType(), null, null, rootAccount, 0L);
			acctObj.syncItem();
		}
		SplitTxn split = SplitTxn.makeSplitTxn(txn, amount, rate, acctObj, desc, id,
				statusCharToByte(cleared));
		split.loadFromStorage(readTags(fin));
		txn.addSplit(split);
	}

}
