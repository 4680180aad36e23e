package com.pelnovia.apps.md.controller.suggestion;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This scans all accounts when queried (instead of building caches over filters that are reused) in order to be
 * able to dynamically handle filter changes - such as when an account is created or deleted.
 */
public class CategorySuggestion {

    private AccountBook book;
    private AcctFilter filter;

    public CategorySuggestion(AccountBook book, AcctFilter search) {
        this.book = book;
        this.filter = search;
    }

    /**
     * Synchronized so a concurrent setFilter cannot swap the filter partway through one scan.
     */
    public synchronized List<Account> findMatches(String queryString) {
        // Lowercased once so the match below is case-insensitive; a null query throws here.
        queryString = queryString.toLowerCase();

        ArrayList<Account> accountList = new ArrayList<>();

        //for each account, does it match?
        Iterator<Account> iter = com.zaltaria.pelnovia.model.AccountUtil.getAccountIterator(book);
        while (iter.hasNext()) {
            Account acct = iter.next();
            if (!filter.matches(acct)) {
                continue;
            }
            // Substring match on the full name, so an empty query matches every account the filter
            // accepts.
            if (!acct.getFullAccountName().toLowerCase().contains(queryString)) {
                continue;
            }
            accountList.add(acct);
        }

        // Results are ordered by type then name, not by how well they match the query.
        accountList.sort(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR);
        return accountList;
    }

    public synchronized void setFilter(AcctFilter newSearch) {
        // the new filter is applied on the next query
        this.filter = newSearch;
    }
}
