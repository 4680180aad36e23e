/*
 * Modal notice for one occurrence of a due transaction reminder, letting the user record, pay
 * online, ignore or defer it. The constructor loads a transaction from duplicateAsNew, dated with
 * the occurrence date, into an edit panel and lays out the buttons. Record saves the edited
 * transaction, applies VAT when enabled, syncs it and marks the reminder acknowledged at that
 * date. Pay online hands the transaction to SendBPRunnable on the background thread; that runnable
 * syncs payments and then shows a payment dialog on the event thread, and
 * recordTxnAfterPayingOnline records and acknowledges only when a payment goes through. Ignore
 * acknowledges without recording anything; defer only closes. The recordable flag gates record,
 * ignore and pay online.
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
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TxnReminderNotificationWindow extends SecondaryDialog implements ActionListener {
    private Reminder reminder;
    private AccountBook book;
    private PelnoviaGUI pelnoviaGUI;
    /**
     * False disables the record, ignore and pay-online controls, and the handlers check it again
     * as well.
     */
    private boolean recordable = false;
    /**
     * Occurrence date used both as the new transaction's date and as the acknowledged date.
     */
    private int eventDate;
    MDAction payOnlineAction;
    private JCheckBox applyVATCheckbox;
    private JButton recordButton;
    JButton payOnlineButton;
    private JButton ignoreButton;
    private JButton deferButton;
    private ReminderTxnEditPanel txnPanel;
    private boolean useVAT = false;
    private JPanel detailPanel;

    public TxnReminderNotificationWindow(PelnoviaGUI mdGUI, Frame parent, AccountBook book, Reminder r, int date, boolean isRecordable) {
        super(mdGUI, parent, mdGUI.getStr("r_not_win"), true);
        this.reminder = r;
        this.book = book;
        this.pelnoviaGUI = mdGUI;
        this.recordable = isRecordable;
        this.eventDate = date;
        this.payOnlineAction = new MDAction(mdGUI, "send_online_pmt") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The action does nothing unless the occurrence is recordable, otherwise it takes
                // the online-payment branch of recordReminder.
                if (TxnReminderNotificationWindow.this.recordable) {
                    TxnReminderNotificationWindow.this.recordReminder(true);
                }
            }
        };
        JPanel mainPanel = new JPanel(new GridBagLayout());
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));
        this.useVAT = this.prefs.getBoolSetting("gen.use_vat", false);
        this.txnPanel = new ReminderTxnEditPanel(mdGUI, book, true, this);
        this.payOnlineButton = new JButton(this.payOnlineAction);
        this.recordButton = new JButton(mdGUI.getStr("r_t_ack"));
        this.ignoreButton = new JButton(mdGUI.getStr("r_t_ign"));
        this.deferButton = new JButton(mdGUI.getStr("r_t_defer"));
        this.applyVATCheckbox = new JCheckBox(mdGUI.getStr("apply_vat"), this.useVAT);
        if (!isRecordable) {
            this.recordButton.setEnabled(false);
            this.ignoreButton.setEnabled(false);
            this.payOnlineAction.setEnabled(false);
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, "Center");
        // The panel edits the transaction from duplicateAsNew rather than the reminder's own
        // transaction object, re-dated to the occurrence being shown.
        ParentTxn txn = r.getTransaction().duplicateAsNew();
        txn.setDateInt(date);
        this.txnPanel.populateFields(txn, date);
        mainPanel.add(this.txnPanel, AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1, true, true));
        mainPanel.add(buttonPanel, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, true, true));
        // Ignore sits alone at the left; the strut's weight of 1 pushes the optional VAT box, pay
        // online, defer and record to the right edge.
        buttonPanel.add(this.ignoreButton, GridC.getc(0, 0));
        buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc(1, 0).wx(1.0f));
        // The VAT checkbox is only placed when the gen.use_vat preference is on; recordReminder
        // reads both the preference and the checkbox.
        if (this.useVAT) {
            buttonPanel.add(this.applyVATCheckbox, GridC.getc(2, 0).insets(4, 4, 4, 20));
        }
        buttonPanel.add(this.payOnlineButton, GridC.getc(3, 0).insets(4, 4, 4, 4));
        buttonPanel.add(this.deferButton, GridC.getc(4, 0).insets(4, 4, 4, 4));
        buttonPanel.add(this.recordButton, GridC.getc(5, 0).insets(4, 4, 4, 10));
        this.deferButton.addActionListener(this);
        this.deferButton.setMnemonic('d');
        // Defer and record also get accelerator-key shortcuts that fire this listener while the
        // dialog's window has focus. The recordable check in actionPerformed still applies to
        // them.
        this.deferButton.registerKeyboardAction(this, "defer_rem", KeyStroke.getKeyStroke(68, PelnoviaGUI.ACCELERATOR_MASK), 2);
        this.recordButton.addActionListener(this);
        this.recordButton.setMnemonic('r');
        this.recordButton.registerKeyboardAction(this, "new_rem", KeyStroke.getKeyStroke(82, PelnoviaGUI.ACCELERATOR_MASK), 2);
        this.ignoreButton.addActionListener(this);
        enableEvents(201L);
        try {
            pack();
        } catch (Exception e) {
        }
        Dimension prefSz = getPreferredSize();
        // Pads the packed size by 20 pixels horizontally and 50 vertically.
        AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 50, parent);
        JRootPane rootPane = getRootPane();
        if (rootPane != null) {
            // Makes record the default button, so Enter records the reminder.
            rootPane.setDefaultButton(this.recordButton);
        }
    }

    private void recordReminder(boolean payOnline) {
        // If the panel returns null, nothing is recorded or acknowledged and the window stays
        // open.
        AbstractTxn savedTxn = this.txnPanel.saveTransaction();
        if (savedTxn == null) {
            return;
        }
        ParentTxn txn = savedTxn.getParentTxn();
        // VAT is applied only when both the gen.use_vat preference and the checkbox are on.
        if (this.useVAT && this.applyVATCheckbox.isSelected()) {
            TxnUtil.applyVAT(txn);
        }
        // The online branch neither syncs nor acknowledges here. That happens later in
        // recordTxnAfterPayingOnline, only if the payment succeeds, so a cancelled payment leaves
        // the reminder unacknowledged even though this window is hidden.
        if (payOnline) {
            this.mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(txn));
        } else {
            txn.syncItem();
            this.reminder.setAcknowledgedInt(this.eventDate);
            this.reminder.syncItem();
            // The sound plays unless the preference is explicitly off; its default is true.
            if (this.mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true)) {
                this.mdGUI.getSounds().playSound("cash_register.au");
            }
        }
        setVisible(false);
    }

    /**
     * Called on the event thread with the transaction returned by doPayment, not the one edited
     * here. It adds that transaction to the book and then acknowledges the occurrence.
     */
    private void recordTxnAfterPayingOnline(ParentTxn txn) {
        this.book.getTransactionSet().addNewTxn(txn);
        this.reminder.setAcknowledgedInt(this.eventDate);
        this.reminder.syncItem();
        if (this.mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true)) {
            this.mdGUI.getSounds().playSound("cash_register.au");
        }
    }

    private void ignoreReminder() {
        if (!this.recordable) {
            return;
        }
        // Acknowledges the occurrence date without creating any transaction.
        this.reminder.setAcknowledgedInt(this.eventDate);
        this.reminder.syncItem();
        goAwayNow();
    }

    private void deferReminder() {
        // Closes without acknowledging, so the reminder's acknowledged date is unchanged.
        goAwayNow();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Defer always works; record and ignore need the occurrence to be recordable.
        if (evt.getSource() == this.deferButton) {
            deferReminder();
        } else if (evt.getSource() == this.recordButton && this.recordable) {
            recordReminder(false);
        } else if (evt.getSource() == this.ignoreButton && this.recordable) {
            ignoreReminder();
        }
    }

    @Override
    public void goneAway() {
        this.txnPanel.goneAway();
    }

    private class SendBPRunnable implements Runnable {
        private ParentTxn txn;

        SendBPRunnable(ParentTxn theTxn) {
            this.txn = theTxn;
        }

        @Override
        public void run() {
            if (this.txn == null) {
                return;
            }
            OnlineService bpSvc = this.txn.getAccount().getBillPayFI();
            // With no bill-pay service, or one lacking that message set, the runnable beeps and
            // stops. The window is already hidden and nothing is recorded.
            if (bpSvc == null || !bpSvc.supportsMsgSet(9)) {
                TxnReminderNotificationWindow.this.mdGUI.beep();
                return;
            }
            final MDAccountProxy onlineAccount = new MDAccountProxy(this.txn.getAccount(), true);
            // Runs on the background thread before any payment UI is built.
            TxnReminderNotificationWindow.this.mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount);
            final OnlineService onlineService = bpSvc;
            // the payment dialog has to be shown on the event thread
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The first payee whose name equals the transaction description, ignoring
                    // case, becomes the default. Setting i to the count ends the loop. With no
                    // match, defaultPayee stays null and is passed on as such.
                    String localPayee = SendBPRunnable.this.txn == null ? "" : SendBPRunnable.this.txn.getDescription();
                    OnlinePayeeList payeesList = onlineService.getPayees(onlineAccount);
                    OnlinePayee defaultPayee = null;
                    for (int i = 0; i < payeesList.getPayeeCount(); i++) {
                        OnlinePayee olPayee = payeesList.getPayee(i);
                        if (localPayee.equalsIgnoreCase(olPayee.getPayeeName())) {
                            defaultPayee = olPayee;
                            i = payeesList.getPayeeCount();
                        }
                    }
                    System.err.println(new StringBuffer().append("matched default payee: '").append(defaultPayee).append("' to payee name: '").append(localPayee).append("'").toString());
                    OnlinePayment payment = onlineService.getPayments(onlineAccount).newPayment(defaultPayee);
                    // The amount is set as text, formatted with the account's currency and the
                    // user's decimal character.
                    payment.setAmount(SendBPRunnable.this.txn.getAccount().getCurrencyType().format(SendBPRunnable.this.txn.getValue(), TxnReminderNotificationWindow.this.mdGUI.getPreferences().getDecimalChar()));
                    PaymentPane pmtPane = new PaymentPane(TxnReminderNotificationWindow.this.mdGUI, onlineAccount, TxnReminderNotificationWindow.this.mdGUI.getOnlineManager(), onlineService, null, null, SendBPRunnable.this.txn);
                    pmtPane.setPayee(defaultPayee);
                    pmtPane.setMemo(SendBPRunnable.this.txn.getMemo());
                    pmtPane.setDueDate(SendBPRunnable.this.txn.getDateInt());
                    OKButtonWindow win = new OKButtonWindow(TxnReminderNotificationWindow.this.mdGUI, AwtUtil.getWindow(TxnReminderNotificationWindow.this.txnPanel), TxnReminderNotificationWindow.this.payOnlineAction.getName(), null, 3);
                    win.getButtonPanel().getOKButton().setText(TxnReminderNotificationWindow.this.mdGUI.getStr("send_payment"));
                    // keep showing the dialog until the payment is sent or the user cancels
                    while (true) {
                        int result = win.showDialog(pmtPane.getPanel());
                        if (result != 2) {
                            ParentTxn txn = pmtPane.doPayment();
                            if (txn != null) {
                                TxnReminderNotificationWindow.this.recordTxnAfterPayingOnline(txn);
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }
            });
        }
    }
}
