/*
 * Accepts only transactions whose account is this exact account object; it compares by identity,
 * not equals.
 */
package com.pelnovia.apps.md.model;

public final class AccountTxnFilter
  implements TxnFilter {

  private Account account = null;
  
  public AccountTxnFilter(Account acct) {
    if (acct==null) throw new NullPointerException();
    account=acct;
  }
  
  public final boolean containsTxn(AbstractTxn txn) {
    return txn.getAccount()==account;
  }
}
