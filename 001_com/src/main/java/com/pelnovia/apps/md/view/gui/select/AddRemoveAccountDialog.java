/*
 * A dialog for choosing the accounts in an account filter. It builds on AddRemoveDialog and
 * supplies the account-specific parts: the full list comes from the filter, and the first included
 * set is built by the filter from the given account's book. Items are grouped under their account
 * type name and are shown and sorted by the same display text.
 */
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
 * Dialog for adding and removing the accounts included in an account filter.
 */
public class AddRemoveAccountDialog extends AddRemoveDialog<Account> {

  /**
   * Taken from the filter once, at construction; getFullItemList reads through it each time it is
   * called.
   */
  private final FullAccountList _fullItemList;

  public AddRemoveAccountDialog(final Frame owner, final PelnoviaGUI resources, final AccountFilter filter, final Account data) {
    super(owner, resources, "sel_categories", AddRemoveMode.ADD_AND_REMOVE);

    _fullItemList = filter.getFullList();
    init(filter.buildIncludedAccountList(data.getBook()), true);
  }

  @Override
  protected List<Account> getFullItemList() {
    return _fullItemList.getFullAccountList();
  }

  @Override
  public String getNodeHeader(Account node) {
    return BudgetBarUtil.getAccountTypeName(_resources, node.getAccountType());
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
    return BudgetBarUtil.getAccountDisplayText(node);
  }
}
