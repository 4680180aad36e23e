package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.AssetTypeGroup;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AssetAllocationReport extends ReportGenerator
{

    private static final String SUBTOTAL_INDENT = "      ";

    private IntervalChooser _intervalChoice;
    private JComboBox       _currencyChoice;
    private AccountSelectList _accountList;


    public AssetAllocationReport() {
    }

    public String getName() {
        return mdGUI.getStr("graph_asset_alloc");  //$NON-NLS-1$
    }

    protected synchronized JPanel getConfigPanel(boolean reset) {
        // The panel is built once and reused until a reset is requested. The components below are
        // recreated only on that path.
        if(!reset && configPanel != null)
            return configPanel;

        setupConfigPanel(reset);
        _intervalChoice = new IntervalChooser(mdGUI,
            true,
            new TimeInterval[] {
                TimeInterval.NONE,
                TimeInterval.WEEK,
                TimeInterval.MONTH,
                TimeInterval.QUARTER,
                TimeInterval.FISCAL_QUARTER,
                TimeInterval.YEAR,
                TimeInterval.FISCAL_YEAR
            },
            0);
        CurrencyModel currencyModel =
            new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
        _currencyChoice = new JComboBox(currencyModel);
        setupAccountSelector();

        // add the components
        int y = 0;
        configPanel.add(dateRanger.getChoiceLabel(),    GridC.getc(1, y  ).label());
        configPanel.add(dateRanger.getChoice(),         GridC.getc(2, y++).field());
        configPanel.add(dateRanger.getStartLabel(),     GridC.getc(1, y  ).label());
        configPanel.add(dateRanger.getStartField(),     GridC.getc(2, y++).field());
        configPanel.add(dateRanger.getEndLabel(),       GridC.getc(1, y  ).label());
        configPanel.add(dateRanger.getEndField(),       GridC.getc(2, y++).field());
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
        configPanel.add(_intervalChoice,                GridC.getc(2, y++).field());

        // The currency chooser is shown only when multi-currency is enabled. It is created either
        // way, so generate() can still read its selection, which is then the model's default.
        if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
            configPanel.add(_currencyChoice,                GridC.getc(2, y++).field());
        }
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
        _accountList.layoutComponentUI();
        configPanel.add(_accountList.getView(),         GridC.getc(2, y++).field().wxy(1.0f, 1.0f).fillboth());

        return configPanel;
    }

    public void setParameters(SyncRecord settings) {
        // reset the components (create them anew -- this creates the DateRangeSelector)
        boolean reset = checkForResetSignal(settings);
        // Must run before dateRanger is used below, since building the panel creates the date
        // range selector.
        getConfigPanel(reset);

        // loadedSettings, not settings, is what all of the following reads use.
        SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

        // load the component settings
        dateRanger.loadFromParameters(loadedSettings);

        if(loadedSettings.containsKey("group_by")) //$NON-NLS-1$
            _intervalChoice.selectFromParams(loadedSettings.getStr("group_by", "")); //$NON-NLS-1$ //$NON-NLS-2$

        if(loadedSettings.containsKey("to_curr_id")) //$NON-NLS-1$
        {
            CurrencyType ctDefault = (CurrencyType)_currencyChoice.getSelectedItem();
            // Falls back to the currently selected currency's ID if the key has no value.
            String currIdString = loadedSettings.getStr("to_curr_id", ctDefault.getIDString()); //$NON-NLS-1$
            CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
            // An ID that matches no currency leaves the current selection unchanged.
            if(currencyType != null)
                _currencyChoice.setSelectedItem(currencyType);
        }

        // Account selection is restored only when it was saved; otherwise the list keeps its
        // defaults.
        if(loadedSettings.containsKey("accounts")) //$NON-NLS-1$
            GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList); //$NON-NLS-1$ //$NON-NLS-2$

    }

    public void goneAway() {
        // _accountList is null if the config panel was never built.
        if(_accountList != null)
            _accountList.cleanUp();
    }


    public Object generate() {
        SyncRecord config = new SyncRecord();

        // Preferences are loaded before the choosers are read below.
        loadSettingsFromPreferences();

        config.put("group_by", _intervalChoice.getSelectedInterval().getConfigKey());

        CurrencyType baseCurrency = (CurrencyType)_currencyChoice.getSelectedItem();
        config.put("to_curr_id", baseCurrency.getIDString());

        // build the dates
        DateRange dateRange = dateRanger.getDateRange();
        dateRanger.storeToParameters(config);
        TimeInterval interval = _intervalChoice.getSelectedInterval();
        // One GraphInterval per column block. The report's column count follows from this array's
        // length.
        GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);

        // number of date intervals in the report
        int numIntervals = dateRanges.length;

        // create the report
        String[] columnHeaders = new String[getColumnCount(numIntervals)];
        // The leading blank line makes this header two lines, matching the date-range headers.
        columnHeaders[0] = "  \n" + mdGUI.getStr("table_column_account");        //$NON-NLS-1$ //$NON-NLS-2$
        for(int index = 0; index < dateRanges.length; index++) {
            // Each interval owns a block of three columns (amount, percent of type, percent of
            // total) after the account column, so getColumnCount(index) gives the block's first
            // column. For example, interval 2 starts at column 2*3+1 = 7.
            int column = getColumnCount(index);
            // NONE and WEEK headers show explicit start and end dates. Other intervals use the
            // interval's own title.
            if(TimeInterval.NONE.equals(interval) || TimeInterval.WEEK.equals(interval)) {
                // no groups
                columnHeaders[column++] = _dateFormat.format(dateRanges[index].getStartDateInt()) + "\n" + _dateFormat.format(dateRanges[index].getEndDateInt());     //$NON-NLS-1$
                columnHeaders[column++] = " % \n" + mdGUI.getStr("sec_type");                 //$NON-NLS-1$ //$NON-NLS-2$
                columnHeaders[column]   = " % \n" + mdGUI.getStr("report_total");             //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                columnHeaders[column++] = dateRanges[index].toTitleString(_locale);
                columnHeaders[column++] = mdGUI.getStr("sec_type");                   //$NON-NLS-1$
                columnHeaders[column]   = mdGUI.getStr("report_total");               //$NON-NLS-1$
            }
        }
        Report rpt = new Report(columnHeaders);
        rpt.setColumnWeight(0,40);
        for (int index = 1; index < columnHeaders.length; index ++)
        {
            // Within each three-column block the amount column is the one where index % 3 == 1 (1,
            // 4, 7, ...). The two percent columns get the smaller weight.
            if ((index % 3) == 1) {
                rpt.setColumnWeight(index,15);          // the account total
            } else {
                rpt.setColumnWeight(index,8);           // the percent and % of total
            }
        }
        // Stored column widths take precedence over the weights set above, so this must run after
        // them.
        setColumnWeightsFromWidths(rpt);                // override the weight w size details
        rpt.setTitle(getName());
        rpt.setSubTitle(dateRange.format(_dateFormat));

        // get the account list
        AccountFilter accountFilter = _accountList.getAccountFilter();
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

        // build a list of accounts
        List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(book);

        // build the data sets
        List<Map<String, AssetTypeGroup>> reportData = new ArrayList<Map<String, AssetTypeGroup>>();
        for(GraphInterval range : dateRanges)
        {
            // Balances are taken as of each interval's end date, converted to baseCurrency.
            reportData.add(AssetAllocationGraph.buildTypeBalances(
                mdGUI.getResources(), book, sourceAccounts, baseCurrency, range.getEndDateInt()));
        }

        // track all of the asset types in this range
        boolean isEmptyReport = true;
        Set<String> securityTypes = new TreeSet<String>();
        // Per-interval sum of all group balances. It is the denominator for every "percent of
        // total" column, so it must be complete before any row is built.
        long[] grandTotal = new long[reportData.size()];
        {
            int index = 0;
            for (Map<String, AssetTypeGroup> dateEntry : reportData) {
                securityTypes.addAll(dateEntry.keySet());
                for (AssetTypeGroup asset : dateEntry.values()) {
                    if(asset == null)
                        continue;
                    grandTotal[index] += asset.getTotalBalance();
                    // The report counts as empty only if, in every interval, every group has
                    // either no accounts or a zero total balance.
                    isEmptyReport &= asset.getAccountList().isEmpty() || asset.getTotalBalance() == 0L;
                }
                index++;
            }
        }

        // Returning null signals that there is no report. The message is skipped when dialogs are
        // suppressed.
        if(isEmptyReport)
        {
            if(!_suppressMessageDialogs)
                mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));   //$NON-NLS-1$
            return null;
        }

        // print each of the security types, and then their
        // accounts with their balances
        String lastType = null;
        int typeCount = 0;
        long[] typeTotal = new long[reportData.size()];
        // TreeSet iterates types in sorted order. Grouping by the prefix from getAssetType relies
        // on types that share a prefix coming out next to each other.
        for(String type : securityTypes)
        {
            String assetType = getAssetType(type);
            // A new prefix closes the previous group. That group's total row is written before the
            // new group's header row.
            if(!(lastType != null && lastType.equals(assetType))) {
                // add a type summary after the last one
                if(lastType != null) {
                    if(typeCount > 1) {
                        String typeLabel = lastType + mdGUI.getStr("report_total_suffix");
                        rpt.addRow(getTypeTotalRow(typeLabel, baseCurrency, dec, typeTotal, grandTotal));
                        rpt.addRow(RecordRow.BLANK_ROW);
                    } else {
                        // A group that holds a single type gets no separate group total. Its
                        // subtotal row is restyled instead. The row at getRowCount()-2 is that
                        // subtotal, because a blank row always follows it.
                        RecordRow subtotalRow = rpt.getRow(rpt.getRowCount()-2);
                        for(int index = 0; index < subtotalRow.style.length; index++)
                            subtotalRow.style[index] = 2;
                    }
                }
                // Reset the running group totals before the current type's balances are added
                // below. If this ran later, the new group's first type would be lost or the old
                // group's totals would carry over.
                for(int index = 0; index < typeTotal.length; index++)
                    typeTotal[index] = 0;

                lastType = assetType;
                typeCount = 1;
            } else {
                typeCount++;
            }

            rpt.addRow(getTypeHeaderRow(type, numIntervals));
            Set<Account> accountSet = new HashSet<Account>();
            long[] subtotals = new long[reportData.size()];
            int index = 0;
            for (Map<String, AssetTypeGroup> dateEntry : reportData)
            {
                AssetTypeGroup assets = dateEntry.get(type);
                if(assets != null) {
                    // Union over all intervals, so an account that holds this type in any interval
                    // gets a row.
                    accountSet.addAll(assets.getAccountList());
                    subtotals[index] += assets.getTotalBalance();
                    // typeTotal accumulates across every type in the current group. subtotals
                    // covers only this type.
                    typeTotal[index] += assets.getTotalBalance();
                }
                index++;
            }

            // add the accounts
            List<Account> accountList = new ArrayList<Account>(accountSet);
            // Accounts within a type are listed by name.
            Collections.sort(accountList, AccountUtil.ACCOUNT_NAME_COMPARATOR);
            for(Account account : accountList) {
                rpt.addRow(getAccountRow(account, type, reportData, grandTotal, baseCurrency, dec));
            }

            // add the total row
            String subtotalLabel = SUBTOTAL_INDENT + type + mdGUI.getStr("report_total_suffix");
            rpt.addRow(getSubtotalRow(subtotalLabel, baseCurrency, dec, subtotals, grandTotal));
            rpt.addRow(RecordRow.BLANK_ROW);
        }

        // Flush the final group, since the loop only closes a group when the next prefix appears.
        if(lastType != null) {
            if(typeCount > 1) {
                String typeLabel = lastType + mdGUI.getStr("report_total_suffix");
                rpt.addRow(getTypeTotalRow(typeLabel, baseCurrency, dec, typeTotal, grandTotal));
                rpt.addRow(RecordRow.BLANK_ROW);
            } else {
                RecordRow subtotalRow = rpt.getRow(rpt.getRowCount()-2);
                for(int index = 0; index < subtotalRow.style.length; index++)
                    subtotalRow.style[index] = 2;
            }
        } else {
            // No types at all: only a blank row comes before the grand total.
            rpt.addRow(RecordRow.BLANK_ROW);
        }

        // add the complete total
        rpt.addRow(getGrandTotalRow(baseCurrency, dec, grandTotal));


        // The settings in config are stored with the finished report so it can be regenerated.
        storeReportSettings(config, rpt);

        return rpt;
    }

    private String getAssetType(String type)
    {
        // Returns the part before the first " : ", for example "Stock : Growth" gives "Stock". A
        // blank type, or one without the separator, is its own group.
        if(StringUtils.isBlank(type) || ! type.contains(" : "))
            return type;
        int pos = type.indexOf(" : ");
        return type.substring(0, pos);
    }

    /**
     * Get the number of columns for a given number of date intervals
     * @param numIntervals   number of date intervals
     * @return column count
     */
    private static int getColumnCount(int numIntervals) {
        // One account-name column plus three columns per interval. For example, 4 intervals give
        // 4*3+1 = 13 columns.
        return numIntervals * 3 + 1;
    }

    /**
     * Get a rounded percent string
     * @param value     the value
     * @param dec       the decimal character
     * @return the percent string
     */
    private static String getRoundedPercent(double value, char dec) {
        // round to hundredths of a percent
        double roundedValue = ((double)Math.round(value * 10000)) / 10000;
        return StringUtils.formatPercentage(roundedValue, dec, true);
    }

    /**
     * Get a header row that can be inserted for a section
     * @param label the section label
     * @param numIntervals number of date intervals
     * @return the row
     */
    private RecordRow getTypeHeaderRow(String label, int numIntervals) {
        int totalColumns = numIntervals + 3;
        RecordRow row = new RecordRow(
                new String[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns]);
        row.labels[0] = label;
        row.style[0] = 2;
        row.align[0] = 1;
        return row;
    }

    /**
     * Initialize the account list
     */
    private void setupAccountSelector() {
        AccountFilter accountFilter = buildAccountFilter();
        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
        _accountList.setMode(AccountSelectListMode.MODE_TYPE);
    }

    /**
     * Build a filter used to determine the account list
     * (used to determine parameters from preferences)
     * @return account filter
     */
    private AccountFilter buildAccountFilter() {
        // Only investment, asset and bank accounts can be selected for this report.
        AccountFilter accountFilter = new AccountFilter("all_accounts"); //$NON-NLS-1$
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
        accountFilter.addAllowedType(Account.AccountType.ASSET);
        accountFilter.addAllowedType(Account.AccountType.BANK);
        FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
        accountFilter.setFullList(fullAccountList);
        return accountFilter;
    }
    
    /**
     * Get a header row that can be inserted for a section
     * @param label the section label
     * @param big whether the label uses the larger style
     * @param numIntervals number of date intervals
     * @return the row
     */
    private RecordRow getAcctTypeHeaderRow(String label, boolean big, int numIntervals) {
        int totalColumns = getColumnCount(numIntervals);
        RecordRow row = new RecordRow(
                new String[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns]);
        row.labels[0] = label;
        // The larger style (2) is used for group totals and the smaller (1) for per-type
        // subtotals.
        row.style[0] = big ? (byte) 2 : (byte) 1;
        row.align[0] = 1;
        return row;
    }

    /**
     * Get an account row
     * @param account     the account for this row
     * @param type        the type that is used to group accounts
     * @param reportData  the underlying display data
     * @param grandTotals grand totals for date intervals
     * @param baseCurrency       currency for converting results
     * @param dec         decimal character
     * @return a record row
     */
    private RecordRow getAccountRow(Account account, String type, List<Map<String, AssetTypeGroup>> reportData, long[] grandTotals, CurrencyType baseCurrency, char dec) {
        int totalColumns = getColumnCount(reportData.size());
        RecordRow row = new RecordRow(
                new String[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                null);
        row.labels[0] = account.getFullAccountName();
        row.align[0] = 1;
        row.setReference(account);

        // add percent for each interval
        for(int interval = 0; interval < reportData.size(); interval++) {
            Map<String, AssetTypeGroup> dateEntry = reportData.get(interval);
            AssetTypeGroup assets = dateEntry.get(type);
            // Intervals where the account is not in this type's group leave their three cells
            // unset.
            if(assets == null || ! assets.getAccountList().contains(account))
                continue;

            int index = getColumnCount(interval);

            // account total
            long balance = assets.getBalance(account);
            // Account rows use formatSemiFancy, while subtotal and total rows use formatFancy.
            row.labels[index] = baseCurrency.formatSemiFancy(balance, dec);
            row.align[index] = 2;
            // Negative balances get color 2 in all three cells of the block, including the percent
            // cells.
            row.color[index] = balance < 0L ? (byte) 2 : (byte) 1;
            index++;

            // percent of type
            row.labels[index] = getRoundedPercent(assets.getPercent(account), dec);
            row.align[index] = 2;
            row.color[index] = balance < 0L ? (byte) 2 : (byte) 1;
            index++;

            // percent of total
            double percent = grandTotals[interval] == 0L ? 0 :
                baseCurrency.getDoubleValue(balance) / baseCurrency.getDoubleValue(grandTotals[interval]);
            row.labels[index] = getRoundedPercent(percent, dec);
            row.align[index] = 2;
            row.color[index] = balance < 0L ? (byte) 2 : (byte) 1;
        }
        
        return row;
    }

    /**
     * Get a subtotal result row
     * @param label             label to place in first column
     * @param baseCurrency             currency for converting results
     * @param dec               decimal character
     * @param subtotals         values for date intervals
     * @param grandTotals       grand totals for date intervals
     * @return the row
     */
    private RecordRow getSubtotalRow(String label, CurrencyType baseCurrency, char dec, long[] subtotals, long[] grandTotals) {
        RecordRow row = getAcctTypeHeaderRow(label, false, subtotals.length);

        // add data for each interval
        for(int interval = 0; interval < subtotals.length; interval++) {
            int index = getColumnCount(interval);

            // subtotal value
            row.labels[index] = baseCurrency.formatFancy(subtotals[interval], dec);
            row.total[index] = 1;
            row.color[index] = subtotals[interval] < 0L ? (byte) 2 : (byte) 1;
            row.align[index] = 2;
            index++;

            // percent of type
            row.labels[index] = getRoundedPercent(1.0, dec);
            row.total[index] = 1;
            row.color[index] = 1;
            row.align[index] = 2;
            index++;

            // percent of total
            double percent = grandTotals[interval] == 0L ? 0 :
                baseCurrency.getDoubleValue(subtotals[interval]) / baseCurrency.getDoubleValue(grandTotals[interval]);
            row.labels[index] = getRoundedPercent(percent, dec);
            row.total[index] = 1;
            row.color[index] = 1;
            row.align[index] = 2;
        }
        return row;
    }

    /**
     * Get a type total row
     * @param label             label to place in first column
     * @param baseCurrency      currency for converting results
     * @param dec               decimal character
     * @param typeTotals        values for date intervals
     * @param grandTotals       grand totals for date intervals
     * @return the row
     */
    private RecordRow getTypeTotalRow(String label, CurrencyType baseCurrency, char dec, long[] typeTotals, long[] grandTotals) {
        RecordRow row = getAcctTypeHeaderRow(label, true, typeTotals.length);

        // add data for each interval
        for(int interval = 0; interval < typeTotals.length; interval++) {
            int index = getColumnCount(interval);

            // type total value
            row.labels[index] = baseCurrency.formatFancy(typeTotals[interval], dec);
            row.total[index] = 1;
            row.color[index] = typeTotals[interval] < 0L ? (byte) 2 : (byte) 1;
            row.align[index] = 2;
            row.style[index] = 2;
            index++;

            // percent of type - just blank it out since it does not make sense
            row.labels[index] = " ";
            row.total[index] = 1;
            index++;

            // percent of total
            double percent = grandTotals[interval] == 0L ? 0 :
                baseCurrency.getDoubleValue(typeTotals[interval]) / baseCurrency.getDoubleValue(grandTotals[interval]);
            row.labels[index] = getRoundedPercent(percent, dec);
            row.total[index] = 1;
            row.color[index] = 1;
            row.align[index] = 2;
            row.style[index] = 2;
        }

        return row;
    }

    /**
     * Get a grand total result row
     * @param baseCurrency      currency for converting results
     * @param dec               decimal character
     * @param grandTotals       grand totals for date intervals
     * @return the row
     */
    private RecordRow getGrandTotalRow(CurrencyType baseCurrency, char dec, long[] grandTotals) {
        int totalColumns = getColumnCount(grandTotals.length);
        RecordRow row = new RecordRow(
                new String[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns],
                new byte[totalColumns]);
        row.labels[0] = mdGUI.getStr("report_total");
        row.style[0] = 2;
        row.align[0] = 1;
        // Total marker 2 sets the grand total row apart from subtotal and group total rows, which
        // use 1.
        row.total[0] = 2;

        // add data for each interval
        for(int interval = 0; interval < grandTotals.length; interval++) {
            int index = getColumnCount(interval);

            // grand total value
            row.labels[index] = baseCurrency.formatFancy(grandTotals[interval], dec);
            row.total[index] = 2;
            row.color[index] = grandTotals[interval] < 0L ? (byte) 2 : (byte) 1;
            row.align[index] = 2;
            row.style[index] = 2;
            index++;

            // percent of type - just blank it out since it does not make sense
            row.labels[index] = " ";
            row.total[index] = 2;
            index++;

            // percent of total
            row.labels[index] = getRoundedPercent(1.0, dec);
            row.total[index] = 2;
            row.color[index] = 1;
            row.align[index] = 2;
            row.style[index] = 2;
        }

        return row;
    }

}
