/*
 * Exposes an OnlinePaymentList as a Swing list model and lets callers consume it from the front.
 * hasMorePmts, getNextPmt and removePmt work together to process payments one at a time while list
 * views are told of each removal.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;

import javax.swing.AbstractListModel;

class OnlinePmtListModel extends AbstractListModel
{

  private OnlinePaymentList pmts;


  OnlinePmtListModel(OnlinePaymentList pmts) {
    this.pmts = pmts;
  }

  public Object getElementAt(int i) {
    return this.pmts.getPayment(i);
  }

  public int getSize() {
    return this.pmts.getPaymentCount();
  }

  public void refresh() {
    // Used after changes made to the list from outside; the -1 indexes name no specific range.
    fireContentsChanged(this, -1, -1);
  }

  boolean hasMorePmts() {
    return this.pmts.getPaymentCount() > 0;
  }

  OnlinePayment getNextPmt() {
    // Call only after hasMorePmts returns true.
    return this.pmts.getPayment(0);
  }

  void removePmt(OnlinePayment pmt) {
    // Listeners are told only when the list reports a removal; the reported range runs from 0 to
    // the new count.
    if (this.pmts.removePayment(pmt)) {
      fireContentsChanged(this, 0, this.pmts.getPaymentCount());
    }
  }

}
