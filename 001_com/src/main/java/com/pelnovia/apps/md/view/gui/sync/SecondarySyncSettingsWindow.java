/*
 * Shows which sync method a secondary device uses and lets the user view the stored sync
 * passphrase or enter a new one. Once the layout is built, a background task reads the encryption
 * test file from the sync folder and tries to decrypt it with the stored passphrase; only when
 * that fails does it enable the set-passphrase button. A new passphrase is saved only if it
 * decrypts those same test bytes, and the entry dialog repeats until that happens or the user
 * cancels.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.MDSyncCipher;
import com.pelnovia.apps.md.controller.sync.SyncManager;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;

import javax.crypto.BadPaddingException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog showing the sync method of a secondary device and letting the user
 * view or set the sync encryption password.
 */
public class SecondarySyncSettingsWindow extends SecondaryDialog {
    
    private AccountBookWrapper data = null;
    private SyncManager syncManager = null;
    private JLabel syncMethodLabel;
    private JTextPanel notesLabel;
    private JLabel dropboxInfoLabel;
    /**
     * setPasswordAction starts disabled; it is enabled only by checkPassword and disabled again
     * once a new passphrase is saved.
     */
    private MDAction setPasswordAction, showPasswordAction;
    
    public SecondarySyncSettingsWindow(PelnoviaGUI gui, Frame parentFrame, SyncManager syncer, AccountBookWrapper data) {
        
        super(gui, parentFrame, gui.getStr("sync_window_title"), true);
        this.data = data;
        this.syncManager = syncer;

        this.setPasswordAction = new MDAction(mdGUI, "sync_change_pass") {
            public void actionPerformed(ActionEvent e) {
                setDropboxEncryptionPassword();
            }
        };
        this.showPasswordAction = new MDAction(mdGUI, "sync_pass_show") {
            public void actionPerformed(ActionEvent e) {
                showEncryptionPassword();
            }
        };

        SyncFolderConfigurer syncMethod = this.syncManager.getSyncMethod();
        // A null sync method is shown as an error text; it also skips the password check below.
        this.syncMethodLabel = new JLabel(syncMethod == null ? mdGUI.getStr("sync_error_secondary_with_no_sync_method") : syncMethod.toString());
        this.dropboxInfoLabel = new JLabel(" ");
        this.dropboxInfoLabel.setForeground(Color.gray);
        this.notesLabel = new JTextPanel(" ");
        this.notesLabel.setBorder(BorderFactory.createEmptyBorder());

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        p.add(new JLabel(mdGUI.getStr("sync_method") + ":"), GridC.getc(0, 0).label());
        p.add(syncMethodLabel,                         GridC.getc(1, 0).colspan(2).field());

        p.add(new JLabel(mdGUI.getStr("sync_pass_label") + ":"), GridC.getc(0, 1).label());
        p.add(new JButton(setPasswordAction),           GridC.getc(1, 1).field());
        p.add(new JLinkLabel(showPasswordAction), GridC.getc(2, 1));

        p.add(dropboxInfoLabel,                         GridC.getc(1, 3).field().colspan(3));
        
        p.add(notesLabel,  GridC.getc(1, 4).field().colspan(3).wy(1.0F).fillboth());

        this.setPasswordAction.setEnabled(false);
        
        this.setResizable(false);
        this.setContentPane(p);
        
        this.updateUIFromSettings();
        
        this.pack(); // so we can get the "preferred" size
        this.setSize(this.getPreferredSize());
        this.setLocationRelativeTo(parentFrame);
        this.updateButtons();
        // The check runs on the background thread because it reads from the sync folder; it is
        // skipped when there is no method or the method ID is "none".
        if ( syncMethod != null && !syncMethod.getSyncMethodID().equals("none") ) {
            setPasswordAction.setEnabled(false);
            mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    checkPassword();
                }
            });
        }
    }
    
    private void checkPassword() {
        // Read up front, so the check uses the passphrase that was stored when the task started.
        final String passphrase = data.getSyncEncryptionPassword();
        byte[]          encryptedTestBytes = null;
        try {
            // Any failure to read the test file is only logged, and the set-password button stays
            // disabled.
            AbstractSyncFolder syncFolder = this.syncManager.getData().getSyncFolder();
            encryptedTestBytes = syncFolder.readUnencrypted(Syncer.SYNC_KEY_TEST_FILE).readByteArray();
        } catch (Exception e) {
            System.err.println("unable to retrieve encryption test file: " + e);
            return;
        }
        if ( (encryptedTestBytes == null) || (encryptedTestBytes.length < 1) ) {
            System.err.println("unable to retrieve encryption test bytes to check passphrase validity");
            return;
        }

        // Kept in the field so setDropboxEncryptionPassword can check each candidate against the
        // same bytes without reading the file again.
        this.encryptedTestBytes = encryptedTestBytes;
        if ( !canPasswordDecryptSyncData(passphrase) ) {
            // The action is enabled on the event thread because this method runs on the background
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setPasswordAction.setEnabled(true);
                }
            });
        }
    }
    
    private byte[] encryptedTestBytes = null;
    
    /**
     * Tells whether or not the candidate password can be used to decrypt file contents in sync folder. 
     */

    private boolean canPasswordDecryptSyncData(String passphrase) {
        // No candidate can pass before checkPassword has loaded the test bytes, and the button
        // that leads here is enabled only after that.
        if ( (this.encryptedTestBytes == null) || (this.encryptedTestBytes.length < 1) ) {
            return false;
        }

        byte[] decryptedBytes;
        try {
            /* If the password is bad, this next decryption is going to throw an exception */
            decryptedBytes = MDSyncCipher.decryptBytes(this.encryptedTestBytes, passphrase);
            SyncRecord keyTestInfo = new SyncRecord();
            /* Ensure decrypted data has a valid test key/value pair */
            if ( !keyTestInfo.readSet(new ByteArrayInputStream(decryptedBytes))  ) {
                return false;
            }
            // A passphrase passes only when decryption succeeds, the output parses as a
            // SyncRecord, and the test key holds Syncer.SYNC_KEY_TEST_VALUE.
            String keyToTest = keyTestInfo.getString(Syncer.SYNC_KEY_TEST_KEY, "monkeys");
            if ( !keyToTest.equals(Syncer.SYNC_KEY_TEST_VALUE) ) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if ( e instanceof BadPaddingException ) {
                return false;
            } else {
                return false;
            }
        }
    }

    public void updateButtons() {
        // Show is enabled only when a non-blank passphrase is stored.
        boolean canShowPassword = !StringUtils.isBlank( data.getSyncEncryptionPassword() );
        this.showPasswordAction.setEnabled(canShowPassword);
        
        SyncFolderConfigurer configurer = this.syncManager.getSyncMethod();
        // With no configured method, both the info label and the notes show two dashes.
        String rawInfo = configurer == null ? "--" : configurer.getConnectionInfoLabel();
        this.dropboxInfoLabel.setText(rawInfo);
        rawInfo = configurer == null ? "--" : configurer.getSyncMethodInstructions();
        this.notesLabel.setText(rawInfo);
    }
     
    private void showEncryptionPassword() {
        JPanel passwdPanel = new JPanel(new GridBagLayout());
        String passwd = data.getSyncEncryptionPassword();
        JTextField passwdField = new JTextField(passwd);
        passwdField.setEditable(false);
        // A non-editable field without border or background still lets the user select and copy
        // the passphrase.
        passwdField.setBackground(null);
        passwdField.setBorder(null);
        passwdPanel.add(new JLabel(mdGUI.getStr("sync_here_is_your_passwd")), GridC.getc(0, 0).fillboth());
        passwdPanel.add(passwdField, GridC.getc(0, 1).insets(8, 16, 8, 16));
        JOptionPane.showMessageDialog(this, passwdPanel);
    }
    
    private boolean setDropboxEncryptionPassword() {
        JPanel passwdPanel = new JPanel(new GridBagLayout());
        String oldPasswd = data.getSyncEncryptionPassword();

        String message;
        // A whitespace-only passphrase counts as none and gets the enter message instead of the
        // change message.
        if (oldPasswd != null && oldPasswd.trim().length() > 0) {
            message = mdGUI.getStr("sync_change_pass_msg");
        } else {
            message = mdGUI.getStr("sync_enter_pass_msg");
        }
        
        JTextField passwdField = new JTextField(oldPasswd, 30);
        passwdPanel.add(new JLabel(message), GridC.getc(0, 0).colspan(2).fillboth());
        passwdPanel.add(Box.createVerticalStrut(30), GridC.getc(0, 0).colspan(2).fillboth());
        passwdPanel.add(new JLabel(mdGUI.getStr("sync_enc_pass") + ":"), GridC.getc(0, 1).label());
        passwdPanel.add(passwdField, GridC.getc(1, 1).field());
        String newPassphrase; 
        // After a failed attempt the same panel is shown again, keeping the last entry in the
        // field, with no error message.
        while (true) {
            int result = JOptionPane.showOptionDialog(this, passwdPanel, mdGUI.getStr("sync_enter_pass_title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
            // Cancel or closing the dialog returns false without saving.
            if ( result != JOptionPane.OK_OPTION ) {
                return false;
            }
            // The text is used untrimmed, so leading and trailing spaces are part of the
            // passphrase.
            newPassphrase = passwdField.getText();
            if ( this.canPasswordDecryptSyncData(newPassphrase) ) {
                break;
            }
        }
        // Reached only with a passphrase that decrypted the test data, so the button is disabled
        // again.
        data.setSyncEncryptionPassword(newPassphrase);
        this.setPasswordAction.setEnabled(false);
        return true;
    }

    // ############  Settings UI code ###############

    private boolean updatingFromSettings = false;

    public synchronized void updateUIFromSettings() {
        // The flag is true only while updateButtons runs and is reset in the finally block even if
        // that call throws.
        updatingFromSettings = true;

        try {
            
            this.updateButtons();

        } finally {
            updatingFromSettings = false;
        }
    }
    
}
