package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.budget.model.PeriodType;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.view.gui.budget.BudgetFilters;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriod;
import com.pelnovia.util.StreamTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents a Budget. A budget is a collection of BudgetItems as well as data about the budget. Budgets have a name and can calculate
 * values for arrays of DateRanges.
 */
public final class Budget implements Iterable<BudgetItem> {
	/**
	 * May be null, as for budgets made by cloneBudget.
	 */
	private BudgetList list;
	private RootAccount root;
	private StreamTable info;
	/**
	 * Stays null until setKey assigns one.
	 */
	private String budgetKey = null;
	private boolean isModified;

	/**
	 * Kept sorted by loadFromInfo; createItem appends without re-sorting.
	 */
	private List<BudgetItem> items = new ArrayList<BudgetItem>();
	private List<BudgetListener> listeners = new ArrayList<BudgetListener>();

	private PeriodType periodType;

	/**
	 * Creates an empty budget for the root account.
	 * 
	 * NOTE: The new budget IS NOT added to any budget list (or account)
	 * 
	 * @param root
	 *            <code>RootAccount</code> that owns the budget
	 */
	public Budget(BudgetList list, RootAccount root) {
		this(list, root, null, null);
	}

	/**
	 * Creates a new budget with the given string table
	 * 
	 * NOTE: The new budget IS NOT added to any budget list (or account)
	 * 
	 * @param root
	 *            <code>RootAccount</code> that owns the budget
	 * @param budgetKey
	 *            key used to identify the budget, null if un-assigned.
	 * @param info
	 *            <code>StreamTable</code> of data, may be null
	 */
	public Budget(BudgetList list, RootAccount root, String budgetKey, StreamTable info) {
		// Root is required because item loading and calculation read accounts, currencies and
		// transactions from it.
		if (root == null)
			throw new IllegalArgumentException("Root Account can't be null");

		this.budgetKey = budgetKey;
		this.list = list;
		this.root = root;

		if (info == null)
			info = new StreamTable();
		this.info = info;

		// Load the budget
		loadFromInfo();
	}

	/**
	 * Marks the budget as modified and notifies the listeners.
	 */
	public void setModified() {
		isModified = true;
		fireBudgetModified();
	}

	/**
	 * Checks whether the budget has been marked as modified
	 */
	public boolean isModified() {
		return isModified;
	}
	
	/**
	 * Adds a listener for the budget
	 */
	public void addBudgetListener(BudgetListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes the listener specified
	 */
	public void removeBudgetListener(BudgetListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Iterates the live listener list, so a listener that adds or removes listeners during the
	 * callback gets ConcurrentModificationException.
	 */
	private void fireBudgetModified() {
		for (BudgetListener listener : listeners)
			listener.budgetModified(this);
	}
	
	/**
	 * Sets the budget info of this budget to be that of the new budget param NOTE: B.setBudgetInfo(A) == B.cloneBudget() -- or -- B = A.cloneBudget()
	 * 
	 * @throws NullPointerException
	 *             if budget is null
	 * @param budget
	 *            Budget from which to copy the info. (or clone)
	 */
	public void setBudgetInfo(Budget budget) {
		if (budget == null)
			throw new NullPointerException();
		// Save the source budget to make sure its info is up to date...
		budget.saveToInfo();
		if (this.info == null)
			this.info = new StreamTable();
		// Clearing first drops item keys this budget had that the source lacks.
		this.info.clear();
		this.info.merge(budget.getInfo());
		this.loadFromInfo();
		// Uses the root's budget list, not this.list, so it works for a budget whose list is null.
		root.getBudgetList().notifyBudgetModified(this);
	}

	/**
	 * Returns a copy of the budget
	 */
	public Budget cloneBudget() {
		saveToInfo();
		// The clone belongs to no budget list.
		Budget budget = new Budget(null, root);
		budget.setBudgetInfo(this);
		return budget;
	}

	/* Are there any budget items covered by the specified date? */
	public boolean containsDate(int dateInt) {
		for (BudgetItem item : items) {
			if (item.containsDate(dateInt))
				return true;
		}
		return false;
	}

	/**
	 * Returns the stream table that stores the information about the budget.
	 * 
	 * @return A <code>StreamTable</code> object.
	 */
	StreamTable getInfo() {
		return info;
	}

	void setKey(String newKey) {
		budgetKey = newKey;
	}

	public final String getKey() {
		return (budgetKey);
	}

	/**
	 * saves the information about the budget to the string table.
	 */
	final synchronized void saveToInfo() {
		// Items write back into their own entries of info; iteration order has no effect on the
		// result.
		int i = items.size() - 1;
		for (; i >= 0; i--) {
			items.get(i).saveToInfo();
		}
	}

	/**
	 * Loads the information about the budget from the string table.
	 */
	private final synchronized void loadFromInfo() {
		items.clear();
		Enumeration en = info.keys();
		while (en.hasMoreElements()) {
			String itemKey = String.valueOf(en.nextElement());
			// Only "item_" keys are items; other keys such as name and periodType stay as budget
			// settings.
			if (itemKey.startsWith("item_")) { //$NON-NLS-1$
				Object val = info.get(itemKey);
				if (val != null && val instanceof StreamTable) {
					try {
						final BudgetItem budgetItem = new BudgetItem(itemKey, this, root, (StreamTable) val);
						items.add(budgetItem);
					} catch (Exception e) {
						// A malformed item is skipped so one bad entry does not stop the rest from
						// loading.
						System.err.println("Error loading budget item: " + e); //$NON-NLS-1$
					}
				}
			}
		}

		// A budget with no stored periodType reads as order 2, yet isNewStyle still reports false
		// for it.
		final int periodTypeOrder = info.getInt("periodType", 2);
		final PeriodType pt = PeriodType.fromOrder(periodTypeOrder);
		this.periodType = pt;

		sortItems();
	}

	public final BudgetList getBudgetList() {
		return (list);
	}

	public final synchronized void sortItems() {
		Collections.sort(items);
	}

	public String getName() {
		return info.getStr("name", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sets the name of the budget.
	 */
	public void setName(String newName) {
		if (newName == null)
			throw new NullPointerException();
		info.put("name", newName); //$NON-NLS-1$
	}

	/** Returns the number of items in the budget */
	public int getItemCount() {
		return items.size();
	}

	/** Returns the budget item at the position specified */
	public BudgetItem getItem(int i) {
		return items.get(i);
	}

	public BudgetItem[] toArray() {
		return (BudgetItem[]) (BudgetItem[]) items.toArray(new BudgetItem[items.size()]);
	}

	/**
	 * Removes the item from the budget.
	 * 
	 * @return true if item removed
	 * @throws NullPointerException
	 *             if item is null
	 */
	public boolean removeItem(BudgetItem item) {
		if (item == null)
			throw new NullPointerException("Cannot remove null budget item");
		// The info entry is removed only if the item was found, so a foreign item leaves info
		// untouched.
		if (items.remove(item)) {
			info.remove(item.getInfoKey());
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Returns the index of the budget item
	 * 
	 * @param item
	 *            Budget item to look for
	 * @return Index of the item or -1 if it is not part of this budget
	 */
	public int indexOf(BudgetItem item) {
		return items.indexOf(item);
	}

	/**
	 * Creates a budget item
	 * 
	 * @return the budget item, never null
	 */
	public synchronized BudgetItem createItem() {
		String key;
		//find an ID that's not currently being used
		int itemNum = 0;
		// Takes the lowest free number, so after removing item_1 from item_0..item_2 the next key
		// is item_1 again.
		do {
			key = "item_" + itemNum; //$NON-NLS-1$
			itemNum++;
		} while (info.containsKey(key));

		// create a new string table for the item
		StreamTable itemInfo = new StreamTable();
		BudgetItem item = new BudgetItem(key, this, root, itemInfo);
		// The item's table is stored in info before the item is used, so saveToInfo later writes
		// into a table the budget owns.
		info.put(key, itemInfo);
		items.add(item);
		return item;
	}

	/** A "toString" method that returns the budget's name */
	@Override
	public String toString() {
		return (getName());
	}

	/**
	 * Calculates that budget over the date ranges from graphIntervals. NOTE: Recurring Income and expenses are prorated over each interval, if the
	 * expense only occurs once, the budget for that category for other intervals will be zero.
	 * 
	 * @param graphIntervals
	 *            Array of graph intervals to report budget information
	 * @param showAllCategories
	 *            if true, add entries that indicate 'actual' amounts that may not be reflected in the budget.
	 * @param showZeroes
	 *            if true, add entries that are zero across all intervals to the budget list. These lines are not added to the totals.
	 * @return BudgetCalculationResults
	 */
	public synchronized BudgetCalculationResults calculate(GraphInterval[] graphIntervals, boolean showAllCategories, boolean showZeroes) {
		DateRange[] dateRanges = new DateRange[graphIntervals.length];
		for (int index = 0; index < graphIntervals.length; index++)
			dateRanges[index] = new DateRange(graphIntervals[index].getStartDate(), graphIntervals[index].getEndDate());
		return (calculate(dateRanges, root, items, showAllCategories, showZeroes));
	}

	/**
	 * This method calculates a budget between startDate and endDate. The report date range will only have one 'interval' which starts on startDate and
	 * ends on endDate.
	 * 
	 * @param startDate
	 *            report starts here
	 * @param endDate
	 *            report ends here
	 * @param showAllCategories
	 *            set to <code>true</code> to show all categories we have activity in.
	 * @param showZeroes
	 *            set to true to show categories that have zeroes in all the columns
	 * @return BudgetCalculationResults
	 */
	public synchronized BudgetCalculationResults calculate(int startDate, int endDate, boolean showAllCategories, boolean showZeroes) {
		DateRange[] dateRanges = new DateRange[1];
		dateRanges[0] = new DateRange(startDate, endDate);
		return (calculate(dateRanges, root, items, showAllCategories, showZeroes));
	}

	/**
	 * Calculates a budget over the given date ranges from the given budget items
	 * 
	 * @param dateRanges
	 *            Array of intervals to generate data for.
	 * @param rootAccount
	 *            Root account
	 * @param items
	 *            budget items to calculate
	 * @param showAllCategories
	 *            if true, add entries that indicate 'actual' amounts that may not be reflected in the budget.
	 * @param showZeroes
	 *            if true, add entries that are zero across all intervals to the budget list. These lines are not added to the totals.
	 * @return Budget Calculation Results
	 */
	public static BudgetCalculationResults calculate(DateRange[] dateRanges, RootAccount rootAccount, List<BudgetItem> items, boolean showAllCategories, boolean showZeroes) {
		//Create the calculation results. There should be one set of income and expenses per date range.
		BudgetCalculationResults result = new BudgetCalculationResults(dateRanges.length);
		CurrencyType baseCurr = rootAccount.getCurrencyTable().getBaseType();

		//uses a list instead of a map because a budget may have multiple income or expense items for the same category
		List<BudgetItemDetail> catItems = new ArrayList<BudgetItemDetail>(items.size());
		Set<Account> budgetedCategories = new HashSet<Account>();
		for (BudgetItem item : items) {
			BudgetItemDetail reportItem = findExistingReportItem(item, catItems);
			if (reportItem == null) {
				reportItem = new BudgetItemDetail(dateRanges.length, item);
				catItems.add(reportItem);
			} else
				reportItem.addBudgetItem(item);
			// Records budgeted categories so showAllCategories does not add a second, unbudgeted
			// line for them.
			if (item.getTransferAccount() != null) {
				budgetedCategories.add(item.getTransferAccount());
			}
		}

		//add category lines for categories that may have been 'spent at' during the budget period and are not budgeted
		if (showAllCategories) {
			addUnbudgetedCategories(dateRanges.length, rootAccount, catItems, budgetedCategories);
		}

		//Get all the actual amounts here. It's much faster to load the actual amounts in one fell swoop rather than once for each date range
		getRawActualAmounts(dateRanges, rootAccount, catItems);

		//Let's loop through each budget item and calculate 
		int intervalIdx = 0;
		for (DateRange interval : dateRanges) {
			//If we have a budget item, apply that category. The total is the sum of all the projected amount + any unbudgeted line items. 
			//Add budget totals for each date range
			computeBudgetForDateRange(catItems, interval, intervalIdx, baseCurr, result);
			intervalIdx++;
		}
		result.resetItems();
		for (BudgetItemDetail entry : catItems) {
			// Zero lines are dropped from the list but were already added to the totals above.
			if (!showZeroes && entry.hasNoData())
				continue;
			// dont' count zeroes
			result.addItem(entry);
		}

		//Pack the results.
		result.sortItems();
		return result;
	}

	private static void getRawActualAmounts(DateRange[] dateRanges, RootAccount rootAccount, List<BudgetItemDetail> catItems) {
		// Scans every transaction once and files it under its interval, instead of one scan per
		// date range.
		for (Enumeration en = rootAccount.getTransactionSet().getAllTransactions(); en.hasMoreElements();) {
			AbstractTxn txn = (AbstractTxn) en.nextElement();
			int txnDate = txn.getDateInt();
			int intervalIdx = getIntervalIdx(dateRanges, txnDate);
			if (intervalIdx < 0)
				continue;
			// Lines are checked from the end; a transaction is credited to the first budgeted line
			// whose item reports a nonzero impact, then the scan stops, so it is not counted twice
			// across budgeted lines.
			for (int index = catItems.size() - 1; index >= 0; index--) {
				BudgetItemDetail reportItem = (BudgetItemDetail) catItems.get(index);
				if (!reportItem.getBudgetItems().isEmpty()) {
					boolean foundItem = false;
					for (BudgetItem budgetItem : reportItem.getBudgetItems()) {
						long amt = budgetItem.getBudgetImpact(txn);
						reportItem.addRawAmount(intervalIdx, amt);
						if (amt != 0) {
							foundItem = true;
							break;
						}
					}
					if (foundItem)
						break;
				} else {
					if (reportItem.getCategory().equals(txn.getAccount())) {
						reportItem.addRawAmount(intervalIdx, txn.getValue());
					}
				}
			}
		}
	}

	private static void computeBudgetForDateRange(List<BudgetItemDetail> catItems, DateRange interval, int intervalIndex, CurrencyType baseCurr, BudgetCalculationResults result) {
		for (BudgetItemDetail categoryItem : catItems) {
			CurrencyType curr = categoryItem.getItemCurrency();
			long budgeted = 0;
			long actual;
			boolean includeInTotals = false;
			if (!categoryItem.getBudgetItems().isEmpty()) {
				if (curr == null)
					curr = baseCurr;
				for (BudgetItem budgetItem : categoryItem.getBudgetItems()) {
					double proration = budgetItem.getIntervalProration(interval.getStartDateInt(), interval.getEndDateInt());
					long baseAmt = CurrencyUtil.convertValue(budgetItem.getAmount(), curr, baseCurr);
					// Budgeted amounts are prorated magnitudes; e.g. proration 0.5 of -12000 adds
					// 6000 to budgeted.
					budgeted += Math.round(proration * Math.abs(baseAmt));
				}
				actual = CurrencyUtil.convertValue(categoryItem.getRawAmount(intervalIndex), curr, baseCurr);
				// Budgeted lines always count toward totals.
				includeInTotals = true;
			} else {
				//Don't count here since we may end up double counting
				includeInTotals = isNotAlreadyCounted(catItems, categoryItem);

				actual = CurrencyUtil.convertValue(categoryItem.getRawAmount(intervalIndex), curr, baseCurr);
				budgeted = 0;
			}
			if (includeInTotals) {
				//Add to totals only one budgeted item for this category
				if (categoryItem.isIncome()) {
					// Income actuals are flipped in sign so they compare with positive budgeted
					// income.
					actual = -actual;
					result.addToActualIncome(intervalIndex, actual);
					result.addToBudgetedIncome(intervalIndex, budgeted);
				} else {
					result.addToActualExpense(intervalIndex, actual);
					result.addToBudgetedExpense(intervalIndex, budgeted);
				}
			}
			// The per-line values are recorded whether or not they entered the totals.
			categoryItem.addToBudgeted(intervalIndex, budgeted);
			categoryItem.addToActual(intervalIndex, actual);
		}
	}

	private static boolean isNotAlreadyCounted(List<BudgetItemDetail> catItems, BudgetItemDetail categoryItem) {
		Account searchAccount = categoryItem.getCategory();
		for (BudgetItemDetail otherItem : catItems) {
			if (otherItem.equals(categoryItem))
				continue;
			for (BudgetItem item : otherItem.getBudgetItems()) {
				Account budgetCategory = item.getTransferAccount();
				if (budgetCategory != null && budgetCategory.isAncestorOf(searchAccount))
					return (false);
			}
		}
		return (true);
	}

	private static void addUnbudgetedCategories(int numIntervals, RootAccount rootAccount, List<BudgetItemDetail> catItems, Set<Account> budgetedCategories) {
		AccountIterator iter = new AccountIterator(rootAccount);
		while (iter.hasNext()) {
			Account account = (Account) iter.next();
			// only category account types (6000 and 7000)
			if (account.getAccountType() != 6000
					&& account.getAccountType() != 7000)
				continue;
			if (budgetedCategories.contains(account))
				continue;
			//find where to insert the new line.
			//put the new item in the spot among its neighbor categories
			BudgetItemDetail unbudgeted = new BudgetItemDetail(numIntervals, account);
			//to speed things up, cache the name we want to compare against
			String fullName = account.getFullAccountName();

			int insertIndex = -1;
			for (int index = 0; index < catItems.size(); index++) {
				BudgetItemDetail existing = (BudgetItemDetail) catItems.get(index);
				// Lines without a category are skipped when choosing the insertion point.
				if (existing.getCategory() == null)
					continue;

				//First sort by account type
				int compare = account.getAccountType() - existing.getCategory().getAccountType();
				if (compare > 0)
					continue;
				if (compare < 0) {
					insertIndex = index;
					break;
				}

				//Now sort by the fully qualified category name
				String otherName = existing.getCategory().getFullAccountName();
				compare = fullName.compareTo(otherName);
				if (compare < 0) {
					insertIndex = index;
					break;
				}
			}
			if (insertIndex < 0)
				insertIndex = catItems.size();
			//now do the insert
			catItems.add(insertIndex, unbudgeted);
		}
	}

	public static int getIntervalIdx(DateRange[] intervals, int date) {
		//loop backwards so in the case of inclusive end dates, we'll start with the 
		//later date range and stay there. Otherwise, if we loop forward, it would be 
		//added to the earlier date range, since the contains() method is inclusive
		for (int ii = intervals.length - 1; ii >= 0; ii--) {
			if (intervals[ii].contains(date))
				return (ii);
		}
		return (-1);
	}

	private static BudgetItemDetail findExistingReportItem(BudgetItem item, List<BudgetItemDetail> catItems) {
		Account searchAcct = item.getTransferAccount();
		if (searchAcct == null)
			return (null);
		for (BudgetItemDetail reportItem : catItems) {
			if (searchAcct.equals(reportItem.getCategory()))
				return (reportItem);
		}
		return null;
	}

	public BudgetItem getBudgetItemForCategory(Account account, BudgetPeriod budgetPeriod) {
		for (int i = 0; i < this.getItemCount(); i++) {
			final BudgetItem item = this.getItem(i);
			Account itemAccount = item.getTransferAccount();
			if (itemAccount != null && itemAccount.equals(account)) {

				// Returns the first matching item that overlaps the period, not a sum of all
				// matches.
				if (budgetPeriod.overlap(item)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Determines if the budget uses the newer budget model.
	 * <p>
	 * A budget of the newer model has its period type saved out.
	 * 
	 * @return <code>true</code> if this budget has a saved period type, <code>false</code> otherwise.
	 */
	public boolean isNewStyle() {

		// It uses the newer model if it has a period type.
		return info.containsKey("periodType");
	}

	public List<BudgetItem> getBudgetItemsForAccountAndInterval(Account account, int interval) {
		List<BudgetItem> budgetItems = new ArrayList<BudgetItem>();
		for (int i = 0; i < this.getItemCount(); i++) {
			final BudgetItem item = this.getItem(i);
			// An item with no transfer account is skipped here.
			if (item != null && item.getTransferAccount() != null && item.getTransferAccount().equals(account) && item.getInterval() == interval) {
				budgetItems.add(item);
			}
		}
		return budgetItems;
	}

	/**
	 * Return all budget items for specified account and date range. The given list is cleared and filled, or a new list is created if it is null.
	 */
	public ArrayList<BudgetItem> getBudgetItemsForAccountInRange(Account account, DateRange dateRange, ArrayList<BudgetItem> budgetItems) {

		if (budgetItems == null) {
			budgetItems = new ArrayList<BudgetItem>();
		} else {
			budgetItems.clear();
		}

		for (int i = 0; i < this.getItemCount(); i++) {
			final BudgetItem item = this.getItem(i);
			
			if (item != null)	{
				final Account otherAcct = (item == null ? null : item.getTransferAccount());
				if (otherAcct != null && otherAcct.equals(account)) {
					if (dateRange.overlap(item.getDateRange())) {
						budgetItems.add(item);
					}
				}
			}
		}
		return budgetItems;
	}

	/**
	 * Gets the budget amount for account and a given budget period, when the native period type of the budget does not align exactly with the requested
	 * budget period.
	 * 
	 * @param account
	 *            Account
	 * @param budgetPeriod
	 *            BudgetPeriod
	 * @return budget amount
	 */
	public long getBudgetedAmount(Account account, BudgetPeriod budgetPeriod) {
		if (account == null)
			throw new IllegalArgumentException("Account can't be null.");

		long amount = 0;

		final List<BudgetItem> budgetItems = this.getBudgetItemsForAccountInRange(account, budgetPeriod.getDateRange(), null);
		for (BudgetItem budgetItem : budgetItems) {
			if (budgetItem != null)
				amount += budgetItem.getAmountRelativeToPeriod(budgetPeriod);
		}
		return amount;

	}

	public long getActualAmount(Account account, BudgetPeriod budgetPeriod) {
		final DateRange dateRange = budgetPeriod.getDateRange();
		final TransactionSet transactions = account.getRootAccount().getTransactionSet();
		final TxnSet txnInRange = transactions.getTransactionsForAccount(account, dateRange);
		long amount = 0;
		if (txnInRange.getSize() > 0) {
			for (Iterator<AbstractTxn> iterator = txnInRange.iterator(); iterator.hasNext();) {
				AbstractTxn abstractTxn = iterator.next();
				amount += abstractTxn.getValue();
				Date d = new Date();
				// The Date is set but never read.
				d.setTime(abstractTxn.getDateInt());
			}
		}
		return amount;
	}

	public long getActualAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod, CurrencyType resultCurrency) {
		RootAccount rootAccount = this.getRootAccount();
		final List<Account> accounts = new BudgetFilters.ExpenseAccountFilter(rootAccount).filter();
		long amount = 0;
		for (Account account : accounts) {
			amount += CurrencyUtil.convertValue(this.getActualAmount(account, budgetPeriod), account.getCurrencyType(), resultCurrency, Util
					.convertDateToInt(budgetPeriod.getStartDate()));
		}
		return amount;
	}

	public long getBudgetedAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod) {
		if (this.getItemCount() == 0)
			return 0;
		long amount = 0;
		for (int i = 0; i < this.getItemCount(); i++) {
			final BudgetItem item = this.getItem(i);
			if(budgetPeriod.overlap(item)){
				amount += item.getAmountRelativeToPeriod(budgetPeriod);
			}
		}

		return amount;
	}

	public void setBudgetedAmount(Account account, long amount, BudgetPeriod budgetPeriod) {
		if (account == null )
			throw new IllegalArgumentException("Neither budget nor account can be null.");
 		BudgetItem item = getBudgetItemForCategory(account, budgetPeriod);
		if (item != null) {
			// A zero amount removes an existing item; for a missing item, only a positive amount
			// creates one, so zero or negative amounts are never added as new items.
			if (amount == 0) {
				this.removeItem(item);
			} else {
				item.setAmount(amount);
				item.setBudgetPeriod(budgetPeriod);
			}

			return;
		}

		if (amount > 0) {
			item = this.createItem();
			item.setTransferAccount(account);
			item.setAmount(amount);
			item.setBudgetPeriod(budgetPeriod);
		}
	}

	
	public RootAccount getRootAccount() {
		return this.root;
	}

	public Iterator<BudgetItem> iterator() {
		return items.iterator();
	}

	public void setPeriodType(PeriodType periodType) {
		// A null type also removes the stored key, so isNewStyle then reports false.
		if (periodType == null) {
			this.periodType = null;
			info.remove("periodType");
		} else {
			this.periodType = periodType;
			info.put("periodType", periodType.getOrder());
		}
	}

	
	public PeriodType getPeriodType() {
		return this.periodType;
	}
}
