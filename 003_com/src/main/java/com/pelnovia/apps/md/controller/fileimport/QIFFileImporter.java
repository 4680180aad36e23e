/*
 * Imports QIF text into an account book in two passes over the same input. The prescan (doPrescan)
 * runs the whole parse with inPrescan set: it fills lookup maps of existing accounts and
 * currencies, creates needed accounts and currencies in memory, and adjusts the import spec
 * (source type, target account, date field order). The real pass (doImport) then builds
 * transactions. processInput dispatches on section headers to register readers; each reader turns
 * records into TxnEntry objects through readTxn and returns the first line it did not consume.
 * Bank and investment records become ParentTxn objects with SplitTxn parts. Downloaded bank
 * records are queued per account as OnlineTxn objects for OnlineTxnMerger, while other records go
 * through duplicate elimination against the account's existing transactions; created currencies
 * and accounts are collected in updatedCurrencies and accountsToSync and saved by
 * syncUpdatedCurrenciesAndAccounts before and after the real parse.
 */
package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.pelnovia.model.txtimport.FlexibleDateParser;
import com.zaltaria.pelnovia.model.txtimport.ImportDataSourceType;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.io.CollapsedSplitsIdentifier;
import com.pelnovia.apps.md.view.PelnoviaUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds the state of one import: lookup maps, session id, pending account definition
 * and target. The same instance has to run doPrescan before doImport, because only the prescan
 * fills the account and currency lookup maps from the book.
 */
public class QIFFileImporter extends FileImporter
{
	/**
	 * File name extensions handled by this importer, in lower case and without the dot.
	 */
	public static final List<String> 	FILE_EXTENSIONS 		= Arrays.asList("qif", "qmtf");

	/**
	 * Boolean account parameter set on accounts created for a register section;
	 * syncUpdatedCurrenciesAndAccounts does not save such an account when no transaction was
	 * queued for it.
	 */
	public static final String			QIF_IMPORT_AUTOCREATED	= "_qif_import_autocreated";

	public static boolean 	DEBUG = true;
	
	private static final boolean DO_GC = true;
	
	/**
	 * Maps upper-case QIF type names to account types; getAccountType upper-cases and trims before
	 * the lookup, so "Bank" and "BANK" both give BANK, and several localized names also map to
	 * BANK.
	 */
	private static HashMap<String, AccountType> types = new HashMap<>();

	static { 
		types.put("E",		  		AccountType.EXPENSE);
		types.put("I",		  		AccountType.INCOME);
		types.put("BANK",	  		AccountType.BANK);
		types.put("COMPTE BANC",	AccountType.BANK); // french
		types.put("BANCA",	  		AccountType.BANK); // italian
		types.put("CONTANTI", 		AccountType.BANK); // italian
		types.put("CASH",	  		AccountType.BANK);
		types.put("BANCARIO", 		AccountType.BANK); // spanish
		types.put("INVST",	  		AccountType.INVESTMENT);
		types.put("PORT",			AccountType.INVESTMENT);
		types.put("RRSP",      		AccountType.INVESTMENT);
		types.put("ESPP",			AccountType.INVESTMENT);
		types.put("ESOP",      		AccountType.INVESTMENT);
		types.put("MUTUAL",	  		AccountType.INVESTMENT);
		types.put("SECURITY", 		AccountType.SECURITY);
		types.put("OTH A",	  		AccountType.ASSET);
		types.put("CCARD",	  		AccountType.CREDIT_CARD);
		types.put("CC",		  		AccountType.CREDIT_CARD);
		types.put("OTH L",	  		AccountType.LIABILITY);
		types.put("401(K)/403(B)",	AccountType.INVESTMENT); // use investment account type for deferred savings plans
	}

	// payee/memo texts that mark an opening balance transaction
	private Map<String,String> OPENING_BALANCE_STRINGS = Map.of("opening balance", "",
																"start balance", "");

	private List<AccountType> encounteredTypes = new ArrayList<>();

	/**
	 * True only while doPrescan runs; many methods test it so that the prescan creates accounts
	 * and adjusts the spec without storing prices, balances or transactions.
	 */
	private boolean inPrescan = false;

	/**
	 * Milliseconds at construction, stored as "qif_sn" on every transaction this instance builds,
	 * so all transactions of one import share the same tag.
	 */
	private String sessionID = String.valueOf(System.currentTimeMillis());

	/**
	 * Account named by the latest !Account record; the next register section of matching kind
	 * imports into it and clears it, so each definition is used once. "!Clear:AutoSwitch" also
	 * clears it.
	 */
	private Account lastAccountRead = null;

	/**
	 * Target account taken from the spec at each doImport; register readers may clear it once they
	 * have used it.
	 */
	private Account accountToImportTo = null;
	/**
	 * Full name of the expense account that receives commission splits, set at each doImport.
	 */
	private String commissionStr = "Commission";
	
	/**
	 * Day windows for matching imported records to existing ones: 90 and 2 for downloaded sources,
	 * 2 and 2 otherwise. matchTransaction and the multi-split branch of
	 * eliminateDuplicatesAndAddTxn use them.
	 */
	private int earlyDateMatchWindow;
	private int lateDateMatchWindow;
	
	/**
	 * Assigned when processInput opens the input; getLineNumber reads it for debug output.
	 */
	private LineNumberReader lineReader;

	/**
	 * Accounts by full name, seeded from the book during the prescan and extended by
	 * accountForName for every account it creates.
	 */
	private Map<String, Account> accountNameMap = new HashMap<>();
	/**
	 * The same accounts keyed by name, type and currency id; accountForName checks this map first,
	 * so one name used for several types resolves by type.
	 */
	private Map<AccountNameTypeCurr, Account> accountNameTypeMap = new HashMap<>();
	/**
	 * Currencies keyed by string and kind; currencyForIDString adds entries under both id and
	 * name, so one currency can be reached either way.
	 */
	private Map<CurrencyIDAndType, CurrencyType> currencyNameMap = new HashMap<>();
	/**
	 * Currencies created during the parse; only the keys are used, and
	 * syncUpdatedCurrenciesAndAccounts saves them and clears the map.
	 */
	private Map<CurrencyType, String> updatedCurrencies = new HashMap<>();
	/**
	 * Accounts touched by the import, each with the downloaded transactions queued for it; an
	 * empty list means the account was created but received no queued transaction.
	 */
	private Map<Account, List<OnlineTxn>> accountsToSync = new HashMap<>();

	/**
	 * When true, eliminateDuplicatesAndAddTxn drops transactions that CollapsedSplitsIdentifier
	 * flags, and lets it remove the collapsed splits of the others first.
	 */
	private boolean doCollapsedSplitsRemoval = true;

	/**
	 * Both fields are set at each doImport from the book before parsing; table notifications stay
	 * off for the whole parse.
	 */
	private CurrencyTable currencyTable;
	private CurrencyType baseCurr;
	
	/**
	 * Lookup key for accountNameTypeMap; equals compares names ignoring case, types by identity
	 * and currency ids exactly.
	 */
	private class AccountNameTypeCurr
	{
		private String accountName;
		private AccountType accountType;
		private String currencyID;

		public AccountNameTypeCurr(String accountName, AccountType accountType, String currencyID)
		{
			this.accountName = accountName;
			this.accountType = accountType;
			this.currencyID = currencyID;
		}

		/**
		 * Key of an existing account from its full name, type and currency id; the account must
		 * have a currency.
		 */
		public AccountNameTypeCurr(Account acct)
		{
			this.accountName = acct.getFullAccountName();
			this.accountType = acct.getAccountType();
			this.currencyID = acct.getCurrencyType().getIDString();
		}

		public boolean equals(Object o)
		{
			if (o instanceof AccountNameTypeCurr) {
				AccountNameTypeCurr ntc = (AccountNameTypeCurr) o;
				return(accountName.equalsIgnoreCase(ntc.accountName) &&
					   accountType == ntc.accountType &&
					   currencyID.equals(ntc.currencyID));
			}
			return(false);
		}

		public int hashCode()
		{
			return(accountName.hashCode() / 3 + accountType.hashCode() / 3 + currencyID.hashCode() / 3);
		}
	}

	/**
	 * Lookup key for currencyNameMap; pairing the string with the currency kind keeps a security
	 * and a currency with the same string apart.
	 */
	private class CurrencyIDAndType
	{
		private String currID;
		private CurrencyType.Type currType;

		public CurrencyIDAndType(String currID, CurrencyType.Type currType)
		{
			this.currID = currID;
			this.currType = currType;
		}
		/**
		 * Key of an existing currency from its id string and kind.
		 */
		public CurrencyIDAndType(CurrencyType curr)
		{
			this.currID = curr.getIDString();
			this.currType = curr.getCurrencyType();
		}

		public boolean equals(Object o) {
			if (o instanceof CurrencyIDAndType) {
				CurrencyIDAndType cnt = (CurrencyIDAndType)o;
				return(currID.equals(cnt.currID) &&
					   currType == cnt.currType);
			}
			return(false);
		}
		public int hashCode() {
			return(currID.hashCode() / 2 + currType.hashCode() / 2);
		}
	}

	/**
	 * The base class keeps the UI and the spec that every method here reads.
	 */
	QIFFileImporter(PelnoviaUI ui, FileImportSpec spec) {
		super(ui, spec);
	}
					
	/**
	 * Returns a copy of the accounts registered since the last sync. After a prescan these are the
	 * accounts the prescan created; after doImport the map has been cleared.
	 */
	public Iterable<Account> getImportableAccounts() {
		return new ArrayList<>(accountsToSync.keySet());
	}
	
	/**
	 * Called once per doImport pass.
	 */
	private void setCommissionAcctStr(String commissionStr) {
		this.commissionStr = commissionStr;
	}

	/**
	 * Runs the full parse with inPrescan set and resets the flag even when the parse throws;
	 * returns true whenever it returns normally.
	 */
	public boolean doPrescan() throws Exception {
		try {
			inPrescan = true;
			doImport();
		} finally {
			inPrescan = false;
		}
		return true;
	}

	/**
	 * Relies on a prior doPrescan on this instance for the lookup maps. It saves what the prescan
	 * created, parses, then saves again and merges the queued downloaded transactions.
	 */
	public void doImport() throws Exception {
		AccountBook book = getBook();
		if(book == null) {
			throw new Exception("Coding error: attempt to import QIF into null file");
		}
	
		// A false status update (cancel) ends the import before any line is read.
		if (!updateStatus(ui.getStr(inPrescan ? "import_status_prescanning" : "import_status_reading"))) {
			setFinishedStatus();
			return;
		}
	
		// Reset for each pass, so readAccountDefinitions counts the same way in the prescan and in
		// the real run.
		accountDefinitionCount = 0;

		// Downloaded records may match existing transactions up to 90 days away on one side and 2
		// on the other; other sources only within 2 days either way.
		if (spec.getSourceType() == ImportDataSourceType.DOWNLOADED) {
			earlyDateMatchWindow = 90;    // txn can be this far before imported txn
			lateDateMatchWindow = 2;        // but this close afterwards
		} else {
			earlyDateMatchWindow = 2;   // txn can be this far before imported txn
			lateDateMatchWindow = 2;    // but this close afterwards
		}

		currencyTable = book.getCurrencies();
		baseCurr = currencyTable.getBaseType();

		// the transaction import dialog gets set a non-null target account when it is
		// created in the context of an account, hence the name "accountToImportTo"
		accountToImportTo = spec.getTargetAccount();

		// Only the prescan reseeds the lookup maps; the real run works from what the prescan left,
		// including the accounts and currencies it created.
		if (inPrescan) {
			// on the prescan, initialize the maps of existing accounts and currencies
			currencyNameMap.clear();
			accountNameMap.clear();
			for (Account acct: AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)) {
				accountNameMap.put(acct.getFullAccountName(), acct);
				accountNameTypeMap.put(new AccountNameTypeCurr(acct), acct);
			}
			for (CurrencyType curr: book.getCurrencies()) {
				currencyNameMap.put(new CurrencyIDAndType(curr), curr);
			}
		}

		// Commission splits go to the root's invest commission account, by full name, when one is
		// set; otherwise they go to an account named by the localized "sec_commission" string,
		// which is created on first use.
		Account commissionAcct = book.getRootAccount().getInvstCommissionAcct();
		if (commissionAcct == null) {
			setCommissionAcctStr(ui.getStr("sec_commission"));
		} else {
			setCommissionAcctStr(commissionAcct.getFullAccountName());
		}

		if (!inPrescan) {
			// since we're not in prescan mode, sync the currencies and accounts collected so far
			syncUpdatedCurrenciesAndAccounts( false );
		}

		processInput(); // this actually parses the file
		
		// Saves accounts and currencies created during the parse, then merges the queued
		// downloaded transactions into their registers.
		if (!inPrescan) {
			syncUpdatedCurrenciesAndAccounts(true);
		}

		setFinishedStatus();
	}

	/**
	 * Saves currencies sorted by type name before accounts sorted by type and name, and clears
	 * both collections at the end, so each call only handles items added since the previous one.
	 * Only the call after parsing passes true to merge transactions.
	 */
	private void syncUpdatedCurrenciesAndAccounts(boolean mergeTransaction) {

		// On cancel, returns without saving and leaves both collections filled.
		if (!updateStatus(ui.getStr("import_status_merging"))) {
			setFinishedStatus();
			return;
		}

		List<CurrencyType> orderedCurrencies = new ArrayList<>(updatedCurrencies.keySet());
		orderedCurrencies.sort(CurrencyUtil.CURRENCY_TYPENAME_COMPARATOR);
		for (CurrencyType curr : orderedCurrencies) {
			curr.syncItem();
		}

		// empty the currency map
		updatedCurrencies.clear();

		List<Account> orderedAccts = new ArrayList<>(accountsToSync.keySet());
		orderedAccts.sort(AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR);

		for (Account acct : orderedAccts) {
			List<OnlineTxn> txns = accountsToSync.get(acct);

			// if this is an autocreated account with no transactions then don't add it
			if (txns == null || txns.size() > 0 || !acct.getBooleanParameter(QIF_IMPORT_AUTOCREATED, false)) {
				acct.syncItem();
			}
		}

		// merge the collected transactions into each account's register
		if (mergeTransaction) {
			// The loop walks the map itself, so the account selected in the UI is the first with
			// transactions in hash order, not the sorted order used for saving.
			boolean openedAcct = false;
			for (Account acct : accountsToSync.keySet()) {
				List<OnlineTxn> txns = accountsToSync.get(acct);
				if (txns.size() > 0) {
				   // One merger per account with queued transactions, configured from the spec's
				   // flags; categories are always autocreated.
				   OnlineTxnMerger merger = new OnlineTxnMerger(spec.getUIProxy(), acct);
				   merger.setShouldMergeTransactions(spec.getShouldMergeTransactions());
				   merger.setShouldConfirmTransactions(spec.getShouldConfirmTransactions());
				   merger.setShouldAutocreateCategories(true); // generally do this for txn import
				   merger.setShouldConfirmTransactions(spec.getShouldConfirmTransactions());
				   merger.setShouldMergeTransactions(spec.getShouldMergeTransactions());
				   merger.mergeTransactionsIntoRegister(txns);
				   acct.downloadedTxnsUpdated();
				   if (!openedAcct) {
					   // select the first account into which a transaction was inserted
					   ui.selectAccount(acct);
					   openedAcct = true;
				   }
				}
			}
		}

		// Cleared after both saving and merging, so the next call starts empty.
		accountsToSync.clear();
	}
	
	/**
	 * Reads the input line by line and dispatches on headers. Each section reader returns the
	 * first line it did not consume, usually the next header or null at end of input, and the loop
	 * dispatches that line without reading another.
	 */
	private void processInput() throws Exception {
		AccountBook book = getBook();
		try (
				BufferedReader in = new BufferedReader(lineReader = new LineNumberReader(new InputStreamReader(getInput(), spec.getFileEncoding()), 3000))
			)
		{
			String line;
			lastAccountRead = null;

			line = in.readLine();

			// Balance recalculation and currency notifications are off for the whole parse; the
			// finally block turns both back on even when parsing throws or is cancelled.
			book.setRecalcBalances(false);
				
			currencyTable.setFireNotifications(false);
			
			while (line != null) {
				// Trims the line and removes any U+FEFF byte-order mark, so a header at the start
				// of a BOM-prefixed file still matches.
				line = line.trim().replace("\uFEFF", "");
				if (line.length() <= 0) {
					line = in.readLine();
					continue;
				}
				
				// Cancel ends the loop; the finally block still restores the book.
				if (!updateStatus(null)) {
					break;
				}
	
				// Headers match with or without the leading "!" and in any case; "!Type:Oth A"
				// yields "OTH A", which the strict lookup maps to ASSET.
				if ((line.toUpperCase().startsWith("!TYPE:") )
						|| (line.toUpperCase().startsWith("TYPE:"))) {
					String acctTypeStr = line.substring(line.indexOf(":") + 1).trim().toUpperCase();
					// The strict lookup returns null for unknown names, so "CLASS", "CAT",
					// "PRICES" and the others fall through to the string tests below. Any name
					// still unmatched is read as a bank register named "Unknown: " plus the name.
					AccountType acctType = getAccountType(acctTypeStr, true);
					if (acctType == AccountType.BANK) {
						line = readBankRegister("Imported Bank Account", in);
					} else if (acctType == AccountType.INVESTMENT) {
						line = readInvestmentRegister("Imported Investment Account", in, null);
					} else if (acctType == AccountType.SECURITY) {
						line = readSecurityRegister(in);
					} else if (acctType == AccountType.CREDIT_CARD) {
						line = readCCRegister(in);
					} else if (acctType == AccountType.ASSET) {
						line = readAssetRegister(in);
					} else if (acctType == AccountType.LIABILITY) {
						line = readLiabilityRegister(in);
					} else if (acctTypeStr.equals("CASH")){
						line = readCashRegister(in);
					} else if (acctTypeStr.equals("CLASS")){
						// Class lists are skipped up to the next header.
						line = readUpToSectionStart(in);
					} else if (acctTypeStr.equals("CAT")){
						line = readCategoryDefinitions(in);
					} else if (acctTypeStr.equals("PRICES")){
						line = readPriceRegister(in);
					} else if (acctTypeStr.equals("MEMORISED") || acctTypeStr.equals("MEMORIZED")){
						line = readUpToSectionStart(in);
					// !Type:InvItem and !Type:Template sections are ignored
					} else if (acctTypeStr.equals("INVITEM") || acctTypeStr.equals("TEMPLATE")){
						line = readUpToSectionStart(in);
					} else {
						line = readBankRegister("Unknown: " + acctTypeStr, in);
					}
				} else if (line.toUpperCase().startsWith("!ACCOUNT")) {
					// The records after this header set lastAccountRead for the next register
					// section.
					line = readAccountDefinitions(in);
				} else if (line.toUpperCase().startsWith("!OPTION:")) {
					// !Option: lines are skipped
					line = in.readLine();
				} else if (line.toUpperCase().startsWith("!CLEAR:")) {
					// Only "!Clear:AutoSwitch" drops the pending account definition; other !Clear
					// lines are simply skipped.
					if (line.substring(7).trim().toUpperCase().equals("AUTOSWITCH")) {
						lastAccountRead = null;
					}
					line = in.readLine();
				} else if( line.toUpperCase().startsWith("D") || line.toUpperCase().startsWith("C")) {
					// transactions without a section header go into the target account
					if (accountToImportTo != null &&
						accountToImportTo.getAccountType() == AccountType.INVESTMENT) {
						// wild guess on account name, but the name isn't going to be used in this instance
						line = readInvestmentRegister("Imported Investment Account", in, line);
					} else {
						// A record found outside any section is passed with its already-read first
						// line as firstLine, so the reader starts its first record with that line
						// instead of reading a new one.
						line = readRegister("Imported Bank Account", in, AccountType.BANK, line);
					}
				} else if (line.startsWith("1")) {
				   // A line starting with "1" hands over to the price reader, which continues from
				   // the line after it.
				   line = readPriceRegister( in );
				} else {
					// Unrecognized lines are logged, and everything up to the next header is
					// skipped.
					System.err.println("Unknown section type: "+line);
					line = readUpToSectionStart(in);
				}
			}

		} finally {
			// Runs after a normal end, a cancel or an exception.
			book.getRootAccount().sortAccounts();
			book.setRecalcBalances(true);				
			// re-enable currency notifications, finally
			currencyTable.setFireNotifications(true);
		}
	}
	
	/**
	 * Only the prescan may change the source type. A category definition, a transaction with a
	 * category or several splits, or a third account definition turns a DOWNLOADED spec into
	 * MIGRATED_FROM_ANOTHER_APP for the real run.
	 */
	private void setNotDownloaded() {
		if (!inPrescan) {
			return;
		}
		if (spec.getSourceType() == ImportDataSourceType.DOWNLOADED) {
			spec.setSourceType(ImportDataSourceType.MIGRATED_FROM_ANOTHER_APP);
		}
	}

	// this chunk builds categories
	private String readCategoryDefinitions(BufferedReader in) throws IOException {
		String line;
		String nameStr = "", typeStr = "", descStr = "", taxStr = "";
		
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("^") || (line.startsWith("!"))) {
				if ((nameStr.length() > 0) || (typeStr.length() > 0)
				|| (descStr.length() > 0)) {
					// The type string is the whole line upper-cased, so a bare "I" or "E" line
					// maps to INCOME or EXPENSE; anything else falls back to BANK through the
					// lenient lookup.
					AccountType acctType = getAccountType(typeStr, false);
					// forceCreate skips the name-only lookups, so an account is reused only when
					// name, type and base currency all match; otherwise a new one is created.
					Account newAccount = accountForName(nameStr, baseCurr, descStr, acctType, false, null, true);
					setNotDownloaded();
					if (newAccount != null) {
						// Any T line marks an income category taxable or an expense category
						// deductible; with no T line the flag is set false.
						if (newAccount.getAccountType() == AccountType.INCOME) {
							newAccount.setTaxable(taxStr.length() > 0);
						} else {
							if (newAccount.getAccountType() == AccountType.EXPENSE) {
								newAccount.setDeductible(taxStr.length() > 0);
							}
						}
					}
				}
				// Fields are reset after every terminator, so values never carry over into the
				// next record.
				nameStr = typeStr = descStr = taxStr = "";
			} else {
				if (line.startsWith("D")) {
					descStr = line.substring(1).trim();
				} else {
					if (line.startsWith("N")) {
						nameStr = line.substring(1).trim();
					} else {
						   if (line.startsWith("I")) {
							   typeStr = line.trim().toUpperCase();
						   } else {
							   if (line.startsWith("E")) {
								   typeStr = line.trim().toUpperCase();
							   } else if (line.startsWith("T")) {
							   	   taxStr = line.trim().toUpperCase();
							   }
						   }
					}
				}
			}
		      
			// A ^ line moves on to the next record; a ! line ends the section and is returned to
			// processInput.
			if(line.startsWith("!")) break;
		}
		
		return line;
	}
	
	/**
	 * Reads price lines of the form ticker, price, date until a line starting with "!" or end of
	 * input, and returns that line. Blank lines, ^ lines and lines starting with a digit are
	 * skipped, and during the prescan prices are parsed but not stored.
	 */
	private String readPriceRegister(BufferedReader in) throws IOException {
	   String line = in.readLine();

	   while( line != null && ! line.startsWith("!") ) {
				if((line.trim().startsWith("^")
	   				|| (line.trim().length() <= 0))
	   				|| (Character.isDigit(line.trim().charAt(0)))) {
		 	line = in.readLine();
	   } else {
			   // A ticker wrapped in double quotes loses one quote at each end.
			   String tickerStr = StringUtils.fieldIndex(line, ',', 0);
			   if(tickerStr.startsWith("\"")) {
					tickerStr = tickerStr.substring(1);
			   }
			   if(tickerStr.endsWith("\"")) {
					tickerStr = tickerStr.substring(0, tickerStr.length()-1);
			   }

			   String priceStr = StringUtils.fieldIndex(line, ',', 1).trim();
			   String dateStr = StringUtils.fieldIndex(line, ',', 2).trim();

			   // necessary to ignore quicken Interest Rate and Cash pseudo-commodities like "Individual CDs: 97985E2U0, 0/07/98, 7.6342"
			   if (dateStr.startsWith("0/")) {
			   	line = in.readLine();
			   	continue;
			   }
			   // parseQuickenDateInt may adopt a different date field order during the prescan.
			   int date = parseQuickenDateInt(dateStr);

			   // An unknown ticker written with a leading "^" is tried as a currency id string;
			   // readSecurityRegister and addSecurityAccount give securities ids of that
			   // "^"+ticker form.
			   CurrencyType ctype = currencyTable.getCurrencyByTickerSymbol(tickerStr);
			   if (ctype == null) {
			   	// try by identity string
			   	if (tickerStr.startsWith("^")) {
			   		ctype = currencyTable.getCurrencyByIDString(tickerStr.substring(1));
				}
			   }
			   // A price is stored only for a known currency with a nonzero parsed date, and only
			   // in the real run.
			   if( ctype != null && date != 0 && ! inPrescan ) {
			   	int today = Util.getStrippedDateInt();
			   	// A price dated today is stamped with the current time and an older one with the
			   	// first minute of its day; the price_date comparison below uses this value.
			   	long longDate = date == today ? System.currentTimeMillis() :
							DateUtil.firstMinuteInDay(Util.convertIntDateToLong(date)).getTime();
					// Prices are stored as reciprocals: a price of 25.00 becomes a rate of 0.04,
					// relative to the currency named by the security's relative_to_currid, or the
					// base currency if it has none.
					double userRate = StringUtils.parseRate(priceStr, spec.getDecimalChar());
				CurrencySnapshot closestSnapshot = ctype.getSnapshotForDate(date);
					// A snapshot is written only when none already exists on exactly this date.
					boolean saveSnapshot = closestSnapshot == null || closestSnapshot.getDateInt() != date;
					// The current rate changes only when this price is newer than the stored
					// price_date, so prices listed out of order leave the latest one current.
					boolean saveCurrent = ctype.getLongParameter("price_date", 0) < longDate;
				CurrencyType relativeCurr = ctype.getCurrencyParameter(null, null, "relative_to_currid",
						baseCurr);

					// A zero or negative price is logged and saved neither as the current rate nor
					// as a snapshot.
					if (userRate <= 0) {
						System.err.println("Ignoring invalid price or rate: "+userRate+" for security "+ctype.getName()+" on date "+date);
				   } 
				   if (saveCurrent && userRate > 0) {
					   // update the "latest" rate
					   ctype.setRate( 1 / userRate, relativeCurr );
					ctype.setParameter("price_date", longDate);// date of the latest rate, compared against later prices
					ctype.syncItem();

				   }
				   if (saveSnapshot && userRate > 0) {
					   // add a historical rate entry for this date
					   ctype.setSnapshotInt(date, 1/userRate, relativeCurr).syncItem();
				   }
			   }
		    	line = in.readLine();
	   }
	}
	   
	   return line;
	}
	
	/**
	 * Strict mode returns null for null or unknown names so that callers can test other section
	 * names; lenient mode returns BANK.
	 */
	private AccountType getAccountType(String typeStr, boolean strict) {
		if (typeStr == null) {
			return strict ? null : AccountType.BANK;
		}
		typeStr = typeStr.toUpperCase().trim();
		AccountType type = types.get(typeStr);
		if(type == null) {
			return strict ? null : AccountType.BANK;
		}
		return type;
	}
	
	/**
	 * Counts account definition records in the current pass; doImport resets it.
	 */
	private int accountDefinitionCount = 0;

	/**
	 * Each record supplies T (type), N (name, cut at the first '/') and D (description). Returns
	 * the first line after the last record, normally the next header.
	 */
	private String readAccountDefinitions(BufferedReader in) throws IOException {
		String line = in.readLine();
		
		while(true) {
			TxnEntry qifEntry = readTxn(in, line);
			if(qifEntry == null) break;
			
			String typeStr = qifEntry.getRecord("T").toUpperCase();
			String nameStr = qifEntry.getAccount("N");
	
			String descStr = qifEntry.getRecord("D");
	
			// Checked before the increment, so the first two definitions leave the spec alone.
			// From the third on (count 2) the import switches to several accounts and the target
			// is cleared; during the prescan a DOWNLOADED source also becomes migrated.
			if(accountDefinitionCount > 1) {
				// several accounts in the file, so transactions are matched to individual accounts
				setNotDownloaded();
				spec.setHasSingleTargetAccount(false);
				spec.setTargetAccount(null);
			}
			accountDefinitionCount++;
	
	
			// Unknown type names become BANK. The lookup that follows forces creation, so an
			// account is reused only when name, type and base currency all match.
			AccountType typeCode = getAccountType(typeStr, false);
	
			// Find or create the new account
			Account newAccount = accountForName(nameStr, baseCurr, descStr, typeCode, false, null, true);
			// Consumed once, by the next register section of matching kind.
			lastAccountRead = newAccount;

			// read the next line, and continue
			line = in.readLine();
		}
		
		return line;
	}

	/**
	 * Identical records give identical ids; enterBasicTxn also marks each OnlineTxn as allowing
	 * duplicate ids.
	 */
	private String getTxnID(TxnEntry qifTxn) {
		// the canonical form of the record serves as its id
		return qifTxn.getCanonicalForm();
	}
	
	/**
	 * Registers an account for saving and, when addedTxn is non-null, queues that transaction for
	 * merging; a null addedTxn only makes sure the account has a list. Synchronized on this
	 * importer.
	 */
	private synchronized void setAccountWasUpdated(Account updatedAccount, OnlineTxn addedTxn) {
		List<OnlineTxn> txnList = accountsToSync.get(updatedAccount);
		if (txnList == null) {
			accountsToSync.put(updatedAccount, (txnList = new ArrayList<>()));
		}
		if (addedTxn != null) {
			txnList.add(addedTxn);
		}
	}

	/**
	 * accountName is used only when neither a target account nor an account definition applies.
	 */
	private String readBankRegister(String accountName, BufferedReader in) throws IOException {
		return readRegister(accountName, in, AccountType.BANK, null);
	}

	private String readCCRegister(BufferedReader in) throws IOException {
		return readRegister("Imported Credit Card Account", in, AccountType.CREDIT_CARD, null);
	}

	private String readCashRegister(BufferedReader in) throws IOException {
		// cash registers are read into bank accounts
		return readRegister("Imported Cash Account", in, AccountType.BANK, null);
	}

	private String readAssetRegister(BufferedReader in) throws IOException {
		return readRegister("Imported Asset", in, AccountType.ASSET, null);
	}

	private String readLiabilityRegister(BufferedReader in) throws IOException {
		return readRegister("Imported Liability", in, AccountType.LIABILITY, null);
	}

	/**
	 * Picks the destination in this order: the target account unless it is ROOT, then an unused
	 * register-type account definition, then a new account named accountName of type acctType. It
	 * then reads records until readTxn returns null and returns the first unconsumed line.
	 */
	private String readRegister(String accountName, BufferedReader in, AccountType acctType, String firstLine) throws IOException {
		AccountBook book = getBook();
		// the transaction import dialog gets set a non-null target account when it is
		// created in the context of an account, hence the name "accountToImportTo"
		Account contextAccount = accountToImportTo;
		// A root target means no specific account was chosen.
		if (contextAccount != null && contextAccount.getAccountType() == AccountType.ROOT) {
			contextAccount = null;
		}

		boolean existingAccount = true;
		Account account = null;
		CurrencyType currency = baseCurr;

		if (contextAccount != null) {
			// if we were passed a specific account, verify that it is okay to import
			if (contextAccount.getAccountType() == AccountType.INVESTMENT) {
				// context accounts that are investment accounts override a register read
				return readInvestmentRegister(accountName, in, null);
			} else {
				// during the prescan the target account is only used if its type is compatible
				if (!inPrescan || contextTypeIsCompatibleWithInput(contextAccount.getAccountType(), acctType)) {
					// In the real run the target is used whatever its type; only the prescan
					// checks compatibility.
					account = contextAccount;
					currency = account.getCurrencyType();
					// this one was used, so we clear it, unless there is a single target account
					if (!spec.hasSingleTargetAccount()) {
						accountToImportTo = null;
					}
				}
			}
		} else if (lastAccountRead != null && lastAccountRead.isRegisterAccount()) {
			// no context account specified (probably imported from the file), use the last
			// read account definition if available
			account = lastAccountRead;
			currency = account.getCurrencyType();
			lastAccountRead = null; // this only gets used once, afterwards we go onto the next...
		}

		if (account == null) {
			existingAccount = false;
			// The currency here is always the base currency, because currency only changes once an
			// existing account has been chosen.
			account = accountForName(accountName, currency, "", acctType, false, null);

			// mark the account so it isn't synced if nothing gets imported into it
			account.setParameter(QIF_IMPORT_AUTOCREATED, true);
			currency = account.getCurrencyType();
			// When the real run finds this account as its target through the spec, it imports into
			// it instead of creating another.
			if (inPrescan) {
			   // if we're in the prescan, the created account becomes the target account
			   spec.setTargetAccount(account);
			} else {
			   account.syncItem();
			}
		}

		if (Main.DEBUG) {
			System.err.println("reading into account "+account.getFullAccountName()+" ("+account.getAccountType()+") at line "+getLineNumber());
		}

		// The account's existing transactions, sorted, form the set that duplicates are matched
		// against; matched entries are removed so each can match only once.
		TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(account);
		AccountUtil.sortTransactions(txnSet, 0);
		
		String line = firstLine != null ? firstLine : in.readLine();
		TxnEntry qifTxn; 
				
		int counter = 0;
		while ((qifTxn = readTxn(in, line)) != null) {
			// counter only advances inside this test, because && skips counter++ when DO_GC is
			// false. A collection runs before the first record and then every 300th.
			if (DO_GC && counter++ % 300 == 0) {
				System.gc();
				System.runFinalization();
				try {Thread.sleep(200);} catch (Throwable t) {}
			}
			// counter is 1 for the first record; enterBasicTxn adds it in milliseconds to the
			// transaction's timestamp, so records with the same date get distinct, increasing
			// values.
			this.enterBasicTxn(account, qifTxn, txnSet, counter, existingAccount);
			// readTxn consumed the "^", so this line starts the next record or is a header that
			// ends the loop.
			line = in.readLine();			
		}
		return line;
	}

	// if we're passed in a specific account to import to, then we need to make sure that
	// the account that was passed in is compatible with this file
	private boolean contextTypeIsCompatibleWithInput(AccountType contextType, AccountType inputType) {
		// Equal types, including two nulls, are compatible. Otherwise liability kinds (LIABILITY,
		// LOAN, CREDIT_CARD) match each other and asset kinds (ASSET, BANK, INVESTMENT) match each
		// other, so a BANK target accepts an ASSET section but not a CREDIT_CARD one.
		if (inputType == contextType) {
			return(true);
		}
		// Nulls are handled here, before the switch statements, which would throw on null.
		if (inputType == null || contextType == null) {
			return(false);
		}
		if (isLiabilityType(inputType) && isLiabilityType(contextType)) {
			// both are liability types
			return(true);
		}
		if (isAssetType(inputType) && isAssetType(contextType)) {
			// both are asset types
			return(true);
		}
		return(false);
	}

	public final boolean isLiabilityType(AccountType acctType)
	{
		switch(acctType)
		{
			case LIABILITY:
			case LOAN:
			case CREDIT_CARD:
				return(true);

			default:
				return(false);
		}
	}

	public final boolean isAssetType(AccountType acctType)
	{
		switch(acctType)
		{
			case ASSET:
			case BANK:
			case INVESTMENT:
				return(true);

			default:
				return(false);
		}
	}
	
	/**
	 * Returns "??" until processInput has opened the input.
	 */
	private String getLineNumber() {
		return(lineReader == null ? "??" : String.valueOf(lineReader.getLineNumber()));
	}
	
	/**
	 * Does nothing in the prescan. For a possible duplicate (a record with a transfer) it looks
	 * for existing transactions in the same account that already represent it. Matched new splits
	 * are removed, or the matched existing parent is deleted, and txn is saved only if it still
	 * has splits.
	 */
	private void eliminateDuplicatesAndAddTxn(ParentTxn txn, boolean possibleDuplicate, TxnSet txnSet) {
		if (inPrescan) {
			return;
		}
		if (doCollapsedSplitsRemoval) {
		   // A flagged transaction is logged and never saved.
		   if (CollapsedSplitsIdentifier.isCollapsedSplit( txn )) {
			  System.err.println( "Collapsed Split Identified. This transaction will not be added." );
			  System.err.println( txn );
			  return;
		   }

		   CollapsedSplitsIdentifier.removeResultingCollapsedSplitsFor( txn );
		}

		int dateInt = txn.getDateInt();		
		
		// One flag per split of txn, so each split is matched at most once.
		boolean[] splitMatches = new boolean[txn.getSplitCount()];
		for (int i = 0; i < splitMatches.length; i++) {
			splitMatches[i] = false;
		}
		
		TxnSet matchSet = new TxnSet();
		
		// filter by possible duplicate and date
		if (possibleDuplicate && txnSet != null) {
			// Candidates are existing SplitTxns whose date is fewer than the spec's duplicate day
			// limit away in either direction; with a limit of 3, dates 2 days apart qualify and
			// dates 3 days apart do not.
			int dateDiffLimit = spec.getDuplicateDateDiffLimit();
			for (AbstractTxn dtxn : txnSet) {
				int dateDiff = DateUtil.calculateDaysBetween(dateInt, dtxn.getDateInt());
	
				if ((Math.abs(dateDiff) < dateDiffLimit)
						&& (dtxn.getClass() == SplitTxn.class)) {
					matchSet.addTxn(dtxn);
				}
			}

			if (spec.getSourceType() == ImportDataSourceType.DOWNLOADED) {
				// Single split: matchTransaction picks an existing entry by check number or by
				// value within the windows. On a match that entry leaves the set and the new split
				// is removed, so txn ends empty and is not saved.
				if (splitMatches.length <= 1) {
					AbstractTxn matchedTxn = matchTransaction(txnSet, txn, txn.getAccount());
					if (matchedTxn != null) {
						splitMatches[0] = true;
						txnSet.removeTxn(matchedTxn);
						txn.removeSplit(0);
					}
				} else {
					// Several splits: the candidate set is rebuilt from non-split entries inside
					// the early and late windows.
					matchSet.removeAllTxns();
					int txnDate = txn.getDateInt();
					for (AbstractTxn dtxn : txnSet) {
						
						int daysBetween = Util.calculateDaysBetween(dtxn.getDateInt(), txnDate);
						if(dtxn.getClass() != SplitTxn.class &&
								daysBetween < earlyDateMatchWindow &&
								daysBetween > -lateDateMatchWindow) {
							matchSet.addTxn(dtxn);
						}
						
					}
					


					for (int i = matchSet.getSize() - 1; i >= 0; i--) {
						AbstractTxn dtxn = matchSet.getTxnAt(i);
						// An existing single-split parent that transfers to one split's account
						// with the same value is deleted from the book, and that split is kept.
						if (dtxn.getParentTxn().getSplitCount() <= 1) {
							for (int s = 0; s < txn.getSplitCount(); s++) {
								if (!splitMatches[s]) {
									SplitTxn split = txn.getSplit(s);
									if (dtxn.isTransferTo(split.getAccount()) && dtxn.getValue() == split.getParentAmount()) {
										getBook().getTransactionSet().removeTxn(dtxn.getParentTxn());
										txnSet.removeTxn(dtxn);
										splitMatches[s] = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Single transfer: an existing split that transfers to the same other account, with an
			// equal parent value or an equal split value, is kept and takes the new status. The
			// new split is removed, so txn is not saved.
			if (txn.getSplitCount() == 1) {
				AbstractTxn otherTxn = txn.getOtherTxn(0);
				Account otherAcct = otherTxn.getAccount();
				
				for (int i = matchSet.getSize() - 1; i >= 0; i--) {
					AbstractTxn dtxn = matchSet.getTxnAt(i);
					// Only split entries can match here; parent entries are skipped.
					if (!(dtxn instanceof ParentTxn)) {
						if (((dtxn.getParentTxn().getValue() == otherTxn.getValue())
								|| (dtxn.getValue() == txn.getValue()))
								&& (dtxn.isTransferTo(otherAcct))) {
							splitMatches[0] = true;
							txnSet.removeTxn(dtxn);
							dtxn.setStatus(txn.getOtherTxn(0).getStatus());
							txn.removeSplit(0);
							break;
						}
					}
				}
			} else {
				// Split transaction: an existing single-split parent whose account and value equal
				// a new split's is deleted from the book, and the new split takes its status.
				if (txn.getSplitCount() > 1) {
					for (int i = matchSet.getSize() - 1; i >= 0; i--) {
						AbstractTxn dtxn = matchSet.getTxnAt(i);
						if (!(dtxn instanceof ParentTxn)
								&& (dtxn.getParentTxn().getSplitCount() <= 1)) {
							for (int s = 0; s < txn.getSplitCount(); s++) {
								if (!splitMatches[s]) {
									SplitTxn split = txn.getSplit(s);
									if ((dtxn.getParentTxn().getAccount() == split.getAccount())
											&& (dtxn.getValue() == split.getParentAmount())) {
										split.setStatus(dtxn.getOtherTxn(0).getStatus());
										getBook().getTransactionSet().removeTxn(dtxn.getParentTxn());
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
		
		// If every split was matched away, nothing is saved.
		if (txn.getSplitCount() > 0) {
			txn.syncItem();
		}
	}

	/**
	 * Chooses the account as readRegister does, but only an INVESTMENT definition qualifies and a
	 * used target is always cleared. Records are read as investment actions, or as bank records
	 * after a "!InvstBnk" line until a "!Type:Invst" line.
	 */
	private String readInvestmentRegister(String accountName, 
										  BufferedReader in, 
										  String firstLine) throws IOException {

		boolean existingAccount = true;

		// if we're either reading a bank register into an investment account -OR-
		// reading investment txns that had an account explicitly named, we
		// will go and merge the transactions
		Account contextAccount = accountToImportTo;
		if (contextAccount != null && contextAccount.getAccountType() == AccountType.ROOT) {
			contextAccount = null;
		}

		Account account = null;

		if (contextAccount != null) {
			// we have one specific account, and we're reading into it
			if (!inPrescan || (contextAccount.getAccountType() == AccountType.INVESTMENT)) {
				// In the prescan a non-investment target is ignored and a new investment account
				// is created instead.
				account = contextAccount;
				accountToImportTo = null;
			}
		} else if (lastAccountRead != null && lastAccountRead.getAccountType() == AccountType.INVESTMENT) {
			// no context account specified
			account = lastAccountRead;
			lastAccountRead = null; // this only gets used once, afterwards we go onto the next...
		}

		if (account == null) {
			existingAccount = false;
			// create "investment" type, not "security" type
			account = accountForName(accountName, baseCurr, "", AccountType.INVESTMENT, false, null);
			account.setParameter(QIF_IMPORT_AUTOCREATED, true);
			// As in readRegister, the prescan records the new account as the spec's target for the
			// real run, and the real run saves it at once.
			if (inPrescan) {
				spec.setTargetAccount(account);
			} else {
				account.syncItem();
			}
		}

		if (DEBUG) {
			System.err.println("reading investment transactions into '" + account + "'");
		}

		TxnSet txnSet = getBook().getTransactionSet().getTransactionsForAccount(account);
		AccountUtil.sortTransactions(txnSet, 0);
		
		String line = firstLine != null ? firstLine : in.readLine();
		TxnEntry qifTxn;
		int counter = 0;
		boolean bankTxnMode = false;
		
		while (true) {
			qifTxn = readTxn(in, line);
			if (qifTxn == null) {
				break;
			}
			// Same collection rule as readRegister, every 200th record starting with the first;
			// counter is also 1 for the first record.
			if (DO_GC && counter++ % 200 == 0) {
				System.gc();
				System.runFinalization();
				try {Thread.sleep(200);} catch (Throwable t) {}
			}
			ParentTxn txn = null;
			if (bankTxnMode) {
				// The last argument is true when the account was created here; enterInvestTxn uses
				// it to detect a starting balance in the first record.
				txn = enterBasicTxn(account, qifTxn, txnSet, counter, !existingAccount);
			} else {
				txn = enterInvestTxn(account, qifTxn, txnSet, counter, !existingAccount);
			}

			// A skipped record adds nothing; the next line is read as after any other record.
			line = in.readLine();
			// The switch lines are matched untrimmed but in any case and are consumed here; any
			// other "!" line makes readTxn return null, which ends the section.
			if (line != null && line.equalsIgnoreCase("!InvstBnk")) {
				bankTxnMode = true;
				line = in.readLine();					
			} else if (line != null && line.equalsIgnoreCase("!Type:Invst")) {
				bankTxnMode = false;
				line = in.readLine();					
			} 
		}
		return line;
	}
	
	/**
	 * Type used when a named account has to be created: BANK for transfers, EXPENSE for negative
	 * amounts, INCOME for zero or positive ones.
	 */
	private AccountType defaultAccountType(boolean isTransfer, long amount) {
		if (isTransfer) {
			return AccountType.BANK;
		}
		if (amount < 0) {
			return AccountType.EXPENSE;
		} else {
			return AccountType.INCOME;
		}
	}
	
	/**
	 * Builds a ParentTxn from a bank-style record: T amount, D date, C status, P payee, N number,
	 * M memo, L category with an optional "/class", and S, $ and E split lines. Returns null when
	 * the record only sets an opening balance; otherwise returns the transaction, which the real
	 * run either queues or deduplicates and saves.
	 */
	private ParentTxn enterBasicTxn(Account account,
									TxnEntry qifTxn,
									TxnSet txnSet,
									int counter,
									boolean newAccount) {
		boolean possibleDuplicate = false;
		// Amounts are parsed in the account's currency with the spec's decimal character.
		long amount = qifTxn.getAmount("T", account.getCurrencyType());
		int dateInt = qifTxn.getDateInt("D");
		byte status = qifTxn.getStatus("C");

		CurrencyType currency = account.getCurrencyType();
		String description = qifTxn.getRecord("P");

		String categoryStr = qifTxn.getAccount("L");
		String classStr = qifTxn.getClass("L");

		if (qifTxn.hasRecord("L") && ! qifTxn.hasRecord("P")) {
			// no payee, so the category is used as the description
			description = categoryStr;
		}
		
		// this will be set below
		Account category = null;
		CurrencyType secondaryCurrency = null;
		double rate = 1;
		
		// The date plus counter milliseconds gives each record a distinct timestamp.
		ParentTxn txn = ParentTxn.makeParentTxn(getBook(),
							dateInt,
							dateInt,
							Util.convertIntDateToLong(dateInt)
									.getTime() + counter,
							qifTxn.getRecord("N"),
							account,
							description,
							qifTxn.getRecord("M"),
							-1,
							qifTxn.getStatus("C"));

		// tag the transaction with this import session
		txn.setParameter("qif_sn", sessionID);
			
		// sub-txns
		if (qifTxn.getNumSplits() > 0) {
			long splitTotalVal = 0;
	    	for (int i = 0; i < qifTxn.getNumSplits(); i++) {
	    		TxnEntry split = qifTxn.getSplit(i);
	    		// Every split amount is parsed in the parent account's currency.
	    		long splitAmount = split.getAmount("$", currency);
	    		splitTotalVal += splitAmount;

				boolean isTransfer = false;
	    		String splitCategory = split.getAccount("S");  // may be "[account name]" or a category name

				// the name may be enclosed in brackets... if it is, this must be a transfer
				String splitClass = split.getClass("S");
				if (splitCategory.startsWith("[") && splitCategory.endsWith("]")) {
					splitCategory = splitCategory.substring(1, splitCategory.length() - 1).trim();
					isTransfer = true;
					// A single bracketed split makes the whole record a possible duplicate.
					possibleDuplicate = true;
				}

				// A split name that resolves to the source account itself is retried with "X"
				// appended (see accountForName).
				Account splitAcct = accountForName(splitCategory, currency, "", defaultAccountType(isTransfer, splitAmount), true, account);
				secondaryCurrency = splitAcct.getCurrencyType();

				double srate = CurrencyUtil.getRawRate( currency, secondaryCurrency, dateInt );
	    		SplitTxn splitTxn = SplitTxn.makeSplitTxn(txn,
	    				splitAmount, 
						srate,
						splitAcct, 
						split.getRecord("E"), 
						-1, 
						status);

				txn.addSplit( splitTxn );

				// The class after '/' becomes the split's only keyword.
				if ( splitClass != null && splitClass.trim().length() > 0) {
					splitTxn.setKeywords(Arrays.asList(splitClass.trim()));
				}
	    	}
			// A nonzero T that the splits do not add up to gets a balancing split. For example, T
			// -100.00 with splits of -60.00 and -30.00 adds -10.00 to the account named by the
			// empty string, which is created as BANK if none matches.
			if (amount != 0 && splitTotalVal != amount) {
		    	long adjustAmount = amount - splitTotalVal;
		    	Account adjustAcct = accountForName("", currency, "", defaultAccountType(true, adjustAmount), true, account);
				CurrencyType adjustCurrency = adjustAcct.getCurrencyType();
				double adjustRate = CurrencyUtil.getRawRate(currency, adjustCurrency, rate);
				txn.addSplit(SplitTxn.makeSplitTxn(txn, adjustAmount,  
						adjustRate, adjustAcct, "", -1, status));
			}
		} else {

			// single sub-txn
			boolean isTransfer = false;
			// A bracketed category names a transfer account; "[Savings]" becomes "Savings".
			if (categoryStr.startsWith("[") && categoryStr.endsWith("]")) {
				categoryStr = categoryStr.substring(1, categoryStr.length() - 1).trim();
				possibleDuplicate = true;
				isTransfer = true;
			}
			
			if (possibleDuplicate) {
	   			// A transfer to "Start Balance", or to this same account with a payee of "opening
	   			// balance" or "start balance" in any case, only sets the start balance and yields
	   			// no transaction. The balance is set only in the real run and only when the amount
	   			// is nonzero.
	   			if ("Start Balance".equalsIgnoreCase(categoryStr) ||
	   					(account.getAccountName().equals(categoryStr) && OPENING_BALANCE_STRINGS.containsKey(description.toLowerCase()))) {
	   				if (amount != 0 && !inPrescan) {
						account.setStartBalance(amount);
	   				}
					return(null); // skip this txn
				}
			}
					
    		// For a non-transfer with no matching account, a negative amount creates an EXPENSE
    		// category and a zero or positive one an INCOME category.
    		Account acct = accountForName(categoryStr, currency, "",
					defaultAccountType(isTransfer, amount), true, account);
    		secondaryCurrency = acct.getCurrencyType();
			category = acct;
    		rate = CurrencyUtil.getRawRate(currency, secondaryCurrency, dateInt);
			SplitTxn split = SplitTxn.makeSplitTxn( txn,
					amount,
					rate,
					category,
					qifTxn.getRecord("P"),
					-1,
					qifTxn.getStatus("C"));
  			txn.addSplit( split );

			// The class text is trimmed, and keywords are set whenever L contained a '/'.
			if (classStr != null && classStr.trim().length() > 0) {
				classStr = classStr.trim();
			}
			if (classStr != null) {
				split.setKeywords(Arrays.asList(classStr));
			}
		}
		
		
		// The prescan saves nothing; a category or more than one split marks the import as not
		// downloaded.
		if (inPrescan) {
			// does this transaction qualify the import as "non-downloaded" file?
			if (!StringUtils.isBlank(qifTxn.getRecord("L")) || (qifTxn.getNumSplits() > 1)) {
				setNotDownloaded();
			}
		} else {
			if (spec.getSourceType() == ImportDataSourceType.DOWNLOADED) {
				// downloaded transactions are collected for the online transaction merger
				OnlineTxn olTxn = new OnlineTxn();
				olTxn.setFIID("qif");
				olTxn.setProtocolType(OnlineTxn.PROTO_TYPE_QIF);
				// The record's canonical form serves as the online id, and its raw lines are kept
				// as the original form.
				olTxn.setFITxnId( getTxnID(qifTxn));
				olTxn.setDateInitiatedInt(txn.getDateInt());
				olTxn.setDatePostedInt(txn.getDateInt());
				olTxn.setDateAvailableInt(txn.getDateInt());
				olTxn.setAmount(txn.getValue());
				olTxn.setCheckNum(txn.getCheckNumber());
				olTxn.setMemo(txn.getMemo());
				olTxn.setName(txn.getDescription());
				olTxn.setAllowDuplicateIDs(true);
				olTxn.setOriginalForm(qifTxn.getOriginalLines());
				if (DEBUG) {
					System.err.println(">>>> added QIF txn: "+olTxn);
				}
				// Queued per account; the merger handles it in syncUpdatedCurrenciesAndAccounts
				// after the parse.
				setAccountWasUpdated( account, olTxn );
			} else {
				// other transactions are not reimported if they match an existing transaction
				if (DEBUG) {
					System.err.println(" qif txn at line "+getLineNumber()+": "+qifTxn+" --> "+txn);
				}
				// The raw lines are stored on the transaction before deduplication.
				txn.setParameter( "qif.orig-txn", qifTxn.getOriginalLines() );

				eliminateDuplicatesAndAddTxn(txn, possibleDuplicate, txnSet);
			}
		}
		
		return txn;
	}
	
	private ParentTxn enterInvestTxn(Account account,
									 TxnEntry qifTxn,
									 TxnSet txnSet,
									 int counter, 
									 boolean newAccount) {
		CurrencyType currency = account.getCurrencyType();
		AccountBook book = getBook();
		Account rootAcct = book.getRootAccount();
		String categoryStr, incomeStr;
		byte status;

		// grab transaction fields, most are optional so we must be sure to default
		// them to values later on
		int dateInt     	 = qifTxn.getDateInt( "D" );
		categoryStr          = qifTxn.getAccount( "L" );
		String actionStr     = qifTxn.getRecord( "N" );
		String memoStr   	 = qifTxn.getRecord( "P" );
		String securityStr   = qifTxn.getRecord( "Y" );
		String descStr	 	 = qifTxn.getRecord( "M" );
		double price     	 = qifTxn.getRate( "I" );
		double qty		 	 = qifTxn.getRate( "Q", 0 );
		long   commission 	 = qifTxn.getAmount( "O", currency );

		// fall back to the total field
		long   amount	 	 = qifTxn.getAmount( "$", currency );
		// A missing or zero $ falls back to T.
		if ( amount == 0 ) {
			amount = qifTxn.getAmount( "T", currency );
		}
		status = qifTxn.getStatus( "C" );

        // Unlike bank records, the bracketed "[Start Balance]" text is compared before the
        // brackets are removed, and the balance is stored in both passes.
        if( "[Start Balance]".equalsIgnoreCase( categoryStr ) ) {
            if ( amount != 0 ) {
                account.setStartBalance( amount );
            }
            return null; // skip this txn
        }

		boolean possibleDuplicate = false;
		boolean hasBrackets = false;

		if ( categoryStr.startsWith("[") && categoryStr.endsWith("]")) {
			// a bracketed category names a transfer account
			categoryStr = categoryStr.substring(1, categoryStr.length() - 1).trim();
			possibleDuplicate = true;
			hasBrackets = true;
		}

		incomeStr    = "";
		boolean isXfr         = false;
		boolean isSharesOut   = false;
		boolean isSharesIn    = false;
		boolean isBuyXfr = false;
		boolean isSellXfr = false;
		boolean isIncome = false;
		boolean isExpense = false;
		boolean hasSecurity  = true;
		boolean hasPrice     = true;
		AccountType xfrAcctType = AccountType.BANK;
		InvestTxnType transferType;

		boolean securityHasNoShares = false;

		// Each branch below fixes the signs of amount and qty and chooses the splits that follow;
		// Buy, for example, negates both, so $ 500.00 and Q 5 become -500.00 and -5.
		if ( actionStr.equals( "Sell" ) ) {
			transferType = InvestTxnType.SELL;
		} else if ( actionStr.equals( "SellX" ) ) {
			isSellXfr  = true;
			isXfr      = true;
			transferType = InvestTxnType.SELL_XFER;
		} else if ( actionStr.equals( "Buy" ) ) {
			amount = -amount;
			qty = -qty;
			transferType = InvestTxnType.BUY;
		} else if ( actionStr.equals( "BuyX" ) ) {
			amount = -amount;
			qty    = -qty;
			// A BuyX that transfers from this same account takes its shares from an income
			// category named after the security plus the localized shares-in text.
			if (hasBrackets && categoryStr.equals(account.getAccountName())) {
				// transfer from the account itself: the shares come from an income category
				xfrAcctType = AccountType.INCOME;
				categoryStr = securityStr + " " + resources.strings().sec_shares_in;
			}
			isXfr  = true;
			isBuyXfr = true;
			transferType = InvestTxnType.BUY_XFER;
		} else if ( actionStr.equals( "XOut" ) ) {
			// Withdrawal: amount and quantity become positive and no security split is added; a
			// non-empty memo replaces the security name.
			amount = Math.abs( amount );
			qty    = Math.abs( qty );
			isXfr  = true;
			// if there is a memo, it might better reflect our "security" in the case of a security withdrawal
			if ( ! memoStr.equals( "" ) ) {
				securityStr = memoStr;
			}
			transferType = InvestTxnType.BANK;
			hasSecurity  = false;
		} else if ( actionStr.equals( "XIn" ) ) {
        	// check if this is a cash account opening balance txn
			if( OPENING_BALANCE_STRINGS.containsKey( memoStr.toLowerCase()) ) {
			    // An opening-balance memo sets the start balance, renames the account after the
			    // category when one is given, and yields no transaction.
			    account.setStartBalance( amount );

			    // the category holds the account's name
			    if( categoryStr.trim().length() > 0 ) {
			        account.setAccountName(categoryStr);
			    }
			    return( null ); // skip this txn
			}
			// In the first record of an account created here, a bracketed transfer from an unknown
			// account, or from one that is not BANK, CREDIT_CARD or INVESTMENT, is taken as the
			// starting balance and names the account.
			if (counter == 1 && hasBrackets && newAccount) {
				// a first transfer into a new account may be its starting balance
				Account nameCheck = rootAcct.getAccountByName(categoryStr);
				if (nameCheck == null) {
				    // if this is not a recognized bank account, then this must be the starting balance
					account.setStartBalance( amount );
                	account.setAccountName( categoryStr );
                	return( null ); // skip this txn
				} else {
					if (nameCheck.getAccountType() != AccountType.BANK &&
						nameCheck.getAccountType() != AccountType.CREDIT_CARD &&
						nameCheck.getAccountType() != AccountType.INVESTMENT) {
									    // if this is not a recognized bank account, then this must be the starting balance
						account.setStartBalance( amount );
                		account.setAccountName( categoryStr );
                		return( null ); // skip this txn

					}
				}
			}
			isXfr       = true;
			// XIn always ends up with a negative amount.
			amount      = -Math.abs( amount );
			transferType = InvestTxnType.BANK;
			hasSecurity = false;
		} else if ( actionStr.equals( "DivX" ) ) {
			amount = -amount;
			qty    = -qty;
			isXfr   = true;
			isIncome = true;
			hasPrice = qifTxn.hasRecord( "I" );
			incomeStr = resources.strings().div_inc;
			securityHasNoShares = true;
			transferType = InvestTxnType.DIVIDENDXFR;
			xfrAcctType = AccountType.BANK;
		} else if ( actionStr.equals( "Div" ) || actionStr.equals( "RtrnCap" ) ) {
			amount = -amount;
			qty    = -qty;
			isIncome = true;
			hasPrice = qifTxn.hasRecord( "I" );
			incomeStr = resources.strings().div_inc;
			securityHasNoShares = true;
			transferType = InvestTxnType.DIVIDEND;
		} else if ( actionStr.equals( "CGLongX" ) ) {
        	amount = -Math.abs( amount );
            qty    = -Math.abs( qty );
            isXfr   = true;
            isIncome = true;
            hasPrice = false;
            incomeStr = resources.strings().LT_cap_gains;
            securityHasNoShares = true;
			transferType = InvestTxnType.DIVIDENDXFR;
		  	xfrAcctType = AccountType.BANK;
        } else if ( actionStr.equals( "CGLong" ) ) {
            amount = -Math.abs( amount );
            qty    = -Math.abs( qty );
            isIncome = true;
            hasPrice = false;
            incomeStr = resources.strings().LT_cap_gains;
            securityHasNoShares = true;
			transferType = InvestTxnType.DIVIDEND;
        } else if ( actionStr.equals( "CGMidX" ) ) {
            amount = -Math.abs( amount );
            qty    = -Math.abs( qty );
            isXfr   = true;
            isIncome = true;
        	hasPrice = false;
            incomeStr = resources.strings().MT_cap_gains;
            securityHasNoShares = true;
			transferType = InvestTxnType.DIVIDENDXFR;
		  	xfrAcctType = AccountType.BANK;
        } else if ( actionStr.equals( "CGMid" ) ) {
            amount = -Math.abs( amount );
            qty    = -Math.abs( qty );
            isIncome = true;
            hasPrice = false;
            incomeStr = resources.strings().MT_cap_gains;
            securityHasNoShares = true;
			transferType = InvestTxnType.DIVIDEND;
        } else if ( actionStr.equals( "CGShortX" ) ) {
            amount = -Math.abs( amount );
            qty    = -Math.abs( qty );
            isXfr   = true;
            isIncome = true;
            hasPrice = false;
            incomeStr = resources.strings().ST_cap_gains;
            securityHasNoShares = true;
			transferType = InvestTxnType.DIVIDENDXFR;
		  	xfrAcctType = AccountType.BANK;
        } else if ( actionStr.equals( "CGShort" ) ) {
        	amount = -Math.abs( amount );
            qty    = -Math.abs( qty );
        	isIncome = true;
            hasPrice = false;
		 	incomeStr = resources.strings().ST_cap_gains;
			securityHasNoShares = true;
			// With no quantity this is a plain dividend, otherwise a reinvestment.
			transferType = (qty == 0) ? InvestTxnType.DIVIDEND
										: InvestTxnType.DIVIDEND_REINVEST;
        } else if ( actionStr.equals( "ReinvDiv" ) ) {
			// Reinvest actions make amount and quantity negative, add an income split from the
			// matching category, and add a security split that carries the shares.
			amount = -Math.abs( amount );
            qty    = -Math.abs( qty );
			isIncome = true;
			incomeStr = resources.strings().div_inc;
			transferType = InvestTxnType.DIVIDEND_REINVEST;
		} else if ( actionStr.equals( "ReinvInt" ) ) {
			amount = -Math.abs( amount );
			qty    = -Math.abs( qty );
			isIncome = true;
			incomeStr = resources.strings().int_inc;
			transferType = InvestTxnType.DIVIDEND_REINVEST;
		} else if ( actionStr.equals( "ReinvLg" ) ) {
			amount = -Math.abs( amount );
			qty    = -Math.abs( qty );
			isIncome = true;
			incomeStr = resources.strings().LT_cap_gains;
			transferType = InvestTxnType.DIVIDEND_REINVEST;
		} else if ( actionStr.equals( "ReinvMd" ) ) {
			amount = -Math.abs( amount );
			qty    = -Math.abs( qty );
			isIncome = true;
			incomeStr = resources.strings().MT_cap_gains;
			transferType = InvestTxnType.DIVIDEND_REINVEST;
		} else if (  actionStr.equals( "ReinvSh" ) ) {
			amount = -Math.abs( amount );
			qty    = -Math.abs( qty );
			isIncome = true;
			incomeStr = resources.strings().ST_cap_gains;
			transferType = InvestTxnType.DIVIDEND_REINVEST;
		} else if ( actionStr.equals( "ShrsIn" ) ||
					actionStr.equals( "AktZu" )		// German
						) {
			// Shares added without cash: the price defaults to 1.0 when missing, and the transfer
			// side is an INCOME account named by L, or by the security when L is blank, valued at
			// price times quantity.
			hasPrice = false;
		    qty = -qty;
		    isSharesIn = true;
		    isXfr      = true;
		    // we're making shares, so let's assume a cost of $1 if none was provided
		    if( price == 0 ) {
		    	price = 1.0;
		    }
		    transferType = InvestTxnType.BUY_XFER;
			xfrAcctType = AccountType.INCOME;
			if (categoryStr.trim().length() <= 0) {
				categoryStr = securityStr;
			}
		} else if ( actionStr.equals( "ShrsOut" ) ) {
		    // Shares removed: the transfer side is an EXPENSE account named by L, or by the
		    // security when L is blank.
		    hasPrice = false;
		    isXfr = true;
		    isSharesOut = true;
		    transferType = InvestTxnType.SELL_XFER;
            xfrAcctType = AccountType.EXPENSE;
            if (categoryStr.trim().length() <= 0) {
            	categoryStr = securityStr;
            }
		} else if ( actionStr.equals( "IntIncX" ) ) {
			amount = -amount;
		    qty    = -qty;
		    isXfr   = true;
		    isIncome = true;
	        hasPrice = false;
		    incomeStr = resources.strings().int_inc;
			securityHasNoShares = true;
			transferType = (qty == 0) ? InvestTxnType.DIVIDEND
										: InvestTxnType.DIVIDEND_REINVEST;
		  	xfrAcctType = AccountType.BANK;
		} else if ( actionStr.equals( "IntInc" ) ) {
		    amount = -amount;
		    qty    = -qty;
		    isIncome = true;
		    hasPrice = false;
		    incomeStr = resources.strings().int_inc;
		    securityHasNoShares = true;
			transferType = (qty == 0) ? InvestTxnType.DIVIDEND
										: InvestTxnType.DIVIDEND_REINVEST;
		} else if ( actionStr.equals( "MiscInc" ) ) {
			// With a security, the L text after the first '_' names the income category
			// ("Misc_Fees" gives "Fees"), and an empty L uses the localized misc income name.
			// Without a security the record is a cash income to the L category.
			if ( ! securityStr.equals( "" ) ) {
			    amount   = -amount;
		        qty      = -qty;
		        isIncome = true;
		        if ( ! categoryStr.equals( "" ) ) {
		            int index = categoryStr.indexOf( '_' );
		            if ( index >= 0 ) {
		                categoryStr = categoryStr.substring( index + 1 );
		            }
		            incomeStr = categoryStr;
		        } else {
		            incomeStr = resources.strings().misc_inc;
		        }
		        securityHasNoShares = true;
		        hasPrice = false;
				transferType = InvestTxnType.MISCINC;
			} else {
			    amount      = -amount;
			    qty         = -qty;
			    isIncome    = true;
			    hasSecurity = false;
			    hasPrice = false;
			    incomeStr   = categoryStr;
				transferType = InvestTxnType.BANK;
			}
		} else if ( actionStr.equals( "MargInt" ) ) {
			// Margin interest is a cash expense to the L category, with no security.
			isExpense   = true;
			hasSecurity = false;
			hasPrice    = false;
			incomeStr   = categoryStr;
			transferType = InvestTxnType.BANK;
		} else if ( actionStr.equals( "MiscExp" ) ) {
			if ( ! securityStr.equals( "" ) ) {
			    isExpense  = true;
				if ( !categoryStr.equals( "" ) ) {
				    int index = categoryStr.indexOf( '_' );
				    if ( index >= 0 ) {
				        categoryStr = categoryStr.substring( index + 1 );
				    }
				    incomeStr = categoryStr;
				} else {
				    incomeStr = resources.strings().misc_exp;
				}
				securityHasNoShares = true;
				hasPrice = false;
				transferType = InvestTxnType.MISCEXP;
			} else {
			    isExpense    = true;
			    hasSecurity = false;
			    hasPrice    = false;
			    incomeStr   = categoryStr;
				transferType = InvestTxnType.BANK;
			}
		} else if ( actionStr.equals("StkSplit")) {
			// A stock split is stored only when a security is named; the record adds no
			// transaction either way.
			if (securityStr != null && securityStr.trim().length() > 0) {
				addStockSplitInt(account, securityStr, dateInt, price, qty);
			}
			return null;
		} else {
			// Unknown actions become a cash transfer to the L account, with no security.
			isXfr       = true;
			hasSecurity = false;
			transferType = InvestTxnType.BANK;
		}
			
		// The payee comes from P, else M, else a single space.
		String payeeField = memoStr;
		if (payeeField.length() <= 0) {
			payeeField = descStr;
		}
		if (payeeField.length() <= 0) {
			payeeField = " ";
		}

		// The memo joins P and M on separate lines; trimming removes the newline when either one
		// is empty.
		ParentTxn txn = ParentTxn.makeParentTxn( book,
				dateInt,
				dateInt,
				Util.convertIntDateToLong(dateInt).getTime() + counter,
				actionStr,
				account,
				payeeField,
				(memoStr + "\n" + descStr).trim(),
				-1,
				status );

		txn.setParameter( "qif_invst_action", actionStr );
		txn.setParameter( "qif_sn", sessionID );

		// commission
		SplitTxn split;

		// Commission is booked as a negative split to the commission expense account at rate 1.
		if ( commission != 0 ) {
			Account commissionAcct = accountForName( commissionStr, currency, "", AccountType.EXPENSE, false, account );
			split = SplitTxn.makeSplitTxn( txn,
					-commission,
					1,
					commissionAcct,
					"",
					-1,
					status );            

			txn.addSplit( split );
			TxnUtil.setCommissionPart(split);
		}

		// income split (for dividends)
		if ( isIncome ) {
			// The income split carries -amount, so Div with $ 20.00, negated above to -20.00,
			// gives +20.00 here.
			Account incAccount = accountForName( incomeStr, currency, "", AccountType.INCOME, false, account );
	  		CurrencyType secondaryCurrency = incAccount.getCurrencyType();
	  		double rate = CurrencyUtil.getRawRate( currency, secondaryCurrency );
			split = SplitTxn.makeSplitTxn( txn,
					-amount,
					rate,
					incAccount,
					( actionStr + " " + securityStr + " " + memoStr + " "+ descStr ).trim(),
					-1,
					status );
			txn.addSplit( split );
			TxnUtil.setIncomePart(split);
		}

		// expense split (for interest)
		if ( isExpense ) {
			Account expAccount = accountForName( incomeStr, currency, "", AccountType.EXPENSE, false, account );
			CurrencyType secondaryCurrency = expAccount.getCurrencyType();
			double rate = CurrencyUtil.getRawRate( currency, secondaryCurrency );
			split = SplitTxn.makeSplitTxn( txn,
				-amount,
				rate,
				expAccount,
				( actionStr + " " + securityStr + " " + memoStr + " "+ descStr ).trim(),
					-1,
					status );
			txn.addSplit( split );
			TxnUtil.setExpensePart(split);			
		}

		// transfer account split
		if ( isXfr ) {
			// The transfer account is matched leniently and created with xfrAcctType if it is
			// missing.
			Account xfrAcct = accountForName(categoryStr, currency, "", xfrAcctType, true, account);
	  		CurrencyType secondaryCurrency = xfrAcct.getCurrencyType();
	  		int multiplier = 1;
	  		// Share transfers value the split at price times quantity in the transfer currency and
	  		// reverse its sign. ShrsIn with I 2.00 and Q 10 gives amount -20.00 from 2.00 times
	  		// -10, and the split +20.00.
	  		if( isSharesOut || isSharesIn ) {
	  			amount = secondaryCurrency.getLongValue( price * qty );
				multiplier = -1;
			}
	  		double rate = CurrencyUtil.getRawRate( currency, secondaryCurrency );

			// share transfers use the negated share value
	  		split = SplitTxn.makeSplitTxn( txn,
					amount * multiplier,
				Math.round(amount*multiplier * rate),
					rate,
					xfrAcct,
					memoStr.trim(),
					-1,
					status );
			txn.addSplit( split );
			TxnUtil.setXfrPart(split);
		}

		// security split
		if ( hasSecurity ) {
			// Finds or creates the security sub-account under this investment account.
			Account securityAcct = addSecurityAccount(account, securityStr, price);
	  		CurrencyType secCurr = securityAcct.getCurrencyType();
			long numShares;

      
	  		// A zero price becomes 0.0001 so that 1/price stays finite; 0.0001 is later excluded
	  		// when prices are saved.
	  		if (price == 0) {
	  			price = 0.0001;
	  		}
	  		if (isSharesOut) {
	  			// ShrsOut recomputes amount from price and quantity, scaled by the difference
	  			// between the security's and the account currency's decimal places.
	  			amount = Math.round(price * (qty * Math.pow(10, (secCurr.getDecimalPlaces() - currency.getDecimalPlaces()))));
			}
	  		double rawPrice = price == 0 ? CurrencyUtil.getRawRate(secCurr, currency) : CurrencyUtil.getRawRate(secCurr, currency, 1/price);

            // the sign of the share count follows the sign of the amount
            amount += commission;
			// Commission is added to the amount before the shares take the amount's sign. Buy with
			// $ 1000.00, O 10.00 and Q 10 gives amount -990.00 and negative shares, so the split
			// carries +990.00 and 10 shares.
			numShares = secCurr.getLongValue( qty );
			if ((amount < 0 && numShares > 0)
				|| (amount > 0 && numShares < 0)) {
				numShares = -numShares;
			}
            // Dividend-style actions keep a security split, but with zero value and zero shares.
            if ( securityHasNoShares ) {
                amount    = 0;
                numShares = 0;
            }

			split = SplitTxn.makeSplitTxn( txn,
				-amount,
				-numShares,
				rawPrice,
				securityAcct,
				securityStr,
				-1,
				status );
			txn.addSplit( split );
			TxnUtil.setSecurityPart(split);

			// update current and historical prices
			if( ! inPrescan ) {
				if ( hasPrice) {
					// Prices of 0, 1 and 0.0001 are not saved.
					if ((price != 0) && (price != 1) && price != 0.0001) {
						long longDate = Util.convertIntDateToLong(dateInt).getTime();
						List<CurrencySnapshot> history = secCurr.getSnapshots();
						// Takes the later of the first and last snapshot dates. The current rate
						// moves only when this date is after that date and after the stored
						// price_date; the snapshot for this date is always written.
						int maxHistoryDate = history.size() <= 0 ? 0 :
								Math.max(history.get(0).getDateInt(), history.get(history.size() - 1).getDateInt());
						if (maxHistoryDate < dateInt && secCurr.getLongParameter("price_date", 0) < longDate) {
							secCurr.setRate(1.0D/price, currency);
							secCurr.setParameter("price_date", longDate);// date of the latest rate
						}
						// record the historical price
						CurrencySnapshot snapshot = secCurr.setSnapshotInt(dateInt, 1 / price, account.getCurrencyType());
						snapshot.syncItem();
					}
				}
			}
			
			// check for reinvested dividends
			if ((transferType == InvestTxnType.DIVIDEND) || (transferType == InvestTxnType.DIVIDENDXFR)) {
				// After the security split, a DIVIDEND or DIVIDENDXFR with a nonzero amount or
				// share count is recorded as a reinvestment and flagged "reinvest".
				if (amount != 0 || numShares != 0) {
					transferType = InvestTxnType.DIVIDEND_REINVEST;
					txn.setParameter( "reinvest", true);
				}
			}
		}

	  	if (transferType != null) {
			txn.setInvestTxnType(transferType);
		}

		// Unlike bank records, investment records always go through deduplication in the real run,
		// even from a downloaded source.
		if ( ! inPrescan ) {
			txn.setParameter( "qif.orig-txn", qifTxn.getOriginalLines() );

			// have the transaction perform duplicate prevention
			eliminateDuplicatesAndAddTxn( txn, possibleDuplicate, txnSet );
		}
		
		return txn;
	}
	
	/**
	 * Reads security definitions: N name, S ticker, T type. Each record finds or creates a
	 * security currency with id "^"+ticker (derived from the name when there is no ticker) and
	 * stores the type in "sec_type", which addSecurityAccount maps to a security type.
	 */
	private String readSecurityRegister(BufferedReader in) throws IOException {
	   String nameStr, typeStr, tickerStr;
	   boolean hasCurrency;
	   
	   String line = in.readLine();
	   TxnEntry qifTxn = null;
	   
	   while ((qifTxn = readTxn(in, line)) != null) {
	      nameStr = qifTxn.getRecord("N");
	      tickerStr = qifTxn.getRecord("S");
	      typeStr = qifTxn.getRecord("T");

	      // a "Market Index" entry is skipped; the rest of the security list is read
	      if (typeStr.equals("Market Index")) {
	    	  // Market indexes get no currency; reading continues with the next record.
	    	  line = in.readLine();
	    	  continue;
	      }

	      hasCurrency = false;
		  // With a blank name the ticker is used as the name.
		  CurrencyType ctype = currencyForIDString( StringUtils.isBlank(tickerStr) ? null : "^" + tickerStr,
				  								StringUtils.isBlank(nameStr) ? tickerStr : nameStr,
				  								CurrencyType.Type.SECURITY );
		  
	      ctype.setParameter("sec_type", typeStr);
	      ctype.setTickerSymbol(tickerStr);

	      line = in.readLine();
	   }
	   
	   return line;
	}

	// this looks for earlier single-split txns on the same date that match
	// one of this txn's splits, and merges them into it
	private void matchSplits(ParentTxn txn, TxnSet txnSet) {
	   // Stops after the first merge. The shared static arrays grow to the split count plus 5 when
	   // they are too small.
	   Account account = txn.getAccount();
	   int dt = txn.getDateInt();
	   int splitCount = txn.getSplitCount();

	   if (matchSplits.length < txn.getSplitCount()) {
		   matchSplits = new SplitTxn[splitCount + 5];
		   splitAmts = new long[matchSplits.length];
	   }

	   for (int i = splitCount - 1; i >= 0; i--) {
		   matchSplits[i] = txn.getSplit(i);
		   splitAmts[i] = matchSplits[i].getParentAmount();
	   }

	   TxnSet allTxns = getBook().getTransactionSet().getAllTxns();
	   for (AbstractTxn atxn: allTxns) {
		   // filter by same date... if it is from the same account, has only one
		   // split, and that matches one of our splits, then merge them
		   if (atxn.getDateInt() != dt) continue;
		   if (atxn.getAccount() != account) continue;
		   if (atxn.getParentTxn().getSplitCount() != 1) continue;
		   if (atxn.getClass() != SplitTxn.class) continue;

			for (int i = splitAmts.length - 1; i >= 0; i--) {
				if (atxn.getValue() == -splitAmts[i]) {
					// looking for a transaction that contains only the category that matches our split
					if (atxn.getParentTxn().getAccount() == matchSplits[i].getAccount()) {
						matchSplits[i].setStatus(atxn.getStatus());
						getBook().getTransactionSet().removeTxn(atxn.getParentTxn());
						return;
					}
				}
			}
		}
	}

	/**
	 * Reused by matchTransaction and cleared at each call.
	 */
	private final TxnSet candidates = new TxnSet();

	private static SplitTxn[] matchSplits = new SplitTxn[15];
	private static long[] splitAmts = new long[15];

	/**
	 * Returns the first entry within the date windows that has the same all-digit check number.
	 * Without such a number it returns the first entry of equal value, and when txn2Match is a
	 * parent it skips parent entries that carry an all-digit check number. A returned entry is
	 * removed from txnSet.
	 */
	private AbstractTxn matchTransaction(TxnSet txnSet, ParentTxn txn2Match, Account account) {
		// finds an existing transaction that matches the imported one
		if (DEBUG) {
			System.err.println("  - filtering by checknum...");
		}

		int txnDate = txn2Match.getDateInt();
		txn2Match.getValue();

		// if both txns are parent txns and they have a check number then
		// we have to make sure the check number is the same before flagging
		// a possible duplicate
		boolean isParent = txn2Match.getClass() == ParentTxn.class;
		String chNum = txn2Match.getCheckNumber().trim();
		// Only all-digit check numbers count: "1042" does, while "EFT" and "" do not.
		boolean hasCheckNum = chNum.length() > 0;
		for (int i = 0; i < chNum.length(); i++) {
			char ch = chNum.charAt(i);
			if ((ch < '0') || (ch > '9')) {
				hasCheckNum = false;
				break;
			}
		}

		if (DEBUG) {
			System.err.println("  - filtering by date, status, and check#");
		}
		candidates.removeAllTxns();
		for (int i = 0; i < txnSet.getSize(); i++) {
			AbstractTxn txn = txnSet.getTxnAt(i);

			int daysBetween = Util.calculateDaysBetween(txn.getDateInt(), txnDate);
			// With the downloaded windows of 90 and 2, entries up to 90 days away on one side and
			// up to 2 on the other qualify, both limits inclusive.
			if ((daysBetween <= earlyDateMatchWindow) && (daysBetween >= -lateDateMatchWindow)) {
				if (hasCheckNum) {
					if (txn.getCheckNumber().trim().equals(chNum)) {
						txnSet.removeTxn(txn);
						return txn;
					}
				} else {
					if (txn.getClass() == ParentTxn.class && isParent) {
						String chNum2 = txn.getCheckNumber().trim();
						boolean hasCheckNum2 = chNum2.length() > 0;
						for (int j = 0; j < chNum2.length(); j++) {
							char ch = chNum2.charAt(j);
							if ((ch < '0') || (ch > '9')) {
								hasCheckNum2 = false;
								break;
							}
						}
						if (hasCheckNum2) {
							continue;
						}
					}
					candidates.addTxn(txn);
				}
			}
		}

		// A numeric check number that found no same-numbered entry never falls back to matching by
		// value.
		if (hasCheckNum) {
			if (DEBUG) {
				System.err.println("  - no match, because txn has a check number");
			}
			return null;
		}

		// filter by amount
		if (DEBUG) {
			System.err.println("  - "+candidates.getSize()+" possible matches, filtering by value...");
		}
		for (int i = 0; i < candidates.getSize(); i++) {
			AbstractTxn txn = candidates.getTxnAt(i);
			if (txn.getValue() != txn2Match.getValue()) {
				// Removing at i and stepping i back keeps the scan from skipping the entry that
				// moves into slot i.
				candidates.removeTxnAt(i);
				i--;
			}
		}

		if (candidates.getSize() > 0) {
			AbstractTxn tmpTxn = candidates.getTxnAt(0);
			txnSet.removeTxn(tmpTxn);
			return tmpTxn;
		}

		return null;
	}

	/**
	 * Looks for a SECURITY sub-account of parent whose name equals securityStr ignoring case; a
	 * blank name matches a blank-named one. Otherwise it finds or creates the "^"+name security
	 * currency and creates a sub-account under parent, typed from the currency's "sec_type".
	 */
	private Account addSecurityAccount(Account parent, String securityStr, double price) {
		boolean noSecurityID = securityStr == null || securityStr.trim().length() <= 0;
		Account secAcct = null;

		String matchStr = securityStr.trim().toUpperCase();
		for (int i = 0; i < parent.getSubAccountCount(); i++) {
			Account subAcct = parent.getSubAccount(i);
			if (subAcct.getAccountType() == AccountType.SECURITY) {
				if ((noSecurityID && subAcct.getAccountName().trim().length() <= 0)
						|| (!noSecurityID && subAcct.getAccountName().trim().equalsIgnoreCase(matchStr))) {
					secAcct = subAcct;
					break;
				}
			}
		}

		if (secAcct == null) {
			String currID = "^" + securityStr;
			CurrencyType secCurr = currencyForIDString( currID, securityStr, CurrencyType.Type.SECURITY);
			if (price == 0) {
				price = 0.0001;
			}

   			secCurr.setRate( 1 / price, secCurr.getRelativeCurrency() );
   			// without any price history, set the rate relative to the parent account's currency
   			if ( secCurr.getSnapshots().size() == 0 && secCurr.getLongParameter("price_date", 0) <= 0 ) {
   				// With no snapshots and no price_date, the rate is set again, this time relative
   				// to the parent account's currency.
   				secCurr.setRate( 1 / price, parent.getCurrencyType() );
   			}

			// The full name "Parent:Security" makes accountForName place the account under the
			// parent; forceCreate skips the name-only lookups.
			secAcct = accountForName(parent.getFullAccountName() + ":" + securityStr, secCurr, "", AccountType.SECURITY, false, null, true);
			String typeString = secCurr.getParameter("sec_type");
			if (typeString == null) {
				typeString = "Stock";
			}
			
			// Only "Bond", "CD" and "Mutual Fund" map to specific types; a missing or other value
			// gives DEFAULT.
			if (typeString.equals("Bond")) {
				secAcct.setSecurityType( SecurityType.BOND );
			} else if (typeString.equals("CD")) {
				secAcct.setSecurityType( SecurityType.CD );
			} else if (typeString.equals("Mutual Fund")) {
				secAcct.setSecurityType( SecurityType.MUTUAL );
			} else {
				// default
				secAcct.setSecurityType( SecurityType.DEFAULT );
			}
		}

		return secAcct;
	}

	// create a split against the relevant account
	private void addStockSplitInt(Account account, String accountName, int date, double newPrice, double ratio) {
		// Stock splits are stored only in the real run.
		if (inPrescan) {
			return;
		}

		// the QIF split ratio is given in tenths
		double newRatio = ratio / 10.0;

   		// make the security account if we need to
   		Account secAcct = addSecurityAccount( account, accountName, newPrice);
   		CurrencyType secCurr = secAcct.getCurrencyType();
   		// Q 20 gives a ratio of 2.0. A split with the same date and ratio already on the security
   		// ends the method, so reimporting adds no second split.
   		for( CurrencySplit split: secCurr.getSplits()) {
   			if( split!=null && split.getDateInt()==date
   			    && split.getSplitRatio() == newRatio ) return;  // already in db
   		}

   		// add the split and report the event
   		secCurr.addStockSplitInt(date, newRatio, -1, -1).syncItem();

		// store the price now at point of split -- possibly 0 for $0/share
		double split10Price;
		// A zero price becomes 0.0001 so that 1/price stays finite.
		if (newPrice == 0) {
		   split10Price = 0.0001;
		} else {
		   split10Price = newPrice;
		}

   		// set the current and historical rate at 1/newPrice, relative to the
   		// investment account's currency
		CurrencyType investCurrency = account.getCurrencyType();
  		secCurr.setRate( 1 / split10Price, investCurrency );
   		secCurr.setSnapshotInt( date, (1 / split10Price), investCurrency).syncItem();
	}
	
	/**
	 * Finds a currency by id, then by name, among the book's currencies and those created during
	 * this import. Otherwise it creates one with 4 decimal places for securities and 2 for others,
	 * registers it under both id and name, and queues it for saving. A blank name becomes "???",
	 * and a null id is derived from the name ("^"+name for securities).
	 */
	private CurrencyType currencyForIDString(String currID, String currName, CurrencyType.Type currType ) {
		CurrencyType curr = null;
		String nonNullID = currID;
		String nonNullName = StringUtils.isBlank(currName) ? "???" : currName;

		// derive an id from the name if none was given
		if (nonNullID == null) {
			nonNullID = currType == CurrencyType.Type.SECURITY ? "^"+nonNullName : nonNullName ;
		}

		// specify the right type, just in case there are duplicate names... if we had a currency ID, look by that
		if (curr == null && currID != null) {
			curr = currencyNameMap.get(new CurrencyIDAndType(currID, currType));
		}

		// try by name
		if (curr == null && currName != null) {
			curr = currencyNameMap.get(new CurrencyIDAndType(currName, currType));
		}

		if (curr != null) {
			return(curr);
		}

		int decimalPlaces = (currType == CurrencyType.Type.SECURITY) ? 4 : 2;
		// Securities get the id plus the localized shares text as a suffix; other currencies get
		// no suffix.
		String suffix     = (currType == CurrencyType.Type.SECURITY) ? currID + resources.strings().sec_shares : "";
		curr = Legacy.makeCurrencyType(-1, nonNullID, nonNullName, 100.0, decimalPlaces,
				"", suffix, nonNullID,
				Util.getStrippedDateInt(), currType, /* current currency table */ currencyTable);
		curr.setEditingMode();
		curr.getUUID(); // insures a UUID is set and stored into master (even if not synced)

		if (DEBUG) {
			System.err.println("Created curr/security '"+curr.getName()+"' ("+curr.getCurrencyType()+")");
		}

		if (currID != null) {
			curr.setIDString(currID);
			currencyNameMap.put(new CurrencyIDAndType(currID, currType), curr);
		}
		if (currName != null) {
			curr.setName(currName);
			currencyNameMap.put(new CurrencyIDAndType(currName, currType), curr);
		}
		// Saved at the next sync of the real run; currencies created in the prescan are saved
		// before the real parse begins.
		updatedCurrencies.put(curr, "");
		return(curr);
	}

	/**
	 * Lookup that does not force creation.
	 */
	private Account accountForName(String accountName, CurrencyType defaultCurrency,
	        					   String description, AccountType defaultType,
	        					   boolean lenientMatch, Account fromAccount) {
	   return(accountForName(accountName, defaultCurrency, description, defaultType,
							 lenientMatch, fromAccount, false));
	}

	/**
	 * Resolves a name to an account. It tries name, type and currency first, then, unless
	 * forceCreate, the exact full name, and with lenientMatch the name ignoring case. A result
	 * equal to fromAccount is retried as name+"X"; if nothing is found, the account is created,
	 * and an "a:b" name finds or creates the parent "a" first.
	 */
	private Account accountForName(String accountName,
								   CurrencyType defaultCurrency,
								   String description,
								   AccountType defaultType,
								   boolean lenientMatch,
								   Account fromAccount,
								   boolean forceCreate) {
		AccountBook book = getBook();
		Account account = null;
		// "Savings" with BANK and the base currency only finds an account of that type and
		// currency here; the next lookup accepts any type.
		if (defaultType != null && defaultCurrency != null) {
			account = accountNameTypeMap.get(new AccountNameTypeCurr(accountName, defaultType, defaultCurrency.getIDString()));
		}
		if (account == null && !forceCreate) {
			account = accountNameMap.get(accountName);
		}

		if ((account == null) && !forceCreate && lenientMatch) {
			String acctName;
			for (Iterator iterator = accountNameMap.keySet().iterator(); iterator.hasNext();) {
				acctName = (String) iterator.next();
				if (acctName.equalsIgnoreCase(accountName)) {
					account = accountNameMap.get(acctName);
					break;
				}
			}
		}

		// a transfer account can't be the same as the account we are reading from
		if ((account != null) && account.equals(fromAccount) && !accountName.endsWith("X")) {
			// "Checking" found as fromAccount is retried as "CheckingX"; a name already ending in
			// "X" is returned as found. The retry uses the non-forcing overload.
			return(accountForName(accountName + "X", defaultCurrency, description, defaultType,
																		lenientMatch, fromAccount));
		}

		// if we found one, return it
		if (account != null) {
			return(account);
		}

		// the account was not found, so we create it
		Account parentAccount = book.getRootAccount();
		String subName = accountName;

		// if we have a colon, this is a sub-account
		int colIdx = accountName.lastIndexOf(':');
		if (colIdx >= 0) {
			String parentName = accountName.substring(0, colIdx);
			// Parents of security accounts are INVESTMENT accounts in the base currency; other
			// parents share the child's type and currency. "Brokerage:ABC" as SECURITY finds or
			// creates the investment account "Brokerage".
			CurrencyType parentCurr = AccountType.SECURITY.equals(defaultType) ? baseCurr : defaultCurrency;
			AccountType parentType = AccountType.SECURITY.equals(defaultType) ? AccountType.INVESTMENT : defaultType;
			parentAccount = accountForName(parentName, parentCurr, description, parentType, lenientMatch, null);
			subName = accountName.substring(colIdx + 1);
		}

		account = Account.makeAccount(book, defaultType, parentAccount);
		account.setEditingMode();
		account.getUUID(); // insures a UUID is set and stored into master (even if not synced)
		account.setAccountName(subName); // set name after setting parent, as may need to be unique to parent's children
		account.setCurrencyType(defaultCurrency);
		if (!StringUtils.isBlank(description)) {
			account.setBankName(description);
		}
		if (DEBUG) {
			System.err.println("Created account '"+account.getFullAccountName()+"' ("+account.getAccountType()+")");
		}
		// Both maps receive the new account, so later records reuse it.
		accountNameMap.put(account.getFullAccountName(), account);
		accountNameTypeMap.put(new AccountNameTypeCurr(account), account);

		// register the account so it is synced along with the other touched accounts
		setAccountWasUpdated(account, null);
		return(account);
	}

	/**
	 * Skips lines until one that starts a section and returns it, or returns null at end of input.
	 * The test runs on the untrimmed line and, apart from "!", ignores case.
	 */
	private String readUpToSectionStart(BufferedReader in) throws IOException {
		String line = "";
		while (true) {
			line = in.readLine();
			if (line == null) return null;
			if (line.startsWith("!") || (line.toUpperCase().startsWith("TYPE:"))
					|| (line.toUpperCase().startsWith("ACCOUNT"))
					|| (line.toUpperCase().startsWith("OPTION:"))
					|| (line.toUpperCase().startsWith("AUTOSWITCH"))
					|| (line.toUpperCase().startsWith("CLEAR:"))) {
				return line;
			}
		}
	}
	
	/**
	 * Gathers one record's lines, from line up to a "^" that is consumed, into a TxnEntry. Returns
	 * null on cancel, when line is a "!" or "^" line, or when no non-blank line comes before end
	 * of input. At end of input without a "^", the lines read so far are returned.
	 */
	TxnEntry readTxn(BufferedReader in, String line) throws IOException {
		if (!updateStatus(null)) {
			return null;
		}
		
		if(line != null && (line.startsWith("^") || (line.startsWith("!")))) {
			return null;
		}
		
		TxnEntry txn = null;
		while(line != null && !line.startsWith("^")) {
			if(line.trim().length() > 0) {
				if(txn == null) {
					txn = new TxnEntry();
				}
				txn.takeLine(line);
			}
			line = in.readLine();
		}
		
		if(inPrescan && (txn != null)) {
			txn.registerAccountTypes();
		}
		
		return txn;
	}

	/**
	 * Descriptions match when either transaction is in an investment account, or when one side's
	 * description, or that of any of its other parts, matches the other side's main description
	 * under the string rule below.
	 */
	private final boolean descriptionMatches(AbstractTxn txn1, AbstractTxn txn2, boolean exact) {
		// investment accounts might have special field usage, so we don't want to compare
		// something that was downloaded with something that has a different format
		if (txn1.getAccount().getAccountType() == AccountType.INVESTMENT ||
			txn2.getAccount().getAccountType() == AccountType.INVESTMENT) {
			return(true);
		}
		String desc1 = txn1.getDescription();
		String desc2 = txn2.getDescription();

		if (descriptionMatches(desc1, desc2)) return(true);

		for (int i = txn1.getOtherTxnCount() - 1; i >= 0; i--) {
			if (descriptionMatches(txn1.getOtherTxn(i).getDescription(), desc2)) {
				return(true);
			}
		}
		for (int i = txn2.getOtherTxnCount() - 1; i >= 0; i--) {
			if (descriptionMatches(txn2.getOtherTxn(i).getDescription(), desc1)) {
				return(true);
			}
		}
		return(false);
	}

	/**
	 * Equal lengths match when equal ignoring case; different non-empty lengths match when one
	 * upper-cased text starts with the other, so "ACME" matches "Acme Corp". An empty text matches
	 * anything.
	 */
	private final boolean descriptionMatches(String desc1, String desc2) {
		if (desc1.length() == desc2.length()) {
			if (desc1.equals(desc2)) return(true);
			else if (desc1.equalsIgnoreCase(desc2)) return(true);
		} else if (desc1.length() > 0 && desc2.length() > 0) {
			desc1 = desc1.toUpperCase();
			desc2 = desc2.toUpperCase();
			if (desc1.startsWith(desc2) || desc2.startsWith(desc1)) return(true);
		} else if (desc1.length() == 0 || desc2.length() == 0) return(true);

		return(false);
	}
	
	/**
	 * Parses with the spec's field order. When FlexibleDateParser detects a different order for
	 * this string, that order applies to this date and, if found during the prescan, to all later
	 * dates through the spec.
	 */
	private int parseQuickenDateInt(String origDate) {
		// interpret the date relative to this file's format, and if this is the pre-scan,
		// set the date format, in case it happens to change later...
		ImportDateFieldOrder origDateOrder = spec.getDateFieldOrder();
		FlexibleDateParser dateParser = new FlexibleDateParser(origDateOrder, origDate);
		int date = dateParser.getParsedDate();

		// if the parser detected a different field order, use it for this date,
		// and during the prescan keep it for all subsequent dates
		ImportDateFieldOrder actualDateOrder = dateParser.getActualDateFieldOrder();
		if (actualDateOrder != null && actualDateOrder != origDateOrder) {
			System.err.println("parsed date ("+origDate+") into fields: "+dateParser.getOriginalValues()+" and raw date " + date);
			System.err.println("date order format changed, using different format: "+origDateOrder+" -> "+actualDateOrder);
			if (inPrescan) {
				System.err.println("setting date field order for subsequent dates");
				spec.setDateFieldOrder(actualDateOrder);
			}
		}

		return(date);
	}

	/**
	 * One QIF record. Each line's first character, upper-cased, keys the rest of the line in
	 * records; S lines open a split entry, and the $ and E lines after them go to the latest
	 * split. Raw lines are kept in order for getOriginalLines.
	 */
	class TxnEntry {
		private ArrayList<TxnEntry> splits = null;
		private Hashtable  records = new Hashtable();
		private ArrayList<String> lines = new ArrayList<>();
		
		void setRecord(String recordKey, String val) {
			if (!records.contains(recordKey)) {
				records.put(recordKey, val);
			}
		}
		String getRecord(String recordKey) {
			String val = (String)records.get(recordKey);
			return (val == null ? "" : val);
		}
		boolean hasRecord(String recordKey) {
			return records.containsKey(recordKey);
		}
		/**
		 * Returns the part before the first '/': "Food:Dining/Business" gives "Food:Dining".
		 * getClass returns "Business", or null when there is no '/'.
		 */
		String getAccount(String recordKey) {
			String val = getRecord(recordKey);
			int slashIdx = val.indexOf('/');
			if (slashIdx >= 0) {
				val = val.substring(0, slashIdx);
			}
			return val;
		}
		String getClass(String recordKey) {
			String val = getRecord(recordKey);
			int slashIdx = val.indexOf('/');
			if (slashIdx < 0) {
				return null;
			}
			return val.substring(slashIdx + 1);
		}
		/**
		 * A missing record is parsed from the empty string.
		 */
		long getAmount(String recordKey, CurrencyType curr) {
			String val = getRecord(recordKey);
			return curr.parse(val, spec.getDecimalChar());
		}
		double getRate(String recordKey) {
			String val = getRecord(recordKey);
			return StringUtils.parseRate(val, spec.getDecimalChar());
		}
		double getRate(String recordKey, double defaultVal) {
			String val = getRecord(recordKey);
			return StringUtils.parseRate(val, defaultVal, spec.getDecimalChar());
		}
		/**
		 * X or CX gives 20, * or C* gives 30, and anything else, including a missing C record,
		 * gives 40.
		 */
		byte getStatus(String recordKey) {
			String val = getRecord(recordKey).trim().toUpperCase();
			if (val.startsWith("X") || val.startsWith("CX")) {
				return 20;
			} else if (val.startsWith("*") || val.startsWith("C*")) {
				return 30;
			} else {
				return 40;
			}
		}
		int getDateInt(String recordKey) {
			return(parseQuickenDateInt(getRecord(recordKey)));
		}

		int getNumSplits() {
			return splits == null ? 0 : splits.size();
		}
		TxnEntry getSplit(int i) {
			return splits == null ? null : splits.get(i);
		}

		/**
		 * Raw lines, untrimmed, each followed by a newline.
		 */
		String getOriginalLines() {
			StringBuilder sb = new StringBuilder();
			for (String line: lines) {
				sb.append(line).append("\n");
			}
			return sb.toString();
		}

		/**
		 * Blank lines are kept in lines but add no record. Every line is also stored on this entry
		 * under its key before the switch, so S, $ and E values appear both here and on the split.
		 */
		void takeLine(String line) {
			if (line == null) return;
			// remember the original lines for duplicate prevention support
			lines.add(line);

			line = line.trim();
			if (line.length() <= 0) return;
			setRecord(line.toUpperCase().substring(0, 1), line.substring(1));
			
			char key = line.toUpperCase().charAt(0);
			switch(key) {
				case 'S':
					TxnEntry split = new TxnEntry();
					if (splits == null) {
						splits = new ArrayList<>();
					}
					splits.add(split);
					split.setRecord("S", line.substring(1).trim());
					break;
				case '$':
					// $ and E lines that come before any S line are not attached to a split.
					if (splits != null && splits.size() > 0) {
						splits.get(splits.size() - 1).setRecord("$", line.substring(1).trim());
					}
					break;
				case 'E':
					if (splits != null && splits.size() > 0) {
						splits.get(splits.size() - 1).setRecord("E", line.substring(1).trim());
					}
					break;
				default:
					setRecord(String.valueOf(key), line.substring(1));
			}
		}
		
		/**
		 * Keys are sorted, then each record is written as "key = value; " followed by the splits'
		 * toString, so the same stored fields give the same string whatever their order in the
		 * file.
		 */
		String getCanonicalForm() {
			StringBuffer sb = new StringBuffer();
			String[] keyArray = new String[records.size()];
			int i = 0;
			for (Enumeration keys = records.keys(); keys.hasMoreElements(); ) {
				keyArray[i++] = (String)keys.nextElement();
			}
			StringUtils.sortStringArray(keyArray);
			
			for (String key: keyArray) {
				sb.append(key)
						.append(" = ")
						.append(records.get(key))
						.append("; ");
			}

            if(splits != null && splits.size() > 0) {
               sb.append(" splits:[ ");
               for(i = 0; i < splits.size(); i++) {
                  if(i != 0) {
                     sb.append(", ");
                  }

                  sb.append(splits.get(i));
               }

               sb.append("]");
            }
            
			return sb.toString();
		}
		
		/**
		 * Uses the table's enumeration order, so unlike getCanonicalForm the field order of the
		 * output is not fixed.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (Enumeration keys = records.keys(); keys.hasMoreElements(); ) {
				Object key = keys.nextElement();
				sb.append(key)
						.append(" = ")
						.append(records.get(key))
						.append("; ");
			}

			if(splits != null && splits.size() > 0) {
			   sb.append(" splits:[ ");
			   for(int i = 0; i < splits.size(); i++) {
				  if(i != 0) {
					 sb.append(", ");
				  }

				  sb.append(splits.get(i));
			   }

			   sb.append("]");
			}

			return sb.toString();
		}

		public void registerAccountTypes() {
			if (!hasRecord("D")) {
				return;
			}
		}
	}
}
