/*
 * Holds the static account and transaction helpers: orderings of accounts by hierarchical path,
 * transaction comparators keyed by the integer sort constants, and searches over account trees
 * through AccountIterator and AcctFilter. The comp* methods chain into one another. Each compares
 * one key and passes ties to the next, usually ending at date entered and then identity or hash
 * code. insertSortedTransaction and isTransactionSorted dispatch on the same sort constants, so a
 * TxnSet kept in one order can take new entries and be checked in place. Balance history is
 * rebuilt from an account's current balance by backing out later transactions. Legacy stream
 * tables are read recursively into a new account tree, and a static counter numbers the accounts
 * as they are made.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A collection of utilities involving accounts and transactions.
 */
public abstract class AccountUtil
{
    /**
     * Sort keys taken by insertSortedTransaction, isTransactionSorted and sortTransactions. In the
     * two switch statements, STATUS_THEN_DATE, ACTION, NOT_CATEGORY, ACCOUNT_NAME and
     * CATEGORY_NAME have no case of their own, so they fall through to the status ordering of
     * compStatus.
     */
    public static final int DATE = 0;
    public static final int DATE_ENTERED = 1;
    public static final int DESCRIPTION = 2;
    public static final int AMOUNT = 3;
    public static final int STATUS_THEN_DATE = 4;
    public static final int ACCOUNT = 5;
    public static final int DATE_THEN_STATUS = 6;
    public static final int DATE_THEN_AMOUNT = 7;
    public static final int DATE_THEN_CHECKNUM = 8;
    public static final int CHECKNUM = 9;
    public static final int ACTION = 10;
    public static final int CHECKNUM_INT = 11;
    public static final int STATUS_THEN_CKNUM = 12;
    public static final int CATEGORY = 13;
    public static final int NOT_CATEGORY = 14;
    public static final int TAXDATE_THEN_CHECKNUM = 15;
    public static final int CHECKNUM_PARENT = 16;
    public static final int ACCOUNT_NAME = 17;
    public static final int CATEGORY_NAME = 18;

    /**
     * Adapts compareAccountNames for sorting Account lists, so null accounts sort before all
     * others.
     */
    public static final Comparator<Account> ACCOUNT_NAME_COMPARATOR = new Comparator<Account>() {
        @Override
        public int compare(final Account lhs, final Account rhs) {
            return compareAccountNames(lhs, rhs);
        }
    };

    /**
     * Compare two account names in the context of their full hierarchical path names. This way you can get the effect
     * of having the names of parent accounts and entire sub-account trees sorted together -- something that normal
     * sorting by the full account name would not always yield.
     */
    public static final int compareAccountNames(final Account a1, final Account a2) {
        // Two nulls are equal and a single null sorts first, so callers such as
        // compAccountDateEntered can pass null for a transaction with no single other leg.
        if (a1 == null && a2==null) return 0;
        if (a1 == null) return -1;
        if (a2 == null) return 1;
        int depth1 = a1.getDepth();
        int depth2 = a2.getDepth();
        // The extra level lets the loop reach the point where the shorter path returns null. That
        // is how a parent is placed before its own sub-accounts.
        int maxDepth = Math.max(depth1, depth2) + 1;
        for (int i = 0; i< maxDepth; i++) {
            Account parent1 = a1.getParentAtDepth(i);
            Account parent2 = a2.getParentAtDepth(i);
            if (parent1 == null && parent2 == null) return 0;
            if (parent1 == null) return -1;
            if (parent2 == null) return 1;
            // Ancestors are compared level by level. For example, Auto/Fuel against Auto Insurance
            // matches on the shared top ancestor, then compares Auto with Auto Insurance at the
            // next level, so the whole Auto subtree stays ahead of Auto Insurance. The identity
            // check skips the string compare for a shared ancestor.
            int nameComparison = parent1 == parent2? 0 : parent1.getAccountName().compareTo(parent2.getAccountName());
            if (nameComparison != 0) {
                return nameComparison;
            }
        }
        return 0;
    }

    /**
     * Compare two accounts in the context of their full hierarchical path names, sorted by account type,
     * but with the investment accounts placed with security accounts
     */
    public static final Comparator<Account> ACCOUNT_TYPE_NAME_COMPARATOR = new Comparator<Account>() {
        @Override
        public int compare(final Account lhs, final Account rhs) {
            // Null accounts and then null types sort first. Both-null cases fall back to
            // compareAccountNames, which returns 0 for two nulls.
            if (lhs == null && rhs != null) return -1;
            if (lhs != null && rhs == null) return 1;
            if (lhs == null || rhs == null) return compareAccountNames(lhs, rhs);

            final Account.AccountType ltype = lhs.getAccountType();
            final Account.AccountType rtype = rhs.getAccountType();
            if (ltype == null && rtype != null) return -1;
            if (ltype != null && rtype == null) return 1;
            if (ltype == null || rtype == null) {
                return compareAccountNames(lhs, rhs);
            }
            // otherwise
            if (ltype.compareTo(Account.AccountType.SECURITY) == 0 && rtype.compareTo(Account.AccountType.INVESTMENT) == 0
                    || rtype.compareTo(Account.AccountType.SECURITY) == 0 && ltype.compareTo(Account.AccountType.INVESTMENT) == 0) {
                // A security and an investment account are ordered only by path. This keeps
                // securities next to the investment account they sit under, instead of splitting
                // them into two type groups.
                return compareAccountNames(lhs, rhs);
            }
            // The type order comes from AccountType.compareCodeTo, and the path order breaks ties
            // within a type.
            final int typeComparison = ltype.compareCodeTo(rtype);
            if (typeComparison != 0) return typeComparison;
            return compareAccountNames(lhs, rhs);
        }
    };

    /**
     * Orders by the integer date only, with no tie-break. It is used inside
     * DATE_THEN_AMOUNT_COMPARATOR, which resolves ties by amount.
     */
    private static final Comparator<Txn> DATE_COMPARATOR = new Comparator<Txn>()
    {
        public int compare( final Txn o1,
                            final Txn o2 )
        {
            return o1.getDateInt() - o2.getDateInt();
        }
    };

    /**
     * Final tie-break for the Txn comparators, so that distinct transactions rarely compare as
     * equal.
     */
    private static final Comparator<Txn> LAST_RESORT_COMPARATOR = new Comparator<Txn>()
    {
        public int compare( final Txn t1,
                            final Txn t2 )
        {
            if( t1 == t2 )
                return 0;

            // Hash codes decide first. The split checks below run only when two different objects
            // share a hash code.
            final int val = t1.hashCode() - t2.hashCode();
            if( val != 0 )
                return val;

            // Two splits are ordered by their index within their parent transactions. A split with
            // equal hash sorts before a non-split.
            if( ( t1 instanceof SplitTxn ) && ( t2 instanceof SplitTxn ) )
                return t1.getParentTxn().indexOfSplit( (SplitTxn) t1 ) - t2.getParentTxn().indexOfSplit( (SplitTxn) t2 );

            if( t1 instanceof SplitTxn )
                return -1;
            return 1;
        }
    };

    public static final Comparator<Txn> DATE_ENTERED_COMPARATOR = new Comparator<Txn>() {
        public int compare( final Txn t1,
                            final Txn t2 )
        {
            final long dt1 = t1.getDateEntered();
            final long dt2 = t2.getDateEntered();
            // Compares date-entered stamps as longs with explicit signs instead of casting a
            // difference, then falls through to LAST_RESORT_COMPARATOR on an exact tie.
            if( dt1 < dt2 )
                return -1;
            else if( dt1 > dt2 )
                return 1;
            else
                return LAST_RESORT_COMPARATOR.compare( t1, t2 );
        }
    };

    public static final Comparator<Txn> AMOUNT_COMPARATOR = new Comparator<Txn>() {
        public int compare( final Txn t1,
                            final Txn t2 )
        {
            // Subtracting t1 from t2 puts larger values first. For example, values 500 and 200
            // give 200 - 500 = -300, so the 500 transaction sorts ahead.
            final long amCmp = t2.getValue() - t1.getValue();
            return ( amCmp == 0 ) ? DATE_ENTERED_COMPARATOR.compare( t1, t2 ) : (int) amCmp;
        }
    };

    /**
     * Date first, then amount, then date entered through AMOUNT_COMPARATOR.
     */
    public static final Comparator<Txn> DATE_THEN_AMOUNT_COMPARATOR = new Comparator<Txn>() {
        public int compare( final Txn o1,
                            final Txn o2 )
        {
            final int dtCmp = DATE_COMPARATOR.compare( o1, o2 );
            return ( dtCmp == 0 ) ? AMOUNT_COMPARATOR.compare( o1, o2 ) : dtCmp;
        }
    };

    /**
     * Orders by the other leg's account when there is exactly one, otherwise by null, which sorts
     * first. Ties go to date entered.
     */
    public static final Comparator<Txn> TXN_CATEGORY_THEN_DATE_ENTERED = new Comparator<Txn>() {
        public int compare( final Txn t1,
                            final Txn t2 )
        {
            final int acCmp = compCategoryOrAccount( t1, t2 );
            return ( acCmp == 0 ) ? compDateEntered( t1, t2 ) : acCmp;
        }
    };

    /** Compare by date and then by check number */
    public static final Comparator<Txn> TXN_DATE_THEN_CHECKNUM = new Comparator<Txn>() {
        public int compare(final Txn t1, final Txn t2) {
            final int dtCmp = compDateCheckNum(t1, t2, false);
            // A tie on date, check number and amount is broken by date entered, so distinct
            // transactions seldom compare equal.
            return (dtCmp != 0) ? dtCmp : compDateEntered(t1, t2);
        }
    };

    /** Compare by tax date and then by check number */
    public static final Comparator<Txn> TXN_TAXDATE_THEN_CHECKNUM = new Comparator<Txn>() {
        public int compare(final Txn t1, final Txn t2) {
            final int dtCmp = compDateCheckNum(t1, t2, true);
            return (dtCmp != 0) ? dtCmp : compDateEntered(t1, t2);
        }
    };

    /** Compare by description and then by date entered */
    public static final Comparator<Txn> TXN_DESCRIPTION = new Comparator<Txn>() {
        public int compare(final Txn t1, final Txn t2) {
            return compDescriptionDateEntered(t1, t2);
        }
    };

    /** Returns the first account matching the search in the subtree, may be the root itself */
    public static Account firstMatchForSearch(Account rootAccount, AcctFilter search) {
        // Returns the first hit in AccountIterator order starting at rootAccount, or null when
        // nothing matches.
        AccountIterator iter = new AccountIterator(rootAccount);
        while (iter.hasNext()) {
            Account acct = iter.next();
            if (search.matches(acct))
                return acct;
        }
        return null;
    }

    /** Returns all accounts matching the search in the subtree, may include the root itself */
    public static List<Account> allMatchesForSearch(Account rootAccount, AcctFilter search) {
        // Walks the same iteration as firstMatchForSearch but keeps every hit in visit order. The
        // list is empty, never null, when nothing matches.
        ArrayList<Account> accts = new ArrayList<Account>();
        AccountIterator iter = new AccountIterator(rootAccount);
        while (iter.hasNext()) {
            Account acct = iter.next();
            if (search.matches(acct))
                accts.add(acct);
        }
        return accts;
    }

    /**
     * Returns all accounts matching the search, from all root accounts of the
     * given book.
     */
    public static List<Account> allMatchesForSearch(AccountBook book,
            AcctFilter search) {
        // Same walk as the subtree version, except that AccountIterator is built from the whole
        // book.
        ArrayList<Account> accts = new ArrayList<Account>();
        AccountIterator iter = new AccountIterator(book);
        while (iter.hasNext()) {
            Account acct = iter.next();
            if (search.matches(acct)) {
                accts.add(acct);
            }
        }
        return accts;
    }

    /**
     * Searches root's subtree for the account whose UUID equals accountUUID, returning null on no
     * match.
     */
    public static Account findAccountWithID( final Account root,
                                             final String accountUUID )
    {
        // A null id returns null at once, without running the search.
        if( accountUUID == null )
            return null;
        return AccountUtil.firstMatchForSearch( root, new AcctFilter()
        {
            public boolean matches( final Account acct )
            {
                return acct.getUUID().equals( accountUUID );
            }

            // The filter is used only for matching, so its format method returns null.
            public String format( final Account acct )
            {
                return null;
            }
        } );
    }


    /**
     * Builds a filter that matches by type identity and formats an account by its full name.
     */
    public static AcctFilter getFilterForType(final AccountType type)
    {
        return new AcctFilter() {
            public boolean matches(final Account acct) {
                return acct.getAccountType() == type;
            }

            public String format(final Account acct)
            {
                return acct.getFullAccountName();
            }
        };
    }


    /**
     *  1) If getDefaultCategory has been set, return that.
     *  2) Otherwise use the first expense account directly under the root account.
     *  2A) Failing that, use the first income account directly under the root account.
     *  3) Lastly, create an account of type expense.
     */
    public static final Account getDefaultCategoryForAcct( final Account acct ) {

        // if the account has a defaultCategory set, use that
        Account cat = acct.getDefaultCategory();

        // An explicit default category always wins, even over the root-level search below.
        if( cat != null ) {
            return cat;
        }


        // An account with no root yields null, and nothing is created.
        Account root = acct.getRootAccount();
        if( root == null ) {
            return null;
        }
        // prefer expense categories directly under the root
        for( int i = 0; i < root.getSubAccountCount(); ++i ) {
            // Only direct children of the root are checked, in index order, so a nested expense
            // account is never chosen here.
            Account a = root.getSubAccount( i );
            if(a.getAccountType().equals( AccountType.EXPENSE )) {
                return a;
            }
        }
        // fallback: income categories
        for( int i = 0; i < root.getSubAccountCount(); ++i ) {
            Account a = root.getSubAccount( i );
            if(a.getAccountType().equals( AccountType.INCOME )) {
                return a;
            }
        }

        // Side effect: when the root has no expense or income child, a new expense account is made
        // and added under the root. Later calls then find it in the first loop.
        cat = Account.makeAccount( root.getBook(), AccountType.EXPENSE, root );
        root.addSubAccount( cat );
        return cat;
    }



    /* Picks a transfer account among the accounts directly under the root account:
     * a bank account first, then a credit card, then any other account.
     * If none exists, a new expense category is created.
     */
    public static final Account getDefaultTransferAcct( final Account acct ) {

        // Scans the root's direct children three times: for a bank account, then a credit card,
        // then any account. The passed account is skipped each time.
        Account root = acct.getRootAccount();

        // cycle through accts in the same root, first to find a bank account.
        for( Account a : root.getSubAccounts() ) {
            if( a == acct )  continue; // don't be your own transfer account
            if(a.getAccountType() == AccountType.BANK) {
                return a;
            }
        }
        // credit card second
        for( Account a : root.getSubAccounts() ) {
            if( a == acct )  continue; // don't be your own transfer account
            if(a.getAccountType() == AccountType.CREDIT_CARD) {
                return a;
            }
        }
        // first available item
        for( Account a : root.getSubAccounts() ) {
            if( a == acct )  continue; // don't be your own transfer account
            return a;
        }
        // fallback -- expense account category
        Account cat = Account.makeAccount( root.getBook(), AccountType.EXPENSE, root );
        // Side effect: when the root has no other child, a new expense account is made and
        // attached under the root.
        root.addSubAccount( cat );
        return cat;
    }



    /**
     * Exposes the AccountIterator traversal behind the search methods above, without a filter.
     */
    public static Iterator<Account> getAccountIterator( Account account)
    {
        return new AccountIterator(account);
    }

    public static Iterator<Account> getAccountIterator( AccountBook book)
    {
        return new AccountIterator(book);
    }

    /**
     * Organize the balances of all accounts matching accountFilter by their currency
     * @return a Map from each currency to the sum of balances in that currency
     */
    public static HashMap<CurrencyType,Long> sumBalancesByCurrency(AccountBook book, AcctFilter accountFilter) {
        // Sums the current balance of every matching account under the book's root. For example,
        // USD balances 100 and 250 and a EUR balance of 40 give USD 350 and EUR 40.
        HashMap<CurrencyType,Long> totals = new HashMap<CurrencyType,Long>();
        for (Account acct : allMatchesForSearch(book.getRootAccount(), accountFilter)) {
            CurrencyType curr = acct.getCurrencyType();
            Long total = (Long)totals.get(curr);
            // The first account seen for a currency starts that currency's total at 0.
            total = (total == null ? 0 : total.longValue()) + acct.getBalance();
            totals.put(curr, total);
        }
        return totals;
    }

    /**
     * Determine whether the given OnlineAccountInfo might be linked to the given Account
     * @return a conservative guess intended to minimize confusion
     */
    public static boolean isCompatibleWith(OnlineAccountInfo olAcct, Account acct) {
        // Bank, asset and liability accounts accept any non-investment online account. Credit
        // cards accept card, bill-pay or bank accounts. Investment accounts accept investment or
        // bank accounts. All other types, and null input, give false.
        if (olAcct == null || acct == null) return false; 
        switch(acct.getAccountType()) {
        case BANK:
        case ASSET:
        case LIABILITY:
            return !olAcct.isInvestmentAccount();
        case CREDIT_CARD:
            return olAcct.isCCAccount() || olAcct.isBillpayAccount() || olAcct.isBankAccount();
        case INVESTMENT:
            return olAcct.isInvestmentAccount() || olAcct.isBankAccount();
        default:
            return false; // only map accts that look similar
        }
    }

    /**
     * Scans from the last entry backwards and inserts t just after the first entry that does not
     * sort after it, returning the index used. An entry equal to t therefore stays before it.
     * Appending in order costs one comparison, and an empty set puts t at 0.
     */
    public static int insertSortedTransaction(final TxnSet transactions, final AbstractTxn t, final int sortedBy)
    {
        // start at the last index of the txn set and work backwards until we find
        // where the txn should be inserted
        for (int i = transactions.getSize()-1; i>=0; i--)
        {
            // Each case checks the entry already in the set against the new transaction, using the
            // same comparator that isTransactionSorted uses for that key.
            final AbstractTxn compTxn = transactions.getTxnAt(i);
            switch (sortedBy)
            {
	            case DATE:
	            {
	                if (compDateDateEntered(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case DATE_ENTERED:
	            {
	                if (compDateEntered( compTxn, t ) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case DESCRIPTION:
	            {
	                // Insertion ties on description are broken by date entered.
	                // isTransactionSorted breaks them the same way.
	                if (compDescriptionDateEntered(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case AMOUNT:
	            {
	                if (compAmount( compTxn, t ) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case STATUS_THEN_CKNUM:
	            {
	                if (compStatusChecknum( compTxn, t ) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case ACCOUNT:
	            {
	                if (compAccountDateEntered(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case DATE_THEN_STATUS:
	            {
	                if (compDateThenStatus(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case DATE_THEN_AMOUNT:
	            {
	                if (compDateThenAmount(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case DATE_THEN_CHECKNUM:
	            {
	                if (compDateCheckNum(compTxn, t, false) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case TAXDATE_THEN_CHECKNUM:
	            {
	                if (compDateCheckNum(compTxn, t, true) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case CHECKNUM:
	            {
	                if (compCheckNumId(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case CHECKNUM_PARENT:
	            {
	                if (compCheckNumParent(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case CHECKNUM_INT:
	            {
	                if (compCheckIntId(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            case CATEGORY:
	            {
	                if (compCategoryDateEntered(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
	            default:
	            {
	                // If no sort, treat as status
	                if (compStatus(compTxn, t) <= 0) {
	                    transactions.insertTxnAt(t, i + 1);
	                    return i + 1;
	                }
	                break;
	            }
            }
        }
        // No entry sorts at or before t, so t becomes the first element.
        transactions.insertTxnAt(t, 0);
        return 0;
    }

    /**
     * Returns a long so that the value difference is not narrowed. Larger values come first, and
     * ties are broken by date entered.
     */
    public static long compAmount(final Txn t1, final Txn t2)
    {
        final long amCmp = t2.getValue() - t1.getValue();
        return (amCmp == 0) ? compDateEntered(t1, t2) : amCmp;
    }

    /**
     * The whole result is cast to int, so callers see only the sign and size of the date or amount
     * difference.
     */
    public static long compDateThenAmount(final AbstractTxn t1, final AbstractTxn t2)
    {
        final int dtCmp = compDate(t1, t2);
        return (int) ((dtCmp == 0) ? compAmount(t1, t2) : dtCmp);
    }

    /**
     * Same comparison as compDateThenAmount, offered under a separate name.
     */
    public static long compDateThenAmountTxn(final Txn t1, final Txn t2)
    {
        final int dtCmp = compDate(t1, t2);
        return (int) ((dtCmp == 0) ? compAmount(t1, t2) : dtCmp);
    }

    /**
     * Date first, then status. Status ties fall through compStatus to date and date entered.
     */
    public static int compDateThenStatus(final AbstractTxn t1, final AbstractTxn t2)
    {
        final int dtCmp = compDate(t1, t2);
        return (dtCmp == 0) ? compStatus(t1, t2) : dtCmp;
    }

    /**
     * Orders by the numeric status, then by date, then by date entered. Sort keys with no case of
     * their own in the switch statements end up here.
     */
    public static int compStatus(final AbstractTxn t1, final AbstractTxn t2)
    {
        final int stCmp = t1.getStatus() - t2.getStatus();
        return (stCmp == 0) ? compDateDateEntered(t1, t2) : stCmp;
    }

    /**
     * Status first, then check number through compCheckNumId, which itself ends with date and date
     * entered.
     */
    public static int compStatusChecknum(final AbstractTxn t1, final AbstractTxn t2)
    {
        final int stCmp = t1.getStatus() - t2.getStatus();
        return (stCmp == 0) ? compCheckNumId(t1, t2) : stCmp;
    }

    /**
     * Description order used for DESCRIPTION insertion and checks, with date entered resolving
     * equal descriptions.
     */
    public static int compDescriptionDateEntered(final Txn t1, final Txn t2)
    {
        final int dsCmp = compDescription(t1, t2);
        return (dsCmp == 0) ? compDateEntered(t1, t2) : dsCmp;
    }

    public static int compDescriptionDate(final AbstractTxn t1, final AbstractTxn t2)
    {
        final int dsCmp = compDescription(t1, t2);
        return (dsCmp == 0) ? compDateDateEntered(t1, t2) : dsCmp;
    }

    /**
     * Case-insensitive description compare. For example, apple sorts before Banana.
     */
    public static int compDescription(final Txn t1, final Txn t2)
    {
        /** When we are being used by Txn in sorting on description, we should compare on description or parent description. */
        String t1Description = t1.getDescription();
        // A blank split description is replaced by the parent transaction's description, so splits
        // sort with their parent's text.
        if (StringUtils.isBlank(t1Description)) {
            t1Description = t1.getParentTxn().getDescription();
        }
        String t2Description = t2.getDescription();
        if (StringUtils.isBlank(t2Description)) {
            t2Description = t2.getParentTxn().getDescription();
        }

        return t1Description.compareToIgnoreCase(t2Description);
    }

    public static int compDateCheckNum(final Txn t1, final Txn t2, boolean useTaxDate)
    {
        // The flag picks tax date or ordinary date as the first key. Ties go to check number and
        // then amount.
        final int dtCmp = useTaxDate ? compTaxDate(t1, t2) : compDate(t1, t2);
        return (dtCmp == 0) ? compCheckNumAmt(t1, t2) : dtCmp;
    }

    /**
     * The difference of the integer dates, so only the sign and size matter to callers.
     */
    public static int compDate(final Txn t1, final Txn t2)
    {
        return t1.getDateInt() - t2.getDateInt();
    }

    public static int compTaxDate(final Txn t1, final Txn t2)
    {
        return t1.getTaxDateInt() - t2.getTaxDateInt();
    }

    /**
     * Date, then date entered. Many comparators here use this as their final fallback.
     */
    public static int compDateDateEntered(final Txn t1, final Txn t2)
    {
        final int dtCmp = compDate(t1, t2);
        if (dtCmp == 0)
            return compDateEntered(t1, t2);

        return dtCmp;
    }

    /**
     * Orders by the other leg's account path when there is exactly one other leg. Multi-leg
     * transactions pass null and so sort before all single-transfer ones.
     */
    public static int compAccountDateEntered(final Txn t1, final Txn t2)
    {
        // If we only have one other transaction, use it's account.
        final int accountComp = compareAccountNames(t1.getOtherTxnCount() == 1 ? t1.getOtherTxn(0).getAccount() : null,
                                           t2.getOtherTxnCount() == 1 ? t2.getOtherTxn(0).getAccount() : null);
        if (accountComp != 0)
            return accountComp;

        return compDateEntered(t1, t2);
    }

    /**
     * Compares the transactions' own accounts by path, then by date entered.
     */
    public static int compCategoryDateEntered(final Txn t1, final Txn t2)
    {
        final int catComp = compareAccountNames(t1.getAccount(), t2.getAccount());
        if (catComp != 0)
            return catComp;

        return compDateEntered(t1, t2);
    }

    /**
     * Returns only the path comparison of the single other legs, with no further tie-break.
     * Callers such as TXN_CATEGORY_THEN_DATE_ENTERED add their own.
     */
    public static int compCategoryOrAccount(final Txn t1, final Txn t2)
    {
        // If transaction only has two legs, other account determines sorting.
        final Account t1Acct = t1.getOtherTxnCount() == 1 ? t1.getOtherTxn(0).getAccount() : null;
        final Account t2Acct = t2.getOtherTxnCount() == 1 ? t2.getOtherTxn(0).getAccount() : null;

        return compareAccountNames(t1Acct, t2Acct);
    }

    /**
     * Picks the account to show for a transaction that is not an income or expense category, or
     * null when every candidate is a category.
     */
    public static Account getNonCategoryFromTxn(AbstractTxn txn) {

        Account account;
         /* In both parent and split transactions, we report the other account
             * (because it must be a parent transaction there are only 2 here) unless
             * it is a category, in which case we report the account instead.
             */
        if( txn.getOtherTxnCount() != 1 ) {
            // With zero or several other legs, only the transaction's own account is considered.
            if( ( txn.getAccount().getAccountType() == Account.AccountType.EXPENSE )
                    || ( txn.getAccount().getAccountType() == Account.AccountType.INCOME ) )
                account = null;
            else
                account = txn.getAccount();
        } else {

            // For a two-leg parent, the parent's own account is used unless it is a category. In
            // that case the other leg's account is used, unless that is also a category.
            if( txn instanceof ParentTxn ) {
                if( ( txn.getAccount().getAccountType() == Account.AccountType.EXPENSE )
                        || ( txn.getAccount().getAccountType() == Account.AccountType.INCOME ) ) {
                    if( ( txn.getOtherTxn( 0 ).getAccount().getAccountType() == Account.AccountType.EXPENSE )
                            || ( txn.getOtherTxn( 0 ).getAccount().getAccountType() == Account.AccountType.INCOME ) )
                        account = null;
                    else
                        account = txn.getOtherTxn( 0 ).getAccount();
                } else {
                    account = txn.getAccount();
                }
            }                 /* For splits, we have to figure this out as if this is a fake split txn,
             * and the flip side is the full split txn.
             */
            else {
                // For a split, the flip side's account is preferred when it is not a category. The
                // split's own account is the second choice.
                SplitTxn split = (SplitTxn)txn;
                Txn flipTxn = (Txn)split.getFlipSide();

                if( ( flipTxn.getAccount().getAccountType() != Account.AccountType.EXPENSE )
                        && ( flipTxn.getAccount().getAccountType() != Account.AccountType.INCOME ) )
                    account = flipTxn.getAccount(); // this gets the parent account
                else {
                    if( ( split.getAccount().getAccountType() != Account.AccountType.EXPENSE )
                            && ( split.getAccount().getAccountType() != Account.AccountType.INCOME ) )
                        account = split.getAccount();
                    else
                        account = null;
                }
            }
        }
        return account;
    }


    /**
     * The earlier entry sorts first. Exact ties go to compLastResort.
     */
    public static final int compDateEntered(final Txn t1, final Txn t2)
    {
        // The long difference is reduced to -1 or 1 instead of being cast, which would lose the
        // high bits.
        final long diff = t1.getDateEntered() - t2.getDateEntered();
        if (diff != 0)
            return (diff < 0) ? -1 : 1;

        return compLastResort(t1, t2);
    }

    /**
     * Identity gives 0. Otherwise the hash codes decide.
     */
    private static final int compLastResort(final Txn t1, final Txn t2)
    {
        // Still the same ??? compare their hashCode
        if (t1 == t2) {
            return 0;
        }

        final int h1 = t1.hashCode();
        final int h2 = t2.hashCode();
        // Distinct transactions with equal hash codes compare as 0 here, unlike
        // LAST_RESORT_COMPARATOR, which goes on to check split indexes.
        if (h1 == h2)
            return 0;

        return (h1 < h2) ? -1 : 1;
    }

    /**
     * Compares each transaction's own check number.
     */
    public static int compCheckNumBoth(final AbstractTxn t1, final AbstractTxn t2)
    {
        return compCheckNumBoth(t1, t2, false);
    }
    /**
     * With forceUseParent, each side's parent transaction's check number is compared instead of
     * its own.
     */
    public static int compCheckNumBoth(final Txn t1, final Txn t2, boolean forceUseParent)
    {
        String chkNum1 = forceUseParent ? t1.getParentTxn().getCheckNumber() : t1.getCheckNumber();
        String chkNum2 = forceUseParent ? t2.getParentTxn().getCheckNumber() : t2.getCheckNumber();
        final boolean t1Blank = StringUtils.isBlank(
                chkNum1
        );
        final boolean t2Blank = StringUtils.isBlank(
                chkNum2
        );
        // Blank check numbers sort before all others, and two blanks are equal.
        if (t1Blank && !t2Blank)
            return -1;
        else if (!t1Blank && t2Blank)
            return 1;
        else if (t1Blank && t2Blank)
            return 0;

        final boolean t1IsNumeric = StringUtils.isAllNumber(chkNum1);
        final boolean t2IsNumeric = StringUtils.isAllNumber(chkNum2);
        // Handle numeric check numbers first
        int cmp = 0;
        // When StringUtils.isAllNumber accepts both, they are compared as integers. For example,
        // 101 minus 99 is 2, so 101 sorts after 99 even though a string compare would put it
        // first.
        if ((t1IsNumeric) && (t2IsNumeric)) {
            try {
                cmp = Integer.parseInt(chkNum1) - Integer.parseInt(chkNum2);
            } catch (Exception ignoreMe) {
                // numbers too large for an int are treated as equal
            }
        } else if (t1IsNumeric) {
            // Numeric entries after others
            cmp = 1;
        } else if (t2IsNumeric) {
            // A non-numeric check number such as ATM sorts before a numeric one.
            cmp = -1;
        } else {
            // now non-numeric string compare (could be non-number)
            cmp = chkNum1.compareTo(chkNum2);
        }

        return cmp;
    }


    /**
     * Check number first, then date and date entered.
     */
    public static int compCheckNumId(final AbstractTxn t1, final AbstractTxn t2)
    {
        final int cmp = compCheckNumBoth(t1, t2);
        if (cmp != 0) {
            return cmp;
        }

        return compDateDateEntered(t1, t2);
    }

    /**
     * Compares the parents' check numbers, so all splits of one transaction group under the
     * parent's number.
     */
    public static int compCheckNumParent(final AbstractTxn t1, final AbstractTxn t2)
    {
        final int cmp = compCheckNumBoth(t1, t2, true);
        if (cmp != 0) {
            return cmp;
        }

        return compDateDateEntered(t1, t2);
    }


    /**
     * Check number first, then amount. The long amount result is folded to -1, 0 or 1 to fit the
     * int return.
     */
    public static int compCheckNumAmt(final Txn t1, final Txn t2)
    {
        final int cmp = compCheckNumBoth(t1, t2, false);
        if (cmp != 0) {
            return cmp;
        }
        final long cmp2 = compAmount(t1, t2);
        return (cmp2 < 0) ? -1 : (cmp2 > 0) ? 1 : 0;
    }

    /**
     * Uses each transaction's integer check number, then date and date entered.
     */
    public static final int compCheckIntId(final AbstractTxn t1,final AbstractTxn t2)
    {
        final int cmp = t1.getCheckNumAsInt() - t2.getCheckNumAsInt();
        return (cmp == 0) ? compDateDateEntered(t1, t2) : cmp;
    }

    /**
     * Returns whether the transaction at index sits in order against its neighbours. The previous
     * entry must not compare greater and the next entry must not compare less. Each key uses the
     * same comparator as insertSortedTransaction.
     */
    public static boolean isTransactionSorted(final int index, final AbstractTxn t,
            final TxnSet transactions, final int sortedBy) {
        // Make sure the new transaction is still in sort order.
        boolean isSorted = true;
        // The first position has no predecessor to check.
        if (index > 0) {
            final AbstractTxn prev = transactions.getTxnAt(index - 1);
            switch (sortedBy) {
                case DATE: {
                    if (compDateDateEntered(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case DATE_ENTERED: {
                    if (compDateEntered(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case DESCRIPTION: {
                    // The description tie-break here is date entered, which matches the one
                    // insertSortedTransaction uses.
                    if (compDescriptionDateEntered(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case AMOUNT: {
                    if (compAmount(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case ACCOUNT: {
                    if (compAccountDateEntered(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case DATE_THEN_STATUS: {
                    if (compDateThenStatus(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case DATE_THEN_AMOUNT: {
                    if (compDateThenAmount(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case DATE_THEN_CHECKNUM: {
                    if (compDateCheckNum(prev, t, false) > 0)
                        isSorted = false;
                    break;
                }
                case TAXDATE_THEN_CHECKNUM: {
                    if (compDateCheckNum(prev, t, true) > 0)
                        isSorted = false;
                    break;
                }
                case CHECKNUM: {
                    if (compCheckNumId(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case CHECKNUM_PARENT: {
                    if (compCheckNumParent(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case CHECKNUM_INT: {
                    if (compCheckIntId(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case STATUS_THEN_CKNUM: {
                    if (compStatusChecknum(prev, t) > 0)
                        isSorted = false;
                    break;
                }
                case CATEGORY: {
                    if (compCategoryDateEntered(prev, t) > 0) isSorted = false;
                    break;
                }
                default: {
                    // Status
                    if (compStatus(prev, t) > 0)
                        isSorted = false;
                    break;
                }
            }
        }
        // The successor is checked only if the predecessor test passed and index is not the last
        // position.
        if (isSorted && index < transactions.getSize() - 1)
        {
            final AbstractTxn next = transactions.getTxnAt(index + 1);
            switch (sortedBy) {
                case DATE: {
                    if (compDateDateEntered(next, t) < 0) {
                        isSorted = false;
                    }
                    break;
                }
                case DATE_ENTERED: {
                    if (compDateEntered(next, t) < 0) {
                        isSorted = false;
                    }
                    break;
                }
                case DESCRIPTION: {
                    if (compDescriptionDateEntered(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case AMOUNT: {
                    if (compAmount(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case ACCOUNT: {
                    if (compAccountDateEntered(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case DATE_THEN_STATUS: {
                    if (compDateThenStatus(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case DATE_THEN_AMOUNT: {
                    if (compDateThenAmount(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case DATE_THEN_CHECKNUM: {
                    if (compDateCheckNum(next, t, false) < 0)
                        isSorted = false;
                    break;
                }
                case TAXDATE_THEN_CHECKNUM: {
                    if (compDateCheckNum(next, t, true) < 0)
                        isSorted = false;
                    break;
                }
                case CHECKNUM:
                {
                    if (compCheckNumId(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case CHECKNUM_PARENT:
                {
                    if (compCheckNumParent(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case CHECKNUM_INT:
                {
                    if (compCheckIntId(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case STATUS_THEN_CKNUM:
                {
                    if (compStatusChecknum(next, t) < 0)
                        isSorted = false;
                    break;
                }
                case CATEGORY:
                {
                    if (compCategoryDateEntered(next, t) < 0)
                        isSorted = false;
                    break;
                }
                default:
                {
                    // Status
                    if (compStatus(next, t) < 0)
                        isSorted = false;

                    break;
                }
            }
        }
        return isSorted;
    }

    /**
     * Sorts the transactions by the given field.
     *
     * @param sortField
     *            What the transactions are sorted by
     *
     */
    public static void sortTransactions(final TxnSet transactions,
            final int sortField) {
        // Delegates to TxnSet.sortByField with the same integer sort constants.
        transactions.sortByField(sortField);
    }

    /** get the balance for this acct at the given date (and currency, if a root acct) */
    public static long getBalanceAsOfDate(AccountBook book, Account account, int asofDate) {
        // Wraps the array form with one date. Out-of-date results become 0, the default of the
        // three-argument array form.
        long[] balances = getBalancesAsOfDates(book, account, new int[] { asofDate });
        return balances[0];
    }

    /** get the balance for this acct at the given date (and currency, if a root acct) */
    public static long getBalanceAsOfDate(AccountBook book, Account account, int asofDate, boolean outOfDateAsZero) {
        long[] balances = getBalancesAsOfDates(book, account, new int[] { asofDate }, outOfDateAsZero);
        return balances[0];
    }

    /**
     * Defaults outOfDateAsZero to true, so dates with no known balance report 0.
     */
    public static long[] getBalancesAsOfDates(AccountBook book, Account account, int[] asofDates) {
        return getBalancesAsOfDates(book, account, asofDates, true);
    }

    /** get the balance for this acct at the given date (and currency, if a root acct) */
    public static long[] getBalancesAsOfDates(AccountBook book, Account account, int[] asofDates, boolean outOfDateAsZero) {
        // start from the current balance and subtract every txn dated after
        // each asof date, giving the balance as of that date.
        if( asofDates == null || asofDates.length == 0 ) return new long[]{};

        // Long.MIN_VALUE marks a balance as unknown for that date until a later step fills it.
        // With outOfDateAsZero set, it is finally replaced by 0.
        long[] balances = new long[asofDates.length];
        int createdInt = account.getCreationDateInt();
        // A zero creation date or creation date int counts as no creation date, and then every
        // as-of date starts as unknown.
        boolean uninitialized = account.getCreationDate() == 0 || createdInt == 0; // no creation date recorded
        // dates before creation (or without a creation date) start out marked as out of date
        for (int index = 0; index < balances.length; index++) {
            if (!uninitialized && asofDates[index] >= createdInt) {
                balances[index] = account.getBalance();
            } else {
                balances[index] = Long.MIN_VALUE;
            }
        }

        // The account's transactions, taken from the book's transaction set.
        final TxnSet acctTxns = book.getTransactionSet().getTransactionsForAccount(account);
        if (acctTxns.getSize() == 0) {
            if (outOfDateAsZero) {
                replaceOutOfDateWithZero(balances);
            }
            return balances;
        } else {
            // The rollback loop below stops at the first transaction dated on or before every
            // as-of date, walking from the latest transaction back. That early exit is only
            // correct because this sort puts the transactions in ascending date order.
            sortTransactions(acctTxns, DATE_THEN_AMOUNT);
            // An as-of date on or after the date of the entry at index 0 after sorting gets the
            // current balance as its starting point, even when it precedes the creation date.
            int firstDate = acctTxns.getTxnAt(0).getDateInt();
            for (int index = 0; index < balances.length; index++)  {
                if (balances[index] == Long.MIN_VALUE && firstDate <= asofDates[index]) {
                    balances[index] = account.getBalance();
                }
            }
        }
        // Today's stripped date anchors the split correction that getCorrectedBalances applies.
        int today = DateUtil.getStrippedDateInt();
        int lastDate = acctTxns.getLastTxn().getDateInt();
        // When no as-of date precedes the last entry's date, nothing needs backing out, and only
        // the split correction is applied.
        boolean allDatesAfterLastDate = true;
        for (int i = 0; i < asofDates.length; i++) {
            if (asofDates[i] < lastDate) {
                allDatesAfterLastDate = false;
                break;
            }
        }

        if (allDatesAfterLastDate) {
            balances = getCorrectedBalances(balances, asofDates, account.getCurrencyType(), today);
            if (outOfDateAsZero) {
                replaceOutOfDateWithZero(balances);
            }
            return balances;
        }

        // For each transaction, any as-of date earlier than its date has the amount backed out.
        // The loop ends at the first transaction dated on or before every as-of date.
        for (AbstractTxn txn : acctTxns) {
            int date = txn.getDateInt();

            // check if all dates are smaller than this
            boolean allDatesAfterTxnDate = true;
            for (int i = 0; i < asofDates.length; i++) {
                if (date > asofDates[i]) {
                    allDatesAfterTxnDate = false;
                    break;
                }
            }
            if (allDatesAfterTxnDate) break;

            // The amount is split-adjusted for the transaction's date through the currency before
            // it is subtracted. For example, a current balance of 100 and a 30 transaction dated
            // after the as-of date give 70.
            long amount = account.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue());
            for (int i = 0; i < asofDates.length; i++) {
                // Unknown entries keep their Long.MIN_VALUE marker and are never changed by
                // arithmetic.
                if (date > asofDates[i] && balances[i] != Long.MIN_VALUE) {
                    balances[i] -= amount;
                }
            }
        }
        // Balances are converted back from the split-adjusted form for each as-of date relative to
        // today.
        balances = getCorrectedBalances(balances, asofDates, account.getCurrencyType(), today);
        if (outOfDateAsZero) {
            replaceOutOfDateWithZero(balances);
        }
        return balances;
    }

    /**
     * Turns every unknown marker into 0, in place.
     */
    private static void replaceOutOfDateWithZero(long[] balances) {
        for (int i = 0; i < balances.length; i++) {
            if (balances[i] == Long.MIN_VALUE) {
                balances[i] = 0;
            }
        }
    }

    /**
     * Applies CurrencyType.unadjustValueForSplitsInt to each known balance in place and returns
     * the same array. Unknown markers are left as they are.
     */
    private static long[] getCorrectedBalances(long[] balances, int[] asofDates, CurrencyType ct, int today) {
        for (int i = 0; i < asofDates.length; i++) {
            if (balances[i] != Long.MIN_VALUE) {
                balances[i] = ct.unadjustValueForSplitsInt(asofDates[i], balances[i], today);
            }
        }
        return balances;
    }

    /**
     * Collects the set of all items that reference the given account or
     * any of its sub-accounts, including the accounts themselves.
     *
     * @param itemsWithReferences
     *            A list into which all items that reference the account
     *            are added
     * @param acct
     *            The item in question for which we want to find out what
     *            references it
     */
    public static void findAllReferencesToAccount( final List<PelnoviaSyncableItem> itemsWithReferences,
                                                    final Account acct )
    {
        // The book is read from the account, so acct must already belong to one.
        final AccountBook book = acct.getBook();
        
        // first do any sub-accounts of this account
        for( Account subacct: acct.getSubAccounts() ) {
            // Recursing first adds every sub-account and its references before this account's own,
            // so the list ends with acct after its whole subtree.
            findAllReferencesToAccount( itemsWithReferences, subacct );
        }

        // then do transactions
        
        final TransactionSet transactionSet = book.getTransactionSet(); 
        //find any transactions that reference this account
        transactionSet.getTransactionsForAccount( acct );
        // Each transaction in the account is added once. The contains check skips any already in
        // the caller's list.
        for (AbstractTxn atxn : transactionSet.getTransactionsForAccount(acct)) {
            if( !itemsWithReferences.contains( atxn ) ) {
                itemsWithReferences.add( atxn );
            }
        }

        // then do reminders
        final ReminderSet reminderSet = book.getReminders();
        // Only transaction reminders count, and only when the reminder's transaction is in acct or
        // transfers to it.
        for( final Reminder r: reminderSet.getAllReminders() ) {
            if( r.getReminderType() == Reminder.Type.TRANSACTION ) {
                final ParentTxn ptxn = r.getTransaction();
                if( ( ptxn.getAccount() == acct ) || ptxn.isTransferTo( acct ) ) {
                    if( !itemsWithReferences.contains( r ) ) {
                        itemsWithReferences.add( r );
                    }
                }
            }
        }

        // The account itself goes in last, once.
        if(!itemsWithReferences.contains( acct )) {
            itemsWithReferences.add( acct );
        }
    }
    
    /////////////////////////////////////////////////////////////////////
    // read accounts from legacy files

    private static int accountNumCounter = 1;

    /**
     * Reads the accounts in the specified stream tables and puts them into the specified account.
     * This is a RECURSIVE function.
     */
    public static void readAccountsFromTable(
        AccountBook book,
        ResourceBundle resources,
        CurrencyTable currencyTable,
        Account parent,
        StreamVector children, CurrencyType baseCurr) throws Exception {
        // Missing children end the recursion, including a table with no sub_accounts entry.
        if (children==null) return;

        // Only the top-level call passes a null parent. It gets a new root account named after the
        // book, in the base currency, and the static accountNumCounter, shared by all calls,
        // numbers it.
        if( parent == null ) {
            // create and initialize the root account
            parent = Legacy.makeAccount (
                book,
                book.getName(), // assign this file the book name
                accountNumCounter++,
                AccountType.ROOT,
                baseCurr, // currency type
                null, // uuid
                null,
                parent,
                0 ); // creation date
            parent.ensureAccountStructure();
            parent.syncItem();
        }
        // Each child table supplies acct_name, acct_type, currency_type and an optional tax_cat,
        // with its children under sub_accounts.
        Enumeration en = children.elements();
        while(en.hasMoreElements()) {
            StreamTable acctTable = (StreamTable)en.nextElement();
            Account theAccount = null;
            String acctName = (String) acctTable.get("acct_name");
            String acctType = (String) acctTable.get("acct_type");
            String currType = (String) acctTable.get("currency_type");
            String acctTaxC = (String) acctTable.get("tax_cat",null);
            // A missing name throws, with the resource message followed by the null value.
            if (acctName==null) {
                throw new Exception(resources.getString("new_file_inv_acct_name")+": " + acctName);
            }
            CurrencyType curr = null;
            // A missing currency or the value *DEFAULT* uses the base currency.
            if( ( currType == null ) || currType.equals( "*DEFAULT*" ) ) {
                curr = baseCurr; // use the one passed in
            } else { // use the one for this acct
                curr = (CurrencyType)currencyTable.getCurrencyByIDString(currType);
                // A currency id not found in the table also falls back to the base currency.
                if (curr == null) {
                    curr = baseCurr;
                }
            }
            
            // Only BANK, INCOME and EXPENSE are recognised. Any other type, including a missing
            // one, throws with the type in the message.
            if (acctType!=null && acctType.equals("BANK")) {
                theAccount = Legacy.makeBankAccount(
                    book, acctName, accountNumCounter++,
                    curr, // currency
                    null, // UUID
                    null,
                    parent, // parent
                     0);
            } else if (acctType!=null && acctType.equals("INCOME")) {
                theAccount = Legacy.makeAccount(
                    book,
                    acctName,
                     accountNumCounter++,
                     AccountType.INCOME,
                    curr,
                    null,
                    null,
                    parent, 0);
            } else if (acctType!=null && acctType.equals("EXPENSE")) {
                theAccount = Legacy.makeAccount(
                    book,
                    acctName,
                     accountNumCounter++,
                     AccountType.EXPENSE,
                    curr,
                    null,
                    null,
                    parent, 0);
            } else {
                throw new Exception(resources.getString("new_file_inv_acct_type")+": " + acctType);
            }
            // The tax category is set only when the table has one.
            if (acctTaxC!=null) theAccount.setTaxCategory(acctTaxC);
            theAccount.ensureAccountStructure(); // this may not be strictly necessary, syncitem should do it
            theAccount.syncItem();
            // Recurses with the new account as parent, so the tree is rebuilt depth first.
            readAccountsFromTable(book, resources, currencyTable, theAccount,
                                  (StreamVector) acctTable.get("sub_accounts"), baseCurr);
        }
    }

    /**
     * Returns the other leg's account only when there is exactly one other leg, otherwise null.
     */
    public static Account getCategoryFromTxn(AbstractTxn previousTxn)
    {
        return (previousTxn.getOtherTxnCount() == 1) ?
            previousTxn.getOtherTxn(0).getAccount() : null;
    }


}
