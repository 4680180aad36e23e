package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.tiksync.Syncer;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.SyncStatusMonitor;
import com.pelnovia.apps.md.view.gui.sync.DropboxSyncConfigurer;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderConfigurer;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderUtil;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * Manages syncing.
 */


public class SyncManager implements AppEventListener {

    public static final boolean DEBUG = false;

    PelnoviaGUI mdGUI;

    /** a reference to the sync settings window; can be null */
    private SecondaryDialog settingsWindow = null;
    private SyncFolderConfigurer syncMethod = null ;

    /**
     * The controller must be provided.
     */
    public SyncManager(PelnoviaGUI gui) {
        mdGUI = gui;

        // configure dropbox
        DropboxSyncConfigurer.APP_KEY = "DROPBOX_APP_KEY_PLACEHOLDER";
        DropboxSyncConfigurer.APP_SECRET = "DROPBOX_APP_SECRET_PLACEHOLDER";
    }

    public SyncFolderConfigurer getSyncMethod() { return syncMethod; }

    //--------------------------------------------------------------------------
    // Settings
    //--------------------------------------------------------------------------

    /**
     * A new file has been loaded, or the current file was closed (null wrapper).
     * Closes the sync settings window and loads the sync method for the new data.
     */
    public void dataFileWasLoaded(AccountBookWrapper newWrapper) {
        // get rid of the sync settings window
        SecondaryDialog settingsWin = settingsWindow;
        // The reference is cleared in every case, so the next showSyncSettings builds a new
        // window.
        if (settingsWin!=null && !settingsWin.goAway()) {
            settingsWin.dispose();
        }
        settingsWindow = null;
        // A closed file leaves syncMethod at its previous value.
        if(newWrapper==null)
            return ;
        syncMethod = loadSyncFolderForData(newWrapper);
        // if this is a synced file, check for a local reset and display the progress bar
        AccountBook newBook = newWrapper.getBook() ;
        Syncer syncer = newBook.getSyncer();
        // The progress monitor appears only when the book's syncer asks for a forced pull.
        if (syncer != null && syncer.getNeedsForcePull())
            new SyncStatusMonitor(mdGUI, newBook, syncer).waitForLocalReset();
    }

    /** Reloads the sync folder for the current data and returns true if a sync method is configured. */
    public boolean syncSettingsWereChanged() {
        // With no current data this becomes null and the method returns false.
        syncMethod = loadSyncFolderForData(getData());
        return syncMethod!=null ;
    }

    /** Set or reset the sync folder based on the specified data and its settings.
     * Returns the sync method in use, or null if there is none or an error occurred. */
    public SyncFolderConfigurer loadSyncFolderForData(AccountBookWrapper newWrapper) {
        try {

            if(newWrapper==null)
                return null ;

            List<SyncFolderConfigurer> syncMethods = SyncFolderUtil.getAvailableFolderConfigurers(mdGUI,newWrapper);
            SyncFolderConfigurer syncMethod = SyncFolderUtil.getConfigurerForFile(mdGUI,newWrapper,syncMethods);
            AbstractSyncFolder syncFolder = syncMethod==null ? null : syncMethod.getSyncFolder() ;
            AbstractSyncFolder secondarySyncFolder = syncMethod==null ? null : syncMethod.getSecondarySyncFolder();
            // Called even without a sync method, so nulls clear the wrapper's folders.
            newWrapper.setSyncFolder(syncFolder, secondarySyncFolder);
            return syncMethod ;
        }

        catch( Exception e) {
            // Any failure is logged and null returned. If it happens before setSyncFolder, the
            // wrapper keeps its earlier folders.
            System.err.println("Error creating or resetting syncing process:" + e);
            e.printStackTrace(System.err);
        }
        return null ;
    }

    /** A convenience method */
    public AccountBookWrapper getData() { return mdGUI.getCurrentAccounts(); }

    /**
     * Show the sync settings window. If already visible, it will be brought to the front.
     */
    public synchronized void showSyncSettings(final PelnoviaGUI mdGUI, Frame parentFrame) {

        // The mdGUI parameter shadows the field. Synchronization keeps concurrent calls from
        // opening two windows, and the close listener clears the reference.
        AccountBookWrapper root = mdGUI.getCurrentAccounts();
        if (root==null) {
            return;
        }

        if(settingsWindow!=null) {
            settingsWindow.setVisible(true);
            settingsWindow.toFront();
        } else {
            settingsWindow = new SyncSettingsWindow(mdGUI, parentFrame,this) ;
            // when closed set settingsWindow to null
            settingsWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    settingsWindow = null;
                }
            });
            settingsWindow.setVisible(true);
        }

    }

    //--------------------------------------------------------------------------
    // AppEventListener interface
    //--------------------------------------------------------------------------

    /** Receives an MD application lifecycle event. */
    @Override
    public void handleEvent(String appEvent) {
        // Prefix matching also accepts event names that carry a suffix.
        if(appEvent.startsWith("md:file:closed"))
            dataFileWasLoaded(null) ;
        else if(appEvent.startsWith("md:file:opened"))
            dataFileWasLoaded(mdGUI.getCurrentAccounts()) ;
    }


}
