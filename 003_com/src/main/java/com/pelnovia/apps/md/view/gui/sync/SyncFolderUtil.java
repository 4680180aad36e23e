package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility methods to be used by syncers, etc...
 */
public class SyncFolderUtil {

    /**
     * determine the appropriate syncer for the given AccountBook. If the book's settings name a known
     * sync type, that one is used. Otherwise a connected Dropbox API, Dropbox folder or generic folder
     * syncer is picked, falling back to the "not synced" method.
     * */
    public static SyncFolderConfigurer getConfigurerForFile(PelnoviaGUI mdGUI, AccountBookWrapper wrapper,
                                                            List<SyncFolderConfigurer> syncMethods) {
        // Both settings are read from the book's local storage. An unset sync type stays null.
        LocalStorage storage = wrapper.getBook().getLocalStorage();
        String syncTypeID = storage.getStr("netsync.sync_type", null);
        // The subpath defaults to the book's file UUID when none is stored.
        String syncFolderSubpath = storage.getStr("netsync.subpath", wrapper.getBook().getFileUUID());
        String syncFolderAltSubpath = storage.getStr("migrated.netsync.dropbox.fileid", syncFolderSubpath);
        // A migrated ID equal to the primary subpath is dropped, so a secondary subpath is set
        // only when the two differ.
        if(syncFolderAltSubpath.equals(syncFolderSubpath))
            syncFolderAltSubpath = null;
        // A null or empty type resolves to "none", so detection below is reached only when neither
        // the stored type nor "none" matches an entry in the list.
        SyncFolderConfigurer syncConfig = configurerForIDFromList(syncTypeID, syncMethods);
        if(syncConfig!=null) {//this works for a lot of different scenarios ("we have a good sync type")
            syncConfig.setSubpath(syncFolderSubpath);
            syncConfig.setSecondarySubpath(syncFolderAltSubpath);
            return syncConfig;
        }
        System.err.println("invalid or null sync type ID;  detecting best method...");

        // make sure we don't have syncing already on the API
        syncConfig = configurerForIDFromList("dropbox_api", syncMethods);
        if(syncConfig!=null) {
            syncConfig.setSubpath(syncFolderSubpath);
            syncConfig.setSecondarySubpath(syncFolderAltSubpath);
            if(syncConfig.isConnected()) {
                System.err.println("Auto-detected Dropbox API connection. Using it: "+syncConfig);
                return syncConfig;
            }
        }

        // The Dropbox folder method is used only when it reports itself connected.
        syncConfig = configurerForIDFromList("dropbox_folder", syncMethods);
        if(syncConfig!=null) {
            syncConfig.setSubpath(syncFolderSubpath);
            syncConfig.setSecondarySubpath(syncFolderAltSubpath);
            if (syncConfig.isConnected()) {
                System.err.println("Dropbox folder method is valid.  Using it: "+syncConfig);
                return syncConfig;
            }
        }

        syncConfig = configurerForIDFromList("shared_folder", syncMethods);
        if(syncConfig!=null) {
            syncConfig.setSubpath(syncFolderSubpath);
            syncConfig.setSecondarySubpath(syncFolderAltSubpath);
            if (syncConfig.isConnected()) {
                System.err.println("Generic folder method is valid.  Using it: "+syncConfig);
                return syncConfig;
            }
        }

        // This can return null when the list has no "none" entry. The log line then prints "null".
        syncConfig = configurerForIDFromList("none", syncMethods);
        System.err.println("No default syncing method could be determined.  Using "+syncConfig);
        if(syncConfig!=null) {
            syncConfig.setSubpath(syncFolderSubpath);
            syncConfig.setSecondarySubpath(syncFolderAltSubpath);
        }
        return syncConfig;
    }

    /**
     * A convenience method for returning a config from a list, be generous with passing in garbage IDs and defaulting
     * to no sync
     * @param syncMethodID the id of the method you like
     * @param syncMethods   a list of ones that have been provided to look at
     * @return the sync method you asked for, the "not synced" method if you pass it nothing,
     *          or null if the ID you passed is not in the list
     */
    public static SyncFolderConfigurer configurerForIDFromList(String syncMethodID,
                                                               List<SyncFolderConfigurer> syncMethods) {
        // A null or empty ID always means the "not synced" method.
        if(StringUtils.isEmpty(syncMethodID)) {
            syncMethodID = "none";
        }
        for(SyncFolderConfigurer configurer : syncMethods) {
            // Null entries are skipped. A non-null configurer must return a non-null method ID,
            // since equals is called on it.
            if(configurer != null) {
                if(configurer.getSyncMethodID().equals(syncMethodID))
                    return configurer;
            }
        }
        return null;
    }

    /**
     * return a list of all available syncers, in preference order. The Dropbox local sync folder comes first
     * when it is available, then Dropbox API syncing, then the generic folder syncer if not sandboxed.
     * @param mdGUI a reference
     * @param wrapper the book
     * @return a list of usable syncers. The ones requiring setup are here too so in UI you can say "Not ready" etc..
     */
    public static List<SyncFolderConfigurer> getAvailableFolderConfigurers(PelnoviaGUI mdGUI,
                                                                           AccountBookWrapper wrapper) {
        // Order is preference order, and "not synced" is always first.
        ArrayList<SyncFolderConfigurer> syncMethods = new ArrayList<SyncFolderConfigurer>();
        syncMethods.add(new NoSyncConfigurer(mdGUI, wrapper));
        DropboxSyncConfigurer dropboxAPI = new DropboxSyncConfigurer(mdGUI, wrapper);
        GenericFSSyncConfigurer dropboxFS = new GenericFSSyncConfigurer(mdGUI, wrapper);// tries to hack on Dropbox if not constrained
        // The Dropbox folder syncer is listed only when not sandboxed and when
        // configureForDropboxFolder succeeds. The API syncer is always listed.
        if(!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox() && dropboxFS.configureForDropboxFolder())
            syncMethods.add(dropboxFS); //FSsync with Dropbox is preferred over Dropbox API
        syncMethods.add(dropboxAPI);

        //If we are not constrained, let us roam.
        if(!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox())
            syncMethods.add(new GenericFSSyncConfigurer(mdGUI, wrapper));

        // Settings are loaded for every entry, including ones not ready, so the UI can show their
        // state.
        for(SyncFolderConfigurer configurer : syncMethods) {
            configurer.loadConnectionSettings();
        }
        return syncMethods;
    }

    /**
     * Returns the first "dropbox_api" entry or null. Entries must be non-null.
     */
    public SyncFolderConfigurer getBestDropboxFolder(List<SyncFolderConfigurer> folders) {
        for ( SyncFolderConfigurer folder : folders){
            if ( folder.getSyncMethodID().equals("dropbox_api")){
                return folder;
            }
        }

        return null;

    }
}
