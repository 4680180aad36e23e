/*
 * Callbacks for account changes; a deletion passes the former parent and an addition passes the
 * new parent.
 */
package com.pelnovia.apps.md.model;

public interface AccountListener {
  public void accountModified(Account acct);
  public void accountBalanceChanged(Account acct);
  public void accountDeleted(Account acct, Account oldParent);
  public void accountAdded(Account acct, Account newParent);
}
