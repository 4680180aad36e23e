package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Static helper routines used by Account classes
 */
public 
abstract class AccountUtil
{
  /** Sort based on date */
  public static final int DATE = 0;
  /** Sort based on date entered */
  public static final int DATE_ENTERED = 1;
  /** Sort based on description */
  public static final int DESCRIPTION = 2;
  /** Sort based on amount */
  public static final int AMOUNT = 3;
  /** Sort based on status, then date */
  public static final int STATUS_THEN_DATE = 4;
  /** Sort based on account */
  public static final int ACCOUNT = 5;
  /** Sort based on date, then status */
  public static final int DATE_THEN_STATUS = 6;
  /** Sort based on date, then amount */
  public static final int DATE_THEN_AMOUNT = 7;
  /** Sort based on date, then check number */
  public static final int DATE_THEN_CHECKNUM = 8;
  /** Sort based on check number */
  public static final int CHECKNUM = 9;
  /** Sort based on action */
  public static final int ACTION = 10;
  /** Sort based on check number as integer */
  public static final int CHECKNUM_INT = 11;
  /** Sort based on status, then check number */
  public static final int STATUS_THEN_CKNUM = 12;
  /** Sort based on category as account */
  public static final int CATEGORY = 13;
  /** Sort based on non-category account */
  public static final int NOT_CATEGORY = 14;
  /** Sort based on tax date, then check number */
  public static final int TAXDATE_THEN_CHECKNUM = 15;
  /** Sort based on check number, but consult the parent txn */
  public static final int CHECKNUM_PARENT = 16;

  /** Compare accounts based on the entire account name */
  public static final Comparator<Account> ACCOUNT_NAME_COMPARATOR = new Comparator<Account>() {
    @Override
    public int compare(Account lhs, Account rhs) {
      // Null accounts sort before every non-null account; two nulls are equal.
      if (lhs == null) {
        return rhs == null ? 0 : -1;
      }
      if (rhs == null) {
        return 1;
      }
      return lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
    }
  };

  private static final Comparator<Txn> DATE_COMPARATOR = new Comparator<Txn>() {
    @Override
    public int compare(Txn o1, Txn o2) {
      // Dates are integers, so a plain difference gives date order; equal dates compare as 0 with
      // no tie-break.
      return o1.getDateInt()-o2.getDateInt();
    }
  };

  /* for sorting transactions that are absolutely the same */
  private static final Comparator<Txn> LAST_RESORT_COMPARATOR = new Comparator<Txn>() {
    public int compare(final Txn t1, final Txn t2) {
      // Narrowing the long ID difference to int can wrap for IDs more than 2^31 apart and give the
      // wrong sign.
      int val = (int)(t1.getTxnId()-t2.getTxnId());
      if(val != 0) {
        return val;
      }
      // Only a transaction compared with itself is equal here, so sorts always get a total order
      // when IDs collide.
      if (t1 == t2) {
        return 0;
      }
      
      if (Main.DEBUG) {
        System.err.println("Warning: transactions have the same ID! ");
        System.err.println("  txn1: "+t1);
        System.err.println("  txn2: "+t2);
      }

      // if they have the same transaction ID but are not the same txn,
      // then compare their hashcodes to get a difference
      val = t1.hashCode()-t2.hashCode();
      if (val != 0) {
        return val;
      }

      // if that doesn't work, try split index
      if (t1 instanceof SplitTxn && t2 instanceof SplitTxn) {
        return t1.getParentTxn().indexOfSplit((SplitTxn) t1)-
               t2.getParentTxn().indexOfSplit((SplitTxn) t2);
      }
      // A split sorts before a non-split with the same ID and hash code.
      if (t1 instanceof SplitTxn) return -1;
      return 1;
    }
  };

  /**
   * Sort Transactions by date entered
   */
  public static final Comparator<Txn> DATE_ENTERED_COMPARATOR = new Comparator<Txn>() {
    public int compare(final Txn t1, final Txn t2) {
      long dt1 = t1.getDateEntered();
      long dt2 = t2.getDateEntered();
      if (dt1<dt2) return -1;
      if (dt1>dt2) return 1;
      return LAST_RESORT_COMPARATOR.compare(t1, t2);
    }
  };

  /**
   * Sort Transactions by amount
   */
  public static final Comparator<Txn> AMOUNT_COMPARATOR = new Comparator<Txn>() {
    public int compare(final Txn t1, final Txn t2) {
      // The argument order is reversed, so larger amounts sort first (descending by value).
      long amCmp = t2.getValue() - t1.getValue();
      // if amounts are the same, compare by date entered
      return amCmp == 0 ? DATE_ENTERED_COMPARATOR.compare(t1, t2) : (int) amCmp;
    }
  };
  
  /**
   * Sort Transactions by date, then by amount
   */
  public static final Comparator<Txn> DATE_THEN_AMOUNT_COMPARATOR = new Comparator<Txn>() {
    public int compare(final Txn o1, final Txn o2) {
      int dtCmp = DATE_COMPARATOR.compare(o1,o2);
      return dtCmp == 0 ? AMOUNT_COMPARATOR.compare(o1, o2) : dtCmp;
      
    }
  };
  
  //---------

  public static final Account getDefaultCategoryForAcct(Account acct)
  {
    // An explicit default category wins. If there is none, the first top-level account of type
    // 6000 is used, then type 7000.
    Account cat = acct.getDefaultCategory();
    if (cat != null) {
      return cat;
    }
    
    // if there's no default category, find either the first expense or income
    RootAccount root = acct.getRootAccount();
    for (int i=0; i<root.getSubAccountCount(); i++) {
      Account subAcct = root.getSubAccount(i);
      if (subAcct.getAccountType() == 6000) {
        return subAcct;
      }
    }
    for (int i=0; i<root.getSubAccountCount(); i++) {
      Account subAcct = root.getSubAccount(i);
      if (subAcct.getAccountType() == 7000) {
        return subAcct;
      }
    }
    // if there's no income or expense, create a new unnamed expense category
    cat = new ExpenseAccount("", -1, root.getCurrencyType(), null, null, root);
    root.addSubAccount(cat);
    return cat;
  }
  
  public static final Account getDefaultTransferAcct(Account acct)
  {
    // if there's a checking account; that's good
    RootAccount root = acct.getRootAccount();
    Account subAcct;
    for (int i=0; i<root.getSubAccountCount(); i++) {
      subAcct = root.getSubAccount(i);
      // The account itself is never returned. Type 1000 accounts come first, then type 2000, then
      // any other top-level account.
      if (subAcct != acct && subAcct.getAccountType() == 1000) {
        return subAcct;
      }
    }
    for (int i=0; i<root.getSubAccountCount(); i++) {
      subAcct = root.getSubAccount(i);
      if (subAcct != acct && subAcct.getAccountType() == 2000) {
        return subAcct;
      }
    }
    // otherwise just go with the first other account
    for (int i=0; i<root.getSubAccountCount(); i++) {
      subAcct = root.getSubAccount(i);
      if (subAcct != acct) {
        return subAcct;
      }
    }
    // With no other top-level account, an unnamed expense account is created and added to the
    // root.
    ExpenseAccount cat = new ExpenseAccount("", -1, root.getCurrencyType(), null, null, root);
    root.addSubAccount(cat);
    return cat;
  }

  //---------

  public static Iterator<Account> getAccountIterator(Account account)
  {
    return new AccountIterator(account);
  }

  public static Account firstMatchForSearch(Account rootAccount, AcctFilter search)
  {
    Account acct;
    for (AccountIterator iter = new AccountIterator(rootAccount); iter.hasNext();) {
      acct = iter.next();
      if (search.matches(acct)) {
        return acct;
      }
    }
    return null;
  }

  public static List<Account> allMatchesForSearch(Account rootAccount, AcctFilter search)
  {
    ArrayList<Account> accts = new ArrayList<Account>();
    
    Account acct;
    for (AccountIterator iter = new AccountIterator(rootAccount); iter.hasNext();) {
      acct = iter.next();
      if (search.matches(acct)) {
        accts.add(acct);
      }
    }
    return accts;
  }

  public static boolean isCompatibleWith(OnlineAccountInfo olAcct, Account acct) {
    if (olAcct == null || acct == null) {
      return false;
    }
    // Bank, asset and liability accounts accept any online account that is not an investment
    // account.
    if (acct instanceof BankAccount ||
        acct instanceof AssetAccount ||
        acct instanceof LiabilityAccount) {
      if (olAcct.isInvestmentAccount()) {
        return false;
      }
      return true;
    }
    if (acct instanceof CreditCardAccount) {
      // Credit card accounts accept credit card, bill pay or bank online accounts.
      if (olAcct.isCCAccount() || olAcct.isBillpayAccount() || olAcct.isBankAccount()) {
        return true;
      }
      return false;
    }
    if (acct instanceof InvestmentAccount) {
      // Investment accounts accept investment or bank online accounts; any other account type is
      // never compatible.
      if (olAcct.isInvestmentAccount() || olAcct.isBankAccount()) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  //-----------------

  // insert sort: walks back from the end until the proper position is found
  public static int insertSortedTransaction(TxnSet transactions, AbstractTxn t, int sortedBy){
    long compVal;
    AbstractTxn compAbstractTxn;
  
    // Scanning starts from the end, so appending in order costs one comparison. Ties place t after
    // equal elements, keeping insertion order.
    for(int i=transactions.getSize()-1;i>=0;i--){
      compAbstractTxn = transactions.getTxnAt(i);
      switch(sortedBy){
        case DATE :
          compVal = AccountUtil.compDateDateEntered(compAbstractTxn,t);
          if(compVal<=0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case DATE_ENTERED :
          compVal = AccountUtil.compDateEntered(compAbstractTxn,t);
          if(compVal<=0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case DESCRIPTION :
          // Insertion breaks ties on date entered, as the quicksort and the sort checks do.
          compVal =  AccountUtil.compDescriptionDateEntered(compAbstractTxn,t);
          if(compVal<=0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case AMOUNT :
          compVal = AccountUtil.compAmount(compAbstractTxn,t);
          if(compVal<=0){
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case ACCOUNT :
          compVal = AccountUtil.compAccountDateEntered(compAbstractTxn,t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case DATE_THEN_STATUS :
          compVal = AccountUtil.compDateThenStatus(compAbstractTxn, t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case DATE_THEN_AMOUNT :
          compVal = AccountUtil.compDateThenAmount(compAbstractTxn, t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case DATE_THEN_CHECKNUM :
          compVal = AccountUtil.compDateCheckNum(compAbstractTxn, t, false);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case TAXDATE_THEN_CHECKNUM:
          compVal = AccountUtil.compDateCheckNum(compAbstractTxn, t, true);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case CHECKNUM:
          compVal = AccountUtil.compCheckNumId(compAbstractTxn, t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case CHECKNUM_INT:
          compVal = AccountUtil.compCheckIntId(compAbstractTxn, t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case CHECKNUM_PARENT:
          compVal = AccountUtil.compCheckNumParent(compAbstractTxn, t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case STATUS_THEN_CKNUM:
          compVal = AccountUtil.compStatusChecknum(compAbstractTxn, t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case CATEGORY:
          compVal = compCategoryDateEntered(compAbstractTxn, t, true);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
        case NOT_CATEGORY:
          compVal = compCategoryDateEntered(compAbstractTxn, t, false);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;

        // STATUS_THEN_DATE and unknown codes share the compStatus ordering, matching the default
        // in every other sort dispatcher here.
        case STATUS_THEN_DATE:
          ;
        default:
          compVal = AccountUtil.compStatus(compAbstractTxn, t);
          if (compVal <= 0) {
            transactions.insertTxnAt(t,i+1);
            return i+1;
          }
          break;
      }
    
    }
    // When t sorts before every element, or the set is empty, it goes at index 0. Only this path
    // runs the debug validation.
    transactions.insertTxnAt(t,0);
    if (Main.DEBUG) {
      validateSort(transactions, sortedBy);
    }
    return 0;
  }
  
  //-------------------------------------------------------------------------------------------
  
  public static long compAmount(AbstractTxn t1, AbstractTxn t2) {
    // t2 minus t1, so larger values sort first; the long result is passed on without narrowing.
    long amCmp = t2.getValue() - t1.getValue();
    // if amounts are the same, compare by date entered
    return amCmp == 0 ? compDateEntered(t1, t2) : amCmp;
  }

  public static long compDateThenAmount(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1,t2);
    // The long from compAmount is narrowed to int, which can flip the sign for amount differences
    // beyond the int range.
    return (int) (dtCmp == 0 ? compAmount(t1, t2) : dtCmp);
  }

  public static int compDateThenStatus(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1,t2);
    return dtCmp == 0 ? compStatus(t1, t2) : dtCmp;
  }
  
  public static int compStatus(AbstractTxn t1, AbstractTxn t2) {
    int stCmp = t1.getStatus() - t2.getStatus();
    // if statuses are the same, compare by date
    return stCmp == 0 ? compDateDateEntered(t1,t2) : stCmp;
  }

  public static int compStatusChecknum(AbstractTxn t1, AbstractTxn t2) {
    int stCmp = t1.getStatus() - t2.getStatus();
    // if statuses are the same, compare by checknum
    return stCmp == 0 ? compCheckNumId(t1,t2) : stCmp;
  }

  public static int compDescriptionDateEntered(AbstractTxn t1, AbstractTxn t2) {
    int dsCmp = compDescription(t1,t2);
    return dsCmp==0 ? compDateEntered(t1,t2) : dsCmp;
  }

  public static int compDescriptionDate(AbstractTxn t1, AbstractTxn t2)
  {
    int dsCmp = compDescription(t1,t2);
    return dsCmp==0 ? compDateDateEntered(t1,t2) : dsCmp;
  }

  /**
   * Compare the descriptions of two transactions; if they are blank, we'll
   * use the parent description
   * @return 0 if properly sorted; -1 if t1 goes before t2; +1 if t1 goes after t2
   */
  public static int compDescription(AbstractTxn t1, AbstractTxn t2)
  {
    String t1Description = t1.getDescription();
    if (StringUtils.isBlank(t1Description)) {
      t1Description = t1.getParentTxn().getDescription();
    }
    String t2Description = t2.getDescription();
    if (StringUtils.isBlank(t2Description)) {
      t2Description = t2.getParentTxn().getDescription();
    }
    // A blank description falls back to the parent transaction's description; the comparison
    // ignores case.
    return t1Description.compareToIgnoreCase(t2Description);
  }

  /**
   * Compare the Date of two transactions, then the check numbers
   * @return 0 if properly sorted; -1 if t1 goes before t2; +1 if t1 goes after t2
   */
  public static int compDateCheckNum(AbstractTxn t1, AbstractTxn t2, boolean useTaxDate) {
    int dtCmp = useTaxDate ? compTaxDate(t1, t2) : compDate(t1, t2);
    return dtCmp == 0 ? compCheckNumAmt(t1, t2) : dtCmp;
  }

  public static int compDate(AbstractTxn t1, AbstractTxn t2) {
    return t1.getDateInt() - t2.getDateInt();
  }

  public static int compTaxDate(AbstractTxn t1, AbstractTxn t2) {
    return t1.getTaxDateInt() - t2.getTaxDateInt();
  }

  public static int compDateDateEntered(AbstractTxn t1, AbstractTxn t2)
  {
    int dtCmp = compDate(t1,t2);
    if (dtCmp ==0) {
      return compDateEntered(t1,t2);
    }
    return dtCmp;
  }

  /**
   * For split transactions: compare the other (non-split) account
   */
  public static int compAccountDateEntered(AbstractTxn t1, AbstractTxn t2) {
    String t1AcctStr;
    // Only a transaction with exactly one other side has a single counter-account; splits with
    // several or none use "", which sorts first.
    if (t1.getOtherTxnCount() != 1) {
      t1AcctStr = "";
    } else {
      t1AcctStr = t1.getOtherTxn(0).getAccount().getFullAccountName();
    }
    return compAccountDateEntered(t1AcctStr, t1, t2);
  }

  /**
   * For split transactions: compare the non-split side account, as already calculated in t1
   */
  private static int compAccountDateEntered(String t1AcctStr, AbstractTxn t1, AbstractTxn t2) {
    String t2AcctStr;
    if (t2.getOtherTxnCount() != 1) {
      t2AcctStr = "";
    } else {
      t2AcctStr = t2.getOtherTxn(0).getAccount().getFullAccountName();
    }
    int acCmp = t1AcctStr.compareTo(t2AcctStr);
    return acCmp == 0 ? compDateEntered(t1,t2) : acCmp;
  }

  /**
   * Compare the category (or non-category) accounts of two transactions,
   * then the date entered
   */
  public static int compCategoryDateEntered(AbstractTxn t1, AbstractTxn t2, boolean shouldBeCat) {
    int acCmp = compCategoryOrAccount(t1, t2, shouldBeCat);
    return acCmp == 0 ? compDateEntered(t1,t2) : acCmp;
  }

  public static int compCategoryOrAccount(AbstractTxn t1, AbstractTxn t2, boolean shouldBeCat) {
    String t1AcctStr = getCategoryAccountString(t1, shouldBeCat);
    String t2AcctStr = getCategoryAccountString(t2, shouldBeCat);
    return t1AcctStr.compareTo(t2AcctStr);
  }

  private static String getCategoryAccountString(AbstractTxn txn, boolean shouldBeCat) {
    String acctStr;
    Account a = shouldBeCat ? getCategoryFromTxn(txn) : getNonCategoryFromTxn(txn);
    acctStr = a == null ? "" : a.getFullAccountName();
    return acctStr;
  }

  // account types 6000 and 7000 are the category (expense/income) types
  public static Account getCategoryFromTxn(AbstractTxn txn) {
    final Account account;
    // With other than one other side, only the transaction's own account is considered.
    if (txn.getOtherTxnCount() != 1) {
      if ((txn.getAccount().getAccountType() == 6000) ||
              (txn.getAccount().getAccountType() == 7000)) {
        account = txn.getAccount();
      } else {
        account = null;
      }
    } else if (txn instanceof ParentTxn) {
      if ((txn.getOtherTxn(0).getAccount().getAccountType() == 6000) ||
              (txn.getOtherTxn(0).getAccount().getAccountType() == 7000)) {
        account = txn.getOtherTxn(0).getAccount();
      } else if ((txn.getAccount().getAccountType() == 6000) ||
              (txn.getAccount().getAccountType() == 7000)) {
        account = txn.getAccount();
      } else {
        account = null;
      }
    } else {
      SplitTxn split = (SplitTxn) txn;
      if ((split.getAccount().getAccountType() == 6000) ||
              (split.getAccount().getAccountType() == 7000)) {
        account = split.getAccount();
      } else {
        final Txn flipTxn = split.getFlipSide();
        if ((flipTxn.getAccount().getAccountType() == 6000) ||
                (flipTxn.getAccount().getAccountType() == 7000)) {
          account = flipTxn.getAccount();
        } else {
          account = null;
        }
      }
    }
    return account;
  }

  /**
   * The mirror of getCategoryFromTxn: it returns whichever side is not type 6000/7000, preferring
   * the transaction's own account, and null when both sides are categories.
   */
  public static Account getNonCategoryFromTxn(AbstractTxn txn) {
    final Account account;
    if (txn.getOtherTxnCount() != 1) {
      if ((txn.getAccount().getAccountType() != 6000) &&
          (txn.getAccount().getAccountType() != 7000)) {
        account = txn.getAccount();
      } else {
        account = null;
      }
    } else if (txn instanceof ParentTxn) {
      if ((txn.getAccount().getAccountType() == 6000) ||
          (txn.getAccount().getAccountType() == 7000)) {
        if ((txn.getOtherTxn(0).getAccount().getAccountType() == 6000) ||
            (txn.getOtherTxn(0).getAccount().getAccountType() == 7000)) {
          account = null;
        } else {
          account = txn.getOtherTxn(0).getAccount();
        }
      } else {
        account = txn.getAccount();
      }
    } else {
      SplitTxn split = (SplitTxn) txn;
      final Txn flipTxn = split.getFlipSide();
      if ((flipTxn.getAccount().getAccountType() == 6000) ||
          (flipTxn.getAccount().getAccountType() == 7000)) {
        if ((split.getAccount().getAccountType() == 6000) ||
            (split.getAccount().getAccountType() == 7000)) {
          account = null;
        } else {
          account = split.getAccount();
        }
      } else {
        account = flipTxn.getAccount();
      }
    }
    return account;
  }

  public static final int compDateEntered(AbstractTxn t1, AbstractTxn t2)
  {
    long dt1 = t1.getDateEntered();
    long dt2 = t2.getDateEntered();
    if (dt1<dt2) return -1;
    if (dt1>dt2) return 1;
    return compLastResort(t1, t2);
  }

  private static final int compLastResort(final Txn t1, final Txn t2) {
    // Same tie-break as LAST_RESORT_COMPARATOR, for AbstractTxn arguments: ID, then identity, then
    // hash code, then split index.
    int val = (int)(t1.getTxnId()-t2.getTxnId());
    if(val != 0) {
      return val;
    }
    if (t1 == t2) {
      return 0;
    }
  
    if (Main.DEBUG) {
      System.err.println("Warning: transactions have the same ID! ");
      System.err.println("  txn1: "+t1);
      System.err.println("  txn2: "+t2);
    }
  
    // if they have the same transaction ID but are not the same txn,
    // then compare their hashcodes to get a difference
    val = t1.hashCode()-t2.hashCode();
    if (val != 0) {
      return val;
    }
  
    // if that doesn't work, try split index
    if (t1 instanceof SplitTxn && t2 instanceof SplitTxn) {
      return t1.getParentTxn().indexOfSplit((SplitTxn) t1)-
             t2.getParentTxn().indexOfSplit((SplitTxn) t2);
    }
    if (t1 instanceof SplitTxn) return -1;
    return 1;
  }
  
  /**
   * Compare the check numbers of two transactions.
   * If one is blank, it sorts before the other;
   * if they're both blank, the transactions are "equal".
   * Numeric strings sort by value and after non-numeric ones;
   * non-numeric strings sort as strings.
   * @return 0 if properly sorted; -1 if t1 goes before t2; +1 if t1 goes after t2
   */
  public static int compCheckNumBoth(AbstractTxn t1, AbstractTxn t2)
  {
    return compCheckNumBoth(t1, t2, false);
  }

  public static int compCheckNumBoth(AbstractTxn t1, AbstractTxn t2, boolean forceUseParent)
  {
    // With forceUseParent, each parent's check number is used, so splits sort by the check number
    // on their parent.
    String chkNum1 = forceUseParent ? t1.getParentTxn().getCheckNumber() : t1.getCheckNumber();
    String chkNum2 = forceUseParent ? t2.getParentTxn().getCheckNumber() : t2.getCheckNumber();
    boolean t1Blank = StringUtils.isBlank(chkNum1);
    boolean t2Blank = StringUtils.isBlank(chkNum2);
    // Blank check numbers sort first; two blanks are equal, leaving the caller to break the tie.
    if (t1Blank && ! t2Blank) {
      return -1;
    }
    if (!t1Blank && t2Blank) {
      return 1;
    }
    if (t1Blank && t2Blank) {
      return 0;
    }
    
    // if the two check numbers are both numeric, sort by value
    boolean t1IsNumeric = StringUtils.isAllNumber(chkNum1);
    boolean t2IsNumeric = StringUtils.isAllNumber(chkNum2);
    int cmp = 0;
    if (t1IsNumeric && t2IsNumeric) {
      try {
        // If parsing fails (for example, a value too long for an int), the numbers are treated as
        // equal.
        cmp = Integer.parseInt(chkNum1) - Integer.parseInt(chkNum2);
      } catch (Exception ignore) {}

    } else if (t1IsNumeric) {
      // if only one is numeric, it sorts after
      cmp = 1;
    } else if (t2IsNumeric) {
      cmp = -1;
    } else {
      // compare as string
      cmp = chkNum1.compareTo(chkNum2);
    }
    return cmp;
  }

  public static int compCheckNumId(AbstractTxn t1, AbstractTxn t2)
  {
    int cmp = compCheckNumBoth(t1, t2, false);
    if (cmp != 0) {
      return cmp;
    }
    return compDateDateEntered(t1, t2);
  }

  public static int compCheckNumParent(AbstractTxn t1, AbstractTxn t2)
  {
    int cmp = compCheckNumBoth(t1, t2, true);
    if (cmp != 0) {
      return cmp;
    }
    return compDateDateEntered(t1, t2);
  }

  public static int compCheckNumAmt(AbstractTxn t1, AbstractTxn t2)
  {
    int cmp = compCheckNumBoth(t1, t2, false);
    if (cmp != 0) {
      return cmp;
    }
    long cmp2 = compAmount(t1, t2);
    // The long amount comparison is reduced to -1/0/1 so it fits in int without wrapping.
    return cmp2 < 0 ? -1 : cmp2 > 0 ? 1 : 0;
  }

  public static final int compCheckIntId(AbstractTxn t1, AbstractTxn t2)
  {
    // Sorts by the integer value of each check number, as returned by getCheckNumAsInt.
    int cmp = t1.getCheckNumAsInt()-t2.getCheckNumAsInt();
    return cmp == 0 ? compDateDateEntered(t1,t2) : cmp;
  }

  /**
   * Compare the transaction ID of two transactions.
   * @return 0 if properly sorted; -1 if t1 goes before t2; +1 if t1 goes after t2
   */
  public static int compId(AbstractTxn t1, AbstractTxn t2)
  {
    long id1 = t1.getTxnId();
    long id2 = t2.getTxnId();
    if (id1 < id2) {
      return -1;
    }
    if (id1 > id2) {
      return 1;
    }
    return 0;
  }

  public static boolean isTransactionSorted(int index, AbstractTxn t,
                                            TxnSet transactions, int sortedBy)
  {
    // t is taken as sitting at index; the check compares it only with its immediate neighbours.
    boolean isSorted = true;
    if (index>0) {
      AbstractTxn prev = transactions.getTxnAt(index-1);
      switch (sortedBy) {
        case DATE:
          if (compDateDateEntered(prev, t)>0) return false;
          break;
        case DATE_ENTERED:
          if (compDateEntered(prev, t)>0) return false;
          break;
        case DESCRIPTION:
          if (compDescriptionDateEntered(prev, t)>0) return false;
          break;
        case AMOUNT:
          if (compAmount(prev, t)>0) return false;
          break;
        case ACCOUNT:
          if (compAccountDateEntered(prev, t)>0) return false;
          break;
        case AccountUtil.DATE_THEN_STATUS :
          if (compDateThenStatus(prev, t)>0) return false;
          break;
        case AccountUtil.DATE_THEN_AMOUNT :
          if (compDateThenAmount(prev, t)>0) return false;
          break;
        case DATE_THEN_CHECKNUM :
          if (compDateCheckNum(prev, t, false)>0) return false;
          break;
        case AccountUtil.CHECKNUM :
          if (compCheckNumId(prev, t)>0) return false;
          break;
        case AccountUtil.CHECKNUM_INT :
          if (compCheckIntId(prev, t)>0) return false;
          break;
        case AccountUtil.CHECKNUM_PARENT :
          if (compCheckNumParent(prev, t)>0) return false;
          break;
        case TAXDATE_THEN_CHECKNUM:
          if (compDateCheckNum(prev, t, true)>0) return false;
          break;
        case AccountUtil.STATUS_THEN_CKNUM :
          if (compStatusChecknum(prev, t)>0) return false;
          break;
        case AccountUtil.CATEGORY:
          if (compCategoryDateEntered(prev, t, true)>0) return false;
          break;
        case AccountUtil.NOT_CATEGORY:
          if (compCategoryDateEntered(prev, t, false)>0) return false;
          break;
        case 4 :
          ;
        default:
          if (compStatus(prev, t)>0) return false;
          break;
      }
    }
    if (index<transactions.getSize()-1) {
      AbstractTxn next = transactions.getTxnAt(index+1);
      switch (sortedBy) {
        case DATE:
          // Here the neighbour is passed first, so the test is >= 0 rather than the <= 0 used for
          // the previous element.
          return compDateDateEntered(next, t)>=0;
        case DATE_ENTERED:
          return compDateEntered(next, t)>=0;
        case DESCRIPTION:
          return compDescriptionDateEntered(next, t)>=0;
        case AMOUNT:
          return compAmount(next, t)>=0;
        case ACCOUNT:
          return compAccountDateEntered(next, t)>=0;
        case DATE_THEN_STATUS :
          return compDateThenStatus(next, t)>=0;
        case DATE_THEN_AMOUNT :
          return compDateThenAmount(next, t)>=0;
        case DATE_THEN_CHECKNUM :
          return compDateCheckNum(next, t, false)>=0;
        case CHECKNUM :
          return compCheckNumId(next, t)>=0;
        case CHECKNUM_INT :
          return compCheckIntId(next, t)>=0;
        case CHECKNUM_PARENT :
          return compCheckNumParent(next, t)>=0;
        case TAXDATE_THEN_CHECKNUM:
          return compDateCheckNum(next, t, true)>=0;
        case STATUS_THEN_CKNUM :
          return compStatusChecknum(next, t)>=0;
        case CATEGORY:
          return compCategoryDateEntered(next, t, true)>=0;
        case NOT_CATEGORY:
          return compCategoryDateEntered(next, t, false)>=0;
        // Case 4 is STATUS_THEN_DATE and falls through to the default status comparison.
        case 4     :
          ;
        default:
          return compStatus(next, t)>=0;
      }
    }
    return true;
  }

  /* all sorts are ascending */
  public static void sortTransactions(TxnSet transactions, int sortField)
  {
    quicksortAscending(transactions, sortField, 0, transactions.getSize()-1);
    if (Main.DEBUG) {
      validateSort(transactions, sortField);
    }
  }

  private static void validateSort(TxnSet transactions, int sortField)
  {
    int errors = 0;
    // Debug only: out-of-order neighbours are printed to stderr and nothing is thrown.
    if (transactions.getSize()<=0) {
      return;
    }
    AbstractTxn t1 = transactions.getTxnAt(0);
    AbstractTxn t2;
    boolean ordered;
    for (int i=1; i<transactions.getSize(); i++) {
      t2 = transactions.getTxnAt(i);
      switch (sortField) {
        case AccountUtil.DATE:
          ordered = compDateDateEntered(t1, t2) <= 0;
          break;
        case AccountUtil.DATE_ENTERED:
          ordered = compDateEntered(t1, t2) <= 0;
          break;
        case AccountUtil.DESCRIPTION:
          ordered = compDescriptionDateEntered(t1, t2) <= 0;
          break;
        case AccountUtil.AMOUNT:
          ordered = compAmount(t1, t2) <= 0;
          break;
        case AccountUtil.ACCOUNT:
          ordered = compAccountDateEntered(t1, t2) <= 0;
          break;
        case AccountUtil.DATE_THEN_STATUS :
          ordered = compDateThenStatus(t1, t2) <= 0;
          break;
        case AccountUtil.DATE_THEN_AMOUNT :
          ordered = compDateThenAmount(t1, t2) <= 0;
          break;
        case AccountUtil.DATE_THEN_CHECKNUM :
          ordered = compDateCheckNum(t1, t2, false) <= 0;
          break;
        case AccountUtil.CHECKNUM :
          ordered = compCheckNumId(t1, t2) <= 0;
          break;
        case AccountUtil.CHECKNUM_INT :
          ordered = compCheckIntId(t1, t2) <= 0;
          break;
        case AccountUtil.CHECKNUM_PARENT :
          ordered = compCheckNumParent(t1, t2) <= 0;
          break;
        case AccountUtil.STATUS_THEN_CKNUM :
          ordered = compStatusChecknum(t1, t2) <= 0;
          break;
        case AccountUtil.CATEGORY:
          ordered = AccountUtil.compCategoryDateEntered(t1, t2, true) <= 0;
          break;
        case AccountUtil.NOT_CATEGORY:
          ordered = AccountUtil.compCategoryDateEntered(t1, t2, false) <= 0;
          break;
        case AccountUtil.TAXDATE_THEN_CHECKNUM :
          ordered = AccountUtil.compDateCheckNum(t1, t2, true) <= 0;
          break;
        case AccountUtil.STATUS_THEN_DATE :
          ;
        default:
          ordered = compStatus(t1, t2) <= 0;
          break;
      }
      if (!ordered) {
        System.err.println("OUT OF ORDER: "+t1+ "         and: "+t2);
        errors++;
      }
      t1 = t2;
    }
  }

  private static void quicksortAscending(TxnSet txns, int sort, int l, int h) {
    // Ranges of length 0 or 1 need no work; the checks below skip recursing into parts with fewer
    // than two elements.
    if( l < h ) {
      int piv_index = partitionAscending(txns,sort,l,h);
      if( piv_index-1-l > 0 )
          quicksortAscending(txns, sort, l, piv_index-1 );
      // The right part starts at the returned index itself, not index+1, because the pivot element
      // may have been swapped away and is not fixed in place.
      if( h-piv_index > 1 )
          quicksortAscending(txns, sort, piv_index, h );
    }
  }

  private static int partitionAscending(TxnSet txns, int sort, int l, int h){
    int i = l;
    int j = h;
    // The middle element is the pivot, written as (h-l)/2+l so the sum cannot overflow int.
    int pivot_index = (h-l)/2+l;
    
    AbstractTxn pivot = txns.getTxnAt(pivot_index);

    // Hoare-style scan: j moves down past elements greater than the pivot and i moves up past
    // smaller ones, then an out-of-order pair is swapped.
    while(true){
      switch (sort) {
        // The case labels must use the same comparator that insertSortedTransaction,
        // isTransactionSorted and validateSort use for each sort code, or those checks would
        // disagree with this ordering.
        case 0: //DATE:
          while(j >= l && (AccountUtil.compDateDateEntered(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compDateDateEntered(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
  
        case 1: //AccountUtil.DATE_ENTERED:
          while(j >= l && (AccountUtil.compDateEntered(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compDateEntered(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
  
        case 2: //AccountUtil.DESCRIPTION:
          while(j >= l && (AccountUtil.compDescriptionDateEntered(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compDescriptionDateEntered(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
        case 3: //AccountUtil.AMOUNT:
          while(j >= l && (AccountUtil.compAmount(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compAmount(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
  
        case 5: //AccountUtil.ACCOUNT:
          while(j >= l && (AccountUtil.compAccountDateEntered(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compAccountDateEntered(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
  

        case AccountUtil.DATE_THEN_STATUS :
          while(j >= l && (AccountUtil.compDateThenStatus(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compDateThenStatus(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
  
        case AccountUtil.DATE_THEN_AMOUNT :
          while(j >= l && (AccountUtil.compDateThenAmount(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compDateThenAmount(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
  

        case AccountUtil.DATE_THEN_CHECKNUM :
          while(j >= l && (AccountUtil.compDateCheckNum(txns.getTxnAt(j), pivot, false) > 0)) j--;
          while(i <= h && (AccountUtil.compDateCheckNum(txns.getTxnAt(i), pivot, false) < 0)) i++;
          break;
          
        case AccountUtil.CHECKNUM :
          while(j >= l && (AccountUtil.compCheckNumId(txns.getTxnAt(j), pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compCheckNumId(txns.getTxnAt(i), pivot) < 0)) i++;
          break;
          
        case AccountUtil.CHECKNUM_INT :
          while(j >= l && (AccountUtil.compCheckIntId(txns.getTxnAt(j), pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compCheckIntId(txns.getTxnAt(i), pivot) < 0)) i++;
          break;
          
        case AccountUtil.CHECKNUM_PARENT :
          while(j >= l && (AccountUtil.compCheckNumParent(txns.getTxnAt(j), pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compCheckNumParent(txns.getTxnAt(i), pivot) < 0)) i++;
          break;
          
        case AccountUtil.STATUS_THEN_CKNUM :
          while(j >= l && (AccountUtil.compStatusChecknum(txns.getTxnAt(j),pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compStatusChecknum(txns.getTxnAt(i),pivot) < 0)) i++;
          break;
          
        case AccountUtil.CATEGORY:
          while(j >= l && (AccountUtil.compCategoryDateEntered(txns.getTxnAt(j), pivot, true) > 0))
            j--;
          while(i <= h && (AccountUtil.compCategoryDateEntered(txns.getTxnAt(i), pivot, true) < 0))
            i++;
          break;
          
        case AccountUtil.NOT_CATEGORY:
          while(j >= l && (AccountUtil.compCategoryDateEntered(txns.getTxnAt(j), pivot, false) > 0))
            j--;
          while(i <= h && (AccountUtil.compCategoryDateEntered(txns.getTxnAt(i), pivot, false) < 0))
            i++;
          break;
          
        case AccountUtil.TAXDATE_THEN_CHECKNUM :
          while(j >= l && (AccountUtil.compDateCheckNum(txns.getTxnAt(j), pivot, true) > 0)) j--;
          while(i <= h && (AccountUtil.compDateCheckNum(txns.getTxnAt(i), pivot, true) < 0)) i++;
          break;

        // STATUS_THEN_DATE and any unknown sort code fall through to compStatus ordering.
        case AccountUtil.STATUS_THEN_DATE :
          ;
        default:
          while(j >= l && (AccountUtil.compStatus(txns.getTxnAt(j), pivot) > 0)) j--;
          while(i <= h && (AccountUtil.compStatus(txns.getTxnAt(i), pivot) < 0)) i++;
      }

      // i and j are not advanced after a swap; the next pass re-tests the swapped elements. This
      // stops because the pivot value itself halts both scans.
      if( i < j ){
        // switch places of the out-of-order transactions
        txns.swap(i, j);
      } else {
        return j;
      }
    }
  }

  //--------------------
  
  public static List<Integer> getAccountIdsOfType(RootAccount rootAccount, int accountType) {
    List<Integer> result = new ArrayList<Integer>();
    // Walks the whole tree under rootAccount and keeps the numbers of accounts whose type matches
    // exactly.
    for (Iterator acctIter = getAccountIterator(rootAccount); acctIter.hasNext();) {
      Account account = (Account) acctIter.next();
      if (account.getAccountType() == accountType) {
        result.add(account.getAccountNum());
      }
    }
    return result;
  }

  /*
   * Read the balance of the account as of the specified date.
   * This is calculated from the cached value, so it does not
   * require iterating all the transactions in the account.
   * XXX - this includes unprocessed status transactions XXX
   */
  public static long getBalanceAsOfDate(RootAccount rootAccount, Account account, int asofDate)
  {
    // Out-of-range dates come back as zero, so a zero from this call cannot be told apart from a
    // true zero balance.
    long[] balances = getBalancesAsOfDates(rootAccount, account, new int[] { asofDate }, true);
    return balances[0];
  }

  /**
   * Like {@link #getBalanceAsOfDate(RootAccount, Account, int)}, but lets you
   * control what happens if the date is before the earliest transaction in the account
   * 
   * @param rootAccount root account
   * @param account account of interest
   * @param asofDate date to use
   * @param outOfDateAsZero should out of date items be zero'd out
   * @return balance in the account as of this date
   */
  public static long getBalanceAsOfDate(RootAccount rootAccount, Account account, int asofDate, boolean outOfDateAsZero)
  {
    long[] balances = getBalancesAsOfDates(rootAccount, account, new int[] { asofDate }, outOfDateAsZero);
    return balances[0];
  }

  public static long[] getBalancesAsOfDates(RootAccount rootAccount, Account account, int[] asofDates)
  {
    return getBalancesAsOfDates(rootAccount, account, asofDates, true);
  }

  /**
   * Get the balances in an account for dates provided in the arguments.
   * XXX - request should return AccountBalance objects that indicate that
   * the data is "out of range" rather than 0 for the account balance - this
   * conditional zero is very confusing - for noe, we allow them to pass in
   * a boolean to dictate this.
   * 
   * @param rootAccount root
   * @param account account of interest
   * @param asofDates dates of interest
   * @param outOfDateAsZero if there are dates out of range, do we zero them or put in Long.MIN_VALUE
   * @return array of balances, in the same order as asofDates
   */
  public static long[] getBalancesAsOfDates(RootAccount rootAccount, Account account, int[] asofDates, boolean outOfDateAsZero)
  {
    // Null or empty asofDates yields an empty array, never null.
    if (asofDates == null || asofDates.length == 0) {
      return new long[0];
    }
    long[] balances = new long[asofDates.length];

    // if there is no initialized creation date, or the date is before the creation
    // date, the balance starts out marked as out of range
    int creationDateInt = account.getCreationDateInt();
    boolean uninitialized = account.getCreationDate() == 0 || creationDateInt == 0;
    for (int index=0; index<balances.length; index++) {
      // Accounts with no creation date, and dates before the creation date, start as
      // Long.MIN_VALUE, which marks "out of range"; the subtraction loop below skips such slots.
      if (uninitialized || asofDates[index] < creationDateInt) {
        balances[index] = Long.MIN_VALUE;
      } else {
        balances[index] = account.getBalance();
      }
    }

    TxnSet acctTxns = rootAccount.getTransactionSet().getTransactionsForAccount(account);
    if (acctTxns.getSize() == 0) {
      // With no transactions, only creation-date checks decide the range; the cached balance
      // stands for every in-range date without a split correction.
      if (outOfDateAsZero) {
        replaceOutOfDateWithZero(balances);
      }
      return balances;
    }

    // force the transactions in the table to be sorted by date
    sortTransactions(acctTxns, AccountUtil.DATE_THEN_AMOUNT);

    // we use the date of the first transaction to determine that we've reached
    // before dates which were before the earliest transaction
    int firstDate = acctTxns.getTxnAt(0).getDateInt();
    // dates on or after the first transaction are no longer out of range
    for (int index=0; index<balances.length; index++) {
      // A date on or after the first transaction is back in range even if it is before the
      // creation date, because the transaction history covers it.
      if (balances[index] == Long.MIN_VALUE && firstDate <= asofDates[index]) {
        balances[index] = account.getBalance();
      }
    }

    //
    //  If all asofDates are on or after the last transaction, the
    //  cached balance of the account is already the answer...
    //
    int today = Util.getStrippedDateInt();
    int lastDate = acctTxns.getLastTxn().getDateInt();
    boolean allDatesAfterLastDate = true;
    for (int asofDate : asofDates) {
      if (asofDate < lastDate) {
        allDatesAfterLastDate = false;
        break;
      }
    }
    // When no asofDate is before the last transaction, every in-range slot already holds the
    // cached balance and only needs the split correction.
    if (allDatesAfterLastDate) {
      // The split correction runs before the zero replacement so that Long.MIN_VALUE slots are
      // skipped rather than adjusted.
      balances = getCorrectedBalances(balances, asofDates, account.getCurrencyType(), today);
      if (outOfDateAsZero) {
        replaceOutOfDateWithZero(balances);
      }
      return balances;
    }
    
    Enumeration txns = acctTxns.getAllTxns();

    while (txns.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn)txns.nextElement();
      int date = txn.getDateInt();

      boolean allDatesAfterTxnDate = true;
      for (int asofDate : asofDates) {
        if (date > asofDate) {
          allDatesAfterTxnDate = false;
          break;
        }
      }
      // Transactions are in date order, so once every asofDate is on or after this one, no later
      // transaction can affect any requested balance.
      if (allDatesAfterTxnDate) {
        break;
      }

      // Amounts are adjusted for splits at the transaction date so they can be subtracted from the
      // split-adjusted cached balance; getCorrectedBalances undoes the adjustment per asofDate
      // afterwards.
      long amount = account.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue());

      for (int index=0; index<asofDates.length; index++) {
        // only do this if we are actively tracking the asof date
        // and if it is after the current date
        if (date > asofDates[index] && balances[index] != Long.MIN_VALUE) {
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
    for (int index=0; index<balances.length; index++) {
      if (balances[index] == Long.MIN_VALUE) {
        balances[index] = 0;
      }
    }
  }

  private static long[] getCorrectedBalances(long[] balances, int[] asofDates, CurrencyType currency, int today) {
    // adjust all the dates
    for (int index=0; index<asofDates.length; index++) {
      // but we don't need to adjust the ones that aren't active
      if (balances[index] != Long.MIN_VALUE) {
        balances[index] = currency.unadjustValueForSplitsInt(asofDates[index], balances[index], today);
      }
    }
    return balances;
  }

}
