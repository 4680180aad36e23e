/*
 * Base class for the ways a book can be tied to a sync folder. Subclasses supply the method ID,
 * instructions, connection checks and the folder itself. This class holds the shared state:
 * display labels, primary and secondary subpaths, the connection state and a list of listeners
 * told when the configuration changes. saveConnectionSettings and loadConnectionSettings wrap the
 * subclass hooks with generic keys in the book's local storage, and getSecondarySyncFolder derives
 * a second folder from the primary one with a different subpath.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public abstract class SyncFolderConfigurer {
	
	public enum ConnectionState {
		NOT_CONNECTED,
		AUTHENTICATING,
		CONNECTING,
		CONNECTED;
	}
	
	protected PelnoviaGUI mdGUI;
	/**
	 * Package-private, so subclasses in this package reach the book through it directly.
	 */
	AccountBookWrapper data;
	
	protected String connectionInfoLabel, connectionLabel, toStringText;
	
	public interface SyncFolderConfigurationListener {
		void syncFolderConfigurationUpdated(SyncFolderConfigurer configurer);
	}
	
	
	private String subpath = null;
	private String secondarySubpath = null;
	
	private ArrayList<SyncFolderConfigurationListener> listeners = new ArrayList<SyncFolderConfigurationListener>();
	private Thread checkAuthorizationThread = null;
	private boolean keepCheckingAuthorization = false;

	private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
	
	protected SyncFolderConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
		this.mdGUI = mdGUI;
		this.data = data;
	}

	public AccountBookWrapper getAccountWrapper() {
		return data;
	}

	protected void saveConnectionSpecificSettings() {}
	protected void loadConnectionSpecificSettings() {}
	
	/**
	 * Generic keys first, then the subclass hook, then one save, so subclass values written to
	 * storage are persisted by the same save.
	 */
	public final void saveConnectionSettings() {
		LocalStorage storage = data.getBook().getLocalStorage();
		storage.put("netsync.sync_type", getSyncMethodID());
		storage.put("netsync.subpath", getSubpath());
		saveConnectionSpecificSettings();
		storage.save();
	}
	
	public final void loadConnectionSettings() {
		LocalStorage storage = data.getBook().getLocalStorage();
		// Subclass settings load before the subpath; a missing subpath key sets it to null.
		loadConnectionSpecificSettings();
		setSubpath(storage.getString("netsync.subpath", null));
	}

	
	public abstract String getSyncMethodID();
	
	public Icon getSyncMethodIcon() {
		return null;
	}
	
	public abstract String getSyncMethodInstructions();
	
	public ConnectionState getConnectionState() {
		return this.connectionState;
	}
	
	public abstract AbstractSyncFolder getSyncFolder() throws Exception;
	/**
	 * Returns null when no secondary subpath is set or the primary folder is null; otherwise sets
	 * the alternate subpath on a clone of the primary folder.
	 */
	public final AbstractSyncFolder getSecondarySyncFolder() throws Exception {
		String altSubpath = getSecondarySubpath();
		if (altSubpath == null) {
			return null;
		}
		AbstractSyncFolder syncFolder = getSyncFolder();
		if (syncFolder != null) {
			syncFolder = syncFolder.cloneSyncFolder();
			syncFolder.setSubpath(altSubpath);
		}
		return syncFolder;
	}
	
	public abstract boolean isConnected();
	
	public void addListener(SyncFolderConfigurationListener listener) {
		// Null is ignored; adding the same listener twice makes it hear each change twice, and
		// removeListener drops one entry at a time.
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(SyncFolderConfigurationListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public String getSubpath() {
		return subpath;
	}

	public void setSubpath(String subpath) {
		this.subpath = subpath;
	}

	public String getSecondarySubpath() {
		return secondarySubpath;
	}

	public void setSecondarySubpath(String secondarySubpath) {
		this.secondarySubpath = secondarySubpath;
	}

	protected boolean setConnectionState(ConnectionState newConnectionState) {
		// The compare-and-set is synchronized, but listeners are called outside the lock. Returns
		// false without notifying when the state is unchanged, which callers use to decide whether
		// to notify themselves.
		synchronized (this) {
			if (newConnectionState == connectionState) return false;
			connectionState = newConnectionState;
		}

		notifyConnectionStateUpdated();
		return true;
	}
	
	protected void notifyConnectionStateUpdated() {
		for (SyncFolderConfigurationListener listener : listeners) {
			try {
				listener.syncFolderConfigurationUpdated(this);
			} catch (Exception e) {
				System.err.println("Error invoking dropbox configuration callback: "+e);
				e.printStackTrace(System.err);
			}
		}
	}
	
	public abstract void getConnected() throws Exception;
	
	public void syncingStopped() {
	}
	
	public boolean canDisconnect() {
		return false;
	}
	
	public abstract boolean canConnect();
	
	public void disconnect() {
	}
	
	public String getConnectionInfoLabel() {
		// An empty label becomes a single space rather than an empty string.
		return StringUtils.isEmpty(this.connectionInfoLabel) ? " " : this.connectionInfoLabel;
	}
	
	public String getConnectionLabel() {
		String label = this.connectionLabel;
		// Falls back to the generic connect string when no label is set.
		return StringUtils.isEmpty(label) ? mdGUI.getStr("dropbox_connect") : label;
	}
	
	@Override
	public String toString() {
		String str = this.toStringText;
		return StringUtils.isEmpty(str) ? super.toString() : str;
	}

	/**
	 * Lists the subfolders of the base folder with its subpath cleared and returns one folder per
	 * name, each from a new getSyncFolder call. A failure for one name is logged and skipped,
	 * while a failure listing the base is thrown to the caller.
	 */
	public List<AbstractSyncFolder> listAvailableExistingSyncFolders() throws Exception {
		ArrayList<AbstractSyncFolder> folders = new ArrayList<AbstractSyncFolder>();

		AbstractSyncFolder baseFolder = getSyncFolder(); 
		baseFolder.setSubpath(null);
		for (String subfolderName : baseFolder.listSubfolders(null)) {
			try {
				AbstractSyncFolder subfolder = getSyncFolder();
				subfolder.setSubpath(subfolderName);
				folders.add(subfolder);
			} catch (Exception e) {
				System.err.println("Error processing sync subfolder candidate: "+e);
			}
		}
		
		return folders;
	}
}
