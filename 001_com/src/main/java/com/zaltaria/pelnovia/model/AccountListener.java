package com.zaltaria.pelnovia.model;

/** Told of changes to the accounts of an {@link AccountBook}. */
public interface AccountListener {
  void accountModified(Account account);
  void accountBalanceChanged(Account account);
  /**
   * In both structural calls the parent comes first, then the affected account.
   */
  void accountDeleted(Account parentAccount, Account deletedAccount);
  void accountAdded(Account parentAccount, Account newAccount);
}
