package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.txtimport.FlexibleDateParser;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.pelnovia.model.txtimport.TabularTextImportSpec;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.PelnoviaUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TextFileImporter extends FileImporter {
  public static final List<String> MIME_TYPES = Arrays.asList("text/plain", "text/csv");
  public static final List<String> FILE_EXTENSIONS =
      Arrays.asList("csv", "tab", "tsv", "txt", "text");
  public static final List<Character> DEFAULT_DELIMITERS = Collections.unmodifiableList(Arrays.<Character> asList(
      '\t',
      ' ',
      ',',
      '.',
      '|',
      '/',
      '\\',
      '-',
      '_',
      '*',
      '~',
      ';'));
  
  private static final List<Character> ALTERNATE_DELIMITERS_TO_TRY = 
      Collections.unmodifiableList(Arrays.<Character>asList('\t', 
                                                     ',', 
                                                     '|', 
                                                     ';'));
  private HashMap<String,Integer> txnIDTable = new HashMap<String,Integer>();
  
  private ArrayList<ImportRow> importedRows = new ArrayList<ImportRow>();
  private ArrayList<OnlineTxn> importedTxns = new ArrayList<OnlineTxn>();
  
  private boolean inPrescan = false;
  private String fileEncoding = null;
  
  TextFileImporter(PelnoviaUI prefs, FileImportSpec spec) {
    super(prefs, spec);
  }

  @Override
  public boolean doPrescan() throws Exception {
    AccountBook book = getBook();

    Account targetAccount = spec.getTargetAccount();
    if (targetAccount==null ||
        !TabularTextImportSpec.IMPORTABLE_ACCOUNTS_FILTER.matches(targetAccount)) {
      targetAccount = null;
      // The last account used for a text import is preferred, then the first importable account in
      // the tree.
      String preferredAccountID = book.getLocalStorage().getStr("txtimport_last_acct", null);
      if (preferredAccountID != null) {
        targetAccount = book.getAccountByUUID(preferredAccountID);
      }
      if (targetAccount==null) {
        // no target account or target account isn't importable. pick the first importable one in the account tree
        targetAccount = AccountUtil.firstMatchForSearch(book.getRootAccount(), TabularTextImportSpec.IMPORTABLE_ACCOUNTS_FILTER);
      }
      spec.setTargetAccount(targetAccount);
    }

    // we need to determine the file encoding for this file
    String encoding = spec.getFileEncoding();
    // Each candidate encoding is checked by decoding the whole file; the first that reads without
    // error is used.
    if (! checkEncoding(encoding)) {
      encoding = null;
      for (String testEncoding : FileImportSpec.FILE_ENCODINGS) {
        if (checkEncoding(testEncoding)) {
          encoding = testEncoding;
          break;
        }
      }
    }
    if (encoding==null) {
      throw new Exception("Couldn't find an encoding that worked with file "+spec.getOriginalFileName());
    }
    fileEncoding = encoding;
    // The prescan pass runs the full parse but only detects delimiter, date order and column
    // types; no transactions are built or merged.
    inPrescan = true;
    doImport();
    inPrescan = false;
    return true;
  }

  private boolean checkEncoding(String theEncoding) {
    if (theEncoding == null) {
      return false;
    }
    try {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(getInput(), Charset.forName(theEncoding).newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)), 1000)) {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          // read through the whole file to make sure it decodes
        }
        return true;
      }
    } catch (Exception ex) {
      System.err.println("error testing encoding '" + theEncoding + "' while importing file "
          + spec.getOriginalFileName());
    }
    return false;
  }

  @Override
  public void doImport() throws Exception {
    if (!updateStatus(ui.getStr(inPrescan ? "import_status_prescanning" : "import_status_reading"))) {
      return;
    }
    // The duplicate counter is cleared for each run, so re-importing the same file gives the same
    // IDs and setAllowDuplicateIDs(false) can match them against earlier imports.
    txnIDTable.clear();
    importedRows.clear();
    importedTxns.clear();
    long totalRecordCount = 0;
    
    List<ImportFieldType> fieldsToImport = spec.getColumnTypes();
    // During prescan an empty column list is allowed so the types can be detected from the file
    // itself.
    if ((fieldsToImport == null || fieldsToImport.size() <= 0) && !inPrescan) {
      // if no fields defined yet, then we abort
      return;      
    }
    // This runs even when fieldsToImport is null during prescan.
    boolean txnsIncludeCategory = fieldsToImport.contains(ImportFieldType.CATEGORY);
    
    // The file is reopened here with the encoding found during prescan, or the platform default
    // charset if none was found.
    BufferedReader brdr = new BufferedReader(fileEncoding != null
        ? new InputStreamReader(getInput(), fileEncoding) : new InputStreamReader(getInput()));
    try {
      for (String line=brdr.readLine(); line != null; line=brdr.readLine()) {
        if (!updateStatus(null)) {
          return;
        }
        line = line.trim();
        ImportRow row = new ImportRow();
        if (!row.parseFromLine(line)) {
          continue;
        }
        // rowIndex is reset to 0 for every new ImportRow, so after this increment it is always 1;
        // the rowIndex == 0 header check in parseFromLine runs before the increment and so applies
        // to every line.
        row.rowIndex++;
        System.err.println("parsed from line: " + row);
        if (!row.extractFromFields()) {
          continue;
        }
        System.err.println("parsed from fields: " + row);
        if (row.dateActualFieldOrder != null && row.dateActualFieldOrder != spec.getDateFieldOrder()) {
          // we detected a date format that was different than what we had. We save this new format as the default.
          spec.setDateFieldOrder(row.dateActualFieldOrder);
        }
        importedRows.add(row);
        if (!inPrescan) {
          // create a real OnlineTxn
          OnlineTxn onlineTxn = row.parseIntoTransaction();
          if (onlineTxn != null) {
            importedTxns.add(onlineTxn);
          }
        }
        totalRecordCount++;
      }  
      
      // Merging only happens on a real import with at least one parsed transaction; categories are
      // auto-created only when a CATEGORY column exists.
      if (importedTxns.size() > 0 && !inPrescan) {
        // after import those transactions, we merge them into the register
        if (!updateStatus(ui.getStr("import_status_merging"))) {
          return;
        }
        OnlineTxnMerger mgr = new OnlineTxnMerger(spec.getUIProxy(), spec.getTargetAccount());
        mgr.setShouldMergeTransactions(spec.getShouldMergeTransactions());
        mgr.setShouldConfirmTransactions(spec.getShouldConfirmTransactions());
        mgr.setShouldAutocreateCategories(txnsIncludeCategory);
        mgr.mergeTransactionsIntoRegister(importedTxns);
      }
      
    } finally {
      try {
        brdr.close();
      } catch (Throwable t) {
        System.err.println("Error closing text file importer: " + t);
      }
    }
  }
  
  /** a class representing a known header and its relation to a field */
  static class TextImportHeaderEntry {
    String headerString;
    ImportFieldType fieldType;
    
    TextImportHeaderEntry(String hdrStr, ImportFieldType fieldType) {
      this.headerString = hdrStr;
      this.fieldType = fieldType;
    }
  }
  
  /**  list of ["header name", fieldtype] tuples for trying to detect headers in the imported text file */
  private static List<TextImportHeaderEntry> FIELD_HEADERS_TO_TYPES = new ArrayList<>();
  static {
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("date", ImportFieldType.DATE));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("type", ImportFieldType.CHECKNUM));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("check", ImportFieldType.CHECKNUM));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("cheque", ImportFieldType.CHECKNUM));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chk", ImportFieldType.CHECKNUM));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chck", ImportFieldType.CHECKNUM));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chq", ImportFieldType.CHECKNUM));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("desc", ImportFieldType.DESCRIPTION));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("payee", ImportFieldType.DESCRIPTION));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("bal", ImportFieldType.BALANCE));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("debit/credit", ImportFieldType.AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("amount", ImportFieldType.AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("amt", ImportFieldType.AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("credit", ImportFieldType.CREDIT_AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("dep", ImportFieldType.CREDIT_AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("debit", ImportFieldType.DEBIT_AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("pay", ImportFieldType.DEBIT_AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("pmt", ImportFieldType.DEBIT_AMOUNT));
    FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("memo", ImportFieldType.MEMO));
  }
  
  /** 
   * given a list of potential header fields, this looks at them and tries to detect field types based on the list above.
   * A list of field types is returned, but only if a sufficient number of field types were detected. 
   * If not enough detected, then an empty list is returned
   */
  private List<ImportFieldType> extractFieldTypesFromPotentialHeaders(List<String> potentialHeaderFields) {
    // this list will include the total list of field types
    List<ImportFieldType> detectedFieldTypes = new ArrayList<>();
    int numDetectedFieldTypes = 0;

    for (String field : potentialHeaderFields) {
      // lowercase and trim all headers before looking
      field = field.toLowerCase().trim();
      ImportFieldType typeToUse = ImportFieldType.IGNORE;
      for (TextImportHeaderEntry headerEntry : FIELD_HEADERS_TO_TYPES) {
        // Matching is by substring in list order, so "debit/credit" must come before "credit" and
        // "debit", and "description" matches "desc".
        if (field.contains(headerEntry.headerString)) {
          typeToUse = headerEntry.fieldType;
          numDetectedFieldTypes++;
          break;
        }
      }
      detectedFieldTypes.add(typeToUse);
    }

    // At least half the headers must match a known name, and there must be an AMOUNT column or
    // both CREDIT and DEBIT columns; with 4 headers, 2 matches are enough.
    boolean foundEnough = numDetectedFieldTypes >= (potentialHeaderFields.size() * 0.50)
        && (detectedFieldTypes.contains(ImportFieldType.AMOUNT)
            || (detectedFieldTypes.contains(ImportFieldType.CREDIT_AMOUNT)
                && detectedFieldTypes.contains(ImportFieldType.DEBIT_AMOUNT)));

    if (foundEnough) {
      return detectedFieldTypes;
    } else {
      return new ArrayList<ImportFieldType>();
    }
  }
  
  /** checks to see if the value looks like an amount */
  boolean isAmountValue(String amt) {
    if (amt == null) {
      return false;
    }
    
    // trim the string
    amt = amt.trim();
    if (amt.length() <= 0) { 
      return false; 
    }
    
    // These currency signs, spaces and parentheses may appear only before the first digit or after
    // the number has ended.
    final String PRE_OR_POST_NUMBER_CHARS = " \t-£¢$€¥()";
    
    boolean preNumber = true;
    boolean postNumber = false;
    int length = amt.length();
    int numPeriodsDetected = 0, numCommasDetected = 0, numDigits = 0, numMinusesDetected = 0;
    char lastSpecialChar = '\0';
    for (int i=0; i<amt.length(); i++) {
      char ch = amt.charAt(i);
      
      if (ch >= '0' && ch <= '9') {
        if (postNumber) {
          return false; // no digits after we have an ending number
        } 
        // digit
        preNumber = false; // we have a number, so we're in the number section
        numDigits++;
      } else if (ch == '.') {
        if (preNumber) {
          return false; // can't have a '.' before number
        }
        lastSpecialChar = ch;
        numPeriodsDetected++;
      } else if (ch == ',') {
        if (preNumber) {
          return false; // can't have a ',' before number
        }
        lastSpecialChar = ch;
        numCommasDetected++;
      } else if (ch == '-') { 
        numMinusesDetected++;
        // A minus is allowed before the digits, or as the very last character, as in "12.50-".
        if (!preNumber && i != amt.length()-1) {
          return false; // can't have a '-' after number except at end
        }
        if (!preNumber) {
          postNumber = true;
        }
      } else if (PRE_OR_POST_NUMBER_CHARS.indexOf(ch)>=0) {
        if (!preNumber) {
          postNumber = true;
        }
      } else {
        return false; // we hit a non-number character
      }
    }
    
    if (numDigits <= 0) {
      return false; // need at least one digit
    } else if (numMinusesDetected > 1) {
      return false;
    } else if (numCommasDetected > 1 && numPeriodsDetected > 1) {
      return false;
    } else if (numCommasDetected > 0 && numPeriodsDetected > 0) {
      if (lastSpecialChar == '.') {
        // if we have a period, then one comma is okay
        if (numPeriodsDetected > 1) {
          return false;
        } else {
          return true;
        }
      } else if (lastSpecialChar == ',') {
        // if we have a comma, then one period is okay
        if (numCommasDetected > 1) {
          return false;
        } else {
          return true;
        }
      } else {
        return false;
      }
    }
    
    return true;
  }

  private AbstractTxn.ClearedStatus parseStatus(String statusString) {
    if (StringUtils.isEmpty(statusString)) {
      return AbstractTxn.ClearedStatus.UNRECONCILED;
    }
    statusString = statusString.trim();
    // Only the first character decides: x or X means cleared, * means reconciling, anything else
    // unreconciled.
    if (statusString.startsWith("x") || statusString.startsWith("X")) {
      return AbstractTxn.ClearedStatus.CLEARED;
    } else if (statusString.startsWith("*")) {
      return AbstractTxn.ClearedStatus.RECONCILING;
    }
    return AbstractTxn.ClearedStatus.UNRECONCILED;
  }


  private class ImportRow {
    List<String> fields = new ArrayList<String>();
    String originalLine = "";
    int rowIndex = 0;
    long amount;
    Account category;
    String categoryName;
    ImportDateFieldOrder dateActualFieldOrder;
    List<String> dateFields;
    int date;
    String checkNum;
    String description;
    String memo;
    String importedTxnID;
    AbstractTxn.ClearedStatus status;
    
    ImportRow() {
      resetFields();
    }
    
    void resetFields() {
      category = null;
      categoryName = "";
      date = 0;
      dateFields = null;
      dateActualFieldOrder = null;
      amount = 0;
      checkNum = "";
      description = "";
      memo = "";
      importedTxnID = null;
      status = AbstractTxn.ClearedStatus.UNRECONCILED;
    }

    /**
     * The ID is built once per row and cached, because each call would otherwise advance the
     * counter for that prefix.
     */
    synchronized String getImportedTxnID() {
      if (importedTxnID == null) {
        // construct the ID from all the fields in this row
        String importedIDPrefix = "mdtxtimport:"+date+":am="+amount+":ch="+checkNum+":de="+description+":me="+memo;
        // The counter makes identical rows get distinct IDs: the first gets idx=0, a second
        // identical row idx=1, so repeated lines in one file are kept as separate transactions.
        Integer lastTxnIDIndex = txnIDTable.get(importedIDPrefix);
        if (lastTxnIDIndex==null) {
          lastTxnIDIndex = 0;
        } else {
          lastTxnIDIndex++;
        }
        txnIDTable.put(importedIDPrefix, lastTxnIDIndex);
        importedTxnID = importedIDPrefix + ":idx="+lastTxnIDIndex;
      }
      return importedTxnID;
    }
    
    /** parses the delimiter-separated fields in a given line */
    boolean parseFromLine(String theline) {
      resetFields();
      originalLine = theline;
      fields.clear();
      
      if (StringUtils.isBlank(theline)) {
        // we skip blank lines
        return false;
      }
      
      // splitIntoList never returns null, so the null checks below only guard the empty case; a
      // line with no delimiter yields one field and is treated as too short.
      fields = splitIntoList(theline, spec.getDelimiter());
      if (fields == null || fields.size() < 2) {
        // the line contains less than two fields.  We try to do some guesswork to find a delimiter that generates
        // more fields
        if (inPrescan) {
          int maxFieldsDetected = fields == null ? 0 : fields.size();
          System.err.println("pre-scan mode looking for better delimiter for line " + theline);
          for (char testDelim : ALTERNATE_DELIMITERS_TO_TRY) {
            List<String> testFields = splitIntoList(theline, testDelim);
            // Each alternate delimiter must beat the best count so far, not just the configured
            // one, so the last delimiter that gives strictly more fields wins and ties keep the
            // earlier one.
            if (testFields.size() > maxFieldsDetected) {
              // we have a winner!  assign our field values and track the current delimiter
              fields = testFields;
              maxFieldsDetected = testFields.size();
              // During prescan this changes the delimiter used for all later lines of the file,
              // not just this one.
              spec.setDelimiter(testDelim);
              System.err.println("found better delimiter: '"+testDelim+"', generating fields "+testFields);
            }
          }
        } else {
          System.err.println("skipping line with too few fields: " + theline + " -> " +fields);
        }
        if (fields == null || fields.size() < 2) {
          return false;
        }
      }

      // check to see if the fields contain anything that looks like a value amount
      boolean hasAmountField = hasAmountField(fields);
      // Header detection is only tried when no field looks like an amount, so a header row made
      // only of words can set column types, while a data row falls through to extractFromFields.
      if (rowIndex == 0 && !hasAmountField && inPrescan) {
        // we need to assign a list of field types.  try to determine each field type by looking for common field
        // headers
        List<ImportFieldType> typesForFields = extractFieldTypesFromPotentialHeaders(fields);
        // An empty list means too few headers were recognized; the column types then stay as they
        // were.
        if (typesForFields != null && typesForFields.size()>0) {
          // we've assigned types for each of these 
          spec.setColumnTypes(typesForFields);
        }
      }

      // clean up each of the fields so that they have none of the extra delimiter characters
      for (int i=0; i<fields.size(); i++) {
        // Stripping happens after amount and header detection, so those checks see the fields as
        // split, not as cleaned.
        fields.set(i, StringUtils.stripExtraCharacters(fields.get(i)));
      }
      return true;
    }

    private boolean hasAmountField(List<String> checkFields) {
      for (String field : checkFields) {
        if (isAmountValue(field)) {
          return true;
        }
      }
      return false;
    }

    /** extracts the relevant fields in a line, using the template, the delimiter we found, etc. */
    boolean extractFromFields() {
      // if we're running in pre-scan mode and there are no custom fields, then we put together a set of types for each of our fields
      if (inPrescan && spec.getColumnTypes().size() <= 0) {
        // we detected fields on the list, but no layouts yet.  Let's figure out what they may be,
        // This is only done if our first row isn't a header.  If it is a header, then things are already set up
        int firstAmountFieldIndex = -1;
        int secondAmountFieldIndex = -1;
        int thirdAmountFieldIndex = -1;
        int descriptionIndex = -1;
        int checkNumIndex = -1;
        int dateIndex = -1;
        List<ImportFieldType> fieldTypes = new ArrayList<>();
        for (int i = 0; fields != null && i < fields.size(); i++) {
          String fieldStr = fields.get(i);
          boolean isBlankField = StringUtils.isEmpty(fieldStr);
          // Only the first field that parses as a date becomes the DATE column; later date-like
          // fields are judged as amounts or text.
          if (dateIndex < 0) {
            FlexibleDateParser dateParser = new FlexibleDateParser(
                        spec.getDateFieldOrder(),
                        fieldStr);
            int parsedDate = dateParser.getParsedDate();
            if (parsedDate > 0) {
              // this field is the date field
              dateIndex = fieldTypes.size();
              fieldTypes.add(ImportFieldType.DATE);
              continue;
            }
          }
          if (isAmountValue(fieldStr)) {
            // this is the amount field
            if (firstAmountFieldIndex < 0) {
              firstAmountFieldIndex = fieldTypes.size();
              fieldTypes.add(ImportFieldType.AMOUNT);
            } else if (secondAmountFieldIndex < 0) {
              secondAmountFieldIndex = fieldTypes.size();
              fieldTypes.add(ImportFieldType.AMOUNT);
            } else if (thirdAmountFieldIndex < 0) {
              thirdAmountFieldIndex = fieldTypes.size();
              fieldTypes.add(ImportFieldType.BALANCE);
            } else {
              fieldTypes.add(ImportFieldType.IGNORE);
            }
            continue;
          }
          // the first non-amount field is assumed to be the check number
          if (checkNumIndex < 0) {
            checkNumIndex = fieldTypes.size();
            fieldTypes.add(ImportFieldType.CHECKNUM);
          } else if (descriptionIndex < 0) {
            descriptionIndex = fieldTypes.size();
            fieldTypes.add(ImportFieldType.DESCRIPTION);
          } else {
            // a blank field may be an empty amount column; allow up to three amount fields
            if (isBlankField) {
              if (firstAmountFieldIndex < 0) {
                firstAmountFieldIndex = fieldTypes.size();
                fieldTypes.add(ImportFieldType.AMOUNT);
              } else if (secondAmountFieldIndex < 0) {
                secondAmountFieldIndex = fieldTypes.size();
                fieldTypes.add(ImportFieldType.AMOUNT);
              } else if (thirdAmountFieldIndex < 0) {
                thirdAmountFieldIndex = fieldTypes.size();
                fieldTypes.add(ImportFieldType.AMOUNT);
              } else {
                fieldTypes.add(ImportFieldType.IGNORE);
              }
            } else {
              fieldTypes.add(ImportFieldType.IGNORE);
            }
          }
        }
        // coalesce the amount fields if necessary
        if (thirdAmountFieldIndex >= 0) {
          fieldTypes.set(firstAmountFieldIndex, ImportFieldType.DEBIT_AMOUNT);
          fieldTypes.set(secondAmountFieldIndex, ImportFieldType.CREDIT_AMOUNT);
          fieldTypes.set(thirdAmountFieldIndex, ImportFieldType.BALANCE);
        } else if (secondAmountFieldIndex >= 0) {
          // make the first amount field the transaction, and the second the balance
          fieldTypes.set(firstAmountFieldIndex, ImportFieldType.AMOUNT);
          fieldTypes.set(secondAmountFieldIndex, ImportFieldType.BALANCE);
        } else if (firstAmountFieldIndex >= 0) {
          fieldTypes.set(firstAmountFieldIndex, ImportFieldType.AMOUNT);
        }
        // Column types are saved only if both a date and an amount were found, so a row without
        // them leaves the spec empty and the next row gets another try.
        if (dateIndex >= 0 && firstAmountFieldIndex >= 0) {
          // we're good!
          spec.setColumnTypes(fieldTypes);
        }
      }
      
      // we got a set of parsed fields.  Try to extract the fields based on the template definition
      int numFieldsToImport = Math.min(fields.size(), spec.getColumnTypes().size());
      for (int i=0; i<numFieldsToImport; i++) {
        String field = fields.get(i);
        switch (spec.getColumnTypes().get(i)) {
          case CATEGORY:
            categoryName = field;
          break;
          
          case AMOUNT:
          case CREDIT_AMOUNT:
            // Only the first non-zero amount column is kept, so with separate debit and credit
            // columns whichever is non-zero first decides the sign; a blank or zero debit lets a
            // later credit through.
            if (amount == 0) {
              amount = spec.getTargetAccount().getCurrencyType().parse(field,
                  spec.getDecimalChar());
            }
          break;
          
          case DEBIT_AMOUNT:
            if (amount == 0) {
              // Debit values are negated, so a debit of 12.50 is stored as a negative amount.
              amount = -1 * spec.getTargetAccount().getCurrencyType().parse(field,
                  spec.getDecimalChar());
            }
          break;
          
          case CHECKNUM:
            checkNum = field;
          break;
          
          case DATE:
            FlexibleDateParser dateParser = new FlexibleDateParser(
                spec.getDateFieldOrder(),
                field);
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
          
          default:
          break;
        }
      }
      // A row counts as a transaction only if a date parsed; rows with no date column, such as
      // headers, are dropped.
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
      txn.setAllowDuplicateIDs(false);
      txn.setOriginalForm(originalLine);
      return txn;
    }
  }
  

  // read in one field from the reader, letting any quotes protect the delimiter character
  private static String readField(java.io.Reader ins, char delim) throws IOException {
    StringBuilder sb = new StringBuilder();
    boolean inPrefix = true;
    boolean foundChars = false;
    
    while (true) {
      int ch = ins.read();
      // At end of input an empty buffer means there are no more fields; a trailing delimiter
      // therefore adds no empty field.
      if (ch < 0) {
        if (sb.length() == 0) {
          return null;
        } else {
          return sb.toString().trim();
        }
      }
      
      // A field ended by the delimiter is returned without trimming, unlike fields ending at end
      // of input or plain-text fields.
      if (ch == delim) {
        // we have found the delimiter.  pass back the string
        return sb.toString();
      }
      
      if (Character.isWhitespace(ch)) {
        sb.append((char) ch);
        continue;
      }
      
      // A quoted section is read up to its closing quote, so delimiters inside quotes stay in the
      // field; text after the quote is read on the next loop.
      switch (ch) {
      case '\'':
        readUntil(ins, '\'', sb);
        break;
      case '"':
        readUntil(ins, '"', sb);
        break;
      case '‘': // 8216
        readUntil(ins, '’', sb);
        break;
      case '“': // 8220
        readUntil(ins, '”', sb);
        break;
      default:
        // we have found a plain character.  continue reading until the end of the field
        sb.append((char) ch);
        // Once a plain character is seen, the rest up to the delimiter is taken as is, so quotes
        // later in the field are kept literally.
        readUntil(ins, delim, sb);
        return sb.toString().trim();
      }
    }
  }
  
  private static void readUntil(java.io.Reader ins, char endCharacter, StringBuilder sb) throws IOException {
    int ch;
    
    // An unclosed quote reads to the end of the line, taking any delimiters with it.
    while ((ch = ins.read()) >= 0) {
      if (ch == endCharacter) {
        return;
      } else {
        sb.append((char) ch);
      }
    }
  }
  
  private static List<String> splitIntoList(String theLine, char delimiter) {
    java.io.StringReader rdr = new java.io.StringReader(theLine);
    ArrayList<String> tokens = new ArrayList<String>();
    try {
      for (String field = readField(rdr, delimiter); field != null; field=readField(rdr, delimiter)) {
        tokens.add(field);
      }
    } catch (IOException ex) {
      System.err.println("Warning: unexpected exception reading line '"+theLine+"': "+ex);
      ex.printStackTrace();
    }
    return tokens;
  }


  public static void main(String[] argv) {
    List.of("field1,field2, field3, field4", "", "");
  }
}
