/*
 * One report row for a category, built either from a first BudgetItem (more can be merged in) or
 * from a bare category with no items. Three per-interval arrays hold the data. Budget's raw-amount
 * scan fills _amounts, and the per-interval budget step derives _budgeted and _actual from it.
 */
package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.List;

public class BudgetItemDetail implements Comparable<BudgetItemDetail> {
  final long[] _budgeted;
  final long[] _actual;
  final List<BudgetItem> _budgetItems;
  final long[] _amounts;
  final CurrencyType _currency;
  Account _category;
  boolean _isIncome;
  
  public BudgetItemDetail(int numIntervals, BudgetItem item) {
    _budgeted = new long[numIntervals];
    _actual = new long[numIntervals];
    _amounts = new long[numIntervals];
    _budgetItems = new ArrayList<BudgetItem>();
    _budgetItems.add(item);
    // Null when the item has no transfer account.
    _category = item.getTransferAccount();
    _isIncome = item.isIncome();
    _currency = item.getCurrency();
  }

  @Override
  public String toString() {
    return "budgetitem:cat="+_category+"; items:"+_budgetItems;
  }

  public BudgetItemDetail(int numIntervals, Account category) {
    _budgeted = new long[numIntervals];
    _actual = new long[numIntervals];
    _amounts = new long[numIntervals];
    _budgetItems = new ArrayList<BudgetItem>();
    _category = category;
    // Only the INCOME account type marks a bare category as income.
    _isIncome = category.getAccountType().equals(Account.AccountType.INCOME);
    _currency = category.getCurrencyType();
  }

  public void addBudgetItem(BudgetItem item) {
    _budgetItems.add(item);
  }
  
  public List<BudgetItem> getBudgetItems() {
    return _budgetItems;
  }
  
  /**
   * Raw amounts are not checked. With zero intervals the result is true.
   */
  public boolean hasNoData() {
    for(int i=0; i<_budgeted.length; i++) {
      if(_budgeted[i]!=0) {
        return false;
      }
      if(_actual[i]!=0) {
        return false;
      }
    }
    return true;
  }
  
  public CurrencyType getItemCurrency() {
    return _currency;
  }

  public void addRawAmount(int intervalIdx, long amt) {
    _amounts[intervalIdx]+=amt;
  }
  
  public long getRawAmount(int intervalIdx) {
    return _amounts[intervalIdx];
  }
    
  /**
   * A positive result means a favorable variance: income above budget or an expense below it.
   * Example: expense budgeted 200 with actual 150 gives 50.
   */
  public long getDiff(int intervalIdx) {
    if(_isIncome) {
      return _actual[intervalIdx] - _budgeted[intervalIdx]; 
    }
    return _budgeted[intervalIdx] - _actual[intervalIdx];
  }  
  
  /**
   * Non-income rows sort before income rows, and rows without a category go last within each
   * group. The rest are ordered by account-type code and then by full account name.
   */
  @Override
  public int compareTo(BudgetItemDetail other) {
    if(_isIncome && !other._isIncome) {
      return 1;
    }
    if(!_isIncome && other._isIncome) {
      return -1;
    }
    if(_category==null) {
      return (other._category==null) ? 0 : 1;
    }
    if(other._category==null) {
      return -1;
    }
    
    int tmp = _category.getAccountType().code()-other._category.getAccountType().code();
    if(tmp!=0) {
      return tmp;
    }
    return _category.getFullAccountName().compareTo(other._category.getFullAccountName());
  }

  public Account getCategory() {
    return _category;
  }

  public boolean isIncome() {
    return _isIncome;
  }
  
  public long getBudgeted(int intervalIdx) {
    return _budgeted[intervalIdx];
  }
  
  /**
   * Returns the internal array, not a copy.
   */
  public long[] getBudgetedAmounts() {
    return _budgeted;
  }

  public void addToBudgeted(int intervalIdx, long budgeted) {
    _budgeted[intervalIdx]+=budgeted;
  }

  public long getActual(int intervalIdx) {
    return _actual[intervalIdx];
  }
  
  public long[] getActualAmounts() {
    return _actual;
  }

  public void addToActual(int intervalIdx, long actual) {
    _actual[intervalIdx]+=actual;
  }
}
