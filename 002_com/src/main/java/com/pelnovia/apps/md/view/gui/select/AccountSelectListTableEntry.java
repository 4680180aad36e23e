package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.AccountFilter;

/**
 * This holds underlying data for an entry in the account selector view. It
 * basically contains the information for an entry in the account selector as
 * well as a selection state
 */
class AccountSelectListTableEntry {

  /** Whether or not the item is selected */
  private boolean _selected;

  /** The account */
  private final Account _account;

  /** The displayname */
  private final String _name;

  /** The tooltip to display for the account */
  private final String _toolTip;

  /** The type of the entry (used in "by type" selection mode) */
  private final String _type;

  /** For "non-Account" entries, this holds a "special" account type value */
  private final Account.AccountType _accountType;


  /**
   * Constructs an entry for an underlying account in the table
   *
   * @param acct Account entry
   * @param nm Account display name
   * @param toolTip Full account name, used as the tooltip for the row
   * @param typeName String name of display type
   * @param accountType AccountType instance
   */
  AccountSelectListTableEntry(Account acct, String nm, String toolTip, String typeName, Account.AccountType accountType) {
    _account = acct;

    // The comparison ignores case, so a name differing from the full name only by case gets no
    // tooltip and no indent; nm must be non-null.
    if (nm.equalsIgnoreCase(toolTip)) {
      // special tooltip not required...
      _name = nm;
      _toolTip = null;
    } else {
      // indent the name once per parent level
      String[] nmSplit = toolTip.split(":");
      StringBuilder nmBld = new StringBuilder();
      // One indent per parent level: a tooltip "Bank:Checking:Joint" splits into 3 parts, giving 2
      // indents of four spaces each before the name.
      int nmSplitLen = nmSplit.length-1;

      for (int ii=0; ii<nmSplitLen; ii++) {
        nmBld.append("    ");
      }
      nmBld.append(nm);
      _name = nmBld.toString();
      _toolTip = toolTip;
    }

    _type = typeName;
    _accountType = accountType;
  }


  /**
   * Whether or not the entry is selected
   *
   * @return TRUE means selected, FALSE means not
   */
  boolean isSelected() {
    return _selected;
  }


  /**
   * Set the selection state for the entry
   *
   * @param selected TRUE means selected, FALSE means not
   */
  void setSelected(boolean selected) {
    this._selected = selected;
  }


  /**
   * The account name
   *
   * @return Account name
   */
  String getName() {
    return _name;
  }


  /**
   * The account (if any)
   *
   * @return Account value
   */
  Account getAccount() {
    return _account;
  }


  /**
   * Retrieves the tooltip to display for an entry
   *
   * @return Tooltip entry
   */
  String getToolTip() {
    return _toolTip;
  }


  /**
   * Retrieves the type
   *
   * @return Type for the entry
   */
  String getType() {
    return _type;
  }


  /**
   * Retrieves the accounttype for the entry
   *
   * @return AccountType value
   */
  Account.AccountType getAccountType() {
    return _accountType;
  }


  /**
   * The main entry here: given a filter to check against, will match the
   * object to the filter appropriately
   *
   * @param filter Filter to match against
   * @return TRUE means the entry matches the filter, FALSE means not
   */
  public boolean matchesFilter(AccountFilter filter) {
    // Entries with no account are matched by their account type instead, so such entries need a
    // non-null type.
    if (_account!=null)
      return filter.filter(_account);
    else
      return filter.filterType(_accountType);
  }
}
