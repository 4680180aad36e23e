/*
 * Builds an income and expense report over a chosen date range, with one column per time interval
 * and a total column when there is more than one interval. getConfigPanel creates the option
 * widgets, setParameters restores saved settings into them, and generate reads them back into a
 * SyncRecord. generate then sums the book's transactions per account and column and renders
 * income, expense and net sections. The liabilities checkbox decides where loans and liabilities
 * appear: among the source accounts while it is unchecked, or among the expense categories while
 * it is checked. The tax-related checkbox limits income and expense categories to tax-related ones
 * and locks the category list.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.Misc;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Report generator whose widget fields are created in getConfigPanel; setParameters calls it
 * first, and generate reads the widgets directly, so they must already exist.
 */
public class CashFlowReport extends ReportGenerator {

    /**
     * Suffixes appended to account names on subtotal and remainder rows. They stay empty until
     * generate fetches them, and computeTotalAmounts reads them when it builds labels.
     */
    private String TOTAL = "";
    private String OTHER = "";

    /**
     * Created once by setupSourceAccountSelector and reused when the panel is rebuilt; only its
     * filter is replaced.
     */
    private AccountSelectCombo _sourceAcctSelector;

    private IntervalChooser intervalChoice;

    private JCheckBox _useTaxDateBox;
    private JCheckBox _taxRelatedBox;
    private JCheckBox includeLiabilitiesBox;
    private AccountSelectList _accountList;
    private TxnTagsField _tagsField;
    private JCheckBox _filterTagsCheckbox;
    private JCheckBox _includeTransfers;

    public String getName() {
        return mdGUI.getStr("report_income_expenses");
    }

    /**
     * Returns the cached panel unless a reset is asked for or none exists yet. Otherwise it
     * rebuilds the widgets, so setParameters must then apply the saved values again. The method is
     * synchronized, so two callers cannot build panels at the same time.
     */
    protected synchronized JPanel getConfigPanel(boolean reset) {
        if (!reset && configPanel != null) {
            return configPanel;
        }

        setupConfigPanel(reset);

        // create a group-by choice menu
        intervalChoice = new IntervalChooser(mdGUI, true,
                new TimeInterval[]{TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER,
                        TimeInterval.FISCAL_QUARTER, TimeInterval.YEAR, TimeInterval.FISCAL_YEAR}, 0);

        // Unchecked by default, which keeps loans and liabilities among the source accounts rather
        // than among the categories.
        includeLiabilitiesBox = new JCheckBox(mdGUI.getStr("inc_liabilities"), false);
        includeLiabilitiesBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                // rebuild the category and source account filters for the new liability setting
                AccountFilter existing = _accountList.getAccountFilter();
                _accountList.setAccountFilter(buildAccountFilter(existing));

                AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
                _sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));

            }
        });

        _taxRelatedBox = new JCheckBox(mdGUI.getStr("use_tax_related"), false);
        _taxRelatedBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {

                    // Unchecking the liabilities box fires its own listener, which rebuilds both
                    // filters now that the tax-related box is selected. Only in the other branch
                    // does the category filter need rebuilding here.
                    if (includeLiabilitiesBox.isSelected()) {
                        includeLiabilitiesBox.setSelected(false);
                    } else {
                        // rebuild the account filter to eliminate the loans and liabilities
                        AccountFilter existing = _accountList.getAccountFilter();
                        _accountList.setAccountFilter(buildAccountFilter(existing));
                    }

                    // While tax-related mode is on, the category list is switched to account mode
                    // and disabled. Its filter now picks income and expense categories by their
                    // tax-related flag.
                    includeLiabilitiesBox.setEnabled(false);
                    _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
                    _accountList.getView().setEnabled(false);
                } else {

                    // rebuild the account filter to include any liabilities.
                    includeLiabilitiesBox.setEnabled(true);

                    // Rebuilding without the tax override restores the normal category choice. The
                    // list keeps whatever mode it was given above.
                    _accountList.getView().setEnabled(true);
                    AccountFilter existing = _accountList.getAccountFilter();
                    _accountList.setAccountFilter(buildAccountFilter(existing));

                    AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
                    _sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));
                }
            }
        });

        // the field for filtering with tags
        _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
        _tagsField = new TxnTagsField(mdGUI, book);
        _includeTransfers = new JCheckBox(UiUtil.getLabelText(mdGUI, "inc_exp_include_xfer"), false);
        _useTaxDateBox = new JCheckBox(mdGUI.getStr("srch_use_tax_date"), false);

        // Both selectors must exist before the layout below adds their views. setupAccountSelector
        // creates a new list on each call.
        setupSourceAccountSelector();
        setupAccountSelector();

        // y counts grid rows. Labels go in column 1 and widgets in column 2, and y advances only
        // after the widget, so a label and its field share a row.
        int y = 0;
        configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
        configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());
        configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
        configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());
        configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
        configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());
        configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field());
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
        configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
        configPanel.add(intervalChoice, GridC.getc(2, y++).field());

        configPanel.add(_includeTransfers, GridC.getc(2, y++).field());
        configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
        configPanel.add(_tagsField, GridC.getc(2, y++).field());
        configPanel.add(_taxRelatedBox, GridC.getc(2, y++).field());
        configPanel.add(includeLiabilitiesBox, GridC.getc(2, y++).field());

        // The list lays out its own components before its view is placed in the last row, which
        // takes all the leftover width and height.
        _accountList.layoutComponentUI();

        configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1f, 1f).fillboth());

        // The tags field is enabled or disabled to follow the checkbox on each click.
        _filterTagsCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
            }
        });


        return configPanel;
    }


    /**
     * Set the parameters to use in generation.
     * We will go ahead and pre-load the panel at this point
     * to ensure that the layout is complete and ready
     * to be saved.
     */
    public void setParameters(SyncRecord settings) {
        // The panel is built first, and rebuilt when the settings signal a reset, so every widget
        // below exists before it is filled.
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset); // pre-load
        SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
        dateRanger.loadFromParameters(loadedSettings);

        // Each key is applied only when present, so saved settings that lack it leave the widget
        // as it was built.
        if (loadedSettings.containsKey("group_by")) {
            intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
        }
        if (loadedSettings.containsKey("source_accts")) {
            // load the source accounts in from a saved list
            GraphReportUtil.selectIndices(book, loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
        }
        // Settings saved with every source account selected store this flag instead of a list.
        // Rebuilding the selector with a fresh filter clears all exclusions and overrides any
        // source_accts entry.
        if (loadedSettings.getBoolean("all_accounts", false)) {
            // or, select all source accounts
            setupSourceAccountSelector();
        }
        if (loadedSettings.containsKey("show_xfers")) {
            _includeTransfers.setSelected(loadedSettings.getBoolean("show_xfers", false));
        }

        // Older settings keep tags under "tags" as an ID string, which LegacyTxnTags turns into
        // tag names. Newer settings use the "tags2" list, and a missing or empty list leaves tag
        // filtering off.
        String oldTagFilter = loadedSettings.getString("tags", null);
        _filterTagsCheckbox.setSelected(oldTagFilter != null);
        if (oldTagFilter != null) {
            _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
        } else {
            List<String> tagFilter = loadedSettings.getStringList("tags2");
            _filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
            _tagsField.setSelectedTags(tagFilter);
        }


        // The checkboxes are set before the category selection because their listeners replace the
        // category list's filter. Applying the saved selection afterwards puts it on the final
        // filter.
        _useTaxDateBox.setSelected(loadedSettings.getBoolean("use_tax_date", false));
        _taxRelatedBox.setSelected(loadedSettings.getBoolean("tax_related", false));
        includeLiabilitiesBox.setSelected(loadedSettings.getBoolean("include_liabilities", false));

        // Current settings store the category selection under "accounts". Older ones use
        // "selected_accounts", whose value is converted to the current encoding before it is
        // applied.
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
        } else if (loadedSettings.containsKey("selected_accounts")) {
            String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, loadedSettings.getStr("selected_accounts", ""));
            GraphReportUtil.selectIndices(book, paramAcctsStr, _accountList);
        }
    }

    public Object generate() {
        // Collects the options used for this run. Its keys match the ones setParameters reads, and
        // it is stored with the report at the end.
        SyncRecord config = new SyncRecord();

        loadSettingsFromPreferences();
        // The suffixes are fetched on every run before any row is built, because
        // computeTotalAmounts appends them to account names.
        TOTAL = mdGUI.getStr("report_total_suffix");
        OTHER = mdGUI.getStr("report_other_suffix");

        CurrencyTable currencyTable = book.getCurrencies();

        // save the settings used to generate this report

        // do we use the tax related category filter?
        boolean taxRelatedOnly = _taxRelatedBox.isSelected();
        config.put("tax_related", taxRelatedOnly);

        // do we use the tax schedule date to filter transactions instead of the regular date?
        boolean useTaxDate = _useTaxDateBox.isSelected();
        config.put("use_tax_date", useTaxDate);

        // do we include accounts that are liabilities?
        boolean includeLiabilities = includeLiabilitiesBox.isSelected();
        config.put("include_liabilities", includeLiabilities);

        // get the requested interval (column dates) for the report
        TimeInterval interval = intervalChoice.getSelectedInterval();
        config.put("group_by", interval.getConfigKey());

        boolean includeTransfers = _includeTransfers.isSelected();
        config.put("show_xfers", includeTransfers);

        // do we use the tag filter?
        boolean filterTags = _filterTagsCheckbox.isSelected();
        List<String> tags = _tagsField.getSelectedTags();
        if (filterTags) {
            config.put("tags2", tags);
        }
        config.remove("tags"); // always remove the old style tags param


        // create the report using the selected date range for columns
        DateRange dateRange = dateRanger.getDateRange();
        dateRanger.storeToParameters(config);
        // The range is split into one GraphInterval per group-by step, and each interval becomes a
        // report column.
        GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);
        // Example: if the list holds 12 intervals, totalColumn is true and columnCount is 14
        // (account name, 12 intervals, total). A single interval gives columnCount 2 and no total
        // column.
        int numColumns = dateRanges.length;

        // create a total column if needed
        boolean totalColumn = numColumns > 1;
        // set the total column count
        int columnCount = totalColumn ? numColumns + 2 : numColumns + 1;
        // initialize our column headers with the first column and the total column if needed
        String[] columnHeaders = new String[columnCount];
        columnHeaders[0] = mdGUI.getStr("table_column_account");

        // compute the headers by the date intervals
        for (int i = 1; i < numColumns + 1; i++) {
            // Interval headers fill indices 1 through numColumns, leaving index 0 for the account
            // name and the last index for the total.
            columnHeaders[i] = dateRanges[i - 1].toTitleString(_locale);
        }

        // set the label if the total column is needed
        if (totalColumn) {
            columnHeaders[columnCount - 1] = mdGUI.getStr("total");
        }

        Report rpt = new Report(columnHeaders);

        // set the column widths
        rpt.setColumnWeight(0, 40);
        // Every column after the first gets weight 10, and the total column, when there is one, is
        // then raised to 15.
        for (int ii = 1; ii < columnHeaders.length; ii++) {
            rpt.setColumnWeight(ii, 10);
        }
        if (totalColumn) rpt.setColumnWeight(columnHeaders.length - 1, 15);
        setColumnWeightsFromWidths(rpt);

        rpt.setTitle(getName());
        rpt.setSubTitle(dateRange.format(_dateFormat));

        // get the list of accounts to include
        // if we are in tax-related-only mode, override our list with a special one.
        AccountFilter accountFilter;
        // In tax-related mode the filter is rebuilt from the list's own filter, which applies the
        // tax-related override to income and expense accounts.
        if (taxRelatedOnly) {
            accountFilter = buildAccountFilter(_accountList.getAccountFilter());
        } else {
            accountFilter = _accountList.getAccountFilter();
        }
        // The list's own selection is saved, not the rebuilt tax-related filter.
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

        // standard filter
        AccountFilter sourceAccounts = getSourceAccounts();
        AcctFilter srcAcctFilter;
        // A null result means every source account is selected. That case is saved as the
        // all_accounts flag instead of a list, and a filter that matches all accounts is used.
        if (sourceAccounts != null) {
            config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
            srcAcctFilter = sourceAccounts.getAcctSearch();

        } else {
            config.put("all_accounts", true);
            srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
        }

        // create a structure to track data for all accounts, store by account
        // tracking income_amounts and expense amounts
        Hashtable<Account, IEAccountData> accountTable = new Hashtable<Account, IEAccountData>();

        // go through all txns in the time frame applying amounts to the correct accounts
        int i;
        // The book's transaction set is locked for the whole scan.
        synchronized (book.getTransactionSet()) {
            TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
            while (txnIterator.hasNext()) {
                Txn txn = txnIterator.next();
                // get the date, of course
                int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
                // Each transaction is dated by its tax date or its regular date, following the
                // checkbox. Dates outside the range are skipped.
                if (!dateRange.containsInt(dateInt)) continue;
                // get the appropriate column
                int colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, dateInt);
                // A negative index means no interval holds the date.
                if (colIndex < 0) continue;

                // filter on tags?
                if (filterTags) {
                    if (!GraphReportUtil.txnHasTagFromSet(txn, tags)) continue;
                }

                // A transaction counts only when its first counterpart, getOtherTxn(0), is in a
                // matching source account. The amount itself is booked to txn.getAccount() in
                // addTxnToAcctData.
                if (!srcAcctFilter.matches(txn.getOtherTxn(0).getAccount())) {
                    continue;
                }

                // Transfers are detected only when they are shown. Otherwise every counted
                // transaction is treated as a category amount.
                boolean isTransfer = includeTransfers && DetailedCashFlowReport.isTransferTxn(txn, srcAcctFilter, accountFilter);
                // add to the running totals for this account
                addTxnToAcctData(txn, accountTable, colIndex, numColumns, totalColumn, isTransfer, useTaxDate);
            }
        }

        // The number of amount columns, which is columnCount minus the account name column.
        int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;

        String[] amtStr = new String[numericColumnCount];
        byte[] amtColor = null;

        // computeTotalAmounts converts each result into the currency passed in for the root, so
        // every section total is in the base currency.
        CurrencyType baseCurrency = currencyTable.getBaseType();

        // build the INCOME category row
        String hdrStr = mdGUI.getStr("report_income");
        rpt.addRow(getAcctTypeHeaderRow(hdrStr, columnCount));
        rpt.addRow(RecordRow.BLANK_ROW);

        ArrayList<Account.AccountType> incomeAccts = new ArrayList<Account.AccountType>();
        incomeAccts.add(Account.AccountType.INCOME);

        // Recursively adds rows for matching non-zero income categories under the root. It returns
        // the income totals for each column with their stored sign.
        long[] incAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency,
                accountTable, accountFilter, incomeAccts,
                numColumns, totalColumn,
                false, dateRanges);

        if (includeTransfers) {
            // The row count before the transfer pass marks where that pass's rows begin, so the
            // "transfers in" header can be inserted above them.
            int currentRow = rpt.getRowCount();
            long[] xferAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency,
                    accountTable, accountFilter, incomeAccts,
                    numColumns, totalColumn,
                    true, dateRanges);

            // The header is inserted, and the transfer amounts added to income, only when some
            // column, the total included, is non-zero. Any rows the pass added stay either way.
            if (!Misc.isZero(xferAmts, xferAmts.length)) {
                rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_in"), columnCount), currentRow);
                for (int ii = 0; ii < xferAmts.length; ii++) {
                    incAmts[ii] += xferAmts[ii];
                }
            }

        }

        // Income totals are negated for display and colour. Colour 2 marks a displayed negative
        // value and 1 anything else; for example, a stored -5000 displays as 5000 with colour 1.
        amtColor = new byte[amtStr.length];
        for (i = 0; i < numericColumnCount; i++) {
            amtStr[i] = (baseCurrency.getPrefix() + " " + baseCurrency.formatSemiFancy(-incAmts[i], dec) + " " + baseCurrency.getSuffix()).trim();
            amtColor[i] = (-incAmts[i] < 0) ? (byte) 2 : (byte) 1;
        }
        rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, amtColor, columnCount));

        rpt.addRow(RecordRow.BLANK_ROW);

        // build EXPENSE category row
        hdrStr = mdGUI.getStr("report_expenses");
        rpt.addRow(getAcctTypeHeaderRow(hdrStr, columnCount));
        rpt.addRow(RecordRow.BLANK_ROW);

        // build EXPENSE category row
        List<Account.AccountType> expenseAccounts = new ArrayList<Account.AccountType>();
        expenseAccounts.add(Account.AccountType.EXPENSE);

        // With liabilities included, loan and liability accounts count as expenses, matching the
        // category filter built for that setting.
        if (includeLiabilities) {
            expenseAccounts.add(Account.AccountType.LOAN);
            expenseAccounts.add(Account.AccountType.LIABILITY);
        }
        // Expense totals are shown with their stored sign, unlike income totals.
        long[] expAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency,
                accountTable, accountFilter, expenseAccounts,
                numColumns, totalColumn, false, dateRanges);

        if (includeTransfers) {
            int currentRow = rpt.getRowCount();
            long[] xferAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency,
                    accountTable, accountFilter, expenseAccounts,
                    numColumns, totalColumn,
                    true, dateRanges);

            // As with income, the "transfers out" header and the addition to expense totals both
            // need a non-zero transfer column.
            if (!Misc.isZero(xferAmts, xferAmts.length)) {
                rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_out"), columnCount), currentRow);
                for (int ii = 0; ii < xferAmts.length; ii++) {
                    expAmts[ii] += xferAmts[ii];
                }
            }
        }

        amtColor = new byte[amtStr.length];
        for (i = 0; i < numericColumnCount; i++) {
            amtStr[i] = (baseCurrency.getPrefix() + " " +
                    baseCurrency.formatSemiFancy(expAmts[i], dec) + " " +
                    baseCurrency.getSuffix()).trim();
            amtColor[i] = (expAmts[i] < 0) ? (byte) 2 : (byte) 1;
        }
        rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, amtColor, columnCount));

        rpt.addRow(RecordRow.BLANK_ROW);

        // compute running NET Calculations...
        amtColor = new byte[amtStr.length];
        for (i = 0; i < numericColumnCount; i++) {
            // Net for each column is displayed income minus expenses. Income stored as -5000 and
            // expenses of 3000 give 5000 - 3000 = 2000 with colour 1; expenses of 6000 give -1000
            // with colour 2.
            long difference = -incAmts[i] - expAmts[i];
            amtStr[i] = (baseCurrency.getPrefix() + " " +
                    baseCurrency.formatSemiFancy(difference, dec) + " " +
                    baseCurrency.getSuffix()).trim();
            amtColor[i] = (difference < 0) ? (byte) 2 : (byte) 1;
        }

        // build the NET grand totals summary line ...
        rpt.addRow(RecordRow.BLANK_ROW);
        rpt.addRow(getGrandTotalRow(amtStr, amtColor));

        // Saves the gathered options together with the finished report.
        storeReportSettings(config, rpt);
        return rpt;
    }

    /**
     * Adds one transaction to its own account's sums and creates the entry on first use. The
     * entry's isTransfer flag, read later by computeTotalAmounts, comes only from the first
     * transaction counted for that account. Later calls pick their array by their own isTransfer
     * argument.
     */
    private void addTxnToAcctData(Txn txn, Hashtable<Account, IEAccountData> accountTable,
                                  int txnColumn, int numColumns, boolean totalColumn, boolean isTransfer, boolean useTaxDate) {
        Account acct = txn.getAccount();

        IEAccountData ad = accountTable.get(acct);
        if (ad == null) {
            ad = new IEAccountData(numColumns, totalColumn, isTransfer);
            accountTable.put(acct, ad);
            ad.account = acct;
        }
        int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        // The value passes through the account currency's split adjustment for the transaction
        // date before it is summed.
        long txnValue = ad.account.getCurrencyType().adjustValueForSplitsInt(dateInt, txn.getValue());

        long[] values;
        // Transfer amounts are split by sign: zero or positive values go to expenseAmounts and
        // negative ones to incomeAmounts. The expense and income transfer passes read these arrays
        // separately.
        if (isTransfer) {
            if (txnValue >= 0L) {
                values = ad.expenseAmounts;
            } else {
                values = ad.incomeAmounts;
            }
        } else {
            values = ad.amounts;
        }

        // Each value lands in its interval column and also in the total slot at index numColumns
        // when there is one. With 12 intervals, an amount in the third interval is added at index
        // 2 and at index 12.
        values[txnColumn] += txnValue;
        if (totalColumn) values[numColumns] += txnValue;
    }

    /**
     * Returns null when every source account is selected, and generate saves that case as the
     * all_accounts flag.
     */
    private AccountFilter getSourceAccounts() {
        AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
        if (sourceAccountFilter.isAllAccounts()) {
            return null;
        }
        return sourceAccountFilter;
    }

    /**
     * The filter is built with no carried-over exclusions, so every allowed source account ends up
     * selected. The combo is created only on the first call and reused afterwards.
     */
    private void setupSourceAccountSelector() {
        AccountFilter sourceAccountFilter = buildSourceAccountFilter(null);
        if (_sourceAcctSelector == null) {
            _sourceAcctSelector = new AccountSelectCombo(mdGUI);
        }
        _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
    }

    /**
     * Unlike the source combo, a new list is created on each call. It starts in type mode with no
     * carried-over exclusions.
     */
    private void setupAccountSelector() {
        // create the accounts selector with a custom filter
        AccountFilter accountFilter = buildAccountFilter(null);

        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
        _accountList.setMode(AccountSelectListMode.MODE_TYPE);
    }

    /**
     * Source accounts are asset, bank, credit card and investment accounts, plus loans and
     * liabilities while the liabilities box is unchecked. The filter's full list is built from the
     * book using these types.
     */
    private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
        AccountFilter accountFilter = new AccountFilter("all_accounts");
        accountFilter.addAllowedType(Account.AccountType.ASSET);
        accountFilter.addAllowedType(Account.AccountType.BANK);
        accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);

        boolean includeLiabilities = includeLiabilitiesBox.isSelected();
        if (!includeLiabilities) {
            accountFilter.addAllowedType(Account.AccountType.LIABILITY);
            accountFilter.addAllowedType(Account.AccountType.LOAN);
        }

        FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
        accountFilter.setFullList(fullAccountList);

        // copy over the existing specific excludes from the previous filter
        if (existing != null) {
            // Exclusions carry over only for types the old filter allowed. An account of a newly
            // allowed type starts included, while one the old filter rejected stays excluded.
            Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
            for (Account account : accountFilter.buildIncludedAccountList(book)) {
                if (!previouslyAllowedTypes.contains(account.getAccountType())) {
                    // we didn't filter for accounts of this type before so we don't have to filter now
                    continue;
                }
                // An account the old filter does not accept is excluded from the new one.
                if (!existing.filter(account)) {
                    accountFilter.exclude(account);
                }
            }
        }

        return accountFilter;
    }

    /**
     * Categories are income and expense accounts, plus loans and liabilities while the liabilities
     * box is checked. This mirrors buildSourceAccountFilter, so those types appear in only one of
     * the two filters.
     */
    private AccountFilter buildAccountFilter(AccountFilter existing) {
        AccountFilter accountFilter = new AccountFilter("all_categories");

        boolean showLoansAndLiabilities = includeLiabilitiesBox.isSelected();
        accountFilter.addAllowedType(Account.AccountType.EXPENSE);
        accountFilter.addAllowedType(Account.AccountType.INCOME);
        if (showLoansAndLiabilities) {
            accountFilter.addAllowedType(Account.AccountType.LIABILITY);
            accountFilter.addAllowedType(Account.AccountType.LOAN);
        }

        FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
        accountFilter.setFullList(fullAccountList);

        // copy over the existing specific excludes from the previous filter
        if (existing != null) {
            // Example: checking the liabilities box makes liability and loan accounts categories.
            // Their types were not allowed before, so they all start selected here.
            Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
            for (Account account : accountFilter.buildIncludedAccountList(book)) {
                if (!previouslyAllowedTypes.contains(account.getAccountType())) {
                    // we didn't filter for accounts of this type before so we don't have to filter now
                    continue;
                }
                if (!existing.filter(account)) {
                    accountFilter.exclude(account);
                }
            }
        }

        // In tax-related mode, every income and expense account in the full list is included or
        // excluded by its tax-related flag. This runs after the copy above, so it overrides any
        // carried-over choice, and loans and liabilities are left as they were.
        if (_taxRelatedBox.isSelected()) {
            for (Account account : fullAccountList.getFullAccountList()) {
                if (account.getAccountType() == Account.AccountType.EXPENSE || account.getAccountType() == Account.AccountType.INCOME) {
                    if (GraphReportUtil.isTaxRelated(account)) {
                        accountFilter.include(account);
                    } else {
                        accountFilter.exclude(account);
                    }
                }
            }
        }

        return accountFilter;
    }

    /**
     * Generate the row containing the grand totals.
     */
    private RecordRow getGrandTotalRow(String[] amtStr, byte[] amtColor) {
        // generate the header row
        int cols = amtStr.length + 1;
        // The row has one more cell than amtStr: the first holds the label and the rest hold the
        // amounts in order.
        RecordRow row = new RecordRow(
                new String[cols],
                new byte[cols],
                new byte[cols],
                new byte[cols],
                new byte[cols]
        );

        // set values for the first column
        row.labels[0] = mdGUI.getResources().getString("report_ie_total");
        row.align[0] = 1;
        row.style[0] = 2;

        // Amount cells take the colour codes computed in generate and are flagged as totals.
        for (int i = 1; i < cols; i++) {
            row.labels[i] = amtStr[i - 1];
            row.color[i] = amtColor[i - 1];
            row.align[i] = 2;
            row.style[i] = 2;
            row.total[i] = 1;
        }
        return row;
    }

    /**
     * Generate a row containing the totals for an account category
     */
    private RecordRow getAcctTypeTotalRow(String header, String[] amtStr, byte[] amtColor, int totalColumns) {
        // Built from a header row so the label is styled the same. amtStr must hold at least
        // totalColumns - 1 entries, which generate meets because numericColumnCount equals
        // columnCount - 1.
        RecordRow row = getAcctTypeHeaderRow(header, totalColumns);
        for (int i = 1; i < totalColumns; i++) {
            row.labels[i] = amtStr[i - 1];
            row.total[i] = 1;
            row.color[i] = amtColor[i - 1];
        }
        return row;
    }


    /**
     * Call this to generate a header row for an account type.
     * This will do the formatting for the row for you.
     */
    private RecordRow getAcctTypeHeaderRow(String header, int totalColumns) {
        // generate the header row
        int cols = totalColumns;
        // Only the label cell gets text. The amount cells stay null but receive style and
        // alignment, so the row reads as a section title.
        RecordRow row = new RecordRow(
                new String[cols],
                new byte[cols],
                new byte[cols],
                new byte[cols],
                new byte[cols]
        );

        // set values for the first column
        row.labels[0] = header;
        row.style[0] = 2;
        row.align[0] = 1;

        for (int i = 1; i < cols; i++) {
            row.style[i] = 2;
            row.align[i] = 2;
        }
        return row;
    }

    /**
     * Call this to generate a subtotal row.  This will do the formatting
     * for the row for you.
     */
    private RecordRow getAccountSubtotalRow(String acctStr, Account account, String[] amounts) {
        // Like getAccountRow, but with styled cells, a colour code and total flags on the amounts,
        // and the account attached as the row's reference.
        int cols = amounts.length + 1;
        RecordRow row = new RecordRow(
                new String[cols],
                new byte[cols],
                new byte[cols],
                new byte[cols],
                new byte[cols]
        );

        // set values for the first column
        row.labels[0] = acctStr;
        row.align[0] = 1;
        row.color[0] = 1;
        row.style[0] = 2;

        for (int i = 1; i < cols; i++) {
            row.labels[i] = amounts[i - 1];
            row.align[i] = 2;
            row.color[i] = 1;
            row.style[i] = 2;
            row.total[i] = 1;
        }
        row.setReference(account);
        return row;
    }

    /**
     * Call this to generate an account row.  This will do the formatting
     * for the row for you.
     */
    private RecordRow getAccountRow(String acctStr, Account account, String[] amtStr) {
        int cols = amtStr.length + 1;
        // Unlike the other row builders, the fifth constructor argument is null here and no total
        // flags are set.
        RecordRow row = new RecordRow(
                new String[cols],
                new byte[cols],
                new byte[cols],
                new byte[cols],
                null
        );

        row.labels[0] = acctStr; // the first column is the name
        row.align[0] = 1;

        for (int i = 1; i < cols; i++) {
            row.labels[i] = amtStr[i - 1];
            row.align[i] = 2;
        }
        row.setReference(account);
        return row;
    }

    /**
     * Call this method to add the records to the accounts to come up with the total income and
     * expense categories. This returns an array of total amounts. One amount for each column of the
     * report. The last element is the total (if needed)
     */
    private long[] computeTotalAmounts(Report rpt, Account account, CurrencyType parentCurr,
                                       Hashtable<Account, IEAccountData> acctTable, AccountFilter accountFilter, List<Account.AccountType> acctTypes,
                                       int numColumns, boolean totalColumn,
                                       boolean showTransfers, GraphInterval[] dateRanges) {
        // Walks the account tree depth-first. Rows for an account and its descendants are added in
        // tree order, and the method returns the account's amounts plus all of its descendants',
        // converted to parentCurr. Only the root gets no rows of its own.
        Account.AccountType accountType = account.getAccountType();
        boolean isRoot = (accountType == Account.AccountType.ROOT);

        IEAccountData acctData = acctTable.get(account);
        CurrencyType curr = account.getCurrencyType();

        // create the acctData if it doesn't already exist.  this will ensure that we have rows
        // in the table even for things that don't have records in the time frame.
        if (acctData == null) {
            // An account without transactions gets a temporary entry that is not stored in the
            // table. It still takes part in the walk and can carry its subaccounts' subtotals.
            acctData = new IEAccountData(numColumns, totalColumn, false);
            acctData.account = account;
        }

        // the number of amount columns, including the total column if there is one
        int numericColumnCount = (totalColumn ? numColumns + 1 : numColumns);

        // In the normal pass an account is shown when its type is one of acctTypes and the
        // category filter accepts it. In a transfer pass it is shown only if its entry was flagged
        // as a transfer when it was created.
        boolean isMatchingCategory = !showTransfers && acctTypes.contains(accountType) && accountFilter.filter(account);
        boolean isTransfer = showTransfers && acctData.isTransfer;

        boolean showAccount = isMatchingCategory || isTransfer;

        long[] amts;
        boolean isNegatedTransfer = false;
        // A shown account uses its stored array, so the subaccount sums added below build up in
        // that array itself. A hidden account uses a fresh zeroed array and contributes only its
        // subaccounts' totals.
        if (showAccount) {
            if (isTransfer) {
                // In the income transfer pass the values come from incomeAmounts, which hold
                // negative sums, so they are flipped for display. The expense pass reads
                // expenseAmounts unflipped.
                if (acctTypes.contains(Account.AccountType.INCOME)) {
                    amts = acctData.incomeAmounts;
                    isNegatedTransfer = true;
                } else {
                    amts = acctData.expenseAmounts;
                }
            } else {
                amts = acctData.amounts;
            }
        } else {
            amts = new long[numericColumnCount];
        }

        // Checked before subaccounts are added and over the interval columns only, so it tells
        // whether the account has activity of its own in any interval.
        boolean isZero = Misc.isZero(amts, numColumns);
        String[] amtStr = new String[numericColumnCount];

        // format this account's own amounts before the subaccounts are added
        int multiplier = (account.balanceIsNegated() || isNegatedTransfer ? -1 : 1);
        // The account's own amounts are formatted before the loop adds subaccount totals, and they
        // are kept for its remainder row. Accounts whose balance is negated are also shown with
        // the sign flipped.
        for (int i = 0; i < numericColumnCount; i++) {
            amtStr[i] = (curr.getPrefix() + " " + curr.formatSemiFancy(amts[i] * multiplier, dec) + curr.getSuffix()).trim();
        }

        RecordRow acctRow = getAccountRow("   " + account.getIndentedName(), account, amtStr);
        // The row index where this account's rows belong. Any rows added during the recursion show
        // that a descendant produced output.
        int acctRowLoc = rpt.getRowCount();
        for (int i = 0; i < account.getSubAccountCount(); i++) {
            Account subtAcct = account.getSubAccount(i);
            long[] subAmts = computeTotalAmounts(rpt, subtAcct, curr, acctTable, accountFilter, acctTypes,
                    numColumns, totalColumn, showTransfers, dateRanges);

            // add the values to the running totals
            for (int j = 0; j < numericColumnCount; j++) {
                amts[j] += subAmts[j];
            }
        }

        if (!isRoot) {
            // True only when some descendant actually added rows, not merely when the account has
            // subaccounts.
            boolean hasSubAccounts = (rpt.getRowCount() != acctRowLoc);

            // if we have a subaccount we are going to add a subtotal row after adding the account name one
            if (hasSubAccounts) {
                // Example: Food with 20 of its own and a Groceries subaccount with 100 yields the
                // rows Food (blank amounts), Groceries 100, Food plus OTHER at 20, then Food plus
                // TOTAL at 120.
                for (int j = 0; j < numericColumnCount; j++) {
                    amtStr[j] = (curr.getPrefix() + " "
                            + curr.formatSemiFancy(amts[j]*multiplier, dec) + " "
                            + curr.getSuffix()).trim();
                }

                // Insert the row for this account
                if (!isZero && showAccount) {
                    String[] amounts = new String[acctRow.labels.length - 1];
                    // The remainder row reuses the labels formatted before the subaccounts were
                    // added, which are the account's own amounts.
                    System.arraycopy(acctRow.labels, 1, amounts, 0, acctRow.labels.length - 1);
                    rpt.addRow(getAccountRow("   " + account.getIndentedName() + OTHER, account, amounts)); // "Account Name (Other)"
                }

                String[] blanks = new String[numericColumnCount];
                for (int i = 0; i < numericColumnCount; i++) {
                    blanks[i] = "";
                }

                // The name row with empty amounts goes above the descendants' rows, at the index
                // recorded before the recursion.
                rpt.insertRow(getAccountRow("   " + account.getIndentedName(), account, blanks), acctRowLoc);

                // add the account subtotal row
                rpt.addRow(getAccountSubtotalRow("   " + account.getIndentedName() + TOTAL, account, amtStr)); // "Account Name (Total)"

            } else {
                // we don't have a subaccount.  Just update the account row
                if (showAccount) {
                    // With no descendant output, the account gets its single row only when it is
                    // shown and non-zero. The insert index equals the current row count here.
                    if (!isZero) {
                        rpt.insertRow(acctRow, acctRowLoc);
                    }
                }
            }
        }

        // Results are converted into the parent's currency. Interval columns use each interval's
        // end date and the last element uses no date. With no total column, the last element is
        // the final interval column, so it too is converted without a date.
        long[] results = new long[numericColumnCount];
        for (int i = 0; i < numericColumnCount; i++) {
            if (i == numericColumnCount - 1) {
                // current price for the last one
                results[i] = CurrencyTable.convertValue(amts[i], curr, parentCurr);
            } else {
                results[i] = CurrencyTable.convertValue(amts[i], curr, parentCurr, dateRanges[i].getEndDateInt());
            }
        }
        return results;
    }

    @Override
    public void goneAway() {
        // The list is cleaned up only if the panel was ever built.
        if (_accountList != null) {
            _accountList.cleanUp();
        }
    }

    /**
     * Utility class used in the computation of income expense amounts.
     */
    class IEAccountData {
        /**
         * Sums for one account: amounts holds category sums, and incomeAmounts and expenseAmounts
         * hold negative and non-negative transfer sums. Each array has one slot per interval, plus
         * a trailing total slot when there is a total column.
         */
        Account account = null;
        final long[] amounts;
        final long[] incomeAmounts;
        final long[] expenseAmounts;
        final boolean totalColumn;
        final boolean isTransfer;

        IEAccountData(int numColumns, boolean hasTotal, boolean isTransferAcct) {
            totalColumn = hasTotal;
            isTransfer = isTransferAcct;
            // Example: 12 intervals with a total column give arrays of length 13, with the total
            // at index 12.
            int count = hasTotal ? numColumns + 1 : numColumns;
            amounts = new long[count];
            incomeAmounts = new long[count];
            expenseAmounts = new long[count];
        }
    }
}
