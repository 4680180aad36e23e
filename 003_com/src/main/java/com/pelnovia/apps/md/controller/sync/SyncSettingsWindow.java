/*
 * Builds a dialog where the user picks a sync method from the configurers available for the
 * current account book, manages the sync encryption password and starts a connection. The
 * constructor fills the combo box and selects the configurer matching the file's current setting,
 * falling back to the "none" option. It registers one shared listener on every configurer, so any
 * configuration change, like a combo selection change, ends in updateButtons, which refreshes the
 * actions and labels from the selected configurer. Pressing OK runs saveSyncSettingsAndClose, and
 * the dialog closes only when that returns true; goneAway unregisters the listener from every
 * combo item.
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
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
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
 * The window for adjusting sync settings.
 */
public class SyncSettingsWindow extends SecondaryDialog
{

  private SyncManager syncManager = null;

  private JComboBox<SyncFolderConfigurer> syncMethodChoice;
  private JTextPanel notesLabel;
  private JLabel dropboxInfoLabel;
  private MDAction setPasswordAction;
  private MDAction showPasswordAction;
  private MDAction connectAction;
  private JButton connectButton;
  
  /**
   * The configurer whose ID is "none"; its ID, not its identity, is compared with the selection to
   * decide whether syncing is turned off.
   */
  private SyncFolderConfigurer noSyncOption = null;
  private AccountBookWrapper data = null;
  
  /**
   * Create the sync settings window.
   * 
   * @param gui					The main GUI object
   * @param parentFrame		The parent frame for this window
   * @param syncer        The sync manager
   */
  public SyncSettingsWindow(PelnoviaGUI gui, Frame parentFrame, SyncManager syncer) {
    super(gui, parentFrame, 
        gui.getStr("sync_window_title"), true);

    syncManager = syncer;
    data = syncer.getData();
    
    // The available configurers are copied into a local list that both fills the combo box and
    // receives the shared listener below.
    ArrayList<SyncFolderConfigurer> syncMethods = new ArrayList<SyncFolderConfigurer>(
        SyncFolderUtil.getAvailableFolderConfigurers(mdGUI, data));
    noSyncOption = SyncFolderUtil.configurerForIDFromList("none", syncMethods);
    // Configurer matching the sync method already saved for this file; a null result means none
    // was found and the "none" option is used.
    SyncFolderConfigurer syncMethod = SyncFolderUtil.getConfigurerForFile(mdGUI, data, syncMethods);
    syncMethod = (syncMethod == null ? noSyncOption : syncMethod);
    syncMethodChoice = new JComboBox<SyncFolderConfigurer>(syncMethods.toArray(new SyncFolderConfigurer[0]));
    // Re-resolves the chosen configurer by ID to the instance held in the list, so setSelectedItem
    // picks an entry the combo box actually contains even if a different object with the same ID
    // was returned.
    for (SyncFolderConfigurer configurer : syncMethods) {
        if (syncMethod.getSyncMethodID().equals(configurer.getSyncMethodID())) {
            syncMethod = configurer;
            break;
        }
    }
    if (syncMethod == null) {
      syncMethod = noSyncOption;
    }
    syncMethodChoice.setSelectedItem(syncMethod);
    // Swing fires an item event for both the deselected and the newly selected item, so
    // updateButtons may run twice per change; it only reads state, so repeats are harmless.
    syncMethodChoice.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            syncMethodSelected();
        }});
    
    // create the connection info label
    dropboxInfoLabel = new JLabel(" ");
    dropboxInfoLabel.setForeground(Color.gray);
    
    // create the instruction labels
    notesLabel = new JTextPanel(" ");
    notesLabel.setBorder(BorderFactory.createEmptyBorder());
    
    // create the set password button
    setPasswordAction = new MDAction(mdGUI, "sync_change_pass") {
      @Override
      public void actionPerformed(ActionEvent e) {
        setDropboxEncryptionPassword();
      }
    };
    
    // create the show password button
    showPasswordAction = new MDAction(mdGUI, "sync_pass_show") {
      @Override
      public void actionPerformed(ActionEvent e) {
        showEncryptionPassword();
      }
    };

    // Create the Dropbox connect button
    connectAction = new MDAction(mdGUI, "") {
      @Override
      public void actionPerformed(ActionEvent evt) {
          SyncFolderConfigurer configurer = getSelectedSyncMethod();
          // Does nothing when already connected; connection errors are reported to the user rather
          // than propagated, and this action does not call updateButtons itself, so the UI changes
          // only through the configurer's listeners.
          if (configurer.isConnected()) return;
          try {
              configurer.getConnected();
          } catch (Exception e) {
              mdGUI.reportError(e);
          }
      }
    };
    
    //Build the View
    OKButtonPanel okPanel = new OKButtonPanel(mdGUI, new OKButtonListener() {
        @Override
        public void buttonPressed(int answerCode) {
          // Code 0 saves and closes only on success, beeping and keeping the dialog open
          // otherwise; code 2 closes without saving; any other code just beeps.
          switch (answerCode) {
            case 0: // ok
              if (saveSyncSettingsAndClose()) {
                goAwayNow();
              } else {
                mdGUI.beep();
              }
              break;
            case 2: // cancel
              goAwayNow();
              break;
            default:
              mdGUI.beep();
              break;
          }
        }}, 3);
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    p.add(new JLabel(mdGUI.getStr("sync_method")+":"), GridC.getc(0,0).label());
    p.add(syncMethodChoice, GridC.getc(1,0).colspan(2).field());
    p.add(new JLabel(mdGUI.getStr("sync_pass_label")+":"), GridC.getc(0,1).label());
    p.add(new JButton(setPasswordAction), GridC.getc(1, 1).field());
    p.add(new JLinkLabel(showPasswordAction), GridC.getc(2,1));
    p.add(connectButton = new JButton(connectAction), GridC.getc(1, 2).field().fillx());
    p.add(dropboxInfoLabel, GridC.getc(1, 3).field().colspan(3));
    p.add(notesLabel, GridC.getc(1, 4).field().colspan(3).wy(1).fillboth());
    p.add(Box.createRigidArea(new Dimension(400, 100)), GridC.getc(1, 4).field().colspan(3).wy(1).fillboth());
    p.add(okPanel, GridC.getc(0, 6).colspan(4).fillx().topInset(16));

    // Registered after all components exist, because the listener calls updateButtons, which
    // touches connectButton and the labels.
    for (SyncFolderConfigurer configurer : syncMethods) {
        configurer.addListener(configurerListener);
    }
    
    setResizable(false);
    
    setContentPane(p);
    // Runs before pack so the labels and instruction text hold real content when the preferred
    // size is computed.
    updateButtons();
    pack();
    setSize(getPreferredSize());
    setLocationRelativeTo(parentFrame);
  }
  
  @Override
  public boolean goingAway() {
    return false;
  }

  @Override
  public void goneAway() {
      // remove syncFolder configurer listeners
      for (int i = syncMethodChoice.getItemCount() - 1; i >= 0; i--) {
          syncMethodChoice.getItemAt(i).removeListener(configurerListener);
      }
  }

  private SyncFolderConfigurer getSelectedSyncMethod() {
      return (SyncFolderConfigurer) syncMethodChoice.getSelectedItem();
  }
  
  /**
   * Saves the sync settings, returning true if the save was successful
   */
  private boolean saveSyncSettingsAndClose() {
    SyncFolderConfigurer syncMethod = getSelectedSyncMethod();
    // IDs are compared so any configurer instance with the "none" ID counts as sync disabled.
    boolean noSyncing = syncMethod.getSyncMethodID().equals(noSyncOption.getSyncMethodID());
    
    // if we're enabling sync, ensure we have an encryption password
    if (!noSyncing) {
      String dbPass = data.getSyncEncryptionPassword();
      // A password of only spaces counts as missing; the user is prompted, and cancelling leaves
      // the dialog open with the buttons refreshed.
      if( dbPass == null || dbPass.trim().length() <= 0 ){
        if (!setDropboxEncryptionPassword()) {
          updateButtons();
          return false;
        }
      }
    
      // check if we are connected
      if (!syncMethod.isConnected()) {
        if (!syncMethod.canConnect()) return false;
        try {
            syncMethod.getConnected();
            updateButtons();
        } catch (Exception e) {
            return false;
        }
        if (!syncMethod.isConnected()) return false;
    } 
    }
    
    // Attempt to open the syncFolder to verify we can.
    boolean ok = true;
    AbstractSyncFolder syncFolder = null;
    try {
        syncFolder = syncMethod.getSyncFolder();
    } catch (Exception e) {
    	mdGUI.reportError(e);
    	ok = false;
    }
    
    if (!ok) {
    	return false;
    }
    
    // disconnect all other syncFolders if we connect to the selected one.
    for (int i = 0; i < syncMethodChoice.getItemCount(); i++) {
        SyncFolderConfigurer aSyncMethod = (SyncFolderConfigurer) syncMethodChoice.getItemAt(i);
        if (aSyncMethod != syncMethod && !aSyncMethod.equals(syncMethod)) {
            aSyncMethod.disconnect();
        }
    }
    
    // save connection settings
    syncMethod.saveConnectionSettings();

    // notify of config changes
    return syncManager.syncSettingsWereChanged(); 
  }
  
  
  /**
   * The user has selected a different sync option.
   * Note - This method will also be called when the combo box model is updated.
   */
  private void syncMethodSelected()
  {
    updateButtons();
  }

  /**
   * The connect button is shown and enabled only when the selected configurer is NOT_CONNECTED and
   * can connect; showing the password is enabled whenever one is stored, even a blank one.
   */
  public void updateButtons() {
      SyncFolderConfigurer syncFolder = getSelectedSyncMethod();
      syncFolder.isConnected();
      
      boolean canSetPassword = syncFolder.getSyncMethodID().equals(noSyncOption.getSyncMethodID());
      boolean canShowPassword = data.getSyncEncryptionPassword() != null;
      boolean canConnect = syncFolder.getConnectionState() == SyncFolderConfigurer.ConnectionState.NOT_CONNECTED
          && syncFolder.canConnect();
      
      connectButton.setVisible(canConnect);
      connectAction.setEnabled(canConnect);
      connectAction.setLabelString(syncFolder.getConnectionLabel());
      showPasswordAction.setEnabled(canShowPassword);
      setPasswordAction.setEnabled(canSetPassword);
      dropboxInfoLabel.setText(syncFolder.getConnectionInfoLabel());
      notesLabel.setText(syncFolder.getSyncMethodInstructions());
  }

  /**
   * A single instance is used for adding and removing, so goneAway can unregister exactly the
   * object that was registered.
   */
  private SyncFolderConfigurer.SyncFolderConfigurationListener configurerListener = new SyncFolderConfigurer.SyncFolderConfigurationListener() {
      @Override
      public void syncFolderConfigurationUpdated(SyncFolderConfigurer syncFolderConfigurer) {
          updateButtons();
      }
  };
  
  
  // ********************************************************************************
  // password action methods
  
  private void showEncryptionPassword() {
    // The password goes in a read-only, borderless text field rather than a label so the user can
    // select and copy it.
    JPanel passwdPanel = new JPanel(new GridBagLayout());
    String passwd = data.getSyncEncryptionPassword();
    JTextField passwdField = new JTextField(passwd);
    passwdField.setEditable(false);
    passwdField.setBackground(null);
    passwdField.setBorder(null);
    passwdPanel.add(new JLabel(mdGUI.getStr("sync_here_is_your_passwd")), GridC.getc(0, 0).fillboth());
    passwdPanel.add(passwdField, GridC.getc(0, 1).insets(8, 16, 8, 16));
    JOptionPane.showMessageDialog(this, passwdPanel);
  }
  
  /**
   * Prefills the field with the current password and loops: pressing OK with blank text shows the
   * prompt again, OK with non-blank text stores it untrimmed and returns true, and cancel or
   * closing returns false.
   */
  private boolean setDropboxEncryptionPassword() {
    JPanel passwdPanel = new JPanel(new GridBagLayout());
    String oldPasswd = data.getSyncEncryptionPassword();
    String message;
    boolean isPasswordChange = false;
    if( oldPasswd != null && oldPasswd.trim().length() > 0 ){
      message = mdGUI.getStr("sync_change_pass_msg");
      isPasswordChange = true;
    }  else {
      message = mdGUI.getStr("sync_enter_pass_msg");
    }
    
    JTextField passwdField = new JTextField(oldPasswd, 30);
    passwdPanel.add(new JLabel(message), GridC.getc(0, 0).colspan(2).fillboth());
    passwdPanel.add(Box.createVerticalStrut(30), GridC.getc(0, 0).colspan(2).fillboth());
    passwdPanel.add(new JLabel(mdGUI.getStr("sync_enc_pass")+":"), GridC.getc(0, 1).label());
    passwdPanel.add(passwdField, GridC.getc(1, 1).field());
    while( true ){
      int result = JOptionPane.showOptionDialog(this, passwdPanel,
          mdGUI.getStr("sync_enter_pass_title"),
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
      // JOptionPane returns 0 (OK_OPTION) for OK; cancel gives 2 and closing the window gives -1,
      // both ending the loop.
      if( result == 0 ){ // then OK selected
        String pass = passwdField.getText();
        if( !StringUtils.isBlank(pass) ){
          data.setSyncEncryptionPassword(passwdField.getText());
          return true;
        }
      } else {
        return false;
      }
    }
  }
}
