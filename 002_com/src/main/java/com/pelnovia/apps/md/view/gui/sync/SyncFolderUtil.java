package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for determining what sync method is being used.
 */
public class SyncFolderUtil {

	/**
	 * Find the configurer for the sync method stored in the book's local storage,
	 * or detect a usable one if none is stored.
	 */
	static public SyncFolderConfigurer getConfigurerForFile(final PelnoviaGUI mdGUI, final AccountBookWrapper wrapper, List<SyncFolderConfigurer> syncMethods) {
		LocalStorage l = wrapper.getBook().getLocalStorage();
		String syncTypeID = l.getStr("netsync.sync_type", null);
		// With no stored subpath, the book's file UUID is used, so each file syncs to its own
		// subfolder by default.
		String syncFolderSubpath = l.getStr("netsync.subpath", wrapper.getBook().getFileUUID());
		// An ID that is missing or unknown falls through to auto-detection. A null ID is looked up
		// as "none", so a list containing the no-sync configurer returns it here.
		SyncFolderConfigurer syncConfig = configurerForIDFromList(syncTypeID, syncMethods);
		if (syncConfig != null) {
			syncConfig.setSubpath(syncFolderSubpath);
			return syncConfig;
		}
		System.err.println("invalid or null sync type ID;  detecting best method...");
		SyncFolderConfigurer dbAPI;
		
		//let's check to see if the dropbox API method is available
		dbAPI = configurerForIDFromList("dropbox_api", syncMethods);
		// Detection order: Dropbox API, the Dropbox folder, then the generic folder. The first
		// connected method wins, and its subpath is set before the connectivity check.
		if (dbAPI != null) {
			dbAPI.setSubpath(syncFolderSubpath);
			if (dbAPI.isConnected()) {
				System.err.println("Auto-detected Dropbox API connection. Using it: "+dbAPI);
				return dbAPI; 
			}
		}

		//can we use the Dropbox Folder
		SyncFolderConfigurer db = configurerForIDFromList("dropbox_folder", syncMethods);
		if (db != null) {
			db.setSubpath(syncFolderSubpath);
			if (db.isConnected()) {
				System.err.println("Dropbox folder method is valid.  Using it: "+db);
				return db; 
			}
		}
		
		SyncFolderConfigurer fd = configurerForIDFromList("shared_folder", syncMethods);
		if (fd != null) {
			fd.setSubpath(syncFolderSubpath);
			if (fd.isConnected()) {
				System.err.println("Generic folder method is valid.  Using it: "+fd);
				return fd; 
			}
		}
		
		//no method is connected, so fall back to no syncing
		
		System.err.println("No default syncing method could be determined.  Using "+dbAPI);
		// May return null if the list holds no "none" configurer.
		return configurerForIDFromList("none", syncMethods);
	}

	/**
	 * find the configurer matching the given ID in the given list.
	 */
	static public SyncFolderConfigurer configurerForIDFromList(String syncMethodID, List<SyncFolderConfigurer> syncMethods) {
		// A null or empty ID is treated as "none".
		if (StringUtils.isEmpty(syncMethodID)) {
			syncMethodID = "none";
		}
		for (SyncFolderConfigurer configurer : syncMethods) {
			if (configurer != null) {
				if (configurer.getSyncMethodID().equals(syncMethodID))
					return configurer;
			}
		}
		return null;
	}

	/**
	 * Build a list of the available models for connecting to cloud storage systems
	 */
	public static List<SyncFolderConfigurer> getAvailableFolderConfigurers(final PelnoviaGUI mdGUI, final AccountBookWrapper data) {
		ArrayList<SyncFolderConfigurer> syncMethods = new ArrayList<SyncFolderConfigurer>();
		// The no-sync configurer comes first, so lookups by "none" always find it in this list.
		syncMethods.add(new NoSyncConfigurer(mdGUI, data));

		//the Dropbox folder method is only added if it is available
		DropboxSyncConfigurer dropboxAPI = new DropboxSyncConfigurer(mdGUI, data);
		BasicSyncConfigurer dropboxFS = new BasicSyncConfigurer(mdGUI, data);
		// The local Dropbox folder is offered only outside a sandbox and only when a Dropbox
		// folder can be configured.
		if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox() && dropboxFS.configureForDropboxFolder()) {
				syncMethods.add(dropboxFS);
		}
		syncMethods.add(dropboxAPI);
		syncMethods.add(new BasicSyncConfigurer(mdGUI, data));
		return syncMethods;
	}

	/**
	 * Get the first configurer using the Dropbox API sync method from the given list.
	 * @param syncFolders the list of SyncFolderConfigurer objects to choose from
	 * @return the first configurer with the Dropbox API sync method ID in the list, else <code>null</code>
	 */
	public SyncFolderConfigurer getBestDropboxFolder(List<SyncFolderConfigurer> syncFolders) {
		for (SyncFolderConfigurer folder : syncFolders) {
			String syncType = folder.getSyncMethodID();
			if (syncType.equals("dropbox_api")) {
				return folder;
			}
		}
		return null;
	}
}
