/*
 * Lists only the transactions held in a given Vector, rerunning refresh whenever the vector is
 * set; setting the start balance and recalculating balances do nothing.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;

import java.util.Vector;

public final class VectorTxnListModel extends TxnListModel {
  private Vector txnVector = null;

  public VectorTxnListModel (RootAccount root, Vector txs, int sortBy, boolean sortAscending) {
    super(root, sortBy, sortAscending);
    txnVector = txs;
    // Runs after the field is assigned, so refresh checks visibility against this vector.
    refresh();
  }

  public void setTxnVector (Vector newTxnVector) {
    txnVector = newTxnVector;
    refresh();
  }

  final boolean isTransactionVisible (AbstractTxn txn) {
    return txnVector.contains(txn);
  }

  public void setStartBalance (long balance, boolean tax) {
  }

  public void recalcBalances() {
  }
}
