/*
 * Syncs a book through a hidden folder inside the user's Dropbox folder, whose root is "Dropbox"
 * under the user.home property; getConnected checks that root exists before making sure the sync
 * document folder is there.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.File;

/**
 * Sync via a Dropbox shared folder (must be installed)
 */
class DropboxFSSyncFolder
	extends GenericFSSyncFolder
{



	public static final String SYNC_TYPE = "dropbox_folder";

	DropboxFSSyncFolder (AccountBookWrapper wrapper, SyncManager syncManager)
	{
		super(wrapper, syncManager);
	}
	

	@Override
	public String getSyncTypeID() { return SYNC_TYPE; };
	
	private File getDropboxRootFolder ()
	{
		// If user.home is unset, the root falls back to "./Dropbox" relative to the working
		// directory.
		return new File(System.getProperty("user.home", "."), "Dropbox");		
	}

	protected File getSyncBaseFolder()
	{
		return new File(getDropboxRootFolder(), ".moneydancesync");
	}
	
	public String toString() { return "Dropbox Folder: "+getSyncDocumentFolder().getAbsolutePath(); };
	
	public String getAccountName ()
	{
		return getDropboxRootFolder().getAbsolutePath();
	}
	
	public boolean getConnected (SyncSettingsWindow settingsWindow)
		throws Exception
	{
		if (isConnected()) return true;
		File dropboxRoot = getDropboxRootFolder();
		if (dropboxRoot == null || !dropboxRoot.exists()) {
			// Without a Dropbox folder sync cannot start, so the Dropbox site is opened and the
			// connection is reported as failed.
			syncManager.mdGUI.showInternetURL("http://dropbox.com/");
			return false;
		}
		
		File docF = getSyncDocumentFolder();
		if (docF == null) return false;
		// mkdirs returns false when the folders could not be created, which reports not connected.
		if (!docF.exists()) return docF.mkdirs(); 
		return (docF.exists() || docF.mkdirs()); 
	}
	
    public void syncingStopped() {
    }
}
