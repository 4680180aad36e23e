package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.txtimport.ImportDataSourceType;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.util.StringUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Configuration options for a file import.
 * <p>
 * Pass to {@link FileImporter#getBestImporter} to vend an importer for File Import.
 */
public class FileImportSpec {


    /**
     * Probable character encodings (Character sets) we might want to use, in priority order.
     */
    public final static List<String> FILE_ENCODINGS;

    static {
        // The platform default charset is put first, so FILE_ENCODINGS.get(0) is the default that
        // each spec's fileEncoding starts with. Later entries are skipped if their name is already
        // present.
        var encodings = new ArrayList<String>(List.of(
                // always use the default
                Charset.defaultCharset().name()));
        for (var encoding : gatherAvailableCharsets()) {
            var encodingID = encoding.name();
            if (!encodings.contains(encodingID)) {
                encodings.add(encodingID);
            }
        }
        // The published list cannot be modified, so the shared order stays fixed for every spec.
        FILE_ENCODINGS = Collections.unmodifiableList(encodings);
    }

    /**
     * @return a list of potential file encodings to use, filtered by what is
     * available on the default JVM
     */
    private static List<Charset> gatherAvailableCharsets() {
        // The StandardCharsets constants are guaranteed on every Java platform. Only the names in
        // the next loop may be missing.
        var values = new ArrayList<>(List.of(StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1, StandardCharsets.US_ASCII, StandardCharsets.UTF_16, StandardCharsets.UTF_16LE, StandardCharsets.UTF_16BE));
        for (var encodingName : List.of("ISO-8859-8")) {
            try {
                // Charset.forName throws for an unsupported name. Catching the failure logs it and
                // skips that charset, so class initialisation still succeeds.
                values.add(Charset.forName(encodingName));
            } catch (Throwable t) {
                System.err.println("Character encoding " + encodingName + " not available. Ignoring.");
            }
        }
        return values;
    }


    private ImportDataSourceType sourceType = ImportDataSourceType.DOWNLOADED;
    /**
     * The date order is taken from the locale when each spec is created.
     */
    private ImportDateFieldOrder dateFieldOrder = ImportDateFieldOrder.fromLocale();
    private Account contextAccount;
    private boolean hasSingleTargetAccount = true;

    private final String originalFileName;
    /**
     * Defaults to the platform charset name, which is the first entry of FILE_ENCODINGS.
     */
    private String fileEncoding = FILE_ENCODINGS.get(0);
    private char decimalChar = '.';
    private char delimiter = ',';
    /**
     * helper object to deliver transactions.
     */
    private OnlineBankingUI uiProxy;
    /**
     * Maximum difference in days for two transactions to be considered
     * duplicates.
     */
    private int duplicateDateDiffLimit = 4;

    /**
     * Only used for CSV files.
     */
    private final List<ImportFieldType> columnTypes = new ArrayList<>();
    private boolean shouldMergeTransactions = false;
    private boolean shouldConfirmTransactions = false;

    /**
     * In money management terms, move the money:
     * <p>
     * File (outside) -> Md (inside).
     *
     * @param filename   original filename. Characters that are not safe in
     *                   file names are stripped out.
     * @param uiProxy    UI to use for messaging. May be configured afterwards with {@link #setUIProxy(OnlineBankingUI)}
     */
    public FileImportSpec(String filename, OnlineBankingUI uiProxy) {
        this.uiProxy = uiProxy;
        // Only the stripped name is kept, so the extension and the temp-file name are both derived
        // from it.
        this.originalFileName = StringUtils.stripNonFilenameSafeCharacters(filename);
    }

    /**
     * @return the trimmed, lower case extension of the file name.
     */
    public String getFileExtension() {
        // Lower-casing lets the importers' FILE_EXTENSIONS lookups match regardless of the case of
        // the name.
        return (StringUtils.getExtensionFromFilename(originalFileName).trim().toLowerCase());
    }

    /**
     * @return the original file name, with characters that are not safe in
     * file names stripped out.
     */
    public String getOriginalFileName() {
        return originalFileName;
    }

    /**
     * Is this a file from the local filesystem,
     * or is it downloaded?
     *
     * @return SourceType, defaulting to {@link ImportDataSourceType#DOWNLOADED}
     */
    public ImportDataSourceType getSourceType() {
        return (sourceType);
    }

    public void setSourceType(ImportDataSourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Get a simple (up to one only) account selected by the user.
     * If this was a downloaded file attached to a specific account,
     * then that is just set to the context account.
     *
     * @return a simple (up to one only) account selected by the user.
     */
    public Account getTargetAccount() {
        return (contextAccount);
    }

    /**
     * Set the singular account as the target. If this was a downloaded file
     * attached to a specific account, then that is just set to the context account.
     *
     * @param contextAccount a simple (up to one only) account selected by the user.
     */
    public void setTargetAccount(Account contextAccount) {
        this.contextAccount = contextAccount;
    }

    public boolean hasSingleTargetAccount() {
        return (hasSingleTargetAccount);
    }

    /**
     * Set whether a singular account is to be used as the target.
     *
     * @param hasSingleTargetAccount new value.
     */
    public void setHasSingleTargetAccount(boolean hasSingleTargetAccount) {
        this.hasSingleTargetAccount = hasSingleTargetAccount;
    }

    /**
     * Orders of the day. Date field ordering to employ.
     */
    public ImportDateFieldOrder getDateFieldOrder() {
        return dateFieldOrder;
    }

    /**
     * Orders of the day. Date field ordering to employ.
     */
    public void setDateFieldOrder(ImportDateFieldOrder dateFieldOrder) {
        this.dateFieldOrder = dateFieldOrder;
    }

    /**
     * Decimal character to use: example '.' or ( ',' in Dutch) for monetary amounts.
     */
    public char getDecimalChar() {
        return decimalChar;
    }

    /**
     * Decimal character to use: example '.' or ( ',' in Dutch) for monetary amounts.
     *
     * @param decimalChar new value to save for later.
     */
    public void setDecimalChar(char decimalChar) {
        this.decimalChar = decimalChar;
    }

    /**
     * Delimiter to use (if needed): examples ( ',' for comma separated values or
     * '\\t' for tab separate columns) for individual columns in a line of text.
     *
     * @return letter to use as delimiter for columns in text lines.
     */
    public char getDelimiter() {
        return delimiter;
    }

    /**
     * Delimiter to use (if needed): examples ( ',' for comma separated values or
     * '\\t' for tab separate columns) for individual columns in a line of text.
     *
     * @param delimiter new value.
     */
    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public OnlineBankingUI getUIProxy() {
        return (uiProxy);
    }

    /**
     * Set UI which can be used to interact with the user for this import task.
     *
     * @param uiProxy set UI proxy which corresponds to the current task.
     */
    public void setUIProxy(OnlineBankingUI uiProxy) {
        this.uiProxy = uiProxy;
    }

    /**
     * Copies and privatizes it.
     *
     * @return a copy of the column types.
     */
    public List<ImportFieldType> getColumnTypes() {
        // Each call returns a fresh copy, so changes to the result never reach this spec.
        return new CopyOnWriteArrayList<>(columnTypes);
    }

    /**
     * Replaces the column types with a copy of the given list.
     *
     * @param columnTypes new value.
     */
    public void setColumnTypes(List<ImportFieldType> columnTypes) {
        // The spec's own list is cleared and refilled, so the caller's list is not retained and
        // later changes to it have no effect.
        this.columnTypes.clear();
        this.columnTypes.addAll(columnTypes);
    }

    /**
     * Character set to use when reading in this file.
     *
     * @return character encoding to use when decoding the raw bytes of
     * the imported text file.
     */
    public String getFileEncoding() {
        return fileEncoding;
    }

    /**
     * Character set (encoding) to use when reading in this file.
     *
     * @param fileEncoding proposed character encoding to use when
     *                     decoding byte streams
     */
    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }


    /**
     * The maximum difference in days between two transactions
     * for them to be considered duplicates.
     *
     * @return number of days difference to allow in order to
     * fuzzily match a candidate to an existing transaction.
     */
    public int getDuplicateDateDiffLimit() {
        return duplicateDateDiffLimit;
    }

    /**
     * This setting is a discretionary control to tighten up or
     * loosen up the tolerable amount of date differences when
     * attempting to match an on-disk file's transaction's date
     * to a book's date.
     *
     * @param duplicateDateDiffLimit the max allowed difference in days
     *                               in the transaction date when matching
     *                               a transaction in the file to one in
     *                               the book.
     */
    public void setDuplicateDateDiffLimit(int duplicateDateDiffLimit) {
        this.duplicateDateDiffLimit = duplicateDateDiffLimit;
    }


    /**
     * When this value is true, attempt to merge the imported transaction
     * with similar transactions (if any). Defaults to false.
     */
    public boolean getShouldMergeTransactions() {
        return shouldMergeTransactions;
    }

    /**
     * When this value is true, attempt to merge the imported transaction
     * with similar transactions (if any).
     */
    public void setShouldMergeTransactions(boolean shouldMergeTransactions) {
        this.shouldMergeTransactions = shouldMergeTransactions;
    }

    /**
     * Should the user be expected to confirm the transactions. This
     * flag indicates that the user should be allowed to change the
     * various details. Defaults to false.
     *
     * @return indicates if user should be allowed to confirm the selection.
     */
    public boolean getShouldConfirmTransactions() {
        return shouldConfirmTransactions;
    }

    /**
     * Use this to indicate that the user should be allowed to change the various details
     * of the import outcome.
     *
     * @param shouldConfirmTransactions when true, we want user to confirm the import decisions.
     */
    public void setShouldConfirmTransactions(boolean shouldConfirmTransactions) {
        this.shouldConfirmTransactions = shouldConfirmTransactions;
    }

    /**
     * @return a list of potential account types for the import. Only the
     * investment type when the single target account is an investment account.
     */
    public List<Account.AccountType> getPossibleAccountTypes() {
        // A single investment target narrows the choice to INVESTMENT. A null account, or more
        // than one target, gives all five types.
        if (hasSingleTargetAccount && (contextAccount != null) && contextAccount.getAccountType().equals(Account.AccountType.INVESTMENT)) {
            // presumably this is an import to an investment account, so just return this value
            return List.of(Account.AccountType.INVESTMENT);
        }
        return List.of(Account.AccountType.BANK,
                Account.AccountType.INVESTMENT,
                Account.AccountType.CREDIT_CARD,
                Account.AccountType.ASSET,
                Account.AccountType.LIABILITY);
    }

    @Override
    public String toString() {
        // Only these fields are shown. Delimiter, encoding, column types and the merge and confirm
        // flags are omitted.
        return "FileImportSpec{" +
                "sourceType=" + sourceType +
                ", dateFieldOrder=" + dateFieldOrder +
                ", contextAccount=" + contextAccount +
                ", originalFileName='" + originalFileName + '\'' +
                ", sourceType=" + sourceType +
                ", decimalChar=" + decimalChar +
                '}';
    }

}
