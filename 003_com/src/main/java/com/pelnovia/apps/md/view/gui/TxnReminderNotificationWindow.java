/*
 * Modal dialog shown when a reminder fires for a date, letting the user record a copy of its
 * transaction, pay it online, ignore it or defer it. The panel edits a duplicate dated to the
 * event date. Record syncs the saved transaction and acknowledges the reminder for that date,
 * Ignore acknowledges without recording, and Defer only closes. Pay online saves the transaction,
 * syncs payments with the account's bill-pay service on a background thread, and then on the event
 * thread opens a payment dialog. Only a payment that returns a transaction adds it to the book and
 * acknowledges the reminder. When not recordable, record, ignore and pay online are disabled and
 * are checked again in their handlers.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.txnreg.DefaultPostEditTxnModifier;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A window that pops up when a reminder occurs.
 * This window allows the user to modify a transaction and record it, or ignore
 * it.
 */

public class TxnReminderNotificationWindow extends SecondaryDialog implements ActionListener {

  private Reminder reminder;
  private AccountBook book;
  private PelnoviaGUI pelnoviaGUI;
  private boolean recordable = false;
  /**
   * The date the reminder fired for, used both as the new transaction's date and as the
   * acknowledged date.
   */
  private int eventDate;

  MDAction payOnlineAction;

  private JButton recordButton;
  JButton payOnlineButton;
  private JButton ignoreButton;
  private JButton deferButton;
  private ReminderTxnEditPanel txnPanel;

  private JPanel detailPanel;


  /**
   * Creates a notification.
   * @param book the account book we're updating.
   * @param r The reminder which has been triggered.
   * @param date the date for which the reminder has been triggered.
   * @param isRecordable <code>true</code> if the reminder is recordable
   */
  public TxnReminderNotificationWindow(PelnoviaGUI mdGUI, Frame parent,
                                       AccountBook book, Reminder r, int date,
                                       boolean isRecordable) {
    super(mdGUI, parent, mdGUI.getStr("r_not_win"), true);
    reminder = r;
    this.book = book;
    pelnoviaGUI = mdGUI;
    recordable = isRecordable;
    eventDate = date;

    // The action checks recordable itself as well as being disabled, so it never records for a
    // non-recordable reminder.
    payOnlineAction = new MDAction(mdGUI, "send_online_pmt") {
      public void actionPerformed(ActionEvent evt) {
        if (recordable) {
          recordReminder(true);
        }
      }
    };

    // lay out the window
    JPanel mainPanel = new JPanel(new GridBagLayout());
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBorder(new EmptyBorder(5,10,10,10));

    txnPanel = new ReminderTxnEditPanel(mdGUI, book, true, this);
    payOnlineButton = new JButton(payOnlineAction);
    recordButton = new JButton(mdGUI.getStr("r_t_ack"));
    ignoreButton = new JButton(mdGUI.getStr("r_t_ign"));
    deferButton = new JButton(mdGUI.getStr("r_t_defer"));

    if (!recordable) {
      // no firing an acknowledged event, so bad luck...
      recordButton.setEnabled(false);
      ignoreButton.setEnabled(false);
      payOnlineAction.setEnabled(false);
    }

    // common layout for the main window display
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // The panel edits the result of duplicateAsNew, dated to the event date, rather than the
    // reminder's own transaction.
    ParentTxn txn = r.getTransaction().duplicateAsNew();
    txn.setDateInt(date);
    txnPanel.populateFields(txn, date);

    mainPanel.add(txnPanel,
            AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));
    mainPanel.add(buttonPanel,
            AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));

    // Column 2 is left empty, and the strut in column 1 takes all the extra width, so Ignore sits
    // at the left and the other buttons at the right.
    buttonPanel.add(ignoreButton, GridC.getc(0,0));
    buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc(1, 0).wx(1));
    buttonPanel.add(payOnlineButton, GridC.getc(3, 0).insets(4,4,4,4));
    buttonPanel.add(deferButton, GridC.getc(4, 0).insets(4,4,4,4));
    buttonPanel.add(recordButton, GridC.getc(5, 0).insets(4,4,4,10));

    deferButton.addActionListener(this);
    deferButton.setMnemonic('d');
    // The accelerator-D and accelerator-R keystrokes are delivered to actionPerformed with the
    // button as the source, so the same branches and recordable checks apply.
    deferButton.registerKeyboardAction(this, "defer_rem",
            KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    recordButton.addActionListener(this);
    recordButton.setMnemonic('r');
    recordButton.registerKeyboardAction(this, "new_rem",
            KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    ignoreButton.addActionListener(this);

    enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
            | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
    try {
      pack();
    } catch (Exception ex) {}

    Dimension prefSz = getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 50, parent);

    // set our default button
    JRootPane rootPane = getRootPane();
    if (rootPane != null) {
      // Record is the default button, so Enter in the dialog records the transaction.
      rootPane.setDefaultButton(recordButton);
    }
  }



  /**
   * For online payment, nothing is synced or acknowledged here; that waits for
   * recordTxnAfterPayingOnline after a payment succeeds. Either way the dialog is hidden once the
   * save works.
   */
  private void recordReminder(boolean payOnline) {
    AbstractTxn savedTxn = txnPanel.saveTransactionWithModifier(new DefaultPostEditTxnModifier());
    if (savedTxn == null) {
      // there was some error saving the transaction, so bail out
      return;
    }

    // find the parent txn
    ParentTxn txn = savedTxn.getParentTxn();
    if (payOnline) {
      mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(txn));

    } else {
      // record the new txn
      txn.syncItem();

      // acknowledge the reminder for this event date
      reminder.setAcknowledgedInt(eventDate);
      reminder.syncItem();

      if (mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true)) {
        mdGUI.getSounds().playSound("cash_register.wav");
      }
    }

    setVisible(false);
  }


  /**
   * Unlike plain recording, this adds the paid transaction to the book's transaction set instead
   * of calling syncItem on it.
   */
  private void recordTxnAfterPayingOnline(ParentTxn txn) {
    // record the new txn
    book.getTransactionSet().addNewTxn(txn);

    // acknowledge the reminder for this event date
    reminder.setAcknowledgedInt(eventDate);
    reminder.syncItem();
    if (mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true))
      mdGUI.getSounds().playSound("cash_register.wav");
  }


  private void ignoreReminder() {
    if (!recordable) {
      return;
    }

    // transaction not recorded, but still acknowledge the reminder, so
    // we won't see it again
    reminder.setAcknowledgedInt(eventDate);
    reminder.syncItem();
    goAwayNow();
  }

  private void deferReminder() {
    // pretty much, just close the window, and don't notify of an ack
    goAwayNow();
  }

  /**
   * Defer works even when not recordable, while record and ignore also need recordable.
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == deferButton) {
      deferReminder();
    } else if (evt.getSource() == recordButton && recordable) {
      recordReminder(false);
    } else if (evt.getSource() == ignoreButton && recordable) {
      ignoreReminder();
    }
  }

  /**
   * Executes to tell the panel to clean itself up.
   */
  public void goneAway() {
    txnPanel.goneAway();
  }

  private class SendBPRunnable implements Runnable {
    private ParentTxn txn;

    SendBPRunnable(ParentTxn theTxn) { txn = theTxn; }

    /**
     * This runs on the background thread. A null transaction does nothing, and an account without
     * a bill-pay service that supports the required message set only beeps.
     */
    public void run() {
      if (txn == null) {
        return;
      }

      final OnlineService bpSvc = txn.getAccount().getBillPayFI();
      // message set 9 is bill payment
      if (bpSvc == null || !bpSvc.supportsMsgSet(9)) {
        mdGUI.beep();
        return;
      }

      final MDAccountProxy onlineAccount = new MDAccountProxy(txn.getAccount(), true);
      // Payments are synced on the background thread first, and all dialog work is then posted to
      // the event dispatch thread.
      mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount);

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // The payee is the first online payee whose name equals the transaction description,
          // ignoring case. For example, "city water" matches "City Water". With no match the payee
          // stays null.
          String localPayee = txn == null ? "" : txn.getDescription();

          OnlinePayeeList payeesList = bpSvc.getPayees(onlineAccount);
          OnlinePayee defaultPayee = null;
          for (int i = 0; i < payeesList.getPayeeCount(); i++) {
            OnlinePayee olPayee = payeesList.getPayee(i);
            if (localPayee.equalsIgnoreCase(olPayee.getPayeeName())) {
              defaultPayee = olPayee;
              break;
            }
          }
          System.err.println("matched default payee: '" + defaultPayee + "' to payee name: '" + localPayee + "'");
          OnlinePayment payment = bpSvc.getPayments(onlineAccount).newPayment(defaultPayee);
          // The amount is formatted in the account's currency with the user's decimal character.
          payment.setAmount(txn.getAccount().getCurrencyType().format(txn.getValue(), mdGUI.getPreferences().getDecimalChar()));
          PaymentPane pmtPane =  new PaymentPane(mdGUI, onlineAccount, mdGUI.getOnlineManager(),
                  bpSvc, null, null, txn);
          pmtPane.setPayee(defaultPayee);
          pmtPane.setMemo(txn.getMemo());
          pmtPane.setDueDate(txn.getDateInt());
          // 3: OK and cancel buttons
          OKButtonWindow win = new OKButtonWindow(mdGUI, AwtUtil.getWindow(txnPanel),
                  payOnlineAction.getName(), null, 3);
          win.getButtonPanel().getOKButton().setText(mdGUI.getStr("send_payment"));
          // The same dialog is shown again until it is cancelled or doPayment returns a
          // transaction, so a failed payment lets the user correct the pane and retry.
          while (true) {
            int result = win.showDialog(pmtPane.getPanel());
            // 2: cancelled
            if (result == 2) {
              return;
            }
            ParentTxn txn = pmtPane.doPayment();
            if (txn != null) {
              recordTxnAfterPayingOnline(txn);
              break;
            }
          }
        };
      });
    }
  }

}
