/*
 * Shows a two-column reconciliation window for one account. The left register lists debit (or
 * charge) transactions and the right register lists credit (or payment) transactions, each backed
 * by a filtered list model of the account. Clicking a row, or using a register's edit action,
 * toggles cleared status through transactionsSelected. Additions, removals and modifications
 * reported by the book's transaction set queue run() on the event thread, which recomputes every
 * total label. Done promotes reconciling transactions to cleared and tags them, Unclear All
 * reverts them, and status batches run with book balance recalculation switched off and restored
 * in finally blocks.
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Registered as a transaction listener in the constructor and removed in goneAway; it implements
 * Runnable so it can hand itself to SwingUtilities.invokeLater.
 */
public class ReconcilerWindow extends SecondaryFrame
        implements ActionListener, AccountInfoListener, TransactionListener, Runnable {

  /**
   * Clicking a row in one register clears the other register's selection, so a mouse selection
   * lives in only one register at a time.
   */
  private TxnRegister debitReg, creditReg;
  /**
   * Row sources for the two registers; accountInfoReallyUpdated reads their balance totals, and
   * doneReconciling and unclearAllTxns walk them to change statuses.
   */
  private AccountRegTxnListModel debitTxns, creditTxns;
  /**
   * Held weakly; handlers that need the book read it through get() and return early when it is
   * null.
   */
  private WeakReference<AccountBook> bookRef;
  private Account account;
  private CurrencyType currencyType;
  private JLabel beginBalanceLabel, targetBalanceLabel, currentBalanceLabel, balanceDiffLabel;
  private JLabel unclearedDepositLabel, unclearedPaymentLabel, clearedDepositLabel,
          clearedPaymentLabel;
  /**
   * Fixed for the life of the window, so the target label is set once; the difference label shows
   * this value minus the current reconciling balance.
   */
  private long targetBalance;
  /**
   * Zero means no as-of date: the constructor skips online marking and doneReconciling writes no
   * rec_asof parameter.
   */
  private int asOfDate = 0;
  /**
   * When true, the models are built with the recurse flag and the summary uses the recursive
   * balance getters.
   */
  private boolean recurse = false;
  private JButton doneButton, cancelButton;
  private JButton newTransactionButton, deleteTransactionButton, editTransactionButton;
  private JButton unclearButton;
  private PelnoviaGUI pelnoviaGUI;
  private UserPreferences prefs;
  /**
   * Register that last received a click or edit callback; actionPerformed reads its selection for
   * Edit and Delete, and it stays null until the first selection.
   */
  private TxnRegister lastSelectedRegister = null;
  private AccountDetailPanel detailPanel;
  // are we visible on the screen?
  private boolean isActive = false;

  /**
   * Decimal separator from preferences, passed to every formatFancy call.
   */
  private char dec;

  /**
   * Builds all widgets, registers for transaction events, queues the first label refresh, then
   * sizes the window; acct.getBook() is used without a null check.
   */
  public ReconcilerWindow(PelnoviaGUI mdGUI, Account acct, long targetBalance,
                          boolean recurse, int asOfDate, AccountDetailPanel md) {
    super(mdGUI, mdGUI.strings().reconcile_win_title + ": " + acct.getAccountName());

    AccountBook book = acct.getBook();
    this.bookRef = new WeakReference<>(book);

    this.asOfDate = asOfDate;
    this.recurse = recurse;

    this.account = acct;
    this.targetBalance = targetBalance;
    this.currencyType = acct.getCurrencyType();
    this.detailPanel = md;
    this.pelnoviaGUI = mdGUI;
    this.prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();

    // Recalculation is forced on at the start; every later step that switches it off restores it
    // to true, not to any earlier value.
    book.setRecalcBalances(true);

    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    GridBagLayout gridbag = new GridBagLayout();

    // Overrides the click so the clicked transaction's status is toggled, the other register's
    // selection is dropped and this register is remembered before the default handling runs.
    debitReg = new TxnRegister(mdGUI, book, new ReconcileRegisterType(mdGUI)) {
      @Override
      public boolean mouseClickedOnTxn(AbstractTxn txn) {
        transactionSelected(txn);
        // creditReg is only read when a click arrives, after construction has assigned it.
        creditReg.setSelectedTransactions(null);
        lastSelectedRegister = debitReg;
        return super.mouseClickedOnTxn(txn);
      }
    };
    this.debitTxns = new AccountRegTxnListModel(account, false, false, true, recurse,
            TxnSortOrder.DATE_THEN_AMOUNT, true);
    debitReg.setTxnModel(debitTxns);
    debitReg.setSingleLineMode(true);

    creditReg = new TxnRegister(mdGUI, book, new ReconcileRegisterType(mdGUI)) {
      @Override
      public boolean mouseClickedOnTxn(AbstractTxn txn) {
        transactionSelected(txn);
        debitReg.setSelectedTransactions(null);
        lastSelectedRegister = creditReg;
        return super.mouseClickedOnTxn(txn);
      }
    };
    this.creditTxns = new AccountRegTxnListModel(account, false, true, false, recurse,
            TxnSortOrder.DATE_THEN_AMOUNT, true);
    creditReg.setTxnModel(creditTxns);
    creditReg.setSingleLineMode(true);

    // mark online transactions relative to the as-of date
    if (asOfDate != 0) {
      // Recalculation stays off only for the marking pass over this model and is switched back on
      // right after.
      book.setRecalcBalances(false);
      TxnUtil.markOnlineTxnsAsOf(debitTxns.iterator(), asOfDate, (byte) 30);
      book.setRecalcBalances(true);
    }
    if (asOfDate != 0) {
      book.setRecalcBalances(false);
      TxnUtil.markOnlineTxnsAsOf(creditTxns.iterator(), asOfDate, (byte) 30);
      book.setRecalcBalances(true);
    }

    beginBalanceLabel = new JLabel(" ", SwingConstants.RIGHT);
    currentBalanceLabel = new JLabel(" ", SwingConstants.RIGHT);
    balanceDiffLabel = new JLabel(" ", SwingConstants.RIGHT);

    unclearedDepositLabel = new JLabel(" ", SwingConstants.LEFT);
    unclearedPaymentLabel = new JLabel(" ", SwingConstants.LEFT);
    clearedDepositLabel = new JLabel(" ", SwingConstants.LEFT);
    clearedPaymentLabel = new JLabel(" ", SwingConstants.LEFT);

    unclearButton = new JButton(mdGUI.getStr("unclear_all"));

    // The target label is filled here and never updated, since targetBalance cannot change.
    targetBalanceLabel = new JLabel(currencyType.formatFancy(targetBalance, dec),
            SwingConstants.RIGHT);
    doneButton = new JButton(mdGUI.getStr("rec_done"));
    // Bolds the Done button; any failure simply keeps the default font.
    try {
      Font f = doneButton.getFont();
      doneButton.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
    } catch (Exception ex) {
      // ah well
    }
    cancelButton = new JButton(mdGUI.getStr("rec_cancel"));

    newTransactionButton = new JButton(mdGUI.getStr("rec_new_txn"));
    deleteTransactionButton = new JButton(mdGUI.getStr("rec_delete_txn"));
    editTransactionButton = new JButton(mdGUI.getStr("rec_edit_txn"));

    JPanel leftPanel = new JPanel(gridbag);
    JPanel rightPanel = new JPanel(gridbag);

    // Two equal cells: debits on the left, credits plus the buttons and summary on the right.
    JPanel mainPanel = new JPanel(new GridLayout(1, 2));
    mainPanel.setBorder(new EmptyBorder(14, 14, 14, 14));
    getContentPane().add(mainPanel);
    mainPanel.add(leftPanel);
    mainPanel.add(rightPanel);

    // Credit-card accounts relabel the column headings as charges and payments.
    boolean isCC = acct.getAccountType() == Account.AccountType.CREDIT_CARD;
    leftPanel.add(new JLabel(mdGUI.getStr(isCC ? "table_column_cc_charge" : "rec_debits")),
            GridC.getc(0, 0).colspan(4).center().insets(0, 0, 4, 0));
    rightPanel.add(new JLabel(mdGUI.getStr(isCC ? "table_column_cc_pmt" : "rec_credits")),
            GridC.getc(0, 0).colspan(4).center().insets(0, 0, 4, 0));

    leftPanel.add(debitReg,
            GridC.getc(0, 1).wxy(1f, 1f).colspan(4).fillboth().insets(0, 0, 0, 4));
    // The strut shares the register's cell and gives the left column a minimum height of 360
    // pixels.
    leftPanel.add(Box.createVerticalStrut(360), GridC.getc(0, 1));

    // The debit side's footer shows the payment figures; the credit side's footer shows the
    // deposit figures.
    leftPanel.add(new JLabel(mdGUI.getStr("cleared") + ":"),
            GridC.getc(0, 2).wx(1f).east().insets(2, 2, 2, 2));
    leftPanel.add(clearedPaymentLabel, GridC.getc(1, 2).wx(1f).west().insets(2, 2, 2, 2));
    leftPanel.add(new JLabel(mdGUI.getStr("uncleared") + ":"),
            GridC.getc(2, 2).wx(1f).east().insets(2, 2, 2, 2));
    leftPanel.add(unclearedPaymentLabel, GridC.getc(3, 2).wx(1f).west().insets(2, 2, 2, 2));

    rightPanel.add(creditReg,
            GridC.getc(0, 1).wxy(1f, 1f).colspan(4).fillboth().insets(0, 4, 0, 0));
    rightPanel.add(new JLabel(mdGUI.getStr("cleared") + ":"),
            GridC.getc(0, 2).wx(1f).east().insets(2, 2, 2, 2));
    rightPanel.add(clearedDepositLabel, GridC.getc(1, 2).wx(1f).west().insets(2, 2, 2, 2));
    rightPanel.add(new JLabel(mdGUI.getStr("uncleared") + ":"),
            GridC.getc(2, 2).wx(1f).east().insets(2, 2, 2, 2));
    rightPanel.add(unclearedDepositLabel, GridC.getc(3, 2).wx(1f).west().insets(2, 2, 2, 2));

    JPanel buttonPanel = new JPanel(gridbag);
    rightPanel.add(Box.createVerticalStrut(12), GridC.getc(0, 3));
    rightPanel.add(buttonPanel, GridC.getc(0, 4).colspan(4).insets(8, 8, 8, 8));
    buttonPanel.add(cancelButton, GridC.getc(0, 0).insets(0, 0, 0, 12));
    buttonPanel.add(unclearButton, GridC.getc(1, 0).insets(0, 0, 0, 12));
    buttonPanel.add(doneButton, GridC.getc(2, 0));

    JPanel transactionButtonPanel = new JPanel(gridbag);
    rightPanel.add(transactionButtonPanel, GridC.getc(0, 5).colspan(4));
    transactionButtonPanel.add(new JLabel(mdGUI.getStr("rec_txn_functions") + ":"),
            GridC.getc(0, 0).colspan(3).fillx());
    transactionButtonPanel.add(editTransactionButton, GridC.getc(0, 1).insets(2, 2, 2, 2));
    transactionButtonPanel.add(newTransactionButton, GridC.getc(1, 1).insets(2, 2, 2, 2));
    transactionButtonPanel.add(deleteTransactionButton, GridC.getc(2, 1).insets(2, 2, 2, 2));

    JPanel summaryPanel = new JPanel(gridbag);
    rightPanel.add(summaryPanel, GridC.getc(0, 6).colspan(4));

    // y is bumped after each value field, so the four label/value pairs fill rows 0 to 3.
    int y = 0;
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_start_bal") + ":"),
            GridC.getc(0, y).label());
    summaryPanel.add(beginBalanceLabel, GridC.getc(1, y++).field());
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_curr_bal") + ":"),
            GridC.getc(0, y).label());
    summaryPanel.add(currentBalanceLabel, GridC.getc(1, y++).field());
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_target_bal") + ":"),
            GridC.getc(0, y).label());
    summaryPanel.add(targetBalanceLabel, GridC.getc(1, y++).field());
    summaryPanel.add(new JLabel(mdGUI.getStr("rec_diff") + ":"),
            GridC.getc(0, y).label());
    summaryPanel.add(balanceDiffLabel, GridC.getc(1, y++).field());

    // Keys rec_debits and rec_credits pick each register's stored layout; saveUISettings writes
    // them back.
    debitReg.loadPreferences(acct, "rec_debits");
    creditReg.loadPreferences(acct, "rec_credits");

    // The edit action toggles every selected row of the register as one group, then repaints it.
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

    // These four buttons share actionPerformed, which dispatches on the event source.
    unclearButton.addActionListener(this);
    newTransactionButton.addActionListener(this);
    editTransactionButton.addActionListener(this);
    deleteTransactionButton.addActionListener(this);

    cancelButton.addActionListener(e -> saveAndClose());
    doneButton.addActionListener(e -> doneReconciling());

    // The listener is added before the first refresh; that refresh is queued to the event thread,
    // so the labels read " " until it runs.
    book.getTransactionSet().addTransactionListener(this);
    accountInfoUpdated();

    validate();
    pack();
    // The minimum size is set after pack; adjustWindow gets the same "reconcile_win" key that
    // storeWindowSettings uses.
    setMinimumSize(new Dimension(600, 420));
    mdGUI.adjustWindow(this, detailPanel, new Dimension(800, 500), "reconcile_win", null);

    // Marked active only once construction has finished.
    isActive = true;
  }

  /**
   * Saves register columns and window geometry before the superclass handles closing.
   */
  @Override
  public boolean goingAway() {
    saveUISettings();
    return super.goingAway();
  }

  /**
   * Each transaction callback ignores which transaction changed and requests a full refresh.
   */
  public void transactionRemoved(AbstractTxn txn) {
    accountInfoUpdated();
  }

  public void transactionAdded(AbstractTxn txn) {
    accountInfoUpdated();
  }

  public void transactionModified(AbstractTxn txn) {
    accountInfoUpdated();
  }

  public void accountInfoUpdated() {
    // Each call queues one refresh, so a burst of changes queues one full recomputation per
    // change.
    SwingUtilities.invokeLater(this); // make sure this occurs on EDT
  }

  public void run() {
    accountInfoReallyUpdated();
  }

  /**
   * Recalculates both models, then derives every label. Example: target 1000, reconciling 950
   * gives a difference of 50. If the debit model has balance 500, reconciling 300 and cleared 100,
   * the uncleared payments label shows 500 - 300 = 200 and the cleared payments label shows 300 -
   * 100 = 200.
   */
  public void accountInfoReallyUpdated() {
    debitTxns.recalcBalances();
    creditTxns.recalcBalances();
    // The starting balance is the cleared balance and the current balance is the reconciling
    // balance, each recursive when recurse is set.
    long clearedBal = recurse ? account.getRecursiveClearedBalance() : account.getClearedBalance();
    long recBal = recurse ? account.getRecursiveReconcilingBalance() : account.getReconcilingBalance();
    long diffBal = (targetBalance - recBal);
    long pmtUnclBal = (debitTxns.getBalance() - debitTxns.getReconcilingBalance());
    long depUnclBal = (creditTxns.getBalance() - creditTxns.getReconcilingBalance());
    long pmtClBal = (debitTxns.getReconcilingBalance() - debitTxns.getClearedBalance());
    long depClBal = (creditTxns.getReconcilingBalance() - creditTxns.getClearedBalance());

    beginBalanceLabel.setText(currencyType.formatFancy(clearedBal, dec));
    currentBalanceLabel.setText(currencyType.formatFancy(recBal, dec));
    balanceDiffLabel.setText(currencyType.formatFancy(diffBal, dec));

    unclearedPaymentLabel.setText(currencyType.formatFancy(pmtUnclBal, dec));
    unclearedDepositLabel.setText(currencyType.formatFancy(depUnclBal, dec));
    clearedPaymentLabel.setText(currencyType.formatFancy(pmtClBal, dec));
    clearedDepositLabel.setText(currencyType.formatFancy(depClBal, dec));

    this.validate();
    this.repaint();
  }

  /**
   * Tags each promoted transaction with the current time in milliseconds as rec_dt, and with the
   * as-of date as rec_asof when one was given.
   */
  private void doneReconciling() {
    String reconcileDateTag = String.valueOf(System.currentTimeMillis());
    String asOfDateTag = asOfDate == 0 ? null : String.valueOf(asOfDate);

    AccountBook book = bookRef.get();
    // Without the book, nothing is promoted and the window stays open.
    if (null == book) return;

    TransactionSet txnSet = book.getTransactionSet();

    book.setRecalcBalances(false);
    try {
      // Copies the model into a list first, so status changes and txnModified notifications happen
      // while iterating the copy rather than the live model.
      ArrayList<AbstractTxn> tmpVect = new ArrayList<>();
      for (AbstractTxn txn : debitTxns) {
        tmpVect.add(txn);
      }

      for (AbstractTxn txn : tmpVect) {
        // Only reconciling transactions become cleared; already cleared and unreconciled ones keep
        // their status and tags.
        if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.RECONCILING) {
          txn.setClearedStatus(AbstractTxn.ClearedStatus.CLEARED);
          txn.setParameter("rec_dt", reconcileDateTag);
          if (asOfDateTag != null) {
            txn.setParameter("rec_asof", asOfDateTag);
          }
          txnSet.txnModified(txn);
        }
      }

      tmpVect = new ArrayList<>();
      for (AbstractTxn txn : creditTxns) {
        tmpVect.add(txn);
      }

      for (AbstractTxn txn : tmpVect) {
        if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.RECONCILING) {
          txn.setClearedStatus(AbstractTxn.ClearedStatus.CLEARED);
          txn.setParameter("rec_dt", reconcileDateTag);
          if (asOfDateTag != null) {
            txn.setParameter("rec_asof", asOfDateTag);
          }
          txnSet.txnModified(txn);
        }
      }
    } finally {
      book.setRecalcBalances(true);
    }
    // Marked inactive before the settings save and close.
    isActive = false;
    saveAndClose();
    detailPanel.repaint();
  }

  /**
   * Public route to the same save-and-close path as the Cancel button.
   */
  public void cancelReconciling() {
    saveAndClose();
  }

  @Override
  public void goneAway() {
    isActive = false;
    debitReg.goneAway();
    creditReg.goneAway();
    detailPanel.repaint();
    AccountBook book = bookRef.get();
    if (book != null) book.getTransactionSet().removeTransactionListener(this);
  }

  @Override
  public boolean isActive() {
    return isActive;
  }

  /**
   * Reverts reconciling transactions in both models to unreconciled, leaves cleared ones alone,
   * then empties both selections.
   */
  private void unclearAllTxns() {
    AccountBook book = bookRef.get();
    if (null == book) return;

    book.setRecalcBalances(false);
    try {
      TransactionSet txnSet = book.getTransactionSet();

      for (AbstractTxn txn : debitTxns) {
        if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.RECONCILING) {
          txn.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
          txnSet.txnModified(txn);
        }
      }
      for (AbstractTxn txn : creditTxns) {
        if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.RECONCILING) {
          txn.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
          txnSet.txnModified(txn);
        }
      }
    } finally {
      book.setRecalcBalances(true);
    }

    debitReg.setSelectedTransactions(null);
    creditReg.setSelectedTransactions(null);
  }

  /**
   * Ignores a null click target and wraps a single transaction for the group toggle.
   */
  private void transactionSelected(final AbstractTxn selectedTransaction) {
    if (null == selectedTransaction) return;
    transactionsSelected(new AbstractTxn[]{selectedTransaction});
  }

  /**
   * Toggles a group to one shared status. If every transaction has the same status and it is
   * reconciling or cleared, all become unreconciled; otherwise all become reconciling. Example:
   * [CLEARED] becomes UNRECONCILED, [UNRECONCILED, UNRECONCILED] becomes RECONCILING, and a mixed
   * [CLEARED, RECONCILING] is treated as unreconciled, so both become RECONCILING.
   */
  private void transactionsSelected(AbstractTxn[] txns) {
    if (null == txns || txns.length <= 0) return;
    AccountBook book = bookRef.get();
    if (null == book) return;

    // determine status to set
    AbstractTxn.ClearedStatus firstStatus = AbstractTxn.ClearedStatus.UNRECONCILED;
    boolean mixedStatus = false;
    for (int i = 0; i < txns.length; i++) {
      if (i == 0) {
        firstStatus = txns[i]
                .getClearedStatus();
      } else if (txns[i].getClearedStatus() != firstStatus) {
        mixedStatus = true;
        break;
      }
    }
    // Mixed groups fall into the reconciling branch below.
    if (mixedStatus) {
      firstStatus = AbstractTxn.ClearedStatus.UNRECONCILED;
    }
    if (firstStatus != AbstractTxn.ClearedStatus.RECONCILING &&
            firstStatus != AbstractTxn.ClearedStatus.CLEARED) {
      firstStatus = AbstractTxn.ClearedStatus.RECONCILING;
    } else {
      firstStatus = AbstractTxn.ClearedStatus.UNRECONCILED;
    }

    TransactionSet txnSet = book.getTransactionSet();
    try {
      // Recalculation is off for the whole batch and restored even if a status change throws.
      book.setRecalcBalances(false);
      for (int i = 0; i < txns.length; i++) {
        txns[i].setClearedStatus(firstStatus);
        txnSet.txnModified(txns[i]);
      }
    } finally {
      book.setRecalcBalances(true);
    }
  }

  /**
   * The selection is read from the last-used register before dispatch. New and Edit bring the
   * detail panel's main frame forward, Edit opens only the first selected transaction, and Delete
   * removes every selected one after confirmation.
   */
  public void actionPerformed(ActionEvent e) {
    AccountBook book = bookRef.get();
    if (null == book) return;

    AbstractTxn[] txns =
            lastSelectedRegister == null ? null : lastSelectedRegister.getSelectedTxns();

    Object src = e.getSource();
    // Unclear All is tested on its own; the chain below never matches it.
    if (src == unclearButton) {
      unclearAllTxns();
    }

    if (src == newTransactionButton) {
      detailPanel.createNewTransaction();
      Frame frm = detailPanel.mainPanel.mainFrame;
      frm.toFront();
      frm.requestFocus();
    } else if (src == editTransactionButton) {
      if (txns != null && txns.length > 0) {
        detailPanel.setCurrentTransaction(txns[0]);
        Frame frm = detailPanel.mainPanel.mainFrame;
        frm.toFront();
        frm.requestFocus();
        detailPanel.requestFocusInWindow();
      } else {
        // Beeps when Edit is pressed with nothing selected.
        getToolkit().beep();
      }
    } else if (src == deleteTransactionButton) {
      // Beeps when no register has supplied a selection yet.
      if (txns != null) {
        if (pelnoviaGUI.askQuestion(pelnoviaGUI.getStr("rec_delete_txn?"))) {
          try {
            book.setRecalcBalances(false);
            for (AbstractTxn txn : txns) {
              book.getTransactionSet().removeTxn(txn);
            }
          } finally {
            book.setRecalcBalances(true);
          }
        }
      } else {
        getToolkit().beep();
      }
    }
  }

  /**
   * Persists both registers' preferences and the window placement under "reconcile_win".
   */
  private void saveUISettings() {
    debitReg.savePreferences();
    creditReg.savePreferences();
    pelnoviaGUI.storeWindowSettings(this, "reconcile_win");
  }

  /**
   * Shared exit for Cancel, Done and cancelReconciling: settings are saved before the window is
   * closed.
   */
  private void saveAndClose() {
    saveUISettings();
    goAwayNow();
  }
}
