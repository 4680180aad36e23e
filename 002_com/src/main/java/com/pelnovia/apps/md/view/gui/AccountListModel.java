/*
 * Keeps a flat, filtered list of the accounts under a root account and serves it to a combo box,
 * together with one selected account. The filters are per-type show flags, a set of hidden
 * accounts, an optional ancestor, two online-candidate modes and an inactive flag. Most filter
 * setters and the book's added and modified callbacks call rebuildList, which walks the tree
 * depth-first, repairs a selection that no longer passes, and queues run on the Swing event thread
 * to fire a contents-changed event. setSelectedItem accepts accounts or text matched against full
 * account names, refuses accounts that are not choosable, and notifies item listeners;
 * setSelectedAccount and setSelectedAccountIndex change the selection without any event. goneAway
 * unregisters the listener that the constructor adds to the book.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;

import java.awt.ItemSelectable;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * <p>
 * The AccountListModel is a ComboBoxModel that lets one choose any of the
 * accounts in an AccountBook.
 * </p>
 *
 * @see JComboBox
 * @see ComboBoxModel
 */
public class AccountListModel extends AbstractListModel
  implements ComboBoxModel, AccountListener, ItemSelectable,
  Runnable {

  /**
   * Root of the subtree that rebuildList walks; it is set once in the constructor.
   */
  private Account   rootAccount;
  /**
   * Item listeners that fireItemEvent notifies when setSelectedItem changes the selection.
   */
  private Vector    listSelectionListeners;
  private Vector    treeModelListeners = null;
  /**
   * Visible accounts in depth-first pre-order: the root first, then each child followed by its
   * descendants. It is cleared and refilled in place on every rebuild.
   */
  private Vector    accountList;
  /**
   * Current selection. setSelectedAccount stores any account unchecked, so this need not be an
   * element of accountList.
   */
  private Account   selectedItem = null;
  /**
   * When set, it becomes the source of item events; otherwise the model itself is the source.
   */
  private JComboBox acctChoice = null;

  /**
   * Accounts hidden explicitly. setShowAccount(acct, false) appends on every call, so the same
   * account can appear more than once.
   */
  private Vector dontShowAccounts;
  /**
   * Never choosable, and skipped by getDefaultAccount and matchAccountName.
   */
  private Account containerAccount = null;
  /**
   * When either online-candidate flag is true, the candidate test alone decides viewability and
   * choosability, and every later check is bypassed; the banking flag is tested first.
   */
  private boolean showOnlyOnlineBankingCandidates = false;
  private boolean showOnlyOnlineBillPayCandidates = false;
  /**
   * When non-null, only accounts for which isDescendantOf returns true for this account pass.
   */
  private Account parentAccount = null;
  /**
   * Read only by isAccountViewable, and its setter does not rebuild the list.
   */
  private boolean hideInactive = false;

  /**
   * Every type flag starts false, so no account passes the type check until a setter or
   * showAllAccountTypes turns one on.
   */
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


  /**
   * Creates a new AccountListModel of the given rootAccount's subtree
   * without sorting the accounts.
   * <p>
   * @param rootAccount  The root account of the subtree of which you want a
   *                     ComboBoxModel.
   */
  public AccountListModel (Account rootAccount) {
    this (rootAccount, false);
  }


  /**
   * Creates a new AccountListModel of the given rootAccount's subtree. The
   * model registers itself as an account listener on the root account's
   * book.
   * @param rootAccount The root account of the subtree you are interested in.
   * @param sortAccounts Whether or not to sort the accounts of the root
   *                     account first.
   */
  public AccountListModel (Account rootAccount,
                           boolean sortAccounts) {
    this.rootAccount =  rootAccount;
    // Sorting happens before the walk, so the list order follows the sorted children.
    if (sortAccounts)
      rootAccount.sortAccounts();

    accountList = new Vector();
    dontShowAccounts = new Vector();
    listSelectionListeners = new Vector();

    // Registered before the first rebuild; goneAway removes this registration.
    rootAccount.getBook()
      .addAccountListener(this);

    rebuildList();
    // With every flag still at its initial false value, isAccountViewable as written admits
    // nothing, so the list is normally empty here and the selection stays null.
    if (accountList.size() > 0)
      selectedItem = (Account) accountList.elementAt(0);
  }


  /**
   * Returns the root account of this model.
   * @return The root account of this model, which is the subtree from
   *         which this model was built.
   */
  public Account getRoot() {
    return rootAccount;
  }


  public void setAccountChoice (JComboBox acctChoice) {
    this.acctChoice = acctChoice;
  }


  public void goingAway () {
  }

  public void goneAway () {
    // Stops book notifications, after which the list no longer follows account changes.
    rootAccount.getBook ().removeAccountListener (this);
  }

  /**
   * Result follows input order, skipping nulls and accounts not in the list; for [A, null, X, B]
   * with A at 0, B at 3 and X absent, ia fills as [0, 3, 0, 0] and [0, 3] is returned.
   */
  public int[] getIndexesForAccounts (Account[] accts) {
    int[] ia = new int[(accts == null) ? 0 : accts.length];
    int matchCount = 0;
    for (int i = 0; accts != null && i < accts.length; i++) 
      if (accts[i] != null) {
        int idx = getIndexForAccount (accts[i]);
        if (idx >= 0)
          ia[matchCount++] = idx;
      }
    // trim to the matched indexes
    int[] toReturn = new int[matchCount];
    // Drops the unused tail left by the skipped entries.
    System.arraycopy (ia, 0, toReturn, 0, matchCount);
    return toReturn;
  }

  public void clearDontShowAccounts () {
    dontShowAccounts.removeAllElements ();
    rebuildList ();
  }
  

  /**
   * Passing null lifts the ancestor restriction.
   */
  public void setShowOnlyDescendantsOf (Account acct) {
    parentAccount = acct;
    rebuildList ();
  }


  public void setShowOnlyOnlineBankingCandidates (boolean val) {
    showOnlyOnlineBankingCandidates = val;
    rebuildList ();
  }


  public void setShowOnlyOnlineBillPayCandidates (boolean val) {
    showOnlyOnlineBillPayCandidates = val;
    rebuildList ();
  }


  /**
   * A null account is ignored, and the list is not rebuilt in that case.
   */
  public void setShowAccount (Account account, boolean val) {
    if (account == null)
      return;
    if (val) {
      // Vector.removeElement removes only the first occurrence and returns false once none remain,
      // so the loop strips every duplicate.
      if (dontShowAccounts.contains (account))
        while (dontShowAccounts.removeElement (account));
    } else
      dontShowAccounts.addElement (account);
    rebuildList ();
  }

  public void setDontShowInactiveAccounts (boolean hideInactive) {
    // Takes effect only at the next rebuild, triggered by another setter or an account event.
    this.hideInactive = hideInactive;
  }

  /**
   * Turns on every type flag, including root and other, with a single rebuild.
   */
  public void showAllAccountTypes () {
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
    rebuildList ();
  }
  

  /**
   * Each type setter rebuilds only when the flag actually changes.
   */
  public void setShowBankAccounts (boolean val) {
    if (val != showBankAccounts) {
      showBankAccounts = val;
      rebuildList ();
    }
  }


  public void setShowExpenseAccounts (boolean val) {
    if (val != showExpenseAccounts) {
      showExpenseAccounts = val;
      rebuildList ();
    }
  }


  public void setShowIncomeAccounts (boolean val) {
    if (val != showIncomeAccounts) {
      showIncomeAccounts = val;
      rebuildList ();
    }
  }


  public void setShowRootAccounts (boolean val) {
    if (val != showRootAccounts) {
      showRootAccounts = val;
      rebuildList ();
    }
  }


  public void setShowInvestAccounts (boolean val) {
    if (val != showInvestAccounts) {
      showInvestAccounts = val;
      rebuildList ();
    }
  }


  public void setShowCreditCardAccounts (boolean val) {
    if (val != showCreditCardAccounts) {
      showCreditCardAccounts = val;
      rebuildList ();
    }
  }


  public void setShowLoanAccounts (boolean val) {
    if (val != showLoanAccounts) {
      showLoanAccounts = val;
      rebuildList ();
    }
  }


  public void setShowSecurityAccounts (boolean val) {
    if (val != showSecurityAccounts) {
      showSecurityAccounts = val;
      rebuildList ();
    }
  }


  public void setShowAssetAccounts (boolean val) {
    if (val != showAssetAccounts) {
      showAssetAccounts = val;
      rebuildList ();
    }
  }


  public void setShowLiabilityAccounts (boolean val) {
    if (val != showLiabilityAccounts) {
      showLiabilityAccounts = val;
      rebuildList ();
    }
  }


  public void setShowOtherAccounts (boolean val) {
    if (val != showOtherAccounts) {
      showOtherAccounts = val;
      rebuildList ();
    }
  }


  // From AccountListener interface ...
  public void accountModified (Account account) {
    // Any modification triggers a full rebuild rather than an in-place update.
    rebuildList();
  }

  // From AccountListener interface ...
  public void accountDeleted (Account parentAccount, Account acct) {
    // Only the deleted account itself is removed. Its index is taken before removal so that the
    // single-row removal event reports the right position.
    int index = accountList.indexOf (acct);
    if (index >= 0) {
      accountList.removeElement (acct);
      // The replacement selection is set without firing an item event.
      if (selectedItem == acct)
        selectDefaultAccount();
      fireIntervalRemoved (this, index, index);
    }
  }

  // From AccountListener interface ...
  public void accountAdded (Account parentAccount, Account acct) {
    rebuildList();
  }

  // From AccountListener interface ...
  public void accountBalanceChanged (Account acct) {
  }


  public void setContainerAccount (Account acct) {
    // Compared by identity; a change rebuilds the list and revalidates the selection.
    if (containerAccount != acct) {
      containerAccount = acct;
      rebuildList ();
    }
  }

  public Account getContainerAccount () {
    return containerAccount;
  }

  public final int getIndexForAccount (Account acct) {
    return accountList.indexOf (acct);
  }

  /**
   * Any type not listed, for example a new enum constant, falls to showOtherAccounts.
   */
  private final boolean accountTypeIsViewable (Account.AccountType t) {
    switch (t) {
      case BANK : return showBankAccounts;
      case EXPENSE : return showExpenseAccounts;
      case INCOME : return showIncomeAccounts;
      case ROOT : return showRootAccounts;
      case INVESTMENT : return showInvestAccounts;
      case CREDIT_CARD : return showCreditCardAccounts;
      case SECURITY : return showSecurityAccounts;
      case LOAN : return showLoanAccounts;
      case ASSET : return showAssetAccounts;
      case LIABILITY : return showLiabilityAccounts;
      default : return showOtherAccounts;
    }
  }

  /**
   * Unlike isAccountViewable, this ignores the type flags and the inactive filter, so an account
   * absent from the list can still be choosable. The container check runs before the
   * online-candidate modes.
   */
  public boolean isAccountChoosable (Account acct) {
    if (acct != null && acct == containerAccount)
      return false;
    if (showOnlyOnlineBankingCandidates)
      return acct.isOnlineBankingCandidate();
    else if (showOnlyOnlineBillPayCandidates)
      return acct.isOnlineBillpayCandidate();
    if (dontShowAccounts.contains (acct))
      return false;
    if ((parentAccount != null) && !acct.isDescendantOf (parentAccount))
      return false;
    return true;
  }

  /**
   * Checks run in order: the online-candidate modes, then the type flag, then the hidden set, then
   * the ancestor, then the inactive rule.
   */
  public boolean isAccountViewable (Account acct) {
    if (showOnlyOnlineBankingCandidates)
      return acct.isOnlineBankingCandidate();
    else if (showOnlyOnlineBillPayCandidates)
      return acct.isOnlineBillpayCandidate();
    if (!accountTypeIsViewable (acct.getAccountType ()))
      return false;
    if (dontShowAccounts.contains (acct))
      return false;
    if ((parentAccount != null) && !acct.isDescendantOf (parentAccount))
      return false;
    // Hidden only when all three hold: hideInactive is on, the balance is exactly zero, and
    // getHideOnHomePage returns true.
    if (hideInactive && (acct.getBalance () == 0) &&
         acct.getHideOnHomePage ())
      return false;
    return true;
  }

  private void rebuildList () {
    int size = -1;
    // Holds the vector's monitor while clearing and refilling it, so other code locking the same
    // vector never sees a half-built list.
    synchronized (accountList) {
      accountList.removeAllElements();
      if (isAccountViewable (rootAccount))
        accountList.addElement (rootAccount);

      Account acct = null;
      // Each direct child is tested, and its descendants are then added whether or not the child
      // itself passed, so a hidden parent does not hide its children.
      for (int i = 0; i < rootAccount.getSubAccountCount(); i++) {
        acct = rootAccount.getSubAccount(i);
        if (isAccountViewable (acct))
          accountList.addElement(acct);
        addSubAccountsToList(acct);
      }
      // A selection that no longer passes is cleared; a default is chosen only when the list is
      // non-empty. No item event is fired either way.
      if (selectedItem != null && !isAccountViewable (selectedItem)) {
        selectedItem = null;
        if (accountList.size() > 0)
          selectDefaultAccount();
      }
      size = accountList.size();
    }

    // Notify list listeners later on the event dispatch thread, outside
    // of the synchronized block
    SwingUtilities.invokeLater(this);
  }

  /**
   * Runs later on the event dispatch thread and reads the list size at that moment, so several
   * quick rebuilds each report the latest list. For an empty list the range is 0 to -1.
   */
  public void run () {
    fireContentsChanged(this, 0, accountList.size()-1);
  }

  /**
   * Recursive pre-order walk, appending each visible account before its own subaccounts.
   */
  private void addSubAccountsToList(Account newAcct) {
    Account acct = null;
    for (int i = 0; i < newAcct.getSubAccountCount(); i++) {
      acct = newAcct.getSubAccount(i);
      if (isAccountViewable(acct))
        accountList.addElement(acct);
      // Recurses even when acct itself was rejected.
      addSubAccountsToList (acct);
    }
  }


  /**
   * An index outside 0..size-1 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
   */
  public Account getAccountAt(int index) {
    return (Account) getElementAt(index);
  }

  // From AbstractListModel ...
  public Object getElementAt(int index) {
    return (accountList.elementAt(index));
  }


  // From AbstractListModel ...
  public int getSize() {
    return (accountList.size());
  }


  // From ItemSelectable interface ...
  public void addItemListener (ItemListener listener) {
    listSelectionListeners.addElement (listener);
  }

  // From ItemSelectable interface ...
  public void removeItemListener (ItemListener listener) {
    listSelectionListeners.removeElement (listener);
  }

  // From ItemSelectable interface ...
  public Object[] getSelectedObjects () {
    // Returns a one-element array when something is selected and an empty array otherwise.
    if (selectedItem != null) {
      Object[] selectedObjects = new Object[1];
      selectedObjects[0] = selectedItem;
      return selectedObjects;
    } else
      return new Object[0];
  }

  /**
   * One event is built lazily, only when at least one listener exists, and it is shared by all
   * listeners.
   */
  private void fireItemEvent (Account account) {
    ItemEvent event = null;
    Enumeration lenum = listSelectionListeners.elements();
    while (lenum.hasMoreElements()) {
      if (event == null)
        event = new ItemEvent((acctChoice==null)?this:acctChoice,
                              ItemEvent.ITEM_STATE_CHANGED,
                              (Object) account,
                              ItemEvent.SELECTED);
      // Each listener call is wrapped, so an exception is printed and the remaining listeners are
      // still notified.
      try {
        ((ItemListener)lenum.nextElement()).itemStateChanged(event);
      }
      catch (Exception e) {
        System.err.println("Got exception dispatching event: "+e);
        e.printStackTrace(System.err);
      }
    }
  }


  // From ComboBoxModel ...
  public Object getSelectedItem() {
    return getSelectedAccount();
  }


  public Account getSelectedAccount() {
    return selectedItem;
  }


  /**
   * Stores the account without checking it against the list and without firing an event.
   */
  public void setSelectedAccount (Account selectedAccount) {
    selectedItem = selectedAccount;
  }

  /**
   * Tries in order: the container's default category if choosable, then the first listed
   * non-register account other than the container, then the first listed account other than the
   * container, and finally null.
   */
  public Account getDefaultAccount () {
    // First try the default category of the container account, if
    // it is choosable ...
    Account defAcct = null;
    if (containerAccount != null) defAcct = containerAccount.getDefaultCategory();

    if ((defAcct != null) && isAccountChoosable (defAcct))
      return defAcct;
    else {

      // If that still doesn't work then we will see if we can
      // find the first account in the list that is not a
      // register account ...

      for (int i = 0; i < accountList.size(); i++) {
        Account acct = (Account)accountList.elementAt(i);
        if (acct != null && (acct != containerAccount) &&
            !acct.isRegisterAccount())
          return acct;
      }
      // if we still have no account then we will grab the first account
      // in the list

      for (int i = 0; i < accountList.size(); i++) {
        Account acct = (Account)accountList.elementAt(i);
        if (acct != null && (acct != containerAccount)) return acct;
      }
    }
    return null;
  }


  private void selectDefaultAccount() {
    setSelectedAccount(getDefaultAccount());
  }

  /**
   * An index out of range clears the selection; no event is fired either way.
   */
  public void setSelectedAccountIndex(int index) {
    if (accountList.size() > index && index >= 0)
      selectedItem = (Account) accountList.elementAt(index);
    else
      selectedItem = null;
  }

  /**
   * Three passes: an exact case-sensitive full name, then the shortest full name starting with the
   * text, then the same prefix test ignoring case. For "Fo" against "Food:Dining" (11 chars) and
   * "Food:Groceries" (14), the second pass returns "Food:Dining".
   */
  public Account matchAccountName (String accountName) {
    Account acct = null;

    // first find the account name with this name,
    // check for an exact match ...

    for (int i = 0; i < accountList.size(); i++) {
      acct = (Account) accountList.elementAt(i);
      if ((containerAccount != acct) &&
          acct.getFullAccountName().equals(accountName))
        return acct;
    }

    // see if we start with that name ...

    Account shortestMatch = null;
    // -1 means no prefix match yet; strict less-than keeps the earliest account among names of
    // equal length.
    int shortestLen = -1;

    for (int i = 0; i < accountList.size(); i++) {
      acct = (Account) accountList.elementAt(i);
      if (acct != containerAccount) {
        String tmp = acct.getFullAccountName();
        if (tmp.startsWith(accountName)
            && (shortestLen < 0 || tmp.length() < shortestLen)) {
          shortestMatch = acct;
          shortestLen = tmp.length();
        }
      }
    }

    if (shortestMatch != null) return shortestMatch;

    // and again with no case sensitivity ...
    accountName = accountName.toUpperCase();
    // Reached only when the second pass found nothing, so shortestLen is still -1 and this pass
    // starts fresh.
    for (int i = 0; i < accountList.size(); i++) {
      acct = (Account) accountList.elementAt(i);
      if (acct != containerAccount) {
        String tmp = acct.getFullAccountName().toUpperCase();
        if (tmp.startsWith(accountName)
            && (shortestLen < 0 || tmp.length() < shortestLen)) {
          shortestMatch = acct;
          shortestLen = tmp.length();
        }
      }
    }

    if (shortestMatch != null) return shortestMatch;

    // we got nothing!
    return null;
  }

  // From ComboBoxModel ...
  public void setSelectedItem(Object item) {
    // Null picks the first entry and fires an event only when nothing is selected; otherwise the
    // current selection is kept.
    if (item == null) {
      if (selectedItem == null) {
        if (accountList.size() > 0) {
          selectedItem = (Account) accountList.elementAt(0);
          fireItemEvent(selectedItem);
        }
      }
      return;
    }
    // Text equal, ignoring case, to the current selection's full name keeps that selection;
    // otherwise the name is matched, and text with no match returns without changing anything.
    if (!(item instanceof Account)) {
      // a non-account value is matched against the account names
      item = String.valueOf(item);
      if (selectedItem!=null &&
          selectedItem.getFullAccountName().equalsIgnoreCase((String)item)) {
        item = selectedItem;
      } else {
        System.err.println("Warning: tried to set account choice to a string value: '"+item+"'");
        Account newAcct = matchAccountName ((String)item);
        if (newAcct == null) return;
        item = newAcct;
      }
    }
    // An unmatched string has already returned, so the item here is always an account.
    if (!isAccountChoosable ((Account)item)) {
      // A refused account leaves the selection unchanged apart from this stderr line.
      System.err.println ("account '"+item+"' is not choosable!");
      return;
    }
    if (item == containerAccount) {
      try {
        Toolkit.getDefaultToolkit ().beep ();
      } catch (Exception e) {}
    } else if (item != selectedItem) {
      // An event fires only on a real change; selecting the current account again does nothing.
      selectedItem = (Account) item;
      fireItemEvent(selectedItem);
    }
  }

}
