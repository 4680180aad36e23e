/*
 * Walks the user through either creating a new local account book or setting up a local copy of an
 * existing synced one, as a chain of WizardPane panels shown by a Wizard. Each pane's storeValues
 * builds the next pane, or returns null when the current input does not allow moving on. The local
 * path runs SyncOrLocalPanel, ChooseFilePanel, then SetupAccountsPanel, which fills the book from
 * an accounts template and makes it current. The synced path runs SyncOrLocalPanel,
 * SyncFolderConfigurePanel, ChooseSyncedDocPanel, SyncDocPasswordPanel and SyncDocNamePanel, which
 * downloads the data in a background task and opens the book. Both paths share one provisional
 * AccountBookWrapper, created lazily by getAccountWrapper and later promoted to the chosen file
 * name.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.MDSyncCipher;
import com.pelnovia.apps.md.view.gui.sync.DropboxSyncConfigurer;
import com.pelnovia.apps.md.view.gui.sync.GenericFSSyncConfigurer;
import com.pelnovia.apps.md.view.gui.sync.ICloudSyncConfigurer;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderConfigurer;
import com.pelnovia.apps.md.view.resources.InitialAccountsLoader;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.Platform;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Owns the state shared by the inner panes: the Wizard window, the GUI object used for strings,
 * colours, errors and opening books, and the provisional wrapper that each path eventually
 * promotes to a real file.
 */
public class NewFileWizard {

  /** date formatter for last update time */
  private final DateFormat dateFormat = DateFormat.getDateTimeInstance (DateFormat.MEDIUM,DateFormat.SHORT);

  /**
   * Source of localized strings, colours, fonts, resources and error reporting for every pane, and
   * the object that finally opens or activates the new book.
   */
  private PelnoviaGUI mdGUI;
  private final MDStrings strings;

  /**
   * Set only by ChooseFilePanel, once it has checked that no book file with the chosen name exists
   * yet.
   */
  private File              newBookFile       = null;
  /**
   * Created once by getAccountWrapper and reused by every later caller.
   * ChooseFilePanel.storeValues has a local variable with the same name, but it holds the same
   * object because getAccountWrapper stores its result here.
   */
  private AccountBookWrapper newWrapper        = null;
  /**
   * Becomes true only after the provisional wrapper has been created and its local storage has
   * loaded.
   */
  private boolean           isProvisional     = false;

  /** wizard window which displays the panels and allows them to work */
  private Wizard wizard;

  /**
   * the various types of synced folders that can be used for opening a document
   * */
  public enum SyncFolderType{
    /**
     * NONE is never added to the list that SyncOrLocalPanel offers, so its checks there act only
     * as guards.
     */
    NONE("none"),
    DROPBOX_FOLDER("dropbox_folder"),
    ICLOUD_FOLDER("icloud_fs"),
    DROPBOX_API("dropbox_api"),
    FOLDER("shared_folder");

    private String typeID;
    SyncFolderType( String typeID ) {
      this.typeID = typeID;
    }
    /**
     * Returns the fixed id string, not the localized label, so the result does not change with the
     * user's language.
     */
    public String syncMethodID() { return typeID; }

    /**
     * JComboBox draws its items with toString, so this localized label is what the user sees in
     * the sync method list. The strings singleton is looked up on every call. The default branch
     * is reached by no current constant.
     */
    @Override
    public String toString() {
      MDStrings strings = MDStrings.getSingleton();
      switch (this) {
        case NONE: return strings.none;
        case DROPBOX_FOLDER: return strings.sync_method_dropbox_folder;
        case ICLOUD_FOLDER: return strings.iclouddrive;
        case DROPBOX_API: return strings.sync_method_dropbox_api;
        case FOLDER: return strings.sync_method_shared_folder;
        default: return super.toString();
      }
    }

  }

  /**
   * strings must be assigned before SyncOrLocalPanel is built, because that inner panel reads the
   * outer strings field in its constructor. The first pane is the only one made here. Every later
   * pane is created by the storeValues of the pane before it.
   */
  public NewFileWizard (Frame parent, PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.strings = mdGUI.strings();
    final String title = strings.new_file_win_title;

    // create the wizard window
    wizard = new Wizard(parent, mdGUI, title, new SyncOrLocalPanel(), true);
  }

  /**
   * display the wizard
   */
  public void doIt () {
    // Shows the wizard window, starting with the local-or-synced choice.
    wizard.setVisible (true);
  }

  /**
   * get / create a temporary (empty) account book to store intermediate stuff in
   * @return a wrapper for a temporary account book
   */
  synchronized AccountBookWrapper getAccountWrapper() {
    if(newWrapper == null) {
      try {
        newWrapper = AccountBookWrapper.createProvisionalWrapper(AccountBookUtil.DEFAULT_FOLDER_CONTAINER);
        newWrapper.loadLocalStorage(mdGUI);
        isProvisional = true;
      } catch(final Exception e) {
        mdGUI.reportError(e);
        return null;
      }
    }
    return newWrapper;
  }

  /////////////////////

  /**
   * 1st panel: open a local or synced file
   */
  private class SyncOrLocalPanel extends JPanel implements WizardPane {
    private JRadioButton newLocalOption, syncedOption;
    private JComboBox<SyncFolderType> syncTypeChoice;
    private JTextPanel syncOptionText;

    SyncOrLocalPanel () {
      super (new GridBagLayout());

      // Dropbox API is listed first, so it is the combo box's initial selection. The Dropbox
      // folder and iCloud Drive entries appear only when their checks pass. The shared folder
      // option is always listed last.
      ArrayList<SyncFolderType> syncMethods = new ArrayList<>();
      // always add the dropbox API
      syncMethods.add(SyncFolderType.DROPBOX_API);
      // if the dropbox folder is accessible, add it
      if( GenericFSSyncConfigurer.dropboxFolderIsAccessible() ) {
        syncMethods.add(SyncFolderType.DROPBOX_FOLDER);
      }
      // if iCloud Drive is available, add it
      if (ICloudSyncConfigurer.isAvailable()) {
        syncMethods.add(SyncFolderType.ICLOUD_FOLDER);
      }

      syncMethods.add(SyncFolderType.FOLDER);

      syncTypeChoice = new JComboBox<>(syncMethods.toArray(new SyncFolderType[0]));

      // A single space as a placeholder. The constructor replaces it with the real text in its
      // final steps.
      syncOptionText = new JTextPanel(" ");

      JPanel p = new JPanel(new GridBagLayout());
      p.add(this.newLocalOption = new JRadioButton(strings.create_new_file, true),
              GridC.getc(1,1).fillboth().west());
      p.add(this.syncedOption = new JRadioButton(strings.open_synced_file, false),
              GridC.getc(1,2).fillboth().west().topInset(14));
      p.add(syncTypeChoice,
              GridC.getc(1,3).leftInset(26).topInset(8).west());
      p.add(this.syncOptionText,
              GridC.getc(1, 4).fillboth().topInset(22));
      // This fixed-size area shares row 4 with the explanatory text. It keeps that row at least
      // 300 by 80 pixels even when the text is short.
      p.add(Box.createRigidArea(new Dimension(300,80)),
              GridC.getc(1,4));

      // The weighted corner areas at (0,0) and (2,2) take up the spare space, which keeps panel p
      // centred in the pane.
      this.add(Box.createRigidArea(new Dimension(2,2)),
              GridC.getc(0,0).wxy(1,1));
      this.add(p, GridC.getc(1,1).fillboth());
      this.add(Box.createRigidArea(new Dimension(320,320)),
              GridC.getc(1,1).fillboth());
      this.add(Box.createRigidArea(new Dimension(2,2)),
              GridC.getc(2,2).wxy(1,1));

      this.syncOptionText.setPreferredSize(new Dimension(120, 80));

      // The ButtonGroup makes the two radio buttons exclusive. Both share one listener, which only
      // refreshes the enabling and the text.
      ButtonGroup options = new ButtonGroup();
      options.add(newLocalOption);
      options.add(syncedOption);
      newLocalOption.setSelected(true);
      ActionListener syncOptionListener = e -> syncOptionSelected();
      newLocalOption.addActionListener(syncOptionListener);
      syncedOption.addActionListener(syncOptionListener);


      // An item listener also fires when a selection is deselected, which only makes
      // syncTypeSelected run an extra time with the same result.
      syncTypeChoice.addItemListener(e -> syncTypeSelected());

      // Brings the combo box's enabled state and the explanatory text in line with the initial
      // choice, which is "new local file".
      syncOptionSelected();
      syncTypeSelected();
    }

    /**
     * Either option can always continue, so Next is enabled as soon as this pane is shown.
     */
    public void activated (Wizard wiz) {
      wiz.setNextButtonEnabled(true);
    }

    /**
     * The method list can be used only while "open synced file" is selected. The text is refreshed
     * because it depends on both the option and the method.
     */
    private void syncOptionSelected() {
      syncTypeChoice.setEnabled(syncedOption.isSelected());
      syncTypeSelected();
    }

    /**
     * Shows the new-local message when the local option is on. Otherwise it shows instructions for
     * the selected sync method.
     */
    private void syncTypeSelected () {
      if (newLocalOption.isSelected()) {
        syncOptionText.setText(strings.open_sync_new_local);
      } else {
        switch((SyncFolderType) syncTypeChoice.getSelectedItem()) {
          case NONE:
            syncOptionText.setText("no syncing enabled");
            break;
          case DROPBOX_FOLDER:
            syncOptionText.setText(strings.dropboxfolder_sync_instructions);
            break;
          case DROPBOX_API:
            syncOptionText.setText(strings.dropboxapi_sync_instructions);
            break;
          case FOLDER:
            syncOptionText.setText(strings.folder_sync_instructions);
            break;
        }
      }
    }

    /**
     * The local option goes straight to ChooseFilePanel without creating a wrapper. A synced
     * choice needs the provisional wrapper, because every configurer is built around it. A
     * configurer is then chosen for the selected method and wrapped in SyncFolderConfigurePanel,
     * which may skip itself when it is already connected. Returning null keeps the user on this
     * pane.
     */
    public WizardPane storeValues () {
      // try to determine what we should do based on the display
      if (newLocalOption.isSelected()) {
        return new ChooseFilePanel();
      }

      AccountBookWrapper wrapper = null;
      AbstractSyncFolder syncFolder = null;

      SyncFolderType folderType = (SyncFolderType) syncTypeChoice.getSelectedItem();
      if (folderType == SyncFolderType.NONE) {
        mdGUI.beep();
        return null;
      }

      // create local wrapper
      wrapper = getAccountWrapper();
      if (wrapper == null) {
        return null;
      }

      SyncFolderConfigurer configurer = null;
      if (folderType == SyncFolderType.DROPBOX_FOLDER) {
        GenericFSSyncConfigurer dropboxConfig = new GenericFSSyncConfigurer(mdGUI, wrapper);
        // The Dropbox folder option first tries to treat the local Dropbox folder as a plain
        // file-system folder. When configureForDropboxFolder returns false, it falls back to the
        // Dropbox API configurer.
        if (dropboxConfig.configureForDropboxFolder()) {
          configurer = dropboxConfig;
        } else {
          configurer = new DropboxSyncConfigurer(mdGUI, wrapper);
        }

      } else if (folderType == SyncFolderType.ICLOUD_FOLDER) {
        configurer = new ICloudSyncConfigurer(mdGUI, wrapper);

      } else if (folderType == SyncFolderType.DROPBOX_API) {
        configurer = new DropboxSyncConfigurer(mdGUI, wrapper);

      } else if (folderType == SyncFolderType.FOLDER) {
        configurer = new GenericFSSyncConfigurer(mdGUI, wrapper);
        // otherwise this option shouldn't be possible
      }

      // getWizardPane returns the document list pane instead of the connect pane when the
      // configurer is already connected.
      return configurer == null ? null : new SyncFolderConfigurePanel( configurer ).getWizardPane();
    }

    public void goneAway () { }

    public JComponent getPanel () { return this; }

    public boolean isLastPane () { return false; }

  } // SyncOrLocalPanel



  /**
   * 2nd panel: configure a synced file sharing folder
   */
  private class SyncFolderConfigurePanel extends JPanel implements WizardPane, SyncFolderConfigurer.SyncFolderConfigurationListener {
    private JTextPanel instructionsLabel;
    private SyncFolderConfigurer folderConfigurer;
    private JLabel statusLabel;
    private MDAction connectAction;
    /**
     * The failure from the latest connect attempt. It is cleared when each new attempt starts.
     * While it is set, the status shows the error instead of the connection state.
     */
    private Exception currentException = null;

    SyncFolderConfigurePanel( SyncFolderConfigurer folderConfigurer ) {
      super (new GridBagLayout());
      this.folderConfigurer = folderConfigurer;
      this.instructionsLabel = new JTextPanel( folderConfigurer.getSyncMethodInstructions() );
      statusLabel = new JLabel (strings.conn_state_disconnected);
      // The button label comes from getConnectionLabel. The same value is shown as the user name
      // once the connection is made.
      connectAction = MDAction.makeNonKeyedAction (mdGUI,
          folderConfigurer.getConnectionLabel(), "connect",
          e -> connect());
      JButton connectButton = new JButton( connectAction );

      add(instructionsLabel, GridC.getc(0,0).fillboth().bottomInset(16) );
      add(Box.createHorizontalStrut(120), GridC.getc(0,0) );   // make the panel a minimum shape and size with this
      add(statusLabel,
          GridC.getc(0,1).fillboth().bottomInset(16));
      // The connect button is added only if the configurer was not connected when this pane was
      // built. After that the button stays, and its action is disabled in any state other than
      // NOT_CONNECTED.
      if (folderConfigurer.getConnectionState() != SyncFolderConfigurer.ConnectionState.CONNECTED) {
        add (connectButton, GridC.getc(0,2));
      }

      // The listener is registered first, and the display is then refreshed once by hand, so it
      // matches the current state before any callback arrives.
      folderConfigurer.addListener(this);
      syncFolderConfigurationUpdated(folderConfigurer);
    }

    /**
     * Connection settings can already exist, so the pane offers to skip itself. storeValues
     * returns the document list pane when the configurer is connected, and this pane otherwise.
     */
    public WizardPane getWizardPane() {
      WizardPane nextPane = storeValues();  // return the next pane instead if that's appropriate
      return nextPane != null ? nextPane : this;
    }

    public String getInstructionsLabel() {
      return strings.dropboxfolder_sync_instructions;
    }

    /**
     * The method runs on the event thread from the button. A thrown exception is kept for display.
     * The status is refreshed either way, and later state changes arrive through the listener
     * callback.
     */
    private void connect() {
      currentException = null;
      try {
        folderConfigurer.getConnected();

      } catch( Exception e ) {
        currentException = e;
      }
      syncFolderConfigurationUpdated(folderConfigurer);
    }

    /**
     * @see WizardPane#activated(Wizard)
     */
    public void activated (Wizard wiz) {
      // refresh the status and the enabling of the next button
      syncFolderConfigurationUpdated(folderConfigurer);
    }

    /**
     * Moves on to the document list only when the configurer is connected. Otherwise it returns
     * null and the user stays here.
     */
    @Override
    public WizardPane storeValues() {
      if (folderConfigurer.isConnected()) {
        return new ChooseSyncedDocPanel(folderConfigurer);
      }
      return null;
    }

    @Override
    public JComponent getPanel()  { return this; }

    @Override
    public void goneAway() {  }

    @Override
    public boolean isLastPane() { return false; }

    /**
     * Configurers may call this from other threads, so it posts itself to the event thread and
     * returns. Next is first set from isConnected. The state switch then sets it again, together
     * with the status text and the connect action. A pending exception replaces the state display,
     * so Next then depends only on isConnected.
     */
    @Override
    public void syncFolderConfigurationUpdated(SyncFolderConfigurer dropboxSyncConfigurer) {
      if (!SwingUtilities.isEventDispatchThread()) {
        SwingUtilities.invokeLater(() -> syncFolderConfigurationUpdated(dropboxSyncConfigurer));
        return;
      }

      wizard.setNextButtonEnabled(folderConfigurer.isConnected());

      final Exception e = currentException;
      if( e != null ) {
        statusLabel.setText( strings.error + ": " + mdGUI.getResources().getString(e));
      } else {
        switch( dropboxSyncConfigurer.getConnectionState() ) {
          case NOT_CONNECTED:
            statusLabel.setText(strings.conn_state_disconnected);
            connectAction.setEnabled(true);
            wizard.setNextButtonEnabled(false);
            break;
          case AUTHENTICATING:
            statusLabel.setText(strings.conn_state_authorising);
            connectAction.setEnabled(false);
            wizard.setNextButtonEnabled(false);
            break;
          case CONNECTING:
            statusLabel.setText(strings.conn_state_connecting);
            connectAction.setEnabled(false);
            wizard.setNextButtonEnabled(false);
            break;
          case CONNECTED:
            String connectedStatus = strings.conn_state_connected;
            String username = dropboxSyncConfigurer.getConnectionLabel();
            // Without a label the status is just the localized "connected" text. With one, the
            // label is added after a colon.
            statusLabel.setText(username == null ? connectedStatus : connectedStatus + ": " + username);
            connectAction.setEnabled(false);
            wizard.setNextButtonEnabled(true);
            break;
        }
      }
    }
  }

  /**
   * Represents a reference to a synced document which could be used to populate a new account book
   */
  private class SyncableDocumentReference {
    AbstractSyncFolder syncFolder;
    SyncFolderConfigurer syncMethod;
    private String name;
    private String subtitle;
    /**
     * Encrypted sample data. SyncDocPasswordPanel decrypts it to test a passphrase before any book
     * data is touched.
     */
    private byte[] encryptedTestBytes;
    private Date lastModified;
    private int appBuildNumber;
    private SyncRecord syncInfo;

    SyncableDocumentReference(SyncFolderConfigurer syncMethod, AbstractSyncFolder syncFolder) throws Exception {
      this.syncMethod = syncMethod;
      this.syncFolder = syncFolder;
      this.syncInfo = new SyncRecord();
      // readSet returning false marks the folder as something other than a sync folder, so the
      // whole reference is rejected.
      if (!syncInfo.readSet(syncFolder.readUnencrypted(Syncer.SYNC_INFO_FILE))) {
        throw new Exception("Invalid pelnovia sync folder: " + syncFolder + "; info read: " + syncInfo);
      }
      String dataName = syncInfo.getString("dataset_name", "");

      // check to see if the dataset is a UUID and if it is, go and find the real name saved with it
      if( dataName.length() == 36 ) {
        try {
          List<String> lines = IOUtils.readlines(syncFolder.readUnencrypted("mdsyncinfo.txt").inputStream());
          if (lines != null && lines.size() > 0) {
            dataName = lines.get(0).trim();
          }
        } catch (Throwable t) { AppDebug.ALL.log(t); }
      }
      this.name = dataName;
      this.subtitle = syncInfo.getString("timestamp_human", "");
      this.appBuildNumber = syncInfo.getInt("app_build", 0);
      // A folder without a readable key test file throws here and is left out of the list.
      this.encryptedTestBytes = IOUtils.readFully(syncFolder.readUnencrypted(Syncer.SYNC_KEY_TEST_FILE).inputStream());
      this.lastModified = syncFolder.getModified(null);

      // compare the sync info and dir timestamps; show the newer one
      Date infoLastMod = syncFolder.getModified(Syncer.SYNC_INFO_FILE);
      Date dirLastMod = syncFolder.getModified(null);
      if( infoLastMod == null && dirLastMod == null )
        lastModified = new Date(syncInfo.getLong("timestamp", 0L));
      else if( dirLastMod == null )
        lastModified = infoLastMod;
      else if( infoLastMod == null )
        lastModified = dirLastMod;
      else
        lastModified = dirLastMod.getTime() > infoLastMod.getTime() ? dirLastMod : infoLastMod;
    }

    public String getName() {
      return name;
    }

    public String getSubtitle() {
      return subtitle;
    }

    public Date getLastModified() {
      return lastModified;
    }

    /**
     * String concatenation gives "null" text rather than throwing if name were ever null.
     */
    @Override
    public String toString() {
      return "" + name;
    }

    public SyncFolderConfigurer getSyncMethod() {
      return syncMethod;
    }
  }

  /**
   * a list item renderer for listing the sync files
   */
  class SyncableDocumentReferenceRenderer 
          extends JPanel
          implements ListCellRenderer<SyncableDocumentReference> {

      private final JLabel titleLabel;
      private final JLabel subtitleLabel;


    public SyncableDocumentReferenceRenderer() {
        super(new GridBagLayout());

        Font titleFont = mdGUI.getFonts().defaultText;
        // The subtitle uses 80 percent of the title size. For example, a 12-point default font
        // gives a 9.6-point subtitle.
        Font subtitleFont = titleFont.deriveFont(titleFont.getSize2D() * 0.8f);

        titleLabel = new JLabel(" ");
        titleLabel.setFont(titleFont.deriveFont(Font.BOLD));
        titleLabel.setBackground(null);
        titleLabel.setOpaque(false);

        subtitleLabel = new JLabel(" ");
        subtitleLabel.setFont(subtitleFont);
        subtitleLabel.setBackground(null);
        subtitleLabel.setOpaque(false);

        add(titleLabel, GridC.getc(0,0).wxy(1,1).fillx().south());
        add(subtitleLabel, GridC.getc(0, 1).fillx().wxy(1,1).north().topInset(2).leftInset(8));

        // The fixed preferred height gives every list row 48 pixels. The list's own width decides
        // how wide the row is drawn.
        this.setPreferredSize(new Dimension(80, 48));
        this.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    }

    /**
     * The title is the document name and the subtitle is its last modified time, with the folder
     * subpath added in debug builds. Each value in the HTML tooltip goes through htmlify, so names
     * cannot add markup.
     */
    @Override
    public Component getListCellRendererComponent(JList<? extends SyncableDocumentReference> list, SyncableDocumentReference value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
      MDColors colors = mdGUI.getColors();

      titleLabel.setText(value.getName());
      String subtitle = dateFormat.format(value.getLastModified());
      if (Main.DEBUG)
        subtitle += " (" + value.syncFolder.getSubpath() + ")";
      subtitleLabel.setText(subtitle);

      String detailedInfo = 
          "<html>Name: <b>" + htmlify(value.getName()) + "</b><br/>" +
          strings.sync_method + ": <b>" + htmlify(value.syncMethod.toString()) + "</b><br/>" + 
          strings.identifier + ": <b> (" + htmlify(value.syncFolder.getSubpath()) + ")</b><br/>" +
          strings.latest_update + ": " + "<b>" + htmlify(dateFormat.format(value.lastModified)) + "</b><br/>" + 
          "</html>";
      this.setToolTipText(detailedInfo);

      if( isSelected ) {
       titleLabel.setForeground(colors.registerSelectedFG);
       subtitleLabel.setForeground(colors.registerSelectedFG);
       this.setBackground(colors.registerSelectedBG);
      } else { 
       titleLabel.setForeground(colors.defaultTextForeground);
       subtitleLabel.setForeground(colors.secondaryTextFG);
       // Unselected rows alternate colours by index parity. For example, row 3 uses homePageAltBG
       // and row 4 uses listBackground.
       this.setBackground(index % 2 == 0 ? colors.listBackground : colors.homePageAltBG);
      }

      return this;
    } 

    /**
     * Blank or whitespace-only text becomes a single non-breaking space so the tooltip row keeps
     * its height. Spaces, '<' and '>' are replaced by entities; the index skips past the inserted
     * text so it is not scanned again, e.g. "a b" becomes "a&nbsp;b". Ampersands are left
     * unchanged.
     */
    private String htmlify(String str) {
      // Trimming first means that an input such as three spaces also becomes a single &nbsp;.
      if( str.trim().length() <= 0 ) 
        return "&nbsp;";

      StringBuilder sb = new StringBuilder(str);
      for( int i = 0; i < sb.length(); i++ ) {
        char ch = sb.charAt(i);
        if( ch == ' ' ) {
          sb.setCharAt(i, '&');
          sb.insert(i + 1, "nbsp;");
          // After the character is replaced with '&' and five characters are inserted after it,
          // moving i forward by five lands on the inserted ';', and the loop's i++ then passes it.
          // In "a b", i=1 becomes "a&nbsp;b", i moves to 6, and the next step checks 'b' at 7.
          i += "nbsp;".length();
        } else if( ch == '<' ) {
          sb.setCharAt(i, '&');
          sb.insert(i + 1, "lt;");
          i += "lt;".length();
        } else if( ch == '>' ) {
          sb.setCharAt(i, '&');
          sb.insert(i + 1, "gt;");
          i += "gt;".length();
        }
      }
      return sb.toString();
    }
  };

  /**
   * 3rd panel: list the top level files / folders at the synced folder and allow user to choose them
   * if they exist.
   * 
   * Once done open the next panel for collecting the password of the chosen document.
   */
  private class ChooseSyncedDocPanel extends JPanel implements WizardPane {
    SyncFolderConfigurer syncMethod;
    JList<SyncableDocumentReference> syncFolderList;
    DefaultListModel<SyncableDocumentReference> syncFolderModel;
    JProgressBar scanningProgress;
    JLabel scanningLabel;

    /**
     * True from just before the scan thread starts until that thread finishes. It blocks
     * overlapping scans, and the scan loop stops early if it becomes false.
     */
    private boolean scanning = false;
    DefaultListModel<SyncableDocumentReference> syncableFolders;

    ChooseSyncedDocPanel( SyncFolderConfigurer syncMethod ) {
      super (new GridBagLayout());

      this.syncMethod = syncMethod;
      scanningProgress = new JProgressBar(SwingConstants.HORIZONTAL);
      // The bar keeps moving without showing progress until scanningStopped hides it.
      scanningProgress.setIndeterminate(true);
      scanningLabel = new JLabel(" ");
      scanningLabel.setHorizontalAlignment(JLabel.CENTER);
      syncFolderModel = new DefaultListModel<SyncableDocumentReference>();
      syncFolderList = new JList<SyncableDocumentReference>(syncFolderModel);
      syncFolderList.setCellRenderer(new SyncableDocumentReferenceRenderer());
      // Single selection matches getSelectedDoc, which reads just one selected index.
      syncFolderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      add( scanningLabel,
          GridC.getc(1,1).fillboth());
      add(scanningProgress,
          GridC.getc(1,2).fillx());
      add(new JScrollPane(syncFolderList,
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
          GridC.getc(1,3).wxy(1,1).fillboth().topInset(12));

      updateStatusLabel( strings.finding_syncable_files );

      syncFolderList.addListSelectionListener(e -> updateListSelection());
      // A press records a candidate click, or opens the menu when the press is the popup trigger.
      // A release opens the menu or handles a double-click. AWT reports popup triggers on press on
      // some platforms and on release on others, so both handlers check for one.
      syncFolderList.addMouseListener(new MouseAdapter() {
        private MouseEvent pressedEvent = null;


        // Builds a context menu with three disabled information rows. When the folder has a path
        // or URL, it also offers to show that location and to copy it. Folders without a subpath
        // get no menu.
        private void showPopup(MouseEvent e, final SyncableDocumentReference docRef) {
          final String docID = docRef.syncFolder.getSubpath();
          final String pathOrURL = docRef.syncFolder.getUnderlyingPathOrURL();
          if (docID == null || StringUtils.isBlank(docID)) {
            return;  // shouldn't happen
          }

          JPopupMenu popup = new JPopupMenu();

          popup.add( MDAction.make(docRef.name).enabled(false));
          popup.add( MDAction.make(strings.update + ": " + dateFormat.format(docRef.lastModified)).enabled(false));
          popup.add( MDAction.make(strings.identifier + ": " + docRef.syncFolder.getSubpath()).enabled(false));

          if (pathOrURL != null && !StringUtils.isBlank(pathOrURL)) {
            popup.addSeparator();
            popup.add(MDAction.make(Platform.isMac() ? strings.show_in_finder : strings.show_file_location)
                    .callback(evt -> {
                      // Values starting with "http", which includes https, open in the browser.
                      // Anything else is treated as a local directory.
                      if( pathOrURL.startsWith("http") ) {
                        mdGUI.showInternetURL(pathOrURL);
                      } else {
                        mdGUI.getMain().getPlatformHelper().openDirectory(new File(pathOrURL));
                      }
                    }));
            popup.add(MDAction.make(strings.copy_to_clipboard).callback(evt -> StringUtilsKt.copyToClipboard(pathOrURL)));
          }

          popup.show (e.getComponent(), e.getX(), e.getY());
        }

        public void mousePressed (MouseEvent e) {
          // locationToIndex gives -1 only when the list is empty, so presses on an empty list are
          // ignored.
          int index = syncFolderList.locationToIndex(e.getPoint());
          if (index < 0) return;

          SyncableDocumentReference docRef = syncFolderList.getModel().getElementAt(index);
          if (AwtUtil.isPopupTrigger(e)) {
            showPopup(e, docRef);
          } else {
            pressedEvent = e;
          }
        }

        public void mouseReleased(MouseEvent e) {
          // Without a recorded press, a release does nothing. Entering or leaving the list clears
          // the record, so only a press and release made inside the list count.
          if( this.pressedEvent == null) return;  // E.G the mouse was dragged into the list and not pressed

          int index = syncFolderList.locationToIndex(e.getPoint());
          SyncableDocumentReference docRef = syncFolderList.getModel().getElementAt(index);
          if (AwtUtil.isPopupTrigger(e)) {
            showPopup(e, docRef);

          } else if( e.getClickCount() == 2 ) {
            this.pressedEvent = null;
            wizard.nextButtonPressed();

          }
        }

        public void mouseEntered (MouseEvent evt) { pressedEvent = null; }

        public void mouseExited (MouseEvent evt) { pressedEvent = null; }

      });

      // No row is selected yet, so this disables Next until the user picks a document.
      updateListSelection();
    }



    /**
     * The bounds check turns "no selection" (-1) or an index the model no longer has into null.
     */
    private SyncableDocumentReference getSelectedDoc() {
      int selIdx = syncFolderList.getSelectedIndex();
      if( selIdx >= 0 && selIdx < syncFolderModel.size() ) {
        return syncFolderModel.get(selIdx);
      } else {
        return null;
      }
    }

    /**
     * enable the next buttons if a doc is selected and not otherwise
     */
    private void updateListSelection() {
      wizard.setNextButtonEnabled(getSelectedDoc() != null);
    }

    // may be called from any thread; the work is done on the EDT
    private void scanningStopped(Throwable error) {
      if( SwingUtilities.isEventDispatchThread() ) {
        scanningProgress.setIndeterminate(false);
        scanningProgress.setVisible(false);
        if (error != null) {
          updateStatusLabel(mdGUI.getResources().getString(error));
        } else {
          if (syncFolderModel.size() > 0 ) {
            scanningLabel.setText(strings.found_syncable_files);
            updateListSelection();
          } else {
            scanningLabel.setText(strings.no_syncable_files_found);
            scanningProgress.setIndeterminate(false);
            scanningProgress.setVisible(false);
          }
        }
      } else {
        SwingUtilities.invokeLater(() -> scanningStopped(error));
      }
    }

    // may be called from any thread; the work is done on the EDT
    private void updateStatusLabel( final String newStatusLabel ) {
      if( SwingUtilities.isEventDispatchThread() ) {
        scanningLabel.setText(newStatusLabel);
      } else {
        SwingUtilities.invokeLater(() -> updateStatusLabel(newStatusLabel));
      }
    }

    // may be called from any thread; the work is done on the EDT
    private void addSyncableDocReference(final SyncableDocumentReference syncableDoc) {
      if( SwingUtilities.isEventDispatchThread() ) {

        Date newTimestamp = syncableDoc.getLastModified();
        int i = 0;
        // search for location to insert it - most recent to oldest - halting before it encounters one older than it
        for (i = 0; i < syncFolderModel.getSize() && (syncFolderModel.get(i).getLastModified().compareTo(newTimestamp) >= 0); i++) ;

        syncFolderModel.insertElementAt(syncableDoc, i);
      } else {
        SwingUtilities.invokeLater(() -> addSyncableDocReference(syncableDoc));
      }
    }


    /**
     * synchronized, together with the flag, stops a second activation from starting another thread
     * while one is running. The list is cleared on the calling thread before the scan begins. A
     * folder that fails to read is logged and skipped. A failure in listing the folders ends the
     * scan with that error. The flag is reset in finally, so the next activation scans again.
     */
    private synchronized void startScanning() {
      if( this.scanning ) {
        return;  // already scanning
      }
      syncFolderModel.clear();
      Thread scanningThread = new Thread(() -> {
        try {
          boolean foundFiles = false;
          for( AbstractSyncFolder syncFolder : syncMethod.listAvailableExistingSyncFolders() ) {
            if( !scanning ) break; // cancelled
            try {
              SyncableDocumentReference docFolder = new SyncableDocumentReference(syncMethod, syncFolder);
              addSyncableDocReference(docFolder);
            } catch( Exception e ) {
              AppDebug.ALL.log("Unable to inspect potential syncable document folder: " + syncFolder + "; error: " + e, e);
            }
          }
          scanningStopped(null);
        } catch( Exception e ) {
          scanningStopped(e);
          
        } finally {
          scanning = false;
        }
      });
      scanningThread.setName("Find Sync Folder");
      // The flag is set before the thread starts, so the loop's first cancellation check sees
      // true.
      this.scanning = true;
      scanningThread.start();
    }


    // ====================================================
    // ============= Implementation of WizardPane =========
    // ====================================================


    /**
     * @see WizardPane#activated(Wizard)
     */
    public void activated (Wizard wiz) {
      // look for the available synced documents
      startScanning();
    }

    /**
     * Moves on only with a selected document. The password pane for that document comes next.
     */
    @Override
    public WizardPane storeValues() {
      SyncableDocumentReference doc = getSelectedDoc();
      if( doc == null )
        return null;
      else 
        return new SyncDocPasswordPanel(doc);
    }

    @Override
    public void goneAway() { }

    @Override
    public JComponent getPanel()      { return this; }

    @Override
    public boolean isLastPane() { return false; }
  }


  /**
   * 4th panel: prompt for the sync encryption password of the doc
   */
  private class SyncDocPasswordPanel extends JPanel implements WizardPane {
    SyncableDocumentReference doc;
    private final JTextField passwordField;

    SyncDocPasswordPanel( SyncableDocumentReference doc ) {
      super (new GridBagLayout());
      this.doc = doc;
      this.passwordField = new JTextField("", 20);

      add(new JTextPanel(strings.sync_password_entry_msg), GridC.getc(1,1).fillx().wx(1).center());
      add(passwordField, GridC.getc(1,2).fillx().center().topInset(12));
      // Every insert, removal or attribute change re-tests the passphrase, so Next follows the
      // text as it is typed.
      passwordField.getDocument().addDocumentListener(new DocumentListener(){
        @Override
        public void insertUpdate(DocumentEvent e) { checkEncryptionPassphrase(); }

        @Override
        public void removeUpdate(DocumentEvent e) { checkEncryptionPassphrase(); }

        @Override
        public void changedUpdate(DocumentEvent e) { checkEncryptionPassphrase(); }
      });
    }

    private void checkEncryptionPassphrase() {
      wizard.setNextButtonEnabled(doesEncryptionPassphrasePass(passwordField.getText()));
    }

    /**
     * The passphrase passes only if the test bytes decrypt, the result parses as a SyncRecord, and
     * its test key holds the expected test value. A wrong passphrase that makes decryption throw
     * gives false, as does any other exception.
     */
    private boolean doesEncryptionPassphrasePass(String passphrase) {
      try {
        byte[] decryptedBytes = MDSyncCipher.decryptBytes(doc.encryptedTestBytes, passphrase);
        SyncRecord keyTestInfo = new SyncRecord();
        if (!keyTestInfo.readSet(new ByteArrayInputStream(decryptedBytes))) {
          return false;
        }
        return keyTestInfo.getString(Syncer.SYNC_KEY_TEST_KEY, "monkeys").equals(Syncer.SYNC_KEY_TEST_VALUE);

      } catch (Exception e) {
        return false;
      }
    }

    public void activated (Wizard wiz) { }

    /**
     * The passphrase is checked again before moving on, and then passed along so the download can
     * decrypt the synced data.
     */
    @Override
    public WizardPane storeValues() {
      String passphrase = this.passwordField.getText();
      if( !doesEncryptionPassphrasePass(passphrase) ) 
        return null;
      else {
        return new SyncDocNamePanel(doc, passphrase);
      }
    }

    @Override
    public void goneAway() { }

    @Override
    public JComponent getPanel() { return this; }

    @Override
    public boolean isLastPane() {return false; }


  }

  /**
   * 5th & last panel: choose local filename while downloading the file from the sync folder
   */
  private class SyncDocNamePanel extends JPanel implements WizardPane {
    private final SyncableDocumentReference doc;
    private final String syncPassphrase;
    private final File docsDirectory;
    /**
     * Written inside the background task and read in the event-thread callback that the same task
     * posts afterwards.
     */
    private boolean syncCompleted = false;
    private final JTextField nameField = new JTextField("", 20);
    private final JLabel alreadyExistsLabel = new JLabel(StringUtilsKt.getPrependWarning(strings.account_book_already_exists));

    SyncDocNamePanel(SyncableDocumentReference doc, String passphrase) {
      super(new GridBagLayout());
      this.doc = doc;
      this.syncPassphrase = passphrase;
      this.docsDirectory = AccountBookUtil.DEFAULT_FOLDER_CONTAINER;

      // The suggested name starts from the synced document's name, adjusted so that no book file
      // with that name exists yet. The extension is removed for display.
      final File defaultFile = AccountBook.getUnusedFileNameWithBase(docsDirectory, doc.name);
      nameField.setText(StringUtils.stripExtension(defaultFile.getName()));

      this.alreadyExistsLabel.setVisible(false);
      // The warning stays hidden until the typed name matches an existing book file.
      this.alreadyExistsLabel.setForeground(MDColors.getSingleton().errorMessageForeground);

      add(new JLabel(StringUtilsKt.getLabelify(strings.account_book_name)), GridC.getc(0,1).label());
      add(nameField, GridC.getc(1,1).field());
      add(alreadyExistsLabel, GridC.getc(1,2).field().topInset(12));

      nameField.getDocument().addDocumentListener(new DocumentListener(){
        @Override
        public void insertUpdate(DocumentEvent e) { SyncDocNamePanel.this.checkFilenameUniqueness(); }

        @Override
        public void removeUpdate(DocumentEvent e) { checkFilenameUniqueness(); }

        @Override
        public void changedUpdate(DocumentEvent e) { checkFilenameUniqueness(); }
      });

      checkFilenameUniqueness();
    }

    public void activated (Wizard wiz) {
      checkFilenameUniqueness();
    }

    /**
     * The typed name is trimmed before the book file is resolved in the default folder, so
     * surrounding spaces never become part of the file name.
     */
    private File getLocalFile() {
      return AccountBook.getBookFileForName(docsDirectory, nameField.getText().trim());
    }

    private void checkFilenameUniqueness() {
      final File bookFile = getLocalFile();
      final boolean alreadyExists = bookFile.exists();
      alreadyExistsLabel.setVisible(alreadyExists);
      wizard.setNextButtonEnabled(!alreadyExists);
      // Showing or hiding the warning changes the layout, so the panel lays itself out again.
      validate();
    }

    /**
     * Returns null in every case, so the wizard never moves to another pane from here. The
     * background task closes the wizard and opens the book itself once promotion succeeds. Errors
     * in the sync setup are shown, but promotion is still tried. A promotion failure is shown and
     * leaves the wizard open.
     */
    @Override
    public WizardPane storeValues() {
      File targetFile = getLocalFile();
      if( targetFile.exists() ) 
        return null;

      TaskIndicator syncTask = new TaskIndicator(mdGUI, wizard, true);
      syncTask.invokeTask(() -> {
        // This is the same cached wrapper that the configurer was built around in
        // SyncOrLocalPanel, so the settings saved below apply to the book being downloaded.
        AccountBookWrapper wrapper = getAccountWrapper();
        wrapper.setIsMasterSyncNode(false);
        wrapper.setSyncEncryptionPassword(syncPassphrase);
        AccountBook book = wrapper.getBook();
        try {
          // The wrapper is marked as a secondary node with the sync password before the book
          // loads. The configurer is then pointed at the chosen folder's subpath and saved, so the
          // initial load and secondary setup use that folder.
          wrapper.setNeedsResetFromSyncFolder();
          SyncFolderConfigurer configurer = doc.syncMethod;
          configurer.setSubpath(doc.syncFolder.getSubpath());
          configurer.saveConnectionSettings();
          book.doInitialLoad(false);
          book.getSyncer().initializeAsNewSecondary();
          book.save();
        } catch( Exception e ) {
          // the user gets a popup message; this error is not fatal
          mdGUI.showErrorMessage(e);
        }
        try {
          // Promotion takes the chosen name without its extension. syncCompleted becomes true only
          // when this succeeds.
          wrapper.promoteFromProvisionalFile(StringUtils.stripExtension(targetFile.getName()));
          syncCompleted = true;
        } catch(Throwable t) {
          mdGUI.showErrorMessage(strings.error_creating_file, t);
        }
        // Returns to the event thread for the window work. The book opens only if goAway reports
        // that the wizard actually closed.
        SwingUtilities.invokeLater(() -> {
            if (syncCompleted) {
              if (wizard.goAway()) {
                mdGUI.openAccountBook(getAccountWrapper());
              }
            }
        });
      }, strings.initial_sync_msg);

      return null;
    }

    @Override
		public void goneAway(){

		}

    @Override
    public JComponent getPanel() { return this; }

    /**
     * Marks this as the final pane, which the Wizard uses for its buttons.
     */
    @Override
    public boolean isLastPane() {return true; }


  }

  /////////////////////

  private class ChooseFilePanel extends JPanel implements WizardPane {
    private final JTextField fileNameField;
    private JLabel errorLabel;

    ChooseFilePanel() {
      super (new GridBagLayout());

      // create the book file name
      JLabel fileNameLabel = new JLabel(strings.account_book_name + ": ");
      fileNameField = new JTextField("", 35);

      errorLabel = new JLabel("");
      errorLabel.setForeground(mdGUI.getColors().errorMessageForeground);
      errorLabel.setFont(errorLabel.getFont().deriveFont(Font.ITALIC));

      add(Box.createRigidArea(new Dimension(10,10)), GridC.getc(0,0).wxy(1, 1));
      add(fileNameLabel, GridC.getc(1,1).label());
      add(fileNameField, GridC.getc(2,1).field());
      add(errorLabel, GridC.getc(2,2).field().wy(1).north());
      add(Box.createHorizontalStrut(100), GridC.getc(2,2));
      add(Box.createRigidArea(new Dimension(10,10)), GridC.getc(3,3).wxy(1,1));

      // try to make a name for the user
      pickDefaultUnusedName();
    }

    /**
     * Fills the field with an unused default name from the default folder, without its extension.
     */
    private void pickDefaultUnusedName() {
      File baseFolder = AccountBookUtil.DEFAULT_FOLDER_CONTAINER;
      fileNameField.setText(StringUtils.stripExtension(AccountBook.getUnusedFriendlyFileInBase(baseFolder).getName()));
    }

    public void activated (Wizard wiz) {
      wiz.setNextButtonEnabled(true);
    }

    /**
     * Stays on this pane with a message when a book with the name already exists, or when the
     * wrapper or its setup fails. On success the wrapper becomes a master sync node under the new
     * name, with empty accounts in USD. The base currency chosen in SetupAccountsPanel replaces
     * that default later.
     */
    public WizardPane storeValues() {
      // get the filename and make sure it isn't in use
      String bookName = fileNameField.getText();
      File bookFile = AccountBook.getBookFileForName(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, bookName); 
      if (bookFile.exists()) {
        errorLabel.setText(strings.account_book_already_exists);
        fileNameField.selectAll ();
        fileNameField.requestFocusInWindow();
        return null;
      }

      // if it isn't in use, create it in this directory
      errorLabel.setText("");
      // The target is recorded only after the existence check passes.
      newBookFile = bookFile;

      // use this wrapper to create the file
      AccountBookWrapper newWrapper = getAccountWrapper();

      // the wrapper could not be created
      if (newWrapper == null) {
        errorLabel.setText("<html>" + strings.account_book_already_exists + "</html>");
        fileNameField.selectAll (); 
        fileNameField.requestFocusInWindow();
        return null;
      } else {
        newWrapper.setIsMasterSyncNode(true);

        try {
          // Promotion gives the provisional book the typed name. Local storage is then reloaded
          // and the wrapper is marked as master again before the empty accounts are created.
          newWrapper.promoteFromProvisionalFile(bookName);
          newWrapper.loadLocalStorage(mdGUI);
          newWrapper.setIsMasterSyncNode(true);
          newWrapper.getBook().initializeNewEmptyAccounts("USD");

        } catch(Exception e) {
          AppDebug.ALL.log(e);
          errorLabel.setText(strings.error + ": " + e.getLocalizedMessage());
          return null;
        }

        // update the title bar header
        wizard.setTitle (wizard.getTitle() + ": " + bookName);

        // if we've created it, go forward
        return new SetupAccountsPanel ();

      
      }
    }

    public void goneAway() { }

    public JComponent getPanel() { return this; }

    public boolean isLastPane() {return false; }
  }

  /////////////////////

  // ====================================================
  // ======== Implementation of SetupAccountsPanel =========
  // ====================================================

  private class SetupAccountsPanel extends JPanel implements WizardPane {
    private JButton editCurrencyButton;
    private JComboBox fileTypeChoice;
    private JComboBox currencyTypeChoice;
    private JTextArea fileDescriptionArea;
    private JTextArea errorLabel;
    private CurrencyTable currencyTable;
    private CurrencyModel currencyModel;

    SetupAccountsPanel () {
      super (new GridBagLayout());

      // are we running the multi-currency edition?
      boolean multiCurrency = mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled();

      // allow user to choose the default currency
      this.currencyTable = newWrapper.getBook().getCurrencies();

      // the file types row, followed by the description
      String[] fileTypes = new String[] { strings.new_file_type0, strings.new_file_type1 };
      // The selected index picks the resource keys used later. For example, index 1 gives
      // "new_file_desc1" for the description and "new_file_contents1" for the template path.
      fileTypeChoice = new JComboBox(fileTypes);
      fileTypeChoice.setSelectedIndex(0);
      fileTypeChoice.addItemListener(e -> fileTypeSelected());

      fileDescriptionArea = new JTextArea(strings.new_file_desc0);
      fileDescriptionArea.setEditable(false);
      fileDescriptionArea.setBorder(null);
      fileDescriptionArea.setOpaque(false);
      fileDescriptionArea.setLineWrap(true);
      fileDescriptionArea.setWrapStyleWord(true);

      this.errorLabel = new JTextArea("");
      errorLabel.setEditable(false);
      errorLabel.setBorder(null);
      errorLabel.setOpaque(false);
      errorLabel.setLineWrap(true);
      errorLabel.setWrapStyleWord(true);

      // The model lists only entries of type CURRENCY. It starts at the table's current base type.
      this.currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
      this.currencyTypeChoice = new JComboBox(currencyModel);
      this.currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());

      // set up the action for the edit button
      this.editCurrencyButton = new JButton(new MDAction(mdGUI,"edit...") {
        public void actionPerformed(ActionEvent evt) {
          EditCurrencyWindow ecw = new EditCurrencyWindow(null, currencyTable, mdGUI.getResources(), mdGUI.getMain(), mdGUI);
          ecw.setVisible(true);
          currencyModel.resynchronize();
        }
      });

      // now we add the various components in
      int currentY = 0;

      // vertical spacing
      add(Box.createRigidArea(new Dimension(10,10)), GridC.getc(0,currentY++).wxy(1, 1));

      // header for new file
      JLabel firstLabel = new JLabel(strings.new_file_header, JLabel.CENTER);
      add(firstLabel, GridC.getc(1,currentY++).colspan(3).center());

      // vertical spacing
      add(Box.createVerticalStrut(10), GridC.getc(1,currentY++));

      // pick the currency and our file contents (new, full, etc.)
      if (multiCurrency) {
        add(new JLabel(strings.new_file_currency + ":"), GridC.getc(1,currentY).label());
        add(currencyTypeChoice, GridC.getc(2,currentY).field());
        add(editCurrencyButton, GridC.getc(3,currentY++).insets(0,12,0,0));
      }
      add(new JLabel(strings.new_file_type + ":"), GridC.getc(1,currentY).label());
      add(fileTypeChoice, GridC.getc(2,currentY++).field());

      // the comment about our file type
      add(fileDescriptionArea, GridC.getc(2,currentY++).field().topInset(10));
      add(errorLabel, GridC.getc(2,currentY++).field().colspan(2).topInset(10));

      // vertical spacing
      add(Box.createRigidArea(new Dimension(10,10)), GridC.getc(4,currentY++).wxy(1, 1));

      // resize the comment area to look a bit like the label stuff
      fileDescriptionArea.setFont(firstLabel.getFont());

      // show the particular file contents
      fileTypeSelected();
    }

    /**
     * Index -1 means nothing is selected, and the description is then left unchanged.
     */
    private void fileTypeSelected () {
      int selectedType = fileTypeChoice.getSelectedIndex();
      if (selectedType < 0) return;

      // change the description lower down for this file type
      fileDescriptionArea.setText(mdGUI.getStr ("new_file_desc" + selectedType));
    }


    public void activated (Wizard wiz) {
      wiz.setNextButtonEnabled(true);
    }

    /**
     * The chosen currency becomes the base type before the template loads, so the new accounts use
     * it. Template failures are only logged. The wizard still closes and the book is still made
     * current. Returns this, and isLastPane is true.
     */
    public WizardPane storeValues() {
      // get the base currency and file type
      CurrencyType baseCurrency = (CurrencyType) currencyTypeChoice.getSelectedItem();
      String fileType = mdGUI.getStr ("new_file_contents" + fileTypeChoice.getSelectedIndex());
      // The resource path stored in the strings is rewritten to the localized location. For
      // example, "/com/pelnovia/apps/md/view/resources/accts" becomes "/localized/strings/accts".
      fileType = fileType.replace ("/com/pelnovia/apps/md/view/resources/", "/localized/strings/");

      // once we've gotten the base currency set it to permanent for this file
      currencyTable.setBaseType (baseCurrency);

      // now we need to append on the account file
      StreamTable accountsTable = new StreamTable();

      // get the resources
      UserPreferences preferences = UserPreferences.getInstance();
      Resources resources = preferences.getResources();

      // get the account book we're adding this on to (will be this one)
      // and mark it as not yet finished loading while the accounts are added
      newWrapper = getAccountWrapper();
      newWrapper.setIsMasterSyncNode(true);
      AccountBook book = newWrapper.getBook();
      // The book is marked as not loaded while the template adds accounts. The finally block
      // restores the flag even when loading fails.
      book.setFinishedInitialLoad(false);

      try {
        // load it directly as a resource of the application
        // NOTE - can't just create a file stream as we have a /localized/ path if we're in a jar
        InputStream in = resources.getClass().getResourceAsStream(fileType);
        // The template is a StreamTable read from the application's resources through the class
        // loader, so it also loads when the application runs from a jar.
        accountsTable.readFrom(in);

        // load the default files
        StreamTable rootTable = (StreamTable) accountsTable.get("root");
        // the template's accounts go under the root the new book already has
        InitialAccountsLoader.readAccountsFromTable(book, mdGUI.getStrings(), currencyTable, book.getRootAccount(), (StreamVector) rootTable.get("sub_accounts") , currencyTable.getBaseType());

        // finish up by setting the top account
        book.getRootAccount().setAccountName(book.getName ());
        // The root account takes the book's name and the base currency, so the top of the account
        // tree matches the file.
        book.getRootAccount().setCurrencyType (currencyTable.getBaseType ());

        // save the trunk we've got
        book.saveTrunkFile ();

      } catch (Exception e) {
        AppDebug.ALL.log(e);

      } finally {
        book.setFinishedInitialLoad(true);
      }

      // if the wizard closed, open the new book
      if ( wizard.goAway() ) {
        mdGUI.getMain().setCurrentBook(newWrapper);
      }

      return this;
    }

    public void goneAway() { }

    public JComponent getPanel() { return this; }

    public boolean isLastPane() {return true; }
  }

}
