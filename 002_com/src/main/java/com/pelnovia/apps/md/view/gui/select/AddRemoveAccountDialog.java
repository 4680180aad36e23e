package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil;

import java.awt.Frame;
import java.util.List;

/**
 * Simple dialog for showing categories and managing selection
 */
public class AddRemoveAccountDialog extends AddRemoveDialog<Account> {
  /** All categories available */
  private final FullAccountList _fullItemList;

  /**
   * @param parentFrame Parent to render dialog over
   * @param mdGUI       Pelnovia GUI holder
   * @param filter      Account filter for the list
   * @param root        Root for data to read from
   */
  public AddRemoveAccountDialog(Frame parentFrame, PelnoviaGUI mdGUI, AccountFilter filter, Account root) {
    // The last argument is passed unchanged to the AddRemoveDialog constructor.
    super(parentFrame, mdGUI, "sel_categories", 2);
    // The full list is read from the filter, so the dialog offers the same candidates the filter
    // was built against.
    _fullItemList = filter.getFullList();
    // The initial selection is the filter's included accounts within root's book; root must be
    // non-null.
    init(filter.buildIncludedAccountList(root.getBook()), true);
  }

  @Override
  protected List<Account> getFullItemList() {
    // The full list is read from the filter each time it is asked for, so it reflects later
    // changes to that list.
    return _fullItemList.getFullAccountList();
  }

  @Override
  public String getNodeHeader(Account node) {
    Account.AccountType acctType = node.getAccountType();
    // Header names come from the account type, so items are grouped under their type.
    return BudgetBarUtil.getAccountTypeName(_resources, acctType);
  }

  @Override
  public Account[] getNodeArray(int size) {
    return new Account[size];
  }

  @Override
  public String getItemDisplayText(Account node) {
    return BudgetBarUtil.getAccountDisplayText(node);
  }

  @Override
  public String getItemSortingText(Account node) {
    // Sort text equals the display text, so items sort by what the user sees.
    return BudgetBarUtil.getAccountDisplayText(node);
  }
}
