/*
 * A Swing wizard that either creates a new local account book or attaches this machine to an
 * existing synced data set as a secondary copy. The first pane branches two ways. The local path
 * runs from choosing a file name to choosing a currency and starter accounts. The sync path runs
 * from connecting a sync method, to picking a found data set, to entering its passphrase. Panes
 * are chained by having storeValues build and return the following pane, and most of them return
 * null when the current step cannot go on. Both paths share one lazily created provisional
 * AccountBookWrapper held in newWrapper. Work done on background threads posts its UI changes back
 * to the event dispatch thread through invokeLater.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.MDSyncCipher;
import com.pelnovia.apps.md.view.gui.sync.DropboxSyncConfigurer;
import com.pelnovia.apps.md.view.gui.sync.GenericFSSyncConfigurer;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderConfigurer;
import com.pelnovia.apps.md.view.resources.InitialAccountsLoader;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * New account file wizard.
 */
public class NewFileWizard {
	
	/**
	 * Sync methods offered by the wizard: typeID is the stable identifier returned by
	 * syncMethodID, and label is the display text that toString hands to combo boxes.
	 */
	public enum SyncFolderType {
		NONE("none"), DROPBOX_FOLDER("dropbox_folder"), DROPBOX_API("dropbox_api"), FOLDER("shared_folder");
		
		private String typeID;
		private String label;

		SyncFolderType(String typeID) {
			this.typeID = typeID;
			// Enum's own toString yields the constant name, so until updateLabel runs the label
			// is, for example, "DROPBOX_API".
			this.label = super.toString();
		}
		
		public String syncMethodID() {
			return typeID;
		}
		
		/**
		 * Replaces the label with the localized string for this constant, and leaves it as it was
		 * when no GUI is given. Because enum constants are shared singletons, the new label is
		 * seen everywhere the constant is displayed.
		 */
		public void updateLabel(PelnoviaGUI mdGUI) {
			if (mdGUI != null) {
				switch (this) {
				case NONE:
					label = mdGUI.strings().none;
					break;
				case DROPBOX_FOLDER:
					label = mdGUI.strings().sync_method_dropbox_folder;
					break;
				case DROPBOX_API:
					label = mdGUI.strings().sync_method_dropbox_api;
					break;
				case FOLDER:
					label = mdGUI.strings().sync_method_shared_folder;
					break;
				default:
					break;
				}
			}
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * newBookFile is recorded by ChooseFilePanel. newWrapper is the shared wrapper built on first
	 * use by getAccountWrapper, which also sets isProvisional.
	 */
	private PelnoviaGUI mdGUI;
    private File newBookFile = null;
    private AccountBookWrapper newWrapper = null;
    private boolean isProvisional = false;
    private Wizard wizard;
    
    /**
     * Only builds the wizard with SyncOrLocalPanel as its first pane; nothing is shown until doIt.
     */
    public NewFileWizard(java.awt.Frame parent, PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        String title = mdGUI.getStr("new_file_win_title");
        wizard = new Wizard(parent, mdGUI, title, new SyncOrLocalPanel(), true);
    }

    public void doIt() {
        wizard.setVisible(true);
    }
    
    /**
     * Synchronized because it is reached both from the event thread and from the initial-sync task
     * thread in SyncDocSettingsPanel. The first call creates a provisional wrapper in the default
     * folder container and loads its local storage, and later calls return that same wrapper. If
     * either step throws, the error is reported and null is returned for that call.
     */
    synchronized AccountBookWrapper getAccountWrapper() {
        if (newWrapper==null) {
            try {
                newWrapper = AccountBookWrapper.createProvisionalWrapper(AccountBookUtil.DEFAULT_FOLDER_CONTAINER);
                newWrapper.loadLocalStorage(mdGUI);
                isProvisional = true;
            } catch (Exception e) {
                mdGUI.reportError(e);
                return null;
            }
        }
        return newWrapper;
    }

    /**
     * First pane. It chooses between creating a local file and opening a synced one, and for the
     * synced case it also chooses the sync method.
     */
    private class SyncOrLocalPanel extends JPanel implements WizardPane {
    	private JRadioButton newLocalOption;
    	private JRadioButton syncedOption;

    	private JComboBox<SyncFolderType> syncTypeChoice;
    	private JTextPanel syncOptionText;
    	
    	SyncOrLocalPanel() {
    		super(new GridBagLayout());
    		
    		// Labels are localized before the combo box is filled, so its items render with
    		// translated text.
    		for (SyncFolderType folderType : SyncFolderType.values()) {
    			folderType.updateLabel(NewFileWizard.this.mdGUI);
    		}
    		
    		// DROPBOX_API and FOLDER are always offered, and DROPBOX_FOLDER only when that folder
    		// is accessible. NONE is never put in this list.
    		ArrayList<SyncFolderType> syncMethods = new ArrayList<SyncFolderType>();
    		syncMethods.add(SyncFolderType.DROPBOX_API);
    		if (GenericFSSyncConfigurer.dropboxFolderIsAccessible()) {
    			syncMethods.add(SyncFolderType.DROPBOX_FOLDER);
    		}
    		syncMethods.add(SyncFolderType.FOLDER);
    		
    		syncTypeChoice = new JComboBox<>(syncMethods.toArray(new SyncFolderType[syncMethods.size()]));
    		
    		syncOptionText = new JTextPanel(" ");
    		
			JPanel p = new JPanel(new GridBagLayout());
			p.add(newLocalOption = new JRadioButton(NewFileWizard.this.mdGUI.getStr("create_new_file"), true), GridC.getc(1,1).fillboth().west());
			p.add(syncedOption = new JRadioButton(NewFileWizard.this.mdGUI.getStr("open_synced_file"), false), GridC.getc(1,2).fillboth().west().topInset(14));
			p.add(syncTypeChoice, GridC.getc(1,3).leftInset(26).topInset(8).west());
			p.add(syncOptionText, GridC.getc(1,4).fillboth().topInset(22));
			// This rigid area shares the text panel's cell and holds that cell to at least 300x80.
			p.add(Box.createRigidArea(new Dimension(300, 80)), GridC.getc(1,4));
    		add(Box.createRigidArea(new Dimension(  2,   2)), GridC.getc(0, 0).wxy(1, 1));
    		add(p, GridC.getc(1,1).fillboth());
    		add(Box.createRigidArea(new Dimension( 320, 320)), GridC.getc(1,1).fillboth());
    		add(Box.createRigidArea(new Dimension(  2,   2)), GridC.getc(2, 2).wxy(1, 1));
    		syncOptionText.setPreferredSize(new Dimension(120, 80));
    		
    		// The group makes the two radio buttons mutually exclusive.
    		ButtonGroup options = new ButtonGroup();
    		options.add(newLocalOption);
    		options.add(syncedOption);
    		newLocalOption.setSelected(true);
    		
    		ActionListener syncOptionListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					syncOptionSelected();
				}
    		};
    		newLocalOption.addActionListener(syncOptionListener);
    		syncedOption.addActionListener(syncOptionListener);
    		
    		syncTypeChoice.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					syncTypeSelected();
				}
    		});
    		
    		// Runs both handlers once for the default local selection, so the combo box starts
    		// disabled and the local text is shown.
    		syncOptionSelected();
    		syncTypeSelected();
    	}

		@Override
		public void activated(Wizard wiz) {
			wiz.setNextButtonEnabled(true);
		}

		/**
		 * The sync-type combo box is only usable while the synced option is selected; the
		 * explanatory text is then refreshed to match.
		 */
		private void syncOptionSelected() {
			syncTypeChoice.setEnabled(syncedOption.isSelected());
			syncTypeSelected();
		}
    	
		/**
		 * Shows the local-file text whenever the local option is on, regardless of the combo box,
		 * and otherwise the instructions for the selected sync method.
		 */
		private void syncTypeSelected() {
			if (newLocalOption.isSelected()) {
				syncOptionText.setText(NewFileWizard.this.mdGUI.getStr("open_sync_new_local"));
			} else {
				switch ((SyncFolderType)syncTypeChoice.getSelectedItem()) {
					case NONE:
						syncOptionText.setText("no syncing enabled");
						break;
					case DROPBOX_FOLDER:
						syncOptionText.setText(NewFileWizard.this.mdGUI.getStr("dropboxfolder_sync_instructions"));
						break;
					case DROPBOX_API:
						syncOptionText.setText(NewFileWizard.this.mdGUI.getStr("dropboxapi_sync_instructions"));
						break;
					case FOLDER:
						syncOptionText.setText(NewFileWizard.this.mdGUI.getStr("folder_sync_instructions"));
						break;
				}
			}
		}

		/**
		 * The local choice goes straight to ChooseFilePanel. The synced choice needs the
		 * provisional wrapper and a configurer for the chosen method. For DROPBOX_FOLDER, a
		 * file-system configurer is tried first, and if configureForDropboxFolder returns false it
		 * falls back to the API configurer.
		 */
		@Override
		public WizardPane storeValues() {
			if (newLocalOption.isSelected()) {
				return new ChooseFilePanel();
			} else {
				AccountBookWrapper wrapper = null;
				AbstractSyncFolder syncFolder = null;
				SyncFolderType folderType = (SyncFolderType) syncTypeChoice.getSelectedItem();
				if (folderType==SyncFolderType.NONE) {
					NewFileWizard.this.mdGUI.beep();
					return null;
				} else if ((wrapper = getAccountWrapper()) == null) {
					return null;
				}
				
				SyncFolderConfigurer configurer = null;
				if (folderType==SyncFolderType.DROPBOX_FOLDER) {
					GenericFSSyncConfigurer dropboxConfig = new GenericFSSyncConfigurer(NewFileWizard.this.mdGUI, wrapper);
					if (dropboxConfig.configureForDropboxFolder()) {
						configurer = dropboxConfig;
					} else {
						configurer = new DropboxSyncConfigurer(NewFileWizard.this.mdGUI, wrapper);
					}
				} else if (folderType==SyncFolderType.DROPBOX_API) {
					configurer = new DropboxSyncConfigurer(NewFileWizard.this.mdGUI, wrapper);
				} else if (folderType==SyncFolderType.FOLDER) {
					configurer = new GenericFSSyncConfigurer(NewFileWizard.this.mdGUI, wrapper);
				}
				// getWizardPane skips the configure pane entirely when the configurer is already
				// connected.
				return configurer==null ? null : (new SyncFolderConfigurePanel(configurer)).getWizardPane();
			}
		}

		@Override
		public void goneAway() {
			
		}

		@Override
		public JComponent getPanel() {
			return this;
		}
		
		@Override
		public boolean isLastPane() {
			return false;
		}
    	
    }

	/**
	 * Shows the sync method's instructions, a live connection status and a connect button. It
	 * listens to the configurer and keeps Next enabled only while the connection is up.
	 */
	private class SyncFolderConfigurePanel extends JPanel
	implements WizardPane, SyncFolderConfigurer.SyncFolderConfigurationListener {
	
		private JTextPanel instructionsLabel;
		private SyncFolderConfigurer folderConfigurer;
		private JLabel statusLabel;
		private MDAction connectAction;
		private Exception currentException = null;
		
		SyncFolderConfigurePanel(SyncFolderConfigurer folderConfigurer) {
	        super(new GridBagLayout());
	        this.folderConfigurer = folderConfigurer;
	        instructionsLabel = new JTextPanel(folderConfigurer.getSyncMethodInstructions());
	        // This placeholder is overwritten at once by the syncFolderConfigurationUpdated call
	        // at the end of the constructor.
	        statusLabel = new JLabel(NewFileWizard.this.mdGUI.getStr("dropbox_state_disconnected"));
	        connectAction = MDAction.makeNonKeyedAction(
	        				NewFileWizard.this.mdGUI, 
	        				folderConfigurer.getConnectionLabel(), 
	        				"connect", 
	        				new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							connect();
						}
					});
	        JButton connectButton = new JButton(connectAction);
	    	add(instructionsLabel, GridC.getc(0,0).fillboth().bottomInset(16));
	    	add(Box.createHorizontalStrut(120), GridC.getc(0,0));
	    	add(statusLabel, GridC.getc(0,1).fillboth().bottomInset(16));
	    	// The connect button is only added when the configurer is not already connected at
	    	// construction; it is not added later.
	    	if (folderConfigurer.getConnectionState()!=SyncFolderConfigurer.ConnectionState.CONNECTED) {
	    		add(connectButton, GridC.getc(0,2));
	    	}
			folderConfigurer.addListener(this);
			syncFolderConfigurationUpdated(folderConfigurer);
		}

		/**
		 * If already connected, storeValues yields a ChooseSyncedDocPanel and this pane is never
		 * shown; otherwise this pane is returned.
		 */
		public WizardPane getWizardPane() {
			WizardPane nextPane = storeValues();
			return nextPane!=null ? nextPane : this;
		}		
		
		public String getInstructionsLabel() {
			return NewFileWizard.this.mdGUI.getStr("dropbox_setup_instructions");
		}
		
		/**
		 * Any earlier error is cleared first, so the refresh afterwards shows either the new
		 * exception or the current connection state.
		 */
		private void connect() {
			currentException = null;
			try {
				folderConfigurer.getConnected();
			} catch (Exception e) {
				currentException = e;
			}
			syncFolderConfigurationUpdated(folderConfigurer);
		}

		@Override
		public void activated(Wizard wiz) {
			syncFolderConfigurationUpdated(folderConfigurer);
		}

		/**
		 * Each call builds a fresh ChooseSyncedDocPanel, so a new scan starts whenever that pane
		 * is activated again.
		 */
		@Override
		public WizardPane storeValues() {
			if (folderConfigurer.isConnected()) {
				return new ChooseSyncedDocPanel(folderConfigurer);
			} else {
				return null;
			}
		}

		@Override
		public JComponent getPanel() {
			return this;
		}

		@Override
		public void goneAway() {
			
		}

		@Override
		public boolean isLastPane() {
			return false;
		}

		/**
		 * May be invoked from any thread and re-posts itself to the event thread. Next follows the
		 * field configurer's isConnected, while the switch reads the state of the configurer
		 * passed in. A pending exception takes priority: the status shows the error text and the
		 * connect action is left unchanged.
		 */
		@Override
		public void syncFolderConfigurationUpdated(final SyncFolderConfigurer dropboxSyncConfigurer) {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						syncFolderConfigurationUpdated(dropboxSyncConfigurer);
					}
				});
			} else {
				NewFileWizard.this.wizard.setNextButtonEnabled(folderConfigurer.isConnected());
				Exception e;
				if ((e=currentException)!=null) {
					statusLabel.setText(
							NewFileWizard.this.mdGUI.getStr("error")+
							": "+NewFileWizard.this.mdGUI.getResources().getString(e));
				} else {
					switch (dropboxSyncConfigurer.getConnectionState()) {
					case NOT_CONNECTED:
						statusLabel.setText(NewFileWizard.this.mdGUI.getStr("conn_state_disconnected"));
						connectAction.setEnabled(true);
			    		NewFileWizard.this.wizard.setNextButtonEnabled(false);
			    		break;
					case AUTHENTICATING:
						statusLabel.setText(NewFileWizard.this.mdGUI.getStr("conn_state_authorising"));
						connectAction.setEnabled(false);
			    		NewFileWizard.this.wizard.setNextButtonEnabled(false);
			    		break;
					case CONNECTING:
						statusLabel.setText(NewFileWizard.this.mdGUI.getStr("conn_state_connecting"));
						connectAction.setEnabled(false);
			    		NewFileWizard.this.wizard.setNextButtonEnabled(false);
			    		break;
					case CONNECTED:
						String connectedStatus = NewFileWizard.this.mdGUI.getStr("conn_state_connected");
						String username = dropboxSyncConfigurer.getConnectionLabel();
						// With a non-null connection label, the status reads the connected text,
						// then ": ", then that label; otherwise it shows only the connected text.
						statusLabel.setText(username==null ? connectedStatus : connectedStatus+": "+username);
						connectAction.setEnabled(false);
	    	    		NewFileWizard.this.wizard.setNextButtonEnabled(true);
			    		break;
					default:
						break;
					}
				}
			}
		}
	    
	}

	/**
	 * One candidate data set found in a sync folder, built from the folder's info files. It
	 * carries the encrypted key-test bytes used later to check the passphrase.
	 */
	private class SyncableDocumentReference {
		private String name;
		private String subtitle;
		private byte[] encryptedTestBytes;
		SyncFolderConfigurer syncMethod;
		AbstractSyncFolder syncFolder;
		private Date lastModified;
		private int appBuildNumber;
		private SyncRecord syncInfo;
		
		SyncableDocumentReference(SyncFolderConfigurer syncMethod, AbstractSyncFolder syncFolder) throws Exception {
			this.syncMethod = syncMethod;
			this.syncFolder = syncFolder;
			this.syncInfo = new SyncRecord();
			// A folder whose tiksync_info.txt does not parse is rejected with an exception, which
			// the scanning loop catches and logs.
			if (!syncInfo.readSet(syncFolder.readUnencrypted("tiksync_info.txt"))) {
				throw new Exception("Invalid pelnovia sync folder: "+syncFolder+"; info read: "+syncInfo);
			} else {
				// A 36-character dataset_name is replaced by the trimmed first line of
				// mdsyncinfo.txt when that file has lines. Any failure there is only printed, and
				// the original name is kept.
				String dataName = syncInfo.getString("dataset_name", "");
				// a 36-character name is an ID rather than a friendly name
				if (dataName.length()==36) {
					try {
						List<String> lines = IOUtils.readlines(syncFolder.readUnencrypted("mdsyncinfo.txt"));
						if ((lines!=null)&&(lines.size()>0)) {
							dataName = lines.get(0).trim();
						}
					} catch (Throwable t) {t.printStackTrace(System.err);}
				}
				this.name = dataName;
				this.subtitle = syncInfo.getString("timestamp_human", "");
				this.appBuildNumber = syncInfo.getInt("app_build", 0);
				// These bytes are decrypted by SyncDocSettingsPanel to test the entered
				// passphrase.
				this.encryptedTestBytes = IOUtils.readFully(syncFolder.readUnencrypted("key_test"));
				this.lastModified = syncFolder.getModified(null);
		        // The later of the folder's and the info file's modification times wins, and when
		        // only one exists that one is used. When both are null the record's timestamp is
		        // used, or 0 (the epoch) if it has none. For example, a folder at 10:00 and an
		        // info file at 10:05 give 10:05.
		        Date infoLastMod = syncFolder.getModified("tiksync_info.txt");
		        Date dirLastMod  = syncFolder.getModified(null); 
		        if ((infoLastMod==null)&&(dirLastMod==null)) {
		        	lastModified = new Date(syncInfo.getLong("timestamp", 0));
		        } else if (dirLastMod==null) {
		        	lastModified = infoLastMod;
		        } else if (infoLastMod==null) {
		        	lastModified = dirLastMod;
		        } else {
		        	lastModified = dirLastMod.getTime() > infoLastMod.getTime() ? dirLastMod : infoLastMod;
		        }
			}
		}

		public String getName() { return name; }
		public String getSubtitle() { return subtitle; }
		public Date getLastModified() { return lastModified; }
		public String toString() { return ""+name; }
		public SyncFolderConfigurer getSyncMethod() { return syncMethod; }
		
	}
	
	/**
	 * A single renderer panel reused for every row, with a bold title above a subtitle at 80% of
	 * the default text size. A 12-point font, for instance, gives a 9.6-point subtitle.
	 */
	class SyncableDocumentReferenceRenderer extends JPanel implements ListCellRenderer<SyncableDocumentReference> {

		private JLabel titleLabel;
		private JLabel subtitleLabel;
		private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	    public SyncableDocumentReferenceRenderer() {
	        super(new GridBagLayout());
	        Font titleFont = NewFileWizard.this.mdGUI.getFonts().defaultText;
	        Font subtitleFont = titleFont.deriveFont(titleFont.getSize2D() * 0.80f);
	        titleLabel = new JLabel(" ");
	        titleLabel.setFont(titleFont.deriveFont(Font.BOLD));
	        titleLabel.setBackground(null);
	        titleLabel.setOpaque(false);
	        subtitleLabel = new JLabel(" ");
	        subtitleLabel.setFont(subtitleFont);
	        subtitleLabel.setBackground(null);
	        subtitleLabel.setOpaque(false);
	        add(titleLabel,    GridC.getc(0,0).wxy(1,1).fillx().south());
	        add(subtitleLabel, GridC.getc(0,1).fillx().wxy(1,1).north().topInset(2).leftInset(8));
	        setPreferredSize(new Dimension(80, 48));
	        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
	    }
		
		/**
		 * The subtitle shown is the formatted last-modified date, not the stored subtitle field,
		 * and debug builds append the folder subpath. Unselected rows alternate backgrounds by
		 * index parity: 0, 2 and so on use listBackground, and 1, 3 and so on use homePageAltBG.
		 */
		@Override
		public Component getListCellRendererComponent(JList<? extends SyncableDocumentReference> list,
				SyncableDocumentReference value, int index, boolean isSelected, boolean cellHasFocus) {
			MDColors colors = NewFileWizard.this.mdGUI.getColors();
			titleLabel.setText(value.getName());
			String subtitle = dateFormat.format(value.getLastModified());
			if (Main.DEBUG) {
				subtitle += " ("+value.syncFolder.getSubpath()+")"; 
			}
			subtitleLabel.setText(subtitle);

			if (isSelected) {
				titleLabel.setForeground(colors.registerSelectedFG);
				subtitleLabel.setForeground(colors.registerSelectedFG);
				setBackground(colors.registerSelectedBG);
			} else {
				titleLabel.setForeground(colors.defaultTextForeground);
				subtitleLabel.setForeground(colors.secondaryTextFG);
				setBackground(index%2==0 ? colors.listBackground : colors.homePageAltBG);
			}
			
			return this;
		}			
	}

	/**
	 * Lists the data sets found by the sync method, scanned on a background thread when the pane
	 * is activated. Entries are kept newest first, and Next is enabled only while one is selected.
	 */
	private class ChooseSyncedDocPanel extends JPanel implements WizardPane {
		SyncFolderConfigurer syncMethod;
		JList<SyncableDocumentReference> syncFolderList;
		DefaultListModel<SyncableDocumentReference> syncFolderModel;
		JProgressBar scanningProgress;
		JLabel scanningLabel;
		private boolean scanning = false;
		DefaultListModel<SyncableDocumentReference> syncableFolders;
		
		ChooseSyncedDocPanel(SyncFolderConfigurer syncMethod) {
	        super(new GridBagLayout());
	        this.syncMethod = syncMethod;
	        scanningProgress = new JProgressBar(JProgressBar.HORIZONTAL);
	        scanningProgress.setIndeterminate(true);
            scanningLabel = new JLabel(" ");
            scanningLabel.setHorizontalAlignment(JLabel.CENTER);

            syncFolderModel = new DefaultListModel<SyncableDocumentReference>();
	        
	        syncFolderList = new JList<>(syncFolderModel);
	        syncFolderList.setCellRenderer(new SyncableDocumentReferenceRenderer());
	        syncFolderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    	add(scanningLabel,    GridC.getc(1,1).fillboth());
	    	add(scanningProgress, GridC.getc(1,2).fillx());
	    	add(new JScrollPane(syncFolderList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc(1,3).wxy(1, 1).fillboth().topInset(12));

	    	updateStatusLabel(NewFileWizard.this.mdGUI.getStr("finding_syncable_files"));

	    	syncFolderList.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateListSelection();
				}
			});
		    updateListSelection();
		}
		
		/**
		 * Returns null when nothing is selected (index -1) or when the index is out of the model's
		 * range.
		 */
		private SyncableDocumentReference getSelectedDoc() {	
			int selIdx = syncFolderList.getSelectedIndex();
			if ((selIdx>=0)&&(selIdx<syncFolderModel.size())) {
				return syncFolderModel.get(selIdx);
			}
			return null;
		}
		
		private void updateListSelection() {	
			NewFileWizard.this.wizard.setNextButtonEnabled(getSelectedDoc()!=null);
		}
		
		/**
		 * Re-posts itself to the event thread when called elsewhere. It hides the progress bar,
		 * then shows the error, the found-files text (refreshing Next), or the none-found text.
		 */
		private void scanningStopped(
					final Throwable error) {
			if (SwingUtilities.isEventDispatchThread()) {
				scanningProgress.setIndeterminate(false);
				scanningProgress.setVisible(false);
				if (error!=null) {
			    	updateStatusLabel(NewFileWizard.this.mdGUI.getResources().getString(error));
				} else if (syncFolderModel.size()>0) {
			    	scanningLabel.setText(NewFileWizard.this.mdGUI.getStr("found_syncable_files"));
			    	updateListSelection();
				} else {
					scanningLabel.setText(NewFileWizard.this.mdGUI.getStr("no_syncable_files_found"));
					scanningProgress.setIndeterminate(false);
					scanningProgress.setVisible(false);
				}
			} else {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						scanningStopped(error);
					}
				});
			}						
		}
		
		private void updateStatusLabel(
					final String newStatusLabel) {
			if (SwingUtilities.isEventDispatchThread()) {
				scanningLabel.setText(newStatusLabel);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateStatusLabel(newStatusLabel);
					}
				});
			}
		}
		
		/**
		 * Insertion happens only on the event thread, since Swing list models are not thread-safe.
		 */
		private void addSyncableDocReference(
						final SyncableDocumentReference syncableDoc) {
			if (SwingUtilities.isEventDispatchThread()) {
				// keep the list sorted newest first
				Date newTimestamp = syncableDoc.getLastModified();
				int i = 0;
				// The loop stops at the first entry strictly older than the new one, so equal
				// times keep arrival order. With entries at 12:00 and 10:00, a new 11:00 entry
				// stops the loop at i=1 and lands between them; a new 10:00 entry goes after the
				// existing 10:00.
				for (i=0; (i<syncFolderModel.getSize()) && (syncFolderModel.get(i).getLastModified().compareTo(newTimestamp)>=0); i++) {}
				syncFolderModel.insertElementAt(syncableDoc, i);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						addSyncableDocReference(syncableDoc);
					}
				});
			}
		}
		
		/**
		 * The synchronized check of scanning prevents a second scan while one is running. The flag
		 * is set before the thread starts so that the loop's scanning test sees true, and the
		 * thread clears it in finally. A folder that fails to parse is logged and skipped, while a
		 * failure of the listing itself ends the scan with that error.
		 */
		private synchronized void startScanning() {
			if (scanning) return;
			Thread scanningThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean foundFiles = false;
						for (AbstractSyncFolder syncFolder : syncMethod.listAvailableExistingSyncFolders()) {
							if (!scanning) break;
							try {
								SyncableDocumentReference docFolder = new SyncableDocumentReference(syncMethod, syncFolder);
								addSyncableDocReference(docFolder);
							} catch (Exception e) {
								System.err.println("Unable to inspect potential syncable document folder: "+syncFolder+"; error: "+e);
							}
						}
						scanningStopped(null);
					} catch (Exception e) {
						scanningStopped(e);
					} finally {
						scanning = false;
					}
				}
			});
			scanningThread.setName("Find Sync Folder");
			scanning = true;
			scanningThread.start();
		}

		/**
		 * Activation starts a scan each time this pane is shown; the scanning guard skips the
		 * start while one is still running.
		 */
		@Override
		public void activated(Wizard wiz) {
			startScanning();
		}

		@Override
		public WizardPane storeValues() {
			SyncableDocumentReference doc = getSelectedDoc();
			if (doc==null) return null;
			return new SyncDocSettingsPanel(doc);
		}

		@Override
		public void goneAway() {
		}

		@Override
		public JComponent getPanel() {
			return this;
		}
		
		@Override
		public boolean isLastPane() {
			return false;
		}
	}

	/**
	 * Asks for the data set's sync passphrase and, once it checks out, performs the initial
	 * download as a secondary copy.
	 */
	private class SyncDocSettingsPanel extends JPanel implements WizardPane{

		SyncableDocumentReference doc;
		private JTextField passwordField;
		
		SyncDocSettingsPanel(SyncableDocumentReference doc) {
	        super(new GridBagLayout());
	        this.doc = doc;
	        passwordField = new JTextField("", 20);
	    	add(new JTextPanel(NewFileWizard.this.mdGUI.getStr("sync_password_entry_msg")), GridC.getc(1,1).fillx().wx(1).center());
	    	add(passwordField, GridC.getc(1,2).fillx().center().topInset(12));
			// Every edit re-runs the passphrase check, which attempts a full decryption of the
			// key-test bytes.
			passwordField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					checkEncryptionPassphrase();
				}
				@Override
				public void removeUpdate(DocumentEvent e) {
					checkEncryptionPassphrase();
				}
				@Override
				public void changedUpdate(DocumentEvent e) {
					checkEncryptionPassphrase();
				}});
		}

		private void checkEncryptionPassphrase() {
			NewFileWizard.this.wizard.setNextButtonEnabled(doesEncryptionPassphrasePass());
		}
		
		/**
		 * The passphrase is accepted only if the key-test bytes decrypt to a readable record whose
		 * test entry equals the expected phrase. A missing entry falls back to a different default
		 * and fails. Any exception, such as a wrong key, also counts as failure.
		 */
		private boolean doesEncryptionPassphrasePass() {
			String passphrase = passwordField.getText();
			try {
				byte[] decryptedBytes = MDSyncCipher.decryptBytes(doc.encryptedTestBytes, passphrase);
				SyncRecord keyTestInfo = new SyncRecord();
				if (!keyTestInfo.readSet(new ByteArrayInputStream(decryptedBytes))) {
					return false;
				} else {
					String test = keyTestInfo.getString("test", "monkeys");
					return test.equals("Hello, how are you?");
				}
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public void activated(Wizard wiz) {
		}
		
		private boolean syncCompleted = false;

		/**
		 * Always returns null, so the wizard stays put while the task runs; the task itself closes
		 * the wizard and opens the book. The passphrase is rechecked first because storeValues can
		 * be reached apart from the Next-button state.
		 */
		@Override
		public WizardPane storeValues() {
			// do sync
			if (!doesEncryptionPassphrasePass()) return null;
			TaskIndicator syncTask = new TaskIndicator(NewFileWizard.this.mdGUI, NewFileWizard.this.wizard, true);
			syncTask.invokeTask(new Runnable() {
				@Override
				public void run() {
					AccountBookWrapper wrapper = getAccountWrapper();
					// Marks this copy as a secondary that takes its data from the sync folder; the
					// local path sets true instead.
					wrapper.setIsMasterSyncNode(false);
					wrapper.setSyncEncryptionPassword(passwordField.getText());
			        AccountBook book = wrapper.getBook();
					try {
						wrapper.setNeedsResetFromSyncFolder();
						SyncFolderConfigurer configurer = doc.syncMethod;
						// The chosen folder's subpath is set before the settings are saved, so the
						// saved connection points at this data set.
						configurer.setSubpath(doc.syncFolder.getSubpath());
						configurer.saveConnectionSettings();
						book.doInitialLoad(false);
						book.getSyncer().initializeAsNewSecondary();
						NewFileWizard.this.mdGUI.getSyncManager().loadSyncFolderForData(wrapper);
						book.getSyncer().resetSyncingAndWaitForRemoteData();
					} catch (Exception e) {
						NewFileWizard.this.mdGUI.showErrorMessage(e);
					}
					// These run even when a sync step above threw. Syncing is stopped before the
					// provisional file is promoted to a real file named after the data set.
					book.setFinishedInitialLoad(true);
					book.stopSyncing();
					try {
						wrapper.promoteFromProvisionalFile(doc.getName());
						syncCompleted = true;
					} catch (Throwable t) {
						NewFileWizard.this.mdGUI.showErrorMessage(NewFileWizard.this.mdGUI.getStr("error_creating_file"), t);
					}
					// The book is opened on the event thread, and only if promotion succeeded and
					// the wizard agreed to close.
					SwingUtilities.invokeLater(new Runnable() {
			            public void run() {
			            	if (syncCompleted && wizard.goAway()) {
		            			NewFileWizard.this.mdGUI.openAccountBook(getAccountWrapper());
			            	}
			            }
			        });			
				}}, NewFileWizard.this.mdGUI.getStr("initial_sync_msg"));
			return null;
		}

		@Override
		public void goneAway() {
		}

		@Override
		public JComponent getPanel() {
			return this;
		}
		
		@Override
		public boolean isLastPane() {
			return true;
		}
	}
	
	
  /**
   * Collects the new book's name, prefilled with an unused friendly name from the default
   * container with its extension stripped.
   */
  private class ChooseFilePanel extends JPanel implements WizardPane
  {
    private final JTextField fileNameField;
    private JLabel errorLabel;
    
    ChooseFilePanel() {
        super(new GridBagLayout());
    
        JLabel fileNameLabel = new JLabel(NewFileWizard.this.mdGUI.getStr("account_book_name")+": ");
        fileNameField = new JTextField("", 35);

        errorLabel = new JLabel("");
        errorLabel.setForeground(NewFileWizard.this.mdGUI.getColors().errorMessageForeground);
        errorLabel.setFont(errorLabel.getFont().deriveFont(Font.ITALIC));
        
        add(Box.createRigidArea(new Dimension(10,10)),      GridC.getc(0, 0).wxy(1, 1));
        add(fileNameLabel,       GridC.getc(1, 1).label());
        add(fileNameField,       GridC.getc(2, 1).field());
        add(errorLabel,          GridC.getc(2, 2).field().wy(1).north());
        add(Box.createHorizontalStrut(100),      GridC.getc(2, 2));
        add(Box.createRigidArea(new Dimension(10,10)),      GridC.getc(3, 3).wxy(1, 1));
        pickDefaultUnusedName();
    }
    
    private void pickDefaultUnusedName() {
    	fileNameField.setText(
    			StringUtils.stripExtension(
    					AccountBook.getUnusedFriendlyFileInBase(
    							AccountBookUtil.DEFAULT_FOLDER_CONTAINER
    				).getName()));
    }
    
    public void activated(Wizard wiz) {
      wiz.setNextButtonEnabled(true);
    }
    
    /**
     * An existing book file keeps the user here with the name selected for retyping. Otherwise the
     * provisional wrapper is marked as master, promoted to a real file with this name, and has its
     * local storage and data model loaded. Any failure is shown in the error label and the pane
     * stays.
     */
    public WizardPane storeValues() {
      String bookName = fileNameField.getText();
      File bookFile = AccountBook.getBookFileForName(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, bookName);
      if(bookFile.exists()) {
        errorLabel.setText(NewFileWizard.this.mdGUI.getStr("account_book_already_exists"));
        fileNameField.selectAll();
        fileNameField.requestFocusInWindow();
        return null;
      }
      errorLabel.setText("");
      newBookFile = bookFile;

      // This local shadows the field but holds the same object, since getAccountWrapper stores its
      // result in newWrapper.
      AccountBookWrapper newWrapper = getAccountWrapper();

      if(newWrapper==null)
      {
        errorLabel.setText("<html>"+NewFileWizard.this.mdGUI.getStr("account_book_already_exists")+"</html>");
        fileNameField.selectAll();
        fileNameField.requestFocusInWindow();
        return null;
      }
      newWrapper.setIsMasterSyncNode(true);
      try {
        newWrapper.promoteFromProvisionalFile(bookName);
        newWrapper.loadLocalStorage(NewFileWizard.this.mdGUI);
        newWrapper.setIsMasterSyncNode(true);
        newWrapper.loadDataModel(NewFileWizard.this.mdGUI);
        
      } catch(Exception e) {
    	  e.printStackTrace();
    	  errorLabel.setText(NewFileWizard.this.mdGUI.getStr("error")+": "+e.getLocalizedMessage());
    	  return null;
      }
      // Appends ": " and the book name to the current wizard title.
      wizard.setTitle(wizard.getTitle()+": "+bookName);
      return new SetupAccountsPanel();
    }
    
    public void goneAway() {
    }
    
    public JComponent getPanel() {
    	return this;
    }

	@Override
	public boolean isLastPane() {
		return false;
	}
    
  }
  
  /**
   * Final local pane. It picks the base currency (shown only when multi-currency is enabled) and a
   * starter account set, then fills and saves the book and makes it current.
   */
  private class SetupAccountsPanel extends JPanel implements WizardPane {

    private JButton editCurrencyButton;
    private JComboBox fileTypeChoice;
    private JComboBox currencyTypeChoice;
    private JTextArea fileDescriptionArea;
    private JTextArea errorLabel;

    private CurrencyTable currencyTable;
    private CurrencyModel currencyModel;
    
    SetupAccountsPanel() {
      super(new GridBagLayout());
      boolean multiCurrency = NewFileWizard.this.mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled();
        
      // Reads the newWrapper field directly. This pane is only built by ChooseFilePanel after
      // getAccountWrapper has returned a non-null wrapper.
      currencyTable = CurrencyUtil.createDefaultTable(
          NewFileWizard.this.newWrapper.getBook(), NewFileWizard.this.mdGUI.getStr("default_currency"));
      // The selected index picks matching strings: index 1, for example, selects new_file_desc1
      // for the description and new_file_contents1 for the accounts resource.
      String[] fileTypes = { 
          NewFileWizard.this.mdGUI.getStr("new_file_type0") , 
          NewFileWizard.this.mdGUI.getStr("new_file_type1")};
      fileTypeChoice = new JComboBox(fileTypes);
      fileTypeChoice.setSelectedIndex(0);
      fileTypeChoice.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e) { fileTypeSelected(); } });
      fileDescriptionArea = new JTextArea(NewFileWizard.this.mdGUI.getStr("new_file_desc0"));
      fileDescriptionArea.setEditable(false);
      fileDescriptionArea.setBorder(null);
      fileDescriptionArea.setOpaque(false);
      fileDescriptionArea.setLineWrap(true);
      fileDescriptionArea.setWrapStyleWord(true);

      errorLabel = new JTextArea("");
      errorLabel.setEditable(false);
      errorLabel.setBorder(null);
      errorLabel.setOpaque(false);
      errorLabel.setLineWrap(true);
      errorLabel.setWrapStyleWord(true);

      currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
      currencyTypeChoice = new JComboBox(currencyModel);
      currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());
      // Edits are made to the same currency table, and the model is resynchronized afterwards so
      // the combo box reflects any added or renamed currencies.
      editCurrencyButton = new JButton(new MDAction(NewFileWizard.this.mdGUI, "edit...") {
          public void actionPerformed(ActionEvent evt) {
            EditCurrencyWindow ecw = 
              new EditCurrencyWindow(null, currencyTable, mdGUI.getResources(), mdGUI.getMain(), mdGUI);
            ecw.setVisible(true);
            currencyModel.resynchronize();
          }
      });
      
      // currentY moves down one grid row per line; the currency row is only added for
      // multi-currency, which shifts the rows below it up by one.
      int currentY = 0;
      add(Box.createRigidArea(new Dimension(10,10)), GridC.getc(0, currentY++).wxy(1, 1));
      JLabel firstLabel = new JLabel(
          NewFileWizard.this.mdGUI.getStr("new_file_header"), JLabel.CENTER);
      add(firstLabel, GridC.getc(1, currentY++).colspan(3).center());
      add(Box.createVerticalStrut(10), GridC.getc(1, currentY++));
      if(multiCurrency) {
        add(new JLabel(NewFileWizard.this.mdGUI.getStr("new_file_currency")+":"), GridC.getc(1, currentY).label());
        add(currencyTypeChoice, GridC.getc(2, currentY).field());
        add(editCurrencyButton, GridC.getc(3, currentY++).insets(0, 12, 0, 0));
      }
      add(new JLabel(NewFileWizard.this.mdGUI.getStr("new_file_type")+":"), GridC.getc(1, currentY).label());
      add(fileTypeChoice, GridC.getc(2, currentY++).field());
      add(fileDescriptionArea, GridC.getc(2, currentY++).field().topInset(10));
      add(errorLabel, GridC.getc(2, currentY++ ).field().colspan(2).topInset(10));
      add(Box.createRigidArea(new Dimension(10,10)), GridC.getc(4, currentY++).wxy(1, 1));
    
      fileDescriptionArea.setFont(firstLabel.getFont());
      fileTypeSelected();
    }
    
    /**
     * An index of -1 (no selection) leaves the description unchanged.
     */
    private void fileTypeSelected() {
      int selectedType = fileTypeChoice.getSelectedIndex();
      if(selectedType<0)
        return;
      fileDescriptionArea.setText(NewFileWizard.this.mdGUI.getStr("new_file_desc"+selectedType));
    }
    
    public void activated(Wizard wiz) {
      wiz.setNextButtonEnabled(true);
    }
    
    /**
     * The selected currency is used even when the currency row is hidden, in which case it is the
     * table's base type set in the constructor.
     */
    public WizardPane storeValues() {
      CurrencyType baseCurrency = (CurrencyType)currencyTypeChoice.getSelectedItem();
      String fileType =
        NewFileWizard.this.mdGUI.getStr("new_file_contents"+fileTypeChoice.getSelectedIndex());
        // The localized value is a resource path whose prefix is rewritten, so
        // "/com/pelnovia/apps/md/view/resources/accts" becomes "/localized/strings/accts".
        fileType = fileType.replace("/com/pelnovia/apps/md/view/resources/", "/localized/strings/");
      currencyTable.setBaseType(baseCurrency);

      StreamTable accountsTable = new StreamTable();
      UserPreferences preferences = UserPreferences.getInstance();
      Resources resources = preferences.getResources();

      // The wrapper is marked as master again and its data model is loaded again before accounts
      // are added.
      newWrapper = getAccountWrapper();
      newWrapper.setIsMasterSyncNode(true);
      try {
    	  newWrapper.loadDataModel(NewFileWizard.this.mdGUI);
      } catch(Exception e) {
  	  	e.printStackTrace();
  	  	errorLabel.setText(NewFileWizard.this.mdGUI.getStr("error")+": "+e.getLocalizedMessage());
  	  	return null;
      }
      AccountBook book = newWrapper.getBook();
      // The book is flagged as not finished loading while accounts are created, and the finally
      // block restores the flag even if reading the resource fails. Such a failure is only
      // printed, and the wizard still closes.
      book.setFinishedInitialLoad(false);
      try {
        // The path starts with "/", so it is resolved from the classpath root; a missing resource
        // gives a null stream, and the read then throws into the catch below.
        InputStream in = resources.getClass().getResourceAsStream(fileType);
        accountsTable.readFrom(in);
        StreamTable rootTable = (StreamTable)accountsTable.get("root");
        InitialAccountsLoader.readAccountsFromTable(
            book, NewFileWizard.this.mdGUI.getStrings(), currencyTable,
            book.getRootAccount(), (StreamVector)rootTable.get("sub_accounts"), currencyTable.getBaseType());
        // The root account takes the book's name and the base currency before the trunk file is
        // saved.
        book.getRootAccount().setAccountName(book.getName());
        book.getRootAccount().setCurrencyType(currencyTable.getBaseType());
        book.saveTrunkFile();
        book.setFinishedInitialLoad(true);
      } catch(Exception e) {
        e.printStackTrace(System.err);
      } finally {
        newWrapper.getBook().setFinishedInitialLoad(true);
      }

      // The book becomes current only if the wizard agrees to close. The pane returns itself
      // either way, so an unclosed wizard stays here.
      if (wizard.goAway()) {
          NewFileWizard.this.mdGUI.getMain().setCurrentBook(NewFileWizard.this.newWrapper);
      }
      return this;
    }
    
    public void goneAway() {
    }
    
    public JComponent getPanel() {
    	return this;
    }

	@Override
	public boolean isLastPane() {
		return true;
	}

  }

}
