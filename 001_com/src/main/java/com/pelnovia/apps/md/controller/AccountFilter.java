package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A choice of accounts for a report, graph or search: the account types it may offer
 * (addAllowedType), the accounts it offers (its FullAccountList) and the ones chosen, either one
 * by one (include/exclude) or as whole types (includeAllOfType). The choice is stored as a list of
 * IDs (getAllIncludedCollapsed): account IDs, and for each whole type its type code negated
 * ("-1000" for every bank account).
 */
public class AccountFilter {
  private final String allDisplayResourceKey;
  private final Set<Account.AccountType> allowedTypes = EnumSet.noneOf(Account.AccountType.class);
  private final Set<Account.AccountType> includedTypes = EnumSet.noneOf(Account.AccountType.class);
  private final Set<String> includedAccounts = new LinkedHashSet<>();
  private final Set<String> excludedAccounts = new HashSet<>();
  private final List<AcctFilter> exclusions = new ArrayList<>();
  private FullAccountList fullList = null;

  /** @param allDisplayResourceKey the string shown when everything is chosen, e.g. "all_accounts" */
  public AccountFilter(String allDisplayResourceKey) {
    this.allDisplayResourceKey = allDisplayResourceKey;
  }

  /** A copy of another filter's types, exclusions, list and choice. */
  public AccountFilter(AccountFilter other) {
    this(other.allDisplayResourceKey);
    allowedTypes.addAll(other.allowedTypes);
    includedTypes.addAll(other.includedTypes);
    includedAccounts.addAll(other.includedAccounts);
    excludedAccounts.addAll(other.excludedAccounts);
    exclusions.addAll(other.exclusions);
    fullList = other.fullList;
  }

  public String getAllDisplayResourceKey() {
    return allDisplayResourceKey;
  }

  // ---------------------------------------------------------------- what may be offered

  /** Offers the type; a new filter chooses every type it offers until reset() clears the choice. */
  public void addAllowedType(Account.AccountType type) {
    allowedTypes.add(type);
    includedTypes.add(type);
  }

  public Set<Account.AccountType> getAllowedTypes() {
    return EnumSet.copyOf(allowedTypes);
  }

  public boolean isAllowedType(Account.AccountType type) {
    return allowedTypes.contains(type);
  }

  /** Accounts of the book that match the given filter (e.g. the inactive ones) are never offered. */
  public void excludeFromFilter(AccountBook book, AcctFilter accountsToExclude) {
    if (accountsToExclude != null) {
      exclusions.add(accountsToExclude);
    }
  }

  /** Whether the account may be offered: its type is allowed and no exclusion matches it. */
  public boolean isAvailable(Account account) {
    if (account == null || !allowedTypes.contains(account.getAccountType())) {
      return false;
    }
    for (AcctFilter exclusion : exclusions) {
      if (exclusion.matches(account)) {
        return false;
      }
    }
    return true;
  }

  public void setFullList(FullAccountList fullList) {
    this.fullList = fullList;
  }

  public FullAccountList getFullList() {
    return fullList;
  }

  // ---------------------------------------------------------------- the choice

  /** Clears the choice (types and exclusions stay). */
  public void reset() {
    includedTypes.clear();
    includedAccounts.clear();
    excludedAccounts.clear();
  }

  public void include(Account account) {
    if (account == null) {
      return;
    }
    includedAccounts.add(account.getUUID());
    excludedAccounts.remove(account.getUUID());
  }

  /** Chooses the account with the given ID (its UUID), as the budget bar settings store them. */
  public void includeID(String id) {
    if (id == null) {
      return;
    }
    includedAccounts.add(id);
    excludedAccounts.remove(id);
  }

  public void exclude(Account account) {
    if (account == null) {
      return;
    }
    includedAccounts.remove(account.getUUID());
    Account.AccountType type = account.getAccountType();
    if (includedTypes.contains(type)) {
      // the whole type is no longer chosen: choose its other accounts one by one, taken from the
      // account's book when no list is set
      includedTypes.remove(type);
      FullAccountList list = fullList != null ? fullList : new FullAccountList(account.getBook(), this, true);
      for (Account acct : list.getFullAccountList()) {
        if (acct.getAccountType() == type && acct != account) {
          includedAccounts.add(acct.getUUID());
        }
      }
    }
  }

  public void includeAllOfType(Account.AccountType type) {
    includedTypes.add(type);
    // the single choices of that type are now covered by the type
    if (fullList != null) {
      for (Account acct : fullList.getFullAccountList()) {
        if (acct.getAccountType() == type) {
          includedAccounts.remove(acct.getUUID());
          excludedAccounts.remove(acct.getUUID());
        }
      }
    }
  }

  public void excludeAllOfType(Account.AccountType type) {
    includedTypes.remove(type);
    if (fullList != null) {
      for (Account acct : fullList.getFullAccountList()) {
        if (acct.getAccountType() == type) {
          includedAccounts.remove(acct.getUUID());
          excludedAccounts.remove(acct.getUUID());
        }
      }
    }
  }

  /** Whether the account is chosen. */
  public boolean filter(Account account) {
    if (account == null || !isAvailable(account)) {
      return false;
    }
    if (includedAccounts.contains(account.getUUID())) {
      return true;
    }
    return includedTypes.contains(account.getAccountType()) && !excludedAccounts.contains(account.getUUID());
  }

  /** Whether every account of the type is chosen as the type. */
  public boolean filterType(Account.AccountType type) {
    return includedTypes.contains(type) && allowedTypes.contains(type);
  }

  /** Same as filter(account). */
  public boolean matches(Account account) {
    return filter(account);
  }

  /** Whether every allowed type is chosen whole, i.e. nothing is left out. */
  public boolean isAllAccounts() {
    if (allowedTypes.isEmpty() || !excludedAccounts.isEmpty()) {
      return false;
    }
    for (Account.AccountType type : allowedTypes) {
      if (!includedTypes.contains(type) && !allOfTypeIncluded(type)) {
        return false;
      }
    }
    return true;
  }

  /** The chosen accounts of the book, in its tree order. */
  public List<Account> buildIncludedAccountList(AccountBook book) {
    FullAccountList list = fullList != null ? fullList : new FullAccountList(book, this, true);
    List<Account> result = new ArrayList<>();
    for (Account acct : list.getFullAccountList()) {
      if (filter(acct)) {
        result.add(acct);
      }
    }
    return result;
  }

  /** The choice as a search filter over accounts. */
  public AcctFilter getAcctSearch() {
    return new AcctFilter() {
      public boolean matches(Account acct) {
        return filter(acct);
      }

      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    };
  }

  /**
   * The IDs of the chosen accounts, with each whole type as its negated type code; a type whose
   * every offered account is chosen counts as whole.
   */
  public Collection<String> getAllIncludedCollapsed() {
    Set<Account.AccountType> wholeTypes = EnumSet.noneOf(Account.AccountType.class);
    for (Account.AccountType type : allowedTypes) {
      if (includedTypes.contains(type) || allOfTypeIncluded(type)) {
        wholeTypes.add(type);
      }
    }
    List<String> ids = new ArrayList<>();
    for (Account.AccountType type : wholeTypes) {
      ids.add(String.valueOf(-type.code()));
    }
    if (fullList != null) {
      for (Account acct : fullList.getFullAccountList()) {
        if (!wholeTypes.contains(acct.getAccountType()) && includedAccounts.contains(acct.getUUID())) {
          ids.add(acct.getUUID());
        }
      }
    } else {
      ids.addAll(includedAccounts);
    }
    return ids;
  }

  private boolean allOfTypeIncluded(Account.AccountType type) {
    if (fullList == null) {
      return false;
    }
    boolean any = false;
    for (Account acct : fullList.getFullAccountList()) {
      if (acct.getAccountType() == type) {
        if (!includedAccounts.contains(acct.getUUID())) {
          return false;
        }
        any = true;
      }
    }
    return any;
  }

  /** The IDs of every chosen account (whole types given as their accounts when the list is known). */
  public Collection<String> getAllIncluded() {
    if (fullList == null) {
      return getAllIncludedCollapsed();
    }
    List<String> ids = new ArrayList<>();
    for (Account acct : fullList.getFullAccountList()) {
      if (filter(acct)) {
        ids.add(acct.getUUID());
      }
    }
    return ids;
  }

  /** Chooses the accounts and types that the stored IDs name (see getAllIncludedCollapsed). */
  public void addIncludedAccounts(AccountBook book, String[] ids) {
    if (ids == null) {
      return;
    }
    for (String id : ids) {
      id = id == null ? "" : id.trim();
      if (id.isEmpty()) {
        continue;
      }
      if (isAccountNumOrTypeHack(id) && id.startsWith("-")) {
        Account.AccountType type = Account.AccountType.typeForCode(-Integer.parseInt(id));
        if (type != null) {
          includeAllOfType(type);
        }
        continue;
      }
      Account acct = book == null ? null : book.getAccountByUUIDOrLegacyNumber(id);
      if (acct != null) {
        include(acct);
      }
    }
  }

  /** Whether a stored ID is a number: a legacy account number, or a negated type code. */
  public static boolean isAccountNumOrTypeHack(String id) {
    if (id == null || id.isEmpty()) {
      return false;
    }
    int start = id.charAt(0) == '-' ? 1 : 0;
    if (start == id.length()) {
      return false;
    }
    for (int i = start; i < id.length(); i++) {
      if (!Character.isDigit(id.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return String.join(",", getAllIncludedCollapsed());
  }
}
