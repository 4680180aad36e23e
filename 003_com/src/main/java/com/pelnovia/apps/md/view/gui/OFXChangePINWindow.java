/*
 * Modal dialog that collects a user ID, the current PIN and the new PIN twice, then asks the
 * online manager to change the PIN for one realm of an online service. setRealm stores the realm
 * that okPressed later uses for length bounds, fills in the user ID and clears the other fields
 * and the cancelled flag. On OK, okPressed checks that the two new PINs match and fit the bounds,
 * then builds fixed-type auth info from the old PIN and the session cookie and calls changePIN.
 * Only a true result closes the dialog with wasCancelled reporting false.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.SwingUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Window used by user to change PIN with bank.
 */
public class OFXChangePINWindow extends SecondaryDialog implements OKButtonListener {

    private PelnoviaGUI mdGUI;
    private JTextField userIDField;
    private JPasswordField oldPINField, newPINField, newPINField2;
    private JLabel realmLabel;
    private OnlineService service;
    private MDAccountProxy acct;
    /**
     * Set only by setRealm and null until then; okPressed looks up the PIN length bounds by it.
     */
    private String realm;

    public OFXChangePINWindow(PelnoviaGUI mdGUI, Frame parent, OnlineService service, MDAccountProxy acct) {
        super(mdGUI, parent, mdGUI.getStr("chg_pin_win_title"), true);
        this.mdGUI = mdGUI;
        this.service = service;
        this.acct = acct;

        JPanel p = new JPanel(new GridBagLayout());
        userIDField = new JTextField("", 15);
        oldPINField = new JPasswordField("", 15);
        newPINField = new JPasswordField("", 15);
        newPINField2 = new JPasswordField("", 15);
        realmLabel = new JLabel("", JLabel.LEFT);

        // Row counter: each add takes the next row, so the description is row 0, realm through
        // second new PIN rows 1 to 5, the spacer row 6 and the buttons row 7.
        int y = 0;
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        p.add(new JTextPanel(mdGUI.getStr("ofx_chg_pin_desc")), AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));

        SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_realm", realmLabel);
        SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_userid", userIDField);
        SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_oldpass", oldPINField);
        SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_newpass", newPINField);
        SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_newpass2", newPINField2);

        p.add(new JLabel(" "), AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
        // Presses come back to this dialog through buttonPressed.
        p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, false));
        getContentPane().add(p);
        AwtUtil.setupWindow(this, parent);
    }

    /**
     * Starts true and is reset to true by setRealm, so only a successful change in okPressed
     * leaves it false; any other way of closing reports cancelled.
     */
    private boolean cancelled = true;

    public void setRealm(String realm) {
        this.cancelled = true;
        this.realm = realm;
        realmLabel.setText(realm);
        // The user ID is prefilled for this realm and account, and the PIN fields are cleared so a
        // previous use of the dialog leaves nothing behind.
        userIDField.setText(service.getUserId(realm, acct));
        oldPINField.setText("");
        newPINField.setText("");
        newPINField2.setText("");
    }

    private void okPressed() {
        //  Make sure passwords match
        String newPIN1 = new String(newPINField.getPassword());
        String newPIN2 = new String(newPINField2.getPassword());
        // On mismatch the error is shown and the dialog stays open with its fields as typed.
        if (!newPIN1.equals(newPIN2)) {
            mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
            return;
        }
        //  Make sure PIN is length required by bank.
        if (newPIN1.length() < service.getMinPasswdLength(realm)
                || newPIN1.length() > service.getMaxPasswdLength(realm)) {
            // Reached when the new PIN is shorter than the minimum or longer than the maximum,
            // both bounds inclusive: with bounds 4 and 8, lengths 4 to 8 pass and 3 or 9 land
            // here. The message puts the two bounds between three resource strings.
            String msg = mdGUI.getResources().getString("ofx_bad_pin1") + service.getMinPasswdLength(realm)
                    + mdGUI.getResources().getString("ofx_bad_pin2") + service.getMaxPasswdLength(realm)
                    + mdGUI.getResources().getString("ofx_bad_pin3");
            mdGUI.showErrorMessage(msg);
            return;
        }
        try {
            // Uses the typed user ID and old PIN, null for the third argument, and the session
            // cookie looked up by that same user ID.
            OFXAuthInfo auth = new OFXAuthInfo(userIDField.getText(), new String(oldPINField.getPassword()), null, service.getSessionCookie(userIDField.getText()), OFXAuthInfo.AUTH_TYPE_FIXED);

            // A false result returns without closing, so the dialog stays open and cancelled stays
            // true.
            if (!mdGUI.getOnlineManager().changePIN(service, auth, newPIN1)) {
                return;
            }
        } catch (Exception e) {
            // Any exception is shown as its string form and printed to standard error, and the
            // dialog stays open.
            mdGUI.showErrorMessage(String.valueOf(e));
            e.printStackTrace(System.err);
            return;
        }
        // The only place cancelled becomes false.
        this.cancelled = false;
        goAway();
    }

    private void cancelPressed() {
        this.cancelled = true;
        goAway();
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * ANSWER_YES shares the value of ANSWER_OK and also lands in okPressed; other codes, such as
     * ANSWER_NO, are ignored.
     */
    public void buttonPressed(int buttonNum) {
        if (buttonNum == OKButtonPanel.ANSWER_OK) {
            okPressed();
        } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
            cancelPressed();
        }
    }
}
