/*
 * Builds the rows of a budget-bar display: for each chosen category it works out the budgeted
 * amount and the actual amount over the date range held in the settings, then stores display
 * strings, HTML tooltips and an actual-to-budget ratio in a BudgetItemBarModel. rebuildData
 * empties the bar list and rebuilds it from a list of category IDs, while recalculate refreshes
 * the bars already in the list without changing their order. Both start by refreshing the shared
 * _budgetResults. Both then pass each category through getBudgetedAmount, which picks the budget
 * details and the categories that count, and getActualAmount, which sums the actual amounts.
 * setData and setBudgetBarSettings must run before a rebuild, and events this model receives are
 * passed on to its own listeners.
 */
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
 * Reports its own date-range changes to listeners and also relays, unchanged, any property change
 * it receives as a listener.
 */
public class BudgetBarModel extends BasePropertyChangeReporter implements PropertyChangeListener {
	/**
	 * Equal to Double.MAX_VALUE, the same value the percentage code assigns when a budget total is
	 * exactly zero.
	 */
	public static final double NO_PERCENTAGE = Double.MAX_VALUE;
	/**
	 * Category ID that rebuildData checks before any account lookup; a matching ID gets a
	 * placeholder bar with no account.
	 */
	public static final String NO_CATEGORY_ID = String.valueOf(Integer.MIN_VALUE);
	private static final double NO_DATA = Double.NaN;

	private final MDResourceProvider _resources;
	private AccountBook book = null;
	private BudgetBarSettings _settings = null;
	private final List<BudgetItemBarModel> _barList = new ArrayList<>();
	/**
	 * UUIDs of every category that fed a bar during the last rebuild or recalculation;
	 * isAccountUsed reads it.
	 */
	private final Set<String> _accountsInUse = new HashSet<>();
	/**
	 * Resource key of the selected date range option; it starts as the key for the current month.
	 */
	private String _dateRangeSelection = DateRangeOption.DR_THIS_MONTH.getResourceKey();

	/**
	 * Budget calculation for the settings' current range; getBudgetedAmount and getRawActualAmount
	 * both search its item list, so it must be refreshed before any bar is built.
	 */
	private Budget.CalculationResults _budgetResults;

	public BudgetBarModel(MDResourceProvider resources) {
		_resources = resources;
	}



	public void setData(AccountBook data) {
		this.book = data;
	}



	public AccountBook getData() {
		return this.book;
	}

	/**
	 * The date option is applied before the new settings are stored, so setDateRangeSelection
	 * writes to and recalculates with the settings held before. On the very first call, with none
	 * held, it only records the option and fires the event.
	 */
	public void setBudgetBarSettings(BudgetBarSettings settings) {
		if (settings != null) {
			setDateRangeSelection(settings.getDateRangeOption());
		}
		this._settings = settings;
	}

	/**
	 * Builds one bar per ID, in the order given, with its ordering index taken from the settings.
	 * _settings is read without a null check here, so settings must already be set.
	 */
	public void rebuildData(final List<String> categories) {
		_barList.clear();
		_accountsInUse.clear();

		// With no book the bar list stays empty after the clears above.
		if (this.book == null) {
			System.err.println("Error in Budget Bars plugin - no root account");
			return;
		}
		// Has to run before the loop because every bar built below looks its amounts up in
		// _budgetResults.
		recomputeBudgetResults();
		char decimalChar = _settings.getDecimalChar();
		DateRange dateRange = _settings.getDateRange();
		for (String categoryID : categories) {
			boolean skip = categoryID.equals(NO_CATEGORY_ID);
			Account catAccount = skip ? null : this.book.getAccountByUUIDOrLegacyNumber(categoryID);
			int orderingIndex = _settings.getCategoryOrderIndex(categoryID);
			// An ID that does not resolve to an account also gets a placeholder bar rather than
			// being dropped.
			if (skip || catAccount == null) {
				buildNoCategoryData(orderingIndex);
			} else {
				buildBarData(catAccount, orderingIndex, dateRange, decimalChar);
			}
		}
	}

	/**
	 * When no budget matches the settings' key, the static calculation runs over the one range
	 * with an empty item list, so actual amounts can still be found in the results. Otherwise the
	 * matching budget calculates over the range's start and end ints.
	 */
	private void recomputeBudgetResults() {
		BudgetList budgetList = book.getBudgets();
		Budget budget = budgetList.getBudgetWithKey(_settings.getBudgetKey());
		DateRange dateRange = _settings.getDateRange();
		if (budget == null) {
			DateRange[] dateRanges = new DateRange[1];
			dateRanges[0] = dateRange;
			List<BudgetItem> emptyList = Collections.emptyList();
			_budgetResults = Budget.calculate(dateRanges, book, emptyList, true, true, true);
		} else {
			_budgetResults = budget.calculate(dateRange.getStartDateInt(), dateRange.getEndDateInt(), true, true);
		}
	}

	public String getDateRangeSelection() {
		return _dateRangeSelection;
	}

	/**
	 * Stores the option and, if settings exist, writes it into them and recomputes all bars before
	 * firing "dateRangeOption" with the old and new values.
	 */
	public void setDateRangeSelection(String dateRangeOption) {
		String oldOption = this._dateRangeSelection;
		this._dateRangeSelection = dateRangeOption;
		if (_settings != null) {
			_settings.setDateRangeOption(dateRangeOption);
			recalculate();
		}
		_eventNotify.firePropertyChange("dateRangeOption", oldOption, dateRangeOption);
	}

	public BudgetBarSettings getSettings() {
		return this._settings;
	}

	/**
	 * Returns the field itself rather than a copy, so callers see later rebuilds and
	 * recalculations.
	 */
	public List<BudgetItemBarModel> getBarList() {
		return this._barList;
	}

	/**
	 * True only for accounts recorded during the most recent rebuildData or recalculate.
	 */
	public boolean isAccountUsed(Account account) {
		return _accountsInUse.contains(account.getUUID());
	}

	/**
	 * Refreshes each existing bar in place, so the bar count and order stay as built by
	 * rebuildData. Does nothing until both the settings and the book are set.
	 */
	public void recalculate() {
		if (this._settings == null || this.book == null) {
			return;
		}
		char decimalChar = _settings.getDecimalChar();
		DateRange dateRange = _settings.getDateRange();
		_accountsInUse.clear();
		recomputeBudgetResults();
		for (BudgetItemBarModel model : _barList) {
			// Placeholder bars hold a null account and only get their "noCategory" text reset.
			Account catAccount = model.getCategoryAccount();
			if (catAccount == null) {
				setNoCategoryData(model);
				continue;
			}
			BudgetItemData budgetInPeriod = getBudgetedAmount(catAccount, dateRange, decimalChar);
			StringBuffer actualTooltip = new StringBuffer();
			long actualInPeriod = getActualAmount(catAccount, budgetInPeriod, decimalChar, actualTooltip);
			for (Account category : budgetInPeriod.getCategoryList()) {
				_accountsInUse.add(category.getUUID());
			}
			// Turns the long actual amount into a double in the category account's currency so it
			// can be divided by the budget value.
			double actual = catAccount.getCurrencyType().getDoubleValue(actualInPeriod);
			double percentage;
			// NaN means no budget or an out-of-date budget and gives 0; a zero budget gives
			// Double.MAX_VALUE. Otherwise it is a plain ratio, for example an actual of 150.0
			// against a budget of 200.0 gives 0.75.
			if (Double.isNaN(budgetInPeriod.getValue())) {
				percentage = 0;
			} else if (budgetInPeriod.getValue() == 0) {
				percentage = Double.MAX_VALUE;
			} else {
				percentage = actual / budgetInPeriod.getValue();
			}
			// The currency is null for an out-of-date budget, so the book's base currency is used
			// to format the actual amount.
			CurrencyType displayCurrency = budgetInPeriod.currency;
			if (displayCurrency == null) displayCurrency = this.book.getCurrencies().getBaseType();
			String actualDisplay = displayCurrency.formatFancy(actualInPeriod, decimalChar);
			model.updateData(budgetInPeriod.getDisplay(), budgetInPeriod.getBudgetAmountTooltip(), actualDisplay, actualTooltip.toString(), percentage);
		}
	}

	/**
	 * Returns an empty string for a null account, which placeholder bars carry. With showFullName
	 * it uses BudgetBarUtil's full display text, otherwise only the account's own name.
	 */
	public String getCategoryDisplayName(Account categoryAccount, boolean showFullName) {
		if (categoryAccount == null) {
			return "";
		} else if (showFullName) {
			return BudgetBarUtil.getAccountDisplayText(categoryAccount);
		} else {
			return categoryAccount.getAccountName();
		}
	}

	private String getCategoryDisplayName(Account categoryAccount) {
		return getCategoryDisplayName(categoryAccount, _settings.getShowFullCategoryName());
	}

	/**
	 * Placeholder bar with no account, the "noCategory" text as both display and tooltip, and a
	 * percentage of 0.
	 */
	private void buildNoCategoryData(int index) {
		String budgetDisplay = _resources.getStr("noCategory");
		String actualDisplay = _resources.getStr("noCategory");
		BudgetItemBarModel barItem = new BudgetItemBarModel (null, index, budgetDisplay, budgetDisplay, actualDisplay, actualDisplay, 0.0);
		_barList.add(barItem);
	}

	private void setNoCategoryData(BudgetItemBarModel barItem) {
		String budgetDisplay = _resources.getStr("noCategory");
		String actualDisplay = _resources.getStr("noCategory");
		barItem.updateData(budgetDisplay, budgetDisplay, actualDisplay, actualDisplay, 0.0);
	}

	/**
	 * Same steps as one pass of recalculate, but it creates and appends a new bar. The actual
	 * amount is formatted in the category account's currency, not the budget currency.
	 */
	private void buildBarData(Account catAccount, int index, DateRange dateRange, char decimalChar) {
		StringBuffer actualTooltip = new StringBuffer();
		BudgetItemData budgetInPeriod = getBudgetedAmount(catAccount, dateRange, decimalChar);
		long actualInPeriod = getActualAmount(catAccount, budgetInPeriod, decimalChar, actualTooltip);

		for (Account category : budgetInPeriod.getCategoryList()) {
			_accountsInUse.add(category.getUUID());
		}
		double actual = catAccount.getCurrencyType().getDoubleValue(actualInPeriod);
		double percentage;
		if (Double.isNaN(budgetInPeriod.getValue())) {
			percentage = 0;
		} else if (budgetInPeriod.getValue() == 0) {
			percentage = Double.MAX_VALUE;
		} else {
			percentage = actual / budgetInPeriod.getValue();
		}
		String actualDisplay = catAccount.getCurrencyType().formatFancy(actualInPeriod, decimalChar);
		BudgetItemBarModel barItem = new BudgetItemBarModel (catAccount, index, budgetInPeriod.getDisplay(),
				budgetInPeriod.getBudgetAmountTooltip(),
				actualDisplay, actualTooltip.toString(), percentage);
		_barList.add(barItem);
	}

	/**
	 * Sums the actual amount for a bar and fills actualTooltip with a per-category HTML table when
	 * more than one category is included. If the bar's own category is among the included
	 * categories and has a detail among the budgeted items, that detail's actual value is the
	 * result. Otherwise the result starts from the bar category's raw amount and each included
	 * category's amount is converted to base currency and added.
	 */
	private long getActualAmount(Account barCategory, BudgetItemData data, char decimalChar, StringBuffer actualTooltip) {
		boolean buildTip = data.getCategoryList().size() > 1;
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
		// Decides below whether the child amounts are added to the starting total or only listed
		// in the tooltip.
		boolean containsBarCat = data.getCategoryList().contains(barCategory);

		BudgetItemDetail actualResult = findBudgetItem(data.getBudgetedItems(), barCategory);
		long totalAmount;
		if ((actualResult != null) && containsBarCat) {
			totalAmount = actualResult.getActual(0);
		} else {
			totalAmount = getRawActualAmount(barCategory);
		}

		CurrencyType baseCurrency = book.getCurrencies().getBaseType();
		for (Account catAccount : data.getCategoryList()) {
			BudgetItemDetail budgetResult = findBudgetItem(data.getBudgetedItems(), catAccount);
			long categoryAmt;
			if (budgetResult == null) {
				categoryAmt = getRawActualAmount(catAccount);
			} else {
				// For income details the raw amount has its sign flipped, the same as in
				// getRawActualAmount.
				categoryAmt = budgetResult.isIncome() ? -budgetResult.getRawAmount(0) : budgetResult.getRawAmount(0);
			}

			CurrencyType catCurr = catAccount.getCurrencyType();
			// Categories with a zero amount get no tooltip row, though they are still looped over.
			if (buildTip && (categoryAmt != 0)) {
				actualTooltip.append("<tr><td>");
				actualTooltip.append(getCategoryDisplayName(catAccount));
				actualTooltip.append("</td><td align='right'>");
				actualTooltip.append(catCurr.formatFancy(categoryAmt, decimalChar));
				actualTooltip.append("</td></tr>");
			}

			// the baseline amount may or may not match the final return value
			// depending if we sub-categories or not and if the base is a parent
			if (!containsBarCat) {
				totalAmount += CurrencyUtil.convertValue(categoryAmt, catCurr, baseCurrency);
			}
		}
		if (buildTip) {
			actualTooltip.append("</table>");
		}

		return totalAmount;
	}

	/**
	 * Looks in the whole calculation result, not just the bar's budgeted items, and returns 0 when
	 * the category has no detail.
	 */
	private long getRawActualAmount(Account catAccount) {
		BudgetItemDetail budgetResult = findBudgetItem(this._budgetResults.getItemList(), catAccount);
		long rawAmount;
		if (budgetResult == null) {
			rawAmount = 0;
		} else {
			rawAmount = budgetResult.isIncome() ? -budgetResult.getRawAmount(0) : budgetResult.getRawAmount(0);
		}
		return rawAmount;
	}

	/**
	 * Picks which budget details and categories count for a bar. With auto roll-up, a category
	 * with its own budget items uses only its own detail but includes every descendant category,
	 * while one without budget items collects details through recurseBuildBudgetList. Without
	 * roll-up only the category itself is used. If no chosen detail has budget items, the result
	 * is NaN with the "noBudget" text.
	 */
	private BudgetItemData getBudgetedAmount(Account catAccount, DateRange dateRange, char decimalChar) {
		BudgetItemDetail budgetItemResult = findBudgetItem(this._budgetResults.getItemList(), catAccount);
		List<BudgetItemDetail> budgetedItems = new ArrayList<>();
		List<Account> includedCategories = new ArrayList<>();
		if (_settings.getAutoRollUpCategories()) {
			if ((budgetItemResult != null) && !budgetItemResult.getBudgetItems().isEmpty()) {
				budgetedItems.add(budgetItemResult);
				recurseBuildCategoryList(catAccount, includedCategories);
			} else {
				recurseBuildBudgetList(catAccount, includedCategories, _budgetResults, budgetedItems, dateRange);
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

		if (!isInBudget) {
			List<BudgetItemDetail> empty = Collections.emptyList();
			return new BudgetItemData(Double.NaN, this.book.getCurrencies().getBaseType(), _resources.getStr("noBudget"), _resources.getStr("noBudget"),
					empty, includedCategories);
		} else {
			long budgetedTotal = 0;
			// Stays true unless at least one budget item in any chosen detail overlaps the range.
			boolean outOfDate = true;
			CurrencyType baseCurrency = book.getCurrencies().getBaseType();
			CurrencyType budgetCurrency = null;
			for (BudgetItemDetail budgetResult : budgetedItems) {
				for (BudgetItem includedBudgetItem : budgetResult.getBudgetItems()) {
					if (checkBudgetDate(dateRange, includedBudgetItem)) {
						outOfDate = false;
						// Only leaves the inner loop; the detail's budgeted amount is still added
						// below.
						break;
					}
				}
				// The total is kept in the first detail's currency until a detail in another
				// currency appears. The running total is then converted to base once and every
				// later detail is added in base. For example, 100 in currency A plus 50 in base
				// currency B becomes convert(100, A to B) plus 50, in B.
				if (budgetCurrency == null) {
					budgetCurrency = budgetResult.getItemCurrency();
				} else {
					CurrencyType itemCurrency = budgetResult.getItemCurrency();
					if (!budgetCurrency.equals(itemCurrency) && !budgetCurrency.equals(baseCurrency)) {
						budgetedTotal = CurrencyUtil.convertValue(budgetedTotal, budgetCurrency, baseCurrency);
						budgetCurrency = baseCurrency;
					}
				}
				budgetedTotal += CurrencyUtil.convertValue(budgetResult.getBudgeted(0), budgetResult.getItemCurrency(), budgetCurrency);
			}

			if (budgetCurrency == null) { // better never be
				budgetCurrency = baseCurrency;
			}
			// An out-of-date result carries NaN and a null currency; the tooltip then lists each
			// item's interval dates instead of amounts.
			if (outOfDate) {
				return new BudgetItemData(Double.NaN, null, _resources.getStr("outOfDate"), getOutOfDateTooltip(budgetedItems),
						budgetedItems, includedCategories);
			} else {
				double budgetValue = budgetCurrency.getDoubleValue(budgetedTotal);
				String budgetDisplay = budgetCurrency.formatFancy(budgetedTotal, decimalChar);
				return new BudgetItemData(budgetValue, budgetCurrency, budgetDisplay,
						getBudgetAmountTooltip(dateRange, budgetDisplay, budgetedItems, decimalChar),
						budgetedItems, includedCategories);
			}
		}
	}

	/**
	 * Adds the parent first, then all descendants depth-first.
	 */
	private static void recurseBuildCategoryList(Account parent, List<Account> includedCategories) {
		includedCategories.add(parent);

		int count = parent.getSubAccountCount();
		for (int childIndex = 0; childIndex < count; childIndex++) {
			recurseBuildCategoryList(parent.getSubAccount(childIndex), includedCategories);
		}
	}

	/**
	 * Each account that has a detail adds it to budgetedItems, but it joins includedCategories
	 * only if one of its items overlaps the range. Accounts with no detail are always included. It
	 * recurses into every child whatever happened at the parent.
	 */
	private static void recurseBuildBudgetList(Account parent, List<Account> includedCategories, Budget.CalculationResults budgetResults,
											   List<BudgetItemDetail> budgetedItems, DateRange dateRange) {
		BudgetItemDetail budgetItemsForCat = findBudgetItem(budgetResults.getItemList(), parent);
		if (budgetItemsForCat != null) {
			budgetedItems.add(budgetItemsForCat);
			if (isAnyItemInDate(dateRange, budgetItemsForCat.getBudgetItems())) {
				includedCategories.add(parent);
			}
		} else {
			includedCategories.add(parent);
		}
		int count = parent.getSubAccountCount();
		for (int childIndex = 0; childIndex < count; childIndex++) {
			recurseBuildBudgetList(parent.getSubAccount(childIndex), includedCategories, budgetResults, budgetedItems, dateRange);
		}
	}

	/**
	 * Builds an HTML table headed by the label for the selected date option. Each budget item gets
	 * one row from the "budgetAmountTip.format" resource, filled with the name, the item amount,
	 * the interval label and either the prorated target or "outOfDate". A final total row shows
	 * budgetDisplay.
	 */
	private String getBudgetAmountTooltip(DateRange dateRange, String budgetDisplay, List<BudgetItemDetail> budgetedItems, char decimalChar) {
		String format = this._resources.getStr("budgetAmountTip.format");
		StringBuffer result = new StringBuffer("<html>");
		String selectedTimePeriod = this._resources.getStr(this._settings.getDateRangeOption());
		result.append("<p>");
		result.append(this._resources.getStr("budget_tip_title"));
		result.append(selectedTimePeriod);
		result.append("</p>");
		result.append("<table>");
		result.append("<tr><th>");
		result.append(this._resources.getStr("budget_item"));
		result.append("</th><th>");
		result.append(this._resources.getStr("bdgt_amt_s"));
		result.append("</th><th>");
		result.append(this._resources.getStr("bdgti_interval"));
		result.append("</th><th>");
		result.append(this._resources.getStr("amount"));
		result.append("</th></tr>");
		for (BudgetItemDetail budgetResult : budgetedItems) {
			for (BudgetItem budgetItem : budgetResult.getBudgetItems()) {
				String budgetItemAmountDisplay = budgetItem.getCurrency().formatFancy(budgetItem.getAmount(), decimalChar);
				String targetDisplay;
				if (checkBudgetDate(dateRange, budgetItem)) {
					// The item amount is scaled by the interval proration for the range and
					// rounded, for example 30000 with a proration of 0.5 gives 15000.
					double proration = budgetItem.getIntervalProration(dateRange.getStartDateInt(), dateRange.getEndDateInt());
					long amount = budgetItem.getAmount();
					long itemTarget = Math.round(amount * proration);
					targetDisplay = budgetItem.getCurrency().formatFancy(itemTarget, decimalChar);
				} else {
					targetDisplay = this._resources.getStr("outOfDate");
				}
				String budgetTimePeriod = getBudgetTimePeriodDisplay(budgetItem);
				String name = this.getCategoryDisplayName(budgetItem.getTransferAccount());

				result.append(String.format(format, name, budgetItemAmountDisplay, budgetTimePeriod, targetDisplay));
			}
		}

		result.append("<tr><td>");
		result.append("&nbsp;");
		result.append("</td><td>");
		result.append("&nbsp;");
		result.append("</td><td>");
		result.append("<b>");
		result.append(UiUtil.getLabelText(this._resources.getResources(), "total"));
		result.append("</b>");
		result.append("</td><td align='right'>");
		result.append(budgetDisplay);
		result.append("</td></tr>");

		result.append("</table>");
		result.append("</html>");
		return result.toString();
	}

	/**
	 * Lists every budget item's interval start and end, one row each, using the
	 * "outOfDateTip.format" resource with three arguments. The short date formatter comes from the
	 * settings' GUI preferences, so the settings must be set.
	 */
	private String getOutOfDateTooltip(List<BudgetItemDetail> budgetedItems) {
		StringBuffer result = new StringBuffer("<html>");
		result.append("<p>");
		result.append(this._resources.getStr("allOutOfDate"));
		result.append("</p>");
		result.append("<table>");
		result.append("<tr><th>");
		result.append(this._resources.getStr("budget_item"));
		result.append("</th><th>");
		result.append(this._resources.getStr("from_acct"));
		result.append("</th><th>");
		result.append(this._resources.getStr("to_acct"));
		result.append("</th></tr>");
		String format = this._resources.getStr("outOfDateTip.format");
		for (BudgetItemDetail budgetResult : budgetedItems) {
			for (BudgetItem budgetItem : budgetResult.getBudgetItems()) {
				CustomDateFormat dateFormat = getSettings().getMDGUI().getPreferences().getShortDateFormatter();
				String fromDateDisplay = dateFormat.format(budgetItem.getIntervalStartDate());
				String toDateDisplay;
				if (budgetItem.getIntervalEndDate() == BudgetItem.INDEFINITE_END_DATE) {
					toDateDisplay = this._resources.getStr("noEndDate");
				} else {
					toDateDisplay = dateFormat.format(budgetItem.getIntervalEndDate());
				}
				String name = this.getCategoryDisplayName(budgetItem.getTransferAccount());

				result.append(String.format(format, name, fromDateDisplay, toDateDisplay));
			}
		}
		result.append("</table>");
		result.append("</html>");
		return result.toString();
	}

	/**
	 * Maps the item's interval code to a resource key; any code not listed falls back to
	 * "unknown".
	 */
	private String getBudgetTimePeriodDisplay(BudgetItem budgetItem) {
		String budgetTimePeriod;
		switch (budgetItem.getInterval()) {
			case 0:
				budgetTimePeriod = this._resources.getStr("bdgti_norepeat");
				break;
			case 1:
				budgetTimePeriod = this._resources.getStr("bdgti_daily");
				break;
			case 2:
				budgetTimePeriod = this._resources.getStr("bdgti_weekly");
				break;
			case 3:
				budgetTimePeriod = this._resources.getStr("bdgti_biweekly");
				break;
			case 4:
				budgetTimePeriod = this._resources.getStr("bdgti_triweekly");
				break;
			case 5:
				budgetTimePeriod = this._resources.getStr("bdgti_semimonthly");
				break;
			case 6:
				budgetTimePeriod = this._resources.getStr("bdgti_monthly");
				break;
			case 7:
				budgetTimePeriod = this._resources.getStr("bdgti_bimonthly");
				break;
			case 8:
				budgetTimePeriod = this._resources.getStr("bdgti_trimonthly");
				break;
			case 9:
				budgetTimePeriod = this._resources.getStr("bdgti_semiannually");
				break;
			case 10:
				budgetTimePeriod = this._resources.getStr("bdgti_annually");
				break;
			case 52:
				budgetTimePeriod = this._resources.getStr("bdgti_once_weekly");
				break;
			case 53:
				budgetTimePeriod = this._resources.getStr("bdgti_once_biweekly");
				break;
			case 54:
				budgetTimePeriod = this._resources.getStr("bdgti_once_triweekly");
				break;
			case 55:
				budgetTimePeriod = this._resources.getStr("bdgti_once_semimonthly");
				break;
			case 56:
				budgetTimePeriod = this._resources.getStr("bdgti_once_monthly");
				break;
			case 57:
				budgetTimePeriod = this._resources.getStr("bdgti_once_bimonthly");
				break;
			case 58:
				budgetTimePeriod = this._resources.getStr("bdgti_once_trimonthly");
				break;
			case 59:
				budgetTimePeriod = this._resources.getStr("bdgti_once_semiannually");
				break;
			case 60:
				budgetTimePeriod = this._resources.getStr("bdgti_once_annually");
				break;
			default:
				budgetTimePeriod = this._resources.getStr("unknown");
				break;
		}
		return budgetTimePeriod;
	}

	/**
	 * Both bounds are inclusive: an item that starts on the range's last day, or ends on its first
	 * day, still counts as in range.
	 */
	private static boolean checkBudgetDate(DateRange dateRange, BudgetItem budgetItem) {
		int startDate = budgetItem.getIntervalStartDate();
		int endDate = budgetItem.getIntervalEndDate();
		// An item is in range unless it starts after the range ends or ends before it starts. An
		// end date of INDEFINITE_END_DATE is never treated as ending early, which matches the "noEndDate"
		// label in the out-of-date tooltip.
		if ((startDate > dateRange.getEndDateInt())) {
			return false;
		} else if ((endDate != BudgetItem.INDEFINITE_END_DATE) && (endDate < dateRange.getStartDateInt())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stops at the first item that overlaps; an empty list gives false.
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
	 * Linear search that returns the first detail whose category equals the account, or null when
	 * either argument is null or nothing matches.
	 */
	private static BudgetItemDetail findBudgetItem(List<BudgetItemDetail> budgetItems, Account catAccount) {
		if ((budgetItems == null) || (catAccount == null)) return null;
		for (BudgetItemDetail detail : budgetItems) {
			if (catAccount.equals(detail.getCategory())) {
				return detail;
			}
		}
		return null;
	}

	/**
	 * Bars with a null account, including every placeholder, are skipped, so only resolved
	 * category UUIDs can match.
	 */
	public BudgetItemBarModel getBarForCategoryId(String categoryId) {
		for (BudgetItemBarModel bar : this._barList) {
			Account catAccount = bar.getCategoryAccount();
			if (catAccount == null) continue;
			if (catAccount.getUUID().equals(categoryId)) {
				return bar;
			}
		}
		return null;
	}

	/**
	 * Passes the received event on to this model's own listeners without changing it.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		_eventNotify.firePropertyChange(event);
	}

	/**
	 * Result of getBudgetedAmount: the budget value (NaN for no budget or out of date), the
	 * currency, the display text and tooltip, the chosen details and the included categories. A
	 * null detail list is replaced by an empty one, while the category list is kept exactly as
	 * given.
	 */
	private class BudgetItemData {
		private final double _value;
		/**
		 * Null for out-of-date results; recalculate reads this field directly and falls back to
		 * the base currency.
		 */
		private final CurrencyType currency;
		private final String _display;
		private final String _budgetAmountTooltip;
		private final List<Account> _categoryList;
		private final List<BudgetItemDetail> _budgetedItems;

		BudgetItemData(final double value, CurrencyType currency, final String display, final String budgetAmountTooltip,
					   final List<BudgetItemDetail> budgetedItems, final List<Account> categoryList) {
			this.currency = currency;
			this._value = value;
			this._display = display;
			this._budgetAmountTooltip = budgetAmountTooltip;
			this._categoryList = categoryList;
			if (budgetedItems == null) {
				this._budgetedItems = new ArrayList<BudgetItemDetail>();
			} else {
				this._budgetedItems = budgetedItems;
			}
		}

		double getValue() {
			return this._value;
		}

		String getDisplay() {
			return this._display;
		}

		String getBudgetAmountTooltip() {
			return this._budgetAmountTooltip;
		}

		List<Account> getCategoryList() {
			return this._categoryList;
		}

		List<BudgetItemDetail> getBudgetedItems() {
			return this._budgetedItems;
		}

	}

}
