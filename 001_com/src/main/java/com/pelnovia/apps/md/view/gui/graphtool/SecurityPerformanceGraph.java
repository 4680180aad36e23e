/*
 * Builds a graph of either security prices or security holding values over time, grouped into
 * intervals the user picks. setParameters restores the config panel's widgets from a saved
 * SyncRecord, after getConfigPanel has created them. generate reads the widgets back into a fresh
 * SyncRecord and then calls either the price path or the value path. Both paths first call
 * computeIntervals, which fills the shared fields interval, numIntervals and intervals, and the
 * bucket loops read those fields afterwards. The price path averages each security's rate
 * snapshots per bucket; the value path replays each security account's transactions through an
 * AmountObj tree and converts the balance at each bucket boundary.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SecurityPerformanceGraph
extends GraphGenerator {
    private AccountSelectList accountList;

    private IntervalChooser intervalChoice;
    private JComboBox<CurrencyType> currencyChoice = null;
    private DisplayChooser displayChoice;

    /**
     * Set by computeIntervals. The loops treat intervals[i] as the last date that belongs to
     * bucket i: a date lands in the first bucket whose point is not earlier than it.
     */
    private TimeInterval interval;
    private int numIntervals;
    private int[] intervals;

    @Override
    public String getName() { return mdGUI.strings().graph_security_performance; }

    @Override
    public void setParameters(SyncRecord settings) {
        // getConfigPanel runs before any widget is touched, and with reset set it rebuilds them. A
        // key that is absent leaves the matching widget at its current selection.
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        settings = checkForDefaultSettings(settings, reset);

        dateRanger.loadFromParameters(settings);

        if (settings.containsKey("group_by")) {
            intervalChoice.selectFromParams(settings.getStr("group_by", ""));
        }
        // to_curr_id takes precedence, and the older ticker-symbol key "currency" is read only
        // when it is absent. An ID or ticker that matches no currency leaves the selection as it
        // was.
        if (settings.containsKey("to_curr_id")) {
            CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
            String currIdString = settings.getStr("to_curr_id", ct.getIDString());
            CurrencyType currencyType =
                ctable.getCurrencyByIDString(currIdString);
            if (currencyType != null) {
                currencyChoice.setSelectedItem(currencyType);
            }
        } else if (settings.containsKey("currency")) {
            CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
            String currType = settings.getStr("currency", ct.getTickerSymbol());
            CurrencyType currencyType =
                mdGUI.getCurrentBook().
                getCurrencies().
                getCurrencyByTickerSymbol(currType);
            if (currencyType != null) {
                currencyChoice.setSelectedItem(currencyType);
            }
        }
        if (settings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(book,
                    settings.getStr("accounts", ""),
                    accountList);
        }
        // Any stored value other than "price" selects the Value button.
        if (settings.containsKey("display_price")) {
            String selectedDisplay = settings.getStr("display_price", "price");
            displayChoice.setIsPrice(selectedDisplay.equals("price"));
            displayChoice.setIsValue(!selectedDisplay.equals("price"));
        }
    }

    @Override
    protected synchronized JPanel getConfigPanel(boolean reset) {
        // Builds the panel once and reuses it unless reset is true. Labels go in column 1 and
        // widgets in column 2, with y advancing one row per widget.
        if (reset || configPanel == null) {

            setupConfigPanel(reset);
            intervalChoice =
                new IntervalChooser(mdGUI,
                        true,
                        2);

            CurrencyModel currencyModel =
                new CurrencyModel(book.getCurrencies(),
                        CurrencyType.Type.CURRENCY);
            // Created even when the currency row is hidden, because setParameters and generate
            // always read its selection.
            currencyChoice = 
                new JComboBox<CurrencyType>(currencyModel);
            setupAccountSelector();
            displayChoice = new DisplayChooser(true);

            int y = 0;

            // addToPanel returns the number of rows it used, so y then points at the next free
            // row.
            y += dateRanger.addToPanel(configPanel, 1, y, true);

            configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
            configPanel.add(intervalChoice, GridC.getc(2, y++).field());

            // Currency Selection
            if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
                configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,
                                "currency")),
                        GridC.getc(1, y).label());

                configPanel.add(currencyChoice, GridC.getc(2, y++).field());
            }

            // Display choice
            configPanel.add(new JLabel("Display:"), // TODO: language resource
                    GridC.getc(1, y).label());
            configPanel.add(displayChoice, GridC.getc(2, y++).west());

            // Account selection
            accountList.layoutComponentUI();
            // Weight 1,1 with fill in both directions lets the account list take the spare space
            // of the panel.
            configPanel.add(accountList.getView(), GridC.getc(2, y).field().wxy( 1, 1 ).fillboth());
        }

        return configPanel;
    }

    @Override
    public Object generate() {
        // Each widget's choice is written into config under the same key that setParameters reads
        // back, so a saved graph can be restored.
        loadSettingsFromPreferences();
        SyncRecord config = new SyncRecord();
        
        // set up the parameters
        config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
        CurrencyType ctype = (CurrencyType) currencyChoice.getSelectedItem();
        config.put("to_curr_id", ctype.getIDString());

        // Stores "price" or "value", matching the test in setParameters.
        config.put("display_price", displayChoice.getSelectedItem());

        // get date range
        GraphDataSet.resetColors();
        DateRange dateRange = dateRanger.getDateRange();
        dateRanger.storeToParameters(config);

        // get the accounts
        AccountFilter accountFilter = accountList.getAccountFilter();
        config.put("accounts", GraphReportUtil.encodeAcctList(accountList));

        String title = mdGUI.strings().graph_security_performance;
        GraphSet graphData = new GraphSet(title);

        boolean success = false;
        if (displayChoice.isPrice()) {
            success = generatePriceGraph(graphData, dateRange, accountFilter, ctype);
        } else {
            success = generateValueGraph(graphData, dateRange, accountFilter, ctype);
        }

        // Returning before the settings are stored means a graph with nothing drawn changes
        // neither the defaults nor the report spec.
        if (!success) {
            return null;
        }

        if (_isDefaultSettings) {
            saveToDefaultSettings(config);
        }
        // The report info is replaced by a memorized copy carrying the new parameters, and
        // graphData keeps the same config so the window showing it can read the settings back.
        ReportSpec newInfo = getInfo().getMemorizedCopy();
        newInfo.setReportParameters(config);
        setInfo(newInfo);
        graphData.setSettings(config);
        return graphData;
    }

    ///////////////////////////////////////////////
    // Generator method
    ///////////////////////////////////////////////

    private boolean generatePriceGraph(GraphSet graphData,
            DateRange dateRange,
            AccountFilter accountFilter,
            CurrencyType ctype)
    {
        // Collects the distinct security accounts among the included ones, keyed by account name,
        // so two accounts with the same name yield a single series. It then averages each
        // security's rates per bucket and adds one time series per security. It returns false when
        // there are no securities, fewer than two interval points, or no snapshot inside any
        // bucket.
        int beginDate  = dateRange.getStartDateInt();
        int endDate    = dateRange.getEndDateInt();

        HashMap<String, CurrencyType> securities = new HashMap<String, CurrencyType>();

        for (Account acct : accountFilter.buildIncludedAccountList(book)) {
            if (acct != null
                    && acct.getAccountType() == Account.AccountType.SECURITY)
            {
                String acctName = acct.getAccountName();
                if (!securities.containsKey(acctName)) {
                    CurrencyType acctCurrency = acct.getCurrencyType();
                    securities.put(acctName, acctCurrency);
                    // With all dates selected, the range widens to every snapshot of the security.
                    // For example, a snapshot older than the chosen start moves beginDate back to
                    // that snapshot's date.
                    if (dateRanger.getAllDatesSelected()) {
                        List<CurrencySnapshot> snapshots = acctCurrency.getSnapshots();
                        for (CurrencySnapshot snap : snapshots) {
                            int date = snap.getDateInt();
                            beginDate = Integer.min(beginDate, date);
                            endDate   = Integer.max(endDate, date);
                        }
                    }
                }
            }
        }

        // if we have no securities, we're done - nothing to draw
        if (securities.isEmpty()) {
            return false;
        }

        // Fills interval, numIntervals and intervals, which everything below reads.
        if (!computeIntervals(beginDate, endDate)) {
            return false;
        }

        // These span the buckets that received data across all securities so far. MAX_VALUE means
        // none yet, and the final return tests for exactly that.
        int firstUsedInterval = Integer.MAX_VALUE;
        int lastUsedInterval  = 0;

        for (Map.Entry<String, CurrencyType> entry : securities.entrySet()) {
            String securityName = entry.getKey();
            CurrencyType securityCurrency = entry.getValue();

            // calculate the sum that will be displayed in each interval
            double[] priceTotal = new double[numIntervals];
            int[]    priceCount = new int[numIntervals];
            double[] priceAvg   = new double[numIntervals];

            for (int i = 0; i < numIntervals; i++) {
                priceTotal[i] = 0;
                priceCount[i] = 0;
            }

            // currInterval only moves forward, so the walk relies on the snapshots coming in
            // ascending date order.
            int currInterval = 0;
            for (CurrencySnapshot snap : securityCurrency.getSnapshots()) {
                int date = snap.getDateInt();
                // Half-open range: a snapshot dated exactly endDate is skipped.
                if ( date >=  beginDate && date < endDate ) {

                    // For example, with boundaries {10, 20, 30}, a date of 15 skips bucket 0
                    // because 15 > 10 and stops at bucket 1 because 15 <= 20.
                    for (; currInterval < numIntervals
                            && date > intervals[currInterval];
                    ++currInterval) {
                        // advance to the interval that contains this date
                    }

                    // Past the last boundary, no later snapshot can fit a bucket either, so the
                    // scan stops.
                    if (currInterval >= numIntervals) {
                        break;
                    }

                    double rate = securityCurrency.getRate(ctype,
                            snap.getDateInt());
                    priceTotal[currInterval] += rate;
                    ++priceCount[currInterval];

                    // keep track of what intervals have data
                    firstUsedInterval = Integer.min(firstUsedInterval,
                            currInterval);
                    lastUsedInterval  = Integer.max(lastUsedInterval,
                            currInterval);
                }
            }

            // now average and add the times series to the set
            double minPrice = Double.MAX_VALUE;
            double maxPrice = 0.0;

            for (int i = firstUsedInterval; i < lastUsedInterval + 1; i++) {
                if (priceCount[i] > 0) {
                    double avg = priceTotal[i] / priceCount[i];
                    // adjust for splits
                    double splitAdjusted = securityCurrency.adjustRateForSplitsInt(intervals[i], avg);
                    double avgPrice = (1.0 / splitAdjusted) * 100.0;
                    priceAvg[i] = avgPrice;
                    minPrice    = Double.min(minPrice, avgPrice);
                    maxPrice    = Double.max(maxPrice, avgPrice);
                } else {
                    // Buckets with no snapshots hold 0 and are skipped when plotting.
                    priceAvg[i] = 0.0;
                }
            }

            //only draw if we could plot at least one point
            if (maxPrice != 0.0) {
                String minBalStr = mdGUI.getStr("graph_min") + " " + minPrice;
                String maxBalStr = mdGUI.getStr("graph_max") + " " + maxPrice;

                // The three strings are the min label, the max label and the name. The points
                // follow immediately, in bucket order.
                graphData.addTimeSeries(securityName,
                        new String[] { minBalStr, maxBalStr, securityName },
                        ctype,
                        null);

                for (int i = firstUsedInterval;
                        i < lastUsedInterval + 1;
                        ++i)
                {
                    if (priceCount[i] != 0) {
                        // The bucket's boundary date and the chosen interval are turned into the x
                        // value by getIntervalObj.
                        graphData.addTimeData(getIntervalObj(interval, intervals[i]),
                                priceAvg[i]);
                    }
                }
            }
        }

        // True when at least one snapshot fell into some bucket.
        return firstUsedInterval != Integer.MAX_VALUE;
    }

    private boolean generateValueGraph(GraphSet graphData,
            DateRange dateRange,
            AccountFilter accountFilter,
            CurrencyType ctype)
    {
        // Makes one pass over all book transactions and groups those dated up to endDate into a
        // TxnSet per included security account. It then replays each account's transactions
        // through an AmountObj tree, recording the converted balance at each bucket boundary, and
        // adds one series per account with a non-zero total.
        int beginDate  = dateRange.getStartDateInt();
        int endDate    = dateRange.getEndDateInt();

        List<Account> accounts = accountFilter.buildIncludedAccountList(book);

        TxnSet allTxns = book.getTransactionSet().getAllTxns();
        int sz = allTxns.getSize();
        HashMap<Account, TxnSet> txnSets = new HashMap<Account, TxnSet>();
        for (int i = 0; i < sz; ++i) {
            AbstractTxn txn = allTxns.getTxnAt(i);
            Account acct = txn.getAccount();
            int txnDate = txn.getDateInt();
            // Transactions before beginDate are kept because the running balance needs them. With
            // all dates selected only beginDate can move, since this filter already caps txnDate
            // at endDate.
            if ((txnDate <= endDate)
                    && txn.getAccount().getAccountType() == Account.AccountType.SECURITY 
                    && accounts.contains(acct))
            {
                if (!txnSets.containsKey(acct)) {
                    txnSets.put(acct, new TxnSet());
                }
                TxnSet acctSet = txnSets.get(acct);
                acctSet.addTxn(txn);

                if (dateRanger.getAllDatesSelected()) {
                    beginDate = Integer.min(beginDate, txnDate);
                    endDate   = Integer.max(endDate,   txnDate);
                }
            }
        }

        // Fills interval, numIntervals and intervals for the replay below.
        if (!computeIntervals(beginDate, endDate)) {
            return false;
        }

        int firstUsedInterval = Integer.MAX_VALUE;
        int lastUsedInterval  = 0;

        for (Account acct : accounts) {
            if (acct != null
                    && acct.getAccountType() == Account.AccountType.SECURITY)
            {
                // Balance per bucket, converted into ctype at that bucket's boundary date.
                long[] totals = new long[numIntervals];

                // we need a tree of accounts that we are summing so we can
                // expand out the currency conversions as we walk through the
                // time line
                HashMap<Account, AmountObj> acctTable = new HashMap<Account, AmountObj>();
                AmountObj amtObj = getAccountStructure(acct,
                        accountFilter,
                        acctTable);

                TxnSet acctTxns = txnSets.get(acct);
                // An account with no transactions in range produces no series, though it still
                // went through getAccountStructure.
                if (acctTxns == null || acctTxns.getSize() == 0) {
                    // nothing to do for this account
                    continue;
                }

                // sort the transactions
                AccountUtil.sortTransactions(acctTxns,
                        0);
                int numTxns = acctTxns.getSize();

                // now add the totals for all the intervals
                int currInterval = 0;
                for (int i = 0; i < numTxns; ++i) {
                    AbstractTxn txn = acctTxns.getTxn(i);
                    int txnDate = txn.getDateInt();

                    if (txnDate > endDate) {
                        break;
                    }

                    // Each boundary the transaction passes closes that bucket with the balance as
                    // of its boundary, before the transaction is applied. For example, with
                    // boundaries {10, 20} and a transaction on 25, bucket 0 and bucket 1 are both
                    // closed first.
                    for (; currInterval < numIntervals
                            && txnDate > intervals[currInterval];
                           ++currInterval) 
                    {
                        // the transaction lies beyond this interval, so its
                        // total is complete
                        totals[currInterval] = addAmounts(amtObj, ctype, intervals[currInterval]);
                    }

                    if (currInterval >= numIntervals) {
                        break;
                    }

                    // add the transaction to the current total
                    amtObj.applyTxn(txn, intervals[currInterval]);

                    // keep track of what intervals have data
                    firstUsedInterval = Integer.min(firstUsedInterval, currInterval);
                    lastUsedInterval  = Integer.max(lastUsedInterval,  currInterval);
                }

                // the interval holding the last transaction closes with the balance it ends with
                if (currInterval < numIntervals) {
                    // The bucket holding the last transaction has not been closed by the loop, so
                    // it is closed here.
                    totals[currInterval] = addAmounts(amtObj, ctype, intervals[currInterval]);
                }

                // After the last transaction, buckets whose boundary is before the last price
                // snapshot of the root's currency keep getting filled. The held balance is
                // revalued at each of those boundaries, so the line follows later price changes.
                Integer lastSnap = amtObj.curr.getLastSnapshotDate();
                if (lastSnap != null) {
                    int lastSnapInt = lastSnap;
                    for (; currInterval < numIntervals
                            && intervals[currInterval] < lastSnapInt;
                           ++currInterval) 
                    {
                        totals[currInterval] = addAmounts(amtObj, ctype, intervals[currInterval]);
                        // keep track of what intervals have data
                        firstUsedInterval = Integer.min(firstUsedInterval, currInterval);
                        lastUsedInterval  = Integer.max(lastUsedInterval,  currInterval);
                    }
                }

                // Zero totals are left out of the min/max labels, and the same zero totals are not
                // plotted below.
                long minValue = totals[0];
                long maxValue = totals[0];
                for (int i = firstUsedInterval;
                        i < lastUsedInterval + 1;
                        ++i)
                {
                    long tmpVal = totals[i];
                    if (tmpVal != 0) {
                        minValue = Long.min(minValue, tmpVal);
                        maxValue = Long.max(maxValue, tmpVal);
                    }
                }

                // only draw if we have found at least one point to draw
                if (maxValue != 0) {
                    String minBalStr = strings.graph_min + " " + minValue;
                    String maxBalStr = strings.graph_max + " " + maxValue;
                    graphData.addTimeSeries(acct.getFullAccountName(),
                            new String[] { minBalStr, maxBalStr,
                            acct.getFullAccountName() },
                            ctype,
                            null);

                    for (int i = firstUsedInterval;
                            i < lastUsedInterval + 1;
                            ++i)
                    {
                        if (totals[i] != 0) {
                            graphData.addTimeData(getIntervalObj(interval, intervals[i]), totals[i]);
                        }
                    }
                }
            }
        }

        return firstUsedInterval != Integer.MAX_VALUE;
    }

    ///////////////////////////////////////////////

    private boolean computeIntervals(
            int beginDate,
            int endDate
            )
    {
        // The grid runs from the start of the interval holding beginDate to the end of the
        // interval holding endDate. With fewer than two points the callers draw nothing and return
        // false.
        interval = intervalChoice.getSelectedInterval();

        int firstInterval = getIntervalStart(beginDate, interval);
        int lastInterval  = getIntervalEnd(endDate, interval);

        numIntervals = getNumIntervals(firstInterval, lastInterval, interval);

        intervals = getIntervalPoints(numIntervals, firstInterval, interval);

        return intervals.length >= 2;
    }

    /**
     * Releases the account list after the superclass cleanup.
     */
    public void goneAway() {
        super.goneAway();
        accountList.cleanUp();
    }

    private void setupAccountSelector() {
        // The list offers asset, investment and security accounts, with inactive accounts
        // excluded. Only security accounts are graphed by either path.
        AccountFilter accountFilter =
            new AccountFilter("all_accounts"); // TODO: Language resource
        accountFilter.addAllowedType(Account.AccountType.ASSET);
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
        accountFilter.addAllowedType(Account.AccountType.SECURITY);
        accountFilter.excludeFromFilter(book,
                AcctFilter.INACTIVE_ACCOUNTS_FILTER);

        FullAccountList fullAccountList = new FullAccountList(book,
                accountFilter,
                true);

        accountFilter.setFullList(fullAccountList);

        accountList = new AccountSelectList(mdGUI);
        accountList.setAccountFilter(accountFilter);
        accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
        accountList.setAutoSelectChildAccounts(true);
    }

    /**
     * A node contributes its own amount only if dateOfAmt is not after date. That amount is
     * split-adjusted from dateOfAmt to date and then converted from the account's currency into
     * curr at date. Amounts from sub-nodes are added recursively, so a node dated later still
     * passes on its children's amounts.
     */
    private long addAmounts(AmountObj amtObj, CurrencyType curr, int date) {
        long amt = 0;
        if (amtObj.dateOfAmt <= date) {
            amt = amtObj.acct.getCurrencyType().adjustValueForSplitsInt(amtObj.dateOfAmt, amtObj.amt, date);
            amt = CurrencyUtil.convertValue(amt, amtObj.acct.getCurrencyType(), curr, date);
        }

        // now recur on sub-accounts to convert currencies
        for (int i = amtObj.subAmts.size() - 1; i >= 0; --i) {
            amt += addAmounts(amtObj.subAmts.get(i), curr, date);
        }

        return amt;
    }

    // collect all of the subaccounts of an account into a tree so we can sum them
    // as they change but keep currencies converted, following a snapshot of the
    // conversion rates as they change.
    private AmountObj getAccountStructure(Account acct,
            AccountFilter accountFilter,
            HashMap<Account, AmountObj> acctTable)
    {
        // Works depth-first. A sub-account rejected by the filter is left out together with all of
        // its descendants, and every node built is also recorded in acctTable.
        AmountObj amtObj = new AmountObj(acct);
        acctTable.put(acct, amtObj);

        for ( int i = 0; i < acct.getSubAccountCount(); ++i ) {
            Account subAcct = acct.getSubAccount(i);
            if (accountFilter.filter( subAcct )) {
                amtObj.addSubAmt(getAccountStructure(subAcct,
                            accountFilter,
                            acctTable));
            }
        }
        return amtObj;
    }





    ////////////////////////////////////////////////
    // private classes
    ////////////////////////////////////////////////

    // amount object - holds onto a running balance in the currency
    // of the original account so it can be updated in currency conversions
    // as the current rates change during a scan of the transactions
    private class AmountObj {
        private Account acct;
        /**
         * Held in the account's own currency units. It starts at the start balance, dated at the
         * account's creation date.
         */
        private long amt = 0;
        /**
         * The date whose split basis amt is expressed in.
         */
        private int dateOfAmt = 0;
        private ArrayList<AmountObj> subAmts = new ArrayList<AmountObj>();
        private CurrencyType curr;

        AmountObj(Account acct) {
            this.acct = acct;
            curr = acct.getCurrencyType();
            amt = acct.getStartBalance();
            dateOfAmt = acct.getCreationDateInt();
        }

        void applyTxn(AbstractTxn txn, int asOfDate) {
            // The held amount is first moved to asOfDate's split basis, then the transaction's
            // value is adjusted from its own date to the same basis. Doing it in this order keeps
            // every part of amt on one date, so no part is adjusted twice.
            if (dateOfAmt != asOfDate) {
                amt = curr.adjustValueForSplitsInt(dateOfAmt, amt, asOfDate);
            }
            amt += curr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue(), asOfDate);
            dateOfAmt = asOfDate;
        }

        void addSubAmt(AmountObj amtObj) {
            subAmts.add(amtObj);
        }
    }

    /**
     * The two buttons share a ButtonGroup, so selecting one clears the other. getSelectedItem
     * yields the "price" or "value" string stored in the graph settings.
     */
    private class DisplayChooser
    extends JPanel
    {
        private ButtonGroup buttonGroup;
        private JRadioButton priceButton;
        private JRadioButton valueButton;

        DisplayChooser(boolean isPrice) {
            buttonGroup = new ButtonGroup();
            priceButton = new JRadioButton("Price", isPrice);
            valueButton = new JRadioButton("Value", !isPrice);
            buttonGroup.add(priceButton);
            add(priceButton);
            buttonGroup.add(valueButton);
            add(valueButton);
        }

        String getSelectedItem() {
            return (priceButton.isSelected()) ? "price" : "value";
        }

        public boolean isPrice() {
            return priceButton.isSelected();
        }

        public boolean isValue() {
            return valueButton.isSelected();
        }

        public void setIsPrice(boolean val) {
            priceButton.setSelected(val);
        }

        public void setIsValue(boolean val) {
            valueButton.setSelected(val);
        }
        
    }
}
