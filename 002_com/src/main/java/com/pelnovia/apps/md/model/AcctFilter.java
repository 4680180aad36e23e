package com.pelnovia.apps.md.model;

/**
 * Filter for displaying accounts in GUI lists.
 *
 */

public interface AcctFilter {


  // Make sure that when we add new account types, that we keep all of these up to date

  public static AcctFilter NON_CATEGORY_FILTER = new AcctFilter() {
    // Category accounts are the type codes 6000 and 7000; everything else passes this filter.
    public String format(Account acct) {
      return acct.getFullAccountName();
    }

    public boolean matches(Account acct) {
      switch (acct.getAccountType()) {
        // category account types
        case 6000:
        case 7000:
          return false;
        default:
          return true;
      }
    }
  };

  public static AcctFilter CATEGORY_FILTER = new AcctFilter() {
    public String format(Account acct) {
      return acct.getFullAccountName();
    }

    public boolean matches(Account acct) {
      switch (acct.getAccountType()) {
        // category account types
        case 6000:
        case 7000:
          return true;
        default:
          return false;
      }
    }
  };

  public static AcctFilter ALL_ACCOUNTS_FILTER = new AcctFilter() {
    public String format(Account acct) {
      return acct.getFullAccountName();
    }

    public boolean matches(Account acct) {
      return true;
    }
  };

  public static AcctFilter CATEGORY_CHOICE_FILTER = new AcctFilter() {
    public String format(Account acct) {
      return acct.getFullAccountName();
    }

    public boolean matches(Account acct) {
      if (acct == null) return false;
      switch (acct.getAccountType()) {
        // account types that cannot be chosen as a category
        case 0:
        case 4000:
          return false;
        default:
          return true;
      }
    }
  };

  public static AcctFilter ACTIVE_CATEGORY_CHOICE_FILTER = new AcctFilter() {
    public String format(Account acct) {
      return acct.getFullAccountName();
    }

    public boolean matches(Account acct) {
      if (acct == null) return false;
      // An account is rejected if it or any of its parents is inactive.
      if (acct.getAccountOrParentIsInactive()) return false;
      switch (acct.getAccountType()) {
        // account types that cannot be chosen as a category
        case 0:
        case 4000:
          return false;
        default:
          return true;
      }
    }
  };

  public boolean matches(Account acct);
  
  public String format(Account acct);
}
