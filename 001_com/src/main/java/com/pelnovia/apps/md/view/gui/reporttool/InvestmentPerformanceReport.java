package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CapitalGainResult;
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
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A report showing return statistics for securities held in select investment accounts
 * <p>
 *  @see ReportGenerator
 */
public class InvestmentPerformanceReport extends ReportGenerator {

  // -------------------------------------- fields ----------------------------------------------

  private AccountSelectList _accountList;
  private JCheckBox _zeroBalCheckbox;
  private JCheckBox includeCashBalances = null;
  private final InvestFields _fields = new InvestFields();

  // -------------------------------------- enums -----------------------------------------------

  /** The columns in the report */
  @SuppressWarnings("SpellCheckingInspection")
  public enum ColumnType {
    security,
    opening_balance,
    buys,
    sells,
    income,
    ending_balance,
    gains,
    return_value,
    return_rate,
    annual_roi;

    @NotNull
    public String getID() { return toString(); }

    @NotNull
    public String getTitle(@NotNull MDStrings strings) {
      return switch (this) {
        case security -> strings.sec;
        case opening_balance -> "";  // Set from the start date when the report is generated
        case buys -> strings.table_column_buys;
        case sells -> strings.table_column_sales;
        case income -> strings.report_incomes;
        case ending_balance -> ""; // Set from the end date when the report is generated
        case gains -> strings.table_column_gains;
        case return_value -> strings.table_column_return_period;
        case return_rate -> strings.table_column_return_rate;
        case annual_roi -> strings.table_column_annual_return;
      };
    }
  }

  // -------------------------------------- overrides -------------------------------------------

  public String getName() { return mdGUI.strings().report_invest_perf; }

  /**
   * The panel is built once and reused unless a reset is asked for; synchronized keeps two callers
   * from building it at the same time.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // Guard against returning an incomplete panel when it still needs to reset
    if(!reset && (configPanel != null)) return configPanel;
    setupConfigPanel(reset, true);
    setupAccountSelector();
    _zeroBalCheckbox = new JCheckBox(mdGUI.getStr("show_zero_bal_accts"), false);
    includeCashBalances = new JCheckBox(strings.show_investment_cash_balances, true);
    int y = 0;
    y += dateRanger.addToPanel(configPanel, 0, y, true);
    configPanel.add(_zeroBalCheckbox, GridC.getc(1, y++).field());
    configPanel.add(includeCashBalances, GridC.getc(1, y++).field());
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")),
        GridC.getc(0, y).label().northEast().topInset(3));
    _accountList.layoutComponentUI();
    configPanel.add(_accountList.getView(), GridC.getc(1, y).field().wxy(1.0f, 1.0f).fillboth());

    return configPanel;
  }

  @Override
  public boolean isDefaultLandscape() { return true; }

  public void setParameters(SyncRecord settings) {
    // See if the global reset signal is set. If it is, we should ignore the
    // incoming settings and instead use the default, and initialize the panel
    // with the default settings that have been passed to this method.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    // load all the parameters into the panel
    dateRanger.loadFromParameters(loadedSettings);
    _zeroBalCheckbox.setSelected(loadedSettings.getBoolean("inc_zero_balances", false));
    includeCashBalances.setSelected(loadedSettings.getBoolean("inc_investment_cash_balances", true));
    // Account selections are restored only when the settings hold them, so the default selection
    // is kept otherwise.
    if(loadedSettings.containsKey("accounts")) {
      // only attempt to restore the accounts if there is something to use...
      // this avoids removing all the default selections if there is nothing to change
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
    }
  }

  private void setupAccountSelector() {
    AccountFilter accountFilter = new AccountFilter("all_securities");
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setAutoSelectChildAccounts(true);
  }

  /** This implementation generates the report as described in the report's configuration panel. */
  public Object generate() {
    SyncRecord config = new SyncRecord();

    loadSettingsFromPreferences();

    // generate the report per the current configuration
    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    boolean includeZeroBals = _zeroBalCheckbox.isSelected();
    config.put("inc_zero_balances", includeZeroBals);
    boolean includeInvestmentCashBals = includeCashBalances.isSelected();
    config.put("inc_investment_cash_balances", includeInvestmentCashBals);

    // prep the report
    Report2 rpt = new Report2();
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    rpt.addColumn(ColumnType.security.getID()).title(ColumnType.security.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.LEFT);
    rpt.addColumn(ColumnType.opening_balance.getID()).title(ColumnType.opening_balance.getTitle(strings)). // Set from the start date below
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.buys.getID()).title(ColumnType.buys.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.sells.getID()).title(ColumnType.sells.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.income.getID()).title(ColumnType.income.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.ending_balance.getID()).title(ColumnType.ending_balance.getTitle(strings)). // Set from the end date below
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.gains.getID()).title(ColumnType.gains.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.return_value.getID()).title(ColumnType.return_value.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.return_rate.getID()).title(ColumnType.return_rate.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.annual_roi.getID()).title(ColumnType.annual_roi.getTitle(strings)).
        defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.getColumn(ColumnType.opening_balance.getID()).setTitle(_dateFormat.format(dateRange.getStartDateInt()));
    rpt.getColumn(ColumnType.ending_balance.getID()).setTitle(_dateFormat.format(dateRange.getEndDateInt()));

    // build list of transactions sorted by account and date
    List<AbstractTxn> txns = buildTransactionList(accountFilter);

    Account lastAcct = null;
    Account lastSec = null;
    SecurityResults secResult = new SecurityResults();
    //noinspection ConstantConditions
    CurrencyType investCurr = book.getCurrencies().getBaseType();
    TotalValues acctTotal = new TotalValues(" ", investCurr, 0, null);
    TotalValues grandTotal = new TotalValues(StringUtilsKt.getLabelify(strings.total), investCurr, 0, null) ;
    List<ROICashFlowEntry> securityTimeSeries = new ArrayList<>();
    List<ROICashFlowEntry> accountTimeSeries = new ArrayList<>();
    List<ROICashFlowEntry> totalTimeSeries = new ArrayList<>();

    // Iterate over the txn list to find values in each row
    for (AbstractTxn txn : txns) {
      // get parent acct
      Account invstAcct = txn.getParentTxn().getAccount();
      // ignore non-investment transactions
      if (invstAcct.getAccountType() != Account.AccountType.INVESTMENT ||
          txn.getAccount().getAccountType() != Account.AccountType.SECURITY) continue;
      Account secAcct = txn.getAccount();
      // A security should only hold split transactions; anything else is logged and skipped, since
      // the cast below needs a SplitTxn.
      if(!(txn instanceof SplitTxn)) {
        AppDebug.ALL.log("Error: encountered ParentTxn in security: " + txn);
        continue;
      }

      // if the transaction starts a new account, add the rows for the previous security and account,
      //    then restart the acctTotal counter
      if (!invstAcct.equals(lastAcct)) {
        if(lastSec != null) {
          addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
          securityTimeSeries.clear();
        }
        if (lastAcct != null) {
          if(addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries, includeInvestmentCashBals)) {
            // Only accounts that produced a total row are added to the grand total, so hidden zero
            // accounts contribute nothing.
            grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
          }
          accountTimeSeries.clear();
        }
        // The row count before the account heading lets addAcctTotalRow drop the heading and
        // security rows if the account turns out to be zero.
        int originalRow = rpt.getRowCount();  // Get the initial row from the table; will be used to hide the rows if the account has a zero total
        addAccountRow(rpt, invstAcct);
        acctTotal = new TotalValues(StringUtilsKt.getLabelify(strings.total) + invstAcct.getAccountName(), invstAcct.getCurrencyType(),  originalRow, invstAcct);
        secResult = new SecurityResults();
        investCurr = invstAcct.getCurrencyType();
        if(includeInvestmentCashBals) acctTotal.getCashBalances(invstAcct, dateRange);
        // Opening and closing balances are taken once, on the first transaction of each security,
        // whether or not that transaction falls in the date range.
        getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);
      }
      // if we encounter a new security, add the prior security's row
      else if (!secAcct.equals(lastSec)) {
        if(lastSec != null) {
          addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
          securityTimeSeries.clear();
        }
        secResult = new SecurityResults();
        getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);
      }

      SplitTxn stxn = (SplitTxn) txn;
      int dateOfTxn = stxn.getDateInt();
      // Transactions outside the range still update lastAcct and lastSec so row breaks are
      // detected, but they add nothing to the figures.
      if(!dateRange.containsInt(dateOfTxn)) {
        lastAcct = invstAcct;
        lastSec = secAcct;
        continue;
      }
      _fields.setFieldStatus(stxn.getParentTxn());
      // The cash flow amount is signed as the report takes it: sales and non-reinvested income are
      // subtracted to show them as positive.
      long dollarValue = ROICashFlowEntry.getCashFlowAmount(stxn, _fields.txnType, investCurr);

      if (InvestUtil.isUserCashFlow(_fields.txnType)) {
        ROICashFlowEntry timeSeriesEntry = new ROICashFlowEntry(stxn, _fields.txnType, investCurr, dateRange.getStartDateInt());
        securityTimeSeries.add(timeSeriesEntry);
        accountTimeSeries.add(timeSeriesEntry);
        totalTimeSeries.add(timeSeriesEntry);
      }
      // if the transaction is a sale, record the sale amount and the gain from the sale
      if (InvestUtil.isSaleTransaction(_fields.txnType)) {
        secResult.sales -= dollarValue;
        acctTotal.total.sales -= dollarValue;
        long gainThisSale = calculateSaleGain(secAcct, stxn);
        secResult.gains += gainThisSale;
        acctTotal.total.gains += gainThisSale;
      } else if (InvestUtil.isInvestmentIncome(_fields.txnType)) {
        // if the investment income is a dividend reinvest, add it to buys and income
        if (InvestTxnType.DIVIDEND_REINVEST.equals(_fields.txnType)) {
          secResult.buys += dollarValue;
          acctTotal.total.buys += dollarValue;
          secResult.income += dollarValue;
          acctTotal.total.income += dollarValue;
        } else {
          secResult.income -= dollarValue;
          acctTotal.total.income -= dollarValue;
        }
      } else {
        // otherwise treat the transaction as a buy, adding the amount to secResult.buys and acctTotal.total.buys
        secResult.buys += dollarValue;
        acctTotal.total.buys += dollarValue;
      }
      lastAcct = invstAcct;
      lastSec = secAcct;
    } // end transactions loop
    if(lastSec != null) {
      addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
    }
    // No rows means no investment transactions were found and no report is produced; the final
    // account total is only added after this check.
    if (rpt.getRowCount() <= 0) return null;
    if(addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries, includeInvestmentCashBals)) {
      grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
    }
    addTotalRow(rpt, dateRange, grandTotal, totalTimeSeries);
    storeReportSettings(config, rpt);
    return rpt;
  } // end generate() method

  // -------------------------------------- utilities -------------------------------------------

  /** Set the starting and ending holdings for the given security. */
  private void getBalances(Account secAcct, DateRange dateRange, CurrencyType investCurr, SecurityResults secResult, SecurityResults acctResult) {
    // Both balances begin as the Long.MIN_VALUE "unset" marker; postProcessResults treats an unset
    // end balance as "no ROI" and an unset start balance as zero.
    secResult.periodStartBal = Long.MIN_VALUE;
    secResult.periodEndBal = Long.MIN_VALUE;
    // Holdings at the start are read as of the day before the start date, so transactions dated on
    // the start date count as period activity, not opening balance. Long.MIN_VALUE means no
    // balance exists yet and leaves the start at the unset marker.
    long shares = AccountUtil.getBalanceAsOfDate(book, secAcct, DateUtil.incrementDate(dateRange.getStartDateInt(), 0, 0, -1), false);
    if(shares != Long.MIN_VALUE) {
      secResult.periodStartBal = CurrencyUtil.convertValue(shares, secAcct.getCurrencyType(), investCurr, dateRange.getStartDateInt());
      // Only set balances are added to the account totals, so an unset security balance never adds
      // Long.MIN_VALUE into the sum.
      acctResult.periodStartBal += secResult.periodStartBal;
    }
    shares = AccountUtil.getBalanceAsOfDate(book, secAcct, dateRange.getEndDateInt(), false);
    if(shares != Long.MIN_VALUE) {
      secResult.periodEndBal = CurrencyUtil.convertValue(shares, secAcct.getCurrencyType(), investCurr, dateRange.getEndDateInt());
      acctResult.periodEndBal += secResult.periodEndBal;
    }
  }

  /** Compute the gain from a security sale */
  private static long calculateSaleGain(Account secAcct, SplitTxn stxn) {
    CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, stxn);
    return (costBasis.isValid() ? stxn.getParentAmount() - costBasis.getTotSaleBasis() : 0);
  }

  /**
   * Build a list of transactions, filtered by the account filter, and sorted by (1) account type,
   * (2) account name, (3) transaction date, and (4) amount.
   */
  private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter) {
    List<AbstractTxn> txns = new ArrayList<>();
    TransactionSet txnSet = book.getTransactionSet();
    // The book's transaction set is locked while it is copied so the iteration does not see
    // concurrent changes.
    synchronized(txnSet) {
      for(AbstractTxn txn : txnSet.iterableTxns()) {
        if(txn.getAccount().getAccountType() != Account.AccountType.SECURITY ||
            !accountFilter.filter(txn.getAccount())) {
          continue;
        }
        txns.add(txn);
      }
    }
    // Sorting by account type and name keeps every security's transactions together, and the
    // generate loop relies on that to spot where one security or account ends.
    Comparator<AbstractTxn> comparator = (t1, t2) -> {
      int cmp = AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR.compare(t1.getAccount(), t2.getAccount());
      if(cmp != 0) return cmp;
      // we get here if the accounts have the same name
      cmp = t1.getDateInt() - t2.getDateInt();
      if(cmp != 0) return cmp;
      // last resort: sort it by the amount, placing the
      // non-negative amounts first
      long v1 = t1.getValue();
      long v2 = t2.getValue();
      // Two values of the same sign cannot overflow when subtracted, so this comparison is direct;
      // mixed signs are handled below, with non-negative amounts first.
      if((v1 < 0 && v2 < 0) || (v1 >= 0 && v2 >= 0)) {
        long lcmp = t1.getValue() - t2.getValue();
        return lcmp < 0 ? -1 : (lcmp > 0 ? 1 : 0);
      } else if(v1 < 0 && v2 >= 0) {
        return 1;
      } else if(v1 >= 0 && v2 < 0) {
        return -1;
      } else {
        return 0;
      }
    };
    txns.sort(comparator);
    return txns;
  }

  /** Add a grand total row to the report */
  private void addTotalRow(Report2 rpt, DateRange dateRange, TotalValues grandTotal, List<ROICashFlowEntry> timeSeries) {
    if (grandTotal == null) { return; }
    CurrencyType baseCurr = grandTotal._toCurr;
    postProcessResults(baseCurr, dateRange, timeSeries, grandTotal.total);
    long startBalance = grandTotal.total.periodStartBal + grandTotal.cashStartBal;
    long endBalance = grandTotal.total.periodEndBal + grandTotal.cashEndBal;
    ReportRow row = rpt.addRow();
    row.addCell(grandTotal.label).colorInactive(grandTotal.inactive); // Security Name
    var startCell = row.addCell(GraphReportUtil.formatBalance(startBalance, baseCurr, dec, true));
    var buysCell = row.addCell(baseCurr.formatFancy(grandTotal.total.buys, dec));
    var sellsCell = row.addCell(baseCurr.formatFancy(grandTotal.total.sales, dec));
    var incomeCell = row.addCell(baseCurr.formatFancy(grandTotal.total.income, dec));
    var endCell = row.addCell(GraphReportUtil.formatBalance(endBalance, baseCurr, dec, true));
    var gainsCell = row.addCell(baseCurr.formatFancy(grandTotal.total.gains, dec));
    var returnCell = row.addCell(baseCurr.formatFancy(grandTotal.total.returnAmt, dec));
    var rateCell = row.addCell(formatPercent(grandTotal.total.returnPercent, dec));
    var roiCell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, grandTotal.total.roi));

    row.setDefaultStyle(CellStyle.Style.BOLD);
    row.setDefaultTotal(CellStyle.Total.GRAND);
    setColumnColors(grandTotal.total, startCell, buysCell, sellsCell, incomeCell, endCell, gainsCell, returnCell, rateCell, roiCell);
    rpt.addSeparatorRow();
  }

  /**
   * Set the color of all the non-null parameter cells to that of their associated values.
   * @param total the totals for the security, account, or report
   * @param startCell the cell containing the opening balance
   * @param buysCell the cell containing the amount of security bought during the report period
   * @param sellsCell the cell containing the amount of security sold during the report period
   * @param incomeCell the cell containing the amount of income from the security reported during the report period
   * @param endCell the cell containing the ending balance
   * @param gainsCell the cell containing the amount gained from selling the security
   * @param returnCell the cell containing the return on investment in absolute terms
   * @param rateCell the cell containing the rate of return
   * @param roiCell the cell containing the annualized return on investment
   */
  private void setColumnColors(@NotNull SecurityResults total,
                               @Nullable ReportCell startCell,
                               @Nullable ReportCell buysCell,
                               @Nullable ReportCell sellsCell,
                               @Nullable ReportCell incomeCell,
                               @Nullable ReportCell endCell,
                               @Nullable ReportCell gainsCell,
                               @Nullable ReportCell returnCell,
                               @Nullable ReportCell rateCell,
                               @Nullable ReportCell roiCell) {
    Optional.ofNullable(startCell).ifPresent(v -> v.colorForAmount(total.periodStartBal));
    Optional.ofNullable(buysCell).ifPresent(v -> v.colorForAmount(total.buys));
    Optional.ofNullable(sellsCell).ifPresent(v -> v.colorForAmount(total.sales));
    Optional.ofNullable(incomeCell).ifPresent(v -> v.colorForAmount(total.income));
    Optional.ofNullable(endCell).ifPresent(v -> v.colorForAmount(total.periodEndBal));
    Optional.ofNullable(gainsCell).ifPresent(v -> v.colorForAmount(total.gains));
    Optional.ofNullable(returnCell).ifPresent(v -> v.colorForAmount(total.returnAmt));
    Optional.ofNullable(rateCell).ifPresent(v -> v.colorForAmount(total.returnPercent));
    // A NaN ROI has no sign, so it is colored as a negative value.
    Optional.ofNullable(roiCell).ifPresent(v -> v.colorForAmount(Double.isNaN(total.roi) ? -1 : total.roi));
  }

  /** Add a row with the account name to the report */
  private void addAccountRow(Report2 rpt, Account acct) {
    ReportRow row = rpt.addRow();
    row.addCell(acct.getAccountName()).styleBold().colorInactive(acct.getAccountOrParentIsInactive()).reference(acct);
  }

  /** Add the account total row, preceded by its cash row if cash balances are included */
  private boolean addAcctTotalRow(Report2 rpt, DateRange dateRange, boolean includeZeroBals, TotalValues acctTotal, List<ROICashFlowEntry> timeSeries, boolean includeCashBalances) {
    if (acctTotal == null) return false;
    CurrencyType investCurr = acctTotal._toCurr;
    // if excluding zero totals, exclude this account
    if (!includeZeroBals && acctTotal.isZero() && timeSeries.isEmpty()) {
      while(rpt.getRowCount() > acctTotal._initialRow) rpt.removeRow(rpt.getRow(rpt.getRowCount()-1));// Remove the rows already added for this account
      return false;
    }
    postProcessResults(investCurr, dateRange, timeSeries, acctTotal.total);
    // The cash row goes before the total row, and the total includes cash in both the opening and
    // closing balances.
    if (includeCashBalances) addAcctCashRow(rpt, acctTotal);
    long startBalance = acctTotal.total.periodStartBal + acctTotal.cashStartBal;
    long endBalance = acctTotal.total.periodEndBal + acctTotal.cashEndBal;
    ReportRow row = rpt.addRow();
    row.addCell(acctTotal.label).colorInactive(acctTotal.inactive).totalNone(); // Security Name
    var startCell = row.addCell(GraphReportUtil.formatBalance(startBalance, investCurr, dec, false));
    var buysCell = row.addCell(investCurr.formatSemiFancy(acctTotal.total.buys, dec));
    var sellsCell = row.addCell(investCurr.formatSemiFancy(acctTotal.total.sales, dec));
    var incomeCell = row.addCell(investCurr.formatSemiFancy(acctTotal.total.income, dec));
    var endCell = row.addCell(GraphReportUtil.formatBalance(endBalance, investCurr, dec, false));
    var gainsCell = row.addCell(investCurr.formatSemiFancy(acctTotal.total.gains, dec));
    var returnCell = row.addCell(investCurr.formatSemiFancy(acctTotal.total.returnAmt, dec));
    var rateCell = row.addCell(formatPercent(acctTotal.total.returnPercent, dec));
    var roiCell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, acctTotal.total.roi));

    row.setDefaultTotal(CellStyle.Total.SUBTOTAL);
    row.setDefaultStyle(CellStyle.Style.BOLD);
    setColumnColors(acctTotal.total, startCell, buysCell, sellsCell, incomeCell, endCell, gainsCell, returnCell, rateCell, roiCell);
    row.setDefaultReference(acctTotal._account);
    rpt.addSeparatorRow();
    return true;
  }

  private void addAcctCashRow(Report2 rpt, TotalValues acctTotal) {
    if (isZeroBalance(acctTotal.cashStartBal) && isZeroBalance(acctTotal.cashEndBal)) return; // Only build a row if there is something to report
    ReportRow row = rpt.addRow();
    row.addCell("   " + strings.cash).colorInactive(acctTotal.inactive);
    var startCell = row.addCell(GraphReportUtil.formatBalance(acctTotal.cashStartBal, acctTotal._toCurr, dec, false));
    row.addCell(null);
    row.addCell(null);
    row.addCell(null);
    var endCell = row.addCell(GraphReportUtil.formatBalance(acctTotal.cashEndBal, acctTotal._toCurr, dec, false));
    row.addCell(null);
    row.addCell(null);
    row.addCell(null);
    row.addCell(null);

    startCell.colorForAmount(acctTotal.cashStartBal);
    endCell.colorForAmount(acctTotal.cashEndBal);
    row.setDefaultReference(acctTotal._account);
  }

  /** Add a row for a security to the report */
  private void addSecurityRow(Report2 rpt, Account sec, DateRange dateRange, boolean includeZeroBals, List<ROICashFlowEntry> timeSeries, SecurityResults results) {
    // exclude securities with balance & txn totals of zero if user has
    // chosen to not include zero totals
    if (!includeZeroBals && results.isZero() && timeSeries.isEmpty()) return;
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    postProcessResults(investCurr, dateRange, timeSeries, results);
    ReportRow row = rpt.addRow();
    row.addCell("   " + sec.getIndentedName()).colorInactive(sec.getAccountOrParentIsInactive()); // security name
    var startCell = row.addCell(GraphReportUtil.formatBalance(results.periodStartBal, investCurr, dec, false));
    var buysCell = row.addCell(investCurr.formatSemiFancy(results.buys, dec));
    var sellsCell = row.addCell(investCurr.formatSemiFancy(results.sales, dec));
    var incomeCell = row.addCell(investCurr.formatSemiFancy(results.income, dec));
    var endCell = row.addCell(GraphReportUtil.formatBalance(results.periodEndBal, investCurr, dec, false));
    var gainsCell = row.addCell(investCurr.formatSemiFancy(results.gains, dec));
    var returnCell = row.addCell(investCurr.formatSemiFancy(results.returnAmt, dec));
    var rateCell = row.addCell(formatPercent(results.returnPercent, dec));
    var roiCell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, results.roi));

    setColumnColors(results, startCell, buysCell, sellsCell, incomeCell, endCell, gainsCell, returnCell, rateCell, roiCell);

    row.setDefaultReference(sec);
  }


  private static class SecurityResults {
    long	     periodStartBal;
    long       periodEndBal;
    long	     buys;
    long	     sales;
    long       income;
    long       gains;
    long       returnAmt;
    double     returnPercent;
    double     roi;

    boolean isZero() {
      return isZeroBalance(periodStartBal)
          && isZeroBalance(periodEndBal)
          && buys == 0
          && sales == 0
          && income == 0
          && gains == 0;
    }
  }

  /** Finish the computation of the results for a security, account, or report. */
  private void postProcessResults(CurrencyType investCurr, DateRange dateRange, List<ROICashFlowEntry> timeSeries, SecurityResults results) {
    // Unset balances count as zero for the return figures; for example start unset, buys 1000,
    // sales 300, income 50, end 900 gives a return of 900+300+50-(0+1000) = 250 and a rate of
    // 250/1000 = 25%.
    long startBalance = results.periodStartBal == Long.MIN_VALUE ? 0 : results.periodStartBal; // Treat null bal as zero
    long endBalance = results.periodEndBal == Long.MIN_VALUE ? 0 : results.periodEndBal; // Treat null bal as zero
    results.returnAmt = endBalance + results.sales + results.income - (startBalance + results.buys);
    long divisor = startBalance + results.buys;
    // No opening value and no buys leaves nothing invested, so the rate is shown as 0 rather than
    // dividing by zero.
    if(divisor == 0) {
      results.returnPercent = 0.0;
    } else {
      results.returnPercent = investCurr.getDoubleValue(results.returnAmt) / investCurr.getDoubleValue(divisor);
    }
    // The sort must run before the start and end balances are inserted, because the start entry
    // goes at index 0 and the end entry at the tail.
    Collections.sort(timeSeries);// Sort into chronological order
    // Calc the start date before adding the additional rows, so that the adjusted start date is not set to the first day in the time period
    int firstDate = dateRange.getStartDateInt();
    if(!timeSeries.isEmpty()) {
      firstDate = timeSeries.get(0).getDateInt();
    }
    // The ROI start date comes from the user cash flows alone; the synthetic start-balance entry
    // is added afterwards so it cannot pull the start back to the first day of the range.
    int roiStartDate = InvestUtil.recomputeStartDate(timeSeries, firstDate);
    // Set ROI to "N/A" if there is no bal on the end date
    if(results.periodEndBal == Long.MIN_VALUE) {
      results.roi = Double.NaN;
      return;
    }
    // Add the start & end bals to the list
    if (results.periodStartBal != Long.MIN_VALUE) timeSeries.add(0, new ROICashFlowEntry(dateRange.getStartDateInt(), results.periodStartBal, investCurr, roiStartDate)); // Add the start bal to the start of the list
    // The end balance goes in negated, as money coming back out, so the series runs from outflows
    // to a closing inflow that the ROI solver can balance.
    if (results.periodEndBal != 0) timeSeries.add(new ROICashFlowEntry(dateRange.getEndDateInt(), -results.periodEndBal, investCurr, roiStartDate)); // Add the end bal to the end of the list
    for(ROICashFlowEntry entry : timeSeries) entry.setStartDate(roiStartDate); // Set the ROI start date for all the entries
    // The seed takes the sign of the return, so the iterative solver starts close to the likely
    // answer.
    double seed = results.returnAmt < 0 ? -0.1 : 0.1;   // If there is a loss, guess a negative ROI to begin with
    results.roi = InvestUtil.validateROI(InvestUtil.computeROI(timeSeries, seed));
  }

  /** Format the percentage with two decimal places */
  private static String formatPercent(double percent, char decimalChar) {
    // The rate is a fraction, so 0.25 is shown as 25.00.
    return StringUtils.formatRate(percent*100.0, decimalChar, Integer.valueOf(2), true);
  }

  // Return true if the balance is zero or unset (Long.MIN_VALUE)
  private static boolean isZeroBalance(long balance) {
    return balance == 0 || balance == Long.MIN_VALUE;
  }

  // -------------------------------------- /private classes ---------------------------------------------

  private class TotalValues {
    private final CurrencyType _toCurr;
    final String label;
    final boolean inactive;
    final SecurityResults total;
    private final Account _account;
    private final int _initialRow;
    private long       cashStartBal = 0;
    private long       cashEndBal = 0;

    TotalValues(String lable, CurrencyType _toCurr, int _initialRow, Account _account) {
      this.label = lable;
      this.total = new SecurityResults();
      this._toCurr = _toCurr;
      this._account = _account;
      this._initialRow = _initialRow;
      inactive = _account != null && _account.getAccountOrParentIsInactive();
    }

    void getCashBalances(Account investAccount, DateRange dateRange) { // Get the start and end cash bals. Using getBalanceAsOfDate because it can return an unset (Long.MIN_VALUE) balance
      cashStartBal = AccountUtil.getBalanceAsOfDate(book, investAccount, DateUtil.incrementDate(dateRange.getStartDateInt(), 0, 0, -1), false);
      // An account created inside the range has no balance the day before the start, so its user
      // start balance is used as the opening cash.
      if (cashStartBal == Long.MIN_VALUE && dateRange.containsInt(investAccount.getCreationDateInt())) {
        cashStartBal = investAccount.getUserStartBalance();
      }
      cashEndBal = AccountUtil.getBalanceAsOfDate(book, investAccount, dateRange.getEndDateInt(), false);
    }

    boolean isZero() {
      return total.isZero()
          && isZeroBalance(cashStartBal)
          && isZeroBalance(cashEndBal);
    }

    void addToTotal(TotalValues subtotal, int date) {
      CurrencyType fromCurr = subtotal._toCurr;
      SecurityResults amount = subtotal.total;
      // Unset balances are skipped so Long.MIN_VALUE is never converted or added; all values are
      // converted at the end date of the range.
      if(!isZeroBalance(amount.periodStartBal)) total.periodStartBal += CurrencyUtil.convertValue(amount.periodStartBal, fromCurr, _toCurr, date);
      if(!isZeroBalance(amount.periodEndBal)) total.periodEndBal += CurrencyUtil.convertValue(amount.periodEndBal, fromCurr, _toCurr, date);
      if(!isZeroBalance(subtotal.cashStartBal)) cashStartBal += CurrencyUtil.convertValue(subtotal.cashStartBal, fromCurr, _toCurr, date);
      if(!isZeroBalance(subtotal.cashEndBal)) cashEndBal += CurrencyUtil.convertValue(subtotal.cashEndBal, fromCurr, _toCurr, date);
      total.buys += CurrencyUtil.convertValue(amount.buys, fromCurr, _toCurr, date);
      total.sales += CurrencyUtil.convertValue(amount.sales, fromCurr, _toCurr, date);
      total.income += CurrencyUtil.convertValue(amount.income, fromCurr, _toCurr, date);
      total.gains += CurrencyUtil.convertValue(amount.gains, fromCurr, _toCurr, date);
    }
  }
}
