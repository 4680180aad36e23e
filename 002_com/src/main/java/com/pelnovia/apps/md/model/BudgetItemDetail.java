/*
 * Accumulates per-interval budgeted, actual and raw amounts for one category, along with the
 * budget items that feed it. Both constructors size three parallel arrays to the interval count.
 * Callers then add into those arrays by interval index and read back totals, differences and the
 * income flag. compareTo sorts expense rows before income rows and orders each group by category.
 */
package com.pelnovia.apps.md.model;

import java.util.ArrayList;
import java.util.List;

public class BudgetItemDetail implements Comparable<BudgetItemDetail>
{
	final List<BudgetItem> _budgetItems;
  	final CurrencyType _currency;
	Account _category;
	boolean _isIncome;

  	/**
  	 * Each array has numIntervals slots, so an interval index outside 0 to numIntervals-1 throws
  	 * ArrayIndexOutOfBoundsException in the accessors.
  	 */
  	final long _budgeted[];
  	final long _actual[];
  	final long _amounts[];
  	
	/**
	 * Category, income flag and currency all come from the item, which becomes the first entry of
	 * the list.
	 */
	public BudgetItemDetail(final int numIntervals, BudgetItem bi) {
		_budgeted = new long[numIntervals];
		_actual = new long[numIntervals];
		_amounts = new long[numIntervals];
	  	_budgetItems = new ArrayList<BudgetItem>();
	  	_budgetItems.add(bi);
	  	_category = bi.getTransferAccount();
	  	_isIncome = bi.isIncome();
		_currency = bi.getCurrency();
  }  

  /**
   * Starts with an empty item list; items arrive later through addBudgetItem.
   */
  public BudgetItemDetail(final int numIntervals, Account category) {
    	_budgeted = new long[numIntervals];
    	_actual = new long[numIntervals];
    	_amounts = new long[numIntervals];
    	_budgetItems = new ArrayList<BudgetItem>();
    	_category = category;
    	// 7000 is the income account type
    	_isIncome = (category.getAccountType()==7000);
    	_currency = category.getCurrencyType();
  }  

	public void addBudgetItem(BudgetItem bi) {
		_budgetItems.add(bi);
	}

	public List<BudgetItem> getBudgetItems() {
		return _budgetItems;
	}

	/**
	 * Raw amounts are not checked, so a row that holds only raw amounts still reports no data.
	 */
	public boolean hasNoData() {
		for(int i=0; i<_budgeted.length; i++) {
			if(_budgeted[i]!=0) return false;
			if(_actual[i]!=0) return false;
		}
		return true;
	}

	public CurrencyType getItemCurrency() {
		return _currency;
	}

  public void addRawAmount(int interval, long amt) {
    _amounts[interval] += amt;
  }
  
  public long getRawAmount(int interval) {
    return _amounts[interval];
  }
  
  /**
   * For an expense budgeted 500 with actual 300 this returns 200, while the same numbers on an
   * income row give -200.
   */
  public long getDiff(int interval) {
    if(this._isIncome) {
    	return this.getActual(interval) - this.getBudgeted(interval);
    } else {
    	return this.getBudgeted(interval) - this.getActual(interval);
    }
  }
  
	public Account getCategory() {
		return _category;
	}

	public boolean isIncome() {
		return _isIncome;
	}

  public long getBudgeted(int interval) {
    return _budgeted[interval];
  }
  
  /**
   * Returns the internal array itself, so writes through it change this object's totals.
   */
  public long[] getBudgetedAmounts() {
    return _budgeted;
  }
  
  public void addToBudgeted(int interval, long amt) {
    _budgeted[interval] += amt;
  }
  
  public long getActual(int interval) {
    return _actual[interval];
  }
  
  public long[] getActualAmounts() {
    return _actual;
  }
  
  public void addToActual(int interval, long amt) {
    _actual[interval] += amt;
  }
  
  public int compareTo(BudgetItemDetail other) {
	// A null category sorts after any real category, then account type decides, then full name.
	if (_isIncome && !other._isIncome) {
	 	return 1;
	} else if (!_isIncome && other._isIncome) {
	 	return -1;
	}
    if(_category==null) {
	  	return ((other._category==null) ? 0 : 1);
	} else if(other._category==null) {
	  	return -1;
	}
    int tmp = _category.getAccountType()-other._category.getAccountType();
    if(tmp!=0) return tmp;
	return _category.getFullAccountName().compareTo(other._category.getFullAccountName());
  }
}
