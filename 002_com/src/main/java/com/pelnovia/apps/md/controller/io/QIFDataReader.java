/*
 * Merges the accounts, categories, securities, prices and transactions of a QIF text file into an
 * AccountBook. readTransactions sends each section header to a reader. The reader consumes lines
 * up to the next header and returns that line for the main loop to dispatch. Register readers
 * choose a target account, group caret-terminated lines into TxnEntry records with readTxn, and
 * turn them into ParentTxn objects through enterBasicTxn or enterInvestTxn, creating missing
 * accounts through addNewAccount and addSecurityAccount. Results are either queued as downloaded
 * entries or merged with existing transfers by eliminateDuplicatesAndAddTxn, while lastAccountRead
 * and accountToImportTo carry the account choice between sections.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state of one import: the book, the file, the parsing options and the account hand-off
 * between sections. Call readTransactions for the file, then getUpdatedAccounts to learn which
 * accounts received downloaded entries. The commission account name must be set before reading to
 * affect the commission splits.
 */
@SuppressWarnings("unchecked")
public class QIFDataReader {
	
	/**
	 * When true, each register reader runs garbage collection and finalization and then sleeps 200
	 * ms. This happens before the first entry and then before every 300th bank entry or every
	 * 200th investment entry.
	 */
	private static final boolean DO_GC = true;

	private PelnoviaUI ui;
	private AccountBook book;
	/**
	 * Read by readTransactions, which also uses its length as the progress total.
	 */
	private File qifFile;
	/**
	 * Parent for accounts and categories created without a colon path. Its sub-accounts are sorted
	 * in the finally block of readTransactions.
	 */
	private Account rootAccount;
	
	/**
	 * Mode 1 sends bank-style entries to each account's downloaded list and widens the early match
	 * window to 90 days. Any other value stores entries directly after duplicate elimination.
	 */
	private byte importMode = 0;
	/**
	 * When true, entries are still parsed and their accounts, categories and securities are still
	 * created, but no transaction is stored or queued.
	 */
	private boolean accountsOnly = false;

	/**
	 * Set by readAccountDefinitions to the last account listed. The next register reader whose
	 * type fits uses it and clears it, and a !Clear:AutoSwitch line also clears it, so an account
	 * list routes only the register that follows it.
	 */
	private Account lastAccountRead = null;
	/**
	 * When set to a non-investment account, bank-style registers import into it and keep it. When
	 * it is an investment account, every register goes to readInvstRegister, which clears it on
	 * first use.
	 */
	private Account accountToImportTo = null;
	/**
	 * Currency used to parse amounts and to give to new accounts. readRegister swaps in the target
	 * account's currency around each entry. readInvstRegister overwrites this field for the rest
	 * of the import when it uses accountToImportTo.
	 */
	private CurrencyType currency = null;
	private CurrencyTable currencyTable = null;
	
	private static boolean DEBUG = Main.DEBUG;
	
	/**
	 * Decimal separator character passed to every amount and rate parser.
	 */
	private char dec;
	/**
	 * Field order code passed to parseQuickenDateInt.
	 */
	private byte dateFormat;
	private String commissionStr = "Commission";
	/**
	 * Both windows are day counts between an existing transaction's date and the imported one.
	 * matchTransaction treats them as inclusive bounds, and the multi-split merge in
	 * eliminateDuplicatesAndAddTxn treats them as exclusive.
	 */
	private int earlyDateMatchWindow; // 90 for download, 2 otherwise
	private int lateDateMatchWindow; // 2
	
	/**
	 * Stamped on every built transaction as the qif_sn parameter and renewed on each
	 * readTransactions call, so transactions from one run share a value.
	 */
	private String sessionID = String.valueOf(System.currentTimeMillis());
	/**
	 * Keys are upper-case type names as they appear in QIF headers and records. getAccountType
	 * upper-cases its input before looking it up.
	 */
	private HashMap<String,Account.AccountType> types = new HashMap<String,Account.AccountType>();
	private Resources resources;
	/**
	 * Used as a set whose keys are the accounts that received downloaded entries and whose values
	 * are empty strings. It is created on first use, so null means no account was updated.
	 */
	private Hashtable updatedAccounts = null;
	/**
	 * No member shown changes this, so collapsed-split detection runs for every transaction passed
	 * to eliminateDuplicatesAndAddTxn.
	 */
	private boolean doCollapsedSplitsRemoval = true;
	
	/**
	 * Leaves the import target unset, so each register goes into the account named by a preceding
	 * account list or into a newly made account.
	 */
	public QIFDataReader(AccountBook book, File qifFile, PelnoviaUI ui, char dec, CurrencyType currency, 
			byte importMode, boolean accountsOnly, byte dateFormat, Resources resources) {
		this(book, qifFile, ui, dec, currency, (Account)null, importMode, accountsOnly, dateFormat, resources);
	}
	
	/**
	 * Copies the settings, takes the root account and currency table from the book, picks the
	 * match windows from the import mode and fills the type map.
	 */
	public QIFDataReader(AccountBook book, File qifFile, PelnoviaUI ui, char dec, CurrencyType currency, 
			Account account, byte importMode, boolean accountsOnly, byte dateFormat, Resources resources) {
		this.qifFile = qifFile;
		this.book = book;
		this.rootAccount = book.getRootAccount();
		this.ui = ui;
		this.dec = dec;
		this.currency = currency;
		this.currencyTable = book.getCurrencies();
		this.accountToImportTo = account;
		this.accountsOnly = accountsOnly;
		this.dateFormat = dateFormat;
		this.resources = resources;
		
		this.importMode = importMode;
		if(this.importMode == 1) {
			earlyDateMatchWindow = 90;
			lateDateMatchWindow = 2;
		} else {
			earlyDateMatchWindow = 2;
			lateDateMatchWindow = 2;
		}
		
		// Several aliases map to one type. A name missing from this map becomes BANK in lenient
		// lookups and null in strict ones.
		types.put("E", Account.AccountType.EXPENSE);
		types.put("I", Account.AccountType.INCOME);
		types.put("BANK", Account.AccountType.BANK);
		types.put("COMPTE BANC", Account.AccountType.BANK);
		types.put("BANCA", Account.AccountType.BANK);
		types.put("CONTANTI", Account.AccountType.BANK);
		types.put("CASH", Account.AccountType.BANK);
		types.put("BANCARIO", Account.AccountType.BANK);
		types.put("INVST", Account.AccountType.INVESTMENT);
		types.put("PORT", Account.AccountType.INVESTMENT);
		types.put("RRSP", Account.AccountType.INVESTMENT);
		types.put("ESPP", Account.AccountType.INVESTMENT);
		types.put("ESOP", Account.AccountType.INVESTMENT);
		types.put("MUTUAL", Account.AccountType.INVESTMENT);
		types.put("SECURITY", Account.AccountType.SECURITY);
		types.put("OTH A", Account.AccountType.ASSET);
		types.put("CCARD", Account.AccountType.CREDIT_CARD);
		types.put("CC", Account.AccountType.CREDIT_CARD);
		types.put("OTH L", Account.AccountType.LIABILITY);
		types.put("401(K)/403(B)", Account.AccountType.INVESTMENT);
	}
	
	/**
	 * Sets the name of the expense account that commissions are written to.
	 */
	public void setCommissionAcctStr(String commissionStr) {
		this.commissionStr = commissionStr;
	}
	
	/**
	 * Runs the import. Balance recalculation and currency notifications are off while reading.
	 * They are turned back on in the finally block, after the accounts are sorted, even when a
	 * reader throws. Each branch of the loop leaves line holding the next unprocessed line, either
	 * by reading a new one or by keeping the header a reader stopped at, so no header is skipped.
	 */
	public void readTransactions(StatusMonitor monitor) throws Exception {
		int fileSize = (int)qifFile.length();
		
		// unique identifier for this session
		sessionID = String.valueOf(System.currentTimeMillis());
		
		ProgressMonitorInputStream pmIn =
			new ProgressMonitorInputStream(
					resources.getString("loading_file"),
					ui,
				new FileInputStream(qifFile),
				fileSize);
		
		// Reads through the progress stream so the monitor advances as characters are consumed.
		BufferedReader in = new BufferedReader(
				new InputStreamReader(pmIn),
				10000);
		
		// deal with import logic
		lastAccountRead = null;
		
		// The first line is read before the try, so a failure here leaves the book flags
		// untouched.
		String line = in.readLine();
		
		try {
			book.setRecalcBalances(false);
			book.getCurrencies().setFireNotifications(false);
			
			while(line != null) {
				if(DEBUG) System.err.println("QIF Line: " + line);
				// Trimmed only for the header checks here. The readers get raw lines from the
				// reader.
				line = line.trim();
				if(line.length() <= 0) {
					line = in.readLine();
					continue;
				}
				
				// Headers are accepted with or without a leading '!' and in any case, so
				// "!Type:Bank" gives acctTypeStr "BANK", which goes to readBankRegister. The
				// strict lookup returns null for names outside the type map, such as CLASS or CAT,
				// so those fall through to the string comparisons below.
				if(line.toUpperCase().startsWith("!TYPE:") || line.toUpperCase().startsWith("TYPE:")) {
					String acctTypeStr = line.substring(line.indexOf((int)':')+1).trim().toUpperCase();
					Account.AccountType acctType = getAccountType(acctTypeStr, true);
					if(acctType == Account.AccountType.BANK) {
						line = readBankRegister("Imported Bank Account", in, null);
					} else if (acctType == Account.AccountType.INVESTMENT) {
						line = readInvstRegister("Imported Investment Account", in, null);
					} else if (acctType == Account.AccountType.SECURITY) {
						line = readSecurityRegister(in);
					} else if(acctType == Account.AccountType.CREDIT_CARD) {
						line = readCCRegister("Imported Credit Card Account", in, null);
					} else if(acctType == Account.AccountType.ASSET) {
						line = readAssetRegister("Imported Asset", in, null);
					} else if(acctType == Account.AccountType.LIABILITY) {
						line = readLiabilityRegister("Imported Liability", in, null);
					} else if(acctTypeStr.equals("CASH")) {
						line = readCashRegister("Imported Cash Account", in, null);
					} else if(acctTypeStr.equals("CLASS")) {
						line = readUpToSectionStart(in);
					} else if(acctTypeStr.equals("CAT")) {
						line = readCategoryDefinitions(in);
					} else if(acctTypeStr.equals("PRICES")) {
						line = readPriceRegister(in);
					} else if(acctTypeStr.equals("MEMORISED") || acctTypeStr.equals("MEMORIZED") ||
							  acctTypeStr.equals("INVITEM") || acctTypeStr.equals("TEMPLATE")) {
						line = readUpToSectionStart(in); // skip for now
					} else {
						// Any other header, for example "!Type:Foo", is read as a bank register
						// into a new account named "Unknown: FOO".
						line = readBankRegister("Unknown: " + acctTypeStr, in, null);
					}
					
					// The reader already returned the line that ended its section, so no new line
					// is read here.
					continue;
				}
				
				if(line.toUpperCase().startsWith("!ACCOUNT")) {
					line = readAccountDefinitions(in);
					continue;
				}
				
				if(line.toUpperCase().startsWith("!OPTION:")) {
					String optStr = line.substring("!OPTION:".length()).trim().toUpperCase();
					if(optStr.equals("AUTOSWITCH")) {
					}
					line = in.readLine();
					continue;
				}
				
				// Resets the account hand-off, so the next register gets a new account instead of
				// the last one listed.
				if(line.toUpperCase().startsWith("!CLEAR:")) {
					String optStr = line.substring("!CLEAR:".length()).trim().toUpperCase();
					if(optStr.equals("AUTOSWITCH")) {
						lastAccountRead = null;
					}
					
					line = in.readLine();
					continue;
				}
				
				// A line starting with D or C outside any section is taken as the start of an
				// entry. It is passed on as the register's first line so its record is kept. It
				// goes to an investment register only when the import target is an investment
				// account.
				if(line.toUpperCase().startsWith("D") || line.toUpperCase().startsWith("C")) {
					// section without a header: treat it as a register
					if(accountToImportTo != null && accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT) {
						line = readInvstRegister("Imported Investment Account", in, line);
					} else {
						line = readBankRegister("Imported Bank Account", in, line);
					}
					continue;
				}
				
				// A line starting with a digit is handled as the start of price data.
				if(line.startsWith("1")) {
					line = readPriceRegister(in);
					continue;
				}
				
				// unknown so far ...
				System.err.println("Unknown section type: " + line);
				// Anything else is skipped up to the next header-like line.
				line = readUpToSectionStart(in);
			}
		} finally {
			// A close failure is ignored so that the book settings below are still restored.
			try {
				in.close();
			} catch (Throwable t) {
			}
			
			rootAccount.sortAccounts();
			book.setRecalcBalances(true);
			book.getCurrencies().setFireNotifications(true);
		}
	}
	
	/**
	 * Builds category accounts under the root from a category section. Fields are collected per
	 * entry, and the category is created at each '^' or at the '!' that ends the section. The '!'
	 * line is returned, or null at end of file. Creation matches existing accounts by both name
	 * and type, so an account with the same name but another type gets a sibling category.
	 */
	private String readCategoryDefinitions(BufferedReader in) throws Exception {
		String line;
		
		// collect the fields of each entry until its end marker, then add the category
		
		String nameStr = "";
		String typeStr = "";
		String descStr = "";
		String taxStr = "";
		
		while((line = in.readLine()) != null) {
			line = line.trim();
			if(line.startsWith("^") || line.startsWith("!")) {
				// Empty entries, such as a '^' right after another, create nothing.
				if(!(nameStr.length() <= 0 && typeStr.length() <= 0 && descStr.length() <= 0)) {
					// A type record of "E" or "I" maps to EXPENSE or INCOME. An entry without one
					// becomes BANK through the lenient lookup.
					Account.AccountType acctType = getAccountType(typeStr, false);
					Account newAccount = addNewAccount(
							nameStr, currency, rootAccount,
							descStr, acctType, false, null);
					
					// Any T record at all marks income as taxable or an expense as deductible.
					// Without a T record the flag is set to false.
					if(newAccount != null) {
						if(newAccount.getAccountType() == Account.AccountType.INCOME)
							newAccount.setTaxable(taxStr.length() > 0);
						else if(newAccount.getAccountType() == Account.AccountType.EXPENSE)
							newAccount.setDeductible(taxStr.length() > 0);
					}
				}
				
				// Cleared after every terminator, so one entry's fields never carry into the next.
				nameStr = "";
				typeStr = "";
				descStr = "";
				taxStr = "";
				
				if(line.startsWith("!")) break; // done with section
				
				continue;
			}
			
			if(line.startsWith("D")) {
				descStr = line.substring(1).trim();
				continue;
			}
			
			if(line.startsWith("N")) {
				nameStr = line.substring(1).trim();
				continue;
			}
			
			if(line.startsWith("I")) {
				typeStr = line.trim().toUpperCase(); // income:blah
				continue;
			}
			
			if(line.startsWith("E")) {
				typeStr = line.trim().toUpperCase(); // expense:blah
				continue;
			}
			
			if(line.startsWith("T")) {
				taxStr = line.trim().toUpperCase(); // tax related
				continue;
			}			
		}
		
		return line;
	}
	
	/**
	 * Reads price lines of the form ticker,price,date and records each price on the currency whose
	 * ticker symbol matches exactly. A line is skipped if it is blank or starts with '^' or a
	 * digit. It is also skipped if its date starts with "0/", its ticker is unknown or its year is
	 * out of range. Reading stops at the first line starting with '!', which is returned, or
	 * returns null at end of file.
	 */
	private String readPriceRegister(BufferedReader in) throws Exception {
		String line = in.readLine();
		
		while(line != null && !line.startsWith("!")) {
			if(line.trim().startsWith("^") || line.trim().length() <= 0 || Character.isDigit(line.trim().charAt(0))) {
				line = in.readLine();
				continue;
			}
			
			String tickerStr = StringUtils.fieldIndex(line, ',', 0);
			// A quoted ticker such as "XYZ" loses its quotes, and the price and date fields are
			// trimmed.
			if(tickerStr.startsWith("\"")) tickerStr = tickerStr.substring(1);
			if(tickerStr.endsWith("\"")) tickerStr = tickerStr.substring(0, tickerStr.length() - 1);
			String priceStr = StringUtils.fieldIndex(line, ',', 1).trim();
			String dateStr = StringUtils.fieldIndex(line, ',', 2).trim();
			if(dateStr.startsWith("0/")) {
				line = in.readLine();
				continue;
			}
			
			CurrencyType ctype = null;
			for(CurrencyType curr : currencyTable) {
				if(tickerStr.equals(curr.getTickerSymbol())) {
					ctype = curr;
					break;
				}
			}
			
			
			// No currency is created here, so a price only lands on a security that already
			// exists, for instance from a security section earlier in the file.
			if(ctype == null) {
				line = in.readLine();
				continue;
			}
			
			// 0 signals a year above 2300.
			int date = parseQuickenDateInt(dateStr, dateFormat);
			if(date == 0) {
				line = in.readLine();
				continue;
			}
			
			long longDate = Util.convertIntDateToLong(date).getTime();
			
			// true rate : user rate .. inverse, etc.
			double userRate = 1 / StringUtils.parseRate(priceStr, dec);
			
			// quick and dirty hack to keep track of the most recent price on this currency.
			if(ctype.getParameter("price_date") == null
				|| Long.parseLong(ctype.getParameter("price_date")) < longDate) {
				// The stored rate is the inverse of the price, so a price of 25.00 gives 0.04. The
				// user rate and price_date change only for a price dated later than the last one
				// seen, so prices may arrive in any order.
				ctype.setUserRate(userRate);
				ctype.setParameter("price_date", String.valueOf(longDate));
			}

			// Every accepted line also records a dated snapshot, whether or not it is the latest
			// price.
			ctype.setSnapshotInt(date, userRate).syncItem();
			line = in.readLine();
		}
		
		return line;
	}
	
	/**
	 * Maps a type name to an account type, ignoring case and surrounding spaces. Strict lookups
	 * return null for null or unknown names so callers can test other header names, and lenient
	 * ones default to BANK. For example "oth a " gives ASSET, while "FOO" gives null or BANK.
	 */
	private final Account.AccountType getAccountType(String typeStr, boolean strict) {
		if(typeStr == null) return strict ? null : Account.AccountType.BANK;
		typeStr = typeStr.toUpperCase().trim();
		Account.AccountType type = (Account.AccountType)types.get(typeStr);
		if(type == null) return strict ? null : Account.AccountType.BANK;
		return type;
	}
	
	/**
	 * Reads an account list section, creating each listed account and
	 * remembering the last one for the register that follows.
	 */
	private String readAccountDefinitions(BufferedReader in) throws Exception {
		// Each entry's T record picks the type through a lenient lookup. N gives the name with any
		// "/class" suffix dropped, and D becomes the bank name or investment description of a new
		// account. The loop ends when readTxn meets a '!' or '^' line at the start of an entry, or
		// end of file, and that line is returned.
		String line = in.readLine();
		TxnEntry qifEntry = null;
		
		while((qifEntry = readTxn(in, line)) != null) {
			String typeStr = qifEntry.getRecord("T").toUpperCase();
			String nameStr = qifEntry.getAccount("N");
			String descStr = qifEntry.getRecord("D");
			
			Account newAccount = null;
			if(DEBUG) System.err.println("Found '" + typeStr + "' account");
			
			Account.AccountType typeCode = getAccountType(typeStr, false);
			
			newAccount = addNewAccount(
				nameStr, currency, rootAccount,  
				descStr, typeCode, false, null);
			
			// Accounts with a negative account number get ensureAccountStructure before they are
			// handed to the next register.
			if(newAccount != null && newAccount.getAccountNum() < 0) {
				newAccount.ensureAccountStructure();
			}
			
			// Only the last account listed survives, so a list of several accounts routes the
			// following register to the final one.
			lastAccountRead = newAccount;
			line = in.readLine();
		}
		
		return line;
	}
	
	/**
	 * Returns the canonical form of all records of the QIF entry, used as its ID.
	 */
	private String getTxnID(TxnEntry qifTxn) {
		// The ID depends only on the entry's records, so two identical entries produce the same
		// ID.
		return qifTxn.getCanonicalForm();
	}
	
	/**
	 * Returns a new array of the accounts recorded by setAccountWasUpdated, which is empty when
	 * none were recorded. The order follows Hashtable enumeration and is unspecified.
	 */
	public synchronized Account[] getUpdatedAccounts() {
		if(updatedAccounts == null) return new Account[0];
		Account[] accts = new Account[updatedAccounts.size()];
		int i = 0;
		for(Enumeration en = updatedAccounts.keys(); en.hasMoreElements();) {
			accts[i] = (Account)en.nextElement();
			i++;
		}
		
		return accts;
	}
	
	/**
	 * Adding the same account twice keeps a single entry.
	 */
	private synchronized void setAccountWasUpdated(Account updatedAccount) {
		if(updatedAccounts == null) updatedAccounts = new Hashtable();
		updatedAccounts.put(updatedAccount, "");
	}
	
	/**
	 * Only this wrapper forwards a first line the caller has already read. The credit card, cash,
	 * asset and liability wrappers start from the next line of input.
	 */
	private String readBankRegister(String accountName, BufferedReader in, String line) throws Exception {
		return readRegister(accountName, in, Account.AccountType.BANK, line);
	}
	
	private String readCCRegister(String accountName, BufferedReader in, String line) throws Exception {
		return readRegister(accountName, in, Account.AccountType.CREDIT_CARD, null);
	}
	
	private String readCashRegister(String accountName, BufferedReader in, String line) throws Exception {
		return readRegister(accountName, in, Account.AccountType.BANK, null);
	}

	private String readAssetRegister(String accountName, BufferedReader in, String line) throws Exception {
		return readRegister(accountName, in, Account.AccountType.ASSET, null);
	}

	private String readLiabilityRegister(String accountName, BufferedReader in, String line) throws Exception {
		return readRegister(accountName, in, Account.AccountType.LIABILITY, null);
	}
	
	/**
	 * Imports one bank-style register section. The account is the import target if one is set,
	 * otherwise the last listed account if it is a register account, otherwise a new account of
	 * acctType named accountName. Each entry is built by enterBasicTxn and checked against the
	 * account's existing transactions. The line that ended the section is returned.
	 */
	private String readRegister(String accountName, BufferedReader in, Account.AccountType acctType, String firstLine) throws Exception {
		Account account = null;
		CurrencyType currency = this.currency;
		
		if(accountToImportTo != null) {
			if(accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT) {
				// An investment import target sends the whole section, first line included, to the
				// investment reader.
				return readInvstRegister(accountName, in, firstLine);
			}
			
			account = accountToImportTo;
			currency = account.getCurrencyType();
		} else if(lastAccountRead != null && lastAccountRead.isRegisterAccount()) {
			account = lastAccountRead;
			currency = account.getCurrencyType();
			// Cleared so a later register does not import into the same listed account.
			lastAccountRead = null;
		}
		
		boolean existingAccount = account != null;
		
		if(account == null) {
			// The new account's own currency replaces the default, in case makeAccount assigns a
			// different one.
			account = Legacy.makeAccount(book,acctType.code(),accountName, currency, rootAccount);
			currency = account.getCurrencyType();
			account.syncItem();
		}
		
		// The account's existing transactions form the pool for duplicate matching. Matched ones
		// are removed from this pool during the import.
		TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(account);
		AccountUtil.sortTransactions(txnSet, 0);
		
		TxnEntry qifTxn = null;
		String line = (firstLine == null ? in.readLine() : firstLine);
		
		int counter = 0;
		while((qifTxn = readTxn(in, line)) != null) {
			// counter is incremented inside the test, so the first entry triggers collection at 0
			// and is passed on as 1, the next as 2, and so on. enterBasicTxn adds counter as
			// milliseconds to the entry's timestamp, so entries on the same date keep their file
			// order.
			if(DO_GC && counter++%300==0) {
				System.gc();
				System.runFinalization();
				
				try {
					Thread.currentThread().sleep(200);
				} catch (Throwable t) {
				}
			}
			
			// note that enterBasicTxn will not duplicate an existing transaction
			CurrencyType defaultCurrency = this.currency;
			// Entries are parsed in the account's currency. The default is put back in the finally
			// block even when an entry throws.
			this.currency = currency;
			try {
				enterBasicTxn(account, qifTxn, txnSet, counter, existingAccount);
			} finally {
				this.currency = defaultCurrency;
			}
			line = null;
			// readTxn stopped at the '^', so the next line starts either the next entry or a
			// header.
			line = in.readLine();
		}
		
		return line;
	}
	
	/**
	 * If collapsed split removal is enabled, a transaction identified as a collapsed
	 * split is not added, and collapsed splits resulting from it are removed.
	 * The transaction is then matched against existing ones to drop duplicates,
	 * and stored if any splits remain.
	 */
	private void eliminateDuplicatesAndAddTxn(ParentTxn txn, boolean possibleDuplicate, TxnSet txnSet) {
		// When enabled, a collapsed split is rejected before any matching, and collapsed splits
		// that resulted from this transaction are removed.
		if( doCollapsedSplitsRemoval ) {
			if( CollapsedSplitsIdentifier.isCollapsedSplit( txn ) ) {
				System.err.println( "Collapsed Split Identified. This transaction will not be added." );
				System.err.println( txn );
				return;
			}
			CollapsedSplitsIdentifier.removeResultingCollapsedSplitsFor( txn );
		}		
				
		// matched transactions are removed from the set so they are not matched again
		int dateInt = txn.getDateInt();
		
		// One flag per split as the transaction stood on entry. A set flag means that split has
		// already matched an existing transaction.
		boolean[] splitMatches = new boolean[txn.getSplitCount()];
		for(int i = 0; i < splitMatches.length; i++) {
			splitMatches[i] = false;
		}
		
		// eliminate duplicates
		
		TxnSet matchSet = new TxnSet();
		// Only entries with a bracketed transfer category are matched. The first pool holds this
		// account's existing splits on the same date, which are the halves of transfers already
		// recorded from another account.
		if(possibleDuplicate && txnSet != null) {
			// reduced the set to do the match against.
			for(AbstractTxn dtxn : txnSet) {
				if(dateInt == dtxn.getDateInt() && dtxn.getClass() == SplitTxn.class) {
					matchSet.addTxn(dtxn);
				}
			}
			
			// Import mode 1 reaches here only from investment entries, because bank entries in
			// that mode are queued as downloaded instead.
			if(importMode == 1) {
				if(splitMatches.length <= 1) {
					// possible merge to do...
					
					Account theOtherAccount = txn.getOtherTxn(0).getAccount();
					
					// With at most one split, a whole-transaction match from matchTransaction
					// takes the existing transaction out of the pool and drops the imported split,
					// so the split is not recorded twice.
					AbstractTxn txn2Match = matchTransaction(txnSet, txn, txn.getAccount());
					if(txn2Match != null) {
						splitMatches[0] = true;
						txnSet.removeTxn(txn2Match);
						txn.removeSplit(0);
					}
				} else {
					// With several splits, the pool is rebuilt from existing parent transactions
					// whose day difference lies strictly inside the windows. With windows of 90
					// and 2, differences from -1 to 89 pass.
					matchSet.removeAllTxns();
					int txnDate = txn.getDateInt();
					for (AbstractTxn dtxn : txnSet) {
						int daysBetween = Util.calculateDaysBetween(dtxn
								.getDateInt(), txnDate);
						if (dtxn.getClass() != SplitTxn.class
								&& daysBetween < earlyDateMatchWindow
								&& daysBetween > -lateDateMatchWindow) {
							matchSet.addTxn(dtxn);
						}
					}
					for(int i = matchSet.getSize() - 1; i >= 0; i--) {
						AbstractTxn dtxn = matchSet.getTxnAt(i);
						// An existing parent with at most one split is deleted from the book when
						// it transfers to an imported split's account for that split's amount. The
						// imported split stays and carries the transfer from this side.
						if(dtxn.getParentTxn().getSplitCount() <= 1) {
							for(int s = 0; s < txn.getSplitCount(); s++) {
								if(!splitMatches[s]) {
									SplitTxn split = txn.getSplit(s);
									if(dtxn.isTransferTo(split.getAccount())) {
										if(dtxn.getValue() == split.getParentAmount()) {
											// then merge
											book.getTransactionSet().removeTxn(dtxn.getParentTxn());
											txnSet.removeTxn(dtxn);
											splitMatches[s] = true;
										}
									}
								}
							}
						}
					}
				}
			}
			
			// match against existing single-split transfers on the same date
			if(txn.getSplitCount() == 1) {
				// A single imported split matches a same-day existing split in this account that
				// transfers to the same other account. Either the existing split's value must
				// equal the imported transaction's, or its parent's value must equal the imported
				// split's. The existing split takes the imported status, the imported split is
				// removed, and only the first match counts.
				AbstractTxn otherTxn = txn.getOtherTxn(0);
				Account otherAcct = otherTxn.getAccount();
				for(int i = matchSet.getSize() - 1; i >= 0; i--) {
					AbstractTxn dtxn = (AbstractTxn)matchSet.getTxnAt(i);
					if(dtxn instanceof ParentTxn || 
					   (dtxn.getParentTxn().getValue() != otherTxn.getValue() &&
					    dtxn.getValue() != txn.getValue()))
						continue;
						
					if(dtxn.isTransferTo(otherAcct)) {
						splitMatches[0] = true;
						txnSet.removeTxn(dtxn);
						dtxn.setStatus(txn.getOtherTxn(0).getStatus()); // transfer status
						txn.removeSplit(0);
						break;
					}
				}
			} else if(txn.getSplitCount() > 1) {
				// With several splits, an existing same-day split whose parent has one split is
				// compared with each unmatched imported split. When that parent's account and
				// amount match the imported split, the split takes the existing status and the
				// existing parent is deleted.
				for(int i = matchSet.getSize() - 1; i >= 0; i--) {
					AbstractTxn dtxn = (AbstractTxn)matchSet.getTxnAt(i);
					if(dtxn instanceof ParentTxn || dtxn.getParentTxn().getSplitCount() > 1)
						continue;
					
					for(int s = 0; s < txn.getSplitCount(); s++) {
						if(!splitMatches[s]) {
							SplitTxn split = txn.getSplit(s);
							if(dtxn.getParentTxn().getAccount() == split.getAccount()) {
								if(dtxn.getValue() == split.getParentAmount()) {
									// then merge
									split.setStatus(dtxn.getOtherTxn(0).getStatus());
									book.getTransactionSet().removeTxn(dtxn.getParentTxn());
									txnSet.removeTxn(dtxn);
									splitMatches[s] = true;
								}
							}
						}
					}
				}
			}
		}
		
		// now we have no duplicates, but we might have leftover splits
		if(txn.getSplitCount() > 0) {
			// A transaction whose every split was matched is not saved, and the existing record
			// stands for it.
			txn.syncItem();
		}
	}
	
	/**
	 * Imports one investment register section. The account is the import target when it is an
	 * investment account, and the target is then cleared. Otherwise it is the last listed
	 * investment account, or else a new investment account named accountName. Entries go through
	 * enterInvestTxn, or through enterBasicTxn after an !InvstBnk line until a !Type:Invst line.
	 * The line ending the section is returned.
	 */
	private String readInvstRegister(String accountName, BufferedReader in, String firstLine) throws Exception {
		
		boolean existingAccount = true;
		Account account = null;
		
		if(accountToImportTo != null &&
		   accountToImportTo.getAccountType() == Account.AccountType.INVESTMENT) {
			// then we've been told to import to a central account
			account = accountToImportTo;
			// The currency field keeps this account's currency for the rest of the import, and
			// enterInvestTxn parses amounts with that field.
			currency = account.getCurrencyType();
			accountToImportTo = null;
		} else if(lastAccountRead != null && 
			lastAccountRead.getAccountType() == Account.AccountType.INVESTMENT) {
				// use this account...
				account = lastAccountRead;
				lastAccountRead = null;	
		}
			
		if(account == null) {
			existingAccount = false;
			account = Legacy.makeInvestmentAccount(book,
			      accountName, -1, currency, null, null, rootAccount, 0);
			account.syncItem();
		}
		
		if(DEBUG) System.err.println("reading investment transactions into '" + account + "'");
		
		CurrencyType currency = account.getCurrencyType();
		
		TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(account);
		AccountUtil.sortTransactions(txnSet, 0);
		

		TxnEntry qifTxn = null;
		String line = (firstLine != null ? firstLine : in.readLine());
		
		int counter = 0;
		boolean bankTxnMode = false;
		while((qifTxn = readTxn(in, line)) != null) {
			// The same collection pause as the bank reader, every 200 entries. The first entry
			// reaches enterInvestTxn with counter 1, which the XIn start-balance rule tests.
			if(DO_GC && counter++%200==0) {
				System.gc();
				System.runFinalization();
				
				try {
					Thread.currentThread().sleep(200);
				} catch (Throwable t) {
				}
			}
			if(DEBUG) System.err.println("Read QIF Txn: " + qifTxn);
			ParentTxn txn = null;
			if(bankTxnMode) {
				// The flag passed is true only when the account was created in this call.
				txn = enterBasicTxn(account, qifTxn, txnSet, counter, !existingAccount);
			} else {
				txn = enterInvestTxn(account, qifTxn, txnSet, counter, !existingAccount);
			}
			if(DEBUG && txn != null) {
				System.err.println("found invst txn: " + qifTxn);
				System.err.println("    -> " + txn);
			}
			
			line = in.readLine();
			// These two headers switch the entry kind and are consumed here. Any other '!' line
			// makes readTxn return null and ends the section.
			if(line != null && line.equalsIgnoreCase("!InvstBnk")) {
				bankTxnMode = true;
				line = in.readLine();
				continue;
			} else if(line != null && line.equalsIgnoreCase("!Type:Invst")) {
				bankTxnMode = false;
				line = in.readLine();
				continue;
			}
		}
		
		// Sorts sub-accounts, including security accounts created during the section.
		if(account != null) account.sortAccounts();
		return line;
	}
	
	/**
	 * Builds a ParentTxn from a bank-style entry: T amount, D date, C status, N check number, P
	 * payee, M memo, and either an L category or S, $ and E records for a split entry. A bracketed
	 * category marks a transfer and a possible duplicate. The transaction is returned whether or
	 * not it was stored.
	 */
	private ParentTxn enterBasicTxn(
			Account account, TxnEntry qifTxn, TxnSet txnSet, int counter, boolean newAccount) throws Exception {
		
		boolean possibleDuplicate = false;
		
		long amount = qifTxn.getAmount("T", this.currency);
		int dateInt = qifTxn.getDateInt("D");
		
		byte status = qifTxn.getStatus("C");
		String payee = qifTxn.getRecord("P");
		String categoryStr = qifTxn.getAccount("L");
		
		String classStr = qifTxn.getClass("L");
		if(qifTxn.hasRecord("L") && !qifTxn.hasRecord("P")) {
			payee = categoryStr;
		}
		
		Account category = null;
		double rate = 1.0;
		
		// parse information from ledger
		ParentTxn txn = ParentTxn.makeParentTxn(book, dateInt, dateInt,
			Util.convertIntDateToLong(dateInt).getTime() + counter,
			qifTxn.getRecord("N"),
			account, qifTxn.getRecord("P"), qifTxn.getRecord("M"), -1,
			qifTxn.getStatus("C"));

		// Tags the transaction with the run's session ID.
		txn.setParameter("qif_sn", sessionID);

		// Without splits the whole amount goes to one category. "[Savings]" becomes a transfer to
		// a BANK account named Savings. Otherwise a negative amount picks an EXPENSE category and
		// any other amount an INCOME one, so "T-45.00" with "LGroceries" books to the expense
		// Groceries.
		if(qifTxn.getNumSplits() <= 0) {
			boolean isTransfer = false;
			if(categoryStr.startsWith("[") && categoryStr.endsWith("]")) {
				categoryStr = categoryStr.substring(1, categoryStr.length()-1).trim();
				possibleDuplicate = true;
				isTransfer = true;
			}
			
			// Lenient matching finds a same-named account of any type. Passing the register's UUID
			// makes a category named like the register itself resolve to a separate name with X
			// appended.
			Account acct = addNewAccount(categoryStr, this.currency, rootAccount, "",
					isTransfer ? Account.AccountType.BANK : (amount < 0 ? Account.AccountType.EXPENSE : Account.AccountType.INCOME), 
					true, account.getUUID());
			CurrencyType secondaryCurrency = acct.getCurrencyType();
			category = acct;
			
			// Rate on the entry date between the entry currency and the category's currency.
			rate = CurrencyUtil.getRawRate(this.currency, secondaryCurrency, dateInt);
			SplitTxn split = SplitTxn.makeSplitTxn(
					txn, amount, rate, category,
					qifTxn.getRecord("P"), -1, qifTxn.getStatus("C"));
			txn.addSplit(split);
			
			String txnTag = null;
			if(classStr != null && classStr.trim().length() > 0) {
				classStr = classStr.trim();
			}
			
			// A class after '/' becomes the split's keyword, so "LFood/Business" stores the
			// keyword "Business".
			if(classStr != null)
				split.setKeywords(Arrays.asList(new String[]{ classStr }));

		} else {
			// Each S record opens a split, whose amount comes from $ and whose memo comes from E.
			long splitTotalVal = 0;
			for(int i = 0; i < qifTxn.getNumSplits(); i++) {
				TxnEntry split = qifTxn.getSplit(i);
				long splitAmount = split.getAmount("$", currency);
				splitTotalVal += splitAmount;
				
				boolean isTransfer = false;
				String splitCategory = split.getAccount("S");
				String splitClass = split.getClass("S");
				
				// now determine if this is a transfer or a regular account
				if(splitCategory.startsWith("[") && splitCategory.endsWith("]")) {
					splitCategory = splitCategory.substring(1, splitCategory.length()-1).trim();
					isTransfer = true;
					possibleDuplicate = true;
				} 
				
				Account splitAcct = addNewAccount(splitCategory, this.currency, rootAccount, "",
						isTransfer ? Account.AccountType.BANK : (splitAmount < 0 ? Account.AccountType.EXPENSE : Account.AccountType.INCOME), 
						true, account.getUUID());

				CurrencyType secondaryCurrency = splitAcct.getCurrencyType();
				double srate = CurrencyUtil.getRawRate(this.currency, secondaryCurrency, dateInt);
				
				SplitTxn splitTxn = SplitTxn.makeSplitTxn(
						txn, splitAmount, srate, splitAcct,
						split.getRecord("E"), // memo field
						-1, status);
				
				txn.addSplit(splitTxn);
				
				if(splitClass != null && splitClass.trim().length() > 0) {
					splitTxn.setKeywords(Arrays.asList(new String[]{ splitClass.trim() }));
				}
			}
			
			// When T is nonzero and the splits do not add up to it, the difference goes to a
			// balancing split. For example, T of -100 with splits of -60 and -30 adds -10 to an
			// EXPENSE account with an empty name.
			if(amount != 0 && splitTotalVal != amount) {
				long adjustAmount = amount - splitTotalVal;
				
				Account adjustAcct = addNewAccount("", this.currency, rootAccount, "",
						adjustAmount < 0 ? Account.AccountType.EXPENSE : Account.AccountType.INCOME,
						true, account.getUUID());
				
				CurrencyType adjustCurrency = adjustAcct.getCurrencyType();
				double adjustRate = CurrencyUtil.getRawRate(this.currency, adjustCurrency, rate);
				
				txn.addSplit(SplitTxn.makeSplitTxn(txn, adjustAmount, adjustRate, adjustAcct, "", -1, status));
			}
		}
		
		if(DEBUG) {
			System.err.println("found txn: " + qifTxn);
			System.err.println("    -> " + txn);
		}
		
		if(!accountsOnly) {
			if(importMode == 1) {
				// In mode 1 the entry becomes a downloaded item on the account, keyed by the
				// entry's canonical form, and the ParentTxn itself is not saved. The account is
				// recorded for getUpdatedAccounts.
				OnlineTxnList olTxnList = account.getDownloadedTxns();
				OnlineTxn olTxn = olTxnList.newTxn();
				olTxn.setFIID("qif");
				olTxn.setProtocolType(2);
				olTxn.setFITxnId(getTxnID(qifTxn));
				olTxn.setDateInitiatedInt(txn.getDateInt());
				olTxn.setDatePostedInt(txn.getDateInt());
				olTxn.setDateAvailableInt(txn.getDateInt());
				olTxn.setAmount(txn.getValue());
				olTxn.setCheckNum(txn.getCheckNumber());
				olTxn.setMemo(txn.getMemo());
				olTxn.setName(txn.getDescription());
				// Identical entries give the same ID, and duplicate IDs are allowed for them.
				olTxn.setAllowDuplicateIDs(true);
				olTxnList.addNewTxn(olTxn);
				
				if(DEBUG) System.err.println(">>>> added QIF txn: " + olTxn);
				
				setAccountWasUpdated(account);
			} else {
				eliminateDuplicatesAndAddTxn(txn, possibleDuplicate, txnSet);
			}
		}
		
		return txn;
	}
	
	private ParentTxn enterInvestTxn(
			Account account, TxnEntry qifTxn, TxnSet txnSet, int counter, boolean newAccount) throws Exception {

		int dateInt = qifTxn.getDateInt("D");
		
		String categoryStr = qifTxn.getAccount("L");
		String actionStr = qifTxn.getRecord("N");
		String memoStr = qifTxn.getRecord("P");
		String securityStr = qifTxn.getRecord("Y");
		String descStr = qifTxn.getRecord("M");

		double price = qifTxn.getRate("I");
		// A missing quantity reads as 0.
		double qty = qifTxn.getRate("Q", 0);
		long commission = qifTxn.getAmount("O", currency);
		long amount = qifTxn.getAmount("$", currency);
		// $ holds the amount, and T is used only when $ is absent or zero.
		if(amount == 0) {
			amount = qifTxn.getAmount("T", currency);
		}
		byte status = qifTxn.getStatus("C");
		boolean isTransfer = false;
		boolean possibleDuplicate = false;
		
		boolean hasBrackets = false;
		// Brackets mark a transfer and make the entry a candidate for duplicate matching.
		if(categoryStr.startsWith("[") && categoryStr.endsWith("]")) {
			categoryStr = categoryStr.substring(1, categoryStr.length()-1).trim();
			possibleDuplicate = true;
			hasBrackets = true;
		}
		
		// incomeStr names the income or expense category. isXfr adds a transfer split to
		// categoryStr with type xfrAcctType, and hasSecurity adds a security split.
		// securityHasNoShares zeroes that split's amount and shares, and hasPrice records a price
		// snapshot.
		String incomeStr = "";
		boolean isXfr = false;
		boolean isSharesOut = false;
		boolean isSharesIn = false;
		boolean isBuyXfr = false;
		boolean isSellXfr = false;
		boolean isIncome = false;
		boolean isExpense = false;
		
		boolean hasSecurity = true;
		boolean hasPrice = true;
		Account.AccountType xfrAcctType = Account.AccountType.BANK;
		boolean securityHasNoShares = false;
		String transferType = null;
		
		// Buy negates amount and quantity, so $1000 and Q10 become -1000 and -10.
		if(actionStr.equals("Buy")) {
			amount = -amount;
			qty = -qty;
			transferType = "xfrtp_buysell";
		} else if(actionStr.equals("Sell")) {
			transferType = "xfrtp_buysell";
		} else if(actionStr.equals("BuyX")) {
			amount = -amount;
			qty = -qty;
			
			// A BuyX that transfers from this same account is booked as shares coming in from an
			// income account named after the security.
			if(hasBrackets &&
			   categoryStr.equals(account.getAccountName())) {
				xfrAcctType = Account.AccountType.INCOME;
				categoryStr = securityStr + " " + resources.getString("sec_shares_in");
			}
			isXfr = true;
			isBuyXfr = true;
			
			transferType = "xfrtp_buysellxfr";
		} else if(actionStr.equals("SellX")) {
			isSellXfr = true;
			isXfr = true;
			
			transferType = "xfrtp_buysellxfr";
		} else if(actionStr.equals("XOut")) {
			amount = -amount;
			qty = -qty;
			
			isXfr = true;
			if(!memoStr.equals(""))
				securityStr = memoStr;

			transferType = "xfrtp_bank";
			hasSecurity = false;
		} else if(actionStr.equals("XIn")) {
			// An "Opening Balance" XIn sets the start balance and takes the category as the
			// account name, and no transaction is made.
			if(memoStr.equals("Opening Balance")) {
				account.setStartBalance(amount);
				
				if(categoryStr.trim().length() > 0) {
					account.setAccountName(categoryStr);
				}
				return null;
			}
			
			// single txn where security is blank, category has brackets
			if(counter == 1 && hasBrackets && newAccount) {
				Account nameCheck = rootAccount.getAccountByName(categoryStr);
				if(nameCheck == null) {
					account.setStartBalance(amount);
					account.setAccountName(categoryStr);
					return null;
				} else if(nameCheck.getAccountType() == Account.AccountType.BANK ||
						  nameCheck.getAccountType() == Account.AccountType.CREDIT_CARD ||
						  nameCheck.getAccountType() == Account.AccountType.INVESTMENT) {
					// do nothing
				} else {
					account.setStartBalance(amount);
					account.setAccountName(categoryStr);
					return null;
				}
			}
			
			isXfr = true;
			transferType = "xfrtp_bank";
			hasSecurity = false;
		} else if(actionStr.equals("DivX")) {
			amount = -amount;
			qty = -qty;
			isXfr = true;
			isIncome = true;
			hasPrice = qifTxn.hasRecord("I");
			incomeStr = resources.getString("div_inc");
			securityHasNoShares = true;

			transferType = "xfrtp_dividendxfr";
			xfrAcctType = Account.AccountType.BANK;
		} else if(actionStr.equals("Div") || actionStr.equals("RtrnCap")) {
			amount = -amount;
			qty = -qty;
			isIncome = true;
			hasPrice = qifTxn.hasRecord("I");
			incomeStr = resources.getString("div_inc");
			securityHasNoShares = true;
			
			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("CGLongX")) {
			// Capital gain actions force negative values, so an amount of 200 or -200 both become
			// -200.
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isXfr = true;
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("LT_cap_gains");
			securityHasNoShares = true;

			transferType = "xfrtp_dividendxfr";
			xfrAcctType = Account.AccountType.BANK;
		} else if(actionStr.equals("CGLong")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("LT_cap_gains");
			securityHasNoShares = true;
			
			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("CGMidX")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isXfr = true;
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("MT_cap_gains");
			securityHasNoShares = true;

			transferType = "xfrtp_dividendxfr";
			xfrAcctType = Account.AccountType.BANK;
		} else if(actionStr.equals("CGMid")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("MT_cap_gains");
			securityHasNoShares = true;

			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("CGShortX")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isXfr = true;
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("ST_cap_gains");
			securityHasNoShares = true;
			
			transferType = "xfrtp_dividendxfr";
			xfrAcctType = Account.AccountType.BANK;
		} else if(actionStr.equals("CGShort")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("ST_cap_gains");
			securityHasNoShares = true;

			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("ReinvDiv")) {
			// Reinvest actions keep the security's shares and price, so the security split carries
			// the bought shares.
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			incomeStr = resources.getString("div_inc");
			
			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("ReinvInt")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			incomeStr = resources.getString("int_inc");
			
			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("ReinvLg")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			incomeStr = resources.getString("LT_cap_gains");
			
			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("ReinvMd")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			incomeStr = resources.getString("MT_cap_gains");
			
			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("ReinvSh")) {
			amount = -Math.abs(amount);
			qty = -Math.abs(qty);
			isIncome = true;
			incomeStr = resources.getString("ST_cap_gains");
			
			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("ShrsIn") || actionStr.equals("AktZu")) {
			// Shares coming in without cash are valued against an income account named after the
			// category, or after the security when the category is blank. A missing price counts
			// as 1.
			hasPrice = false;
			qty = -qty;
			isSharesIn = true;
			isXfr = true;
			
			if(price == 0)
				price = 1;
			
			transferType = "xfrtp_buysellxfr";
			xfrAcctType = Account.AccountType.INCOME;
			if(categoryStr.trim().length() <= 0) categoryStr = securityStr;
		} else if(actionStr.equals("ShrsOut")) {
			hasPrice = false;
			isXfr = true;
			isSharesOut = true;

			transferType = "xfrtp_buysellxfr";
			// Shares going out are valued against an expense account instead.
			xfrAcctType = Account.AccountType.EXPENSE;
			if(categoryStr.trim().length() <= 0) categoryStr = securityStr;
		} else if(actionStr.equals("IntIncX")) {
			amount = -amount;
			qty = -qty;
			isXfr = true;
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("int_inc");
			securityHasNoShares = true;

			transferType = "xfrtp_dividend";
			xfrAcctType = Account.AccountType.BANK;
		} else if(actionStr.equals("IntInc")) {
			amount = -amount;
			qty = -qty;
			isIncome = true;
			hasPrice = false;
			incomeStr = resources.getString("int_inc");
			securityHasNoShares = true;

			transferType = "xfrtp_dividend";
		} else if(actionStr.equals("MiscInc")) { 
			if(!securityStr.equals("")) {
				amount = -amount;
				qty = -qty;
				isIncome = true;
				
				if(!categoryStr.equals("")) {
					// The text up to and including the first underscore is dropped, so "Fee_Bonus"
					// names the category "Bonus".
					int index = categoryStr.indexOf('_');
					if(index >= 0) {
						// strip up to underscore, quicken workaround logic
						categoryStr = categoryStr.substring(index + 1);
					}
					
					incomeStr = categoryStr;
				} else {
					incomeStr = resources.getString("misc_inc");
				}
				
				securityHasNoShares = true;
				hasPrice = false;
				
				transferType = "xfrtp_miscincexp";
			} else {
				// Without a security, MiscInc is an income entry from the category with no
				// security split.
				amount = -amount;
				qty = -qty;
				isIncome = true;
				hasSecurity = false;
				hasPrice = false;
				incomeStr = categoryStr;
				
				transferType = "xfrtp_bank";
			}
		} else if(actionStr.equals("MargInt")) {
			// Margin interest is an expense named by the category, with no security split.
			isExpense = true;
			hasSecurity = false;
			hasPrice = false;
			incomeStr = categoryStr;

			transferType = "xfrtp_bank";
		} else if(actionStr.equals("MiscExp")) {
			if(!securityStr.equals("")) {
				isExpense = true;
				
				if(!categoryStr.equals("")) {
					int index = categoryStr.indexOf('_');
					if(index >= 0) {
						// strip up to underscore, quicken workaround logic
						categoryStr = categoryStr.substring(index + 1);
					}
					
					incomeStr = categoryStr;
				} else {
					incomeStr = resources.getString("misc_exp");
				}
				
				securityHasNoShares = true;
				hasPrice = false;
				transferType = "xfrtp_miscincexp";
			} else {
				isExpense = true;
				hasSecurity = false;
				hasPrice = false;
				incomeStr = categoryStr;

				transferType = "xfrtp_bank";
			}
		} else if(actionStr.equals("StkSplit")) {
			// Only a stock split naming a security is recorded, and in either case no transaction
			// results.
			if (securityStr != null && securityStr.trim().length() > 0 )
				addStockSplitInt(account, securityStr, dateInt, price, qty);
			return null;
		} else {
			// Any other action is treated as a cash transfer to the category with no security
			// split.
			isXfr = true;
			hasSecurity = false;
			transferType = "xfrtp_bank";
		}

		// The payee falls back from memo to description to a single space.
		String payeeField = memoStr;
		if (payeeField.length() <= 0 ) payeeField = descStr;
		if (payeeField.length() <= 0 ) payeeField = " ";
		// The action string goes in the argument position that enterBasicTxn fills with the N
		// record. Memo and description are joined by a newline.
		ParentTxn txn = ParentTxn.makeParentTxn(book, dateInt, dateInt,
				Util.convertIntDateToLong(dateInt).getTime() + counter, actionStr, 
				account, payeeField, (memoStr+"\n"+descStr).trim(), -1, status);
		// The raw action is kept as a parameter next to the session ID.
		txn.setParameter("qif_invst_action", actionStr);
		txn.setParameter("qif_sn", sessionID);
		if (transferType != null) {
		  txn.setTransferType(transferType);
		}
		
		// now create and commit splits...	
		if(commission != 0) {
			// The commission goes to the expense account named by setCommissionAcctStr, at rate
			// 1.0 and with the opposite sign.
			Account commissionAcct = addNewAccount(commissionStr, currency, rootAccount, "", Account.AccountType.EXPENSE, false, account.getUUID());
			SplitTxn split = SplitTxn.makeSplitTxn(txn, -commission, 
					1.0, commissionAcct, "", -1, status);
			txn.addSplit(split);
			TxnUtil.setCommissionPart(split);
		}
		
		if(isIncome) {
			Account incAccount = addNewAccount(incomeStr, currency, rootAccount, "", 
					Account.AccountType.INCOME, false, account.getUUID());
			CurrencyType incCurrency = incAccount.getCurrencyType();
			// Rates here take no date, unlike the rates in enterBasicTxn.
			double incRate = CurrencyUtil.getRawRate(currency, incCurrency);
			SplitTxn split = SplitTxn.makeSplitTxn(
					txn, -amount, incRate, incAccount, 
					(actionStr + " " + securityStr + " " + memoStr + " " + descStr).trim(), -1, status);
			txn.addSplit(split);
			TxnUtil.setIncomePart(split);
		}

		if(isExpense) {
			Account expAccount = addNewAccount(incomeStr, currency, rootAccount, "", 
					Account.AccountType.EXPENSE, false, account.getUUID());
			CurrencyType expCurrency = expAccount.getCurrencyType();
			double expRate = CurrencyUtil.getRawRate(currency, expCurrency);
			SplitTxn split = SplitTxn.makeSplitTxn(
					txn, -amount, expRate, expAccount,
					(actionStr + " " + securityStr + " " + memoStr + " " + descStr).trim(), -1, status);
			txn.addSplit(split);
			TxnUtil.setExpensePart(split);
		}

		if(isXfr) {
			if(DEBUG) System.err.println(">>>>transferring " + amount);
			
			Account xfrAcct = addNewAccount(categoryStr, currency, rootAccount,
					"", xfrAcctType, true, account.getUUID());
			CurrencyType xfrCurrency = xfrAcct.getCurrencyType();
			
			int multiplier = 1;
			if(isSharesOut || isSharesIn) {
				// For share transfers, the value is price times quantity scaled to the transfer
				// currency. Price 12.5, quantity 10 and 2 decimal places give 12500.
				amount = (long)Math.round(price * (qty * Math.pow(10, xfrCurrency.getDecimalPlaces())));
				multiplier = -1;
			} else if(isSellXfr || isBuyXfr) {
				// Share transfers and buy/sell transfers flip the sign of the transfer split.
				multiplier = -1;
			}
			
			double xfrRate = CurrencyUtil.getRawRate(currency, xfrCurrency);
			SplitTxn split = SplitTxn.makeSplitTxn(
					txn, amount * multiplier, xfrRate, xfrAcct, 
					memoStr.trim(), -1, status);
			txn.addSplit(split);
			TxnUtil.setXfrPart(split);
		}
		
		if(hasSecurity) {
			Account securityAcct = addSecurityAccount(account, securityStr, price);
			CurrencyType secCurr = securityAcct.getCurrencyType();
			
			// A zero price becomes 0.0001, so the inverse below stays finite.
			if(price == 0) price = 0.0001;
			
			if(isSharesOut) {
				// ShrsOut recomputes the amount using the difference between the security's and
				// the account currency's decimal places.
				amount = (long)Math.round(price * (qty * Math.pow(10, secCurr.getDecimalPlaces() - currency.getDecimalPlaces())));
			}
			
			if(price == 0) {
				price = CurrencyUtil.getRawRate(secCurr, currency);
			} else {
				// The price is turned into a rate from the security to the account currency
				// through its inverse.
				price = CurrencyUtil.getRawRate(secCurr, currency, 1 / price);
			}
			
			// Commission is folded into the amount that the security split records.
			amount += commission;
			long numShares = secCurr.getLongValue(qty);
			
			// make the sign of the share count agree with the amount
			if(amount < 0 && numShares > 0 || amount > 0 && numShares < 0) {
				// The share count takes the sign of the amount, so an amount of -1000 with 10
				// shares gives -10 shares.
				numShares = -numShares;
			}
			
			// Income-only actions still add a security split with zero amount and shares, which
			// ties the income to the security.
			if(securityHasNoShares) {
				amount = 0;
				numShares = 0;
			}
			
			SplitTxn split = SplitTxn.makeSplitTxn(
				txn, -amount, -numShares, price, securityAcct, securityStr, -1, status);
			txn.addSplit(split);
			TxnUtil.setSecurityPart(split);
			
			if(hasPrice) {
				if(price != 0) {
					long longDate = Util.convertIntDateToLong(dateInt).getTime();
					// The price is rescaled by the decimal-place difference before it is stored.
					price *= Math.pow(10, currency.getDecimalPlaces() - secCurr.getDecimalPlaces());
					
					// quick and dirty hack to keep track of the most recent price on this currency.
					if(secCurr.getLongParameter("price_date", 0L) < longDate) {
						secCurr.setUserRate(price);
						secCurr.setParameter("price_date", longDate);
					}
					
					secCurr.setSnapshotInt(dateInt, price).syncItem();
				}
			}
			
			// A dividend-type entry that still moves money or shares, such as ReinvDiv, is flagged
			// as a reinvestment.
			if (transferType.equals("xfrtp_dividend") || transferType.equals("xfrtp_dividendxfr")) {
				if (amount != 0 || numShares != 0) txn.setParameter("reinvest", true);
			}
		}
		
		// Stored in every import mode, unless only accounts are wanted.
		if(!accountsOnly) eliminateDuplicatesAndAddTxn(txn, possibleDuplicate, txnSet);
		
		return txn;
	}
	
	/**
	 * Registers securities as "^ticker" currencies. No account is created here; that happens when
	 * transactions reference the security. A "Market Index" entry is skipped and the rest of the
	 * section is read.
	 */
	private String readSecurityRegister(BufferedReader in) throws Exception {
		// The loop ends when readTxn meets a '!' or '^' line at the start of an entry, or end of
		// file, and that line is returned.
		TxnEntry qifTxn = null;
		String line = in.readLine();
		
		while((qifTxn = readTxn(in, line)) != null) {
			String nameStr = qifTxn.getRecord("N");
			String tickerStr = qifTxn.getRecord("S");
			String typeStr = qifTxn.getRecord("T");
			
			// market indexes don't really count as securities
			if(typeStr.equals("Market Index")) {
				// Entries typed "Market Index" are skipped.
				line = in.readLine();
				continue;
			}
			
			// See if we have a currency with the matching ticker symbol
			boolean hasCurrency = false;
			// A ticker is matched exactly, then with a leading '^'. After that it is compared with
			// currency names, ignoring case, on either the ticker or the security name.
			if(!tickerStr.equals("")) {
				CurrencyType ctype = currencyTable.getCurrencyByTickerSymbol(tickerStr);
				if(ctype == null) ctype = currencyTable.getCurrencyByTickerSymbol("^"+tickerStr);
				if(ctype == null) {
					for(CurrencyType curr : currencyTable) {
						if(curr.getName().equalsIgnoreCase(tickerStr) || curr.getName().equalsIgnoreCase(nameStr)) {
							ctype = curr;
							break;
						}
					}
				}
				
				if(ctype != null) {
					hasCurrency = true;
				}
			} else {
				// Without a ticker, only an exact name match counts.
				CurrencyType ctype = currencyTable.getCurrencyByName(nameStr);
				if(ctype != null) {
					hasCurrency = true;
				}
			}
			
			// if we haven't been able to find a matching currency, add a new currency.
			// we will not create a second account!!! add that only when transactions
			// are read.
			if(!hasCurrency) {
				// we prepend ^ to signify that it's a "security" currency and not a "real" currency
				CurrencyType newCurr = Legacy.makeCurrencyType(-1, "^"+tickerStr, nameStr,
					100, 4, "", tickerStr + resources.getString("sec_shares"),
					tickerStr, Util.getStrippedDateInt(), CurrencyType.Type.SECURITY, 
					currencyTable);
				
				// The new currency joins the table. Its sec_type parameter is later read by
				// addSecurityAccount to choose the bond, CD, mutual fund or default security type.
				currencyTable.addCurrencyType(newCurr);
				
				// used for determining what type of security account to make
				newCurr.setParameter("sec_type", typeStr);
			}
			
			line = in.readLine();
		}
		
		return line;
	}
	
	
	private static SplitTxn[] matchSplits = new SplitTxn[15];
	private static long[] splitAmts = new long[15];
	
	private static final void matchSplits(ParentTxn txn, TxnSet txnSet) {
		Account account = txn.getAccount();
		int dt = txn.getDateInt();
		
		int splitCount = txn.getSplitCount();
		if(matchSplits.length < txn.getSplitCount()) {
			matchSplits = new SplitTxn[splitCount + 5];
			splitAmts = new long[matchSplits.length];
		}
		
		for(int i = splitCount - 1; i >= 0; i--) {
			matchSplits[i] = txn.getSplit(i);
			splitAmts[i] = matchSplits[i].getParentAmount();
		}

		TxnSet allTxns = account.getBook().getTransactionSet().getAllTxns();
		for(AbstractTxn atxn : allTxns) {
			if(atxn.getDateInt() != dt || 
				atxn.getAccount() != account ||
				atxn.getParentTxn().getSplitCount() != 1 ||
				atxn.getClass() != SplitTxn.class) continue;

			for(int i = splitAmts.length - 1; i >= 0; i--) {
				if(atxn.getValue() == -splitAmts[i] &&
					atxn.getParentTxn().getAccount() == matchSplits[i].getAccount()) {
					matchSplits[i].setStatus(atxn.getStatus());
					account.getBook().getTransactionSet().removeTxn(atxn.getParentTxn());
					return;
				}
			}
		}
	}
	
	/**
	 * Reused buffer, cleared at the start of every matchTransaction call.
	 */
	private final TxnSet candidates = new TxnSet();
	/**
	 * Finds one existing transaction in txnSet that matches txn2Match, removes it from the set and
	 * returns it, or returns null. A purely numeric check number must match exactly within the
	 * date window, with no value check. Otherwise candidates in the window are filtered to equal
	 * value and the first is taken. An existing parent with a numeric check number is never
	 * matched to a parent without one.
	 */
	private AbstractTxn matchTransaction(TxnSet txnSet, ParentTxn txn2Match, Account account) {
		if(DEBUG) System.err.println("  - filtering by checknum...");
		int txnDate = txn2Match.getDateInt();
		long value = txn2Match.getValue();
		boolean isParent = (txn2Match.getClass() == ParentTxn.class);
		
		String chNum = txn2Match.getCheckNumber().trim();
		boolean hasCheckNum = chNum.length() > 0;
		// Any non-digit makes the number non-numeric, so "1024" counts and "1024A" does not.
		for(int i = 0; i < chNum.length(); i++) {
			char ch = chNum.charAt(i);
			if(ch < '0' || ch > '9') { hasCheckNum = false; break; }
		}
		
		if(DEBUG) System.err.println("  - filtering by date, status, and check#");
		candidates.removeAllTxns();
		for(int i = 0; i < txnSet.getSize(); i++) {
			AbstractTxn txn = txnSet.getTxnAt(i);
			// only consider transactions within the date window
			int daysBetween = Util.calculateDaysBetween(txn.getDateInt(), txnDate);
			// Bounds are inclusive, so with windows of 90 and 2, day differences from -2 to 90
			// qualify.
			if(daysBetween <= earlyDateMatchWindow && 
				daysBetween >= -lateDateMatchWindow) {
				// do we have a check number
				if(hasCheckNum) {
					if(txn.getCheckNumber().trim().equals(chNum)) {
						txnSet.removeTxn(txn);
						return txn;
					}
				} else {
					// otherwise skip parent transactions that have a numeric check number
						if(txn.getClass() == ParentTxn.class && isParent) {
							String chNum2 = txn.getCheckNumber().trim();
							boolean hasCheckNum2 = chNum2.length() > 0;
							for(int j = 0; j < chNum2.length(); j++) {
								char ch = chNum2.charAt(j);
								if(ch < '0' || ch > '9') { hasCheckNum2 = false; break; }
							}
							
							if(hasCheckNum2) continue;
						}
						
						candidates.addTxn(txn);
						continue;
				}
			}
		}
		
		// A numeric check number that found no match in the loop never falls back to value
		// matching.
		if(hasCheckNum) {
			if(DEBUG) System.err.println("  - no match, because txn has a check number");
			return null;
		}
		
		// filter by value
		if(DEBUG) System.err.println("  - " + candidates.getSize() + " possible matches, filtering by value...");
		for(int i = 0; i < candidates.getSize(); i++) {
			AbstractTxn txn = candidates.getTxnAt(i);
			
			// Candidates whose value differs are removed, and the index steps back to recheck the
			// shifted slot.
			if(txn.getValue() != txn2Match.getValue()) {
				candidates.removeTxnAt(i);
				i--;
			}
		}

		// take the first remaining candidate and remove it from the set
		if(candidates.getSize() > 0) {
			AbstractTxn tmpTxn = candidates.getTxnAt(0);
			txnSet.removeTxn(tmpTxn);
			return tmpTxn;
		}

		return null;
	}
	
	/**
	 * Returns the SECURITY sub-account of parent whose name matches securityStr, ignoring case and
	 * surrounding spaces, with a blank name matching a blank one. Otherwise it finds or creates a
	 * currency keyed "^" plus the name and sets its rate to the inverse of price. It then creates
	 * a security account whose security type comes from the currency's sec_type parameter.
	 */
	private Account addSecurityAccount(Account parent, String securityStr, double price) {
		boolean noSecurityID = (securityStr == null || securityStr.trim().length() <= 0);
		
		Account secAcct = null;
		String matchStr = securityStr.trim().toUpperCase();
		for(int i = 0; i < parent.getSubAccountCount(); i++) {
			Account subAcct = parent.getSubAccount(i);
			if(subAcct.getAccountType() == Account.AccountType.SECURITY &&
				(
					(noSecurityID && subAcct.getAccountName().trim().length() <= 0) ||
					(!noSecurityID && subAcct.getAccountName().trim().equalsIgnoreCase(matchStr))
				)
			) {
				secAcct = subAcct;
				break;
			}
		}
		
		if(secAcct == null) {
			String currID = "^" + securityStr;
			// Looked up by ID first and then by name ignoring case, so a currency from the
			// security section is reused.
			CurrencyType secCurr = currencyTable.getCurrencyByIDString(currID);
			if(secCurr == null) {
				for(CurrencyType curr : currencyTable) {
					if(curr.getName().equalsIgnoreCase(securityStr)) {
						secCurr = curr;
						break;
					}
				}
			}
			
			if(secCurr == null) {
				secCurr = Legacy.makeCurrencyType(-1, currencyTable.getUniqueCurrId(currID), securityStr,
						1, 4, "", (securityStr + " " + resources.getString("sec_shares")).trim(), "",
						Util.getStrippedDateInt(), CurrencyType.Type.SECURITY, currencyTable);

				// A zero price becomes 0.0001, which gives a rate of 10000.
				if(price == 0) price = 0.0001;
				
				secCurr.setUserRate(1/price);
				currencyTable.addCurrencyType(secCurr);
			} else {
				// guarantee our unique ID
				secCurr.setIDString(currencyTable.getUniqueCurrId(currID));
				if(price == 0) price = 0.0001;
				secCurr.setUserRate(1/price);
			}
			
			secAcct = Legacy.makeAccount(book, securityStr, -1, Account.AccountType.SECURITY, secCurr, null, null, parent, 0);
			String typeString = secCurr.getParameter("sec_type");
			// Without a sec_type parameter the account counts as Stock, which maps to the default
			// type.
			if(typeString == null) typeString = "Stock";
			if(typeString.equals("Bond")) {
				secAcct.setSecurityType(SecurityType.BOND);
			} else if(typeString.equals("CD")){
				secAcct.setSecurityType(SecurityType.CD);
			} else if(typeString.equals("Mutual Fund")) {
				secAcct.setSecurityType(SecurityType.MUTUAL);
			} else {
				secAcct.setSecurityType(SecurityType.DEFAULT);
			}
				
			secAcct.syncItem();
		}
		
		return secAcct;
	}

	/**
	 * Records a stock split on the security's currency and resets its price. The ratio from the
	 * entry is divided by 10, so a quantity of 20 gives a ratio of 2. A split with the same date
	 * and ratio as an existing one is not added again. Returns true in every case.
	 */
	private boolean addStockSplitInt(Account account, String accountName, int date, double newPrice, double ratio) {
		double newRatio = ratio / 10;

		Account secAcct = addSecurityAccount(account, accountName, newPrice);
		CurrencyType secCurr = secAcct.getCurrencyType();

		for (CurrencySplit split : secCurr.getSplits()) {
			// don't add the same stock split twice
			if (split != null && split.getDateInt() == date && split.getSplitRatio() == newRatio) return true;
		}

		secCurr.addStockSplit(date, newRatio, -1, -1).syncItem();
		// set the latest price after the stock split has been entered
		if (newPrice == 0) newPrice = 0.0001;
		// convert the price to the base currency when the account uses another currency
		if (!account.getCurrencyType().equals(currencyTable.getBaseType())) {
			// When the account's currency is not the base currency, the price is multiplied by its
			// user rate against the base before it is stored as an inverse rate.
			double newRate = CurrencyTable.getUserRate(account.getCurrencyType(), currencyTable.getBaseType());
			newPrice *= newRate;
		}
		secCurr.setUserRate(1/newPrice);
		secCurr.setSnapshotInt(date, 1/newPrice);
		
		currencyTable.fireCurrencyTableModified();

		return true;
	}
	
	/**
	 * Finds or creates the account for a colon-separated path one segment per call. For
	 * "Auto:Fuel", Auto is found or made under parentAccount, then Fuel under Auto. Lenient
	 * matching accepts any type with the same name, ignoring case, while strict matching also
	 * requires accountType. Every account created along the path gets accountType. A new BANK or
	 * INVESTMENT account gets description as its bank name or description.
	 */
	private Account addNewAccount(
			String accountName, 
			CurrencyType currencyType, 
			Account parentAccount, 
			String description, 
			Account.AccountType accountType,
			boolean lenientMatch, String currAccountId) throws Exception {
		
		// A leading colon at the root is dropped, so ":Auto" means "Auto".
		if(accountName.indexOf((int)':')==0 && parentAccount.getAccountType() == Account.AccountType.ROOT) 
			accountName = accountName.substring(1);
		
		if(accountName.indexOf((int)':') < 0) {
			// default account type
			
			Account newAccount = null;
			for(int i = 0; i < parentAccount.getSubAccountCount(); i++) {
				Account subAcct = parentAccount.getSubAccount(i);
				
				// match by name, and also by type unless the match is lenient
				if((lenientMatch && subAcct.getAccountName().equalsIgnoreCase(accountName)) ||
					(subAcct.getAccountType() == accountType &&
					subAcct.getAccountName().equalsIgnoreCase(accountName))) {
					newAccount = subAcct;
					break;
				}
			}
			
			if(newAccount == null) {
				newAccount = Legacy.makeAccount(book, accountType.code(), accountName, currencyType, parentAccount);
				if(newAccount.getAccountType() == Account.AccountType.BANK) {
					newAccount.setBankName(description);
				} else if(newAccount.getAccountType() == Account.AccountType.INVESTMENT) {
					newAccount.setAccountDescription(description);
				}
				
				newAccount.syncItem();
			}

			// protect against having an account name match a category
			if(currAccountId != null) {
				// When the result is the register being imported, the name gets an X and the
				// lookup repeats as INCOME. A category "Checking" in register Checking therefore
				// resolves to "CheckingX", and a name already ending in X stops the retry.
				if(newAccount.getUUID().equals(currAccountId) && !accountName.endsWith("X"))
					return addNewAccount(accountName+"X", currencyType, parentAccount, description,
						Account.AccountType.INCOME, lenientMatch, currAccountId);
			}
				
			return newAccount;
		}
		
		String restOfAcctName = null;
		String thisAcctName = null;
		
		// consume a part of the account name
		int colIndex = accountName.indexOf((int)':');
		if(colIndex >= 0) {
			restOfAcctName = accountName.substring(colIndex+1);
			thisAcctName = accountName.substring(0, colIndex);
		} else {
			thisAcctName = accountName;
		}
				
		Account newAccount = null;
		for(int i = 0; i < parentAccount.getSubAccountCount(); i++) {
			Account subAcct = parentAccount.getSubAccount(i);
			
			// match by name, and also by type unless the match is lenient
			if((lenientMatch && subAcct.getAccountName().equalsIgnoreCase(thisAcctName)) ||
				(subAcct.getAccountType() == accountType &&
				subAcct.getAccountName().equalsIgnoreCase(thisAcctName))) {
				newAccount = subAcct;
				break;
			}
		}
		
		if(newAccount == null) {
			newAccount = Legacy.makeAccount(book, accountType.code(), thisAcctName, currencyType, parentAccount);
			if(newAccount.getAccountType() == Account.AccountType.BANK) {
				newAccount.setBankName(description);
			} else if(newAccount.getAccountType() == Account.AccountType.INVESTMENT) {
				newAccount.setAccountDescription(description);
			}
					
			newAccount.syncItem();
		}

		// Recurses with the remainder of the path under the segment just resolved.
		if(restOfAcctName != null) {
			return addNewAccount(restOfAcctName, currencyType, newAccount, description, accountType, 
				lenientMatch, currAccountId);
		}
		
		// protect against having an account name match a category
		if(currAccountId != null) {
			if(newAccount.getUUID().equals(currAccountId) && !thisAcctName.endsWith("X"))
				return addNewAccount(thisAcctName+"X", currencyType, parentAccount, description, 
						Account.AccountType.INCOME, lenientMatch, currAccountId);
		}
			
		return newAccount;
	}
	
	StringBuffer valueForKeyBuf = new StringBuffer();
	
	private String getValueForKey(String key, Vector lines) {
		valueForKeyBuf.setLength(0);
		for(int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			if(line.startsWith(key)) {
				valueForKeyBuf.append("\n");
				valueForKeyBuf.append(line);
			}
		}
		
		return valueForKeyBuf.toString();
	}
	
	/**
	 * Skips lines until one starts with '!' or, ignoring case, with TYPE:, ACCOUNT, OPTION:,
	 * AUTOSWITCH or CLEAR:, and returns that line. Returns null at end of file. The line the
	 * caller already holds is not examined.
	 */
	private String readUpToSectionStart(BufferedReader in) throws Exception {
		String line = "";
		
		while(line != null) {
			line = in.readLine();
			if(line == null) return null;
			if(line.startsWith("!") || line.toUpperCase().startsWith("TYPE:") || 
					line.toUpperCase().startsWith("ACCOUNT") || line.toUpperCase().startsWith("OPTION:") ||
					line.toUpperCase().startsWith("AUTOSWITCH") || line.toUpperCase().startsWith("CLEAR:")
			) return line;
		}
		
		return line;
	}
	
	/**
	 * Collects one entry. It returns null at once when line is null or starts with '^' or '!',
	 * which ends a section. Otherwise it feeds each non-blank line to TxnEntry.takeLine until a
	 * '^' or end of file. The '^' line is consumed, so callers read the next line themselves. An
	 * entry made only of blank lines yields null.
	 */
	TxnEntry readTxn(BufferedReader in, String line) throws Exception {
		if(line != null && (line.startsWith("^") || line.startsWith("!"))) {
			return null;
		}
		
		TxnEntry txn = null;
		while(line != null && !line.startsWith("^")) {
			if(line.trim().length()>0) {
				if(txn == null) txn = new TxnEntry();
				txn.takeLine(line);
			}
			line = in.readLine();
		}
		return txn;
	}
	
	private final boolean descriptionMatches(AbstractTxn txn1, AbstractTxn txn2, boolean exact) {
		// we can't tell for investment accounts
		if(txn1.getAccount().getAccountType() == Account.AccountType.INVESTMENT ||
				txn2.getAccount().getAccountType() == Account.AccountType.INVESTMENT) return true;
		
		String desc1 = txn1.getDescription();
		String desc2 = txn2.getDescription();
		
		if(descriptionMatches(desc1, desc2)) return true;
		
		// now match all descriptions against all other descriptions
		
		for(int i = txn1.getOtherTxnCount() - 1; i >= 0; i--) {
			if(descriptionMatches(txn1.getOtherTxn(i).getDescription(), desc2)) return true;
		}
	
		for(int i = txn2.getOtherTxnCount() - 1; i >= 0; i--) {
			if(descriptionMatches(txn2.getOtherTxn(i).getDescription(), desc1)) return true;
		}
		
		return false;
	}
	
	private final boolean descriptionMatches(String desc1, String desc2) {
		if(desc1.length() == desc2.length()) {
			if(desc1.equals(desc2))
				return true;
			
			if(desc1.equalsIgnoreCase(desc2))
				return true;
		} else {
			if(desc1.length() > 0 && desc2.length() > 0) {
				desc1 = desc1.toUpperCase();
				desc2 = desc2.toUpperCase();
				if(desc1.startsWith(desc2) || desc2.startsWith(desc1)) {
					return true;
				}
			} else if(desc1.length() == 0 || desc2.length() == 0) {
				return true; // if sender doesn't provide description
			}
		}

		return false;
	}
	
	private static Calendar cal = Calendar.getInstance();
	private static String[] fields = new String[] { "", "", "" };
	private static int[] intFields = new int[] { 0, 0, 0 };
	private static char[] delim = new char [] { '/', '/' };
	
	/**
	 * Parses a QIF date. The field order is taken from dateFormat
	 * (1 = month/day/year, 2 = day/month/year, 3 = year/month/day); for any
	 * other value it is day/month/year if the first delimiter is '.', otherwise
	 * month/day/year. Returns 0 if the year is out of range.
	 */
	public static int parseQuickenDateInt(String origDate, byte dateFormat) {
		String date = origDate.trim();
		
		// The time is fixed at noon, and the same static calendar is reused by every call.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		
		fields[0] = "";
		fields[1] = "";
		fields[2] = "";

		// -1 marks a field that did not parse. A day or month left at -1 keeps the calendar's
		// value from the previous call.
		intFields[0] = -1;
		intFields[1] = -1;
		intFields[2] = -1;
		
		delim[0] = '/';
		delim[1] = '/';
		
		int fieldIdx = 0;
		int MONTH_INDEX = 0;
		int DAY_INDEX = 1;
		int YEAR_INDEX = 2;
		
		if(DEBUG) System.err.println("parsing: " + origDate);

		// skip any non-numeric letters
		while(date.length() > 0) {
			// Leading non-digits are dropped, so a prefix such as a letter or quote is not counted
			// as a delimiter.
			char ch = date.charAt(0);
			if(ch >= '0' && ch <= '9') break;
			date = date.substring(1);
		}
		
		// Spaces are ignored and any other non-digit ends a field, so "12/25'23" and "25.12.2023"
		// both give three fields. Only the first two delimiters are recorded.
		for(int i = 0; fieldIdx < fields.length && i < date.length(); i++) {
			char ch = date.charAt(i);
			
			// any other character is a delimiter between fields
			if(ch != ' ' && (ch < '0' || ch > '9')) {
				if(fieldIdx < delim.length)
					delim[fieldIdx] = ch;
				fieldIdx++;
				continue;
			}
			
			fields[fieldIdx] += String.valueOf(ch);
		}
			
		switch(dateFormat) {
			case 2:
				DAY_INDEX = 0;
				MONTH_INDEX = 1;
				YEAR_INDEX = 2;
				break;
			case 1:
				MONTH_INDEX = 0;
				DAY_INDEX = 1;
				YEAR_INDEX = 2;
				break;
			case 3:
				YEAR_INDEX = 0;
				MONTH_INDEX = 1;
				DAY_INDEX = 2;
				break;
			default:
				// guess the order from the delimiter
				if(delim[0] == '.') {
					// A '.' after the first field is read as day first, as in "25.12.2023".
					DAY_INDEX = 0;
					MONTH_INDEX = 1;
					YEAR_INDEX = 2;
				} else {
					MONTH_INDEX = 0;
					DAY_INDEX = 1;
					YEAR_INDEX = 2;
				}
		}
		
		// With fewer than two delimiters, the digits are split by position. Fewer than 8 digits
		// give 2, 2 and the rest, so "122523" gives 12, 25 and 23. With 8 or more digits,
		// year-first formats take 4, 2 and the rest, so "20231225" gives 2023, 12 and 25, and
		// other formats take 2, 2 and the rest.
		if(fieldIdx < 2) {
			// no delimiters: split the digits by position
			date = fields[0].trim();
			
			if(date.length() < 8) {
				try {
					fields[0] = date.substring(0, 2);
					fields[1] = date.substring(2, 4);
					fields[2] = date.substring(4);
				} catch (Exception e) {
					// Too few digits throw here, and any fields assigned before the failure keep
					// their digits.
					if(DEBUG) System.err.println("Invalid QIF date: " + date);
				}
			} else {
				try {
					if(YEAR_INDEX == 0) {
						// then we are being fed YYYYMMDD
						fields[0] = date.substring(0, 4);
						fields[1] = date.substring(4, 6);
						fields[2] = date.substring(6);
					} else if(YEAR_INDEX == 1) {
						// weird case
						fields[0] = date.substring(0, 2);
						fields[1] = date.substring(2, 6);
						fields[2] = date.substring(6);
					} else {
						// then we are probably being fed DDMMYYYY,
						// although this would represent one possible
						// mis-interpretation
						fields[0] = date.substring(0, 2);
						fields[1] = date.substring(2, 4);
						fields[2] = date.substring(4);
					}
				} catch (Exception e) {
					if(DEBUG) {
						System.err.println("Error parsing QIF date: " + date);
						e.printStackTrace(System.err);
					}
				}
			}
		}
		
		for(int i = 0; i < fields.length; i++) {
			try {
				// A field that is not a number stays at -1.
				intFields[i] = Integer.parseInt(fields[i].trim());
			} catch (Exception e) {
				if(DEBUG) System.err.println("Warning: had trouble parsing field " + i 
					+ " (" + fields[i] + ") in QIF date: " + origDate
					+ " exception: " + e);
			}
		}
		
		int day = intFields[DAY_INDEX];
		int mo = intFields[MONTH_INDEX];
		int year = intFields[YEAR_INDEX];
		
		// QIF months are 1-based and Calendar months are 0-based.
		if(mo >= 0) cal.set(Calendar.MONTH, mo - 1);
		if(day >= 0) cal.set(Calendar.DATE, day);
				
		// A year above 2300 returns 0, which callers treat as a date to skip.
		if(year > 2300) return 0; // error
		
		// expand two digit years
		if(year <= 1800) {
			// Years 0 to 49 become 2000 to 2049 and years 50 to 1800 get 1900 added, so 98 becomes
			// 1998. A missing year takes the current year.
			if(year < 50 && year >= 0) year += 2000;
			else if(year >= 0) year += 1900;
			else { // assume our "home" year is the real year
				Calendar cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				
				// mo is 1-based while Calendar.SEPTEMBER is 8, so parsed months 9 to 12 read
				// between January and March go to the previous year. For example, "12/25" read in
				// February gives last December.
				if(month < Calendar.APRIL && mo > Calendar.SEPTEMBER) {
					--year; // put year in the past
				}
			}
		}
		
		cal.set(Calendar.YEAR, year);
		return Util.convertCalToInt(cal);
	}
	
	/**
	 * A single QIF transaction entry with its records and splits.
	 */
	@SuppressWarnings("unused")
	class TxnEntry {
		/**
		 * One entry per S record, each holding its own S, $ and E records.
		 */
		private ArrayList<TxnEntry> splits = null;
		/**
		 * Keyed by the record's first character in upper case, with the rest of the line as the
		 * value.
		 */
		private Hashtable<String,String> records = new Hashtable<String,String>();
		private ArrayList<String> lines = new ArrayList<String>();
		
		TxnEntry() {
		}
		
		void setRecord(String recordKey, String val) {
			if(!records.contains(recordKey)) {
				records.put(recordKey, val);
			}
		}
		
		String getRecord(String recordKey) {
			String val = (String)records.get(recordKey);
			
			// we provide every record as not null
			return val == null ? "" : val;
		}
		
		boolean hasRecord(String recordKey) {
			return records.containsKey(recordKey);
		}
		
		/** Returns the same thing as getRecord, but with its class' data truncated */
		String getAccount(String recordKey) {
			// "Food/Business" gives "Food".
			String val = getRecord(recordKey);
			int slashIdx = val.indexOf('/');
			if(slashIdx >= 0) val = val.substring(0, slashIdx);
			return val;
		}

		/** If the class is not defined, returns null */
		String getClass(String recordKey) {
			// "Food/Business" gives "Business", "Food/" gives an empty class, and "Food" gives
			// null.
			String val = getRecord(recordKey);
			int slashIdx = val.indexOf('/');
			if(slashIdx < 0) return null;
			return val.substring(slashIdx+1);
		}
		
		long getAmount(String recordKey, CurrencyType curr) {
			String val = getRecord(recordKey);
			// Parsed with the given currency's rules and the reader's decimal separator.
			return curr.parse(val, dec);
		}
		
		double getRate(String recordKey) {
			String val = getRecord(recordKey);
			return StringUtils.parseRate(val, dec);
		}

		double getRate(String recordKey, double defaultVal) {
			String val = getRecord(recordKey);
			return StringUtils.parseRate(val, defaultVal, dec);
		}
		
		byte getStatus(String recordKey) {
			String val = getRecord(recordKey).trim().toUpperCase();
			if(val.startsWith("X") ||
					val.startsWith("CX")) return 20; // QIF: reconciled
			if(val.startsWith("*") ||
					val.startsWith("C*")) return 30; // QIF: cleared
			// Any other value, including a missing record, gives 40.
			return 40;
		}
		
		int getDateInt(String recordKey) {
			return parseQuickenDateInt(getRecord(recordKey), dateFormat);
		}
		
		int getNumSplits() {
			return splits == null ? 0 : splits.size();
		}
		
		TxnEntry getSplit(int i) {
			return splits == null ? null : (TxnEntry)splits.get(i);
		}
		
		/**
		 * Parses one line of an entry: the first character is the key and the rest is the value.
		 * An S line also opens a new split, and $ and E lines also go to the latest split. With no
		 * open split, $ and E lines are reported on standard error. For "SFood", "$-20.00" and
		 * "ELunch", the entry gains a split with S Food, $ -20.00 and E Lunch.
		 */
		void takeLine(String line) {
			if(line == null) return;
			line = line.trim();
			if(line.length() <= 0) return;
			
			setRecord(line.toUpperCase().substring(0, 1), line.substring(1));
			
			// handle special case qif split (multiple records),
			// prefixed by S ...
			char key = line.toUpperCase().charAt(0);
			switch(key) {
				case 'S':
					TxnEntry split = new TxnEntry();
					if(splits == null) splits =  new ArrayList<TxnEntry>();
					splits.add(split);
					split.setRecord("S", line.substring(1).trim());
					break;
				case '$':
					if(splits == null || splits.size() <= 0) {
						System.err.println("QIF Import Error: record out of context: \"" + line + "\"");
					} else {
						((TxnEntry)splits.get(splits.size() - 1)).setRecord("$", line.substring(1).trim());
					}
					break;
				case 'E':
					if(splits == null || splits.size() <= 0) {
						System.err.println("QIF Import Error: record out of context: \"" + line + "\"");
					} else {
						((TxnEntry)splits.get(splits.size() - 1)).setRecord("E", line.substring(1).trim());
					}
					break;
				default:
					setRecord(String.valueOf(key), line.substring(1));
			}
		}

		/**
		 * Builds the entry's ID text from its records in sorted key order, as "key = value; ". Any
		 * splits follow in brackets using their toString. Entries with the same records therefore
		 * give the same text.
		 */
		String getCanonicalForm() {
			StringBuffer sb = new StringBuffer();
			
			// sort the keys so we get deterministic behavior...
			String[] keyArray = new String[records.size()];
			int i = 0;
			for(Enumeration keys = records.keys(); keys.hasMoreElements();) {
				keyArray[i++] = (String)keys.nextElement();
			}
			
			StringUtils.sortStringArray(keyArray);

			for(String key : keyArray) {
				sb.append(key).append(" = ").append(records.get(key)).append("; ");
			}

			if(splits != null && splits.size() > 0) {
				sb.append(" splits:[ ");
				for(i = 0; i < splits.size(); i++) {
					if(i != 0) sb.append(", ");
					sb.append(splits.get(i));
				}
				sb.append("]");
			}
			
			return sb.toString();
		}

		/** returns the records and splits as a debugging aid */
		public String toString() {
			// Key order here follows the Hashtable and is not sorted.
			StringBuffer sb = new StringBuffer();
			
			for(Enumeration keys = records.keys(); keys.hasMoreElements();) {
				Object key = (Object)keys.nextElement();
				sb.append(key).append(" = ").append(records.get(key)).append("; ");
			}
			
			if(splits != null && splits.size() > 0) {
				sb.append(" splits:[ ");
				for(int i = 0; i < splits.size(); i++) {
					if(i != 0) sb.append(", ");
					sb.append(splits.get(i));
				}
				sb.append("]");
			}
						
			return sb.toString();
		}
	}
}
