package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.txnreg.DefaultPostEditTxnModifier;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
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
 * A window for showing imminent scheduled transaction reminders.
 */
public class TxnReminderNotificationWindow extends SecondaryDialog {
  private Reminder reminder;
  private AccountBook book;
  private PelnoviaGUI pelnoviaGUI;
  private boolean recordable = false;
  private int eventDate;

  MDAction payOnlineAction;

  private MDAction recordAction;
  private MDAction deferAction;
  private MDAction ignoreAction;

  private ReminderTxnEditPanel txnPanel;

  /**
   * @param mdGUI the desktop object
   * @param parent parent frame of this window
   * @param book an AccountBook instance
   * @param r scheduled transaction reminder to notify about
   * @param date date of the reminder
   * @param isRecordable whether the user can enter this transaction now
   */
  public TxnReminderNotificationWindow(PelnoviaGUI mdGUI, Frame parent, 
                                       AccountBook book, Reminder r,
                                       int date, boolean isRecordable) {
    super(mdGUI, parent, mdGUI.getStr("r_not_win"), true);

    this.reminder = r;
    this.book = book;
    this.pelnoviaGUI = mdGUI;
    this.recordable = isRecordable;
    this.eventDate = date;

    payOnlineAction = new MDAction(mdGUI, "send_online_pmt") {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Online payment goes through the same save path as recording, with payOnline set so
        // acknowledgement waits until the payment is sent.
        if (recordable) {
          recordReminder(true);
        }
      }
    };

    JPanel mainPanel   = new JPanel(new GridBagLayout());
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));
    
    txnPanel = new ReminderTxnEditPanel(mdGUI, book, true, this);

    recordAction = MDAction.make(mdGUI.strings().r_t_ack)
                           .callback(e -> recordReminder(false))
                           .command("record_txn_reminder")
                           .mnemonicKey(KeyEvent.VK_R);

    ignoreAction = MDAction.make(mdGUI.strings().r_t_ign)
                           .callback(e -> ignoreReminder())
                           .mnemonicKey(KeyEvent.VK_D);

    deferAction = MDAction.make(mdGUI.strings().r_t_defer)
                          .callback(e -> goAwayNow());

    JButton recordButton = new JButton(recordAction);
    JButton ignoreButton = new JButton(ignoreAction);
    JButton deferButton  = new JButton(deferAction);

    // When the reminder cannot be entered now, only Defer stays enabled; the handlers also recheck
    // recordable, so disabled actions stay inert even if invoked by key binding.
    if (!isRecordable) {
      recordAction.setEnabled(false);
      ignoreAction.setEnabled(false);
      payOnlineAction.setEnabled(false);
    }

    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(mainPanel, BorderLayout.CENTER);

    // The reminder's stored transaction is copied with duplicateAsNew and redated, so editing in
    // the panel never alters the reminder's template.
    ParentTxn txn = r.getTransaction().duplicateAsNew();
    txn.setDateInt(date);
    txnPanel.populateFields(txn, date);

    mainPanel.add(txnPanel, AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1,
                                                   true, true));
    mainPanel.add(buttonPanel, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1,
                                                                    true, true));

    buttonPanel.add(ignoreButton, GridC.getc(0, 0));
    buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc(1, 0).wx(1.0f));
    buttonPanel.add(new JButton(payOnlineAction), GridC.getc(3, 0).insets(4, 4, 4, 4));
    buttonPanel.add(deferButton, GridC.getc(4, 0).insets(4, 4, 4, 4));
    buttonPanel.add(recordButton, GridC.getc(5, 0).insets(4, 4, 4, 10));
    
    // keyboard shortcuts for the defer and record buttons
    deferButton.registerKeyboardAction(deferAction, KeyStroke.getKeyStroke(KeyEvent.VK_D,  PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    recordButton.registerKeyboardAction(recordAction, KeyStroke.getKeyStroke(KeyEvent.VK_R,  PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Any exception from pack is swallowed so a layout failure does not stop the dialog from being
    // built.
    try {
      this.pack();
    } catch(Exception ignored) { }

    AwtUtil.setupWindow(this, 0, 0, 0, 0, parent);

    // once we've setup the window, we need to pass the record action to the txn panel
    txnPanel.setRecordAction(recordAction);

    // we need to make sure the content panel uses this record button as the default
    JRootPane rootPane = this.getRootPane();
    if (rootPane != null) {
      rootPane.setDefaultButton(recordButton);
      // Enter and R with the extended accelerator mask both route to the record action through the
      // root pane, in addition to the plain-mask bindings on the buttons.
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
              .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,  PelnoviaGUI.ACCELERATOR_MASK_EX), recordAction.getCommand());
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
              .put(KeyStroke.getKeyStroke(KeyEvent.VK_R,  PelnoviaGUI.ACCELERATOR_MASK_EX), recordAction.getCommand());
      rootPane.getActionMap().put(recordAction.getCommand(), recordAction);
    }

    setEscapeKeyCancels(true);
  }


  // listener code --------------------------------------------

  private void recordReminder(boolean payOnline) {
    if (!recordable) {
      return;
    }
    UndoableChange change = new UndoableChange();

    // The reminder's modification starts before the transaction is saved so the undo record
    // captures the reminder's prior state.
    change.beginModification(reminder);
    AbstractTxn savedTxn = txnPanel.saveTransactionWithModifier(new DefaultPostEditTxnModifier(), change);
    // A null result means the save did not go through; the dialog stays open and the reminder is
    // left unacknowledged.
    if(savedTxn == null) {
      return;
    }
    // Make sure the txn is a ParentTxn from here on out
    ParentTxn txn = savedTxn.getParentTxn();
    // For online payment the undoable change is never finished or recorded;
    // recordTxnAfterPayingOnline stores the transaction and acknowledgement directly once the
    // payment succeeds.
    if (payOnline) {
      mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(txn));
    } else {
      reminder.setAcknowledgedInt(eventDate);

      // we're done.  generate the change then play a sound
      change.finishModification(txn);
      change.finishModification(reminder);

      book.getUndoManager().recordChange(change);
      if (mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true)) {
        mdGUI.getSounds().playSound("cash_register.wav");
      }
    }
    // The dialog is hidden in both branches, even though the online payment continues
    // asynchronously.
    setVisible(false);
  }

  /**
   * Runs on the Swing thread after a successful payment; it adds the transaction itself and syncs
   * the reminder, without an undo entry.
   */
  private void recordTxnAfterPayingOnline(ParentTxn txn) {
    // save the transaction
    book.getTransactionSet().addNewTxn(txn);
    reminder.setAcknowledgedInt(eventDate);
    reminder.syncItem();
    if (mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true)) {
      mdGUI.getSounds().playSound("cash_register.wav");
    }
  }

  private void ignoreReminder() {
    if (!recordable) {
      return;
    }
    // Ignoring marks this occurrence as acknowledged without creating any transaction.
    reminder.setAcknowledgedInt(eventDate);
    reminder.syncItem();
    goAwayNow();
  }

  @Override
  public void goneAway() {
    txnPanel.goneAway();
  }

  private class SendBPRunnable implements Runnable {
    private ParentTxn txn;

    SendBPRunnable(ParentTxn theTxn) {
      this.txn = theTxn;
    }

    @Override
    public void run() {
      if (txn == null) {
        return;
      }
      // Only accounts whose bill-pay service supports message set 9 can send; otherwise the user
      // gets a beep and nothing is recorded.
      final OnlineService bpSvc = txn.getAccount().getBillPayFI();
      if (bpSvc == null || !bpSvc.supportsMsgSet(9)) { //NOPMD
        mdGUI.beep();
        return;
      }

      final MDAccountProxy onlineAccount = new MDAccountProxy(txn.getAccount(), true);
      // Payments are synced on this background thread before the UI is built on the Swing thread.
      mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount); // fetch payments in background, then continue below in the swing thread

      // in the swing thread, construct UI -> user can cancel payment creation before anything is sent
      SwingUtilities.invokeLater(() -> {
        String localPayee = txn == null ? "" : txn.getDescription();

        // match the local payee
        OnlinePayeeList payeesList = bpSvc.getPayees(onlineAccount);
        OnlinePayee defaultPayee = null;
        // The first online payee whose name matches the description, ignoring case, becomes the
        // default; with no match defaultPayee stays null.
        for (int i=0; i<payeesList.getPayeeCount(); i++) {
          OnlinePayee olPayee = payeesList.getPayee(i);
          if (localPayee.equalsIgnoreCase(olPayee.getPayeeName())) {
            defaultPayee = olPayee;
            break;
          }
        }

        // create a new online payment
        System.err.println("matched default payee: '" + defaultPayee + "' to payee name: '" + localPayee + "'");
        OnlinePayment payment = bpSvc.getPayments(onlineAccount).newPayment(defaultPayee);
        payment.setAmount(txn.getAccount().getCurrencyType().format(txn.getValue(), mdGUI.getPreferences().getDecimalChar()));

        // allow user to edit the payment
        PaymentPane pmtPane = new PaymentPane(mdGUI, onlineAccount, mdGUI.getOnlineManager(), bpSvc, null, null, txn);
        pmtPane.setPayee(defaultPayee);
        pmtPane.setMemo(txn.getMemo());
        pmtPane.setDueDate(txn.getDateInt());

        ParentTxn txn;
        boolean done;
        // The payment dialog reopens until doPayment returns a transaction; ANSWER_CANCEL abandons it
        // with nothing recorded. A closed window is disposed, so each showing gets a new one.
        do {
          OKButtonWindow win = new OKButtonWindow(mdGUI, AwtUtil.getWindow(txnPanel), payOnlineAction.getName(), null, OKButtonPanel.QUESTION_OK_CANCEL);
          win.getButtonPanel().getOKButton().setText(mdGUI.getStr("send_payment"));
          int result = win.showDialog(pmtPane.getPanel());
          if (result==OKButtonPanel.ANSWER_CANCEL) {
            return;
          }
          txn = pmtPane.doPayment();
          done = txn!=null;
        } while (!done);

        // we did the payment, actually record it now
        recordTxnAfterPayingOnline(txn);
      });
    }
  }

}
