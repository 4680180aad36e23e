/*
 * Builds a table report that compares one chosen budget with actual amounts over a date range,
 * split into intervals. getConfigPanel creates the widgets once and reuses them, setParameters
 * fills them from saved settings, and generate reads them back, records them in a SyncRecord and
 * turns the budget's calculation results into rows. Those rows are an expense section and then an
 * income section, each with optional subtotals per top-level category and a closing total row. The
 * _suppressNotifications flag links setParameters to the budget combo listener, so selections made
 * by code are not saved as the user's default. getConfigPanel must have run before generate
 * touches the widgets.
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

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A report based on the Budget feature
 */
public class BudgetReport extends ReportGenerator
{
	/**
	 * Root-account parameter holding the key of the budget the user last picked; setParameters
	 * falls back to it when the saved settings name no budget that still exists.
	 */
	private static final String DEFAULT_BUDGET_KEY = "budgetReport.defaultBudget";
	private JComboBox budgetChoice;
	private IntervalChooser groupByChoice;
	private JCheckBox allCategoriesBox;
	private JCheckBox subtotalCategoriesBox;
	private JCheckBox showZeroItemsBox;

	/**
	 * Held true only around setSelectedItem calls made by code, so the combo listener does not
	 * overwrite the stored default.
	 */
	private boolean _suppressNotifications = false;

	/**
	 * Display name for this report.
	 * @return report name
	 */
	public String getName()
	{
		return mdGUI.getStr("report_budget");
	}

	/**
	 * GUI for configuring this report.
	 * @return report panel
	 */
	protected synchronized JPanel getConfigPanel(boolean reset)
	{
		// Without a reset the earlier panel and its widgets are returned unchanged, keeping their
		// current selections; a reset rebuilds every widget and replaces the field references.
		if(!reset)
			if(configPanel != null)
				return configPanel;

		setupConfigPanel(reset);

		// A rebuilt panel starts on the current month; setParameters can then override this from
		// saved settings.
		dateRanger.setOption(DateRangeOption.DR_THIS_MONTH.getResourceKey());

		budgetChoice = new JComboBox();
		// The combo is filled once, at build time, so budgets added later appear only after the
		// panel is rebuilt.
		final BudgetList budgetList = book.getBudgets();
		for(Budget b : budgetList.getAllBudgets()) {
			budgetChoice.addItem(b);
		}
		// A budget picked by hand becomes the book-wide default through saveDefaultBudget.
		budgetChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// if we're suppressing user notifications, don't do anything
				if(_suppressNotifications)
					return;
				// if the user chooses a budget, save the default
				Budget b = (Budget) budgetChoice.getSelectedItem();
				saveDefaultBudget(b);
			}
		});


		// The grouping choices include fiscal intervals, which the legacy numeric mapping in
		// convertOldIndexURL never produces.
		groupByChoice = new IntervalChooser(mdGUI, false, new TimeInterval[] {
				TimeInterval.NONE,
				TimeInterval.WEEK,
				TimeInterval.MONTH,
				TimeInterval.QUARTER,
				TimeInterval.FISCAL_QUARTER,
				TimeInterval.YEAR,
				TimeInterval.FISCAL_YEAR}
				, 0);

		allCategoriesBox = new JCheckBox(mdGUI.getStr("report_include_allcats"), false);
		showZeroItemsBox = new JCheckBox(mdGUI.getStr("report_budget_show_zeroes"), false);
		subtotalCategoriesBox = new JCheckBox(mdGUI.getStr("report_subtotal_cats"), false);

		// y is the grid row; each y++ moves the next label/field pair down, with labels in column
		// 1 and fields in column 2.
		int y = 0;
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "budget")), GridC.getc(1,y).label());
		configPanel.add(budgetChoice, GridC.getc(2,y++).field());

		configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1,y).label());
		configPanel.add(dateRanger.getChoice(), GridC.getc(2,y++).field());
		configPanel.add(dateRanger.getStartLabel(), GridC.getc(1,y).label());
		configPanel.add(dateRanger.getStartField(), GridC.getc(2,y++).field());
		configPanel.add(dateRanger.getEndLabel(), GridC.getc(1,y).label());
		configPanel.add(dateRanger.getEndField(), GridC.getc(2,y++).field());

		// The grouping chooser and checkboxes have no labels, so they sit in column 2 only.
		configPanel.add(groupByChoice, GridC.getc(2,y++).field());
		configPanel.add(allCategoriesBox, GridC.getc(2,y++).field());
		configPanel.add(showZeroItemsBox, GridC.getc(2,y++).field());
		configPanel.add(subtotalCategoriesBox, GridC.getc(2,y++).field());

		// add an expanding stretch to the bottom to keep things at the top
		configPanel.add(Box.createVerticalStrut(8), GridC.getc(1,y).wy(1));

		return configPanel;
	}

	/**
	 * Sets the default parameters (where GUI choices are the defaults)
	 * @param settings parameters to load
	 */
	public void setParameters(SyncRecord settings)
	{
		boolean reset = checkForResetSignal(settings);

		// Ensures the widgets exist, rebuilding them on reset, before any saved values are applied
		// to them.
		getConfigPanel(reset);

		SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

		dateRanger.loadFromParameters(loadedSettings);

		// set the budget, first from the report's own memory, then, if that fails, from the default budget, then, if
		// that fails, from the budget that's current
		Budget b = book.getBudgets().getBudgetWithKey(loadedSettings.getStr("budget_key", null));
		if(b != null) {
			_suppressNotifications=true;
			budgetChoice.setSelectedItem(b);
			_suppressNotifications=false;
		} else {
			Budget currentBudget = null;
			String defaultKey = book.getRootAccount().getParameter(DEFAULT_BUDGET_KEY, null);
			if(defaultKey!=null) {
				currentBudget = book.getBudgets().getBudgetWithKey(defaultKey);
			}
			if(currentBudget==null) {
				currentBudget = book.getBudgets().findCurrentBudget();
			}
			if(currentBudget!=null) {
				_suppressNotifications=true;
				budgetChoice.setSelectedItem(currentBudget);	
				_suppressNotifications=false;
			}
		}

		// When group_by is absent the chooser keeps its current selection instead of being
		// cleared.
		if (loadedSettings.containsKey("group_by")) {
			String setting = loadedSettings.getStr("group_by", "");
			if (!StringUtils.isBlank(setting)) {
				// A value starting with a digit is treated as a legacy index, e.g. "2" becomes
				// MONTH's config key before selection.
				if(Character.isDigit(setting.charAt(0))) {
					// this is an old index-based setting
					setting = convertOldIndexURL(setting);
				}
			}
			groupByChoice.selectFromParams(setting);
		}

		allCategoriesBox.setSelected(loadedSettings.getBoolean("all_categories", false));
		subtotalCategoriesBox.setSelected(loadedSettings.getBoolean("subtotal_categories", false));
		// An empty record means a new report and hides zero items, while a saved record lacking
		// show_zeroes shows them.
		if(loadedSettings.size() == 0) {
			// this is a new report; by default, items with no data are hidden
			showZeroItemsBox.setSelected(false);
		} else {
			showZeroItemsBox.setSelected(loadedSettings.getBoolean("show_zeroes", true));
		}
	}

	private void saveDefaultBudget(Budget selectedBudget) {
		// The key is written on the root account, and the book is notified so listeners see the
		// changed account.
		book.getRootAccount().setParameter(DEFAULT_BUDGET_KEY, selectedBudget.getKey());
		book.notifyAccountModified(book.getRootAccount());
	}

	private String convertOldIndexURL(String setting) {
		// Only digit-led strings reach this point; a value like "3x" still throws
		// NumberFormatException. Indexes 0–4 map to NONE, WEEK, MONTH, QUARTER and YEAR, and
		// anything else maps to NONE.
		int index = Integer.parseInt(setting);
		switch (index) {
		case 0: return TimeInterval.NONE.getConfigKey();
		case 1: return TimeInterval.WEEK.getConfigKey();
		case 2: return TimeInterval.MONTH.getConfigKey();
		case 3: return TimeInterval.QUARTER.getConfigKey();
		case 4: return TimeInterval.YEAR.getConfigKey();
		default: {
			return TimeInterval.NONE.getConfigKey();
		}
		}
	}

	/**
	 * Creates a real report based upon the default parameters
	 * @return report object
	 */
	public Object generate()
	{
		// Collects the values actually used; it is stored only when the report ends up with rows.
		SyncRecord config = new SyncRecord();
		
		loadSettingsFromPreferences();

		Budget b = (Budget) budgetChoice.getSelectedItem();
		// With no budget in the combo, an error message is shown unless dialogs are suppressed,
		// and no report is produced.
		if(b == null) {
			if(!_suppressMessageDialogs)
				mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
			return null;
		}
		config.put("budget_key", b.getKey());

		CurrencyTable currencyTable = book.getCurrencies();
		CurrencyType baseCurr = currencyTable.getBaseType();

		DateRange dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);

		TimeInterval groupBy = groupByChoice.getSelectedInterval();
		config.put("group_by", groupBy.getConfigKey());
		boolean showAllCategories = allCategoriesBox.isSelected();
		config.put("all_categories", showAllCategories);
		boolean subtotalCategories = subtotalCategoriesBox.isSelected();
		config.put("subtotal_categories", subtotalCategories);
		boolean showZeroes = showZeroItemsBox.isSelected();
		config.put("show_zeroes", showZeroes);

		// Each GraphInterval becomes one group of three columns in every row.
		ArrayList<GraphInterval> intervalList = GraphInterval.getIntervalList(dateRange, groupBy, _dateFormat, true);
		GraphInterval[] intervals = intervalList.toArray(new GraphInterval[intervalList.size()]);
		int numIntervals = intervals.length;

		// create the report instance
		String[] headers = new String[1 + (3 * intervals.length)];
		headers[0] = mdGUI.getStr("category");
		{
			// i advances only on budget columns and j jumps three per pass. With 2 intervals,
			// headers has 7 slots: the first pass fills 1–3 and the second fills 4–6. The interval
			// title is appended only when there is more than one interval.
			int i = 0;
			for(int j = 1; j < headers.length; j++) {
				{
					headers[j++] = mdGUI.getStr("bdgt_amt_s") +
								(numIntervals > 1 ? ": "+intervals[i++].toTitleString(_locale) : "");
					headers[j++] = mdGUI.getStr("bdgt_actual_s");
					headers[j] = mdGUI.getStr("bdgt_diff_s");
				}
			}
		}
		Report rpt = new Report(headers);
		// The category column gets twice the weight of each amount column before
		// setColumnWeightsFromWidths is applied.
		rpt.setColumnWeight(0, 20);
		for(int i = 1; i < headers.length; i++) {
			rpt.setColumnWeight(i, 10);
		}
		setColumnWeightsFromWidths(rpt);
		rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName())+b.getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));

		Budget.CalculationResults calculationResults = b.calculate(intervals, showAllCategories, showZeroes, false);
		String unbudgetedSuffix = String.format(" (%s)", mdGUI.getStr("noBudget"));
		ArrayList<BudgetItemDetail> entryList = new ArrayList<BudgetItemDetail>();
		int rowsAdded = 0;
		// Running subtotals for the current top-level category, one slot per interval, sized from
		// the results' income list.
		long[] sBudgeted = new long[calculationResults.getActualIncomeList().length];
		long[] sActual = new long[calculationResults.getActualIncomeList().length];
		Arrays.fill(sBudgeted, 0);
		Arrays.fill(sActual, 0);
		Account top = null;
		Account last = null;
		// Pass 0 keeps non-income items under the expenses heading, pass 1 keeps income items; the
		// total rows follow the same order.
		for(int whichType = 0; whichType < 2; whichType++) {
			boolean haveEntry = false;
			for(BudgetItemDetail item : calculationResults.getItemList()) {
				if((whichType == 0 && item.isIncome()) || (whichType == 1 && !item.isIncome())) continue;
				// entryList stops an item already written from being added a second time.
				if(entryList.contains(item)) continue;
				// Items without data are skipped when zeroes are hidden, so they add neither a row
				// nor a subtotal.
				if(item.hasNoData() && !showZeroes) continue;
				if(!haveEntry) {
					rpt.addRow(new RecordRow()
						.setLabels(new String[] {mdGUI.getStr((whichType == 1) ? "report_incomes" : "report_expenses")})
						.setStyles(new byte[] {2}));
					haveEntry = true;
				}

				// top is the item's depth-1 parent. When it changes, the previous group's subtotal
				// is written (if enabled) and the sums restart. For example, Food:Groceries,
				// Food:Dining, Auto:Fuel gives a Food subtotal just before Fuel.
				if(top == null && last == null) {
					top = item.getCategory().getParentAtDepth(1);
				} else if(!top.equals(item.getCategory().getParentAtDepth(1))) {
					if(subtotalCategories) {
						addSubtotalRow(item.isIncome(), top, baseCurr, sBudgeted, sActual, rpt);
					}
					sBudgeted = new long[calculationResults.getActualIncomeList().length];
					sActual = new long[calculationResults.getActualIncomeList().length];
					Arrays.fill(sBudgeted, 0);
					Arrays.fill(sActual, 0);
					last = top;
					top = item.getCategory().getParentAtDepth(1);
				}

				entryList.add(item);
				
				long[] bal = item.getBudgetedAmounts();
				long[] act = item.getActualAmounts();
				// Items without budget items get the noBudget suffix, which also makes getItemRow
				// show zero in their budget column.
				rpt.addRow(getItemRow(item.isIncome(), item.getCategory(), baseCurr, bal, act,
						(item.getBudgetItems().isEmpty() ? unbudgetedSuffix : null)));
				// The item's per-interval amounts are added into the running subtotals.
				for(int i=0; i<sBudgeted.length; i++) {
					sBudgeted[i] += bal[i];
					sActual[i] += act[i];
				}
				rowsAdded++;
			}

			// Writes the last group's subtotal after each pass, then clears top and last so the
			// income pass starts a fresh group.
			if(top!=null &&!top.equals(last)) {
				if(subtotalCategories) {
					addSubtotalRow(whichType != 0, top, baseCurr, sBudgeted, sActual, rpt);
				}
				sBudgeted = new long[calculationResults.getActualIncomeList().length];
				sActual = new long[calculationResults.getActualIncomeList().length];
				Arrays.fill(sBudgeted, 0);
				Arrays.fill(sActual, 0);
				last = null;
				top = null;
			}

			// Totals come from the calculation results rather than the summed rows, and are added
			// only for a section that had at least one row.
			if(haveEntry) {			
				if(whichType==0) {
					rpt.addRow(getTotalRow(mdGUI.getStr("total_expenses"), baseCurr, calculationResults.getActualExpensesList(),
							calculationResults.getBudgetedExpensesList(), false));
				} else if(whichType==1) {
					rpt.addRow(getTotalRow(mdGUI.getStr("total_income"), baseCurr, calculationResults.getActualIncomeList(),
							calculationResults.getBudgetedIncomeList(), true));
				}
				rpt.addRow(RecordRow.blankRow());
			}
		}

		// When no rows were produced, the error message is shown (unless suppressed) and the
		// settings are not stored.
		if(rowsAdded == 0) {
			if(!_suppressMessageDialogs)
				mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
			return null;
		} else {
			storeReportSettings(config, rpt); // Save all the parameters
			return rpt;
		}

	}

	// make a row with the following cells: category (label), then three columns for each
	// interval: budgeted, actual, and difference
	private RecordRow getTotalRow(String labelStr, CurrencyType curr, long[] actual,
			long[] budgeted, boolean isIncome)
	{
		// Column count comes from the length of actual, giving one label column plus three per
		// interval.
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

		for(int i = 1; i < numCols; i++) {
			align[i] = 2;
			color[i] = 1;
			style[i] = 2;
		}

		for(int i=0; i<numIntervals; i++) {
			// The difference is income actual minus budget, but expense budget minus actual. E.g.
			// an expense budgeted 500 with 620 spent gives -120, and that negative cell gets color
			// code 2.
			long diff = isIncome ? (actual[i] - budgeted[i]) : (budgeted[i] - actual[i]);
			// Total rows use formatFancy; item and subtotal rows use formatSemiFancy.
			label[1+(i*3)] = curr.formatFancy(budgeted[i], dec);
			label[2+(i*3)] = curr.formatFancy(actual[i], dec);
			label[3+(i*3)] = curr.formatFancy(diff, dec);
			if(diff < 0) {
				color[3+(i*3)] = 2;
			}
		}

		return new RecordRow(label, align, color, style, null);
	}

	private RecordRow getItemRow(boolean isIncome, Account category, CurrencyType curr,
			long[] budgeted, long[] actual, String prefix)
	{
		int numIntervals = actual.length;
		int numCols = 1 + (numIntervals * 3);
		String[] label = new String[numCols];
		byte[] align = new byte[numCols];
		byte[] color = new byte[numCols];
		byte[] style = new byte[numCols];
		
		// A null category shows the any_category text.
		String name = category == null ? mdGUI.getStr("any_category") : category.getFullAccountName();
		if (prefix != null) {
			name += prefix;
		}
		
		label[0] = name;
		align[0] = 1;
		color[0] = 1;
		style[0] = 1;

		for(int i = 1; i < numCols; i++) {
			align[i] = 2;
			color[i] = 1;
		}

		// In suffixed rows only the shown budget figure becomes zero; the difference is still
		// computed from the budgeted array.
		String notInBudgetAmount = curr.formatSemiFancy(0, dec);
		for(int i=0; i<numIntervals; i++) {
			long diff = isIncome ? (actual[i] - budgeted[i]) : (budgeted[i] - actual[i]);
			label[1+(i*3)] = (prefix == null) ? curr.formatSemiFancy(budgeted[i], dec):notInBudgetAmount;
			label[2+(i*3)] = curr.formatSemiFancy(actual[i], dec);
			label[3+(i*3)] = curr.formatSemiFancy(diff, dec);
			if(diff < 0) {
				color[3+(i*3)] = 2;
			}
		}

		return new RecordRow(label, align, color, style, null);
	}

	private void addSubtotalRow(boolean isIncome, Account category, CurrencyType curr,
			long[] budgeted, long[] actual, Report rpt)
	{
		int numIntervals = actual.length;
		int numCols = 1 + (numIntervals * 3);
		String[] label = new String[numCols];
		byte[] align = new byte[numCols];
		byte[] color = new byte[numCols];
		byte[] style = new byte[numCols];
		
		// The subtotal label is the top-level category's full name followed by " - " and the
		// localized subtotal word.
		String name = category.getFullAccountName() + " - " + mdGUI.getStr("report_subtotallabel");
		
		label[0] = name;
		align[0] = 1;
		color[0] = 1;
		style[0] = 2;

		for(int i = 1; i < numCols; i++) {
			align[i] = 2;
			color[i] = 1;
			// Amount cells use style code 4, unlike the code 2 used in total rows.
			style[i] = 4;
		}

		for(int i=0; i<numIntervals; i++) {
			long diff = isIncome ? (actual[i] - budgeted[i]) : (budgeted[i] - actual[i]);
			label[1+(i*3)] = curr.formatSemiFancy(budgeted[i], dec);
			label[2+(i*3)] = curr.formatSemiFancy(actual[i], dec);
			label[3+(i*3)] = curr.formatSemiFancy(diff, dec);
			if(diff < 0) {
				color[3+(i*3)] = 2;
			}
		}

		rpt.addRow(new RecordRow(label, align, color, style, null));
		// Each subtotal is followed by a row built from all-null arrays, which separates it from
		// the next group.
		rpt.addRow(new RecordRow(null, null, null, null, null));
	}

}
