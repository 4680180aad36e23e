/*
 * Charts net worth over time by summing the balances of the selected balance-sheet accounts at the
 * end of each interval, converted into one chosen currency. setParameters first builds or reuses
 * the config panel, because the panel creates the interval, currency and account controls, and
 * then applies any saved settings to them. generate reads those controls, walks every transaction
 * while keeping a running balance per account in a tree, and records the tree total at each
 * interval point. The settings it used go into a SyncRecord that is attached to the returned
 * GraphSet and to a memorized copy of this generator's spec. It returns null when fewer than two
 * interval points exist.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NetWorthGraph extends GraphGenerator {
    private JComboBox currencyChoice = null;
    private AccountSelectList _accountList;
    private IntervalChooser intervalChoice;

    @Override
    public String getName() {
        return mdGUI.getStr("graph_net_worth");
    }

    @Override
    public void setParameters(SyncRecord settings) {
        // getConfigPanel must run before any control is touched below, since it is what creates
        // them. Each setting is applied only when its key is present, so an absent key leaves that
        // control as it is.
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
        _dateRanger.loadFromParameters(loadedSettings);
        if (loadedSettings.containsKey("group_by")) {
            intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
        }
        // to_curr_id wins when both keys exist. In either branch the combo box changes only if the
        // lookup finds a currency, so an unknown id or symbol keeps the current choice.
        if (loadedSettings.containsKey("to_curr_id")) {
            CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
            String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
            CurrencyType currencyType = this.ctable.getCurrencyByIDString(currIdString);
            if (currencyType != null) {
                currencyChoice.setSelectedItem(currencyType);
            }
        } else if (loadedSettings.containsKey("currency")) {
            // older settings identify the currency by its ticker symbol
            CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
            String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
            CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
            if (currencyType != null) {
                currencyChoice.setSelectedItem(currencyType);
            }
        }
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(this.book, loadedSettings.getStr("accounts", ""), _accountList);
        }
    }

    /**
     * Reuses the panel unless reset is true; a reset rebuilds it with new controls. Rows run
     * date-range choice, start, end, group-by, the optional currency row, and then the account
     * list, which takes all leftover space.
     */
    protected synchronized JPanel getConfigPanel(boolean reset) {
        if (!reset && _configPanel != null) {
            return _configPanel;
        }
        setupConfigPanel(reset);

        intervalChoice = new IntervalChooser(mdGUI, true, 2);
        CurrencyModel currencyModel = new CurrencyModel(this.book.getCurrencies(), CurrencyType.Type.CURRENCY);
        currencyChoice = new JComboBox<CurrencyType>(currencyModel);
        setupAccountSelector();

        int y = 0;
        _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
        _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
        _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
        _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
        _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
        _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
        _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
        _configPanel.add(intervalChoice, GridC.getc(2, y++).field());

        //don't put the currency chooser on the panel if multi-currency is off
        if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
            _configPanel.add(currencyChoice, GridC.getc(2, y++).field());
        }

        _accountList.layoutComponentUI();
        _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0F, 1.0F).fillboth());
        return _configPanel;
    }

    public Object generate() {
        // config collects each setting as it is read, so the saved parameters match what was
        // graphed.
        SyncRecord config = new SyncRecord();
        // just grab the settings
        loadSettingsFromPreferences();
        
        config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

        // store the selected currency
        CurrencyType ctype = (CurrencyType) currencyChoice.getSelectedItem();
        config.put("to_curr_id", ctype.getIDString());

        String title = mdGUI.getStr("graph_net_worth");
        GraphDataSet.resetColors();

        DateRange dateRange = _dateRanger.getDateRange();
        _dateRanger.storeToParameters(config);
        int endDate = dateRange.getEndDateInt();
        int beginDate = dateRange.getStartDateInt();

        // This first pass exists only to find the earliest and latest dates among transactions up
        // to endDate, skipping income and expense accounts. The first and last entries after this
        // sort supply those dates.
        TxnSet acctTxns = book.getTransactionSet().getAllTxns();
        AccountUtil.sortTransactions(acctTxns, 7);

        AccountFilter accountFilter = _accountList.getAccountFilter();
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

        int sz = acctTxns.getSize();
        TxnSet graphTxns = new TxnSet();
        for (int i = 0; i < sz; i++) {
            AbstractTxn txn = acctTxns.getTxnAt(i);
            int txnDate = txn.getDateInt();
            if (txnDate > endDate)
                continue;
            if (txn.getAccount().getAccountType() == Account.AccountType.EXPENSE ||
                    txn.getAccount().getAccountType() == Account.AccountType.INCOME) {
                continue;
            }

            graphTxns.addTxn(txn);
        }

        // With no qualifying transactions, both dates stay 0.
        int maxDate = 0;
        int minDate = 0;
        if (graphTxns.getSize() > 0) {
            minDate = graphTxns.getTxnAt(0).getDateInt();
            maxDate = graphTxns.getTxnAt(graphTxns.getSize() - 1).getDateInt();
        }

        // With all dates selected, the requested range is replaced by the span of the qualifying
        // transactions.
        if (_dateRanger.getAllDatesSelected()) {
            beginDate = minDate;
            endDate = maxDate;
        }

        TimeInterval interval = intervalChoice.getSelectedInterval();
        int firstInterval = getIntervalStart(beginDate, interval);
        int lastInterval = getIntervalEnd(endDate, interval);
        int numIntervals = getNumIntervals(firstInterval, lastInterval, interval);
        int[] intervals = getIntervalPoints(numIntervals, firstInterval, interval);

        // Fewer than two points gives nothing to plot. The error is shown unless dialogs are
        // suppressed, and null is returned.
        if (intervals.length < 2) {
            if (!_suppressMessageDialogs) {
                mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
            }
            return null;
        }
        long[] totals = new long[numIntervals];

        // generate a tree that represents all the account totals
        HashMap<Account, AmountObj> acctTable = new HashMap<Account, AmountObj>();
        // The filter is applied only to subaccounts, so the root always gets a node. A rejected
        // account's whole subtree gets no node, even children that would pass the filter, so their
        // transactions find nothing in acctTable and are ignored.
        AmountObj rootAmt = getAccountStructure(this.book.getRootAccount(), accountFilter, acctTable);


        TxnSet allTxns = book.getTransactionSet().getAllTxns();
        // This second pass walks all transactions under a different sort code from the first pass.
        AccountUtil.sortTransactions(allTxns, 0);
        int numTxns = allTxns.getSize();

        int currInterval = 0;
        for (int i = 0; i < numTxns; i++) {
            AbstractTxn txn = allTxns.getTxn(i);
            int txnDate = txn.getDateInt();

            if (txnDate > endDate) {
                // we are done with this set of data and should
                // fill in the remaining data slots
                break;
            }
            // Before a transaction is applied, every point it falls after is closed off. For
            // points P0 < P1, a transaction dated after P0 but not after P1 first stores totals[0]
            // from the tree, and is then applied as of P1.
            while (currInterval < numIntervals && txnDate > intervals[currInterval]) {
                totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval]);
                currInterval++;
            }

            // Once every point has its total, later transactions cannot change the graph.
            if (currInterval >= numIntervals) {
                // don't need to calculate any more of the data
                break;
            }

            AmountObj amtObj = acctTable.get(txn.getAccount());
            if (amtObj != null) {
                amtObj.applyTxn(txn, intervals[currInterval]);
            }
        }

        // fill in any remaining totals with the current master total
        for (; currInterval < numIntervals; currInterval++) {
            totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval]);
        }

        // now find the min, max, and average
        long minBalance = totals[0];
        long maxBalance = totals[0];
        long totalBal = 0;
        for (int i = 0; i < numIntervals; i++) {
            long tmpVal = totals[i];
            totalBal += tmpVal;
            if (tmpVal < minBalance) {
                minBalance = tmpVal;
            }
            if (tmpVal > maxBalance) {
                maxBalance = tmpVal;
            }
        }
        String minBalStr = mdGUI.getStr("graph_min") + ' ' + ctype.formatSemiFancy(minBalance, _dec);
        String maxBalStr = mdGUI.getStr("graph_max") + ' ' + ctype.formatSemiFancy(maxBalance, _dec);
        String avgBalStr = mdGUI.getStr("graph_avg") + ' ' + ctype.formatSemiFancy((totalBal / numIntervals), _dec);

        GraphSet graphData = new GraphSet(title);
        graphData.addTimeSeries(mdGUI.getStr("graph_net_worth"), new String[]{minBalStr, maxBalStr, avgBalStr}, ctype, null);
        for (int j = 0; j < numIntervals; j++) {
            graphData.addTimeData(getIntervalObj(interval, intervals[j]), totals[j]);
        }

        // The settings become the new defaults only when this run used the default settings.
        if (_isDefaultSettings) {
            saveToDefaultSettings(config);
        }

        // This generator's spec is replaced by a memorized copy that carries exactly the
        // parameters used for this graph.
        ReportSpec newInfo = getInfo().getMemorizedCopy();
        newInfo.setReportParameters(config);
        setInfo(newInfo);
        graphData.setSettings(config);
        return graphData;
    }

    public void goneAway() {
        super.goneAway();
        // Lets the account list release its resources when the generator is dismissed.
        _accountList.cleanUp();
    }

    /**
     * Offers only asset, bank, credit card, investment, liability, loan and security accounts,
     * with inactive accounts excluded. Selecting an account also selects its children.
     */
    private void setupAccountSelector() {
        AccountFilter accountFilter = new AccountFilter("all_accounts");
        accountFilter.addAllowedType(Account.AccountType.ASSET);
        accountFilter.addAllowedType(Account.AccountType.BANK);
        accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
        accountFilter.addAllowedType(Account.AccountType.BANK);
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
        accountFilter.addAllowedType(Account.AccountType.LIABILITY);
        accountFilter.addAllowedType(Account.AccountType.LOAN);
        accountFilter.addAllowedType(Account.AccountType.SECURITY);
        accountFilter.excludeFromFilter(this.book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);

        FullAccountList fullAccountList = new FullAccountList(this.book, accountFilter, true);
        accountFilter.setFullList(fullAccountList);
        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
        _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
        _accountList.setAutoSelectChildAccounts(true);
    }

    /**
     * One tree node per account. amt holds the account's own balance as of dateOfAmt; it starts as
     * the start balance dated at the account's creation date. subAmts holds the nodes of
     * subaccounts that passed the filter.
     */
    private class AmountObj {
        Account acct;
        long amt = 0;
        int dateOfAmt = 0;
        ArrayList<AmountObj> subAmts = new ArrayList<AmountObj>();

        CurrencyType curr;

        AmountObj(Account acct) {
            this.acct = acct;
            curr = acct.getCurrencyType();
            amt = acct.getStartBalance();
            dateOfAmt = acct.getCreationDateInt();
        }

        /**
         * First restates the stored balance from dateOfAmt to asOfDate, then adds the
         * transaction's value restated from its own date to asOfDate. Both terms are then on the
         * same basis before dateOfAmt moves to asOfDate.
         */
        void applyTxn(AbstractTxn txn, int asOfDate) {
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
     * Totals a subtree at a point. A node's own balance counts only when its dateOfAmt is not
     * after the point; it is then restated to that date and converted into curr at that date.
     * Children are added regardless of the parent's date, and the reverse walk order does not
     * change the sum.
     */
    private long addAmounts(AmountObj amtObj, CurrencyType curr, int date) {
        long amt = 0;
        if (amtObj.dateOfAmt <= date) {
            amt = amtObj.acct.getCurrencyType().adjustValueForSplitsInt(amtObj.dateOfAmt, amtObj.amt, date);
            amt = CurrencyUtil.convertValue(amt, amtObj.acct.getCurrencyType(), curr, date);
        }
        for (int i = amtObj.subAmts.size() - 1; i >= 0; i--) {
            amt += addAmounts(amtObj.subAmts.get(i), curr, date);
        }
        return amt;
    }

    /**
     * Builds the tree depth-first and registers each node in acctTable. This lets the transaction
     * loop reach an account's node with a map lookup instead of searching the tree.
     */
    private AmountObj getAccountStructure(Account acct, AccountFilter accountFilter, HashMap<Account, AmountObj> acctTable) {
        AmountObj amtObj = new AmountObj(acct);
        acctTable.put(acct, amtObj);
        for (int i = 0; i < acct.getSubAccountCount(); i++) {
            Account subAcct = acct.getSubAccount(i);
            if (accountFilter.filter(subAcct)) {
                amtObj.addSubAmt(getAccountStructure(subAcct, accountFilter, acctTable));
            }
        }
        return amtObj;
    }
}
