/*
 * Holds the settings for one tabular text import: the target account book and account, the ordered
 * column types, the delimiter and decimal point, the date field order, the data source type and a
 * few import flags. A new spec starts on the first account under the book's root that the
 * importable-accounts filter accepts, with a comma delimiter, a period decimal point and
 * month-day-year dates. duplicate copies every setting into a fresh spec, while takeSettingsFrom
 * copies only the parsing layout. The column list is guarded by synchronization and handed out
 * only as copies.
 */
package com.zaltaria.pelnovia.model.txtimport;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.online.OnlineBankingUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The settings associated with the transaction import preferences page.
 */
public class TabularTextImportSpec {
    /**
     * Names the three parts of a date; ImportDateFieldOrder lists them in the order each date
     * format expects them.
     */
    public enum DateField {MONTH, DAY, YEAR}

    /**
     * AccountFilter which will return true for accounts where we can import transactions.
     */
    public static final AcctFilter IMPORTABLE_ACCOUNTS_FILTER = new AcctFilter() {
        @Override
        public String format(final Account acct) {
            return acct.getFullAccountName();
        }

        // Accepts bank, credit card, investment, asset and liability accounts unless
        // getAccountOrParentIsInactive reports true, and rejects every other account type.
        @Override
        public boolean matches(Account acct) {
            switch (acct.getAccountType()) {
                case BANK:
                case CREDIT_CARD:
                case INVESTMENT:
                case ASSET:
                case LIABILITY:
                    return !acct.getAccountOrParentIsInactive();
                default:
                    return false;
            }
        }
    };

    private AccountBook book;

    /**
     * Only setFields changes this list, replacing its contents in place; callers never receive it
     * directly.
     */
    private List<ImportFieldType> fields = new ArrayList<>();
    private OnlineBankingUI uiProxy;
    private Account account;

    private ImportDataSourceType dataSource = ImportDataSourceType.DOWNLOADED;
    private ImportDateFieldOrder dateFieldOrder = ImportDateFieldOrder.MDY;

    private char delimiter = ',';
    private char decimalPoint = '.';
    private boolean preScanMode = true; // should we prescan the data at import time
    private boolean shouldMergeTransactions = false;
    private boolean shouldConfirmTransactions = false;
    /**
     * Has no setter and is not copied by takeSettingsFrom, so duplicate copies it by direct field
     * access.
     */
    long maxRecordsToImport = -1;

    public TabularTextImportSpec(AccountBook book, OnlineBankingUI uiProxy) {
        this.book = book;
        this.uiProxy = uiProxy;
        // The initial account comes from searching the book's root account with the
        // importable-accounts filter.
        this.account = AccountUtil.firstMatchForSearch(book.getRootAccount(), IMPORTABLE_ACCOUNTS_FILTER);
    }

    @Override
    public String toString() {
        return "txtimportspec: delim=" + delimiter + " decimal=" + decimalPoint + " account=" + account + " fields=" + fields + " dateorder=" + dateFieldOrder + " prescan=" + preScanMode + " mergetxns=" + shouldMergeTransactions + " confirm=" + shouldConfirmTransactions;
    }

    /**
     * @return a copy of this instance
     */
    public TabularTextImportSpec duplicate() {
        TabularTextImportSpec newSpec = new TabularTextImportSpec(book, uiProxy);
        newSpec.setAccount(this.account);
        // getFields returns a snapshot and setFields copies it again, so the duplicate's column
        // list is independent of this one.
        newSpec.setFields(getFields());
        newSpec.setDataSourceType(getDataSourceType());
        newSpec.setDateFieldOrder(getDateFieldOrder());
        newSpec.setDelimiter(getDelimiter());
        newSpec.setDecimalPoint(getDecimalPoint());
        newSpec.setPreScanMode(getPreScanMode());
        newSpec.setShouldMergeTransactions(getShouldMergeTransactions());
        newSpec.setShouldConfirmTransactions(getShouldConfirmTransactions());
        newSpec.maxRecordsToImport = this.maxRecordsToImport;

        return newSpec;
    }

    /**
     * Take on the settings from the passed in instance - i.e., update the current instance with the settings from
     * the passed-in instance.
     */
    public void takeSettingsFrom(TabularTextImportSpec otherSpec) {
        // Copies only the columns, decimal point, delimiter, data source type and date order; the
        // account, the prescan, merge and confirm flags and the record limit stay as they are.
        setFields(otherSpec.getFields());
        setDecimalPoint(otherSpec.getDecimalPoint());
        setDelimiter(otherSpec.getDelimiter());
        setDataSourceType(otherSpec.getDataSourceType());
        setDateFieldOrder(otherSpec.getDateFieldOrder());
    }


    public com.zaltaria.pelnovia.model.AccountBook getBook() {
        return book;
    }

    public com.zaltaria.pelnovia.online.OnlineBankingUI getUIProxy() {
        return uiProxy;
    }

    public com.zaltaria.pelnovia.model.Account getAccount() {
        return account;
    }

    public void setAccount(com.zaltaria.pelnovia.model.Account account) {
        // Rejecting null here keeps every account set through this method non-null.
        if (account == null) {
            throw new NullPointerException("Was given null account in TabularTextImporter");
        }
        this.account = account;
    }

    public synchronized void setFields(final List<ImportFieldType> importFields) {
        // Clearing and refilling under the lock means a concurrent getFields sees either the old
        // or the new list, never a partial one.
        this.fields.clear();
        this.fields.addAll(importFields);
    }

    /**
     * Returns a fresh copy on each call, so callers may change or iterate it without affecting
     * this spec or racing with setFields.
     */
    public synchronized List<ImportFieldType> getFields() {
        // return a snapshot of the list
        return new CopyOnWriteArrayList<>(fields);
    }

    public boolean getPreScanMode() {
        return preScanMode;
    }

    public void setPreScanMode(boolean newPreScanMode) {
        this.preScanMode = newPreScanMode;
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

    public ImportDataSourceType getDataSourceType() {
        return dataSource;
    }

    public void setDataSourceType(ImportDataSourceType dataSource) {
        this.dataSource = dataSource;
    }

    public ImportDateFieldOrder getDateFieldOrder() {
        return dateFieldOrder;
    }

    public void setDateFieldOrder(ImportDateFieldOrder dateFieldOrder) {
        this.dateFieldOrder = dateFieldOrder;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public char getDecimalPoint() {
        return decimalPoint;
    }

    public void setDecimalPoint(char decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

}
