package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemDetail;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.BasePropertyChangeReporter;
import com.pelnovia.util.UiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Model for Budget Bars plugin.
 */

public class BudgetBarModel extends BasePropertyChangeReporter implements PropertyChangeListener{

	/**
	 * Percentage reported when the budget is exactly zero, distinct from any real ratio.
	 */
	public static final double NO_PERCENTAGE = Double.MAX_VALUE;
	/**
	 * Id of a panel slot with no category; Integer.MIN_VALUE keeps it apart from real account
	 * numbers.
	 */
	public static final String NO_CATEGORY_ID = String.valueOf(Integer.MIN_VALUE);
	
	/**
	 * Marks a budget value that does not exist or is out of date, tested with Double.isNaN.
	 */
	private static final double NO_DATA = Double.NaN;

	private final MDResourceProvider _resources;

	private AccountBook book = null; // data
	private BudgetBarSettings _settings = null;
	private final List<BudgetItemBarModel> _barList = new ArrayList<BudgetItemBarModel>();
	private final Set<Integer> _accountsInUse = new HashSet<Integer>();

	private String _dateRangeSelection = DateRangeOption.DR_THIS_MONTH.getResourceKey();	
	private Budget.CalculationResults _budgetResults;

	public BudgetBarModel(MDResourceProvider resourceProvider) {
		_resources = resourceProvider;
	}

	/*
	 * The account book. Cannot work without it.
	 * 
	 * @param data
	 * A reference to the Pelnovia account book
	 */
	public void setData(AccountBook data) {
		book = data;
	}

	/*
	 * @return The account book.
	 */
	public AccountBook getData() {
		return book;
	}

	/*
	 * @param settings
	 * Saved settings
	 */
	public void setBudgetBarSettings(BudgetBarSettings settings) {
		// Settings pass their saved range through the setter, before being stored, so no
		// recalculation runs on the previous settings.
		if (settings!= null) {
			setDateRangeSelection(settings.getDateRangeOption());
		}
		_settings = settings;
	}

	/*
	 * Create the array of bars from the given category ids
	 */
	public void rebuildData(List<String> panelCategoryIds) {

		_barList.clear();
		_accountsInUse.clear();

		if (book == null) {
			System.err.println("Error in Budget Bars plugin - no root account");
			return;
		}

		// Budget results must be refreshed before any bar is built because every amount below is
		// read from them.
		recomputeBudgetResults();
		// Assumes settings have been set; a null settings object fails here even though the book
		// was checked.
		final char decimalChar = _settings.getDecimalChar();
		final DateRange dateRange = _settings.getDateRange();
		for (String categoryID : panelCategoryIds) {
			// NO_CATEGORY_ID marks an empty panel slot and is never looked up; it and ids that no
			// longer resolve both get a "no category" bar.
			final boolean skip = categoryID.equals(NO_CATEGORY_ID);
			final Account catAccount = skip ? null : book.getAccountByUUIDOrLegacyNumber(categoryID);
			final int orderingIndex = _settings.getCategoryOrderIndex(categoryID);
			if (skip || catAccount == null) {
				// Category has been deleted ...
				buildNoCategoryData(orderingIndex);
			} else {
				buildBarData(catAccount, orderingIndex, dateRange, decimalChar);
			}
		}
	}

	private void recomputeBudgetResults() {

		BudgetList budgetList = book.getBudgets();
		Budget budget = budgetList.getBudgetWithKey(_settings.getBudgetKey());
		final DateRange dateRange = _settings.getDateRange();
		if (budget == null) {
			DateRange[] dateRanges = new DateRange[] {dateRange};
			List<BudgetItem> emptyList = Collections.emptyList();
			// Without a matching budget the results are still calculated with no items, so actual
			// amounts remain available and every bar shows "no budget".
			_budgetResults = Budget.calculate(dateRanges, book, emptyList, true, true);
		} else {
			_budgetResults = budget.calculate(dateRange.getStartDateInt(), dateRange.getEndDateInt(), true, true);
		}
	}
	
	/**
	 * @return The selected date range option key.
	 */
	public String getDateRangeSelection() {
		return _dateRangeSelection;
	}

	/**
	 * Set the dateRangeOption in the settings and refresh the bars.
	 * 
	 * @param dateRangeOption
	 */
	public void setDateRangeSelection(String dateRangeOption) {

		final String oldOption = _dateRangeSelection;
		// The selection is stored even without settings so it can be read back and the event still
		// fires; the bars are only recalculated once settings exist.
		_dateRangeSelection = dateRangeOption;
		if (_settings != null) {
			_settings.setDateRangeOption(dateRangeOption);
			recalculate();
		}
		_eventNotify.firePropertyChange("dateRangeOption", oldOption, dateRangeOption);
	}

	/**
	 * @return the settings
	 */
	public BudgetBarSettings getSettings() {
		return _settings;
	}

	public List<BudgetItemBarModel> getBarList() {
		return _barList;
	}

	/**
	 * Answer whether the category is included in any bar.
	 * 
	 * @param account The account to check
	 * @return true if displayed
	 */
	public boolean isAccountUsed(Account account) {
		return _accountsInUse.contains(account.getAccountNum());
	}

	/**
	 * Perform calculations for each category. Uses the current range.
	 */
	public void recalculate() {

		if (_settings == null || book == null) {
			return;
		}

		final char decimalChar = _settings.getDecimalChar();
		final DateRange dateRange = _settings.getDateRange();
        final CurrencyType baseCurrency = book.getCurrencies().getBaseType();

		// The set of used accounts is rebuilt from scratch so accounts dropped from every bar stop
		// reporting as in use.
		_accountsInUse.clear();
		// Budget results must be refreshed before the bars are updated because every amount below
		// is read from them.
		recomputeBudgetResults();
		for (BudgetItemBarModel model : _barList) {

			Account catAccount = model.getCategoryAccount();
			if (catAccount == null) {
				setNoCategoryData(model);
				continue;
			}

			final BudgetItemData budgetInPeriod = getBudgetedAmount(catAccount, dateRange, decimalChar);
			final StringBuffer actualTooltip = new StringBuffer();
			final long actualInPeriod = getActualAmount(catAccount, budgetInPeriod, decimalChar, actualTooltip);
			
			for (Account category : budgetInPeriod.getCategoryList()) {
				_accountsInUse.add(category.getAccountNum());
			}
			
			final double actual = catAccount.getCurrencyType().getDoubleValue(actualInPeriod);

			// This is the percent of budget used NOT the actual value
			final double percentage;
			// NaN means no budget item exists, giving 0%; an explicit zero budget gives
			// NO_PERCENTAGE so the bar can tell "nothing budgeted" from "budgeted zero".
			if (Double.isNaN(budgetInPeriod.getValue())) {
				percentage = 0d; // there is no budget
			} else if (budgetInPeriod.getValue() == 0) {
				percentage = NO_PERCENTAGE; // there is no budget
			} else {
				// For example, 150.00 spent against a 200.00 budget gives 0.75.
				percentage = actual / budgetInPeriod.getValue();
			}
			
			CurrencyType catCurr = catAccount.getCurrencyType();
			
			// Convert amount to category currency
			final long actualInCatCurr = CurrencyUtil.convertValue(actualInPeriod, baseCurrency, catCurr);
			final String actualDisplay = catCurr.formatFancy(actualInCatCurr, decimalChar);
			model.updateData(budgetInPeriod.getDisplay(), budgetInPeriod.getBudgetAmountTooltip(), actualDisplay, actualTooltip.toString(), percentage);
		}
	}
	
	public String getCategoryDisplayName(Account categoryAccount, boolean showFullName) {
		if (categoryAccount == null) {
			return "";
		}
		if (showFullName) {
			return BudgetBarUtil.getAccountDisplayText(categoryAccount);
		}
		return categoryAccount.getAccountName();
	}
	
	private String getCategoryDisplayName(Account categoryAccount) {
		return getCategoryDisplayName(categoryAccount, _settings.getShowFullCategoryName());
	}
	
	private void buildNoCategoryData(int index) {

		final String budgetDisplay = _resources.getStr("noCategory");
		final String actualDisplay = _resources.getStr("noCategory");
		BudgetItemBarModel barItem = new BudgetItemBarModel(null, index, budgetDisplay, budgetDisplay, actualDisplay, actualDisplay,
				0d);
		_barList.add(barItem);
	}

	private void setNoCategoryData(BudgetItemBarModel barItem) {

		final String budgetDisplay = _resources.getStr("noCategory");
		final String actualDisplay = _resources.getStr("noCategory");
		barItem.updateData(budgetDisplay, budgetDisplay, actualDisplay, actualDisplay, 0d);
	}

	/**
	 * Build a bar for the category and add it to the bar list.
	 * 
	 * @param catAccount The category the bar represents.
	 * @param index The ordering index of the bar.
	 * @param dateRange
	 * @param decimalChar The decimal to display for money amounts.
	 */
	private void buildBarData(Account catAccount, int index, DateRange dateRange, char decimalChar) {

		StringBuffer actualTooltip = new StringBuffer();
		
		final BudgetItemData budgetInPeriod = getBudgetedAmount(catAccount, dateRange, decimalChar);
		final long actualInPeriod = getActualAmount(catAccount, budgetInPeriod, decimalChar, actualTooltip);
		
		for (Account category : budgetInPeriod.getCategoryList()) {
			_accountsInUse.add(category.getAccountNum());
		}
		
		// This is the actual amount we have spent in this period
		final double actual = catAccount.getCurrencyType().getDoubleValue(actualInPeriod);

		// This is the percent of budget used NOT the actual value
		final double percentage;
		// NaN means no budget item exists, giving 0%; an explicit zero budget gives NO_PERCENTAGE
		// so the bar can tell "nothing budgeted" from "budgeted zero".
		if (Double.isNaN(budgetInPeriod.getValue())) {
			percentage = 0d; // there is no budget
		} else if (budgetInPeriod.getValue() == 0) {
			percentage = NO_PERCENTAGE; // there is no budget
		} else {
			// For example, 150.00 spent against a 200.00 budget gives 0.75.
			percentage = actual / budgetInPeriod.getValue();
		}

		// Convert amount to category currency
        final CurrencyType baseCurrency = book.getCurrencies().getBaseType();
        CurrencyType catCurr = catAccount.getCurrencyType();
		// Actual amounts are kept in the base currency and converted only for display in the
		// category's currency.
		final long actualInCatCurr = CurrencyUtil.convertValue(actualInPeriod, baseCurrency, catCurr);
		final String actualDisplay = catCurr.formatFancy(actualInCatCurr, decimalChar);

		BudgetItemBarModel barItem = new BudgetItemBarModel(catAccount, index, budgetInPeriod.getDisplay(), budgetInPeriod.getBudgetAmountTooltip(),
				actualDisplay, actualTooltip.toString(), percentage);
		_barList.add(barItem);
	}

	/**
	 * Performs calculations only from the raw records within our date range by looking at all or only the current account
	 * (per the rollup setting).
	 * 
	 * @param barCategory The account of interest. The one the bar is named for.
	 * @param budgetItemData The budget in period data. Needed to know (potentially) all the included categories.
	 * @param decimalChar The decimal to display for money amounts.
	 * @param actualTooltip Output parameter. Will carry back an html table of all amounts if they originated from more than
	 *            one account.
	 * @return the Amount spent/received in the range, in the base currency.
	 */
	private long getActualAmount(Account barCategory, BudgetItemData budgetItemData, char decimalChar, StringBuffer actualTooltip) {
	
		// The breakdown table is built only when more than one category feeds the bar; with one
		// category the tooltip stays an empty string.
		final boolean buildTip = budgetItemData.getCategoryList().size() > 1;
		if (buildTip) {
			actualTooltip.append("<table>");
			actualTooltip.append("<tr><th>");
			actualTooltip.append(_resources.getStr("category"));
			actualTooltip.append("</th><th>");
			actualTooltip.append(_resources.getStr("amount"));
			actualTooltip.append("</th></tr>");
		} else {
			actualTooltip.append("");
		}
		
		// Make sure we look at the current selected category
		final boolean containsBarCat = budgetItemData.getCategoryList().contains(barCategory);
		final BudgetItemDetail actualResult = findBudgetItem(budgetItemData.getBudgetedItems(), barCategory);
		long totalAmount;
		// The bar's own category counts only when it is both budgeted and kept in the category
		// list; otherwise its amount is read from the raw results, so a bar whose own budget item
		// is outside the date range still shows its spending.
		if (actualResult != null && containsBarCat) {
			totalAmount = actualResult.getActual(0);
		} else {
			totalAmount = getRawActualAmount(barCategory);
		}
        final CurrencyType baseCurrency = book.getCurrencies().getBaseType();
		for (Account catAccount : budgetItemData.getCategoryList()) {
			final BudgetItemDetail budgetResult = findBudgetItem(budgetItemData.getBudgetedItems(), catAccount);
			final long categoryAmtInBaseCurr;
			if (budgetResult == null) {
				// Category is not among the budgeted items.
				categoryAmtInBaseCurr = getRawActualAmount(catAccount);
			} else {
				// Income amounts are negated so income and expense are kept separate.
				categoryAmtInBaseCurr = budgetResult.isIncome() ? -budgetResult.getRawAmount(0) : budgetResult.getRawAmount(0);
			}
			
			CurrencyType catCurr = catAccount.getCurrencyType();
			final long catAmount = CurrencyUtil.convertValue(categoryAmtInBaseCurr, baseCurrency, catCurr); // For display
			// Categories with a zero amount are left out of the tooltip table, so a rolled-up bar
			// lists only the categories that had activity in the range.
			if (buildTip && categoryAmtInBaseCurr != 0) {
				actualTooltip.append("<tr><td>");
				actualTooltip.append(getCategoryDisplayName(catAccount));
				actualTooltip.append("</td><td align='right'>"); // make sure amounts line up
				actualTooltip.append(catCurr.formatFancy(catAmount, decimalChar));
				actualTooltip.append("</td></tr>");
			}
			// When the bar category is in the list its detail's actual already covers the included
			// categories, so adding each one again would count them twice; only when it is absent
			// are the per-category amounts summed on top of the raw bar amount.
			if (!containsBarCat) {
				totalAmount += categoryAmtInBaseCurr; // Barcat already included
			}
		}

		if (buildTip) {
			actualTooltip.append("</table>");
		}
		return totalAmount;
	}
	
	private long getRawActualAmount(Account catAccount) {
		final BudgetItemDetail budgetResult = findBudgetItem(_budgetResults.getItemList(), catAccount);
		final long categoryAmtInBaseCurr;
		if (budgetResult == null) {
			// This account is not in the budget results.
			categoryAmtInBaseCurr = 0;
		} else {
			// Income amounts are negated so income and expense are kept separate.
			categoryAmtInBaseCurr = budgetResult.isIncome() ? -budgetResult.getRawAmount(0) : budgetResult.getRawAmount(0);
		}
		return categoryAmtInBaseCurr;
	}

	/**
	 * Dig into the budget and find amount most applicable to the bar's date range.
	 * 
	 * @param catAccount The category the bar represents.
	 * @param dateRange
	 * @param decimalChar The decimal to display for money amounts.
	 * @return BudgetItemData
	 */
	private BudgetItemData getBudgetedAmount(Account catAccount, DateRange dateRange, char decimalChar) {

		final BudgetItemDetail budgetItemResult = findBudgetItem(_budgetResults.getItemList(), catAccount);
		final List<BudgetItemDetail> budgetedItems = new ArrayList<BudgetItemDetail>();
		final List<Account> includedCategories = new ArrayList<Account>();
		
		// With roll-up on, a category that has its own budget items uses just that item but still
		// collects every descendant for the actual amount; a category with no direct items instead
		// gathers the budget items of its subtree.
		if (_settings.getAutoRollUpCategories()) {
			if (budgetItemResult == null || budgetItemResult.getBudgetItems().isEmpty()) {
				recurseBuildBudgetList(catAccount, includedCategories, _budgetResults, budgetedItems, dateRange);
			} else {
				// User has budgeted directly on this category.
				budgetedItems.add(budgetItemResult);
				recurseBuildCategoryList(catAccount, includedCategories);
			}
		} else {
			includedCategories.add(catAccount);
			if (budgetItemResult != null) {
				budgetedItems.add(budgetItemResult);
			}
		}

		boolean isInBudget = false;
		for (BudgetItemDetail catItem : budgetedItems) {
			if (!catItem.getBudgetItems().isEmpty()) {
				isInBudget = true;
				break;
			}
		}

		// No budget item anywhere in the gathered details means the bar has no budget; NO_DATA is
		// NaN so the percentage checks below treat it as "no budget" and show zero.
		if (!isInBudget) {
			final List<BudgetItemDetail> empty = Collections.emptyList();
			return new BudgetItemData(NO_DATA, _resources.getStr("noBudget"), _resources.getStr("noBudget"), empty, includedCategories);
		}
		
		long budgetedTotal = 0;
		// Stays true only if no budget item of any gathered detail touches the date range, in
		// which case the bar is marked out of date rather than showing a total.
		boolean outOfDate = true;
		CurrencyType budgetCurrency = null;
		boolean useBudgetCurrency = true;
		
		for (BudgetItemDetail budgetResult : budgetedItems) {
			// Does budget item cover this period ?
			for (BudgetItem includedBudgetItem : budgetResult.getBudgetItems()) {
				if (checkBudgetDate(dateRange, includedBudgetItem)) {
					outOfDate = false;
					break;
				}
			}
			budgetedTotal += budgetResult.getBudgeted(0);

			if (budgetCurrency == null) {
				budgetCurrency = budgetResult.getItemCurrency();
				
			} else {
				// The total is shown in the budget's own currency only when every gathered item
				// uses the same one; mixed currencies fall back to the base currency.
				useBudgetCurrency &= budgetCurrency.equals(budgetResult.getItemCurrency());
			}
		}
		// An empty budgeted list leaves budgetCurrency null, which also forces the base currency.
		useBudgetCurrency &= budgetCurrency != null;
		
		if (outOfDate) {
			return new BudgetItemData(NO_DATA, _resources.getStr("outOfDate"), getOutOfDateTooltip(budgetedItems), budgetedItems, includedCategories);
		}

		final CurrencyType baseCurrency = book.getCurrencies().getBaseType();
		// budgetedTotal is summed in the base currency, so it is converted only when a common item
		// currency is displayed.
		final long outputAmount = useBudgetCurrency ? CurrencyUtil.convertValue(budgetedTotal, baseCurrency, budgetCurrency) : budgetedTotal;
		final CurrencyType outputCurrency = useBudgetCurrency ? budgetCurrency : baseCurrency;
		final double budgetValue = outputCurrency.getDoubleValue(outputAmount);
		final String budgetDisplay = outputCurrency.formatFancy(outputAmount, decimalChar);
		return new BudgetItemData(budgetValue, budgetDisplay, getBudgetAmountTooltip(dateRange, budgetDisplay, budgetedItems, decimalChar), budgetedItems, includedCategories);
	}

    /*
     * Recurse the accounts to build a list of categories included in this bar's computed amount
     */
    private static void recurseBuildCategoryList(Account parent, List<Account> includedCategories) {
        includedCategories.add(parent);
        int count = parent.getSubAccountCount();
        for (int childIndex = 0; childIndex < count; childIndex++) {
        	recurseBuildCategoryList(parent.getSubAccount(childIndex), includedCategories);
        }
    }

	/*
	 * Recurse the accounts to build a list of categories included in this bar's computed amount
	 */
	private static void recurseBuildBudgetList(Account parent, List<Account> includedCategories, Budget.CalculationResults budgetResults, List<BudgetItemDetail> budgetedItems, DateRange dateRange) {

		final BudgetItemDetail budgetItemsForCat = findBudgetItem(budgetResults.getItemList(), parent);
		if (budgetItemsForCat != null) {
			// Never budgeted accounts will have no budget item
			budgetedItems.add(budgetItemsForCat);
			// A budgeted category joins the actual-amount list only if one of its items touches
			// the range, while its detail is still kept for the budget total and tooltips.
			if (isAnyItemInDate(dateRange, budgetItemsForCat.getBudgetItems())) {
				includedCategories.add(parent);
			}
		} else {
			// Categories with no budget result are always included so their spending still rolls
			// into the parent's actual.
			includedCategories.add(parent); // not budgeted, so include it
		}

		int count = parent.getSubAccountCount();
		for (int childIndex = 0; childIndex < count; childIndex++) {
			recurseBuildBudgetList(parent.getSubAccount(childIndex), includedCategories, budgetResults, budgetedItems, dateRange);
		}
	}

	/**
	 * Build an HTML table listing the budget items, their amounts and intervals, the prorated amount for the selected
	 * time period and the total budget display.
	 * 
	 * @param dateRange
	 * @param budgetDisplay
	 * @param budgetedItems
	 * @param decimalChar
	 * @return the HTML tooltip
	 */
	private String getBudgetAmountTooltip(DateRange dateRange, String budgetDisplay, List<BudgetItemDetail> budgetedItems, char decimalChar) {
		final String format = _resources.getStr("budgetAmountTip.format");
		final StringBuffer result = new StringBuffer("<html>");
		final String selectedTimePeriod = _resources.getStr(_settings.getDateRangeOption());
		result.append("<p>");
		result.append(_resources.getStr("budget_tip_title"));
		result.append(selectedTimePeriod);
		result.append("</p>");
		result.append("<table>");
		result.append("<tr><th>");
		result.append(_resources.getStr("budget_item"));
		result.append("</th><th>");
		result.append(_resources.getStr("bdgt_amt_s"));
		result.append("</th><th>");
		result.append(_resources.getStr("bdgti_interval"));
		result.append("</th><th>");
		result.append(_resources.getStr("amount"));
		result.append("</th></tr>");
		for (BudgetItemDetail budgetResult : budgetedItems) {
			for (BudgetItem budgetItem : budgetResult.getBudgetItems()) { // 1 or more
				final String budgetItemAmountDisplay = budgetItem.getCurrency().formatFancy(budgetItem.getAmount(), decimalChar); 
				final String targetDisplay;
				if (checkBudgetDate(dateRange, budgetItem)) {
					double proration = budgetItem.getIntervalProration(dateRange.getStartDateInt(), dateRange.getEndDateInt());
					long amount = budgetItem.getAmount();
					// For example, a monthly amount of 30000 prorated by 0.5 for half a month
					// gives 15000 in the item currency's smallest units.
					long itemTarget = Math.round(amount * proration); // round to nearest penny
					targetDisplay = budgetItem.getCurrency().formatFancy(itemTarget, decimalChar); 
				} else {
					targetDisplay = _resources.getStr("outOfDate");
				}
				final String budgetTimePeriod = getBudgetTimePeriodDisplay(budgetItem);
				final String name = getCategoryDisplayName(budgetItem.getTransferAccount());
				result.append(String.format(format, name, budgetItemAmountDisplay, budgetTimePeriod, targetDisplay));
			}
		}

		result.append("<tr><td>");
		result.append("&nbsp;");
		result.append("</td><td>");
		result.append("&nbsp;");
		result.append("</td><td>");
		result.append("<b>");
		result.append(UiUtil.getLabelText(_resources.getResources(), "total"));
		result.append("</b>");
		result.append("</td><td align='right'>"); // make sure amounts line up
		result.append(budgetDisplay);
		result.append("</td></tr>");

		result.append("</table>");
		result.append("</html>");
		return result.toString();
	}
	
	/**
	 * Make a tooltip listing all expired budget items that intersect this category.
	 * 
	 * @param budgetedItems
	 * @return a non-null String
	 */
	private String getOutOfDateTooltip(List<BudgetItemDetail> budgetedItems) {
		// All budget items out of date, list them
		final StringBuffer result = new StringBuffer("<html>");
		result.append("<p>");
		result.append(_resources.getStr("allOutOfDate"));
		result.append("</p>");
		result.append("<table>");
		result.append("<tr><th>");
		result.append(_resources.getStr("budget_item"));
		result.append("</th><th>");
		result.append(_resources.getStr("from_acct"));
		result.append("</th><th>");
		result.append(_resources.getStr("to_acct"));
		result.append("</th></tr>");
		final String format = _resources.getStr("outOfDateTip.format");
		for (BudgetItemDetail budgetResult : budgetedItems) {
			for (BudgetItem budgetItem : budgetResult.getBudgetItems()) {
				final CustomDateFormat dateFormat = getSettings().getMDGUI().getPreferences().getShortDateFormatter();
				final String fromDateDisplay = dateFormat.format(budgetItem.getIntervalStartDate());
				final String toDateDisplay;
				// An interval end of 30000000 is treated as "no end date", the same value
				// checkBudgetDate uses.
				if (budgetItem.getIntervalEndDate() == 30000000) { // no end date
					toDateDisplay = _resources.getStr("noEndDate");
				} else {
					toDateDisplay = dateFormat.format(budgetItem.getIntervalEndDate());
				}
				final String name = getCategoryDisplayName(budgetItem.getTransferAccount());
				result.append(String.format(format, name, fromDateDisplay, toDateDisplay));
			}
		}
		result.append("</table>");
		result.append("</html>");
		return result.toString();
	}
	
	/**
	 * @param budgetItem
	 * @return the display text for the budget item's interval
	 */
	private String getBudgetTimePeriodDisplay(BudgetItem budgetItem) {

		final String budgetTimePeriod;
		switch (budgetItem.getInterval()) {
		case 0:
			budgetTimePeriod = _resources.getStr("bdgti_norepeat");
			break;
			
		//
		// Repeating intervals
		//
		case 1:
			budgetTimePeriod = _resources.getStr("bdgti_daily");
			break;
		case 2:
			budgetTimePeriod = _resources.getStr("bdgti_weekly");
			break;
		case 3:
			budgetTimePeriod = _resources.getStr("bdgti_biweekly");
			break;
		case 4:
			budgetTimePeriod = _resources.getStr("bdgti_triweekly");
			break;
		case 5:
			budgetTimePeriod = _resources.getStr("bdgti_semimonthly");
			break;
		case 6:
			budgetTimePeriod = _resources.getStr("bdgti_monthly");
			break;
		case 7:
			budgetTimePeriod = _resources.getStr("bdgti_bimonthly");
			break;
		case 8:
			budgetTimePeriod = _resources.getStr("bdgti_trimonthly");
			break;
		case 9:
			budgetTimePeriod = _resources.getStr("bdgti_semiannually");
			break;
		case 10:
			budgetTimePeriod = _resources.getStr("bdgti_annually");
			break;

		//
		// One off intervals
		//
		case 52:
			budgetTimePeriod = _resources.getStr("bdgti_once_weekly");
			break;
		case 53:
			budgetTimePeriod = _resources.getStr("bdgti_once_biweekly");
			break;
		case 54:
			budgetTimePeriod = _resources.getStr("bdgti_once_triweekly");
			break;
		case 55:
			budgetTimePeriod = _resources.getStr("bdgti_once_semimonthly");
			break;
		case 56:
			budgetTimePeriod = _resources.getStr("bdgti_once_monthly");
			break;
		case 57:
			budgetTimePeriod = _resources.getStr("bdgti_once_bimonthly");
			break;
		case 58:
			budgetTimePeriod = _resources.getStr("bdgti_once_trimonthly");
			break;
		case 59:
			budgetTimePeriod = _resources.getStr("bdgti_once_semiannually");
			break;
		case 60:
			budgetTimePeriod = _resources.getStr("bdgti_once_annually");
			break;
		default:
			budgetTimePeriod = _resources.getStr("unknown");
		}
		return budgetTimePeriod;
	}

	/**
	 * Check whether the budget item's interval intersects the date range.
	 * 
	 * @param dateRange
	 * @param budgetItem
	 * @return true if the item covers part of the range
	 */
	private static boolean checkBudgetDate(DateRange dateRange, BudgetItem budgetItem) {
		final int startDate = budgetItem.getIntervalStartDate();
		final int endDate = budgetItem.getIntervalEndDate();
		// Intervals overlap the range unless the item starts after it ends or ends before it
		// starts; an open-ended item that started on or before the range end always overlaps.
		if (startDate > dateRange.getEndDateInt()) {
			return false;
		} else if (endDate != 30000000) { // 30000000 means no end date
			if (endDate < dateRange.getStartDateInt()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param dateRange
	 * @param itemList
	 * @return true if any item intersects the date range
	 */
	private static boolean isAnyItemInDate(DateRange dateRange, List<BudgetItem> itemList) {
		for (BudgetItem budgetItem : itemList) {
			if (checkBudgetDate(dateRange, budgetItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Search the budgetItems for the one with the specified category.
	 * 
	 * @param budgetItems Where to search
	 * @param catAccount The category to find matching items for.
	 * @return The item or null
	 */
	private static BudgetItemDetail findBudgetItem(List<BudgetItemDetail> budgetItems, Account catAccount) {
		// Null lists or categories simply find nothing; the first detail whose category equals the
		// account wins.
		if (budgetItems != null && catAccount != null) {
			for (BudgetItemDetail detail : budgetItems) {
				if (catAccount.equals(detail.getCategory())) {
					return detail;
				}
			}
		}
		return null;
	}

	/*
	 * @param categoryId The UUID of the category we want the bar for.
	 * 
	 * @return The bar or null if not found.
	 */
	public BudgetItemBarModel getBarForCategoryId(String categoryId) {
		for (BudgetItemBarModel bar : _barList) {
			final Account catAccount = bar.getCategoryAccount();
			if (catAccount == null) {
				// Slots without a category cannot match any id.
				continue; // no category panel
			}

			if (catAccount.getUUID().equals(categoryId)) {
				return bar;
			}
		}
		return null;
	}

	/*
	 * Forward property changes to our listeners.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events from other sources are passed on unchanged to this model's listeners.
		_eventNotify.firePropertyChange(event); // be a conduit and pass it along
	}

	
	/**
	 * Budget figures for one bar: value is NaN when there is no budget or it is out of date, and
	 * the category list names every account whose actual amount is summed.
	 */
	private class BudgetItemData {
		private final double _value;
		private final String _display;
		private final String _budgetAmountTooltip;
		private final List<Account> _categoryList; // categories filtered by user preference and budget in date range
		private final List<BudgetItemDetail> _budgetedItems;

		BudgetItemData(double value, String display, String budgetAmountTooltip, List<BudgetItemDetail> budgetedItems, List<Account> categoryList) {
			_value = value;
			_display = display;
			_budgetAmountTooltip = budgetAmountTooltip;
			_categoryList = categoryList;
			// A null item list becomes empty so callers can iterate without checks.
			if (budgetedItems == null) {
				_budgetedItems = new ArrayList<BudgetItemDetail>();
			} else {
				_budgetedItems = budgetedItems;
			}
		}

		double getValue() {
			return _value;
		}

		String getDisplay() {
			return _display;
		}

		String getBudgetAmountTooltip() {
			return _budgetAmountTooltip;
		}

		List<Account> getCategoryList() {
			return _categoryList;
		}

		List<BudgetItemDetail> getBudgetedItems() {
			return _budgetedItems;
		}
	}
}
