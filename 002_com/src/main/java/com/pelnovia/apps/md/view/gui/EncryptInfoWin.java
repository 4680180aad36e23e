/*
 * Dialog that turns file encryption on or off for the current account book and sets its
 * passphrase, hint and the "store_passwords" local-storage flag. The constructor reads the
 * existing passphrase and hint from the AccountBookWrapper to prefill the fields, and the encrypt
 * checkbox enables or disables every other input through updateEnabledItems. Changes are applied
 * only in buttonPressed when OK is chosen; a validation or key-update failure shows an error and
 * leaves the dialog open.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class EncryptInfoWin extends SecondaryDialog implements OKButtonListener, ItemListener {
    /**
     * Wrapper for the book being edited; the encryption key, the hint and the local storage are
     * all read from it and written to it.
     */
    private AccountBookWrapper wrapper = null;
    private JCheckBox encryptCheckbox;

    private JLabel hintLabel;
    private JTextField hintField;
    private JLabel passwdLabel;
    private JPasswordField passwdField;
    private JCheckBox storePasswordsBox;
    private JLabel confirmLabel;
    private JPasswordField confirmField;

    public EncryptInfoWin(PelnoviaGUI mdGUI, Frame parent) {
        super(mdGUI, parent, mdGUI.getStr("encryption..."), true);
        
        wrapper = mdGUI.getCurrentAccounts();
        String currentPassphrase = wrapper.getEncryptionKey();
        
        passwdLabel = new JLabel(mdGUI.getStr("password")+": ", SwingConstants.RIGHT);
        passwdField = new JPasswordField(25);
        confirmLabel = new JLabel(mdGUI.getStr("password_confirm")+": ", SwingConstants.RIGHT);
        confirmField = new JPasswordField(25);
        hintLabel = new JLabel(mdGUI.getStr("hint")+": ", SwingConstants.RIGHT);
        hintField = new JTextField(25);
        // The checkbox starts checked exactly when getEncryptionKey returned a non-null
        // passphrase.
        encryptCheckbox = new JCheckBox(mdGUI.getStr("encrypt_file"), currentPassphrase != null);
        storePasswordsBox = new JCheckBox(mdGUI.getStr("store_passwords"), false);
        // Read from the book's local storage with false as default, so a book that never stored
        // the flag starts unchecked.
        storePasswordsBox.setSelected(wrapper.getBook().getLocalStorage().getBoolean("store_passwords", false));

        if (currentPassphrase != null) {
            // Both password fields get the current passphrase, so pressing OK on an unchanged
            // dialog passes the match check in buttonPressed.
            passwdField.setText(currentPassphrase);
            confirmField.setText(currentPassphrase);
            String hint = wrapper.getEncryptionHint();
            if (hint != null) {
                hintField.setText(hint);
            }
        }

        int x = 0, y = 0;
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(10,10,10,10));

        p.add(new JTextPanel(mdGUI.getStr("encrypt_desc")), GridC.getc(x,y++).wxy(1,1).colspan(2).fillboth());
        p.add(Box.createVerticalStrut(10), GridC.getc(x,y++));
        p.add(encryptCheckbox, GridC.getc(x+1,y++).wx(1).fillx());
        p.add(storePasswordsBox, GridC.getc(x+1,y++).field());

        // y is incremented only on the field's constraint, so each label and its field share a row
        // and the next pair starts one row lower.
        p.add(passwdLabel, GridC.getc(x,y).label());
        p.add(passwdField, GridC.getc(x+1,y++).field());
        p.add(confirmLabel, GridC.getc(x,y).label());
        p.add(confirmField, GridC.getc(x+1,y++).field());
        p.add(hintLabel, GridC.getc(x,y).label());
        p.add(hintField, GridC.getc(x+1,y++).field());
        p.add(Box.createVerticalStrut(10), GridC.getc(x,y++));

        // 3: OK and cancel buttons
        p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), 
                            GridC.getc(x,y++).wx(1).colspan(2).fillx().insets(10,10,10,10));

        PelnoviaLAF.fixForMacRecursive(p);
        this.getContentPane().add(p);
        encryptCheckbox.addItemListener(this);
        // Called once before pack so the initial enabled state matches the checkbox; later toggles
        // go through itemStateChanged.
        updateEnabledItems();
        try {
            this.pack();
        } catch (Exception ignore) {}
        Dimension psz = this.getPreferredSize();
        AwtUtil.setupWindow(this, psz.width+50, psz.height+60, 4);
    }

    private void updateEnabledItems() {
        boolean encrypt = encryptCheckbox.isSelected();
        storePasswordsBox.setEnabled(encrypt);
        hintLabel.setEnabled(encrypt);
        hintField.setEnabled(encrypt);
        passwdLabel.setEnabled(encrypt);
        passwdField.setEnabled(encrypt);
        confirmLabel.setEnabled(encrypt);
        confirmField.setEnabled(encrypt);
    }

    public void itemStateChanged(ItemEvent evt) {
        Object src = evt.getSource();
        if (src == encryptCheckbox) {
            updateEnabledItems();
        }
    }


    // =====================================================================================
    // OKButtonListener interface

    // 0 is OK, 2 is cancel
    public void buttonPressed(int buttonNum) {
        // Button numbers other than OK and cancel are ignored and leave the dialog open.
        if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
            setVisible(false);
        } else if (buttonNum == OKButtonPanel.ANSWER_OK) {
            if (!encryptCheckbox.isSelected()) {
                try {
                    // Turning encryption off passes a null key, and the trimmed hint is passed as
                    // it is, so an empty hint stays an empty string here.
                    wrapper.setEncryptionKey(null, hintField.getText().trim());
                } catch (Exception e) {
                    mdGUI.showErrorMessage(mdGUI.getStr("unable_to_update_passphrase"), e);
                    return;
                }
                // Storing passwords is switched off whenever encryption is off; the storage is
                // written only after setEncryptionKey succeeds, so a failure leaves the flag
                // unchanged.
                wrapper.getBook().getLocalStorage().put("store_passwords", false);
                wrapper.getBook().getLocalStorage().save();
            } else {
                String passwd1 = new String(passwdField.getPassword());
                String passwd2 = new String(confirmField.getPassword());
                // Checks run in order, mismatch first and then emptiness: "abc" against "abd"
                // reports a mismatch, while two empty fields pass equality and then fail on
                // length.
                if (!passwd1.equals(passwd2)) {
                    mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
                    return;
                }
                if (passwd1.length() <= 0) {
                    mdGUI.showErrorMessage(mdGUI.getStr("pls_enter_passwd"));
                    return;
                }
                String hint = hintField.getText().trim();
                // A blank or whitespace-only hint is stored as null rather than as an empty
                // string.
                if (hint.length() <= 0) {
                    hint = null;
                }
                try {
                    wrapper.setEncryptionKey(passwd1, hint);
                } catch (Exception e) {
                    mdGUI.showErrorMessage(mdGUI.getStr("unable_to_update_passphrase"), e);
                    return;
                }
                wrapper.getBook().getLocalStorage().put("store_passwords", storePasswordsBox.isSelected());
                wrapper.getBook().getLocalStorage().save();
            }
            // Reached only after the key and the flag were saved, since every failure path above
            // returns early and keeps the dialog visible for correction.
            setVisible(false);
        }
    }
}
