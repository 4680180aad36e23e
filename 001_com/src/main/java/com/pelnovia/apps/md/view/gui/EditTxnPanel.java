/*
 * Hosts a transaction editor above a row of buttons and routes each button, popup menu item and
 * keyboard shortcut either to the editor or to the EditTransactionListener. Callers load a
 * transaction with setCurrentTransaction, which enables or disables the record, delete, other-side
 * and memorize actions and resets the VAT checkbox. Record and delete work on whatever the editor
 * currently holds and then report to the listener. Every action and control shares this panel as
 * its ActionListener, so actionPerformed sorts events by command or by source. goingAway and
 * goneAway pass through to the editor, and goneAway also releases the root pane's default button
 * if this panel claimed it.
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

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Form editor panel for a single transaction, with record/cancel/delete buttons.
 */
public class EditTxnPanel
    extends JPanel
    implements ActionListener
{

    // window action commands
    private MDAction recordAction;
    private MDAction cancelAction;
    private MDAction deleteAction;
    private MDAction showOtherSideAction;
    private MDAction memorizeAction;

    /**
     * The embedded editor holds the transaction being edited; reading it, saving it and VAT
     * handling are all delegated here.
     */
    private TxnEditorWrapper txnPanel;

    private boolean vatEnabled = false;

    private JCheckBox applyVATCheckbox;

    /**
     * Opens actionMenu, which holds the memorize and show-other-side actions, just above itself.
     */
    private JButton actionButton;
    private JButton recordButton;
    private JPopupMenu actionMenu;

    /**
     * Supplies the transaction set that deleteTransaction removes from or marks as modified.
     */
    private RootAccount rootAccount;
    /**
     * Told about recorded, deleted and cancelled edits; EditTxnWindow closes itself on each of
     * these.
     */
    private EditTransactionListener listener;

    private PelnoviaGUI mdGUI;
    private UserPreferences prefs;


    public EditTxnPanel(PelnoviaGUI mdGUI, RootAccount rootAccount, EditTransactionListener listener) {
        this.mdGUI = mdGUI;
        this.listener = listener;
        // Preferences are fetched once here, and every later VAT check reads gen.use_vat from this
        // same object.
        this.prefs = mdGUI.getMain().getPreferences();
        
        this.rootAccount = rootAccount;
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        txnPanel = new TxnEditorWrapper(mdGUI, rootAccount);
        txnPanel.setUseRaisedBorder(true);
        // Each action's command string equals its action-map key below, and each action calls back
        // into actionPerformed on this panel.
        recordAction = new MDAction(mdGUI, "record_txn", "record_txn", this);
        cancelAction = new MDAction(mdGUI, "cancel_txn", "cancel_txn", this);
        deleteAction = new MDAction(mdGUI, "delete_txn", "delete_txn", this);
        showOtherSideAction = new MDAction(mdGUI, "show_other_side", "show_other_side", this);
        memorizeAction = new MDAction(mdGUI, "memorize_txn", "memorize_txn", this);

        recordButton = new JButton(recordAction);
        JButton cancelButton = new JButton(cancelAction);
        JButton deleteButton = new JButton(deleteAction);
        // The box starts ticked when gen.use_vat is on, but setCurrentTransaction later overwrites
        // the selection and setLabels hides the box when the setting is off.
        applyVATCheckbox = new JCheckBox(" ", prefs.getBoolSetting("gen.use_vat", false));
        
        actionButton = new JButton(" ");
        int fontSize = actionButton.getFont().getSize();
        int arrowLength = fontSize/2;
        // The arrow scales with the font and integer division truncates, e.g. size 12 gives length
        // 6 and width 9, and size 13 gives 6 and 9 as well.
        int arrowWidth = (fontSize*3)/4;
        ArrowIcon upArrow = new ArrowIcon( 1, true, arrowLength, arrowWidth );
        actionButton.setHorizontalTextPosition( AbstractButton.LEFT );
        actionButton.setIcon( upArrow );
        actionButton.putClientProperty("JButton.buttonType", "icon");
        
        actionMenu = new JPopupMenu();
        actionMenu.add(memorizeAction);
        actionMenu.add(showOtherSideAction);
        
        

        setLayout(new GridBagLayout());

        // The editor takes all spare height in row 0, while the button row below has zero vertical
        // weight and only stretches sideways.
        add(
                txnPanel,
                AwtUtil.getConstraints(0, 0, 1F, 1F, 1, 1, true, true)
        );
        add(
                buttonPanel,
                AwtUtil.getConstraints(0, 1, 1F, 0F, 1, 1, true, true)
        );
        buttonPanel.add(
                actionButton,
                AwtUtil.getConstraints(0, 0, 0F, 0F, 1, 1, true, true)
        );
        // This strut is the only column with horizontal weight, so it absorbs extra width and
        // keeps the VAT box and the delete, cancel and record buttons against the right edge.
        buttonPanel.add(
                Box.createHorizontalStrut(20),
                AwtUtil.getConstraints(1, 0, 1F, 0F, 1, 1, false, false)
        );
        buttonPanel.add(
                applyVATCheckbox,
                AwtUtil.getConstraints(2, 0, 0F, 0F, 1, 1, true, true)
        );
        buttonPanel.add(
                Box.createHorizontalStrut(20),
                AwtUtil.getConstraints(3, 0, 0F, 0F, 1, 1, false, false)
        );
        buttonPanel.add(
                deleteButton,
                AwtUtil.getConstraints(4, 0, 0F, 0F, 1, 1, true, true)
        );
        buttonPanel.add(
                cancelButton,
                AwtUtil.getConstraints(5, 0, 0F, 0F, 1, 1, true, true)
        );
        buttonPanel.add(
                recordButton,
                AwtUtil.getConstraints(6, 0, 0F, 0F, 1, 1, true, true)
        );
        buttonPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
        actionButton.addActionListener( this );
        applyVATCheckbox.addActionListener(this);
        
        

        // Set keyboard accelerators for record, delete, show-other-side and cancel.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK),
                "record_txn");
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK),
                "delete_txn");
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, PelnoviaGUI.ACCELERATOR_MASK),
                "show_other_side");
        // Escape needs no modifier, so it cancels from any focused component in the window.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "cancel_txn");
        // Keys here must match the input-map strings above; memorize_txn has no keystroke, so in
        // practice it is reached through the popup menu.
        getActionMap().put("record_txn", recordAction);
        getActionMap().put("delete_txn", deleteAction);
        getActionMap().put("cancel_txn", cancelAction);
        getActionMap().put("show_other_side", showOtherSideAction);
        getActionMap().put("memorize_txn", memorizeAction);

        // Must run after all actions and the popup menu exist, since it updates each of them.
        setLabels();

    }

    @Override
    public void requestFocus() {
        // txnPanel stays null until the constructor assigns it, so an early focus request does
        // nothing.
        if (txnPanel != null) {
            txnPanel.requestFocus();
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // VIEW MANAGEMENT CODE
    //////////////////////////////////////////////////////////////////////////

    void setLabels() {
        // Visibility follows the current setting, so preferencesUpdated can show or hide the
        // checkbox later.
        boolean vatEnabled = prefs.getBoolSetting("gen.use_vat", false);
        applyVATCheckbox.setVisible(vatEnabled);
        applyVATCheckbox.setText(mdGUI.getStr("apply_vat"));
        
        recordAction.preferencesUpdated();
        cancelAction.preferencesUpdated();
        deleteAction.preferencesUpdated();
        showOtherSideAction.preferencesUpdated();
        memorizeAction.preferencesUpdated();
        actionButton.setLabel( mdGUI.getStr("action_menu") );
        // Packing after the labels change gives the menu a real height, which showActionMenu needs
        // to place it above the button.
        actionMenu.pack();
        actionMenu.setSize(actionMenu.getPreferredSize());
        
    }

    // Get the txn being edited
    public AbstractTxn getCurrentTransaction() {
        return txnPanel.getCurrentTransaction();
    }

    // Set the txn; if null, reset.
    public void setCurrentTransaction(AbstractTxn txn) {
        // the record & delete buttons are disabled if the txn is a VAT-calculated split
        boolean vat_calculated_split = txn instanceof SplitTxn &&
                txn.getTag("split_calc", "N").equals("Y");
        // A null txn disables record, delete, other-side and memorize, leaving only cancel
        // enabled; a split whose split_calc tag is "Y" can be viewed but not recorded or deleted.
        recordAction.setEnabled(txn != null && !vat_calculated_split);
        deleteAction.setEnabled(txn != null && !vat_calculated_split);
        cancelAction.setEnabled(true);

        // The editor is loaded before the VAT checkbox is updated, so canApplyVAT below is asked
        // after the new transaction is in place.
        txnPanel.setCurrentTransaction(txn);

        showOtherSideAction.setEnabled(txn != null);

        memorizeAction.setEnabled(txn != null);

        

        // Each load makes the record button the window's default, so Enter records; getRootPane is
        // null while the panel is not in a window, and goneAway undoes this.
        JRootPane rootPane = getRootPane();
        if (rootPane != null) rootPane.setDefaultButton(recordButton);

        // enable the VAT checkbox if VAT can be applied; select it only
        // for new (unsaved) transactions
        applyVATCheckbox.setEnabled(txnPanel.canApplyVAT());
        // A negative id means an unsaved transaction, e.g. id -1 ticks the box and id 42 clears
        // it; the editor then receives whatever state results.
        applyVATCheckbox.setSelected(txn != null && txn.getTxnId() < 0);
        txnPanel.setApplyVAT(applyVATCheckbox.isSelected());
    }

    /**
     * Reloads the form when an update touches the same parent transaction as the one being edited,
     * such as a sibling split. Null updates and an empty editor are ignored. Reloading goes
     * through setCurrentTransaction, so action states and the VAT checkbox are reset too.
     */
    public void transactionUpdated(AbstractTxn txn) {
        if(txn == null) return;
        AbstractTxn currentTxn = txnPanel.getCurrentTransaction();
        if(currentTxn == null) return;
        // reload the current transaction if the updated one shares its parent
        if(txn.getParentTxn() == currentTxn.getParentTxn()) {
            setCurrentTransaction(currentTxn);
        }
    }
    
    /**
     * Relabels first, then refreshes the editor and the look and feel, and last reapplies VAT:
     * with gen.use_vat off the editor is told not to apply VAT, whatever the hidden checkbox
     * holds.
     */
    public void preferencesUpdated() {
        setLabels();
        txnPanel.preferencesUpdated();
        updateUI();
        
        // see if vat-enabled status has changed, and if so readjust
        if (prefs.getBoolSetting("gen.use_vat", false))
            txnPanel.setApplyVAT(applyVATCheckbox.isSelected());
        else
            txnPanel.setApplyVAT(false);
    }

    /**
     * Returns the editor's verdict on whether the panel may close.
     */
    public boolean goingAway() {
        return txnPanel.goingAway();
    }

    public void goneAway() {
        txnPanel.goneAway();

        JRootPane rootPane = getRootPane();
        // Only clears the default button while it is still the record button, so a default set by
        // the window itself is left alone.
        if (rootPane != null && rootPane.getDefaultButton() == recordButton) {
            rootPane.setDefaultButton(null);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // ACTION HANDLER CODE
    //////////////////////////////////////////////////////////////////////////

    private boolean saveTransaction() {
        // The listener hears only of a save that succeeded and left a current transaction;
        // actionPerformed does not use the returned flag.
        if (txnPanel.saveTransaction()) {
            AbstractTxn txn = txnPanel.getCurrentTransaction();
            if (txn != null) listener.txnRecorded(txn);
            return true;
        }

        return false;
    }

    private void deleteTransaction() {
        AbstractTxn txn = txnPanel.getCurrentTransaction();
        if (txn == null) return;

        // Declining the confirmation leaves everything unchanged and the listener is not called.
        if (!mdGUI.askQuestion(mdGUI.getStr("rec_delete_txn?"))) {
            return;
        }

        if (txn instanceof SplitTxn) {
            SplitTxn stxn = (SplitTxn) txn;
            ParentTxn ptxn = stxn.getParentTxn();
            // A split is removed from its parent unless it is the last one: with 3 splits the
            // parent keeps 2 and is marked modified, with 1 split the whole parent transaction is
            // removed.
            if (ptxn.getSplitCount() > 1) {
                ptxn.removeSplit(stxn);
                rootAccount.getTransactionSet().txnModified(ptxn);
            } else {
                rootAccount.getTransactionSet().removeTxn(ptxn);
            }
        } else {
            rootAccount.getTransactionSet().removeTxn((ParentTxn) txn);
        }
        // Called only after the transaction set has changed; EditTxnWindow closes on this.
        listener.txnDeleted(txn);
    }

    private void memorizeTxn() {
        AbstractTxn atxn = getCurrentTransaction();

        // only memorize a transaction with an amount, or when the editor agrees to go away
        if ((atxn != null && atxn.getValue() != 0) ||
                txnPanel.goingAway()) {
            // Null is reached here only when there is no transaction and the editor agrees to go
            // away, which just beeps; a zero-amount transaction whose editor refuses to go away
            // does nothing at all.
            if (atxn == null) {
                mdGUI.beep();
            } else {
                ParentTxn txn = atxn.getParentTxn();
                // The reminder is built on the ParentTxn returned by createNew, with its tags
                // cleared, rather than on the edited transaction.
                ParentTxn memTxn = txn.createNew();
                memTxn.clearTags();
                TransactionReminder reminder = new TransactionReminder(
                        -1L,
                        memTxn.getDescription(),
                        Util.getStrippedDate(),
                        0L,
                        -1L,
                        null,
                        0,
                        null,
                        0,
                        false,
                        memTxn
                );
                // Nothing here stores the reminder; the window receives it together with
                // rootAccount.
                TxnReminderInfoWindow reminderWin = new TxnReminderInfoWindow(mdGUI, null, reminder, rootAccount);
                reminderWin.setVisible(true);

            }
        }
    }

    /**
     * Hands the editor's transaction to the GUI; showOtherSideAction is enabled only after
     * setCurrentTransaction got a non-null txn.
     */
    private void showOtherSide() {
        AbstractTxn txn = txnPanel.getCurrentTransaction();
        // ask GUI to show other-side
        mdGUI.showOtherSideOfTxn(txn);
    }

    private void showActionMenu() {
        actionButton.getLocation();
        // A y offset of minus the menu height puts the menu directly above the button, matching
        // its up arrow.
        actionMenu.show( actionButton, 0, 0-actionMenu.getHeight() );
        actionMenu.requestFocus();
    }
    
    public void actionPerformed(ActionEvent evt) {
        final Object src = evt.getSource();
        evt.getActionCommand();
        // Commands are checked first, in this fixed order, and only then sources, for the checkbox
        // and action button, which carry no MDAction.
        if (recordAction.matchesCommand(evt)) {
            saveTransaction();
        } else if (cancelAction.matchesCommand(evt)) {
            // The editor is cleared before the listener is told, so the panel holds no transaction
            // afterwards.
            txnPanel.setCurrentTransaction(null);
            listener.cancelEdits();
        } else if ((deleteAction.matchesCommand(evt))) {
            deleteTransaction();
        } else if (memorizeAction.matchesCommand(evt)) {
            memorizeTxn();
        } else if (showOtherSideAction.matchesCommand(evt)) {
            showOtherSide();
        } else if (src == applyVATCheckbox) {
            System.err.println("apply-vat status changed: "+applyVATCheckbox.isSelected());
            // Same rule as preferencesUpdated: the checkbox has effect only while gen.use_vat is
            // on.
            if (prefs.getBoolSetting("gen.use_vat", false))
                txnPanel.setApplyVAT(applyVATCheckbox.isSelected());
            else
                txnPanel.setApplyVAT(false);
        } else if ( src==actionButton ) {
            showActionMenu();
        }
    }

}
