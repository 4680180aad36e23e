package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;

import java.util.Vector;

/**
 * Account filter whose rules are set through the setters below; every account type starts hidden,
 * so nothing matches until showAllAccountTypes or a setShow...Accounts call turns a type on.
 */
public class DefaultAcctSearch
    implements AcctFilter
{
  public static final int FORMAT_FULL_PATH = 0;
  public static final int FORMAT_INDENTED = 1;

  private Account parentAccount = null;
  private Account containerAccount = null;
  private boolean showOnlyOnlineBankingCandidates = false;
  private boolean showOnlyOnlineBillPayCandidates = false;


  private int formatMethod = FORMAT_INDENTED;

  private Vector dontShowAccounts;
  private boolean hideInactive = false;

  private boolean showBankAccounts = false;
  private boolean showExpenseAccounts = false;
  private boolean showIncomeAccounts = false;
  private boolean showRootAccounts = false;
  private boolean showInvestAccounts = false;
  private boolean showCreditCardAccounts = false;
  private boolean showLoanAccounts = false;
  private boolean showSecurityAccounts = false;
  private boolean showAssetAccounts = false;
  private boolean showLiabilityAccounts = false;
  private boolean showOtherAccounts = false;


  public DefaultAcctSearch() {
    dontShowAccounts = new Vector();
  }

  /**
   * Sets the format used by the <code>format</code> method.
   */
  public void setFormatMethod(int fmtMethod) {
    formatMethod = fmtMethod;
  }

  /**
   * Determines if the <code>acct</code> should be selected or not.
   */
  public boolean matches(Account acct) {
    // An account is rejected if it or any parent is inactive, before any other test, so no setting
    // can bring it back.
    if (acct.getAccountOrParentIsInactive()) {
      return false;
    }

    // if set, check that the account is an online banking candidate
    if (showOnlyOnlineBankingCandidates) {
      return acct.isOnlineBankingCandidate();
    }

    // if set, check that the account is an online bill pay candidate
    if (showOnlyOnlineBillPayCandidates) {
      return acct.isOnlineBillpayCandidate();
    }

    // Check that the account type is being shown.
    if (!accountTypeIsViewable(acct.getAccountType())) {
      return false;
    }

    // check that we're not ignoring this account
    if (dontShowAccounts.contains(acct)) {
      return false;
    }

    // if a parent account is set, the account should be a descendant of it
    if ((parentAccount != null) && (!acct.isDescendantOf(parentAccount))) {
      return false;
    }

    // check if we're ignoring inactive accounts
    if ((hideInactive) && (acct.getBalance() == 0) && (acct.getHideOnHomePage())) {
      return false;
    }

    // if set, make sure this is not the account we're inside
    if (acct != null && containerAccount == acct) {
      return false;
    }

    // all tests pass
    return true;

  }

  /**
   * Types with no case of their own fall through to showOtherAccounts.
   */
  private final boolean accountTypeIsViewable(Account.AccountType acctType) {
    switch (acctType) {
    case BANK:
      return showBankAccounts;
    case EXPENSE:
      return showExpenseAccounts;
    case INCOME:
      return showIncomeAccounts;
    case ROOT:
      return showRootAccounts;
    case INVESTMENT:
      return showInvestAccounts;
    case CREDIT_CARD:
      return showCreditCardAccounts;
    case SECURITY:
      return showSecurityAccounts;
    case LOAN:
      return showLoanAccounts;
    case ASSET:
      return showAssetAccounts;
    case LIABILITY:
      return showLiabilityAccounts;
    default:
      return showOtherAccounts;
    }
  }

  /**
   * Provide a printed representation of the <code>acct</code>. The method
   * used to format the name depends upon the value specified using
   * <code>setFormatMethod</code>. The following formats are supported:
   * <ul>
   * <li>FORMAT_FULL_PATH: the return value will be the full account name
   * <li>FORMAT_INDENTED: the return value will be the indented account name
   * </ul>
   */
  public String format(Account acct) {
    // Any value other than FORMAT_FULL_PATH, including unknown ones, gives the indented name.
    switch (formatMethod) {
    case FORMAT_FULL_PATH:
      return acct.getFullAccountName();
    default:
      return acct.getIndentedName();
    }
  }

  public void clearDontShowAccounts() {
    dontShowAccounts.removeAllElements();
  }

  public void setShowOnlyDescendantsOf(Account acct) {
    parentAccount = acct;
  }

  public void setShowOnlyOnlineBankingCandidates(boolean val) {
    showOnlyOnlineBankingCandidates = val;
  }

  public void setShowOnlyOnlineBillPayCandidates(boolean val) {
    showOnlyOnlineBillPayCandidates = val;
  }

  /**
   * Adding does not check for duplicates, so one account can appear several times; removal loops
   * until every copy is gone. A null account is ignored.
   */
  public void setShowAccount(Account account, boolean val) {
    if (account == null) {
      return;
    }

    if (val) {
      if (dontShowAccounts.contains(account)) {
        while (dontShowAccounts.removeElement(account)) {
        }
      }
    }
    else { // (!val) - don't show account
      dontShowAccounts.addElement(account);
    }
  }

  public void setDontShowInactiveAccounts(boolean hideInactive) {
    this.hideInactive = hideInactive;
  }

  public void showAllAccountTypes() {
     showBankAccounts = true;
     showExpenseAccounts = true;
     showIncomeAccounts = true;
     showRootAccounts = true;
     showInvestAccounts = true;
     showCreditCardAccounts = true;
     showLoanAccounts = true;
     showSecurityAccounts = true;
     showAssetAccounts = true;
     showLiabilityAccounts = true;
     showOtherAccounts = true;
   }

  public void setShowBankAccounts(boolean val) {
      if(val != showBankAccounts) {
          showBankAccounts = val;
      }
  }

  public void setShowExpenseAccounts(boolean val) {
      if(val != showExpenseAccounts) {
          showExpenseAccounts = val;
      }
  }

  public void setShowIncomeAccounts(boolean val) {
      if(val != showIncomeAccounts) {
          showIncomeAccounts = val;
      }
  }

  public void setShowRootAccounts(boolean val) {
      if(val != showRootAccounts) {
          showRootAccounts = val;
      }
  }

  public void setShowInvestAccounts(boolean val) {
      if(val != showInvestAccounts) {
          showInvestAccounts = val;
      }
  }

  public void setShowCreditCardAccounts(boolean val) {
      if(val != showCreditCardAccounts) {
          showCreditCardAccounts = val;
      }
  }

  public void setShowLoanAccounts(boolean val) {
      if(val != showLoanAccounts) {
          showLoanAccounts = val;
      }
  }

  public void setShowSecurityAccounts(boolean val) {
      if(val != showSecurityAccounts) {
          showSecurityAccounts = val;
      }
  }

  public void setShowAssetAccounts(boolean val) {
      if(val != showAssetAccounts) {
          showAssetAccounts = val;
      }
  }

  public void setShowLiabilityAccounts(boolean val) {
      if(val != showLiabilityAccounts) {
          showLiabilityAccounts = val;
      }
  }

  public void setShowOtherAccounts(boolean val) {
      if(val != showOtherAccounts) {
          showOtherAccounts = val;
      }
  }

  /**
   * Compared by reference; the matching test in matches also uses identity, not equals.
   */
  public void setContainerAccount(Account acct) {
      if(containerAccount != acct) {
          containerAccount = acct;
      }
  }

  public Account getContainerAccount() {
      return containerAccount;
  }

}
