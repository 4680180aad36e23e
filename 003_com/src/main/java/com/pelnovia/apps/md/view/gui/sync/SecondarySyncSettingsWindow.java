/*
 * Modal dialog that shows the current sync method and lets the user view or set the passphrase
 * that encrypts synced data. On construction it lays out the labels and fills them from the
 * SyncManager's configurer. When a sync method other than "none" is set, it checks on a background
 * thread whether the saved passphrase decrypts a test file from the sync folder. The test bytes
 * are cached in encryptedTestBytes; the set-password button is enabled, on the event thread, only
 * when that check fails, and a new passphrase is saved only if it decrypts the same bytes.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.IOUtils;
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

public class SecondarySyncSettingsWindow extends SecondaryDialog {

	private AccountBookWrapper data = null;
	private SyncManager syncManager = null;
	private JLabel syncMethodLabel;
	private JTextPanel notesLabel;
	private JLabel dropboxInfoLabel;
	
	private MDAction setPasswordAction;
	private MDAction showPasswordAction;
	
	
	public SecondarySyncSettingsWindow(PelnoviaGUI gui, Frame parentFrame, SyncManager syncer, AccountBookWrapper wrapper) {
		super(gui, parentFrame, gui.getStr("sync_window_title"), true);
		this.data = wrapper;
		this.syncManager = syncer;
		
		setPasswordAction = new MDAction(mdGUI, "sync_change_pass") {
			public void actionPerformed(ActionEvent e) {
				setDropboxEncryptionPassword();
			}
		};
		showPasswordAction = new MDAction(mdGUI, "sync_pass_show") {
			public void actionPerformed(ActionEvent e) {
				showEncryptionPassword();
			}
		};
		
		SyncFolderConfigurer syncMethod = syncer.getSyncMethod();
		// With no sync method, an error string takes the place of the method name.
		syncMethodLabel = new JLabel(syncMethod == null ? mdGUI.getStr("sync_error_secondary_with_no_sync_method") : syncMethod.toString());
		dropboxInfoLabel = new JLabel(" ");
		dropboxInfoLabel.setForeground(Color.gray);
		notesLabel = new JTextPanel(" ");
		notesLabel.setBorder(BorderFactory.createEmptyBorder());

		// arrange the components
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		p.add(new JLabel(mdGUI.getStr("sync_method") + ":"), GridC.getc(0, 0).label());
		p.add(syncMethodLabel, GridC.getc(1, 0).colspan(2).field());
		p.add(new JLabel(mdGUI.getStr("sync_pass_label") + ":"), GridC.getc(0, 1).label());
		p.add(new JButton(setPasswordAction), GridC.getc(1, 1).field());
		p.add(new JLinkLabel(showPasswordAction), GridC.getc(2, 1));
		p.add(dropboxInfoLabel, GridC.getc(1, 3).field().colspan(3));
		p.add(notesLabel, GridC.getc(1, 4).field().colspan(3).wy(1.0f).fillboth());
		// Kept disabled until the background check shows the saved passphrase fails.
		setPasswordAction.setEnabled(false);
		
		// flesh out the dialog
		setResizable(false);
		setContentPane(p);
		updateUIFromSettings();
		pack();
		setSize(this.getPreferredSize());
		setLocationRelativeTo(parentFrame);
				
		updateButtons();
		
		
		if (syncMethod != null && !syncMethod.getSyncMethodID().equals("none")) {
			setPasswordAction.setEnabled(false);
			// Reading the sync folder runs on the application's background thread, off the event
			// thread that builds this dialog.
			mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new Runnable() {
				public void run() {
					checkPassword();
				}
			});
		}
	}

	/**
	 * Any read error or an empty result is logged and returns early, leaving encryptedTestBytes
	 * null and the button disabled. Otherwise the bytes are cached and the saved passphrase is
	 * tried against them.
	 */
	private void checkPassword() {
		String passphrase = data.getSyncEncryptionPassword();

		byte[] encryptedTestBytes = null;
		try {
			AbstractSyncFolder syncFolder = syncManager.getData().getSyncFolder();
			encryptedTestBytes = IOUtils.readFully(syncFolder.readUnencrypted("key_test"));
		} catch (Exception e) {
			System.err.println("unable to retrieve encryption test file: "+e);
			return;
		}
		if (encryptedTestBytes == null || encryptedTestBytes.length <= 0) {
			System.err.println("unable to retrieve encryption test bytes to check passphrase validity");
			return;
		}
		this.encryptedTestBytes = encryptedTestBytes;
		
		if (!canPasswordDecryptSyncData(passphrase)) {
			// The action is enabled through invokeLater because this runs on the background
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setPasswordAction.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * Written by the background check and read on the event thread when a new passphrase is
	 * entered; stays null until the test file has been read.
	 */
	private byte[] encryptedTestBytes = null;
	/**
	 * True only when decrypting with passphrase yields a record whose "test" field equals a fixed
	 * phrase. Missing test bytes, a record that does not parse, a different value or any
	 * exception, such as bad padding from a wrong key, all give false. The default for a missing
	 * field differs from the expected phrase, so an absent field fails.
	 */
	private boolean canPasswordDecryptSyncData(String passphrase) {
		// Copied to a local so one array is used throughout even if the field is replaced
		// meanwhile.
		byte[] encryptedTestBytes = this.encryptedTestBytes;
		if (encryptedTestBytes == null || encryptedTestBytes.length <= 0) {
			return false;
		}
		try {
			byte[] decryptedBytes = MDSyncCipher.decryptBytes(encryptedTestBytes, passphrase);
			SyncRecord keyTestInfo = new SyncRecord();
			if (!keyTestInfo.readSet(new ByteArrayInputStream(decryptedBytes))) {
				return false;
			}
			if (!keyTestInfo.getString("test", "monkeys").equals("Hello, how are you?")) {
				return false;
			}
		} catch (Exception e) {
			if (e instanceof BadPaddingException) {
				return false;
			}
			return false;
		}
		return true;
	}

	public void updateButtons() {
		// Show is enabled only for a non-blank saved passphrase; with no configurer both labels
		// keep their current text.
		boolean canShowPassword = !StringUtils.isBlank(data.getSyncEncryptionPassword()); 
		showPasswordAction.setEnabled(canShowPassword);
		
		SyncFolderConfigurer configurer = syncManager.getSyncMethod();
		if (configurer != null) {
			dropboxInfoLabel.setText(configurer.getConnectionInfoLabel());
			notesLabel.setText(configurer.getSyncMethodInstructions());
		}
	}

	private void showEncryptionPassword() {
		JPanel passwdPanel;
		passwdPanel = new JPanel(new GridBagLayout());
		String passwd = data.getSyncEncryptionPassword();
		// A read-only, borderless field lets the user select and copy the passphrase while it
		// looks like plain text.
		JTextField passwdField = new JTextField(passwd);
		passwdField.setEditable(false);
		passwdField.setBackground(null);
		passwdField.setBorder(null);
		passwdPanel.add(new JLabel(mdGUI.getStr("sync_here_is_your_passwd")), GridC.getc(0, 0).fillboth());
		passwdPanel.add(passwdField, GridC.getc(0, 1).insets(8, 16, 8, 16));
		JOptionPane.showMessageDialog(this, passwdPanel);
	}

	/**
	 * Prefills the current passphrase and chooses the change or enter message by whether a
	 * non-blank one is saved. The prompt repeats until a passphrase decrypts the test data, which
	 * is then saved and the button disabled, returning true; cancelling returns false. If the test
	 * bytes were never read, no passphrase passes and only cancelling ends the loop.
	 */
	private boolean setDropboxEncryptionPassword() {

		// create the components
		JPanel passwdPanel;
		String message;

		passwdPanel = new JPanel(new GridBagLayout());
		String oldPasswd = data.getSyncEncryptionPassword();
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

		while (true) {
			int result = JOptionPane.showOptionDialog(this, passwdPanel, mdGUI.getStr("sync_enter_pass_title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
			if (result == JOptionPane.OK_OPTION) {
				String newPassphrase = passwdField.getText();
				
				if (canPasswordDecryptSyncData(newPassphrase)) {
					data.setSyncEncryptionPassword(newPassphrase);
					setPasswordAction.setEnabled(false);
					return true;
				}
			} else {
				break;
			}
		}

		return false;
	}
	
	private boolean updatingFromSettings = false;

	public synchronized void updateUIFromSettings() {
		// The flag is reset in finally, so it is cleared even if updateButtons throws.
		updatingFromSettings = true;
		try {
			updateButtons();
		} finally {
			updatingFromSettings = false;
		}
	}

	
}
