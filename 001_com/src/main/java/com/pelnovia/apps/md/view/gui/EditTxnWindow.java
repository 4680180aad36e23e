/*
 * Shows an EditTxnPanel in a dialog and acts as that panel's listener, closing the dialog once a
 * transaction is recorded or deleted or the edit is cancelled. Closing checks, close notification
 * and preference updates are passed on to the panel.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog wrapper around an EditTxnPanel.
 */

public class EditTxnWindow
        extends SecondaryDialog
        implements EditTransactionListener {

    // our editor panel
    private EditTxnPanel editor = null;

    // main panel
    private JPanel p = null;


    public EditTxnWindow(PelnoviaGUI mdGUI, RootAccount rootAccount, Component parent) {

        // The title comes from the edit_txn string and the owner frame is looked up from parent.
        super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("edit_txn"), false);

        // The window passes itself as the listener, which is how the three callbacks below are
        // reached.
        editor = new EditTxnPanel(mdGUI, rootAccount, this);
        editor.setBorder(new EmptyBorder(0, 0, 10, 0));
        getContentPane().add(editor, BorderLayout.CENTER);

        AwtUtil.setupWindow(this, parent);
    }

    // Get the txn being edited
    public AbstractTxn getTransaction() {
        return editor.getCurrentTransaction();
    }

    // Set the txn being edited
    public void setTransaction(AbstractTxn txn) {
        editor.setCurrentTransaction(txn);
    }

    //////////////////////////////////////////////////////////////////////////
    // HANDLE LISTENER EVENTS FROM THE EditTxnPanel: close the window
    //////////////////////////////////////////////////////////////////////////

    public void txnRecorded(AbstractTxn transaction) {
        // All three callbacks end the same way, with goAwayNow, and none looks at the transaction.
        goAwayNow();
    }

    public void txnDeleted(AbstractTxn transaction) {
        goAwayNow();
    }

    public void cancelEdits() {
        goAwayNow();
    }

    //////////////////////////////////////////////////////////////////////////
    // DELEGATE VIEW MANAGEMENT CODE TO INNER EDITOR PANEL
    //////////////////////////////////////////////////////////////////////////

    @Override
    public boolean goingAway() {
        // The editor decides whether the dialog may close.
        return editor.goingAway();
    }

    @Override
    public void goneAway() {
        editor.goneAway();
    }

    @Override
    public void preferencesUpdated() {
        // The dialog's own update runs before the editor relabels its buttons and VAT state.
        super.preferencesUpdated();
        editor.preferencesUpdated();
    }

}
