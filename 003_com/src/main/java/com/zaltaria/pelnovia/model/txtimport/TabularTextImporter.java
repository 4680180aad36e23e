package com.zaltaria.pelnovia.model.txtimport;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Parser for delimited text file.
 */
public class TabularTextImporter {

    /** a list of valid file extensions for importable text files. Each extension should be all lowercase without any dots. */
    public static final List<String> IMPORTABLE_TEXT_FILE_EXTENSIONS = Collections.unmodifiableList(Arrays.asList("csv", "tsv", "txt", "text"));

    /**
     * Default options for field delimiters. Ordering is most-preferred to least.
     */
    public static final List<Character> DEFAULT_DELIMITERS = Collections.unmodifiableList(Arrays.asList('\t', ' ', ',', '.', '|', '/', '\\', '-', '_', '*', '~', ';'));

    /**
     * List of potential alternate delimiters we try in pre-scan mode if there's a line we can't parse with the configured delimiter.
     */
    private static final List<Character> ALTERNATE_DELIMITERS_TO_TRY = Collections.unmodifiableList(Arrays.asList('\t', ',', '|', ';'));

    // INSTANCE VARIABLES  ****************************************************************************************

    // the specification for how to perform the import
    private TabularTextImportSpec importSpec;

    // table for tracking import ID indexes
    private HashMap<String,Integer> txnIDTable;

    /** number of records detected */
    @SuppressWarnings("unused")
    private int                     recordCount          = 0;
    /** list of parsed rows */
    private ArrayList<ImportRow>    importedRows         = new ArrayList<>();
    /** list of generated OnlineTxn transaction objects we have parsed */
    private ArrayList<OnlineTxn>    importedTxns         = new ArrayList<>();

    // account/accountbook against which everything runs
    private AccountBook book;

    // field types for each imported field (by index), as we know them
    private List<ImportFieldType> fieldsToImport = null;

    // the discovered parameter specifications
    private TabularTextImportSpec discoveredSpec = null;

    public TabularTextImporter(AccountBook book, TabularTextImportSpec importSpec) {
        this.book       = book;
        this.importSpec = importSpec;
        txnIDTable      = new HashMap<>();
    }

    /**
     * Returns the specification that was discovered in a pre-scan of a file.
     */
    public TabularTextImportSpec getDiscoveredSpec() {
        return discoveredSpec;
    }

    private class ImportRow {
        List<String>            fields              = new ArrayList<>();
        String                  originalLine        = "";
        int                     rowIndex            = 0;

        // various fields for parsing transaction information
        long                    amount;            // the amount
        Account                 category;          // the actual category object
        String                  categoryName;      // the category name, either a real category or something to auto-create
        ImportDateFieldOrder    dateActualFieldOrder;
        List<String>            dateFields;
        int                     date;              // the date as an int
        String                  checkNum;          // the check number if there is one
        String                  description;       // the transaction description
        String                  memo;              // the transaction memo
        String 					importedTxnID;     // ID for duplicate detection
        AbstractTxn.ClearedStatus    status;            // the cleared status

        ImportRow() {
            super();
            resetFields();
        }

        // resets all the fields
        void resetFields() {
            category      = null;
            categoryName  = "";
            date          = 0;
            dateFields    = null;
            dateActualFieldOrder = null;
            amount        = 0;
            checkNum      = "";
            description   = "";
            memo          = "";
            importedTxnID = null;
            status        = AbstractTxn.ClearedStatus.UNRECONCILED;
        }

        /**
         * The ID is the row's date, amount, check number, description and memo plus an index that
         * counts earlier rows with the same contents in this import. Two identical rows therefore
         * get ":idx=0" and ":idx=1", and the same file imported again yields the same IDs, because
         * performImport clears the table first.
         */
        synchronized String getImportedTxnID() {
            if (importedTxnID == null) {
                // build the prefix of the ID string from the transaction contents
                String importedIDPrefix = "mdtxtimport"
                    + ":" + date
                    + ":am=" + amount
                    + ":ch=" + checkNum
                    + ":de=" + description
                    + ":me=" + memo;

                // The table is shared by all rows of one import, so the order in which rows ask
                // for their IDs decides which duplicate gets which index.
                Integer lastTxnIDIndex = txnIDTable.get(importedIDPrefix);
                if (lastTxnIDIndex == null) {
                    lastTxnIDIndex = 0;
                } else {
                    // we've already generated an ID -- add 1 to the index
                    lastTxnIDIndex++;
                }

                // Set map value to a new higher index so the new ID will be unique.
                txnIDTable.put(importedIDPrefix, lastTxnIDIndex);

                // Append the index number to the prefix to make a pseudo imported key.
                importedTxnID = importedIDPrefix + ":idx=" + lastTxnIDIndex;
            }

            return importedTxnID;
        }

        boolean parseFromLine(String line) {
            resetFields();
            originalLine = line;
            fields.clear();

            // Blank lines and lines that split into fewer than two fields return false, and the
            // caller skips them.
            if (StringUtils.isBlank(line)) {
                // if this is a blank line, don't parse out the fields. (Not necessary but may speed things up.)
                return false;
            }

            fields = StringUtils.splitIntoList(line, importSpec.getDelimiter());

            if(fields == null || fields.size() < 2) {
                // we failed to parse the fields with our current parameter settings.
                // this could be because we're in the pre-scan mode and trying to automatically figure
                // out what the delimiter should be. try to find a better delimiter, else fail out.
                if (importSpec.getPreScanMode()) {
                    int maxFieldsDetected = (fields == null ? 0 : fields.size());
                    System.err.println("pre-scan mode looking for better delimiter for line " + line);
                    for (char testDelim : ALTERNATE_DELIMITERS_TO_TRY) {
                        List<String> testFields = StringUtils.splitIntoList(line, testDelim);
                        if (testFields.size() > maxFieldsDetected) {
                            fields = testFields;
                            maxFieldsDetected = testFields.size();
                            // The new delimiter is written to both specs, so later lines are split
                            // with it and the caller can read it from getDiscoveredSpec.
                            discoveredSpec.setDelimiter(testDelim);
                            importSpec.setDelimiter(testDelim);
                            System.err.println("  found better delimiter: '" + testDelim + "', generating fields " + testFields);
                        }
                    }
                } else {
                    System.err.println("skipping line with too few fields: " + line + " -> " + fields);
                }

                if (fields == null || fields.size() < 2) {
                    return false;
                }
            }

            boolean hasAmountField = hasAmountField(fields);

            // A row with no amount-like field may be a header. Its recognised column names replace
            // the field types for this import and for both specs.
            if (rowIndex == 0 && !hasAmountField && importSpec.getPreScanMode()) {
                // in pre-scan mode, if we've discovered headers we should use them -- but only for field types
                List<ImportFieldType> headerBasedFields = extractFieldTypesFromPotentialHeaders(fields);
                if (headerBasedFields != null && headerBasedFields.size() > 0) {
                    fieldsToImport = headerBasedFields;
                    discoveredSpec.setFields(headerBasedFields);
                    importSpec.setFields(headerBasedFields);
                }
            }

            // strip out quotes from the fields
            final String charactersToStripFromEdges = "\" \t'";
            // This strips quotes, spaces and tabs repeatedly from both ends, so " '\"Lunch\"' "
            // becomes "Lunch". Quotes inside the value are kept.
            for (int i = 0; i < fields.size(); i++) {
                String str = fields.get(i).trim();
                while (str.length() > 0 && charactersToStripFromEdges.indexOf(str.charAt(0)) >= 0) {
                    str = str.substring(1).trim();
                }
                while (str.length() > 0 && charactersToStripFromEdges.indexOf(str.charAt(str.length() - 1)) >= 0) {
                    str = str.substring(0, str.length() - 1).trim();
                }
                fields.set(i, str);
            }

            return true;
        }

        private boolean hasAmountField(List<String> fields) {
            for (String field : fields) {
                if (isAmountValue(field)) {
                    return true;
                }
            }

            return false;
        }

        // returns true if this row seems valid -- if it has a date field parsed, at the least
        boolean extractFromFields() {

            // With no field types known in pre-scan mode, the types are guessed from this row's
            // values. The first parseable date is DATE. The first two amount-like values are
            // AMOUNT and the third is BALANCE. The first other value is CHECKNUM, the next is
            // DESCRIPTION, and later empty values fill any open amount slots.
            if (importSpec.getPreScanMode() && fieldsToImport.size() <= 0) {
                int dateIdx = -1;
                int amountIdx = -1;
                int amountIdx2 = -1;
                int amountIdx3 = -1;
                int descriptionIdx = -1;
                int checkIdx = -1;
                List<ImportFieldType> newFields = new ArrayList<>();
                // in pre-scan mode, if we have no field types we'll have to deduce what goes where
                for (int i = 0; fields != null && i < fields.size(); i++) {
                    String fieldStr = fields.get(i);
                    boolean isEmpty = StringUtils.isEmpty(fieldStr);

                    if (dateIdx < 0) {
                        FlexibleDateParser dateParser = new FlexibleDateParser(importSpec.getDateFieldOrder(), fieldStr);
                        int parsedDate = dateParser.getParsedDate();
                        if (parsedDate > 0) {
                            dateIdx = newFields.size();
                            newFields.add(ImportFieldType.DATE);
                            continue;
                        }
                    }

                    if(isAmountValue(fieldStr)) {
                        if (amountIdx < 0) {
                            amountIdx = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else if (amountIdx2 < 0) {
                            amountIdx2 = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else if (amountIdx3 < 0) {
                            amountIdx3 = newFields.size();
                            newFields.add(ImportFieldType.BALANCE);
                        }
                    } else if (checkIdx < 0) {
                        checkIdx = newFields.size();
                        newFields.add(ImportFieldType.CHECKNUM);
                    } else if (descriptionIdx < 0) {
                        descriptionIdx = newFields.size();
                        newFields.add(ImportFieldType.DESCRIPTION);
                    } else if (isEmpty) {
                        if (amountIdx < 0) {
							// guess that any other fields besides number and description and check could be the amount
                            amountIdx = newFields.size();
							newFields.add(ImportFieldType.AMOUNT);
						} else if (amountIdx2 < 0) {
                            amountIdx2 = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else if (amountIdx3 < 0) {
                            amountIdx3 = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else {
							// add these extra fields to import so we can display them properly in the pre-scan window
							newFields.add(ImportFieldType.IGNORE);
						}
					} else {
						// add these extra fields to import so we can display them properly in the pre-scan window
						newFields.add(ImportFieldType.IGNORE);
					}
				}

                // make sure we have proper mappings for debit/credit if we have 3 amount fields
                if (amountIdx3 >= 0) {
                    // we have credit, debit, and balance fields
                    newFields.set(amountIdx, ImportFieldType.DEBIT_AMOUNT);
                    newFields.set(amountIdx2, ImportFieldType.CREDIT_AMOUNT);
                    newFields.set(amountIdx3, ImportFieldType.BALANCE);
                } else if (amountIdx2 >= 0) {
                    // we have an amount and a balance field
                    newFields.set(amountIdx, ImportFieldType.AMOUNT);
                    newFields.set(amountIdx2, ImportFieldType.BALANCE);
                } else if (amountIdx >= 0) {
                    // the field should be an 'amount' field, and no balance field
                    newFields.set(amountIdx, ImportFieldType.AMOUNT);
                }

                // The guess is kept only if it found both a date and an amount. Otherwise
                // fieldsToImport stays empty and the next row is tried the same way.
                if (dateIdx >= 0 && amountIdx >= 0) {
                    // we found a field structure we like well enough to try with. maybe.
                    fieldsToImport = newFields;
                    importSpec.setFields(newFields);
                    discoveredSpec.setFields(newFields);
                }
            }

            // import the fields based on our known field types
            int numFields = Math.min(fields.size(), fieldsToImport.size());
            for (int i = 0; i < numFields; i++) {
                String field = fields.get(i);
                switch (fieldsToImport.get(i)) {
                    case IGNORE:
                        break;
                    case AMOUNT:
                    case CREDIT_AMOUNT:
                        // Only the first column that yields a nonzero amount is kept. With
                        // separate debit and credit columns, the column that parses to zero does
                        // not block the other.
                        if (amount == 0) {
                            amount = importSpec.getAccount().getCurrencyType().parse(field, importSpec.getDecimalPoint());
                        }
                        break;
                    case DEBIT_AMOUNT:
                        if (amount == 0) {
                            // Debits are negated, so "12.50" in a debit column gives the negative
                            // of what the same text gives in a credit column.
                            amount = -1*importSpec.getAccount().getCurrencyType().parse(field, importSpec.getDecimalPoint());
                        }
                        break;
                    case CATEGORY:
                        categoryName = field;
                        break;
                    case CHECKNUM:
                        checkNum = field;
                        break;
                    case DATE:
                        FlexibleDateParser dateParser = new FlexibleDateParser(importSpec.getDateFieldOrder(), field);
                        date = dateParser.getParsedDate();
                        dateFields = dateParser.getOriginalValues();
                        dateActualFieldOrder = dateParser.getActualDateFieldOrder();
                        break;
                    case DESCRIPTION:
                        description = field;
                        break;
                    case STATUS:
                        status = parseStatus(field);
                        break;
                    case MEMO:
                        memo = field;
                        break;
                    case BALANCE:
                        // balance values are not imported
                        break;
                }
            }

            // Rows without a parseable date, including header rows, are rejected here and never
            // reach importedRows.
            return date > 0;
        }

        public OnlineTxn parseIntoTransaction() {
            OnlineTxn txn = new OnlineTxn();
            txn.setDatePostedInt(date);
            txn.setCheckNum(checkNum);
            txn.setName(description);
            txn.setMemo(memo);
            txn.setAmount(amount);
            txn.setCategoryName(categoryName);
            txn.setFIID("md:txtimport");
            txn.setFITxnId(getImportedTxnID());
            // The ID from getImportedTxnID is the transaction's identity for duplicate detection,
            // and duplicate IDs are not allowed.
            txn.setAllowDuplicateIDs(false);
            txn.setOriginalForm(originalLine);
            return txn;
        }
    }   // end of inner-class ImportRow

    /**
     * Imports a record set into the specified target account.  By this step,
     * the user will have chosen the field mapping.
     *
     * @param reader read access to input
     *
     * @throws Exception from underlying processing
     */
    public void performImport(final Reader reader) throws Exception {
        // Reset transaction ID indexes to make sure they're not carried over
        txnIDTable.clear();
        importedRows.clear();
        importedTxns.clear();

        long recordCount = 0;
        fieldsToImport = importSpec.getFields();
        // The discovered spec starts as a copy of the configured one. Pre-scan then records the
        // delimiter, field types and date order it finds there.
        discoveredSpec = importSpec.duplicate();

        // Outside pre-scan mode, nothing is read or imported unless field types have been
        // configured.
        if((fieldsToImport == null || fieldsToImport.size() <= 0) && !importSpec.getPreScanMode()) {
            return;
        }

        BufferedReader brdr = new BufferedReader(reader);
        try {
            String line;
            while ((line = brdr.readLine()) != null) {
                line = line.trim();
                ImportRow row = new ImportRow();
                if (!row.parseFromLine(line)) {
                    continue;
                }

                // if we successfully parsed an additional row, increment our counter
                row.rowIndex++;

                System.err.println("parsed from line: " + row);
                if(!row.extractFromFields()) {
                    continue;
                }
                System.err.println("parsed from fields: " + row);

                // This records the date order the parser actually used, which may differ from the
                // configured one.
                if (row.dateActualFieldOrder != null && row.dateActualFieldOrder != discoveredSpec.getDateFieldOrder()) {
                    discoveredSpec.setDateFieldOrder(row.dateActualFieldOrder);
                }

                // we were able to successfully parse a valid row from our input
                importedRows.add(row);

                // Pre-scan only collects rows. Transactions are built and merged only in a real
                // import.
                if (!importSpec.getPreScanMode()) {
                    OnlineTxn onlineTxn = row.parseIntoTransaction();
                    if (onlineTxn != null) {
                        importedTxns.add(onlineTxn);
                    }
                }

                // A negative maxRecordsToImport means no limit. Only accepted rows count, so a
                // limit of 5 stops after the fifth row with a valid date.
                if (importSpec.maxRecordsToImport >= 0) {
                    recordCount++;
                    if (recordCount >= importSpec.maxRecordsToImport) {
                        break;
                    }
                }
            }


            // import the online transactions into the register
            if (importedTxns.size() > 0 && !importSpec.getPreScanMode()) {
                // we do book updating through the online txn merger, which does a lot of
                // parsing and matching and so on
                OnlineTxnMerger merger = new OnlineTxnMerger(importSpec.getUIProxy(), importSpec.getAccount());
                merger.setShouldMergeTransactions(importSpec.getShouldMergeTransactions());
                merger.setShouldConfirmTransactions(importSpec.getShouldConfirmTransactions());
                merger.mergeTransactionsIntoRegister(importedTxns);
            }
        }
        finally {
            // Errors while closing are logged rather than thrown, so they cannot replace an
            // exception from the read loop.
            try { brdr.close(); } catch (Throwable t) { System.err.println("Error closing text file importer: " + t); }
        }
    }
    
    private final AbstractTxn.ClearedStatus parseStatus(String statusStr) {
        if (StringUtils.isEmpty(statusStr)) {
            return AbstractTxn.ClearedStatus.UNRECONCILED;
        }
        
        statusStr = statusStr.trim();
        // Only the first character matters, so "X", "x" and "xed" all mean CLEARED and a leading
        // "*" means RECONCILING. Anything else, including null or empty, is UNRECONCILED.
        if (statusStr.startsWith("x") || statusStr.startsWith("X")) {
            return AbstractTxn.ClearedStatus.CLEARED;
        }
        if (statusStr.startsWith("*")) {
            return AbstractTxn.ClearedStatus.RECONCILING;
        }
        return AbstractTxn.ClearedStatus.UNRECONCILED;
    }

    /**
     * Top level method for adding a new account. If the user requested
     * a hierarchy, employ a recursive approach.
     */
    private Account addNewAccount(String accountName,
                                  CurrencyType currencyType,
                                  Account parentAccount,
                                  String description,
                                  Account.AccountType accountType,
                                  boolean lenientMatch,
                                  Account contextAccount) {
        // leading colons denote following is sub level (not needed for
        // top level import - remove)
        if(accountName.indexOf(':') == 0 && parentAccount.getAccountType() == Account.AccountType.ROOT) {
            accountName = accountName.substring(1);
        }

        // detect colon and trigger recursion for sub account generation
        String restOfAcctName;
        String thisAcctName;
        int    colIndex;
        // The name splits at the first colon, and each level is found or created before recursing.
        // For example, "Expenses:Food:Lunch" resolves "Expenses", then "Food", then "Lunch".
        if((colIndex = accountName.indexOf(':')) >= 0) {
            restOfAcctName = accountName.substring(colIndex + 1);
            thisAcctName   = accountName.substring(0, colIndex);
        } else {
            // no sub accounts
            restOfAcctName = null;
            thisAcctName   = accountName;
        }

        // look for existing account - colon is for hierarchy
        Account newAccount = null;
        for(int i = 0; i < parentAccount.getSubAccountCount(); i++) {
            Account subAcct = parentAccount.getSubAccount(i);
            // A lenient match accepts an existing account of any type, while a strict match also
            // requires the same account type. Both compare names without regard to case.
            if(lenientMatch
               && subAcct.getAccountName().equalsIgnoreCase(thisAcctName)) {
                newAccount = subAcct;
                break;
            }
            
            if(subAcct.getAccountType() == accountType
               && subAcct.getAccountName().equalsIgnoreCase(thisAcctName)) {
                newAccount = subAcct;
                break;
            }
        }

        // not found, create
        if(newAccount == null) {
            newAccount = Legacy.makeAccount(book, accountType, thisAcctName, currencyType,
                                       parentAccount);
            newAccount.setBankName(description);
            newAccount.setAccountDescription(description);
            newAccount.syncItem();
        }

        if(restOfAcctName != null) {
            return addNewAccount(restOfAcctName, currencyType, newAccount,
                                 description, accountType, lenientMatch, contextAccount);
        }

        // The context-account check runs only at the last level of the name. A match is replaced
        // by a new sibling whose name ends in "X", and a bank account directly under the root
        // becomes an INCOME account.
        if(contextAccount != null && newAccount.equals(contextAccount)) {
            // never return the context account itself; create a separate "X"-suffixed account instead
            if (accountType == Account.AccountType.BANK && parentAccount == book.getRootAccount()) {
                newAccount = Legacy.makeAccount(book, Account.AccountType.INCOME, thisAcctName + "X", currencyType, parentAccount);
            } else {
                newAccount = Legacy.makeAccount(book, accountType, thisAcctName + "X", currencyType, parentAccount);
            }

            newAccount.setBankName(description);
            newAccount.syncItem();
        }

        return newAccount;
    }

	static class TextImportHeaderEntry {
		String	headerString;
		ImportFieldType	fieldType;
		TextImportHeaderEntry(String headerString, ImportFieldType fieldType) {
			this.headerString    = headerString;
			this.fieldType       = fieldType;
		}
	}

	/**
	 * Table of default header field values. A header matches the first
	 * entry whose string it contains.
	 * <p>
	 * All header values are in lowercase. Leading and trailing whitespace
	 * is tolerated.
	 */
	private static List<TextImportHeaderEntry>  FIELD_HEADERS_TO_TYPES = new ArrayList<>();

	static {
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("date",           ImportFieldType.DATE));

		// Any header containing "type", such as "Transaction Type", is taken as a check-number
		// column.
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("type",           ImportFieldType.CHECKNUM));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("check",          ImportFieldType.CHECKNUM));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("cheque",         ImportFieldType.CHECKNUM));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chk",            ImportFieldType.CHECKNUM));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chck",           ImportFieldType.CHECKNUM));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chq",            ImportFieldType.CHECKNUM));

		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("desc",           ImportFieldType.DESCRIPTION));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("payee",          ImportFieldType.DESCRIPTION));

		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("bal",            ImportFieldType.BALANCE));

		// Entries are tried in order and the first contained substring wins, so "debit/credit"
		// must stay ahead of "credit" and "debit", and "payee" ahead of "pay". "Debit/Credit" then
		// maps to AMOUNT and "Payee" to DESCRIPTION.
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("debit/credit",   ImportFieldType.AMOUNT));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("amount",         ImportFieldType.AMOUNT));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("amt",            ImportFieldType.AMOUNT));

		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("credit",         ImportFieldType.CREDIT_AMOUNT));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("dep",            ImportFieldType.CREDIT_AMOUNT));

		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("debit",          ImportFieldType.DEBIT_AMOUNT));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("pay",            ImportFieldType.DEBIT_AMOUNT));
		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("pmt",            ImportFieldType.DEBIT_AMOUNT));

		FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("memo",           ImportFieldType.MEMO));
    }

    private List<ImportFieldType> extractFieldTypesFromPotentialHeaders(List<String> fields) {
        List<ImportFieldType> fieldTypes = new ArrayList<>();
        int foundFieldCount = 0;
        for (String field : fields) {
            field = field.toLowerCase().trim();
            ImportFieldType foundType = ImportFieldType.IGNORE;
            for (TextImportHeaderEntry entry : FIELD_HEADERS_TO_TYPES) {
                if (field.contains(entry.headerString)) {
                    foundType = entry.fieldType;
                    foundFieldCount++;
                    break;
                }
            }

            fieldTypes.add(foundType);
        }

        // only allow a subset to match in a header row -- but make sure that an amount field is included!
        boolean foundEnoughFields = (foundFieldCount >= fields.size()*.5
            && (fieldTypes.contains(ImportFieldType.AMOUNT)
                || (fieldTypes.contains(ImportFieldType.CREDIT_AMOUNT) && fieldTypes.contains(ImportFieldType.DEBIT_AMOUNT))));
        if (foundEnoughFields) {
            return fieldTypes;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * These characters may appear only before the first digit, as in "$ 12" or "(12.00". After a
     * digit they reject the value.
     */
    private static final String PREFIX_OR_SUFFIX_ONLY_CHARS = " \t-£¢$€¥()";

    /**
     * A value counts as an amount if it has at least one digit, at most one minus sign, and digits
     * with no spaces or other text between them. "$-1,234.56", "1.234,56" and "12.50-" pass, while
     * "12 50" and "88 x 10.00" fail.
     */
    boolean isAmountValue(String str) {
        if (str == null) {
            return false;
        }

        str = str.trim();
        if (str.length() <= 0) {
            return false;
        }

        boolean preNumber  = true;
        boolean postNumber = false;
        int numPeriods = 0;
        int numCommas = 0;
        int numDigits = 0;
        int numMinuses = 0;
        char lastSeparatorChar = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);

            if (ch >= '0' && ch <= '9') {
                if (postNumber) {
                    // we found text after a number, like "88 x 10.00". Can't have that!
                    return false;
                }

                preNumber = false;
                numDigits++;
            } else if (ch == '.') {
                // A separator before any digit rejects the value, so ".50" is not taken as an
                // amount.
                if (preNumber) {
                    // the number can't start with a period or comma
                    return false;
                }

                lastSeparatorChar = ch;
                numPeriods++;
            } else if (ch == ',') {
                if (preNumber) {
                    // the number can't start with a period or comma
                    return false;
                }

                lastSeparatorChar = ch;
                numCommas++;
            } else if (ch == '-') {
                // a minus must come before the number, or be the last character, in our numeric string
                numMinuses++;
                // A minus after the digits is allowed only as the very last character.
                if (!preNumber && i != str.length()-1) {
                    return false;
                }

                if (!preNumber) {
                    postNumber = true;
                }
            } else if (PREFIX_OR_SUFFIX_ONLY_CHARS.indexOf(ch) >= 0) {
                // this character is allowed in the prefix or suffix only
                if (!preNumber) {
                    postNumber = true;
                }
            } else {
                // unknown character can't be in a number
                return false;
            }
        }

        if (numDigits <= 0) {
            // no numbers?
            return false;
        } else if (numMinuses > 1) {
            return false;
        } else if (numCommas > 1 && numPeriods > 1) {
            return false;
        } else if (numCommas > 0 && numPeriods > 0) {
            if (lastSeparatorChar == '.') {
                if (numPeriods > 1) {
                    return false;
                }
            } else if (lastSeparatorChar == ',') {
                if (numCommas > 1) {
                    return false;
                }
            }
        }

        return true;
    }



}
