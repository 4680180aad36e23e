/*
 * Builds an asset-allocation report that shows, for each date interval, how the balances of the
 * selected investment, asset and bank accounts split across asset types. getConfigPanel creates
 * the interval, currency and account controls that setParameters and generate read, so it must run
 * first; setParameters calls it and then applies the saved settings. generate splits the date
 * range into intervals, gets type balances as of each interval's end date, and writes rows grouped
 * by asset type: a header, one row per account, a subtotal per type, a bold total when a group has
 * several types, and a grand total. Each interval takes three columns: the amount, its percent
 * within the type, and its percent of the grand total.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asset-allocation report.
 */
public class AssetAllocationReport extends ReportGenerator {
  /**
   * Put before the type name in subtotal labels so they sit indented under the type's header row.
   */
  private static final String SUBTOTAL_INDENT = "      ";
  private IntervalChooser _intervalChoice;
  private JComboBox _currencyChoice;
  private AccountSelectList _accountList;

  @Override
  public String getName() {
    return mdGUI.strings().graph_asset_alloc;
  }

  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // Without a reset, the panel built earlier is reused, and so are the controls it already
    // holds.
    if (!reset && configPanel != null) {
      return configPanel;
    }
    setupConfigPanel(reset, true);

    // The grouping choices are limited to these seven intervals; NONE produces a single interval
    // covering the whole date range.
    _intervalChoice = new IntervalChooser(
        mdGUI,
        true,
        new TimeInterval[]{TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.FISCAL_QUARTER, TimeInterval.YEAR, TimeInterval.FISCAL_YEAR},
        0);

    CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
    _currencyChoice = new JComboBox<CurrencyType>(currencyModel);   

    setupAccountSelector();

    int y = 0;
    // addToPanel's return value moves y down by the number of grid rows the date controls used, so
    // the controls below start under them.
    y += dateRanger.addToPanel(configPanel, 1, y, true);

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    configPanel.add(_intervalChoice, GridC.getc(2, y++).field());

    // The currency row is shown only when multi-currency is enabled, but the combo box is always
    // built, and generate still reads its selected item.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
      configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
    }

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
    _accountList.layoutComponentUI();
    configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1, 1).fillboth());

    return configPanel;
  }

  @Override
  public void setParameters(SyncRecord settings) {
    // A reset signal makes getConfigPanel rebuild the controls before any saved values are applied
    // to them.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);

    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

    dateRanger.loadFromParameters(loadedSettings);

    // Each saved key is applied only if present, so a missing key leaves that control at its
    // current choice.
    if (loadedSettings.containsKey("group_by")) {
      _intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }
    if (loadedSettings.containsKey("to_curr_id")) {
      // The current selection's ID is the fallback; an ID the currency table does not know returns
      // null and leaves the selection unchanged.
      CurrencyType ctDefault = (CurrencyType) _currencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ctDefault.getIDString());
      CurrencyType ct = ctable.getCurrencyByIDString(currIdString);
      if (ct != null) {
        _currencyChoice.setSelectedItem(ct);
      }
    }
    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
    }
  }

  @Override
  public void goneAway() {
    if (_accountList != null) {
      _accountList.cleanUp();
    }
  }

  @Override
  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    config.put("group_by", _intervalChoice.getSelectedInterval().getConfigKey());
    CurrencyType baseCurrency = (CurrencyType) _currencyChoice.getSelectedItem();
    config.put("to_curr_id", baseCurrency.getIDString());

    // get the date range and interval data
    DateRange dateRange = dateRanger.getDateRange();
    // config gathers every setting used for this run, and storeReportSettings saves it with the
    // finished report.
    dateRanger.storeToParameters(config);

    TimeInterval interval = _intervalChoice.getSelectedInterval();
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(
        _dateFormat, dateRange, interval);

    // setup the report
    int numIntervals = dateRanges.length;
    // For example, two intervals give 2 * 3 + 1 = 7 header slots: the account column plus three
    // per interval.
    String[] columnHeaders = new String[getColumnCount(numIntervals)];
    columnHeaders[0] = "  \n" + strings.table_column_account;

    for (int i = 0; i < dateRanges.length; i++) {
      // getColumnCount(i) also gives the first column of interval i: 1 for i = 0 and 4 for i = 1.
      int col = getColumnCount(i);
      // With NONE or WEEK, the header shows the start and end dates on two lines, and the percent
      // headers get a " % " first line so all three columns have two-line headers.
      if (TimeInterval.NONE.equals(interval) || TimeInterval.WEEK.equals(interval)) {
        // for the "none" and "week" intervals, show the start and end dates in the header
        columnHeaders[col++] = _dateFormat.format(dateRanges[i].getStartDateInt())
            + "\n" + _dateFormat.format(dateRanges[i].getEndDateInt());
        columnHeaders[col++] = " % \n" + strings.sec_type;
        columnHeaders[col] = " % \n" + strings.report_total;

      } else {
        // otherwise just add the label
        columnHeaders[col++] = dateRanges[i].toTitleString(_locale);
        columnHeaders[col++] = strings.sec_type;
        columnHeaders[col] = strings.report_total;
      }
    }

    Report2 rpt = new Report2();
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));

    int i = 0;
    for (String title : columnHeaders) {
      // Only the first column gets the "account" key and left alignment; every interval column is
      // right-aligned.
      rpt.addColumn(i == 0 ? "account" : null).title(title).defaultAlignment(i == 0 ? CellStyle.Alignment.LEFT : CellStyle.Alignment.RIGHT);
      i++;
    }

    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(book);

    // One map per interval, keyed by type string, with balances taken as of that interval's end
    // date in the chosen currency.
    List<Map<String, AssetTypeGroup>> reportData = new ArrayList<Map<String, AssetTypeGroup>>();
    for (GraphInterval range : dateRanges) {
      reportData.add(
          AssetAllocationGraph.buildTypeBalances(
              mdGUI.getResources(),
              book,
              sourceAccounts,
              baseCurrency,
              range.getEndDateInt()));
    }

    boolean isEmptyReport = true;

    Set<String> securityTypes = new TreeSet<String>();
    // grandTotal[i] is the sum of all groups' total balances for interval i, and every
    // percent-of-total below divides by it.
    long[] grandTotal = new long[reportData.size()];
    int index = 0;
    for (Map<String, AssetTypeGroup> dateEntry : reportData) {
      securityTypes.addAll(dateEntry.keySet());
      for (AssetTypeGroup asset : dateEntry.values()) {
        if (asset != null) {
          grandTotal[index] += asset.getTotalBalance();
          // The report counts as empty only if every non-null group in every interval has no
          // accounts or a zero total; in that case generate returns null instead of a report.
          isEmptyReport &= asset.getAccountList().isEmpty() || asset.getTotalBalance() == 0;
        }
      }
      index++;
    }

    if (isEmptyReport) {
      return null;
    }

    String lastType = null;
    int typeCount = 0;
    long[] typeTotal = new long[reportData.size()];

    // The TreeSet gives types in sorted order, and a group of types ends whenever getAssetType of
    // the next type differs from lastType.
    for (String type : securityTypes) {
      String assetType = getAssetType(type);
      // When the asset type changes, the previous group is closed. If it held more than one type,
      // it gets a bold total row; otherwise its lone subtotal row, two from the end just before
      // its separator, is made bold instead.
      if (lastType == null || !lastType.equals(assetType)) {
        if (lastType != null) {
          if (typeCount > 1) {
            String typeLabel = lastType + strings.report_total_suffix;
            addTypeTotalRow(rpt, typeLabel, baseCurrency, dec, typeTotal, grandTotal);
            rpt.addSeparatorRow();
          } else {
            Optional.ofNullable(rpt.getRow(rpt.getRowCount()-2))
                    .ifPresent(row -> row.getVisibleCells().forEach(ReportCell::styleBold));
          }
        }
        // Clears the running group totals for the new asset type; this reuses index as the loop
        // counter.
        for (index = 0; index < typeTotal.length; index++) {
          typeTotal[index] = 0;
        }
        lastType = assetType;
        typeCount = 1;
      } else {
        typeCount += 1;
      }

      addTypeHeaderRow(rpt, type);
      Set<Account> accountSet = new HashSet<Account>();
      // subtotals covers just this type, while typeTotal keeps adding across every type in the
      // current asset-type group.
      long[] subtotals = new long[reportData.size()];
      index = 0;
      for (Map<String, AssetTypeGroup> dateEntry : reportData) {
        AssetTypeGroup assets = dateEntry.get(type);
        if (assets != null) {
          accountSet.addAll(assets.getAccountList());
          subtotals[index] += assets.getTotalBalance();
          typeTotal[index] += assets.getTotalBalance();
        }
        index++;
      }

      // The set merges accounts from all intervals, so an account with a balance in any interval
      // gets a row, sorted by account type and then by name without regard to case.
      List<Account> accountList = new ArrayList<Account>(accountSet);
      accountList.sort(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR);

      for (Account account : accountList) {
        addAccountRow(rpt, account, type, reportData, grandTotal, baseCurrency, dec);
      }

      String subtotalLabel = SUBTOTAL_INDENT + type + strings.report_total_suffix;
      addSubtotalRow(rpt, subtotalLabel, baseCurrency, dec, subtotals, grandTotal);
      rpt.addSeparatorRow();
    }
    // Closes the last group after the loop, using the same rule as the change check inside the
    // loop.
    if (lastType != null) {
      if (typeCount > 1){
        String typeLabel = lastType + strings.report_total_suffix;
        addTypeTotalRow(rpt, typeLabel, baseCurrency, dec, typeTotal, grandTotal);
        rpt.addSeparatorRow();
      } else {
        Optional.ofNullable(rpt.getRow(rpt.getRowCount()-2))
                .ifPresent(row -> row.getVisibleCells().forEach(ReportCell::styleBold));
      }

    } else {
      rpt.addSeparatorRow();
    }

    addGrandTotalRow(rpt, baseCurrency, dec, grandTotal);
    storeReportSettings(config, rpt);
    return rpt;
  }

  /**
   * Gets the asset type from the string and removes the security granularity.
   */
  private String getAssetType(String type) {
    // For example, "Stocks : Tech" becomes "Stocks", while "Cash" or a blank type is returned
    // unchanged.
    if (StringUtils.isBlank(type) || !type.contains(" : ")) {
      return type;
    }
    // remove security granularity
    int pos = type.indexOf(" : ");
    return type.substring(0, pos);
  }

  private static int getColumnCount(int numIntervals) {
    // Three columns per interval (amount, percent of type, percent of total) plus the label
    // column.
    return numIntervals * 3 + 1;
  }

  private static String formatPercent(double percent, char decimalChar) {
    // Turns a fraction into a percent with two decimals; for example 0.25 is shown as 25.
    return StringUtils.formatRate(percent * 100, decimalChar, 2, true);
  }

  private void addTypeHeaderRow(Report2 rpt, String type) {
    ReportRow row = rpt.addRow();
    row.addCell(type).styleBold().alignLeft();
  }

  private void setupAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter();
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setMode(AccountSelectListMode.MODE_TYPE);
  }

  private AccountFilter buildAccountFilter() {
    // Only investment, asset and bank accounts can be chosen, since these are the types the
    // allocation covers.
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    return accountFilter;
  }

  private ReportRow addAcctTypeHeaderRow(Report2 rpt, String header, boolean bold) {
    ReportRow row = rpt.addRow();
    row.addCell(header).style(bold ? CellStyle.Style.BOLD: CellStyle.Style.PLAIN);
    return row;
  }

  private void addAccountRow(Report2 rpt,
      Account account,
      String type,
      List<Map<String, AssetTypeGroup>> reportData,
      long[] grandTotals,
      CurrencyType baseCurrency,
      char dec) {
    ReportRow row = rpt.addRow();
    row.addCell(account.getFullAccountName())
            .alignLeft()
            .colorInactive(account.getAccountOrParentIsInactive())
            .reference(account);

    // Each interval always adds exactly three cells, left empty when the type or the account is
    // absent, so later columns stay lined up.
    for (int interval = 0; interval < reportData.size(); interval++) {
      Map<String, AssetTypeGroup> dateEntry = reportData.get(interval);
      AssetTypeGroup assets = dateEntry.get(type);
      if (assets == null) {
        addMissingIntervalCells(row);
      } else if (assets.getAccountList().contains(account)) {
        long balance = assets.getBalance(account);
        row.addCell(baseCurrency.formatSemiFancy(balance, dec)).alignRight().colorForAmount(balance);
        // The second cell is the account's share within its type, from the group, and the third is
        // its share of the grand total. For example, a balance of 250 against a total of 1000
        // gives 0.25, shown as 25.
        row.addCell(formatPercent(assets.getPercent(account), dec)).alignRight().colorForAmount(balance);
        double percent;
        // A zero grand total gives 0 percent rather than dividing by zero.
        if (grandTotals[interval] == 0) {
          percent = 0.0;
        } else {
          percent = baseCurrency.getDoubleValue(balance) / baseCurrency.getDoubleValue(grandTotals[interval]);
        }
        row.addCell(formatPercent(percent, dec)).alignRight().colorForAmount(balance);
      } else {
        addMissingIntervalCells(row);
      }
    }
  }

  private void addMissingIntervalCells(ReportRow row) {
    row.addCell();
    row.addCell();
    row.addCell();
  }

  private void addSubtotalRow(Report2 rpt, String header, CurrencyType baseCurrency, char dec, long[] subtotals, long[] grandTotals) {
    ReportRow row = addAcctTypeHeaderRow(rpt, header, false);
    for (int interval = 0; interval < subtotals.length; interval++) {
      row.addCell(baseCurrency.formatFancy(subtotals[interval],dec))
              .totalSubtotal()
              .colorForAmount(subtotals[interval])
              .alignRight();
      // A type's subtotal is always 100% of that type, so the middle column is fixed.
      row.addCell(formatPercent(1.0, dec)).totalSubtotal().alignRight();
      double percent;
      if (grandTotals[interval] == 0) {
        percent = 0.0;
      } else {
        percent = baseCurrency.getDoubleValue(subtotals[interval]) / baseCurrency.getDoubleValue(grandTotals[interval]);
      }
      row.addCell(formatPercent(percent, dec)).totalSubtotal().alignRight();
    }
  }

  private void addTypeTotalRow(Report2 rpt, String header, CurrencyType baseCurrency, char dec, long[] typeTotals, long[] grandTotals) {
    ReportRow row = addAcctTypeHeaderRow(rpt, header, true);
    for (int interval = 0; interval < typeTotals.length; interval++) {
      row.addCell(baseCurrency.formatFancy(typeTotals[interval],dec))
              .totalSubtotal()
              .colorForAmount(typeTotals[interval])
              .alignRight()
              .styleBold();
      // A total over several types has no within-type share, so that column is left blank.
      row.addCell(" ").totalSubtotal();
      double percent;
      if (grandTotals[interval] == 0) {
        percent = 0.0;
      } else {
        percent = baseCurrency.getDoubleValue(typeTotals[interval]) / baseCurrency.getDoubleValue(grandTotals[interval]);
      }
      row.addCell(formatPercent(percent, dec)).totalSubtotal().alignRight().styleBold();
    }
  }

  private void addGrandTotalRow(Report2 rpt, CurrencyType baseCurrency, char dec, long[] grandTotals) {
    ReportRow row = rpt.addRow();
    row.addCell(strings.report_total).styleBold().alignLeft().totalGrandtotal();
    for (long grandTotal : grandTotals) {
      row.addCell(baseCurrency.formatFancy(grandTotal, dec))
              .totalGrandtotal()
              .colorForAmount(grandTotal)
              .alignRight()
              .styleBold();
      // The grand total row leaves the within-type column blank and shows 100% of the total.
      row.addCell(" ").totalGrandtotal();
      row.addCell(formatPercent(1.0, dec)).totalGrandtotal().alignRight().styleBold();
    }
  }
}
