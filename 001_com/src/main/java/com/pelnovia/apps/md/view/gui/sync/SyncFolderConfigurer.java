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
 * Each Synchronizer method can use this base configuration class to get its
 * state configured and ready to be used to get a live sync folder.
 *
 */
public abstract class SyncFolderConfigurer {
    
    /**
     * The state of the sync configurer. Mostly used if there is any
     * kind of connecting that needs to take place
     *
     */
    public enum ConnectionState {
        NOT_CONNECTED, AUTHENTICATING, CONNECTING, CONNECTED
    }
    
    public interface SyncFolderConfigurationListener {
        
        public void syncFolderConfigurationUpdated(SyncFolderConfigurer configurer);
        
    }
    
    protected PelnoviaGUI mdGUI;
    AccountBookWrapper data;
    protected String connectionInfoLabel;
    protected String connectionLabel;
    protected String toStringText;
    
    protected SyncFolderConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
        this.mdGUI = mdGUI;
        this.data = data;
    }
    
    public AccountBookWrapper getAccountWrapper() {
        return data;
    }
    
    /*
     * Child classes should use these methods to save and load any settings
     * specific to their state. That way parent classes can handle any generic
     * configuration information.
     */
    protected void saveConnectionSpecificSettings() {
    }
    
    protected void loadConnectionSpecificSettings() {
    }
    
    /**
     * Writes the generic keys, then subclass keys, then saves once so everything lands in a single
     * save.
     */
    public final void saveConnectionSettings() {
        LocalStorage ls = data.getBook().getLocalStorage();
        ls.put("netsync.sync_type", getSyncMethodID());
        ls.put("netsync.subpath", getSubpath());
        saveConnectionSpecificSettings();
        ls.save();
    }
    
    public final void loadConnectionSettings() {
        LocalStorage ls = data.getBook().getLocalStorage();
        // The subclass loads first; the subpath is applied afterwards, so it overrides anything
        // the subclass set. A missing key gives a null subpath.
        loadConnectionSpecificSettings();
        setSubpath(ls.getString("netsync.subpath", null));
    }
    
    /*
     * Returns a unique id representing the sync method. The name is identical
     * to what is used when storing configuration values.
     */
    public abstract String getSyncMethodID();
    
    /*
     * Returns an icon representing the sync method.
     */
    public Icon getSyncMethodIcon() {
        return null;
    }

    public abstract String getSyncMethodInstructions();

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /*
     * Returns the sync folder for this sync method
     */
    public abstract AbstractSyncFolder getSyncFolder() throws Exception;

    /**
     * Returns a syncfolder configured in the same way as the one returned by
     * the getSyncFolder() command, but pointing at the secondary folder
     */
    public final AbstractSyncFolder getSecondarySyncFolder() throws Exception {
        // Null when no secondary subpath is set. The primary folder is cloned so its own subpath
        // stays unchanged.
        String altSubpath = getSecondarySubpath();
        if ( altSubpath == null )
            return null;
        AbstractSyncFolder syncFolder = getSyncFolder();
        if ( syncFolder != null ) {
            syncFolder = syncFolder.cloneSyncFolder();
            syncFolder.setSubpath(altSubpath);
        }
        return syncFolder;
    }

    // ##############################################################
    //
    // Following methods are for configuring the state of connecting to
    // the sync method. These are used for cloud based storage methods or
    // methods that need to be denoted as connected.
    //
    // ##############################################################
    
    /*
     * Returns true if the sync method is ready to have a sync folder retrieved
     * from the getSyncFolder method. This is should be true for folder based
     * synchronizing methods, and methods that are ready.
     */
    public abstract boolean isConnected();
    
    /*
     * Adds a listener to receive sync configuration related events
     */
    public void addListener(SyncFolderConfigurationListener listener) {
        if ( listener != null ) {
            this.listeners.add(listener);
        }
    }
    
    /*
     * Removes a listener from the list of listeners
     */
    public void removeListener(SyncFolderConfigurationListener listener) {
        if ( listener != null ) {
            this.listeners.remove(listener);
        }
    }
    
    /*
     * Performs any connection related process to authorize or verify the
     * sync method, if possible. Otherwise does nothing.
     */
    public abstract void getConnected() throws Exception;

    /*
     * Called when the sync method is stopped.
     */
    public void syncingStopped() {
    }
    
    /*
     * Returns a boolean to indicate that connecting can occur through this
     * method's interface
     */
    public abstract boolean canConnect();

    /*
     * Returns whether this method's interface allows disconnecting
     */
    public boolean canDisconnect() {
        return false;
    }
    
    /*
     * Disconnects any connections made to the sync method.
     */
    public void disconnect() {
    }
    
    public String getConnectionInfoLabel() {
        // A single space keeps the label's height when there is no text.
        return (StringUtils.isEmpty(connectionInfoLabel) ? " " : connectionInfoLabel);
    }
    
    public String getConnectionLabel() {
        String label = connectionLabel;
        return (StringUtils.isEmpty(label) ? mdGUI.strings().dropbox_connect : label);
    }
    
    @Override
    public String toString() {
        String str = toStringText;
        return StringUtils.isEmpty(str) ? super.toString() : str;
    }

    // ####################################################################

    private String subpath = null;
    private String secondarySubpath = null;
    private ArrayList<SyncFolderConfigurationListener> listeners = new ArrayList<SyncFolderConfigurationListener>();
    private Thread  checkAuthorizationThread = null;
    private boolean keepCheckingAuthorization = false;
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;

    public String getSubpath() {
        return subpath;
    }

    public void setSubpath(String subpath) {
        this.subpath = subpath;
    }

    public String getSecondarySubpath() {
        return this.secondarySubpath;
    }

    public void setSecondarySubpath(String subpath) {
        this.secondarySubpath = subpath;
    }

    /**
     * Returns true only when the state actually changed, and listeners are notified only then.
     * Callers that need to notify anyway use the return value.
     */
    protected boolean setConnectionState(ConnectionState newConnectionState) {
        /* prevents the very slim chance two threads try to update state at the same time */
        synchronized(this) {
            if ( newConnectionState == this.connectionState )
                return false;
            this.connectionState = newConnectionState;
            notifyConnectionStateUpdated();
        }
        return true;
    }

    /**
     * Each listener is isolated: an exception from one is logged and the rest are still called.
     * Listeners run on the caller's thread, possibly while the monitor is held.
     */
    protected void notifyConnectionStateUpdated() {
        for( SyncFolderConfigurationListener listener : listeners )
        {
            try {
                listener.syncFolderConfigurationUpdated(this);
            } catch (Exception e) {
                System.err.println("Error invoking dropbox configuration callback: " + e);
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Lists the subfolders of the base folder (subpath cleared), skipping names that start with
     * ".". Returns an empty list if the base does not exist. A candidate that fails to build is
     * logged and skipped.
     */
    public List<AbstractSyncFolder> listAvailableExistingSyncFolders() throws Exception
    {
        ArrayList<AbstractSyncFolder> folders = new ArrayList<AbstractSyncFolder>();
        AbstractSyncFolder baseFolder = getSyncFolder();
        baseFolder.setSubpath(null);
        if ( !baseFolder.exists(null) )
        {
            return folders;
        }
        for(String subfolderName : baseFolder.listSubfolders(null) )
        {
            if ( subfolderName.startsWith(".") )
            {
                continue; //we don't want to show hidden folders in the list
            }
            try
            {
                AbstractSyncFolder subfolder = getSyncFolder();
                subfolder.setSubpath(subfolderName);
                folders.add(subfolder);
            } catch (Exception e)
            {
                System.err.println("Error processing sync subfolder candidate: " + e);
            }
        }
        return folders;
    }

}
