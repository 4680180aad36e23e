package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A report showing detailed cash flow data. This involves showing both income and expense
 * items in the same report.
 */
public class RealDetailedCashFlowReport extends ReportGenerator {
    private static final String TXN_INDENT = "    ";
    private static final String MEMO_INDENT = "      ";

    protected AccountSelectList _accountList;
    protected TxnTagsField _tagsField;
    protected JCheckBox _filterTagsCheckbox;

    private JCheckBox showMemoCheckbox;
    private JCheckBox sameLineDescMemoCheckbox;

    @Override
    public String getName() {
        return mdGUI.getStr("report_detailed_cash_flow");
    }

    @Override
    protected synchronized JPanel getConfigPanel(boolean reset) {
        // The controls are rebuilt only on a reset or on first use. Otherwise the existing panel
        // and its selections are kept.
        if(reset || (_configPanel==null)) {
            setupConfigPanel(reset);
            // create the input options
            sameLineDescMemoCheckbox = new JCheckBox(mdGUI.getStr("desc_memo_same_line"));
            showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"));
            _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI.getResources(),"filter_by_tag"), false);
            _tagsField = new TxnTagsField(mdGUI, book);
            setupAccountSelector();

            // lay out the configuration fields
            int y=0;
            _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
            _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
            _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
            _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
            _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
            _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
            y = addSpecificControls(y);
            _configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
            _configPanel.add(_tagsField, GridC.getc(2, y++).field());
            {
                // Accounts list can grow taller than other fields, so give it some weight.
                _accountList.layoutComponentUI();
                _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "accounts")), GridC.getc(1, y).label());
                _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
            }

            // set up action listeners and set up proper initial state
            _filterTagsCheckbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
                }
            });
            showMemoCheckbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
                    // Hiding memos also clears the same-line option, so generate never sees
                    // same-line set while memos are off.
                    if(!showMemoCheckbox.isSelected()) {
                        sameLineDescMemoCheckbox.setSelected(false);
                    }
                }
            });
        }

        return _configPanel;
    }

    public void setParameters(SyncRecord settings) {
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        // Defaults are applied after the panel exists, because the loaders below write into its
        // controls.
        settings = checkForDefaultSettings(settings, reset);
        
        // set various fields from the settings
        _dateRanger.loadFromParameters(settings);
        setSpecificParameters(settings);

        // set up tag filtering appropriately
        String oldTagFilter = settings.getString("tags", null);
        // A legacy "tags" entry takes precedence. Its ID string is converted to tag names, and
        // "tags2" is read only when no legacy entry exists.
        _filterTagsCheckbox.setSelected(oldTagFilter!=null);
        if (oldTagFilter!=null) {
            _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
        } else {
            List<String> tagFilter = settings.getStringList("tags2");
            // The tag filter is switched on only for a non-empty list. An empty or absent list
            // leaves it off.
            _filterTagsCheckbox.setSelected(tagFilter!=null && tagFilter.size()>0);
            _tagsField.setSelectedTags(tagFilter);
        }
        
        // set up account list appropriately
        if (settings.containsKey("accounts")) GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList);
    }

    protected int addSpecificControls(final int y_) {
        int y = y_;
        _configPanel.add(showMemoCheckbox, GridC.getc(2, y++).field());
        _configPanel.add(sameLineDescMemoCheckbox, GridC.getc(2, y++).field());
        return y;
    }

    protected void setSpecificParameters(SyncRecord settings) {
        // Each checkbox keeps its current state unless the setting is present.
        if (settings.containsKey("show_memos")) {
            showMemoCheckbox.setSelected(settings.getBoolean("show_memos", false));
        }
        if (settings.containsKey("desc_memo_same_line")) {
            sameLineDescMemoCheckbox.setSelected(settings.getBoolean("desc_memo_same_line", false));
        }
        // The same-line option only makes sense when memos are shown, so it is enabled to match
        // the memo checkbox.
        sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
    }

    public Object generate() {
        SyncRecord config = new SyncRecord();
        loadSettingsFromPreferences();

        // first check whether memos should be displayed
        boolean includeMemos = showMemoCheckbox.isSelected();
        config.put("show_memos", includeMemos);
        boolean sameLineDescMemo = sameLineDescMemoCheckbox.isSelected();
        config.put("desc_memo_same_line", sameLineDescMemo);
        // what level of indirection are we including?
        int idxOffset = sameLineDescMemo ? 1 : 0;
        int rowLen = sameLineDescMemo ? 6 : 5;

        // pick up tag entries and other settings
        boolean filterTags = _filterTagsCheckbox.isSelected();
        List<String> tags = _tagsField.getSelectedTags();
        if (filterTags) config.put("tags2", tags);
        // The legacy tag key is always dropped, so saved settings use only "tags2" from now on.
        config.remove("tags");  // remove legacy tags entry

        DateRange dateRange = _dateRanger.getDateRange();
        _dateRanger.storeToParameters(config);

        // create a header for the report
        String[] headerString = sameLineDescMemo
            ? new String[] {mdGUI.getStr("table_column_source_dest"), mdGUI.getStr("table_column_memo"), mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_amount") }
            : new String[] {mdGUI.getStr("table_column_source_dest"), mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_amount") };
        Report rpt = new Report(headerString);
        rpt.setColumnWeight(0, 30);
        if (sameLineDescMemo) { rpt.setColumnWeight(1, 30); }  // memo size
        rpt.setColumnWeight(1+idxOffset, 10);           // date size
        rpt.setColumnWeight(2+idxOffset, 10);           // amount size
        setColumnWeightsFromWidths(rpt);

        rpt.setTitle(getName());
        rpt.setSubTitle(dateRange.format(_dateFormat));

        // pick up the display information
        DisplayInfo di = new DisplayInfo(_dec, _dateFormat, 1, 2+idxOffset, false, true, includeMemos, sameLineDescMemo);
        // scratch together the selected source accounts from the choices
        AccountFilter accountFilter = _accountList.getAccountFilter();
        List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(book);
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
        AcctFilter srcAcctFilter = accountFilter.getAcctSearch();

        // produce a set of dates/time intervals for columns
        GraphInterval[] interval = new GraphInterval[]{
           new GraphInterval(_dateFormat, true, dateRange.getStartDateInt(), dateRange.getEndDateInt())
        };

        // build amounts for each category over each time interval
        Map<Account,CashFlowItem> items = buildAmounts(filterTags, tags, interval, srcAcctFilter, di);

        // add items to our report
        TotalAmount totaller = new TotalAmount(book.getCurrencies().getBaseType());
        List<CashFlowItem> itemList = new ArrayList<CashFlowItem>(items.values());
        Collections.sort(itemList);
        for(CashFlowItem item: itemList) {
            addItemWithTxns(rpt, item, di);
            // Each item is totalled in its own currency, dated by its earliest transaction, which
            // is the first entry in the sorted set. Items are never created empty, so first()
            // always has an element.
            totaller.incrementBy(item.amts[0], item.outsideAcct.getCurrencyType(), item.txns.first().getDateInt());
        }

        // construct a grand total
        TotalAmount[] total = new TotalAmount[1];
        total[0] = totaller;

        {
            // add the total line for all items
            RecordRow totalRow = getTotalRow(total, di.amountOffset, book.getCurrencies().getBaseType(), di.hasTotal, di.sameLine);
            rpt.addRow(totalRow);
        }

        // calculate inflow/outflow data
        GraphInterval[] intervals = new GraphInterval[]{new GraphInterval(_dateFormat, true,
                dateRange.getStartDateInt(), dateRange.getEndDateInt())};
        // add the cash flow summary
        addCashFlowSummary(rpt, sourceAccounts, items, dateRange, intervals, di);
        // store settings in the report record
        storeReportSettings(config, rpt);

        return rpt;
    }

    protected Map<Account,CashFlowItem> buildAmounts(final boolean filterTags_, final List<String> tags_, final GraphInterval[] intervals_, final AcctFilter srcAcctFilter_, final DisplayInfo di_) {
        // build list of all matching transactions.
        //   all transactions need an outside account
        //   if not filtering tags, all match
        //   if filtering tags, at least one tag needs to match
        // organize transactions into columns based on the date timeRangeList

        // map of outside account -> item info
        Map<Account,CashFlowItem> items = new HashMap<Account,CashFlowItem>();

        // loop through all transactions once
        TransactionSet txns = book.getTransactionSet();
        // The loop holds the transaction set's lock so the set cannot change while it is being
        // walked.
        synchronized(txns) {
            for (AbstractTxn txn: txns.iterableTxns()) {
                // A negative index means the transaction's date falls outside every interval, so
                // it is skipped before any tag or account checks.
                int colIndex = TimeIntervalUtil.getColumnIndex(intervals_, txn.getDateInt());
                if (colIndex<0) continue;
                if (filterTags_ && !GraphReportUtil.txnHasTagFromSet(txn, tags_)) continue;

                // For a split, the parent side is the source account and the split's own account
                // is the destination. Index 0 is the only other side read here.
                Account from = txn.getOtherTxn(0).getAccount();
                Account to = txn.getAccount();

                // only flows from a source account to an account outside the selection are counted
                if (srcAcctFilter_.matches(from) && !srcAcctFilter_.matches(to)) {
                    addTxnToAcctData(txn, to, items, di_.numAmtCols, di_.hasTotal, colIndex);
                }
            }
        }

        return items;
    }

    private void addTxnToAcctData(Txn txn_, Account outsideAcct, Map<Account,CashFlowItem> items_, int numAmtColumns, boolean hasTotal, int txnColumn) {
        CashFlowItem item = items_.get(outsideAcct);
        if (item==null) {
            item = new CashFlowItem(outsideAcct, numAmtColumns, hasTotal);
            items_.put(outsideAcct, item);
        }

        item.addTxn(txn_, txnColumn);
    }

    /**
     * Add cash flow summary information: a summary heading followed by the starting balance,
     * total income, total expenses and ending balance rows.
     *
     * @param rpt The report to add summary data to
     * @param accountInfo The full list of source accounts considered for this report
     * @param items The list of transactions that were matched
     * @param dateRange The full date range for the report
     * @param intervals The date intervals for each amount column
     * @param di_ information how to display the data
     */
    protected void addCashFlowSummary(final Report rpt, final List<Account> accountInfo,
            final Map<Account,CashFlowItem> items, final DateRange dateRange, final GraphInterval[] intervals, final DisplayInfo di_) {
        // need the base currency
        CurrencyType baseCurr = book.getCurrencies().getBaseType();

        // arrays to hold money in, money out, and start and end balances
        int numAmtColumns = intervals.length;
        int numericColumns = di_.hasTotal ? numAmtColumns + 1 : numAmtColumns;
        int[] dates = new int[numAmtColumns*2];
        for(int i=0; i<numAmtColumns; ++i) {
            int dateIndex = i*2;
            // Each interval takes two slots in the dates array: the day before its start, then its
            // end day. A balance taken as of the day before the start excludes that day's
            // transactions, so end minus start covers the whole interval. For an interval of
            // 20240101 to 20240131, the slots hold 20231231 and 20240131.
            dates[dateIndex] = Util.incrementDate(intervals[i].getStartDateInt(), 0, 0, -1);
            dates[dateIndex+1] = intervals[i].getEndDateInt();
        }
        long[] startBalance = new long[numericColumns];
        long[] endBalance = new long[numericColumns];

        for(Account account: accountInfo) {
            // this gets the balances as of just before the start date and the end date, so calculating
            // the difference gets you the balance change over start date to end date
            long[] balances = AccountUtil.getBalancesAsOfDates(book, account, dates, true);
            for(int i=0; i<numAmtColumns; ++i) {
                int dateIndex = i*2;
                // Each source account is converted to the base currency at the rate for that
                // slot's date before summing, so accounts in different currencies can be added
                // together.
                startBalance[i] += CurrencyUtil.convertValue(balances[dateIndex], account.getCurrencyType(), baseCurr, dates[dateIndex]);
                endBalance[i] += CurrencyUtil.convertValue(balances[dateIndex+1], account.getCurrencyType(), baseCurr, dates[dateIndex+1]);
            }
        }

        if(di_.hasTotal) {
            int[] totalDates = new int[2];
            totalDates[0] = dateRange.getStartDateInt();
            totalDates[1] = dateRange.getEndDateInt();

            for(Account account: accountInfo) {
                long[] balances = AccountUtil.getBalancesAsOfDates(book, account, totalDates, true);
                    startBalance[numericColumns-1] += CurrencyUtil.convertValue(balances[0], account.getCurrencyType(), baseCurr, dates[0]);
                    endBalance[numericColumns-1] += CurrencyUtil.convertValue(balances[1], account.getCurrencyType(), baseCurr, dates[1]);
            }
        }

        long[] inflows = new long[numericColumns];
        long[] outflows = new long[numericColumns];

        // add total inflows and outflows
        for(CashFlowItem item: items.values()) {
            long totalInflows = 0;
            long totalOutflows = 0;

            // build totals for the full time period
            for(int i=0; i<numAmtColumns; ++i) {
                // This conversion passes no date, unlike the balance conversions above it.
                long amount =  CurrencyUtil.convertValue(item.amts[i], item.outsideAcct.getCurrencyType(), baseCurr);

                // add to the total inflows or outflows for the full date range
                if (item.outsideAcct.balanceIsNegated()) {
                    inflows[i] -= amount;
                    totalInflows -= amount;
                } else {
                    outflows[i] += amount;
                    totalOutflows += amount;
                }
            }

            if (di_.hasTotal) {
                inflows[numericColumns-1] = totalInflows;
                outflows[numericColumns-1] = totalOutflows;
            }
        }

        rpt.addRow(RecordRow.BLANK_ROW);

        // add summary line
        RecordRow summaryRow = new RecordRow(new String[]{ mdGUI.getStr("summary"), null, null },
            null, null, // no alignment/colors
            new byte[]{2, 2, 2},
            null);
        rpt.addRow(summaryRow);

        // add starting balance for the first period
        rpt.addRow(getBalanceRow("rec_start_bal", intervals, true, baseCurr, startBalance, di_));

        // add total inflows
        rpt.addRow(getBalanceRow("total_income", null, true, baseCurr, inflows, di_));

        // add total outflows
        rpt.addRow(getBalanceRow("total_expenses", null, true, baseCurr, outflows, di_));

        // add ending balance
        rpt.addRow(getBalanceRow("rec_end_bal", intervals, false, baseCurr, endBalance, di_));
    }

    protected RecordRow getTotalRow(final TotalAmount[] amounts, final int amountOffset, final CurrencyType currency, final boolean hasTotal, final boolean sameLine) {
        // The label cells come first, then one cell per amount. Here that is amountOffset + 1
        // cells, for example 4 when the memo is on the same line.
        int totalColumns = amounts.length+amountOffset;

        RecordRow row = new RecordRow(
            new String[totalColumns],
            new byte[totalColumns],
            new byte[totalColumns],
            new byte[totalColumns],
            new byte[totalColumns]);

        row.labels[0] = mdGUI.getStr("report_total");
        // Label index 1 is the memo column when sameLine is set. Index 2 then becomes the date
        // column and is blanked too.
        row.labels[1] = "";                 // empty for date
        if(sameLine) {
            row.labels[2] = "";
        }

        // format the label columns
        for(int i=0; i<amountOffset; ++i) {
            row.align[i] = 1;
            row.style[i] = 2;
            row.color[i] = 1;
        }

        long total= 0;
        for(int i=amountOffset; i<totalColumns; ++i) {
            long amount = amounts[i-amountOffset].getAmount();

            if(hasTotal){
                // With a total column, the last cell shows the running sum of the preceding
                // amounts rather than its own amount.
                if (i==totalColumns-1) {
                    row.labels[i] = currency.formatFancy(total, _dec);
                    // Color 2 marks negative values and color 1 marks non-negative ones, the same
                    // convention used elsewhere in this class.
                    row.color[i] = total<0 ? (byte) 2 : (byte) 1;
                } else {
                    total += amount;
                    row.labels[i] = currency.formatFancy(amount, _dec);
                    row.color[i] = amount<0 ? (byte) 2 : (byte) 1;
                }
            } else {
                row.labels[i] = currency.formatFancy(amount, _dec);
                row.color[i] = amount<0 ? (byte) 2 : (byte) 1;
            }
            row.align[i] = 2;
            row.style[i] = 2;
            row.total[i] = 2;
        }

        return row;
    }

    /**
     * Set up the account selector ui component and its display properties
     */
    private void setupAccountSelector() {
        AccountFilter accountFilter = buildAccountFilter();

        // set it up so the default behavior is to include all bank accounts
        accountFilter.reset();
        for(Account account: accountFilter.getFullList().getFullAccountList()) {
            if (account.getAccountType() == Account.AccountType.BANK) {
                accountFilter.include(account);
            }
        }

        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
    }

    private AccountFilter buildAccountFilter() {
        AccountFilter accountFilter = new AccountFilter("all_accounts");

        // configure the account filter
        accountFilter.addAllowedType(Account.AccountType.BANK);
        accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
        accountFilter.addAllowedType(Account.AccountType.SECURITY);
        accountFilter.addAllowedType(Account.AccountType.ASSET);
        accountFilter.addAllowedType(Account.AccountType.LIABILITY);
        accountFilter.addAllowedType(Account.AccountType.LOAN);
        accountFilter.addAllowedType(Account.AccountType.EXPENSE);
        accountFilter.addAllowedType(Account.AccountType.INCOME);

        // build the list
        FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
        accountFilter.setFullList(fullAccountList);

        return accountFilter;
    }

    /**
     * Add a header for an account, the transactions, and the total for the account
     * @param rpt
     * @param item
     * @param di
     */
    private void addItemWithTxns(final Report rpt, final CashFlowItem item, DisplayInfo di) {
        // add header line
        int offset = di.sameLine?1:0;
        RecordRow hdr =new RecordRow(new String[3+offset], null, null, new byte[3+offset], null);
        hdr.labels[0] = item.label;
        hdr.labels[1] = null;
        if (di.sameLine) {
            hdr.labels[2] = null;
        }
        hdr.style[0] = 2;
        hdr.style[1] = 2;
        if (di.sameLine) {
            hdr.style[2] = 2;
        }
        rpt.addRow(hdr);

        // Income categories are shown with their sign flipped so that income reads as positive,
        // matching the inflow sign used in the summary.
        int multiplier = item.outsideAcct.balanceIsNegated() ? -1 : 1;

        // add all of the transactions that went into building this line
        for(Txn txn: item.txns) {
            RecordRow row = new RecordRow(new String[3+offset],
                new byte[3+offset],
                null,
                null,
                null);
            row.labels[0] = TXN_INDENT+GraphReportUtil.getTxnDescription(txn);
            // include the memo if it is on the same line
            if (di.sameLine) {
                row.labels[1] = GraphReportUtil.getTxnMemo(txn);
            }
            row.labels[1+offset] = _dateFormat.format(txn.getDateInt());

            // The amount is formatted in the currency of the transaction's own account, which is
            // the outside account for the transactions gathered here.
            row.labels[2+offset] = txn.getAccount().getCurrencyType().formatFancy(multiplier * item.getTxnValue(txn), _dec);
            row.align[2+offset] = 2;

            // reference to the transaction for later drilldown
            row.reference = txn.getParentTxn();

            rpt.addRow(row);

            // if the memo should go on the next line, add it below the transaction row
            String memo = GraphReportUtil.getTxnMemo(txn);
            // A memo gets its own row only when memos are shown, they are not on the same line,
            // the memo is not blank, and it does not just repeat the description.
            if (di.showMemos && !di.sameLine && !StringUtils.isBlank(memo) && !memo.equals(GraphReportUtil.getTxnDescription(txn))) {
                // This row always has three cells, which is the column count when the memo is not
                // on the same line.
                RecordRow memoRow = new RecordRow(new String[]{MEMO_INDENT+memo, null, null}, null, new byte[] { 5, 5, 5 }, null, null);
                memoRow.reference = txn.getParentTxn();
                rpt.addRow(memoRow);
            }
        }

        // add the total line for this item
        RecordRow totalRow = new RecordRow(new String[3+offset], new byte[3+offset], null, new byte[3+offset], new byte[3+offset]);
        totalRow.labels[0] = item.label + ' ' + mdGUI.getStr("report_total");
        totalRow.labels[1] = null;
        if (di.sameLine) {
            totalRow.labels[2] = null;
        }
        // amts[0] holds the single interval's sum, since only one amount column is built.
        totalRow.labels[2+offset] = item.formatValue(item.amts[0] * multiplier);
        totalRow.style[0] = 2;
        totalRow.style[1] = 2;
        if (di.sameLine) {
            totalRow.style[2] = 2;
        }
        totalRow.style[2+offset] = 2;
        totalRow.align[2+offset] = 2;
        totalRow.reference = item.outsideAcct;
        rpt.addRow(totalRow);

        // add a blank line after the account
        rpt.addRow(RecordRow.BLANK_ROW);
    }

    /**
     * Get a balance row for the given label and intervals with the provided balances.
     * @param labelKey The key to getString for the label
     * @param intervals The date intervals for each balance column
     * @param starts True if this is using intervals for the start of these balances, false if using intervals for end dates
     * @param baseCurr The currency being displayed
     * @param balance The balances for each column
     * @param di (Display) data about the information being displayed
     * @return A row of balance information with the given prefix label and the given balances.
     */
    protected RecordRow getBalanceRow(final String labelKey, final GraphInterval[] intervals, final boolean starts, final CurrencyType baseCurr, final long[] balance, DisplayInfo di) {
        int offset = di.sameLine?1:0;
        int totalCols = 3+offset;
        RecordRow rec = new RecordRow(new String[totalCols],
            new byte[totalCols], new byte[totalCols], new byte[totalCols],
            null);
        int date;
        // Rows built without intervals get no date. Otherwise the start row uses the first
        // interval's start date and the end row uses the last interval's end date.
        if(intervals==null) {
            date = -1;
        } else {
            if(starts) {
                date = intervals[0].getStartDateInt();
            } else {
                date = intervals[intervals.length-1].getEndDateInt();
            }
        }

        rec.labels[0] = mdGUI.getStr(labelKey);
        if (di.sameLine) {
            rec.labels[1] = null;
        }
        // Only a positive date is formatted, so -1 leaves the date cell empty.
        rec.labels[1+offset] = date>0 ? _dateFormat.format(date) : null;
        // Only the first balance is shown, matching the single amount column of this report.
        rec.labels[2+offset] = baseCurr.formatFancy(balance[0], _dec);
        rec.align[2+offset] = 2;
        if(balance[0]<0) {
            rec.color[2+offset] = 2;
        }
        rec.reference = null;

        return rec;
    }

    @Override
    public void goneAway() {
        // The list only exists after the config panel has been built, hence the null check.
        if(_accountList!=null) _accountList.cleanUp();
    }

    protected class CashFlowItem implements Comparable<CashFlowItem> {
        final Account outsideAcct;
        final long[] amts; // how much is in/out of each of the columns
        final TreeSet<Txn> txns;
        final String label;

        CashFlowItem(final Account outsideAcct_, final int numColumns_, final boolean hasTotal_) {
            outsideAcct = outsideAcct_;
            // One slot per amount column, plus one more when a total column is used. It is indexed
            // by the column number from TimeIntervalUtil.
            amts = new long[hasTotal_ ? numColumns_+1 : numColumns_];
            // The set is ordered by date, then amount, so rows print in date order. Two
            // transactions that compare equal under this comparator would be stored only once.
            txns = new TreeSet<Txn>(TxnUtil.DATE_THEN_AMOUNT_TXN_COMPARATOR);

            String acctStr = outsideAcct_.getFullAccountName();
            // A blank account name is replaced with two single quotes so the header label is never
            // empty.
            if (StringUtils.isBlank(acctStr)) { acctStr = "''"; }
            label = acctStr + (outsideAcct_.balanceIsNegated() ? " ("+mdGUI.getStr("graph_income")+")" : " ("+ mdGUI.getStr("graph_expenses")+")");
        }

        void addTxn(final Txn txn_, final int column_) {
            txns.add(txn_);
            amts[column_] += getTxnValue(txn_);
        }

        long getTxnValue(final Txn txn_) {
            return txn_.getValue();
        }

        String formatValue(long val_) {
            return outsideAcct.getCurrencyType().formatFancy(val_, _dec);
        }

        public int compareTo(CashFlowItem other) {
            Account cat1 = this.outsideAcct;
            Account cat2 = other.outsideAcct;
            // compare by type first
            int tmp = cat1.getAccountType().compareTo(cat2.getAccountType());
            if(tmp!=0) return tmp;
            tmp = cat1.getFullAccountName().compareTo(cat2.getFullAccountName());

            return tmp;
        }
    }

    static class DisplayInfo {
        final char dec;
        final CustomDateFormat dateFormat;
        final int numAmtCols;
        final int amountOffset;
        final boolean hasTotal;
        final boolean showDetail;
        final boolean showMemos;
        final boolean sameLine;

        DisplayInfo(final char decimal_, CustomDateFormat format_, final int amtColCount_, final int amtColOffset_, final boolean total_, final boolean detail_, final boolean memo_, final boolean same_) {
            dec = decimal_;
            dateFormat = format_;
            numAmtCols = amtColCount_;
            amountOffset = amtColOffset_;
            hasTotal = total_;
            showDetail = detail_;
            showMemos = memo_;
            sameLine = same_;
        }
    }
}
