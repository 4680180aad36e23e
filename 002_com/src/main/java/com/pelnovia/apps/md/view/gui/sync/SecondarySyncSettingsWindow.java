/*
 * Builds a dialog that shows the book's current sync method, its connection info and setup
 * instructions, and lets the user view or re-enter the sync encryption passphrase. The constructor
 * lays out the panel and, when a sync method other than "none" is set, checks the stored
 * passphrase on the background thread by decrypting the "key_test" file read from the sync folder.
 * Those encrypted test bytes are kept in a field and reused by canPasswordDecryptSyncData, both
 * for that check and for each passphrase the user types. The set-password action starts disabled
 * and is enabled only when the stored passphrase fails that test.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.IOUtils;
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
 * The dialog for editing settings for automatic syncing between the computers
 * which share copies of this database.
 * 
 */
@SuppressWarnings("serial")
public class SecondarySyncSettingsWindow extends SecondaryDialog {
	
	/** the book we are syncing */
	private AccountBookWrapper wrapper = null;
	
	/** the local copy of the syncer object */
	private SyncManager syncManager = null;

	/** the user-visible sync method label */
	private JLabel syncMethodLabel;
	
	/** the notes label */
	private JTextPanel notesLabel;

	/** the user-visible extra info label */
	private JLabel dropboxInfoLabel;

	/** let the user enter the encryption password */
	private MDAction setPasswordAction;

	/** display the existing password to the user */
	private MDAction showPasswordAction;
	

	/** standard constructor */
	public SecondarySyncSettingsWindow(final PelnoviaGUI gui, final Frame parentFrame, final SyncManager syncer, final AccountBookWrapper wrapper) {
		super(gui, parentFrame, gui.getStr("sync_window_title"), true);
		this.wrapper = wrapper;
		
		// save the syncer object
		this.syncManager = syncer;
		
		// create the actions
		this.setPasswordAction = new MDAction(mdGUI, "sync_change_pass") {
			public void actionPerformed(ActionEvent event) {
				setDropboxEncryptionPassword();
			}
		};
		this.showPasswordAction = new MDAction(mdGUI, "sync_pass_show") {
			public void actionPerformed(ActionEvent event) {
				showEncryptionPassword();
			}
		};

		SyncFolderConfigurer syncMethod = syncer.getSyncMethod();
		// With no sync method the label shows an error string instead, and the background password
		// check below is skipped.
		this.syncMethodLabel = new JLabel(syncMethod == null ? mdGUI.getStr("sync_error_secondary_with_no_sync_method") : syncMethod.toString());

		// A single space keeps the label one text line high; it stays blank when there is no sync
		// method, because updateButtons only overwrites it for a non-null configurer.
		this.dropboxInfoLabel = new JLabel(" ");
		this.dropboxInfoLabel.setForeground(Color.gray);
		
		this.notesLabel = new JTextPanel(" ");
		this.notesLabel.setBorder(BorderFactory.createEmptyBorder());

		final JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));

		p.add(new JLabel(mdGUI.getStr("sync_method")+":"), GridC.getc(0, 0).label());
		p.add(this.syncMethodLabel, GridC.getc(1, 0).colspan(2).field());
		
		p.add(new JLabel(mdGUI.getStr("sync_pass_label")+":"), GridC.getc(0, 1).label());
		p.add(new JButton(this.setPasswordAction), GridC.getc(1, 1).field());
		p.add(new JLinkLabel(this.showPasswordAction), GridC.getc(2, 1));
		
		p.add(this.dropboxInfoLabel, GridC.getc(1, 3).field().colspan(3));
		p.add(this.notesLabel, GridC.getc(1, 4).field().colspan(3).wy(1).fillboth());

		// Disabled by default; only a failed passphrase check in checkPassword turns it back on.
		this.setPasswordAction.setEnabled(false);
		this.setResizable(false);
		this.setContentPane(p);
		// The labels are filled before pack() so the preferred size accounts for the connection
		// info and instructions text.
		this.updateUIFromSettings();
		this.pack();
		this.setSize(this.getPreferredSize());
		this.setLocationRelativeTo(parentFrame);
		updateButtons();
		
		// The "none" method has no sync folder to read a key test file from.
		if (syncMethod != null && !syncMethod.getSyncMethodID().equals("none")) {
			// check the password in the background
			this.setPasswordAction.setEnabled(false);
			// Reading the sync folder may be slow, so it runs off the Swing event thread.
			this.mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					checkPassword();
				}
			});
		}
	}
	
	private void checkPassword() {
		// The stored passphrase defaults to an empty string, which is then tested like any other
		// candidate.
		String passphrase = wrapper.getBook().getLocalStorage().getString("netsync.synckey", "");

		byte[] encryptedTestBytes = null;
		try {
			//get the current sync folder
			AbstractSyncFolder syncFolder = this.syncManager.getSyncBaseFolder();

			//try to read the key_test file
			encryptedTestBytes = IOUtils.readFully(syncFolder.readUnencrypted("key_test"));
		} catch (Exception e) {
			// Returning here leaves encryptedTestBytes null and the set-password action disabled.
			System.err.println("unable to retrieve encryption test file: "+e);
			return;
		}

		if (encryptedTestBytes != null && encryptedTestBytes.length > 0) {
			// The bytes are cached so that candidates typed into the password dialog can be tested
			// without reading the folder again.
			this.encryptedTestBytes = encryptedTestBytes;
			if (canPasswordDecryptSyncData(passphrase)) {
				//passphrase worked, so don't do anything
				//the default value for the setPasswordAction is always disabled
			} else {
				//password didn't work, so enable the action 
				//so the user can re-enter the password
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// This code runs on the background thread, so the Swing action is enabled
						// through invokeLater.
						setPasswordAction.setEnabled(true);
					}
				});
			}
		} else {
			//no encryption bytes found, so this is an error 
			System.err.println("unable to retrieve encryption test bytes to check passphrase validity");
		}
	}
	
	private byte[] encryptedTestBytes = null;
	
	/**
	 * Returns true only when the passphrase decrypts the cached bytes into a SyncRecord whose
	 * "test" entry equals the fixed phrase; missing bytes, an unreadable record or any exception
	 * gives false.
	 */
	private boolean canPasswordDecryptSyncData(String passphrase) {
		if (encryptedTestBytes == null || encryptedTestBytes.length == 0)
			return false;
		try {
			byte[] decryptedBytes = MDSyncCipher.decryptBytes(encryptedTestBytes, passphrase);
			SyncRecord keyTestInfo = new SyncRecord();
			if (keyTestInfo.readSet(new ByteArrayInputStream(decryptedBytes))) {
				// The fallback value never equals the expected phrase, so a record without a
				// "test" entry fails the check.
				String testPhrase = keyTestInfo.getString("test", "monkeys"); //$NON-NLS-1$ //$NON-NLS-2$
				return testPhrase.equals("Hello, how are you?"); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			//this happens if the data could not be decrypted with the passphrase
			if (ex instanceof BadPaddingException) {
				return false;
			}
			return false;
		}
		
		return false;
	}

	/**
	 * Update whether the buttons in the dialog are enabled or not
	 */
	public void updateButtons() {
		// The show-password link is enabled only when the document syncer has a non-null password.
		boolean canShowPassword = getEncryptionPassword() != null;
		this.showPasswordAction.setEnabled(canShowPassword);
		
		SyncFolderConfigurer configurer = this.syncManager.getSyncMethod();
		if (configurer != null) {
			this.dropboxInfoLabel.setText(configurer.getConnectionInfoLabel());
			this.notesLabel.setText(configurer.getSyncMethodInstructions());
		}
	}

	private String getEncryptionPassword() {
		return wrapper.getDocumentSyncer().getEncryptionPassword();
	}

	private void showEncryptionPassword() {
		JPanel passwdPanel = new JPanel(new GridBagLayout());
		String passwd = getEncryptionPassword();
		JTextField passwdField = new JTextField(passwd);
		passwdField.setEditable(false);
		// A null background and border make the read-only field look like a label while the text
		// can still be selected and copied.
		passwdField.setBackground(null);
		passwdField.setBorder(null);
		passwdPanel.add(new JLabel(mdGUI.getStr("sync_here_is_your_passwd")), GridC.getc(0,  0).fillboth());
		passwdPanel.add(passwdField, GridC.getc(0, 1).insets(8, 16, 8, 16));
		JOptionPane.showMessageDialog(this, passwdPanel);
	}

	private boolean setDropboxEncryptionPassword() {
		JPanel passwdPanel = new JPanel(new GridBagLayout());
		String oldPasswd = getEncryptionPassword();
		String message;
		// A blank or whitespace-only old password counts as none, so the "enter" message is shown
		// instead of "change".
		if (oldPasswd != null && oldPasswd.trim().length() > 0) {
			message = mdGUI.getStr("sync_change_pass_msg");
		} else {
			message = mdGUI.getStr("sync_enter_pass_msg");
		}
		final JTextField passwdField = new JTextField(oldPasswd, 30);
		passwdPanel.add(new JLabel(message), GridC.getc(0,  0).colspan(2).fillboth());
		passwdPanel.add(Box.createVerticalStrut(30), GridC.getc(0, 0).colspan(2).fillboth());
		passwdPanel.add(new JLabel(mdGUI.getStr("sync_enc_pass")+":"), GridC.getc(0, 1).label());
		passwdPanel.add(passwdField, GridC.getc(1, 1).field());
		
		String newPassphrase;
		// The dialog reopens, keeping the typed text, until the passphrase passes the decryption
		// test; cancel or close returns false and saves nothing. The action is enabled only after
		// checkPassword has cached the test bytes.
		do {
			int result = JOptionPane.showOptionDialog(this, passwdPanel, mdGUI.getStr("sync_enter_pass_title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
			if (result != JOptionPane.OK_OPTION)
				return false;
			newPassphrase = passwdField.getText();
		} while (!canPasswordDecryptSyncData(newPassphrase));

		// Only a passphrase that decrypted the test data reaches this point; the action is then
		// disabled again, matching the state after a successful background check.
		this.wrapper.getDocumentSyncer().setPassword(newPassphrase);
		this.setPasswordAction.setEnabled(false);
		return true;
	}

	private boolean updatingFromSettings = false;
	public synchronized void updateUIFromSettings() {
		// The flag marks that the UI is being refreshed from settings, and the finally block
		// clears it even if updateButtons throws.
		this.updatingFromSettings = true;
		try {
			//update the state of the UI components
			updateButtons();
		} finally {
			this.updatingFromSettings = false;
		}
		
	}
}
