/*
 * Sync method for books that are not synced. It reports itself as connected from construction on,
 * offers neither connect nor disconnect, and getSyncFolder returns null instead of a folder.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/** The "none" sync method: the book is not synced, so there is no sync folder. */
public class NoSyncConfigurer extends SyncFolderConfigurer {
    public static final String SYNC_TYPE = "none";

    public NoSyncConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
        super(mdGUI, data);
        toStringText = mdGUI.strings().none;
        // Set at construction so the shown state matches isConnected, which returns true.
        setConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public String getSyncMethodID() {
        return SYNC_TYPE;
    }

    @Override
    public String getSyncMethodInstructions() {
        return " ";
    }

    @Override
    public AbstractSyncFolder getSyncFolder() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void getConnected() { }

    @Override
    public boolean canConnect() {
        return false;
    }

    @Override
    public boolean canDisconnect() {
        return false;
    }
}
