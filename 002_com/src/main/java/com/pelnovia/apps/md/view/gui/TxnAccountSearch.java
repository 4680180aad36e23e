/*
 * Matches a transaction when its account equals the account given to the constructor; matchesAll
 * always returns false.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

/**
 * A search for searching for transactions in the account.
 *
 */
public final class TxnAccountSearch
   implements TxnSearch
{

   private final Account       _account;

   public TxnAccountSearch(Account account) {
      _account = account;
   }

   public boolean matchesAll() {
      return false;
   }

   public boolean matches(Txn txn) {
      return txn.getAccount().equals(_account);
   }
   
}
