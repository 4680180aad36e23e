/*
 * Builds an investment performance report with one row per security, a cash row and a total row
 * per investment account, and a grand total row, each showing start and end value, buys, sales,
 * income, gains, return amount, return percent and annualized ROI for the chosen date range.
 * generate() sorts the filtered security transactions and walks them in order. It writes a
 * security row whenever the security changes and an account total row whenever the investment
 * account changes, accumulating into SecurityResults and TotalValues as it goes.
 * postProcessResults derives the return figures from each level's cash-flow series just before
 * that row is written. generate reads the widgets that getConfigPanel creates, and setParameters
 * calls getConfigPanel itself before filling them.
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

public class InvestmentPerformanceReport extends ReportGenerator {
  private AccountSelectList _accountList;
  private JCheckBox _zeroBalCheckbox;

  /**
   * Reused for every transaction: setFieldStatus is called on each in-range transaction's parent
   * just before txnType is read, so txnType always reflects the transaction being processed.
   */
  private final InvestFields _fields = new InvestFields();

  @Override
  public String getName() {
    return mdGUI.getStr("report_invest_perf");
  }

  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // The cached panel is returned unless a reset is requested, so the checkbox and account
    // selector built below are replaced only when the panel is rebuilt.
    if (reset == false && _configPanel != null) return _configPanel;
    setupConfigPanel(reset);
    setupAccountSelector();

    // Unchecked by default; setParameters later sets it from the "inc_zero_balances" setting.
    _zeroBalCheckbox = new JCheckBox(mdGUI.getStr("show_zero_bal_accts"), false);

    // Each label goes in column 0 and its field in column 1, with y advancing per row; the
    // checkbox has no label, and the account list on the last row takes all spare space through
    // its weights and fillboth.
    int y = 0;
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getChoice(), GridC.getc(1, y++).field());
    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getStartField(), GridC.getc(1, y++).field());
    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(1, y++).field());
    _configPanel.add(_zeroBalCheckbox, GridC.getc(1, y++).field());

    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(0, y).label());
    _accountList.layoutComponentUI();
    _configPanel
        .add(_accountList.getView(), GridC.getc(1, y).field().wxy(1.0f, 1.0f).fillboth());

    return _configPanel;
  }

  /**
   * is this report best viewed in landscape mode or in portrait mode?
   */
  @Override
  public boolean isDefaultLandscape() {
    return true;
  }

  @Override
  public void setParameters(SyncRecord settings) {
    // The panel must exist, and be rebuilt on reset, before the settings are pushed into its
    // widgets below.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);

    _dateRanger.loadFromParameters(settings);
    _zeroBalCheckbox.setSelected(settings.getBoolean("inc_zero_balances", false));
    // Without an "accounts" key the selector keeps whatever selection it already has.
    if (settings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList);
    }
  }

  private void setupAccountSelector() {
    // The filter admits only investment and security accounts, and the full list built from it is
    // handed back to the filter before the selector uses it.
    AccountFilter accountFilter = new AccountFilter("all_securities");
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);

    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setAutoSelectChildAccounts(true);
  }

  /** MD calls this method to generate the report. Return null upon error. */
  @Override
  public Object generate() {
    // Collects the settings used for this run so storeReportSettings can save them with the
    // finished report.
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();

    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    boolean includeZeroBals = _zeroBalCheckbox.isSelected();
    config.put("inc_zero_balances", includeZeroBals);

    // The start and end balance columns are titled with the formatted range dates rather than
    // fixed captions.
    String startColTitle = _dateFormat.format(dateRange.getStartDateInt());
    String endColTitle = _dateFormat.format(dateRange.getEndDateInt());

    final Report rpt =
        new Report(new String[] {mdGUI.getStr("sec"), startColTitle, mdGUI.getStr("table_column_buys"),
            mdGUI.getStr("table_column_sales"), mdGUI.getStr("report_incomes"), endColTitle,
            mdGUI.getStr("table_column_gains"), mdGUI.getStr("table_column_return_period"),
            mdGUI.getStr("table_column_return_rate"), mdGUI.getStr("table_column_annual_return")});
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

    // The loop below ends a group whenever the investment account or security changes, so it
    // relies on this sort keeping each account's and each security's transactions together.
    List<AbstractTxn> txns = buildTransactionList(accountFilter);

    // Null means no group has been started yet, so the first qualifying transaction opens an
    // account without flushing anything.
    Account lastAcct = null;
    Account lastSec = null;
    SecurityResults secResult = new SecurityResults();
    CurrencyType investCurr = book.getCurrencies().getBaseType();
    // A placeholder that is replaced as soon as the first investment account is seen; the grand
    // total stays in the book's base currency.
    TotalValues acctTotal = new TotalValues(" ", investCurr, 0, null);
    TotalValues grandTotal =
        new TotalValues(UiUtil.getLabelText(mdGUI, "total"), investCurr, 0, null);
    // buyTxns holds the buy lots of the current security and previousSales buffers its
    // transactions dated before the range; one ROICashFlowEntry is added to all three time series,
    // so the series share entry objects.
    List<CapitalGainBuy> buyTxns = new ArrayList<>();
    List<SplitTxn> previousSales = new ArrayList<>();
    List<ROICashFlowEntry> securityTimeSeries = new ArrayList<>();
    List<ROICashFlowEntry> accountTimeSeries = new ArrayList<>();
    List<ROICashFlowEntry> totalTimeSeries = new ArrayList<>();

    for (AbstractTxn txn : txns) {
      Account invstAcct = txn.getParentTxn().getAccount();
      // Only splits that sit in a security and whose parent transaction belongs to an investment
      // account contribute.
      if (invstAcct == null || invstAcct.getAccountType() != Account.AccountType.INVESTMENT) continue;
      if (txn.getAccount().getAccountType() != Account.AccountType.SECURITY)
        continue;

      Account secAcct = txn.getAccount();
      // The amounts below are read from split transactions; anything else is logged and skipped.
      if (!(txn instanceof SplitTxn)) {
        System.err.println("Error: encountered ParentTxn in security: " + txn);
        continue;
      }

      // if we get here, we are really working on a security txn, buildup the SecurityTotal object
      // with data
      boolean buildNewBuyMap = false;

      // If we're in a different inv account
      if (!(invstAcct.equals(lastAcct))) {
        // print out the previous security
        if (lastSec != null) {
          // The pending security row is written before the account total so it appears above that
          // total.
          addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
          securityTimeSeries.clear();
        }
        // Then print the acct total row
        if (lastAcct != null) {
          // An account total is merged into the grand total only when its row was kept, so
          // accounts removed as empty add nothing; conversion uses the range end date.
          if (addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries)) {
            grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
          }
          accountTimeSeries.clear();
        }
        // then, start it all over again
        int originalRow = rpt.getRowCount();
        addAccountRow(rpt, invstAcct);

        acctTotal = new TotalValues(
            UiUtil.getLabelText(mdGUI, "total") + invstAcct.getAccountName(),
            invstAcct.getCurrencyType(), originalRow, invstAcct);

        secResult = new SecurityResults();
        // From here on, security balances and cash flows of this account are converted into the
        // account's currency.
        investCurr = invstAcct.getCurrencyType();
        // Cash balances are read once per investment account, when the account is opened.
        acctTotal.getCashBalances(invstAcct, dateRange);
        // Besides filling secResult, this adds the security's start and end values into the
        // account total.
        getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);

        buildNewBuyMap = true;
      } else if (!(secAcct.equals(lastSec))) {
        // just switched securities
        if (lastSec != null) {
          // Same investment account, new security: only the security row is flushed, and the
          // account keeps accumulating.
          addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
          securityTimeSeries.clear();
        }
        secResult = new SecurityResults();
        // Adds the new security's balances to the current account total as well.
        getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);

        buildNewBuyMap = true;
      }

      // The buy lots are rebuilt for each new security. Sales dated before the range are replayed
      // against them before the first in-range transaction, so lots those sales consumed are gone
      // before in-range sales compute their cost basis.
      if (buildNewBuyMap) {
        // Build /rebuild the buy list. We do this when we change securities or accounts
        buyTxns = InvestUtil.buildBuyTransactionList(secAcct);
        // Buffered transactions left from a different security fail this account check and are
        // discarded by the clear below.
        for (SplitTxn saleTxn : previousSales) {
          if (secAcct.equals(saleTxn.getAccount())) {
            InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
          }
        }
        previousSales.clear();
      }

      SplitTxn stxn = (SplitTxn) txn;
      int dateOfTxn = stxn.getDateInt();
      // Transactions before the range are only buffered for cost basis and never counted as cash
      // flows; those after the range are dropped, yet both still update lastAcct and lastSec so
      // group changes are detected.
      if (!dateRange.containsInt(dateOfTxn)) {
        if (dateOfTxn < dateRange.getStartDateInt()) {
          // earlier transactions are applied to the buy list later so that they affect the cost
          // basis of sales in the date range, but they are not counted as cash flows
          previousSales.add(stxn);
        }
        lastAcct = invstAcct; // keep track of when we switch accts or sec
        lastSec = secAcct;
        continue;
      }
      // The first in-range transaction of a security replays the buffered earlier ones against the
      // lots before any in-range sale computes its basis.
      for (SplitTxn saleTxn : previousSales) {
        if (secAcct.equals(saleTxn.getAccount())) {
          InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
        }
      }
      previousSales.clear();
      _fields.setFieldStatus(stxn.getParentTxn());

      // Sales and ordinary income add dollarValue with its sign reversed, while buys and
      // reinvested dividends add it as is.
      long dollarValue = ROICashFlowEntry.getCashFlowAmount(stxn, _fields.txnType, investCurr);
      // Only transactions that InvestUtil treats as user cash flows enter the ROI series; the same
      // entry goes into the security, account and grand-total series.
      if (InvestUtil.isUserCashFlow(_fields.txnType)) {
        ROICashFlowEntry timeSeriesEntry =
            new ROICashFlowEntry(stxn, _fields.txnType, investCurr, dateRange.getStartDateInt());
        securityTimeSeries.add(timeSeriesEntry);
        accountTimeSeries.add(timeSeriesEntry);
        totalTimeSeries.add(timeSeriesEntry);
      }
      // Gain for each sale is its proceeds minus the basis taken from the current lot list; see
      // calculateSaleGain.
      if (InvestUtil.isSaleTransaction(_fields.txnType)) {
        secResult.sales -= dollarValue;
        acctTotal.total.sales -= dollarValue;
        long gainThisSale = calculateSaleGain(secAcct, buyTxns, stxn);
        secResult.gains += gainThisSale;
        acctTotal.total.gains += gainThisSale;
      } else if (InvestUtil.isInvestmentIncome(_fields.txnType)) {
        // for income we may have to deal with reinvests & account for cost basis
        if (InvestTxnType.DIVIDEND_REINVEST.equals(_fields.txnType)) {
          // treat as a dividend followed by immediate purchase
          secResult.buys += dollarValue;
          // Adding the same amount to buys and to income makes it cancel in returnAmt, so a
          // reinvested dividend shows up in the return only through the end balance.
          acctTotal.total.buys += dollarValue;
          secResult.income += dollarValue;
          acctTotal.total.income += dollarValue;
        } else {
          secResult.income -= dollarValue;
          acctTotal.total.income -= dollarValue;
        }
      } else {
        // Every type that is neither a sale nor investment income is counted as a buy.
        secResult.buys += dollarValue;
        acctTotal.total.buys += dollarValue;
      }

      lastAcct = invstAcct; // keep track of when we switch accts or sec
      lastSec = secAcct;
    }

    // The last security has no following change to trigger its row, so it is flushed here.
    if (lastSec != null) {
      addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
    }

    // Each opened account adds a header row, so the count is zero only when no qualifying security
    // transaction was found.
    if (rpt.getRowCount() <= 0) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }

    // The last account total is added only after the empty check, then the grand total uses the
    // series of every user cash flow in the report.
    if (addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries)) {
      grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
    }
    addTotalRow(rpt, dateRange, grandTotal, totalTimeSeries);

    storeReportSettings(config, rpt);

    return rpt;
  }

  /**
   * Long.MIN_VALUE marks "no balance found"; account totals are incremented only when a value
   * exists, so the marker never leaks into them.
   */
  private void getBalances(Account secAcct, DateRange dateRange, CurrencyType investCurr,
      SecurityResults secResult, SecurityResults acctResult) {
    secResult.periodStartBal = Long.MIN_VALUE;
    secResult.periodEndBal = Long.MIN_VALUE;

    // The start value is the balance as of a date stepped back from the range start, converted at
    // the start date; the end value is converted at the end date.
    long shares = AccountUtil.getBalanceAsOfDate(book, secAcct,
        Util.incrementDate(dateRange.getStartDateInt(), 0, 0, -1), false);
    if (shares != Long.MIN_VALUE) {
      secResult.periodStartBal =
          CurrencyTable.convertValue(shares, secAcct.getCurrencyType(), investCurr,
              dateRange.getStartDateInt());
      acctResult.periodStartBal += secResult.periodStartBal;
    }

    shares = AccountUtil.getBalanceAsOfDate(book, secAcct, dateRange.getEndDateInt(), false);
    if (shares != Long.MIN_VALUE) {
      secResult.periodEndBal =
          CurrencyTable.convertValue(shares, secAcct.getCurrencyType(), investCurr,
              dateRange.getEndDateInt());
      acctResult.periodEndBal += secResult.periodEndBal;
    }
  }

  /**
   * Example: proceeds of 1500 against a basis of 1000 give a gain of 500; the lot list passed in
   * is the one also used for the replayed earlier transactions.
   */
  private static long calculateSaleGain(Account secAcct, List<CapitalGainBuy> buyTxns,
      SplitTxn stxn) {
    CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, buyTxns, stxn);
    return stxn.getParentAmount() - costBasis.getBasis();
  }

  private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter) {
    // first get all security transactions accepted by the filter
    List<AbstractTxn> txns = new ArrayList<>();
    TransactionSet txnSet = book.getTransactionSet();
    // Iteration holds the transaction set's monitor so it is not interleaved with other code
    // synchronizing on the same set.
    synchronized (txnSet) {
      for (AbstractTxn txn : txnSet.iterableTxns()) {
        if (txn.getAccount().getAccountType() != Account.AccountType.SECURITY)
          continue;
        if (!accountFilter.filter(txn.getAccount()))
          continue;
        txns.add(txn);
      }


    }
    // then sort them
    Comparator<AbstractTxn> comparator = new CapitalGainsReport.TxnSortComparator();
    // Sorted with the capital gains report's comparator, which fixes the order generate walks.
    Collections.sort(txns, comparator);
    return txns;
  }

  private byte[] getDefaultAlignment() {
    // The first column uses a different alignment code from the nine value columns.
    return new byte[] {1, 2, 2, 2, 2, 2, 2, 2, 2, 2};

  }

  private void addTotalRow(Report report, DateRange dateRange, TotalValues grandTotal,
      List<ROICashFlowEntry> timeSeries) {
    if (grandTotal == null)
      return;
    // The grand total formats with formatFancy and passes true to formatBalance, unlike the
    // account and security rows.
    final CurrencyType baseCurr = grandTotal._toCurr;
    postProcessResults(baseCurr, dateRange, timeSeries, grandTotal.total);

    final RecordRow row = new RecordRow();

    row.total = new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    // The displayed balances include cash, while the return figures computed just above use only
    // the security values in total.
    long startBalance = grandTotal.total.periodStartBal + grandTotal.cashStartBal;
    long endBalance = grandTotal.total.periodEndBal + grandTotal.cashEndBal;
    row.labels = new String[] {grandTotal.label,
        GraphReportUtil.formatBalance(startBalance, baseCurr, _dec, true),
        baseCurr.formatFancy(grandTotal.total.buys, _dec),
        baseCurr.formatFancy(grandTotal.total.sales, _dec),
        baseCurr.formatFancy(grandTotal.total.income, _dec),
        GraphReportUtil.formatBalance(endBalance, baseCurr, _dec, true),
        baseCurr.formatFancy(grandTotal.total.gains, _dec),
        baseCurr.formatFancy(grandTotal.total.returnAmt, _dec),
        StringUtils.formatPercentage(grandTotal.total.returnPercent, _dec, true),
        GraphReportUtil.formatROI(mdGUI, _dec, grandTotal.total.roi)};

    row.align = getDefaultAlignment();
    row.style = new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    row.color = getColumnColors(grandTotal.total);
    report.addRow(row);
    // A blank row separates the grand total from what follows.
    report.addRow(RecordRow.BLANK_ROW);
  }

  /**
   * A value column turns red when negative; the ROI column also turns red when ROI is NaN, and a
   * Long.MIN_VALUE balance counts as negative.
   */
  private byte[] getColumnColors(SecurityResults total) {
    byte black = 1;
    byte red = 2;
    return new byte[] {black,
        total.periodStartBal < 0 ? red : black,
        total.buys < 0 ? red : black,
        total.sales < 0 ? red : black,
        total.income < 0 ? red : black,
        total.periodEndBal < 0 ? red : black,
        total.gains < 0 ? red : black,
        total.returnAmt < 0 ? red : black,
        total.returnPercent < 0 ? red : black,
        !Double.isNaN(total.roi) && !(total.roi < 0) ? black : red};
  }

  /**
   * The header row holds only the account name and references the account.
   */
  private void addAccountRow(Report report, Account acct) {
    final RecordRow row = new RecordRow();
    row.labels = new String[] {acct.getAccountName()};
    row.style = new byte[] {2};
    row.reference = acct;
    report.addRow(row);
  }

  /**
   * Adds the cash row and the total row for an account, or removes the account's rows if there is
   * nothing to show.
   * 
   * @return true if the account total row was added
   */
  private boolean addAcctTotalRow(Report report, DateRange dateRange, boolean includeZeroBals,
      TotalValues acctTotal, List<ROICashFlowEntry> timeSeries) {

    if (acctTotal == null)
      return false;
    CurrencyType investCurr = acctTotal._toCurr;
    // The account is dropped only when it has no balances, no activity and no user cash flows,
    // unless zero balances were requested.
    if (!includeZeroBals && acctTotal.isZero() && timeSeries.isEmpty()) {
      // if I can not print it, remove the account row
      // assume anything after what was there before should be removed
      while (report.getRowCount() > acctTotal._initialRow) {
        // Example: a header recorded at row 5 and two security rows leave a count of 8, so rows 7,
        // 6 and 5 are removed and the count returns to 5.
        report.removeRow(report.getRowCount() - 1);
      }
      return false;
    }
    postProcessResults(investCurr, dateRange, timeSeries, acctTotal.total);
    // The cash row, if any, is placed directly above the account total row.
    addAcctCashRow(report, acctTotal);

    final RecordRow row = new RecordRow();

    row.total = new byte[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    // As with the grand total, cash is added to the displayed balances but not to the return
    // calculation.
    long startBalance = acctTotal.total.periodStartBal + acctTotal.cashStartBal;
    long endBalance = acctTotal.total.periodEndBal + acctTotal.cashEndBal;
    row.labels = new String[] {acctTotal.label,
        GraphReportUtil.formatBalance(startBalance, investCurr, _dec, false),
        investCurr.formatSemiFancy(acctTotal.total.buys, _dec),
        investCurr.formatSemiFancy(acctTotal.total.sales, _dec),
        investCurr.formatSemiFancy(acctTotal.total.income, _dec),
        GraphReportUtil.formatBalance(endBalance, investCurr, _dec, false),
        investCurr.formatSemiFancy(acctTotal.total.gains, _dec),
        investCurr.formatSemiFancy(acctTotal.total.returnAmt, _dec),
        StringUtils.formatPercentage(acctTotal.total.returnPercent, _dec, true),
        GraphReportUtil.formatROI(mdGUI, _dec, acctTotal.total.roi)};

    row.align = getDefaultAlignment();
    row.color = getColumnColors(acctTotal.total);
    row.reference = acctTotal._account;
    report.addRow(row);
    report.addRow(RecordRow.BLANK_ROW);
    return true;
  }

  private void addAcctCashRow(Report report, TotalValues acctTotal) {
    // Zero or missing cash at both ends means no cash row is written.
    if (isZeroBalance(acctTotal.cashStartBal) && isZeroBalance(acctTotal.cashEndBal))
      return;

    // insert row with start and end cash balance

    final RecordRow row = new RecordRow();
    // Only the start and end balance columns are filled; the other cells are null.
    row.labels =
        new String[] {"   " + mdGUI.getStr("cash"),
            GraphReportUtil.formatBalance(acctTotal.cashStartBal, acctTotal._toCurr, _dec, false),
            null, null, null,
            GraphReportUtil.formatBalance(acctTotal.cashEndBal, acctTotal._toCurr, _dec, false),
            null, null, null, null};

    row.align = getDefaultAlignment();
    // Only the two balance cells can turn red, when negative.
    row.color = new byte[] {1,
        acctTotal.cashStartBal < 0 ? (byte) 2 : (byte) 1, 1,
        1, 1,
        acctTotal.cashEndBal < 0 ? (byte) 2 : (byte) 1, 1,
        1, 1, 1};

    row.reference = acctTotal._account;
    report.addRow(row);
  }

  /**
   * add the row for a single security
   * 
   * @param report report to be updated
   * @return true if the row was added
   */
  private boolean addSecurityRow(Report report, Account sec, DateRange dateRange,
      boolean includeZeroBals, List<ROICashFlowEntry> timeSeries, SecurityResults results) {
    // A security with no balances, no activity and no cash flows in the range is omitted unless
    // zero balances were requested.
    if (!includeZeroBals && results.isZero() && timeSeries.isEmpty())
      return false;

    // Uses the parent account's currency, the same currency its values were accumulated in.
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    postProcessResults(investCurr, dateRange, timeSeries, results);
    RecordRow row = new RecordRow();
    row.labels = new String[] {"   " + sec.getIndentedName(),
        GraphReportUtil.formatBalance(results.periodStartBal, investCurr, _dec, false),
        investCurr.formatSemiFancy(results.buys, _dec),
        investCurr.formatSemiFancy(results.sales, _dec),
        investCurr.formatSemiFancy(results.income, _dec),
        GraphReportUtil.formatBalance(results.periodEndBal, investCurr, _dec, false),
        investCurr.formatSemiFancy(results.gains, _dec),
        investCurr.formatSemiFancy(results.returnAmt, _dec),
        StringUtils.formatPercentage(results.returnPercent, _dec, true),
        GraphReportUtil.formatROI(mdGUI, _dec, results.roi)};

    row.align = getDefaultAlignment();

    row.color = getColumnColors(results);
    row.reference = sec;
    report.addRow(row);
    return true;
  }

  private void postProcessResults(CurrencyType investCurr, DateRange dateRange,
      List<ROICashFlowEntry> timeSeries, SecurityResults results) {
    // Missing balances count as zero for the return amount and percent.
    long startBalance = results.periodStartBal == Long.MIN_VALUE ? 0 : results.periodStartBal;
    long endBalance = results.periodEndBal == Long.MIN_VALUE ? 0 : results.periodEndBal;

    // Example: start 1000, buys 500, sales 300, income 50, end 1400 gives (1400+300+50)-(1000+500)
    // = 250, and 250/1500 rounds to 0.1667.
    results.returnAmt = (endBalance + results.sales + results.income) - (startBalance + results.buys);
    long divisor = (startBalance + results.buys);
    // With no starting value and no buys there is nothing to divide by, so 0% is shown.
    if (divisor == 0) {
      results.returnPercent = 0; // represent the divide by zero error condition with 0%
    } else {
      results.returnPercent =
          roundPercent(investCurr.getDoubleValue(results.returnAmt)
              / investCurr.getDoubleValue(divisor));
    }

    // sort list by date
    Collections.sort(timeSeries);
    // The ROI start date is worked out from the earliest cash flow, falling back to the range
    // start when there are none.
    int firstDate = dateRange.getStartDateInt();
    if (timeSeries.size() > 0) {
      firstDate = timeSeries.get(0).getDateInt();
    }
    // compute start date
    int roiStartDate = InvestUtil.recomputeStartDate(timeSeries, firstDate);

    // Returning here leaves the shared time series unchanged and sets ROI to NaN.
    if (results.periodEndBal == Long.MIN_VALUE) {
      // security was not used in this time period! No ROI
      results.roi = Double.NaN;
      return;
    }
    // add initial and final entries
    if (results.periodStartBal != Long.MIN_VALUE) {
      // The start value goes in as the first flow at the range start and the end value as a
      // negated final flow at the range end, which skips a zero end value.
      timeSeries.add(0, new ROICashFlowEntry(dateRange.getStartDateInt(), results.periodStartBal,
          investCurr, roiStartDate));
    }

    if (results.periodEndBal != 0) {
      timeSeries.add(new ROICashFlowEntry(dateRange.getEndDateInt(), -results.periodEndBal,
          investCurr, roiStartDate));
    }

    // Entries are shared between levels, so each call rewrites the start dates set by the previous
    // level.
    for (ROICashFlowEntry entry : timeSeries) {
      entry.setStartDate(roiStartDate);
    }

    // The sign of the return amount picks the starting guess handed to computeROI.
    double seed = results.returnAmt < 0 ? -0.1 : 0.1;
    double rawRoi = InvestUtil.computeROI(timeSeries, seed);
    if (Double.isNaN(rawRoi)) {
      results.roi = rawRoi;
    } else {
      // NaN is kept as is; otherwise ROI is rounded like the return percent.
      results.roi = roundPercent(rawRoi);
    }
  }

  private static double roundPercent(double percent) {
    // Keeps four decimals of the fraction: 0.123456 becomes 1234.56, rounds to 1235, and returns
    // 0.1235.
    return Math.round(percent * 10000) / 10000.0d;
  }

  private static boolean isZeroBalance(long balance) {
    // Treats the missing-balance marker as zero, so absent and zero balances behave alike in the
    // emptiness checks.
    return balance == 0 || balance == Long.MIN_VALUE;
  }


  /**
   * Running totals for one investment account or for the whole report, in _toCurr, with the
   * account's cash balances kept apart from the security values.
   */
  private class TotalValues {
    final String label;
    final SecurityResults total;

    private final CurrencyType _toCurr;
    private final Account _account; // only meaningful for account totals
    /**
     * Row count before the account header was added, used as the truncation point when the account
     * is removed.
     */
    private final int _initialRow; // record initial row, that way I know where I start so I can
                                   // undo if it is zero
    private long cashStartBal = 0;
    /**
     * Either cash balance may be Long.MIN_VALUE when no balance exists; isZeroBalance absorbs
     * that.
     */
    private long cashEndBal = 0;



    TotalValues(String text, CurrencyType outputCurrency, int row, Account account) {
      label = text;
      total = new SecurityResults();
      _toCurr = outputCurrency;
      _account = account;
      _initialRow = row;
    }

    void getCashBalances(Account investAccount, DateRange dateRange) {
      cashStartBal =
          AccountUtil.getBalanceAsOfDate(book, investAccount,
              Util.incrementDate(dateRange.getStartDateInt(), 0, 0, -1), false);
      // With no balance before the start and the account created inside the range, the
      // user-entered start balance is used instead.
      if (cashStartBal == Long.MIN_VALUE
          && dateRange.containsInt(investAccount.getCreationDateInt())) {
        cashStartBal = investAccount.getUserStartBalance();
      }
      cashEndBal = AccountUtil.getBalanceAsOfDate(book, investAccount, dateRange.getEndDateInt(), false);
    }

    boolean isZero() {
      return total.isZero() && isZeroBalance(cashStartBal) && isZeroBalance(cashEndBal);
    }

    /**
     * Add other total to this total
     * 
     * @param subtotal
     * @param date the date to use for the conversion rates
     */
    void addToTotal(TotalValues subtotal, int date) {
      // Balance and cash values skip zero or missing amounts, so the Long.MIN_VALUE marker is
      // never converted; activity totals are always converted, all at the one given date.
      final CurrencyType fromCurr = subtotal._toCurr;
      final SecurityResults amount = subtotal.total;
      // convert each value

      if (!isZeroBalance(amount.periodStartBal)) {
        total.periodStartBal +=
            CurrencyUtil.convertValue(amount.periodStartBal, fromCurr, _toCurr, date);
      }
      if (!isZeroBalance(amount.periodEndBal)) {
        total.periodEndBal +=
            CurrencyUtil.convertValue(amount.periodEndBal, fromCurr, _toCurr, date);
      }

      if (!isZeroBalance(subtotal.cashStartBal)) {
        cashStartBal += CurrencyUtil.convertValue(subtotal.cashStartBal, fromCurr, _toCurr, date);
      }
      if (!isZeroBalance(subtotal.cashEndBal)) {
        cashEndBal += CurrencyUtil.convertValue(subtotal.cashEndBal, fromCurr, _toCurr, date);
      }


      // Return amount, percent and ROI are not summed; postProcessResults recomputes them for the
      // combined total from its own cash-flow series.
      total.buys += CurrencyUtil.convertValue(amount.buys, fromCurr, _toCurr, date);
      total.sales += CurrencyUtil.convertValue(amount.sales, fromCurr, _toCurr, date);
      total.income += CurrencyUtil.convertValue(amount.income, fromCurr, _toCurr, date);
      total.gains += CurrencyUtil.convertValue(amount.gains, fromCurr, _toCurr, date);
    }
  }

  private class SecurityResults {

    /**
     * Both balances are set by getBalances before any activity is added for the security.
     */
    long periodStartBal; // this might be Long.MIN_VALUE if the security had no balance at the
                         // start date
    long periodEndBal; // this might be Long.MIN_VALUE if the security had no balance at the end
                       // date

    long buys;
    long sales;
    long income;
    long gains;

    /**
     * These three are filled only by postProcessResults, just before the row is written.
     */
    long returnAmt;
    double returnPercent;

    double roi;

    /**
     * Return figures are left out, so a security with no balances and no activity counts as empty.
     */
    boolean isZero() {
      return isZeroBalance(periodStartBal) && isZeroBalance(periodEndBal)
          && buys == 0 && sales == 0 && income == 0 && gains == 0;
    }
  }
}
