/*
 * Adds grouping by time interval to the detailed transfer report: addSpecificControls places the
 * interval chooser and setSpecificParameters restores its setting. generate gets per-account
 * transfer totals from buildTotalAmounts and then writes two sections through computeTotalAmounts,
 * first transfers in and then transfers out, each followed by its own total row. A grand total row
 * adds the two section totals column by column. Columns are the account name, one per interval,
 * and a total column when there is more than one interval.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.Hashtable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransferReport extends DetailedTransferReport {
  /**
   * Created in addSpecificControls, which must run before generate or setSpecificParameters reads
   * it.
   */
  private IntervalChooser intervalChoice;

  public String getName() {
    return mdGUI.strings().report_transfers;
  }

  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    CurrencyType baseCurrency = book.getCurrencies().getBaseType();
    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();

    // Tags are saved under tags2 only while tag filtering is on.
    if (filterTags) {
      config.put("tags2", tags);
    }
    config.remove("tags");  // that's the old value

    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);
    TimeInterval interval = intervalChoice.getSelectedInterval();
    config.put("group_by", interval.getConfigKey());
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(
            _dateFormat, dateRange, interval);
    final int numColumns = dateRanges.length;
    final boolean totalColumn = numColumns > 1;
    // The count includes the account column. Four intervals give six columns (account, four
    // intervals, total), and one interval gives two.
    final int columnCount = (totalColumn ? numColumns + 2: numColumns+1);
    String[] columnHeaders = new String[columnCount];
    columnHeaders[0] = mdGUI.getStr("table_column_account");
    for (int index = 1; index <= numColumns; index++)
      columnHeaders[index] = dateRanges[index-1].toTitleString(_locale);
    if (totalColumn)
      columnHeaders[columnCount-1] = mdGUI.getStr("total");
    DisplayInfo di = new DisplayInfo(mdGUI, dec, _dateFormat, numColumns, 1, totalColumn, false, false, false);
    Report rpt = new Report(columnHeaders);
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    AccountFilter targetAccounts = _targetAccountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_targetAccountList));
    AcctFilter tgtAcctFilter = targetAccounts.getAcctSearch();

    AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();
    AcctFilter srcAcctFilter;
    if (sourceAccounts.isAllAccounts()) {
      config.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    } else {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
      srcAcctFilter = sourceAccounts.getAcctSearch();
    }

    Hashtable<Account, XferAccountData> accountTable =
          buildTotalAmounts(filterTags, tags, dateRange, dateRanges,
                            srcAcctFilter, tgtAcctFilter, di);
    // Same as columnCount but without the account column. It sizes the amounts of each summary
    // row.
    int numericColumnCount = (totalColumn ? numColumns + 1 : numColumns);
    // Reused by all three summary rows, and each loop below overwrites every slot before its row
    // is built.
    String[] amtStr = new String[numericColumnCount];
    byte[] amtColor = new byte[numericColumnCount];

    String hdrStr = mdGUI.getStr("TRANSFERS_IN");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));
    // The final true selects the incoming section. The call adds that section's account rows and
    // returns one sum per numeric column.
    long[] incAmt = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency,
                                        accountTable, targetAccounts,
                                        sourceAccounts, di, true);
    for (int index = 0; index < numericColumnCount; index++) {
      amtStr[index] = getAmountDisplay(baseCurrency, di.dec, incAmt[index]);
      // Color code 2 marks a negative amount and 1 marks any other amount.
      amtColor[index] = (incAmt[index] < 0) ? (byte)2 : (byte)1;
    }
    rpt.addRow(getAcctTypeTotalRow(hdrStr+di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);

    hdrStr = mdGUI.getStr("TRANSFERS_OUT");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));
    long[] expAmt = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency,
                                        accountTable, targetAccounts,
                                        sourceAccounts, di, false);
    for (int index = 0; index < numericColumnCount; index++) {
      amtStr[index] = getAmountDisplay(baseCurrency, di.dec, expAmt[index]);
      amtColor[index] = (expAmt[index] < 0) ? (byte)2 : (byte)1;
    }
    rpt.addRow(getAcctTypeTotalRow(hdrStr+di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);

    for (int index = 0; index < numericColumnCount; index++) {
      // Example: 500 in and -200 out in a column show 300 in the grand total.
      long total = incAmt[index] + expAmt[index];
      amtStr[index] = getAmountDisplay(baseCurrency, di.dec, total);
      amtColor[index] = (total < 0) ? (byte)2 : (byte)1;
    }
    // The out section already ends with a blank row, so two blank rows come before the grand
    // total.
    rpt.addRow(RecordRow.BLANK_ROW);
    rpt.addRow(getGrandTotalRow(amtStr, amtColor, di.amountOffset));
    storeReportSettings(config, rpt);
    return rpt;
  }

  /**
   * Places the label and chooser on row y and returns the next free row.
   */
  protected int addSpecificControls(JPanel configPanel, int y) {
    intervalChoice = new IntervalChooser(mdGUI, true,
            new TimeInterval[]{ TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.FISCAL_QUARTER, TimeInterval.YEAR, TimeInterval.FISCAL_YEAR}, 0);
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),
            GridC.getc(1, y).label());
    configPanel.add(intervalChoice,
            GridC.getc(2, y).field());
    y++;
    return y;
  }

  protected void setSpecificParameters(SyncRecord settings) {
    if (settings.containsKey("group_by"))
      intervalChoice.selectFromParams(settings.getStr("group_by", ""));
  }
}
