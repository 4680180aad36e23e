/*
 * Produces a cash flow report whose amounts are split into columns by a chosen time interval,
 * adding a group-by chooser to the detailed cash flow report's controls. generate gathers the date
 * range, interval, tags and accounts into a config record, and buildAmounts returns one item per
 * outside account. It writes the items in sorted order with their signs reversed, then a
 * base-currency total row and the cash flow summary. With more than one interval, an extra column
 * holds each row's total.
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
  private IntervalChooser intervalChoice;

  public String getName() {
    return this.mdGUI.getStr("report_cash_flow");
  }

  protected int addSpecificControls(int y) {
    // Adds one control row at y and returns the next free row index for the caller's layout.
    this.intervalChoice = new IntervalChooser(this.mdGUI, true, new TimeInterval[]{TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.FISCAL_QUARTER, TimeInterval.YEAR, TimeInterval.FISCAL_YEAR}, 0);
    this.configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    this.configPanel.add(this.intervalChoice, GridC.getc(2, y).field());
    ++y;
    return y;
  }

  protected void setSpecificParameters(SyncRecord settings) {
    // Without a group_by key the chooser keeps its current interval.
    if(settings.containsKey("group_by")) {
      this.intervalChoice.selectFromParams(settings.getStr("group_by", ""));
    }
  }

  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    boolean filterTags = this._filterTagsCheckbox.isSelected();
    List<String> tags = this._tagsField.getSelectedTags();
    if(filterTags) {
      config.put("tags2", tags);
    }

    config.remove("tags");
    DateRange totalDateRange = this.dateRanger.getDateRange();
    this.dateRanger.storeToParameters(config);
    TimeInterval interval = this.intervalChoice.getSelectedInterval();
    config.put("group_by", interval.getConfigKey());
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(this._dateFormat, totalDateRange, interval);
    int numColumns = dateRanges.length;
    boolean totalColumn = numColumns > 1;
    // Example: three monthly intervals give five columns: label, three months and total. A single
    // interval gives two columns, label and amount, with no total column.
    int columnCount = totalColumn?numColumns + 2:numColumns + 1;
    String[] columnHeaders = new String[columnCount];
    columnHeaders[0] = this.mdGUI.getStr("table_column_source_dest");
    int index;
    if(columnCount == 2) {
      columnHeaders[1] = this.mdGUI.getStr("table_column_amount");
    } else {
      for(index = 1; index < numColumns + 1; ++index) {
        columnHeaders[index] = dateRanges[index - 1].toTitleString(this._locale);
      }

      if(totalColumn) {
        columnHeaders[columnCount - 1] = this.mdGUI.getStr("total");
      }
    }

    DisplayInfo di = new DisplayInfo(this.dec, this._dateFormat, numColumns, 1, totalColumn, false, false, false);
    Report2 rpt = new Report2();
    for(index = 0; index < columnHeaders.length; ++index) {
      rpt.addColumn().title(columnHeaders[index]).defaultAlignment(index == 0 ? CellStyle.Alignment.LEFT : CellStyle.Alignment.RIGHT);
    }

    rpt.setTitle(this.getName());
    rpt.setSubTitle(totalDateRange.format(this._dateFormat));
    AccountFilter accountFilter = this._accountList.getAccountFilter();
    List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(this.book);
    config.put("accounts", GraphReportUtil.encodeAcctList(this._accountList));
    AcctFilter srcAcctFilter = accountFilter.getAcctSearch();
    Map<Account, CashFlowItem> items = this.buildAmounts(filterTags, tags, dateRanges, srcAcctFilter, di);
    int numericColumnCount = totalColumn?numColumns + 1:numColumns;
    // One base-currency TotalAmount per numeric column. Each item amount is added along with its
    // outside account's currency.
    TotalAmount[] total = new TotalAmount[numericColumnCount];
    // A range without cash flow still gets a total row of zeroes.
    for(int i = 0; i < numericColumnCount; ++i) {
      total[i] = new TotalAmount(this.book.getCurrencies().getBaseType());
    }
    List<CashFlowItem> itemList = new ArrayList<>(items.values());
    Collections.sort(itemList);

    // Rows follow CashFlowItem's natural ordering, and each item's amounts are added column by
    // column into the matching totals.
    for(CashFlowItem item : itemList) {
      this.addItemRow(rpt, item, di.amountOffset, di.hasTotal);

      for(int i = 0; i < numericColumnCount; ++i) {
        if(total[i] == null) {
          total[i] = new TotalAmount(this.book.getCurrencies().getBaseType());
        }

        total[i].incrementBy(item.amts[i], item.outsideAcct.getCurrencyType());
      }
    }

    this.addTotalRow(rpt, total, di.amountOffset, this.book.getCurrencies().getBaseType(), di.hasTotal, false, true);
    this.addCashFlowSummary(rpt, sourceAccounts, items, totalDateRange, dateRanges, di);
    this.storeReportSettings(config, rpt);
    return rpt;
  }

  /**
   * The label fills the first cell and amountOffset - 1 cells are skipped, so amounts start at
   * column amountOffset. With a total column, the item's last stored amount is not shown; the sum
   * of the negated interval amounts appears there instead. Example: amounts 100 and -40 display as
   * -100 and 40, with a total of -60.
   */
  private void addItemRow(Report2 rpt, CashFlowItem item, int amountOffset, boolean hasTotal) {
    // item amounts are shown with their sign reversed
    int multiplier = -1;
    int totalColumns = item.amts.length + amountOffset;
    ReportRow row = rpt.addRow();
    row.addCell(item.label).colorInactive(item.inactive);
    row.skipCells(amountOffset - 1);

    long runningTotal = 0L;

    for(int index = amountOffset; index < totalColumns; ++index) {
      long amt = item.amts[index - amountOffset] * (long)multiplier;
      if(hasTotal) {
        if(index == totalColumns - 1) {
          row.addCell(item.formatValue(runningTotal)).colorForAmount(runningTotal);
        } else {
          runningTotal += amt;
          row.addCell(item.formatValue(amt)).colorForAmount(amt);
        }
      } else {
        row.addCell(item.formatValue(amt)).colorForAmount(amt);
      }
    }

    row.setDefaultReference(item.outsideAcct);
  }

  /**
   * One balance, income or expense row of the summary, with an amount for each interval and, with
   * a total column, the sum of the interval amounts, or for a balance row the first interval's
   * starting balance or the last interval's ending balance.
   */
  @Override
  protected void addBalanceRow(Report2 rpt, String labelKey, GraphInterval[] intervals, boolean starts, CurrencyType baseCurr, long[] balance, DisplayInfo di) {
    int totalColumns = balance.length + di.amountOffset;
    ReportRow row = rpt.addRow();
    row.addCell(this.mdGUI.getStr(labelKey));
    row.skipCells(di.amountOffset - 1);

    long runningTotal = 0L;

    for(int index = di.amountOffset; index < totalColumns; ++index) {
      long amt = balance[index - di.amountOffset];
      if(di.hasTotal) {
        if(index == totalColumns - 1) {
          // The last balance slot maps to the total column itself, so length - 2 is the last
          // interval. When intervals is null, the total cell keeps the running sum of the interval
          // amounts.
          if(intervals != null) runningTotal = starts ? balance[0] : balance[balance.length - 2];
          row.addCell(baseCurr.formatFancy(runningTotal, this.dec)).colorForAmount(runningTotal);
        } else {
          runningTotal += amt;
          row.addCell(baseCurr.formatFancy(amt, this.dec)).colorForAmount(amt);
        }
      } else {
        row.addCell(baseCurr.formatFancy(amt, this.dec)).colorForAmount(amt);
      }
    }
  }
}
