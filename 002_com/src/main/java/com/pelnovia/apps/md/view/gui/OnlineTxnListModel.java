/*
 * Adapts an OnlineTxnList to a Swing list model and keeps views current by listening to the list
 * itself. The constructor registers the model with the list, so each change the list reports fires
 * a contents-changed event. hasMoreTxns, getNextTxn and removeTxn let callers process transactions
 * from the front.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.OnlineTxnListener;

import javax.swing.AbstractListModel;

public class OnlineTxnListModel
  extends AbstractListModel
  implements OnlineTxnListener
{

  private OnlineTxnList txns;


  public OnlineTxnListModel(OnlineTxnList txns) {
    this.txns = txns;
    txns.addListener(this);
  }

  public void onlineTxnsModified(OnlineTxnList txnList) {
    // Ignores notifications about any other list; for this list it reports the range 0 to the
    // current count as changed.
    if (txnList != this.txns)
      return;
    fireContentsChanged(this, 0, this.txns.getTxnCount());
  }

  public Object getElementAt(int i) {
    return this.txns.getTxn(i);
  }

  public int getSize() { return this.txns.getTxnCount(); }

  public boolean hasMoreTxns() {
    return this.txns.getTxnCount() > 0;
  }

  public OnlineTxn getNextTxn() {
    // Call only after hasMoreTxns returns true.
    return this.txns.getTxn(0);
  }

  public void removeTxn(OnlineTxn txn) {
    // This event fires only when the list reports that the transaction was removed.
    if (this.txns.removeTxn(txn)) {
      fireContentsChanged(this, 0, this.txns.getTxnCount());
    }
  }

}
