/*
 * A modal dialog for choosing how the account book syncs, connecting the chosen method and
 * managing the sync encryption password. The constructor fills a combo box with the available
 * configurers and preselects the one matching the file, falling back to the "none" option. It
 * registers one shared listener on each configurer, so any configuration change refreshes the
 * controls through updateButtons. On OK, saveSyncSettingsAndClose checks the password and
 * connection, disconnects the other methods, saves settings and hands off to the SyncManager.
 * goneAway then removes the listeners.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderConfigurer;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Exposes user-configurable settings for the sync options.
 */
public class SyncSettingsWindow
	extends SecondaryDialog
{
	private SyncManager syncManager = null;

	private JComboBox<SyncFolderConfigurer> syncMethodChoice;
	private JTextPanel notesLabel; // instructions for the current selected sync method
	private JLabel dropboxInfoLabel; // information about dropbox (if it is selected)
	private MDAction setPasswordAction, showPasswordAction, connectAction;
	private JButton connectButton;
	/**
	 * Configurer with ID "none"; comparing its ID against the selection is how the dialog tells
	 * that syncing is switched off.
	 */
	private SyncFolderConfigurer noSyncOption = null;
	private AccountBookWrapper data = null;

	/**
	 * A single listener instance is shared by every configurer, so goneAway can remove exactly the
	 * object that was added to each.
	 */
	private SyncFolderConfigurer.SyncFolderConfigurationListener configurerListener = new SyncFolderConfigurer.SyncFolderConfigurationListener()
	{
		@Override
		public void syncFolderConfigurationUpdated(SyncFolderConfigurer syncFolderConfigurer)
		{
			updateButtons();
		}
	};

	public SyncSettingsWindow(PelnoviaGUI mdGUI, Frame frame, SyncManager syncer)
	{
		super(mdGUI, frame, mdGUI.strings().sync_window_title, true);
		this.syncManager = syncer;
		this.data = syncer.getData();

		ArrayList<SyncFolderConfigurer> syncMethods = new ArrayList<SyncFolderConfigurer>(
				SyncFolderUtil.getAvailableFolderConfigurers(mdGUI, data));
		noSyncOption = SyncFolderUtil.configurerForIDFromList("none", syncMethods);

		// Build comboBox model
		SyncFolderConfigurer syncMethod = SyncFolderUtil.getConfigurerForFile(mdGUI, data, syncMethods);
		// No configurer matched the file, so the dialog opens with "none" selected.
		if (syncMethod == null) syncMethod = noSyncOption;
		SyncFolderConfigurer[] items = syncMethods.toArray(new SyncFolderConfigurer[0]);
		syncMethodChoice = new JComboBox<>(items);

		// Select the specified method from the combo box model
		for (SyncFolderConfigurer configurer : syncMethods)
		{
			// Matching by ID swaps in the instance held in the combo box model, so setSelectedItem
			// below picks an element the model actually contains.
			if (syncMethod.getSyncMethodID().equals(configurer.getSyncMethodID()))
			{
				syncMethod = configurer;
				break;
			}
		}

		if (syncMethod == null)
		{
			syncMethod = noSyncOption;
		}
		syncMethodChoice.setSelectedItem(syncMethod);
		// The listener is attached after the initial selection, so preselecting does not trigger
		// it. A change fires it for both the deselected and selected item, and each call reads the
		// current selection.
		syncMethodChoice.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				syncMethodSelected();
			}
		});

		dropboxInfoLabel = new JLabel(" ");
		dropboxInfoLabel.setForeground(Color.gray);
		notesLabel = new JTextPanel(" ");
		setPasswordAction = MDAction.make(mdGUI.strings().sync_change_pass).callback(evt -> setDropboxEncryptionPassword());
		showPasswordAction = MDAction.make(mdGUI.strings().sync_pass_show).callback(evt -> showEncryptionPassword());
		// Does nothing if already connected; connection failures are reported to the user instead
		// of propagating out of the action.
		connectAction = MDAction.make(mdGUI.strings().dropbox_connect).callback(evt -> {
			SyncFolderConfigurer configurer = getSelectedSyncMethod();
			if (configurer.isConnected()) return;
			try {
				configurer.getConnected();
			}
			catch (Exception e) {
				mdGUI.reportError(e);
			}
		});

		OKButtonPanel okPanel = new OKButtonPanel(mdGUI, new OKButtonListener()
		{
			public void buttonPressed(int answerCode)
			{
				switch (answerCode)
				{
					// Answer codes follow OKButtonPanel: ANSWER_OK is OK, ANSWER_CANCEL is cancel; any other code only
					// beeps.
					case OKButtonPanel.ANSWER_OK: // OK
						// The dialog closes only when saving succeeds; otherwise it stays open and
						// beeps so the user can correct the problem.
						if (saveSyncSettingsAndClose())
						{
							goAwayNow();
						}
						else
						{
							mdGUI.beep();
						}
						break;
					case OKButtonPanel.ANSWER_CANCEL: // cancel
						goAwayNow();
						break;
					default:
						mdGUI.beep();
						break;
				}
			}
		}, OKButtonPanel.QUESTION_OK_CANCEL);

		// Rows: 0 method, 1 show-password button, 2 connect button, 3 connection info, 4
		// instructions, 6 OK/Cancel.
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		p.add(new JLabel(mdGUI.strings().sync_method + ": "), GridC.getc(0, 0).label());
		p.add(syncMethodChoice, GridC.getc(1, 0).colspan(2).field());
		p.add(new JLabel(mdGUI.strings().sync_pass_label + ": "), GridC.getc(0, 1).label());
		p.add(new JButton(showPasswordAction), GridC.getc(1, 1).west());
		p.add(connectButton = new JButton(connectAction), GridC.getc(1, 2).west());
		p.add(dropboxInfoLabel, GridC.getc(1, 3).field().colspan(3));
		p.add(notesLabel, GridC.getc(1, 4).field().colspan(3).wxy(1, 1).fillboth());
		// Shares cell (1,4) with the notes, giving the instructions area a minimum of 400 by 100
		// pixels.
		p.add(Box.createRigidArea(new Dimension(400, 100)), GridC.getc(1, 4).field().colspan(3).wy(1).fillboth());
		p.add(okPanel, GridC.getc(0, 6).colspan(4).fillx().topInset(16));
		// Keep a minimum height for the first rows to preserve margins & spacing.
		for (int i = 0; i < 2; i++)
		{
			p.add(Box.createVerticalStrut(30), GridC.getc(1,  i));
		}

		// Watch for configuration changes
		for (SyncFolderConfigurer configurer : syncMethods)
		{
			configurer.addListener(configurerListener);
		}

		setResizable(false);
		setContentPane(p);
		// Runs before pack so the label texts and connect-button visibility are set when the
		// preferred size is computed.
		updateButtons();
		pack();
		setSize(getPreferredSize());
		setLocationRelativeTo(frame);
	}

	/**
	 * Detaches the shared listener from every configurer in the model, so configuration changes no
	 * longer call updateButtons on the closed dialog.
	 */
	public void goneAway()
	{
		for (int i = syncMethodChoice.getItemCount() - 1; i >= 0; i--)
		{
			syncMethodChoice.getItemAt(i).removeListener(configurerListener);
		}
	}

	private SyncFolderConfigurer getSelectedSyncMethod()
	{
		return (SyncFolderConfigurer) syncMethodChoice.getSelectedItem();
	}

	/**
	 * Returns false without saving when any check fails, which makes the OK handler beep. Returns
	 * the SyncManager's result otherwise.
	 */
	private boolean saveSyncSettingsAndClose()
	{
		SyncFolderConfigurer syncMethod = getSelectedSyncMethod();

		// Check some assumptions
		boolean noSyncing = (syncMethod.getSyncMethodID().equals(noSyncOption.getSyncMethodID()));

		if(!noSyncing) {
			// Syncing needs an encryption password
			String dbPass = data.getSyncEncryptionPassword();
			// A missing or blank password triggers the password prompt. Cancelling it refreshes
			// the controls and keeps the dialog open.
			if (dbPass == null || dbPass.trim().length()<=0)
			{
				if (!setDropboxEncryptionPassword())
				{
					updateButtons();
					return false;
				}
			}
			
			// Check that the selected sync method is connected
			if (!syncMethod.isConnected())
			{
				// A method that cannot connect fails the save without any message.
				if (!syncMethod.canConnect()) return false;
				try
				{
					syncMethod.getConnected();
					updateButtons();
				}
				catch (Exception e)
				{
					// The connection error is not shown here; the caller only beeps.
					return false;
				}

				// getConnected can return without an exception and still leave the method
				// unconnected, so the state is checked again.
				if (!syncMethod.isConnected())
				{
					return false;
				}
			}
		}
		// Check if we can properly access the sync folder
		AbstractSyncFolder syncFolder;
		try
		{
			// This also runs for "none", so failure to obtain that method's folder blocks saving
			// too.
			syncFolder = syncMethod.getSyncFolder();
		}
		catch (Exception e)
		{
			mdGUI.reportError(e);
			return false;
		}

		// Disconnect from the other sync methods
		for (int i = 0; i < syncMethodChoice.getItemCount(); i++)
		{
			SyncFolderConfigurer aSyncMethod = syncMethodChoice.getItemAt(i);
			// Disconnects only items that differ from the selection by both identity and equals.
			if (aSyncMethod != syncMethod && !aSyncMethod.equals(syncMethod))
			{
				aSyncMethod.disconnect();
			}
		}

		// Settings are saved only after the other methods are disconnected, and the manager is
		// notified last.
		syncMethod.saveConnectionSettings();
		return syncManager.syncSettingsWereChanged();
	}

	private void syncMethodSelected()
	{
		updateButtons();
	}

	/**
	 * Recomputes button state, labels and instructions from the selected configurer and the book's
	 * current password. It is called on selection changes, on configurer updates and after
	 * connecting.
	 */
	public void updateButtons()
	{
		SyncFolderConfigurer syncFolder =  getSelectedSyncMethod();
		syncFolder.isConnected();

		// True only while "none" is selected.
		boolean canSetPassword = syncFolder.getSyncMethodID().equals(noSyncOption.getSyncMethodID());
		boolean canShowPassword = !StringUtils.isBlank(data.getSyncEncryptionPassword());
		// Only show the connect button if we are in "didn't try to connect yet" state
		boolean canConnect = (syncFolder.getConnectionState() == SyncFolderConfigurer.ConnectionState.NOT_CONNECTED && syncFolder.canConnect());
		connectButton.setVisible(canConnect);
		connectAction.setEnabled(canConnect);
		connectAction.setLabelString(syncFolder.getConnectionLabel());
		showPasswordAction.setEnabled(canShowPassword);
		setPasswordAction.setEnabled(canSetPassword);
		dropboxInfoLabel.setText(syncFolder.getConnectionInfoLabel());
		notesLabel.setText(syncFolder.getSyncMethodInstructions());

		// Recomputes the show-password state with a null check on data, replacing the value set a
		// few lines above.
		showPasswordAction.setEnabled(data != null && !StringUtils.isBlank(data.getSyncEncryptionPassword()));
	}

	/**
	 * Shows the password in a read-only, borderless text field rather than a label, so the user
	 * can select and copy it.
	 */
	private void showEncryptionPassword()
	{
		JPanel passwdPanel = new JPanel(new GridBagLayout());
		String passwd = data.getSyncEncryptionPassword();
		JTextField passwdField = new JTextField(passwd);
		passwdField.setEditable(false);
		passwdField.setBackground(null);
		passwdField.setBorder(null);
		passwdPanel.add(new JLabel(mdGUI.strings().sync_here_is_your_passwd), GridC.getc(0,0).fillboth());
		passwdPanel.add(passwdField, GridC.getc(0,1).wx(1).fillx().insets(8,16,8,16));
		JOptionPane.showMessageDialog(this,  passwdPanel);
	}

	/**
	 * Returns true once a non-blank password has been stored. Returns false if the prompt is
	 * cancelled or closed, leaving the stored password unchanged.
	 */
	private boolean setDropboxEncryptionPassword()
	{
		JPanel passwdPanel = new JPanel(new GridBagLayout());
		String oldPasswd = data.getSyncEncryptionPassword();
		boolean isPasswordChange = false;

		// Show a different message depending on whether a password is already set.
		String message;
		if (oldPasswd != null && oldPasswd.trim().length() > 0)
		{
			message = mdGUI.strings().sync_change_pass_msg;
			isPasswordChange = true;
		}
		else
		{
			message = mdGUI.strings().sync_enter_pass_msg;
		}

		// Prefilled with the current password, so a change starts from the existing value.
		JTextField passwdField = new JTextField(oldPasswd, 30);
		passwdPanel.add(new JLabel(message), GridC.getc(0,0).colspan(2).fillboth());
		passwdPanel.add(Box.createVerticalStrut(30), GridC.getc(0,0).colspan(2).fillboth());
		passwdPanel.add(new JLabel(mdGUI.strings().sync_enc_pass + ":"), GridC.getc(0,1).label());
		passwdPanel.add(passwdField, GridC.getc(1,1).field());
		String pass;
		// The same panel and field are reused on each pass, so blank input just reopens the prompt
		// with the field as left.
		do
		{
			int result = JOptionPane.showOptionDialog(this, passwdPanel, mdGUI.strings().sync_enter_pass_title,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
			// Closing the window gives CLOSED_OPTION, which is treated like Cancel.
			if (result != JOptionPane.OK_OPTION) return false;
			pass = passwdField.getText();
		} while (StringUtils.isBlank(pass));

		// Stores the field's text exactly as read; surrounding spaces are kept.
		data.setSyncEncryptionPassword(passwdField.getText());
		return true;
	}
}
