package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Similar to the BankingTxnEditor, but intended as a transaction
 * editor for the bank transactions in an investment register
 */
public class InvestBankTxnEditor
extends JPanel
implements InvestTxnEditInterface {
  private TxnEditorWrapper txnEditor;
  private AccountBook book;
  private PelnoviaGUI mdGUI;
  
  public InvestBankTxnEditor(PelnoviaGUI md, Account investAccount,
                             TxnListModel txnSet) {
    this.mdGUI = md;
    book = investAccount.getBook();
    txnEditor = new TxnEditorWrapper(md, book);
    txnEditor.setUseRaisedBorder(false);
    setLayout(new GridLayout(1, 1));
    add(txnEditor);
  }
  
  public void setOnlineMode(boolean val) {
    txnEditor.setOnlineMode(val);
  }
  
  public boolean getOnlineMode() {
    return txnEditor.getOnlineMode();
  }
  
  /**
   * Inits the editor for the specified transaction
   */
  public void beginEditing(AbstractTxn txn) {
    txnEditor.setCurrentTransaction(txn);
  }
  
  /**
   * Checks the input data, returns true if ok
   */
  public boolean inputCheck() {
    return true;
  }
  
  /**
   * Commits any pending edits in prep for finding the next txn
   */
  public void commitEdits() {
    if (txnEditor.saveTransaction()) {
      AbstractTxn txn = txnEditor.getCurrentTransaction();
      if (txn != null) {
        // A negative old transaction ID marks a transaction that has not been saved before; only
        // those count toward the limit, and only when the app runs limited.
        boolean newTxn = (txn.getOldTxnID() < 0);
        boolean hasLimit = newTxn && mdGUI.getMain().isLimited();
        int numTxns = 0;
        if (hasLimit) {
          // The count is stored in the book's local storage and increases by one for each new
          // transaction committed. Once it reaches 100, the limit message and the purchase page
          // are shown.
          numTxns = book.getLocalStorage().getInt("newtxncount", 0);
          if (numTxns >= 100) {
            mdGUI.showErrorMessage(AwtUtil.getFrame(this), mdGUI.getStr("txn_limit_msg2"));
            mdGUI.getMain().showURL( mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
          }
        }
        // Committed only when saveTransaction succeeds, so a failed save changes neither the
        // transaction set nor the counter.
        book.getTransactionSet().txnModified(txn);
        if (hasLimit) {
          book.getLocalStorage().put("newtxncount", ++numTxns);
          // Saved right away so the count is kept even if the app exits without saving.
          book.getLocalStorage().save();
        }
      }
    }
  }
  
  /**
   * Tells the editor that it's going away
   */
  public void goneAway() {
    txnEditor.goneAway();
  }
  
  public boolean goingAway() {
    return txnEditor.goingAway();
  }
  
  public void setSecurity(Account acct) {
    return;
  }
  
  public JComponent getPanel() {
    return this;
  }
  
  /**
   * Returns the current state of the editor
   */
  public StreamTable saveEdits() {
    // The editor keeps no state to save, so an empty table is returned and setEdits ignores its
    // input.
    StreamTable st = new StreamTable();
    return st;
  }
  
  public StreamTable getEdits() {
    return saveEdits();
  }
  
  /**
   * Sets the current state of the editor
   */
  public void setEdits(StreamTable data) {
    // no op
  }
  
}
