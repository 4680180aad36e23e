/*
 * Picks which sync-folder configurer an account book should use, and builds the list of
 * configurers to pick from. getAvailableFolderConfigurers creates the candidates for the current
 * platform and loads their saved connection settings. getConfigurerForFile then reads the book's
 * saved sync type and subpaths from its local storage and matches the type by ID through
 * configurerForIDFromList. The chosen configurer is given the book's subpath, plus a secondary
 * subpath for the Dropbox types only, before it is returned.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.Platform;

import java.util.ArrayList;
import java.util.List;

public class SyncFolderUtil {
    public static SyncFolderConfigurer getConfigurerForFile(PelnoviaGUI mdGUI, AccountBookWrapper wrapper, List<SyncFolderConfigurer> syncMethods) {
        LocalStorage storage = wrapper.getBook().getLocalStorage();

        String syncTypeID = storage.getStr("netsync.sync_type", null);
        String syncFolderSubpath = storage.getStr("netsync.subpath",
                wrapper.getBook().getFileUUID());
        String syncFolderAltSubpath = storage.getStr("migrated.netsync.dropbox.fileid", syncFolderSubpath);
        // The secondary subpath is kept only when it differs from the main one and the saved type
        // is dropbox_api or dropbox_folder, compared ignoring case. A null or empty type clears
        // it, so every configurer auto-detected below gets a null secondary subpath.
        if (syncFolderAltSubpath.equals(syncFolderSubpath) ||
                !"dropbox_api".equalsIgnoreCase(syncTypeID) && !"dropbox_folder".equalsIgnoreCase(syncTypeID)) {
            syncFolderAltSubpath = null;
        }
        // configurerForIDFromList looks up an empty or null ID as "none", so this branch also
        // handles an unset type whenever the list holds a configurer with ID "none". The ID match
        // there is case-sensitive, unlike the check above.
        SyncFolderConfigurer syncConfig = configurerForIDFromList(syncTypeID, syncMethods);
        if (syncConfig != null) {
            // the configured method is available, use it
            syncConfig.setSubpath(syncFolderSubpath);
            syncConfig.setSecondarySubpath(syncFolderAltSubpath);
            return syncConfig;
        } else {
            if (!StringUtils.isEmpty(syncTypeID)) {
                // a method was configured but is no longer available; don't fall back to another one
                return null;
            } else {
                // no method was configured, so try the available services in order of decreasing priority
                System.err.println("invalid or null sync type ID (" + syncTypeID + ");  detecting best method...");
                // Each candidate has its subpaths set before isConnected is asked, and is returned
                // only if connected; the order tried is dropbox_api, dropbox_folder, icloud_fs,
                // then none.
                syncConfig = configurerForIDFromList("dropbox_api", syncMethods);
                if (syncConfig != null) {
                    syncConfig.setSubpath(syncFolderSubpath);
                    syncConfig.setSecondarySubpath(syncFolderAltSubpath);
                    if (syncConfig.isConnected()) {
                        System.err.println("Auto-detected Dropbox API connection. Using it: " + syncConfig);
                        return syncConfig;
                    }
                }
                syncConfig = configurerForIDFromList("dropbox_folder", syncMethods);
                if (syncConfig != null) {
                    syncConfig.setSubpath(syncFolderSubpath);
                    syncConfig.setSecondarySubpath(syncFolderAltSubpath);
                    if (syncConfig.isConnected()) {
                        System.err.println("Dropbox folder method is valid.  Using it: " + syncConfig);
                        return syncConfig;
                    }
                }
                syncConfig = configurerForIDFromList("icloud_fs", syncMethods);
                if (syncConfig != null) {
                    syncConfig.setSubpath(syncFolderSubpath);
                    syncConfig.setSecondarySubpath(syncFolderAltSubpath);
                    if (syncConfig.isConnected()) {
                        System.err.println("Generic folder method is valid.  Using it: " + syncConfig);
                        return syncConfig;
                    }
                }
                // The "none" configurer is returned without a connection check, and is null if the
                // list has no entry with that ID.
                syncConfig = configurerForIDFromList("none", syncMethods);
                System.err.println("No default syncing method could be determined.  Using " + syncConfig);

                if (syncConfig != null) {
                    syncConfig.setSubpath(syncFolderSubpath);
                    syncConfig.setSecondarySubpath(syncFolderAltSubpath);
                }

                return syncConfig;
            }
        }
    }


    /**
     * Returns the first non-null entry whose sync method ID equals the given ID exactly, or null;
     * when IDs are duplicated, the earliest in the list wins.
     */
    public static SyncFolderConfigurer configurerForIDFromList(String syncMethodID, List<SyncFolderConfigurer> syncMethods) {
        if (StringUtils.isEmpty(syncMethodID)) {
            syncMethodID = "none";
        }
        for (SyncFolderConfigurer configurer : syncMethods) {
            if (configurer != null && configurer.getSyncMethodID().equals(syncMethodID)) {
                return configurer;
            }
        }
        return null;
    }

    /**
     * List order decides which configurer wins when two share an ID: NoSyncConfigurer first, then
     * the Dropbox-folder file-system one (added only outside a sandbox and only if
     * configureForDropboxFolder succeeds), then the Dropbox API one, then iCloud on Mac, then a
     * plain file-system one outside a sandbox.
     */
    public static List<SyncFolderConfigurer> getAvailableFolderConfigurers(PelnoviaGUI mdGUI, AccountBookWrapper data) {
        ArrayList<SyncFolderConfigurer> syncMethods = new ArrayList<>();
        syncMethods.add(new NoSyncConfigurer(mdGUI, data));

        DropboxSyncConfigurer dropboxAPI = new DropboxSyncConfigurer(mdGUI, data);
        GenericFSSyncConfigurer dropboxFS = new GenericFSSyncConfigurer(mdGUI, data);
        if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox() && dropboxFS.configureForDropboxFolder()) {
            syncMethods.add(dropboxFS);
        }
        syncMethods.add(dropboxAPI);

        if (Platform.isMac()) {
            syncMethods.add(new ICloudSyncConfigurer(mdGUI, data));
        }
        if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox()) {
            syncMethods.add(new GenericFSSyncConfigurer(mdGUI, data));
        }
        for (SyncFolderConfigurer configurer : syncMethods) {
            // let each configurer load its saved connection settings
            configurer.loadConnectionSettings();
        }
        return syncMethods;
    }

    /**
     * Unlike the other methods this is an instance method; it returns the first entry with ID
     * dropbox_api, or null when there is none.
     */
    public SyncFolderConfigurer getBestDropboxFolder(List<SyncFolderConfigurer> folders) {
        for (SyncFolderConfigurer folder : folders) {
            if (folder.getSyncMethodID().equals("dropbox_api")) {
                return folder;
            }
        }
        return null;
    }


}
