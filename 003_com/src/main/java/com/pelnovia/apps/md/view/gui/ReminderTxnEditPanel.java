/*
 * Edits a reminder's transaction in a single-transaction register placed under an account
 * selector. The constructor and every selector change run acctSelected. That method records any
 * pending edit into the working transaction and updates the online-pay action. It builds a new
 * register only when the register type's class changes, then attaches the working transaction and
 * keeps the returned editor. populateFields loads a copy of a given transaction, and
 * saveTransactionWithModifier records the editor's contents back into that copy. txn, editor,
 * register and registerType are shared state that acctSelected rewrites.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.RegTxnEditor;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JPanel;

/** Transaction edit panel used by the bill/reminder dialog */

public class ReminderTxnEditPanel extends JPanel {

  private AccountBook book;
  private PelnoviaGUI mdGUI;
  private TxnRegisterType registerType = null;
  private TxnRegister register = null;
  private RegTxnEditor editor = null;
  private TxnReminderNotificationWindow notificationWindow = null;
  private AccountSelector acctChoice;
  private JPanel registerPanel;
  private boolean commitMode = false;
  private ParentTxn txn;

  public ReminderTxnEditPanel (PelnoviaGUI mdGUI, AccountBook book, boolean commitMode) {
    this(mdGUI, book, commitMode, null);
  }

  public ReminderTxnEditPanel (PelnoviaGUI gui,
                               AccountBook book,
                               boolean commitMode,
                               TxnReminderNotificationWindow notificationWin)
  {
    super(new GridBagLayout());

    this.mdGUI = gui;
    this.book = book;
    this.commitMode = commitMode;
    this.notificationWindow = notificationWin;

    // Offers only accounts that are non-null and active, with an active parent, and that are not
    // root, security or loan accounts.
    AcctFilter acctSearch = new AcctFilter() {
      public boolean matches (Account acct) {
        if (acct == null) return false;
        if (acct.getAccountOrParentIsInactive()) return false;

        switch (acct.getAccountType()) {
          case ROOT:
          case SECURITY:
          case LOAN:
            return false;
        }
        return true;
      }

      public String format (Account acct) {
        if (acct == null) return "<null>";
        return acct.getFullAccountName();
      }
    };
    acctChoice = new AccountSelector(this.mdGUI, book.getRootAccount(), acctSearch);
    acctChoice.setTypeable(false);
    acctChoice.selectDefaultAccount();

    registerPanel = new JPanel(new BorderLayout());
    
    add(acctChoice, GridC.getc(0, 0).wx(1.0f).west().insets(12, 10, 10, 12));
    add(registerPanel, GridC.getc(0, 1).wx(1.0f).fillx());
    // The 750-pixel strut sets the panel's minimum width and absorbs the spare space.
    add(Box.createHorizontalStrut(750), GridC.getc(0, 2).wxy(1, 1));

    acctChoice.addItemListener(new ItemListener() {
      public void itemStateChanged (ItemEvent evt) {
        acctSelected();
      }
    });

    // Runs once here so a register and editor exist for the default account before populateFields
    // is called.
    acctSelected();
  }

  /**
   * Returns null when no register exists. The selected account is set on the working copy and
   * again inside the modifier, so the recorded transaction carries it before the caller's modifier
   * runs. The returned object is the working copy, not the transaction given to populateFields.
   */
  public synchronized AbstractTxn saveTransactionWithModifier (final TxnModifier txnModifier) {
    if (this.register == null) return null;

    Account acct = acctChoice.getSelectedAccount();
    if (acct != null) this.txn.setAccount(acct);
    this.editor.recordTxnWithModifier(this.txn, new TxnModifier() {
      public void modifyTxn (AbstractTxn txn) {
        Account acct = acctChoice.getSelectedAccount();
        if (acct != null) txn.setAccount(acct);
        if (txnModifier != null) txnModifier.modifyTxn(txn);
      }
    });
    return this.txn;
  }

  /** As above, with the transaction's change tracked in the given undoable change. */
  public synchronized AbstractTxn saveTransactionWithModifier (final TxnModifier txnModifier,
                                                               com.zaltaria.pelnovia.model.UndoableChange change) {
    // beginModification runs before recording so the change captures the pre-edit state; it is
    // skipped when there is no working transaction.
    if (this.txn != null) change.beginModification(this.txn);
    return saveTransactionWithModifier(txnModifier);
  }

  /** Enter in the panel runs the given action (the notification window's "record"). */
  public void setRecordAction (javax.swing.Action recordAction) {
    // Bound at the ancestor-of-focused level, so Enter triggers the action from any focused child.
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0), "record_reminder");
    getActionMap().put("record_reminder", recordAction);
  }

  /**
   * Sets the account and date on the caller's transaction itself, then rescales each split's
   * parent amount by the raw rate from the primary to the split currency. The editor then loads a
   * fresh duplicate. If any split lacks an account, it shows an error and returns. In that case
   * txn stays the first duplicate and the editor is not reloaded.
   */
  public void populateFields(ParentTxn txnToEdit, int date) {
    txn = txnToEdit.duplicate();

    Account acct = txn.getAccount();
    if (acct == null) {
      acctChoice.selectDefaultAccount();
      txnToEdit.setAccount(acctChoice.getSelectedAccount());
    } else {
      acctChoice.setSelectedAccount(acct);
      txnToEdit.setAccount(acct);
    }
    txnToEdit.setDateInt(date);
    acct = acctChoice.getSelectedAccount();
    CurrencyType primCurrency = acct.getCurrencyType();
    for (int i=0; i<txnToEdit.getSplitCount(); i++) {
      SplitTxn split = txnToEdit.getSplit(i);
      acct = split.getAccount();
      if (acct == null) {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("r_txn_err2"));
        return;
      }
      CurrencyType secCurrency = acct.getCurrencyType();
      double rate = CurrencyUtil.getRawRate(primCurrency, secCurrency);
      split.setParentAmount(rate, split.getParentAmount());
    }
    // Duplicating again here makes the loaded copy include the new date and the rescaled amounts.
    editor.loadTxn(txn = txnToEdit.duplicate());
  }

  public void goneAway () {
  }

  private void acctSelected() {
    // Records pending edits into the current transaction before the register is switched, so they
    // survive the change.
    if (editor != null) editor.recordTxnWithModifier(txn, null);

    Account acct = acctChoice.getSelectedAccount();
    if (acct == null) {
      // With no account, only the pay action is disabled; the existing register and editor stay as
      // they are.
      if (notificationWindow != null) notificationWindow.payOnlineAction.setEnabled(false);
      return;
    }

    OnlineService bpSvc = acct.getBillPayFI();
    boolean enableBills = false;
    if (bpSvc != null) {
      // message set 9: bill payment
      enableBills = bpSvc.supportsMsgSet(9);
    }
    if (notificationWindow != null) notificationWindow.payOnlineAction.setEnabled(enableBills);

    TxnRegisterType newType = TxnRegisterType.getRegisterTypeForAccount(mdGUI, acct);
    if (newType != null) {
      // Outside commit mode, the date column is hidden and scheduling mode is turned on.
      newType.setSuppressDateColumn(!commitMode);
      newType.setSingleTxnMode(true);
      newType.setAffectsGlobalTxns(false);
      newType.setSchedulingMode(!commitMode);
    }

    // Without a register type, everything is cleared, so saveTransactionWithModifier returns null
    // until another account is chosen.
    if (newType == null) {
      registerPanel.removeAll();
      register = null;
      editor = null;
      registerType = null;
      return;
    }
    else if (registerType == null || !newType.getClass().equals(registerType.getClass())) {
      // The old register gets goingAway and then goneAway before it is replaced; a register type
      // of the same class keeps the existing register.
      if (register != null) {
        register.goingAway();
        register.goneAway();
      }
      registerType = newType;
      registerPanel.removeAll();
      register = new TxnRegister(mdGUI, book, registerType);
      register.setLayout(new GridLayout(0, 1));
      registerPanel.add(register, BorderLayout.CENTER);
      validate();
    }

    registerType.setColumnIDsForAcct(acct);
    // A new parent transaction dated today is created for the selected account, but only when none
    // has been loaded yet.
    if (txn == null) {
      int date = Util.convertDateToInt(new Date());
      txn = ParentTxn.makeParentTxn(this.book, date, date, -1, "", acct, "", "", -1, (byte) 40);
    }
    txn.setAccount(acct);
    // The editor returned here is the one used by saving, populating and the next account switch.
    editor = register.setExtraTxn(txn);
  }
}
