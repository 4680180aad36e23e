package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** 
 * The list of budget items for a budget.  This class will hold 'dirty' budget items until
 * saveEdits() is performed on this class, which will sync any dirty items out.  Use
 * makeEditingCopy() or makeEditableList() to get a list whose items are in editing mode.
 */
public class BudgetItemList implements Iterable<BudgetItem> {
    
    private Budget budget;
    private ArrayList<BudgetItem> items = new ArrayList<BudgetItem>();
    private ArrayList<BudgetItem> removedItems = new ArrayList<BudgetItem>();

    public BudgetItemList(Budget budget, List<BudgetItem> itemList) {
        this.budget = budget;
        // The caller's list is copied into this list and then sorted, so the caller's list is
        // neither reordered nor affected by later edits. The BudgetItem objects themselves are
        // shared, not duplicated.
        this.items.addAll(itemList);
        sortItems();
    }

    public BudgetItemList(Budget budget) {
        this(budget, budget.getAllItems());
    }

    /** Clears the budget item contents of this list, reloads from the database */
    public void reload() {
        removedItems.clear();
        items.clear();
        // Pending removals are dropped, so items passed to removeItem() earlier are no longer
        // deleted by saveEdits(). sortItems() is not called here, so the order is whatever
        // getAllItems() returns.
        items.addAll(budget.getAllItems());
    }

    /**
     * Makes an editing copy of this budget list.  This will return a new BudgetItemList that can be
     * edited.  It will duplicate the budget as well as all budget items and make them 'editing' items,
     * which can be used to store changes until they are synced.
     * @return the editable copy of this list
     */
    public BudgetItemList makeEditingCopy() {
        ArrayList<BudgetItem> editingItems = new ArrayList<BudgetItem>();
        for(BudgetItem item : items) {
            // Each item is duplicated before it is put in editing mode, so edits in the copy do
            // not change the originals until they are synced.
            BudgetItem editItem = (BudgetItem)item.duplicate();
            editItem.setEditingMode();
            editingItems.add(editItem);
        }
        Budget editingBudget = (Budget)budget.duplicate();
        editingBudget.setEditingMode();
        BudgetItemList editingList = new BudgetItemList(editingBudget, editingItems);
        // copy all items marked as removed as well
        editingList.removedItems.addAll(removedItems);
        return editingList;
    }

    /** Creates an editable budget list directly from the budget in the database */
    public static BudgetItemList makeEditableList(Budget budget) {
        // The intermediate list has no pending removals, so the returned copy starts with an empty
        // removal list.
        return new BudgetItemList(budget).makeEditingCopy();
    }

    /**
     * Syncs any changed budget items to their locations in the data store, and removes any items 
     * marked to be removed.
     */
    public void saveEdits() {
        // Only dirty items are synced, and items are synced before removed items are deleted. The
        // budget itself is synced last, even if no item changed.
        for (Iterator<BudgetItem> iter = items.iterator(); iter.hasNext(); ) {
            BudgetItem item = iter.next();
            if(item.isDirty())
                item.syncItem();
        }
        // remove anything marked as 'removed'
        for(Iterator<BudgetItem> iter = removedItems.iterator(); iter.hasNext(); ) {
            BudgetItem item = iter.next();
            // Editing mode is cleared first so that the delete is applied to the item directly
            // rather than kept as a pending edit.
            item.clearEditingMode();
            item.deleteItem();
        }
        // and resync our budget as well
        budget.syncItem();
    }

    public Budget getBudget() { return budget; }

    public synchronized void sortItems() {
        // Ordering comes from BudgetItem's own compareTo(). Lookups below that return the first
        // match depend on this order.
        Collections.sort(items);
    }

    // ==============================================================================
    // Standard List accessor methods
    // ==============================================================================

    public int getItemCount() { return this.items.size(); }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= i < getItemCount().
     */
    public BudgetItem getItem(int i) { return this.items.get(i); }

    public BudgetItem[] toArray() { 
        // Returns a new array, so changes to the array do not change this list.
        return this.items.toArray(new BudgetItem[items.size()]);
    }

    /** 
     * Remove() won't really delete anything, it will simply mark this budget item as removed so
     * that when we call saveEdits() again this budget item will be deleted from the file data.
     */
    public boolean removeItem(BudgetItem item) {
        // A null item is rejected with an exception rather than returning false.
        if (item == null) {
            throw new NullPointerException("Cannot remove null budget item");
        }
        // hold onto any items removed from our masters list, we have to mark them for removal from the database
        if(items.remove(item)) {
            removedItems.add(item);
            return true;
        } else
            return false;
    }

    public int indexOf(BudgetItem item) {
        return items.indexOf(item);
    }

    public Iterator<BudgetItem> iterator() {
        return items.iterator();
    }
    
    // ==============================================================================

    /** 
     * Find the budget item for the account that overlaps the budget period specified
     * @param account
     * @param budgetPeriod
     * @return The Budget item if found, otherwise null.
     */
    public BudgetItem getBudgetItemForCategory(Account account, BudgetPeriod budgetPeriod) {
        // Returns the first match in sorted order. A null account never matches, because
        // equals(null) is false.
        for (Iterator<BudgetItem> e = items.iterator(); e.hasNext();) {
            BudgetItem item = e.next();
            Account itemAccount = item.getTransferAccount();
            if (itemAccount != null && itemAccount.equals(account)) {
                // does our budget period overlap with the budget item's period?  Then we return it
                if(budgetPeriod.overlap(item))
                    return item;
            }
        }
        return null;
    }

    public List<BudgetItem> getBudgetItemsForAccountAndInterval(Account account, int interval) {
        List<BudgetItem> budgetItems = new ArrayList<BudgetItem>();
        for (Iterator<BudgetItem> e = items.iterator(); e.hasNext();) {
            BudgetItem item = e.next();
            // Items without a transfer account are skipped.
            if (null != item && null != item.getTransferAccount() && item.getTransferAccount().equals(account) && 
                item.getInterval() == interval) {
                budgetItems.add(item);
            }
        }
        return budgetItems;
    }

    /**
     * Retrieves any budget items for the given account that overlap with the date range specified.
     * @param acct
     * @param dateRange
     * @param budgetItems list to fill, or null to create a new one
     * @return
     */
    public ArrayList<BudgetItem> getBudgetItemsForAccountInRange(Account acct, DateRange dateRange, 
                                                                 ArrayList<BudgetItem> budgetItems) {
        // A supplied list is cleared and refilled, and that same list is returned. A caller can
        // reuse one buffer, but its old contents are lost.
        if (null == budgetItems) {
            budgetItems = new ArrayList<BudgetItem>();
        } else {
            budgetItems.clear();
        }
        for (int i = 0; i < getItemCount(); i++) {
            BudgetItem item = getItem(i);
            if (item != null) {
                Account otherAcct = item == null ? null : item.getTransferAccount();
                if(otherAcct != null && otherAcct.equals(acct)) {
                    // Overlap is tested against item.getDateRange(), not the item's interval
                    // dates.
                    if(dateRange.overlap(item.getDateRange()))
                        budgetItems.add(item);
                }
            }
        }

        return budgetItems;
    }

    /**
     * Retrieve the amount that is budgeted in this budget for a given account in the period specified.  This
     * will take into account the 'budget interval' of any budget items, and will convert any budget items to the 
     * specified period.
     * If multiple budget items for this account overlap the date range specified, their amounts are summed.
     * @param account
     * @param budgetPeriod
     * @return
     */
    public long getBudgetedAmount(Account account, BudgetPeriod budgetPeriod) {
        if (null == account) {
            throw new IllegalArgumentException("Account can't be null.");
        }
        long amount = 0;
        // For example, two overlapping items that convert to 100 and 50 in this period give 150.
        // The sum is not checked for long overflow.
        List<BudgetItem> budgetItems = getBudgetItemsForAccountInRange(account, budgetPeriod.getDateRange(), null);
        for(BudgetItem budgetItem : budgetItems) {
            if(budgetItem != null) {
                amount += budgetItem.getAmountRelativeToPeriod(budgetPeriod, account.getCurrencyType());
            }
        }
        return amount;
    }

    /**
     * Retrieve the "actual" value for this category (account) in the date range specified.  This is simply a sum of
     * all transactions for the account in the date range specified, and does not take into account what is budgeted.
     * So if there were two transactions within the time period specified in an account, this will return those two
     * transactions' total amounts.
     * @param account
     * @param budgetPeriod
     * @return
     */
    public long getActualAmount(Account account, BudgetPeriod budgetPeriod) {
        DateRange dateRange = budgetPeriod.getDateRange();
        TransactionSet transactions = account.getBook().getTransactionSet();
        // Only transactions matched by this account's search within the period's date range are
        // summed.
        TxnSet txnInRange = transactions.getTransactions(TxnUtil.getSearch(account, dateRange));
        long amount = 0;
        if(txnInRange.getSize() > 0) {
            for (Iterator<AbstractTxn> iter = txnInRange.iterator(); iter.hasNext();) {
                AbstractTxn abstractTxn = iter.next();
                amount += abstractTxn.getValue();
                Date d = new Date();
                d.setTime(abstractTxn.getDateInt());
            }
        }
        if (account.getAccountType() == Account.AccountType.INCOME) {
            // Income totals are negated, so a stored total of -500 is returned as 500.
            amount *= -1;
        }
        return amount;
    }
    
    /**
     * Retrieves the 'Actual' value for all of the categories of a certain type (either expense=total spent or income=total received).
     * @param budgetPeriod
     * @param resultCurrency the currency to use for the result
     * @param accountType - EXPENSE or INCOME
     * @return total actual value spent/received during this period for the budget items
     */
    public long getActualAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod, CurrencyType resultCurrency, Account.AccountType accountType) {
        List<Account> accounts = AccountUtil.allMatchesForSearch(this.budget.getBook().getRootAccount(), accountType.filter());
        long amount = 0;
        for (Iterator<Account> iter = accounts.iterator(); iter.hasNext();) {
            Account account = iter.next();
            // Each account's total is converted at the rate for the period's start date before it
            // is added. This keeps accounts in different currencies comparable.
            amount += CurrencyUtil.convertValue(
                        getActualAmount(account, budgetPeriod), 
                        account.getCurrencyType(),
                        resultCurrency, budgetPeriod.getStartDate()); 
        }
        return amount;
    }
    
    /**
     * Retrieves the 'Budgeted' value (either expense=total budgeted to spend or income=total budgeted to receive).  This
     * will calculate this value based on the information contained in the budget items, which have an interval value.
     * The result is in the book's base currency.
     * @param budgetPeriod - the custom period over which to aggregate the budget item's values
     * @param accountType - EXPENSE or INCOME
     * @return total budgeted value to spend/receive during this period for all budget items
     */
    public long getBudgetedAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod, Account.AccountType accountType) {
        if (this.getItemCount() == 0) {
            return 0;
        }

        long amount = 0;
        CurrencyType baseCurrency = this.budget.getBook().getCurrencies().getBaseType();
        boolean getIncome = accountType == Account.AccountType.INCOME;
        for (Iterator<BudgetItem> iter = items.iterator(); iter.hasNext();) {
            BudgetItem item = iter.next();
            // Overlap here uses the item's interval start and end dates, whereas
            // getBudgetedAmount() uses item.getDateRange().
            if (budgetPeriod.overlap(item)) {
                // Any accountType other than INCOME selects every non-income item, so EXPENSE and
                // other types give the same total.
                if (item.isIncome() == getIncome)
                    amount += item.getAmountRelativeToPeriod(budgetPeriod, baseCurrency);
            }
        }
        return amount;
    }

    /**
     * Set the budget amount for an account for the given budget period.
     * @param account
     * @param amount
     * @param budgetPeriod
     */
    public void setBudgetedAmount(Account account, long amount, BudgetPeriod budgetPeriod) {
        if (null == account) {
            throw new IllegalArgumentException("Neither budget nor account can be null.");
        }
        // get budget items
        List<BudgetItem> budgetItems = getBudgetItemsForAccountInRange(account, budgetPeriod.getDateRange(), null);
        // if multiple items for acct/date range, delete all but first
        BudgetItem item = null;
        // Items come back in sorted order, so the first non-null item is kept and every later one
        // is deleted.
        List<BudgetItem> itemsToRemove = new ArrayList<BudgetItem>();
        for(BudgetItem budgetItem : budgetItems) {
            if(budgetItem != null) {
                if (null == item) {
                    item = budgetItem;
                } else {
                    itemsToRemove.add(budgetItem);
                }
            }
        }
        if (null != item) {
            // update new item
            if (0 == amount) {
                // A zero amount deletes the item at once in the data store. It does not wait for
                // saveEdits().
                this.removeItem(item); // remove this from our list
                item.deleteItem(); // and delete this from the data store
            } else {
                item.setAmount(amount);
                item.setBudgetPeriod(budgetPeriod);
                // Changes are synced immediately, not held until saveEdits().
                item.syncItem();
            }
            // remove extras
            if(itemsToRemove.size() > 0) {
                for(BudgetItem budgetItem : itemsToRemove) {
                    this.removeItem(budgetItem);
                    budgetItem.deleteItem();
                }
            }
        } else if (amount != 0) {
            // otherwise created new item
            item = budget.createItem();
            item.setTransferAccount(account);
            item.setAmount(amount);
            item.setBudgetPeriod(budgetPeriod);
            // add to our list
            this.items.add(item);
            item.syncItem();
            // The list is re-sorted after the append so that lookups keep finding items in sorted
            // order.
            this.sortItems();
        }
    }

    /**
     * Create a new budget item.  This is added to our item list but it is not automatically
     * committed to the data store, so call saveEdits() once you've set the values to do that.
     */
    public BudgetItem createItem() {
        BudgetItem newItem = budget.createItem();
        // The item is appended unsorted and unsynced, and it stays at the end until sortItems() is
        // called.
        this.items.add(newItem);
        return newItem;
    }
    

}
