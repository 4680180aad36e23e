/*
 * Lets a book sync through a directory on the local file system: either one the user picks in a
 * dialog, or a fixed Dropbox or iCloud location found from the environment. Every way of choosing
 * a folder goes through setBaseSyncFolder, which stores the folder, updates the labels and
 * recomputes the connection state so listeners hear of the change. A user-picked path is saved to
 * the book's local storage under NETSYNC_SHARE_PATH and restored by
 * loadConnectionSpecificSettings. When syncMethodID is DROPBOX_FS_SYNC_TYPE, no path is stored and
 * loading repeats the Dropbox lookup instead. getSyncFolder hands out a new folder object carrying
 * the current subpath.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.GenericFSSyncFolder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.Platform;

import java.awt.FileDialog;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class GenericFSSyncConfigurer extends SyncFolderConfigurer {
	
	/**
	 * Local-storage key for the absolute path of a user-chosen folder; written on save and removed
	 * on disconnect.
	 */
	public static final String NETSYNC_SHARE_PATH = "netsync.fs.sync_path";

	public static final String SYNC_TYPE = "shared_folder";
	
	/**
	 * Method ID shared by the Dropbox and iCloud modes; it turns off both path saving and the
	 * reset in disconnect.
	 */
	public static final String DROPBOX_FS_SYNC_TYPE = "dropbox_folder";
	
	private String syncMethodID;
	private String syncMethodInstructions;
	/**
	 * Cleared once a fixed Dropbox or iCloud folder is configured, so canConnect reports false and
	 * the user cannot pick another folder.
	 */
	private boolean userCanChooseFolder = true;

	private GenericFSSyncFolder syncFolder = null;
	
	public GenericFSSyncConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper wrapper) {
		super(mdGUI, wrapper);

		syncMethodID = SYNC_TYPE;
		syncMethodInstructions = mdGUI.getStr("folder_sync_instructions");
		
		this.toStringText = mdGUI.getStr("sync_method_shared_folder");
		this.connectionLabel = mdGUI.getStr("choose_folder");
		this.connectionInfoLabel = mdGUI.getStr("no_folder_selected");
		// With null, isConnected is false, so the state stays NOT_CONNECTED; setConnectionState
		// reports no change and listeners are notified directly, though none can be registered
		// yet.
		setBaseSyncFolder(null);
	}
	
	
	@Override
	public boolean canConnect() {
		return userCanChooseFolder;
	}

	
	/**
	 * Labels are replaced by the folder's absolute path only for a non-null folder; null keeps the
	 * labels already set. The state comes from isConnected, so a folder that is not an existing
	 * directory gives NOT_CONNECTED. Listeners hear exactly once either way: setConnectionState
	 * notifies on a change, and the fallback call covers a new folder with an unchanged state.
	 */
	private void setBaseSyncFolder(GenericFSSyncFolder newSyncFolder) {
		if (newSyncFolder != null) {
			File baseDir = newSyncFolder.getSyncBaseFolder();
			this.connectionLabel = baseDir.getAbsolutePath();
			this.connectionInfoLabel = baseDir.getAbsolutePath();
		}
		this.syncFolder = newSyncFolder;
		if (!setConnectionState(isConnected() ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED)) {
			notifyConnectionStateUpdated();
		}
		
	}

	public static final boolean dropboxFolderIsAccessible() {
		//check for a dropbox folder
		String userHomeProperty = System.getProperty("UserHome", System.getProperty("user.home", "."));
		File dropbox = new File(userHomeProperty, "Dropbox");
		return dropbox.exists() && dropbox.isDirectory();
	}
	
	@Override
	protected void saveConnectionSpecificSettings() {
		// Fixed-location modes store no path, because loading finds them again through
		// configureForDropboxFolder.
		if (!DROPBOX_FS_SYNC_TYPE.equals(syncMethodID)) {
			this.data.getBook().getLocalStorage().put(NETSYNC_SHARE_PATH, syncFolder.getSyncBaseFolder().getAbsolutePath());
		}
	}

	@Override
	public void disconnect() {
		super.disconnect();
		// Only a user-chosen folder is reset: labels go back to their defaults, the folder is
		// cleared and the saved path dropped so the next load does not reconnect. Fixed-location
		// modes keep their folder.
		if (!this.getSyncMethodID().equals(DROPBOX_FS_SYNC_TYPE)) {
			this.syncMethodInstructions = mdGUI.getStr("folder_sync_instructions");
			this.toStringText = mdGUI.getStr("sync_method_shared_folder");
			this.connectionLabel = mdGUI.getStr("choose_folder");
			this.connectionInfoLabel = mdGUI.getStr("no_folder_selected");
			setBaseSyncFolder(null);
			this.data.getBook().getLocalStorage().remove(NETSYNC_SHARE_PATH);
		}
	}

	@Override
	protected void loadConnectionSpecificSettings() {
		if (DROPBOX_FS_SYNC_TYPE.equals(syncMethodID)) {
			configureForDropboxFolder();
		} else {
			String dirname = this.data.getBook().getLocalStorage().getString(NETSYNC_SHARE_PATH, null);
			// A missing key leaves the folder unset; a stored path is accepted without checking
			// it, and isConnected then shows whether it is still a directory.
			File dir = dirname == null ? null : new File(dirname);
			if (dir != null) {
				setBaseSyncFolder(new GenericFSSyncFolder(syncMethodID, dir));
			}
		}
	}

	/**
	 * Syncs into a hidden subfolder of the home Dropbox directory, which need not exist yet, so
	 * isConnected may still be false. Returns whether the Dropbox directory was found; on false
	 * nothing changes. The labels are set after setBaseSyncFolder, so listeners notified there
	 * still see the path-based info label.
	 */
	public boolean configureForDropboxFolder() {
		//make sure dropbox exists (to the extent that we can tell)
		String userHomeProperty = System.getProperty("UserHome", System.getProperty("user.home", "."));
		File baseFolder = new File(userHomeProperty, "Dropbox");
		File dropbox = new File(baseFolder, ".moneydancesync"); 
		boolean baseExists = baseFolder.exists() && baseFolder.isDirectory();
		if (baseExists) {
			syncMethodID = DROPBOX_FS_SYNC_TYPE;
			syncMethodInstructions = mdGUI.getStr("dropboxfolder_sync_instructions");
			setBaseSyncFolder(new GenericFSSyncFolder(syncMethodID, dropbox));
			this.toStringText = mdGUI.strings().sync_method_dropbox_folder;
			this.connectionInfoLabel = mdGUI.strings().dropbox+": "+baseFolder.getAbsolutePath();
			userCanChooseFolder = false;			
		}
		return baseExists;
	}

	public boolean configureForiCloudFolder() {
		//make sure the iCloud folder exists (to the extent that we can tell)

		String iCloudFolderName = System.getProperty("Ubiquity-com.zaltaria.PelnoviaSync", null);
		
		// A blank or missing property returns false before any file-system check.
		if (StringUtils.isBlank(iCloudFolderName)) {
			return false;
		}
		File icloudFolder = new File(iCloudFolderName);
		System.err.println("iCloud folder should be at "+icloudFolder.getAbsolutePath()+" and exists="+icloudFolder.exists());
		boolean baseExists = icloudFolder.exists() && icloudFolder.isDirectory();
		if (baseExists) {
			// Unlike the Dropbox case, the folder itself is the sync base, yet it reuses the
			// Dropbox method ID, instructions and title.
			syncMethodID = DROPBOX_FS_SYNC_TYPE;
			syncMethodInstructions = mdGUI.getStr("dropboxfolder_sync_instructions");
			setBaseSyncFolder(new GenericFSSyncFolder(syncMethodID, icloudFolder));
			this.toStringText = mdGUI.getStr("sync_method_dropbox_folder");
			this.connectionInfoLabel = mdGUI.getStr("icloud")+": "+icloudFolder.getAbsolutePath();
			userCanChooseFolder = false;			
		}
		return baseExists;
	}


	@Override
	public String getSyncMethodID() {
		return syncMethodID;
	}

	@Override
	public String getSyncMethodInstructions() {
		return syncMethodInstructions;
	}

	@Override
	public AbstractSyncFolder getSyncFolder() throws Exception {
		// A new object is built on each call from the stored type and base directory, so the
		// subpath set here does not touch syncFolder; a folder must already be set.
		GenericFSSyncFolder folder = new GenericFSSyncFolder(syncFolder.getSyncTypeID(), syncFolder.getSyncBaseFolder());
		folder.setSubpath(getSubpath());
		return folder;
	}

	@Override
	public String getConnectionLabel() {
		// Always the select-folder string; connectionLabel and the base-class fallback are
		// ignored.
		return mdGUI.getStr("sync_method_select_shared_folder");
	}

	@Override
	public boolean isConnected() {
		// Read once into a local so the null check and the later use see the same folder.
		GenericFSSyncFolder sf = syncFolder;
		if (sf == null) return false;
		File f = sf.getSyncBaseFolder();
		return f.exists() && f.isDirectory();
	}

	@Override
	public void getConnected() throws Exception {
		
		// Prompts only when no usable folder is set.
		if (isConnected()) return;
		
		File dir = null;
		if (Platform.isOSX()) {
			// These properties put the native AWT dialog into directory-picking mode; the
			// directory mode is switched back in finally once the modal dialog closes.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			System.setProperty("com.apple.macos.use-file-dialog-packages", "true");
			FileDialog fwin;
			fwin = mdGUI.getFileChooser(null, "Select Shared Folder", FileDialog.LOAD, new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name == null)
						return false;
					File f = new File(dir, name);
					// Only existing directories that can be read and written are offered.
					return f.isDirectory() && f.exists() && f.canRead() && f.canWrite();
				}
			}, null);
			try {
				fwin.setVisible(true);
			} finally {
				System.setProperty("apple.awt.fileDialogForDirectories", "false");
			}
			String fileName = fwin.getFile();
			String dirName = fwin.getDirectory();
			// A cancelled dialog gives null names and leaves the configuration unchanged.
			if (fileName == null || dirName == null) {
				return;
			}
			dir = new File(dirName + fileName);
		} else {
			//prompt the user through a file chooser to pick a directory
			JFileChooser fwin = new JFileChooser();
			fwin.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// only show directories in the chooser
			fwin.setFileFilter(new FileFilter() {
				@Override public boolean accept(File file) {
					return file.isDirectory();
				}
				@Override public String getDescription() {
					return "Select Sync Folder";
				}
			});
			if (fwin.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				dir = fwin.getSelectedFile();
				if (dir == null)
					return;
			} else {
				return;
			}
		}

		// A folder that cannot be both read and written is ignored without a message, and the
		// state stays as it was.
		if (dir.exists() && dir.canWrite() && dir.canRead()) {
			setBaseSyncFolder(new GenericFSSyncFolder(syncMethodID, dir));
		}
	}

}
