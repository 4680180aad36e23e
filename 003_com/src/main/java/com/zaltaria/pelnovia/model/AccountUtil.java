package com.zaltaria.pelnovia.model;

import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods related to Account objects.
 */
public abstract class AccountUtil {

  // sort Transactions according to various commonly-used sort criteria
  public static final int DATE                  = 0;
  public static final int DATE_ENTERED          = 1;
  public static final int DESCRIPTION           = 2;
  public static final int AMOUNT                = 3;
  public static final int STATUS_THEN_DATE      = 4;
  public static final int ACCOUNT               = 5;
  public static final int DATE_THEN_STATUS      = 6;
  public static final int DATE_THEN_AMOUNT      = 7;
  public static final int DATE_THEN_CHECKNUM    = 8;
  public static final int CHECKNUM              = 9;
  public static final int ACTION                = 10;
  public static final int CHECKNUM_INT          = 11;
  public static final int STATUS_THEN_CKNUM     = 12;
  public static final int CATEGORY              = 13;
  public static final int NOT_CATEGORY          = 14;
  public static final int TAXDATE_THEN_CHECKNUM = 15;
  public static final int CHECKNUM_PARENT       = 16;
  public static final int ACCOUNT_NAME          = 17;
  public static final int CATEGORY_NAME         = 18;
  
  public static final Comparator<Account> ACCOUNT_NAME_COMPARATOR = new Comparator<Account>() { public int compare(Account lhs, Account rhs) { return compareAccountNames(lhs, rhs); } };

  /**
   * Compares two Accounts by the names of the accounts along their parent
   * chains, starting at the top level.
   * 
   * This implementation falls back to using UUIDs when two accounts
   * use the same name.
   */ 
  public static final int compareAccountNames(Account a1, Account a2) {

    if (a1==null && a2==null)
      return 0;
    if (a1 == null)
      return -1;
    if (a2 == null)
      return 1;
    
    // Walks the ancestor chains from the top level downward. At depth i each side yields its
    // ancestor at that depth, or null once its chain has ended.
    int a1depth = a1.getDepth();
    int a2depth = a2.getDepth();
    for (int i=0, len = Math.max(a1depth, a2depth)+1; i<len; i++) {
      Account parent1 = a1.getParentAtDepth(i);
      Account parent2 = a2.getParentAtDepth(i);
      // An account whose chain ends first is an ancestor of the other side, so a parent sorts
      // before its own sub accounts.
      if (parent1==null && parent2==null)
        return 0;
      else if (parent1==null)
        return -1;
      else if (parent2==null)
        return 1;
      else if (parent1 == parent2)
        continue;
      else {
        int nameComparison = parent1.getAccountName().compareTo(parent2.getAccountName());
        if (nameComparison != 0)
          return nameComparison;
        
        // make sure the account names are unique so equality works properly
        int uuidComparison = parent1.getUUID().compareTo(parent2.getUUID());
        if (uuidComparison != 0)
          return uuidComparison;
      }
    }
    
    // Reached only when both chains hold the same accounts at every depth.
    return 0;
  }
  
  /**
   * Compares two Accounts along their parent chains, starting at the top level.
   * At the first level where the accounts differ they are ordered by account
   * type, then by name, then by UUID.  A parent sorts before its sub accounts.
   */
  public static final int compareAccountsByHierarchy(Account a1, Account a2) {
    return compareAccountsByHierarchy(a1, a2, false);
  }

  /** As above; with ignoreCase the names are compared without regard to case. */
  static final int compareAccountsByHierarchy(Account a1, Account a2, boolean ignoreCase) {
    if (a1==null && a2==null)
      return 0;
    if (a1 == null)
      return -1;
    if (a2 == null)
      return 1;

    int a1depth = a1.getDepth();
    int a2depth = a2.getDepth();
    for (int i=0, len = Math.max(a1depth, a2depth)+1; i<len; i++) {
      Account parent1 = a1.getParentAtDepth(i);
      Account parent2 = a2.getParentAtDepth(i);
      if (parent1==null && parent2==null)
        return 0;
      else if (parent1==null)
        return -1;
      else if (parent2==null)
        return 1;
      else if (parent1 == parent2)
        continue;
      else {
        // Account type is compared before name, so at the level where the chains diverge, accounts
        // group by the declaration order of AccountType.
        int typeComparison = parent1.getAccountType().compareTo(parent2.getAccountType());
        if (typeComparison != 0)
          return typeComparison;

        // compare by name
        int nameComparison = ignoreCase ? parent1.getAccountName().compareToIgnoreCase(parent2.getAccountName())
          : parent1.getAccountName().compareTo(parent2.getAccountName());
        if (nameComparison != 0)
          return nameComparison;

        // make sure the account names are unique so equality works properly
        int uuidComparison = parent1.getUUID().compareTo(parent2.getUUID());
        if (uuidComparison != 0)
          return uuidComparison;
      }
    }

    return 0;
  }

  public static final Comparator<Account> ACCOUNT_TYPE_NAME_COMPARATOR = (lhs, rhs) -> compareAccountsByHierarchy(lhs, rhs);
  public static final Comparator<Account> ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR = (lhs, rhs) -> compareAccountsByHierarchy(lhs, rhs, true);

  private static final Comparator<Txn> DATE_COMPARATOR = (o1, o2) -> o1.getDateInt() - o2.getDateInt();

  // final tie breaker: hash codes, then the position of the splits within their parents
  private static final Comparator<Txn> LAST_RESORT_COMPARATOR = (t1, t2) -> {
    if (t1 == t2)
      return 0;
    int val = t1.hashCode() - t2.hashCode();
    if (val != 0)
      return val;
    // Two splits with equal hash codes are ordered by their index within their own parent
    // transactions. A split sorts before a non-split.
    if (t1 instanceof SplitTxn && t2 instanceof SplitTxn)
      return t1.getParentTxn().indexOfSplit((SplitTxn) t1) - t2.getParentTxn().indexOfSplit((SplitTxn) t2);
    if (t1 instanceof SplitTxn)
      return -1;
    return 1;
  };

  public static final Comparator<Txn> DATE_ENTERED_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn t1, Txn t2) {
      long dt1 = t1.getDateEntered();
      long dt2 = t2.getDateEntered();
      if (dt1 < dt2)
        return -1;
      if (dt1 > dt2)
        return 1;
      return LAST_RESORT_COMPARATOR.compare(t1, t2);
    }
  };

  public static final Comparator<Txn> AMOUNT_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn t1, Txn t2) {
      // Subtracting t1 from t2 puts larger values first. For example, values 500 and 200 give 200
      // - 500 = -300, so 500 sorts ahead of 200.
      long amCmp = t2.getValue() - t1.getValue();
      return (amCmp == 0) ? DATE_ENTERED_COMPARATOR.compare(t1, t2) : (int) amCmp;
    }
  };

  public static final Comparator<Txn> DATE_THEN_AMOUNT_COMPARATOR = new Comparator<Txn>() {
    public int compare(Txn o1, Txn o2) {
      int dtCmp = DATE_COMPARATOR.compare(o1, o2);
      return (dtCmp == 0) ? AMOUNT_COMPARATOR.compare(o1, o2) : dtCmp;
    }
  };

  public static final Comparator<Txn> TXN_CATEGORY_THEN_DATE_ENTERED = new Comparator<Txn>() {
    public int compare(Txn t1, Txn t2) {
      int acCmp = compCategoryOrAccount(t1, t2);
      return (acCmp == 0) ? compDateEntered(t1, t2) : acCmp;
    }
  };

  public static final Comparator<Txn> TXN_DATE_THEN_CHECKNUM = new Comparator<Txn>() {
    public int compare(Txn t1, Txn t2) {
      int dtCmp = compDateCheckNum(t1, t2, false);
      return (dtCmp != 0) ? dtCmp : compDateEntered(t1, t2);
    }
  };

  public static final Comparator<Txn> TXN_TAXDATE_THEN_CHECKNUM = new Comparator<Txn>() {
    public int compare(Txn t1, Txn t2) {
      int dtCmp = compDateCheckNum(t1, t2, true);
      return (dtCmp != 0) ? dtCmp : compDateEntered(t1, t2);
    }
  };

  public static final Comparator<Txn> TXN_DESCRIPTION = new Comparator<Txn>() {
    public int compare(Txn t1, Txn t2) {
      return compDescriptionDateEntered(t1, t2);
    }
  };

  /**
   * starting at the Account passed in, find the first Account for which the
   * passed-in search returns true.  If none are found, return null.
   */
  public static Account firstMatchForSearch(Account rootAccount, AcctFilter search) {
    AccountIterator iter = new AccountIterator(rootAccount);
    while (iter.hasNext()) {
      Account acct = iter.next();
      if (search.matches(acct))
        return acct;
    }
    return null;
  }
  
  /**
   * starting at the Account passed in, find all Accounts for which the
   * passed-in AcctFilter returns true.  if none are found, return an
   * empty list.
   *
   * @deprecated Use {@link #allMatchesForSearch(AccountBook acctBook, AcctFilter acctFilter)} instead.
   */
  @Deprecated
  public static List<Account> allMatchesForSearch(Account rootAccount, AcctFilter search) {
    ArrayList<Account> accts = new ArrayList<Account>();
    AccountIterator iter = new AccountIterator(rootAccount);
    while (iter.hasNext()) {
      Account acct = iter.next();
      if (search.matches(acct))
        accts.add(acct);
    }
    return accts;
  }

  /** The first account of the book for which the filter matches, or null. */
  public static Account firstMatchForSearch(AccountBook acctBook, AcctFilter search) {
    return firstMatchForSearch(acctBook.getRootAccount(), search);
  }

  /**
   * Search the AccountBook for all accounts matching the given
   * AcctFilter and return them in a List.  Returns an empty List
   * if no Accounts match.
   */
  public static List<Account> allMatchesForSearch(AccountBook acctBook, AcctFilter acctFilter) {
    ArrayList<Account> accts = new ArrayList<Account>();
    AccountIterator iter = new AccountIterator(acctBook);
    while (iter.hasNext()) {
      Account acct = iter.next();
      if (acctFilter.matches(acct))
        accts.add(acct);
    }
    return accts;
  }

  /**
   * Find the Account beneath rootAccount with the given accountUUID.  Returns null
   * if no such Account can be found.
   */
  public static Account findAccountWithID(Account root, final String accountUUID) {
    // A null UUID never matches, so the search is skipped.
    if (accountUUID == null)
      return null;
    return firstMatchForSearch(root, new AcctFilter() {
      public boolean matches(Account acct) {
        return acct.getUUID().equals(accountUUID); 
      }
      public String format(Account acct) {
        return null; 
      }
    });
  }
  
  /**
   * return an AcctFilter that returns true on any Account with the passed-in type.
   */
  public static AcctFilter getFilterForType(final Account.AccountType type) {
    return new AcctFilter() {
      public boolean matches(Account acct) {
        return acct.getAccountType() == type;
      }
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    };
  }

  /**
   * Return an appropriate category for the given Account, either from the account's 
   * defaults or, if that has not been set, the first expense (or else income) 
   * category of the root account.  If there is none, a new expense category is created.
   */
  public static final Account getDefaultCategoryForAcct(Account acct) {
    // An explicit default on the account always wins. Otherwise only the root's direct children
    // are searched, with expense categories preferred over income.
    Account cat = acct.getDefaultCategory();
    if(null != cat)
      return cat;

    Account root = acct.getBook().getRootAccountNullable();
    // Without a root there is nowhere to search or create a category.
    if(null == root) {
      return null;
    }
    Account subAcct = null;
    for(int i = 0; i < root.getSubAccountCount(); i++) {
        subAcct = root.getSubAccount(i);
        if(subAcct.getAccountType().equals(AccountType.EXPENSE)) {
          return subAcct;
        }
    }
    for(int i = 0; i < root.getSubAccountCount(); i++) {
      subAcct = root.getSubAccount(i);
      if(subAcct.getAccountType().equals(AccountType.INCOME)) {
        return subAcct;
      }
    }
    // A new expense category is created under the root and synced, so each call that finds no
    // expense or income child adds one more account.
    cat = Account.makeAccount(root.getBook(), AccountType.EXPENSE, root);
    cat.syncItem();
    return cat;
  }

  /**
   * Return an appropriate transfer default for the given account, 
   * either from the account's defaults or, if that has not been set, the first 
   * other bank account, credit card account or other account of the root account.
   */
  public static final Account getDefaultTransferAcct(Account acct) {
    Account cat = acct.getDefaultTransferAccount();
    if(null != cat)
      return cat;

    // Only the root's direct children are considered, and the account itself is always skipped.
    // The preference order is bank, then credit card, then any other account.
    Account root = acct.getRootAccount();

    // first run through looking for a bank account
    for(Account subAcct: root.getSubAccounts()) {
      if(subAcct == acct) {
        continue;
      }
      if(subAcct.getAccountType() == AccountType.BANK) {
        return subAcct;
      }
    }
    
    // next run through looking for a credit card account
    for(Account subAcct: root.getSubAccounts()) {
      if(subAcct == acct) {
        continue;
      }
      if(subAcct.getAccountType() == AccountType.CREDIT_CARD) {
        return subAcct;
      }
    }

    // ok, what ever other account we can find
    for(Account subAcct: root.getSubAccounts()) {
      if(subAcct == acct) {
        continue;
      }
      return subAcct;
    }
    
    // create a new expense account if we can't find anything else
    cat = Account.makeAccount(root.getBook(), AccountType.EXPENSE, root);
    cat.syncItem();
    return cat;
  }

  /**
   * account iterator (depth-first), starting from the account passed 
   * in.  returns all accounts at this level and below.
   */
  public static Iterator<Account> getAccountIterator(Account account) {
    return new AccountIterator(account);
  }
  
  /**
   * Iterate over all accounts in the AccountBook
   */
  public static Iterator<Account> getAccountIterator(AccountBook acctBook) {
    return new AccountIterator(acctBook);
  }
  
  /**
   * Sums the balance values for all accounts matching the given filter
   */
  public static HashMap<CurrencyType,Long> sumBalancesByCurrency(AccountBook acctBook, AcctFilter accountFilter) {
    // Totals are kept per currency because balances in different currencies are never converted or
    // mixed. No matching accounts gives an empty map.
    HashMap<CurrencyType,Long> totals = new HashMap<CurrencyType,Long>();
    List<Account> accounts = allMatchesForSearch(acctBook.getRootAccount(), accountFilter);
    for(Account acct: accounts) {
      CurrencyType curr = acct.getCurrencyType();
      Long total = totals.get(curr);
      long val = total==null ? 0 : total.longValue();
      val += acct.getBalance();
      total = val;
      totals.put(curr, total);
    }
    return totals;
  }
  
  /**
   * Are these two accounts compatible for syncing?
   */
  public static boolean isCompatibleWith(OnlineAccountInfo olAcct, Account acct) {
    
    // Null on either side means incompatible. Account types not listed below are never compatible.
    if(olAcct==null || acct==null)
      return false;
    
    AccountType type = acct.getAccountType();
    switch(type) {
      case BANK:
      case ASSET:
      case LIABILITY:
        return !olAcct.isInvestmentAccount();
      case CREDIT_CARD: // can sync a CC account to a CC, a billpay account, or a bank account
        return (olAcct.isCCAccount() || 
        		olAcct.isBillpayAccount() ||  
                olAcct.isBankAccount());
      case INVESTMENT:
        return olAcct.isInvestmentAccount() || olAcct.isBankAccount();
      default:
        return false;
    }
  }
  
  /**
   * insert the transaction at its sorted position, searching from the end
   * of the set.
   * 
   * return the position of the transaction after the insertion.
   */
  public static int insertSortedTransaction(TxnSet transactions, AbstractTxn t, int sortedBy) 
  {
    // Scans from the end so that appending a transaction that sorts last costs one comparison.
    // Using "<= 0" places the new transaction after any equal entries, which keeps insertion order
    // among ties.
    for (int i=transactions.getSize()-1; i>=0; i--) {
      AbstractTxn compTxn = transactions.getTxnAt(i);
      int c = 0;
      switch (sortedBy) {
      case DATE:
        c = compDateDateEntered(compTxn, t);
        if (c <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case DATE_ENTERED:
        c = compDateEntered(compTxn, t);
        if (c <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case STATUS_THEN_DATE:
      // Any sortedBy value without its own case, including ACCOUNT_NAME, CATEGORY_NAME and
      // NOT_CATEGORY, is treated as STATUS_THEN_DATE.
      default:
        c = compStatus(compTxn, t);
        if (c <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case DATE_THEN_STATUS:
        c = compDateThenStatus(compTxn, t);
        if (c <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case DATE_THEN_AMOUNT:
        if (compDateThenAmount(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case AMOUNT:
        if (compAmount(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case DESCRIPTION:
        if (compDescriptionDateEntered(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case CATEGORY:
        if (compCategoryDateEntered(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case STATUS_THEN_CKNUM:
        if (compStatusChecknum(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case DATE_THEN_CHECKNUM:
        if (compDateCheckNum(compTxn, t, false) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case TAXDATE_THEN_CHECKNUM:
        if (compDateCheckNum(compTxn, t, true) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case CHECKNUM:
        if (compCheckNumId(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case CHECKNUM_INT:
        if (compCheckIntId(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case CHECKNUM_PARENT:
        if (compCheckNumParent(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      case ACCOUNT:
        if (compAccountDateEntered(compTxn, t) <= 0) { transactions.insertTxnAt(t, i+1); return i+1; }
        break;
        
      }
    }
    // Reached when the set is empty or every existing transaction sorts after t.
    transactions.insertTxnAt(t, 0);
    return 0;
  }

  /**
   * insert the transaction at its sorted position, searching from the end
   * of the set.
   * 
   * return the position of the transaction after the insertion.
   */
  public static int insertSortedTransaction(final TxnSet transactions, AbstractTxn t, TxnSortOrder sortedBy) {
    // Same rule as the int-based overload: search from the end and insert after equal entries.
    for (int i=transactions.getSize()-1; i>=0; i--) {
      AbstractTxn compTxn = transactions.getTxnAt(i);
      if (sortedBy.compare(compTxn, t) <= 0) {
        transactions.insertTxnAt(t, i+1);
        return i+1;
      }
    }
    transactions.insertTxnAt(t, 0);
    return 0;
  }
    
  public static long compAmount(Txn t1, Txn t2) {
    // Descending by value, as in AMOUNT_COMPARATOR. A tie falls through to entry order.
    long amCmp = t2.getValue() - t1.getValue();
    if (amCmp == 0)
      amCmp = compDateEntered(t1, t2);
    return amCmp;
  }
  public static long compDateThenAmount(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1, t2);
    long amCmp = (int) ((dtCmp == 0) ? compAmount(t1, t2) : dtCmp);
    return amCmp;
  }
  
  public static long compDateThenAmountTxn(Txn t1, Txn t2) {
    int dtCmp = compDate(t1, t2);
    long amCmp = (int) ((dtCmp == 0) ? compAmount(t1, t2) : dtCmp);
    return amCmp;
  }
  
  public static int compDateThenStatus(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1, t2);
    return (dtCmp == 0) ? compStatus(t1, t2) : dtCmp;
  }
  
  public static int compStatus(AbstractTxn t1, AbstractTxn t2) {
    int stCmp = t1.getStatus() - t2.getStatus();
    if (stCmp == 0)
      stCmp = compDateDateEntered(t1, t2);
    return stCmp;
  }
  
  public static int compStatusChecknum(AbstractTxn t1, AbstractTxn t2) {
    int stCmp = t1.getStatus() - t2.getStatus();
    if (stCmp == 0)
      stCmp = compCheckNumId(t1, t2);
    return stCmp;
  }
  
  public static int compDescriptionDateEntered(Txn t1, Txn t2) {
    int dsCmp = compDescription(t1, t2);
    if (dsCmp == 0)
      dsCmp = compDateEntered(t1, t2);
    return dsCmp;
  }
  
  public static int compDescriptionDate(AbstractTxn t1, AbstractTxn t2) {
    int dsCmp = compDescription(t1, t2);
    if (dsCmp == 0)
      dsCmp = compDateDateEntered(t1, t2);
    return dsCmp;
  }

  public static int compDescription(Txn t1, Txn t2) {
    // A blank description falls back to the parent transaction's description, so split rows sort
    // by the text shown for the whole transaction.
    String t1Description = t1.getDescription();
    if (StringUtils.isBlank(t1Description))
      t1Description = t1.getParentTxn().getDescription();
    String t2Description = t2.getDescription();
    if (StringUtils.isBlank(t2Description))
      t2Description = t2.getParentTxn().getDescription();
    // The comparison ignores case.
    return t1Description.compareToIgnoreCase(t2Description);
  }

  /**
   * Orders investment txns by their category (the fee's category when forFees, else the income or
   * expense category), then by date or tax date and check number.
   */
  public static Comparator<Txn> getInvestmentCategoryComparator(final boolean forFees, final boolean useTaxDate) {
    return (t1, t2) -> {
      int catCmp = compareAccountsByHierarchy(investmentCategory(t1, forFees), investmentCategory(t2, forFees));
      return catCmp != 0 ? catCmp : compDateCheckNum(t1, t2, useTaxDate);
    };
  }

  private static Account investmentCategory(Txn txn, boolean forFees) {
    ParentTxn ptxn = txn.getParentTxn();
    SplitTxn split = forFees ? TxnUtil.getCommissionPart(ptxn) : TxnUtil.getExpensePart(ptxn);
    if (split == null && !forFees) split = TxnUtil.getIncomePart(ptxn);
    return split == null ? null : split.getAccount();
  }

  /** The filter, leaving out the accounts that are inactive or under an inactive parent. */
  public static AcctFilter getFilterExcludingInactiveAccounts(final AcctFilter filter) {
    return new AcctFilter() {
      public boolean matches(Account acct) {
        return filter.matches(acct) && !acct.getAccountOrParentIsInactive();
      }
      public String format(Account acct) {
        return filter.format(acct);
      }
    };
  }

  public static int compDateCheckNum(Txn t1, Txn t2, boolean useTaxDate) {
    int dtCmp = useTaxDate ? compTaxDate(t1,t2) : compDate(t1, t2);
    return (dtCmp == 0) ? compCheckNumAmt(t1, t2) : dtCmp;
  }
  
  public static int compDate(Txn t1, Txn t2) {
    return t1.getDateInt() - t2.getDateInt();
  }

  public static int compTaxDate(Txn t1, Txn t2) {
    return t1.getTaxDateInt() - t2.getTaxDateInt();
  }

  public static int compDateDateEntered(Txn t1, Txn t2) {
    int dtCmp = compDate(t1, t2);
    if (dtCmp == 0)
      return compDateEntered(t1, t2);
    else return dtCmp;
  }

  public static int compAccountDateEntered(Txn t1, Txn t2) {
    // A transaction with no other side, or with several, yields null. Null sorts before every real
    // account.
    Account t1Account = (t1.getOtherTxnCount() == 1) ? t1.getOtherTxn(0).getAccount() : null;
    Account t2Account = (t2.getOtherTxnCount() == 1) ? t2.getOtherTxn(0).getAccount() : null;
    int accountComp = compareAccountsByHierarchy(t1Account, t2Account);
    if (accountComp != 0)
      return accountComp;
    return compDateEntered(t1, t2);
  }

  public static int compCategoryDateEntered(Txn t1, Txn t2) {
    // Compares the transactions' own accounts, not the account on the other side.
    int catComp = compareAccountNames(t1.getAccount(), t2.getAccount());
    if (catComp != 0)
      return catComp;
    return compDateEntered(t1, t2);
  }

  public static int compCategoryOrAccount(Txn t1, Txn t2) {
    Account t1Acct = t1.getOtherTxnCount() == 1 ? t1.getOtherTxn(0).getAccount() : null;
    Account t2Acct = t2.getOtherTxnCount() == 1 ? t2.getOtherTxn(0).getAccount() : null;
    return compareAccountNames(t1Acct, t2Acct);
  }

  /**
   * Returns the side of the transaction that is neither an expense nor an income account, or null
   * if both sides are categories. For a parent with exactly one other side, its own account is
   * preferred. For a split, the flip side's account is preferred over the split's own.
   */
  public static Account getNonCategoryFromTxn(Txn txn) {
    if (txn.getOtherTxnCount() != 1) {
      // there is not exactly one other side to this transaction, just use
      // the account if it isn't an expense or income category
      if (txn.getAccount().getAccountType() != AccountType.EXPENSE &&
          txn.getAccount().getAccountType() != AccountType.INCOME)
          return txn.getAccount();

    } else if (!(txn instanceof SplitTxn)) {
      // a parent, or the flipped view of a split, which stands on the parent's account
      if (txn.getAccount().getAccountType() != AccountType.EXPENSE &&
          txn.getAccount().getAccountType() != AccountType.INCOME)
          return txn.getAccount();
      if (txn.getOtherTxn(0).getAccount().getAccountType() != AccountType.EXPENSE &&
          txn.getOtherTxn(0).getAccount().getAccountType() != AccountType.INCOME)
          return txn.getOtherTxn(0).getAccount();

    } else {
      SplitTxn split = (SplitTxn) txn;
      // we're in a split transaction row.  find the other transaction record.
      Txn flipTxn = split.getFlipSide();
      if (flipTxn.getAccount().getAccountType() != AccountType.EXPENSE &&
          flipTxn.getAccount().getAccountType() != AccountType.INCOME)
          return flipTxn.getAccount();
      if (split.getAccount().getAccountType() != AccountType.EXPENSE &&
          split.getAccount().getAccountType() != AccountType.INCOME)
          return split.getAccount();
    }

    return null;
  }

  /**
   * an ordering on the way the transactions are entered.  if the entry dates
   * are the same, compare on the hash codes of the transactions
   */
  public static final int compDateEntered(Txn t1, Txn t2) {
    // The long difference is reduced to -1 or 1 rather than cast. A cast to int could drop the
    // high bits and flip the sign.
    long diff = t1.getDateEntered() - t2.getDateEntered();
    if (diff != 0)
      return (diff < 0) ? -1 : 1;
    else
      return compLastResort(t1, t2);
  }
  
  /**
   * Unlike LAST_RESORT_COMPARATOR, equal hash codes here return 0 even for different objects.
   */
  private static final int compLastResort(Txn t1, Txn t2) {
    if (t1 == t2)
      return 0;
    
    int h1 = t1.hashCode();
    int h2 = t2.hashCode();
    if (h1 == h2)
      return 0;
    return (h1 < h2) ? -1 : 1;
  }
  
  public static int compCheckNumBoth(AbstractTxn t1, AbstractTxn t2) {
    return compCheckNumBoth(t1, t2, false);
  }
  
  public static int compCheckNumBoth(Txn t1, Txn t2, boolean forceUseParent) {
    String chkNum1 = (forceUseParent) ? t1.getParentTxn().getCheckNumber() : t1.getCheckNumber();
    String chkNum2 = (forceUseParent) ? t2.getParentTxn().getCheckNumber() : t2.getCheckNumber();
    boolean t1Blank = StringUtils.isBlank(chkNum1);
    boolean t2Blank = StringUtils.isBlank(chkNum2);
    
    // A blank check number sorts before any non-blank one. Two blanks compare equal.
    if (t1Blank && !t2Blank) {
      return -1;
    } else if (!t1Blank && t2Blank) {
      return 1;
    } else if (t1Blank && t2Blank) {
      return 0;
    }
    
    boolean t1IsNumeric = StringUtils.isAllNumber(chkNum1);
    boolean t2IsNumeric = StringUtils.isAllNumber(chkNum2);
    int cmp = 0;
    
    // If either string cannot be parsed as an int, the exception is swallowed and cmp stays 0, so
    // the two compare as equal.
    if (t1IsNumeric && t2IsNumeric) {
      // compare numerically; numbers that can't be parsed compare as equal
      try {
        cmp = Integer.parseInt(chkNum1) - Integer.parseInt(chkNum2);
      } catch (Exception e) {
      }
    } else if (t1IsNumeric) {
      cmp = 1; // numeric > non-numeric
    } else if (t2IsNumeric) {
      cmp = -1; // non-numeric < numeric
    } else {
      // Neither value is numeric, so they are compared as plain, case-sensitive strings.
      cmp = chkNum1.compareTo(chkNum2);
    }
    return cmp;
  }
  
  public static int compCheckNumId(AbstractTxn t1, AbstractTxn t2) {
    int cmp = compCheckNumBoth(t1, t2, false);
    if (cmp != 0)
      return cmp;
    return compDateDateEntered(t1, t2);
  }

  public static int compCheckNumParent(Txn t1, Txn t2) {
    int cmp = compCheckNumBoth(t1, t2, true);
    if (cmp != 0)
      return cmp;
    return compDateDateEntered(t1, t2);
  }
  
  public static int compCheckNumAmt(Txn t1, Txn t2) {
    int cmp = compCheckNumBoth(t1, t2, false);
    if (cmp != 0)
      return cmp;
    long cmp2 = compAmount(t1, t2);
    // Reduces the long amount comparison to -1, 0 or 1 so the int result keeps its sign.
    return (cmp2 < 0) ? -1 : ((cmp2 > 0) ? 1 : 0);
  }
      
  public final static int compCheckIntId(AbstractTxn t1, AbstractTxn t2) {
    int cmp = t1.getCheckNumAsInt() - t2.getCheckNumAsInt();
    return (cmp == 0) ? compDateDateEntered(t1, t2) : cmp;
  }
  
  /**
   * Check whether the txn is in sorted position at the given index, comparing
   * it with its previous and next neighbours.
   */
  public static boolean isTransactionSorted(int index, AbstractTxn t, final TxnSet transactions, TxnSortOrder sortedBy) {
    boolean isSorted = true;
    
    // check the previous element
    if (index > 0) {
      AbstractTxn prev = transactions.getTxnAt(index-1);
      if (sortedBy.compare(prev, t) > 0)
        return false;
    }
    
    // check the next one
    if (index < transactions.getSize()-1) {
      AbstractTxn next = transactions.getTxnAt(index+1);
      return (sortedBy.compare(next, t) >= 0);
    }
    
    return isSorted;
  }

  // check if it's appropriate to insert the Txn at a particular index at the
  // sort position of a TxnList.  does not actually do any insertion work.
  public static boolean isTransactionSorted(int index, AbstractTxn t, TxnSet transactions, int sortedBy) {
    boolean isSorted = true;
    
    // need to check the previous and the next elements to make sure it's OK
    // check the previous element
    if (index > 0) {
      AbstractTxn prev = transactions.getTxnAt(index-1);
      long c = 0;
      switch (sortedBy) 
      {
        case DATE: c = compDateDateEntered(prev, t); break;
        case DATE_ENTERED: c = compDateEntered(prev, t); break;
        // Unknown sortedBy values fall back to the status comparison, matching the insert method.
        case STATUS_THEN_DATE: default: c = compStatus(prev, t); break;
        case CHECKNUM: c = compCheckNumId(prev, t); break;
        case CHECKNUM_INT: c = compCheckIntId(prev, t); break;
        case CHECKNUM_PARENT: c = compCheckNumParent(prev, t); break;
        case DESCRIPTION: c = compDescriptionDateEntered(prev, t); break;
        case STATUS_THEN_CKNUM: c = compStatusChecknum(prev, t); break;
        case DATE_THEN_STATUS: c = compDateThenStatus(prev, t); break;
        case DATE_THEN_CHECKNUM: c = compDateCheckNum(prev, t, false); break;
        case DATE_THEN_AMOUNT: c = compDateThenAmount(prev, t); break;
        case TAXDATE_THEN_CHECKNUM: c = compDateCheckNum(prev, t, true); break;
        case AMOUNT: c = compAmount(prev, t); break;
        case ACCOUNT: c = compAccountDateEntered(prev, t); break;
        case CATEGORY: c = compCategoryDateEntered(prev, t); break;
      }
      if (c >  0) 
        return false;
    }
        
    // check the next one
    if (index < transactions.getSize()-1) {
      AbstractTxn next = transactions.getTxnAt(index + 1);
      long c = 0;
      switch (sortedBy) 
      {
        case DATE: c = AccountUtil.compDateDateEntered(next, t); break;
        case DATE_ENTERED: c = AccountUtil.compDateEntered(next, t); break;
        case STATUS_THEN_DATE: default: c = AccountUtil.compStatus(next, t); break;
        case CHECKNUM: c = AccountUtil.compCheckNumId(next, t); break;
        case CHECKNUM_INT: c = AccountUtil.compCheckIntId(next, t); break;
        case CHECKNUM_PARENT: c = AccountUtil.compCheckNumParent(next, t); break;
        case DESCRIPTION: c = AccountUtil.compDescriptionDateEntered(next, t); break;
        case STATUS_THEN_CKNUM: c = AccountUtil.compStatusChecknum(next, t); break;
        case DATE_THEN_STATUS: c = AccountUtil.compDateThenStatus(next, t); break;
        case DATE_THEN_CHECKNUM: c = AccountUtil.compDateCheckNum(next, t, false); break;
        case DATE_THEN_AMOUNT: c = AccountUtil.compDateThenAmount(next, t); break;
        case TAXDATE_THEN_CHECKNUM: c = compDateCheckNum(next, t, true); break;
        case AMOUNT: c = AccountUtil.compAmount(next, t); break;
        case ACCOUNT: c = AccountUtil.compAccountDateEntered(next, t); break;
        case CATEGORY: c = AccountUtil.compCategoryDateEntered(next, t); break;
      }
      if (c < 0) 
        return false;
    }
    
    return isSorted;
  }
  
  public static void sortTransactions(TxnSet transactions, int sortField) {
    transactions.sortByField(sortField);
  }
  
  /**
   * get the account's balance at a date, using the transactions on and before the passed-in date.
   * this method depends on the transactions set associated to the account.
   * @param book the account book from which account is associated
   * @param account the account for which a balance is requested
   * @param asofDate a date int for which to compute the balance
   * @return the account's balance at the passed-in date
   */
  public static long getBalanceAsOfDate(AccountBook book, Account account, int asofDate) {
    // Dates with no balance come back as 0 here, not Long.MIN_VALUE.
    long[] balances = getBalancesAsOfDates(book, account, new int[] { asofDate }, true);
    return balances[0];
  }
  
  public static long getBalanceAsOfDate(AccountBook book, Account account, int asofDate, boolean outOfDateAsZero) {
    long[] balances = getBalancesAsOfDates(book, account, new int[] { asofDate }, outOfDateAsZero);
    return balances[0];
  }
  
  /**
   * get the account's balance at multiple dates, using the transactions on and before the passed-in dates.
   * this method depends on the transactions set associated to the account.
   * @param book the account book from which account is associated
   * @param account the account for which a balance is requested
   * @param asofDates date ints for which to compute the balances
   * @return the account's balances at the passed-in dates
   */
  public static long[] getBalancesAsOfDates(AccountBook book, Account account, int[] asofDates) {
    return getBalancesAsOfDates(book, account, asofDates, true);
  }
  
  public static long[] getBalancesAsOfDates(AccountBook book, Account account, int[] asofDates, boolean outOfDateAsZero) {
    if (asofDates == null || asofDates.length == 0)
      return new long[0];
    
    // Long.MIN_VALUE marks a date with no balance. It is skipped by every later adjustment, and it
    // is replaced by 0 at the end only when outOfDateAsZero is set.
    long[] balances = new long[asofDates.length];
    
    // If the account has a creation date that is after the requested
    // date, or no creation date at all, then use MIN_VALUE
    int creationDateInt = account.getCreationDateInt();
    // A zero creation date counts as no creation date, so every requested date starts marked.
    boolean uninitialized = (account.getCreationDate() == 0 || creationDateInt == 0);
    for (int index = 0; index < balances.length; ++index) {
      if (uninitialized || asofDates[index] < creationDateInt) {
        balances[index] = Long.MIN_VALUE;
      } else {
        balances[index] = account.getBalance();
      }
    }
    
    // get all the transactions for the account
    TxnSet acctTxns = book.getTransactionSet().getTransactionsForAccount(account);
    // With no transactions, the balance for every date already marked valid is the current
    // balance.
    if (acctTxns.getSize() == 0) {
      // no transactions, quick answer: just return the current balances
      if (outOfDateAsZero) {
        replaceOutOfDateWithZero(balances);
      }
      return balances;
    }
    
    // sort the transactions in date order first
    sortTransactions(acctTxns, DATE_THEN_AMOUNT);
    
    // dates on or after the first transaction start from the current balance
    int firstDate = acctTxns.getTxnAt(0).getDateInt();
    // A transaction dated before the creation date still makes the account's balance meaningful.
    // Dates on or after the first transaction are therefore reset to the current balance even when
    // they precede the creation date.
    for (int index = 0; index < balances.length; ++index) {
      if (balances[index] == Long.MIN_VALUE && firstDate <= asofDates[index]) {
        balances[index] = account.getBalance();
      }
    }

    // starting from the current balance, subtract the transactions dated after
    // each asofdate.  remember we have to adjust for the currency ratio at the
    // txn date, using the raw value from each transaction.
    int today = DateUtil.getStrippedDateInt();

    int lastDate = acctTxns.getLastTxn().getDateInt();

    // When no requested date is earlier than the last transaction, no transaction needs to be
    // subtracted, and only the split correction is applied.
    boolean allDatesAfterLastDate = true;
    for (int asofDate : asofDates) {
      if (asofDate < lastDate) {
        allDatesAfterLastDate = false;
        break;
      }
    }
    if (allDatesAfterLastDate) {
      // Just return the account's balance for all the dates.
      balances = getCorrectedBalances(balances, asofDates, account.getCurrencyType(), today);
      if (outOfDateAsZero) {
        replaceOutOfDateWithZero(balances);
      }
      return balances;
    }

    for (AbstractTxn txn : acctTxns) {
      int date = txn.getDateInt();

      boolean allDatesAfterTxnDate = true;
      for (int asofDate : asofDates) {
        if (date > asofDate) {
          allDatesAfterTxnDate = false;
          break;
        }
      }
      if (allDatesAfterTxnDate) {
        break;
      }

      // adjust the value for stock splits at the txn date
      long amount = account.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue());

      for (int index = 0; index < asofDates.length; ++index) {
        // Only transactions dated after the requested date are removed, rolling the current
        // balance back to that date. Marked dates are left untouched.
        if (date > asofDates[index] &&
          balances[index] != Long.MIN_VALUE) {
          balances[index] -= amount;
        }
      }
    }
    balances = getCorrectedBalances(balances, asofDates, account.getCurrencyType(), today);
    if (outOfDateAsZero) {
      replaceOutOfDateWithZero(balances);
    }
    return balances;
  }

  private static void replaceOutOfDateWithZero(long[] balances) {
    for (int index = 0; index < balances.length; ++index) {
      if (balances[index] == Long.MIN_VALUE) {
        balances[index] = 0L;
      }
    }
  }
  
  private static long[] getCorrectedBalances(long[] balances, int[] asofDates, CurrencyType currency, int today) {
    for (int index = 0; index < asofDates.length; ++index) {
      // Marked balances are skipped so the marker survives until replaceOutOfDateWithZero.
      if (balances[index] != Long.MIN_VALUE) {
        balances[index] =
          (currency.unadjustValueForSplitsInt(asofDates[index], balances[index], today));
      }
    }
    return balances;
  }

  /**
   * Recursively traverse all sub accounts and collect all items related to
   * these accounts: the transactions and reminders referring to them and the
   * accounts themselves.  Items of sub accounts are added before those of
   * their parent.
   *
   * @param acct acct whose references are collected
   */
  public static void findAllReferencesToAccount(final List<PelnoviaSyncableItem> itemsWithReferences,
                                                final Account acct)
  {
    // Sub accounts are visited first, so their items appear in the list before those of their
    // parent, and the account itself is added last.
    AccountBook book = acct.getBook();

    // first, collect the references to all subaccounts
    for (Account subacct : acct.getSubAccounts())
      findAllReferencesToAccount(itemsWithReferences, subacct);

    // second, collect all transactions referring to acct
    final TransactionSet transactionSet = book.getTransactionSet();
    transactionSet.getTransactionsForAccount(acct);
    for (AbstractTxn atxn : transactionSet.getTransactionsForAccount(acct)) {
      // The contains checks keep each item in the list only once when it refers to several
      // accounts in the tree. Each check is a linear scan of the list.
      if (!itemsWithReferences.contains(atxn))
        itemsWithReferences.add(atxn);
    }

    // third, collect all reminders referring to acct
    final ReminderSet reminderSet = book.getReminders();
    for (Reminder r : reminderSet.getAllReminders()) {
      // Only transaction reminders are inspected. A reminder is kept when its transaction belongs
      // to acct or transfers to it.
      if (r.getReminderType() == Reminder.Type.TRANSACTION) {
        ParentTxn ptxn = r.getTransaction();
        if (ptxn.getAccount() != acct && !ptxn.isTransferTo(acct)) {
          continue;
        }

        if (!itemsWithReferences.contains(r))
          itemsWithReferences.add(r);
      }
    }

    if (!itemsWithReferences.contains(acct))
      itemsWithReferences.add(acct);
  }

  /**
   * return the account on the other side of the transaction if there is
   * exactly one, otherwise null.
   */
  public static Account getCategoryFromTxn(AbstractTxn previousTxn) {
    // Null for a transaction with no other side or with more than one.
    return (previousTxn.getOtherTxnCount() == 1) ? previousTxn.getOtherTxn(0).getAccount() : null;
  }

}
