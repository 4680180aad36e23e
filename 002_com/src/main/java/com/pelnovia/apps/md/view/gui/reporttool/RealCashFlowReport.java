/*
 * Produces a cash-flow table with one row per outside account and one amount column per time
 * interval, chosen with a group-by control. generate loads preferences and records each choice in
 * a SyncRecord. It then splits the date range into intervals and builds the headers. Per-account
 * amounts come from the inherited buildAmounts, and the rows are added in sorted order. A totals
 * row and the inherited summary rows follow before the settings are stored. addItemRow and
 * getBalanceRow share one row layout: label columns, right-aligned amounts, negatives coloured 2,
 * and an optional final running-total column.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

public class RealCashFlowReport extends RealDetailedCashFlowReport {

  /**
   * Created by addSpecificControls, so setSpecificParameters and generate must not run before it.
   */
  private IntervalChooser intervalChoice;

  public String getName() {
    return mdGUI.getStr("report_cash_flow");
  }

  /**
   * Places the group-by label and chooser in grid row y and returns the next free row.
   */
  protected int addSpecificControls(int y) {
    intervalChoice = new IntervalChooser(mdGUI, true,
      new TimeInterval[] { 
        TimeInterval.NONE,
        TimeInterval.WEEK,
        TimeInterval.MONTH,
        TimeInterval.QUARTER,
        TimeInterval.YEAR
      },
      0
    );
    // Column 1 holds the label and column 2 the chooser, so both share row y.
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    _configPanel.add(intervalChoice, GridC.getc(2, y).field());
    y++;
    return y;
  }
  
  /** restore the group-by interval from the saved settings */
  protected void setSpecificParameters(SyncRecord settings) {
    // Without a saved key the chooser keeps its current selection.
    if (settings.containsKey("group_by")) {
      intervalChoice.selectFromParams(settings.getStr("group_by", ""));
    }
  }

  public Object generate() {
    SyncRecord config = new SyncRecord();

    loadSettingsFromPreferences();

    // Selected tags are saved under "tags2" only when filtering is on; any "tags" key is removed
    // either way.
    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    if (filterTags) {
      config.put("tags2", tags);
    }
    config.remove("tags");

    DateRange totalDateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);
    // get the date interval to group by
    TimeInterval interval = intervalChoice.getSelectedInterval();
    config.put("group_by", interval.getConfigKey());

    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, totalDateRange, interval);
    int numColumns = dateRanges.length; // one column per date interval
    boolean totalColumn = numColumns > 1;
    // One label column, one per interval, and a total column only when there are several
    // intervals; e.g. three months gives 3 + 2 = 5 columns.
    int columnCount = totalColumn ? (numColumns + 2) : (numColumns + 1);
    String[] columnHeaders = new String[columnCount];
    columnHeaders[0] = mdGUI.getStr("table_column_source_dest");
    // A single interval gives two columns, so the lone amount column gets the generic amount
    // heading instead of an interval title.
    if (columnCount == 2) {
      columnHeaders[1] = mdGUI.getStr("table_column_amount");
    } else {
      for (int index = 1; index < numColumns + 1; index++) {
        columnHeaders[index] = dateRanges[index - 1].toTitleString(_locale);
      }
      if (totalColumn) {
        columnHeaders[columnCount - 1] = mdGUI.getStr("total");
      }
    }
    
    DisplayInfo di = new DisplayInfo(_dec, _dateFormat, numColumns, 1, totalColumn, false, false, false);
    Report rpt = new Report(columnHeaders);
    // The label column weighs 50, interval columns 10 and the total column 15, all before
    // setColumnWeightsFromWidths is applied.
    rpt.setColumnWeight(0, 50);
    for (int index = 1; index< columnHeaders.length; index++) {
      rpt.setColumnWeight(index, 10);
    }
    if (totalColumn) {
      rpt.setColumnWeight(columnHeaders.length-1, 15);
    }
    setColumnWeightsFromWidths(rpt);
    
    rpt.setTitle(getName());
    rpt.setSubTitle(totalDateRange.format(_dateFormat));
    
    AccountFilter accountFilter = _accountList.getAccountFilter();
    List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(book);
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    AcctFilter srcAcctFilter = accountFilter.getAcctSearch();
    Map<Account, CashFlowItem> items = buildAmounts(filterTags, tags, dateRanges, srcAcctFilter, di);
    
    // The item amounts include a slot for the total column when there is one, so the totals array
    // matches it.
    int numericColumnCount = totalColumn ? (numColumns+1) : numColumns;
    TotalAmount[] total = new TotalAmount[numericColumnCount];

    List<CashFlowItem> itemList = new ArrayList<CashFlowItem>(items.values());
    // Rows appear in CashFlowItem's natural order, not the map's iteration order.
    Collections.sort(itemList);
    for (CashFlowItem item : itemList) {
      addItemRow(rpt, item, di.amountOffset, di.hasTotal);
      for (int index = 0; index < numericColumnCount; index++) {
        // Each total is created lazily in the base currency, so with no items every entry stays
        // null.
        if (total[index] == null) {
          total[index] = new TotalAmount(book.getCurrencies().getBaseType());
        }
        // The account's own currency is passed with each amount so TotalAmount can sum amounts
        // from several currencies in the base currency.
        total[index].incrementBy(item.amts[index], item.outsideAcct.getCurrencyType());
      }
    }
    // total row
    rpt.addRow(getTotalRow(total, di.amountOffset, book.getCurrencies().getBaseType(), di.hasTotal, false));

    addCashFlowSummary(rpt, sourceAccounts, items, totalDateRange, dateRanges, di);
        
    storeReportSettings(config, rpt);

    return rpt;
  }

  /**
   * Accounts whose balances are negated have every amount sign-flipped for display.
   */
  private void addItemRow(Report rpt, CashFlowItem item, int amountOffset, boolean hasTotal) {
    int multiplier = item.outsideAcct.balanceIsNegated() ? -1 : 1;
    // The row width is the label columns plus one cell per stored amount.
    int totalColumns = item.amts.length + amountOffset;

    RecordRow row = new RecordRow(new String[totalColumns],
                                  new byte[totalColumns],
                                  new byte[totalColumns],
                                  new byte[totalColumns],
                                  new byte[totalColumns]);
    
    row.labels[0] = item.label;
    
    // label columns
    for (int index = 0; index < amountOffset; index++) {
      row.align[index] = 1;
      row.style[index] = 1;
      row.color[index] = 1;
    }
    
    // set the amounts
    long total = 0;
    for (int index = amountOffset; index < totalColumns; index++) {
      long amount = item.amts[index - amountOffset] * ((long) multiplier);

      // With a total column, the last cell shows the sum of the flipped amounts to its left and
      // ignores the item's last stored value. For example, amounts {100, -40, x} give 100, -40 and
      // 60, or -100, 40 and -60 when negated.
      if (hasTotal) {
        if (index == (totalColumns-1)) {
          // last column is the total
          row.labels[index] = item.formatValue(total);
          row.color[index] = total < 0 ? (byte) 2 : (byte) 1;
        }
        else {
          total += amount;
          row.labels[index] = item.formatValue(amount);
          row.color[index] = amount < 0 ? (byte) 2 : (byte) 1;
        }
      }
      else {
        row.labels[index] = item.formatValue(amount);
        row.color[index] = amount < 0 ? (byte) 2 : (byte) 1;
      }

      row.align[index] = 2;
      row.style[index] = 1;
      row.total[index] = 0;
    }

    // Links the row to the outside account so the row can be traced back to it.
    row.reference = item.outsideAcct;
    rpt.addRow(row);
  }

  /**
   * Builds a row of balances, one column per interval, with the running total in the
   * last column when the display has a total column; for a starting or ending balance row
   * that column holds the first interval's starting or the last interval's ending balance.
   */
  protected RecordRow getBalanceRow(String labelKey, GraphInterval[] intervals, boolean starts, CurrencyType baseCurr, long[] balance, DisplayInfo di) {
    // The balance array is expected to include a slot for the total column when di.hasTotal is
    // set.
    int totalColumns = balance.length + di.amountOffset;
    RecordRow row = new RecordRow(new String[totalColumns],
                                  new byte[totalColumns],
                                  new byte[totalColumns],
                                  new byte[totalColumns],
                                  new byte[totalColumns]);
    row.labels[0] = mdGUI.getStr(labelKey);
    // label columns
    for (int index = 0; index < di.amountOffset; index++) {
      row.align[index] = 1;
      row.style[index] = 1;
      row.color[index] = 1;
    }
    // set the amounts
    long total = 0;
    for (int index = di.amountOffset; index < totalColumns; index++) {
      long amount = balance[index - di.amountOffset];

      if (di.hasTotal) {
        // As in item rows, the last column holds the sum of the amounts to its left instead of a
        // stored value, except that a balance row shows the balance at the range's start or end.
        if (index == (totalColumns-1)) {
          // last column is the total
          if (intervals != null) total = starts ? balance[0] : balance[balance.length - 2];
          row.labels[index] = baseCurr.formatFancy(total, _dec);
          row.color[index] = total < 0 ? (byte) 2 : (byte) 1;
        }
        else {
          total += amount;
          row.labels[index] = baseCurr.formatFancy(amount, _dec);
          row.color[index] = amount < 0 ? (byte) 2 : (byte) 1;
        }
      }
      else {
        row.labels[index] = baseCurr.formatFancy(amount, _dec);
        row.color[index] = amount < 0 ? (byte) 2 : (byte) 1;
      }

      row.align[index] = 2;
      row.style[index] = 1;
      row.total[index] = 0;
    }
    // Balance rows belong to no single account, so they carry no reference.
    row.reference = null;
    return row;
  }


}
