/*
 * Keeps two sorted transaction sets drawn from the root account. One holds every transaction. The
 * other holds only those that pass the bank/investment filter and the model's match and filter
 * checks. refresh rebuilds both sets, recalculates balances, notifies listeners and then refreshes
 * any secondary model. getTxnAt maps a display row onto the filtered set but reads the balance
 * from the full set, so the balance shown counts transactions that are hidden.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;

import java.util.Enumeration;

/**
 * Search list model that matches transactions using the bank/investment transaction filter.
 */
public class BankInvestTxnListModel extends SearchRegTxnListModel {
  public BankInvestTxnListModel(RootAccount root, int sortBy, boolean ascending) {
    super(root, TxnRegister.bankInvestmentTxnFilter, sortBy, ascending);
    // build the full and the filtered transaction sets
    refresh();
  }
  
  /**
   * Both sets are replaced, not cleared, and hold balances so a balance can be read by index. With
   * a null root account both sets stay empty and no refresh event fires, but the secondary model
   * is still refreshed.
   */
  public synchronized void refresh() {
    txnSet = new TxnSet();
    txnSet.setHoldBalances(true);
    filteredTxnSet = new TxnSet();
    filteredTxnSet.setHoldBalances(true);
    
    if (rootAccount != null) {
      Enumeration en = rootAccount.getTransactionSet().getAllTransactions();
      while (en.hasMoreElements()) {
        AbstractTxn txn = (AbstractTxn) en.nextElement();
        txnSet.addTxn(txn);
        if (doesTxnMatch(txn) && (!isTxnFiltered(txn))) {
          filteredTxnSet.addTxn(txn);
        }
      }
      synchronized(this) {
        AccountUtil.sortTransactions(txnSet, sortedBy);
        AccountUtil.sortTransactions(filteredTxnSet, sortedBy);
      }
      internalRecalcBalances();
  
      fireRefresh();
    }

    if (secondaryModel != null) secondaryModel.refresh();
  }
  
  public void getTxnAt(int n, TxnWrapper wrapper) {
    // For descending order, rows count back from the end: with 10 filtered transactions, row 0
    // maps to position 9.
    int pos = ascending ? n : getSize()-n-1;
    // we have to find the position of this item in the non-filtered set
    AbstractTxn filteredTxn = filteredTxnSet.getTxnAt(pos);
    int pos2 = 0;
    for (AbstractTxn tmpTxn : txnSet) {
      if (tmpTxn.equals(filteredTxn)) {
        break;
      }
      pos2++;
    }
    wrapper.txn = filteredTxn;
    // The balance comes from the full set, so hidden transactions still count toward it.
    wrapper.balance = txnSet.getBalanceAt(txnSet.indexOf(filteredTxn));
  }
}
