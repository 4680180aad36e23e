/*
 * Syncs through a folder the user picks, whose absolute path is kept in the book's local storage
 * under NETSYNC_SHARE_PATH. getSyncBaseFolder reads that path back, so until getConnected succeeds
 * the base folder is null and the account name shows "none". getConnected shows a native directory
 * dialog on macOS or a Swing chooser elsewhere, requires the choice to be readable and writable,
 * saves it, creates the document folder and refreshes the settings window's buttons.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.util.Platform;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Use a shared folder for sync.
 */
public class SharedFSSyncFolder
	extends GenericFSSyncFolder
{

	public static final String NETSYNC_SHARE_PATH = "netsync.fs.sync_path";

	public static final String SYNC_TYPE = "shared_folder";

	public SharedFSSyncFolder (AccountBookWrapper wrapper, SyncManager syncManager)
	{
		super(wrapper, syncManager);
	}
	

	@Override
	public String getSyncTypeID() { return SYNC_TYPE; };
	
	
	protected File getSyncBaseFolder()
	{
		String baseFolderName = bookWrapper.getBook().getLocalStorage().getStr(NETSYNC_SHARE_PATH, null);
		if (baseFolderName == null) return null;
		return new File(baseFolderName);
	}
	
	public String toString() { return "Shared Folder: "+getAccountName(); };
	
	public String getAccountName()
	{
		File f = getSyncBaseFolder();
		return f == null ? "none" : f.getAbsolutePath();
	}
	
	public boolean getConnected (SyncSettingsWindow settingsWindow)
		throws Exception
	{
		if (isConnected()) return true;
		
		File dir = null;
		if (Platform.isOSX()) {
			// These properties make the AWT FileDialog choose directories instead of files on
			// macOS; the first is set back to false once the modal dialog returns, so later file
			// dialogs pick files again.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			System.setProperty("com.apple.macos.use-file-dialog-packages", "true");

			FileDialog fwin = new FileDialog((Frame)null, "Select Shared Folder", FileDialog.LOAD);
			fwin.setFilenameFilter(new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						if (name == null) return false;
						File f = new File(dir, name);
						return (f.isDirectory() && f.exists() && f.canRead() && f.canWrite());
					}
				});
			fwin.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			String fileName = fwin.getFile();
			String dirName = fwin.getDirectory();
			if (fileName == null || dirName == null) return false;
			// The dialog reports the chosen folder as a parent directory plus a name, so the two
			// are joined to get the folder itself.
			dir = new File(dirName+fileName);
		} else {
			JFileChooser fwin = new JFileChooser();
			fwin.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fwin.setFileFilter(new FileFilter()
				{
					public boolean accept(File f) { return f.isDirectory(); }
					public String getDescription () { return "Select Sync Folder"; }
				} );
			int sel = fwin.showOpenDialog(null);
			if (sel != JFileChooser.APPROVE_OPTION) {
				return false;
			}
			dir = fwin.getSelectedFile();
			if (dir == null) {
				return false;
			}
		}
		
		// A folder that cannot be both read and written is rejected, and nothing is stored.
		if (!dir.exists() || !dir.canWrite() || !dir.canRead()) {
			return false;
		}

		// The path must be stored before the next line, because getSyncBaseFolder reads it back
		// from local storage.
		bookWrapper.getBook().getLocalStorage().put(NETSYNC_SHARE_PATH, dir.getAbsolutePath());
		getSyncDocumentFolder().mkdirs();
		settingsWindow.updateButtons();
		return true;
	}

}
