/*
 * Runs the reconciling window for one account. Two registers show the account's debits and
 * credits, each from its own list model. A click or the edit action toggles transaction status
 * between 30 (reconciling) and 40 (uncleared), and turns 20 or 30 into 40. Each status change goes
 * through the book's transaction set with balance recalculation paused, and the listener callbacks
 * then queue run() on the Swing event thread to recompute the totals and the gap to the target.
 * Done turns every status-30 transaction into 20, stamps it with the time and any as-of date, and
 * closes; Cancel only saves the layout and closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.txnreg.ReconcileRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ReconcilerWindow extends SecondaryFrame
  implements ActionListener, AccountInfoListener, TransactionListener, Runnable
{
  /**
   * Debits go on the left and credits on the right. The anonymous subclasses below toggle a
   * clicked transaction, clear the other register's selection and remember which register was
   * clicked.
   */
  private TxnRegister debitReg, creditReg;
  /**
   * Both models cover the same account but differ in their second and third boolean flags. Their
   * iterators drive the status loops, and their balance getters feed the cleared and uncleared
   * labels.
   */
  private AccountRegTxnListModel debitTxns, creditTxns;

  private AccountBook book;
  private Account     account;
  private CurrencyType currencyType;

  private JLabel beginBalanceLabel,
                 targetBalanceLabel,
                 currentBalanceLabel,
                 balanceDiffLabel;
  private JLabel unclearedDepositLabel,
                 unclearedPaymentLabel,
                 clearedDepositLabel,
                 clearedPaymentLabel;

  /**
   * Fixed for the window's life; accountInfoReallyUpdated subtracts the reconciling balance from
   * it to get the difference label.
   */
  private long targetBalance;

  /**
   * Zero means no as-of date. No transactions are premarked in the constructor, and Done writes no
   * rec_asof parameter.
   */
  private int asOfDate = 0;
  /**
   * Chooses the recursive balance getters in accountInfoReallyUpdated and is passed to both list
   * models.
   */
  private boolean recurse = false;

  private JButton doneButton, cancelButton, newTransactionButton,
                  deleteTransactionButton, editTransactionButton, unclearButton;

  private PelnoviaGUI pelnoviaGUI;
  private UserPreferences prefs;

  /**
   * Register whose selection the Edit and Delete buttons act on. It stays null until a register is
   * clicked or its edit action runs, and until then those buttons beep.
   */
  private TxnRegister lastSelectedRegister = null;

  private AccountDetailPanel detailPanel;
  /**
   * Set true at the end of the constructor and false in doneReconciling and goneAway.
   */
  private boolean isActive = false;
  /**
   * Decimal separator from user preferences, passed to every formatFancy call.
   */
  private char dec;


  public ReconcilerWindow(PelnoviaGUI mdGUI,
                          Account        acct,
                          long           targetBalance,
                          boolean        recurse,
                          int            asOfDate,
                          AccountDetailPanel acctPanel) {
    super(mdGUI, mdGUI.getStr("reconcile_win_title")+": "+acct.getAccountName());
    this.book = acct.getBook();
    this.asOfDate = asOfDate;
    this.recurse  = recurse;
    this.account  = acct;
    this.targetBalance = targetBalance;
    currencyType = acct.getCurrencyType();
    this.detailPanel = acctPanel;
    pelnoviaGUI    = mdGUI;
    prefs   = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();

    // Later bulk edits switch recalculation off and back on; those restores sit in finally blocks,
    // so a failed edit cannot leave it off.
    book.setRecalcBalances(true);

    // don't close this window
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    GridBagLayout gridbag = new GridBagLayout();

    // create the debit register and txn list model
    debitReg = new TxnRegister(mdGUI, book, new ReconcileRegisterType(mdGUI)) {
      @Override
      public boolean mouseClickedOnTxn(AbstractTxn txn) {
        transactionSelected(txn);
        // deselect the selected transactions in the other register
        creditReg.setSelectedTransactions(null);
        lastSelectedRegister = debitReg;
        return super.mouseClickedOnTxn(txn);
      }
    };
    // Sorted by date then amount. The credit model below swaps the second and third flags, so the
    // two registers hold opposite sides of the account.
    debitTxns = new AccountRegTxnListModel(account, false, false, true,
                                           recurse, TxnSortOrder.DATE_THEN_AMOUNT, true);
    debitReg.setTxnModel(debitTxns);
    debitReg.setSingleLineMode(true);

    // create credit transaction register...
    creditReg = new TxnRegister(mdGUI, book, new ReconcileRegisterType(mdGUI)) {
      @Override
      public boolean mouseClickedOnTxn(AbstractTxn txn) {
        transactionSelected(txn);
        // deselect the selected transactions in the other register
        debitReg.setSelectedTransactions(null);
        lastSelectedRegister = creditReg;
        return super.mouseClickedOnTxn(txn);
      }
    };
    creditTxns = new AccountRegTxnListModel(account, false, true, false,
                                            recurse, TxnSortOrder.DATE_THEN_AMOUNT, true);
    creditReg.setTxnModel(creditTxns);
    creditReg.setSingleLineMode(true);

    // With an as-of date, TxnUtil marks transactions in each model against that date with status
    // 30 before the window appears. Recalculation is paused around each batch.
    if (asOfDate != 0) {
      book.setRecalcBalances(false);

      // mark the online txns as of asOfDate as reconciling
      // (debits)
      TxnUtil.markOnlineTxnsAsOf(debitTxns.iterator(),
                               asOfDate,
                               (byte) 30);
      book.setRecalcBalances(true);
    }

    if (asOfDate != 0) {
      book.setRecalcBalances(false);

        // (deposits)
      TxnUtil.markOnlineTxnsAsOf(creditTxns.iterator(),
                                   asOfDate,
                                   (byte) 30);
      book.setRecalcBalances(true);
    }

    // create some labels
    beginBalanceLabel      = new JLabel(" ", SwingConstants.RIGHT);
    currentBalanceLabel    = new JLabel(" ", SwingConstants.RIGHT);
    balanceDiffLabel       = new JLabel(" ", SwingConstants.RIGHT);
    unclearedDepositLabel    = new JLabel(" ", SwingConstants.LEFT);
    unclearedPaymentLabel   = new JLabel(" ", SwingConstants.LEFT);
    clearedDepositLabel    = new JLabel(" ", SwingConstants.LEFT);
    clearedPaymentLabel   = new JLabel(" ", SwingConstants.LEFT);
    unclearButton = new JButton(mdGUI.getStr("unclear_all"));
    // The target never changes, so its label is filled once here. The other labels start as a
    // single space until the first refresh.
    targetBalanceLabel = new JLabel(currencyType.formatFancy(targetBalance, dec), SwingConstants.RIGHT);

    // create some buttons
    doneButton = new JButton(mdGUI.getStr("rec_done"));
    // try to make it default font, bold
    try {
      Font f = doneButton.getFont();
      doneButton.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
    }
    catch (Exception e) {
      // ignore
    }
    cancelButton = new JButton(mdGUI.getStr("rec_cancel"));
    newTransactionButton = new JButton(mdGUI.getStr("rec_new_txn"));
    deleteTransactionButton = new JButton(mdGUI.getStr("rec_delete_txn"));
    editTransactionButton = new JButton(mdGUI.getStr("rec_edit_txn"));


    // create two panels, one for the debits and one for the credits and everything else
    JPanel  leftPanel = new JPanel(gridbag);
    JPanel rightPanel = new JPanel(gridbag);
    JPanel  mainPanel = new JPanel(new GridLayout(1, 2));
    mainPanel.setBorder(new EmptyBorder(14,14,14,14));

    // add the panels
    getContentPane().add(mainPanel);
    mainPanel.add(leftPanel);
    mainPanel.add(rightPanel);

    // Credit-card accounts get charge and payment column titles in place of debits and credits.
    boolean isCC = acct.getAccountType() == Account.AccountType.CREDIT_CARD;
    // column headers for both boxes
    leftPanel.add(new JLabel(mdGUI.getStr(isCC ? "table_column_cc_charge" : "rec_debits")),
                               GridC.getc(0, 0).colspan(4).center().insets(0, 0, 4, 0));
    rightPanel.add(new JLabel(mdGUI.getStr(isCC ? "table_column_cc_pmt" : "rec_credits")),
                                     GridC.getc(0, 0).colspan(4).center().insets(0, 0, 4, 0));

    // build left (Payments) box
    leftPanel.add(debitReg, GridC.getc(0, 1).wxy(1.0f, 1.0f).colspan(4).fillboth().insets(0, 0, 0, 4));
    // The strut shares the register's cell, so the left column gets a 360-pixel minimum height
    // next to the taller right column.
    leftPanel.add(Box.createVerticalStrut(360), GridC.getc(0,1));

    // add labels for totals
    leftPanel.add(new JLabel(mdGUI.getStr("cleared")+":"),   GridC.getc(0, 2).wx(1.0f).east().insets(2,2,2,2));
    leftPanel.add(clearedPaymentLabel,                                GridC.getc(1, 2).wx(1.0f).west().insets(2,2,2,2));
    leftPanel.add(new JLabel(mdGUI.getStr("uncleared")+":"), GridC.getc(2, 2).wx(1.0f).east().insets(2,2,2,2));
    leftPanel.add(unclearedPaymentLabel,                                GridC.getc(3, 2).wx(1.0f).west().insets(2,2,2,2));


    // build right (Deposits) box
    rightPanel.add(creditReg, GridC.getc(0, 1).wxy(1.0f, 1.0f).colspan(4).fillboth().insets(0, 4, 0, 0));

    // add labels for totals
    rightPanel.add(new JLabel(mdGUI.getStr("cleared")+":"),   GridC.getc(0, 2).wx(1.0f).east().insets(2,2,2,2));
    rightPanel.add(clearedDepositLabel,                                GridC.getc(1, 2).wx(1.0f).west().insets(2,2,2,2));
    rightPanel.add(new JLabel(mdGUI.getStr("uncleared")+":"), GridC.getc(2, 2).wx(1.0f).east().insets(2,2,2,2));
    rightPanel.add(unclearedDepositLabel,                                GridC.getc(3, 2).wx(1.0f).west().insets(2,2,2,2));



    // panel for (Done), (Cancel), and (Unclear All) buttons
    JPanel buttonPanel = new JPanel(gridbag);
    rightPanel.add(Box.createVerticalStrut(12), GridC.getc(0, 3));
    rightPanel.add(buttonPanel, GridC.getc(0, 4).colspan(4).insets(8,8,8,8));
    buttonPanel.add(cancelButton,   GridC.getc(0, 0).insets(0,0,0,12));
    buttonPanel.add(unclearButton,  GridC.getc(1, 0).insets(0,0,0,12));
    buttonPanel.add(doneButton,     GridC.getc(2, 0));


    // panel for (New), (Delete), and (Edit) buttons
    JPanel transactionButtonPanel = new JPanel(gridbag);
    rightPanel.add(transactionButtonPanel, GridC.getc(0, 5).colspan(4));
    transactionButtonPanel.add(new JLabel(mdGUI.getStr("rec_txn_functions")+":"),
        GridC.getc(0, 0).colspan(3).fillx());
    transactionButtonPanel.add(editTransactionButton,   GridC.getc(0, 1).insets(2,2,2,2));
    transactionButtonPanel.add(newTransactionButton,    GridC.getc(1, 1).insets(2,2,2,2));
    transactionButtonPanel.add(deleteTransactionButton, GridC.getc(2, 1).insets(2,2,2,2));

    // panel for totals
    JPanel summaryPanel = new JPanel(gridbag);
    rightPanel.add(summaryPanel, GridC.getc(0, 6).colspan(4));
    int y=0;
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_start_bal")+":"), GridC.getc(0, y).label());
    summaryPanel.add(beginBalanceLabel,   GridC.getc(1, y++).field());
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_curr_bal")+":"),        GridC.getc(0, y).label());
    summaryPanel.add(currentBalanceLabel,   GridC.getc(1, y++).field());
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_target_bal")+":"),GridC.getc(0, y).label());
    summaryPanel.add(targetBalanceLabel, GridC.getc(1, y++).field());
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_diff")+":"),            GridC.getc(0, y).label());
    summaryPanel.add(balanceDiffLabel,      GridC.getc(1, y++).field());

    // Column layouts are restored per account under separate keys and written back by
    // saveUISettings.
    debitReg.loadPreferences(acct, "rec_debits");
    creditReg.loadPreferences(acct, "rec_credits");

    // add other listeners
    debitReg.editTxnAction.setCallback(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        transactionsSelected(debitReg.getSelectedTxns());
        lastSelectedRegister = debitReg;
        debitReg.repaint();
      }
    });
    creditReg.editTxnAction.setCallback(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        transactionsSelected(creditReg.getSelectedTxns());
        lastSelectedRegister = creditReg;
        creditReg.repaint();
      }
    });


    // add button listeners
    unclearButton.addActionListener(this);
    newTransactionButton.addActionListener(this);
    editTransactionButton.addActionListener(this);
    deleteTransactionButton.addActionListener(this);
    cancelButton.addActionListener(this);
    doneButton.addActionListener(this);

    // Registered for the window's lifetime and removed in goneAway. Until then, every change to
    // the book's transactions refreshes the totals.
    book.getTransactionSet().addTransactionListener(this);

    // First fill of the labels, queued like every later refresh, so it runs after the constructor
    // returns.
    accountInfoUpdated();
    validate();
    pack();

    setMinimumSize(new Dimension(600, 420));
    // Uses the key "reconcile_win", the same key saveUISettings stores the window settings under.
    mdGUI.adjustWindow(this, detailPanel, new Dimension(800, 500), "reconcile_win", null);
    isActive = true;
  }


  /**
   * Saves register columns and window settings before the superclass decides whether the window
   * may close.
   */
  public boolean goingAway() {
    saveUISettings();
    return super.goingAway();
  }

  //
  // TransactionListener interface
  //
  public void transactionRemoved(AbstractTxn txn) {
    // Fires for any transaction in the book, not just this account's, and each call leads to a
    // full recompute.
    accountInfoUpdated();
  }
  public void transactionAdded(AbstractTxn txn) {
    accountInfoUpdated();
  }
  public void transactionModified(AbstractTxn txn) {
    accountInfoUpdated();
  }


  //
  // AccountInfoListener interface
  //
  public void accountInfoUpdated() {
    // Defers the work to the event thread. Each call queues its own run, so a burst of changes
    // gives several recomputes.
    SwingUtilities.invokeLater(this);
  }

  public void run() {
    // we put this method on the event queue so that the values are re-calculated properly,
    // otherwise accountInfoUpdated could get called from internal code, and we won't have recalculated our local values
    accountInfoReallyUpdated();
  }

  /**
   * Beginning balance is the cleared balance and current balance is the reconciling balance.
   * Difference is target minus current: a target of 1500 and a reconciling balance of 1200 show
   * 300. Per side, uncleared is model balance minus reconciling balance, and cleared is
   * reconciling minus cleared. A debit model at 500, 350 reconciling and 200 cleared shows 150
   * uncleared and 150 cleared.
   */
  public void accountInfoReallyUpdated() {
    debitTxns.recalcBalances();
    creditTxns.recalcBalances();
    // update the reconciling amount
    long clearedBal  = recurse ? account.getRecursiveClearedBalance()
            : account.getClearedBalance();
    long recBal      = recurse ? account.getRecursiveReconcilingBalance()
            : account.getReconcilingBalance();
    long diffBal     = targetBalance - recBal;
    long pmtUnclBal  = debitTxns.getBalance() - debitTxns.getReconcilingBalance();
    long depUnclBal = creditTxns.getBalance() - creditTxns.getReconcilingBalance();
    long pmtClBal   = debitTxns.getReconcilingBalance() - debitTxns.getClearedBalance();
    long depClBal  = creditTxns.getReconcilingBalance() - creditTxns.getClearedBalance();
    beginBalanceLabel.setText(currencyType.formatFancy(clearedBal, dec));
    currentBalanceLabel.setText(currencyType.formatFancy(recBal, dec));
    balanceDiffLabel.setText(currencyType.formatFancy(diffBal, dec));
    unclearedPaymentLabel.setText(currencyType.formatFancy(pmtUnclBal, dec));
    unclearedDepositLabel.setText(currencyType.formatFancy(depUnclBal, dec));
    clearedPaymentLabel.setText(currencyType.formatFancy(pmtClBal, dec));
    clearedDepositLabel.setText(currencyType.formatFancy(depClBal, dec));
    // revalidate the panel
    validate();
    repaint();
  } // accountInfoReallyUpdated();


  //
  // Other methods
  //

  // when the user clicks "Done" or otherwise completes reconciling
  private void doneReconciling() {
    // One millisecond timestamp, shared by every transaction finished in this pass, is stored as
    // rec_dt.
    String reconcileDateTag = String.valueOf(System.currentTimeMillis());
    String asOfDateTag= (asOfDate==0? null : String.valueOf(asOfDate));
    TransactionSet txnSet = book.getTransactionSet();
    book.setRecalcBalances(false);
    try {
      // The model's contents are copied first, so the update loop walks a snapshot taken before
      // any change is announced.
      ArrayList<AbstractTxn> tmpVect = new ArrayList<>();
      Iterator<AbstractTxn> iter = debitTxns.iterator();
      while (iter.hasNext()) {
        tmpVect.add(iter.next());
      }
      iter = tmpVect.iterator();
      while (iter.hasNext()) {
        AbstractTxn txn = iter.next();
        // update transactions with reconciling status to cleared status
        if (txn.getStatus() == 30) {
          txn.setStatus((byte) 20);
          txn.setParameter("rec_dt", reconcileDateTag);
          if (asOfDateTag!=null) {
            txn.setParameter("rec_asof", asOfDateTag);
          }

          // Announcing the change makes the book's listeners, this window included, see the new
          // status.
          txnSet.txnModified(txn);
        }
      }

      // Same snapshot-then-update pass for the credit side.
      tmpVect = new ArrayList<>();
      iter = creditTxns.iterator();
      while (iter.hasNext()) {
        tmpVect.add(iter.next());
      }
      iter = tmpVect.iterator();
      while (iter.hasNext()) {
        AbstractTxn txn = iter.next();
        // update transactions with reconciling status to cleared status
        if (txn.getStatus() == 30) {
          txn.setStatus((byte) 20);
          txn.setParameter("rec_dt", reconcileDateTag);
          if (asOfDateTag!=null) {
            txn.setParameter("rec_asof", asOfDateTag);
          }
          txnSet.txnModified(txn);
        }
      }
    }
    finally {
      // Restored even if an update throws.
      book.setRecalcBalances(true);
    }

    // Cleared before closing, so the detail panel's repaint sees the window as inactive.
    isActive = false;
    saveAndClose();
    detailPanel.repaint();
  } // doneReconciling();


  // when the user clicks "Cancel" or otherwise cancels reconciling
  public void cancelReconciling() {
    // Statuses set during the session are not reverted here; only the layout is saved before
    // closing.
    saveAndClose();
  } // cancelReconciling();


  /**
   * Teardown: releases both registers, repaints the detail panel and stops listening to the
   * transaction set.
   */
  public void goneAway() {
    isActive = false;
    debitReg.goneAway();
    creditReg.goneAway();
    detailPanel.repaint();
    book.getTransactionSet().removeTransactionListener(this);
  } // goneAway()


  public boolean isActive()        { return isActive; }


  /**
   * Turns every status-30 transaction on both sides into 40. Both selections are then cleared, so
   * the Edit and Delete buttons act on nothing until the next click.
   */
  private void unclearAllTxns() {
    // mark all reconciling transactions as uncleared
    book.setRecalcBalances(false);
    try {
      TransactionSet txnSet = book.getTransactionSet();
      Iterator<AbstractTxn> iter = debitTxns.iterator();
      AbstractTxn txn = null;
      while (iter.hasNext()) {
        txn = iter.next();
        if (txn.getStatus()==30) {
          txn.setStatus((byte) 40);
          txnSet.txnModified(txn);
        }
      }
      iter = creditTxns.iterator();
      while (iter.hasNext()) {
        txn = iter.next();
        if (txn.getStatus()==30) {
          txn.setStatus((byte) 40);
          txnSet.txnModified(txn);
        }
      }
    }
    finally {
      book.setRecalcBalances(true);
    }

    // deselect selected transactions
    debitReg.setSelectedTransactions(null);
    creditReg.setSelectedTransactions(null);
  } // unclearAllTxns()


  // when the user clicks on a transaction, toggle its reconciling status
  private void transactionSelected(AbstractTxn selectedTransaction) {
    // A click on an empty row passes null and changes nothing.
    if (selectedTransaction==null) {
      return;
    }
    transactionsSelected(new AbstractTxn[] {selectedTransaction});
  } // transactionSelected()


  /**
   * Treats all given transactions as one group, so they end with the same status. For example,
   * [30, 30] gives a first status of 30 and all become 40. A mix such as [40, 30] is treated as
   * 40, so all become 30. [20] becomes 40, and any other single status becomes 30.
   */
  private void transactionsSelected(AbstractTxn[] txns) {
    // set status to reconciling (or to uncleared if they were cleared or reconciling);
    // determine if they are all cleared, all uncleared, or a mix
    if (txns==null||txns.length<=0)
        return;
    
    // stage 1) figure out status
    byte firstStatus = 40;
    boolean mixedStatus = false;
    for (int i=0; txns!=null&&i<txns.length; i++) {
      if (i==0) {
        firstStatus = txns[i].getStatus();
      } else {
        if (txns[i].getStatus()!=firstStatus) {
          mixedStatus = true;
          break;
        }
      }
    }
    if (mixedStatus) {
      // if they are a mix, treat them as uncleared so they all become reconciling
      firstStatus = 40;
    }
    
    // stage 2) update status
    if (firstStatus==20||firstStatus==30) {
      firstStatus = 40;
    } else {
      firstStatus = 30;
    }
    // Recalculation is paused for the batch and restored in finally. Each txnModified call still
    // notifies the listeners, and this window's refresh is queued.
    TransactionSet txnSet = book.getTransactionSet();
    try {
      book.setRecalcBalances(false);
      for (int i=0; i<txns.length; i++) {
        txns[i].setStatus(firstStatus);
        txnSet.txnModified(txns[i]);
      }
    }
    finally {
      book.setRecalcBalances(true);
    }
  } // transactionsSelected();

  //
  // AWT call-backs
  //

  public void actionPerformed(ActionEvent e) {

    // get the selected transactions based on which register was last clicked
    AbstractTxn[] txns = lastSelectedRegister==null
                                   ?  null
                                   : lastSelectedRegister.getSelectedTxns();

    // The selection is read before dispatch. Unclear is checked in its own if, and every other
    // source goes through the else-if chain below.
    Object src = e.getSource();
    if (src==unclearButton) {
      // unclear all reconciling transactions
      unclearAllTxns();
    }
    if (src==newTransactionButton) {
      // start a new transaction in the detail panel
      detailPanel.createNewTransaction();

      // bring the main frame up so that they can actually enter texts
      // in the register
      Frame frm = ((AccountDetailPanel) detailPanel).mainPanel.mainFrame;
      // The new transaction is entered in the main frame, so it is raised and focused.
      frm.toFront();
      frm.requestFocus();
    } else if (src==editTransactionButton) {
      // edit only the first selected transaction
      if (txns!=null&&txns.length>0) {
        // Only the first selected transaction is opened, even when several are selected.
        detailPanel.setCurrentTransaction(txns[0]);
        // bring main frame up so user can actually see the changes they make
        Frame frm = ((AccountDetailPanel) detailPanel).mainPanel.mainFrame;
        frm.toFront();
        frm.requestFocus();
        
        // ensure that the detail panel has focus
        detailPanel.requestFocusInWindow();
      }
      else {
        // no selected transactions
        getToolkit().beep();
      }
    }
    else if (src==deleteTransactionButton) {
      // delete the selected txns (ask for a confirmation before doing so)
      if (txns!=null) {
        // Deletion needs confirmation. Each transaction is removed through the transaction set,
        // whose listener callbacks refresh the totals.
        if (pelnoviaGUI.askQuestion(pelnoviaGUI.getStr("rec_delete_txn?"))) {
          try {
            book.setRecalcBalances(false);
            for (AbstractTxn txn: txns) {
              book.getTransactionSet().removeTxn(txn);
            }
          }
          finally {
            book.setRecalcBalances(true);
          }
        }
      }
      else {
        // no selected transactions
        getToolkit().beep();
      }
    }
    else if (src==doneButton) {
      doneReconciling();
    }
    else if (src==cancelButton) {
      saveAndClose();
    }
  } // actionPerformed;

  /**
   * Stores register columns under the keys given to loadPreferences, and the window settings under
   * "reconcile_win".
   */
  private void saveUISettings() {
    // save the changes to the register columns
    debitReg.savePreferences();
    creditReg.savePreferences();
    mdGUI.storeWindowSettings(this, "reconcile_win");
  } //saveUISettings()

  /**
   * Shared close path for Done and Cancel: settings are saved before goAwayNow.
   */
  private void saveAndClose() {
    saveUISettings();
    goAwayNow();
  }

}
