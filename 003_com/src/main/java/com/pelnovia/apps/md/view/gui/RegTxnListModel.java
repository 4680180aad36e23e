/*
 * Declares what a transaction register reads from its model: indexed and iterated access, a
 * transaction's position, sorting, and a goneAway hook for release.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;

import java.util.Iterator;

import javax.swing.ListModel;

public interface RegTxnListModel extends ListModel, Iterable<AbstractTxn> {
  public void goneAway();
  public Iterator<AbstractTxn> iterator();
  public int getSize();
  public int getTxnIndex(AbstractTxn txn);
  public AbstractTxn getTxnAt(int index);
  public void getTxnAt(int index, TxnWrapper txnWrapper);
  public void sortTransactions(TxnSortOrder order);
}
