package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Base class for configuring the folder used for syncing.
 */
abstract public class SyncFolderConfigurer {
	
	/**
	 * Implement this interface if you want to be informed as the sync folder configuration is updated
	 */
	public static interface SyncFolderConfigurationListener {
		public void syncFolderConfigurationUpdated(SyncFolderConfigurer configurer);
	}

	
	/**
	 * an enum to help distinguish between when the client is connected to the server and actively attempting
	 * to be connected.
	 */
	public enum ConnectionState {
		NOT_CONNECTED,
		AUTHENTICATING,
		CONNECTING,
		CONNECTED
	}
	
	/** the GUI */
	protected PelnoviaGUI mdGUI;
	
	/** the book that we are configuring */
	protected AccountBookWrapper data;
	
	/** the user-visible extra info label.  This is the line at the bottom of the configuration panel. */
	protected String connectionInfoLabel;

	/** the user-visible label that shows up next to the connect button */
	protected String connectionLabel;
	
	/** the return value of toString, primarily used when visible in the combo box */
	protected String toStringText;
	
	private String subpath = null;
	
	/**
	 * Not synchronized: listeners should be added before state changes start being notified from
	 * other threads.
	 */
	private ArrayList<SyncFolderConfigurationListener> listeners = new ArrayList<SyncFolderConfigurationListener>();
	
	/** the thread responsible for checking Dropbox authorization */
	private Thread checkAuthorizationThread = null;
	
	/** indicator of whether we should keep checking Dropbox authorization */
	private boolean keepCheckingAuthorization = false;
	
	private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;


	/** view-level construction */
	protected SyncFolderConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
		this.mdGUI = mdGUI;
		this.data = data;
	}
	
	/**
	 * Save any settings that are specific to the given connection method
	 */
	protected void saveConnectionSpecificSettings()
	{
	}

	/** save the connection settings */
	public final void saveConnectionSettings() {
		// Only the method ID and subpath are persisted here; saveConnectionSpecificSettings is not
		// called by this method.
		LocalStorage l = this.data.getBook().getLocalStorage();
		l.put("netsync.sync_type", this.getSyncMethodID());
		l.put("netsync.subpath", this.getSubpath());
		l.save();
	}

	/** What is the unique ID for this sync method */
	abstract public String getSyncMethodID();
	
	/** the icon */
	public Icon getSyncMethodIcon() {
		return null;
	}

	/** What are the instructions for setting up this sync method */
	abstract public String getSyncMethodInstructions();
	
	public ConnectionState getConnectionState() {
		return this.connectionState;
	}

	abstract public AbstractSyncFolder getSyncFolder() throws Exception; 
	
	abstract public boolean isConnected();
	
	public void addListener(SyncFolderConfigurationListener listener) {
		if (listener != null)
			this.listeners.add(listener);
	}
	
	public String getSubpath() {
		return this.subpath;
	}
	
	/**
	 * The subpath identifies the sync subfolder that the opened
	 * database will be synced against.
	 */
	public void setSubpath(String subpath) {
		this.subpath = subpath;
	}
	
	protected boolean setConnectionState(ConnectionState newConnectionState) {
		// The compare-and-set is synchronized, but listeners are notified outside the lock so a
		// callback cannot deadlock against it. Setting the same state again returns false and
		// notifies no one.
		synchronized (this) {
			if (newConnectionState == this.connectionState)
				return false;
			this.connectionState = newConnectionState;
		}
		this.notifyConnectionStateUpdated();
		return true;
	}
	
	/**
	 *  notify anyone who cares that the connection state changed
	 */
	protected void notifyConnectionStateUpdated() {
		// Each listener is isolated: one that throws is logged and the remaining listeners are
		// still notified.
		for (SyncFolderConfigurationListener listener : this.listeners) {
			try {
				listener.syncFolderConfigurationUpdated(this);
			} catch (Exception ex) {
				System.err.println("Error invoking dropbox configuration callback: "+ex);
				ex.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * sets up the connection to the sync service.
	 */
	abstract public void getConnected() throws Exception;
	
	/**
	 * Called when the syncer is exiting and any threads should be stopped.
	 */
	public void syncingStopped() {
	}
	
	abstract public boolean canConnect();
	
	public boolean canDisconnect() {
		return false;
	}
	
	/**
	 * By default, does nothing.
	 */
	public void disconnect() {
	}
	
	public String getConnectionInfoLabel() {
		// An empty label becomes a single space so a JLabel showing it keeps its line height
		// instead of collapsing.
		return StringUtils.isEmpty(this.connectionInfoLabel) ? " " : this.connectionInfoLabel;
	}

	/** gets the user-visible label that shows up next to the connect button */
	public String getConnectionLabel() {
		String label = this.connectionLabel;
		return StringUtils.isEmpty(label) ? this.mdGUI.getStr("dropbox_connect") : label;  
	}

	@Override
	public String toString() {
		String text = this.toStringText;
		return StringUtils.isEmpty(text) ?  super.toString() : text;
	}

	/**
	 * Each candidate gets a fresh folder from getSyncFolder so every entry keeps its own subpath.
	 * A subfolder that fails is logged and skipped, while a failure listing the base folder
	 * propagates.
	 */
	public List<AbstractSyncFolder> listAvailableExistingSyncFolders() throws Exception {
		ArrayList<AbstractSyncFolder> folders = new ArrayList<AbstractSyncFolder>();
		AbstractSyncFolder baseFolder = this.getSyncFolder();
		
		// A null subpath lists from the base of the sync location rather than from a per-file
		// subfolder.
		baseFolder.setSubpath(null);
		List<String> subfolderNames = baseFolder.listFolders(null);
		for (String subfolderName : subfolderNames) {
			try {
				AbstractSyncFolder subfolder = this.getSyncFolder();
				subfolder.setSubpath(subfolderName);
				folders.add(subfolder);
			} catch (Exception ex) { 
				System.err.println("Error processing sync subfolder candidate: "+ex);
			}
		}
		return folders;
	}
	
}
