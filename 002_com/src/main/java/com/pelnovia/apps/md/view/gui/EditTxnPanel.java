/*
 * Panel that wraps a transaction editor with record, cancel and delete buttons, a VAT checkbox,
 * and an action button that pops up a menu with memorize and show-other-side. Each MDAction is put
 * in the action map, and four are also bound to keystrokes that work anywhere in the focused
 * window. Every action and button event comes back to actionPerformed, which dispatches by command
 * or source. setCurrentTransaction loads a transaction and enables the matching actions.
 * Successful records and deletes, and cancels, are reported to the EditTransactionListener. The
 * VAT checkbox reaches the editor only while the gen.use_vat preference is on.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.ArrowIcon;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Panel used to edit or create a transaction
 */
public class EditTxnPanel extends JPanel implements ActionListener {
  private MDAction recordAction;
  private MDAction cancelAction;
  private MDAction deleteAction;
  private MDAction showOtherSideAction;
  private MDAction memorizeAction;

  private TxnEditorWrapper txnPanel;
  private boolean vatEnabled = false;
  private JCheckBox applyVATCheckbox;
  private JButton actionButton;
  private JButton recordButton;

  private JPopupMenu actionMenu;

  private RootAccount rootAccount;
  private EditTransactionListener listener;
  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;

  public EditTxnPanel(PelnoviaGUI mdGUI, RootAccount rootAccount, EditTransactionListener listener) {
    this.mdGUI = mdGUI;
    this.listener = listener;
    prefs = mdGUI.getMain().getPreferences();
    this.rootAccount = rootAccount;

    // create the button panel
    JPanel buttonPanel  = new JPanel(new GridBagLayout());

    // create the tx panel
    txnPanel = new TxnEditorWrapper(mdGUI, rootAccount);
    txnPanel.setUseRaisedBorder(true);

    // create the actions
    recordAction = new MDAction(mdGUI, "record_txn", "record_txn", this);
    cancelAction = new MDAction(mdGUI, "cancel_txn", "cancel_txn", this);
    deleteAction = new MDAction(mdGUI, "delete_txn", "delete_txn", this);
    showOtherSideAction = new MDAction(mdGUI, "show_other_side", "show_other_side", this);
    memorizeAction = new MDAction(mdGUI, "memorize_txn", "memorize_txn", this);

    // create the GUI
    recordButton = new JButton(recordAction);
    JButton cancelButton = new JButton(cancelAction);
    JButton deleteButton = new JButton(deleteAction);

    // The initial check state follows the preference, but setCurrentTransaction overwrites it for
    // each transaction it loads.
    applyVATCheckbox = new JCheckBox(" ", prefs.getBoolSetting("gen.use_vat", false));

    actionButton = new JButton(" ");
    // create an arrow-pointing-up icon
    // need to determine the dimensions of the text, so get the button's font and go from there
    int fontSize = actionButton.getFont().getSize();
    // The arrow is sized from the button font: a 12-point font gives length 6 and width 9.
    int arrowLength = (fontSize/2);
    int arrowWidth =  (fontSize*3)/4;
    ArrowIcon upArrow = new ArrowIcon(SwingConstants.NORTH, true, arrowLength, arrowWidth);
    // Puts the label text to the left of the arrow icon.
    actionButton.setHorizontalTextPosition(SwingConstants.LEFT);
    actionButton.setIcon(upArrow);
    actionButton.putClientProperty("JButton.buttonType", "icon");

    // and the menu that pops up for the action button
    actionMenu = new JPopupMenu();
    actionMenu.add(memorizeAction);
    actionMenu.add(showOtherSideAction);

    // setup the layout
    setLayout(new GridBagLayout());
    // The editor gets all the spare height and width; the button row below grows only
    // horizontally.
    add(txnPanel, AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));
    add(buttonPanel, AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));

    buttonPanel.add(actionButton, AwtUtil.getConstraints(0, 0, 0, 0,
                                                         1, 1, true, true));
    // This strut has the only horizontal weight in the row, so it absorbs extra width and keeps
    // the delete, cancel and record buttons pushed to the right.
    buttonPanel.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(1, 0, 1, 0,
                                                                          1, 1, false, false));
    buttonPanel.add(applyVATCheckbox, AwtUtil.getConstraints(2, 0, 0, 0,
                                                             1, 1, true, true));
    buttonPanel.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(3, 0, 0, 0,
                                                          1, 1, false, false));
    buttonPanel.add(deleteButton, AwtUtil.getConstraints(4, 0, 0, 0,
                                                         1, 1, true, true));
    buttonPanel.add(cancelButton, AwtUtil.getConstraints(5, 0, 0, 0,
                                                         1, 1, true, true));
    buttonPanel.add(recordButton, AwtUtil.getConstraints(6, 0, 0, 0,
                                                         1, 1, true, true));
    buttonPanel.setBorder(new EmptyBorder(0, 10, 0, 10));

    // listen for the action button and the VAT checkbox
    actionButton.addActionListener(this);
    applyVATCheckbox.addActionListener(this);

    // setup default keys
    getInputMap(WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), "record_txn");
    getInputMap(WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), "delete_txn");
    getInputMap(WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, PelnoviaGUI.ACCELERATOR_MASK), "show_other_side");
    getInputMap(WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel_txn");
    // Action map keys match the names used in the input maps above. memorize_txn has no keystroke,
    // so it is reached only through the action menu.
    getActionMap().put("record_txn", recordAction);
    getActionMap().put("delete_txn", deleteAction);
    getActionMap().put("cancel_txn", cancelAction);
    getActionMap().put("show_other_side", showOtherSideAction);
    getActionMap().put("memorize_txn", memorizeAction);

    // Called last because it relies on all the actions and the popup menu having been created.
    setLabels();
  }

  public void requestFocus() {
    if (txnPanel != null) txnPanel.requestFocus();
  }

  void setLabels() {
    // The preference is re-read on each call, so turning VAT on or off shows or hides the checkbox
    // after a preferences update.
    boolean vatEnabled = prefs.getBoolSetting("gen.use_vat", false);
    applyVATCheckbox.setVisible(vatEnabled);
    applyVATCheckbox.setText(mdGUI.getStr("apply_vat"));
    recordAction.preferencesUpdated();
    cancelAction.preferencesUpdated();
    deleteAction.preferencesUpdated();
    showOtherSideAction.preferencesUpdated();
    memorizeAction.preferencesUpdated();
    actionButton.setLabel(mdGUI.getStr("action_menu"));

    // Packing and sizing the menu here gives it a known height, which showActionMenu uses to place
    // it above the button.
    actionMenu.pack();
    actionMenu.setSize(actionMenu.getPreferredSize());
  }

  public AbstractTxn getCurrentTransaction() {
    return txnPanel.getCurrentTransaction();
  }

  public void setCurrentTransaction(AbstractTxn txn) {
    // splits calculated for VAT can't be recorded or deleted from here
    boolean vat_calculated_split = (txn instanceof SplitTxn && txn.getTag("split_calc", "N").equals("Y"));

    recordAction.setEnabled(txn != null && !vat_calculated_split);
    deleteAction.setEnabled(txn != null && !vat_calculated_split);
    // Cancel stays enabled even when no transaction is loaded.
    cancelAction.setEnabled(true);
    txnPanel.setCurrentTransaction(txn);
    showOtherSideAction.setEnabled(txn != null);
    memorizeAction.setEnabled(txn != null);

    JRootPane rootPane = getRootPane();
    if (rootPane != null) {
      // Makes Enter trigger record whenever a transaction is loaded.
      rootPane.setDefaultButton(recordButton);
    }
    applyVATCheckbox.setEnabled(txnPanel.canApplyVAT());
    // only selected where the ID is less than 0, meaning that the transaction is new
    applyVATCheckbox.setSelected(txn != null && txn.getTxnId() < 0);
    txnPanel.setApplyVAT(applyVATCheckbox.isSelected());
  }

  public void transactionUpdated(AbstractTxn txn) {
    if (txn == null) return;
    // check if this causes an update to our view...
    AbstractTxn currentTxn = txnPanel.getCurrentTransaction();
    if (currentTxn == null) return;
    // Comparing parents means an update to any split of the same parent reloads the editor, which
    // also re-runs action enabling and resets the VAT checkbox.
    if (txn.getParentTxn() == currentTxn.getParentTxn()) {
      setCurrentTransaction(currentTxn);
    }
  }

  public void preferencesUpdated() {
    setLabels();
    txnPanel.preferencesUpdated();
    updateUI();
    // The checkbox state goes to the editor only while VAT is enabled; otherwise VAT is forced
    // off.
    if (prefs.getBoolSetting("gen.use_vat", false)) {
      txnPanel.setApplyVAT(applyVATCheckbox.isSelected());
    } else {
      txnPanel.setApplyVAT(false);
    }
  }

  /**
   * Asks the transaction editor whether it is safe to go away.
   *
   * @return the transaction editor's answer
   */
  public boolean goingAway() {
    return txnPanel.goingAway();
  }

  /**
   * Tells the transaction editor it has gone away and clears the default button if it is ours.
   */
  public void goneAway() {
    txnPanel.goneAway();
    JRootPane rootPane = getRootPane();
    // Clears the default button only if it is still ours, so a default set by another component is
    // left alone.
    if (rootPane != null && rootPane.getDefaultButton() == recordButton) {
      rootPane.setDefaultButton(null);
    }
  }

  private boolean saveTransaction() {
    // now try to record
    if (txnPanel.saveTransaction()) {
      AbstractTxn txn = txnPanel.getCurrentTransaction();
      // The listener hears only about a save that succeeded and left a current transaction.
      if (txn != null) listener.txnRecorded(txn);
      return true;
    }
    return false;
  }

  private void deleteTransaction() {
    AbstractTxn txn = txnPanel.getCurrentTransaction();
    if (txn == null) return;

    if (!mdGUI.askQuestion(mdGUI.getStr("rec_delete_txn?")))
        return;

    // For a split whose parent has other splits, only that split is removed and the parent is
    // marked modified. For example, a parent with 3 splits keeps 2. Removing the last split
    // removes the whole parent.
    if (txn instanceof SplitTxn) {
      SplitTxn stxn = (SplitTxn)txn;
      ParentTxn ptxn = stxn.getParentTxn();
      if (ptxn.getSplitCount() > 1) {
        ptxn.removeSplit(stxn);
        rootAccount.getTransactionSet().txnModified(ptxn);
      } else {
        rootAccount.getTransactionSet().removeTxn(ptxn);
      }
    } else {
      rootAccount.getTransactionSet().removeTxn((ParentTxn)txn);
    }
    // The listener is told only after the transaction set has changed, and not when the user
    // declines the question.
    listener.txnDeleted(txn);
  }

  private void memorizeTxn() {
    AbstractTxn atxn = getCurrentTransaction();
    // memorize when the transaction has a value, or when the editor is ready to let it go
    if (atxn != null && atxn.getValue() != 0 || txnPanel.goingAway()) {
      if (atxn == null) mdGUI.beep();
      else {
        ParentTxn txn = atxn.getParentTxn();
        // Memorizes a fresh copy of the parent with its tags cleared, not the recorded transaction
        // itself.
        ParentTxn memTxn = txn.createNew();
        memTxn.clearTags();
        
        // The reminder wraps the copy with its description and today's stripped date, and it is
        // opened in an info window where the user completes it.
        TransactionReminder reminder = new TransactionReminder(-1, memTxn.getDescription(), Util.getStrippedDate(), 0, -1, null, 0, null, 0, false, memTxn);
  
        TxnReminderInfoWindow reminderWin = new TxnReminderInfoWindow(mdGUI, null, reminder, rootAccount);
        reminderWin.setVisible(true);
      }
    }
  }

  private void showOtherSide() {
    AbstractTxn txn = txnPanel.getCurrentTransaction();
    mdGUI.showOtherSideOfTxn(txn);
  }

  private void showActionMenu() {
    actionButton.getLocation();
    // A y offset equal to minus the menu's height places the menu just above the button.
    actionMenu.show(actionButton, 0, 0-actionMenu.getHeight());
    actionMenu.requestFocus();
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    evt.getActionCommand();

    // Actions are checked first because keystroke and menu events arrive here with their commands
    // as well as button clicks.
    if (recordAction.matchesCommand(evt)) {
      saveTransaction();
    } else if (cancelAction.matchesCommand(evt)) {
      // Clears the editor before telling the listener that edits were cancelled.
      txnPanel.setCurrentTransaction(null);
      listener.cancelEdits();
    } else if (deleteAction.matchesCommand(evt)) {
      deleteTransaction();
    } else if (memorizeAction.matchesCommand(evt)) {
      memorizeTxn();
    } else if (showOtherSideAction.matchesCommand(evt)) {
      showOtherSide();
    } else if (src == applyVATCheckbox) {
      System.err.println("apply-vat status changed: "+applyVATCheckbox.isSelected());
      // Same rule as preferencesUpdated: a checkbox change has effect only while the VAT
      // preference is on.
      if (prefs.getBoolSetting("gen.use_vat", false)) {
        txnPanel.setApplyVAT(applyVATCheckbox.isSelected());
      } else {
        txnPanel.setApplyVAT(false);
      }
    } else if (src == actionButton) {
      showActionMenu();
    }
  }
}
