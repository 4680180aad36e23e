/*
 * Turns the detailed transfer report into a summary grouped by time interval, using
 * addSpecificControls and setSpecificParameters to add and restore a group-by chooser. generate
 * splits the date range into intervals and uses the inherited buildTotalAmounts for per-account
 * sums. It then emits a transfers-in section and a transfers-out section, each ending in a total
 * row, and closes with a grand total that adds the two section totals column by column. The tags,
 * dates, interval and accounts are put into a settings record that is stored with the report.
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

  private IntervalChooser intervalChoice;

  public String getName() { return mdGUI.getStr("report_transfers"); }

  /**
   * Adds the group-by row at grid row y and returns the next free row, so the caller can keep
   * laying out below it.
   */
  protected int addSpecificControls(JPanel configPanel, int y) {
    intervalChoice = new IntervalChooser(mdGUI, true, new TimeInterval[] {
        TimeInterval.NONE,
        TimeInterval.WEEK,
        TimeInterval.MONTH,
        TimeInterval.QUARTER,
        TimeInterval.FISCAL_QUARTER,
        TimeInterval.YEAR,
        TimeInterval.FISCAL_YEAR
    }, 0);
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),
                    GridC.getc(1, y).label());
    configPanel.add(intervalChoice, GridC.getc(2, y++).field());
    return y;
  }
  
  /**
   * The chooser is only touched when group_by was saved; otherwise it keeps its current choice.
   */
  protected void setSpecificParameters(SyncRecord settings) {
    if (settings.containsKey("group_by")) {
      intervalChoice.selectFromParams(settings.getStr("group_by", ""));
    }
  }
  
  public Object generate() {
    SyncRecord paramsIn = new SyncRecord();
    loadSettingsFromPreferences();
    CurrencyType curr = book.getCurrencies().getBaseType();
    // tags to filter on, stored only if tag filtering is enabled
    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    if (filterTags) {
      paramsIn.put("tags2", tags); // use tag filter
    }
    paramsIn.remove("tags"); // remove tagslist
    
    DateRange dates = dateRanger.getDateRange();
    dateRanger.storeToParameters(paramsIn);
    TimeInterval interval = intervalChoice.getSelectedInterval();
    paramsIn.put("group_by", interval.getConfigKey());
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dates, interval);
    int numColumns = dateRanges.length;
    boolean totalColumn = numColumns > 1;
    // Four quarters give 4+2 = 6 columns (account, four quarters, total); one interval gives 2
    // columns and no total.
    int columnCount = totalColumn ? numColumns + 2 : numColumns + 1; // account x intervals x total(optional)
    // create our column headers
    String[] columnHdrs = new String[columnCount];
    columnHdrs[0] = mdGUI.getStr("table_column_account");
    for(int index=1; index<=numColumns; index++) {
      columnHdrs[index] = dateRanges[index-1].toTitleString(_locale);
    }
    if (totalColumn) {
      columnHdrs[columnCount-1] = mdGUI.getStr("total");
    }
    
    // Carries the format, the interval count and the total flag to the shared helpers; the amount
    // offset of 1 shifts amounts past the account column.
    DisplayInfo di = new DisplayInfo(mdGUI, dec, _dateFormat,
                                     numColumns, 1, // this indents the header labels for the amounts
                                     totalColumn, false, false, false);


    Report rpt = new Report(columnHdrs);
    rpt.setColumnWeight(0, 40);
    for(int index=1; index<columnHdrs.length; index++) {
      rpt.setColumnWeight(index, 10);
    }
    if (totalColumn) {
      rpt.setColumnWeight(columnHdrs.length-1, 15); // last column is wider
    }
    setColumnWeightsFromWidths(rpt);

    rpt.setTitle(getName());
    rpt.setSubTitle(dates.format(_dateFormat));
    AccountFilter targetsToReportOn = _targetAccountList.getAccountFilter();
    paramsIn.put("accounts", GraphReportUtil.encodeAcctList(_targetAccountList));
    AcctFilter tgtAcctFilter = targetsToReportOn.getAcctSearch();
    
    AccountFilter sourceFilter = _sourceAcctSelector.getAccountFilter();
    AcctFilter srcAcctFilter;
    // Same source handling as the tag report: a flag for all accounts, otherwise an encoded
    // account list and its search.
    if (sourceFilter.isAllAccounts()) {
      paramsIn.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    } else {
      paramsIn.put("source_accts", GraphReportUtil.encodeAcctList(sourceFilter));
      srcAcctFilter = sourceFilter.getAcctSearch();
    }

    // for each account
    Hashtable<Account, XferAccountData> accountTable = buildTotalAmounts(filterTags, tags, dates, dateRanges, srcAcctFilter, tgtAcctFilter, di);

    // create each row
    int amtColumnCount = totalColumn ? numColumns + 1 : numColumns;
    String[] amtStr = new String[amtColumnCount];
    byte[] amtColor = new byte[amtColumnCount];
    String hdrStr = mdGUI.getStr("TRANSFERS_IN");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));
    // Passing true selects the transfers-in pass, which adds its account rows to rpt and returns
    // per-column sums for the section total.
    long[] incAmt = computeTotalAmounts(rpt, book.getRootAccount(), curr, accountTable, targetsToReportOn, sourceFilter, di, true);
    for (int index = 0; index<amtColumnCount; index++) {
      amtStr[index] = getAmountDisplay(curr, di.dec, incAmt[index]);
      amtColor[index] = incAmt[index] < 0 ? (byte) 2 : (byte) 1;
    }
    rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);
    hdrStr = mdGUI.getStr("TRANSFERS_OUT");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));
    // Passing false selects the transfers-out pass over the same account table.
    long[] expAmt = computeTotalAmounts(rpt, book.getRootAccount(), curr, accountTable, targetsToReportOn, sourceFilter, di, false);
    for(int index=0; index<amtColumnCount; index++) {
      amtStr[index] = getAmountDisplay(curr, di.dec, expAmt[index]);
      amtColor[index] = expAmt[index] < 0 ? (byte) 2 : (byte) 1;
    }
    rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);
    // subtotals
    for (int index = 0; index<amtColumnCount; index++) {
      // The grand total adds the in and out sums column by column, e.g. 800 and -300 give 500.
      long subtot = incAmt[index]+expAmt[index];
      amtStr[index] = getAmountDisplay(curr, di.dec, subtot);
      amtColor[index] = subtot < 0 ? (byte) 2 : (byte) 1;
    }
    // blank row
    rpt.addRow(RecordRow.BLANK_ROW);
    rpt.addRow(getGrandTotalRow(amtStr, amtColor, di.amountOffset));
    
    // Saves the collected settings with the report so the same choices can be restored later.
    storeReportSettings(paramsIn,rpt);
    return rpt;
  }

}
