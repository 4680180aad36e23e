/*
 * Shows a dialog for a reminder due on a given date, pre-filled with a new copy of the reminder's
 * transaction redated to that date, with buttons to ignore, defer or record it. actionPerformed
 * routes each button to one handler, and record and ignore act only when the window was built as
 * recordable. Recording writes the edited fields into another fresh copy, syncs it, then stores
 * the event date as the reminder's acknowledged date and syncs the reminder. Ignoring only
 * acknowledges the reminder, while deferring closes through goAwayNow without changing it.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * This popup window notifies the user of an upcoming transaction from a reminder
 * and allows them to defer, ignore, or accept the reminder using the reminder's
 * transaction.
 */
public class LoanTxnReminderNotificationWindow extends SecondaryDialog implements ActionListener {

  private Reminder reminder;
  private AccountBook book;
  /**
   * Comes from the first split of the reminder's transaction, so that transaction must have at
   * least one split.
   */
  private Account account;
  private PelnoviaGUI pelnoviaGUI;
  /**
   * Besides disabling two buttons, this flag is checked again in actionPerformed and
   * ignoreReminder.
   */
  private boolean recordable = false;
  /**
   * Serves both as the displayed transaction's date and as the date written to the reminder when
   * it is acknowledged.
   */
  private int eventDate;

  private JButton recordButton, ignoreButton, deferButton;
  private LoanReminderTxnEditPanel txnPanel;
  private JPanel detailPanel;

  /**
   * Constructor
   */
  public LoanTxnReminderNotificationWindow(PelnoviaGUI mdGUI, Frame parent, AccountBook book,
                                           Reminder r, int date, boolean recordable) {
    super(mdGUI, parent, mdGUI.getStr("r_not_win"), true);
    reminder = r;
    this.book = book;
    account = r.getTransaction().getSplit(0).getAccount();
    pelnoviaGUI = mdGUI;
    this.recordable = recordable;
    eventDate = date;
    GridBagLayout gridbag = new GridBagLayout();
    final JPanel mainPanel = new JPanel(gridbag);
    final JPanel buttonPanel = new JPanel(gridbag);
    buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));

    txnPanel = new LoanReminderTxnEditPanel(mdGUI, book, account, true);

    recordButton = new JButton(mdGUI.getResources().getString("r_t_ack"));
    ignoreButton = new JButton(mdGUI.getResources().getString("r_t_ign"));
    deferButton  = new JButton(mdGUI.getResources().getString("r_t_defer"));

    if (!recordable) {
      // the reminder's transaction can't be recorded, so only deferring is offered
      recordButton.setEnabled(false);
      ignoreButton.setEnabled(false);
    }

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, "Center");

    // The panel shows a new copy rather than the reminder's stored transaction, with its date
    // moved to the occurrence date.
    ParentTxn txn = r.getTransaction().duplicateAsNew();
    txn.setDateInt(date);

    txnPanel.populateFields(txn, date);

    mainPanel.add(txnPanel, AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1, true, true));
    mainPanel.add(buttonPanel, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, true, true));

    buttonPanel.add(ignoreButton, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true));
    // This blank label has the only horizontal weight, so it takes the spare width, keeping ignore
    // on the left and defer and record on the right.
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true));
    buttonPanel.add(deferButton, AwtUtil.getConstraints(2, 0, 0.0f, 0.0f, 1, 1, true, true));
    buttonPanel.add(recordButton, AwtUtil.getConstraints(3, 0, 0.0f, 0.0f, 1, 1, true, true));
    ignoreButton.addActionListener(this);
    deferButton.addActionListener(this);
    deferButton.setMnemonic('d');

    // The accelerator fires from anywhere in the window, but actionPerformed still dispatches on
    // the event source rather than on this command string.
    deferButton.registerKeyboardAction(this, "defer_rem",
            KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

    recordButton.addActionListener(this);
    recordButton.setMnemonic('r');

    recordButton.registerKeyboardAction(this, "new_rem",
            KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Pressing Enter triggers record.
    getRootPane().setDefaultButton(recordButton);

    enableEvents(WindowEvent.WINDOW_CLOSING);
    try {
      pack();
    } catch (Exception e) {
      // failures while packing are ignored; the window is sized below
    }
    // The final size is the packed preferred size plus 20 pixels of width and 50 of height.
    Dimension prefSz = getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 50, parent);
  }

  private void recordReminder() {
    ParentTxn txn = reminder.getTransaction().duplicateAsNew();

    // A false result leaves both the reminder and the window unchanged.
    if (!txnPanel.saveTransaction(txn)) {
      // keep this window open so the user can correct the transaction
      return;
    }

    // A transaction saved without an account is not synced and shows an error message instead.
    Account primaryAccount = txn.getAccount();
    if (primaryAccount == null) {
      pelnoviaGUI.showErrorMessage(pelnoviaGUI.getStr("r_txn_err1"));
      return;
    }
    primaryAccount.getCurrencyType();

    // The transaction is synced before the reminder is acknowledged, so the reminder is marked
    // only after the new transaction is stored.
    txn.syncItem();

    // set the acknowledged date and save the reminder
    reminder.setAcknowledgedInt(eventDate);
    reminder.syncItem();
    setVisible(false);
  }


  /** Ignore this reminder */
  private void ignoreReminder() {
    // Repeats the recordable check so this method does nothing for a window that only allows
    // deferring.
    if (!recordable) {
      return;
    }
    reminder.setAcknowledgedInt(eventDate);
    reminder.syncItem();

    goAwayNow();
  }


  /** Defer this reminder */
  private void deferReminder() {
    // Closing without setting an acknowledged date leaves the reminder exactly as it was.
    goAwayNow();
  }


  /** The action listener method for processing button clicks */
  public void actionPerformed(ActionEvent evt) {
    // Defer is always honoured, while record and ignore also need recordable, whichever way their
    // event arrives.
    if (evt.getSource() == deferButton) {
      deferReminder();
    } else if (evt.getSource() == recordButton && recordable) {
      recordReminder();
    } else if (evt.getSource() == ignoreButton && recordable) {
      ignoreReminder();
    }
  }

  /**
   * When the user exits this window, let the transaction panel clean up as well.
   */
  public void goneAway() {
    // Passes the close notification on so the edit panel can release whatever it holds.
    txnPanel.goneAway();
  }

}
