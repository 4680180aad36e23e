/*
 * Represents one account in the sidebar tree. It supplies the label, sort order, icon, status dot,
 * tooltip and a right-hand balance for a model Account, and opens that account when selected. The
 * balance is computed only in update, which totals the account and all of its descendants in the
 * account's own currency and caches both the formatted text and its color. getRightHandText,
 * getRightHandTextColor and the tooltip read those cached fields, so they stay empty until update
 * has run. Equality and hashing rest on the account's UUID.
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

public class AccountNode extends SBTreeNode
{
  private final Account _account;
  /**
   * Formatted balance cached by update. It stays null until update first completes, so until then
   * getRightHandText returns null and the tooltip leaves out its balance part.
   */
  private String _balance;
  /**
   * Set together with _balance in update. A total of exactly zero counts as positive.
   */
  private Color balanceColor;
  
  public AccountNode(final PelnoviaGUI mdGUI, final Account account) {
    super(mdGUI, getAccountNodeURI(account));  
    _account = account;
    // The indent follows the account's depth in the account tree, so sub-accounts sit further in.
    // A null account gets depth 0.
    setIndentDepth((account==null) ? 0 : account.getDepth());
  }
  
  public static String getAccountNodeURI(final Account acct) {
    return URLUtil.getAccountURL(acct);
  }
  
  @Override
  public String getText() {
    return _account.getAccountName();
  }
  
  public int getAccountId() {
    return _account.getAccountNum();
  }

  @Override
  public void nodeWasSelected(final SideBarComponent sidebar, final boolean inNewWindow) {
    // When inNewWindow is true the GUI opens the account in a separate window; otherwise the main
    // panel switches to it in place.
    if (inNewWindow)        
      sidebar.getGUI().selectAccountNewWindow(_account);
    else
      sidebar.getMainPanel().selectAccount(_account);          
  }
  
  @Override
  public String getSortKey() {
    if (_account != null)
      return _account.getFullAccountName();
    else
      return toString();
  }
  
  @Override
  public int compareNode(final SBTreeNode other) {
    // Two account nodes compare by their full account paths. Any other pairing defers to the base
    // class ordering.
    if (other instanceof AccountNode) {
      return _account.compareFullPathToAccount(((AccountNode)other)._account);
    }
    return super.compareNode(other);
  }
  
  @Override
  public String getToolTipText() {
    return getToolTip(mdGUI);
  }
  
  @Override
  public String getIconPath() {
    return MDImages.getIconPathForAccountType(_account.getAccountType());
  }
  
  @Override
  public Color getIconTint() {
    return mdGUI.getColors().accountIconTint;
  }

  @Override
  public void update(final PelnoviaGUI mdGui) {
    // Without a current account nothing is recalculated, and the previous balance text and color
    // are kept.
    final Account rootAccount = mdGUI.getCurrentAccount();
    if (rootAccount == null) {
      return;
    }
    final Account account = _account;
    final BalanceType balanceType = getBalanceType(mdGui);    
    // get our currency
    final CurrencyType currency = account.getCurrencyType();
    // calculation the balance, then compute the balance color
    final long balance = getAccountValue(balanceType, account, currency);
    // Example: a total of -500 picks the negative foreground color, while 0 or 500 picks the
    // positive one.
    balanceColor = balance<0 ? mdGUI.getColors().sidebarNegativeBalanceFG : mdGUI.getColors().sidebarPositiveBalanceFG;
    // get a formatted string for display
    _balance = currency.formatFancy(balance, mdGui.getPreferences().getDecimalChar());
  }

  @Override
  public Icon getDot(final boolean isSelected) {
    // The dot appears only while the account has unconfirmed transactions. On a selected row it
    // takes the selected foreground color so it stays visible against the selection.
    if (_account != null && (_account.getUnconfirmedTxnCount() > 0))
      return mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/acct_status_unconfirmed.png",
              isSelected ? mdGUI.getColors().sidebarSelectedFG : mdGUI.getColors().registerUnconfirmedIconFG);
    return null;
  }

  @Override
  public String getDotToolTipText() {
    return (isDotShown()) ? mdGUI.getStr("pending_txns_msg") : null;
  }

  @Override
  public String getRightHandText() {
    return _balance;
  }
  
  @Override
  public Color getRightHandTextColor() {
    return balanceColor;
  }
  
  @Override
  public SideBarNodeType getChildType() {
    // Income and expense accounts get their own child types. All other account types share ACCOUNT
    // and are told apart by getChildSubType.
    if (isIncome()) {
      return SideBarNodeType.INCOME;
    }
    else if (isExpense()) {
      return SideBarNodeType.EXPENSE;
    }   
    return SideBarNodeType.ACCOUNT;
  }
    
  @Override
  public int getChildSubType() {
    return _account.getAccountType().code();
  }
  
  @Override
  public String getSettings() {
    // NodeType is stored as the enum's name string. The account number and type are stored with
    // it.
    final StreamTable stream = new StreamTable();
    if (isIncome()) {
      stream.put("NodeType", SideBarNodeType.INCOME.name());
    }
    else if (isExpense()) {
      stream.put("NodeType", SideBarNodeType.EXPENSE.name());
    } 
    else {
      stream.put("NodeType", SideBarNodeType.ACCOUNT.name());
    } 
    stream.put("acctId", _account.getAccountNum());
    // also save the type of the account
    stream.put("acctType", _account.getAccountType());
    return stream.writeToString();
  }

  @Override
  public void cleanUp() {
    
  }

  @Override
  public int hashCode() {
    // Hashing by UUID matches equals, so two nodes built for the same account act as one in
    // hash-based collections.
    return _account.getUUID().hashCode();
  }
  
  @Override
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
  
  // HELPER METHODS
  
  private boolean isIncome() {
    return (_account != null) && (_account.getAccountType()==Account.AccountType.INCOME);
  }
  
  private boolean isExpense() {
    return (_account != null) && (_account.getAccountType()==Account.AccountType.EXPENSE);
  }
  
  private boolean isDotShown() {   
    if (_account == null) {
      return false;
    }
    return _account.getUnconfirmedTxnCount() > 0;
  }
  
  private String getToolTip(final PelnoviaGUI mdGui) {
    // Produces text such as "Full Name - Label: balance". The part after the name is empty until
    // update has filled _balance.
    final StringBuffer result = new StringBuffer(_account.getFullAccountName());
    result.append(getBalanceTipString(mdGui));      
    return result.toString();
  }
  
  private String getBalanceTipString(final PelnoviaGUI mdGui) {
    if (_balance == null) {
      return "";
    }    
    final BalanceType balanceType = getBalanceType(mdGui);
    // The label is the localized name of the balance type chosen in preferences, the same type
    // update used to compute _balance.
    final String label = mdGui.getStr(balanceType.getResourceKey());
    return String.format(" - %s: %s", label, _balance);     
  }

  private BalanceType getBalanceType(final PelnoviaGUI mdGui) {
    return mdGui.getPreferences().getSideBarBalanceType();
  }
  
  // Get the total value of the account specified.
  // Totals the total for all sub-accounts in the process.
  // This code is somewhat complicated, because the value for an account
  // might be in one currency, but the sub account might be in another.
  private static long getAccountValue(final BalanceType balanceType, final Account account, final CurrencyType currency) {
    final CurrencyType accountCurrency = account.getCurrencyType();
    // Recurses depth-first over every descendant, converting each account's own balance from its
    // currency into the top account's currency before adding it. Example: a parent holding 1000
    // with one sub-account converting to 250, which itself has a child converting to 50, gives
    // 1000 + (250 + 50) = 1300.
    long realBalance = CurrencyTable.convertValue(AccountView.getBalance(balanceType.ordinal(), account), accountCurrency, currency);
    for (int subAcctIndex = 0; subAcctIndex < account.getSubAccountCount(); subAcctIndex++) {
      final Account subAccount = account.getSubAccount(subAcctIndex);
      realBalance += getAccountValue(balanceType, subAccount, currency);
    }
    return realBalance;
  }
  
  
  private String getIconPathFromAccountType(final int accountType, final boolean isOnlineEnabled) {
    switch (Account.AccountType.typeForCode(accountType)) {
      case BANK:
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/bank.png";
      case CREDIT_CARD:
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/credit_card.png";
      case INVESTMENT:
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/investment.png";
      case SECURITY:       
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/stock.png";
      case ASSET:
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/asset.png";
      case LIABILITY:
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/liability.png";
      case LOAN:
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/loan.png";
      default:       
        return "/com/pelnovia/apps/md/view/gui/icons/sidebar/default.png";
    }
  }
}
