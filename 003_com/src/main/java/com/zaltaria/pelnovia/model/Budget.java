/*
 * Holds one budget's settings as sync parameters and builds budget-versus-actual reports from its
 * items. Items are not stored on the budget: getAllItems scans the book for "bdgtitem" items that
 * point at this budget's UUID, so an item exists for the budget only once it is registered in the
 * book. The static calculate pipeline has four steps. It groups items into one BudgetItemDetail
 * row per category and can add rows for unbudgeted categories. It then spreads each transaction's
 * value into per-interval raw amounts, prorates the budgeted amounts and converts them to the base
 * currency, and sums income and expense totals into CalculationResults.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The class encapsulating an instance of a budget.
 * <p>
 * The {@link Budget Budget} class exists mainly as a container class for a set of 
 * {@link BudgetItem budget items}.  The Budget itself is simply an anchor point
 * that all BudgetItems point to.
 * 
 * @see BudgetItem
 */
public final class Budget
      extends PelnoviaSyncableItem
{
  /**
   * Type tag returned by getSyncItemType; it tells budgets apart from other syncable items in the
   * book.
   */
  public static final String SYNCABLE_TYPE_VALUE = "bdgt";
  
  /** Transient budget that is not stored in the account book */
  public Budget(AccountBook book) {
    // create budget without adding it to the book
    super(book);
  }
  
  /**
   * Every infoTable entry whose key starts with "item_" and holds a StreamTable becomes a
   * BudgetItem attached to this budget. All "item_" keys are stripped from the table before the
   * remaining entries become the budget's own parameters.
   */
  public Budget(AccountBook book, String key, StreamTable infoTable) {
    super(book);
    
    if(book == null)
      throw new IllegalArgumentException("AccountBook can't be null when creating budget");
    this.setEditingMode();
    ArrayList<BudgetItem> updatedItems = new ArrayList<BudgetItem>();
    if(infoTable != null) {
      // Keys are collected and removed after the loop, so the table is not changed while its
      // keySet is being iterated.
      List<Object> removeKeys = new ArrayList<Object> ();
      for(Object infoKey : infoTable.keySet()) {
        if(String.valueOf(infoKey).startsWith("item_")) {
          removeKeys.add(infoKey);
          Object val = infoTable.get(infoKey);
          // An "item_" entry whose value is not a table is still removed from infoTable but yields
          // no item.
          if(val == null || !(val instanceof StreamTable)) {
            continue;
          }
          SyncRecord itemInfo = SyncRecord.createFrom((StreamTable)val);
          BudgetItem newItem = new BudgetItem(book);
          newItem.itemWasUpdated(itemInfo);
          newItem.setEditingMode();
          newItem.setBudget(this);
          updatedItems.add(newItem);
        }
      }
      for(Object keyToRemove : removeKeys) {
        infoTable.remove(keyToRemove);
      }
    }
    this.addParameters(SyncRecord.createFrom(infoTable));
    // The key argument overrides any bdgt_key value that came in infoTable.
    this.setParameter(KEY_KEY, key);
    // The budget is synced before its items, so that their budget reference points at a budget the
    // book already holds.
    this.syncItem();
    for(BudgetItem newItem : updatedItems) {
      // Budget items with valid budget references will be added to book via syncItem
      newItem.syncItem();
    }
  }

  @Override
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  @Override
  protected synchronized void itemWasUpdated() {
    // Parameter order 2 is the default when no period type is stored; getPeriodType uses the same
    // fallback.
    this.periodType = PeriodType.fromOrder(info.getInt(KEY_PERIOD_TYPE, 2));
  }

  /** Duplicates Budget (does not modify original) and registers new Budget with the AccountBook.  */
  public Budget duplicateAsNew( String newBudgetName ) {
    // Only the name and period type are copied to the new budget. The items are duplicated after
    // newBudget is synced, so each copy is attached to a registered budget.
    Budget newBudget = new Budget(book);
    newBudget.setName( newBudgetName );
    newBudget.setParameter(KEY_PERIOD_TYPE, this.getParameter(KEY_PERIOD_TYPE));
    newBudget.syncItem();
    for(BudgetItem originalItem : getAllItems()) {
      originalItem.duplicateAsNew(newBudget).syncItem();
    }
    return newBudget;
  }
  
  private boolean isModified;
  
  public void setModified() {
  	this.isModified = true;
  	fireBudgetModified();
  }
  
  public boolean isModified() {
  	return this.isModified;
  }
  
  /**
   * Listeners are called in the order they were added. The list accepts duplicates, so a listener
   * added twice is notified twice.
   */
  private List<BudgetListener> listeners = new ArrayList<BudgetListener>();
  public void addBudgetListener(BudgetListener listener) {
  	listeners.add(listener);
  }
  
  public void removeBudgetListener(BudgetListener listener) {
  	listeners.remove(listener);
  }

  void fireBudgetModified() {
  	for (BudgetListener listener : listeners)
  		listener.budgetModified(this);
  }
  
  @Override
  public boolean deleteItem() {
    // Refuses while in editing mode. Items are deleted first; the first failure stops the process
    // and returns false, leaving the items already deleted gone and the budget itself still
    // present.
    if(isInEditingMode())
      return false;
    for(BudgetItem item : getAllItems()) {
      if(!item.deleteItem()) {
        System.err.println("unable to delete budget item: " + item);
        return false;
      }
    }
    if(!super.deleteItem()) {
      System.err.println("unable to delete budget: " + this);
      return false;
    }
    return true;
  }
    
  /**
   * Replaces all of this budget's info with the other budget's, including its bdgt_key, because
   * info is cleared first. itemWillSync is called on the source before copying, and itemWasUpdated
   * then refreshes the cached period type before this budget syncs.
   */
  public void setBudgetInfo(Budget budget) {
    if(budget == null) {
      throw new NullPointerException();
    }
    if(budget == this) {
      return;
    }
    
    // copy the other budget's settings into this one
    budget.itemWillSync();
    this.info.clear();
    this.info.putAll(budget.info);
    itemWasUpdated();    
    this.syncItem();
  }

  /**
   * A linear scan of every budget item in the book on each call. The result is a new list, so the
   * static calculate can sort it in place without touching book state.
   */
  public List<BudgetItem> getAllItems() {
    ArrayList<BudgetItem> itemsFound = new ArrayList<BudgetItem>();
    String myID = getUUID();
    for(SyncableItem item : book.getItemsWithType("bdgtitem")) {
      if((item instanceof BudgetItem) && ((BudgetItem)item).hasBudget(myID))
        itemsFound.add(((BudgetItem)item));
    }
    return itemsFound;
  }
  
  /**
   * Returns false when the budget has no items.
   */
  public boolean containsDate(int dateInt) {
    for(BudgetItem item : getAllItems()) {
      if(item.containsDate(dateInt))
        return true;
    }
    return false;
  }

	private static final String KEY_KEY = "bdgt_key";
	private static final String KEY_NAME = "name";
  private static final String KEY_PERIOD_TYPE = "periodType";

	void setKey(String newKey) {
	  setParameter(KEY_KEY, newKey);
	}
	
	/**
	 * Falls back to the UUID when no explicit key was stored.
	 */
	public final String getKey() {
	  String key = getParameter(KEY_KEY, null);
	  return (key == null) ? getUUID() : key;
	}
	
  
  
  /* data members */
  private BudgetList list;

  
  /* getter/setter methods below */
  public final BudgetList getBudgetList() {
  	return list;
  }
  
  public String getName() {
    return getParameter(KEY_NAME, "");
  }

  public void setName(final String newName) {
    if (newName == null) {
      throw new NullPointerException();
    }
    setParameter(KEY_NAME, newName);
  }
  
  /**
   * The item is left in editing mode and is not synced here, unlike the items built in the
   * constructor.
   */
  public synchronized BudgetItem createItem() {
    BudgetItem newItem = new BudgetItem(book);
    newItem.setEditingMode();
    newItem.setBudget(this);
    return newItem;
  }

	public BudgetItemList getItemList() {
    return new BudgetItemList(this);
  }

  @Override
  public String toString() {
    return getName();
  }
  
  /* *************************************************************
   * Static utility methods for calculating the budget results
   ***************************************************************/
  
  public synchronized CalculationResults calculate(DateRange[] intervals, boolean fillMode, boolean includeZeroRows) {
    // Copies each interval into a new DateRange that keeps only its start and end dates.
    DateRange[] dateRanges = new DateRange[intervals.length];
    for(int i=0; i<intervals.length; i++) {
      dateRanges[i] = new DateRange(intervals[i].getStartDateInt(), intervals[i].getEndDateInt());
    }
    return calculate(dateRanges, book, getAllItems(), fillMode, includeZeroRows);
  }

  public synchronized CalculationResults calculate(DateRange[] intervals, boolean fillMode, boolean includeZeroRows, boolean rollupUnbudgetedCats) {
    DateRange[] dateRanges = new DateRange[intervals.length];
    for(int i=0; i<intervals.length; i++) {
      dateRanges[i] = new DateRange(intervals[i].getStartDateInt(), intervals[i].getEndDateInt());
    }
    // This is the only instance overload that passes rollupUnbudgetedCats through; the others get
    // true from the five-argument static calculate.
    return calculate(dateRanges, book, getAllItems(), fillMode, includeZeroRows, rollupUnbudgetedCats);
  }  
  
  public synchronized CalculationResults calculate(int startDateInt, int endDateInt, boolean fillMode, boolean includeZeroRows) {
    DateRange[] dateRanges = new DateRange[1];
    dateRanges[0] = new DateRange(startDateInt, endDateInt);
    return calculate(dateRanges, book, getAllItems(), fillMode, includeZeroRows);
  }

  public static CalculationResults calculate(DateRange[] intervals, AccountBook book, List<BudgetItem> items, 
                                             boolean fillMode, boolean includeZeroRows) {
    return calculate(intervals, book, items, fillMode, includeZeroRows, true);
  }

  public static CalculationResults calculate(DateRange[] intervals, AccountBook book, List<BudgetItem> items, 
                                             boolean fillMode, boolean includeZeroRows, boolean rollupUnbudgetedCats) {
    // Sorts the caller's list in place.
    Collections.sort(items);
    CalculationResults result = new CalculationResults(intervals.length);
    CurrencyType baseCurr = book.getCurrencies().getBaseType();
    
    List<BudgetItemDetail> catItems = new ArrayList<BudgetItemDetail>(items.size());
    Set<Account> budgetedCategories = new HashSet<Account>();
    // Items that share a transfer account merge into one row. An item with no transfer account
    // always gets a row of its own, because findExistingReportItem returns null for it.
    for(BudgetItem item : items) {
      BudgetItemDetail reportItem = findExistingReportItem(item, catItems);
      if(reportItem==null) {
        reportItem = new BudgetItemDetail(intervals.length, item);
        catItems.add(reportItem);
      } else {
        reportItem.addBudgetItem(item);
      }
      if(item.getTransferAccount() != null) {
        budgetedCategories.add(item.getTransferAccount());
      }
    }
    if(fillMode) {
      addUnbudgetedCategories(intervals.length, book, catItems, budgetedCategories);
    }
    
    // load up the raw actual amounts for each category
    getRawActualAmounts(intervals, book, catItems, rollupUnbudgetedCats);
    for(int intervalIdx=0; intervalIdx<intervals.length; intervalIdx++) {
      DateRange interval = intervals[intervalIdx];
      computeBudgetForDateRange(catItems, interval, 
                                  intervalIdx, baseCurr, result, rollupUnbudgetedCats);
    }
    result.resetItems();
    for(BudgetItemDetail reportItem : catItems) {
      // Rows whose budgeted and actual values are zero in every interval are dropped unless
      // includeZeroRows is set.
      if(!includeZeroRows && reportItem.hasNoData()) {
        continue;
      }
      result.addItem(reportItem);
    }
    result.sortItems();
    return result;
  }
  
  private static void getRawActualAmounts(DateRange[] intervals, AccountBook book, List<BudgetItemDetail> catItems) {
    getRawActualAmounts(intervals, book, catItems, true);
  }

  /**
   * For each transaction in some interval, rows are walked from last to first. In a budgeted row,
   * the first item with a nonzero impact records that impact and ends the search. Whatever part of
   * the value no item claimed goes to a row whose category is the transaction's account. Example:
   * value 100, an item impact of 60, and a row category equal to the account gives that row 60 +
   * 40 = 100. With no match and rollups on, the walk continues to earlier rows.
   */
  private static void getRawActualAmounts(DateRange[] intervals, AccountBook book, 
                                          List<BudgetItemDetail> catItems, boolean rollupUnbudgetedCats) {
    TransactionSet tset = book.getTransactionSet();
    // The transaction set's lock is held for the whole scan.
    synchronized(tset) {
      for(AbstractTxn txn : tset.iterableTxns()) {
        int txnDate = txn.getDateInt();
        // Transactions outside every interval are skipped.
        int intervalIdx = getIntervalIdx(intervals, txnDate);
        
        if(intervalIdx < 0)
          continue;
        
        boolean foundItem = false;
        for(int i = catItems.size() - 1; i >= 0; i--) {
          // The remainder is reset for each row, so only the matched amount from that same row is
          // subtracted.
          long unbudgetedAmount = txn.getValue();
          BudgetItemDetail reportItem = catItems.get(i);
          if(!reportItem.getBudgetItems().isEmpty()) {
            // loop over items until the first one that applies
            for(BudgetItem budgetItem : reportItem.getBudgetItems()) {
              // for each budget item see if it applies to us
              long amt = budgetItem.getBudgetImpact(txn);
              reportItem.addRawAmount(intervalIdx, amt);
              if(amt == 0) {
                continue;
              }
              // signal that this transaction was matched
              foundItem = true;
              unbudgetedAmount-=amt;
              break;
            }
          }

          // if rollups are disabled, stop once the transaction's own category is found
          Account budgetCategory = reportItem.getCategory();
          if(unbudgetedAmount != 0 && budgetCategory != null && budgetCategory.equals(txn.getAccount())) {
            reportItem.addRawAmount(intervalIdx, unbudgetedAmount);
            if(!rollupUnbudgetedCats) {
              break;
            }
          }
          if(foundItem) {
            break;
          }
        }
      }
    }
  }

  private static void computeBudgetForDateRange(List<BudgetItemDetail> catItems, DateRange interval, 
                                            int intervalIdx, CurrencyType baseCurr, CalculationResults result) {
    computeBudgetForDateRange(catItems, interval, intervalIdx, baseCurr, result, true);
  }

  /**
   * For a budgeted row, each item's amount is converted to the base currency and prorated over the
   * interval, then added as an absolute value. Example: 300 prorated at 0.5 adds 150. Budgeted
   * rows always count toward the totals. An unbudgeted row counts only when rollups are off or
   * isNotAlreadyCounted finds no other row budgeting an ancestor category.
   */
  private static void computeBudgetForDateRange(List<BudgetItemDetail> catItems, DateRange interval, 
      int intervalIdx, CurrencyType baseCurr, CalculationResults result, boolean rollupUnbudgetedCats) {
    for(BudgetItemDetail categoryItem : catItems) {
      CurrencyType curr = categoryItem.getItemCurrency();
      long budgeted = 0;
      boolean includeInTotals = false;
      long actual;
      if(!categoryItem.getBudgetItems().isEmpty()) {
        // A budgeted row without a currency is treated as base currency. An unbudgeted row keeps
        // its category's currency.
        if(curr == null) {
          curr = baseCurr;
        }
        for(BudgetItem budgetItem : categoryItem.getBudgetItems()) {
          double proration = budgetItem.getIntervalProration(interval.getStartDateInt(), interval.getEndDateInt());
          long baseAmt = CurrencyUtil.convertValue(budgetItem.getAmount(), curr, baseCurr); 
          budgeted+=Math.round(proration * Math.abs(baseAmt));
        }        
        actual = CurrencyUtil.convertValue(categoryItem.getRawAmount(intervalIdx), curr, baseCurr);
        includeInTotals = true;
      }
      else {
        includeInTotals = (!rollupUnbudgetedCats || isNotAlreadyCounted(catItems, categoryItem));
        actual = CurrencyUtil.convertValue(categoryItem.getRawAmount(intervalIdx), curr, baseCurr);
        budgeted = 0;
      }
      if(includeInTotals) {
        if(categoryItem.isIncome()) {
          // Income actuals are sign-flipped before being added to the results and to the row
          // itself.
          actual = -actual;
          result.addToActualIncome(intervalIdx, actual);
          result.addToBudgetedIncome(intervalIdx, budgeted);
        }
        else {
          result.addToActualExpense(intervalIdx, actual);
          result.addToBudgetedExpense(intervalIdx, budgeted);
        }
      }
      categoryItem.addToBudgeted(intervalIdx, budgeted);
      categoryItem.addToActual(intervalIdx, actual);
    }
  }
  
  /**
   * Returns false as soon as any other row holds an item whose transfer account isAncestorOf this
   * row's category, and true otherwise.
   */
  private static boolean isNotAlreadyCounted(List<BudgetItemDetail> catItems, BudgetItemDetail categoryItem) {
    Account searchAccount = categoryItem.getCategory();
    for(BudgetItemDetail otherItem : catItems) {
      if(otherItem.equals(categoryItem)) {
        continue;
      }            
      for(BudgetItem item :  otherItem.getBudgetItems()){
        Account budgetCategory = item.getTransferAccount();
        if(budgetCategory!=null) {
          if(budgetCategory.isAncestorOf(searchAccount)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Each unbudgeted category is placed before the first categorized row that has a higher
   * account-type code, or the same code and a greater full name. Rows without a category are
   * ignored, and the new row goes at the end if no such position exists. Example: an expense
   * category "Food" lands before an existing expense row "Gas" but after all rows of lower type
   * codes.
   */
  private static void addUnbudgetedCategories(int numIntervals, AccountBook book, List<BudgetItemDetail> catItems, Set<Account> budgetedCategories) {
    for(Account account : AccountUtil.allMatchesForSearch(book, AcctFilter.CATEGORY_FILTER)) {
      if(!budgetedCategories.contains(account)) {
        BudgetItemDetail unbudgeted = new BudgetItemDetail(numIntervals, account);
        String fullName = account.getFullAccountName();
        int insertAt = -1;
        for(int i=0; i<catItems.size(); i++) {
          BudgetItemDetail existing = catItems.get(i);
          if(existing.getCategory()==null) {
            continue;
          }
          int compare = account.getAccountType().compareCodeTo(existing.getCategory().getAccountType());
          if(compare>0) {
            continue;
          }
          if(compare<0) {
            insertAt = i; 
            break;
          }
          String otherName = existing.getCategory().getFullAccountName();
          compare = fullName.compareTo(otherName);
          if(compare<0) {
            // insert it here
            insertAt = i;
            break;
          }
        }
        if(insertAt<0) {
          insertAt = catItems.size();
        }
        catItems.add(insertAt, unbudgeted);
      }
    }
  }

  public static int getIntervalIdx(DateRange[] intervals, int date) {
    // search in reverse order so later intervals take precedence
    for(int i=intervals.length-1; i>=0; i--) {
      if(intervals[i].contains(date))
        return i;
    }
    // Returns -1 when no interval contains the date.
    return -1;
  }

  /**
   * Matches only on the transfer account; an item without one never merges.
   */
  private static BudgetItemDetail findExistingReportItem(BudgetItem item, List<BudgetItemDetail> catItems) {
    Account searchAcct = item.getTransferAccount();
    if(searchAcct == null) {
      return null;
    }
    for(BudgetItemDetail reportItem : catItems) {
      if(searchAcct.equals(reportItem.getCategory())) {
        return reportItem;
      }
    }
    return null;
  }
  
  /**
   * Four per-interval accumulators, sized once by the constructor, plus the report rows. The list
   * getters return the internal arrays and list, so callers that change them change the results.
   */
  public static class CalculationResults {
    private final long[] budgetedExpenses;
    private final long[] budgetedIncome;
    private final long[] actualExpenses;
    private final long[] actualIncome;
    private final List<BudgetItemDetail> items = new ArrayList<BudgetItemDetail>();
    
    public CalculationResults(int numIntervals) {
      budgetedExpenses = new long[numIntervals]; 
      budgetedIncome = new long[numIntervals]; 
      actualExpenses = new long[numIntervals]; 
      actualIncome = new long[numIntervals]; 
    }
    
    public void addToActualIncome(int intervalIdx, long actual) {
      actualIncome[intervalIdx]+=actual;
    }
    
    public long getActualIncome(int intervalIdx) {
      return actualIncome[intervalIdx];
    }
    
    public long[] getActualIncomeList() {
      return actualIncome;
    }

    public void addToBudgetedIncome(int intervalIdx, long budgeted) {
      budgetedIncome[intervalIdx]+=budgeted;
    }
    
    public long getBudgetedIncome(int intervalIdx) {
      return budgetedIncome[intervalIdx];
    }
    
    public long[] getBudgetedIncomeList() { 
      return budgetedIncome;
    }    
    
    public void addToActualExpense(int intervalIdx, long actual) {
      actualExpenses[intervalIdx]+=actual;
    }
    
    public long getActualExpenses(int intervalIdx) {
      return actualExpenses[intervalIdx];
    }
    
    public long[] getActualExpensesList() {
      return actualExpenses;
    }

    public void addToBudgetedExpense(int intervalIdx, long budgeted) {
      budgetedExpenses[intervalIdx]+=budgeted;
    }
    
    public long getBudgetedExpenses(int intervalIdx) {
      return budgetedExpenses[intervalIdx];
    }
    
    public long[] getBudgetedExpensesList() {
      return budgetedExpenses;
    }
    
    /**
     * Example: actual income 500, budgeted income 400, actual expense 300 and budgeted expense 700
     * give 700.
     */
    public long getMaxValue(int intervalIdx) {
      long maxInc = Math.max(actualIncome[intervalIdx], budgetedIncome[intervalIdx]);
      long maxExp = Math.max(actualExpenses[intervalIdx], budgetedExpenses[intervalIdx]);
      return Math.max(maxInc, maxExp);
    }

    public void resetItems() {
      items.clear();
    }

    public void addItem(BudgetItemDetail reportItem) {
      // BudgetItemDetail does not override equals, so only the same row object counts as a
      // duplicate.
      if(items.contains(reportItem)) {
        return;
      }
      items.add(reportItem);
    }
    
    public void sortItems() {
      Collections.sort(items);
    }
    
    public List<BudgetItemDetail> getItemList() {
      return items;
    }
  }

  /**
   * True only while a period-type parameter is stored.
   */
  public boolean isNewStyle() {
    return info.containsKey(KEY_PERIOD_TYPE);
  }

  private PeriodType periodType;

  /**
   * Passing null removes the parameter, which makes isNewStyle false; getPeriodType then falls
   * back to order 2.
   */
  public void setPeriodType(PeriodType periodType) {
    if (periodType == null) {
      this.periodType = null;
      removeParameter(KEY_PERIOD_TYPE);
    } else {
      this.periodType = periodType;
      setParameter(KEY_PERIOD_TYPE, periodType.getOrder());
    }
  }

  /**
   * Lazily cached; itemWasUpdated and setPeriodType refresh the cache.
   */
  public PeriodType getPeriodType() {
    if (periodType != null) {
      return periodType;
    }
    this.periodType = PeriodType.fromOrder(info.getInt(KEY_PERIOD_TYPE, 2));
    return periodType;
  }

}
