package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.util.StreamTable;

import javax.swing.JComponent;

/**
 * An editor for one kind of investment transaction (buy/sell, transfer, dividend, bank, ...), as
 * chosen by InvestTxnUtil.getTxnEditor. Unsaved edits can be carried from one editor to another
 * through getEdits/setEdits when the user switches the transaction type.
 */
public interface InvestTxnEditInterface {

  public void setOnlineMode(boolean onlineMode);

  public boolean getOnlineMode();

  /** Loads the given transaction into the editor. */
  public void beginEditing(AbstractTxn txn);

  /** Whether the entered values can be recorded; tells the user what is missing if not. */
  public boolean inputCheck();

  /** Records the entered values in the transaction. */
  public void commitEdits();

  /**
   * Sets the security account the transaction is for.
   */
  public void setSecurity(Account securityAccount);

  /** The editor's component. */
  public JComponent getPanel();

  /** The unsaved edits, for another editor's setEdits. */
  public StreamTable getEdits();

  /**
   * Takes the edits another editor's getEdits returned, so switching the transaction type keeps
   * what the user had typed.
   */
  public void setEdits(StreamTable edits);

  public boolean goingAway();

  public void goneAway();

}
