package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.txtimport.ImportDataSourceType;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All of the information collected from a user regarding how to import a file
 */
public class FileImportSpec {
    /**
     * The first entry is the default encoding for a new spec.
     */
    public static final List<String> FILE_ENCODINGS = List.of(
            "UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-1");


    /** The source of the file being loaded */
    private ImportDataSourceType sourceType = ImportDataSourceType.DOWNLOADED;

    /** The order in which the date fields appear in the date (MDY or DMY) */
    private ImportDateFieldOrder dateFieldOrder =
            ImportDateFieldOrder.fromLocale();

    /** The account chosen by the user for import */
    private Account contextAccount;

    /** If this input file has transactions for multiple accounts, this value will be `false` */
    private boolean hasSingleTargetAccount = true;

    /** The original file name of the imported file, stripped of characters that are not safe in file names */
    private String originalFileName;

    /** The encoding of the original imported file */
    private String fileEncoding = FILE_ENCODINGS.get(0);

    /** The decimal character observed in the file (typically "." or ",") */
    private char decimalChar = '.';

    /** The field delimiter (if applicable) */
    private char delimiter = ',';

    /** The UI proxy to display relevant interactive information to the user */
    private OnlineBankingUI uiProxy;

    /** The days of difference in which two transactions will be considered potential duplicates */
    private int duplicateDateDiffLimit = 4;

    /** The field types of the imported file */
    private List<ImportFieldType> columnTypes = new ArrayList<>();

    /** `true` if new transactions should be merged with existing user transactions when found to duplicate */
    private boolean shouldMergeTransactions = false;

    /** `true` if new transactions should be presented to the user proactively for confirmation */
    private boolean shouldConfirmTransactions = false;

    /**
     * The stored name has non-filename-safe characters stripped, because it becomes part of the
     * temp file path in FileImporter.init.
     */
    public FileImportSpec(String filename, OnlineBankingUI uiProxy) {
        this.uiProxy = uiProxy;
        this.originalFileName = StringUtils.stripNonFilenameSafeCharacters(filename);
    }

    /** Returns the lowercase version of the original file extension */
    public String getFileExtension() {
        // Derived from the stripped name, so stripping can change the extension seen here.
        return StringUtils.getExtensionFromFilename(originalFileName).trim().toLowerCase();
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public ImportDataSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(ImportDataSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public Account getTargetAccount() {
        return contextAccount;
    }

    public void setTargetAccount(Account contextAccount) {
        this.contextAccount = contextAccount;
    }

    public boolean hasSingleTargetAccount() {
        return hasSingleTargetAccount;
    }

    public void setHasSingleTargetAccount(boolean hasSingleTargetAccount) {
        this.hasSingleTargetAccount = hasSingleTargetAccount;
    }

    public ImportDateFieldOrder getDateFieldOrder() {
        return dateFieldOrder;
    }

    public void setDateFieldOrder(ImportDateFieldOrder dateFieldOrder) {
        this.dateFieldOrder = dateFieldOrder;
    }

    public char getDecimalChar() {
        return decimalChar;
    }

    public void setDecimalChar(char decimalChar) {
        this.decimalChar = decimalChar;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public OnlineBankingUI getUIProxy() {
        return uiProxy;
    }

    public void setUIProxy(OnlineBankingUI uiProxy) {
        this.uiProxy = uiProxy;
    }

    public List<ImportFieldType> getColumnTypes() {
        // Returns a copy, so callers' changes never affect this spec; use setColumnTypes to change
        // it.
        return new CopyOnWriteArrayList<>(columnTypes);
    }

    public void setColumnTypes(List<ImportFieldType> columnTypes) {
        // The internal list is replaced in place; a null argument throws after the existing
        // entries are already cleared.
        this.columnTypes.clear();
        this.columnTypes.addAll(columnTypes);
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public int getDuplicateDateDiffLimit() {
        return duplicateDateDiffLimit;
    }

    public void setDuplicateDateDiffLimit(int duplicateDateDiffLimit) {
        this.duplicateDateDiffLimit = duplicateDateDiffLimit;
    }

    public boolean getShouldMergeTransactions() {
        return shouldMergeTransactions;
    }

    public void setShouldMergeTransactions(boolean shouldMergeTransactions) {
        this.shouldMergeTransactions = shouldMergeTransactions;
    }

    public boolean getShouldConfirmTransactions() {
        return shouldConfirmTransactions;
    }

    public void setShouldConfirmTransactions(boolean shouldConfirmTransactions) {
        this.shouldConfirmTransactions = shouldConfirmTransactions;
    }

    /** Returns the handful of account types that are possible based upon import decisions so far */
    public List<Account.AccountType> getPossibleAccountTypes() {
        // Requires a target account whenever hasSingleTargetAccount is true, or this throws
        // NullPointerException. A single investment target restricts the choices to investment
        // only.
        if (hasSingleTargetAccount && contextAccount.getAccountType().equals(Account.AccountType.INVESTMENT)) {
            return List.of(Account.AccountType.INVESTMENT);
        }
        // Every other case offers the same five types in a fixed order.
        return List.of(Account.AccountType.BANK, Account.AccountType.INVESTMENT, Account.AccountType.CREDIT_CARD, Account.AccountType.ASSET, Account.AccountType.LIABILITY);
    }

    @Override
    public String toString() {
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
