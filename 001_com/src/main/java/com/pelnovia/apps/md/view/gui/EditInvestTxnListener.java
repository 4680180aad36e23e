package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;

/** Told when an InvestTransactionEditor has finished with a transaction (recorded or cancelled). */
public interface EditInvestTxnListener {

  /**
   * The editor is passed along, so one listener can tell which of several editors finished.
   */
  public void doneEditing(InvestTransactionEditor editor, AbstractTxn txn);

}
