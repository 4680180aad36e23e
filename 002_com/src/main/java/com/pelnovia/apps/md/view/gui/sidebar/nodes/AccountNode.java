/*
 * Represents one account as a side bar row with its name, type icon, an unconfirmed-transaction
 * dot and a balance on the right. The balance covers the account and all its sub-accounts, summed
 * and converted to the account's currency. It is computed only by update, so until update runs the
 * right-hand text is null and the tooltip omits the balance. Selection opens the account in the
 * main panel or a new window. getSettings records the header type and account number, while
 * equality and hashing rely on the account UUID.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.homepage.AccountView;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Node containing all of the information needed to create a side bar entry for an account
 */
public class AccountNode extends SBTreeNode {

  private final Account _account;
  /**
   * Stays null until update runs while the GUI has a current account; getRightHandText returns it
   * unchanged.
   */
  private String        _balance;


  public AccountNode(PelnoviaGUI mdGUI, Account account)
  {
    // The URI is derived from the account before the fields are set, because the super call must
    // come first.
    super(mdGUI, getAccountNodeURI(account));

    _account = account;
    // A null account is indented at depth 0; otherwise the indent follows the account's depth.
    setIndentDepth(account == null ? 0 : account.getDepth());
  }


  public static String getAccountNodeURI(Account acct) {
    return URLUtil.getAccountURL(acct);
  }


  public String getText() {
    return _account.getAccountName();
  }


  public int getAccountId() {
    return _account.getAccountNum();
  }


  public void nodeWasSelected(SideBarComponent component, boolean newWindow) {
    if (newWindow) {
      component.getGUI().selectAccountNewWindow(_account);
    }
    else {
      component.getMainPanel().selectAccount(_account);
    }
  }


  public String getSortKey() {
    if (_account != null) {
      return _account.getFullAccountName();
    }
    // Without an account, the sort key falls back to toString.
    return toString();
  }


  public int compareNode(SBTreeNode node) {
    if (node instanceof AccountNode) {
      AccountNode acctNode = (AccountNode)node;
      // Two account nodes order by their full account paths; any other pairing uses the base
      // comparison.
      return _account.compareFullPathToAccount(acctNode._account);
    }
    return super.compareNode(node);
  }


  public String getToolTipText() {
    return getToolTip(mdGUI);
  }


  public String getIconPath() {
    return MDImages.getIconPathForAccountType(_account.getAccountType());
  }


  public Color getIconTint() {
    return MDImages.ACCOUNT_ICON_TINT;
  }


  public void update(PelnoviaGUI mdGui) {
    Account rootAccount = mdGUI.getCurrentAccount();
    // With no current account in the GUI, nothing is recomputed and the previous balance stays in
    // place.
    if (rootAccount == null) {
      return;
    }
    _balance = getBalanceString(_account, mdGUI);
  }


  public Icon getDot(boolean selected) {
    // The dot appears only when the account has at least one unconfirmed transaction. On a
    // selected row the glyph is tinted white; otherwise a null color is passed.
    if (_account != null && _account.getUnconfirmedTxnCount() > 0) {
      MDImages images = mdGUI.getImages();
      return images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/acct_status_unconfirmed.png", (selected) ? Color.WHITE : null);
    }
    return null;
  }


  public String getDotToolTipText() {
    // Uses the same unconfirmed-count test as getDot, so the dot tooltip exists exactly when the
    // dot does.
    return (isDotShown()) ? mdGUI.getStr("pending_txns_msg") : null;
  }


  public String getRightHandText() {
    return _balance;
  }


  public SideBarNodeType getChildType() {
    // Income and expense accounts get their own header types. Every other account goes under
    // ACCOUNT, split further by the type code from getChildSubType.
    if (isIncome()) {
      return SideBarNodeType.INCOME;
    }
    else if (isExpense()) {
      return SideBarNodeType.EXPENSE;
    }
    else {
      return SideBarNodeType.ACCOUNT;
    }
  }


  public int getChildSubType() {
    return _account.getAccountType().code();
  }


  public String getSettings() {
    StreamTable stream = new StreamTable();
    if (isIncome()) {
      // The NodeType written here follows the same three-way choice as getChildType.
      stream.put("NodeType", SideBarNodeType.INCOME.name());
    }
    else if (isExpense()) {
      stream.put("NodeType", SideBarNodeType.EXPENSE.name());
    }
    else {
      stream.put("NodeType", SideBarNodeType.ACCOUNT.name());
    }
    stream.put("acctId", _account.getAccountNum());
    stream.put("acctType", _account.getAccountType());
    return stream.writeToString();
  }


  public void cleanUp() {
    // Nothing is necessary here (no resources allocated)
  }


  public int hashCode() {
    // Hashes on the UUID, the same value equals compares, so equal nodes hash alike.
    return _account.getUUID().hashCode();
  }


  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof AccountNode)) {
      return false;
    }
    AccountNode other = (AccountNode)obj;
    return _account.getUUID().equals(other._account.getUUID());
  }


  /**
   * @return true if this account is an income account, false otherwise
   */
  private boolean isIncome() {
    return (_account != null && _account.getAccountType() == Account.AccountType.INCOME);
  }


  /**
   * @return true if this account is an expense account, false otherwise
   */
  private boolean isExpense() {
    return (_account != null && _account.getAccountType() == Account.AccountType.EXPENSE);
  }


  /**
   * @return true if transactions in this account are unconfirmed.
   */
  private boolean isDotShown() {
    if (_account == null) {
      return false;
    }
    return (_account.getUnconfirmedTxnCount() > 0);
  }


  private String getToolTip(PelnoviaGUI mdGUI) {
    // The tip is the full account name followed by the balance part, for example "<full name> -
    // Current: 10.00" when the label resource reads "Current".
    StringBuffer result = new StringBuffer(_account.getFullAccountName());
    result.append(getBalanceTipString(mdGUI));
    return result.toString();
  }


  private String getBalanceTipString(PelnoviaGUI mdGUI) {
    // No balance has been computed yet, so the tip is the bare name.
    if (_balance == null) {
      return "";
    }
    BalanceType balanceType = getBalanceType(mdGUI);
    // The label comes from the resource key of the balance type chosen in preferences for the side
    // bar.
    String label = mdGUI.getStr(balanceType.getResourceKey());
    return String.format(" - %s: %s", label, _balance);
  }


  private String getBalanceString(Account account, PelnoviaGUI mdGUI) {
    BalanceType balanceType = getBalanceType(mdGUI);
    CurrencyType currency = account.getCurrencyType();
    // The account's own currency is both source and target at the top level, so only sub-accounts
    // in other currencies are actually converted.
    long balance = getAccountValue(balanceType, account, currency);
    return currency.formatFancy(balance, mdGUI.getPreferences().getDecimalChar());
  }


  private BalanceType getBalanceType(PelnoviaGUI mdGUI) {
    return mdGUI.getPreferences().getSideBarBalanceType();
  }


  /**
   * Get the value for the account (and sub accounts below it) in the currency passed.
   * 
   * @param balanceType Where to pull the balance from
   * @param account     The account to get the balance for
   * @param currency    The currency the end result will be converted into for display
   * 
   * @return  The balance, converted
   */
  private static long getAccountValue(BalanceType balanceType, Account account, CurrencyType currency) {
    CurrencyType currency2 = account.getCurrencyType();
    // The BalanceType ordinal is passed as the balance selector, so reordering the enum constants
    // changes which balance is read.
    long realBalance = CurrencyTable.convertValue(AccountView.getBalance(balanceType.ordinal(), account), currency2, currency);
    // Recurses through every level of sub-accounts, converting each one from its own currency to
    // the target before adding. For example, a raw 10000 plus one sub-account with a raw 5000 in
    // the same currency gives 15000.
    for (int subAcctIndex = 0; subAcctIndex < account.getSubAccountCount(); subAcctIndex++) {
      realBalance += getAccountValue(balanceType, account.getSubAccount(subAcctIndex), currency);
    }
    return realBalance;
  }


  /**
   * Method to get the appropriate icon for the account type.
   *
   * @param accountType    The account type.
   * @param isOnlineEnabled   true if Online Enabled, false if not.
   *
   * @return  The path to the appropriate icon.
   */
  private String getIconPathFromAccountType(int accountType, boolean isOnlineEnabled)
  {
    // Maps an account type code to a side bar icon path; any type without its own case gets
    // default.png. isOnlineEnabled does not affect the result.
    switch (Account.AccountType.typeForCode(accountType)) {
      case BANK : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/bank.png";
      }
      case CREDIT_CARD : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/credit_card.png";
      }
      case INVESTMENT : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/investment.png";
      }
      case SECURITY : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/stock.png";
      }
      case ASSET : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/asset.png";
      }
      case LIABILITY : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/liability.png";
      }
      case LOAN : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/loan.png";
      }
      default : {
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/default.png";
      }
    }
  }
}
