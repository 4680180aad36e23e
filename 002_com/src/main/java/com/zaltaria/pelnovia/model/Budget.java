package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A budget record in the book's sync store; its items are separate "bdgtitem" records that point
 * back to it by UUID, so every query over items scans the book.
 */
public final class Budget extends PelnoviaSyncableItem {

  public static final String SYNCABLE_TYPE_VALUE = "bdgt";

  private BudgetList list;
  private boolean isModified;
  private List<BudgetListener> listeners = new ArrayList<BudgetListener>();
  /** The type of period this budget belongs to.  While the type is stored in info, it is stored in a cached variable for faster access. */
  private PeriodType periodType;

  public Budget(AccountBook book) {
    super(book);
  }

  /**
   * Rebuilds a budget from a stored table. Entries keyed "item_" are nested item tables; they are
   * removed from the table before the rest becomes this budget's parameters, so they are never
   * stored as plain parameters.
   */
  public Budget(AccountBook book, String bdgtKey, StreamTable bdgtTbl) {
    super(book);
    if(book == null)
      throw new IllegalArgumentException("AccountBook can't be null when creating budget");
    // Editing mode lets parameters be set without each change syncing; syncItem at the end commits
    // them in one step.
    setEditingMode();
    ArrayList<BudgetItem> newItems = new ArrayList<BudgetItem>(); 
    if(bdgtTbl!=null) {
      // first, handle the bdgtitem objects in the sub-sync table
      List<Object> keysToRemove = new ArrayList<Object>();
      for(Object key : bdgtTbl.keySet()) {
        if(String.valueOf(key).startsWith("item_")) {
          keysToRemove.add(key);
          Object val = bdgtTbl.get(key);
          if(val!=null && val instanceof StreamTable) {
            SyncRecord bdgtItemInfo = SyncRecord.createFrom((StreamTable)val);
            BudgetItem newItem = new BudgetItem(book);
            newItem.itemWasUpdated(bdgtItemInfo);
            newItem.setEditingMode();
            newItem.setBudget(this);
            newItems.add(newItem);
          }
        }
      }
      // Removal happens after the scan because removing during iteration over keySet would break
      // the iterator.
      for(Object key : keysToRemove) {
        bdgtTbl.remove(key);
      }
    }
    // now proceed with the parameter syncing and stuff
    addParameters(SyncRecord.createFrom(bdgtTbl));
    setParameter("bdgt_key", bdgtKey);
    // The budget is synced before its items so that each item refers to a budget that already
    // exists in the book.
    syncItem();
    for(BudgetItem bi : newItems) {
      bi.syncItem();
    }
  }

  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  protected synchronized void itemWasUpdated() {
    // Order 2 is the default when no "periodType" is stored.
    periodType = PeriodType.fromOrder(info.getInt("periodType", 2));
  }
  
  public Budget duplicateAsNew(String newName) {
    // make a new budget
    Budget newBudget = new Budget(book);
    // set the name etc
    newBudget.setName(newName);
    // Only the name and period type are copied; other parameters of this budget are not carried
    // over.
    newBudget.setParameter("periodType", getParameter("periodType"));
    // The new budget must be synced before its items are duplicated, since each item links to it.
    newBudget.syncItem();
    // now copy all the items
    List<BudgetItem> existingItems = getAllItems();
    for(BudgetItem existingItem: existingItems) {
      BudgetItem newItem = existingItem.duplicateAsNew(newBudget);
      newItem.syncItem();
    }
    return newBudget;
  }

  public void setModified() {
    isModified = true;
    fireBudgetModified();
  }
  
  public boolean isModified() {
    return isModified;
  }
  
  public void addBudgetListener(BudgetListener listener) {
    listeners.add(listener);
  }
  
  public void removeBudgetListener(BudgetListener listener) {
    listeners.remove(listener);
  }
  
  /**
   * Listeners run on the caller's thread; a listener that adds or removes listeners during this
   * loop throws ConcurrentModificationException.
   */
  void fireBudgetModified() {
    for(BudgetListener listener: listeners) {
      listener.budgetModified(this);
    }
  }
  
  /**
   * Replaces every stored parameter, the key included, with those of the other budget.
   * itemWillSync is called first so the other budget's pending edits reach its info before the
   * copy.
   */
  public void setBudgetInfo(Budget someBudget) {
    if(someBudget==null) throw new NullPointerException();
    if(someBudget==this) return;
    // tell the other budget to write it's pending changes (if any)
    someBudget.itemWillSync();
    // merge info from the other budget
    info.clear();
    info.putAll(someBudget.info);
    // Refreshes the cached period type, which would otherwise keep the old value.
    itemWasUpdated();
    // now update myself
    syncItem();
  }
  
  /**
   * returns all items for this budget
   */
  public List<BudgetItem> getAllItems() {
    ArrayList<BudgetItem> matchingItems = new ArrayList<BudgetItem>();
    String myID = getUUID();
    // Scans every item of the book; the cost grows with the whole file, not with this budget.
    for(SyncableItem si: this.book.getItemsWithType("bdgtitem")) {
      // Items without a transfer account are left out, so callers never get an item with a null
      // category from here.
      if( (si instanceof BudgetItem)  &&  ( ((BudgetItem)si).getTransferAccount()!=null )  &&  ((BudgetItem)si).hasBudget(myID)  ) {
        matchingItems.add((BudgetItem)si);
      }
    }
    return matchingItems;
  }
  
  public boolean deleteItem() {
    // A budget in editing mode is a working copy and is never deleted.
    if(this.isInEditingMode()) return false;
    // Items go first; if one fails, the loop stops and the budget stays, though items already
    // deleted stay deleted.
    for(BudgetItem item: getAllItems()) {
      if(!item.deleteItem()) {
        System.err.println("unable to delete budget item: "+item);
        return false;
      }
    }
    if(!super.deleteItem()) {
      System.err.println("unable to delete budget: "+this);
      return false;
    }
    return true;
  }
  
  /**
   * determines whether or not this budget contains a budget item that
   * falls in the date given (in a yyyyMMdd date int)
   */
  public boolean containsDate(int queryDate) {
    for(BudgetItem bi: getAllItems()) {
      if(bi.containsDate(queryDate)) {
        return true;
      }
    }
    return false;
  }
  
  void setKey(String uuid) {
    setParameter("bdgt_key", uuid);
  }
  
  public final String getKey() {
    String key = getParameter("bdgt_key", null);
    if(key == null) {
      // without a stored key, the uuid serves as the budget key
      key = getUUID();
    }
    return key;
  }
  
  public final BudgetList getBudgetList() {
    return list;
  }
  
  public String getName() {
    return getParameter("name", "");
  }
  
  public void setName(String name) {
    if( name == null ) {
      throw new NullPointerException();
    }
    setParameter("name", name);
  }
  
  /**
   * Creates a new budget item in editing mode that belongs to this budget.
   */
  public synchronized BudgetItem createItem() {
    BudgetItem bi = new BudgetItem(book);
    bi.setEditingMode();
    bi.setBudget(this);
    return bi;
  }
  
  public BudgetItemList getItemList() {
    return new BudgetItemList(this);
  }
  
  @Override
  public String toString() {
    return getName();
  }

//==============================================================================
// Model Logic
//==============================================================================

  public static class CalculationResults {
    private final long[] budgetedExpenses;
    private final long[] budgetedIncome;
    private final long[] actualExpenses;
    private final long[] actualIncome;
    private final List<BudgetItemDetail> items = new ArrayList<BudgetItemDetail>();
    
    /**
     * All four arrays have one slot per interval; an interval index outside 0..numIntervals-1
     * throws.
     */
    public CalculationResults(int numIntervals) {
      budgetedExpenses = new long[numIntervals];
      budgetedIncome = new long[numIntervals];
      actualExpenses = new long[numIntervals];
      actualIncome = new long[numIntervals];
    }
    
    public void addToActualIncome(int interval, long value) {
      actualIncome[interval] += value;
    }
    
    public long getActualIncome(int interval) {
      return actualIncome[interval];
    }
    
    /**
     * Returns the live array, not a copy; changes made by the caller show up in these results.
     */
    public long[] getActualIncomeList() {
      return actualIncome;
    }
    
    public void addToBudgetedIncome(int interval, long value) {
      budgetedIncome[interval] += value;
    }
    
    public long getBudgetedIncome(int interval) {
      return budgetedIncome[interval];
    }
    
    public long[] getBudgetedIncomeList() {
      return budgetedIncome;
    }
    
    public void addToActualExpense(int interval, long value) {
      actualExpenses[interval] += value;
    }
    
    public long getActualExpenses(int interval) {
      return actualExpenses[interval];
    }
    
    public long[] getActualExpensesList() {
      return actualExpenses;
    }
    
    public void addToBudgetedExpense(int interval, long value) {
      budgetedExpenses[interval] += value;
    }
    
    public long getBudgetedExpenses(int interval) {
      return budgetedExpenses[interval];
    }
    
    public long[] getBudgetedExpensesList() {
      return budgetedExpenses;
    }
    
    public long getMaxValue(int interval) {
      long maxIncome = Math.max(actualIncome[interval], budgetedIncome[interval]);
      long maxExpenses = Math.max(actualExpenses[interval], budgetedExpenses[interval]);
      return Math.max(maxIncome, maxExpenses);
    }
    
    public void resetItems() {
      items.clear();
    }
    
    public void addItem(BudgetItemDetail item) {
      // Duplicates are dropped by equals, making addItem O(n) per call.
      if (items.contains(item)) {
        return;
      }
      items.add(item);
    }
    
    public void sortItems() {
      Collections.sort(items);
    }
    
    public List<BudgetItemDetail> getItemList() {
      return items;
    }
  }

  /**
   * 
   * @param intervals the intervals for which the budget is relevant
   * @param showAllBudgets true => the budgets report will show budgets that have not been created yet
   * @param showZeroBudgets true => the budget report will show budgets that have no data
   */
  public synchronized CalculationResults calculate(DateRange[] intervals, boolean showAllBudgets, boolean showZeroBudgets) {
    // Intervals are copied so the calculation works on ranges the caller cannot change while it
    // runs.
    DateRange[] rangesCopy = new DateRange[intervals.length];
    for(int ii=0; ii<intervals.length; ii++) {
      rangesCopy[ii] = new DateRange(intervals[ii].getStartDateInt(), intervals[ii].getEndDateInt());
    }
    return calculate(rangesCopy, book, getAllItems(), showAllBudgets, showZeroBudgets);
  }

  public synchronized CalculationResults calculate(DateRange[] intervals, boolean showAllBudgets, boolean showZeroBudgets, boolean drillDown) {
    DateRange[] rangesCopy = new DateRange[intervals.length];
    for(int ii=0; ii<intervals.length; ii++) {
      rangesCopy[ii] = new DateRange(intervals[ii].getStartDateInt(), intervals[ii].getEndDateInt());
    }
    return calculate(rangesCopy, book, getAllItems(), showAllBudgets, showZeroBudgets, drillDown);
  }

  public synchronized CalculationResults calculate(int startDate, int endDate, boolean showAllBudgets, boolean showZeroBudgets) {
    DateRange[] ranges = new DateRange[1];
    ranges[0] = new DateRange(startDate, endDate);
    return calculate(ranges, book, getAllItems(), showAllBudgets, showZeroBudgets);
  }
  
  public static CalculationResults calculate(DateRange[] dateRanges, AccountBook book, List<BudgetItem> budgetItems, boolean showAllBudgets, boolean showZeroBudgets) {
    return calculate(dateRanges, book, budgetItems, showAllBudgets, showZeroBudgets, true);
  }
  
  /**
   * @param dateRanges date ranges to calculate (i.e., the top columns in the UI)
   * @param book the accountBook instance that will be used for calculations
   * @param budgetItems budget items
   * @param showAllBudgets true => the budgets report will show budgets that have not been created yet
   * @param showZeroes true => the budget report will show budgets that have no data
   */
  public static CalculationResults calculate(DateRange[] dateRanges, AccountBook book, List<BudgetItem> budgetItems, boolean showAllBudgets, boolean showZeroes, boolean drillDown) {
    int numIntervals = dateRanges.length;
    
    // Sorts the caller's list in place.
    Collections.sort(budgetItems);
    
    CalculationResults results = new CalculationResults(numIntervals);
    CurrencyType baseCurr = book.getCurrencies().getBaseType();
    List<BudgetItemDetail> calculationItems = new ArrayList<BudgetItemDetail>(budgetItems.size());
    Set<Account> budgetedCategories = new HashSet<Account>();

    // determine transfer Accounts for budgetItems
    for (BudgetItem item : budgetItems) {
      // Items that share a category are merged into one detail row, so one category gives one row
      // however many items it has.
      BudgetItemDetail calculationItem = findExistingReportItem(item, calculationItems);
      if (calculationItem == null) {
        calculationItem = new BudgetItemDetail(numIntervals, item);
        calculationItems.add(calculationItem);
      }
      else {
        calculationItem.addBudgetItem(item);
      }
      if (item.getTransferAccount() != null) {
        budgetedCategories.add(item.getTransferAccount());
      }
    }
    
    if (showAllBudgets) {
      addUnbudgetedCategories(numIntervals, book, calculationItems, budgetedCategories);
    }
    
    // Raw amounts must be filled before computeBudgetForDateRange, which reads them.
    getRawActualAmounts(dateRanges, book, calculationItems, drillDown);
    
    // build reportItems
    for (int i = 0; i < numIntervals; i++) {
      DateRange interval = dateRanges[i];
      
      computeBudgetForDateRange(calculationItems, interval, i, baseCurr, results, drillDown);
    }
    
    // only add items that have data when showZeroes==false 
    results.resetItems();
    for (BudgetItemDetail calculationItem : calculationItems) {
      if (!showZeroes  &&  calculationItem.hasNoData()) {
        continue;
      }
      results.addItem(calculationItem);
    }

    // sort the items
    results.sortItems();
    
    return results;
  }

  private static void getRawActualAmounts(DateRange[] dateRanges, AccountBook book, List<BudgetItemDetail> items) {
    getRawActualAmounts(dateRanges, book, items, true);
  }
  
  /**
   * Fills the raw actual amounts of the given items from the transactions
   * that fall into one of the date ranges
   */
  private static void getRawActualAmounts(DateRange[] dateRanges, AccountBook book, List<BudgetItemDetail> items, boolean drillDown) {

    TransactionSet tset = book.getTransactionSet();
    synchronized(tset) {
    	// Each transaction goes to one interval only; getIntervalIdx picks the last interval that
    	// holds the date.
    	for (AbstractTxn txn : tset.iterableTxns()) {
    		int txnDate = txn.getDateInt();
    		int intervalIdx = getIntervalIdx(dateRanges, txnDate);
    		// ignore transactions that are not within the budget period
    		if (intervalIdx < 0) {
    			continue;
    		}
    		// Items are scanned from the end, so when categories were sorted by type and name a
    		// later, more specific row is tried first.
    		for (int j = items.size() - 1; j >= 0; j--) {
    			BudgetItemDetail item = items.get(j);
    			if (item.getBudgetItems().isEmpty()) {
    				// unbudgeted item
    				// check category and update
    				if (item.getCategory().equals(txn.getAccount())) {
    					item.addRawAmount(intervalIdx, txn.getValue());
    					// if the budget was based on unbudgeted categories, roll up the txn into the
    					// parent OR treat as a normal item.
    					if(!drillDown) break;
    				}
    			}
    			else {
    				// is a item based budget item
    				boolean foundAndHandled = false;
    				for (BudgetItem bi : item.getBudgetItems()) {
    					// find a budget item which can handle (contains the transaction)
    					long amt = bi.getBudgetImpact(txn);
    					item.addRawAmount(intervalIdx, amt);
    					if (amt != 0) {
    						foundAndHandled = true;
    						break;
    					}
    				}
    				if (foundAndHandled) {
    					// transaction has been handled, stop looking at further items
    					break;
    				}
    			}
    		}
    	}
    }
  }

  private static void computeBudgetForDateRange(List<BudgetItemDetail> items, DateRange interval, int intervalIdx, CurrencyType baseCurr, CalculationResults results) {
    computeBudgetForDateRange(items, interval, intervalIdx, baseCurr, results, true);
  }
  
  private static void computeBudgetForDateRange(List<BudgetItemDetail> items, DateRange interval, int intervalIdx, CurrencyType baseCurr, CalculationResults results, boolean drillDown) {
    for (BudgetItemDetail item : items) {
      long budgeted = 0L;
      long actual = 0L;
      boolean addToSubtotals=false;
      CurrencyType curr = item.getItemCurrency();
      if (!item.getBudgetItems().isEmpty()) {
        for (BudgetItem budgetItem : item.getBudgetItems()) {
          // currency may no be there if a unbudgeted category has not get some raw amounts
          if (curr == null) {
            curr = baseCurr;  // base currency is not nullable
          }
          // Proration is the share of this interval that the item covers; for example 0.5 with an
          // amount of 10000 adds 5000. The sign is dropped, so budgeted totals are always
          // non-negative.
          double prorata = budgetItem.getIntervalProration(interval.getStartDateInt(), interval.getEndDateInt());
          long amt = CurrencyUtil.convertValue(budgetItem.getAmount(), curr, baseCurr);
          budgeted += Math.round(prorata * Math.abs(amt));
        }
        // if budgeted categories, we should add to sub totals (to take care of rollup).
        addToSubtotals = true;
        actual = CurrencyUtil.convertValue(item.getRawAmount(intervalIdx), curr, baseCurr);
      }
      else {
        // Under drillDown an unbudgeted row is left out of the totals when a budgeted ancestor
        // already counts it, so nothing is counted twice.
        if(!drillDown || isNotAlreadyCounted(items, item)) {
          addToSubtotals = true;
        }
        actual = CurrencyUtil.convertValue(item.getRawAmount(intervalIdx), curr, baseCurr);
        budgeted = 0;
      }

      if (addToSubtotals) {
        if (item.isIncome()) {
          // Income is stored with the opposite sign, so it is flipped to show as positive.
          actual = actual * -1;
          results.addToActualIncome(intervalIdx, actual);
          results.addToBudgetedIncome(intervalIdx, budgeted);
        }
        else {
          results.addToActualExpense(intervalIdx, actual);
          results.addToBudgetedExpense(intervalIdx, budgeted);
        }
      }
      // Row values are always added, even when left out of the totals, so the report still shows
      // them.
      item.addToBudgeted(intervalIdx, budgeted);
      item.addToActual(intervalIdx, actual);
    }
  }
  
  /**
   * Checks to see if an item in the items list represents a parent (or more distant ancestor) for the given
   * unbudgeted category.
   * @param items list of items used to generate budget.
   * @param unbudgetedItem an unbudgeted item
   * @return true if no other item is budgeted on an ancestor of the unbudgeted category
   */
  private static boolean isNotAlreadyCounted(List<BudgetItemDetail> items, BudgetItemDetail unbudgetedItem) {
	  Account unbudgetedCategory = unbudgetedItem.getCategory();
	  for (BudgetItemDetail i : items) {
		  if (i.equals(unbudgetedItem)) continue;
		  // check the items to see if they include an ancestor of account
		  for (BudgetItem b : i.getBudgetItems()) {
			  Account old = b.getTransferAccount();
			  if ((old!=null)  &&  old.isAncestorOf(unbudgetedCategory)) return false;
		  }
	  }
	  return true;
  }

  private static void addUnbudgetedCategories(int numIntervals, AccountBook book, List<BudgetItemDetail> calculationItems, Set<Account> budgetedCategories) {
    AccountIterator iter = new AccountIterator(book);
    while (iter.hasNext()) {
      Account account = iter.next();
      // only expense and income categories which are not already in budget
      if ((account.getAccountType() == Account.AccountType.EXPENSE || account.getAccountType() == Account.AccountType.INCOME) && !budgetedCategories.contains(account)) {
        BudgetItemDetail catItem = new BudgetItemDetail(numIntervals, account);
        // add the unbudgeted categories in the right position so that the
        // calculationItems stays sorted on accounttyp and name
        String newName = account.getFullAccountName();
        // Inserts the row at the first place whose account type code is higher, or whose full name
        // sorts after it within the same type; with none found it goes at the end.
        int index = -1;
        for (int i = 0; i < calculationItems.size(); i++) {
          BudgetItemDetail item = calculationItems.get(i);
          if (item.getCategory() == null) {
            // skip category which have no categeory (if this is true there must be a budget configuration error)
            continue;
          }
          // check of account type has correct place
          int cmp = account.getAccountType().compareCodeTo(item.getCategory().getAccountType());
          if (cmp <= 0) {
            // new Account has equal or smaller code
            if (cmp < 0) {
              // new Account has smaller account type
              index = i;
              break;
            }
            // compare account Name
            String curName = item.getCategory().getFullAccountName();
            cmp = newName.compareTo(curName);
            if (cmp < 0) {
              index = i;
              break;
            }
          }
        }
        if (index < 0) {
          index = calculationItems.size();
        }
        calculationItems.add(index, catItem);
      }
    }
  }

  /**
   * Returns the index of the interval in which the requested date falls.
   * If the date is not within any interval, -1 will be returned.
   * @param intervals intervals to search
   * @param dateToFind date to look up
   * @return the interval index or -1 if not found
   */
  public static int getIntervalIdx(DateRange[] intervals, int dateToFind) {
    // because of last and first year intervals we start from the end of the array
    // otherwise there could be interval date overlapping where a date falls into two neighbor intervals
    for (int ii=intervals.length-1; ii>=0; ii--) {
      // The last match wins where neighbouring intervals overlap on a date.
      if (intervals[ii].contains(dateToFind)) return ii;
    }
    return -1;
  }

  /**
   * Finds a item which is based on a transferAccount of the reportItem which is of the
   * same transfer account.
   * 
   * Inline implementation to quickly find the requested item. Do not use outside of the
   * special context of the algorithm.
   * @return item or null if no such exists
   */
  private static BudgetItemDetail findExistingReportItem(BudgetItem item, List<BudgetItemDetail> existingItems) {
    // An item without a transfer account is never merged and always gets its own row.
    Account acc1 = item.getTransferAccount();
    if (acc1 == null) {
      return null;
    }
    for (BudgetItemDetail existing : existingItems) {
      Account acc2 = existing.getCategory();
      if (acc1.equals(acc2)) {
        return existing;
      }
    }
    return null;
  }
  
  
  /**
   * Only budgets that store "periodType" count as new style.
   */
  public boolean isNewStyle() {
    return info.containsKey("periodType");
  }
  
  public void setPeriodType(PeriodType periodType) {
    if (periodType == null) {
      this.periodType = null;
      removeParameter("periodType");
    } else {
      this.periodType = periodType;
      setParameter("periodType", periodType.getOrder());
    }
  }
  
  public PeriodType getPeriodType() {
    if(periodType != null) {
      return periodType;
    } else {
      // only available for new style budget
      this.periodType = PeriodType.fromOrder(info.getInt("periodType", 2));
      return periodType;
    }
  }
}
