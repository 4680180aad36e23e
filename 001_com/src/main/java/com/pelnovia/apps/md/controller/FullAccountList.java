package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every account of a book that an AccountFilter may offer: those of the filter's allowed types,
 * less those the filter excludes (AccountFilter.excludeFromFilter), in the book's tree order.
 */
public class FullAccountList {
  private final List<Account> accounts = new ArrayList<>();

  /**
   * @param book the book whose accounts are listed (none for a null book)
   * @param filter gives the allowed types and the excluded accounts
   * @param treeOrder true lists parents before their sub-accounts in the book's order (all callers
   *                  ask for this); false sorts the list by full account name
   */
  public FullAccountList(AccountBook book, AccountFilter filter, boolean treeOrder) {
    if (book == null) {
      return;
    }
    // Only the root's descendants are listed, never the root itself.
    addAccounts(book.getRootAccount(), filter);
    if (!treeOrder) {
      accounts.sort((a1, a2) -> a1.getFullAccountName().compareToIgnoreCase(a2.getFullAccountName()));
    }
  }

  private void addAccounts(Account parent, AccountFilter filter) {
    for (Account acct : parent.getSubAccounts()) {
      // A null filter lists every account of the book.
      if (filter == null || filter.isAvailable(acct)) {
        accounts.add(acct);
      }
      // The walk still descends under an account left out, so its sub-accounts can appear. Parents
      // come before their sub-accounts.
      addAccounts(acct, filter);
    }
  }

  public List<Account> getFullAccountList() {
    // Read-only view of the list; the list itself is not copied.
    return Collections.unmodifiableList(accounts);
  }

  public int size() {
    return accounts.size();
  }
}
