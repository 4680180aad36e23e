/*
 * Finds accounts reached from the root account's iterator that pass the current filter and whose
 * full name contains the query, ignoring case, and returns them in iteration order. Both
 * findMatches and setFilter lock the instance, so the filter cannot change partway through a
 * search.
 */
package com.pelnovia.apps.md.controller.suggestion;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategorySuggestion {
    private Account rootAccount;
    private AcctFilter filter;

    public CategorySuggestion(Account root, AcctFilter search) {
        rootAccount = root;
        filter = search;
    }
    
    public synchronized List<Account> findMatches(String queryString) {
        // The query must be non-null; both sides are lower-cased, so "CaSh" matches a name
        // containing "cash", and an empty query matches every account the filter passes.
        queryString = queryString.toLowerCase();
        ArrayList<Account> accountList = new ArrayList<Account>();
        for (Iterator iter = AccountUtil.getAccountIterator(rootAccount); iter.hasNext();) {
            Account acct = (Account)iter.next(); 
            if (filter.matches(acct)) {
                if (acct.getFullAccountName().toLowerCase().contains(queryString)) {
                    accountList.add(acct);
                }
            }
        }
        return accountList;
    }
    
    public synchronized void setFilter(AcctFilter newSearch) {
        filter = newSearch;
    }
    


}
