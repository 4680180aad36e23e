/*
 * Keeps an in-memory, sorted working list of one budget's items, filled from Budget.getAllItems,
 * and lets a caller add, remove and change items before writing them back. Removals are only
 * recorded; saveEdits syncs dirty items, deletes the removed ones and then syncs the budget.
 * makeEditingCopy builds the same kind of list over duplicates in editing mode. The remaining
 * methods look up items by account and period and sum budgeted or actual amounts.
 */
package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BudgetItemList implements Iterable<BudgetItem> {

  private Budget budget;
  /**
   * Sorted by the constructors only; reload and createItem leave new entries in the order they
   * were added.
   */
  private ArrayList<BudgetItem> items = new ArrayList<BudgetItem>();
  /**
   * Items taken out by removeItem, kept until saveEdits deletes them; reload discards them.
   */
  private ArrayList<BudgetItem> removedItems = new ArrayList<BudgetItem>();
  
  public BudgetItemList(Budget budget, List<BudgetItem> budgetItems) {
    this.budget = budget;
    items.addAll(budgetItems);
  	sortItems();
  }
  
  public BudgetItemList(Budget budget) {
    this(budget, budget.getAllItems());
  }
  
  public void reload() {
    removedItems.clear();
    items.clear();
    items.addAll(budget.getAllItems());
  }
  
  /**
   * Both the budget and every item are duplicated, so the copy's saveEdits syncs the duplicates.
   * The removedItems entries are the same objects, not duplicates.
   */
  public BudgetItemList makeEditingCopy() {
    ArrayList<BudgetItem> editingItems = new ArrayList<BudgetItem>();
    for(BudgetItem item: items) {
      BudgetItem editItem = (BudgetItem) item.duplicate();
      editItem.setEditingMode();
      editingItems.add(editItem);
    }
    Budget editingBudget = (Budget) budget.duplicate();
    editingBudget.setEditingMode();
    BudgetItemList editingList = new BudgetItemList(editingBudget, editingItems);
    editingList.removedItems.addAll(removedItems);
    return editingList;
  }
  
  public static BudgetItemList makeEditableList(Budget budget) {
    return new BudgetItemList(budget).makeEditingCopy();
  }
  
  /**
   * Dirty items are synced first, then removals are applied. Each removed item leaves editing mode
   * before deleteItem, as Budget.deleteItem returns false while an item is in editing mode.
   */
  public void saveEdits() {
    for(BudgetItem item: items) {
      if(item.isDirty()) {
        item.syncItem();
      }
    }
    for(BudgetItem item: removedItems) {
      item.clearEditingMode();
      item.deleteItem();
    }
    budget.syncItem();
  }
  
  public Budget getBudget() {
    return budget;
  }
  
  public synchronized void sortItems() {
    Collections.sort(items);
  }
  
  public int getItemCount() {
    return items.size();
  }
  
  public BudgetItem getItem(int i) {
    return items.get(i);
  }
  
  public BudgetItem[] toArray() {
    return (BudgetItem[])items.toArray(new BudgetItem[items.size()]);
  }
  
  /**
   * Matching uses equals. An item not in the list returns false and is not recorded, so nothing is
   * deleted for it.
   */
  public boolean removeItem(BudgetItem item) {
    if(item == null) {
      throw new NullPointerException("Cannot remove null budget item");
    }
    if(items.remove(item)) {
      removedItems.add(item);
      return true;
    }
    return false;
  }
  
  public int indexOf(BudgetItem item) {
    return items.indexOf(item);
  }
  
  public Iterator<BudgetItem> iterator() {
    return items.iterator();
  }

  /**
   * Returns the first match in list order whose transfer account equals the category and whose
   * period overlaps budgetPeriod, or null if there is none.
   */
  public BudgetItem getBudgetItemForCategory(Account category, BudgetPeriod budgetPeriod) {
    for(BudgetItem item: items) {
      Account costCenter = item.getTransferAccount();
      if (costCenter != null && costCenter.equals(category) && budgetPeriod.overlap(item)) {
        return item;
      }
    }
    return null;
  }

  public List<BudgetItem> getBudgetItemsForAccountAndInterval(Account account,
      int interval) {
    List<BudgetItem> budgetItems = new ArrayList<BudgetItem>();
    for (BudgetItem item : items) {
      // Items without a transfer account are skipped.
      if (item != null && item.getTransferAccount() != null && item.getTransferAccount().equals(account) && item.getInterval() == interval)
      budgetItems.add(item);
    }
    return budgetItems;
  }
  
  /**
   * Performance friendly finder method
   * 
   * @param account
   *            split account
   * @param range
   *            DateRange of txn
   * @param list
   *            optional list reference. if provided, it will be cleared, filled,
   *            and returned
   * @return List of BudgetItem objects
   */
  public ArrayList<BudgetItem> getBudgetItemsForAccountInRange(Account account,
      DateRange range, ArrayList<BudgetItem> list) {
    // A passed list is emptied and reused to avoid a new allocation; the caller's earlier contents
    // are lost.
    if (list == null) {
      list = new ArrayList<BudgetItem>();
    } else {
      list.clear();
    }
    Account otherAcct;
    for (int i = 0; i < getItemCount(); i++) {
      BudgetItem item = getItem(i);
      if (item == null) {
        continue;
      }
      otherAcct = item == null? null : item.getTransferAccount();
      if (otherAcct == null || !otherAcct.equals(account) || !range.overlap(item.getDateRange())) {
        continue;
      }
      list.add(item);
    }
    return list;
  }
  
  public long getBudgetedAmount(Account account, BudgetPeriod budgetPeriod) {
    if( account == null ) {
      throw new IllegalArgumentException("Account can't be null.");
    }
    
    long amount = 0;
    // Each overlapping item adds its share for the period, expressed in the account's own
    // currency.
    List<BudgetItem> budgetItems = this.getBudgetItemsForAccountInRange(account, budgetPeriod.getDateRange(), null);
    for(BudgetItem budgetItem : budgetItems) {
      if( budgetItem != null ) {
        amount += budgetItem.getAmountRelativeToPeriod(budgetPeriod, account.getCurrencyType());
      }
    }
    return amount;
  }
  
  public long getActualAmount(Account account, BudgetPeriod budgetPeriod) {
    final DateRange dateRange = budgetPeriod.getDateRange();
    TransactionSet transactions = account.getBook().getTransactionSet();  
    TxnSet txnInRange = transactions.getTransactions(TxnUtil.getSearch(account, dateRange));
    long amount = 0;
    // Sums the raw values of the account's transactions in the period's date range.
    if( txnInRange.getSize() > 0 ) { 
      Iterator<AbstractTxn> iterator = txnInRange.iterator();
      while (iterator.hasNext()) {
        AbstractTxn abstractTxn = iterator.next();
        amount += abstractTxn.getValue();
        
        // debugging...
        Date d = new Date();
        d.setTime(abstractTxn.getDateInt());
      }
    }
    // Income values are negated so income reports as a positive amount, as calculate does for its
    // income totals.
    if( account.getAccountType() == Account.AccountType.INCOME ) {
      return amount * -1;
    } else {
      return amount;
    }
  }
  
  /**
   * Return the actual amount of all categories of the given type
   * @param budgetPeriod period for statistics
   * @param currency currency which must be used for result
   * @param type account type of the categories to sum up
   * @return sum of all actual amounts in specified currency
   */
  public long getActualAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod, CurrencyType currency, Account.AccountType type) {
    List<Account> accounts = AccountUtil.allMatchesForSearch(this.budget.getBook().getRootAccount(), type.filter());
    
    long sum = 0;
    for(Account a : accounts) {
      // Each category total is converted to the requested currency using the period's start date.
      sum += CurrencyUtil.convertValue(getActualAmount(a, budgetPeriod), a.getCurrencyType(), currency, budgetPeriod.getStartDate());
    }
    return sum;
  }
  

  /** 
   * Return the amount of all budgeted expenses or income
   * @param budgetPeriod budget period
   * @param type AccountType.INCOME or another type for expenses
   * @return sum of all budgeted expense or income
   */
  public long getBudgetedAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod, Account.AccountType type) {
    
    // An empty list returns 0 without looking up the base currency.
    if(getItemCount() == 0 ) {
      return 0;
    }
    
    long amount = 0;
    CurrencyType baseCurrency = this.budget.getBook().getCurrencies().getBaseType();
    // Any type other than INCOME selects the expense items, because only isIncome is compared.
    boolean getIncome = type == Account.AccountType.INCOME;
    for (BudgetItem item : items) {
      if (budgetPeriod.overlap(item) && item.isIncome() == getIncome) {
        amount += item.getAmountRelativeToPeriod(budgetPeriod, baseCurrency);
      }
    }
    return amount;
  }
  
  public void setBudgetedAmount(Account account, long amount, BudgetPeriod budgetPeriod) {
    if( account==null ) {
      throw new IllegalArgumentException("Neither budget nor account can be null.");
    }
    
    BudgetItem item = this.getBudgetItemForCategory(account, budgetPeriod);
    if( item != null ) {
      // A zero amount drops an existing item at once: it is recorded in removedItems and deleted
      // straight away, instead of waiting for saveEdits.
      if( amount == 0 ) {
        this.removeItem(item);
        item.deleteItem();
      } else {
        item.setAmount(amount);
        item.setBudgetPeriod(budgetPeriod);
        item.syncItem();
      }
    } else if( amount > 0 ) {
      item = budget.createItem();
      item.setTransferAccount(account);
      item.setAmount(amount);
      item.setBudgetPeriod(budgetPeriod);
      items.add(item);
      item.syncItem();
      // The list is re-sorted because the new item was appended at the end.
      this.sortItems();
    }
  }
  
  public BudgetItem createItem() {
    // The new item comes back in editing mode from Budget.createItem and is neither sorted nor
    // synced here.
    BudgetItem newItem = budget.createItem();
    items.add(newItem);
    return newItem;
  }

}
