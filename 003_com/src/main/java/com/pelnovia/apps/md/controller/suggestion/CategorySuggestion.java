package com.pelnovia.apps.md.controller.suggestion;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class so we can quickly pull the accounts that match the filter and whose
 * full name contains a query string. Access is synchronized.
 */
public class CategorySuggestion {

    private AccountBook book;
    private AcctFilter filter;

    public CategorySuggestion(AccountBook book, AcctFilter search) {
    	this.book = book;
        this.filter = search;
    }

    /**
     * Matching is a case-insensitive substring test on the full account name, so an empty query
     * returns every account the filter accepts. A null query throws. Each call builds a new list.
     */
    public synchronized List<Account> findMatches(String queryString) {
    	queryString=queryString.toLowerCase();
    	ArrayList<Account> accountList = new ArrayList<Account>();
    	Iterator iter =AccountUtil.getAccountIterator(book);
    	while (iter.hasNext()) {
        	Account acct = (Account) iter.next();
        	if (filter.matches(acct) && acct.getFullAccountName().toLowerCase().contains(queryString)) {
            	accountList.add(acct);
        	}
    	}

    	return accountList;
    }

    /**
     * Synchronized with findMatches, so a new filter takes effect only after a running search has
     * finished.
     */
    public synchronized void setFilter(AcctFilter newSearch) {
        this.filter = newSearch;
    }
}
