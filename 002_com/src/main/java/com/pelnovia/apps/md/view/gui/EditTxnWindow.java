package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A transaction editing window based on the <code>EditTxnPanel</code>.
 */
public class EditTxnWindow
  extends SecondaryDialog
  implements EditTransactionListener
{
  /**
   * Holds the one EditTxnPanel built in the constructor; every transaction call and lifecycle
   * notice is passed to it.
   */
  private EditTxnPanel editor = null;
  private JPanel p = null;

  /**
   * Creates a non-modal dialog containing an <code>EditTxnPanel</code>.
   */
  public EditTxnWindow (PelnoviaGUI mdGUI,
                        RootAccount rootAccount,
                        Component parent)
  {
    super (mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("edit_txn"), false);
    // The window registers itself as the panel's EditTransactionListener, so recording, deleting
    // or cancelling in the panel closes this dialog.
    editor = new EditTxnPanel (mdGUI, rootAccount, this);
    editor.setBorder (new EmptyBorder(0, 0, 10, 0));
    getContentPane().add (editor, BorderLayout.CENTER);
    AwtUtil.setupWindow (this, parent);
  }

  /**
   * Get the current transaction being edited.
   */
  public AbstractTxn getTransaction ()
  {
    return editor.getCurrentTransaction();
  }

  /**
   * Sets the current transaction in the EditTxnPanel window.
   */
  public void setTransaction (AbstractTxn txn)
  {
    editor.setCurrentTransaction (txn);
  }

  /**
   * Notifies the listener that the given transaction was successfully recorded.
   */
  public void txnRecorded (AbstractTxn transaction)
  {
    // Recording, deleting and cancelling all end the same way: the dialog closes at once.
    goAwayNow();
  }

  /**
   * Notifies the listener that the given transaction was successfully deleted.
   */
  public void txnDeleted (AbstractTxn transaction)
  {
    goAwayNow();
  }

  /**
   * Notifies the listener that a request to cancel edits has been received.
   */
  public void cancelEdits ()
  {
    goAwayNow();
  }

  // /////////////////////////////////////////////////////////////////
  //
  // dialog and view interface
  //
  // /////////////////////////////////////////////////////////////////

  /**
   * Returns <code>false</code> if changes were not successfully committed.
   */
  public boolean goingAway ()
  {
    // The panel's answer is returned unchanged, so a false from the panel leaves the window open.
    return editor.goingAway();
  }

  /**
   * Notification that the window is away.
   */
  public void goneAway ()
  {
    editor.goneAway();
  }

  /**
   * Notifies the panel that the user preferences may have been changed.
   */
  public void preferencesUpdated ()
  {
    // The superclass runs first, then the embedded panel is told, so both follow the new
    // preferences.
    super.preferencesUpdated();
    editor.preferencesUpdated();
  }

}
