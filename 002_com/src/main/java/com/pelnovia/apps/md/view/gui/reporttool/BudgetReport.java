/*
 * Builds a budget-versus-actual report for one chosen budget over a date range, optionally split
 * into time intervals. getConfigPanel creates the budget, date, grouping and checkbox controls.
 * setParameters calls it first and then loads saved or default settings into those controls.
 * generate reads the controls, asks the budget to calculate per-interval amounts and lays them out
 * as rows: expenses first, then income, each section with a title row, optional subtotals per
 * top-level category and a section total. Choosing a budget by hand records it as the book's
 * default budget for later runs.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemDetail;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The report generation module for exporting budget summary reports
 */
public class BudgetReport extends ReportGenerator {
  
  /**
   * Parameter key on the root account that stores the key of the last hand-picked budget;
   * setParameters reads it when the settings name no budget.
   */
  private static final String DEFAULT_BUDGET_KEY = "budgetReport.defaultBudget";
  
  private JComboBox budgetChoice;
  private IntervalChooser groupByChoice;
  private JCheckBox allCategoriesBox;
  private JCheckBox subtotalCategoriesBox;
  private JCheckBox showZeroItemsBox;
  
  /**
   * Set around programmatic budget selection so the combo box listener does not store that
   * selection as the new default.
   */
  private boolean _suppressNotifications = false;
  
  public String getName() {
    return mdGUI.getStr("report_budget");
  }
  
  /**
   * Rebuilds all controls when reset is true or no panel exists yet; otherwise returns the
   * existing panel unchanged. The date range starts as this month, and the controls are laid out
   * one per grid row, with labels in column 1 and fields in column 2.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if(reset || _configPanel == null) {
      
      setupConfigPanel(reset);
      _dateRanger.setOption(DateRangeOption.DR_THIS_MONTH.getResourceKey());
      
      // add the budget
      budgetChoice = new JComboBox();
      
      // Budgets appear in the order the book's budget list returns them; with no budgets the combo
      // box stays empty and generate reports nothing.
      BudgetList budgetList = book.getBudgets();
      for(Iterator it = budgetList.getAllBudgets().iterator(); it.hasNext();) {
        budgetChoice.addItem((Budget)(it.next()));
      }
      
      // Any selection change not made while _suppressNotifications is set, that is a user pick, is
      // saved as the default budget.
      budgetChoice.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          if(!_suppressNotifications) {
            Budget selectedBudget = (Budget)budgetChoice.getSelectedItem();
            saveDefaultBudget(selectedBudget);
          }
        }
      });
      
      // Grouping choices run from no split (index 0, preselected) through week, month, quarter and
      // year.
      groupByChoice = new IntervalChooser(mdGUI, false, 
              new TimeInterval[] {TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, 
                                    TimeInterval.QUARTER, TimeInterval.YEAR}, 0);
      
      allCategoriesBox = new JCheckBox(mdGUI.getStr("report_include_allcats"), false);
      showZeroItemsBox = new JCheckBox(mdGUI.getStr("report_budget_show_zeroes"), false);
      subtotalCategoriesBox = new JCheckBox(mdGUI.getStr("report_subtotal_cats"), false);
      
      // assemble the config panel
      int y = 0;        
      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"budget")), GridC.getc(1, y).label());
      _configPanel.add(budgetChoice, GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
      _configPanel.add(groupByChoice, GridC.getc(2, y++).field());
      _configPanel.add(allCategoriesBox, GridC.getc(2, y++).field());
      _configPanel.add(showZeroItemsBox, GridC.getc(2, y++).field());
      _configPanel.add(subtotalCategoriesBox, GridC.getc(2, y++).field());

      // fill the remaining vertical space
      _configPanel.add(Box.createVerticalStrut(8), GridC.getc(1, y).wy(1.0f));
    }
    return _configPanel;
  }
  
  /**
   * Builds the panel, rebuilding it on a reset signal, before touching any control. It then
   * selects a budget in this order: the budget_key in the settings, else the default stored on the
   * root account, else whatever the budget list reports as current. If none is found, the current
   * selection is left as it is.
   */
  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    this.getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    _dateRanger.loadFromParameters(loadedSettings);
    
    // set the budget
    Budget b = book.getBudgets().getBudgetWithKey(loadedSettings.getStr("budget_key", null));
    if(b != null) {
      _suppressNotifications = true;
      budgetChoice.setSelectedItem(b);
      _suppressNotifications = false;
    } else {
      // first try to set the default budget
      Budget currentBudget = null;
      String defaultKey = book.getRootAccount().getParameter(DEFAULT_BUDGET_KEY, null);

      if(defaultKey != null) currentBudget = book.getBudgets().getBudgetWithKey(defaultKey);
      if(currentBudget == null) currentBudget = book.getBudgets().findCurrentBudget();
      
      if(currentBudget != null) {
        _suppressNotifications = true;
        budgetChoice.setSelectedItem(currentBudget);
        _suppressNotifications = false;
      }
    }

    // Older settings stored group_by as a list index, so a value starting with a digit is mapped
    // to an interval key first; for example "2" becomes the month key.
    if(loadedSettings.containsKey("group_by")) {
      // upgrade the old 'group_by' to use interval keys.
      String setting = loadedSettings.getStr("group_by", "");
      if(!StringUtils.isBlank(setting) && Character.isDigit(setting.charAt(0))) {
        setting = convertOldIndexURL(setting);
      }
      groupByChoice.selectFromParams(setting);
    }
    allCategoriesBox.setSelected(loadedSettings.getBoolean("all_categories", false));
    subtotalCategoriesBox.setSelected(loadedSettings.getBoolean("subtotal_categories", false));
    // Empty settings mean defaults or a reset, so zero rows are hidden; saved report settings that
    // lack show_zeroes show them.
    if(loadedSettings.size() ==0) {
      // if default or reset parameters, don't show zero items
      showZeroItemsBox.setSelected(false);
    } else {
      // if report parameters, show zero items unless the setting says otherwise
      showZeroItemsBox.setSelected(loadedSettings.getBoolean("show_zeroes", true));
    }
  }
  
  /**
   * Notifying the book marks the root account as modified so the new parameter is kept.
   */
  private void saveDefaultBudget(Budget selectedBudget) {
    book.getRootAccount().setParameter(DEFAULT_BUDGET_KEY, selectedBudget.getKey());
    book.notifyAccountModified(book.getRootAccount());
  }
  
  /**
   * Maps 1 to week, 2 to month, 3 to quarter and 4 to year; 0 and every other number fall back to
   * no grouping.
   */
  private String convertOldIndexURL(String setting) {
    int index = Integer.parseInt(setting);
    switch(index) {
      case 1: return TimeInterval.WEEK.getConfigKey();
      case 2: return TimeInterval.MONTH.getConfigKey();
      case 3: return TimeInterval.QUARTER.getConfigKey();
      case 4: return TimeInterval.YEAR.getConfigKey();
      default: return TimeInterval.NONE.getConfigKey();
    }
  }
  
  /**
   * Returns null when no budget is selected or no row passes the filters, first showing an error
   * message unless dialogs are suppressed; otherwise returns the Report. Every option read is
   * copied into config, which is stored with the report only on success so a rerun restores the
   * same choices.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    
    Budget b = (Budget) budgetChoice.getSelectedItem();
    if(b == null) {
      if(!_suppressMessageDialogs) mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      return null;
    }
    config.put("budget_key", b.getKey());
    
    CurrencyTable currencyTable = book.getCurrencies();
    CurrencyType baseCurr = currencyTable.getBaseType();

    DateRange dateRange = _dateRanger.getDateRange();
    // keep the date settings in case user edits parameters and reruns report
    _dateRanger.storeToParameters(config);

    TimeInterval groupBy = groupByChoice.getSelectedInterval();
    config.put("group_by", groupBy.getConfigKey());
    
    boolean showAllCategories = allCategoriesBox.isSelected();
    config.put("all_categories", showAllCategories);
    
    boolean subtotalCategories = subtotalCategoriesBox.isSelected();
    config.put("subtotal_categories", subtotalCategories);

    boolean showZeroes = showZeroItemsBox.isSelected();
    config.put("show_zeroes", showZeroes);

    // *****  set up the report headers ******
    ArrayList intervalList = GraphInterval.getIntervalList(dateRange, groupBy, _dateFormat, true);
    GraphInterval[] intervals = (GraphInterval[])intervalList.toArray(new GraphInterval[intervalList.size()]);
    int numIntervals = intervals.length;
    
    // Each interval gets three columns (budgeted, actual, difference) after the category column;
    // three monthly intervals give 1 + 3*3 = 10 columns. Interval titles are appended to the
    // budgeted header only when there is more than one interval.
    String[] headers = new String[1 + (3*intervals.length)];
    headers[0] = mdGUI.getStr("category");
    for(int i=0, j=1; j<headers.length;) {
      headers[j++] = mdGUI.getStr("bdgt_amt_s")
                         +(numIntervals>1?": "+intervals[i++].toTitleString(_locale):"");
      headers[j++] = mdGUI.getStr("bdgt_actual_s");
      headers[j++] = mdGUI.getStr("bdgt_diff_s");
    }

    // *****  create the report from headers ******
    Report rpt = new Report(headers);
    
    // set the column weights; the category column is twice as wide
    rpt.setColumnWeight(0, 20);
    for(int i=1; i<headers.length; i++) {
      rpt.setColumnWeight(i, 10);
    }
    this.setColumnWeightsFromWidths(rpt);
    rpt.setTitle(UiUtil.addLabelSuffix(mdGUI,getName()) + b.getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));

    // get budget items
    Budget.CalculationResults budgetResults = b.calculate(intervals, showAllCategories, showZeroes, false);
    
    // Appended to the category name of items that have no budget items; getItemRow also shows a
    // zero budgeted amount for them.
    String unbudgetedSuffix = String.format(" (%s)", mdGUI.getStr("noBudget"));
    ArrayList entryList = new ArrayList();
    BudgetItemDetail reportItem;
    int rowsAdded = 0;
    
    // Subtotal arrays are sized by the number of intervals in the results and summed element by
    // element from each item's budgeted and actual arrays.
    int intervalLength = budgetResults.getActualIncomeList().length;
    // top is the depth-1 parent of the category whose subtotal is being accumulated, and last
    // holds the previous top after a change; both start null.
    Account top=null, last=null;
    long[] subtotalBudgeted = new long[intervalLength];
    long[] subtotalActual = new long[intervalLength];
    Arrays.fill(subtotalBudgeted, 0);
    Arrays.fill(subtotalActual, 0);
    
    // loop for income and expense
    // i1 is the pass number and i2 counts down: first pass expenses, second pass incomes
    for(int i1=0, i2=1; i2>=0; i1++, i2--) {
      // Records whether this pass has written its section title row yet; the title is added just
      // before the first item row that passes the filters.
      boolean haveEntry=false;
      String entryType;

      // get budget data from report
      for(Iterator it = budgetResults.getItemList().iterator(); it.hasNext();) {
        reportItem = (BudgetItemDetail)it.next();
        // Pass 0 (i1==0) keeps only expense items, and pass 1 (i2==0) keeps only income items.
        if((i1==0 && reportItem.isIncome()) || (i2==0 && !reportItem.isIncome())) {
          continue;  // don't show income(expense) on first(second) pass
        }
        // An item already placed is never written a second time, even if the item list repeats it.
        if(entryList.contains(reportItem)) {
          continue; // already seen a row for this item
        }
        if(reportItem.hasNoData() && !showZeroes) {
          continue; // skip items with no data unless we explicitly requested them
        }

        // if this is the first row that meets conditions, then 
        // add a title row for the first section   
        if(!haveEntry) {
          entryType = i1==1?"report_incomes":"report_expenses";
          rpt.addRow(new RecordRow(new String[] {mdGUI.getStr(entryType)}, null, 
                                     null, new byte[] { 2 }, null));
          haveEntry=true;
        }   
        
        // when doing subtotals, we need to do something different if we're
        // hitting a new top level category, so force subtotal & reset state
        if(top == null && last == null) {
          top = reportItem.getCategory().getParentAtDepth(1);
        } else { 
          // When the depth-1 parent changes, the finished group's subtotal row is written before
          // this item's row, and the sums restart for the new group.
          if(!top.equals(reportItem.getCategory().getParentAtDepth(1))) {
            if (subtotalCategories) {
              addSubtotalRow(reportItem.isIncome(), top, baseCurr, subtotalBudgeted, subtotalActual, rpt);
            }
            subtotalBudgeted = new long[intervalLength];
            subtotalActual = new long[intervalLength];
            Arrays.fill(subtotalBudgeted, 0);
            Arrays.fill(subtotalActual, 0);
            last = top;
            top = reportItem.getCategory().getParentAtDepth(1);
          }
        }
        // Recording the item here is what lets the contains check above skip repeats.
        entryList.add(reportItem);
        
        // add data from row
        long[] budgetedAmounts = reportItem.getBudgetedAmounts();
        long[] actualAmounts = reportItem.getActualAmounts();
        rpt.addRow(getItemRow(reportItem.isIncome(), reportItem.getCategory(), baseCurr, budgetedAmounts, actualAmounts,  
                              reportItem.getBudgetItems().isEmpty()?unbudgetedSuffix:null));
        // For example, two items under the same parent budgeting 100 and 250 in interval 0 leave
        // 350 in subtotalBudgeted[0] for the subtotal row.
        for(int i=0; i<subtotalBudgeted.length; i++) {
          subtotalBudgeted[i] += budgetedAmounts[i];
          subtotalActual[i] += actualAmounts[i];
        }
        rowsAdded++;
      }
      // Flushes the pass's last group so its subtotal appears before the section total, then
      // clears the tracking so the next pass starts a fresh group; i2==0 tells the subtotal row it
      // is income.
      if(top != null && !top.equals(last)) {
        if (subtotalCategories) {
          addSubtotalRow(i2==0, top, baseCurr, subtotalBudgeted, subtotalActual, rpt);
        }
        subtotalBudgeted = new long[intervalLength];
        subtotalActual = new long[intervalLength];
        Arrays.fill(subtotalBudgeted, 0);
        Arrays.fill(subtotalActual, 0);
        last = null;
        top = null;
      }
      
      // if we have rows to display, then add the appropriate budget total
      if(haveEntry) {          
        // Section totals use the lists computed by the budget rather than sums of the printed
        // rows.
        if(i1 == 0) {
            // add the expense budget total to this report
            rpt.addRow(getTotalRow(mdGUI.getStr("total_expenses"), baseCurr, 
                                     budgetResults.getActualExpensesList(), 
                                     budgetResults.getBudgetedExpensesList(), false));
        } else if(i1 == 1) {
            // add the income budget total to this report
            rpt.addRow(getTotalRow(mdGUI.getStr("total_income"), baseCurr, 
                                     budgetResults.getActualIncomeList(), 
                                     budgetResults.getBudgetedIncomeList(), true));
        }
        // add a blank row to separate incomes and expenses
        rpt.addRow(RecordRow.blankRow());
      }
    }
    // rowsAdded counts item rows only; title, subtotal and total rows are not counted.
    if(rowsAdded == 0) {
      if(!_suppressMessageDialogs)  mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      return null;
    }
    
    storeReportSettings(config, rpt);
    return rpt;
  }
  
  /**
   * Builds one emphasized row: the label in the first column, then budgeted, actual and difference
   * for each interval, with the column count taken from the length of actual. The difference is
   * actual minus budgeted for income and budgeted minus actual for expenses, so an income
   * shortfall or an overspend comes out negative. For example, expenses budgeted at 500 with 650
   * spent give -150, and that cell's color is set to 2.
   */
  private RecordRow getTotalRow(String labelStr, CurrencyType curr, long[] actual,
          long[] budgeted, boolean isIncome) {
    int numIntervals = actual.length;
    int numCols = 1 + (numIntervals * 3);
    String[] label = new String[numCols];
    byte[] align = new byte[numCols];
    byte[] color = new byte[numCols];
    byte[] style = new byte[numCols];
    
    label[0] = labelStr;
    align[0] = 1;
    color[0] = 1;
    style[0] = 2;
    
    for(int i=1; i<numCols; i++) {
      align[i] = 2;
      color[i] = 1;
      style[i] = 2;
    }
    
    long diff;
    for(int i=0; i<numIntervals; i++) {
      diff = isIncome ? (actual[i] - budgeted[i]) : (budgeted[i] - actual[i]);
      label[1+(i*3)] = curr.formatFancy(budgeted[i], _dec);
      label[2+(i*3)] = curr.formatFancy(actual[i], _dec);
      label[3+(i*3)] = curr.formatFancy(diff, _dec);
      if(diff < 0)
        color[3+(i*3)] = 2;
    }
    
    return new RecordRow(label, align, color, style, null);
   
  }
  
  /**
   * Uses the same column layout and difference rule as getTotalRow, but formats amounts with
   * formatSemiFancy and labels the row with the category's full name, or the any-category text
   * when category is null. When a suffix is given, which generate does only for unbudgeted items,
   * the budgeted cell shows a formatted zero while the difference is still computed from the
   * budgeted array.
   */
  private RecordRow getItemRow(boolean isIncome, Account category, 
          CurrencyType curr, long[] budgeted, long[] actual, String suffix) {
    int numIntervals = actual.length;
    int numCols = 1 + (numIntervals * 3);
    String[] label = new String[numCols];
    byte[] align = new byte[numCols];
    byte[] color = new byte[numCols];
    byte[] style = new byte[numCols];

    String name = category == null ? mdGUI.getStr("any_category")
            : category.getFullAccountName();
    if (suffix != null) name += suffix;
    label[0] = name;
    align[0] = 1;
    color[0] = 1;
    style[0] = 1;
    
    for(int i=1; i<numCols; i++) {
      align[i] = 2;
      color[i] = 1;
    }
    
    long diff;
    String notInBudgetAmount = curr.formatSemiFancy(0, _dec);
    for(int i=0; i<numIntervals; i++) {
      diff = isIncome ? (actual[i] - budgeted[i]) : (budgeted[i] - actual[i]);
      label[1+(i*3)] = (null==suffix) ? curr.formatSemiFancy(budgeted[i], _dec):notInBudgetAmount;
      label[2+(i*3)] = curr.formatSemiFancy(actual[i], _dec);
      label[3+(i*3)] = curr.formatSemiFancy(diff, _dec);
      if(diff < 0)
        color[3+(i*3)] = 2;
    }
    
    return new RecordRow(label, align, color, style, null);
   
  }
  
  /**
   * Writes the accumulated sums for one depth-1 category, labelled with that category's name plus
   * the subtotal text, using the same difference and color rule as the other rows. It then appends
   * an all-null row as a spacer. category must be non-null because its name is read directly.
   */
  private void addSubtotalRow(boolean isIncome, Account category, CurrencyType curr, 
          long[] budgeted, long[] actual, Report rpt) {
    int numIntervals = actual.length;
    int numCols = 1 + (numIntervals * 3);
    String[] label = new String[numCols];
    byte[] align = new byte[numCols];
    byte[] color = new byte[numCols];
    byte[] style = new byte[numCols];

    String name = category.getFullAccountName() + " - " +
            mdGUI.getStr("report_subtotallabel");
    label[0] = name;
    align[0] = 1;
    color[0] = 1;
    style[0] = 2;
    
    for(int i=1; i<numCols; i++) {
      align[i] = 2;
      color[i] = 1;
      style[i] = 4;
    }
    
    long diff;
    for(int i=0; i<numIntervals; i++) {
      diff = isIncome ? (actual[i] - budgeted[i]) : (budgeted[i] - actual[i]);
      label[1+(i*3)] = curr.formatSemiFancy(budgeted[i], _dec);
      label[2+(i*3)] = curr.formatSemiFancy(actual[i], _dec);
      label[3+(i*3)] = curr.formatSemiFancy(diff, _dec);
      if(diff < 0)
        color[3+(i*3)] = 2;
    }
    
    rpt.addRow(new RecordRow(label, align, color, style, null));
    rpt.addRow(new RecordRow(null, null, null, null, null));
   
  }
  
}
