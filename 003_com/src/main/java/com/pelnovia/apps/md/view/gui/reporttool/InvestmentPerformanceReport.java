/*
 * Builds an investment performance report: for each investment account and each of its securities,
 * it shows the opening value, buys, sales, income, closing value, realized gains, return amount,
 * return percentage and annualized return over a chosen date range, then account totals and a
 * grand total. getConfigPanel builds the date and account controls, setParameters loads saved
 * settings into them, and generate reads them back, sorts the matching security transactions and
 * walks them in one pass. That pass keeps running per-security, per-account and grand totals, and
 * emits a row whenever the security or account changes. postProcessResults derives the return
 * figures from those totals and the collected cash flows just before each row is written.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CapitalGainBuy;
import com.zaltaria.pelnovia.model.CapitalGainResult;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.ROICashFlowEntry;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 provides the GUI for generating investment reports
 */
public class InvestmentPerformanceReport extends ReportGenerator {

    /**
     * Account picker limited to investment and security accounts; it is created by
     * setupAccountSelector inside getConfigPanel, so it is null until the panel is built.
     */
    private AccountSelectList _accountList;
    private JCheckBox _zeroBalCheckbox;
    /**
     * One scratch object reused for every transaction: setFieldStatus refills it from each parent
     * transaction, and generate reads its txnType straight after, so the two calls must stay
     * together.
     */
    private final InvestFields _fields = new InvestFields();

    public InvestmentPerformanceReport() {
    }

    /**
     * Also used as the report title in generate.
     */
    public String getName() {
        return mdGUI.getStr("report_invest_perf");
    }

    /**
     * Builds the panel only on first use or when reset is requested, so repeated calls return the
     * same widgets and any selections already made in them. Rows run top to bottom: range choice,
     * start date, end date, zero-balance checkbox, then the account list, which takes all spare
     * space.
     */
    protected synchronized JPanel getConfigPanel(boolean reset) {
        if (reset || configPanel == null) {
            setupConfigPanel(reset);
            setupAccountSelector();
            // build the GUI
            _zeroBalCheckbox = new JCheckBox(mdGUI.getStr("show_zero_bal_accts"), false);
            int y = 0;
            configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(0, y).label());
            configPanel.add(dateRanger.getChoice(), GridC.getc(1, y++).field());
            configPanel.add(dateRanger.getStartLabel(), GridC.getc(0, y).label());
            configPanel.add(dateRanger.getStartField(), GridC.getc(1, y++).field());
            configPanel.add(dateRanger.getEndLabel(), GridC.getc(0, y).label());
            configPanel.add(dateRanger.getEndField(), GridC.getc(1, y++).field());
            configPanel.add(_zeroBalCheckbox, GridC.getc(1, y++).field());
            configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")),
                    GridC.getc(0, y).label());
            _accountList.layoutComponentUI();
            configPanel.add(_accountList.getView(), GridC.getc(1, y).field().wxy(1.0f, 1.0f).fillboth());
        }
        return configPanel;
    }

    public boolean isDefaultLandscape() {
        return true;
    }

    /**
     * getConfigPanel runs first because it creates the checkbox and account list that the loaded
     * settings are written into. The keys read here are the same ones generate stores, so a saved
     * report reopens with its range, zero-balance flag and account selection.
     */
    public void setParameters(SyncRecord settings) {
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        // load the default settings
        final SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
        dateRanger.loadFromParameters(loadedSettings);
        _zeroBalCheckbox.setSelected(loadedSettings.getBoolean("inc_zero_balances", false));
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
        }
    }

    /**
     * The filter admits investment and security account types, and selecting a parent also selects
     * its children, so picking an investment account brings in all of its securities.
     */
    private void setupAccountSelector() {
        AccountFilter accountFilter = new AccountFilter("all_securities");
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
        accountFilter.addAllowedType(Account.AccountType.SECURITY);
        // we take all accounts, this will filter out for the browser
        FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
        accountFilter.setFullList(fullAccountList);
        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
        _accountList.setAutoSelectChildAccounts(true);
    }

    /**
     * Transactions are processed in sorted order while lastAcct and lastSec remember the previous
     * group. A change of investment account flushes the pending security row and the account total
     * and starts a new account header. A change of security alone flushes only the security row. A
     * row is therefore written only when the next group begins, and once more after the loop for
     * the final group.
     */
    public Object generate() {
        // extract the parameters from the UI
        final SyncRecord config = new SyncRecord();
        loadSettingsFromPreferences();
        DateRange dateRange = dateRanger.getDateRange();
        dateRanger.storeToParameters(config);
        AccountFilter accountFilter = _accountList.getAccountFilter();
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
        final boolean includeZeroBals = _zeroBalCheckbox.isSelected();
        config.put("inc_zero_balances", includeZeroBals);
        String startColTitle = _dateFormat.format(dateRange.getStartDateInt());
        String endColTitle = _dateFormat.format(dateRange.getEndDateInt());

        /* create the report */
        Report rpt = new Report(new String[]{
                mdGUI.getStr("sec"),
                startColTitle,
                mdGUI.getStr("table_column_buys"),
                mdGUI.getStr("table_column_sales"),
                mdGUI.getStr("report_incomes"),
                endColTitle,
                mdGUI.getStr("table_column_gains"),
                mdGUI.getStr("table_column_return_period"),
                mdGUI.getStr("table_column_return_rate"),
                mdGUI.getStr("table_column_annual_return")
        });
        rpt.setTitle(getName());
        rpt.setSubTitle(dateRange.format(_dateFormat));
        rpt.setColumnWeight(0, 10);
        rpt.setColumnWeight(1, 5);
        rpt.setColumnWeight(2, 5);
        rpt.setColumnWeight(3, 5);
        rpt.setColumnWeight(4, 5);
        rpt.setColumnWeight(5, 5);
        rpt.setColumnWeight(6, 5);
        rpt.setColumnWeight(7, 5);
        rpt.setColumnWeight(8, 5);
        rpt.setColumnWeight(9, 5);
        setColumnWeightsFromWidths(rpt);
        // Only transactions in security accounts that pass the selected filter, sorted so each
        // security's history is contiguous and in date order.
        final List<AbstractTxn> txns = buildTransactionList(accountFilter);
        Account lastAcct = null;
        Account lastSec = null;
        SecurityResults secResult = new SecurityResults();
        CurrencyType investCurr = book.getCurrencies().getBaseType();
        // Placeholder total used until the first account is seen; it is replaced before any
        // amounts are added to it.
        TotalValues acctTotal = new TotalValues(" ", investCurr, 0, null);
        // Grand total reported in the book's base currency; every account total is converted into
        // it by addToTotal.
        TotalValues grandTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total"), investCurr, 0, null);
        // Buy lots of the current security; rebuilt whenever a new security starts so capital
        // gains are costed against that security's own purchases.
        List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
        // Transactions of the current security dated before the range, held until they are
        // replayed against the buy lots.
        List<SplitTxn> previousSales = new ArrayList<SplitTxn>();
        // The three lists share the same cash-flow entry objects, so each level's return can be
        // computed from its own subset while the grand total sees every flow.
        List<ROICashFlowEntry> securityTimeSeries = new ArrayList<ROICashFlowEntry>();
        List<ROICashFlowEntry> accountTimeSeries = new ArrayList<ROICashFlowEntry>();
        List<ROICashFlowEntry> totalTimeSeries = new ArrayList<ROICashFlowEntry>();
        for (AbstractTxn txn : txns) {
            Account invstAcct = txn.getParentTxn().getAccount();
            // Skips anything whose parent is not held in an investment account or that is not
            // booked to a security account; a null parent account is also skipped.
            if (invstAcct == null || invstAcct.getAccountType() != Account.AccountType.INVESTMENT
                    || txn.getAccount().getAccountType() != Account.AccountType.SECURITY) {
                continue; // investment transactions only
            }
            Account secAcct = txn.getAccount();
            if (!(txn instanceof SplitTxn)) {
                // this is a parent transaction, which means we can ignore it!
                System.err.println("Error: encountered ParentTxn in security: " + txn);
                continue;
            }
            boolean buildNewBuyMap = false;
            // The account check comes before the security check, because a new account always
            // implies a new security and must also flush the account total.
            if (!invstAcct.equals(lastAcct)) {
                // new account!
                if (lastSec != null) {
                    // add last security
                    addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
                    securityTimeSeries.clear();
                }
                if (lastAcct != null) {
                    // add account total row *before* starting detail for next acct
                    if (addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries)) {
                        grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
                    }
                    accountTimeSeries.clear();
                }
                // adding a list account row will allow us to double-click on it and jump to it
                int originalRow = rpt.getRowCount();
                addAccountRow(rpt, invstAcct);
                acctTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total")+invstAcct.getAccountName(),
                        invstAcct.getCurrencyType(), originalRow, invstAcct);
                secResult = new SecurityResults();
                // From here on, values for this account's securities are converted into the
                // account's own currency rather than the base currency.
                investCurr = invstAcct.getCurrencyType();
                acctTotal.getCashBalances(invstAcct, dateRange);
                // Opening and closing values of the first security are added to the account total
                // at once, even before its first in-range transaction.
                getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);
                buildNewBuyMap = true;
            } else if (!secAcct.equals(lastSec)) {
                if (lastSec != null) {
                    // add the last security
                    addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
                    securityTimeSeries.clear();
                }
                secResult = new SecurityResults();
                getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);
                buildNewBuyMap = true;
            }
            if (buildNewBuyMap) {
                buyTxns = InvestUtil.buildBuyTransactionList(secAcct);
                // look for any active lots that have been sold prior to the start of this report
                for (SplitTxn saleTxn : previousSales) {
                    if (secAcct.equals(saleTxn.getAccount())) {
                        InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
                    }
                }
                // Sales of this security dated before the range are queued only after this point, so
                // they are replayed before its first in-range transaction below.
                previousSales.clear();
            }

            final SplitTxn stxn = (SplitTxn) txn;
            final int dateOfTxn = stxn.getDateInt();
            // Transactions after the range are ignored, but lastAcct and lastSec are still updated
            // so the group-change checks stay correct.
            if (!dateRange.containsInt(dateOfTxn)) {
                // at this point, we're doing solely to process
                // previous but still active lots for capital gain purposes
                if (dateOfTxn < dateRange.getStartDateInt()) {
                    previousSales.add(stxn);
                }
                lastAcct = invstAcct;
                lastSec = secAcct;
                continue;
            }
            // Flushes any earlier transactions queued since the lots were built, so they are
            // applied before this in-range transaction is costed.
            for (SplitTxn saleTxn : previousSales) {
                if (secAcct.equals(saleTxn.getAccount())) {
                    InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
                }
            }
            previousSales.clear();
            _fields.setFieldStatus(stxn.getParentTxn());
            // note, the dollarValue is going to be flipped relative to the security value
            long dollarValue = ROICashFlowEntry.getCashFlowAmount(stxn, _fields.txnType, investCurr);
            // Only user cash flows enter the return-on-investment series; income and gains show up
            // there through the closing balance instead.
            if (InvestUtil.isUserCashFlow(_fields.txnType)) {
                // note this is not the capital gain cash flow (income and losses) but for the purposes
                // of calculating ROI - which will include them as it uses the actual output rather than
                // the known cash flow
                ROICashFlowEntry timeSeriesEntry = new ROICashFlowEntry(stxn, _fields.txnType, investCurr, dateRange.getStartDateInt());
                securityTimeSeries.add(timeSeriesEntry);
                accountTimeSeries.add(timeSeriesEntry);
                totalTimeSeries.add(timeSeriesEntry);
            }
            // Because dollarValue has the opposite sign to the security value, subtracting it
            // turns a sale into a positive sales figure. For example, a sale with a dollarValue of
            // −500 adds 500 to sales.
            if (InvestUtil.isSaleTransaction(_fields.txnType)) {
                // if it's a sale transaction, then regardless, sales go down
                secResult.sales -= dollarValue;
                acctTotal.total.sales -= dollarValue;
                // calculate the gain
                long gainThisSale = calculateSaleGain(secAcct, buyTxns, stxn);
                secResult.gains += gainThisSale;
                acctTotal.total.gains += gainThisSale;
            } else if (InvestUtil.isInvestmentIncome(_fields.txnType)) {
                // regardless, income goes down, unless its a reinvest
                if (InvestTxnType.DIVIDEND_REINVEST.equals(_fields.txnType)) {
                    // reinvest goes into both buys and income columns
                    secResult.buys += dollarValue;
                    acctTotal.total.buys += dollarValue;
                    secResult.income += dollarValue;
                    acctTotal.total.income += dollarValue;
                } else {
                    secResult.income -= dollarValue;
                    acctTotal.total.income -= dollarValue;
                }
            } else {
                // all other cases this is a buy
                secResult.buys += dollarValue;
                acctTotal.total.buys += dollarValue;
            }
            lastAcct = invstAcct;
            lastSec = secAcct;
        }
        // add the last security
        if (lastSec != null) {
            addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
        }
        // Checked before the last account total is added, so an empty result shows a message
        // (unless dialogs are suppressed) and returns null instead of a report.
        if (rpt.getRowCount()<=0) {
            if (!_suppressMessageDialogs) {
                mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
            }
            return null;
        }
        // add the last account total
        if (addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries)) {
            grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
        }
        // finally add the total row
        addTotalRow(rpt, dateRange, grandTotal, totalTimeSeries);
        storeReportSettings(config,rpt);
        return rpt;
    }

    /**
     * Values the security just before the range opens and at its end, converting share balances
     * into the account currency at each date. Long.MIN_VALUE marks a balance that the lookup could
     * not supply; such a value is left as the marker and is not added into acctResult, so the
     * account total holds only real values.
     */
    private void getBalances(Account secAcct, DateRange dateRange, CurrencyType investCurr,
                             SecurityResults secResult, SecurityResults acctResult) {
        secResult.periodStartBal = Long.MIN_VALUE;
        secResult.periodEndBal = Long.MIN_VALUE;
        long shares = AccountUtil.getBalanceAsOfDate(book, secAcct, Util.incrementDate(dateRange.getStartDateInt(), 0, 0, -1), false);
        if (shares!=Long.MIN_VALUE) {
            secResult.periodStartBal = CurrencyTable.convertValue(shares, secAcct.getCurrencyType(), investCurr, dateRange.getStartDateInt());
            acctResult.periodStartBal += secResult.periodStartBal;
        }
        shares = AccountUtil.getBalanceAsOfDate(book, secAcct, dateRange.getEndDateInt(), false);
        if (shares!=Long.MIN_VALUE) {
            secResult.periodEndBal = CurrencyTable.convertValue(shares, secAcct.getCurrencyType(), investCurr, dateRange.getEndDateInt());
            acctResult.periodEndBal += secResult.periodEndBal;
        }
    }

    /**
     * The gain is computed with the same buy-lot list that later sales use, so each call changes
     * the lots available to the next sale.
     */
    private static long calculateSaleGain(Account secAcct, List<CapitalGainBuy> buyTxns, SplitTxn stxn) {
        CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, buyTxns, stxn);
        return stxn.getParentAmount() - costBasis.getBasis();
    }

    /**
     * Copies matching transactions while holding the transaction set's lock, so the collection is
     * not iterated while it is being changed; the sort then runs on the private copy without the
     * lock.
     */
    private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter) {
        List<AbstractTxn> txns = new ArrayList<AbstractTxn>();
        TransactionSet txnSet = book.getTransactionSet();
        synchronized (txnSet) {
            for (AbstractTxn txn : txnSet.iterableTxns()) {
                if (txn.getAccount().getAccountType() != Account.AccountType.SECURITY
                        || !accountFilter.filter(txn.getAccount())) {
                    continue;
                }
                txns.add(txn);
            }
        }
        // Order is by account, then date. On the same date, transactions described as "|^Unreal^|"
        // go last. Non-negative values come before negative ones, and within the same sign lower
        // values come first. For example, values 5, −3 and 2 on one day sort as 2, 5, −3.
        Comparator<AbstractTxn> comparator = new Comparator<AbstractTxn>() {
            public int compare(AbstractTxn t1, AbstractTxn t2) {
                int cmp = AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare(t1.getAccount(), t2.getAccount());
                if (cmp != 0) {
                    return cmp;
                }
                cmp = t1.getDateInt() - t2.getDateInt();
                if (cmp != 0) {
                    return cmp;
                }
                // out of any other useful options, move unreal dividends to the end of their group
                // regardless of value - we can have dividends with value from shares sold!
                if ("|^Unreal^|".equals(t1.getDescription())) {
                    return 1;
                }
                if ("|^Unreal^|".equals(t2.getDescription())) {
                    return -1;
                }
                // sort positive (buys) before negative (sales)
                long v1 = t1.getValue();
                long v2 = t2.getValue();
                if ((v1 < 0 && v2 < 0) || (v1 >= 0 && v2 >= 0)) {
                    long diff = t1.getValue() - t2.getValue();
                    if (diff < 0) {
                        return -1;
                    }
                    if (diff > 0) {
                        return 1;
                    }
                    return 0;
                } else if (v1 < 0 && v2 >= 0) {
                    return 1;
                } else if (v1 >= 0 && v2 < 0) {
                    return -1;
                }
                return 0;
            }
        };
        Collections.sort(txns, comparator);
        return txns;
    }

    /**
     * Alignment codes for the ten columns, shared by every data and total row.
     */
    private byte[] getDefaultAlignment() {
        return new byte[]{1, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    }

    /**
     * Grand-total row in the base currency: cash balances are added into the opening and closing
     * values, and its return figures are computed from every cash flow in the report.
     */
    private void addTotalRow(Report rpt, DateRange dateRange, TotalValues grandTotal, List<ROICashFlowEntry> timeSeries) {
        if (grandTotal == null) {
            return;
        }
        CurrencyType baseCurr = grandTotal._toCurr;
        // Computed before the labels are built, because the return columns read fields that
        // postProcessResults fills in.
        postProcessResults(baseCurr, dateRange, timeSeries, grandTotal.total);
        RecordRow row = new RecordRow();
        row.total = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        // add in any cash balances to the start and end
        long startBalance = grandTotal.total.periodStartBal + grandTotal.cashStartBal;
        long endBalance = grandTotal.total.periodEndBal + grandTotal.cashEndBal;
        row.labels = new String[] {
                grandTotal.label, // total row for grand total, account name for account total
                GraphReportUtil.formatBalance(startBalance,
                        baseCurr, dec, true),
                baseCurr.formatFancy(grandTotal.total.buys, dec),
                baseCurr.formatFancy(grandTotal.total.sales, dec),
                baseCurr.formatFancy(grandTotal.total.income, dec),
                GraphReportUtil.formatBalance(endBalance,
                        baseCurr, dec, true),
                baseCurr.formatFancy(grandTotal.total.gains, dec),
                baseCurr.formatFancy(grandTotal.total.returnAmt, dec),
                StringUtils.formatPercentage(grandTotal.total.returnPercent, dec, true),
                GraphReportUtil.formatROI(mdGUI, dec, grandTotal.total.roi),
        };
        row.align = getDefaultAlignment();
        row.style = new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        row.color = getColumnColors(grandTotal.total);
        rpt.addRow(row);
        rpt.addRow(RecordRow.BLANK_ROW);
    }

    /**
     * A column shows red when its value is negative. The annualized-return column is also red when
     * it is NaN, which marks a return that could not be computed.
     */
    private byte[] getColumnColors(SecurityResults total) {
        byte black = 1;
        byte red = 2;
        return new byte[] {
                black, // always black
                (total.periodStartBal<0 ? red : black),
                (total.buys<0 ? red : black),
                (total.sales<0 ? red : black),
                (total.income<0 ? red : black),
                (total.periodEndBal<0 ? red : black),
                (total.gains<0 ? red : black),
                (total.returnAmt<0 ? red : black),
                (total.returnPercent<0 ? red : black),
                ((!Double.isNaN(total.roi) && !(total.roi<0)) ? black : red)
        };
    }

    /**
     * Header row for an investment account; the account reference lets the row be opened from the
     * report.
     */
    private void addAccountRow(Report rpt, Account acct) {
        RecordRow row = new RecordRow();
        row.labels = new String[] {acct.getAccountName()};
        row.style = new byte[] {2};
        row.setReference(acct);
        rpt.addRow(row);
    }

    /**
     * Returns whether the account total was written. When zero balances are hidden and the account
     * has no value, cash or cash flows, it removes every row added since the account header,
     * including the header, and returns false so the caller leaves the grand total unchanged.
     */
    private boolean addAcctTotalRow(Report rpt, DateRange dateRange, boolean includeZeroBals,
                                    TotalValues acctTotal, List<ROICashFlowEntry> timeSeries) {
        if (acctTotal == null) {
            return false;
        }
        CurrencyType investCurr = acctTotal._toCurr;
        if (!includeZeroBals && acctTotal.isZero() && timeSeries.isEmpty()) {
            // nothing to show on this line
            // before returning, remove any current detail rows
            while (rpt.getRowCount()>acctTotal._initialRow) {
                rpt.removeRow(rpt.getRowCount()-1);
            }
            return false;
        }
        postProcessResults(investCurr, dateRange, timeSeries, acctTotal.total);
        // The cash row is placed just above the account total, after all security rows of the
        // account.
        addAcctCashRow(rpt, acctTotal);
        RecordRow row = new RecordRow();
        row.total = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // add in any cash balances to the start and end
        long startBalance = acctTotal.total.periodStartBal + acctTotal.cashStartBal;
        long endBalance = acctTotal.total.periodEndBal + acctTotal.cashEndBal;
        row.labels = new String[] {
                acctTotal.label, // total row for grand total, account name for account total
                GraphReportUtil.formatBalance(startBalance,
                        investCurr, dec, false),
                investCurr.formatSemiFancy(acctTotal.total.buys, dec),
                investCurr.formatSemiFancy(acctTotal.total.sales, dec),
                investCurr.formatSemiFancy(acctTotal.total.income, dec),
                GraphReportUtil.formatBalance(endBalance,
                        investCurr, dec, false),
                investCurr.formatSemiFancy(acctTotal.total.gains, dec),
                investCurr.formatSemiFancy(acctTotal.total.returnAmt, dec),
                StringUtils.formatPercentage(acctTotal.total.returnPercent, dec, true),
                GraphReportUtil.formatROI(mdGUI, dec, acctTotal.total.roi),
        };
        row.align = getDefaultAlignment();
        row.color = getColumnColors(acctTotal.total);
        row.setReference(acctTotal._account);
        rpt.addRow(row);
        rpt.addRow(RecordRow.BLANK_ROW);
        return true;
    }

    /**
     * Written only when at least one of the cash balances is a real non-zero value; it fills just
     * the opening and closing columns.
     */
    private void addAcctCashRow(Report rpt, TotalValues acctTotal) {
        if (isZeroBalance(acctTotal.cashStartBal) && isZeroBalance(acctTotal.cashEndBal)) {
            return;
        }
        RecordRow row = new RecordRow();
        row.labels = new String[] {
                "   "+mdGUI.getStr("cash"),
                GraphReportUtil.formatBalance(acctTotal.cashStartBal,
                        acctTotal._toCurr, dec, false), null, null, null,
                GraphReportUtil.formatBalance(acctTotal.cashEndBal,
                        acctTotal._toCurr, dec, false), null, null, null, null
        };
        row.align = getDefaultAlignment();
        row.color = new byte[]{ 1,
                (acctTotal.cashStartBal<0 ? (byte) 2 : (byte) 1),
                1, 1, 1,
                (acctTotal.cashEndBal<0 ? (byte) 2 : (byte) 1),
                1, 1, 1, 1};
        row.setReference(acctTotal._account);
        rpt.addRow(row);
    }

    /**
     * Returns false without adding a row when zero balances are hidden and the security had no
     * value, activity or cash flows in the range.
     */
    private boolean addSecurityRow(Report rpt, Account sec, DateRange dateRange, boolean includeZeroBals,
                                final List<ROICashFlowEntry> timeSeries, final SecurityResults results) {
        if (!includeZeroBals && results.isZero() && timeSeries.isEmpty()) {
            return false;
        }
        // Uses the parent investment account's currency, matching the currency the loop converted
        // this security's amounts into.
        CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
        postProcessResults(investCurr, dateRange, timeSeries, results);
        RecordRow row = new RecordRow();
        row.labels = new String[] {
                "   "+sec.getIndentedName(),
                GraphReportUtil.formatBalance(results.periodStartBal,
                        investCurr, dec, false),
                investCurr.formatSemiFancy(results.buys, dec),
                investCurr.formatSemiFancy(results.sales, dec),
                investCurr.formatSemiFancy(results.income, dec),
                GraphReportUtil.formatBalance(results.periodEndBal,
                        investCurr, dec, false),
                investCurr.formatSemiFancy(results.gains, dec),
                investCurr.formatSemiFancy(results.returnAmt, dec),
                StringUtils.formatPercentage(results.returnPercent, dec, true),
                GraphReportUtil.formatROI(mdGUI, dec, results.roi),
        };
        row.align = getDefaultAlignment();
        row.color = getColumnColors(results);
        row.setReference(sec);
        rpt.addRow(row);
        return true;
    }

    /**
     * The return amount is closing value plus sales plus income, minus opening value plus buys; a
     * missing balance counts as zero. For example, opening 1,000, buys 500, sales 200, income 50
     * and closing 1,400 give 1,650 − 1,500 = 150, and a percentage of 150 / 1,500 = 0.1.
     */
    private void postProcessResults(CurrencyType investCurr, DateRange dateRange, final List<ROICashFlowEntry> timeSeries, final SecurityResults results) {
        long startBalance = results.periodStartBal==Long.MIN_VALUE ? 0 : results.periodStartBal;
        long endBalance = results.periodEndBal==Long.MIN_VALUE ? 0 : results.periodEndBal;
        results.returnAmt = (endBalance + results.sales + results.income) - (startBalance + results.buys);
        long divisor = startBalance+results.buys;
        // With nothing invested, the percentage would divide by zero, so it is reported as 0.
        if (divisor==0) {
            results.returnPercent = 0;
        } else {
            results.returnPercent = roundPercent(investCurr.getDoubleValue(results.returnAmt)
                    / investCurr.getDoubleValue(divisor));
        }
        // Sorting and the added entries below change the caller's list. Setting the start date
        // changes entries that are shared with the account and total lists, so the last level to
        // process them sets their final start date.
        Collections.sort(timeSeries);
        int firstDate = dateRange.getStartDateInt();
        if (timeSeries.size()>0) {
            // adjust the start date as needed
            firstDate = timeSeries.get(0).getDateInt();
        }
        int roiStartDate = InvestUtil.recomputeStartDate(timeSeries, firstDate);
        // Without a closing value there is no end point for the rate calculation, so the
        // annualized return is NaN; this is checked only after the start date is recomputed.
        if (results.periodEndBal==Long.MIN_VALUE) {
            results.roi = Double.NaN; // no end balance available
            return;
        }
        if (results.periodStartBal != Long.MIN_VALUE) {
            // The opening value is entered as a cash flow on the range start date, at the front of
            // the series.
            timeSeries.add(0, new ROICashFlowEntry(dateRange.getStartDateInt(), results.periodStartBal, investCurr, roiStartDate));
        }
        if (results.periodEndBal!=0) {
            // we only set this for completeness since we depend
            // on a balance of ZERO as part of the ROI computation
            timeSeries.add(new ROICashFlowEntry(dateRange.getEndDateInt(), -results.periodEndBal, investCurr, roiStartDate));
        }
        // ensure all entries have the same start date
        for (ROICashFlowEntry entry : timeSeries) {
            entry.setStartDate(roiStartDate);
        }
        // The starting guess for the rate search takes the sign of the return amount, so losses
        // start from −10% and gains from +10%.
        double seed = results.returnAmt<0 ? -0.1 : 0.1;
        double rawRoi = InvestUtil.computeROI(timeSeries, seed);
        if (Double.isNaN(rawRoi)) {
            results.roi = rawRoi;
        } else {
            results.roi = roundPercent(rawRoi);
        }
    }

    /**
     * Rounds to four decimal places, for example 0.123456 to 0.1235.
     */
    private static double roundPercent(double percent) {
        return (double)Math.round(percent * 10000) / 10000;
    }

    /**
     * Treats the Long.MIN_VALUE "no balance" marker the same as zero.
     */
    private static boolean isZeroBalance(long balance) {
        return balance==0 || balance==Long.MIN_VALUE;
    }

    /**
     * This class is used for holding the subtotal/grand totals for the report.
     */
    private class TotalValues {
        /**
         * Text of the total row: the "total" label plus the account name for an account, or the
         * plain total label for the grand total.
         */
        final String label;
        final SecurityResults total;
        private final CurrencyType _toCurr;
        private final Account _account; // saved so methods can be called
        /**
         * Row index at which this total's rows start; addAcctTotalRow trims the report back to it
         * when the account is suppressed.
         */
        private final int _initialRow; // we'll remove detail lines if an total has no details
        private long cashStartBal = 0;
        private long cashEndBal = 0;

        TotalValues(String text, CurrencyType outputCurrency, int row, Account account) {
            label = text;
            total = new SecurityResults();
            _toCurr = outputCurrency;
            _account = account;
            _initialRow = row;
        }

        /**
         * Loads the cash balances of the investment account at the start and end of the date range
         */
        void getCashBalances(Account investAccount, DateRange dateRange) {
            // Cash balance as of just before the range. When no balance is found and the account
            // was created within the range, the user's opening balance is used instead, so the
            // account's starting cash is still shown.
            cashStartBal = AccountUtil.getBalanceAsOfDate(book, investAccount, Util.incrementDate(dateRange.getStartDateInt(), 0, 0, -1), false);
            // handle start of time correctly!
            if (cashStartBal==Long.MIN_VALUE && dateRange.containsInt(investAccount.getCreationDateInt())) {
                cashStartBal = investAccount.getUserStartBalance();
            }
            cashEndBal = AccountUtil.getBalanceAsOfDate(book, investAccount, dateRange.getEndDateInt(), false);
        }

        /**
         * True only when the security totals and both cash balances are zero or missing; the
         * return fields are not checked.
         */
        boolean isZero() {
            return total.isZero()
                    && isZeroBalance(cashStartBal)
                    && isZeroBalance(cashEndBal);

        }

        /**
         * Adds a subtotal into this total, converting each amount from the subtotal's currency at
         * the given date (the range end in generate). Balances equal to the missing-value marker
         * are skipped so the marker is never summed. Return fields are not added because they are
         * recomputed from the combined figures.
         */
        void addToTotal(TotalValues subtotal, int date) {
            CurrencyType fromCurr = subtotal._toCurr;
            SecurityResults amount = subtotal.total;
            if (!isZeroBalance(amount.periodStartBal)) {
                total.periodStartBal += CurrencyUtil.convertValue(amount.periodStartBal, fromCurr, _toCurr, date);
            }
            if (!isZeroBalance(amount.periodEndBal)) {
                total.periodEndBal += CurrencyUtil.convertValue(amount.periodEndBal, fromCurr, _toCurr, date);
            }
            if (!isZeroBalance(subtotal.cashStartBal)) {
                cashStartBal += CurrencyUtil.convertValue(subtotal.cashStartBal, fromCurr, _toCurr, date);
            }
            if (!isZeroBalance(subtotal.cashEndBal)) {
                cashEndBal += CurrencyUtil.convertValue(subtotal.cashEndBal, fromCurr, _toCurr, date);
            }
            total.buys     += CurrencyUtil.convertValue(amount.buys, fromCurr, _toCurr, date);
            total.sales    += CurrencyUtil.convertValue(amount.sales, fromCurr, _toCurr, date);
            total.income   += CurrencyUtil.convertValue(amount.income, fromCurr, _toCurr, date);
            total.gains    += CurrencyUtil.convertValue(amount.gains, fromCurr, _toCurr, date);
        }
    }

    /**
     * contains measures on the security within the window of the date range
     */
    private class SecurityResults {
        /**
         * Opening and closing values hold Long.MIN_VALUE when no balance is available; the other
         * amounts start at zero.
         */
        long periodStartBal;
        long periodEndBal;
        long buys;
        long sales;
        long income;
        long gains;
        /**
         * returnAmt, returnPercent and roi are derived fields, set only by postProcessResults.
         */
        long returnAmt;
        double returnPercent;
        double roi;

        /**
         * Decides whether a security or account row can be hidden; derived return fields are
         * ignored, and a missing balance counts as zero.
         */
        boolean isZero() {
            return isZeroBalance(periodStartBal) &&
                    isZeroBalance(periodEndBal)
                    && buys==0 && sales==0 && income==0 && gains==0
                    ;
        }
    }
}
