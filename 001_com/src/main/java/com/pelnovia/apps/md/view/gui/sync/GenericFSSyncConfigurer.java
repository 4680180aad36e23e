/*
 * Configures a sync method that keeps data in a plain directory, either one the user picks or a
 * fixed hidden subfolder of a Dropbox folder in the user's home. The chosen directory is held as a
 * GenericFSSyncFolder. setBaseSyncFolder refreshes the labels, derives the connection state from
 * whether that directory exists, and notifies listeners. loadConnectionSpecificSettings rebuilds
 * the folder from the path in the book's local storage, saveConnectionSpecificSettings writes it
 * back, and disconnect clears both. getConnected shows a native directory dialog on macOS or a
 * Swing chooser elsewhere, unless Dropbox mode has turned folder choice off.
 */
package com.pelnovia.apps.md.view.gui.sync;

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
     * Local-storage key for the absolute path of the chosen folder; it is written only in
     * shared-folder mode, never in Dropbox mode.
     */
    public static final String NETSYNC_SHARE_PATH = "netsync.fs.sync_path";
    public static final String SYNC_TYPE = "shared_folder";
    public static final String DROPBOX_FS_SYNC_TYPE = "dropbox_folder";

    /**
     * Starts as SYNC_TYPE and changes to DROPBOX_FS_SYNC_TYPE only inside
     * configureForDropboxFolder; save, load, disconnect and the folder type all branch on it.
     */
    private String syncMethodID;
    private String syncMethodInstructions;
    /**
     * Cleared by configureForDropboxFolder, so that getConnected creates the fixed folder's
     * parents instead of opening a chooser.
     */
    private boolean userCanChooseFolder = true;
    /**
     * Null until a folder is chosen or loaded; isConnected treats null as not connected.
     */
    private GenericFSSyncFolder     syncFolder = null;

    public GenericFSSyncConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
        super(mdGUI, data);
        syncMethodID = SYNC_TYPE;
        syncMethodInstructions = mdGUI.strings().folder_sync_instructions;
        toStringText = mdGUI.strings().sync_method_shared_folder;
        connectionLabel = mdGUI.strings().choose_folder;
        connectionInfoLabel = mdGUI.strings().no_folder_selected;
        // With null, the labels set above are kept and the state is computed as NOT_CONNECTED.
        setBaseSyncFolder(null);
    }

    @Override
    public boolean canConnect() {
        return true;
    }
    
    private void setBaseSyncFolder(GenericFSSyncFolder newSyncFolder) {
        /* Set info label text before calling setConnectionState(), as it will trigger UI updates which farm info text */
        if ( newSyncFolder != null ) {
            File baseDir = newSyncFolder.getSyncBaseFolder();
            this.connectionLabel = baseDir.getAbsolutePath();
            this.connectionInfoLabel = baseDir.getAbsolutePath();
        }

        this.syncFolder = newSyncFolder;
        // setConnectionState returns false and fires nothing when the state is unchanged, so
        // listeners are notified here directly; a new folder path therefore reaches the UI even
        // when CONNECTED stays CONNECTED.
        if ( !setConnectionState(isConnected() ? SyncFolderConfigurer.ConnectionState.CONNECTED : SyncFolderConfigurer.ConnectionState.NOT_CONNECTED) )
            notifyConnectionStateUpdated();
    }

    public static final boolean dropboxFolderIsAccessible() {
        // A UserHome property, if set, takes precedence over user.home; with neither set, the
        // current directory is used.
        final String userHomeProperty = System.getProperty("UserHome", System.getProperty("user.home", "."));
        final File dropbox = new File(userHomeProperty, "Dropbox");
        return dropbox.exists() && dropbox.isDirectory();
    }

    @Override
    protected void saveConnectionSpecificSettings() {
        if ( !DROPBOX_FS_SYNC_TYPE.equals(syncMethodID) ) {
            // Requires syncFolder to be set; the Dropbox folder is not stored because load derives
            // it again from the home directory.
            data.getBook().getLocalStorage().put(NETSYNC_SHARE_PATH, syncFolder.getSyncBaseFolder().getAbsolutePath());
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Dropbox mode keeps its folder and labels; only shared-folder mode is reset to the
        // constructor's labels and loses its stored path.
        if ( !getSyncMethodID().equals(DROPBOX_FS_SYNC_TYPE) ) {
            this.syncMethodInstructions = mdGUI.getStr("folder_sync_instructions");
            this.toStringText = mdGUI.getStr("sync_method_shared_folder");
            this.connectionLabel = mdGUI.getStr("choose_folder");
            this.connectionInfoLabel = mdGUI.getStr("no_folder_selected");
            setBaseSyncFolder(null);
            data.getBook().getLocalStorage().remove(NETSYNC_SHARE_PATH);
        }
    }

    @Override
    protected void loadConnectionSpecificSettings() {
        if ( DROPBOX_FS_SYNC_TYPE.equals(syncMethodID) ) {
            configureForDropboxFolder();
        } else {
            // A missing key leaves the configurer with no folder and not connected.
            String dirname = data.getBook().getLocalStorage().getString(NETSYNC_SHARE_PATH, null);
            File   dir     = (dirname == null) ? null : new File(dirname);
            if ( dir != null ) {
                setBaseSyncFolder(new GenericFSSyncFolder(syncMethodID, dir));
            }
        }
    }
    
    public boolean configureForDropboxFolder() {
        final String userHomeProperty = System.getProperty("UserHome", System.getProperty("user.home", "."));
        final File baseFolder = new File(userHomeProperty, "Dropbox");
        // Only the Dropbox folder itself must exist; the hidden subfolder inside it is the sync
        // folder, and getConnected can ask for its parents to be created.
        final File dropbox = new File(baseFolder, ".moneydancesync");
        boolean baseExists = baseFolder.exists() && baseFolder.isDirectory();
        if ( baseExists ) {
            this.syncMethodID = DROPBOX_FS_SYNC_TYPE;
            this.syncMethodInstructions = mdGUI.getStr("dropboxfolder_sync_instructions");
            // syncMethodID is set first so the folder carries the Dropbox type;
            // connectionInfoLabel, which this call sets to the subfolder path, is overwritten two
            // lines later after listeners have already been notified.
            setBaseSyncFolder(new GenericFSSyncFolder(syncMethodID, dropbox));
            this.toStringText = mdGUI.strings().sync_method_dropbox_folder;
            this.connectionInfoLabel = mdGUI.strings().dropbox + ": " + baseFolder.getAbsolutePath();
            this.userCanChooseFolder = false;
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
        // Returns a new folder carrying the current subpath, so callers may change it without
        // touching the stored one; syncFolder must be set.
        GenericFSSyncFolder folder =  new GenericFSSyncFolder(syncFolder.getSyncTypeID(), syncFolder.getSyncBaseFolder());
        folder.setSubpath(getSubpath());
        return folder;
    }

    @Override
    public String getConnectionLabel() {
        return mdGUI.getStr("sync_method_select_shared_folder");
    }

    @Override
    public boolean isConnected() {
        GenericFSSyncFolder sf = this.syncFolder;
        if ( sf == null ) {
            return false;
        }
        File f = sf.getSyncBaseFolder();
        // A chosen folder that is later deleted makes this false, without any state event.
        return f.exists() && f.isDirectory();
    }

    @Override
    public void getConnected() throws Exception {
        if ( isConnected() ) {
            return;
        }
        // In Dropbox mode no dialog is shown; the sync folder is asked to create its parents, and
        // the connection state is not recomputed here.
        if ( !userCanChooseFolder ) {
            getSyncFolder().createParents();
            return;
        }

        File dir = null;
        if ( Platform.isOSX() ) {
            // These properties make the macOS AWT dialog select directories; the first one is
            // reset in the finally block even if showing the dialog throws.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            System.setProperty("apple.awt.use-file-dialog-packages", "true");
            FileDialog fwin = this.mdGUI.getFileChooser(null, "Select Shared Folder", FileDialog.LOAD, new FilenameFilter()
            {
                @Override
			    public boolean accept(File dir, String name)
                {
                    if (name == null)
                        return false;
                    File f = new File(dir, name);
                    // The dialog offers only directories that are readable and writable.
                    return f.isDirectory() && f.exists() && f.canRead() && f.canWrite();
                }
            }, null);
            try
            {
                fwin.setVisible(true);
            }
            finally
            {
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            }
            String fileName = fwin.getFile();
            String dirName = fwin.getDirectory();
            // A cancelled dialog leaves the file name null, so nothing changes.
            if (fileName == null || dirName == null)
                return;
            dir = new File(dirName + fileName);
        } else {
            JFileChooser fwin = new JFileChooser();
            fwin.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fwin.setFileFilter(new FileFilter() {
                @Override
				public boolean accept(File f) {
                    return f.isDirectory();
                }

                @Override
				public String getDescription() {
                    return "Select Sync Folder";
                }
            });
            if ( fwin.showOpenDialog(null) != JFileChooser.APPROVE_OPTION ) {
                return;
            }

            dir = fwin.getSelectedFile();
            if ( dir == null ) {
                return;
            }
        }
        // A directory that cannot be both read and written is ignored without notice, keeping the
        // previous folder and state.
        if ( dir.exists() && dir.canWrite() && dir.canRead() ) {
            setBaseSyncFolder(new GenericFSSyncFolder(syncMethodID, dir));
        }
    }

}
