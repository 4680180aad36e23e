package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StreamTable;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This is the standard transaction editor used for all transactions on a bank
 * page of an investment account.
 */
public class InvestBankTxnEditor extends JPanel implements InvestTxnEditInterface {

  // the embedded txn editor for editing the transaction
  private TxnEditorWrapper txnEditor;
  private AccountBook book;
  
  private PelnoviaGUI mdGUI;

  /**
   * Constructor.
   * @param mdGUI the gui with all the gui elements
   * @param investAccount the investment account whose book is edited
   * @param txnSet the active transaction set
   */
  public InvestBankTxnEditor(
          PelnoviaGUI mdGUI, Account investAccount, TxnListModel txnSet) {
    this.mdGUI = mdGUI;
    this.book = investAccount.getBook();
    // The wrapper does all the real editing; this panel only hosts it in a one-cell grid so it
    // fills the whole area.
    txnEditor = new TxnEditorWrapper(mdGUI, book);
    txnEditor.setUseRaisedBorder(false);
    setLayout(new GridLayout(1, 1));
    add(txnEditor);
  }

  /**
   * Overrides the default implementation to forward commands to the embedded
   * transaction editor.
   * {@inheritDoc}
   */
  @Override
  public void setOnlineMode(boolean onlineMode) {
    txnEditor.setOnlineMode(onlineMode);
  }

  /**
   * Overrides the default implementation to forward commands to the embedded
   * transaction editor.
   * {@inheritDoc}
   */
  @Override
  public boolean getOnlineMode() {
    return txnEditor.getOnlineMode();
  }

  /**
   * Overrides the default implementation to forward commands to the embedded
   * transaction editor.
   * {@inheritDoc}
   */
  @Override
  public void beginEditing(final AbstractTxn txn) {
    txnEditor.setCurrentTransaction(txn);
  }

  /**
   * No checks are performed.
   * {@inheritDoc}
   */
  @Override
  public boolean inputCheck() {
    return true;
  }

  /**
   * Overrides the default implementation to forward commands to the embedded
   * transaction editor.
   * {@inheritDoc}
   */
  @Override
  public void commitEdits() {
    // The counter is read before txnModified and written only after it, so a blocked-looking save
    // still records the transaction; reaching 100 shows the purchase message and URL but does not
    // stop the save.
    if( txnEditor.saveTransaction() ) {
      AbstractTxn txn = txnEditor.getCurrentTransaction();
      // if the user is limited then keep track of the number of transactions they enter
      if( txn != null ) {
        // Only transactions never synced count as new, so re-saving an existing transaction never
        // increments the counter.
        boolean newTxn = !txn.hasBeenSynced();
        boolean hasLimit = newTxn && mdGUI.getMain().isLimited();
        int numTxns = 0;
        if( hasLimit ) {
          numTxns = book.getLocalStorage().getInt("newtxncount2", 0);
          if( numTxns >= 100 ) {
            // tell the user that they need to buy
            mdGUI.showErrorMessage( AwtUtil.getFrame(this), mdGUI.getStr("txn_limit_msg2") );
            mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
          }
        }
        book.getTransactionSet().txnModified( txn );
        if( hasLimit ) {
          // Stored per book in local storage under "newtxncount2"; the pre-increment writes the
          // count including this save, e.g. 99 becomes 100.
          book.getLocalStorage().put( "newtxncount2", ++numTxns );
          book.getLocalStorage().save();
        }
      }
    }
  }

  /**
   * Overrides the default implementation to forward commands to the embedded
   * transaction editor.
   * {@inheritDoc}
   */
  @Override
  public void goneAway() {
    txnEditor.goneAway();
  }

  /**
   * Overrides the default implementation to forward commands to the embedded
   * transaction editor.
   * {@inheritDoc}
   */
  @Override
  public boolean goingAway() {
    return txnEditor.goingAway();
  }

  @Override
  public JComponent getPanel() {
    return this;
  }

  /**
   * Ignored.
   * {@inheritDoc}
   */
  @Override
  public void setSecurity(Account secAcct) {
  }

  /**
   * Returns an empty table.
   */
  public StreamTable saveEdits() {
    // Nothing is kept between sessions for bank-page edits, so a fresh empty table is returned on
    // every call.
    return new StreamTable();
  }

  /**
   * Returns an empty table.
   * {@inheritDoc}
   */
  @Override
  public StreamTable getEdits() {
    return(saveEdits());
  }

  /**
   * Does nothing.
   * {@inheritDoc}
   */
  @Override
  public void setEdits(StreamTable st) {
  }

}
